/*
 * Runs a loop aligned to the minute that wakes just after each minute starts, runs the per-minute
 * scheduler, then starts the timers due at that minute and resets those past due. For each timer,
 * a true answer from userCode.UserTimerEvent lets the change go ahead: the state is stored in
 * SystemState, logged, and the matching TIMER event runs on a thread pool so a slow event does not
 * delay the next minute.
 */
package com.raldabex;

import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class RaldabexTimerServer extends Thread {

	/**
	 * Time when the latest pass started, written before each sleep.
	 */
	public long heartbeat = 0;

	/**
	 * Cached pool: event tasks run concurrently and idle threads are reused.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	public void run() {

		int ret;

		Calendar calNow = Calendar.getInstance();

		raldabex.messageLog("Timer Server started");

		for (;;) {

			try {

				heartbeat = System.currentTimeMillis();
				calNow.setTimeInMillis(heartbeat);
				// Sleeps to 10 ms past the next minute: at 12.345 s this gives 10 + 48*1000 - 345
				// = 47665 ms.
				long wi = 10 + (60 - calNow.get(Calendar.SECOND)) * 1000 - calNow.get(Calendar.MILLISECOND);

				Thread.sleep(wi);

				// generic 1 minute scheduled code exec

				UserScheduler.execute();

				// timers exec (timer scheduled)

				calNow.setTimeInMillis(System.currentTimeMillis());
				int hour = calNow.get(Calendar.HOUR_OF_DAY);
				int minute = calNow.get(Calendar.MINUTE);
				int dow = calNow.get(Calendar.DAY_OF_WEEK);

				Vector<String> tnv = SystemState.userTimersDue(dow, hour, minute);

				if (tnv != null) {
					for (int i = 0; i < tnv.size(); i++) {

						String name = tnv.elementAt(i);

						if (userCode.UserTimerEvent(name, true)) {

							// setting timer status

							ret = SystemState.userTimerSetState(name, true);

							raldabex.messageLog("USER TIMER ACTIVATION: " + name + ((ret != 0) ? " [OK]" : " [ERROR]"));

							final String s2 = new String(name);
							Runnable task = new Runnable() {
								public void run() {
									events.eventsExec("TIMER" + s2, 1, 0, null);
								}
							};
							exec.execute(task);

						}
					}
				}

				// timers reset (timer due)
				tnv = SystemState.userTimersPastDue(dow, hour, minute);
				if (tnv != null) {
					for (int i = 0; i < tnv.size(); i++) {

						String name = tnv.elementAt(i);

						if (userCode.UserTimerEvent(name, false)) {

							// setting timer status
							ret = SystemState.userTimerSetState(name, false);

							raldabex.messageLog("USER TIMER RESET: " + name + ((ret != 0) ? " [OK]" : " [ERROR]"));

							final String s2 = new String(name);
							Runnable task = new Runnable() {
								public void run() {
									events.eventsExec("TIMER" + s2, 0, 0, null);
								}
							};
							exec.execute(task);

						}
					}
				}

			} catch (InterruptedException e) {
				// Interruption ends the thread; any other failure is logged and the loop tries
				// again at the next minute.
				raldabex.errorLog("Exception in timer server main loop: " + e);
				return;
			} catch (Exception e) {
				raldabex.errorLog("Exception in timer server main loop: " + e);
			}
		}
	}
}
