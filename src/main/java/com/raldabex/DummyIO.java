/*
 * Simulates a set of lights, dimmers and automations for one I/O server, so the rest of the system
 * can drive devices that have no hardware. monitor reads the server options, can pre-create the
 * devices, runs the startup events and then serves the server's transmit queue until quit is set.
 * Each queued name=value command is applied back as the device's new state. An optional watchdog
 * drives the connection point from heartbeat items, and automations that start moving are stopped
 * on their own after 30 seconds. keypad turns keypad ids into thermostat setpoint and mode
 * changes.
 */
package com.raldabex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DummyIO {
	
	public static final String[] WebObjects = new String[] { "3button", "button", "buttonicon", "buttonimage", "dimmer"};

	/**
	 * Device type codes passed to SystemState.deviceSet for lights, automations and dimmers.
	 */
	private static final int LIGHT  = 1;
	private static final int AUTOM  = 2;
	private static final int DIMMER  = 1 + 10;
	
	private ArrayBlockingQueue<String> ioqtx = null;

	private String serverName;

	private boolean discovery = true;
	private boolean cmdstate = false;
	private int lights = 0;
	private int dimmers = 0;
	private int automations = 0;
	/**
	 * Zero turns the heartbeat watchdog off; otherwise it is the time in milliseconds allowed
	 * between queue items before the connection is reported offline.
	 */
	private int httpcalltimeoutmillis = 0;
	private long httpcalltimestampmillis = 0;
	/**
	 * Stays null until the first watchdog change, so the first timeout or heartbeat always reports
	 * its state once.
	 */
	private Boolean httpcallonline = null;
	
	
	/**
	 * Last nonzero percentage for each dimmer name, restored when the dimmer is switched on
	 * without a level.
	 */
	private Hashtable<String, Integer> dimmerStates = new Hashtable<String, Integer>();
	/**
	 * For each automation name, the time in milliseconds after which a stop is sent; entries are
	 * removed when the automation stops or the deadline passes.
	 */
	private Hashtable<String, Long> automTimestamp = new Hashtable<String, Long>();

	int ioIndex;
	boolean isMonitorThread;

	void monitor(int index, ioMonitor monitor) {
		
		// Mark this server as in initialization
		SystemState.ioServersInitializedSet(index, false); 

		serverName = Configuration.ioServersName.elementAt(index);
		ioqtx = Configuration.ioQueueTx.elementAt(index);
		
		monitor.dispatcher = false;

		SystemState.ioServersSocket[index] = null;
		
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");		

		String[] options = Configuration.ioServersOptions.elementAt(index).split(",");
		// Each option is parsed in its own try, so one malformed entry is logged and skipped while
		// the others still apply; an option given without a value counts as true.
		for (int n = 0; n < options.length; n++) {
			try {
				String[] items = options[n].split("=");
				String Option = items[0].trim().toLowerCase();
				String Value = (items.length == 1) ? "true" : items[1].trim().toLowerCase();
				if (Option.equals("discovery")) {
					discovery = Value.equals("true");
				} else if (Option.equals("commandstate")) {
					cmdstate = Value.equals("true");
				} else if (Option.equalsIgnoreCase("lights")) {
					// Counts outside 0..9999 are ignored and the default of zero is kept.
					int x = Integer.parseInt(Value); 
					if (x >= 0 && x < 10000) lights = x;
				} else if (Option.equalsIgnoreCase("dimmers")) {
					int x = Integer.parseInt(Value); 
					if (x >= 0 && x < 10000) dimmers = x;
				} else if (Option.equalsIgnoreCase("automations")) {
					int x = Integer.parseInt(Value); 
					if (x >= 0 && x < 10000) automations = x;
				} else if (Option.equalsIgnoreCase("httpcallpassword")) {
					// The password is taken from the raw text, not the lower-cased value, so its
					// case is kept.
					HTTPServer.registerDummyHook(serverName, items[1].trim());
				} else if (Option.equalsIgnoreCase("httpcalltimeoutseconds")) {
					int x = Integer.parseInt(Value); 
					// For example, httpcalltimeoutseconds=60 gives 60000 ms; zero or a negative
					// value leaves the watchdog off.
					if (x > 0) httpcalltimeoutmillis = x * 1000;
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
			}
		}
		
	    // With discovery, each simulated device is created at startup as name.light.N,
	    // name.dimmer.N or name.autom.N, numbered from 1, and its first state is written without
	    // raising events.
	    if (discovery) {
	    	Configuration.systemtopoDiscovery = true;
			for (int n=1; n<=lights; n++) {
				String fullname = serverName + ".light." + n;
				SystemState.deviceSet(false, LIGHT, fullname, "0", "DUMMY");
				SystemState.ioWriteNoEvents(fullname, "0");
			}
			for (int n=1; n<=dimmers; n++) {
				String fullname = serverName + ".dimmer." + n;
				SystemState.deviceSet(false, DIMMER, fullname, "0", "DUMMY");
				SystemState.ioWriteNoEvents(fullname, "off");
			}
			for (int n=1; n<=automations; n++) {
				String fullname = serverName + ".autom." + n;
				SystemState.deviceSet(false, AUTOM, fullname, null, "DUMMY"); 
				SystemState.ioWriteNoEvents(fullname, "unknown");
			}
		}

	    PluginsWrapper.register(serverName, 23, this);
	    
		// IOStartupEvent
		try {
			userCode.IOStartupEvent(index);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + index + ") - " + e);
		}

		// Trigger IOSTART events if defined
		if (index > 0) events.eventsExec("IOSTART" + index, 0, 0, null); else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		
		// Without a watchdog the connection is online at once; with one it stays unreported until
		// the first heartbeat or timeout.
		if (httpcalltimeoutmillis == 0) {
		    SystemState.ioWrite(serverName + ".connection", "online");
		}
		
		// Initialization is ended
		SystemState.ioServersInitializedSet(index, true); 
		monitor.dispatcher = true;
		
		// The watchdog clock starts here, so the first timeout is measured from the end of
		// startup.
		monitor.heartbeat = httpcalltimestampmillis = System.currentTimeMillis();
		while (!monitor.quit) {
			try {
				
			    // The one-second poll timeout keeps the heartbeat, watchdog and automation
			    // deadlines running even when no command arrives.
			    String item = ioqtx.poll(1, TimeUnit.SECONDS);
			    monitor.heartbeat = System.currentTimeMillis();
			    
			    
			    // Offline is written only on the change of state, so a long silence writes it once
			    // and not every second.
			    if (httpcalltimeoutmillis != 0 && (monitor.heartbeat - httpcalltimestampmillis > httpcalltimeoutmillis)) {
					if (httpcallonline == null || httpcallonline) {
					    httpcallonline = false;
					    SystemState.ioWrite(serverName + ".connection", "offline");
					}
			    }
			    
				if (item != null) {
					// Any queued item restarts the watchdog timer, but only a heartbeat item
					// brings the connection back online.
					httpcalltimestampmillis = monitor.heartbeat;
					int equalidx = item.indexOf('=');
					String name = item.substring(0, equalidx);
					String fullname = serverName + "." + name;
					// The value is lower-cased; the name keeps its case.
					String value = item.substring(equalidx + 1).toLowerCase();
					
					// In command/state mode, .state items update the device, .cmd items are
					// dropped, and any other item is echoed as a .cmd value: light.1=on becomes a
					// forced write of on to server.light.1.cmd and leaves server.light.1
					// unchanged.
					if (cmdstate) {
						if (name.toLowerCase().endsWith(".state")) {
							name = name.substring(0, name.length() - 6);
							fullname = serverName + "." + name;
						} else if (name.toLowerCase().endsWith(".cmd")) {
							continue;
						} else {
							SystemState.ioWriteForced(fullname + ".cmd", value);
							continue;
						}
					}
					
					// For example, dimmer.2=40% stores 40 and writes 40%; a later dimmer.2=on
					// restores 40%, or 100% when no level is stored. A value of 1 means on, not
					// one percent.
					if (name.startsWith("dimmer")) {
						if (value.equals("off")) {
							SystemState.deviceSet(false, DIMMER, fullname, "0", null);
							SystemState.ioWrite(fullname, "0");
						} else if (value.equals("on") || value.equals("1")) {
							Integer lastPrec = dimmerStates.get(name);
							if (lastPrec == null || lastPrec == 0) {
								SystemState.deviceSet(false, DIMMER, fullname, "100%", null);
								SystemState.ioWrite(fullname, "100%");
							} else {
								SystemState.deviceSet(false, DIMMER, fullname, lastPrec + "%", null);
								SystemState.ioWrite(fullname, lastPrec + "%");
							}
						} else {
							// Values that are not numbers fail to parse and are ignored without
							// changing the state.
							try {
								int prec = Integer.parseInt(value.endsWith("%") ? value.substring(0, value.length()-1) : value);
								// Zero is written as 0 and not stored, so the last nonzero level
								// is kept for the next on.
								if (prec == 0) {
									SystemState.deviceSet(false, DIMMER, fullname, "0", null);
									SystemState.ioWrite(fullname, "0");
								} else {
									dimmerStates.put(name, prec);
									SystemState.deviceSet(false, DIMMER, fullname, prec + "%", null);
									SystemState.ioWrite(fullname, prec + "%");
								}
							} catch (Exception e) {
							}
						}
					} else if (name.startsWith("autom")) {
						// A stop only has an effect when the automation is up or down, turning it
						// into offup or offdown; in any other state the command is ignored.
						if (value.equals("stop") || value.equals("off")) {
							String state = SystemState.ioGet(fullname);
							if ("up".equals(state)) {
								SystemState.deviceSet(false, AUTOM, fullname, "offup", null);
								SystemState.ioWrite(fullname, "offup");
								automTimestamp.remove(name);
							} else if ("down".equals(state)) {
								SystemState.deviceSet(false, AUTOM, fullname, "offdown", null);
								SystemState.ioWrite(fullname, "offdown");
								automTimestamp.remove(name);
							}
						} else {
							SystemState.deviceSet(false, AUTOM, fullname, value, null);
							SystemState.ioWrite(fullname, value);
							// Any other value starts a motion, which the timeout pass below stops
							// 30 seconds later.
							automTimestamp.put(name, System.currentTimeMillis() + 30000L);
						}
					} else if (name.equals("__httpcall__") && value.equals("heartbeat")) {
						if (httpcalltimeoutmillis != 0) {
							if (httpcallonline == null || !httpcallonline) {
							    httpcallonline = true;
							    SystemState.ioWrite(serverName + ".connection", "online");
							}
							httpcalltimestampmillis = monitor.heartbeat;
						}
					} else if (value.equals("off")) {
						SystemState.deviceSet(false, LIGHT, fullname, "0", null);
						SystemState.ioWrite(fullname, "0");
					} else if (value.equals("on")) {
						SystemState.deviceSet(false, LIGHT, fullname, "1", null);
						SystemState.ioWrite(fullname, "1");
					} else {
						SystemState.deviceSet(false, LIGHT, fullname, value, null);
						SystemState.ioWrite(fullname, value);
					}
				}
				
				// Handle autom timeout
				for (Enumeration<?> e = automTimestamp.keys(); e.hasMoreElements();) {
					String k = e.nextElement().toString();
					if (monitor.heartbeat > automTimestamp.get(k)) {
						SystemState.ioSet(serverName + "." + k, "stop");
						automTimestamp.remove(k);
					}
				}
				
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
				monitor.quit = true;
			}
		}
		
		// Mark this server as no longer initialized
		SystemState.ioServersInitializedSet(index, false);

		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}

	
	/**
	 * Works on the lower-cased id split on dots and always returns an empty string; ids that are
	 * too short or malformed throw inside the try and are ignored.
	 */
	public String keypad(String id) {
		
		String o = id.toLowerCase();
		
		try {
			
			String[] p = o.split("[.]+");
	
			if (p[0].equals("temp")) {
				if (p[1].equals("command")) {
					// Passes on everything after the 13-character prefix temp.command. as the
					// command.
					SystemState.ioSet(serverName + ".temp.command", o.substring(13));
				} else if (p[2].equals("setpoint")) {
					// temp.<zone>.setpoint.temp.<value> sets the zone setpoint directly.
					if (p[3].equals("temp")) {
						SystemState.ioSet(serverName + ".temp." + p[1] + ".setpoint", p[4]);
					} else if (p[3].equals("mode")) {
						String mode = SystemState.ioGet(serverName + ".temp." + p[1] + ".setpoint.mode");
						String cumode = SystemState.ioGet(serverName + ".temp.setpoint.mode");
						if (mode.equals("man")) {
							if (cumode.equals("man")) {
								SystemState.ioSet(serverName + ".temp." + p[1] + ".setpoint", "protection");
							} else {
								SystemState.ioSet(serverName + ".temp." + p[1] + ".setpoint", "auto");
							}
						} else if (mode.equals("auto")) {
							SystemState.ioSet(serverName + ".temp." + p[1] + ".setpoint", "protection");
						} else if (mode.equals("protection")) {
							SystemState.ioSet(serverName + ".temp." + p[1] + ".setpoint", "off");
						} else if (mode.equals("off")) {
							if (cumode.equals("off") || cumode.equals("protection")) {
								// Rounds the zone's current temperature toward zero to a multiple
								// of five: 213 gives 42 * 5 = 210.
								int temp = (Integer.parseInt(SystemState.ioGet(serverName + ".temp." + p[1] + ".temp"))/5) * 5;
								SystemState.ioSet(serverName + ".temp." + p[1] + ".setpoint", Integer.toString(temp));
							} else {
								SystemState.ioSet(serverName + ".temp." + p[1] + ".setpoint", "auto");
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		
		return "";
	}

}
