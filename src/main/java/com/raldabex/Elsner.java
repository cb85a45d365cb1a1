/*
 * Polls a Modbus unit on the configured comm port at a fixed interval, reading 17 input registers
 * and publishing temperature, south, east and west light, their maximum, low light, wind and rain
 * as I/O points under the server name. monitor parses the options and runs the startup events,
 * then loops through read, compare, publish and sleep until quit is set. The cached fields hold
 * the last values seen, so only changes beyond a small deadband are written. The connection point
 * follows whether the last read succeeded.
 */
package com.raldabex;

import java.math.BigInteger;
import java.util.Arrays;

public class Elsner {
	private String commPort;
	private String serverName;
	private int unitModbusId = 1;
	private boolean guiSupport = false;
	private boolean startupEvents = false;
	/**
	 * Defaults to 30 s; the pollinterval option sets it in seconds.
	 */
	private int pollIntervalMillis = 30*1000; 

	/**
	 * Last values seen; the -9999 and -1 starting values make the first good read count as a
	 * change for every point.
	 */
	private int temperature = -9999;
	private int sunSouth = -9999;
	private int sunEast = -9999;
	private int sunWest = -9999;
	private int light = -9999;
	private int wind = -9999;
	private int rain = -1;
	private int lowlight = -9999;

	void monitor(int index, ioMonitor monitor) {
		// -1 unknown, 0 offline, 1 online
		int online = -1;
		
		// Mark this server as in initialization
		SystemState.ioServersInitializedSet(index, false); 

		serverName = Configuration.ioServersName.elementAt(index);
	    commPort = Configuration.ioServersComm.elementAt(index);
		
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");		
		
		monitor.dispatcher = false;
		
		//
		// Trying getting parameters from serverOptions
		//
		try {
			String[] options = Configuration.ioServersOptions.elementAt(index).split(",");
			for (int n = 0; n < options.length; n++) {
				String[] items = options[n].split("=");
				String Option = items[0].trim().toLowerCase();
				String Value = (items.length == 1) ? "true" : items[1].trim().toLowerCase();
				if (Option.equals("gui")) {
					guiSupport = Value.equals("true");
				} else if (Option.equals("pollinterval")) {
					pollIntervalMillis = Integer.parseInt(Value) * 1000;
				} else if (Option.equals("address")) {
					unitModbusId = Integer.parseInt(Value);
				} else if (Option.equals("startupevents")) {
					startupEvents = Value.equals("true");
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
		}

		// IOStartupEvent
		try {
			userCode.IOStartupEvent(index);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + index + ") - " + e);
		}
		
		// Trigger IOSTART events if defined
		if (index > 0) events.eventsExec("IOSTART" + index, 0, 0, null); else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		// Regular loop
		while (!monitor.quit) {
			try {
				//
				// Reading input regs
				//
				byte[] result = userBase.modbusReadInputRegisters(commPort, unitModbusId, 0, 17);
				int data;
				if (result != null && result[0] == 4) {
					// Temperature is a signed word in tenths of a degree, shown as data/10.0;
					// changes of one tenth or less are not published.
					data = toIntegerSigned(result, 2);
					if (Math.abs(data - temperature) > 1) {
						temperature = data;
						// Until the first good read sets online to 1, changes are cached without
						// being written unless startupevents is on, so by default the first
						// readings only update the cache and the GUI.
						if (online == 1 || startupEvents) ioWrite("temp", Integer.toString(data));
						if (guiSupport) SystemState.uiSet(serverName + "." + "temp", "value", (data/10.0) + " &deg;C");
					}
					data = toInteger(result, 4);
					if (data != sunSouth) {
						sunSouth = data;
						if (online == 1 || startupEvents) ioWrite("light.south", Integer.toString(data));
					}
					data = toInteger(result, 6);
					if (data != sunEast) {
						sunEast = data;
						if (online == 1 || startupEvents) ioWrite("light.east", Integer.toString(data));
					}
					data = toInteger(result, 8);
					if (data != sunWest) {
						sunWest = data;
						if (online == 1 || startupEvents) ioWrite("light.west", Integer.toString(data));
					}
					// The light point is the largest of the three directions: south 12, east 30
					// and west 7 give 30.
					data = (sunEast > sunSouth) ? sunEast : sunSouth;
					if (sunWest > data) data = sunWest;
					if (data != light) {
						light = data;
						if (online == 1 || startupEvents) ioWrite("light", Integer.toString(data));
						if (guiSupport) SystemState.uiSet(serverName + "." + "light", "value", data + " lkux");
					}
					data = toInteger(result, 10);
					if (Math.abs(data-lowlight) > 1) {
						lowlight = data;
						if (online == 1 || startupEvents) ioWrite("light.lux", Integer.toString(data));
						if (guiSupport) SystemState.uiSet(serverName + "." + "light.lux", "value", (data/10.0) + " lux");
					}
					data = toInteger(result, 12);
					// Wind uses a wider deadband of two tenths.
					if (Math.abs(data-wind) > 2) {
						wind = data;
						if (online == 1 || startupEvents) ioWrite("wind", Integer.toString(data));
						if (guiSupport) SystemState.uiSet(serverName + "." + "wind", "value", (data/10.0) + " m/s");
					}
					// Rain is the single byte at offset 15, compared directly rather than as a
					// word.
					if (result[15] != rain) {
						rain = result[15];
						if (online == 1 || startupEvents) ioWrite("rain", Integer.toString(rain));
					}
					if (online != 1) {
						online = 1;
						ioWrite("connection", "online");
						// The server is marked initialized only once the unit has answered.
						SystemState.ioServersInitializedSet(index, true); 
					}
				} else {
					if (online != 0) {
						online = 0;
						ioWrite("connection", "offline");
					}
				}

				monitor.heartbeat = System.currentTimeMillis(); 
	            // An interrupt during the sleep lands in the catch below and ends the monitor.
	            Thread.sleep(pollIntervalMillis);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop ["+ serverName + "] - " + e.getLocalizedMessage());
				monitor.quit = true;
			}
		}
		
		// Mark this server as no longer initialized
		SystemState.ioServersInitializedSet(index, false);

		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		ioWrite("connection", "offline");
	}
	
	private void ioWrite(String iodevice, String value) {
		String fullname = serverName + "." + iodevice;
		SystemState.ioWrite(fullname, value);
		if (Configuration.verboseLog || Configuration.eventsLog) {
			raldabex.messageLog("P03 MONITOR: " + fullname + " = " + value);
		}
	}

	/**
	 * Reads the bytes at idx and idx+1 as an unsigned big-endian word, 0..65535.
	 */
	private static int toInteger(byte[] arg, int idx) {
		return (decodeInteger(arg, idx, 2, false)).intValue();
	}

	/**
	 * Reads the same word as two's complement, so bytes FF 38 give -200, that is -20.0 °C.
	 */
	private static int toIntegerSigned(byte[] arg, int idx) {
		return (decodeInteger(arg, idx, 2, true)).intValue();
	}

	/**
	 * Copies len bytes from idx, or uses the whole array when both are zero; returns null if
	 * decoding throws.
	 */
	private static BigInteger decodeInteger(byte[] arg, int idx, int len, boolean binSigned) {
		try {
			byte[] d = idx == 0 && len == 0 ? arg : Arrays.copyOfRange(arg, idx, idx + len);
			if (binSigned)
				return new BigInteger(d);
			else
				return new BigInteger(1, d);
		} catch (Exception e) {
			return null;
		}
	}
}
