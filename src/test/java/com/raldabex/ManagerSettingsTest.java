package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings editor (plugins.manager_settings) in the program: started in a temporary home with
 * plugins/manager_settings/ (the shipped settings.json), driven over HTTP, its raldabex.ini read back by Configuration.
 */
public class ManagerSettingsTest {

	private static final String URLKEY = "testurlkey1";
	private static final String P = "__raldabex__stng.";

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
				+ "trustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\n");
		write("access.ini", "*admin = 12345\n");
		File settings = new File(System.getProperty("basedir", "../.."), "home/plugins/manager_settings/settings.json");
		new File(home, "plugins/manager_settings").mkdirs();
		Files.copy(settings.toPath(), new File(home, "plugins/manager_settings/settings.json").toPath());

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
	public void addsAnIOServerThatConfigurationLoads() throws Exception {
		assertTrue(console(), console().contains("userCode - plug-in loaded: plugins.manager_settings.Settings"));

		// login: the page's form hands the authentication key, the first login sets the PUK
		Object[] r = http("GET", "/console/?" + URLKEY, null, null);
		assertEquals(401, r[0]);
		Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher((String) r[1]);
		assertTrue((String) r[1], m.find());
		r = http("POST", "/x/login", null, "auth=" + m.group(1) + "&pin=12345&puk=12345678901234");
		assertEquals("ack", r[1]);
		String cookie = ((String) r[2]).split(";")[0];
		r = http("GET", "/console/?" + URLKEY, cookie, null);
		assertTrue((String) r[1], ((String) r[1]).contains("/x/ui"));

		// a new I/O server with its address, port and an option, and a plain setting
		assertEquals("ack:page:ios_new", user(cookie, "ios.add", ""));
		assertEquals("ack:page:close", http("POST", "/x/submit?id=" + P + "ios.new", cookie,
				form(P + "ios.id", "srv1", P + "ios.type", "HWGXML"))[1]);
		JSONObject ui = new JSONObject((String) http("GET", "/x/ui", cookie, null)[1]);
		assertEquals(ui.toString(), "srv1", ui.optString(P + "ios.list.values"));
		assertEquals("ack", user(cookie, "ios.ip", "127.0.0.1"));
		assertEquals("ack", user(cookie, "ios.port", "8081"));
		assertEquals("ack:page:ios_option_new", user(cookie, "ios.option.add", ""));
		assertEquals("ack:page:close", http("POST", "/x/submit?id=" + P + "ios.option.new", cookie,
				form(P + "ios.option.id.select", "pollinterval", P + "ios.option.value.input", "2000", P + "ios.option.value.select", ""))[1]);
		assertEquals("ack", user(cookie, "HTTPServerThreads", "6"));
		assertEquals("ack:page:close", user(cookie, "save", ""));

		// raldabex.ini as written, loaded by the program's Configuration
		String ini = new String(Files.readAllBytes(new File(home, "raldabex.ini").toPath()), StandardCharsets.UTF_8);
		assertTrue(ini, ini.contains("ioServersType.srv1 = HWGXML"));
		Files.copy(new File(home, "raldabex.ini").toPath(), new File("raldabex.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(Configuration.load());
		assertEquals(1, Configuration.ioServersName.size());
		assertEquals("srv1", Configuration.ioServersName.get(0));
		assertEquals(2, (int) Configuration.ioServersType.get(0));
		assertEquals(new InetSocketAddress("127.0.0.1", 8081), Configuration.ioServersTCPAddress.get(0));
		assertEquals("pollinterval=2000", Configuration.ioServersOptions.get(0));
		assertEquals(6, Configuration.HTTPServerThreads);
		assertEquals(port, Configuration.HTTPServerPort);
		assertEquals(URLKEY, Configuration.URLKey);
	}


	private static String user(String cookie, String cmd, String param) throws Exception {
		Object[] r = http("GET", "/x/user?" + form("cmd", P + cmd, "param", param), cookie, null);
		assertNotNull(r[1]);
		return (String) r[1];
	}

	private static String form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return sb.toString();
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
