/*
 * Runs a KNXnet/IP tunnelling client for one named I/O server and holds that server's datapoint
 * and device configuration. monitor() loads the configuration, registers the instance, opens the
 * tunnel and then loops on its own thread. The loop turns queued I/O commands into cEMI frames on
 * txq and sends them one at a time until each is acknowledged. It also keeps the connection alive
 * with state requests, and acknowledges incoming telegrams and decodes them into I/O point writes.
 * write() and read() run on other threads: they enqueue a Tx and block on its monitor until the
 * loop acknowledges or fails it, or telegram() stores a read answer. The configuration methods are
 * synchronized on the instance, and devices hold references to Datapoint objects, so a datapoint
 * must exist before a device uses it and can't be deleted while used.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * KNX I/O server: a KNXnet/IP tunnelling connection (UDP, port 3671 by default) to a KNX IP interface.
 * Every group telegram seen on the bus (cEMI L_Data.ind, and the L_Data.con of our own) is written to the
 * I/O point "server.<id>" of its datapoint (else "server.main/middle/sub", the group address), decoded by the
 * datapoint's DPT; "server.connection" is online/offline. A command "<id>=value" or "main/middle/sub=value"
 * (ioset, events, keypad) is sent as a GroupValue_Write with the datapoint's priority.
 * Datapoints (group address, DPT, id, description, priority, read at start) and the lights, dimmers, RGB
 * lights, automations and thermostats built on them are set up by plugins/knxutil (or an ETS4 project import)
 * and kept in the properties file knx_<server>.ini of the home (commitConfiguration), read at start:
 *   dp.<address>.dpt|id|description|priority|read|icon|thumbnail, <kind>.<id>.<field> (the add* parameters).
 * Without a datapoint, 6-bit data is a number 0..63 and longer data is hex "0x...".
 * DPTs: 1 (0/1), 3 (step code, "-" = decrease), 5 (0..255; 5.001 0..100 %, 5.003 0..360 deg), 6, 7, 8,
 * 9 (2-byte float), 12, 13, 14 (4-byte float), 17 (scene 0..63), 18 ("scene/1" run, "scene/record" learn),
 * 232 (RGB "r;g;b"); other types as hex.
 */
public class Knx {

	/**
	 * KNXnet/IP service type codes, carried in bytes 2..3 of every packet header; service() reads
	 * them back for the switch in monitor().
	 */
	private static final int CONNECT_REQUEST = 0x0205, CONNECT_RESPONSE = 0x0206;
	private static final int CONNECTIONSTATE_REQUEST = 0x0207, CONNECTIONSTATE_RESPONSE = 0x0208;
	private static final int DISCONNECT_REQUEST = 0x0209, DISCONNECT_RESPONSE = 0x020A;
	private static final int TUNNELLING_REQUEST = 0x0420, TUNNELLING_ACK = 0x0421;
	/**
	 * APCI values as they appear after telegram() masks the two APDU bytes with 0x3C0; apdu6() and
	 * apdu() put APCI_WRITE into the second APDU byte.
	 */
	private static final int APCI_READ = 0x000, APCI_RESPONSE = 0x040, APCI_WRITE = 0x080;

	/**
	 * Filled by monitor() only after load(), so getInstance() hands out instances whose tables are
	 * already populated.
	 */
	private static final Hashtable<String, Knx> instances = new Hashtable<String, Knx>();

	private String serverName;
	private ArrayBlockingQueue<String> ioqtx;
	/**
	 * Keyed by the 16-bit group address, the same value parseGroup() returns and a received frame
	 * carries, so ldata(), command() and telegram() look up without string conversion.
	 */
	private final Hashtable<Integer, Datapoint> datapoints = new Hashtable<Integer, Datapoint>(); // by group address
	private final Hashtable<String, Light> lights = new Hashtable<String, Light>(); // devices by id
	private final Hashtable<String, Dimmer> dimmers = new Hashtable<String, Dimmer>();
	private final Hashtable<String, RGB> rgbs = new Hashtable<String, RGB>();
	private final Hashtable<String, Autom> automs = new Hashtable<String, Autom>();
	private final Hashtable<String, Thermostat> thermostats = new Hashtable<String, Thermostat>();
	/**
	 * Filled by command(), write(), read() and the start-up reads; the loop takes the next frame
	 * only when no frame is waiting for its TUNNELLING_ACK.
	 */
	private final LinkedBlockingQueue<Tx> txq = new LinkedBlockingQueue<Tx>();
	/**
	 * One waiting reader per address: a second read() with wait on the same address replaces the
	 * first entry, and the first then waits until its timeout.
	 */
	private final Hashtable<Integer, Tx> reads = new Hashtable<Integer, Tx>(); // waiting GroupValue_Read by group address
	private DatagramSocket socket;
	private InetSocketAddress control, data;
	/**
	 * channel stays -1 until a CONNECT_RESPONSE is accepted and goes back to -1 when the interface
	 * disconnects, which makes shutdown skip DISCONNECT_REQUEST; sendSeq and recvSeq are 8-bit
	 * counters that wrap from 255 to 0; individual is our own address from the response, 0 when
	 * the response is shorter than 20 bytes.
	 */
	private int channel = -1, sendSeq, recvSeq, individual;
	/**
	 * Eight bytes: structure length 8, host protocol 1 (IPv4 UDP), the four address bytes and the
	 * port, high byte first.
	 */
	private byte[] hpai; // our UDP endpoint (HPAI)
	/**
	 * Volatile because write() and read() check it from other threads than the loop that sets it.
	 */
	private volatile boolean connected;
	/**
	 * Looked up once, on the first telegram; whether a method was found or not,
	 * frameListenerChecked keeps the lookup from running again.
	 */
	private Method frameListener;
	private boolean frameListenerChecked;

	/** A cEMI frame to send; state 0 queued, 1 acknowledged, -1 failed; value: the data of a read answer. */
	private static class Tx {
		/**
		 * The complete cEMI frame; it is resent unchanged when no ack comes, and the tunnelling
		 * header around it carries the current sendSeq.
		 */
		final byte[] cemi;
		/**
		 * tries counts sends; the loop sends twice at most and then ends the connection, so with
		 * the 1000 ms wait a frame fails after about 2 s.
		 */
		int state, tries;
		long sent;
		byte[] value;
		/**
		 * Set with value by telegram(): true when the answer's data sat in the 6 bits of the APCI
		 * byte, which decode() needs to know.
		 */
		boolean small;

		Tx(byte[] cemi) {
			this.cemi = cemi;
		}
	}

	/**
	 * Holds no state until monitor() runs; the configuration and connection are all set up there.
	 */
	public Knx() {
	}

	/** The running instance of the KNX I/O server of that name, null if none. */
	public static Knx getInstance(String selectedServerName) {
		// The null check is needed because Hashtable.get throws on a null key.
		return selectedServerName == null ? null : instances.get(selectedServerName);
	}

	/**
	 * Runs on the I/O server's thread until me.quit is set; an error while connecting or in the
	 * loop ends the method after cleanup, with no reconnect here. The heartbeat field is refreshed
	 * on every pass of the loop.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		InetSocketAddress address = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		// Loading comes before the connection so the datapoints with read set are known when the
		// start-up reads are queued below.
		load();
		instances.put(serverName, this);

		try { userCode.IOStartupEvent(ioIndex); }
		catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		PluginsWrapper.register(serverName, PluginsWrapper.TYPE_KNX, this);

		try {
			if (address == null || address.getAddress() == null) throw new Exception("no address of the KNX IP interface");
			// A port of 0 means the KNXnet/IP default 3671; data starts equal to control and may
			// be replaced by the endpoint the interface returns.
			control = data = new InetSocketAddress(address.getAddress(), address.getPort() == 0 ? 3671 : address.getPort());
			socket = new DatagramSocket();
			// The 50 ms receive timeout lets the loop poll the command queue, the retry timer and
			// the heartbeat between packets.
			socket.setSoTimeout(50);
			// Connecting a UDP socket sends nothing; it only makes the system choose the local
			// address of the route to the interface, which goes into the HPAI together with the
			// port of the real socket.
			try (DatagramSocket probe = new DatagramSocket()) { // our address as the interface sees it
				probe.connect(control);
				byte[] a = probe.getLocalAddress().getAddress();
				int port = socket.getLocalPort();
				hpai = new byte[] { 8, 1, a[0], a[1], a[2], a[3], (byte) (port >> 8), (byte) port };
			}
			// Body: control HPAI, data HPAI (both ours) and the 4-byte CRI: length 4, type 4
			// (tunnel connection), layer 2 (link layer), reserved 0.
			send(control, CONNECT_REQUEST, hpai, hpai, new byte[] { 4, 4, 2, 0 }); // CRI: tunnel connection, link layer
			byte[] r = null;
			// Other packets arriving during these 10 s are dropped; each receive() blocks at most
			// 50 ms, so the deadline is checked often.
			for (long end = System.currentTimeMillis() + 10000; r == null && System.currentTimeMillis() < end;) {
				byte[] p = receive();
				if (p != null && service(p) == CONNECT_RESPONSE && p.length >= 8) r = p;
			}
			if (r == null) throw new Exception("no CONNECT_RESPONSE");
			// Response layout after the 6-byte header: channel id at 6, status at 7, data HPAI at
			// 8..15 (address 10..13, port 14..15), then the CRD whose bytes 18..19 hold our
			// individual address.
			if (r[7] != 0) throw new Exception("connection refused, status 0x" + hex(new byte[] { r[7] }));
			channel = r[6] & 0xff;
			// The returned data endpoint is used only when both its address and its port are
			// nonzero; otherwise tunnelling goes to the control endpoint.
			if (r.length >= 16 && (r[10] | r[11] | r[12] | r[13]) != 0 && (r[14] | r[15]) != 0)
				data = new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(r, 10, 14)), (r[14] & 0xff) << 8 | r[15] & 0xff);
			if (r.length >= 20) individual = (r[18] & 0xff) << 8 | r[19] & 0xff;
			connected = true;
			raldabex.messageLog("ioMonitor - connected, channel " + channel + ", address " + individual(individual) + " [" + serverName + "]");
			SystemState.ioServersInitializedSet(ioIndex, true);
			SystemState.ioWrite(serverName + ".connection", "online");
			// The APDU 0,0 is a GroupValue_Read, so each datapoint marked read gets its current
			// value as a response soon after connecting.
			for (Datapoint dp : datapoints.values()) if (dp.read) txq.add(new Tx(ldata(dp.addr, new byte[] { 0, 0 })));
		} catch (Exception e) {
			// Setting quit skips the loop and goes straight to cleanup; channel stays -1 unless
			// the CONNECT_RESPONSE was already accepted.
			raldabex.errorLog("ioMonitor - Generic exception [" + serverName + "] - " + e.getMessage());
			me.quit = true;
		}

		// pending is the single frame sent and not yet acknowledged; lastState is when the last
		// state response came, stateSent when an unanswered state request went out (0 when none is
		// open).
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
				// A state request goes out 60 s after the last response, then every 10 s while
				// unanswered. Trace: sent at 60 s, resent at 70 s (tries 1) and 80 s (tries 2); at
				// 90 s tries reaches 3 and the connection ends.
				if (stateSent == 0 ? now - lastState >= 60000 : now - stateSent >= 10000) {
					if (stateSent != 0 && ++stateTries >= 3) throw new Exception("no CONNECTIONSTATE_RESPONSE");
					send(control, CONNECTIONSTATE_REQUEST, new byte[] { (byte) channel, 0 }, hpai);
					stateSent = now;
				}
				byte[] p = receive();
				// Every handled service reads up to byte 7, so shorter packets are skipped.
				if (p == null || p.length < 8) continue;
				switch (service(p)) {
				case TUNNELLING_ACK:
					// An ack counts only for our channel and the sequence number of the pending
					// frame; a late ack of an earlier number is ignored. An ack with an error
					// status still advances sendSeq and fails the frame without a retry.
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
					// The expected number is processed; the one before it is a repeat sent because
					// our ack was lost, so it is acked again but not handled twice. Any other
					// number gets no ack.
					if (seq == recvSeq || seq == ((recvSeq - 1) & 0xff)) {
						send(data, TUNNELLING_ACK, new byte[] { 4, (byte) channel, (byte) seq, 0 });
						if (seq == recvSeq) {
							recvSeq = (recvSeq + 1) & 0xff;
							// The cEMI frame starts after the 6-byte header and the connection
							// header, whose own length is in byte 6.
							try { telegram(Arrays.copyOfRange(p, 6 + (p[6] & 0xff), p.length)); }
							catch (Exception e) { raldabex.errorLog("ioMonitor - bad telegram [" + serverName + "] - " + hex(p)); }
						}
					}
					break;
				case CONNECTIONSTATE_RESPONSE:
					if ((p[6] & 0xff) != channel) break;
					// A nonzero status ends the connection; a good one resets the heartbeat timers
					// and retry count.
					if (p[7] != 0) throw new Exception("connection state error 0x" + hex(new byte[] { p[7] }));
					lastState = now;
					stateSent = 0;
					stateTries = 0;
					break;
				case DISCONNECT_REQUEST:
					if ((p[6] & 0xff) != channel) break;
					// channel becomes -1 so cleanup doesn't send a DISCONNECT_REQUEST on a
					// connection the interface has closed.
					send(control, DISCONNECT_RESPONSE, new byte[] { (byte) channel, 0 });
					channel = -1;
					throw new Exception("disconnected by the KNX IP interface");
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getMessage());
				me.quit = true;
			}
		}

		// Failing the pending and queued frames wakes every write() and read() caller blocked in
		// await(), which then sees state -1.
		boolean wasConnected = connected;
		connected = false;
		if (pending != null) done(pending, -1);
		Tx t;
		while ((t = txq.poll()) != null) done(t, -1);
		// Best effort: errors while disconnecting or closing are ignored so the quit is always
		// logged.
		try { if (channel >= 0 && socket != null) send(control, DISCONNECT_REQUEST, new byte[] { (byte) channel, 0 }, hpai); } catch (Exception e) { }
		try { socket.close(); } catch (Exception e) { }
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		// offline is written only when online was written before.
		if (wasConnected) SystemState.ioWrite(serverName + ".connection", "offline");
	}

	/** User command "main/middle/sub.value" from the web UI: a command to that point. */
	String keypad(String ids) {
		// The split is at the first dot, which a group address never contains: "1/2/3.on" sets the
		// point "<server>.1/2/3" to "on". A missing or leading dot returns null, otherwise "".
		int p = ids.indexOf('.');
		if (p < 1) return null;
		SystemState.ioSet(serverName + "." + ids.substring(0, p), ids.substring(p + 1));
		return "";
	}

	/** Sends a GroupValue_Write of val, encoded as dpt, to group address addr; waits for the interface's ack. */
	public void write(String dpt, String addr, String val) {
		// Throws when not connected, when encode() rejects the value (before anything is queued),
		// or when no successful ack comes within 5 s or the frame fails. The priority comes from
		// the datapoint of the address in ldata(), the encoding from the dpt argument.
		if (!connected) throw new IllegalStateException("KNX server " + serverName + " not connected");
		Tx t = new Tx(ldata(parseGroup(addr), encode(dpt, val)));
		txq.add(t);
		try {
			// On interrupt the method returns without an exception and only restores the interrupt
			// flag.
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
		// The reader is registered before the frame is queued so an answer that arrives right
		// after the ack can't be missed.
		if (wait) reads.put(ga, t);
		try {
			txq.add(t);
			// With wait, await() returns on the first GroupValue_Response or GroupValue_Write seen
			// for that address, on failure or after 5 s; without wait, on the ack, and the result
			// is null either way.
			await(t, wait, 5000);
			return (wait && t.value != null) ? decode(dpt, t.value, t.small) : null;
		} finally {
			// The two-argument remove only deletes this call's own entry, so a newer read of the
			// same address keeps its registration.
			reads.remove(ga, t);
		}
	}

	/**
	 * Waits on t's monitor, which done() and telegram() notify. It stops early when the frame
	 * failed (state -1); answer selects whether it waits for a value or only for the state to
	 * leave 0. On timeout it returns the state as it is, e.g. 0 when no ack came.
	 */
	private int await(Tx t, boolean answer, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		synchronized (t) {
			long left;
			while (t.state >= 0 && (answer ? t.value == null : t.state == 0) && (left = end - System.currentTimeMillis()) > 0) t.wait(left);
			return t.state;
		}
	}

	/**
	 * Setting the state under the monitor and notifying all waiters is what ends await() for
	 * write() and read().
	 */
	private void done(Tx t, int state) {
		synchronized (t) {
			t.state = state;
			t.notifyAll();
		}
	}

	/**
	 * The text before the first '=' is tried as a datapoint id, then as a group address whose
	 * datapoint gives the DPT. Example "1/2/3=50" with a 5.001 datapoint: 50*255/100 = 127.5
	 * rounds to 128, giving APDU 00 80 80. A command without '=' throws in substring and is only
	 * logged.
	 */
	private void command(String cmd) {
		try {
			int i = cmd.indexOf('=');
			Datapoint dp = null;
			// Ids are unique across datapoints (datapoint() checks), so at most one datapoint
			// matches.
			for (Datapoint d : datapoints.values()) if (d.id.equals(cmd.substring(0, i))) dp = d;
			int ga = dp != null ? dp.addr : parseGroup(cmd.substring(0, i));
			if (dp == null) dp = datapoints.get(ga);
			txq.add(new Tx(ldata(ga, encode(dp == null ? null : dp.dpt, cmd.substring(i + 1)))));
			if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - command " + cmd + " [" + serverName + "]");
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - command error [" + serverName + "] " + cmd + " - " + e.getMessage());
		}
	}

	/** A received cEMI frame: L_Data.ind, or L_Data.con of a frame we sent. */
	private void telegram(byte[] c) {
		// 0x29 is the cEMI L_Data.ind and 0x2E the L_Data.con message code; p skips the additional
		// information whose length is in byte 1.
		int mc = c[0] & 0xff;
		int p = 2 + (c[1] & 0xff);
		// Nine bytes must follow: two control fields, source, destination, length, TPCI and APCI
		// bytes.
		if ((mc != 0x29 && mc != 0x2E) || c.length < p + 9) return;
		// Bit 0 of the first control field in a confirmation flags that the frame was not sent
		// successfully.
		if (mc == 0x2E && (c[p] & 1) != 0) {
			raldabex.errorLog("ioMonitor - telegram not confirmed [" + serverName + "] - " + hex(c));
			return;
		}
		// Bit 7 of the second control field marks a group destination; frames to individual
		// addresses are dropped.
		if ((c[p + 1] & 0x80) == 0) return; // not to a group address
		int src = (c[p + 2] & 0xff) << 8 | c[p + 3] & 0xff;
		int dst = (c[p + 4] & 0xff) << 8 | c[p + 5] & 0xff;
		int len = c[p + 6] & 0xff;
		// The 4-bit APCI spans the low 2 bits of the TPCI byte and the top 2 bits of the next.
		// Example 00 81: (0x0081 & 0x3C0) = 0x80, a write whose 6-bit data is 1.
		int apci = ((c[p + 7] & 3) << 8 | c[p + 8] & 0xff) & 0x3C0;
		// The length counts the APCI byte plus data, so 1 means the value sits in the 6 low bits
		// of that byte.
		boolean small = len <= 1;
		// Reads carry no data; longer data runs from p+9 for len-1 bytes, clipped to the frame,
		// e.g. len 3 gives two bytes.
		byte[] d = apci == APCI_READ ? new byte[0] : small ? new byte[] { (byte) (c[p + 8] & 0x3F) } : Arrays.copyOfRange(c, p + 9, Math.min(c.length, p + 8 + len));
		String ga = group(dst);
		if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - telegram " + individual(src) + " > " + ga + " " + hex(c) + " [" + serverName + "]");
		// The frame listener sees every group telegram, reads included, before the I/O point
		// update.
		frame(d, src, ga, apci == APCI_RESPONSE);
		if (apci != APCI_RESPONSE && apci != APCI_WRITE) return;
		// A waiting read() is answered by a write to the address as well as by a response.
		Tx r = reads.remove(dst);
		if (r != null) synchronized (r) {
			r.small = small;
			r.value = d;
			r.notifyAll();
		}
		Datapoint dp = datapoints.get(dst);
		// The point is named by the datapoint id when there is one, otherwise by the group address
		// string.
		SystemState.ioWrite(serverName + "." + (dp == null ? ga : dp.id), decode(dp == null ? null : dp.dpt, d, small));
	}

	/** Hands the frame to a plug-in with a static processFrame(server, data, source, destination, response) (knxutil's monitor). */
	private void frame(byte[] d, int src, String ga, boolean response) {
		// The first plug-in class with a matching public processFrame wins; invoke with a null
		// target only works for a static method.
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
			// Any exception from the plug-in, including one it throws itself, is logged so the
			// tunnel loop keeps running.
			try { frameListener.invoke(null, serverName, d, individual(src), ga, response); }
			catch (Throwable e) { raldabex.errorLog("ioMonitor - processFrame error [" + serverName + "] - " + e); }
		}
	}

	/** cEMI L_Data.req, standard frame, low priority, to group address ga; apdu = TPCI/APCI + data. */
	private byte[] ldata(int ga, byte[] apdu) {
		// Byte 0 is the L_Data.req message code and byte 1 (0) the length of the additional
		// information.
		byte[] c = new byte[9 + apdu.length];
		c[0] = 0x11;
		Datapoint dp = datapoints.get(ga);
		// 0xB0 is the first control field without priority; the priority fills bits 3..2, e.g. low
		// (3) gives 0xBC. A group address without a datapoint gets low.
		c[2] = (byte) (0xB0 | (dp == null ? 3 : priority(dp.priorityString)) << 2);
		// 0xE0 marks a group destination and sets hop count 6.
		c[3] = (byte) 0xE0;
		c[4] = (byte) (individual >> 8);
		c[5] = (byte) individual;
		c[6] = (byte) (ga >> 8);
		c[7] = (byte) ga;
		// The length excludes the TPCI byte: a 2-byte APDU from apdu6() gives 1, a 1-byte value
		// from apdu() gives 2.
		c[8] = (byte) (apdu.length - 1);
		System.arraycopy(apdu, 0, c, 9, apdu.length);
		return c;
	}

	/**
	 * The connection header uses the current sendSeq, which only the matching ack advances, so a
	 * resend carries the same number.
	 */
	private void sendTx(Tx t) throws IOException {
		t.tries++;
		t.sent = System.currentTimeMillis();
		send(data, TUNNELLING_REQUEST, new byte[] { 4, (byte) channel, (byte) sendSeq, 0 }, t.cemi);
	}

	/**
	 * Adds the 6-byte KNXnet/IP header (header length 6, version 0x10, service, total length)
	 * before the parts; a state request with channel bytes and an HPAI totals 16 bytes.
	 */
	private void send(InetSocketAddress to, int service, byte[]... parts) throws IOException {
		int len = 6;
		for (byte[] b : parts) len += b.length;
		ByteBuffer bb = ByteBuffer.allocate(len).put((byte) 6).put((byte) 0x10).putShort((short) service).putShort((short) len);
		for (byte[] b : parts) bb.put(b);
		socket.send(new DatagramPacket(bb.array(), len, to));
	}

	/**
	 * Returns null on a receive timeout, for packets from any host other than the interface's
	 * address, and for packets without a KNXnet/IP header; otherwise a copy trimmed to the
	 * received length.
	 */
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

	/**
	 * The service type is bytes 2..3 of the header, high byte first.
	 */
	private static int service(byte[] p) {
		return (p[2] & 0xff) << 8 | p[3] & 0xff;
	}

	// ---------------------------------------------------------------- datapoint configuration (plugins/knxutil)

	/** A group address of the configuration: its DPT, the id of its I/O point, description, priority, read at start. */
	public static class Datapoint implements Comparable<Datapoint> {
		/**
		 * addr is the 16-bit address, addrString its "main/middle/sub" form as written to the
		 * file.
		 */
		public int addr;
		public String addrString, dpt, id, description, priorityString;
		public boolean read;
		/**
		 * Back reference set by datapoint(), so belongsToVirtualDPs() can search the devices of
		 * its own server.
		 */
		Knx server;

		/** True when a light, dimmer, RGB light, automation or thermostat uses it (its DPT can't change). */
		public boolean belongsToVirtualDPs() {
			// user() compares by identity, so only this Datapoint object counts, not another one
			// with the same address.
			return server.user(this) != null;
		}

		/** The data of a frame, as processFrame gets it, decoded by the DPT. */
		public String userDataToStringValue(byte[] data) {
			// 6-bit DPTs (size 0) are decoded from the small form; for the other DPTs the data
			// bytes are decoded as they are.
			return decode(dpt, data, size(dpt) == 0);
		}

		public int compareTo(Datapoint o) {
			return Integer.compare(addr, o.addr);
		}
	}

	public static class DatapointDPT1 extends Datapoint {
		public String icon, thumbnail;
	}

	public static class DatapointDPT3 extends Datapoint {
	}

	public static class DatapointDPT5 extends Datapoint {
	}

	public static class DatapointDPT9 extends Datapoint {
	}

	public static class DatapointDPT232 extends Datapoint {
	}

	/** A datapoint of another DPT; bytes: its data length (0: 6 bits in the APCI byte). */
	public static class DatapointGeneric extends Datapoint {
		/**
		 * Set by datapoint() from size() of the DPT.
		 */
		public int bytes;
	}

	/** A light, dimmer, RGB light, automation or thermostat ("<kind>.<id>" its prefix) and the datapoints it uses. */
	public abstract static class Virtual {
		/**
		 * prefix is "<kind>.<id>", e.g. "light.kitchen", and is what user() reports.
		 */
		public String id, prefix, description;

		/**
		 * Unset optional fields are null in the array, which never equals a datapoint in user().
		 */
		abstract Datapoint[] dps();
	}

	/**
	 * Ids sort with compareIds(), so numeric ids come first in numeric order.
	 */
	public static class Light extends Virtual implements Comparable<Light> {
		public Datapoint fb_onoff, cmd_onoff;
		public String on, icon, thumbnail;

		Datapoint[] dps() {
			return new Datapoint[] { fb_onoff, cmd_onoff };
		}

		public int compareTo(Light o) {
			return compareIds(id, o.id);
		}
	}

	public static class Dimmer extends Virtual implements Comparable<Dimmer> {
		public Datapoint fb_level, fb_onoff, cmd_level, cmd_onoff, cmd_step;
		public String on, stepVal, thumbnail;
		public int tripTime; // 0 none, -1 auto

		Datapoint[] dps() {
			return new Datapoint[] { fb_level, fb_onoff, cmd_level, cmd_onoff, cmd_step };
		}

		public int compareTo(Dimmer o) {
			return compareIds(id, o.id);
		}
	}

	public static class RGB extends Virtual implements Comparable<RGB> {
		public Datapoint fb_rgb, fb_onoff, cmd_rgb, cmd_onoff;
		public String on;

		Datapoint[] dps() {
			return new Datapoint[] { fb_rgb, fb_onoff, cmd_rgb, cmd_onoff };
		}

		public int compareTo(RGB o) {
			return compareIds(id, o.id);
		}
	}

	public static class Autom extends Virtual implements Comparable<Autom> {
		public Datapoint fb_moving, fb_position, fb_stopDown, fb_stopUp, fb_upDown, cmd_stop, cmd_upDown, cmd_position;
		public String usePosition, up, closed, icon, thumbnail;
		public int tripTime; // 0 none

		Datapoint[] dps() {
			return new Datapoint[] { fb_moving, fb_position, fb_stopDown, fb_stopUp, fb_upDown, cmd_stop, cmd_upDown, cmd_position };
		}

		public int compareTo(Autom o) {
			return compareIds(id, o.id);
		}
	}

	public static class Thermostat extends Virtual implements Comparable<Thermostat> {
		public Datapoint fb_setpoint, fb_status, fb_temp, fb_mode, fb_heating_status, fb_cooling_status, cmd_setpoint, cmd_setpoint_mode;
		public String unit;

		Datapoint[] dps() {
			return new Datapoint[] { fb_setpoint, fb_status, fb_temp, fb_mode, fb_heating_status, fb_cooling_status, cmd_setpoint, cmd_setpoint_mode };
		}

		public int compareTo(Thermostat o) {
			return compareIds(id, o.id);
		}
	}

	/**
	 * Each getter returns a snapshot in a new Vector, so callers can iterate while the loop or
	 * another caller changes the table.
	 */
	public Collection<Datapoint> getDatapoints() {
		return new Vector<Datapoint>(datapoints.values());
	}

	/** The datapoint of group address addr, null if none. */
	public Datapoint getDatapoint(String addr) {
		// Throws IllegalArgumentException for a malformed address instead of returning null.
		return datapoints.get(parseGroup(addr));
	}

	public Collection<Light> getLightDPs() {
		return new Vector<Light>(lights.values());
	}

	public Light getLight(String id) {
		return lights.get(id);
	}

	public Collection<Dimmer> getDimmerDPs() {
		return new Vector<Dimmer>(dimmers.values());
	}

	public Dimmer getDimmer(String id) {
		return dimmers.get(id);
	}

	public Collection<RGB> getRgbDPs() {
		return new Vector<RGB>(rgbs.values());
	}

	public RGB getRgb(String id) {
		return rgbs.get(id);
	}

	public Collection<Autom> getAutomDPs() {
		return new Vector<Autom>(automs.values());
	}

	public Autom getAutom(String id) {
		return automs.get(id);
	}

	public Collection<Thermostat> getThermostatDPs() {
		return new Vector<Thermostat>(thermostats.values());
	}

	public Thermostat getThermostat(String id) {
		return thermostats.get(id);
	}

	/**
	 * datapoint() checks the DPT, address, id and priority; only the duplicate address check is
	 * left here.
	 */
	public synchronized void addDatapoint(String dpt, String addr, String id, String descr, String priority, boolean read, String icon, String thumb) {
		Datapoint d = datapoint(dpt, addr, id, descr, priority, read, icon, thumb);
		if (datapoints.containsKey(d.addr)) throw new IllegalArgumentException("datapoint " + d.addrString + " already exists");
		datapoints.put(d.addr, d);
	}

	/**
	 * An unused datapoint is replaced by the new object. A used one is changed in place because
	 * devices hold its reference, and only within the same class: 5.001 to 5.003 is allowed (both
	 * DPT5), 5.001 to 9.001 is not. The address can't change, since it selects the datapoint.
	 */
	public synchronized void editDatapoint(String dpt, String addr, String id, String descr, String priority, boolean read, String icon, String thumb) {
		Datapoint d = datapoint(dpt, addr, id, descr, priority, read, icon, thumb);
		Datapoint old = datapoints.get(d.addr);
		if (old == null) throw new IllegalArgumentException("datapoint " + d.addrString + " not found");
		String user = user(old);
		if (user == null) {
			datapoints.put(d.addr, d);
			return;
		}
		if (d.getClass() != old.getClass()) throw new IllegalArgumentException("datapoint " + d.addrString + " is used by " + user + ", its DPT can't become " + d.dpt);
		old.dpt = d.dpt; // in place: the device keeps it
		old.id = d.id;
		old.description = d.description;
		old.priorityString = d.priorityString;
		old.read = d.read;
		if (old instanceof DatapointDPT1) {
			((DatapointDPT1) old).icon = ((DatapointDPT1) d).icon;
			((DatapointDPT1) old).thumbnail = ((DatapointDPT1) d).thumbnail;
		}
	}

	/**
	 * Refuses while any device references the datapoint, so devices never point at a removed
	 * object.
	 */
	public synchronized void deleteDatapoint(String addr) {
		int ga = parseGroup(addr);
		Datapoint d = datapoints.get(ga);
		if (d == null) throw new IllegalArgumentException("datapoint " + group(ga) + " not found");
		String user = user(d);
		if (user != null) throw new IllegalArgumentException("datapoint " + d.addrString + " is used by " + user);
		datapoints.remove(ga);
	}

	/**
	 * With edit false the id must be new, with edit true it must exist and the entry is replaced.
	 * An empty address leaves a field null; a given one must exist and be DPT 1. on is
	 * canonicalised to "1" or "0".
	 */
	public synchronized void addLight(String id, String fbOnOff, String cmdOnOff, String on, String descr, String icon, String thumb, boolean edit) {
		Light l = new Light();
		l.id = deviceId(id, lights, edit, "light");
		l.prefix = "light." + l.id;
		l.fb_onoff = ref(fbOnOff, DatapointDPT1.class, "on/off feedback");
		l.cmd_onoff = ref(cmdOnOff, DatapointDPT1.class, "on/off command");
		l.on = oneOf(on, "on value", "1", "0");
		l.description = descr == null ? "" : descr.trim();
		l.icon = text(icon);
		l.thumbnail = text(thumb);
		lights.put(l.id, l);
	}

	/** trip: "0" no dimming time, "auto", or the time. */
	public synchronized void addDimmer(String id, String fbLevel, String fbOnOff, String cmdLevel, String cmdOnOff, String cmdStep, String stepVal, String on, String trip, String descr, String thumb, boolean edit) {
		// Addresses are checked as in addLight, with levels DPT 5 and step DPT 3. stepVal must be
		// 1..7; trip " Auto " gives -1, empty gives 0, another number its value, anything else
		// throws.
		Dimmer d = new Dimmer();
		d.id = deviceId(id, dimmers, edit, "dimmer");
		d.prefix = "dimmer." + d.id;
		d.fb_level = ref(fbLevel, DatapointDPT5.class, "level feedback");
		d.fb_onoff = ref(fbOnOff, DatapointDPT1.class, "on/off feedback");
		d.cmd_level = ref(cmdLevel, DatapointDPT5.class, "level command");
		d.cmd_onoff = ref(cmdOnOff, DatapointDPT1.class, "on/off command");
		d.cmd_step = ref(cmdStep, DatapointDPT3.class, "step command");
		d.stepVal = Integer.toString(number(stepVal, "step value", 1, 7));
		d.on = oneOf(on, "on value", "1", "0");
		d.tripTime = trip != null && trip.trim().equalsIgnoreCase("auto") ? -1 : text(trip) == null ? 0 : number(trip, "trip time", 0, Integer.MAX_VALUE);
		d.description = descr == null ? "" : descr.trim();
		d.thumbnail = text(thumb);
		dimmers.put(d.id, d);
	}

	/**
	 * The RGB fields need DPT 232 datapoints and the on/off fields DPT 1; edit works as in
	 * addLight.
	 */
	public synchronized void addRgb(String id, String fbRgb, String fbOnOff, String cmdRgb, String cmdOnOff, String on, String descr, boolean edit) {
		RGB r = new RGB();
		r.id = deviceId(id, rgbs, edit, "RGB");
		r.prefix = "rgb." + r.id;
		r.fb_rgb = ref(fbRgb, DatapointDPT232.class, "RGB feedback");
		r.fb_onoff = ref(fbOnOff, DatapointDPT1.class, "on/off feedback");
		r.cmd_rgb = ref(cmdRgb, DatapointDPT232.class, "RGB command");
		r.cmd_onoff = ref(cmdOnOff, DatapointDPT1.class, "on/off command");
		r.on = oneOf(on, "on value", "1", "0");
		r.description = descr == null ? "" : descr.trim();
		rgbs.put(r.id, r);
	}

	/** usePosition "true"/"false"; trip: the trip time, "" none; up: "0"/"1", the up value; closed: "255"/"0", the closed position. */
	public synchronized void addAutom(String id, String fbMov, String fbPos, String fbStopDown, String fbStopUp, String fbUpDown, String cmdStop, String cmdUpDown, String cmdPosition, String usePosition, String trip, String up, String closed, String descr, String icon, String thumb, boolean edit) {
		// Positions need DPT 5 datapoints and the other fields DPT 1. An empty trip gives 0; each
		// yes/no field must match one of its two allowed strings, case-insensitively.
		Autom a = new Autom();
		a.id = deviceId(id, automs, edit, "automation");
		a.prefix = "autom." + a.id;
		a.fb_moving = ref(fbMov, DatapointDPT1.class, "moving feedback");
		a.fb_position = ref(fbPos, DatapointDPT5.class, "position feedback");
		a.fb_stopDown = ref(fbStopDown, DatapointDPT1.class, "stop down feedback");
		a.fb_stopUp = ref(fbStopUp, DatapointDPT1.class, "stop up feedback");
		a.fb_upDown = ref(fbUpDown, DatapointDPT1.class, "up/down feedback");
		a.cmd_stop = ref(cmdStop, DatapointDPT1.class, "stop command");
		a.cmd_upDown = ref(cmdUpDown, DatapointDPT1.class, "up/down command");
		a.cmd_position = ref(cmdPosition, DatapointDPT5.class, "position command");
		a.usePosition = oneOf(usePosition, "use position", "true", "false");
		a.tripTime = text(trip) == null ? 0 : number(trip, "trip time", 0, Integer.MAX_VALUE);
		a.up = oneOf(up, "up value", "0", "1");
		a.closed = oneOf(closed, "closed value", "255", "0");
		a.description = descr == null ? "" : descr.trim();
		a.icon = text(icon);
		a.thumbnail = text(thumb);
		automs.put(a.id, a);
	}

	/**
	 * Setpoints and temperature need DPT 9 datapoints, status and setpoint mode DPT 5, mode DPT 1;
	 * unit is stored as "C" or "F".
	 */
	public synchronized void addThermostat(String id, String fbSetpoint, String fbStatus, String fbTemp, String fbMode, String fbHeatingSt, String fbCoolingSt, String cmdSetpoint, String cmdSetpointMode, String unit, String descr, boolean edit) {
		Thermostat t = new Thermostat();
		t.id = deviceId(id, thermostats, edit, "thermostat");
		t.prefix = "thermostat." + t.id;
		t.fb_setpoint = ref(fbSetpoint, DatapointDPT9.class, "setpoint feedback");
		t.fb_status = ref(fbStatus, DatapointDPT5.class, "setpoint mode feedback");
		t.fb_temp = ref(fbTemp, DatapointDPT9.class, "temperature feedback");
		t.fb_mode = ref(fbMode, DatapointDPT1.class, "mode feedback");
		t.fb_heating_status = ref(fbHeatingSt, DatapointDPT5.class, "heating status feedback");
		t.fb_cooling_status = ref(fbCoolingSt, DatapointDPT5.class, "cooling status feedback");
		t.cmd_setpoint = ref(cmdSetpoint, DatapointDPT9.class, "setpoint command");
		t.cmd_setpoint_mode = ref(cmdSetpointMode, DatapointDPT5.class, "setpoint mode command");
		t.unit = oneOf(unit, "unit", "C", "F");
		t.description = descr == null ? "" : descr.trim();
		thermostats.put(t.id, t);
	}

	/**
	 * Deleting a device frees its datapoints for deleteDatapoint() and DPT changes.
	 */
	public synchronized void deleteLight(String id) {
		if (lights.remove(id) == null) throw new IllegalArgumentException("light " + id + " not found");
	}

	public synchronized void deleteDimmer(String id) {
		if (dimmers.remove(id) == null) throw new IllegalArgumentException("dimmer " + id + " not found");
	}

	public synchronized void deleteRgb(String id) {
		if (rgbs.remove(id) == null) throw new IllegalArgumentException("RGB " + id + " not found");
	}

	public synchronized void deleteAutom(String id) {
		if (automs.remove(id) == null) throw new IllegalArgumentException("automation " + id + " not found");
	}

	public synchronized void deleteThermostat(String id) {
		if (thermostats.remove(id) == null) throw new IllegalArgumentException("thermostat " + id + " not found");
	}

	/** Sends a DPT 18 scene control to addr: scene 0..63, value "1" (run) or "record" (learn). */
	public void writeDPT18(String addr, String val18, String scene18) {
		// Example: addr, "record", "5" writes "5/record", encoded as the single byte 0x85. Blocks
		// and throws like write().
		write("18", addr, scene18 + "/" + val18);
	}

	/** Writes the configuration to knx_<server>.ini. */
	public synchronized void commitConfiguration() throws IOException {
		// Null or empty values are left out by put(), and devices store their datapoints by
		// address string; load() reads back the same keys.
		Properties p = new Properties();
		for (Datapoint d : datapoints.values()) {
			String k = "dp." + d.addrString + ".";
			put(p, k + "dpt", d.dpt);
			put(p, k + "id", d.id);
			put(p, k + "description", d.description);
			put(p, k + "priority", d.priorityString);
			put(p, k + "read", Boolean.toString(d.read));
			if (d instanceof DatapointDPT1) {
				put(p, k + "icon", ((DatapointDPT1) d).icon);
				put(p, k + "thumbnail", ((DatapointDPT1) d).thumbnail);
			}
		}
		for (Light l : lights.values()) {
			String k = "light." + l.id + ".";
			put(p, k + "fbOnOff", l.fb_onoff);
			put(p, k + "cmdOnOff", l.cmd_onoff);
			put(p, k + "on", l.on);
			put(p, k + "description", l.description);
			put(p, k + "icon", l.icon);
			put(p, k + "thumbnail", l.thumbnail);
		}
		for (Dimmer d : dimmers.values()) {
			String k = "dimmer." + d.id + ".";
			put(p, k + "fbLevel", d.fb_level);
			put(p, k + "fbOnOff", d.fb_onoff);
			put(p, k + "cmdLevel", d.cmd_level);
			put(p, k + "cmdOnOff", d.cmd_onoff);
			put(p, k + "cmdStep", d.cmd_step);
			put(p, k + "stepVal", d.stepVal);
			put(p, k + "on", d.on);
			// tripTime -1 is saved as "auto", which addDimmer() turns back into -1.
			put(p, k + "trip", d.tripTime < 0 ? "auto" : Integer.toString(d.tripTime));
			put(p, k + "description", d.description);
			put(p, k + "thumbnail", d.thumbnail);
		}
		for (RGB r : rgbs.values()) {
			String k = "rgb." + r.id + ".";
			put(p, k + "fbRgb", r.fb_rgb);
			put(p, k + "fbOnOff", r.fb_onoff);
			put(p, k + "cmdRgb", r.cmd_rgb);
			put(p, k + "cmdOnOff", r.cmd_onoff);
			put(p, k + "on", r.on);
			put(p, k + "description", r.description);
		}
		for (Autom a : automs.values()) {
			String k = "autom." + a.id + ".";
			put(p, k + "fbMoving", a.fb_moving);
			put(p, k + "fbPosition", a.fb_position);
			put(p, k + "fbStopDown", a.fb_stopDown);
			put(p, k + "fbStopUp", a.fb_stopUp);
			put(p, k + "fbUpDown", a.fb_upDown);
			put(p, k + "cmdStop", a.cmd_stop);
			put(p, k + "cmdUpDown", a.cmd_upDown);
			put(p, k + "cmdPosition", a.cmd_position);
			put(p, k + "usePosition", a.usePosition);
			// A trip time of 0 is left out; an empty value loads as 0 again.
			put(p, k + "trip", a.tripTime > 0 ? Integer.toString(a.tripTime) : null);
			put(p, k + "up", a.up);
			put(p, k + "closed", a.closed);
			put(p, k + "description", a.description);
			put(p, k + "icon", a.icon);
			put(p, k + "thumbnail", a.thumbnail);
		}
		for (Thermostat t : thermostats.values()) {
			String k = "thermostat." + t.id + ".";
			put(p, k + "fbSetpoint", t.fb_setpoint);
			put(p, k + "fbStatus", t.fb_status);
			put(p, k + "fbTemp", t.fb_temp);
			put(p, k + "fbMode", t.fb_mode);
			put(p, k + "fbHeatingStatus", t.fb_heating_status);
			put(p, k + "fbCoolingStatus", t.fb_cooling_status);
			put(p, k + "cmdSetpoint", t.cmd_setpoint);
			put(p, k + "cmdSetpointMode", t.cmd_setpoint_mode);
			put(p, k + "unit", t.unit);
			put(p, k + "description", t.description);
		}
		StringWriter w = new StringWriter();
		p.store(w, null);
		Vector<String> lines = new Vector<String>();
		lines.add("# KNX datapoints of I/O server " + serverName + " (plugins/knxutil)");
		// The lines are sorted and comment lines dropped, which removes the timestamp line that
		// Properties.store writes; the file gets one fixed header instead.
		for (String l : new TreeSet<String>(Arrays.asList(w.toString().split("\\R")))) if (!l.startsWith("#")) lines.add(l);
		Files.write(new File(configFile()).toPath(), lines, StandardCharsets.UTF_8);
		raldabex.messageLog("ioMonitor - configuration saved to " + configFile() + " [" + serverName + "]");
	}

	/**
	 * Imports the group addresses of an ETS4 project (.knxproj, a zip of XML) as datapoints: id the address,
	 * description the name, DPT the group address's DatapointType, else that of a communication object linked
	 * to it. keep: datapoints already configured stay as they are, else they take the project's DPT and name.
	 * Returns null, or the addresses not imported with the reason, "<br />" after each.
	 */
	public synchronized String importETS4Project(String file, boolean keep) throws Exception {
		// Only successfully added or edited datapoints are counted; an address that fails, e.g.
		// because its address is already used as another datapoint's id, goes into the returned
		// text.
		StringBuilder errors = new StringBuilder();
		int n = 0;
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// Matches installation files such as "P-0123/0.xml" at the first folder level of
				// the zip.
				if (!entry.getName().matches("P-[^/]+/[0-9]+\\.xml")) continue; // the installations of the project
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				// With this feature set, parsing any file that contains a DOCTYPE fails.
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);	// a project file has no DTD
				Document doc;
				try (InputStream in = zip.getInputStream(entry)) {
					doc = f.newDocumentBuilder().parse(in);
				}
				// Keyed by the GroupAddressRefId of the Send and Receive links; putIfAbsent keeps
				// the first linked object's DPT per address.
				Hashtable<String, String> linked = new Hashtable<String, String>(); // group address Id -> DPT of a linked object
				NodeList refs = doc.getElementsByTagNameNS("*", "ComObjectInstanceRef");
				for (int i = 0; i < refs.getLength(); i++) {
					Element r = (Element) refs.item(i);
					if (r.getAttribute("DatapointType").length() == 0) continue;
					for (String tag : new String[] { "Send", "Receive" }) {
						NodeList c = r.getElementsByTagNameNS("*", tag);
						for (int j = 0; j < c.getLength(); j++) linked.putIfAbsent(((Element) c.item(j)).getAttribute("GroupAddressRefId"), r.getAttribute("DatapointType"));
					}
				}
				NodeList gas = doc.getElementsByTagNameNS("*", "GroupAddress");
				for (int i = 0; i < gas.getLength(); i++) {
					Element g = (Element) gas.item(i);
					String name = g.getAttribute("Name"), type = g.getAttribute("DatapointType"), addr = g.getAttribute("Address");
					try {
						// A plain number is the 16-bit address: "2563" gives group(2563) =
						// "1/2/3". A slashed form is normalised through parseGroup().
						addr = addr.indexOf('/') < 0 ? group(Integer.parseInt(addr.trim())) : group(parseGroup(addr));
						if (type.length() == 0) type = linked.getOrDefault(g.getAttribute("Id"), "");
						if (type.length() == 0) throw new IllegalArgumentException("no DPT");
						// "DPST-9-1" gives "9.001", "DPT-1" gives "1"; when several types are
						// listed, only the first is used.
						String[] t = type.trim().split("\\s+")[0].split("-"); // DPT-9 or DPST-9-1
						String dpt = t[1] + (t.length > 2 ? String.format(".%03d", Integer.parseInt(t[2])) : "");
						Datapoint old = datapoints.get(parseGroup(addr));
						// New datapoints use their address as id, low priority and no read at
						// start.
						if (old == null) addDatapoint(dpt, addr, addr, name, "low", false, null, null);
						else if (keep) continue;
						else editDatapoint(dpt, addr, old.id, name, old.priorityString, old.read, old instanceof DatapointDPT1 ? ((DatapointDPT1) old).icon : null,
								old instanceof DatapointDPT1 ? ((DatapointDPT1) old).thumbnail : null);
						n++;
					} catch (Exception e) {
						errors.append(addr).append(' ').append(name).append(": ").append(e.getMessage()).append("<br />");
					}
				}
			}
		}
		raldabex.messageLog("ioMonitor - " + n + " datapoints imported from " + file + " [" + serverName + "]");
		return errors.length() == 0 ? null : errors.toString();
	}

	/** Reads knx_<server>.ini (written by commitConfiguration): datapoints first, then the devices on them. */
	private void load() {
		// A missing or unreadable file leaves the tables empty and is only logged.
		File f = new File(configFile());
		if (!f.exists()) {
			raldabex.messageLog("ioMonitor - no " + f + ", no datapoints [" + serverName + "]");
			return;
		}
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - can't read " + f + " [" + serverName + "] - " + e);
			return;
		}
		TreeMap<String, HashMap<String, String>> items = new TreeMap<String, HashMap<String, String>>(); // <kind>.<id> -> field -> value
		for (String k : p.stringPropertyNames()) {
			int a = k.indexOf('.'), b = k.lastIndexOf('.');
			// The key splits at its first and last dot: "dp.1/2/3.dpt" becomes item "dp.1/2/3"
			// with field "dpt". Keys without a kind and an id part are logged and skipped.
			if (a > 0 && b > a + 1) items.computeIfAbsent(k.substring(0, b), x -> new HashMap<String, String>()).put(k.substring(b + 1), p.getProperty(k).trim());
			else raldabex.errorLog("ioMonitor - " + f + ": " + k + " ignored [" + serverName + "]");
		}
		// Datapoints are added in pass 0 and devices in pass 1, since ref() needs the datapoints
		// to exist already.
		for (int pass = 0; pass < 2; pass++) {
			for (Map.Entry<String, HashMap<String, String>> e : items.entrySet()) {
				String kind = e.getKey().substring(0, e.getKey().indexOf('.')), id = e.getKey().substring(kind.length() + 1);
				if (kind.equals("dp") != (pass == 0)) continue;
				HashMap<String, String> v = e.getValue();
				try {
					switch (kind) {
					case "dp":
						// Without an id field the address serves as the id.
						addDatapoint(v.get("dpt"), id, v.getOrDefault("id", id), v.get("description"), v.get("priority"), Boolean.parseBoolean(v.get("read")), v.get("icon"), v.get("thumbnail"));
						break;
					case "light":
						addLight(id, v.get("fbOnOff"), v.get("cmdOnOff"), v.get("on"), v.get("description"), v.get("icon"), v.get("thumbnail"), false);
						break;
					case "dimmer":
						addDimmer(id, v.get("fbLevel"), v.get("fbOnOff"), v.get("cmdLevel"), v.get("cmdOnOff"), v.get("cmdStep"), v.get("stepVal"), v.get("on"), v.get("trip"), v.get("description"), v.get("thumbnail"), false);
						break;
					case "rgb":
						addRgb(id, v.get("fbRgb"), v.get("fbOnOff"), v.get("cmdRgb"), v.get("cmdOnOff"), v.get("on"), v.get("description"), false);
						break;
					case "autom":
						addAutom(id, v.get("fbMoving"), v.get("fbPosition"), v.get("fbStopDown"), v.get("fbStopUp"), v.get("fbUpDown"), v.get("cmdStop"), v.get("cmdUpDown"), v.get("cmdPosition"),
								v.get("usePosition"), v.get("trip"), v.get("up"), v.get("closed"), v.get("description"), v.get("icon"), v.get("thumbnail"), false);
						break;
					case "thermostat":
						addThermostat(id, v.get("fbSetpoint"), v.get("fbStatus"), v.get("fbTemp"), v.get("fbMode"), v.get("fbHeatingStatus"), v.get("fbCoolingStatus"), v.get("cmdSetpoint"),
								v.get("cmdSetpointMode"), v.get("unit"), v.get("description"), false);
						break;
					default:
						throw new IllegalArgumentException("unknown kind " + kind);
					}
				} catch (Exception x) {
					// A failing item is skipped alone; a device whose datapoint failed to load
					// then fails ref() and is skipped too.
					raldabex.errorLog("ioMonitor - " + f + ": " + e.getKey() + " ignored - " + x.getMessage() + " [" + serverName + "]");
				}
			}
		}
		raldabex.messageLog("ioMonitor - " + datapoints.size() + " datapoints from " + f + " [" + serverName + "]");
	}

	/**
	 * A relative name, resolved against the process's working directory.
	 */
	private String configFile() {
		return "knx_" + serverName + ".ini";
	}

	private static void put(Properties p, String key, Object value) {
		// Datapoint fields are stored by their address string; other values must be Strings.
		String v = value instanceof Datapoint ? ((Datapoint) value).addrString : (String) value;
		if (v != null && v.length() > 0) p.setProperty(key, v);
	}

	/** A new datapoint, checked; its class by the DPT. */
	private Datapoint datapoint(String dpt, String addr, String id, String descr, String priority, boolean read, String icon, String thumb) {
		// A null address becomes "", which parseGroup() rejects.
		int ga = parseGroup(addr == null ? "" : addr);
		String t = dpt == null ? "" : dpt.trim();
		int size;
		try {
			size = size(t);
		} catch (Exception e) {
			size = -1;
		}
		// An unknown or non-numeric DPT such as "21" or "abc" gives size -1 here (main() throws
		// for the latter) and is rejected.
		if (size < 0) throw new IllegalArgumentException("unsupported DPT '" + t + "'");
		Datapoint d;
		// DPTs that devices need get their own classes so ref() can check them; every other
		// supported DPT becomes DatapointGeneric with its data length.
		switch (main(t)) {
		case 1:
			DatapointDPT1 d1 = new DatapointDPT1();
			d1.icon = text(icon);
			d1.thumbnail = text(thumb);
			d = d1;
			break;
		case 3:
			d = new DatapointDPT3();
			break;
		case 5:
			d = new DatapointDPT5();
			break;
		case 9:
			d = new DatapointDPT9();
			break;
		case 232:
			d = new DatapointDPT232();
			break;
		default:
			DatapointGeneric g = new DatapointGeneric();
			g.bytes = size;
			d = g;
		}
		d.server = this;
		d.addr = ga;
		d.addrString = group(ga);
		d.dpt = t;
		d.id = id(id);
		// The id must not be used by a datapoint at another address; the same address is allowed
		// so editDatapoint() can keep its id.
		for (Datapoint o : datapoints.values()) if (o.addr != ga && o.id.equals(d.id)) throw new IllegalArgumentException("id " + d.id + " is the id of datapoint " + o.addrString);
		d.description = descr == null ? "" : descr.trim();
		// Called only to validate; it throws on an unknown priority name.
		priority(priority);
		d.priorityString = text(priority) == null ? "low" : priority.trim().toLowerCase();
		d.read = read;
		return d;
	}

	/** The prefix of the device that uses the datapoint, null if none. */
	private String user(Datapoint d) {
		// Builds a combined list of all devices on each call and returns the first prefix found.
		Vector<Virtual> v = new Vector<Virtual>(lights.values());
		v.addAll(dimmers.values());
		v.addAll(rgbs.values());
		v.addAll(automs.values());
		v.addAll(thermostats.values());
		for (Virtual x : v) for (Datapoint u : x.dps()) if (u == d) return x.prefix;
		return null;
	}

	/** The datapoint of a device field: none when addr is empty, else it must exist and be of that class. */
	private Datapoint ref(String addr, Class<? extends Datapoint> type, String name) {
		// An empty address leaves the field unset. getSimpleName().substring(12) strips
		// "DatapointDPT", so DatapointDPT5 is reported as "5".
		if (text(addr) == null) return null;
		Datapoint d = datapoints.get(parseGroup(addr));
		if (d == null) throw new IllegalArgumentException(name + ": datapoint " + addr.trim() + " not found");
		if (!type.isInstance(d)) throw new IllegalArgumentException(name + ": datapoint " + d.addrString + " is not DPT " + type.getSimpleName().substring(12));
		return d;
	}

	/**
	 * edit requires an existing id, a new device a free one.
	 */
	private static String deviceId(String id, Hashtable<String, ?> table, boolean edit, String kind) {
		String s = id(id);
		if (edit && !table.containsKey(s)) throw new IllegalArgumentException(kind + " " + s + " not found");
		if (!edit && table.containsKey(s)) throw new IllegalArgumentException(kind + " " + s + " already exists");
		return s;
	}

	/** An id: part of I/O point names and list values. */
	private static String id(String id) {
		// '=' is excluded because command() splits at the first '='; whitespace, ':' and ',' are
		// excluded too.
		String s = id == null ? "" : id.trim();
		if (!s.matches("[^\\s:=,]+")) throw new IllegalArgumentException("invalid id '" + s + "'");
		return s;
	}

	/**
	 * Blank or null becomes null, otherwise the trimmed text.
	 */
	private static String text(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	/**
	 * The match is case-insensitive and returns the allowed spelling, so "TRUE" is stored as
	 * "true"; null or empty input throws.
	 */
	private static String oneOf(String v, String name, String... allowed) {
		String s = v == null ? "" : v.trim();
		for (String a : allowed) if (a.equalsIgnoreCase(s)) return a;
		throw new IllegalArgumentException("invalid " + name + " '" + s + "'");
	}

	/**
	 * The range is inclusive; a null or non-numeric value throws the same
	 * IllegalArgumentException.
	 */
	private static int number(String v, String name, int min, int max) {
		try {
			int i = Integer.parseInt(v.trim());
			if (i >= min && i <= max) return i;
		} catch (Exception e) {
		}
		throw new IllegalArgumentException("invalid " + name + " '" + v + "'");
	}

	/** Telegram priority (control field bits): system 0, high/normal 1, alarm/urgent 2, low 3 (default). */
	private static int priority(String p) {
		// The two name lists share their indexes, so "Normal" and "high" both give 1; null or
		// blank counts as low.
		String s = text(p) == null ? "low" : p.trim().toLowerCase();
		for (String names : new String[] { "system high alarm low", "system normal urgent low" }) {
			int i = Arrays.asList(names.split(" ")).indexOf(s);
			if (i >= 0) return i;
		}
		throw new IllegalArgumentException("invalid priority '" + p + "'");
	}

	/** Data length of a DPT in bytes, 0 for the 6-bit types, -1 if unknown. */
	static int size(String dpt) {
		// main() throws NumberFormatException for a non-numeric type; a null or empty DPT gives
		// main 0 and so -1.
		switch (main(dpt)) {
		case 1: case 2: case 3:
			return 0;
		case 4: case 5: case 6: case 17: case 18: case 20:
			return 1;
		case 7: case 8: case 9: case 22:
			return 2;
		case 10: case 11: case 232:
			return 3;
		case 12: case 13: case 14: case 15:
			return 4;
		case 19: case 29:
			return 8;
		case 16:
			return 14;
		}
		return -1;
	}

	/** Device ids in order: numbers first, by value. */
	static int compareIds(String a, String b) {
		// Up to 18 digits fits a long: "2" sorts before "10", and both before "abc"; "007" and "7"
		// compare equal.
		boolean na = a.matches("[0-9]{1,18}"), nb = b.matches("[0-9]{1,18}");
		if (na && nb) return Long.compare(Long.parseLong(a), Long.parseLong(b));
		if (na != nb) return na ? -1 : 1;
		return a.compareTo(b);
	}

	/** Group address "main/middle/sub" (or "main/sub") to its 16-bit value. */
	static int parseGroup(String s) {
		// Three-level form: main 0..31, middle 0..7, sub 0..255; "1/2/3" gives 2048 + 512 + 3 =
		// 2563. Two-level form: sub 0..2047, so "1/515" is the same 2563. Anything else, a bare
		// number included, throws.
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
		// Always produces the three-level form: 2563 gives "1/2/3".
		return (g >> 11 & 0x1F) + "/" + (g >> 8 & 7) + "/" + (g & 0xFF);
	}

	static String individual(int a) {
		// Area, line and device from 4, 4 and 8 bits: 0x1105 gives "1.1.5".
		return (a >> 12 & 0xF) + "." + (a >> 8 & 0xF) + "." + (a & 0xFF);
	}

	/**
	 * "9.001" gives 9; null or blank gives 0, which no DPT switch here handles; a non-numeric type
	 * throws.
	 */
	private static int main(String dpt) {
		if (dpt == null || dpt.trim().length() == 0) return 0;
		return Integer.parseInt(dpt.trim().split("\\.")[0]);
	}

	/**
	 * "5.001" gives "001"; the subtype is compared as text, so "5.1" does not match "001".
	 */
	private static String sub(String dpt) {
		int p = dpt == null ? -1 : dpt.indexOf('.');
		return p < 0 ? "" : dpt.substring(p + 1).trim();
	}

	/** Decodes the data of a telegram (small: the 6 bits inside the APCI byte) as the DPT. */
	static String decode(String dpt, byte[] d, boolean small) {
		try {
			ByteBuffer b = ByteBuffer.wrap(d);
			// The 6-bit form selects the negative case, and only DPT 1 and 3 have one; 6-bit data
			// of other types, and multi-byte data of DPT 1 or 3, use the fallback below.
			switch (small ? -main(dpt) : main(dpt)) {
			case -1:
				return Integer.toString(d[0] & 1);
			case -3:
				return ((d[0] & 8) == 0 ? "-" : "") + (d[0] & 7);
			case 5:
				int r = d[0] & 0xff;
				String sub = sub(dpt);
				// 5.001 scales 0..255 to percent and 5.003 to degrees: raw 128 gives round(50.2) =
				// 50 %.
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
				// Sign, 4-bit exponent and 11-bit mantissa in hundredths: 0x0C1A has exponent 1
				// and mantissa 1050, 1050 << 1 = 2100, so "21".
				return BigDecimal.valueOf((long) m << (raw >> 11 & 0xF), 2).stripTrailingZeros().toPlainString();
			case 12:
				return Long.toString(b.getInt() & 0xffffffffL);
			case 13:
				return Integer.toString(b.getInt());
			case 14:
				float f = b.getFloat();
				// Going through Float.toString gives the short decimal, e.g. 0.1 instead of its
				// long binary expansion; NaN and infinities keep Float's text.
				return Float.isFinite(f) ? new BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString() : Float.toString(f);
			case 17:
				return Integer.toString(d[0] & 0x3F);
			case 18:
				// Bit 7 selects learn: 0x85 gives "5/record", 0x05 gives "5/1".
				return (d[0] & 0x3F) + "/" + ((d[0] & 0x80) != 0 ? "record" : "1");
			case 232:
				return (d[0] & 0xff) + ";" + (d[1] & 0xff) + ";" + (d[2] & 0xff);
			}
		} catch (Exception e) { // too short for the DPT, or an unknown DPT name
		}
		// Fallback: the 6-bit value as a number, or the data as "0x" and hex.
		return small ? Integer.toString(d.length > 0 ? d[0] & 0x3F : 0) : "0x" + hex(d);
	}

	/** Encodes a value as the DPT: TPCI/APCI of a GroupValue_Write followed by the data. */
	static byte[] encode(String dpt, String val) {
		// The result starts with the TPCI byte and the write APCI; apdu6() packs 6-bit values into
		// the APCI byte, apdu() appends whole bytes. Any parse error ends in the same
		// IllegalArgumentException.
		String v = val.trim();
		try {
			switch (main(dpt)) {
			case 1:
				if (v.equals("1") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true")) return apdu6(1);
				if (v.equals("0") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("false")) return apdu6(0);
				break;
			case 3:
				// "-3" is decrease 3 and encodes as 3; "3" or "+3" is increase and encodes as 8|3
				// = 11; a lone "-" throws.
				int step = Integer.parseInt(v.replace("-", "").replace("+", ""));
				if (step >= 0 && step <= 7) return apdu6((v.startsWith("-") ? 0 : 8) | step);
				break;
			case 5:
				double d = Double.parseDouble(v.replace("%", ""));
				String sub = sub(dpt);
				double max = sub.equals("001") ? 100 : sub.equals("003") ? 360 : 255;
				// The value is scaled to 0..255: 5.001 "50%" gives round(127.5) = 128.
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
				// Halves the hundredths until they fit 11 signed bits, counting the exponent: 21.5
				// gives 2150, then 1075 with exponent 1, so 0x0C33. Exponents above 15 are
				// rejected.
				while (Math.round(m) < -2048 || Math.round(m) > 2047) {
					m /= 2;
					e++;
				}
				long mi = Math.round(m);
				// Negative mantissas keep their two's-complement low 11 bits with the sign bit: -1
				// gives -100, so 0x879C.
				if (e <= 15) return apdu(2, (mi < 0 ? 0x8000 : 0) | e << 11 | (mi & 0x7FF));
				break;
			case 12:
				return apdu(4, range(v, 0, 0xffffffffL));
			case 13:
				return apdu(4, range(v, Integer.MIN_VALUE, Integer.MAX_VALUE));
			case 14:
				// The IEEE 754 single-precision bits, high byte first.
				return apdu(4, Float.floatToIntBits(Float.parseFloat(v)));
			case 17:
				return apdu(1, range(v, 0, 63));
			case 18:
				String[] s = v.split("/");
				if (s.length == 2 && s[1].trim().equalsIgnoreCase("record")) return apdu(1, 0x80 | range(s[0], 0, 63));
				if (s.length == 2 && (s[1].trim().equals("1") || s[1].trim().equalsIgnoreCase("on"))) return apdu(1, range(s[0], 0, 63));
				break;
			case 232:
				// Components may be separated by ';', '*' or ',': "255,128,0" gives the three
				// bytes FF 80 00.
				String[] c = v.split("[;*,]");
				if (c.length == 3) return apdu(3, range(c[0], 0, 255) << 16 | range(c[1], 0, 255) << 8 | range(c[2], 0, 255));
				break;
			default:
				// Used for other DPTs and for addresses without a datapoint (main 0).
				if (v.equalsIgnoreCase("on")) return apdu6(1);
				if (v.equalsIgnoreCase("off")) return apdu6(0);
				// "0x0A0B" becomes TPCI, write APCI, 0A, 0B; the total length must be even, so the
				// hex digits come in pairs.
				if (v.toLowerCase().startsWith("0x") && v.length() > 2 && v.length() % 2 == 0) {
					byte[] a = new byte[2 + (v.length() - 2) / 2];
					a[1] = (byte) 0x80;
					for (int i = 2; i < a.length; i++) a[i] = (byte) Integer.parseInt(v.substring(2 * i - 2, 2 * i), 16);
					return a;
				}
				// Any other value is taken as a 6-bit number 0..63.
				return apdu6((int) range(v, 0, 63));
			}
		} catch (Exception e) {
		}
		throw new IllegalArgumentException("invalid value '" + val + "' for DPT " + dpt);
	}

	/**
	 * Out-of-range or non-numeric input throws; encode() turns both into its own error.
	 */
	private static long range(String v, long min, long max) {
		long l = Long.parseLong(v.trim());
		if (l < min || l > max) throw new IllegalArgumentException();
		return l;
	}

	/**
	 * Example: 1 gives 00 81, the write APCI with the value in its low 6 bits.
	 */
	private static byte[] apdu6(int v) {
		return new byte[] { 0, (byte) (APCI_WRITE | v & 0x3F) };
	}

	/**
	 * Appends the low n bytes of v, high byte first: n 2 and 0x0C33 give 00 80 0C 33.
	 */
	private static byte[] apdu(int n, long v) {
		byte[] a = new byte[2 + n];
		a[1] = (byte) APCI_WRITE;
		for (int i = 0; i < n; i++) a[2 + i] = (byte) (v >> 8 * (n - 1 - i));
		return a;
	}

	/**
	 * Two uppercase hex digits per byte, without separators.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}
}
