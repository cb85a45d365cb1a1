/*
 * Runs a once-a-minute loop that fires user callbacks and event rules on a shared cached thread
 * pool, so slow handlers never delay the clock. Each pass sleeps until just after the next minute
 * boundary, queues the TIME event, then recomputes the sun position from the configured
 * coordinates. It dispatches the sun position, azimuth, elevation and daylight events only when
 * their values change. It then queues a database checkpoint, mirror and backup task that a static
 * flag keeps from overlapping. When the compact check passes, it writes a marker file and requests
 * exit.
 */
package com.raldabex;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class UserTimeCallServer extends Thread {

	/**
	 * Set to the wall-clock time at the start of each pass, before the sleep.
	 */
	public long heartbeat = 0;
	private final static Executor exec = Executors.newCachedThreadPool();
	/**
	 * Shared by every backup task and reset whenever housekeeping runs, so the one-day check in
	 * the task spaces housekeeping at least 86400000 ms apart.
	 */
	private static long defragtime = System.currentTimeMillis(); // start after
																 // 1 day
	private static Boolean backupSemaphore = false;

	public void run() {
		Calendar calNow = Calendar.getInstance();
		// The -1 and null starting values match no real reading, so the first pass always
		// dispatches every sun event.
		int oldAzimuth = -1;
		int oldElevation = -1;
		Boolean daylight = null;
		raldabex.messageLog("User Time Callback Server started");
		while (true) { // Thread main loop
			try {
				heartbeat = System.currentTimeMillis();
				calNow.setTimeInMillis(heartbeat);
				// Wait that lands half a second past the next minute: at 12:00:42.300 this is 500
				// + 1000*18 - 300 = 18200 ms, waking at 12:01:00.500.
				long wi = 500 + 1000 * (60 - calNow.get(Calendar.SECOND)) - calNow.get(Calendar.MILLISECOND);
				Thread.sleep(wi);
				// Taken after the sleep and shared by the TIME callback and the backup task, so
				// both see the same minute.
				final long t = System.currentTimeMillis();
				Runnable task = new Runnable() {
					public void run() {
						try {
							userCode.TimeEvent(t);
						} catch (Exception e) {
							raldabex.errorLog("Exception in user event call: TimeEvent()" + e);
						}
						events.eventsExec("TIME", 0, 0, null);
					}
				};
				exec.execute(task);
				SunPosition pos = new SunPosition(Configuration.Latitude, Configuration.Longitude);
				int azimuth = pos.getAzimuth();
				int elevation = pos.getElevation();
				boolean azchange = false;
				boolean elchange = false;
				if (azimuth != oldAzimuth) {
					azchange = true;
					oldAzimuth = azimuth;
				}
				if (elevation != oldElevation) {
					elchange = true;
					oldElevation = elevation;
				}
				if (azchange || elchange) {
					SystemState.sunPositionSet(azimuth, elevation);
					final int az = azimuth;
					final int el = elevation;
					Runnable sun = new Runnable() {
						public void run() {
							try {
								userCode.SunPositionEvent(az, el);
							} catch (Exception e) {
								raldabex.errorLog("Exception in user event call: SunPositionEvent()" + e);
							}
						}
					};
					exec.execute(sun);
				}
				if (azchange) {
					final int az = azimuth;
					Runnable sun = new Runnable() {
						public void run() {
							events.eventsExec("SUNAZIMUTH", az, 0, null);
						}
					};
					exec.execute(sun);
				}
				if (elchange) {
					final int el = elevation;
					Runnable sun = new Runnable() {
						public void run() {
							events.eventsExec("SUNELEVATION", el, 0, null);
						}
					};
					exec.execute(sun);
				}
				
				// Elevation 0 counts as daylight; the null test makes the first pass report the
				// current state.
				if (daylight == null || daylight != (elevation >= 0)) {
					daylight = elevation >= 0;
					final boolean day = daylight;
					Runnable sun = new Runnable() {
						public void run() {
							try {
								userCode.DaylightEvent(day);
							} catch (Exception e) {
								raldabex.errorLog("Exception in user event call: DaylightEvent()" + e);
							}
						}
					};
					exec.execute(sun);
				}
				
				// raldabex Database Backup
				
				Runnable backup = new Runnable() {
				    public void run() {
						
						boolean acquired = false;
						// Check-and-set under the class lock lets only one backup task run at a
						// time; a task that finds the flag set does nothing for that minute.
						synchronized (UserTimeCallServer.class) {
							if (!backupSemaphore) {
								backupSemaphore = true;
								acquired = true;
							}
						}
						if (acquired) {
							try {
							SystemState.raldabexDatabaseCheckPoint();
							DualSDTools.mirror();
							if (Configuration.RootBackupDay != null) {
								if (raldabex.rootBackupTimeCheck()) {
									SystemState.raldabexDatabaseHousekeeping();
									defragtime = t;
									if (Configuration.RootBackupDestinations != null) {
										raldabex.rootBackup();
									}
								}
							}
							// 86400000 ms is 24 hours since the last housekeeping, whether that
							// ran here or after a root backup.
							if (t > defragtime + 86400000L) {
								SystemState.raldabexDatabaseHousekeeping();
								defragtime = t;
							}
							} finally {
								// Clearing the flag in finally means a failing step does not block
								// the backup on every later minute.
								synchronized (UserTimeCallServer.class) {
									backupSemaphore = false;
								}
							}
						}
				    }
				};
				exec.execute(backup);
				
				// The one-byte marker file plus the exit request lead to the restart that the log
				// message announces.
				if (raldabex.databaseCompactTimeCheck()) { // Launch Database Compact Routine
					FileOutputStream fos = new FileOutputStream(".dbcompact");
					fos.write((byte) 'B');
					fos.close();
					raldabex.messageLog(
							"RALDABEX Database: Initiating optimization procedure. RALDABEX will restart shortly..."
									);
					SystemState.exitRequest = true;
				}
				// This pause puts the next wait computation in the middle of a minute, well clear
				// of the boundary just handled.
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				raldabex.errorLog("User time server main loop interrupted: " + e);
				return;
			} catch (Exception e) {
				raldabex.errorLog("Exception in user time server main loop: " + e);
			}
		} // for while(true)
	}
}
