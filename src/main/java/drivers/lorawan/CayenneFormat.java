/*
 * Decodes Cayenne channel values from raw uplink bytes and, for two output types, encodes a
 * downlink value as hex. Each anonymous subclass reads a fixed-size big-endian field at a given
 * offset, scales it and formats it as text. get maps a numeric type code to one shared instance
 * and returns null for unknown codes. Device reads a value with getValue, then advances its offset
 * by getDataSize. Only DIGITAL_OUTPUT and ANALOG_OUTPUT override getDownlinkData; all the others
 * throw.
 */
package drivers.lorawan;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

abstract class CayenneFormat {
	
	/**
	 * The pattern keeps at most two decimals and drops trailing zeros, and US symbols force a dot
	 * separator whatever the default locale; e.g. 21.5f formats as "21.5" and 3.0f as "3".
	 */
	private static final DecimalFormat DF = new DecimalFormat("##0.##", new DecimalFormatSymbols(Locale.US)); 
	
	/**
	 * Reads this format's value starting at data[off]; the array must hold at least getDataSize
	 * bytes from off, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	abstract String getValue(byte[] data, int off);
	
	abstract int getDataSize();
	
	String getDownlinkData(String val) throws Exception {
		throw new Exception("Unsupported operation");
	}

	private static final CayenneFormat DIGITAL_INPUT = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			// Only the lowest bit counts, so any odd byte yields "1" and any even byte "0".
			return Integer.toString(data[off] & 0x01);
		}
		
		@Override
		int getDataSize() {
			return 1;
		}
	};

	private static final CayenneFormat DIGITAL_OUTPUT = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			return Integer.toString(data[off] & 0x01);
		}
		
		@Override
		int getDataSize() {
			return 1;
		}
		@Override
		String getDownlinkData(String val) throws Exception {
			// Parses as a float and then truncates, so "1.0" and "1.9" both give 1 and "0.5" gives
			// 0; the result is a two-byte hex string.
			int iVal = (int) Float.parseFloat(val);
			if(iVal == 1) return "0001";
			if(iVal == 0) return "0000";		
			throw new Exception("Illegal value "+val);	
		}
	};
	
	private static final CayenneFormat ANALOG_INPUT = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			// Signed 16-bit big-endian: the high byte keeps its sign, the low byte is masked and
			// the short cast keeps the sign; e.g. bytes FF 38 give -200, shown as "-2".
			short val = (short) ((data[off] << 8) | (data[off + 1] & 0xff));			
			return DF.format(val * 0.01f);
		}
		
		@Override
		int getDataSize() {
			return 2;
		}
	};
	
	private static final CayenneFormat ANALOG_OUTPUT = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			short val = (short) ((data[off] << 8) | (data[off + 1] & 0xff));			
			return DF.format(val * 0.01f);
		}
		
		@Override
		int getDataSize() {
			return 2;
		}
		@Override
		String getDownlinkData(String val) throws Exception {
			// Scales by 100 and truncates, e.g. "12.345" gives 1234, written as bytes 0x04 0xD2
			// high first; anything outside the signed 16-bit range is rejected before encoding.
			int iVal = (int) (Float.parseFloat(val) * 100);
			if(iVal > Short.MAX_VALUE || iVal < Short.MIN_VALUE) throw new Exception("Illegal value "+val);
			return Driver.bytesToHex(new byte[] {(byte)(iVal >>> 8), (byte) iVal}, 0, 2);
		}
	};
	
	private static final CayenneFormat ILLUMINANCE_SENSOR = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			// Unsigned 16-bit: both bytes are masked, so FF FF gives 65535 rather than -1.
			return Integer.toString(((data[off] & 0xff) << 8) | (data[off + 1] & 0xff));
		}
		
		@Override
		int getDataSize() {
			return 2;
		}
	};
	
	private static final CayenneFormat PRESENCE_SENSOR = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			return Integer.toString(data[off] & 0x01);
		}
		
		@Override
		int getDataSize() {
			return 1;
		}
	};
	
	private static final CayenneFormat TEMPERATURE_SENSOR = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			short val = (short) ((data[off] << 8) | (data[off + 1] & 0xff));			
			// Signed, in tenths: bytes 00 EB give 235, shown as "23.5".
			return DF.format(val * 0.1f);
		}
		
		@Override
		int getDataSize() {
			return 2;
		}
	};
	
	private static final CayenneFormat HUMIDITY_SENSOR = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			// Unsigned byte in half steps: 0x91 (145) gives "72.5".
			return DF.format((data[off] & 0xff) * 0.5f);
		}
		
		@Override
		int getDataSize() {
			return 1;
		}
	};
	
	private static final CayenneFormat ACCELEROMETER = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			short x = (short) ((data[off] << 8) | (data[off + 1] & 0xff));
			short y = (short) ((data[off + 2] << 8) | (data[off + 3] & 0xff));
			short z = (short) ((data[off + 4] << 8) | (data[off + 5] & 0xff));
			// Each axis is a signed 16-bit value times 0.001, printed with Float.toString instead
			// of DF, so 1000 shows as "1.0" and -500 as "-0.5".
			return new StringBuilder("[").append(Float.toString(x * 0.001f)).append(", ")
				.append(Float.toString(y * 0.001f)).append(", ")
				.append(Float.toString(z * 0.001f)).append("]").toString();
		}
		
		@Override
		int getDataSize() {
			return 6;
		}
	};
	
	private static final CayenneFormat BAROMETER = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			// Unsigned in tenths, unlike the signed temperature decoding: 0x2774 (10100) gives
			// "1010".
			int val = ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);			
			return DF.format(val * 0.1f);
		}
		
		@Override
		int getDataSize() {
			return 2;
		}
	};
	
	private static final CayenneFormat GYROMETER = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			short x = (short) ((data[off] << 8) | (data[off + 1] & 0xff));
			short y = (short) ((data[off + 2] << 8) | (data[off + 3] & 0xff));
			short z = (short) ((data[off + 4] << 8) | (data[off + 5] & 0xff));
			// Unlike the accelerometer, axes are in hundredths and go through DF.
			return new StringBuilder("[").append(DF.format(x * 0.01f)).append(", ")
				.append(DF.format(y * 0.01f)).append(", ")
				.append(DF.format(z * 0.01f)).append("]").toString();
		}
		
		@Override
		int getDataSize() {
			return 6;
		}
	};
	
	private static final CayenneFormat GPS_LOCATION = new CayenneFormat() {
		
		@Override
		String getValue(byte[] data, int off) {
			// Each coordinate is a signed 24-bit big-endian value: only the top byte is left
			// unmasked, so its sign extends through the int; e.g. FF FF FF gives -1.
			int lat = (data[off] << 16) | ((data[off + 1] & 0xff) << 8) | (data[off + 2] & 0xff);
			int lon = (data[off + 3] << 16) | ((data[off + 4] & 0xff) << 8) | (data[off + 5] & 0xff);
			int alt = (data[off + 6] << 16) | ((data[off + 7] & 0xff) << 8) | (data[off + 8] & 0xff);
			// Latitude and longitude are scaled by 0.0001 and altitude by 0.01.
			return new StringBuilder("[").append(Float.toString(lat * 0.0001f)).append(", ")
					.append(Float.toString(lon * 0.0001f)).append(", ")
					.append(Float.toString(alt * 0.01f)).append("]").toString();
		}
		
		@Override
		int getDataSize() {
			return 9;
		}
	};

	/**
	 * Returns one shared, stateless instance per listed code; any other code yields null, which
	 * CayenneChannel.setType turns into an exception.
	 */
	static CayenneFormat get(int type) {
		switch(type) {
		case 0: return DIGITAL_INPUT;
		case 1: return DIGITAL_OUTPUT;
		case 2: return ANALOG_INPUT;
		case 3: return ANALOG_OUTPUT;
		case 101: return ILLUMINANCE_SENSOR;
		case 102: return PRESENCE_SENSOR;
		case 103: return TEMPERATURE_SENSOR;
		case 104: return HUMIDITY_SENSOR;
		case 113: return ACCELEROMETER;
		case 115: return BAROMETER;
		case 134: return GYROMETER;
		case 136: return GPS_LOCATION;
		}
		return null;
	}
	
}
