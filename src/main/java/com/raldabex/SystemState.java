package com.raldabex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared run-time state: I/O map, variables, UI attributes, timers, database,
 * high availability, cameras, DMX, music players. All static.
 */
public class SystemState {

	/**
	 * Volatile, so a request set by one thread is seen by the loops of the others.
	 */
	public static volatile boolean exitRequest = false;

	/** HWg XML monitor: "server.name" (lower case) -> device sensor id. */
	public static Hashtable<String, String> HwgMonitorNameIdMap = new Hashtable<String, String>();

	/** Per I/O server socket (allocated by Configuration.load). */
	public static Socket[] ioServersSocket = new Socket[0];

	// ------------------------------------------------------------------------------------------
	// I/O map

	private static final Hashtable<String, String> io = new Hashtable<String, String>();

	/** Requested output states of the servers whose dispatcher reads them (types 1 and 5xxx). */
	private static final Hashtable<String, String> ioDispatch = new Hashtable<String, String>();

	/**
	 * The flags are kept with the monitor, so a signal given before the dispatcher waits is not
	 * lost. Guarded by the object's own lock.
	 */
	private static final class DispatchSignal {
		boolean command;
		boolean refresh;
	}

	private static final Hashtable<Integer, DispatchSignal> ioDispatchSignals = new Hashtable<Integer, DispatchSignal>();

	private static boolean[] ioServersInitialized = new boolean[0];
	private static Object[] ioServersMonitorThread = new Object[0];
	private static Object[] ioServersCommandDispatcherThread = new Object[0];

	/** Device registry (system topology): name -> {function, value, comment}. */
	private static final Hashtable<String, Object[]> devices = new Hashtable<String, Object[]>();
	private static volatile long devicesTime = 0;

	public static void ioWrite(String fullname, String value) {
		ioWrite(fullname, value, false, true, true);
	}

	public static void ioWriteNoLog(String id, String value) {
		ioWrite(id, value, false, true, false);
	}

	public static void ioWriteNoEvents(String name, String value) {
		ioWrite(name, value, false, false, true);
	}

	public static void ioWriteNoEventsNoLog(String id, String value) {
		ioWrite(id, value, false, false, false);
	}

	public static void ioWriteForced(String name, String value) {
		ioWrite(name, value, true, true, true);
	}

	public static void ioWriteForcedNoLog(String id, String value) {
		ioWrite(id, value, true, true, false);
	}

	/**
	 * A null name or value is ignored. The value is stored even when unchanged; only a change (or
	 * forced) logs and fires.
	 */
	private static void ioWrite(String name, String value, boolean forced, boolean fire, boolean log) {
		if (name == null || value == null) return;
		String old = io.put(name, value);
		boolean changed = forced || !value.equals(old);
		if (!changed) return;
		if (log && Configuration.eventsLog) raldabex.messageLog("IO: " + name + " = " + value);
		// The data logger is fed even when fire is false.
		dataLoggerUpdate(name, value);
		if (!fire) return;
		try {
			// A failure in user code is only logged, so the event rules below still run.
			userCode.IOEvent(name, value);
		} catch (Exception e) {
			raldabex.errorLog("Exception in user event call: IOEvent(" + name + ", " + value + ") - " + e);
		}
		events.eventsExec(name, 0, 0, value);
	}

	public static String ioGet(String fullname) {
		if (fullname == null) return null;
		return io.get(fullname);
	}

	/** Snapshot of the names in the I/O map. */
	static Set<String> ioNames() {
		// Iterating a Hashtable view needs the table's lock; the copy is taken under it.
		synchronized (io) {
			return new HashSet<String>(io.keySet());
		}
	}

	/** A command to a device: handed to the I/O server named by the prefix of the name. */
	public static void ioSet(String id, String value) {
		if (id == null || value == null) return;
		int p = id.indexOf('.');
		// The server is the part before the first '.', matched ignoring case. For example,
		// "kitchen.out1" goes to server "kitchen". A name without '.' or starting with it is
		// rejected.
		int ioIndex = (p > 0 && Configuration.ioServersName != null) ? Configuration.indexOfIgnoreCase(Configuration.ioServersName, id.substring(0, p)) : -1;
		if (ioIndex < 0) {
			raldabex.errorLog("ioSet - unknown I/O server [" + id + " = " + value + "]");
			return;
		}
		if (Configuration.verboseLog) raldabex.messageLog("IOSET: " + id + " = " + value);
		int type = 0;
		try {
			// A missing type entry leaves type 0, so the command goes to the queue.
			type = Configuration.ioServersType.elementAt(ioIndex);
		} catch (Exception e) {
		}
		if (type == 1 || (type > 5000 && type < 6000)) {
			// these dispatchers read the requested output states
			ioDispatch.put(id, value);
			DispatchSignal s = dispatchSignal(ioIndex);
			synchronized (s) {
				s.command = true;
				s.notifyAll();
			}
			return;
		}
		try {
			ArrayBlockingQueue<String> q = Configuration.ioQueueTx.elementAt(ioIndex);
			// The message is the name without the server prefix: "kitchen.out1" = "1" gives
			// "out1=1". offer never blocks, so a full queue drops the command.
			if (!q.offer(id.substring(p + 1) + "=" + value)) {
				raldabex.errorLog("ioSet - queue full [" + id + " = " + value + "]");
			}
		} catch (Exception e) {
			raldabex.errorLog("ioSet - no queue for I/O server [" + id + " = " + value + "]");
		}
	}

	private static DispatchSignal dispatchSignal(int ioIndex) {
		// Created under the table lock, so setters and the waiting dispatcher always share one
		// object.
		synchronized (ioDispatchSignals) {
			DispatchSignal s = ioDispatchSignals.get(ioIndex);
			if (s == null) {
				s = new DispatchSignal();
				ioDispatchSignals.put(ioIndex, s);
			}
			return s;
		}
	}

	/**
	 * Waits for a command or a refresh request to the server dispatcher, at most timeout ms.
	 * Returns true when a refresh (a read of the device state) was requested.
	 */
	public static boolean ioDispatchWait(int ioIndex, int timeout) {
		DispatchSignal s = dispatchSignal(ioIndex);
		synchronized (s) {
			// Waits only when nothing is pending. A timeout, an interrupt or a spurious wake-up
			// falls through as a command.
			if (!s.command && !s.refresh) {
				try {
					s.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
			// Refresh wins over command and leaves the command flag set, so the next call returns
			// false at once.
			if (s.refresh) {
				s.refresh = false;
				return true;
			}
			s.command = false;
			return false;
		}
	}

	/** The requested state of an output, else its current state. */
	public static String ioDispatchGet(String itemname) {
		String v = ioDispatch.get(itemname);
		// A request stays until overwritten; with none, the current I/O value is returned (null
		// when unknown).
		return (v != null) ? v : io.get(itemname);
	}

	public static void ioDispatchRefresh(int ioIndex) {
		DispatchSignal s = dispatchSignal(ioIndex);
		synchronized (s) {
			s.refresh = true;
			s.notifyAll();
		}
	}

	/** Keeps the per-server arrays sized as Configuration.ioServersName. */
	private static synchronized void ioServersArraysCheck() {
		// Resized to the server count, keeping the entries of the lower indices. Callers hold the
		// class lock.
		int n = (Configuration.ioServersName == null) ? 0 : Configuration.ioServersName.size();
		if (ioServersInitialized.length != n) {
			boolean[] b = new boolean[n];
			System.arraycopy(ioServersInitialized, 0, b, 0, Math.min(n, ioServersInitialized.length));
			ioServersInitialized = b;
			Object[] m = new Object[n];
			System.arraycopy(ioServersMonitorThread, 0, m, 0, Math.min(n, ioServersMonitorThread.length));
			ioServersMonitorThread = m;
			Object[] d = new Object[n];
			System.arraycopy(ioServersCommandDispatcherThread, 0, d, 0, Math.min(n, ioServersCommandDispatcherThread.length));
			ioServersCommandDispatcherThread = d;
		}
	}

	public static synchronized boolean ioServersInitializedGet(int ioIndex) {
		ioServersArraysCheck();
		// An index out of range reads as false, and the setters ignore it.
		return ioIndex >= 0 && ioIndex < ioServersInitialized.length && ioServersInitialized[ioIndex];
	}

	public static synchronized void ioServersInitializedSet(int ioIndex, boolean initialized) {
		ioServersArraysCheck();
		if (ioIndex >= 0 && ioIndex < ioServersInitialized.length) ioServersInitialized[ioIndex] = initialized;
	}

	public static synchronized Object ioServersMonitorThreadGet(int ioIndex) {
		ioServersArraysCheck();
		return (ioIndex >= 0 && ioIndex < ioServersMonitorThread.length) ? ioServersMonitorThread[ioIndex] : null;
	}

	public static synchronized void ioServersMonitorThreadSet(int ioIndex, Object driver) {
		ioServersArraysCheck();
		if (ioIndex >= 0 && ioIndex < ioServersMonitorThread.length) ioServersMonitorThread[ioIndex] = driver;
	}

	public static synchronized void ioServersCommandDispatcherThreadSet(int ioIndex, Object driver) {
		ioServersArraysCheck();
		if (ioIndex >= 0 && ioIndex < ioServersCommandDispatcherThread.length) ioServersCommandDispatcherThread[ioIndex] = driver;
	}

	/**
	 * Registers a device of the system topology with its function (1 light, 2 automation, 11 dimmer, ...)
	 * and current value. function -1 updates the value of a known device; a null comment keeps the old one.
	 * The I/O map is written by the callers themselves.
	 */
	public static void deviceSet(boolean p0, int function, String fullname, String value, String comment) {
		if (fullname == null) return;
		synchronized (devices) {
			Object[] d = devices.get(fullname);
			if (d == null) {
				// function -1 never registers an unknown device.
				if (function == -1) return;
				d = new Object[] { function, value, comment };
				devices.put(fullname, d);
				// devicesTime strictly increases even if the clock stands or goes back. Two
				// additions in the same ms at 1000 give 1000, then 1001.
				devicesTime = Math.max(System.currentTimeMillis(), devicesTime + 1);
			} else {
				// Only a new function moves the time; a new value or comment does not.
				if (function != -1 && function != (Integer) d[0]) devicesTime = Math.max(System.currentTimeMillis(), devicesTime + 1);
				if (function != -1) d[0] = function;
				d[1] = value;
				if (comment != null) d[2] = comment;
			}
		}
	}

	/** The time of the registry's last new device or change of function. */
	static long devicesTimeGet() {
		return devicesTime;
	}

	/** The registry for remote servers: {name: [function, URL-encoded comment]}. */
	static JSONObject devicesGet() throws Exception {
		JSONObject o = new JSONObject();
		synchronized (devices) {
			// A null comment is sent as "".
			for (Map.Entry<String, Object[]> e : devices.entrySet()) o.put(e.getKey(), new JSONArray().put(e.getValue()[0]).put(URLEncoder.encode(e.getValue()[2] == null ? "" : (String) e.getValue()[2], "UTF-8")));
		}
		return o;
	}

	/** The function of a registered device, -1 when unknown. */
	public static int deviceFunctionGet(String fullname) {
		Object[] d = (fullname == null) ? null : devices.get(fullname);
		return (d == null) ? -1 : (Integer) d[0];
	}

	// ------------------------------------------------------------------------------------------
	// Variables (names lower case, one leading '$' dropped; a name ending with '!' is kept in the database's
	// table variables, by upper-case id, across restarts)

	private static final Hashtable<String, String> vars = new Hashtable<String, String>();
	private static boolean varsLoaded = false;

	private static synchronized void varsLoad() {
		if (varsLoaded) return;
		// Set before connecting, so a failed load is not retried in this run.
		varsLoaded = true;
		Connection c = getRaldabexDBConnection();
		if (c == null) return;
		try (Statement st = c.createStatement()) {
			try {
				// Fails when the table exists; that is expected and ignored.
				st.execute("create cached table variables (id varchar(1024) primary key, value longvarchar)");
			} catch (SQLException e) {
			}
			try (ResultSet rs = st.executeQuery("select id, value from variables")) {
				while (rs.next()) vars.put(rs.getString(1).toLowerCase(), rs.getString(2));
			}
		} catch (Exception e) {
			raldabex.errorLog("SystemState - error reading the variables - " + e);
		}
	}

	private static synchronized void varStore(String name) {
		Connection c = getRaldabexDBConnection();
		if (c == null) return;
		String value = vars.get(name);
		// Delete then insert; a removed variable (null value) is only deleted.
		try (PreparedStatement d = c.prepareStatement("delete from variables where id = ?"); PreparedStatement i = c.prepareStatement("insert into variables values (?, ?)")) {
			d.setString(1, name.toUpperCase());
			d.executeUpdate();
			if (value == null) return;
			i.setString(1, name.toUpperCase());
			i.setString(2, value);
			i.executeUpdate();
		} catch (Exception e) {
			raldabex.errorLog("SystemState - error storing the variable " + name + " - " + e);
		}
	}

	public static String varGet(String var) {
		if (var == null) return null;
		varsLoad();
		// One leading '$' is dropped and case ignored: "$Foo" and "foo" are the same variable.
		return vars.get((var.startsWith("$") ? var.substring(1) : var).toLowerCase());
	}

	public static void varSet(String key, String value) {
		if (key == null) return;
		varsLoad();
		String name = (key.startsWith("$") ? key.substring(1) : key).toLowerCase();
		String old = (value == null) ? vars.remove(name) : vars.put(name, value);
		// No change means no store, no notification and no events.
		if (value == null ? old == null : value.equals(old)) return;
		// A kept variable is stored and announced to the slave even on removal. A removal fires no
		// log or events.
		if (name.endsWith("!")) {
			varStore(name);
			haVarsChangeNotify();
		}
		if (value == null) return;
		if (Configuration.eventsLog) raldabex.messageLog("VAR: " + name + " = " + value);
		dataLoggerUpdate(name, value);
		try {
			userCode.varEvent(name, value);
		} catch (Exception e) {
			raldabex.errorLog("Exception in user event call: varEvent(" + name + ", " + value + ") - " + e);
		}
		// The event rules see the name with its '$'.
		events.eventsExec("$" + name, 0, 0, value);
	}

	// ------------------------------------------------------------------------------------------
	// User interface attributes: "<id>.<attr>" -> value, global and per session

	private static final Hashtable<String, String> ui = new Hashtable<String, String>();
	private static final Hashtable<String, Hashtable<String, String>> uiSessions = new Hashtable<String, Hashtable<String, String>>();

	/** Global attribute by full key "<id>.<attr>". */
	public static void uiSet(String name, String value) {
		if (name == null) return;
		// A null value removes the attribute.
		if (value == null) ui.remove(name);
		else ui.put(name, value);
	}

	public static void uiSet(String name, String attr, String value) {
		if (name == null || attr == null) return;
		uiSet(name + "." + attr, value);
	}

	/** Attribute for one session only. */
	public static void uiSet(String uiid, String attr, String attribute, String value) {
		if (uiid == null) {
			uiSet(attr, attribute, value);
			return;
		}
		if (attr == null || attribute == null) return;
		synchronized (uiSessions) {
			Hashtable<String, String> m = uiSessions.get(uiid);
			if (m == null) {
				// Removing from a session with no attributes creates no empty map.
				if (value == null) return;
				m = new Hashtable<String, String>();
				uiSessions.put(uiid, m);
			}
			if (value == null) m.remove(attr + "." + attribute);
			else m.put(attr + "." + attribute, value);
		}
	}

	public static String uiGet(String id, String attr) {
		if (id == null || attr == null) return null;
		return ui.get(id + "." + attr);
	}

	/** A session's attribute, else the global one. */
	public static String uiGet(String session, String id, String attr) {
		if (id == null || attr == null) return null;
		Hashtable<String, String> m = (session == null) ? null : uiSessions.get(session);
		String v = (m == null) ? null : m.get(id + "." + attr);
		// The session's value hides the global one.
		return (v != null) ? v : ui.get(id + "." + attr);
	}

	public static void uiClear(String key) {
		if (key == null) return;
		// Only the session's attributes go; the global ones stay. The user event is called even
		// when the session had none.
		uiSessions.remove(key);
		try {
			userCode.uiClearEvent(key);
		} catch (Exception e) {
			raldabex.errorLog("Exception in user event call: uiClearEvent() - " + e);
		}
	}

	/** JSON object {"<id>.<attr>": value} of the global attributes, the plug-ins' scopes and those of the session (and the web audio queue). */
	static String uiStateGet(String session) {
		JSONObject o = new JSONObject();
		// Iteration of a Hashtable must hold its lock.
		synchronized (ui) {
			for (Map.Entry<String, String> e : ui.entrySet()) o.put(e.getKey(), e.getValue());
		}
		synchronized (uiSessions) { // the plug-ins' shared scopes ("<name>.scope!", "<name>.scope") show to every session
			for (Map.Entry<String, Hashtable<String, String>> e : uiSessions.entrySet()) {
				if (e.getKey().endsWith("scope!") || e.getKey().endsWith(".scope")) for (Map.Entry<String, String> a : e.getValue().entrySet()) o.put(a.getKey(), a.getValue());
			}
		}
		// Added last, so the session's own values win over global and scope values with the same
		// key.
		Hashtable<String, String> m = (session == null) ? null : uiSessions.get(session);
		if (m != null) {
			synchronized (m) {
				for (Map.Entry<String, String> e : m.entrySet()) o.put(e.getKey(), e.getValue());
			}
		}
		Vector<String> audio = audioServerWebQueue; // the web audio queue reaches the sessions: /x/audio/<id>/file.wav
		if (session != null && !audio.isEmpty()) o.put("webaudio.queue", String.join(",", audio));
		return o.toString();
	}

	// ------------------------------------------------------------------------------------------
	// User timers (no timer schedule file: nothing becomes due here; scheduler.ini is UserScheduler's)

	private static final Hashtable<String, Boolean> userTimers = new Hashtable<String, Boolean>();

	public static Vector<String> userTimersDue(int dow, int hour, int minute) {
		// Always empty: no user timer is ever due.
		return new Vector<String>();
	}

	public static Vector<String> userTimersPastDue(int dow, int hour, int minute) {
		return new Vector<String>();
	}

	/** Records the state of a user timer; 1 = done, 0 = error. */
	public static int userTimerSetState(String name, boolean active) {
		if (name == null) return 0;
		userTimers.put(name, active);
		return 1;
	}

	// ------------------------------------------------------------------------------------------
	// Program timers: one shot, on the monotonic clock (wall-clock changes do not move them)

	private static final Hashtable<String, Long> programTimers = new Hashtable<String, Long>();

	/** Starts (or restarts) the timer name: due after seconds. */
	static void programTimerSet(String name, int seconds) {
		if (name == null) return;
		// Names are upper-cased, so "a" and "A" are one timer. The long multiply avoids int
		// overflow: 90 s adds 90000000000 ns. Zero or negative seconds is due at the next check.
		programTimers.put(name.toUpperCase(), System.nanoTime() + seconds * 1000000000L);
	}

	/** The names of the timers due now (removed), null when none. */
	public static String[] programTimerDue() {
		long now = System.nanoTime();
		Vector<String> due = new Vector<String>();
		synchronized (programTimers) {
			for (Enumeration<String> e = programTimers.keys(); e.hasMoreElements();) {
				String name = e.nextElement();
				// Compared by difference, so a wrap of nanoTime still orders correctly.
				if (now - programTimers.get(name) >= 0) due.add(name);
			}
			// Removed after the scan, not while enumerating.
			for (String name : due) programTimers.remove(name);
		}
		// null, not an empty array, when nothing is due.
		return due.isEmpty() ? null : due.toArray(new String[0]);
	}

	/** Called after a wall-clock jump: the timers run on the monotonic clock, nothing to re-base. */
	public static void programTimerRepeatResetAll() {
	}

	// ------------------------------------------------------------------------------------------
	// Database

	private static Connection dbConnection = null;
	private static volatile boolean dbHousekeeping = false;

	/** The shared connection to the HSQLDB database data/raldabex (opened on first use), null on error. */
	public static synchronized Connection getRaldabexDBConnection() {
		try {
			// A closed connection is reopened. On failure null is returned, and the next call
			// tries again.
			if (dbConnection == null || dbConnection.isClosed()) {
				Class.forName("org.hsqldb.jdbc.JDBCDriver");
				boolean first = (dbConnection == null);
				dbConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex", "raldabex", "<DB_PASSWORD>");
				// The hook is added only at the first open, so a reconnection adds no second one.
				if (first) {
					Runtime.getRuntime().addShutdownHook(new Thread() {
						public void run() {
							// At JVM exit the database gets SHUTDOWN, so its files are closed in
							// order.
							dbExecute("SHUTDOWN");
						}
					});
				}
				raldabex.messageLog("RALDABEX Database: connected");
			}
		} catch (Exception e) {
			raldabex.errorLog("RALDABEX Database: connection error - " + e);
			dbConnection = null;
		}
		return dbConnection;
	}

	private static synchronized boolean dbExecute(String sql) {
		// Never opens the connection; false when there is none or the statement fails.
		if (dbConnection == null) return false;
		try (Statement st = dbConnection.createStatement()) {
			st.execute(sql);
			return true;
		} catch (Exception e) {
			raldabex.errorLog("RALDABEX Database: " + sql + " error - " + e);
			return false;
		}
	}

	public static void raldabexDatabaseCheckPoint() {
		dbExecute("CHECKPOINT");
	}

	public static void raldabexDatabaseHousekeeping() {
		dbHousekeeping = true;
		try {
			if (dbExecute("CHECKPOINT DEFRAG") && Configuration.verboseLog) raldabex.messageLog("RALDABEX Database: defrag done");
		} finally {
			// Cleared even when the defrag throws, so the flag cannot stay set.
			dbHousekeeping = false;
		}
	}

	public static boolean raldabexDatabaseHousekeepingInProgress() {
		return dbHousekeeping;
	}

	// ------------------------------------------------------------------------------------------
	// Time stamps

	private static final long startTimeStamp = ManagementFactory.getRuntimeMXBean().getStartTime();

	/** The run state time stamp (the file manager watches it through "runts"): the start of this run. */
	public static long runTimeStampGet() {
		return startTimeStamp;
	}

	public static long startTimeStampGet() {
		return startTimeStamp;
	}

	// ------------------------------------------------------------------------------------------
	// High availability

	private static volatile boolean haActive = true;
	private static volatile long haBeaconTime = 0;

	public static boolean haActiveStateGet() {
		return haActive;
	}

	public static void haActiveStateSet(boolean active) {
		// No change means no log and no user event.
		if (haActive == active) return;
		raldabex.messageLog("High Availability: this server is now " + (active ? "active" : "inactive"));
		haActive = active;
		try {
			userCode.haActiveEvent(active);
		} catch (Exception e) {
			raldabex.errorLog("Exception in user event call: haActiveEvent(" + active + ") - " + e);
		}
	}

	public static long haBeaconTimeGet() {
		return haBeaconTime;
	}

	public static void haBeaconTimeSet() {
		haBeaconTime = System.currentTimeMillis();
	}

	/** True when HA mode is on and this server is not the active one. */
	public static boolean haEventCommandsDisabled() {
		// haMode 0 (no HA) never disables commands.
		return Configuration.haMode != 0 && !haActive;
	}

	/** Nothing forces this server inactive. */
	public static boolean haForceInactiveStateGet() {
		return false;
	}

	/** Master only: tells the slave (its SysLogServer) that the shared files changed. */
	public static void haFilesChangeNotify() {
		haNotify("FILES");
	}

	/** Master only: tells the slave that a kept variable (name ending with '!') changed. */
	private static void haVarsChangeNotify() {
		haNotify("VARS");
	}

	private static void haNotify(String what) {
		// Only a master (haMode 1) with a known slave sends. UDP has no delivery check; send
		// errors are only logged.
		if (Configuration.haMode != 1 || Configuration.haSlaveIP == null) return;
		try (DatagramSocket s = new DatagramSocket()) {
			// "VARS" gives "HA MASTER VARSCHANGED", with no space before CHANGED.
			byte[] data = ("HA MASTER " + what + "CHANGED").getBytes();
			s.send(new DatagramPacket(data, data.length, Configuration.haSlaveIP, Configuration.SysLogServerPort));
		} catch (Exception e) {
			raldabex.errorLog("High Availability: " + what.toLowerCase() + " change notification error - " + e);
		}
	}

	/** Slave: a request to the master's web server with RemoteServerPassword. */
	private static byte[] haMasterGet(String path) throws Exception {
		// The password is appended to the path. The 5 s timeouts keep a dead master from holding
		// the sync.
		URLConnection uc = new URL("HTTP", Configuration.haMasterIP.getHostAddress(), Configuration.HTTPServerPort,
				path + Configuration.RemoteServerPassword).openConnection();
		uc.setConnectTimeout(5000);
		uc.setReadTimeout(5000);
		try (InputStream in = uc.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Slave: copies the shared files from the master's web server (/x/hafileget), the master's keys.data as
	 * keys.master.data, then reloads them.
	 */
	public static void haFilesSync(boolean fromMaster) {
		if (Configuration.verboseLog) raldabex.messageLog("High Availability: files changed on the master");
		// haFiles is also the lock of haVarsSync, so a files sync and a variables sync never
		// interleave.
		synchronized (haFiles) {
			for (String name : haFiles) {
				// The master's keys.data is saved as keys.master.data, so the slave's own
				// keys.data is not overwritten.
				File f = new File(name.equals("keys.data") ? "keys.master.data" : name);
				// Written to ".~name" in the same directory and moved over the file, so a reader
				// never sees half a file.
				File temp = new File(f.getParentFile(), ".~" + f.getName());
				try {
					byte[] data = haMasterGet("/x/hafileget?" + name + "*");
					if (f.getParentFile() != null) f.getParentFile().mkdirs();
					Files.write(temp.toPath(), data);
					Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					raldabex.messageLog("High Availability: " + name + " copied from the master");
				} catch (FileNotFoundException e) {
					if (f.delete()) raldabex.messageLog("High Availability: " + name + " deleted as on the master");
				} catch (Exception e) {
					raldabex.errorLog("High Availability: can't copy " + name + " from the master - " + e);
				}
			}
		}
		// Reloaded even when some copies failed.
		Access.accessFileCheckLoad(false);
		Access.reloadKeys();
		UserScheduler.execute();
	}

	/** The files that the master serves to the slave (RequestProcessor's /x/hafileget). */
	static final List<String> haFiles = Arrays.asList("access.ini", "scheduler.ini", "keys.data", "wiring/whitelist.in.txt",
			"wiring/whitelist.out.txt", "wiring/blacklist.in.txt", "wiring/blacklist.out.txt");

	/** Master: its kept variables (names ending with '!') as properties text, for the slave (/x/havarsget). */
	static byte[] haVarsGet() throws Exception {
		varsLoad();
		Properties p = new Properties();
		// Iterates a copy so the vars lock is not held while building.
		for (Map.Entry<String, String> e : new HashMap<String, String>(vars).entrySet()) {
			if (e.getKey().endsWith("!")) p.setProperty(e.getKey(), e.getValue());
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.store(b, null);
		return b.toByteArray();
	}

	/** Slave: takes the master's kept variables as its own (a kept variable that the master lacks is deleted). */
	public static void haVarsSync(boolean fromMaster) {
		if (Configuration.verboseLog) raldabex.messageLog("High Availability: variables changed on the master");
		Properties p = new Properties();
		synchronized (haFiles) {
			try {
				p.load(new ByteArrayInputStream(haMasterGet("/x/havarsget?")));
			} catch (Exception e) {
				raldabex.errorLog("High Availability: can't take the variables from the master - " + e);
				return;
			}
			varsLoad();
			// A copy is iterated because varSet(name, null) removes from vars. Unchanged values
			// cause no events, since varSet skips them.
			for (String name : new HashSet<String>(vars.keySet())) {
				if (name.endsWith("!") && p.getProperty(name) == null) varSet(name, null);
			}
			for (String name : p.stringPropertyNames()) varSet(name, p.getProperty(name));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Cameras

	/** A camera is fetched only while someone has asked for its images within this time. */
	private static final long CAMERA_VIEW_TIMEOUT = 10000;
	/** Recorded frames kept per camera (the oldest are deleted). */
	private static final int CAMERA_REC_MAX_FRAMES = 10000;

	/**
	 * Per camera state. Only camo creation and recording take the object's lock; other fields are
	 * single reference or value writes.
	 */
	private static final class Camera {
		CAMObject camo;
		CameraCache frame = new CameraCache();
		CameraCache thumb = new CameraCache();
		String frameType, thumbType;
		int width = -1, height = -1, thumbWidth = -1, thumbHeight = -1;
		long viewTime, thumbViewTime;
		long recUntil = -1;
		int recIndex = -1;
		boolean error;
		String report = "";
	}

	private static final Hashtable<Integer, Camera> cameras = new Hashtable<Integer, Camera>();

	private static Camera camera(int camIndex) {
		synchronized (cameras) {
			Camera c = cameras.get(camIndex);
			if (c == null) {
				c = new Camera();
				cameras.put(camIndex, c);
			}
			return c;
		}
	}

	public static CAMObject camoGet(int camIndex) {
		Camera c = camera(camIndex);
		synchronized (c) {
			if (c.camo == null) c.camo = new CAMObject(camIndex);
			return c.camo;
		}
	}

	public static void cameraSet(byte[] data, String contentType, int camIndex) {
		Camera c = camera(camIndex);
		c.frameType = contentType;
		// A new CameraCache replaces the old one, so a reader taking the reference sees data and
		// time stamp together.
		c.frame = new CameraCache(data);
		c.error = false;
	}

	public static void thumbSet(byte[] data, String contentType, int camIndex) {
		Camera c = camera(camIndex);
		c.thumbType = contentType;
		c.thumb = new CameraCache(data);
	}

	public static void cameraScratch(int camIndex) {
		camera(camIndex).frame = new CameraCache();
	}

	public static void thumbScratch(int camIndex) {
		camera(camIndex).thumb = new CameraCache();
	}

	public static void cameraError(int camIndex) {
		camera(camIndex).error = true;
	}

	/** The last frame (or thumbnail) of a camera, null when none; the camera counts as viewed from now. */
	static CameraFrame cameraGet(int camIndex, boolean thumb) {
		Camera c = camera(camIndex);
		long now = System.currentTimeMillis();
		CameraCache cc;
		String type;
		if (thumb) {
			c.thumbViewTime = now;
			cc = c.thumb;
			type = c.thumbType;
		} else {
			c.viewTime = now;
			cc = c.frame;
			type = c.frameType;
		}
		// The view is marked before the null check, so a request with no frame yet still starts
		// fetching.
		if (cc.data == null) return null;
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(cc.timestamp));
		// A frame with no content type is served as image/jpeg.
		return new CameraFrame(cc.data, date, type == null ? "image/jpeg" : type);
	}

	/** Frame sizes, -1 = unchanged. */
	public static void cameraSetFramesSize(int camIndex, int width, int height, int thumbWidth, int thumbHeight) {
		Camera c = camera(camIndex);
		if (width != -1) c.width = width;
		if (height != -1) c.height = height;
		if (thumbWidth != -1) c.thumbWidth = thumbWidth;
		if (thumbHeight != -1) c.thumbHeight = thumbHeight;
	}

	/** Cameras are enabled: the client threads always run. */
	public static boolean cameraStatus(int camIndex) {
		return true;
	}

	/** True when nobody is looking at the camera images. */
	public static boolean cameraSkip(int camIndex) {
		// viewTime starts at 0, so a camera is skipped until its first view.
		return System.currentTimeMillis() - camera(camIndex).viewTime > CAMERA_VIEW_TIMEOUT;
	}

	public static boolean thumbSkip(int camIndex) {
		return System.currentTimeMillis() - camera(camIndex).thumbViewTime > CAMERA_VIEW_TIMEOUT;
	}

	/** The viewed state now (previous state given by the caller). */
	public static boolean cameraViewCheck(long heartbeat, int camIndex, boolean cameraview) {
		// Measured against the caller's heartbeat, not now. The event fires only when the state
		// flips.
		boolean view = heartbeat - camera(camIndex).viewTime <= CAMERA_VIEW_TIMEOUT;
		if (view != cameraview && Configuration.verboseLog) {
			raldabex.messageLog("Camera [" + camIndex + "] " + (view ? "viewed" : "not viewed"));
		}
		if (view != cameraview) userCode.CameraViewEvent(camIndex, view);
		return view;
	}

	/** No static background is kept for motion detection. */
	public static boolean cameraStatic(int camIndex) {
		return false;
	}

	/** Starts (or extends) the recording of a camera for the given seconds from now. */
	public static void cameraRecTrigger(String camName, Object p1, int camIndex, String reason, int seconds, boolean p5) {
		// The end is set to now + seconds, replacing any earlier end.
		camera(camIndex).recUntil = System.currentTimeMillis() + seconds * 1000L;
		if (Configuration.eventsLog) raldabex.messageLog("CAMERA RECORDING: " + camName + " - " + reason + " - " + seconds + " s");
	}

	/** True when a frame taken at time t is to be recorded. */
	public static boolean cameraRecStatus(long t, int camIndex) {
		// t of 0 or less is never recorded; recUntil starts at -1.
		return t > 0 && t <= camera(camIndex).recUntil;
	}

	private static File cameraRecDir(int camIndex) {
		String name = null;
		try {
			name = Configuration.Cameras.elementAt(camIndex);
		} catch (Exception e) {
		}
		// The directory is the configured camera name, else the index.
		return new File("motion", (name != null) ? name : Integer.toString(camIndex));
	}

	private static File cameraRecFile(File dir, int index) {
		File f = new File(dir, index + ".jpg");
		// .jpg wins when both files exist.
		return f.exists() ? f : new File(dir, index + ".png");
	}

	/** Records a frame as motion/<camera>/<n>.jpg|png, n counting up; the file time is the frame time. */
	public static void cameraRecSet(byte[] data, long heartbeat, int camIndex) {
		if (data == null || data.length < 2) return;
		Camera c = camera(camIndex);
		synchronized (c) {
			File dir = cameraRecDir(camIndex);
			try {
				// The counter is found once per run from the highest numbered file, so numbering
				// goes on after a restart: 7.jpg and 12.png give 13 next. Names without a number
				// are skipped.
				if (c.recIndex < 0) {
					c.recIndex = 0;
					String[] names = dir.list();
					if (names != null) {
						for (String n : names) {
							try {
								c.recIndex = Math.max(c.recIndex, Integer.parseInt(n.substring(0, n.indexOf('.'))));
							} catch (Exception e) {
							}
						}
					}
				}
				dir.mkdirs();
				int index = ++c.recIndex;
				// The first two bytes of the PNG signature mark a PNG; anything else is stored as
				// .jpg.
				boolean png = (data[0] == (byte) 0x89 && data[1] == (byte) 0x50);
				File f = new File(dir, index + (png ? ".png" : ".jpg"));
				Files.write(f.toPath(), data);
				// The file time carries the frame time that cameraRecGet shows as its date.
				f.setLastModified(heartbeat);
				// Keeps the last 10000: writing frame 10001 deletes frame 1.
				if (index > CAMERA_REC_MAX_FRAMES) cameraRecFile(dir, index - CAMERA_REC_MAX_FRAMES).delete();
			} catch (Exception e) {
				raldabex.errorLog("Camera [" + camIndex + "] recording error - " + e);
			}
		}
	}

	/** A recorded frame, null when not found. */
	public static CameraFrame cameraRecGet(int camid, int frameindex, int p2, int p3) {
		File f = cameraRecFile(cameraRecDir(camid), frameindex);
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
			return new CameraFrame(data, date, f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
		} catch (Exception e) {
			return null;
		}
	}

	public static void cameraReportSet(String newCameraReport, int camIndex) {
		// null is stored as "".
		camera(camIndex).report = (newCameraReport == null) ? "" : newCameraReport;
	}

	public static String cameraReportGet(int camIndex) {
		return camera(camIndex).report;
	}

	// ------------------------------------------------------------------------------------------
	// DMX: channel c = bus * 1000 + n, n = 1..512. Mode: 0 normal, -2 merge requested, -3 merged, -4 unmerge requested

	private static final Hashtable<Integer, int[]> dmxLevels = new Hashtable<Integer, int[]>();
	private static final Hashtable<Integer, int[]> dmxModes = new Hashtable<Integer, int[]>();
	private static final Object dmxSignal = new Object();
	private static long dmxChanges = 1;

	private static int[] dmxBus(Hashtable<Integer, int[]> t, int c) {
		synchronized (t) {
			int[] a = t.get(c / 1000);
			if (a == null) {
				// 513 slots so channels 1..512 index directly; slot 0 is unused. Channel 2005 is
				// bus 2, slot 5.
				a = new int[513];
				t.put(c / 1000, a);
			}
			return a;
		}
	}

	private static boolean dmxChannelValid(int c) {
		int n = c % 1000;
		// Rejects negatives and n of 0 or above 512, such as 1000 or 1513.
		return c >= 0 && n >= 1 && n <= 512;
	}

	private static void dmxChanged() {
		synchronized (dmxSignal) {
			// A counter, not a flag: each waiter compares it with the mark it last saw.
			dmxChanges++;
			dmxSignal.notifyAll();
		}
	}

	/** Waits (at most timeout ms) for a change after ts; returns the new change mark. */
	public static long dmxDispatchWait(long ts, int timeout) {
		synchronized (dmxSignal) {
			// Returns at once when a change came after ts. On timeout or interrupt the unchanged
			// mark is returned.
			if (dmxChanges <= ts) {
				try {
					dmxSignal.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
			return dmxChanges;
		}
	}

	/** Sets the level (0-255) of a channel. */
	public static void dmxSet(int c, int level) {
		if (!dmxChannelValid(c)) return;
		int[] a = dmxBus(dmxLevels, c);
		// Clamped: -5 becomes 0 and 300 becomes 255. Waiters and user events are told only of a
		// real change.
		int l = Math.max(0, Math.min(255, level));
		if (a[c % 1000] != l) {
			a[c % 1000] = l;
			dmxChanged();
			userCode.DmxEvent(c, l);
		}
	}

	public static int dmxGet(int c) {
		return dmxChannelValid(c) ? dmxBus(dmxLevels, c)[c % 1000] : 0;
	}

	/** The channel mode when special (< 0), else its level. */
	public static int dmxGetMode(int c) {
		if (!dmxChannelValid(c)) return -1;
		int m = dmxBus(dmxModes, c)[c % 1000];
		// Mode 0 or above reads as the level.
		return (m < 0) ? m : dmxBus(dmxLevels, c)[c % 1000];
	}

	public static void dmxSetMode(int c, int mode) {
		if (!dmxChannelValid(c)) return;
		int[] a = dmxBus(dmxModes, c);
		if (a[c % 1000] != mode) {
			a[c % 1000] = mode;
			// Only the request modes wake the dispatcher; -3 and 0 do not.
			if (mode == -2 || mode == -4) dmxChanged();
		}
	}

	/** Back to normal mode for the channels from..to. */
	public static void dmxClearMergeStatus(int from, int to) {
		for (int c = from; c <= to; c++) {
			// Clears without waking the dispatcher.
			if (dmxChannelValid(c)) dmxBus(dmxModes, c)[c % 1000] = 0;
		}
	}

	/** After a (re)connection of a bus monitor: the merged channels must be merged again. */
	public static void dmxResetMerge() {
		boolean changed = false;
		synchronized (dmxModes) {
			for (int[] a : dmxModes.values()) {
				for (int i = 1; i <= 512; i++) {
					if (a[i] == -3) {
						// Back to "merge requested", so the reconnected monitor merges them again.
						a[i] = -2;
						changed = true;
					}
				}
			}
		}
		if (changed) dmxChanged();
	}

	/** The level read from the bus for a merged channel. */
	public static void dmxSetWhenMerged(int c, int level) {
		// Bus levels are taken only for merged channels.
		if (dmxGetMode(c) == -3) dmxSet(c, level);
	}

	/** The bus exists in the configuration. */
	public static boolean dmxBusStatus(int dmxIndex) {
		return Configuration.dmxServers != null && dmxIndex >= 0 && dmxIndex < Configuration.dmxServers.size();
	}

	// ------------------------------------------------------------------------------------------
	// Data loggers: a data logger whose id is the name of an I/O point or of a variable logs its numeric values

	private static final Set<String> dataLoggers = java.util.Collections.synchronizedSet(new HashSet<String>());

	/** The data logger id (lower case) logs the I/O point or variable of that name. */
	static void dataLoggerRegister(String id) {
		dataLoggers.add(id);
	}

	private static void dataLoggerUpdate(String name, String value) {
		// Names are matched lower case. A value that is not a number is not logged.
		if (dataLoggers.isEmpty()) return;
		String id = name.toLowerCase();
		if (!dataLoggers.contains(id)) return;
		try {
			DataLogger.update(id, Double.valueOf(value));
		} catch (NumberFormatException e) {
		}
	}

	// ------------------------------------------------------------------------------------------
	// Music players: a player whose state changed is polled for a few seconds, then reset

	private static final long MUSIC_REFRESH_MILLIS = 5000;
	private static final Hashtable<Integer, Long> musicCommandTime = new Hashtable<Integer, Long>();
	private static final Hashtable<Integer, Long> musicStatusTime = new Hashtable<Integer, Long>();

	public static void musicInitialize() {
		musicCommandTime.clear();
		musicStatusTime.clear();
	}

	/** Players to poll: +index while in the refresh window, -index for the last poll. */
	public static Vector<Integer> musicPlayerRefreshList() {
		Vector<Integer> v = new Vector<Integer>();
		long now = System.currentTimeMillis();
		synchronized (musicCommandTime) {
			for (Map.Entry<Integer, Long> e : musicCommandTime.entrySet()) {
				// +index within 5 s of the last change, -index after it, until the player is
				// reset.
				v.add((now - e.getValue() < MUSIC_REFRESH_MILLIS) ? e.getKey() : -e.getKey());
			}
		}
		return v;
	}

	/** The player state changed (or its poll failed): poll it. */
	public static void musicPlayerSetCommandTime(int index) {
		// abs maps a -index from the refresh list back to the player.
		musicCommandTime.put(Math.abs(index), System.currentTimeMillis());
	}

	/** The player status was read. */
	public static void musicPlayerMarkCommandTime(int index) {
		musicStatusTime.put(index, System.currentTimeMillis());
	}

	public static void musicPlayerResetCommandTime(int index) {
		// Out of the polling list; its status time is kept.
		musicCommandTime.remove(index);
		musicStatusTime.put(index, System.currentTimeMillis());
	}

	/** The players synchronized with a player: no sync groups are kept, null. */
	public static Vector<Integer> musicPlayerGetSync(int index) {
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Locations, PBX, sun, web audio

	/** Client MAC address -> location zone. */
	static final Hashtable<Long, Integer> locationClientsZone = new Hashtable<Long, Integer>();
	/** Client IP address -> time of its last page request. */
	static final Hashtable<String, Long> locationClientsIP = new Hashtable<String, Long>();
	/** PBX id -> {address, caller, called} of the last call. */
	static final Hashtable<String, String[]> pbxCalls = new Hashtable<String, String[]>();
	static volatile int sunAzimuth, sunElevation;
	private static Vector<String> audioServerWebQueue = new Vector<String>();

	public static void locationClientSetIP(InetAddress addr) {
		if (addr != null) locationClientsIP.put(addr.getHostAddress(), System.currentTimeMillis());
	}

	/** A client associated (up) to or left a location zone. */
	public static void locationClientSetZone(long mac, int zoneId, String sub, boolean up) {
		synchronized (locationClientsZone) {
			if (up) {
				locationClientsZone.put(mac, zoneId);
			} else {
				Integer z = locationClientsZone.get(mac);
				// A leave removes the client only from the zone it is still in, so a late leave of
				// an old zone keeps the new one.
				if (z != null && z == zoneId) locationClientsZone.remove(mac);
			}
		}
		if (Configuration.verboseLog) raldabex.messageLog("LOCATION: " + Long.toHexString(mac) + " zone " + zoneId + (up ? " up" : " down"));
		// The MAC is printed as 12 hex digits with colons: 0x0011223344aa gives
		// "00:11:22:33:44:aa". zoneId indexes LocationBases.
		userCode.LocationEvent(String.format("%012x", mac).replaceAll("(..)(?!$)", "$1:"), Configuration.LocationBases.elementAt(zoneId), up);
	}

	public static void pbxCallSet(String id, String hostAddress, String caller, String called) {
		if (id == null) return;
		synchronized (pbxCalls) {
			String[] c = pbxCalls.get(id);
			if (c == null) {
				c = new String[3];
				pbxCalls.put(id, c);
			}
			// The address is always replaced; a null caller or called keeps the earlier one.
			c[0] = hostAddress;
			if (caller != null) c[1] = caller;
			if (called != null) c[2] = called;
		}
		if (Configuration.eventsLog) raldabex.messageLog("PBX CALL: " + id + " " + hostAddress + " caller=" + caller + " called=" + called);
		// The event gets the merged values, not just the arguments.
		String[] call = pbxCalls.get(id);
		userCode.PBXCallEvent(id, call[1], call[2]);
	}

	public static void sunPositionSet(int azimuth, int elevation) {
		sunAzimuth = azimuth;
		sunElevation = elevation;
	}

	/** The web audio queue ("time@fileid[@...]") for the web clients. */
	public static void AudioServerWebQueueSet(Vector<String> webQueue) {
		// A copy, so later changes to the caller's vector do not show; null gives an empty queue.
		audioServerWebQueue = (webQueue == null) ? new Vector<String>() : new Vector<String>(webQueue);
	}
}
