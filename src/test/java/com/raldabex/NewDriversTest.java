package com.raldabex;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The drivers heos, ionopi, lares4, lorawan and redscan, run by DriversWrapper from one raldabex.ini, against stand-ins on 127.0.0.1. */
public class NewDriversTest {

	static final List<String> heosRx = new CopyOnWriteArrayList<String>(), ionoRx = new CopyOnWriteArrayList<String>();
	static final List<JSONObject> laresRx = new CopyOnWriteArrayList<JSONObject>();
	/**
	 * Iono Pi state changes waiting for /api/state; each long poll takes one, with at most 10
	 * queued.
	 */
	static final BlockingQueue<JSONObject> ionoState = new ArrayBlockingQueue<JSONObject>(10);
	static volatile String laresOutput = "OFF";
	static DatagramSocket gateway;
	static int loraPort, redscanPort;

	// LoRaWAN frame of the lora-packet examples: DevAddr 49be7df1, FCnt 2, FPort 1, "test"
	static final String NWKSKEY = "44024241ed4ce9a68c6a8bc055233fd3", APPSKEY = "ec925802ae430ca77fd3dd73cb2cc588";
	static final String UPLINK = "40F17DBE4900020001954378762B11FF0D";

	/** HEOS CLI stand-in: players 101 (Living Room, volume 30) and 102 (Kitchen, volume 20); replies to each command line, a volume change event after set_volume. */
	static int heosStandIn() throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				// One connection is served at a time; when the driver disconnects or a read fails,
				// the loop accepts the next.
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream();
					String line;
					while ((line = in.readLine()) != null) {
						heosRx.add(line);
						String cmd = line.substring(7).split("\\?")[0];
						String msg = line.contains("?") ? line.substring(line.indexOf('?') + 1) : "";
						Object payload = null;
						if (cmd.equals("player/get_players")) payload = new JSONArray("[{\"name\":\"Living Room\",\"pid\":101,\"model\":\"HEOS 1\",\"version\":\"1.2\"},"
								+ "{\"name\":\"Kitchen\",\"pid\":102,\"model\":\"HEOS 3\",\"version\":\"1\"}]");
						else if (cmd.equals("player/get_play_state")) msg += "&state=play";
						else if (cmd.equals("player/get_volume")) msg += msg.endsWith("102") ? "&level=20" : "&level=30";
						else if (cmd.equals("player/get_mute")) msg += "&state=off";
						else if (cmd.equals("player/get_play_mode")) msg += "&repeat=off&shuffle=on";
						else if (cmd.equals("player/get_now_playing_media")) payload = new JSONObject("{\"song\":\"Blue\",\"artist\":\"Joni\"}");
						else if (cmd.endsWith("get_queue") || cmd.endsWith("get_groups") || cmd.endsWith("get_music_sources")) payload = new JSONArray();
						JSONObject r = new JSONObject().put("heos", new JSONObject().put("command", cmd).put("result", "success").put("message", msg));
						if (payload != null) r.put("payload", payload);
						out.write((r + "\r\n").getBytes(StandardCharsets.UTF_8));
						// After the set_volume reply comes an unsolicited event echoing the pid
						// and level with mute=off added.
						if (cmd.equals("player/set_volume")) {
							JSONObject e = new JSONObject().put("heos", new JSONObject().put("command", "event/player_volume_changed").put("message", msg + "&mute=off"));
							out.write((e + "\r\n").getBytes(StandardCharsets.UTF_8));
						}
						out.flush();
					}
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	/** Iono Pi remote API stand-in (HTTP): login, connect, subscribe, long-polled state, commands that change the state. */
	static int ionoPiStandIn() throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					// Each connection gets its own thread, so a long /api/state poll does not hold
					// up commands.
					Thread h = new Thread(() -> {
						try (Socket c = s) {
							BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
							// Only the path and URL-decoded query of the request line are used;
							// headers are read up to the blank line to pick up the Cookie value.
							String[] request = in.readLine().split(" ")[1].split("\\?", 2);
							String path = request[0], query = request.length > 1 ? URLDecoder.decode(request[1], "UTF-8") : "";
							String cookie = null, line;
							while ((line = in.readLine()) != null && !line.isEmpty()) {
								if (line.toLowerCase().startsWith("cookie:")) cookie = line.substring(7).trim();
							}
							JSONObject r = new JSONObject().put("result", "ok");
							if (path.equals("/api/connect")) {
								r = new JSONObject().put("cid", "c1");
							} else if (path.equals("/api/state")) {
								// Long poll: waits up to 15 seconds for a queued change and
								// answers an empty object when none arrives.
								JSONObject st = ionoState.poll(15, TimeUnit.SECONDS);
								r = new JSONObject().put("result", st == null ? new JSONObject() : st);
							} else if (path.equals("/api/command")) {
								// Recorded as cookie, a space, then the query, which the ionoPi
								// test checks.
								ionoRx.add(cookie + " " + query);
								if (query.contains("ionopi.setO2(true)")) ionoState.add(new JSONObject().put("ionopi.o2", true));
							}
							byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
							// Every reply sets session=42 and closes the connection, with
							// Content-Length counting the JSON's UTF-8 bytes.
							c.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: session=42\r\nContent-Type: application/json\r\nContent-Length: " + b.length
									+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
							c.getOutputStream().write(b);
						} catch (Exception e) {
						}
					});
					h.setDaemon(true);
					h.start();
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		// Queued before the port is returned, so the driver's first state poll gets o1, di1 and
		// ai1.
		ionoState.add(new JSONObject().put("ionopi.o1", true).put("ionopi.di1", false).put("ionopi.ai1", 3.5));
		return ss.getLocalPort();
	}

	/** lares 4.0 stand-in: LOGIN_RES, READ_RES with one partition, zone, output, scenario and a fault, CMD_USR_RES. */
	static int laresStandIn() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		// Binds an ephemeral loopback port; the port is read only after onStart releases the
		// latch, so the server is bound by then.
		WebSocketServer ws = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onMessage(WebSocket conn, String message) {
				JSONObject m = new JSONObject(message);
				// Every message is recorded before the reply, so laresRx.get(0) is the LOGIN with
				// its PIN and the CMD_USR can be found later.
				laresRx.add(m);
				String cmd = m.getString("CMD");
				JSONObject p = new JSONObject().put("RESULT", "OK");
				if (cmd.equals("LOGIN")) {
					p.put("ID_LOGIN", "7");
				} else if (cmd.equals("READ")) {
					p.put("PARTITIONS", new JSONArray("[{\"ID\":\"1\",\"DES\":\"House\"}]"));
					p.put("STATUS_PARTITIONS", new JSONArray("[{\"ID\":\"1\",\"ARM\":\"DA\",\"AST\":\"OK\",\"TST\":\"OK\"}]"));
					p.put("ZONES", new JSONArray("[{\"ID\":\"1\",\"DES\":\"Door\"}]"));
					p.put("STATUS_ZONES", new JSONArray("[{\"ID\":\"1\",\"STA\":\"A\",\"BYP\":\"NO\"}]"));
					p.put("OUTPUTS", new JSONArray("[{\"ID\":\"1\",\"DES\":\"Light\"}]"));
					p.put("STATUS_OUTPUTS", new JSONArray("[{\"ID\":\"1\",\"STA\":\"" + laresOutput + "\"}]"));
					p.put("STATUS_SYSTEM", new JSONArray("[{\"FAULT\":[\"LOW_BATT\"]}]"));
					p.put("SCENARIOS", new JSONArray("[{\"ID\":\"2\",\"DES\":\"Arm all\"}]"));
				} else if (cmd.equals("CMD_USR")) {
					laresOutput = m.getJSONObject("PAYLOAD").getJSONObject("OUTPUT").getString("STA");
				}
				// Each reply echoes the command with _RES appended and carries p as a RESULT
				// payload.
				conn.send(new JSONObject().put("CMD", cmd + "_RES").put("PAYLOAD_TYPE", "RESULT").put("PAYLOAD", p).toString());
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
				started.countDown();
			}
		};
		ws.setDaemon(true);
		ws.start();
		started.await(20, TimeUnit.SECONDS);
		return ws.getPort();
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		gateway = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		loraPort = freeUdpPort();
		redscanPort = freeUdpPort();
		// Written before Device.start so the driver has the gateway MAC and node1's keys when it
		// starts.
		try (FileWriter w = new FileWriter("lorawan.ini")) {
			w.write("lora.gw.gw1: mac=0102030405060708\n");
			w.write("lora.dev.node1: addr=49be7df1, deviceClass=A, nwkSKey=" + NWKSKEY + ", appSKey=" + APPSKEY + ", downlinkPort=2, fCntCheck=true, micCheck=true\n");
		}
		SystemState.varSet("__RALDABEX__lorawan_lora.dev.node1.fCntUp32bits!", null);
		SystemState.varSet("__RALDABEX__lorawan_lora.dev.node1.fCntDown!", null);
		Device.start("ioServers = heos, ip, l4, lora, rs\n"
				+ "ioServersType.heos = HEOS\nioServersIP.heos = 127.0.0.1\nioServersPort.heos = " + heosStandIn() + "\n"
				+ "ioServersType.ip = IONOPI\nioServersIP.ip = 127.0.0.1\nioServersPort.ip = " + ionoPiStandIn() + "\n"
				+ "ioServersType.l4 = LARES4\nioServersIP.l4 = 127.0.0.1\nioServersPort.l4 = " + laresStandIn() + "\n"
				+ "ioServersOptions.l4 = ssl=false, pin=123456, pollinterval=1\n"
				+ "ioServersType.lora = LORAWAN\nioServersIP.lora = 127.0.0.1\nioServersPort.lora = " + loraPort + "\n"
				+ "ioServersType.rs = REDSCAN\nioServersIP.rs = 127.0.0.1\nioServersPort.rs = " + redscanPort + "\n");
	}

	@Test
	public void heos() throws Exception {
		Device.awaitIo("heos.connection", "online");
		Device.awaitIo("heos.living-room.model", "HEOS 1");
		Device.awaitIo("heos.living-room.state", "play");
		Device.awaitIo("heos.living-room.volume", "30%");
		Device.awaitIo("heos.living-room.mute", "0");
		Device.awaitIo("heos.living-room.shuffle", "on");
		Device.awaitIo("heos.living-room.song", "Blue");
		assertTrue(heosRx.contains("heos://system/register_for_change_events?enable=on"));
		// A plain number is sent as set_volume with pid 101 and level 45, and read back with a
		// percent sign.
		SystemState.ioSet("heos.living-room.volume", "45");
		Device.awaitIo("heos.living-room.volume", "45%");
		assertTrue(heosRx.contains("heos://player/set_volume?pid=101&level=45"));
	}

	@Test
	public void ionoPi() throws Exception {
		Device.awaitIo("ip.o1", "1");
		Device.awaitIo("ip.di1", "0");
		Device.awaitIo("ip.ai1", "3.5");
		SystemState.ioSet("ip.o2", "1");
		Device.awaitIo("ip.o2", "1");
		// The first recorded command carries the cookie set by an earlier reply and the cid from
		// /api/connect.
		assertEquals("session=42 cid=c1&cmd=ionopi.setO2(true)", ionoRx.get(0));
	}

	@Test
	public void lares4() throws Exception {
		Device.awaitIo("l4.connection", "online");
		// From the READ snapshot: ARM DA gives armed 1, zone STA A gives alarm 1, and the LOW_BATT
		// fault gives batt.low 1.
		assertEquals("1", SystemState.ioGet("l4.p1.armed"));
		assertEquals("Door", SystemState.ioGet("l4.z1.desc"));
		assertEquals("1", SystemState.ioGet("l4.z1.alarm"));
		assertEquals("1", SystemState.ioGet("l4.batt.low"));
		assertEquals("Arm all", SystemState.ioGet("l4.s2.desc"));
		assertEquals("0", SystemState.ioGet("l4.o1"));
		assertEquals("123456", laresRx.get(0).getJSONObject("PAYLOAD").getString("PIN"));
		SystemState.ioSet("l4.o1", "1");
		Device.awaitIo("l4.o1", "1");
		JSONObject cmd = laresRx.stream().filter(m -> m.getString("CMD").equals("CMD_USR")).findFirst().get();
		assertEquals("CMD_SET_OUTPUT", cmd.getString("PAYLOAD_TYPE"));
		assertEquals("7", cmd.getJSONObject("PAYLOAD").getString("ID_LOGIN"));
		assertTrue(cmd.getString("CRC_16").matches("0x[0-9a-f]{4}"));
	}

	/**
	 * Two hex digits per byte, so a trailing odd digit is dropped; hex("0102") gives {1, 2}.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Packet-forwarder header: version 2, a fixed token, the identifier, then the gateway MAC from
	 * lorawan.ini, so a null JSON gives 12 bytes.
	 */
	static byte[] gatewayPacket(int identifier, String json) {
		byte[] j = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(12 + j.length);
		b.put(new byte[] { 2, 0x12, 0x34, (byte) identifier }).put(hex("0102030405060708")).put(j);
		return b.array();
	}

	/** Sends p to the driver until the reply identifier comes back. */
	static DatagramPacket exchange(byte[] p, int identifier) throws Exception {
		DatagramPacket r = new DatagramPacket(new byte[4096], 4096);
		// With a 500 ms receive timeout, a lost packet or an unbound driver port just yields
		// false, so Device.await resends until byte 3 of a reply equals identifier.
		gateway.setSoTimeout(500);
		Device.await(() -> {
			try {
				gateway.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), loraPort));
				gateway.receive(r);
				return r.getData()[3] == identifier;
			} catch (Exception e) {
				return false;
			}
		});
		return r;
	}

	/** No licence: the gateway of lorawan.ini and the discovered one are refused, so the device's uplink is not read. */
	@Test
	public void lorawan() throws Exception {
		Device.awaitIo("lora.connection", "online");
		// The iolimit point is 1 once online; the rest of the test shows the uplink then stays
		// unread.
		assertEquals("1", SystemState.ioGet("lora.error.iolimit"));
		// A PUSH_DATA rxpk entry carrying the uplink frame base64-encoded in its data field.
		String rxpk = "{\"rxpk\":[{\"tmst\":5000000,\"freq\":868.1,\"datr\":\"SF7BW125\",\"codr\":\"4/5\",\"modu\":\"LORA\",\"rssi\":-50,\"lsnr\":9.5,\"data\":\""
				+ Base64.getEncoder().encodeToString(hex(UPLINK)) + "\"}]}";
		exchange(gatewayPacket(0x00, rxpk), 0x01); // PUSH_DATA, PUSH_ACK
		exchange(gatewayPacket(0x02, null), 0x04); // the driver reads one packet after the other: the uplink is done
		assertNull(SystemState.ioGet("lora.dev.node1.data"));
	}

	@Test
	public void redscan() throws Exception {
		// RLS event: area A1 in alarm, disqualification, anti-rotation, sensor, soiling and tamper flags, no anti-mask
		byte[] event = "RLS001MOA1 000DQAR  TRSOTA".getBytes(StandardCharsets.US_ASCII);
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The event is resent until rs.alarm.latest reads A1, since a datagram sent before the
			// driver binds its port is lost.
			Device.await(() -> {
				try {
					s.send(new DatagramPacket(event, event.length, InetAddress.getLoopbackAddress(), redscanPort));
				} catch (Exception e) {
				}
				return "A1".equals(SystemState.ioGet("rs.alarm.latest"));
			});
		}
		Device.awaitIo("rs.alarm.tamper", "1");
		assertEquals("1", SystemState.ioGet("rs.alarm.disq"));
		assertEquals("1", SystemState.ioGet("rs.alarm.antirot"));
		assertEquals("0", SystemState.ioGet("rs.alarm.antimask"));
		assertEquals("1", SystemState.ioGet("rs.alarm.sensor"));
		assertEquals("1", SystemState.ioGet("rs.alarm.dirt"));
	}
}
