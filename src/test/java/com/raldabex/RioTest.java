package com.raldabex;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A HSYCOREMOTE (RIO) I/O server mirrors a second program, started as a child process, and sets its points. */
public class RioTest {

	private static final String PASSWORD = "riopass123";
	private static File home;
	private static Process remote;
	private static int httpPort;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("raldabex-remote").toFile();
		httpPort = Device.freePort();
		int httpsPort = Device.freePort();
		Files.writeString(new File(home, "raldabex.ini").toPath(), "HTTPServerPort = " + httpPort + "\nHTTPSServerPort = " + httpsPort
				+ "\nHTTPServerThreads = 4\nSysLogServerPort = 0\nRemoteServerPassword = " + PASSWORD + "\n"
				+ "ioServers = tst, sys\nioServersType.tst = DUMMY\nioServersOptions.tst = lights=1\nioServersType.sys = SYSTEM\n");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		remote = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.raldabex.raldabex")
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "console.txt")).start();
		Device.await(() -> {
			try (Socket s = new Socket("127.0.0.1", httpsPort)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});

		Device.start("ioServers = rio\nioServersType.rio = HSYCOREMOTE\nioServersIP.rio = 127.0.0.1\nioServersPort.rio = " + httpsPort
				+ "\nioServersAuth.rio.Password = " + PASSWORD + "\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (remote != null) {
			remote.destroy();
			if (!remote.waitFor(10, TimeUnit.SECONDS)) remote.destroyForcibly();
		}
		try (Stream<Path> s = Files.walk(home.toPath())) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	public void remotePointsShowLocallyAndLocalIosetReachesTheRemote() throws Exception {
		Device.awaitIo("rio.tst.light.1", "0");
		Device.awaitIo("rio.connection", "online");
		// the remote SYSTEM server's time point, read for the clock drift
		Device.await(() -> SystemState.ioGet("rio.sys.time.delta") != null);

		SystemState.ioSet("rio.tst.light.1", "on");
		Device.await(() -> "1".equals(remoteIo("tst.light.1")));
		Device.awaitIo("rio.tst.light.1", "1");
	}

	private static String remoteIo(String name) {
		try (InputStream in = new URL("http://127.0.0.1:" + httpPort + "/x/rioget?1*0*" + PASSWORD).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("hsycostate").getJSONObject("io").optString(name, null);
		} catch (Exception e) {
			return null;
		}
	}

}
