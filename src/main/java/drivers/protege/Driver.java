/*
 * Connects to an alarm panel over TCP and maps its areas, inputs, outputs, doors, trouble inputs
 * and variables onto framework datapoints. init reads the options, expands the index lists and
 * calls startUp. startUp connects, logs in with the PIN, reads the panel description, loads labels
 * from a CSV file and starts the listener. loop then requests the status of every configured index
 * once, and on later calls sends a keep-alive and sets quit when reads or writes stop working.
 * command fills byte templates with an index and sends them through sendCommand. ioWrite hands
 * values to the framework and feeds the rolling security log that securityLog and saveLogs keep.
 */
package drivers.protege;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class Driver extends driverBase {

	public static final String VERSION = "1.29";

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;

	// Properties
	public boolean gui = true;
	/**
	 * Copied into genEvent by init, so the startupevents option decides whether the first values
	 * raise events.
	 */
	private boolean startupevent = false;
	/**
	 * When true, ioWrite raises framework events and passes values to addToLog; when false, values
	 * are stored without events. end forces it true so the offline state is raised as an event.
	 */
	public boolean genEvent = false;
	public boolean debug = false;
	/**
	 * Set by sendCommand after 10 failed writes in a row, by readSomething2 after more than 10 bad
	 * leading bytes, and by loop after 30 s without a read; loop returns false while it is set.
	 */
	public boolean quit = false;
	/**
	 * Counts bytes that readSomething2 rejects before a header; it is reset only when a byte after
	 * the two header bytes is accepted.
	 */
	private int readErrorCounter = 0;
	/**
	 * Time in ms of the last accepted byte in readSomething2; loop compares it with the clock to
	 * detect a silent connection.
	 */
	private long lastReadTs;
	private String host = "";
	/**
	 * Default that stays in place only if the port option is missing or not a number.
	 */
	private int port = 502;
	public String name = null;
	
	/**
	 * Digit table used by bytesToHex, indexed by one 4-bit value at a time.
	 */
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	// Variables
	private static int READINITTIMEOUT = 60;
	/**
	 * Length in ms of every readSomething call, which polls until this much time has passed.
	 */
	private static int READTIMEOUT = 500;
	/**
	 * Pause in ms used between handshake steps in startUp and between panel description reads.
	 */
	private static int READPAUSE = 100;
	/**
	 * Default PIN, used unless the pin option is given; setPin turns each digit into one byte.
	 */
	private String pin = "1234";
	/**
	 * Index lists built by indexingCreator from the options; areaslist is always iterated in the
	 * first loop pass, while the other lists are skipped when empty.
	 */
	private List<Long> areaslist = new ArrayList<Long>();
	private List<Long> doorslist = new ArrayList<Long>();
	private List<Long> inputslist = new ArrayList<Long>();
	private List<Long> troubleinputslist = new ArrayList<Long>();
	private List<Long> outputslist = new ArrayList<Long>();
	/**
	 * True until the first full status pass in loop has run; loop uses it to choose between the
	 * status pass and the keep-alive branch.
	 */
	public boolean isFirstLoop = true;
	/**
	 * Set at the end of the first loop pass; addToLog writes log lines only while this is still
	 * false.
	 */
	public boolean endFirstLoop = false;
	private int writeErrorCounter = 0;
	/**
	 * Last element of each list as written in its option, not necessarily the largest; for example
	 * "5;1-3" gives 3.
	 */
	public long areasLastIndex = 0;
	public long inputsLastIndex = 0;
	public long outputsLastIndex = 0;
	public long doorsLastIndex = 0;
	public long troubleInputsLastIndex = 0;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	/**
	 * Set by the first loop pass to the last non-empty list in the order inputs (1), outputs (2),
	 * doors (3), trouble inputs (4), or 0 when all four are empty.
	 */
	public int whichCase = -1;
	/**
	 * loop waits on this lock for up to 10 s between keep-alives.
	 */
	private Object pollingkLock = new Object();
	/**
	 * Timestamp format for entries that securityLog prepends to the log list.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM");

	/**
	 * Maximum number of entries kept in logs; older entries are dropped from the end.
	 */
	private int logSize = 500;
	/**
	 * Security log entries, newest first, rendered into the "log" UI element and serialized by
	 * saveLogs.
	 */
	private List<String> logs = new ArrayList<String>();
	private String logVar;

	// Command templates; index and value bytes are filled in before sending
	private byte[] LOGIN4;
	private byte[] LOGIN5;
	private byte[] LOGIN6;
	private byte[] AREYOUTHERE;
	private byte[] PANELDESCRIPTION;
	private byte[] STARTREQUESTEVENTS2;
	private byte[] STOPREQUESTEVENTS;
	private byte[] ACK;
	private byte[] ACKCONFIGURATION1;
	private byte[] ACKCONFIGURATION2;
	private byte[] REQAREASTATUS;
	private byte[] REQDOORSTATUS;
	private byte[] REQOUTPUTSTATUS;
	private byte[] REQINPUTSTATUS;
	private byte[] REQTROUBLEINPUTSTATUS;
	private byte[] DISARMAREA;
	private byte[] DISARMAREA24H;
	private byte[] DISARMALL;
	private byte[] ARMAREA;
	private byte[] ARMAREAFORCE;
	private byte[] ARMAREASTAY;
	private byte[] ARMAREAINSTANT;
	private byte[] OUTPUTOFF;
	private byte[] OUTPUTON;
	private byte[] OUTPUTONTIMED;
	private byte[] LOCKDOOR;
	private byte[] UNLOCKDOOR;
	private byte[] UNLOCKDOORLATCHED;
	private byte[] REMOVEINPUTBYPASS;
	private byte[] TEMPORARILYINPUTBYPASS;
	private byte[] PERMANENTLYINPUTBYPASS;
	private byte[] REMOVETROUBLEINPUTBYPASS;
	private byte[] TEMPORARILYTROUBLEINPUTBYPASS;
	private byte[] PERMANENTLYTROUBLEINPUTBYPASS;
	private byte[] GETVARIABLE;
	private byte[] SETVARIABLE;
	/**
	 * Created unconnected here; startUp connects it and end closes it.
	 */
	private Socket deviceSocket;
	/**
	 * Last reply read during startUp; readNack reads its event code bytes.
	 */
	private List<Byte> response;
	private Listener listener;
	/**
	 * Buffered streams on the device socket, null until startUp opens them; every write goes
	 * through sendCommand.
	 */
	public BufferedOutputStream dOut;
	public BufferedInputStream dIn;

	/**
	 * Each instance gets its own template arrays. command, loop and setPin overwrite bytes 8
	 * onward in place just before sending, so those bytes hold whatever the previous use left
	 * there.
	 */
	public Driver() {
		LOGIN4 = new byte[] { 0x49, 0x43, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x02, 0x01, 0x02, 0x03, 0x04, (byte) 0xFF };
		LOGIN5 = new byte[] { 0x49, 0x43, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x02, 0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0xFF };
		LOGIN6 = new byte[] { 0x49, 0x43, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x02, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06 };
		AREYOUTHERE = new byte[] { 0x49, 0x43, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00 };
		PANELDESCRIPTION = new byte[] { 0x49, 0x43, 0x08, 0x00, 0x00, 0x00, 0x00, 0x01 };
		STARTREQUESTEVENTS2 = new byte[] { 0x49, 0x43, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x06, 0x01, 0x00 };
		STOPREQUESTEVENTS = new byte[] { 0x49, 0x43, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x06, 0x00, 0x01 };
		ACK = new byte[] { 0x49, 0x43, 0x08, 0x00, (byte) 0xC0, 0x00, (byte) 0xFF, 0x00 };
		ACKCONFIGURATION1 = new byte[] { 0x49, 0x43, 0x10, 0x00, 0x00, 0x00, 0x00, 0x07, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00 };
		ACKCONFIGURATION2 = new byte[] { 0x49, 0x43, 0x10, 0x00, 0x00, 0x00, 0x00, 0x07, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		REQAREASTATUS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, (byte) 0x80, 0x01, 0x00, 0x00, 0x00 };
		REQDOORSTATUS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x01, (byte) 0x80, 0x01, 0x00, 0x00, 0x00 };
		REQOUTPUTSTATUS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x03, (byte) 0x80, 0x01, 0x00, 0x00, 0x00 };
		REQINPUTSTATUS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x04, (byte) 0x80, 0x01, 0x00, 0x00, 0x00 };
		REQTROUBLEINPUTSTATUS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x06, (byte) 0x80, 0x01, 0x00, 0x00, 0x00 };
		DISARMAREA = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00 };
		DISARMAREA24H = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, 0x01, 0x01, 0x00, 0x00, 0x00 };
		DISARMALL = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, 0x02, 0x01, 0x00, 0x00, 0x00 };
		ARMAREA = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, 0x03, 0x01, 0x00, 0x00, 0x00 };
		ARMAREAFORCE = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, 0x04, 0x01, 0x00, 0x00, 0x00 };
		ARMAREASTAY = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, 0x05, 0x01, 0x00, 0x00, 0x00 };
		ARMAREAINSTANT = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x02, 0x06, 0x01, 0x00, 0x00, 0x00 };
		OUTPUTOFF = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00 };
		OUTPUTON = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00 };
		OUTPUTONTIMED = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x03, 0x02, 0x01, 0x00, 0x00, 0x00, 0x01, 0x01 };
		LOCKDOOR = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00 };
		UNLOCKDOOR = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00 };
		UNLOCKDOORLATCHED = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x01, 0x02, 0x01, 0x00, 0x00, 0x00 };
		REMOVEINPUTBYPASS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00 };
		TEMPORARILYINPUTBYPASS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x04, 0x01, 0x01, 0x00, 0x00, 0x00 };
		PERMANENTLYINPUTBYPASS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x04, 0x02, 0x01, 0x00, 0x00, 0x00 };
		REMOVETROUBLEINPUTBYPASS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x06, 0x00, 0x01, 0x00, 0x00, 0x00 };
		TEMPORARILYTROUBLEINPUTBYPASS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x06, 0x01, 0x01, 0x00, 0x00, 0x00 };
		PERMANENTLYTROUBLEINPUTBYPASS = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x06, 0x02, 0x01, 0x00, 0x00, 0x00 };
		GETVARIABLE = new byte[] { 0x49, 0x43, 0x0C, 0x00, 0x00, 0x00, 0x05, (byte) 0x80, 0x01, 0x00, 0x00, 0x00 };
		SETVARIABLE = new byte[] { 0x49, 0x43, 0x0E, 0x00, 0x00, 0x00, 0x05, 0x00, 0x01, 0x00, 0x00, 0x00, 0x34, 0x12 };
		deviceSocket = new Socket();
		response = new ArrayList<Byte>();
		listener = new Listener(this);
		dOut = null;
		dIn = null;
	}

	/**
	 * Reads the options, logs them when verbose, then returns startUp's result. An option that
	 * fails to parse is logged and keeps its default, except areaslist, which falls back to index
	 * 0.
	 */
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		// Read from HYCO
		try {
			// Host and port share one try block, so a missing or non-numeric port keeps port 502
			// even though host has already been replaced; a missing host key leaves host null.
			host = config.get("host");
			port = Integer.parseInt(config.get("port"));
		} catch (Exception e) {
			errorLog(name + ": ioServersOption format error [" + name + "] - host ignored");
		}
		String s = config.get("gui");
		if (s != null) {
			try {
				// Boolean.parseBoolean does not throw; any text other than "true" in any letter
				// case gives false.
				gui = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - gui ignored");
			}
		}
		s = config.get("startupevents");
		if (s != null) {
			try {
				startupevent = Boolean.parseBoolean(s);
				genEvent = startupevent;
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - startupevents ignored");
			}
		}
		s = config.get("debug");
		if (s != null) {
			try {
				debug = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - debug ignored");
			}
		}
		s = config.get("readtime");
		if (s != null) {
			try {
				// READINITTIMEOUT is static, so this option changes the pause for every Driver
				// instance. Values below 60 are raised to 60, so "20" becomes 60.
				READINITTIMEOUT = Integer.parseInt(s);
				if (READINITTIMEOUT < 60)
					READINITTIMEOUT = 60;
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - readTime ignored");
			}
		}
		s = config.get("pin");
		if (s != null) {
			try {
				pin = s;
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - pin ignored");
			}
		}
		s = config.get("areaslist");
		if (s != null) {
			try {
				// An empty or malformed list makes indexingCreator or get(size-1) throw, which
				// sends control to the catch block.
				areaslist = indexingCreator(s);
				areasLastIndex = areaslist.get(areaslist.size()-1);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - areaslist default setting");
				areaslist = indexingCreator("0");
			}
		}
		s = config.get("doorslist");
		if (s != null) {
			try {
				// On failure the doors, inputs, trouble inputs and outputs lists stay empty, so
				// loop sends no status requests for them.
				doorslist = indexingCreator(s);
				doorsLastIndex = doorslist.get(doorslist.size()-1);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - doorslist ignored");
			}
		}
		s = config.get("inputslist");
		if (s != null) {
			try {
				inputslist = indexingCreator(s);
				inputsLastIndex = inputslist.get(inputslist.size()-1);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - inputslist ignored");
			}
		}
		s = config.get("troubleinputslist");
		if (s != null) {
			try {
				troubleinputslist = indexingCreator(s);
				troubleInputsLastIndex = troubleinputslist.get(troubleinputslist.size()-1);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - troubleinputslist ignored");
			}
		}
		s = config.get("outputslist");
		if (s != null) {
			try {
				outputslist = indexingCreator(s);
				outputsLastIndex = outputslist.get(outputslist.size()-1);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - outputslist ignored");
			}
		}
		if (isVerboseLog()) {
			messageLog(name + " - PROTEGE DRIVER STARTUP, host:" + host + " | port: " + port + " | pin: **** | driver version: " + VERSION);
			messageLog(name + " - PROTEGE DRIVER STARTUP, areaslist: " + areaslist.toString());
			messageLog(name + " - PROTEGE DRIVER STARTUP, doorslist: " + doorslist.toString());
			messageLog(name + " - PROTEGE DRIVER STARTUP, inputslist: " + inputslist.toString());
			messageLog(name + " - PROTEGE DRIVER STARTUP, outputslist: " + outputslist.toString());
			messageLog(name + " - PROTEGE DRIVER STARTUP, troubleinputslist: " + troubleinputslist.toString());
			messageLog(name + " - PROTEGE DRIVER STARTUP, last indexes - a: " + areasLastIndex + 
																		" i: " + inputsLastIndex +
																		" o: " + outputsLastIndex +
																		" d: " + doorsLastIndex + 
																		" ti:" + troubleInputsLastIndex);
		}
		sleep(3000);
		// Connect to the device
		if (startUp()) {
			// quit is cleared only when startUp succeeds; on failure init returns false and quit
			// keeps its value.
			quit = false;
			return true;
		}
		return false;
	}

	/**
	 * Strips all whitespace, splits on ";" and expands "a-b" as an inclusive range. Duplicates are
	 * dropped and the order of first appearance is kept: "1-3; 5;2" gives [1, 2, 3, 5]. A reversed
	 * range such as "5-3" adds nothing, and any non-numeric part throws NumberFormatException to
	 * the caller.
	 */
	private List<Long> indexingCreator(String list) {
		List<Long> l = new ArrayList<Long>();
		list = list.replaceAll("\\s+","");
		String[] spl1 = list.split("\\;");
		for (String addr : spl1) {
			if (addr.contains("-")) {
				String[] spl2 = addr.split("\\-");
				Long startIndex = Long.valueOf(spl2[0]);
				Long endIndex = Long.valueOf(spl2[1]);
				for (Long i = startIndex; i <= endIndex; i++) {
					if (!l.contains(i)) {
						l.add(i);
					}
				}
			} else {
				Long thisIndex = Long.valueOf(addr);
				if (!l.contains(thisIndex)) {
					l.add(thisIndex);
				}
			}
		}
		return l;
	}

	/**
	 * Always returns true. Exceptions from closing the socket are only logged, and the message in
	 * finally is logged either way.
	 */
	public boolean end() {
		// Cleared first so that loop, which checks listener.run, stops both its status pass and
		// its keep-alive branch.
		listener.run = false;
		try {
			// Forced on so that the offline value is raised as an event even if startup events
			// were disabled.
			genEvent = true;
			ioWrite("connection", "offline");
			securityLog("RALDABEX OFFLINE");
			if (!deviceSocket.isClosed()) {
				dOut.close();
				dIn.close();
				deviceSocket.close();
			}
		} catch (SocketException e) {
			if (isVerboseLog()) messageLog(name + " - END - socket exception: " + e.getMessage());
		} catch (IOException e) {
			if (isVerboseLog()) messageLog(name + " - END - io exception: " + e.getMessage());
		} finally {
			if (isVerboseLog()) messageLog(name + " - END - the driver will be restarted"); 
		}
		return true;
	}

	/**
	 * Ignores every argument and always returns an empty string.
	 */
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		return "";
	}

	/**
	 * The first character of name picks the object type, the rest is parsed as the index, and
	 * value picks the template. Unknown values are ignored, except for "v", where any value other
	 * than "get" is written as a number. A non-numeric index or value throws NumberFormatException
	 * to the caller.
	 */
	public void command(String name, String value) {
		if (name.startsWith("a")) {
			byte[] aIndex = new byte[4];
			aIndex[0] = 1;
			String sIndex = name.substring(1); // remove character "a"
			// The index goes into bytes 8 to 11, least significant byte first: "a258" gives 0x02,
			// 0x01, 0x00, 0x00.
			aIndex = longToByteArray(Integer.parseInt(sIndex), aIndex);
			if (value.equals("arm")) {
				messageLog(name + " - COMMAND - area " + sIndex + " arm");
				ARMAREA[8] = aIndex[0];
				ARMAREA[9] = aIndex[1];
				ARMAREA[10] = aIndex[2];
				ARMAREA[11] = aIndex[3];
				sendCommand(ARMAREA);
			} else if (value.equals("armforce")) {
				messageLog(name + " - COMMAND - area " + sIndex + " armforce");
				ARMAREAFORCE[8] = aIndex[0];
				ARMAREAFORCE[9] = aIndex[1];
				ARMAREAFORCE[10] = aIndex[2];
				ARMAREAFORCE[11] = aIndex[3];
				sendCommand(ARMAREAFORCE);
			} else if (value.equals("armstay")) {
				messageLog(name + " - COMMAND - area " + sIndex + " armstay");
				ARMAREASTAY[8] = aIndex[0];
				ARMAREASTAY[9] = aIndex[1];
				ARMAREASTAY[10] = aIndex[2];
				ARMAREASTAY[11] = aIndex[3];
				sendCommand(ARMAREASTAY);
			} else if (value.equals("arminstant")) {
				messageLog(name + " - COMMAND - area " + sIndex + " arminstant");
				ARMAREAINSTANT[8] = aIndex[0];
				ARMAREAINSTANT[9] = aIndex[1];
				ARMAREAINSTANT[10] = aIndex[2];
				ARMAREAINSTANT[11] = aIndex[3];
				sendCommand(ARMAREAINSTANT);
			} else if (value.equals("disarm")) {
				messageLog(name + " - COMMAND - area " + sIndex + " disarm");
				DISARMAREA[8] = aIndex[0];
				DISARMAREA[9] = aIndex[1];
				DISARMAREA[10] = aIndex[2];
				DISARMAREA[11] = aIndex[3];
				sendCommand(DISARMAREA);
			} else if (value.equals("disarm24h")) {
				messageLog(name + " - COMMAND - area " + sIndex + " disarm24h");
				DISARMAREA24H[8] = aIndex[0];
				DISARMAREA24H[9] = aIndex[1];
				DISARMAREA24H[10] = aIndex[2];
				DISARMAREA24H[11] = aIndex[3];
				sendCommand(DISARMAREA24H);					
			} else if (value.equals("disarmall")) {
				messageLog(name + " - COMMAND - area " + sIndex + " disarmall");
				DISARMALL[8] = aIndex[0];
				DISARMALL[9] = aIndex[1];
				DISARMALL[10] = aIndex[2];
				DISARMALL[11] = aIndex[3];
				sendCommand(DISARMALL);					
			}
		} else if (name.startsWith("o")) {
			byte[] aIndex = new byte[4];
			aIndex[0] = 1;
			String sIndex = name.substring(1); // remove character "o"
			aIndex = longToByteArray(Integer.parseInt(sIndex), aIndex);
			if (value.equals("on")) {
				messageLog(name + " - COMMAND - output " + sIndex + " on");
				OUTPUTON[8] = aIndex[0];
				OUTPUTON[9] = aIndex[1];
				OUTPUTON[10] = aIndex[2];
				OUTPUTON[11] = aIndex[3];
				sendCommand(OUTPUTON);
			} else if (value.equals("off")) {
				messageLog(name + " - COMMAND - output " + sIndex + " off");
				OUTPUTOFF[8] = aIndex[0];
				OUTPUTOFF[9] = aIndex[1];
				OUTPUTOFF[10] = aIndex[2];
				OUTPUTOFF[11] = aIndex[3];
				sendCommand(OUTPUTOFF);
			} else if (value.startsWith("ontimed-")) {
				String[] spl2 = value.split("\\-");
				int interval = Integer.parseInt(spl2[1]);
				byte[] bIndex = new byte[2];
				bIndex = intToByteArray(interval, bIndex);
				messageLog(name + " - COMMAND - output timed " + sIndex + " - interval: " + interval);
				OUTPUTONTIMED[8] = aIndex[0];
				OUTPUTONTIMED[9] = aIndex[1];
				OUTPUTONTIMED[10] = aIndex[2];
				OUTPUTONTIMED[11] = aIndex[3];
				OUTPUTONTIMED[12] = bIndex[0];
				OUTPUTONTIMED[13] = bIndex[1];
				sendCommand(OUTPUTONTIMED);
			}
		} else if (name.startsWith("d")) {
			byte[] aIndex = new byte[4];
			aIndex[0] = 1;
			String sIndex = name.substring(1); // remove character "d"
			aIndex = longToByteArray(Integer.parseInt(sIndex), aIndex);
			if (value.equals("lock")) {
				messageLog(name + " - COMMAND - door " + sIndex + " lock");
				LOCKDOOR[8] = aIndex[0];
				LOCKDOOR[9] = aIndex[1];
				LOCKDOOR[10] = aIndex[2];
				LOCKDOOR[11] = aIndex[3];
				sendCommand(LOCKDOOR);
			} else if (value.equals("unlock")) {
				messageLog(name + " - COMMAND - door " + sIndex + " unlock");
				UNLOCKDOOR[8] = aIndex[0];
				UNLOCKDOOR[9] = aIndex[1];
				UNLOCKDOOR[10] = aIndex[2];
				UNLOCKDOOR[11] = aIndex[3];
				sendCommand(UNLOCKDOOR);
			} else if (value.equals("unlocklatched")) {
				messageLog(name + " - COMMAND - door " + sIndex + " unlocklatched");
				UNLOCKDOORLATCHED[8] = aIndex[0];
				UNLOCKDOORLATCHED[9] = aIndex[1];
				UNLOCKDOORLATCHED[10] = aIndex[2];
				UNLOCKDOORLATCHED[11] = aIndex[3];
				sendCommand(UNLOCKDOORLATCHED);
			}
		} else if (name.startsWith("i")) {
			byte[] aIndex = new byte[4];
			aIndex[0] = 1;
			String sIndex = name.substring(1); // remove character "i"
			aIndex = longToByteArray(Integer.parseInt(sIndex), aIndex);
			if (value.equals("removebypass")) {
				messageLog(name + " - COMMAND - input " + sIndex + " remove bypass");
				REMOVEINPUTBYPASS[8] = aIndex[0];
				REMOVEINPUTBYPASS[9] = aIndex[1];
				REMOVEINPUTBYPASS[10] = aIndex[2];
				REMOVEINPUTBYPASS[11] = aIndex[3];
				sendCommand(REMOVEINPUTBYPASS);
			} else if (value.equals("tempbypass")) {
				messageLog(name + " - COMMAND - input " + sIndex + " temporarily bypass");
				TEMPORARILYINPUTBYPASS[8] = aIndex[0];
				TEMPORARILYINPUTBYPASS[9] = aIndex[1];
				TEMPORARILYINPUTBYPASS[10] = aIndex[2];
				TEMPORARILYINPUTBYPASS[11] = aIndex[3];
				sendCommand(TEMPORARILYINPUTBYPASS);
			} else if (value.equals("bypass")) {
				messageLog(name + " - COMMAND - input " + sIndex + " permanently bypass");
				PERMANENTLYINPUTBYPASS[8] = aIndex[0];
				PERMANENTLYINPUTBYPASS[9] = aIndex[1];
				PERMANENTLYINPUTBYPASS[10] = aIndex[2];
				PERMANENTLYINPUTBYPASS[11] = aIndex[3];
				sendCommand(PERMANENTLYINPUTBYPASS);
			}
		} else if (name.startsWith("ti")) {
			byte[] aIndex = new byte[4];
			aIndex[0] = 1;
			String sIndex = name.substring(2); // remove characters "ti"
			aIndex = longToByteArray(Integer.parseInt(sIndex), aIndex);
			if (value.equals("removebypass")) {
				messageLog(name + " - COMMAND - trouble input " + sIndex + " remove bypass");
				REMOVETROUBLEINPUTBYPASS[8] = aIndex[0];
				REMOVETROUBLEINPUTBYPASS[9] = aIndex[1];
				REMOVETROUBLEINPUTBYPASS[10] = aIndex[2];
				REMOVETROUBLEINPUTBYPASS[11] = aIndex[3];
				sendCommand(REMOVETROUBLEINPUTBYPASS);
			} else if (value.equals("tempbypass")) {
				messageLog(name + " - COMMAND - trouble input " + sIndex + " temporarily bypass");
				TEMPORARILYTROUBLEINPUTBYPASS[8] = aIndex[0];
				TEMPORARILYTROUBLEINPUTBYPASS[9] = aIndex[1];
				TEMPORARILYTROUBLEINPUTBYPASS[10] = aIndex[2];
				TEMPORARILYTROUBLEINPUTBYPASS[11] = aIndex[3];
				sendCommand(TEMPORARILYTROUBLEINPUTBYPASS);
			} else if (value.equals("bypass")) {
				messageLog(name + " - COMMAND - trouble input " + sIndex + " permanently bypass");
				PERMANENTLYTROUBLEINPUTBYPASS[8] = aIndex[0];
				PERMANENTLYTROUBLEINPUTBYPASS[9] = aIndex[1];
				PERMANENTLYTROUBLEINPUTBYPASS[10] = aIndex[2];
				PERMANENTLYTROUBLEINPUTBYPASS[11] = aIndex[3];
				sendCommand(PERMANENTLYTROUBLEINPUTBYPASS);
			}
		} else if (name.startsWith("v")) {
			byte[] aIndex = new byte[4];
			aIndex[0] = 1;
			String sIndex = name.substring(1); // remove character "v"
			aIndex = longToByteArray(Integer.parseInt(sIndex), aIndex);
			if (value.equals("get")) {
				messageLog(name + " - COMMAND - variable " + sIndex + " get");
				GETVARIABLE[8] = aIndex[0];
				GETVARIABLE[9] = aIndex[1];
				GETVARIABLE[10] = aIndex[2];
				GETVARIABLE[11] = aIndex[3];
				sendCommand(GETVARIABLE);
			} else {
				messageLog(name + " - COMMAND - variable " + sIndex + " write value: " + value);
				SETVARIABLE[8] = aIndex[0];
				SETVARIABLE[9] = aIndex[1];
				SETVARIABLE[10] = aIndex[2];
				SETVARIABLE[11] = aIndex[3];
				int val = Integer.parseInt(value);
				byte[] bIndex = new byte[2];
				bIndex = intToByteArray(val, bIndex);
				SETVARIABLE[12] = bIndex[0];
				SETVARIABLE[13] = bIndex[1];
				sendCommand(SETVARIABLE);
			}
		}
	}

	/* IO Entry */
	@Override
	protected void ioWrite(String name, String value) {
		// With genEvent on, the value is raised as an event and also passed to addToLog; otherwise
		// it is stored without events and nothing is logged.
		if (genEvent) {
			super.ioWrite(name, value);
			// addToLog itself writes "log0" through this method, and this check keeps that write
			// from re-entering addToLog.
			if (!name.contains("log")) {
				addToLog(name, value);
			}
		} else {
			super.ioWriteNoEvents(name, value);
		}
		// For values "1" and "0", shows one of two UI elements and hides the other:
		// ioWrite("i4.state", "1") shows "i4.state.1" and hides "i4.state.0". Other values leave
		// the UI unchanged.
		if (gui) {
			if (value.equals("1")) {
				uiSet("" + name + ".1", "visible", "true");
				uiSet("" + name + ".0", "visible", "false");
			} else if (value.equals("0")) {
				uiSet("" + name + ".1", "visible", "false");
				uiSet("" + name + ".0", "visible", "true");
			}
		}
	}

	@Override
	protected void ioWriteForced(String name, String value) {
		super.ioWriteForced(name, value);
	}

	@Override
	protected boolean isVerboseLog() {
		return super.isVerboseLog();
	}

	@Override
	protected void messageLog(String s) {
		super.messageLog(s);
	}

	@Override
	protected void uiSet(String id, String attr, String value) {
		super.uiSet(id, attr, value);
	}

	/* Communication */
	private boolean startUp() {
		// Returns true only when the login is acknowledged and the handshake has run. It returns
		// false on a NACK, an unexpected reply, no reply or any IOException.
		try {
			// The connect timeout and the read timeout are both 3 s. The read timeout limits each
			// blocking read() in readSomething2, while readSomething polls available() and never
			// blocks.
			deviceSocket.connect(new InetSocketAddress(host, port), 3000);
			deviceSocket.setSoTimeout(3000);
			dOut = new BufferedOutputStream(deviceSocket.getOutputStream());
			dIn = new BufferedInputStream(deviceSocket.getInputStream());
			
			// Login
			sendCommand(setPin());
			// A reply must have more than one byte to be examined; otherwise the no-response
			// branch sends ACKCONFIGURATION1 and fails.
			response = readSomething(dIn);
			if (response.size() > 1) {
				// LOGIN ACK RECEIVED
				if (response.get(0) == 73 && response.get(1) == 67 && response.get(6) == (byte)0xFF && response.get(7) == (byte)0x00) {
					if (isVerboseLog()) messageLog(name + " - STARTUP - login ack");
					
					// STOP REQUEST EVENTS
					sendCommand(STOPREQUESTEVENTS);
					// The replies to this step and the next are read only to take them off the
					// stream; their contents are not checked.
					response = readSomething(dIn);
					if (isVerboseLog()) messageLog(name + " - STARTUP - request log events stop");
					
					// ACK CONFIGURATION
					sendCommand(ACKCONFIGURATION2);
					response = readSomething(dIn);
					if (isVerboseLog()) messageLog(name + " - STARTUP - ack configuration");
					
					// ACK
					sleep(READPAUSE);
					sendCommand(ACK);
					
					// GET PANEL DESCRIPTION
					sleep(READPAUSE);
					sendCommand(PANELDESCRIPTION);
					
					// Retries for up to 10 s. Each pass takes about READTIMEOUT plus READPAUSE ms,
					// so there are at most about 17 attempts. If no complete description arrives,
					// startup continues without the panel datapoints.
					long startTime = System.currentTimeMillis();
					boolean read = true;
					while (read && (System.currentTimeMillis() - startTime < 10000)) {
						response = readSomething(dIn);
							// Only replies of at least 32 bytes with 0x01 at byte 4 are parsed;
							// each field is then checked for its own tag byte before it is used.
							if (response.size() > 31 && response.get(4) == 0x01) {
								if (response.get(6) == 0x00 && response.get(8) == 0x04) {
									// The serial number is taken from bytes 9 to 12 in reverse
									// order, so bytes 0x78, 0x56, 0x34, 0x12 are written as
									// "12345678".
									byte[] arrB = new byte[] {response.get(12), response.get(11), response.get(10), response.get(9)};
									ioWrite("panel.serial.number", bytesToHex(arrB));
								} else {
									if (isVerboseLog()) messageLog(name + " - STARTUP - panel serial number error");
								}
								if (response.get(13) == 0x01) {
									byte[] arrB = new byte[] {response.get(16)};
									ioWrite("panel.hardware.version", bytesToHex(arrB));
								} else {
									if (isVerboseLog()) messageLog(name + " - STARTUP - panel hardware number error");
								}
								if (response.get(17) == 0x02) {
									// Bytes 20 and 21 are written as two characters, not as hex.
									ioWrite("panel.firmware.type", String.valueOf((char) response.get(20).byteValue()) + (char) response.get(21).byteValue());
								} else {
									if (isVerboseLog()) messageLog(name + " - STARTUP - panel firmware type error");
								}
								if (response.get(22) == 0x03) {
									byte[] arrB = new byte[] {response.get(26), response.get(25)};
									ioWrite("panel.firmware.version", bytesToHex(arrB));
								} else {
									if (isVerboseLog()) messageLog(name + " - STARTUP - panel firmware version error");
								}
								if (response.get(27) == 0x04) {
									byte[] arrB = new byte[] {response.get(31), response.get(30)};
									ioWrite("panel.firmware.build", bytesToHex(arrB));
									// The retry loop ends only when the build field at byte 27
									// carries its tag; a reply that lacks it is requested again.
									read = false;
								} else {
									if (isVerboseLog()) messageLog(name + " - STARTUP - panel firmware build error");
								}
							}
						sleep(READPAUSE);
					}
					
					// START REQUEST EVENTS
					sendCommand(STARTREQUESTEVENTS2);
										
					// EVENT ACK
					response = readSomething(dIn);
					
					// LOAD LABELS
					openCSVFiles();
									
					// LISTENER
					sleep(READPAUSE);
					listener.start();
					// loop does nothing until this flag is true, so the first status pass starts
					// only after the listener has been started.
					listener.run = true;
						
				} else if ((response.get(0) == 73 && response.get(1) == 67) && (response.get(6) == (byte)0xFF && response.get(7) == (byte)0xFF)) { // NACK
					// readNack logs the event codes; startUp still returns false.
					readNack(response);
					return false;
				} else {
					if (isVerboseLog()) {
						messageLog(name + " - STARTUP - bad response, driver restart");
						genEvent = false;
					}
					return false;
				}
				return true;
				
			} else {
				// Sends a different configuration ack and returns false, so the next startup
				// attempt begins after the panel has received it.
				messageLog(name + " - EXCEPTION - no response on login, set new ack configuration, restart and wait...");
				sendCommand(ACKCONFIGURATION1);
				return false;
			}
		} catch (UnknownHostException e) {
			if (isVerboseLog()) messageLog(name + " - EXCEPTION - UnknownHostException: don't know this host: " + e.getMessage());
			return false;
		} catch (IOException e) {
			if (isVerboseLog()) messageLog(name + " - EXCEPTION - Caught IOException: couldn't get I/O for this connection: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Each digit character minus 0x30 becomes one byte, so "1234" puts 1, 2, 3, 4 into bytes 8 to
	 * 11 of LOGIN4. PINs of 4, 5 or 6 characters pick the matching template.
	 */
	private byte[] setPin() {
		if (pin.length() == 4) {
			if (isVerboseLog()) messageLog(name + " - PIN - 4 digits");
			LOGIN4[8] = (byte) (pin.charAt(0) - 0x30);
			LOGIN4[9] = (byte) (pin.charAt(1) - 0x30);
			LOGIN4[10] = (byte) (pin.charAt(2) - 0x30);
			LOGIN4[11] = (byte) (pin.charAt(3) - 0x30);
			return LOGIN4;
		} else if (pin.length() == 5) {
			if (isVerboseLog()) messageLog(name + " - PIN - 5 digits");
			LOGIN5[8] = (byte) (pin.charAt(0) - 0x30);
			LOGIN5[9] = (byte) (pin.charAt(1) - 0x30);
			LOGIN5[10] = (byte) (pin.charAt(2) - 0x30);
			LOGIN5[11] = (byte) (pin.charAt(3) - 0x30);
			LOGIN5[12] = (byte) (pin.charAt(4) - 0x30);
			return LOGIN5;
		} else if (pin.length() == 6) {
			if (isVerboseLog()) messageLog(name + " - PIN - 6 digits");
			LOGIN6[8] = (byte) (pin.charAt(0) - 0x30);
			LOGIN6[9] = (byte) (pin.charAt(1) - 0x30);
			LOGIN6[10] = (byte) (pin.charAt(2) - 0x30);
			LOGIN6[11] = (byte) (pin.charAt(3) - 0x30);
			LOGIN6[12] = (byte) (pin.charAt(4) - 0x30);
			LOGIN6[13] = (byte) (pin.charAt(5) - 0x30);
			return LOGIN6;
		} else {
			if (isVerboseLog()) messageLog(name + " - PIN - error in digits number: " + pin.length());
			// A PIN of any other length sends LOGIN4 as it currently stands, without putting the
			// PIN into it.
			return LOGIN4;
		}
	}

	private void readNack(List<Byte> resp) {
		// Byte 9 is read first and byte 8 second: codes 3 and 2 are logged as "3:2" and stored as
		// "32".
		byte eventcode1 = response.get(9);
		byte eventcode2 = response.get(8);
		if (isVerboseLog()) { 
			messageLog(name + " - NACK - eventcode: " + eventcode1 + ":" + eventcode2);
			// The last.nack.code datapoint is written only when verbose logging is on.
			ioWrite("last.nack.code", eventcode1 + "" + eventcode2);
			if (eventcode1 == 3 && eventcode2 == 2) messageLog(name + " - NACK - a login was received but the PIN did not match a valid user");
			else if (eventcode1 == 3 && eventcode2 == 1) messageLog(name + " - NACK - a control command was received while no user was logged in");
			else if (eventcode1 == 3 && eventcode2 == 0) messageLog(name + " - NACK - a clogin command was received while a user was already logged in");
		}
	}
	
	/**
	 * Returns true to ask for another call and false once quit is set, once the listener has
	 * stopped, or after any exception.
	 */
	public boolean loop() {
		try {
			// The first pass sends one status request per configured index and pauses
			// READINITTIMEOUT ms (at least 60) after each one.
			if (listener.run && isFirstLoop) {
				/* Status of the configured areas */
				byte aIndex[] = new byte[4];
				aIndex[0] = 0x01;
				for (long i : areaslist) {
					aIndex = longToByteArray(i, aIndex);
					REQAREASTATUS[8] = aIndex[0];
					REQAREASTATUS[9] = aIndex[1];
					REQAREASTATUS[10] = aIndex[2];
					REQAREASTATUS[11] = aIndex[3];
					if (isVerboseLog()) messageLog(name + " - LOOP - request - areas status - index: " + i);
					sendCommand(REQAREASTATUS);
					sleep(READINITTIMEOUT);
				}
				
				/* Status of the configured inputs */
				if (!inputslist.isEmpty()) {
					for (long i : inputslist) {
						aIndex = longToByteArray(i, aIndex);
						REQINPUTSTATUS[8] = aIndex[0];
						REQINPUTSTATUS[9] = aIndex[1];
						REQINPUTSTATUS[10] = aIndex[2];
						REQINPUTSTATUS[11] = aIndex[3];
						if (isVerboseLog()) messageLog(name + " - LOOP - request - input status - index: " + i);
						sendCommand(REQINPUTSTATUS);
						sleep(READINITTIMEOUT);
					}
				}
				
				/* Status of the configured outputs */
				if (!outputslist.isEmpty()) {
					for (long i : outputslist) {
						aIndex = longToByteArray(i, aIndex);
						REQOUTPUTSTATUS[8] = aIndex[0];
						REQOUTPUTSTATUS[9] = aIndex[1];
						REQOUTPUTSTATUS[10] = aIndex[2];
						REQOUTPUTSTATUS[11] = aIndex[3];
						if (isVerboseLog()) messageLog(name + " - LOOP - request - output status - index: " + i);
						sendCommand(REQOUTPUTSTATUS);
						sleep(READINITTIMEOUT);
					}
				}
				
				/* Status of the configured doors */
				if (!doorslist.isEmpty()) {
					for (long i : doorslist) {
						aIndex = longToByteArray(i, aIndex);
						REQDOORSTATUS[8] = aIndex[0];
						REQDOORSTATUS[9] = aIndex[1];
						REQDOORSTATUS[10] = aIndex[2];
						REQDOORSTATUS[11] = aIndex[3];
						if (isVerboseLog()) messageLog(name + " - LOOP - request - door status - index: " + i);
						sendCommand(REQDOORSTATUS);	
						sleep(READINITTIMEOUT);
					}
				}
				
				/* Status of the configured trouble inputs */
				if (!troubleinputslist.isEmpty()) {
					for (long i : troubleinputslist) {
						aIndex = longToByteArray(i, aIndex);
						REQTROUBLEINPUTSTATUS[8] = aIndex[0];
						REQTROUBLEINPUTSTATUS[9] = aIndex[1];
						REQTROUBLEINPUTSTATUS[10] = aIndex[2];
						REQTROUBLEINPUTSTATUS[11] = aIndex[3];
						if (isVerboseLog()) messageLog(name + " - LOOP - request - trouble input status - index: " + i);
						sendCommand(REQTROUBLEINPUTSTATUS);	
						sleep(READINITTIMEOUT);
					}
				}
				
				/* Record which lists are configured */
				if (inputslist.isEmpty() && outputslist.isEmpty() && doorslist.isEmpty() && troubleinputslist.isEmpty()) {
					endFirstLoop = true;
					whichCase = 0;
					if (isVerboseLog() && debug) messageLog(name + " - LOOP  - case 0");
				} else if (outputslist.isEmpty() && doorslist.isEmpty() && troubleinputslist.isEmpty()) {
					endFirstLoop = true;
					whichCase = 1;
					if (isVerboseLog() && debug) messageLog(name + " - LOOP - case 1");
				} else if (doorslist.isEmpty() && troubleinputslist.isEmpty()) {
					endFirstLoop = true;
					whichCase = 2;
					if (isVerboseLog() && debug) messageLog(name + " - LOOP - case 2");
				} else if (troubleinputslist.isEmpty()) {
					endFirstLoop = true;
					whichCase = 3;
					if (isVerboseLog() && debug) messageLog(name + " - LOOP - case 3");
				} else {
					endFirstLoop = true;
					whichCase = 4;
					if (isVerboseLog() && debug) messageLog(name + " - LOOP - case 4");
				}

				isFirstLoop = false;
				if (!quit) {
					return true;
				} else {
					return false;
				}
			} else if (listener.run && !isFirstLoop) {
				// Waits up to 10 s between keep-alives; a notify on pollingkLock would end the
				// wait early.
				synchronized (pollingkLock) {
					try {
						pollingkLock.wait(10000);
					} catch (InterruptedException e) {
						if (isVerboseLog()) messageLog(name + " - LOOP - polltime exception: " + e.getMessage());
					} 
				}
				if (isVerboseLog()) messageLog(name + " - LOOP - sending ARE YOU THERE");
				// A keep-alive is sent on every pass; no reply is read here.
				sendCommand(AREYOUTHERE);
				// lastReadTs is set only by readSomething2, so this check depends on that reader
				// running. While it is still 0, the difference exceeds 30 s and quit is set.
				if (System.currentTimeMillis()-lastReadTs > 30000) {
					if (isVerboseLog()) messageLog(name + " - LOOP - no communication for more than 30 seconds, quit driver. Last timestamp: " + lastReadTs);
					quit = true;
				}
				if (quit) {
					return false;
				} else { 
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			errorLog(name + " - LOOP - error in loop: " + e);
			return false;
		}
	}

	/**
	 * Reads one message by polling for a fixed READTIMEOUT ms and returns whatever has arrived,
	 * which may be an empty list.
	 */
	public List<Byte> readSomething(BufferedInputStream dIn) {
		List<Byte> response = new ArrayList<Byte>();
		long startTime = System.currentTimeMillis();
		int byteCounter = 0;
		byte byteLLength = 0;
		byte byteHLength = 0;
		int byteLength = -1;
		boolean read = true;
		while (System.currentTimeMillis() - startTime < READTIMEOUT) {
			try { 
				// available() never blocks, so the outer loop keeps spinning until the time is up,
				// even after a message is complete. Bytes beyond the first complete message are
				// left in the stream for the next read.
				while (dIn.available() > 0 && read) {
					byte b = (byte) dIn.read();
					response.add(b);
					byteCounter++;
					if (isVerboseLog() && debug) {
						char c = (char) b;
						messageLog(name + " - READ - byte [" + byteCounter + "] = " + Integer.toHexString(b & 0xFF) + " Char: " + c);
					}
					// Bytes 3 and 4 form the length, low byte first. A length of 0x0C, 0x00 is 12,
					// so reading stops once 14 bytes have been collected.
					if (byteCounter == 3) {
						byteLLength = b;
					} else if (byteCounter == 4) {
						byteHLength = b;
						byteLength = ((byteHLength & 0xFF) << 8) | (byteLLength & 0xFF);
						if (isVerboseLog() && debug) messageLog(name + " - READ - length = " + byteLength);
					}
					// A length of 0 or 1 never matches, because by then the counter is already 4,
					// so such a message is read until time runs out.
					if (byteLength != -1) {
						if (byteCounter == (byteLength + 2)) {
							read = false;
						}
					}
				}
			} catch (IOException e) {
				if (isVerboseLog()) messageLog(name + " - READ - EXCEPTION - read error");
				e.printStackTrace();
			}
		}
		
		// Print it out
		if (isVerboseLog()) {
			if (!response.isEmpty()) messageLog(name + " - READ - bytes : " + Arrays.toString(response.toArray()));
			else messageLog(name + " - READ - no response");
		}
		
		// Return it
		return response;
	}
	
	// Blocking read of one complete message, skipping bytes until the "IC" header
	public List<Byte> readSomething2(BufferedInputStream dIn) {
		List<Byte> response = new ArrayList<Byte>();
		int byteCounter = 0;
		byte byteLLength = 0;
		byte byteHLength = 0;
		int byteLength = -1;
		boolean firstheader = false;
		boolean secondheader = false;
		boolean read = true;
		// Each read() blocks for up to the 3 s socket timeout. A timeout or any other IOException
		// ends the method with whatever bytes have been collected.
		while (read) {
			try { 
				while (read) {
					// At end of stream read() returns -1, which the cast turns into 0xFF. It
					// counts as a bad leading byte, so a closed connection sets quit after at most
					// 11 reads.
					byte b = (byte) dIn.read();
					char c = (char) b;
					if (b == 0x49 || firstheader) {
						if (!firstheader) {
							response.add(b);
							byteCounter++;
							firstheader = true;
							if (isVerboseLog() && debug) messageLog(name + " - LISTENER READ - byte [" + byteCounter + "] = " + Integer.toHexString(b & 0xFF) + " Char: " + c);
						}
						// After the first header byte, every other byte is dropped until 0x43
						// arrives as the second byte.
						if (b == 0x43 && byteCounter == 1) {
							if (!secondheader) {
								response.add(b);
								byteCounter++;
								secondheader = true;
								if (isVerboseLog() && debug) messageLog(name + " - LISTENER READ - byte [" + byteCounter + "] = " + Integer.toHexString(b & 0xFF) + " Char: " + c);
							}
						} else if (secondheader && byteCounter > 1) {
							response.add(b);
							byteCounter++;
							if (isVerboseLog() && debug) messageLog(name + " - LISTENER READ - byte [" + byteCounter + "] = " + Integer.toHexString(b & 0xFF) + " Char: " + c);
							if (byteCounter == 3) {
								byteLLength = b;
							} else if (byteCounter == 4) {
								byteHLength = b;
								byteLength = ((byteHLength & 0xFF) << 8) | (byteLLength & 0xFF);
								if (isVerboseLog() && debug) messageLog(name + " - LISTENER READ - length = " + byteLength);
							}
							if (byteLength != -1) {
								if (byteCounter == (byteLength + 2)) {
									read = false;
								}
							}
							// Any accepted byte after the header clears the error count and
							// refreshes the timestamp that loop checks.
							readErrorCounter = 0;
							lastReadTs = System.currentTimeMillis();
						}
					} else {
						if (isVerboseLog()) messageLog(name + " - LISTENER READ - error first char is: " + Integer.toHexString(b & 0xFF) + " Char: " + c);
						readErrorCounter++;
						// More than 10 rejected bytes since the last accepted one end the read and
						// set quit.
						if (readErrorCounter > 10) {
							if (isVerboseLog()) messageLog(name + " - LISTENER READ - too many read errors, quit driver");
							read = false;
							quit = true;
							break;
						}
					}
				}
			} catch (IOException e) {
				if (isVerboseLog() && debug) messageLog(name + " - LISTENER READ - EXCEPTION - read error: " + e.getMessage() );
				read = false;
			}
		}
		// Print it out
		if (!response.isEmpty() && isVerboseLog()) 
			messageLog(name + " - LISTENER READ - bytes : " + Arrays.toString(response.toArray()));
		// Return it
		return response;
	}

	/**
	 * Two uppercase hex digits per byte in array order: {0x0A, 0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	/**
	 * Synchronized so that writes from loop, command and any other thread never interleave on
	 * dOut. A successful write resets the failure count.
	 */
	public synchronized void sendCommand(byte[] cmd) {
		try {
			dOut.write(cmd);
			dOut.flush();
			writeErrorCounter = 0;
		} catch (SocketException e) {
			messageLog(name + " - EXCEPTION - io exc in sending command: " + e.getMessage());
			writeErrorCounter++;
			// The tenth consecutive failure sets quit. Later failures keep counting, and quit
			// stays set.
			if (writeErrorCounter == 10) {
				quit = true;
			}
		} catch (IOException e) {
			messageLog(name + " - EXCEPTION - socket exc in sending command: " + e.getMessage());
			writeErrorCounter++;
			if (writeErrorCounter == 10) {
				quit = true;
			}
		}
	}

	/**
	 * Writes the low 32 bits least significant byte first into b and returns b itself: 258 gives
	 * 0x02, 0x01, 0x00, 0x00.
	 */
	private byte[] longToByteArray(long l, byte[] b) {
		b[0] = (byte) l;
		b[1] = (byte) (l >>>= 8);
		b[2] = (byte) (l >>>= 8);
		b[3] = (byte) (l >>>= 8);
		return b;
	}
	
	/**
	 * Same ordering for two bytes: 300 gives 0x2C, 0x01, and higher bits are dropped.
	 */
	private byte[] intToByteArray(int in, byte[] b){
		b[0] = (byte) in; 
		b[1] = (byte) (in >>>= 8);
		return b;
	}
	
	/**
	 * Sends the message to the framework's security log, then prepends a timestamped copy to logs,
	 * trims logs to logSize, redraws the "log" UI element and saves the list.
	 */
	void securityLog(String message) {
		raldabex.securityLog(name + " - " + message);
		String entry;
		if (message.startsWith("RALDABEX")) {
			entry = dateFormat.format(new Date()) + " - " + message + "<br />";
		} else {
			// join the first two words by dropping the second space
			int space = message.indexOf(' ');
			// Removes only the second space: "area X = 1" becomes "area X= 1". A message that does
			// not start with "RALDABEX" must contain at least two spaces, or substring throws.
			space = message.indexOf(' ', space+1);
			entry = dateFormat.format(new Date()) + " - " + message.substring(0, space) + message.substring(space+1) + "<br />";
		}
		// Newest first; when the list grows past logSize, entries from index logSize onward are
		// removed.
		logs.add(0, entry);
		while (logs.size() > logSize)
			logs.remove(logSize);
		StringBuilder text = new StringBuilder();
		for (int i=0; i<logs.size(); i++) {
			entry = logs.get(i);
			text.append("<div style=\"padding:3px\">").append(entry).append("</div>");
		}
		// The whole list is rebuilt as HTML on every call, one div per entry.
		uiSet("log", "value", text.toString());
		saveLogs();
	}
	
	/**
	 * Serializes the log list with Java serialization, Base64-encodes it and stores the text with
	 * userBase.varSet under logVar. Any failure is ignored.
	 */
	private void saveLogs() {
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		try {
			out = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(out);
			oos.writeObject(logs);
			userBase.varSet(logVar, new String(Base64.encodeBase64(out.toByteArray())));
		} catch (Exception e) {
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				oos.close();
			} catch (Exception e) {
			}
		}
	}

	// Private methods
	private void openCSVFiles() {
		// Reads protege/csv/<name>.csv relative to the working directory. Each line's first field
		// is a type code, its second field is the index and its last field is the label, written
		// without events.
		boolean fileNotFound = false;
		String fileName = name + ".csv";
		if (isVerboseLog()) messageLog(name + " - CSV IMPORT - file name  : " + fileName);
		BufferedReader fileBuffer = null;
        String line;
        List<List<String>> records = new ArrayList<List<String>>();
		try {
			fileBuffer = new BufferedReader(new FileReader("protege/csv/" + fileName));
	        while ((line = fileBuffer.readLine()) != null) {
	            // Lines are split on every comma, so a label that itself contains a comma keeps
	            // only the text after its last comma.
	            String[] values = line.split("\\,");
	            records.add(Arrays.asList(values));
	        }
	        if (isVerboseLog() && debug) messageLog(name + " - CSV IMPORT - end : " + Arrays.toString(records.toArray()));
			for (List<String> newline : records) {
				String type = newline.get(0);
				String id = "";
				String desc = "";
				// Type 1 maps to "d", 2 to "a", 3 to "o", 4 to "i" and 6 to "ti", and other types
				// are skipped: the line "2,5,Warehouse" writes "a5.name" = "Warehouse".
				if (type.equalsIgnoreCase("1")) { // door
					id = newline.get(1);
					desc = newline.get(newline.size()-1);
					ioWriteNoEvents("d" + id + ".name", desc);
				} else if (type.equalsIgnoreCase("2")) {
					id = newline.get(1);
					desc = newline.get(newline.size()-1);
					ioWriteNoEvents("a" + id + ".name", desc);
				} else if (type.equalsIgnoreCase("4")) {
					id = newline.get(1);
					desc = newline.get(newline.size()-1);
					ioWriteNoEvents("i" + id + ".name", desc);
				} else if (type.equalsIgnoreCase("3")) {
					id = newline.get(1);
					desc = newline.get(newline.size()-1);
					ioWriteNoEvents("o" + id + ".name", desc);
				} else if (type.equalsIgnoreCase("6")) {
					id = newline.get(1);
					desc = newline.get(newline.size()-1);
					ioWriteNoEvents("ti" + id + ".name", desc);
				}
			}
		} catch (FileNotFoundException e) {
			if (isVerboseLog()) messageLog(name + " - CSV IMPORT - exception : " + e.getMessage());
			fileNotFound = true;
		} catch (IOException e) {
			if (isVerboseLog()) messageLog(name + " - CSV IMPORT - exception : " + e.getMessage());
		} finally {
			try {
				// When the file is missing, fileBuffer was never assigned, so close is skipped.
				if (!fileNotFound) fileBuffer.close();
			} catch (IOException e) {
				messageLog(name + " - CSV IMPORT - exception : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Turns a datapoint change into a readable log line using the label under
	 * "<driver>.<prefix>.name". For "o3.state" the lookup is "<driver>.o3.name".
	 */
	private void addToLog(String dp, String value) {
		String dpName = "";
		String newLogLine = "";
		try {
			String[] sp = dp.split("\\.");
			dpName = userBase.ioGet(name + "." + sp[0] + ".name");
		} catch (Exception e) {
			messageLog(name + " - ADD TO LOG - exception : " + e.getMessage());
		}
		// Nothing is logged when the label is null or empty, or once endFirstLoop is true. Because
		// loop sets that flag at the end of its first pass, only changes written before then reach
		// the security log.
		if (dpName != null && !endFirstLoop && !dpName.equals("")) {
			if (dp.startsWith("o") && dp.endsWith(".state")) { //output
				newLogLine = "output " + dpName + " = " + value;
				ioWrite("log0", newLogLine);
				securityLog(newLogLine);
			} else if (dp.startsWith("i")) { //input state and bypass
				if (dp.endsWith(".state")) {
					newLogLine = "input " + dpName + " = " + value;
					ioWrite("log0", newLogLine);
					securityLog(newLogLine);
				} else if (dp.endsWith(".bypassed")) {
					newLogLine = "input " + dpName + " bypassed = " + value; 
					ioWrite("log0", newLogLine);
					securityLog(newLogLine);
				}
			} else if (dp.startsWith("a")) { //area
				// Area datapoints ending in "tamper.state" are excluded, so only the area state
				// itself is logged.
				if (dp.endsWith(".state") && !dp.endsWith("tamper.state")) {
					newLogLine = "area " + dpName + " = " + value; 
					ioWrite("log0", newLogLine);
					securityLog(newLogLine);
				}
			} else if (dp.startsWith("ti") && dp.endsWith(".state")) { //trouble input
				if (dp.endsWith(".state")) {
					newLogLine = "input " + dpName + " = " + value;
					ioWrite("log0", newLogLine);
					securityLog(newLogLine);
				} else if (dp.endsWith(".bypassed")) {
					newLogLine = "input " + dpName + " bypassed = " + value; 
					ioWrite("log0", newLogLine);
					securityLog(newLogLine);
				}
			}
		}
	}
}
