package plugins.wsmeasure;

import com.raldabex.Modbus;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ALPTEC smart controllers functions module
 */

public class ALPTEC {
	/**
	 * Read methods return the raw register bytes packed with the selection bytes they depend on.
	 * Decode methods parse those arrays, and display methods format the decoded values. Decode and
	 * display methods catch every exception and return an empty table.
	 */
	private static final int PARAMS_CACHE_TIMETOLIVE_MILLIS = 600000;
	/**
	 * Keyed by "gateway:unitid" and shared by getParamX2 and getParam8, which read and store under
	 * the same key. All access goes through synchronized (paramsCache) blocks.
	 */
	private static Hashtable<String, PARAMS> paramsCache = new Hashtable<String, PARAMS>();

	/**
	 * read and return electrical measures (RMS) of specified ALP.X2 Modbus
	 * device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - voltage/voltages selection: 0=U12/1=U23/2=U31/3=V1/4=V2/5=V3
	 * </li>
	 * <li>data[1-4] - voltage/voltages RMS value</li>
	 * <li>data[5] - current selection: 0=I1/1=I2/2=I3</li>
	 * <li>data[6-9] - current RMS value (three decimals)</li>
	 * <li>data[10] - temperature measurement unit: 0=°C/1=°F</li>
	 * <li>data[11-14] - temperature value, in selected measurement unit, as
	 * signed value</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readVITX2(String gateway, int unitid) throws Exception {
		// 15 bytes: three selection bytes, each followed by a 4-byte value.
		ByteBuffer bb = ByteBuffer.allocate(15);
		byte[] data = null;
		// null only when getParamX2 failed every attempt with nothing cached. The caller then gets
		// byte[0], which every decode method turns into an empty table.
		PARAMS p = getParamX2(gateway, unitid);
		if (p != null) {
			// The payload starts at data[2], after the function code and byte count. These four
			// registers hold two 32-bit values: voltage at data[2..5] and current at data[6..9].
			// Replies are not checked here, so a short or exception reply makes bb.put throw
			// IndexOutOfBoundsException to the caller.
			data = user.modbusReadInputRegisters(gateway, unitid, 0x03, 0x04); // RMS voltage and current
			bb.put((byte) p.voltage);
			bb.put(data, 2, 4);
			bb.put((byte) p.current);
			bb.put(data, 6, 4);
			data = user.modbusReadInputRegisters(gateway, unitid, 0x0D, 0x02); // temperature
			bb.put((byte) p.temperature);
			bb.put(data, 2, 4);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readVITX2 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: voltages RMS: U12/U23/U31/V1/V2/V3 currents RMS:
	 * I1/I2/I3 temperature: TU (unit ID) (0=°C/1=°F) / T
	 * 
	 * @param data
	 *            byte array returned by readVITX2 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeVITX2(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			// data[0] is the selection stored by readVITX2. A value outside 0..5 adds no voltage
			// key, but decoding continues. An empty array throws here and ends in the empty table
			// below.
			switch (data[0]) {
			case 0:
				values.put("U12", toLong(data, 1, false));
				break;
			case 1:
				values.put("U23", toLong(data, 1, false));
				break;
			case 2:
				values.put("U31", toLong(data, 1, false));
				break;
			case 3:
				values.put("V1", toLong(data, 1, false));
				break;
			case 4:
				values.put("V2", toLong(data, 1, false));
				break;
			case 5:
				values.put("V3", toLong(data, 1, false));
				break;
			}
			switch (data[5]) {
			case 0:
				values.put("I1", toLong(data, 6, false));
				break;
			case 1:
				values.put("I2", toLong(data, 6, false));
				break;
			case 2:
				values.put("I3", toLong(data, 6, false));
				break;
			}
			// TU is the raw unit byte. T is decoded signed, while voltages and currents are
			// unsigned.
			values.put("TU", (int) data[10]);
			values.put("T", toLong(data, 11, true));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readVITX2 in a Hashtable&lt;String,
	 * String&gt;, mapping: voltages RMS: U12(####), U23(####), U31(####),
	 * V1(####), V2(####), V3(####) currents RMS: I1(#.###),
	 * I2(...), I3(...) temperature: TU (unit ID) --> (0=C 1=F) / T
	 * (####)
	 * 
	 * @param data
	 *            byte array returned by readVITX2 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayVITX2(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeVITX2(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// Hashtable enumeration order is unspecified, but each key is formatted on its
				// own. Currents get three decimals, voltages none, and T is signed with no
				// decimals.
				if (k.equals("TU"))
					values.put("TU",
							(decoded.get(k).intValue() == 1 ? "F" : "C"));
				else if (k.equals("T"))
					values.put(
							"T",
							toLongString(decoded.get(k).intValue(), 4, 0, true));
				else if (k.startsWith("I"))
					values.put(k,
							toLongString(decoded.get(k).intValue(), 4, 3, false));
				else
					// all other are voltages values
					values.put(k,
							toLongString(decoded.get(k).intValue(), 4, 0, false));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return electrical measures (RMS) of specified ALP.8 Modbus
	 * device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - voltage selection: 0=U12/1=U23/2=U31/3=V1/4=V2/5=V3/6=U/7=V
	 * </li>
	 * <li>data[1-4] - voltage RMS value {U12/U23/U31/V1/V2/V3}, if data[0]==6
	 * then data[1-4] = U12, data[5-8] = U23, data[9-12] = U31, if data[0]==7
	 * then data[1-4] = V1, data[5-8] = V2, data[9-12] = V3</li>
	 * <li>next byte - current selection: 0=I1/1=I2/2=I3/3=I</li>
	 * <li>next 4 or 12 bytes - current RMS value(s) {I1/I2/I3}</li>
	 * <li>next byte - temperature measurement unit: 0=°C/1=°F</li>
	 * <li>last 2 bytes - temperature value, in selected measurement unit, as
	 * signed value (one decimal)</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readVIT8(String gateway, int unitid) throws Exception {
		byte[] data = null;
		PARAMS p = getParam8(gateway, unitid);
		if (p != null) {
			// Sized from the selections: 1 plus 4 or 12 voltage bytes, 1 plus 4 or 12 current
			// bytes, then 3 for the unit byte and the 2-byte temperature. Voltage 7 with current 3
			// gives 1+12+1+12+3 = 29 bytes.
			ByteBuffer bb = ByteBuffer.allocate(1 + (p.voltage < 6 ? 4 : 12)
					+ 1 + (p.current < 3 ? 4 : 12) + 3);
			bb.put((byte) p.voltage);
			// Selections 6 and 7 read all three phases in one 6-register request. Every selection
			// below 6 shares the single-value read under default.
			switch (p.voltage) {
			case 6: {
				byte[] data1 = user.modbusReadInputRegisters(gateway, unitid,
						0x4b, 0x06); // RMS voltages U12/U23/U31
				bb.put(data1, 2, 12);
				break;
			}
			case 7: {
				byte[] data1 = user.modbusReadInputRegisters(gateway, unitid,
						0x3f, 0x06); // RMS voltages V1/V2/V3
				bb.put(data1, 2, 12);
				break;
			}
			default:
				data = user.modbusReadInputRegisters(gateway, unitid, 0x05,
						0x02); // RMS voltage
				bb.put(data, 2, 4);
			}
			bb.put((byte) p.current);
			switch (p.current) {
			case 3:
				data = user.modbusReadInputRegisters(gateway, unitid, 0x45,
						0x06); // RMS currents
				bb.put(data, 2, 12);
				break;
			default:
				data = user.modbusReadInputRegisters(gateway, unitid, 0x07,
						0x02); // RMS current
				bb.put(data, 2, 4);
			}
			// Temperature here is one register, two bytes, unlike the 4-byte value in readVITX2.
			data = user.modbusReadInputRegisters(gateway, unitid, 0x2029, 0x01); // temperature
			bb.put((byte) p.temperature);
			bb.put(data, 2, 2);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readVIT8 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: voltages RMS: U12/U23/U31/V1/V2/V3 currents RMS:
	 * I1/I2/I3 temperature: TU (unit ID) (0=°C/1=°F) / T
	 * 
	 * @param data
	 *            byte array returned by readVIT8 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeVIT8(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			switch (data[0]) {
			case 0:
				// Every ALP.8 value is decoded signed, unlike the unsigned RMS values in
				// decodeVITX2.
				values.put("U12", toLong(data, 1, true));
				break;
			case 1:
				values.put("U23", toLong(data, 1, true));
				break;
			case 2:
				values.put("U31", toLong(data, 1, true));
				break;
			case 3:
				values.put("V1", toLong(data, 1, true));
				break;
			case 4:
				values.put("V2", toLong(data, 1, true));
				break;
			case 5:
				values.put("V3", toLong(data, 1, true));
				break;
			case 6:
				values.put("U12", toLong(data, 1, true));
				values.put("U23", toLong(data, 5, true));
				values.put("U31", toLong(data, 9, true));
				break;
			case 7:
				values.put("V1", toLong(data, 1, true));
				values.put("V2", toLong(data, 5, true));
				values.put("V3", toLong(data, 9, true));
				break;
			}
			// Offset of the first current value: the selection byte, 4 or 12 voltage bytes and the
			// current selection byte give 6 or 14. The current selection sits at dataindex - 1.
			int dataindex = (data[0] < 6 ? 6 : 14);
			switch (data[dataindex - 1]) {
			case 0:
				values.put("I1", toLong(data, dataindex, true));
				break;
			case 1:
				values.put("I2", toLong(data, dataindex, true));
				break;
			case 2:
				values.put("I3", toLong(data, dataindex, true));
				break;
			case 3:
				values.put("I1", toLong(data, dataindex, true));
				values.put("I2", toLong(data, dataindex + 4, true));
				values.put("I3", toLong(data, dataindex + 8, true));
				break;
			}
			// Steps over the current values to the unit byte. With voltage 7 and current 3 this is
			// 14 + 12 = 26, and T follows at 27..28.
			dataindex += (data[dataindex - 1] < 3 ? 4 : 12);
			values.put("TU", (int) data[dataindex]);
			values.put("T", toInteger(data, dataindex + 1, true));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readVIT8 in a Hashtable&lt;String,
	 * String&gt;, mapping: voltages RMS: U12(####.#), U23(####.#), U31(####.#),
	 * V1(####.#), V2(####.#), V3(####.#) currents RMS: I1(#.###),
	 * I2(...), I3(...) temperature: TU (unit ID) --> (0=C 1=F) / T
	 * (####.#)
	 * 
	 * @param data
	 *            byte array returned by readVIT8 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayVIT8(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeVIT8(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// Voltages and T carry one decimal here, currents three. T goes through
				// toIntegerString because it was decoded from 2 bytes.
				if (k.equals("TU"))
					values.put("TU",
							(decoded.get(k).intValue() == 1 ? "F" : "C"));
				else if (k.equals("T"))
					values.put(
							"T",
							toIntegerString(decoded.get(k).intValue(), 4, 1,
									true));
				else if (k.startsWith("I"))
					values.put(k,
							toLongString(decoded.get(k).intValue(), 4, 3, false));
				else
					// all other are voltages values
					values.put(k,
							toLongString(decoded.get(k).intValue(), 4, 1, false));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return power measures of specified ALP.X2 Modbus device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0-3] - active power P</li>
	 * <li>data[4-7] - reactive power Q</li>
	 * <li>data[8-11] - apparent power S</li>
	 * <li>data[12-15] - cos phi value; bit 0x40 of data[12] flags capacitive
	 * (1) or inductive (0)</li>
	 * <li>data[16-19] - average pf over selected time interval</li>
	 * <li>data[20-23] - instantaneous pf</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readPowerX2(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		// Fixed 24 bytes, with no device parameters needed, so this method has no empty-array
		// path. A Modbus failure, or a reply too short for bb.put, surfaces as an exception.
		ByteBuffer bb = ByteBuffer.allocate(24);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x31, 0x06); // Active/Reactive/Apparent
																			// Power
		bb.put(data, 2, 12);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x01, 0x02); // COS
																			// FI
		bb.put(data, 2, 4);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x09, 0x02); // Avg
																			// PF
		bb.put(data, 2, 4);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x13, 0x02); // Instant
																			// PF
		bb.put(data, 2, 4);
		return bb.array();
	}

	/**
	 * decode byte[] returned by readPowerX2 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: P(XXX.XXX) Q(XXX.XXX) S(XXX.XXX) COSFICAP(1/0)
	 * COSFI(10.XX) avgPF(10.XX) PF(X.XXX)
	 * 
	 * @param data
	 *            byte array returned by readPowerX2 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodePowerX2(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			// The capacitive flag shares data[12] with the top byte of COS FI. It is cleared in
			// the caller's array itself before the four bytes are read as a signed number. After
			// this call, the passed array no longer carries the flag.
			boolean cap = (data[12] & 0x40) > 0;
			data[12] &= ~0x40;
			values.put("P", toLong(data, 0, true));
			values.put("Q", toLong(data, 4, true));
			values.put("S", toLong(data, 8, true));
			values.put("COSFICAP", (cap ? 1 : 0));
			values.put("COSFI", toLong(data, 12, true));
			// avgPF is read unsigned; the other values are signed.
			values.put("avgPF", toLong(data, 16, false));
			// The raw instantaneous value is doubled, so 480 becomes 960.
			values.put("PF", toLong(data, 20, true) * 2);
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readPowerX2 in a Hashtable&lt;String,
	 * String&gt;, mapping: P(XXX.###) Q(XXX.###) S(XXX.###)
	 * COSFI(10.##|IND/CAP) avgPF(10.##) PF(X.####)
	 * 
	 * @param data
	 *            byte array returned by readPowerX2 function
	 * @return Hashtable<String, String> mapping: P(XXX.XXX) Q(XXX.XXX)
	 *         S(XXX.XXX) COSFI(10.XX)|IND/CAP avgPF(10.XX) PF(X.XXX)
	 */
	public static Hashtable<String, String> displayPowerX2(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodePowerX2(data);
			// Keys are fetched directly. If decoding produced an empty table, get() returns null
			// and intValue() throws, and the catch returns an empty table.
			values.put("P", toLongString(decoded.get("P").intValue(), 4, 3, true));
			values.put("Q", toLongString(decoded.get("Q").intValue(), 4, 3, true));
			values.put("S", toLongString(decoded.get("S").intValue(), 4, 3, true));
			values.put("COSFI",
					toLongString(decoded.get("COSFI").intValue(), 4, 2, true)
							+ (decoded.get("COSFICAP").intValue() == 1 ? " CAP"
									: " IND"));
			values.put("avgPF",
					toLongString(decoded.get("avgPF").intValue(), 6, 2, true));
			values.put("PF",
					toLongString(decoded.get("PF").intValue(), 6, 4, true));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return power measures of specified ALP.8 Modbus device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0-15] - active power P, P1, P2, P3 (4 bytes each)</li>
	 * <li>data[16-31] - apparent power S, S1, S2, S3 (4 bytes each)</li>
	 * <li>data[32-47] - reactive power Q, Q1, Q2, Q3 (4 bytes each)</li>
	 * <li>data[48-49] - average pf over selected time interval</li>
	 * <li>data[50] - tan fi/cos fi selection (1 = tan fi)</li>
	 * <li>data[51-66] - phase shift fi, fi1, fi2, fi3 (4 bytes each)</li>
	 * <li>data[67-74] - cap/ind flags: data[68], data[70], data[72], data[74]
	 * are zero when fi, fi1, fi2, fi3 are capacitive</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readPower8(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		// 75 bytes in all: 32 for the P and S groups, 16 for Q, 2 for avgPF, 1 for tanfi, 16 for
		// the fi values and 8 for the flags.
		ByteBuffer bb = ByteBuffer.allocate(75);
		PARAMS p = getParam8(gateway, unitid);
		if (p != null) {
			data = user
					.modbusReadInputRegisters(gateway, unitid, 0x14ff, 0x10); // Active,
																				// Apparent
																				// Power
			bb.put(data, 2, 32);
			data = user.modbusReadInputRegisters(gateway, unitid, 0x09, 0x08); // Reactive
																				// Power
			bb.put(data, 2, 16);
			data = user.modbusReadInputRegisters(gateway, unitid, 0x2004, 0x01); // Avg
																					// PF
			bb.put(data, 2, 2);
			// The tanfi byte is stored so that decodePower8 can name its keys without querying the
			// device.
			bb.put((byte) p.tanfi);
			data = user.modbusReadInputRegisters(gateway, unitid,
					(p.tanfi == 0x01 ? 0x0003 : 0x0fff), 0x02); // TAN/COS
																// FI
			bb.put(data, 2, 4);
			data = user.modbusReadInputRegisters(gateway, unitid,
					(p.tanfi == 0x01 ? 0x005d : 0x0051), 0x06); // TAN/COS FI
																// phases
			bb.put(data, 2, 12);
			data = user.modbusReadInputRegisters(gateway, unitid, 0x2000, 0x04); // Cap/Ind
																					// flags
			bb.put(data, 2, 8);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readPower8 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: P(XXX.XXX) P1(XXX.XXX) P2(XXX.XXX) P3(XXX.XXX)
	 * S(XXX.XXX) S1(XXX.XXX) S2(XXX.XXX) S3(XXX.XXX) Q(XXX.XXX) Q1(XXX.XXX)
	 * Q2(XXX.XXX) Q3(XXX.XXX) PF(X.XXX) avgPF(XX.E-2)
	 * (COS|TAN)FI (COS|TAN)FI1 (COS|TAN)FI2 (COS|TAN)FI3 (COS|TAN)FICAP(0/1)
	 * (COS|TAN)FI1CAP(0/1) (COS|TAN)FI2CAP(0/1) (COS|TAN)FI3CAP(0/1)
	 * 
	 * @param data
	 *            byte array returned by readPower8 function
	 * @return Hashtable<String, Integer> mapped data
	 */
	public static Hashtable<String, Integer> decodePower8(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			int p;
			values.put("P", p = toLong(data, 0, true));
			values.put("P1", toLong(data, 4, true));
			values.put("P2", toLong(data, 8, true));
			values.put("P3", toLong(data, 12, true));
			int s;
			values.put("S", s = toLong(data, 16, true));
			values.put("S1", toLong(data, 20, true));
			values.put("S2", toLong(data, 24, true));
			values.put("S3", toLong(data, 28, true));
			values.put("Q", toLong(data, 32, true));
			values.put("Q1", toLong(data, 36, true));
			values.put("Q2", toLong(data, 40, true));
			values.put("Q3", toLong(data, 44, true));
			// PF is left out when S is zero. The calculation uses int arithmetic: P 4500 and S
			// 5000 give 900. The product 1000 * p wraps once |P| exceeds 2147483.
			if (s != 0)
				values.put("PF", 1000 * p / s);
			// avgPF is two unsigned bytes at offset 48.
			values.put("avgPF", (int) toInteger(data, 48, false));
			// Byte 50 holds the tanfi value that readPower8 used to choose registers, so the key
			// prefix matches what was read. 1 gives TAN, and any other value gives COS.
			String fiprefix = (data[50] == 1 ? "TAN" : "COS");
			values.put(fiprefix + "FI", toLong(data, 51, true));
			values.put(fiprefix + "FI1", toLong(data, 55, true));
			values.put(fiprefix + "FI2", toLong(data, 59, true));
			values.put(fiprefix + "FI3", toLong(data, 63, true));
			// Only the low byte of each flag register is tested. Zero means capacitive and is
			// stored as 1.
			values.put(fiprefix + "FICAP", (data[68] == 0 ? 1 : 0));
			values.put(fiprefix + "FI1CAP", (data[70] == 0 ? 1 : 0));
			values.put(fiprefix + "FI2CAP", (data[72] == 0 ? 1 : 0));
			values.put(fiprefix + "FI3CAP", (data[74] == 0 ? 1 : 0));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readPower8 in a Hashtable&lt;String,
	 * String&gt;, mapping: P(XXX.###) P1(XXX.###)
	 * P2(XXX.###) P3(XXX.###) S(XXX.###) S1(XXX.###) S2(XXX.###) S3(XXX.###)
	 * Q(XXX.###) Q1(XXX.###) Q2(XXX.###) Q3(XXX.###) PF(X.###) avgPF(X.###)
	 * (COS|TAN)FI, (COS|TAN)FI1, (COS|TAN)FI2, (COS|TAN)FI3 (X.### CAP|IND)
	 * 
	 * @param data
	 *            byte array returned by readPower8 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayPower8(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodePower8(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// PF is absent when S was zero. Keys ending in FI, FI1, FI2 or FI3 need their CAP
				// partner, which decodePower8 always stores alongside them. CAP keys produce no
				// entry of their own.
				if (k.equals("PF") || k.equals("avgPF"))
					values.put(k, toIntegerString(decoded.get(k).intValue(), 4, 3, true));
				else if (k.endsWith("FI") || k.endsWith("FI1") || k.endsWith("FI2")
						|| k.endsWith("FI3"))
					values.put(
							k,
							toIntegerString(decoded.get(k).intValue(), 4, 3, true)
									+ (decoded.get(k + "CAP").intValue() == 1 ? " CAP"
											: " IND"));
				else if (!k.endsWith("CAP"))
					values.put(k, toLongString(decoded.get(k).intValue(), 4, 3, true));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return maximum current data of specified ALP.X2 Modbus device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - current selection: 0=I1/1=I2/2=I3</li>
	 * <li>data[1-4] - current maximum value since last reset</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readMaxBaseX2(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		ByteBuffer bb = ByteBuffer.allocate(5);
		PARAMS p = getParamX2(gateway, unitid);
		if (p != null) {
			data = user.modbusReadInputRegisters(gateway, unitid, 0x19, 0x02); // Max
																				// current
			bb.put((byte) p.current);
			bb.put(data, 2, 4);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readMaxBaseX2 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: maxI1(XXX.XX) maxI2(XXX.XX) maxI3(XXX.XX)
	 * 
	 * @param data
	 *            byte array returned by readMaxBaseX2
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeMaxBaseX2(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			switch (data[0]) {
			case 0:
				values.put("maxI1", toLong(data, 1, false));
				break;
			case 1:
				values.put("maxI2", toLong(data, 1, false));
				break;
			case 2:
				values.put("maxI3", toLong(data, 1, false));
				break;
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readMaxBaseX2 in a Hashtable&lt;String,
	 * String&gt;, mapping: maxI1(####.##) maxI2(..) maxI3(..)
	 * 
	 * @param data
	 *            byte array returned by readMaxBaseX2
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayMaxBaseX2(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeMaxBaseX2(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// Maximum currents are shown with two decimals.
				values.put(k, toLongString(decoded.get(k).intValue(), 4, 2, false));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return additional maximum data of specified ALP.X2 Modbus device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - additional voltage/voltages selection:
	 * 0=U12/1=U23/2=U31/3=V1/4=V2/5=V3</li>
	 * <li>data[1-4] - additional voltage/voltages maximum value since last
	 * reset</li>
	 * <li>data[5] - temperature measurement unit: 0=°C/1=°F</li>
	 * <li>data[6-9] - temperature maximum value, in selected measurement unit,
	 * since last reset</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readMaxExtX2(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		// 10 bytes: the voltage selection with 4 value bytes, then the unit byte with 4 value
		// bytes.
		ByteBuffer bb = ByteBuffer.allocate(10);
		PARAMS p = getParamX2(gateway, unitid);
		if (p != null) {
			data = user.modbusReadInputRegisters(gateway, unitid, 0x17, 0x02); // Max
																				// voltage
			bb.put((byte) p.voltage);
			bb.put(data, 2, 4);
			data = user.modbusReadInputRegisters(gateway, unitid, 0x1D, 0x02); // Max
																				// temperature
			bb.put((byte) p.temperature);
			bb.put(data, 2, 4);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readMaxExtX2 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: maxU12(XXXX) maxU23(XXXX) maxU31(XXXX) maxV1(XXXX)
	 * maxV2(XXXX) maxV3(XXXX) TU (0=C/1=F) maxT(XXXX)
	 * 
	 * @param data
	 *            byte array returned by readMaxExtX2
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeMaxExtX2(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			switch (data[0]) {
			case 0:
				values.put("maxU12", toLong(data, 1, false));
				break;
			case 1:
				values.put("maxU23", toLong(data, 1, false));
				break;
			case 2:
				values.put("maxU31", toLong(data, 1, false));
				break;
			case 3:
				values.put("maxV1", toLong(data, 1, false));
				break;
			case 4:
				values.put("maxV2", toLong(data, 1, false));
				break;
			case 5:
				values.put("maxV3", toLong(data, 1, false));
				break;
			}
			values.put("TU", (int) data[5]);
			values.put("maxT", toLong(data, 6, false));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readMaxExtX2 in a Hashtable&lt;String,
	 * String&gt;, mapping: maxU12(####) maxU23(####) maxU31(####) maxV1(####)
	 * maxV2(####) maxV3(####) maxT(####)
	 * 
	 * @param data
	 *            byte array returned by readMaxExtX2
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayMaxExtX2(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeMaxExtX2(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// TU is dropped. The other values print with no decimals.
				if (!k.equals("TU"))
					values.put(k,
							toLongString(decoded.get(k).intValue(), 4, 0, false));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return additional maximum data of specified ALP.8 Modbus device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - temperature measurement unit: 0=°C/1=°F</li>
	 * <li>data[1-2] - temperature maximum value, in selected measurement unit,
	 * since last reset (one decimal)</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readMaxExt8(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		// 3 bytes: the unit byte and a 2-byte maximum temperature.
		ByteBuffer bb = ByteBuffer.allocate(3);
		PARAMS p = getParam8(gateway, unitid);
		if (p != null) {
			data = user.modbusReadInputRegisters(gateway, unitid, 0x202a, 0x01); // Max
																					// temperature
			bb.put((byte) p.temperature);
			bb.put(data, 2, 2);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readMaxExt8 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: TU (unit ID) (0=C 1=F) / maxT (####.#)
	 * 
	 * @param data
	 *            byte array returned by readMaxExt8 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeMaxExt8(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			values.put("TU", (int) data[0]);
			values.put("maxT", toInteger(data, 1, true));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readMaxExt8 in a Hashtable&lt;String,
	 * String&gt;, mapping: maxT (####.#)
	 * 
	 * @param data
	 *            byte array returned by readMaxExt8 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayMaxExt8(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeMaxExt8(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// TU is dropped, and maxT prints signed with one decimal.
				if (!k.equals("TU"))
					values.put(k, toIntegerString(decoded.get(k).intValue(), 4, 1, true));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return Total Harmonic Distortion data of specified ALP.X2 Modbus
	 * device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - voltage/voltages selection: 0=U12/1=U23/2=U31/3=V1/4=V2/5=V3
	 * </li>
	 * <li>data[1-2] - voltage THD (one decimal)</li>
	 * <li>data[3] - current selection: 0=I1/1=I2/2=I3</li>
	 * <li>data[4-5] - current THD (one decimal)</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readTHDX2(String gateway, int unitid) throws Exception {
		byte[] data = null;
		// 6 bytes: each selection byte is followed by one 2-byte THD register.
		ByteBuffer bb = ByteBuffer.allocate(6);
		PARAMS p = getParamX2(gateway, unitid);
		if (p != null) {
			// Voltage and current THD come from the single registers 0x2007 and 0x2008. Their
			// selection bytes come from getParamX2.
			data = user.modbusReadInputRegisters(gateway, unitid, 0x2007, 0x01); // Total
																					// Harmonic
																					// Distortion
			bb.put((byte) p.voltage);
			bb.put(data, 2, 2);
			bb.put((byte) p.current);
			data = user.modbusReadInputRegisters(gateway, unitid, 0x2008, 0x01);
			bb.put(data, 2, 2);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readTHDX2 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: THDU12(XX) THDU23(XX) THDU31(XX) THDV1(XX)
	 * THDV2(XX) THDV3(XX) THDI1(XX) THDI2(XX) THDI3(XX)
	 * 
	 * @param data
	 *            byte array returned by readTHDX2 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeTHDX2(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			switch (data[0]) {
			case 0:
				values.put("THDU12", toInteger(data, 1, false));
				break;
			case 1:
				values.put("THDU23", toInteger(data, 1, false));
				break;
			case 2:
				values.put("THDU31", toInteger(data, 1, false));
				break;
			case 3:
				values.put("THDV1", toInteger(data, 1, false));
				break;
			case 4:
				values.put("THDV2", toInteger(data, 1, false));
				break;
			case 5:
				values.put("THDV3", toInteger(data, 1, false));
				break;
			}
			switch (data[3]) {
			case 0:
				values.put("THDI1", toInteger(data, 4, false));
				break;
			case 1:
				values.put("THDI2", toInteger(data, 4, false));
				break;
			case 2:
				values.put("THDI3", toInteger(data, 4, false));
				break;
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readTHDX2 in a Hashtable&lt;String,
	 * String&gt;, mapping: THDU12(###.#) THDU23(###.#) THDU31(###.#) THDV1(###.#)
	 * THDV2(###.#) THDV3(###.#) THDI1(###.#) THDI2(###.#) THDI3(###.#)
	 * 
	 * @param data
	 *            byte array returned by readTHDX2 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayTHDX2(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeTHDX2(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// THD values print with one decimal.
				values.put(k, toIntegerString(decoded.get(k).intValue(), 4, 1, false));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return Total Harmonic Distortion data of specified ALP.8 Modbus
	 * device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - voltage/voltages selection: 0=U12/1=U23/2=U31/3=V1/4=V2/5=V3/
	 * 6=U/7=V</li>
	 * <li>data[1-2] or data[1-6] - voltage THD (2 bytes per phase)</li>
	 * <li>data[3] or data[7] - current selection: 0=I1/1=I2/2=I3/3=I</li>
	 * <li>following bytes - current THD (2 bytes per phase)</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readTHD8(String gateway, int unitid) throws Exception {
		byte[] data = null;
		PARAMS p = getParam8(gateway, unitid);
		if (p != null) {
			// 1 plus 2 or 6 voltage bytes, then 1 plus 2 or 6 current bytes. Voltage 6 with
			// current 3 gives 14 bytes.
			ByteBuffer bb = ByteBuffer.allocate(1 + (p.voltage < 6 ? 2 : 6)
					+ 1 + (p.current < 3 ? 2 : 6));
			data = user.modbusReadInputRegisters(gateway, unitid, 0x2007, 0x01); // Total
																					// Harmonic
																					// Distortion
			bb.put((byte) p.voltage);
			// Selections 6 and 7 issue three single-register reads in phase order 12/23/31 or
			// 1/2/3. decodeTHD8 relies on this order for offsets 1, 3 and 5.
			switch (p.voltage) {
			case 0: // U12
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D3F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 1: // U23
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D6F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 2: // U31
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D9F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 3: // V1
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2C1F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 4: // V2
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2C4F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 5: // V3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2C7F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 6: // U12/23/31
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D3F,
						0x01);
				bb.put(data, 2, 2);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D6F,
						0x01);
				bb.put(data, 2, 2);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D9F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 7: // V1/2/3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2C1F,
						0x01);
				bb.put(data, 2, 2);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2C4F,
						0x01);
				bb.put(data, 2, 2);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2C7F,
						0x01);
				bb.put(data, 2, 2);
				break;
			}
			bb.put((byte) p.current);
			switch (p.current) {
			case 0: // I1
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2CAF,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 1: // I2
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2CDF,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 2: // I3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D0F,
						0x01);
				bb.put(data, 2, 2);
				break;
			case 3: // I1/2/3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2CAF,
						0x01);
				bb.put(data, 2, 2);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2CDF,
						0x01);
				bb.put(data, 2, 2);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2D0F,
						0x01);
				bb.put(data, 2, 2);
				break;
			}
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readTHD8 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: THDU12(###) THDU23(###) THDU31(###) THDV1(###)
	 * THDV2(###) THDV3(###) THDI1(###) THDI2(###) THDI3(###)
	 * 
	 * @param data
	 *            byte array returned by readTHD8 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeTHD8(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			switch (data[0]) {
			case 0:
				values.put("THDU12", toInteger(data, 1, false));
				break;
			case 1:
				values.put("THDU23", toInteger(data, 1, false));
				break;
			case 2:
				values.put("THDU31", toInteger(data, 1, false));
				break;
			case 3:
				values.put("THDV1", toInteger(data, 1, false));
				break;
			case 4:
				values.put("THDV2", toInteger(data, 1, false));
				break;
			case 5:
				values.put("THDV3", toInteger(data, 1, false));
				break;
			case 6:
				values.put("THDU12", toInteger(data, 1, false));
				values.put("THDU23", toInteger(data, 3, false));
				values.put("THDU31", toInteger(data, 5, false));
				break;
			case 7:
				values.put("THDV1", toInteger(data, 1, false));
				values.put("THDV2", toInteger(data, 3, false));
				values.put("THDV3", toInteger(data, 5, false));
				break;
			}
			// 4 or 8: the selection byte plus 2 or 6 THD bytes plus the current selection byte,
			// which sits at dataindex - 1.
			int dataindex = (data[0] < 6 ? 4 : 8);
			switch (data[dataindex - 1]) {
			case 0:
				values.put("THDI1", toInteger(data, dataindex, false));
				break;
			case 1:
				values.put("THDI2", toInteger(data, dataindex, false));
				break;
			case 2:
				values.put("THDI3", toInteger(data, dataindex, false));
				break;
			case 3:
				values.put("THDI1", toInteger(data, dataindex, false));
				values.put("THDI2", toInteger(data, dataindex + 2, false));
				values.put("THDI3", toInteger(data, dataindex + 4, false));
				break;
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readTHD8 in a Hashtable&lt;String,
	 * String&gt;, mapping: THDU12(###.#) THDU23(###.#) THDU31(###.#) THDV1(###.#)
	 * THDV2(###.#) THDV3(###.#) THDI1(###.#) THDI2(###.#) THDI3(###.#)
	 * 
	 * @param data
	 *            byte array returned by readTHD8 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayTHD8(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeTHD8(data);
			Enumeration<String> e = decoded.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				values.put(k, toIntegerString(decoded.get(k).intValue(), 4, 1, false));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return harmonic distortion data of specified ALP.X2 Modbus
	 * device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - voltage/voltages selection: 0=U12/1=U23/2=U31/3=V1/4=V2/5=V3</li>
	 * <li>data[1-28] - 14 voltage harmonics (2nd to 15th), 2 bytes each</li>
	 * <li>data[29] - current selection: 0=I1/1=I2/2=I3</li>
	 * <li>data[30-57] - 14 current harmonics (2nd to 15th), 2 bytes each</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readHarmonicX2(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		// 58 bytes: a selection byte plus 14 registers (28 bytes) for voltage, then the same for
		// current.
		ByteBuffer bb = ByteBuffer.allocate(58);
		PARAMS p = getParamX2(gateway, unitid);
		if (p != null) {
			data = user.modbusReadInputRegisters(gateway, unitid, 0x207f, 0x0e); // voltage
																					// harmonics
			bb.put((byte) p.voltage);
			bb.put(data, 2, 28);
			bb.put((byte) p.current);
			data = user.modbusReadInputRegisters(gateway, unitid, 0x209f, 0x0e); // current
																					// harmonics
			bb.put(data, 2, 28);
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readHarmonicX2 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: HnU12 HnU23 HnU31 HnV1 HnV2
	 * HnV3 HnI1 HnI2 HnI3, where n ranges 2-15
	 * 
	 * @param data
	 *            byte array returned by readHarmonicX2 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeHarmonicX2(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			String voltageHarmonicPrefix = null;
			switch (data[0]) {
			case 0:
				voltageHarmonicPrefix = "U12";
				break;
			case 1:
				voltageHarmonicPrefix = "U23";
				break;
			case 2:
				voltageHarmonicPrefix = "U31";
				break;
			case 3:
				voltageHarmonicPrefix = "V1";
				break;
			case 4:
				voltageHarmonicPrefix = "V2";
				break;
			case 5:
				voltageHarmonicPrefix = "V3";
				break;
			}
			String currentHarmonicPrefix = null;
			switch (data[29]) {
			case 0:
				currentHarmonicPrefix = "I1";
				break;
			case 1:
				currentHarmonicPrefix = "I2";
				break;
			case 2:
				currentHarmonicPrefix = "I3";
				break;
			}
			// An out-of-range selection on either side returns the table with no harmonics at all.
			// Otherwise each side gets keys H2 to H15, for example H2U12 from bytes 1..2 and
			// H15U12 from bytes 27..28.
			if (voltageHarmonicPrefix == null || currentHarmonicPrefix == null)
				return values;
			for (int i = 0; i < 14; i++) {
				values.put("H" + (i + 2) + voltageHarmonicPrefix,
						toInteger(data, 1 + i * 2, false));
				values.put("H" + (i + 2) + currentHarmonicPrefix,
						toInteger(data, 30 + i * 2, false));
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readHarmonicX2 in a Hashtable&lt;String,
	 * String&gt;, mapping: HU12([##.#,##.#,...]) HU23(..) HU31(..) HV1(..)
	 * HV2(..) HV3(..) HI1(..) HI2(..) HI3(..), 14 values each (harmonics 2-15)
	 * 
	 * @param data
	 *            byte array returned by readHarmonicX2 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayHarmonicX2(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sbv = new StringBuffer("[");
		StringBuffer sbi = new StringBuffer("[");
		try {
			String voltageHarmonicPrefix = null;
			switch (data[0]) {
			case 0:
				voltageHarmonicPrefix = "U12";
				break;
			case 1:
				voltageHarmonicPrefix = "U23";
				break;
			case 2:
				voltageHarmonicPrefix = "U31";
				break;
			case 3:
				voltageHarmonicPrefix = "V1";
				break;
			case 4:
				voltageHarmonicPrefix = "V2";
				break;
			case 5:
				voltageHarmonicPrefix = "V3";
				break;
			}
			String currentHarmonicPrefix = null;
			switch (data[29]) {
			case 0:
				currentHarmonicPrefix = "I1";
				break;
			case 1:
				currentHarmonicPrefix = "I2";
				break;
			case 2:
				currentHarmonicPrefix = "I3";
				break;
			}
			// Both lists are produced or neither. A raw value of 35 prints as "3.5", three digits
			// and one decimal each.
			if (voltageHarmonicPrefix == null || currentHarmonicPrefix == null)
				return values;
			for (int i = 0; i < 14; i++) {
				if (i > 0) {
					sbv.append(',');
					sbi.append(',');
				}
				sbv.append(toIntegerString(
						decodeInteger(data, 1 + i * 2, 2, false).intValue(), 3,
						1, false));
				sbi.append(toIntegerString(decodeInteger(data, 30 + i * 2, 2, false)
						.intValue(), 3, 1, false));
			}
			sbv.append(']');
			sbi.append(']');
			values.put("H" + voltageHarmonicPrefix, sbv.toString());
			values.put("H" + currentHarmonicPrefix, sbi.toString());
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return harmonic distortion data of specified ALP.8 Modbus device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0] - voltage/voltages selection: U12 = 0/U23 = 1/U31 = 2/V1 =
	 * 3/V2 = 4/V3 = 5/U = 6/V = 7</li>
	 * <li>data[1-28]|data[1-84] - according to selection (single-phase/3-phase):
	 * 14 voltage harmonics per phase (2nd to 15th), 2 bytes each</li>
	 * <li>data[29]|data[85] - current selection: I1 = 0/I2 = 1/I3 = 2/I = 3</li>
	 * <li>following bytes - 14 current harmonics per phase (2nd to 15th), 2
	 * bytes each</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readHarmonic8(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		PARAMS p = getParam8(gateway, unitid);
		if (p != null) {
			ByteBuffer bb = ByteBuffer.allocate(1 + (p.voltage < 6 ? 28 : 84)
					+ 1 + (p.current < 3 ? 28 : 12) + 84);
			bb.put((byte) p.voltage);
			// Selections 6 and 7 append their phases in order 12/23/31 or 1/2/3, 28 bytes each.
			// decodeHarmonic8 reads them at +0, +28 and +56.
			switch (p.voltage) {
			case 0: // U12
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2d1f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 1: // U23
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2d4f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 2: // U31
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2d7f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 3: // V1
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2bff,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 4: // V2
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2c2f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 5: // V3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2c5f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 6: // U12/23/31
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2d1f,
						0x0e);
				bb.put(data, 2, 28);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2d4f,
						0x0e);
				bb.put(data, 2, 28);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2d7f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 7: // V1/2/3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2bff,
						0x0e);
				bb.put(data, 2, 28);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2c2f,
						0x0e);
				bb.put(data, 2, 28);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2c5f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			}
			bb.put((byte) p.current);
			switch (p.current) {
			case 0: // I1
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2c8f,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 1: // I2
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2cbf,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 2: // I3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2cef,
						0x0e);
				bb.put(data, 2, 28);
				break;
			case 3: // I1/2/3
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2c8f,
						0x0e);
				bb.put(data, 2, 28);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2cbf,
						0x0e);
				bb.put(data, 2, 28);
				data = user.modbusReadInputRegisters(gateway, unitid, 0x2cef,
						0x0e);
				bb.put(data, 2, 28);
				break;
			}
			return bb.array();
		} else
			return new byte[0];
	}

	/**
	 * decode byte[] returned by readHarmonic8 in a Hashtable&lt;String,
	 * Integer&gt;, mapping: HnU12 HnU23 HnU31 HnV1 HnV2
	 * HnV3 HnI1 HnI2 HnI3, where n ranges 2-15
	 * 
	 * @param data
	 *            byte array returned by readHarmonic8 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeHarmonic8(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			switch (data[0]) {
			case 0:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "U12",
							toInteger(data, 1 + i * 2, false));
				break;
			case 1:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "U23",
							toInteger(data, 1 + i * 2, false));
				break;
			case 2:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "U31",
							toInteger(data, 1 + i * 2, false));
				break;
			case 3:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "V1",
							toInteger(data, 1 + i * 2, false));
				break;
			case 4:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "V2",
							toInteger(data, 1 + i * 2, false));
				break;
			case 5:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "V3",
							toInteger(data, 1 + i * 2, false));
				break;
			case 6:
				// Phase k of the three starts at byte 1 + 28k, so H2U23 is at bytes 29..30.
				for (int i = 0; i < 14; i++) {
					values.put("H" + (i + 2) + "U12",
							toInteger(data, 1 + i * 2, false));
					values.put("H" + (i + 2) + "U23",
							toInteger(data, 1 + i * 2 + 28, false));
					values.put("H" + (i + 2) + "U31",
							toInteger(data, 1 + i * 2 + 56, false));
				}
				break;
			case 7:
				for (int i = 0; i < 14; i++) {
					values.put("H" + (i + 2) + "V1",
							toInteger(data, 1 + i * 2, false));
					values.put("H" + (i + 2) + "V2",
							toInteger(data, 1 + i * 2 + 28, false));
					values.put("H" + (i + 2) + "V3",
							toInteger(data, 1 + i * 2 + 56, false));
				}
				break;
			}
			// 30 or 86: the selection byte plus 28 or 84 harmonic bytes plus the current selection
			// byte, which sits at dataindex - 1.
			int dataindex = (data[0] < 6 ? 30 : 86);
			switch (data[dataindex - 1]) {
			case 0:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "I1",
							toInteger(data, dataindex + i * 2, false));
				break;
			case 1:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "I2",
							toInteger(data, dataindex + i * 2, false));
				break;
			case 2:
				for (int i = 0; i < 14; i++)
					values.put("H" + (i + 2) + "I3",
							toInteger(data, dataindex + i * 2, false));
				break;
			case 3:
				for (int i = 0; i < 14; i++) {
					values.put("H" + (i + 2) + "I1",
							toInteger(data, dataindex + i * 2, false));
					values.put("H" + (i + 2) + "I2",
							toInteger(data, dataindex + i * 2 + 28, false));
					values.put("H" + (i + 2) + "I3",
							toInteger(data, dataindex + i * 2 + 56, false));
				}
				break;
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readHarmonic8 in a Hashtable&lt;String,
	 * String&gt;, mapping: HU12([##.#,##.#,...]) HU23(..) HU31(..) HV1(..)
	 * HV2(..) HV3(..) HI1(..) HI2(..) HI3(..), 14 values each (harmonics 2-15)
	 * 
	 * @param data
	 *            byte array returned by readHarmonic8 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayHarmonic8(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sbv = new StringBuffer("[");
		StringBuffer sbi = new StringBuffer("[");
		try {
			switch (data[0]) {
			case 0:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(
							decodeInteger(data, 1 + i * 2, 2, false).intValue(),
							3, 1, false));
				}
				sbv.append(']');
				values.put("HU12", sbv.toString());
				break;
			case 1:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(
							decodeInteger(data, 1 + i * 2, 2, false).intValue(),
							3, 1, false));
				}
				sbv.append(']');
				values.put("HU23", sbv.toString());
				break;
			case 2:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(
							decodeInteger(data, 1 + i * 2, 2, false).intValue(),
							3, 1, false));
				}
				sbv.append(']');
				values.put("HU31", sbv.toString());
				break;
			case 3:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2, 2, false)
							.intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HV1", sbv.toString());
				break;
			case 4:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2, 2, false)
							.intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HV2", sbv.toString());
				break;
			case 5:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2, 2, false)
							.intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HV3", sbv.toString());
				break;
			case 6:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2, 2, false)
							.intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HU12", sbv.toString());
				// A fresh buffer is needed per phase. Otherwise the next list would be appended
				// after the previous closing bracket in the same string.
				sbv = new StringBuffer("[");
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2 + 28, 2,
							false).intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HU23", sbv.toString());
				sbv = new StringBuffer("[");
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2 + 56, 2,
							false).intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HU31", sbv.toString());
				break;
			case 7:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2, 2, false)
							.intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HV1", sbv.toString());
				sbv = new StringBuffer("[");
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2 + 28, 2,
							false).intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HV2", sbv.toString());
				sbv = new StringBuffer("[");
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbv.append(',');
					sbv.append(toIntegerString(decodeInteger(data, 1 + i * 2 + 56, 2,
							false).intValue(), 3, 1, false));
				}
				sbv.append(']');
				values.put("HV3", sbv.toString());
				break;
			}
			// Same offsets as decodeHarmonic8: 30 or 86.
			int dataindex = (data[0] < 6 ? 30 : 86);
			switch (data[dataindex - 1]) {
			case 0:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbi.append(',');
					sbi.append(toIntegerString(decodeInteger(data, dataindex + i * 2,
							2, false).intValue(), 3, 1, false));
				}
				sbi.append(']');
				values.put("HI1", sbi.toString());
				break;
			case 1:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbi.append(',');
					sbi.append(toIntegerString(decodeInteger(data, dataindex + i * 2,
							2, false).intValue(), 3, 1, false));
				}
				sbi.append(']');
				values.put("HI2", sbi.toString());
				break;
			case 2:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbi.append(',');
					sbi.append(toIntegerString(decodeInteger(data, dataindex + i * 2,
							2, false).intValue(), 3, 1, false));
				}
				sbi.append(']');
				values.put("HI3", sbi.toString());
				break;
			case 3:
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbi.append(',');
					sbi.append(toIntegerString(decodeInteger(data, dataindex + i * 2,
							2, false).intValue(), 3, 1, false));
				}
				sbi.append(']');
				values.put("HI1", sbi.toString());
				// A fresh buffer per phase, for the same reason as the voltage lists.
				sbi = new StringBuffer("[");
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbi.append(',');
					sbi.append(toIntegerString(decodeInteger(data, dataindex + i * 2 + 28,
							2, false).intValue(), 3, 1, false));
				}
				sbi.append(']');
				values.put("HI2", sbi.toString());
				sbi = new StringBuffer("[");
				for (int i = 0; i < 14; i++) {
					if (i > 0)
						sbi.append(',');
					sbi.append(toIntegerString(decodeInteger(data, dataindex + i * 2 + 56,
							2, false).intValue(), 3, 1, false));
				}
				sbi.append(']');
				values.put("HI3", sbi.toString());
				break;
			}
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return capacitor steps data of specified ALP.X2 Modbus device
	 * 
	 * returned array contains following data sets for specified number of steps
	 * of device:
	 * <ul>
	 * <li>data[0 .. 4*steps-1] - step values, 4 bytes per step</li>
	 * <li>data[4*steps .. 6*steps-1] - number of step activations, 2 bytes per
	 * step</li>
	 * <li>data[6*steps .. 8*steps-1] - step reactive power, 2 bytes per step</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @param steps
	 *            number of the device capacitor steps
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readSteps3252(String gateway, int unitid, int steps)
			throws Exception {
		byte[] data = null;
		// 8 bytes per step: 4 for the value and 2 each for activations and reactive power. With 11
		// steps this is 88 bytes: 22 registers for the values and 11 for each of the other two.
		ByteBuffer bb = ByteBuffer.allocate(steps * 8);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x01ff,
				steps * 2); // step values
		bb.put(data, 2, steps * 4);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x201f, steps); // number
																				// of
																				// activations
		bb.put(data, 2, steps * 2);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x203f, steps); // steps
																				// reactive
																				// power
		bb.put(data, 2, steps * 2);
		return bb.array();
	}

	/**
	 * decode data array returned by readSteps3252 in a
	 * Hashtable&lt;String,Integer[]&gt;, mapping:
	 * <ul>
	 * <li>ST -> step values Integer array, one element per step</li>
	 * <li>SN -> number of step activations Integer array, one element per
	 * step</li>
	 * <li>SR -> reactive power for each step Integer array, one element per
	 * step</li>
	 * </ul>
	 * 
	 * @param data
	 *            formatted data array returned by readSteps3252 function
	 * @return Hashtable<String, Integer[]>
	 */
	public static Hashtable<String, Integer[]> decodeSteps3252(byte[] data) {
		Hashtable<String, Integer[]> values = new Hashtable<String, Integer[]>();
		try {
			// The step count comes from the length, so readSteps3252 output of any size decodes. A
			// length that is not a multiple of 8 is floored. An empty array gives three empty
			// arrays.
			int numberOfSteps = data.length / 8;
			Integer[] buffer = new Integer[numberOfSteps];
			for (int i = 0; i < numberOfSteps; i++)
				buffer[i] = (int) toLong(data, 4 * i, false);
			values.put("ST", buffer);
			buffer = new Integer[numberOfSteps];
			for (int i = 0; i < numberOfSteps; i++)
				buffer[i] = (int) toInteger(data, 4 * numberOfSteps + 2 * i, false);
			values.put("SN", buffer);
			buffer = new Integer[numberOfSteps];
			for (int i = 0; i < numberOfSteps; i++)
				buffer[i] = (int) toInteger(data, 6 * numberOfSteps + 2 * i, false);
			values.put("SR", buffer);
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer[]>();
	}

	/**
	 * decode data array returned by readSteps3252 in a
	 * Hashtable&lt;String,String&gt;, mapping:
	 * <ul>
	 * <li>ST -> step values, comma separated list in brackets</li>
	 * <li>SN -> number of step activations, comma separated list in
	 * brackets</li>
	 * <li>SR -> reactive power for each step, comma separated list in
	 * brackets</li>
	 * </ul>
	 * 
	 * @param data
	 *            formatted data array returned by readSteps3252 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displaySteps3252(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sbt = new StringBuffer("[");
		StringBuffer sbn = new StringBuffer("[");
		StringBuffer sbr = new StringBuffer("[");
		try {
			Hashtable<String, Integer[]> decoded = decodeSteps3252(data);
			// With an empty table, get() returns null and .length throws; the catch returns an
			// empty table. With zero steps, each list prints as "[]".
			Integer[] stepst = decoded.get("ST");
			Integer[] stepsn = decoded.get("SN");
			Integer[] stepsr = decoded.get("SR");
			for (int i = 0; i < stepst.length; i++) {
				if (i > 0) {
					sbt.append(',');
					sbn.append(',');
					sbr.append(',');
				}
				sbt.append(stepst[i]);
				sbn.append(stepsn[i]);
				sbr.append(stepsr[i]);
			}
			sbt.append(']');
			sbn.append(']');
			sbr.append(']');
			values.put("ST", sbt.toString());
			values.put("SN", sbn.toString());
			values.put("SR", sbr.toString());
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return capacitor steps data of specified ALP.8.2 Modbus device
	 * 
	 * returned array contains following data sets for 14 device steps:
	 * <ul>
	 * <li>data[0-55] - step values, 4 bytes per step</li>
	 * <li>data[56-83] - number of step activations, 2 bytes per step</li>
	 * <li>data[84-111] - step reactive power, 2 bytes per step</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readSteps82(String gateway, int unitid)
			throws Exception {
		// Fixed at 14 device steps, giving 112 bytes in the readSteps3252 layout.
		int steps = 14;
		byte[] data = null;
		ByteBuffer bb = ByteBuffer.allocate(steps * 8);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x01ff,
				steps * 2); // step values
		bb.put(data, 2, steps * 4);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x201f, steps); // number
																				// of
																				// activations
		bb.put(data, 2, steps * 2);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x203f, steps); // steps
																				// reactive
																				// power
		bb.put(data, 2, steps * 2);
		return bb.array();
	}

	/**
	 * decode data array returned by readSteps82 in a Hashtable&lt;String,
	 * Integer[]&gt;, mapping (11 elements each, elements 8-10 are the sum of
	 * device steps 8-10 and 11-13):
	 * <ul>
	 * <li>ST -> step values Integer array</li>
	 * <li>SN -> number of step activations Integer array</li>
	 * <li>SR -> reactive power for each step Integer array</li>
	 * </ul>
	 * 
	 * @param data
	 *            formatted data array returned by readSteps82 function
	 * @return Hashtable<String, Integer[]>
	 */
	public static Hashtable<String, Integer[]> decodeSteps82(byte[] data) {
		Hashtable<String, Integer[]> values = new Hashtable<String, Integer[]>();
		try {
			Integer[] buffer = new Integer[11];
			for (int i = 0; i < 8; i++)
				buffer[i] = (int) toLong(data, 4 * i, false);
			// Entries 8..10 add device steps i and i+3, because 12 + 4*i equals 4*(i+3). Entry 8
			// sums the values at bytes 32 and 44.
			for (int i = 8; i < 11; i++)
				buffer[i] = (int) toLong(data, 4 * i, false)
						+ (int) toLong(data, 12 + 4 * i, false);
			values.put("ST", buffer);
			buffer = new Integer[11];
			for (int i = 0; i < 8; i++)
				buffer[i] = (int) toInteger(data, 56 + 2 * i, false);
			// 62 + 2*i equals 56 + 2*(i+3), so steps 11..13 fold into entries 8..10.
			for (int i = 8; i < 11; i++)
				buffer[i] = (int) toInteger(data, 56 + 2 * i, false)
						+ (int) toInteger(data, 62 + 2 * i, false);
			values.put("SN", buffer);
			buffer = new Integer[11];
			for (int i = 0; i < 8; i++)
				buffer[i] = (int) toInteger(data, 84 + 2 * i, false);
			// 90 + 2*i equals 84 + 2*(i+3), the same folding as above.
			for (int i = 8; i < 11; i++)
				buffer[i] = (int) toInteger(data, 84 + 2 * i, false)
						+ (int) toInteger(data, 90 + 2 * i, false);
			values.put("SR", buffer);
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer[]>();
	}

	/**
	 * decode data array returned by readSteps82 in a Hashtable&lt;String,
	 * String&gt;, mapping:
	 * <ul>
	 * <li>ST -> step values, comma separated list in brackets (11 elements)</li>
	 * <li>SN -> number of step activations, comma separated list in brackets
	 * (11 elements)</li>
	 * <li>SR -> reactive power for each step, comma separated list in brackets
	 * (11 elements)</li>
	 * </ul>
	 * 
	 * @param data
	 *            formatted data array returned by readSteps82 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displaySteps82(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sbt = new StringBuffer("[");
		StringBuffer sbn = new StringBuffer("[");
		StringBuffer sbr = new StringBuffer("[");
		try {
			Hashtable<String, Integer[]> decoded = decodeSteps82(data);
			Integer[] stepst = decoded.get("ST");
			Integer[] stepsn = decoded.get("SN");
			Integer[] stepsr = decoded.get("SR");
			for (int i = 0; i < stepst.length; i++) {
				if (i > 0) {
					sbt.append(',');
					sbn.append(',');
					sbr.append(',');
				}
				sbt.append(stepst[i]);
				sbn.append(stepsn[i]);
				sbr.append(stepsr[i]);
			}
			sbt.append(']');
			sbn.append(']');
			sbr.append(']');
			values.put("ST", sbt.toString());
			values.put("SN", sbn.toString());
			values.put("SR", sbr.toString());
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return capacitor steps data of specified ALPTEC ALP.8 Modbus
	 * device
	 * 
	 * returned array contains following data sets for 20 steps (index
	 * 0...19):
	 * <ul>
	 * <li>data[4*(i)..4*(i)+3] - connection times</li>
	 * <li>data[4*(20+i)..4*(20+i)+3] - connection numbers</li>
	 * <li>data[4*(2*20+i)..4*(2*20+i)+3] - connection reactive powers</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero length) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readSteps8(String gateway, int unitid)
			throws Exception {
		int steps = 20;
		byte[] data = null;
		// 12 bytes per step for 20 steps, 240 bytes in all. Each section is 40 registers, two per
		// step.
		ByteBuffer bb = ByteBuffer.allocate(steps * 12);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x11ff,
				steps * 2); // steps on-times
		bb.put(data, 2, steps * 4);
		// The buffer order is on-times, commutations, then reactive power, not register address
		// order. decodeSteps8 depends on this order.
		data = user.modbusReadInputRegisters(gateway, unitid, 0x10ff, steps * 2); // steps
																					// number
																					// of
																					// commutations
		bb.put(data, 2, steps * 4);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x12ff, steps * 2); // steps
																					// cumulative
																					// reactive
																					// power
		bb.put(data, 2, steps * 4);
		return bb.array();
	}

	/**
	 * decode data array returned by readSteps8 in a Hashtable&lt;String,
	 * Integer[]&gt;, mapping:
	 * <ul>
	 * <li>ST -> steps on-time Integer array element[0...length-1]</li>
	 * <li>SN -> number of step activations (commutations number) Integer array
	 * element[0...length-1]</li>
	 * <li>SR -> cumulative reactive power for each step Integer array
	 * element[0...length-1]</li>
	 * </ul>
	 * 
	 * @param data
	 *            formatted data array returned by readSteps8 function
	 * @return Hashtable<String, Integer[]>
	 */
	public static Hashtable<String, Integer[]> decodeSteps8(byte[] data) {
		int steps = 20;
		Hashtable<String, Integer[]> values = new Hashtable<String, Integer[]>();
		try {
			Integer[] buffer = new Integer[steps];
			// Integer division truncates, so a raw 119 gives 1.
			for (int i = 0; i < steps; i++)
				buffer[i] = (int) (toLong(data, 4 * i, false) / 60); // on-time divided by 60
			values.put("ST", buffer);
			buffer = new Integer[steps];
			for (int i = 0; i < steps; i++)
				buffer[i] = (int) toLong(data, 4 * (1 * steps + i) + 0, false);
			values.put("SN", buffer);
			buffer = new Integer[steps];
			for (int i = 0; i < steps; i++)
				buffer[i] = (int) toLong(data, 4 * (2 * steps + i) + 0, false);
			values.put("SR", buffer);
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer[]>();
	}

	/**
	 * decode data array returned by readSteps8 in a Hashtable&lt;String,
	 * String&gt;, mapping:
	 * <ul>
	 * <li>ST -> step on-time, comma separated list in brackets</li>
	 * <li>SN -> number of step activations, comma separated list in
	 * brackets</li>
	 * <li>SR -> cumulative reactive power for each step (two decimals), comma
	 * separated list in brackets</li>
	 * </ul>
	 * 
	 * @param data
	 *            formatted data array returned by readSteps8 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displaySteps8(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sbt = new StringBuffer("[");
		StringBuffer sbn = new StringBuffer("[");
		StringBuffer sbr = new StringBuffer("[");
		try {
			Hashtable<String, Integer[]> decoded = decodeSteps8(data);
			Integer[] stepst = decoded.get("ST");
			Integer[] stepsn = decoded.get("SN");
			Integer[] stepsr = decoded.get("SR");
			for (int i = 0; i < stepst.length; i++) {
				if (i > 0) {
					sbt.append(',');
					sbn.append(',');
					sbr.append(',');
				}
				sbt.append(stepst[i]);
				sbn.append(stepsn[i]);
				// Reactive power is shown with two decimals. A value of -1 from the unsigned
				// sentinel prints as "-".
				sbr.append(toLongString(stepsr[i].intValue(), 4, 2, false));
			}
			sbt.append(']');
			sbn.append(']');
			sbr.append(']');
			values.put("ST", sbt.toString());
			values.put("SN", sbn.toString());
			values.put("SR", sbr.toString());
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return capacitor overcurrent (COV for short) data of specified
	 * ALP.X2 Modbus device
	 * 
	 * returned array contains following data sets:
	 * <ul>
	 * <li>data[0-1] - COV status</li>
	 * <li>data[2-5] - maximum measured cap. overcurrent value</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return byte array with formatted data, empty (zero lenght) byte[] on
	 *         recoverable errors
	 * @throws Exception
	 *             on unrecoverable errors
	 */
	public static byte[] readCapacitorOverloadX2(String gateway, int unitid)
			throws Exception {
		byte[] data = null;
		// Fixed 6 bytes with no device parameters. Status is one register and the maximum is two.
		ByteBuffer bb = ByteBuffer.allocate(6);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x2004, 0x01); // COV
																				// status
		bb.put(data, 2, 2);
		data = user.modbusReadInputRegisters(gateway, unitid, 0x1b, 0x02); // max
																			// COV
		bb.put(data, 2, 4);
		return bb.array();
	}

	/**
	 * decode byte[] returned by readCapacitorOverloadX2 in a
	 * Hashtable&lt;String, Integer&gt;, mapping: COV maxCOV
	 * 
	 * @param data
	 *            byte array returned by readCapacitorOverloadX2 function
	 * @return Hashtable<String, Integer>
	 */
	public static Hashtable<String, Integer> decodeCapacitorOverloadX2(
			byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			values.put("COV", toInteger(data, 0, false));
			values.put("maxCOV", toLong(data, 2, false));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, Integer>();
	}

	/**
	 * decode byte[] returned by readCapacitorOverloadX2 in a
	 * Hashtable&lt;String, String&gt;, mapping: COV maxCOV, as plain integers
	 * 
	 * @param data
	 *            byte array returned by readCapacitorOverloadX2 function
	 * @return Hashtable<String, String>
	 */
	public static Hashtable<String, String> displayCapacitorOverloadX2(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeCapacitorOverloadX2(data);
			// With an empty decode result, get() returns null and the catch yields an empty table.
			values.put("COV", Integer.toString(decoded.get("COV").intValue()));
			values.put("maxCOV", Integer.toString(decoded.get("maxCOV").intValue()));
			return values;
		} catch (Exception e) {
		}
		return new Hashtable<String, String>();
	}

	/**
	 * read and return maintenance data of specified ALP.X2 Modbus device
	 * (hours).
	 * 
	 * returned table contains following data:
	 * <ul>
	 * <li>data["mhours"] - maintenance hours</li>
	 * </ul>
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return Hashtable<String, String>, null on errors
	 */
	public static Hashtable<String, String> readMaintenanceHoursX2(String gateway, int unitid) {
		byte[] data = null;
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			data = user.modbusReadInputRegisters(gateway, unitid, 0x2006, 0x01); // maintenance
																					// hours
			if (data[0] != 4)
				return null;
			// One register read unsigned, so the range is 0..65535.
			values.put("mhours", Integer.toString(toInteger(data, 2, false)));
			return values;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * reset maintenance hours registers on ALP.X2 device.
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return boolean operation ended successfully or not
	 */
	public static boolean writeResetMaintenanceHoursX2(String gateway, int unitid) {
		// Both bytes are zero. Success requires function code 6 in the reply.
		byte[] data = new byte[2];
		try {
			// register 12271 (0x2FEF), written with zero
			data = user.modbusWriteSingleRegister(gateway, unitid, 0x2FEF, data);
			if (data[0] == 6)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * reset maintenance hours registers on ALPTEC ALP.8 device.
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @param interval
	 *            maintenance interval
	 * @return boolean operation ended successfully or not
	 */
	public static boolean writeResetMaintenanceHours8(String gateway, int unitid, int interval) {
		byte[] data = new byte[2];
		// Only the low byte carries the value, so the sum wraps at 256: interval 3 writes 18, and
		// interval 241 writes 0.
		data[1] = (byte) (15 + interval);
		try {
			// maintenance interval, offset by 15, written in the low byte of the word
			data = user.modbusWriteSingleRegister(gateway, unitid, 0x2FEF, data); // register 12271
			if (data[0] == 6)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * read and return steps status (mode/state) on/off of specified ALP.X2
	 * Modbus device.
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @param steps
	 *            number of the capacitor steps device (returned map index
	 *            depends on)
	 * @return Hashtable<String, String> with following maps, null on errors:
	 *         <ul>
	 *         <li>data["mode"] - "auto" or "man"</li>
	 *         <li>data["steps"] - string with array of step states - [0,1,0,..]</li>
	 *         <li>data["stepfault"] - flag status for device steps faults
	 *         (1/0)</li>
	 *         </ul>
	 */
	public static Hashtable<String, String> readStepsModeX2(String gateway, int unitid, int steps) {
		byte[] data = null;
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb = new StringBuffer("[");
		try {
			// Read Exception Status answers with function code 7 and the status byte in data[1].
			// Bit 0 set means manual mode on X2.
			data = Modbus.readExceptionStatus(gateway, unitid, 0);
			if (data[0] != 7)
				return null;
			values.put("mode", ((data[1] & 0x01) > 0) ? "man" : "auto");
			// Two registers. Step bits are in the second register: low byte data[5] for indexes
			// 0..7, high byte data[4] for the rest.
			data = user.modbusReadInputRegisters(gateway, unitid, 0x0f, 0x02);
			if (data[0] != 4)
				return null;
			// Indexes 8 and above each test two bits of data[4]. Index 8 tests bits 0 and 3, index
			// 9 tests bits 1 and 4, and index 10 tests bits 2 and 5. The state is 1 when either
			// bit is set, the same i and i+3 pairing decodeSteps82 uses to fold device steps.
			for (int i = 0; i < steps; i++) {
				if (i > 0)
					sb.append(',');
				// with only 3 steps, the third step is reported on bit 4
				if (steps == 3 && i == 2)
					sb.append(((data[5] & 0x10) > 0) ? 1 : 0);
				else if (i < 8)
					sb.append(((data[5] & (1 << i)) > 0) ? 1 : 0);
				else
					sb.append(((data[4] & ((1 << (i - 8)) | (1 << ((3 + i - 8)))))) > 0 ? 1 : 0);
			}
			sb.append(']');
			values.put("steps", sb.toString());
			data = user.modbusReadInputRegisters(gateway, unitid, 0x15, 0x02); // alarm
																				// register
			if (data[0] != 4)
				return null;
			// Bit 4 of data[4] is bit 12 of the alarm register, the same bit readAlarmsX2 reports
			// as a12.
			values.put("stepfault", ((data[4] & 0x10) > 0) ? "1" : "0");
			return values;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * read and return steps status (mode/state) on/off of specified ALPTEC
	 * ALP.8 Modbus device.
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return Hashtable<String, String> with following maps, null on errors:
	 *         <ul>
	 *         <li>data["mode"] - "auto" or "man"</li>
	 *         <li>data["steps"] - string with array of step states - [0,1,0,..]</li>
	 *         <li>data["stepfault"] - flag status for device steps faults
	 *         (1|0), missing if the alarm register cannot be read</li>
	 *         </ul>
	 */
	public static Hashtable<String, String> readStepsMode8(String gateway, int unitid) {
		int steps = 20;
		byte[] data = null;
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb = new StringBuffer("[");
		try {
			data = Modbus.readExceptionStatus(gateway, unitid, 0);
			if (data[0] != 7)
				return null;
			// On ALP.8 the manual-mode flag is bit 1 of the status byte, not bit 0 as on X2.
			values.put("mode", ((data[1] & 0x02) > 0) ? "man" : "auto");
			// 0x14 registers, one per step. The byte count in data[1] must be 40, two bytes for
			// each of the 20 steps.
			data = user.modbusReadInputRegisters(gateway, unitid, 0x210f, 0x14);
			if (data[0] != 4 || data[1] != steps * 2)
				return null;
			for (int i = 0; i < steps; i++) {
				if (i > 0)
					sb.append(',');
				// The low byte of register i decides the state. Any value other than 0 or 1
				// appends nothing, leaving an empty entry such as "[0,,1]" while the comma count
				// stays at 19.
				switch (data[3 + i * 2]) {
				case 0:
					sb.append(0);
					break;
				case 1:
					sb.append(1);
					break;
				default:
					break;
				}
			}
			sb.append(']');
			values.put("steps", sb.toString());
			// A failed alarm read does not fail the call; stepfault is then left out. Bit 1 of
			// data[4] is bit 9 of the 32-bit alarm word, which readAlarms8 reports as a9.
			data = user.modbusReadInputRegisters(gateway, unitid, 0x13ff, 0x02); // alarm
																					// register
			if (data[0] == 4)
				values.put("stepfault", ((data[4] & 0x02) > 0) ? "1" : "0");
			return values;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * read and return status of specified ALP.X2 Modbus device alarms
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return Hashtable<String, Boolean> with keys "a0" to "a12", one per bit
	 *         of the alarm register, null on errors:
	 *         <ul>
	 *         <li>alarm0-0 = PF/cosFI</li>
	 *         <li>alarm1-1 = P</li>
	 *         <li>alarm2-2 = Q</li>
	 *         <li>alarm3-3 = S</li>
	 *         <li>alarm4-4 = I short</li>
	 *         <li>alarm5-5 = I open</li>
	 *         <li>alarm6-6 = U min</li>
	 *         <li>alarm7-7 = U max</li>
	 *         <li>alarm8-8 = THD U</li>
	 *         <li>alarm9-9 = THD I</li>
	 *         <li>alarm10-12 = THD I2/I3 and THD V2/V3 (ignored)</li>
	 *         <li>alarm11-10 = N.U.</li>
	 *         <li>alarm12-11 = COV</li>
	 *         </ul>
	 */
	public static Hashtable<String, Boolean> readAlarmsX2(String gateway, int unitid) {
		byte[] data = null;
		Hashtable<String, Boolean> values = new Hashtable<String, Boolean>();
		try {
			// A check on data[0] also rejects Modbus exception replies, whose function code has
			// the high bit set.
			data = user.modbusReadInputRegisters(gateway, unitid, 0x15, 0x02); // alarms
																				// register
			if (data[0] != 4)
				return null;
			// Only the second register, data[4] and data[5], is used. a0..a7 come from bits 0..7
			// of data[5], and a8..a12 from bits 0..4 of data[4]. For example, data[4] = 0x08 sets
			// only a11.
			for (int i = 0; i < 13; i++) {
				boolean alarm;
				if (i < 8)
					alarm = (data[5] & (1 << i)) > 0;
				else
					alarm = (data[4] & (1 << (i - 8))) > 0;
				values.put("a" + i, alarm);
			}
			return values;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * read and return status of specified ALP.8 Modbus device alarms
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return Hashtable<String, Boolean> with keys "a0" to "a29", one per bit
	 *         of the alarm register, null on errors:
	 *         <ul>
	 *         <li>alarm0 = N/U</li>
	 *         <li>alarm1 = THDIN2</li>
	 *         <li>alarm2 = THDIN3</li>
	 *         <li>alarm3 = THDIN</li>
	 *         <li>alarm4 = THDVN1</li>
	 *         <li>alarm5 = THDVN2</li>
	 *         <li>alarm6 = THDVN3</li>
	 *         <li>alarm7 = THDVN</li>
	 *         <li>alarm8 = THDUVL12</li>
	 *         <li>alarm9 = THDUVL23</li>
	 *         <li>alarm10 = THDUVL31</li>
	 *         <li>alarm11 = THDV3</li>
	 *         <li>alarm12 = N/U</li>
	 *         <li>alarm13 = N/U</li>
	 *         <li>alarm14 = N/U</li>
	 *         <li>alarm15 = N/U</li>
	 *         <li>alarm16 = NCC</li>
	 *         <li>alarm17 = THDVL1</li>
	 *         <li>alarm18 = THDVL2</li>
	 *         <li>alarm19 = THDVL3</li>
	 *         <li>alarm20 = DE</li>
	 *         <li>alarm21 = CO</li>
	 *         <li>alarm22 = IO</li>
	 *         <li>alarm23 = UO</li>
	 *         <li>alarm24 = P</li>
	 *         <li>alarm25 = COS</li>
	 *         <li>alarm26 = Q</li>
	 *         <li>alarm27 = S</li>
	 *         <li>alarm28 = I</li>
	 *         <li>alarm29 = V</li>
	 *         </ul>
	 */
	public static Hashtable<String, Boolean> readAlarms8(String gateway, int unitid) {
		byte[] data = null;
		Hashtable<String, Boolean> values = new Hashtable<String, Boolean>();
		try {
			data = user.modbusReadInputRegisters(gateway, unitid, 0x13ff, 0x02); // alarms
																					// register
			if (data[0] != 4)
				return null;
			// The two registers form one 32-bit big-endian word in data[2..5], and key "ai" is bit
			// i of that word. a17 is bit 1 of data[3], and a29 is bit 5 of data[2].
			for (int i = 0; i < 30; i++) {
				boolean alarm = false;
				if (i < 8)
					alarm = (data[5] & (1 << i)) > 0;
				else if (i < 16)
					alarm = (data[4] & (1 << (i - 8))) > 0;
				else if (i < 24)
					alarm = (data[3] & (1 << (i - 16))) > 0;
				else
					alarm = (data[2] & (1 << (i - 24))) > 0;
				values.put("a" + i, alarm);
			}
			return values;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * read and return device 'model'
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @return String with following mappings:
	 *         <ul>
	 *         <li>"3.2", "5.2" or "8.2" for the X2 line devices</li>
	 *         <li>"8" for a ALPTEC ALP.8 device</li>
	 *         </ul>
	 *         null otherwise
	 */
	public static String readModel(String gateway, int unitid) {
		byte[] data = null;
		try {
			// Report Slave ID replies with function code 0x11. A byte count of 8 in data[1] marks
			// the X2 line, and data[2] then picks the model; an unlisted code returns null. With
			// any other byte count, the device is reported as "8" only when data[2] is 0x48.
			data = Modbus.reportSlaveID(gateway, unitid, 0);
			if (data[0] != 0x11)
				return null;

			if (data[1] == 0x08) {
				switch (data[2]) {
				case 0x43:
					return "3.2";
				case 0x45:
					return "5.2";
				case 0x49:
					return "8.2";
				default:
					return null;
				}
			} else if (data[2] == 0x48)
				return "8";
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * set capacitor bank steps mode [auto = 2 | man = 1] on X2 devices.
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @param auto
	 *            activate (true) auto or (false) man mode
	 * @return boolean operation ended successfully or not
	 */
	public static boolean writeModeX2(String gateway, int unitid, boolean auto) {
		byte[] data = new byte[2];
		try {
			// register 12287 (0x2FFF)
			data[1] = (byte) (auto ? 2 : 1); // Auto=2 / Man=1
			data = user.modbusWriteSingleRegister(gateway, unitid, 0x2FFF, data);
			if (data[0] == 6)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * set capacitor bank steps mode [auto = 2 | man = 1] on ALP.8 devices.
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @param auto
	 *            activate (true) auto or (false) man mode
	 * @return boolean operation ended successfully or not
	 */
	public static boolean writeMode8(String gateway, int unitid, boolean auto) {
		byte[] data = new byte[2];
		try {
			// register 12031 (0x2EFF)
			data[1] = (byte) (auto ? 2 : 1); // Auto=2 / Man=1
			data = user.modbusWriteSingleRegister(gateway, unitid, 0x2EFF, data);
			if (data[0] == 6)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * set capacitor bank step mode on/off of specified ALP.X2 Modbus device.
	 * 
	 * @param gateway
	 *            hostname Modbus Gateway
	 * @param unitid
	 *            slaveID of the device on the Modbus gateway
	 * @param step
	 *            step number [1...11] on X2 devices
	 * @param on
	 *            activate (true) or (false) step
	 * @return boolean operation ended successfully or not
	 */
	public static boolean writeStepsModeX2(String gateway, int unitid, int step, boolean on) {
		byte[] data = new byte[2];
		try {
			// register 12292 (0x3004) switches a step on, 12293 (0x3005) switches it off
			if (step < 1 || step > 11)
				return false;
			data[1] = (byte) (step - 1); // zero based step index
			data = user.modbusWriteSingleRegister(gateway, unitid, on ? 0x3004 : 0x3005, data);
			if (data[0] == 6)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	// retrieve current voltage/current/measurement_unit parameters of connected
	// device
	private static PARAMS getParamX2(String gateway, int unitid) throws Exception {
		String cacheId = gateway + ":" + unitid;
		long now = System.currentTimeMillis();
		boolean error = true;
		// The lock is held across every Modbus round trip below. A refresh for one device
		// therefore blocks parameter lookups for all devices. It also keeps this process from
		// interleaving two select-then-read sequences on 0x5001/0x5002.
		synchronized (paramsCache) {
			PARAMS params = paramsCache.get(cacheId);
			// The device is queried only when no entry exists for gateway:unitid or the entry is
			// older than PARAMS_CACHE_TIMETOLIVE_MILLIS (600000 ms, ten minutes). Otherwise the
			// cached selections are returned as they are.
			if (params == null || params.timestamp < (now - PARAMS_CACHE_TIMETOLIVE_MILLIS)) {
				// Up to four attempts. Each one clears error first, and the loop stops as soon as
				// one attempt reads all three selections. An exception from a Modbus call leaves
				// the method at once, without retrying.
				for (int i = 0; i < 4 && error; i++) {
					byte[] wdata = new byte[2];
					byte[] data = null;
					int voltage = -1;
					int current = -1;
					int temperature = -1;
					error = false;

					wdata[0] = 0;
					wdata[1] = 5; // %read Voltages Selection
					// The readback below is attempted only when this selector write is answered
					// with function code 6, the Write Single Register echo. A missing echo fails
					// the attempt.
					data = user.modbusWriteSingleRegister(gateway, unitid, 0x5001, wdata); // 20481
					if (data[0] == 6) {
						data = user.modbusReadInputRegisters(gateway, unitid, 0x5002, 0x02); // 20482
						// Two registers come back, and the setting is the low byte of the second
						// one, data[5]. Bytes are signed, so any byte of 0x80 or above is negative
						// and fails the range check.
						if (data[0] == 4 && data[5] >= 0 && data[5] <= 5)
							voltage = data[5];
						else
							error = true;
					} else
						error = true;

					if (!error) {
						wdata[0] = 0;
						wdata[1] = 3; // %read Current Measurement Selection
						data = user.modbusWriteSingleRegister(gateway, unitid, 0x5001, wdata);
						if (data[0] == 6) {
							data = user.modbusReadInputRegisters(gateway, unitid, 0x5002, 0x02);
							if (data[0] == 4 && data[5] >= 0 && data[5] <= 2)
								current = data[5];
							else
								error = true;
						} else
							error = true;
					}

					if (!error) {
						wdata[0] = 0;
						wdata[1] = 36; // %read Temperature Measurement Selection
						data = user.modbusWriteSingleRegister(gateway, unitid, 0x5001, wdata);
						if (data[0] == 6) {
							data = user.modbusReadInputRegisters(gateway, unitid, 0x5002, 0x02);
							if (data[0] == 4 && data[5] >= 0 && data[5] <= 1)
								temperature = data[5];
							else
								error = true;
						} else
							error = true;
					}
					if (!error) {
						// X2 devices get no tanfi setting, so -1 is stored for it.
						params = new PARAMS(voltage, current, temperature, -1);
						paramsCache.put(cacheId, params);
					}
				}
			}
			// After four failed attempts, params still holds whatever the cache had, so a stale
			// entry is returned. null comes back only when no attempt succeeded and nothing was
			// cached.
			if (params != null)
				return params;
			else
				return null;
		}
	}

	// retrieve current voltage/current/measurement_unit/tan fi parameters of
	// connected device
	private static PARAMS getParam8(String gateway, int unitid) throws Exception {
		String cacheId = gateway + ":" + unitid;
		long now = System.currentTimeMillis();
		boolean error = true;
		synchronized (paramsCache) {
			PARAMS params = (PARAMS) paramsCache.get(cacheId);
			// Same ten-minute cache rule as getParamX2, with the same map and key format.
			if ((params == null) || (params.timestamp < (now - PARAMS_CACHE_TIMETOLIVE_MILLIS))) {
				for (int i = 0; (i < 4) && (error); i++) {
					byte[] wdata = new byte[2];
					byte[] data = null;
					int voltage = -1;
					int current = -1;
					int temperature = -1;
					int tanfi = -1;
					error = false;

					wdata[0] = 0;
					wdata[1] = 0x02;
					// Every selector write to 0x5001 is preceded by a write to 0x4FFF. The value
					// written there is 0x02, or 0x11 before the temperature unit selector. A
					// missing echo on either write fails the attempt.
					data = user.modbusWriteSingleRegister(gateway, unitid, 0x4FFF, wdata); // 20479
					if (data[0] == 6) {
						wdata[0] = 0;
						wdata[1] = 0x06; // %read voltage assignment map
						data = user.modbusWriteSingleRegister(gateway, unitid, 0x5001, wdata);
						if (data[0] == 6) {
							data = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 0x01); // 20483
							// Read back as one register. The high byte data[2] must be zero and
							// the low byte data[3] must be 0..7, the eight voltage selections that
							// readVIT8 handles.
							if (data[0] == 4 && data[2] == 0 && data[3] >= 0 && data[3] <= 7)
								voltage = data[3];
							else
								error = true;
						} else
							error = true;
					} else
						error = true;

					if (!error) {
						wdata[0] = 0;
						wdata[1] = 0x02;
						data = user.modbusWriteSingleRegister(gateway, unitid, 0x4fff, wdata);
						if (data[0] == 6) {
							wdata[0] = 0;
							wdata[1] = 0x04; // %read current assignment map
							data = user.modbusWriteSingleRegister(gateway, unitid, 0x5001, wdata);
							if (data[0] == 6) {
								data = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 0x01);
								// 0..3, where 3 makes the read methods fetch all three phase
								// currents.
								if (data[0] == 4 && data[2] == 0 && data[3] >= 0 && data[3] <= 3)
									current = data[3];
								else
									error = true;
							} else
								error = true;
						} else
							error = true;
					}

					if (!error) {
						wdata[0] = 0;
						wdata[1] = 0x11;
						data = user.modbusWriteSingleRegister(gateway, unitid, 0x4fff, wdata); // 20479
						if (data[0] == 6) {
							wdata[0] = 0;
							wdata[1] = 0x01;
							data = user.modbusWriteSingleRegister(gateway, unitid, 0x5001, wdata); // 20481
							if (data[0] == 6) {
								data = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 0x01); // 20483
								// The temperature unit accepts only 0 or 1, the same as for X2.
								if (data[0] == 4 && data[2] == 0 && data[3] >= 0 && data[3] <= 1)
									temperature = data[3];
								else
									error = true;
							} else
								error = true;
						} else
							error = true;
					}

					if (!error) {
						wdata[0] = 0;
						wdata[1] = 0x02;
						data = user.modbusWriteSingleRegister(gateway, unitid, 0x4fff, wdata); // 20479
						if (data[0] == 6) {
							wdata[0] = 0;
							wdata[1] = 0x1e;
							data = user.modbusWriteSingleRegister(gateway, unitid, 0x5001, wdata); // 20481
							if (data[0] == 6) {
								data = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 0x01); // 20483
								// 0 or 1. readPower8 picks the tan fi registers only for 1.
								if (data[0] == 4 && data[2] == 0 && data[3] >= 0 && data[3] <= 1)
									tanfi = data[3];
								else
									error = true;
							} else
								error = true;
						} else
							error = true;
					}

					if (!error) {
						params = new PARAMS(voltage, current, temperature, tanfi);
						paramsCache.put(cacheId, params);
					}
				}
			}
			// As in getParamX2, a failed refresh returns the stale cached entry if there is one.
			if (params != null)
				return params;
			else
				return null;
		}
	}

	// return steps number by model-id
	public static int getNumberOfStepsByModel(int modelid) {
		// Unknown model ids return 0.
		switch (modelid) {
		case 124:
			return 3;
		case 125:
			return 5;
		case 126:
			return 11;
		case 127:
			return 20;
		default:
			return 0;
		}
	}

	// #region data formatting routines
	final static public int toInteger(final byte[] data, final int index, final boolean signed) {
		// Two bytes, big-endian. FF 38 reads as -200 signed and as 65336 unsigned.
		return decodeInteger(data, index, 2, signed).intValue();
	}

	final static public String toIntegerString(final int val, final int digits, final int decimals, final boolean signed) {
		// Same formatting as toLongString but with no sentinel test, so 65535 or -1 print as
		// ordinary numbers.
		if ((int) Math.log10(Math.abs(val)) >= (digits + decimals))
			return "###";
		else if (val == 0)
			return "0";
		else if (val > 0) {
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > (digits + 1)) {
				if (s.charAt(digits) == '.')
					s = s.substring(0, digits);
				else
					s = s.substring(0, digits + 1);
			}
			return s;
		} else // < 0
		{
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > (digits + 2)) {
				if (s.charAt(digits + 1) == '.')
					s = s.substring(0, digits + 1);
				else
					s = s.substring(0, digits + 2);
			}
			return s;
		}
	}

	final static public int toLong(final byte[] data, final int index, final boolean signed) {
		// Four bytes, big-endian, truncated to int. Unsigned FF FF FF FF is 4294967295 and comes
		// back as -1. Any unsigned value above 2147483647 comes back negative.
		return decodeInteger(data, index, 4, signed).intValue();
	}

	final static public String toLongString(final byte[] data, final int index, final boolean signed) {
		// Decoded as long, so an unsigned value above 2147483647 stays positive: 80 00 00 00 gives
		// 2147483648. The sentinel bytes return an empty string instead of a number.
		long val = decodeInteger(data, index, 4, signed).longValue();
		// signed: undetectable value = 0x7f 0xff 0xff 0xff (2147483647)
		// unsigned: undetectable value = 0xff 0xff 0xff 0xff (-1)
		if (data[index] == (signed ? 0x7f : (byte) 0xff) && data[index + 1] == (byte) 0xff && data[index + 2] == (byte) 0xff
				&& data[index + 3] == (byte) 0xff)
			return "";
		else
			return Long.toString(val);		
	}

	final static public String toLongString(final int val, final int digits, final int decimals, final boolean signed) {
		// The sentinels arrive here already truncated to int by toLong. Unsigned FF FF FF FF
		// arrives as -1, and signed 7F FF FF FF stays 2147483647. Both print as "-".
		if ((signed && val == 2147483647) || (!signed && (val == -1)))
			return "-";
		else if ((int) Math.log10(Math.abs(val)) >= (digits + decimals)) {
			return "###";
		} else if (val == 0)
			return "0";
		else if (val > 0) {
			// The value is scaled through Double.toString and cut to digits + 1 characters,
			// dropping a trailing point. The cut truncates and never rounds. With digits 4 and
			// decimals 3, 12349 gives "12.349", cut to "12.34". With decimals 0, 1234 gives
			// "1234.0", cut to "1234".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > (digits + 1)) {
				if (s.charAt(digits) == '.')
					s = s.substring(0, digits);
				else
					s = s.substring(0, digits + 1);
			}
			return s;
		} else // < 0
		{
			// One extra character is kept for the minus sign. -1234 with digits 4 and decimals 0
			// gives "-1234.0", cut to "-1234".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > (digits + 2)) {
				if (s.charAt(digits + 1) == '.')
					s = s.substring(0, digits + 1);
				else
					s = s.substring(0, digits + 2);
			}
			return s;
		}
	}

	final static private BigInteger decodeInteger(final byte[] data, final int index, final int length,
			final boolean signed) {
		try {
			// Arrays.copyOfRange pads with zero bytes when index + length runs past the end. With
			// three bytes left, a four-byte read acts as if the fourth byte were 0. An index
			// beyond the end throws instead, and null is returned.
			byte[] d = (index == 0 && length == 0) ? data : Arrays.copyOfRange(data, index, index + length);
			// Signed reads are big-endian two's complement. Unsigned reads treat the same bytes as
			// a magnitude.
			if (signed)
				return new BigInteger(d);
			return new BigInteger(1, d);
		} catch (Exception e) {
		}
		// null makes the intValue() in toInteger and toLong throw NullPointerException. The decode
		// methods catch it and return an empty table.
		return null;
	}
	// #endregion
}
