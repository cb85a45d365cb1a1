package plugins.modbusutil;

import com.raldabex.Configuration;
import com.raldabex.Modbus;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ModbusUtil extends userBase {

	private static final String SCHEDULER_PREFIX = "__RALDABEX_MODBUS_UTIL__";
	
	private static final int SCHEDULER_PREFIX_LENGTH = SCHEDULER_PREFIX.length();
	
	private static final int SCHEDULER_FILE_CHECK_INTERVAL_MILLIS = 5000;
	
	private static final int SCHEDULER_DISPLAY_REFRESH_INTERVAL_MILLIS = 5000;
	
	private static final int SCHEDULER_DISPLAY_REFRESH_INACTIVITY_TIMEOUT_MILLIS = 60000;

	private static final DecimalFormat TIME_FORMAT = new DecimalFormat("0.0##");
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	
	// requests cache, key = datapoint name + "=" + datapoint value
	private static Hashtable<String, ModbusUtilRequest> scheduleCache = new Hashtable<String, ModbusUtilRequest>();
	
	private static List<ModbusUtilRequest> scheduleFileLines = new Vector<ModbusUtilRequest>();
	
	private static File scheduleFile = new File("modbus-scheduler.ini");
	
	private static long scheduleFileLastModified = 0;
	
	private static boolean enabled = false;
	
	private static boolean active = false;
	
	private static long uiActivityLastTimeMillis = 0L;
	
	private static Boolean displayRequestsSemaphore = false;
	
	private static String nameDisplayFilter = "";
	
	private static int statusDisplayFilter = -1;
	
	
	/**
	 * Orders by the first dot field as text, then by the second field and then the third as
	 * integers. "dev.2.1" sorts before "dev.10.1". A missing or non-numeric field makes the pair
	 * compare equal.
	 */
	static final Comparator<ModbusUtilRequest> REQUESTS_COMPARE = new Comparator<ModbusUtilRequest>() {
        // compare device and point, treat point indexes as numbers, not as string
		@Override
		public int compare(ModbusUtilRequest r1, ModbusUtilRequest r2) {
			try {
				String[] fields1 = r1.datapointName.split("[.]");
				String[] fields2 = r2.datapointName.split("[.]");
				int i1, i2;
				if (!fields1[0].equals(fields2[0])) {
					return fields1[0].compareTo(fields2[0]);
				}
				i1 = Integer.parseInt(fields1[1]);
				i2 = Integer.parseInt(fields2[1]);
				if (i1 == i2) {
					i1 = Integer.parseInt(fields1[2]);
					i2 = Integer.parseInt(fields2[2]);
				}
				return i1 - i2;
			} catch (Exception ex) {
				return 0;
			}
		}
	};
	
	
	public static void StartupEvent() throws Exception {
		// if the ioServers list contains at least one Modbus server proceed
		for (int i = 0; i < Configuration.ioServersType.size(); i++) {
			if (Configuration.ioServersType.get(i) == 3) {
				enabled = true;
			}
		}
		if (enabled) {
			// The housekeeping task names contain no "=", so they cannot collide with request
			// tasks, whose names always do.
			schedulerRegister(SCHEDULER_PREFIX, "_FC_", SCHEDULER_FILE_CHECK_INTERVAL_MILLIS);
			schedulerRegister(SCHEDULER_PREFIX, "_DISPLAY_", SCHEDULER_DISPLAY_REFRESH_INTERVAL_MILLIS);
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.status", "value", Integer.toString(statusDisplayFilter));
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.name", "value", nameDisplayFilter);
		}
	}

	
	public static void SchedulerEvent(String groupname, String schedulename) {
		if (!enabled) {
			return;
		}
		// proceed only for registered tasks
		if (!groupname.startsWith(SCHEDULER_PREFIX)) {
			return;
		}
		// special event for checking the control file
		if (schedulename.equals("_FC_")) {
			scheduleFileCheckLoad();
			return;
		}
		// special event for refreshing user interface
		if (schedulename.equals("_DISPLAY_")) {
			// The table is redrawn only while the UI was used within the last 60 s. pageEvent and
			// userCommand refresh that timestamp.
			if (active && System.currentTimeMillis() < uiActivityLastTimeMillis + SCHEDULER_DISPLAY_REFRESH_INACTIVITY_TIMEOUT_MILLIS) {
				displayRequests();
			}
			return;
		}
		// ignore scheduler events if no requests to process
		if (!active) {
			return;
		}
		// gather information from the schedule name
		String[] parts;
		String serverId;
		String name;
		String value;
		ModbusUtilRequest request;
		long now;
		boolean tolerateErrors;
		boolean err;
		long resptime;
		parts = schedulename.split("=");
		// The group is the prefix followed by the server id. "__RALDABEX_MODBUS_UTIL__plc1" yields
		// "plc1".
		serverId = groupname.substring(SCHEDULER_PREFIX_LENGTH);
		name = parts[0];
		value = parts[1];
		synchronized (scheduleCache) {
		}
		// The key is rebuilt from the group suffix and the task name. For example "plc1" + "." +
		// "3.4" + "=" + value equals the datapointName=value key that reloadAllRequests stored.
		request = scheduleCache.get(serverId + "." + name + "=" + value);
		if (request == null) {
			// no request for this event, terminate here
			return;
		}
		// if there is a status variable set and it is cleared
		if (request.variableName != null && !"1".equals(varGet(request.variableName))) {
			// mark the request as skipped, regardless there's an error to skip or not
			if (request.variableName != null) {
				request.skip = true;
			}
			// no need to run in this case, terminate here
			return;
		}
		// evaluate if there is anything to skip
		now = System.currentTimeMillis();
		// Tolerance N swallows the first N consecutive errors. With N = 2, errors one and two
		// raise the counter to 2 and stay unreported; the third is reported and sets error. The
		// counter is reset only on success or by resetCounters.
		if (request.errorsTolerance > request.consecutiveErrorsCounter) {
			tolerateErrors = true;
		} else {
			tolerateErrors = false;
		}
		// After a reported error, scheduler ticks are ignored until the skip interval has passed
		// since the last run. With a 1 s interval and a 10 s skip interval, about nine ticks do
		// nothing. With a skip interval of 0, the next tick runs normally.
		if (!request.error || (now - request.lastRunTimeMillis > request.skipIntervalMillisOnError)) {
			// perform the request, errors are reported only when they are not tolerated
			err = Modbus.set(serverId, name, value, !tolerateErrors);
			// evaluate results and optionally increase error counter
			if (err) {
				if (tolerateErrors) {
					request.error = false;
					request.skip = false;
					request.consecutiveErrorsCounter++;
				} else {
					request.error = true;
					request.skip = request.skipIntervalMillisOnError > 0;
				}
			} else {
				request.error = false;
				request.skip = false;
				request.consecutiveErrorsCounter = 0;
			}
			// gather benchmarks
			resptime = System.currentTimeMillis() - now;
			// A lastRunTimeMillis of 0 means never run, so no interval is measured on the first
			// run.
			if (request.lastRunTimeMillis > 0) {
				request.lastMeasuredIntervalMillis = now - request.lastRunTimeMillis;
			}
			request.lastRunTimeMillis = now;
			// -1 means no sample yet; resetCounters sets it back to -1.
			if (request.minResponseTimeMillis == -1 || request.minResponseTimeMillis > resptime) {
				request.minResponseTimeMillis = resptime;
			}
			if (request.maxResponseTimeMillis == -1 || request.maxResponseTimeMillis < resptime) {
				request.maxResponseTimeMillis = resptime;
			}
		}
	}

	
	public static  void pageEvent(String address, String session, String userid, String project, String page) {
		if (!enabled) {
			return;
		}
		// run benchmark display when the menu page is loaded into the web browser
		if (project.equals("modbusutil") && page.equals("menu")) {
			uiActivityLastTimeMillis = System.currentTimeMillis();
			displayRequests();
		}
	}

	
	public static String userCommand(String session, String userid, String name, String param) {
		if (!enabled) {
			return null;
		}
		// event for main menu form actions
		if (name.equals("__raldabex__modbusutil")) {
			uiActivityLastTimeMillis = System.currentTimeMillis();
			if (param.equals("refresh")) {
				resetCounters();
				return "!";
			} 
			if (param.equals("add")) {
				// Row id -1 tells scheduleFileEditLine to append a new line instead of replacing
				// one.
				uiSet(session, "__raldabex__modbusutil.rowid", "value", "-1");
				uiSet(session, "__raldabex__modbusutil.name", "value", "");
				uiSet(session, "__raldabex__modbusutil.value.function", "value", "");
				uiSet(session, "__raldabex__modbusutil.value.format", "value", "");
				uiSet(session, "__raldabex__modbusutil.value.format", "enabled", "true");
				uiSet(session, "__raldabex__modbusutil.value.number", "value", "");
				uiSet(session, "__raldabex__modbusutil.description", "value", "");
				uiSet(session, "__raldabex__modbusutil.interval", "value", "0.0");
				uiSet(session, "__raldabex__modbusutil.variable", "value", "");
				uiSet(session, "__raldabex__modbusutil.tolerance", "value", "");
				uiSet(session, "__raldabex__modbusutil.skipinterval", "value", "");
				uiSet(session, "__raldabex__modbusutil.error", "text", "");
				uiSet(session, "modbusutil", "page", "request_edit");
				return "!";
			}
		// event for edit request form actions
		} else if (name.equals("__raldabex__modbusutil.list")) {
			uiActivityLastTimeMillis = System.currentTimeMillis();
			// received the index of the line in the scheduleFileLines cache/table
			try {
				int i = Integer.parseInt(param);
				ModbusUtilRequest request = scheduleFileLines.get(i);
				// split the value into function, format and number
				String[] dpva = request.datapointValue.split("[:]");
				// populate fields for editing
				uiSet(session, "__raldabex__modbusutil.rowid", "value", Integer.toString(i));
				uiSet(session, "__raldabex__modbusutil.name", "value", request.datapointName);
				// Coil and discrete-input values are "function:number"; register values are
				// "function:format[:number]".
				if (dpva[0].equals("readcoils") || dpva[0].equals("readdiscreteinputs")) {
					uiSet(session, "__raldabex__modbusutil.value.function", "value", dpva[0]);
					uiSet(session, "__raldabex__modbusutil.value.format", "value", "");
					uiSet(session, "__raldabex__modbusutil.value.format", "enabled", "false");
					uiSet(session, "__raldabex__modbusutil.value.number", "value", dpva.length == 2 ? dpva[1] : "");
				} else if (dpva[0].equals("readholdingregisters") || dpva[0].equals("readinputregisters")) {
					uiSet(session, "__raldabex__modbusutil.value.function", "value", dpva[0]);
					uiSet(session, "__raldabex__modbusutil.value.format", "value", dpva[1]);
					uiSet(session, "__raldabex__modbusutil.value.format", "enabled", "true");
					uiSet(session, "__raldabex__modbusutil.value.number", "value", dpva.length == 3 ? dpva[2] : "");
				} else {
					// unsupported Modbus function for utility, only reading functions supported
					uiSet(session, "__raldabex__modbusutil.value.function", "value", "");
					uiSet(session, "__raldabex__modbusutil.value.format", "value", "");
					uiSet(session, "__raldabex__modbusutil.value.number", "value", "");
				}
				uiSet(session, "__raldabex__modbusutil.description", "value", request.description == null ? "" : request.description);
				uiSet(session, "__raldabex__modbusutil.interval", "value", TIME_FORMAT.format((double)request.intervalMillis / 1000.0));
				uiSet(session, "__raldabex__modbusutil.variable", "value", request.variableName == null ? "" : request.variableName);
				uiSet(session, "__raldabex__modbusutil.tolerance", "value", request.errorsTolerance == 0 ? "" : Integer.toString(request.errorsTolerance));
				uiSet(session, "__raldabex__modbusutil.skipinterval", "value", request.skipIntervalMillisOnError == 0 ? "" : TIME_FORMAT.format((double)request.skipIntervalMillisOnError / 1000.0));
				uiSet(session, "__raldabex__modbusutil.error", "text", "");
				// switching to edit page
				uiSet(session, "modbusutil", "page", "request_edit");
			} catch (Exception ex) {
			}
			return "!";
		} else if (name.equals("__raldabex__modbusutil.filter.name")) {
			uiActivityLastTimeMillis = System.currentTimeMillis();
			// The filter is stored lowercase and matched with contains against datapointName.
			// Names saved through the form are lowercased too.
			nameDisplayFilter = param.trim().toLowerCase();
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.name", "value", nameDisplayFilter);
			displayRequests();
			return "!";
		} else if (name.equals("__raldabex__modbusutil.filter.status")) {
			uiActivityLastTimeMillis = System.currentTimeMillis();
			// -1 shows all rows; 0 to 3 select ok, skip, slow and error as computed in
			// displayRequests.
			statusDisplayFilter = Integer.parseInt(param);
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.status", "value", param);
			displayRequests();
			return "!";
		}
		return null;
	}
	
	
	public static String userSubmit(String session, String uid, String name, HashMap<String, String> fields) {
		if (!enabled) {
			return null;
		}
		// Any exception, such as a missing form field, is swallowed and the method returns null.
		try {
			if (name.equals("__raldabex__modbusutil.cancel")) {
				uiActivityLastTimeMillis = System.currentTimeMillis();
				uiSet(session, "modbusutil", "page", "menu");
				return "!";
			} else if (name.equals("__raldabex__modbusutil.del")) {
				uiActivityLastTimeMillis = System.currentTimeMillis();
				uiSet(session, "modbusutil", "page", "menu");
				scheduleFileDeleteLine(Integer.parseInt(fields.get("__raldabex__modbusutil.rowid")));
				return "!";
			} else if (name.equals("__raldabex__modbusutil.save")) {
				uiActivityLastTimeMillis = System.currentTimeMillis();
				// value stays empty for unsupported functions or a non-positive or non-integer
				// number. scheduleFileEditLine then rejects it as an invalid value.
				String value = "";
				String function = fields.get("__raldabex__modbusutil.value.function").trim().toLowerCase();
				String format = fields.get("__raldabex__modbusutil.value.format").trim().toLowerCase();
				String number = fields.get("__raldabex__modbusutil.value.number").trim().toLowerCase();
				// take value fields only for reading functions
				if (function.equals("readcoils") || function.equals("readdiscreteinputs")) {
					// a reading request with a boolean datapoint, only the number is editable
					if (number.length() > 0) {
						try {
							int n = Integer.parseInt(number);
							if (n > 0) {
								value = function + ":" + number;
							}
						} catch (Exception ex) {
							// error in number format, request will be ignored
						}
					}
				} else if (function.equals("readholdingregisters") || function.equals("readinputregisters")) {
					// a reading request with a numeric datapoint, both format and number are editable
					if (number.length() > 0) {
						try {
							int n = Integer.parseInt(number);
							if (n > 0) {
								value = function + ":" + format + ":" + number;
							}
						} catch (Exception ex) {
							// error in number format, request will be ignored
						}
					} else {
						value = function + ":" + format;
					}
				}
				String err = scheduleFileEditLine(Integer.parseInt(fields.get("__raldabex__modbusutil.rowid")), 
						fields.get("__raldabex__modbusutil.name").trim().toLowerCase(), 
						value,
						fields.get("__raldabex__modbusutil.description").trim(), 
						fields.get("__raldabex__modbusutil.interval").trim(),
						fields.get("__raldabex__modbusutil.variable").trim(),
						fields.get("__raldabex__modbusutil.tolerance").trim(),
						fields.get("__raldabex__modbusutil.skipinterval").trim());
				if (err == null) { 
					uiSet(session, "modbusutil", "page", "menu");
				} else {
					uiSet(session, "__raldabex__modbusutil.error", "text", err);
				}
				return "!";
			}
		} catch (Exception ex) {
		}
		return null;
	}

	
	// delete a request line identified by the index in the edit form
	private static void scheduleFileDeleteLine(int index) {
		try {
			synchronized (scheduleCache) {
				scheduleFileLines.remove(index);
				scheduleFileSave();
				scheduleFileCheckLoad();
				displayRequests();
			}
		} catch (Exception ex) {
		}
	}
	
	
	/**
	 * Update or add a request line.
	 * If the index is -1 then a new line is added, 
	 * otherwise the line identified by the index in edit form is altered with new values.
	 * 
	 * @param name
	 * @param value
	 * @param interval seconds
	 * @param skipinterval on errors, seconds
	 * @param tolerance
	 * @param variable
	 * @param description
	 * @return error message, or null on success
	 */
	private static String scheduleFileEditLine(int index, String name, String value, String description, String interval, String variable, String tolerance, String skipinterval) {
		try {
			synchronized (scheduleCache) {
				// validate data
				if (name.length() < 5) {
					return "invalid data point name";
				}
				if (value.length() == 0) {
					return "invalid data point value";
				}
				int intervalmillis;
				try {
					// The interval is entered in seconds: "0.25" becomes 250 ms. Values that round
					// to 0 ms, such as "0.0004", are rejected.
					intervalmillis = (int)Math.round(1000.0d * Double.parseDouble(interval));
					if (intervalmillis <= 0) {
						return "invalid interval";
					}
				} catch (Exception ex) {
					return "invalid interval";
				}
				int skipintervalmillis;
				if (skipinterval.length() > 0) {
					try {
						skipintervalmillis = (int)Math.round(1000.0d * Double.parseDouble(skipinterval));
						if (skipintervalmillis < 0) {
							return "invalid skip interval";
						}
					} catch (Exception ex) {
						return "invalid skip interval";
					}
				} else {
					skipintervalmillis = 0;
				}
				int errorstolerance;
				if (tolerance.length() > 0) {
					try {
						errorstolerance = Integer.parseInt(tolerance);
						if (errorstolerance < 0) {
							return "invalid errors tolerance";
						}
					} catch (Exception ex) {
						return "invalid errors tolerance";
					}
				} else {
					errorstolerance = 0;
				}
				// save data to cache
				if (index == -1) {
					// insert a new line into the cache/table
					ModbusUtilRequest r = new ModbusUtilRequest(name, value, intervalmillis, variable, errorstolerance, 
							skipintervalmillis, description, scheduleFileLines.size());
					scheduleFileLines.add(r);
				} else {
					// modify the existing line in the cache/table
					ModbusUtilRequest r = scheduleFileLines.get(index);
					// The duplicate check runs only when name or value changed. A new row is not
					// checked here; a duplicate is dropped with a log entry when the saved file is
					// reloaded.
					if ((!r.datapointName.equals(name) || !r.datapointValue.equals(value)) && scheduleCache.containsKey(name + "=" + value)) {
						// duplicate key name=value
						return "duplicate data point name=value";
					}
					// A fresh object replaces the row, so its runtime counters and flags start
					// over. The original lineNumber is kept.
					r = new ModbusUtilRequest(name, value, intervalmillis, variable, errorstolerance, 
							skipintervalmillis, description, r.lineNumber);
					scheduleFileLines.set(index, r);
				}
				// save and reload data in schedule
				scheduleFileSave();
				scheduleFileCheckLoad();
				displayRequests();
			}
			return null;
		} catch (Exception ex) {
		}
		return "error";
	}

	
	/**
	 * File.lastModified returns 0 for a missing file. 0 therefore means all tasks are dropped, and
	 * any other change triggers a full reload.
	 */
	private static void scheduleFileCheckLoad() {
		/*
		check if the schedule file modification date has changed, then rebuild the cache
		and update the task list in the scheduler, adding new tasks and removing old ones
		*/
		try {
			synchronized (scheduleCache) {
				long t = scheduleFile.lastModified();
				if (t == scheduleFileLastModified) {
					return;
				}
				if (t == 0) {
					// file does not exist, delete all tasks
					clearAllRequests();
					raldabex.messageLog("Modbus Utility: " + scheduleFile.getName() + " file not found");
				} else {
					// file was added or changed, reload
					reloadAllRequests();
					raldabex.messageLog("Modbus Utility: " + scheduleFile.getName() + " file reloaded");
				}
				scheduleFileLastModified = t;
			}
		} catch (Exception ex) {
		}
		// This runs outside the lock and even after an exception, so scheduler events stop once no
		// request is loaded.
		active = !scheduleCache.isEmpty();
	}

	
	/**
	 * Writes "name=value interval tolerance skip [variable] [#description]". The tolerance is
	 * always written so the reader parses it as a number, not as a variable. Times use
	 * TIME_FORMAT: 1500 ms is written "1.5" and 2000 ms "2.0".
	 */
	private static void scheduleFileSave() {
		try {
			synchronized (scheduleCache) {
				// open a new write buffer (this will overwrite the file)
				BufferedWriter out = new BufferedWriter(new FileWriter(scheduleFile));
				for (int i = 0; i < scheduleFileLines.size(); i++) {
					// write the text representation of the request line to the file
					ModbusUtilRequest r = scheduleFileLines.get(i);
					out.write(r.datapointName);
					out.write("=");
					out.write(r.datapointValue);
					out.write(" ");
					out.write(TIME_FORMAT.format((double)r.intervalMillis / 1000.0d));
					out.write(" ");
					out.write(Integer.toString(r.errorsTolerance));
					out.write(" ");
					out.write(TIME_FORMAT.format((double)r.skipIntervalMillisOnError / 1000.0d));
					if (r.variableName != null) {
						out.write(" ");
						out.write(r.variableName);
					}
					if (r.description != null) {
						// Reloaded lines without '#' get an empty description rather than null, so
						// they are written back with a bare " #".
						out.write(" #");
						out.write(r.description);
					}
					out.write(LINE_SEPARATOR);
				}
				out.close();
				// load the data again
				scheduleFileCheckLoad();
			}
		} catch (Exception ex) {
		}
	}

	
	private static void clearAllRequests() throws Exception {
		synchronized (scheduleCache) {
			Enumeration<String> keys;
			keys = scheduleCache.keys();
			while (keys.hasMoreElements()) {
				String k = keys.nextElement();
				ModbusUtilRequest r = scheduleCache.get(k); 
				String[] parts = r.datapointName.split("[.]", 2);
				schedulerRemove(SCHEDULER_PREFIX + parts[0].trim(), parts[1].trim() + "=" + r.datapointValue);
			}
			scheduleCache.clear();
			scheduleFileLines.clear();
		}
	}

	
	/**
	 * Each non-blank line not starting with # holds "name=value interval [tolerance [skip] ]
	 * [variable] [#description]". A token after the interval that is not an integer is taken as
	 * the variable name and ends parsing. For example "plc1.3.4=readcoils:8 0.5 2 1.0 run" gives a
	 * 500 ms interval, tolerance 2, a 1000 ms skip interval and variable "run".
	 * "plc1.3.4=readcoils:8 0.5 run" gives tolerance 0 and variable "run".
	 */
	private static void reloadAllRequests() throws Exception {
		BufferedReader in;
	    String line;
	    int lineCounter = 0;
	    String datapointName;
	    String datapointValue;
		String cacheKey;
		String final_variableName;
		long final_intervalMillis;
		int final_errorsTolerance;
		long final_skipIntervalMillisOnError;
		String description;
		String tline;
		int i;
		int j;
		int state;
		char c;
		StringBuffer accumulator;
		ModbusUtilRequest r;
		
		synchronized (scheduleCache) {
			// clear all cache and unregister all tasks
			clearAllRequests();
			// open a new read buffer
			in = new BufferedReader(new FileReader(scheduleFile));
			while ((line = in.readLine()) != null) {
				lineCounter++;
				try {
					tline = line.trim();
					if (tline.length() > 0 && !tline.startsWith("#")) {
						datapointName = null;
						datapointValue = null;
						final_variableName = null;
						final_intervalMillis = 0;
						description = null;
						final_errorsTolerance = 0;
						final_skipIntervalMillisOnError = 0;
						// extract comment, if any after # character
						i = tline.indexOf('#');
						if (i != -1) {
							description = tline.substring(i + 1).trim();
							tline = tline.substring(0, i).trim();
						} else {
							description = "";
						}
						// run states for each line, we read from the line char by char and detect keywords
						// so there is no program crash if there is a parsing error.
						accumulator = new StringBuffer();
						state = 0;
						// The loop runs one step past the end and feeds a zero char, so the last
						// token is flushed like one ended by a space. It finishes in state -1 only
						// from states 5 to 11; a line that stops after the value leaves the
						// interval unset and is logged as a format error.
						for (j = 0; j <= tline.length(); j++) {
							// hint: end-of-line simulated by zero char value
							c = j < tline.length() ? tline.charAt(j) : 0;
							switch (state) {
							case 0:
								// read datapoint
								if (c == 0 || c == ' ' || c == '\t') {
									datapointName = accumulator.toString();
									accumulator = new StringBuffer();
									state = 1;
								} else if (c == '=') {
									datapointName = accumulator.toString();
									accumulator = new StringBuffer();
									state = 2;
								} else {
									accumulator.append(c);
								}
								break;
							case 1:
								// skip spaces before =
								if (c == '=') {
									state = 2;
								} else {
									if (c != ' ' && c != '\t') {
										// unexpected character, format error
										state = 99;
									}
								}
								break;
							case 2:
								// skip spaces after =
								if (c == 0) {
									// unexpected end of line, format error
									state = 99;
								} else if (c != ' ' && c != '\t') {
									accumulator.append(c);
									state = 3;
								}
								break;
							case 3:
								// read datapoint value
								if (c == 0 || c == ' ' || c == '\t') {
									datapointValue = accumulator.toString();
									accumulator = new StringBuffer();
									state = 4;
								} else {
									accumulator.append(c);
								}
								break;
							case 4:
								// skip spaces before interval
								if (c == 0) {
									// unexpected end of line, format error
									state = 99;
								} else if (c != ' ' && c != '\t') {
									accumulator.append(c);
									state = 5;
								}
								break;
							case 5:
								// read interval value
								if (c == 0 || c == ' ' || c == '\t') {
									final_intervalMillis = Math.round(1000.0d * Double.parseDouble(accumulator.toString()));
									accumulator = new StringBuffer();
									state = c == 0 ? -1 : 6;
								} else {
									accumulator.append(c);
								}
								break;
							case 6:
								// skip spaces before errors tolerance
								if (c == 0) {
									// finished (normally)
									state = -1;
								} else if (c != ' ' && c != '\t') {
									accumulator.append(c);
									state = 7;
								}
								break;
							case 7:
								// read errors tolerance value
								if (c == 0 || c == ' ' || c == '\t' || c == '#') {
									try {
										final_errorsTolerance = Integer.parseInt(accumulator.toString());
										state = c == 0 ? -1 : 8;
									} catch (Exception ex) {
										// not a number, take it as the variable name
										final_variableName = accumulator.toString();
										state = -1;
									}
									accumulator = new StringBuffer();
								} else {
									accumulator.append(c);
								}
								break;
							case 8:
								// skip spaces before skip interval on errors (optional parameter)
								if (c == 0) {
									// finished (normally)
									state = -1;
								} else if (c != ' ' && c != '\t') {
									accumulator.append(c);
									state = 9;
								}
								break;
							case 9:
								// read skip interval on errors (optional parameter)
								if (c == 0 || c == ' ' || c == '\t' || c == '#') {
									try {
										final_skipIntervalMillisOnError = Math.round(1000.0d * Double.parseDouble(accumulator.toString()));
										state = c == 0 ? -1 : 10;
									} catch (Exception ex) {
										final_variableName = accumulator.toString();
										state = -1;
									}
									accumulator = new StringBuffer();
								} else {
									accumulator.append(c);
								}
								break;
							case 10:
								// skip spaces before variable name (optional parameter)
								if (c == 0) {
									// finished (normally)
									state = -1;
								} else if (c != ' ' && c != '\t') {
									accumulator.append(c);
									state = 11;
								}
								break;
							case 11:
								// read variable name of the boolean that controls enabling/disabling request (final parameter)
								if (c == 0 || c == ' ' || c == '\t' || c == '#' /* should never happen */) {
									// finished (normally)
									final_variableName = accumulator.toString();
									accumulator = new StringBuffer();
									state = -1;
								} else {
									accumulator.append(c);
								}
								break;
							}
						}
						// if successfully finished parse
						if (state == -1) {
							// correctness test for intervals, durations and tolerance
							// if N is negative, then request is skipped
							if (final_intervalMillis <= 0) {
								raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": negative interval value. Ignored");
								continue;
							}
							if (final_errorsTolerance < 0) {
								raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": negative errors tolerance value. Ignored");
								continue;
							}
							if (final_skipIntervalMillisOnError < 0) {
								raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": negative skip interval on errors value. Ignored");
								continue;
							}
							// add data from a line to the cache and schedule
							cacheKey = datapointName + "=" + datapointValue;
							if (scheduleCache.containsKey(cacheKey)) {
								// duplicate detected, can not be added to the pool
								raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": duplicate data. Ignored");
								continue;
							}
							// The name must contain a dot; without one parts[1] throws and the
							// line is logged as a format error. "plc1.3.4" registers task
							// "3.4=value" in group prefix + "plc1", the same split
							// clearAllRequests uses to remove it.
							String[] parts = datapointName.split("[.]", 2);
							r = new ModbusUtilRequest(datapointName, datapointValue, final_intervalMillis, 
									final_variableName, final_errorsTolerance, final_skipIntervalMillisOnError, description, lineCounter);
							schedulerRegister(SCHEDULER_PREFIX + parts[0].trim(), parts[1].trim() + "=" + datapointValue, (int)final_intervalMillis);
							scheduleCache.put(cacheKey, r);
							scheduleFileLines.add(r);
						} else {
							raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": format error. Ignored");
						}
					}
				} catch (Exception ex) {
					raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": format error. Ignored");
				}
			}
			// sort all entries in the table (based on device name and index)
			Collections.sort(scheduleFileLines, REQUESTS_COMPARE);
			// teardown
			in.close();
		}
	}
	

	private static void displayRequests() {
		StringBuffer labels;
		StringBuffer parameters;
		ModbusUtilRequest request;
		int status;

		labels = new StringBuffer();
		parameters = new StringBuffer();
		
		// protection against run in parallel (on scheduler ticks including user commands)
		synchronized (displayRequestsSemaphore) {
			if (displayRequestsSemaphore) {
				return;
			}
			displayRequestsSemaphore = true;
		}
		try {
			labels.append(" class=\"header\"|");
			labels.append("#|");
			labels.append("Name|");
			labels.append("Value|");
			labels.append("|");
			labels.append("<center>Status</center>|");
			labels.append("Description|");
			labels.append("Variable|");
			labels.append("Interval|");
			labels.append("Delta|");
			labels.append("Min. Time|");
			labels.append("Max. Time|");
			labels.append("Error Tolerance|");
			labels.append("Error Skip Interval");
			// The header row gets the '-' parameter, keeping parameters aligned with the label
			// rows.
			parameters.append('-');
			for (int i = 0; i < scheduleFileLines.size(); i++) {
				request = scheduleFileLines.get(i);
				// calculate request status
				if (request.skip) {
					status = 1;
				} else if (request.error) {
					status = 3;
				} else if ((request.lastMeasuredIntervalMillis - request.intervalMillis) > request.intervalMillis / 2.5) {
					// over 40% of outreach calculated as SLOW gathering data
					status = 2;
				} else {
					status = 0;
				}
				// apply user-defined filters
				if (((statusDisplayFilter == -1) || (statusDisplayFilter == status)) && 
						(nameDisplayFilter.length() == 0 || (request.datapointName.contains(nameDisplayFilter)))) {
					parameters.append(',');
					labels.append(',');
					// real request index
					parameters.append(i);
					labels.append("|");
					// request number is index + 1
					labels.append(i + 1);
					labels.append("|");
					// datapoint name
					labels.append(request.datapointName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("|", "&#124;"));
					labels.append("|");
					// datapoint value
					labels.append(request.datapointValue.replace("|", "&#124;"));
					labels.append("|");
					switch (status) {
					case 1:
						labels.append(" class=\"skip\"|skip");
						break;
					case 2:
						labels.append(" class=\"slow\"|slow");
						break;
					case 3:
						labels.append(" class=\"error\"|error");
						break;
					default:
						labels.append("|");
					}
					labels.append("|");
					// description
					labels.append(request.description == null ? "" : request.description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("|", "&#124;").replace(",", "&#44;"));
					labels.append("|");
					// user controlled runtime variable name
					labels.append(request.variableName == null ? "" : request.variableName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("|", "&#124;").replace(",", "&#44;"));
					labels.append("|");
					// configured interval
					labels.append(TIME_FORMAT.format((double)request.intervalMillis / 1000.0));
					labels.append("|");
					// calculated delta (difference)
					labels.append(request.lastMeasuredIntervalMillis == -1 ? "" : TIME_FORMAT.format((double)(request.lastMeasuredIntervalMillis - request.intervalMillis) / 1000.0));
					labels.append("|");
					// minimum response time
					labels.append(request.minResponseTimeMillis == -1 ? "" : TIME_FORMAT.format((double)request.minResponseTimeMillis / 1000.0));
					labels.append("|");
					// maximum response time
					labels.append(request.maxResponseTimeMillis == -1 ? "" : TIME_FORMAT.format((double)request.maxResponseTimeMillis / 1000.0));
					labels.append("|");
					// configured errors tolerance counter
					labels.append(request.errorsTolerance == 0 ? "" : Integer.toString(request.errorsTolerance));
					labels.append("|");
					// configured skip interval duration value
					labels.append(request.skipIntervalMillisOnError == 0 ? "" : TIME_FORMAT.format((double)request.skipIntervalMillisOnError / 1000.0));
				}
			}
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.list", "labels", labels.toString());
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.list", "parameters", parameters.toString());
		} catch (Exception ex) {
		}
		displayRequestsSemaphore = false;
	}
	

	/**
	 * skip and lastRunTimeMillis are kept, so the next run still measures its interval from the
	 * previous run.
	 */
	private static void resetCounters() {
		ModbusUtilRequest request;
		int i;
		try {
			for (i = 0; i < scheduleFileLines.size(); i++) {
				request = scheduleFileLines.get(i);
				// clear real effective interval time, measured between requests processing, ms
				request.lastMeasuredIntervalMillis = -1;
				// clear minimum response time, ms
				request.minResponseTimeMillis = -1;
				// clear maximum response time, ms
				request.maxResponseTimeMillis = -1;
				// clear consecutive errors counter
				request.consecutiveErrorsCounter = 0;
				// clear error flag 
				request.error = false;
			}
			// update the table with request statuses
			displayRequests();
		} catch (Exception ex) {
		}
	}
	
}
