package com.raldabex;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// Axis audio decoder that AudioServer plays on (POST /axis-cgi/audio/transmit.cgi with this server's address, user, password):
// the I/O server only tells whether the decoder answers on its address at the start (connection); it has no other points nor commands.
class AxisDecoder {

	/**
	 * The decoder is probed once, at start. After that the loop only keeps the heartbeat fresh and
	 * drops any queued commands, so the connection point never changes while the monitor runs.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		String serverName = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		try { userCode.IOStartupEvent(ioIndex); }
		catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		try {
			try (Socket s = new Socket()) {
				// The connect waits at most 6000 ms. The socket closes as soon as it answers. A
				// failure skips the online state and goes straight to the quit steps.
				s.connect(Configuration.ioServersTCPAddress.elementAt(ioIndex), 6000);
			}
			SystemState.ioServersInitializedSet(ioIndex, true);
			SystemState.ioWrite(serverName + ".connection", "online");
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				// The one-second poll refreshes the heartbeat about every second and notices quit
				// within a second. It also drains the queue so it cannot fill up.
				String cmd = ioqtx.poll(1, TimeUnit.SECONDS);
				if (cmd != null) raldabex.errorLog("ioMonitor [" + serverName + "] - command " + cmd + " not sent - the decoder takes no commands");
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
		}
		// Initialized is cleared before the connection is written offline, on both the quit path
		// and the exception path.
		me.quit = true;
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}
}
