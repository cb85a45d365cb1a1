package com.raldabex;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A HSYCOREMOTE (RIO) I/O server mirrors a second program, started as a child process, and sets its points. */
public class RioTest {

	private static final String PASSWORD = "riopass123";
	private static Program remote;

	@BeforeClass
	public static void start() throws Exception {
		remote = new Program();
		// The local RIO server connects to this HTTPS port, so the port must accept connections
		// before the local side starts.
		int httpsPort = Device.freePort();
		remote.write("raldabex.ini", "HTTPServerPort = " + remote.port() + "\nHTTPSServerPort = " + httpsPort
				+ "\nHTTPServerThreads = 4\nSysLogServerPort = 0\nRemoteServerPassword = " + PASSWORD + "\n"
				+ "ioServers = tst, sys\nioServersType.tst = DUMMY\nioServersOptions.tst = lights=1\nioServersType.sys = SYSTEM\n");
		remote.start();
		Device.await(() -> {
			try (Socket s = new Socket("127.0.0.1", httpsPort)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});

		// The local side runs in this JVM, which is why SystemState below reads the mirrored
		// points.
		Device.start("ioServers = rio\nioServersType.rio = HSYCOREMOTE\nioServersIP.rio = 127.0.0.1\nioServersPort.rio = " + httpsPort
				+ "\nioServersAuth.rio.Password = " + PASSWORD + "\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (remote != null) remote.stop();
	}

	@Test
	public void remotePointsShowLocallyAndLocalIosetReachesTheRemote() throws Exception {
		// Remote points appear locally under the rio. prefix of the I/O server.
		Device.awaitIo("rio.tst.light.1", "0");
		Device.awaitIo("rio.connection", "online");
		// the remote SYSTEM server's time point, read for the clock drift
		Device.await(() -> SystemState.ioGet("rio.sys.time.delta") != null);
		// the remote's device registry (its DUMMY light, function 1) reaches the local one
		Device.await(() -> SystemState.deviceFunctionGet("rio.tst.light.1") == 1);

		// "on" is written locally, the remote stores it as 1, and the mirror then reads back 1.
		SystemState.ioSet("rio.tst.light.1", "on");
		Device.await(() -> "1".equals(remoteIo("tst.light.1")));
		Device.awaitIo("rio.tst.light.1", "1");
	}

	private static String remoteIo(String name) {
		try {
			// null when the request fails or the point is absent, so the await keeps polling.
			return new JSONObject(Program.text(remote.http("GET", "/x/rioget?1*0*" + PASSWORD, null, null))).getJSONObject("hsycostate").getJSONObject("io").optString(name, null);
		} catch (Exception e) {
			return null;
		}
	}

}
