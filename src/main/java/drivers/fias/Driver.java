/*
 * Runs a TCP client for a pipe-delimited, STX/ETX-framed hotel front-desk link and republishes
 * what it receives as driver I/O values and events. init reads host, port and the rawmessages
 * flag, then connect opens the socket. Each loop call reads one frame and passes it to processMsg,
 * or on a read timeout sends LS until the peer's own LS arrives and LA after that. processMsg
 * answers an incoming LS with LD, LR and LA records, and turns GI, GC and GO records into JSON
 * guest events. Any read error or end of stream triggers a reconnect, and that loop call returns
 * false.
 */
package drivers.fias;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

/**
 * RALDABEX - FIDELIO FIAS driver.
 * 
 */
public class Driver extends driverBase {
	public final static int   DEFAULTSOCKETPORT    = 80;
	public final static int   COMMANDSQUEUESIZE    = 256; // size of commands queue
	public final static boolean SHUTDOWNWHENSLAVE  = true;
	
	/**
	 * Every frame in both directions is STX, payload, ETX. The reader starts a new buffer on STX
	 * and dispatches on ETX.
	 */
	private final static int STX = 2, ETX = 3;
	
	private final static String MSG_LD_VN = "1.00", MSG_LD_IF = "MS", MSG_LD_RT = "255";
	/**
	 * Fixed tail of the LD reply, added after its DA and TI fields; with the constants above it is
	 * "|V#1.00|IFMS|RT255|".
	 */
	private final static String MSG_LD_SUFFIX = "|V#" + MSG_LD_VN + "|IF" + MSG_LD_IF + "|RT" + MSG_LD_RT + "|";
	
	private String serverName = null;
		
	/**
	 * When true, each received frame is also published unparsed under "msg" before it is parsed.
	 */
	private boolean rawMessages = false;
	
	private String hostname;
	private int port;

	private Socket clientSocket;
	private BufferedWriter clientOut;
	private BufferedReader clientIn;
	
	/**
	 * Decides what a read timeout sends: LS while this is false, LA once the peer's LS has been
	 * handled. connect clears it so each new socket starts the link again.
	 */
	private boolean linkStartReceived = false;

	private final static boolean debug = false;
	
	/**
	 * init method
	 * @param name driver name
	 * @param config configuration
	 * @return true if initialization is successful
	 */
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		
		serverName = name;

		try {
			hostname = config.get("host");
			if(hostname == null || hostname.isEmpty())
				throw new Exception("unknown host name");
			// Integer.parseInt throws both for a missing key (null) and for non-numeric text, so
			// either case is reported as "port not specified".
			try{
				port = Integer.parseInt(config.get("port"));
			}catch(Exception e){
				throw new Exception("port not specified");
			}
			
			// parseBoolean gives false for null and for any text other than "true" in any letter
			// case, so the flag defaults to off.
			rawMessages = Boolean.parseBoolean(config.get("rawmessages"));
			
			connect();
			
			return true;			
		}catch(Exception e) {
			// A connect failure also lands here; end closes any half-open socket and publishes
			// "offline".
			errorLog("Initialization failed - " + e.getMessage());
			end();
			return false;
		}
	}
	
	private void connect() throws IOException{
		messageLog("Connecting to " + hostname + ":" + port);
		// On the first call clientSocket is still null, and that exception is ignored along with
		// any close error.
		try{clientSocket.close();}catch(Exception e){}
		clientSocket = new Socket();
		// 10 s connect timeout. The 3 s read timeout makes loop's first LS go out about 3 s after
		// a silent connect.
		clientSocket.connect(new InetSocketAddress(hostname, port), 10000);
		clientSocket.setSoTimeout(3000);
		
		clientOut = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "ASCII"));
		clientIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "ASCII"));		
		
		linkStartReceived = false;
	}			
	
	/**
	 * end method 
	 **/
	public boolean end() {	
		try{clientSocket.close();}catch(Exception e){}
		ioWrite("connection", "offline");
		return true;
	}
	
	/**
	 * loop method
	 * @return successful completion of the loop (false to stop the driver)
	 */	
	public boolean loop() {
		try{			
			// msg stays null until the first STX, so bytes before a frame start are dropped.
			StringBuilder msg = null; int c;
			
			try{
				while((c = clientIn.read()) >= 0){
					// A second STX before an ETX throws away the partial frame and starts over.
					if(c == STX){
						msg = new StringBuilder();
						continue;
					}					
					if(msg != null){
						// At most one frame is handled per call; the method returns as soon as one
						// is complete. Control characters below 32 inside a frame are skipped.
						if(c == ETX){
							processMsg(msg.toString().trim());
							return true;
						}else if(c >= 32)
							msg.append((char)c);
					}					 
				}
				
				// read returns -1 only when the peer has closed the stream, which is treated like
				// any other failure.
				throw new Exception("stream closed");	
			}catch(SocketTimeoutException e){				
				String[] date_time = getDateAndTime();
				
				// Until the peer's LS arrives, LS is resent every 3 s.
				if(!linkStartReceived){
					write("LS|DA" + date_time[0] + "|TI" + date_time[1] + "|");
					return true;
				}
				
				// The first timeout after the link starts raises the read timeout to 30 s, so LA
				// then goes out after each 30 s without an incoming frame.
				clientSocket.setSoTimeout(30000);
				write("LA|DA" + date_time[0] + "|TI" + date_time[1] + "|");
				return true;					
			}
		} catch (Exception e) {
			errorLog("Loop exception - " + e.getLocalizedMessage());				
			// Waits 1 s before reconnecting. A failed reconnect is ignored, and the next loop call
			// fails on the old reader and tries again.
			sleep(1000);
			try{
				connect();
			}catch(IOException e1){}
			return false;
		}
	}
	
	private void processMsg(String msg) throws IOException, JSONException{
		if(isVerboseLog())
			messageLog("<<< " + msg);		
		if(rawMessages)
			ioWriteForced("msg", msg);
		// Record.parse uses the first pipe field as the type and the two-character prefixes of the
		// other fields as JSON keys.
		Record r = Record.parse(msg);
		if("LS".equals(r.type)){
			linkStartReceived = true;
			String[] date_time = getDateAndTime();
			// The reply to LS is LD with the current date and time, three LR records, then LA,
			// written in that order on the same socket.
			write("LD|DA" + date_time[0] + "|TI" + date_time[1] + MSG_LD_SUFFIX);
			write("LR|RIGI|FLRNG#GNGLGVGGGSSF|");
			write("LR|RIGC|FLRNG#GNGLGVGGGSRO|");
			write("LR|RIGO|FLRNG#GSSF|");			
			write("LA|DA" + date_time[0] + "|TI" + date_time[1] + "|");						
		}else if("LA".equals(r.type)){
			ioWrite("connection", "online");
		}else if("GI".equals(r.type) || "GC".equals(r.type)){
			r.renameField("G#", "reservationNumber")
			 .renameField("RN", "room")
			 .renameField("GS", "share")
			 .renameField("CS", "classOfService")
			 .renameField("DA", "date")			 
			 .renameField("G+", "profileNumber")
			 .renameField("GA", "arrivalDate")
			 .renameField("GD", "departureDate")
			 .renameField("GF", "firstName")
			 .renameField("GG", "groupNumber")
			 .renameField("GL", "language")
			 .renameField("GN", "name")
			 .renameField("GT", "title")
			 .renameField("GV", "vip")
			 .renameField("MR", "minibarRights")
			 .renameField("TI", "time")
			 .renameField("TV", "tvRights")			 
			 .renameField("VR", "videoRights")
			 .renameField("WS", "workstationId");
			// A bare "SF" field has no value, so parse stores it as "" and has() still finds it.
			// Its presence adds ".dbswap" to the event name.
			boolean swap = r.has("SF");
			String evName = "GI".equals(r.type) ? "guest.in" : "guest.change";						
			if(swap) evName += ".dbswap";
			if(r.has("share")){
				String share = r.getString("share");
				// "Y" or "y" becomes true, and any other value, including "", becomes false.
				r.put("share", share.equalsIgnoreCase("Y"));
			}
			// For example, "GI|RN101|GSN|SF" is published as "guest.in.dbswap" with
			// {"room":"101","share":false,"SF":""}. Unmapped keys such as SF keep their codes.
			ioWriteForced(evName, r.toString());						
		}else if("GO".equals(r.type)){
			r.renameField("G#", "reservationNumber")
			 .renameField("RN", "room")
			 .renameField("GS", "share")
			 .renameField("DA", "date")
			 .renameField("TI", "time")
			 .renameField("WS", "workstationId");
			boolean swap = r.has("SF");
			String evName = "guest.out";						
			if(swap) evName += ".dbswap";
			if(r.has("share")){
				String share = r.getString("share");
				r.put("share", share.equalsIgnoreCase("Y"));
			}
			ioWriteForced(evName, r.toString());
		}else if("NS".equals(r.type)){
			// NS and NE only set the nightaudit value. Any other record type is dropped without
			// output.
			ioWrite("nightaudit", "start");
		}else if("NE".equals(r.type)){
			ioWrite("nightaudit", "end");
		}
	}
	
	private void write(String msg) throws IOException{
		if(isVerboseLog())
			messageLog(">>> " + msg);		
		// The flush sends each frame at once instead of leaving it in the writer's buffer.
		clientOut.write(STX);
		clientOut.write(msg);
		clientOut.write(ETX);
		clientOut.flush();		
	}
	
	private String[] getDateAndTime(){
		// Both strings come from one Date, so date and time always match. For example, 14:05:09
		// gives TI "140509".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
		Date d = new Date();		
		return new String[]{ dateFormat.format(d), timeFormat.format(d) };					
	}
	
	/**
	 * command method, called when a command for this driver from RALDABEX 
	 * is put in the commands queue
	 * @param name command name
	 * @param value command value
	 */
	public void command(String name, String value) {
		// no commands are supported
	}
	
	/**
	 * user method
	 * @param session The user session id
	 * @param source The source address 
	 * @param cmd The command to execute
	 * @param params The parameters of the command
	 * @return The result of the method
	 */
	public String user(String session, String source, String cmd, HashMap<String, String> params) {
		// look for last '.' and split
		int sep = cmd.lastIndexOf('.');
		// The split is at the last dot, so "a.b.c" gives name "a.b" and value "c". The pair goes
		// to command, which does nothing here.
		String name = cmd.substring(0, sep);
		String value = cmd.substring(sep+1);
		
		command(name, value);
		
		return "";
	}
	
	protected void messageLog(String message) {
		// Adds the driver name as a prefix so that log lines from several instances can be told
		// apart.
		super.messageLog("[" + serverName + "] " + message);
	}

	protected void errorLog(String message) {
		super.errorLog("[" + serverName + "] " + message);
	}

}
