/*
 * Starts four I/O servers from one raldabex.ini, each aimed at a peer that the test runs on the
 * loopback address. The peers are a TCP socket that answers AT commands as a modem, a UDP socket
 * acting as SIP registrar and caller, an OpenWebNet gateway, and the host itself for SYSTEM. They
 * start before the configuration so the servers find them listening, and they report to the tests
 * through the static fields. The tests wait on I/O points with Device.await's 20 s limit.
 */
package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GSM, SIP, SYSTEM and MYHOMESDK I/O servers started from one raldabex.ini against stand-ins on 127.0.0.1. */
public class GsmSipSystemTest {

	private static Device modem;
	private static DatagramSocket registrar;
	private static ServerSocket gateway;
	private static final StringBuffer gatewayFrames = new StringBuffer();
	/**
	 * Output of the latest monitor session; a frame written here reaches the MYHOMESDK server as
	 * bus traffic.
	 */
	private static volatile OutputStream gatewayMonitor;
	/**
	 * The last REGISTER that carried Authorization, kept for the digest check.
	 */
	private static volatile String sipRegister;
	/**
	 * Each SIP response the registrar got from the SIP server.
	 */
	private static final StringBuffer sipResponses = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		modem = new Device(null);
		registrar = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Device.daemon(GsmSipSystemTest::modem);
		// The null sent when a session ends is ignored, so the last opened session stays writable.
		Device.openWebNet(gateway, gatewayFrames, out -> {
			if (out != null) gatewayMonitor = out;
		});
		Device.daemon(GsmSipSystemTest::registrar);
		Device.start("ioServers = gsm, sip, sys, myh\n"
				+ "CommPorts = modem\nCommPort.modem.Type = server\nCommPort.modem.IP = 127.0.0.1\n"
				+ "CommPort.modem.Port = " + modem.port() + "\nCommPort.modem.Params = 300\n"
				+ "ioServersType.gsm = GSM\nioServersComm.gsm = modem\n"
				+ "ioServersType.sip = SIP\nioServersIP.sip = 127.0.0.1\nioServersPort.sip = " + registrar.getLocalPort() + "\n"
				+ "ioServersAuth.sip.User = 201\nioServersAuth.sip.Password = secret\nioServersOptions.sip = localport=0\n"
				+ "ioServersType.sys = SYSTEM\nioServersOptions.sys = polltime=1\n"
				+ "ioServersType.myh = MYHOMESDK\nioServersIP.myh = 127.0.0.1\nioServersPort.myh = " + gateway.getLocalPort() + "\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		modem.close();
		registrar.close();
		gateway.close();
	}

	@Test
	public void gsmReceivesAndSendsSms() throws Exception {
		// The values 17 and registered come from the modem thread's replies to AT+CSQ and
		// AT+CREG?.
		Device.awaitIo("gsm.connection", "online");
		Device.awaitIo("gsm.signal", "17");
		Device.awaitIo("gsm.network", "registered");
		// A new-message notice for slot 3: the server reads it with AT+CMGR=3, whose reply gives
		// number, date and text, then deletes it with AT+CMGD=3.
		modem.send("\r\n+CMTI: \"SM\",3\r\n");
		Device.awaitIo("gsm.sms.text", "Lights on");
		assertEquals("+393331234567", SystemState.ioGet("gsm.sms.number"));
		assertEquals("24/05/01,10:30:00+08", SystemState.ioGet("gsm.sms.date"));
		Device.await(() -> modem.receivedText().contains("AT+CMGD=3\r"));
		// Writing text to gsm.sms.<number> sends it: first AT+CMGS with the number, then, after
		// the > prompt, the text closed by Ctrl-Z.
		SystemState.ioSet("gsm.sms.+393339999999", "Alarm armed");
		Device.awaitIo("gsm.sms.sent", "+393339999999");
		assertTrue(modem.receivedText().contains("AT+CMGS=\"+393339999999\"\rAlarm armed\u001a"));
	}

	@Test
	public void sipRegistersWithDigestAndReportsCalls() throws Exception {
		Device.awaitIo("sip.connection", "online");
		String r = sipRegister;
		Matcher m = Pattern.compile("Authorization: Digest .*uri=\"([^\"]+)\".*response=\"([0-9a-f]+)\"").matcher(r);
		assertTrue(r, m.find() && r.contains("username=\"201\"") && r.startsWith("REGISTER sip:127.0.0.1 SIP/2.0"));
		// Recomputes the digest as md5 of HA1:nonce:HA2. HA1 is md5 of user:realm:password and HA2
		// is md5 of REGISTER:uri, with realm and nonce taken from the challenge and the uri from
		// the header.
		assertEquals(md5(md5("201:pbx:secret") + ":abc123:" + md5("REGISTER:" + m.group(1))), m.group(2));

		// The Contact header names the address and port the SIP server listens on, which
		// localport=0 left to the system; the INVITE goes there.
		Matcher c = Pattern.compile("Contact: <sip:201@([^:]+):(\\d+)>").matcher(r);
		assertTrue(c.find());
		String invite = "INVITE sip:201@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + registrar.getLocalPort() + ";branch=z9hG4bKx1\r\n"
				+ "From: \"Door\" <sip:100@127.0.0.1>;tag=d1\r\nTo: <sip:201@127.0.0.1>\r\nCall-ID: call1@127.0.0.1\r\nCSeq: 1 INVITE\r\n"
				+ "Content-Length: 0\r\n\r\n";
		byte[] b = invite.getBytes(StandardCharsets.UTF_8);
		registrar.send(new DatagramPacket(b, b.length, InetAddress.getByName(c.group(1)), Integer.parseInt(c.group(2))));
		Device.awaitIo("sip.call", "ringing");
		assertEquals("100", SystemState.ioGet("sip.call.caller"));
		assertEquals("201", SystemState.ioGet("sip.call.called"));
		Device.await(() -> sipResponses.indexOf("SIP/2.0 180 Ringing") >= 0);
		// The value reject makes the server answer 486 Busy Here, after which the call returns to
		// idle.
		SystemState.ioSet("sip.call", "reject");
		Device.await(() -> sipResponses.indexOf("SIP/2.0 486 Busy Here") >= 0);
		assertTrue(sipResponses.substring(sipResponses.indexOf("SIP/2.0 486")).contains("Call-ID: call1@127.0.0.1"));
		Device.awaitIo("sip.call", "idle");
	}

	@Test
	public void systemShowsStatusAndTakesCommands() throws Exception {
		Device.awaitIo("sys.java.version", System.getProperty("java.version"));
		Device.await(() -> SystemState.ioGet("sys.memory.used") != null && SystemState.ioGet("sys.disk.free") != null);
		Device.awaitIo("sys.ioservers.gsm", "online");
		Device.await(() -> Math.abs(Long.parseLong(SystemState.ioGet("sys.time")) - System.currentTimeMillis()) < 3000);
		// myh is fourth in ioServers, so its restart request is checked at index 3.
		SystemState.ioSet("sys.restart", "myh");
		Device.await(() -> userBase.ioServersRestartRequest(3));
	}

	@Test
	public void myHomeSdkMonitorsAndCommands() throws Exception {
		Device.awaitIo("myh.connection", "online");
		// The light starts at 1 from the gateway's answer to the *#1*0## status request.
		Device.awaitIo("myh.light.11", "1");
		Device.await(() -> gatewayMonitor != null);
		gatewayMonitor.write("*1*0*11##".getBytes(StandardCharsets.ISO_8859_1));
		Device.awaitIo("myh.light.11", "0");
		SystemState.ioSet("myh.light.12", "on");
		Device.await(() -> gatewayFrames.indexOf("*99*9##") >= 0 && gatewayFrames.indexOf("*1*1*12##") >= 0);
	}

	// GSM modem: answers the AT commands of the stand-in's received text
	private static void modem() {
		// done is the index past the last command handled; receivedText only grows, so each
		// command is answered once.
		int done = 0;
		try {
			while (true) {
				String t = modem.receivedText();
				int e = done;
				while (e < t.length() && t.charAt(e) != '\r' && t.charAt(e) != 0x1a) e++;
				if (e >= t.length()) {
					Thread.sleep(10);
					continue;
				}
				String cmd = t.substring(done, e);
				// A command ends at \r or, for an SMS body, at Ctrl-Z, so after AT+CMGS and its \r
				// the next command is the text up to Ctrl-Z.
				done = e + 1;
				// Ctrl-Z gets the send confirmation, any other AT command gets OK, and text not
				// starting with AT gets nothing.
				if (t.charAt(e) == 0x1a) modem.send("\r\n+CMGS: 7\r\n\r\nOK\r\n");
				else if (cmd.startsWith("AT+CMGS=")) modem.send("\r\n> ");
				else if (cmd.equals("AT+CSQ")) modem.send("\r\n+CSQ: 17,99\r\n\r\nOK\r\n");
				else if (cmd.equals("AT+CREG?")) modem.send("\r\n+CREG: 0,1\r\n\r\nOK\r\n");
				else if (cmd.equals("AT+CPIN?")) modem.send("\r\n+CPIN: READY\r\n\r\nOK\r\n");
				else if (cmd.equals("AT+CMGR=3")) modem.send("\r\n+CMGR: \"REC UNREAD\",\"+393331234567\",,\"24/05/01,10:30:00+08\"\r\nLights on\r\n\r\nOK\r\n");
				else if (cmd.startsWith("AT")) modem.send("\r\nOK\r\n");
			}
		} catch (Exception e) {
		}
	}

	// SIP registrar: challenges an unauthenticated REGISTER, accepts an authenticated one, keeps the responses it receives
	private static void registrar() {
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
				registrar.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				// Responses from the server, such as those to the INVITE, are stored and never
				// answered.
				if (msg.startsWith("SIP/2.0")) {
					sipResponses.append(msg);
					continue;
				}
				// Any request without Authorization gets the 401 challenge; a request with it gets
				// 200 OK.
				String status = "401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"pbx\", nonce=\"abc123\", algorithm=MD5";
				if (msg.contains("Authorization:")) {
					sipRegister = msg;
					status = "200 OK\r\nExpires: 300";
				}
				StringBuilder sb = new StringBuilder("SIP/2.0 " + status + "\r\n");
				// Copying the dialog headers lets the server match the reply to its request.
				for (String l : msg.split("\r\n"))
					if (l.startsWith("Via:") || l.startsWith("From:") || l.startsWith("To:") || l.startsWith("Call-ID:") || l.startsWith("CSeq:")) sb.append(l).append("\r\n");
				byte[] b = sb.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
				registrar.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
			}
		} catch (Exception e) {
		}
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
