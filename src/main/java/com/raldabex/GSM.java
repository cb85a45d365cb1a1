/*
 * Drives a modem on a comm port with AT commands in SMS text mode. monitor() reads the options,
 * initializes the modem and hands over any stored unread messages. It then loops: it polls signal
 * and registration, turns queued commands into outgoing SMS, and reads new-message notifications.
 * All modem I/O goes through at() and response(), which consume the shared rx buffer line by line;
 * lines unrelated to the pending command are parked in unsolicited and handled by urc() once the
 * command ends. Outgoing messages sit in outbox, reloaded by outboxLoad() at start and stored
 * again by outboxStore() after every change.
 */
package com.raldabex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

// GSM modem on the comm port of ioServersComm: AT commands (3GPP TS 27.005 SMS text mode, TS 27.007)
class GSM {

	private static final long AT_TIMEOUT = 5000;
	private static final long CMGS_TIMEOUT = 40000;	// below the 60 s heartbeat limit of the main loop

	private String serverName;
	private String commPort;
	private String pin = null;
	private long pollMillis = 60000;
	private boolean guiSupport = true;

	private final StringBuilder rx = new StringBuilder();				// received text not yet split in lines
	private final Vector<String> unsolicited = new Vector<String>();	// result codes received while waiting for a response
	private String result;												// final result of the last AT command
	private Vector<SMS> outbox = new Vector<SMS>();						// SMS to send, kept in a persistent variable until sent
	/**
	 * Name of the variable holding the serialized outbox; it is set by outboxLoad(), which
	 * monitor() runs before any command or send can call outboxStore().
	 */
	private String outboxVar;

	void monitor(int ioIndex, ioMonitor me) {
		boolean online = false;
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma separated name=value pairs, and a bare name means true. polltime is in
		// seconds with a floor of 10, so polltime=5 gives 10000 ms. A parse error only skips that
		// one option.
		for (int i = 0; i < sa.length; i++) {
			String[] sb = sa[i].split("=");
			String param = sb[0].trim().toLowerCase();
			String value = (sb.length == 1) ? "true" : sb[1].trim();
			try {
				if (param.equals("pin")) pin = value;
				else if (param.equals("polltime")) pollMillis = Math.max(10, Integer.parseInt(value)) * 1000L;
				else if (param.equals("gui")) guiSupport = value.equalsIgnoreCase("true");
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
			}
		}
		if (commPort == null) {
			raldabex.errorLog("ioMonitor - no comm port (ioServersComm) [" + serverName + "]");
			return;
		}
		// Only the first comma separated field of ioServersComm names the port, e.g. "COM3,x"
		// gives "COM3".
		commPort = commPort.split(",")[0].trim();

		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		// The modem is registered with PluginsWrapper only when the gui option is true.
		if (guiSupport) PluginsWrapper.register(serverName, PluginsWrapper.TYPE_GSM, this);
		// Messages left in the stored outbox are loaded before the loop, which then sends them one
		// per pass.
		outboxLoad();

		try {
			// The heartbeat is refreshed before initialization, which with its retries can block
			// for several AT timeouts.
			me.heartbeat = System.currentTimeMillis();
			util.readCommBytes(commPort, 0); // flush
			if (init()) {
				online = true;
				SystemState.ioWrite(serverName + ".connection", "online");
				SystemState.ioServersInitializedSet(ioIndex, true);
				// Each +CMGL header is followed by text lines up to the next header. Header field
				// 0 is the storage index, 2 the sender and 4 the timestamp.
				Vector<String> l = at("AT+CMGL=\"REC UNREAD\"", AT_TIMEOUT); // messages stored while offline
				for (int i = 0; l != null && i < l.size(); i++) {
					if (!l.elementAt(i).startsWith("+CMGL:")) continue;
					Vector<String> f = fields(l.elementAt(i).substring(6));
					StringBuilder text = new StringBuilder();
					while (i + 1 < l.size() && !l.elementAt(i + 1).startsWith("+CMGL:")) text.append(text.length() > 0 ? "\n" : "").append(l.elementAt(++i));
					received(new SMS(field(f, 2), text.toString(), field(f, 4)));
					// Each message is deleted after it is handed over, so it is not listed again
					// on the next start.
					at("AT+CMGD=" + field(f, 0), AT_TIMEOUT);
				}
				// A nextPoll of 0 makes the first pass poll status at once.
				long nextPoll = 0;
				while (!me.quit) {
					long now = me.heartbeat = System.currentTimeMillis();
					if (now >= nextPoll) {
						status();
						nextPoll = now + pollMillis;
					}
					String item;
					while ((item = ioqtx.poll()) != null) command(item);
					// At most one SMS is sent per pass. send() removes the message from the outbox
					// whether or not the modem accepted it, so a rejected message is not sent
					// again.
					if (!outbox.isEmpty()) send(outbox.firstElement());
					while (!unsolicited.isEmpty()) urc(unsolicited.remove(0));
					// Waits up to about one second for a line, which bounds each pass and keeps
					// the heartbeat fresh.
					String line = readLine(System.currentTimeMillis() + 1000);
					if (line != null) urc(line);
				}
			} else {
				raldabex.errorLog("ioMonitor - modem initialization failed [" + serverName + "]");
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
		}
		// quit is set on every exit path, including failed initialization and exceptions.
		me.quit = true;
		util.closeComm(commPort);
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		// offline is written only when online was written before.
		if (online) SystemState.ioWrite(serverName + ".connection", "offline");
	}

	// User commands from the web UI: "<point>.<value>", e.g. sms.+391234567.hello
	public String keypad(String ids) {
		try {
			// For sms commands the point ends at the first dot after "sms.", so dots in the text
			// stay in the value: "sms.+391234567.hi. there" gives point "sms.+391234567" and value
			// "hi. there". Other ids split at the last dot.
			int p = ids.toLowerCase().startsWith("sms.") ? ids.indexOf('.', 4) : ids.lastIndexOf('.');
			SystemState.ioSet(serverName + "." + ids.substring(0, p), ids.substring(p + 1));
		} catch (Exception e) {
			raldabex.errorLog("keypad - error processing command [" + serverName + "] - " + ids);
			// Reached for null ids or ids without a dot, where p is -1 and substring throws.
			return null;
		}
		return "";
	}

	private boolean init() throws Exception {
		boolean ok = false;
		// Up to three AT probes of 2 s each. Only "no response" timeouts are retried; any other
		// IOException, such as a comm port error, propagates.
		for (int i = 0; i < 3 && !ok; i++) {
			try {
				ok = at("AT", 2000) != null;
			} catch (IOException e) {
				if (e.getMessage() == null || !e.getMessage().startsWith("no response")) throw e;
			}
		}
		// ATE0 turns echo off; response() also drops an echoed command line, so the probes above
		// parse while echo is still on.
		if (!ok || at("ATE0", AT_TIMEOUT) == null) return false;
		Vector<String> r = at("AT+CPIN?", AT_TIMEOUT);
		// Only a SIM PIN request leads to entering pin; READY or any other answer goes straight
		// on.
		if (r != null && r.size() > 0 && r.firstElement().contains("SIM PIN")) {
			if (pin == null || at("AT+CPIN=\"" + pin + "\"", AT_TIMEOUT) == null) {
				raldabex.errorLog("ioMonitor - SIM PIN required or wrong (option pin) [" + serverName + "]");
				return false;
			}
			Thread.sleep(5000); // SIM initialization
		}
		// Text mode is needed by the quoted +CMGL/+CMGR parsing and by the plain-text write in
		// send().
		if (at("AT+CMGF=1", AT_TIMEOUT) == null) return false;
		// Asks for +CMTI indications of stored messages, trying mode 2 first and mode 1 as the
		// fallback when the modem rejects it.
		if (at("AT+CNMI=2,1,0,0,0", AT_TIMEOUT) == null && at("AT+CNMI=1,1,0,0,0", AT_TIMEOUT) == null) return false;
		return true;
	}

	// signal level (rssi 0-31, 99 unknown) and network registration
	private void status() throws Exception {
		// The signal point gets the first +CSQ field, the raw rssi, e.g. "+CSQ: 17,99" writes
		// "17".
		Vector<String> r = at("AT+CSQ", AT_TIMEOUT);
		if (r != null) for (String s : r)
			if (s.startsWith("+CSQ:")) ioWrite("signal", s.substring(5).split(",")[0].trim());
		r = at("AT+CREG?", AT_TIMEOUT);
		if (r != null) for (String s : r) {
			if (!s.startsWith("+CREG:")) continue;
			String[] f = s.substring(6).split(",");
			// The registration status is the second +CREG field. A line with only one field takes
			// the "4" default, which falls through the chain to "unknown".
			String st = f.length > 1 ? f[1].trim() : "4";
			ioWrite("network", st.equals("1") ? "registered" : st.equals("5") ? "roaming" : st.equals("2") ? "searching"
					: st.equals("3") ? "denied" : st.equals("0") ? "unregistered" : "unknown");
		}
	}

	// commands: sms.<number>=<text>
	private void command(String item) {
		int eq = item.indexOf('=');
		String name = eq > 0 ? item.substring(0, eq) : item;
		String value = eq > 0 ? item.substring(eq + 1) : "";
		// Only sms.<number>=<text> with a non-empty number and text is queued. The date field
		// records the time the message was queued.
		if (name.toLowerCase().startsWith("sms.") && name.length() > 4 && value.length() > 0) {
			outbox.add(new SMS(name.substring(4).trim(), value, new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date())));
			outboxStore();
		} else {
			raldabex.errorLog("ioMonitor - unknown command [" + serverName + "] - " + item);
		}
	}

	private void send(SMS sms) throws Exception {
		// The number is sent in quotes unchanged; the modem answers with a "> " prompt instead of
		// a full line.
		write("AT+CMGS=\"" + sms.number + "\"\r");
		long end = System.currentTimeMillis() + AT_TIMEOUT;
		boolean prompt = false;
		while (true) { // the "> " prompt, not followed by a line end
			// The prompt counts only if '>' comes before any line end; complete lines ahead of it
			// are consumed first.
			int p = rx.indexOf(">"), e = lineEnd();
			if (p >= 0 && (e < 0 || p < e)) {
				rx.delete(0, p + 1);
				prompt = true;
				break;
			} else if (e >= 0) {
				String line = takeLine();
				// An ERROR line ends the wait with no prompt, and result keeps it for the log
				// below.
				if (line.contains("ERROR")) {
					result = line;
					break;
				} else if (line.length() > 0 && !line.startsWith("AT+CMGS")) {
					unsolicited.add(line);
				}
			} else if (System.currentTimeMillis() >= end) {
				throw new IOException("no response to AT+CMGS");
			} else {
				fill();
			}
		}
		Vector<String> r = null;
		if (prompt) {
			// Ctrl-Z (0x1A) ends the text, written as ISO-8859-1 bytes; characters outside that
			// charset are replaced by the encoder.
			util.writeCommBytes(commPort, (sms.text + "\u001a").getBytes(StandardCharsets.ISO_8859_1));
			// Passing null as the command turns off echo filtering; the longer CMGS_TIMEOUT allows
			// for the network delivery time.
			r = response(null, System.currentTimeMillis() + CMGS_TIMEOUT);
		}
		// Reached on both success and ERROR. An exception thrown earlier in send() skips the
		// removal and leaves the message in the stored outbox.
		outbox.remove(sms);
		outboxStore();
		if (r != null) {
			if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - SMS sent to " + sms.number + " [" + serverName + "]");
			SystemState.ioWriteForced(serverName + ".sms.sent", sms.number);
		} else {
			raldabex.errorLog("ioMonitor - SMS to " + sms.number + " not sent [" + serverName + "] - " + result);
			SystemState.ioWriteForced(serverName + ".sms.error", sms.number);
		}
	}

	// unsolicited result codes: new message stored (+CMTI: "SM",3)
	private void urc(String line) throws Exception {
		// Only +CMTI notifications are acted on; RING, +CLIP and any other line are dropped.
		if (!line.startsWith("+CMTI:")) return;
		Vector<String> f = fields(line.substring(6));
		// Field 1 is the storage index, e.g. +CMTI: "SM",3 gives 3.
		String index = field(f, 1);
		Vector<String> r = at("AT+CMGR=" + index, AT_TIMEOUT);
		if (r != null) {
			for (int i = 0; i < r.size(); i++) {
				if (!r.elementAt(i).startsWith("+CMGR:")) continue;
				Vector<String> h = fields(r.elementAt(i).substring(6));
				StringBuilder text = new StringBuilder();
				// Every line after the +CMGR header is part of the body.
				for (int j = i + 1; j < r.size(); j++) text.append(j > i + 1 ? "\n" : "").append(r.elementAt(j));
				// In the +CMGR header, field 1 is the sender and field 3 the timestamp.
				received(new SMS(field(h, 1), text.toString(), field(h, 3)));
				break;
			}
		}
		// The message is deleted even when the read failed, so the same index is not read again.
		at("AT+CMGD=" + index, AT_TIMEOUT);
	}

	private void received(SMS sms) {
		if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - SMS from " + sms.number + " [" + serverName + "]: " + sms.text);
		ioWrite("sms.number", sms.number);
		ioWrite("sms.date", sms.date);
		// The text point is written last, after the number and date points.
		SystemState.ioWriteForced(serverName + ".sms.text", sms.text);
	}

	// sends an AT command, returns the response lines on OK, null on ERROR; throws when the modem does not answer
	private Vector<String> at(String cmd, long timeout) throws Exception {
		write(cmd + "\r");
		// end is an absolute deadline that covers all lines of the response together.
		return response(cmd, System.currentTimeMillis() + timeout);
	}

	private Vector<String> response(String cmd, long end) throws Exception {
		Vector<String> lines = new Vector<String>();
		while (true) {
			String l = readLine(end);
			// A missing final result by the deadline throws an IOException, unlike ERROR, which
			// gives null.
			if (l == null) throw new IOException("no response to " + (cmd == null ? "SMS text" : cmd));
			if (l.equals("OK")) {
				result = l;
				return lines;
			} else if (l.equals("ERROR") || l.startsWith("+CMS ERROR") || l.startsWith("+CME ERROR")) {
				result = l;
				return null;
			} else if (l.startsWith("+CMTI:") || l.equals("RING") || l.startsWith("+CLIP:")) {
				unsolicited.add(l);
			} else if (cmd == null || !l.equals(cmd)) { // not the echo
				lines.add(l);
			}
		}
	}

	private int lineEnd() {
		// Index of the first CR or LF in rx, or -1 when no complete line is buffered.
		for (int i = 0; i < rx.length(); i++) if (rx.charAt(i) == '\r' || rx.charAt(i) == '\n') return i;
		return -1;
	}

	// first line of the received text (possibly empty)
	private String takeLine() {
		int e = lineEnd();
		// A CR LF pair leaves an empty second line, which readLine() skips.
		String l = rx.substring(0, e).trim();
		rx.delete(0, e + 1);
		return l;
	}

	// next non-empty line, null when none by the time end
	private String readLine(long end) throws Exception {
		while (true) {
			while (lineEnd() >= 0) {
				String l = takeLine();
				if (l.length() > 0) return l;
			}
			// The deadline is checked only when rx holds no complete line, so buffered lines are
			// still returned after it has passed.
			if (System.currentTimeMillis() >= end) return null;
			fill();
		}
	}

	// waits for received bytes (at most the comm port read timeout)
	private void fill() throws Exception {
		// A one-byte read waits up to the port timeout; if it got data, a second read with count
		// 0, the same call used for the flush, appends whatever else is waiting. A null here ends
		// the monitor loop through the exception.
		byte[] b = util.readCommBytes(commPort, 1);
		if (b == null) throw new IOException("comm port error");
		if (b.length > 0) {
			rx.append(new String(b, StandardCharsets.ISO_8859_1));
			b = util.readCommBytes(commPort, 0);
			if (b != null) rx.append(new String(b, StandardCharsets.ISO_8859_1));
		}
	}

	private void write(String s) throws IOException {
		if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - AT [" + serverName + "]: " + s.trim());
		// A write that reports 0 bytes throws, which ends the monitor loop.
		if (util.writeCommBytes(commPort, s.getBytes(StandardCharsets.ISO_8859_1)) == 0) throw new IOException("comm port write error");
	}

	// comma separated fields, quotes removed (commas inside quotes kept)
	private static Vector<String> fields(String s) {
		Vector<String> v = new Vector<String>();
		StringBuilder f = new StringBuilder();
		boolean q = false;
		// Quotes toggle a flag and are dropped, and commas inside quotes stay in the field. For
		// example, 3,"REC UNREAD","+391234567","a,b" gives 3, REC UNREAD, +391234567 and a,b.
		for (char c : s.trim().toCharArray()) {
			if (c == '"') q = !q;
			else if (c == ',' && !q) {
				v.add(f.toString().trim());
				f.setLength(0);
			} else f.append(c);
		}
		v.add(f.toString().trim());
		return v;
	}

	private static String field(Vector<String> f, int i) {
		// Missing fields read as "", so short headers never throw here.
		return i < f.size() ? f.elementAt(i) : "";
	}

	private void ioWrite(String name, String value) {
		SystemState.ioWrite(serverName + "." + name, value);
	}

	@SuppressWarnings("unchecked")
	private void outboxLoad() {
		// The variable name includes the server name, so each modem server keeps its own outbox.
		outboxVar = "__raldabex__gsm_" + serverName + ".outbox!";
		try {
			String s = SystemState.varGet(outboxVar);
			if (s != null && s.length() > 0)
				outbox = (Vector<SMS>) new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s))).readObject();
		} catch (Exception e) {
			// A stored outbox that cannot be decoded is replaced by an empty one.
			outbox = new Vector<SMS>();
		}
	}

	private void outboxStore() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(outbox);
			oos.close();
			// An empty outbox passes null instead of a serialized empty Vector.
			SystemState.varSet(outboxVar, outbox.isEmpty() ? null : Base64.getEncoder().encodeToString(out.toByteArray()));
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - SMS outbox store error [" + serverName + "] - " + e);
		}
	}
}
