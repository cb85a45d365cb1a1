/*
 * Exchanges binary frames with a panel over one TCP connection and writes each reply, as hex, to
 * an I/O point. monitor() reads the options and an ini file named by getIniFile(), collects the
 * poll entries and connects. It then alternates between sending every poll frame once per pollTime
 * and waiting on the command queue until the next poll is due. command() maps a point=value
 * command to a frame from the ini file, and exchange() parses "<hex>:<respLen>" text into bytes
 * for send(). The socket and its streams are shared by all of these.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// INIM SmartLiving via SmartLAN (TCP 5004), HESA its rebrand: the panel's frames are not shown by the code, so this is a plain minimal I/O server that exchanges configured binary request/response frames through send().
class INIM {
	static final String[] WebObjects = { "inim" };

	String serverName;
	int ioIndex;
	/**
	 * Milliseconds between poll rounds; timeout is the socket read timeout. Both can be changed by
	 * options.
	 */
	int pollTime = 1000;
	int timeout = 3000;
	Properties ini = new Properties();
	/**
	 * Poll frames by point name; the TreeMap keeps the point names in sorted order, so each round
	 * sends them in the same order.
	 */
	private TreeMap<String, String> polls = new TreeMap<String, String>();
	private Socket sock;
	private InputStream in;
	private OutputStream out;

	/*
	 * Options: polltime=ms, timeout=ms, model=505|515|1050|10100 (HESA: Q15|Q50|Q100, written to point "model").
	 * <getIniFile()>: "<server>.poll.<point> = <hex>:<respLen>" is sent every polltime, the reply (hex) is written to <point>;
	 * "<server>.<point>.<value> = <hex>:<respLen>" is sent on the command <point>=<value>, the reply to <point>.response.
	 * Command request=<hex>:<respLen> sends the frame as is, the reply goes to "response".
	 */
	void monitor(int ioIndex, ioMonitor me) {
		this.ioIndex = ioIndex;
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		String model = null;
		for (String option : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			String[] p = option.split("=");
			String param = p[0].trim().toLowerCase();
			String value = p.length == 1 ? "true" : p[1].trim();
			try {
				if (param.equals("polltime")) pollTime = Integer.parseInt(value);
				else if (param.equals("timeout")) timeout = Integer.parseInt(value);
				else if (param.equals("model")) model = value;
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
			}
		}
		// A missing or unreadable ini file is ignored, which leaves no polls and no command
		// frames.
		try {
			ini.load(new FileInputStream(new File(getIniFile())));
		} catch (Exception e) {
		}
		// Poll keys are matched without regard to case, and the point keeps the rest of the key as
		// written; e.g. with server "panel", key "Panel.POLL.zones" gives point "zones".
		String prefix = (serverName + ".poll.").toLowerCase();
		for (Enumeration<?> e = ini.propertyNames(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			if (key.toLowerCase().startsWith(prefix)) polls.put(key.substring(prefix.length()), ini.getProperty(key));
		}
		PluginsWrapper.register(serverName, this instanceof HESA ? PluginsWrapper.TYPE_HESA : PluginsWrapper.TYPE_INIM, this);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		try {
			sock = new Socket();
			sock.connect(Configuration.ioServersTCPAddress.elementAt(ioIndex), 3000);
			// Each read waits at most timeout ms; a read timeout throws out of the loop and ends
			// the monitor.
			sock.setSoTimeout(timeout);
			in = sock.getInputStream();
			out = sock.getOutputStream();
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}
			events.eventsExec(ioIndex > 0 ? "IOSTART" + ioIndex : "IOSTART", 0, 0, null);
			events.eventsExec("IOSTART" + serverName, 0, 0, null);
			if (model != null) SystemState.ioWrite(serverName + ".model", model);
			SystemState.ioWrite(serverName + ".connection", "online");
			SystemState.ioServersInitializedSet(ioIndex, true);
			long nextPoll = 0;
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				if (me.heartbeat >= nextPoll) {
					// A whole round runs before the queue is read, and each exchange blocks until
					// its reply arrives or the read times out.
					for (String point : polls.keySet()) exchange(point, polls.get(point));
					nextPoll = me.heartbeat + pollTime;
				}
				// Waits for a command only until the next poll is due, and at least 1 ms so the
				// wait is never zero or negative.
				String cmd = ioqtx.poll(Math.max(1, nextPoll - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (cmd != null) command(cmd);
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - main loop exception [" + serverName + "] : " + e.getLocalizedMessage());
		}
		try {
			sock.close();
		} catch (Exception e) {
		}
		SystemState.ioWrite(serverName + ".connection", "offline");
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
	}

	private void command(String cmd) throws IOException {
		int p = cmd.indexOf('=');
		// A command with no name before '=' is dropped without a log entry.
		if (p < 1) return;
		String name = cmd.substring(0, p).trim(), value = cmd.substring(p + 1).trim();
		// request=<hex>:<respLen> bypasses the ini file and writes the reply to the point
		// "response".
		if (name.equalsIgnoreCase("request")) exchange("response", value);
		else {
			// The key keeps the case of the server name and of the command as received, and
			// Properties lookups are case-sensitive.
			String frame = ini.getProperty(serverName + "." + name + "." + value);
			if (frame != null) exchange(name + ".response", frame);
			else raldabex.errorLog("ioMonitor - unknown command [" + serverName + "] : " + cmd);
		}
	}

	// frame "<hex>:<respLen>": sends it and writes the reply as hex to the point
	private void exchange(String point, String frame) throws IOException {
		byte[] data;
		int respLen;
		try {
			String[] f = frame.split(":");
			// Whitespace in the hex part is removed, and an odd trailing digit is dropped by the
			// division; e.g. "0A 1B 2" gives the two bytes 0x0A and 0x1B.
			String hex = f[0].replaceAll("\\s", "");
			data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			// Without ":<respLen>" the reply length is 0, so send() only writes the frame and the
			// point gets the hex of an empty reply.
			respLen = f.length > 1 ? Integer.parseInt(f[1].trim()) : 0;
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - frame format error [" + serverName + "] : " + frame);
			return;
		}
		byte[] resp = send(data, respLen);
		if (Configuration.verboseLog) raldabex.messageLog("INIM [" + serverName + "] - " + util.decodeHex(data) + " -> " + util.decodeHex(resp));
		SystemState.ioWrite(serverName + "." + point, util.decodeHex(resp));
	}

	protected String getIniFile() {
		return "inim.ini";
	}

	// writes the frame and reads respLen bytes of reply
	protected byte[] send(byte[] xored, int respLen) throws IOException {
		out.write(xored);
		out.flush();
		byte[] resp = new byte[respLen];
		// Reads in a loop because one read can return fewer bytes than asked for; end of stream
		// throws.
		for (int n = 0, r; n < respLen; n += r) {
			r = in.read(resp, n, respLen - n);
			if (r < 0) throw new IOException("connection closed");
		}
		return resp;
	}

	// id "<point>.<value>" (split at the last dot) sets the point
	String keypad(String session, String name, String ids) {
		// Returns null when there is no dot or the dot is the first character, and "" after the
		// ioSet call.
		int p = ids.lastIndexOf('.');
		if (p < 1) return null;
		SystemState.ioSet(serverName + "." + ids.substring(0, p), ids.substring(p + 1));
		return "";
	}
}
