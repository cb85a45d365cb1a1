/*
 * Request/reply client for a device reached either over a TCP socket or through a serial port
 * handled by user.readComm and user.writeComm, where serial data travels as two hex digits per
 * byte. Each read method sends a six-byte request, waits until those bytes appear in the input,
 * then reads a fixed-length reply whose last byte must be the 8-bit sum of the others. Command
 * methods first send a PIN frame, and frames with a payload end in a 16-bit CRC over that payload.
 * The exchange methods are synchronized, so request and reply pairs from different threads do not
 * interleave on the shared streams.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

class Kyo320 {

	/**
	 * Set only by the network constructor; a non-null address selects the socket path in every
	 * method, and otherwise the serial path through commport is used.
	 */
	private InetSocketAddress address = null;
	private Socket sock = null;
	private BufferedInputStream bin = null;
	private BufferedOutputStream bout = null;
	private String commport;

	public Kyo320(InetSocketAddress addr) {
		address = addr;
		commport = null;
	}

	/**
	 * Serial mode: connect() returns false for this mode, and all traffic goes through the named
	 * port.
	 */
	public Kyo320(String port) {
		commport = new String(port);
		address = null;
	}

	/**
	 * Uses a 3 s connect timeout and a 6 s read timeout, so a stalled byte in read() throws after
	 * 6 s and yields null; any failure here returns false.
	 */
	boolean connect() {
		if(address != null){
			try {
				sock = new Socket();
				sock.connect(address,3000);
				sock.setSoTimeout(6000);
				bin = new BufferedInputStream(sock.getInputStream());
				bout = 	new BufferedOutputStream(sock.getOutputStream());
			} catch (Exception e) {
				return false;
			}
			return true;
		}else 
			return false;
	}
	
	/**
	 * Exceptions, including the null socket of serial mode, are ignored.
	 */
	void disconnect() {
		try {
			sock.close();
		} catch (Exception e) {}
	}

	/**
	 * Returns exactly len bytes or null. Over the socket it blocks for each byte and end of stream
	 * gives null; over serial the string must hold at least 2*len hex digits, e.g. "0A1B" for len
	 * 2 gives {0x0A,0x1B}, and a shorter string makes substring throw, giving null.
	 */
	private byte[] read(int len) {
		byte[] bytes;

		try {
			bytes = new byte[len];
			if(address != null){
				int b;
				try {
					for (int i = 0; i < len; i++) {
						b = bin.read();
						if (b == -1)
							return null;
						else
							bytes[i] = (byte)(b & 0xff);
					}
					return decrypt(bytes);
				} catch (Exception e) {
					return null;
				}
			}else {
				String b = user.readComm(commport,len);
				if (b != null && b.length() > 0){
					try {
						for (int i = 0; i < len; i++) {
							bytes[i] = (byte)(Integer.parseInt(b.substring(2 * i, 2 * i + 2), 16) & 0xff);
						}
						return bytes;
					} catch (Exception e) {}
				}
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Consumes serial input one byte (two hex digits) at a time until data appears as a
	 * consecutive run. A mismatching byte restarts matching at data[0]; any read that is not
	 * exactly two characters ends the wait with false.
	 */
	private boolean wait(byte[] data) {
		int pointer = 0;
		StringBuffer sb = new StringBuffer();
		try {
			if(address != null){
				return false;
			}else {
				while (true) {
					String b = user.readComm(commport,1);
					if (b != null && b.length() == 2){
						sb.append(b);
						byte hex = (byte)(Integer.parseInt(b, 16) & 0xff);
						if (hex == data[pointer]) {
							if (pointer < data.length-1)
								pointer += 1;
							else
								return true;
						}else
							pointer = 0;
					}else
						return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Reply here is 9 bytes; any exception, failed wait or bad sum gives null.
	 */
	synchronized byte[] readWarning() {
		byte[] reqframe = new byte[] {
				(byte)0x42, (byte)0x00, (byte)0x00,	(byte)0x00, (byte)0x00, (byte)0x42 };
		try {
			if(address != null){
				bout.write(encrypt(reqframe));
				bout.flush();
			}else {
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,"420000000042");
			}
			if(wait(reqframe)){
				byte[] ret = read(9);
				if(ckscheck(ret)) return ret;
			}
		} catch (Exception e) {}
		return null;
	}


	/**
	 * Same exchange as readWarning with a 130-byte reply.
	 */
	synchronized byte[] readZoneStatus1() {
		byte[] reqframe = new byte[] {
				(byte)0x3D, (byte)0x00, (byte)0x00,	(byte)0x00, (byte)0x00, (byte)0x3D };
		try {
			if(address != null){
				bout.write(encrypt(reqframe));
				bout.flush();
			}else {
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,"3D000000003D");
			}
			if(wait(reqframe)){
				byte[] ret = read(130);
				if(ckscheck(ret)) return ret;
			}
		} catch (Exception e) {}
		return null;
	}


	synchronized byte[] readZoneStatus2() {
		byte[] reqframe = new byte[] {
				(byte)0x40, (byte)0x00, (byte)0x00,	(byte)0x00, (byte)0x00, (byte)0x40 };
		try {
			if(address != null){
				bout.write(encrypt(reqframe));
				bout.flush();
			}else {
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,"400000000040");
			}
			if(wait(reqframe)){
				byte[] ret = read(130);
				if(ckscheck(ret)) return ret;
			}
		} catch (Exception e) {}
		return null;
	}


	/**
	 * As in commandZone, the last request byte is the 8-bit sum of the first five:
	 * 0xF5+0x13+0xE1+0x00+0x32 = 0x21B, low byte 0x1B.
	 */
	synchronized byte[] readPartitionStatus() {
		byte[] reqframe = new byte[] {
				(byte)0xF5, (byte)0x13, (byte)0xE1,	(byte)0x00, (byte)0x32, (byte)0x1B };
		try {
			if(address != null){
				bout.write(encrypt(reqframe));
				bout.flush();
			}else {
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,"F513E100321B");
			}
			if(wait(reqframe)){
				byte[] ret = read(21);
				if(ckscheck(ret)) return ret;
			}
		} catch (Exception e) {}
		return null;
	}


	synchronized byte[] readPartitionAlarmMemory() {
		byte[] reqframe = new byte[] {
				(byte)0xF5, (byte)0x03, (byte)0xE1,	(byte)0x00, (byte)0x1E, (byte)0xF7 };
		try {
			if(address != null){
				bout.write(encrypt(reqframe));
				bout.flush();
			}else {
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,"F503E1001EF7");
			}
			if(wait(reqframe)){
				byte[] ret = read(5);
				if(ckscheck(ret)) return ret;
			}
		} catch (Exception e) {}
		return null;
	}


	/**
	 * Wraps one partition in a Vector so it takes the same path as the multi-partition form.
	 */
	boolean commandPartition(int partition, int mode, String code) {
		Vector<Integer> av = new Vector<Integer>();
		av.add(partition);
		return commandPartition(av, mode, code);
	}


	/**
	 * Sends, in order, an alarm-memory reset for the same partitions (its result ignored), the PIN
	 * frame, then the command frame; true only if the PIN wait and the command header wait both
	 * succeed.
	 */
	synchronized boolean commandPartition(Vector<Integer> partitions, int mode, String code) {
		byte[] reqframe = new byte[] {
				(byte)0xA8, (byte)0x1F, (byte)0xE4,	(byte)0xE3, (byte)0xAB, (byte)0x39,	// command header
				(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,	// 32 partitions
				(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,
				(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,
				(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,(byte)0x01,
				(byte)0x00, (byte)0x00 };						// CRC (to be filled later)
		try {
			// Define modes
			if (mode >= 0 && mode <= 4) {
				for(int i=0;i<partitions.size();i++){
					int partition = partitions.elementAt(i);
					// With a valid mode, a partition outside 1–32 returns false before anything is
					// sent.
					if (partition < 1 || partition > 32)
						return false;
					reqframe[5 + partition] = (byte)mode;
				}	
			}
			commandPartitionAlarmMemoryReset(partitions, code);	// first try to reset partition alarm memory

			if(!writePin(code)) return false;	// write PIN first

			// CRC covers only the 32 payload bytes (indices 6 to 37), not the header.
			crcfiller(reqframe, 6);
			if(address == null){
				// Each byte becomes two uppercase hex digits, zero-padded so 0x0A is sent as "0A".
				StringBuffer sb = new StringBuffer(reqframe.length * 2);
				for (int i = 0; i < reqframe.length; i++) {
					String b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
					if (b.length() == 1) sb.append('0');
					sb.append(b);
				}
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,sb.toString());
			}else {
				bout.write(encrypt(reqframe));
				bout.flush();
			}
			// Success means the six header bytes were seen in the input; no reply body is read.
			return (wait(Arrays.copyOf(reqframe, 6)));
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Builds a 32-bit partition mask, sends the PIN, then the CRC-protected mask frame.
	 */
	synchronized boolean commandPartitionAlarmMemoryReset(Vector<Integer> partitions, String code) {
		byte[] reqframe = new byte[] {
				(byte)0xA8, (byte)0x03, (byte)0xE1,	(byte)0x00, (byte)0x6E, (byte)0xFA,	// command header
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, // 32 bits to indicate which partition
				(byte)0x00, (byte)0x00 };						// CRC (to be filled later)
		try {
			for(int i=0;i<partitions.size();i++){
				int p = partitions.elementAt(i)-1;
				// Partition n sets bit (n-1)%8 of byte 6+(n-1)/8: partition 10 gives p=9, byte 7,
				// bit 1 (0x02). A repeated partition sets the same bit again.
				reqframe[6+p/8] |= (1<<((p)%8));
			}
			if(writePin(code)){
				crcfiller(reqframe, 6);
				if(address == null){
					StringBuffer sb = new StringBuffer(reqframe.length * 2);
					for (int i = 0; i < reqframe.length; i++) {
						String b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
						if (b.length() == 1) sb.append('0');
						sb.append(b);
					}
					Thread.sleep(10);	// Short delay before writing to the serial port
					user.writeComm(commport,sb.toString());
				}else {
					bout.write(encrypt(reqframe));
					bout.flush();
				}
				return (wait(Arrays.copyOf(reqframe, 6)));
			}
		} catch (Exception e) {}
		return false;
	}


	/**
	 * Zone must be 1–344 and mode 0 or 1; the PIN is sent before the frame is built.
	 */
	synchronized boolean commandZone(int zone, int mode, String code) {
		try {
			if (zone <= 0 || zone > 344 || !(mode == 0 || mode == 1))
				return false;
			if(!writePin(code)) return false;	// write PIN first
			// Zone is sent zero-based, low byte first: zone 300 becomes 299 = 0x012B, giving bytes
			// 0x2B then 0x01.
			zone -= 1;
			byte[] reqframe = new byte[] {(byte)0x41,
					(byte)(zone & 0xff), 
					(byte)((zone >>> 8) & 0xff),
					(byte)mode, (byte) 0x00, (byte)0x00 };
			// Last byte is the 8-bit sum of the first five; for zone 300, mode 1:
			// 0x41+0x2B+0x01+0x01 = 0x6E.
			int checksum=0;
			for(int i=0;i<reqframe.length-1;i++){
				checksum += (reqframe[i] & 0xff) & 0xff;
			}
			reqframe[reqframe.length-1] = (byte)checksum;
			if(address == null){
				StringBuffer sb = new StringBuffer(reqframe.length * 2);
				for (int i = 0; i < reqframe.length; i++) {
					String b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
					if (b.length() == 1) sb.append('0');
					sb.append(b);
				}
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,sb.toString());
			}else {
				bout.write(encrypt(reqframe));
				bout.flush();
			}
			return (wait(Arrays.copyOf(reqframe, 6)));
		} catch (Exception e) {}
		return false;
	}


	synchronized boolean commandOutput(int out, int mode, String code) {
		try {
			if (out < 0 || out > 118 || !(mode == 0 || mode == 1))
				return false;
			if(!writePin(code)) return false;	// write PIN first
			// Output number goes in one byte as out-1 with a zero high byte; the rest matches
			// commandZone.
			byte[] reqframe = new byte[] {(byte)0x43,
					(byte)(out-1), 
					(byte)0x00,
					(byte)mode, (byte) 0x00, (byte)0x00 };
			int checksum=0;
			for(int i=0;i<reqframe.length-1;i++){
				checksum += (reqframe[i] & 0xff) & 0xff;
			}
			reqframe[reqframe.length-1] = (byte)checksum;
			if(address == null){
				StringBuffer sb = new StringBuffer(reqframe.length * 2);
				for (int i = 0; i < reqframe.length; i++) {
					String b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
					if (b.length() == 1) sb.append('0');
					sb.append(b);
				}
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,sb.toString());
			}else {
				bout.write(encrypt(reqframe));
				bout.flush();
			}
			return (wait(Arrays.copyOf(reqframe, 6)));
		} catch (Exception e) {}
		return false;
	}


	/**
	 * Sends the PIN frame used before every command; true once its six-byte header is seen in the
	 * input.
	 */
	private boolean writePin(String code) {
		byte[] reqframe = new byte[] {
				(byte)0xA8, (byte)0x05, (byte)0xFF,	(byte)0x9B, (byte)0x85, (byte)0xCC,	// command header
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,	// six bytes filled with PIN
				(byte)0x00, (byte)0x00 };						// CRC (to be filled later)
		try {
			// Each character maps to its digit value by subtracting '0' (48): "1234" fills 01 02
			// 03 04 FF FF, unused places staying 0xFF.
			for(int i=0;i<code.length();i++)
				reqframe[i+6] = (byte)(code.charAt(i)-48);
			for(int i=code.length();i<6;i++)
				reqframe[i+6] = (byte)(255);
			crcfiller(reqframe, 6);
			if(address == null){
				StringBuffer sb = new StringBuffer(reqframe.length * 2);
				for (int i = 0; i < reqframe.length; i++) {
					String b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
					if (b.length() == 1) sb.append('0');
					sb.append(b);
				}
				Thread.sleep(10);	// Short delay before writing to the serial port
				user.writeComm(commport,sb.toString());
			}else {
				bout.write(encrypt(reqframe));
				bout.flush();
			}
			return (wait(Arrays.copyOf(reqframe, 6)));
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Sum of all but the last byte, kept in 0–255, must equal the last byte. A null reply from
	 * read throws here, and the caller's catch returns null.
	 */
	private boolean ckscheck(byte[] data){	// Check receipt checksum
		int checksum=0;
		for(int i=0;i<data.length-1;i++){
			checksum = (checksum + (data[i] & 0xff)) & 0xff;
		}
		if((data[data.length-1] & 0xff) == checksum)
			return true;
		return false;
	}

	/**
	 * CRC with polynomial 0x8005 and start value 0xFFFF, most significant bit first, over
	 * data[from] to data[length-3]; the result overwrites the last two bytes, low byte first.
	 */
	private void crcfiller(byte[] data, int from){
		int crc = 0xFFFF, buffer;
		for(int p=0;p<(data.length-from-2);p++){
			// Each byte is shifted into bits 8–15, so bit 15 can be compared with the CRC's top
			// bit.
			buffer = (data[p+from] & 0xff)*256;
			for(int i=0;i<8;i++){
				if (((crc^buffer) & 0x8000) > 0){
					crc = (crc<<1)&0xFFFF;
					crc ^= 0x8005;
				}else
					crc = (crc<<1)&0xFFFF;
				buffer = (buffer<<1)&0xFFFF;
			}
		}
		data[data.length-2] = (byte)(crc&0xFF);
		data[data.length-1] = (byte)((crc>>>8)&0xFF);
	}

	private byte[] encrypt(byte[] data){
		int checksum = 0;
		try {
			byte[] ret = new byte[data.length + 8];
			int len = data.length + 4;
			ret[0] = 0x7e;
			ret[ret.length - 1] = 0x7f;
			ret[1] = (byte) ((len >>> 8) & 0xff);
			ret[2] = (byte) (len & 0xff);
			ret[3] = 0;
			ret[4] = 7;
			System.arraycopy(data, 0, ret, 5, data.length);
			for (int i = 1; i < ret.length - 3; i++) {
				checksum += ( ret[i] & 0xFF) & 0xFFFF;
			}
			ret[ret.length - 3] = (byte) ((checksum >>> 8) & 0xff);
			ret[ret.length - 2] = (byte) (checksum & 0xff);
		} catch (Exception e) {
			return null;
		}
		return data;
	}

	private byte[] decrypt(byte[] data){
		return data;
	}

}
