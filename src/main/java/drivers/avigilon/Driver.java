/*
 * Runs a TCP listener thread on a configured port and relays "write" and "writehex" commands to
 * the connected client as text lines. init reads host and port from the config, starts the
 * Listener and reports the connection as online. loop then checks the listener's restart flag: it
 * sleeps 10000 between checks, and once the listener has failed it reports offline and returns
 * false. end closes the listener's writer, client socket and server socket.
 */
package drivers.avigilon;

import com.raldabex.driverBase;

import java.io.IOException;
import java.util.HashMap;

public class Driver extends driverBase {
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256; // size of the commands queue
	public static final boolean SHUTDOWNWHENSLAVE = true; // shut down when running as slave
	
	private Listener listener;
	private String version = "0.6";
	private String name = null;
	public int port = 10001;
	public String host = "0.0.0.0";
	
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		try {
			String configHost = config.get("host");
			if(configHost != null) host = configHost;
			// A missing or non-numeric port throws here, so port keeps its default 10001 and the
			// catch only logs.
			port = Integer.parseInt(config.get("port"));
		} catch(Exception e) {
			errorLog(name+": ioServersOption format error ["+name+"] - host and port ignored"); 
		}
		if(isVerboseLog()) {
			if(host.equals("0.0.0.0")) messageLog(name+": started, on port "+port+" accepting connection from every host");
			else messageLog(name+": started, on port "+port+" accepting connection from host: "+host);
		}
        listener = new Listener(port,name,host);
		listener.start();
		ioWrite("connection","online");
        messageLog(name+": driver started, version "+version);
		return true;
	}
	
	public boolean loop() {
		// restart is set only when the listener thread exits on an IOException.
		if(listener.restart) {
			ioWrite("connection","offline");
			return false;
		}else sleep(10000);
		return true;
	}

	public boolean end() {
		try {
			if(listener.writer != null) listener.writer.close();
			if(listener.socket != null) listener.socket.close();
			if(listener.serverSocket != null) listener.serverSocket.close();
		} catch (IOException e) {
			if(isVerboseLog()) messageLog(name+": error in quitting driver "+e.getMessage());
		}
		return true;
	}
	
	public String user(String session, String user, String id, HashMap<String, String> fields) {return"";}
	
	public void command(String name, String value) {
		if(name.equalsIgnoreCase("write")) {
			// Commands sent while no client is connected are dropped without notice.
			if(listener.isConnected) {
				if(isVerboseLog()) messageLog(this.name+": sending command: "+value);
				listener.writer.println(value);										// invia la stringa
			}
		}else if(name.equalsIgnoreCase("writehex")) {
			if(listener.isConnected) {
				if(isVerboseLog()) messageLog(this.name+": sending command: "+toHex(value));
				listener.writer.println(toHex(value));												// invia la stringa
			}
		}
	}
	/**
	 * Converts each char to its uppercase hex code with no padding or separator, e.g. "Hi" gives
	 * "48" + "69" = "4869", while a tab (9) gives just "9".
	 */
	public String toHex(String ascii) {
		char[] ch = ascii.toCharArray();
		StringBuilder strHex = new StringBuilder();
		for(char c : ch) {
		int cInt = (int) c;
		strHex.append(Integer.toHexString(cInt).toUpperCase());
		}
		return strHex.toString();
		
	}
	
}
