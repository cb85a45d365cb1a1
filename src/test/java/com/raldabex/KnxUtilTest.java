package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * plugins/knxutil in the running program: its submits over HTTP set up the datapoints of the KNX I/O server,
 * which then names and decodes the telegrams of a KNXnet/IP tunnelling stand-in (UDP) by them.
 */
public class KnxUtilTest {

	/**
	 * Written into raldabex.ini as URLKey and used again by login.
	 */
	private static final String URLKEY = "knxurlkey1";
	/**
	 * Written as RemoteServerPassword and reused in the rioget query of ioValue.
	 */
	private static final String RIOPASSWORD = "riopass123";
	/**
	 * Prepended to every form id, field name, command and UI attribute of the plug-in.
	 */
	private static final String PREFIX = "__raldabex__knxutil.";

	private static Program program;
	private static String cookie;
	private static DatagramSocket knx;
	private static volatile SocketAddress client;
	/**
	 * Sequence counter of injected tunnelling requests; telegram masks it to one byte, so after
	 * 255 comes 0, and synchronized keeps increments ordered.
	 */
	private static int seq;

	@BeforeClass
	public static void start() throws Exception {
		program = new Program();
		// Port 0 lets the OS pick a free loopback port, which goes into raldabex.ini as
		// ioServersPort.knx.
		knx = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(KnxUtilTest::standIn);
		t.setDaemon(true);
		t.start();
		program.write("raldabex.ini", "HTTPServerPort = " + program.port() + "\nHTTPServerThreads = 4\nSysLogServerPort = 0\n"
				+ "trustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\nRemoteServerPassword = " + RIOPASSWORD + "\n"
				+ "ioServers = knx\nioServersType.knx = KNX\nioServersIP.knx = 127.0.0.1\nioServersPort.knx = " + knx.getLocalPort() + "\n");
		program.write("access.ini", "user1 = 12345\n");
		program.write("www/test/index.html", "<html>test page</html>");
		// a datapoint saved before: read at start
		program.write("knx_knx.ini", "dp.1/2/4.dpt = 5.001\ndp.1/2/4.id = blind.pos\n");
		new File(program.home, "plugins/knxutil").mkdirs();
		program.start();
		cookie = program.login(URLKEY);
		Device.await(() -> client != null); // the KNX server connected (after its IOStartupEvent reached knxutil)
	}

	@AfterClass
	public static void stop() throws Exception {
		// Null checks cover a start() that failed before these fields were set.
		if (program != null) program.stop();
		if (knx != null) knx.close();
	}

	@Test
	public void datapointAddedByTheUtilityNamesAndDecodesItsPointAndIsSaved() throws Exception {
		// the saved datapoint: 0x80 as DPT 5.001 is 50 %, on the point of its id
		telegram(0x0A04, 0x80);
		Device.await(() -> ioValue("knx.blind.pos").equals("50"));

		assertEquals("ack:page:close", submit("dp.new", "dp.address", "1/2/3", "dp.dpt", "9.001", "dp.id", "living.temp", "dp.descr", "Living room",
				"dp.priority", "low", "dp.read", "false", "dp.icon", "", "dp.thumb", ""));
		// 0C33 as DPT 9 is 21.5
		telegram(0x0A03, 0x0C, 0x33);
		Device.await(() -> ioValue("knx.living.temp").equals("21.5"));

		// The commit writes knx_knx.ini without spaces around '=', and keeps the datapoint read at
		// start next to the new one.
		assertEquals("ack:page:close", user("commit"));
		String ini = new String(Files.readAllBytes(new File(program.home, "knx_knx.ini").toPath()), StandardCharsets.UTF_8);
		assertTrue(ini, ini.contains("dp.1/2/3.id=living.temp") && ini.contains("dp.1/2/3.dpt=9.001") && ini.contains("dp.1/2/4.id=blind.pos"));
	}

	@Test
	public void ets4ProjectImportAddsItsGroupAddresses() throws Exception {
		// 1/1/1 (2305) with its own DPT 5.001, 1/1/2 (2306) with the DPT 9.001 of the object linked to it
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(program.home, "house.knxproj")))) {
			z.putNextEntry(new ZipEntry("P-0101/0.xml"));
			z.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><KNX xmlns=\"http://knx.org/xml/project/11\"><Project Id=\"P-0101\"><Installations>"
					+ "<Installation Name=\"\"><Topology><Area Id=\"P-0101-0_A-1\" Address=\"1\"><Line Id=\"P-0101-0_L-1\" Address=\"1\">"
					+ "<DeviceInstance Id=\"P-0101-0_DI-1\" Address=\"5\"><ComObjectInstanceRefs>"
					+ "<ComObjectInstanceRef RefId=\"O-3_R-3\" DatapointType=\"DPST-9-1\"><Connectors><Send GroupAddressRefId=\"P-0101-0_GA-2\" /></Connectors></ComObjectInstanceRef>"
					+ "</ComObjectInstanceRefs></DeviceInstance></Line></Area></Topology>"
					+ "<GroupAddresses><GroupRanges><GroupRange Id=\"P-0101-0_GR-1\" RangeStart=\"2048\" RangeEnd=\"4095\" Name=\"House\">"
					+ "<GroupRange Id=\"P-0101-0_GR-2\" RangeStart=\"2304\" RangeEnd=\"2559\" Name=\"Hall\">"
					+ "<GroupAddress Id=\"P-0101-0_GA-1\" Address=\"2305\" Name=\"Hall blind position\" DatapointType=\"DPST-5-1\" />"
					+ "<GroupAddress Id=\"P-0101-0_GA-2\" Address=\"2306\" Name=\"Hall temperature\" />"
					+ "</GroupRange></GroupRange></GroupRanges></GroupAddresses></Installation></Installations></Project></KNX>").getBytes(StandardCharsets.UTF_8));
		}
		// The reply import_wait means the import finishes after the request returns, hence the
		// polling below.
		assertEquals("ack:page:import_wait", submit("import.ok", "import.file", "house.knxproj", "import.keep", "true"));

		// without their DPTs the telegrams would be hex
		Device.await(() -> {
			// Both telegrams are sent again on each poll, because those sent before the import
			// finished were decoded without a DPT.
			telegram(0x0901, 0x80);
			telegram(0x0902, 0x0C, 0x33);
			return ioValue("knx.1/1/1").equals("50") && ioValue("knx.1/1/2").equals("21.5");
		});
	}

	@Test
	public void scanStoppedByChoosingTheServerLeavesTheMonitorToolsEnabled() throws Exception {
		assertEquals("ack", user("monitor.start"));
		assertEquals("ack", submit("monitor.scan", "monitor.scan.from", "1/0/1", "monitor.scan.to", "31/7/255"));
		// While the scan runs, the monitor tools are disabled.
		Device.await(() -> "false".equals(ui("monitor.tools.enabled")));
		// Choosing the server from the list stops the running scan, after which the tools must be
		// enabled again.
		assertEquals("ack", Program.text(program.http("GET", "/x/user?cmd=" + PREFIX + "server.list&param=knx", cookie, null)));
		Device.await(() -> "true".equals(ui("monitor.tools.enabled")));
	}


	/** KNXnet/IP tunnelling stand-in: connects (channel 0x15, address 1.1.255), acknowledges, answers state requests. */
	private static void standIn() {
		try {
			byte[] buf = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				knx.receive(p);
				// Bytes 2-3 of the KNXnet/IP header hold the service type, big-endian.
				int service = (buf[2] & 0xff) << 8 | buf[3] & 0xff;
				SocketAddress from = p.getSocketAddress();
				if (service == 0x0205) {
					int lp = knx.getLocalPort();
					send(from, 0x0206, 0x15, 0, 8, 1, 127, 0, 0, 1, lp >> 8, lp & 0xff, 4, 4, 0x11, 0xFF);
					client = from;
				} else if (service == 0x0420) {
					send(from, 0x0421, 4, 0x15, buf[8] & 0xff, 0);
				} else if (service == 0x0207) {
					send(from, 0x0208, 0x15, 0);
				}
			}
		} catch (Exception e) {
		}
	}

	/** L_Data.ind from 1.1.1 to group address ga, GroupValue_Write of data. */
	private static synchronized boolean telegram(int ga, int... data) {
		int[] body = new int[15 + data.length];
		// Connection header (length 4, channel, sequence, 0), then cEMI L_Data.ind (0x29): no
		// additional info, control fields, source 1.1.1, group address, NPDU length, TPCI 0 and
		// APCI 0x80, with the data bytes after it.
		int[] head = { 4, 0x15, seq++ & 0xff, 0, 0x29, 0, 0xBC, 0xE0, 0x11, 0x01, ga >> 8, ga & 0xff, 1 + data.length, 0, 0x80 };
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(data, 0, body, head.length, data.length);
		try {
			// Any failure to send, for example before a client has connected, returns false
			// instead of throwing.
			send(client, 0x0420, body);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void send(SocketAddress to, int service, int... body) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int len = 6 + body.length;
		// Header length 6, protocol version 0x10, service and total length, both big-endian; a
		// 4-byte ack body gives length 10.
		for (int x : new int[] { 6, 0x10, service >> 8, service & 0xff, len >> 8, len & 0xff }) b.write(x);
		for (int x : body) b.write(x);
		knx.send(new DatagramPacket(b.toByteArray(), b.size(), to));
	}

	/** Submit of the knxutil form id with the fields (name, value, ...), as the web UI posts it. */
	private static String submit(String id, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Fields come in name/value pairs, so an odd count throws. For example "dp.address",
			// "1/2/3" becomes __raldabex__knxutil.dp.address=1%2F2%2F3.
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(PREFIX + fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return Program.text(program.http("POST", "/x/submit?id=" + PREFIX + id, cookie, form.toString()));
	}

	private static String user(String cmd) throws Exception {
		return Program.text(program.http("GET", "/x/user?cmd=" + PREFIX + cmd + "&param=", cookie, null));
	}

	/** An attribute of a knxutil widget, as the web UI reads it. */
	private static String ui(String attribute) {
		try {
			// optString yields "" for a missing attribute, and any failure also gives "", so
			// awaits keep polling.
			return new JSONObject(Program.text(program.http("GET", "/x/ui", cookie, null))).optString(PREFIX + attribute);
		} catch (Exception e) {
			return "";
		}
	}

	/** The value of an I/O point as remote servers read it, "" when unknown. */
	private static String ioValue(String name) {
		try {
			// The rioget request is sent without the login cookie and uses the remote server
			// password; the values sit under hsycostate.io.
			Object[] r = program.http("GET", "/x/rioget?1*0*" + RIOPASSWORD, null, null);
			return new JSONObject(Program.text(r)).getJSONObject("hsycostate").getJSONObject("io").optString(name);
		} catch (Exception e) {
			return "";
		}
	}
}
