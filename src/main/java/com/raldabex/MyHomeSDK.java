package com.raldabex;

import java.util.concurrent.atomic.AtomicBoolean;

// MyHome SDK gateway: nothing in the code shows a protocol of its own, so it is MyHome's OpenWebNet I/O server, with MyHome's
// command dispatcher run beside the monitor (the program starts no dispatcher for type 48); keypad is MyHome's
class MyHomeSDK extends MyHome {

	@Override
	void monitor(int ioIndex, ioMonitor me) {
		final ioCommandDispatcher disp = new ioCommandDispatcher(ioIndex);
		final AtomicBoolean done = new AtomicBoolean(false);
		Thread t = new Thread(() -> {
			try {
				while (!me.dispatcher && !done.get()) Thread.sleep(100);
				if (!done.get()) new MyHome().commandDispatcher(ioIndex, disp);
			} catch (Exception e) {
				raldabex.errorLog("ioCommandDispatcher - Exception [" + Configuration.ioServersName.elementAt(ioIndex) + "] - " + e);
			}
			if (!done.get()) me.quit = true; // the dispatcher stopped: restart the I/O server
		}, "MyHomeSDK-dispatcher-" + ioIndex);
		// A daemon thread, so a thread still waiting does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		try {
			super.monitor(ioIndex, me);
		} finally {
			// Once the monitor returns, the waiting thread starts no dispatcher and does not set
			// quit on the next monitor.
			done.set(true);
			disp.quit = true;
		}
	}
}
