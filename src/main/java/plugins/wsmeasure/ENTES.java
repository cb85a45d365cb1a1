package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Static helpers that read Modbus holding registers through a gateway and turn the replies into
 * fixed-layout byte arrays. The matching decode and display methods read those arrays by fixed
 * offsets, so a read method and its decoders must change together. Decoders never throw: any
 * failure gives an empty Hashtable.
 */
public class ENTES {

    /**
     * reads the total counter from E-009Ex meters
     * @param gateway the IP address of the EW11 converter
     * @param unitid the slave address
     * @param subaddress the port to query, as a String (Value3 from PACrequest)
     * @return the output in byte[] format
     */
    public static byte[] readTotalCounter(String gateway, int unitid, String subaddress) {
        // Layout: the 8-byte counter at offset 0, then three 2-byte registers at offsets 8, 10 and
        // 12. The decoders read these as multiplier, denominator and unit code.
        ByteBuffer bb = ByteBuffer.allocate(14);
        byte[] data=null;
        try {
        // The first two characters of subaddress are dropped and the rest must parse as an
        // integer. A null or non-numeric subaddress ends in the catch below, which returns null.
        int port=Integer.parseInt(subaddress.substring(2));
        // read the total energy counters
        data = user.modbusReadHoldingRegisters(gateway, unitid, 4*(port-1), 4);
        bb.put(data,2,8);
        // The three per-port tables start 12 registers apart (0x8007, 0x8013, 0x801F). Their order
        // fixes offsets 8, 10 and 12 of the result.
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x8007+port-1, 1);
        bb.put(data,2,2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x8013+port-1, 1);
        bb.put(data,2,2);
        data = user.modbusReadHoldingRegisters(gateway, unitid, 0x801F+port-1, 1);
        bb.put(data,2,2);
        // Only this read method catches failures; the other read methods let exceptions from the
        // read or from a short reply reach the caller.
        return bb.array();
        } catch (Exception ex) { return null;}
    }
    
    /**
     * get the total energy counter of an E-XXX device
     * @param data the output from readTotalCounter
     * @return a Hashtable of Long counts, with Ea as index
     */
    public static Hashtable<String,Long> decodeTotalEnergyCounter( byte[] data) {
        // Null or short data throws inside the try and leaves an empty table, as does any unit
        // code other than 1 or 4.
        Hashtable<String,Long> values=new Hashtable<>();
        try {
        int multiplier=toInteger(data,8,false);
        // A zero denominator throws nothing, because the division is done in double. The cast
        // turns the Infinity into Long.MAX_VALUE, or into 0 when the counter is 0 (0/0 is NaN).
        int denominator=toInteger(data,10,false);
        switch (toInteger(data,12,false)) {
            case 1: // kW
                // Example: counter 12345, multiplier 1, denominator 10 gives 1234.5, and the cast
                // truncates it to 1234.
                values.put("Ea",(Long)(long)(toVeryLong(data,0,false)*multiplier/denominator));
                break;
            case 4:
                // Example: counter 12345, multiplier 1, denominator 10 gives 12345*1000/10 =
                // 1234500.
                values.put("Ea", (Long)(long)(toVeryLong(data,0,false)*1E3*multiplier/denominator));
                break;
            default:
                values=new Hashtable<>();}
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the totals of the counters, to be displayed
     * @param data the byte output of the dedicated query
     * @return a Hashtable of Strings, with Ea as index and energy in kWh as value
     */
    public static Hashtable<String,String> displayTotalEnergyCounter (byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        // Passes the decoded number through unscaled. When decoding fails or the unit code is not
        // accepted, the result is an empty table.
        Long value=decodeTotalEnergyCounter(data).get("Ea");
        if (value!=null) {           
            values.put("Ea",Long.toString(value));
        }
        return values;
    }
    
    /**
     * get the total water counter of a preUBG-Mod device
     * @param data the output from readTotalCounter
     * @return a Hashtable of Long counts, with Ea as index
     */
    public static Hashtable<String,Long> decodeTotalM3Counter( byte[] data) {
        Hashtable<String,Long> values=new Hashtable<>();
        try {
        int multiplier=toInteger(data,8,false);
        int denominator=toInteger(data,10,false);
        switch (toInteger(data,12,false)) {
            case 0x17: // m3
                // Only unit code 0x17 is accepted. Example: counter 250, multiplier 1, denominator
                // 100 gives 250*1000/100 = 2500.
                values.put("Ea", (Long)(long)(toVeryLong(data,0,false)*1E3*multiplier/denominator));
                break;
            default:
                values=new Hashtable<>();}
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
     
    /**
     * get the totals of the counters, to be displayed
     * @param data the byte output of the dedicated query
     * @return a Hashtable of Strings, with Ea as index and volume in liters as value
     */
    public static Hashtable<String,String> displayTotalM3Counter (byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        Long value=decodeTotalM3Counter(data).get("Ea");
        if (value!=null) {           
            values.put("Ea",Long.toString(value));
        }
        return values;
    } 
    
    /**
     * get the VIFM values from the PR46-S meter
     * @param gateway the IP address of the EW11 converter
     * @param unitid the slave address
     * @return the output in byte[] format
     */
    public static byte[] readVIFMPR46S(String gateway, int unitid) {
        // The 44-byte result holds eleven 4-byte values. Each is read from reply offset
        // 2+2*register, because the first two bytes of each reply are skipped.
        ByteBuffer bb=ByteBuffer.allocate(44);
        byte[] data;
        // read the VIFM values
        data=user.modbusReadHoldingRegisters(gateway, unitid, 0, 26);
        // Registers 0-5 go to offsets 0-11 (V1-V3), 14-19 to 12-23 (I1-I3), 22-23 to 24 (In), 8-13
        // to 28-39 (U12-U31) and 24-25 to 40 (F). Registers 6-7 and 20-21 are left out. The put
        // order fixes the offsets.
        bb.put(data,2,12);
        bb.put(data,30,12);
        bb.put(data,46,4);
        bb.put(data,18,12);
        bb.put(data,50,4);
        return bb.array();
    }
    
    /**
     * get the VIFM values of an PR46-S device
     * @param data the output from readVIFMPR46S
     * @return a Hashtable of Integer values, with keys indicating the parameter
     */
    public static Hashtable<String,Integer> decodeVIFMPR46S(byte[] data) {
        Hashtable<String,Integer> values=new Hashtable<>();
        try {
        // Values are unsigned 32-bit but are returned as int, so raw values of 2^31 or more wrap
        // negative. The all-ones pattern 0xFFFFFFFF comes out as -1.
        values.put("V1", (Integer)toLong(data,0,false));
        values.put("V2", (Integer)toLong(data,4,false));
        values.put("V3", (Integer)toLong(data,8,false));
        values.put("I1", (Integer)toLong(data,12,false));
        values.put("I2", (Integer)toLong(data,16,false));
        values.put("I3", (Integer)toLong(data,20,false));
        values.put("In", (Integer)toLong(data,24,false));
        values.put("U12", (Integer)toLong(data,28,false));
        values.put("U23", (Integer)toLong(data,32,false));
        values.put("U31", (Integer)toLong(data,36,false));
        values.put("F",  (Integer)toLong(data,40,false));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the VIFM values of an PR46-S device to be displayed
     * @param data the output from readVIFMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
    */
    public static Hashtable<String,String> displayVIFMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {
        // The last number passed is the count of decimals the raw value is divided by. Example:
        // raw 2305 with one decimal displays "230.5".
        values.put("V1", toLongString(data,0,4,1,false));
        values.put("V2", toLongString(data,4,4,1,false));
        values.put("V3", toLongString(data,8,4,1,false));
        values.put("I1", toLongString(data,12,4,3,false));
        values.put("I2", toLongString(data,16,4,3,false));
        values.put("I3", toLongString(data,20,4,3,false));
        values.put("In", toLongString(data,24,4,3,false));
        values.put("U12", toLongString(data,28,4,1,false));
        values.put("U23", toLongString(data,32,4,1,false));
        values.put("U31", toLongString(data,36,4,1,false));
        values.put("F", toLongString(data,40,4,2,false));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the power values from an PR46-S meter
     * @param gateway the IP address of the EW11 converter
     * @param unitid the slave address
     * @return the output in byte[] format
     */
    public static byte[] readPowerMPR46S(String gateway, int unitid) {
        // Registers 26-31 give P1-P3 (offsets 0-11) and 38-45 give P and Q1-Q3 (12-27). Registers
        // 56-63 give Q and S1-S3 (28-43), 70-71 give S (44) and 80-81 give PF (48).
        ByteBuffer bb=ByteBuffer.allocate(52);
        byte[] data;
        data=user.modbusReadHoldingRegisters(gateway, unitid, 26, 6);
        bb.put(data,2,12);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 38, 8);
        bb.put(data,2,16);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 56, 8);
        bb.put(data,2,16);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 70, 2);
        bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 80, 2);
        bb.put(data,2,4);
        return bb.array();
    }
    
    /**
     * get the power readings of an PR46-S device
     * @param data the output from readPowerMPR46S
     * @return a Hashtable of Float values, with keys indicating the parameter
     */
    public static Hashtable<String,Float> decodePowerMPR46S(byte[] data) {
        Hashtable<String,Float> values=new Hashtable<>();
        try {
        // Values are big-endian IEEE 754 floats. A short array makes decodeFloat return null, and
        // Hashtable.put then throws on the null, leaving an empty table.
        values.put("P1", decodeFloat(data,0));
        values.put("P2", decodeFloat(data,4));
        values.put("P3",decodeFloat(data,8));
        values.put("P",decodeFloat(data,12));
        values.put("Q1", decodeFloat(data,16));
        values.put("Q2", decodeFloat(data,20));
        values.put("Q3",decodeFloat(data,24));
        values.put("Q",decodeFloat(data,28));
        values.put("S1", decodeFloat(data,32));
        values.put("S2", decodeFloat(data,36));
        values.put("S3",decodeFloat(data,40));
        values.put("S",decodeFloat(data,44));
        // PF is a signed 32-bit integer, not a float; it is only converted to Float to fit the
        // table.
        values.put("PF",(float)(int)toLong(data,48,true));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the power readings of an PR46-S device to be displayed
     * @param data the output from readPowerMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
     */
    public static Hashtable<String,String> displayPowerMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {
        // The float is truncated to a whole number before scaling. Example: 1234.9 becomes 1234
        // and displays as "1.234".
        values.put("P1", toFloatString(data,0,4,3));
        values.put("P2", toFloatString(data,4,4,3));
        values.put("P3", toFloatString(data,8,4,3));
        values.put("P", toFloatString(data,12,4,3));
        values.put("Q1", toFloatString(data,16,4,3));
        values.put("Q2", toFloatString(data,20,4,3));
        values.put("Q3", toFloatString(data,24,4,3));
        values.put("Q", toFloatString(data,28,4,3));
        values.put("S1", toFloatString(data,32,4,3));
        values.put("S2", toFloatString(data,36,4,3));
        values.put("S3", toFloatString(data,40,4,3));
        values.put("S", toFloatString(data,44,4,3));
        // Signed with three decimals. Example: raw -950 displays as "-0.95".
        values.put("PF", toLongString(data,48,4,3,true));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the THD values from the PR46-S meter
     * @param gateway the IP address of the EW11 converter
     * @param unitid the slave address
     * @return the output in byte[] format
     */
    public static byte[] readTHDMPR46S(String gateway, int unitid) {
        // Registers 2000-2011 go to offsets 0-23 (THDU12-THDU31, THDV1-THDV3), 2014-2019 to 24-35
        // (THDI1-THDI3) and 2022-2023 to 36 (THDIn).
        ByteBuffer bb=ByteBuffer.allocate(40);
        byte[] data;
        // read the THD values
        data=user.modbusReadHoldingRegisters(gateway, unitid, 2000, 24);
        bb.put(data,2,24);
        bb.put(data,30,12);
        bb.put(data,46,4);
        return bb.array();
    }
    
    /**
     * get the THD values of an PR46-S device
     * @param data the output from readTHDMPR46S
     * @return a Hashtable of Integer values, with keys indicating the parameter
     */
    public static Hashtable<String,Integer> decodeTHDMPR46S(byte[] data) {
        Hashtable<String,Integer> values=new Hashtable<>();
        try {
        values.put("THDU12", (Integer)toLong(data,0,false));
        values.put("THDU23", (Integer)toLong(data,4,false));
        values.put("THDU31", (Integer)toLong(data,8,false));
        values.put("THDV1", (Integer)toLong(data,12,false));
        values.put("THDV2", (Integer)toLong(data,16,false));
        values.put("THDV3", (Integer)toLong(data,20,false));
        values.put("THDI1", (Integer)toLong(data,24,false));
        values.put("THDI2", (Integer)toLong(data,28,false));
        values.put("THDI3", (Integer)toLong(data,32,false));
        values.put("THDIn", (Integer)toLong(data,36,false));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the THD readings of an PR46-S device to be displayed
     * @param data the output from readTHDMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
     */
    public static Hashtable<String,String> displayTHDMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {
        // Example: raw 80 with three digits and one decimal displays "8.0". Raw values of 10000 or
        // more display "###".
        values.put("THDU12", toLongString(data,0,3,1,false));
        values.put("THDU23", toLongString(data,4,3,1,false));
        values.put("THDU31", toLongString(data,8,3,1,false));
        values.put("THDV1", toLongString(data,12,3,1,false));
        values.put("THDV2", toLongString(data,16,3,1,false));
        values.put("THDV3", toLongString(data,20,3,1,false));
        values.put("THDI1", toLongString(data,24,3,1,false));
        values.put("THDI2", toLongString(data,28,3,1,false));
        values.put("THDI3", toLongString(data,32,3,1,false));
        values.put("THDIn", toLongString(data,36,3,1,false));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * checks whether at least one of the THDU12, THDU23, THDU31 readings is 80 or more
     * @param data the output from readTHDMPR46S
     * @return true if at least one of these readings is 80 or more, false otherwise or if the data cannot be read
     */
    public static boolean chechTHDMPR46S(byte[] data) {
        boolean outcome;
        try {
        // The comparison uses raw unscaled values, so the threshold 80 is what displayTHDMPR46S
        // shows as "8.0". A wrapped value or the 0xFFFFFFFF sentinel decodes negative and never
        // reaches it.
        outcome=toLong(data,0,false)>=80 || (Integer)toLong(data,4,false)>=80 || (Integer)toLong(data,8,false)>=80;
        } catch (Exception ex) { return false; }
        return outcome;
    }
    
    /**
     * get the positive energy counter from an PR46-S device
     * @param gateway the IP address of the EW11 converter
     * @param unitid the slave address
     * @return the output in byte[] format
     */
    public static byte[] readEnergyPosMPR46S(String gateway, int unitid) {
        // reads positive active & reactive energy from the PR46-S meters
        ByteBuffer bb=ByteBuffer.allocate(16);
        byte[] data;
        // Registers 216-219 give Ea at offset 0 and 296-299 give Er at offset 8.
        data=user.modbusReadHoldingRegisters(gateway, unitid, 216, 4);
        bb.put(data,2,8);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 296, 4);
        bb.put(data,2,8);
        return bb.array();
    }

    /**
     * get the positive energy counter of an PR46-S device
     * @param data the output from readEnergyPosMPR46S
     * @return a Hashtable of Long values, with keys indicating the parameter
     */
    public static Hashtable<String,Long> decodeEnergyPosMPR46S(byte[] data) {
        Hashtable<String,Long> values=new Hashtable<>();
        try {
        // The 8-byte counter passes through a double, so counts above 2^53 lose their lowest
        // digits. Math.round returns a whole double unchanged as a long.
        values.put("Ea",Math.round(toVeryLong(data,0,false)));
        values.put("Er",Math.round(toVeryLong(data,8,false)));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the positive energy counter from an PR46-S meter, to be displayed
     * @param data the output from readEnergyPosMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
     */
    public static Hashtable<String,String> displayEnergyPosMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {
        values.put("Ea",Long.toString(Math.round(toVeryLong(data,0,false))));
        values.put("Er",Long.toString(Math.round(toVeryLong(data,8,false))));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the negative energy counter from an PR46-S device
     * @param gateway the IP address of the EW11 converter
     * @param unitid the slave address
     * @return the output in byte[] format
     */
    public static byte[] readEnergyNegMPR46S(String gateway, int unitid) {
        // reads negative active & reactive energy from the PR46-S meters
        ByteBuffer bb=ByteBuffer.allocate(24);
        byte[] data;
        // Registers 236 (Ea-), 336 (Er-) and 256 (Es) fill offsets 0, 8 and 16 in call order, not
        // register order. Reordering the calls shifts the keys.
        data=user.modbusReadHoldingRegisters(gateway, unitid, 236, 4);
        bb.put(data,2,8);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 336, 4);
        bb.put(data,2,8);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 256, 4);
        bb.put(data,2,8);
        return bb.array();
    }

    /**
     * get the negative energy counter of an PR46-S device
     * @param data the output from readEnergyNegMPR46S
     * @return a Hashtable of Long values, with keys indicating the parameter
     */
    public static Hashtable<String,Long> decodeEnergyNegMPR46S(byte[] data) {
        Hashtable<String,Long> values=new Hashtable<>();
        try {
        values.put("Ea-",Math.round(toVeryLong(data,0,false)));
        values.put("Er-",Math.round(toVeryLong(data,8,false)));
        values.put("Es",Math.round(toVeryLong(data,16,false)));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }

    /**
     * get the negative energy counter from an PR46-S meter, to be displayed
     * @param data the output from readEnergyNegMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
     */
    public static Hashtable<String,String> displayEnergyNegMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {        
        values.put("Ea-",Long.toString(Math.round(toVeryLong(data,0,false))));
        values.put("Er-",Long.toString(Math.round(toVeryLong(data,8,false))));
        values.put("Es",Long.toString(Math.round(toVeryLong(data,16,false))));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }

    /**
     * get the MAX Base parameters from an PR46-S device
     * @param gateway the IP address of the EW11 converter
     * @param unitid the slave address
     * @return the output in byte[] format
     */
    public static byte[] readMaxBaseMPR46S(String gateway, int unitid) {
        // reads the Max.base values (msb+lsb)
        ByteBuffer bb=ByteBuffer.allocate(32);
        byte[] data;
        // Eight 4-byte values at offsets 0-28: maxI1, maxI2, maxI3 and maxIn as unsigned integers,
        // then maxP+, maxP-, maxQ+ and maxS as floats.
        data=user.modbusReadHoldingRegisters(gateway, unitid, 828, 2);    bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 832, 2);    bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 836, 2);    bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 844, 2);    bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 864, 2);    bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 868, 2);    bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 908, 2);    bb.put(data,2,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 936, 2);    bb.put(data,2,4);
        return bb.array();
    }

    /**
     * get the MAX Base parameters of an PR46-S device
     * @param data the output from readMaxBaseMPR46S
     * @return a Hashtable of Integer values, with keys indicating the parameter
     */
    public static Hashtable<String,Integer> decodeMaxBaseMPR46S(byte[] data) {
        Hashtable<String,Integer> values=new Hashtable<>();
        try {
        values.put("maxI1",(Integer)toLong(data,0,false));
        values.put("maxI2",(Integer)toLong(data,4,false));
        values.put("maxI3",(Integer)toLong(data,8,false));
        values.put("maxIn",(Integer)toLong(data,12,false));
        // Math.round of a float gives the nearest int, and a NaN float gives 0.
        values.put("maxP+",Math.round(decodeFloat(data,16)));
        values.put("maxP-",Math.round(decodeFloat(data,20)));
        values.put("maxQ+",Math.round(decodeFloat(data,24)));
        values.put("maxS",Math.round(decodeFloat(data,28)));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the MAX Base parameters from an PR46-S device, to be displayed
     * @param data the output from readMaxBaseMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
     */
    public static Hashtable<String,String> displayMaxBaseMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {
        values.put("maxI1", toLongString(data,0,4,3,false));
        values.put("maxI2", toLongString(data,4,4,3,false));
        values.put("maxI3", toLongString(data,8,4,3,false));
        values.put("maxIn", toLongString(data,12,4,3,false));
        values.put("maxP+", toFloatString(data,16,4,3));
        values.put("maxP-", toFloatString(data,20,4,3));
        values.put("maxQ+", toFloatString(data,24,4,3));
        values.put("maxS", toFloatString(data,28,4,3));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the MAX Ext. parameters from an PR46-S device
     * @param gateway the IP address
     * @param unitid the slave Address
     * @return the output in byte[] format
     */
    public static byte[] readMaxExtMPR46S(String gateway, int unitid) {        
        // reads the Max.Ext values (msb+lsb)
        ByteBuffer bb=ByteBuffer.allocate(28);
        byte[] data;
        // From each 10-register reply, only every fourth register pair is kept (reply bytes 2, 10
        // and 18). Registers 816, 820 and 824 give U12-U31 at offsets 0-11; 800, 804 and 808 give
        // V1-V3 at offsets 12-23.
        data=user.modbusReadHoldingRegisters(gateway, unitid, 816, 10);
        bb.put(data,2,4);
        bb.put(data,10,4);
        bb.put(data,18,4);
        data=user.modbusReadHoldingRegisters(gateway, unitid, 800, 10);
        bb.put(data,2,4);
        bb.put(data,10,4);
        bb.put(data,18,4);
        // Frequency goes to offset 24. A 10-register reply must hold at least 22 bytes for the
        // copies above.
        data=user.modbusReadHoldingRegisters(gateway, unitid, 25034, 2);
        bb.put(data,2,4);
        return bb.array();
    }
    
    /**
     * get the MAX Ext. parameters of an PR46-S device
     * @param data the output from readMaxExtMPR46S
     * @return a Hashtable of Integer values, with keys indicating the parameter
     */
    public static Hashtable<String,Integer> decodeMaxExtMPR46S(byte[] data) {
        Hashtable<String,Integer> values=new Hashtable<>();
        try {
        values.put("maxU12", (Integer)toLong(data,0,false));
        values.put("maxU23", (Integer)toLong(data,4,false));
        values.put("maxU31", (Integer)toLong(data,8,false));
        values.put("maxV1", (Integer)toLong(data,12,false));
        values.put("maxV2", (Integer)toLong(data,16,false));
        values.put("maxV3", (Integer)toLong(data,20,false));
        values.put("maxF", (Integer)toLong(data,24,false));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the MAX Ext. parameters from an PR46-S device, to be displayed
     * @param data the output from readMaxExtMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
     */
    public static Hashtable<String,String> displayMaxExtMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {
        values.put("maxU12", toLongString(data,0,4,3,false));
        values.put("maxU23", toLongString(data,4,4,3,false));
        values.put("maxU31", toLongString(data,8,4,3,false));
        values.put("maxV1", toLongString(data,12,4,3,false));
        values.put("maxV2", toLongString(data,16,4,3,false));
        values.put("maxV3", toLongString(data,20,4,3,false));
        values.put("maxF", toLongString(data,24,4,2,false));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
  /**
   * get the AVG Ext. parameters from an PR46-S device
   * @param gateway the IP address 
   * @param unitid the slave address
   * @return the output in byte[] format
   */  
  public static byte[] readAvgExtMPR46S(String gateway, int unitid) {
        // reads the AVG Ext values (msb+lsb)
        ByteBuffer bb=ByteBuffer.allocate(64);
        byte[] data;
        data=user.modbusReadHoldingRegisters(gateway, unitid, 25004, 14);
        // Registers 25012-25017 are copied first so offsets 0-11 hold U12-U31, matching the
        // decoders; 25004-25009 then give V1-V3 at 12-23. Registers 25010-25011 are left out.
        bb.put(data,18,12);bb.put(data,2,12); // V1 V2 V3 and U12 U23 U31
        data=user.modbusReadHoldingRegisters(gateway, unitid, 25018, 2);
        bb.put(data,2,4); // freq
        data=user.modbusReadHoldingRegisters(gateway, unitid, 24004, 8);
        bb.put(data,2,16);  // I1,I2,I3,In
        data=user.modbusReadHoldingRegisters(gateway, unitid, 26004, 14);
        // Registers 26004-26009 give avgP+, avgP- and avgQ+ (offsets 44-55), 26012-26013 give
        // avgQ- (56) and 26016-26017 give avgS (60). The reply must reach byte 29.
        bb.put(data,2,12);bb.put(data,18,4);bb.put(data,26,4); // P,Q,S
        return bb.array();
    }
    
    /**
     * get the AVG Ext. parameters of an PR46-S device
     * @param data the output from readAvgExtMPR46S
     * @return a Hashtable of Integer values, with keys indicating the parameter
     */
    public static Hashtable<String,Integer> decodeAvgExtMPR46S(byte[] data) {
        Hashtable<String,Integer> values=new Hashtable<>();
        try {
        values.put("avgU12", (Integer)toLong(data,0,false));
        values.put("avgU23", (Integer)toLong(data,4,false));
        values.put("avgU31", (Integer)toLong(data,8,false));
        values.put("avgV1", (Integer)toLong(data,12,false));
        values.put("avgV2", (Integer)toLong(data,16,false));
        values.put("avgV3", (Integer)toLong(data,20,false));
        values.put("avgF", (Integer)toLong(data,24,false));
        values.put("avgI1", (Integer)toLong(data,28,false));
        values.put("avgI2", (Integer)toLong(data,32,false));
        values.put("avgI3", (Integer)toLong(data,36,false));
        values.put("avgIn", (Integer)toLong(data,40,false));
        values.put("avgP+", Math.round(decodeFloat(data,44)));
        values.put("avgP-", Math.round(decodeFloat(data,48)));
        values.put("avgQ+", Math.round(decodeFloat(data,52)));
        values.put("avgQ-", Math.round(decodeFloat(data,56)));
        values.put("avgS", Math.round(decodeFloat(data,60)));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }

    /**
     * get the AVG Ext. parameters from an PR46-S device, to be displayed
     * @param data the output from readAvgExtMPR46S
     * @return a Hashtable of String values, with keys indicating the parameter
     */
    public static Hashtable<String,String> displayAvgExtMPR46S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        try {
        values.put("avgU12", toLongString(data,0,4,1,false));
        values.put("avgU23", toLongString(data,4,4,1,false));
        values.put("avgU31", toLongString(data,8,4,1,false));
        values.put("avgV1", toLongString(data,12,4,1,false));
        values.put("avgV2", toLongString(data,16,4,1,false));
        values.put("avgV3", toLongString(data,20,4,1,false));
        values.put("avgF", toLongString(data,24,4,2,false));
        values.put("avgI1", toLongString(data,28,4,3,false));
        values.put("avgI2", toLongString(data,32,4,3,false));
        values.put("avgI3", toLongString(data,36,4,3,false));
        values.put("avgIn", toLongString(data,40,4,3,false));
        values.put("avgP+", toFloatString(data,44,4,3));
        values.put("avgP-", toFloatString(data,48,4,3));
        values.put("avgQ+", toFloatString(data,52,4,3));
        values.put("avgQ-", toFloatString(data,56,4,3));
        values.put("avgS", toFloatString(data,60,4,3));
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the Harmonics for current from an IMPR47-S device
     * @param gateway the IP address 
     * @param unitid the slave address
     * @return the output in byte[] format
     */    
    public static byte[] readHarmonicIMPR47S(String gateway, int unitid) {
        // reads harmonics 3-25 from IMPR47-S meters
        // total length= 4 phases * 12 harmonics * 2 bytes
        ByteBuffer bb=ByteBuffer.allocate(96);
        // Each harmonic uses a 10-register block. The last value read, In of block 12, ends at
        // reply byte 231, and 115 registers give exactly 2+230 = 232 bytes.
        byte[] data=user.modbusReadHoldingRegisters(gateway, unitid, 3006, 115);
        // In each block, I1, I2, I3 and In sit at registers +0, +1, +2 and +4; register +3 is left
        // out. The result is phase-major, with 24 bytes per phase.
        for (int i=0;i<12;++i) bb.put(data,2+i*20,2); // I1
        for (int i=0;i<12;++i) bb.put(data,4+i*20,2); // I2
        for (int i=0;i<12;++i) bb.put(data,6+i*20,2); // I3
        for (int i=0;i<12;++i) bb.put(data,10+i*20,2); // In
        return bb.array();
    }
    
    /**
     * get the harmonics for current of an IMPR47-S device
     * @param data the output from readHarmonicIMPR47S
     * @return a Hashtable of Integer values, with keys indicating the parameter
     */
    public static Hashtable<String,Integer> decodeHarmonicIMPR47S(byte[] data) {
        Hashtable<String,Integer> values=new Hashtable<>();
        try {
        for (int i=0; i<12;++i) {
            // Entry i is harmonic order 2*i+3, so the keys run from "H3I1" to "H25In".
            values.put("H"+(2*i+3)+"I1",toInteger(data,2*i,false));
            values.put("H"+(2*i+3)+"I2",toInteger(data,24+2*i,false));
            values.put("H"+(2*i+3)+"I3",toInteger(data,48+2*i,false));
            values.put("H"+(2*i+3)+"In",toInteger(data,72+2*i,false));
        }
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the measured current harmonics from an IMPR47-S device
     * @param data the output from readHarmonicIMPR47S
     * @return with Hashtable of Strings, with index the phase
     */
    public static Hashtable<String,String> displayHarmonicIMPR47S(byte[] data) {
        Hashtable<String,String> values=new Hashtable<>();
        StringBuffer sb1=new StringBuffer("["), sb2=new StringBuffer("["), sb3=new StringBuffer("["), sbn=new StringBuffer("[");
        try {
        // Each phase becomes a list "[a,b,...]" of 12 values with one decimal. Raw 123 shows as
        // "12.3", and raw 0xFFFF shows as "-". Any failure drops all four lists, not just the one
        // being built.
        sb1.append(toIntegerString(data,0,3,1,false));          sb2.append(toIntegerString(data,24,3,1,false));
        sb3.append(toIntegerString(data,48,3,1,false));         sbn.append(toIntegerString(data,72,3,1,false));
        for (int i=1;i<12;++i) {
            sb1.append(',');                    sb1.append(toIntegerString(data,2*i,3,1,false)); //I1
            sb2.append(',');                    sb2.append(toIntegerString(data,24+2*i,3,1,false)); // I2
            sb3.append(',');                    sb3.append(toIntegerString(data,48+2*i,3,1,false)); // I3
            sbn.append(',');                    sbn.append(toIntegerString(data,72+2*i,3,1,false)); // In
        }
        sb1.append(']');    sb2.append(']');    sb3.append(']');    sbn.append(']');
        values.put("HI1",sb1.toString()); values.put("HI2",sb2.toString());
        values.put("HI3",sb3.toString()); values.put("HIn",sbn.toString());
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }    
    
    /**
     * get the Harmonics for voltage from an IMPR47-S device
     * @param gateway the IP address 
     * @param unitid the slave address
     * @return the output in byte[] format
     */    
    public static byte[] readHarmonicVMPR47S(String gateway, int unitid) {
        // reads harmonics 3-25 from IMPR47-S meters
        ByteBuffer bb= ByteBuffer.allocate(72);
        // Each voltage harmonic uses an 8-register block with V1-V3 at +0 to +2. The last value
        // ends at reply byte 183, and 91 registers give exactly 184 bytes.
        byte[] data=user.modbusReadHoldingRegisters(gateway, unitid, 4005, 91);
        for (int i=0;i<12;++i) bb.put(data,2+i*16,2); // V1
        for (int i=0;i<12;++i) bb.put(data,4+i*16,2); // V2
        for (int i=0;i<12;++i) bb.put(data,6+i*16,2); // V3
        return bb.array();
    }
    
    /**
     * get the voltage harmonics of an IMPR47-S device
     * @param data the output from readHarmonicVMPR47S
     * @return a Hashtable of Integer values, with keys indicating the parameter
     */
    public static Hashtable<String,Integer> decodeHarmonicVMPR47S(byte[] data) {
        Hashtable<String,Integer> values=new Hashtable<>();
        try {
        for (int i=0;i<12;++i) {
            values.put("H"+(2*i+3)+"V1",toInteger(data,2*i,false));
            values.put("H"+(2*i+3)+"V2",toInteger(data,24+2*i,false));
            values.put("H"+(2*i+3)+"V3",toInteger(data,48+2*i,false));
        }
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }
    
    /**
     * get the measured voltage harmonics from an IMPR47-S device
     * @param data the output from readHarmonicVMPR47S
     * @return A Hashtable of Strings, with index the phase
     */
    public static Hashtable<String,String> displayHarmonicVMPR47S(byte[] data) {
         // puts harmonic data in a Hashtable
        Hashtable<String,String> values=new Hashtable<>();
        StringBuffer sb1=new StringBuffer("["), sb2=new StringBuffer("["), sb3=new StringBuffer("[");
        try {
        sb1.append(toIntegerString(data,0,3,1,false));
        sb2.append(toIntegerString(data,24,3,1,false));
        sb3.append(toIntegerString(data,48,3,1,false));
        for (int i=1;i<12;++i) {
            sb1.append(',');                    sb1.append(toIntegerString(data,2*i,3,1,false)); //V1
            sb2.append(',');                    sb2.append(toIntegerString(data,24+2*i,3,1,false)); // V2
            sb3.append(',');                    sb3.append(toIntegerString(data,48+2*i,3,1,false)); // V3
        }
        sb1.append(']');    sb2.append(']');    sb3.append(']');
        values.put("HV1",sb1.toString()); values.put("HV2",sb2.toString()); values.put("HV3",sb3.toString());
        } catch (Exception ex) { values=new Hashtable<>(); }
        return values;
    }    
    
    
    /**
     * return an integer value from a byte[] array
     * @param data the byte[] array to be read
     * @param index the starting index
     * @param signed indicates whether the value is signed or unsigned
     * @return an integer value
     */
    public static int toInteger(byte[] data, int index, boolean signed) {
          // Reads two bytes, most significant first.
          return decodeInteger(data,index,2,signed).intValue();
    }
    
     /**
     * returns an integer value from a byte array buffer, to be displayed with a parametrized number of digits
     * Output will be limited, if necessary, to digits+decimals digits by truncating the number on the right
     * @param data the byte[] buffer
     * @param index the starting index
     * @param digits the max number of digits before decimal point
     * @param decimals the max number of digits after decimal point
     * @param signed indicates whether the output is signed (true) or unsigned (false)
     * @return the truncated value, '-' if the raw value is the maximum (7fff if signed, ffff if unsigned), and ### if the value is longer than digits+decimals
     */
    private static String toIntegerString(byte[] data, int index, int digits, int decimals, boolean signed) {
        // Decoding happens before the sentinel check, so null data throws here instead of
        // returning a string.
        int val=decodeInteger(data,index,2,signed).intValue();
        // The sentinel must be tested before the length check. For zero, log10 gives -Infinity,
        // the int cast makes that Integer.MIN_VALUE, and so zero never shows "###".
        if (data[index]==(signed ?  (byte)0x7f : (byte)0xff) && data[index+1]==(byte)0xff) return "-"; // 7fff  or ffff
        else if ((int)Math.log10(Math.abs(val))>=digits+decimals) return "###"; // if the number is too long
        else if (val ==0) return "0"; // if the value is 0
        else if (val>0) {
            // At most digits+1 characters are kept, including the point. When the point falls
            // exactly at position digits, only the whole part is kept. With three digits and one
            // decimal, raw 9999 gives "999.9", which is cut to "999".
            String s=Double.toString(val/Math.pow(10,decimals));
            if (s.length()>digits+1) return s.charAt(digits)=='.' ? s.substring(0,digits) : s.substring(0, digits+1);
            else return s;
        } else {
            // A negative value keeps one more character for the sign.
            String s=Double.toString(val/Math.pow(10,decimals));
            if (s.length()>digits+2) return s.charAt(digits+1)=='.' ? s.substring(0,digits+1) : s.substring(0, digits+2);
            else return s;
        }        
    }
    
    /**
     * return an integer value from a byte[] array
     * @param data the byte[] array to be read
     * @param index the starting index
     * @param signed indicates whether the value is signed or unsigned
     * @return an integer value
     */
    public static int toLong(byte[] data, int index, boolean signed) {
        // Four bytes returned as int. Unsigned values of 2^31 or more wrap negative through
        // intValue.
        return decodeInteger(data, index,4,signed).intValue();
    }
    
     /**
     * returns a long value from a byte array buffer, to be displayed
     * @param data the byte[] buffer
     * @param index the starting index
     * @param signed indicates whether the output is signed (true) or unsigned (false)
     * @return the value, or an empty String if the raw value is the maximum (7fffffff if signed, ffffffff if unsigned)
     */
    public static String toLongString(byte[] data, int index, boolean signed) {
        long val=decodeInteger(data,index,4,signed).longValue();
        // The all-ones pattern gives an empty string here, unlike the "-" of the formatted
        // variant.
        if (data[index]==(signed ? (byte)0x7f : (byte)0xff) && data[index+1]==(byte)0xff && data[index+2]==(byte)0xff && data[index+3]==(byte)0xff) return "";
        else return Long.toString(val);
    }
    
    /**
     * returns a long value from a byte array buffer, to be displayed with a parametrized number of digits
     * Output will be limited, if necessary, to digits+decimals digits by truncating the number on the right
     * @param data the byte[] buffer
     * @param index the starting index
     * @param digits the max number of digits before decimal point
     * @param decimals the max number of digits after decimal point
     * @param signed indicates whether the output is signed (true) or unsigned (false)
     * @return the truncated value, '-' if the raw value is the maximum (7fffffff if signed, ffffffff if unsigned), and ### if the value is longer than digits+decimals
     */    
    private static String toLongString(byte[] data, int index, int digits, int decimals, boolean signed) {
        // These are the same rules as toIntegerString over four bytes. "###" appears once |val|
        // reaches 10^(digits+decimals), for example 10,000,000 with four digits and three
        // decimals.
        long val=decodeInteger(data,index,4,signed).longValue();
        if (data[index]==(signed ? (byte)0x7f : (byte)0xff) &&
                data[index+1]==(byte)0xff && data[index+2]==(byte)0xff && data[index+3]==(byte)0xff) return "-";
        else if ((int)Math.log10(Math.abs(val))>=digits+decimals) return "###";
        else if (val == 0) return "0";
        else if (val>0) {
            // With four digits and three decimals, raw 12345 gives "12.345", which is cut to
            // "12.34", and raw 1234567 gives "1234". For the digits and decimals passed in this
            // class, the quotient stays between 10^-3 and 10^4, so Double.toString never uses E
            // notation.
            String s=Double.toString(val/Math.pow(10,decimals));
            if (s.length()>digits+1) return s.charAt(digits)=='.' ? s.substring(0,digits) : s.substring(0, digits+1);
            else return s;
        } else {
            String s=Double.toString(val/Math.pow(10,decimals));
            if (s.length()>digits+2) return s.charAt(digits+1)=='.' ? s.substring(0,digits+1) : s.substring(0, digits+2);
            else return s;
        }        
    }
    
    /**
     * returns a very long value as double from a byte array buffer
     * @param data a byte[] buffer
     * @param index the starting index
     * @param signed indicates whether the value is signed or not
     * @return a long value from a byte array buffer, transformed as a double
     */
    public static double toVeryLong(byte[] data, int index, boolean signed) {
        // Eight bytes pass through a double, which is exact only up to 2^53.
        return decodeInteger(data,index,8,signed).doubleValue();
    }
    
    
    /**
     * returns an Integer value from a byte array buffer
     * @param data a byte[] buffer
     * @param index the starting index
     * @param length the length of value
     * @param signed boolean indicating whether signed or not
     * @return an Integer value from a byte array buffer
     */
    private static BigInteger decodeInteger(byte[] data, int index,int length, boolean signed) {
        try {
        // Index 0 with length 0 decodes the whole array. Otherwise Arrays.copyOfRange zero-pads
        // past the end of data, so a short array gives a value with zero low bytes rather than an
        // error.
        byte[] d=index==0 && length==0 ? data : Arrays.copyOfRange(data, index,index+length);
        // On any exception this returns null, so callers that call intValue or longValue on the
        // result throw a NullPointerException.
        if (signed) return new BigInteger(d);
        else return new BigInteger(1,d); } catch (Exception ex) { return null;}
    }
    
    
    /**
     * returns a float value from a byte array buffer
     * @param data The data array to be read
     * @param index offset from where to read
     * @return a float value read from a buffer in Msb-Lsb format
     */
    private static Float decodeFloat(byte[] data, int index) {
        try {
        // Assembles a big-endian 32-bit pattern and reinterprets it as a float. It returns null
        // when fewer than four bytes remain.
        return Float.intBitsToFloat( (data[3+index] & 0xff) + ((data[2+index] & 0xff) <<8) + ((data[1+index] & 0xff)<<16) + ((data[index] & 0xff) << 24) );
        } catch (Exception ex) {return null;}
    }
    
    
    /**
     * returns a float value interpreted as a long int from a byte array buffer
     * @param data The data array to be read
     * @param index offset from where to read
     * @return (to be displayed) a float value read from a buffer in Msb-Lsb format and interpreted as a long int
     */
    public static String toFloatString(byte[] data, int index) {
        // Truncates toward zero. A null from decodeFloat throws here.
        return Long.toString(decodeFloat(data,index).longValue());
    }
    
    /**
     * returns a float truncated to a long value, to be displayed with a parametrized number of digits
     * @param data The data array to be read
     * @param index offset from where to read
     * @param digits the max number of digits before decimal point
     * @param decimals the max number of digits after decimal point
     * @return (to be displayed) the value, and ### if the value is longer than digits+decimals
     */
    private static String toFloatString(byte[] data, int index, int digits, int decimals) {
        // The float is truncated to a long before any scaling. NaN becomes 0 and shows "0", while
        // Infinity becomes Long.MAX_VALUE and shows "###".
        long val=decodeFloat(data,index).longValue();
        if ((int)Math.log10(Math.abs(val))>=digits+decimals) return "###";
        else if (val == 0) return "0";
        else if (val>0) {
            // The same character-count truncation as toLongString applies to the truncated value
            // divided by 10^decimals.
            String s=Double.toString(val/Math.pow(10,decimals));
            if (s.length()>digits+1) return s.charAt(digits)=='.' ? s.substring(0,digits) : s.substring(0, digits+1);
            else return s;
        } else {
            String s=Double.toString(val/Math.pow(10,decimals));
            if (s.length()>digits+2) return s.charAt(digits+1)=='.' ? s.substring(0,digits+1) : s.substring(0, digits+2);
            else return s;
        }        
    }
    
}
