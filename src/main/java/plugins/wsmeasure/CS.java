package plugins.wsmeasure;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/*
 * Green'Up charging station requests: Modbus holding registers of the station (unit id = sensor address, on the
 * sensor's gateway). A station has one or two sides, one sensor each (side 2 when the sensor's interfaceaddress is 2,
 * else side 1); the registers of a side start at side * 0x100 (B). 32 bit values: high word first.
 *   0x0000-0x0001  station clock, seconds since 1970-01-01 UTC (written by syncClock)
 *   B+0   state: bit 0 power on, bit 1 green-up mode (charges managed by the controller)
 *   B+1   rated current [mA]
 *   B+2   charge status: 0 idle, 1 available, 2 wait, 3 charge, 4 error
 *   B+3   charge flags: bit 0 vehicle charge request, bit 1 EV plug in use, bit 2 DOM plug in use, bit 3 errors
 *   B+4   instant current [mA], B+5 average current [mA], B+6 peak current [mA]
 *   B+7   charge time [s] (2 registers), B+9 waiting time [s] (2 registers)
 *   B+11  charge level (0 full current, 1 first reduction, 2 second reduction), read/write
 *   B+12  priority mode (1 priority), written
 *   B+13  first reduction [%], B+14 second reduction [%], written
 *   B+15  EV charge authorization, B+16 DOM charge authorization (1 granted, 0 denied), written
 *   B+17  user id of the charge, 8 ASCII characters (4 registers, NUL padded)
 *   B+21  charge properties, bits in the order of PROPERTIES
 *   B+32  statistics: number of charges (2), average current [mA], peak current [mA], charge time [s] (2), waiting time [s] (2)
 *   B+48  last charge of the history: id (2), plug (0 EV, 1 DOM), user id (4), plug-in time (2) and plug-out time (2)
 *         [s since 1970], average current [mA], peak current [mA], charge time [s] (2), waiting time [s] (2), properties
 * A read that fails throws (the controller flags the sensor); a write returns false.
 */
class CS {

	private static final String[] STATUS = { "idle", "available", "wait", "charge", "error" };
	private static final String[] PROPERTIES = { "3p", "powerfail", "rechwerror", "fatalhwerror", "evlockerror", "evdisconnect",
			"evchgcurrlimit", "evcpfail", "evoverheat", "domlockerror", "domchgcurrlimit", "domoverheat", "other" };

	static int sensorToSideNumber(SensorCache sensor) {
		// Any interfaceaddress other than 2 selects side 1.
		return (sensor.interfaceaddress == 2) ? 2 : 1;
	}

	static Hashtable<String, String> readStationState(SensorCache sensor) {
		int state = read(sensor, 0, 1)[0];
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("power", (state & 1) != 0 ? "1" : "0");
		values.put("mode", (state & 2) != 0 ? "1" : "0");
		return values;
	}

	static int readRatedCurrent(SensorCache sensor) {
		return read(sensor, 1, 1)[0];
	}

	/** Charge status, plug, request and currents of a side; verbose: the reading goes to the message log too. */
	static Hashtable<String, String> readStationCharge(SensorCache sensor, boolean verbose) {
		// Nine registers from B+2: status, flags, instant, average and peak current, then charge
		// and waiting time (2 each).
		int[] r = read(sensor, 2, 9);
		Hashtable<String, String> values = new Hashtable<String, String>();
		// read() values are unsigned, so only codes above 4 fall back to "error".
		values.put("status", r[0] < STATUS.length ? STATUS[r[0]] : "error");
		values.put("chgreq", (r[1] & 1) != 0 ? "true" : "false");
		// If both plug bits are set, EV wins. If neither is set, plug is empty.
		values.put("plug", (r[1] & 2) != 0 ? "ev" : (r[1] & 4) != 0 ? "dom" : "");
		values.put("errors", (r[1] & 8) != 0 ? "1" : "0");
		values.put("instcurrent", Integer.toString(r[2]));
		values.put("avgcurrent", Integer.toString(r[3]));
		values.put("peakcurrent", Integer.toString(r[4]));
		values.put("chgtime", Long.toString(long32(r, 5)));
		values.put("waitingtime", Long.toString(long32(r, 7)));
		if (verbose) user.messageLog("CS: STATION CHARGE [" + sensor.sensorid + "] " + values);
		return values;
	}

	static int readChargeLevel(SensorCache sensor) {
		return read(sensor, 11, 1)[0];
	}

	static boolean writeChargeLevel(SensorCache sensor, int level) {
		// A level outside 0..2 returns false without writing.
		return level >= 0 && level <= 2 && write(sensor, 11, level);
	}

	static boolean writeMode(SensorCache sensor, boolean priority) {
		return write(sensor, 12, priority ? 1 : 0);
	}

	static boolean writeCurrentLevels(SensorCache sensor, int reduction1, int reduction2) {
		// A single multiple-register write sets B+13 and B+14 together.
		return write(sensor, 13, reduction1, reduction2);
	}

	static boolean writeChargeAuthorization(SensorCache sensor, boolean ev, boolean granted) {
		return write(sensor, ev ? 15 : 16, granted ? 1 : 0);
	}

	static Hashtable<String, String> readChargeProperties(SensorCache sensor) {
		// Five registers from B+17: four of user id, then the properties at B+21.
		int[] r = read(sensor, 17, 5);
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("userid", text(r, 0, 4));
		properties(values, r[4]);
		return values;
	}

	static Hashtable<String, String> readChargeStat(SensorCache sensor) {
		int[] r = read(sensor, 32, 8);
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("numcharges", Long.toString(long32(r, 0)));
		values.put("avgcurrent", Integer.toString(r[2]));
		values.put("peakcurrent", Integer.toString(r[3]));
		values.put("chgtime", Long.toString(long32(r, 4)));
		values.put("waittime", Long.toString(long32(r, 6)));
		return values;
	}

	static long readChargeHistId(SensorCache sensor) {
		// Only the 2 id registers are read, far fewer than the 18 of the full history record.
		return long32(read(sensor, 48, 2), 0);
	}

	static Hashtable<String, String> readChargeHistData(SensorCache sensor) {
		int[] r = read(sensor, 48, 18);
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("chargeid", Long.toString(long32(r, 0)));
		// Any non-zero plug value reads as "dom".
		values.put("plug", r[2] == 0 ? "ev" : "dom");
		values.put("userid", text(r, 3, 4));
		// The station gives seconds. They are stored as milliseconds.
		values.put("intime", Long.toString(long32(r, 7) * 1000L));
		values.put("outtime", Long.toString(long32(r, 9) * 1000L));
		values.put("avgcurrent", Integer.toString(r[11]));
		values.put("peakcurrent", Integer.toString(r[12]));
		values.put("chgtime", Long.toString(long32(r, 13)));
		values.put("waittime", Long.toString(long32(r, 15)));
		properties(values, r[17]);
		return values;
	}

	/** Sets the station clock to now. */
	static void syncClock(SensorCache sensor) {
		long t = System.currentTimeMillis() / 1000L;
		// Only the low 32 bits are sent, high word first. For example, t = 0x12345678 gives 12 34
		// 56 78.
		byte[] data = { (byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t };
		// Register 0 is absolute, not side-relative, so both sides' sensors write the same clock.
		byte[] r = user.modbusWriteMultipleRegisters(sensor.gatewayaddress, sensor.address, 0, data);
		if (r == null) {
			user.errorLog("CS: CLOCK WRITE ERROR [" + sensor.sensorid + "]");
		}
	}

	// registers of the sensor's side (offset from its base), unsigned
	private static int[] read(SensorCache sensor, int offset, int count) {
		byte[] r = user.modbusReadHoldingRegisters(sensor.gatewayaddress, sensor.address, sensorToSideNumber(sensor) * 0x100 + offset, count);
		// A reply holds 2 leading bytes plus 2 per register. Any other length throws, so callers
		// never get partial data.
		if (r == null || r.length != 2 + 2 * count) {
			throw new IllegalStateException("CS: READ ERROR [" + sensor.sensorid + "]");
		}
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			// Each register is big-endian and unsigned, 0..65535.
			values[i] = ((r[2 + 2 * i] & 0xff) << 8) | (r[3 + 2 * i] & 0xff);
		}
		return values;
	}

	private static boolean write(SensorCache sensor, int offset, int... values) {
		byte[] data = new byte[2 * values.length];
		for (int i = 0; i < values.length; i++) {
			// Values are truncated to 16 bits, high byte first.
			data[2 * i] = (byte) (values[i] >> 8);
			data[2 * i + 1] = (byte) values[i];
		}
		int address = sensorToSideNumber(sensor) * 0x100 + offset;
		// One value uses write single register. Several values use write multiple registers.
		byte[] r = (values.length == 1) ? user.modbusWriteSingleRegister(sensor.gatewayaddress, sensor.address, address, data)
				: user.modbusWriteMultipleRegisters(sensor.gatewayaddress, sensor.address, address, data);
		return r != null;
	}

	private static long long32(int[] r, int i) {
		// Registers are unsigned, so the OR cannot sign-extend. For example, 0x0001 and 0x86A0
		// give 100000.
		return ((long) r[i] << 16) | r[i + 1];
	}

	private static String text(int[] r, int i, int count) {
		byte[] b = new byte[2 * count];
		for (int k = 0; k < count; k++) {
			b[2 * k] = (byte) (r[i + k] >> 8);
			b[2 * k + 1] = (byte) r[i + k];
		}
		// NUL padding is dropped and spaces trimmed. Bytes above 127 decode as the replacement
		// character.
		return new String(b, StandardCharsets.US_ASCII).replace("\0", "").trim();
	}

	private static void properties(Hashtable<String, String> values, int bits) {
		for (int i = 0; i < PROPERTIES.length; i++) {
			// Bit i maps to PROPERTIES[i], from bit 0 "3p" to bit 12 "other". Bits 13..15 are
			// ignored.
			values.put(PROPERTIES[i], (bits & (1 << i)) != 0 ? "1" : "0");
		}
	}
}
