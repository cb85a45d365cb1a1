/*
 * Runs the rule engine against an events.txt written once for the class, with one DUMMY server srv
 * at index 0. The file mixes trigger : actions rules with script functions that the engine calls.
 * IOEvent stores each written value under js. plus the point's name, and userCommand answers ping
 * by setting pong.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventsTest {

	private static final String EVENTS =
		"# rules\n" +
		"srv.lamp = 1 : $lamp = on\n" +
		"srv.lamp = 1 AND NOT ($mode = away) : $welcome = yes\n" +
		"USERgo = now : $go = done, srv.out = 1\n" +
		"$go = done : USER ping = 5\n" +
		"\n" +
		"function IOEvent(name, value) {\n" +
		"  varSet('js.' + name, value); // {\n" +
		"}\n" +
		"function userCommand(session, userid, cmd, param) {\n" +
		"  if (cmd == 'ping') varSet('pong', param);\n" +
		"  return null;\n" +
		"}\n";

	@BeforeClass
	public static void setUp() throws Exception {
		try (FileWriter w = new FileWriter("raldabex.ini")) {
			w.write("ioServers = srv\nioServersType.srv = DUMMY\n");
		}
		assertTrue(Configuration.load());
		try (FileWriter w = new FileWriter("events.txt")) {
			w.write(EVENTS);
		}
		events.eventsFileCheckLoad();
	}

	@Test
	public void ioRulesAndScript() {
		SystemState.varSet("mode", "home");
		// The rules run within the write: both srv.lamp rules and IOEvent have acted by the time
		// it returns.
		SystemState.ioWrite("srv.lamp", "1");
		assertEquals("on", SystemState.varGet("lamp"));
		assertEquals("yes", SystemState.varGet("welcome"));
		assertEquals("1", SystemState.varGet("js.srv.lamp"));

		// NOT branch: no welcome when away
		SystemState.varSet("welcome", "no");
		SystemState.varSet("mode", "away");
		SystemState.ioWrite("srv.lamp", "0");
		SystemState.ioWrite("srv.lamp", "1");
		assertEquals("no", SystemState.varGet("welcome"));

		// a rule does not fire on a key absent from its trigger, even when the trigger holds
		assertEquals(0, events.eventsExec("srv.other", 0, 0, "1"));
	}

	@Test
	public void userRuleSetsIoAndSendsUserCommand() {
		// Clears server 0's transmit queue so the poll below sees only what this rule queues.
		Configuration.ioQueueTx.elementAt(0).clear();
		// The value later does not match now, so no rule fires, the count is 0 and $go stays
		// unset.
		assertEquals(0, events.eventsExec("USERgo", 0, 0, "later"));
		assertNull(SystemState.varGet("go"));

		assertEquals(1, events.eventsExec("USERgo", 0, 0, "now"));
		assertEquals("done", SystemState.varGet("go"));
		// The action srv.out = 1 is queued for server 0 without the server prefix.
		assertEquals("out=1", Configuration.ioQueueTx.elementAt(0).poll());
		// $go rule -> USER ping = 5 -> userCode.userCommand -> script userCommand
		assertEquals("5", SystemState.varGet("pong"));
	}

	@Test
	public void userCommandReachesPlugin() {
		// The folder lets pluginsLoad find wiringeditor; a command that no plug-in claims returns
		// null.
		new File("plugins/wiringeditor").mkdirs();
		userCode.pluginsLoad();
		userCode.StartupEvent();
		assertEquals("!page:input.add", userCode.userCommand("s1", "admin", "__raldabex__wrng.input.add", ""));
		assertNull(userCode.userCommand("s1", "admin", "unknown", ""));
	}
}
