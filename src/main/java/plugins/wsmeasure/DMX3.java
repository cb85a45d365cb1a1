/*
 * Reads a metering device over Modbus, packs selected register values into compact byte arrays,
 * and turns those arrays into numeric tables and display strings. The current/voltage, power and
 * energy groups each follow one path. A read method drops the two leading bytes of each Modbus
 * reply and joins the register words. A decode method splits that array at fixed offsets into a
 * Hashtable of numbers, and a display method formats the same values as text. The arrays carry no
 * header, so decode and display tell layouts apart only by length, and their failures end in an
 * empty table rather than an exception.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Holds no fields; every method is static and works only on its arguments, the sensor cache lookup
 * and the Modbus calls.
 */
public class DMX3 {

	/**
	 * The length check of 3 takes the reply to be two leading bytes plus one byte of input bits,
	 * which is why only byte 2 is examined; the bit layout depends on the cached sensor's
	 * originalmodelid, and with no cache entry the second layout applies.
	 */
	public static Integer readBreakerState(String slaveid, int deviceid) {
		SensorCache sensor = Polling.searchSensorCache(slaveid, deviceid);
		byte[] response = user.modbusReadDiscreteInputs(slaveid, deviceid, 16384, 3);

		// returns -1 = tripped, 0 = open, 1 = closed, null = undefined
		if (response.length == 3) {
			// Example: byte 0x06 sets both the closed and open bits, matches no case and gives
			// null; 0x03 gives -1 because the trip bit is tested before the switch.
			if (sensor != null && sensor.originalmodelid == 191) {
				// bit 0 = trip, bit 1 = closed, bit 2 = open
				if ((response[2] & 0x01) != 0)
					return -1;
				switch (response[2] & 0x06) {
					case 0x02:
						return 1;
					case 0x04:
						return 0;
					default:
						return null;

				}
			}
			// bit 0 = open, bit 1 = closed, bit 2 = trip
			if ((response[2] & 0x04) != 0)
				return -1;
			// Example: 0x05 has bit 2 set and returns -1 before this switch; 0x01 is open (0) and
			// 0x03 is undefined (null).
			switch (response[2] & 0x03) {
				case 0x01:
					return 0;
				case 0x02:
					return 1;
				default:
					return null;
			}
		} else
			return null;
	}

	/**
	 * Builds a 26-byte array of 13 words (I1, I2, I3, In, six voltages, F, Ig, Id), or a 12-byte
	 * array of six words when the voltage or frequency reply has the wrong length; decodeVIF and
	 * displayVIF branch on exactly these two lengths.
	 */
	public static byte[] readVIF(String slaveid, int deviceid) {
		// After its two leading bytes this holds the word 0x8000, which toIntegerString renders as
		// an empty string.
		byte[] In = new byte[] { 0x00, 0x00, (byte) 0x80, 0x00 };

		// Each reply is taken to be two leading bytes followed by two bytes per register, so one
		// register gives 4 bytes and six give 14.
		byte[] I123 = user.modbusReadInputRegisters(slaveid, deviceid, 0x5000, 4);
		byte[] V123 = user.modbusReadInputRegisters(slaveid, deviceid, 0x5009, 6);
		byte[] FRQ = user.modbusReadInputRegisters(slaveid, deviceid, 0x5017, 1);
		byte[] Ig = user.modbusReadInputRegisters(slaveid, deviceid, 0x5004, 1);
		byte[] Id = user.modbusReadInputRegisters(slaveid, deviceid, 0x5005, 1);

		// if the response is incorrect replace it with the missing value marker
		if (Ig.length != 4)
			Ig = In;
		if (Id.length != 4)
			Id = In;

		if (V123.length == 14 && FRQ.length == 4) {
			// V123 and FRQ responses returned without exceptions
			ByteBuffer vif = ByteBuffer.allocate(26);
			// Offset 2 skips the leading bytes; the order of these puts fixes the offsets used by
			// decodeVIF and displayVIF.
			vif.put(I123, 2, 8);
			vif.put(V123, 2, 12);
			vif.put(FRQ, 2, 2);
			vif.put(Ig, 2, 2);
			vif.put(Id, 2, 2);
			return vif.array();
		} else {
			// V123 and FRQ responses returned with exceptions
			ByteBuffer vif = ByteBuffer.allocate(12);
			vif.put(I123, 2, 8);
			vif.put(Ig, 2, 2);
			vif.put(Id, 2, 2);
			return vif.array();

		}
	}

	/**
	 * Reads every word as unsigned, so values lie in 0 to 65535 and the 0x8000 marker decodes as
	 * 32768.
	 */
	public static Hashtable<String, Integer> decodeVIF(byte[] response) {
		Hashtable<String, Integer> result = new Hashtable<String, Integer>();
		try {
			result.put("I1", toInteger(response, 0));
			result.put("I2", toInteger(response, 2));
			result.put("I3", toInteger(response, 4));
			result.put("In", toInteger(response, 6));

			if (response.length == 26) {
				// V123 and FRQ responses returned without exceptions
				result.put("V1", toInteger(response, 8));
				result.put("V2", toInteger(response, 10));
				result.put("V3", toInteger(response, 12));
				result.put("U12", toInteger(response, 14));
				result.put("U31", toInteger(response, 16));
				result.put("U23", toInteger(response, 18));
				result.put("F", toInteger(response, 20));
				result.put("Ig", toInteger(response, 22));
				result.put("Id", toInteger(response, 24));
			} else {
				// V123 and FRQ responses returned with exceptions
				result.put("Ig", toInteger(response, 8));
				result.put("Id", toInteger(response, 10));
			}
			return result;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Uses the same layout as decodeVIF with precision 4; only F has scale 2, so a raw 5000 prints
	 * as 50.0.
	 */
	public static Hashtable<String, String> displayVIF(byte[] response) {
		Hashtable<String, String> result = new Hashtable<String, String>();

		try {
			result.put("I1", toIntegerString(response, 0, 4, 0, false));
			result.put("I2", toIntegerString(response, 2, 4, 0, false));
			result.put("I3", toIntegerString(response, 4, 4, 0, false));
			result.put("In", toIntegerString(response, 6, 4, 0, false));

			if (response.length == 26) {
				// V123 and FRQ responses returned without exceptions
				result.put("V1", toIntegerString(response, 8, 4, 0, false));
				result.put("V2", toIntegerString(response, 10, 4, 0, false));
				result.put("V3", toIntegerString(response, 12, 4, 0, false));
				result.put("U12", toIntegerString(response, 14, 4, 0, false));
				result.put("U31", toIntegerString(response, 16, 4, 0, false));
				result.put("U23", toIntegerString(response, 18, 4, 0, false));
				result.put("F", toIntegerString(response, 20, 4, 2, false));
				result.put("Ig", toIntegerString(response, 22, 4, 0, false));
				result.put("Id", toIntegerString(response, 24, 4, 0, false));
			} else {
				// V123 and FRQ responses returned with exceptions
				result.put("Ig", toIntegerString(response, 8, 4, 0, false));
				result.put("Id", toIntegerString(response, 10, 4, 0, false));
			}
			return result;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Packs the 16 words of both reads into 32 bytes in the order decodePower expects; any
	 * exception, such as a reply too short for a put, gives an empty array.
	 */
	public static byte[] readPower(String slaveid, int deviceid, boolean reversed) {
		ByteBuffer power = ByteBuffer.allocate(32);
		try {
			byte[] response = user.modbusReadInputRegisters(slaveid, deviceid, 0x5013, 4);
			// When reversed, only the first two words of this read (P and Q) are negated; S and PF
			// keep their sign.
			if (reversed) {
				for (int i = 2; i < 6; i += 2) {
					int value = -decodeInteger(response, i, 2, true).intValue();
					// The negated value is written back in sign-magnitude form, bit 15 as sign and
					// the rest as magnitude, matching how decodeInteger reads signed words: 0x0064
					// (100) becomes 0x80 0x64, which decodes as -100.
					response[i] = (byte) ((Math.abs(value) >>> 8) | (value < 0 ? 0x80 : 0));
					response[i + 1] = (byte) Math.abs(value);
				}
			}
			power.put(response, 2, 8);
			response = user.modbusReadInputRegisters(slaveid, deviceid, 0x5022, 12);
			if (reversed) {
				// Here the first six words (P1 to Q3) are negated, and the per-phase S and PF
				// words are left as read.
				for (int i = 2; i < 14; i += 2) {
					int value = -decodeInteger(response, i, 2, true).intValue();
					response[i] = (byte) ((Math.abs(value) >>> 8) | (value < 0 ? 0x80 : 0));
					response[i + 1] = (byte) Math.abs(value);
				}
			}
			power.put(response, 2, 24);
			return power.array();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Reads all 16 words as sign-magnitude values in the range -32767 to 32767.
	 */
	public static Hashtable<String, Integer> decodePower(byte[] response) {
		Hashtable<String, Integer> result = new Hashtable<String, Integer>();
		try {
			result.put("P", toIntegerSigned(response, 0));
			result.put("Q", toIntegerSigned(response, 2));
			result.put("S", toIntegerSigned(response, 4));
			result.put("PF", toIntegerSigned(response, 6));
			result.put("P1", toIntegerSigned(response, 8));
			result.put("P2", toIntegerSigned(response, 10));
			result.put("P3", toIntegerSigned(response, 12));
			result.put("Q1", toIntegerSigned(response, 14));
			result.put("Q2", toIntegerSigned(response, 16));
			result.put("Q3", toIntegerSigned(response, 18));
			result.put("S1", toIntegerSigned(response, 20));
			result.put("S2", toIntegerSigned(response, 22));
			result.put("S3", toIntegerSigned(response, 24));
			result.put("PF1", toIntegerSigned(response, 26));
			result.put("PF2", toIntegerSigned(response, 28));
			result.put("PF3", toIntegerSigned(response, 30));
			return result;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Goes through decodePower, so after a failed decode get returns null, unboxing it into
	 * toLongString throws, and the catch returns an empty table; PF values use scale 2, so a
	 * decoded 95 prints as 0.95.
	 */
	public static Hashtable<String, String> displayPower(byte[] response) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> power = decodePower(response);

			result.put("P", toLongString(power.get("P"), 4, 0, true));
			result.put("Q", toLongString(power.get("Q"), 4, 0, true));
			result.put("S", toLongString(power.get("S"), 4, 0, true));
			result.put("PF", toLongString(power.get("PF"), 4, 2, true));

			result.put("P1", toLongString(power.get("P1"), 4, 0, true));
			result.put("P2", toLongString(power.get("P2"), 4, 0, true));
			result.put("P3", toLongString(power.get("P3"), 4, 0, true));
			result.put("Q1", toLongString(power.get("Q1"), 4, 0, true));
			result.put("Q2", toLongString(power.get("Q2"), 4, 0, true));
			result.put("Q3", toLongString(power.get("Q3"), 4, 0, true));

			result.put("S1", toLongString(power.get("S1"), 4, 0, true));
			result.put("S2", toLongString(power.get("S2"), 4, 0, true));
			result.put("S3", toLongString(power.get("S3"), 4, 0, true));
			result.put("PF1", toLongString(power.get("PF1"), 4, 2, true));
			result.put("PF2", toLongString(power.get("PF2"), 4, 2, true));
			result.put("PF3", toLongString(power.get("PF3"), 4, 2, true));

			return result;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	private static int toLong(byte[] response, int offset) {
		return decodeInteger(response, offset, 4, false).intValue();
	}

	private static int toInteger(byte[] buffer, int offset) {
		return decodeInteger(buffer, offset, 2, false).intValue();
	}

	private static int toIntegerSigned(byte[] buffer, int offset) {
		return decodeInteger(buffer, offset, 2, true).intValue();
	}

	/**
	 * Decodes four bytes at offset and returns an empty string for the all-ones pattern
	 * (0x7FFFFFFF when signed, 0xFFFFFFFF when unsigned), otherwise the plain decimal number with
	 * no scaling.
	 */
	public static String toLongString(byte[] response, int offset, boolean signedValue) {

		long value = decodeInteger(response, offset, 4, signedValue).longValue();

		if ((response[offset] == (signedValue ? (byte) 0x7F : (byte) 0xFF)) && (response[offset + 1] == (byte) 0xFF) && (response[offset + 2] == (byte) 0xFF) && (response[offset + 3] == (byte) 0xFF))
			return "";
		else
			return java.lang.Long.toString(value);
	}

	/**
	 * Shortens rather than rounds: the Double text is cut to at most precision characters plus one
	 * for the point. Example with precision 4 and scale 0: 1234 becomes "1234.0", which is longer
	 * than 5, so the point at index 4 cuts it to "1234"; 123 gives "123.0", which fits and is kept
	 * whole; 12345 has log10 of 4 and prints "###".
	 */
	private static String toLongString(int value, int precesion, int scale, boolean signedValue) {
		// A zero value passes the overflow test below because log10(0) is negative infinity and
		// casts to the smallest int, so it reaches the "0" branch.
		if ((signedValue && value == 0x7FFFFFFF) || (!signedValue && value == 0xFFFFFFFF))
			return "-";
		else if (((int) Math.log10(Math.abs(value))) >= (precesion + scale))
			return "###";
		else if (value == 0)
			return "0";
		else if (value > 0) {
			String number = java.lang.Double.toString(value / Math.pow(10, scale));
			if (number.length() > (precesion + 1))
				return (number.charAt(precesion) == '.') ? number.substring(0, precesion) : number.substring(0, precesion + 1);
			else
				return number;
		} else {
			// Negative text carries a minus sign, so one more character is allowed: -1234 gives
			// "-1234.0" and is cut at the point to "-1234".
			String number = java.lang.Double.toString(value / Math.pow(10, scale));
			if (number.length() > (precesion + 2))
				return (number.charAt(precesion + 1) == '.') ? number.substring(0, precesion + 1) : number.substring(0, precesion + 2);
			else
				return number;
		}
	}

	/**
	 * Formats like the int overload of toLongString, but for one 2-byte word, with markers tested
	 * on the raw bytes before any arithmetic: 0x8000 gives an empty string, and 0xFFFF (unsigned)
	 * or 0x7FFF (signed) gives "-".
	 */
	private static String toIntegerString(byte[] response, int offset, int precesion, int scale, boolean signedValue) {
		int value = decodeInteger(response, offset, 2, signedValue).intValue();

		if (response[offset] == (byte) 0x80 && response[offset + 1] == 0x00) // missing
																				// value
			return "";
		else if (response[offset] == (signedValue ? (byte) 0x7F : (byte) 0xFF) && response[offset + 1] == (byte) 0xFF)
			return "-";
		else if (((int) Math.log10(Math.abs(value))) >= (precesion + scale))
			return "###";
		else if (value == 0)
			return "0";
		else if (value > 0) {
			String number = java.lang.Double.toString(value / Math.pow(10, scale));
			if (number.length() > (precesion + 1))
				return (number.charAt(precesion) == '.') ? number.substring(0, precesion) : number.substring(0, precesion + 1);
			else
				return number;
		} else {
			String number = java.lang.Double.toString(value / Math.pow(10, scale));
			if (number.length() > (precesion + 2))
				return (number.charAt(precesion + 1) == '.') ? number.substring(0, precesion + 1) : number.substring(0, precesion + 2);
			else
				return number;
		}
	}

	/**
	 * Uses the 0x5018/0x501C pair normally and 0x501A/0x501E when reversed, while readEnergyNeg
	 * uses the opposite pairs, so reversing swaps the two directions. A reply whose first byte is
	 * 0x84 yields the one-byte array {0x84}, and any exception yields an empty array.
	 */
	public static byte[] readEnergyPos(String slaveid, int deviceid, boolean reversed) {
		ByteBuffer energy = ByteBuffer.allocate(8);
		byte[] invalidValue = new byte[] { (byte) 0x84 };
		try {
			byte[] response = user.modbusReadInputRegisters(slaveid, deviceid, (reversed == false) ? 0x5018 : 0x501A, 2);
			// Only the first reply byte is checked; a reply shorter than six bytes makes the put
			// throw and ends in the empty array.
			if (response[0] == (byte) 0x84)
				return invalidValue;
			else
				energy.put(response, 2, 4);
			response = user.modbusReadInputRegisters(slaveid, deviceid, (reversed == false) ? 0x501C : 0x501E, 2);
			if (response[0] == (byte) 0x84)
				return invalidValue;
			else
				energy.put(response, 2, 4);
			return energy.array();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Reads two unsigned 4-byte values and multiplies each by 1000: bytes 00 00 04 D2 give 1234,
	 * stored as 1234000. The one-byte marker and the empty array have nothing at offset 4, so both
	 * decode to an empty table.
	 */
	public static Hashtable<String, Long> decodeEnergyPos(byte[] response) {
		Hashtable<String, Long> result = new Hashtable<String, Long>();
		try {
			result.put("Ea", (long) toLong(response, 0) * 1000L);
			result.put("Er", (long) toLong(response, 4) * 1000L);
			return result;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	/**
	 * An empty decoded table makes get return null, and unboxing it for Long.toString throws into
	 * the catch, so the display table is empty too.
	 */
	public static Hashtable<String, String> displayEnergyPos(byte[] response) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			Hashtable<String, Long> energy = decodeEnergyPos(response);
			result.put("Ea", Long.toString(energy.get("Ea")));
			result.put("Er", Long.toString(energy.get("Er")));
			return result;

		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Mirrors readEnergyPos with the register pairs swapped, including the 0x84 check and the
	 * empty array on an exception.
	 */
	public static byte[] readEnergyNeg(String slaveid, int deviceid, boolean reversed) {
		ByteBuffer energy = ByteBuffer.allocate(8);
		byte[] invalidValue = new byte[] { (byte) 0x84 };
		try {
			byte[] response = user.modbusReadInputRegisters(slaveid, deviceid, (reversed == false) ? 0x501A : 0x5018, 2);
			if (response[0] == (byte) 0x84)
				return invalidValue;
			else
				energy.put(response, 2, 4);
			response = user.modbusReadInputRegisters(slaveid, deviceid, (reversed == false) ? 0x501E : 0x501C, 2);
			if (response[0] == (byte) 0x84)
				return invalidValue;
			else
				energy.put(response, 2, 4);
			return energy.array();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Uses the same layout and scaling as decodeEnergyPos, under keys ending in a minus sign.
	 */
	public static Hashtable<String, Long> decodeEnergyNeg(byte[] buffer) {
		Hashtable<String, Long> result = new Hashtable<String, Long>();
		try {
			result.put("Ea-", (long) toLong(buffer, 0) * 1000L);
			result.put("Er-", (long) toLong(buffer, 4) * 1000L);
			return result;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	public static Hashtable<String, String> displayEnergyNeg(byte[] response) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			Hashtable<String, Long> energy = decodeEnergyNeg(response);
			result.put("Ea-", Long.toString(energy.get("Ea-")));
			result.put("Er-", Long.toString(energy.get("Er-")));
			return result;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Unsigned mode reads the bytes as a plain magnitude. Signed mode treats the top bit of the
	 * first byte as a sign over the remaining magnitude (sign-magnitude, not two's complement), so
	 * 0x80 0x64 is -100 and 0xFF 0x9C is -32668. Any exception returns null, which callers meet as
	 * a NullPointerException on intValue inside their own catch.
	 */
	private static BigInteger decodeInteger(byte[] buffer, int offset, int length, boolean signedValue) {
		try {
			// With offset and length both 0 the whole buffer is used without a copy; otherwise
			// copyOfRange pads a range running past the end with zeros but throws when offset lies
			// beyond the array's length.
			byte[] temp = (offset == 0 && length == 0) ? buffer : Arrays.copyOfRange(buffer, offset, offset + length);
			if (signedValue) {
				if ((temp[0] & (byte) 0x80) != 0) {
					// When a copy was made, clearing the sign bit here leaves the caller's array
					// as read.
					temp[0] &= 0x7F; // negative
					return new BigInteger(-1, temp);
				} else // positive
					return new BigInteger(temp);
			} else
				return new BigInteger(1, temp);
		} catch (Exception e) {
			return null;
		}
	}
}
