/*
 * Connects to a networked I/O device over HTTP, either by polling its state endpoint every
 * pollInterval milliseconds or by subscribing so that the device pushes pin changes to a local
 * ServerSocket. init builds the state and command URLs from the parameters and runs one getState,
 * whose events can be suppressed. After that, loop hands each pass to poll or acceptHTTPRequest.
 * command sends a set request and then wakes the poll wait through the shared lock. State readings
 * become tags do1-6, di/av/ai1-4 and di5-6, and analog values are only published when they move by
 * at least minVariation from lastVals.
 */
package drivers.iono;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {
    
    static public final int DEFAULTSOCKETPORT = 0;      // The default socket port for command line control, 0 if no socket
    static public final int COMMANDSQUEUESIZE = 256;    // The size of the commands queue to preserve commands
    static public final boolean SHUTDOWNWHENSLAVE = true; // Shutdown driver when slave
    
    static public final String[] WEBOBJECTS = { "button", "buttonicon", "buttonimage" };
    
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * In subscription mode the subscribe request is sent again once this many milliseconds have
     * passed since the last success.
     */
    private int SUBSCRIBE_INTERVAL = 40000; // in millisecs
    private String name;
    private String getStateUrl, setCommandUrl;
    private boolean genEvent = true;
    private int pollInterval = 0;
    /**
     * Per input 1-4: 1 is digital, 2 is voltage and 3 is current; the value picks the JSON field
     * getState reads and the tag prefix it writes.
     */
    private int[] inputMode = new int[4];
    private float minVariation = 0.1f;
    /**
     * A negative entry marks an analog input with no published reading yet, so its first value is
     * written regardless of minVariation.
     */
    private double[] lastVals = new double[] {-1,-1,-1,-1};
    private ServerSocket serverSocket;
    private long lastSubscribe;
    /**
     * poll waits on this object and command notifies it, so a state read follows a command without
     * waiting the full interval.
     */
    private Object lock = new Object();
    
    // Initializer, returns false if failed
    public boolean init(String name, HashMap<String, String> p) {
        super.init(name);
        
        this.name = name;
        
        try {
            String ip = p.get("host");
            if ( ip == null )
                throw new Exception("ip not specified");
            
            try {
                // A missing or non-numeric port makes parseInt throw, and the exception is
                // ignored; zero or negative ports are also left off the host.
                int port = Integer.parseInt(p.get("port"));
                if ( port > 0 )
                    ip += ":" + port;
            }
            catch (Exception e1) {
            }
            
            try {
                // Given in seconds, for example 5 becomes 5000 ms; if it is missing it stays 0,
                // which selects subscription mode.
                pollInterval = Integer.parseInt(p.get("pollinterval")) * 1000;
            }
            catch (Exception e) {
            }
            
            String inp1, inp2, inp3, inp4;
            
            // Text starting with "current" maps to "i" (mode 3) and text starting with "voltage"
            // maps to "v" (mode 2); anything else, including a missing value, is digital "d" (mode
            // 1).
            inp1 = p.get("input1");
            if ( inp1 != null && inp1.startsWith("current") ) {
                inp1 = "i";
                inputMode[0] = 3;
            }
            else if ( inp1 != null && inp1.startsWith("voltage") ) {
                inp1 = "v";
                inputMode[0] = 2;
            }
            else {
                inp1 = "d";
                inputMode[0] = 1;
            }

            inp2 = p.get("input2");
            if ( inp2 != null && inp2.startsWith("current") ) {
                inp2 = "i";
                inputMode[1] = 3;
            }
            else if ( inp2 != null && inp2.startsWith("voltage") ) {
                inp2 = "v";
                inputMode[1] = 2;
            }
            else {
                inp2 = "d";
                inputMode[1] = 1;
            }
            
            inp3 = p.get("input3");
            if ( inp3 != null && inp3.startsWith("current") ) {
                inp3 = "i";
                inputMode[2] = 3;
            }
            else if ( inp3 != null && inp3.startsWith("voltage") ) {
                inp3 = "v";
                inputMode[2] = 2;
            }
            else {
                inp3 = "d";
                inputMode[2] = 1;
            }
            
            inp4 = p.get("input4");
            if ( inp4 != null && inp4.equalsIgnoreCase("current") ) {
                inp4 = "i";
                inputMode[3] = 3;
            }
            else if ( inp4 != null && inp4.startsWith("voltage") ) {
                inp4 = "v";
                inputMode[3] = 2;
            }
            else {
                inp4 = "d";
                inputMode[3] = 1;
            }
            
            try {
                minVariation = Float.parseFloat(p.get("minvariation"));
            }
            catch (Exception e) {
            }
        
            enableSystemtopoDiscovery();
            
            // subscribe may itself fall back to polling every 2 s if no local address is found.
            if ( pollInterval <= 0 )
                subscribe(ip, p, inp1, inp2, inp3, inp4);
            else
                getStateUrl = "http://"+ip+"/api/state";
            
            setCommandUrl = "http://"+ip+"/api/set?";
            
            // Only the exact text "false", in any case, makes the first state read write tags
            // without events; afterwards genEvent is always true.
            String force = p.get("startupevents");
            genEvent = force == null ||
                    !force.equalsIgnoreCase("false");
            
            // In subscription mode getStateUrl is the subscribe URL, so this call both registers
            // the subscription and parses the returned state.
            if ( !getState() )
                throw new Exception("state request failed");
            
            genEvent = true;
            ioWrite(true, "connection", "online");
            
            return true;
        }
        catch (Exception e) {
            errorLog("Initialization failed - "+e.getLocalizedMessage());
            // Closes any open socket and marks the connection offline.
            end();
            return false;
        }
    }
    
    private void subscribe(String ip, HashMap<String, String> p,
            String inp1, String inp2, String inp3, String inp4)
            throws Exception
    {
        int stableTime;
        try {
            // Defaults to 100 when missing or not a number; it is sent as the st query value.
            stableTime = Integer.parseInt(p.get("stabletime"));
        }
        catch (Exception e) {
            stableTime = 100;
        }
        
        String host = p.get("subscribehost");
        if ( host == null ) {
            // Scans every interface, so when there are several site-local addresses the last one
            // found is used.
            Enumeration<NetworkInterface> ne = NetworkInterface.getNetworkInterfaces(); 
            while( ne.hasMoreElements())
            {
                NetworkInterface n = (NetworkInterface) ne.nextElement();
                for ( InterfaceAddress ia : n.getInterfaceAddresses() ) {
                    if ( ia.getAddress().isSiteLocalAddress() )
                        host = ia.getAddress().getHostAddress();
                }
            }
            if ( host == null ) {
                messageLog("Warning: no valid localhost found. Using polling");
                pollInterval = 2 * 1000;
                getStateUrl = "http://"+ip+"/api/state";
                return;
            }
        }
        // Port 0 lets the OS pick a free port; the 15 s accept timeout makes loop return regularly
        // so the subscription can be renewed.
        serverSocket = new ServerSocket(0);
        serverSocket.setSoTimeout(15000);
        int localport = serverSocket.getLocalPort();
        
        getStateUrl = "http://"+ip+"/api/subscribe?st="+stableTime+"&mv="+minVariation+"&host="+host+"&port="+localport+"&cmd=/iono"+
            "&mode1="+inp1+"&mode2="+inp2+"&mode3="+inp3+"&mode4="+inp4;
        
        messageLog("Subscribing "+host+":"+localport);
    }
    
    // Main loop, returns false when finished
    public boolean loop() {
        try {
            // Any exception ends with false, which the loop contract treats as finished.
            if ( pollInterval > 0 )
                return poll();
            else
                return acceptHTTPRequest();
        }
        catch (Throwable e) {
            errorLog("Exception in loop: "+e.getLocalizedMessage());
        }
        return false;
    }

    private boolean poll() throws InterruptedException {
        synchronized (lock) {
            // Returns after pollInterval ms, or earlier when command calls notifyAll.
            lock.wait(pollInterval);
        }
        return getState();
    }
    
    private boolean acceptHTTPRequest() throws IOException {
        Socket clientSocket = null;
        BufferedReader in = null;
        boolean ok = true;
        try {
            clientSocket = serverSocket.accept();
            // A client that connects but sends nothing is dropped after 5 s.
            clientSocket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), UTF8));
            String line = in.readLine();
            if ( line != null ) {
                // request line carries "<pin>=<value>" between the path prefix and " HTTP"
                String event = line.substring(10, line.indexOf('H') - 1);
                // For example "DO1=1" gives pin "do1" and value "1"; text without '=' throws
                // ArrayIndexOutOfBoundsException, which loop catches and ends on.
                String[] pin_val = event.split("=");
                String pin = pin_val[0].toLowerCase();
                String val = pin_val[1];
                ioWrite(pin, val);
                // Output pins are also passed to deviceSet, in the same way as in getState.
                if ( pin.startsWith("do") )
                    deviceSet(1, pin, val, "iono - "+pin);
            }
            else
                ok = false;
        }
        catch (SocketTimeoutException e) {
        }
        finally {
            try {
                // in and clientSocket are still null when accept times out, and the resulting
                // exception is swallowed.
                in.close();
            }
            catch (Exception e) {
            }
            try {
                clientSocket.close();
            }
            catch (Exception e) {
            }
        }
        // lastSubscribe starts at 0, so the first pass repeats the subscribe request; if it fails,
        // loop returns false.
        if ( System.currentTimeMillis() > lastSubscribe + SUBSCRIBE_INTERVAL ) {
            if ( getState() )
                lastSubscribe = System.currentTimeMillis();
            else
                ok = false;
        }
        return ok;
    }
    
    private boolean getState() {
        String resp = urlGet(getStateUrl, null, null);
        if ( resp == null )
            return false;
        // The urlGet result is read as "<status>:<body>", and only status 200 is parsed further.
        int sepIdx = resp.indexOf(':');
        String code = resp.substring(0, sepIdx);
        if ( !code.equals("200") )
            return false;
        String body = resp.substring(sepIdx+1);
        String pin;
        String val;
        try {
            JSONObject state = new JSONObject(body);
            // Outputs DO1 to DO6 are read as integers and both written and passed to deviceSet.
            for ( int i = 1; i <= 6; i ++ ) {
                pin = "do"+i;
                val = ""+state.getInt("DO"+i);
                ioWrite(pin, val);
                deviceSet(1, pin, val, "iono - "+pin);
            }
            for ( int i = 1; i <= 4; i ++ ) {
                JSONObject input = state.getJSONObject("I"+i);
                int im;
                if ( (im = inputMode[i-1]) == 1 ) {
                    ioWrite("di"+i, ""+input.getInt("D"));
                }
                else {
                    double val2;
                    String dp;
                    if ( im == 2 ) {
                        val2 = input.getDouble("V");
                        dp = "av"+i;
                    }
                    else {
                        val2 = input.getDouble("I");
                        dp = "ai"+i;
                    }
                    double lastVal = lastVals[i-1];
                    // With minVariation 0.1 and a last value of 4.00, a reading of 4.05 is dropped
                    // but 4.12 is written and stored; a minVariation of zero or less turns the
                    // filter off.
                    if ( lastVal < 0 || minVariation <= 0 || Math.abs(val2 - lastVal) >= minVariation ) {
                        lastVals[i-1] = val2;
                        ioWrite(dp, ""+val2);
                    }
                }
            }
            // Inputs 5 and 6 are always read as digital, whatever inputMode says.
            for ( int i = 5; i <= 6; i++ ) {
                JSONObject input = state.getJSONObject("I"+i);
                ioWrite("di"+i, ""+input.getInt("D"));
            }
        }
        catch (JSONException e1) {
            // A missing key or wrong type fails the whole read, but tags already written in this
            // call stay written.
            return false;
        }
        return true;
    }
    
    // Stop and clean
    public boolean end() {
        if ( serverSocket != null )
            try {
                serverSocket.close();
            }
            catch (IOException e) {
            }
        ioWrite(true, "connection", "offline");
        return true;
    }

    /**
     * id is "<tag>.<value>", split at the last dot, so "do1.1" sends command("do1", "1"); the id
     * must contain a dot.
     */
    public String user(String session, String user, String id, HashMap<String, String> params) {
        int p = id.lastIndexOf('.');
        String name = id.substring(0, p);
        String value = id.substring(p+1);
        
        command(name, value);
        
        return "";
    }
    
    // Commands handler
    // name -> the tag name
    // value -> the value
    public void command(String name, String value)
    {
        try {
            // For example "do2" and "0" append "DO2=0" to the set URL.
            String cmd = name.toUpperCase()+"="+value;
            messageLog("Command: "+cmd);
            String resp = urlGet(setCommandUrl+cmd, null, null);
            if ( resp == null )
                throw new Exception("no response");
            int sepIdx = resp.indexOf(':');
            String code = resp.substring(0, sepIdx);
            if ( !code.equals("200") )
                throw new Exception("response code error: "+code);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        catch (Exception e) {
            errorLog("Error executing command: "+e.getLocalizedMessage());
        }
    }
    
    @Override
    public void ioWrite(String name, String value) {
        // During init with startupevents=false this routes writes to ioWriteNoEvents; otherwise
        // events are generated.
        ioWrite(genEvent, name, value);
    }
    
    public void ioWrite(boolean event, String name, String value) {
        if ( event )
            super.ioWrite(name, value);
        else
            super.ioWriteNoEvents(name, value);
    }
    
    @Override
    public void messageLog(String message) {
        // Adds the driver instance name to every log line so that several instances can be told
        // apart.
        super.messageLog(message+" ["+name+"]");
    }
    
    @Override
    public void errorLog(String message) {
        super.errorLog(message+" ["+name+"]");
    }
}
