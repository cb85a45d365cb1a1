package com.raldabex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Domino and Contatto (one plain I/O server, the gateways' protocol being unknown) started from raldabex.ini against stand-in gateways. */
public class DominoTest {

	@Test
	public void linkCommandsAndKeypad() throws Exception {
		try (Device dfcp = new Device(null); Device mcp = new Device(null)) {
			Device.start("ioServers = dom, con\n"
					+ "ioServersType.dom = DOMINO\nioServersIP.dom = 127.0.0.1\nioServersPort.dom = " + dfcp.port() + "\n"
					+ "ioServersType.con = CONTATTO\nioServersIP.con = 127.0.0.1\nioServersPort.con = " + mcp.port() + "\n");
			Device.awaitIo("dom.connection", "online");
			Device.awaitIo("con.connection", "online");

			// a command (an ioset, or a DMX level over the bus) gives the point its state
			SystemState.ioSet("dom.o5.1", "1");
			SystemState.ioSet("dom.o7.#3", "128");
			Device.awaitIo("dom.o5.1", "1");
			Device.awaitIo("dom.o7.#3", "128");

			// a user command from the web UI reaches the Contatto server through its keypad
			assertEquals("", PluginsWrapper.interceptUserKeys(null, "user", "con", "o2.3.off", null));
			Device.awaitIo("con.o2.3", "off");

			// the gateway drops the link: the server goes offline
			mcp.close();
			Device.awaitIo("con.connection", "offline");
			assertEquals("online", SystemState.ioGet("dom.connection"));
		}
	}
}
