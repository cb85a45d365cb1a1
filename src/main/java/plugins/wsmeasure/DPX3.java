/*
 * Reads input registers and discrete inputs through user.modbusRead calls, packs the register
 * words into compact byte arrays, and turns those arrays into numeric maps or display strings.
 * Each measurement group follows the same path: a read method skips the two leading bytes of each
 * response and joins the register words with a ByteBuffer. A decode method then maps fixed byte
 * offsets to named integers, and a display method formats the same offsets as text. All integer
 * decoding goes through decodeInteger, which reads big-endian words either as unsigned or as
 * sign-magnitude. The layout a read method builds must match the offsets its decode and display
 * methods use; for VIF the array length alone selects the layout.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Holds no state and every method is static, so calls can come in any order, but decode and
 * display methods expect arrays built by the matching read method.
 */
public class DPX3 {
    /**
     * Decodes four bytes at index as unsigned and returns them through intValue, which keeps only
     * the low 32 bits; a null from decodeInteger surfaces as a NullPointerException for the
     * caller's try block.
     */
    private static int toLong(byte[] data, int index)
    {
        return decodeInteger(data, index, 4, false).intValue();
    }
    /**
     * Reads the word at index as unsigned, so 0x80 0x00 gives 32768 rather than a marker.
     */
    public static int toInteger(byte[] data, int index)
    {
        return decodeInteger(data, index, 2, false).intValue();
    }
    /**
     * Reads the word at index as sign-magnitude: 0x80 0x0A gives -10 and 0x00 0x0A gives 10.
     */
    private static int toIntegerSigned(byte[] data, int index)
    {
        return decodeInteger(data, index, 2, true).intValue();
    }
    /**
     * longValue keeps four-byte unsigned values above 2^31 intact, e.g. FF FF FF FF gives
     * 4294967295 unsigned and -2147483647 signed.
     */
    public static String toLongString(byte[] data, int index, boolean signed)
    {
        long val = decodeInteger(data, index, 4, signed).longValue();
        return Long.toString(val);
    }
    /**
     * Renders val divided by 10^decimals and cut to fit digits characters, or ### when val has at
     * least digits+decimals decimal digits.
     */
    private static String toLongString(int val, int digits, int decimals, boolean signed)
    {
        if (signed && (val==Integer.MIN_VALUE))
        {
            return "-";
        }
        // The cast of log10 counts digits minus one: with digits 4 and decimals 0, 9999 gives 3
        // and passes while 10000 gives 4 and becomes ###; for 0, log10 is negative infinity, which
        // casts to Integer.MIN_VALUE and passes.
        if (((int)(Math.log10(Math.abs(val)))) >= digits+decimals)
        {
            return "###";
        }
        if (val == 0)
        {
            return "0";
        }
        else if (val > 0)
        {
            // Double.toString always adds a fraction, so the length test trims it: 1234 with
            // digits 4 becomes "1234.0", longer than 5 with '.' at position 4, giving "1234"; 12
            // stays "12.0"; 12345 with decimals 2 becomes "123.45", cut to "123.4".
            String s = Double.toString(val / Math.pow(10, decimals));
            if (s.length() > digits + 1)
            {
                return (s.charAt(digits)=='.') ? s.substring(0, digits) : s.substring(0, digits + 1);
            }
            else
            {
                return s;
            }
        }
        else
        {
            // One extra character allows for the minus sign: -1234 becomes "-1234.0" and is cut to
            // "-1234", while -95 with decimals 2 stays "-0.95".
            String s = Double.toString(val / Math.pow(10, decimals));
            if (s.length() > digits + 2)
            {
                return (s.charAt(digits + 1)=='.') ? s.substring(0, digits + 1) : s.substring(0, digits + 2);
            }
            else
            {
                return s;
            }
        }
    }
    /**
     * Returns an empty string for the 0x8000 word, otherwise the unsigned word times scale, e.g.
     * 0x0064 with scale 10 gives "1000"; there is no try block here, so a bad index throws to the
     * caller.
     */
    public static String toIntegerString(byte[] data, int index, int scale)
    {
        if (data[index] == (byte)0x80 && data[index+1] == (byte)0x00)
        {
            return "";
        }
        else
        {
            return Integer.toString(decodeInteger(data, index, 2, false).intValue() * scale);
        }
    }
    private static String toIntegerString(byte[] data, int index, int digits, int decimals, boolean signed)
    {
        int val = decodeInteger(data, index, 2, signed).intValue();
        // Tested on the raw bytes because decoding 0x8000 gives 0 when signed and 32768 when
        // unsigned, neither of which differs from a real reading.
        if (data[index] == (byte)0x80 && data[index+1] == (byte)0x00)
        {
            return "";
        }
        if (((int)(Math.log10(Math.abs(val)))) >= digits+decimals)
        {
            return "###";
        }
        if (val == 0)
        {
            return "0";
        }
        else if (val > 0)
        {
            String s = Double.toString(val / Math.pow(10, decimals));
            if (s.length() > digits + 1)
            {
                return (s.charAt(digits)=='.') ? s.substring(0, digits) : s.substring(0, digits + 1);
            }
            else
            {
                return s;
            }
        }
        else
        {
            String s = Double.toString(val / Math.pow(10, decimals));
            if (s.length() > digits + 2)
            {
                return (s.charAt(digits + 1)=='.') ? s.substring(0, digits + 1) : s.substring(0, digits + 2);
            }
            else
            {
                return s;
            }
        }
    }
    /**
     * Returns null on any exception, so callers fail on intValue inside their own try blocks and
     * clear their results.
     */
    private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed)
    {
        try
        {
            // copyOfRange pads with zero bytes when index+length runs past the end and throws only
            // when index itself is past the end: on an empty array index 0 yields two zero bytes
            // while index 2 throws. The copy also keeps the mask below out of the caller's array,
            // except on the whole-array path used when index and length are both 0.
            byte [] bytes = (index == 0 && length == 0) ? data : Arrays.copyOfRange(data, index, index + length);
            if (signed)
            {
                // sign-magnitude: top bit is the sign, the rest the absolute value
                if ((bytes[0] & (byte)0x80) != (byte)0x00)
                {
                    // Clearing the sign bit leaves the magnitude, so 0x80 0x00 becomes a zero
                    // magnitude and BigInteger returns plain 0.
                    bytes[0] = (byte)(bytes[0] & (byte)0x7f);
                    return new BigInteger(-1, bytes);
                }
                else
                {
                    // With the top bit clear, two's-complement and sign-magnitude agree, so the
                    // plain constructor gives the positive value.
                    return new BigInteger(bytes);
                }
            }
            else
            {
                return new BigInteger(1, bytes);
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
    /**
     * Reports from the third byte only: -1 when bit 2 is set, 0 when the low two bits are 01, 1
     * when they are 10, and null for 00, 11 or a response that is not exactly three bytes.
     */
    public static Integer readBreakerState(String gateway, int unitid)
    {
        byte [] data = user.modbusReadDiscreteInputs (gateway, unitid, 0x4000, 3);
        if (data.length == 3)
        {
            // Bit 2 takes priority over the two state bits, so a byte of 0x05 gives -1, not 0.
            if ((data[2] & (byte)0x04) != 0)
            {
                return -1;
            }
            switch (data[2] & (byte)0x03)
            {
                case 1:
                {
                    return 0;
                }
                case 2:
                {
                    return 1;
                }
            }
        }
        return null;
    }
    /**
     * The layout depends on which reads return the expected length: 26 bytes with voltages and
     * frequency, 12 bytes with neutral current but no voltages, or 10 bytes with phase currents
     * only.
     */
    public static byte[] readVIF (String gateway, int unitid)
    {
        // register value 0x8000 marks a measurement that is not available
        byte[] unavailable = new byte[4];
        unavailable[2] = (byte)0x80;
        // One-register responses are checked against length 4 and three-register ones against 8,
        // so two leading bytes come before the register words and every copy starts at offset 2.
        byte [] data = user.modbusReadInputRegisters(gateway, unitid, 0x5000, 3);
        byte [] data1 = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 1);
        byte [] data2 = user.modbusReadInputRegisters(gateway, unitid, 0x500E, 3);
        byte [] data3 = user.modbusReadInputRegisters(gateway, unitid, 0x5011, 3);
        byte [] data4 = user.modbusReadInputRegisters(gateway, unitid, 0x5031, 1);
        byte [] data5;
        byte [] data6;
        data5 = user.modbusReadInputRegisters(gateway, unitid, 0x5004, 1);
        data6 = user.modbusReadInputRegisters(gateway, unitid, 0x5005, 1);
        // A failed 0x5004 or 0x5005 read is replaced by the 0x8000 word rather than dropped, so Ig
        // and Id always fill the last four bytes of every layout.
        if (data5.length != 4) {data5 = unavailable;}
        if (data6.length != 4) {data6 = unavailable;}
        // The full layout needs all four groups; if 0x500E, 0x5011 or 0x5031 fails but 0x5003
        // succeeds, the 12-byte form is used.
        if (data1.length == 4 && data2.length == 8 && data3.length == 8 && data4.length == 4)
        {
            // Word order matches decodeVIF case 26: three words from 0x5000, then 0x5003, three
            // from 0x500E, three from 0x5011, then 0x5031, 0x5004 and 0x5005, giving 13 words or
            // 26 bytes.
            ByteBuffer bb = ByteBuffer.allocate(26);
            bb.put(data, 2, 6);
            bb.put(data1, 2, 2);
            bb.put(data2, 2, 6);
            bb.put(data3, 2, 6);
            bb.put(data4, 2, 2);
            bb.put(data5, 2, 2);
            bb.put(data6, 2, 2);
            return bb.array();
        }
        else if (data1.length == 4)
        {
            ByteBuffer bb = ByteBuffer.allocate(12);
            bb.put(data, 2, 6);
            bb.put(data1, 2, 2);
            bb.put(data5, 2, 2);
            bb.put(data6, 2, 2);
            return bb.array();
        }
        else
        {
            ByteBuffer bb = ByteBuffer.allocate(10);
            bb.put(data, 2, 6);
            bb.put(data5, 2, 2);
            bb.put(data6, 2, 2);
            return bb.array();
        }
    }
    /**
     * Lengths other than 26, 12 or 10 give an empty map without any exception; every word is read
     * unsigned, so a 0x8000 placeholder appears as 32768.
     */
    public static Hashtable<String, Integer> decodeVIF(byte[] data)
    {
        Hashtable<String, Integer> values = new Hashtable<>();
        try
        {
            switch (data.length)
            {
                case 26:
                {
                    values.put("I1", toInteger(data, 0));
                    values.put("I2", toInteger(data, 2));
                    values.put("I3", toInteger(data, 4));
                    values.put("In", toInteger(data, 6));
                    values.put("V1", toInteger(data, 8));
                    values.put("V2", toInteger(data, 10));
                    values.put("V3", toInteger(data, 12));
                    values.put("U12", toInteger(data, 14));
                    values.put("U31", toInteger(data, 16));
                    values.put("U23", toInteger(data, 18));
                    values.put("F", toInteger(data, 20));
                    values.put("Ig", toInteger(data, 22));
                    values.put("Id", toInteger(data, 24));
                    break;
                }
                case 12:
                {
                    values.put("I1", toInteger(data, 0));
                    values.put("I2", toInteger(data, 2));
                    values.put("I3", toInteger(data, 4));
                    values.put("In", toInteger(data, 6));
                    values.put("Ig", toInteger(data, 8));
                    values.put("Id", toInteger(data, 10));
                    break;
                }
                case 10:
                {
                    values.put("I1", toInteger(data, 0));
                    values.put("I2", toInteger(data, 2));
                    values.put("I3", toInteger(data, 4));
                    values.put("Ig", toInteger(data, 6));
                    values.put("Id", toInteger(data, 8));
                    break;
                }
            }
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
    /**
     * Same offsets as decodeVIF, but as text: F uses two decimals, so a raw 5000 shows as "50.0",
     * and Ig and Id are decoded as sign-magnitude.
     */
    public static Hashtable<String, String> displayVIF(byte[] data)
    {
        Hashtable<String, String> values = new Hashtable<>();
        try
        {
            switch (data.length)
            {
                case 26:
                {
                    values.put("I1", toIntegerString(data, 0, 4, 0, false));
                    values.put("I2", toIntegerString(data, 2, 4, 0, false));
                    values.put("I3", toIntegerString(data, 4, 4, 0, false));
                    values.put("In", toIntegerString(data, 6, 4, 0, false));
                    values.put("V1", toIntegerString(data, 8, 4, 0, false));
                    values.put("V2", toIntegerString(data, 10, 4, 0, false));
                    values.put("V3", toIntegerString(data, 12, 4, 0, false));
                    values.put("U12", toIntegerString(data, 14, 4, 0, false));
                    values.put("U31", toIntegerString(data, 16, 4, 0, false));
                    values.put("U23", toIntegerString(data, 18, 4, 0, false));
                    values.put("F", toIntegerString(data, 20, 4, 2, false));
                    values.put("Ig", toIntegerString(data, 22, 4, 0, true));
                    values.put("Id", toIntegerString(data, 24, 4, 0, true));
                    break;
                }
                case 12:
                {
                    values.put("I1", toIntegerString(data, 0, 4, 0, false));
                    values.put("I2", toIntegerString(data, 2, 4, 0, false));
                    values.put("I3", toIntegerString(data, 4, 4, 0, false));
                    values.put("In", toIntegerString(data, 6, 4, 0, false));
                    values.put("Ig", toIntegerString(data, 8, 4, 0, true));
                    values.put("Id", toIntegerString(data, 10, 4, 0, true));
                    break;
                }
                case 10:
                {
                    values.put("I1", toIntegerString(data, 0, 4, 0, false));
                    values.put("I2", toIntegerString(data, 2, 4, 0, false));
                    values.put("I3", toIntegerString(data, 4, 4, 0, false));
                    values.put("Ig", toIntegerString(data, 6, 4, 0, true));
                    values.put("Id", toIntegerString(data, 8, 4, 0, true));
                    break;
                }
            }
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
    /**
     * Returns P and Q from 0x502A followed by the word from 0x502F, or an empty array if any read
     * or copy throws.
     */
    public static byte[] readPower (String gateway, int unitid, boolean inverted)
    {
        ByteBuffer bb = ByteBuffer.allocate(6);
        try
        {
            byte [] data = user.modbusReadInputRegisters(gateway, unitid, 0x502A, 2);
            if (inverted)
            {
                // Visits offsets 2 and 4, the high bytes of the two words from 0x502A; the word
                // read from 0x502F afterwards is never inverted.
                for (int i = 2; i < 6; i += 2)
                {
                    // Flips the sign bit only for a non-zero magnitude, so 0x0000 and 0x8000 stay
                    // unchanged while 0x000A becomes 0x800A, turning 10 into -10.
                    if ((data[i] & 0x7f) != 0 || data[i+1] != 0)
                    {
                        data[i] = (byte)(data[i] ^ 0x80);
                    }
                }
            }
            bb.put(data, 2, 4);
            data = user.modbusReadInputRegisters(gateway, unitid, 0x502F, 1);
            bb.put(data, 2, 2);
            return bb.array();
        }
        catch(Exception e)
        {
        }
        return new byte[0];
    }
    /**
     * An array of four bytes reads a padded zero for PF, while a shorter one throws and leaves the
     * map empty.
     */
    public static Hashtable<String, Integer> decodePower(byte[] data)
    {
        Hashtable<String, Integer> values = new Hashtable<>();
        try
        {
            values.put("P", toIntegerSigned(data, 0));
            values.put("Q", toIntegerSigned(data, 2));
            values.put("PF", toIntegerSigned(data, 4));
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
    /**
     * If decodePower returns an empty map, get yields null and the caught exception empties this
     * map too; PF uses two decimals, so a raw 98 shows as "0.98".
     */
    public static Hashtable<String, String> displayPower(byte[] data)
    {
        Hashtable<String, String> values = new Hashtable<>();
        try
        {
            Hashtable<String, Integer> decoded = decodePower(data);
            values.put("P", toLongString(decoded.get("P").intValue(), 4, 0, true));
            values.put("Q", toLongString(decoded.get("Q").intValue(), 4, 0, true));
            values.put("PF", toLongString(decoded.get("PF").intValue(), 4, 2, true));
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
    public static byte[] readTHD (String gateway, int unitid)
    {
        ByteBuffer bb = ByteBuffer.allocate(20);
        try
        {
            // A response shorter than 22 bytes makes put throw, and the method returns an empty
            // array.
            byte [] data = user.modbusReadInputRegisters(gateway, unitid, 0x5020, 10);
            return bb.put(data, 2, 20).array();
        }
        catch(Exception e)
        {
        }
        return new byte[0];
    }
    public static Hashtable<String, Integer> decodeTHD(byte[] data)
    {
        Hashtable<String, Integer> values = new Hashtable<>();
        try
        {
            // Each word is unsigned and multiplied by 10, so a raw 35 becomes 350.
            values.put("THDI1", toInteger(data, 0) * 10);
            values.put("THDI2", toInteger(data, 2) * 10);
            values.put("THDI3", toInteger(data, 4) * 10);
            values.put("THDIn", toInteger(data, 6) * 10);
            values.put("THDV1", toInteger(data, 8) * 10);
            values.put("THDV2", toInteger(data, 10) * 10);
            values.put("THDV3", toInteger(data, 12) * 10);
            values.put("THDU12", toInteger(data, 14) * 10);
            values.put("THDU31", toInteger(data, 16) * 10);
            values.put("THDU23", toInteger(data, 18) * 10);            
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
    public static Hashtable<String, String> displayTHD(byte[] data)
    {
        Hashtable<String, String> values = new Hashtable<>();
        try
        {
            // Shows the raw word, not the value multiplied by 10, with three digits and
            // sign-magnitude decoding: 35 gives "35.0", 123 gives "123", and 1000 or more gives
            // ###.
            values.put("THDI1", toIntegerString(data, 0, 3, 0, true));
            values.put("THDI2", toIntegerString(data, 2, 3, 0, true));
            values.put("THDI3", toIntegerString(data, 4, 3, 0, true));
            values.put("THDIn", toIntegerString(data, 6, 3, 0, true));
            values.put("THDV1", toIntegerString(data, 8, 3, 0, true));
            values.put("THDV2", toIntegerString(data, 10, 3, 0, true));
            values.put("THDV3", toIntegerString(data, 12, 3, 0, true));
            values.put("THDU12", toIntegerString(data, 14, 3, 0, true));
            values.put("THDU31", toIntegerString(data, 16, 3, 0, true));
            values.put("THDU23", toIntegerString(data, 18, 3, 0, true));
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
    /**
     * True when at least one word at offsets 14, 16 or 18 reads 80 or more; all three below 80, or
     * an exception such as the empty array from a failed readTHD, gives false.
     */
    public static boolean chechTHD(byte[] data)
    {
        try
        {
            if (toInteger(data, 14) < 80 && toInteger(data, 16) < 80 && toInteger(data, 18) < 80)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * The inverted flag picks 0x5036 and 0x503C instead of 0x5034 and 0x503A; readEnergyNeg uses
     * the opposite pair, so for any flag value the two methods never read the same registers.
     */
    public static byte[] readEnergyPos (String gateway, int unitid, boolean inverted)
    {
        ByteBuffer bb = ByteBuffer.allocate(8);
        try
        {
            byte [] data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5036 : 0x5034, 2);
            bb.put(data, 2, 4);
            data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503C : 0x503A, 2);
            bb.put(data, 2, 4);
            return bb.array();
        }
        catch(Exception e)
        {
        }
        return new byte[0];
    }
    public static Hashtable<String, Long> decodeEnergyPos(byte[] data)
    {
        Hashtable<String, Long> values = new Hashtable<>();
        try
        {
            // toLong's int result is multiplied by 1000 as a long, so 00 00 04 D2 (1234) gives
            // 1234000 without overflow in the product.
            values.put("Ea", toLong(data, 0) * 1000L);
            values.put("Er", toLong(data, 4) * 1000L);
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }    
    public static Hashtable<String, String> displayEnergyPos(byte[] data)
    {
        Hashtable<String, String> values = new Hashtable<>();
        try
        {
            // An empty decoded map makes get return null, and the caught exception leaves this map
            // empty instead of partial.
            Hashtable<String, Long> decoded = decodeEnergyPos(data);
            values.put("Ea", Long.toString(decoded.get("Ea").longValue()));
            values.put("Er", Long.toString(decoded.get("Er").longValue()));
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
    public static byte[] readEnergyNeg (String gateway, int unitid, boolean inverted)
    {
        ByteBuffer bb = ByteBuffer.allocate(8);
        try
        {
            // Register pairs are swapped relative to readEnergyPos, with the same eight-byte
            // layout.
            byte [] data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5034 : 0x5036, 2);
            bb.put(data, 2, 4);
            data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503A : 0x503C, 2);
            bb.put(data, 2, 4);
            return bb.array();
        }
        catch(Exception e)
        {
        }
        return new byte[0];
    }
    public static Hashtable<String, Long> decodeEnergyNeg(byte[] data)
    {
        Hashtable<String, Long> values = new Hashtable<>();
        try
        {
            // Same scaling by 1000 as decodeEnergyPos, stored under keys with a trailing minus.
            values.put("Ea-", toLong(data, 0) * 1000L);
            values.put("Er-", toLong(data, 4) * 1000L);
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }    
    public static Hashtable<String, String> displayEnergyNeg(byte[] data)
    {
        Hashtable<String, String> values = new Hashtable<>();
        try
        {
            // As in displayEnergyPos, a failed decode yields an empty map rather than partial
            // entries.
            Hashtable<String, Long> decoded = decodeEnergyNeg(data);
            values.put("Ea-", Long.toString(decoded.get("Ea-").longValue()));
            values.put("Er-", Long.toString(decoded.get("Er-").longValue()));
        }
        catch (Exception e)
        {
            values.clear();
        }
        return values;
    }
}
