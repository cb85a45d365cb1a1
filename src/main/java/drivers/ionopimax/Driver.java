/*
 * Connects a driver framework to the device files under /sys/devices/virtual/ionopimax. It reads
 * and writes those files directly, or runs shell commands over SSH when a remote host is
 * configured. init parses the config map, picks the mode and builds the list of data points to
 * poll. loop is then called repeatedly: it keeps to the poll interval and publishes every value
 * through ioWrite or ioWriteNoEvents. In local mode, loop also enforces the watchdog, dual SD,
 * battery alarm and power-failure shutdown policies, using values that readFile caches. command
 * sends framework writes back to the device, and end closes the connection and reports offline.
 */
package drivers.ionopimax;

import ch.ethz.ssh2.Connection;

import com.raldabex.SSHutil;
import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class Driver extends driverBase {

	public final static int DEFAULTSOCKETPORT = 0;
	public final static int COMMANDSQUEUESIZE = 256;
	public final static boolean SHUTDOWNWHENSLAVE = false;
	
	final private static int SSH_TIMEOUT_SECONDS = 3;
	
	/**
	 * Compared against loopTimestamp, so the alarm beeps at most once per 10 s while
	 * upsBatteryValue is 1.
	 */
	final private static long BATTERY_ALARM_INTERVAL_MILLIS = 10000; 	// interval to beep alarm when on battery power  
	final private static long TEMPERATURE_INTERVAL_MILLIS = 1000;		// interval to check CPU temperature 
	/**
	 * Timeout written to watchdog/timeout by the enforcement in loop and by the shutdown command
	 * path.
	 */
	final private static int WATCHDOG_TIMEOUT_SHORT_SECONDS = 60;		// static watchdog timeout 
	/**
	 * Written only to the .~watchdog.timeout control file, and only when watchdogEnableOption is
	 * 2.
	 */
	final private static int WATCHDOG_TIMEOUT_LONG_SECONDS = 3600;		// dynamic watchdog timeout
	
	final private static File sysfs = new File("/sys/devices/virtual/ionopimax");

	/**
	 * Length of the absolute sysfs path, set only in local init; readFile adds one to strip the
	 * path plus its slash, turning /sys/devices/virtual/ionopimax/ups/battery into ups.battery.
	 */
	private int sysfsPathnameLength = 0;
	
	private boolean quietOption = false;				// quiet option 
	private int shutdownMinutesOption = -1;				// timeout to start system shutdown in case of power failure and battery mode 
	private int watchdogEnableOption = 2;				// watchdog policy
														//   0 (false) = off after startup
														//   1 (true) = always on - static timeout
														//   2 (always) = always on - dynamic timeout
														//  -1 (ignore) = ignore watchdog settings and keep the last value 
	private int dualSdSyncOption = 0;					// dual SD card syncing mode
														//   0 (false) = no syncing
														//   1 (true) = automatic synchronization
														//   2 (manual) = synchronization triggered by the dualsdsync command
	
	private boolean startupEvents = false;				// event policy at startup
	private long pollIntervalMillis = 200;				// polling interval 

	private long loopTimestamp = 0;						// last loop timestamp in milliseconds
	private boolean genEvents = false;					// enable event generation
	
	/**
	 * Prefixes, not exact names: skipDataPoint drops any data point whose dotted name starts with
	 * one of them; null when no skip option is given.
	 */
	private String[] dataPointsSkipList = null;			// list of data points to be skipped
	
	/**
	 * Data point files found by scanDirectory and read in this order on every local loop pass.
	 */
	private ArrayList<File>files = new ArrayList<File>();

	/**
	 * While true, loop leaves the watchdog settings alone so the shutdown sequence in command is
	 * not overwritten.
	 */
	private Boolean watchdogControlSemaphore = new Boolean(false);
	
	private boolean localMode = true;
	
	SSHutil ssh;
	Connection connection = null;
	
	String[] sshReadOnlyFiles = null;
	String[] sshReadWriteFiles = null;
	String[] sshPollingDataPoints = null;
	
	/**
	 * Filled by initSSH; together with sshWriteOnlyDataPoints it is the only set of names command
	 * will forward to writeSSH.
	 */
	HashSet<String> sshReadWriteDataPoints = new HashSet<String>();
	HashSet<String> sshWriteOnlyDataPoints = new HashSet<String>();
	
	/**
	 * A single cat over every polled file, so one SSH round trip returns all values in
	 * sshPollingDataPoints order.
	 */
	String sshPollingCommand = null;
	
	private int watchdogEnabledValue = -1;				// watchdog enabled value (cached)
	/**
	 * Holds the first character of enable_mode as a char code, so loop compares it with 'D' and
	 * 'A'.
	 */
	private int watchdogEnableModeValue = -1;			// watchdog enable mode value (cached)
	private int watchdogExpiredValue = -1;				// watchdog expired value (cached)
	private int watchdogHeartbeatValue = -1;			// watchdog heartbeat value (cached)
	private int watchdogTimeoutValue = -1;				// watchdog timeout value (cached)
	private int upsBatteryValue = -1;					// power supply battery value (cached)
	private int sd1EnabledValue = -1;					// SD slot 1 enabled value (cached)
	private int sdSwitchValue = -1;						// SD switch value (cached)
	private int temperatureValue = -1;					// CPU temperature
	
	private long batteryTimestamp = 0;					// last time alarm was beeped
	private long shutdownTimestamp = 0;					// time when shutdown was detected
	private long temperatureTimestamp = 0;				// time when cpu temperature was read
	
	private long watchdogExpiredTimestamp = 0;			// watchdog expired timestamp

	/**
	 * Starts at -1 so the first heartbeat value read differs and causes one LED pulse.
	 */
	private int watchdogHeartbeatLastValue = -1;		// watchdogHeartbeat initial cached value
	
	private String name = null;
	
	
	/**
	 * Returns false on any fatal setup error; bad optional values are logged and their defaults
	 * kept.
	 */
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);

		this.name = name;
		
		// read parameters
		String host = config.get("host");
		if (host != null && !host.isEmpty() && !host.equals("127.0.0.1") && !host.equals("localhost")) {
			// SSH remote mode 
			
			// port (0 = default 22)
			int port;
			try {
				String sp = config.get("port");
				// A missing port reaches parseInt as null, which throws NumberFormatException, so
				// a port value is required in SSH mode; 0 means 22.
				port = Integer.parseInt(sp);
				if (port == 0) {
					port = 22;
				}
			} catch (NumberFormatException e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - port");
				return false;
			}

			// user (mandatory)
			String user = config.get("user");
			if (user == null || user.length() == 0) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - user");
				return false;
			}

			// password (mandatory)
			String password = config.get("password");
			if (password == null || password.length() == 0) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - password");
				return false;
			}

			// connect
			localMode = false;
			ssh = new SSHutil();
			try {
				// Connection failures are swallowed here and detected by the null check below.
				this.connection = ssh.connect(host, port, user, password);
			} catch (Exception e) {
			}
			if (this.connection == null) {
				errorLog("Iono Pi Max Driver - initialization error [" + name + "] - connection failed");
				return false;
			}

		} else {
			// local sysfs mode
			
			localMode = true;
		}
			
		// get configuration parameters
		String s;
		
		// polling interval
		s = config.get("pollinterval");
		if (s != null) {
			try {
				int i = Integer.parseInt(s);
				// Values outside 10..30000 ms are rejected and the 200 ms default stays.
				if (i < 10 || i > 30000) throw new Exception();
				pollIntervalMillis = i;
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - pollintervalmillis ignored");
			}
		}
		
		// startup events
		s = config.get("startupevents");
		if (s != null) {
			try {
				// parseBoolean never throws; any text other than "true" in any case gives false.
				startupEvents = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - startupevents ignored");
			}
		}
		// With startupevents false, the first successful poll publishes without events, and loop
		// then turns events on.
		genEvents = startupEvents;	// override at startup with required policy
		
		// quiet
		s = config.get("quiet");
		if (s != null) {
			try {
				quietOption = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - quiet ignored");
			}
		}

		// skip
		s = config.get("skip");
		if (s != null) {
			try {
				Vector<String> v = new Vector<String>();
				// Splits on space, comma or semicolon and drops empty tokens, so "ups, cpu;"
				// becomes the prefixes ups and cpu.
				String[] a = s.split("[ ,;]");
				for (int i=0; i<a.length; i++) {
					String dp = a[i].trim();
					if (dp.length() > 0) {
						v.add(dp);
					}
				}
				dataPointsSkipList = v.toArray(new String[v.size()]);
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - skip ignored");
			}
		}
		
		if (localMode) {	// these options makes sense only in local mode

			// shutdown minutes
			s = config.get("shutdown_minutes");
			if (s != null) {
				try {
					int i = Integer.parseInt(s);
					if (i < 0) throw new Exception();
					shutdownMinutesOption = i;
				} catch (Exception e) {
					errorLog("Iono Pi Max Driver - option error [" + name + "] - shutdown_minutes ignored");
				}
			}
	
			// watchdog
			s = config.get("watchdog");
			// A null value matches none of the words and silently keeps the default 2 (dynamic
			// timeout); unknown words are logged and also keep the default.
			if ("false".equalsIgnoreCase(s)) {
				watchdogEnableOption = 0;
			} else if ("true".equalsIgnoreCase(s)) {
				watchdogEnableOption = 1;				
			} else if ("always".equalsIgnoreCase(s)) {
				watchdogEnableOption = 2;
			} else if ("ignore".equalsIgnoreCase(s)) {
				watchdogEnableOption = -1;				
			} else if (s != null) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - watchdog ignored");
			}
			
			// dual sd syncing
			s = config.get("dualsdsync");
			if ("false".equalsIgnoreCase(s)) {
				dualSdSyncOption = 0;
			} else if ("true".equalsIgnoreCase(s)) {
				dualSdSyncOption = 1;				
			} else if ("manual".equalsIgnoreCase(s)) {
				dualSdSyncOption = 2;
			} else if (s != null) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - dualsdsync ignored");
			}
			// Options 1 and 2 register the heartbeat; 0 and -1 do not.
			if (watchdogEnableOption > 0) {
				registerMainLoopHeartbeat(true);
			}

			try {
				// Option 2 writes 3600 to the .~watchdog.timeout control file in the working
				// directory; any other option deletes that file.
				controlFileWrite("watchdog.timeout", (watchdogEnableOption == 2 ? Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS) : null));
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - failed to set watchdog timeout");
			}
			
			// Automatic sync registers once here; manual mode registers only when the dualsdsync
			// command arrives.
			if (dualSdSyncOption == 1) {
				registerDualSdSync(true);
			}
			
			// check sysfs folder
			if (sysfs.isDirectory()) {
				sysfsPathnameLength = sysfs.getAbsolutePath().length();
				boolean b = scanDirectory(sysfs, 1);
				if (b) {
					ioWrite("connection", "online");
				}
				return b;
			} else {
				return false;
			}
			
		} else {	// SSH mode
						
			if (initSSH()) {
				ioWrite("connection", "online");
				return true;
			} else {
				this.ssh.disconnect();
				errorLog("Iono Pi Max Driver - initialization error [" + name + "] - connection failed (stage 2)");
				return false;
			}
		}
	}


	/**
	 * Returns true when at least one value was read this pass; a failed watchdog write returns
	 * false early and skips the battery and shutdown checks.
	 */
	public boolean loop() {

		boolean r = false;
		
		// keep a periodic polling time
		long ts = System.nanoTime() / 1000000;
		// Example at 200 ms: loopTimestamp 1000 and ts 1050 give a 50 ms gap, so it sleeps 150 and
		// advances to 1200; at ts 1300 the gap exceeds the interval, so it sleeps 20 and resyncs
		// to 1320. On the first call loopTimestamp is 0, so the else branch resyncs.
		long loopInterval = ts - loopTimestamp;
		if (loopInterval < pollIntervalMillis) {
			sleep(pollIntervalMillis - loopInterval);	
			loopTimestamp += pollIntervalMillis;
		} else {
			sleep(20);	// unoptimal condition: loop time is higher than poll interval
			loopTimestamp = ts + 20;
		}

		if (localMode) {	// direct access through sysfs
			
			// read CPU temperature
			if (loopTimestamp - temperatureTimestamp > TEMPERATURE_INTERVAL_MILLIS) {
				temperatureTimestamp = loopTimestamp;
				this.temperature(genEvents);
			}
			
			// scan data points
			for (int i = 0; i < files.size(); i++) {
				// Each readFile also refreshes the cached watchdog, UPS and SD values that the
				// checks below rely on.
				r |= readFile(files.get(i), genEvents);
				sleep(10);
			}
			
			if (r && genEvents == false) {	// signal startup completion and enable events
				genEvents = true;
			}
			
			// DualSD: keep SD slot 1 enabled
			if (dualSdSyncOption != 0 && sd1EnabledValue != 2) {
				// Rewritten on every pass until the read-back in writeSysFs caches sd1_enabled as
				// 2.
				writeSysFs("sd.sd1_enabled", "2");
			}
	
			// watchdog expired: shut down once
			if (watchdogExpiredValue == 1 && watchdogExpiredTimestamp == 0) {
				watchdogExpiredTimestamp = loopTimestamp;
				messageLog("Iono Pi Max Driver - watchdog timeout detected [" + name + "]");
				command("shutdown", "1");
			}
			
			// keep led feedback on watchdog heartbeat
			if (watchdogHeartbeatValue != watchdogHeartbeatLastValue) {
				watchdogHeartbeatLastValue = watchdogHeartbeatValue;
				writeSysFs("led.l4_g", "50");
				sleep(10);
				writeSysFs("led.l4_g", "0");
			}
			
			// enforce watchdogEnableOption
			synchronized (watchdogControlSemaphore) {   // do not interfere with the watchdog control function
				if (!watchdogControlSemaphore) {
					// Each case compares cached values with the wanted state and writes only on
					// mismatch; each writeSysFs refreshes the cache, so a setting that has taken
					// hold is not rewritten. Option -1 matches no case and leaves the watchdog
					// untouched.
					switch (watchdogEnableOption) {
					case 0:		// watchdog off
						if (watchdogEnableModeValue != 'D') {
							// On a mode change, the short timeout is written first and mcu.config
							// is written with "s" after it; the && chain stops at the first failed
							// write.
							if (!writeSysFs("watchdog.enable_mode", "D") || 
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)) || 
								!writeSysFs("mcu.config", "s"))
								return false;
						}
						if (watchdogEnabledValue != 0) {
							if (!writeSysFs("watchdog.enabled", "0"))
								return false;
						}
						break;
						
					case 1:		// watchdog on - static timeout
						if (watchdogEnableModeValue != 'D') {
							if (!writeSysFs("watchdog.enable_mode", "D") || 
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)) || 
								!writeSysFs("mcu.config", "s"))
								return false;
						}
						if (watchdogEnabledValue != 1) {
							if (!writeSysFs("watchdog.enabled", "1"))
								return false;
						}
						// With dual SD sync active, static mode wants sd_switch 1, while dynamic
						// mode below wants 2.
						if (dualSdSyncOption > 0) {
							if (sdSwitchValue != 1) {
								if (!writeSysFs("watchdog.sd_switch", "1") || !writeSysFs("mcu.config", "s"))
									return false;
							}
						}
						if (watchdogTimeoutValue != WATCHDOG_TIMEOUT_SHORT_SECONDS) {
							if (!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)))
								return false;
						}
						break;
						
					case 2:		// watchdog on - dynamic timeout
						if (watchdogEnableModeValue != 'A') {
							if (!writeSysFs("watchdog.enable_mode", "A") || 
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)) ||
								!writeSysFs("mcu.config", "s"))
								return false;
						}
						if (dualSdSyncOption > 0) {
							if (sdSwitchValue != 2) {
								if (!writeSysFs("watchdog.sd_switch", "2") || !writeSysFs("mcu.config", "s"))
									return false;
							}
						}
						if (watchdogTimeoutValue != WATCHDOG_TIMEOUT_SHORT_SECONDS) {
							if (!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS))) 
									return false;
						}
						break;
					}
				}
			}
			
			// power failure alarm
			if (!quietOption) {
				if (upsBatteryValue == 1) {
					if (loopTimestamp - batteryTimestamp > BATTERY_ALARM_INTERVAL_MILLIS) {
						batteryTimestamp = loopTimestamp;
						writeSysFs("buzzer.beep", "20 20 6");
					}
				}
			}
			
			// power failure shutdown
			if (shutdownMinutesOption != -1) {
				if (upsBatteryValue == 1) {
					if (shutdownTimestamp == 0) {
						shutdownTimestamp = loopTimestamp;
						messageLog("Iono Pi Max Driver - power failure detected [" + name + "] - shutdown in " + shutdownMinutesOption + " minutes");
					} else if (loopTimestamp - shutdownTimestamp > shutdownMinutesOption * 60000) {
						shutdownMinutesOption = -1;	// avoid more shutdown events
						messageLog("Iono Pi Max Driver - power failure detected [" + name + "] - shutdown now");
						command("shutdown", "1");
					}
				} else if (shutdownTimestamp != 0) {
					messageLog("Iono Pi Max Driver - power restored [" + name + "] - shutdown cancelled");
					shutdownTimestamp = 0;
				}
			}			
			return r;

		} else {	// SSH interface

			// In SSH mode none of the local watchdog, alarm or shutdown policies run; only values
			// are polled.
			r = pollSSH(genEvents);
			
			if (r && genEvents == false) {	// signal startup completion and enable events
				genEvents = true;
			}
			
			return r;
		}
	}


	public boolean end() {
		if (localMode) {
			// Releases the registration made by automatic sync or by a pending manual sync.
			if (dualSdSyncOption > 0) {
				registerDualSdSync(false);
			}
		} else {
			this.ssh.disconnect();
		}

		ioWrite("connection", "offline");
		
		return true;
	}

	
	/**
	 * In local mode, names other than shutdown and dualsdsync are written straight to sysfs; in
	 * SSH mode, names not found by initSSH are ignored.
	 */
	public void command(String name, String value) {
		try {
			if (localMode) {	// direct access through sysfs
				
				if (name.equals("shutdown")) {
					if (value.equals("1")) {
						writeSysFs("buzzer.beep", "3000");
						synchronized (watchdogControlSemaphore) {
							// Set while holding the lock so loop's watchdog enforcement cannot run
							// between these writes and undo them.
							watchdogControlSemaphore = true;
							// The && chain stops at the first failed write and falls through to
							// the error branch, which clears the flag so normal enforcement
							// resumes.
							if (writeSysFs("power.down_enable_mode", "A") &&
							    writeSysFs("power.down_delay", "2") &&
							    writeSysFs("power.down_enabled", "1") &&
							    writeSysFs("watchdog.timeout", "60") &&
							    writeSysFs("watchdog.down_delay", "60") &&
							    writeSysFs("watchdog.enabled", "1")) {
								messageLog("Iono Pi Max Driver - shutdown command [" + this.name + "] - shutdown now");
								// Writes .~shutdown in the working directory before the driver
								// loop is exited.
								controlFileWrite("shutdown", "shutdown");
								exit();	// exit driver loop
							} else {
								watchdogControlSemaphore = false;
								errorLog("Iono Pi Max Driver - shutdown command [" + this.name + "] - failed. Exit aborted");
							}
						}
					}
				} else if (name.equals("dualsdsync")) {
					// Only manual mode (2) with value "1" starts a sync; any other value or mode
					// is ignored.
					if (dualSdSyncOption == 2 && value.equals("1")) {
						registerDualSdSync(true);
						ioWrite("dualsdsync", "1");
					}
				} else {
					writeSysFs(name, value);
				}
				
			} else {	// SSH interface
				
				if (sshReadWriteDataPoints.contains(name) || sshWriteOnlyDataPoints.contains(name)) {
					writeSSH(name, value);
				}
				
			}
		} catch (Exception e) {
			errorLog("Iono Pi Max Driver - shutdown command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
		}
	}


	/**
	 * In manual mode it unregisters after the first report, so each dualsdsync command triggers
	 * one sync; the forced writes publish time and status even when unchanged.
	 */
	public void dualSdSyncWriteStatus(long time, int status) {
		// report dual SD sync result
		if (dualSdSyncOption == 2) {
			registerDualSdSync(false);	// unregister
			ioWrite("dualsdsync", "0");
		}
		ioWriteForced("dualsdsync.time", Long.toString(time));
		ioWriteForced("dualsdsync.status", Integer.toString(status));
	}

	/**
	 * Each call writes F through writeSysFs, whose read-back updates watchdogHeartbeatValue and so
	 * drives the LED pulse in loop.
	 */
	public void hearbeat() {
		// main loop heartbeat callback
		writeSysFs("watchdog.heartbeat", "F");
	}
	

	// scan sysfs recursively 
	private boolean scanDirectory(File d, int depth) {
		String fn = null;
		boolean success = false;
		// Uses the path as given, unlike readFile's absolute path, to form the dotted name passed
		// to skipDataPoint.
		final int sysfslen = sysfs.getPath().length() + 1;
		
		try {
			File[] fa = d.listFiles();
			for (int i = 0; i < fa.length; i++) {
				fn = fa[i].getName();
				// Symbolic links, dot files and uevent entries are ignored; subdirectories are
				// followed only while depth is above zero.
				if (Files.isSymbolicLink(fa[i].toPath()) || fn.startsWith(".") || fn.equals("uevent")) {
					// skip symlinks, trash files, and meta files
				} else if (fa[i].isDirectory() && depth > 0) {
					success |= scanDirectory(fa[i], depth - 1);
				} else if (fa[i].canRead()){
					BufferedReader in = null;
					try {
						in = new BufferedReader(new FileReader(fa[i]));
						String value = in.readLine();
						if (value != null) {
							// The file is probed with one readLine before it is added, so files
							// that read as empty at end of file are left out of polling.
							boolean skip = skipDataPoint(fa[i].getPath().substring(sysfslen).replace('/', '.'));
							if (!skip) {
								files.add(fa[i]);
							}
							success = true;
						}
					} catch (Exception e1) {			
					} finally {
						try {
							in.close();
						} catch (Exception e) {			
						}
					}
				}
			}
			return success;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * A null value deletes .~<name> in the working directory; otherwise the file is replaced with
	 * the value encoded as ASCII.
	 */
	private void controlFileWrite(String name, String value) throws Exception {
		if (value == null) {
			new File(".~" + name).delete();
		} else {
			FileOutputStream controlFileOutputStream = new FileOutputStream(".~" + name, false);
			OutputStreamWriter controlFileWriter = new OutputStreamWriter(controlFileOutputStream, "ASCII");
			controlFileWriter.write(value);
			controlFileWriter.close();
			controlFileOutputStream.close();
		}
	}
	

	private boolean writeSysFs(String name, String value) {

		try {
			// Lowercases and maps dots to slashes, so buzzer.beep becomes <sysfs>/buzzer/beep.
			File f = new File(sysfs, name.toLowerCase().replace('.', '/'));
			if (f.canWrite()) {
				BufferedWriter out = new BufferedWriter(new FileWriter(f));
				out.write(value);
				out.close();
				// The read-back publishes the new value with events and updates the caches that
				// loop checks next.
				this.readFile(f, true);	// refresh value
				return true;
			}
		} catch (Exception e) {
			errorLog("Iono Pi Max Driver - SysFS command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
			return false; 
		}	
		// Reached when the file is not writable, for example a read-only data point or a name with
		// no file.
		errorLog("Iono Pi Max Driver - SysFS command [" + this.name + "] - error [" + name + " = " + value + "]");
		return false;
	}

	
	private boolean readFile(File f, boolean events) {
		try {
			if (!f.canRead()) return false;
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(f));
				String value = in.readLine();
				if (value != null) {
					// Only the first line is used; an empty first line is still published as an
					// empty string.
					String dp = f.getAbsolutePath().substring(sysfsPathnameLength + 1).replace('/', '.');
					// cache local values for internal use
					if (dp.startsWith("watchdog.")) {
						// Matched by suffix within the watchdog group, so any watchdog file ending
						// in timeout updates watchdogTimeoutValue; a value that fails to parse
						// makes the method return false and leaves it unpublished.
						if (dp.endsWith("enabled")) {
							watchdogEnabledValue = Integer.parseInt(value);
						} else if (dp.endsWith("enable_mode")) {
							watchdogEnableModeValue = value.charAt(0);							
						} else if (dp.endsWith("expired")) {
							watchdogExpiredValue = Integer.parseInt(value);
						} else if (dp.endsWith("heartbeat")) {
							watchdogHeartbeatValue = Integer.parseInt(value);
						} else if (dp.endsWith("sd_switch")) {
							sdSwitchValue = Integer.parseInt(value);
						} else if (dp.endsWith("timeout")) {
							watchdogTimeoutValue = Integer.parseInt(value);
						}
					} else if (dp.equals("ups.battery")) {
						upsBatteryValue = Integer.parseInt(value);
					} else if (dp.equals("sd.sd1_enabled")) {
						sd1EnabledValue = Integer.parseInt(value);
					}
					if (events) {
						ioWrite(dp, value);
					} else {
						ioWriteNoEvents(dp, value);
					}					
				} else {
					errorLog("Iono Pi Max Driver - kernel module [" + name + "] - error reading " + f.getAbsolutePath());
					return false;
				}
			} catch (Exception e) {
				return false;
			} finally {
				try {
					in.close();
				} catch (Exception e) {			
				}
			}
		} catch (Exception e) {			
			return false;
		}
		return true;
	}


	private boolean temperature(boolean events){
		
		try {
			FileReader tempfr = new FileReader(new File("/sys/class/thermal/thermal_zone0/temp"));
			BufferedReader tempbr = new BufferedReader(tempfr);
			// The file holds thousandths of a degree, and integer division truncates, so 45678
			// becomes 45.
			int value = Math.round(Integer.parseInt(tempbr.readLine()) / 1000);
			tempbr.close();
			tempfr.close();
			// Publishes only when the whole-degree value changes.
			if (temperatureValue != value) {
				temperatureValue = value;
				if (events) {
					ioWrite("cpu.temperature", Integer.toString(value));
				} else {
					ioWriteNoEvents("cpu.temperature", Integer.toString(value));
				}
			}
			return true;
		} catch (Exception e) {			
			return false;
		}
	}

	
	private boolean initSSH() {

		StringBuffer sb = new StringBuffer();
		
		try {
			// scan remote sysfs
			String[] data = this.ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 220 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			for (int i=0; i<data.length; i++) {
				// substring(2) removes the leading "./" that find prints, so ./relay/o1 becomes
				// relay.o1; write-only points are not filtered by the skip list.
				sshWriteOnlyDataPoints.add(data[i].substring(2).replace('/', '.'));
			}
			data = this.ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 440 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			Vector<String> v = new Vector<String>();
			for (int i=0; i<data.length; i++) {
				String file = data[i].substring(2);
				boolean skip = skipDataPoint(file.replace('/', '.'));
				if (!skip) {
					v.add(file);
				}
			}
			sshReadOnlyFiles = v.toArray(new String[v.size()]);
			data = this.ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 660 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			v = new Vector<String>();
			for (int i=0; i<data.length; i++) {
				String file = data[i].substring(2);
				boolean skip = skipDataPoint(file.replace('/', '.'));
				if (!skip) {
					v.add(file);
				}
			}
			sshReadWriteFiles = v.toArray(new String[v.size()]);
			
			// Read-only names come first and read-write names after, matching the order of the cat
			// arguments so output line i belongs to data point i.
			sshPollingDataPoints = new String[sshReadOnlyFiles.length + sshReadWriteFiles.length];
			
			// build polling ssh command
			sb.append("cat");
			for (int i=0; i<sshReadOnlyFiles.length; i++) {
				sshPollingDataPoints[i] = sshReadOnlyFiles[i].replace('/', '.');
				sb.append(' ');
				sb.append(sshReadOnlyFiles[i]);
			}
			for (int i=0; i<sshReadWriteFiles.length; i++) {
				String dp = sshReadWriteFiles[i].replace('/', '.');
				sshPollingDataPoints[sshReadOnlyFiles.length + i] = dp;
				sshReadWriteDataPoints.add(dp);
				sb.append(' ');
				sb.append(sshReadWriteFiles[i]);
			}
			// Merges error output into the result, where pollSSH recognizes error lines by their
			// "cat: " prefix.
			sb.append(" 2>&1");
			sshPollingCommand = sb.toString();
			return true;
			
		} catch(Exception e) {
			return false;
		}
	}
	

	private boolean pollSSH(boolean events) {
		try {

			String[] data = this.ssh.execToStringArray(sysfs.getPath(), sshPollingCommand, SSH_TIMEOUT_SECONDS);
			
			// Any mismatch in line count discards the whole poll, since lines could no longer be
			// paired with data points.
			if (data.length == sshPollingDataPoints.length) {
				for (int i=0; i<data.length; i++) {
					if (!data[i].startsWith("cat: ")) {
						if (events) {
							ioWrite(sshPollingDataPoints[i], data[i]);
						} else {
							ioWriteNoEvents(sshPollingDataPoints[i], data[i]);
						}
					}
				}
			} else {
				return false;
			}
			return true;
			
		} catch(Exception e) {
			return false;
		}		
	}

	
	private boolean writeSSH(String name, String value) {
		
		try {
			String file = name.replace('.', '/');
			// single-quote the value so the remote shell treats it as literal text
			String command = "echo '" + value.replace("'", "'\\''") + "' > " + file + "; cat " + file;
			String[] data = this.ssh.execToStringArray(sysfs.getPath(), command, SSH_TIMEOUT_SECONDS);
			// Publishes the read-back only when it is exactly one non-empty line.
			if (data.length == 1 && data[0].length() > 0) {
				ioWrite(name, data[0]);
			}
		} catch(Exception e) {
			errorLog("Iono Pi Max Driver - SSH command [" + this.name + "] - error [" + name + " = " + value + "]");
			return false;
		}
		return true;
	}
	
	
	private boolean skipDataPoint(String name) {
		try{
			// With no skip option the list is null, the exception is caught and every name is
			// kept.
			for (int i=0; i<dataPointsSkipList.length; i++) {
				if (name.startsWith(dataPointsSkipList[i])) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {			
		}
		return false;
	}
	
	
}
