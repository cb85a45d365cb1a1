package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** Nuvo (line protocol over a TCP comm port) and Galaxy (SIA blocks over Ethernet) started from raldabex.ini against stand-ins. */
public class TcpDevicesTest {

	static Device nuvo, galaxy;

	/** Galaxy block: header (data length - 1), data, checksum (0xff xor all). */
	static void block(ByteArrayOutputStream out, String data) {
		byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
		// For data "@" (0x40): header 0x40, sum 0xff^0x40 = 0xbf, then ^0x40 = 0xff, so the bytes
		// are 40 40 FF. Data must be 1 to 64 bytes to fit the low six bits.
		int sum = 0xff ^ (0x40 | (d.length - 1));
		out.write(0x40 | (d.length - 1));
		for (byte b : d) {
			out.write(b);
			sum ^= b & 0xff;
		}
		out.write(sum);
	}

	@BeforeClass
	public static void start() throws Exception {
		// the Nuvo reports source 1 named, zone 1 named and on, playing source 1 at 32 dB attenuation
		nuvo = new Device("#SCFG1,ENABLE1,NAME\"Tuner\"\r\n#ZCFG1,ENABLE1,NAME\"Kitchen\"\r\n#Z1,ON,SRC1,VOL32,DND0,LOCK0\r\n"
				.getBytes(StandardCharsets.ISO_8859_1));
		// the Galaxy answers one polling round: log-on ack and reply for each request (group 1 armed, group 2 in alarm, outputs 1 and 8 on)
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		String[] polls = { "CSA*1" + "0".repeat(31), "CSA91*01" + "0".repeat(30), "CSA92*3" + "0".repeat(31), "COR1000*\u0081" + "\0".repeat(31) };
		for (String p : polls) {
			block(replies, "@");
			block(replies, p);
		}
		// 7 kinds × 2 parts = 14 zone-state replies; part 1 carries 34 zero bytes and part 2
		// carries 32.
		for (int kind = 1; kind <= 7; kind++)
			for (int part = 1; part <= 2; part++) {
				block(replies, "@");
				block(replies, "XZS" + kind + "0" + part + "*" + "\0".repeat(part == 1 ? 34 : 32));
			}
		galaxy = new Device(replies.toByteArray());
		int eventPort = Device.freePort();
		Device.start("CommPorts = nvp\nCommPort.nvp.Type = server\nCommPort.nvp.IP = 127.0.0.1\nCommPort.nvp.Port = " + nuvo.port() + "\n"
				+ "ioServers = nv, gx\nioServersType.nv = NUVO\nioServersComm.nv = nvp\n"
				+ "ioServersType.gx = GALAXY\nioServersIP.gx = 127.0.0.1\nioServersPort.gx = " + galaxy.port() + "\n"
				+ "ioServersOptions.gx = pin=12345, localport=" + eventPort + ", pollinterval=1\n");
	}

	@Test
	public void nuvoLines() throws Exception {
		// a volume command goes out as the attenuation the Nuvo takes: whole dB (0-79)
		SystemState.ioSet("nv.z1.volume", "50");
		SystemState.ioSet("nv.z1.power", "off");
		// The power command is sent after the volume one, so once it has arrived the volume line
		// must be there too.
		Device.await(() -> nuvo.receivedText().contains("*Z1OFF\r"));
		assertTrue(nuvo.receivedText().contains("*Z1VOL39\r"));

		Device.awaitIo("nv.z1.volume", "59%"); // 100 - 32 * 99 / 79
		assertEquals("1", SystemState.ioGet("nv.z1.source"));
		assertEquals("Kitchen", SystemState.ioGet("nv.z1.name"));
		assertEquals("Tuner", SystemState.ioGet("nv.s1.name"));
	}

	@Test
	public void galaxyBlocks() throws Exception {
		Device.awaitIo("gx.connection", "online");
		assertEquals("tot", SystemState.ioGet("gx.g1.armed"));
		assertEquals("1", SystemState.ioGet("gx.g2.alarm"));
		assertEquals("1", SystemState.ioGet("gx.g1.ready"));
		assertEquals("1", SystemState.ioGet("gx.o8.active")); // bit 7 of a byte read as is
		assertEquals("0", SystemState.ioGet("gx.o3.active"));

		SystemState.ioSet("gx.g2.armed", "tot");
		Device.await(() -> galaxy.receivedText().contains("FCSA02*1"));
	}
}
