/*
 * Checks the events.txt script events of one shared program, whose raldabex.ini points at servers
 * started here on loopback: an HTTP camera with an image and a motion stream, a line-based music
 * server socket, a syslog UDP port, and a place at latitude 45, longitude 9. Each script writes a
 * UI attribute, and tests poll /x/ui with the setup's session cookie until the expected value
 * shows. The camera and the music server start before the ini is written because their ports go
 * into it. Two tests start programs of their own: one in a private network namespace so a driver
 * can reach port 80, one with its own certificate and bentel.ini.
 */
package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * From the program's start: a driver's default port, a certificate of the user's own and bentel.ini taken at start,
 * and the script events of events.txt fired at their moments (each script sets a UI attribute read over /x/ui).
 */
public class StartupEventsTest {

	private static final String URLKEY = "evturlkey1";
	/**
	 * Written as slimPlayerId.kitchen and sent URL-escaped by the music server, so its
	 * notification maps to the first player, index 0.
	 */
	private static final String PLAYER = "00:04:20:aa:bb:cc";
	private static Program program;
	private static String cookie;
	private static HttpServer camera;
	private static ServerSocket slim;
	private static int syslog;

	@BeforeClass
	public static void start() throws Exception {
		program = new Program();
		syslog = Device.freePort();
		cameraStart();
		slimStart();
		// DUMMY server hc takes httpcallpassword pw1, the last segment of /x/httpcall/hc/pw1.
		// Camera door (type samsung1) loads its image from the local camera server.
		program.write("raldabex.ini", "HTTPServerPort = " + program.port() + "\nHTTPServerThreads = 8\nSysLogServerPort = " + syslog + "\n"
				+ "trustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\nLatitude = 45.0\nLongitude = 9.0\n"
				+ "ioServers = hc\nioServersType.hc = DUMMY\nioServersOptions.hc = httpcallpassword=pw1\n"
				+ "Cameras = door\nCamera.door.URL = http://127.0.0.1:" + camera.getAddress().getPort() + "/image.jpg\nCamera.door.Type = samsung1\n"
				+ "slimServerName = 127.0.0.1\nslimServerPort = " + slim.getLocalPort() + "\nslimPlayers = kitchen\nslimPlayerId.kitchen = " + PLAYER + "\n");
		program.write("access.ini", "user1 = 12345\n");
		program.write("www/test/index.html", "<html>test page</html>");
		// Each handler joins its arguments into the value a test expects: DmxEvent(7, 99) gives
		// ev.dmx = 7=99. userCommand turns cmd=dmx into dmxSet(7, param). httpRawEvent puts in
		// true when the content-type header from h equals t, not the header itself.
		program.write("events.txt", "function DmxEvent(c, l) { uiSet('ev', 'dmx', c + '=' + l); }\n"
				+ "function userCommand(s, u, cmd, p) { if (cmd == 'dmx') Java.type('com.raldabex.SystemState').dmxSet(7, parseInt(p)); return null; }\n"
				+ "function CameraViewEvent(i, v) { uiSet('ev', 'view', i + '=' + v); }\n"
				+ "function CameraCommandEvent(i, c, v) { uiSet('ev', 'ptz', i + ':' + c + '=' + v); }\n"
				+ "function CameraMotionEvent(i, m) { uiSet('ev', 'motion', i + '=' + m); }\n"
				+ "function SlimStatusEvent(i, s) { uiSet('ev', 'slim', i + ':' + s); }\n"
				+ "function PBXCallEvent(id, caller, called) { uiSet('ev', 'pbx', id + ':' + caller + '>' + called); }\n"
				+ "function httpCallEvent(s, n, v) { uiSet('call', n, s + '=' + v); }\n"
				+ "function httpRawEvent(s, a, m, p, q, h, t, b, sec, k) { uiSet('ev', 'raw', [s, a, m, p, q, JSON.parse(h)['content-type'] == t, b, sec].join(' ')); }\n"
				+ "function WebRootRequestEvent(a, h, q) { uiSet('ev', 'root', a + ' ' + q); }\n"
				+ "function DaylightEvent(d) { uiSet('ev', 'day', d); }\n");
		program.start();
		// One login for all tests; ui() and the command requests reuse this cookie.
		cookie = program.login(URLKEY);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (program != null) program.stop();
		if (camera != null) camera.stop(0);
		if (slim != null) slim.close();
	}

	@Test
	public void dmxLevelChange() throws Exception {
		// cmd=dmx, param=99 goes through userCommand to dmxSet(7, 99), which fires DmxEvent(7,
		// 99).
		assertEquals("ack", Program.text(program.http("GET", "/x/user?cmd=dmx&param=99", cookie, null)));
		awaitUi("ev.dmx", "7=99");
	}

	@Test
	public void cameraViewCommandAndMotion() throws Exception {
		// Viewing camera door, index 0, fires CameraViewEvent(0, true); the ptz request fires
		// CameraCommandEvent; motion comes from the motion:H parts of the camera's stream.
		program.http("GET", "/x/camera/door", cookie, null);
		awaitUi("ev.view", "0=true");
		assertEquals("ack", Program.text(program.http("GET", "/x/camera/door/ptz?cmd=move&value=left", cookie, null)));
		awaitUi("ev.ptz", "0:move=left");
		awaitUi("ev.motion", "0=true");
	}

	@Test
	public void musicPlayerNotification() throws Exception {
		// The music server answers listen 1 with this player's playlist pause 1 line, which
		// becomes SlimStatusEvent(0, 'playlist pause 1').
		awaitUi("ev.slim", "0:playlist pause 1");
	}

	@Test
	public void pbxCallFromSyslog() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// Caller 5551234 under prompt 7, then the called number for the same prompt; together
			// they give PBXCallEvent(7, 5551234, 200).
			for (String line : new String[] { "PBX Caller[5551234] [Prompt: 7]", "[Prompt: 7] Called Number is \"200\"." }) {
				byte[] b = line.getBytes(StandardCharsets.UTF_8);
				s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), syslog));
			}
		}
		awaitUi("ev.pbx", "7:5551234>200");
	}

	@Test
	public void httpCallAndWebRoot() throws Exception {
		// Query temp=21 and form hum=40 each fire httpCallEvent for hc; httpRawEvent's line holds
		// server, address, method, path, query, the content-type match, body, then sec, false
		// here.
		assertEquals("ack", Program.text(program.http("POST", "/x/httpcall/hc/pw1?temp=21", null, "hum=40")));
		awaitUi("call.temp", "hc=21");
		awaitUi("call.hum", "hc=40");
		awaitUi("ev.raw", "hc 127.0.0.1 POST /x/httpcall/hc/pw1 temp=21 true hum=40 false");
		// A root request with a query fires WebRootRequestEvent with the client address and the
		// query.
		program.http("GET", "/?from=lobby", null, null);
		awaitUi("ev.root", "127.0.0.1 from=lobby");
	}

	@Test
	public void daylightAtTheFirstMinute() throws Exception {
		// Day when the sun's elevation at the configured place is at or above 0; DaylightEvent
		// fires at the first minute, hence the 75 s wait.
		String day = Boolean.toString(new SunPosition(45.0, 9.0).getElevation() >= 0);
		long end = System.currentTimeMillis() + 75000;
		while (!day.equals(ui("ev.day")) && System.currentTimeMillis() < end) Thread.sleep(200);
		assertEquals(day, ui("ev.day"));
	}

	/** Tecnofire (DEFAULTSOCKETPORT 80) without ioServersPort reaches its panel on port 80: run in a private network namespace. */
	@Test
	public void driverDefaultPort() throws Exception {
		// Skipped where a user and network namespace cannot be made.
		Assume.assumeTrue(new ProcessBuilder("unshare", "-rn", "true").start().waitFor() == 0);
		// In the new namespace only loopback exists, brought up here; unshare -r maps the user to
		// root, so the child may bind port 80. $DefaultPort is escaped so the shell passes the
		// nested class name.
		ProcessBuilder pb = Program.unshare("-rn", "ip link set lo up && exec \"$JAVA\" -cp \"$CP\" com.raldabex.StartupEventsTest\\$DefaultPort");
		File out = File.createTempFile("defaultport", ".txt");
		Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
		// Output goes to a file that serves as the assertion message; 90 s bounds a hung child.
		if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
		String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		out.delete();
		assertEquals(log, 0, p.exitValue());
		assertTrue(log, log.contains("fire.1.system.model = TFA1Plus"));
	}

	public static class DefaultPort {
		public static void main(String[] a) {
			Program p = null;
			int r = 1;
			try {
				// DriversTest.serve answers on port 80; the ini gives no ioServersPort, so the
				// driver must reach it by its default port.
				DriversTest.serve(new ServerSocket(80, 5, InetAddress.getLoopbackAddress()));
				p = new Program();
				p.write("raldabex.ini", "HTTPServerPort = " + p.port() + "\nSysLogServerPort = 0\nRemoteServerPassword = riopass123\n"
						+ "ioServers = fire\nioServersType.fire = TECNOFIRE\nioServersIP.fire = 127.0.0.1\n"
						+ "ioServersOptions.fire = pass=0123456789abcdef, code=123456, polltime=200\n");
				p.start();
				// p is reassigned above, so the lambda needs this effectively final copy.
				Program q = p;
				Device.await(() -> io(q).optString("fire.1.system.model").equals("TFA1Plus"));
				System.out.println("fire.1.system.model = " + io(p).optString("fire.1.system.model"));
				r = 0;
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
			try {
				if (p != null) p.stop();
			} catch (Exception e) {
			}
			System.exit(r);
		}

		static JSONObject io(Program p) {
			try {
				return new JSONObject(Program.text(p.http("GET", "/x/rioget?1*0*riopass123", null, null))).getJSONObject("hsycostate").getJSONObject("io");
			} catch (Exception e) {
				// An empty object on failure, so optString yields "" and the await keeps polling.
				return new JSONObject();
			}
		}
	}

	/** raldabex.cert/ (a certificate for publicServerName) becomes the HTTPS key; bentel.ini becomes a BENTEL I/O server. */
	@Test
	public void userCertificateAndBentelIniAtStart() throws Exception {
		Program p = new Program();
		try {
			File dir = new File(p.home, "raldabex.cert");
			dir.mkdirs();
			// Self-signed for own.test, the publicServerName; the same file is copied as
			// ca_bundle.crt.
			assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=own.test/O=Own Org",
					"-keyout", "private.key", "-out", "certificate.crt").directory(dir).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
			Files.copy(new File(dir, "certificate.crt").toPath(), new File(dir, "ca_bundle.crt").toPath());
			int https = Device.freePort();
			p.write("raldabex.ini", "HTTPServerPort = " + p.port() + "\nHTTPSServerPort = " + https + "\npublicServerName = own.test\n"
					+ "SysLogServerPort = 0\ntrustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\n");
			p.write("bentel.ini", "language = it\nkyo.comm = kyoport\nkyo.polltime = 500\n");
			p.write("access.ini", "user1 = 12345\n");
			p.write("www/test/index.html", "<html>test page</html>");
			p.start();

			SSLContext tls = SSLContext.getInstance("TLS");
			// Accepts any server certificate so the handshake completes and the presented subject
			// can be read.
			tls.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String t) {}
				public void checkServerTrusted(X509Certificate[] c, String t) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			String[] subject = new String[1];
			Device.await(() -> {
				try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", https)) {
					subject[0] = ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			// getName lists the -subj parts in reverse order. The raldabex.cert folder is gone
			// once the program has taken the key.
			assertEquals("O=Own Org,CN=own.test", subject[0]);
			assertFalse(dir.exists());

			String key = p.login(URLKEY);
			Device.await(() -> {
				try {
					// The kyo server from bentel.ini, with language it, shows CODICE PIN as its
					// key text.
					return new JSONObject(Program.text(p.http("GET", "/x/ui", key, null))).optString("kyo.key.value").equals("CODICE PIN");
				} catch (Exception e) {
					return false;
				}
			});
			String ini = new String(Files.readAllBytes(new File(p.home, "raldabex.ini").toPath()), StandardCharsets.UTF_8);
			// bentel.ini is merged into raldabex.ini as BENTEL server kyo on comm port kyoport.
			assertTrue(ini, ini.contains("ioServersType.kyo = BENTEL") && ini.contains("ioServersComm.kyo = kyoport"));
		} finally {
			p.stop();
		}
	}


	// stand-ins: a camera with a motion stream (samsung1), a slim server CLI

	private static void cameraStart() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 16x16 all-zero RGB JPEG, served for every image request.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		camera.setExecutor(Executors.newCachedThreadPool());
		camera.createContext("/image.jpg", x -> {
			x.getResponseHeaders().add("Content-Type", "image/jpeg");
			x.sendResponseHeaders(200, jpeg.size());
			x.getResponseBody().write(jpeg.toByteArray());
			x.close();
		});
		camera.createContext("/cgi-bin/motion", x -> {
			// A multipart stream sending one motion:H part per second for 60 seconds; the samsung1
			// camera reads it for CameraMotionEvent.
			x.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=b");
			x.sendResponseHeaders(200, 0);
			try (OutputStream out = x.getResponseBody()) {
				for (int i = 0; i < 60; i++) {
					out.write("--b\r\nContent-Type: text/plain\r\n\r\nmotion:H\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					Thread.sleep(1000);
				}
			} catch (Exception e) {
			}
		});
		camera.start();
	}

	private static void slimStart() throws Exception {
		slim = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Device.daemon(() -> {
			while (true) {
				Socket s = slim.accept();
				Device.daemon(() -> {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					for (String l; (l = in.readLine()) != null;) {
						// Each command is echoed with mode:pause, except listen 1, which gets the
						// player's notification line.
						out.println(l.equals("listen 1") ? PLAYER.replace(":", "%3A") + " playlist pause 1" : l + " mode:pause");
					}
				});
			}
		});
	}

	/**
	 * "" on any failure, so awaitUi keeps polling instead of throwing.
	 */
	private static String ui(String key) {
		try {
			return new JSONObject(Program.text(program.http("GET", "/x/ui", cookie, null))).optString(key);
		} catch (Exception e) {
			return "";
		}
	}

	private static void awaitUi(String key, String value) throws Exception {
		Device.await(() -> value.equals(ui(key)));
	}
}
