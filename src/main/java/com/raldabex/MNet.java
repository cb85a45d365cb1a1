/*
 * Keeps one device server's units in step with SystemState by posting XML get and set requests
 * over short-lived sockets. monitor discovers units and groups, sizes the per-group and
 * per-address caches from them, builds the two poll requests once, and then loops. Each round
 * drains the ioqtx command queue through processCommand, commandExecutor, a formatSystem*Request
 * builder and httpPostRead, then polls status and errors and feeds each reply element to
 * manageStatus or manageErrorStatus. Those compare against the caches and publish only changes
 * through ioWrite, which also drives uiSet or uiSetEC for the display. keypad, the public entry
 * point for UI keys, turns key ids into ioSet calls, some delayed through GuiCmd threads that read
 * the same caches, so it depends on monitor having allocated them.
 */
package com.raldabex;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MNet {
	
	
	/**
	 * Compared against lastCheck in the polling loop: every 900000 ms, even when polls succeed,
	 * the units and groups are discovered again and compared with the ones the caches were sized
	 * from.
	 */
	private  static final int CONFIGURATION_CHECK_PERIOD = 1000*60*15; // 0.25 hour
	
	private String serverName;
	/**
	 * Target of every httpPostRead connection, copied from Configuration at the start of monitor.
	 */
	private InetSocketAddress serverSocket;
	/**
	 * Queue of text commands such as "g3.temp=24" or "ec1.g5.power=1"; monitor blocks on it
	 * between polls and drains it completely before each poll.
	 */
	private ArrayBlockingQueue<String> ioqtx;
	
	/**
	 * When false, uiSet and uiSetEC do nothing and monitor skips the PluginsWrapper registration;
	 * set by the "gui" option.
	 */
	private boolean guiSupport = true;
	/**
	 * Milliseconds the loop waits on ioqtx before polling. The "pollinterval" option is given in
	 * seconds, so pollinterval=30 becomes 30000.
	 */
	private long pollInterval = 20000;
	/**
	 * Chooses between SystemState.ioWrite and ioWriteNoEvents in ioWrite. The option only governs
	 * the writes of the first poll, because monitor forces it to true once that poll succeeds.
	 */
	private boolean startupEvents = false;
	/**
	 * Set by the "ec" option, 0 to 3. Zero selects flat names such as g5 and a12 and row 0 of
	 * every cache; a value n selects names prefixed ec1 to ecn and rows 1 to n.
	 */
	private int expContr = 0;
	
	/**
	 * -1 before the first poll, 1 after a successful first poll, 0 once offline has been written.
	 */
	private int online = -1;
	/**
	 * Last system power written: -1 unknown, 1 as soon as any group reports Drive ON, 0 once a
	 * whole status reply has no group on.
	 */
	private int sysPower = -1;
	/**
	 * Same -1/0/1 cache per ec, sized expContr+1 so it is indexed by the ec number directly.
	 */
	private int[] ecPower;
	/**
	 * Per-group caches indexed [ec][group-1] and sized by the highest discovered group. Each holds
	 * the last value published through ioWrite, so manageStatus writes only changes; -1 and ""
	 * mean not seen yet. They also supply the base for relative commands (up, down, sw) and the
	 * mode for temperature limits.
	 */
	private int[][] power;
	private String[][]mode;
	private String[][] temp;
	private String[][] inletTemp;
	private String[][] airDirection;
	private String[][] fanSpeed;
	private String[][] ventilation;
	private int[][] filterSign;
	private int[][] errorSign;
	private int[][] remoCon;
	/**
	 * The four item caches hold 1 for CHK_ON and 0 for CHK_OFF or RemoCon PERMIT; the prohibit
	 * request builders read the other three to decide whether RemoCon PERMIT may be sent.
	 */
	private int[][] driveItem;
	private int[][] modeItem;
	private int[][] setTempItem;
	private int[][] filterItem;
	/**
	 * Indexed [ec][address] and sized highest address plus one, because addresses start at 0.
	 * Holds "" before the first error poll, "0" for no error, or an alarm code string.
	 */
	private String[][] error;
	/**
	 * Starts at -1 so the first error reply always publishes system.error, whichever way it goes.
	 */
	private int systemError = -1;
	/**
	 * Discovered group numbers per ec, keyed by the ec number as a string, "0" when expContr is 0.
	 */
	private HashMap<String, Vector<String>> groups;
	/**
	 * Time of the last request sent; httpPostRead sleeps so that sends are at least 1000 ms apart.
	 */
	private long lastHttpCmd;
	/**
	 * Built once from the discovered groups and addresses and re-sent at every poll; null means a
	 * discovered number was out of range, and monitor quits.
	 */
	private String getStatusRqst;
	private String getErrorRqst;

	/**
	 * Maps a function name such as "g5.temp" to the GuiCmd thread still pending for it, so a newer
	 * keypad press for the same function can interrupt the older one.
	 */
	private HashMap<String, GuiCmd> guiCmdsQueue = new HashMap<String, GuiCmd>();
	
	// xml headers
	private static final String setRequestXMLHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Packet>\r\n<Command>setRequest</Command>\r\n<DatabaseManager>";
	/**
	 * Header and tail wrap every request body: get requests ask with "*" attribute values, set
	 * requests carry new values. Replies are expected in the same envelope with a getResponse
	 * command, which discovery and both response parsers check.
	 */
	private static final String getRequestXMLHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Packet>\r\n<Command>getRequest</Command>\r\n<DatabaseManager>";
	private static final String XMLTail = "</DatabaseManager>\r\n</Packet>";
	
	
	/**
	 * Runs the whole life of one served device on the calling thread and returns only when me.quit
	 * is set. It reads options, fires startup events, discovers units, sizes and resets the
	 * caches, builds the poll requests and does a first poll, then alternates command handling and
	 * polling, refreshing me.heartbeat after each fully successful round.
	 */
	@SuppressWarnings("unchecked")
	void monitor(int ioIndex, ioMonitor me) {
		// The device stays marked not initialized until the first poll succeeds.
		SystemState.ioServersInitializedSet(ioIndex, false);
		
		// load served device info
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		serverSocket = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		
		// retrieve ioServerOptions
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma-separated name=value pairs, trimmed and lowercased; a name without "="
		// counts as "true". For example "gui=false, pollinterval=10, ec=2" gives guiSupport false,
		// pollInterval 10000 and expContr 2. Unknown names are ignored silently; bad values are
		// logged and the default kept.
		for (int i=0; i<sa.length; i++) {
			String[] sb = sa[i].split("=");
			if (sb.length >= 1) {
				String param = sb[0].trim().toLowerCase();
				String value = (sb.length == 1) ? "true" : sb[1].trim().toLowerCase();
				
				if (param.equalsIgnoreCase("gui")) {
					if (value.equalsIgnoreCase("true")) guiSupport = true;
					else if (value.equalsIgnoreCase("false")) guiSupport = false;
					else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
				} else if (param.equalsIgnoreCase("pollinterval")) {
					try {
						// Seconds become milliseconds. Zero or negative restores the 20000 default
						// and jumps to the log through the catch, as a non-numeric value does.
						pollInterval = Integer.parseInt(value) * 1000;
						if (pollInterval < 1) {
							pollInterval = 20000;
							throw new Exception();
						}
					} catch (Exception e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
					}
				} else if (param.equalsIgnoreCase("startupevents")) {
					if (value.equalsIgnoreCase("true")) startupEvents = true;
					else if (value.equalsIgnoreCase("false")) startupEvents = false;
					else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
				} else if (param.equalsIgnoreCase("ec")) {
					try {
						// Values outside 0 to 3 reset expContr to 0 before the log entry.
						expContr = Integer.parseInt(value);
						if (expContr < 0 || expContr > 3) {
							expContr = 0;
							throw new Exception();
						}
					} catch (Exception e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ec ignored");
					}
				}
			}
		}
		
		// optional user event
		try { userCode.IOStartupEvent(ioIndex); }
		catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		// Event names are "IOSTART" for index 0 and "IOSTART" followed by the index otherwise, for
		// example IOSTART2, plus one with the server name appended.
		if (ioIndex > 0) events.eventsExec("IOSTART"+ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART"+serverName, 0, 0, null);
		
		// register command executers
		if (guiSupport) PluginsWrapper.register(serverName, 15, this);
		
		// building system groups list
		HashMap<String, Vector<String>> addresses = new HashMap<String, Vector<String>>();
		groups = new HashMap<String, Vector<String>>();
		
		// A key is created for every number 0 to expContr, so with ec addressing key "0" exists
		// but stays empty and row 0 of the caches is allocated but not read by the ec loops.
		for (int i=0; i<=expContr; i++) {
			addresses.put(new StringBuilder().append(i).toString(), new Vector<String>(251));
			groups.put(new StringBuilder().append(i).toString(), new Vector<String>(50));
		}
		
		// Discovery logs each unit only when verbose or events logging is on. If it fails,
		// allocation is skipped and quit is set, so the loop never starts with null caches.
		if (getSystemConfiguration(expContr, addresses, groups, (Configuration.verboseLog || Configuration.eventsLog))) {
			
			ecPower = new int[expContr+1];
			
			// Caches are sized from the highest numbers seen, not from counts: groups {1, 3, 7}
			// give rows of length 7 indexed by group-1, and addresses up to 12 give rows of length
			// 13 indexed by address.
			int maxGroup = getMaxValue(groups);
			int maxAddr = getMaxValue(addresses);
			power = new int[expContr+1][maxGroup];
			mode = new String[expContr+1][maxGroup];
			temp = new String[expContr+1][maxGroup];
			inletTemp = new String[expContr+1][maxGroup];
			airDirection = new String[expContr+1][maxGroup];
			fanSpeed = new String[expContr+1][maxGroup];
			ventilation = new String[expContr+1][maxGroup];
			filterSign = new int[expContr+1][maxGroup];
			errorSign = new int[expContr+1][maxGroup];
			remoCon = new int[expContr+1][maxGroup];
			driveItem = new int[expContr+1][maxGroup];
			modeItem = new int[expContr+1][maxGroup];
			setTempItem = new int[expContr+1][maxGroup];
			filterItem = new int[expContr+1][maxGroup];
			error = new String[expContr+1][maxAddr+1];

			
			// init global variables
			for (int ec=0; ec<=expContr; ec++) {
				// Every cache starts at -1 or "", values no reply produces for a group that is on,
				// so the first poll publishes every value it reads.
				ecPower[ec] = -1;
				for (int i=0; i<maxGroup; i++) {
					power[ec][i] = -1;
					mode[ec][i] = "";
					temp[ec][i] = "";
					inletTemp[ec][i] = "";
					airDirection[ec][i] = "";
					fanSpeed[ec][i] = "";
					ventilation[ec][i] = "";
					filterSign[ec][i] = -1;
					errorSign[ec][i] = -1;
					remoCon[ec][i] = -1;
					driveItem[ec][i] = -1;
					modeItem[ec][i] = -1;
					setTempItem[ec][i] = -1;
					filterItem[ec][i] = -1;
				}
				for (int i=0; i<maxAddr+1; i++) error[ec][i] = "";
			}
			
			// init xml requests
			getStatusRqst = formatStatusRequest(groups);
			getErrorRqst = formatErrorRequest(addresses);
			
			// A null request means a discovered group outside 1-50 or address outside 0-250, or a
			// non-numeric one.
			if (getStatusRqst==null || getErrorRqst==null) me.quit = true;
			
		} else {
			me.quit = true;
		}

		// declare local variables
		long lastCheck;
		
		// init heartbeat
		lastCheck = me.heartbeat = System.currentTimeMillis();
		
		// raw 1st polling
		if (!me.quit) {
			try {
				// The first poll is all or nothing: any failed request or parse sets quit here
				// instead of entering the retry and configuration checks of the loop.
				if (!polling()) throw new Exception();
				
				// if connected, go with events
				SystemState.ioServersInitializedSet(ioIndex, true);
				ioWrite(true, "connection", "online");
				online = 1;
				// From here on ioWrite always uses SystemState.ioWrite, so every later change
				// raises events whatever the option said.
				startupEvents = true;
			} catch (Exception e) {
				me.quit = true;
			}
		}
		
		// start thread loop
		boolean ok = true;
		String cmd = null;
		me.heartbeat = System.currentTimeMillis();

		// polling loop
		int fastLoops = 0;
		while (!me.quit) {
			try {
				// wait for a command
				if ((cmd = ioqtx.poll((fastLoops>0 ? 0 : pollInterval), TimeUnit.MILLISECONDS)) != null) {
					// execute commands, if any
					do {
						// All queued commands run before the next poll; a failure marks the round
						// as failed but the remaining commands still run.
						if (!processCommand(cmd)) ok = false;
					} while ((cmd = ioqtx.poll()) != null);
					fastLoops = 3;
				}
				fastLoops--;
				
				// periodic polling
				if (!polling()) ok = false;
				
				// on failure, check that the system configuration is unchanged
				if (ok) {
					me.heartbeat = System.currentTimeMillis();
				} else {
					// A failed round is not just retried: units are discovered again, and if that
					// fails or finds a different set from the one the caches were sized for, the
					// loop ends. Otherwise the next round tries again, with the heartbeat left
					// stale.
					if (!checkSystemConfiguration(expContr, addresses, groups)) me.quit = true;
				}
				// Reset so a failure only affects its own round.
				ok = true;
				
				// check system configuration every CONFIGURATION_CHECK_PERIOD
				if (System.currentTimeMillis() > lastCheck + CONFIGURATION_CHECK_PERIOD) {
					lastCheck = System.currentTimeMillis();
					// The periodic rediscovery also ends the loop when units were added, removed
					// or regrouped, because the cache sizes and the prebuilt requests come from
					// the old set.
					if (!checkSystemConfiguration(expContr, addresses, groups)) me.quit = true;
				}
				
				
			} catch (Exception e) {
				// close on exception
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e);
				// Any exception, including IOExceptions from httpPostRead during polling, ends the
				// loop.
				me.quit = true;
			}
		}
		
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		
		// set offline values (if not already done)
		if (online!=0) {
			// Offline is published once; online is still -1 if the first poll failed, so that case
			// also publishes offline.
			online = 0;
			SystemState.ioServersInitializedSet(ioIndex, false);
			ioWrite(true, "connection", "offline");
		}
	}
	
	
	/**
	 * Splits one queued command into ec, address, function and value for commandExecutor. Returns
	 * false on a failed command, which makes monitor recheck the configuration.
	 */
	private boolean processCommand(String cmd) {
		try {
			boolean ok = true;
			// The ec form is recognised only when expContr > 0; otherwise a command starting with
			// "ec" goes through the flat form below.
			if (expContr > 0 && cmd.startsWith("ec")) {
				int ecPointIdx = cmd.indexOf('.');
				int gPointIdx = -1;
				// A 'g' right after the first dot means a group is named: "ec1.g5.power=1" splits
				// into ec1, g5, power and 1, while "ec2.power=0" gives ec2, no address, power and
				// 0.
				if (cmd.toLowerCase().charAt(ecPointIdx+1) == 'g') gPointIdx = cmd.indexOf('.', ecPointIdx+1);
				int equalidx = cmd.indexOf('=');
				if (gPointIdx != -1) {
					if (!commandExecutor(groups, cmd.substring(0, ecPointIdx), cmd.substring(ecPointIdx+1, gPointIdx), cmd.substring(gPointIdx+1, equalidx), cmd.substring(equalidx+1))) ok = false;
				} else {
					if (!commandExecutor(groups, cmd.substring(0, ecPointIdx), null, cmd.substring(ecPointIdx+1, equalidx), cmd.substring(equalidx+1))) ok = false;
				}
			} else {
				// Flat form: the text before the first dot is the address and the rest up to '='
				// is the function, so "g3.prohibit.drive=sw" gives g3, prohibit.drive and sw, and
				// "system.power=1" targets every group.
				int pointidx = cmd.indexOf('.');
				int equalidx = cmd.indexOf('=', pointidx);
				if (!commandExecutor(groups, null, cmd.substring(0, pointidx), cmd.substring(pointidx+1, equalidx), cmd.substring(equalidx+1))) ok = false;
			}
			return ok;
		} catch (Exception e) {
			// A missing dot or '=' makes substring throw, which lands here and counts as a failed
			// command.
			raldabex.errorLog("commandExecutor - error processing command '" + cmd + "' [" + serverName + "] - " + e);
			return false;
		}
	}


	/**
	 * Sends the prebuilt status request and then the error request; both are attempted even if the
	 * first fails, and httpPostRead keeps them at least a second apart. A refused reply or parse
	 * error returns false, while an IOException propagates to monitor and ends its loop.
	 */
	private boolean polling() throws IOException {
		boolean ok = true; 
		
		// request n read
		StringBuffer rsp = httpPostRead(getStatusRqst);
		if (rsp != null){
			if (!processStatusResponse(rsp.toString())) ok = false;
		} else {
			ok = false;
		}
		
		// request n read
		rsp = httpPostRead(getErrorRqst);
		if (rsp != null){
			if (!processErrorResponse(rsp.toString())) ok = false;
		} else {
			ok = false;
		}
		
		return ok;
		
	}

	/**
	 * Translates a dotted key id from the UI into commands and returns an empty string on every
	 * path. Flat ids look like "g5.temp.up" or "system.power.on"; with expContr > 0 they look like
	 * "ec1.g5.temp.up", "ec2.power.on" or "system.power.on". Group temperature, air direction and
	 * fan speed go through GuiCmd threads for immediate feedback; everything else goes straight to
	 * ioSet.
	 */
	@SuppressWarnings("unused")
	public String keypad(String id) {
		id = id.toLowerCase();
		String[] keySp = id.split("\\.");
		if (keySp.length >= 3) {
			int G = 0;
			int EC = 0;
			int gIdx = 0;
			// With ec addressing a group, if any, is the second part. Ids not starting with "ec"
			// keep EC at 0, so "system.power.on" still reaches the power branch as system.power,
			// and "ec2.power.on" reaches it as ec2.power.
			if (expContr > 0) {
				if (keySp[0].startsWith("ec")) {
					try{
						EC = Integer.parseInt(keySp[0].substring(2));
					} catch (Exception e) {
						return "";
					}
					if (EC < 1 || EC > 3) return "";
				}
				gIdx = 1;
			}
			if (keySp[gIdx].startsWith("g")) {
				try{
					G = Integer.parseInt(keySp[gIdx].substring(1));
				} catch (Exception e) {
					return "";
				}
				if (G < 1 || G > 50) return "";
				// Joins the ec and group parts and shifts the rest left, leaving a null last slot:
				// "ec1.g5.prohibit.drive" becomes ["ec1.g5", "prohibit", "drive", null], the same
				// shape as a flat id. The null is why the prohibit branch checks keySp[3] != null.
				if (gIdx == 1) {
					keySp[0] = keySp[0] + "." + keySp[1];
					for (int i=2; i<keySp.length; i++) keySp[i-1] = keySp[i];
					keySp[keySp.length-1] = null;
				}
			} else if (!keySp[0].equals("system") && expContr == 0) {
				return "";
			}
			// Power maps on and off to 1 and 0; mode, ventilation and reset pass the third part
			// unchanged. Temperature, air direction and fan speed for a group (G > 0) are queued
			// with index G-1, while system and ec ids go to ioSet as given, leaving up and down to
			// commandExecutor.
			if (keySp[1].equals("power")) {
				// power
				if(keySp[2].equals("on")) ioSet(keySp[0] + ".power", "1");
				else if (keySp[2].equals("off")) ioSet(keySp[0] + ".power", "0");
			} else if (keySp[1].equals("mode")) {
				// mode
				ioSet(keySp[0] + ".mode", keySp[2]);
			} else if (keySp[1].equals("temp")) {
				// temp
				if (G > 0) queueTempCommand(keySp[0] + ".temp", keySp[2], EC, G-1);
				else ioSet(keySp[0] + ".temp", keySp[2]);
			} else if (keySp[1].equals("airdirection")) {
				// airdirection
				if (G > 0) queueAirdirCommand(keySp[0] + ".airdirection", keySp[2], EC, G-1);
				else ioSet(keySp[0] + ".airdirection", keySp[2]);
			} else if (keySp[1].equals("fanspeed")) {
				// fanspeed
				if (G > 0) queueFanspeedCommand(keySp[0] + ".fanspeed", keySp[2], EC, G-1);
				else ioSet(keySp[0] + ".fanspeed", keySp[2]);
			} else if (keySp[1].equals("ventilation")) {
				// ventilation
				ioSet(keySp[0] + ".ventilation", keySp[2]);
			} else if (keySp[1].equals("reset")) {
				// reset
				ioSet(keySp[0] + ".reset", keySp[2]);
			} else if (keySp[1].equals("prohibit") && keySp.length >= 3) {
				// prohibit
				if (keySp.length >= 4 && keySp[3] != null && keySp[3].equals("on")) {
					// A fourth part of on or off sets the item explicitly; anything else,
					// including no fourth part, sends "sw" so commandExecutor toggles it from the
					// cached item.
					ioSet(keySp[0] + ".prohibit" + "." + keySp[2], "1");
				} else if (keySp.length >= 4 && keySp[3] != null && keySp[3].equals("off")) {
					ioSet(keySp[0] + ".prohibit" + "." + keySp[2], "0");
				} else {
					ioSet(keySp[0] + ".prohibit" + "." + keySp[2], "sw");
				}
			}
		}
		return "";
	}
	
	/**
	 * Resolves an absolute set point before queuing. Relative steps start from the value currently
	 * shown in the UI rather than the cache, so quick repeated presses build on each other: shown
	 * "24 ℃", up gives 25, and a second up before the next poll gives 26. Values outside 17-30 or
	 * the mode limits (cool and dry at least 19, heat at most 28, auto 19-28) are dropped: heat at
	 * 28 plus up gives 29 and nothing is queued.
	 */
	private void queueTempCommand(String func, String val, int ec, int g) {
		int newVal;
		if (val.equals("up")) newVal = Integer.parseInt(SystemState.uiGet(serverName + "." + func, "value").replace(" ℃", "")) + 1;
		else if (val.equals("down")) newVal = Integer.parseInt(SystemState.uiGet(serverName + "." + func, "value").replace(" ℃", "")) - 1;
		else newVal = Integer.parseInt(val);
		if (newVal >=17 && newVal <= 30) {
			if (((mode[ec][g].equalsIgnoreCase("cool") || mode[ec][g].equalsIgnoreCase("dry")) && newVal < 19) ||
				(mode[ec][g].equalsIgnoreCase("heat") && newVal > 28) ||
				(mode[ec][g].equalsIgnoreCase("auto") && (newVal < 19 || newVal > 28))) return;
		} else {
			return;
		}
		new GuiCmd(func, "" + newVal, temp, ec, g);
	}

	/**
	 * Steps through horizontal, mid1, mid2 and vertical based on the shown value: up moves toward
	 * horizontal and stops there, down toward vertical, and swing jumps to the end in the pressed
	 * direction. Comparisons ignore case because uiSet shows these values upper-cased. Any other
	 * val, or a shown value outside the list, is queued unchanged.
	 */
	private void queueAirdirCommand(String func, String val, int ec, int g) {
		if (val.equalsIgnoreCase("up")) {
			if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("swing")) val = "horizontal";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("vertical")) val = "mid2";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("mid2")) val = "mid1";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("mid1")) val = "horizontal";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("horizontal")) val = "horizontal";
		} else if (val.equalsIgnoreCase("down")) {
			if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("swing")) val = "vertical";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("horizontal")) val = "mid1";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("mid1")) val = "mid2";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("mid2")) val = "vertical";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("vertical")) val = "vertical";
		}
		new GuiCmd(func, val, airDirection, ec, g);
	}

	/**
	 * Steps along low, mid2, mid1, high. Unlike air direction, an unmatched shown value falls to
	 * an end: up from high or an unknown value gives high, down from low or an unknown value gives
	 * low.
	 */
	private void queueFanspeedCommand(String func, String val, int ec, int g) {
		if (val.equalsIgnoreCase("up")) {
			if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("low"))
				val = "mid2";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("mid2"))
				val = "mid1";
			else
				val = "high";
		} else if (val.equalsIgnoreCase("down")) {
			if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("high"))
				val = "mid1";
			else if (SystemState.uiGet(serverName + "." + func, "value").equalsIgnoreCase("mid1"))
				val = "mid2";
			else
				val = "low";
		}
		new GuiCmd(func, val, fanSpeed, ec, g);
	}

	/**
	 * Worker for one function that shows the requested value at once, sends it after one second,
	 * and five seconds later shows the last polled value from the shared cache again. A newer
	 * GuiCmd for the same function interrupts this one: within the first second the older value is
	 * never sent, and during the wait the older restore is skipped.
	 */
	private class GuiCmd extends Thread {

   		private final String func;
   		private final String val;
   		private String[][] state;
   		private int ec;
   		private int g;

   		public GuiCmd(String func, String val, String[][] state, int ec, int g) {
   			try {
   				// remove returns null when nothing is pending for this function, and the resulting
   				// exception is ignored.
   				guiCmdsQueue.remove(func).interrupt();
   			} catch (Exception e) {}
   			this.func = func;
   			this.val = val;
   			this.state = state;
   			this.ec = ec;
   			this.g = g;
   			guiCmdsQueue.put(func, this);
   			this.start();
   		}
		
		/**
		 * uiSet receives the raw value, for example "25", and adds the unit or upper-cases it
		 * itself.
		 */
		@Override
		public void run() {
			try {
				uiSet(func, val);
				sleep(1000);
				ioSet(func, val);
				sleep(5000);
				// Reads through the array reference given at construction, so it shows whatever
				// polling stored meanwhile: the confirmed 25, or still 24 if the unit did not take
				// the change.
				uiSet(func, state[ec][g]);
				guiCmdsQueue.remove(func);
			} catch (InterruptedException e) {}
		}
		
	};
	
	
	/**
	 * Turns one parsed command into a single set request and reports whether the server accepted
	 * it. The target map gr has the same shape as groups: a group alone gives {"0": [G]}, an ec
	 * with a group gives {EC: [G]}, an ec alone gives {EC: all its discovered groups}, and
	 * "system" gives every group. It returns false when the request could not be built or was
	 * refused; unknown functions or values reach true without sending anything.
	 */
	private boolean commandExecutor(HashMap<String, Vector<String>> groups, String ec, String address, String function, String value) throws Exception {
		HashMap<String, Vector<String>> gr = null;
		int G = 0;
		int EC = 0;
		// Group numbers must be 1-50 and ec numbers 1-3; a bad or non-numeric one throws to
		// processCommand.
		if (address != null && address.toLowerCase().startsWith("g")) {
			G = Integer.parseInt(address.substring(1));
			if (G < 1 || G > 50) throw new Exception("group index out of range: " + G);
			gr = new HashMap<String, Vector<String>>(1);
			gr.put("0", new Vector<String>(1));
			gr.get("0").add(new StringBuilder().append(G).toString());
		}
		if (ec != null) {
			EC = Integer.parseInt(ec.substring(2));
			if (EC < 1 || EC > 3) throw new Exception("ec index out of range: " + EC );
			gr = new HashMap<String, Vector<String>>(1);
			if (G != 0) { 
				gr.put(new StringBuilder().append(EC).toString(), new Vector<String>(1));
				gr.get(new StringBuilder().append(EC).toString()).add(new StringBuilder().append(G).toString());
			} else {
				gr.put(new StringBuilder().append(EC).toString(), groups.get(new StringBuilder().append(EC).toString()));
			}
		}
		// Reached only when neither a group nor an ec was given; address is non-null here because
		// processCommand passes a null address only together with an ec.
		if (gr == null) {
			if (!address.equalsIgnoreCase("system")) throw new Exception("unknown command");
			else gr = groups;
		}
		
		if (function.equalsIgnoreCase("power")) {
			if (value.equalsIgnoreCase("1")) {
				if (httpPostRead(formatSystemPowerRequest(gr, "ON")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("0")) {
				if (httpPostRead(formatSystemPowerRequest(gr, "OFF")) != null) return true;
				return false;
			}
		} else if (function.equalsIgnoreCase("mode")) {
			if (httpPostRead(formatSystemModeRequest(gr, value)) != null) return true;
			return false;
		} else if (function.equalsIgnoreCase("temp")) {
			if (httpPostRead(formatSystemTempRequest(gr, value)) != null) return true;
			return false;
		} else if (function.equalsIgnoreCase("airdirection")) {
			// Relative steps need a single group, because the current value comes from the cache
			// at [EC][G-1]; for a system or ec target, up and down return false without sending.
			// The step order matches queueAirdirCommand.
			if (value.equalsIgnoreCase("up")) {
				if (G==0) return false;
				if (airDirection[EC][G-1].equals("swing")) value = "horizontal";
				else if (airDirection[EC][G-1].equals("vertical")) value = "mid2";
				else if (airDirection[EC][G-1].equals("mid2")) value = "mid1";
				else if (airDirection[EC][G-1].equals("mid1")) value = "horizontal";
				else if (airDirection[EC][G-1].equals("horizontal")) value = "horizontal";
			} else if (value.equalsIgnoreCase("down")) {
				if (G==0) return false;
				if (airDirection[EC][G-1].equals("swing")) value = "vertical";
				else if (airDirection[EC][G-1].equals("horizontal")) value = "mid1";
				else if (airDirection[EC][G-1].equals("mid1")) value = "mid2";
				else if (airDirection[EC][G-1].equals("mid2")) value = "vertical";
				else if (airDirection[EC][G-1].equals("vertical")) value = "vertical";
			}
			if (httpPostRead(formatSystemAirDirectionRequest(gr, value)) != null) return true;
			return false;
		} else if (function.equalsIgnoreCase("fanspeed")) {
			// Same rule for fan speed, with the same low, mid2, mid1, high order as
			// queueFanspeedCommand.
			if (value.equalsIgnoreCase("up")) {
				if (G==0) return false;
				if (fanSpeed[EC][G-1].equals("low")) value = "mid2";
				else if (fanSpeed[EC][G-1].equals("mid2")) value = "mid1";
				else value = "high";
				
			} else if (value.equalsIgnoreCase("down")) {
				if (G==0) return false;
				if (fanSpeed[EC][G-1].equals("high")) value = "mid1";
				else if (fanSpeed[EC][G-1].equals("mid1")) value = "mid2";
				else value = "low";
			}
			if (httpPostRead(formatSystemFanSpeedRequest(gr, value)) != null) return true;
			return false;
		} else if (function.equalsIgnoreCase("ventilation")) {
			if (httpPostRead(formatSystemVentilationRequest(gr, value)) != null) return true;
			return false;
		} else if (function.equalsIgnoreCase("reset")) {
			if (httpPostRead(formatSystemResetRequest(gr, value)) != null) return true;
			return false;
		} else if (function.equalsIgnoreCase("prohibit.drive")) {
			// For the four prohibit functions, 1 and 0 map to CHK_ON and CHK_OFF. "sw" needs a
			// single group and flips the cached item; an item still -1, never seen while the group
			// was on, sends nothing and returns true.
			if (value.equalsIgnoreCase("1")) {
				if (httpPostRead(formatSystemProhibitDriveRequest(gr, "CHK_ON")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("0")) {
				if (httpPostRead(formatSystemProhibitDriveRequest(gr, "CHK_OFF")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("sw")) {
				if (G==0) return false;
				else if (driveItem[EC][G-1] == 1) {
					if (httpPostRead(formatSystemProhibitDriveRequest(gr, "CHK_OFF")) != null) return true;
					return false;
				} else if (driveItem[EC][G-1] == 0) {
					if (httpPostRead(formatSystemProhibitDriveRequest(gr, "CHK_ON")) != null) return true;
					return false;
				}
			}
		} else if (function.equalsIgnoreCase("prohibit.mode")) {
			if (value.equalsIgnoreCase("1")) {
				if (httpPostRead(formatSystemProhibitModeRequest(gr, "CHK_ON")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("0")) {
				if (httpPostRead(formatSystemProhibitModeRequest(gr, "CHK_OFF")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("sw")) {
				if (G==0) return false;
				else if (modeItem[EC][G-1] == 1) {
					if (httpPostRead(formatSystemProhibitModeRequest(gr, "CHK_OFF")) != null) return true;
					return false;
				} else if (modeItem[EC][G-1] == 0) {
					if (httpPostRead(formatSystemProhibitModeRequest(gr, "CHK_ON")) != null) return true;
					return false;
				}
			}
		} else if (function.equalsIgnoreCase("prohibit.settemp")) {
			if (value.equalsIgnoreCase("1")) {
				if (httpPostRead(formatSystemProhibitSetTempRequest(gr, "CHK_ON")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("0")) {
				if (httpPostRead(formatSystemProhibitSetTempRequest(gr, "CHK_OFF")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("sw")) {
				if (G==0) return false;
				else if (setTempItem[EC][G-1] == 1) {
					if (httpPostRead(formatSystemProhibitSetTempRequest(gr, "CHK_OFF")) != null) return true;
					return false;
				} else if (setTempItem[EC][G-1] == 0) {
					if (httpPostRead(formatSystemProhibitSetTempRequest(gr, "CHK_ON")) != null) return true;
					return false;
				}
			}
		} else if (function.equalsIgnoreCase("prohibit.filter")) {
			if (value.equalsIgnoreCase("1")) {
				if (httpPostRead(formatSystemProhibitFilterRequest(gr, "CHK_ON")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("0")) {
				if (httpPostRead(formatSystemProhibitFilterRequest(gr, "CHK_OFF")) != null) return true;
				return false;
			} else if (value.equalsIgnoreCase("sw")) {
				if (G==0) return false;
				else if (filterItem[EC][G-1] == 1) {
					if (httpPostRead(formatSystemProhibitFilterRequest(gr, "CHK_OFF")) != null) return true;
					return false;
				} else if (filterItem[EC][G-1] == 0) {
					if (httpPostRead(formatSystemProhibitFilterRequest(gr, "CHK_ON")) != null) return true;
					return false;
				}
			}
		}
		// Reached for unknown functions, power values other than 1 or 0, and sw on an unknown
		// item.
		return true;
	}
	
	
	/**
	 * Single path for publishing a state change: the value goes to SystemState as
	 * "<serverName>.<name>", with or without events as startupEv says, then to the display helper
	 * for the current addressing mode.
	 */
	private void ioWrite(boolean startupEv, String name, String value) {
		if (startupEv) SystemState.ioWrite(serverName + "." + name, value);
		else SystemState.ioWriteNoEvents(serverName + "." + name, value);
		if (expContr > 0) uiSetEC(name, value);
		else uiSet(name, value);
	}

	
	/**
	 * Display side of ioWrite for ec addressing: names like "ec1.g5.temp", "ec1.power" or
	 * "ec1.a12.error", plus the connection and system names, become value or visibility changes on
	 * UI elements prefixed with the server name. Nothing happens when guiSupport is false or no
	 * branch matches. Branch order matters because several suffixes overlap.
	 */
	private void uiSetEC(String name, String value) {
		if (guiSupport) {
			if (name.equals("connection")) {
				if (value.equals("online")) {
					SystemState.uiSet(serverName + ".connection", "visible", "false");
					SystemState.uiSet(serverName + ".system.power", "visible", "true");
				} else {
					SystemState.uiSet(serverName + ".connection", "visible", "true");
					SystemState.uiSet(serverName + ".system.power", "visible", "false");
					SystemState.uiSet(serverName + ".system.error", "visible", "false");
					// Going offline hides the elements of every possible group 1-50 and address
					// 0-250 of each ec, not only the discovered ones.
					for (int e=1; e<=expContr; e++) {
						for (int i=1; i<=50; i++) {
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".mode"               , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".temp"               , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".airdirection"       , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".fanspeed"           , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".ventilation"        , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".inlettemp"          , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".filter"             , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".error"              , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.drive"     , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.mode"      , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.settemp"   , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.filter"    , "visible", "false");
						}
						for (int i=0; i<=250; i++) {
							SystemState.uiSet(serverName + ".ec" + e + ".a" + i + ".error", "visible", "false");
						}
					}
				}
			} else if (name.equals("system.power")) {
				// System power on shows the group controls but not the filter and error
				// indicators, which appear only when their own sign turns on; power off hides
				// both.
				if (value.equals("1")) {
					SystemState.uiSet(serverName + ".system.power", "value", "ON");
					for (int e=1; e<=expContr; e++) {
						for(int i=1; i<=50; i++) {
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".mode"               , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".temp"               , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".airdirection"       , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".fanspeed"           , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".ventilation"        , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".inlettemp"          , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.drive"     , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.mode"      , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.settemp"   , "visible", "true");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.filter"    , "visible", "true");
						}
					}
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + ".system.power", "value", "OFF");
					for (int e=1; e<=expContr; e++) {
						for(int i=1; i<=50; i++) {
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".mode"               , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".temp"               , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".airdirection"       , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".fanspeed"           , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".ventilation"        , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".inlettemp"          , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".filter"             , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".error"              , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.drive"     , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.mode"      , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.settemp"   , "visible", "false");
							SystemState.uiSet(serverName + ".ec" + e + ".g" + i + ".prohibit.filter"    , "visible", "false");
						}
						for (int i=0; i<=250; i++) {
							SystemState.uiSet(serverName + ".ec" + e + ".a" + i + ".error", "visible", "false");
						}
					}
				}
			} else if (name.equals("system.error")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "visible", "false");
				}
			} else if (name.startsWith("ec") && !name.contains(".g") && name.endsWith(".power")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			} else if (name.startsWith("ec") && name.contains(".g") && name.endsWith(".power")) {
				// ECG is the name up to ".power", for example "ec1.g5" from "ec1.g5.power".
				String ECG = name.substring(0, name.indexOf(".power"));
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
					SystemState.uiSet(serverName + "." + ECG + ".mode"              , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".temp"              , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".airdirection"      , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".fanspeed"          , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".ventilation"       , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".inlettemp"         , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.drive"    , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.mode"     , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.settemp"  , "visible", "true");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.filter"   , "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
					SystemState.uiSet(serverName + "." + ECG + ".mode"              , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".temp"              , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".airdirection"      , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".fanspeed"          , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".ventilation"       , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".inlettemp"         , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".filter"            , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".error"             , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.drive"    , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.mode"     , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.settemp"  , "visible", "false");
					SystemState.uiSet(serverName + "." + ECG + ".prohibit.filter"   , "visible", "false");
				}
			} else if (name.startsWith("ec") && name.endsWith(".mode") && !name.endsWith("prohibit.mode")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("ec") && name.endsWith(".temp")) {
				// For example "24" is shown as "24 ℃".
				value = value + " ℃";
				SystemState.uiSet(serverName + "." + name, "value", value);
			} else if (name.startsWith("ec") && name.endsWith(".inlettemp")) {
				// manageStatus stores the inlet temperature without its dot, so the last digit is
				// put back as the decimal: "235" shows as "23.5 ℃" and a single digit "5" shows as
				// "0.5".
				if (value.length() == 1) value = "0." + value;
				else value = value.substring(0, value.length()-1) + "." + value.substring(value.length()-1) + " ℃";
				SystemState.uiSet(serverName + "." + name, "value", value);
			} else if (name.startsWith("ec") && name.endsWith(".airdirection")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("ec") && name.endsWith(".fanspeed")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("ec") && name.endsWith(".ventilation")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("ec") && name.endsWith(".filter") && !name.endsWith("prohibit.filter")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "visible", "false");
				}
			} else if (name.startsWith("ec") && name.contains(".g") && name.endsWith(".error")) {
				// Group error is a flag; per-address error names, which carry alarm codes, reach
				// the last branch because they contain no ".g".
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "visible", "false");
				}
			} else if (name.startsWith("ec") && name.endsWith(".prohibit.drive")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			}  else if (name.startsWith("ec") && name.endsWith(".prohibit.mode")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			} else if (name.startsWith("ec") && name.endsWith(".prohibit.settemp")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			} else if (name.startsWith("ec") && name.endsWith(".prohibit.filter")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			} else if (name.startsWith("ec") && name.endsWith(".error")) {
				// "0" hides the per-address error element; any other value is an alarm code, shown
				// and made visible.
				if (value.equals("0")) SystemState.uiSet(serverName + "." + name, "visible", "false");
				else {
					SystemState.uiSet(serverName + "." + name, "value", value);
					SystemState.uiSet(serverName + "." + name, "visible", "true");					
				}
			}
		}
	}
	

	/**
	 * Flat counterpart of uiSetEC for names like "g5.temp" and "a12.error"; GuiCmd also calls it
	 * directly with the function names keypad builds. Group branches test the "g" prefix, so group
	 * errors are handled before the "a" address branch.
	 */
	private void uiSet(String name, String value) {
		if (guiSupport) {
			if (name.equals("connection")) {
				if (value.equals("online")) {
					SystemState.uiSet(serverName + ".connection", "visible", "false");
					SystemState.uiSet(serverName + ".system.power", "visible", "true");
				} else {
					SystemState.uiSet(serverName + ".connection", "visible", "true");
					SystemState.uiSet(serverName + ".system.power", "visible", "false");
					SystemState.uiSet(serverName + ".system.error", "visible", "false");
					for(int i=1; i<=50; i++) {
						SystemState.uiSet(serverName + ".g" + i + ".mode"               , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".temp"               , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".airdirection"       , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".fanspeed"           , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".ventilation"        , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".inlettemp"          , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".filter"             , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".error"              , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.drive"     , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.mode"      , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.settemp"   , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.filter"    , "visible", "false");
					}
					for (int i=0; i<=250; i++)
						SystemState.uiSet(serverName + ".a" + i + ".error", "visible", "false");
				}
			} else if (name.equals("system.power")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + ".system.power", "value", "ON");
					for (int i=1; i<=50; i++) {
						SystemState.uiSet(serverName + ".g" + i + ".mode"               , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".temp"               , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".airdirection"       , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".fanspeed"           , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".ventilation"        , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".inlettemp"          , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.drive"     , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.mode"      , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.settemp"   , "visible", "true");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.filter"    , "visible", "true");
					}
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + ".system.power", "value", "OFF");
					for (int i=1; i<=50; i++) {
						SystemState.uiSet(serverName + ".g" + i + ".mode"               , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".temp"               , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".airdirection"       , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".fanspeed"           , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".ventilation"        , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".inlettemp"          , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".filter"             , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".error"              , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.drive"     , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.mode"      , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.settemp"   , "visible", "false");
						SystemState.uiSet(serverName + ".g" + i + ".prohibit.filter"    , "visible", "false");
					}
					for (int i=0; i<=250; i++)
						SystemState.uiSet(serverName + ".a" + i + ".error", "visible", "false");
				}
			} else if (name.equals("system.error")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "visible", "false");
				}
			} else if (name.startsWith("g") && name.endsWith(".power")) {
				// G is the group part of the name, for example "g5" from "g5.power".
				String G = name.substring(0, name.indexOf(".power"));
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
					SystemState.uiSet(serverName + "." + G + ".mode"              , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".temp"              , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".airdirection"      , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".fanspeed"          , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".ventilation"       , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".inlettemp"         , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".prohibit.drive"    , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".prohibit.mode"     , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".prohibit.settemp"  , "visible", "true");
					SystemState.uiSet(serverName + "." + G + ".prohibit.filter"   , "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
					SystemState.uiSet(serverName + "." + G + ".mode"              , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".temp"              , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".airdirection"      , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".fanspeed"          , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".ventilation"       , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".inlettemp"         , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".filter"            , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".error"             , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".prohibit.drive"    , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".prohibit.mode"     , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".prohibit.settemp"  , "visible", "false");
					SystemState.uiSet(serverName + "." + G + ".prohibit.filter"   , "visible", "false");
				}
			} else if (name.startsWith("g") && name.endsWith(".mode") && !name.endsWith("prohibit.mode")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("g") && name.endsWith(".temp")) {
				value = value + " ℃";
				SystemState.uiSet(serverName + "." + name, "value", value);
			} else if (name.startsWith("g") && name.endsWith(".inlettemp")) {
				if (value.length() == 1) value = "0." + value;
				else value = value.substring(0, value.length()-1) + "." + value.substring(value.length()-1) + " ℃";
				SystemState.uiSet(serverName + "." + name, "value", value);
			} else if (name.startsWith("g") && name.endsWith(".airdirection")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("g") && name.endsWith(".fanspeed")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("g") && name.endsWith(".ventilation")) {
				SystemState.uiSet(serverName + "." + name, "value", value.toUpperCase());
			} else if (name.startsWith("g") && name.endsWith(".filter") && !name.endsWith("prohibit.filter")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "visible", "false");
				}
			} else if (name.startsWith("g") && name.endsWith(".error")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "visible", "true");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "visible", "false");
				}
			} else if (name.startsWith("g") && name.endsWith(".prohibit.drive")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			}  else if (name.startsWith("g") && name.endsWith(".prohibit.mode")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			} else if (name.startsWith("g") && name.endsWith(".prohibit.settemp")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			} else if (name.startsWith("g") && name.endsWith(".prohibit.filter")) {
				if (value.equals("1")) {
					SystemState.uiSet(serverName + "." + name, "value", "ON");
				} else if (value.equals("0")) {
					SystemState.uiSet(serverName + "." + name, "value", "OFF");
				}
			} else if (name.startsWith("a") && name.endsWith(".error")) {
				// Address error names start with "a": "0" hides the element, anything else is an
				// alarm code shown as its value.
				if (value.equals("0")) SystemState.uiSet(serverName + "." + name, "visible", "false");
				else {
					SystemState.uiSet(serverName + "." + name, "value", value);
					SystemState.uiSet(serverName + "." + name, "visible", "true");
				}
			}
		}
	}
	

	private void ioSet(String name, String value) {
		// Hands a command to SystemState under the server-prefixed name, so "g5.power" with "1"
		// becomes "<serverName>.g5.power"; keypad and GuiCmd go through here instead of calling
		// commandExecutor.
		SystemState.ioSet(serverName + "." + name, value);
	}
	
	/**
	 * Runs discovery again into fresh maps, without logging each unit, and returns true only if it
	 * succeeded and found the same addresses and groups per ec as the maps the caches were sized
	 * from.
	 */
	private boolean checkSystemConfiguration(int ec, HashMap<String, Vector<String>> addresses, HashMap<String, Vector<String>> groups) {
		HashMap<String, Vector<String>> newAddresses = new HashMap<String, Vector<String>>();
		HashMap<String, Vector<String>> newGroups = new HashMap<String, Vector<String>>();
		
		for (int i=0; i<=expContr; i++) {
			newAddresses.put(new StringBuilder().append(i).toString(), new Vector<String>(251));
			newGroups.put(new StringBuilder().append(i).toString(), new Vector<String>(50));
		}
		
		if (!getSystemConfiguration(ec, newAddresses, newGroups, false)) {
			return false;
		} else {
			if (!compare(newAddresses, addresses)) return false;
			if (!compare(newGroups, groups)) return false;
		}
		return true;
	}
	
	
	/**
	 * Compares two maps as sets: the same keys, and for each key every element of either vector
	 * occurs in the other, ignoring order and duplicates. For example {"0": ["1", "2"]} and {"0":
	 * ["2", "1", "1"]} are equal.
	 */
	private boolean compare(HashMap<String, Vector<String>> h1, HashMap<String, Vector<String>> h2) {
		for (String k : h1.keySet()) {
			if (!h2.containsKey(k)) return false;
			for (String s : h1.get(k)) {
				if (!h2.get(k).contains(s)) return false;
			}
			for (String s : h2.get(k)) {
				if (!h1.get(k).contains(s)) return false;
			}
		}
		for (String k : h2.keySet()) {
			if (!h1.containsKey(k)) return false;
		}
		return true;
	}
	
	
	/**
	 * Discovers units by asking for every address 0-250, per ec when ec > 0, with Group and Model
	 * set to "*", and fills the given maps in place. Each address whose Model is not NONE is
	 * added, and its group is added once unless it is 99. Returns false if the request fails or
	 * the reply lacks the expected envelope; any exception is logged and also gives false. The
	 * maps need a vector for each ec key beforehand.
	 */
	private boolean getSystemConfiguration(int ec, HashMap<String, Vector<String>> addresses, HashMap<String, Vector<String>> groups, boolean log) {
		try {
			StringBuffer rqst = new StringBuffer(getRequestXMLHeader + "\r\n");
			if (ec > 0) {
				for (int e=1; e<=ec; e++) {
					for (int i=0; i<251; i++)
						rqst.append("<Mnet Ec=\"" + e + "\" Address=\"" + i + "\" Group=\"*\" Model=\"*\"/>" + "\r\n"); 
				}
			}
			else for (int i=0; i<251; i++)
				rqst.append("<Mnet Address=\"" + i + "\" Group=\"*\" Model=\"*\"/>" + "\r\n");
			rqst.append(XMLTail);
			
			StringBuffer rsp = httpPostRead(rqst.toString()); 
			if (rsp==null) return false;
			
			// The envelope is checked by fixed prefixes, each followed by trimming, so whitespace
			// between tags is accepted but any other tag order is not; 38 is the length of the XML
			// declaration being matched.
			String rspStr = rsp.toString().trim();
	
			// decode response
			if (!rspStr.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) 
				throw new Exception("Response error at: "+rspStr); else rspStr = rspStr.substring(38).trim();
			if (!rspStr.startsWith("<Packet>")) 
				throw new Exception("Response error at: "+rspStr); else rspStr = rspStr.substring(8).trim();
			if (!rspStr.startsWith("<Command>")) 
				throw new Exception("Response error at: "+rspStr); else rspStr = rspStr.substring(9).trim();
			if (!rspStr.startsWith("getResponse")) 
				throw new Exception("Response error at: "+rspStr); else rspStr = rspStr.substring(11).trim();
			if (!rspStr.startsWith("</Command>")) 
				throw new Exception("Response error at: "+rspStr); else rspStr = rspStr.substring(10).trim();
			if (!rspStr.startsWith("<DatabaseManager>")) 
				throw new Exception("Response error at: "+rspStr); else rspStr = rspStr.substring(17).trim();
			
			// Consumes one self-closing Mnet element per pass and stops at the first text that is
			// not one, such as the closing tags. Splitting the attribute text on quotes yields
			// name/value pairs: Address="5" Group="3" Model="X" splits into Address=, 5, Group=,
			// 3, Model=, X and is stored as address 5, group 3, model X.
			while (rspStr.startsWith("<Mnet")) {
				String cmd = substringBetween(rspStr, "<Mnet", "/>");
				rspStr = rspStr.substring(("<Mnet" + cmd + "/>").length()).trim();
				String[] prms = cmd.split("\"");
				HashMap<String, String> config = new HashMap<String, String>(4);
				for (int i=0; i<prms.length-1; i+=2)
					config.put(prms[i].replace("=", "").trim().toLowerCase() , prms[i+1].trim());
				
				// Without ec addressing every unit goes under key "0", whatever the reply
				// contains.
				String ecNum = "0";
				if (ec > 0) ecNum = config.get("ec");
				if (!config.get("model").equalsIgnoreCase("NONE")) {
					addresses.get(ecNum).add(config.get("address"));
					if (log) {
						if (ec > 0)
							raldabex.messageLog("[" + serverName + "] System config: detected unit '" + config.get("model") + "' with address '" + config.get("address") + "', ec '" + ecNum + "' and group '" + config.get("group") + "'");
						else
							raldabex.messageLog("[" + serverName + "] System config: detected unit '" + config.get("model") + "' with address '" + config.get("address") + "' and group '" + config.get("group") + "'");
					}
					
					// Group 99 is kept out of the group list, but its address is still recorded,
					// so its errors are still polled.
					if (!config.get("group").equals("99")) {
						boolean set = false;
						for (String g : groups.get(ecNum)) {
							if (g.equals(config.get("group"))) set = true;
						}
						if (!set) groups.get(ecNum).add(config.get("group"));
					}					
				}
			}
			
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
			return false;
		}
		
		return true;
	}

	
	/**
	 * Builds the status poll once: one element per discovered group asking for all its status
	 * attributes with "*", with an Ec attribute when expContr > 0, such as <Mnet Group="3"
	 * Drive="*" ... ErrorSign="*" /> without ec. A group outside 1-50 or non-numeric is logged and
	 * returns null, which makes monitor quit before the first poll.
	 */
	private String formatStatusRequest(HashMap<String, Vector<String>> groups) {
		StringBuffer rqst = new StringBuffer(getRequestXMLHeader + "\r\n");
		if (expContr > 0) {
			for (int e=1; e<=expContr; e++) {
				for (String g : groups.get(new StringBuilder().append(e).toString())) {
					try {
						if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
							throw new Exception("Group error - out of range value: "+g);
						else 
							rqst.append("<Mnet Ec=\"" + e + "\" Group=\"" + g + 
									"\" Drive=\"*\" Mode=\"*\" SetTemp=\"*\" InletTemp=\"*\" AirDirection=\"*\" FanSpeed=\"*\" RemoCon=\"*\" DriveItem=\"*\" ModeItem=\"*\" SetTempItem=\"*\" FilterItem=\"*\" Ventilation=\"*\" FilterSign=\"*\" ErrorSign=\"*\" />" +
									"\r\n");
					} catch (Exception e1) {
						raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e1);
						return null;
					}
				}
			}
		} else {
			for (String g : groups.get("0")) {
				try {
					if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
						throw new Exception("Group error - out of range value: "+g);
					else 
						rqst.append("<Mnet Group=\"" + g + 
								"\" Drive=\"*\" Mode=\"*\" SetTemp=\"*\" InletTemp=\"*\" AirDirection=\"*\" FanSpeed=\"*\" RemoCon=\"*\" DriveItem=\"*\" ModeItem=\"*\" SetTempItem=\"*\" FilterItem=\"*\" Ventilation=\"*\" FilterSign=\"*\" ErrorSign=\"*\" />" +
								"\r\n");
				} catch (Exception e1) {
					raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}
	

	/**
	 * Same pattern per discovered address, asking for ErrorSign and AlarmCode; addresses must be
	 * 0-250.
	 */
	private String formatErrorRequest(HashMap<String, Vector<String>> addresses) {
		StringBuffer rqst = new StringBuffer(getRequestXMLHeader + "\r\n");
		if (expContr > 0) {
			for (int e=1; e<=expContr; e++) {
				for (String a : addresses.get(new StringBuilder().append(e).toString())) {
					try {
						if (Integer.parseInt(a)<0 || Integer.parseInt(a)>250) 
							throw new Exception("Address error - out of range value: "+a);
						else 
							rqst.append("<Mnet Ec=\"" + e + "\" Address=\"" + a +
									"\" ErrorSign=\"*\" AlarmCode=\"*\" />" +
									"\r\n");
					} catch (Exception e1) {
						raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e1);
						return null;
					}
				}
			}
		} else {
			for (String a : addresses.get("0")) {
				try {
					if (Integer.parseInt(a)<0 || Integer.parseInt(a)>250) 
						throw new Exception("Address error - out of range value: "+a);
					else 
						rqst.append("<Mnet Address=\"" + a +
								"\" ErrorSign=\"*\" AlarmCode=\"*\" />" +
								"\r\n");
				} catch (Exception e1) {
					raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}

	
	/**
	 * Set builders take the target map from commandExecutor and emit one element per ec key and
	 * group; the Ec attribute comes from the map key and is written only when expContr > 0. Any
	 * invalid group makes the whole request null, which httpPostRead turns into a failed command
	 * without network traffic.
	 */
	private String formatSystemPowerRequest(HashMap<String, Vector<String>> groups, String status) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (expContr > 0) 
							rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" Drive=\"" + status.toUpperCase() + "\" />" +
									"\r\n");
						else 
							rqst.append("<Mnet Group=\"" + g + "\" Drive=\"" + status.toUpperCase() + "\" />" +
									"\r\n");
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}
	
	
	private String formatSystemModeRequest(HashMap<String, Vector<String>> groups, String mode) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						// The value lcauto is written back as LC_AUTO, the form manageStatus turns
						// into lcauto when reading; other modes are only upper-cased.
						if (mode.equalsIgnoreCase("lcauto")) mode = "LC_AUTO";
						if (expContr > 0) 
							rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" Mode=\"" + mode.toUpperCase() + "\" />" +
									"\r\n");
						else 
							rqst.append("<Mnet Group=\"" + g + "\" Mode=\"" + mode.toUpperCase() + "\" />" +
									"\r\n");
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}


	/**
	 * Computes each group's target: up and down add or subtract one from that group's polled set
	 * point in this.temp, since the parameter hides the field, otherwise the given number is used.
	 * The same limits as queueTempCommand apply, but one group failing them, or having no polled
	 * set point for up or down, aborts the whole request. Example: a system-wide temp of 18 with
	 * one group in cool mode sends nothing.
	 */
	private String formatSystemTempRequest(HashMap<String, Vector<String>> groups, String temp) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					int G = Integer.parseInt(g);
					int EE = Integer.parseInt(ee);
					int T;
					if (temp.equals("up")) T = Integer.parseInt(this.temp[EE][G-1]) + 1;
					else if (temp.equals("down")) T = Integer.parseInt(this.temp[EE][G-1]) - 1;
					else T = Integer.parseInt(temp);
					if (G<1 || G>50)
						throw new Exception("Group error - out of range value: "+g);
					else if ((T<17 || T>30))
						throw new Exception("Temperature error for group " + G + ", set temp: " + T);
					else if (((mode[EE][G-1].equalsIgnoreCase("cool") || mode[EE][G-1].equalsIgnoreCase("dry")) && T < 19) ||
							(mode[EE][G-1].equalsIgnoreCase("heat") && T > 28) ||
							(mode[EE][G-1].equalsIgnoreCase("auto") && (T < 19 || T > 28)))
						throw new Exception("Temperature error for group " + G + " - mode: " + mode[EE][G-1] + ", set temp: " + T);
					else {
						if (expContr > 0) 
							rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" SetTemp=\"" + T + "\" />" +
									"\r\n");
						else 
							rqst.append("<Mnet Group=\"" + g + "\" SetTemp=\"" + T + "\" />" +
									"\r\n");
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}	
	

	private String formatSystemAirDirectionRequest(HashMap<String, Vector<String>> groups, String dir) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (expContr > 0) 
							rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" AirDirection=\"" + dir.toUpperCase() + "\" />" +
									"\r\n");
						else 
							rqst.append("<Mnet Group=\"" + g + "\" AirDirection=\"" + dir.toUpperCase() + "\" />" +
									"\r\n");
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;		
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}

	
	private String formatSystemFanSpeedRequest(HashMap<String, Vector<String>> groups, String speed) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (expContr > 0) 
							rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" FanSpeed=\"" + speed.toUpperCase() + "\" />" +
									"\r\n");
						else 
							rqst.append("<Mnet Group=\"" + g + "\" FanSpeed=\"" + speed.toUpperCase() + "\" />" +
									"\r\n");
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}


	private String formatSystemVentilationRequest(HashMap<String, Vector<String>> groups, String val) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (expContr > 0) 
							rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" Ventilation=\"" + val.toUpperCase() + "\" />" +
									"\r\n");
						else 
							rqst.append("<Mnet Group=\"" + g + "\" Ventilation=\"" + val.toUpperCase() + "\" />" +
									"\r\n");
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}
	
	
	/**
	 * error resets ErrorSign and filter resets FilterSign on each group; any other value aborts
	 * the request.
	 */
	private String formatSystemResetRequest(HashMap<String, Vector<String>> groups, String val) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					if (Integer.parseInt(g)<1 || Integer.parseInt(g)>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (val.equalsIgnoreCase("error")) 
						{
							if (expContr > 0) 
								rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" ErrorSign=\"RESET\" />" +
										"\r\n");
							else 
								rqst.append("<Mnet Group=\"" + g + "\" ErrorSign=\"RESET\" />" +
										"\r\n");
						}
						else if (val.equalsIgnoreCase("filter")) 
						{
							if (expContr > 0) 
								rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" FilterSign=\"RESET\" />" +
										"\r\n");
							else 
								rqst.append("<Mnet Group=\"" + g + "\" FilterSign=\"RESET\" />" +
										"\r\n");
						}
						else
							throw new Exception("Reset value error: "+val);
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}
	

	/**
	 * CHK_ON sends RemoCon PROHIBIT along with the item. CHK_OFF sends RemoCon PERMIT only when
	 * the group's other three cached items are all 0; otherwise it clears just this item. For
	 * example, clearing drive while mode is still prohibited sends only DriveItem CHK_OFF, and an
	 * item still -1 also keeps PERMIT from being sent.
	 */
	private String formatSystemProhibitDriveRequest(HashMap<String, Vector<String>> groups, String val) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					int G = Integer.parseInt(g);
					int EE = Integer.parseInt(ee);
					if (G<1 || G>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (val.equalsIgnoreCase("CHK_ON")) {
							if (expContr > 0) 
								rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"DriveItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
							else 
								rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"DriveItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
						} else if (val.equalsIgnoreCase("CHK_OFF")) {
							if (modeItem[EE][G-1] == 0 && setTempItem[EE][G-1] == 0 && filterItem[EE][G-1] == 0) {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"DriveItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"DriveItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							} else {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" "+
												"DriveItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" "+
												"DriveItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							}
						} else throw new Exception("Prohibit value error: " + val);
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}


	/**
	 * Same rules as the drive builder, for ModeItem, checking the drive, set temperature and
	 * filter items before sending PERMIT.
	 */
	private String formatSystemProhibitModeRequest(HashMap<String, Vector<String>> groups, String val) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					int G = Integer.parseInt(g);
					int EE = Integer.parseInt(ee);
					if (G<1 || G>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (val.equalsIgnoreCase("CHK_ON")) {
							if (expContr > 0) 
								rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"ModeItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
							else 
								rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"ModeItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
						} else if (val.equalsIgnoreCase("CHK_OFF")) {
							if (driveItem[EE][G-1] == 0 && setTempItem[EE][G-1] == 0 && filterItem[EE][G-1] == 0) {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"ModeItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"ModeItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							} else {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" "+
												"ModeItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" "+
												"ModeItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							}
						} else throw new Exception("Prohibit value error: " + val);
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}


	/**
	 * Same rules for SetTempItem, checking the drive, mode and filter items.
	 */
	private String formatSystemProhibitSetTempRequest(HashMap<String, Vector<String>> groups, String val) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					int G = Integer.parseInt(g);
					int EE = Integer.parseInt(ee);
					if (G<1 || G>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (val.equalsIgnoreCase("CHK_ON")) {
							if (expContr > 0) 
								rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"SetTempItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
							else 
								rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"SetTempItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
						} else if (val.equalsIgnoreCase("CHK_OFF")) {
							if (driveItem[EE][G-1] == 0 && modeItem[EE][G-1] == 0 && filterItem[EE][G-1] == 0) {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"SetTempItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"SetTempItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							} else {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" "+
												"SetTempItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" "+
												"SetTempItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							}
						} else throw new Exception("Prohibit value error: " + val);
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}

	
	/**
	 * Same rules for FilterItem, checking the drive, mode and set temperature items.
	 */
	private String formatSystemProhibitFilterRequest(HashMap<String, Vector<String>> groups, String val) {
		StringBuffer rqst = new StringBuffer(setRequestXMLHeader + "\r\n");
		for (String ee : groups.keySet()) {
			for (String g : groups.get(ee)) {
				try {
					int G = Integer.parseInt(g);
					int EE = Integer.parseInt(ee);
					if (G<1 || G>50) 
						throw new Exception("Group error - out of range value: "+g);
					else {
						if (val.equalsIgnoreCase("CHK_ON")) {
							if (expContr > 0) 
								rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"FilterItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
							else 
								rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PROHIBIT\" "+
											"FilterItem=\"" + val.toUpperCase() + "\" />" +
											"\r\n");
						} else if (val.equalsIgnoreCase("CHK_OFF")) {
							if (driveItem[EE][G-1] == 0 && modeItem[EE][G-1] == 0 && setTempItem[EE][G-1] == 0) {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"FilterItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" RemoCon=\"PERMIT\" "+
												"FilterItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							} else {
								if (expContr > 0) 
									rqst.append("<Mnet Ec=\"" + ee + "\" Group=\"" + g + "\" "+
												"FilterItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
								else 
									rqst.append("<Mnet Group=\"" + g + "\" "+
												"FilterItem=\"" + val.toUpperCase() + "\" />" +
												"\r\n");
							}
						} else throw new Exception("Prohibit value error: " + val);
					}
				} catch (Exception e1) {
					raldabex.errorLog("commandExecutor - Exception [" + serverName + "] - " + e1);
					return null;
				}
			}
		}
		rqst.append(XMLTail);
		return rqst.toString();
	}
	

	/**
	 * Parses the status reply with the same envelope checks as discovery and hands each element's
	 * attributes to manageStatus, then derives the off states. Power on is published per element
	 * as soon as one group is ON, but ec and system off can only be known after all groups are
	 * seen: an ec with no group at 1 gets power 0, and the system gets 0 when no group anywhere is
	 * at 1. Any exception is logged and returns false.
	 */
	private boolean processStatusResponse(String rsp) {
		try {
			rsp = rsp.trim();
			if (!rsp.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(38).trim();
			if (!rsp.startsWith("<Packet>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(8).trim();
			if (!rsp.startsWith("<Command>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(9).trim();
			if (!rsp.startsWith("getResponse")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(11).trim();
			if (!rsp.startsWith("</Command>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(10).trim();
			if (!rsp.startsWith("<DatabaseManager>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(17).trim();
			
			while (rsp.startsWith("<Mnet")) {
				String cmd = substringBetween(rsp, "<Mnet", "/>");
				rsp = rsp.substring(("<Mnet" + cmd + "/>").length()).trim();
				String[] prms = cmd.split("\"");
				HashMap<String, String> status = new HashMap<String, String>(16);
				for (int i=0; i<prms.length-1; i+=2)
					status.put(prms[i].replace("=", "").trim().toLowerCase() , prms[i+1].trim());
				
				manageStatus(status);
			}
			
			boolean sysOff = true;
			if (expContr > 0) {
				for (int ee=1; ee<=expContr; ee++) {
					boolean ecOff = true;
					for (int i=0; i<power[ee].length; i++) {
						if (power[ee][i] == 1) {
							sysOff = false;
							ecOff = false;
						}
					}
					// Published only when the cache was not already 0, so repeated polls of an
					// idle ec do not repeat the write.
					if (ecOff && ecPower[ee] != 0) {
						ecPower[ee] = 0;
						ioWrite(startupEvents, "ec" + ee + ".power", "0");
					}
				}
			} else {
				for (int i=0; i<power[0].length; i++) {
					if (power[0][i] == 1) sysOff = false;
				}
			}
			if (sysOff && sysPower != 0) {
				sysPower = 0;
				ioWrite(startupEvents, "system.power", "0");
			}
	
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
			return false;
		 }	
		return true;
	}
	
	
	/**
	 * Same parsing for the error reply, each element going to manageErrorStatus. Afterwards
	 * system.error is 1 when any address in a used row holds an alarm code, neither "" nor "0",
	 * and is published only on change.
	 */
	private boolean processErrorResponse(String rsp) {
		try {
			rsp = rsp.trim();
			if (!rsp.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(38).trim();
			if (!rsp.startsWith("<Packet>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(8).trim();
			if (!rsp.startsWith("<Command>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(9).trim();
			if (!rsp.startsWith("getResponse")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(11).trim();
			if (!rsp.startsWith("</Command>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(10).trim();
			if (!rsp.startsWith("<DatabaseManager>")) 
				throw new Exception("Response error at: "+rsp); else rsp = rsp.substring(17).trim();
			
			while (rsp.startsWith("<Mnet")) {
				String cmd = substringBetween(rsp, "<Mnet", "/>");
				rsp = rsp.substring(("<Mnet" + cmd + "/>").length()).trim();
				String[] prms = cmd.split("\"");
				HashMap<String, String> errStatus = new HashMap<String, String>(4);
				for (int i=0; i<prms.length-1; i+=2)
					errStatus.put(prms[i].replace("=", "").trim().toLowerCase() , prms[i+1].trim());
				
				manageErrorStatus(errStatus);
			}
			
			boolean err = false;
			if (expContr > 0) {
				for (int ee=1; ee<=expContr; ee++) {
					for (int i=0; i<error[ee].length; i++) {
						if (!error[ee][i].equals("") && !error[ee][i].equals("0")) err = true;
					}
				}
			} else {
				for (int i=0; i<error[0].length; i++) {
					if (!error[0][i].equals("") && !error[0][i].equals("0")) err = true;
				}
			}
			if (err && systemError != 1) {
				systemError = 1;
				ioWrite(startupEvents, "system.error", "1");		
			} else if (!err && systemError != 0) {
				systemError = 0;
				ioWrite(startupEvents, "system.error", "0");		
			}
		
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * ErrorSign OFF stores "0" and ON stores the AlarmCode string for the address; other ErrorSign
	 * values are ignored. The value is published only when it differs from the cache, as
	 * "ec<n>.a<address>.error" or "a<address>.error".
	 */
	private void manageErrorStatus(HashMap<String, String> errStatus) {
		int address = Integer.parseInt(errStatus.get("address"));
		int ec = 0;
		if (expContr > 0) ec = Integer.parseInt(errStatus.get("ec"));
		String tmpValue;
		
		tmpValue = errStatus.get("errorsign");
		if (tmpValue.equalsIgnoreCase("OFF")) {
			if (expContr > 0) {
				if (!error[ec][address].equals("0")) {
					error[ec][address] = "0";
					ioWrite(startupEvents, "ec" + ec + ".a" + address + ".error", "0");
				}
			} else {
				if (!error[0][address].equals("0")) {
					error[0][address] = "0";
					ioWrite(startupEvents, "a" + address + ".error", "0");
				}
			}
		} else if (tmpValue.equalsIgnoreCase("ON")) {
			tmpValue = errStatus.get("alarmcode");
			if (expContr > 0) {
				if (!error[ec][address].equals(tmpValue)) {
					error[ec][address] = tmpValue;
					ioWrite(startupEvents, "ec" + ec + ".a" + address + ".error", tmpValue);
				}
			} else {
				if (!error[0][address].equals(tmpValue)) {
					error[0][address] = tmpValue;
					ioWrite(startupEvents, "a" + address + ".error", tmpValue);
				}
			}
		}
	}


	/**
	 * Applies one group's status element to the caches and publishes changes. Drive ON raises
	 * system, ec and group power to 1 at once; OFF lowers only the group, leaving ec and system to
	 * processStatusResponse. All other attributes are read only while the group is on, so an off
	 * group keeps its last seen values.
	 */
	private void manageStatus(HashMap<String, String> status) {
		int group = Integer.parseInt(status.get("group"));
		int ec = 0;
		if (expContr > 0) ec = Integer.parseInt(status.get("ec"));
		String tmpValue;
		// Groups are numbered from 1 and stored at group-1.
		int groupIDX = group-1;
		
		tmpValue = status.get("drive");
		if (tmpValue.equalsIgnoreCase("ON")) {
			if (sysPower != 1) {
				sysPower = 1;
				ioWrite(startupEvents, "system.power", "1");		
			}
			if (expContr > 0) {
				if (ecPower[ec] != 1) {
					ecPower[ec] = 1;
					ioWrite(startupEvents, "ec" + ec + ".power", "1");		
				}
				if (power[ec][groupIDX] != 1) {
					power[ec][groupIDX] = 1;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".power", "1");		
				}
			} else {
				if (power[0][groupIDX] != 1) {
					power[0][groupIDX] = 1;
					ioWrite(startupEvents, "g" + group + ".power", "1");		
				}
			}

		} else if (tmpValue.equalsIgnoreCase("OFF")) {
			if (expContr > 0) {
				if (power[ec][groupIDX] != 0) {
					power[ec][groupIDX] = 0;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".power", "0");		
				}
			} else {
				if (power[0][groupIDX] != 0) {
					power[0][groupIDX] = 0;
					ioWrite(startupEvents, "g" + group + ".power", "0");		
				}
			}
		}

		boolean groupOn;
		if (expContr > 0) groupOn = power[ec][groupIDX] == 1;
		else groupOn = power[0][groupIDX] == 1;
		
		if (groupOn) {
			
			tmpValue = status.get("mode");
			// Mode is lowercased with underscores removed, so LC_AUTO becomes lcauto, the form the
			// temperature limit checks compare against.
			tmpValue = tmpValue.replace("_", "").toLowerCase();
			if (expContr > 0) {
				if (!mode[ec][groupIDX].equalsIgnoreCase(tmpValue)) {
					mode[ec][groupIDX] = tmpValue;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".mode", tmpValue);		
				}
			} else {
				if (!mode[0][groupIDX].equalsIgnoreCase(tmpValue)) {
					mode[0][groupIDX] = tmpValue;
					ioWrite(startupEvents, "g" + group + ".mode", tmpValue);		
				}
			}
			
			
			tmpValue = status.get("settemp");
			if (expContr > 0) {
				if (!temp[ec][groupIDX].equalsIgnoreCase(tmpValue)) {
					temp[ec][groupIDX] = tmpValue;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".temp", tmpValue);		
				}
			} else {
				if (!temp[0][groupIDX].equalsIgnoreCase(tmpValue)) {
					temp[0][groupIDX] = tmpValue;
					ioWrite(startupEvents, "g" + group + ".temp", tmpValue);		
				}
			}
			
			// Leading zeros and the dot are removed, leaving digits only: "023.5" becomes "235",
			// and uiSet puts the dot back before the last digit.
			tmpValue = status.get("inlettemp");
			while (tmpValue.charAt(0) == '0') tmpValue = tmpValue.substring(1);
			tmpValue = tmpValue.replace(".", "");
			if (expContr > 0) {
				if (!inletTemp[ec][groupIDX].equalsIgnoreCase(tmpValue)) {
					inletTemp[ec][groupIDX] = tmpValue;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".inlettemp", tmpValue);		
				}
			} else {
				if (!inletTemp[0][groupIDX].equalsIgnoreCase(tmpValue)) {
					inletTemp[0][groupIDX] = tmpValue;
					ioWrite(startupEvents, "g" + group + ".inlettemp", tmpValue);		
				}
			}
			
			tmpValue = status.get("airdirection").toLowerCase();
			if (expContr > 0) {
				if (!airDirection[ec][groupIDX].equalsIgnoreCase(tmpValue)) {
					airDirection[ec][groupIDX] = tmpValue;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".airdirection", tmpValue);		
				}
			} else {
				if (!airDirection[0][groupIDX].equalsIgnoreCase(tmpValue)) {
					airDirection[0][groupIDX] = tmpValue;
					ioWrite(startupEvents, "g" + group + ".airdirection", tmpValue);		
				}
			}
			
			tmpValue = status.get("fanspeed").toLowerCase();
			if (expContr > 0) {
				if (!fanSpeed[ec][groupIDX].equalsIgnoreCase(tmpValue)) {
					fanSpeed[ec][groupIDX] = tmpValue;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".fanspeed", tmpValue);		
				}
			} else {
				if (!fanSpeed[0][groupIDX].equalsIgnoreCase(tmpValue)) {
					fanSpeed[0][groupIDX] = tmpValue;
					ioWrite(startupEvents, "g" + group + ".fanspeed", tmpValue);		
				}
			}
			
			tmpValue = status.get("ventilation").toLowerCase();
			if (expContr > 0) {
				if (!ventilation[ec][groupIDX].equalsIgnoreCase(tmpValue)) {
					ventilation[ec][groupIDX] = tmpValue;
					ioWrite(startupEvents, "ec" + ec + ".g" + group + ".ventilation", tmpValue);		
				}
			} else {
				if (!ventilation[0][groupIDX].equalsIgnoreCase(tmpValue)) {
					ventilation[0][groupIDX] = tmpValue;
					ioWrite(startupEvents, "g" + group + ".ventilation", tmpValue);		
				}
			}
			
			// Filter and error signs use 1 for ON and 0 for OFF; other values leave the cache
			// unchanged.
			tmpValue = status.get("filtersign");
			if (tmpValue.equalsIgnoreCase("ON")) {
				if (expContr > 0) {
					if (filterSign[ec][groupIDX] != 1) {
						filterSign[ec][groupIDX] = 1;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".filter", "1");		
					}
				} else {
					if (filterSign[0][groupIDX] != 1) {
						filterSign[0][groupIDX] = 1;
						ioWrite(startupEvents, "g" + group + ".filter", "1");		
					}
				}
			} else if (tmpValue.equalsIgnoreCase("OFF")) {
				if (expContr > 0) {
					if (filterSign[ec][groupIDX] != 0) {
						filterSign[ec][groupIDX] = 0;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".filter", "0");		
					}
				} else {
					if (filterSign[0][groupIDX] != 0) {
						filterSign[0][groupIDX] = 0;
						ioWrite(startupEvents, "g" + group + ".filter", "0");		
					}
				}
			}
			
			tmpValue = status.get("errorsign");
			if (tmpValue.equalsIgnoreCase("ON")) {
				if (expContr > 0) {
					if (errorSign[ec][groupIDX] != 1) {
						errorSign[ec][groupIDX] = 1;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".error", "1");		
					}
				} else {
					if (errorSign[0][groupIDX] != 1) {
						errorSign[0][groupIDX] = 1;
						ioWrite(startupEvents, "g" + group + ".error", "1");		
					}
				}
			} else if (tmpValue.equalsIgnoreCase("OFF")) {
				if (expContr > 0) {
					if (errorSign[ec][groupIDX] != 0) {
						errorSign[ec][groupIDX] = 0;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".error", "0");		
					}
				} else {
					if (errorSign[0][groupIDX] != 0) {
						errorSign[0][groupIDX] = 0;
						ioWrite(startupEvents, "g" + group + ".error", "0");		
					}
				}
			}
			
			// RemoCon PERMIT clears all four prohibit items at once; PROHIBIT reads each item from
			// its own attribute, CHK_ON as 1 and CHK_OFF as 0, leaving other values unchanged.
			tmpValue = status.get("remocon");
			if (tmpValue.equalsIgnoreCase("PERMIT")) {
				if (expContr > 0) {
					if (driveItem[ec][groupIDX] != 0) {
						driveItem[ec][groupIDX] = 0;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.drive", "0");		
					}
					if (modeItem[ec][groupIDX] != 0) {
						modeItem[ec][groupIDX] = 0;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.mode", "0");		
					}
					if (setTempItem[ec][groupIDX] != 0) {
						setTempItem[ec][groupIDX] = 0;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.settemp", "0");		
					}
					if (filterItem[ec][groupIDX] != 0) {
						filterItem[ec][groupIDX] = 0;
						ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.filter", "0");		
					}
				} else {
					if (driveItem[0][groupIDX] != 0) {
						driveItem[0][groupIDX] = 0;
						ioWrite(startupEvents, "g" + group + ".prohibit.drive", "0");		
					}
					if (modeItem[0][groupIDX] != 0) {
						modeItem[0][groupIDX] = 0;
						ioWrite(startupEvents, "g" + group + ".prohibit.mode", "0");		
					}
					if (setTempItem[0][groupIDX] != 0) {
						setTempItem[0][groupIDX] = 0;
						ioWrite(startupEvents, "g" + group + ".prohibit.settemp", "0");		
					}
					if (filterItem[0][groupIDX] != 0) {
						filterItem[0][groupIDX] = 0;
						ioWrite(startupEvents, "g" + group + ".prohibit.filter", "0");		
					}
				}
			} else if (tmpValue.equalsIgnoreCase("PROHIBIT")) {
				tmpValue = status.get("driveitem");
				if (tmpValue.equalsIgnoreCase("CHK_ON")) {
					if (expContr > 0) {
						if (driveItem[ec][groupIDX] != 1) {
							driveItem[ec][groupIDX] = 1;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.drive", "1");		
						}
					} else {
						if (driveItem[0][groupIDX] != 1) {
							driveItem[0][groupIDX] = 1;
							ioWrite(startupEvents, "g" + group + ".prohibit.drive", "1");		
						}
					}
				} else if (tmpValue.equalsIgnoreCase("CHK_OFF")) {
					if (expContr > 0) {
						if (driveItem[ec][groupIDX] != 0) {
							driveItem[ec][groupIDX] = 0;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.drive", "0");		
						}
					} else {
						if (driveItem[0][groupIDX] != 0) {
							driveItem[0][groupIDX] = 0;
							ioWrite(startupEvents, "g" + group + ".prohibit.drive", "0");		
						}
					}
				}
	
				tmpValue = status.get("modeitem");
				if (tmpValue.equalsIgnoreCase("CHK_ON")) {
					if (expContr > 0) {
						if (modeItem[ec][groupIDX] != 1) {
							modeItem[ec][groupIDX] = 1;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.mode", "1");		
						}
					} else {
						if (modeItem[0][groupIDX] != 1) {
							modeItem[0][groupIDX] = 1;
							ioWrite(startupEvents, "g" + group + ".prohibit.mode", "1");		
						}
					}
				} else if (tmpValue.equalsIgnoreCase("CHK_OFF")) {
					if (expContr > 0) {
						if (modeItem[ec][groupIDX] != 0) {
							modeItem[ec][groupIDX] = 0;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.mode", "0");		
						}
					} else {
						if (modeItem[0][groupIDX] != 0) {
							modeItem[0][groupIDX] = 0;
							ioWrite(startupEvents, "g" + group + ".prohibit.mode", "0");		
						}
					}
				}
	
				tmpValue = status.get("settempitem");
				if (tmpValue.equalsIgnoreCase("CHK_ON")) {
					if (expContr > 0) {
						if (setTempItem[ec][groupIDX] != 1) {
							setTempItem[ec][groupIDX] = 1;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.settemp", "1");		
						}
					} else {
						if (setTempItem[0][groupIDX] != 1) {
							setTempItem[0][groupIDX] = 1;
							ioWrite(startupEvents, "g" + group + ".prohibit.settemp", "1");		
						}
					}
				} else if (tmpValue.equalsIgnoreCase("CHK_OFF")) {
					if (expContr > 0) {
						if (setTempItem[ec][groupIDX] != 0) {
							setTempItem[ec][groupIDX] = 0;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.settemp", "0");		
						}
					} else {
						if (setTempItem[0][groupIDX] != 0) {
							setTempItem[0][groupIDX] = 0;
							ioWrite(startupEvents, "g" + group + ".prohibit.settemp", "0");		
						}
					}
				}
				
				tmpValue = status.get("filteritem");
				if (tmpValue.equalsIgnoreCase("CHK_ON")) {
					if (expContr > 0) {
						if (filterItem[ec][groupIDX] != 1) {
							filterItem[ec][groupIDX] = 1;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.filter", "1");		
						}
					} else {
						if (filterItem[0][groupIDX] != 1) {
							filterItem[0][groupIDX] = 1;
							ioWrite(startupEvents, "g" + group + ".prohibit.filter", "1");		
						}
					}
				} else if (tmpValue.equalsIgnoreCase("CHK_OFF")) {
					if (expContr > 0) {
						if (filterItem[ec][groupIDX] != 0) {
							filterItem[ec][groupIDX] = 0;
							ioWrite(startupEvents, "ec" + ec + ".g" + group + ".prohibit.filter", "0");		
						}
					} else {
						if (filterItem[0][groupIDX] != 0) {
							filterItem[0][groupIDX] = 0;
							ioWrite(startupEvents, "g" + group + ".prohibit.filter", "0");		
						}
					}
				}
			}	
		}

	}


	
	/**
	 * Returns the text between the first occurrence of start and the first occurrence of end
	 * anywhere in s. The parsers call it on text that begins with "<Mnet", so the result is the
	 * leading element's attribute text up to its "/>".
	 */
	private String substringBetween(String s, String start, String end) {
		int startIdx = s.indexOf(start) + start.length();
		int endIdx = s.indexOf(end);
		return s.substring(startIdx, endIdx);
	}
	
	
	/**
	 * Sends one XML body as an HTTP/1.0 POST on a fresh socket and returns the reply body. Returns
	 * null when data is null, the first reply line does not end with NO ERROR, or Content-Length
	 * cannot be parsed or is negative. Connecting waits up to 3 s and each read up to 40 s;
	 * connection and read failures throw IOException to the caller.
	 */
	@SuppressWarnings("resource")
	private StringBuffer httpPostRead(String data) throws IOException {
		if (data == null) return null;
		StringBuffer ret = new StringBuffer();
		Socket sock = new Socket();
		InputStreamReader in = null;
		OutputStream out = null;
		try {
			sock.connect(serverSocket, 3000);
			sock.setSoTimeout(40000);
			in = new InputStreamReader(sock.getInputStream());
			out = sock.getOutputStream();
			String header = "POST /servlet/MIMEReceiveServlet HTTP/1.0\r\nContent-type: text/xml\r\nContent-Length: "+data.length()+"\r\n" +
						"Host: "+serverSocket.getHostName()+"\r\n" +
						"\r\n";		
			
			// keep at least one second between consecutive requests
			long sinceLastCmd = System.currentTimeMillis() - lastHttpCmd;
			// Example: if the last request went out 300 ms ago, this sleeps 700 ms first.
			// lastHttpCmd is set after the write, so the gap is measured between sends.
			if (sinceLastCmd < 1000) try { Thread.sleep(1000 - sinceLastCmd); } catch (InterruptedException e) {}
			
			
			out.write((header + data).getBytes());
			out.flush();

			lastHttpCmd = System.currentTimeMillis();

			
			// read response headers
			char c = readChar(in);
			// Only '\r' ends a line, so the '\n' of each following line stays in the collected
			// header text.
			while (c!='\r') { ret.append(c); c = readChar(in); }
			if (!ret.toString().trim().endsWith("NO ERROR")) return null;
			// Exactly four more header lines are collected; Content-Length is then looked up in
			// lower case among them.
			c = readChar(in);
			while (c!='\r') { ret.append(c); c = readChar(in); }
			c = readChar(in);
			while (c!='\r') { ret.append(c); c = readChar(in); }
			c = readChar(in);
			while (c!='\r') { ret.append(c); c = readChar(in); }
			c = readChar(in);
			while (c!='\r') { ret.append(c); c = readChar(in); }
			String respHeader = ret.toString().trim();
			String lenStr = respHeader.substring(respHeader.indexOf("content-length:"));
			lenStr = lenStr.replace("content-length:", "");
			int len;
			try {
				len = Integer.parseInt(lenStr.trim());
			} catch (Exception e) {
				return null;
			}
			if (len < 0) return null;

			// read response body
			c = readChar(in);
			// Everything before the first '<' is discarded, skipping any remaining headers and the
			// blank line; that '<' counts as the first of len characters, so len-1 more are read.
			while (c!='<') { c = readChar(in); }
			ret = new StringBuffer();
			ret.append(c);
			for (int i=0; i<len-1; i++) {
				c = readChar(in);
				ret.append(c);
			}
					
		} finally {
			// in and out are still null if connecting failed; the resulting exceptions are
			// ignored, like any close failure.
			try { in.close(); } catch (Exception e){}
			try { out.close(); } catch (Exception e){}
			try { sock.close(); } catch (Exception e){}
		}
		
		return ret;
	}

	
	
	/**
	 * Turns end of stream into an IOException so the header loops, which stop only at '\r' or '<',
	 * cannot spin on a closed connection.
	 */
	private char readChar(InputStreamReader in) throws IOException {
		int r = in.read();
		if (r == -1) throw new IOException("connection closed by server");
		return (char) r;
	}
	
	
	/**
	 * Largest numeric entry across all vectors, or 0 when all are empty; monitor sizes the caches
	 * from it. An entry that does not parse as an int makes it throw.
	 */
	private int getMaxValue(HashMap<String, Vector<String>> h) {
		int max = 0;
		for (String k : h.keySet())
			for (String s : h.get(k))
				if (Integer.parseInt(s) > max) max = Integer.parseInt(s);
		return max;
	}

}
