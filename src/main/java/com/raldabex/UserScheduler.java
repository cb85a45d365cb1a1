/*
 * Keeps named schedule entries from scheduler.ini and switches named timers on and off by matching
 * them against the current time. execute reloads the file when its modification time changes and
 * walks the entries in file order. When userCode.UserTimerEvent accepts a change, it queues
 * TIMER<name> events on a thread pool. read and write serve a client: read returns the list as
 * JSON with the stateTime and calendarTime stamps, and write applies new, edit, move or delete
 * only when the client's stamp matches the file, then saves. All shared state is guarded by the
 * SchedulesList monitor.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UserScheduler {

	/**
	 * A relative path, so it resolves against the working directory; save writes the same name.
	 */
	private static File schedulerFile = new File("scheduler.ini");

	/**
	 * Entries in file order; index plus one is the line number used by write commands, State.line
	 * and log messages. This list is also the lock for all shared fields.
	 */
	private static Vector<Schedule> SchedulesList = new Vector<Schedule>();
	/**
	 * Runtime state per timer name, shared by every entry with that name. load never clears it, so
	 * a timer that is on survives a reload and is switched off by execute if no entry claims it.
	 */
	private static java.util.Hashtable<String, State> SchedulesState = new java.util.Hashtable<String, State>();

	/**
	 * Milliseconds of the last change to the list or to any displayed state; zero or less makes
	 * read report an empty calendar.
	 */
	private static long stateTime;
	/**
	 * Modification time of scheduler.ini as last loaded or saved: -1 makes load read the file, 0
	 * means the file was absent.
	 */
	private static long calendarTime;

	/**
	 * Runs event callbacks off the scheduler thread, so the list lock is not held while events
	 * run.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();

	static {
		// At -1, read reports "empty" and the first load sees a differing stamp and reads the
		// file.
		stateTime = -1;
		calendarTime = -1;
	}

	/**
	 * The client passes the statets it last saw. If it differs, the whole list comes back as
	 * arrays in file field order, with each entry's displayed on/off state second. If it matches,
	 * only the stamps come back, with calendar "null", after a one-second delay.
	 */
	static String read(long timestamp) throws Exception {
		boolean wait = false;
		StringBuffer sb = new StringBuffer();

		synchronized (SchedulesList) {
			if (stateTime <= 0) sb.append("{\"calendar\":\"empty\"}");
			else if (timestamp != stateTime) {
				sb.append("{\"statets\":");
				sb.append(stateTime);
				sb.append(",\"calendarts\":");
				sb.append(calendarTime);
				sb.append(",\"calendar\":[");

				for (int i = 0; i < SchedulesList.size(); i++) {
					Schedule s = SchedulesList.elementAt(i);

					sb.append(i > 0 ? ",[\"" : "[\"");
					sb.append(s.name);
					sb.append("\",\"");
					switch (s.state) {
					case 0: sb.append("off"); break;
					case 1: sb.append("on"); break;
					default: sb.append("undef");
					}
					sb.append("\",\"");
					sb.append(s.daily_mode); sb.append("\",\""); sb.append(s.date_from); sb.append("\",\"");
					sb.append(s.time_from); sb.append("\",\""); sb.append(s.date_to); sb.append("\",\"");
					sb.append(s.time_to); sb.append("\",\""); sb.append(s.dow); sb.append("\",\"");
					sb.append(s.repeat_on); sb.append("\",\""); sb.append(s.repeat_off); sb.append("\",\"");
					sb.append(s.lock);	sb.append("\",\""); sb.append(s.enabled); sb.append("\",\"");
					// URLEncoder turns a space into '+' and a literal '+' into %2B, so "a b+c"
					// becomes "a+b%2Bc" and then "a b%2Bc".
					sb.append(URLEncoder.encode(s.description, "UTF-8").replace('+', ' '));
					sb.append("\"]");
				}

				sb.append("]}");

			} else {
				sb.append("{\"statets\":");
				sb.append(stateTime);
				sb.append(",\"calendarts\":");
				sb.append(calendarTime);
				sb.append(",\"calendar\":\"null\"}");
				wait = true;
			}
		}

		// The sleep runs after the lock is released, so an unchanged poll slows the client without
		// blocking execute or write.
		if (wait) {
			try { Thread.sleep(1000); } catch (Exception e) {}
		}

		return sb.toString();
	}

	/**
	 * Returns "ack" or "error". Any parse failure, missing field or out-of-range line throws
	 * inside the try and becomes "error".
	 */
	static String write(String query) {
		synchronized (SchedulesList) {
			try {
				// comma separated: file timestamp, command, line, then command arguments
				String[] sa = query.split("[,]");

				long ts = Long.parseLong(sa[0]);

				// The client must echo the file's current modification time, which read sends as
				// calendarts after load or save; if the file changed since, the stale command is
				// refused.
				if (ts != schedulerFile.lastModified()) return "error";

				if (sa[1].equals("new")) {
					int line = Integer.parseInt(sa[2]);
					// Fields arrive in file order (name, description, daily, date from, time from,
					// date to, time to, dow, repeats, lock, enabled). The constructor takes both
					// dates before both times, hence sa[6], sa[8], sa[7]. The description is
					// URL-decoded, so commas inside it survive the split.
					Schedule sched = new Schedule(sa[3],
							URLDecoder.decode(sa[4], "UTF-8"), Boolean.parseBoolean(sa[5]), sa[6], sa[8], sa[7],
							sa[9], sa[10], Integer.parseInt(sa[11]), Integer.parseInt(sa[12]),
							Boolean.parseBoolean(sa[13]), Boolean.parseBoolean(sa[14]));
					// line is 1-based; the entry goes before the one now at that line, and size
					// plus one appends.
					SchedulesList.add(line-1, sched);
					save();
					return "ack";
				} else if (sa[1].equals("edit")) {
					int line = Integer.parseInt(sa[2]);
					Schedule sched = new Schedule(sa[3],
							URLDecoder.decode(sa[4], "UTF-8"), Boolean.parseBoolean(sa[5]), sa[6], sa[8], sa[7],
							sa[9], sa[10], Integer.parseInt(sa[11]), Integer.parseInt(sa[12]),
							Boolean.parseBoolean(sa[13]), Boolean.parseBoolean(sa[14]));
					// Unlike move and delete, edit does not compare the name of the entry it
					// replaces.
					SchedulesList.set(line-1, sched);
					save();
					return "ack";
				} else if (sa[1].equals("move")) {
					// Format is move,<from line>,<name at from>,<to line>; the name must match,
					// and the target must be a different line within 1..size.
					int line = Integer.parseInt(sa[4]);
					int linefrom = Integer.parseInt(sa[2]);
					Schedule sched = SchedulesList.get(linefrom-1);
					if ((line <= 0) || (line > SchedulesList.size()) || !sched.name.equals(sa[3])) return "error";
					if (line == linefrom) return "error";
					// Removing first makes line the final position: move,3,x,1 takes out index 2
					// and inserts it at index 0, shifting the old first two down.
					SchedulesList.remove(linefrom-1);
					SchedulesList.insertElementAt(sched, line-1);
					save();
					return "ack";
				} else if (sa[1].equals("delete")) {
					int line = Integer.parseInt(sa[2]);
					Schedule sched = SchedulesList.get(line-1);
					// The name check refuses a delete aimed at a line that shifted since the
					// client's last read.
					if (sched.name.equals(sa[3])) {
						SchedulesList.remove(line-1);
						save();
						return "ack";
					} else return "error";
				}

				return "error";

			} catch (Exception e) {
				return "error";
			}
		}
	}

	/**
	 * A name never seen yields null, and the resulting exception is caught, giving -1.
	 */
	static int state(String name) {
		synchronized (SchedulesList) {
			try {
				return SchedulesState.get(name).state;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * The order matters: reload, clear per-pass flags, evaluate entries in file order so earlier
	 * entries win, then reset timers still on but unclaimed. A State changes only when
	 * userCode.UserTimerEvent returns true; false or an exception leaves it alone, so the
	 * transition is tried again next pass.
	 */
	static void execute() {
		java.util.Calendar now = java.util.Calendar.getInstance();
		long nowmillis = now.getTimeInMillis();

		synchronized (SchedulesList) {
			 // load does no locking itself and relies on this block.
			 load();

			 // matched means a non-trigger entry claimed the name this pass; date_match means an
			 // earlier entry's daterangematch accepted now.
			 for (Enumeration<String> e = SchedulesState.keys(); e.hasMoreElements();) {
				 State state = SchedulesState.get(e.nextElement());
				 state.matched = false;
				 state.date_match = false;
			 }

			 for (int i = 0; i < SchedulesList.size(); i++) {
				 Schedule schedule = SchedulesList.get(i);

				 // newstate is this entry's displayed state for read, separate from the per-name
				 // State that drives events.
				 int newstate = 0;

				 if (schedule.enabled) {
					 	State state = SchedulesState.get(schedule.name); 
						if (state == null) {
							// The State takes its trigger_mode from the first enabled entry with
							// this name.
							state = new State(schedule.trigger_mode);
							SchedulesState.put(schedule.name, state);
						}

						// only the first matching entry for a given name takes effect
						if (!state.matched) {

							if (schedule.match(now)) {
								// Trigger entries never set matched, so later entries with the
								// name are still evaluated, and the final loop sets the state back
								// to 0 without an off event.
								if (schedule.trigger_mode) {
									// An all-dates trigger entry is suppressed when an earlier
									// entry with the same name covers now in its date range.
									if (state.date_match && schedule.date_from.equals("*") && schedule.date_to.equals("*")) {
										newstate = 0;
									} else {
										newstate = 1;
										
										if (state.state != 1) {
											try {
												if (userCode.UserTimerEvent(schedule.name, true)) {
													stateTime = nowmillis;
													state.state = 1;
													// Remembers the activating line so a later reset can
													// log it.
													state.line = i + 1;
													onevent(schedule.name, i+1);
												}
											} catch (Exception f) {}
										}
									}

								} else {
									state.matched = true;
									// A lock entry forces the timer off while it matches and,
									// having claimed the name, stops later entries from turning it
									// on.
									if (schedule.lock) {
										newstate = 0;

										if (state.state == 1) {
											try {
												if (userCode.UserTimerEvent(schedule.name, false)) {
													stateTime = nowmillis;
													state.state = 0;
													offevent(schedule.name, i+1);
												}
											} catch (Exception f) {}
										}
									} else {
										newstate = 1;

										if (state.state != 1) {
											try {
												if (userCode.UserTimerEvent(schedule.name, true)) {
													stateTime = nowmillis;
													state.state = 1;
													state.line = i + 1;
													onevent(schedule.name, i+1);
												}
											} catch (Exception f) {}
										}
									}
								}
							} else {
								newstate = 0;
							}
						}

						// Runs even when the name is already claimed, so date_match covers every
						// enabled entry seen so far.
						if (schedule.daterangematch(now)) {
							state.date_match = true;
						}

				 } else newstate = 0; 

				 // Only a change in an entry's displayed state bumps stateTime, which makes read
				 // send the full list again.
				 if(newstate != schedule.state) {
					schedule.state = newstate;
					stateTime = nowmillis;
				 }
			 }

			 // reset timers that are on but no longer matched by any entry
			 for (Enumeration<String> e = SchedulesState.keys(); e.hasMoreElements();) {
				 String name = e.nextElement();
				 State state = SchedulesState.get(name);
				 if (!state.matched && state.state == 1) {

					 // Trigger timers are just reset to 0. Others need the hook's consent and log
					 // the line that turned them on.
					 if (state.trigger_mode) {
						stateTime = nowmillis;
						state.state = 0;
					 } else {
						 try {
							 if (userCode.UserTimerEvent(name, false)) {
								 stateTime = nowmillis;
								 state.state = 0;
								 offevent(name, state.line);
							 }
						 } catch (Exception f) {}
					 }
				 }
			 }
		}
	}

	/**
	 * The name is copied into a final local so the anonymous Runnable can capture it; 1 is passed
	 * for on.
	 */
	private static void onevent(String name, int line) {
		raldabex.messageLog("SCHEDULER TIMER ACTIVATION: " + name + " LINE: " + line);

		final String s = new String(name);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				events.eventsExec("TIMER" + s, 1, 0, null);
			}
		};
		exec.execute(task);
	}

	private static void offevent(String name, int line) {
		// Called with 0 as the flag; the line is left out of the log when it is not positive.
		if (line > 0) raldabex.messageLog("SCHEDULER TIMER RESET: " + name + " LINE: " + line);
		else raldabex.messageLog("SCHEDULER TIMER RESET: " + name);

		final String s = new String(name);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				events.eventsExec("TIMER" + s, 0, 0, null);
			}
		};
		exec.execute(task);
	}

	/**
	 * Rereads only when the file's modification time differs from calendarTime. Each non-empty
	 * line needs 12 ';'-separated fields, and a bad line is logged and skipped while the rest
	 * still load.
	 */
	static void load() {

		int line = 0;

		String name = null;
		String description = null;
		boolean daily_mode = false;
		String date_from = null;
		String date_to = null;
		String time_from = null;
		String time_to = null;
		String dow = null;
		int repeat_on = 0;
		int repeat_off = 0;
		boolean lock = false;
		boolean enabled = true;

		try {
			long t = schedulerFile.lastModified();
			if (t != calendarTime) {
				if (t > 0) {
					BufferedReader fis = new BufferedReader(new FileReader(schedulerFile));

					// Cleared only after the reader opened, so a failure to open keeps the old
					// entries.
					SchedulesList.clear();

					String fl;

					while ((fl = fis.readLine()) != null) {
						boolean skipthisline = false;

						line++;

						fl = util.trimComments(fl);
						if (fl.length() > 0) {
							String[] sa = fl.split(";");
							if (sa.length != 12) {
								raldabex.errorLog("Error reading scheduler.ini file: syntax error, line: "+line+" ["+fl+"]");
								skipthisline = true;
							} else {
								name = sa[0].trim();
								// Names key SchedulesState and form "TIMER" event names, so empty
								// names and names with spaces are rejected.
								if (name.length() == 0 || name.indexOf(' ') != -1) {
									raldabex.errorLog("Error reading scheduler.ini file: invalid name, line: "+line+" ["+fl+"]");
									skipthisline = true;
								}

								description = sa[1].trim();

								try {
									daily_mode = Boolean.parseBoolean(sa[2].trim());
								} catch (Exception f) {
									raldabex.errorLog("Error reading scheduler.ini file: invalid daily mode flag, line: "+line+" ["+fl+"]");
									skipthisline = true;
								}

								date_from = sa[3].trim();
								if (!date_from.equals("*")) {
									if (!isValidDate(date_from)) {
										raldabex.errorLog("Error reading scheduler.ini file: invalid start date, line: "+line+" ["+fl+"]");
										skipthisline = true;
									}
								}

								time_from = sa[4].trim();
								if (!time_from.equals("*")) {
									if (!isValidTime(time_from)) {
										raldabex.errorLog("Error reading scheduler.ini file: invalid start time, line: "+line+" ["+fl+"]");
										skipthisline = true;
									}
								}

								date_to = sa[5].trim();
								if (!date_to.equals("*")) {
									if (!isValidDate(date_to)) {
										raldabex.errorLog("Error reading scheduler.ini file: invalid end date, line: "+line+" ["+fl+"]");
										skipthisline = true;
									}
								}

								time_to = sa[6].trim();
								// The end time also accepts "-" besides "*".
								if (!time_to.equals("*") && !time_to.equals("-")) {
									if (!isValidTime(time_to)) {
										raldabex.errorLog("Error reading scheduler.ini file: invalid end time, line: "+line+" ["+fl+"]");
										skipthisline = true;
									}
								}

								dow = sa[7].trim();
								if (!dow.equals("*")) {
									if (!isValidDow(dow)) {
										raldabex.errorLog("Error reading scheduler.ini file: invalid days of week, line: "+line+" ["+fl+"]");
										skipthisline = true;
									}
								}

								try {
									repeat_on = Integer.parseInt(sa[8].trim());
									if (repeat_on < 0) {
										raldabex.errorLog("Error reading scheduler.ini file: invalid repeat on time, line: "+line+" ["+fl+"]");
										skipthisline = true;
									}
								} catch (Exception f) {
									raldabex.errorLog("Error reading scheduler.ini file: invalid repeat on time, line: "+line+" ["+fl+"]");
									skipthisline = true;
								}

								try {
									repeat_off = Integer.parseInt(sa[9].trim());
									if (repeat_off < 0) {
										raldabex.errorLog("Error reading scheduler.ini file: invalid repeat off time, line: "+line+" ["+fl+"]");
										skipthisline = true;
									}
								} catch (Exception f) {
									raldabex.errorLog("Error reading scheduler.ini file: invalid repeat off time, line: "+line+" ["+fl+"]");
									skipthisline = true;
								}

								try {
									lock = Boolean.parseBoolean(sa[10].trim());
								} catch (Exception f) {
									raldabex.errorLog("Error reading scheduler.ini file: invalid lock flag, line: "+line+" ["+fl+"]");
									skipthisline = true;
								}

								try {
									enabled = Boolean.parseBoolean(sa[11].trim());
								} catch (Exception f) {
									raldabex.errorLog("Error reading scheduler.ini file: invalid enabled flag, line: "+line+" ["+fl+"]");
									skipthisline = true;
								}
							}
						}

						// Lines left empty by util.trimComments are skipped without an error.
						if (!skipthisline && fl.length() > 0) {

							try {
								SchedulesList.add(new Schedule(name, description, daily_mode, date_from, date_to, time_from, time_to, dow, repeat_on, repeat_off, lock, enabled));
							} catch (Exception f) {
								raldabex.errorLog("Error reading scheduler.ini file: data error, line: "+line+" ["+fl+"]");
								skipthisline = true;
							}
						}
					}

					// Recording t makes later calls return at once until the file changes; bumping
					// stateTime makes clients fetch the new list.
					calendarTime = t;
					stateTime = System.currentTimeMillis();
					fis.close();
					SystemState.haFilesChangeNotify();
					raldabex.messageLog("ALERT: scheduler.ini file reloaded");
				} else {
					// A modification time of 0 means no file: entries go, but SchedulesState
					// stays, so execute switches off timers still on.
					SchedulesList.clear();
					calendarTime = 0;
					stateTime = System.currentTimeMillis();
					SystemState.haFilesChangeNotify();
					raldabex.messageLog("ALERT: scheduler.ini file deleted");
				}
			}

		} catch (Exception e) {
			// The next call compares against -1 and tries again.
			calendarTime = -1;
		}
	}

	/**
	 * Writes a temporary file in the 12-field file order, then moves it over scheduler.ini. Only
	 * write calls it, while holding the list lock.
	 */
	private static void save() {
		File destFile = new File("scheduler.ini");
		File tempFile = new File(util.isWindows ? "_scheduler.ini" : ".~scheduler.ini");

		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));

			for (int i = 0; i < SchedulesList.size(); i++) {
				StringBuffer sb = new StringBuffer();
				Schedule s = SchedulesList.elementAt(i);

				sb.append(s.name);
				sb.append(';');
				// Keeps each entry on one line with exactly 12 fields.
				sb.append(s.description.replaceAll("[;#\\r\\n]", " "));
				sb.append(';');
				sb.append(s.daily_mode);
				sb.append(';');
				sb.append(s.date_from);
				sb.append(';');
				sb.append(s.time_from);
				sb.append(';');
				sb.append(s.date_to);
				sb.append(';');
				sb.append(s.time_to);
				sb.append(';');
				sb.append(s.dow);
				sb.append(';');
				sb.append(s.repeat_on);
				sb.append(';');
				sb.append(s.repeat_off);
				sb.append(';');
				sb.append(s.lock);
				sb.append(';');
				sb.append(s.enabled);

				out.println(sb.toString());
			}

			out.flush();
			out.close();

			// On Windows, File.renameTo does not replace an existing file, so the old one is
			// deleted first.
			if (util.isWindows) destFile.delete();
			tempFile.renameTo(destFile);
			destFile.setWritable(true, false);

			// Storing the new modification time stops the next load from rereading this write, and
			// it is the stamp the next write command must carry.
			calendarTime = destFile.lastModified();
			stateTime = System.currentTimeMillis();
			SystemState.haFilesChangeNotify();
			raldabex.messageLog("ALERT: scheduler.ini file saved");

		} catch (Exception e) {}
	}

	/**
	 * Takes YYYYMMDD, optionally after a '*', parsed by position; the non-lenient calendar rejects
	 * month 13 or day 31 in a 30-day month. Everything after the month is the day, and too short a
	 * string throws and yields false.
	 */
	static boolean isValidDate(String date) {
		try {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setLenient(false);

			if (date.startsWith("*")) {
				cal.set(Calendar.YEAR, Integer.parseInt(date.substring(1, 5)));
				cal.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(7)));
			} else {
				cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
				cal.set(Calendar.MONTH, Integer.parseInt(date.substring(4, 6)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6)));
			}

			// non-lenient calendar throws here on an invalid date
			cal.getTimeInMillis();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Expects HHMM: "0930" gives 9 and 30 and passes, "930" reads hour 93 and fails, and "09"
	 * leaves an empty minute, which throws.
	 */
	static boolean isValidTime(String time) {
		try {
			int hour = Integer.parseInt(time.substring(0, 2));
			int minute = Integer.parseInt(time.substring(2));

			if (hour < 0 || hour > 23|| minute < 0 || minute > 59) return false;

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Takes 1 to 7 characters, each a digit 1 to 7: "135" passes, "08" fails on '0', and repeated
	 * digits are allowed.
	 */
	static boolean isValidDow(String dow) {
		try {
			int c, l = dow.length();

			if (l <= 0 || l >= 8) return false;

			for(int i = 0; i < l; i++) {
				c = dow.charAt(i);
				if ((c < '1') || (c > '7')) return false;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
