/*
 * Reads one energy counter from a meter through registers described by a colon-separated
 * subaddress, scales it, and packs it into an 8-byte big-endian long. decodeTotalEnergy and
 * displayTotalEnergy turn that array back into an "Ea" entry, as a Long or as a decimal string. A
 * failed read returns null, and both decoders turn null or bad input into an empty table.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class GENERIC {
	
	/** Get Generic Meter Ea *
	 * Return byte byte0..7 Ea (null if read error) */
	/** subaddress format function:address:quantity:multiplier
	 *  example: readTotalEnergy(gateway, 1, "3:0A0B:2:0.001") hex address
	 *  example: readTotalEnergy(gateway, 1, "100:70:2:0.001") decimal address, holding registers */
    public static byte[] readTotalEnergy(
    		final String gateway,
			final int unitid,
			final String subaddress) {
		ByteBuffer bb = ByteBuffer.allocate(8);		
		try {
			// A subaddress with fewer than four fields throws at sa[2] or sa[3]; the catch below
			// turns that into null.
			String[] sa = subaddress.split(":");	
			byte data[] = null;
			int function = Integer.parseInt(sa[0]);
			int quantity = Integer.parseInt(sa[2]);
			double mult = Double.parseDouble(sa[3]);
			switch(function) {
			case 3:
				// Functions 3 and 4 parse the register address as hex, while 100 parses it as
				// decimal and reads holding registers.
				data = user.modbusReadHoldingRegisters(gateway, unitid, Integer.parseInt(sa[1], 16), quantity);
				break;
			case 4:
				data = user.modbusReadInputRegisters(gateway, unitid, Integer.parseInt(sa[1], 16), quantity);
				break;
			case 100:
				data = user.modbusReadHoldingRegisters(gateway, unitid, Integer.parseInt(sa[1]), quantity);
				break;
			default:
				return null;
			}	
			// The reply must hold two leading bytes plus two bytes per register, so quantity 2
			// needs exactly 6 bytes.
			if (data.length != (2 + 2*quantity)) return null;
			// The registers are read as one unsigned big-endian number, then scaled and rounded:
			// 0x00001388 is 5000, and 5000 × 0.001 gives 5.
			long value = Math.round(mult*decodeInteger(data, 2, 2*quantity, false).longValue());
			bb.putLong(value);
			return bb.array();
		} catch(Exception ex) {
			return null;
		}
	}
	
	/** Decode Ea byte array 
     * Hashtable<String, Long> if read ok
     * 					"key"/value: "Ea"  
     * empty Hashtable<String, Long> if read error  */
    public static Hashtable<String, Long> decodeTotalEnergy(final byte[] data){
    	Hashtable<String, Long> values = new Hashtable<String, Long>();
    	try {
    		// A null input makes decodeInteger return null, so longValue throws and the catch
    		// returns an empty table.
    		values.put("Ea", decodeInteger(data, 0, 8, false).longValue());
    		return values;
    	} catch (Exception ex) {
    		return new Hashtable<String, Long>();
    	}
    }
    
    public static Hashtable<String, String> displayTotalEnergy(final byte[] data){
   	 Hashtable<String, String> values = new Hashtable<String, String>();
   	 try {
   		 // Values with the top bit set print as large positive numbers here, but decodeTotalEnergy
   		 // returns them as negative longs.
   		 values.put("Ea", decodeInteger(data, 0, 8, false).toString());
   		 return values;
   	 } catch (Exception ex) {
   		 return new Hashtable<String, String>();
   	 }
    }
	
	private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
    	try {
    		// Index 0 with length 0 uses the whole array. Any other pair copies just that slice.
    		byte[] d = (index == 0 && length == 0) ? data : Arrays.copyOfRange(data, index, index+length);
    		if (signed) {
	            // Signed input is read as two's complement.
	            return new BigInteger(d);	            
    		} else {
    			return new BigInteger(1, d);
    		}
    	} catch (Exception ex) {
    		return null;
    	}
    }	
}
