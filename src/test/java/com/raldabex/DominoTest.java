package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Domino and Contatto (the gateways' protocol being unknown: the TCP link only) started from raldabex.ini against stand-in gateways. */
public class DominoTest {

	/**
	 * Reads the whole file on each poll; a missing or unreadable file counts as not yet logged.
	 */
	static void awaitLog(String text) throws Exception {
		Device.await(() -> {
			try {
				return new String(Files.readAllBytes(Paths.get("logs", "error.log"))).contains(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void linkAndCommandsNotSent() throws Exception {
		// Deleted first, so a line from an earlier run cannot satisfy awaitLog.
		Files.deleteIfExists(Paths.get("logs", "error.log"));
		try (Device dfcp = new Device(null); Device mcp = new Device(null)) {
			Device.start("ioServers = dom, con\n"
					+ "ioServersType.dom = DOMINO\nioServersIP.dom = 127.0.0.1\nioServersPort.dom = " + dfcp.port() + "\n"
					+ "ioServersType.con = CONTATTO\nioServersIP.con = 127.0.0.1\nioServersPort.con = " + mcp.port() + "\n");
			Device.awaitIo("dom.connection", "online");
			Device.awaitIo("con.connection", "online");

			// a command is logged as not sent and gives the point no state
			SystemState.ioSet("dom.o5.1", "1");
			awaitLog("[dom] - command o5.1=1 not sent");
			// Null means the command gave the point no state at all.
			assertNull(SystemState.ioGet("dom.o5.1"));

			// a user command from the web UI reaches the Contatto server through its keypad, and is not sent either
			assertEquals("", PluginsWrapper.interceptUserKeys(null, "user", "con", "o2.3.off", null));
			awaitLog("[con] - command o2.3=off not sent");
			assertNull(SystemState.ioGet("con.o2.3"));

			// the gateway drops the link: the server goes offline
			mcp.close();
			Device.awaitIo("con.connection", "offline");
			// Only the server whose link dropped goes offline.
			assertEquals("online", SystemState.ioGet("dom.connection"));
		}
	}
}
