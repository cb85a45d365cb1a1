package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** The main loop's I/O server check (raldabex.ioServersCheck, run here every 50 ms) with a MYHOME server on a quiet OpenWebNet gateway. */
public class IoRestartTest {

	/**
	 * Set only for a non-null stream, so after a session closes this still holds the last one
	 * opened; the bus frame below is written to it.
	 */
	private static volatile OutputStream monitorSession;	// the gateway's side of the open monitor session
	private static volatile boolean monitorSessionOpen, overlap;
	private static volatile ioMonitor current;	// raldabex.ioMonitors[0] as the check left it

	@Test
	public void quietServerKeptAndRestartAfterTheOldMonitorEnded() throws Exception {
		// Port 0 takes a free port, which is then written into raldabex.ini.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// the gateway greets and acks every frame; a monitor session (*99*1##) stays quiet
		Device.openWebNet(server, new StringBuffer(), out -> {
			if (out != null) monitorSession = out;
			monitorSessionOpen = out != null;
		});
		try (java.io.FileWriter w = new java.io.FileWriter("raldabex.ini")) {
			w.write("ioServers = myh\nioServersType.myh = MYHOME\nioServersIP.myh = 127.0.0.1\nioServersPort.myh = " + server.getLocalPort() + "\n");
		}
		assertTrue(Configuration.load());
		Method start = raldabex.class.getDeclaredMethod("ioServersStart"), check = raldabex.class.getDeclaredMethod("ioServersCheck");
		Field monitors = raldabex.class.getDeclaredField("ioMonitors");
		start.setAccessible(true);
		check.setAccessible(true);
		monitors.setAccessible(true);
		start.invoke(null);
		ioMonitor old = ((ioMonitor[]) monitors.get(null))[0];
		// the main loop: a new monitor may only be there once the old one's thread has ended
		Thread loop = new Thread(() -> {
			try {
				while (true) {
					check.invoke(null);
					current = ((ioMonitor[]) monitors.get(null))[0];
					// Records any pass that saw a replacement monitor while the old monitor's
					// thread still ran; asserted false at the end.
					if (current != old && old.isAlive()) overlap = true;
					Thread.sleep(50);
				}
			} catch (Exception e) {
			}
		});
		loop.setDaemon(true);
		loop.start();
		Device.awaitIo("myh.connection", "online");
		Device.await(() -> monitorSessionOpen);

		// nothing on the bus: the heartbeat stays as it was, the server is kept
		old.heartbeat = 0;
		// About ten checks at 50 ms each.
		Thread.sleep(500);
		assertSame(old, current);
		assertTrue(old.isAlive() && !old.quit);

		// a restart while the old monitor waits in its read: the new one starts after the bus wakes the old one and it ends
		userBase.ioServersRestart("myh");
		Device.await(() -> old.quit);
		// After the restart delay the old monitor is still blocked in its read, so the check must
		// not have replaced it yet.
		Thread.sleep(12000);	// past the restart delay
		assertSame(old, current);
		// Any frame on the monitor session ends the old monitor's read.
		monitorSession.write("*1*1*11##".getBytes());
		Device.await(() -> current != old);
		Device.await(() -> monitorSessionOpen);
		Device.awaitIo("myh.connection", "online");
		Thread.sleep(500);
		assertEquals("online", SystemState.ioGet("myh.connection"));
		assertTrue(!overlap);
	}
}
