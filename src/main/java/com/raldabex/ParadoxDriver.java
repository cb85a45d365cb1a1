/*
 * Drives a Paradox panel over a PRT3-style ASCII link, by TCP socket or comm port, from a single
 * monitor loop. The loop reads bytes and splits them into CR/LF-terminated lines for process. It
 * drains queued text commands into command and queues area polls on a timer. It sends one queued
 * request at a time, waiting for a reply before sending the next. Replies become SystemState
 * points named under the server name, and keypad only offers text to the shared tx queue, so every
 * send happens on the monitor thread.
 */
package com.raldabex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Paradox EVO panel through its PRT3 ASCII module (lines ending in CR), on TCP (a serial server) or a comm port.
 * The commands ParadoxEVO sends (area arm/stay/instant/force/disarm with a user code, virtual inputs 0/1) are those of PRT3:
 * "AAnnnTcode" arm (T = A regular, S stay, I instant, F force), "AQnnnT" quick arm, "ADnnncode" disarm, "VOnnn"/"VCnnn" virtual input,
 * "RAnnn"/"RZnnn" area/zone status, "GgggNnnnAaaa" live events.
 */
class ParadoxDriver {
	static final String[] WebObjects = { "paradox" };

	private String serverName;
	private String commPort;
	private ArrayBlockingQueue<String> ioqtx;
	private Socket sock;
	private InputStream in;
	private OutputStream out;
	/**
	 * Capped at 8 when parsed, which matches the eight area slots in areaFlags.
	 */
	private int areas = 8;
	private int zones = 48;
	/**
	 * Milliseconds between area polls; it also scales the no-reply limit in the loop.
	 */
	private int pollTime = 10000;
	/**
	 * When this is empty, arm requests become code-less quick arms ("AQ") and disarm sends no
	 * code.
	 */
	private String userCodeDefault = "";
	/**
	 * Holds a partial line across reads until CR or LF arrives.
	 */
	private final StringBuilder line = new StringBuilder();
	private final LinkedList<String> toSend = new LinkedList<String>();
	/**
	 * The request sent and not yet matched by a reply; null lets the next queued request go out at
	 * once.
	 */
	private String awaiting = null;
	private long sentTime = 0;
	/**
	 * Updated on every received line, including lines that fail to parse.
	 */
	private long rxTime;

	private String keypadMode = "arm";
	/**
	 * Index 0 is unused and indexes 1 to 8 are areas; the constructor preselects area 1.
	 */
	private boolean[] areaFlags = new boolean[9];

	ParadoxDriver() {
		areaFlags[1] = true;
	}

	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		// Options are comma-separated "name=value" pairs, and a bare name gets the value "true"; a
		// value that fails to parse is logged and the default is kept.
		for (String option : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			String[] p = option.split("=");
			String param = p[0].trim().toLowerCase();
			String value = p.length == 1 ? "true" : p[1].trim();
			try {
				// For example, "areas=12" gives 8.
				if (param.equals("areas")) areas = Math.min(8, Integer.parseInt(value));
				else if (param.equals("zones")) zones = Integer.parseInt(value);
				else if (param.equals("polltime")) pollTime = Integer.parseInt(value);
				else if (param.equals("code")) {
					// The code is kept only if it parses as a long, so "12a4" is rejected.
					Long.parseLong(value);
					userCodeDefault = value;
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
			}
		}
		PluginsWrapper.register(serverName, PluginsWrapper.TYPE_PARADOX, this);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		try {
			if (commPort == null) {
				sock = new Socket();
				sock.connect(Configuration.ioServersTCPAddress.elementAt(ioIndex), 3000);
				// The 100 ms read timeout makes read() return an empty array, so the loop keeps
				// polling and sending while the line is idle.
				sock.setSoTimeout(100);
				in = sock.getInputStream();
				out = sock.getOutputStream();
			} else util.readCommBytes(commPort, 0);
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}
			events.eventsExec(ioIndex > 0 ? "IOSTART" + ioIndex : "IOSTART", 0, 0, null);
			events.eventsExec("IOSTART" + serverName, 0, 0, null);
			SystemState.ioWrite(serverName + ".connection", "online");
			SystemState.ioServersInitializedSet(ioIndex, true);
			// Every zone is queried once at startup; for example, zones=48 queues RZ001 through
			// RZ048.
			for (int z = 1; z <= zones; z++) toSend.add("RZ" + n3(z));
			long nextPoll = 0;
			rxTime = System.currentTimeMillis();
			while (!me.quit) {
				long now = me.heartbeat = System.currentTimeMillis();
				// Both CR and LF end a line and empty lines are skipped, so a CRLF pair yields a
				// single line.
				for (byte b : read()) {
					if (b == '\r' || b == '\n') {
						if (line.length() > 0) process(line.toString());
						line.setLength(0);
					} else line.append((char) (b & 0xff));
				}
				String cmd;
				while ((cmd = ioqtx.poll()) != null) command(cmd);
				// nextPoll starts at 0, so areas are polled on the first pass.
				if (now >= nextPoll) {
					for (int a = 1; a <= areas; a++) toSend.add("RA" + n3(a));
					nextPoll = now + pollTime;
				}
				// When a request is unanswered after 1000 ms, the next one goes out and the old
				// one is not resent.
				if (!toSend.isEmpty() && (awaiting == null || now - sentTime > 1000)) {
					awaiting = toSend.removeFirst();
					sentTime = now;
					write(awaiting);
				}
				// For example, with pollTime 10000 the loop ends after 35000 ms without any
				// received line.
				if (now - rxTime > 3L * pollTime + 5000) throw new IOException("no reply");
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - main loop exception [" + serverName + "] : " + e.getLocalizedMessage());
		}
		try {
			// With a comm port, sock is null and the resulting exception is ignored.
			sock.close();
		} catch (Exception e) {
		}
		SystemState.ioWrite(serverName + ".connection", "offline");
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
	}

	private static String n3(int n) {
		// For example, 5 becomes "005".
		return String.format("%03d", n);
	}

	/**
	 * Returns an empty array when no data is waiting, and throws when the link has failed or the
	 * peer has closed it.
	 */
	private byte[] read() throws Exception {
		if (commPort != null) {
			byte[] b = util.readCommBytes(commPort, 0);
			if (b == null) throw new IOException("comm port error");
			// The sleep paces an empty comm poll like the socket timeout does.
			if (b.length == 0) Thread.sleep(100);
			return b;
		}
		byte[] buf = new byte[512];
		int n;
		try {
			n = in.read(buf);
		} catch (SocketTimeoutException e) {
			return new byte[0];
		}
		if (n < 0) throw new IOException("connection closed");
		byte[] b = new byte[n];
		System.arraycopy(buf, 0, b, 0, n);
		return b;
	}

	private void write(String s) throws IOException {
		// User codes are masked in the log: "AA001A1234" logs as "AA001A****" and "AD0011234" as
		// "AD001****".
		if (Configuration.verboseLog) raldabex.messageLog("PARADOX [" + serverName + "] - SEND " + (s.startsWith("AA") || s.startsWith("AD") ? s.substring(0, Math.min(s.length(), s.startsWith("AA") ? 6 : 5)) + "****" : s));
		byte[] b = (s + "\r").getBytes(StandardCharsets.ISO_8859_1);
		if (commPort != null) {
			// A write count of 0 is treated as a failed port.
			if (util.writeCommBytes(commPort, b) == 0) throw new IOException("comm port error");
		} else {
			out.write(b);
			out.flush();
		}
	}

	// area.N = arm|stay|instant|force|disarm[.code], input.N = 0|1
	private void command(String cmd) {
		// For example, "area.2=stay.1234" queues "AA002S1234", and "area.2=disarm" with an empty
		// default code queues "AD002"; a missing '=', a non-numeric N or an unknown mode or kind
		// falls into the catch and is logged.
		try {
			int p = cmd.indexOf('=');
			String[] name = cmd.substring(0, p).trim().toLowerCase().split("\\.");
			String value = cmd.substring(p + 1).trim().toLowerCase();
			int n = Integer.parseInt(name[1]);
			if (name[0].equals("area")) {
				int d = value.indexOf('.');
				String mode = d > 0 ? value.substring(0, d) : value;
				String code = d > 0 ? value.substring(d + 1) : userCodeDefault;
				String type = mode.equals("arm") ? "A" : mode.equals("stay") ? "S" : mode.equals("instant") ? "I" : mode.equals("force") ? "F" : null;
				if (mode.equals("disarm")) toSend.add("AD" + n3(n) + code);
				else if (type != null) toSend.add((code.length() > 0 ? "AA" : "AQ") + n3(n) + type + code);
				else throw new Exception();
			} else if (name[0].equals("input")) {
				// Besides 1 and 0, "on" and "off" are accepted.
				if (value.equals("1") || value.equals("on")) toSend.add("VO" + n3(n));
				else if (value.equals("0") || value.equals("off")) toSend.add("VC" + n3(n));
				else throw new Exception();
			} else throw new Exception();
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - command error [" + serverName + "] : " + cmd);
		}
	}

	private void process(String l) {
		rxTime = System.currentTimeMillis();
		if (Configuration.verboseLog) raldabex.messageLog("PARADOX [" + serverName + "] - RECEIVE " + l);
		// A reply clears the wait when it starts with the request's first five characters; for
		// example, "AA001&ok" matches "AA001A1234".
		if (awaiting != null && l.startsWith(awaiting.substring(0, Math.min(5, awaiting.length())))) awaiting = null;
		try {
			if (l.startsWith("COMM&")) SystemState.ioWrite(serverName + ".panel", l.endsWith("&ok") ? "online" : "offline"); // PRT3 link to the panel
			else if (l.length() >= 8 && l.indexOf('&') == 5) {
				int n = Integer.parseInt(l.substring(2, 5));
				String c = l.substring(0, 2);
				if (l.endsWith("&ok")) {
					if (c.equals("VO") || c.equals("VC")) SystemState.ioWrite(serverName + ".input." + n, c.equals("VO") ? "1" : "0");
					else if (c.startsWith("A")) toSend.add("RA" + n3(n));
				} else raldabex.errorLog("PARADOX [" + serverName + "] - command failed: " + l);
			} else if (l.startsWith("RA") && l.length() >= 12) {
				// The area number is read from characters 2 to 4, so "RA003..." maps to area.3;
				// character 5 is the status and characters 6 to 11 are flags, each stored as 1 or
				// 0.
				String a = serverName + ".area." + Integer.parseInt(l.substring(2, 5)) + ".";
				char s = l.charAt(5);
				SystemState.ioWrite(a + "status", s == 'D' ? "disarmed" : s == 'A' ? "armed" : s == 'F' ? "force" : s == 'S' ? "stay" : s == 'I' ? "instant" : "unknown");
				SystemState.ioWrite(a + "memory", l.charAt(6) == 'M' ? "1" : "0");
				SystemState.ioWrite(a + "trouble", l.charAt(7) == 'T' ? "1" : "0");
				SystemState.ioWrite(a + "notready", l.charAt(8) == 'N' ? "1" : "0");
				SystemState.ioWrite(a + "programming", l.charAt(9) == 'P' ? "1" : "0");
				SystemState.ioWrite(a + "alarm", l.charAt(10) == 'A' ? "1" : "0");
				SystemState.ioWrite(a + "strobe", l.charAt(11) == 'S' ? "1" : "0");
			} else if (l.startsWith("RZ") && l.length() >= 10) {
				// Same layout for zones: characters 2 to 4 give the zone, character 5 the status,
				// and characters 6 to 9 the flags.
				String z = serverName + ".zone." + Integer.parseInt(l.substring(2, 5)) + ".";
				char s = l.charAt(5);
				SystemState.ioWrite(z + "status", s == 'C' ? "closed" : s == 'O' ? "open" : s == 'T' ? "tamper" : s == 'F' ? "fireloop" : "unknown");
				SystemState.ioWrite(z + "alarm", l.charAt(6) == 'A' ? "1" : "0");
				SystemState.ioWrite(z + "firealarm", l.charAt(7) == 'F' ? "1" : "0");
				SystemState.ioWrite(z + "supervisionlost", l.charAt(8) == 'S' ? "1" : "0");
				SystemState.ioWrite(z + "lowbattery", l.charAt(9) == 'L' ? "1" : "0");
			} else if (l.startsWith("G") && l.length() >= 12 && l.charAt(4) == 'N' && l.charAt(8) == 'A') {
				// For example, "G001N005A001" gives group 1, number 5 and area 1.
				int group = Integer.parseInt(l.substring(1, 4)), n = Integer.parseInt(l.substring(5, 8)), area = Integer.parseInt(l.substring(9, 12));
				SystemState.ioWriteForced(serverName + ".event", l.substring(0, 12));
				// groups 0-2: zone n closed/open/tampered; the rest refresh the area
				if (group <= 2 && n >= 1 && n <= zones) toSend.add("RZ" + n3(n));
				if (area >= 1 && area <= areas) toSend.add("RA" + n3(area));
			}
		} catch (Exception e) {
			// Unparseable lines are logged and skipped; rxTime has already been updated by then.
			raldabex.errorLog("PARADOX [" + serverName + "] - bad line: " + l);
		}
	}

	// arm|stay|instant|force|disarm select the mode, areaN toggles an area, key.<code> sends the mode to the selected areas,
	// "<kind>.<n>.<value>" sets a point (e.g. input.3.1)
	void keypad(String session, String name, String ids) {
		// For example, with mode "stay" and areas 1 and 3 selected, "key.1234" offers
		// "area.1=stay.1234" and "area.3=stay.1234"; "input.3.1" becomes "input.3=1".
		String key = ids.toLowerCase();
		if (key.equals("arm") || key.equals("stay") || key.equals("instant") || key.equals("force") || key.equals("disarm")) {
			keypadMode = key;
			user.uiSet(serverName + "mode", "value", key);
		} else if (key.matches("area[1-8]")) {
			// The pattern guarantees an index from 1 to 8.
			int a = key.charAt(4) - '0';
			areaFlags[a] = !areaFlags[a];
			user.uiSet(serverName + "area" + a, "color", areaFlags[a] ? "highlight" : "");
		} else if (key.startsWith("key.")) {
			for (int a = 1; a < areaFlags.length; a++)
				if (areaFlags[a]) ioqtx.offer("area." + a + "=" + keypadMode + "." + key.substring(4));
		} else {
			String[] p = key.split("\\.", 3);
			if (p.length == 3) ioqtx.offer(p[0] + "." + p[1] + "=" + p[2]);
		}
	}
}
