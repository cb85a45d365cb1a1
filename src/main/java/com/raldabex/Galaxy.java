/*
 * Connects one configured I/O server to a security panel over a serial port or TCP. It mirrors the
 * panel's groups, zones and outputs into SystemState values and UI objects, and forwards queued
 * command strings to the panel. monitor parses the options and then blocks in a read loop
 * (monitorLoopCom or monitorLoopEth), while a CommandDispatcher thread sends the PIN log-on block
 * before every command, polls all state in a fixed 18-step cycle and drains the ioqtx queue
 * between steps. In serial mode the read loop hands each reply to the dispatcher through the
 * one-slot responsesQ; in TCP mode the dispatcher reads its own replies and the read loop only
 * serves connections the panel opens. Both loops stop once the dispatcher's heartbeat is older
 * than HEARTBEAT_TIMEOUT, and panel event blocks feed a persisted, HTML-rendered security log.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.hsqldb.lib.DataOutputStream;

/**
 * Each instance serves one I/O server index: monitor runs on the ioMonitor thread,
 * CommandDispatcher on its own thread, and both work on the maps, flags and responsesQ held here.
 */
public class Galaxy {

	/**
	 * INI_FILE holds the zone names read by loadIniFile. COMM_WRITE_ATTEMPTS bounds both the
	 * serial write retries and the reply waits. HEARTBEAT_TIMEOUT is how long, in milliseconds,
	 * the dispatcher may go without a successful poll before the read loops give up.
	 */
	private interface Constants {
		public static final String INI_FILE = "galaxy.ini";
		public static final int COMM_WRITE_ATTEMPTS = 4;
		public static final int HEARTBEAT_TIMEOUT = 60000;
	}

	/**
	 * Created by monitor once the options are parsed; its thread does all command traffic and is
	 * interrupted when monitor returns.
	 */
	private CommandDispatcher commandDispatcher = null;

	/**
	 * Set from the guiobject, guizones and guioutputs options: guiObject drives the summary
	 * widgets, zone list and log panel, guiZones the per-zone labels and guiOutputs the per-output
	 * labels.
	 */
	private boolean guiObject = true;
	private boolean guiZones = false;
	private boolean guiOutputs = false;
	/**
	 * Decides whether state writes raise events; it comes from startupevents for the first poll
	 * and is forced to true once the dispatcher's init succeeds, so every later change raises
	 * events.
	 */
	private boolean genEvents = false;
	/**
	 * Seconds the dispatcher waits for a queued command between polling cycles; option values
	 * below 1 are rejected.
	 */
	private int pollinterval = 5;
	/**
	 * Highest zone, group and output indexes that init creates objects for; 528 is what
	 * zoneIdToIndex returns for id 4158 ((4-1)*128 + 15*8 + 8 = 512, plus 16).
	 */
	private int maxZoneNumer = 528;
	private int maxGroupNumer = 32;
	private int maxOutputNumer = 256;
	/**
	 * Maximum number of entries kept in the on-screen security log; 0 keeps none, because each new
	 * entry is trimmed away at once.
	 */
	private int logSize = 20;
	/**
	 * Port that monitorLoopEth listens on for connections opened by the panel.
	 */
	private int localPort = 10002; // ethernet only
	/**
	 * When true, updateZonesList also lists zones that got no name from the ini file.
	 */
	private boolean showAllZones = false;
	/**
	 * When on, indexes 9..16 take ids 0001..0008 and ids 1011..1018 map to indexes 25..32, so the
	 * unused index gap shrinks from 17..32 to 17..24.
	 */
	private boolean dip8 = false;

	/**
	 * Time of the last security log entry in milliseconds, or -1 once uiUpdate has cleared the
	 * log0 flash.
	 */
	private long logTime;
	private Vector<String> logs;
	private String logVar;

	private DateFormat dateFormat;

	/**
	 * Log-on block built from the pin option: a header byte, 0x3f, the PIN digits as characters,
	 * then the checksum, giving 8 bytes for 5 digits and 9 for 6. It is sent before every command,
	 * and printBytes recognises it by array identity to hide it.
	 */
	private byte[] logOn;
	private boolean pinSet = false;

	/**
	 * Fixed request blocks sent by polling. Each ends with the checksum addChecksum would produce,
	 * and the low six bits of the first byte plus 2 give the number of bytes after it (0x42 gives
	 * 2 + 2 = 4, for 5 bytes in total).
	 */
	private static final byte[] versionReq = { 0x42, 0x58, 0x56, 0x4e, (byte) 0xfd };
	private static final byte[] checkGroupsArmed = { 0x42, 0x43, 0x53, 0x41, (byte) 0xec };
	private static final byte[] checkGroupsAlarm = { 0x44, 0x43, 0x53, 0x41, 0x39, 0x31, (byte) 0xe2 };
	private static final byte[] checkGroupsReady = { 0x44, 0x43, 0x53, 0x41, 0x39, 0x32, (byte) 0xe1 };
	private static final byte[] checkOutpouts = { 0x46, 0x43, 0x4f, 0x52, 0x31, 0x30, 0x30, 0x30, (byte) 0xe6 };
	private static final byte[] checkZonesAlarm1 = { 0x45, 0x58, 0x5a, 0x53, 0x31, 0x30, 0x31, (byte) 0xdb };
	private static final byte[] checkZonesAlarm2 = { 0x45, 0x58, 0x5a, 0x53, 0x31, 0x30, 0x32, (byte) 0xd8 };
	private static final byte[] checkZonesOpen1 = { 0x45, 0x58, 0x5a, 0x53, 0x32, 0x30, 0x31, (byte) 0xd8 };
	private static final byte[] checkZonesOpen2 = { 0x45, 0x58, 0x5a, 0x53, 0x32, 0x30, 0x32, (byte) 0xdb };
	private static final byte[] checkZonesTamper1 = { 0x45, 0x58, 0x5a, 0x53, 0x33, 0x30, 0x31, (byte) 0xd9 };
	private static final byte[] checkZonesTamper2 = { 0x45, 0x58, 0x5a, 0x53, 0x33, 0x30, 0x32, (byte) 0xda };
	private static final byte[] checkZonesResistance1 = { 0x45, 0x58, 0x5a, 0x53, 0x34, 0x30, 0x31, (byte) 0xde };
	private static final byte[] checkZonesResistance2 = { 0x45, 0x58, 0x5a, 0x53, 0x34, 0x30, 0x32, (byte) 0xdd };
	private static final byte[] checkZonesBypassed1 = { 0x45, 0x58, 0x5a, 0x53, 0x35, 0x30, 0x31, (byte) 0xdf };
	private static final byte[] checkZonesBypassed2 = { 0x45, 0x58, 0x5a, 0x53, 0x35, 0x30, 0x32, (byte) 0xdc };
	private static final byte[] checkZonesMasked1 = { 0x45, 0x58, 0x5a, 0x53, 0x36, 0x30, 0x31, (byte) 0xdc };
	private static final byte[] checkZonesMasked2 = { 0x45, 0x58, 0x5a, 0x53, 0x36, 0x30, 0x32, (byte) 0xdf };
	private static final byte[] checkZonesFault1 = { 0x45, 0x58, 0x5a, 0x53, 0x37, 0x30, 0x31, (byte) 0xdd };
	private static final byte[] checkZonesFault2 = { 0x45, 0x58, 0x5a, 0x53, 0x37, 0x30, 0x32, (byte) 0xde };

	/**
	 * Templates the dispatcher rewrites in place before each send: setGroup bytes 4-5 take the
	 * group number and byte 7 the action, bypassZone bytes 4-7 take the zone id and byte 9 the
	 * value, and activateOutputHead byte 7 selects the output half. Only dispatcher methods write
	 * them.
	 */
	private final byte[] setGroup = { 0x46, 0x43, 0x53, 0x41, 0x00, 0x00, 0x2a, 0x00, 0x00 };
	private final byte[] bypassZone = { 0x48, 0x43, 0x53, 0x42, 0x00, 0x00, 0x00, 0x00, 0x2a, 0x00, 0x00 };
	private final byte[] activateOutputHead = { 0x67, 0x43, 0x4f, 0x52, 0x31, 0x30, 0x30, 0x00, 0x2a };
	/**
	 * Acknowledgement for unsolicited panel blocks; its last byte is the checksum 0xff ^ 0x40 ^
	 * 0x38 = 0x87.
	 */
	private static final byte[] ack = { 0x40, 0x38, (byte) 0x87 };

	/**
	 * Set once the dispatcher's init succeeds; updateZonesList does nothing before that, and the
	 * version reply is logged only while it is false.
	 */
	private boolean online = false;
	/**
	 * One-slot hand-off from the serial read loop to writeAndWaitForAck: true for a positive
	 * reply, false for a 0x39 reply. offer drops a reply when the slot is already full, which is
	 * why writeAndWaitForAck clears it before each write.
	 */
	private ArrayBlockingQueue<Boolean> responsesQ = new ArrayBlockingQueue<Boolean>(1);
	/**
	 * Gate for the dispatcher's init: it is set once the TCP server socket is listening, or in
	 * serial mode on the first read that returns no block.
	 */
	private boolean canStart = false;

	/**
	 * Keyed by 1-based index and filled by init; indexes with no object are skipped wherever
	 * polled data is applied.
	 */
	private HashMap<Integer, Group> groups = new HashMap<Integer, Group>(32);
	private HashMap<Integer, Zone> zones = new HashMap<Integer, Zone>(512);
	private HashMap<Integer, Output> outputs = new HashMap<Integer, Output>(256);

	private String serverName;
	private String commPort; // comm only
	private InetSocketAddress serverAddr; // ethernet only
	/**
	 * Event header parsed from a 0x4f or 0x4e block, held until the following 0x41 text block
	 * completes and logs it.
	 */
	private Event pendingEvent;

	/**
	 * Command strings for this server index, taken from Configuration; only the dispatcher drains
	 * it.
	 */
	private ArrayBlockingQueue<String> ioqtx;

	/**
	 * Maps a zone id to the UI sessions that have that zone open in the selection panel; the zone
	 * setters push changes to these sessions.
	 */
	private HashMap<String, Vector<String>> zoneSessions = new HashMap<String, Vector<String>>();
	/**
	 * Maps an I/O name to the sessions showing the processing indicator until ioWrite next writes
	 * that name.
	 */
	private HashMap<String, Vector<String>> waitingProcesses = new HashMap<String, Vector<String>>();
	private boolean dumpBytes = false;

	/**
	 * Entry point, run on the ioMonitor thread. It reads this index's configuration, parses the
	 * options, fires startup events, prepares the GUI, starts the dispatcher and then blocks in
	 * the read loop for the chosen transport. Any exception is logged, and then the shutdown code
	 * after the try stops the dispatcher and marks the connection offline.
	 */
	void monitor(int ioIndex, ioMonitor me) {

		try {

			this.me = me;
			// The server counts as uninitialised until the dispatcher's init succeeds.
			SystemState.ioServersInitializedSet(ioIndex, false);

			serverName = Configuration.ioServersName.elementAt(ioIndex);
			serverAddr = Configuration.ioServersTCPAddress.elementAt(ioIndex);
			// A null TCP address selects serial mode, which uses the comm port configured at the
			// same index.
			if (serverAddr == null) {
				commPort = Configuration.ioServersComm.elementAt(ioIndex);
				raldabex.messageLog("ioMonitor - started COMM mode [" + serverName + " (" + me.getId() + ")]");
			} else {
				raldabex.messageLog("ioMonitor - started ETH mode [" + serverName + " (" + me.getId() + ")]");
			}

			ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

			// Options are comma-separated key=value pairs, and a bare key counts as true; keys and
			// values are lowercased. An item that is just "=" splits into an empty array and is
			// skipped. Unknown keys are ignored, and a bad value is logged while the default
			// stays.
			String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
			for (int i = 0; i < options.length; i++) {
				String[] pair = options[i].split("=");
				if (pair.length < 1)
					continue;
				String param = pair[0].trim().toLowerCase();
				String value = pair.length == 1 ? "true" : pair[1].trim().toLowerCase();
				if (param.equalsIgnoreCase("guiobject")) {
					if (value.equalsIgnoreCase("true")) {
						guiObject = true;
					} else if (value.equalsIgnoreCase("false")) {
						guiObject = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - guiobject ignored");
					}
				} else if (param.equalsIgnoreCase("guizones")) {
					if (value.equalsIgnoreCase("true")) {
						guiZones = true;
					} else if (value.equalsIgnoreCase("false")) {
						guiZones = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - guizones ignored");
					}
				} else if (param.equalsIgnoreCase("guioutputs")) {
					if (value.equalsIgnoreCase("true")) {
						guiOutputs = true;
					} else if (value.equalsIgnoreCase("false")) {
						guiOutputs = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - guioutputs ignored");
					}
				} else if (param.equalsIgnoreCase("startupevents")) {
					if (value.equalsIgnoreCase("true")) {
						genEvents = true;
					} else if (value.equalsIgnoreCase("false")) {
						genEvents = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
					}
				} else if (param.equalsIgnoreCase("pollinterval")) {
					try {
						int itvl = Integer.parseInt(value);
						// Zero or a negative number is thrown into the catch, so the earlier
						// value, 5 seconds by default, is kept.
						if (itvl < 1)
							throw new Exception();
						pollinterval = itvl;
					} catch (Exception ex) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
					}
				} else if (param.equalsIgnoreCase("localport")) {
					try {
						localPort = Integer.parseInt(value);
					} catch (Exception ex) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - localport ignored");
					}
				} else if (param.equalsIgnoreCase("pin")) {
					// Unlike other option errors, a PIN of any other length aborts monitor.
					// Example: PIN 12345 gives an 8-byte block with header 0x45 (5 + 2 = 7 bytes
					// follow), then 0x3f, the five digit characters and the checksum.
					if (value.length() == 5) {
						logOn = new byte[8];
						logOn[0] = 0x45;
					} else if (value.length() == 6) {
						logOn = new byte[9];
						logOn[0] = 0x46;
					} else {
						throw new Exception("the PIN must be 5 or 6 digits long");
					}
					logOn[1] = 0x3f;
					for (int d = 0; d < value.length(); d++)
						logOn[d + 2] = (byte) value.charAt(d);
					addChecksum(logOn);
					pinSet = true;
				} else if (param.equalsIgnoreCase("logsize")) {
					try {
						int l = Integer.parseInt(value);
						if (l < 0)
							throw new Exception();
						logSize = l;
					} catch (Exception ex) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - logsize ignored");
					}
				} else if (param.equalsIgnoreCase("maxzone")) {
					try {
						// maxzone is given as a four-digit zone id, not as a count: 4158 gives
						// 528.
						int max = zoneIdToIndex(value);
						maxZoneNumer = max;
					} catch (Exception ex) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxzone ignored");
					}
				} else if (param.equalsIgnoreCase("maxgroup")) {
					try {
						int max = Integer.parseInt(value);
						if (max < 0)
							throw new Exception();
						maxGroupNumer = max;
					} catch (Exception ex) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxgroup ignored");
					}
				} else if (param.equalsIgnoreCase("maxoutput")) {
					try {
						int max = Integer.parseInt(value);
						if (max < 0)
							throw new Exception();
						maxOutputNumer = max;
					} catch (Exception ex) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxoutput ignored");
					}
				} else if (param.equalsIgnoreCase("showall")) {
					if (value.equalsIgnoreCase("true")) {
						showAllZones = true;
					} else if (value.equalsIgnoreCase("false")) {
						showAllZones = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - showall ignored");
					}
				} else if (param.equalsIgnoreCase("dip8")) {
					// dip8 takes on/off, not true/false, so a bare dip8 key (value "true") is
					// rejected and logged.
					if (value.equalsIgnoreCase("on")) {
						dip8 = true;
					} else if (value.equalsIgnoreCase("off")) {
						dip8 = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - dip8 ignored");
					}
				} else if (param.equalsIgnoreCase("dump")) {
					if (value.equalsIgnoreCase("true")) {
						dumpBytes = true;
					}
				}
			}

			// Every command is preceded by the logOn block, so no connection can start without a
			// PIN.
			if (pinSet == false) {
				throw new Exception("must specify PIN in I/O server options");
			}

			guiSupport = guiObject || guiZones || guiOutputs;
			logVar = "_GALAXY_" + serverName + ".inbox!";

			// Must run before any securityLog call, since securityLog prepends to logs.
			loadLogs();

			try {
				user.IOStartupEvent(ioIndex);
			} catch (Exception ex) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + ex);
			}
			// Index 0 raises IOSTART and any other index raises IOSTART followed by the index;
			// IOSTART followed by the server name is raised in both cases.
			if (ioIndex > 0)
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
			else
				events.eventsExec("IOSTART", 0, 0, null);

			events.eventsExec("IOSTART" + serverName, 0, 0, null);

			if (guiSupport) {
				PluginsWrapper.register(serverName, 44, this);

				// Language 1 picks Italian and 2 French month names, and anything else English.
				// securityLog uses this format only when guiObject is set, which implies
				// guiSupport, so it is always assigned there.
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

				uiSet("command.processing", "visible", "false");
				uiSet("command.processing", "blink", "fast");

				if (guiObject) {
					uiSet("zones.list", "panel", "false");
					uiSet("connection.label.offline", "visible", "true");
					uiSet("connection.label.online", "visible", "false");
				}
			}

			// Marks the monitor alive before the read loop takes over updating the heartbeat.
			me.heartbeat = System.currentTimeMillis();
			Logger.log(Logger.Mode.EVENT, "Starting Command Dispatcher", serverName);
			// The constructor starts the thread at once; it waits on canStart, which the read loop
			// sets.
			commandDispatcher = new CommandDispatcher(ioIndex);

			if (serverAddr == null) {
				if (commPort == null) {
					throw new Exception("no communication specs defined");
				}
				monitorLoopCom(me);
			} else {
				monitorLoopEth(me);
			}

		} catch (Exception e) {
			Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception - " + e.getLocalizedMessage(), serverName);
		}

		// Shutdown path, reached after a normal loop exit or any exception; the quit flag also
		// ends the dispatcher's polling loop.
		me.quit = true;
		try {
			commandDispatcher.interrupt();
		} catch (Exception ex) {
		}
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + " (" + me.getId() + ")]");
		String conn = SystemState.ioGet(serverName + ".connection");
		// The offline write and log entry are skipped when the connection state already reads
		// offline.
		if (conn == null || !conn.equals("offline")) {
			ioWrite(true, "connection", "offline");
			securityLog(null, "RALDABEX - OFFLINE", null);
			if (guiObject) {
				uiSet("connection.label.offline", "visible", "true");
				uiSet("connection.label.online", "visible", "false");
			}
		}

	}

	/**
	 * Serves connections that the panel opens to localPort. Each accepted socket is read block by
	 * block until end of stream, and every block goes through processBlock with this socket's
	 * stream for acks. accept waits at most 10 s, so the quit flag and the dispatcher heartbeat
	 * are rechecked at least that often.
	 */
	private void monitorLoopEth(ioMonitor me) throws Exception {
		ServerSocket monitorSocket = new ServerSocket(localPort);
		monitorSocket.setSoTimeout(10000);
		OutputStream out = null;
		BufferedReader in = null;
		Socket sock = null;

		// In TCP mode the dispatcher may connect out as soon as this socket listens.
		canStart = true;
		try {
			while (!me.quit) {

				boolean ok = true;
				try {

					sock = monitorSocket.accept();
					// A 2 s silence while waiting for a header raises SocketTimeoutException,
					// which is treated as normal; a failure inside a block comes out of readEth as
					// IOException and clears ok.
					sock.setSoTimeout(2000);
					in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
					out = sock.getOutputStream();

					while (!me.quit) {

						byte[] block = null;
						block = readEth(in);
						if (block == null)
							break;

						// One failed block clears ok for the whole connection, so the monitor
						// heartbeat is not refreshed in this round.
						if (!processBlock(block, out))
							ok = false;
					}

					try {
						in.close();
					} catch (Exception ex) {
					}
					try {
						out.close();
					} catch (Exception ex) {
					}
					try {
						sock.close();
					} catch (Exception ex) {
					}

				} catch (SocketTimeoutException ex) {
					// do nothing
				} catch (IOException ex) {
					ok = false;
				} finally {
					try {
						sock.close();
					} catch (Exception ex) {
					}
				}

				// The monitor heartbeat advances only after a round without errors, while the
				// dispatcher heartbeat is checked in every round.
				long ts = System.currentTimeMillis();
				if (ok)
					me.heartbeat = ts;
				if (commandDispatcher.heartbeat < ts - Constants.HEARTBEAT_TIMEOUT) {
					throw new Exception("no command dispatcher heartbeat");
				}
			}

		} finally {

			try {
				in.close();
			} catch (Exception e) {
			}

			try {
				out.close();
			} catch (Exception e) {
			}

			try {
				sock.close();
			} catch (Exception e) {
			}

			try {
				monitorSocket.close();
			} catch (Exception ex) {
			}

		}

	}

	/**
	 * Reads serial blocks until quit. A read error is logged and the loop restarts at once,
	 * skipping the heartbeat check for that round. A null read means no data waiting and opens the
	 * dispatcher's start gate, and a block that is handled refreshes the monitor heartbeat.
	 */
	private void monitorLoopCom(ioMonitor me) throws Exception {
		byte[] block = null;
		while (!me.quit) {
			try {
				block = readCom();
			} catch (IOException ex) {
				Logger.log(Logger.Mode.EVENT, "ioMonitor - read comm error: " + ex.getLocalizedMessage(), serverName);
				continue;
			}
			long ts = System.currentTimeMillis();
			if (block == null) {
				canStart = true;
			} else if (processBlock(block, null)) {
				me.heartbeat = ts;
			}
			if (commandDispatcher.heartbeat < ts - Constants.HEARTBEAT_TIMEOUT) {
				throw new Exception("no command dispatcher heartbeat");
			}
		}
	}

	/**
	 * Dispatches one block, header already removed, by its leading bytes. Replies to polls update
	 * Group, Zone or Output objects and put a result in responsesQ. Unsolicited blocks (0x23,
	 * event header 0x4f or 0x4e, event text 0x41) are acknowledged on out, or on the serial port
	 * when out is null. Returns false for an unknown block or any exception; IOExceptions from
	 * writing an ack return false without a log line.
	 */
	private boolean processBlock(byte[] block, OutputStream out) {
		try {

			if (block[0] == 0x40) {
				responsesQ.offer(new Boolean(true));
				return true;
			}

			if (block[0] == 0x43 && block[1] == 0x56 && block[2] == 0x4e && block[3] == 0x2a) {
				String ver = "";
				// The text runs from byte 5 up to, but not including, the checksum byte.
				for (int i = 5; i < block.length - 1; i++)
					ver += (char) (0x0ff & block[i]);
				if (!online) {
					Logger.log(Logger.Mode.LOG, "ioMonitor - connection established with: " + ver, serverName);
				}
				responsesQ.offer(new Boolean(true));
				return true;
			}

			if (block[0] == 0x43 && block[1] == 0x53 && block[2] == 0x41 && block[3] == 0x2a) {
				// Byte 4 belongs to group 1, byte 5 to group 2, and so on up to the byte before
				// the checksum; groups above maxGroupNumer have no object and are skipped. An
				// exception from setArmed stops the loop and puts nothing in responsesQ.
				for (int i = 4; i < block.length - 1; i++) {
					Group g = groups.get(i - 3);
					if (g != null) {
						g.setArmed(block[i]);
					}
				}
				responsesQ.offer(new Boolean(true));
				return true;
			}

			if (block[0] == 0x43 && block[1] == 0x53 && block[2] == 0x41 && block[3] == 0x39 && block[4] == 0x31 && block[5] == 0x2a) {
				// Here the reply is signalled before the groups are updated, so an unknown alarm
				// value still lets a waiting command complete.
				responsesQ.offer(new Boolean(true));
				for (int i = 6; i < block.length - 1; i++) {
					Group g = groups.get(i - 5);
					if (g != null) {
						g.setAlarm(block[i]);
					}
				}
				return true;
			}

			if (block[0] == 0x43 && block[1] == 0x53 && block[2] == 0x41 && block[3] == 0x39 && block[4] == 0x32 && block[5] == 0x2a) {
				for (int i = 6; i < block.length - 1; i++) {
					Group g = groups.get(i - 5);
					if (g != null) {
						g.setReady(block[i]);
					}
				}
				responsesQ.offer(new Boolean(true));
				return true;
			}

			// Matches only on bytes 0-2 and 7; readCom exempts blocks that start with these three
			// bytes from its length and checksum checks.
			if (block[0] == 0x58 && block[1] == 0x55 && block[2] == 0x52 && block[7] == 0x2a) {
				responsesQ.offer(new Boolean(true));
				return true;
			}

			if (block[0] == 0x43 && block[1] == 0x4f && block[2] == 0x52 && block[3] == 0x31 && block[4] == 0x30
					&& block[5] == 0x30 && block[6] == 0x30 && block[7] == 0x2a) {
				// 32 bytes of 8 bits starting at byte 8: bit b of byte 8+i is output i*8+b+1, so
				// bit 3 of byte 9 is output 12.
				for (int i = 0; i < 32; i++)
					for (int b = 0; b < 8; b++) {
						Output o = outputs.get(i * 8 + b + 1);
						if (o != null)
							o.setActive((block[8 + i] >>> b) & 1);
					}
				responsesQ.offer(new Boolean(true));
				return true;
			}

			// Byte 3 selects the zone attribute and byte 5 the half. Half 1 covers indexes 1..272
			// in 34 bytes; half 2 starts at 1 + 256 + 16 = 273 and covers 32 bytes, up to 528. Bit
			// b of byte 7+i is index i*8+b+firstZone.
			if (block[0] == 0x58 && block[1] == 0x5a && block[2] == 0x53 && block[4] == 0x30 && block[6] == 0x2a) {

				int firstZone, blockLen;
				if (block[5] == 0x31) {
					firstZone = 1;
					blockLen = 34;
				} else if (block[5] == 0x32) {
					firstZone = 1 + 8 * 8 * 4 + 16;
					blockLen = 32;
				} else {
					throw new Exception("illegal zone index");
				}

				for (int i = 0; i < blockLen; i++)
					for (int b = 0; b < 8; b++) {
						int idx = i * 8 + b + firstZone;
						// Indexes 17..32 (17..24 with dip8) have no zone and are skipped; for
						// example, bit 0 of byte 9 in half 1 is index 17 and is ignored.
						if (idx <= 16 || idx >= (dip8 ? 25 : 33)) {
							if (block[3] == 0x31) {
								Zone z = zones.get(idx);
								if (z != null)
									z.setAlarm((block[7 + i] >>> b) & 1);
							} else if (block[3] == 0x32) {
								Zone z = zones.get(idx);
								if (z != null)
									z.setOpen((block[7 + i] >>> b) & 1);
							} else if (block[3] == 0x33) {
								Zone z = zones.get(idx);
								if (z != null)
									z.setTamper((block[7 + i] >>> b) & 1);
							} else if (block[3] == 0x34) {
								Zone z = zones.get(idx);
								if (z != null)
									z.setResistance((block[7 + i] >>> b) & 1);
							} else if (block[3] == 0x35) {
								Zone z = zones.get(idx);
								if (z != null)
									z.setBypassed((block[7 + i] >>> b) & 1);
							} else if (block[3] == 0x36) {
								Zone z = zones.get(idx);
								if (z != null)
									z.setMasked((block[7 + i] >>> b) & 1);
							} else if (block[3] == 0x37) {
								Zone z = zones.get(idx);
								if (z != null)
									z.setFault((block[7 + i] >>> b) & 1);
							}
						}
					}
				responsesQ.offer(new Boolean(true));
				return true;
			}

			if (block[0] == 0x38) {
				responsesQ.offer(new Boolean(true));
				return true;
			}

			// A false result makes sendCommandCom report "PIN denied" during log-on and "nack
			// received" for the command itself.
			if (block[0] == 0x39) {
				responsesQ.offer(new Boolean(false));
				return true;
			}

			if (block[0] == 0x23) {
				if (out == null)
					writeCom(ack);
				else
					writeEth(ack, out);
				return true;
			}

			// Fields are split on '/': "ti" gives the time, "ri" the group and "pi" the
			// peripheral. Any other 2-character field is the code, and a longer one is code plus
			// zone, so "AB12" gives code AB and zone 12. A non-numeric number throws, so the block
			// gets no ack. A second header before its text block replaces the first.
			if (block[0] == 0x4f || block[0] == 0x4e) {
				String ev = "";
				for (int i = 1; i < block.length - 1; i++)
					ev += (char) (0x0ff & block[i]);
				String[] flds = ev.split("/");
				Event e = new Event();
				for (String fld : flds) {
					if (fld.startsWith("ti")) {
						e.time = fld.substring(2).trim();
					} else if (fld.startsWith("ri")) {
						e.group = Integer.parseInt(fld.substring(2).trim());
					} else if (fld.startsWith("pi")) {
						e.peripheral = Integer.parseInt(fld.substring(2).trim());
					} else if (fld.length() == 2) {
						e.code = fld;
					} else if (fld.length() > 2) {
						e.code = fld.substring(0, 2);
						e.zone = Integer.parseInt(fld.substring(2).trim());
					}
				}
				pendingEvent = e;
				if (out == null)
					writeCom(ack);
				else
					writeEth(ack, out);
				return true;
			}

			// Completes pendingEvent with this text, builds details from whichever fields are set,
			// and clears the pending event. Without a pending header it logs an error and stamps
			// the local time instead; 9:05 becomes "09:05".
			if (block[0] == 0x41) {

				String ev = "";
				for (int i = 1; i < block.length - 1; i++)
					ev += (char) (0x0ff & block[i]);
				ev = ev.trim();
				String time;
				String details = null;
				if (pendingEvent != null) {
					time = pendingEvent.time;
					details = (pendingEvent.code != null ? "Code: " + pendingEvent.code + " " : "")
							+ (pendingEvent.group != null ? "Group: " + pendingEvent.group + " " : "")
							+ (pendingEvent.zone != null ? "Zone: " + pendingEvent.zone + " " : "")
							+ (pendingEvent.peripheral != null ? "Peripheral: " + pendingEvent.peripheral + " " : "")
							+ (pendingEvent.user != null ? "User: " + pendingEvent.user + " " : "")
							+ (pendingEvent.userName != null ? "(" + pendingEvent.userName + ")" : "");
					pendingEvent = null;
				} else {
					Logger.log(Logger.Mode.ERROR, "ioMonitor - no pending event to complete: " + ev, serverName);
					GregorianCalendar cal = new GregorianCalendar();
					int h = cal.get(Calendar.HOUR_OF_DAY);
					int m = cal.get(Calendar.MINUTE);
					time = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
				}
				securityLog(time, ev, details);
				if (out == null)
					writeCom(ack);
				else
					writeEth(ack, out);
				return true;
			}

			throw new Exception("unknown block (" + (char) block[0] + ")");

		} catch (IOException ex) {
		} catch (Exception ex) {
			Logger.log(Logger.Mode.ERROR, "ioMonitor - error processing block - " + ex.getLocalizedMessage(), serverName);
		}

		return false;
	}

	/**
	 * Flushes so each block leaves at once rather than waiting in a buffer.
	 */
	private void writeEth(byte[] block, OutputStream out) throws IOException {
		printBytes(">> ", null, block);
		out.write(block, 0, block.length);
		out.flush();
	}

	/**
	 * Retries up to COMM_WRITE_ATTEMPTS times until util.writeCommBytes reports the full length
	 * written, then gives up with an IOException.
	 */
	private void writeCom(byte[] block) throws IOException {
		printBytes(">> ", null, block);
		for (int i = 0; i < Constants.COMM_WRITE_ATTEMPTS; i++)
			if (util.writeCommBytes(commPort, block) == block.length)
				return;
		throw new IOException("write comm error");
	}

	/**
	 * Reads one header byte and then (header & 0x3f) + 2 more bytes, returning those without the
	 * header; header 0x45 means 7 more bytes. End of stream before a header returns null; end of
	 * stream or any error inside the block throws IOException.
	 */
	private byte[] readEth(BufferedReader in) throws IOException {
		int header = in.read();
		if (header == -1)
			return null;
		int len = (header & 0x3f) + 2;
		byte[] block = new byte[len];
		for (int i = 0; i < len; i++) {
			try {
				// The readers decode ISO-8859-1, which maps each byte to one char of the same
				// value, so the cast back to byte restores the raw byte.
				int c = in.read();
				if (c == -1)
					throw new IOException("block incomplete");
				block[i] = (byte) c;
			} catch (Exception ex) {
				throw new IOException("block incomplete");
			}
		}
		printBytes("<< ", (byte) header, block);
		return block;
	}

	/**
	 * Reads a header byte, then the body length it encodes, and checks the length and the checksum
	 * over header plus body. An empty first read means no data is waiting and returns null.
	 */
	private byte[] readCom() throws IOException {
		byte[] r = util.readCommBytes(commPort, 1);
		if (r == null || r.length <= 0)
			return null;
		int len = (r[0] & 0x3f) + 2;
		byte[] block = util.readCommBytes(commPort, len);
		if (block == null)
			throw new IOException("read block error");
		printBytes("<< ", r[0], block);
		if (block.length != len && !(block.length >= 3 && block[0] == 0x58 && block[1] == 0x55 && block[2] == 0x52))
			throw new IOException("read length error (" + len + ", " + block.length + ")");
		if (!checksum(r[0], block) && !(block.length >= 3 && block[0] == 0x58 && block[1] == 0x55 && block[2] == 0x52))
			throw new IOException("checksum error");
		return block;
	}

	/**
	 * Single thread for all traffic started from this side: init, then a loop of waiting for
	 * queued commands, a full poll, closing the TCP connection and clearing an expired log flash.
	 * heartbeat holds the time of the last fully successful poll and is set to 0 on exit, so the
	 * read loop throws on its next check.
	 */
	private class CommandDispatcher extends Thread {

		private long heartbeat;
		private final int ioIndex;
		private Socket sock;
		private DataOutputStream out;
		private BufferedReader in;
		private boolean connectionOpen = false;

		public CommandDispatcher(int ioIndex) {
			this.ioIndex = ioIndex;
			// Set before the thread starts, so the read loop sees a fresh value while init is
			// still waiting on canStart.
			this.heartbeat = System.currentTimeMillis();
			this.start();
		}

		public void run() {

			try {

				// INIT PHASE (CONNECTION ESTABLISHED HERE)
				try {
					init();
					SystemState.ioServersInitializedSet(ioIndex, true);
					ioWrite(true, "connection", "online");
					securityLog(null, "RALDABEX - ONLINE", null);
					online = true;
					// From here on every state change raises events, whatever startupevents said
					// for the first poll.
					genEvents = true;
					if (guiObject) {
						uiSet("connection.label.offline", "visible", "false");
						uiSet("connection.label.online", "visible", "true");
						updateZonesList();
					}
				} catch (Exception e) {
					throw new Exception("initialization error - " + e.getLocalizedMessage());
				}

				// POLLING PHASE
				while (!me.quit) {
					// Waits up to pollinterval seconds; commands that arrive are handled first,
					// and the poll then starts at once.
					checkCommandsQueue(pollinterval);
					String errMsg = polling();
					// Poll errors are only logged; the loop ends only on quit or interruption, and
					// a stale heartbeat makes the read loop stop the monitor.
					if (errMsg == null) {
						heartbeat = System.currentTimeMillis();
					} else {
						Logger.log(Logger.Mode.EVENT, "commandDispatcher - polling error: " + errMsg, serverName);
					}
					// In TCP mode the connection is closed after every cycle and reopened by the
					// next command or poll.
					if (serverAddr != null)
						closeConnection();
					uiUpdate();
				}

			} catch (InterruptedException ex) {
				Logger.log(Logger.Mode.ERROR, "commandDispatcher interrupted", serverName);
			} catch (Exception ex) {
				Logger.log(Logger.Mode.ERROR, "commandDispatcher - " + ex.getLocalizedMessage(), serverName);
			}

			// EXITING
			try {
				// Runs after every exit path; the zero heartbeat makes the read loop's next check
				// fail.
				closeConnection();
			} catch (InterruptedException e) {
			}
			heartbeat = 0;
			raldabex.errorLog("commandDispatcher - quit [" + serverName + " (" + me.getId() + ")]");
		}

		/*
		 * Waits up to 'timeout' seconds for a command in the queue 'ioqtx', then
		 * processes it and all further commands waiting in the queue.
		 */
		private void checkCommandsQueue(int timeout) throws InterruptedException {
			String cmd = null;
			// With a timeout of 0, poll returns at once when the queue is empty, which is how
			// polling looks for commands between its steps.
			if ((cmd = ioqtx.poll(timeout, TimeUnit.SECONDS)) != null) {
				do {
					processCommand(cmd);
				} while ((cmd = ioqtx.poll()) != null);
			}
		}

		/**
		 * Waits for the read loop's start gate, checks the serial link with a version request,
		 * creates the group, zone and output objects, runs one poll that must succeed completely
		 * and then loads the zone names. Zone objects exist for 1..16 and from 33 (25 with dip8)
		 * up to maxZoneNumer, the indexes zoneIdToIndex can return.
		 */
		private void init() throws Exception {

			while (!canStart) {
				try {
					sleep(100);
				} catch (InterruptedException ex) {
					throw new Exception("interrupted while waiting to start");
				}
			}
			raldabex.messageLog("commandDispatcher - started [" + serverName + " (" + me.getId() + ")]");

			if (serverAddr == null)
				sendCommand(versionReq);

			for (int i = 1; i <= maxGroupNumer; i++)
				groups.put(i, new Group(i));

			for (int i = 1; i <= 16 && i <= maxZoneNumer; i++)
				zones.put(i, new Zone(i));

			for (int i = dip8 ? 25 : 33; i <= maxZoneNumer; i++)
				zones.put(i, new Zone(i));

			for (int i = 1; i <= maxOutputNumer; i++)
				outputs.put(i, new Output(i));

			// Refreshed here so the time spent waiting for canStart does not count against
			// HEARTBEAT_TIMEOUT.
			heartbeat = System.currentTimeMillis();
			String errMsg = polling();
			if (errMsg != null) {
				throw new Exception("first polling failed: " + errMsg);
			}
			if (serverAddr != null)
				closeConnection();

			heartbeat = System.currentTimeMillis();
			// Names can only be assigned once the zone objects exist, so this runs last.
			loadIniFile();
		}

		/**
		 * Opens the outgoing TCP connection with 3 s connect and read timeouts. It does nothing
		 * when already open, so commands and polls can both call it.
		 */
		private void openConnection() throws IOException {
			if (!connectionOpen) {
				sock = new Socket();
				sock.connect(serverAddr, 3000);
				sock.setSoTimeout(3000);
				out = new DataOutputStream(sock.getOutputStream());
				in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
				connectionOpen = true;
			}
		}

		/**
		 * Each close may fail on its own without stopping the others; the 100 ms sleep can throw
		 * InterruptedException, which the callers pass on.
		 */
		private void closeConnection() throws InterruptedException {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				sock.close();
			} catch (Exception ex) {
			}
			connectionOpen = false;
			Thread.sleep(100);
		}

		/**
		 * Assigns zone names from lines of the form serverName.z<id>=<name>. With serverName
		 * "home", the line "home.z1021=Hall" gives id 1021, which zoneIdToIndex turns into index
		 * 33. Bad lines and unknown zones are logged with their line number and skipped; a missing
		 * file is only noted.
		 */
		private void loadIniFile() {

			Logger.log(Logger.Mode.EVENT, "ioMonitor - loading '" + Constants.INI_FILE + "'", serverName);

			BufferedReader br = null;

			try {

				File f = new File(Constants.INI_FILE);
				int l = 1;
				try {
					br = new BufferedReader(new FileReader(f));
				} catch (FileNotFoundException ex) {
					Logger.log(Logger.Mode.EVENT, "ioMonitor - file '" + Constants.INI_FILE + "' not found", serverName);
					return;
				}

				String line;
				while ((line = br.readLine()) != null) {
					try {
						line = line.trim();
						if (line.startsWith(serverName + ".z")) {
							String[] id_name = line.split("=");
							// The offset skips the server name, the dot and the 'z'.
							String id = id_name[0].trim().substring(serverName.length() + 2);
							int idx = zoneIdToIndex(id);
							String name = id_name[1].trim();
							Zone z = zones.get(idx);
							if (z != null)
								z.setName(name);
							else
								throw new Exception("zone not found: " + id);
						}
					} catch (Exception e) {
						Logger.log(Logger.Mode.ERROR,
								"ioMonitor - error in '" + Constants.INI_FILE + "', line " + l + ": " + e.getMessage(),
								serverName);
					}
					l++;
				}

			} catch (Exception e) {
				Logger.log(Logger.Mode.ERROR, "ioMonitor - error loading '" + Constants.INI_FILE + "'", serverName);
			} finally {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Runs the 18 status requests in a fixed order and drains the command queue after each
		 * one, so a queued command waits for at most one request. Each failure is recorded and the
		 * remaining requests still run; the result is the last failure message, or null when all
		 * succeeded. In TCP mode a failed connect returns at once.
		 */
		private String polling() throws InterruptedException {
			if (serverAddr != null) {
				try {
					openConnection();
				} catch (IOException ex) {
					return "failed to open connection: " + ex.getLocalizedMessage();
				}
			}
			String errMsg = null;
			try {
				sendCommand(checkGroupsArmed);
			} catch (IOException ex) {
				errMsg = "groups armed polling failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkGroupsAlarm);
			} catch (IOException ex) {
				errMsg = "groups alarm polling failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkGroupsReady);
			} catch (IOException ex) {
				errMsg = "groups ready polling failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkOutpouts);
			} catch (IOException ex) {
				errMsg = "outputs polling failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesAlarm1);
			} catch (IOException ex) {
				errMsg = "zones alarm polling 1 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesAlarm2);
			} catch (IOException ex) {
				errMsg = "zones alarm polling 2 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesOpen1);
			} catch (IOException ex) {
				errMsg = "zones open polling 1 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesOpen2);
			} catch (IOException ex) {
				errMsg = "zones open polling 2 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesTamper1);
			} catch (IOException ex) {
				errMsg = "zones tamper polling 1 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesTamper2);
			} catch (IOException ex) {
				errMsg = "zones tamper polling 2 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesResistance1);
			} catch (IOException ex) {
				errMsg = "zones resistance polling 1 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesResistance2);
			} catch (IOException ex) {
				errMsg = "zones resistance polling 2 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesBypassed1);
			} catch (IOException ex) {
				errMsg = "zones bypass polling 1 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesBypassed2);
			} catch (IOException ex) {
				errMsg = "zones bypass polling 2 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesMasked1);
			} catch (IOException ex) {
				errMsg = "zones mask polling 1 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesMasked2);
			} catch (IOException ex) {
				errMsg = "zones mask polling 2 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesFault1);
			} catch (IOException ex) {
				errMsg = "zones fault polling 1 failed: " + ex.getLocalizedMessage();
			}
			checkCommandsQueue(0);
			try {
				sendCommand(checkZonesFault2);
			} catch (IOException ex) {
				errMsg = "zones fault polling 2 failed: " + ex.getLocalizedMessage();
			}
			return errMsg;
		}

		private void sendCommand(byte[] cmd) throws IOException, InterruptedException {
			if (serverAddr == null)
				sendCommandCom(cmd);
			else
				sendCommandEth(cmd);
		}

		/**
		 * On TCP every command is preceded by the log-on block, whose reply must start with 0x40,
		 * while 0x39 means the PIN was refused. The command reply is read directly and passed to
		 * processBlock with no stream, so it updates state the same way as on serial; the
		 * responsesQ entry it adds is not waited on here.
		 */
		private void sendCommandEth(byte[] cmd) throws IOException {

			writeEth(logOn, out);
			byte[] resp = readEth(in);
			if (resp == null) {
				throw new IOException("no log-on ack received");
			} else if (resp[0] == 0x39) {
				throw new IOException("PIN denied");
			} else if (resp[0] != 0x40) {
				throw new IOException("log-on response error");
			}
			writeEth(cmd, out);
			resp = readEth(in);
			if (resp == null) {
				throw new IOException("no command response received");
			} else if (resp[0] == 0x39) {
				throw new IOException("nack received");
			}
			processBlock(resp, null);

		}

		/**
		 * Same log-on-then-command sequence on serial, with replies coming from the read loop
		 * through responsesQ: null means no reply after all attempts, false a 0x39 reply.
		 */
		private void sendCommandCom(byte[] cmd) throws IOException, InterruptedException {

			Boolean ack = writeAndWaitForAck(logOn);
			if (ack == null) {
				throw new IOException("no log-on ack received");
			} else if (ack == false) {
				throw new IOException("PIN denied");
			}
			ack = writeAndWaitForAck(cmd);
			if (ack == null) {
				throw new IOException("no command response received");
			} else if (ack == false) {
				throw new IOException("nack received");
			}

		}

		/**
		 * Clears any stale reply, then up to COMM_WRITE_ATTEMPTS times writes the block and waits
		 * 2 s for the read loop, returning the first reply or null. With 4 attempts that is about
		 * 8 s of waiting per block, plus write retries.
		 */
		private Boolean writeAndWaitForAck(byte[] block) throws InterruptedException, IOException {
			responsesQ.clear();
			for (int i = 0; i < Constants.COMM_WRITE_ATTEMPTS; i++) {
				writeCom(block);
				Boolean ack = responsesQ.poll(2000, TimeUnit.MILLISECONDS);
				if (ack != null)
					return ack;
			}
			return null;
		}

		/**
		 * After lowercasing, commands read prefix.function=value; "g3.armed=part" calls
		 * groupCommand("3", "armed", "part"). The first letter of the prefix picks group, zone or
		 * output. A malformed string throws inside the try and is logged; only
		 * InterruptedException is passed on, which ends the dispatcher.
		 */
		private void processCommand(String cmd) throws InterruptedException {

			Logger.log(Logger.Mode.EVENT, "commandExecutor - processing command: " + cmd, serverName);

			cmd = cmd.toLowerCase();

			try {

				String[] func_val = cmd.split("=");
				String func = func_val[0];
				String val = func_val[1];

				int dot = func.indexOf('.');
				String prefix = func.substring(0, dot);
				func = func.substring(dot + 1);

				// The connection opened here stays open until the next poll cycle closes it.
				if (serverAddr != null)
					openConnection();

				if (prefix.startsWith("g")) {
					groupCommand(prefix.substring(1), func, val);
				} else if (prefix.startsWith("z")) {
					zoneCommand(prefix.substring(1), func, val);
				} else if (prefix.startsWith("o")) {
					outputCommand(prefix.substring(1), func, val);
				} else {
					throw new Exception("unknown command");
				}

			} catch (InterruptedException ex) {
				throw ex;
			} catch (Exception e) {
				Logger.log(Logger.Mode.ERROR,
						"commandExecutor - error processing command '" + cmd + "': " + e.getLocalizedMessage(), serverName);
			}

		}

		/**
		 * Builds a 42-byte command: the 9-byte head, a 32-byte bitmap and the checksum. Outputs
		 * 1..128 use byte 7 = 0x30 with offset index-1, and 129..256 use 0x31 with offset
		 * index-129. Each bitmap byte carries four outputs, values in the low nibble and a mask in
		 * the high nibble; output 6 on gives offset 5, byte 1, bit 1, so byte 1 = 0x02 | 0x20 =
		 * 0x22.
		 */
		private void outputCommand(String idx, String func, String val) throws Exception, InterruptedException {

			if (func.equals("active")) {
				int value;
				if (val.equals("0"))
					value = 0;
				else if (val.equals("1"))
					value = 1;
				else
					throw new Exception("illegal value");

				int index = Integer.parseInt(idx);
				if (index < 1 || index > 256)
					throw new Exception("illegal index");
				if (index < 129) {
					activateOutputHead[7] = 0x30;
					index--;
				} else {
					activateOutputHead[7] = 0x31;
					index -= 129;
				}
				byte[] bitmap = new byte[32];
				int byteNum = index / 4;
				int bitNum = index % 4;
				bitmap[byteNum] = (byte) ((value << bitNum) | ((1 << bitNum) << 4));

				byte[] cmd = new byte[activateOutputHead.length + bitmap.length + 1];
				System.arraycopy(activateOutputHead, 0, cmd, 0, activateOutputHead.length);
				System.arraycopy(bitmap, 0, cmd, activateOutputHead.length, bitmap.length);
				addChecksum(cmd);

				sendCommand(cmd);

			} else {
				throw new Exception("illegal function");
			}

		}

		/**
		 * Sends a bypass change for a four-digit zone id: the first digit must be 1..4, the middle
		 * two 00..15 and the last 1..8. A first digit of 0 is accepted only with dip8 and is sent
		 * as '0'. The id characters go into bytes 4..7 and the value into byte 9 before the
		 * checksum is added.
		 */
		private void zoneCommand(String id, String func, String val) throws Exception, InterruptedException {

			if (func.equals("bypassed")) {

				if (val.equals("0")) {
					bypassZone[9] = 0x30;
				} else if (val.equals("1")) {
					bypassZone[9] = 0x31;
				} else
					throw new Exception("illegal value");

				if (id.length() != 4)
					throw new Exception("illegal id: " + id);
				int d1 = Integer.parseInt(id.substring(3));
				int d2 = Integer.parseInt(id.substring(1, 3));
				int d3 = Integer.parseInt(id.substring(0, 1));
				if (d1 < 1 || d1 > 8)
					throw new Exception("illegal id: " + id);
				if (d2 < 0 || d2 > 15)
					throw new Exception("illegal id: " + id);
				boolean zero = false;
				if (d3 < 1 || d3 > 4) {
					if (!dip8)
						throw new Exception("illegal id: " + id);
					if (d3 != 0)
						throw new Exception("illegal id: " + id);
					else
						zero = true;
				}
				bypassZone[4] = (byte) (zero ? 0x30 : id.charAt(0));
				bypassZone[5] = (byte) id.charAt(1);
				bypassZone[6] = (byte) id.charAt(2);
				bypassZone[7] = (byte) id.charAt(3);

				addChecksum(bypassZone);
				sendCommand(bypassZone);

			} else {
				throw new Exception("illegal function");
			}

		}

		/**
		 * Maps the armed values 0, tot, part, abort and force, and the reset value 1, onto byte 7
		 * of setGroup; any other value throws. A one-digit group is padded with '0', so "3" is
		 * sent as '0','3'.
		 */
		private void groupCommand(String idx, String func, String val) throws Exception, InterruptedException {

			if (func.equals("armed")) {

				if (val.equals("0"))
					setGroup[7] = 0x30;
				else if (val.equals("tot"))
					setGroup[7] = 0x31;
				else if (val.equals("part"))
					setGroup[7] = 0x32;
				else if (val.equals("abort"))
					setGroup[7] = 0x34;
				else if (val.equals("force"))
					setGroup[7] = 0x35;
				else
					throw new Exception("illegal value");

				if (idx.length() == 1) {
					setGroup[4] = 0x30;
					setGroup[5] = (byte) idx.charAt(0);
				} else {
					setGroup[4] = (byte) idx.charAt(0);
					setGroup[5] = (byte) idx.charAt(1);
				}
				addChecksum(setGroup);
				sendCommand(setGroup);

			} else if (func.equals("reset")) {

				if (val.equals("1"))
					setGroup[7] = 0x33;
				else
					throw new Exception("illegal value");

				if (idx.length() == 1) {
					setGroup[4] = 0x30;
					setGroup[5] = (byte) idx.charAt(0);
				} else {
					setGroup[4] = (byte) idx.charAt(0);
					setGroup[5] = (byte) idx.charAt(1);
				}
				addChecksum(setGroup);
				sendCommand(setGroup);

			} else {
				throw new Exception("illegal function");
			}

		}

	}

	/**
	 * Recomputes the XOR checksum, starting from 0xff, over the header and every body byte except
	 * the last, and compares it with the last byte.
	 */
	private boolean checksum(byte header, byte[] block) {
		byte sum = (byte) 0xff;
		sum ^= header;
		for (int i = 0; i < block.length - 1; i++)
			sum ^= block[i];
		if (sum == block[block.length - 1])
			return true;
		return false;
	}

	/**
	 * Writes into the last byte the XOR, starting from 0xff, of every other byte. For outgoing
	 * blocks byte 0 is the header, so this matches checksum; {0x40, 0x38, x} gets 0xff ^ 0x40 ^
	 * 0x38 = 0x87.
	 */
	private void addChecksum(byte[] block) {
		byte sum = (byte) 0xff;
		for (int i = 0; i < block.length - 1; i++)
			sum ^= block[i];
		block[block.length - 1] = sum;
	}

	/**
	 * Writes serverName.name, with or without raising events, and clears any processing indicator
	 * waiting on that name, whatever value was written.
	 */
	private void ioWrite(boolean event, String name, String value) {
		if (event)
			SystemState.ioWrite(serverName + "." + name, value);
		else
			SystemState.ioWriteNoEvents(serverName + "." + name, value);
		if (guiSupport) {
			removeWaitingProcess(name);
		}
	}

	/**
	 * Always sends the line to the security log. With guiObject it also prepends a dated,
	 * upper-case entry to logs, trims the list to logSize, publishes it as HTML divs, shows the
	 * newest event in log0 for uiUpdate to clear about 5 s later, and persists the list.
	 */
	private void securityLog(String time, String event, String details) {

		String log = "";
		if (time != null)
			log = time + " - ";
		log += event;
		if (details != null)
			log += " - " + details;

		Logger.log(Logger.Mode.SECURITY, log, serverName);

		if (!guiObject)
			return;

		logTime = System.currentTimeMillis();

		String newEntry = dateFormat.format(logTime) + " " + event;

		// Newest entries go first, so trimming at index logSize drops the oldest.
		logs.add(0, newEntry.toUpperCase());
		while (logs.size() > logSize)
			logs.remove(logSize);

		StringBuilder text = new StringBuilder();
		for (int i = 0; i < logs.size(); i++) {
			String entry = logs.get(i);
			text.append("<div style=\"padding:3px\">" + escapeHtml(entry) + "</div>");
		}

		SystemState.uiSet(serverName + ".log", "value", text.toString());
		SystemState.uiSet(serverName + ".log0", "value", event.toUpperCase());
		ioWrite(genEvents, "log0", event.toUpperCase());

		saveLogs();

	}

	/**
	 * Escapes the five HTML-special characters so panel text is shown as text inside the log
	 * markup; "A<B" becomes "A&lt;B".
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Called once per dispatcher cycle, so the flash clears between 5 s and 5 s plus one cycle
	 * after the entry. logTime starts at 0, so the first call also clears log0 once.
	 */
	private void uiUpdate() {
		if (!guiObject)
			return;
		if (logTime != -1 && System.currentTimeMillis() > logTime + 5000) {
			logTime = -1;
			SystemState.uiSet(serverName + ".log0", "value", "");
			ioWrite(genEvents, "log0", "");
		}
	}

	/**
	 * Restores the list from the Base64 of a Java-serialized Vector kept in the user variable
	 * logVar; any failure, including a missing variable, leaves an empty list sized to logSize.
	 */
	private void loadLogs() {
		ObjectInputStream ois = null;
		try {
			String s = userBase.varGet(logVar);
			if (s == null)
				logs = new Vector<String>(logSize);
			byte[] data = Base64.decodeBase64(s);
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			logs = (Vector<String>) ois.readObject();
		} catch (Exception e) {
			logs = new Vector<String>(logSize);
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Inverse of loadLogs; failures are ignored, so saving the log never fails a caller.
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

	/**
	 * Prefixes ids with the server name; the four-argument form targets a single session.
	 */
	private void uiSet(String id, String attr, String value) {
		userBase.uiSet(serverName + "." + id, attr, value);
	}

	private void uiSet(String id, String attr, String value, String session) {
		userBase.uiSet(session, serverName + "." + id, attr, value);
	}

	/**
	 * Mirrors one group's armed, alarm and ready state. The fields start at -1, so the first
	 * polled value is always published and later calls publish only changes.
	 */
	private class Group {
		private final String prefix;
		private int armed = -1;
		private int alarm = -1;
		private int ready = -1;

		public Group(int idx) {
			this.prefix = "g" + idx + ".";
			if (guiObject)
				uiSet(prefix + "alarm.label.1.blink", "blink", "true");
		}

		public void setArmed(byte val) throws Exception {
			if (armed == val)
				return;
			// The value is stored before it is checked, so an unknown value throws only the first
			// time it is seen.
			armed = val;
			switch (val) {
			// 0x30, 0x31 and 0x32 are published as "0", "tot" and "part", the same words
			// groupCommand accepts.
			case 0x30:
				ioWrite(genEvents, prefix + "armed", "0");
				if (guiObject) {
					uiSet(prefix + "armed.label.0", "visible", "true");
					uiSet(prefix + "armed.label.tot", "visible", "false");
					uiSet(prefix + "armed.label.part", "visible", "false");
				}
				break;
			case 0x31:
				ioWrite(genEvents, prefix + "armed", "tot");
				if (guiObject) {
					uiSet(prefix + "armed.label.0", "visible", "false");
					uiSet(prefix + "armed.label.tot", "visible", "true");
					uiSet(prefix + "armed.label.part", "visible", "false");
				}
				break;
			case 0x32:
				ioWrite(genEvents, prefix + "armed", "part");
				if (guiObject) {
					uiSet(prefix + "armed.label.0", "visible", "false");
					uiSet(prefix + "armed.label.tot", "visible", "false");
					uiSet(prefix + "armed.label.part", "visible", "true");
				}
				break;
			default:
				throw new Exception("unknown area armed value: " + val);
			}
		}

		public void setAlarm(byte val) throws Exception {
			if (alarm == val)
				return;
			alarm = val;
			switch (val) {
			case 0x30:
				ioWrite(genEvents, prefix + "alarm", "0");
				if (guiObject) {
					uiSet(prefix + "alarm.label.0", "visible", "true");
					uiSet(prefix + "alarm.label.1", "visible", "false");
					uiSet(prefix + "alarm.label.1.blink", "visible", "false");
					uiSet(prefix + "alarm.label.reset", "visible", "false");
				}
				break;
			case 0x31:
				ioWrite(genEvents, prefix + "alarm", "1");
				if (guiObject) {
					uiSet(prefix + "alarm.label.0", "visible", "false");
					uiSet(prefix + "alarm.label.1", "visible", "true");
					uiSet(prefix + "alarm.label.1.blink", "visible", "true");
					uiSet(prefix + "alarm.label.reset", "visible", "false");
				}
				break;
			case 0x32:
				ioWrite(genEvents, prefix + "alarm", "reset");
				if (guiObject) {
					uiSet(prefix + "alarm.label.0", "visible", "false");
					uiSet(prefix + "alarm.label.1", "visible", "false");
					uiSet(prefix + "alarm.label.1.blink", "visible", "false");
					uiSet(prefix + "alarm.label.reset", "visible", "true");
				}
				break;
			default:
				throw new Exception("unknown area alarm value: " + val);
			}
		}

		public void setReady(byte val) throws Exception {
			if (ready == val)
				return;
			ready = val;
			// Only 0x33 counts as ready; every other byte, known or not, publishes 0.
			if (val == 0x33) {
				ioWrite(genEvents, prefix + "ready", "1");
				if (guiObject) {
					uiSet(prefix + "ready.label.0", "visible", "false");
					uiSet(prefix + "ready.label.1", "visible", "true");
				}
			} else {
				ioWrite(genEvents, prefix + "ready", "0");
				if (guiObject) {
					uiSet(prefix + "ready.label.0", "visible", "true");
					uiSet(prefix + "ready.label.1", "visible", "false");
				}
			}
		}

	}

	/**
	 * Rebuilds the whole zones list widget. Zones are sorted by display name and listed only if
	 * they have a name or showAllZones is set; values are zone indexes and labels their HTML rows,
	 * both comma-joined. Does nothing before the first successful init or when no zone qualifies.
	 */
	public void updateZonesList() {
		if (!online)
			return;
		StringBuilder values = new StringBuilder();
		StringBuilder labels = new StringBuilder();
		ArrayList<Zone> set = new ArrayList<Zone>(zones.values());
		Collections.sort(set, new Comparator<Zone>() {
			public int compare(Zone z1, Zone z2) {
				return z1.getName().compareTo(z2.getName());
			}
		});
		for (Zone z : set) {
			String l = z.getListLabel();
			if (l != null) {
				values.append("," + z.idx);
				labels.append("," + l);
			}
		}
		if (values.length() > 1) {
			uiSet("zones.list", "values", values.substring(1));
			uiSet("zones.list", "labels", labels.substring(1));
		}
	}

	/**
	 * State of one zone index; id is the four-digit form users see, derived from idx as the
	 * inverse of zoneIdToIndex.
	 */
	private class Zone {

		private final int idx;
		private final String id;
		private final String prefix;
		private String name = null;
		private int bypassed = -1;
		private int alarm = -1;
		private int fault = -1;
		private int masked = -1;
		private int resistance = -1;
		private int tamper = -1;
		private int open = -1;

		/**
		 * Example: idx 33 is above 24 and becomes 17; first digit 16/128 + 1 = 1, last digit 16%8
		 * + 1 = 1, middle 16/8 = 2, giving "1021". With dip8, 9..16 become 0001..0008, and 25
		 * becomes 1011.
		 */
		public Zone(int idx) {
			this.idx = idx;
			if (dip8 && idx >= 9 && idx <= 16) {
				id = "000" + (idx - 8);
			} else {
				int i = idx;
				if (i > 24)
					i -= 16;
				int d3 = (i - 1) / 128 + 1;
				i -= 128 * (d3 - 1);
				int d1 = (i - 1) % 8 + 1;
				int d2 = (i - 1) / 8;
				this.id = d3 + (d2 < 10 ? "0" : "") + d2 + d1;
			}
			this.prefix = "z" + id + ".";
		}

		public void setName(String name) {
			this.name = name;
			if (guiZones) {
				uiSet(prefix + "name", "value", name);
				ioWrite(genEvents, prefix + "name", name);
			}
		}

		/**
		 * Falls back to the id, so sorting and labels always have a name.
		 */
		public String getName() {
			if (name != null)
				return name;
			return id;
		}

		/**
		 * Returns null for an unnamed zone unless showAllZones is set. Otherwise it returns a
		 * one-row table with the name and one icon per active condition; fault, masked and
		 * resistance share a single icon.
		 */
		public String getListLabel() {
			if (name == null && !showAllZones)
				return null;
			StringBuilder imgs = new StringBuilder();
			if (open == 1)
				imgs.append(
						"<img src=\"/$skin$/pic/galaxy/galaxy-dooropen.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			if (alarm == 1)
				imgs.append(
						"<img src=\"/$skin$/pic/galaxy/galaxy-alarm.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			if (bypassed == 1)
				imgs.append(
						"<img src=\"/$skin$/pic/galaxy/galaxy-block.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			if (tamper == 1)
				imgs.append(
						"<img src=\"/$skin$/pic/galaxy/galaxy-scissors.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			if (fault == 1 || masked == 1 || resistance == 1)
				imgs.append(
						"<img src=\"/$skin$/pic/galaxy/galaxy-alert.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			String row = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"table-layout:fixed; width:100%\">" + "<tr>";
			row += "<td><div style=\"max-width:100%; text-overflow:ellipsis; overflow:hidden; white-space:nowrap; padding-right:10px\">"
					+ getName() + "</div></td>";
			row += "<td style=\"text-align:right; width:100px; padding-right:5px\">" + imgs.toString() + "</td>";
			row += "</tr></table>";
			return row;
		}

		/**
		 * A 1 raises the global warning, and a 0 lets checkZones decide whether any zone still
		 * holds a warning condition. Sessions with this zone open get the combined
		 * fault/masked/resistance label, and the zone list is rebuilt.
		 */
		public void setFault(int val) {
			if (fault == val)
				return;
			fault = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "fault", "0");
				if (guiZones) {
					uiSet(prefix + "fault.label.0", "visible", "true");
					uiSet(prefix + "fault.label.1", "visible", "false");
				}
				checkZones();
			} else {
				ioWrite(genEvents, prefix + "fault", "1");
				if (guiZones) {
					uiSet(prefix + "fault.label.0", "visible", "false");
					uiSet(prefix + "fault.label.1", "visible", "true");
				}
				setWarning(true);
			}
			if (guiObject) {
				Vector<String> s = zoneSessions.get(id);
				if (s != null) {
					for (String session : s)
						uiSet("zone.sel.warning.label", "visible", Boolean.toString(fault == 1 || masked == 1 || resistance == 1),
								session);
				}
				updateZonesList();
			}
		}

		/**
		 * Same warning handling as setFault, sharing its combined selection label.
		 */
		public void setMasked(int val) {
			if (masked == val)
				return;
			masked = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "masked", "0");
				if (guiZones) {
					uiSet(prefix + "masked.label.0", "visible", "true");
					uiSet(prefix + "masked.label.1", "visible", "false");
				}
				checkZones();
			} else {
				ioWrite(genEvents, prefix + "masked", "1");
				if (guiZones) {
					uiSet(prefix + "masked.label.0", "visible", "false");
					uiSet(prefix + "masked.label.1", "visible", "true");
				}
				setWarning(true);
			}
			if (guiObject) {
				Vector<String> s = zoneSessions.get(id);
				if (s != null) {
					for (String session : s)
						uiSet("zone.sel.warning.label", "visible", Boolean.toString(fault == 1 || masked == 1 || resistance == 1),
								session);
				}
				updateZonesList();
			}
		}

		/**
		 * Same warning handling as setFault, sharing its combined selection label.
		 */
		public void setResistance(int val) {
			if (resistance == val)
				return;
			resistance = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "resistance", "0");
				if (guiZones) {
					uiSet(prefix + "resistance.label.0", "visible", "true");
					uiSet(prefix + "resistance.label.1", "visible", "false");
				}
				checkZones();
			} else {
				ioWrite(genEvents, prefix + "resistance", "1");
				if (guiZones) {
					uiSet(prefix + "resistance.label.0", "visible", "false");
					uiSet(prefix + "resistance.label.1", "visible", "true");
				}
				setWarning(true);
			}
			if (guiObject) {
				Vector<String> s = zoneSessions.get(id);
				if (s != null) {
					for (String session : s)
						uiSet("zone.sel.warning.label", "visible", Boolean.toString(fault == 1 || masked == 1 || resistance == 1),
								session);
				}
				updateZonesList();
			}
		}

		/**
		 * Tamper also feeds the global warning, but the selection panel shows it on its own label
		 * rather than the combined one.
		 */
		public void setTamper(int val) {
			if (tamper == val)
				return;
			tamper = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "tamper", "0");
				if (guiZones) {
					uiSet(prefix + "tamper.label.0", "visible", "true");
					uiSet(prefix + "tamper.label.1", "visible", "false");
				}
				checkZones();
			} else {
				ioWrite(genEvents, prefix + "tamper", "1");
				if (guiZones) {
					uiSet(prefix + "tamper.label.0", "visible", "false");
					uiSet(prefix + "tamper.label.1", "visible", "true");
				}
				setWarning(true);
			}
			if (guiObject) {
				Vector<String> s = zoneSessions.get(id);
				if (s != null) {
					for (String session : s)
						uiSet("zone.sel.tamper.label", "visible", Boolean.toString(tamper == 1), session);
				}
				updateZonesList();
			}
		}

		/**
		 * Open, alarm and bypass changes never touch the global warning; they only update labels,
		 * open selection panels and the list.
		 */
		public void setOpen(int val) {
			if (open == val)
				return;
			open = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "open", "0");
				if (guiZones) {
					uiSet(prefix + "open.label.0", "visible", "true");
					uiSet(prefix + "open.label.1", "visible", "false");
				}
			} else {
				ioWrite(genEvents, prefix + "open", "1");
				if (guiZones) {
					uiSet(prefix + "open.label.0", "visible", "false");
					uiSet(prefix + "open.label.1", "visible", "true");
				}
			}
			if (guiObject) {
				Vector<String> s = zoneSessions.get(id);
				if (s != null) {
					for (String session : s)
						uiSet("zone.sel.open.label", "visible", Boolean.toString(open == 1), session);
				}
				updateZonesList();
			}
		}

		public void setAlarm(int val) {
			if (alarm == val)
				return;
			alarm = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "alarm", "0");
				if (guiZones) {
					uiSet(prefix + "alarm.label.0", "visible", "true");
					uiSet(prefix + "alarm.label.1", "visible", "false");
				}
			} else {
				ioWrite(genEvents, prefix + "alarm", "1");
				if (guiZones) {
					uiSet(prefix + "alarm.label.1", "visible", "true");
					uiSet(prefix + "alarm.label.0", "visible", "false");
				}
			}
			if (guiObject) {
				Vector<String> s = zoneSessions.get(id);
				if (s != null) {
					for (String session : s)
						uiSet("zone.sel.alarm.label", "visible", Boolean.toString(alarm == 1), session);
				}
				updateZonesList();
			}
		}

		public void setBypassed(int val) {
			if (bypassed == val)
				return;
			bypassed = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "bypassed", "0");
				if (guiZones) {
					uiSet(prefix + "bypassed.label.0", "visible", "true");
					uiSet(prefix + "bypassed.label.1", "visible", "false");
				}
			} else {
				ioWrite(genEvents, prefix + "bypassed", "1");
				if (guiZones) {
					uiSet(prefix + "bypassed.label.0", "visible", "false");
					uiSet(prefix + "bypassed.label.1", "visible", "true");
				}
			}
			if (guiObject) {
				Vector<String> s = zoneSessions.get(id);
				if (s != null) {
					for (String session : s)
						uiSet("zone.sel.bypassed.label", "visible", Boolean.toString(bypassed == 1), session);
				}
				updateZonesList();
			}
		}

	}

	/**
	 * Mirrors one output's active state, starting at -1 so the first polled value is always
	 * published.
	 */
	private class Output {
		final private String prefix;
		private int active = -1;

		public Output(int idx) {
			this.prefix = "o" + idx + ".";
		}

		public void setActive(int val) {
			if (active == val)
				return;
			active = val;
			if (val == 0) {
				ioWrite(genEvents, prefix + "active", "0");
				if (guiOutputs) {
					uiSet(prefix + "active.label.0", "visible", "true");
					uiSet(prefix + "active.label.1", "visible", "false");
				}
			} else {
				ioWrite(genEvents, prefix + "active", "1");
				if (guiOutputs) {
					uiSet(prefix + "active.label.0", "visible", "false");
					uiSet(prefix + "active.label.1", "visible", "true");
				}
			}
		}

	}

	/**
	 * Clears the global warning only when no zone has fault, masked, resistance or tamper at 1; a
	 * value of -1, never polled yet, counts as clear.
	 */
	private void checkZones() {
		for (Zone z : zones.values()) {
			if (z.fault == 1 || z.masked == 1 || z.resistance == 1 || z.tamper == 1)
				return;
		}
		setWarning(false);
	}

	/**
	 * Examples: 1011 gives 9, 1021 gives 17 + 16 = 33, and 4158 gives 512 + 16 = 528; indexes
	 * above 16 are shifted by 16, leaving 17..32 unused. With dip8, 0001..0008 map to 9..16 and
	 * 1011..1018 to 25..32 before the general rule applies. Any id that is not four digits, or has
	 * a digit out of range, throws.
	 */
	private int zoneIdToIndex(String id) throws Exception {
		if (id.length() != 4)
			throw new Exception("illegal id: " + id);
		if (dip8) {
			int idInt = Integer.parseInt(id);
			if (idInt >= 1 && idInt <= 8)
				return idInt + 8;
			if (idInt >= 1011 && idInt <= 1018)
				return idInt - 986;
		}
		int d1 = Integer.parseInt(id.substring(3));
		int d2 = Integer.parseInt(id.substring(1, 3));
		int d3 = Integer.parseInt(id.substring(0, 1));
		if (d1 < 1 || d1 > 8)
			throw new Exception("illegal id: " + id);
		if (d2 < 0 || d2 > 15)
			throw new Exception("illegal id: " + id);
		if (d3 < 1 || d3 > 4)
			throw new Exception("illegal id: " + id);
		int idx = (d3 - 1) * 8 * 16 + d2 * 8 + d1;
		if (idx > 16)
			idx += 16;
		return idx;
	}

	/**
	 * True when any GUI option is set; it gates keypad handling and the clearing of processing
	 * indicators.
	 */
	private boolean guiSupport;

	/**
	 * Publishes the warning state whenever called; callers decide when, and nothing suppresses
	 * repeated writes of the same value.
	 */
	private void setWarning(boolean warning) {
		if (warning) {
			ioWrite(genEvents, "warning", "1");
			if (guiObject) {
				uiSet("warning.label.0", "visible", "false");
				uiSet("warning.label.1", "visible", "true");
			}
		} else {
			ioWrite(genEvents, "warning", "0");
			if (guiObject) {
				uiSet("warning.label.0", "visible", "true");
				uiSet("warning.label.1", "visible", "false");
			}
		}
	}

	/**
	 * Fields parsed from an event header block; any field left null is omitted from the logged
	 * details.
	 */
	private class Event {
		String code;
		String time;
		Integer group;
		Integer zone;
		Integer user;
		String userName;
		Integer peripheral;
	}

	/**
	 * Handles a UI action id of the form name.value, split at the last dot. "zones.list.<index>"
	 * opens a zone in the session's selection panel and subscribes the session to its changes;
	 * "zone.sel.close", "zone.sel.bypass" and "zone.sel.unbypass" act on the open zone. Anything
	 * else is written with SystemState.ioSet, and the session waits for the matching state.
	 * Returns null on error, otherwise an empty string.
	 */
	public String keypad(String session, String userId, String id) {

		if (guiSupport) {
			Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id, serverName);

			try {

				int val_idx = id.lastIndexOf('.');
				String name = id.substring(0, val_idx);
				String value = id.substring(val_idx + 1);

				if (guiObject && name.equals("zones.list")) {
					Zone z = zones.get(Integer.parseInt(value));
					if (z != null) {
						uiSet("zone.sel.cont", "visible", "true", session);
						uiSet("zone.sel.id", "value", z.id, session);
						uiSet("zone.sel.name", "value", z.getName(), session);
						uiSet("zone.sel.open.label", "visible", Boolean.toString(z.open == 1), session);
						uiSet("zone.sel.alarm.label", "visible", Boolean.toString(z.alarm == 1), session);
						uiSet("zone.sel.bypassed.label", "visible", Boolean.toString(z.bypassed == 1), session);
						uiSet("zone.sel.tamper.label", "visible", Boolean.toString(z.tamper == 1), session);
						uiSet("zone.sel.warning.label", "visible",
								Boolean.toString(z.fault == 1 || z.masked == 1 || z.resistance == 1), session);
						Vector<String> s = zoneSessions.get(z.id);
						if (s == null)
							s = new Vector<String>();
						s.add(session);
						zoneSessions.put(z.id, s);
					}
				} else if (guiObject && name.equals("zone.sel")) {
					if (value.equals("close")) {
						// The open zone's id is read back from this session's own UI value, so
						// close, bypass and unbypass act on what that session selected.
						String currId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
						uiSet("zone.sel.id", "value", "", session);
						uiSet("zone.sel.cont", "visible", "false", session);
						uiSet("zone.sel.name", "value", "--", session);
						if (currId != null) {
							Vector<String> s = zoneSessions.get(currId);
							if (s != null) {
								s.remove(session);
								if (s.isEmpty()) {
									zoneSessions.remove(currId);
								}
							}
						}
					} else if (value.equals("bypass")) {
						String zoneId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
						if (zoneId != null && !zoneId.equals("")) {
							String cmd = "z" + zoneId + ".bypassed";
							SystemState.ioSet(serverName + "." + cmd, "1");
							addWaitingProcess(cmd, "1", session);
						}
					} else if (value.equals("unbypass")) {
						String zoneId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
						if (zoneId != null && !zoneId.equals("")) {
							String cmd = "z" + zoneId + ".bypassed";
							SystemState.ioSet(serverName + "." + cmd, "0");
							addWaitingProcess(cmd, "0", session);
						}
					}
				} else {
					SystemState.ioSet(serverName + "." + name, value);
					// For "g2.reset" the last 5 letters are cut off, and the session waits for
					// "g2.alarm" to become 0.
					if (name.endsWith(".reset"))
						addWaitingProcess(name.substring(0, name.length() - 5) + "alarm", "0", session);
					else
						addWaitingProcess(name, value, session);
				}

			} catch (Exception e) {
				Logger.log(Logger.Mode.ERROR, "keypad - error processing command '" + id + "': " + e.getLocalizedMessage(),
						serverName);
				return null;
			}
		}
		return "";
	}

	/**
	 * Shows no indicator when the state already has the requested value, because the setters write
	 * only on change and nothing would clear it.
	 */
	private void addWaitingProcess(String cmd, String value, String session) {
		if (userBase.ioGet(serverName + "." + cmd).equals(value))
			return;
		uiSet("command.processing", "visible", "true", session);
		Vector<String> s = waitingProcesses.get(cmd);
		if (s == null)
			s = new Vector<String>();
		s.add(session);
		waitingProcesses.put(cmd, s);
	}

	/**
	 * Hides the indicator in every waiting session and forgets them, so each wait ends at the
	 * first write of that name.
	 */
	private void removeWaitingProcess(String cmd) {
		Vector<String> s = waitingProcesses.get(cmd);
		if (s != null) {
			for (String session : s) {
				uiSet("command.processing", "visible", "false", session);
			}
			waitingProcesses.remove(cmd);
		}
	}

	/**
	 * Hex dump, only when the dump option is on: each byte becomes two digits through 0x100 | b
	 * with the leading 1 dropped, so 0x0a prints "0a". The log-on block is recognised by array
	 * identity and replaced with a marker, so the PIN stays out of the log.
	 */
	private void printBytes(String prefix, Byte header, byte[] bytes) {
		if (!dumpBytes)
			return;
		StringBuilder sb = new StringBuilder(prefix);
		if (header != null)
			sb.append(Integer.toHexString(0x100 | (0xff & header.byteValue())).substring(1)).append(" ");
		if (bytes == logOn) {
			// the log-on block carries the PIN
			sb.append("[log-on, PIN hidden]");
		} else {
			for (int i = 0; i < bytes.length; i++) {
				sb.append(Integer.toHexString(0x100 | (0xff & bytes[i])).substring(1)).append(" ");
			}
		}
		Logger.log(Logger.Mode.EVENT, sb.toString(), serverName + " (" + me.getId() + ")");
	}

	/**
	 * Routes messages by mode: LOG and ERROR always, EVENT when events or verbose logging is on,
	 * VERBOSE only with verbose logging, and SECURITY to the security log with the server name in
	 * front.
	 */
	private static abstract class Logger {

		private enum Mode {
			LOG, EVENT, VERBOSE, ERROR, SECURITY;
		}

		static void log(Mode m, String msg, String serverName) {

			switch (m) {
			case LOG:
				raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case EVENT:
				if (Configuration.eventsLog || Configuration.verboseLog)
					raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case VERBOSE:
				if (Configuration.verboseLog)
					raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case ERROR:
				raldabex.errorLog(msg + " [" + serverName + "]");
				break;
			case SECURITY:
				raldabex.securityLog(serverName + " - " + msg);
			}

		}

	}

	/**
	 * The ioMonitor passed to monitor: its quit flag stops both loops, its heartbeat is refreshed
	 * by the read loop, and its id labels log lines.
	 */
	private ioMonitor me;

	public static final String[] WebObjects = { "galaxy" };

}
