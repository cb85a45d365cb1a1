/*
 * Reads fixed blocks of Modbus holding registers through a gateway and turns the bytes into named
 * values, keyed by quantity. Each block is handled in three steps. A read method fetches a fixed
 * register range, drops the first two bytes of the returned array and keeps two bytes per
 * register. A decode method maps byte offsets to raw numbers, and a display method maps the same
 * offsets to short formatted strings. All numbers go through decodeInteger, which reads big-endian
 * signed or unsigned values. No state is shared beyond the constant limit table, and the only
 * required order is read, then decode, display or check.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class EMDX3 {
	
	// Harmonic limits per odd order (H3, H5, ... H25), in tenths of a percent
	public static final int[] EN50160LIMITS = {
			50, 60, 50,
			15, 35, 30,
			 5, 20, 15,
			 5, 15, 15};
	
	
	/**
	 * Reads 22 registers from 50514, giving 44 bytes for eleven 32-bit fields. The copy needs at
	 * least 46 returned bytes. A shorter array makes put throw IndexOutOfBoundsException, and a
	 * null array throws NullPointerException. Neither is caught here, so the caller sees the
	 * exception.
	 */
	public static byte[] readVIF(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(44);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 50514, 22);
		return bb.put(data, 2, 44).array();
	}

	/**
	 * Decodes eleven signed 32-bit fields at offsets 0, 4, ... 40. On any exception a fresh empty
	 * table is returned, so a caller gets either every key or none.
	 */
	public static Hashtable<String, Integer> decodeVIF(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			values.put("U12", toLong(data, 0));
			values.put("U23", toLong(data, 4));
			values.put("U31", toLong(data, 8));
			values.put("V1", toLong(data, 12));
			values.put("V2", toLong(data, 16));
			values.put("V3", toLong(data, 20));
			values.put("F", toLong(data, 24));
			values.put("I1", toLong(data, 28));
			values.put("I2", toLong(data, 32));
			values.put("I3", toLong(data, 36));
			values.put("In", toLong(data, 40));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Voltages and frequency use 4 digits with 2 decimals, so a raw 23015 gives "230.1". Currents
	 * use 3 decimals, so a raw 12345 gives "12.34". The unsigned flag makes FF FF FF FF the
	 * pattern that shows as "-".
	 */
	public static Hashtable<String, String> displayVIF(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("U12", toLongString(data, 0, 4, 2, false));
			values.put("U23", toLongString(data, 4, 4, 2, false));
			values.put("U31", toLongString(data, 8, 4, 2, false));
			values.put("V1", toLongString(data, 12, 4, 2, false));
			values.put("V2", toLongString(data, 16, 4, 2, false));
			values.put("V3", toLongString(data, 20, 4, 2, false));
			values.put("F", toLongString(data, 24, 4, 2, false));
			values.put("I1", toLongString(data, 28, 4, 3, false));
			values.put("I2", toLongString(data, 32, 4, 3, false));
			values.put("I3", toLongString(data, 36, 4, 3, false));
			values.put("In", toLongString(data, 40, 4, 3, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 32 registers from 50536, giving 64 bytes for sixteen 32-bit fields in the order
	 * decodePower expects.
	 */
	public static byte[] readPower(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(64);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 50536, 32);
		return bb.put(data, 2, 64).array();
	}

	/**
	 * All sixteen fields are read as signed 32-bit, including the S fields that displayPower
	 * formats as unsigned.
	 */
	public static Hashtable<String, Integer> decodePower(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			values.put("P", toLong(data, 0));
			values.put("Q", toLong(data, 4));
			values.put("S", toLong(data, 8));
			values.put("PF", toLong(data, 12));
			values.put("P1", toLong(data, 16));
			values.put("P2", toLong(data, 20));
			values.put("P3", toLong(data, 24));
			values.put("Q1", toLong(data, 28));
			values.put("Q2", toLong(data, 32));
			values.put("Q3", toLong(data, 36));
			values.put("S1", toLong(data, 40));
			values.put("S2", toLong(data, 44));
			values.put("S3", toLong(data, 48));
			values.put("PF1", toLong(data, 52));
			values.put("PF2", toLong(data, 56));
			values.put("PF3", toLong(data, 60));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * The sign flag chooses the interpretation. P, Q and PF fields are signed, while S fields are
	 * unsigned. An unsigned field with its top bit set reads as more than 2^31, so it exceeds the
	 * digit limit and shows "###".
	 */
	public static Hashtable<String, String> displayPower(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("P", toLongString(data, 0, 4, 2, true));
			values.put("Q", toLongString(data, 4, 4, 2, true));
			values.put("S", toLongString(data, 8, 4, 2, false));
			// Power-factor fields use 3 decimals. For example, a raw -950 becomes -0.95, which is
			// 5 characters and fits within digits+2, so "-0.95" is returned unchanged.
			values.put("PF", toLongString(data, 12, 4, 3, true));
			values.put("P1", toLongString(data, 16, 4, 2, true));
			values.put("P2", toLongString(data, 20, 4, 2, true));
			values.put("P3", toLongString(data, 24, 4, 2, true));
			values.put("Q1", toLongString(data, 28, 4, 2, true));
			values.put("Q2", toLongString(data, 32, 4, 2, true));
			values.put("Q3", toLongString(data, 36, 4, 2, true));
			values.put("S1", toLongString(data, 40, 4, 2, false));
			values.put("S2", toLongString(data, 44, 4, 2, false));
			values.put("S3", toLongString(data, 48, 4, 2, false));
			values.put("PF1", toLongString(data, 52, 4, 3, true));
			values.put("PF2", toLongString(data, 56, 4, 3, true));
			values.put("PF3", toLongString(data, 60, 4, 3, true));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 10 registers from 51536 as ten unsigned 16-bit fields, two bytes apart.
	 */
	public static byte[] readTHD(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(20);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51536, 10);
		return bb.put(data, 2, 20).array();
	}

	/**
	 * Each value is unsigned 16-bit, so it lies between 0 and 65535.
	 */
	public static Hashtable<String, Integer> decodeTHD(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			values.put("THDU12", toInteger(data, 0));
			values.put("THDU23", toInteger(data, 2));
			values.put("THDU31", toInteger(data, 4));
			values.put("THDV1", toInteger(data, 6));
			values.put("THDV2", toInteger(data, 8));
			values.put("THDV3", toInteger(data, 10));
			values.put("THDI1", toInteger(data, 12));
			values.put("THDI2", toInteger(data, 14));
			values.put("THDI3", toInteger(data, 16));
			values.put("THDIn", toInteger(data, 18));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Each field uses 3 digits with 1 decimal. A raw 456 gives "45.6", a raw 1234 gives "123"
	 * after truncation, a raw of 10000 or more gives "###", and FF FF gives "-".
	 */
	public static Hashtable<String, String> displayTHD(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("THDU12", toIntegerString(data, 0, 3, 1, false));
			values.put("THDU23", toIntegerString(data, 2, 3, 1, false));
			values.put("THDU31", toIntegerString(data, 4, 3, 1, false));
			values.put("THDV1", toIntegerString(data, 6, 3, 1, false));
			values.put("THDV2", toIntegerString(data, 8, 3, 1, false));
			values.put("THDV3", toIntegerString(data, 10, 3, 1, false));
			values.put("THDI1", toIntegerString(data, 12, 3, 1, false));
			values.put("THDI2", toIntegerString(data, 14, 3, 1, false));
			values.put("THDI3", toIntegerString(data, 16, 3, 1, false));
			values.put("THDIn", toIntegerString(data, 18, 3, 1, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Tests the first three 16-bit fields, which decodeTHD names THDU12, THDU23 and THDU31,
	 * against 80 (8.0 as displayed). It returns true as soon as any one is 80 or more; for
	 * example, 75, 81 and 60 give true. A null array, or one too short to reach these fields, ends
	 * in the catch and gives false.
	 */
	public static boolean chechTHD(byte[] data) {
		try {
			if (toInteger(data, 0)<80 &&
				toInteger(data, 2)<80 &&
				toInteger(data, 4)<80)
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Reads 6 registers from 51088. This block starts where readMaxBase's 18 registers from 51070
	 * end.
	 */
	public static byte[] readTHDStat(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(12);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51088, 6);
		return bb.put(data, 2, 12).array();
	}

	/**
	 * Six unsigned 16-bit fields: three minimums, then the three matching maximums.
	 */
	public static Hashtable<String, Integer> decodeTHDStat(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			values.put("THDminI", toInteger(data, 0));
			values.put("THDminIn", toInteger(data, 2));
			values.put("THDminU", toInteger(data, 4));
			values.put("THDmaxI", toInteger(data, 6));
			values.put("THDmaxIn", toInteger(data, 8));
			values.put("THDmaxU", toInteger(data, 10));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Uses the same 3-digit, 1-decimal format as displayTHD.
	 */
	public static Hashtable<String, String> displayTHDStat(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("THDminI", toIntegerString(data, 0, 3, 1, false));
			values.put("THDminIn", toIntegerString(data, 2, 3, 1, false));
			values.put("THDminU", toIntegerString(data, 4, 3, 1, false));
			values.put("THDmaxI", toIntegerString(data, 6, 3, 1, false));
			values.put("THDmaxIn", toIntegerString(data, 8, 3, 1, false));
			values.put("THDmaxU", toIntegerString(data, 10, 3, 1, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 4 registers from 50780 as two 32-bit fields. readPartialEnergyNeg continues at 50784.
	 */
	public static byte[] readPartialEnergyPos(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 50780, 4);
		return bb.put(data, 2, 8).array();
	}

	/**
	 * Each signed 32-bit raw value is multiplied by 1000L. The long operand makes the product
	 * long, so a raw 5,000,000 gives 5,000,000,000 without int overflow.
	 */
	public static Hashtable<String, Long> decodePartialEnergyPos(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();

		try {
			values.put("Ea", toLong(data, 0)*1000L);
			values.put("Er", toLong(data, 4)*1000L);
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	/**
	 * Returns the same products as plain decimal strings, with no digit limit and no "-" marker.
	 */
	public static Hashtable<String, String> displayPartialEnergyPos(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("Ea", Long.toString(toLong(data, 0)*1000L));
			values.put("Er", Long.toString(toLong(data, 4)*1000L));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * The port number is parsed from subaddress starting at its third character. A null or
	 * too-short subaddress, or a non-numeric rest, returns null before any read. Port blocks are
	 * 14 registers apart, and only the first 8 are read. For example, port 1 starts at 36866 and
	 * port 3 at 36894.
	 */
	public static byte[] readTotalEnergyCounter(String gateway, int unitid, String subaddress) {
		ByteBuffer bb = ByteBuffer.allocate(16);
		byte[] data = null;
		int port;

		try {
			port = Integer.parseInt(subaddress.substring(2));
		} catch (Exception e) {
			return data;
		}
		data = user.modbusReadHoldingRegisters(gateway, unitid, 36866+14*(port-1), 8);
		return bb.put(data, 2, 16).array();
	}

	/**
	 * Layout of the 16 bytes: byte 1 is the mode and byte 3 the unit code, which are the low bytes
	 * of the first two registers. Bytes 4–7 hold a signed weight in tenths, and bytes 8–15 an
	 * unsigned 64-bit count. The result is count × unit × weight/10, cut to a long.
	 */
	public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();

		try {
			int mode = data[1];			
			int unit;
			// Unit codes 0, 10 and 20 scale by 1, 1000 and 1,000,000. Any other code leaves unit
			// at 0, which the check below turns into an empty table.
			switch (data[3]) {
			case 0:
				unit = 1; break;
			case 10:
				unit = 1000; break; // k
			case 20:
				unit = 1000000; break; // M
			default:
				unit = 0; 
			}
			// The weight is divided by 10.0 in floating point, so a weight of 25 scales by 2.5.
			int weight = toLong(data, 4);
			// Both conditions must hold, or the table is empty. Mode must be exactly 1; byte
			// values of 128 and above read as negative and also fail.
			if (mode != 1 || unit == 0)
				return new Hashtable<String, Long>();
			// For example, a count of 1234 with code 10 and weight 10 gives 1234 × 1000 × 1.0 =
			// 1,234,000. The double-to-long cast truncates toward zero and caps at Long.MAX_VALUE.
			values.put("Ea", (long) (toVeryLong(data, 8)*unit*(weight/10.)));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	/**
	 * Uses the same checks and arithmetic as decodeTotalEnergyCounter, with the result returned as
	 * its decimal string.
	 */
	public static Hashtable<String, String> displayTotalEnergyCounter(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			int mode = data[1];			
			int unit;
			switch (data[3]) {
			case 0:
				unit = 1; break; // Unit
			case 10:
				unit = 1000; break; // k
			case 20:
				unit = 1000000; break; // M
			default:
				unit = 0; 
			}
			int weight = toLong(data, 4);
			if (mode !=1 || unit == 0)
				return new Hashtable<String, String>();
			values.put("Ea", Long.toString((long) (toVeryLong(data, 8)*unit*(weight/10.))));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads the same register block per port as readTotalEnergyCounter. Only the decoders differ,
	 * through the unit codes they accept.
	 */
	public static byte[] readTotalM3Counter(String gateway, int unitid, String subaddress) {
		ByteBuffer bb = ByteBuffer.allocate(16);
		byte[] data = null;
		int port;

		try {
			port = Integer.parseInt(subaddress.substring(2));
		} catch (Exception e) {
			return data;
		}
		data = user.modbusReadHoldingRegisters(gateway, unitid, 36866+14*(port-1), 8);
		return bb.put(data, 2, 16).array();
	}

	/**
	 * Accepts unit codes 3, 13 and 23 and applies an extra factor of 1000. For example, a count of
	 * 5 with code 3 and weight 10 gives 5000, and with code 13 gives 5,000,000. The result is
	 * still stored under the key "Ea".
	 */
	public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();

		try {
			int mode = data[1];			
			int unit;
			switch (data[3]) {
			case 3:
				unit = 1; break; // m3
			case 13:
				unit = 1000; break; // m3k
			case 23:
				unit = 1000000; break; // m3M
			default:
				unit = 0; 
			}
			int weight = toLong(data, 4);
			if (mode !=1 || unit == 0)
				return new Hashtable<String, Long>();
			values.put("Ea", (long) (toVeryLong(data, 8)*unit*1000*(weight/10.)));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	/**
	 * Uses the same checks and arithmetic as decodeTotalM3Counter, with the result returned as a
	 * decimal string.
	 */
	public static Hashtable<String, String> displayTotalM3Counter(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			int mode = data[1];			
			int unit;
			switch (data[3]) {
			case 3:
				unit = 1; break; // m3
			case 13:
				unit = 1000; break; // m3k
			case 23:
				unit = 1000000; break; // m3M
			default:
				unit = 0; 
			}
			int weight = toLong(data, 4);
			if (mode !=1 || unit == 0)
				return new Hashtable<String, String>();
			values.put("Ea", Long.toString((long) (toVeryLong(data, 8)*unit*1000*(weight/10.))));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 6 registers from 50784 as three 32-bit fields, directly after the 4 registers of
	 * readPartialEnergyPos.
	 */
	public static byte[] readPartialEnergyNeg(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(12);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 50784, 6);
		return bb.put(data, 2, 12).array();
	}

	/**
	 * Each field is multiplied by 1000L in long arithmetic, as in decodePartialEnergyPos.
	 */
	public static Hashtable<String, Long> decodePartialEnergyNeg(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();

		try {
			values.put("Es", toLong(data, 0)*1000L);
			values.put("Ea-", toLong(data, 4)*1000L);
			values.put("Er-", toLong(data, 8)*1000L);
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	public static Hashtable<String, String> displayPartialEnergyNeg(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("Es", Long.toString(toLong(data, 0)*1000L));
			values.put("Ea-", Long.toString(toLong(data, 4)*1000L));
			values.put("Er-", Long.toString(toLong(data, 8)*1000L));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 32 registers from 51024 as sixteen 32-bit fields. readMaxExt starts right after, at
	 * 51056.
	 */
	public static byte[] readAvgExt(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(64);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51024, 32);
		return bb.put(data, 2, 64).array();
	}

	/**
	 * The first eleven offsets follow the decodeVIF layout, and the last five follow the power
	 * fields. All are signed 32-bit.
	 */
	public static Hashtable<String, Integer> decodeAvgExt(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			values.put("avgU12", toLong(data, 0));
			values.put("avgU23", toLong(data, 4));
			values.put("avgU31", toLong(data, 8));
			values.put("avgV1", toLong(data, 12));
			values.put("avgV2", toLong(data, 16));
			values.put("avgV3", toLong(data, 20));
			values.put("avgF", toLong(data, 24));
			values.put("avgI1", toLong(data, 28));
			values.put("avgI2", toLong(data, 32));
			values.put("avgI3", toLong(data, 36));
			values.put("avgIn", toLong(data, 40));
			values.put("avgP+", toLong(data, 44));
			values.put("avgP-", toLong(data, 48));
			values.put("avgQ+", toLong(data, 52));
			values.put("avgQ-", toLong(data, 56));
			values.put("avgS", toLong(data, 60));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Uses the same formats as displayVIF for voltages, frequency and currents, and the same
	 * signed P/Q and unsigned S choice as displayPower.
	 */
	public static Hashtable<String, String> displayAvgExt(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("avgU12", toLongString(data, 0, 4, 2, false));
			values.put("avgU23", toLongString(data, 4, 4, 2, false));
			values.put("avgU31", toLongString(data, 8, 4, 2, false));
			values.put("avgV1", toLongString(data, 12, 4, 2, false));
			values.put("avgV2", toLongString(data, 16, 4, 2, false));
			values.put("avgV3", toLongString(data, 20, 4, 2, false));
			values.put("avgF", toLongString(data, 24, 4, 2, false));
			values.put("avgI1", toLongString(data, 28, 4, 3, false));
			values.put("avgI2", toLongString(data, 32, 4, 3, false));
			values.put("avgI3", toLongString(data, 36, 4, 3, false));
			values.put("avgIn", toLongString(data, 40, 4, 3, false));
			values.put("avgP+", toLongString(data, 44, 4, 2, true));
			values.put("avgP-", toLongString(data, 48, 4, 2, true));
			values.put("avgQ+", toLongString(data, 52, 4, 2, true));
			values.put("avgQ-", toLongString(data, 56, 4, 2, true));
			values.put("avgS", toLongString(data, 60, 4, 2, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 14 registers from 51056 as seven 32-bit fields, ending where readMaxBase begins at
	 * 51070.
	 */
	public static byte[] readMaxExt(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(28);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51056, 14);
		return bb.put(data, 2, 28).array();
	}

	/**
	 * Seven signed 32-bit fields using the same offsets as the first seven in decodeVIF.
	 */
	public static Hashtable<String, Integer> decodeMaxExt(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			values.put("maxU12", toLong(data, 0));
			values.put("maxU23", toLong(data, 4));
			values.put("maxU31", toLong(data, 8));
			values.put("maxV1", toLong(data, 12));
			values.put("maxV2", toLong(data, 16));
			values.put("maxV3", toLong(data, 20));
			values.put("maxF", toLong(data, 24));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Voltages and frequency use 4 digits with 2 decimals.
	 */
	public static Hashtable<String, String> displayMaxExt(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("maxU12", toLongString(data, 0, 4, 2, false));
			values.put("maxU23", toLongString(data, 4, 4, 2, false));
			values.put("maxU31", toLongString(data, 8, 4, 2, false));
			values.put("maxV1", toLongString(data, 12, 4, 2, false));
			values.put("maxV2", toLongString(data, 16, 4, 2, false));
			values.put("maxV3", toLongString(data, 20, 4, 2, false));
			values.put("maxF", toLongString(data, 24, 4, 2, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 18 registers from 51070 as nine 32-bit fields.
	 */
	public static byte[] readMaxBase(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(36);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51070, 18);
		return bb.put(data, 2, 36).array();
	}

	/**
	 * Four current fields, then four power fields and one apparent-power field, all signed 32-bit.
	 */
	public static Hashtable<String, Integer> decodeMaxBase(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			values.put("maxI1", toLong(data, 0));
			values.put("maxI2", toLong(data, 4));
			values.put("maxI3", toLong(data, 8));
			values.put("maxIn", toLong(data, 12));
			values.put("maxP+", toLong(data, 16));
			values.put("maxP-", toLong(data, 20));
			values.put("maxQ+", toLong(data, 24));
			values.put("maxQ-", toLong(data, 28));
			values.put("maxS", toLong(data, 32));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Currents use 3 decimals. The P/Q fields are signed and S is unsigned, as in displayPower.
	 */
	public static Hashtable<String, String> displayMaxBase(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			values.put("maxI1", toLongString(data, 0, 4, 3, false));
			values.put("maxI2", toLongString(data, 4, 4, 3, false));
			values.put("maxI3", toLongString(data, 8, 4, 3, false));
			values.put("maxIn", toLongString(data, 12, 4, 3, false));
			values.put("maxP+", toLongString(data, 16, 4, 2, true));
			values.put("maxP-", toLongString(data, 20, 4, 2, true));
			values.put("maxQ+", toLongString(data, 24, 4, 2, true));
			values.put("maxQ-", toLongString(data, 28, 4, 2, true));
			values.put("maxS", toLongString(data, 32, 4, 2, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 48 registers from 51547, giving 12 harmonic orders × 4 channels × 2 bytes = 96 bytes.
	 */
	public static byte[] readHarmonicI(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(96);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51547, 48);
		return bb.put(data, 2, 96).array();
	}

	/**
	 * Order i occupies 8 bytes starting at 8i, one 16-bit value per channel. For example, i=2
	 * gives order 7 with keys H7I1..H7In at offsets 16, 18, 20 and 22.
	 */
	public static Hashtable<String, Integer> decodeHarmonicI(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			for (int i=0; i<12; i++) {
				values.put("H"+(3+2*i)+"I1", toInteger(data, 8*i));
				values.put("H"+(3+2*i)+"I2", toInteger(data, 2+8*i));
				values.put("H"+(3+2*i)+"I3", toInteger(data, 4+8*i));
				values.put("H"+(3+2*i)+"In", toInteger(data, 6+8*i));
			}
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Builds one bracketed, comma-separated list of 12 values per channel, such as
	 * "[4.5,1.2,...]". The first value is appended before the loop so no comma comes ahead of it.
	 * A failure on any value returns an empty table instead of partial lists.
	 */
	public static Hashtable<String, String> displayHarmonicI(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		StringBuffer sb3 = new StringBuffer("[");
		StringBuffer sbn = new StringBuffer("[");

		try {
			sb1.append(toIntegerString(data, 0, 3, 1, false));
			sb2.append(toIntegerString(data, 2, 3, 1, false));
			sb3.append(toIntegerString(data, 4, 3, 1, false));
			sbn.append(toIntegerString(data, 6, 3, 1, false));
			for (int i=1; i<12; i++) {
				sb1.append(',');
				sb1.append(toIntegerString(data, 8*i, 3, 1, false));
				sb2.append(',');
				sb2.append(toIntegerString(data, 2+8*i, 3, 1, false));
				sb3.append(',');
				sb3.append(toIntegerString(data, 4+8*i, 3, 1, false));
				sbn.append(',');
				sbn.append(toIntegerString(data, 6+8*i, 3, 1, false));
			}
			sb1.append(']');
			sb2.append(']');
			sb3.append(']');
			sbn.append(']');
			values.put("HI1", sb1.toString());
			values.put("HI2", sb2.toString());
			values.put("HI3", sb3.toString());
			values.put("HIn", sbn.toString());
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads 36 registers from 51672, giving 12 orders × 3 channels × 2 bytes = 72 bytes.
	 */
	public static byte[] readHarmonicU(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(72);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51672, 36);
		return bb.put(data, 2, 72).array();
	}

	/**
	 * Order i occupies 6 bytes starting at 6i. For example, i=1 gives H5U12, H5U23 and H5U31 at
	 * offsets 6, 8 and 10.
	 */
	public static Hashtable<String, Integer> decodeHarmonicU(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			for (int i=0; i<12; i++) {
				values.put("H"+(3+2*i)+"U12", toInteger(data, 6*i));
				values.put("H"+(3+2*i)+"U23", toInteger(data, 2+6*i));
				values.put("H"+(3+2*i)+"U31", toInteger(data, 4+6*i));
			}
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Uses the same list format as displayHarmonicI, with three channels and a stride of 6 bytes.
	 */
	public static Hashtable<String, String> displayHarmonicU(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		StringBuffer sb3 = new StringBuffer("[");

		try {
			sb1.append(toIntegerString(data, 0, 3, 1, false));
			sb2.append(toIntegerString(data, 2, 3, 1, false));
			sb3.append(toIntegerString(data, 4, 3, 1, false));
			for (int i=1; i<12; i++) {
				sb1.append(',');
				sb1.append(toIntegerString(data, 6*i, 3, 1, false));
				sb2.append(',');
				sb2.append(toIntegerString(data, 2+6*i, 3, 1, false));
				sb3.append(',');
				sb3.append(toIntegerString(data, 4+6*i, 3, 1, false));
			}
			sb1.append(']');
			sb2.append(']');
			sb3.append(']');
			values.put("HU12", sb1.toString());
			values.put("HU23", sb2.toString());
			values.put("HU31", sb3.toString());
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Walks orders 3 to 25 and returns true at the first order where any channel reaches its
	 * limit. For example, a raw 60 at offset 8 meets the H5 limit of 60. A null or too-short array
	 * ends in the catch and gives false.
	 */
	public static boolean checkHarmonicU(byte[] data) {
		try {
			for (int i=0; i<12; i++) {
				if (toInteger(data, 6*i)      >= EN50160LIMITS[i] ||
					toInteger(data, 2+6*i)    >= EN50160LIMITS[i] ||
					toInteger(data, 4+6*i)    >= EN50160LIMITS[i])
					return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads 36 registers from 51766 with the same 12 × 3 layout as readHarmonicU.
	 */
	public static byte[] readHarmonicV(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(72);
		byte[] data;

		data = user.modbusReadHoldingRegisters(gateway, unitid, 51766, 36);
		return bb.put(data, 2, 72).array();
	}

	/**
	 * Uses the same 6-byte stride as decodeHarmonicU, with the keys named for the V channels.
	 */
	public static Hashtable<String, Integer> decodeHarmonicV(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();

		try {
			for (int i=0; i<12; i++) {
				values.put("H"+(3+2*i)+"V1", toInteger(data, 6*i));
				values.put("H"+(3+2*i)+"V2", toInteger(data, 2+6*i));
				values.put("H"+(3+2*i)+"V3", toInteger(data, 4+6*i));
			}
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Uses the same bracketed list format as displayHarmonicU.
	 */
	public static Hashtable<String, String> displayHarmonicV(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		StringBuffer sb3 = new StringBuffer("[");

		try {
			sb1.append(toIntegerString(data, 0, 3, 1, false));
			sb2.append(toIntegerString(data, 2, 3, 1, false));
			sb3.append(toIntegerString(data, 4, 3, 1, false));
			for (int i=1; i<12; i++) {
				sb1.append(',');
				sb1.append(toIntegerString(data, 6*i, 3, 1, false));
				sb2.append(',');
				sb2.append(toIntegerString(data, 2+6*i, 3, 1, false));
				sb3.append(',');
				sb3.append(toIntegerString(data, 4+6*i, 3, 1, false));
			}
			sb1.append(']');
			sb2.append(']');
			sb3.append(']');
			values.put("HV1", sb1.toString());
			values.put("HV2", sb2.toString());
			values.put("HV3", sb3.toString());
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Bytes 80 00 00 00 give -2147483648. If decodeInteger fails, intValue throws
	 * NullPointerException, which the calling method's catch handles.
	 */
	public static int toLong(byte[] data, int index) {
		return decodeInteger(data, index, 4, true).intValue(); // 32 bits signed
	}

	/**
	 * The count becomes a double, so values above 2^53 are rounded to the nearest representable
	 * double.
	 */
	public static double toVeryLong(byte[] data, int index) {
		return decodeInteger(data, index, 8, false).doubleValue(); // 64 bits unsigned
	}

	public static int toInteger(byte[] data, int index) {
		return decodeInteger(data, index, 2, false).intValue(); // 16 bits unsigned
	}

	/**
	 * Reads the four bytes at index directly, so an array shorter than index+4 throws
	 * ArrayIndexOutOfBoundsException instead of being zero-padded. The pattern 7F FF FF FF
	 * (signed) or FF FF FF FF (unsigned) returns an empty string.
	 */
	public static String toLongString(byte[] data, int index, boolean signed) {
		long val = decodeInteger(data, index, 4, signed).longValue();

		if (data[index] == (signed ? 127 : -1) && data[index+1] == -1 && 
			data[index+2] == -1 && data[index+3] == -1)
			return "";

		return Long.toString(val);
	}

	// Private methods
	private static String toLongString(byte[] data, int index, int digits, int decimals, boolean signed) {
		
		// Formats a 32-bit field with at most digits integer places and decimals scaling. The
		// output is truncated, not rounded.
		long val = decodeInteger(data, index, 4, signed).longValue(); 

		// The marker pattern is checked before any scaling, so it shows as "-" rather than as a
		// number.
		if (data[index] == (signed ? 127 : -1) && data[index+1] == -1 && 
			data[index+2] == -1 && data[index+3] == -1)
			return "-";

		// When the integer part of log10 reaches digits+decimals, the value is too wide; with 4
		// and 2, any raw value of 1,000,000 or more gives "###". A zero value has log10 of
		// -Infinity, which casts to Integer.MIN_VALUE, so zero passes this test and reaches the
		// next check.
		if ((int) Math.log10(Math.abs(val)) >= digits+decimals)
			return "###";
		if (val == 0)
			return "0";
		if (val > 0) {
			// Keeps digits+1 characters, or only digits when the point would be last. For example,
			// 23015 scales to "230.15" and becomes "230.1", while 123456 scales to "1234.56" and
			// becomes "1234".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits+1) {
				if (s.charAt(digits) == '.')
					return s.substring(0, digits);
				else
					return s.substring(0, digits+1);
			} else {
				return s;
			}
		} else {
			// Allows one extra character for the minus sign, so -23015 scales to "-230.15" and
			// becomes "-230.1".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits+2) {
				if (s.charAt(digits+1) == '.')
					return s.substring(0, digits+1);
				else
					return s.substring(0, digits+2);
			} else {
				return s;
			}
		}
	}

	/**
	 * Unlike decodeInteger, this 16-bit version reads both bytes directly. It returns an empty
	 * string for 7F FF (signed) or FF FF (unsigned).
	 */
	public static String toIntegerString(byte[] data, int index, boolean signed) {
		int val = decodeInteger(data, index, 2, signed).intValue();

		if (data[index] == (signed ? 127 : -1) && data[index+1] == -1)
			return "";

		return Integer.toString(val);
	}

	// Private methods
	private static String toIntegerString(byte[] data, int index, int digits, int decimals, boolean signed) {

		// Follows the same rules as the 32-bit formatter, over two bytes. With 3 digits and 1
		// decimal, a raw value of 10000 or more gives "###".
		int val = decodeInteger(data, index, 2, signed).intValue(); 

		if (data[index] == (signed ? 127 : -1) && data[index+1] == -1)
			return "-";

		if ((int) Math.log10(Math.abs(val)) >= digits+decimals)
			return "###";
		if (val == 0)
			return "0";
		if (val > 0) {
			// For example, a raw 1234 scales to "123.4", and since the character at index 3 is the
			// point, "123" is returned.
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits+1) {
				if (s.charAt(digits) == '.')
					return s.substring(0, digits);
				else
					return s.substring(0, digits+1);
			} else {
				return s;
			}
		} else {
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits+2) {
				if (s.charAt(digits+1) == '.')
					return s.substring(0, digits+1);
				else
					return s.substring(0, digits+2);
			} else {
				return s;
			}
		}
	}

	/**
	 * Copies length bytes starting at index and reads them big-endian. Signed uses two's
	 * complement and unsigned uses a positive magnitude, so FF FE gives -2 signed and 65534
	 * unsigned. copyOfRange zero-pads a range that runs past the end, so a short tail still
	 * decodes. A null array or an index past the end throws inside the try.
	 */
	private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
		try {
			byte[] d = (index == 0 && length == 0) ? data : Arrays.copyOfRange(data, index, index+length);
			if (signed) {
				return new BigInteger(d);
			} else { // unsigned
				return new BigInteger(1, d);
			}
		} catch (Exception e) {
		}
		// On failure, null is returned. Every caller dereferences the result, so the error
		// surfaces in that caller's own catch, which returns an empty table or false.
		return null;
	}
	
}
