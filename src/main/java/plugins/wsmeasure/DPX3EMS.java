package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class DPX3EMS
{

	/**
	 * 0x4000 Condizione interruttore: 0=su OPEN; 1=su CLOSE; -1 su TRANSIZIONE
	 */
	public static Integer readBreakerState(String gateway, int unitid)
	{
		// The reply must be 3 bytes: two leading bytes, then one data byte holding the three
		// inputs from 0x4000. Modbus packs inputs low bit first, so 0x01 is 0x4000, 0x02 is 0x4001
		// and 0x04 is 0x4002.
		byte[] r = user.modbusReadDiscreteInputs(gateway, unitid, 0x4000, 3);
		if (r.length == 3)
		{
			// The 0x04 input overrides the other two: whenever it is set, the result is -1.
			if ((r[2] & 0x04) != 0)
			{
				return -1;
			}
			else
			{
				switch (r[2] & 0x03)
				{
				case 0x01:
					return 0;

				case 0x02:
					return 1;

				// A result of null means both or neither of the two low inputs is set, or the
				// reply had some other length.
				default:
					return null;
				}
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * • 0x5000, 20480 Dec I1RMS primary side A +1000
	 * • 0x5001, 20481 Dec I2RMS primary side A +1000
	 * • 0x5002, 20482 Dec I3RMS primary side A +1000
	 * • 0x5003, 20483 Dec INRMS primary side A +1000
	 * • 0x5004, 20484 Dec IGRMS primary side A +1000
	 * • 0x5005, 20485 Dec IDRMS primary side A +1000
	 * • 0x5006, 20486 Dec IAVGRMS primary side A +1000
	 * • 0x5007, 20487 Dec ITRMS primary Side A +1000
	 * • 0x500C, 20492 Dec V1RMS secondary side V +100
	 * • 0x500D, 20493 Dec V2RMS secondary side V +100
	 * • 0x500E, 20494 Dec V3RMS secondary side V +100
	 * • 0x5011, 20497 Dec U12RMS secondary side V +100
	 * • 0x5012, 20498 Dec U23RMS secondary side V +100
	 * • 0x5013, 20499 Dec U31RMS secondary side V +100
	 * • 0x5014, 20500 Dec VNRMS secondary side V +100
	 * • 0x5015, 20501 Dec VTRMS secondary side V +100
	 * • 0x5041, 20545 Dec IULL primary side A 1
	 */
	public static byte[] readVIF(String gateway, int unitid)
	{
		byte[] np;
		byte[] i, in, v, u, f, ig, id;
		ByteBuffer d;

		// placeholder for a missing register: 0x8000 is shown as empty
		np = new byte[4];
		// Only bytes 2 and 3 are copied, so the marker is 0x80 0x00. toIntegerString shows it as
		// "", while decodeVIF reads it as 32768.
		np[2] = (byte) 0x80;

		i = user.modbusReadInputRegisters(gateway, unitid, 0x5000, 3);
		in = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 1);
		v = user.modbusReadInputRegisters(gateway, unitid, 0x500C, 3);
		u = user.modbusReadInputRegisters(gateway, unitid, 0x5011, 3);
		f = user.modbusReadInputRegisters(gateway, unitid, 0x5031, 1);
		ig = user.modbusReadInputRegisters(gateway, unitid, 0x5004, 1);
		id = user.modbusReadInputRegisters(gateway, unitid, 0x5005, 1);

		if (ig.length != 4)
		{
			ig = np;
		}
		if (id.length != 4)
		{
			id = np;
		}

		// Replies carry two leading bytes, so one register is 4 bytes and three registers are 8.
		// decodeVIF and displayVIF tell the three layouts apart only by their sizes (26, 12, 10).
		// Keep the sizes unique and keep the put order matched to their offsets.
		if (in.length == 4 && v.length == 8 && u.length == 8 && f.length == 4)
		{
			// Voltages and frequency are kept only if all of them were read. If any one fails, the
			// result drops to the 12 byte layout.
			d = ByteBuffer.allocate(26);
			d.put(i, 2, 6);
			d.put(in, 2, 2);
			d.put(v, 2, 6);
			d.put(u, 2, 6);
			// Frequency from 0x5031 goes after the line voltages, at offset 20.
			d.put(f, 2, 2);
			d.put(ig, 2, 2);
			d.put(id, 2, 2);
			return d.array();
		}
		else if (in.length == 4)
		{
			d = ByteBuffer.allocate(12);
			d.put(i, 2, 6);
			d.put(in, 2, 2);
			d.put(ig, 2, 2);
			d.put(id, 2, 2);
			return d.array();
		}

		d = ByteBuffer.allocate(10);
		d.put(i, 2, 6);
		d.put(ig, 2, 2);
		d.put(id, 2, 2);
		return d.array();
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5
	 *
	 * I1 I2 I3 In Ig Id
	 *
	 * @return I1 IL1 Corrente di linea N1 10 A
	 * @return I2 IL2 Corrente di linea N2 10 A
	 * @return I3 IL3 Corrente di linea N3 10 A
	 * @return In IN Corrente di linea Neutro 10 A
	 * @return Ig Ig Corrente di dispersione a terra 1000 A
	 * @return Id Id Corrente differenziale 1000 A
	 */
	public static Hashtable<String, Integer> decodeVIF(byte[] d)
	{
		Hashtable<String, Integer> h;

		h = new Hashtable<String, Integer>();
		try
		{

			// Any other length gives an empty map.
			switch (d.length)
			{
			case 10:
				h.put("I1", toInteger(d, 0));
				h.put("I2", toInteger(d, 2));
				h.put("I3", toInteger(d, 4));
				h.put("Ig", toInteger(d, 6));
				h.put("Id", toInteger(d, 8));
				break;
			case 12:
				h.put("I1", toInteger(d, 0));
				h.put("I2", toInteger(d, 2));
				h.put("I3", toInteger(d, 4));
				h.put("In", toInteger(d, 6));
				h.put("Ig", toInteger(d, 8));
				h.put("Id", toInteger(d, 10));
				break;
			case 26:
				h.put("I1", toInteger(d, 0));
				h.put("I2", toInteger(d, 2));
				h.put("I3", toInteger(d, 4));
				h.put("In", toInteger(d, 6));
				h.put("V1", toInteger(d, 8));
				h.put("V2", toInteger(d, 10));
				h.put("V3", toInteger(d, 12));
				h.put("U12", toInteger(d, 14));
				h.put("U23", toInteger(d, 16));
				h.put("U31", toInteger(d, 18));
				h.put("F", toInteger(d, 20));
				h.put("Ig", toInteger(d, 22));
				h.put("Id", toInteger(d, 24));
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			return new Hashtable<String, Integer>();
		}

		return h;
	}

	/**
	 * • 0x5000, 20480 Dec I1RMS primary side A +1000
	 * • 0x5001, 20481 Dec I2RMS primary side A +1000
	 * • 0x5002, 20482 Dec I3RMS primary side A +1000
	 * • 0x5003, 20483 Dec INRMS primary side A +1000
	 * • 0x5004, 20484 Dec IGRMS primary side A +1000
	 * • 0x5005, 20485 Dec IDRMS primary side A +1000
	 * • 0x5006, 20486 Dec IAVGRMS primary side A +1000
	 * • 0x5007, 20487 Dec ITRMS primary Side A +1000
	 * • 0x500C, 20492 Dec V1RMS secondary side V +100
	 * • 0x500D, 20493 Dec V2RMS secondary side V +100
	 * • 0x500E, 20494 Dec V3RMS secondary side V +100
	 * • 0x5011, 20497 Dec U12RMS secondary side V +100
	 * • 0x5012, 20498 Dec U23RMS secondary side V +100
	 * • 0x5013, 20499 Dec U31RMS secondary side V +100
	 * • 0x5014, 20500 Dec VNRMS secondary side V +100
	 * • 0x5015, 20501 Dec VTRMS secondary side V +100
	 * • 0x5041, 20545 Dec IULL primary side A 1
	 *
	 * Byte sequence: 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25
	 *
	 * I1 I2 I3 In V1 V2 V3 U12 U23 U31 F Ig Id
	 *
	 * @return I1 IL1 Corrente di linea N1 10 A
	 * @return I2 IL2 Corrente di linea N2 10 A
	 * @return I3 IL3 Corrente di linea N3 10 A
	 * @return In IN Corrente di linea Neutro 10 A
	 * @return V1 VL1 Tensione di fase N1 0,1 V
	 * @return V2 VL2 Tensione di fase N2 0,1 V
	 * @return V3 VL3 Tensione di fase N3 0,1 V
	 * @return U12 U12 Tensione di linea N1-N2 0,1 V
	 * @return U31 U31 Tensione di linea N3-N1 0,1 V
	 * @return U23 U23 Tensione di linea N2-N3 0,1 V
	 * @return F F Frequenza di rete 0,01 Hz
	 * @return Ig Ig Corrente di dispersione a terra 1000 A
	 * @return Id Id Corrente differenziale 1000 A
	 */
	public static Hashtable<String, String> displayVIF(byte[] d)
	{
		Hashtable<String, String> h;

		h = new Hashtable<String, String>();
		try
		{

			switch (d.length)
			{
			case 10:
				h.put("I1", toIntegerString(d, 0, 4, 0, false));
				h.put("I2", toIntegerString(d, 2, 4, 0, false));
				h.put("I3", toIntegerString(d, 4, 4, 0, false));
				// Ig and Id are decoded as sign-magnitude, so a set top bit is shown as a minus
				// sign.
				h.put("Ig", toIntegerString(d, 6, 4, 0, true));
				h.put("Id", toIntegerString(d, 8, 4, 0, true));
				break;
			case 12:
				h.put("I1", toIntegerString(d, 0, 4, 0, false));
				h.put("I2", toIntegerString(d, 2, 4, 0, false));
				h.put("I3", toIntegerString(d, 4, 4, 0, false));
				h.put("In", toIntegerString(d, 6, 4, 0, false));
				h.put("Ig", toIntegerString(d, 8, 4, 0, true));
				h.put("Id", toIntegerString(d, 10, 4, 0, true));
				break;
			case 26:
				h.put("I1", toIntegerString(d, 0, 4, 0, false));
				h.put("I2", toIntegerString(d, 2, 4, 0, false));
				h.put("I3", toIntegerString(d, 4, 4, 0, false));
				h.put("In", toIntegerString(d, 6, 4, 0, false));
				h.put("V1", toIntegerString(d, 8, 4, 0, false));
				h.put("V2", toIntegerString(d, 10, 4, 0, false));
				h.put("V3", toIntegerString(d, 12, 4, 0, false));
				h.put("U12", toIntegerString(d, 14, 4, 0, false));
				h.put("U23", toIntegerString(d, 16, 4, 0, false));
				h.put("U31", toIntegerString(d, 18, 4, 0, false));
				// Frequency has two decimals: raw 5000 shows as "50.0" and raw 4998 as "49.98".
				h.put("F", toIntegerString(d, 20, 4, 2, false));
				h.put("Ig", toIntegerString(d, 22, 4, 0, true));
				h.put("Id", toIntegerString(d, 24, 4, 0, true));
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			return new Hashtable<String, String>();
		}

		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5
	 *
	 * P Q PF
	 *
	 * @return P AP Potenza attiva trifase 0,1 W
	 * @return Q RP Potenza reattiva trifase 0,1 VAR
	 * @return PF PF Fattore di potenza trifase 0,1 %
	 */
	public static byte[] readPower(String gateway, int unitid, boolean reverse)
	{
		ByteBuffer d;
		byte[] b;

		d = ByteBuffer.allocate(6);
		try
		{
			b = user.modbusReadInputRegisters(gateway, unitid, 0x502A, 2);
			if (reverse)
			{
				for (int i = 2; i < 6; i += 2)
				{
					// This negates P and Q in the raw buffer but keeps the sign-magnitude form.
					// 0x00 0x64 (100) becomes 0x80 0x64, and 0x80 0x64 becomes 0x00 0x64. PF from
					// 0x502F is left unchanged.
					int v = -decodeInteger(b, i, 2, true).intValue();
					int m = Math.abs(v);
					b[i] = (byte) ((m >>> 8) | (v < 0 ? 0x80 : 0));
					b[i + 1] = (byte) m;
				}
			}

			d.put(b, 2, 4);
			b = user.modbusReadInputRegisters(gateway, unitid, 0x502F, 1);
			d.put(b, 2, 2);

			return d.array();
		}
		catch (Exception ex)
		{
			// Any failed read gives an empty array, which the decoders turn into an empty map.
			return new byte[0];
		}
	}

	public static Hashtable<String, Integer> decodePower(byte[] d)
	{
		Hashtable<String, Integer> h;

		h = new Hashtable<String, Integer>();
		try
		{
			h.put("P", toIntegerSigned(d, 0));
			h.put("Q", toIntegerSigned(d, 2));
			h.put("PF", toIntegerSigned(d, 4));
		}
		catch (Exception e)
		{
			return new Hashtable<String, Integer>();
		}
		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5
	 *
	 * P Q PF
	 *
	 * @return P AP Potenza attiva trifase 0,1 W
	 * @return Q RP Potenza reattiva trifase 0,1 VAR
	 * @return PF PF Fattore di potenza trifase 0,1 %
	 */
	public static Hashtable<String, String> displayPower(byte[] d)
	{
		Hashtable<String, String> h;

		h = new Hashtable<String, String>();
		try
		{
			Hashtable<String, Integer> power = decodePower(d);
			// PF has two decimals: raw 985 shows as "9.85".
			h.put("P", toLongString(power.get("P").intValue(), 4, 0, true));
			h.put("Q", toLongString(power.get("Q").intValue(), 4, 0, true));
			h.put("PF", toLongString(power.get("PF").intValue(), 4, 2, true));
		}
		catch (Exception e)
		{
			return new Hashtable<String, String>();
		}

		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19
	 *
	 * THDI1 THDI2 THDI3 THDIn THDV1 THDV2 THDV3 THDU12 THDU31 THDU23
	 *
	 * @return true if any line-to-line voltage THD (THDU12, THDU31, THDU23) is at least 80
	 */
	public static boolean chechTHD(byte[] d)
	{
		try
		{
			// This compares the raw register values, before decodeTHD multiplies them by 10. A
			// short or empty array gives false.
			return toInteger(d, 14) >= 80 || toInteger(d, 16) >= 80 || toInteger(d, 18) >= 80;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static byte[] readTHD(String gateway, int unitid)
	{
		ByteBuffer d;
		byte[] b;

		d = ByteBuffer.allocate(20);
		try
		{
			b = user.modbusReadInputRegisters(gateway, unitid, 0x5020, 10);
			// The reply must be at least 22 bytes; a shorter one throws here and the empty array
			// is returned.
			return d.put(b, 2, 20).array();
		}
		catch (Exception ex)
		{
			return new byte[0];
		}
	}

	public static Hashtable<String, Integer> decodeTHD(byte[] d)
	{
		Hashtable<String, Integer> h;

		h = new Hashtable<String, Integer>();
		try
		{
			// Each raw count is multiplied by 10, so raw 12 becomes 120. displayTHD shows the
			// unscaled value instead.
			h.put("THDI1", toInteger(d, 0) * 10);
			h.put("THDI2", toInteger(d, 2) * 10);
			h.put("THDI3", toInteger(d, 4) * 10);
			h.put("THDIn", toInteger(d, 6) * 10);
			h.put("THDV1", toInteger(d, 8) * 10);
			h.put("THDV2", toInteger(d, 10) * 10);
			h.put("THDV3", toInteger(d, 12) * 10);
			h.put("THDU12", toInteger(d, 14) * 10);
			h.put("THDU31", toInteger(d, 16) * 10);
			h.put("THDU23", toInteger(d, 18) * 10);
		}
		catch (Exception e)
		{
			return new Hashtable<String, Integer>();
		}

		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19
	 *
	 * THDI1 THDI2 THDI3 THDIn THDV1 THDV2 THDV3 THDU12 THDU31 THDU23
	 *
	 * @return THDI1 THD-IL1% Distorsione % di corrente di linea N1 10 %
	 * @return THDI2 THD-IL2% Distorsione % di corrente di linea N2 10 %
	 * @return THDI3 THD-IL3% Distorsione % di corrente di linea N3 10 %
	 * @return THDIn THD-IN% Distorsione % di corrente di linea Neutro 10 %
	 * @return THDV1 THD-VL1% Distorsione % di tensione di fase N1 10 %
	 * @return THDV2 THD-VL2% Distorsione % di tensione di fase N2 10 %
	 * @return THDV3 THD-VL3% Distorsione % di tensione di fase N3 10 %
	 * @return THDU12 THD-U12% Distorsione % di tensione di linea N1-N2 10 %
	 * @return THDU31 THD-U31% Distorsione % di tensione di linea N3-N1 10 %
	 * @return THDU23 THD-U23% Distorsione % di tensione di linea N2-N3 10 %
	 */
	public static Hashtable<String, String> displayTHD(byte[] d)
	{
		Hashtable<String, String> h;

		h = new Hashtable<String, String>();
		try
		{
			h.put("THDI1", toIntegerString(d, 0, 3, 0, true));
			h.put("THDI2", toIntegerString(d, 2, 3, 0, true));
			h.put("THDI3", toIntegerString(d, 4, 3, 0, true));
			h.put("THDIn", toIntegerString(d, 6, 3, 0, true));
			h.put("THDV1", toIntegerString(d, 8, 3, 0, true));
			h.put("THDV2", toIntegerString(d, 10, 3, 0, true));
			h.put("THDV3", toIntegerString(d, 12, 3, 0, true));
			h.put("THDU12", toIntegerString(d, 14, 3, 0, true));
			h.put("THDU31", toIntegerString(d, 16, 3, 0, true));
			h.put("THDU23", toIntegerString(d, 18, 3, 0, true));
		}
		catch (Exception e)
		{
			return new Hashtable<String, String>();
		}

		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7
	 *
	 * Ea Er
	 *
	 * @return Ea Wp Energia attiva positiva 1 WhP
	 * @return Er varP Energia reattiva positiva 1 varhP
	 */
	public static byte[] readEnergyPos(String gateway, int unitid, boolean reverse)
	{
		byte[] b;
		ByteBuffer d;

		d = ByteBuffer.allocate(8);
		try
		{
			// reverse swaps these addresses with the ones in readEnergyNeg, so the positive and
			// negative counters trade places.
			b = user.modbusReadInputRegisters(gateway, unitid, reverse ? 0x5036 : 0x5034, 2);
			d.put(b, 2, 4);

			b = user.modbusReadInputRegisters(gateway, unitid, reverse ? 0x503C : 0x503A, 2);
			d.put(b, 2, 4);

			return d.array();
		}
		catch (Exception e)
		{
			return new byte[0];
		}
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7
	 *
	 * Ea Er
	 *
	 * @return Ea Wp Energia attiva positiva 1 WhP
	 * @return Er varP Energia reattiva positiva 1 varhP
	 */
	public static Hashtable<String, Long> decodeEnergyPos(byte[] d)
	{
		Hashtable<String, Long> h;

		h = new Hashtable<String, Long>();
		try
		{
			// Each count is multiplied by 1000, so raw 5 becomes 5000.
			h.put("Ea", toLong(d, 0) * 1000L);
			h.put("Er", toLong(d, 4) * 1000L);
		}
		catch (Exception e)
		{
			return new Hashtable<String, Long>();
		}

		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7
	 *
	 * Ea Er
	 *
	 * @return Ea Wp Energia attiva positiva 1 WhP
	 * @return Er varP Energia reattiva positiva 1 varhP
	 */
	public static Hashtable<String, String> displayEnergyPos(byte[] d)
	{
		Hashtable<String, String> h;

		h = new Hashtable<String, String>();
		try
		{
			Hashtable<String, Long> power = decodeEnergyPos(d);

			h.put("Ea", Long.toString(power.get("Ea")));
			h.put("Er", Long.toString(power.get("Er")));
		}
		catch (Exception e)
		{
			return new Hashtable<String, String>();
		}

		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7
	 *
	 * Ea- Er-
	 *
	 * @return Ea- Energia attiva negativa 1 Wh
	 * @return Er- Energia reattiva negativa 1 varh
	 */
	public static byte[] readEnergyNeg(String gateway, int unitid, boolean reverse)
	{
		byte[] b;
		ByteBuffer d;

		d = ByteBuffer.allocate(8);
		try
		{
			b = user.modbusReadInputRegisters(gateway, unitid, reverse ? 0x5034 : 0x5036, 2);
			d.put(b, 2, 4);

			b = user.modbusReadInputRegisters(gateway, unitid, reverse ? 0x503A : 0x503C, 2);
			d.put(b, 2, 4);

			return d.array();
		}
		catch (Exception e)
		{
			return new byte[0];
		}
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7
	 *
	 * Ea- Er-
	 *
	 * @return Ea- Energia attiva negativa 1 Wh
	 * @return Er- Energia reattiva negativa 1 varh
	 */
	public static Hashtable<String, Long> decodeEnergyNeg(byte[] d)
	{
		Hashtable<String, Long> h;

		h = new Hashtable<String, Long>();
		try
		{
			h.put("Ea-", toLong(d, 0) * 1000L);
			h.put("Er-", toLong(d, 4) * 1000L);
		}
		catch (Exception e)
		{
			return new Hashtable<String, Long>();
		}

		return h;
	}

	/**
	 * Byte sequence: 0 1 2 3 4 5 6 7
	 *
	 * Ea- Er-
	 *
	 * @return Ea- Energia attiva negativa 1 Wh
	 * @return Er- Energia reattiva negativa 1 varh
	 */
	public static Hashtable<String, String> displayEnergyNeg(byte[] d)
	{
		Hashtable<String, String> h;

		h = new Hashtable<String, String>();
		try
		{
			Hashtable<String, Long> power = decodeEnergyNeg(d);

			h.put("Ea-", Long.toString(power.get("Ea-")));
			h.put("Er-", Long.toString(power.get("Er-")));
		}
		catch (Exception e)
		{
			return new Hashtable<String, String>();
		}

		return h;
	}

	private static int toLong(byte[] d, int off)
	{
		return decodeInteger(d, off, 4, false).intValue();
	}

	public static int toInteger(byte[] d, int off)
	{
		return decodeInteger(d, off, 2, false).intValue();
	}

	private static int toIntegerSigned(byte[] d, int off)
	{
		return decodeInteger(d, off, 2, true).intValue();
	}

	public static String toLongString(byte[] d, int off, boolean signed)
	{
		long val = decodeInteger(d, off, 4, signed).longValue();
		return Long.toString(val);
	}

	private static String toLongString(int val, int digits, int precision, boolean signed)
	{
		// Integer.MIN_VALUE is shown as "-". Math.abs cannot make it positive, so the checks below
		// would not handle it.
		if (signed && val == Integer.MIN_VALUE) // error code
		{
			return "-";
		}

		// (int) Math.log10(0) is Integer.MIN_VALUE, so zero passes this check and reaches the fast
		// case. With digits 4 and precision 0, 9999 is shown and 10000 gives "###".
		if ((int) Math.log10(Math.abs(val)) >= digits + precision)
		{
			return "###"; // overflow
		}
		else if (val == 0) // fast case
		{
			return "0";
		}

		String s;
		if (val > 0)
		{
			// Digits past the width are cut, not rounded. With digits 4 and precision 2, val 12345
			// gives "123.45", cut to "123.4". A trailing dot is dropped as well: precision 1 gives
			// "1234".
			s = Double.toString(val / Math.pow(10, precision));
			if (s.length() > digits + 1)
			{
				if (s.charAt(digits) == '.')
				{
					s = s.substring(0, digits);
				}
				else
				{
					s = s.substring(0, digits + 1);
				}
			}
		}
		else
		{
			// The width allows one extra character for the minus sign: -12345 with precision 2
			// becomes "-123.4".
			s = Double.toString(val / Math.pow(10, precision));
			if (s.length() > digits + 2)
			{
				if (s.charAt(digits + 1) == '.')
				{
					s = s.substring(0, digits + 1);
				}
				else
				{
					s = s.substring(0, digits + 2);
				}
			}
		}
		return s;
	}

	public static String toIntegerString(byte[] d, int off, int factor)
	{
		if (d[off] == (byte) 0x80 && d[off + 1] == 0)
		{
			return "";
		}

		return Integer.toString(decodeInteger(d, off, 2, false).intValue() * factor);
	}

	private static String toIntegerString(byte[] d, int off, int digits, int precision, boolean signed)
	{
		int val = decodeInteger(d, off, 2, signed).intValue();
		// The 0x8000 marker is tested after decoding, so decoding must not fail on it. Signed
		// decoding gives zero and unsigned gives 32768, and neither value is used.
		if (d[off] == (byte) 0x80 && d[off + 1] == 0)
		{
			return "";
		}
		else if ((int) Math.log10(Math.abs(val)) >= digits + precision)
		{
			return "###"; // overflow
		}
		else if (val == 0) // fast case
		{
			return "0";
		}

		String s;
		if (val > 0)
		{
			// Digits past the width are cut, not rounded. With digits 4 and precision 2, raw 12345
			// gives "123.4".
			s = Double.toString(val / Math.pow(10, precision));
			if (s.length() > digits + 1)
			{
				if (s.charAt(digits) == '.')
				{
					s = s.substring(0, digits);
				}
				else
				{
					s = s.substring(0, digits + 1);
				}
			}
		}
		else
		{
			// The width allows one extra character for the minus sign.
			s = Double.toString(val / Math.pow(10, precision));
			if (s.length() > digits + 2)
			{
				if (s.charAt(digits + 1) == '.')
				{
					s = s.substring(0, digits + 1);
				}
				else
				{
					s = s.substring(0, digits + 2);
				}
			}
		}
		return s;
	}

	/**
	 * This reads length bytes at offset as a big-endian number. Signed values are sign-magnitude,
	 * not two's complement: 0x80 0x64 gives -100, 0x00 0x64 gives 100, and 0x80 0x00 gives zero.
	 * Any exception returns null, so the caller's intValue() throws and the caller's own catch
	 * returns an empty result.
	 */
	private static BigInteger decodeInteger(byte[] data, int offset, int length, boolean signed)
	{
		try
		{
			byte[] b;

			if (offset == 0 && length == 0)
			{
				// Only on this path is the caller's array used directly, so clearing the sign bit
				// below changes it.
				b = data;
			}
			else
			{
				// copyOfRange pads with zeros past the end but throws when offset exceeds the
				// length. On an empty array, offset 0 therefore reads as 0 while any later offset
				// fails.
				b = Arrays.copyOfRange(data, offset, offset + length);
			}

			if (signed)
			{
				// sign bit plus magnitude
				if ((b[0] & 0x80) != 0)
				{
					b[0] &= 0x7F;
					return new BigInteger(-1, b);
				}
				else
				{
					return new BigInteger(b);
				}
			}
			else
			{
				return new BigInteger(1, b);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
