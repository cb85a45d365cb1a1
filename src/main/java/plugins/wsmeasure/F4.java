/*
 * Reads Modbus holding registers from metering devices through a gateway, packs the register bytes
 * into fixed-layout byte arrays, and turns those arrays into numeric tables or display strings.
 * Each measure follows one path: a read method issues one or more register reads, drops the two
 * leading bytes of each response and concatenates the rest. The matching decode method then pulls
 * big-endian fields from fixed offsets, and the display method formats the same fields, often by
 * calling the decoder first. Power and energy decoders scale their results by a ctvt value: the
 * product of the first two 16-bit words of the packed array, divided by a caller-supplied
 * ctvtscale. Decoders and formatters turn exceptions into an empty Hashtable, so a bad array shows
 * up downstream as missing keys. The only shared state is one constant array.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

/** Class for managing decoding and formatting of F4 Mbus LAN devices
 * <p>
 */
public class F4 {

    /**
     * Suffixes for the power-factor sector byte: 0 adds nothing, 1 adds " IND", 2 adds " CAP".
     * displayPowerN200 indexes it with the raw sector byte, so any other value throws and that
     * method returns an empty table.
     */
    private static final String[] PF_SECTOR_STRING = {"", " IND", " CAP" };

    //**********************************************************************************************
    //                readers and decoders of modbus registers with measures from LAN devices              
    //**********************************************************************************************    

    //Read total counter with its multiplier, denominator and unit
    public static byte[] readTotalCounter(String gateway, int unitid, String subaddress) {
        // Packed layout, 14 bytes: 0-7 the 64-bit counter from four registers, 8-9 multiplier,
        // 10-11 denominator, 12-13 unit. decodeTotalEnergyCounter and decodeTotalM3Counter read
        // exactly these offsets.
        ByteBuffer bb = ByteBuffer.allocate(7*2); 
        byte[] data = null;
        try {
            // The port number is the text after the first two characters of subaddress. For port 3
            // the counter starts at register 8, and the multiplier, denominator and unit sit at
            // 32777, 32789 and 32801. A short or non-numeric subaddress throws, and the method
            // returns null.
            int port = Integer.parseInt(subaddress.substring(2));
            //total counter
            data = user.modbusReadHoldingRegisters(gateway, unitid, 4*(port-1), 4);
            // Each response carries two bytes before the register data, so copying starts at
            // offset 2. A null or too short response makes put throw, and the whole read yields
            // null.
            bb.put(data, 2, 8); //skip first two bytes
            //multiplier 32775 + port number -1        
            data = user.modbusReadHoldingRegisters(gateway, unitid, 32775 + port - 1, 1);
            bb.put(data, 2, 2);
            //denominator 32787 + port number -1    
            data = user.modbusReadHoldingRegisters(gateway, unitid, 32787 + port - 1, 1);
            bb.put(data, 2, 2);
            //unit 32799 + port number -1
            data = user.modbusReadHoldingRegisters(gateway, unitid, 32799 + port - 1, 1);
            // This last put fills the buffer to exactly 14 bytes, so array() returns the whole
            // backing array with no unused tail.
            data = bb.put(data, 2, 2).array();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    //return Energy in Wh
    public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data) {
        Hashtable<String, Long> values = new Hashtable<>();
        try {
            // A null array makes decodeInteger return null, and the unboxing here throws, which
            // ends in an empty table.
            int multiplier = toInteger(data, 8, false);
            int denominator = toInteger(data, 10, false);
            int unit = toInteger(data, 12, false);
            // Only unit codes 1 and 4 produce a value, and code 4 adds a factor of 1000. Example:
            // counter 5000, multiplier 1, denominator 10, unit 4 gives 1000 * 5000 * 1 / 10 =
            // 500000. The arithmetic runs in double and the long cast truncates any fraction. Any
            // other unit returns an empty table, so the display method leaves the key out.
            switch (unit) {
                case 1: values.put("Ea", (long)(1 * (double)toVeryLong(data, 0, false) * multiplier/denominator)); //Wh

                    return values;
                case 4: values.put("Ea", (long)(1000 * (double)toVeryLong(data, 0, false) * multiplier/denominator)); //kWh

                    return values;
                default: return new Hashtable();
            }
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    /**
     * Returns the decoded number as a decimal string under the same key, or an empty table when
     * decoding gave nothing. No catch is needed because decodeTotalEnergyCounter catches its own
     * exceptions.
     */
    public static Hashtable<String, String> displayTotalEnergyCounter(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        Long value = decodeTotalEnergyCounter(data).get("Ea");
        if(value != null)
            values.put("Ea", Long.toString(value));
        return values;
    }

    //return volume in dm3
    public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data) {
        Hashtable<String, Long> values = new Hashtable<>();
        try {
            int multiplier = toInteger(data, 8, false);
            int denominator = toInteger(data, 10, false);
            int unit = toInteger(data, 12, false);
            switch (unit) {
                // Only unit code 0x17 is accepted, scaled by 1000 like the energy case: counter
                // 42, multiplier 1, denominator 100 gives 420. The volume is stored under "Ea",
                // the same key the energy decoder uses.
                case 0x17: values.put("Ea", (long)(1000 * (double)toVeryLong(data, 0, false) * multiplier/denominator));
                    return values;
                default: return new Hashtable();
            }
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayTotalM3Counter(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        Long value = decodeTotalM3Counter(data).get("Ea");
        if(value != null)
            values.put("Ea", Long.toString(value));
        return values;
    }

    //Read total counter with step size index and unit (12 byte record)
    public static byte[] readTotalCounter12(String gateway, int unitid, String subaddress) {
        // Packed layout, 12 bytes: 0-3 the 32-bit counter, 4-7 the step-size index, 8-11 the unit.
        // Each comes from a two-register field.
        ByteBuffer bb = ByteBuffer.allocate(6*2); 
        byte[] data = null;
        try {
            int port = Integer.parseInt(subaddress.substring(2));
            //total counter
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1000 + 2*(port-1), 2);
            bb.put(data, 2, 4); //skip first two bytes
            //step size index (0-6 => 1e-3 ... 1e+3) 0x1030 + 2*(port number -1)    
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1030 + 2*(port-1), 2);
            bb.put(data, 2, 4);
            //unit 0x1018      
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1018 + 2*(port-1), 2);
            data = bb.put(data, 2, 4).array();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    //return Energy in Wh
    public static Hashtable<String, Long> decodeTotalEnergyCounter12(byte[] data) {
        // WEIGHT_TABLE maps step-size index 0..6 to 1e-3..1e3. An index outside that range throws,
        // which gives an empty table.
        double WEIGHT_TABLE[] = new double[]{1e-3, 1e-2, 1e-1, 1, 1e1, 1e2, 1e3};
        Hashtable<String, Long> values = new Hashtable<>();
        try {
            double weight = WEIGHT_TABLE[toLong(data, 4, false)];
            int unit = toLong(data, 8, false);
            // Unit code 1 is the only accepted energy unit. Example: counter 1234, index 2 (weight
            // 0.1) gives 1234 * 1000 * 0.1 = 123400, and the long cast truncates the double
            // product.
            switch (unit) {
                case 1:
                    values.put("Ea", (long)(decodeInteger(data, 0, 4, false).longValue() * 1000L * weight));
                    return values;
                default: return new Hashtable();
            }
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayTotalEnergyCounter12(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        Long value = decodeTotalEnergyCounter12(data).get("Ea");
        if(value != null)
            values.put("Ea", Long.toString(value));
        return values;
    }

    //return volume in dm3
    public static Hashtable<String, Long> decodeTotalM3Counter12(byte[] data) {
        // Same layout and weighting as decodeTotalEnergyCounter12, but only unit code 4 is
        // accepted. The result also goes under the key "Ea".
        double WEIGHT_TABLE[] = new double[]{1e-3, 1e-2, 1e-1, 1, 1e1, 1e2, 1e3};
        Hashtable<String, Long> values = new Hashtable<>();
        try {
            double weight = WEIGHT_TABLE[toLong(data, 4, false)];
            int unit = toLong(data, 8, false);
            switch (unit) {
                case 4:
                    values.put("Ea", (long)(decodeInteger(data, 0, 4, false).longValue() * 1000L * weight));
                    return values;
                default: return new Hashtable();
            }
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayTotalM3Counter12(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        Long value = decodeTotalM3Counter12(data).get("Ea");
        if(value != null)
            values.put("Ea", Long.toString(value));
        return values;
    }

    //read voltages/currents in active phases  
    public static byte[] readVIFN200(String gateway, int unitid) {
        // Packed layout, 42 bytes: 0-39 twenty registers from 0x1000, and 40-41 the single
        // register 0x1026. There is no catch here, so an exception from a read or a short response
        // reaches the caller instead of becoming null.
        ByteBuffer bb = ByteBuffer.allocate(21*2); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1000, 20);
        bb.put(data, 2, 40);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1026, 1);
        bb.put(data, 2, 2);
        return bb.array();
    }

    //V1, V2, V3, I1, I2, I3, In, U12, U23, U31, mV, mA 
    public static Hashtable<String, Integer> decodeVIFN200(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            // Ten unsigned 32-bit values at 4-byte steps from offset 0, then a 16-bit value at 40
            // stored as "F". toLong returns the int view, so raw values at or above 2^31 appear
            // negative.
            values.put("V1", toLong(data, 0, false));
            values.put("V2", toLong(data, 4, false));
            values.put("V3", toLong(data, 8, false));
            values.put("I1", toLong(data, 12, false));
            values.put("I2", toLong(data, 16, false));
            values.put("I3", toLong(data, 20, false));
            values.put("In", toLong(data, 24, false));
            values.put("U12", toLong(data, 28, false));
            values.put("U23", toLong(data, 32, false));
            values.put("U31", toLong(data, 36, false));
            values.put("F", toInteger(data, 40, false));
            return values;
        }catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayVIFN200(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        try {
            // Each 32-bit value gets 4 integer digits and 3 decimals, so raw 230123 shows as
            // "230.1". F uses 1 decimal, so 500 shows as "50.0".
            values.put("V1", toLongString(data, 0, 4, 3, false));
            values.put("V2", toLongString(data, 4, 4, 3, false));
            values.put("V3", toLongString(data, 8, 4, 3, false));
            values.put("I1", toLongString(data, 12, 4, 3, false));
            values.put("I2", toLongString(data, 16, 4, 3, false));
            values.put("I3", toLongString(data, 20, 4, 3, false));
            values.put("In", toLongString(data, 24, 4, 3, false));
            values.put("U12", toLongString(data, 28, 4, 3, false));
            values.put("U23", toLongString(data, 32, 4, 3, false));
            values.put("U31", toLongString(data, 36, 4, 3, false));
            values.put("F", toIntegerString(data, 40, 4, 1, false));
            return values;
        }catch(Exception e) {
            return new Hashtable();
        }
    }

    public static byte[] readPowerN200(String gateway, int unitid) {
        // Packed layout, 84 bytes: 0-3 two ratio words, 4-19 totals and two sign-flag words, 20-23
        // the PF and sector words, 24-83 per-phase values and flags. decodePowerN200 depends on
        // these exact offsets.
        ByteBuffer bb = ByteBuffer.allocate(84);
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1200, 2); //CT, VT ratios    
        bb.put(data, 2, 4);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1014, 8); //P, Q, S, sign flags    
        bb.put(data, 2, 16);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1024, 2); //PF, PF sector         
        bb.put(data, 2, 4);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x102C, 30); //P1, P2, P3, Q1, Q2, Q3, S1, S2, S3, PF1, PF2, PF3, sign flags
        bb.put(data, 2, 60);
        return bb.array();
    }

    //P, Q, S, PF[3], P1, P2, P3, Q1, Q2, Q3, S1, S2, S3, PF1, PF2, PF3 with flags
    public static Hashtable<String, Integer> decodePowerN200(byte[] data, int ctvtscale) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            // ctvt is the product of the two ratio words divided by ctvtscale, and a zero
            // ctvtscale throws, which empties the result. ctvt picks the divisor for every power
            // below: 1000 when under 5000, otherwise 10. Ratios 100 and 1 with scale 1 give ctvt
            // 100 and divisor 1000.
            long ctvt = toInteger(data, 0,  false) * toInteger(data, 2,  false) / ctvtscale;
            int i;
            // The sign lives in a separate flag word: a non-zero low byte at offset 17 negates P,
            // and offset 19 does the same for Q. Raw 123456 with the flag set and ctvt 100 gives
            // -123, since int division truncates toward zero.
            i = (data[17] == 0) ? toLong(data, 4,  false) : -toLong(data, 4,  false); //P
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W, 
            values.put("P", i); 
            i = (data[19] == 0) ? toLong(data, 8,  false) : -toLong(data, 8,  false); //Q
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("Q", i); 
            // S has no sign flag and is always taken as unsigned.
            i = toLong(data, 12,  false); //S
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("S", i); 
            // PF is a signed 16-bit word times 10, so it can be shown with three decimals: raw 98
            // becomes 980 and displays as "0.98".
            values.put("PF", 10*toInteger(data, 20,  true)); 
            // Only the low byte of the sector word is kept.
            values.put("PFSECTOR", (int) data[23]); //0, 1, 2 
            // Per-phase P values sit at 24, 28 and 32, with flag words at 36-41 tested at the odd
            // offsets 37, 39 and 41. Q values sit at 42, 46 and 50, with flags at 54-59.
            i = (data[37] == 0) ? toLong(data, 24,  false) : -toLong(data, 24,  false); //P1
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("P1", i); 
            i = (data[39] == 0) ? toLong(data, 28,  false) : -toLong(data, 28,  false); //P2
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("P2", i); 
            i = (data[41] == 0) ? toLong(data, 32,  false) : -toLong(data, 32,  false); //P3
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("P3", i); 
            i = (data[55] == 0) ? toLong(data, 42,  false) : -toLong(data, 42,  false); //Q1
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("Q1", i); 
            i = (data[57] == 0) ? toLong(data, 46,  false) : -toLong(data, 46,  false); //Q2
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("Q2", i); 
            i = (data[59] == 0) ? toLong(data, 50,  false) : -toLong(data, 50,  false); //Q3
            i = i/(ctvt < 5000 ? 1000 : 10); //convert W to kW, W
            values.put("Q3", i); 
            // Per-phase S values carry no flags. The PF words follow at 72-77 and the sector words
            // at 78-83, whose low bytes are at 79, 81 and 83.
            values.put("S1", toLong(data, 60,  false)/(ctvt < 5000 ? 1000 : 10)); 
            values.put("S2", toLong(data, 64,  false)/(ctvt < 5000 ? 1000 : 10)); 
            values.put("S3", toLong(data, 68,  false)/(ctvt < 5000 ? 1000 : 10)); 
            values.put("PF1", 10*toInteger(data, 72,  true)); 
            values.put("PF2", 10*toInteger(data, 74,  true)); 
            values.put("PF3", 10*toInteger(data, 76,  true)); 
            values.put("PF1SECTOR", (int) data[79]); //0, 1, 2 
            values.put("PF2SECTOR", (int) data[81]); //0, 1, 2 
            values.put("PF3SECTOR", (int) data[83]); //0, 1, 2
            return values;
        }catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayPowerN200(byte[] data, int ctvtscale) {
        Hashtable<String, String> values = new Hashtable();
        try {
            // Formatting uses the decoded, already scaled integers. If decoding failed, every get
            // returns null, unboxing throws, and this method returns an empty table too.
            Hashtable<String, Integer> decoded = decodePowerN200(data, ctvtscale);
            //powers   
            values.put("P", toLongString(decoded.get("P"), 4, 2, true)); //kW
            values.put("Q", toLongString(decoded.get("Q"), 4, 2, true)); //kVar
            values.put("S", toLongString(decoded.get("S"), 4, 2, false)); //kVA
            // A sector byte outside 0..2 throws here and loses the whole table, not just this
            // entry.
            values.put("PF", toLongString(decoded.get("PF"), 4, 3, true) + PF_SECTOR_STRING[decoded.get("PFSECTOR")]); //0, 1, 2 
            values.put("PF1", toLongString(decoded.get("PF1"), 4, 3, true) + PF_SECTOR_STRING[decoded.get("PF1SECTOR")]); //0, 1, 2 
            values.put("PF2", toLongString(decoded.get("PF2"), 4, 3, true) + PF_SECTOR_STRING[decoded.get("PF2SECTOR")]); //0, 1, 2 
            values.put("PF3", toLongString(decoded.get("PF3"), 4, 3, true) + PF_SECTOR_STRING[decoded.get("PF3SECTOR")]); //0, 1, 2             
            values.put("P1", toLongString(decoded.get("P1"), 4, 2, true)); 
            values.put("P2", toLongString(decoded.get("P2"), 4, 2, true)); 
            values.put("P3", toLongString(decoded.get("P3"), 4, 2, true)); 
            values.put("Q1", toLongString(decoded.get("Q1"), 4, 2, true));
            values.put("Q2", toLongString(decoded.get("Q2"), 4, 2, true));
            values.put("Q3", toLongString(decoded.get("Q3"), 4, 2, true));
            values.put("S1", toLongString(decoded.get("S1"), 4, 2, true));
            values.put("S2", toLongString(decoded.get("S2"), 4, 2, true));
            values.put("S3", toLongString(decoded.get("S3"), 4, 2, true));
            return values;
        }catch(Exception e) {
            return new Hashtable();
        }
    }

    public static byte[] readTHDN200(String gateway, int unitid) {
        // Packed layout, 14 bytes: 0-1 register 0x200B, whose low byte chooses the key names, then
        // six registers from 0x104A at 2-13.
        ByteBuffer bb = ByteBuffer.allocate(7*2); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x200B, 1);
        bb.put(data, 2, 2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x104A, 6);
        data = bb.put(data, 2, 12).array();
        return data;
    }

    //THDV1, THDV2, THDV3 or THDU12, THDU23, THDU31, then THDI1, THDI2, THDI3
    public static byte[] readTHDN300(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(7*2); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x2000, 8*2);
        // Keeps only response bytes 24-25. After the two-byte prefix these hold register 11 of the
        // block, which is 0x200B, so the packed array matches readTHDN200 and both use
        // decodeTHDN200.
        bb.put(data, 24, 2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x104A, 6);
        data = bb.put(data, 2, 12).array();
        return data;
    }

    public static Hashtable<String, Integer> decodeTHDN200(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            // data[1] is the low byte of 0x200B. Values 0, 3 and 4 name the first three words
            // V1-V3, and any other value names them U12, U23, U31. The harmonic readers test the
            // same three codes.
            switch (data[1]) {
                case 0:
                case 3:
                case 4:
                    values.put("THDV1", toInteger(data, 2, false));
                    values.put("THDV2", toInteger(data, 4, false));
                    values.put("THDV3", toInteger(data, 6, false));
                    break;
                default:
                    values.put("THDU12", toInteger(data, 2, false));
                    values.put("THDU23", toInteger(data, 4, false));
                    values.put("THDU31", toInteger(data, 6, false));
            }
            // The current words follow at 8, 10 and 12 whatever the voltage naming.
            values.put("THDI1", toInteger(data, 8, false));
            values.put("THDI2", toInteger(data, 10, false));
            values.put("THDI3", toInteger(data, 12, false));
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayTHDN200(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        try {
            switch (data[1]) {
                case 0:
                case 3:
                case 4:
                    // Same key choice as decodeTHDN200. Each word gets 3 digits and 1 decimal, so
                    // 57 shows as "5.7" and 10000 or more shows as "###".
                    values.put("THDV1", toIntegerString(data, 2, 3, 1, false));
                    values.put("THDV2", toIntegerString(data, 4, 3, 1, false));
                    values.put("THDV3", toIntegerString(data, 6, 3, 1, false));
                    break;
                default:
                    values.put("THDU12", toIntegerString(data, 2, 3, 1, false));
                    values.put("THDU23", toIntegerString(data, 4, 3, 1, false));
                    values.put("THDU31", toIntegerString(data, 6, 3, 1, false));
            }
            values.put("THDI1", toIntegerString(data, 8, 3, 1, false));
            values.put("THDI2", toIntegerString(data, 10, 3, 1, false));
            values.put("THDI3", toIntegerString(data, 12, 3, 1, false));
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    //read pos energy
    public static byte[] readEnergyPosN200(String gateway, int unitid) {
        // Packed layout, 12 bytes: 0-3 the ratio words, then two 32-bit counters from 0x101C at
        // 4-7 and 8-11.
        ByteBuffer bb = ByteBuffer.allocate(3*4); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1200, 2);
        bb.put(data, 2, 4);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x101C, 4);
        bb.put(data, 2, 8);
        return bb.array();
    }

    public static Hashtable<String, Long> decodeEnergyPosN200(byte[] data, int ctvtscale) {
        Hashtable<String, Long> values = new Hashtable<>();
        try {
            long ctvt = toInteger(data, 0,  false) * toInteger(data, 2,  false) / ctvtscale;
            long i;
            // Each counter is multiplied by 1000, then shifted by a power of ten chosen by the
            // decade of ctvt. It is divided by 100 below 10 and by 10 below 100, left as is below
            // 1000, and multiplied by 10 below 10000, by 100 below 100000, and by 1000 above that.
            // Raw 4567 gives 456700 at ctvt 50 and 45670000 at ctvt 2000.
            i = decodeInteger(data, 4, 4, false).longValue() * 1000L;
            if(ctvt < 10) //convert Wh to kWh with autoranging
                i = i/100;            
            else 
            if(ctvt < 100) //convert Wh to kWh with autoranging
                i = i/10;            
            else 
            if (ctvt < 1000) // W
                i = i/1;
            else 
            if (ctvt < 10000) // hW
                i = i*10;
            else 
            if (ctvt < 100000) // hW
                i = i*100;
            else
                i = i*1000;
            values.put("Ea", i); 
            // The second counter gets the identical scaling, and both chains must change together.
            i = decodeInteger(data, 8, 4, false).longValue() * 1000L;
            if(ctvt < 10) //convert Wh to kWh with autoranging
                i = i/100;            
            else 
            if(ctvt < 100) //convert Wh to kWh with autoranging
                i = i/10;            
            else 
            if (ctvt < 1000) // W
                i = i/1;
            else 
            if (ctvt < 10000) // W
                i = i*10;
            else 
            if (ctvt < 100000) // W
                i = i*100;
            else
                i = i*1000;
            values.put("Er", i); 
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }
    
    public static Hashtable<String, String> displayEnergyPosN200(byte[] data, int ctvtscale) {
        Hashtable<String, String> values = new Hashtable();
        try {
            Hashtable<String, Long> decoded = decodeEnergyPosN200(data, ctvtscale);
            // Long.toString unboxes the value, so a missing key throws, and a failed decode gives
            // an empty table rather than partial strings.
            values.put("Ea", Long.toString(decoded.get("Ea"))); //Wh
            values.put("Er", Long.toString(decoded.get("Er"))); //Wh
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    //read neg energy
    public static byte[] readEnergyNegN200(String gateway, int unitid) {
        // Same 12-byte layout as readEnergyPosN200, with the counters taken from 0x1020.
        ByteBuffer bb = ByteBuffer.allocate(3*4);
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1200, 2);
        bb.put(data, 2, 4);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1020, 4);
        bb.put(data, 2, 8);
        return bb.array();
    }

    public static Hashtable<String, Long> decodeEnergyNegN200(byte[] data, int ctvtscale) {
        Hashtable<String, Long> values = new Hashtable<>();
        try {
            // Same ctvt derivation and decade scaling as decodeEnergyPosN200, with the keys "Ea-"
            // and "Er-".
            long ctvt = toInteger(data, 0,  false) * toInteger(data, 2,  false) / ctvtscale;
            long i;
            i = decodeInteger(data, 4, 4, false).longValue() * 1000L;
            if(ctvt < 10) //convert Wh to kWh with autoranging
                i = i/100;            
            else 
            if(ctvt < 100) //convert Wh to kWh with autoranging
                i = i/10;            
            else 
            if (ctvt < 1000) // W
                i = i/1;
            else 
            if (ctvt < 10000) // W
                i = i*10;
            else 
            if (ctvt < 100000) // W
                i = i*100;
            else                
                i = i*1000;
            values.put("Ea-", i); 
            i = decodeInteger(data, 8, 4, false).longValue() * 1000L;
            if(ctvt < 10) //convert Wh to kWh with autoranging
                i = i/100;            
            else 
            if(ctvt < 100) //convert Wh to kWh with autoranging
                i = i/10;            
            else 
            if (ctvt < 1000) // W
                i = i/1;
            else 
            if (ctvt < 10000) // W
                i = i*10;
            else 
            if (ctvt < 100000) // W
                i = i*100;
            else
                i = i*1000;
            values.put("Er-", i); 
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }
    
    public static Hashtable<String, String> displayEnergyNegN200(byte[] data, int ctvtscale) {
        Hashtable<String, String> values = new Hashtable();
        try {
            Hashtable<String, Long> decoded = decodeEnergyNegN200(data, ctvtscale);
            values.put("Ea-", Long.toString(decoded.get("Ea-"))); //Wh
            values.put("Er-", Long.toString(decoded.get("Er-"))); //Wh
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static byte[] readMaxBaseN200(String gateway, int unitid) {
        // Packed layout, 28 bytes: 0-3 the ratio words, 4-15 three 32-bit values from 0x1056, and
        // 16-27 three from 0x1076.
        ByteBuffer bb = ByteBuffer.allocate(2*2 + 6*2 + 6*2); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1200, 2);
        bb.put(data, 2, 4);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1056, 6);
        bb.put(data, 2, 12);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1076, 6);
        bb.put(data, 2, 12);
        return bb.array();
    }
    
    //IA, IB, IC, PA, QA, SA 
    public static Hashtable<String, Integer> decodeMaxBaseN200(byte[] data, int ctvtscale) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            long ctvt = toInteger(data, 0,  false) * toInteger(data, 2,  false) / ctvtscale;
            values.put("maxI1", toLong(data, 4, false)); //mA
            values.put("maxI2", toLong(data, 8, false)); //mA
            values.put("maxI3", toLong(data, 12, false)); //mA
            // Currents are stored as read. The three powers are divided by 100 when ctvt is under
            // 5000, so raw 123456 at ctvt 100 becomes 1234.
            values.put("maxP+", toLong(data, 16, false)/(ctvt < 5000 ? 100 : 1)); //W or hW 
            values.put("maxQ+", toLong(data, 20, false)/(ctvt < 5000 ? 100 : 1)); //W or hW 
            values.put("maxS", toLong(data, 24, false)/(ctvt < 5000 ? 100 : 1)); //W or hW  
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }
    
    public static Hashtable<String, String> displayMaxBaseN200(byte[] data, int ctvtscale) {
        Hashtable<String, String> values = new Hashtable();
        try {
            Hashtable<String, Integer> decoded = decodeMaxBaseN200(data, ctvtscale);
            // All six values get 4 digits and 3 decimals. P and Q are formatted as signed, so
            // 0x7FFFFFFF shows as "-" for them, while the unsigned entries show "-" for -1.
            values.put("maxI1", toLongString(decoded.get("maxI1"), 4, 3, false)); 
            values.put("maxI2", toLongString(decoded.get("maxI2"), 4, 3, false)); 
            values.put("maxI3", toLongString(decoded.get("maxI3"), 4, 3, false));
            values.put("maxP+", toLongString(decoded.get("maxP+"), 4, 3, true)); 
            values.put("maxQ+", toLongString(decoded.get("maxQ+"), 4, 3, true)); 
            values.put("maxS", toLongString(decoded.get("maxS"), 4, 3, false));
            return values;
        }catch(Exception e) {
            return new Hashtable();
        }
    }

    public static byte[] readMaxExtN200(String gateway, int unitid) {
        // Packed layout, 14 bytes: 0-1 register 0x200B for key naming, then three 32-bit maxima
        // from 0x1064.
        ByteBuffer bb = ByteBuffer.allocate(7*2); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x200B, 1);
        bb.put(data, 2, 2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1064, 6);
        data = bb.put(data, 2, 12).array();
        return data;
    }

    //maxV1, maxV2, maxV3, maxU12, maxU23, maxU31  
    public static byte[] readMaxExtN300(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(7*2); 
        // Takes 0x200B from response offset 24 of a 16-register read, as readTHDN300 does.
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x2000, 8*2);
        bb.put(data, 24, 2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1064, 6);
        data = bb.put(data, 2, 12).array();
        return data;
    }
    
    //maxV1, maxV2, maxV3, maxU12, maxU23, maxU31  
    public static Hashtable<String, Integer> decodeMaxExtN200(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            // The 0, 3, 4 test from decodeTHDN200 picks the names. The three values are 32-bit, at
            // offsets 2, 6 and 10.
            switch (data[1]) {
                case 0:
                case 3:
                case 4:
                    values.put("maxV1", toLong(data, 2, false)); //mV
                    values.put("maxV2", toLong(data, 6, false)); //mV
                    values.put("maxV3", toLong(data, 10, false)); //mV
                    break;
                default:
                    values.put("maxU12", toLong(data, 2, false)); //mV
                    values.put("maxU23", toLong(data, 6, false)); //mV
                    values.put("maxU31", toLong(data, 10, false)); //mV
            }
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }
    
    public static Hashtable<String, String> displayMaxExtN200(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        try {
            switch (data[1]) {
                case 0:
                case 3:
                case 4:
                    values.put("maxV1", toLongString(data, 2, 4, 3, false)); 
                    values.put("maxV2", toLongString(data, 6, 4, 3, false)); 
                    values.put("maxV3", toLongString(data, 10, 4, 3, false)); 
                    break;
                default:
                    values.put("maxU12", toLongString(data, 2, 4, 3, false)); 
                    values.put("maxU23", toLongString(data, 6, 4, 3, false)); 
                    values.put("maxU31", toLongString(data, 10, 4, 3, false)); 
            }
            return values;
        }catch(Exception e) {
            return new Hashtable();
        }
    }

    public static byte[] readAvgExtN200(String gateway, int unitid) {
        // Same 28-byte layout as readMaxBaseN200, with the values read from 0x1050 and 0x1070.
        ByteBuffer bb = ByteBuffer.allocate(2*2 + 6*2 + 6*2); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1200, 2);
        bb.put(data, 2, 4);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1050, 6);
        bb.put(data, 2, 12);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1070, 6);
        data = bb.put(data, 2, 12).array();
        return data;
    }
    
    //IA, IB, IC, PA, QA, SA 
    public static Hashtable<String, Integer> decodeAvgExtN200(byte[] data, int ctvtscale) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            long ctvt = toInteger(data, 0,  false) * toInteger(data, 2,  false) / ctvtscale;
            values.put("avgI1", toLong(data, 4, false)); //mA
            values.put("avgI2", toLong(data, 8, false)); //mA
            values.put("avgI3", toLong(data, 12, false)); //mA
            // Same ctvt and divide-by-100 rule as decodeMaxBaseN200.
            values.put("avgP+", toLong(data, 16, false)/(ctvt < 5000 ? 100 : 1)); //W or hW 
            values.put("avgQ+", toLong(data, 20, false)/(ctvt < 5000 ? 100 : 1)); //W or hW 
            values.put("avgS", toLong(data, 24, false)/(ctvt < 5000 ? 100 : 1)); //W or hW 
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }
    
    public static Hashtable<String, String> displayAvgExtN200(byte[] data, int ctvtscale) {
        Hashtable<String, String> values = new Hashtable();
        try {
            Hashtable<String, Integer> decoded = decodeAvgExtN200(data, ctvtscale);
            values.put("avgI1", toLongString(decoded.get("avgI1"), 4, 3, false)); 
            values.put("avgI2", toLongString(decoded.get("avgI2"), 4, 3, false)); 
            values.put("avgI3", toLongString(decoded.get("avgI3"), 4, 3, false));
            // Unlike displayMaxBaseN200, the powers here are formatted as unsigned.
            values.put("avgP+", toLongString(decoded.get("avgP+"), 4, 3, false)); 
            values.put("avgQ+", toLongString(decoded.get("avgQ+"), 4, 3, false)); 
            values.put("avgS", toLongString(decoded.get("avgS"), 4, 3, false));
            return values;
        }catch(Exception e) {
            return new Hashtable();
        }
    }

    //IA3-IA25, IB3-IB25, IC3-IC25 mA
    public static byte[] readHarmonicIN200(String gateway, int unitid) {
        // The buffer holds 96 bytes but only the first 72 are filled, 24 per phase. The rest stays
        // zero, and the decoders read only offsets 0-71.
        ByteBuffer bb = ByteBuffer.allocate(4*2*12); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7002, 23);
        // A 23-register read covers register offsets 0..22, and response byte 2 + 4*i is register
        // 2*i. The loop therefore takes base, base+2, ..., base+22, twelve values. The phase
        // blocks start 0x40 apart.
        for(int i = 0; i < 12; i++)
            bb.put(data, 2+i*4, 2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7042, 23);
        for(int i = 0; i < 12; i++)
            bb.put(data, 2+i*4, 2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7082, 23);
        for(int i = 0; i < 12; i++)
            bb.put(data, 2+i*4, 2);
        return bb.array();        
    }
    //IA3-IA25, IB3-IB25, IC3-IC25 mA
    public static Hashtable<String, Integer> decodeHarmonicIN200(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            for(int i = 0; i < 12; i++) {
                // Index i is labelled harmonic 2*i+3, giving H3 to H25. Phases 2 and 3 come from
                // offsets 24 and 48.
                values.put("H"+(2*i+3)+"I1", toInteger(data, 2*i, false)); //mA
                values.put("H"+(2*i+3)+"I2", toInteger(data, 24+2*i, false)); //mA
                values.put("H"+(2*i+3)+"I3", toInteger(data, 48+2*i, false)); //mA
            }
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }
    //IA3-IA25, IB3-IB25, IC3-IC25 mA
    public static Hashtable<String, String> displayHarmonicIN200(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        // Builds one bracketed, comma-separated list per phase, such as "[5.7,0,12.3,...]", with 3
        // digits and 1 decimal per entry, at the offsets decodeHarmonicIN200 uses.
        StringBuffer sb1 = new StringBuffer("[");
        StringBuffer sb2 = new StringBuffer("[");
        StringBuffer sb3 = new StringBuffer("[");
        try {
            sb1.append(toIntegerString(data, 0, 3, 1, false)); 
            sb2.append(toIntegerString(data, 24, 3, 1, false)); 
            sb3.append(toIntegerString(data, 48, 3, 1, false));
            // The first entry goes in before the loop so that commas fall only between entries.
            for(int i = 1; i < 12; i++) {
                sb1.append(',').append(toIntegerString(data, 2*i, 3, 1, false)); 
                sb2.append(',').append(toIntegerString(data, 24+2*i, 3, 1, false)); 
                sb3.append(',').append(toIntegerString(data, 48+2*i, 3, 1, false));
            }
            sb1.append(']');
            sb2.append(']');
            sb3.append(']');
            values.put("HI1", sb1.toString());
            values.put("HI2", sb2.toString());
            values.put("HI3", sb3.toString());
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    //V1, V2, V3 mV
    public static byte[] readHarmonicVN200(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(4*2*12); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x200B, 1);
        boolean neutral = false;
        // The raw response still has its two-byte prefix, so data[3] is the low byte of 0x200B.
        switch (data[3]) {
            case 0:
            case 3:
            case 4:
                neutral = true; 
        }
        // Harmonics are read only for codes 0, 3 and 4. Otherwise 96 zero bytes come back, which
        // decode to zeros and display as "0".
        if(neutral) { //neutral
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x70C2, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7102, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7142, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
        } 
        return bb.array();        
    }
    //V1, V2, V3 mV
    public static Hashtable<String, Integer> decodeHarmonicVN200(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            for(int i = 0; i < 12; i++) {
                // Same offsets and H3..H25 naming as decodeHarmonicIN200, with V1..V3 suffixes.
                values.put("H"+(2*i+3)+"V1", toInteger(data, 2*i, false)); //mV
                values.put("H"+(2*i+3)+"V2", toInteger(data, 24+2*i, false)); //mV
                values.put("H"+(2*i+3)+"V3", toInteger(data, 48+2*i, false)); //mV
            }
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayHarmonicVN200(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        StringBuffer sb1 = new StringBuffer("[");
        StringBuffer sb2 = new StringBuffer("[");
        StringBuffer sb3 = new StringBuffer("[");
        try {
            sb1.append(toIntegerString(data, 0, 3, 1, false)); 
            sb2.append(toIntegerString(data, 24, 3, 1, false)); 
            sb3.append(toIntegerString(data, 48, 3, 1, false));
            for(int i = 1; i < 12; i++) {
                sb1.append(',').append(toIntegerString(data, 2*i, 3, 1, false)); 
                sb2.append(',').append(toIntegerString(data, 24+2*i, 3, 1, false)); 
                sb3.append(',').append(toIntegerString(data, 48+2*i, 3, 1, false));
            }
            sb1.append(']');
            sb2.append(']');
            sb3.append(']');
            values.put("HV1", sb1.toString());
            values.put("HV2", sb2.toString());
            values.put("HV3", sb3.toString());
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    //U12, U23, U31 mV
    public static byte[] readHarmonicUN200(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(4*2*12); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x200B, 1);
        boolean neutral = false;
        switch (data[3]) {
            case 0:
            case 3:
            case 4:
                neutral = true; 
        }
        // Reads the same register blocks as readHarmonicVN200, but only when the code is not 0, 3
        // or 4. For any 0x200B value, just one of the two readers fetches data.
        if(!neutral) { //no neutral
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x70C2, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7102, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7142, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
        } 
        return bb.array();        
    }
    //U12, U23, U31 mV
    public static Hashtable<String, Integer> decodeHarmonicUN200(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            for(int i = 0; i < 12; i++) {
                // Same offsets as the other harmonic decoders, labelled U12, U23 and U31.
                values.put("H"+(2*i+3)+"U12", toInteger(data, 2*i, false)); //mV
                values.put("H"+(2*i+3)+"U23", toInteger(data, 24+2*i, false)); //mV
                values.put("H"+(2*i+3)+"U31", toInteger(data, 48+2*i, false)); //mV
            }
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayHarmonicUN200(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        StringBuffer sb1 = new StringBuffer("[");
        StringBuffer sb2 = new StringBuffer("[");
        StringBuffer sb3 = new StringBuffer("[");
        try {
            sb1.append(toIntegerString(data, 0, 3, 1, false)); 
            sb2.append(toIntegerString(data, 24, 3, 1, false)); 
            sb3.append(toIntegerString(data, 48, 3, 1, false));
            for(int i = 1; i < 12; i++) {
                sb1.append(',').append(toIntegerString(data, 2*i, 3, 1, false)); 
                sb2.append(',').append(toIntegerString(data, 24+2*i, 3, 1, false)); 
                sb3.append(',').append(toIntegerString(data, 48+2*i, 3, 1, false));
            }
            sb1.append(']');
            sb2.append(']');
            sb3.append(']');
            values.put("HU12", sb1.toString());
            values.put("HU23", sb2.toString());
            values.put("HU31", sb3.toString());
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    //V1, V2, V3 mV
    public static byte[] readHarmonicVN300(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(4*2*12); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x2000, 16);
        boolean neutral = false;
        // Byte 25 is the low byte of register 11 in a 16-register read from 0x2000, which is
        // 0x200B. The rest matches readHarmonicVN200.
        switch (data[25]) {
            case 0:
            case 3:
            case 4:
                neutral = true; 
        }
        if(neutral) { //neutral
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x70C2, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7102, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7142, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
        } 
        return bb.array();        
    }
    //V1, V2, V3 mV
    public static Hashtable<String, Integer> decodeHarmonicVN300(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            for(int i = 0; i < 12; i++) {
                values.put("H"+(2*i+3)+"V1", toInteger(data, 2*i, false)); //mV
                values.put("H"+(2*i+3)+"V2", toInteger(data, 24+2*i, false)); //mV
                values.put("H"+(2*i+3)+"V3", toInteger(data, 48+2*i, false)); //mV
            }
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayHarmonicVN300(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        StringBuffer sb1 = new StringBuffer("[");
        StringBuffer sb2 = new StringBuffer("[");
        StringBuffer sb3 = new StringBuffer("[");
        try {
            sb1.append(toIntegerString(data, 0, 3, 1, false)); 
            sb2.append(toIntegerString(data, 24, 3, 1, false)); 
            sb3.append(toIntegerString(data, 48, 3, 1, false));
            for(int i = 1; i < 12; i++) {
                sb1.append(',').append(toIntegerString(data, 2*i, 3, 1, false)); 
                sb2.append(',').append(toIntegerString(data, 24+2*i, 3, 1, false)); 
                sb3.append(',').append(toIntegerString(data, 48+2*i, 3, 1, false));
            }
            sb1.append(']');
            sb2.append(']');
            sb3.append(']');
            values.put("HV1", sb1.toString());
            values.put("HV2", sb2.toString());
            values.put("HV3", sb3.toString());
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    //U12, U23, U31 mV
    public static byte[] readHarmonicUN300(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(4*2*12); 
        byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x2000, 16);
        boolean neutral = false;
        // Same code test as readHarmonicVN300 with the branch inverted, as in readHarmonicUN200.
        switch (data[25]) {
            case 0:
            case 3:
            case 4:
                neutral = true; 
        }
        if(!neutral) { //no neutral
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x70C2, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7102, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
            data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7142, 23);
            for(int i = 0; i < 12; i++)
                bb.put(data, 2+i*4, 2);
        } 
        return bb.array();        
    }
    //U12, U23, U31 mV
    public static Hashtable<String, Integer> decodeHarmonicUN300(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<>();
        try {
            for(int i = 0; i < 12; i++) {
                values.put("H"+(2*i+3)+"U12", toInteger(data, 2*i, false)); //mV
                values.put("H"+(2*i+3)+"U23", toInteger(data, 24+2*i, false)); //mV
                values.put("H"+(2*i+3)+"U31", toInteger(data, 48+2*i, false)); //mV
            }
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    public static Hashtable<String, String> displayHarmonicUN300(byte[] data) {
        Hashtable<String, String> values = new Hashtable();
        StringBuffer sb1 = new StringBuffer("[");
        StringBuffer sb2 = new StringBuffer("[");
        StringBuffer sb3 = new StringBuffer("[");
        try {
            sb1.append(toIntegerString(data, 0, 3, 1, false)); 
            sb2.append(toIntegerString(data, 24, 3, 1, false)); 
            sb3.append(toIntegerString(data, 48, 3, 1, false));
            for(int i = 1; i < 12; i++) {
                sb1.append(',').append(toIntegerString(data, 2*i, 3, 1, false)); 
                sb2.append(',').append(toIntegerString(data, 24+2*i, 3, 1, false)); 
                sb3.append(',').append(toIntegerString(data, 48+2*i, 3, 1, false));
            }
            sb1.append(']');
            sb2.append(']');
            sb3.append(']');
            values.put("HU12", sb1.toString());
            values.put("HU23", sb2.toString());
            values.put("HU31", sb3.toString());
            return values;
        } catch(Exception e) {
            return new Hashtable();
        }
    }

    //check harmonic support
    private static boolean checkHarmonicN400(String gateway, int unitid) {
        try {
            // With the two-byte prefix, data[4] is the high byte of 0x1203, and data[6] and
            // data[7] are register 0x1204. The check passes when 0x1204 holds 0x11 0x12, or when
            // that high byte is 0x48. Any failed or short read counts as unsupported.
            byte[] data = user.modbusReadHoldingRegisters(gateway, unitid, 0x1202, 4);
            if(data[6] == 0x11 && data[7] == 0x12)
                return true;
            if(data[4] == 0x48)
                return true;
            return false;
        } catch(Exception e) {
            return false;
        }
    }
    
    public static byte[] readHarmonicIN400(String gateway, int unitid) {
        if(checkHarmonicN400(gateway, unitid))
            return readHarmonicIN200(gateway, unitid);
        // Without support the caller gets 96 zero bytes, the harmonic readers' size, so the
        // harmonic decoders and formatters work on it unchanged.
        return ByteBuffer.allocate(4*2*12).array();
    }

    public static byte[] readHarmonicVN400(String gateway, int unitid) {
        if(checkHarmonicN400(gateway, unitid))
            return readHarmonicVN300(gateway, unitid);
        return ByteBuffer.allocate(4*2*12).array();
    }

    public static byte[] readHarmonicUN400(String gateway, int unitid) {
        if(checkHarmonicN400(gateway, unitid))
            return readHarmonicUN300(gateway, unitid);
        return ByteBuffer.allocate(4*2*12).array();
    }

    //***************************
    // base decode routines
    //***************************
    
    public static int toInteger(byte[] data, int index, boolean signed) {
        // 16-bit big-endian value at index. If index+2 runs past the end, the missing bytes read
        // as zero. A null array or an index past the end gives null from decodeInteger and a
        // NullPointerException here.
        return decodeInteger(data, index, 2, signed).intValue();
    }    
    //0x7fff (signed) or 0xffff (unsigned) means no value
    private static String toIntegerString(byte[] data, int index, int digits, int decimals, boolean signed) {
        int val = decodeInteger(data, index, 2, signed).intValue();
        // Bytes compare as signed Java values, so 0xFF is -1 and the test matches FF FF or, when
        // signed, 7F FF.
        if((data[index] == (signed ? 0x7f : -1)) && data[index+1] == -1) 
            return "-";
        // A value with digits+decimals or more decimal digits becomes "###"; with 3 and 1 that is
        // 10000 and up. For zero, log10 gives negative infinity, which the int cast turns into
        // Integer.MIN_VALUE, so zero reaches the next check.
        if((int)Math.log10(Math.abs(val)) >= digits + decimals)
            return "###";
        if(val == 0)
            return "0";
        if (val > 0) {
            // The value is divided by 10^decimals, then truncated, not rounded, to digits
            // characters before the point. 1234 with 3 and 1 gives "123.4", and since the point
            // sits at position 3 the result is "123". A value that fits, such as 235 giving
            // "23.5", is returned whole.
            String s = Double.toString(val/Math.pow(10, decimals));
            if (s.length() > digits + 1)
                return s.charAt(digits) == '.' ? s.substring(0, digits) : s.substring(0, digits+1);
            return s;
        } else {
            // Negative values allow one more character for the minus sign and are otherwise
            // truncated the same way.
            String s = Double.toString(val/Math.pow(10, decimals));
            if (s.length() > digits + 2)
                return s.charAt(digits+1) == '.' ? s.substring(0, digits+1) : s.substring(0, digits+2);
            return s;
        }
    }

    public static int toLong(byte[] data, int index, boolean signed) {
        // Four bytes are read but intValue is returned, so unsigned values of 2^31 and up wrap
        // negative and 0xFFFFFFFF becomes -1.
        return decodeInteger(data, index, 4, signed).intValue();
    }

    public static String toLongString(byte[] data, int index, boolean signed) {
        long val = decodeInteger(data, index, 4, signed).longValue();
        // Gives an empty string for the no-value pattern, and otherwise the full decimal with no
        // digit limit.
        if((data[index] == (signed ? 0x7f : -1)) && data[index+1] == -1 && data[index+2] == -1 && data[index+3] == -1) 
            return "";
        return Long.toString(val);
    }
    
    private static String toLongString(byte[] data, int index, int digits, int decimals, boolean signed) {
        long val = decodeInteger(data, index, 4, signed).longValue();
        // Same rules as toIntegerString over four bytes. With 4 and 3, raw 230123 gives "230.123",
        // cut to "230.1".
        if((data[index] == (signed ? 0x7f : -1)) && data[index+1] == -1 && data[index+2] == -1 && data[index+3] == -1) 
            return "-";
        // For the settings used, this limit keeps the quotient between 0.001 and 10^7, the range
        // in which Double.toString writes plain decimals, not an exponent.
        if((int)Math.log10(Math.abs(val)) >= digits + decimals)
            return "###";
        if(val == 0)
            return "0";
        if (val > 0) {
            String s = Double.toString(val/Math.pow(10, decimals));
            if (s.length() > digits + 1)
                return s.charAt(digits) == '.' ? s.substring(0, digits) : s.substring(0, digits+1);
            return s;
        } else {
            String s = Double.toString(val/Math.pow(10, decimals));
            if (s.length() > digits + 2)
                return s.charAt(digits+1) == '.' ? s.substring(0, digits+1) : s.substring(0, digits+2);
            return s;
        }
    }

    private static String toLongString(int val, int digits, int decimals, boolean signed) {
        // Takes an already decoded int, so the no-value test compares whole values. It is
        // 0x7FFFFFFF when signed and -1 when unsigned; -1 is what toLong returns for FF FF FF FF.
        if((signed && val == 0x7fffffff) || (!signed && val == -1)) 
            return "-";
        if((int)Math.log10(Math.abs(val)) >= digits + decimals)
             return "###";
        if(val == 0)
            return "0";
        if (val > 0) {
            String s = Double.toString(val/Math.pow(10, decimals));
            if (s.length() > digits + 1)
                return s.charAt(digits) == '.' ? s.substring(0, digits) : s.substring(0, digits+1);
            return s;
        } else {
            String s = Double.toString(val/Math.pow(10, decimals));
            if (s.length() > digits + 2)
                return s.charAt(digits+1) == '.' ? s.substring(0, digits+1) : s.substring(0, digits+2);
            return s;
        }
    }
    
    public static double toVeryLong(byte[] data, int index, boolean signed) {
        // Eight bytes returned as a double. Above 2^53 not every integer is exact.
        return decodeInteger(data, index, 8, signed).doubleValue();
    }

    private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
        try {
            // When index and length are both 0, the array is used as is; otherwise copyOfRange
            // copies the range and pads past the end with zeros. Signed reads two's complement,
            // and unsigned passes signum 1, so FF FF gives -1 or 65535.
            byte[] d = ((index == 0) && (length == 0)) ? data : Arrays.copyOfRange(data, index, index + length);
            if(signed)
                return new BigInteger(d);
            else
                return new BigInteger(1, d);
        } catch (Exception e) {
            // A null array or an index past the end lands here, and callers then fail on the null
            // inside their own catch.
            return null;
        }
    }

    private static Float decodeFloat(byte[] data, int index) {
        try {
            // Builds the IEEE 754 bit pattern from four big-endian bytes. A short array throws,
            // and null is returned.
            return Float.intBitsToFloat((data[3+index] & 0xff) + ((data[2+index] & 0xff) << 8) + ((data[1+index] & 0xff) << 16) + ((data[index] & 0xff) << 24));
        } catch (Exception e) {
            return null;
        }
    }

    public static String toFloatString(byte[] data, int index) {
        // The float is truncated to a whole number. A null from decodeFloat makes longValue throw
        // to the caller.
        return Long.toString(decodeFloat(data, index).longValue());
    }
}
