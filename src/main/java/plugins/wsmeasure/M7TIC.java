package plugins.wsmeasure;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public class M7TIC {

	// read and decode digital inputs state
	public static boolean[] readDecodeDigitalInputsState(String gateway, int unitid) {

		boolean[] values = new boolean[24];
		// Each reply has two bytes ahead of the register data, so 2 registers give 6 bytes and
		// register n sits at data[2+2n] (high) and data[3+2n] (low). Inputs 1-8 are the first
		// register's low byte, 9-16 its high byte, and 17-24 the second register's low byte.
		// data[4] is not read, and any other length returns null.
		byte[] data = user.modbusReadHoldingRegisters(gateway,unitid,0x1001,2);
		if ((data != null) && (data.length == 6)) {
			for (int i=0;i<8;i++) {
				values[i] = ((data[3] & (1<<i)) > 0);
			}
			for (int i=0;i<8;i++) {
				values[i+8] = ((data[2] & (1<<i)) > 0);
			}
			for (int i=0;i<8;i++) {
				values[i+16] = ((data[5] & (1<<i)) > 0);
			}
			return values;
		}

		return null;
	}

	// read and decode digital outputs state
	public static boolean[] readDecodeDigitalOutputsState(String gateway, int unitid) {

		boolean[] values = new boolean[6];
		// One register, 4 bytes; only bits 0-5 of its low byte map to outputs 1-6.
		byte[] data = user.modbusReadHoldingRegisters(gateway,unitid,0x4001,1);
		if ((data != null) && (data.length == 4)) {
			for (int i=0;i<6;i++) {
				values[i] = ((data[3] & (1<<i)) > 0);
			}
			return values;
		}

		return null;
	}

	// read and decode analog inputs state
	public static int[] readDecodeAnalogInputsState(String gateway, int unitid) {

		int[] values = new int[4];
		// Four registers, 10 bytes; each input is its register's low byte read unsigned, 0-255, so
		// input 3 is data[7].
		byte[] data = user.modbusReadHoldingRegisters(gateway,unitid,0x8001,4);
		if ((data != null) && (data.length == 10)) {
			for (int i=0;i<4;i++) {
				values[i] = ((int)data[3+i*2])&0xff;
			}
			return values;
		}

		return null;
	}

	// read digital inputs configuration
	public static byte[] readDigitalInputsConfiguration(String gateway, int unitid) {

		// 16 + 6 registers give 32 + 12 = 44 bytes at two per input, so bytes 44-47 of the 48-byte
		// buffer stay zero. Longer replies are accepted and only their leading register bytes are
		// copied; either read failing returns null.
		ByteBuffer bb = ByteBuffer.allocate(48);
		byte[] data = user.modbusReadHoldingRegisters(gateway,unitid,0x3010,16);
		if ((data == null) || (data.length < 34)) {
			return null;
		}
		bb.put(data,2,32);
		data = user.modbusReadHoldingRegisters(gateway,unitid,0x3020,6);
		if ((data == null) || (data.length < 14)) {
			return null;
		}
		bb.put(data,2,12);
		return bb.array();
	}

	// read digital outputs configuration
	public static byte[] readDigitalOutputsConfiguration(String gateway, int unitid) {

		// Two bytes per output: the high byte holds NC (0x40), blink (0x20) and the top 3 time
		// bits, the low byte the rest of the time.
		ByteBuffer bb = ByteBuffer.allocate(12);
		byte[] data = user.modbusReadHoldingRegisters(gateway,unitid,0x6010,6);
		if ((data == null) || (data.length < 14)) {
			return null;
		}
		bb.put(data,2,12);
		return bb.array();
	}

	// read and decode IOs states
	public static Hashtable<String,String> displayIOState(String gateway, int unitid) {

		// read and decode IOs state
		boolean[] digitalInputs = M7TIC.readDecodeDigitalInputsState(gateway,unitid);
		int[] analogInputs = M7TIC.readDecodeAnalogInputsState(gateway,unitid);
		boolean[] digitalOutputs = M7TIC.readDecodeDigitalOutputsState(gateway,unitid);
		byte[] digitalInputsComfiguration = M7TIC.readDigitalInputsConfiguration(gateway,unitid);
		byte[] digitalOutputsConfiguration = M7TIC.readDigitalOutputsConfiguration(gateway,unitid);

		Hashtable<String,String> values = new Hashtable<String,String>();
		// A null from any of the five reads throws a NullPointerException below, and the catch
		// then returns an empty table, never a partial one.
		try {
			// save digital inputs (3 bytes) + active high configuration bit
			for (int i=0;i<digitalInputs.length;i++) {
				values.put("di"+(i+1),digitalInputs[i]?"1":"0");
				// active high configuration always displayed
				values.put("di"+(i+1)+".acth",((digitalInputsComfiguration[2*i+1]&0x2)!=0)?"1":"0");
			}

			// save analog inputs (4 bytes)
			for (int i=0;i<analogInputs.length;i++) {
				values.put("ai"+(i+1),Integer.toString(analogInputs[i]));
			}

			// save digital outputs + nc,blink,time configuration
			for (int i=0;i<digitalOutputs.length;i++) {
				// Time has 11 bits, 0-2047: high 0x25 with low 0x10 means blink set and 0x10 +
				// (5<<8) = 1296.
				values.put("do"+(i+1),digitalOutputs[i]?"1":"0");
				values.put("do"+(i+1)+".nc",((digitalOutputsConfiguration[2*i]&0x40)!=0)?"1":"0");
				// blink configuration always displayed
				values.put("do"+(i+1)+".blink",((digitalOutputsConfiguration[2*i]&0x20)!=0)?"1":"0");
				// time: low byte plus the lower 3 bits of the high byte
				values.put("do"+(i+1)+".time",Integer.toString(((int)digitalOutputsConfiguration[2*i+1]&0xff)+(((int)digitalOutputsConfiguration[2*i]&7)<<8)));
			}
			return values;
		} catch (Exception e) {
			return new Hashtable<String,String>();
		}
	}

	// read and decode program PROG states
	public static Hashtable<String,String> displayPROGState(String gateway, int unitid) {

		// read and decode IOs state
		boolean[] digitalOutputs = M7TIC.readDecodeDigitalOutputsState(gateway,unitid);
		byte[] digitalOutputsConfiguration = M7TIC.readDigitalOutputsConfiguration(gateway,unitid);

		Hashtable<String,String> values = new Hashtable<String,String>();
		try {
			// save digital outputs + nc,blink,time configuration
			for (int i=0;i<digitalOutputs.length;i++) {
				// handle NC
				if ((digitalOutputsConfiguration[2*i]&0x40)!=0) {
					// With NC set the raw bit is inverted before it is reported.
					values.put("do"+(i+1),digitalOutputs[i]?"0":"1");
					values.put("do"+(i+1)+".nc","1");
				} else {
					values.put("do"+(i+1),digitalOutputs[i]?"1":"0");
					values.put("do"+(i+1)+".nc","0");
				}
				// blink configuration always displayed
				values.put("do"+(i+1)+".blink",((digitalOutputsConfiguration[2*i]&0x20)!=0)?"1":"0");
				// time: low byte plus the lower 3 bits of the high byte
				values.put("do"+(i+1)+".time",Integer.toString(((int)digitalOutputsConfiguration[2*i+1]&0xff)+(((int)digitalOutputsConfiguration[2*i]&7)<<8)));
			}
			return values;
		} catch (Exception e) {
			return new Hashtable<String,String>();
		}
	}

	// toggle the given output
	public static boolean commandOutput(SensorCache sensor,int address) {

		// read and decode IOs state
		boolean[] digitalOutputs = M7TIC.readDecodeDigitalOutputsState(sensor.gatewayaddress,sensor.address);

		try {
			// Only models 90 and 91 write anything; any other model returns false.
			switch (sensor.modelid) {
			case 90:
				// take care of negation
				byte[] digitalOutputsConfiguration = M7TIC.readDigitalOutputsConfiguration(sensor.gatewayaddress,sensor.address);
				// The coil gets the inverse of raw state XOR NC: raw on with NC set writes true,
				// raw on without NC writes false. Address is 1-based; an out-of-range address or a
				// null read ends in the catch and returns false.
				byte[] data = user.modbusWriteSingleCoil(sensor.gatewayaddress, sensor.address, address, !(digitalOutputs[address-1] ^ ((digitalOutputsConfiguration[2*(address-1)]&0x40)!=0)));

				// if no error, no exception code
				if ((data!= null) && (data.length == 5)) {
					return true;
				}
				return false;

			case 91:
				// no check on negation for T300
				data = user.modbusWriteSingleCoil(sensor.gatewayaddress, sensor.address, address, !digitalOutputs[address-1]);

				// if no error, no exception code
				if ((data!= null) && (data.length == 5)) {
					return true;
				}
				return false;

			default:
				break;
			}

		} catch (Exception e) {}

		return false;
	}

	// send command for a given output
	public static boolean commandOutput(SensorCache sensor,int address, boolean value) {

		// Only a reply of exactly 5 bytes counts as success; null or any other length returns
		// false.
		byte[] data = user.modbusWriteSingleCoil(sensor.gatewayaddress, sensor.address, address, value);

		// if no error, no exception code
		if ((data!= null) && (data.length == 5)) {
			return true;
		}
		return false;
	}

	// write the active high configuration of a given input
	public static boolean commandInputConfiguration(SensorCache sensor,int address, boolean activehigh) {

		// prepare command
		byte[] data = new byte[2];
		// activehigh bit
		data[1] = (byte)(activehigh ? 0x2 : 0x0);
		// send command accross modbus
		data = user.modbusWriteMultipleRegisters(sensor.gatewayaddress, sensor.address, 0x300f+address, data);

		// if no error, no exception code
		if ((data!= null) && (data.length == 5)) {
			// Address is 1-based, so 0x300f+1 is 0x3010, the first register
			// readDigitalInputsConfiguration reads. The high byte goes out as zero, so every bit
			// but 0x2 is cleared.
			return true;
		}

		return false;
	}

	// write the nc, blink and time configuration of a given output
	public static boolean commandOutputConfiguration(SensorCache sensor,int address, boolean nc, boolean blink, int time) {

		// prepare command
		byte[] data = new byte[2];
		// low byte of time
		data[1] = (byte)(time&0xff);
		// upper 3 bits of time, then NC and blink bits
		data[0] = (byte)((time>>8)&7);
		// Time is masked to 11 bits, so 2100 is stored and read back as 52.
		if (blink) {
			data[0] |= 0x20;
		}
		if (nc) {
			data[0] |= 0x40;
		}
		// Output 1 maps to 0x6010, the first register readDigitalOutputsConfiguration reads.
		data = user.modbusWriteMultipleRegisters(sensor.gatewayaddress, sensor.address, 0x600f+address, data);
		// if no error, no exception code
		if ((data!= null) && (data.length == 5)) {
			return true;
		}

		return false;
	}
}
