/*
 * Writes a raldabex.ini with two I/O servers, srv of type DUMMY and hw of type HWGIO, loads it,
 * then drives SystemState through command routing, output dispatch, variables, per-session UI
 * state and program timers in one test. The steps share SystemState's static maps, so each
 * assertion depends on the calls made before it.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.FileWriter;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class SystemStateTest {

	@Test
	public void stateMaps() throws Exception {
		try (FileWriter w = new FileWriter("raldabex.ini")) {
			w.write("ioServers = srv, hw\nioServersType.srv = DUMMY\nioServersType.hw = HWGIO\n");
		}
		assertTrue(Configuration.load());

		// a command goes to the queue of its I/O server ...
		SystemState.ioSet("srv.x", "1");
		// Index 0 is srv because it comes first in ioServers; the queued command drops the server
		// prefix, so "srv.x" set to 1 is queued as "x=1".
		assertEquals("x=1", Configuration.ioQueueTx.elementAt(0).poll());
		// ... or, for an HWg I/O, becomes the requested output state that wakes its dispatcher
		SystemState.ioWrite("hw.o1", "0");
		// o1 now holds 0 and o2 holds 1 as current states; only o1 then gets a requested state.
		SystemState.ioWrite("hw.o2", "1");
		SystemState.ioSet("hw.o1", "1");
		assertEquals("1", SystemState.ioDispatchGet("hw.o1"));
		// o2 has no request, so it reports its current state of 1.
		assertEquals("1", SystemState.ioDispatchGet("hw.o2"));
		// Index 1 is hw, the second server; the wait times out after 5000 ms with false and
		// returns true only once ioDispatchRefresh(1) has been called.
		assertFalse(SystemState.ioDispatchWait(1, 5000));
		SystemState.ioDispatchRefresh(1);
		assertTrue(SystemState.ioDispatchWait(1, 5000));
		// The request for 1 leaves the current state of o1 at 0.
		assertEquals("0", SystemState.ioGet("hw.o1"));

		SystemState.varSet("My.Var", "on");
		// Variable names are matched without regard to case.
		assertEquals("on", SystemState.varGet("my.var"));

		// The call without a session id is seen in s1's state, while lamp.blink set for s1 alone
		// stays out of s2's; keys read back as "item.property".
		SystemState.uiSet("lamp", "color", "red");
		SystemState.uiSet("s1", "lamp", "blink", "true");
		JSONObject s1 = new JSONObject(SystemState.uiStateGet("s1"));
		JSONObject s2 = new JSONObject(SystemState.uiStateGet("s2"));
		assertEquals("red", s1.getString("lamp.color"));
		assertEquals("true", s1.getString("lamp.blink"));
		assertFalse(s2.has("lamp.blink"));
		// a plug-in's shared scope shows to every session
		SystemState.uiSet("__raldabex__p.scope!", "p.list", "values", "a,b");
		assertEquals("a,b", new JSONObject(SystemState.uiStateGet("s2")).getString("p.list.values"));
		// Clearing s1 removes its own keys.
		SystemState.uiClear("s1");
		assertFalse(new JSONObject(SystemState.uiStateGet("s1")).has("lamp.blink"));

		SystemState.programTimerSet("later", 60);
		SystemState.programTimerSet("soon", 1);
		assertNull(SystemState.programTimerDue());
		// 1100 ms passes the 1 s timer but not the 60 s one; due names come back upper-cased and
		// each one only once, so the next call is null again.
		Thread.sleep(1100);
		assertEquals(Arrays.asList("SOON"), Arrays.asList(SystemState.programTimerDue()));
		assertNull(SystemState.programTimerDue());
	}
}
