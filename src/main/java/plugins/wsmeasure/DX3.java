package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class DX3 {	
	
	/** Get DX3 breaker state
	 * Return Integer 	
	 * 							0: Breaker Open 
	 * 							1: Breaker Close
	 * 							null: Read Error */
	public static Integer readBreakerState(
			final String gateway,
			final int unitid) {
		byte data[] = user.modbusReadDiscreteInputs(gateway, unitid, 0x4000, 2);
		if (data.length == 3) {
			switch(data[2] & 0x03) {
			case 0x01:
				return 0;
			case 0x02:
				return 1;
			default:
				return null;
			}
		} else return null;
	}
	
	/** Get DX3 VIF */
    public static byte[] readVIF(
    		final String gateway,
			final int unitid) {
    	byte np[] = new byte[4];
    	np[2] = (byte)0x80;
    	byte data[] = user.modbusReadInputRegisters(gateway, unitid, 0x5000, 3);
    	byte data1[] = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 1);
    	byte data2[] = user.modbusReadInputRegisters(gateway, unitid, 0x500E, 3);
    	byte data3[] = user.modbusReadInputRegisters(gateway, unitid, 0x5011, 3);
    	byte data4[] = user.modbusReadInputRegisters(gateway, unitid, 0x5031, 1);
    	byte data6[] = user.modbusReadInputRegisters(gateway, unitid, 0x5005, 1);
    	if (data6.length != 4) data6 = np;
		if ((data1.length == 4) && (data2.length == 8) && (data3.length == 8) && (data4.length == 4)) {
			// I1,I2,I3,In,V1,V2,V3,U12,U31,U23,F + Id
			ByteBuffer bb = ByteBuffer.allocate(24);
			bb.put(data, 2, 6);
			bb.put(data1, 2, 2);
			bb.put(data2, 2, 6);
			bb.put(data3, 2, 6);
			bb.put(data4, 2, 2);
			bb.put(data6, 2, 2);
			return bb.array();
		} else if (data1.length == 4) {
			// I1,I2,I3,In + Id
			ByteBuffer bb = ByteBuffer.allocate(10);			
			bb.put(data, 2, 6);
			bb.put(data1, 2, 2);
			bb.put(data6, 2, 2);
			return bb.array();
		} else {
			// I1,I2,I3 + Id
			ByteBuffer bb = ByteBuffer.allocate(8);
			bb.put(data, 2, 6);
			bb.put(data6, 2, 2);
			return bb.array();			
		}
    }
    
    /** Decode VIF byte array  
    * Hashtable<String, Integer> if read ok
    * 					key/value: "I1"/value A, "I2"/value A, "I3"/value A, "Id"/value A
    * 							   "I1"/value A, "I2"/value A, "I3"/value A, "In"/value A, "Id"/value A
    * 							   "I1"/value A, "I2"/value A, "I3"/value A, "In"/value A, "Id"/value A,
    * 							   "V1"/value V, "V2"/value V, "V3"/value V, "U12"/value V, "U31"/value V, "U23"/value V, "F"/value Hz
    * empty Hashtable<String, Integer> if read error  
    */
    public static Hashtable<String, Integer> decodeVIF(final byte[] data){
    	Hashtable<String, Integer> values = new Hashtable<String, Integer>();
    	try {
    		switch (data.length) {
    		case 8:
    			values.put("I1", toInteger(data, 0));
    			values.put("I2", toInteger(data, 2));
    			values.put("I3", toInteger(data, 4));
    			values.put("Id", toInteger(data, 6));
    			break;
    		case 10:
    			values.put("I1", toInteger(data, 0));
    			values.put("I2", toInteger(data, 2));
    			values.put("I3", toInteger(data, 4));
    			values.put("In", toInteger(data, 6));
    			values.put("Id", toInteger(data, 8));
    			break;
    		case 24:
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
    			values.put("Id", toInteger(data, 22));
    			break;
    		}
    		return values;
    	} catch (Exception ex) {
    		return new Hashtable<String, Integer>();
    	}
    }
    
    /** Decode VIF byte array for display 
    * Hashtable<String, String> if read ok
    * 					key/value: "I1"/value A, "I2"/value A, "I3"/value A, "Id"/value A
    * 							   "I1"/value A, "I2"/value A, "I3"/value A, "In"/value A, "Id"/value A
    * 							   "I1"/value A, "I2"/value A, "I3"/value A, "In"/value A, "Id"/value A,
    * 							   "V1"/value V, "V2"/value V, "V3"/value V, "U12"/value V, "U31"/value V, "U23"/value V, "F"/value Hz
    * empty Hashtable<String, String> if read error  
    */
    public static Hashtable<String, String> displayVIF(final byte[] data){
    	Hashtable<String, String> values = new Hashtable<String, String>();
    	try {
    		switch (data.length) {
    		case 8:
    			values.put("I1", toIntegerString(data, 0, 4, 0, false));
    			values.put("I2", toIntegerString(data, 2, 4, 0, false));
    			values.put("I3", toIntegerString(data, 4, 4, 0, false));
    			values.put("Id", toIntegerString(data, 6, 4, 0, true));
    			break;
    		case 10:
    			values.put("I1", toIntegerString(data, 0, 4, 0, false));
    			values.put("I2", toIntegerString(data, 2, 4, 0, false));
    			values.put("I3", toIntegerString(data, 4, 4, 0, false));
    			values.put("In", toIntegerString(data, 6, 4, 0, false));
    			values.put("Id", toIntegerString(data, 8, 4, 0, true));
    			break;
    		case 24:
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
    			values.put("Id", toIntegerString(data, 22, 4, 0, true));
    			break;
    		}
    		return values;
    	} catch (Exception ex) {
    		return new Hashtable<String, String>();
    	}
    }
      
    /** Get DX3 power
	 * Return byte[] 	byte0..1: Pa W
	 * 					byte2..3: Qr VAR
	 * 					byte4..5: PF * 10^2 */
    public static byte[] readPower(
    		final String gateway,
			final int unitid,
			boolean inverted) {
    	ByteBuffer bb = ByteBuffer.allocate(6);
    	try {
    		byte data[] = user.modbusReadInputRegisters(gateway, unitid, 0x502A, 2);
    		if (inverted) {
    			int value;
    			for (int i=2; i<6; i+=2) {
    	    		value = -decodeInteger(data, i, 2, true).intValue();
    	    		data[i] = (byte) (value < 0 ? ((-value >>> 8) | 0x80) : (value >>> 8));
    	    		data[i+1] = (byte) Math.abs(value);
    	    	}    			
    		}
    		bb.put(data, 2, 4);
    		data = user.modbusReadInputRegisters(gateway, unitid, 0x502F, 1);
    		bb.put(data, 2, 2);
    		return bb.array();
    	} catch (Exception ex) {
    		return new byte[0];
    	}
	}
	
	/** Decode power byte array 
    * Hashtable<String, Integer> if read ok
    * 					"key"/value: "P"/value W, "Q"/value VAR, "PF"/value CosPhi * 10^2  
    * empty Hashtable<String, Integer> if read error  */
    public static Hashtable<String, Integer> decodePower(byte[] data){
    	Hashtable<String, Integer> values = new Hashtable<String, Integer>();
    	try {
    		values.put("P", toIntegerSigned(data, 0));
    		values.put("Q", toIntegerSigned(data, 2));
    		values.put("PF", toIntegerSigned(data, 4));
    		return values;
    	} catch (Exception ex) {
    		return new Hashtable<String, Integer>();
    	}
    }
    
    /** Decode power byte array for display 
     * Hashtable<String, String> if read ok
     * 					"key"/value: "P"/value W, "Q"/value VAR, "PF"/value CosPhi  
     * empty Hashtable<String, String> if read error  */
     public static Hashtable<String, String> displayPower(
    		 final byte[] data){
    	 Hashtable<String, String> values = new Hashtable<String, String>();
    	 try {
    		 Hashtable<String, Integer> decoded = decodePower(data);
    		 values.put("P", toLongString(decoded.get("P"), 4, 0, true));
    		 values.put("Q", toLongString(decoded.get("Q"), 4, 0, true));
    		 values.put("PF", toLongString(decoded.get("PF"), 4, 2, true));
    		 return values;
    	 } catch (Exception ex) {
    		 return new Hashtable<String, String>();
    	 }
     }
	
	/** Get DX3 THD
	 * Return byte[] byte0..1: I1THD 
	 * 				 byte2..3: I2THD 
	 * 				 byte4..5: I3THD
	 * 				 byte6..7: InTHD 
	 * 				 byte8..9: V1THD
	 * 				 byte10..11: V2THD
	 *               byte12..13: V3THD  */
    public static byte[] readTHD(
    		final String gateway,
			final int unitid) {
    	ByteBuffer bb = ByteBuffer.allocate(14);
    	byte data[] = user.modbusReadInputRegisters(gateway, unitid, 0x5020, 7);
    	return bb.put(data, 2, 14).array();
	}
	
	/** Decode THD byte array, values multiplied by 10
     * Hashtable<String, Integer> if read ok
     * 					"key"/value: "THDI1", "THDI2", "THDI3", "THDIn",
     * 								 "THDV1", "THDV2", "THDV3"
     * empty Hashtable<String, Integer> if read error  */
    public static Hashtable<String, Integer> decodeTHD(final byte[] data){
    	Hashtable<String, Integer> values = new Hashtable<String, Integer>();
    	try {
    		values.put("THDI1", toInteger(data, 0)*10);
    		values.put("THDI2", toInteger(data, 2)*10);
    		values.put("THDI3", toInteger(data, 4)*10);
    		values.put("THDIn", toInteger(data, 6)*10);
    		values.put("THDV1", toInteger(data, 8)*10);
    		values.put("THDV2", toInteger(data, 10)*10);
    		values.put("THDV3", toInteger(data, 12)*10);
    		return values;
    	} catch (Exception ex) {
    		return new Hashtable<String, Integer>();
    	}
    }
    
    /** Decode THD byte array for display 
     * Hashtable<String, String> if read ok
     * 					"key"/value: "THDI1", "THDI2", "THDI3", "THDIn",
     * 								 "THDV1", "THDV2", "THDV3"
     * empty Hashtable<String, String> if read error  */
    public static Hashtable<String, String> displayTHD(final byte[] data){
    	Hashtable<String, String> values = new Hashtable<String, String>();
    	try {
    		values.put("THDI1", toIntegerString(data, 0, 3, 0, true));
    		values.put("THDI2", toIntegerString(data, 2, 3, 0, true));
    		values.put("THDI3", toIntegerString(data, 4, 3, 0, true));
    		values.put("THDIn", toIntegerString(data, 6, 3, 0, true));
    		values.put("THDV1", toIntegerString(data, 8, 3, 0, true));
    		values.put("THDV2", toIntegerString(data, 10, 3, 0, true));
    		values.put("THDV3", toIntegerString(data, 12, 3, 0, true));
    		return values;
    	} catch (Exception ex) {
    		return new Hashtable<String, String>();
    	}
    }
    
    /* Check THD values against the limit of 80 
     * Return 	false: below limit or read error
     * 			true: limit reached */
    public static boolean chechTHD(
    		final byte[] data) {
       	try {
       		if (toInteger(data, 8) >= 80) return true;
       		if (toInteger(data, 10) >= 80) return true;
       		if (toInteger(data, 12) >= 80) return true;
       		return false;
       	} catch (Exception ex) {
       		return false;
       	}
    }
	
	/** Get DX3 Ea+ / Er+ 
	 * Return byte byte0..3 Ea
	 * 				 byte4..7 Er (set to 0x80000000 if read error) */
    public static byte[] readEnergyPos(
    		final String gateway,
			final int unitid,
			boolean inverted) {
    	ByteBuffer bb = ByteBuffer.allocate(8);
    	byte np[] = new byte[6];
    	np[2] = (byte)0x80;
    	try {
    		byte data[] = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5036 : 0x5034, 2);
    		bb.put(data, 2, 4);
    		data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503C : 0x503A, 2);
    		bb.put(data.length == 6 ? data : np, 2, 4);
    		return bb.array();
    	} catch (Exception ex) {
    		return new byte[0];
    	}
	}
	
	/** Decode Ea+ / Er+ byte array, values multiplied by 1000 
     * Hashtable<String, Long> if read ok
     * 					"key"/value: "Ea", "Er"  
     * empty Hashtable<String, Long> if read error  */
    public static Hashtable<String, Long> decodeEnergyPos(byte[] data){
    	Hashtable<String, Long> values = new Hashtable<String, Long>();
    	try {
    		values.put("Ea", ((long)toLong(data, 0))*1000);
    		values.put("Er", ((long)toLong(data, 4))*1000);
    		return values;
    	} catch (Exception ex) {
    		return new Hashtable<String, Long>();
    	}
    }
    
    /** Decode Ea+ / Er+ byte array for display 
     * Hashtable<String, String> if read ok
     * 					"key"/value: "Ea", "Er" (empty if not available)  
     * empty Hashtable<String, String> if read error  */
     public static Hashtable<String, String> displayEnergyPos(byte[] data){
    	 Hashtable<String, String> values = new Hashtable<String, String>();
    	 try {
    		 Hashtable<String, Long> decoded = decodeEnergyPos(data);
    		 values.put("Ea", toLongString(decoded.get("Ea")));
    		 values.put("Er", toLongString(decoded.get("Er")));
    		 return values;
    	 } catch (Exception ex) {
    		 return new Hashtable<String, String>();
    	 }
     }
     
     /** Get DX3 Ea- / Er- 
 	 * Return byte byte0..3 Ea-
 	 * 				 byte4..7 Er- (set to 0x80000000 if read error) */
     public static byte[] readEnergyNeg(
     		final String gateway,
 			final int unitid,
 			boolean inverted) {
     	ByteBuffer bb = ByteBuffer.allocate(8);
     	byte np[] = new byte[6];
     	np[2] = (byte)0x80;
     	try {
     		byte data[] = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5034 : 0x5036, 2);
     		bb.put(data, 2, 4);
     		data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503A : 0x503C, 2);
     		bb.put(data.length == 6 ? data : np, 2, 4);
     		return bb.array();
     	} catch (Exception ex) {
     		return new byte[0];
     	}
 	}
 	
 	/** Decode Ea- / Er- byte array, values multiplied by 1000 
      * Hashtable<String, Long> if read ok
      * 					"key"/value: "Ea-", "Er-"  
      * empty Hashtable<String, Long> if read error  */
     public static Hashtable<String, Long> decodeEnergyNeg(byte[] data){
     	Hashtable<String, Long> values = new Hashtable<String, Long>();
     	try {
     		values.put("Ea-", ((long)toLong(data, 0))*1000);
     		values.put("Er-", ((long)toLong(data, 4))*1000);
     		return values;
     	} catch (Exception ex) {
     		return new Hashtable<String, Long>();
     	}
     }
     
     /** Decode Ea- / Er- byte array for display 
      * Hashtable<String, String> if read ok
      * 					"key"/value: "Ea-", "Er-" (empty if not available)  
      * empty Hashtable<String, String> if read error  */
      public static Hashtable<String, String> displayEnergyNeg(byte[] data){
     	 Hashtable<String, String> values = new Hashtable<String, String>();
     	 try {
     		 Hashtable<String, Long> decoded = decodeEnergyNeg(data);
     		 values.put("Ea-", toLongString(decoded.get("Ea-")));
     		 values.put("Er-", toLongString(decoded.get("Er-")));
     		 return values;
     	 } catch (Exception ex) {
     		 return new Hashtable<String, String>();
     	 }
      }
    
    /** Convert 4 byte to Primitive type int */
    private static int toLong(byte[] data, int index){
    	return decodeInteger(data, index, 4, false).intValue();
    }
    
    /** Convert 2 byte to Primitive type Integer */
    public static int toInteger(byte[] data, int index){
        return decodeInteger(data, index, 2, false).intValue();
    }
    
    /** Signed Convert 2 byte to Primitive type Integer */
    private static int toIntegerSigned(byte[] data, int index){
        return decodeInteger(data, index, 2, true).intValue();
    }
    
    /** Convert 4 byte to String Long, empty if 0x80000000 */
    public static String toLongString(byte[] data, int index, boolean signed) {
		if ((data[index] == (byte)0x80) && (data[index+1] == (byte)0x00) && 
				(data[index+2] == (byte)0x00) && (data[index+3] == (byte)0x00)) return "";
    	return Long.toString(decodeInteger(data, index, 4, signed).longValue());
	} 
    
    private static String toLongString(int val, int digits, int decimals, boolean signed) {
		if (signed && (val == Integer.MIN_VALUE)) return "-";
		if ((int)Math.log10(Math.abs(val)) >= (digits+decimals)) return "###";
		if (val == 0) {
			return "0";
		} else if (val > 0) {			
			String s = Double.toString(val/Math.pow(10, decimals));
			if (s.length() > (digits + 1)) return s.charAt(digits) == '.' ? s.substring(0, digits) : s.substring(0, digits + 1);
			return s;
		} else {
			String s = Double.toString(val/Math.pow(10, decimals));
			if (s.length() > (digits + 2)) return s.charAt(digits + 1) == '.' ? s.substring(0, digits + 1) : s.substring(0, digits + 2);
			return s;
		}
	}
    
  private static String toLongString(long val) {
		if (val == ((long)Integer.MIN_VALUE)*1000) return "";
		return Long.toString(val);
	} 
  
  public static String toIntegerString(
          byte[] data,
          int index,
          int scale) {
      if ((data[index] == (byte)0x80) && (data[index+1] == (byte)0x00)) return "";
      return Integer.toString(scale*decodeInteger(data, index, 2, false).intValue());
  }
  
  private static String toIntegerString(byte[] data, int index, int digits, int decimals, boolean signed) {
		int val = decodeInteger(data, index, 2, signed).intValue();
		if ((data[index] == (byte)0x80) && (data[index+1] == (byte)0x00)) return "";
		if ((int)Math.log10(Math.abs(val)) >= (digits+decimals)) return "###";
		if (val == 0) {
			return "0";
		} else if (val > 0) {			
			String s = Double.toString(val/Math.pow(10, decimals));
			if (s.length() > (digits + 1)) return s.charAt(digits) == '.' ? s.substring(0, digits) : s.substring(0, digits + 1);
			return s;
		} else {
			String s = Double.toString(val/Math.pow(10, decimals));
			if (s.length() > (digits + 2)) return s.charAt(digits + 1) == '.' ? s.substring(0, digits + 1) : s.substring(0, digits + 2);
			return s;
		}
	}
    
    /** Decode integer from byte array, signed values as sign and magnitude */
    private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
    	try {
    		byte[] d = (index == 0 && length == 0) ? data : Arrays.copyOfRange(data, index, index+length);
    		if (signed) {
	            if ((d[0] & 0xFF & 0x80) != 0) {
	                d[0] &= 0x7F;
	                return new BigInteger(-1, d);
	            } else {
	                return new BigInteger(d);
	            }
    		} else {
    			return new BigInteger(1, d);
    		}
    	} catch (Exception ex) {
    		return null;
    	}
    }	
}
