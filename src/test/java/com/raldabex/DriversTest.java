/*
 * Starts seven driver servers of the program from one configuration and checks each one against a
 * local peer: a TCP fire panel and two HTTP services played here, an MQTT broker and client that
 * talk to each other, and an SMTP server and an HTTP callback listener that the tests reach as
 * clients. start clears persisted state left by earlier tests, picks ports, binds the played
 * servers and writes every port into the text given to Device.start. The tests then wait on I/O
 * points and, for commands, inspect the frames and bodies the played servers recorded in fireRx
 * and hueRx.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * drivers.* I/O servers run by DriversWrapper from one raldabex.ini against stand-ins on 127.0.0.1:
 * tecnofire (TCP, TecnoOut fire panel frames), hue (HTTP/JSON bridge through the hue SDK replacement),
 * mqttclient through the project's mqttbroker (MQTT), smtpserver (SMTP), sigfox (HTTP callbacks of the Sigfox cloud),
 * xgenconnect (HTTP/JSON panel).
 */
public class DriversTest {

	static final List<byte[]> fireRx = new CopyOnWriteArrayList<byte[]>();
	static final List<String> hueRx = new CopyOnWriteArrayList<String>();
	/**
	 * Ports chosen before start for listeners the program opens itself, so the configuration and
	 * the tests know them in advance.
	 */
	static int broker, smtpPort, sigfoxPort;

	// ---------------------------------------------------------------- Tecnofire panel stand-in

	/** A TFA1Plus panel: zone 3 in fire alarm, sensor 1.2 in fault, log index 5, silence answers "fire alarm". */
	static void firePanel(InputStream is, OutputStream out) throws Exception {
		DataInputStream in = new DataInputStream(is);
		byte[] iv = new byte[16];
		// Same session start as the other AES panel: a clear 16-byte IV, then CFB both ways with
		// one register per direction, reusing the cipher and CRC helpers of AlarmPanelsTest.
		in.readFully(iv);
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
		byte[][] rxReg = { iv.clone() }, txReg = { iv.clone() };
		int[] rxPos = { 0 }, txPos = { 0 };
		while (true) {
			byte[] h = new byte[9];
			in.readFully(h);
			h = AlarmPanelsTest.cfb(aes, rxReg, rxPos, h, true);
			// Nine-byte header, with bytes 7 and 8 holding the data length little-endian: 0x2e,
			// 0x01 means 302.
			int len = (h[7] & 0xff) + 256 * (h[8] & 0xff);
			byte[] rest = new byte[len + 2];
			in.readFully(rest);
			rest = AlarmPanelsTest.cfb(aes, rxReg, rxPos, rest, true);
			byte[] f = new byte[len + 11];
			System.arraycopy(h, 0, f, 0, 9);
			System.arraycopy(rest, 0, f, 9, len + 2);
			// Here the CRC covers header and data, every byte but the two CRC bytes.
			int crc = AlarmPanelsTest.crc16(f, len + 9);
			if (f[0] != 2 || (f[len + 9] & 0xff) != (crc & 0xff) || (f[len + 10] & 0xff) != crc >>> 8) throw new Exception("bad frame");
			byte[] data;
			switch (f[4]) {
				case 0x1c: data = new byte[] { 5, 0 }; break;                                  // log index
				case 0x07: data = ("EVENT " + f[9]).getBytes(); break;                         // log entry
				// Byte 0 holds the model code 53 that fire.1.system.model is expected to name;
				// byte 10 is the general alarm.
				case 0x01: data = new byte[18]; data[0] = 53; data[10] = 1; break;             // system: TFA1Plus, general alarm
				case 0x40: data = new byte[] { 0, 30, 12, 24, 12, 25 }; break;                 // clock 25-12-24 12:30
				// Two bytes per zone starting from zone 0, so zone 3's first byte is at offset 6.
				case 0x41: data = new byte[2 * 151]; data[2 * 3] = 1; break;                   // zones 0..150: zone 3 fire alarm
				// Offsets 2 and 3 are the second sensor's entry: 0x08 in its first byte and 0x10
				// in its second.
				case 0x42: data = new byte[2 * 199]; data[2 * 1] = 1 << 3; data[3] = 1 << 4; break; // sensors 1..199: sensor 2 fault, present
				case 0x43: data = new byte[2 * 99]; break;                                     // modules 1..99
				case 0x44: data = new byte[2 * 5]; break;                                      // repeaters 1..5
				case 0x57: fireRx.add(f); data = new byte[] { 1 }; break;                      // silence: fire alarm silenced
				default: fireRx.add(f); data = new byte[0];                                    // other commands
			}
			// The reply echoes the command in byte 5 and request byte 6 in byte 6, with the length
			// little-endian in bytes 7 and 8.
			byte[] r = new byte[data.length + 11];
			r[0] = 2;
			r[4] = 6;
			r[5] = f[4];
			r[6] = f[6];
			r[7] = (byte) data.length;
			r[8] = (byte) (data.length >>> 8);
			System.arraycopy(data, 0, r, 9, data.length);
			crc = AlarmPanelsTest.crc16(r, data.length + 9);
			r[data.length + 9] = (byte) crc;
			r[data.length + 10] = (byte) (crc >>> 8);
			out.write(AlarmPanelsTest.cfb(aes, txReg, txPos, r, false));
		}
	}

	/**
	 * The same accept loop as AlarmPanelsTest.serve, but bound to firePanel on a socket the caller
	 * has already bound.
	 */
	static int serve(ServerSocket ss) {
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = ss.accept()) {
					firePanel(s.getInputStream(), s.getOutputStream());
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	// ---------------------------------------------------------------- hue bridge stand-in

	/** A bridge with one colour light (on, full red) that gives user "u1" when asked (link button pressed). */
	static int hueBridge() throws Exception {
		// Requests are routed by exact path and method; any other path, including one under an
		// unknown user, gets the unauthorized error.
		return httpStandIn("/api", x -> {
			String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply;
			if (path.equals("/api/config") || path.equals("/api/u1/config")) {
				reply = "{\"name\":\"Stand-in\",\"mac\":\"00:17:88:aa:bb:cc\"}";
			} else if (path.equals("/api") && method.equals("POST")) {
				// POST to /api is answered with user u1, the name every later path uses.
				reply = "[{\"success\":{\"username\":\"u1\"}}]";
			} else if (path.equals("/api/u1/lights")) {
				// Light 1 is on with bri 254, hue 0 and sat 254, which hueHttp expects as dimmer
				// 100% and rgb 255;0;0.
				reply = "{\"1\":{\"state\":{\"on\":true,\"bri\":254,\"hue\":0,\"sat\":254,\"reachable\":true},\"type\":\"Extended color light\",\"name\":\"Lamp\"}}";
			} else if (path.equals("/api/u1/lights/1/state") && method.equals("PUT")) {
				hueRx.add(body);
				reply = "[{\"success\":{\"/lights/1/state/on\":true}}]";
			} else {
				reply = "[{\"error\":{\"type\":1,\"address\":\"" + path + "\",\"description\":\"unauthorized user\"}}]";
			}
			return reply;
		});
	}

	/** An xGen panel: its status (at login and polled) has no area armed and zone 9 open (the second byte of the zones' first state). */
	static int xgenPanel() throws Exception {
		// Login and status polls get the same body: one area string of 41 zero bytes and the zone
		// string 0001, from which the test reads zone 8 closed and zone 9 open.
		return httpStandIn("/user/api", x -> {
			String path = x.getRequestURI().getPath();
			return path.endsWith("/login.cgi") || path.endsWith("/allstat.json") ? "{\"areas\":[\"" + "00".repeat(41) + "\"],\"zones\":[\"0001\"]}"
					: path.endsWith("/events.cgi") ? "{\"last\":0,\"events\":[]}" : "{}";
		});
	}

	/** An HTTP stand-in on 127.0.0.1: each request under context gets 200 and the text of reply; returns its port. */
	static int httpStandIn(String context, Reply reply) throws Exception {
		// Port 0 on loopback picks a free port; with no executor set, the JDK runs the handler on
		// the server's own thread, one exchange at a time.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		// A context also matches every path below it, so /api serves /api/u1/lights too.
		http.createContext(context, x -> {
			byte[] b = reply.to(x).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		return http.getAddress().getPort();
	}

	interface Reply {
		String to(HttpExchange x) throws IOException;
	}


	@BeforeClass
	public static void start() throws Exception {
		// Clears the saved sequence state so that sigfoxCallbacks starts with no sequence number
		// seen for AB12.
		for (String f : new String[] { "sigfox-devices_sfx.ini" }) new java.io.File(f).delete(); // left by other tests of this home
		SystemState.getRaldabexDBConnection().createStatement().execute("drop table variables if exists"); // and their persisted variables
		broker = Device.freePort();
		smtpPort = Device.freePort();
		sigfoxPort = Device.freePort();
		// The played servers are bound while this string is built; mqc connects to the port of the
		// mqb broker, so the client and broker both run inside the program.
		Device.start("ioServers = fire, hue, mqb, mqc, smtp, sfx, xg\n"
				+ "ioServersType.fire = TECNOFIRE\nioServersIP.fire = 127.0.0.1\nioServersPort.fire = "
				+ serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) + "\n"
				+ "ioServersOptions.fire = pass=0123456789abcdef, code=123456, polltime=200\n"
				+ "ioServersType.hue = HUE\nioServersIP.hue = 127.0.0.1\nioServersPort.hue = " + hueBridge() + "\n"
				+ "ioServersType.mqb = MQTTBROKER\nioServersOptions.mqb = localport=" + broker + ", acceptunknown=true\n"
				+ "ioServersType.mqc = MQTTCLIENT\nioServersIP.mqc = 127.0.0.1\nioServersPort.mqc = " + broker + "\n"
				+ "ioServersType.smtp = SMTPSERVER\nioServersOptions.smtp = port=" + smtpPort + "\n"
				+ "ioServersType.sfx = SIGFOX\nioServersOptions.sfx = callbackport=" + sigfoxPort + ", callbackkey=k1, acceptunknown=true\n"
				+ "ioServersType.xg = XGENCONNECT\nioServersIP.xg = 127.0.0.1\nioServersPort.xg = " + xgenPanel() + "\nioServersOptions.xg = maxareas=4\n");
	}

	@Test
	public void tecnofireTcp() throws Exception {
		Device.awaitIo("fire.1.system.model", "TFA1Plus");
		Device.awaitIo("fire.1.system.general.alarm", "1");
		Device.awaitIo("fire.1.zone.3.fire.alarm", "1");
		Device.awaitIo("fire.1.sensor.1.2.fault", "1");
		Device.awaitIo("fire.1.clock", "2025-12-24 12:30");
		Device.await(() -> String.valueOf(SystemState.ioGet("fire.lastlog")).startsWith("EVENT "));
		// Setting the point sends command 0x57, and the panel's answer 1 is turned into
		// fire.alarm.
		SystemState.ioSet("fire.1.silence", "1");
		Device.awaitIo("fire.1.silence", "fire.alarm");
		SystemState.ioSet("fire.1.zone.7.excluded", "1");
		Device.await(() -> fireRx.stream().anyMatch(f -> f[4] == 0x55));
		byte[] f = fireRx.stream().filter(x -> x[4] == 0x55).findFirst().get();
		// Code bytes 21 43 65, command 0x55 in bytes 4 and 5, length 3 little-endian in bytes 7
		// and 8, then the data 7, 0, 1.
		assertArrayEquals(new byte[] { 2, 0x21, 0x43, 0x65, 0x55, 0x55, 0, 3, 0, 7, 0, 1 }, java.util.Arrays.copyOf(f, 12)); // code 123456, panel 1, zone 7 excluded
	}

	@Test
	public void hueHttp() throws Exception {
		Device.awaitIo("hue.connection", "online");
		assertEquals("1", SystemState.ioGet("hue.light.1.on"));
		assertEquals("100%", SystemState.ioGet("hue.light.1.dimmer"));
		assertEquals("255;0;0", SystemState.ioGet("hue.light.1.rgb"));
		SystemState.ioSet("hue.light.1.dimmer", "50%");
		// Either key order is accepted, since JSON object order is not fixed.
		Device.await(() -> hueRx.contains("{\"bri\":129,\"on\":true}") || hueRx.contains("{\"on\":true,\"bri\":129}"));
	}

	@Test
	public void mqttClientThroughBroker() throws Exception {
		Device.awaitIo("mqb.connection", "online");
		Device.awaitIo("mqc.connection", "online");
		// Subscribing first lets the later publish come back to this same client through the
		// broker.
		SystemState.ioSet("mqc.subscribe.home/temp", "0");
		Device.awaitIo("mqc.subscribe.home/temp", "0");
		SystemState.ioSet("mqc.publish.home/temp", "21.5");
		Device.awaitIo("mqb.client.mqc.publish.home/temp", "21.5");
		Device.awaitIo("mqc.received.home/temp", "21.5");
	}

	// an MQTT 5 client: CONNECT (no properties) is acknowledged, its QoS 1 PUBLISH reaches the point and is acknowledged
	@Test
	public void mqtt5ClientPublishes() throws Exception {
		Device.awaitIo("mqb.connection", "online");
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), broker)) {
			s.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// CONNECT with remaining length 17: the name MQTT with its length (6), level 5, flags
			// 2, keep-alive 60 (2), an empty property length (1), then client id mqt5 with its
			// length (6).
			s.getOutputStream().write(new byte[] { 0x10, 17, 0, 4, 'M', 'Q', 'T', 'T', 5, 2, 0, 60, 0, 0, 4, 'm', 'q', 't', '5' });
			assertEquals(0x20, in.read());
			// Remaining lengths here are below 128, so one byte read holds them; connack[1] is the
			// reason code.
			byte[] connack = new byte[in.read()];
			in.readFully(connack);
			assertEquals(0, connack[1]);
			// a 3.1.1 client connects meanwhile: the MQTT 5 client's packets keep their format
			try (Socket s4 = new Socket(InetAddress.getLoopbackAddress(), broker)) {
				// The 3.1.1 CONNECT has no property length byte, hence 16.
				s4.getOutputStream().write(new byte[] { 0x10, 16, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 4, 'm', 'q', 't', '4' });
				assertEquals(0x20, s4.getInputStream().read());
			}
			// 0x32 is PUBLISH at QoS 1, 10 bytes: topic a/b with its length (5), packet id 1 (2),
			// empty properties (1), payload hi (2); byte 1 of the PUBACK is the packet id's low
			// byte.
			s.getOutputStream().write(new byte[] { 0x32, 10, 0, 3, 'a', '/', 'b', 0, 1, 0, 'h', 'i' });
			assertEquals(0x40, in.read());
			byte[] puback = new byte[in.read()];
			in.readFully(puback);
			assertEquals(1, puback[1]);
		}
		Device.awaitIo("mqb.client.mqt5.publish.a/b", "hi");
	}

	@Test
	public void smtpServer() throws Exception {
		// The SMTP listener is opened by the program, so connecting is retried until it succeeds.
		Device.await(() -> {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), smtpPort)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		sendMail("From: panel@site.test\r\nTo: raldabex@site.test\r\nSubject: Zone 4 alarm\r\n\r\nIntrusion in zone 4\r\n");
		Device.await(() -> String.valueOf(SystemState.ioGet("smtp.mail")).contains("Zone 4 alarm"));
		assertTrue(SystemState.ioGet("smtp.mail").contains("Intrusion in zone 4"));
		// a multipart/alternative mail with no text/plain part is still taken
		sendMail("From: panel@site.test\r\nSubject: Zone 5 alarm\r\nContent-Type: multipart/alternative; boundary=b\r\n\r\n"
				+ "--b\r\nContent-Type: text/html\r\n\r\n<p>Intrusion in zone 5</p>\r\n--b--\r\n");
		Device.await(() -> String.valueOf(SystemState.ioGet("smtp.mail")).contains("Zone 5 alarm"));
		// a second recipient and a NOOP are acknowledged, a RSET ends the mail begun; the next one is taken
		sendMail("From: panel@site.test\r\nSubject: Zone 6 alarm\r\n\r\nIntrusion in zone 6\r\n", "RCPT TO:<guard@site.test>\r\n", "NOOP\r\n",
				"RSET\r\n", "MAIL FROM:<panel@site.test>\r\n", "RCPT TO:<raldabex@site.test>\r\n");
		Device.await(() -> String.valueOf(SystemState.ioGet("smtp.mail")).contains("Zone 6 alarm"));
	}

	/** A mail sent over SMTP, with the commands given after the first recipient. */
	static void sendMail(String message, String... commands) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), smtpPort)) {
			s.setSoTimeout(20000);
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			// The leading null writes nothing and reads the greeting; for every other entry
			// exactly one reply line is read, and it must start with 2 or 3, so the 354 after DATA
			// passes.
			List<String> dialogue = new java.util.ArrayList<String>(java.util.Arrays.asList(null, "HELO test\r\n", "MAIL FROM:<panel@site.test>\r\n", "RCPT TO:<raldabex@site.test>\r\n"));
			dialogue.addAll(java.util.Arrays.asList(commands));
			// The message already ends with CRLF, so the added dot line ends the DATA part.
			dialogue.addAll(java.util.Arrays.asList("DATA\r\n", message + ".\r\n", "QUIT\r\n"));
			for (String line : dialogue) {
				if (line != null) out.write(line.getBytes(StandardCharsets.ISO_8859_1));
				String reply = in.readLine();
				assertNotNull(reply);
				assertTrue(reply, reply.matches("[23]\\d\\d.*"));
			}
		}
	}

	/** The Sigfox cloud's callback for a device: its message, temperature and sequence number; a repeated sequence number is dropped. */
	static String sigfoxCallback(String query) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), sigfoxPort)) {
			// A raw HTTP/1.1 GET; only the status line of the answer is returned.
			s.getOutputStream().write(("GET /raldabex/sigfox/sfx?" + query + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	public void sigfoxCallbacks() throws Exception {
		Device.awaitIo("sfx.connection", "online");
		assertEquals("HTTP/1.1 200 OK", sigfoxCallback("id=AB12&data=0102&seqNumber=5&temp=21.5&key=k1"));
		assertEquals("21.5", SystemState.ioGet("sfx.device.ab12.temp"));
		assertEquals("0102", SystemState.ioGet("sfx.device.ab12.msg"));
		// Sequence number 5 again: answered 200 but dropped, so the temperature stays 21.5.
		assertEquals("HTTP/1.1 200 OK", sigfoxCallback("id=AB12&data=0304&seqNumber=5&temp=30&key=k1"));
		assertEquals("21.5", SystemState.ioGet("sfx.device.ab12.temp"));
		// The wrong key is refused with 401 and leaves sequence number 6 unused, so it is accepted
		// next.
		assertEquals("HTTP/1.1 401 Unauthorized", sigfoxCallback("id=AB12&data=0506&seqNumber=6&key=bad"));
		assertEquals("HTTP/1.1 200 OK", sigfoxCallback("id=AB12&data=0708&seqNumber=6&temp=22&key=k1"));
		assertEquals("0708", SystemState.ioGet("sfx.device.ab12.msg"));
		// the 12-bit sequence number wraps: 0 after 4095 is a new message
		assertEquals("HTTP/1.1 200 OK", sigfoxCallback("id=AB12&data=090a&seqNumber=4095&key=k1"));
		assertEquals("HTTP/1.1 200 OK", sigfoxCallback("id=AB12&data=0b0c&seqNumber=0&key=k1"));
		assertEquals("0b0c", SystemState.ioGet("sfx.device.ab12.msg"));
		// The stored state keeps the id as sent, while the point names use it in lower case.
		assertEquals("AB12/0", SystemState.varGet("sfx_sigfox_devices_seq_numbers!"));
	}

	@Test
	public void xgenconnectZonesAboveMaxAreas() throws Exception {
		// maxareas bounds the areas, not the zones
		Device.awaitIo("xg.connection", "online");
		assertEquals("1", SystemState.ioGet("xg.z9.open"));
		assertEquals("0", SystemState.ioGet("xg.z8.open"));
		// With maxareas=4 there are area points up to a4 and none for a5.
		assertEquals("0", SystemState.ioGet("xg.a4.armed.ready"));
		assertNull(SystemState.ioGet("xg.a5.armed.ready"));
	}
}
