package com.raldabex;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Main class: starts the servers from the home folder (the working directory) and runs the main loop.
 */
public class raldabex {

	/**
	 * Feature release number, e.g. 17 for 17.0.2.
	 */
	public static final int JAVA_VERSION = Runtime.version().feature();
	public static final int OS = osCode(System.getProperty("os.name", "").toLowerCase());	// 1 linux, 2 mac, 0 other
	/**
	 * Relative to the working directory; created at startup.
	 */
	public static final File TMPDIR = new File("tmp");

	private static final long IO_RESTART_DELAY = 10000L;

	private static final Object logMonitor = new Object();
	private static final Vector<Object> heartbeatHooks = new Vector<Object>();

	private static int ioReserved = 0;

	/**
	 * Parallel arrays indexed by I/O server, empty until ioServersStart. In ioRestartAt, 0 means
	 * running; any other value is the earliest restart time.
	 */
	private static ioMonitor[] ioMonitors = new ioMonitor[0];
	private static ioCommandDispatcher[] ioDispatchers = new ioCommandDispatcher[0];
	private static ioCommWriter[] ioWriters = new ioCommWriter[0];
	private static long[] ioRestartAt = new long[0];

	/**
	 * Date of the last true answer, kept only in memory, so after a restart the same day can
	 * answer true again.
	 */
	private static String rootBackupDone = null;


	public static void main(String[] args) {
		// This child-process mode returns before the configuration is loaded or any server starts.
		if (args.length >= 2 && args[0].equals("exec") && args[1].equals("rtp")) {
			rtp();
			return;
		}

		messageLog("RALDABEX starting in " + new File(".").getAbsoluteFile().getParent() + " (Java " + JAVA_VERSION + ")");
		if (new File("bentel.ini").exists()) BentelDriver.migrateToIOServer();
		if (!Configuration.load()) {
			errorLog("RALDABEX error reading raldabex.ini: exiting");
			System.exit(1);
		}
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		TMPDIR.mkdirs();

		databaseOpen();

		Access.urlKey = Configuration.URLKey;
		if (!Access.initialize()) {
			errorLog("RALDABEX access control not initialized: web logins will fail");
		}
		acl.aclFileCheckLoad();

		events.eventsFileCheckLoad();

		// Netstreams starts before the plug-ins load and StartupEvent runs.
		netstreamsStart();

		userCode.pluginsLoad();
		try {
			userCode.StartupEvent();
		} catch (Exception e) {
			errorLog("RALDABEX exception in StartupEvent: " + e);
		}

		// I/O servers and services start only after StartupEvent has returned.
		ioServersStart();
		servicesStart();

		new RaldabexTimerServer().start();
		new ProgramTimer().start();
		new UserTimeCallServer().start();

		if (Configuration.SysLogServerPort > 0) {
			new SysLogServer(Configuration.SysLogServerPort).start();
		}
		if (Configuration.haMode != 0) {
			new HighAvailabilityMonitor().start();
		}

		httpServerStart(Configuration.HTTPServerPort, false);
		if (Configuration.HTTPSServerPort > 0) {
			String cn = Configuration.publicServerName != null ? Configuration.publicServerName : "localhost";
			// Certificate errors are only logged and the HTTPS server starts anyway; raldabex.keys
			// is generated only when missing.
			if (X509Certificates.importCert(cn) < 0) {
				errorLog("RALDABEX error importing the certificate of raldabex.cert");
			}
			if (!new File("raldabex.keys").exists()) {
				if (X509Certificates.generateSelfSignedCert(cn) != 0) {
					errorLog("RALDABEX error creating raldabex.keys");
				}
			}
			httpServerStart(Configuration.HTTPSServerPort, true);
		}

		mainLoop();
	}


	private static void mainLoop() {
		long n = 0;
		while (!SystemState.exitRequest) {
			try {
				// About one pass a second; an interrupted sleep just starts the pass early.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			heartbeatHooksCall();
			try {
				ioServersCheck();
				servicesCheck();
				// Every 5th pass, about every 5 s.
				if (++n % 5 == 0) {
					if (Configuration.userCommandMode == 4) NLPEngine.load();
					Access.housekeeping();
					Access.accessFileCheckLoad(false);
					acl.aclFileCheckLoad();
					events.eventsFileCheckLoad();
					NetworkConfiguration.rollbackCheck();
				}
			} catch (Exception e) {
				// An exception skips only the rest of this pass; the loop goes on.
				errorLog("RALDABEX main loop exception: " + e);
			}
		}
		messageLog("RALDABEX exit requested");
		System.exit(0);	// SystemState's shutdown hook closes the database
	}


	/**
	 * AudioServer's child process: plays "addr port file" read from stdin over RTP, then exits.
	 */
	private static void rtp() {
		try {
			String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
			if (line != null) {
				// At most three parts, so the file path may contain spaces; a line with fewer
				// parts fails and is printed below.
				String[] sa = line.trim().split(" ", 3);
				// AudioServer hands a file path, JMF wants a media URL
				new RTPServer().play(sa[0], Integer.parseInt(sa[1]), sa[2].matches("[a-z]+:.*") ? sa[2] : new File(sa[2]).toURI().toString());
			}
		} catch (Exception e) {
			System.err.println("RTP exec error: " + e);
		}
		System.exit(0);
	}


	private static void httpServerStart(int port, boolean secure) {
		String what = secure ? "HTTPS" : "HTTP";
		try {
			new HTTPServer("www", port, secure, Configuration.HTTPServerThreads).start();
		} catch (Exception e) {
			// The cause is logged when present; a server that fails to start does not stop the
			// program.
			Throwable c = (e.getCause() != null) ? e.getCause() : e;
			errorLog("RALDABEX error starting the " + what + " server on port " + port + ": " + c);
		}
	}


	/**
	 * Opens the database; runs the compaction that the ".dbcompact" flag file asks for.
	 */
	private static void databaseOpen() {
		if (SystemState.getRaldabexDBConnection() == null) return;
		File flag = new File(".dbcompact");
		if (flag.exists()) {
			messageLog("RALDABEX Database: optimization");
			SystemState.raldabexDatabaseHousekeeping();
			// The flag is deleted only after housekeeping, so each flag triggers one compaction.
			// With no database connection the flag is left for the next start.
			flag.delete();
		}
	}


	// I/O servers

	private static void ioServersStart() {
		// A missing server list means no I/O servers. The four arrays are remade together, so
		// their indexes match Configuration.ioServersName.
		int n = (Configuration.ioServersName == null) ? 0 : Configuration.ioServersName.size();
		ioMonitors = new ioMonitor[n];
		ioDispatchers = new ioCommandDispatcher[n];
		ioWriters = new ioCommWriter[n];
		ioRestartAt = new long[n];
		for (int i = 0; i < n; i++) {
			ioServerStart(i);
		}
	}

	private static void ioServerStart(int i) {
		// Clearing the dispatcher and writer lets ioServersCheck create fresh ones once the new
		// monitor sets its dispatcher flag.
		ioRestartAt[i] = 0;
		ioDispatchers[i] = null;
		ioWriters[i] = null;
		ioMonitor monitor = new ioMonitor(i);
		ioMonitors[i] = monitor;
		monitor.start();
	}

	/**
	 * Starts the dispatcher (and, for type 1, the comm writer) once a monitor is ready,
	 * restarts an I/O server whose threads quit; the new monitor starts once the old one's thread has ended.
	 * A monitor's heartbeat is the server's own keepalive clock (a quiet bus leaves it as it is): it stops nothing.
	 */
	private static void ioServersCheck() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < ioMonitors.length; i++) {
			ioMonitor m = ioMonitors[i];
			if (ioRestartAt[i] != 0) {
				m.quit = true;	// again, as a monitor clears it once connected
				// A new monitor starts only once the delay has passed and the old monitor thread
				// has ended; a monitor that never ends keeps its slot down.
				if (now >= ioRestartAt[i] && !m.isAlive()) {
					ioServerStart(i);
				}
				continue;
			}
			// The dispatcher is made once per monitor start; type 1 servers also get a comm
			// writer.
			if (ioDispatchers[i] == null && m.isAlive() && m.dispatcher) {
				ioDispatchers[i] = new ioCommandDispatcher(i);
				ioDispatchers[i].start();
				if (Configuration.ioServersType.elementAt(i) == 1) {
					ioWriters[i] = new ioCommWriter(i);
					ioWriters[i].start();
				}
			}
			// The restart request is read last, and reading removes it, so it is consumed only
			// when nothing else already stops the server; one made while the server is restarting
			// stays pending and then stops the new one.
			boolean stop = !m.isAlive() || m.quit
					|| (ioDispatchers[i] != null && ioDispatchers[i].quit)
					|| (ioWriters[i] != null && ioWriters[i].quit)
					|| userBase.ioServersRestartRequest(i);
			if (stop) {
				errorLog("RALDABEX I/O server " + Configuration.ioServersName.elementAt(i) + " stopped: restarting");
				m.quit = true;
				if (ioDispatchers[i] != null) ioDispatchers[i].quit = true;
				if (ioWriters[i] != null) ioWriters[i].quit = true;
				// Its dispatcher and writer are told to quit as well; the new monitor starts no
				// earlier than IO_RESTART_DELAY later.
				ioRestartAt[i] = now + IO_RESTART_DELAY;
			}
		}
	}


	// services: cameras, audio, DMX, music players, data loggers, natural language, digital signage, Netstreams

	/** A service thread and how to make it again. */
	private static final class Service {
		/**
		 * Each call must return a new, unstarted thread, as a Thread can be started only once.
		 */
		final Supplier<Thread> make;
		Thread thread;
		long restartAt = 0;	// -1: ended without an error, not restarted

		Service(Supplier<Thread> make) {
			this.make = make;
			thread = make.get();
			thread.start();
		}
	}

	private static final Vector<Service> services = new Vector<Service>();

	private static void servicesStart() {
		for (int i = 0; i < Configuration.Cameras.size(); i++) {
			final int cam = i;
			services.add(new Service(() -> new CamerasClient(cam, false)));
			if (Configuration.CamerasThumbURL.elementAt(i) != null) services.add(new Service(() -> new CamerasClient(cam, true)));
			services.add(new Service(() -> new CamerasStatusClient(cam)));
			if (SystemState.camoGet(i).command_dispatcher && Configuration.CamerasURL.elementAt(i) != null) {
				services.add(new Service(() -> new CamerasCommandDispatcher(cam)));
			}
		}
		services.add(new Service(() -> new AudioServer()));
		for (int i = 0; i < Configuration.dmxServers.size(); i++) {
			final int dmx = i;
			services.add(new Service(() -> new dmxMonitor(dmx)));
			services.add(new Service(() -> new dmxCommandDispatcher(dmx)));
		}
		if (Configuration.slimServerName != null) {
			services.add(new Service(() -> new SlimMonitor()));
			services.add(new Service(() -> new MusicPlayersPolling()));
		}
		// Data loggers and digital signage are not services and are never restarted.
		dataLoggersStart();
		if (Configuration.userCommandMode == 4) NLPEngine.load();
		digitalSignageStart();
	}

	/**
	 * Restarts a service thread that ended on an error: its quit flag set, or any end for those without one.
	 */
	private static void servicesCheck() {
		long now = System.currentTimeMillis();
		for (Service s : services) {
			// Threads still running, and those that ended for good (-1), are skipped.
			if (s.restartAt < 0 || s.thread.isAlive()) continue;
			if (s.restartAt == 0) {
				boolean failed;
				try {
					// getField sees only public fields, inherited ones included. A thread class
					// without one counts every end as a failure, while a quit field that can't be
					// read as boolean counts as a clean end and is never restarted.
					failed = s.thread.getClass().getField("quit").getBoolean(s.thread);
				} catch (NoSuchFieldException e) {
					failed = true;
				} catch (Exception e) {
					failed = false;
				}
				// The decision is made once per end: a failure restarts after IO_RESTART_DELAY,
				// any other end is final.
				s.restartAt = failed ? now + IO_RESTART_DELAY : -1;
			} else if (now >= s.restartAt) {
				s.restartAt = 0;
				s.thread = s.make.get();
				if (Configuration.verboseLog) messageLog("RALDABEX restarting " + s.thread.getClass().getSimpleName());
				s.thread.start();
			}
		}
	}

	/**
	 * Data loggers of the DataLoggers list from their DataLoggers.<id>.* keys; each logs the I/O point or variable named by its id.
	 */
	private static void dataLoggersStart() {
		if (Configuration.DataLoggers.isEmpty()) return;
		String s = Configuration.getProperty("DataLoggerConsolidationExecutionInterval");
		if (s != null) {
			try {
				DataLogger.setConsolidationExecutionInterval(Integer.parseInt(s));
			} catch (Exception e) {
				errorLog("RALDABEX DataLoggerConsolidationExecutionInterval not valid (10 seconds or more): " + s);
			}
		}
		for (String id : Configuration.DataLoggers) {
			// E.g. id "temp" reads keys such as "DataLoggers.temp.Decimals".
			String p = "DataLoggers." + id + ".";
			String type = Configuration.getProperty(p + "Type");
			// equalsIgnoreCase is false for null, so a missing Type is skipped as invalid.
			if ("counter".equalsIgnoreCase(type)) {
				DataLogger.addCounterDatalogger(id, dlKey(p, "Decimals"), dlKey(p, "Resolution"), dlKey(p, "VarSet"), dlKey(p, "HourInterval"),
						dlKey(p, "HourConsolidationFactor"), dlKey(p, "CounterMaxDelta"), dlKey(p, "CounterUpperLimit"), dlKey(p, "SeparateCharts"),
						dlKey(p, "SlotAlign"), dlKey(p, "RatesLogFile"));
			} else if ("range".equalsIgnoreCase(type)) {
				DataLogger.addRangeDatalogger(id, dlKey(p, "Decimals"), dlKey(p, "Resolution"), dlKey(p, "VarSet"), dlKey(p, "HourInterval"),
						dlKey(p, "HourConsolidationFactor"), dlKey(p, "Range"), dlKey(p, "Origin"), dlKey(p, "OutOfRangeMode"));
			} else {
				errorLog("RALDABEX data logger " + id + " has no valid Type (counter or range): skipped");
				continue;
			}
			// Only a logger that the add call registered gets consolidation days and is announced;
			// any other is skipped without a message.
			if (DataLogger.instances == null || !DataLogger.instances.containsKey(id)) continue;
			String[] d = { dlKey(p, "DaysBeforeDelete"), dlKey(p, "DaysBeforeMonthConsolidation"), dlKey(p, "DaysBeforeDayConsolidation"),
					dlKey(p, "DaysBeforeHourConsolidation") };
			// Missing day keys are passed as empty strings, never null.
			for (int i = 0; i < d.length; i++) if (d[i] == null) d[i] = "";
			DataLogger.setConsolidationDays(id, d[0], d[1], d[2], d[3]);
			SystemState.dataLoggerRegister(id);
			messageLog("RALDABEX data logger " + id + " (" + type.toLowerCase() + ") started");
		}
	}

	private static String dlKey(String prefix, String key) {
		return Configuration.getProperty(prefix + key);
	}

	/**
	 * Digital signage of the first www project with an img/DSImg folder (digitalsign.ini selects the stream mode).
	 */
	private static void digitalSignageStart() {
		File[] projects = new File("www").listFiles(File::isDirectory);
		if (projects == null) return;
		// Sorting keeps the choice stable: only the first project by name with img/DSImg starts.
		Arrays.sort(projects);
		for (File p : projects) {
			if (new File(p, "img/DSImg").isDirectory()) {
				DigitalSignage.start(p.getName());
				return;
			}
		}
	}

	/**
	 * Netstreams Musica on the serial comm port named Netstreams (netstreams.ini names the sources), before the
	 * user code starts.
	 */
	private static void netstreamsStart() {
		int i = Configuration.CommPorts.indexOf("Netstreams");
		if (i < 0) return;
		Integer[] p = Configuration.CommPortsParams.elementAt(i);
		SerialPort sp = util.openComm("Netstreams", p[0], p[1], p[2], p[3], p[4], 0);
		if (sp != null) sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);	// its reader waits for each byte
		// The slot is set even when the port failed to open (null), and Netstreams.initialize runs
		// either way.
		Configuration.CommPortsSerial.set(i, sp);
		Netstreams.initialize();
	}


	// main loop heartbeat hooks

	public static void registerMainLoopHeatbeatHook(Object hook) {
		// No duplicates, by equals.
		if (!heartbeatHooks.contains(hook)) heartbeatHooks.add(hook);
	}

	public static void unregisterMainLoopHeatbeatHook(Object hook) {
		heartbeatHooks.remove(hook);
	}

	private static void heartbeatHooksCall() {
		// Working on a snapshot lets a hook register or unregister during the call.
		Object[] hooks = heartbeatHooks.toArray();
		for (Object h : hooks) {
			try {
				// A hook needs a public no-argument method named exactly "hearbeat"; a hook
				// without one logs an error on every pass, about once a second.
				h.getClass().getMethod("hearbeat").invoke(h);
			} catch (Exception e) {
				errorLog("RALDABEX main loop heartbeat hook error [" + h.getClass().getName() + "]: " + e);
			}
		}
	}


	// I/O points reservation: a licence grants them; this program holds none, so no reservation is granted

	/**
	 * Reserves n I/O points (a negative n releases them).
	 * @return the number of points granted
	 */
	public static synchronized int ioLimitsReservationRequest(int n) {
		// Positive requests are never granted and leave ioReserved unchanged. Releases clamp at
		// zero, e.g. ioReserved 2 with n = -3 gives 0, and -3 is returned.
		if (n > 0) return 0;
		ioReserved = Math.max(0, ioReserved + n);
		return n;
	}

	/**
	 * Reserves one more I/O server.
	 * @return a positive number when granted
	 */
	public static int ioLimitsReservationRequest() {
		// Asks for 1, so by the rule above this always returns 0.
		return ioLimitsReservationRequest(1);
	}


	// backups and database compaction

	/**
	 * @return true once a day on the days listed in RootBackupDay (names or 1 = Monday .. 7 = Sunday)
	 */
	public static boolean rootBackupTimeCheck() {
		if (Configuration.RootBackupDay == null) return false;
		LocalDate today = LocalDate.now();
		if (today.toString().equals(rootBackupDone)) return false;
		DayOfWeek dow = today.getDayOfWeek();
		for (String d : Configuration.RootBackupDay.toString().split(",")) {
			d = d.trim().toUpperCase();
			if (d.length() == 0) continue;
			boolean match;
			if (Character.isDigit(d.charAt(0))) {
				// Digits compare with ISO day numbers, 1 = Monday; "01" matches no day.
				match = d.equals(Integer.toString(dow.getValue()));
			} else {
				// Names need at least three letters and must prefix the English day name, e.g.
				// "wed" or "wednes" matches WEDNESDAY, while "we" matches nothing.
				match = d.length() >= 3 && dow.name().startsWith(d);
			}
			if (match) {
				rootBackupDone = today.toString();
				return true;
			}
		}
		return false;
	}

	/**
	 * Zips the home folder (logs, motion and tmp excluded) into each folder of RootBackupDestinations.
	 */
	public static void rootBackup() {
		if (Configuration.RootBackupDestinations == null) return;
		String name = "raldabex-backup-" + new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()) + ".zip";
		String[] dests = Configuration.RootBackupDestinations.toString().split(",");
		Vector<String> exclude = new Vector<String>();
		exclude.add("./logs");
		exclude.add("./motion");
		exclude.add("./tmp");
		for (String d : dests) {
			// The destinations themselves are excluded too.
			if (d.trim().length() > 0) exclude.add(d.trim());
		}
		for (String d : dests) {
			File dir = new File(d.trim());
			if (d.trim().length() == 0) continue;
			File dest = new File(dir, name);
			// The name carries the day (yyyyMMdd), so each destination gets at most one backup per
			// day.
			if (dest.exists()) continue;
			// The zip is written under a dot-prefixed name and renamed once complete, so a partial
			// file never has the final name; on failure the temporary file is deleted.
			File temp = new File(dir, "." + name);
			try {
				dir.mkdirs();
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
				FileServer.zip(out, new File("."), new File("."), exclude.toArray(new String[0]));
				out.close();
				if (!temp.renameTo(dest)) throw new Exception("rename failed");
				messageLog("RALDABEX root backup written to " + dest.getPath());
			} catch (Exception e) {
				temp.delete();
				errorLog("RALDABEX root backup to " + dir.getPath() + " failed: " + e);
			}
		}
	}

	/**
	 * @return true when the ".dbcompact" flag file asks for a compaction ('B' marks one already begun)
	 */
	public static boolean databaseCompactTimeCheck() {
		File flag = new File(".dbcompact");
		if (!flag.isFile()) return false;
		try (FileInputStream in = new FileInputStream(flag)) {
			// An empty flag file reads -1 and so asks for compaction; a read error answers false.
			return in.read() != 'B';
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Reads the status of a slim player from the slim server and writes it as I/O slim.<player>.<tag>.
	 * @return true when the server answered
	 */
	public static boolean slimSetStatus(int index) {
		try {
			String player = Configuration.slimPlayers.elementAt(index);
			String id = Configuration.slimPlayersId.elementAt(index);
			try (Socket s = new Socket()) {
				// Connecting waits at most 3 s and each read at most 5 s. A timeout, an unknown
				// index or any other error answers false.
				s.connect(new InetSocketAddress(Configuration.slimServerName, Configuration.slimServerPort), 3000);
				s.setSoTimeout(5000);
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				out.println(id + " status - 1 tags:al");
				String line = in.readLine();
				if (line == null) return false;
				String[] sa = line.split(" ");
				// The reply begins with an echo of the 5 command tokens: id, "status", "-", "1",
				// "tags:al".
				for (int i = 5; i < sa.length; i++) {	// after the echo of the command
					String t = URLDecoder.decode(sa[i], "UTF-8");
					int c = t.indexOf(':');
					// Tokens without a colon, or with an empty tag, are skipped.
					if (c > 0) {
						// Only the first colon splits, and spaces in the tag become dots, e.g.
						// "mode:play" writes slim.<player>.mode = "play".
						SystemState.ioWriteNoLog("slim." + player + "." + t.substring(0, c).replace(' ', '.'), t.substring(c + 1));
					}
				}
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}


	// logs

	public static void errorLog(String msg) {
		log("error.log", msg);
	}

	public static void messageLog(String msg) {
		log("message.log", msg);
	}

	public static void securityLog(String msg) {
		log("security.log", msg);
	}

	private static void log(String file, String msg) {
		// The timestamp is taken before the lock, so lines may land slightly out of time order.
		String line = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(System.currentTimeMillis()) + " " + msg;
		// One lock for all three logs keeps console and file lines whole.
		synchronized (logMonitor) {
			System.out.println(line);
			try {
				File dir = new File("logs");
				dir.mkdirs();
				// Append mode, opened and closed for each line. A file write error is ignored,
				// since the console line is already printed.
				FileWriter w = new FileWriter(new File(dir, file), true);
				w.write(line);
				w.write(System.lineSeparator());
				w.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Substring match on the lowercased os.name, e.g. "mac os x" gives 2; an empty or unknown name
	 * gives 0.
	 */
	private static int osCode(String os) {
		if (os.contains("linux")) return 1;
		if (os.contains("mac")) return 2;
		return 0;
	}
}
