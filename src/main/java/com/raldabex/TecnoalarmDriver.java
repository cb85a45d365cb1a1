package com.raldabex;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tecnoalarm panel through the TecnoOut protocol of TecnoOut.java (STX, user code, command, length, data, CRC-16; AES CFB over TCP).
 * The code does not show what the status bytes mean nor the action codes: status bytes are written as numbers (system status as hex);
 * commands: program disarm 0 / arm 1 / partial 2 / full 3, zone enable 0 / disable 1, output off 0 / on 1, or the number given.
 */
public class TecnoalarmDriver {
	static final String[] WebObjects = { "tecnoalarm" };
	/**
	 * The dispatcher wakes at least this often; monitor treats twice this without a heartbeat as a
	 * stall.
	 */
	private static final int COMMAND_DISPATCHER_HEARTBEAT = 30 * 1000;
	private static final int PANEL_LOG_QUEUE_SIZE = 4096;

	// CRC-16 (reflected polynomial 0xA001) table for TecnoOut: crc = (crc >>> 8) ^ crctable[(crc ^ b) & 0xff], from 0xffff
	public static int[] crctable = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xa001 : c >>> 1;
			crctable[i] = c;
		}
	}

	private TecnoOut driver;
	private String serverName;
	private ArrayBlockingQueue<String> ioqtx;
	private int zones = 20;
	private int programs = 4;
	private int outputs = 4;
	private int pollTime = 1000;
	private String userCodeDefault = null;
	private int logIndex = -1;
	/**
	 * Written by the dispatcher thread and read by monitor.
	 */
	private volatile long commandHeartbeat = System.currentTimeMillis();

	private class CommandDispatcher extends Thread {
		volatile boolean quit = false;

		public void run() {
			raldabex.messageLog("commandDispatcher - started [" + serverName + "]");
			try {
				while (!quit) {
					String cmd = ioqtx.poll(COMMAND_DISPATCHER_HEARTBEAT, TimeUnit.MILLISECONDS);
					commandHeartbeat = System.currentTimeMillis();
					if (cmd != null) commandExecutor(cmd);
				}
			} catch (Exception e) {
			}
			raldabex.messageLog("commandDispatcher - quit [" + serverName + "]");
		}

		// program.N = arm|disarm|partial|full[.code], zone.N = enable|disable[.code], out.N = on|off|1|0[.code]
		private void commandExecutor(String cmd) {
			try {
				int p = cmd.indexOf('=');
				// A command without '=' throws here and is logged as a command error.
				String name = cmd.substring(0, p).trim().toLowerCase();
				String value = cmd.substring(p + 1).trim().toLowerCase();
				int d = value.indexOf('.');
				String command = d > 0 ? value.substring(0, d) : value;
				// Text after the first dot of the value is the user code, e.g. "arm.1234"; without
				// it the "code" option is used, which may be null.
				String code = d > 0 ? value.substring(d + 1) : userCodeDefault;
				// The number after the first dot of the name, e.g. program.2 gives 2.
				int n = Integer.parseInt(name.substring(name.indexOf('.') + 1));
				boolean ok;
				if (name.startsWith("program.")) ok = driver.commandProgram(n, action(command, "disarm", "arm", "partial", "full"), code);
				else if (name.startsWith("zone.")) ok = driver.commandZone(n, action(command, "enable", "disable"), code);
				else if (name.startsWith("out.")) ok = driver.commandOutput(n, action(command, "off", "on"), code);
				else throw new Exception();
				if (!ok) raldabex.errorLog("TECNOALARM [" + serverName + "] - command refused: " + name + "=" + command);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - command error [" + serverName + "] : " + cmd);
			}
		}
	}

	private static int action(String command, String... words) {
		for (int i = 0; i < words.length; i++)
			if (words[i].equals(command)) return i;
		// A word returns its position, e.g. "partial" gives 2; anything else must be numeric or
		// the caller logs an error.
		return Integer.parseInt(command);
	}

	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		String commPort = Configuration.ioServersComm.elementAt(ioIndex);
		byte[] pass = null;
		for (String option : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			// Limit 2 keeps '=' inside a value; a bare option reads as "true", which numeric
			// options reject.
			String[] p = option.split("=", 2);
			String param = p[0].trim().toLowerCase();
			String value = p.length == 1 ? "true" : p[1].trim();
			try {
				if (param.equals("zones")) zones = Integer.parseInt(value);
				else if (param.equals("programs")) programs = Integer.parseInt(value);
				else if (param.equals("outputs")) outputs = Integer.parseInt(value);
				else if (param.equals("polltime")) pollTime = Integer.parseInt(value);
				else if (param.equals("code")) {
					// Only checks that the code is numeric; the text is kept so leading zeros
					// survive.
					Long.parseLong(value);
					userCodeDefault = value;
				} else if (param.equals("pass")) {
					pass = new byte[16];
					// Cut to 16 characters; each char keeps only its low 8 bits.
					for (int j = 0; j < pass.length && j < value.length(); j++) pass[j] = (byte) value.charAt(j);
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
			}
		}
		if (commPort != null) driver = new TecnoOut(serverName, commPort, userCodeDefault);
		else driver = new TecnoOut(serverName, Configuration.ioServersTCPAddress.elementAt(ioIndex), pass, userCodeDefault);
		PluginsWrapper.register(serverName, PluginsWrapper.TYPE_TECNOALARM, this);
		CommandDispatcher commandDispatcher = new CommandDispatcher();
		commandDispatcher.start();
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		boolean online = false;
		try {
			// A failed first connect ends the monitor without retry.
			if (driver.connect()) {
				int errors = 0;
				while (!me.quit) {
					me.heartbeat = System.currentTimeMillis();
					if (poll()) {
						errors = 0;
						// Startup events and "online" come once, on the first valid reply, not on
						// connect.
						if (!online) {
							online = true;
							try {
								userCode.IOStartupEvent(ioIndex);
							} catch (Exception e) {
								raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
							}
							events.eventsExec(ioIndex > 0 ? "IOSTART" + ioIndex : "IOSTART", 0, 0, null);
							events.eventsExec("IOSTART" + serverName, 0, 0, null);
							SystemState.ioWrite(serverName + ".connection", "online");
							SystemState.ioServersInitializedSet(ioIndex, true);
						}
					} else if (++errors > 4) throw new Exception("no valid reply");
					if (commandHeartbeat < System.currentTimeMillis() - COMMAND_DISPATCHER_HEARTBEAT * 2) throw new Exception("commandDispatcher timeout");
					Thread.sleep(pollTime);
				}
			} else raldabex.errorLog("ioMonitor - connection failed [" + serverName + "]");
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - main loop exception [" + serverName + "] : " + e.getLocalizedMessage());
		}
		// The dispatcher is stopped before disconnect; interrupt wakes its blocking poll.
		commandDispatcher.quit = true;
		commandDispatcher.interrupt();
		driver.disconnect();
		SystemState.ioWrite(serverName + ".connection", "offline");
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
	}

	private static boolean ok(byte[] frame) {
		// Needs more than 6 bytes so byte 4 exists and data starts at 6; byte 4 must equal 6.
		return frame != null && frame.length > 6 && frame[4] == 6;
	}

	// reads the panel status; false on a missing or refused reply
	private boolean poll() {
		byte[] f = driver.requestSystemStatus();
		if (!ok(f)) return false;
		StringBuilder sb = new StringBuilder();
		// Bytes 6 up to the last two as hex, e.g. 0x01 0xa0 gives "01a0".
		for (int i = 6; i < f.length - 2; i++) sb.append(String.format("%02x", f[i] & 0xff));
		SystemState.ioWrite(serverName + ".system", sb.toString());
		if (!statusBytes(zones > 0 ? driver.requestZoneStatus(1, zones) : null, zones, ".zone.")) return false;
		if (!statusBytes(programs > 0 ? driver.requestProgramStatus(programs) : null, programs, ".program.")) return false;
		if (!statusBytes(outputs > 0 ? driver.requestOutputStatus(outputs) : null, outputs, ".out.")) return false;
		int index = driver.requestLogIndex();
		if (index >= 0) {
			// The first index read is only recorded, so older panel entries are never fetched.
			if (logIndex >= 0 && index != logIndex) {
				// as the Tecnofire driver: requestLog(i) counts back from the newest entry, at most 20 per poll
				int delta = index - logIndex;
				// Wraps the 4096 entry ring, e.g. old 4090 and new 5 give 11.
				if (delta < 0) delta += PANEL_LOG_QUEUE_SIZE;
				// With delta 30 this reads entries 30..11, oldest first; logIndex advances 20, so
				// the newest 10 come next poll.
				int deltamin = delta <= 20 ? 0 : delta - 20;
				for (int i = delta; i > deltamin; i--) {
					byte[] l = driver.requestLog(i);
					// An unreadable entry is skipped and still counted as read.
					if (!ok(l)) continue;
					StringBuilder text = new StringBuilder();
					// Text starts at byte 9, excluding the last two bytes.
					for (int j = 9; j < l.length - 2; j++) text.append((char) (l[j] & 0xff));
					String log = text.toString().trim();
					if (log.length() > 0) {
						raldabex.securityLog(serverName + " - " + log);
						SystemState.ioWriteForced(serverName + ".lastlog", log);
					}
				}
				logIndex = (logIndex + delta - deltamin) % PANEL_LOG_QUEUE_SIZE;
			} else logIndex = index;
		}
		return true;
	}

	private boolean statusBytes(byte[] f, int count, String kind) {
		if (count <= 0) return true;
		// A list needs count + 8 bytes: 6 before the data, count status bytes, 2 after.
		if (!ok(f) || f.length < count + 8) return false;
		for (int i = 0; i < count; i++) SystemState.ioWrite(serverName + kind + (i + 1) + ".status", Integer.toString(f[6 + i] & 0xff));
		return true;
	}

	// key.<n> presses virtual keyboard key n and shows the keyboard display; "<kind>.<n>.<value>" sets a point (e.g. program.1.arm)
	void keypad(String session, String name, String ids) {
		String key = ids.toLowerCase();
		if (key.matches("key\\.[0-9]+")) {
			byte[] k = driver.commandVirtualKeyboardKey(Integer.parseInt(key.substring(4)));
			if (ok(k)) {
				StringBuilder sb = new StringBuilder();
				// Non-printable bytes become spaces, and runs of spaces collapse to one.
				for (int i = 6; i < k.length - 2; i++) sb.append(k[i] >= 0x20 && k[i] < 0x7f ? (char) k[i] : ' ');
				String display = sb.toString().trim().replaceAll("  +", " ");
				user.uiSet(serverName + "display", "value", display);
				SystemState.ioWrite(serverName + ".display", display);
			}
		} else {
			// Limit 3 keeps a code, e.g. program.1.arm.1234 queues program.1=arm.1234; fewer parts
			// are ignored and a full queue drops the command.
			String[] p = key.split("\\.", 3);
			if (p.length == 3) ioqtx.offer(p[0] + "." + p[1] + "=" + p[2]);
		}
	}
}
