/*
 * Holds one LoRaWAN end device's session settings, frame counters, last radio metadata and pending
 * downlinks, and publishes values through Entity.ioWrite under the "dev." prefix. updateData turns
 * an uplink payload into JSON with the raw hex and, when cayenne is on, a decoded channel map; it
 * publishes values only when cntRxOk is true. Decoded channels are kept in cayenneChans so that
 * DownlinkItem can later encode values for them through setCayenneType and getCayenneData. String
 * setters parse their argument and delegate to typed setters, two of which check ranges.
 */
package drivers.lorawan;

import drivers.lorawan.model.DataPayload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Entity {

	public static enum DeviceClass {
		A, B, C
	}

	public String addr;
	public byte[] nwkSKey;
	public byte[] appSKey;
	public DeviceClass deviceClass = DeviceClass.A;
	public boolean fCntCheck = true;
	/**
	 * Must be at least 1, but only setFCntMaxGap enforces that; direct writes to the field are
	 * unchecked.
	 */
	public int fCntMaxGap = 16384;
	public int fCntAutoResetThreshold = 0;
	public boolean micCheck = true;
	public boolean cayenne = false;
	public byte downlinkPort = 2;
	public int downlinkAttempts = 3;

	/**
	 * Keyed by channel number; null until setCayenne(true) or setCayenneType creates it.
	 */
	Map<Integer, CayenneChannel> cayenneChans;

	public Gateway gateway;
	public long fCntUp32bits = -1;
	public long fCntDown = -1;
	public long tmst;

	// last received frame info
	public double freq;
	public String datr;
	public String codr;
	public String modu;
	public double lsnr;
	public int rssi;

	long lastValidFrameTs = 0L;
	long minFramesInterval = Long.MAX_VALUE;

	int fCntAutoResetCount = 0;
	long fCntAutoResetStartTs = 0L;
	int fCntAutoResetLastFCnt = -1;

	public DataPayload lastDataPayload;
	/**
	 * A concurrent queue, so downlinks can be added and taken from different threads.
	 */
	public ConcurrentLinkedQueue<DownlinkItem> downlinkQueue = new ConcurrentLinkedQueue<>();

	public Device(Driver driver, String id, boolean discovered) {
		super("dev.", driver, id, discovered);
	}

	/**
	 * Returns null for null data. The raw hex always goes into the result, but nothing is
	 * published unless cntRxOk is true.
	 */
	JSONObject updateData(byte[] data, int port, boolean cntRxOk) throws JSONException {
		if (data == null)
			return null;

		String dataHex = Driver.bytesToHex(data, 0, data.length);
		if (cntRxOk) {
			ioWrite("data", dataHex, true);
		}

		JSONObject obj = new JSONObject();
		obj.put("raw", dataHex);

		if (cayenne) {
			JSONObject cayObj = new JSONObject();
			JSONObject cayChans = new JSONObject();
			try {
				// The payload is a run of records: a channel byte, a type byte, then getDataSize
				// value bytes; e.g. 03 67 00 EB decodes channel 3, type 103, value "23.5". The
				// index advances inside the body.
				for (int i = 0; i < data.length;) {
					CayenneChannel ch = new CayenneChannel();
					ch.setNum(data[i++] & 0xff);
					// An unknown type throws here, and so does a truncated value in getValue;
					// either ends the loop and flags the whole payload as an error, while channels
					// decoded earlier stay in cayChans.
					ch.setType(data[i++] & 0xff);

					String val = ch.format.getValue(data, i);
					i += ch.format.getDataSize();
					if (cntRxOk) {
						String chDp = "data.ch" + ch.num;
						ioWrite(chDp, val, true);
						ioWrite(chDp + ".type", ch.type + "", false);
						// Remembering the channel lets a later Cayenne downlink to this number
						// find its format.
						cayenneChans.put(ch.num, ch);
					}

					JSONObject chObj = new JSONObject();
					chObj.put("type", ch.type);
					chObj.put("val", val);
					cayChans.put(ch.num + "", chObj);
				}

				if (cntRxOk) {
					// Reached only when every record decoded, so the warning clears only for a
					// fully valid payload.
					ioWrite("warning.data", "0", false);
				}
				cayObj.put("error", false);
			} catch (Exception e) {
				if (cntRxOk) {
					ioWrite("warning.data", "1", true);
				}
				cayObj.put("error", true);
			}
			cayObj.put("channels", cayChans);
			obj.put("cayenne", cayObj);
		}
		return obj;
	}

	/**
	 * Creates the map on demand, so this works even while cayenne is off. If setType rejects the
	 * type, a newly added entry stays in the map with no format, which getCayenneData then
	 * refuses.
	 */
	void setCayenneType(int num, int type) throws Exception {
		if (cayenneChans == null)
			cayenneChans = new HashMap<Integer, CayenneChannel>();

		CayenneChannel ch = cayenneChans.get(num);
		if (ch == null) {
			ch = new CayenneChannel();
			cayenneChans.put(num, ch);
		}

		ch.setType(type);
		ch.setNum(num);
		ioWrite("data.ch" + ch.num + ".type", ch.type + "", false);
	}

	/**
	 * Builds downlink hex as one channel byte, the format's encoded value, then a trailing ff;
	 * e.g. channel 5 as a digital output with "1" gives 05, 0001, ff. Throws when no map exists,
	 * the channel is unknown or the format has no downlink encoding.
	 */
	String getCayenneData(int ch, String val) throws Exception {
		if (cayenneChans == null)
			throw new Exception("Not Cayenne");

		CayenneChannel cayChan = cayenneChans.get(ch);
		if (cayChan == null)
			throw new Exception("No Cayenne channel " + ch);
		if (cayChan.format == null)
			throw new Exception("No Cayenne type set");

		return new StringBuilder().append(Driver.byteToHex((byte) ch)).append(cayChan.format.getDownlinkData(val))
				.append("ff").toString();
	}

	public void setAddr(String addr) {
		// Left-pads with zeros and keeps the last 8 characters, so "1A2B" becomes "00001a2b" and
		// longer input keeps only its trailing 8.
		addr = "00000000" + addr.toLowerCase(Locale.ENGLISH);
		this.addr = addr.substring(addr.length() - 8, addr.length());
	}

	public String getNwkSKeyHexString() {
		if (nwkSKey == null)
			return null;
		return Driver.bytesToHex(nwkSKey, 0, nwkSKey.length);
	}

	public String getAppSKeyHexString() {
		if (appSKey == null)
			return null;
		return Driver.bytesToHex(appSKey, 0, appSKey.length);
	}

	public void setNwkSKey(String key) {
		// Same padding for a 16-byte key: shorter hex is zero-filled on the left, longer hex is
		// cut to its last 32 characters; case is not changed.
		key = "00000000000000000000000000000000" + key;
		nwkSKey = Driver.hexToBytes(key.substring(key.length() - 32, key.length()));
	}

	public void setAppSKey(String key) {
		key = "00000000000000000000000000000000" + key;
		appSKey = Driver.hexToBytes(key.substring(key.length() - 32, key.length()));
	}

	public void setFCntMaxGap(String v) {
		setFCntMaxGap(Integer.parseInt(v));
	}

	public void setFCntMaxGap(int v) {
		if (v < 1)
			throw new IllegalArgumentException("fCntMaxGap < 1");
		fCntMaxGap = v;
	}

	public void setFCntAutoResetThreshold(String v) {
		setFCntAutoResetThreshold(Integer.parseInt(v));
	}

	public void setFCntAutoResetThreshold(int v) {
		fCntAutoResetThreshold = v;
	}

	public void setDownlinkPort(String v) {
		setDownlinkPort(Integer.parseInt(v));
	}

	/**
	 * Ports 0 to 224 are accepted; the byte cast then stores values above 127 as negative, e.g.
	 * 200 becomes -56.
	 */
	public void setDownlinkPort(int v) {
		if (v < 0)
			throw new IllegalArgumentException("downlinkPort < 0");
		if (v > 224)
			throw new IllegalArgumentException("downlinkPort > 224");
		downlinkPort = (byte) v;
	}

	public void setDownlinkAttempts(String v) {
		setDownlinkAttempts(Integer.parseInt(v));
	}

	public void setDownlinkAttempts(int v) {
		downlinkAttempts = v;
	}

	public void setFCntCheck(String check) {
		setFCntCheck(Boolean.parseBoolean(check));
	}

	public void setFCntCheck(boolean check) {
		fCntCheck = check;
	}

	public void setDeviceClass(String deviceClass) {
		setDeviceClass(DeviceClass.valueOf(deviceClass));
	}

	public void setDeviceClass(DeviceClass deviceClass) {
		this.deviceClass = deviceClass;
	}

	public void setMicCheck(String check) {
		setMicCheck(Boolean.parseBoolean(check));
	}

	public void setMicCheck(boolean check) {
		micCheck = check;
	}

	public void setCayenne(String cayenne) {
		setCayenne(Boolean.parseBoolean(cayenne));
	}

	/**
	 * Each call replaces the map, so enabling again discards every remembered channel type.
	 */
	public void setCayenne(boolean val) {
		cayenne = val;
		if (cayenne)
			cayenneChans = new HashMap<Integer, CayenneChannel>();
		else
			cayenneChans = null;
	}

	/**
	 * Persisted through driver.varSet only for devices that were not discovered; setFCntDown
	 * persists in every case.
	 */
	public void setFCntUp32bits(long val) {
		fCntUp32bits = val;

		final String fCntUp32bitsStr = fCntUp32bits + "";
		ioWrite("fcnt.up", fCntUp32bitsStr, true);
		if (!discovered) {
			driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".fCntUp32bits!", fCntUp32bitsStr);
		}
	}

	public void setFCntDown(long val) {
		fCntDown = val;

		final String fCntDownStr = fCntDown + "";
		ioWrite("fcnt.down", fCntDownStr, true);
		driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".fCntDown!", fCntDownStr);
	}

	void setTmst(long val) {
		tmst = val;
		ioWrite("tmst", tmst + "", false);
	}

	void setFreq(double val) {
		freq = val;
		ioWrite("freq", freq + "", false);
	}

	void setLsnr(double val) {
		lsnr = val;
		ioWrite("lsnr", lsnr + "", false);
	}

	void setRssi(int val) {
		rssi = val;
		ioWrite("rssi", rssi + "", false);
	}

	void setDatr(String val) {
		datr = val;
		ioWrite("datr", datr, false);
	}

	/**
	 * Unlike the other radio setters, modulation is only stored and never published.
	 */
	void setModu(String val) {
		modu = val;
	}

	void setCodr(String val) {
		codr = val;
		ioWrite("codr", codr, false);
	}

	void setGateway(Gateway gw) {
		gateway = gw;
		ioWrite("gw", gw.id, false);
	}

	@Override
	public String toString() {
		return new StringBuilder("Device [id=").append(id).append(", addr=").append(addr).append(", nwkSKey=")
				.append(getNwkSKeyHexString()).append(", appSKey=").append(getAppSKeyHexString()).append(", deviceClass=")
				.append(deviceClass).append(", fCntCheck=").append(fCntCheck).append(", fCntMaxGap=").append(fCntMaxGap)
				.append(", micCheck=").append(micCheck).append(", cayenne=").append(cayenne)
				.append(", downlinkPort=").append(downlinkPort).append(", downlinkAttempts=").append(downlinkAttempts)
				.append("]").toString();
	}

}
