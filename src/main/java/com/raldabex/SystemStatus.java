package com.raldabex;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// The program's own status as I/O points (the "time" point is the one RIO reads and sets for its clock sync); commands to the program
class SystemStatus {

	private static final long MB = 1024L * 1024L;

	private String serverName;

	void monitor(int ioIndex, ioMonitor me) {
		long pollMillis = 10000;
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i = 0; i < sa.length; i++) {
			String[] sb = sa[i].split("=");
			try {
				// polltime is in seconds with a floor of 1, e.g. polltime=5 gives 5000 ms; a
				// missing or non-numeric value keeps the 10 s default.
				if (sb[0].trim().equalsIgnoreCase("polltime")) pollMillis = Math.max(1, Integer.parseInt(sb[1].trim())) * 1000L;
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - polltime ignored");
			}
		}
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		SystemState.ioWrite(serverName + ".connection", "online");
		SystemState.ioWrite(serverName + ".java.version", System.getProperty("java.version"));
		SystemState.ioWrite(serverName + ".os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		SystemState.ioWrite(serverName + ".start", Long.toString(SystemState.startTimeStampGet()));
		// Set only after the start points are written, so readers never see this server
		// initialized with those points missing.
		SystemState.ioServersInitializedSet(ioIndex, true);
		me.dispatcher = true;
		long next = 0;
		try {
			while (!me.quit) {
				long now = me.heartbeat = System.currentTimeMillis();
				// Written every second, so it goes without events or logging.
				SystemState.ioWriteNoEventsNoLog(serverName + ".time", Long.toString(now));
				// next starts at 0 so the first pass refreshes at once; later refreshes follow
				// pollMillis.
				if (now >= next) {
					refresh(ioIndex);
					next = now + pollMillis;
				}
				// Sleeps to the next whole second, e.g. at 12345 ms it sleeps 655 ms, so the time
				// point ticks on second boundaries.
				Thread.sleep(1000 - System.currentTimeMillis() % 1000);
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
			me.quit = true;
		}
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}

	// commands: time=<ms> (sets the clock), restart=<I/O server>
	void commandDispatcher(int ioIndex, ioCommandDispatcher ioDisp) {
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioCommandDispatcher - started [" + serverName + "]");
		while (!ioDisp.quit) {
			try {
				ioDisp.heartbeat = System.currentTimeMillis();
				// The one second timeout keeps the heartbeat fresh and quit checked while no
				// commands arrive.
				String item = ioqtx.poll(1, TimeUnit.SECONDS);
				if (item == null) continue;
				int eq = item.indexOf('=');
				// Only the name is lowercased; the value keeps its case, and is empty when there
				// is no '='.
				String name = (eq < 0 ? item : item.substring(0, eq)).trim().toLowerCase();
				String value = eq < 0 ? "" : item.substring(eq + 1).trim();
				if (Configuration.verboseLog) raldabex.messageLog("ioCommandDispatcher - " + item + " [" + serverName + "]");
				if (name.equals("time")) {
					// Epoch milliseconds are read in the system zone and cut to whole seconds; a
					// bad number is logged below and the loop goes on.
					LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(value)), ZoneId.systemDefault());
					SystemTime.execDate(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
				} else if (name.equals("restart")) {
					userBase.ioServersRestart(value);
				} else {
					raldabex.errorLog("ioCommandDispatcher - unknown command [" + serverName + "] - " + item);
				}
			} catch (Exception e) {
				raldabex.errorLog("ioCommandDispatcher - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
			}
		}
		raldabex.errorLog("ioCommandDispatcher - quit [" + serverName + "]");
	}

	private void refresh(int ioIndex) {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		ioWrite("uptime", Long.toString((System.currentTimeMillis() - SystemState.startTimeStampGet()) / 1000));
		ioWrite("memory.used", Long.toString(used / MB));
		// Headroom up to the maximum heap, not rt.freeMemory().
		ioWrite("memory.free", Long.toString((rt.maxMemory() - used) / MB));
		ioWrite("memory.max", Long.toString(rt.maxMemory() / MB));
		ioWrite("threads", Integer.toString(ManagementFactory.getThreadMXBean().getThreadCount()));
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		double load = os.getSystemLoadAverage();
		// ROOT locale keeps '.' as the decimal mark; a negative average means the platform has
		// none.
		ioWrite("cpu.load", load < 0 ? "unknown" : String.format(java.util.Locale.ROOT, "%.2f", load));
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			double cpu = ((com.sun.management.OperatingSystemMXBean) os).getCpuLoad();
			// A 0..1 fraction as a rounded percent, e.g. 0.237 gives 24; negative means not
			// available yet.
			if (cpu >= 0) ioWrite("cpu.usage", Long.toString(Math.round(cpu * 100)));
		}
		// Disk figures are for the working directory's file system.
		File home = new File(".");
		ioWrite("disk.free", Long.toString(home.getUsableSpace() / MB));
		ioWrite("disk.total", Long.toString(home.getTotalSpace() / MB));
		for (int i = 0; i < Configuration.ioServersName.size(); i++) {
			// Reports every other I/O server; its own state is the connection point.
			if (i != ioIndex) ioWrite("ioservers." + Configuration.ioServersName.elementAt(i), SystemState.ioServersInitializedGet(i) ? "online" : "offline");
		}
	}

	private void ioWrite(String name, String value) {
		SystemState.ioWrite(serverName + "." + name, value);
	}
}
