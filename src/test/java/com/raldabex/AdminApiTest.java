/*
 * Runs one program for the whole class, configured with a dummy I/O server, a per-minute counter
 * data logger and a script user command, and logs the administrator in once so every test shares
 * that cookie. Tests reach user management, the data logger chart and the network settings through
 * Program.http, whose result holds the status at index 0, the body at index 1 and a cookie string
 * at index 2. The network test starts a shell in private namespaces that execs a separate JVM
 * running NetworkRun. NetworkRun builds its own program from the same init and ini helpers and
 * reports through its output and exit code.
 */
package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The administrators' user management and network settings, and the data loggers' charts, over HTTP. */
public class AdminApiTest {

	/**
	 * Used in three places: in the ini, as the query that opens the login page, and in
	 * program.login.
	 */
	private static final String URLKEY = "testurlkey1";
	private static Program program;
	/**
	 * Session cookie of the administrator, set once in start and shared by every test.
	 */
	private static String admin;

	@BeforeClass
	public static void start() throws Exception {
		program = new Program();
		init(program);
		// The counter logger tst.meter reads from the DUMMY server tst, so values set through
		// /x/ioset feed its totals.
		program.write("raldabex.ini", ini(program) + "ioServers = tst\nioServersType.tst = DUMMY\n"
				+ "DataLoggers = tst.meter\nDataLoggers.tst.meter.Type = counter\nDataLoggers.tst.meter.Resolution = minute\n");
		// The script answers only the command userdatalogger:ext, echoing its param inside a JSON
		// object; every other command gets null.
		program.write("events.txt", "function userCommand(session, userid, name, param) {\n"
				+ "  if (name == 'userdatalogger:ext') return '{\"ext\":\"' + param + '\"}';\n"
				+ "  return null;\n"
				+ "}\n");
		// All files must be written before start, because the program reads them when it starts.
		program.start();
		admin = program.login(URLKEY);
	}

	@AfterClass
	public static void stop() throws Exception {
		// program stays null if its constructor threw, so stop skips it.
		if (program != null) program.stop();
	}

	/** An administrator, a page with index.hsm (a project of the users' dirs) and the jar of a home. */
	private static void init(Program p) throws Exception {
		p.write("access.ini", "*admin = 12345\n");
		p.write("www/test/index.hsm", "<html>test page</html>");
		// Writes an empty zip archive as raldabex.jar in the program's home.
		new ZipOutputStream(new FileOutputStream(new File(p.home, "raldabex.jar"))).close();
	}

	private static String ini(Program p) {
		// Holds no I/O server lines, so NetworkRun can use it as it is and the main program
		// appends its own.
		return "HTTPServerPort = " + p.port() + "\nHTTPServerThreads = 4\nSysLogServerPort = 0\ntrustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\n";
	}

	private static String get(Program p, String path, String cookie) throws Exception {
		return Program.text(p.http("GET", path, cookie, null));
	}

	@Test
	public void administratorCreatesAUserThatLogsInUntilDeleted() throws Exception {
		JSONObject users = new JSONObject(get(program, "/x/users", admin));
		assertEquals("test", users.getJSONArray("dirs").getString(0));
		assertEquals(1, users.getJSONObject("users").getJSONArray("admin").getInt(0));

		String guest = "id=guest1&pin=54321&puk=11112222333344&enabled=1&page=test";
		assertEquals("ack", Program.text(program.http("POST", "/x/users/new", admin, guest)));
		assertEquals("dupname", Program.text(program.http("POST", "/x/users/new", admin, guest)));
		assertEquals("ack", get(program, "/x/users/puk?id=guest1&oldpuk=11112222333344&newpuk=99998888777766", admin));

		// the new user logs in with its PIN and new PUK, and is refused the administrators' calls
		String cookie = login(program, "54321", "99998888777766");
		assertEquals("ack", Program.text(program.http("POST", "/x/user?cmd=hello", cookie, null)));
		assertEquals(403, program.http("GET", "/x/users", cookie, null)[0]);
		assertEquals(403, program.http("GET", "/x/users/delete?id=admin", cookie, null)[0]);
		assertEquals(403, program.http("GET", "/x/network", cookie, null)[0]);

		assertEquals("ack", get(program, "/x/users/delete?id=guest1", admin));
		assertEquals(401, program.http("POST", "/x/user?cmd=hello", cookie, null)[0]);
		assertFalse(new JSONObject(get(program, "/x/users", admin)).getJSONObject("users").has("guest1"));
	}

	/** Logs in through the page with PIN and PUK; returns the session cookie. */
	private static String login(Program p, String pin, String puk) throws Exception {
		// The page is fetched without a cookie, and its hidden auth field carries a U followed by
		// hex digits that must go with the PIN and PUK.
		Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher(get(p, "/test/?" + URLKEY, null));
		assertTrue(m.find());
		Object[] r = p.http("POST", "/x/login", null, "auth=" + m.group(1) + "&pin=" + pin + "&puk=" + puk);
		assertEquals("ack", Program.text(r));
		// Keeps only the name=value part before the first ';' for use as the cookie.
		return ((String) r[2]).split(";")[0];
	}

	@Test
	public void dataLoggerChartOfTheValuesFed() throws Exception {
		// The counter total is the rise between the two values: 112.5 minus 100 gives the 12.5
		// polled for below.
		assertEquals("ack", get(program, "/x/ioset?name=tst.meter&value=100", admin));
		assertEquals("ack", get(program, "/x/ioset?name=tst.meter&value=112.5", admin));
		Device.await(() -> {
			try {
				JSONObject o = new JSONObject(get(program, "/x/datalogger?tst.meter*0*1*1", admin));
				return o.getJSONObject("datalogger").getJSONObject("year").getJSONObject("present").getDouble("total") == 12.5;
			} catch (Exception e) {
				return false;
			}
		});
		// an id that is no data logger asks the user command userdatalogger:<id>
		assertEquals("{\"ext\":\"0;1;1\"}", get(program, "/x/datalogger?ext*0*1*1", admin));
		assertEquals(401, program.http("GET", "/x/datalogger?tst.meter*0*1*1", null, null)[0]);
	}

	/**
	 * The write replaces /etc/network/interfaces and /etc/resolv.conf and restarts the network: it runs only in private user,
	 * mount and network namespaces where /etc is an overlay whose changes land in the test's folder. Where these can't be
	 * made, only the read runs, on this host's files.
	 */
	@Test
	public void networkSettingsWrittenThenConfirmedOrRolledBack() throws Exception {
		File dir = Files.createTempDirectory("network").toFile(), out = new File(dir, "out.txt");
		// The script overlays /etc with an upper dir in the test folder and writes known
		// interfaces and resolv.conf values. It prints a marker and only then execs the JVM, so a
		// missing marker means the namespaces failed.
		ProcessBuilder pb = Program.unshare("-rmn", "set -e; mkdir up work\n"
				+ "mount -t overlay overlay -o lowerdir=/etc,upperdir=$PWD/up,workdir=$PWD/work /etc; mount -t tmpfs none /run\n"
				+ "mkdir -p /etc/network; rm -f /etc/resolv.conf; printf 'nameserver 10.1.0.1\\n' > /etc/resolv.conf\n"
				+ "printf 'auto lo eth0\\niface lo inet loopback\\n\\niface eth0 inet static\\naddress 10.1.0.5\\nnetmask 255.255.255.0\\ngateway 10.1.0.1\\n'"
				+ " > /etc/network/interfaces\nip link set lo up; echo namespace ready\n"
				+ "exec \"$JAVA\" -cp \"$CP\" com.raldabex.AdminApiTest\\$NetworkRun");
		try {
			Process p = pb.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
			// Kills the child after 120 s so exitValue below cannot block.
			if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
			String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			if (!log.contains("namespace ready")) {
				// Fallback on the host: the read answers 200 where the host's interfaces file is
				// readable, otherwise 404.
				assertEquals(new File("/etc/network/interfaces").canRead() ? 200 : 404, program.http("GET", "/x/network", admin, null)[0]);
				return;
			}
			assertEquals(log, 0, p.exitValue());
			assertTrue(log, log.contains("network: confirmed, rolled back"));
		} finally {
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				// Reverse order deletes each file before the folder that holds it.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** In the namespaces: the program, its administrator and the network settings. */
	public static class NetworkRun {
		/**
		 * Runs in its own JVM inside the namespaces; the exit code and the printed marker are all
		 * the parent test checks.
		 */
		public static void main(String[] a) {
			Program p = null;
			try {
				p = new Program();
				init(p);
				p.write("raldabex.ini", ini(p));
				p.start();
				String cookie = p.login(URLKEY);
				JSONObject o = new JSONObject(get(p, "/x/network", cookie));
				assertEquals(o.toString(), "10.1.0.5", o.getJSONArray("address").getString(0));
				assertEquals(o.toString(), "10.1.0.1", o.getJSONArray("dns").getString(0));

				// a write, confirmed by the administrator's next access (6 s after the write)
				String w = "address=10.2.0.7&mask=255.255.0.0&router=10.2.0.1&dns=10.2.0.53&dns=10.2.0.54";
				assertEquals("ack", Program.text(p.http("POST", "/x/network", cookie, w)));
				String interfaces = Files.readString(Path.of("/etc/network/interfaces"));
				assertTrue(interfaces, interfaces.contains("iface eth0 inet static\naddress 10.2.0.7\nnetmask 255.255.0.0\ngateway 10.2.0.1\n"));
				assertTrue(Files.readString(Path.of("/etc/resolv.conf")).contains("nameserver 10.2.0.53\nnameserver 10.2.0.54\n"));
				File rollback = new File(p.home, ".netrollbackdata");
				// Backdating the rollback file by 10 s puts the next access past the 6 s
				// confirmation point, so that access confirms the write and removes the file.
				assertTrue(rollback.setLastModified(System.currentTimeMillis() - 10000));
				o = new JSONObject(get(p, "/x/network", cookie));
				assertEquals(o.toString(), "true", o.getString("rollback"));
				assertEquals(o.toString(), "10.2.0.7", o.getJSONArray("address").getString(0));
				assertFalse(rollback.exists());

				// a write that no access confirms: 300 s later the main loop writes the saved settings back
				assertEquals("ack", Program.text(p.http("POST", "/x/network", cookie, "address=10.3.0.9&mask=255.255.255.0")));
				assertTrue(Files.readString(Path.of("/etc/network/interfaces")).contains("address 10.3.0.9\n"));
				// 301 s exceeds the 300 s limit, so the main loop restores the settings saved
				// before this write, which are the confirmed ones in interfaces.
				assertTrue(rollback.setLastModified(System.currentTimeMillis() - 301000));
				Device.await(() -> !rollback.exists());
				assertEquals(interfaces, Files.readString(Path.of("/etc/network/interfaces")));
				assertTrue(p.console(), p.console().contains("NETWORK CONFIGURATION UPDATE NOT CONFIRMED - ROLLBACK"));
				System.out.println("network: confirmed, rolled back");
				p.stop();
				System.exit(0);
			} catch (Throwable e) {
				// Goes to stdout, which the parent redirects to out.txt and shows in its assertion
				// messages.
				e.printStackTrace(System.out);
				if (p != null) System.out.println(p.console());
				System.exit(1);
			}
		}
	}
}
