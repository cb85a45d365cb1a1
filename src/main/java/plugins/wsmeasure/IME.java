package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class IME {

	/**
	 * Suffixes appended to a formatted power factor, indexed by the sector value taken from the
	 * meter data: 0 adds nothing, 1 adds " IND" and 2 adds " CAP". Any other index throws
	 * ArrayIndexOutOfBoundsException, which both display methods that use this table catch,
	 * returning an empty result.
	 */
	private static final String[] PF_SECTOR_STRING = {"", " IND", " CAP"};
	
	/**
	 * Reads from 4x8192 and returns a byte array with received data
	 * 
	 * @param gateway IP Address of the ModBus Gateway
	 * @param unitid position in the ModBus network
	 * @return	byte array with data:
	 * 							V1[0-3]
	 * 							I1[4-7]
	 *							F[18-19], 10 dec => F = 1.0 Hz
	 */
	public static byte[] readVIF467x(String gateway, int unitid){
		// Ten registers give exactly the 20 bytes this buffer holds, so the single put below fills
		// it completely.
		ByteBuffer dest = ByteBuffer.allocate(20);
		byte[] tmp = user.modbusReadHoldingRegisters(gateway, unitid, 8192, 10);
		// The register data in each reply starts at offset 2, so reply bytes 2 to 21 are copied; a
		// shorter or null reply makes put throw, and with no try here that exception reaches the
		// caller.
		return dest.put(tmp, 2, 20).array();
	}
	
	/**
	 * Displays values in a Hashtable
	 * @param data 	byte array with modbus data received from readVIF467x
	 * @return 	Hashtable with voltage, current and frequency:
	 * 							V1 (mV)
	 * 							I1 (mA)
	 * 							F (dF)
	 */
	public static Hashtable<String, Integer> decodeVIF467x(byte[] data){
		
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// toLong reads bytes 0-3 as an unsigned big-endian number and keeps the low 32 bits as
			// an int, so 00 03 82 E4 gives 230116, while a raw value of 2^31 or more comes out
			// negative.
			res.put("V1", toLong(data,0));
			res.put("I1", toLong(data,4));
			// The frequency is a single register, so only bytes 18-19 are read and the result
			// always lies between 0 and 65535.
			res.put("F", toInteger(data,18));
			return res;
		} catch (Exception e){
			// Any exception yields a new empty table, so entries already put into res are dropped
			// rather than returned half filled.
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Rounds values of the Hashtable
	 * @param data 	byte array with modbus data received from readVIF467x
	 * @return 	Hashtable with voltage in Volt, current in Ampere and frequency in Hz rounded a three digits
	 */
	public static Hashtable<String, String> displayVIF467x(byte[] data){
		
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			// Formats bytes 0-3 with at most 4 digits and 3 implied decimals: 230116 becomes
			// 230.116, which is cut to its first five characters, "230.1"; the cut truncates and
			// never rounds.
			res.put("V1", toLongString(data,0,4,3,false));
			res.put("I1", toLongString(data,4,4,3,false));
			// Two bytes with one implied decimal, so a raw 500 is shown as "50.0".
			res.put("F", toIntegerString(data,18,4,1,false));
			return res;
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
	}
	
	/**
	 * Reads from 4x8196 and returns a byte array with received data
	 * 
	 * @param gateway IP Address of the ModBus Gateway
	 * @param unitid position in the ModBus network
	 * @return	byte array with data:
	 * 							P[0-3]: [W]
	 * 							PF[4-9] 1000 dec => PF=1.000, 2 MS bytes: 0=positive 2=negative
	 */
	public static byte[] readPower467x(String gateway, int unitid){
		// Six bytes from the block at 8196 and four from 8199 fill the ten-byte buffer; the puts
		// must run in this order because each one appends at the buffer's current position.
		ByteBuffer dest = ByteBuffer.allocate(10);
		byte[] tmp = user.modbusReadHoldingRegisters(gateway, unitid,8196, 3);
		dest.put(tmp, 2, 6);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,8199, 2);
		return dest.put(tmp, 2, 4).array();
	}
	
	/**
	 * Displays values in a Hashtable
	 * @param data 	byte array with modbus data received from readPower467x
	 * @return 	Hashtable with power and power factor:
	 * 							P (W)
	 * 							PF ()
	 */
	public static Hashtable<String, Integer> decodePower467x(byte[] data){
		
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// Bytes 0-3 hold the magnitude and byte 5, the low byte of the following register, the
			// sign: zero keeps it positive and any other value negates it.
			int tmp = (data[5]==0) ? toLong(data,0) : -toLong(data,0);  // P
			// Integer division truncates toward zero, so -1999 becomes -1 and 999 becomes 0.
			res.put("P", tmp/1000);
			tmp = toInteger(data,6);	// P PowerFactor
			// Only the exact value 2 in byte 9, the low byte of the register after the factor,
			// negates it; other non-zero values leave it positive.
			if (data[9]==2) tmp=-tmp;									// Negative Values
			res.put("PF", 10*tmp);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Rounds values of the Hashtable
	 * @param data 	byte array with modbus data received from readPower467x
	 * @return 	Hashtable with power in Watt and power factor rounded a three digits
	 */
	public static Hashtable<String, String> displayPower467x(byte[] data){
		// Goes through decodePower467x so sign and scaling are applied in one place; if that
		// returned an empty table, get yields null, unboxing it throws, and the catch returns an
		// empty table.
		Hashtable<String, String> val =  new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> res = decodePower467x(data);
			// The decoded integer is shown with two implied decimals, so 1234 becomes "12.34"; as
			// a signed value only Integer.MAX_VALUE is taken as the "-" marker.
			val.put("P", toLongString(res.get("P"),4,2,true));	//P
			val.put("PF", toLongString(res.get("PF"),4,3,true));	//P PowerFactor
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return val;
	}
	
	/**
	 * Reads from 4x8202 and returns a byte array with received data
	 * 
	 * @param gateway IP Address of the ModBus Gateway
	 * @param unitid position in the ModBus network
	 * @return	byte array with data:
	 * 							EPA[0-3]: [Wh]
	 */
	public static byte[] readEnergyPos467x(String gateway, int unitid){
		// Two registers give the four bytes of one counter.
		ByteBuffer dest = ByteBuffer.allocate(4);
		byte[] tmp = user.modbusReadHoldingRegisters(gateway, unitid,8202, 2);
		return dest.put(tmp, 2, 4).array();
	}
	
	/**
	 * Displays values in a Hashtable
	 * @param data 	byte array with modbus data received from readEnergyPos467x
	 * @return 	Hashtable with positive energy:
	 * 							Ea (Wh)
	 */
	public static Hashtable<String, Long> decodeEnergyPos467x(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		try{
			// The int from toLong is widened to long only by the multiplication by 100L, so a raw
			// 1234 gives 123400 and a raw value of 2^31 or more is already negative before
			// scaling.
			res.put("Ea", toLong(data,0)*100L);									// EAP
			return res;
		} catch (Exception e){
			return new Hashtable<String, Long>();			
		}
	}
	
	/**
	 * Converts values of the Hashtable to strings
	 * @param data 	byte array with modbus data received from readEnergyPos467x
	 * @return 	Hashtable with positive energy in Wh
	 */
	public static Hashtable<String,String> displayEnergyPos467x(byte[] data){
		Hashtable<String,String> val =  new Hashtable<String,String>();
		try {
			// Repeats the scaling of decodeEnergyPos467x directly on the bytes instead of calling
			// it, so the two must be kept in step by hand.
			val.put("Ea", Long.toString(toLong(data,0)*100L));	//EAP [Wh]
		} catch (Exception e){
			return new Hashtable<String,String>();
		}
		return val;
	}
	
	/**
	 * Reads from 4x4096 and returns a byte array with received data
	 * 
	 * @param gateway IP Address of the ModBus Gateway
	 * @param unitid position in the ModBus network
	 * @return	byte array with data:
	 * 							V[0-11]: [mV]
	 * 							I[12-23] [mA]
	 * 							In[24-27] [mA]
	 * 							U[28-39]: [mV]
	 * 							F[40-41], 10 dec => F = 1.0 Hz
	 */
	public static byte[] readVIF468x(String gateway, int unitid){
		// Forty bytes come from the block of 20 registers at 4096 and two from the single register
		// at 4134, making 42.
		ByteBuffer dest = ByteBuffer.allocate(42);
		byte[] tmp = user.modbusReadHoldingRegisters(gateway, unitid,4096, 20);
		// The block fills bytes 0-39, which places the frequency register at 40-41 because the
		// puts run in this order.
		dest.put(tmp, 2, 40);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4134, 1);
		return dest.put(tmp, 2, 2).array();
	}
	
	/**
	 * Displays values in a Hashtable
	 * @param data 	byte array with modbus data received from readVIF468x
	 * @return 	Hashtable with voltage and current:
	 * 							V1 (mV)
	 * 							V2 (mV)
	 * 							V3 (mV)
	 * 							I1 (mA)
	 * 							I2 (mA)
	 * 							I3 (mA)
	 * 							U12 (mV)
	 * 							U23 (mV)
	 * 							U31 (mV)
	 * 							F (dF)
	 */
	public static Hashtable<String, Integer> decodeVIF468x(byte[] data){
		// Offsets follow readVIF468x: phase voltages at 0, 4 and 8, currents at 12, 16 and 20,
		// line-to-line voltages at 28, 32 and 36; bytes 24-27 are skipped here, while
		// decodeVIF4686 reads them as In.
		Hashtable<String, Integer> res = new Hashtable<String, Integer>();
		try{
			// Voltage Values
			res.put("V1", toLong(data,0));
			res.put("V2", toLong(data,4));
			res.put("V3", toLong(data,8));
			// Current Values
			res.put("I1", toLong(data,12));
			res.put("I2", toLong(data,16));
			res.put("I3", toLong(data,20));
			// Voltage Line-Line Values
			res.put("U12", toLong(data,28));
			res.put("U23", toLong(data,32));
			res.put("U31", toLong(data,36));
			// Frequency
			res.put("F", toInteger(data,40));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Rounds values of the Hashtable
	 * @param data 	byte array with modbus data received from readVIF468x
	 * @return 	Hashtable with voltage and current in Volt, Ampere rounded a three digits and frequency in Hz rounded a one digits
	 */
	public static Hashtable<String, String> displayVIF468x(byte[] data){
		// Same offsets as decodeVIF468x; voltages and currents use 4 digits with 3 decimals, so
		// 398765 shows as "398.7", and the frequency uses one decimal.
		Hashtable<String, String> res = new Hashtable<String, String>();
		try{
			// Voltage Values
			res.put("V1", toLongString(data,0,4,3,false));
			res.put("V2", toLongString(data,4,4,3,false));
			res.put("V3", toLongString(data,8,4,3,false));
			// Current Values
			res.put("I1", toLongString(data,12,4,3,false));
			res.put("I2", toLongString(data,16,4,3,false));
			res.put("I3", toLongString(data,20,4,3,false));
			// Voltage Line-Line Values
			res.put("U12", toLongString(data,28,4,3,false));
			res.put("U23", toLongString(data,32,4,3,false));
			res.put("U31", toLongString(data,36,4,3,false));
			// Frequency
			res.put("F", toIntegerString(data,40,4,1,false));
			return res;
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
	}
	
	/**
	 * Reads from 4x4096 and returns a byte array with received data
	 * 
	 * @param gateway IP Address of the ModBus Gateway
	 * @param unitid position in the ModBus network
	 * @return	byte array with data:
	 * 							V[0-11]: [mV]
	 * 							I[12-23] [mA]
	 * 							In[24-27] [mA]
	 * 							U[28-39]: [mV]
	 * 							F[40-41], 10 dec => F = 1.0 Hz
	 */
	public static byte[] readVIF4686(String gateway, int unitid){
		// Same registers and byte layout as readVIF468x; the 4686 decode and display methods
		// differ only in also reading bytes 24-27.
		ByteBuffer dest = ByteBuffer.allocate(42);
		byte[] tmp = user.modbusReadHoldingRegisters(gateway, unitid,4096, 20);
		dest.put(tmp, 2, 40);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4134, 1);
		return dest.put(tmp, 2, 2).array();
	}
	
	/**
	 * Displays values in a Hashtable
	 * @param data 	byte array with modbus data received from readVIF4686
	 * @return 	Hashtable with voltage and current:
	 * 							V1 (mV)
	 * 							V2 (mV)
	 * 							V3 (mV)
	 * 							I1 (mA)
	 * 							I2 (mA)
	 * 							I3 (mA)
	 * 							In (mA)
	 * 							U12 (mV)
	 * 							U23 (mV)
	 * 							U31 (mV)
	 * 							F (dF)
	 */
	public static Hashtable<String, Integer> decodeVIF4686(byte[] data){
		// Same offsets as decodeVIF468x plus the value at bytes 24-27 stored under In.
		Hashtable<String, Integer> res = new Hashtable<String, Integer>();
		try{
			// Voltage Values
			res.put("V1", toLong(data,0));
			res.put("V2", toLong(data,4));
			res.put("V3", toLong(data,8));
			// Current Values
			res.put("I1", toLong(data,12));
			res.put("I2", toLong(data,16));
			res.put("I3", toLong(data,20));
			// Neutral Current
			res.put("In", toLong(data,24));
			// Voltage Line-Line Values
			res.put("U12", toLong(data,28));
			res.put("U23", toLong(data,32));
			res.put("U31", toLong(data,36));
			// Frequency
			res.put("F", toInteger(data,40));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Rounds values of the Hashtable
	 * @param data 	byte array with modbus data received from readVIF4686
	 * @return 	Hashtable with voltage and current in Volt, Ampere rounded a three digits and frequency in Hz rounded a one digits
	 */
	public static Hashtable<String, String> displayVIF4686(byte[] data){
		Hashtable<String, String> res = new Hashtable<String, String>();
		try{
			// Voltage Values
			res.put("V1", toLongString(data,0,4,3,false));
			res.put("V2", toLongString(data,4,4,3,false));
			res.put("V3", toLongString(data,8,4,3,false));
			// Current Values
			res.put("I1", toLongString(data,12,4,3,false));
			res.put("I2", toLongString(data,16,4,3,false));
			res.put("I3", toLongString(data,20,4,3,false));
			// Neutral Current
			res.put("In", toLongString(data,24,4,3,false));
			// Voltage Line-Line Values
			res.put("U12", toLongString(data,28,4,3,false));
			res.put("U23", toLongString(data,32,4,3,false));
			res.put("U31", toLongString(data,36,4,3,false));
			// Frequency
			res.put("F", toIntegerString(data,40,4,1,false));
			return res;
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
	}
	
	/**
	 * Reads from 4x256 and returns a byte array with received data
	 * 
	 * @param gateway IP Address of the ModBus Gateway
	 * @param unitid position in the ModBus network
	 * @return	byte array with data:
	 * 							KTA[0-1]
	 * 							KTV[2-3]
	 * 							P[4-7]
	 * 							Q[8-11]
	 * 							S[12-15]
	 * 							P, Q signs[16-19]
	 * 							PF[20-23] 1000 dec => PF=1.000
	 * 							P1[24-27]
	 * 							P2[28-31]
	 * 							P3[32-35]
	 * 							Q1[42-45]
	 * 							Q2[46-49]
	 * 							Q3[50-53]
	 */
	public static byte[] readPower4686(String gateway, int unitid){
		// Builds the 60-byte array decodePower4686 expects from four reads in this order: bytes
		// 0-3 from register 256, 4-19 from 4116, 20-23 from 4132 and 24-59 from 4140. The decode
		// takes the two 2-byte factors at 0 and 2, P, Q and S at 4, 8 and 12 with sign words at
		// 16-19, the power factor and its sign word at 20-23, P1-P3 at 24-35 with sign words at
		// 36-41, and Q1-Q3 at 42-53 with sign words at 54-59.
		ByteBuffer dest = ByteBuffer.allocate(60);
		byte[] tmp = user.modbusReadHoldingRegisters(gateway, unitid,256, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4116, 8);
		dest.put(tmp, 2, 16);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4132, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4140, 18);
		dest.put(tmp, 2, 36);
		return dest.array();
	}
	
	/**
	 * Displays values in a Hashtable
	 * @param data 	byte array with modbus data received from readPower4686
	 * @return 	Hashtable with powers:
	 * 							P: total active power in Watt
	 * 							Q: total reactive power in VAr
	 * 							S: total apparent power in VA
	 * 							PF: total power factor
	 * 							P1: active power phase 1 [W]
	 * 							P2: active power phase 2 [W]
	 * 							P3: active power phase 3 [W]
	 * 							Q1: reactive power phase 1 [VAr]
	 * 							Q2: reactive power phase 2 [VAr]
	 * 							Q3: reactive power phase 3 [VAr]
	 */
	public static Hashtable<String, Integer> decodePower4686(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// kt is the product of the 2-byte values at 0 and 2, divided by 10 in integer
			// arithmetic: 50 and 10 give 50, while 400 and 150 give 6000.
			int kt = toInteger(data,0)*toInteger(data,2)/10; 	// kt
			int tmp;
			int div;
			// Byte 17 is the low byte of the P sign word; zero keeps the magnitude positive and
			// anything else negates it.
			tmp = (data[17]==0) ? toLong(data,4) : -toLong(data,4); 	// P*kt/10 [W]
			// The divisor depends only on kt: with kt 50 a raw 230000 becomes 230, with kt 6000 it
			// becomes 23000; every later assignment of div recomputes this same value.
			div = (kt<6000) ? 1000 : 10;
			res.put("P", tmp/div);				
			// The sign for Q is the low byte 19 of the second sign word.
			tmp = (data[19]==0) ? toLong(data,8) : -toLong(data,8);		// Q*kt/10 [VAr]
			res.put("Q", tmp/div);					
			tmp = toLong(data,12);						// S*kt/10 [VA] always positive
			res.put("S", tmp/div);					
			tmp = toInteger(data,20);					// PowerFactor
			// Byte 23 is the low byte of the factor's sign word; only the exact value 2 makes the
			// factor negative.
			if (data[23]==2) tmp=-tmp;					// Negative Values
			res.put("PF", 10*tmp);					
			// P1's sign word is the first of three at 36-41, so its low byte is 37; P2 and P3 use
			// 39 and 41 below.
			tmp = (data[37]==0) ? toLong(data,24) : -toLong(data,24); 	// P1*kt/10 [W]
			div = (kt<6000) ? 1000 : 10;
			res.put("P1", tmp/div);			
			tmp = (data[39]==0) ? toLong(data,28) : -toLong(data,28); 	// P2*kt/10 [W]
			div = (kt<6000) ? 1000 : 10;
			res.put("P2", tmp/div);			
			tmp = (data[41]==0) ? toLong(data,32) : -toLong(data,32); 	// P3*kt/10 [W]
			div = (kt<6000) ? 1000 : 10;
			res.put("P3", tmp/div);		
			// Q1-Q3 start at 42, right after those sign words, and their signs are the low bytes
			// 55, 57 and 59 of the words at 54-59.
			tmp = (data[55]==0) ? toLong(data,42) : -toLong(data,42); 	// Q1*kt/10 [VAr]
			div = (kt<6000) ? 1000 : 10;
			res.put("Q1", tmp/div);			
			tmp = (data[57]==0) ? toLong(data,46) : -toLong(data,46); 	// Q2*kt/10 [VAr]
			div = (kt<6000) ? 1000 : 10;
			res.put("Q2", tmp/div);			
			tmp = (data[59]==0) ? toLong(data,50) : -toLong(data,50); 	// Q3*kt/10 [VAr]
			div = (kt<6000) ? 1000 : 10;
			res.put("Q3", tmp/div);			
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Rounds values of the Hashtable
	 * @param data 	byte array with modbus data received from readPower4686
	 * @return 	Hashtable with powers in Watt, VAr and VA rounded a three digits and power factor rounded a three digits
	 */
	public static Hashtable<String, String> displayPower4686(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			// Formats the decoded integers rather than the raw bytes: powers with two decimals and
			// the factor with three; S is formatted as unsigned, so its "-" marker is -1 instead
			// of Integer.MAX_VALUE.
			Hashtable<String, Integer> inter = decodePower4686(data);
			res.put("P", toLongString(inter.get("P"),4,2,true));
			res.put("Q", toLongString(inter.get("Q"),4,2,true));
			res.put("S", toLongString(inter.get("S"),4,2,false));
			res.put("PF", toLongString(inter.get("PF"),4,3,true));
			res.put("P1", toLongString(inter.get("P1"),4,2,true));
			res.put("P2", toLongString(inter.get("P2"),4,2,true));
			res.put("P3", toLongString(inter.get("P3"),4,2,true));
			res.put("Q1", toLongString(inter.get("Q1"),4,2,true));
			res.put("Q2", toLongString(inter.get("Q2"),4,2,true));
			res.put("Q3", toLongString(inter.get("Q3"),4,2,true));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}
	
	/**
	 * Reads from 4x256 and 4x4124 and returns a byte array with received data
	 * 
	 * @param gateway IP Address of the ModBus Gateway
	 * @param unitid position in the ModBus network
	 * @return	byte array with data:
	 * 							KTA[0-1]
	 * 							KTV[2-3]
	 * 							EA[4-7]
	 * 							ER[8-11]
	 */
	public static byte[] readEnergyPos4684(String gateway, int unitid){
		// The factor registers at 256 fill bytes 0-3, as in readPower4686, and four registers from
		// 4124 give two 4-byte counters at bytes 4-7 and 8-11.
		ByteBuffer dest = ByteBuffer.allocate(12);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,256, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4124, 4);
		return dest.put(tmp, 2, 8).array();
	}

	/**
	 * Decodes an array shaped like readEnergyPos4684's output (factors at 0 and 2, counters at 4
	 * and 8) into Ea and Er, each scaled by a power of ten picked from kt.
	 */
	public static Hashtable<String, Long> decodeEnergyPos468x(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		try{
			// The product is computed in int and divided by 10 before widening to long, so kt
			// matches the value decodePower4686 derives from the same bytes.
			long kt = toInteger(data,0)*toInteger(data,2)/10; 	// kt
			// scale the counter according to kt
			long tmp = toLong(data,4)*1000L;				// EAP
			// The counter, already multiplied by 1000, is then divided or multiplied by a power of
			// ten chosen by kt's decade: kt 5 gives counter*10, kt 50 counter*100, kt 500
			// counter*1000 and kt 5000 counter*10000. A kt of 1,000,000 or more matches no branch
			// and leaves counter*1000.
			if (kt<10L) tmp /= 100L;
			else if (kt<100L) tmp /= 10L;
			else if (kt<1000L) tmp /= 1L;
			else if (kt<10000L) tmp *= 10L;
			else if (kt<100000L) tmp *= 100L;
			else if (kt<1000000L) tmp *= 1000L;
			res.put("Ea", tmp);
			// Er goes through the same scaling, applied to the counter at bytes 8-11.
			tmp = toLong(data,8)*1000L;						// ER+
			if (kt<10L) tmp /= 100L;
			else if (kt<100L) tmp /= 10L;
			else if (kt<1000L) tmp /= 1L;
			else if (kt<10000L) tmp *= 10L;
			else if (kt<100000L) tmp *= 100L;
			else if (kt<1000000L) tmp *= 1000L;
			res.put("Er", tmp);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Long>();			
		}
	}

	/**
	 * Uses decodeEnergyPos468x; if that returned an empty table, get yields null, the unboxing for
	 * Long.toString throws, and the catch returns an empty table.
	 */
	public static Hashtable<String, String> displayEnergyPos468x(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyPos468x(data);
			res.put("Ea", Long.toString(inter.get("Ea")));
			res.put("Er", Long.toString(inter.get("Er")));	
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Eight bytes: the two factor registers at 256 in bytes 0-3 and the two registers at 4135 in
	 * bytes 4-7.
	 */
	public static byte[] readAvgExt4686(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,256, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4135, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeAvgExt4686(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// Same kt formula as decodePower4686 and the same divisor rule: below 6000 divide by
			// 1000, otherwise by 10, so with kt 50 a raw 1500000 gives 1500.
			long kt = toInteger(data,0)*toInteger(data,2)/10; 	// kt
			int tmp = toLong(data,4);					// avgP+
			tmp /= (kt<6000L) ? 1000 : 10;
			res.put("avgP+", tmp);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}

	public static Hashtable<String, String> displayAvgExt4686(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeAvgExt4686(data);
			// Formatted as unsigned with two decimals, so 1500 becomes "15.0".
			res.put("avgP+", toLongString(inter.get("avgP+"),4,2,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Same shape as readAvgExt4686, with the value taken from register 4137.
	 */
	public static byte[] readMaxBase4686(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,256, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4137, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	/**
	 * Scaled exactly as in decodeAvgExt4686, by 1000 or 10 depending on kt.
	 */
	public static Hashtable<String, Integer> decodeMaxBase4686(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			long kt = toInteger(data,0)*toInteger(data,2)/10; 	// kt
			int tmp = toLong(data,4);					// maxP+
			tmp /= (kt<6000L) ? 1000 : 10;
			res.put("maxP+", tmp);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}

	public static Hashtable<String, String> displayMaxBase4686(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeMaxBase4686(data);
			res.put("maxP+", toLongString(inter.get("maxP+"),4,2,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * The same three reads as readPower4686 without the factor registers, so every offset is 4
	 * lower: P, Q and S at 0, 4 and 8 with sign words at 12-15, the factor at 16-19, P1-P3 at
	 * 20-31 with sign words at 32-37, and Q1-Q3 at 38-49 with sign words at 50-55.
	 */
	public static byte[] readPower4680(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(56);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4116, 8);
		dest.put(tmp, 2, 16);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4132, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4140, 18);
		dest.put(tmp, 2, 36);
		return dest.array();
	}
	
	/**
	 * Without factor registers there is no kt here, so every power uses the fixed divisor 1000,
	 * truncating toward zero.
	 */
	public static Hashtable<String, Integer> decodePower4680(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			int tmp;
			// The sign of P is the low byte 13 of the first sign word; any non-zero value negates.
			tmp = (data[13]==0) ? toLong(data,0) : -toLong(data,0); 	// P
			res.put("P", tmp/1000);				
			tmp = (data[15]==0) ? toLong(data,4) : -toLong(data,4);		// Q
			res.put("Q", tmp/1000);					
			tmp = toLong(data,8);										// S
			res.put("S", tmp/1000);					
			tmp = toInteger(data,16);					// PowerFactor
			if (data[19]==2) tmp=-tmp;					// Negative Values
			res.put("PF", 10*tmp);					
			// P1-P3 signs come from the low bytes 33, 35 and 37 of the sign words at 32-37.
			tmp = (data[33]==0) ? toLong(data,20) : -toLong(data,20); 	// P1
			res.put("P1", tmp/1000);			
			tmp = (data[35]==0) ? toLong(data,24) : -toLong(data,24); 	// P2
			res.put("P2", tmp/1000);			
			tmp = (data[37]==0) ? toLong(data,28) : -toLong(data,28); 	// P3
			res.put("P3", tmp/1000);		
			// Q1 starts at 38, right after the P1-P3 sign words, with its sign in byte 51.
			tmp = (data[51]==0) ? toLong(data,38) : -toLong(data,38); 	// Q1
			res.put("Q1", tmp/1000);			
			tmp = (data[53]==0) ? toLong(data,42) : -toLong(data,42); 	// Q2
			res.put("Q2", tmp/1000);			
			tmp = (data[55]==0) ? toLong(data,46) : -toLong(data,46); 	// Q3
			res.put("Q3", tmp/1000);			
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Same formatting as displayPower4686: powers with two decimals, S unsigned, factor with three
	 * decimals.
	 */
	public static Hashtable<String, String> displayPower4680(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodePower4680(data);
			res.put("P", toLongString(inter.get("P"),4,2,true));
			res.put("Q", toLongString(inter.get("Q"),4,2,true));
			res.put("S", toLongString(inter.get("S"),4,2,false));
			res.put("PF", toLongString(inter.get("PF"),4,3,true));
			res.put("P1", toLongString(inter.get("P1"),4,2,true));
			res.put("P2", toLongString(inter.get("P2"),4,2,true));
			res.put("P3", toLongString(inter.get("P3"),4,2,true));
			res.put("Q1", toLongString(inter.get("Q1"),4,2,true));
			res.put("Q2", toLongString(inter.get("Q2"),4,2,true));
			res.put("Q3", toLongString(inter.get("Q3"),4,2,true));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}
	
	/**
	 * Adds a fourth read of six registers from 4164, placed at bytes 56-67 after the 56 bytes laid
	 * out as in readPower4680.
	 */
	public static byte[] readPower412074(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(68);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4116, 8);
		dest.put(tmp, 2, 16);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4132, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4140, 18);
		dest.put(tmp, 2, 36);
		tmp = user.modbusReadHoldingRegisters(gateway,unitid, 4164, 6);
		dest.put(tmp, 2, 12);
		return dest.array();
	}
	
	/**
	 * The first 56 bytes are decoded exactly as in decodePower4680; only the per-phase factors at
	 * the end are extra.
	 */
	public static Hashtable<String, Integer> decodePower412074(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			int tmp;
			tmp = (data[13]==0) ? toLong(data,0) : -toLong(data,0); 	// P
			res.put("P", tmp/1000);				
			tmp = (data[15]==0) ? toLong(data,4) : -toLong(data,4);		// Q
			res.put("Q", tmp/1000);					
			tmp = toLong(data,8);										// S
			res.put("S", tmp/1000);					
			tmp = toInteger(data,16);					// PowerFactor
			if (data[19]==2) tmp=-tmp;					// Negative Values
			res.put("PF", 10*tmp);					
			tmp = (data[33]==0) ? toLong(data,20) : -toLong(data,20); 	// P1
			res.put("P1", tmp/1000);			
			tmp = (data[35]==0) ? toLong(data,24) : -toLong(data,24); 	// P2
			res.put("P2", tmp/1000);			
			tmp = (data[37]==0) ? toLong(data,28) : -toLong(data,28); 	// P3
			res.put("P3", tmp/1000);		
			tmp = (data[51]==0) ? toLong(data,38) : -toLong(data,38); 	// Q1
			res.put("Q1", tmp/1000);			
			tmp = (data[53]==0) ? toLong(data,42) : -toLong(data,42); 	// Q2
			res.put("Q2", tmp/1000);			
			tmp = (data[55]==0) ? toLong(data,46) : -toLong(data,46); 	// Q3
			res.put("Q3", tmp/1000);
			// For i from 1 to 3 the factor is at 52+4i, that is 56, 60 and 64, and its sign in
			// byte 55+4i, that is 59, 63 and 67, the low byte of the word after each factor; keys
			// become PF1, PF2 and PF3.
			for (int i = 1; i <= 3; i++) {
				tmp = toInteger(data,52+4*i);					// Power Factor
				if (data[55+4*i]==2) tmp=-tmp;						// Negative Values
				res.put("PF"+i, 10*tmp);				
			}
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayPower412074(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodePower412074(data);
			res.put("P", toLongString(inter.get("P"),4,2,true));
			res.put("Q", toLongString(inter.get("Q"),4,2,true));
			res.put("S", toLongString(inter.get("S"),4,2,false));
			res.put("PF", toLongString(inter.get("PF"),4,3,true));
			res.put("P1", toLongString(inter.get("P1"),4,2,true));
			res.put("P2", toLongString(inter.get("P2"),4,2,true));
			res.put("P3", toLongString(inter.get("P3"),4,2,true));
			res.put("Q1", toLongString(inter.get("Q1"),4,2,true));
			res.put("Q2", toLongString(inter.get("Q2"),4,2,true));
			res.put("Q3", toLongString(inter.get("Q3"),4,2,true));
			// The per-phase factors are formatted like the total factor, signed with three
			// decimals.
			res.put("PF1", toLongString(inter.get("PF1"),4,3,true));
			res.put("PF2", toLongString(inter.get("PF2"),4,3,true));
			res.put("PF3", toLongString(inter.get("PF3"),4,3,true));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}
	
	
	/**
	 * Two 4-byte counters from 4124 with no factor registers, so they start at byte 0.
	 */
	public static byte[] readEnergyPos4680(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4124, 4);
		return dest.put(tmp, 2, 8).array();
	}
	
	public static Hashtable<String, Long> decodeEnergyPos4680(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		try{
			// The int from toLong is widened only when multiplied by 10L, so a raw count of 2^31
			// or more is negative before the multiplication.
			int tmp = toLong(data,0);					// EAP
			res.put("Ea", tmp*10L);
			tmp = toLong(data,4);						// ER+
			res.put("Er", tmp*10L);					
			return res;
		} catch (Exception e){
			return new Hashtable<String, Long>();			
		}
	}
	
	public static Hashtable<String, String> displayEnergyPos4680(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyPos4680(data);
			res.put("Ea", Long.toString(inter.get("Ea")));
			res.put("Er", Long.toString(inter.get("Er")));	
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Same eight-byte layout as readEnergyPos4680, read from 4240 instead.
	 */
	public static byte[] readEnergyPos412074(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4240, 4);
		return dest.put(tmp, 2, 8).array();
	}

	/**
	 * Decoded and scaled by 10 exactly as in decodeEnergyPos4680.
	 */
	public static Hashtable<String, Long> decodeEnergyPos412074(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		try{
			int tmp = toLong(data,0);					// EAP
			res.put("Ea", tmp*10L);
			tmp = toLong(data,4);						// ER+
			res.put("Er", tmp*10L);					
			return res;
		} catch (Exception e){
			return new Hashtable<String, Long>();			
		}
	}
	
	public static Hashtable<String, String> displayEnergyPos412074(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyPos412074(data);
			res.put("Ea", Long.toString(inter.get("Ea")));
			res.put("Er", Long.toString(inter.get("Er")));	
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * A single 4-byte value from 4135 at bytes 0-3.
	 */
	public static byte[] readAvgExt4680(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(4);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4135, 2);
		return dest.put(tmp, 2, 4).array();
	}

	public static Hashtable<String, Integer> decodeAvgExt4680(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// Fixed divisor 1000 with truncation toward zero, so 1999 gives 1.
			int tmp = toLong(data,0);					// avgP+
			res.put("avgP+", tmp/1000);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayAvgExt4680(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeAvgExt4680(data);
			res.put("avgP+", toLongString(inter.get("avgP+"),4,2,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}
	
	/**
	 * A single 4-byte value from 4137 at bytes 0-3.
	 */
	public static byte[] readMaxBase4680(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(4);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4137, 2);
		return dest.put(tmp, 2, 4).array();
	}
	
	/**
	 * Scaled like decodeAvgExt4680, divided by 1000.
	 */
	public static Hashtable<String, Integer> decodeMaxBase4680(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			int tmp = toLong(data,0);					// maxP+
			res.put("maxP+", tmp/1000);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayMaxBase4680(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeMaxBase4680(data);
			res.put("maxP+", toLongString(inter.get("maxP+"),4,2,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}


	/**
	 * Produces the same 12-byte shape as readEnergyPos4684, factors at 0-3 followed by two 4-byte
	 * counters, but copies them in a different order.
	 */
	public static byte[] readEnergyPos4686(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(12);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,256, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4126, 4);
		// Reply bytes 6-9, the second register pair read from 4126, go in before reply bytes 2-5,
		// so the two counters end up swapped relative to their register order.
		dest.put(tmp, 6, 4);
		return dest.put(tmp, 2, 4).array();
	}

	/**
	 * Three single registers from address 0 as 2-byte values at bytes 0, 2 and 4.
	 */
	public static byte[] readVIF412068(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(6);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,0, 3);
		dest.put(tmp, 2, 6);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeVIF412068(byte[] data){
		Hashtable<String, Integer> res = new Hashtable<String, Integer>();
		try{
			// Each value is a 2-byte unsigned field, so results range from 0 to 65535 and are
			// never negative.
			res.put("V1", toInteger(data,0));
			res.put("I1", toInteger(data,2));
			res.put("F", toInteger(data,4));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayVIF412068(byte[] data){
		Hashtable<String, String> res = new Hashtable<String, String>();
		try{
			// One implied decimal each, so a raw 2301 becomes "230.1".
			res.put("V1", toIntegerString(data,0,4,1,false));
			res.put("I1", toIntegerString(data,2,4,1,false));
			res.put("F", toIntegerString(data,4,4,1,false));
			return res;
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
	}

	/**
	 * Four registers from address 3, read as four 2-byte values at 0, 2, 4 and 6.
	 */
	public static byte[] readPower412068(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,3, 4);
		dest.put(tmp, 2, 8);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodePower412068(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			res.put("P", toInteger(data,0));
			res.put("Q", toInteger(data,2));
			res.put("S", toInteger(data,4));
			res.put("PF", toInteger(data,6));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Three implied decimals on 2-byte fields, so a raw 1234 becomes "1.234".
	 */
	public static Hashtable<String, String> displayPower412068(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			res.put("P", toIntegerString(data,0,4,3,false));
			res.put("Q", toIntegerString(data,2,4,3,false));
			res.put("S", toIntegerString(data,4,4,3,false));
			res.put("PF", toIntegerString(data,6,4,3,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Two 4-byte counters from registers 7 and 17, at bytes 0-3 and 4-7.
	 */
	public static byte[] readEnergyPos412068(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,7, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,17, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	public static Hashtable<String, Long> decodeEnergyPos412068(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		try{
			// Each counter is multiplied by 10 after the int from toLong is widened.
			res.put("Ea", toLong(data,0)*10L);					// EAP
			res.put("Er", toLong(data,4)*10L);					// ER+
			return res;
		} catch (Exception e){
			return new Hashtable<String, Long>();			
		}
	}
	
	public static Hashtable<String, String> displayEnergyPos412068(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		// Calling decode before the try is harmless because it catches its own exceptions; a
		// failed decode leaves nulls that make the try below return an empty table.
		Hashtable<String, Long> inter = decodeEnergyPos412068(data);
		try{
			res.put("Ea", Long.toString(inter.get("Ea")));
			res.put("Er", Long.toString(inter.get("Er")));	
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Four registers from 4096 give two 4-byte values, at 0 and 4.
	 */
	public static byte[] readVIFD4DC(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4096, 4);
		dest.put(tmp, 2, 8);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeVIFD4DC(byte[] data){
		Hashtable<String, Integer> res = new Hashtable<String, Integer>();
		try{
			res.put("V1", toLong(data,0));
			res.put("I1", toLong(data,4));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayVIFD4DC(byte[] data){
		Hashtable<String, String> res = new Hashtable<String, String>();
		try{
			res.put("V1", toLongString(data,0,4,3,false));
			res.put("I1", toLongString(data,4,4,3,false));
			return res;
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
	}

	/**
	 * Six bytes: the single register at 4609 in bytes 0-1, then two registers from 4100 in bytes
	 * 2-5.
	 */
	public static byte[] readPowerD4DC(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(6);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4609, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4100, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodePowerD4DC(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			int ktaktv = toInteger(data,0);
			// The 2-byte value at 0 picks the scaling: below 6000 the 4-byte value is divided by
			// 100 with truncation (123456 gives 1234), otherwise it is used as read.
			res.put("P", (ktaktv<6000) ? toLong(data,2)/100 : toLong(data,2));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayPowerD4DC(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodePowerD4DC(data);
			// Signed with three decimals, so 1234 becomes "1.234".
			res.put("P", toLongString(inter.get("P"),4,3,true));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Same shape as readPowerD4DC, with the counter from 4102.
	 */
	public static byte[] readEnergyPosD4DC(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(6);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4609, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4102, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	public static Hashtable<String, Long> decodeEnergyPosD4DC(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		try{
			int ktaktv = toInteger(data,0);
			// The multiplier steps with the 2-byte value: below 100 it is 10, below 1000 it is
			// 100, otherwise 1000; a raw 42 with 500 gives 4200.
			long tmp = (ktaktv<100) ? 10L : (ktaktv<1000) ? 100L : 1000L; // scale
			res.put("Ea", toLong(data,2)*tmp);										// EAP
			return res;
		} catch (Exception e){
			return new Hashtable<String, Long>();			
		}
	}
	
	public static Hashtable<String, String> displayEnergyPosD4DC(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyPosD4DC(data);
			res.put("Ea", Long.toString(inter.get("Ea")));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Same shape as readPowerD4DC, with the counter from 4104.
	 */
	public static byte[] readEnergyNegD4DC(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(6);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4609, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4104, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	public static Hashtable<String, Long> decodeEnergyNegD4DC(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		try{
			int ktaktv = toInteger(data,0);
			// Same multiplier steps as decodeEnergyPosD4DC.
			long tmp = (ktaktv<100) ? 10L : (ktaktv<1000) ? 100L : 1000L; // scale
			res.put("Ea-", toLong(data,2)*tmp);										// EA-
			return res;
		} catch (Exception e){
			return new Hashtable<String, Long>();			
		}
	}
	
	public static Hashtable<String, String> displayEnergyNegD4DC(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyNegD4DC(data);
			res.put("Ea-", Long.toString(inter.get("Ea-")));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Same shape as readPowerD4DC, with the value from 4108.
	 */
	public static byte[] readAvgExtD4DC(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(6);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4609, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4108, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeAvgExtD4DC(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			int ktaktv = toInteger(data,0);
			// Same below-6000 rule as decodePowerD4DC.
			res.put("avgP+", (ktaktv<6000) ? toLong(data,2)/100 : toLong(data,2));	
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayAvgExtD4DC(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeAvgExtD4DC(data);
			res.put("avgP+", toLongString(inter.get("avgP+"),4,3,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Same shape as readPowerD4DC, with the value from 4110.
	 */
	public static byte[] readMaxBaseD4DC(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(6);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,4609, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,4110, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeMaxBaseD4DC(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			int ktaktv = toInteger(data,0);
			res.put("maxP+", (ktaktv<6000) ? toLong(data,2)/100 : toLong(data,2));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayMaxBaseD4DC(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeMaxBaseD4DC(data);
			res.put("maxP+", toLongString(inter.get("maxP+"),4,3,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Uses input registers rather than holding registers: the value from 20509 goes to bytes 0-3,
	 * from 20480 to 4-7 and from 20537 to 8-9, so array order follows the read order, not the
	 * addresses.
	 */
	public static byte[] readVIFCE2DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(10);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20509, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20480, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20537, 1);
		dest.put(tmp, 2, 2);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeVIFCE2DF(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			res.put("V1", toLong(data,0));
			res.put("I1", toLong(data,4));
			res.put("F", toInteger(data,8));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayVIFCE2DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			res.put("V1", toLongString(data,0,4,3,false));
			res.put("I1", toLongString(data,4,4,3,false));
			// The frequency is shown with two decimals, so 5002 becomes "50.02".
			res.put("F", toIntegerString(data,8,4,2,false));
			return res;
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
	}

	/**
	 * Sixteen bytes in read order: P from 20551 at 0-3, Q from 20557 at 4-7, S from 20569 at 8-11,
	 * the factor from 20581 at 12-13 and the sector word from 20587 at 14-15.
	 */
	public static byte[] readPowerCE2DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(16);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20551, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20557, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20569, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20581, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20587, 1);
		dest.put(tmp, 2, 2);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodePowerCE2DF(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// P and Q use the sign-bit decoding, so 80 00 30 39 gives -12345, which the division
			// turns into -123.
			res.put("P", toLong1Complement(data,0)/100);
			res.put("Q", toLong1Complement(data,4)/100);
			res.put("S", toLong(data,8)/100);
			// The factor uses the same sign-bit rule on 2 bytes and is stored without further
			// scaling.
			res.put("PF", toInteger1Complement(data,12));
			// The sector is the low byte of the word at 14-15, cast from a signed byte, so raw
			// values 128-255 become negative.
			res.put("PFSECTOR", (int)data[15]);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayPowerCE2DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodePowerCE2DF(data);
			res.put("P", toLongString(inter.get("P"),4,3,true));
			res.put("Q", toLongString(inter.get("Q"),4,3,false));
			res.put("S", toLongString(inter.get("S"),4,3,false));
			// Indexes the suffix table with the raw byte 15 rather than the decoded sector; any
			// value other than 0, 1 or 2 throws and the whole result comes back empty.
			res.put("PF", toLongString(inter.get("PF"),4,3,true) + PF_SECTOR_STRING[data[15]]);
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
		return res;
	}

	public static byte[] readEnergyPosCE2DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20592, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20598, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	/**
	 * Unlike most decode methods this has no try, so a failure inside toLong reaches the caller;
	 * displayEnergyPosCE2DF catches it.
	 */
	public static Hashtable<String, Long> decodeEnergyPosCE2DF(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
			res.put("Ea", toLong(data,0)*10L);										// EAP
			res.put("Er", toLong(data,4)*10L);										// ER+
			return res;
	}
	
	public static Hashtable<String, String> displayEnergyPosCE2DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyPosCE2DF(data);
			res.put("Ea", Long.toString(inter.get("Ea")));
			res.put("Er", Long.toString(inter.get("Er")));
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
		return res;
	}

	/**
	 * Same layout as readEnergyPosCE2DF, read from 20594 and 20600.
	 */
	public static byte[] readEnergyNegCE2DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(8);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20594, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20600, 2);
		dest.put(tmp, 2, 4);
		return dest.array();
	}

	/**
	 * No try here either; displayEnergyNegCE2DF catches any failure.
	 */
	public static Hashtable<String, Long> decodeEnergyNegCE2DF(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		res.put("Ea-", toLong(data,0)*10L);										// EAN
		res.put("Er-", toLong(data,4)*10L);										// ER-
		return res;
	}
	
	public static Hashtable<String, String> displayEnergyNegCE2DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyNegCE2DF(data);
			res.put("Ea-", Long.toString(inter.get("Ea-")));
			res.put("Er-", Long.toString(inter.get("Er-")));
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
		return res;
	}

	/**
	 * The flag picks between two layouts that the decode and display methods later tell apart by
	 * length: with it, eight registers from 20480 give 42 bytes, with an extra 4-byte value at
	 * 36-39 and the frequency at 40-41; without it, six registers give 38 bytes with the frequency
	 * at 36-37.
	 */
	public static byte[] readVIFCE4DF(String gateway, int unitid, boolean In){
		ByteBuffer dest;
		byte[] tmp;
		if (In) {
			dest = ByteBuffer.allocate(42);
			// Twelve registers from 20509 fill bytes 0-23 with three phase voltages then three
			// line-to-line voltages, in both layouts.
			tmp = user.modbusReadInputRegisters(gateway, unitid,20509, 12);
			dest.put(tmp, 2, 24);
			tmp = user.modbusReadInputRegisters(gateway, unitid,20480, 8);
			dest.put(tmp, 2, 16);
			tmp = user.modbusReadInputRegisters(gateway, unitid,20537, 1);
			return dest.put(tmp, 2, 2).array();
		}
		else {
			dest = ByteBuffer.allocate(38);
			tmp = user.modbusReadInputRegisters(gateway, unitid,20509, 12);
			dest.put(tmp, 2, 24);
			tmp = user.modbusReadInputRegisters(gateway, unitid,20480, 6);
			dest.put(tmp, 2, 12);
			tmp = user.modbusReadInputRegisters(gateway, unitid,20537, 1);
			return dest.put(tmp, 2, 2).array();
		}
	}

	public static Hashtable<String, Integer> decodeVIFCE4DF(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// Voltage
			res.put("V1", toLong(data,0));
			res.put("V2", toLong(data,4));
			res.put("V3", toLong(data,8));
			// Line to Line voltage
			res.put("U12", toLong(data,12));
			res.put("U23", toLong(data,16));
			res.put("U31", toLong(data,20));
			// Current
			res.put("I1", toLong(data,24));
			res.put("I2", toLong(data,28));
			res.put("I3", toLong(data,32));
			// Neutral Current
			if (data.length==42) {
				// The array length is the only sign of which layout readVIFCE4DF built; any length
				// other than 42 takes the branch that reads the frequency at 36.
				res.put("In", toLong(data,36));
				// Frequency
				res.put("F", toInteger(data,40));
			}
			else res.put("F", toInteger(data,36));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Uses the same length test as decodeVIFCE4DF; the frequency is shown with two decimals.
	 */
	public static Hashtable<String, String> displayVIFCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			// Voltage
			res.put("V1", toLongString(data,0,4,3,false));
			res.put("V2", toLongString(data,4,4,3,false));
			res.put("V3", toLongString(data,8,4,3,false));
			// Line to Line voltage
			res.put("U12", toLongString(data,12,4,3,false));
			res.put("U23", toLongString(data,16,4,3,false));
			res.put("U31", toLongString(data,20,4,3,false));
			// Current
			res.put("I1", toLongString(data,24,4,3,false));
			res.put("I2", toLongString(data,28,4,3,false));
			res.put("I3", toLongString(data,32,4,3,false));
			// Neutral Current
			if (data.length==42){
				res.put("In", toLongString(data,36,4,3,false));
				// Frequency
				res.put("F", toIntegerString(data,40,4,2,false));
			}
			else res.put("F", toIntegerString(data,36,4,2,false));
			return res;
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
	}

	/**
	 * Ninety bytes: 37 input registers from 20538 at 0-73, three factors from 20581 at 74-79,
	 * three sector words from 20587 at 80-85, and the holding registers 20481 and 20484 at 86-87
	 * and 88-89, which the decode multiplies into ktaktv.
	 */
	public static byte[] readPowerCE4DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(90);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20538, 37);
		dest.put(tmp, 2, 74);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20581, 3);
		dest.put(tmp, 2, 6);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20587, 3);
		dest.put(tmp, 2, 6);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,20481, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,20484, 1);
		dest.put(tmp, 2, 2);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodePowerCE4DF(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			// The product is divided by 100: 500 and 20 give 100, below 5000, so values keep their
			// scale; 5000 or more multiplies each power by 1000.
			int ktaktv = toInteger(data,86)*toInteger(data,88)/100; 	// ktaktv
			int decimal = (ktaktv<5000) ? 1 : 1000;						// decimal
			// Division by 100 happens before the multiplication, so the last two digits are
			// dropped even when decimal is 1000: a raw 123456 gives 1234, or 1234000.
			res.put("P", toLong1Complement(data,0)/100*decimal);
			res.put("Q", toLong1Complement(data,4)/100*decimal);
			res.put("S", toLong(data,12)/100*decimal);
			res.put("PF", toInteger1Complement(data,20));
			// The total sector is the low byte of the word at 24-25 of the first block.
			res.put("PFSECTOR", (int)data[25]);
			//partial values
			res.put("P1", toLong1Complement(data,26)/100*decimal);
			res.put("P2", toLong1Complement(data,30)/100*decimal);
			res.put("P3", toLong1Complement(data,34)/100*decimal);
			res.put("Q1", toLong1Complement(data,38)/100*decimal);
			res.put("Q2", toLong1Complement(data,42)/100*decimal);
			res.put("Q3", toLong1Complement(data,46)/100*decimal);
			// S1-S3 at 62-73 are read unsigned, unlike the sign-bit decoding used for P and Q.
			res.put("S1", toLong(data,62)/100*decimal);
			res.put("S2", toLong(data,66)/100*decimal);
			res.put("S3", toLong(data,70)/100*decimal);
			// PF1-PF3 come from the block at 74-79 and their sectors from the low bytes 81, 83 and
			// 85 of the words at 80-85.
			res.put("PF1", toInteger1Complement(data,74));
			res.put("PF1SECTOR", (int)data[81]);
			res.put("PF2", toInteger1Complement(data,76));
			res.put("PF2SECTOR", (int)data[83]);
			res.put("PF3", toInteger1Complement(data,78));
			res.put("PF3SECTOR", (int)data[85]);
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	public static Hashtable<String, String> displayPowerCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodePowerCE4DF(data);
			// total values
			res.put("P", toLongString(inter.get("P"),4,3,true));
			res.put("Q", toLongString(inter.get("Q"),4,3,true));
			res.put("S", toLongString(inter.get("S"),4,3,false));
			// Here the sector comes from the decoded table; a missing key or an index outside 0-2
			// throws and empties the result.
			res.put("PF", toLongString(inter.get("PF"),4,3,true) + PF_SECTOR_STRING[inter.get("PFSECTOR")]);
			// partial values
			res.put("PF1", toLongString(inter.get("PF1"),4,3,true) + PF_SECTOR_STRING[inter.get("PF1SECTOR")]);
			res.put("PF2", toLongString(inter.get("PF2"),4,3,true) + PF_SECTOR_STRING[inter.get("PF2SECTOR")]);
			res.put("PF3", toLongString(inter.get("PF3"),4,3,true) + PF_SECTOR_STRING[inter.get("PF3SECTOR")]);
			res.put("P1", toLongString(inter.get("P1"),4,3,true));
			res.put("P2", toLongString(inter.get("P2"),4,3,true));
			res.put("P3", toLongString(inter.get("P3"),4,3,true));
			res.put("Q1", toLongString(inter.get("Q1"),4,3,true));
			res.put("Q2", toLongString(inter.get("Q2"),4,3,true));
			res.put("Q3", toLongString(inter.get("Q3"),4,3,true));
			res.put("S1", toLongString(inter.get("S1"),4,3,false));
			res.put("S2", toLongString(inter.get("S2"),4,3,false));
			res.put("S3", toLongString(inter.get("S3"),4,3,false));
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * The holding register at 20480 goes to bytes 0-1 and ten input registers from 20706 to bytes
	 * 2-21.
	 */
	public static byte[] readTHDCE4DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(22);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,20480, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20706, 10);
		dest.put(tmp, 2, 20);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeTHDCE4DF(byte[] data) {
		Hashtable<String, Integer> res = new Hashtable<String, Integer>();
		try {
			// The high byte of the register at 20480, compared with the character '3', chooses
			// between the three values at 16, 18 and 20 and the three at 10, 12 and 14; the
			// currents at 2, 4 and 6 are read in either case.
			if (data[0] == '3') {
				res.put("THDU12", toInteger(data, 16));
				res.put("THDU23", toInteger(data, 18));
				res.put("THDU31", toInteger(data, 20));
			} else {
				res.put("THDV1", toInteger(data, 10));
				res.put("THDV2", toInteger(data, 12));
				res.put("THDV3", toInteger(data, 14));
			}
			// Current total values
			res.put("THDI1", toInteger(data, 2));
			res.put("THDI2", toInteger(data, 4));
			res.put("THDI3", toInteger(data, 6));
			return res;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Formats whatever keys decodeTHDCE4DF produced with one decimal, so 35 becomes "3.5";
	 * Hashtable enumeration order does not matter because the result is keyed.
	 */
	public static Hashtable<String, String> displayTHDCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeTHDCE4DF(data);
			Enumeration<String> e1 = inter.keys();
			while(e1.hasMoreElements()){
				var k = e1.nextElement();
				res.put(k, toLongString(inter.get(k),4,1,true));				
			}
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Returns true only when byte 0 equals '3' and at least one of the values at 16, 18 and 20 is
	 * 80 or more; every other case, including an exception such as an empty array, returns false.
	 */
	public static boolean chechTHDCE4DF(byte[] data) {
		try {
			if (data[0] == '3') {
				if (toInteger(data, 16) < 80 && toInteger(data, 18) < 80 && toInteger(data, 20) < 80)
					return false;
				else
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Counters from input registers 20592 and 20598 at 0-7, then holding registers 20481 and 20484
	 * at 8-9 and 10-11.
	 */
	public static byte[] readEnergyPosCE4DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(12);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20592, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20598, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,20481, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,20484, 1);
		dest.put(tmp, 2, 2);
		return dest.array();
	}

	public static Hashtable<String, Long> decodeEnergyPosCE4DF(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		// No try here: an exception goes to the caller, and displayEnergyPosCE4DF catches it.
		int ktaktv = toInteger(data,8)*toInteger(data,10)/100; 	// ktaktv 
		long tmp;
		// The multiplier is 10 raised to the number of decimal digits of ktaktv, capped at 10^6: 1
		// gives 10, 50 gives 100, 5000 gives 10000, 100000 or more gives 1000000; a raw 42 with
		// 5000 gives 420000.
		if (ktaktv<10) tmp = 10L;
		else if (ktaktv<100) tmp = 100L;
		else if (ktaktv<1000) tmp = 1000L;
		else if (ktaktv<10000) tmp = 10000L;
		else if (ktaktv<100000) tmp = 100000L;
		else tmp = 1000000L;
		// Counters go through the sign-bit decoding, so a set top bit gives a negative count
		// before scaling.
		res.put("Ea", toLong1Complement(data,0)*tmp);									// EAP
		res.put("Er", toLong1Complement(data,4)*tmp);									// ER+
		return res;
	}
	
	public static Hashtable<String, String> displayEnergyPosCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyPosCE4DF(data);
			res.put("Ea", Long.toString(inter.get("Ea")));
			res.put("Er", Long.toString(inter.get("Er")));
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
		return res;
	}

	/**
	 * Same layout as readEnergyPosCE4DF, with counters from 20594 and 20600.
	 */
	public static byte[] readEnergyNegCE4DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(12);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20594, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadInputRegisters(gateway, unitid,20600, 2);
		dest.put(tmp, 2, 4);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,20481, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,20484, 1);
		dest.put(tmp, 2, 2);
		return dest.array();
	}

	public static Hashtable<String, Long> decodeEnergyNegCE4DF(byte[] data){
		Hashtable<String, Long> res =  new Hashtable<String, Long>();
		// Same ktaktv formula and multiplier steps as decodeEnergyPosCE4DF, also without a try.
		int ktaktv = toInteger(data,8)*toInteger(data,10)/100; 	// ktaktv
		long tmp;
		if (ktaktv<10) tmp = 10L;
		else if (ktaktv<100) tmp = 100L;
		else if (ktaktv<1000) tmp = 1000L;
		else if (ktaktv<10000) tmp = 10000L;
		else if (ktaktv<100000) tmp = 100000L;
		else tmp = 1000000L;
		res.put("Ea-", toLong1Complement(data,0)*tmp);									// EA-
		res.put("Er-", toLong1Complement(data,4)*tmp);									// ER-
		return res;
	}
	
	public static Hashtable<String, String> displayEnergyNegCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Long> inter = decodeEnergyNegCE4DF(data);
			res.put("Ea-", Long.toString(inter.get("Ea-")));
			res.put("Er-", Long.toString(inter.get("Er-")));
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
		return res;
	}

	/**
	 * Six holding registers from 20628 give three 4-byte values.
	 */
	public static byte[] readMaxBaseCE4DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(12);
		var tmp = user.modbusReadHoldingRegisters(gateway, unitid,20628, 6);
		dest.put(tmp, 2, 12);
		return dest.array();
	}

	/**
	 * Each value is read unsigned with toLong.
	 */
	public static Hashtable<String, Integer> decodeMaxBaseCE4DF(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			res.put("maxI1", toLong(data,0));
			res.put("maxI2", toLong(data,4));
			res.put("maxI3", toLong(data,8));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Signed with three decimals, so 12345 becomes "12.34".
	 */
	public static Hashtable<String, String> displayMaxBaseCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeMaxBaseCE4DF(data);
			Enumeration<String> e1 = inter.keys();
			while(e1.hasMoreElements()){
				var k = e1.nextElement();
				res.put(k, toLongString(inter.get(k),4,3,true));				
			}
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * The register at 20480 goes to bytes 0-1 and six registers from 20614 to bytes 2-13.
	 */
	public static byte[] readMaxExtCE4DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(14);
		var tmp= user.modbusReadHoldingRegisters(gateway, unitid,20480, 1);
		dest.put(tmp, 2, 2);
		tmp = user.modbusReadHoldingRegisters(gateway, unitid,20614, 6);
		dest.put(tmp, 2, 12);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeMaxExtCE4DF(byte[] data) {
		Hashtable<String, Integer> res = new Hashtable<String, Integer>();
		// The same '3' test on byte 0 as decodeTHDCE4DF decides whether the three values at 2, 6
		// and 10 are stored under U or V keys.
		try {
			// Voltage
			if (data[0] == '3') {
				res.put("maxU12", toLong(data, 2));
				res.put("maxU23", toLong(data, 6));
				res.put("maxU31", toLong(data, 10));
			} else {
				res.put("maxV1", toLong(data, 2));
				res.put("maxV2", toLong(data, 6));
				res.put("maxV3", toLong(data, 10));
			}
			return res;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	public static Hashtable<String, String> displayMaxExtCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeMaxExtCE4DF(data);
			Enumeration<String> e1 = inter.keys();
			while(e1.hasMoreElements()){
				var k = e1.nextElement();
				res.put(k, toLongString(inter.get(k),4,3,true));				
			}
		} catch (Exception e){
			return new Hashtable<String, String>();			
		}
		return res;
	}

	/**
	 * Six input registers from 20498 give three 4-byte values.
	 */
	public static byte[] readAvgExtCE4DF(String gateway, int unitid){
		ByteBuffer dest = ByteBuffer.allocate(12);
		var tmp = user.modbusReadInputRegisters(gateway, unitid,20498, 6);
		dest.put(tmp, 2, 12);
		return dest.array();
	}

	public static Hashtable<String, Integer> decodeAvgExtCE4DF(byte[] data){
		Hashtable<String, Integer> res =  new Hashtable<String, Integer>();
		try{
			res.put("avgI1", toLong(data,0));
			res.put("avgI2", toLong(data,4));
			res.put("avgI3", toLong(data,8));
			return res;
		} catch (Exception e){
			return new Hashtable<String, Integer>();			
		}
	}
	
	/**
	 * Every decoded key is formatted signed with three decimals.
	 */
	public static Hashtable<String, String> displayAvgExtCE4DF(byte[] data){
		Hashtable<String, String> res =  new Hashtable<String, String>();
		try{
			Hashtable<String, Integer> inter = decodeAvgExtCE4DF(data);
			Enumeration<String> e1 = inter.keys();
			while(e1.hasMoreElements()){
				var k = e1.nextElement();
				res.put(k, toLongString(inter.get(k),4,3,true));				
			}
		} catch (Exception e){
			return new Hashtable<String, String>();
		}
		return res;
	}

	/**
	 * Returns a 9-byte array, or null when the flag bit is clear or the counter reply is not 10
	 * bytes long.
	 */
	public static byte[] readTotalCounter(String gateway, int unitid, String subaddress) {
		ByteBuffer dest = ByteBuffer.allocate(9);
		byte[] tmp = null;
		// check bit 0x40 of register 0x1001 before reading the counter
		tmp = user.modbusReadHoldingRegisters(gateway, unitid, 0x1001, 1);
		// tmp[3] is the low byte of the register value, which starts at reply offset 2 in
		// big-endian order; a null or short reply makes this line throw out of the method.
		if ((tmp[3] & 64) > 0) {
			tmp = user.modbusReadHoldingRegisters(gateway, unitid, 0x7400, 4);
			// Four registers after the two leading bytes make 10; any other length falls through
			// to return null.
			if (tmp.length == 10) {
				dest.put(tmp, 2, 8);
				// The ninth byte is always the constant 4, written after the eight counter bytes.
				dest.put((byte) 4);
				return dest.array();
			}
		}
		return null;
	}

	/**
	 * Decodes the array from readTotalCounter: the 2-byte field at 0 selects how the 4-byte value
	 * at 4 is scaled.
	 */
	public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data) {
		Hashtable<String, Long> res = new Hashtable<String, Long>();
		try {
			int type = toInteger(data, 0);
			switch (type) {
			case 0:
				// A raw 123456 gives 1234, the division truncating.
				res.put("Ea", toLong(data, 4) / 100L);
				break;
			case 1:
				// The value is divided before it is multiplied, so 123456 gives 1234000 here and
				// 1234000000 for type 2.
				res.put("Ea", (toLong(data, 4) / 100) * 1000L);
				break;
			case 2:
				res.put("Ea", (toLong(data, 4) / 100) * 1000000L);
				break;
			}
			// Any type other than 0, 1 or 2 returns an empty table without raising an error.
			return res;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	public static Hashtable<String, String> displayTotalEnergyCounter(byte[] data) {
		Hashtable<String, String> res = new Hashtable<String, String>();
		// The decode catches its own exceptions, so a null here only means no key was stored and
		// the result stays empty.
		Long v = decodeTotalEnergyCounter(data).get("Ea");
		if (v != null)
			res.put("Ea", Long.toString(v));
		return res;
	}

	public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data) {
		Hashtable<String, Long> res = new Hashtable<String, Long>();
		try {
			// Types 9, 10 and 11 multiply the value at 4 by 10, 10000 and 10000000, so a raw 5
			// gives 50, 50000 or 50000000, stored under the same key Ea as the energy counter.
			int type = toInteger(data, 0);
			switch (type) {
			case 9:
				res.put("Ea", toLong(data, 4) * 10L);
				break;
			case 10:
				res.put("Ea", toLong(data, 4) * 10000L);
				break;
			case 11:
				res.put("Ea", toLong(data, 4) * 10000000L);
				break;
			}
			return res;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	public static Hashtable<String, String> displayTotalM3Counter(byte[] data) {
		Hashtable<String, String> res = new Hashtable<String, String>();
		Long v = decodeTotalM3Counter(data).get("Ea");
		if (v != null)
			res.put("Ea", Long.toString(v));
		return res;
	}

	/**
	 * Reads register 0 and returns true when its low byte is already 0; when it is 1, writes 0 to
	 * register 0 and returns whether the reply matches; any other value or any exception gives
	 * false.
	 */
	public static boolean setProtocolTypeCExDF(String gateway, int unitid) {
		byte[] tmp = null;
		tmp = user.modbusReadHoldingRegisters(gateway, unitid, 0x0000, 1);
		try {
			// The low byte of the register value; a null or short reply throws here and the catch
			// returns false.
			byte protocolType = tmp[3];
			switch (protocolType) {
			case 0:
				return true;
			case 1:
				// A new two-byte array is all zeros, so register 0 is set to 0.
				byte[] data = new byte[2];
				tmp = user.modbusWriteMultipleRegisters(gateway, unitid, 0x0000, data);
				// In the Modbus reply to a multiple-register write, byte 0 is the function code
				// 0x10 and byte 4 the low byte of the echoed register count, which must be 1 here.
				if (tmp[0] != 0x10 || tmp[4] != 0x01)
					return false;
				return true;
			default:
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Extract 4 bytes value
	 * 
	 * @param data byte array with values
	 * @param index position for conversion
	 * @return decoded value
	 */
	private static int toLong(byte data[], int index) {
		// The unsigned value keeps only its low 32 bits, so FF FF FF FF gives -1 and 7F FF FF FF
		// gives Integer.MAX_VALUE, the two markers toLongString(int, ...) turns into "-". A null
		// from decodeInteger makes intValue throw NullPointerException, which the callers' try
		// blocks catch.
		return decodeInteger(data, index, 4, false).intValue();
	}

	/**
	 * Extract 4 bytes integer's 1's complementer value
	 * 
	 * @param data byte array with the values
	 * @param index position for the conversion
	 * @return decoded value
	 */
	private static int toLong1Complement(byte data[], int index) {
		// The top bit is taken as a sign flag and the other 31 bits as the magnitude: 80 00 00 0A
		// gives -10 and 00 00 00 0A gives 10.
		if ((data[index] & 0x80) != 0) {
			// The bit is cleared on a copy so the caller's array keeps its bytes, and decoding the
			// same array twice, as a decode and a later display call may do, gives the same
			// result.
			byte[] a = Arrays.copyOf(data, data.length);
			a[index] &= (byte) 0x7F;
			return -decodeInteger(a, index, 4, false).intValue();
		} else
			return decodeInteger(data, index, 4, false).intValue();
	}

	/**
	 * Extract 2 bytes value
	 * 
	 * @param data byte array with values
	 * @param index begin position of the value
	 * @return decoded value
	 */
	private static int toInteger(byte[] data, int index) {
		// Two unsigned bytes always give 0 to 65535, never a negative value.
		return decodeInteger(data, index, 2, false).intValue();
	}

	/**
	 * Extract 2 byes integer's 1's complement value
	 * 
	 * @param data byte array with the values
	 * @param index begin position of the value
	 * @return decoded value
	 */
	private static int toInteger1Complement(byte[] data, int index) {
		// Same sign-bit rule on 2 bytes: 80 05 gives -5.
		if ((data[index] & 0x80) != 0) {
			byte[] a = Arrays.copyOf(data, data.length);
			a[index] &= (byte) 0x7F;
			return -decodeInteger(a, index, 2, false).intValue();
		} else
			return decodeInteger(data, index, 2, false).intValue();
	}

	/**
	 * Convert to string value
	 * 
	 * @param data byte array with value
	 * @param index begin position of the value
	 * @param signed true if signed data
	 * @return String value
	 */
	public static String toLongString(byte[] data, int index, boolean signed) {

		// Signed decoding is two's complement and unsigned decoding uses the bytes as a magnitude,
		// so FF FF FF FE gives -2 or 4294967294; as a long the unsigned value does not wrap.
		long val = decodeInteger(data, index, 4, signed).longValue();
		// The marker is 7F FF FF FF when signed and FF FF FF FF when unsigned; it yields an empty
		// string instead of a number.
		if (data[index] == (signed ? Byte.MAX_VALUE : (byte)-1) && data[index + 1] == (byte)-1 
				&& data[index + 2] == (byte)-1 && data[index + 3] == (byte)-1)
			return "";
		return Long.toString(val);
	}

	/**
	 * Display value
	 * 
	 * @param data input byte array
	 * @param index position of the value
	 * @param digits number of displayed digits
	 * @param decimals number of decimal displayed
	 * @param signed number if signed
	 * @return where number are displayed as numbers with truncated decimals point
	 */
	private static String toLongString(byte[] data, int index, int digits, int decimals, boolean signed) {

		// Decodes as in the public variant; the steps below run in a fixed order: marker, too many
		// digits, zero, positive, negative.
		long val = decodeInteger(data, index, 4, signed).longValue();
		// Zero passes the "###" test because Math.log10(0) is negative infinity, whose int cast is
		// Integer.MIN_VALUE, and so it reaches the "0" case.
		if (data[index] == (signed ? Byte.MAX_VALUE : (byte)-1) && data[index + 1] == (byte)-1 
				&& data[index + 2] == (byte)-1 && data[index + 3] == (byte)-1)
			return "-";
		else if ((int) Math.log10(Math.abs(val)) >= digits + decimals)
			return "###";
		else if (val == 0)
			return "0";
		else if (val > 0) {
			// Past the "###" test the value has fewer than digits+decimals integer digits, so with
			// 4 and 3 it is below 10^7 and the quotient below 10^4, and Double.toString stays out
			// of exponent form for the decimals of 1 to 3 used in this class.
			String s = Double.toString(val / Math.pow(10, decimals));
			// Strings longer than digits+1 characters are cut to digits+1, or to digits when the
			// dot would be the last character kept: 230.116 becomes "230.1" and 1234.567 becomes
			// "1234"; nothing is rounded.
			if (s.length() > digits + 1) {
				return ((s.charAt(digits) == '.') ? s.substring(0, digits)
						: s.substring(0, digits + 1));
			} else
				return s;

		} else {
			// Negative values get one more character for the minus sign: -123456 with 3 decimals
			// is "-123.456", cut to "-123.4".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() >  digits + 2) {
				return ((s.charAt(digits + 1) == '.') ? s.substring(0, digits + 1)
						: s.substring(0, digits + 2));
			} else
				return s;
		}
	}

	/**
	 * Display value
	 * 
	 * @param val value to display
	 * @param digits number of displayed digits
	 * @param decimals number of decimal displayed
	 * @param signed true if signed
	 * @return where number are displayed as numbers with truncated decimals point
	 */
	private static String toLongString(int val, int digits, int decimals, boolean signed) {
		
		// Works on an already decoded int, so the markers are Integer.MAX_VALUE for signed and -1
		// for unsigned, the values toLong returns for 7F FF FF FF and FF FF FF FF.
		if ((signed && val == Integer.MAX_VALUE)||(!signed && val == -1))
			return "-";
		else if ((int) Math.log10(Math.abs(val)) >= digits + decimals)
			return "###";
		else if (val == 0)
			return "0";
		else if (val > 0) {
			// Same truncation as the byte-array variant: 1234 with 2 decimals gives "12.34", and
			// 1234567 with 3 gives "1234".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits + 1) {
				return ((s.charAt(digits) == '.') ? s.substring(0, digits)
						: s.substring(0, digits + 1));
			} else
				return s;

		} else {
			// Negative branch with room for the minus sign: -1500 with 2 decimals gives "-15.0".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits + 2) {
				return ((s.charAt(digits + 1) == '.') ? s.substring(0, digits + 1)
						: s.substring(0, digits + 2));
			} else
				return s;
		}
	}

	/**
	 * Display value
	 * 
	 * @param data input byte array
	 * @param index position of the value
	 * @param digits number of displayed digits
	 * @param decimals number of decimal displayed
	 * @param signed true if signed
	 * @return where number are displayed as numbers with truncated decimals point
	 */
	private static String toIntegerString(byte[] data, int index, int digits, int decimals, boolean signed) {
		// Decodes 2 bytes, unsigned from 0 to 65535 or signed from -32768 to 32767, and formats
		// them with the same steps as the 4-byte variant.
		int val = decodeInteger(data, index, 2, signed).intValue();
		// The marker is 7F FF when signed and FF FF when unsigned.
		if (data[index] == (signed ? Byte.MAX_VALUE : (byte)-1) && data[index+1] == (byte)-1)
			return "-";
		else if ((int) Math.log10(Math.abs(val)) >= digits + decimals)
			return "###";
		else if (val == 0)
			return "0";
		else if (val > 0) {
			// With 4 digits and 3 decimals, 1234 gives "1.234"; with 1 decimal, 2301 gives
			// "230.1".
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits + 1) {
				return ((s.charAt(digits) == '.') ? s.substring(0, digits)
						: s.substring(0, digits + 1));
			} else
				return s;

		} else {
			String s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits + 2) {
				return ((s.charAt(digits + 1) == '.') ? s.substring(0, digits + 1)
						: s.substring(0, digits + 2));
			} else
				return s;
		}

	}

	/**
	 * Convert from bytes to integer
	 * @param data array of bytes
	 * @param index begin position to extract the value
	 * @param len length from starting position
	 * @param signed true if signed
	 * @return decoded value
	 */
	private static BigInteger decodeInteger(byte[] data, int index, int len, boolean signed) {
		
		try {
			// The whole array is used only when index and len are both 0, which no call in this
			// class does because lengths are always 2 or 4. Arrays.copyOfRange pads with zero
			// bytes when the range runs past the end, and throws only when index is negative or
			// beyond the array length.
			byte[] d = (index == 0 && len == 0) ? data : Arrays.copyOfRange(data, index, index + len);
			if (signed)
				return new BigInteger(d);
			else
				return new BigInteger(1, d);
		} catch (Exception e) {
			// Every caller calls intValue or longValue on the result at once, so a failure here
			// surfaces there as a NullPointerException.
			return null;
		}
	}
}
