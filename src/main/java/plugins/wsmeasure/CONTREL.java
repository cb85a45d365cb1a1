/*
 * Reads blocks of holding registers from a Modbus device and turns them into named readings. Each
 * read method copies every response, minus its first two bytes, into one fixed-size buffer, so the
 * readings sit back to back as 8-byte big-endian integers. The matching decode method turns that
 * buffer into numbers keyed by reading name, and the display method turns it into short text with
 * the same keys. Both need the buffer from the read method of the same group, since their offsets
 * assume its layout. Some keys have no bytes behind them and are always filled with zero or an
 * empty string.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class CONTREL {

	// Presets
	public static byte[] readVIF(String ipaddr, int unitid) {
		// The 88 bytes hold eleven 8-byte readings, because the four blocks copy 48, 24, 8 and 8
		// bytes, at two bytes per register. put(src, 2, n) skips the first two bytes of each
		// response. A response shorter than 2 + n bytes makes put throw, and that is not caught
		// here.
		ByteBuffer bb = ByteBuffer.allocate(88);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4100, 24), 2, 48);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4128, 12), 2, 24);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4548, 4), 2, 8);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4236, 4), 2, 8);
		return bb.array();
	}

	public static Hashtable<String,Integer> decodeVIF(byte[] data) {
		Hashtable<String,Integer> values = new Hashtable<String,Integer>();
		try {
			values.put("V1", toUnsigned(data, 0) / 10);
			values.put("V2", toUnsigned(data, 8) / 10);
			values.put("V3", toUnsigned(data, 16) / 10);
			values.put("U12", toUnsigned(data, 24) / 10);
			values.put("U23", toUnsigned(data, 32) / 10);
			values.put("U31", toUnsigned(data, 40) / 10);
			values.put("I1", toUnsigned(data, 48));
			values.put("I2", toUnsigned(data, 56));
			values.put("I3", toUnsigned(data, 64));
			values.put("In", toUnsigned(data, 72));
			values.put("F", toUnsigned(data, 80) / 10);
		} catch (Exception ex) {
			return new Hashtable<String,Integer>();
		}
		return values;
	}

	public static Hashtable<String,String> displayVIF(byte[] data) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
			values.put("V1", toString(toUnsigned(data, 0) / 10, 4, 2));
			values.put("V2", toString(toUnsigned(data, 8) / 10, 4, 2));
			values.put("V3", toString(toUnsigned(data, 16) / 10, 4, 2));
			values.put("U12", toString(toUnsigned(data, 24) / 10, 4, 2));
			values.put("U23", toString(toUnsigned(data, 32) / 10, 4, 2));
			values.put("U31", toString(toUnsigned(data, 40) / 10, 4, 2));
			values.put("I1", toString(toUnsigned(data, 48), 4, 3));
			values.put("I2", toString(toUnsigned(data, 56), 4, 3));
			values.put("I3", toString(toUnsigned(data, 64), 4, 3));
			values.put("In", toString(toUnsigned(data, 72), 4, 3));
			values.put("F", toString(toUnsigned(data, 80) / 10, 4, 2));
		} catch (Exception ex) {
			return new Hashtable<String,String>();
		}
		return values;
	}

	public static byte[] readPower(String ipaddr, int unitid) {
		// The 128 bytes take twelve 8-byte readings (96 bytes) from the first request and four
		// more (32 bytes) from the second. Buffer order follows request order, not register order,
		// since 4172 is read before 4140.
		ByteBuffer bb = ByteBuffer.allocate(128);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4172, 48), 2, 96);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4140, 16), 2, 32);
		return bb.array();
	}

	/**
	 * These are read signed, so negative readings stay negative. The two integer divisions divide
	 * by 10000 and truncate toward zero: raw -123456 becomes -12345, then -12. PF values stay raw.
	 */
	public static Hashtable<String,Integer> decodePower(byte[] data) {
		Hashtable<String,Integer> values = new Hashtable<String,Integer>();
		try {
			values.put("S", toSigned(data, 0) / 10 / 1000);
			values.put("S1", toSigned(data, 8) / 10 / 1000);
			values.put("S2", toSigned(data, 16) / 10 / 1000);
			values.put("S3", toSigned(data, 24) / 10 / 1000);
			values.put("P", toSigned(data, 32) / 10 / 1000);
			values.put("P1", toSigned(data, 40) / 10 / 1000);
			values.put("P2", toSigned(data, 48) / 10 / 1000);
			values.put("P3", toSigned(data, 56) / 10 / 1000);
			values.put("Q", toSigned(data, 64) / 10 / 1000);
			values.put("Q1", toSigned(data, 72) / 10 / 1000);
			values.put("Q2", toSigned(data, 80) / 10 / 1000);
			values.put("Q3", toSigned(data, 88) / 10 / 1000);
			values.put("PF", toSigned(data, 96));
			values.put("PF1", toSigned(data, 104));
			values.put("PF2", toSigned(data, 112));
			values.put("PF3", toSigned(data, 120));
		} catch (Exception ex) {
			return new Hashtable<String,Integer>();
		}
		return values;
	}

	/**
	 * A scaled value of 1000000 or more in magnitude has 6 or more integer digits, so with 4
	 * digits and 2 decimals it prints as "###".
	 */
	public static Hashtable<String,String> displayPower(byte[] data) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
		values.put("S", toString(toSigned(data, 0) / 10 / 1000, 4, 2));
		values.put("S1", toString(toSigned(data, 8) / 10 / 1000, 4, 2));
		values.put("S2", toString(toSigned(data, 16) / 10 / 1000, 4, 2));
		values.put("S3", toString(toSigned(data, 24) / 10 / 1000, 4, 2));
		values.put("P", toString(toSigned(data, 32) / 10 / 1000, 4, 2));
		values.put("P1", toString(toSigned(data, 40) / 10 / 1000, 4, 2));
		values.put("P2", toString(toSigned(data, 48) / 10 / 1000, 4, 2));
		values.put("P3", toString(toSigned(data, 56) / 10 / 1000, 4, 2));
		values.put("Q", toString(toSigned(data, 64) / 10 / 1000, 4, 2));
		values.put("Q1", toString(toSigned(data, 72) / 10 / 1000, 4, 2));
		values.put("Q2", toString(toSigned(data, 80) / 10 / 1000, 4, 2));
		values.put("Q3", toString(toSigned(data, 88) / 10 / 1000, 4, 2));
		values.put("PF", toString(toSigned(data, 96), 4, 3));
		values.put("PF1", toString(toSigned(data, 104), 4, 3));
		values.put("PF2", toString(toSigned(data, 112), 4, 3));
		values.put("PF3", toString(toSigned(data, 120), 4, 3));
		} catch (Exception ex) {
			return new Hashtable<String,String>();
		}
		return values;
	}

	public static byte[] readTHD(String ipaddr, int unitid) {
		// One request of 24 registers fills all 48 bytes with six 8-byte readings.
		ByteBuffer bb = ByteBuffer.allocate(48);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4240, 24), 2, 48);
		return bb.array();
	}

	/**
	 * Raw values are divided by 100 with integer division. THDIn and the three THDU keys have no
	 * bytes in the buffer and are always 0.
	 */
	public static Hashtable<String,Integer> decodeTHD(byte[] data) {
		Hashtable<String,Integer> values = new Hashtable<String,Integer>();
		try {
			values.put("THDV1", toUnsigned(data, 0) / 100);
			values.put("THDV2", toUnsigned(data, 8) / 100);
			values.put("THDV3", toUnsigned(data, 16) / 100);
			values.put("THDI1", toUnsigned(data, 24) / 100);
			values.put("THDI2", toUnsigned(data, 32) / 100);
			values.put("THDI3", toUnsigned(data, 40) / 100);
			values.put("THDIn", 0);
			values.put("THDU12", 0);
			values.put("THDU23", 0);
			values.put("THDU31", 0);
		} catch (Exception ex) {
			return new Hashtable<String,Integer>();
		}
		return values;
	}

	/**
	 * Formats with 3 digits and 1 decimal after the same division by 100, so raw 5678 becomes 56,
	 * which prints as "5.6".
	 */
	public static Hashtable<String,String> displayTHD(byte[] data) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
			values.put("THDV1", toString(toUnsigned(data, 0) / 100, 3, 1));
			values.put("THDV2", toString(toUnsigned(data, 8) / 100, 3, 1));
			values.put("THDV3", toString(toUnsigned(data, 16) / 100, 3, 1));
			values.put("THDI1", toString(toUnsigned(data, 24) / 100, 3, 1));
			values.put("THDI2", toString(toUnsigned(data, 32) / 100, 3, 1));
			values.put("THDI3", toString(toUnsigned(data, 40) / 100, 3, 1));
			values.put("THDIn", "");
			values.put("THDU12", "");
			values.put("THDU23", "");
			values.put("THDU31", "");
		} catch (Exception ex) {
			return new Hashtable<String,String>();
		}
		return values;
	}

	public static byte[] readPartialEnergyPos(String ipaddr, int unitid) {
		// Eight registers give two 8-byte counters.
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4220, 8), 2, 16);
		return bb.array();
	}

	/**
	 * Counters are kept unscaled as long. longValue keeps only the low 64 bits, so a raw value of
	 * 2^63 or more comes out negative.
	 */
	public static Hashtable<String,Long> decodePartialEnergyPos(byte[] data) {
		Hashtable<String,Long> values = new Hashtable<String,Long>();
		try {
			values.put("Ea", toUnsignedLong(data, 0));
			values.put("Er", toUnsignedLong(data, 8));
		} catch (Exception ex) {
			return new Hashtable<String,Long>();
		}
		return values;
	}

	/**
	 * Shows the counters as plain decimal text, with no scaling or width limit.
	 */
	public static Hashtable<String,String> displayPartialEnergyPos(byte[] data) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
			values.put("Ea", Long.toString(toUnsignedLong(data, 0)));
			values.put("Er", Long.toString(toUnsignedLong(data, 8)));
		} catch (Exception ex) {
			return new Hashtable<String,String>();
		}
		return values;
	}

	public static byte[] readPartialEnergyNeg(String ipaddr, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4228, 8), 2, 16);
		return bb.array();
	}

	/**
	 * Es has no bytes in the buffer and is always 0.
	 */
	public static Hashtable<String,Long> decodePartialEnergyNeg(byte[] data) {
		Hashtable<String,Long> values = new Hashtable<String,Long>();
		try {
			values.put("Ea-", toUnsignedLong(data, 0));
			values.put("Er-", toUnsignedLong(data, 8));
			values.put("Es", 0L);
		} catch (Exception ex) {
			return new Hashtable<String,Long>();
		}
		return values;
	}

	public static Hashtable<String,String> displayPartialEnergyNeg(byte[] data) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
			values.put("Ea-", Long.toString(toUnsignedLong(data, 0)));
			values.put("Er-", Long.toString(toUnsignedLong(data, 8)));
			values.put("Es", "");
		} catch (Exception ex) {
			return new Hashtable<String,String>();
		}
		return values;
	}

	// Extra
	public static byte[] readAvgExt(String ipaddr, int unitid) {
		// The 48 bytes hold one P reading at offset 0, one Q reading at 8, then four current
		// readings at 16 to 40, taken from three requests whose start registers are not
		// contiguous.
		ByteBuffer bb = ByteBuffer.allocate(48);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4264, 4), 2, 8); // P
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4588, 4), 2, 8); // Q
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4552, 16), 2, 32); // Irms
		return bb.array();
	}

	public static Hashtable<String,Integer> decodeAvgExt(byte[] data) {
		Hashtable<String,Integer> values = new Hashtable<String,Integer>();
		try {
			// P is read unsigned, but Q is read signed because its sign chooses the key below.
			values.put("avgP+", toUnsigned(data, 0) / 10 / 1000);
			int q = toSigned(data, 8) / 10 / 1000;
			// Zero counts as positive. The negative side keeps its sign, so raw -50000 gives -5
			// under avgQ- and 0 under avgQ+.
			if (q >= 0) {
				values.put("avgQ+", q);
				values.put("avgQ-", 0);
			} else {
				values.put("avgQ+", 0);
				values.put("avgQ-", q);
			}
			values.put("avgI1", toSigned(data, 16));
			values.put("avgI2", toSigned(data, 24));
			values.put("avgI3", toSigned(data, 32));
			values.put("avgIn", toSigned(data, 40));
			// The keys from avgU12 to avgS have no bytes in the buffer and are always 0.
			values.put("avgU12", 0);
			values.put("avgU23", 0);
			values.put("avgU31", 0);
			values.put("avgV1", 0);
			values.put("avgV2", 0);
			values.put("avgV3", 0);
			values.put("avgF", 0);
			values.put("avgS", 0);
		} catch (Exception ex) {
			return new Hashtable<String,Integer>();
		}
		return values;
	}

	public static Hashtable<String,String> displayAvgExt(byte[] data) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
			values.put("avgP+", toString(toUnsigned(data, 0) / 10 / 1000, 4, 2));
			int q = toSigned(data, 8) / 10 / 1000;
			// The side that does not apply gets an empty string rather than "0".
			if (q >= 0) {
				values.put("avgQ+", toString(q, 4, 2));
				values.put("avgQ-", "");
			} else {
				values.put("avgQ+", "");
				values.put("avgQ-", toString(q, 4, 2));
			}
			values.put("avgI1", toString(toSigned(data, 16), 4, 3));
			values.put("avgI2", toString(toSigned(data, 24), 4, 3));
			values.put("avgI3", toString(toSigned(data, 32), 4, 3));
			values.put("avgIn", toString(toSigned(data, 40), 4, 3));
			values.put("avgU12", "");
			values.put("avgU23", "");
			values.put("avgU31", "");
			values.put("avgV1", "");
			values.put("avgV2", "");
			values.put("avgV3", "");
			values.put("avgF", "");
			values.put("avgS", "");
		} catch (Exception ex) {
			return new Hashtable<String,String>();
		}
		return values;
	}

	public static byte[] readMaxBase(String ipaddr, int unitid) {
		// Four 8-byte current readings come from one 16-register request.
		ByteBuffer bb = ByteBuffer.allocate(32);
		bb.put(user.modbusReadHoldingRegisters(ipaddr, unitid, 4572, 16), 2, 32); // Irms
		return bb.array();
	}

	public static Hashtable<String,Integer> decodeMaxBase(byte[] data) {
		Hashtable<String,Integer> values = new Hashtable<String,Integer>();
		try {
			values.put("maxI1", toSigned(data, 0));
			values.put("maxI2", toSigned(data, 8));
			values.put("maxI3", toSigned(data, 16));
			values.put("maxIn", toSigned(data, 24));
			// The P, Q and S maxima have no bytes in the buffer and are always 0.
			values.put("maxP+", 0);
			values.put("maxP-", 0);
			values.put("maxQ+", 0);
			values.put("maxQ-", 0);
			values.put("maxS", 0);
		} catch (Exception ex) {
			return new Hashtable<String,Integer>();
		}
		return values;
	}

	public static Hashtable<String,String> displayMaxBase(byte[] data) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
			values.put("maxI1", toString(toSigned(data, 0), 4, 3));
			values.put("maxI2", toString(toSigned(data, 8), 4, 3));
			values.put("maxI3", toString(toSigned(data, 16), 4, 3));
			values.put("maxIn", toString(toSigned(data, 24), 4, 3));
			values.put("maxP+", "");
			values.put("maxP-", "");
			values.put("maxQ+", "");
			values.put("maxQ-", "");
			values.put("maxS", "");
		} catch (Exception ex) {
			return new Hashtable<String,String>();
		}
		return values;
	}

	/**
	 * Reads 8 bytes at start as a big-endian unsigned number. intValue keeps only the low 32 bits,
	 * so a raw value of 2^31 or more comes out wrapped. A null from decodeInteger throws
	 * NullPointerException here.
	 */
	public static int toUnsigned(byte[] data, int start) {
		return decodeInteger(data, start, 8, false).intValue();
	}

	public static long toUnsignedLong(byte[] data, int start) {
		return decodeInteger(data, start, 8, false).longValue();
	}

	/**
	 * Reads 8 bytes as big-endian two's complement, so a set top bit gives a negative number, and
	 * intValue then keeps the low 32 bits.
	 */
	public static int toSigned(byte[] data, int start) {
		return decodeInteger(data, start, 8, true).intValue();
	}

	/**
	 * Shows val / 10^decimals cut to at most digits+1 characters, not rounded, with one more
	 * character allowed for a minus sign. With 4 and 2, raw 23056 gives "230.56", which is cut to
	 * "230.5". Raw 123456 gives "1234.56", with '.' at index 4, so the dot is dropped and "1234"
	 * is returned.
	 */
	private static String toString(long val, int digits, int decimals) {
		// log10(0) is negative infinity, which casts to Integer.MIN_VALUE, so zero passes this
		// check and is handled next.
		if ((int)Math.log10(Math.abs(val)) >= (digits+decimals)) {
			return "###";
		} else if (val == 0) {
			return "0";
		} else if (val > 0) {
			// The magnitude check keeps the quotient below 10^digits, so for the digit and decimal
			// counts used here Double.toString gives plain decimal form rather than exponent form.
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > (digits+1)) {
				if (s.charAt(digits) == '.') {
					return s.substring(0, digits);
				} else {
					return s.substring(0, digits+1);
				}
			} else {
				return s;
			}
		} else {
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > (digits+2)) {
				if (s.charAt(digits+1) == '.') {
					return s.substring(0, digits+1);
				} else {
					return s.substring(0, digits+2);
				}
			} else {
				return s;
			}
		}
	}

	/**
	 * Copies length bytes from start. Arrays.copyOfRange pads with zeros when the range runs past
	 * the end, so a short buffer yields readings from zero-filled bytes rather than an error.
	 * Start 0 with length 0 uses the whole array. A null array or a start beyond its end is caught
	 * and returns null.
	 */
	private static BigInteger decodeInteger(byte[] data, int start, int length, boolean signed) {
		try {
			byte[] arr = (((start == 0) && (length == 0)) ? data
					: Arrays.copyOfRange(data, start, start + length));
			if (signed) {
				return new BigInteger(arr);
			} else {
				return new BigInteger(1, arr);
			}
		} catch (Exception e) {
			return null;
		}
	}
}
