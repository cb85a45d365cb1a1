package com.raldabex;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// ISMG: nothing in the code shows what device this is or its protocol, so this is a plain I/O server with no device link:
// a command is logged as not sent, and no point takes a state.
class ISMG {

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

		// Marked initialized at once, since there is no link to wait for.
		SystemState.ioServersInitializedSet(ioIndex, true);
		try {
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				// The 1 s poll keeps the heartbeat fresh; each command is logged and dropped.
				String cmd = ioqtx.poll(1, TimeUnit.SECONDS);
				if (cmd != null) raldabex.errorLog("ioMonitor [" + serverName + "] - command " + cmd + " not sent - the device protocol is not available");
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
		}
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
	}
}
