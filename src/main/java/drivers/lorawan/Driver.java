/*
 * Acts as a LoRaWAN network server on one UDP socket. loop receives packet forwarder datagrams,
 * acks them and learns each gateway's downlink address from PULL_DATA. It turns PUSH_DATA uplinks
 * into device points after frame counter and optional MIC checks. command queues downlinks, which
 * sendDownlink sends as PULL_RESP in RX1 or at once for class C; a TX_ACK then settles them. Any
 * instance other than INSTANCE forwards init, loop, end and command to it, and packet handling,
 * ini reloads and commands all run under that object's lock. Point writes gather in pending and
 * are flushed together, so a frame's points appear at once.
 */
package drivers.lorawan;

import com.raldabex.driverBase;

import drivers.lorawan.model.DataPayload;
import drivers.lorawan.model.FHDR;
import drivers.lorawan.model.MType;
import drivers.lorawan.model.MacPayload;
import drivers.lorawan.model.MalformedPacketException;
import drivers.lorawan.model.PhyPayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LoRaWAN network server for ABP devices behind gateways that speak the Semtech UDP packet forwarder protocol
 * (PUSH_DATA/PUSH_ACK, PULL_DATA/PULL_ACK, PULL_RESP, TX_ACK) on the I/O server port (default 1700).
 * Gateways and devices are configured in lorawan.ini (written by plugins.lorawanutil):
 * "&lt;server&gt;.gw.&lt;id&gt;: mac=..., ip=..." and "&lt;server&gt;.dev.&lt;id&gt;: addr=..., nwkSKey=..., appSKey=..., ...".
 * One LORAWAN I/O server: every instance works on INSTANCE, the one the plug-in uses.
 */
public class Driver extends driverBase {

	static public final int DEFAULTSOCKETPORT = 1700;
	static public final int COMMANDSQUEUESIZE = 256;
	static public final boolean SHUTDOWNWHENSLAVE = true;

	/**
	 * The single shared state that every other instance's entry points act on.
	 */
	public static final Driver INSTANCE = new Driver();

	static {
		MacPayload.setRFUPayloadClass(NullRFUPayload.class);
		MacPayload.setProprietaryPayloadClass(NullProprietaryPayload.class);
	}

	private static final String INIFILE = "lorawan.ini";
	/**
	 * One second. It is added to the uplink tmst and wrapped to 32 bits, so tmst 4294000000 gives
	 * 32704.
	 */
	private static final long RX1DELAY = 1000000;		// class A receive window 1, in gateway microseconds
	private static final double RX2FREQ = 869.525;		// class C: receive window 2 (EU868 defaults)
	private static final String RX2DATR = "SF12BW125";
	private static final long TXACKTIMEOUT = 5000;

	public final Hashtable<String, Gateway> gateways = new Hashtable<String, Gateway>();
	public final Hashtable<String, Device> devices = new Hashtable<String, Device>();
	public boolean discoveryGws = false;
	public boolean discoveryDevs = false;
	String name;

	private DatagramSocket socket;
	/**
	 * The header version each gateway used in PULL_DATA; sendDownlink echoes it and uses 2 when
	 * none is known.
	 */
	private final Hashtable<Gateway, Integer> protocolVersion = new Hashtable<Gateway, Integer>();
	/**
	 * The last value per point, kept in the order of each point's latest write.
	 */
	private final LinkedHashMap<String, String> pending = new LinkedHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private long iniModified;
	/**
	 * I/O limit reservations held, one per gateway; all are returned on reload and end.
	 */
	private int reserved = 0;

	// Initializer, returns false if failed
	public boolean init(String name, HashMap<String, String> config) {
		if (this != INSTANCE) return INSTANCE.init(name, config);
		super.init(name);
		this.name = name;
		try {
			int port = DEFAULTSOCKETPORT;
			try {
				if (Integer.parseInt(config.get("port")) > 0) port = Integer.parseInt(config.get("port"));
			} catch (Exception e) {
			}
			discoveryGws = Boolean.parseBoolean(config.get("discoverygws"));
			discoveryDevs = Boolean.parseBoolean(config.get("discoverydevs"));
			ioWrite("error.iolimit", "0", true);
			synchronized (this) {
				// Locked because loop and command use the same maps under this monitor.
				loadIni();
			}
			socket = new DatagramSocket(port);
			// The one-second timeout makes loop return regularly, so ini changes and class C
			// resends are handled even when no packet arrives.
			socket.setSoTimeout(1000);
			ioWrite("connection", "online", true);
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			return false;
		}
	}

	// Main loop, returns false when finished
	public boolean loop() {
		if (this != INSTANCE) return INSTANCE.loop();
		try {
			DatagramPacket dp = new DatagramPacket(new byte[65536], 65536);
			try {
				socket.receive(dp);
				synchronized (this) {
					receive(dp);
				}
			} catch (SocketTimeoutException e) {
			}
			synchronized (this) {
				File ini = new File(INIFILE);
				// lastModified is 0 for a missing file both here and in loadIni, so a file that
				// stays absent never triggers a reload.
				if (ini.lastModified() != iniModified) {
					messageLog("LoRaWAN [" + name + "] " + INIFILE + " changed, reloading");
					ioWrite("connection", "offline", true);
					loadIni();
					ioWrite("connection", "online", true);
				}
				for (Device d : devices.values()) {
					// class C: send at once, again when the gateway did not acknowledge
					DownlinkItem item = d.downlinkQueue.peek();
					// A class C head is resent when TXACKTIMEOUT has passed since its last send.
					// Each send uses one attempt, and sendDownlink drops the item once its
					// attempts are spent.
					if (d.deviceClass == Device.DeviceClass.C && item != null && System.currentTimeMillis() - item.lastSendTs > TXACKTIMEOUT) sendDownlink(d, null, false);
				}
				flush();
			}
			return true;
		} catch (Exception e) {
			errorLog("Exception in loop: " + e);
			return false;
		}
	}

	// Stop and clean
	public boolean end() {
		if (this != INSTANCE) return INSTANCE.end();
		if (socket != null) socket.close();
		ioLimitsReservationRequest(-reserved);
		reserved = 0;
		ioWrite("connection", "offline", true);
		return true;
	}

	// Commands handler: dev.<id>.queue = <downlink> (hex data, or JSON {data, port, attempts, txpk}) | clear
	public void command(String name, String value) {
		if (this != INSTANCE) {
			INSTANCE.command(name, value);
			return;
		}
		try {
			if (!name.startsWith("dev.") || !name.endsWith(".queue") || value == null) throw new Exception("unknown command");
			synchronized (this) {
				// "dev." is 4 characters and ".queue" 6, so "dev.node7.queue" selects device
				// "node7".
				Device d = devices.get(name.substring(4, name.length() - 6));
				if (d == null) throw new Exception("unknown device");
				if (value.equals("clear")) {
					d.downlinkQueue.clear();
				} else {
					d.downlinkQueue.add(new DownlinkItem(d, value));
				}
				d.ioWrite("queue.size", d.downlinkQueue.size() + "", true);
				// Class C devices are sent to at once; other items wait for the device's next
				// uplink.
				if (d.deviceClass == Device.DeviceClass.C) sendDownlink(d, null, false);
				flush();
			}
		} catch (Exception e) {
			errorLog("Error executing command " + name + "=" + value + ": " + e.getLocalizedMessage());
		}
	}

	// --------------------------------------------------------------------------- configuration

	private void loadIni() throws Exception {
		File f = new File(INIFILE);
		iniModified = f.lastModified();
		Properties p = new Properties();
		if (f.exists()) {
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		gateways.clear();
		devices.clear();
		// All gateways are rebuilt from the file, so every reservation is returned before new ones
		// are taken.
		ioLimitsReservationRequest(-reserved);
		reserved = 0;
		String gwPrefix = name + ".gw.";
		String devPrefix = name + ".dev.";
		// With name "lw", key "lw.gw.g1" makes gateway g1 and "lw.dev.d1" makes device d1. An
		// error in one key skips only that key.
		for (String key : p.stringPropertyNames()) {
			try {
				if (key.startsWith(gwPrefix)) {
					Gateway g = addGatewayIoLimits(key.substring(gwPrefix.length()), false);
					if (g == null) continue;
					for (Map.Entry<String, String> e : fields(p.getProperty(key)).entrySet()) {
						if (e.getKey().equals("mac")) g.setMac(e.getValue());
						else if (e.getKey().equals("ip")) g.setIp(e.getValue());
					}
				} else if (key.startsWith(devPrefix)) {
					Device d = new Device(this, key.substring(devPrefix.length()), false);
					for (Map.Entry<String, String> e : fields(p.getProperty(key)).entrySet()) {
						String v = e.getValue();
						switch (e.getKey()) {
							case "addr": d.setAddr(v); break;
							case "deviceclass": d.setDeviceClass(v); break;
							case "nwkskey": d.setNwkSKey(v); break;
							case "appskey": d.setAppSKey(v); break;
							case "downlinkattempts": d.setDownlinkAttempts(v); break;
							case "downlinkport": d.setDownlinkPort(v); break;
							case "fcntcheck": d.setFCntCheck(v); break;
							case "fcntautoresetthreshold": d.setFCntAutoResetThreshold(v); break;
							case "miccheck": d.setMicCheck(v); break;
							case "maxfcntgap": d.setFCntMaxGap(v); break;
							case "cayenne": d.setCayenne(v); break;
						}
					}
					if (d.addr == null || d.nwkSKey == null || d.appSKey == null) throw new Exception("addr, nwkSKey and appSKey are needed");
					// Frame counters are restored, when present, from variables keyed by instance
					// name and device id.
					String v = varGet("__RALDABEX__lorawan_" + name + ".dev." + d.id + ".fCntUp32bits!");
					if (v != null) d.setFCntUp32bits(Long.parseLong(v));
					v = varGet("__RALDABEX__lorawan_" + name + ".dev." + d.id + ".fCntDown!");
					if (v != null) d.setFCntDown(Long.parseLong(v));
					// Written without flushing; the flush at the end of loadIni sends all devices'
					// points together.
					d.ioWrite("queue.size", "0", false);
					devices.put(d.id, d);
				}
			} catch (Exception e) {
				errorLog(INIFILE + " error, " + key + " skipped - " + e);
			}
		}
		flush();
	}

	private static LinkedHashMap<String, String> fields(String s) {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		for (String f : s.split(",")) {
			int i = f.indexOf('=');
			// Names are trimmed and lower-cased, so "nwkSKey = ..." matches case "nwkskey". Pieces
			// with no '=', or starting with it, are dropped.
			if (i > 0) m.put(f.substring(0, i).trim().toLowerCase(), f.substring(i + 1).trim());
		}
		return m;
	}

	public Gateway addGatewayIoLimits(String id, boolean discovered) {
		// Each gateway takes one reservation. When none is granted, error.iolimit is raised and
		// null tells the caller to skip the gateway.
		if (ioLimitsReservationRequest(1) < 1) {
			ioWrite("error.iolimit", "1", true);
			return null;
		}
		reserved++;
		Gateway g = new Gateway(this, id, discovered);
		gateways.put(id, g);
		return g;
	}

	public int ioLimitsAvailable() {
		// Reserves one and gives back everything granted, so the count held is unchanged and only
		// the granted number is reported.
		int n = ioLimitsReservationRequest(1);
		if (n > 0) ioLimitsReservationRequest(-n);
		return n;
	}

	// --------------------------------------------------------------------------- packet forwarder protocol

	private void receive(DatagramPacket dp) throws Exception {
		byte[] b = Arrays.copyOf(dp.getData(), dp.getLength());
		// 4 header bytes (version, two token bytes, identifier) plus the 8-byte gateway EUI;
		// anything shorter is ignored.
		if (b.length < 12) return;
		int version = b[0];
		String eui = bytesToHex(b, 4, 8);
		String ip = dp.getAddress().getHostAddress();
		switch (b[3]) {
			case 0x00: { // PUSH_DATA
				// The ack goes out before the gateway lookup, so unknown gateways are acknowledged
				// too, but their data is dropped.
				reply(b, 0x01, dp);
				Gateway g = gateway(eui, ip);
				if (g == null) return;
				JSONObject json = new JSONObject(new String(b, 12, b.length - 12, StandardCharsets.UTF_8));
				JSONObject stat = json.optJSONObject("stat");
				if (stat != null) {
					for (Iterator<String> it = stat.keys(); it.hasNext();) {
						String k = it.next();
						// Stat points are queued and go out with the lastseen write, which
						// flushes.
						g.ioWrite("stat." + k, stat.get(k).toString(), false);
					}
				}
				g.ioWrite("lastseen", System.currentTimeMillis() + "", true);
				JSONArray rxpk = json.optJSONArray("rxpk");
				if (rxpk != null) {
					for (int i = 0; i < rxpk.length(); i++) {
						uplink(g, rxpk.getJSONObject(i));
					}
				}
				break;
			}
			case 0x02: { // PULL_DATA
				reply(b, 0x04, dp);
				Gateway g = gateway(eui, ip);
				if (g == null) return;
				// Downlinks for this gateway go to the address and port of its latest PULL_DATA.
				g.pullDataAddress = dp.getAddress();
				g.pullDataPort = dp.getPort();
				protocolVersion.put(g, version);
				g.ioWrite("lastseen", System.currentTimeMillis() + "", true);
				break;
			}
			case 0x05: { // TX_ACK
				Gateway g = gateway(eui, ip);
				String error = "NONE";
				if (b.length > 12) {
					JSONObject ack = new JSONObject(new String(b, 12, b.length - 12, StandardCharsets.UTF_8)).optJSONObject("txpk_ack");
					if (ack != null) error = ack.optString("error", "NONE");
				}
				for (Device d : devices.values()) {
					DownlinkItem item = d.downlinkQueue.peek();
					// A TX_ACK belongs to a queue head last sent through this gateway with the
					// same random token.
					if (item != null && item.lastSendGw == g && item.lastSendToken[0] == b[1] && item.lastSendToken[1] == b[2]) {
						d.ioWrite("error.tx", error, true);
						// After a failed transmission the item stays for another try unless its
						// attempts are used up.
						if (error.equals("NONE") || item.attempts <= 0) d.downlinkQueue.poll();
						d.ioWrite("queue.size", d.downlinkQueue.size() + "", true);
					}
				}
				break;
			}
		}
	}

	// PUSH_ACK and PULL_ACK: version, token, identifier
	private void reply(byte[] b, int identifier, DatagramPacket dp) throws Exception {
		byte[] r = { b[0], b[1], b[2], (byte) identifier };
		socket.send(new DatagramPacket(r, r.length, dp.getAddress(), dp.getPort()));
	}

	private Gateway gateway(String eui, String ip) {
		for (Gateway g : gateways.values()) {
			// A gateway with a configured mac is matched by EUI; one without is matched by source
			// IP.
			if (g.mac != null ? g.mac.equals(eui) : ip.equals(g.ip)) return g;
		}
		if (discoveryGws) {
			Gateway g = addGatewayIoLimits(eui, true);
			if (g != null) {
				g.setMac(eui);
				g.setIp(ip);
			}
			return g;
		}
		return null;
	}

	private void uplink(Gateway g, JSONObject rxpk) throws Exception {
		PhyPayload phy;
		try {
			phy = PhyPayload.parse(Base64.getDecoder().decode(rxpk.getString("data")));
		} catch (MalformedPacketException e) {
			if (isVerboseLog()) messageLog("LoRaWAN [" + name + "] frame ignored - " + e.getMessage());
			return;
		}
		MType type = phy.getMType();
		if (type != MType.UNCONF_DATA_UP && type != MType.CONF_DATA_UP) return;	// ABP devices only: no join
		MacPayload mac = phy.getMac();
		FHDR fhdr = mac.getFhdr();
		DataPayload dp = (DataPayload) mac.getPayload();
		String addr = fhdr.getDevAddrHex();
		long now = System.currentTimeMillis();

		Device d = null;
		for (Device x : devices.values()) {
			if (addr.equals(x.addr)) d = x;
		}
		if (d == null) {
			if (!discoveryDevs) return;
			d = new Device(this, addr, true);
			d.setAddr(addr);
			devices.put(addr, d);
		}
		d.lastDataPayload = dp;
		// Discovered devices have no keys, so only their radio data and lastseen are recorded,
		// with no counter, MIC or payload work.
		if (d.discovered) {
			radio(d, g, rxpk);
			d.ioWrite("lastseen", now + "", true);
			return;
		}

		// 32 bit frame counter from the 16 bits sent
		int fCnt = fhdr.getfCnt() & 0xffff;
		long fCnt32 = fCnt;
		boolean fCntOk = true;
		if (d.fCntUp32bits >= 0) {
			// The stored counter's high 16 bits are joined to the 16 received, and a result below
			// the stored value has wrapped. Stored 0x1fffe with received 0x0003 gives 0x10003,
			// raised to 0x20003, a gap of 5 that is checked against fCntMaxGap.
			fCnt32 = (d.fCntUp32bits & ~0xffffL) | fCnt;
			if (fCnt32 < d.fCntUp32bits) fCnt32 += 0x10000;
			if (fCnt32 == d.fCntUp32bits) return;	// the same frame through another gateway, or repeated
			fCntOk = fCnt32 - d.fCntUp32bits <= d.fCntMaxGap;
		}
		if (!fCntOk) {
			// With fcntcheck off, any gap is accepted and the counter restarts at the received
			// value.
			boolean reset = !d.fCntCheck;
			if (d.fCntAutoResetThreshold > 0) {
				// frames that count up from a low value again: the device restarted
				if (d.fCntAutoResetLastFCnt >= 0 && fCnt > d.fCntAutoResetLastFCnt && fCnt - d.fCntAutoResetLastFCnt <= d.fCntMaxGap) {
					d.fCntAutoResetCount++;
				} else {
					d.fCntAutoResetCount = 1;
					d.fCntAutoResetStartTs = now;
				}
				d.fCntAutoResetLastFCnt = fCnt;
				if (d.fCntAutoResetCount >= d.fCntAutoResetThreshold) reset = true;
			}
			if (!reset) {
				d.ioWrite("warning.fcnt", "1", true);
				return;
			}
			fCnt32 = fCnt;
		}
		// The high bits of the accepted 32-bit counter enter both the MIC and the decryption
		// keystream.
		short highBits = (short) (fCnt32 >>> 16);
		if (d.micCheck) {
			dp.setNwkSKey(d.nwkSKey);
			if (!dp.validateMic(highBits)) {
				d.ioWrite("warning.mic", "1", true);
				return;
			}
		}
		// Auto-reset tracking and the stored counter change only after the MIC passes, so a frame
		// failing it moves neither.
		d.fCntAutoResetCount = 0;
		d.fCntAutoResetLastFCnt = -1;
		d.lastValidFrameTs = now;
		d.setFCntUp32bits(fCnt32);
		d.ioWrite("warning.fcnt", "0", false);
		d.ioWrite("warning.mic", "0", false);
		radio(d, g, rxpk);

		int port = mac.getfPort();
		byte[] data = null;
		// On port 0, data stays null; a port above 0 is decrypted with the AppSKey.
		if (port > 0) {
			dp.setNwkSKey(d.nwkSKey);
			dp.setAppSKey(d.appSKey);
			data = dp.getClearPayload(highBits);
		}
		JSONObject frame = d.updateData(data, port, true);
		if (frame == null) frame = new JSONObject();
		frame.put("fcnt", fCnt32);
		frame.put("port", port);
		frame.put("gw", g.id);
		frame.put("rssi", d.rssi);
		frame.put("lsnr", d.lsnr);
		// Queued with the radio points and flushed by the lastseen write below.
		d.ioWrite("frame.json", frame.toString(), false);
		d.ioWrite("lastseen", now + "", true);

		// class A: receive window 1 after this uplink
		boolean ack = type == MType.CONF_DATA_UP;
		// Devices not of class C always get a try in RX1, which sends a queued item or, for a
		// confirmed uplink, an empty acknowledgement. Class C answers only confirmed uplinks here,
		// since its queue is sent at once.
		if (d.deviceClass != Device.DeviceClass.C || ack) sendDownlink(d, rxpk, ack);
	}

	private void radio(Device d, Gateway g, JSONObject rxpk) {
		d.setGateway(g);
		d.setTmst(rxpk.optLong("tmst"));
		d.setFreq(rxpk.optDouble("freq"));
		d.setLsnr(rxpk.optDouble("lsnr"));
		d.setRssi(rxpk.optInt("rssi"));
		d.setDatr(rxpk.optString("datr"));
		d.setCodr(rxpk.optString("codr"));
		d.setModu(rxpk.optString("modu"));
	}

	// PULL_RESP to the gateway that heard the device: in RX1 of the uplink rxpk, or at once (class C, rxpk null)
	private void sendDownlink(Device d, JSONObject rxpk, boolean ack) throws Exception {
		DownlinkItem item;
		// Items whose attempts are spent are dropped first, each reported as error.tx "attempts".
		while ((item = d.downlinkQueue.peek()) != null && item.attempts <= 0) {
			d.downlinkQueue.poll();
			d.ioWrite("error.tx", "attempts", true);
		}
		if (item == null && !ack) return;
		Gateway g = d.gateway;
		if (g == null || g.pullDataAddress == null) {
			d.ioWrite("error.tx", "no gateway", true);
			return;
		}
		// The new downlink counter is stored with setFCntDown only after the datagram has been
		// sent.
		long fCntDown = d.fCntDown + 1;
		byte[] devAddr = hexToBytes(d.addr);
		// The bytes are reversed, so addr "26011bda" goes out as da 1b 01 26.
		for (int i = 0; i < 2; i++) {	// little endian on the wire
			byte t = devAddr[i];
			devAddr[i] = devAddr[3 - i];
			devAddr[3 - i] = t;
		}
		// FCtrl 0x20 is set only when answering a confirmed uplink. With no item, port -1 leaves
		// port and data out.
		byte[] phy = DataPayload.toRawDown(false, devAddr, (byte) (ack ? 0x20 : 0), fCntDown, item == null ? -1 : item.port & 0xff,
				item == null ? null : item.data, d.nwkSKey, d.appSKey);

		JSONObject txpk = new JSONObject();
		if (rxpk != null) {
			txpk.put("imme", false);
			txpk.put("tmst", (rxpk.getLong("tmst") + RX1DELAY) & 0xffffffffL);
			txpk.put("freq", rxpk.getDouble("freq"));
			txpk.put("datr", rxpk.getString("datr"));
		} else {
			txpk.put("imme", true);
			txpk.put("freq", RX2FREQ);
			txpk.put("datr", RX2DATR);
		}
		txpk.put("rfch", 0);
		txpk.put("powe", 14);
		txpk.put("modu", "LORA");
		txpk.put("codr", "4/5");
		txpk.put("ipol", true);
		// An item's txpk keys override the defaults above. size and data are put afterwards, so
		// they always describe phy.
		if (item != null && item.txpk != null) {
			for (Iterator<String> it = item.txpk.keys(); it.hasNext();) {
				String k = it.next();
				txpk.put(k, item.txpk.get(k));
			}
		}
		txpk.put("size", phy.length);
		txpk.put("data", Base64.getEncoder().encodeToString(phy));

		Integer version = protocolVersion.get(g);
		byte[] json = new JSONObject().put("txpk", txpk).toString().getBytes(StandardCharsets.UTF_8);
		byte[] p = new byte[4 + json.length];
		p[0] = (byte) (version == null ? 2 : version);
		byte[] token = new byte[2];
		// The random token is kept in the item so a later TX_ACK can be matched to it.
		random.nextBytes(token);
		p[1] = token[0];
		p[2] = token[1];
		p[3] = 0x03;
		System.arraycopy(json, 0, p, 4, json.length);
		socket.send(new DatagramPacket(p, p.length, g.pullDataAddress, g.pullDataPort));
		d.setFCntDown(fCntDown);
		if (item != null) {
			item.lastSendToken = token;
			item.lastSendTs = System.currentTimeMillis();
			item.lastSendGw = g;
			item.attempts--;
			// Protocol version 1 gateways send no TX_ACK, so the item leaves the queue on send.
			// With no known version it waits for a TX_ACK.
			if (version != null && version < 2) d.downlinkQueue.poll();	// protocol 1 has no TX_ACK
			d.ioWrite("queue.size", d.downlinkQueue.size() + "", true);
		}
	}

	// --------------------------------------------------------------------------- I/O points and helpers

	// writes are kept until one that must be sent now, so that a frame's points change together
	void ioWrite(String name, String value, boolean sendNow) {
		synchronized (pending) {
			// Removing first moves the point to the end, so flush sends points in the order of
			// their latest write.
			pending.remove(name);
			pending.put(name, value);
			// A write with sendNow flushes every pending point, not only this one.
			if (sendNow) flush();
		}
	}

	private void flush() {
		// The lock on pending is re-entrant, so the flush called from ioWrite runs under the same
		// lock.
		synchronized (pending) {
			for (Map.Entry<String, String> e : pending.entrySet()) {
				ioWrite(e.getKey(), e.getValue());
			}
			pending.clear();
		}
	}

	@Override
	protected void varSet(String key, String value) {
		super.varSet(key, value);
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog("LoRaWAN [" + name + "] " + message);
	}

	public static String bytesToHex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		// Lower-case hex, two digits per byte.
		for (int i = off; i < off + len; i++) sb.append(byteToHex(b[i]));
		return sb.toString();
	}

	public static String byteToHex(byte b) {
		return String.format("%02x", b & 0xff);
	}

	public static byte[] hexToBytes(String s) {
		// Two hex digits per byte, in either case, so "0a1B" gives 0x0a, 0x1b. An odd length or a
		// non-hex character throws.
		if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex string length");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int h = Character.digit(s.charAt(2 * i), 16), l = Character.digit(s.charAt(2 * i + 1), 16);
			if (h < 0 || l < 0) throw new IllegalArgumentException("not a hex string: " + s);
			b[i] = (byte) (h << 4 | l);
		}
		return b;
	}
}
