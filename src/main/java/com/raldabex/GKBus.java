/*
 * Drives a serial-bus heating controller for one IO server: monitor loads the unit list from an
 * ini file, then loops, running commands taken from a shared queue and polling a central unit at
 * address 0x80, each configured KPM20 unit and each of its K483 thermostats. Changed readings are
 * published through SystemState and, when GUI support is on, pushed to UI elements named after the
 * server. Every request and command passes through write, which builds a framed hex-ASCII packet,
 * sends it, retries on IOException and hands the reply to read for checking and decoding. Bus
 * numbers use a 16-bit float layout converted by bitsToFloat and floatToBits, while the code keeps
 * temperatures as integer tenths. Queued commands are also handled between single reads during a
 * poll cycle, and keypad presses are held for two seconds by IOCommandSet threads before they are
 * sent.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GKBus {
	
	/**
	 * Routes a message to the raldabex log that matches its Mode. The server name goes in brackets
	 * after the text, except for SECURITY, which puts it first.
	 */
	private static abstract class Logger {

		static void log(final Mode m, final String msg, final String serverName) {
			switch (m) {
			case LOG:
				raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case EVENT: // only in debug mode
				// Verbose logging also turns on event logging, so EVENT lines appear when only
				// verboseLog is set.
				if (Configuration.eventsLog || Configuration.verboseLog)
					raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case VERBOSE: // only in verbose debug mode
				if (Configuration.verboseLog)
					raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case ERROR:
				raldabex.errorLog(msg + " [" + serverName + "]");
				break;
			case SECURITY:
				raldabex.securityLog(serverName + " - " + msg);
				break;
			}
		}

		private enum Mode {
			LOG, EVENT, VERBOSE, ERROR, SECURITY
		}
	}
	
	public static final String WebObjects[] = {
			"tempmini",
	};

	/**
	 * This is a relative path, so the file is resolved against the process working directory.
	 */
	private static final String INI_FILE = "gkbus.ini";

	private String serverName;

	/**
	 * This server's command queue, picked from Configuration by index in monitor. Only the monitor
	 * thread drains it, both in the main loop and between reads in polling.
	 */
	private ArrayBlockingQueue<String> ioqtx;

	private String commPort;

	/**
	 * Set by the gui option. When it is false, uiSet does nothing, keypad ignores its input and
	 * the server is not registered with PluginsWrapper.
	 */
	private boolean guiSupport = true;
	/**
	 * Chooses between evented and non-evented writes in ioWrite. The startupevents option only
	 * affects the ini load and the first poll, because monitor sets this back to true once that
	 * poll succeeds.
	 */
	private boolean genEvents = true;
	/**
	 * Seconds the main loop waits on the command queue before it starts a poll cycle; options
	 * below 1 are rejected.
	 */
	private int pollinterval = 20;

	/**
	 * Item codes sent little-endian in bytes 2 and 3 of each frame. The first group is read from
	 * address 0x80 and the kpm codes from each KPM20 address. The ts codes are only a low byte,
	 * which writeTermostatRequest and writeTermostatCommand combine with a sub-address.
	 */
	private static final int item_season = 0x7241;
	private static final int item_ext_temp = 0x62;
	private static final int item_t1_winter = 0x5222;
	private static final int item_t2_winter = 0x5223;
	private static final int item_lim_winter = 0x5224;
	private static final int item_set_winter = 0x7242;
	private static final int item_set_summer = 0x7243;
	private static final int item_kpm_in_temp = 0x09;
	private static final int item_kpm_out_temp = 0x0A;
	private static final int item_kpm_pump_status = 0x0D;
	private static final int item_kpm_valve_pos = 0x12;
	private static final int item_kpm_setpoint = 0x1A;

	private static final int item_ts_temp = 0x01;
	private static final int item_ts_setpoint = 0x03;
	private static final int item_ts_status = 0x06;
	private static final int item_ts_humidity = 0x16;
	private static final int item_ts_mode = 0x06;

	/**
	 * Starting at -99999 makes the first successful read differ from the cache, so every value is
	 * published once.
	 */
	private int season = -99999;
	private int external_temp = -99999;
	private int t1_winter = -99999;
	private int t2_winter = -99999;
	private int lim_winter = -99999;
	private int set_winter = -99999;
	private int set_summer = -99999;

	/**
	 * KPM20 units keyed by bus address, filled only by loadIniFile. keypadCmds maps a UI name such
	 * as "k3.2.setpoint.temp" to its pending debounced keypad command.
	 */
	private HashMap<Integer, KPM20> kpm20s = new HashMap<Integer, KPM20>();
	private HashMap<String, IOCommandSet> keypadCmds = new HashMap<String, IOCommandSet>();

	/**
	 * A one-shot thread that waits two seconds and then sends a keypad value through
	 * SystemState.ioSet. A newer press interrupts it and takes over its value, so a burst of
	 * presses sends only the final result.
	 */
	private class IOCommandSet extends Thread {

		final String value;
		final String name;

		public IOCommandSet(final String name, final String value) {
			this.name = name;
			this.value = value;
			// The thread starts inside the constructor, so keypad stores the reference in
			// keypadCmds only after the thread is already running.
			start();
		}

		@Override
		public void run() {
			try {
				// An interrupt during this sleep throws InterruptedException, which skips the send
				// entirely.
				sleep(2000);
				// The entry is removed before sending, so a press after this point reads its
				// starting value from the UI again instead of from this thread.
				keypadCmds.remove(name);
				SystemState.ioSet(serverName + "." + name, value);
				// A name like "k3.2.setpoint.temp" gives addr 3, sub_addr 2 and func
				// "setpoint.temp". Resetting the cached thermostat value to -9999 makes the next
				// poll republish the device value even if it is unchanged, which overwrites the
				// value keypad showed in advance. Parse errors and unknown addresses end up in the
				// catch and are ignored.
				if (name.startsWith("k")) {
					int dot = name.indexOf('.');
					final int addr = Integer.parseInt(name.substring(1, dot));
					String func = name.substring(dot + 1);
					dot = func.indexOf('.');
					final int sub_addr = Integer.parseInt(func.substring(0, dot));
					func = func.substring(dot + 1);
					if (func.equals("setpoint.temp")) {
						kpm20s.get(addr).k483s.get(sub_addr).ts_setPoint = -9999;
					} else if (func.equals("mode")) {
						kpm20s.get(addr).k483s.get(sub_addr).ts_mode = -9999;
					}
				}
			} catch (final InterruptedException e) {
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Runs on the caller's thread for the whole life of the server. It parses options, fires the
	 * startup events, loads the ini file and requires one successful poll before it marks the
	 * server initialized. It then loops until me.quit is set, and finally marks the server
	 * offline.
	 */
	void monitor(final int ioIndex, final ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		// Options are comma-separated key=value pairs, and a bare key means true. For example,
		// "gui=false,pollinterval=5" turns the GUI off and polls about every five seconds; unknown
		// keys are ignored.
		final String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i = 0; i < options.length; i++) {
			final String[] pair = options[i].split("=");
			if (pair.length >= 1) {
				final String param = pair[0].trim().toLowerCase();
				final String value = pair.length == 1 ? "true" : pair[1].trim().toLowerCase();
				if (param.equalsIgnoreCase("gui")) {
					if (value.equalsIgnoreCase("true"))
						guiSupport = true;
					else if (value.equalsIgnoreCase("false"))
						guiSupport = false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName
								+ "] - gui ignored");
				} else if (param.equalsIgnoreCase("startupevents")) {
					if (value.equalsIgnoreCase("true"))
						genEvents = true;
					else if (value.equalsIgnoreCase("false"))
						genEvents = false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName
								+ "] - startupevents ignored");
				} else if (param.equalsIgnoreCase("pollinterval")) {
					try {
						final int itvl = Integer.parseInt(value);
						// Values below 1 are routed to the same format-error log as non-numbers,
						// and the old interval is kept.
						if (itvl < 1)
							throw new Exception();
						pollinterval = itvl;
					} catch (final Exception e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName
								+ "] - pollinterval ignored");
					}
				}
			}
		}
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (final Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("
					+ ioIndex + ") - " + e);
		}
		// Index 0 fires the plain IOSTART event and other indexes fire IOSTART followed by the
		// index. IOSTART followed by the server name is always fired as well.
		if (ioIndex > 0)
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		if (guiSupport)
			PluginsWrapper.register(serverName, 45, this);
		try {
			me.heartbeat = System.currentTimeMillis();
			uiSet("connection.label.offline", "visible", "true");
			uiSet("connection.label.online", "visible", "false");
			// The ini file must be loaded before the label loop and the first poll, because both
			// of them iterate kpm20s.
			loadIniFile();
			for (final KPM20 k : kpm20s.values()) {
				for (final KPM20.K483 t : k.k483s.values()) {
					uiSet(t.sub_prefix + "fan.group", "visible", "false");
					uiSet(t.sub_prefix + "status.label.heating", "visible", "false");
				}
			}
			// The first poll must read at least one item. Otherwise the catch below sets quit, the
			// main loop is skipped and the server goes straight to the offline state.
			if (!polling(me))
				throw new Exception("first polling failed");
			SystemState.ioServersInitializedSet(ioIndex, true);
			ioWrite(true, "connection", "online");
			uiSet("connection.label.offline", "visible", "false");
			uiSet("connection.label.online", "visible", "true");
			// From here on every change fires events, whatever the startupevents option said.
			genEvents = true;
		} catch (final Exception e) {
			Logger.log(Logger.Mode.ERROR, "ioMonitor - Initializzation error - "
					+ e.getLocalizedMessage(), serverName);
			me.quit = true;
		}
		me.heartbeat = System.currentTimeMillis();
		String cmd = null;
		try {
			while (!me.quit) {
				// The loop waits up to pollinterval seconds for a first command, then drains the
				// rest without waiting. A poll cycle runs after every wait whether or not a
				// command came, so devices are read at least once per interval plus the cycle
				// time.
				if ((cmd = ioqtx.poll(pollinterval, TimeUnit.SECONDS)) != null)
					do {
						processCommand(cmd);
					} while ((cmd = ioqtx.poll()) != null);
				// The heartbeat only moves when at least one read in the cycle succeeded. Any
				// exception that escapes polling or processCommand ends the loop.
				if (polling(me))
					me.heartbeat = System.currentTimeMillis();
			}
		} catch (final Exception e) {
			Logger.log(Logger.Mode.ERROR,
					"ioMonitor - Exception - " + e.getLocalizedMessage(), serverName);
		}
		// Teardown runs on every exit path, including a failed start.
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		ioWrite(true, "connection", "offline");
		uiSet("connection.label.offline", "visible", "true");
		uiSet("connection.label.online", "visible", "false");
	}

	/**
	 * Reads lines of the form "<server>.k<addr>.<sub>=<name>". With server "gk", the line
	 * "gk.k3.2=Kitchen" creates KPM20 3 if needed and adds K483 2 named "Kitchen".
	 */
	private void loadIniFile() throws Exception {
		Logger.log(Logger.Mode.EVENT, "ioMonitor - loading '" + INI_FILE + "'", serverName);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(INI_FILE)));
			String line;
			int l = 1;
			while ((line = br.readLine()) != null) {
				try {
					line = line.trim();
					// The prefix match ignores case, and lines for other servers or without the
					// ".k" part are skipped.
					if (line.toLowerCase().startsWith(serverName.toLowerCase() + ".k")) {
						final String[] id_name = line.split("=");
						// Skipping serverName.length() + 2 characters drops the server name, the
						// dot and the "k", leaving "3.2" to split on the dot.
						final String[] addr_saddr = id_name[0].trim().substring(
								serverName.length() + 2).split("\\.");
						final int addr = Integer.parseInt(addr_saddr[0]);
						final int sub_addr = Integer.parseInt(addr_saddr[1]);
						String name = null;
						// A line without "=" gives a null name, and then no name is published for
						// that thermostat.
						if (id_name.length > 1)
							name = id_name[1].trim();
						KPM20 kpm = kpm20s.get(addr);
						if (kpm == null) {
							kpm = new KPM20(addr);
							kpm20s.put(addr, kpm);
						}
						// A repeated sub-address replaces the earlier K483. The K483 constructor
						// publishes the name at once, using the current genEvents.
						kpm.addK483(sub_addr, name);
					}
				} catch (final Exception e) {
					// Any parse error aborts the whole load with a 1-based line number, which
					// makes monitor fail initialization.
					throw new Exception("error in '" + INI_FILE + "', line " + l + ": "
							+ e.getMessage());
				}
				l++;
			}
		} finally {
			try {
				br.close();
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Reads the seven central items in a fixed order, then each KPM20 followed by its K483
	 * thermostats. Between reads it checks quit and runs at most one queued command. Each item
	 * catches only IOException, so other exceptions, such as non-retryable error replies,
	 * propagate to monitor.
	 */
	private boolean polling(final ioMonitor me) throws Exception {
		boolean ok = false;
		byte[] resp;
		try {
			resp = writeRequest(0x80, item_season);
			// Only bit 0 counts: 0 means summer and any other value means winter. The
			// per-thermostat mode labels are switched together with the season labels.
			final int newSeason = resp[0] & 0x01;
			if (season != newSeason) {
				season = newSeason;
				if (newSeason == 0) {
					ioWrite(genEvents, "season", "summer");
					uiSet("season.label.summer", "visible", "true");
					uiSet("season.label.winter", "visible", "false");
					for (final KPM20 k : kpm20s.values()) {
						for (final KPM20.K483 t : k.k483s.values()) {
							uiSet(t.sub_prefix + "mode.label.summer", "visible", "true");
							uiSet(t.sub_prefix + "mode.label.winter", "visible", "false");
						}
					}
				} else {
					ioWrite(genEvents, "season", "winter");
					uiSet("season.label.summer", "visible", "false");
					uiSet("season.label.winter", "visible", "true");
					for (final KPM20 k : kpm20s.values()) {
						for (final KPM20.K483 t : k.k483s.values()) {
							uiSet(t.sub_prefix + "mode.label.summer", "visible", "false");
							uiSet(t.sub_prefix + "mode.label.winter", "visible", "true");
						}
					}
				}
			}
			ok = true;
		} catch (final IOException e) {
			Logger.log(Logger.Mode.VERBOSE,
					"ioMonitor - polling error (1): " + e.getLocalizedMessage(), serverName);
		}
		if (me.quit)
			return false;
		// ioqtx.poll() returns null when the queue is empty, and processCommand treats null as a
		// no-op.
		processCommand(ioqtx.poll());
		try {
			resp = writeRequest(0x80, item_ext_temp);
			// For example, reply bytes {0x60, 0x55} decode to 21.5, which is stored as 215 and
			// shown as "21.5 &deg;C". Publishing only on change keeps steady readings from raising
			// events.
			final int temp = Math.round(bytesToFloat(resp) * 10);
			if (external_temp != temp) {
				external_temp = temp;
				ioWrite(genEvents, "ext.temp", Integer.toString(temp));
				uiSet("ext.temp", "value",
						String.format("%.1f", ((float) temp) / 10) + " &deg;C");
			}
			ok = true;
		} catch (final IOException e) {
			Logger.log(Logger.Mode.VERBOSE,
					"ioMonitor - polling error (2): " + e.getLocalizedMessage(), serverName);
		}
		if (me.quit)
			return false;
		processCommand(ioqtx.poll());
		try {
			resp = writeRequest(0x80, item_t1_winter);
			final int temp = Math.round(bytesToFloat(resp) * 10);
			if (t1_winter != temp) {
				t1_winter = temp;
				ioWrite(genEvents, "t1.winter", Integer.toString(temp));
				uiSet("t1.winter", "value",
						String.format("%.1f", ((float) temp) / 10) + " &deg;C");
			}
			ok = true;
		} catch (final IOException e) {
			Logger.log(Logger.Mode.VERBOSE,
					"ioMonitor - polling error (3): " + e.getLocalizedMessage(), serverName);
		}
		if (me.quit)
			return false;
		processCommand(ioqtx.poll());
		try {
			resp = writeRequest(0x80, item_t2_winter);
			final int temp = Math.round(bytesToFloat(resp) * 10);
			if (t2_winter != temp) {
				t2_winter = temp;
				ioWrite(genEvents, "t2.winter", Integer.toString(temp));
				uiSet("t2.winter", "value",
						String.format("%.1f", ((float) temp) / 10) + " &deg;C");
			}
			ok = true;
		} catch (final IOException e) {
			Logger.log(Logger.Mode.VERBOSE,
					"ioMonitor - polling error (4): " + e.getLocalizedMessage(), serverName);
		}
		if (me.quit)
			return false;
		processCommand(ioqtx.poll());
		try {
			resp = writeRequest(0x80, item_lim_winter);
			final int temp = Math.round(bytesToFloat(resp) * 10);
			if (lim_winter != temp) {
				lim_winter = temp;
				ioWrite(genEvents, "lim.winter", Integer.toString(temp));
				uiSet("lim.winter", "value",
						String.format("%.1f", ((float) temp) / 10) + " &deg;C");
			}
			ok = true;
		} catch (final IOException e) {
			Logger.log(Logger.Mode.VERBOSE,
					"ioMonitor - polling error (5): " + e.getLocalizedMessage(), serverName);
		}
		if (me.quit)
			return false;
		processCommand(ioqtx.poll());
		try {
			resp = writeRequest(0x80, item_set_winter);
			final int temp = Math.round(bytesToFloat(resp) * 10);
			if (set_winter != temp) {
				set_winter = temp;
				ioWrite(genEvents, "setpoint.winter", Integer.toString(temp));
				uiSet("setpoint.winter", "value",
						String.format("%.1f", ((float) temp) / 10) + " &deg;C");
			}
			ok = true;
		} catch (final IOException e) {
			Logger.log(Logger.Mode.VERBOSE,
					"ioMonitor - polling error (6): " + e.getLocalizedMessage(), serverName);
		}
		if (me.quit)
			return false;
		processCommand(ioqtx.poll());
		try {
			resp = writeRequest(0x80, item_set_summer);
			final int temp = Math.round(bytesToFloat(resp) * 10);
			if (set_summer != temp) {
				set_summer = temp;
				ioWrite(genEvents, "setpoint.summer", Integer.toString(temp));
				uiSet("setpoint.summer", "value",
						String.format("%.1f", ((float) temp) / 10) + " &deg;C");
			}
			ok = true;
		} catch (final IOException e) {
			Logger.log(Logger.Mode.VERBOSE,
					"ioMonitor - polling error (7): " + e.getLocalizedMessage(), serverName);
		}
		if (me.quit)
			return false;
		processCommand(ioqtx.poll());
		// One successful item in any unit or thermostat is enough to make the cycle count as ok.
		for (final KPM20 kpm : kpm20s.values()) {
			if (kpm.poll())
				ok = true;
			if (me.quit)
				return false;
			processCommand(ioqtx.poll());
			for (final KPM20.K483 ts : kpm.k483s.values()) {
				if (ts.poll())
					ok = true;
				if (me.quit)
					return false;
				processCommand(ioqtx.poll());
			}
		}
		// Returns true if any single read in the cycle succeeded, and false when every read failed
		// or quit was seen.
		return ok;
	}

	/**
	 * Handles "name=value" commands, case-insensitive after lowercasing. Names starting with k
	 * address one thermostat, as in "k3.2.mode=com", and other names address central items or all
	 * thermostats. Values for temperatures are in tenths, and every failure is logged instead of
	 * thrown.
	 */
	private void processCommand(String cmd) {
		if (cmd == null)
			return;
		Logger.log(Logger.Mode.EVENT, "commandExecutor - processing command: " + cmd, serverName);
		cmd = cmd.toLowerCase();
		try {
			// Without "=", reading func_val[1] throws, which is caught and logged below.
			final String[] func_val = cmd.split("=");
			String func = func_val[0];
			final String val = func_val[1];
			// For example, "k3.2.setpoint.temp=215" parses to addr 3, sub_addr 2 and func
			// "setpoint.temp". A missing dot gives indexOf -1 and a substring exception, which is
			// also logged.
			if (func.startsWith("k")) {
				int dot = func.indexOf('.');
				int addr;
				int sub_addr;
				try {
					addr = Integer.parseInt(func.substring(1, dot));
				} catch (final NumberFormatException e) {
					throw new Exception("unknown function");
				}
				func = func.substring(dot + 1);
				dot = func.indexOf('.');
				try {
					sub_addr = Integer.parseInt(func.substring(0, dot));
				} catch (final NumberFormatException e) {
					throw new Exception("unknown function");
				}
				func = func.substring(dot + 1);
				if (func.equals("setpoint.temp")) {
					// Tenths convert to degrees, so 215 becomes 21.5.
					final float temp = ((float) Integer.parseInt(val)) / 10;
					final KPM20 kpm20 = kpm20s.get(addr);
					if (kpm20 == null)
						throw new Exception("Illegal KPM20 address: " + addr);
					final KPM20.K483 k483 = kpm20.k483s.get(sub_addr);
					if (k483 == null)
						throw new Exception("Illegal K483 sub-address: " + sub_addr);
					k483.writeSetpoint(temp);
				} else if (func.equals("mode")) {
					final KPM20 kpm20 = kpm20s.get(addr);
					if (kpm20 == null)
						throw new Exception("Illegal KPM20 address: " + addr);
					final KPM20.K483 k483 = kpm20.k483s.get(sub_addr);
					if (k483 == null)
						throw new Exception("Illegal K483 sub-address: " + sub_addr);
					k483.writeMode(val);
				} else
					throw new Exception("unknown function");
			} else {
				// Without the k prefix, setpoint.temp and mode are written to every configured
				// thermostat in turn, and each write is followed by a poll of that thermostat.
				if (func.equals("setpoint.temp")) {
					final float temp = ((float) Integer.parseInt(val)) / 10;
					for (final KPM20 kpm20 : kpm20s.values())
						for (final KPM20.K483 k483 : kpm20.k483s.values())
							k483.writeSetpoint(temp);
				} else if (func.equals("mode")) {
					for (final KPM20 kpm20 : kpm20s.values())
						for (final KPM20.K483 k483 : kpm20.k483s.values())
							k483.writeMode(val);
				} else if (func.equals("season")) {
					if (val.equals("summer"))
						writeConfigCommand(item_season, new byte[] { 0 });
					else if (val.equals("winter"))
						writeConfigCommand(item_season, new byte[] { 1 });
					else
						throw new Exception("illegal value");
				} else if (func.equals("t1.winter")) {
					final float temp = ((float) Integer.parseInt(val)) / 10;
					writeConfigCommand(item_t1_winter, floatToBytes(temp));
				} else if (func.equals("t2.winter")) {
					final float temp = ((float) Integer.parseInt(val)) / 10;
					writeConfigCommand(item_t2_winter, floatToBytes(temp));
				} else if (func.equals("lim.winter")) {
					final float temp = ((float) Integer.parseInt(val)) / 10;
					writeConfigCommand(item_lim_winter, floatToBytes(temp));
				} else if (func.startsWith("setpoint.")) {
					final float temp = ((float) Integer.parseInt(val)) / 10;
					if (func.endsWith("winter"))
						writeConfigCommand(item_set_winter, floatToBytes(temp));
					else if (func.endsWith("summer"))
						writeConfigCommand(item_set_summer, floatToBytes(temp));
					else
						throw new Exception("unknown function");
				} else
					throw new Exception("unknown function");
			}
		} catch (final Exception e) {
			Logger.log(Logger.Mode.ERROR, "commandExecutor - error processing command '" + cmd
					+ "': " + e.getLocalizedMessage(), serverName);
		}
	}

	/**
	 * Sends three frames in order: item 0x03 with 0x01, the item itself, then item 0x03 with 0x02.
	 * If the middle write throws, the last frame is not sent.
	 */
	private void writeConfigCommand(final int item, final byte[] data) throws Exception {
		writeCommand2(0x80, 0x03, new byte[] { 0x01 });
		writeCommand(0x80, item, data);
		writeCommand2(0x80, 0x03, new byte[] { 0x02 });
	}

	/**
	 * Has the same layout as writeCommand but uses command byte 0xC5. A one-byte payload gives a
	 * 5-byte block before framing.
	 */
	private void writeCommand2(final int addr, int item, final byte[] data) throws Exception {
		final byte[] block = new byte[4 + data.length];
		block[0] = (byte) addr;
		block[1] = (byte) 0xC5;
		block[2] = (byte) item;
		block[3] = (byte) (item >>> 8);
		System.arraycopy(data, 0, block, 4, data.length);
		write(block);
	}

	private void writeTermostatCommand(final int addr, final int sub_addr, int item,
			final byte[] data) throws Exception {
		// The low byte keeps the item, and the high byte is sub_addr + 8. For example,
		// item_ts_setpoint 0x03 at sub-address 2 becomes 0x0A03.
		item = (item & 0xFF) + ((sub_addr + 8) << 8);
		writeCommand(addr, item, data);
	}

	/**
	 * The block is address, command byte 0xC4, then item low and high bytes, followed by the raw
	 * payload.
	 */
	private void writeCommand(final int addr, int item, final byte[] data) throws Exception {
		final byte[] block = new byte[4 + data.length];
		block[0] = (byte) addr;
		block[1] = (byte) 0xC4;
		block[2] = (byte) item;
		block[3] = (byte) (item >>> 8);
		System.arraycopy(data, 0, block, 4, data.length);
		write(block);
	}

	private byte[] writeTermostatRequest(final int addr, final int sub_addr, int item)
			throws Exception {
		item = (item & 0xFF) + ((sub_addr + 8) << 8);
		return writeRequest(addr, item);
	}

	/**
	 * The request has no payload, and the decoded reply data without BCC bytes is returned to the
	 * caller.
	 */
	private byte[] writeRequest(final int addr, int item) throws Exception {
		final byte[] block = new byte[4];
		block[0] = (byte) addr;
		block[1] = (byte) 0x84;
		block[2] = (byte) item;
		block[3] = (byte) (item >>> 8);
		return write(block);
	}

	/**
	 * Builds the block plus its two BCC bytes, converts that to uppercase hex ASCII, appends a
	 * two-character sum, then wraps it in '>' and CR. For example, the 4-byte item_season request
	 * becomes 6 bytes, then 12 characters, then 14, and finally a 16-byte packet.
	 */
	private byte[] write(byte[] block) throws Exception {
		block = addChecksum(bytesToAscii(addBCC(block)));
		byte[] pack = new byte[block.length + 2];
		pack[0] = '>';
		pack[pack.length - 1] = 0xD;
		for (int i = 0; i < block.length; i++)
			pack[i + 1] = block[i];
		// The packet is tried up to six times, 500 ms apart. Only IOException is retried, and on
		// the sixth failure it is rethrown.
		int attempt = 0;
		do {
			attempt++;
			try {
				util.readComm(commPort, 0); // reset buffer
				if (util.writeCommBytes(commPort, pack) != pack.length)
					throw new IOException("write comm error");
				// The reply is read inside the same attempt, so a checksum or BCC error in the
				// reply also causes a resend.
				return read();
			} catch (final IOException e) {
				if (attempt > 5)
					throw e;
				else {
					Logger.log(Logger.Mode.VERBOSE,
							"error writing command (" + e.getLocalizedMessage()
									+ "). Retrying...", serverName);
					Thread.sleep(500);
				}
			}
		} while (true);
	}

	/**
	 * Collects bytes one at a time up to CR, then checks the marker byte. An error marker is
	 * decoded into an exception, and an ack is validated by checksum and BCC before its data bytes
	 * are returned.
	 */
	private byte[] read() throws Exception {
		// The 124-byte cap turns an endless or garbled reply into an IOException, which write
		// retries.
		final ByteBuffer resp = ByteBuffer.allocate(124);
		byte[] b = null;
		do {
			b = util.readCommBytes(commPort, 1);
			if (b == null)
				throw new IOException("read comm error: null");
			if (b.length != 1)
				throw new IOException("read comm error: length " + b.length);
			try {
				resp.put(b[0]);
			} catch (final BufferOverflowException e) {
				throw new IOException("received message exceeded maximum length");
			}
		} while (b[0] != 0xD);
		// Moving the position back drops the CR, so position() now counts only the marker and the
		// hex text.
		resp.position(resp.position() - 1);
		byte ack = resp.get(0);
		if (ack == 0x4E) { // error response
			// The error code is the first hex pair after the marker. err[0] is a signed byte, so
			// codes of 0x80 and above appear as negative cases. The codes thrown as plain
			// Exception are not retried by write, while -126 and unknown codes are IOExceptions
			// and are retried.
			byte[] err = asciiToBytes(resp, 1);
			switch (err[0]) {
			case 1:
				throw new Exception("error response: not existing command code");
			case -127:
				throw new Exception("error response: not existing item");
			case -125:
				throw new Exception("error response: not programmable item");
			case -128:
				throw new Exception("error response: data not matching the item type");
			case -126:
				throw new IOException(
						"error response: temporarily impossible to access the EEPROM memory");
			default:
				throw new IOException("error response: unknown error (" + (err[0] & 0xFF) + ")");
			}
		} else if (ack == 0x41) { // ack response
			// A bare ack with no payload answers the write commands and is returned as {0x41}.
			if (resp.position() < 2)
				return new byte[] { 0x41 };
			if (!checkSum(resp, 1))
				throw new IOException("response checksum error");
			// The two checksum characters are excluded before hex decoding, so only data and BCC
			// bytes are decoded.
			resp.position(resp.position() - 2);
			final byte[] bytes = asciiToBytes(resp, 1);
			if (!checkBCC(bytes))
				throw new IOException("response BCC error");
			// The two trailing BCC bytes are dropped. A reply of 2 data bytes arrives as 4 decoded
			// bytes.
			final byte[] data = new byte[bytes.length - 2];
			for (int i = 0; i < data.length; i++)
				data[i] = bytes[i];
			return data;
		} else
			throw new IOException("error ack response");
	}

	/**
	 * The value is little-endian: byte 0 is the low half.
	 */
	private float bytesToFloat(final byte[] bytes) {
		final int data = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
		return bitsToFloat(data);
	}

	/**
	 * Bits 0 to 10 hold the fraction, bit 11 the sign and bits 12 to 15 the exponent, with value =
	 * sign * 2^exp * fraction / 2048. For example, 0x5560 has fraction 1376 and exp 5, giving 32 *
	 * 1376 / 2048 = 21.5.
	 */
	private float bitsToFloat(final int bits) {
		final int fraction = bits & 0x7FF;
		// A zero fraction gives zero whatever the sign and exponent bits hold.
		if (fraction == 0) // optimization
			return 0;
		final int sign = ((bits >>> 11) & 1) == 0 ? 1 : -1;
		final int exp = (bits >>> 12) & 0xF;
		final float val = (float) (sign * Math.pow(2, exp) * fraction * Math.pow(2, -11));
		return val;
	}

	private byte[] floatToBytes(final float value) {
		final int bits = floatToBits(value);
		final byte[] bytes = new byte[2];
		bytes[0] = (byte) bits;
		bytes[1] = (byte) (bits >>> 8);
		return bytes;
	}

	/**
	 * Encodes the inverse of bitsToFloat. For 21.5, the integer part is 21 (5 bits), so exp is 5
	 * and six fraction bits are shifted in. That gives 1376 (0x560), and with exp << 12 the result
	 * is 0x5560.
	 */
	private int floatToBits(float value) {
		if (value == 0.0F)
			return 0;
		int sign = 0;
		if (value < 0.0F) {
			sign = 1;
			value *= -1f;
		}
		int bits = (int) value;
		float fractional = value - (float) bits;
		// exp is the bit length of the integer part. Values below 1 give exp 0, so all 11 fraction
		// bits come from the fractional part.
		final int exp = (32 - Integer.numberOfLeadingZeros(bits));
		// An integer part of 32768 or more needs an exponent above 15, so the value is clamped to
		// the largest magnitude with its sign.
		if (exp > 15) { // overflow
			if (sign == 0)
				return 0xF7FF;
			else
				return 0xFFFF;
		}
		final int shift = 11 - exp;
		if (shift > 0) {
			for (int i = 0; i < shift; i++) {
				fractional *= 2f;
				final int bit = (int) fractional;
				fractional -= (float) bit;
				bits = (bits << 1) | bit;
			}
		} else
			bits = bits >>> (-shift);
		bits |= (sign << 11);
		bits |= (exp << 12);
		return bits;
	}

	/**
	 * Recomputes addBCC over all but the last two bytes and compares the result with those two
	 * bytes.
	 */
	private boolean checkBCC(final byte[] bytes) {
		int s1 = 0, s2 = 0;
		for (int i = 0; i < bytes.length - 2; i++) {
			s1 += bytes[i] & 0xFF;
			if (s1 >= 0x100)
				s1 -= 0xFF;
			s2 += s1;
			if (s2 >= 0x100)
				s2 -= 0xFF;
		}
		int sum = s1 + s2;
		if (sum >= 0x100)
			sum -= 0xFF;
		final byte bcc1 = (byte) ~sum;
		final byte bcc2 = (byte) s2;
		if (bytes[bytes.length - 2] == bcc1 && bytes[bytes.length - 1] == bcc2)
			return true;
		return false;
	}

	/**
	 * Keeps two running sums reduced by subtracting 0xFF whenever they reach 0x100. It appends the
	 * complement of s1 + s2 and then s2, so the block grows by two bytes.
	 */
	private byte[] addBCC(final byte[] block) {
		int s1 = 0, s2 = 0;
		final byte[] ret = new byte[block.length + 2];
		for (int i = 0; i < block.length; i++) {
			ret[i] = block[i];
			s1 += block[i] & 0xFF;
			if (s1 >= 0x100)
				s1 -= 0xFF;
			s2 += s1;
			if (s2 >= 0x100)
				s2 -= 0xFF;
		}
		int sum = s1 + s2;
		if (sum >= 0x100)
			sum -= 0xFF;
		final byte bcc1 = (byte) ~sum;
		final byte bcc2 = (byte) s2;
		ret[ret.length - 2] = bcc1;
		ret[ret.length - 1] = bcc2;
		return ret;
	}

	/**
	 * Adds the ASCII bytes from offset up to the last two with byte wrap-around, then compares the
	 * sum with the two hex characters at the end.
	 */
	private boolean checkSum(final ByteBuffer resp, final int offset) {
		byte[] sum = new byte[1];
		for (int i = offset; i < resp.position() - 2; i++)
			sum[0] += resp.get(i);
		final byte[] asciiSum = bytesToAscii(sum);
		if (resp.get(resp.position() - 2) == asciiSum[0]
				&& resp.get(resp.position() - 1) == asciiSum[1])
			return true;
		return false;
	}

	/**
	 * Unlike checkSum, this covers every byte of the block, because the leading '>' is added only
	 * afterwards.
	 */
	private byte[] addChecksum(final byte[] block) {
		final byte[] ret = new byte[block.length + 2];
		byte[] sum = new byte[1];
		for (int i = 0; i < block.length; i++) {
			sum[0] += block[i];
			ret[i] = block[i];
		}
		final byte[] asciiSum = bytesToAscii(sum);
		ret[ret.length - 2] = asciiSum[0];
		ret[ret.length - 1] = asciiSum[1];
		return ret;
	}

	/**
	 * Decodes hex character pairs from offset up to the buffer position. An odd trailing character
	 * is dropped by the integer division.
	 */
	private byte[] asciiToBytes(final ByteBuffer ascii, final int offset) {
		final byte[] bytes = new byte[(ascii.position() - offset) / 2];
		for (int i = 0; i < bytes.length; i++) {
			final char high = (char) (ascii.get(i * 2 + offset) & 0xFF);
			final char low = (char) (ascii.get(i * 2 + 1 + offset) & 0xFF);
			final String hex = "" + high + low;
			bytes[i] = (byte) Integer.parseInt(hex, 16);
		}
		return bytes;
	}

	/**
	 * Each byte becomes two uppercase hex characters, high nibble first, so {0x5A, 0x0F} becomes
	 * "5A0F".
	 */
	private byte[] bytesToAscii(final byte[] bytes) {
		final byte[] ascii = new byte[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			ascii[i * 2] = (byte) Integer.toHexString((bytes[i] >>> 4) & 0xF).toUpperCase()
					.charAt(0);
			ascii[i * 2 + 1] = (byte) Integer.toHexString((bytes[i]) & 0xF).toUpperCase().charAt(0);
		}
		return ascii;
	}

	/**
	 * The id is a UI name plus a final action segment, such as "k3.2.setpoint.temp.up". Returns ""
	 * when the press is handled or the GUI is off, and null when processing fails.
	 */
	public String keypad(final String id) {
		if (guiSupport) {
			Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id, serverName);
			try {
				final int val_idx = id.lastIndexOf('.');
				final String name = id.substring(0, val_idx);
				final String value = id.substring(val_idx + 1);

				if (name.endsWith(".setpoint.temp") && (value.equals("up") || value.equals("down"))) {
					int v;
					IOCommandSet cs = keypadCmds.get(name);
					if (cs == null) {
						// Without a pending command, the start value comes from the displayed
						// text, so "21.5 &deg;C" becomes 215.
						String vStr = uiGet(name, "value").replace("&deg;C", "").trim();
						v = (int) (Float.parseFloat(vStr) * 10);
					} else {
						cs.interrupt();
						v = Integer.parseInt(cs.value);
					}
					// Up snaps to the next multiple of 5 tenths and down to the previous one. 213
					// goes up to 215 and down to 210, and 215 goes to 220 and 210.
					if (value.equals("up"))
						v = ((v / 5) * 5) + 5;
					else
						v = (((v + 4) / 5) * 5) - 5;
					uiSet(name, "value", String.format("%.1f", ((float) v) / 10) + " &deg;C");
					// The new value is shown at once, while the device write waits for the
					// IOCommandSet delay.
					keypadCmds.put(name, new IOCommandSet(name, Integer.toString(v)));
				} else if (name.endsWith(".setpoint") && value.equals("mode")) {
					String v;
					// The button id ends in ".setpoint", but the pending command and the displayed
					// value use the ".mode" name, so "k3.2.setpoint" maps to "k3.2.mode".
					IOCommandSet cs = keypadCmds.get(name.replace(".setpoint", ".mode"));
					if (cs == null) {
						v = uiGet(name + ".mode", "value").toLowerCase();
					} else {
						cs.interrupt();
						v = cs.value;
					}
					// Each press steps through COM, OFF, NGT, STB and back to COM, and any
					// unexpected text restarts at COM.
					if (v.equals("com"))
						v = "off";
					else if (v.equals("off"))
						v = "ngt";
					else if (v.equals("ngt"))
						v = "stb";
					else
						v = "com";
					uiSet(name + ".mode", "value", v.toUpperCase());
					keypadCmds.put(name.replace(".setpoint", ".mode"), new IOCommandSet(name.replace(".setpoint", ".mode"), v));
				} else
					SystemState.ioSet(serverName + "." + name, value);
			} catch (final Exception e) {
				Logger.log(Logger.Mode.ERROR, "keypad - error processing command '" + id + "': "
						+ e.getLocalizedMessage(), serverName);
				return null;
			}
		}
		return "";
	}

	/**
	 * The name is prefixed with the server name, and event selects SystemState.ioWrite over
	 * ioWriteNoEvents.
	 */
	private void ioWrite(final boolean event, final String name, final String value) {
		if (event)
			SystemState.ioWrite(serverName + "." + name, value);
		else
			SystemState.ioWriteNoEvents(serverName + "." + name, value);
	}

	/**
	 * Does nothing when GUI support is off, so the polling code can call it unconditionally.
	 */
	private void uiSet(final String id, final String attr, final String value) {
		if (guiSupport)
			userBase.uiSet(serverName + "." + id, attr, value);
	}

	/**
	 * Unlike uiSet, this does not check guiSupport, and it is called only from keypad, which
	 * already checks it.
	 */
	private String uiGet(final String id, final String attr) {
		return userBase.uiGet(serverName + "." + id, attr);
	}

	/**
	 * One KPM20 unit on the bus, holding its last published readings and its K483 thermostats
	 * keyed by sub-address. The prefix "k<addr>." is the same form that processCommand parses.
	 */
	private class KPM20 {
		private final int addr;
		private final String prefix;
		/**
		 * The -9999 starting values make the first successful read publish.
		 */
		private int inTemp = -9999;
		private int outTemp = -9999;
		private int pumpStatus = -9999;
		private int setPoint = -9999;
		private int valvePos = -9999;

		private HashMap<Integer, K483> k483s = new HashMap<Integer, K483>();

		KPM20(final int addr) {
			this.addr = addr;
			prefix = "k" + addr + ".";
			k483s = new HashMap<Integer, K483>();
		}

		/**
		 * Reads five items and reports success if any of them answered. Only IOException is caught
		 * here, as in polling.
		 */
		public boolean poll() throws Exception {
			byte[] resp;
			boolean ok = false;
			try {
				resp = writeRequest(addr, item_kpm_in_temp);
				setInTemp(resp);
				ok = true;
			} catch (final IOException e) {
				Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
						+ " (1): " + e.getLocalizedMessage(), serverName);
			}
			try {
				resp = writeRequest(addr, item_kpm_out_temp);
				setOutTemp(resp);
				ok = true;
			} catch (final IOException e) {
				Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
						+ " (2): " + e.getLocalizedMessage(), serverName);
			}
			try {
				resp = writeRequest(addr, item_kpm_pump_status);
				setPumpStatus(resp);
				ok = true;
			} catch (final IOException e) {
				Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
						+ " (3): " + e.getLocalizedMessage(), serverName);
			}
			try {
				resp = writeRequest(addr, item_kpm_valve_pos);
				setValvePos(resp);
				ok = true;
			} catch (final IOException e) {
				Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
						+ " (4): " + e.getLocalizedMessage(), serverName);
			}
			try {
				resp = writeRequest(addr, item_kpm_setpoint);
				setSetPoint(resp);
				ok = true;
			} catch (final IOException e) {
				Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
						+ " (5): " + e.getLocalizedMessage(), serverName);
			}
			return ok;
		}

		void addK483(final int sub_addr, final String name) {
			k483s.put(sub_addr, new K483(sub_addr, name));
		}

		void setInTemp(final byte[] val) {
			final int v = Math.round(bytesToFloat(val) * 10);
			if (inTemp != v) {
				inTemp = v;
				ioWrite(genEvents, prefix + "in.temp", Integer.toString(v));
				uiSet(prefix + "in.temp", "value",
						String.format("%.1f", ((float) v) / 10) + " &deg;C");
			}
		}

		void setOutTemp(final byte[] val) {
			final int v = Math.round(bytesToFloat(val) * 10);
			if (outTemp != v) {
				outTemp = v;
				ioWrite(genEvents, prefix + "out.temp", Integer.toString(v));
				uiSet(prefix + "out.temp", "value",
						String.format("%.1f", ((float) v) / 10) + " &deg;C");
			}
		}

		void setSetPoint(final byte[] val) {
			final int v = Math.round(bytesToFloat(val) * 10);
			if (setPoint != v) {
				setPoint = v;
				ioWrite(genEvents, prefix + "setpoint.temp", Integer.toString(v));
				uiSet(prefix + "setpoint.temp", "value",
						String.format("%.1f", ((float) v) / 10) + " &deg;C");
			}
		}

		void setValvePos(final byte[] val) {
			// The valve position is rounded to a whole percent and is not scaled to tenths.
			final int v = Math.round(bytesToFloat(val));
			if (valvePos != v) {
				valvePos = v;
				ioWrite(genEvents, prefix + "valve", Integer.toString(v));
				uiSet(prefix + "valve", "value", v + "%");
			}
		}

		void setPumpStatus(final byte[] val) {
			// Only bit 0 of the reply's first byte is used for the pump state.
			final int v = (val[0] & 0x01);
			if (pumpStatus != v) {
				pumpStatus = v;
				if (v == 0) {
					ioWrite(genEvents, prefix + "pump", "0");
					uiSet(prefix + "pump.label.0", "visible", "true");
					uiSet(prefix + "pump.label.1", "visible", "false");
				} else {
					ioWrite(genEvents, prefix + "pump", "1");
					uiSet(prefix + "pump.label.0", "visible", "false");
					uiSet(prefix + "pump.label.1", "visible", "true");
				}
			}
		}

		/**
		 * One thermostat behind its KPM20. It reuses the enclosing unit's addr, and sub_prefix
		 * such as "k3.2." names its values and UI elements.
		 */
		private class K483 {
			private final int sub_addr;
			private final String sub_prefix;
			private int ts_temp = -9999;
			private int ts_setPoint = -9999;
			private int ts_humidity = -9999;
			private int ts_status = -9999;
			private int ts_mode = -9999;

			/**
			 * A configured name is published as soon as the thermostat is created, during ini
			 * loading.
			 */
			K483(final int addr, final String name) {
				sub_addr = addr;
				sub_prefix = prefix + sub_addr + ".";
				if (name != null) {
					ioWrite(genEvents, sub_prefix + "name", name);
					uiSet(sub_prefix + "name", "value", name);
				}
			}

			/**
			 * com, stb, ngt and off are sent as first bytes 2, 1, 0 and 3, which setMode maps back
			 * to the same names.
			 */
			public void writeMode(final String val) throws Exception {
				if (val.equals("com"))
					writeTermostatCommand(addr, sub_addr, item_ts_mode, new byte[] { 0x02, 0x00 });
				else if (val.equals("stb"))
					writeTermostatCommand(addr, sub_addr, item_ts_mode, new byte[] { 0x01, 0x00 });
				else if (val.equals("ngt"))
					writeTermostatCommand(addr, sub_addr, item_ts_mode, new byte[] { 0x00, 0x00 });
				else if (val.equals("off"))
					writeTermostatCommand(addr, sub_addr, item_ts_mode, new byte[] { 0x03, 0x00 });
				else
					throw new Exception("illegal value");
				// Polling right after the write publishes the device's new state without waiting
				// for the next cycle.
				poll();
			}

			public void writeSetpoint(final float temp) throws Exception {
				writeTermostatCommand(addr, sub_addr, item_ts_setpoint, floatToBytes(temp));
				poll();
			}

			public boolean poll() throws Exception {
				byte[] resp;
				boolean ok = false;
				try {
					resp = writeTermostatRequest(addr, sub_addr, item_ts_setpoint);
					setSetPoint(resp);
					ok = true;
				} catch (final IOException e) {
					Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
							+ ", K483 " + sub_addr + " (1): " + e.getLocalizedMessage(), serverName);
				}
				try {
					resp = writeTermostatRequest(addr, sub_addr, item_ts_mode);
					setMode(resp);
					ok = true;
				} catch (final IOException e) {
					Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
							+ ", K483 " + sub_addr + " (2): " + e.getLocalizedMessage(), serverName);
				}
				try {
					resp = writeTermostatRequest(addr, sub_addr, item_ts_status);
					setStatus(resp);
					ok = true;
				} catch (final IOException e) {
					Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
							+ ", K483 " + sub_addr + " (3): " + e.getLocalizedMessage(), serverName);
				}
				try {
					resp = writeTermostatRequest(addr, sub_addr, item_ts_temp);
					setTemp(resp);
					ok = true;
				} catch (final IOException e) {
					Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
							+ ", K483 " + sub_addr + " (4): " + e.getLocalizedMessage(), serverName);
				}
				try {
					resp = writeTermostatRequest(addr, sub_addr, item_ts_humidity);
					setHumidity(resp);
					ok = true;
				} catch (final IOException e) {
					Logger.log(Logger.Mode.VERBOSE, "ioMonitor - polling error KPM20 " + addr
							+ ", K483 " + sub_addr + " (5): " + e.getLocalizedMessage(), serverName);
				}
				return ok;
			}

			void setTemp(final byte[] val) {
				final int v = Math.round(bytesToFloat(val) * 10);
				if (ts_temp != v) {
					ts_temp = v;
					ioWrite(genEvents, sub_prefix + "temp", Integer.toString(v));
					uiSet(sub_prefix + "temp", "value", String.format("%.1f", ((float) v) / 10)
							+ " &deg;C");
				}
			}

			void setSetPoint(final byte[] val) {
				final int v = Math.round(bytesToFloat(val) * 10);
				if (ts_setPoint != v) {
					ts_setPoint = v;
					ioWrite(genEvents, sub_prefix + "setpoint.temp", Integer.toString(v));
					uiSet(sub_prefix + "setpoint.temp", "value",
							String.format("%.1f", ((float) v) / 10) + " &deg;C");
				}
			}

			void setHumidity(final byte[] val) {
				final int v = Math.round(bytesToFloat(val) * 10);
				if (ts_humidity != v) {
					ts_humidity = v;
					ioWrite(genEvents, sub_prefix + "humidity", Integer.toString(v));
					uiSet(sub_prefix + "humidity", "value",
							String.format("%.1f", ((float) v) / 10) + "%");
				}
			}

			void setStatus(final byte[] val) {
				// Bit 6 of the first byte drives both the relay labels and the cooling label.
				final int v = (val[0] >>> 6) & 0x01;
				if (ts_status != v) {
					ts_status = v;
					if (v == 0) {
						ioWrite(genEvents, sub_prefix + "relay", "0");
						uiSet(sub_prefix + "relay.label.0", "visible", "true");
						uiSet(sub_prefix + "relay.label.1", "visible", "false");
						uiSet(sub_prefix + "status.label.cooling", "visible", "false");
					} else {
						ioWrite(genEvents, sub_prefix + "relay", "1");
						uiSet(sub_prefix + "relay.label.0", "visible", "false");
						uiSet(sub_prefix + "relay.label.1", "visible", "true");
						uiSet(sub_prefix + "status.label.cooling", "visible", "true");
					}
				}
			}

			void setMode(final byte[] val) {
				// Only the low two bits are kept, so every reply maps to one of the four modes,
				// and 3 means off.
				final int v = val[0] & 0x03;
				if (ts_mode != v) {
					ts_mode = v;
					if (ts_mode == 2) {
						ioWrite(genEvents, sub_prefix + "mode", "com");
						uiSet(sub_prefix + "setpoint.mode", "value", "COM");
						uiSet(sub_prefix + "mode.label.com", "visible", "true");
						uiSet(sub_prefix + "mode.label.stb", "visible", "false");
						uiSet(sub_prefix + "mode.label.ngt", "visible", "false");
						uiSet(sub_prefix + "mode.label.off", "visible", "false");
					} else if (ts_mode == 1) {
						ioWrite(genEvents, sub_prefix + "mode", "stb");
						uiSet(sub_prefix + "setpoint.mode", "value", "STB");
						uiSet(sub_prefix + "mode.label.com", "visible", "false");
						uiSet(sub_prefix + "mode.label.stb", "visible", "true");
						uiSet(sub_prefix + "mode.label.ngt", "visible", "false");
						uiSet(sub_prefix + "mode.label.off", "visible", "false");
					} else if (ts_mode == 0) {
						ioWrite(genEvents, sub_prefix + "mode", "ngt");
						uiSet(sub_prefix + "setpoint.mode", "value", "NGT");
						uiSet(sub_prefix + "mode.label.com", "visible", "false");
						uiSet(sub_prefix + "mode.label.stb", "visible", "false");
						uiSet(sub_prefix + "mode.label.ngt", "visible", "true");
						uiSet(sub_prefix + "mode.label.off", "visible", "false");
					} else {
						ioWrite(genEvents, sub_prefix + "mode", "off");
						uiSet(sub_prefix + "setpoint.mode", "value", "OFF");
						uiSet(sub_prefix + "mode.label.com", "visible", "false");
						uiSet(sub_prefix + "mode.label.stb", "visible", "false");
						uiSet(sub_prefix + "mode.label.ngt", "visible", "false");
						uiSet(sub_prefix + "mode.label.off", "visible", "true");
					}
				}
			}
		}
	}
}
