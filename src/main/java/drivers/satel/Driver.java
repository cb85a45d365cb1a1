/*
 * Drives an alarm panel over a TCP socket. init connects, starts a Monitor thread on the input
 * stream, publishes the UI selection lists and sends a startup series of frames. loop is then
 * called repeatedly: each call sends one queued or default polling frame, runs a state round every
 * minute, expires keypad sessions and clears the latest-event banner. Every frame goes through
 * writeAndWait, which escapes bytes, appends a 16-bit checksum and then calls monitor.waitResponse
 * before returning. User keypad input per session ends in command, which turns names such as
 * p1-2.armed into command codes carrying a packed user code and a bitmap.
 */
package drivers.satel;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	
	/**
	 * loop waits this long for a queued request before sending the default frame, and fails once
	 * heartbeat is older than three times this (15 s).
	 */
	private static final long LOOP_TIMEOUT = 5000;
	/**
	 * One minute between rounds of state requests in loop.
	 */
	private static final long STATE_REQ_INTERVAL = 1000 * 60;
	/**
	 * Single zero data byte sent with each state request and with the time read.
	 */
	private static final int[] EXTRA_BYTE = new int[] { 0 };
	private static final int[] FF_FF_FF = new int[] { 0xff, 0xff, 0xff };
	/**
	 * Low 48 bits set, so a state round sends every command 0 to 47; clearing a bit skips that
	 * command.
	 */
	public static final long STATE_COMMANDS_MAP = ((long)1<<48) - 1;

	String name;
	boolean genEvent = false;
	int maxZone = 256;
	int maxPartition = 32;
	int maxOutput = 256;
	int maxDoor = 64;
	/**
	 * Eight packed digit bytes from the usercode setting; stays null when none is configured, and
	 * addUserCode then throws for commands without an explicit code.
	 */
	int[] defaultUserCode;
	private int logSize = 20;
	
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	boolean online;
	private Monitor monitor;
	/**
	 * Set at the end of init and compared in loop, which returns false once it is more than 15 s
	 * old.
	 */
	long heartbeat;
	private long lastStateReq;
	/**
	 * Holds at most five pending requests; loop sends one per call.
	 */
	ArrayBlockingQueue<LogEventRequest> logEventsQ = new ArrayBlockingQueue<LogEventRequest>(5);
	/**
	 * Reset to -1 by sendUserCodeCommand before each exchange and read right after it.
	 */
	int cmdResult;
	/**
	 * Keypad entry per UI session; loop and the digit branch of user lock the map itself while
	 * touching it.
	 */
	private Map<String, SessionCode> sessionCodes = new HashMap<String, SessionCode>();
	private DateFormat dateFormat;
	/**
	 * Time of the last security log entry, or -1 once the log0 banner has been cleared; starting
	 * at 0, the first loop call clears the banner.
	 */
	private long logTime;
	/**
	 * Security log entries, newest first, trimmed to logSize.
	 */
	private Vector<String> logs;
	private String logVar;

	
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		try {
			String host = config.get("host");
			String port = config.get("port");
			// A missing or non-numeric setting keeps its default, because parseInt of null or bad
			// text throws and the exception is swallowed.
			try { maxZone = Integer.parseInt(config.get("maxzone")); } catch (Exception e) { }
			try { maxPartition = Integer.parseInt(config.get("maxpartition")); } catch (Exception e) { }
			try { maxOutput = Integer.parseInt(config.get("maxoutput")); } catch (Exception e) { }
			try { maxDoor = Integer.parseInt(config.get("maxdoor")); } catch (Exception e) { }
			// A missing usercode makes userCodeToBytes throw, leaving defaultUserCode null.
			try { defaultUserCode = userCodeToBytes(config.get("usercode")); } catch (Exception e) { }
			try { logSize = Integer.parseInt(config.get("logsize")); } catch (Exception e) { }
			uiSet("zones.list", "panel", "false");
			uiSet("connection.offline", "visible", "true");
			uiSet("connection.online", "visible", "false");
			uiSet("partitions.list", "panel", "false");
			uiSet("partitions.list", "multi", "true");
			uiSet("partitions.list", "autosend", "true");
			uiSet("zones.list", "panel", "false");
			uiSet("zones.list", "multi", "true");
			uiSet("zones.list", "autosend", "true");
			// Language 1 selects Italian month names, 2 French, anything else English.
			switch (Configuration.language) {
			case 1:
				dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ITALIAN);
				break;
			case 2:
				dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.FRENCH);
				break;
			default:
				dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ENGLISH);
			}
			// Logs are restored before connecting so that end, called when the connection fails,
			// can add its entry to the list.
			loadLogs();

			socket = new Socket();
			// Connect waits up to 10 s; a bad port or unreachable host lands in the catch below.
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
			messageLog("Connecting to " + socket.getRemoteSocketAddress());
			socket.setSoTimeout(10000);
			out = socket.getOutputStream();
			in = socket.getInputStream();
			// The Monitor must run before the first writeAndWait, which waits on it after every
			// frame.
			monitor = new Monitor(this, in);
			monitor.start();
			// Builds "1,2,...,n" by prefixing each number with a comma and dropping the first
			// character; with a limit of 0 the builder is empty, substring(1) throws and init
			// fails.
			StringBuilder s = new StringBuilder();
			for (int i = 1; i <= maxPartition; i++) {
				s.append(",").append(i);
			}
			uiSet("partitions.list", "values", s.substring(1));
			s = new StringBuilder();
			for (int i = 1; i <= maxZone; i++) {
				s.append(",").append(i);
			}
			uiSet("zones.list", "values", s.substring(1));
			// Startup sends one frame, then one per partition (first data byte 0) and one per zone
			// (first data byte 1) with the 1-based index, then a twelve-byte frame; with defaults
			// that is 1 + 32 + 256 + 1 = 290 exchanges.
			writeAndWait(0x7e, null);
			for (int i = 1; i <= maxPartition; i++) {
				writeAndWait(0xee, new int[] { 0, i });
			}
			for (int i = 1; i <= maxZone; i++) {
				writeAndWait(0xee, new int[] { 1, i });
			}
			writeAndWait(0x7f, new int[] { 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0, 0, 0, 0, 0, 0 });
			String startupevents = config.get("startupevents");
			// genEvent is false until here, so values written during the startup exchanges raise
			// no events whatever the setting.
			if (startupevents != null) genEvent = Boolean.parseBoolean(startupevents);
			// Both timers start now, so the first state round comes a minute later.
			lastStateReq = heartbeat = System.currentTimeMillis();
			return true;
		}
		catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			// Closes whatever was opened and marks the connection offline.
			end();
			return false;
		}
	}

	private void loadLogs() {
		// Name of the user variable holding this driver's serialized log, unique per driver name.
		logVar = "__RALDABEX__SATEL_" + name + ".log!";
		ObjectInputStream ois = null;
		try {
			String l = userBase.varGet(logVar);
			// No stored log yet: start an empty list.
			if (l == null) {
				logs = new Vector<String>(logSize);
				return;
			}
			byte[] data = Base64.decodeBase64(l);
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			logs = (Vector<String>)ois.readObject();
		}
		catch (Exception e) {
			// Any decode or deserialization failure discards the stored log.
			logs = new Vector<String>(logSize);
		}
		finally {
			// ois is null when the variable was absent or decoding failed; the resulting exception
			// is swallowed.
			try { ois.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Packs decimal digits two per byte, high nibble first, and fills the remaining nibbles of
	 * eight bytes with 0xF: "1234" gives 0x12, 0x34 and six 0xFF bytes. More than 16 characters
	 * overrun the array and throw.
	 */
	private static int[] userCodeToBytes(String uc) {
		int[] b = new int[8];
		int i;
		for (i = 0; i < uc.length(); i++) {
			int octect = i / 2;
			int shift = (i % 2) == 0 ? 4 : 0;
			b[octect] |= Character.digit(uc.charAt(i), 10) << shift;
		}
		for (; i < b.length * 2; i++) {
			int octect = i / 2;
			int shift = (i % 2) == 0 ? 4 : 0;
			b[octect] |= 0xf << shift;
		}
		return b;
	}

	/**
	 * Frame layout is FE FE, command, data, checksum high, checksum low, FE 0D. Any data or
	 * checksum byte equal to FE is followed by F0 so the receiver can tell it from a frame marker;
	 * the command byte is sent as is. Synchronized so frames from loop and from user commands
	 * never interleave and each waits for its own response.
	 */
	private synchronized void writeAndWait(int cmd, int[] data) throws IOException, InterruptedException {
		out.write(0xfe);
		out.write(0xfe);
		out.write(cmd);
		if (data != null) {
			for (int b : data) {
				out.write(b);
				if (b == 0xfe) {
					out.write(0xf0);
				}
			}
		}
		// The checksum covers the unescaped command and data bytes.
		int crc = getCrc(cmd, data);
		int b;
		b = (crc >> 8) & 0xff;
		out.write(b);
		if (b == 0xfe) {
			out.write(0xf0);
		}
		b = crc & 0xff;
		out.write(b);
		if (b == 0xfe) {
			out.write(0xf0);
		}
		out.write(0xfe);
		out.write(0x0d);
		out.flush();
		monitor.waitResponse();
	}
	
	int getCrc(int cmd, int[] data) {
		int crc = 0x147a;
		crc = crc(crc, cmd);
		if (data != null) {
			for (int b : data) {
				crc = crc(crc, b);
			}
		}
		return crc;
	}
	
	/**
	 * Rotates the 16-bit value left by one, inverts it, then adds its high byte and the input
	 * byte, keeping 16 bits. From 0x147A with byte 0: rotate gives 0x28F4, invert 0xD70B, plus
	 * 0xD7 gives 0xD7E2.
	 */
	private int crc(int crc, int b) {
		crc = ((crc >> 15) | (crc << 1)) & 0xffff;
		crc ^= 0xffff;
		crc += ((crc >> 8) & 0xff) + b;
		crc &= 0xffff;
		return crc;
	}
	
	public boolean loop() {
		try {
			LogEventRequest req = logEventsQ.poll(LOOP_TIMEOUT, TimeUnit.MILLISECONDS);
			// When nothing is queued the panel is still polled with this default frame every
			// cycle.
			if (req == null) {
				req = new LogEventRequest(0x8c, FF_FF_FF);
			}
			writeAndWait(req.command, req.data);
			if (System.currentTimeMillis() > lastStateReq + STATE_REQ_INTERVAL) {
				// A state round sends one frame per bit set in STATE_COMMANDS_MAP, 48 frames with
				// the current map.
				for (int cmd = 0; cmd <= 47; cmd++) {
					if (((STATE_COMMANDS_MAP >>> cmd) & 1) == 1) {
						writeAndWait(cmd, EXTRA_BYTE);
					}
				}
				lastStateReq = System.currentTimeMillis();
			}
			synchronized (sessionCodes) {
				Iterator<Map.Entry<String, SessionCode>> it = sessionCodes.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, SessionCode> e = it.next();
					// Keypad sessions idle for more than two minutes are hidden and dropped.
					if (System.currentTimeMillis() > e.getValue().ts + 2 * 60 * 1000) {
						uiSet(e.getKey(), "object.container.keypad", "visible", "false");
						it.remove();
					}
				}
			}
			// The latest-event banner is cleared five seconds after the last security log entry.
			if (logTime != -1 && System.currentTimeMillis() > (logTime + 1000 * 5)) {
				logTime = -1;
				uiSet("log0", "value", "");
			}
			// Fails the cycle when the Monitor has stopped or no heartbeat came within 15 s.
			return monitor.run && heartbeat + LOOP_TIMEOUT * 3 > System.currentTimeMillis();
		}
		catch (Exception e) {
			errorLog("Error in loop: " + e);
			// Pauses a second so a failing connection does not spin in a tight loop.
			try { Thread.sleep(1000); } catch (InterruptedException e1) { }
			return false;
		}
	}

	public boolean end() {
		if (monitor != null) { monitor.quit(); }
		if (in != null) try { in.close(); } catch (Exception e) { }
		if (out != null) try { out.close(); } catch (Exception e) { }
		if (socket != null) try { socket.close(); } catch (Exception e) { }
		String conn = userBase.ioGet(name + ".connection");
		// Only logs and shows the offline state when it is not already recorded, so repeated calls
		// add no duplicate entries.
		if (conn == null || !conn.equals("offline")) {
			ioWrite("connection", "offline");
			securityLog("RALDABEX OFFLINE", null, null, null);
			uiSet("connection.offline", "visible", "true");
			uiSet("connection.online", "visible", "false");
		}
		return true;
	}

	public String user(String session, String user, String id, HashMap<String, String> fields) {
		try {
			if (Configuration.verboseLog) {
				messageLog("User command: " + id);
			}
			// The id is "<command>.<value>" split at the last dot: "partitions.list.3" gives
			// command "partitions.list" and value "3". An id without a dot throws and is logged.
			int sep = id.lastIndexOf('.');
			String cmd = id.substring(0, sep);
			String value = id.substring(sep + 1);
			if (cmd.equals("partitions.list") || cmd.equals("zones.list")) {
				uiSet(session, cmd, "value", value);
			}
			else if (cmd.equals("arm")) {
				// A selection "1,3" becomes the command "p1-3.armed"; it and the value are parked
				// in hidden UI attributes while the keypad collects a fresh code.
				String partitions = userBase.uiGet(session, name + ".partitions.list", "value");
				if (partitions != null && !partitions.isEmpty()) {
					String command = "p" + partitions.replace(',', '-') + ".armed";
					uiSet(session, "object.command", "__hidden__", command);
					uiSet(session, "object.command.val", "__hidden__", value);
					uiSet(session, "object.container.keypad", "visible", "true");
					uiSet(session, "keypad.code", "value", "_");
					sessionCodes.remove(session);
				}
			}
			else if (cmd.equals("bypass")) {
				String zones = userBase.uiGet(session, name + ".zones.list", "value");
				if (zones != null && !zones.isEmpty()) {
					String command = "z" + zones.replace(',', '-') + ".bypassed";
					uiSet(session, "object.command", "__hidden__", command);
					uiSet(session, "object.command.val", "__hidden__", value);
					uiSet(session, "object.container.keypad", "visible", "true");
					uiSet(session, "keypad.code", "value", "_");
					sessionCodes.remove(session);
				}
			}
			else if (cmd.equals("digit")) {
				SessionCode sc;
				synchronized (sessionCodes) {
					sc = sessionCodes.get(session);
					if (sc == null) {
						sc = new SessionCode();
						sessionCodes.put(session, sc);
					}
				}
				// "ok" with digits entered sends "<command>.<code>", for example
				// "p1-3.armed.1234", with the parked value; with no digits nothing happens.
				if (value.equals("ok")) {
					String command = userBase.uiGet(session, name + ".object.command", "__hidden__");
					String cVal = userBase.uiGet(session, name + ".object.command.val", "__hidden__");
					if (sc.code.length() > 0) {
						uiSet(session, "partitions.list", "value", "");
						uiSet(session, "zones.list", "value", "");
						uiSet(session, "object.container.keypad", "visible", "false");
						command(command + "." + sc.code, cVal);
					}
				}
				else if (value.equals("c")) {
					// "c" deletes the last digit, or closes the keypad when there are none.
					if (sc.code.length() == 0) {
						uiSet(session, "object.container.keypad", "visible", "false");
					}
					else {
						sc.code = sc.code.substring(0, sc.code.length() - 1);
					}
				}
				else {
					sc.code += value;
				}
				// Digits are shown as asterisks followed by a cursor underscore.
				uiSet(session, "keypad.code", "value", sc.code.replaceAll("\\d", "\\*") + "_");
			}
			else {
				command(cmd, value);
			}
		}
		catch (Exception e) {
			errorLog("Error executing user command: " + e.getLocalizedMessage());
		}
		return "";
	}
	
	public void command(String name, String value) {
		try {
			name = name.toLowerCase();
			messageLog("Command: " + maskCode(name) + " = " + value);
			// Names are lowercase "target.function[.code]", where the target is a letter (p, z, o
			// or d) followed by dash-separated 1-based numbers.
			if (name.startsWith("trouble.mem") && value.equals("0")) {
				String[] parts = name.split("\\.");
				String userCode = parts.length > 2 ? parts[2] : null;
				sendUserCodeCommand(0x8b, 0, null, userCode);
			}
			else if (name.startsWith("time")) {
				if (value.equals("read")) {
					writeAndWait(0x1a, EXTRA_BYTE);
				}
				else {
					String[] parts = name.split("\\.");
					String userCode = parts.length > 1 ? parts[1] : null;
					// Two decimal digits at a time are parsed in base 16, which gives the packed
					// BCD byte: "25" becomes 0x25. A trailing odd digit is dropped.
					String digits = value.replaceAll("\\D", "");
					byte[] data2 = new byte[digits.length() / 2];	// packed BCD, two digits a byte
					for (int i = 0; i < data2.length; i++) data2[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
					sendUserCodeCommand(0x8e, 0, null, userCode, data2);
				}
			}
			else {
				String[] parts = name.split("\\.");
				String target = parts[0];
				String function = parts[1];
				String userCode = parts.length > 2 ? parts[2] : null;
				// Partition maps are 4 bytes. Value 0 disarms; otherwise the digit ending the
				// function picks the code variant, and a value ending in f selects the 0xA0 series
				// instead of 0x80: "p1-2.armed2" with value "1" sends 0x82.
				if (target.startsWith("p")) {
					if (function.startsWith("armed")) {
						if (value.equals("0")) {
							sendUserCodeCommand(0x84, 4, target, userCode);
						}
						else {
							if (function.endsWith("1")) {
								if (value.endsWith("f")) {
									sendUserCodeCommand(0xa1, 4, target, userCode);
								}
								else {
									sendUserCodeCommand(0x81, 4, target, userCode);
								}
							}
							else if (function.endsWith("2")) {
								if (value.endsWith("f")) {
									sendUserCodeCommand(0xa2, 4, target, userCode);
								}
								else {
									sendUserCodeCommand(0x82, 4, target, userCode);
								}
							}
							else if (function.endsWith("3")) {
								if (value.endsWith("f")) {
									sendUserCodeCommand(0xa3, 4, target, userCode);
								}
								else {
									sendUserCodeCommand(0x83, 4, target, userCode);
								}
							}
							else {
								if (value.endsWith("f")) {
									sendUserCodeCommand(0xa0, 4, target, userCode);
								}
								else {
									sendUserCodeCommand(0x80, 4, target, userCode);
								}
							}
						}
					}
					else if (function.equals("alarm") && value.equals("clear")) {
						sendUserCodeCommand(0x85, 4, target, userCode);
					}
					else {
						throw new Exception("unknown command");
					}
				}
				else if (target.startsWith("z")) {
					if (function.startsWith("bypassed")) {
						if (value.equals("1")) {
							sendUserCodeCommand(0x86, 32, target, userCode);
						}
						else {
							sendUserCodeCommand(0x87, 32, target, userCode);
						}
					}
					else if (function.startsWith("isolated")) {
						if (value.equals("1")) {
							sendUserCodeCommand(0x90, 32, target, userCode);
						}
					}
					else {
						throw new Exception("unknown command");
					}
				}
				else if (target.startsWith("o")) {
					// Output value 1 sends 0x88, 0 sends 0x89, any other value 0x91.
					if (function.startsWith("on")) {
						if (value.equals("1")) {
							sendUserCodeCommand(0x88, 32, target, userCode);
						}
						else if (value.equals("0")) {
							sendUserCodeCommand(0x89, 32, target, userCode);
						}
						else {
							sendUserCodeCommand(0x91, 32, target, userCode);
						}
					}
					else {
						throw new Exception("unknown command");
					}
				}
				else if (target.startsWith("d")) {
					if (function.startsWith("open")) {
						if (value.equals("1")) {
							sendUserCodeCommand(0x8a, 32, target, userCode);
						}
					}
					else {
						throw new Exception("unknown command");
					}
				}
				else {
					throw new Exception("unknown command");
				}
			}
		}
		catch (Exception e) {
			// The user code is masked before the name reaches the log.
			errorLog("Error executing command '" + maskCode(name) + " = " + value + "': " + e.getMessage());
		}
	}

	/**
	 * Replaces each character of the code part with '*': "p1.armed.1234" becomes "p1.armed.****".
	 * The code sits at index 1 for time commands and index 2 otherwise; names without that part
	 * are returned unchanged.
	 */
	private static String maskCode(String name) {
		String[] parts = name.split("\\.");
		int idx = name.toLowerCase().startsWith("time") ? 1 : 2;
		if (parts.length <= idx) return name;
		parts[idx] = parts[idx].replaceAll(".", "*");
		return String.join(".", parts);
	}
	
	private void sendUserCodeCommand(int cmd, int mapSize, String target, String userCode) throws Exception, InterruptedException {
		sendUserCodeCommand(cmd, mapSize, target, userCode, null);
	}
	
	/**
	 * Data is the 8-byte user code, then mapSize bitmap bytes, then the extra bytes. A rejected or
	 * unanswered command throws, and command logs the message.
	 */
	private synchronized void sendUserCodeCommand(int cmd, int mapSize, String target, String userCode, byte[] extra) throws Exception, InterruptedException {
		int extraSize = extra == null ? 0 : extra.length; 
		int data[] = new int[8 + mapSize + extraSize];
		addUserCode(data, userCode);
		if (target != null) { addMap(data, target); }
		for (int i = 0; i < extraSize; i++) {
			data[8 + mapSize + i] = extra[i];
		}
		// If the exchange records no result the value stays -1 and is reported as no response.
		cmdResult = -1;
		writeAndWait(cmd, data);
		switch (cmdResult) {
		case 0x00:
		case 0xff:
			// command accepted
			break;
		case -1:
			throw new Exception("no response received");
		case 0x01:
			throw new Exception("requesting user code not found");
		case 0x02:
			throw new Exception("no access");
		case 0x03:
			throw new Exception("selected user does not exist");
		case 0x04:
			throw new Exception("selected user already exists");
		case 0x05:
			throw new Exception("wrong code or code already exists");
		case 0x06:
			throw new Exception("telephone code already exists");
		case 0x07:
			throw new Exception("changed code is the same");
		case 0x08:
			throw new Exception("other error");
		case 0x11:
			throw new Exception("can not arm, but can use force arm");
		case 0x12:
			throw new Exception("can not arm");
		default:
			throw new Exception("other errors");
		}
	}
	
	private void addUserCode(int[] data, String userCode) throws Exception {
		int[] uc;
		// An explicit code in the command name overrides the configured default.
		if (userCode == null) {
			if (defaultUserCode == null) throw new Exception("No user code set");
			uc = defaultUserCode; 
		}
		else {
			uc = userCodeToBytes(userCode);
		}
		for (int i = 0; i < uc.length; i++) {
			data[i] = uc[i];
		}
	}
	
	private void addMap(int[] data, String name) {
		// Each 1-based number sets one bit after the code bytes: "p1-10" sets bit 0 of byte 8 and
		// bit 1 of byte 9.
		for (String p : name.substring(1).split("-")) {
			int n = Integer.parseInt(p) - 1;
			int octect = 8 + (n / 8);
			data[octect] |= 1 << (n % 8);
		}
	}
	
	@Override
	protected void ioWrite(String name, String value) { 
		// genEvent decides whether written values raise events.
		if (genEvent) super.ioWrite(name, value);
		else super.ioWriteNoEvents(name, value);
	}

	@Override
	protected void uiSet(String id, String attr, String value) {
		super.uiSet(id, attr, value);
	}

	@Override
	protected void messageLog(String message) {
		// The driver name is appended so messages from several drivers can be told apart.
		super.messageLog(message + " [" + name + "]");
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}

	/**
	 * Writes the event to the global security log with optional date and extras, then prepends a
	 * dated entry to the UI list, trims it, rebuilds the HTML list, shows the message in the
	 * banner and persists the list.
	 */
	void securityLog(String message, String extras, String code, String date) {
		String fileLog;
		if (date != null) {
			fileLog = date + " - ";
		}
		else {
			fileLog = "";
		}
		fileLog += message;
		if (extras != null) {
			fileLog += " - " + extras;
		}
		raldabex.securityLog(name + " - " + fileLog);
		// Starts the five-second banner timer checked in loop.
		logTime = System.currentTimeMillis();
		if (message == null) {
			message = "UNKNOWN";
		}
		String newEntry = dateFormat.format(logTime).toUpperCase() + "<br />" + message.toUpperCase();
		logs.add(0,  newEntry);
		// Removing from index logSize drops the oldest entries until the list has logSize entries.
		while (logs.size() > logSize) {
			logs.remove(logSize);
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < logs.size(); i++) {
			String entry = logs.get(i);
			text.append("<div style=\"padding:3px\">").append(entry).append("</div>");
		}
		uiSet("log", "value", text.toString());
		uiSet("log0", "value", message.toUpperCase());
		saveLogs();
	}

	/**
	 * Any serialization or storage failure is ignored, leaving the previously stored log in place.
	 */
	private void saveLogs() {
		ByteArrayOutputStream fout = null;
		ObjectOutputStream oos = null;
		try {
			fout = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(fout);
			oos.writeObject(logs);
			userBase.varSet(logVar, new String(Base64.encodeBase64(fout.toByteArray())));
		}
		catch (Exception e) {
		}
		finally {
			try { fout.close(); } catch (Exception e) { }
			try { oos.close(); } catch (Exception e) { }
		}
	}
}
