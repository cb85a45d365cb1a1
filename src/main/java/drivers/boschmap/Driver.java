/*
 * Drives an alarm panel reached through an SSH local port forward, speaking a framed binary
 * protocol over the tunnelled socket. init loads the areas and points to track from an ini file,
 * opens the tunnel and socket, and starts the Monitor thread. It then authenticates and polls the
 * initial state. Monitor decodes each incoming frame and either updates the shared heartbeat,
 * authentication and response-queue state or pushes values into Area and Point objects, which
 * publish only changed values through ioWrite. loop runs heartbeats and periodic re-polls, command
 * turns named writes into panel frames, and send serialises every outgoing frame.
 */
package drivers.boschmap;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.LocalPortForwarder;

import com.raldabex.Configuration;
import com.raldabex.driverBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Driver extends driverBase {

	public static final int	DEFAULTSOCKETPORT		=	0;

	public static final int COMMANDSQUEUESIZE			=	256;

	public static final boolean SHUTDOWNWHENSLAVE		=	true;

	private static final String BOSCHMAP_INI_FILE		= "boschmap.ini";
	private static final int DEFAULT_PORT				= 6793;
	private static final String USER					= "000003";
	private static final String DEFAULT_PASSWORD			= "0999999";
	
	/**
	 * Serves as the login wait limit and as the heartbeat threshold: loop pings after 20 s without
	 * a heartbeat reply and reports a disconnect after 60 s.
	 */
	private static final int HEARTBEAT_TIMEOUT			= 20000;

	private String name;
	private Monitor monitor;
	private boolean quit=false;

	private boolean genEvent;
	private LocalPortForwarder sshConnection;
	private Connection sshConn;
	private Socket clientSocket;
	private OutputStream outputStream;
	private InputStream inputStram;

	/**
	 * Set by Monitor from the reader thread when a heartbeat reply arrives, and read by loop to
	 * decide whether to ping or give up.
	 */
	private long lastHeartbeat;
	/**
	 * Time of the last full area re-poll; loop repeats the poll when this is more than 600000 ms
	 * (10 minutes) old.
	 */
	private long lastAreasStatusRequest;

	private List<Area> areas = new ArrayList<>();
	private List<Point> points = new ArrayList<>();

	/**
	 * Three states: null while no login reply has arrived, then true or false as set by Monitor
	 * from the 0x76 response.
	 */
	private Boolean authenticated;
	
	/**
	 * Panel-wide cached values; -1 means nothing reported yet, so the first report always differs
	 * and is published.
	 */
	private int alarm = -1;
	private int trouble = -1;
	private int tamper = -1;
	private int userTamper = -1;

	/**
	 * Holds the type byte of every 0x80 response except heartbeats so send can wait for its own
	 * reply; offer drops entries once 10 are queued.
	 */
	private ArrayBlockingQueue<Byte> respQ = new ArrayBlockingQueue<>(10);

	public boolean init(String name, HashMap<String, String> config) {

		super.init(name);
		this.name=name;

		try {

			// The host is required; without it the driver reports offline through end and init
			// fails.
			String host = config.get("host");
			if((host == null)||(host.length()==0)) { errorLog("host not specified"); end(); return false; }

	        int port = 0;
	        // A missing or non-numeric port makes parseInt throw, leaving 0, which then selects
	        // DEFAULT_PORT.
	        try { port = Integer.parseInt(config.get("port")); } catch(NumberFormatException e) {}
	        if(port == 0)  port = DEFAULT_PORT;
	        
	        String password = config.get("password");
	        if(password == null)  password = DEFAULT_PASSWORD;

	        // Read before loadConfiguration because each Device constructor publishes its name
	        // using genEvent, so startup names raise events only when startupevents is true.
	        genEvent = Boolean.parseBoolean(config.get("startupevents"));
	        
	        loadConfiguration();

	        createSshPortForwarder(host, port);
	        clientSocket = new Socket("127.0.0.1", port);
			outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
			inputStram = new BufferedInputStream(clientSocket.getInputStream());
	        
			// Monitor must be running before authenticate, which only waits for the authenticated
			// flag that Monitor sets.
			monitor = new Monitor();
			monitor.start();

	        authenticate(USER, password);

	        // Per area, requests status (0x72), reconciled blocked points (0x7e) and reconciled
	        // bypassed points (0x7f), each waiting for its reply.
	        for(Area a : areas) {
				if(Configuration.verboseLog) messageLog("Requesting status of area: "+a.siidString);
				send((byte)0x72, a.siid, true);
				send((byte)0x7e, a.siid, true);
				send((byte)0x7f, a.siid, true);
	        }

	        for(Area a : areas) {
				if(Configuration.verboseLog) messageLog("Requesting pending alarms for area: "+a.siidString);
				send((byte)0x74, a.siid, false);
				Thread.sleep(100);
	        }
	        
	        for(Point p : points) {
	        	requestPointStatus(p);
			}

	        // The reconcile replies only list points that are blocked or bypassed, so any point
	        // still at -1 afterwards is set to 0.
	        for(Point p : points) {
				if(p.bypassed == -1) p.setBypassed(0);
				if(p.blocked == -1) p.setBlocked(0);
	        }
	        
	        // From here on all state changes are published as events, whatever startupevents said.
	        genEvent = true;
			
			ioWrite("connection", "online");
			lastHeartbeat = System.currentTimeMillis();
			lastAreasStatusRequest = lastHeartbeat;
			return true;

		}catch (Exception e) {
			errorLog("Initialization failed - "+e.getLocalizedMessage());
			try { outputStream.close(); } catch(Exception e2) {}
			try { inputStram.close(); } catch(Exception e2) {}
			end();
			return false;
		}

	}

	private void createSshPortForwarder(String host, int port) throws Exception {
		// Opens the SSH connection on port 22 with 30 s connect and key-exchange timeouts and logs
		// in with "none" authentication. It then forwards the local port to the same port on the
		// host.
		Connection conn = new Connection(host, 22);
		sshConn = conn;
		conn.connect(null, 30000, 30000);
		if(!conn.authenticateWithNone("rps")) throw new Exception("SSH authentication failed");
		sshConnection = conn.createLocalPortForwarder(port, host, port);
	}

	/**
	 * Reads lines of the form <driver name>.<siid>=<label>, ignoring lines for other drivers. A
	 * key containing "area" creates an Area, covering both area and controlpanelarea. A key
	 * containing "point" creates a Point bound to the area declared most recently above it, so
	 * points must follow their area in the file. A bad line is logged with its number and skipped.
	 */
	private void loadConfiguration() throws IOException {

		messageLog("loading '"+BOSCHMAP_INI_FILE+"'");

		BufferedReader br=null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(BOSCHMAP_INI_FILE),"UTF-8"));
            int l=1;
            String line;
            Area currArea = null;
            while ((line = br.readLine()) != null) {
                try {
                    line=line.trim();
                    if((line.length() > 0)&&(line.startsWith(this.name+"."))) {
                    	
                        String[] siid_name=line.split("=");

                        // Strips the driver name and its dot and lowercases the rest, e.g.
                        // "x.1.2.Area.5.0" for driver x gives "1.2.area.5.0".
                        String siid = siid_name[0].trim().substring(this.name.length()+1).toLowerCase();
                        String name = siid_name[1].trim();
                        
                        if(siid.contains("area"))
                        {
                        	currArea= new Area(siid, name);
                            areas.add(currArea);
                        }
                        else if(siid.contains("point"))
                        {
                        	Point p = new Point(siid, name, currArea.siid);
                            points.add(p);
                        }
                    }
                } catch (Exception e) {
                    errorLog("error in '"+BOSCHMAP_INI_FILE+"', line "+l+": "+e);
                }
                l++;
            }
            
        } finally {
            if(br!=null) try{ br.close(); } catch(Exception e){}
        }
	}

	/**
	 * Builds the login payload as user bytes, a 0, password bytes and a 0. For example, a 6-byte
	 * user and a 4-byte password give 12 bytes. It sends the payload as type 0x76 and then polls
	 * every 500 ms for up to HEARTBEAT_TIMEOUT until Monitor records the reply. Both silence and a
	 * rejection raise an exception.
	 */
	private void authenticate(String user, String password) throws Exception {

		byte[] userBytes = user.getBytes(Charset.forName("UTF-8"));
		byte[] passwordBytes = password.getBytes(Charset.forName("UTF-8"));
		
		if(userBytes.length > 16) throw new Exception("username too long: max 16 bytes");
		if(passwordBytes.length > 16) throw new Exception("password too long: max 16 bytes");
		
		byte[] data = new byte[userBytes.length + passwordBytes.length + 2];
		for(int i = 0; i < userBytes.length; i++) data[i] = userBytes[i];
		data[userBytes.length] = 0;
		for(int i = 0; i < passwordBytes.length; i++) data[userBytes.length+1+i] = passwordBytes[i];
		data[data.length-1] = 0;
		
		send((byte)0x76, data, false);
		
		long end = System.currentTimeMillis() + HEARTBEAT_TIMEOUT;		
		while((authenticated == null)&&(System.currentTimeMillis() < end)) {
			Thread.sleep(500);
		}
		if((authenticated == null)||(!authenticated)) throw new Exception("authentication failed");
		
		messageLog("authenticated");
	}

	/**
	 * Reader thread that rebuilds frames from the input stream until quit is set, the stream ends
	 * or a read fails. On exit it sets quit so that loop reports a disconnect.
	 */
	private class Monitor extends Thread {

		/**
		 * Buffer for the frame being received; null means no start byte has been seen yet.
		 */
		ByteArrayOutputStream readDada;

		@Override
		public void run() {
			messageLog("Monitor started");

			int lastByte = 0;
			int b;
			StringBuilder sb;
			try {
				while(!quit) {
					b = inputStram.read();
					if(b < 0) break; // end of stream
					// 0x7e always starts a fresh frame and discards any unfinished one.
					if(b == 0x7e) {
						if((readDada != null)&&(Configuration.verboseLog)) messageLog("Warning: Non-terminated message received");
						readDada = new ByteArrayOutputStream();
					}else if(readDada != null) {
						// A 0x7d is never stored itself; it is only remembered in lastByte so the
						// next byte can be read as an escape.
						if(b != 0x7d) {
							if(lastByte == 0x7d) { 
								// 0x7d followed by 0x20 ends the frame. Any other byte after 0x7d
								// is unescaped by XOR 0x20, e.g. 7d 5e gives 0x7e and 7d 5d gives
								// 0x7d.
								if(b == 0x20) {
									readDada.flush();
									byte[] message = readDada.toByteArray();
									if(Configuration.verboseLog) {
										sb = new StringBuilder("<<");
										for(byte m : message) sb.append(" ").append(Integer.toHexString(0x100|m&0xff).substring(1));
										messageLog(sb.toString());
									}
									processMessage(message);
									readDada = null;
								} else {
									readDada.write(b^0x20);
								}
							}else {
								readDada.write(b);
							}
						}
					}else {
						if(Configuration.verboseLog) messageLog("Warning: Non-initiated message received");						
					}
					lastByte = b;
				}
			} catch (Exception e) {
				errorLog("Exception in monitor: "+e);
			}
			messageLog("Monitor quitted");
			quit = true;
		}
		
		/**
		 * The frame holds a 2-byte type at 0 and 1, a 2-byte length at 2 and 3, and data from 4.
		 * Type high byte 0x00 marks reports sent by the panel, and 0x80 marks responses to our
		 * requests. Device ids are 8-byte siids that getAddressedArea or getAddressedPoint match
		 * at a fixed offset. A siid that matches no configured device is ignored.
		 */
		private void processMessage(byte[] message) throws Exception
		{
			if(message != null)
			{
				// Heartbeat replies are handled first, so they never reach respQ.
				if((message[0]==(byte)0x80)&&(message[1]==(byte)0x66))
				{
					lastHeartbeat = System.currentTimeMillis();
				}
				else if(message[0]==(byte)0x00)
				{
					if((message[1]==(byte)0x34)||(message[1]==(byte)0x3b)) // CPU Fault, CPU Hardware Fault
					{
						int val = message[4] & 0xff;
						if(alarm != val) {
							alarm = val;
							ioWrite(genEvent, "alarm",""+val);
						}
					}
					else if(message[1]==(byte)0x35) // CPU Software Fault
					{
						int val = message[4] & 0xff;
						if(trouble != val) {
							trouble = val;
							ioWrite(genEvent, "trouble", ""+val);
						}
					}
					else if(message[1]==(byte)0x36) // CPU Tamper
					{
						int val = message[4] & 0xff;
						if(tamper != val) {
							tamper = val;
							ioWrite(genEvent, "tamper", ""+val);
						}
					}
					else if(message[1]==(byte)0x40) // CPU User Tamper
					{
						int val = message[4] & 0xff;
						if(userTamper != val) {
							userTamper = val;
							ioWrite(genEvent, "user.tamper", ""+val);
						}
					}
					else if(message[1]==(byte)0x17) // CPC Fault message
					{
						Area a = getAddressedArea(message, 4);
						if(a != null)
						{
							a.setArmed(message[12]);
							a.setReadyToArm(message[13]);							
						}
					}
					else if((message[1]==(byte)0x27)||(message[1]==(byte)0x2f)) // CPC Area Status, Auto Reported Area Status
					{
						Area a = getAddressedArea(message, 5);
						if(a != null) a.setAlarm(message[4]);
					}
					else if(message[1]==(byte)0x28) // CPC Area Trouble
					{
						Area a = getAddressedArea(message, 5);
						if(a != null) a.setTrouble(message[4]);
					}
					else if(message[1]==(byte)0x29) // CPC Area Tamper
					{
						Area a = getAddressedArea(message, 5);
						if(a != null) a.setTamper(message[4]);
					}
					else if(message[1]==(byte)0x04) // CPC Point Alarm
					{
						Point p = getAddressedPoint(message, 13);
						if(p != null) p.setAlarm(message[4]);
					}
					else if(message[1]==(byte)0x06) // CPC Point Holdup
					{
						Point p = getAddressedPoint(message, 13);
						if(p != null) p.setHoldup(message[4]);
					}
					else if(message[1]==(byte)0x07) // CPC Point Duress
					{
						Point p = getAddressedPoint(message, 13);
						if(p != null) p.setDuress(message[4]);
					}
					else if(message[1]==(byte)0x0c) // CPC Point Tamper <= Detector Tamper
					{
						Point p = getAddressedPoint(message, 13);
						if(p != null) p.setTamper(message[4]);
					}
					else if(message[1]==(byte)0x15) // CPC Point Bypass
					{
						Point p = getAddressedPoint(message, 13);
						if(p != null) p.setBypassed(message[4]);
					}
					else if(message[1]==(byte)0x16) // CPC Point Blocked
					{
						Point p = getAddressedPoint(message, 13);
						if(p != null) p.setBlocked(message[4]);
					}
					else if((message[1]==(byte)0x0d)||(message[1]==(byte)0x4c)) // CPC Point Trouble, CPC Point Status <= Point Fault state changed
					{
						// These point reports are published straight from the decoded siid without
						// a cached value, so every report is written, including reports for points
						// absent from the ini file.
						String siid = siidToString(message, 13);
						String value = message[4]==0?"0":"1";
						ioWrite(genEvent, siid+".tamper", value);
					}
					else if((message[1]==(byte)0x42)||(message[1]==(byte)0x4d)||(message[1]==(byte)0x4e)) // CPC Area Point Trouble, Auto Reported Point Trouble, Auto Reported Point Tamper
					{
						String siid = siidToString(message, 13);
						String value = message[4]==0?"0":"1";
						ioWrite(genEvent, siid+".trouble", value);
					}
					else if(message[1]==(byte)0x4f) // Auto Reported Point Alarm Cleared
					{
						String siid = siidToString(message, 13);
						String value = message[4]==0?"0":"1";
						ioWrite(genEvent, siid+".alarm", value);
					}
					else if(message[1]==(byte)0x4b) // Auto Reported Point Restored
					{
						String siid = siidToString(message, 13);
						String value = message[4]==0?"0":"1";
						ioWrite(genEvent, siid+".open", value);
					}
					else if(message[1]==(byte)0x43) // Auto Reported Zone State Change
					{
						// Here the siid starts at offset 5 rather than 13.
						String siid = siidToString(message, 5);
						String value = message[4]==0?"0":"1";
						ioWrite(genEvent, siid+".active", value);
					}
					else if(Configuration.verboseLog)
					{
						messageLog("unknown message: 0x"+Integer.toHexString(0x100|message[0]&0xff).substring(1)+Integer.toHexString(0x100|message[1]&0xff).substring(1));						
					}
				}
				else if(message[0]==(byte)0x80)
				{
					// Every response type byte is queued before decoding, so a waiting send can
					// return.
					respQ.offer(message[1]);
					if(message[1] == (byte)0x76){
						// Data byte 1 means success; otherwise the following byte carries the
						// error code that is logged.
						if(message[4] != 1) {
							errorLog("authentication error: code "+(message[5] & 0xff));
							authenticated = false;
						} else {
							authenticated = true;
						}
					}
					else if(message[1] == (byte)0x72) // CPC Area Status Response
					{
						Area a = getAddressedArea(message, 4);
						a.setArmed(message[12]);							
						a.setReadyToArm(message[13]);
						a.setBypassed(message[17]);
						a.setState(message[21], message[22]);
					}
					else if(message[1] == (byte)0x7e) // CPC Reconcile Blocked Response
					{
						// The data after offset 13 is a list of 8-byte point siids, each of which
						// is marked blocked.
						for(int i=13; i<message.length; i+=8)
						{
							Point p = getAddressedPoint(message, i);
							if(p != null) p.setBlocked(1);
						}
					}
					else if(message[1] == (byte)0x7f) // CPC Reconcile Bypassed Response
					{
						// Records here are 9 bytes: an 8-byte point siid followed by its bypass
						// value.
						for(int i=13; i<message.length; i+=9)
						{
							Point p = getAddressedPoint(message, i);
							if(p != null) p.setBypassed(message[i+8]);
						}
					}
					else if(message[1] == (byte)0x70) // CPC Point State
					{
						Point p = getAddressedPoint(message, 4);
						p.setLogicalState(message[13]);
					}						
				}
				else if(Configuration.verboseLog)
				{
					messageLog("unknown message: 0x"+Integer.toHexString(0x100|message[0]&0xff).substring(1)+Integer.toHexString(0x100|message[1]&0xff).substring(1));						
				}
			}
		}
	}

	/**
	 * Frames a message as 0x7e, the 2-byte type, the 2-byte data length and the data, with every
	 * byte stuffed, followed by the unstuffed terminator 0x7d 0x20. No data is sent as length 00
	 * 00. synchronized keeps frames from the loop thread and from command from interleaving. When
	 * waitForResponse is set, it takes up to four queued response types and returns on the first
	 * that matches the low byte of type. Silence for 10 s, or four non-matching responses, is only
	 * logged and not thrown.
	 */
	private synchronized void send(int type, byte[] data, boolean waitForResponse) throws Exception {

		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		
		buff.write(0x7e);
		// For example, type 0x7e goes out as 00 7d 5e after the 7e start byte.
		stuffAndWrite(type>>>8, buff);
		stuffAndWrite(type, buff);
		if(data != null)
		{
			stuffAndWrite(data.length>>>8, buff);
			stuffAndWrite(data.length, buff);
			for(byte b : data) stuffAndWrite(b, buff);
		}
		else
		{
			buff.write(0);
			buff.write(0);
		}
		buff.write(0x7d);
		buff.write(0x20);

		buff.flush();
		byte[] toSend = buff.toByteArray();
		
		// the login frame carries the password, so it is not dumped
		if(Configuration.verboseLog && type != 0x76)
		{
			StringBuilder sb = new StringBuilder(">>");
			for(byte b : toSend) sb.append(" ").append(Integer.toHexString(0x100|b&0xff).substring(1));
			messageLog(sb.toString());
		}
		outputStream.write(toSend);
		outputStream.flush();
		
		if(waitForResponse)
		{
			Byte resp;
			for(int i=0; i<4; i++) {
				resp = respQ.poll(10, TimeUnit.SECONDS);
	
				if(resp == null) { errorLog("No response received"); return; }
				if(resp == (byte)type) return;
			}
			errorLog("Response error");
		}
	}

	/**
	 * Escapes the low byte of b: 0x7d becomes 7d 5d, 0x7e becomes 7d 5e, and every other value is
	 * written unchanged.
	 */
	private void stuffAndWrite(int b, ByteArrayOutputStream buff) throws IOException
	{
		b = b & 0xff;
		switch(b)
		{
		case 0x7d:
			buff.write(0x7d);
			buff.write(0x7d^0x20);
			break;
		case 0x7e:
			buff.write(0x7d);
			buff.write('~'^0x20);
			break;
		default:
			buff.write(b);
		}
	}

	/**
	 * Each call sleeps 10 s and then checks the heartbeat. It re-polls area status and pending
	 * alarms every 10 minutes and polls all readable points on every call. It returns false once
	 * the panel has been silent for 60 s, after an exception, or when Monitor has stopped.
	 */
	public boolean loop() {

		try {
			Thread.sleep(10000);
			
			if(lastHeartbeat < System.currentTimeMillis()-HEARTBEAT_TIMEOUT)
			{
				send(0x66, null, false);
			}
			if(lastHeartbeat < System.currentTimeMillis()-3*HEARTBEAT_TIMEOUT)
			{
				return false; // disconnected
			}
			if(lastAreasStatusRequest < System.currentTimeMillis()-600000)
			{
		        for(Area a : areas) {
					if(Configuration.verboseLog) messageLog("Requesting status of area: "+a.siidString);
					send((byte)0x72, a.siid, true);
					
					if(Configuration.verboseLog) messageLog("Requesting pending alarms for area: "+a.siidString);
					send((byte)0x74, a.siid, false);
		        	
		        	Thread.sleep(100);
		        }			
		        lastAreasStatusRequest = System.currentTimeMillis();
			}
	        for(Point p : points) {
	        	requestPointStatus(p);
			}

	        return !quit;

		} catch(Exception e) {
			errorLog("exception in loop - "+e);
			return false; // disconnected
		}
	}

	/**
	 * Points configured with a ".noread" suffix are never polled.
	 */
	private void requestPointStatus(Point p) throws Exception {
		if(p.readable) {
			if(Configuration.verboseLog) messageLog("Requesting status of point: "+p.siidString);
			send((byte)0x70, p.siid, true);
		}
	}

	/**
	 * Turns 8 siid bytes at shift into "net1.net2.type.number.subnumber". The type name is looked
	 * up only when the third byte is 0x10, and "unknown" is used otherwise. For example, 01 02 10
	 * 09 00 05 00 00 gives "1.2.area.5.0".
	 */
	private String siidToString(byte[] message, int shift)
	{
		int net1 = message[shift] & 0xff;
		int net2 = message[shift+1] & 0xff;
		int typeM = message[shift+2] & 0xff;
		int typeL = message[shift+3] & 0xff;
		
		String type = null;
		
		if(typeM == 0x10)
			switch(typeL)
			{
				case 0x01: type = "panel"; break;
				case 0x02: type = "manager"; break;
				case 0x03: type = "container"; break;
				case 0x04: type = "transient"; break;
				case 0x05: type = "group"; break;
				case 0x06: type = "module"; break;
				case 0x07: type = "point"; break;
				case 0x08: type = "mhapi"; break;
				case 0x09: type = "area"; break;
				case 0x0a: type = "detectorzone"; break;
				case 0x0b: type = "controlpanelarea"; break;
				case 0x0c: type = "resetgroup"; break;
				case 0x0d: type = "communicator"; break;
				case 0x0e: type = "output"; break;
				case 0x0f: type = "peripheralbus"; break;
				case 0x10: type = "gateway"; break;
				case 0x11: type = "system"; break;
				case 0x12: type = "userinterface"; break;
				case 0x13: type = "systemkeypad"; break;
				case 0x14: type = "simulator"; break;
				case 0x15: type = "armingdevice"; break;
				case 0x16: type = "coordinator"; break;
				case 0x17: type = "schedule"; break;
				case 0x18: type = "timewindow"; break;
				case 0x19: type = "powersupply"; break;
				case 0x1a: type = "printer"; break;
				case 0x1b: type = "lpr"; break;
				case 0x1c: type = "internalprogram"; break;
				case 0x1d: type = "keyswitch"; break;
			}
		
		if(type == null) type = "unknown";
		
		int numM = message[shift+4] & 0xff;
		int numL = message[shift+5] & 0xff;
		// Big-endian 16-bit value, e.g. bytes 01 2c give 300.
		int num = (numM << 8) + numL;

		int subNumM = message[shift+6] & 0xff;
		int subNumL = message[shift+7] & 0xff;
		int subNum = (subNumM << 8) + subNumL;

		return net1+"."+net2+"."+type+"."+num+"."+subNum;
	}

	/**
	 * Inverse of siidToString: the type name field is ignored and replaced by 0x10 and the given
	 * type code. Extra fields such as ".noread" are dropped, so "1.2.point.300.0.noread" with type
	 * 0x07 gives 01 02 10 07 01 2c 00 00.
	 */
	private byte[] siidToBytes(String siidString, int type)
	{
		String[] flds = siidString.split("\\.");
		byte[] siid = new byte[8];
		
		siid[0] = (byte)Integer.parseInt(flds[0]);
		siid[1] = (byte)Integer.parseInt(flds[1]);
		siid[2] = (byte)0x10;
		siid[3] = (byte)type;
		
		int siNumber = Integer.parseInt(flds[3]);
		siid[4] = (byte)(siNumber >>> 8);
		siid[5] = (byte)siNumber;
		
		int siSubNumber = Integer.parseInt(flds[4]);
		siid[6] = (byte)(siSubNumber >>> 8);
		siid[7] = (byte)siSubNumber;
		
		return siid;
	}

	private Area getAddressedArea(byte[] message, int offset)
	{
		for(Area a : areas) if(a.messageForMe(message, offset)) return a;
		return null;
	}

	private Point getAddressedPoint(byte[] message, int offset)
	{
		for(Point p : points) if(p.messageForMe(message, offset)) return p;
		return null;
	}

	/**
	 * Matches the normalised siid string produced by siidToString, so command names must use that
	 * form.
	 */
	private Area getAreaBySIID(String siid)
	{
		for(Area a : areas) if(a.siidString.equals(siid)) return a;
		return null;
	}

	private Point getPointBySIID(String siid)
	{
		for(Point p : points) if(p.siidString.equals(siid)) return p;
		return null;
	}

	/**
	 * Tolerates being called before init opened anything, since each close failure is swallowed.
	 * Setting quit also stops Monitor and makes loop return false.
	 */
	public boolean end() {
		quit=true;
		try { outputStream.close(); } catch(Exception e) {}
		try { inputStram.close(); } catch(Exception e) {}
		try { clientSocket.close(); } catch(Exception e) {}
		try { sshConnection.close(); } catch(Exception e) {}
		try { sshConn.close(); } catch(Exception e) {}

		ioWrite("connection", "offline");
		return true;
	}

	public String user(String session, String user, String id, HashMap<String, String> fields) {
		return "";
	}

	/**
	 * Names have the form net1.net2.type.number.subnumber.command. For example,
	 * "1.2.area.5.0.armed" splits into siid "1.2.area.5.0" and command "armed". Only configured
	 * devices are acted on, apart from clearing memory on area 0.0. Errors, including malformed
	 * names or values, are only logged.
	 */
	public void command(String name, String value) {

		try {
			messageLog("Command: "+name+" = "+value);
			
			// Finds the fifth dot, which separates the five siid fields from the command.
			int sep = name.indexOf('.',name.indexOf('.',name.indexOf('.',name.indexOf('.',name.indexOf('.')+1)+1)+1)+1);
			
			String siid = name.substring(0, sep);
			String command = name.substring(sep+1);

			if(siid.contains(".area.") || siid.contains(".controlpanelarea.")) {
				Area a = getAreaBySIID(siid);
				if(a != null) {
					if(command.equals("armed")) {
						// CPC Arm Area Message
						byte[] data = new byte[9];
						// Arm payload: the requested arm value followed by the area siid, sent as
						// type 86 (0x56).
						data[0] = (byte)Integer.parseInt(value);
						System.arraycopy(a.siid, 0, data, 1, a.siid.length);
						send(86, data, false);
					}else if(command.equals("clearmem") && value.equals("1")) {
						// CPC Clear Memory
						send(107, a.siid, false);
					}
				} else if(siid.endsWith(".area.0.0") && command.equals("clearmem") && value.equals("1")) {
					// CPC Clear Memory
					send(107, siidToBytes(siid, 0x09), false);
				}
		        
			} else if(siid.contains(".point.")) {
				Point p = getPointBySIID(siid);
				if(p != null) {
					if(command.equals("bypassed")) {
						// CPC Bypass Point
						byte[] data = new byte[17];
						// Bypass payload of 17 bytes: the value, the point's area siid at 1 to 8
						// and the point siid at 9 to 16, sent as type 84 (0x54).
						data[0] = (byte)Integer.parseInt(value);
						System.arraycopy(p.areaSiid, 0, data, 1, p.areaSiid.length);
						System.arraycopy(p.siid, 0, data, 9, p.siid.length);
						send(84, data, false);
					}else if(command.equals("reset") && value.equals("1")) {
						// CPC Reset Point
						byte[] data = new byte[16];
						// Reset payload: the area siid at 0 to 7 and the point siid at 8 to 15,
						// sent as type 83 (0x53).
						System.arraycopy(p.areaSiid, 0, data, 0, p.areaSiid.length);
						System.arraycopy(p.siid, 0, data, 8, p.siid.length);
						send(83, data, false);
					}else if(command.equals("open") && value.equals("read")) {
						requestPointStatus(p);
					}
				}
			}
		} catch(Exception e) {
			errorLog("Exception executing command: "+e);
		}
	}

	/**
	 * Routes writes through ioWriteNoEvents while genEvent is false, so initial states can be
	 * stored without raising events.
	 */
	public void ioWrite(boolean event, String name, String value)
	{
		if(event) ioWrite(name, value); else ioWriteNoEvents(name, value);
	}

	@Override
	public void messageLog(String message) {
		super.messageLog(message+" ["+name+"]");
	}

	@Override
	public void errorLog(String message) {
		super.errorLog(message+" ["+name+"]");
	}

	
	/**
	 * Base for configured devices. The siid string is rebuilt from the bytes, so the published
	 * name key and later lookups use the normalised form.
	 */
	private class Device {
		
		protected final String siidString;
		protected final byte[] siid;
		
		public Device(String siidString, int type, String name) {
			
			this.siid = siidToBytes(siidString, type);
			this.siidString = siidToString(siid, 0);
			ioWrite(genEvent, this.siidString+".name", name);
		}
		
		/**
		 * Compares the 8 siid bytes against the message starting at offset.
		 */
		public boolean messageForMe(byte[] message, int offset) {
			for(int i=0; i<siid.length; i++) if(siid[i] != message[i+offset]) return false;
			return true;
		}
	}

	private class Area extends Device {
		
		private int armed = -1;
		private int ready = -1;
		private int bypassed = -1;

		private int alarm = -1;
		private int trouble = -1;
		private int tamper = -1;

		public Area(String siidString, String name) {
			// Keys containing ".area." get type code 0x09, and all others, such as
			// controlpanelarea, get 0x0b.
			super(siidString, siidString.contains(".area.")?0x09:0x0b, name);
		}

		public void setAlarm(int b) {
			b = b & 0xff;
			if(alarm != b) {
				alarm = b;
				ioWrite(genEvent, siidString+".alarm", ""+b);
			}
		}

		public void setTrouble(int b) {
			b = b & 0xff;
			if(trouble != b) {
				trouble = b;
				ioWrite(genEvent, siidString+".trouble", ""+b);
			}
		}

		public void setTamper(int b) {
			b = b & 0xff;
			if(tamper != b) {
				tamper = b;
				ioWrite(genEvent, siidString+".tamper", ""+b);
			}
		}
		
		/**
		 * alarm is bit 0 of either byte, trouble is bit 1 of bl and tamper is bit 2 of bl. For
		 * example, bm=0 and bl=0x05 give alarm 1, trouble 0 and tamper 1.
		 */
		public void setState(byte bm, byte bl) {
			setAlarm(bl&1|bm&1);
			setTrouble(bl>>>1&1);
			setTamper(bl>>>2&1);
		}

		public void setBypassed(int b) {
			b = b == 0?0:1;
			if(bypassed != b) {
				bypassed = b;
				ioWrite(genEvent, siidString+".bypassed", ""+b);
			}
		}
		
		/**
		 * When the bit mask changes, all five readiness flags are published from bits 0 to 4. For
		 * example, 0x13 gives instant 1, delay 1, disarm 0, force.instant 0 and force.delay 1.
		 */
		public void setReadyToArm(int bf) {
			if(ready != bf) {
				ready = bf;

				int b;
				b = bf&1;
				ioWrite(genEvent, siidString+".ready.arm.instant", ""+b);
				b = bf>>>1&1;
				ioWrite(genEvent, siidString+".ready.arm.delay", ""+b);
				b = bf>>>2&1;
				ioWrite(genEvent, siidString+".ready.disarm", ""+b);
				b = bf>>>3&1;
				ioWrite(genEvent, siidString+".ready.force.instant", ""+b);
				b = bf>>>4&1;
				ioWrite(genEvent, siidString+".ready.force.delay", ""+b);
			}
		}
		
		/**
		 * Also maintains the global "armed" value: 1 when this area reports 0x01, and 0 only once
		 * no configured area still holds 0x01. This area's own value is updated before the scan.
		 */
		public void setArmed(int b) {
			b = b & 0xff;
			if(armed != b) {
				armed = b;
				ioWrite(genEvent, siidString+".armed", ""+b);
				
				if(armed != 0x01) // not armed
				{
					for(Area a : areas) { if(a.armed == 0x01) return; } // one of the areas armed
					ioWrite(genEvent, "armed", "0"); // all other areas not armed
				}
				else
				{
					ioWrite(genEvent, "armed", "1");					
				}
			}
		}
	}

	private class Point extends Device {
		
		private final byte[] areaSiid;
		private final boolean readable;

		private int alarm = -1;
		private int holdup = -1;
		private int duress = -1;
		private int tamper = -1;
		private int bypassed = -1;
		private int blocked = -1;
		private int open = -1;

		/**
		 * The ".noread" suffix in the configured key disables polling, and areaSiid comes from the
		 * area declared above the point in the ini file.
		 */
		public Point(String siidString, String name, byte[] areaSiid) {
			super(siidString, 0x07, name);
			
			if(siidString.endsWith(".noread"))
				this.readable = false;
			else
				this.readable = true;
			
			this.areaSiid = areaSiid; 
		}

		/**
		 * Logical state 5 is published as open=1, and any other state as 0.
		 */
		public void setLogicalState(int b) {
			b = b==5?1:0;
			if(open != b) {
				open = b;
				ioWrite(genEvent, siidString+".open", ""+b);				
			}
		}

		public void setAlarm(int b) {
			b = b == 0?0:1;
			if(alarm != b) {
				alarm = b;
				ioWrite(genEvent, siidString+".alarm", ""+b);
			}
		}

		public void setHoldup(int b) {
			b = b == 0?0:1;
			if(holdup != b) {
				holdup = b;
				ioWrite(genEvent, siidString+".holdup", ""+b);
			}
		}

		public void setDuress(int b) {
			b = b == 0?0:1;
			if(duress != b) {
				duress = b;
				ioWrite(genEvent, siidString+".duress", ""+b);
			}
		}

		public void setTamper(int b) {
			b = b == 0?0:1;
			if(tamper != b) {
				tamper = b;
				ioWrite(genEvent, siidString+".tamper", ""+b);
			}
		}

		/**
		 * Unlike Area.setBypassed, the raw byte value is kept and published rather than being
		 * reduced to 0 or 1.
		 */
		public void setBypassed(int b) {
			b = b & 0xff;
			if(bypassed != b) {
				bypassed = b;
				ioWrite(genEvent, siidString+".bypassed", ""+b);
			}
		}

		public void setBlocked(int b) {
			b = b & 0xff;
			if(blocked != b) {
				blocked = b;
				ioWrite(genEvent, siidString+".blocked", ""+b);
			}
		}
	}
}
