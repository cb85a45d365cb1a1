/*
 * Starts the program in a temporary home, logs into its web console and drives the settings editor
 * over HTTP: it adds an I/O server with an address, port and option, changes one plain setting,
 * then saves. The saved raldabex.ini is loaded by Configuration, so the test checks both the
 * written text and what the program reads back, including settings left untouched.
 */
package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings editor (plugins.manager_settings) in the program: started in a temporary home with
 * plugins/manager_settings/ (the shipped settings.json), driven over HTTP, its raldabex.ini read back by Configuration.
 */
public class ManagerSettingsTest {

	/**
	 * Written into raldabex.ini, used as the console URL's query, and compared with
	 * Configuration.URLKey at the end.
	 */
	private static final String URLKEY = "testurlkey1";
	/**
	 * Prefix of the editor's control ids; it goes before every command and form field name.
	 */
	private static final String P = "__raldabex__stng.";

	private static Program program;

	@BeforeClass
	public static void start() throws Exception {
		program = new Program();
		// HTTPServerThreads starts at 4, so the later change to 6 can be seen after the reload.
		program.write("raldabex.ini", "HTTPServerPort = " + program.port() + "\nHTTPServerThreads = 4\nSysLogServerPort = 0\n"
				+ "trustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\n");
		// The PIN 12345 here is the one posted in the login form below.
		program.write("access.ini", "*admin = 12345\n");
		File settings = new File(System.getProperty("basedir", "../.."), "home/plugins/manager_settings/settings.json");
		new File(program.home, "plugins/manager_settings").mkdirs();
		Files.copy(settings.toPath(), new File(program.home, "plugins/manager_settings/settings.json").toPath());
		program.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (program != null) program.stop();
	}

	@Test
	public void addsAnIOServerThatConfigurationLoads() throws Exception {
		assertTrue(program.console(), program.console().contains("userCode - plug-in loaded: plugins.manager_settings.Settings"));

		// login: the page's form hands the authentication key, the first login sets the PUK
		Object[] r = program.http("GET", "/console/?" + URLKEY, null, null);
		assertEquals(401, r[0]);
		// The 401 page carries a hidden auth field, U followed by hex digits, which is posted back
		// with the PIN and a new PUK.
		Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher(Program.text(r));
		assertTrue(Program.text(r), m.find());
		r = program.http("POST", "/x/login", null, "auth=" + m.group(1) + "&pin=12345&puk=12345678901234");
		assertEquals("ack", Program.text(r));
		// Only the name=value part of r[2], before its first semicolon, is sent back as the
		// cookie.
		String cookie = ((String) r[2]).split(";")[0];
		r = program.http("GET", "/console/?" + URLKEY, cookie, null);
		assertTrue(Program.text(r), Program.text(r).contains("/x/ui"));

		// a new I/O server with its address, port and an option, and a plain setting
		assertEquals("ack:page:ios_new", user(cookie, "ios.add", ""));
		// ios.add opened the ios_new dialog; submitting an id and type closes it and lists srv1.
		assertEquals("ack:page:close", Program.text(program.http("POST", "/x/submit?id=" + P + "ios.new", cookie,
				form(P + "ios.id", "srv1", P + "ios.type", "HWGXML"))));
		JSONObject ui = new JSONObject(Program.text(program.http("GET", "/x/ui", cookie, null)));
		assertEquals(ui.toString(), "srv1", ui.optString(P + "ios.list.values"));
		assertEquals("ack", user(cookie, "ios.ip", "127.0.0.1"));
		assertEquals("ack", user(cookie, "ios.port", "8081"));
		assertEquals("ack:page:ios_option_new", user(cookie, "ios.option.add", ""));
		assertEquals("ack:page:close", Program.text(program.http("POST", "/x/submit?id=" + P + "ios.option.new", cookie,
				form(P + "ios.option.id.select", "pollinterval", P + "ios.option.value.input", "2000", P + "ios.option.value.select", ""))));
		assertEquals("ack", user(cookie, "HTTPServerThreads", "6"));
		assertEquals("ack:page:close", user(cookie, "save", ""));

		// raldabex.ini as written, loaded by the program's Configuration
		String ini = new String(Files.readAllBytes(new File(program.home, "raldabex.ini").toPath()), StandardCharsets.UTF_8);
		assertTrue(ini, ini.contains("ioServersType.srv1 = HWGXML"));
		// Copied into the working directory, where Configuration.load then reads it.
		Files.copy(new File(program.home, "raldabex.ini").toPath(), new File("raldabex.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(Configuration.load());
		assertEquals(1, Configuration.ioServersName.size());
		assertEquals("srv1", Configuration.ioServersName.get(0));
		assertEquals(2, (int) Configuration.ioServersType.get(0));
		assertEquals(new InetSocketAddress("127.0.0.1", 8081), Configuration.ioServersTCPAddress.get(0));
		assertEquals("pollinterval=2000", Configuration.ioServersOptions.get(0));
		assertEquals(6, Configuration.HTTPServerThreads);
		// Port and URL key were never edited, so these show that saving keeps them.
		assertEquals(program.port(), Configuration.HTTPServerPort);
		assertEquals(URLKEY, Configuration.URLKey);
	}


	private static String user(String cookie, String cmd, String param) throws Exception {
		Object[] r = program.http("GET", "/x/user?" + form("cmd", P + cmd, "param", param), cookie, null);
		assertNotNull(r[1]);
		return Program.text(r);
	}

	/**
	 * Takes alternating names and values, URL-encodes each and joins the pairs with &; form("cmd",
	 * "a b") gives cmd=a+b, and an odd count ends in an index exception.
	 */
	private static String form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return sb.toString();
	}
}
