package com.raldabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduler's timers and calendar, the web audio queue, the keypads' reply and high availability, through the program. */
public class CoreJoinsTest {

	/**
	 * ISO-8859-1 keeps each char at one byte, \0 included, so the served bytes can be compared
	 * exactly.
	 */
	private static final byte[] WAV = "RIFF\0\0\0\0WAVEfmt chime".getBytes(StandardCharsets.ISO_8859_1);

	private static Program program;
	private static Device paradox;
	private static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		paradox = new Device(null);
		program = new Program();
		program.write("raldabex.ini", "HTTPServerPort = " + program.port() + "\nHTTPServerThreads = 4\nSysLogServerPort = 0\n"
				+ "trustedNet = 127.0.0.1\nURLKey = corejoins1\n"
				+ "ioServers = par\nioServersType.par = PARADOX\nioServersIP.par = 127.0.0.1\nioServersPort.par = " + paradox.port() + "\n");
		program.write("access.ini", "user1 = 12345\n");
		// The deny for timer heat is listed before the line that allows everything. The test
		// expects heat refused and light allowed.
		program.write("acl.ini", "deny; *; *; timer; heat\nallow; *; *; *; *\n");
		program.write("scheduler.ini", "heat;Heating;false;*;*;*;*;*;0;0;false;true\nlight;Lights;false;*;*;*;*;*;0;0;false;true\n");
		// TIMERheat sets heat to on, and varEvent copies each variable change to its UI value,
		// which the test polls as heat.value.
		program.write("events.txt", "TIMERheat : $heat = on\n"
				+ "function varEvent(name, value) { uiSet(name, 'value', value); }\n"
				+ "function userCommand(session, userid, name, param) {\n"
				+ "  if (name == 'play') Java.type('com.raldabex.AudioServer').file('web', 'chime.wav');\n"
				+ "  return null;\n"
				+ "}\n");
		program.write("chime.wav", WAV);
		program.write("www/test/index.html", "<html>test page</html>");
		program.start();
		cookie = program.login("corejoins1");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (program != null) program.stop();
		if (paradox != null) paradox.close();
	}

	private static JSONObject ui() throws Exception {
		return new JSONObject(Program.text(program.http("GET", "/x/ui", cookie, null)));
	}

	/** A scheduler.ini timer with no UserTimerEvent handler fires its TIMER rule at the minute; the calendar is read and written. */
	@Test(timeout = 120000)
	public void schedulerTimerFiresAndItsCalendarIsReadAndWritten() throws Exception {
		while (!"on".equals(ui().optString("heat.value"))) Thread.sleep(500);

		// ts=0 asks for the whole calendar. calendarts is passed back in each schedulerset
		// request.
		JSONObject cal = new JSONObject(Program.text(program.http("GET", "/x/scheduler?ts=0", cookie, null)));
		JSONArray lines = cal.getJSONArray("calendar");
		assertEquals(cal.toString(), "heat", lines.getJSONArray(0).getString(0));
		assertEquals(cal.toString(), "on", lines.getJSONArray(0).getString(1));
		long ts = cal.getLong("calendarts");

		// acl.ini denies the timer heat, allows the others
		Object[] r = program.http("GET", "/x/schedulerset?q=" + ts + ",delete,1,heat", cookie, null);
		assertEquals(403, r[0]);
		// The number is the line's position counted from 1: 1 is heat, 2 is light.
		assertEquals("ack", Program.text(program.http("GET", "/x/schedulerset?q=" + ts + ",delete,2,light", cookie, null)));
		cal = new JSONObject(Program.text(program.http("GET", "/x/scheduler?ts=0", cookie, null)));
		assertEquals(cal.toString(), 1, cal.getJSONArray("calendar").length());
		// The deletion is written back to scheduler.ini, leaving only the heat line.
		assertEquals("heat;Heating;false;*;*;*;*;*;0;0;false;true\n",
				new String(Files.readAllBytes(new File(program.home, "scheduler.ini").toPath()), StandardCharsets.UTF_8));
	}

	/** Audio queued for "web" shows in the session's UI state and its file is served to the session. */
	@Test
	public void webAudioQueueReachesTheSession() throws Exception {
		// userCommand play queues chime.wav for web through AudioServer.
		assertEquals("ack", Program.text(program.http("GET", "/x/user?cmd=play&param=", cookie, null)));
		Device.await(() -> {
			try {
				return ui().has("webaudio.queue");
			} catch (Exception e) {
				return false;
			}
		});
		// The id is the part after '@' in the first queue entry.
		String id = ui().getString("webaudio.queue").split(",")[0].split("@")[1];
		// Without a cookie the file is refused.
		assertEquals(401, program.http("GET", "/x/audio/" + id + "/file.wav", null, null)[0]);
		Object[] r = program.http("GET", "/x/audio/" + id + "/file.wav", cookie, null);
		assertEquals(200, r[0]);
		assertArrayEquals(WAV, (byte[]) r[1]);
	}

	/** A Paradox keypad command answers "ack" (its "!ack" reply). */
	@Test
	public void keypadAnswersAck() throws Exception {
		assertEquals("ack", Program.text(program.http("GET", "/x/user?cmd=par&param=stay", cookie, null)));
		assertEquals("stay", ui().optString("parmode.value"));
	}

	/**
	 * High availability between two programs in two private network namespaces joined by a veth pair (they share the
	 * fixed HA ports; skipped where these can't be made), reached with curl from the master's namespace: the slave steps
	 * down when it hears the master (haActiveEvent); after a login on the master it holds the master's access.ini,
	 * scheduler.ini, wiring list and session key, and a kept variable set on the master; once the master is killed it
	 * accepts the master's key, and the variable stays across its restart.
	 */
	@Test
	public void haSlaveTakesTheMastersFilesKeysAndVariables() throws Exception {
		// This needs unprivileged user and network namespaces, and is skipped where they can't be
		// made.
		Assume.assumeTrue(Program.canMakeNamespaces());
		File dir = Files.createTempDirectory("ha").toFile(), master = new File(dir, "master"), slave = new File(dir, "slave");
		// Both programs use port 8080 and the same ini except for haMode, and the separate
		// namespaces keep them apart.
		String ini = "HTTPServerPort = 8080\nSysLogServerPort = 1514\ntrustedNet = 127.0.0.1\nRemoteServerPassword = hapass123\n"
				+ "URLKey = hakey12345\nhaClientSessionsFailover = true\n"
				+ "haMasterIP = 10.77.0.1\nhaSlaveIP = 10.77.0.2\nhaTimeoutMillis = 2000\nhaMode = ";
		write(new File(master, "raldabex.ini"), ini + "master\n");
		write(new File(master, "access.ini"), "user1 = 12345\n");
		write(new File(master, "scheduler.ini"), "heat;Heating;false;*;*;*;*;*;0;0;false;true\n");
		write(new File(master, "www/test/index.html"), "<html>test page</html>");
		write(new File(slave, "raldabex.ini"), ini + "slave\n");
		// The slave's own access.ini, which the master's must replace.
		write(new File(slave, "access.ini"), "old = 99999\n");
		write(new File(slave, "events.txt"), "function haActiveEvent(active) { messageLog('haActiveEvent ' + active); }\n"
				+ "function userCommand(session, userid, name, param) { return varGet(param); }\n");
		String run = "\"$JAVA\" -cp \"$CP\" com.raldabex.raldabex > console.txt 2>&1";
		// The slave runs twice, and its second run is the restart after the kill. The master runs
		// in the background while sleep keeps its namespace alive.
		ProcessBuilder pb = Program.twoNamespaces("cd slave; " + run + "; exec " + run, "cd master; " + run + " & exec sleep 600");
		Process p = pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		File log = new File(slave, "logs/message.log");
		String get = "http://10.77.0.2:8080/x/user?cmd=get&param=note!";
		try {
			// read gives "" until the log exists, so the wait polls through the program's start.
			Device.await(() -> read(log).contains("haActiveEvent false"));
			// Written on the master after the slave has stepped down, so only synchronisation can
			// bring it to the slave.
			write(new File(master, "wiring/whitelist.in.txt"), "srv.lamp\n");
			Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher(curl(p, "http://127.0.0.1:8080/test/?hakey12345"));
			assertTrue(m.find());
			// -D - puts the response headers into the output, where the session's key= is found.
			m = Pattern.compile("key=([0-9a-f]+)").matcher(curl(p, "-D", "-", "-d", "auth=" + m.group(1) + "&pin=12345&puk=12345678901234",
					"http://127.0.0.1:8080/x/login"));
			assertTrue(m.find());
			String cookie = "Cookie: key=" + m.group(1);
			Device.await(() -> Stream.of("access.ini", "scheduler.ini", "wiring/whitelist.in.txt")
					.allMatch(name -> read(new File(master, name)).equals(read(new File(slave, name)))));
			assertTrue(curl(p, "-H", cookie, "http://127.0.0.1:8080/x/varset?name=note!&value=hello").startsWith("ack"));
			Device.await(() -> curl(p, "-H", cookie, get).equals("ack:hello\n200"));
			// The java processes that are direct children of p are stopped first. The slave must
			// then take over and log haActiveEvent true.
			p.children().filter(c -> c.info().command().orElse("").endsWith("java")).forEach(ProcessHandle::destroy);
			Device.await(() -> read(log).contains("haActiveEvent true"));
			assertEquals("ack:hello\n200", curl(p, "-H", cookie, get));
			// Every java descendant is stopped and awaited. The slave's script then starts it
			// again, and the variable must still be there.
			for (ProcessHandle c : p.descendants().filter(c -> c.info().command().orElse("").endsWith("java")).toArray(ProcessHandle[]::new)) {
				c.destroy();
				c.onExit().get();
			}
			Device.await(() -> curl(p, "-H", cookie, get).equals("ack:hello\n200"));
		} catch (AssertionError e) {
			// The slave's logs and the shell output are joined into the failure message.
			throw new AssertionError(read(log) + read(new File(slave, "logs/error.log")) + read(new File(dir, "out.txt")), e);
		} finally {
			// Two passes are needed, since a killed slave run can start its second run, which the
			// next pass stops.
			for (int i = 0; i < 2; i++) {
				p.descendants().forEach(ProcessHandle::destroy);
				Thread.sleep(500);
			}
			p.destroy();
			p.waitFor();
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** curl in the namespace of process p: the body (or headers and body), a new line and the status code. */
	private static String curl(Process p, String... args) {
		// nsenter joins the user and network namespaces of p. -w appends a new line and the status
		// code after the body.
		List<String> c = new ArrayList<String>(Arrays.asList("nsenter", "-t", "" + p.pid(), "-U", "-n", "--preserve-credentials",
				"curl", "-s", "-w", "\n%{http_code}"));
		c.addAll(Arrays.asList(args));
		try {
			return new String(new ProcessBuilder(c).start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A failure gives "", which an await treats as not yet.
			return "";
		}
	}

	private static void write(File f, String text) throws Exception {
		// Parent folders such as www/test and wiring are made first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
