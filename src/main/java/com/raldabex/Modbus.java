/*
 * Builds Modbus PDUs, sends them over RTU or TCP and checks the replies for the static request
 * methods, for the I/O server's queued commands and for the TCP gateway. Every exchange goes
 * through transact(), which serializes access per destination key with a lock object, keeps the
 * optional gap between frames, then calls rtu() or tcp(). The locks, kept TCP sockets, last frame
 * times, frame intervals and link states are static tables keyed by destination, so all servers
 * and callers of one destination share them. monitor() probes the link while it is down, mirrors
 * linkUp into the connection point and runs queued commands through command(). The optional
 * gateway threads forward PDUs from TCP clients.
 */
package com.raldabex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * Modbus master (I/O server type MODBUSRTU, code 3), RTU (CRC16 frames over a comm port) or TCP (MBAP header).
 * Static requests: the destination is a Modbus I/O server name, a comm port id or "host[:port]" (TCP, port 502);
 * they return the reply PDU (function code, byte count, data...), null on exception reply, error or timeout.
 * I/O server: reads on command (modbus-scheduler.ini of plugins/modbusutil schedules them through set()):
 *   <unitid>.<address> = readcoils[:n] | readdiscreteinputs[:n] -> <unitid>.<address+i>.co | .di = 1|0
 *   <unitid>.<address> = readholdingregisters[:<fmt>[:n]] | readinputregisters[:<fmt>[:n]] -> <unitid>.<address>.hr | .ir
 *     <fmt> = ushort (default), short, uint, int, ulong, long, float, hex, bits (-> <unitid>.<address>.hr.1..16)
 *   writes: <unitid>.<address>.co = 1|0|on|off|bit:<b>|bits:0101..., <unitid>.<address>.hr = <fmt>:<value> (bits:16 chars 0|1|x)
 * Options: frameinterval (ms between frames), tcpgatewayport (Modbus TCP gateway to this master),
 *   tcpgatewaywhitelist (client addresses, ';' or ' ' separated), tcpmodbuseventunitid (unit id answered by userCode.ModbusEvent).
 */
public class Modbus {

	private static final int TCP_PORT = 502;
	private static final int TCP_TIMEOUT = 3000;
	/**
	 * Minimum gap between link probes while the link is down.
	 */
	private static final int RECONNECT_INTERVAL = 5000;

	// per destination ("rtu:<commport>" or "tcp:<host>:<port>"): lock, kept TCP socket, frame timing, link state
	private static final Hashtable<String, Object> locks = new Hashtable<String, Object>();
	private static final Hashtable<String, Socket> sockets = new Hashtable<String, Socket>();
	private static final Hashtable<String, Long> lastFrame = new Hashtable<String, Long>();
	private static final Hashtable<String, Integer> frameIntervals = new Hashtable<String, Integer>();
	private static final Hashtable<String, Boolean> linkUp = new Hashtable<String, Boolean>();
	/**
	 * Shared MBAP transaction counter, incremented under the locks table monitor and wrapped at 16
	 * bits.
	 */
	private static int transactionId = 0;

	private String serverName;
	private ArrayBlockingQueue<String> ioqtx;
	private int gatewayPort = 0;
	private int eventUnitId = -1;
	private Vector<String> whitelist = new Vector<String>();
	private ServerSocket gatewaySocket = null;
	/**
	 * Open gateway client sockets; monitor() closes them on quit, which ends their threads.
	 */
	private final Vector<Socket> gatewayClients = new Vector<Socket>();

	// ---------------------------------------------------------------- static requests

	public static byte[] readCoils(String port, int unitid, int address, int count) {
		// Functions 1-4 carry the start address and quantity as two 16-bit words; these calls make
		// no retries.
		return request(port, unitid, pdu(1, address, count), 0);
	}

	public static byte[] readDiscreteInputs(String port, int unitid, int address, int count) {
		return request(port, unitid, pdu(2, address, count), 0);
	}

	public static byte[] readHoldingRegisters(String port, int unitid, int address, int count) {
		return request(port, unitid, pdu(3, address, count), 0);
	}

	public static byte[] readInputRegisters(String port, int unitid, int address, int count) {
		return request(port, unitid, pdu(4, address, count), 0);
	}

	public static byte[] writeSingleCoil(String port, int unitid, int address, boolean value) {
		// A coil write sends 0xFF00 for on and 0x0000 for off, the two values the protocol allows.
		return request(port, unitid, pdu(5, address, value ? 0xff00 : 0), 0);
	}

	public static byte[] writeSingleRegister(String port, int unitid, int address, byte[] value) {
		if (value == null || value.length != 2) return null;
		return request(port, unitid, concat(pdu(6, address), value), 0);
	}

	/** bits: one byte per coil (0 = off) */
	public static byte[] writeMultipleCoils(String port, int unitid, int address, byte[] bits) {
		if (bits == null || bits.length == 0) return null;
		// Packs coils LSB first, rounding the byte count up: 10 coils give 2 bytes, and the tenth
		// coil (index 9) is bit 1 of byte 1.
		byte[] data = new byte[(bits.length + 7) / 8];
		for (int i = 0; i < bits.length; i++)
			if (bits[i] != 0) data[i / 8] |= (byte)(1 << (i % 8));
		return request(port, unitid, concat(pdu(15, address, bits.length), new byte[] { (byte)data.length }, data), 0);
	}

	public static byte[] writeMultipleRegisters(String port, int unitid, int address, byte[] values) {
		if (values == null || values.length == 0 || values.length % 2 != 0) return null;
		// The register count is half the byte length, e.g. 4 bytes write 2 registers.
		return request(port, unitid, concat(pdu(16, address, values.length / 2), new byte[] { (byte)values.length }, values), 0);
	}

	public static byte[] writeMaskRegister(String port, int unitid, int address, byte[] andMask, byte[] orMask) {
		if (andMask == null || orMask == null || andMask.length != 2 || orMask.length != 2) return null;
		// Function 22 makes the device store (current AND andMask) OR (orMask AND NOT andMask).
		return request(port, unitid, concat(pdu(22, address), andMask, orMask), 0);
	}

	public static byte[] readWriteMultipleRegisters(String port, int unitid, int readAddress, int readCount, int writeAddress, byte[] values) {
		if (values == null || values.length == 0 || values.length % 2 != 0) return null;
		// Function 23 sends the read address and count, the write address and count, then the byte
		// count and data; the reply carries the registers read.
		return request(port, unitid, concat(pdu(23, readAddress, readCount, writeAddress, values.length / 2), new byte[] { (byte)values.length }, values), 0);
	}

	public static byte[] readExceptionStatus(String gateway, int unitid, int retries) {
		// Functions 7 and 17 carry no data, and only these two calls let the caller choose
		// retries.
		return request(gateway, unitid, new byte[] { 7 }, retries);
	}

	public static byte[] reportSlaveID(String gateway, int unitid, int retries) {
		return request(gateway, unitid, new byte[] { 17 }, retries);
	}

	/** A read or write request to an I/O point of a Modbus I/O server (see the top); true on error. */
	public static boolean set(String serverId, String name, String value, boolean reportErrors) {
		// The server name is matched without regard to case, and only Modbus-type servers are
		// accepted.
		int i = Configuration.indexOfIgnoreCase(Configuration.ioServersName, serverId);
		if (i < 0 || Configuration.ioServersType.elementAt(i) != PluginsWrapper.TYPE_MODBUS) {
			if (reportErrors) raldabex.errorLog("Modbus - unknown Modbus I/O server [" + serverId + "]");
			return true;
		}
		// command() returns true on success; the result is inverted into this method's error flag.
		return !command(Configuration.ioServersName.elementAt(i), name, value, reportErrors);
	}

	// ---------------------------------------------------------------- I/O server

	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		int frameInterval = 0;
		for (String option : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			// A limit of 2 keeps any '=' inside the value.
			String[] kv = option.split("=", 2);
			String param = kv[0].trim().toLowerCase();
			String value = (kv.length == 1) ? "true" : kv[1].trim();
			if (param.length() == 0) continue;
			try {
				if (param.equals("frameinterval")) frameInterval = Integer.parseInt(value);
				else if (param.equals("tcpgatewayport")) gatewayPort = Integer.parseInt(value);
				else if (param.equals("tcpmodbuseventunitid")) eventUnitId = Integer.parseInt(value);
				else if (param.equals("tcpgatewaywhitelist")) {
					for (String a : value.split("[;\\s]+"))
						if (a.length() > 0) whitelist.add(a);
				}
				else raldabex.errorLog("ioMonitor - ioServersOption unknown [" + serverName + "] - " + param + " ignored");
				// Checked after each option. On failure the values are set back: a negative
				// frameinterval becomes 0, a gateway port outside 0-65535 becomes 0 so the gateway
				// does not start, and an event unit id above 255 becomes -1.
				if (frameInterval < 0 || gatewayPort < 0 || gatewayPort > 65535 || eventUnitId > 255) throw new Exception();
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
				frameInterval = Math.max(frameInterval, 0);
				if (gatewayPort < 0 || gatewayPort > 65535) gatewayPort = 0;
				if (eventUnitId > 255) eventUnitId = -1;
			}
		}

		// Resolves this server to the same destination key transact() uses, so its frame interval
		// and link state also apply to static requests that name this server, its comm port or its
		// address.
		String dest = destination(serverName);
		if (dest == null) {
			raldabex.errorLog("ioMonitor - no comm port (ioServersComm) or address (ioServersIP) [" + serverName + "]");
			return;
		}
		// frameIntervals is keyed by destination, so the server started last on a destination sets
		// or clears its interval.
		if (frameInterval > 0) frameIntervals.put(dest, frameInterval);
		else frameIntervals.remove(dest);

		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		// The gateway binds on all interfaces; a bind failure is logged and the server runs
		// without it.
		if (gatewayPort > 0) {
			try {
				gatewaySocket = new ServerSocket();
				gatewaySocket.setReuseAddress(true);
				gatewaySocket.bind(new InetSocketAddress(gatewayPort));
				// Daemon accept thread; it ends when monitor() closes gatewaySocket.
				Thread t = new Thread(this::gateway, "ModbusGateway-" + serverName);
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - TCP gateway port " + gatewayPort + " error [" + serverName + "] - " + e.getLocalizedMessage());
			}
		}

		// online stays null until the first known state, so the first linkUp value is always
		// written.
		Boolean online = null;
		long nextProbe = 0;
		try {
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				Boolean up = linkUp.get(dest);
				// The link is probed only while it is down or unknown, at most once per
				// RECONNECT_INTERVAL; once up, its state changes only through rtu() and
				// tcpSocket().
				if ((up == null || !up) && System.currentTimeMillis() >= nextProbe) {
					probe(dest);
					up = linkUp.get(dest);
					nextProbe = System.currentTimeMillis() + RECONNECT_INTERVAL;
				}
				// The initialized flag and the connection point change only on a transition.
				if (up != null && !up.equals(online)) {
					online = up;
					SystemState.ioServersInitializedSet(ioIndex, online);
					SystemState.ioWrite(serverName + ".connection", online ? "online" : "offline");
					if (!online) raldabex.errorLog("ioMonitor - connection error [" + serverName + "]");
				}
				// Waits up to 1 s for a command, which paces probes and heartbeat.
				String cmd = ioqtx.poll(1000, TimeUnit.MILLISECONDS);
				if (cmd != null) {
					int eq = cmd.indexOf('=');
					// Commands are <unitid>.<address>[.<table>]=<value>; e.g.
					// "1.100=readholdingregisters:float:2" reads 4 registers from address 100 and
					// writes <server>.1.100.hr and <server>.1.102.hr.
					if (eq > 0) command(serverName, cmd.substring(0, eq), cmd.substring(eq + 1), true);
					else raldabex.errorLog("ioMonitor - command format error [" + serverName + "] - " + cmd);
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e);
		}
		try { if (gatewaySocket != null) gatewaySocket.close(); } catch (Exception e) {}
		synchronized (gatewayClients) {
			for (Socket s : gatewayClients) try { s.close(); } catch (Exception e) {}
		}
		// The kept TCP socket is dropped under the destination lock, so no transaction is using it
		// at that moment.
		synchronized (lock(dest)) { dropSocket(dest); }
		SystemState.ioServersInitializedSet(ioIndex, false);
		SystemState.ioWrite(serverName + ".connection", "offline");
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
	}

	/** Executes "<unitid>.<address>[.<table>]" = value on a Modbus I/O server: true when done. */
	private static boolean command(String server, String name, String value, boolean reportErrors) {
		boolean ok = false;
		try {
			// The name and value are lower-cased, so function names, formats and on/off ignore
			// case; a value starting with $ is first replaced by that variable.
			String[] n = name.trim().toLowerCase().split("\\.");
			int unit = Integer.parseInt(n[0]);
			int address = Integer.parseInt(n[1]);
			String v = variable(value.trim()).toLowerCase();
			String prefix = server + "." + unit + ".";
			// Two name parts mean a read, and the value selects the function, format and count.
			if (n.length == 2) { // read
				String[] f = v.split(":");
				boolean bits = f[0].equals("readcoils") || f[0].equals("readdiscreteinputs");
				String fmt = bits ? "" : (f.length > 1 && f[1].length() > 0 ? f[1] : "ushort");
				// Coil and input reads take the count from the second field, register reads from
				// the third, default 1; e.g. "readcoils:8" reads 8 coils, and
				// "readinputregisters:int:3" reads 3 values of 2 registers each.
				int count = (bits ? (f.length > 1 ? Integer.parseInt(f[1]) : 1) : (f.length > 2 ? Integer.parseInt(f[2]) : 1));
				int w = bits ? 1 : width(fmt);
				// An unknown format, or a count of zero or less, aborts as a format error.
				if (w <= 0 || count <= 0) throw new Exception("format error");
				byte[] r = null;
				if (f[0].equals("readcoils")) r = readCoils(server, unit, address, count);
				else if (f[0].equals("readdiscreteinputs")) r = readDiscreteInputs(server, unit, address, count);
				else if (f[0].equals("readholdingregisters")) r = readHoldingRegisters(server, unit, address, count * w);
				else if (f[0].equals("readinputregisters")) r = readInputRegisters(server, unit, address, count * w);
				else throw new Exception("unknown function");
				if (r != null) {
					String table = f[0].equals("readcoils") ? ".co" : f[0].equals("readdiscreteinputs") ? ".di" : f[0].equals("readholdingregisters") ? ".hr" : ".ir";
					for (int i = 0; i < count; i++) {
						// Data starts at byte 2, after the function code and byte count. Value i
						// is bit i%8 of data byte i/8 and goes to the point for address+i.
						if (bits) SystemState.ioWrite(prefix + (address + i) + table, (r[2 + i / 8] & (1 << (i % 8))) != 0 ? "1" : "0");
						else registerWrite(prefix + (address + i * w) + table, fmt, Arrays.copyOfRange(r, 2 + i * w * 2, 2 + (i + 1) * w * 2));
					}
					ok = true;
				}
			} else if (n.length == 3 && n[2].equals("co")) { // write coils
				// bits: writes one coil per character from address on, e.g. "bits:101" sets
				// address, address+1 and address+2 to 1, 0 and 1.
				if (v.startsWith("bits:")) {
					String b = variable(v.substring(5));
					byte[] bits = new byte[b.length()];
					for (int i = 0; i < bits.length; i++) {
						if (b.charAt(i) != '0' && b.charAt(i) != '1') throw new Exception("format error");
						bits[i] = (byte)(b.charAt(i) - '0');
					}
					if (writeMultipleCoils(server, unit, address, bits) != null) {
						for (int i = 0; i < bits.length; i++) SystemState.ioWrite(prefix + (address + i) + ".co", bits[i] == 1 ? "1" : "0");
						ok = true;
					}
				} else {
					// bit:<b> may name a variable; plain 1/on/true and 0/off/false are accepted
					// too.
					String b = v.startsWith("bit:") ? variable(v.substring(4)) : v;
					boolean on;
					if (b.equals("1") || b.equals("on") || b.equals("true")) on = true;
					else if (b.equals("0") || b.equals("off") || b.equals("false")) on = false;
					else throw new Exception("format error");
					if (writeSingleCoil(server, unit, address, on) != null) {
						SystemState.ioWrite(prefix + address + ".co", on ? "1" : "0");
						ok = true;
					}
				}
			} else if (n.length == 3 && n[2].equals("hr")) { // write holding registers
				// Register writes need <fmt>:<data>; without a colon indexOf gives -1 and
				// substring throws, which is logged as a command error.
				int c = v.indexOf(':');
				String fmt = v.substring(0, c);
				String data = variable(v.substring(c + 1));
				if (fmt.equals("bits")) {
					if (data.length() != 16) throw new Exception("format error");
					int and = 0, or = 0;
					// Builds the masks MSB first: 'x' keeps a bit (AND 1), '1' sets it (OR 1) and
					// '0' clears it. For example, "xxxxxxxxxxxxxxx1" gives an AND mask of 0xFFFE
					// and an OR mask of 0x0001.
					for (int i = 0; i < 16; i++) {
						and <<= 1;
						or <<= 1;
						char x = data.charAt(i);
						if (x == 'x') and |= 1;
						else if (x == '1') or |= 1;
						else if (x != '0') throw new Exception("format error");
					}
					if (writeMaskRegister(server, unit, address, util.encodeInteger(and, 2), util.encodeInteger(or, 2)) != null) {
						for (int i = 0; i < 16; i++) {
							int bit = 15 - i; // point numbering of ModbusServer: .1-.8 high byte bits 0-7, .9-.16 low byte bits 0-7
							// Only the bits that were written update their points: character 0
							// (bit 15) goes to .8, character 7 (bit 8) to .1, character 8 (bit 7)
							// to .16 and character 15 (bit 0) to .9.
							if (data.charAt(i) != 'x') SystemState.ioWrite(prefix + address + ".hr." + (bit >= 8 ? bit - 7 : bit + 9), String.valueOf(data.charAt(i)));
						}
						ok = true;
					}
				} else {
					byte[] b = encode(fmt, data);
					// A 2-byte value uses function 6 and any longer one function 16; the point is
					// updated only when the write succeeds.
					if ((b.length == 2 ? writeSingleRegister(server, unit, address, b) : writeMultipleRegisters(server, unit, address, b)) != null) {
						registerWrite(prefix + address + ".hr", fmt, b);
						ok = true;
					}
				}
			} else {
				throw new Exception("unknown point");
			}
			// ok is false without an exception when the device rejected the request or did not
			// answer it.
			if (!ok && reportErrors) raldabex.errorLog("Modbus - request error [" + server + "] - " + name + " = " + value);
		} catch (Exception e) {
			if (reportErrors) raldabex.errorLog("Modbus - command error [" + server + "] - " + name + " = " + value + " - " + e.getMessage());
		}
		return ok;
	}

	private static String variable(String data) {
		// A value starting with $ names a variable; an unset variable gives "".
		if (!data.startsWith("$")) return data;
		String v = SystemState.varGet(data);
		return v == null ? "" : v;
	}

	/** Registers of a format, -1 when unknown */
	private static int width(String fmt) {
		// Widths are in 16-bit registers, e.g. float is 2 and long is 4.
		if (fmt.equals("ushort") || fmt.equals("short") || fmt.equals("hex") || fmt.equals("bits")) return 1;
		if (fmt.equals("uint") || fmt.equals("int") || fmt.equals("float")) return 2;
		if (fmt.equals("ulong") || fmt.equals("long")) return 4;
		return -1;
	}

	private static byte[] encode(String fmt, String value) throws Exception {
		if (fmt.equals("float")) return util.encodeFloat(value);
		if (fmt.equals("hex")) {
			// Hex data must fill whole registers, 4 digits each, e.g. "00FF1234" gives 4 bytes.
			if (value.length() == 0 || value.length() % 4 != 0) throw new Exception("format error");
			byte[] b = new byte[value.length() / 2];
			for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
			return b;
		}
		int w = width(fmt);
		// bits has a width of 1 but is refused here because bit writes go through
		// writeMaskRegister().
		if (w <= 0 || fmt.equals("bits")) throw new Exception("format error");
		return util.encodeInteger(value, 2 * w);
	}

	private static void registerWrite(String point, String fmt, byte[] b) {
		if (fmt.equals("bits")) {
			// Points .1-.8 are bits 0-7 of byte 0, the high byte of the register, and .9-.16 are
			// bits 0-7 of byte 1.
			for (int i = 0; i < 2; i++)
				for (int idx = 0; idx < 8; idx++)
					SystemState.ioWrite(point + "." + ((i * 8) + idx + 1), (b[i] & (1 << idx)) != 0 ? "1" : "0");
		} else if (fmt.equals("hex")) {
			SystemState.ioWrite(point, util.decodeHex(b));
		} else if (fmt.equals("float")) {
			SystemState.ioWrite(point, util.decodeFloat(b).toString());
		} else {
			// Formats starting with u decode as unsigned, all others as signed.
			SystemState.ioWrite(point, util.decodeInteger(b, !fmt.startsWith("u")).toString());
		}
	}

	// ---------------------------------------------------------------- TCP gateway (Modbus TCP clients -> this master)

	private void gateway() {
		raldabex.messageLog("ioMonitor - TCP gateway listening on port " + gatewayPort + " [" + serverName + "]");
		// Runs until monitor() closes gatewaySocket; accept() then throws, and the isClosed()
		// check skips the log and ends the loop.
		while (!gatewaySocket.isClosed()) {
			try {
				Socket s = gatewaySocket.accept();
				String addr = s.getInetAddress().getHostAddress();
				// An empty whitelist accepts any client; entries must match the address string
				// exactly.
				if (!whitelist.isEmpty() && !whitelist.contains(addr)) {
					if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - TCP gateway connection refused: " + addr + " [" + serverName + "]");
					s.close();
					continue;
				}
				Thread t = new Thread(() -> gatewayClient(s), "ModbusGatewayClient-" + serverName);
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				if (!gatewaySocket.isClosed()) raldabex.errorLog("ioMonitor - TCP gateway error [" + serverName + "] - " + e.getLocalizedMessage());
			}
		}
	}

	private void gatewayClient(Socket s) {
		gatewayClients.add(s);
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] mbap = new byte[7];
			while (true) {
				// MBAP header bytes: transaction id (0-1), protocol id (2-3, must be 0), length
				// (4-5, counting the unit id and PDU), unit id (6).
				in.readFully(mbap);
				int len = ((mbap[4] & 0xff) << 8) | (mbap[5] & 0xff);
				// A bad header ends the connection; lengths 2-254 leave a PDU of 1-253 bytes.
				if (mbap[2] != 0 || mbap[3] != 0 || len < 2 || len > 254) break;
				byte[] pdu = new byte[len - 1];
				in.readFully(pdu);
				int unitid = mbap[6] & 0xff;
				byte[] r = null;
				try {
					// The configured event unit id is answered by userCode.ModbusEvent(); any
					// other unit goes through transact() to this server's destination, with no
					// retries.
					if (unitid == eventUnitId) r = userCode.ModbusEvent(serverName, s.getInetAddress(), unitid, pdu);
					else r = transact(serverName, unitid, pdu, 0);
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - TCP gateway request error [" + serverName + "] - " + e);
				}
				// No reply becomes exception code 0x0B for the same function, e.g. function 3
				// gives 0x83 0x0B.
				if (r == null || r.length == 0) r = new byte[] { (byte)(0x80 | pdu[0]), 0x0b }; // gateway target device failed to respond
				// The request header is reused, so the transaction and unit ids are echoed back
				// and only the length changes.
				mbap[4] = (byte)((r.length + 1) >> 8);
				mbap[5] = (byte)(r.length + 1);
				out.write(concat(mbap, r));
				out.flush();
			}
		} catch (Exception e) {
		} finally {
			// Any read error or disconnect removes and closes the client.
			gatewayClients.remove(s);
			try { s.close(); } catch (Exception e) {}
		}
	}

	// ---------------------------------------------------------------- transport

	private static byte[] pdu(int function, int... words) {
		// Each word is written big-endian, e.g. pdu(3, 100, 2) gives 03 00 64 00 02.
		byte[] b = new byte[1 + 2 * words.length];
		b[0] = (byte)function;
		for (int i = 0; i < words.length; i++) {
			b[1 + 2 * i] = (byte)(words[i] >> 8);
			b[2 + 2 * i] = (byte)words[i];
		}
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) n += p.length;
		byte[] b = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, b, n, p.length);
			n += p.length;
		}
		return b;
	}

	/** The reply PDU of a request; null on exception reply, malformed reply, error or timeout. */
	private static byte[] request(String port, int unitid, byte[] pdu, int retries) {
		byte[] r = transact(port, unitid, pdu, retries);
		if (r == null || r.length == 0) return null;
		// Exception replies have the top bit of the function code set; they are logged only with
		// verbose logging.
		if ((r[0] & 0x80) != 0) {
			if (Configuration.verboseLog) raldabex.messageLog("Modbus [" + port + "/" + unitid + "] - exception reply to function " + pdu[0] + ": " + (r.length > 1 ? r[1] & 0xff : -1));
			return null;
		}
		int fc = pdu[0];
		// For functions whose reply carries a byte count, the total length must be 2 plus that
		// count; e.g. a reply to a 2-register read is 03 04 plus 4 data bytes, 6 in all.
		boolean counted = fc == 1 || fc == 2 || fc == 3 || fc == 4 || fc == 17 || fc == 23;
		if (r[0] != pdu[0] || (counted && (r.length < 2 || r.length != 2 + (r[1] & 0xff)))) {
			raldabex.errorLog("Modbus [" + port + "/" + unitid + "] - malformed reply to function " + fc);
			return null;
		}
		return r;
	}

	/** "rtu:<commport>" or "tcp:<host>:<port>" of an I/O server name, a comm port id or "host[:port]"; null if none */
	private static String destination(String port) {
		if (port == null || port.trim().length() == 0) return null;
		port = port.trim();
		// Lookup order: a Modbus I/O server name, then a comm port id, then host[:port].
		int i = Configuration.ioServersName == null ? -1 : Configuration.indexOfIgnoreCase(Configuration.ioServersName, port);
		if (i >= 0 && Configuration.ioServersType.elementAt(i) == PluginsWrapper.TYPE_MODBUS) {
			String comm = Configuration.ioServersComm.elementAt(i);
			if (comm != null && comm.trim().length() > 0) {
				// A server with a comm port is RTU even when it also has a TCP address; a comm
				// port not listed in CommPorts gives null.
				int k = Configuration.CommPorts == null ? -1 : Configuration.indexOfIgnoreCase(Configuration.CommPorts, comm.split(",")[0].trim());
				return k < 0 ? null : "rtu:" + Configuration.CommPorts.elementAt(k);
			}
			InetSocketAddress a = Configuration.ioServersTCPAddress.elementAt(i);
			if (a == null) return null;
			return "tcp:" + a.getHostString() + ":" + (a.getPort() > 0 ? a.getPort() : TCP_PORT);
		}
		i = Configuration.CommPorts == null ? -1 : Configuration.indexOfIgnoreCase(Configuration.CommPorts, port);
		if (i >= 0) return "rtu:" + Configuration.CommPorts.elementAt(i);
		int c = port.lastIndexOf(':');
		// Only a single colon is read as host:port, so an address with several colons gets port
		// 502 appended. A non-numeric port throws, which transact() treats as an unknown
		// destination.
		if (c > 0 && port.indexOf(':') == c) return "tcp:" + port.substring(0, c).trim() + ":" + Integer.parseInt(port.substring(c + 1).trim());
		return "tcp:" + port + ":" + TCP_PORT;
	}

	/**
	 * One lock object per destination, created on first use under the table's monitor. Static
	 * requests, gateway requests and probes to the same destination therefore never overlap.
	 */
	private static Object lock(String dest) {
		synchronized (locks) {
			Object o = locks.get(dest);
			if (o == null) locks.put(dest, o = new Object());
			return o;
		}
	}

	/** Raw reply PDU (possibly an exception reply), null on error or timeout. */
	private static byte[] transact(String port, int unitid, byte[] pdu, int retries) {
		String dest;
		try {
			dest = destination(port);
		} catch (Exception e) {
			dest = null;
		}
		if (dest == null) {
			raldabex.errorLog("Modbus - unknown destination [" + port + "]");
			return null;
		}
		synchronized (lock(dest)) {
			// retries 2 means up to 3 attempts. Only a null from rtu() or tcp() is retried; an
			// exception reply is non-null and returns at once.
			for (int attempt = 0; attempt <= retries; attempt++) {
				Integer interval = frameIntervals.get(dest);
				Long last = lastFrame.get(dest);
				if (interval != null && last != null) {
					// Sleeps until interval ms have passed since the previous frame; e.g. with
					// interval 50 and the last frame 20 ms ago, it waits 30 ms.
					long wait = last + interval - System.currentTimeMillis();
					if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) {}
				}
				byte[] r;
				try {
					r = dest.startsWith("rtu:") ? rtu(dest, unitid, pdu) : tcp(dest, unitid, pdu);
				} finally {
					// Recorded in finally so the gap is also kept after failures.
					lastFrame.put(dest, System.currentTimeMillis());
				}
				if (r != null) return r;
			}
		}
		return null;
	}

	/** Opens the link of a destination if needed (under its lock), updating its state. */
	private static void probe(String dest) {
		synchronized (lock(dest)) {
			// For RTU, a non-null read of 0 bytes counts as the port being available; for TCP,
			// tcpSocket() sets linkUp itself.
			if (dest.startsWith("rtu:")) linkUp.put(dest, util.readCommBytes(dest.substring(4), 0) != null);
			else try { tcpSocket(dest); } catch (Exception e) {}
		}
	}

	private static Socket tcpSocket(String dest) throws IOException {
		Socket s = sockets.get(dest);
		// The kept socket is returned without a check; a broken one shows up as an IOException in
		// tcp().
		if (s != null) return s;
		int c = dest.lastIndexOf(':');
		s = new Socket();
		try {
			s.connect(new InetSocketAddress(dest.substring(4, c), Integer.parseInt(dest.substring(c + 1))), TCP_TIMEOUT);
			s.setSoTimeout(TCP_TIMEOUT);
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			try { s.close(); } catch (Exception ee) {}
			linkUp.put(dest, false);
			throw e;
		}
		sockets.put(dest, s);
		linkUp.put(dest, true);
		return s;
	}

	private static void dropSocket(String dest) {
		Socket s = sockets.remove(dest);
		if (s != null) try { s.close(); } catch (Exception e) {}
	}

	private static byte[] tcp(String dest, int unitid, byte[] pdu) {
		for (int attempt = 0; attempt < 2; attempt++) { // a kept connection closed by the device is reopened once
			// kept records whether the socket existed before this call; only then is an I/O error
			// retried on a new connection.
			boolean kept = sockets.get(dest) != null;
			try {
				Socket s = tcpSocket(dest);
				int tid;
				// Transaction ids run 1 to 65535 and then 0, one counter shared by all
				// destinations.
				synchronized (locks) { tid = transactionId = (transactionId + 1) & 0xffff; }
				// The MBAP length counts the unit id plus the PDU, e.g. a 5-byte PDU gives length
				// 6.
				byte[] adu = concat(new byte[] { (byte)(tid >> 8), (byte)tid, 0, 0, (byte)((pdu.length + 1) >> 8), (byte)(pdu.length + 1), (byte)unitid }, pdu);
				if (Configuration.verboseLog) raldabex.messageLog("Modbus [" + dest + "] TX " + util.decodeHex(adu));
				s.getOutputStream().write(adu);
				s.getOutputStream().flush();
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] h = new byte[7];
				while (true) {
					in.readFully(h);
					int len = ((h[4] & 0xff) << 8) | (h[5] & 0xff);
					if (h[2] != 0 || h[3] != 0 || len < 2 || len > 254) throw new IOException("bad MBAP header " + util.decodeHex(h));
					byte[] r = new byte[len - 1];
					in.readFully(r);
					if (Configuration.verboseLog) raldabex.messageLog("Modbus [" + dest + "] RX " + util.decodeHex(h) + util.decodeHex(r));
					if ((((h[0] & 0xff) << 8) | (h[1] & 0xff)) == tid) return r; // else the late reply to an older request
				}
			} catch (SocketTimeoutException e) {
				// A timeout drops the socket and is not retried here; transact() repeats it only
				// when retries allow.
				dropSocket(dest);
				raldabex.errorLog("Modbus [" + dest + "/" + unitid + "] - timeout");
				return null;
			} catch (IOException e) {
				dropSocket(dest);
				if (!kept || attempt == 1) {
					raldabex.errorLog("Modbus [" + dest + "/" + unitid + "] - " + e.getLocalizedMessage());
					return null;
				}
			}
		}
		return null;
	}

	private static byte[] rtu(String dest, int unitid, byte[] pdu) {
		String comm = dest.substring(4);
		util.readCommBytes(comm, 0); // drop stale bytes
		// ADU = unit id, PDU, CRC, with the CRC written low byte first.
		byte[] adu = concat(new byte[] { (byte)unitid }, pdu, new byte[2]);
		int crc = crc16(adu, adu.length - 2);
		adu[adu.length - 2] = (byte)crc;
		adu[adu.length - 1] = (byte)(crc >> 8);
		if (Configuration.verboseLog) raldabex.messageLog("Modbus [" + dest + "] TX " + util.decodeHex(adu));
		if (util.writeCommBytes(comm, adu) != adu.length) {
			linkUp.put(dest, false);
			return null;
		}
		linkUp.put(dest, true);
		// Unit id 0 is a broadcast, so the request PDU is returned in place of a reply.
		if (unitid == 0) return pdu; // broadcast: no reply
		byte[] frame = util.readCommBytes(comm, 2);
		if (frame != null && frame.length == 2) {
			int fc = frame[1] & 0xff;
			int more = -1;
			// Counts the bytes still to read after the unit id and function, CRC included.
			// Exception replies and function 7 have 1 data byte, writes 5/6/8/11/15/16 echo 4
			// bytes, function 22 echoes 6, and counted replies read the byte count first. For
			// example, a reply to a 2-register read is 01 03, then count 04, then 4+2 more bytes.
			if ((fc & 0x80) != 0 || fc == 7) more = 1 + 2;
			else if (fc == 5 || fc == 6 || fc == 8 || fc == 11 || fc == 15 || fc == 16) more = 4 + 2;
			else if (fc == 22) more = 6 + 2;
			else if (fc == 1 || fc == 2 || fc == 3 || fc == 4 || fc == 12 || fc == 17 || fc == 20 || fc == 21 || fc == 23) {
				byte[] count = util.readCommBytes(comm, 1);
				if (count != null && count.length == 1) {
					frame = concat(frame, count);
					more = (count[0] & 0xff) + 2;
				}
			}
			// An unlisted function code leaves more at -1 and falls through to the timeout error.
			byte[] rest = more > 0 ? util.readCommBytes(comm, more) : null;
			if (rest != null && rest.length == more) {
				frame = concat(frame, rest);
				if (Configuration.verboseLog) raldabex.messageLog("Modbus [" + dest + "] RX " + util.decodeHex(frame));
				int crc2 = crc16(frame, frame.length - 2);
				// The CRC is compared low byte first, matching the order used when sending.
				if ((frame[frame.length - 2] & 0xff) != (crc2 & 0xff) || (frame[frame.length - 1] & 0xff) != ((crc2 >> 8) & 0xff)) {
					raldabex.errorLog("Modbus [" + dest + "/" + unitid + "] - CRC error " + util.decodeHex(frame));
					return null;
				}
				// A reply from another unit is refused even when its CRC is valid.
				if ((frame[0] & 0xff) != unitid) {
					raldabex.errorLog("Modbus [" + dest + "/" + unitid + "] - reply from unit " + (frame[0] & 0xff));
					return null;
				}
				// Strips the unit id and CRC, so rtu() and tcp() return the PDU in the same form.
				return Arrays.copyOfRange(frame, 1, frame.length - 2);
			}
		}
		raldabex.errorLog("Modbus [" + dest + "/" + unitid + "] - timeout or incomplete reply" + (frame == null ? "" : " " + util.decodeHex(frame)));
		return null;
	}

	/**
	 * Modbus CRC-16: starts at 0xFFFF and shifts each bit through the reflected polynomial 0xA001.
	 */
	private static int crc16(byte[] b, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
		}
		return crc;
	}
}
