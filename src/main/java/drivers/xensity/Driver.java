/*
 * Polls an alarm panel over UDP, turning its general-state and per-zone binary replies into IO
 * values and UI visibility toggles, and sends it arm, disarm, bypass, security-level and relay
 * instructions. init reads the host, port, poll interval and startup-events flag. Each loop pass
 * then requests general state (zone id 0xFFFF), which sets zonesNum, then zones 0 to zonesNum-1,
 * and waits on pollingkLock. command builds an 8-byte instruction and sends it through the same
 * synchronized sendReceive; on success it notifies the lock so the next poll starts at once. Every
 * packet carries a 16-byte header whose counter must be echoed in the reply.
 */
package drivers.xensity;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class Driver extends driverBase {

//-------------------------------------------------------------------------------------------------

	// web objects (files) needed by the driver
	public static final String [] WEBOBJECTS = {};
	// default socket port or ZERO if no socket
	public static final int DEFAULTSOCKETPORT = 0;
	// command queue size
	public static final int COMMANDSQUEUESIZE = 256;
	// end the driver thread if entering slave mode
	public static final boolean SHUTDOWNWHENSLAVE = true;
	
//-------------------------------------------------------------------------------------------------
private final byte[] REQ_STATE_BUFFER = new byte[8];

private String name;

private int port;
/**
 * Resolved in init from the "host" setting; the destination of every packet.
 */
InetAddress addr;

/**
 * Milliseconds; the "pollinterval" setting is given in seconds, so "5" becomes 5000.
 */
private long pollInterval = 2000;
/**
 * While false, ioWriteUiSet01 writes without events; the first successful poll sets it true, so
 * initial values fire events only when startupevents is true.
 */
private boolean genEvent = false;

private boolean online;

private Object pollingkLock = new Object();

/**
 * Only the low byte goes into header byte 6, so the on-wire counter wraps every 256 packets.
 */
private int count = 1; // msg counter

/**
 * Set from bytes 22-23 of the general-state reply; it stays 0 until the first such reply, so no
 * zones are polled before it.
 */
private int zonesNum;

//------------------------------------------  driver main methods  -------------------------------------------------------


	// initialization method
	public boolean init(String name, HashMap<String, String> config) {
		try {
			super.init(name);
			this.name = name;
			try {
				// A missing or unparsable port and an unresolvable host both end up as the same
				// "specify IP and port" failure.
				port = Integer.parseInt(config.get("port"));
				addr = InetAddress.getByName(config.get("host"));
			} catch (Exception e) {
				throw new Exception("specify IP and port");
			}
			// A missing or non-numeric value keeps the 2000 ms default.
			try { pollInterval = Integer.parseInt(config.get("pollinterval")) * 1000;} catch (Exception e) {}
			messageLog("Connecting to " + addr.getHostAddress() + ":" + port);

			String startupevents = config.get("startupevents");
			if (startupevents != null)
				genEvent = Boolean.parseBoolean(startupevents);

			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			end();
			return false;
		}
	}

	// main loop
	//-----------------------------------------------------
	public boolean loop() {
		try {
			// General state must come first because it sets zonesNum for the zone loop; any
			// IOException aborts the pass before the wait.
			processGeneralState(reqState(0xFFFF));
			for (int i = 0; i < zonesNum; i++)
				processZoneState(reqState(i));

			// Reached only when every request of the pass succeeded.
			if (!online) {
				online = true;
				genEvent = true;
				ioWrite("connection", "online");
				uiSet("connection.offline", "visible", "false");
				uiSet("connection.online", "visible", "true");
			}
			
			synchronized (pollingkLock) {
				// Returns after pollInterval, or earlier when command notifies after a successful
				// instruction.
				pollingkLock.wait(pollInterval);
			}
			
			return true;
		} catch (Exception e) {
			errorLog("Error in loop: " + e);
			
			// Pauses before returning false so a silent panel, which already costs the 5 s receive
			// timeout, is not retried at once.
			try { Thread.sleep(1000); } catch (InterruptedException e1) {}
			
			return false;
		}
	}

	private void processZoneState(byte [] data) throws IOException {
		
		// Zone number is little-endian in bytes 0-1, e.g. 0x03 0x00 gives prefix "z3.".
		String prefix = "z" + ((data[0] & 0xFF) + ((data[1] & 0xFF) << 8)) + ".";
		
		// Byte 2 holds the zone flags, least significant bit first; bit 4 is not read.
		ioWriteUiSet01(prefix + "prealarm.mem", "" + getBit(data, 2, 0));
		ioWriteUiSet01(prefix + "alarm.mem", "" + getBit(data, 2, 1));
		ioWriteUiSet01(prefix + "tamper.mem", "" + getBit(data, 2, 2));
		ioWriteUiSet01(prefix + "fault.mem", "" + getBit(data, 2, 3));
		ioWriteUiSet01(prefix + "alarm", "" + getBit(data, 2, 5));
		ioWriteUiSet01(prefix + "tamper", "" + getBit(data, 2, 6));
		ioWriteUiSet01(prefix + "fault", "" + getBit(data, 2, 7));
		
		ioWrite(prefix + "seclev", Integer.toString(data[3] & 0xFF));
		
		StringBuilder add = new StringBuilder();
		// Bytes 10 down to 4 give a 14-digit hex serial, highest byte first; OR-ing 0x100 and
		// dropping the first char pads each byte, e.g. 0x0A gives "10a", then "0a".
		for (int i=10;i>=4;i--) {
			add.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
		}
		ioWrite(prefix + "serial", add.toString().toUpperCase(Locale.ENGLISH));
		
		StringBuilder name = new StringBuilder();
		// The 26 bytes 11 to 36 are cast to chars one by one, so any padding bytes remain in the
		// name.
		for (int i=11;i<=36;i++) {
			name.append((char)data[i]);
		}
		ioWrite(prefix + "name", name.toString());
		
		ioWrite(prefix + "pn", Integer.toString((data[37] & 0xFF) + ((data[38] & 0xFF) << 8)));
		ioWrite(prefix + "line", Integer.toString(data[39] & 0xFF));
		
		// 1 means armed, 2 disarmed, 3 bypassed; any other value leaves both outputs as they were.
		if (data[40] == 1) {
			ioWriteUiSet01(prefix + "armed", "1");
			ioWriteUiSet01(prefix + "bypass", "0");
		} else if (data[40] == 2) {
			ioWriteUiSet01(prefix + "armed", "0");
			ioWriteUiSet01(prefix + "bypass", "0");
		} else if (data[40] == 3) {
			ioWriteUiSet01(prefix + "armed", "0");
			ioWriteUiSet01(prefix + "bypass", "1");
		}
	
	}
	
	private void processGeneralState(byte [] data) throws IOException {
		
		// The reply must echo the 0xFFFF request id.
		if (((data[0] & 0xFF) + ((data[1] & 0xFF) << 8)) != 0xFFFF)
			throw new IOException("gen state resp error");
		if (data.length != 24)
			throw new IOException("gen state resp len error");
		
		StringBuilder add = new StringBuilder();
		for (int i=8;i>=2;i--) {
			add.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
		}
		ioWrite("serial", add.toString().toUpperCase(Locale.ENGLISH));

		ioWrite("seclev", Integer.toString(data[9] & 0xFF));
		ioWrite("pn", Integer.toString((data[10] & 0xFF) + ((data[11] & 0xFF) << 8)));
		
		// inputs
		for (int i = 0; i <= 3; i++) {
			// Bits 0-3 of the 32-bit field at byte 12 map to in1 to in4.
			ioWriteUiSet01("in" + (i + 1), "" + getBit(data, 12, i));
		}
		
		// rel
		for (int i = 16; i <= 27; i++) {
			// Bits 16-27 map to rel1 to rel12; e.g. i = 16 reads byte 14, bit 0, as "rel1".
			ioWriteUiSet01("rel" + (i - 15), "" + getBit(data, 12, i));
		}
		
		// oc
		for (int i = 28; i <= 29; i++) {
			// Bits 28-29 map to oc1 and oc2.
			ioWriteUiSet01("oc" + (i - 27), "" + getBit(data, 12, i));
		}
		
		// A second 32-bit flag field starts at byte 16; bit 24 lands in byte 19.
		ioWriteUiSet01("link.x16", "" + getBit(data, 16, 0));
		ioWriteUiSet01("link.sens", "" + getBit(data, 16, 1));
		ioWriteUiSet01("bus.power", "" + getBit(data, 16, 2));
		ioWriteUiSet01("alarm.nf", "" + getBit(data, 16, 3));
		ioWriteUiSet01("tamper.nf", "" + getBit(data, 16, 4));
		ioWriteUiSet01("arm", "" + getBit(data, 16, 12));
		ioWriteUiSet01("in.tamper", "" + getBit(data, 16, 13));
		ioWriteUiSet01("battery.low", "" + getBit(data, 16, 14));
		ioWriteUiSet01("test.fail", "" + getBit(data, 16, 15));
		
		ioWriteUiSet01("bus.fault", "" + getBit(data, 16, 18));
		ioWriteUiSet01("bus.overcurr", "" + getBit(data, 16, 19));
		ioWriteUiSet01("alarm", "" + getBit(data, 16, 22));
		ioWriteUiSet01("tamper", "" + getBit(data, 16, 23));
		ioWriteUiSet01("power.fault", "" + getBit(data, 16, 24));
		
		// Raw little-endian 16-bit value, written without scaling.
		ioWrite("vin", Integer.toString((data[20] & 0xFF) + ((data[21] & 0xFF) << 8)));
		
		zonesNum = (data[22] & 0xFF) + ((data[23] & 0xFF) << 8);
		
	}
	
	// bit "index" counted from byte "offset", least significant bit first
	private int getBit(byte[] data, int offset, int index) {
		
		// Moves to the byte holding the bit, e.g. offset 12 and index 28 give byte 15, bit 4.
		offset += index / 8;
		index = index % 8;
		
		return (data[offset] >>> index) & 1;
		
	}
	
	private byte[] reqState(int zone) throws IOException {
		REQ_STATE_BUFFER[0] = (byte) (zone & 0xFF);
		REQ_STATE_BUFFER[1] = (byte) ((zone >> 8) & 0xFF);
		
		// Expected payload length after the 16-byte header.
		int respLen = zone == 0xFFFF ? 24 : 41; // general / zone
		
		return sendReceive(0x1030, REQ_STATE_BUFFER, respLen, false);
	}
	
	// ending method
	//-----------------------------------------------------
	public boolean end() {
		
		// Writes offline only when not already offline, so repeated end calls do not repeat the
		// event.
		String conn = userBase.ioGet(name + ".connection");
		if (conn == null || !conn.equals("offline")) {
			ioWrite("connection", "offline");
			uiSet("connection.offline", "visible", "true");
			uiSet("connection.online", "visible", "false");
		}
		
		return true;
	}

	// user command method
	//--------------------------------------------------------------------
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		// get the last dot position
		int sep = id.lastIndexOf('.');
		// split id by dot
		String cmd = id.substring(0, sep);
		// The id must contain a dot; "z3.armed.1" gives command "z3.armed" and value "1".
		String value = id.substring(sep+1);
		// execute the websocket command
		command(cmd, value);
		// return blank instead of websocket data
		return "";
	}

	// send a request packet and wait for the response
	//-----------------------------------------------------
	private synchronized byte[] sendReceive(int mtn, byte[] data, int respLen, boolean checksum) throws IOException {
		
		DatagramSocket sock = null;
		
		try {
			// 16-byte header followed by the payload.
			byte[] pack = new byte[16 + data.length];
			
			// Bytes 0-1 carry the message type and bytes 2-3 the payload length, both
			// little-endian.
			pack[0] = (byte) (mtn & 0xFF) ;
			pack[1] = (byte) ((mtn >> 8) & 0xFF);
			pack[2] = (byte) (data.length & 0xFF);
			pack[3] = (byte) ((data.length >> 8) & 0xFF);
			
			// Byte 5 is the XOR of all payload bytes when checksum is requested; bytes 4 and 12-15
			// stay zero.
			if (checksum) {
				for(byte b : data)
					pack[5] ^= b;
			}
			
			// Byte 6 is the counter the reply must echo; byte 7 is the flags byte.
			pack[6] = (byte) (count++);
			pack[7] = (byte) 0x08;
			
			// Seconds counted from a fixed base, written low byte first into bytes 8-11.
			long ts = System.currentTimeMillis() / 1000 - 631152000; // base time
			pack[8] = (byte) (ts & 0xFF);
			pack[9] = (byte) ((ts >> 8) & 0xFF);
			pack[10] = (byte) ((ts >> 16) & 0xFF);
			pack[11] = (byte) ((ts >> 24) & 0xFF);
			
			System.arraycopy(data, 0, pack, 16, data.length);
			
			// A fresh socket is bound to the same local port as the remote one for each exchange;
			// the method is synchronized so loop and command never bind it at once.
			sock = new DatagramSocket(port);
			// A silent panel raises SocketTimeoutException, an IOException, after 5 s.
			sock.setSoTimeout(5000);
			
			DatagramPacket sendPacket = new DatagramPacket(pack , pack.length, addr, port);
            sock.send(sendPacket);
            
            if (isVerboseLog()) {
            	StringBuilder sb = new StringBuilder();
            	for(byte b : pack) {
            		sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            		sb.append(' ');
            	}
            	messageLog(">> " + sb.toString());
            }
            
            // Sized to header plus expected payload; a shorter reply leaves trailing zeros and a
            // longer one is cut off.
            byte[] recvData = new byte[16 + respLen];
            DatagramPacket receivePacket = new DatagramPacket(recvData, recvData.length);
            sock.receive(receivePacket);
           
            if (isVerboseLog()) {
            	StringBuilder sb = new StringBuilder();
            	for(byte b : recvData) {
            		sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            		sb.append(' ');
            	}
            	messageLog("<< " + sb.toString());
            }
            
           
            final int ERF = 0x4;
            // Bit 2 of the reply flags byte marks a panel-side error.
            if ((recvData[7] & ERF) == ERF) {
            	throw new IOException("err flag");
            }
            
            // Rejects replies whose counter does not match this request, such as late answers to
            // earlier ones.
            if (recvData[6] != pack[6]) {
            	throw new IOException("counter error");
            }
            
            // strip header
            return Arrays.copyOfRange(recvData, 16, recvData.length);
            
		} finally {
			// sock is still null if packet building failed; the close failure is swallowed.
			try { sock.close(); } catch (Exception e) {}
		}
	}
	
	
	
	public  void   command( String name, String value ) {
		
		try {
			name = name.toLowerCase();
			messageLog("Command: " + name + " = " + value);
			
			int dot = name.indexOf('.');
			String target;
			String function;
			if (dot > 0) {
				target = name.substring(0, dot);
				function = name.substring(dot+1);
			} else {
				// board level cmd
				target = null;
				function = name;
			}
			
			// Byte 0 is the action code; the following bytes carry arguments that depend on the
			// action.
			byte[] cmdReq = new byte[8];
			
			boolean ok = false;
			final int INSTR = 0x1040;
			
			if ("armed".equals(function)) {
				// A board-level "armed" leaves target null, so startsWith throws and the command
				// is only logged.
				if (target.startsWith("z")) {
					int z = Integer.parseInt(target.substring(1));
					if ("1".equals(value)) {
						cmdReq[0] = 1; // arm
					} else if ("0".equals(value)){
						cmdReq[0] = 2; // disarm
					} else {
						throw new Exception ("invalid value");
					}
					
					cmdReq[2] = (byte) (z & 0xFF);
					cmdReq[3] = (byte) ((z >> 8) & 0xFF);
					ok = true;
				}
			} else if ("bypass".equals(function)) {
				// Only value "1" is accepted; other values fall through to "unknown command".
				if (target.startsWith("z") && "1".equals(value)) {
					int z = Integer.parseInt(target.substring(1));
					cmdReq[0] = 3; // bypass
					cmdReq[2] = (byte) (z & 0xFF);
					cmdReq[3] = (byte) ((z >> 8) & 0xFF);
					ok = true;
				}
			} else if ("seclev".equals(function)) {
				// The level must be 1 to 3; board level uses code 4, a zone uses code 5 with the
				// zone number in bytes 4-5.
				byte lvl = Byte.parseByte(value);
				if (lvl < 1 || lvl > 3)
					throw new Exception ("invalid value");
				cmdReq[2] = lvl;
				
				if (target == null) {
					cmdReq[0] = 4; 
					ok = true;
				} else if (target.startsWith("z")) {
					int z = Integer.parseInt(target.substring(1));
					cmdReq[0] = 5;
					cmdReq[4] = (byte) (z & 0xFF);
					cmdReq[5] = (byte) ((z >> 8) & 0xFF);				
					ok = true;
				}
				
			} else if (function.startsWith("rel")) {
				// E.g. "rel3" with value "1" sends code 6 with 3 in bytes 2-3.
				int r = Integer.parseInt(function.substring(3));
				if ("1".equals(value)) {
					cmdReq[0] = 6; // on
				} else if ("0".equals(value)){
					cmdReq[0] = 7; // off
				} else {
					throw new Exception ("invalid value");
				}
				cmdReq[2] = (byte) (r & 0xFF);
				cmdReq[3] = (byte) ((r >> 8) & 0xFF);
				ok = true;
			}
			
			if (!ok) {
				throw new Exception ("unknown command");
			}
			
			byte[] resp = sendReceive(INSTR, cmdReq, 8, false);
			
			// The reply's bytes 0-5 must echo the request; byte 6 is the status.
			for(int i=0;i<=5; i++)
				if (resp[i] != cmdReq[i])
					throw new Exception ("response data error");
			
			switch (resp[6]) {
			case 1:
				throw new Exception ("request param error");
			case 2:
				throw new Exception ("unavailable function");
			case 3:
				throw new Exception ("command failed");
			default:
				// Any status other than 1 to 3 counts as success and wakes loop for an immediate
				// poll.
				synchronized (pollingkLock) {
					pollingkLock.notify();
				}
			}
			
		} catch (Exception e) {
			// Failures are only logged; the caller gets no result.
			errorLog("Error executing command '" + name + " = " + value + "': " + e.getMessage());
		}
	}

	protected void ioWriteUiSet01(String name, String value) {
		if (genEvent)
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
		
		// Any value other than "1" shows the ".0" element and hides ".1".
		if ("1".equals(value)) {
			uiSet(name+".1", "visible", "true");
			uiSet(name+".0", "visible", "false");
		} else {
			uiSet(name+".1", "visible", "false");
			uiSet(name+".0", "visible", "true");
		}
			
	}
	
	@Override
	protected void uiSet(String id, String attr, String value) {
		super.uiSet(id, attr, value);
	}
	@Override
	protected void messageLog(String message) {
		// Tags every message with the driver instance name.
		super.messageLog(message + " [" + name + "]");
	}
	
	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}
	
//-------------------------------------------------------------------------------------------------
	
}
