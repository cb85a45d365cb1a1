package drivers.ifttt;

import com.raldabex.Configuration;
import com.raldabex.HTTPServer;
import com.raldabex.driverBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Driver extends driverBase {
    
    static public final int DEFAULTSOCKETPORT = 0;      // The default socket port for command line control, 0 if no socket
    static public final int COMMANDSQUEUESIZE = 256;    // The size of the commands queue to preserve commands
    static public final boolean SHUTDOWNWHENSLAVE = false;  // Do not shutdown driver when slave
    
    private String serverName = null;
    private String password = null;
    private String eventKey = null;
    
    // Initializer, returns false if failed
    public boolean init(String name, HashMap<String, String> parameters) {
        super.init(name);
        
        serverName = name;
        password = parameters.get("password");
        
        // The password is required because it is what the IFTTT hook is registered with; end()
        // clears that registration on failure.
        if ( password == null ) {
            errorLog(name+": Initialization failed - password not set");
            end();
            return false;
        }
        
        eventKey = parameters.get("eventkey");
        
        HTTPServer.registerIFTTTHook(name, password);
        
        return true;
    }
    
    // Main loop, returns false when finished
    public boolean loop() {
        
        sleep(20000); // nothing to do...

        return true;
    }

    // Stop and clean
    public boolean end() {
        
        // Registering nulls removes the hook that init() set up.
        HTTPServer.registerIFTTTHook(null, null);

        return true;
    }
    
    // Commands handler
    // name -> the tag name
    // value -> the value
    public void command(String name, String value)
    {        
            
        // "httpPostData.temp" is written as "request.temp"; a bare "httpPostData" goes to
        // "request".
        if ( name.startsWith("httpPostData") ) {
            int pos = name.indexOf('.');
            if ( pos > 0 )
                ioWriteForced("request."+name.substring(pos+1), value);
            else
                ioWriteForced("request", value);
        }
        else if ( eventKey != null && name.startsWith("event") ) {
            // Used as the event name when the tag has no ".suffix"; "event.door" triggers event
            // "door" instead.
            String event_name = "raldabex";
            int pos = name.indexOf('.');
            if ( pos > 0 )
                event_name = name.substring(pos+1);
            try {
                // Only the value is URL-encoded; the event name and key go into the path
                // unchanged.
                String url = "https://maker.ifttt.com/trigger/"+event_name+"/with/key/"+eventKey+"?value1="+URLEncoder.encode(value, "UTF-8");

                String response = urlGet(url, null, null);
                if ( Configuration.verboseLog )
                    messageLog(serverName+": Event trigger response: "+response);
            }
            catch (UnsupportedEncodingException e) {
            }
        }

   
    }

}
