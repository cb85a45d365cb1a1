package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program in a temporary home folder and talks to it over HTTP.
 */
public class RaldabexTest {

	private static final String URLKEY = "testurlkey1";
	private static final String RIOPASSWORD = "riopass123";

	private static File home;
	private static Process process;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("raldabex-home").toFile();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		write("raldabex.ini", "HTTPServerPort = " + port + "\nHTTPServerThreads = 4\nSysLogServerPort = 0\n"
				+ "trustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\nRemoteServerPassword = " + RIOPASSWORD + "\n"
				+ "ioServers = tst, sys\nioServersType.tst = DUMMY\nioServersType.sys = SYSTEM\n");
		write("access.ini", "user1 = 12345\n");
		write("events.txt", "USERgo = 7 : $done = yes\n"
				+ "function userCommand(session, userid, name, param) {\n"
				+ "  if (name == 'go') return '!page:done';\n"
				+ "  return null;\n"
				+ "}\n"
				+ "function varEvent(name, value) {\n"
				+ "  if (name == 'done') uiSet('done', 'value', value);\n"
				+ "}\n"
				+ "function StartupEvent() {\n"
				+ "  Java.type('com.raldabex.SystemState').ioWrite('tst.boot', 'up');\n"
				+ "}\n");
		write("www/test/index.html", "<html>test page</html>");

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.raldabex.raldabex")
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "console.txt")).start();
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				assertTrue("the program does not answer on port " + port + "\n" + console(), process.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (process != null) {
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
		}
		if (home != null) {
			try (Stream<Path> s = Files.walk(home.toPath())) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	public void loginThenUserCommandFiresItsEvent() throws Exception {
		assertEquals(403, http("GET", "/test/?wrongurlkey", null, null)[0]);
		assertEquals(401, http("GET", "/x/user?cmd=go&param=7", null, null)[0]);

		// the page asks for PIN and PUK (first login) and hands an authentication key
		Object[] r = http("GET", "/test/?" + URLKEY, null, null);
		assertEquals(401, r[0]);
		Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher((String) r[1]);
		assertTrue((String) r[1], m.find());

		r = http("POST", "/x/login", null, "auth=" + m.group(1) + "&pin=12345&puk=12345678901234");
		assertEquals("ack", r[1]);
		String cookie = (String) r[2];
		assertNotNull(cookie);
		cookie = cookie.split(";")[0];

		r = http("GET", "/test/?" + URLKEY, cookie, null);
		assertEquals(200, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("test page"));

		// userCode's script replies, the USER rule sets $done, its varEvent sets the UI attribute
		r = http("GET", "/x/user?cmd=go&param=7", cookie, null);
		assertEquals("ack:page:done", r[1]);
		r = http("GET", "/x/ui", cookie, null);
		assertEquals((String) r[1], "yes", new JSONObject((String) r[1]).optString("done.value"));
	}

	@Test
	public void rioGetAnswersTheIOMap() throws Exception {
		assertEquals(403, http("GET", "/x/rioget?3*0*wrong", null, null)[0]);

		Object[] r = http("GET", "/x/rioget?3*0*" + RIOPASSWORD, null, null);
		assertEquals(200, r[0]);
		// read as RIO.processRemoteData does
		JSONObject state = (JSONObject) new JSONObject((String) r[1]).get("hsycostate");
		assertTrue(state.getLong("timestamp") > 0);
		state.getLong("topotime");
		assertEquals("up", ((JSONObject) state.get("io")).getString("tst.boot"));
		assertNotNull(state.get("ui"));
	}


	@Test
	public void ioServersStartFromTheIni() throws Exception {
		// the main loop starts each configured I/O server, and the SYSTEM server's dispatcher
		Device.await(() -> console().contains("ioMonitor - started [tst]") && console().contains("ioCommandDispatcher - started [sys]"));
		Device.await(() -> {
			try {
				JSONObject io = new JSONObject((String) http("GET", "/x/rioget?3*0*" + RIOPASSWORD, null, null)[1]).getJSONObject("hsycostate").getJSONObject("io");
				return io.optString("sys.connection").equals("online") && io.has("sys.memory.used");
			} catch (Exception e) {
				return false;
			}
		});
	}


	private static Object[] http(String method, String path, String cookie, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(20000);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) in.transferTo(b);
		return new Object[] {code, b.toString("UTF-8"), c.getHeaderField("Set-Cookie")};
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(home, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String console() {
		try {
			return new String(Files.readAllBytes(new File(home, "console.txt").toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
