package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

/** I/O servers on a UDP protocol (BACnet/IP) and on HTTP polling (YamahaRX), each against a stand-in of its device. */
public class UdpHttpDevicesTest {

	/**
	 * BACnet/IP takes datagrams only from its broadcast subnet and sent from its own UDP port, so its device can't share
	 * this host's address: the driver (started as the program starts it) and the stand-in run in two private network
	 * namespaces joined by a veth pair (unshare, ip); skipped where these can't be made. 47808 is the namespaces' own port.
	 */
	@Test
	public void bacnetReadWriteAndCovOverUdp() throws Exception {
		Assume.assumeTrue(Program.canMakeNamespaces());
		// Both processes run in this directory, which holds the ready file and the combined
		// output.
		File dir = Files.createTempDirectory("bacnet").toFile(), out = new File(dir, "out.txt");
		// "\\$" reaches the shell as "$", which keeps the nested class name intact.
		String run = "\"$JAVA\" -cp \"$CP\" com.raldabex.UdpHttpDevicesTest\\$";
		// The driver starts after the device has written ready. set +e keeps the driver's failure
		// from ending the script, kill $! stops the last background process, and the driver's code
		// becomes the exit status.
		ProcessBuilder pb = Program.twoNamespaces("exec " + run + "BacnetDevice",
				"read x < ready; set +e; " + run + "BacnetDriver; r=$?; kill $! 2>/dev/null; exit $r");
		try {
			Process p = pb.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
			if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
			String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertEquals(log, 0, p.exitValue());
			assertTrue(log, log.contains("stand-in: WriteProperty analog-value 1 present-value 42.25 priority 8"));
			assertTrue(log, log.contains("driver: present-value 21.5 then 42.25"));
			assertTrue(log, log.contains("plug-in: device 1234 at 10.77.0.2"));
		} finally {
			// Sorted in reverse, so files are deleted before their directories.
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** The driver, in the first namespace: raldabex.ini names the subnet's broadcast address. */
	public static class BacnetDriver {
		public static void main(String[] a) {
			try {
				// The plug-in directory must exist before pluginsLoad.
				new File("plugins/bacnetutil").mkdirs();
				userCode.pluginsLoad();
				// The address is the subnet's broadcast address, so Who-Is reaches the other
				// namespace.
				Device.start("ioServers = bac\nioServersType.bac = BACNET\nioServersIP.bac = 10.77.0.255\nioServersPort.bac = 47808\n");
				// Who-Is / I-Am, then ReadProperty: the stand-in's REAL 21.5
				SystemState.ioSet("bac.1234.analogvalue.1", "readproperty:presentvalue");
				String read = Device.awaitIo("bac.1234.analogvalue.1.presentvalue", "21.5");
				SystemState.ioSet("bac.1234.analogvalue.1", "writeproperty/8:presentvalue:42.25");
				// on the subscription the stand-in notifies (unconfirmed) the value written
				SystemState.ioSet("bac.1234.analogvalue.1", "subscribecov:unconfirmed");
				System.out.println("driver: present-value " + read + " then " + Device.awaitIo("bac.1234.analogvalue.1.presentvalue", "42.25"));
				// the bacnetutil plug-in's browse discovers the device (Who-Is, I-Am)
				String p = "__raldabex__bacnet";
				HashMap<String, String> f = new HashMap<String, String>();
				f.put(p + ".browse.server.id", "bac");
				f.put(p + ".browse.device.id", "");
				f.put(p + ".browse.time", "");
				userCode.userSubmit("s", "admin", p + ".browse", f);
				// Waits for the first device the browse finds.
				Device.await(() -> "1234".equals(SystemState.uiGet(p + ".device.id.0", "value")));
				System.out.println("plug-in: device " + SystemState.uiGet(p + ".device.id.0", "value") + " at " + SystemState.uiGet(p + ".device.ip.0", "value"));
				System.exit(0);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
				System.exit(1);
			}
		}
	}

	/** The device 1234 in the second namespace: analog-value 1, present-value 21.5. */
	public static class BacnetDevice {
		public static void main(String[] a) throws Exception {
			// Bound before ready is written, so the driver's first Who-Is finds the socket. After
			// 60 s without a datagram, receive throws and the device exits.
			DatagramSocket s = new DatagramSocket(47808);
			s.setSoTimeout(60000);
			try (FileWriter w = new FileWriter("ready")) {
				w.write("\n");
			}
			float value = 21.5f;
			// One buffer, reused for every datagram.
			byte[] b = new byte[1500];
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				s.receive(p);
				int pos = (b[5] & 0x20) != 0 ? 6 + 3 + (b[8] & 0xff) + 1 : 6; // BVLC, NPCI (DNET DLEN DADR, hop count)
				int apdu = b[pos] & 0xff, invoke = b[pos + 2] & 0xff, service = b[pos + 3] & 0xff;
				// 64 bytes holds the largest reply built here.
				ByteBuffer r = ByteBuffer.allocate(64);
				if (apdu == 0x10 && b[pos + 1] == 0x08) { // Who-Is: I-Am device 1234, max APDU 1476, no segmentation, vendor 7
					r.put(new byte[] { 0x10, 0x00, (byte) 0xC4, 0x02, 0x00, 0x04, (byte) 0xD2, 0x22, 0x05, (byte) 0xC4, (byte) 0x91, 0x03, 0x21, 0x07 });
				} else if (apdu == 0x00 || apdu == 0x02) {
					if (service == 0x0C) { // ReadProperty: Complex-ACK, object, property 85, REAL
						// The object identifier is copied from the request at pos + 5. ByteBuffer
						// writes the float big-endian.
						r.put(new byte[] { 0x30, (byte) invoke, 0x0C, 0x0C }).put(b, pos + 5, 4).put(new byte[] { 0x19, 85, 0x3E, 0x44 }).putFloat(value).put((byte) 0x3F);
					} else if (service == 0x0F) { // WriteProperty: 0C object 19 55 3E 44 REAL 3F 49 priority
						// value is kept, so later reads and the COV notification report the
						// written number.
						value = ByteBuffer.wrap(b, pos + 13, 4).getFloat();
						System.out.println("stand-in: WriteProperty analog-value " + (b[pos + 8] & 0xff) + " present-value " + value + " priority " + b[pos + 19]);
						r.put(new byte[] { 0x20, (byte) invoke, 0x0F });
					} else if (service == 0x05) { // SubscribeCOV: Simple-ACK, then an Unconfirmed-COV-Notification
						// The Simple-ACK goes first; the notification in r follows at the end of
						// the loop.
						reply(s, p, ByteBuffer.wrap(new byte[] { 0x20, (byte) invoke, 0x05 }));
						r.put(new byte[] { 0x10, 0x02, 0x09, 0x00, 0x1C, 0x02, 0x00, 0x04, (byte) 0xD2, 0x2C }).put(b, pos + 7, 4)
								.put(new byte[] { 0x39, 0x00, 0x4E, 0x09, 85, 0x2E, 0x44 }).putFloat(value).put(new byte[] { 0x2F, 0x4F });
					}
				}
				// Requests not handled above get no answer.
				if (r.position() > 0) reply(s, p, r.flip());
			}
		}

		static void reply(DatagramSocket s, DatagramPacket to, ByteBuffer apdu) throws Exception {
			// The length goes only into the fourth byte, so n must stay below 256; with the
			// 64-byte APDU limit it is at most 70.
			int n = 6 + apdu.remaining();
			ByteBuffer m = ByteBuffer.allocate(n).put(new byte[] { (byte) 0x81, 0x0A, 0, (byte) n, 1, 0 }).put(apdu);
			s.send(new DatagramPacket(m.array(), n, to.getSocketAddress()));
		}
	}

	@Test
	public void yamahaPolledAndCommanded() throws Exception {
		// Appended by the HTTP thread and read by the test, hence a StringBuffer.
		StringBuffer puts = new StringBuffer();
		// A backlog of 0 uses the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/YamahaRemoteControl/ctrl", x -> {
			String q = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r;
			if (q.contains("cmd=\"PUT\"")) {
				puts.append(q).append('\n');
				r = "<YAMAHA_AV rsp=\"PUT\" RC=\"0\"></YAMAHA_AV>";
			} else if (q.contains("<System><Power_Control>")) {
				r = "<YAMAHA_AV rsp=\"GET\" RC=\"0\"><System><Power_Control><Power>On</Power></Power_Control></System></YAMAHA_AV>";
			} else if (q.contains("<Main_Zone><Basic_Status>")) {
				r = "<YAMAHA_AV rsp=\"GET\" RC=\"0\"><Main_Zone><Basic_Status><Power_Control><Power>On</Power><Sleep>Off</Sleep></Power_Control>"
						+ "<Volume><Lvl><Val>-300</Val><Exp>1</Exp><Unit>dB</Unit></Lvl><Mute>Off</Mute></Volume>"
						+ "<Input><Input_Sel>HDMI1</Input_Sel><Input_Sel_Item_Info><Title>BluRay</Title></Input_Sel_Item_Info></Input>"
						+ "</Basic_Status></Main_Zone></YAMAHA_AV>";
			} else { // zones 2-4 and party mode: not on this receiver
				// Echoes the inner GET body with RC="2".
				r = "<YAMAHA_AV rsp=\"GET\" RC=\"2\">" + q.replaceAll(".*<YAMAHA_AV cmd=\"GET\">|</YAMAHA_AV>", "") + "</YAMAHA_AV>";
			}
			byte[] body = r.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();

		Device.start("ioServers = yam\nioServersType.yam = YAMAHARX\nioServersIP.yam = 127.0.0.1\nioServersPort.yam = "
				+ http.getAddress().getPort() + "\nioServersOptions.yam = pollinterval=1\n");

		Device.awaitIo("yam.main.source.name", "BluRay");
		assertEquals("hdmi1", SystemState.ioGet("yam.main.source"));
		// -30.0 dB on the -80.5..+16.5 dB scale
		assertEquals("52%", SystemState.ioGet("yam.main.volume"));
		assertEquals("0", SystemState.ioGet("yam.main.mute"));

		// 50% is -32.0 dB
		SystemState.ioSet("yam.main.volume", "50");
		// -80.5 + 0.5 × 97 = -32.0 dB, sent as Val -320 with Exp 1, in tenths of a dB.
		Device.await(() -> puts.indexOf("<Main_Zone><Volume><Lvl><Val>-320</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume></Main_Zone>") >= 0);
		// the web UI's mute key turns on the mute the receiver reported off
		PluginsWrapper.interceptUserKeys(null, null, "yam", "main.mute", null);
		Device.await(() -> puts.indexOf("<Main_Zone><Volume><Mute>On</Mute></Volume></Main_Zone>") >= 0);
		http.stop(0);
	}
}
