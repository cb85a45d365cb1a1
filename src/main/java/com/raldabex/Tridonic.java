package com.raldabex;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// Tridonic DALI gateway: DALI forward frames of IEC 62386-102 (DAPC, OFF, RECALL MAX LEVEL, QUERY ACTUAL LEVEL).
// The gateway's own envelope is shown nowhere in the code: a frame goes out bare (address byte, data byte) on the
// TCP link or comm port and a query's answer is the 1-byte backward frame; nothing within the timeout is "no answer".
class Tridonic {

	private static final int OFF = 0x00, RECALL_MAX_LEVEL = 0x05, QUERY_ACTUAL_LEVEL = 0xA0;

	private String serverName;
	private String commPort;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private int first = 0, last = 63;		// short addresses polled (option addresses=a-b)
	private long pollInterval = 10000;
	private int timeout = 500;				// answer timeout, ms
	private int[] levels = new int[64];

	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		for (String o : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			int p = o.indexOf('=');
			if (p < 1) continue;
			String param = o.substring(0, p).trim().toLowerCase(), value = o.substring(p + 1).trim();
			try {
				if (param.equals("addresses")) {
					String[] r = value.split("-");
					int f = Integer.parseInt(r[0].trim()), l = Integer.parseInt(r[r.length - 1].trim());
					if (f < 0 || l > 63 || f > l) throw new Exception();
					first = f;
					last = l;
				} else if (param.equals("pollinterval")) {
					pollInterval = Long.parseLong(value) * 1000;
				} else if (param.equals("timeout")) {
					timeout = Integer.parseInt(value);
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
			}
		}

		try { userCode.IOStartupEvent(ioIndex); }
		catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		try {
			if (commPort == null) {
				InetSocketAddress addr = Configuration.ioServersTCPAddress.elementAt(ioIndex);
				socket = new Socket();
				socket.connect(addr, 5000);
				socket.setSoTimeout(timeout);
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
			for (int a = 0; a < 64; a++) levels[a] = -1;
			poll();
			SystemState.ioServersInitializedSet(ioIndex, true);
			SystemState.ioWrite(serverName + ".connection", "online");
			long nextPoll = System.currentTimeMillis() + pollInterval;
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				String cmd = ioqtx.poll(1, TimeUnit.SECONDS);
				if (cmd != null) command(cmd);
				if (System.currentTimeMillis() >= nextPoll) {
					poll();
					nextPoll = System.currentTimeMillis() + pollInterval;
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
		}
		me.quit = true;
		SystemState.ioServersInitializedSet(ioIndex, false);
		if (socket != null) try { socket.close(); } catch (Exception e) {}
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}

	// a<n>, g<n>, broadcast = on | off | level 0-254 (direct arc power)
	private void command(String cmd) throws Exception {
		int p = cmd.indexOf('=');
		String name = cmd.substring(0, p).trim().toLowerCase(), value = cmd.substring(p + 1).trim().toLowerCase();
		int addr, n = -1;
		try {
			if (name.equals("broadcast")) addr = 0xFE;
			else if (name.startsWith("a") && (n = Integer.parseInt(name.substring(1))) >= 0 && n < 64) addr = n << 1;
			else if (name.startsWith("g") && (n = Integer.parseInt(name.substring(1))) >= 0 && n < 16) addr = 0x80 | (n << 1);
			else throw new Exception();
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - unknown point [" + serverName + "] - " + cmd);
			return;
		}
		if (value.equals("on")) send(addr | 1, RECALL_MAX_LEVEL, false);
		else if (value.equals("off")) send(addr | 1, OFF, false);
		else {
			int level;
			try { level = Integer.parseInt(value); }
			catch (Exception e) { level = -1; }
			if (level < 0 || level > 254) {
				raldabex.errorLog("ioMonitor - bad level [" + serverName + "] - " + cmd);
				return;
			}
			send(addr, level, false);
		}
		if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - DALI " + cmd + " [" + serverName + "]");
		if (name.startsWith("a")) level(n);
		else poll();
	}

	private void poll() throws Exception {
		for (int a = first; a <= last; a++) level(a);
	}

	private void level(int a) throws Exception {
		int v = send((a << 1) | 1, QUERY_ACTUAL_LEVEL, true);
		if (v >= 0 && v != 255 && v != levels[a]) {
			levels[a] = v;
			SystemState.ioWrite(serverName + ".a" + a, Integer.toString(v));
		}
	}

	// one forward frame; with answer the backward frame (0-255), or -1 for no answer
	private int send(int addr, int data, boolean answer) throws Exception {
		byte[] frame = new byte[] { (byte)addr, (byte)data };
		if (commPort != null) {
			if (util.readCommBytes(commPort, 0) == null || util.writeCommBytes(commPort, frame) != 2) throw new Exception("comm port " + commPort + " error");
			if (!answer) return -1;
			byte[] b = util.readCommBytes(commPort, 1);
			if (b == null) throw new Exception("comm port " + commPort + " error");
			return b.length == 1 ? b[0] & 0xff : -1;
		}
		while (in.available() > 0) in.read();
		out.write(frame);
		out.flush();
		if (!answer) return -1;
		try {
			int b = in.read();
			if (b < 0) throw new Exception("connection closed");
			return b;
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}
}
