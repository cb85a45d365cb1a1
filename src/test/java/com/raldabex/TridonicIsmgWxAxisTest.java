/*
 * Starts three local peers on loopback: a raw TCP socket that acts as a DALI bus for tri, and one
 * HTTP server that answers the weather path for wx and is also the address given to axis. It then
 * starts four I/O servers from one configuration. The tests read results through SystemState and
 * wait for values with Device.awaitIo. The static fields are shared between the peer threads and
 * the tests.
 */
package com.raldabex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Tridonic, ISMG, WXOnline and AxisDecoder started from a raldabex.ini against stand-ins on 127.0.0.1. */
public class TridonicIsmgWxAxisTest {

	// DALI stand-in: short address 1 at 200, 2 at 0, 0 absent; answers QUERY ACTUAL LEVEL, applies DAPC/OFF/RECALL MAX
	static final int[] dali = { -1, 200, 0 };
	/**
	 * The peer thread adds frames while a test reads them, so the list is a synchronized Vector;
	 * query frames are never recorded.
	 */
	static final Vector<String> daliFrames = new Vector<String>();
	/**
	 * Volatile because the refresh test replaces the body that the HTTP handler thread reads.
	 */
	static volatile String weather = "{\"weather\":[{\"main\":\"Clouds\",\"description\":\"few clouds\"}],"
			+ "\"main\":{\"temp\":21.5,\"humidity\":65,\"pressure\":1012},\"wind\":{\"speed\":3.5,\"deg\":270},\"name\":\"Milan\"}";
	static final Vector<String> wxQueries = new Vector<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port. The thread accepts only one connection, so the driver must
		// keep a single socket open.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				int a, d;
				// Each frame is two bytes, address then data, and the loop ends at end of stream.
				while ((a = in.read()) >= 0 && (d = in.read()) >= 0) {
					// The short address sits in bits 1 to 6, so address byte 2 gives n 1 and byte
					// 5 gives n 2.
					int n = (a >> 1) & 0x3f;
					// If bit 0 is clear, the data byte is a direct level; otherwise 0x00 sets 0
					// and 0x05 sets 254.
					if ((a & 1) == 0) dali[n] = d;
					else if (d == 0x00) dali[n] = 0;
					else if (d == 0x05) dali[n] = 254;
					// A query (0xA0) gets a reply byte only when n indexes a level of 0 or more,
					// so short address 0, held at -1, never answers.
					if (d != 0xA0) daliFrames.add(a + " " + d);
					else if (n < dali.length && dali[n] >= 0) out.write(dali[n]);
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread lets the JVM exit while it is still blocked on the socket.
		t.setDaemon(true);
		t.start();

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		http.createContext("/data/2.5/weather", x -> {
			// The query string is kept so a test can check that the city and key options reached
			// the request.
			wxQueries.add(x.getRequestURI().getQuery());
			reply(x, weather);
		});
		http.start();
		int httpPort = http.getAddress().getPort();

		// The error log is deleted before the servers start, so no file from an earlier run is
		// left behind.
		Files.deleteIfExists(Paths.get("logs", "error.log"));
		Device.start("ioServers = tri, ismg, wx, axis\n"
				+ "ioServersType.tri = TRIDONIC\nioServersIP.tri = 127.0.0.1\nioServersPort.tri = " + ss.getLocalPort() + "\n"
				+ "ioServersOptions.tri = addresses=0-2, timeout=200\n"
				+ "ioServersType.ismg = ISMG\n"
				+ "ioServersType.wx = WXONLINE\nioServersIP.wx = 127.0.0.1\nioServersPort.wx = " + httpPort + "\n"
				+ "ioServersOptions.wx = appid=KEY, city=Milan, country=IT\n"
				+ "ioServersType.axis = AXISDEC\nioServersIP.axis = 127.0.0.1\nioServersPort.axis = " + httpPort + "\n"
				+ "ioServersAuth.axis.User = root\nioServersAuth.axis.Password = pass\n");
	}

	/**
	 * Sends the whole body with its exact length as a 200 response and then closes the exchange.
	 */
	static void reply(HttpExchange x, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@Test
	public void tridonicReadsLevelsAndSendsArcPower() throws Exception {
		Device.awaitIo("tri.a1", "200");
		Device.awaitIo("tri.a2", "0");
		// Setting a1 to 100 should go out as frame "2 100": address byte 1<<1 with bit 0 clear,
		// then the level.
		SystemState.ioSet("tri.a1", "100");
		Device.awaitIo("tri.a1", "100");
		// "on" should go out as "5 5": address byte (2<<1)|1, then command 5, after which the peer
		// holds 254.
		SystemState.ioSet("tri.a2", "on");
		Device.awaitIo("tri.a2", "254");
		// An exact list also proves that no other non-query frame was sent.
		assertTrue(daliFrames.toString(), daliFrames.equals(Arrays.asList("2 100", "5 5")));
	}

	@Test
	public void ismgCommandNotSent() throws Exception {
		SystemState.ioSet("ismg.zone1", "armed");
		DominoTest.awaitLog("[ismg] - command zone1=armed not sent");
		// A command that is not sent leaves no state behind for the I/O.
		assertNull(SystemState.ioGet("ismg.zone1"));
	}

	@Test
	public void wxOnlineReadsWeatherAndRefreshes() throws Exception {
		Device.awaitIo("wx.temperature", "21.5");
		Device.awaitIo("wx.humidity", "65");
		Device.awaitIo("wx.wind.direction", "270");
		Device.awaitIo("wx.condition", "clouds");
		assertTrue(wxQueries.toString(), wxQueries.get(0).contains("q=Milan,IT") && wxQueries.get(0).contains("appid=KEY"));
		// After the body changes, a write to wx.refresh must lead to a new fetch for the
		// temperature to read 18.
		weather = weather.replace("21.5", "18");
		SystemState.ioSet("wx.refresh", "1");
		Device.awaitIo("wx.temperature", "18");
	}

	@Test
	public void axisDecoderConnection() throws Exception {
		Device.awaitIo("axis.connection", "online");
	}
}
