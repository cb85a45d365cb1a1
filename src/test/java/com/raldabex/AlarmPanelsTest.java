/*
 * Starts five alarm-panel servers of the program from one configuration, each talking to a local
 * server that plays the panel, then checks the exchange in both directions through the program's
 * I/O points and what those servers recorded. Each played server binds a free loopback port in
 * serve, and that port is written into the configuration text that start hands to Device.start.
 * Server threads append what they receive to the shared lists inimRx, hesaRx, tecnoRx and satelRx
 * while the test threads read them. The par server talks instead to the paradox Device, whose
 * received text the tests read and answer.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** INIM/HESA, Paradox (PRT3) and Tecnoalarm (TecnoOut) I/O servers against stand-ins, started from one raldabex.ini. */
public class AlarmPanelsTest {

	interface Conversation {
		void run(DataInputStream in, OutputStream out) throws Exception;
	}

	/**
	 * Hex of each 4-byte request as it arrived on the wire, so the XOR variant records encoded
	 * bytes; copy-on-write lists because server threads append while test threads read.
	 */
	static final List<String> inimRx = new CopyOnWriteArrayList<String>(), hesaRx = new CopyOnWriteArrayList<String>();
	static final List<byte[]> tecnoRx = new CopyOnWriteArrayList<byte[]>();
	static final List<byte[]> satelRx = new CopyOnWriteArrayList<byte[]>();
	static Device paradox;

	/** A stand-in on a free port that runs the conversation with each client. */
	static int serve(Conversation c) throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				// Clients are served one after another: when a conversation ends by end of stream
				// or a thrown error, the socket closes and the next accept follows, so a
				// reconnecting program gets a fresh session.
				try (Socket s = ss.accept()) {
					c.run(new DataInputStream(s.getInputStream()), s.getOutputStream());
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	/** INIM: 4-byte requests, 4-byte replies; HESA: the same XORed with 0x5a both ways. */
	static Conversation inim(List<String> rx, int xor) {
		return (in, out) -> {
			while (true) {
				byte[] b = new byte[4];
				in.readFully(b);
				rx.add(util.decodeHex(b));
				// By precedence this is ((b ^ xor) + 0x10) ^ xor: decode, add 0x10, encode again.
				// With xor 0, 01020304 is answered 11121314; with xor 0x5a the wire byte 5b
				// decodes to 01, becomes 11 and leaves as 4b. The byte cast wraps, so f0 answers
				// 00.
				for (int i = 0; i < 4; i++) b[i] = (byte) ((b[i] ^ xor) + 0x10 ^ xor);
				out.write(b);
			}
		};
	}

	/**
	 * Leaves out the last three bytes, the two CRC bytes and the one before them: an 8-byte frame
	 * with no data has only bytes 0 to 4 covered.
	 */
	static int crc16(byte[] f) { // CRC-16/0xA001 from 0xffff over the bytes TecnoOut covers
		return crc16(f, f.length - 3);
	}

	static int crc16(byte[] f, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= f[i] & 0xff;
			// Reflected CRC: each bit shifted out as 1 brings an XOR with 0xa001, and there is no
			// final XOR; callers store the low byte first.
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
		}
		return crc;
	}

	/** AES CFB with 16-byte feedback as TecnoOut: the register takes the ciphertext. */
	static byte[] cfb(Cipher aes, byte[][] reg, int[] pos, byte[] data, boolean decrypt) throws Exception {
		byte[] r = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// At the start of every 16-byte block the register is replaced by its AES encryption,
			// the keystream for the next 16 bytes, so frames of any length run on without padding.
			if (pos[0] == 0) reg[0] = aes.doFinal(reg[0]);
			r[i] = (byte) (reg[0][pos[0]] ^ data[i]);
			// The ciphertext byte (the input when decrypting, the output when encrypting) goes
			// back into the register, so each block's keystream is the encryption of the previous
			// 16 ciphertext bytes.
			reg[0][pos[0]] = decrypt ? data[i] : r[i];
			pos[0] = (pos[0] + 1) % 16;
		}
		return r;
	}

	/**
	 * The client first sends a 16-byte IV in clear, then every frame both ways is CFB-encrypted
	 * under this key, which must equal the pass option of the ta server; each direction keeps its
	 * own register and position.
	 */
	static final Conversation TECNOALARM = (in, out) -> {
		byte[] iv = new byte[16];
		in.readFully(iv);
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
		byte[][] rxReg = { iv.clone() }, txReg = { iv.clone() };
		int[] rxPos = { 0 }, txPos = { 0 };
		while (true) {
			byte[] h = new byte[6];
			in.readFully(h);
			h = cfb(aes, rxReg, rxPos, h, true);
			// Byte 5 is the data length, and the two CRC bytes follow the data, so a length of 3
			// means 5 more bytes.
			byte[] rest = new byte[(h[5] & 0xff) + 2];
			in.readFully(rest);
			rest = cfb(aes, rxReg, rxPos, rest, true);
			byte[] f = new byte[h.length + rest.length];
			System.arraycopy(h, 0, f, 0, 6);
			System.arraycopy(rest, 0, f, 6, rest.length);
			int crc = crc16(f);
			if (f[0] != 2 || (f[f.length - 2] & 0xff) != (crc & 0xff) || (f[f.length - 1] & 0xff) != crc >>> 8) throw new Exception("bad frame");
			byte[] data;
			// Byte 4 is the command; reply sizes match zones=3, programs=2 and outputs=1, and the
			// bytes 0 to 15 of command 1 read back as the hex of ta.system.
			switch (f[4]) {
				case 1: data = new byte[16]; for (int i = 0; i < 16; i++) data[i] = (byte) i; break;
				case 2: data = new byte[] { 0, 1, 0 }; break; // zones 1-3
				case 3: data = new byte[] { 0, 3 }; break;    // programs 1-2
				case 4: data = new byte[] { 1 }; break;       // output 1
				case 28: data = new byte[] { 0, 0 }; break;   // log index
				case 21: data = ("PROGRAM 1 ARMED" + " ".repeat(32)).getBytes(); break; // virtual keyboard, 47 bytes
				default: tecnoRx.add(f); data = new byte[0];  // commands
			}
			// Reply: start byte 2, bytes 1 to 3 left 0, 6 in byte 4, the length in byte 5, then
			// data and CRC.
			byte[] r = new byte[data.length + 8];
			r[0] = 2;
			r[4] = 6;
			r[5] = (byte) data.length;
			System.arraycopy(data, 0, r, 6, data.length);
			crc = crc16(r);
			r[r.length - 2] = (byte) crc;
			r[r.length - 1] = (byte) (crc >>> 8);
			out.write(cfb(aes, txReg, txPos, r, false));
		}
	};

	/** SATEL INTEGRA: each frame (FE FE, command, data, CRC, FE 0D; an FE inside sent as FE F0) kept, and accepted with a result 0. */
	static final Conversation SATEL = (in, out) -> {
		while (true) {
			java.io.ByteArrayOutputStream f = new java.io.ByteArrayOutputStream();
			int c;
			while ((c = in.readUnsignedByte()) == 0xfe);
			while (true) {
				// The byte after an FE is consumed here: 0D ends the frame, and any other byte,
				// such as the F0 of a stuffed FE, is dropped so only the FE is kept.
				if (c == 0xfe && in.readUnsignedByte() == 0x0d) break;
				f.write(c);
				c = in.readUnsignedByte();
			}
			satelRx.add(f.toByteArray());
			// Over the reply's command EF and result 0: from 0x147a, each byte rotates the value
			// left by one bit within 16 bits and complements it, then adds its own high byte and
			// the input byte.
			int crc = 0x147a;
			for (int b : new int[] { 0xef, 0 }) {
				crc = ((crc >> 15) | (crc << 1)) & 0xffff ^ 0xffff;
				crc = (crc + ((crc >> 8) & 0xff) + b) & 0xffff;
			}
			out.write(new byte[] { (byte) 0xfe, (byte) 0xfe, (byte) 0xef, 0, (byte) (crc >> 8), (byte) crc, (byte) 0xfe, 0x0d });
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		try (FileWriter w = new FileWriter("inim.ini")) {
			w.write("inim.poll.status = 01020304:4\n");
		}
		try (FileWriter w = new FileWriter("hesa.ini")) {
			w.write("hesa.poll.status = 01020304:4\n");
		}
		paradox = new Device(null);
		// Each serve call runs while this string is built, so every listener is bound before
		// Device.start reads its port.
		Device.start("ioServers = inim, hesa, par, ta, sat\n"
				+ "ioServersType.inim = INIM\nioServersIP.inim = 127.0.0.1\nioServersPort.inim = " + serve(inim(inimRx, 0)) + "\n"
				+ "ioServersType.hesa = HESA\nioServersIP.hesa = 127.0.0.1\nioServersPort.hesa = " + serve(inim(hesaRx, 0x5a)) + "\n"
				+ "ioServersOptions.hesa = model=Q50\n"
				+ "ioServersType.par = PARADOX\nioServersIP.par = 127.0.0.1\nioServersPort.par = " + paradox.port() + "\n"
				+ "ioServersOptions.par = areas=1, zones=2\n"
				+ "ioServersType.ta = TECNOALARM\nioServersIP.ta = 127.0.0.1\nioServersPort.ta = " + serve(TECNOALARM) + "\n"
				+ "ioServersOptions.ta = pass=0123456789abcdef, code=123456, zones=3, programs=2, outputs=1, polltime=200\n"
				+ "ioServersType.sat = SATEL\nioServersIP.sat = 127.0.0.1\nioServersPort.sat = " + serve(SATEL) + "\n"
				+ "ioServersOptions.sat = usercode=1234, maxzone=1, maxpartition=1\n");
	}

	@Test
	public void inimAndHesa() throws Exception {
		Device.awaitIo("inim.status", "11121314");
		Device.awaitIo("hesa.status", "11121314");
		assertEquals("01020304", inimRx.get(0));
		assertEquals("5b58595e", hesaRx.get(0)); // XOR 0x5a on the wire
		assertEquals("1050", SystemState.ioGet("hesa.model"));
		SystemState.ioSet("inim.request", "a0b0c0d0:4");
		Device.awaitIo("inim.response", "b0c0d0e0");
		assertTrue(inimRx.contains("a0b0c0d0"));
	}

	@Test
	public void paradoxPrt3() throws Exception {
		Device.await(() -> paradox.receivedText().contains("RA001\r"));
		assertTrue(paradox.receivedText().startsWith("RZ001\rRZ002\r"));
		paradox.send("RA001AOOOOOO\rRZ002OAOOO\r");
		Device.awaitIo("par.area.1.status", "armed");
		Device.awaitIo("par.zone.2.status", "open");
		Device.awaitIo("par.zone.2.alarm", "1");
		ParadoxEVO evo = PluginsWrapper.getParadoxEVOPlugIn("par");
		evo.execute(1, 'S', "4321");
		evo.setVirtualInput(3, 1);
		Device.await(() -> paradox.receivedText().contains("AA001S4321\r") && paradox.receivedText().contains("VO003\r"));
		paradox.send("VO003&ok\r");
		Device.awaitIo("par.input.3", "1");
	}

	@Test
	public void tecnoalarm() throws Exception {
		Device.awaitIo("ta.system", "000102030405060708090a0b0c0d0e0f");
		Device.awaitIo("ta.zone.2.status", "1");
		Device.awaitIo("ta.program.2.status", "3");
		Device.awaitIo("ta.out.1.status", "1");
		// The frame of command 0x10 opens with the code 123456 packed two digits to a byte, the
		// first digit in the low nibble, so 12 becomes 0x21.
		PluginsWrapper.getTecnoalarmPlugIn("ta").programArm(2);
		Device.await(() -> tecnoRx.stream().anyMatch(f -> f[4] == 0x10));
		byte[] f = tecnoRx.stream().filter(x -> x[4] == 0x10).findFirst().get();
		assertArrayEquals(new byte[] { 2, 0x21, 0x43, 0x65, 0x10, 3, 2, 0, 1 }, java.util.Arrays.copyOf(f, 9)); // code 123456, program 2, arm
		PluginsWrapper.interceptUserKeys("s1", "admin", "ta", "key.5", null);
		assertTrue(tecnoRx.stream().anyMatch(x -> x[4] == 0x16 && x[6] == 5));
		Device.awaitIo("ta.display", "PROGRAM 1 ARMED");
	}

	@Test
	public void satelClockSet() throws Exception {
		Device.await(() -> satelRx.stream().anyMatch(f -> (f[0] & 0xff) == 0x7f)); // the last request of the start
		SystemState.ioSet("sat.time", "2026-12-17 10:30:05");
		Device.await(() -> satelRx.stream().anyMatch(f -> (f[0] & 0xff) == 0x8e));
		// After the two BCD code bytes, six FF bytes pad the user code to eight bytes before the
		// time.
		byte[] f = satelRx.stream().filter(x -> (x[0] & 0xff) == 0x8e).findFirst().get();
		// the user code 1234, then the date and time, both in BCD
		assertArrayEquals(new byte[] { 0x12, 0x34, -1, -1, -1, -1, -1, -1, 0x20, 0x26, 0x12, 0x17, 0x10, 0x30, 0x05 }, java.util.Arrays.copyOfRange(f, 1, 16));
	}
}
