/*
 * Monitors and controls one networked receiver over HTTP by posting XML messages to its control
 * path. The monitor loop sends status queries, and responseProcessor flattens each reply into a
 * key map and compares it with cached fields. It publishes only changed values through ioWrite,
 * which feeds both SystemState and the UI widgets. Queued text commands of the form
 * "address.function=value" become XML PUT messages by filling placeholders in templates. keypad
 * turns button ids into ioSet requests, using the cached state to choose toggles and steps.
 * monitor must run first, because it sets the server name, socket and queue that every other
 * method reads.
 */
package com.raldabex;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state of one receiver. The fields use -1 or "" for "not yet known", so the first real
 * reading always counts as a change and is published.
 */
public class YamahaRX {
	/**
	 * Prefix of every IO variable and UI element name, such as "<serverName>.main.volume". It is
	 * set in monitor.
	 */
	private String serverName;
	/**
	 * Host and port used by httpPostRead to build the control URL for each request.
	 */
	private InetSocketAddress serverSocket;

	/**
	 * Turned off by the "gui=false" option. When false, the plugin registration is skipped and
	 * uiSet does nothing, while SystemState still receives every value.
	 */
	private boolean guiSupport = true;

	/**
	 * This is the longest wait for the queue poll; a queued command ends the wait early, so status
	 * is re-read right after each command.
	 */
	private int pollInterval = 1000; // in milliseconds (pollInterval read from ip connection options on conf file is in seconds and later on converted
																		// to milliseconds)
	private int model = 30;

	/**
	 * Cleared for the rest of the run once the device answers the party-mode query with RC="2", so
	 * that query is then no longer sent.
	 */
	private boolean checkPartyMode = true;

	/**
	 * Queue of pending commands for this server, in the form "address.function=value". It is taken
	 * from Configuration in monitor and is null before that.
	 */
	private ArrayBlockingQueue<String> ioqtx;

	/**
	 * -1 until the first valid reply, then 1. It is set to 0 only when monitor exits. keypad does
	 * nothing unless it is 1.
	 */
	private int online;
	/**
	 * Follows the system power reply: 1 on, 0 otherwise. Zone status is polled only while it is 1.
	 */
	private int systemOn;
	private int party;

	/**
	 * 1 or 0 from the main zone reply. uiSet reads it to decide whether main-zone values are shown
	 * or the widgets are hidden.
	 */
	private int mainPower;
	private int mainSleep;
	/**
	 * Volume as a percentage from 0 to 100, derived from the raw level in responseProcessor.
	 * keypad and commandExecutor step from this value.
	 */
	private int mainVolume;
	private int mainMute;
	/**
	 * Input id after formatEvent, for example "netradio". mainInputName holds the displayed title
	 * text as received.
	 */
	private String mainInput;
	private String mainInputName;
	private int surroundStraight;
	private int surroundEnhancer;
	private String surroundProgram;

	/**
	 * Each zone array has slot 0 for zone 2, slot 1 for zone 3 and slot 2 for zone 4, so the index
	 * is always the zone number minus 2.
	 */
	private int[] zonePower;
	private int[] zoneSleep;
	private int[] zoneVolume;
	private int[] zoneMute;
	private String[] zoneInput;
	private String[] zoneInputName;

	/**
	 * Placeholder for the value inside the PUT templates. String.replace substitutes every
	 * occurrence of it.
	 */
	private static final String replacePattern = "####";
	/**
	 * Placeholder for the zone element name. It appears in both the opening and the closing tag,
	 * and a single replace fills both.
	 */
	private static final String replaceZonePattern = "#ZZZ#";
	/**
	 * Indexed by the zone number minus 2; for example, "z4" selects "Zone_4".
	 */
	private static final String[] replacementZone = { "Zone_2", "Zone_3", "Zone_4" };

	/**
	 * The GET queries are sent on each poll cycle. responseProcessor tells their replies apart by
	 * the first element inside the reply body.
	 */
	private static final String getPowerCmd = "<YAMAHA_AV cmd=\"GET\"><System><Power_Control><Power>GetParam</Power></Power_Control></System></YAMAHA_AV>";
	private static final String getMainZoneStatusCmd = "<YAMAHA_AV cmd=\"GET\"><Main_Zone><Basic_Status>GetParam</Basic_Status></Main_Zone></YAMAHA_AV>";
	private static final String getZone2StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_2><Basic_Status>GetParam</Basic_Status></Zone_2></YAMAHA_AV>";
	private static final String getPartyModeCmd = "<YAMAHA_AV cmd=\"GET\"><System><Party_Mode><Mode>GetParam</Mode></Party_Mode></System></YAMAHA_AV>";
	private static final String getZone3StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_3><Basic_Status>GetParam</Basic_Status></Zone_3></YAMAHA_AV>";
	private static final String getZone4StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_4><Basic_Status>GetParam</Basic_Status></Zone_4></YAMAHA_AV>";

	/**
	 * Each PUT template counts as accepted in commandExecutor only if the reply starts with the
	 * PUT wrapper carrying RC="0".
	 */
	private static final String setPowerOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Power_Control><Power>On</Power></Power_Control></System></YAMAHA_AV>";
	private static final String setPowerOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Power_Control><Power>Standby</Power></Power_Control></System></YAMAHA_AV>";
	private static final String setPartyOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Party_Mode><Mode>On</Mode></Party_Mode></System></YAMAHA_AV>";
	private static final String setPartyOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Party_Mode><Mode>Off</Mode></Party_Mode></System></YAMAHA_AV>";
	private static final String setMainOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Power>On</Power></Power_Control></Main_Zone></YAMAHA_AV>";
	private static final String setMainOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Power>Standby</Power></Power_Control></Main_Zone></YAMAHA_AV>";
	/**
	 * commandExecutor fills the placeholder with "Off" or "<n> min", for example "60 min".
	 */
	private static final String setMainSleepCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Sleep>" + replacePattern
			+ "</Sleep></Power_Control></Main_Zone></YAMAHA_AV>";
	/**
	 * Val is an integer level sent with Exp 1 and Unit dB. commandExecutor maps 0 to 100 percent
	 * onto -805 to 165.
	 */
	private static final String setMainVolumeCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Lvl><Val>" + replacePattern
			+ "</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume></Main_Zone></YAMAHA_AV>";
	private static final String setMainMuteOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Mute>On</Mute></Volume></Main_Zone></YAMAHA_AV>";
	private static final String setMainMuteOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Mute>Off</Mute></Volume></Main_Zone></YAMAHA_AV>";
	private static final String setMainSourceCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Input><Input_Sel>"
			+ replacePattern + "</Input_Sel></Input></Main_Zone></YAMAHA_AV>";
	/**
	 * The value is appended after "Scene ", so "2" becomes "Scene 2".
	 */
	private static final String setMainSceneCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Scene><Scene_Load>Scene "
			+ replacePattern + "</Scene_Load></Scene></Main_Zone></YAMAHA_AV>";
	private static final String setMainSurroundStraightOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Straight>On</Straight></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	/**
	 * Selecting a named program also switches Straight off in the same message. Straight on uses
	 * the separate template just above.
	 */
	private static final String setMainSurroundCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Straight>Off</Straight><Sound_Program>"
			+ replacePattern + "</Sound_Program></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	private static final String setMainEnhancerOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Enhancer>On</Enhancer></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	private static final String setMainEnhancerOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Enhancer>Off</Enhancer></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";

	/**
	 * Zone templates need the zone placeholder replaced, and sleep, volume, source and scene also
	 * need the value placeholder. The two patterns differ, so the order of the two replacements
	 * does not matter.
	 */
	private static final String setZoneNOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Power_Control><Power>On</Power></Power_Control></" + replaceZonePattern + "></YAMAHA_AV>";
	private static final String setZoneNOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Power_Control><Power>Standby</Power></Power_Control></" + replaceZonePattern + "></YAMAHA_AV>";
	private static final String setZoneNSleepCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Power_Control><Sleep>" + replacePattern + "</Sleep></Power_Control></" + replaceZonePattern + "></YAMAHA_AV>";
	private static final String setZoneNMuteOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Volume><Mute>On</Mute></Volume></" + replaceZonePattern + "></YAMAHA_AV>";
	private static final String setZoneNMuteOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Volume><Mute>Off</Mute></Volume></" + replaceZonePattern + "></YAMAHA_AV>";
	private static final String setZoneNVolumeCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Volume><Lvl><Val>" + replacePattern + "</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume></" + replaceZonePattern + "></YAMAHA_AV>";
	private static final String setZoneNSourceCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Input><Input_Sel>" + replacePattern + "</Input_Sel></Input></" + replaceZonePattern + "></YAMAHA_AV>";
	private static final String setZoneNSceneCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><" + replaceZonePattern
			+ "><Scene><Scene_Load>Scene " + replacePattern + "</Scene_Load></Scene></" + replaceZonePattern + "></YAMAHA_AV>";

	/**
	 * Constructor
	 */
	public YamahaRX() {

		// Set default values
		model = 30;
		// These repeat the field initializers, so every new instance starts with all zones polled,
		// party checking on and a one-second wait.
		checkPartyMode = true;
		pollInterval = 1000;

		// Initialization variables
		ioqtx = null;

		// -1 marks each state as unknown, so every comparison in responseProcessor differs on the
		// first reply and all values get published once.
		online = -1;
		systemOn = -1;
		party = -1;

		mainPower = -1;
		mainSleep = -1;
		mainVolume = -1;
		mainMute = -1;
		// Empty strings play the same role for text states: the first input or program name read
		// always differs and is written.
		mainInput = "";
		mainInputName = "";
		surroundStraight = -1;
		surroundEnhancer = -1;
		surroundProgram = "";

		// Three slots cover zones 2, 3 and 4.
		zonePower = new int[] { -1, -1, -1 };
		zoneSleep = new int[] { -1, -1, -1 };
		zoneVolume = new int[] { -1, -1, -1 };
		zoneMute = new int[] { -1, -1, -1 };
		zoneInput = new String[] { "", "", "" };
		zoneInputName = new String[] { "", "", "" };
	}

	/**
	 * Monitor Yamaha RX receiver(s)
	 * 
	 * @param ioIndex
	 *          the ioServers index
	 * @param ioThread
	 *          the thread data
	 */
	void monitor(int ioIndex, ioMonitor ioThread) {
		// The server is marked as not initialized until the first valid power reply arrives in the
		// loop below.
		SystemState.ioServersInitializedSet(ioIndex, false);

		// Configuration keeps parallel vectors, and ioIndex selects this server's name, address,
		// queue and options from them.
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		serverSocket = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

		raldabex.messageLog("ioMonitor - started [" + serverName + "] - socket: " + serverSocket);

		// Process options on configuration file
		String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma separated as "key=value", and a bare key means "true". For example,
		// "gui=false,pollinterval=5" sets guiSupport to false and pollInterval to 5000. Unknown
		// keys are skipped without a message.
		for (int i = 0; i < options.length; i++) {
			String[] option = options[i].split("=");
			if (option.length >= 1) {
				String param = option[0].trim().toLowerCase();
				// The value is lower-cased, so "GUI=False" is accepted as well as "gui=false".
				String value = (option.length == 1 ? "true" : option[1].trim().toLowerCase());

				if (param.equalsIgnoreCase("gui")) {
					if (value.equalsIgnoreCase("true")) {
						guiSupport = true;
					} else if (value.equalsIgnoreCase("false")) {
						guiSupport = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
					}
				} else if (param.equalsIgnoreCase("pollinterval")) {
					try {
						// A value that does not parse keeps the previous interval and only logs an
						// error.
						pollInterval = Integer.parseInt(value) * 1000;
					} catch (NumberFormatException e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
					}
				}
			}
		}

		// IO Startup event call
		try {
			// An exception from the user hook is logged and does not stop the monitor from
			// starting.
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}

		// Index 0 fires "IOSTART" and other indexes fire "IOSTART<n>". The event named after the
		// server fires in every case.
		if (ioIndex > 0) {
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		} else {
			events.eventsExec("IOSTART", 0, 0, null);
		}
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		// Register plugin group capability with plugins
		if (guiSupport) {
			// Registration happens only with GUI support, so a server with gui=false is never
			// offered to plugins.
			PluginsWrapper.register(serverName, 12, this);
		}

		// Loop on thread stuff and through configured instances
		boolean error = false;
		// The heartbeat starts at entry, so the first cycle is measured from here rather than from
		// zero.
		ioThread.heartbeat = System.currentTimeMillis();
		// The loop runs until quit is set, either from outside or by the catch below after any
		// exception.
		while (!ioThread.quit) {
			String rsp, item;

			try {
				// Initiate and check GET process
				rsp = httpPostRead(getPowerCmd);
				// A reply counts only if it is non-empty and starts with the receiver's root
				// element. Otherwise zone polling and the heartbeat are skipped for this cycle,
				// but queued commands are still served. A failed reply does not set online back to
				// 0.
				if (rsp != null && !rsp.equals("") && rsp.startsWith("<YAMAHA_AV")) {
					// The online transition is published once. Later valid replies do not write
					// the connection again.
					if (online != 1) {
						online = 1;
						ioWrite(serverName + ".connection", "online");
						SystemState.ioServersInitializedSet(ioIndex, true);
					}
					// The power reply is processed first because it updates systemOn, which the
					// check below reads in the same cycle.
					if (!responseProcessor(rsp))
						error = true;

					// Zone status is queried only while the system is on. When it is off,
					// responseProcessor has already forced every zone power to 0.
					if (systemOn == 1) {
						rsp = httpPostRead(getMainZoneStatusCmd);
						if (!responseProcessor(rsp))
							error = true;
						rsp = httpPostRead(getZone2StatusCmd);
						if (!responseProcessor(rsp))
							error = true;

						// model starts at 30, so zones 3 and 4 are both queried. If zone 3 answers
						// RC="2", responseProcessor sets model to 10 and both are skipped from the
						// next cycle on. If only zone 4 does, model becomes 20 and zone 3 is still
						// queried.
						if (model > 10) {
							rsp = httpPostRead(getZone3StatusCmd);
							if (!responseProcessor(rsp))
								error = true;

							if (model > 20) {
								rsp = httpPostRead(getZone4StatusCmd);
								if (!responseProcessor(rsp))
									error = true;
							}
						}

						// Party mode is queried until the device reports it unsupported, which
						// clears checkPartyMode.
						if (checkPartyMode) {
							rsp = httpPostRead(getPartyModeCmd);
							if (!responseProcessor(rsp))
								error = true;
						}
					}

					// Thread heartbeat if no errors
					if (!error) {
						// The heartbeat advances only when every reply in this cycle was
						// processed. A cycle whose query first got RC="2" therefore skips it once,
						// and the next cycle no longer sends that query.
						ioThread.heartbeat = System.currentTimeMillis();
					}

					// The flag is reset after the check, so a failed command set further below
					// carries over and holds back the heartbeat of the next valid cycle only.
					error = false;
				}

				// Wait for next request in queue
				item = ioqtx.poll(pollInterval, TimeUnit.MILLISECONDS);
				// An item is split at the first '.' and at the first '=' after it; for example,
				// "z2.volume=50" gives "z2", "volume" and "50". An item lacking either sign makes
				// substring throw, and the catch below then ends the loop.
				if (item != null) {
					int pointidx = item.indexOf('.');
					int equalidx = item.indexOf('=', pointidx);
					if (commandExecutor(item.substring(0, pointidx), item.substring(pointidx + 1, equalidx), item.substring(equalidx + 1)))
						error = true;
				}

			} catch (Exception e) {
				// Any exception, including one from response parsing, ends monitoring for this
				// server rather than retrying.
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e);
				ioThread.quit = true;
			}
		}

		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

		// Set system variables offline on exit
		if (online != 0) {
			SystemState.ioServersInitializedSet(ioIndex, false);
			online = 0;
			ioWrite(serverName + ".connection", "offline");
		}
	}

	/**
	 * Manage control event (keypad button pressed)
	 * 
	 * @param id
	 *          The request id string specific to the interface implementation.
	 * @return The result string specific to the interface implementation.
	 */
	public String keypad(String id) {
		// Holds the zone number minus 2, used as an index into the zone arrays.
		int zoneNr;

		// Buttons are ignored until a valid power reply has been seen, so toggles never act on
		// unknown states.
		if (online != 1) {
			return "";
		}

		try {
			// Ids are dot separated, such as "main.volume.up" or "z3.mute". The first part selects
			// system, main or zone, and the second part selects the function.
			String[] keySp = id.split("\\.");

			if (keySp[0].equalsIgnoreCase("system")) {
				if (keySp[1].equalsIgnoreCase("power")) {
					// A toggle uses the cached state. While that state is still -1, neither case
					// matches and the press does nothing.
					switch (systemOn) {
					case 0:
						ioSet("system.power", "1");
						break;
					case 1:
						ioSet("system.power", "0");
						break;
					}
				} else if (keySp[1].equalsIgnoreCase("on")) {
					ioSet("system.power", "1");
				} else if (keySp[1].equalsIgnoreCase("off")) {
					ioSet("system.power", "0");
				} else if (keySp[1].equalsIgnoreCase("party")) {
					// Party toggles in the same way and does nothing until party mode has been
					// read once.
					switch (party) {
					case 0:
						ioSet("system.party", "1");
						break;
					case 1:
						ioSet("system.party", "0");
						break;
					}
				}
			} else if (keySp[0].equalsIgnoreCase("main")) {
				if (keySp[1].equalsIgnoreCase("power")) {
					switch (mainPower) {
					case 0:
						ioSet("main.power", "1");
						break;
					case 1:
						ioSet("main.power", "0");
						break;
					}
				} else if (keySp[1].equalsIgnoreCase("on")) {
					ioSet("main.power", "1");
				} else if (keySp[1].equalsIgnoreCase("off")) {
					ioSet("main.power", "0");
				} else if (keySp[1].equalsIgnoreCase("sleep")) {
					// Each press cycles the sleep timer 0, 30, 60, 90, 120 and back to 0. Any
					// other cached value, including -1, does nothing.
					switch (mainSleep) {
					case 0:
						ioSet("main.sleep", "30");
						break;
					case 30:
						ioSet("main.sleep", "60");
						break;
					case 60:
						ioSet("main.sleep", "90");
						break;
					case 90:
						ioSet("main.sleep", "120");
						break;
					case 120:
						ioSet("main.sleep", "0");
						break;
					}
				} else if (keySp[1].equalsIgnoreCase("volume")) {
					// A level of "0" mutes rather than setting the volume to zero.
					if (keySp[2].equalsIgnoreCase("0")) {
						ioSet("main.mute", "1");
					} else if (keySp[2].equalsIgnoreCase("up")) {
						// Steps are 5 percent and clamp at the ends: 97 goes up to 100 and 3 goes
						// down to 0. If the volume is still -1, "up" sends 4 and "down" sends 0.
						if (mainVolume <= 95)
							ioSet("main.volume", "" + (mainVolume + 5));
						else
							ioSet("main.volume", "100");
					} else if (keySp[2].equalsIgnoreCase("down")) {
						if (mainVolume >= 5)
							ioSet("main.volume", "" + (mainVolume - 5));
						else
							ioSet("main.volume", "0");
					} else {
						// Any other third part is passed on unchanged, so "main.volume.40"
						// requests 40 percent.
						ioSet("main.volume", keySp[2]);
					}
				} else if (keySp[1].equalsIgnoreCase("mute")) {
					// A two-part id toggles mute. A third part "on" or "off" sets it explicitly,
					// and any other third part is ignored.
					if (keySp.length == 2) {
						switch (mainMute) {
						case 0:
							ioSet("main.mute", "1");
							break;
						case 1:
							ioSet("main.mute", "0");
							break;
						}
					} else if (keySp[2].equalsIgnoreCase("off")) {
						ioSet("main.mute", "0");
					} else if (keySp[2].equalsIgnoreCase("on")) {
						ioSet("main.mute", "1");
					}
				} else if (keySp[1].equalsIgnoreCase("source")) {
					// Source, scene and surround names are passed on as given. commandExecutor
					// formats them when it builds the message.
					ioSet("main.source", keySp[2]);
				} else if (keySp[1].equalsIgnoreCase("scene")) {
					ioSet("main.scene", keySp[2]);
				} else if (keySp[1].equalsIgnoreCase("surround")) {
					ioSet("main.surround", keySp[2]);
				} else if (keySp[1].equalsIgnoreCase("enhancer")) {
					// The enhancer follows the same pattern as mute: a two-part id toggles it, and
					// "on" or "off" sets it.
					if (keySp.length == 2) {
						switch (surroundEnhancer) {
						case 0:
							ioSet("main.enhancer", "1");
							break;
						case 1:
							ioSet("main.enhancer", "0");
							break;
						}
					} else if (keySp[2].equalsIgnoreCase("off")) {
						ioSet("main.enhancer", "0");
					} else if (keySp[2].equalsIgnoreCase("on")) {
						ioSet("main.enhancer", "1");
					}
				}
			} else if (keySp[0].equalsIgnoreCase("z2") || keySp[0].equalsIgnoreCase("z3") || keySp[0].equalsIgnoreCase("z4")) {
				// The digit after 'z' gives the array slot; for example, "z3" gives 3 - 2 = 1.
				zoneNr = Integer.parseInt("" + keySp[0].charAt(1)) - 2;
				if (keySp[1].equalsIgnoreCase("power")) {
					switch (zonePower[zoneNr]) {
					case 0:
						ioSet(keySp[0] + ".power", "1");
						break;
					case 1:
						ioSet(keySp[0] + ".power", "0");
						break;
					}
				} else if (keySp[1].equalsIgnoreCase("on")) {
					ioSet(keySp[0] + ".power", "1");
				} else if (keySp[1].equalsIgnoreCase("off")) {
					ioSet(keySp[0] + ".power", "0");
				} else if (keySp[1].equalsIgnoreCase("sleep")) {
					switch (zoneSleep[zoneNr]) {
					case 0:
						ioSet(keySp[0] + ".sleep", "30");
						break;
					case 30:
						ioSet(keySp[0] + ".sleep", "60");
						break;
					case 60:
						ioSet(keySp[0] + ".sleep", "90");
						break;
					case 90:
						ioSet(keySp[0] + ".sleep", "120");
						break;
					case 120:
						ioSet(keySp[0] + ".sleep", "0");
						break;
					}
				} else if (keySp[1].equalsIgnoreCase("volume")) {
					if (keySp[2].equalsIgnoreCase("0")) {
						ioSet(keySp[0] + ".mute", "1");
					} else if (keySp[2].equalsIgnoreCase("up")) {
						// Zone volume steps use the same 5 percent clamping as the main zone,
						// based on that zone's cached volume.
						if (zoneVolume[zoneNr] <= 95)
							ioSet(keySp[0] + ".volume", "" + (zoneVolume[zoneNr] + 5));
						else
							ioSet(keySp[0] + ".volume", "100");
					} else if (keySp[2].equalsIgnoreCase("down")) {
						if (zoneVolume[zoneNr] >= 5)
							ioSet(keySp[0] + ".volume", "" + (zoneVolume[zoneNr] - 5));
						else
							ioSet(keySp[0] + ".volume", "0");
					} else {
						ioSet(keySp[0] + ".volume", keySp[2]);
					}
				} else if (keySp[1].equalsIgnoreCase("mute")) {
					// Zone mute toggles or sets in the same way as the main zone.
					if (keySp.length == 2) {
						switch (zoneMute[zoneNr]) {
						case 0:
							ioSet(keySp[0] + ".mute", "1");
							break;
						case 1:
							ioSet(keySp[0] + ".mute", "0");
							break;
						}
					} else if (keySp[2].equalsIgnoreCase("off")) {
						ioSet(keySp[0] + ".mute", "0");
					} else if (keySp[2].equalsIgnoreCase("on")) {
						ioSet(keySp[0] + ".mute", "1");
					}
				} else if (keySp[1].equalsIgnoreCase("source")) {
					ioSet(keySp[0] + ".source", keySp[2]);
				} else if (keySp[1].equalsIgnoreCase("scene")) {
					ioSet(keySp[0] + ".scene", keySp[2]);
				}
			}
		} catch (Exception e) {
			// Errors such as a missing third part for volume or source end here. null is returned
			// so the caller can tell a failure from the normal empty result.
			raldabex.errorLog("keypad - Exception in thread [" + serverName + "] - " + e);
			return null;
		}

		return "";
	}

	/**
	 * IO write commands
	 * 
	 * @param address
	 *          The address of the device (Server or Group)
	 * @param function
	 *          The function of the device (Switch, Power, Button, ...)
	 * @param value
	 *          The value of the device function (ON, OFF, number, ...)
	 * @return Return true if the command failed
	 */
	private boolean commandExecutor(String address, String function, String value) {
		// Matching uses the lower-cased copies. The original value is kept for formatSource and
		// formatSurround, because formatSurround returns unknown names unchanged.
		String addresslow = address.toLowerCase();
		String functionlow = function.toLowerCase();
		String valuelow = value.toLowerCase();
		// rsp stays null when no branch matches, for example "system.power=2", and the null check
		// below then reports the command as failed.
		String rsp = null;

		try {
			// System commands
			if (addresslow.equals("system")) {
				if (functionlow.equals("power")) {
					if (valuelow.equals("0"))
						rsp = httpPostRead(setPowerOffCmd);
					else if (valuelow.equals("1"))
						rsp = httpPostRead(setPowerOnCmd);
				} else if (functionlow.equals("party")) {
					if (valuelow.equals("0"))
						rsp = httpPostRead(setPartyOffCmd);
					else if (valuelow.equals("1"))
						rsp = httpPostRead(setPartyOnCmd);
				}

				// Main zone commands
			} else if (addresslow.equals("main")) {
				if (functionlow.equals("power")) {
					if (valuelow.equals("0"))
						rsp = httpPostRead(setMainOffCmd);
					else if (valuelow.equals("1"))
						rsp = httpPostRead(setMainOnCmd);
				} else if (functionlow.equals("sleep")) {
					// "0" or "off" switches the sleep timer off. Any other value becomes "<value>
					// min", so "60" gives "60 min".
					if (valuelow.equals("0") || valuelow.equals("off"))
						rsp = httpPostRead(setMainSleepCmd.replace(replacePattern, "Off"));
					else
						rsp = httpPostRead(setMainSleepCmd.replace(replacePattern, valuelow + " min"));
				} else if (functionlow.equals("volume")) {
					int val, valdB;
					// Here "on" means sound on, so it sends mute off, and "off" sends mute on.
					if (valuelow.equals("on")) {
						rsp = httpPostRead(setMainMuteOffCmd);
					} else if (valuelow.equals("off")) {
						rsp = httpPostRead(setMainMuteOnCmd);
					} else if (valuelow.equals("up")) {
						// One percent up is converted with the same mapping as explicit values but
						// is not rounded to a multiple of 5. For example, 50 percent gives
						// (51*970)/100 - 805 = 494 - 805 = -311. At 100 percent or more, 165 is
						// sent.
						if (mainVolume >= 100)
							val = 165;
						else
							val = ((mainVolume + 1) * 970) / 100 - 805;
						rsp = httpPostRead(setMainVolumeCmd.replace(replacePattern, "" + val));
					} else if (valuelow.equals("down")) {
						// One percent down from 50 gives (49*970)/100 - 805 = 475 - 805 = -330. At
						// 0 or below, -805 is sent.
						if (mainVolume <= 0)
							val = -805;
						else
							val = ((mainVolume - 1) * 970) / 100 - 805;
						rsp = httpPostRead(setMainVolumeCmd.replace(replacePattern, "" + val));
					} else {
						// Percent becomes (p*970)/100 - 805, then the remainder modulo 5 is taken
						// off. For example, 90 gives 873 - 805 = 68, and 68 - 3 = 65. Java's
						// remainder keeps the sign, so 7 gives -738, and -738 - (-3) = -735, which
						// rounds toward zero. A non-numeric value throws and is reported as a
						// failure.
						valuelow = valuelow.replace("%", "");
						valdB = ((Integer.parseInt(valuelow) * 970) / 100) - 805;
						valdB = valdB - (valdB % 5);
						rsp = httpPostRead(setMainVolumeCmd.replace(replacePattern, "" + valdB));
					}
				} else if (functionlow.equals("mute")) {
					if (valuelow.equals("1"))
						rsp = httpPostRead(setMainMuteOnCmd);
					else if (valuelow.equals("0"))
						rsp = httpPostRead(setMainMuteOffCmd);
				} else if (functionlow.equals("source")) {
					// formatSource turns ids such as "netradio" into "NET RADIO". Other ids are
					// upper-cased, so "hdmi1" becomes "HDMI1".
					rsp = httpPostRead(setMainSourceCmd.replace(replacePattern, formatSource(value)));
				} else if (functionlow.equals("scene")) {
					rsp = httpPostRead(setMainSceneCmd.replace(replacePattern, valuelow));
				} else if (functionlow.equals("surround")) {
					// "straight" has its own template. Any other name goes through formatSurround;
					// for example, "hallinmunich" becomes "Hall in Munich", and unknown names are
					// sent as given.
					if (valuelow.equals("straight")) {
						rsp = httpPostRead(setMainSurroundStraightOnCmd);
					} else {
						rsp = httpPostRead(setMainSurroundCmd.replace(replacePattern, formatSurround(value)));
					}
				} else if (functionlow.equals("enhancer")) {
					if (valuelow.equals("1"))
						rsp = httpPostRead(setMainEnhancerOnCmd);
					else if (valuelow.equals("0"))
						rsp = httpPostRead(setMainEnhancerOffCmd);
				}

				// Other zones commands
			} else if (addresslow.equals("z2") || addresslow.equals("z3") || addresslow.equals("z4")) {
				// The zone digit picks both the array slot and the element name; for example, "z4"
				// gives slot 2 and "Zone_4".
				int valdB, val, zoneNr = Integer.parseInt("" + addresslow.charAt(1)) - 2;
				String zoneStr = replacementZone[zoneNr];

				if (functionlow.equals("power")) {
					if (valuelow.equals("0"))
						rsp = httpPostRead(setZoneNOffCmd.replace(replaceZonePattern, zoneStr));
					else if (valuelow.equals("1"))
						rsp = httpPostRead(setZoneNOnCmd.replace(replaceZonePattern, zoneStr));
				} else if (functionlow.equals("sleep")) {
					if (valuelow.equals("0") || valuelow.equals("off"))
						rsp = httpPostRead(setZoneNSleepCmd.replace(replacePattern, "Off").replace(replaceZonePattern, zoneStr));
					else
						rsp = httpPostRead(setZoneNSleepCmd.replace(replacePattern, valuelow + " min").replace(replaceZonePattern, zoneStr));
				} else if (functionlow.equals("volume")) {
					if (valuelow.equals("on")) {
						rsp = httpPostRead(setZoneNMuteOffCmd.replace(replaceZonePattern, zoneStr));
					} else if (valuelow.equals("off")) {
						rsp = httpPostRead(setZoneNMuteOnCmd.replace(replaceZonePattern, zoneStr));
					} else if (valuelow.equals("up")) {
						// Zone volume steps use the same percent-to-level formula as the main
						// zone, applied to the cached volume of that zone.
						if (zoneVolume[zoneNr] >= 100)
							val = 165;
						else
							val = ((zoneVolume[zoneNr] + 1) * 970) / 100 - 805;
						rsp = httpPostRead(setZoneNVolumeCmd.replace(replacePattern, "" + val).replace(replaceZonePattern, zoneStr));
					} else if (valuelow.equals("down")) {
						if (zoneVolume[zoneNr] <= 0)
							val = -805;
						else
							val = ((zoneVolume[zoneNr] - 1) * 970) / 100 - 805;
						rsp = httpPostRead(setZoneNVolumeCmd.replace(replacePattern, "" + val).replace(replaceZonePattern, zoneStr));
					} else {
						valuelow = valuelow.replace("%", "");
						valdB = ((Integer.parseInt(valuelow) * 970) / 100) - 805;
						valdB = valdB - (valdB % 5);
						rsp = httpPostRead(setZoneNVolumeCmd.replace(replacePattern, "" + valdB).replace(replaceZonePattern, zoneStr));
					}
				} else if (functionlow.equals("mute")) {
					if (valuelow.equals("1"))
						rsp = httpPostRead(setZoneNMuteOnCmd.replace(replaceZonePattern, zoneStr));
					else if (valuelow.equals("0"))
						rsp = httpPostRead(setZoneNMuteOffCmd.replace(replaceZonePattern, zoneStr));
				} else if (functionlow.equals("source")) {
					rsp = httpPostRead(setZoneNSourceCmd.replace(replacePattern, formatSource(value)).replace(replaceZonePattern, zoneStr));
				} else if (functionlow.equals("scene")) {
					rsp = httpPostRead(setZoneNSceneCmd.replace(replacePattern, valuelow).replace(replaceZonePattern, zoneStr));
				}
			}

			// A missing reply from httpPostRead and an unmatched command both end up here.
			if (rsp == null)
				throw new Exception("null response");

			// Only a reply starting with the exact PUT wrapper and RC="0" counts as success. Any
			// other code is logged and reported as a failure.
			if (!rsp.startsWith("<YAMAHA_AV rsp=\"PUT\" RC=\"0\">"))
				throw new Exception("error response");

		} catch (Exception e) {
			raldabex.errorLog("commandExecutor - Exception in thread [" + serverName + "] - " + e.getLocalizedMessage());
			// true means failure. The monitor loop uses it to hold back the next heartbeat.
			return true;
		}

		return false;
	}

	/**
	 * Update values function
	 * 
	 * @param name
	 *          the IO variable name
	 * @param value
	 *          the IO variable value
	 */
	private void ioWrite(String name, String value) {
		// The value goes to SystemState first and then to the UI. uiSet reads cached fields, so
		// callers set those fields first when the display depends on them.
		SystemState.ioWrite(name, value);
		uiSet(name, value);
	}

	/**
	 * Set IO data to the user interface
	 * 
	 * @param name
	 *          IO character string
	 * @param value
	 *          IO device data
	 */
	private void uiSet(String name, String value) {
		// With GUI support off, nothing is shown, though SystemState has already been updated by
		// ioWrite.
		if (guiSupport) {
			// Connection
			if (name.equals(serverName + ".connection")) {
				if (value.equals("online")) {
					SystemState.uiSet(serverName + ".connection", "visible", "false");
				} else {
					SystemState.uiSet(serverName + ".connection", "visible", "true");
				}
				return;
			}

			if (name.startsWith(serverName + ".system.")) {
				// System power
				if (name.equals(serverName + ".system.power")) {
					if (value.equals("1")) {
						SystemState.uiSet(serverName + ".system.power", "value", "ON");
						// The party element is shown only while the system is on, so party mode
						// cannot be toggled from the UI while the system is off.
						SystemState.uiSet(serverName + ".system.party", "visible", "true");
						SystemState.uiSet(serverName + ".system.power.icon", "img", "on.png");
					} else {
						SystemState.uiSet(serverName + ".system.power", "value", "OFF");
						SystemState.uiSet(serverName + ".system.party", "visible", "false");
						SystemState.uiSet(serverName + ".system.power.icon", "img", "off.png");
					}
					return;
				}

				// System party
				if (name.equals(serverName + ".system.party")) {
					if (value.equals("1")) {
						SystemState.uiSet(serverName + ".system.party", "value", "ON");
					} else {
						SystemState.uiSet(serverName + ".system.party", "value", "OFF");
					}
					return;
				}
			}

			// Main zone is on
			if (mainPower == 1 && name.startsWith(serverName + ".main.")) {

				// Main volume
				if (name.equals(serverName + ".main.volume")) {
					// The volume arrives with a trailing '%', as in "45%". The slider gets "45"
					// and the status text gets "45%".
					value = value.replace("%", "");
					SystemState.uiSet(name, "value", value);
					SystemState.uiSet(name + ".status", "value", value + "%");
					return;
				}

				// Main mute
				if (name.equals(serverName + ".main.mute")) {
					// With mute "1", the volume element shows "off" and the status shows "MUTE".
					// With "0", both show the cached percentage again.
					value = (value.equals("1") ? "off" : mainVolume + "%");
					SystemState.uiSet(serverName + ".main.volume", "value", value);
					value = (value.equals("off") ? "MUTE" : mainVolume + "%");
					SystemState.uiSet(serverName + ".main.volume.status", "value", value);
					return;
				}

				// Main source
				if (name.equals(serverName + ".main.source")) {
					SystemState.uiSet(name, "value", formatSource(value));
					return;
				}

				// Main source name
				if (name.equals(serverName + ".main.source.name")) {
					SystemState.uiSet(name, "value", formatSource(value));
					return;
				}

				// Main Sleep
				if (name.equals(serverName + ".main.sleep")) {
					// "off" is displayed as "OFF", and a number such as "60" as "60 min".
					value = (value.equals("off") ? "OFF" : value + " min");
					SystemState.uiSet(name, "value", value);
					return;
				}

				// MAIN Surround
				if (name.equals(serverName + ".main.surround")) {
					// responseProcessor publishes compact names such as "hallinmunich", and
					// formatSurround turns them back into display text here.
					SystemState.uiSet(name, "value", formatSurround(value));
					return;
				}

				// MAIN Enhancer
				if (name.equals(serverName + ".main.enhancer")) {
					value = (value.equals("1") ? "ON" : "OFF");
					SystemState.uiSet(name, "value", value);
					return;
				}

				// Main power
				if (name.equals(serverName + ".main.power")) {
					// Main power on also shows the system as on, then restores the volume text and
					// shows the main-zone controls.
					SystemState.uiSet(serverName + ".main.power", "value", "ON");
					SystemState.uiSet(serverName + ".system.power", "value", "ON");

					SystemState.uiSet(serverName + ".main.power.icon", "img", "on.png");

					SystemState.uiSet(serverName + ".main.volume", "value", mainVolume + "%");
					SystemState.uiSet(serverName + ".main.volume.status", "visible", "true");
					SystemState.uiSet(serverName + ".main.sleep", "visible", "true");
					SystemState.uiSet(serverName + ".main.surround", "visible", "true");
					SystemState.uiSet(serverName + ".main.source", "visible", "true");
					SystemState.uiSet(serverName + ".main.source.name", "visible", "true");
					SystemState.uiSet(serverName + ".main.enhancer", "visible", "true");
					return;
				}

			} else {
				// Main power
				if (name.equals(serverName + ".main.power")) {
					// This branch runs when mainPower is not 1. Only the power change is handled
					// here; other main-zone values arriving while it is off are not displayed.
					SystemState.uiSet(serverName + ".main.power", "value", "OFF");

					SystemState.uiSet(serverName + ".main.power.icon", "img", "off.png");

					SystemState.uiSet(serverName + ".main.volume", "value", "off");
					SystemState.uiSet(serverName + ".main.volume.status", "visible", "false");
					SystemState.uiSet(serverName + ".main.sleep", "visible", "false");
					SystemState.uiSet(serverName + ".main.surround", "visible", "false");
					SystemState.uiSet(serverName + ".main.source", "visible", "false");
					SystemState.uiSet(serverName + ".main.source.name", "visible", "false");
					SystemState.uiSet(serverName + ".main.enhancer", "visible", "false");
					return;
				}
			}

			// Other IO zones
			if (name.startsWith(serverName + ".z")) {
				int zoneNr;

				try {
					// The character right after ".z" is the zone digit; for example,
					// "<serverName>.z3.volume" gives 3. A non-digit there ends the call without
					// any change.
					zoneNr = Integer.parseInt("" + name.charAt((serverName + ".z").length()));
				} catch (Exception e) {
					return;
				}
				if (zoneNr < 2 || zoneNr > 4)
					return;

				// As with the main zone, zone values are shown only while that zone's cached power
				// is 1. responseProcessor sets it before writing the power value.
				if (zonePower[zoneNr - 2] == 1) {
					// Zone volume
					if (name.equals(serverName + ".z" + zoneNr + ".volume")) {
						value = value.replace("%", "");
						SystemState.uiSet(name, "value", value);
						SystemState.uiSet(name + ".status", "value", value + "%");
						return;
					}

					// Zone mute
					if (name.equals(serverName + ".z" + zoneNr + ".mute")) {
						// Zone mute uses the same "off" and "MUTE" display rule as the main zone,
						// with that zone's cached volume.
						value = (value.equals("1") ? "off" : zoneVolume[zoneNr - 2] + "%");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume", "value", value);
						value = (value.equals("off") ? "MUTE" : zoneVolume[zoneNr - 2] + "%");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume.status", "value", value);
						return;
					}

					// Zone source
					if (name.equals(serverName + ".z" + zoneNr + ".source")) {
						SystemState.uiSet(name, "value", formatSource(value));
						return;
					}

					// Zone source name
					if (name.equals(serverName + ".z" + zoneNr + ".source.name")) {
						SystemState.uiSet(name, "value", formatSource(value));
						return;
					}

					// Zone Sleep
					if (name.equals(serverName + ".z" + zoneNr + ".sleep")) {
						value = (value.equals("off") ? "OFF" : value + " min");
						SystemState.uiSet(name, "value", value);
						return;
					}

					// Zone power
					if (name.equals(serverName + ".z" + zoneNr + ".power")) {
						// Zone power on also shows the system as on and restores that zone's
						// volume text.
						SystemState.uiSet(serverName + ".z" + zoneNr + ".power", "value", "ON");
						SystemState.uiSet(serverName + ".system.power", "value", "ON");

						SystemState.uiSet(serverName + ".z" + zoneNr + ".power.icon", "img", "on.png");

						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume", "value", zoneVolume[zoneNr - 2] + "%");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume.status", "visible", "true");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".sleep", "visible", "true");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source", "visible", "true");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source.name", "visible", "true");
						return;
					}
				} else {
					// Zone power
					if (name.equals(serverName + ".z" + zoneNr + ".power")) {
						// Zone power off hides the zone controls and shows the volume as "off".
						SystemState.uiSet(serverName + ".z" + zoneNr + ".power", "value", "OFF");

						SystemState.uiSet(serverName + ".z" + zoneNr + ".power.icon", "img", "off.png");

						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume", "value", "off");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".volume.status", "visible", "false");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".sleep", "visible", "false");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source", "visible", "false");
						SystemState.uiSet(serverName + ".z" + zoneNr + ".source.name", "visible", "false");
						return;
					}
				}
			}
		}
	}

	/**
	 * Dump one IO variable to IO servers types
	 * 
	 * @param name
	 *          IO Character string
	 * @param value
	 *          IO device data
	 */
	private void ioSet(String name, String value) {
		// Names here have no server prefix, such as "main.volume". This method adds it before
		// passing the value to SystemState.
		SystemState.ioSet(serverName + "." + name, value);
	}

	/**
	 * Get ip address string
	 * 
	 * @param socket
	 *          the server socket address
	 * @return the ip address
	 */
	private String getIP(InetSocketAddress socket) {
		// InetAddress.toString gives "host/literal"; when the host part is empty, dropping the
		// first character leaves just the numeric address.
		String socketStr = socket.getAddress().toString();

		// strip away leading '/' on hostname
		return socketStr.substring(1);
	}

	/**
	 * Http Post: send xml command and read response
	 * 
	 * @param data
	 *          the xml command
	 * @return the response data or null in case of error
	 */
	private String httpPostRead(String data) throws MalformedURLException {
		URL url;
		String resp;

		// The URL is rebuilt on every call from the configured address and port, always with the
		// fixed control path.
		url = new URL("http", getIP(serverSocket), serverSocket.getPort(), "/YamahaRemoteControl/ctrl");
		// The XML is posted with content type text/xml, and only the content field of the result
		// is used.
		resp = util.httpPostRead(url, "text/xml", data, null, null).content;

		// The reply is trimmed so that the startsWith checks elsewhere are not thrown off by
		// surrounding whitespace.
		if (resp == null)
			return null;
		else
			return resp.trim();
	}

	/**
	 * Data response processor and control process
	 * 
	 * @param data
	 *          the response data
	 * @return true if a successful GET response was processed
	 */
	private boolean responseProcessor(String data) {
		int valInt, zoneNum;
		String volume, mute, sleep, surroundPrgm, value;

		// A missing reply counts as a failure, so the caller holds back the heartbeat.
		if (data == null)
			return false;

		// Only GET replies are handled; anything else returns false. The wrapper prefix is 21
		// characters long, so the RC attribute is tested at offset 21.
		if (data.startsWith("<YAMAHA_AV rsp=\"GET\" ")) {
			if (data.startsWith("RC=\"0\">", 21)) {
				// The wrapper is removed, leaving a body that starts with the zone or System
				// element.
				data = substringBetween(data, "<YAMAHA_AV rsp=\"GET\" RC=\"0\">", "</YAMAHA_AV>").trim();

				if (data.startsWith("<Main_Zone>")) {
					HashMap<String, String> prms = new HashMap<String, String>(17);
					// The body is flattened into dotted paths; for example,
					// ".Main_Zone.Basic_Status.Volume.Mute" maps to "On".
					getParameters(data, "", prms);

					// Any value other than "On", including a missing key, counts as off. mainPower
					// is set before ioWrite so that uiSet already sees the new power state.
					if ("On".equalsIgnoreCase(prms.get(".Main_Zone.Basic_Status.Power_Control.Power"))) {
						if (mainPower != 1) {
							mainPower = 1;
							ioWrite(serverName + ".main.power", "1");
						}
					} else {
						if (mainPower != 0) {
							mainPower = 0;
							ioWrite(serverName + ".main.power", "0");
						}
					}

					// Sub-values are read only while the zone is on. While it is off, the cached
					// values keep their last readings.
					if (mainPower == 1) {
						// Only the five known sleep strings are recognized. Any other text leaves
						// mainSleep unchanged.
						if ((sleep = prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep")) != null) {
							if ("Off".equalsIgnoreCase(sleep)) {
								if (mainSleep != 0) {
									ioWrite(serverName + ".main.sleep", "off");
									mainSleep = 0;
								}
							} else if ("30 min".equalsIgnoreCase(sleep)) {
								if (mainSleep != 30) {
									ioWrite(serverName + ".main.sleep", "30");
									mainSleep = 30;
								}
							} else if ("60 min".equalsIgnoreCase(sleep)) {
								if (mainSleep != 60) {
									ioWrite(serverName + ".main.sleep", "60");
									mainSleep = 60;
								}
							} else if ("90 min".equalsIgnoreCase(sleep)) {
								if (mainSleep != 90) {
									ioWrite(serverName + ".main.sleep", "90");
									mainSleep = 90;
								}
							} else if ("120 min".equalsIgnoreCase(sleep)) {
								if (mainSleep != 120) {
									ioWrite(serverName + ".main.sleep", "120");
									mainSleep = 120;
								}
							}
						}

						if ((volume = prms.get(".Main_Zone.Basic_Status.Volume.Lvl.Val")) != null) {
							// A non-numeric level throws. No handler exists here, so the exception
							// reaches monitor's catch and ends the loop.
							valInt = Integer.parseInt(volume);
							// Levels from -805 to 165 map linearly onto 0 to 100 percent; for
							// example, -320 gives 485*100/970 = 50. Levels outside this range are
							// ignored.
							if (valInt >= -805 && valInt <= 165) {
								valInt = (valInt + 805) * 100 / 970;
								if (valInt != mainVolume) {
									ioWrite(serverName + ".main.volume", valInt + "%");
									mainVolume = valInt;
								}
							}
						}

						// A missing mute key is treated as unmuted here, while the zone branch
						// below ignores a missing key.
						if ("On".equalsIgnoreCase(prms.get(".Main_Zone.Basic_Status.Volume.Mute"))) {
							if (mainMute != 1) {
								ioWrite(serverName + ".main.mute", "1");
								mainMute = 1;
							}
						} else {
							if (mainMute != 0) {
								ioWrite(serverName + ".main.mute", "0");
								mainMute = 0;
							}
						}

						// formatEvent lower-cases the name and removes spaces and hyphens, so "NET
						// RADIO" is stored as "netradio" and "V-AUX" as "vaux".
						if ((value = prms.get(".Main_Zone.Basic_Status.Input.Input_Sel")) != null) {
							value = formatEvent(value);
							if (!mainInput.equals(value)) {
								ioWrite(serverName + ".main.source", value);
								mainInput = value;
							}
						}

						// The title from Current_Input_Sel_Item is preferred, and
						// Input_Sel_Item_Info is the fallback. The title is stored as received,
						// without formatting.
						if ((value = prms.get(".Main_Zone.Basic_Status.Input.Current_Input_Sel_Item.Title")) == null)
							value = prms.get(".Main_Zone.Basic_Status.Input.Input_Sel_Item_Info.Title");
						if (value != null && !mainInputName.equals(value)) {
							ioWrite(serverName + ".main.source.name", value);
							mainInputName = value;
						}

						// Straight on is published as "straight" and keeps the last program name.
						// When straight is off, the program is republished if either the straight
						// flag or the program name changed.
						if ("On".equalsIgnoreCase(prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Straight"))) {
							if (surroundStraight != 1) {
								ioWrite(serverName + ".main.surround", "straight");
								surroundStraight = 1;
							}
						} else {
							if ((surroundPrgm = prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Sound_Program")) != null) {
								surroundPrgm = formatEvent(surroundPrgm);
								if (surroundStraight != 0 || !surroundProgram.equals(surroundPrgm)) {
									ioWrite(serverName + ".main.surround", surroundPrgm);
									surroundProgram = surroundPrgm;
									surroundStraight = 0;
								}
							}
						}

						if ("On".equalsIgnoreCase(prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Enhancer"))) {
							if (surroundEnhancer != 1) {
								ioWrite(serverName + ".main.enhancer", "1");
								surroundEnhancer = 1;
							}
						} else {
							if (surroundEnhancer != 0) {
								ioWrite(serverName + ".main.enhancer", "0");
								surroundEnhancer = 0;
							}
						}
					}
				} else if (data.startsWith("<Zone_")) {
					// The character at index 6 of "<Zone_3>" is the zone digit; here it gives 3,
					// which selects slot 1.
					zoneNum = Integer.parseInt(new StringBuilder().append(data.charAt(6)).toString());
					HashMap<String, String> prms = new HashMap<String, String>(14);
					getParameters(data, "", prms);

					// As with the main zone, the power flag is set before ioWrite so that uiSet
					// sees it.
					if ("On".equalsIgnoreCase(prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Power"))) {
						if (zonePower[zoneNum - 2] != 1) {
							zonePower[zoneNum - 2] = 1;
							ioWrite(serverName + ".z" + zoneNum + ".power", "1");
						}
					} else {
						if (zonePower[zoneNum - 2] != 0) {
							zonePower[zoneNum - 2] = 0;
							ioWrite(serverName + ".z" + zoneNum + ".power", "0");
						}
					}

					if (zonePower[zoneNum - 2] == 1) {
						if ((sleep = prms.get(".Zone_" + zoneNum + ".Basic_Status.Power_Control.Sleep")) != null) {
							if ("Off".equalsIgnoreCase(sleep)) {
								if (zoneSleep[zoneNum - 2] != 0) {
									ioWrite(serverName + ".z" + zoneNum + ".sleep", "off");
									zoneSleep[zoneNum - 2] = 0;
								}
							} else if ("30 min".equalsIgnoreCase(sleep)) {
								if (zoneSleep[zoneNum - 2] != 30) {
									ioWrite(serverName + ".z" + zoneNum + ".sleep", "30");
									zoneSleep[zoneNum - 2] = 30;
								}
							} else if ("60 min".equalsIgnoreCase(sleep)) {
								if (zoneSleep[zoneNum - 2] != 60) {
									ioWrite(serverName + ".z" + zoneNum + ".sleep", "60");
									zoneSleep[zoneNum - 2] = 60;
								}
							} else if ("90 min".equalsIgnoreCase(sleep)) {
								if (zoneSleep[zoneNum - 2] != 90) {
									ioWrite(serverName + ".z" + zoneNum + ".sleep", "90");
									zoneSleep[zoneNum - 2] = 90;
								}
							} else if ("120 min".equalsIgnoreCase(sleep)) {
								if (zoneSleep[zoneNum - 2] != 120) {
									ioWrite(serverName + ".z" + zoneNum + ".sleep", "120");
									zoneSleep[zoneNum - 2] = 120;
								}
							}
						}

						// Zone volume uses the same level-to-percent mapping as the main zone, and
						// the same failure path for non-numeric text.
						if ((volume = prms.get(".Zone_" + zoneNum + ".Basic_Status.Volume.Lvl.Val")) != null) {
							valInt = Integer.parseInt(volume);
							if (valInt >= -805 && valInt <= 165) {
								valInt = (valInt + 805) * 100 / 970;
								if (valInt != zoneVolume[zoneNum - 2]) {
									ioWrite(serverName + ".z" + zoneNum + ".volume", valInt + "%");
									zoneVolume[zoneNum - 2] = valInt;
								}
							}
						}

						// Zone mute is updated only when the reply contains a mute value.
						if ((mute = prms.get(".Zone_" + zoneNum + ".Basic_Status.Volume.Mute")) != null) {
							if ("On".equalsIgnoreCase(mute)) {
								if (zoneMute[zoneNum - 2] != 1) {
									ioWrite(serverName + ".z" + zoneNum + ".mute", "1");
									zoneMute[zoneNum - 2] = 1;
								}
							} else {
								if (zoneMute[zoneNum - 2] != 0) {
									ioWrite(serverName + ".z" + zoneNum + ".mute", "0");
									zoneMute[zoneNum - 2] = 0;
								}
							}
						}

						if ((value = prms.get(".Zone_" + zoneNum + ".Basic_Status.Input.Input_Sel")) != null) {
							value = formatEvent(value);
							if (!zoneInput[zoneNum - 2].equals(value)) {
								ioWrite(serverName + ".z" + zoneNum + ".source", value);
								zoneInput[zoneNum - 2] = value;
							}
						}

						if ((value = prms.get(".Zone_" + zoneNum + ".Basic_Status.Input.Current_Input_Sel_Item.Title")) == null)
							value = prms.get(".Zone_" + zoneNum + ".Basic_Status.Input.Input_Sel_Item_Info.Title");
						if (value != null && !zoneInputName[zoneNum - 2].equals(value)) {
							ioWrite(serverName + ".z" + zoneNum + ".source.name", value);
							zoneInputName[zoneNum - 2] = value;
						}
					}
				} else if (data.startsWith("<System>")) {
					// A System body holds either Power_Control or Party_Mode; each is reached by
					// cutting between its tags.
					data = substringBetween(data, "<System>", "</System>").trim();
					if (data.startsWith("<Power_Control>")) {
						data = substringBetween(data, "<Power_Control>", "</Power_Control>").trim();
						data = substringBetween(data, "<Power>", "</Power>").trim();
						if (data.equalsIgnoreCase("On")) {
							if (systemOn != 1) {
								systemOn = 1;

								ioWrite(serverName + ".system.power", "1");
							}
						} else {
							// System off also forces the main zone and every tracked zone off, so
							// later cycles, which skip zone polling, leave them in the off state.
							if (systemOn != 0) {
								systemOn = 0;

								ioWrite(serverName + ".system.power", "0");
							}

							if (mainPower != 0) {
								mainPower = 0;

								ioWrite(serverName + ".main.power", "0");
							}

							if (zonePower[0] != 0) {
								zonePower[0] = 0;

								ioWrite(serverName + ".z2.power", "0");
							}

							// Zone 3 is reset only when model is at least 20, and zone 4 only when
							// model is above 20, matching the zones found supported.
							if (model >= 20) {
								if (zonePower[1] != 0) {
									zonePower[1] = 0;

									ioWrite(serverName + ".z3.power", "0");
								}
								if (model > 20) {
									if (zonePower[2] != 0) {
										zonePower[2] = 0;

										ioWrite(serverName + ".z4.power", "0");
									}
								}
							}
						}
					} else if (data.startsWith("<Party_Mode>")) {
						data = substringBetween(data, "<Party_Mode>", "</Party_Mode>").trim();
						if (data.startsWith("<Mode>")) {
							data = substringBetween(data, "<Mode>", "</Mode>").trim();
							if (data.equalsIgnoreCase("On")) {
								if (party != 1) {
									ioWrite(serverName + ".system.party", "1");
									party = 1;
								}
							} else {
								if (party != 0) {
									ioWrite(serverName + ".system.party", "0");
									party = 0;
								}
							}
						}
					}
				}

				// Any RC="0" GET reply counts as processed, even when its body matches none of the
				// branches.
				return true;
			} else if (data.startsWith("RC=\"2\">", 21)) {
				data = substringBetween(data, "<YAMAHA_AV rsp=\"GET\" RC=\"2\">", "</YAMAHA_AV>").trim();
				// Zone 3 being unsupported lowers model to 10, so monitor stops querying zone 3 as
				// well as zone 4.
				if (data.startsWith("<Zone_3><Basic_Status>")) { // Check zones availability: Some model has only 3 zones
					// instead of 4.
					model = 10;
				} else if (data.startsWith("<Zone_4><Basic_Status>")) {
					// Zone 4 being unsupported lowers model to 20, so only zone 4 stops being
					// queried.
					model = 20;
				} else if (data.startsWith("<System><Party_Mode>")) { // Check if "Party mode" command is supported by the device.
					checkPartyMode = false;
				}

			}
		}

		return false;
	}

	/**
	 * Helper: Get the string between two others
	 * 
	 * @param s
	 *          source string to parse
	 * @param start
	 *          start string
	 * @param end
	 *          end string
	 * @return the string fragment between start and end
	 */
	private String substringBetween(String s, String start, String end) {
		// Both searches find the first occurrence from the start of s. If end is not found, endIdx
		// is -1 and substring throws StringIndexOutOfBoundsException.
		int startIdx = s.indexOf(start) + start.length();
		int endIdx = s.indexOf(end);
		return s.substring(startIdx, endIdx);
	}

	/**
	 * Analize xml string and return fields and values
	 * 
	 * @param cmd
	 *          the response data
	 * @param parent
	 *          name array, starts with ""
	 * @param prms
	 *          the hashmap of parameters
	 */
	private void getParameters(String cmd, String parent, HashMap<String, String> prms) {
		// Works recursively. Text that does not start with '<' is stored under the path built so
		// far. For example, "<A><B>1</B><C>2</C></A>" with parent "" stores ".A.B" = "1" and
		// ".A.C" = "2". Tags must have no attributes, and each sibling must start right where the
		// previous one ends.
		cmd = cmd.trim();

		if (!cmd.startsWith("<")) {
			prms.put(parent, cmd);
		} else {
			do {
				// The first tag name found becomes the next path segment, and its content up to
				// the first matching closing tag is parsed one level deeper.
				String nextField = substringBetween(cmd, "<", ">");
				String innerBlock = substringBetween(cmd, "<" + nextField + ">", "</" + nextField + ">");

				getParameters(innerBlock, parent + "." + nextField, prms);

				// The element just handled is cut off by its exact length, so the loop moves on to
				// the next sibling. When two siblings share a name, the later value overwrites the
				// earlier one in the map.
				cmd = cmd.substring(("<" + nextField + ">" + innerBlock + "</" + nextField + ">").length());
			} while (!cmd.equals(""));
		}
	}

	/**
	 * Source event name formatter
	 * 
	 * @param source
	 *          the server original name
	 * @return the reformatted name
	 */
	private String formatSource(String source) {
		// The special cases give display spellings that plain upper-casing would not, such as
		// "iPod". Any other id is simply upper-cased.
		if (source.equalsIgnoreCase("vaux")) {
			return "V-AUX";
		} else if (source.equalsIgnoreCase("multich")) {
			return "MULTI CH";
		} else if (source.equalsIgnoreCase("ipod")) {
			return "iPod";
		} else if (source.equalsIgnoreCase("netradio")) {
			return "NET RADIO";
		} else {
			return source.toUpperCase();
		}
	}

	/**
	 * Surround event name formatter
	 * 
	 * @param mode
	 *          the surround mode
	 * @return the reformatted name
	 */
	private String formatSurround(String mode) {
		// Maps the compact lower-case names made by formatEvent to display text. Matching ignores
		// case, and unknown names are returned unchanged.
		if (mode.equalsIgnoreCase("hallinmunich")) {
			return "Hall in Munich";
		} else if (mode.equalsIgnoreCase("hallinvienna")) {
			return "Hall in Vienna";
		} else if (mode.equalsIgnoreCase("chamber")) {
			return "Chamber";
		} else if (mode.equalsIgnoreCase("cellarclub")) {
			return "Cellar Club";
		} else if (mode.equalsIgnoreCase("theroxytheatre")) {
			return "The Roxy Theatre";
		} else if (mode.equalsIgnoreCase("thebottomline")) {
			return "The Bottom Line";
		} else if (mode.equalsIgnoreCase("sports")) {
			return "Sports";
		} else if (mode.equalsIgnoreCase("actiongame")) {
			return "Action Game";
		} else if (mode.equalsIgnoreCase("roleplayinggame")) {
			return "Roleplaying Game";
		} else if (mode.equalsIgnoreCase("musicvideo")) {
			return "Music Video";
		} else if (mode.equalsIgnoreCase("standard")) {
			return "Standard";
		} else if (mode.equalsIgnoreCase("spectacle")) {
			return "Spectacle";
		} else if (mode.equalsIgnoreCase("scifi")) {
			return "Sci-Fi";
		} else if (mode.equalsIgnoreCase("adventure")) {
			return "Adventure";
		} else if (mode.equalsIgnoreCase("drama")) {
			return "Drama";
		} else if (mode.equalsIgnoreCase("monomovie")) {
			return "Mono Movie";
		} else if (mode.equalsIgnoreCase("2chstereo")) {
			return "2ch Stereo";
		} else if (mode.equalsIgnoreCase("7chstereo")) {
			return "7ch Stereo";
		} else if (mode.equalsIgnoreCase("surrounddecoder")) {
			return "Surround Decoder";
		} else {
			return mode;
		}
	}

	/**
	 * Event name formatter: generic formatted lowercase
	 * 
	 * @param mode
	 *          the name to format
	 * @return the reformatted name
	 */
	private String formatEvent(String mode) {
		// replaceAll takes a regex, but " " and "-" match only themselves. For example, "Hall in
		// Munich" becomes "hallinmunich".
		mode = mode.toLowerCase();
		mode = mode.replaceAll(" ", "");
		mode = mode.replaceAll("-", "");
		return mode;
	}
}
