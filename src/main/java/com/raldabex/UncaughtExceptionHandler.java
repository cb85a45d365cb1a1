/*
 * Logs every uncaught thread exception to standard output with a timestamp and stack trace, and to
 * the error log. It exits on OutOfMemoryError or once the configured exception count is reached.
 */
package com.raldabex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Static, so one count spans every handler instance, and it is never reset.
	 */
	static long counter = 0;

	public void uncaughtException(Thread t, Throwable e) {
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

		System.out.print(df.format(System.currentTimeMillis()) + " + Exception in thread \"" + t.getName() + "\" ");
		e.printStackTrace(System.out);
		System.out.println();

		raldabex.errorLog("EXCEPTION WATCHDOG: Exception in thread \"" + t.getName() + "\" " + e.getClass().getCanonicalName() + ": " + e.getMessage());

		if (e instanceof OutOfMemoryError) System.exit(1);

		if (Configuration.exceptionWatchdogThreshold > 0) {
			counter++;
			if (counter >= Configuration.exceptionWatchdogThreshold) {
				raldabex.errorLog("EXCEPTION WATCHDOG: RALDABEX SERVER KILLED");
				System.exit(1);
			}
		}
	}
}
