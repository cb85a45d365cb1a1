package plugins.wsmeasure;

import java.nio.ByteBuffer;
import java.util.Hashtable;

/*
 * Legrand EMS CX3 modules (model 62): the measures are those of the DPX3 map (see DPX3EMS); besides them
 * (input registers unless noted, unit id = module address on its gateway):
 *   0x5100  current harmonics of orders 2..15, phases 1..3 (42 registers, 0.1 %)
 *   0x5140  voltage harmonics of orders 2..15, phases 1..3 (42 registers, 0.1 %)
 *   0x6000  holding register: Modbus address of the status module linked to this module (0 = none); the breaker
 *           state of a module is read from its linked status module
 *   0x6100 + 4 * (input - 1)  pulse counter of an input (subaddress "3:<input>"): pulses (2), weight (units per
 *           pulse), unit (0 Wh, 1 kWh, 2 dm3, 3 m3)
 */
class EMS {

	// links found by discoveryLink: "<gateway> <module address>" -> link to the status module
	private static final Hashtable<String, LINK> links = new Hashtable<String, LINK>();

	/** -1 tripped, 0 open, 1 closed, null undefined, -2 no linked status module. */
	static Integer readBreakerState(String gateway, int address) {
		// The key format must match the one discoveryLink builds.
		LINK link = links.get(gateway + " " + address);
		if (link == null) {
			// -2 means discoveryLink never found a link or has removed it.
			return -2;
		}
		try {
			// The state comes from the linked status module's address, not the module's own.
			return DPX3EMS.readBreakerState(gateway, link.modbusAddressRight);
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads the link of a module (tries up to retries times); an unlinked or silent module loses its link. */
	static void discoveryLink(String gateway, int address, int retries) {
		String key = gateway + " " + address;
		for (int i = 0; i < retries; i++) {
			byte[] r = user.modbusReadHoldingRegisters(gateway, address, 0x6000, 1);
			// 4 bytes is 2 leading bytes plus one register. Any other reply counts as a failed
			// try.
			if (r != null && r.length == 4) {
				int right = ((r[2] & 0xff) << 8) | (r[3] & 0xff);
				// Modbus unit addresses are 1..247. 0 means no linked module.
				if (right > 0 && right < 248) {
					links.put(key, new LINK(key, address, gateway + " " + right, right));
				} else {
					links.remove(key);
				}
				// A valid reply ends the retries whether or not it names a link.
				return;
			}
		}
		// If every try fails, or retries is 0 or less, the link is dropped.
		links.remove(key);
	}

	static boolean isLinked(String gateway, int address) {
		return links.containsKey(gateway + " " + address);
	}

	static byte[] readVIF(String gatewayaddress, int address) {
		try {
			return DPX3EMS.readVIF(gatewayaddress, address);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	static Hashtable<String, Integer> decodeVIF(byte[] data) {
		return DPX3EMS.decodeVIF(data);
	}

	static byte[] readTHD(String gateway, int address) {
		return DPX3EMS.readTHD(gateway, address);
	}

	static Hashtable<String, Integer> decodeTHD(byte[] thd) {
		return DPX3EMS.decodeTHD(thd);
	}

	static boolean chechTHD(byte[] thd) {
		return DPX3EMS.chechTHD(thd);
	}

	static byte[] readEnergyPos(String gateway, int address, boolean reversed) {
		return DPX3EMS.readEnergyPos(gateway, address, reversed);
	}

	static Hashtable<String, Long> decodeEnergyPos(byte[] energypos) {
		return DPX3EMS.decodeEnergyPos(energypos);
	}

	static byte[] readEnergyNeg(String gateway, int address, boolean reversed) {
		return DPX3EMS.readEnergyNeg(gateway, address, reversed);
	}

	static Hashtable<String, Long> decodeEnergyNeg(byte[] energyneg) {
		return DPX3EMS.decodeEnergyNeg(energyneg);
	}

	static byte[] readHarmonicI(String gateway, int address) {
		return readRegisters(gateway, address, 0x5100, 42);
	}

	static byte[] readHarmonicV(String gateway, int address) {
		return readRegisters(gateway, address, 0x5140, 42);
	}

	/** Pulse counter of the input of subaddress "3:<input>": pulses, weight, unit (8 bytes); null on error. */
	static byte[] readTotalCounter(String gateway, int address, String subaddress) {
		try {
			// For example, subaddress "3:2" gives input 2, registers 0x6104..0x6107.
			int input = Integer.parseInt(subaddress.substring(2).trim());
			byte[] data = readRegisters(gateway, address, 0x6100 + 4 * (input - 1), 4);
			// readRegisters returns an empty array on error, which becomes null here.
			return data.length == 8 ? data : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Energy of a pulse counter [Wh]. */
	static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] energypos) {
		// Unit codes 0 (Wh) and 1 (kWh).
		return decodeCounter(energypos, 0, 1);
	}

	/** Volume of a pulse counter [dm3]. */
	static Hashtable<String, Long> decodeTotalM3Counter(byte[] energypos) {
		// Unit codes 2 (dm3) and 3 (m3, times 1000 gives dm3).
		return decodeCounter(energypos, 2, 3);
	}

	// unit: the counter's unit (base), unit + 1 (x 1000)
	private static Hashtable<String, Long> decodeCounter(byte[] data, int unit, int unitk) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		try {
			ByteBuffer bb = ByteBuffer.wrap(data);
			// For example, 1500 pulses with weight 2 and unit 1 give 1500 * 2 * 1000 = 3000000 Wh.
			long pulses = bb.getInt(0) & 0xffffffffL;
			int weight = bb.getShort(4) & 0xffff;
			int u = bb.getShort(6) & 0xffff;
			// Any other unit code leaves the table empty, e.g. a volume counter passed to the
			// energy decoder.
			if (u == unit) {
				values.put("Ea", pulses * weight);
			} else if (u == unitk) {
				values.put("Ea", pulses * weight * 1000L);
			}
		} catch (Exception e) {
			// Data shorter than 8 bytes throws IndexOutOfBoundsException and gives an empty table.
			values.clear();
		}
		return values;
	}

	// register data (without function code and byte count), empty on error
	private static byte[] readRegisters(String gateway, int address, int register, int count) {
		byte[] r = user.modbusReadInputRegisters(gateway, address, register, count);
		if (r == null || r.length != 2 + 2 * count) {
			return new byte[0];
		}
		// The 2 leading bytes are dropped, keeping only the register data.
		return ByteBuffer.allocate(2 * count).put(r, 2, 2 * count).array();
	}
}
