/*
 * Keeps time-bucketed series of numeric samples in two database tables, dl_counter and dl_range,
 * and serves them as JSON, CSV files and state variables. The static side holds one shared
 * connection, the prepared statements placed in CounterDataLogger and RangeDataLogger, and a
 * registry of loggers keyed by id. init, called from every constructor, sets all of this up once
 * and starts a consumer thread. The public update call only enqueues a sample; that thread later
 * applies it through the subclass update. Consolidation, chart building and browsing are left to
 * the abstract methods the subclasses implement.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class DataLogger {
	protected static final String VAR_PREFIX = "$dlog."; // $dlog.<id>.<varname>

	/**
	 * One queued sample: the target logger, the value (null when the caller passed NaN) and the
	 * time taken when it was enqueued, so waiting in the queue does not shift the stored
	 * timestamp.
	 */
	static class UpdateEntry {
		final DataLogger dl;
		final Double val;
		final long ts;

		UpdateEntry(DataLogger dl, Double val, long ts) {
			this.dl = dl;
			this.val = val;
			this.ts = ts;
		}
	}

	/**
	 * Registry of loggers by id, created by init and filled by addCounterDatalogger and
	 * addRangeDatalogger; a later add with the same id replaces the earlier entry in the map.
	 */
	protected static HashMap<String, DataLogger> instances;

	/**
	 * Single connection shared by all instances; init does its setup only while this is still
	 * null.
	 */
	protected static Connection dbConnection;

	protected final String id;
	/**
	 * Always a positive divisor of 24 once constructed, because the constructor replaces any other
	 * value with 1.
	 */
	protected final int hourInterval;
	protected final boolean varSet;
	protected final DecimalFormat valuesFormat;
	protected final int resolution;

	protected int daysBeforeDelete; // Days before records deletion

	protected int daysBeforeMonthConsolidation; // Days before movement to 1 record/month consolidation
	protected int daysBeforeDayConsolidation; // Days before movement to 1 record/day consolidation
	protected int daysBeforeHourConsolidation; // Days before movement to 1 record/hour consolidation
	protected int hourConsolidationFactor; // How many entries/hour to consolidate (i.e.: 4 = 1 entry each 15m, 6 = 1
											// entry each 10m)
	protected String firstDBEntryDate; // Update on first execution or at consolidation execution

	/**
	 * SimpleDateFormat pattern that turns a time into the 14-digit yyyyMMddHHmmss key stored in
	 * the ts columns, writing literal zeros for every field finer than the logger's resolution.
	 */
	protected final String dbTsFormat;
	/**
	 * Codes grow from coarse to fine, and getBrowserData relies on this order when it compares
	 * them with <.
	 */
	protected static final int RESOLUTION_YEAR = 0;
	protected static final int RESOLUTION_MONTH = 1;
	protected static final int RESOLUTION_DAY = 2;
	protected static final int RESOLUTION_HOUR = 3;
	protected static final int RESOLUTION_MINUTE = 4;

	protected static String csvSeparator = ",";

	/**
	 * Minimum gap between consolidation runs, one hour by default;
	 * setConsolidationExecutionInterval changes it and refuses anything under ten seconds.
	 */
	protected static int consolidationExecutionIntervalMillis = 60 * 60 * 1000;
	protected Double lastValue;
	protected Long lastValueTS;
	/**
	 * Time of the last stored change. JSONStateGet recomputes charts only when this is newer than
	 * the client's timestamp, and starting at construction time lets the first poll after startup
	 * get data.
	 */
	protected long lastDataRefresh = System.currentTimeMillis();
	/**
	 * Time of this logger's last consolidation run, read and written only under the shared
	 * lastConsolidateSemaphore.
	 */
	protected long lastConsolidateTS = 0;
	protected static Object lastConsolidateSemaphore = new Object();
	protected final Object updateLock = new Object();

	/**
	 * Fair bounded queue of up to 65536 pending samples. update(String, Double) uses offer, which
	 * returns false instead of blocking when the queue is full, so such a sample is not stored.
	 */
	protected static final ArrayBlockingQueue<UpdateEntry> updatesQueue = new ArrayBlockingQueue<UpdateEntry>(65536, true);


	/**
	 * Set by init only when the create statement for dl_counter succeeded during this run.
	 */
	protected static boolean lookForOldVars = false;

	/**
	 * Calls init first so the connection, tables and shared statements exist before anything else.
	 * An hourInterval that is not a positive divisor of 24 falls back to 1: 6 is kept, 5 or 0
	 * becomes 1. The key pattern zeroes the finer fields, so with hour resolution 14:05 and 14:37
	 * give the same key ending in 140000. Any other resolution code, including RESOLUTION_YEAR,
	 * gets minute keys. firstDBEntryDate is read last, after every final field has been assigned.
	 */
	protected DataLogger(String id, int decimals, int hourInterval, int resolution, boolean varSet)
			throws Exception {
		init();
		this.id = id.toLowerCase();
		this.varSet = varSet;
		if (hourInterval > 0 && 24 % hourInterval == 0) {
			this.hourInterval = hourInterval;
		} else {
			this.hourInterval = 1;
		}
		this.valuesFormat = getDecimalFormat(decimals);
		this.resolution = resolution;
		switch (this.resolution) {
		case DataLogger.RESOLUTION_MONTH:
			this.dbTsFormat = "yyyyMM00000000";
			break;
		case DataLogger.RESOLUTION_DAY:
			this.dbTsFormat = "yyyyMMdd000000";
			break;
		case DataLogger.RESOLUTION_HOUR:
			this.dbTsFormat = "yyyyMMddHH0000";
			break;
		default:
			this.dbTsFormat = "yyyyMMddHHmm00";
			break;
		}
		this.firstDBEntryDate = getFirstDBEntryDate();
	}

	/**
	 * Builds a pattern of one '#' plus, for positive decimals, a point and up to 20 optional
	 * digits: 3 gives "#.###", so 2.5 prints as 2.5 and 2.12345 as 2.123, while 0 or a negative
	 * count gives "#". US symbols fix the decimal point as '.', and grouping is off so 12345 never
	 * gets separators.
	 */
	private static DecimalFormat getDecimalFormat(int decimals) {
		StringBuffer format = new StringBuffer("#");
		if (decimals > 0) {
			format.append(".");
			for (int i = 0; i < decimals && i < 20; i++) {
				format.append("#");
			}
		}
		DecimalFormat decimalFormat = new DecimalFormat(format.toString(), new DecimalFormatSymbols(Locale.US));
		decimalFormat.setGroupingUsed(false);
		return decimalFormat;
	}

	/**
	 * 
	 * Update the first timestamp in the data
	 * 
	 */
	public static void resetFirstDBEntryDates() {
		// A failing query leaves that logger's previous value in place, and the loop continues
		// with the remaining loggers.
		for (DataLogger dl : instances.values()) {
			try {
				dl.firstDBEntryDate = dl.getFirstDBEntryDate();
			} catch (SQLException e) {
			}
		}
	}

	protected abstract String getFirstDBEntryDate() throws SQLException;

	protected abstract long getLastDBEntryDate() throws SQLException;

	/**
	 * Synchronized and guarded by the null check, so concurrent constructors set up the
	 * connection, tables, statements, registry and consumer thread only once. Errors from table
	 * creation are swallowed, so an already existing table does not stop startup.
	 */
	private synchronized static void init() throws Exception {
		if (dbConnection == null) {
			try {
				dbConnection = SystemState.getRaldabexDBConnection();
			} catch (Exception e) {
				throw new Exception("DataLogger - Coudn't connect to database", e);
			}
			Statement create_table_stmt = dbConnection.createStatement();
			try {
				create_table_stmt.execute(
						"create cached table dl_counter ("
								+ "id varchar(1024),"
								+ "ts bigint,"
								+ "delta double precision,"
								+ "cost double precision,"
								+ "locked boolean,"
								+ "constraint counter_key primary key (id, ts)"
								+ ")");
				lookForOldVars = true;
			} catch (SQLException e) {
			}
			try {
				create_table_stmt.execute(
						"create cached table dl_range ("
								+ "id varchar(1024),"
								+ "ts bigint,"
								+ "vmin double precision,"
								+ "vmax double precision,"
								+ "vavg double precision,"
								+ "vcount integer,"
								+ "constraint range_key primary key (id, ts)"
								+ ")");
			} catch (SQLException e) {
			}
			// The shared statements are stored in static fields of the subclasses, so every logger
			// of a type uses the same statement objects on the one connection, with id and ts
			// parameters selecting the row. Normal inserts write locked = false, the CONSOLIDATE_
			// statements write locked = true, and isnull counts a missing delta or cost as 0
			// before adding.
			CounterDataLogger.INSERT_STMT = dbConnection
					.prepareStatement("insert into dl_counter (id, ts, delta, cost, locked)"
							+ " values (?, ?, ?, ?, false)");
			CounterDataLogger.UPDATE_STMT = dbConnection
					.prepareStatement("update dl_counter set delta = delta + ?, cost = cost + ?, locked = false "
							+ "where id = ? and ts = ?");
			CounterDataLogger.SELECT_STMT = dbConnection
					.prepareStatement("select ts, delta, cost, locked from dl_counter "
							+ "where id = ? and ts >= ? and ts <= ?");
			CounterDataLogger.DELETE_BEFORE_STMT = dbConnection
							.prepareStatement("delete from dl_counter where id = ? and ts < ?");
			CounterDataLogger.CONSOLIDATE_UPDATE_DELTA_STMT = dbConnection
					.prepareStatement("update dl_counter set delta = isnull(delta, 0) + ?, locked = true where id = ? and ts = ?");
			CounterDataLogger.CONSOLIDATE_UPDATE_COST_STMT = dbConnection
					.prepareStatement("update dl_counter set cost = isnull(cost, 0) + ?, locked = true where id = ? and ts = ?");
			CounterDataLogger.CONSOLIDATE_INSERT_STMT = dbConnection
					.prepareStatement("insert into dl_counter (id, ts, delta, cost, locked)"
							+ " values (?, ?, ?, ?, true)");
			CounterDataLogger.CONSOLIDATE_DELETE_STMT = dbConnection
					.prepareStatement("delete from dl_counter where id = ? and ts = ?");

			RangeDataLogger.INSERT_STMT = dbConnection
					.prepareStatement("insert into dl_range (id, ts, vmin, vmax, vavg, vcount)"
							+ " values (?, ?, ?, ?, ?, 1)");
			// Keeps a running mean without storing samples: with vavg 2 and vcount 3, a new value
			// 6 gives (2*3 + 6) / 4 = 3 and vcount 4, while least and greatest widen vmin and
			// vmax. New rows start at vcount 1 through the insert.
			RangeDataLogger.UPDATE_STMT = dbConnection
					.prepareStatement("update dl_range set vmin = least(vmin, ?), vmax = greatest(vmax, ?), "
							+ "vavg = ((vavg * vcount) + ?) / (vcount + 1), vcount = vcount + 1 where id = ? and ts = ?");
			RangeDataLogger.SELECT_STMT = dbConnection
					.prepareStatement("select ts, vmin, vmax, vavg, vcount from dl_range where id = ? and ts >= ? and ts <= ?");
			RangeDataLogger.DELETE_BEFORE_STMT = dbConnection
							.prepareStatement("delete from dl_range where id = ? and ts < ?");

			// The registry is created inside the one-time block, before the consumer thread
			// starts.
			instances = new HashMap<String, DataLogger>();
			// Single consumer thread: it blocks on take, hands each sample to its logger's update,
			// and stamps lastDataRefresh only when update returns true, so samples for all loggers
			// are applied one at a time in queue order. An interrupt is caught and the loop goes
			// on.
			new Thread() {
				@Override
				public void run() {
					this.setName("Dataloggers-updates-queue-consumer");
					while (true) {
						try {
							UpdateEntry u = updatesQueue.take();
							if (u.dl.update(u.val, u.ts)) {
								u.dl.lastDataRefresh = System.currentTimeMillis();
							}
						} catch (InterruptedException e) {
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 
	 * Add a counter datalogger
	 * 
	 * @param id                D/L id
	 * @param decimals          Decimals for value formatting
	 * @param resolution        month, day, hour, minute
	 * @param varSet            Whether variables should be set
	 * @param hourInterval      Hour interval for charts
	 * @param maxDelta          Chart limit
	 * @param upperLimit        Bar chart limit
	 * @param separateCharts    Whether deltas and costs should be displayed
	 *                          separately
	 * @param slotAlign         slot-interval align
	 * @param ratesLogFile      Rates log file
	 */
	public static void addCounterDatalogger(String id, String decimals,
			String resolution,
			String varSet, String hourInterval, String maxDelta,
			String upperLimit, String separateCharts, String slotAlign,
			String ratesLogFile) {
		// Delegates with a null hourConsolidationFactor, which the full overload turns into 1.
		addCounterDatalogger(id, decimals, resolution, varSet, hourInterval, null, maxDelta, upperLimit,
				separateCharts, slotAlign, ratesLogFile);
	}

	/**
	 * 
	 * Add a counter datalogger
	 * 
	 * @param id                        D/L id
	 * @param decimals                  Decimals for value formatting
	 * @param resolution                month, day, hour, minute
	 * @param varSet                    Whether variables should be set
	 * @param hourInterval              Hour interval for charts
	 * @param hourConsolidationFactor   How many samples/hour
	 * @param maxDelta                  Chart limit
	 * @param upperLimit                Bar chart limit
	 * @param separateCharts            Whether deltas and costs should be displayed
	 *                                  separately
	 * @param slotAlign                 Slot-interval align
	 * @param ratesLogFile              Rates log file
	 */
	public static void addCounterDatalogger(String id, String decimals, String resolution,
			String varSet, String hourInterval, String hourConsolidationFactor,
			String maxDelta, String upperLimit, String separateCharts,
			String slotAlign, String ratesLogFile) {
		// Every text option falls back to a default when null, empty or unparsable: decimals and
		// hourInterval to 1, upperLimit to 0, maxDelta to Double.MAX_VALUE. Any failure while
		// constructing is logged, and the id is then not registered.
		try {
			int cDecimals;
			try {
				cDecimals = decimals == null || decimals.equals("") ? 1 : Integer.parseInt(decimals);
			} catch (NumberFormatException e) {
				cDecimals = 1;
			}
			int cHourInterval;
			try {
				cHourInterval = hourInterval == null || hourInterval.equals("") ? 1 : Integer.parseInt(hourInterval);
			} catch (NumberFormatException e) {
				cHourInterval = 1;
			}
			int chourConsolidation;
			try {
				chourConsolidation = hourConsolidationFactor == null || hourConsolidationFactor.equals("") ? 1
						: Integer.parseInt(hourConsolidationFactor);
				// The factor must split an hour into whole minutes: 4 (15-minute slots) and 6
				// (10-minute slots) pass, while 7, 0 or 60 fall back to 1.
				if (chourConsolidation < 1 || chourConsolidation >= 60 || 60 % chourConsolidation != 0) {
					chourConsolidation = 1;
				}
			} catch (NumberFormatException e) {
				chourConsolidation = 1;
			}
			// Missing or unknown text means hour; only month, day and minute, in any case, select
			// the others, so year cannot be chosen here.
			int cResolution;
			if (resolution == null) {
				cResolution = RESOLUTION_HOUR; //DEFAULT
			} else if (resolution.equalsIgnoreCase("month")) {
				cResolution = RESOLUTION_MONTH; //CUSTOM
			} else if (resolution.equalsIgnoreCase("day")) {
				cResolution = RESOLUTION_DAY; //CUSTOM
			} else if (resolution.equalsIgnoreCase("minute")) {
				cResolution = RESOLUTION_MINUTE; //CUSTOM
			} else {
				cResolution = RESOLUTION_HOUR; //DEFAULT
			}
			// varSet and separateCharts are on only for the text true, while slot alignment is on
			// unless the text is false in some case, so null enables it.
			boolean cVarSet = varSet != null && varSet.equalsIgnoreCase("true");
			double cUpperLimit;
			try {
				cUpperLimit = upperLimit == null || upperLimit.equals("") ? 0 : Double.parseDouble(upperLimit);
			} catch (NumberFormatException e) {
				cUpperLimit = 0;
			}
			double cMaxDelta;
			try {
				cMaxDelta = maxDelta == null || maxDelta.equals("") ? Double.MAX_VALUE : Double.parseDouble(maxDelta);
			} catch (NumberFormatException e) {
				cMaxDelta = Double.MAX_VALUE;
			}
			boolean cSeparateCharts = separateCharts != null && separateCharts.equalsIgnoreCase("true");
			boolean cSlotAlign = slotAlign == null || !slotAlign.equalsIgnoreCase("false");
			// An empty file name is normalised to null, the same as no rates log.
			ratesLogFile = ratesLogFile == null || ratesLogFile.equals("") ? null : ratesLogFile;
			CounterDataLogger dl = new CounterDataLogger(id, cDecimals, cHourInterval, chourConsolidation, cResolution,
					cVarSet, cUpperLimit, cMaxDelta, cSeparateCharts, cSlotAlign, ratesLogFile);
			// Registered under the id exactly as given, whereas the logger itself keeps a
			// lower-cased copy.
			instances.put(id, dl);
		} catch (Exception e) {
			raldabex.errorLog("DataLogger - Error adding counter DL '" + id + "': " + e.getLocalizedMessage());
		}
	}

	/**
	 * Add a range datalogger
	 * 
	 * @param id             		D/L id
	 * @param decimals       		Decimals for value formatting
	 * @param resolution     		month, day, hour, minute
	 * @param varSet         		Whether variables should be set
	 * @param hourInterval   		Hour interval for charts
	 * @param range         		Chart range label
	 * @param origin            	Range origin
	 * @param outOfRangeMode    	Ignore or accept out of range values
	 */
	public static void addRangeDatalogger(String id, String decimals, String resolution,
			String varSet, String hourInterval, String range,
			String origin, String outOfRangeMode) {
		// Delegates with a null hourConsolidationFactor, which the full overload turns into 1.
		addRangeDatalogger(id, decimals, resolution, varSet, hourInterval, null, range, origin, outOfRangeMode);
	}

	/**
	 * Add a range datalogger
	 * 
	 * @param id             		D/L id
	 * @param decimals       		Decimals for value formatting
	 * @param resolution     		month, day, hour, minute
	 * @param varSet         		Whether variables should be set
	 * @param hourInterval   		Hour interval for charts
	 * @param hourConsolidationFactor 	How many samples/hour
	 * @param range         		Chart range label
	 * @param origin            	Range origin
	 * @param outOfRangeMode    	Ignore or accept out of range values
	 */
	public static void addRangeDatalogger(String id, String decimals, String resolution,
			String varSet, String hourInterval, String hourConsolidationFactor,
			String range, String origin, String outOfRangeMode) {
		try {
			int cDecimals;
			try {
				cDecimals = decimals == null || decimals.equals("") ? 1 : Integer.parseInt(decimals);
			} catch (NumberFormatException e) {
				cDecimals = 1;
			}
			int cHourInterval;
			try {
				cHourInterval = hourInterval == null || hourInterval.equals("") ? 1 : Integer.parseInt(hourInterval);
			} catch (NumberFormatException e) {
				cHourInterval = 1;
			}
			int chourConsolidation;
			try {
				chourConsolidation = hourConsolidationFactor == null || hourConsolidationFactor.equals("") ? 1
						: Integer.parseInt(hourConsolidationFactor);
				if (chourConsolidation < 1 || chourConsolidation >= 60 || 60 % chourConsolidation != 0) {
					chourConsolidation = 1;
				}
			} catch (NumberFormatException e) {
				chourConsolidation = 1;
			}
			int cResolution;
			if (resolution == null) {
				cResolution = RESOLUTION_HOUR; //DEFAULT
			} else if (resolution.equalsIgnoreCase("month")) {
				cResolution = RESOLUTION_MONTH; //CUSTOM
			} else if (resolution.equalsIgnoreCase("day")) {
				cResolution = RESOLUTION_DAY; //CUSTOM
			} else if (resolution.equalsIgnoreCase("minute")) {
				cResolution = RESOLUTION_MINUTE; //CUSTOM
			} else {
				cResolution = RESOLUTION_HOUR; //DEFAULT
			}
			boolean cVarSet = varSet != null && varSet.equalsIgnoreCase("true");
			// A missing or non-numeric origin is passed as null rather than a number. Out-of-range
			// values are ignored only for the text ignore; any other mode, including null, passes
			// false.
			Double rOrigin;
			try {
				rOrigin = origin == null || origin.equals("") ? null : Double.parseDouble(origin);
			} catch (NumberFormatException e) {
				rOrigin = null;
			}
			boolean ignoreOutOfRange = outOfRangeMode != null && outOfRangeMode.equalsIgnoreCase("ignore");
			RangeDataLogger dl = new RangeDataLogger(id, cDecimals, cHourInterval, chourConsolidation, cResolution,
					cVarSet, rOrigin, range, ignoreOutOfRange);
			instances.put(id, dl);
		} catch (Exception e) {
			raldabex.errorLog("DataLogger - Error adding range DL '" + id + "': " + e.getLocalizedMessage());
		}
	}

	/**
	 * 
	 * Parameters parsing
	 * 
	 * @param id Datalogger Id
	 * 
	 */
	public static void setConsolidationDays(String id, String delete, String month, String day, String hour) {
		// Each option text becomes a non-negative day count: empty text gives 0 silently, while a
		// negative or non-numeric value is logged and also gives 0. A count of 0 switches that
		// step off, since consolidate runs only steps whose count is above 0.
		int deleteInt = 0;
		int monthInt = 0;
		int dayInt = 0;
		int hourInt = 0;
		if (delete.length() != 0) {
			try {
				deleteInt = Integer.parseInt(delete);
				if (deleteInt < 0) {
					throw new Exception();
				}
			} catch (Exception e) {
				raldabex.errorLog("Datalogger - invalid value for option 'DaysBeforeDelete': " + delete);
				deleteInt = 0;
			}
		}
		if (month.length() != 0) {
			try {
				monthInt = Integer.parseInt(month);
				if (monthInt < 0) {
					throw new Exception();
				}
			} catch (Exception e) {
				raldabex.errorLog("Datalogger - invalid value for option 'DaysBeforeMonthConsolidation': " + month);
				monthInt = 0;
			}
		}
		if (day.length() != 0) {
			try {
				dayInt = Integer.parseInt(day);
				if (dayInt < 0) {
					throw new Exception();
				}
			} catch (Exception e) {
				raldabex.errorLog("Datalogger - invalid value for option 'DaysBeforeDayConsolidation': " + day);
				dayInt = 0;
			}

		}
		if (hour.length() != 0) {
			try {
				hourInt = Integer.parseInt(hour);
				if (hourInt < 0) {
					throw new Exception();
				}
			} catch (Exception e) {
				raldabex.errorLog("Datalogger - invalid value for option 'DaysBeforeHourConsolidation': " + hour);
				hourInt = 0;
			}

		}
		setConsolidationDays(id, deleteInt, monthInt, dayInt, hourInt);
	}

	/**
	 * 
	 * Apply the consolidation days and run the consolidation
	 * 
	 * @param id     Datalogger Id
	 * 
	 */
	private static void setConsolidationDays(String id, int delete, int month, int day, int hour) {
		// Does nothing before init has created the registry or for an unknown id. The counts are
		// stored and consolidate is called at once, which still returns early when this logger's
		// last run was within consolidationExecutionIntervalMillis.
		if (instances == null) {
			return;
		}
		DataLogger dl = instances.get(id);
		if (dl != null) {
			dl.daysBeforeDelete = delete;
			dl.daysBeforeMonthConsolidation = month;
			dl.daysBeforeDayConsolidation = day;
			dl.daysBeforeHourConsolidation = hour;
			dl.consolidate();
		}
	}

	/**
	 * 
	 * Integrate a new data
	 * 
	 * @param id  Datalogger Id
	 * @param val Value
	 * 
	 */

	public static void update(String id, Double val) {
		// Only enqueues the sample stamped with the current time; storage happens later on the
		// consumer thread, and NaN is turned into null before queuing.
		DataLogger dl = instances.get(id);
		if (dl == null) {
			return;
		}
		if (val.isNaN()) {
			val = null;
		}
		UpdateEntry u = new UpdateEntry(dl, val, System.currentTimeMillis());
		updatesQueue.offer(u);
	}

	/**
	 * 
	 * Clear all data
	 * 
	 * @param id Datalogger Id
	 * 
	 */
	public static void clear(String id) {
		// Delegates to the subclass clear and logs the action; unknown ids are ignored.
		DataLogger dl = instances.get(id);
		if (dl == null) {
			return;
		}
		dl.clear();
		raldabex.messageLog("DataLogger [" + id + "] - All data cleared");
	}

	/**
	 * 
	 * Set the variables of each datalogger
	 * 
	 */
	public static void refresh() {
		// One timestamp is taken for the whole pass, so every logger computes its variables
		// against the same moment.
		long ts = System.currentTimeMillis();
		for (DataLogger dl : instances.values()) {
			dl.setVariables(ts);
		}
	}

	/**
	 * 
	 * JSON formatting
	 * 
	 * @param sessionId
	 * @param userId
	 * @param query     Datalogger id and parameters
	 * 
	 */
	@SuppressWarnings("null")
	public static String JSONStateGet(String sessionId, String userId, String query) {
		// The query is split on '*'. Exactly four parts (id*timestamp*decimals*hourInterval)
		// answer a live chart poll; any other count is read as
		// id*decimals*resolution*fromDate*fromTime for browsing. Any exception, such as a missing
		// part, is logged and yields {"datalogger":"null"}.
		try {
			String[] prms = query.split("\\*");
			String id = prms[0];
			DataLogger dl = instances != null ? instances.get(id) : null;
			if (dl == null) {
				String ret;
				// For an id with no logger, the request goes to the plugin and user command hooks
				// as userdatalogger:<id>, with the remaining parts joined by ';'. With query a*b*c
				// the param is b;c; with no '*' at all indexOf returns -1, so substring(0) passes
				// the whole query.
				String name = "userdatalogger" + ":" + id;
				String param = query.substring(query.indexOf('*') + 1)
						.replaceAll("[*]", ";");
				ret = PluginsWrapper.interceptUserKeys(sessionId, userId, name, param, null);
				if (ret == null) {
					// userCommandMode selects which userCommand overload is called, and any other
					// mode calls none. The userCode result replaces the earlier one only when it
					// is non-null and the earlier one is null or empty; an empty final result
					// becomes the notfound object.
					switch (Configuration.userCommandMode) {
						case 1:
							ret = user.userCommand(name, param);
							break;
						case 2:
							ret = user.userCommand(userId, name, param);
							break;
						case 3:
						case 4:
							ret = user.userCommand(sessionId, userId, name, param);
							break;
					}
					String plugin = userCode.userCommand(sessionId, userId, name, param);
					if (plugin != null && (ret == null || ret.length() == 0)) ret = plugin;
				}
				if (ret == null || ret.length() == 0) {
					ret = "{\"datalogger\":\"notfound\"}";
				}
				return ret;
			}
			// The reply opens with the first stored key and the consolidation settings, each
			// written as a JSON string; the branches below add their fields and the closing brace.
			StringBuffer json_ret = new StringBuffer();
			json_ret.append("{\"start\":\"")
					.append(dl.firstDBEntryDate);
			String maxRes;
			switch (dl.resolution) {
			case RESOLUTION_MONTH:
				maxRes = "month";
				break;
			case RESOLUTION_DAY:
				maxRes = "day";
				break;
			case RESOLUTION_HOUR:
				maxRes = "hour";
				break;
			default:
				maxRes = "minute";
				break;
			}
			json_ret.append("\",\"maxresolution\":\"")
					.append(maxRes)
					.append("\",\"monthconso\":\"")
					.append(dl.daysBeforeMonthConsolidation)
					.append("\",\"dayconso\":\"")
					.append(dl.daysBeforeDayConsolidation)
					.append("\",\"hourconso\":\"")
					.append(dl.daysBeforeHourConsolidation)
					.append("\",\"hourconsofactor\":\"")
					.append(dl.hourConsolidationFactor);
			if (prms.length == 4) {
				long timestamp = Long.parseLong(prms[1]);
				DecimalFormat format;
				// A non-numeric decimals part falls back to the logger's own format, and a
				// non-numeric interval part to its own hourInterval.
				try {
					int decimals = Integer.parseInt(prms[2]);
					format = getDecimalFormat(decimals);
				} catch (Exception e) {
					format = dl.valuesFormat;
				}
				int hInterval;
				try {
					hInterval = Integer.parseInt(prms[3]);
				} catch (Exception e) {
					hInterval = dl.hourInterval;
				}
				long now = System.currentTimeMillis();
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(now);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int dow = cal.get(Calendar.DAY_OF_WEEK);
				int day = 0;
				// Day of week is renumbered to start on Monday, Monday 0 through Sunday 6, while
				// month stays Calendar's zero-based value, so January is 0.
				switch (dow) {
				case Calendar.SUNDAY:
					day = 6;
					break;
				case Calendar.MONDAY:
					day = 0;
					break;
				case Calendar.TUESDAY:
					day = 1;
					break;
				case Calendar.WEDNESDAY:
					day = 2;
					break;
				case Calendar.THURSDAY:
					day = 3;
					break;
				case Calendar.FRIDAY:
					day = 4;
					break;
				case Calendar.SATURDAY:
					day = 5;
					break;
				}
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				json_ret.append("\",\"timestamp\":").append(now)
						.append(",\"hour\":")
						.append(hour)
						.append(",\"day\":")
						.append(day)
						.append(",\"month\":")
						.append(month)
						.append(",\"year\":")
						.append(year)
						.append(",\"datalogger\":");
				// Charts are recomputed only when stored data changed after the client's
				// timestamp; otherwise, or when computing fails, the datalogger field is the
				// string "null". The reply carries the current time as timestamp either way.
				if (dl.lastDataRefresh > timestamp) {
					try {
						json_ret.append(dl.computeCharts(now, format, hInterval, true));
					} catch (Exception e) {
						if (Configuration.verboseLog) {
							raldabex.errorLog("DataLogger [" + id + "] - Error fetching data: " + e.getLocalizedMessage());
						}
						json_ret.append("\"null\"");
					}
				} else {
					json_ret.append("\"null\"");
				}
				json_ret.append("}");
			} else {
				DecimalFormat format;
				try {
					int decimals = Integer.parseInt(prms[1]);
					format = getDecimalFormat(decimals);
				} catch (Exception e) {
					format = dl.valuesFormat;
				}
				// Parts two to four are the view resolution, start date and start time; fewer than
				// five parts throws, which the outer handler turns into the null reply.
				String resolution = prms[2];
				String fromDate = prms[3];
				String fromTime = prms[4];
				json_ret.append("\",\"datalogger\":");
				try {
					json_ret.append(dl.getBrowserData(format, fromDate, resolution, fromTime));
				} catch (Exception e) {
					if (Configuration.verboseLog) {
						raldabex.errorLog("DataLogger [" + id + "] - Error fetching browser data: " + e.getLocalizedMessage());
					}
					json_ret.append("\"null\"");
				}
				json_ret.append("}");
			}
			return json_ret.toString();
		} catch (Throwable e) {
			raldabex.errorLog("DataLogger - Error executing query '" + query + "': " + e.getLocalizedMessage());
			return "{\"datalogger\":\"null\"}";
		}
	}

	/**
	 * 
	 * JSON formatting of the stored records
	 * 
	 * @param ts
	 * @param id
	 * 
	 */
	public static String JSONRIOGet(long ts, String id) {
		// Returns up to 1000 raw rows with ts at or after the given key: [ts,delta,cost,locked]
		// for counters, with locked as 1 or 0, or [ts,vmin,vmax,vavg,vcount] for ranges, after
		// lastvalue and lastvaluets. The type is recognised by class-name suffix; any other class
		// or any error gives an empty string.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		try {
			DataLogger dl = instances.get(id);
			String type = dl.getClass().getCanonicalName();
			if (type.endsWith("CounterDataLogger")) {
				pstmt = dbConnection.prepareStatement(
						"select ts, delta, cost, locked from dl_counter where id = ? and ts >= ? limit 1000");
				pstmt.setString(1, id);
				pstmt.setLong(2, ts);
				rs = pstmt.executeQuery();
				sb.append("{\"id\":\"").append(id)
						.append("\",\"type\":\"counter\",\"lastvalue\":").append(dl.lastValue)
						.append(",\"lastvaluets\":").append(dl.lastValueTS)
						.append(",\"values\":[");
				while (rs.next()) {
					if (first) {
						first = false;
						sb.append('[');
					} else {
						sb.append(",[");
					}
					sb.append(rs.getLong(1)); // ts
					sb.append(',');
					sb.append(rs.getDouble(2)); // delta
					sb.append(',');
					sb.append(rs.getDouble(3)); // cost
					sb.append(',');
					sb.append(rs.getBoolean(4) ? 1 : 0); // locked
					sb.append(']');
				}
				sb.append("]}");
			} else if (type.endsWith("RangeDataLogger")) {
				pstmt = dbConnection.prepareStatement(
						"select ts, vmin, vmax, vavg, vcount from dl_range where id = ? and ts >= ? limit 1000");
				pstmt.setString(1, id);
				pstmt.setLong(2, ts);
				rs = pstmt.executeQuery();
				sb.append("{\"id\":\"").append(id)
						.append("\",\"type\":\"range\",\"lastvalue\":").append(dl.lastValue)
						.append(",\"lastvaluets\":").append(dl.lastValueTS)
						.append(",\"values\":[");
				while (rs.next()) {
					if (first) {
						first = false;
						sb.append('[');
					} else {
						sb.append(",[");
					}
					sb.append(rs.getLong(1)); // ts
					sb.append(',');
					sb.append(rs.getDouble(2)); // vmin
					sb.append(',');
					sb.append(rs.getDouble(3)); // vmax
					sb.append(',');
					sb.append(rs.getDouble(4)); // vavg
					sb.append(',');
					sb.append(rs.getInt(5)); // vcount
					sb.append(']');
				}
				sb.append("]}");
			} else {
				return "";
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		} finally {
			try {
				// rs and pstmt are still null when the failure happened before they were created;
				// the empty catches absorb that.
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 
	 * @return DataLogger names
	 */
	public static String[] getInstancesNames() {
		// Copies the registry keys in map iteration order, which is not sorted; any failure, such
		// as the registry not yet existing, returns null.
		int i = 0;
		try {
			String[] ret = new String[instances.size()];
			for (String key : instances.keySet()) {
				ret[i++] = key;
			}
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 
	 * Get browser data for the period starting at the given date and time
	 * 
	 * @param valuesFormat
	 * @param fromDate
	 * @param resolution
	 * @param fromTime
	 * @throws Exception
	 * 
	 */
	private StringBuffer getBrowserData(DecimalFormat valuesFormat, String fromDate, String resolution, String fromTime) throws Exception {
		// fromDate and fromTime together must give the first twelve digits of yyyyMMddHHmmss, and
		// "00" supplies the seconds. The end key is one period later minus one second: for month
		// the span is a year, so a start at midnight on the first day of a year ends at 23:59:59
		// on its last day. Any unlisted text is treated as minute, an hour of 60 values. Views
		// finer than the stored resolution return the string "null".
		SimpleDateFormat tsFormatFull = new SimpleDateFormat("yyyyMMddHHmmss");
		String from = fromDate + fromTime + "00";
		GregorianCalendar toCal = new GregorianCalendar();
		toCal.setTime(tsFormatFull.parse(from));
		int resolutionInt;
		int values;
		if (resolution.equals("year")) {
			resolutionInt = RESOLUTION_YEAR;
			values = 10;
			toCal.add(Calendar.YEAR, 10);
			toCal.add(Calendar.SECOND, -1);
		} else if (resolution.equals("yearhd")) {
			resolutionInt = RESOLUTION_YEAR;
			// The hd variants ask for finer points when the logger keeps them: monthhd on a
			// day-resolution logger gives 31 * 12 = 372 values, yearhd on a finer-than-year logger
			// 12 * 10 = 120.
			values = this.resolution < RESOLUTION_MONTH ? 10 : 12 * 10;
			toCal.add(Calendar.YEAR, 10);
			toCal.add(Calendar.SECOND, -1);
		} else if (resolution.equals("month")) {
			resolutionInt = RESOLUTION_MONTH;
			values = 12;
			toCal.add(Calendar.YEAR, 1);
			toCal.add(Calendar.SECOND, -1);
		} else if (resolution.equals("monthhd")) {
			resolutionInt = RESOLUTION_MONTH;
			values = this.resolution < RESOLUTION_DAY ? 12 : 31 * 12;
			toCal.add(Calendar.YEAR, 1);
			toCal.add(Calendar.SECOND, -1);
		} else if (resolution.equals("day")) {
			if (this.resolution < RESOLUTION_DAY) {
				return new StringBuffer("\"null\"");
			}
			resolutionInt = RESOLUTION_DAY;
			values = 31;
			toCal.add(Calendar.MONTH, 1);
			toCal.add(Calendar.SECOND, -1);
		} else if (resolution.equals("dayhd")) {
			if (this.resolution < RESOLUTION_DAY) {
				return new StringBuffer("\"null\"");
			}
			resolutionInt = RESOLUTION_DAY;
			values = this.resolution < RESOLUTION_HOUR ? 31 : 24 * 31;
			toCal.add(Calendar.MONTH, 1);
			toCal.add(Calendar.SECOND, -1);
		} else if (resolution.equals("hour")) {
			if (this.resolution < RESOLUTION_HOUR) {
				return new StringBuffer("\"null\"");
			}
			resolutionInt = RESOLUTION_HOUR;
			values = 24;
			toCal.add(Calendar.DAY_OF_MONTH, 1);
			toCal.add(Calendar.SECOND, -1);
		} else if (resolution.equals("hourhd")) {
			if (this.resolution < RESOLUTION_HOUR) {
				return new StringBuffer("\"null\"");
			}
			resolutionInt = RESOLUTION_HOUR;
			values = this.resolution < RESOLUTION_MINUTE ? 24 : 24 * 60;
			toCal.add(Calendar.DAY_OF_MONTH, 1);
			toCal.add(Calendar.SECOND, -1);
		} else {
			if (this.resolution < RESOLUTION_MINUTE) {
				return new StringBuffer("\"null\"");
			}
			resolutionInt = RESOLUTION_MINUTE;
			values = 60;
			toCal.add(Calendar.HOUR_OF_DAY, 1);
			toCal.add(Calendar.SECOND, -1);
		}
		String to = tsFormatFull.format(toCal.getTime());
		// Keys compare as plain longs in calendar order because every field is zero-padded to
		// fixed width.
		return getBrowserData(valuesFormat, Long.parseLong(from), Long.parseLong(to), resolutionInt, values);
	}

	/**
	 * 
	 * Log to file
	 * 
	 * @param ids       Datalogger ids to log
	 * @param path      File path
	 * @param timestamp Append timestamps
	 * 
	 */
	public static void saveLog(String[] ids, String path, boolean timestamp) {
		// Appends one row to ./path: the current local time, then for each known id the formatted
		// last value and, when timestamp is set, lastValueTS, with '#' for a missing value.
		// Unknown ids add no columns. The header is written only when the file does not exist yet,
		// so later changes to the ids or separator leave the old header in place.
		try {
			String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(System.currentTimeMillis());
			StringBuilder line = new StringBuilder(now);
			StringBuilder header = new StringBuilder("time");
			for (String id : ids) {
				DataLogger dl = instances.get(id);
				if (dl != null) {
					header.append(csvSeparator);
					header.append(id + ".val");
					if (timestamp) {
						header.append(csvSeparator);
						header.append(id + ".ts");
					}
					line.append(csvSeparator);
					if (dl.lastValue == null) {
						line.append('#');
					} else {
						line.append(dl.valuesFormat.format(dl.lastValue));
					}
					if (timestamp) {
						line.append(csvSeparator);
						if (dl.lastValueTS == null) {
							line.append('#');
						} else {
							line.append(dl.lastValueTS);
						}
					}
				}
			}
			path = "./" + path;
			File csv = new File(path);
			if (!csv.exists()) {
				util.fileLog(path, header.toString());
			}
			util.fileLog(path, line.toString());
		} catch (Exception e) {
			raldabex.errorLog("DataLogger - Error writing log to '" + path + "': " + e.getLocalizedMessage());
		}
	}

	/**
	 * 
	 * Chart statistics to file
	 * 
	 * @param ids
	 * @param path
	 * 
	 */
	public static void saveStat(String[] ids, String path) {
		// Recomputes each known logger's charts for the current time with hourInterval 1 and full
		// false, then collects its day, month and year series, one column per chart. The file is
		// deleted and rewritten: a header of chart names, then 24 day rows indexed from 0 and 31
		// month and 12 year rows indexed from 1, each set followed by its past-period rows.
		try {
			Vector<String> chartsNames = new Vector<String>();
			StringBuilder[] dayLine = new StringBuilder[24];
			StringBuilder[] dayPastLine = new StringBuilder[24];
			StringBuilder[] monthLine = new StringBuilder[31];
			StringBuilder[] monthPastLine = new StringBuilder[31];
			StringBuilder[] yearLine = new StringBuilder[12];
			StringBuilder[] yearPastLine = new StringBuilder[12];
			for (String id : ids) {
				DataLogger dl = instances.get(id);
				if (dl != null) {
					dl.computeCharts(System.currentTimeMillis(), dl.valuesFormat, 1, false);
					chartsNames.addAll(dl.getChartsNames());
					appendValues(dayLine, dl.getDayCharts(), dl);
					appendValues(dayPastLine, dl.getDayPastCharts(), dl);
					appendValues(monthLine, dl.getMonthCharts(), dl);
					appendValues(monthPastLine, dl.getMonthPastCharts(), dl);
					appendValues(yearLine, dl.getYearCharts(), dl);
					appendValues(yearPastLine, dl.getYearPastCharts(), dl);
				}
			}
			path = "./" + path;
			File csv = new File(path);
			csv.delete();
			StringBuilder header = new StringBuilder("Period" + csvSeparator + "index");
			for (String cn : chartsNames) {
				header.append(csvSeparator);
				header.append(cn);
			}
			util.fileLog(path, header.toString());
			for (int i = 0; i < dayLine.length; i++) {
				util.fileLog(path, "day" + csvSeparator + i + dayLine[i].toString());
			}
			for (int i = 0; i < dayPastLine.length; i++) {
				util.fileLog(path, "day.past" + csvSeparator + i + dayPastLine[i].toString());
			}
			for (int i = 0; i < monthLine.length; i++) {
				util.fileLog(path, "month" + csvSeparator + (i + 1) + monthLine[i].toString());
			}
			for (int i = 0; i < monthPastLine.length; i++) {
				util.fileLog(path, "month.past" + csvSeparator + (i + 1) + monthPastLine[i].toString());
			}
			for (int i = 0; i < yearLine.length; i++) {
				util.fileLog(path, "year" + csvSeparator + (i + 1) + yearLine[i].toString());
			}
			for (int i = 0; i < yearPastLine.length; i++) {
				util.fileLog(path, "year.past" + csvSeparator + (i + 1) + yearPastLine[i].toString());
			}
		} catch (Exception e) {
			raldabex.errorLog("DataLogger - Error writing stats to '" + path + "': " + e.getLocalizedMessage());
		}
	}

	/**
	 * 
	 * Import data from csv file
	 * 
	 * @param ids       Datalogger ids to log
	 * @param path      File path
	 * @param overwrite Set to true to delete existing data
	 * 
	 */
	public static void CSVRead(String[] ids, String path, boolean overwrite) {
		// For each known id, imports rows into that logger's table. When path is a directory it
		// reads <id>.csv there, takes its first line as header, and copies each line into
		// <id>-ok.csv or <id>-err.csv, each created on first use and starting with that header.
		// Otherwise the path text itself is parsed as rows, without a header or ok/err files.
		try {
			File parent = new File(path);
			for (String id : ids) {
				PreparedStatement pstmtdelete = null;
				PreparedStatement pstmtdeletedl = null;
				PreparedStatement pstmtinsert = null;
				PreparedStatement pstmtupdate = null;
				InputStream bin = null;
				OutputStreamWriter oswok = null;
				BufferedWriter bwok = null;
				OutputStreamWriter oswerr = null;
				BufferedWriter bwerr = null;
				Scanner s = null;
				String dlid = null;
				try {
					DataLogger dl = instances.get(id);
					if (dl != null) {
						dlid = id;
						long ts;
						File csvpathname;
						File csvimportedfile;
						File csvrejectedfile;
						String line;
						int lineNo = 0;
						String dltype = dl.getClass().getCanonicalName();
						String header = null;
						boolean errorLine;
						boolean dltypecounter;
						int csvcols;
						if (dltype.endsWith("CounterDataLogger")) {
							dltypecounter = true;
							csvcols = 4;
							// The import uses its own statements that set full values and take
							// locked from the file, unlike the shared statements that add to
							// existing values.
							pstmtdelete = dbConnection.prepareStatement("delete from dl_counter where id = ? and ts = ?");
							pstmtdeletedl = dbConnection.prepareStatement("delete from dl_counter where id = ?");
							pstmtinsert = dbConnection.prepareStatement(
									"insert into dl_counter (id, ts, delta, cost, locked) values (?, ?, ?, ?, ?)");
							pstmtupdate = dbConnection.prepareStatement(
									"update dl_counter set delta = ?, cost = ?, locked = ? where id = ? and ts = ?");
						} else if (dltype.endsWith("RangeDataLogger")) {
							dltypecounter = false;
							csvcols = 5;
							pstmtdelete = dbConnection.prepareStatement("delete from dl_range where id = ? and ts = ?");
							pstmtdeletedl = dbConnection.prepareStatement("delete from dl_range where id = ?");
							pstmtinsert = dbConnection
									.prepareStatement("insert into dl_range (id, ts, vmin, vmax, vavg, vcount) values (?, ?, ?, ?, ?, ?)");
							pstmtupdate = dbConnection.prepareStatement(
									"update dl_range set vmin = ?, vmax = ?, vavg = ?, vcount = ? where id = ? and ts = ?");
						} else {
							// A logger of neither type ends the whole import, not only this id.
							return;
						}
						if (parent.isDirectory()) {
							csvpathname = new File(parent, id + ".csv");
							csvimportedfile = new File(parent, id + "-ok.csv");
							csvrejectedfile = new File(parent, id + "-err.csv");
							bin = new BufferedInputStream(new FileInputStream(csvpathname));
						} else {
							csvpathname = null;
							csvimportedfile = null;
							csvrejectedfile = null;
							lineNo = 1; // the path itself holds the data rows, without a header
							bin = new ByteArrayInputStream(path.getBytes("UTF-8"));
						}
						s = new Scanner(bin, "UTF-8");
						// Lines may end with CRLF or LF; both split the same way.
						s.useDelimiter("\\r\\n|\\n");
						boolean changed = false;
						// With overwrite, every row for the id is deleted before reading; like the
						// other executeUpdate checks here, changed is set only when the count is
						// exactly 1.
						if (overwrite) {
							pstmtdeletedl.setString(1, id);
							if (pstmtdeletedl.executeUpdate() == 1) {
								changed = true;
							}
						}
						while (s.hasNext()) {
							line = s.next();
							if (++lineNo == 1) {
								header = line;
								continue;
							}
							errorLine = true;
							try {
								String[] sa = line.split(";", csvcols);
								if (sa.length == csvcols) {
									ts = Long.parseLong(sa[0].trim());
									if (ts > 0) {
										pstmtinsert.setString(1, id);
										pstmtinsert.setLong(2, ts);
										if (dltypecounter) {
											pstmtinsert.setDouble(3, Double.parseDouble(sa[1].trim()));
											pstmtinsert.setDouble(4, Double.parseDouble(sa[2].trim()));
											pstmtinsert.setBoolean(5, sa[3].trim().equals("1"));
										} else {
											pstmtinsert.setDouble(3, Double.parseDouble(sa[1].trim()));
											pstmtinsert.setDouble(4, Double.parseDouble(sa[2].trim()));
											pstmtinsert.setDouble(5, Double.parseDouble(sa[3].trim()));
											pstmtinsert.setInt(6, Integer.parseInt(sa[4].trim()));
										}
										try {
											if (pstmtinsert.executeUpdate() == 1) {
												changed = true;
											}
										} catch (SQLException e) {
											if (e.getSQLState().equals("23505")) {
												if (dltypecounter) {
													pstmtupdate.setDouble(1, Double.parseDouble(sa[1].trim()));
													pstmtupdate.setDouble(2, Double.parseDouble(sa[2].trim()));
													pstmtupdate.setBoolean(3, sa[3].trim().equals("1"));
													pstmtupdate.setString(4, id);
													pstmtupdate.setLong(5, ts);
												} else {
													pstmtupdate.setDouble(1, Double.parseDouble(sa[1].trim()));
													pstmtupdate.setDouble(2, Double.parseDouble(sa[2].trim()));
													pstmtupdate.setDouble(3, Double.parseDouble(sa[3].trim()));
													pstmtupdate.setInt(4, Integer.parseInt(sa[4].trim()));
													pstmtupdate.setString(5, id);
													pstmtupdate.setLong(6, ts);
												}
												if (pstmtupdate.executeUpdate() == 1) {
													changed = true;
												}
											}
										}
										errorLine = false;
									}
								} else if (sa.length == 1) {
									ts = Long.parseLong(sa[0].trim());
									if (ts > 0) {
										pstmtdelete.setString(1, id);
										pstmtdelete.setLong(2, ts);
										if (pstmtdelete.executeUpdate() == 1) {
											changed = true;
										}
										errorLine = false;
									}
								}
							} catch (Exception e) {
							}
							if (csvpathname != null) {
								if (errorLine) {
									if (oswerr == null) {
										oswerr = new OutputStreamWriter(new FileOutputStream(csvrejectedfile, false), "UTF-8");
										bwerr = new BufferedWriter(oswerr);
										bwerr.write(header);
									}
									bwerr.write("\r\n");
									bwerr.write(line);
								} else {
									if (oswok == null) {
										oswok = new OutputStreamWriter(new FileOutputStream(csvimportedfile, false), "UTF-8");
										bwok = new BufferedWriter(oswok);
										bwok.write(header);
									}
									bwok.write("\r\n");
									bwok.write(line);
								}
							}
						}
						// Only when something changed is consolidate run, still subject to its
						// interval, and lastDataRefresh stamped so the next JSONStateGet poll
						// recomputes charts.
						if (changed) {
							dl.consolidate();
							dl.lastDataRefresh = System.currentTimeMillis();
						}
					}
				} catch (Exception e) {
					if (dlid == null) {
						raldabex.errorLog("DataLogger - Error reading csv file: " + e.getLocalizedMessage());
					} else {
						raldabex.errorLog("DataLogger - Error reading " + path + "/" + dlid + ".csv : " + e.getLocalizedMessage());
					}
				} finally {
					try {
						pstmtinsert.close();
					} catch (Exception e) {
					}
					try {
						pstmtupdate.close();
					} catch (Exception e) {
					}
					try {
						pstmtdelete.close();
					} catch (Exception e) {
					}
					try {
						bin.close();
					} catch (Exception e) {
					}
					try {
						bwok.close();
					} catch (Exception e) {
					}
					try {
						oswok.close();
					} catch (Exception e) {
					}
					try {
						bwerr.close();
					} catch (Exception e) {
					}
					try {
						oswerr.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * Export to csv file
	 * 
	 * @param ids  Datalogger ids to log
	 * @param path File path
	 * 
	 */
	public static void CSVWrite(String[] ids, String path) {
		// from 0 and to 0 export everything: a to of 0 is widened to Long.MAX_VALUE, and no
		// groupby means raw rows.
		CSVWrite(ids, 0, 0, path, null);
	}

	/**
	 * 
	 * Export to csv file
	 * 
	 * @param ids     Datalogger ids to log
	 * @param from    Export from this timestamp
	 * @param to      Export up to this timestamp
	 * @param path    File path
	 * @param groupby period
	 * 
	 */
	public static void CSVWrite(String[] ids, long from, long to, String path,
			String groupby) {
		// These BOM bytes are written ahead of the counter header only; range files start directly
		// with their header.
		final byte BOM[] = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		final int QUERY_LIMIT = 2000;
		final int QUERY_LIMIT_GROUPBY = 10000;
		long c;
		// For each known id, writes <id>.csv under path, creating the directory when missing, and
		// leaves the file writable by everyone. Rows cover keys from from inclusive up to to
		// exclusive.
		try {
			File parent = new File(path);
			for (String id : ids) {
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				OutputStreamWriter osw = null;
				BufferedWriter bw = null;
				File pathname;
				String dlid = null;
				long ts = 0;
				boolean done = false;
				try {
					DataLogger dl = instances.get(id);
					if (dl != null) {
						dlid = id;
						if (!parent.isDirectory()) {
							parent.mkdirs();
							parent.setWritable(true, false);
						}
						pathname = new File(parent, id + ".csv");
						osw = new OutputStreamWriter(new FileOutputStream(pathname, false), "UTF-8");
						bw = new BufferedWriter(osw, 1048576);
						String dltype = dl.getClass().getCanonicalName();
						if (to == 0) {
							to = Long.MAX_VALUE;
						}
						if (dltype.endsWith("CounterDataLogger")) {
							bw.write(new String(BOM, "UTF-8"));
							bw.write("ts;delta;cost;locked");
							// Raw exports page through the table: each query fetches up to 2000
							// rows whose ts is greater than the last key written, starting from 0.
							// Grouped queries divide the 14-digit key to keep a prefix:
							// 10000000000 leaves yyyy, 100000000 yyyyMM, 1000000 yyyyMMdd and
							// 10000 yyyyMMddHH. Counters sum delta and cost, and min(locked) makes
							// a period 0 if any row in it is unlocked. Unknown groupby text ends
							// the whole export.
							if (groupby == null) {
								pstmt = dbConnection.prepareStatement(
										"select ts, delta, cost, locked from dl_counter where id = ? and ts > ? and ts >= ? and ts < ? order by id, ts limit "
												+ QUERY_LIMIT);
							} else if (groupby.equalsIgnoreCase("year")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 10000000000 as period, sum(delta), sum(cost), min(locked) from dl_counter where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else if (groupby.equalsIgnoreCase("month")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 100000000 as period, sum(delta), sum(cost), min(locked) from dl_counter where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else if (groupby.equalsIgnoreCase("day")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 1000000 as period, sum(delta), sum(cost), min(locked) from dl_counter where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else if (groupby.equalsIgnoreCase("hour")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 10000 as period, sum(delta), sum(cost), min(locked) from dl_counter where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else {
								return;
							}
							pstmt.setString(1, id);
							while (!done) {
								pstmt.setLong(2, ts);
								pstmt.setLong(3, from);
								pstmt.setLong(4, to);
								rs = pstmt.executeQuery();
								c = 0;
								while (rs.next()) {
									c++;
									ts = rs.getLong(1);
									bw.write("\r\n");
									bw.write(Long.toString(ts)); // ts
									bw.write(';');
									bw.write(Double.toString(rs.getDouble(2))); // delta
									bw.write(';');
									bw.write(Double.toString(rs.getDouble(3))); // cost
									bw.write(';');
									bw.write(rs.getBoolean(4) ? '1' : '0'); // locked
								}
								rs.close();
								// A page shorter than 2000 rows means the table is exhausted;
								// grouped queries run once and return at most 10000 periods.
								if (c < QUERY_LIMIT || groupby != null) {
									done = true;
								}
							}
						} else if (dltype.endsWith("RangeDataLogger")) {
							bw.write("ts;vmin;vmax;vavg;vcount");
							// Grouped range rows keep the lowest vmin, the highest vmax and the
							// summed vcount, while vavg is the plain mean of the stored averages,
							// not weighted by vcount.
							if (groupby == null) {
								pstmt = dbConnection.prepareStatement(
										"select ts, vmin, vmax, vavg, vcount from dl_range where id = ? and ts > ? and ts >= ? and ts < ? order by id, ts limit "
												+ QUERY_LIMIT);
							} else if (groupby.equalsIgnoreCase("year")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 10000000000 as period, min(vmin), max(vmax), avg(vavg), sum(vcount) from dl_range where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else if (groupby.equalsIgnoreCase("month")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 100000000 as period, min(vmin), max(vmax), avg(vavg), sum(vcount) from dl_range where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else if (groupby.equalsIgnoreCase("day")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 1000000 as period, min(vmin), max(vmax), avg(vavg), sum(vcount) from dl_range where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else if (groupby.equalsIgnoreCase("hour")) {
								pstmt = dbConnection.prepareStatement(
										"select ts / 10000 as period, min(vmin), max(vmax), avg(vavg), sum(vcount) from dl_range where id = ? and ts > ? and ts >= ? and ts < ? group by period order by period limit "
												+ QUERY_LIMIT_GROUPBY);
							} else {
								return;
							}
							pstmt.setString(1, id);
							while (!done) {
								pstmt.setLong(2, ts);
								pstmt.setLong(3, from);
								pstmt.setLong(4, to);
								rs = pstmt.executeQuery();
								c = 0;
								while (rs.next()) {
									c++;
									ts = rs.getLong(1);
									bw.write("\r\n");
									bw.write(Long.toString(ts)); // ts
									bw.write(';');
									bw.write(Double.toString(rs.getDouble(2))); // vmin
									bw.write(';');
									bw.write(Double.toString(rs.getDouble(3))); // vmax
									bw.write(';');
									bw.write(Double.toString(rs.getDouble(4))); // vavg
									bw.write(';');
									bw.write(Integer.toString(rs.getInt(5))); // vcount
								}
								rs.close();
								if (c < QUERY_LIMIT || groupby != null) {
									done = true;
								}
							}
						}
						// Closed before being made writable by everyone; the finally block closes
						// again and ignores any error.
						bw.close();
						pathname.setWritable(true, false);
					}
				} catch (Exception e) {
					if (dlid == null) {
						raldabex.errorLog("DataLogger - Error writing csv file: " + e.getLocalizedMessage());
					} else {
						raldabex.errorLog("DataLogger - Error writing " + path + "/" + dlid + ".csv : " + e.getLocalizedMessage());
					}
				} finally {
					try {
						rs.close();
					} catch (Exception e) {
					}
					try {
						pstmt.close();
					} catch (Exception e) {
					}
					try {
						bw.close();
					} catch (Exception e) {
					}
					try {
						osw.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds one column per chart to each row: row i gets the separator and chart[i] in the logger's
	 * own format, or only the separator for null, so columns stay aligned. Rows are created on
	 * first use, and every chart needs at least line.length entries.
	 */
	private static void appendValues(StringBuilder[] line, Vector<Double[]> charts, DataLogger dl) {
		for (int i = 0; i < line.length; i++) {
			for (Double[] chart : charts) {
				if (line[i] == null) {
					line[i] = new StringBuilder();
				}
				line[i].append(csvSeparator);
				if (chart[i] != null) {
					line[i].append(dl.valuesFormat.format(chart[i]));
				}
			}
		}
	}

	/**
	 * Static, so it applies to all later saveLog and saveStat output, while CSVRead and CSVWrite
	 * always use ';'.
	 */
	public static void setCsvSeparator(String sep) {
		DataLogger.csvSeparator = sep;
	}

	/**
	 * Takes seconds: 30 gives 30000 ms, and any value under 10 throws and keeps the previous
	 * interval.
	 */
	public static void setConsolidationExecutionInterval(int seconds) throws Exception {
		if (seconds >= 10) {
			DataLogger.consolidationExecutionIntervalMillis = seconds * 1000;
		} else {
			throw new Exception();
		}
	}

	/**
	 * Only the origin option is handled, and only for range loggers; other params are ignored, and
	 * a non-numeric value is logged without changing anything.
	 */
	public static void setOptions(String id, String param, String value) {
		if (param.equals("origin")) {
			try {
				double o = Double.parseDouble(value);
				DataLogger dl = instances.get(id);
				if (dl != null && dl instanceof RangeDataLogger) {
					((RangeDataLogger) dl).origin = o;
				}
			} catch (Exception e) {
				raldabex.errorLog("Datalogger - invalid value for option 'origin': " + value);
			}
		}
	}

	/**
	 * 
	 * Get max value among the chart values
	 * 
	 * @param vals
	 * 
	 */
	protected double getMax(Double[]... vals) {
		// Skips nulls across every row; with no value at all the result is 0, so an empty chart
		// scales from 0.
		Double max = null;
		for (Double[] row : vals) {
			for (Double v : row) {
				if (v != null) {
					if (max == null || v > max) {
						max = v;
					}
				}
			}
		}
		if (max == null) {
			return 0;
		}
		return max;
	}
	
	/**
	 * 
	 * Get min value among the chart values
	 * 
	 * @param vals
	 * 
	 */
	protected double getMin(Double[]... vals) {
		// Same scan as getMax with the comparison reversed; no value at all also gives 0.
		Double min = null;
		for (Double[] row : vals) {
			for (Double v : row) {
				if (v != null) {
					if (min == null || v < min) {
						min = v;
					}
				}
			}
		}
		if (min == null) {
			return 0;
		}
		return min;
	}

	/**
	 * @param vals
	 * @param counts
	 * @return Average value
	 */
	protected double getAvg(Double[] vals, int[] counts) {
		// Weights each value by its count and skips nulls together with their counts: values {2,
		// null, 4} with counts {1, 5, 3} give (2*1 + 4*3) / (1 + 3) = 3.5. No usable value gives
		// 0, and counts must be at least as long as vals.
		double sum = 0;
		int count = 0;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] != null) {
				sum += vals[i] * counts[i];
				count += counts[i];
			}
		}
		if (count == 0) {
			return 0;
		}
		return sum / count;
	}

	/**
	 * Null entries are skipped, so an all-null or empty array sums to 0.
	 */
	protected double sum(Double[] vals) {
		double sum = 0;
		for (Double v : vals) {
			if (v != null) {
				sum += v;
			}
		}
		return sum;
	}

	/**
	 * 
	 * Get chart margin (10% of the range, 1 if the range is empty)
	 * 
	 * @param low Minimum value charted
	 * @param up  Maximum value charted
	 * 
	 */
	protected double getMargin(double low, double up) {
		// For example, low 10 and up 30 give a margin of 2.
		double range = up - low;
		if (range == 0) {
			return 1;
		}
		return range * 0.1;
	}

	/**
	 * 
	 * Set datalogger variables
	 * 
	 * @param name  variable name
	 * @param value variable value
	 * 
	 */
	protected void varSet(String name, String value) {
		// The id part is the lower-cased id set in the constructor.
		SystemState.varSet(VAR_PREFIX + id + "." + name, value);
	}

	/**
	 * 
	 * Set the datalogger variables.
	 * 
	 * @param timestamp
	 * 
	 */
	protected void setVariables(long timestamp) {
		// Does nothing unless varSet was enabled at creation; uses the logger's own format,
		// hourInterval 1 and full false, and only logs a database error.
		if (varSet) {
			try {
				computeCharts(timestamp, valuesFormat, 1, false);
			} catch (SQLException e) {
				raldabex.errorLog("DataLogger [" + id + "] - Error setting variables: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * 
	 * Deletes a variable
	 * 
	 * @param var
	 * 
	 */
	protected void deleteVar(String var) {
		// Blanks the variable through SystemState.varSet, then deletes its row from the variables
		// table using the upper-cased name as key.
		try {
			SystemState.varSet(var, "");
			PreparedStatement insert_entry_stmt = dbConnection.prepareStatement("delete from variables where id = ?");
			insert_entry_stmt.setString(1, var.toUpperCase());
			insert_entry_stmt.executeUpdate();
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger [" + id + "] - Error deleting variable '" + var + "': " + e.getLocalizedMessage());
		}
	}

	/**
	 * 
	 * Run delete, consolidate & move operations indicated by params
	 * 
	 */
	protected void consolidate() {
		// The guard runs under lastConsolidateSemaphore, so a call within
		// consolidationExecutionIntervalMillis of this logger's last run returns at once. The time
		// is recorded before the work, so a failed run also waits a full interval.
		long now = System.currentTimeMillis();
		synchronized (lastConsolidateSemaphore) {
			if (now - lastConsolidateTS <= consolidationExecutionIntervalMillis) {
				return;
			}
			lastConsolidateTS = now;
		}
		try {
			long ts;
			SimpleDateFormat dbTsFormatter = new SimpleDateFormat(this.dbTsFormat);
			boolean consolidated = false;
			if (daysBeforeDelete > 0) {
				// Each cutoff is now minus the day count, formatted into a key with dbTsFormat;
				// the long cast matters because 30 * 86400000 = 2,592,000,000 is beyond int range.
				// Steps run in the order delete, month, day, hour, and any step reporting a change
				// makes firstDBEntryDate be read again.
				ts = Long.parseLong(dbTsFormatter.format(System.currentTimeMillis() - ((long) daysBeforeDelete) * 86400000));
				if (deleteDataBefore(ts)) {
					consolidated = true;
				}
			}
			if (daysBeforeMonthConsolidation > 0) {
				ts = Long.parseLong(
						dbTsFormatter.format(System.currentTimeMillis() - ((long) daysBeforeMonthConsolidation) * 86400000));
				if (monthConsolidateDataBefore(ts)) {
					consolidated = true;
				}
			}
			if (daysBeforeDayConsolidation > 0) {
				ts = Long.parseLong(
						dbTsFormatter.format(System.currentTimeMillis() - ((long) daysBeforeDayConsolidation) * 86400000));
				if (dayConsolidateDataBefore(ts)) {
					consolidated = true;
				}
			}
			if (daysBeforeHourConsolidation > 0) {
				ts = Long.parseLong(
						dbTsFormatter.format(System.currentTimeMillis() - ((long) daysBeforeHourConsolidation) * 86400000));
				if (hourConsolidateDataBefore(ts)) {
					consolidated = true;
				}
			}
			if (consolidated) {
				firstDBEntryDate = getFirstDBEntryDate();
				if (Configuration.verboseLog) {
					raldabex.messageLog("DataLogger [" + id + "] - Data consolidated");
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("DataLogger [" + id + "] - Error running consolidation process: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Each consolidation step returns true when it changed stored data, which is what consolidate
	 * checks before re-reading firstDBEntryDate.
	 */
	protected abstract boolean deleteDataBefore(long ts);

	protected abstract boolean monthConsolidateDataBefore(long ts);

	protected abstract boolean dayConsolidateDataBefore(long ts);

	protected abstract boolean hourConsolidateDataBefore(long ts);

	/**
	 * Called in this class only from the consumer thread; true means stored data changed and makes
	 * the thread stamp lastDataRefresh.
	 */
	protected abstract boolean update(Double val, long timestamp);

	/**
	 * Called with full true by JSONStateGet, which inserts the result as the datalogger JSON
	 * value, and with full false by setVariables and saveStat, which ignore the result.
	 */
	protected abstract StringBuffer computeCharts(long timestamp, DecimalFormat valuesFormat, int hourInterval,
			boolean full) throws SQLException;

	/**
	 * from and to are 14-digit keys built by the string overload, to being the last second of the
	 * span, and values is the number of points the view asks for.
	 */
	protected abstract StringBuffer getBrowserData(DecimalFormat valuesFormat, long from, long to, int resolution,
			int values) throws SQLException;

	protected abstract void clear();

	/**
	 * Each chart getter returns one array per chart, read by saveStat after computeCharts;
	 * appendValues needs 24 entries for day arrays, 31 for month and 12 for year.
	 */
	protected abstract Vector<Double[]> getDayCharts();

	protected abstract Vector<Double[]> getDayPastCharts();

	protected abstract Vector<Double[]> getMonthCharts();

	protected abstract Vector<Double[]> getMonthPastCharts();

	protected abstract Vector<Double[]> getYearCharts();

	protected abstract Vector<Double[]> getYearPastCharts();

	/**
	 * saveStat puts these names in the header in this order, so they line up with the columns only
	 * if they follow the same chart order as the getters.
	 */
	protected abstract Vector<String> getChartsNames();

}
