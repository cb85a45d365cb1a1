/*
 * Runs one program for the whole class from a home written in setup (raldabex.ini with the URL
 * key, the RIO password and a DUMMY and a SYSTEM I/O server, one user, an events script and a test
 * page), then checks it over HTTP. Every file must be written before program.start(), because the
 * child reads them when it starts; stop() ends the process and deletes the home. All tests share
 * this one instance, so state such as tst.boot from StartupEvent or $done is seen by each of them.
 * Login takes the page's auth key plus PIN and PUK, and the session cookie then carries each later
 * request.
 */
package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

	/**
	 * Must match the URLKey in raldabex.ini; the first test shows that any other key is answered
	 * with 403.
	 */
	private static final String URLKEY = "testurlkey1";
	/**
	 * Also RemoteServerPassword: rioget takes it as the last '*'-separated field of its query, and
	 * a wrong one gets 403.
	 */
	private static final String RIOPASSWORD = "riopass123";

	private static Program program;

	@BeforeClass
	public static void start() throws Exception {
		program = new Program();
		// ioServers names tst and sys, and each needs its own ioServersType line;
		// ioServersStartFromTheIni waits for both of them to start.
		program.write("raldabex.ini", "HTTPServerPort = " + program.port() + "\nHTTPServerThreads = 4\nSysLogServerPort = 0\n"
				+ "trustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\nRemoteServerPassword = " + RIOPASSWORD + "\n"
				+ "ioServers = tst, sys\nioServersType.tst = DUMMY\nioServersType.sys = SYSTEM\n");
		// user1's PIN, the 12345 that the login POST sends.
		program.write("access.ini", "user1 = 12345\n");
		// The USER rule sets $done on command go with 7; varEvent copies done into the UI
		// attribute done.value, which /x/ui returns. userCommand answers go with !page:done, seen
		// in the reply as ack:page:done. StartupEvent writes tst.boot = up, which rioGet checks.
		program.write("events.txt", "USERgo = 7 : $done = yes\n"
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
		program.write("www/test/index.html", "<html>test page</html>");
		program.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (program != null) program.stop();
	}

	@Test
	public void loginThenUserCommandFiresItsEvent() throws Exception {
		// Without a session a wrong URL key gets 403, and a user command gets 401.
		assertEquals(403, program.http("GET", "/test/?wrongurlkey", null, null)[0]);
		assertEquals(401, program.http("GET", "/x/user?cmd=go&param=7", null, null)[0]);

		// the page asks for PIN and PUK (first login) and hands an authentication key
		Object[] r = program.http("GET", "/test/?" + URLKEY, null, null);
		// With no cookie the page answers 401 and carries the login form, whose hidden auth value
		// (U plus hex digits) /x/login requires.
		assertEquals(401, r[0]);
		Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher(Program.text(r));
		assertTrue(Program.text(r), m.find());

		r = program.http("POST", "/x/login", null, "auth=" + m.group(1) + "&pin=12345&puk=12345678901234");
		assertEquals("ack", Program.text(r));
		String cookie = (String) r[2];
		assertNotNull(cookie);
		// Only name=value goes back; attributes after the first ';' are dropped.
		cookie = cookie.split(";")[0];

		r = program.http("GET", "/test/?" + URLKEY, cookie, null);
		assertEquals(200, r[0]);
		assertTrue(Program.text(r), Program.text(r).contains("test page"));

		// userCode's script replies, the USER rule sets $done, its varEvent sets the UI attribute
		r = program.http("GET", "/x/user?cmd=go&param=7", cookie, null);
		assertEquals("ack:page:done", Program.text(r));
		r = program.http("GET", "/x/ui", cookie, null);
		assertEquals(Program.text(r), "yes", new JSONObject(Program.text(r)).optString("done.value"));
	}

	@Test
	public void rioGetAnswersTheIOMap() throws Exception {
		assertEquals(403, program.http("GET", "/x/rioget?3*0*wrong", null, null)[0]);

		Object[] r = program.http("GET", "/x/rioget?3*0*" + RIOPASSWORD, null, null);
		assertEquals(200, r[0]);
		// read as RIO.processRemoteData does
		JSONObject state = (JSONObject) new JSONObject(Program.text(r)).get("hsycostate");
		assertTrue(state.getLong("timestamp") > 0);
		// Only proves topotime is there and numeric, since getLong throws otherwise.
		state.getLong("topotime");
		assertEquals("up", ((JSONObject) state.get("io")).getString("tst.boot"));
		assertNotNull(state.get("ui"));
	}


	@Test
	public void ioServersStartFromTheIni() throws Exception {
		// the main loop starts each configured I/O server, and the SYSTEM server's dispatcher
		Device.await(() -> program.console().contains("ioMonitor - started [tst]") && program.console().contains("ioCommandDispatcher - started [sys]"));
		// Polls rioget until sys.connection is online and sys.memory.used is present; a failed
		// request or parse counts as not yet.
		Device.await(() -> {
			try {
				JSONObject io = new JSONObject(Program.text(program.http("GET", "/x/rioget?3*0*" + RIOPASSWORD, null, null))).getJSONObject("hsycostate").getJSONObject("io");
				return io.optString("sys.connection").equals("online") && io.has("sys.memory.used");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
