/*
 * Works out an hourly cost rate for electricity, water and gas (type codes 2, 3 and 4) from two
 * sources: cost tables read from the rates database table and time schedules read from
 * scheduler.ini. loadRates fills a 5 by 10 cost array per type, and loadScheduler parses the file
 * into one Schedule list per type. For every hour in a window around the current time, loadCache
 * asks the first enabled matching schedule for a rate id, looks up its cost and stores the pair in
 * a per-type HashMap. match then answers hourly queries from that map alone. Reloading rates or
 * the scheduler zeroes the cache window bounds, so the next loadCache call rebuilds every map.
 */
package plugins.wsmeasure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

public class CostRates {
	
	/**
	 * Days of margin added on each side of the cached window.
	 */
	private static final int COST_CACHE_BOUNDARY_DAYS = 3;
	
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	private static File schedulerFile = new File("scheduler.ini"); 
	
	/**
	 * Schedules in file order; cache uses the first enabled one that matches, so order sets
	 * priority.
	 */
	private static Vector<Schedule> schedulesListElectricity = new Vector<Schedule>(); 
	private static Vector<Schedule> schedulesListWater = new Vector<Schedule>();
	private static Vector<Schedule> schedulesListGas = new Vector<Schedule>();
	
	/**
	 * One row per rate, filled in ascending rateid order from row 0; each row holds five (cost,
	 * validity) pairs at columns 2k and 2k+1.
	 */
	private static int[][] costArrayElectricity = null;
	private static int[][] costArrayWater = null;
	private static int[][] costArrayGas = null;
	
	/**
	 * Key is the hour written as decimal digits YYYYMMDDHH; value is cost * 10 + rate id, or -1
	 * when no schedule or cost applies.
	 */
	private static HashMap<Integer, Integer> costCacheElectricity = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Integer> costCacheWater = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Integer> costCacheGas = new HashMap<Integer, Integer>();
	
	/**
	 * Zero means no cache has been built; loadRates and loadScheduler zero both bounds to force a
	 * rebuild.
	 */
	static long costCacheBeginMillis;
	static long costCacheEndMillis;
	
	// Modification time of the loaded scheduler file
	private static long schedulerFileTime = -1;

	public static void init() {
		// Runs before loadRates so that legacy cost values written into the rates table are read
		// in the same start-up.
		createDefaults();
		loadRates();
		user.schedulerRegister("costrates", "load", 2000);
	}
	
	/**
	 * Returns the cached cost for one hour, or -1 for an unknown type, an uncached or unpriced
	 * hour, or a rate mismatch. A rateid of -1 accepts any rate. Example: a stored 1253 decodes to
	 * rate 3 and cost 125, so rateid 3 or -1 gives 125 and rateid 2 gives -1.
	 */
	public static int match(int type, int rateid, int year, int month, int day, int hour) {
		
		HashMap<Integer, Integer> costCache;
		switch (type) {
			case 2:
				costCache = costCacheElectricity;
				break;
			case 3:
				costCache = costCacheWater;
				break;
			case 4:
				costCache = costCacheGas;
				break;
			default:
				return -1;
		}
		
		Integer cacheData;
		
		// Uses the same lock as loadCache, so a lookup never sees a map that is half rebuilt.
		synchronized (costArrayElectricity) {
			cacheData = costCache.get(year * 1000000 + month * 10000 + day * 100 + hour);		
		}
			
		if (cacheData == null || cacheData < 0) {
			return -1;
		}
		
		// The last decimal digit holds the rate id, so only ids 0 to 9 round-trip.
		if (rateid != -1 && rateid != (cacheData % 10)) {
			return -1;
		}
		
		return cacheData / 10;
	}
	
	// Calculates cost rate for the specified time (if any)
	static void cache(int type, int year, int month, int day, int hour) {
		
		Vector<Schedule> schedulesList;
		HashMap<Integer, Integer> costCache;
		
		switch (type) {
			case 2:
				schedulesList = schedulesListElectricity;
				costCache = costCacheElectricity;
				break;
			case 3:
				schedulesList = schedulesListWater;
				costCache = costCacheWater;
				break;
			case 4:
				schedulesList = schedulesListGas;
				costCache = costCacheGas;
				break;
			default:
				return;
		}
		for(int i = 0; i < schedulesList.size(); i++) {
			Schedule schedule = schedulesList.elementAt(i);
			if (schedule == null || !schedule.enabled) {
				continue;
			}
			if (schedule.match(toCalendar(year, month, day, hour))) {
				// An empty description gives -1, which getCost cannot index, so such an hour is
				// stored as -1.
				int rateid = schedule.description.length() > 0 ? (int)schedule.description.charAt(0) - (int)'0' : -1;
				int cost = getCost(type, rateid, year, month, day, hour);
				costCache.put(year * 1000000 + month * 10000 + day * 100 + hour, cost == -1 ? -1 : (cost * 10 + rateid));
				return;
			}
		}
		
		costCache.put(year * 1000000 + month * 10000 + day * 100 + hour, -1);
	}
	
	/**
	 * Rebuilds all three maps when none exists yet or when the cached window ends less than 36
	 * hours from now.
	 */
	static void loadCache() {
		long now = System.currentTimeMillis();
		if (costCacheBeginMillis == 0 || costCacheEndMillis < now + 36 * 3600 * 1000) {
			synchronized (costArrayElectricity) {
				// Zeroed first so a rebuild that throws midway still leaves a stale end bound and
				// triggers another rebuild on the next call.
				costCacheEndMillis = 0;
				
				costCacheElectricity.clear();
				loadCache(2);
	
				costCacheWater.clear();
				loadCache(3);
				
				costCacheGas.clear();
				loadCache(4);
				user.messageLog("PROFILING: COSTRATES/CACHE/LOAD [" + (System.currentTimeMillis() - now) + "]");
			}
		}
	}
	
	/**
	 * Walks hour by hour from midnight of (now - DataProcessor.T2 - 3 days) through midnight of
	 * (now + 3 days) inclusive, caching each hour. The bounds are recomputed per type, so after
	 * loadCache the stored bounds come from the gas pass.
	 */
	static void loadCache(int type) {
		GregorianCalendar cal = new GregorianCalendar();
		GregorianCalendar begincal = new GregorianCalendar();
		GregorianCalendar endcal = new GregorianCalendar();
		begincal.setTimeInMillis(System.currentTimeMillis() - DataProcessor.T2 - COST_CACHE_BOUNDARY_DAYS * 24 * 3600 * 1000);
		begincal.set(Calendar.HOUR_OF_DAY, 0);
		begincal.set(Calendar.MINUTE, 0);
		begincal.set(Calendar.SECOND, 0);
		endcal.setTimeInMillis(System.currentTimeMillis() + COST_CACHE_BOUNDARY_DAYS * 24 * 3600 * 1000);
		endcal.set(Calendar.HOUR_OF_DAY, 0);
		endcal.set(Calendar.MINUTE, 0);
		endcal.set(Calendar.SECOND, 0);
		
		cal.setTimeInMillis(begincal.getTimeInMillis());
		// The end bound is also midnight, so the last day cached is a single hour.
		while(cal.compareTo(endcal) <= 0) {
			// Calendar months are zero-based; the +1 gives the 1..12 month used in cache keys.
			cache(type, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		
		costCacheBeginMillis = begincal.getTimeInMillis();
		costCacheEndMillis = endcal.getTimeInMillis();
	}
	
	static void loadRates() {
		loadRates(2);
		loadRates(3);
		loadRates(4);
		costCacheEndMillis = 0;
		costCacheBeginMillis = 0;
	}
	
	/**
	 * Replaces the type's cost array with a fresh zero-filled one, then copies columns cost1 to
	 * validity5 of rates with ids type*10 to type*10+4. Rows missing from the table stay zero, and
	 * a failed query is only logged.
	 */
	static void loadRates(int type) {
		int[][] costArray;
		
		switch (type) {
			case 2:
				costArray = costArrayElectricity = new int[5][10];
				break;
			case 3:
				costArray = costArrayWater = new int[5][10];
				break;
			case 4:
				costArray = costArrayGas = new int[5][10];
				break;
			default:
				costArray = null;
		}
		try {
			PreparedStatement pstmt = user.databaseConnection.prepareStatement("select rateid, name, color, cost1, validity1, cost2, validity2, cost3, validity3, cost4, validity4, cost5, validity5 from rates where rateid >= ? and rateid <= ? order by rateid");
			// Example: type 3 selects rateid 30 to 34.
			pstmt.setInt(1, type * 10 + 0);
			pstmt.setInt(2, type * 10 + 4);
			ResultSet rs = pstmt.executeQuery();
			int row = 0;
			while (rs.next()) {
				for(int i = 0; i < 10; i++) {
					// Result column 4 is cost1, so array index i maps to column 4 + i.
					costArray[row][i] = rs.getInt(4 + i);
				}
				row++;
			}
			rs.close();
		} catch (Exception e) {
			user.errorLog("WSMEASURE: Error loading cost rates");
		}
	}
	
	/**
	 * Re-parses scheduler.ini only when its modification time differs from the one last loaded. A
	 * missing file reports time 0, which empties all lists and records 0. Any exception sets the
	 * stored time to -1, so the next call reloads.
	 */
	static void loadScheduler() {
		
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
			long modified = schedulerFile.lastModified();
			
			// The lists are cleared before parsing, so lines that fail validation simply drop out
			// of the new set.
			if (modified != schedulerFileTime) {
				
				schedulesListElectricity.removeAllElements();
				schedulesListWater.removeAllElements();
				schedulesListGas.removeAllElements();
				
				if (modified > 0) {
					
					BufferedReader reader = new BufferedReader(new FileReader(schedulerFile));
					String line;
					while((line = reader.readLine()) != null) {
						
						boolean skipthisline = false;
						
						line = trimComments(line);
						if (line.length() > 0) {
							// A valid line has exactly 12 semicolon fields: name, description,
							// daily mode, date from, time from, date to, time to, days of week,
							// repeat on, repeat off, lock and enabled.
							String[] parts = line.split(";");
							if (parts.length != 12) {
								skipthisline = true;
							} else {
								name = parts[0].trim().toLowerCase();
								// Names are lower-cased, so matching the wsm_ names below ignores
								// case.
								if (name.length() == 0 || name.indexOf(' ') != -1) {
									skipthisline = true;
								}
								description = parts[1].trim().toLowerCase();
								try {
									daily_mode = Boolean.parseBoolean(parts[2].trim());
								} catch (Exception e) {
									skipthisline = true;
								}
								date_from = parts[3].trim();
								if (!date_from.equals("*") && !isValidDate(date_from)) {
									skipthisline = true;
								}
								time_from = parts[4].trim();
								if (!time_from.equals("*") && !isValidTime(time_from)) {
									skipthisline = true;
								}
								date_to = parts[5].trim();
								if (!date_to.equals("*") && !isValidDate(date_to)) {
									skipthisline = true;
								}
								time_to = parts[6].trim();
								// Only the end time accepts "-" in addition to "*" and HHMM.
								if (!time_to.equals("*") && !time_to.equals("-") && !isValidTime(time_to)) {
									skipthisline = true;
								}
								dow = parts[7].trim();
								if (!dow.equals("*") && !isValidDow(dow)) {
									skipthisline = true;
								}
								try {
									repeat_on = Integer.parseInt(parts[8].trim());
									if (repeat_on < 0) {
										skipthisline = true;
									}
								} catch (Exception e) {
									skipthisline = true;
								}
								try {
									repeat_off = Integer.parseInt(parts[9].trim());
									if (repeat_off < 0) {
										skipthisline = true;
									}
								} catch (Exception e) {
									skipthisline = true;
								}
								try {
									lock = Boolean.parseBoolean(parts[10].trim());
								} catch (Exception e) {
									skipthisline = true;
								}
								try {
									enabled = Boolean.parseBoolean(parts[11].trim());
								} catch (Exception e) {
									skipthisline = true;
								}
							}
						}
						
						if (!skipthisline) {
							try {
								// Load the line
								if (name.equals("wsm_electricity")) {
									schedulesListElectricity.add(new Schedule(name, description, daily_mode, date_from, date_to, time_from, time_to, dow, repeat_on, repeat_off, lock, enabled));
								}
								else if (name.equals("wsm_water")) {
									schedulesListWater.add(new Schedule(name, description, daily_mode, date_from, date_to, time_from, time_to, dow, repeat_on, repeat_off, lock, enabled));
								}
								else if (name.equals("wsm_gas")) {
									schedulesListGas.add(new Schedule(name, description, daily_mode, date_from, date_to, time_from, time_to, dow, repeat_on, repeat_off, lock, enabled));
								}
							} catch (Exception e) {
								skipthisline = true;
							}
						}
						
					}
					
					// Recorded only after the whole file is read, so a read error leaves the old
					// time at -1 and forces a retry.
					schedulerFileTime = modified;
					reader.close();
					user.messageLog("WSMEASURE: scheduler.ini file reloaded");
					
				} else {
					schedulerFileTime = 0;
					user.messageLog("WSMEASURE: scheduler.ini file not found");
				}
				
				// Forces loadCache to rebuild with the new schedules.
				costCacheEndMillis = 0;
				costCacheBeginMillis = 0;
				
			}
		} catch (Exception e) {
			schedulerFileTime = -1;
		}
	}
	
	/**
	 * Scans the rate's (cost, validity) pairs in order and returns the first cost whose validity
	 * is -1 (open-ended) or is a YYYYMMDD date on or before the requested day. Example: pairs
	 * (150, 20200101), (120, -1) give 150 from that day on and 120 before it. Returns -1 if no
	 * pair applies or on any exception, such as a rate outside 0..4.
	 */
	private static int getCost(int type, int rate, int year, int month, int day, int hour) {
		try {
			int[] costArray;
			
			switch (type) {
				case 2:
					costArray = costArrayElectricity[rate];
					break;
				case 3:
					costArray = costArrayWater[rate];
					break;
				case 4:
					costArray = costArrayGas[rate];
					break;
				default:
					return -1;
			}
			
			// Builds the date as YYYYMMDD digits so that integer comparison orders dates.
			int dateint = year * 10000 + month * 100 + day;
			
			for(int i = 1; i < costArray.length; i += 2) {
				
				int v = costArray[i];
				int c = costArray[i - 1];
				
				if (v == -1) {
					return c == -1 ? -1 : c;
				} 
	
				if (dateint >= v) {
					return c;
				}
			}
		} catch (Exception e) {}
		return -1;
	}
	
	// ==================================================================
	// Upgrade routines
	// ==================================================================
	
	private static void createDefaults() {
		
		// Moves single legacy cost values held in the energycost!, gascost! and watercost!
		// variables into rate rows 20, 40 and 30 as one open-ended cost. The variable is always
		// cleared afterwards, and "0" is cleared without migrating.
		String ecs = user.varGet("energycost!");
		String gcs = user.varGet("gascost!");
		String wcs = user.varGet("watercost!");

		int ec = 0;
		int gc = 0;
		int wc = 0;
		
		// ENERGY
		if (ecs != null) {
			if (ecs.equals("0")) {
				user.varSet("energycost!", "");
			} else if (ecs.length() > 0) {
				try {
					// Assigned before the update runs, so a parsed value still adds a scheduler
					// line even if the update fails.
					ec = Integer.parseInt(ecs);
					PreparedStatement pstmt = user.databaseConnection.prepareStatement("update rates set name = 'DEFAULT', color = 1, cost1 = ?, validity1 = -1, cost2 = -1, validity2 = -1, cost3 = -1, validity3 = -1, cost4 = -1, validity4 = -1, cost5 = -1, validity5 = -1 where rateid = 20");
					pstmt.setInt(1, ec);
					pstmt.execute();
					user.varSet("energycost!", "");
				} catch (Exception e) {
					user.varSet("energycost!", "");
				}
			}
		}
		
		// WATER
		if (wcs != null) {
			if (wcs.equals("0")) {
				user.varSet("watercost!", "");
			} else if (wcs.length() > 0) {
				try {
					wc = Integer.parseInt(wcs);
					PreparedStatement pstmt = user.databaseConnection.prepareStatement("update rates set name = 'DEFAULT', color = 1, cost1 = ?, validity1 = -1, cost2 = -1, validity2 = -1, cost3 = -1, validity3 = -1, cost4 = -1, validity4 = -1, cost5 = -1, validity5 = -1 where rateid = 30");
					pstmt.setInt(1, wc);
					pstmt.execute();
					user.varSet("watercost!", "");
				} catch (Exception e) {
					user.varSet("watercost!", "");
				}
			}
		}
		
		// GAS
		if (gcs != null) {
			if (gcs.equals("0")) {
				user.varSet("gascost!", "");
			} else if (gcs.length() > 0) {
				try {
					gc = Integer.parseInt(gcs);
					PreparedStatement pstmt = user.databaseConnection.prepareStatement("update rates set name = 'DEFAULT', color = 1, cost1 = ?, validity1 = -1, cost2 = -1, validity2 = -1, cost3 = -1, validity3 = -1, cost4 = -1, validity4 = -1, cost5 = -1, validity5 = -1 where rateid = 40");
					pstmt.setInt(1, gc);
					pstmt.execute();
					user.varSet("gascost!", "");
				} catch (Exception e) {
					user.varSet("gascost!", "");
				}
			}
		}
		
		try {
			
			if (ec != 0 || wc != 0 || gc != 0) {
				// Appends a catch-all line per migrated type, with wildcard dates, times and days
				// and with description 0, so every hour maps to rate 0.
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(schedulerFile, true)));
				
				if (ec != 0) {
					out.println("wsm_electricity;0;true;*;*;*;*;*;0;0;false;true");
				}
				
				if (wc != 0) {
					out.println("wsm_water;0;true;*;*;*;*;*;0;0;false;true");
				}
				
				if (gc != 0) {
					out.println("wsm_gas;0;true;*;*;*;*;*;0;0;false;true");
				}
				
				out.flush();
				out.close();
			}
		
		} catch (Exception e) {}
	}
	
	// ==================================================================
	// Utility functions
	// ==================================================================
	
	static boolean isValidDate(String date) {
		try {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setLenient(false);
			if (date.startsWith("*")) {
				cal.set(Calendar.YEAR, Integer.parseInt(date.substring(1,5)));
				cal.set(Calendar.MONTH, Integer.parseInt(date.substring(5,7)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(7)));
			} else {
				cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
				cal.set(Calendar.MONTH, Integer.parseInt(date.substring(4,6)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6)));
			}
			cal.getTimeInMillis();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	// HHMM, 24h
	static boolean isValidTime(String time) {
		try {
			int hour = Integer.parseInt(time.substring(0,2));
			int minute = Integer.parseInt(time.substring(2));
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Accepts 1 to 7 characters, each a digit 1 to 7. Repeated digits are allowed.
	 */
	static boolean isValidDow(String dow) {
		try {
			int l = dow.length();
			if (l > 0 && l < 8) {
				for(int i = 0; i < l; i++) {
					int c = dow.charAt(i);
					if (c < '1' || c > '7') {
						return false;
					}
				}
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Calendar set to now minus DataProcessor.T2.
	 */
	static Calendar getBeginDate() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() - DataProcessor.T2);
		return c;
	}
	
	/**
	 * Cuts the trimmed line at the first # outside double quotes. Quote characters are kept, and a
	 * # inside quotes is kept as text.
	 */
	private static String trimComments(String line) {
		
		String tline = line.trim();
		StringBuffer sb = new StringBuffer();
		int state = 0; // state: 0 - normal, 2 - inside quotes
		char c;
		boolean trim = false;
		
		for(int i = 0; i < tline.length() && !trim; i++) {
			switch (c = tline.charAt(i)) {
			case '#':
				if (state == 2) {
					sb.append(c);
				} else {
					trim = true;
				}
				break;
			case '"':
				sb.append(c);
				// Toggles quote state on each double quote, so an unclosed quote protects every #
				// to the end of the line.
				state = state == 0 ? 2 : 0;
				break;
			default:
				sb.append(c);
			}
		}
		
		return sb.toString().trim();
		
	}
	
	/**
	 * The calendar is non-lenient, but set does not validate, so bad field values surface only
	 * when its time is computed, not inside this try.
	 */
	private static Calendar toCalendar(int year, int month, int day, int hour) {
		GregorianCalendar cal = new GregorianCalendar();
		try {
			cal.setLenient(false);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			return cal;
		} catch (Exception e) {
			return null;
		}
	}

}
