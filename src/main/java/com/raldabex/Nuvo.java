/*
 * Connects a multi-zone audio controller on a comm port to the shared SystemState store and a web
 * GUI. One instance serves two threads. monitor sends the startup queries, then reads the port one
 * byte at a time, frames '#'-prefixed lines and passes each to responseProcessor, which turns
 * system, zone, source and menu replies into ioWrite calls and panel refreshes. commandDispatcher
 * drains the transmit queue of "address.function=value" items into commandExecutor, which builds
 * '*'-prefixed, CR-terminated commands. keypad maps GUI key ids onto the same commands or onto
 * browsing a device menu, whose state fields are read and written by both keypad and
 * responseProcessor.
 */
package com.raldabex;

import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Nuvo {

	public static final String[] WebObjects = {"nuvo","nuvomini"};

	/**
	 * Set from Configuration at the same ioIndex by both monitor and commandDispatcher; used as
	 * the prefix of every SystemState key this class writes.
	 */
	private String serverName;
	/**
	 * Port name passed to every util read and write call in this class.
	 */
	private String commPort;
	/**
	 * Assigned only in commandDispatcher; holds outgoing "address.function=value" strings for this
	 * server.
	 */
	private ArrayBlockingQueue<String> ioqtx = null;

	/**
	 * Indexed by zone number 1..20, so slot 0 is unused. Holds the zone's current source, 0 while
	 * none is known, or -1 after a ZCFG reply with fewer than three fields marked the zone
	 * disabled.
	 */
	private int zoneSource[] = new int[21];
	/**
	 * Indexed by source number 1..6. Null means no name has arrived or the source reported as
	 * disabled; the startup check in monitor needs the names to form an unbroken run from source
	 * 1.
	 */
	private String sourceName[] = new String[7];
	private String zoneName[] = new String[21];
	/**
	 * Set from PAGE replies; while true, displaySourceStatus adds " [PAGE]" to each zone's source
	 * label.
	 */
	private boolean pageMode;
	/**
	 * Cleared by the "gui=false" option; when false, the plugin is not registered and the three
	 * display methods return at once.
	 */
	private boolean guiSupport = true;

	/**
	 * Last version string seen, so system.version is written only when the reply differs.
	 */
	private String nuvoVersion="";

	/**
	 * An open menu with no display refresh for this many milliseconds is closed by the keepalive
	 * branch of monitor.
	 */
	private final long menuTimeoutMillis = 45000;
	/**
	 * Refreshed by displayMenuStatus and when the slave reply arrives; compared with
	 * menuTimeoutMillis in monitor.
	 */
	private long menuTime = 0;
	/**
	 * Height of the menu window in lines; the "menulines" option accepts 2 to 64.
	 */
	private int menuLines = 10; // default to 10 lines
	/**
	 * Zone whose keypad is browsing the menu, or 0 when no menu is open; keypad sends a zone's
	 * prev, next, ok, playpause, up and down keys to menu navigation only when that zone equals
	 * this value.
	 */
	private int menuSlaveZone = 0;
	/**
	 * Zone whose panels displayMenuStatus last switched to the menu view, kept so they can be
	 * switched back when the menu closes.
	 */
	private int menuLastSlaveZone = 0;
	/**
	 * Zone the menu traffic uses; every MENUREQ, BUTTON, MENUACTIVE and SLAVETO command is
	 * addressed to it. The "menuzone" option accepts 17 to 20.
	 */
	private int menuSerialZone = 20; // default to zone 20
	/**
	 * Set after SERIAL1 is sent; the next "OK" clears it, and a "?" clears it and makes
	 * responseProcessor return false, which stops the monitor.
	 */
	private boolean menuZoneSerialResponseWaitState = false;
	/**
	 * Set by commandMenuZoneSlave; cleared once the menu zone's ZCFG reply arrives and
	 * menuSlaveZone has been read from it.
	 */
	private boolean menuZoneSlaveResponseWaitState = false;
	/**
	 * menuFirstLineItemIndex is the item shown on the first menu line; menuItemIndex is the slot
	 * the next MENUITEM line fills.
	 */
	private int menuFirstLineItemIndex, menuItemIndex;
	/**
	 * "0" means no menu is open; a reported id of 0x00000000 is stored as "0".
	 */
	private String menuId = "0";
	/**
	 * Item count of the current menu, index of the highlighted item, and first item index of the
	 * block that MENUITEM lines are filling.
	 */
	private int menuSize, menuSelectedItemIndex, menuFirstBlockItemIndex;
	private String menuText = "";
	/**
	 * True after a MENU reply reported size 65535; shown as the menu wait indicator.
	 */
	private boolean menuWaitFlag;
	/**
	 * The three tables cache received menu items by item index and are cleared when the menu id
	 * changes; keypad checks containsKey to choose between a local redraw and a request to the
	 * device.
	 */
	private Hashtable<Integer, String> itemId = new Hashtable<Integer, String>();
	private Hashtable<Integer, Integer> itemType = new Hashtable<Integer, Integer>();
	private Hashtable<Integer, String> itemText = new Hashtable<Integer, String>();

	/****************** Class ioMonitor (monitor thread) **********************/
	void monitor(int ioIndex, ioMonitor me) {

		// Becomes true only when the startup check passes, so "offline" is written at exit only if
		// "online" was written before.
		boolean online = false;
		// Makes the ten-second source-name check run once.
		boolean initialized = false;
		// state 0 waits for a '#'; state 1 gathers characters into response until CR or LF.
		StringBuffer response = null;
		int state=0;
		// Name of the option being parsed, so a parse failure can name it in the log.
		String errorlabel = null;


		// The server stays marked uninitialized until the source-name check passes.
		SystemState.ioServersInitializedSet(ioIndex, false);

		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);


		raldabex.messageLog("ioMonitor - started ["+serverName+"]");
		me.dispatcher = true;
		// Stores a new, unconnected Socket in the shared slot for this index; this class does its
		// own port I/O through util with commPort.
		SystemState.ioServersSocket[ioIndex] = new Socket();

		// process additional plug-in options (if any)
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma-separated "param=value" pairs, and a bare param means "true"; for
		// example "gui=false,menuzone=18" keeps the GUI off and uses zone 18 for menus. Unknown
		// params are ignored, and each bad entry is logged and skipped without affecting the rest.
		for (int i=0; i < sa.length; i++) {
			try {
				errorlabel=null;
				String[] sb = sa[i].split("=");
				String param = sb[0].trim().toLowerCase();
				String value = (sb.length == 1) ? "true" : sb[1].trim().toLowerCase();
				if (param.equals("gui")) {
					guiSupport = value.equals("true");
				} else if (param.equals("menuzone")) {
					errorlabel=param;
					// A value outside 17..20 is logged and zone 20 stays in use.
					int v = Integer.parseInt(value);
					if (v > 16 && v < 21)
						menuSerialZone = v;
					else {
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - menuzone ignored");
					}
				} else if (param.equals("menulines")) {
					errorlabel=param;
					int v = Integer.parseInt(value);
					// A value outside 2..64 is logged and the 10-line default stays in use.
					if (v > 1 && v < 65)
						menuLines = v;
					else {
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - menulines ignored");
					}
				}
			} catch (Exception e) {
				// Reached when a number does not parse or a value is missing; errorlabel is set
				// only for the two numeric options.
				if (errorlabel == null)
					raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - ignored");
				else
					raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - "+errorlabel+"ignored");
			}
		}

		// call user event
		try {
			// A failing user hook is logged and startup goes on.
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
		}
		
		// proceed with iolinker standard initialization
		if (ioIndex > 0)
			events.eventsExec("IOSTART"+ioIndex,0,0,null); 		// user event triggers
		else
			events.eventsExec("IOSTART",0,0,null);
		// Fires IOSTART<n> for index n above 0 or plain IOSTART for index 0, then
		// IOSTART<serverName>.
		events.eventsExec("IOSTART"+serverName,0,0,null);		// server specific event trigger
		if (guiSupport)
			PluginsWrapper.register(serverName, 10, this); 		// aggiorna web interface objects		

		
		try {
			// Sends 18 source queries and 20 zone pairs, each after a 200 ms pause, so about 11.6
			// s pass before the read loop starts. If sending throws, quit is set and the loop is
			// never entered.
			requestAllSourcesStatus();
			requestAllZonesStatus(false);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Generic exception: IOStartupEvent("+ioIndex+") - "+e);
			me.quit = true;
		}

        // startts and heartbeat are taken only after the startup queries, so the ten-second checks
        // below count from the start of the read loop.
        long startts, ts = startts = me.heartbeat = System.currentTimeMillis() ;
		while (!me.quit) {
			try {
				// Null is taken as a lost connection and stops the loop; an empty array is taken
				// as no data and leads to the idle branch.
				byte input[] = util.readCommBytes(commPort, 1);
				ts = System.currentTimeMillis();

				// read blocks or socket inactive?
				if (input == null) {
					raldabex.errorLog("ioMonitor - Unrecoverable error in thread loop [" + serverName + "] - Connection failed");
					me.quit = true;
					
				} else {
					if (input.length == 1) {
						
						switch(state) {
						
							// Bytes before a '#' are dropped, so replies without that prefix are
							// never processed.
							case 0:	if (input[0] == '#') {
										state = 1;
										response = new StringBuffer();
									}
									break;
									
							// The frame excludes the '#' and the line end. A CR LF pair yields one
							// line because the LF arrives in state 0 and is dropped. Only complete
							// lines refresh heartbeat.
							case 1: if (input[0] == '\r' || input[0] == '\n') {
										me.heartbeat = ts;
										// responseProcessor returns false only for a "?" answer to
										// the serial handshake.
										if (!responseProcessor(response.toString())) {
											raldabex.errorLog("ioMonitor - Unrecoverable error in thread loop ["
													+ serverName + "] - Response format error");
											me.quit = true;
										}
										state = 0;
									} else
										response.append((char)input[0]);
									break;
									
							default: break;
						}

					} else { // empty response

						// send keepalive every 10 seconds
						if (ts > me.heartbeat + 10000) {
							// With ten seconds of no complete line, a version query is sent; its
							// VER reply refreshes heartbeat, and the same branch also checks
							// whether an open menu has timed out.
							commandExecutor("system", "ver", null);

							// check for timed out menu page
							if (menuSlaveZone!=0) {
							// Closes a menu idle for 45 s. commandMenuExit reads menuId, so it
							// must run before menuId is reset to "0"; displayMenuStatus then
							// clears the panel and the GUI is told to leave the menu page.
							if (menuTime + menuTimeoutMillis < System.currentTimeMillis()) {
								    commandMenuExit();
									menuSlaveZone = 0;	
									menuId = "0";
								    displayMenuStatus();
									SystemState.uiSet("*", "pageback" , serverName+".menupage");
								}
							}
						}
					}
				}
				
				// 10 seconds after startup, check that the source names have been received
				if (!initialized && ts > startts + 10000 ) { 
					// Names must run unbroken from source 1: names for 1 and 2 with 3 to 6 null
					// give sources = 2, but a name after a null stops the monitor.
					boolean nullstate = false;
					int sources = 0;
					for (int s = 1; s < sourceName.length; s++)
						if (sourceName[s] == null)
							nullstate = true;
						else if (!nullstate)
							sources++;
						else {
							raldabex.errorLog("ioMonitor - Unrecoverable error in thread loop ["
								+ serverName + "] - Null source name for source: "+(s-1));
							me.quit=true;
							break;
						}
					// No name for source 1 means no source counts, and the monitor stops.
					if (sources == 0) {
							raldabex.errorLog("ioMonitor - Unrecoverable error in thread loop ["
									+ serverName + "] - No sources found");
							me.quit=true;
					}

					// "online" is written and the server marked initialized once, on the first
					// pass after the check succeeds.
					if (!me.quit) {
						// SUCCESSFUL STARTUP, TURN ONLINE AND MARK SERVER AS INITIALIZED	
						online=true;
						initialized=true;
						ioWrite(serverName + ".connection", "online");
						SystemState.ioServersInitializedSet(ioIndex, true);
					}
				}

			} catch (Exception e) {
				// Any exception in one pass ends the loop; there is no retry.
				raldabex.errorLog("ioMonitor - Exception in thread loop ["
						+ serverName + "] - " + e.getLocalizedMessage());
				me.quit = true;
			}
		}
		// Runs on every exit path of the loop; "offline" is written only if "online" was
		// announced.
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		if (online)
			ioWrite(serverName + ".connection", "offline");
	}

	/******************* Class ioCommandDispatcher (dispatcher thread) *****************/

	void commandDispatcher(int ioIndex, ioCommandDispatcher me) {

		// Sets the same instance fields as monitor, so either thread may fill them first.
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);

		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

		raldabex.messageLog("ioCommandDispatcher - started [" + serverName + "]");

		while (!me.quit) {
			try {
				// Refreshed at least every ten seconds because the poll below times out.
				me.heartbeat = System.currentTimeMillis();

				// The timeout lets the loop check quit even when no commands arrive.
				String item = ioqtx.poll(10, TimeUnit.SECONDS);

				if (item != null) {
					// "z3.volume=50" gives pointidx 2 and equalidx 9, so address "z3", function
					// "volume", value "50". An item without a '.' or '=' makes substring throw,
					// and the catch stops the dispatcher.
					int pointidx = item.indexOf('.');
					int equalidx = item.indexOf('=', pointidx);
					commandExecutor(item.substring(0, pointidx), item
							.substring(pointidx + 1, equalidx), item
							.substring(equalidx + 1));
				}

			} catch (Exception e) {
				raldabex.errorLog("ioCommandDispatcher - Exception in thread loop ["
						+ serverName + "] - " + e.getLocalizedMessage());
				me.quit = true;
			}
		}
		raldabex.errorLog("ioCommandDispatcher - quit [" + serverName + "]");
	}

	// -------------------------process nuvo response --------------------------------------
	boolean responseProcessor(String response) {

		// Returns false only when the serial handshake is refused; a line that fails to parse is
		// sent whole to system.response, and true is still returned.
		try {
			// Checked before the other branches; an "OK" that ends the handshake then falls
			// through to the final branch, which ignores "OK".
			if (menuZoneSerialResponseWaitState) {
				if (response.equals("OK"))
					menuZoneSerialResponseWaitState = false;
				else
				if (response.equals("?")) {
					menuZoneSerialResponseWaitState = false;
					raldabex.errorLog("ioMonitor - Handshake error ["
							+ serverName + "] - could not redirect zone "+menuSerialZone+" to serial port");
					return false;
				}
			}

			if (response.startsWith("VER")) { // VER "4.04" 

				String ver = response.substring(response.indexOf('"')+1, response.lastIndexOf('"')); // extracts 4.04
				if (!ver.equals(nuvoVersion)) {
					nuvoVersion = ver;
					ioWrite(serverName+".system.version", ver);
				}

			} else

				if (response.equals("ALLOFF")) {       // ALLOFF
					ioWrite(serverName+".system.power", "0");
					// After all-off, every zone not marked disabled is queried again so the zone
					// values refresh.
					requestAllZonesStatus(true); 
				} else 
					if (response.startsWith("MUTE")) {		// MUTE 1 /MUTE 0
						// Writes the character right after "MUTE" as the system mute value, then
						// queries the enabled zones again.
						ioWrite(serverName+".system.mute", Character.toString(response.charAt(4)));
						requestAllZonesStatus(true); 
					} else

						if (response.startsWith("PAGE")) {		// PAGE 1 /PAGE 0
							if (response.charAt(4)=='1') {
								ioWrite(serverName+".system.page", "1");
								pageMode = true;
							} else {
								ioWrite(serverName+".system.page", "0");
								pageMode = false;
							}
							requestAllZonesStatus(true);

						} else

							//  ----------------- ZONE INFO ----------------
							//  ZCFG01,ENABLE0,"Living Room"
							if (response.startsWith("ZCFG")) {
								// The zone number has one or two digits: "ZCFG12,…" has a digit at
								// offset 5 and gives 12, while "ZCFG3,…" has a comma there and
								// gives 3.
								int zone;								
								if (Character.isDigit(response.charAt(5)))
									zone = Integer.parseInt(response.substring(4,6));
								else
									zone = Integer.parseInt(response.substring(4,5));

								// Three or more fields carry a name, taken from the third field
								// without its first five characters and its last one; fewer fields
								// mark the zone disabled (-1).
								String[] sa = response.split(",");
								if (sa.length > 2) {
									String name = sa[2].substring(5, sa[2].length() - 1);
									zoneName[zone] = name;
									// A zone marked disabled that reports a name again goes back
									// to 0 so it is queried and handled once more.
									if (zoneSource[zone] == -1)
										zoneSource[zone] = 0;	// zone enabled again
									ioWrite(serverName + ".z" + zone + ".name", name);									
								} else
									zoneSource[zone] = -1; 			// disabled zone

								// The menu zone is put in serial mode when it reports ENABLE1, or
								// is sent ENABLE1 first so a later ZCFG reply can take that path.
								// If the SLAVETO command is pending, the slave zone is read from
								// the fourth field after its first seven characters and the menu
								// timer starts.
								if (zone == menuSerialZone) {
									if (sa[1].equals("ENABLE1")) {
										commandZoneSerial(zone); 			// turn ON SERIAL     
										menuZoneSerialResponseWaitState = true; // system expect now a response at zone level
										if (menuZoneSlaveResponseWaitState) {
											menuTime = System.currentTimeMillis();
											menuSlaveZone = Integer.parseInt(sa[3].substring(7));
											menuZoneSlaveResponseWaitState = false;
										}
									} else {
										commandZoneEnable(zone); // and we need to turn ON
									}
								}

								// Runs for every ZCFG line, whether or not the zone is enabled.
								displayZoneStatus(zone);

								// ------ ZONE STATUS -------
								//    Z01OFF /Z07SRC5
								//  Z01,ON,SRC1,VOL-32,DND0,LOCK0
								} else if (response.startsWith("Z")) {								

									int zone;
									// The same one- or two-digit rule as ZCFG: "Z12,ON" gives 12,
									// "Z3OFF" gives 3, and "Z01,OFF" gives 1.
									if (Character.isDigit(response.charAt(2)))
										zone = Integer.parseInt(response.substring(1,3));
									else
										zone = Integer.parseInt(response.substring(1,2));

									// Lines for a disabled zone update nothing, but the panel
									// refresh below still runs.
									if (zoneSource[zone] == -1) {
										// may occur when a disabled zone is suddently activated
									} else {

										// Lines with commas are menu or status reports; lines
										// without commas are keypad events handled in the final
										// else.
										String[] sa = response.split(",");										
										// ---- Info not keypad related ----
										if (sa.length > 1) {
											//Z01SEARCHMENU,RHAPSODY,UI_PLUGIN_SUCCESS,0,1541,4,55,0,"Hits Channel","",
											//Z01MENU,0xF72AD06A,1,3,1455,55,12,0,"Shuffle Songs","",																						
											if (sa[0].endsWith("MENU")) { 
												// The fifth field is the menu size and the sixth the
												// selected item index; 65535 in either is a special
												// value handled below.
												int s = Integer.parseInt(sa[4]);
												int i = Integer.parseInt(sa[5]);
												if (s == 65535) { 
													menuWaitFlag = true; // unspecified size menu -- response waiting through RS232
												} else {
													menuFirstBlockItemIndex = Integer.parseInt(sa[6]);
													menuItemIndex = menuFirstBlockItemIndex; // reset
													menuText = sa[8].substring(1,sa[8].length()-1);

													// A different menu id starts a new menu: the window
													// goes back to the block's first item and the item
													// cache is emptied. If the new menu gives no
													// selection (65535), the selection is reset to 0.
													if (!sa[1].equals(menuId)) {
														if (i == 65535) menuSelectedItemIndex = 0;
														menuFirstLineItemIndex = menuFirstBlockItemIndex; // reset display first index
														itemId.clear(); itemType.clear(); itemText.clear(); // reset content since we moved to different menu
													}	
													
													menuId = sa[1];
													// Id "0" ends menu mode: the slave zone is released
													// and the GUI is told to leave the menu page.
													if (menuId.equals("0x00000000")) menuId = "0";
													if (menuId.equals("0")) {
														menuSlaveZone = 0;
														SystemState.uiSet("*", "pageback" , serverName+".menupage");                                                   
													}
													menuWaitFlag = false;
													menuSize = s; 

													// Scrolls so the selection stays visible; with 10
													// lines, a first line of 0 and i = 12, 12 - 0 > 10
													// gives a first line of 12 + 1 - 10 = 3, so items 3
													// to 12 are shown.
													if (i != 65535) {    // special case: for this value I have the item index but the previous still rules
														menuSelectedItemIndex = i;
														if (i - menuFirstLineItemIndex > menuLines)
															menuFirstLineItemIndex =  i + 1 - menuLines; // make the menu flow properly
													}																					
												}
												displayMenuStatus();									
												
												// ---- Menu navigation blocks ----
												//		Z01MENUITEM,0x66B4E78A,0x02,IAL,"Artists using pause",
												//		Z01MENUITEM,0x13F7D7D4,00000002,,"At the foot of the tree",
												//		Z01MENUITEM,0x13F7D7D4,00000002,AUDIOITEMACT,"At the foot of the tree",
											} else if (sa[0].endsWith("MENUITEM")) {
												// Items fill slots in arrival order from the block's
												// first index set by the preceding MENU line, and
												// each new item redraws the menu.
												itemId.put(menuItemIndex, sa[1]);
												itemType.put(menuItemIndex, Integer.parseInt(sa[2]));
												itemText.put(menuItemIndex, sa[4].substring(1,sa[4].length()-1));
												menuItemIndex++;

												// forced screen refresh for a new item
												displayMenuStatus();

											} else if (sa[1].equals("OFF")) { 	// Z##OFF
												// For example "Z01,OFF".
												ioWrite(serverName+".z"+zone+".power", "0");

												// ---- zone status relative response...
											} else if (sa[1].equals("ON")) { // ON,MUTE / ON,VOL-40

												// The source is the single digit at offset 3 of the
												// third field, so "SRC5" gives 5.
												int source = sa[2].charAt(3)-'0'; // SRC##
												zoneSource[zone] = source;
												ioWrite(serverName+".system.power", "1");
												ioWrite(serverName+".z"+zone+".power", "1");
												ioWrite(serverName+".z"+zone+".source", Integer.toString(source));

												if (sa[3].equals("MUTE")) {
													ioWrite(serverName+".z"+zone+".volume", "off");
													ioWrite(serverName+".z"+zone+".mute", "1");

												} else {
													// The device level counts down from 0 at loudest:
													// VOL-32 gives 100 - 32·99/79 = 59.9, truncated to
													// "59%"; level 0 gives "100%" and level 79 gives
													// "1%".
													int vol = Math.abs(Integer.parseInt(sa[3].substring(3))); // VOL-##,

													ioWrite(serverName+".z"+zone+".volume", new StringBuilder()
																	.append(Integer.toString((int)(100.0 - (vol * 99.0/79.0))))
																	.append("%").toString());

													ioWrite(serverName+".z"+zone+".mute", "0");
												}
												// The character after "DND" and the character after
												// "LOCK", such as '0' from DND0 and LOCK0.
												ioWrite(serverName+".z"+zone+".dnd",Character.toString(sa[4].charAt(3)));
												ioWrite(serverName+".z"+zone+".lock",Character.toString(sa[5].charAt(4)));
											}

										} else {										
											// Keypad events have no commas; the source digit is
											// read at offset 3 for zones 1 to 9 and at offset 4
											// for zones 10 and up.
											int source = response.charAt((zone < 10) ? 3 : 4 )-'0';
											zoneSource[zone] = source;
											ioWrite(serverName+".z"+zone+".source", Integer.toString(source));

											// button management
											if (response.endsWith("PREV")) {
												// Button presses use the forced write, unlike the
												// state values written elsewhere in this method.
												ioWriteForced(serverName+".z"+zone+".button", "prev");
												
											} else if (response.endsWith("NEXT")) {
												ioWriteForced(serverName+".z"+zone+".button", "next");

											} else if (response.endsWith("PLAYPAUSE")) {
												ioWriteForced(serverName+".z"+zone+".button", "playpause");

											} else if (response.indexOf("MACRO") > 0) {
												// The text after offset 9, or 10 for two-digit
												// zones, is stored as the zone's macro value.
												ioWrite(serverName+".z"+zone+".macro", response.substring( (zone < 10) ? 9 : 10));
											}											
										}
									}
									// Every Z line for a zone not marked disabled, including menu
									// lines, refreshes that zone's panel.
									displayZoneStatus(zone);

								} else
									if (response.startsWith("SCFG")) {
										// Source numbers are a single digit at offset 4, so
										// "SCFG3,…" gives 3.
										int source = Integer.parseInt(response.substring(4,5));

										String[] sa = response.split(",");
										// Without a third field the name is set to null, which the
										// startup check in monitor counts as missing.
										if (sa.length > 2) {
											String name = sa[2].substring(5,sa[2].length()-1); // EXTRACT "STRING" 
											sourceName[source] = name;
											ioWrite(serverName + ".s" + source + ".name", name);

										} else 
											sourceName[source] = null; // disabled source

										displaySourceStatus(source);

									} else
										if (response.startsWith("S")) {

											// A single digit after 'S'; lines for a source with no
											// name are ignored apart from the panel refresh.
											int source = Integer.parseInt(response.substring(1,2));

											if (sourceName[source] == null) {
												// may occur when a disabled zone is suddently activated??
											} else {


												// ---- Info not keypad related ----
												String[] sa = response.split(",");

												// "S3DISPLINE2" has "2" at offset 10, so the quoted
												// text in the next field, without its quotes, goes
												// to s3.displine.2, one of the four lines
												// displaySourceStatus copies to zone panels.
												if (sa[0].indexOf("DISPLINE") > 0) { 

													// "hits.channel" etc...
													ioWrite(serverName+".s"+source+".displine."+sa[0].substring(10),
															sa[1].substring(1,sa[1].length()-1));

												} else if (sa[0].endsWith("DISPINFO")) {
													// LEN 305546,POS 14521,BRATE 320,PLSTAT 0
													// LEN 86400000,POS 0,BRATE 0,PLSTAT 0
													// LEN 183867,POS 13394,BRATE 320,PLSTAT 2
													ioWrite(serverName+".s"+source+".length",sa[1].substring(3));
													// Length and position are the text after the
													// three-letter LEN and POS labels, written
													// unchanged.
													ioWrite(serverName+".s"+source+".time",sa[2].substring(3));    

													// The text after the six-character PLSTAT label maps
													// codes 0 to 8 to status words; any other code
													// writes no status.
													int status = Integer.parseInt(sa[3].substring(6));
													switch(status) {

														case 0 : ioWrite(serverName+".s"+source+".status","normal");  break;
														case 1 : ioWrite(serverName+".s"+source+".status","idle");    break;
														case 2 : ioWrite(serverName+".s"+source+".status","play");    break;
														case 3 : ioWrite(serverName+".s"+source+".status","pause");   break;
														case 4 : ioWrite(serverName+".s"+source+".status","ffd");     break;
														case 5 : ioWrite(serverName+".s"+source+".status","rew");     break;        
														case 6 : ioWrite(serverName+".s"+source+".status","playshuffle");    break;
														case 7 : ioWrite(serverName+".s"+source+".status","playrepeat");     break;
														case 8 : ioWrite(serverName+".s"+source+".status","playshufflerepeat");break;
													}
												}

											}		
											// Runs for every S line, including lines for sources
											// with no name.
											displaySourceStatus(source);

										} else {
											// OK already managed
											if (!response.equals("OK")) {
												// we send to system.response as the command may come from the gui
												ioWriteForced(serverName+".system.response", response);
											}
										}

		} catch (Exception e) {
			ioWriteForced(serverName+".system.response", response);

		}

		return true;
	}

	/*************** KeyPad GUI interaction ***************/
	
	public String keypad(String id) {
		
		// Keys are "z<n>.<action>[.<arg>]" for one zone or a bare "off", "mute" or "unmute"; every
		// path returns "".
		String key = id.toLowerCase();
		// ******************** single zone command management ******************
		
		// ztt.command -> "zone",zone,"on"/"off"
		if (key.startsWith("z")) { // zone management
			// "z12.volume.50" gives zoneaddress "z12" and z = 12; a zone key without a '.' throws
			// out of this method.
			int sep = key.indexOf('.');
			String zoneaddress = key.substring(0,sep);
			int z = Integer.parseInt(key.substring(1,sep));
			// The menu key opens a menu slaved to this zone when none is open. From the slave zone
			// it goes back inside a submenu, or closes the menu at the top level (id 0xFFFFFFFF or
			// 0). From any other zone it does nothing while a menu is open.
			if (key.endsWith(".menu")) {				
				if (menuSlaveZone == 0) {														
					commandMenuZoneSlave(z); 		   // slave the menu zone to this zone	
				    requestMenuMain();                 // request menu
				} else {
					if (z == menuSlaveZone)  {		   // now we are doing the back operation
						// 0xFFFFFFFF is the id requestMenuMain sends, so it counts as the top menu
						// here.
						if (!menuId.equals("0xFFFFFFFF") && !menuId.equals("0") )
							requestMenuBack();
						else {

							commandMenuExit();
							menuSlaveZone = 0;	
							menuId = "0";
							displayMenuStatus();								
						}
					}
				}
			} else 
				// ztt.prev -> "zone",zone,"button="prev"  (same for ok/next/playpause return cmd font this specific zone)
				if (key.endsWith(".prev")) {
					if (z != menuSlaveZone) {
						commandExecutor(zoneaddress, "button", "prev");
					} else {	
				        // In the menu, prev jumps to the first item: it redraws from the cache if
				        // item 0 is held, or asks the device for the start.
				        menuFirstLineItemIndex = 0;
						menuSelectedItemIndex = 0;
						if (itemText.containsKey(0))
						   displayMenuStatus();
						else
					       requestMenuHome();						
										
					}
				} else 
					// ztt.next -> "zone",zone,"next
					if (key.endsWith(".next")) {
						if (z != menuSlaveZone) { // is using
							commandExecutor(zoneaddress, "button", "next");
						} else {	
							 // In the menu, next jumps to the last window: size 30 with 10 lines
							 // sets both the first line and the selection to 20, then redraws from
							 // the cache or asks for the end.
							 menuSelectedItemIndex = menuFirstLineItemIndex = menuSize - menuLines;
							 if (itemText.containsKey(menuSelectedItemIndex))
								   displayMenuStatus();
							 else
							      requestMenuEnd();			
							
						}
					} else 

						// ztt.playpause -> "zone",zone,"button="playpause"
						if (key.endsWith(".playpause")) {
							if (z != menuSlaveZone) { // is using
								commandExecutor(zoneaddress, "button", "playpause");
							} else {	
								 // In the menu, playpause sends BUTTON2 and ok sends BUTTON1 for
								 // the selected item.
								 commandMenuButton(2);								
							}
						} else 																

							//ztt.ok -> "zone",zone,"source=next
							if (key.endsWith(".ok")) {
								if (z != menuSlaveZone) { // is using
									// Outside the menu, ok steps to the next source, as ".source"
									// does.
									commandExecutor(zoneaddress, "source", "next");
								} else {	
								   commandMenuButton(1);
								    
								}
							} else 																
							// ztt.source -> "zone",zone,"source=next
							if (key.endsWith(".source")) {
								commandExecutor(zoneaddress, "source", "next");
							} else {
								// ztt.source.s -> "zone",zone,"source=s		
								if (key.indexOf(".source.") > 0) { // use specific source here
									// "z3.source.4" selects source 4; commandExecutor ignores
									// numbers outside 1 to 6.
									commandExecutor(zoneaddress, "source", key.substring(key.lastIndexOf('.')+1));
								} else {

									// ztt.power -> "zone",zone,"power","off"
									if (key.endsWith(".power")) {
										// Toggles from the stored power value: "0" turns the zone
										// on, anything else turns it off, and no stored value also
										// sends off. Turning off the slave zone closes its menu
										// first.
										String state = SystemState.ioGet(serverName+"."+key);
										if (state != null) {
											if (state.equals("0")) {
												commandExecutor(zoneaddress, "power", "on");											

											} else {									 
												if (z == menuSlaveZone) {
													commandMenuExit();
													menuSlaveZone = 0;	
													menuId = "0";
													displayMenuStatus();									
												}
												commandExecutor(zoneaddress, "power", "off");											
											}
										} else {
											commandExecutor(zoneaddress, "power", "off");	
										}
									} else {
										// ztt.up => "zone",zone,"volume","up"
										if (key.endsWith(".up") || key.endsWith(".+")) {
											if (z != menuSlaveZone) {
												try {
													String state = SystemState.ioGet(serverName+"."+zoneaddress+".volume");
													if (state.equals("off"))
														commandExecutor(zoneaddress, "volume", "on");							
													else
														if (state.endsWith("%")) {
															// Strips the trailing '%' before parsing; any
															// failure here, such as no stored volume, is
															// ignored.
															int vol = Integer.parseInt(state.substring(0, state.length()-1));																	
															// Steps up to the next multiple of 5: 59% gives (11
															// + 1)·5 = 60 and 60% gives 65, while 100% gives
															// 105, which is outside 0 to 100 and sends nothing.
															int newvol = ((vol / 5) + 1) * 5;   // simple way to change vol from WebGUI
															if (newvol >= 0 && newvol <= 100) {
																commandExecutor(zoneaddress, "volume", Integer.toString(newvol));
															}
														}														
												}
												catch (Exception e) {}
											} else {		
											    // In the menu, up moves the selection up one item,
											    // scrolling when it was on the first line. If the
											    // item above is not cached, the device is asked for
											    // earlier items and the indexes move without a
											    // redraw; the reply redraws.
											    if (menuSelectedItemIndex > 0) {
											       if (itemText.containsKey(menuSelectedItemIndex-1)) {
											    	   	if (menuSelectedItemIndex == menuFirstLineItemIndex)
											    	   		menuFirstLineItemIndex--;
													    menuSelectedItemIndex--;
												        displayMenuStatus();
											        } else {
											        	requestMenuPrevItems(menuSelectedItemIndex-1);
											        	menuFirstLineItemIndex--;
											        	menuSelectedItemIndex--;
											        }			
											    }
												
											}											
										} else {
											// ztt.down => "zone",zone,"volume","down
											if (key.endsWith(".down") || key.endsWith(".-")) {
												if (z != menuSlaveZone) {
													try {
														String state = SystemState.ioGet(serverName+"."+zoneaddress+".volume");
														if (state.equals("off"))
															commandExecutor(zoneaddress, "volume", "on");							
														else
															if (state.endsWith("%")) {
																int vol = Integer.parseInt(state.substring(0, state.length()-1));																	
																// Steps down to the multiple of 5 below: 59% gives
																// (11 - 1)·5 = 50 and 60% gives 55; below 5% the
																// result is negative and nothing is sent.
																int newvol = ((vol / 5) - 1) * 5;  // simple way to change vol from WebGUI
																if (newvol >= 0 && newvol <= 100) {
																	commandExecutor(zoneaddress, "volume", Integer.toString(newvol));
																}
															}														
													}
													catch (Exception e) {}
												} else {													
												    	// In the menu, down moves the selection while it is
												    	// below the last item, scrolling once it sits on the
												    	// bottom line (first + lines - 1), and asks for
												    	// later items when the next one is not cached.
												    	if (menuSelectedItemIndex < menuSize - 1) {
														       if (itemText.containsKey(menuSelectedItemIndex + 1)) {
														    	   	if (menuSelectedItemIndex >= (menuFirstLineItemIndex + menuLines - 1 ))
														    	   		menuFirstLineItemIndex++;
																    menuSelectedItemIndex++;
															        displayMenuStatus();
														        } else {
														        	requestMenuNextItems(menuSelectedItemIndex+1);
														        	menuFirstLineItemIndex++;
														        	menuSelectedItemIndex++;
														        }			
												    	}
													}
												} else {
													// ztt.volume.s => "zone",zone,"volume","s
													if (key.indexOf(".volume.") > 0) { // use specific volume here
														// Passes the last segment unchanged, so
														// "z2.volume.up", "z2.volume.40%" and
														// "z2.volume.1/2" reach the volume parsing in
														// commandExecutor.
														String command = key.substring(key.lastIndexOf('.')+1);
														commandExecutor(zoneaddress, "volume", command);
													}
												}
											}
										}
									}
								}
			return "";
		}

		// ******************** multi-zone command management ******************
		if (key.equals("off")) {
			// Only these three bare keys act on the whole system; any other key is ignored.
			commandExecutor("system","power","off");
			return "";
		}
		
		if (key.equals("mute")) {
			commandExecutor("system","mute","on");
			return "";
		}
		
		if (key.equals("unmute")) {
			commandExecutor("system","mute","off");
			return "";
		}
		
		return "";
	}	

	/*************** NUVO CONTROL FUNCTIONS ***************/	
	private void commandExecutor(String address, String function, String value) {
		
		// Address and function are matched without regard to case; each value is checked by its
		// function, and a combination that matches nothing sends nothing.
		String addresslow = address.toLowerCase();
		String functionlow = function.toLowerCase();
		// Any exception, such as a null value or a number that does not parse, is only logged and
		// the command is dropped.
		try {		
			if (addresslow.equals("system")) {
				if (functionlow.equals("ver")) {
					// Keepalive and version query; its reply updates system.version.
					util.writeCommBytes(commPort, "*VER\r".getBytes());

				} else 
				if (functionlow.equals("mute")) {
					String valuelow = value.toLowerCase();
					if (valuelow.equals("on") || valuelow.equals("1")) {
						util.writeCommBytes(commPort, "*MUTE1\r".getBytes());						
					} else {
						if (valuelow.equals("off") || valuelow.equals("0")) {
							util.writeCommBytes(commPort, "*MUTE0\r".getBytes());
						}
					}
				} else
					if (functionlow.equals("message")) {
						// The text is sent inside double quotes.
						util.writeCommBytes(commPort, (new StringBuilder()
								.append("*MSG\"")
								.append(value)
								.append("\"\r")
								).toString().getBytes()
								);

					} else 
					if (functionlow.equals("power")) {
						String valuelow = value.toLowerCase();
						if (valuelow.equals("off") || valuelow.equals("0")) {
							// Only off is supported at system level; on is ignored.
							util.writeCommBytes(commPort, "*ALLOFF\r".getBytes());						
						}
					} else
						if (functionlow.equals("page")) {
							String valuelow = value.toLowerCase();
							if (valuelow.equals("on") || valuelow.equals("1")) {
								util.writeCommBytes(commPort, "*PAGE1\r".getBytes());						
							} else {
								if (valuelow.equals("off") || valuelow.equals("0")) {
									util.writeCommBytes(commPort, "*PAGE0\r".getBytes());
								}
							}
						} else
							if (functionlow.equals("command")) {
								// Raw pass-through: the value is sent after a '*' with a CR added.
								util.writeCommBytes(commPort, (new StringBuilder()
										.append("*")
										.append(value)
										.append("\r")
										).toString().getBytes()
										);
							}

			} else

				if (addresslow.startsWith("z")) {
					// "z12" and "Z12" both give zone 12, because the number is parsed from the
					// unconverted address.
					int zone = Integer.parseInt(address.substring(1));
					if (functionlow.equals("power")) {
						String valuelow = value.toLowerCase();
						if (valuelow.equals("on") || valuelow.equals("1")) {
							util.writeCommBytes(commPort, (new StringBuilder()
									.append("*Z")
									.append(zone)
									.append("ON\r")
									).toString().getBytes()
									);	

						} else {
							if (valuelow.equals("off") || valuelow.equals("0")) {
								util.writeCommBytes(commPort, (new StringBuilder()
										.append("*Z")
										.append(zone)
										.append("OFF\r")
										).toString().getBytes()
										);
							}
						}
					} else
//*Z##SRC+
//*Z##SRC1...*Z##SRC6
						if (functionlow.equals("source")) {
							// "next" steps through the sources; a number is accepted only from 1
							// to 6.
							if (value.equalsIgnoreCase("next")) {
								util.writeCommBytes(commPort, (new StringBuilder()
										.append("*Z")
										.append(zone)
										.append("SRC+\r")
										).toString().getBytes()
										);
							} else {
								int s = Integer.parseInt(value);
								if (s > 0 && s < 7) {
									util.writeCommBytes(commPort, (new StringBuilder()
											.append("*Z")
											.append(zone)
											.append("SRC")
											.append(s)
											.append("\r")
											).toString().getBytes()
											);
								}
							}
						} else
							if (functionlow.equals("volume")) {
								String valuelow = value.toLowerCase();
								// "off" and "0" mute the zone, and "on" unmutes it.
								if (valuelow.equals("off") || valuelow.equals("0")) {
									util.writeCommBytes(commPort, (new StringBuilder()
											.append("*Z")
											.append(zone)
											.append("MUTEON\r")
											).toString().getBytes()
											);

								} else {
									if (valuelow.equals("on")) {
										util.writeCommBytes(commPort, (new StringBuilder()
												.append("*Z")
												.append(zone)
												.append("MUTEOFF\r")
												).toString().getBytes()
												);
									} else	
										if (valuelow.equals("up")) {
											util.writeCommBytes(commPort, (new StringBuilder()
													.append("*Z")
													.append(zone)
													.append("VOL+\r")
													).toString().getBytes()
													);
										} else
											if (valuelow.equals("down")) {

												util.writeCommBytes(commPort, (new StringBuilder()
														.append("*Z")
														.append(zone)
														.append("VOL-\r")
														).toString().getBytes()
														);                            

											} else {

												// The level may be a percentage ("50%" gives 50), a
												// fraction ("1/4" gives 25) or a plain number
												// ("42.7" gives 42).
												int v;
												if (value.endsWith("%"))
													v = (int)Double.parseDouble(value.substring(0, value.length()-1));
												else {
													int p;
													if ((p = value.indexOf('/')) > 0)
														v = (int)(100.0 * Double.parseDouble(value.substring(0, p)) / Double.parseDouble(value.substring(p+1)));
													else
														v = (int)Double.parseDouble(value);
												}

												// Maps 1..100 onto device levels 79..0: 1 gives 79,
												// 100 gives 0 and 50 gives 79·(1 - 49/99) = 39.9,
												// truncated to 39. Zero mutes the zone, and values
												// outside 0 to 100 send nothing.
												if (v >= 1 && v <= 100) {

													util.writeCommBytes(commPort, (new StringBuilder()
															.append("*Z")
															.append(zone)
															.append("VOL")
															.append((int)(79.0 * (1.0 - (v-1) / 99.0)))
															.append("\r")
															).toString().getBytes()
															);
												} else
													if (v == 0) {

														util.writeCommBytes(commPort, (new StringBuilder()
																.append("*Z")
																.append(zone)
																.append("MUTEON\r")
																).toString().getBytes()
																);
													} 
											}
								}
							} else

								// mute/unmute
								if (functionlow.equals("mute")) {
									String valuelow = value.toLowerCase();
									if (valuelow.equals("off") || valuelow.equals("0")) {
										util.writeCommBytes(commPort, (new StringBuilder()
												.append("*Z")
												.append(zone)
												.append("MUTEOFF\r")
												).toString().getBytes()
												);
									} else
										if (valuelow.equals("on") || valuelow.equals("1")) {
											util.writeCommBytes(commPort, (new StringBuilder()
													.append("*Z")
													.append(zone)
													.append("MUTEON\r")
													).toString().getBytes()
													);							
										}
								} else
									if (functionlow.equals("button")) {
										value.toLowerCase();

										// Only playpause, prev and next are sent; any other button
										// value sends nothing.
										if (value.equalsIgnoreCase("playpause")) {
											util.writeCommBytes(commPort, (new StringBuilder()
													.append("*Z")
													.append(zone)
													.append("PLAYPAUSE\r")
													).toString().getBytes()
													);
										} else
											if (value.equalsIgnoreCase("prev")) {
												util.writeCommBytes(commPort, (new StringBuilder()
														.append("*Z")
														.append(zone)
														.append("PREV\r")
														).toString().getBytes()
														);
											} else
												if (value.equalsIgnoreCase("next")) {
													util.writeCommBytes(commPort, (new StringBuilder()
															.append("*Z")
															.append(zone)
															.append("NEXT\r")
															).toString().getBytes()
															);
												}
									} else
										if (functionlow.equals("dnd")) { 
											String valuelow = value.toLowerCase();
											// "off" or "0" clears do-not-disturb, and "on" or "1"
											// sets it; other values send nothing.
											if (valuelow.equals("off") || valuelow.equals("0")) {

												util.writeCommBytes(commPort, (new StringBuilder()
														.append("*Z")
														.append(zone)
														.append("DNDOFF\r")
														).toString().getBytes()
														);

											} else
												if (valuelow.equals("on") || valuelow.equals("1")) {

													util.writeCommBytes(commPort, (new StringBuilder()
															.append("*Z")
															.append(zone)
															.append("DNDON\r")
															).toString().getBytes()
															);
												}
										} else
											// party on/off
											if (functionlow.equals("party")) { 
												String valuelow = value.toLowerCase();
												if (valuelow.equals("off") || valuelow.equals("0")) {

													util.writeCommBytes(commPort, (new StringBuilder()
															.append("*Z")
															.append(zone)
															.append("PARTY0\r")
															).toString().getBytes()
															);

												} else
													if (valuelow.equals("on") || valuelow.equals("1")) {

														util.writeCommBytes(commPort, (new StringBuilder()
																.append("*Z")
																.append(zone)
																.append("PARTY1\r")
																).toString().getBytes()
																);
													}
											} else
												// lock on/"reset"
												// *ZNLOCKOFF"reset"
												if (functionlow.equals("lock")) {

													// Any value other than "on" is an unlock code and
													// must parse as an integer, or nothing is sent; for
													// example "1234" sends LOCKOFF"1234".
													if (value.equalsIgnoreCase("on")) {

														util.writeCommBytes(commPort, (new StringBuilder()
																.append("*Z")
																.append(zone)
																.append("LOCKON\r")
																).toString().getBytes()
																);
													} else {

														Integer.parseInt(value); // the reset code must be numeric

														util.writeCommBytes(commPort, (new StringBuilder()
																.append("*Z")
																.append(zone)
																.append("LOCKOFF\"")
																.append(value)
																.append("\"\r")
																).toString().getBytes()
																);
													}
												} else
													// playlist/favorites
													// *ZNFAV1...*ZNFAVxx
													if (functionlow.equals("playlist")) {

														// The value must be an integer and is sent as the
														// favourite number.
														int f = Integer.parseInt(value);
														util.writeCommBytes(commPort, (new StringBuilder()
																.append("*Z")
																.append(zone)
																.append("FAV")
																.append(f)
																.append("\r")
																).toString().getBytes()
																);
													} else
														// keypad brightness
														// *ZCFGNBRIGHTx
														if (functionlow.equals("bright")) {

															// Brightness is sent with the ZCFG prefix, unlike
															// the other zone commands.
															int x = Integer.parseInt(value);

															util.writeCommBytes(commPort, (new StringBuilder()
																	.append("*ZCFG")
																	.append(zone)
																	.append("BRIGHT")
																	.append(x)
																	.append("\r")
																	).toString().getBytes()
																	);
														}

			}

		} catch (Exception e) {
			// The log line rebuilds the queue item that failed.
			raldabex.errorLog("NUVO COMMAND ERROR: "+serverName+"."+address+"."+function+"="+value);
		}
	}

	private void requestAllSourcesStatus() {

		// Queries sources 1 to 6, matching the sourceName slots in use.
		for (int s = 1; s < 7; s++) {
			requestSourceStatus(s);
		}
	}

	// request source names (if set) and current state
	private void requestSourceStatus(int source) {

		// Each request is preceded by a 200 ms pause, so one source takes at least 600 ms.
		try {Thread.sleep(200L);} catch (Exception e) {}
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*SCFG")
				.append(source)
				.append("STATUS?\r")
				).toString().getBytes()
				);

		try {Thread.sleep(200L);} catch (Exception e) {}
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*S")
				.append(source)
				.append("DISPINFO?\r")
				).toString().getBytes()
				);

		try {Thread.sleep(200L);} catch (Exception e) {}
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*S")
				.append(source)
				.append("DISPLINE?\r")
				).toString().getBytes()
				);
	}

	private void requestAllZonesStatus(boolean enabledonly) {

		// Queries zones 1 to 20; with enabledonly, zones marked disabled (-1) are skipped.
		for (int z = 1; z < 21; z++) {
			if (!enabledonly || zoneSource[z] != -1) 
				requestZoneStatus(z);
		}
	}

	// request zone names (if set) and current state
	private void requestZoneStatus(int zone) {

		// Each zone gets a ZCFG query, which drives the menu-zone handshake in responseProcessor,
		// and a status query, each after a 200 ms pause.
		try {Thread.sleep(200L);} catch (Exception e) {}
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*ZCFG")
				.append(zone)
				.append("STATUS?\r")
				).toString().getBytes()
				);

		try {Thread.sleep(200L);} catch (Exception e) {}
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(zone)
				.append("STATUS?\r")
				).toString().getBytes()
				);
	}

	// click the HOME key
	private void requestMenuMain() {

		// Always asks for id 0xFFFFFFFF, whatever menu is current, which keypad treats as the top
		// menu.
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("MENUREQ,")
				.append("0xFFFFFFFF")
				.append(",0,0,0\r")
				).toString().getBytes()
				);
	}

	// click the BACK key
	private void requestMenuBack() {

		// Uses the current menuId with 1 as its first parameter.
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("MENUREQ,")
				.append(menuId)
				.append(",1,0,0\r")
				).toString().getBytes()
				);
	}

	// request menu back HOME
	private void requestMenuHome() {

		// Same request as back but with its first parameter 0; keypad uses it when item 0 is not
		// cached.
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("MENUREQ,")
				.append(menuId)
				.append(",0,0,0\r")
				).toString().getBytes()
				);
	}

	// request menu back END
	private void requestMenuEnd() {

		// Same as home but with its second parameter 1; keypad uses it when the last window is not
		// cached.
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("MENUREQ,")
				.append(menuId)
				.append(",0,1,0\r")
				).toString().getBytes()
				);
	}

	// request next menu items
	private void requestMenuNextItems(int itemindex) {
		//*Z##MENUREQ,id,poffset,pendfcomm,itemno
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("MENUREQ,")
				.append(menuId)
				.append(",0,2,")
				.append(itemindex)
				.append("\r")
				).toString().getBytes()
				);
	}

	// request prev menu items
	private void requestMenuPrevItems(int itemindex) {

		// Asks for items before the given index; the reply's MENU line resets menuItemIndex to the
		// block start before the MENUITEM lines fill the cache.
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("MENUREQ,")
				.append(menuId)
				.append(",0,3,")
				.append(itemindex)
				.append("\r")
				).toString().getBytes()
				);
	}

	// enable zone for programming
	private void commandZoneEnable(int zone) {

		// Sent when the menu zone reports as not enabled, so it can then be switched to serial
		// mode.
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*ZCFG")
				.append(zone)
				.append("ENABLE1\r")
				).toString().getBytes()
				);
	}

	// set zone for serial communication
	private void commandZoneSerial(int zone) {

		// The reply to this command is checked by the handshake at the start of responseProcessor.
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(zone)
				.append("SERIAL1\r")
				).toString().getBytes()
				);
	}

	// slave the menu zone to the given zone
	private void commandMenuZoneSlave(int slaveto) {

		// The flag is set before sending so the menu zone's next ZCFG reply is treated as the
		// answer and sets menuSlaveZone.
		menuZoneSlaveResponseWaitState = true;
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*ZCFG")
				.append(menuSerialZone)
				.append("SLAVETO")
				.append(slaveto)
				.append("\r")
				).toString().getBytes()
				);
	}

	// press a button on the selected menu item
	// *Z##BUTTON[position],0,config,itemID,itemtype,itemnumber
	// \r
	//  0x00</>4<config>\0<item_id>\0<itemtype>\0<itemnumber>\r
	private void commandMenuButton(int button) {
		// Sends the current menu id, the cached id of the selected item and its index; if that
		// item is not cached, the text "null" is sent as the id.
		String str =(new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("BUTTON")
				.append(button)
				.append(",0,")
				.append(menuId)
				.append(",")
				.append(itemId.get(menuSelectedItemIndex))
				.append(",")
				.append(menuSelectedItemIndex)
				.append("\r")
				).toString();
		
				// Sent at once to the comm port; the device answers with new MENU and MENUITEM
				// lines.
				util.writeCommBytes(commPort,str.getBytes()
				);
	}

	// exit the menu
	private void commandMenuExit() {
		// *Z##MENUACTIVE,id,1
		util.writeCommBytes(commPort, (new StringBuilder()
				.append("*Z")
				.append(menuSerialZone)
				.append("MENUACTIVE,")
				.append(menuId)
				.append(",1\r")
				).toString().getBytes()
				);
	}

	// update zone mini gui panel
	private void displayZoneStatus(int zone) {

		// All panel writes are skipped when GUI support is off.
		if (guiSupport) {

			String zonepfx = serverName+".z"+zone;

			try {
				if (zoneName[zone] != null)
					SystemState.uiSet(zonepfx+".name", "value", zoneName[zone]);

				// Only the slave zone shows its menu panel; every other zone shows its normal
				// panel.
				if (zone == menuSlaveZone) {
					SystemState.uiSet(zonepfx+".zonedisplay", "visible", "false");
					SystemState.uiSet(zonepfx+".menudisplay", "visible", "true");
				} else {
					SystemState.uiSet(zonepfx+".zonedisplay", "visible", "true");
					SystemState.uiSet(zonepfx+".menudisplay", "visible", "false");
				} 

				// A zone with no stored power value throws here, and the catch leaves the rest of
				// the panel unchanged.
				if (SystemState.ioGet(zonepfx+".power").equals("0")) {
					SystemState.uiSet(zonepfx+".status", "value", "OFF"); // use lib custom types OFF/ON/MUTE/VOLUME
					SystemState.uiSet(zonepfx+".volume", "value", "0");
					SystemState.uiSet(zonepfx+".volume.status", "visible", "false");
					SystemState.uiSet(zonepfx+".source", "visible", "false");
					SystemState.uiSet(zonepfx+".displine.1", "visible", "false");
					SystemState.uiSet(zonepfx+".displine.2", "visible", "false");
					SystemState.uiSet(zonepfx+".displine.3", "visible", "false");
					SystemState.uiSet(zonepfx+".displine.4", "visible", "false");

				} else {
					String vol = SystemState.ioGet(zonepfx+".volume");
					SystemState.uiSet(zonepfx+".volume", "value", vol);
					// A volume of "off" appears as "MUTE"; any other value is shown as stored,
					// such as "59%".
					SystemState.uiSet(zonepfx+".volume.status", "value", ("off".equals(vol)) ? "MUTE" : vol);					
					// Refreshes the source label and display lines of every powered zone on this
					// zone's source, not only this zone.
					displaySourceStatus(zoneSource[zone]); // refresh source source indicators

					SystemState.uiSet(zonepfx+".source", "visible", "true");
					SystemState.uiSet(zonepfx+".volume.status", "visible", "true");
					SystemState.uiSet(zonepfx+".displine.1", "visible", "true");
					SystemState.uiSet(zonepfx+".displine.2", "visible", "true");
					SystemState.uiSet(zonepfx+".displine.3", "visible", "true");
					SystemState.uiSet(zonepfx+".displine.4", "visible", "true");

				}
			} catch (Exception e) {};
		}
	}

	// update source mini gui panel
	private void displaySourceStatus(int source) {

		if (guiSupport) {

			String sourcepfx = serverName+".s"+source+".";

			try {

				// Looks at every zone listening to this source; source 0 and sources with no name
				// update nothing.
				for (int z = 1; z < 21; z++) {
					if (zoneSource[z] == source && sourceName[source] != null) {
						String zonepfx = serverName+".z"+z+".";

						// Only zones whose stored power is "1" are updated.
						if (SystemState.ioGet(zonepfx+"power").equals("1")) { // we make sure we update only sources related to active zones

							if (pageMode)
								SystemState.uiSet(zonepfx+"source", "value", source + ". " + sourceName[source] + " [PAGE]");
							else
								SystemState.uiSet(zonepfx+"source", "value", source + ". " + sourceName[source]);

							// Copies the four source display lines that responseProcessor stores
							// from DISPLINE replies.
							SystemState.uiSet(zonepfx+"displine.1", "value", SystemState.ioGet(sourcepfx+"displine.1"));
							SystemState.uiSet(zonepfx+"displine.2", "value", SystemState.ioGet(sourcepfx+"displine.2"));
							SystemState.uiSet(zonepfx+"displine.3", "value", SystemState.ioGet(sourcepfx+"displine.3"));
							SystemState.uiSet(zonepfx+"displine.4", "value", SystemState.ioGet(sourcepfx+"displine.4"));

							// A status with no match below leaves the zone's status label as it
							// was; a missing status throws, and the catch ends the loop.
							String status = SystemState.ioGet(sourcepfx+"status");


							/*
							0 -- STAT_NORMAL
							1 -- STAT_IDLE
							2 -- STAT_PLAY
							3 -- STAT_PAUSE
							4 -- STAT_FFD
							5 -- STAT_REW
							6 -- STAT_PLAYSHUFFLE
							7 -- STAT_PLAYREPEAT
							8 -- STAT_PLAYSHUFFLEREPEAT
							 */

							if (status.equals("normal") || status.equals("idle"))
								SystemState.uiSet(zonepfx+"status", "value", "ON");

							else if (status.equals("play"))
								SystemState.uiSet(zonepfx+"status", "value", "PLAY");

							else if (status.equals("pause"))
								SystemState.uiSet(zonepfx+"status", "value", "PAUSE");

							else if (status.equals("ffd"))
								SystemState.uiSet(zonepfx+"status", "value", "FAST FORWARD");

							else if (status.equals("rew")) 
								SystemState.uiSet(zonepfx+"status", "value", "REWIND");

							else if (status.equals("playshuffle")) 
								SystemState.uiSet(zonepfx+"status", "value", "PLAY [SH]");

							else if (status.equals("playrepeat")) 
								SystemState.uiSet(zonepfx+"status", "value", "PLAY [REP]");

							else if (status.equals("playshufflerepeat")) 
								SystemState.uiSet(zonepfx+"status", "value", "PLAY [SH][REP]");
						}
					}
				}
			} catch (Exception e) {};
		}
	}

	// update menu panel screen
	private void displayMenuStatus() {

		// The menu panel keys are shared: prefix.menu. serves whichever zone is the slave.
		if (guiSupport) {

			String prefix = serverName+".menu.";

			// ------- LEAVING MENU.. (PLAYING)
			
			if (menuId.equals("0")) {
				SystemState.uiSet(prefix+"name", "value", "");
				SystemState.uiSet(prefix+"wait", "visible", "false");
				SystemState.uiSet(prefix+"line.header", "value", "");
				SystemState.uiSet(prefix+"line.footer", "value", "");
				for (int i = 1; i <= menuLines; i++) {
					SystemState.uiSet(prefix+"line."+i, "value", "");
				}
				// Switches the last slave zone back from its menu panel once, then forgets it.
				if (menuLastSlaveZone != 0) {
					SystemState.uiSet(serverName+".z"+menuLastSlaveZone+".menudisplay", "visible", "false");
					SystemState.uiSet(serverName+".z"+menuLastSlaveZone+".zonedisplay", "visible", "true");
					menuLastSlaveZone = 0;
				}
				
			} else {
				
			   // Panels are switched only when the slave zone changes, not on every redraw.
			   if (menuLastSlaveZone != menuSlaveZone) { // do something only if the zone is changed
				 SystemState.uiSet(serverName+".z"+menuSlaveZone+".zonedisplay", "visible", "false");
				 SystemState.uiSet(serverName+".z"+menuSlaveZone+".menudisplay", "visible", "true");
				 menuLastSlaveZone = menuSlaveZone;
			   }
				 
			   // Each redraw restarts the 45 s timeout, so browsing keeps the menu open.
			   menuTime = System.currentTimeMillis();
			
			   SystemState.uiSet(prefix+"name", "value", menuText); 
			   SystemState.uiSet(prefix+"wait", "visible", menuWaitFlag ? "true":"false"); 
			   SystemState.uiSet(prefix+"line.header", "value", menuFirstLineItemIndex > 0 ? ".....":"");
			   SystemState.uiSet(prefix+"line.footer", "value", menuFirstLineItemIndex + menuLines < menuSize ? ".....":""); 
				
			   // Line i+1 shows item menuFirstLineItemIndex+i, marked "> " when selected, or is
			   // blank when that item is not cached yet.
			   for (int i = 0; i < menuLines; i++) {
				int lineindex = i + menuFirstLineItemIndex;
				if (itemText.containsKey(lineindex)) {
					if (lineindex == menuSelectedItemIndex)
						SystemState.uiSet(prefix+"line."+(i+1), "value", new StringBuilder("> ")
								.append(itemText.get(lineindex)).toString() );
					else
					   SystemState.uiSet(prefix+"line."+(i+1), "value", itemText.get(lineindex));
				} else {
					SystemState.uiSet(prefix+"line."+(i+1), "value", "");
				}
			   }
			}
		}
	}

	/******************* ioWrite call *************************/

	private void ioWrite(String name, String value) {

		// Every ordinary value write in this class goes through this method to
		// SystemState.ioWrite.
		SystemState.ioWrite(name, value);
	}
	private void ioWriteForced(String name, String value) {
		// Used for button events and device responses; passes the value straight to
		// SystemState.ioWriteForced.
		SystemState.ioWriteForced(name, value);
	}
}
