package com.raldabex;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * KNX I/O server: a KNXnet/IP tunnelling connection (UDP, port 3671 by default) to a KNX IP interface.
 * Every group telegram seen on the bus (cEMI L_Data.ind, and the L_Data.con of our own) is written to the
 * I/O point "server.main/middle/sub" (group address), decoded by the DPT of the address; "server.connection"
 * is online/offline. A command "main/middle/sub=value" (ioset, events, keypad) is sent as a GroupValue_Write.
 * ioServersOptions: "main/middle/sub=dpt" entries give the DPT of a group address (e.g. 1/2/3=9.001);
 * without one, 6-bit data is a number 0..63 and longer data is hex "0x...".
 * DPTs: 1 (0/1), 3 (step code, "-" = decrease), 5 (0..255; 5.001 0..100 %, 5.003 0..360 deg), 6, 7, 8,
 * 9 (2-byte float), 12, 13, 14 (4-byte float), 17 (scene 0..63), 232 (RGB "r;g;b"); other types as hex.
 */
public class Knx {

	private static final int CONNECT_REQUEST = 0x0205, CONNECT_RESPONSE = 0x0206;
	private static final int CONNECTIONSTATE_REQUEST = 0x0207, CONNECTIONSTATE_RESPONSE = 0x0208;
	private static final int DISCONNECT_REQUEST = 0x0209, DISCONNECT_RESPONSE = 0x020A;
	private static final int TUNNELLING_REQUEST = 0x0420, TUNNELLING_ACK = 0x0421;
	private static final int APCI_READ = 0x000, APCI_RESPONSE = 0x040, APCI_WRITE = 0x080;

	private static final Hashtable<String, Knx> instances = new Hashtable<String, Knx>();

	private String serverName;
	private ArrayBlockingQueue<String> ioqtx;
	private final Hashtable<String, String> dpts = new Hashtable<String, String>(); // group address -> DPT
	private final LinkedBlockingQueue<Tx> txq = new LinkedBlockingQueue<Tx>();
	private final Hashtable<Integer, Tx> reads = new Hashtable<Integer, Tx>(); // waiting GroupValue_Read by group address
	private DatagramSocket socket;
	private InetSocketAddress control, data;
	private int channel = -1, sendSeq, recvSeq, individual;
	private byte[] hpai; // our UDP endpoint (HPAI)
	private volatile boolean connected;
	private Method frameListener;
	private boolean frameListenerChecked;

	/** A cEMI frame to send; state 0 queued, 1 acknowledged, -1 failed; value: the data of a read answer. */
	private static class Tx {
		final byte[] cemi;
		int state, tries;
		long sent;
		byte[] value;
		boolean small;

		Tx(byte[] cemi) {
			this.cemi = cemi;
		}
	}

	public Knx() {
	}

	/** The running instance of the KNX I/O server of that name, null if none. */
	public static Knx getInstance(String selectedServerName) {
		return selectedServerName == null ? null : instances.get(selectedServerName);
	}

	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		InetSocketAddress address = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		for (String o : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			String[] kv = o.split("=");
			if (kv[0].trim().length() == 0) continue;
			try {
				if (kv.length != 2 || kv[0].indexOf('/') < 0) throw new Exception();
				main(kv[1].trim());
				dpts.put(group(parseGroup(kv[0])), kv[1].trim());
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + o.trim() + " ignored");
			}
		}
		instances.put(serverName, this);

		try { userCode.IOStartupEvent(ioIndex); }
		catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		PluginsWrapper.register(serverName, PluginsWrapper.TYPE_KNX, this);

		try {
			if (address == null || address.getAddress() == null) throw new Exception("no address of the KNX IP interface");
			control = data = new InetSocketAddress(address.getAddress(), address.getPort() == 0 ? 3671 : address.getPort());
			socket = new DatagramSocket();
			socket.setSoTimeout(50);
			try (DatagramSocket probe = new DatagramSocket()) { // our address as the interface sees it
				probe.connect(control);
				byte[] a = probe.getLocalAddress().getAddress();
				int port = socket.getLocalPort();
				hpai = new byte[] { 8, 1, a[0], a[1], a[2], a[3], (byte) (port >> 8), (byte) port };
			}
			send(control, CONNECT_REQUEST, hpai, hpai, new byte[] { 4, 4, 2, 0 }); // CRI: tunnel connection, link layer
			byte[] r = null;
			for (long end = System.currentTimeMillis() + 10000; r == null && System.currentTimeMillis() < end;) {
				byte[] p = receive();
				if (p != null && service(p) == CONNECT_RESPONSE && p.length >= 8) r = p;
			}
			if (r == null) throw new Exception("no CONNECT_RESPONSE");
			if (r[7] != 0) throw new Exception("connection refused, status 0x" + hex(new byte[] { r[7] }));
			channel = r[6] & 0xff;
			if (r.length >= 16 && (r[10] | r[11] | r[12] | r[13]) != 0 && (r[14] | r[15]) != 0)
				data = new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(r, 10, 14)), (r[14] & 0xff) << 8 | r[15] & 0xff);
			if (r.length >= 20) individual = (r[18] & 0xff) << 8 | r[19] & 0xff;
			connected = true;
			raldabex.messageLog("ioMonitor - connected, channel " + channel + ", address " + individual(individual) + " [" + serverName + "]");
			SystemState.ioServersInitializedSet(ioIndex, true);
			SystemState.ioWrite(serverName + ".connection", "online");
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Generic exception [" + serverName + "] - " + e.getMessage());
			me.quit = true;
		}

		Tx pending = null;
		long lastState = System.currentTimeMillis(), stateSent = 0;
		int stateTries = 0;
		while (!me.quit) {
			try {
				long now = me.heartbeat = System.currentTimeMillis();
				String cmd;
				while ((cmd = ioqtx.poll()) != null) command(cmd);
				if (pending == null) {
					if ((pending = txq.poll()) != null) sendTx(pending);
				} else if (now - pending.sent > 1000) {
					if (pending.tries >= 2) throw new Exception("no TUNNELLING_ACK");
					sendTx(pending);
				}
				if (stateSent == 0 ? now - lastState >= 60000 : now - stateSent >= 10000) {
					if (stateSent != 0 && ++stateTries >= 3) throw new Exception("no CONNECTIONSTATE_RESPONSE");
					send(control, CONNECTIONSTATE_REQUEST, new byte[] { (byte) channel, 0 }, hpai);
					stateSent = now;
				}
				byte[] p = receive();
				if (p == null || p.length < 8) continue;
				switch (service(p)) {
				case TUNNELLING_ACK:
					if (p.length >= 10 && pending != null && (p[7] & 0xff) == channel && (p[8] & 0xff) == sendSeq) {
						if (p[9] != 0) raldabex.errorLog("ioMonitor - TUNNELLING_ACK error 0x" + hex(new byte[] { p[9] }) + " [" + serverName + "]");
						sendSeq = (sendSeq + 1) & 0xff;
						done(pending, p[9] == 0 ? 1 : -1);
						pending = null;
					}
					break;
				case TUNNELLING_REQUEST:
					if (p.length < 10 || (p[7] & 0xff) != channel) break;
					int seq = p[8] & 0xff;
					if (seq == recvSeq || seq == ((recvSeq - 1) & 0xff)) {
						send(data, TUNNELLING_ACK, new byte[] { 4, (byte) channel, (byte) seq, 0 });
						if (seq == recvSeq) {
							recvSeq = (recvSeq + 1) & 0xff;
							try { telegram(Arrays.copyOfRange(p, 6 + (p[6] & 0xff), p.length)); }
							catch (Exception e) { raldabex.errorLog("ioMonitor - bad telegram [" + serverName + "] - " + hex(p)); }
						}
					}
					break;
				case CONNECTIONSTATE_RESPONSE:
					if ((p[6] & 0xff) != channel) break;
					if (p[7] != 0) throw new Exception("connection state error 0x" + hex(new byte[] { p[7] }));
					lastState = now;
					stateSent = 0;
					stateTries = 0;
					break;
				case DISCONNECT_REQUEST:
					if ((p[6] & 0xff) != channel) break;
					send(control, DISCONNECT_RESPONSE, new byte[] { (byte) channel, 0 });
					channel = -1;
					throw new Exception("disconnected by the KNX IP interface");
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getMessage());
				me.quit = true;
			}
		}

		boolean wasConnected = connected;
		connected = false;
		if (pending != null) done(pending, -1);
		Tx t;
		while ((t = txq.poll()) != null) done(t, -1);
		try { if (channel >= 0 && socket != null) send(control, DISCONNECT_REQUEST, new byte[] { (byte) channel, 0 }, hpai); } catch (Exception e) { }
		try { socket.close(); } catch (Exception e) { }
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		if (wasConnected) SystemState.ioWrite(serverName + ".connection", "offline");
	}

	/** User command "main/middle/sub.value" from the web UI: a command to that point. */
	String keypad(String ids) {
		int p = ids.indexOf('.');
		if (p < 1) return null;
		SystemState.ioSet(serverName + "." + ids.substring(0, p), ids.substring(p + 1));
		return "";
	}

	/** Sends a GroupValue_Write of val, encoded as dpt, to group address addr; waits for the interface's ack. */
	public void write(String dpt, String addr, String val) {
		if (!connected) throw new IllegalStateException("KNX server " + serverName + " not connected");
		Tx t = new Tx(ldata(parseGroup(addr), encode(dpt, val)));
		txq.add(t);
		try {
			if (await(t, false, 5000) != 1) throw new IllegalStateException("telegram to " + addr + " not acknowledged");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sends a GroupValue_Read to group address addr. When wait is true, returns the answer decoded as dpt
	 * (null when none in 5 s); else returns null once the interface has acknowledged the read.
	 */
	public String read(String dpt, String addr, boolean wait) throws InterruptedException {
		if (!connected) return null;
		int ga = parseGroup(addr);
		Tx t = new Tx(ldata(ga, new byte[] { 0, 0 }));
		if (wait) reads.put(ga, t);
		try {
			txq.add(t);
			await(t, wait, 5000);
			return (wait && t.value != null) ? decode(dpt, t.value, t.small) : null;
		} finally {
			reads.remove(ga, t);
		}
	}

	private int await(Tx t, boolean answer, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		synchronized (t) {
			long left;
			while (t.state >= 0 && (answer ? t.value == null : t.state == 0) && (left = end - System.currentTimeMillis()) > 0) t.wait(left);
			return t.state;
		}
	}

	private void done(Tx t, int state) {
		synchronized (t) {
			t.state = state;
			t.notifyAll();
		}
	}

	private void command(String cmd) {
		try {
			int i = cmd.indexOf('=');
			int ga = parseGroup(cmd.substring(0, i));
			txq.add(new Tx(ldata(ga, encode(dpts.get(group(ga)), cmd.substring(i + 1)))));
			if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - command " + cmd + " [" + serverName + "]");
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - command error [" + serverName + "] " + cmd + " - " + e.getMessage());
		}
	}

	/** A received cEMI frame: L_Data.ind, or L_Data.con of a frame we sent. */
	private void telegram(byte[] c) {
		int mc = c[0] & 0xff;
		int p = 2 + (c[1] & 0xff);
		if ((mc != 0x29 && mc != 0x2E) || c.length < p + 9) return;
		if (mc == 0x2E && (c[p] & 1) != 0) {
			raldabex.errorLog("ioMonitor - telegram not confirmed [" + serverName + "] - " + hex(c));
			return;
		}
		if ((c[p + 1] & 0x80) == 0) return; // not to a group address
		int src = (c[p + 2] & 0xff) << 8 | c[p + 3] & 0xff;
		int dst = (c[p + 4] & 0xff) << 8 | c[p + 5] & 0xff;
		int len = c[p + 6] & 0xff;
		int apci = ((c[p + 7] & 3) << 8 | c[p + 8] & 0xff) & 0x3C0;
		boolean small = len <= 1;
		byte[] d = apci == APCI_READ ? new byte[0] : small ? new byte[] { (byte) (c[p + 8] & 0x3F) } : Arrays.copyOfRange(c, p + 9, Math.min(c.length, p + 8 + len));
		String ga = group(dst);
		if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - telegram " + individual(src) + " > " + ga + " " + hex(c) + " [" + serverName + "]");
		frame(d, src, ga, apci == APCI_RESPONSE);
		if (apci != APCI_RESPONSE && apci != APCI_WRITE) return;
		Tx r = reads.remove(dst);
		if (r != null) synchronized (r) {
			r.small = small;
			r.value = d;
			r.notifyAll();
		}
		SystemState.ioWrite(serverName + "." + ga, decode(dpts.get(ga), d, small));
	}

	/** Hands the frame to a plug-in with a static processFrame(server, data, source, destination, response) (knxutil's monitor). */
	private void frame(byte[] d, int src, String ga, boolean response) {
		if (!frameListenerChecked) {
			frameListenerChecked = true;
			for (Class<?> c : userCode.plugins) {
				try {
					frameListener = c.getMethod("processFrame", String.class, byte[].class, String.class, String.class, boolean.class);
					break;
				} catch (Exception e) {
				}
			}
		}
		if (frameListener != null) {
			try { frameListener.invoke(null, serverName, d, individual(src), ga, response); }
			catch (Throwable e) { raldabex.errorLog("ioMonitor - processFrame error [" + serverName + "] - " + e); }
		}
	}

	/** cEMI L_Data.req, standard frame, low priority, to group address ga; apdu = TPCI/APCI + data. */
	private byte[] ldata(int ga, byte[] apdu) {
		byte[] c = new byte[9 + apdu.length];
		c[0] = 0x11;
		c[2] = (byte) 0xBC;
		c[3] = (byte) 0xE0;
		c[4] = (byte) (individual >> 8);
		c[5] = (byte) individual;
		c[6] = (byte) (ga >> 8);
		c[7] = (byte) ga;
		c[8] = (byte) (apdu.length - 1);
		System.arraycopy(apdu, 0, c, 9, apdu.length);
		return c;
	}

	private void sendTx(Tx t) throws IOException {
		t.tries++;
		t.sent = System.currentTimeMillis();
		send(data, TUNNELLING_REQUEST, new byte[] { 4, (byte) channel, (byte) sendSeq, 0 }, t.cemi);
	}

	private void send(InetSocketAddress to, int service, byte[]... parts) throws IOException {
		int len = 6;
		for (byte[] b : parts) len += b.length;
		ByteBuffer bb = ByteBuffer.allocate(len).put((byte) 6).put((byte) 0x10).putShort((short) service).putShort((short) len);
		for (byte[] b : parts) bb.put(b);
		socket.send(new DatagramPacket(bb.array(), len, to));
	}

	private byte[] receive() throws IOException {
		byte[] buf = new byte[512];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		try {
			socket.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		if (!p.getAddress().equals(control.getAddress()) || p.getLength() < 6 || buf[0] != 6 || buf[1] != 0x10) return null;
		return Arrays.copyOf(buf, p.getLength());
	}

	private static int service(byte[] p) {
		return (p[2] & 0xff) << 8 | p[3] & 0xff;
	}

	/** Group address "main/middle/sub" (or "main/sub") to its 16-bit value. */
	static int parseGroup(String s) {
		try {
			String[] a = s.trim().split("/");
			int m = Integer.parseInt(a[0].trim());
			if (m >= 0 && m <= 31) {
				if (a.length == 3) {
					int mi = Integer.parseInt(a[1].trim()), sub = Integer.parseInt(a[2].trim());
					if (mi >= 0 && mi <= 7 && sub >= 0 && sub <= 255) return m << 11 | mi << 8 | sub;
				} else if (a.length == 2) {
					int sub = Integer.parseInt(a[1].trim());
					if (sub >= 0 && sub <= 2047) return m << 11 | sub;
				}
			}
		} catch (Exception e) {
		}
		throw new IllegalArgumentException("illegal group address '" + s + "'");
	}

	static String group(int g) {
		return (g >> 11 & 0x1F) + "/" + (g >> 8 & 7) + "/" + (g & 0xFF);
	}

	static String individual(int a) {
		return (a >> 12 & 0xF) + "." + (a >> 8 & 0xF) + "." + (a & 0xFF);
	}

	private static int main(String dpt) {
		if (dpt == null || dpt.trim().length() == 0) return 0;
		return Integer.parseInt(dpt.trim().split("\\.")[0]);
	}

	private static String sub(String dpt) {
		int p = dpt == null ? -1 : dpt.indexOf('.');
		return p < 0 ? "" : dpt.substring(p + 1).trim();
	}

	/** Decodes the data of a telegram (small: the 6 bits inside the APCI byte) as the DPT. */
	static String decode(String dpt, byte[] d, boolean small) {
		try {
			ByteBuffer b = ByteBuffer.wrap(d);
			switch (small ? -main(dpt) : main(dpt)) {
			case -1:
				return Integer.toString(d[0] & 1);
			case -3:
				return ((d[0] & 8) == 0 ? "-" : "") + (d[0] & 7);
			case 5:
				int r = d[0] & 0xff;
				String sub = sub(dpt);
				return Long.toString(sub.equals("001") ? Math.round(r * 100 / 255.0) : sub.equals("003") ? Math.round(r * 360 / 255.0) : r);
			case 6:
				return Byte.toString(d[0]);
			case 7:
				return Integer.toString(b.getShort() & 0xffff);
			case 8:
				return Short.toString(b.getShort());
			case 9:
				int raw = b.getShort() & 0xffff;
				int m = (raw & 0x8000) != 0 ? (raw & 0x7FF) - 2048 : raw & 0x7FF;
				return BigDecimal.valueOf((long) m << (raw >> 11 & 0xF), 2).stripTrailingZeros().toPlainString();
			case 12:
				return Long.toString(b.getInt() & 0xffffffffL);
			case 13:
				return Integer.toString(b.getInt());
			case 14:
				float f = b.getFloat();
				return Float.isFinite(f) ? new BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString() : Float.toString(f);
			case 17:
				return Integer.toString(d[0] & 0x3F);
			case 232:
				return (d[0] & 0xff) + ";" + (d[1] & 0xff) + ";" + (d[2] & 0xff);
			}
		} catch (Exception e) { // too short for the DPT, or an unknown DPT name
		}
		return small ? Integer.toString(d.length > 0 ? d[0] & 0x3F : 0) : "0x" + hex(d);
	}

	/** Encodes a value as the DPT: TPCI/APCI of a GroupValue_Write followed by the data. */
	static byte[] encode(String dpt, String val) {
		String v = val.trim();
		try {
			switch (main(dpt)) {
			case 1:
				if (v.equals("1") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true")) return apdu6(1);
				if (v.equals("0") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("false")) return apdu6(0);
				break;
			case 3:
				int step = Integer.parseInt(v.replace("-", "").replace("+", ""));
				if (step >= 0 && step <= 7) return apdu6((v.startsWith("-") ? 0 : 8) | step);
				break;
			case 5:
				double d = Double.parseDouble(v.replace("%", ""));
				String sub = sub(dpt);
				double max = sub.equals("001") ? 100 : sub.equals("003") ? 360 : 255;
				if (d >= 0 && d <= max) return apdu(1, Math.round(d * 255 / max));
				break;
			case 6:
				return apdu(1, range(v, -128, 127));
			case 7:
				return apdu(2, range(v, 0, 65535));
			case 8:
				return apdu(2, range(v, -32768, 32767));
			case 9:
				double m = Double.parseDouble(v) * 100;
				int e = 0;
				while (Math.round(m) < -2048 || Math.round(m) > 2047) {
					m /= 2;
					e++;
				}
				long mi = Math.round(m);
				if (e <= 15) return apdu(2, (mi < 0 ? 0x8000 : 0) | e << 11 | (mi & 0x7FF));
				break;
			case 12:
				return apdu(4, range(v, 0, 0xffffffffL));
			case 13:
				return apdu(4, range(v, Integer.MIN_VALUE, Integer.MAX_VALUE));
			case 14:
				return apdu(4, Float.floatToIntBits(Float.parseFloat(v)));
			case 17:
				return apdu(1, range(v, 0, 63));
			case 232:
				String[] c = v.split("[;*,]");
				if (c.length == 3) return apdu(3, range(c[0], 0, 255) << 16 | range(c[1], 0, 255) << 8 | range(c[2], 0, 255));
				break;
			default:
				if (v.equalsIgnoreCase("on")) return apdu6(1);
				if (v.equalsIgnoreCase("off")) return apdu6(0);
				if (v.toLowerCase().startsWith("0x") && v.length() > 2 && v.length() % 2 == 0) {
					byte[] a = new byte[2 + (v.length() - 2) / 2];
					a[1] = (byte) 0x80;
					for (int i = 2; i < a.length; i++) a[i] = (byte) Integer.parseInt(v.substring(2 * i - 2, 2 * i), 16);
					return a;
				}
				return apdu6((int) range(v, 0, 63));
			}
		} catch (Exception e) {
		}
		throw new IllegalArgumentException("invalid value '" + val + "' for DPT " + dpt);
	}

	private static long range(String v, long min, long max) {
		long l = Long.parseLong(v.trim());
		if (l < min || l > max) throw new IllegalArgumentException();
		return l;
	}

	private static byte[] apdu6(int v) {
		return new byte[] { 0, (byte) (APCI_WRITE | v & 0x3F) };
	}

	private static byte[] apdu(int n, long v) {
		byte[] a = new byte[2 + n];
		a[1] = (byte) APCI_WRITE;
		for (int i = 0; i < n; i++) a[2 + i] = (byte) (v >> 8 * (n - 1 - i));
		return a;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}
}
