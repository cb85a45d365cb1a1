package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two programs: one serving HTTP and HTTPS side by side with a location base (this machine) on its syslog port,
 * one a high availability slave kept inactive by the master beacons that this test sends.
 */
public class ServerRolesTest {

	private static final String URLKEY = "testurlkey1";
	private static final String PASSWORD = "riopass123";

	private static Program web, slave;
	/**
	 * UDP ports found by binding a socket and releasing it; web's port gets the location syslog
	 * line, slave's port the beacons.
	 */
	private static int webSyslog, slaveSyslog;
	/**
	 * volatile so the beacon thread sees stop() clear it and leaves its loop within one 100 ms
	 * sleep.
	 */
	private static volatile boolean beacons = true;

	@BeforeClass
	public static void start() throws Exception {
		web = new Program();
		int https = Device.freePort();
		webSyslog = udpPort();
		web.write("raldabex.ini", "HTTPServerPort = " + web.port() + "\nHTTPSServerPort = " + https + "\nHTTPServerThreads = 1\n"
				+ "SysLogServerPort = " + webSyslog + "\nURLKey = " + URLKEY + "\nRemoteServerPassword = " + PASSWORD + "\n"
				+ "LocationBases = lobby\nLocationBaseIP.lobby = 127.0.0.1\nioServers = tst\nioServersType.tst = DUMMY\n");
		web.write("access.ini", "user1 = 12345\n");
		web.write("www/test/index.html", "<html>test page</html>");
		web.write("events.txt", "function LocationEvent(client, zone, up) {\n"
				+ "  Java.type('com.raldabex.SystemState').ioWrite('tst.where', client + ' ' + zone + ' ' + up);\n"
				+ "}\n");
		web.start();
		// Program.start returned once HTTP answered; the HTTPS server may open later, so the test
		// polls until it accepts.
		Device.await(() -> {
			try (Socket s = new Socket("127.0.0.1", https)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});

		slave = new Program();
		slaveSyslog = udpPort();
		// Beacons every 100 ms are well inside haTimeoutMillis of 2000. lights=2 gives tst.light.1
		// and tst.light.2, both read in the last test.
		slave.write("raldabex.ini", "HTTPServerPort = " + slave.port() + "\nHTTPServerThreads = 4\nSysLogServerPort = " + slaveSyslog
				+ "\nhaMode = slave\nhaMasterIP = 127.0.0.1\nhaTimeoutMillis = 2000\neventsLog = true\nRemoteServerPassword = " + PASSWORD + "\n"
				+ "ioServers = tst\nioServersType.tst = DUMMY\nioServersOptions.tst = lights=2\n");
		// An active server would set tst.light.1 on key go with now; the inactive slave must leave
		// it at 0.
		slave.write("events.txt", "USERgo = now : tst.light.1 = 1\n");
		// Started before the slave, so beacons reach it from its first moment.
		Thread t = new Thread(() -> {
			try (DatagramSocket s = new DatagramSocket()) {
				byte[] b = "HA MASTER BEACON".getBytes();
				while (beacons) {
					s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), slaveSyslog));
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		slave.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		beacons = false;
		if (web != null) web.stop();
		if (slave != null) slave.stop();
	}

	@Test
	public void plainHttpLoginCookieIsNotSecureWhileHttpsRuns() throws Exception {
		// one worker per server: the requests alternate between the HTTP and the HTTPS server's worker
		for (int i = 0; i < 6; i++) {
			Object[] r = web.http("GET", "/test/?" + URLKEY, null, null);
			Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher(Program.text(r));
			assertTrue(Program.text(r), m.find());
			r = web.http("POST", "/x/login", null, "auth=" + m.group(1) + "&pin=12345&puk=12345678901234");
			assertEquals("ack", Program.text(r));
			// A Secure cookie from plain HTTP would not be sent back over HTTP, so the flag must
			// be absent even while HTTPS runs.
			assertFalse((String) r[2], ((String) r[2]).contains("Secure"));
			// This third request per round shifts the alternation, so over six rounds the login
			// POST lands on both workers.
			web.http("GET", "/x/ui", null, null);
		}
	}

	@Test
	public void locationBaseSyslogLineFiresLocationEvent() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] b = "hostapd: wlan0: STA 00:11:22:aa:bb:cc IEEE 802.11: associated".getBytes();
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), webSyslog));
		}
		Device.await(() -> "00:11:22:aa:bb:cc lobby true".equals(io(web, "tst.where")));
	}

	@Test
	public void inactiveHaSlaveSendsNoEventsCommand() throws Exception {
		// The inactive state comes from the beacons; acting on commands before this line appears
		// would not test anything.
		Device.await(() -> slave.console().contains("State [inactive]"));
		// rioset fields are key, name, value and password, raising the USER event go with now.
		assertEquals("ack", Program.text(slave.http("GET", "/x/rioset?key*go*now*" + PASSWORD, null, null)));
		// a command after the rule's: once it is done, the rule's would have been too
		assertEquals("ack", Program.text(slave.http("GET", "/x/rioset?io*tst.light.2*1*" + PASSWORD, null, null)));
		// The rule's command is queued before this one, so once tst.light.2 is 1 the rule has had
		// its turn: EVENT [USERgo] is logged while tst.light.1 stays 0.
		Device.await(() -> "1".equals(io(slave, "tst.light.2")));
		assertTrue(slave.console(), slave.console().contains("EVENT [USERgo]"));
		assertEquals("0", io(slave, "tst.light.1"));
	}

	/**
	 * Returns null on any failure or a missing point, so an await on it keeps polling.
	 */
	private static String io(Program p, String name) {
		try {
			return new JSONObject(Program.text(p.http("GET", "/x/rioget?1*0*" + PASSWORD, null, null))).getJSONObject("hsycostate").getJSONObject("io").optString(name, null);
		} catch (Exception e) {
			return null;
		}
	}

	private static int udpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}
}
