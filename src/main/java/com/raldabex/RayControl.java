/*
 * Polls a climate controller over Modbus holding registers, mirrors its system, zone and alarm
 * values into SystemState I/O points and optional UI labels, and carries out queued write commands
 * against it. monitor is the long-running loop: it parses per-server options, reads each register
 * in turn with a pause before every transaction, and publishes a value only when it changes. Once
 * a pass has had a successful read, each pass also waits on the transmit queue for one command.
 * Commands are "device.function=value" strings handled by commandExecutor, which uses
 * genericStatusCommand for read-modify-write of bit fields and genericInt16Command for whole
 * values. keypad turns UI key presses into ioSet requests based on the cached fields, so those
 * fields mean something only after monitor has completed a pass.
 */
package com.raldabex;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one configured I/O server; monitor takes its port, name and transmit queue
 * from the Configuration vectors at the index it is given.
 */
public class RayControl {

	/**
	 * Both are set at the start of monitor; serverName prefixes every point and UI id, so point
	 * "s1.mode" on server "srv" becomes "srv.s1.mode".
	 */
	private String commPort, serverName;
	
	/**
	 * One row per language index (0 en, 1 it, 2 fr, as the language option maps them), with the
	 * same column meaning in every row: 0 alarm code label, 1 on, 2 off, 3 summer, 4 winter, 5
	 * eco, 6 pgm, 7 man, 8 maintenance, 9 locked; entries use HTML entities because they go to UI
	 * labels.
	 */
	private static final String[][] TEXT = {
		{"CODE", "ON", "OFF", "SUMMER", "WINTER", "ECO", "PGM", "MAN", "MAINT", "LOCKED"},
		{"CODICE", "ON", "OFF", "ESTATE", "INVERNO", "ECO", "PROG", "MAN", "MANUT.", "BLOCCATA"},
		{"CODE", "ON", "OFF", "&Eacute;T&Eacute;", "HIVER", "ECO", "PROG", "MAN", "MAINT", "FERM&Eacute;"}
	};
	
	/**
	 * unitModbusId is the Modbus unit addressed by every request (1..255 through the address
	 * option); tempSensivity is the minimum change, in tenths of a degree, before a temperature is
	 * republished.
	 */
	private int unitModbusId, language, tempSensivity;
	/**
	 * readIntervalMillis is slept before every single Modbus transaction; pollIntervalMillis
	 * bounds the wait for a queued command once online, and a tenth of it is the back-off after a
	 * loop exception.
	 */
	private int readIntervalMillis, pollIntervalMillis;	
	/**
	 * online becomes true after the first pass with any successful read and is not reset inside
	 * the loop; startupEvents lets ioWrite raise events even before that.
	 */
	private boolean guiSupport, online, startupEvents, system2;
	/**
	 * Number of zones polled per pass, 1..30 through the zones option; it also sets how many zone
	 * arrays entries are used.
	 */
	private int zones;
	
	/**
	 * Cached last-published values. Temperatures and setpoints are signed tenths of a degree, so
	 * 215 means 21.5 °C. sxtempout holds the single outdoor reading that is published for both
	 * systems.
	 */
	private int s1status, s1mode, sxtempout, s1tempinlet, s1setpointwintermax, s1setpointwintermin, s1setpointsummermax, s1setpointsummermin;
	private int s2status, s2mode, s2tempinlet, s2setpointwintermax, s2setpointwintermin, s2setpointsummermax, s2setpointsummermin;
	/**
	 * Indexed by zone number minus one, sized for the 30-zone maximum; zmodelast keeps the last
	 * eco/pgm/man code seen so a plain "on" can restore it.
	 */
	private int[] zmodelast, zmode, zlock, ztemp, zhumidity, zsetpoint;
	
	/**
	 * -1 means not yet known, so the first successful alarm read always publishes either state.
	 */
	private int alarmflag;
	/**
	 * 30 log lines of 12 bytes: 0-9 copied from response bytes 2-11, 10 from byte 13 (alarm code),
	 * 11 from byte 19; byte 0 being zero marks an empty line.
	 */
	private byte[][] alarmslog;
	/**
	 * alarms holds the published state per alarm code 1..72 at index code-1; alarmsbuffer is
	 * rebuilt each pass with the codes currently flagged by the log.
	 */
	private int[] alarms;
	private boolean[] alarmsbuffer;	
	
	/**
	 * Queue of pending command strings; stays null until monitor assigns it, so commands can only
	 * be taken inside the loop.
	 */
	ArrayBlockingQueue<String> ioqtx;
	
	/**
	 * Defaults that the ioServersOptions string parsed in monitor may override.
	 */
	public RayControl() {
		unitModbusId = 1;
		guiSupport = true;
		startupEvents = false;
		online = false;
		pollIntervalMillis = 30 * 1000;
		readIntervalMillis = 25;
		system2 = false;
		zones = 15;
		// Languages above index 2 have no TEXT row, so they fall back to row 0.
		language = (Configuration.language <= 2)? Configuration.language : 0;
		tempSensivity = 5;
		
		ioqtx = null;
		
		// Sentinels chosen outside the decoded ranges so the first read publishes: status and mode
		// are masked to 0..3, and temperatures use an absolute-difference test against -9999.
		// Setpoint limits instead start at 300/150 and are published on the first read only if the
		// device reports something else; zoneSetpointCheck uses these defaults until then.
		s1status = s1mode = -1;
		sxtempout = -9999;
		s1tempinlet = -9999;
		s1setpointwintermax = 300;
		s1setpointwintermin = 150;
		s1setpointsummermax = 300;
		s1setpointsummermin = 150;
		s2status = s2mode = -1;
		s2tempinlet = -9999;
		s2setpointwintermax = 300;
		s2setpointwintermin = 150;
		s2setpointsummermax = 300;
		s2setpointsummermin = 150;
		
		zmodelast = new int[30];
		zmode = new int[30];
		zlock = new int[30];
		ztemp = new int[30];
		zhumidity = new int[30];
		zsetpoint = new int[30];
		alarmflag = -1;
		alarmslog = new byte[30][12];
		alarms = new int[72];
		alarmsbuffer = new boolean[alarms.length];
	}

	/**
	 * Runs until caller.quit is set: configures itself, fires startup events, then repeats a full
	 * read pass followed by either the online transition or one command wait, updating
	 * caller.heartbeat after each pass that completes without an exception.
	 */
	void monitor(int ioIndex, ioMonitor caller) {	
		String[] optionsArray;
		String[] optionArray;
		String errorlabel = null, param, value;
		int v;

		// The server counts as not initialized until the first successful read sets it true below.
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex); 
		commPort = Configuration.ioServersComm.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		// Resetting to sentinels makes a restarted monitor republish every zone and alarm value on
		// its first pass.
		for (int i = 0; i < 30; i++) {
			zlock[i] = zmode[i] = zmodelast[i] = zhumidity[i] = -1;
			ztemp[i] = zsetpoint[i] = -9999;
		}
		for (int i = 0; i < alarms.length; i++) {
			alarms[i] = -1;
		}
		// Options are comma-separated key=value pairs, e.g. "zones=8, pollinterval=10, gui=false";
		// keys are case-insensitive and unknown keys are skipped without a log.
		optionsArray = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i = 0; i < optionsArray.length; i++) {
			try {
				errorlabel = null;
				optionArray = optionsArray[i].split("=");
				param = optionArray[0].trim().toLowerCase();
				// A bare key such as "startupevents" counts as "true".
				value = (optionArray.length == 1)? "true" : optionArray[1].trim().toLowerCase();
				if (param.equals("gui")) {
					guiSupport = value.equals("true");
	            } else if (param.equals("pollinterval")) {
	            	errorlabel = param;
	            	v = Integer.parseInt(value);	            	
	            	// Throwing here lands in the catch below, which logs using errorlabel and
	            	// leaves the previous value in place; pollinterval is in seconds, so 10
	            	// becomes 10000 ms.
	            	if (v <= 0 || v > 45) throw new Exception();
	            	pollIntervalMillis = v * 1000; 
	            } else if (param.equals("readinterval")) {
	            	errorlabel = param;
	            	v = Integer.parseInt(value);	            	
	            	if (v < 0 || v > 1000) throw new Exception();
	            	readIntervalMillis = v;
	            } else if (param.equals("language")) {
            		// An unrecognized language code keeps the current value and logs nothing,
            		// because errorlabel is not set for this key.
            		if (value.equalsIgnoreCase("en")) language = 0; 
            		else if (value.equalsIgnoreCase("it")) language = 1; 
            		else if (value.equalsIgnoreCase("fr")) language = 2; 
	            } else if (param.equals("address")) {
	            	errorlabel = param;
	            	v = Integer.parseInt(value);	            	
	            	if (v <= 0 || v >= 256) throw new Exception();
	            	unitModbusId = v;
	            } else if (param.equals("zones")) {
	            	errorlabel = param;
	            	v = Integer.parseInt(value);	            	
	            	if (v <= 0 || v > 30) throw new Exception();
	            	zones = v;
	            } else if (param.equals("systems")) {
	            	errorlabel = param;
	            	switch (Integer.parseInt(value)) {
	            	case 1:
	            		system2 = false;
	            		break;
	            	case 2:
	            		system2 = true;
	            		break;
	            	default:
	            		throw new Exception();
	            	}
	            } else if (param.equals("sensivity")) {
	            	errorlabel = param;
	            	v = Integer.parseInt(value);	            	
	            	if (v <= 0) throw new Exception();
	            	tempSensivity = v;
	            } else if (param.equals("startupevents")) {
	            	errorlabel = param;
	            	startupEvents = value.equals("true");
	            }
			} catch (Exception e) {    	
				if (errorlabel == null) {
					raldabex.errorLog("ioMonitor - ioServersOption format error [" +  serverName + "] - ignored");
				} else {
					raldabex.errorLog("ioMonitor - ioServersOption format error [" +  serverName + "] - " + errorlabel + "ignored"); 
				}            
            }
		}
		// The user hook runs first; an exception from it is logged and does not stop startup.
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		};
	    // I/O server 0 fires the bare "IOSTART" event, others get the index appended, e.g.
	    // "IOSTART2"; a second event is always fired with the server name appended.
	    if (ioIndex > 0) {
	    	events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
	    } else {
	    	events.eventsExec("IOSTART", 0, 0, null);
	    }
	    events.eventsExec("IOSTART" + serverName, 0, 0, null);
	    // Registration with the plugin layer only happens when the gui option is on; every uiSet
	    // below is guarded by the same flag.
	    if (guiSupport) {
	    	PluginsWrapper.register(serverName, 13, this);
	    }
	    // Each read below is preceded by a readIntervalMillis sleep. With 15 zones and one system
	    // that is 8 + 15×4 + 1 = 69 reads plus up to 30 alarm-log reads, so at the 25 ms default a
	    // pass sleeps at least 69 × 25 = 1725 ms.
	    while (!caller.quit) {
			byte[] result;
			boolean positiveread = false;
			int index;
			String name;
			try {
        		// execute normal read loop
				Thread.sleep(readIntervalMillis);
        		// A response is accepted only when byte 0 equals 3, the Modbus
        		// read-holding-registers function code; register data then starts at byte 2, high
        		// byte first. Status is the low two bits of the low byte: 0 maint, 1 off, 2 on,
        		// while 3 updates the cache but publishes nothing.
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x022A, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = result[3] & 0x03;
					if (v != s1status) {
						s1status = v;
						switch (s1status) {
							case 0: 
								ioWrite("s1.status", "maint");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s1.status", "value", TEXT[language][8]); 
								break;
							case 1:
								ioWrite("s1.status", "off");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s1.status", "value", TEXT[language][2]); 
								break;
							case 2:
								ioWrite("s1.status", "on");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s1.status", "value", TEXT[language][1]); 
								break;
						}
					} 
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.status"); 
        		}
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x0245, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = result[3] & 0x03;
					// Modes 2 and 3 are changeovers; the UI shows the season being left with a
					// trailing '*', so "tosummer" shows the winter label plus '*'.
					if (v != s1mode) {
						s1mode = v;
						switch (s1mode) {
							case 0: 
								ioWrite("s1.mode", "winter");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s1.mode", "value", TEXT[language][4]); 
								break;
							case 1:
								ioWrite("s1.mode", "summer");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s1.mode", "value", TEXT[language][3]);
								break;
							case 2:
								ioWrite("s1.mode", "tosummer");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s1.mode", "value", TEXT[language][4] + "*");
								break;								
							case 3:
								ioWrite("s1.mode", "towinter");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s1.mode", "value", TEXT[language][3] + "*");
								break;								
						}
					} 
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.mode"); 
        		}
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x0100, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = toInt16(result, 2);
        			// Hysteresis: with sensitivity 5, a cached 215 is republished only once the
        			// reading reaches 220 or drops to 210, which stops small fluctuations from
        			// generating events.
        			if (Math.abs(v - sxtempout) >= tempSensivity) {
        				sxtempout = v;
                		ioWrite("s1.temp.out", Integer.toString(v));
        				if (guiSupport) SystemState.uiSet(serverName + "." + "s1.temp.out", "value", (sxtempout / 10.0) + " &deg;C"); 
                		// There is one outdoor register; with two systems the same value is also
                		// published as s2.temp.out.
                		if (system2) {	        				
	        				ioWrite("s2.temp.out", Integer.toString(v));
	        				if (guiSupport) SystemState.uiSet(serverName + "." + "s2.temp.out", "value", (sxtempout / 10.0) + " &deg;C");
                		}
        			}
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.temp.out"); 
        		}
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x0201, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = toInt16(result, 2);
        			if (Math.abs(v - s1tempinlet) >= tempSensivity) {
        				s1tempinlet = v;
				  		ioWrite("s1.temp.inlet", Integer.toString(v));
				  		if (guiSupport) SystemState.uiSet(serverName + "." + "s1.temp.inlet", "value", (s1tempinlet / 10.0) + " &deg;C"); 
        			}
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.temp.inlet"); 
        		}
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x022C, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = toInt16(result, 2);
        			// Setpoints are compared exactly, without hysteresis, since they only change
        			// when someone sets them.
        			if (v != s1setpointwintermax) {
        				s1setpointwintermax = v;
        				ioWrite("s1.setpoint.winter.max", Integer.toString(s1setpointwintermax));
        				if (guiSupport) SystemState.uiSet(serverName + "." + "s1.setpoint.winter.max", "value", (s1setpointwintermax / 10.0) + " &deg;C");
        			}
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.setpoint.winter.max"); 
        		}
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x022D, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = toInt16(result, 2);
        			if (v != s1setpointwintermin) {
        				s1setpointwintermin = v;
        				ioWrite("s1.setpoint.winter.min", Integer.toString(s1setpointwintermin));
        				if (guiSupport) SystemState.uiSet(serverName + "." + "s1.setpoint.winter.min", "value", (s1setpointwintermin / 10.0) + " &deg;C");
        			}
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.setpoint.winter.min"); 
        		}
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x022F, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = toInt16(result, 2);
        			if (v != s1setpointsummermax) {
        				s1setpointsummermax = v;
        				ioWrite("s1.setpoint.summer.max", Integer.toString(s1setpointsummermax));
        				if (guiSupport) SystemState.uiSet(serverName + "." + "s1.setpoint.summer.max", "value", (s1setpointsummermax / 10.0) + " &deg;C");
        			}
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.setpoint.summer.max"); 
        		}
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x0230, 1);
        		if (result != null && result[0] == 3) {
        			positiveread = true;
        			v = toInt16(result, 2);
        			if (v != s1setpointsummermin) {
        				s1setpointsummermin = v;
        				ioWrite("s1.setpoint.summer.min", Integer.toString(s1setpointsummermin));
        				if (guiSupport) SystemState.uiSet(serverName + "." + "s1.setpoint.summer.min", "value", (s1setpointsummermin / 10.0) + " &deg;C");
        			}
        		} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s1.setpoint.summer.min"); 
        		}
				// The second system's registers are read only when systems=2; s2 points otherwise
				// keep their sentinel values, which makes zoneSetpointCheck reject zones 16-30.
				if (system2) {
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x032A, 1);
					if (result != null && result[0] == 3) {
						positiveread = true;
						v = result[3] & 0x03;
						if (v != s2status) {
							s2status = v;
							switch (s2status) {
							case 0:
								ioWrite("s2.status", "maint");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s2.status", "value", TEXT[language][8]); 
								break;
							case 1:
								ioWrite("s2.status", "off");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s2.status", "value", TEXT[language][2]); 
								break;
							case 2:
								ioWrite("s2.status", "on");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s2.status", "value", TEXT[language][1]); 
								break;
							}
						}
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s2.status"); 
					}
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x0345, 1); 
					if (result != null && result[0] == 3) {
						positiveread = true;
						v = result[3] & 0x03;
						if (v != s2mode) {
							s2mode = v;
							switch (s2mode) {
							case 0:
								ioWrite("s2.mode", "winter");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s2.mode", "value", TEXT[language][4]);
								break;
							case 1:
								ioWrite("s2.mode", "summer");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s2.mode", "value", TEXT[language][3]);
								break;
							case 2:
								ioWrite("s2.mode", "tosummer");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s2.mode", "value", TEXT[language][4] + "*");
								break;								
							case 3:
								ioWrite("s2.mode", "towinter");
								if (guiSupport) SystemState.uiSet(serverName + "." + "s2.mode", "value", TEXT[language][3] + "*");
								break;								
							}
						}
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s2.mode"); 
					}
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x0301, 1);
					if (result != null && result[0] == 3) {
						positiveread = true;
						v = toInt16(result, 2);
						if (Math.abs(v - s2tempinlet) >= tempSensivity) {
							s2tempinlet = v;
							ioWrite("s2.temp.inlet", Integer.toString(v));
							if (guiSupport) SystemState.uiSet(serverName + "." + "s2.temp.inlet", "value", (s2tempinlet / 10.0) + " &deg;C");
						} 
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s2.temp.inlet"); 
					}
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x032C, 1);
					if (result != null && result[0] == 3) {
						positiveread = true;
						v = toInt16(result, 2);
						if (v != s2setpointwintermax) {
							s2setpointwintermax = v;
							ioWrite("s2.setpoint.winter.max", Integer.toString(s2setpointwintermax));
							if (guiSupport) SystemState.uiSet(serverName + "." + "s2.setpoint.winter.max", "value", (s2setpointwintermax / 10.0) + " &deg;C");
						}
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s2.setpoint.winter.max"); 
					}
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x032D, 1);
					if (result != null && result[0] == 3) {
						positiveread = true;
						v = toInt16(result, 2);
						if (v != s2setpointwintermin) {
							s2setpointwintermin = v;
							ioWrite("s2.setpoint.winter.min", Integer.toString(s2setpointwintermin));
							if (guiSupport) SystemState.uiSet(serverName + "." + "s2.setpoint.winter.min", "value", (s2setpointwintermin / 10.0) + " &deg;C");
						}
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s2.setpoint.winter.min"); 
					}
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x032F, 1);
					if (result != null && result[0] == 3) {
						positiveread = true;
						v = toInt16(result, 2);
						if (v != s2setpointsummermax) {
							s2setpointsummermax = v;
							ioWrite("s2.setpoint.summer.max", Integer.toString(s2setpointsummermax));
							if (guiSupport) SystemState.uiSet(serverName + "." + "s2.setpoint.summer.max", "value", (s2setpointsummermax / 10.0) + " &deg;C");
						}
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s2.setpoint.summer.max"); 
					}
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x0330, 1);
					if (result != null && result[0] == 3) {
						positiveread = true;
						v = toInt16(result, 2);
						if (v != s2setpointsummermin) {
							s2setpointsummermin = v;
							ioWrite("s2.setpoint.summer.min", Integer.toString(s2setpointsummermin));
							if (guiSupport) SystemState.uiSet(serverName + "." + "s2.setpoint.summer.min", "value", (s2setpointsummermin / 10.0) + " &deg;C");
						}
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - s2.setpoint.summer.min"); 
					}
				}
				// Zone registers are 256 apart: zone 1 (z=0) mode is at 0x102B, zone 3 (z=2) at
				// 0x102B + 512 = 0x122B.
				for (int z = 0; z < zones; z++) {
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x102B + 256 * z, 1);
					name = "z" + (z + 1) + ".mode";
					if (result != null && result[0] == 3) {
						positiveread = true;
						// The low three bits hold the zone mode: 0 maint, 1 off, 2 eco, 3 pgm, 4
						// man; values 5-7 update the cache without publishing.
						v = result[3] & 0x07;
						if (v != zmode[z]) {
							zmode[z] = v;
							switch (zmode[z]) {
								case 0:
									ioWrite(name, "maint");
									if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", TEXT[language][8]);
									break;
								case 1:
									ioWrite(name, "off");
									if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", TEXT[language][2]);
									break;
								case 2:
									// Only the active modes 2-4 are remembered, so a later "on"
									// command returns the zone to the mode it had before it was
									// switched off.
									zmodelast[z] = v;
									ioWrite(name, "eco");
									if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", TEXT[language][5]);
									break;
								case 3:
									zmodelast[z] = v;
									ioWrite(name, "pgm");
									if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", TEXT[language][6]);
									break;
								case 4:
									zmodelast[z] = v;
									ioWrite(name, "man");	
									if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", TEXT[language][7]);
									break;
							}
						}
						// Bit 3 of the same byte is the lock flag, so v is 0 or 8; the default
						// branch handles 8 and publishes "1".
						v = result[3] & 0x08;
						if (v != zlock[z]) {
							name = "z" + (z + 1) + ".lock";
							zlock[z] = v;
							switch (zlock[z]) {
								case 0:
									ioWrite(name, "0");
									if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", "");
									break;
								default:
									ioWrite(name, "1");
									if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", TEXT[language][9]);
									break;
							}
						}
					} else if (Configuration.verboseLog) {
						raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - " + name); 
					} 
					Thread.sleep(readIntervalMillis);
					result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x1000 + 256 * z, 1);
					name = "z" + (z + 1) + ".temp";
		        	if (result != null && result[0] == 3) {
		        		positiveread = true;
		        		v = toInt16(result, 2);
		        		if (Math.abs(v - ztemp[z]) >= tempSensivity) {
		        			ztemp[z] = v;
		        			ioWrite(name, Integer.toString(ztemp[z]));
		        			if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", (ztemp[z] / 10.0) + " &deg;C");
		        		}
		        	} else if (Configuration.verboseLog) {
		        		raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - " + name); 
		        	}
		        	Thread.sleep(readIntervalMillis);
		        	result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x1002 + 256 * z, 1);
		        	name = "z" + (z + 1) + ".humidity";
		        	if (result != null && result[0] == 3) {
		        		positiveread = true;
		        		// Humidity is the low seven bits of the low byte, a whole percentage
		        		// 0..127.
		        		v = result[3] & 0x7F;
		        		if (v != zhumidity[z]) {
		        			zhumidity[z] = v;
		        			ioWrite(name, Integer.toString(zhumidity[z]));
		        			if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", zhumidity[z] + " %");
		        		}
		        	} else if (Configuration.verboseLog) {
		        		raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - " + name); 
		        	}
		        	Thread.sleep(readIntervalMillis);
		        	result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0x102A + 256 * z, 1);
		        	name = "z" + (z + 1) + ".setpoint.temp";
		        	if (result != null && result[0] == 3) {
		        		positiveread = true;
		        		v = toInt16(result, 2);
		        		if (v != zsetpoint[z]) {
		        			zsetpoint[z] = v;
		        			ioWrite(name, Integer.toString(zsetpoint[z]));
		        			if (guiSupport) SystemState.uiSet(serverName + "." + name, "value", (zsetpoint[z] / 10.0) + " &deg;C");
		        		}
		        	} else if (Configuration.verboseLog) {
		        		raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - " + name); 
		        	}
				}
				Thread.sleep(readIntervalMillis);
				// Alarm summary register: byte 2 gives the number of history lines to read and
				// byte 3 the number of active alarms, both masked to seven bits.
				result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0xD000, 1); 
	        	if (result != null && result[0] == 3) {
	        		positiveread = true;
	        		int history = result[2] & 0x7F;
	        		int activealarms = result[3] & 0x7F;
	        		if (activealarms > 0) {
	        			if (alarmflag != 1) {
	        				alarmflag = 1;
	        				ioWrite("alarm", "1");
	        				if (guiSupport) SystemState.uiSet(serverName + "." + "alarm.label", "visible", "true");
	        			}
	        		} else {
	        			if (alarmflag != 0) {
	        				alarmflag = 0;
	        				ioWrite("alarm", "0");
	        				if (guiSupport) SystemState.uiSet(serverName + "." + "alarm.label", "visible", "false");
	        			}
	        		}
	        		boolean alarmlineupdates;
	        		boolean alarmsupdates = false;
	        		// Cleared every pass so that only codes flagged by this pass's log lines count
	        		// as active.
	        		for (int i = 0; i < alarmsbuffer.length; i++) alarmsbuffer[i] = false;
	        		for (int i = 0; i < alarmslog.length; i++) {
	        			// Lines below the reported history count are read from the device; lines
	        			// beyond it are blanked.
	        			if (i < history) {
	        				Thread.sleep(readIntervalMillis);
	        				// Log lines are 16 registers apart; reading 9 registers gives 18 data
	        				// bytes at response indices 2..19, of which bytes 2-11, 13 and 19 are
	        				// kept.
	        				result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, 0xD003 + 16 * i, 9);
	        				alarmlineupdates = false;
	        				if (result != null && result[0] == 3) {
	        					positiveread = true;
	        					for (int j = 0; j < 10; j++) {
	        						if (result[2 + j] != alarmslog[i][j]) {
	        							alarmslog[i][j] = result[2 + j];
	        							alarmlineupdates = true;
	        							alarmsupdates = true;
	        						}
	        					}
	        					if (result[13] != alarmslog[i][10]) {
	        						alarmslog[i][10] = result[13];
	        						alarmlineupdates = true;
	        						alarmsupdates = true;
	        					}
	        					if (result[19] != alarmslog[i][11]) {
	        						alarmslog[i][11] = result[19];
	        						alarmlineupdates = true;
	        						alarmsupdates = true;
	        					}
	        					// A log line whose byte 19 is zero marks its alarm code active;
	        					// codes outside 1..72 are ignored so they cannot index past the
	        					// buffer.
	        					if (result[19] == 0) {
	        						if (result[13] > 0 && result[13] <= 72) alarmsbuffer[result[13] - 1] = true;
	        					}
	        					if (alarmlineupdates && guiSupport) {
	        						displayAlarmText(i + 1, alarmslog[i]);
	        					}
	        				} else if (Configuration.verboseLog) {
	        					raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - alarm" + (i + 1)); 
	        				}
	        			} else {
	        				// Zeroing byte 0 is enough to blank the line, because displayAlarmText
	        				// prints an empty string when byte 0 is zero; the check avoids
	        				// re-sending an already blank line.
	        				if (alarmslog[i][0] != 0) {
	        					alarmslog[i][0] = 0;
	        					if (guiSupport) displayAlarmText(i + 1, alarmslog[i]);
	        				}
	        			}
	        		}
	        		// Per-code points "alarm.N" are recomputed only when some log line changed
	        		// this pass, and each is written only on a transition.
	        		if (alarmsupdates) {
	        			for (int i = 0; i < alarmsbuffer.length; i++) {
	        				if (alarmsbuffer[i]) {
	        					if (alarms[i] != 1) {
	        						alarms[i] = 1;
	        						ioWrite("alarm." + (i + 1), "1");
	        					}
	        				} else {
	        					if (alarms[i] != 0) {
	        						alarms[i] = 0;
	        						ioWrite("alarm." + (i + 1), "0");
	        					}
	        				}
	        			}
	        		}
	        	} else if (Configuration.verboseLog) {
        			raldabex.errorLog("ioMonitor - read error in thread loop [" + serverName + "] - alarm"); 
        		}
	        	// The first pass with any successful read switches to online, and from then on
	        	// ioWrite raises events; until then no command is taken from the queue.
	        	if (!online) {
	        		if (positiveread) {
			        	online = true;
			        	ioWrite("connection", "online");
			        	SystemState.ioServersInitializedSet(ioIndex, true);
	        		} 
	        	} else {
	        		// Waiting up to pollIntervalMillis here both paces the loop and takes at most
	        		// one command per pass; an arriving command ends the wait early.
	        		String item = ioqtx.poll(pollIntervalMillis, TimeUnit.MILLISECONDS);
					if (item != null) {
						// "z3.setpoint.temp=up" splits at the first '.' and the following '=' into
						// "z3", "setpoint.temp" and "up"; a string without '.' or '=' makes
						// substring throw, which is handled by the loop's catch.
						index = item.indexOf('.');								
						int pointidx = item.indexOf('=', index);
						commandExecutor(item.substring(0, index), item.substring(index + 1, pointidx), item.substring(pointidx + 1)); 
					}
				}
				// Set only when the whole pass ran without an exception, so a stalled or
				// repeatedly failing loop shows up as an ageing heartbeat.
				caller.heartbeat = System.currentTimeMillis();
            } catch (Exception e) {
            	// Any exception, including a malformed command or an interrupted sleep, abandons
            	// the rest of the pass and waits a tenth of the poll interval, 3000 ms at the
            	// default, before the next pass.
            	if (Configuration.verboseLog) raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
            	// catch & wait
            	try {
            		Thread.sleep(pollIntervalMillis / 10);
            	} catch (Exception we) {
            	}
            }
	    }
	    
	    // quit
	    SystemState.ioServersInitializedSet(ioIndex, false);
	    // The offline value goes through ioWrite; if online had been reached it is written with
	    // events.
	    raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
    	ioWrite("connection", "offline");
	}
	
	// keypad key pressed;
	public String keypad(String id) {
		// Key ids are lower-cased and acted on only while online, using the cached state read by
		// monitor; requests go through ioSet under the server-qualified name instead of calling
		// commandExecutor directly.
		String key = id.toLowerCase();
		if (online) {
			try {
	    		if (key.equals("s1.power")) {
	    			// Power toggles between off (1) and on (2); in maintenance or an unknown state
	    			// the key does nothing.
	    			switch (s1status) {
	        			case 1:
	        				ioSet("s1.status", "on");
	        				break;
	        			case 2:
	        				ioSet("s1.status", "off");
	        				break;
	        		}
	    		} else if (key.equals("s2.power")) {
		    		switch (s2status) {
	        			case 1:
	        				ioSet("s2.status", "on");
	        				break;
	        			case 2:
	        				ioSet("s2.status", "off");
	        				break;
	        		}
	    		} else if (key.equals("s1.mode")) { 
	    			// The season toggles only from plain winter (0) or summer (1); during a
	    			// changeover the key is ignored.
	    			switch (s1mode) {
		    			case 0:
		    				ioSet("s1.mode", "summer");
		    				break;
		    			case 1:
		    				ioSet("s1.mode", "winter");
		    				break;
	    			}
	    		} else if (key.equals("s2.mode")) { 
		    		switch (s2mode) {
			    		case 0:
			    			ioSet("s2.mode", "summer");
			    			break;
			    		case 1:
			    			ioSet("s2.mode", "winter");
			    			break;
		    		}
	    		} else if (key.charAt(0) == 'z' && key.endsWith(".mode")) { 
	    			// The zone number is the text between 'z' and the first '.', so "z12.mode"
	    			// gives 12.
	    			int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
	    			// cycle off -> eco -> pgm -> man -> off
					switch (zmode[z - 1]) {
	    				case 1:
	    					ioSet("z" + z + ".mode", "eco");
	    					break;
	    				case 2:
	    					ioSet("z" + z + ".mode", "pgm");
	    					break;
	    				case 3:
	    					ioSet("z" + z + ".mode", "man");
	    					break;
	    				default:
	    					ioSet("z" + z + ".mode", "off");
	    					break;
					}
	        	} else if (key.charAt(0) == 'z' && key.endsWith(".mode.off")) { 
	    			int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
	    			ioSet("z" + z + ".mode", "off");
	    		} else if (key.charAt(0) == 'z' && key.endsWith(".mode.on")) { 
	    			int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
	    			// "on" is passed through as is; commandExecutor maps it to the zone's last
	    			// active mode.
	    			ioSet("z" + z + ".mode", "on");
	    		} else if (key.charAt(0) == 'z' && key.endsWith(".mode.eco")) { 
	    			int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
	    			ioSet("z" + z + ".mode", "eco");
	    		} else if (key.charAt(0) == 'z' && key.endsWith(".mode.pgm")) { 
	    			int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
	    			ioSet("z" + z + ".mode", "pgm");
	    		} else if (key.charAt(0) == 'z' && key.endsWith(".mode.man")) { 
	    			int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
	    			ioSet("z" + z + ".mode", "man");
	        	} else if (key.charAt(0) == 'z' && (key.endsWith(".temp.up") || key.endsWith(".temp.+"))) { 
	        		int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
					ioSet("z" + z + ".setpoint.temp", "up");
				} else if (key.charAt(0) == 'z' && (key.endsWith(".temp.down") || key.endsWith(".temp.-"))) {
					int z = Integer.parseInt(key.substring(1, key.indexOf('.')));
					ioSet("z" + z + ".setpoint.temp", "down");
				}
			} catch (Exception e) {
			}
		}
		// The return value is always empty, whatever the key.
		return "";
	}
	
	/**
	 * Carries out one parsed command; unknown devices, functions and values do nothing, and any
	 * exception, such as a non-numeric address or value, is discarded.
	 */
	private void commandExecutor(String device, String function, String value) {
		int address, v, temp;
		try {
			switch (device.charAt(0)) {
				case 'S': 
				case 's':
					// Only addresses 1 and 2 reach a register; other system numbers parse but do
					// nothing.
					address = Integer.parseInt(device.substring(1));
					if (function.equalsIgnoreCase("status")) { 
						if (value.equals("0") || value.equalsIgnoreCase("off")) {
							if (address == 1) { 
								// Mask 0xFFFC clears the two status bits and the value sets them,
								// using the same coding the monitor decodes: 1 off, 2 on.
								genericStatusCommand(0x022A, 0x0001, 0xFFFC);
							} else if (address == 2) { 
								genericStatusCommand(0x032A, 0x0001, 0xFFFC);
							}
						} else if (value.equals("1") || value.equalsIgnoreCase("on")) {
							if (address == 1) {
								genericStatusCommand(0x022A, 0x0002, 0xFFFC);
							} else if (address == 2) {
								genericStatusCommand(0x032A, 0x0002, 0xFFFC);
							}
						}
					} else if (function.equalsIgnoreCase("mode")) {
						// Only the two plain seasons can be written, 0 winter and 1 summer, into
						// the same two bits.
						if (value.equalsIgnoreCase("winter")) {
							if (address == 1) {
								genericStatusCommand(0x0245, 0x0000, 0xFFFC);
							} else if (address == 2) {
								genericStatusCommand(0x0345, 0x0000, 0xFFFC);
							}
						} else if (value.equalsIgnoreCase("summer")) {
							if (address == 1) {
								genericStatusCommand(0x0245, 0x0001, 0xFFFC);
							} else if (address == 2) {
								genericStatusCommand(0x0345, 0x0001, 0xFFFC);
							}
						}
					} else if (function.equalsIgnoreCase("setpoint.winter.max")) {
						v = Integer.parseInt(value);
						// Limits are in tenths of a degree: maximums 16.0-30.0 °C and minimums
						// 15.0-29.0 °C; values outside the range are dropped without a log.
						if (v >= 160 && v <= 300) {
							if (address == 1) {
								genericInt16Command(0x022C, v);
		    				} else if (address == 2) {
		    					genericInt16Command(0x032C, v);
		    				}
						}
	    			} else if (function.equalsIgnoreCase("setpoint.winter.min")) {
	    				v = Integer.parseInt(value);
	    				if (v >= 150 && v <= 290) {
	    					if (address == 1) {
	    						genericInt16Command(0x022D, v);
	    					} else if (address == 2) {
	    						genericInt16Command(0x032D, v);
	    					}
	    				}
	    			} else if (function.equalsIgnoreCase("setpoint.summer.max")) {
						v = Integer.parseInt(value);
	    				if (v >= 160 && v <= 300) {
							if (address == 1) {
								genericInt16Command(0x022F, v);
		    				} else if (address == 2) {
		    					genericInt16Command(0x032F, v);
		    				}
	    				}
					} else if (function.equalsIgnoreCase("setpoint.summer.min")) {
						v = Integer.parseInt(value);
						if (v >= 150 && v <= 290) {						
							if (address == 1) {								
								genericInt16Command(0x0230, v);
		    				} else if (address == 2) {
		    					genericInt16Command(0x0330, v);
		    				}
	    				}
	    			} 
					break;
				case 'Z':
				case 'z': 
					address = Integer.parseInt(device.substring(1));
					// Zones 1..30 only, matching the size of the zone arrays.
					if (address > 0 && address < 31) {
						if (function.equalsIgnoreCase("mode")) {
							if (value.equals("0") || value.equalsIgnoreCase("off")) {
								// 0x0F2B + 256 × address equals the register the monitor polls at
								// 0x102B + 256 × (address - 1); zone 1 gives 0x102B. Mask 0xFFF8
								// replaces only the three mode bits.
								genericStatusCommand(0x0F2B + 256 * address, 0x0001, 0xFFF8);
							} else if (value.equalsIgnoreCase("eco")) {
								genericStatusCommand(0x0F2B + 256 * address, 0x0002, 0xFFF8);
							} else if (value.equalsIgnoreCase("pgm")) {
								genericStatusCommand(0x0F2B + 256 * address, 0x0003, 0xFFF8);
							} else if (value.equalsIgnoreCase("man")) {
								genericStatusCommand(0x0F2B + 256 * address, 0x0004, 0xFFF8);
							} else if (value.equalsIgnoreCase("on")) {
								// Restores pgm or man if that was the last active mode; otherwise,
								// including a zone never seen active (-1), it uses eco.
								switch (zmodelast[address -1]) {
									case 3:
										genericStatusCommand(0x0F2B + 256 * address, 0x0003, 0xFFF8);
										break;
									case 4:
										genericStatusCommand(0x0F2B + 256 * address, 0x0004, 0xFFF8);
										break;
									default:	
										genericStatusCommand(0x0F2B + 256 * address, 0x0002, 0xFFF8);
										break;
								}								
							} 
						} else if (function.equalsIgnoreCase("lock")) {
							if (value.equals("0") || value.equalsIgnoreCase("off")) {
								// Mask 0xFFF7 replaces only bit 3, which the monitor reads as the
								// lock flag.
								genericStatusCommand(0x0F2B + 256 * address, 0x0000, 0xFFF7);
							} else if (value.equals("1") || value.equalsIgnoreCase("on")) {
								genericStatusCommand(0x0F2B + 256 * address, 0x0008, 0xFFF7);
							}
						} else if (function.equalsIgnoreCase("setpoint.temp")) {
							if (value.equalsIgnoreCase("up") || value.equalsIgnoreCase("+")) {
								// Steps snap to the 0.5 °C grid: 215 gives (43 + 1) × 5 = 220, and
								// 217 also gives 220; down from 220 gives (44 - 1) × 5 = 215.
								// Before the setpoint is read, -9999 gives -9990, which the check
								// rejects.
								temp = zsetpoint[address - 1];
								v = ((temp / 5) + 1) * 5;
								if (zoneSetpointCheck(address, v)) genericInt16Command(0x0F2A + 256 * address, v);
							} else if (value.equalsIgnoreCase("down") || value.equalsIgnoreCase("-")) {
								temp = zsetpoint[address - 1];
								v = ((temp / 5) - 1) * 5;
								if (zoneSetpointCheck(address, v)) genericInt16Command(0x0F2A + 256 * address, v);
							} else {
								// A numeric value is taken as tenths of a degree and goes through
								// the same season-limit check as the steps.
								v = Integer.parseInt(value);
								if (zoneSetpointCheck(address, v)) genericInt16Command(0x0F2A + 256 * address, v);
							}
						} 
					} 
					break;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Read-modify-write of one register: it reads the current word, keeps the bits set in mask,
	 * adds value, and writes it back. Each of up to 4 attempts pauses before the read and the
	 * write, and it returns on the first write answered with function code 16. After four failures
	 * it returns normally, having only logged each one.
	 */
	private void genericStatusCommand(int adr, int value, int mask) throws Exception {
		byte[] result;
		byte[] data = new byte[2];
		// 4 attempts with retry
		for (int i = 1; i <= 4; i++) {
			Thread.sleep(readIntervalMillis);
			result = userBase.modbusReadHoldingRegisters(commPort, unitModbusId, adr, 1);
        	if (result != null && result[0] == 3) {
        		// Example with mask 0xFFFC and value 2: high byte kept; low byte 0x05 becomes 0x04
        		// + 2 = 0x06. Adding works like OR because the bits receiving value have just been
        		// cleared.
        		data[0] = (byte) (result[2] & (mask >>> 8));
        		data[1] = (byte) ((result[3] & (mask & 0x00FF)) + value);
        		Thread.sleep(readIntervalMillis);
        		result = userBase.modbusWriteMultipleRegisters(commPort, unitModbusId, adr, data);
        		if (result != null && result[0] == 16) {
        			if (Configuration.verboseLog || Configuration.eventsLog) {
        				raldabex.messageLog("RAYCONTROL COMMAND: " + serverName + " MODBUS ADDRESS: " + adr + " VALUE: " + value + " (" + i + ")");
        			}
        			return;
        		} else {
        			raldabex.errorLog("RAYCONTROL COMMAND ERROR: " + serverName + " MODBUS ADDRESS: " + adr + " VALUE: " + value + " (" + i + ")");
        		} 
        	} else {
    			raldabex.errorLog("RAYCONTROL COMMAND ERROR: " + serverName + " MODBUS ADDRESS: " + adr + " VALUE: " + value + " (" + i + ")");
    		} 
		}
	}
	
	/**
	 * Writes value as one big-endian register, 215 becoming bytes 0x00, 0xD7, with the same
	 * four-attempt retry as genericStatusCommand and the same silent return after the last
	 * failure.
	 */
	private void genericInt16Command(int adr, int value) throws Exception {
		byte[] result;
		byte[] data = new byte[2];
		data[0] = (byte) (value >>> 8);
    	data[1] = (byte) (value & 0x00FF);
		for (int i = 1; i <= 4; i++) {
			Thread.sleep(readIntervalMillis);
			result = userBase.modbusWriteMultipleRegisters(commPort, unitModbusId, adr, data);
			if (result != null && result[0] == 16) {
				if (Configuration.verboseLog || Configuration.eventsLog) {
					raldabex.messageLog("RAYCONTROL COMMAND: " + serverName + " MODBUS ADDRESS: " + adr + " VALUE: " + value + " (" + i + ")");
				}
				return;
			} else {
				raldabex.errorLog("RAYCONTROL COMMAND ERROR: " + serverName + " MODBUS ADDRESS: " + adr + " VALUE: " + value + " (" + i + ")");
			}
		}
	}
	
	/**
	 * Before the server is online, and unless startupEvents is set, values are stored without
	 * triggering events, so the startup pass fills in state without a burst of change events.
	 */
	private void ioWrite(String name, String value) {
		if (online || startupEvents) {
			String fullname = serverName + "." + name;
			SystemState.ioWrite(fullname, value);
			if (Configuration.verboseLog || Configuration.eventsLog) {
				raldabex.messageLog("RAYCONTROL MONITOR: " + fullname + " = " + value);
			}
		} else {
			SystemState.ioWriteNoEvents(serverName + "." + name, value);
		}
	}
	
	/**
	 * Only qualifies the name and forwards the request to SystemState.ioSet.
	 */
	private void ioSet(String name, String value) {
		String fullname = serverName + "." + name;
		SystemState.ioSet(fullname, value);
	}
	
	/**
	 * Builds "CODE n: 20yy-mm-dd hh:mm" from the even bytes 0-8, using the code in byte 10; when
	 * byte 11 is 1, the same byte whose zero marks the code active in monitor, " - 20yy-mm-dd
	 * hh:mm" from the odd bytes 1-9 is appended. Fields below 10 get a leading zero, and a zero
	 * byte 0 gives an empty label.
	 */
	private void displayAlarmText(int line, byte[] data) {	
		StringBuffer text;		
		if (data[0] == 0) {
			text = new StringBuffer("");
		} else {
			text = new StringBuffer(TEXT[language][0]);
	  		text.append(' ');
	  		text.append((int) data[10]);
	  		text.append(": 20");
	  		if (data[0] < 10) text.append('0');
	  		text.append(data[0]);
	  		text.append('-');
	  		if (data[2] < 10) text.append('0');
	  		text.append(data[2]);
	  		text.append('-');
	  		if (data[4] < 10) text.append('0');
	  		text.append(data[4]);
	  		text.append(' ');
	  		if (data[6] < 10) text.append('0');
	  		text.append(data[6]);
	  		text.append(':');
	  		if (data[8] < 10) text.append('0');
	  		text.append(data[8]);
	  		if (data[11] == 1) {
	  			text.append(" - 20");
	  			if (data[1] < 10) text.append('0');
		  		text.append(data[1]);
		  		text.append('-');
		  		if (data[3] < 10) text.append('0');
		  		text.append(data[3]);
		  		text.append('-');
		  		if (data[5] < 10) text.append('0');
		  		text.append(data[5]);
		  		text.append(' ');
		  		if (data[7] < 10) text.append('0');
		  		text.append(data[7]);
		  		text.append(':');
		  		if (data[9] < 10) text.append('0');
		  		text.append(data[9]);
	  		}			
		}
  		SystemState.uiSet(serverName + ".alarm." + line, "value", text.toString()); 
	}
	
	// big-endian signed 16 bit value
	private int toInt16(byte[] data, int index) {
		int val = data[index] & 0xFF;
		val <<= 8;
		val += data[index + 1] & 0xFF;
		// The cast to short restores the sign: bytes 0xFF 0x38 give 0xFF38, which becomes -200,
		// shown as -20.0 °C.
		return (short) val;
	}
	
	/**
	 * Accepts a setpoint only within 15.0-30.0 °C and within the current season's limits of the
	 * owning system: zones 1-15 use system 1, zones 16-30 use system 2. During a changeover or an
	 * unknown mode it returns false. Example: system 1 in winter with limits 150-300 accepts 220
	 * for zone 3.
	 */
	private boolean zoneSetpointCheck(int zone, int temp) {
		if (temp >= 150 && temp <= 300) {
			if (zone >= 1 && zone <= 15) {
				switch (s1mode) {
					case 0:
						if (temp >= s1setpointwintermin && temp <= s1setpointwintermax) return true;
						break;
					case 1:
						if (temp >= s1setpointsummermin && temp <= s1setpointsummermax) return true;
						break;
				} 
			} else if (zone >= 16 && zone <= 30) {
				switch (s2mode) {
					case 0:
						if (temp >= s2setpointwintermin && temp <= s2setpointwintermax) return true;
						break;
					case 1:
						if (temp >= s2setpointsummermin && temp <= s2setpointsummermax) return true;
						break;
				}
			}
		
		}
		return false;
	}
}
