/*
 * Stores numeric samples for one logger id in the dl_range table, where each row keeps min, max,
 * average and count under a long timestamp laid out as yyyyMMddHHmmss digits. update clamps or
 * drops a sample against fixed range limits and merges it into the row for its timestamp. It then
 * calls the inherited setVariables and consolidate; the three consolidation methods fold older
 * rows into coarser buckets through shift. computeCharts and getBrowserData read rows back into
 * per-slot arrays, derive totals and axis ranges from the limits, margins and origin, and emit
 * JSON text. The static prepared statements are shared and are locked around each use.
 */
package com.raldabex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

class RangeDataLogger extends DataLogger { 
	
	/**
	 * Shared by every instance of the class, so each use below locks the statement object before
	 * binding parameters; binding and executing must sit under one lock or another thread could
	 * rebind in between. From the bindings used here, UPDATE_STMT takes the value three times then
	 * id and timestamp, and INSERT_STMT takes id, timestamp and the value three times. SELECT_STMT
	 * takes id and a from/to timestamp pair and returns ts, vmin, vmax, vavg, vcount.
	 * DELETE_BEFORE_STMT takes id and a timestamp.
	 */
	protected static PreparedStatement INSERT_STMT;
	protected static PreparedStatement UPDATE_STMT;
	protected static PreparedStatement SELECT_STMT;
	protected static PreparedStatement DELETE_BEFORE_STMT;
	
	/**
	 * Optional value that chart ranges are stretched to include, applied only on a side with no
	 * limit at all. It is concatenated into the JSON as text, so an absent origin appears there as
	 * the string "null".
	 */
	protected Double origin;
	
	/**
	 * One side of the configured range. A fixed limit clamps or drops incoming samples in update
	 * and pins the chart axis to r. A calculated limit never touches stored data and only widens
	 * the data-derived axis so that r is still shown.
	 */
	private class RangeLimit { 
		/** The range limit */
		private final double r;
		/** If the range limit is fixed or calculated */
		private final boolean fixed;  // fixed or calculated
		
		private RangeLimit(double r, boolean fixed) {
			this.r = r;
			this.fixed = fixed;
		}
	}
	
	/**
	 * When true, a sample beyond a fixed limit makes update return false without storing anything;
	 * when false, the sample is replaced by the limit value.
	 */
	private final boolean ignoreOutOfRange;
	/**
	 * Null when the range spec is empty or that side fails to parse. A null side gets no clamping
	 * and no axis limit, and it is the only case where margins and the origin extend the axis.
	 */
	private final RangeLimit lowLim;
	private final RangeLimit upLim;
	
	/**
	 * Chart buckets filled by computeCharts: 60 minute slots for the hour, 24 hour slots for the
	 * day, 31 day slots for the month and 12 month slots for the year, each with a Past twin for
	 * the preceding period. A null slot means no rows fell into it. computeCharts assigns fresh
	 * arrays on every call, so vectors handed out earlier by the get*Charts methods keep the older
	 * arrays.
	 */
	private Double[] hourMax = new Double[60];
	private Double[] hourPastMax = new Double[60];
	private Double[] hourMin = new Double[60];
	private Double[] hourPastMin = new Double[60];
	private Double[] hourAvg = new Double[60];
	private Double[] hourPastAvg = new Double[60];
	private Double[] dayMax = new Double[24];
	private Double[] dayPastMax = new Double[24];
	private Double[] dayMin = new Double[24];
	private Double[] dayPastMin = new Double[24];
	private Double[] dayAvg = new Double[24];
	private Double[] dayPastAvg = new Double[24];
	private Double[] monthMax = new Double[31];
	private Double[] monthPastMax = new Double[31];
	private Double[] monthMin = new Double[31];
	private Double[] monthPastMin = new Double[31];
	private Double[] monthAvg = new Double[31];
	private Double[] monthPastAvg = new Double[31];
	private Double[] yearMax = new Double[12];
	private Double[] yearPastMax = new Double[12];
	private Double[] yearMin = new Double[12];
	private Double[] yearPastMin = new Double[12];
	private Double[] yearAvg = new Double[12];
	private Double[] yearPastAvg = new Double[12];
	
	/**
	 * Parses the range spec into lowLim and upLim. When the inherited lookForOldVars flag is set,
	 * it then migrates legacy chart variables into the table, and only after that calls
	 * setVariables with the current time.
	 */
	protected RangeDataLogger(String id, int decimals, int hourInterval, int hourConsolidationFactor, int resolution, boolean varSet, Double origin, String range, boolean ignoreOutOfRange) throws Exception { 
		super(id, decimals, hourInterval, resolution, varSet);
		
		// hourConsolidationFactor is an inherited field set here. hourConsolidateDataBefore
		// divides 60 by it, so a value of 0 makes that method throw.
		this.hourConsolidationFactor = hourConsolidationFactor;
		this.origin = origin;
		this.ignoreOutOfRange = ignoreOutOfRange;
		
	    // The spec is "low:up", each side a number that a "!" marks as fixed; for example "0!:50"
	    // gives a fixed lower limit 0 and a calculated upper limit 50. The split limit of -1 keeps
	    // a trailing empty part, so "10:" yields lu[1] = "", which fails to parse and leaves upLim
	    // null. lu[1] is read unconditionally, so a non-empty spec must contain a colon.
	    if (range != null && !range.equals("")) { // Range is present
		    String[] lu = range.split(":", -1);
		    RangeLimit l = null;
		    RangeLimit u = null;
		    // Parse errors are swallowed and leave that side null, so "abc:5" behaves like ":5".
		    // Every "!" in the part is removed before parsing, wherever it stands.
		    if (lu[0].contains("!")) {  // fixed limit
			    try { l = new RangeLimit(Double.parseDouble(lu[0].replace("!", "")), true); } catch (Exception e) {}
		    } else { // calculated limit
			    try { l = new RangeLimit(Double.parseDouble(lu[0]), false); } catch (Exception e) {}
		    }
		    if (lu[1].contains("!")) {  // fixed limit
			    try { u = new RangeLimit(Double.parseDouble(lu[1].replace("!", "")), true); } catch (Exception e) {}
		    } else { // calculated limit
			    try { u = new RangeLimit(Double.parseDouble(lu[1]), false); } catch (Exception e) {}
		    }
		    lowLim = l;
		    upLim = u;
	    } else {
	    	lowLim = null; // empty range
	    	upLim = null;  // empty range
	    }
		
		// convertData returns at once when the legacy day-min variable is absent, and it deletes
		// the variables it reads, so a later run with the flag still set finds nothing to move.
		if (lookForOldVars) {
			convertData(); // moves data stored in old variables into the database
		}

		setVariables(System.currentTimeMillis());
	}
	
	/**
	 * Retrieves the timestamp of the first data point in this datalogger
	 * @return The timestamp of the first data point in string format
	 * @throws SQLException If a database error occurs
	 */
	protected String getFirstDBEntryDate() throws SQLException {
		// An aggregate without GROUP BY returns one row even when nothing matches, and getLong
		// maps SQL NULL to 0, so an id with no rows yields the string "0" rather than null.
		PreparedStatement stmt = dbConnection.prepareStatement("select min(ts) from dl_range where id = ?");
		stmt.setString(1, id);
		ResultSet rs = stmt.executeQuery();
		String ret = null;
	    if(rs.next()) {
	      ret = Long.toString(rs.getLong(1));
	    } 
	    rs.close(); 
		return ret;
	}

	/**
	 * Retrieves the timestamp of the last data point in this datalogger
	 * @return The timestamp of the last data point in long format
	 * @throws SQLException If a database error occurs
	 */
	protected long getLastDBEntryDate() throws SQLException {
		// As with the first entry, an id with no rows yields 0, because max over no rows is SQL
		// NULL and getLong maps it to 0.
		PreparedStatement stmt = dbConnection.prepareStatement("select max(ts) from dl_range where id = ?");
		stmt.setString(1, id);
		ResultSet rs = stmt.executeQuery();
		long ret = 0;
	    if(rs.next()) {
	      ret = rs.getLong(1);
	    } 
	    rs.close(); 
		return ret;
	}
	
	/**
	 * Migrates the legacy chart variables into dl_range rows that carry min, max, average and
	 * count, one row per complete slot. Timestamps are built from the current time so each slot
	 * lands where the consolidation methods put data: hourly rows at HH0000, month rows at 00:00
	 * of their day, year rows at 00:00 of day 01. Each variable is deleted as it is read, so the
	 * migration runs at most once.
	 */
	private void convertData() throws Exception {
		Double[] dayMinVals;
		Double[] dayMaxVals;
		Double[] dayAvgVals;
		Integer[] dayCounts;
		Double[] dayPastMinVals;
		Double[] dayPastMaxVals;
		Double[] dayPastAvgVals;
		Integer[] dayPastCounts;
		Double[] monthMinVals;
		Double[] monthMaxVals;
		Double[] monthAvgVals;
		Integer[] monthCounts;
		Double[] monthPastMinVals;
		Double[] monthPastMaxVals;
		Double[] monthPastAvgVals;
		Integer[] monthPastCounts;
		Double[] yearMinVals;
		Double[] yearMaxVals;
		Double[] yearAvgVals;
		Integer[] yearCounts;
		Double[] yearPastMinVals;
		Double[] yearPastMaxVals;
		Double[] yearPastAvgVals;
		Integer[] yearPastCounts;

		// The day-min variable stands as the marker for the whole legacy set; without it nothing
		// is read and nothing is deleted.
		if (SystemState.varGet(id+".min.chart.day!") == null) return;

		dayMinVals = new Double[24];
		dayMaxVals = new Double[24];
		dayAvgVals = new Double[24];
		dayCounts = new Integer[24]; 
		dayPastMinVals = new Double[24];
		dayPastMaxVals = new Double[24];
		dayPastAvgVals = new Double[24];
		dayPastCounts = new Integer[24]; 
		monthMinVals = new Double[31]; 
		monthMaxVals = new Double[31]; 
		monthAvgVals = new Double[31]; 
		monthCounts = new Integer[31]; 
		monthPastMinVals = new Double[31]; 
		monthPastMaxVals = new Double[31]; 
		monthPastAvgVals = new Double[31];
		monthPastCounts = new Integer[31]; 
		yearMinVals = new Double[12]; 
		yearMaxVals = new Double[12]; 
		yearAvgVals = new Double[12]; 
		yearCounts = new Integer[12]; 
		yearPastMinVals = new Double[12]; 
		yearPastMaxVals = new Double[12]; 
		yearPastAvgVals = new Double[12]; 
		yearPastCounts = new Integer[12]; 
		
		// Only the avg variables carry counts, so min and max calls pass null. A slot is later
		// written only when all four arrays hold a value, so a slot missing from any one variable
		// is dropped.
		loadVarData(id+".min.chart.day!", dayMinVals, null);
		loadVarData(id+".max.chart.day!", dayMaxVals, null);
		loadVarData(id+".avg.chart.day!", dayAvgVals, dayCounts);
		loadVarData(id+".min.chart.day.past!", dayPastMinVals, null);
		loadVarData(id+".max.chart.day.past!", dayPastMaxVals, null);
		loadVarData(id+".avg.chart.day.past!", dayPastAvgVals, dayPastCounts);
		loadVarData(id+".min.chart.month!", monthMinVals, null);
		loadVarData(id+".max.chart.month!", monthMaxVals, null);
		loadVarData(id+".avg.chart.month!", monthAvgVals, monthCounts);
		loadVarData(id+".min.chart.month.past!", monthPastMinVals, null);
		loadVarData(id+".max.chart.month.past!", monthPastMaxVals, null);
		loadVarData(id+".avg.chart.month.past!", monthPastAvgVals, monthPastCounts);
		loadVarData(id+".min.chart.year!", yearMinVals, null);
		loadVarData(id+".max.chart.year!", yearMaxVals, null);
		loadVarData(id+".avg.chart.year!", yearAvgVals, yearCounts);
		loadVarData(id+".min.chart.year.past!", yearPastMinVals, null);
		loadVarData(id+".max.chart.year.past!", yearPastMaxVals, null);
		loadVarData(id+".avg.chart.year.past!", yearPastAvgVals, yearPastCounts);

		// Current local time with minutes, seconds and milliseconds cleared. The loops below move
		// this single calendar backwards step by step, so the order of the set and add calls
		// matters.
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Captured before cal is moved, so later checks can tell whether the shifted dates have
		// left the current month or year.
		int currMonth = cal.get(Calendar.MONTH);
		int currYear = cal.get(Calendar.YEAR);
		
		// Letters format date and hour while the trailing 0000 is literal text, so every timestamp
		// has zero minutes and seconds; parsed as a long, it matches the yyyyMMddHHmmss layout of
		// the table.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH0000");

		// Today's slots: slot h becomes a row at h:00 of today.
		for (int h = 0; h < 24; h++) {
			if (dayMinVals[h] != null && dayMaxVals[h] != null && dayAvgVals[h] != null && dayCounts[h] != null) { // only complete entries
				cal.set(Calendar.HOUR_OF_DAY, h);
				long dbTs = Long.parseLong(sdf.format(cal.getTime()));
				dbWriteEntry(dayMinVals[h], dayMaxVals[h], dayAvgVals[h], dayCounts[h], dbTs);
			}
		}
		// Yesterday's slots, laid out like today's; each iteration overwrites the hour left by the
		// previous loop.
		cal.add(Calendar.DATE, -1);
		for (int h = 0; h < 24; h++) {
			if (dayPastMinVals[h] != null && dayPastMaxVals[h] != null && dayPastAvgVals[h] != null && dayPastCounts[h] != null) { // only complete entries
				cal.set(Calendar.HOUR_OF_DAY, h);
				long dbTs = Long.parseLong(sdf.format(cal.getTime()));
				dbWriteEntry(dayPastMinVals[h], dayPastMaxVals[h], dayPastAvgVals[h], dayPastCounts[h], dbTs);
			}
		}
		// Moves to 00:00 of the day before yesterday. Today and yesterday were already written
		// hour by hour, so only days up to this one come from the month arrays. If it still lies
		// in the current month, current-month slots 0 to dayBeforeYesterday-1 are written, then
		// all 31 slots of the previous month; on the 10th, for example, days 1 to 8 come from the
		// current month.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.add(Calendar.DATE, -1);
		int dayBeforeYesterday = cal.get(Calendar.DAY_OF_MONTH);
		int dayBeforeYesterdaysMonth = cal.get(Calendar.MONTH);
		if (dayBeforeYesterdaysMonth == currMonth) { 
			for (int d = 0; d < dayBeforeYesterday; d++) {
				if (monthMinVals[d] != null && monthMaxVals[d] != null && monthAvgVals[d] != null && monthCounts[d] != null) { // only complete entries
					cal.set(Calendar.DAY_OF_MONTH, d + 1);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					dbWriteEntry(monthMinVals[d], monthMaxVals[d], monthAvgVals[d], monthCounts[d], dbTs);
				}
			}
			// Steps into the previous month; each slot then sets its day of month on it.
			cal.add(Calendar.MONTH, -1);
			for (int d = 0; d < 31; d++) {
				if (monthPastMinVals[d] != null && monthPastMaxVals[d] != null && monthPastAvgVals[d] != null && monthPastCounts[d] != null) { // only complete entries
					cal.set(Calendar.DAY_OF_MONTH, d + 1);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					dbWriteEntry(monthPastMinVals[d], monthPastMaxVals[d], monthPastAvgVals[d], monthPastCounts[d], dbTs);
				}
			}
		} else {
			// Here today is the 1st or 2nd, so the day before yesterday already lies in the
			// previous month and cal is in it. Only past-month slots up to that day are written,
			// and the current-month arrays are not used.
			for (int d = 0; d < dayBeforeYesterday; d++) {
				if (monthPastMinVals[d] != null && monthPastMaxVals[d] != null && monthPastAvgVals[d] != null && monthPastCounts[d] != null) { // only complete entries
					cal.set(Calendar.DAY_OF_MONTH, d + 1);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					dbWriteEntry(monthPastMinVals[d], monthPastMaxVals[d], monthPastAvgVals[d], monthPastCounts[d], dbTs);
				}
			}
		}
		// Moves to day 01 of the month before cal's month, which in both branches above is two
		// months before the current one; month indices are 0-based Calendar values. If that month
		// is still in the current year, current-year slots 0 to twoMonthsAgo are written, then all
		// 12 previous-year slots. With current month index 5, for example, slots 0 to 3 come from
		// the current year.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -1);
		int twoMonthsAgo = cal.get(Calendar.MONTH);
		int twoMonthsAgosYear = cal.get(Calendar.YEAR);
		if (twoMonthsAgosYear == currYear) {
			for (int m = 0; m <= twoMonthsAgo; m++) {
				if (yearMinVals[m] != null && yearMaxVals[m] != null && yearAvgVals[m] != null && yearCounts[m] != null) { // only complete entries
					cal.set(Calendar.MONTH, m);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					dbWriteEntry(yearMinVals[m], yearMaxVals[m], yearAvgVals[m], yearCounts[m], dbTs);
				}
			}
			cal.add(Calendar.YEAR, -1);
			for (int m = 0; m < 12; m++) {
				if (yearPastMinVals[m] != null && yearPastMaxVals[m] != null && yearPastAvgVals[m] != null && yearPastCounts[m] != null) { // only complete entries
					cal.set(Calendar.MONTH, m);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					dbWriteEntry(yearPastMinVals[m], yearPastMaxVals[m], yearPastAvgVals[m], yearPastCounts[m], dbTs);
				}
			}
		} else {
			// Two months ago falls in the previous year, which happens when the current month
			// index is 0 or 1. cal already sits in that year, and only past-year slots below
			// twoMonthsAgo are written.
			for (int m = 0; m < twoMonthsAgo; m++) {
				if (yearPastMinVals[m] != null && yearPastMaxVals[m] != null && yearPastAvgVals[m] != null && yearPastCounts[m] != null) { // only complete entries
					cal.set(Calendar.MONTH, m);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					dbWriteEntry(yearPastMinVals[m], yearPastMaxVals[m], yearPastAvgVals[m], yearPastCounts[m], dbTs);
				}
			}
		}
	}
	
	/**
	 * Parses a legacy variable whose "%"-separated fields hold "&"-separated values first and
	 * counts third; each value may carry a "#" suffix that is dropped. Slots that fail to parse
	 * stay null, and entries beyond the array length also fail inside the try and are ignored.
	 * When counts are requested the third field is read outside any try, so a value lacking it
	 * throws out of convertData.
	 */
	private void loadVarData(String var, Double[] values, Integer[] counts) {
		String data = SystemState.varGet(var);
		if (data != null && data.length() != 0) {
			String[] fields = data.split("%");
			String[] vals = fields[0].split("&");
			for (int i = 0; i < vals.length; i++) {
				try { values[i] = Double.parseDouble(vals[i].split("#")[0]); } catch (Exception e) {}
			}
			if (counts != null) {
				String[] cnts = fields[2].split("&");
				for (int i = 0; i < cnts.length; i++) {
					try { counts[i] = Integer.parseInt(cnts[i]); } catch (Exception e) {}
				}
			}
		}
		// Deleted even when empty or absent, so each legacy variable is consumed by the first
		// conversion.
		deleteVar(var); // no longer necessary
	}
	
	/**
	 * Returns false for a null value or a sample dropped by ignoreOutOfRange, and true once the
	 * sample has gone through storage. Only fixed limits are enforced; with a calculated limit any
	 * value passes unchanged.
	 */
	protected boolean update(Double val, long timestamp) {
		// Created per call so no formatter instance is shared between threads, since
		// SimpleDateFormat keeps mutable state while formatting. The inherited dbTsFormat decides
		// how fine the stored timestamps are.
		SimpleDateFormat dbTsFormatter = new SimpleDateFormat(dbTsFormat);
		synchronized (updateLock) {
			if (val != null) {
				// The upper test comes first and the lower one is an else branch, so at most one
				// clamp applies. With range "0!:50!", a sample of 57 is logged, then stored as 50,
				// or rejected with false when ignoreOutOfRange is set.
				if (upLim != null && upLim.fixed && val > upLim.r) { // value is greater than upper fixed range limit
					if (Configuration.verboseLog) raldabex.errorLog("DataLogger ["+id+"] - Out of range value: "+val);
					if (ignoreOutOfRange) return false;
					val = upLim.r; // truncates the value to the upper range limit
				} else if (lowLim != null && lowLim.fixed && val < lowLim.r) { // value is less than lower fixed range limit
					if (Configuration.verboseLog) raldabex.errorLog("Datalogger ["+id+"] - Out of range value: "+val);
					if (ignoreOutOfRange) return false;
					val = lowLim.r; // truncates the value to the lower range limit
				}

				// The sample is merged into the row for its formatted timestamp, so all samples
				// that format to the same timestamp share one row.
				long ts = Long.parseLong(dbTsFormatter.format(timestamp));
				dbWriteValue(val, ts);
				// Set only while still null, so it keeps the first timestamp written through this
				// path.
				if (firstDBEntryDate == null) firstDBEntryDate = Long.toString(ts);
				lastValue = val;
				lastValueTS = timestamp;
				// Both inherited calls run while updateLock is held, so no other call to update
				// can interleave with them.
				setVariables(timestamp);
				consolidate();
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns true when at least one row of this id older than dbTimestamp was removed, and false
	 * when none matched or a database error was logged.
	 */
	protected boolean deleteDataBefore(long dbTimestamp) { 
		try {
			synchronized (DELETE_BEFORE_STMT) { 
				DELETE_BEFORE_STMT.setString(1, id);
				DELETE_BEFORE_STMT.setLong(2, dbTimestamp);
				return DELETE_BEFORE_STMT.executeUpdate() != 0;
			}
		} catch (SQLException e) { 
			raldabex.errorLog("DataLogger ["+id+"] - Error deleting data before "+dbTimestamp+": "+e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Moves up to 1000 rows of this id older than dbTimestamp onto 00:00:00 of day 01 of their
	 * month, merging into any row already there. The query leaves out rows already at that
	 * position, so repeated calls work through a backlog 1000 rows at a time. Returns true when
	 * the query returned any row, even if it was then skipped; an error is logged and ends the
	 * batch.
	 */
	protected boolean monthConsolidateDataBefore(long dbTimestamp) {
		boolean consolidated = false;
		try {
			PreparedStatement select = dbConnection.prepareStatement(
					"select ts, vmin, vmax, vavg, vcount from dl_range where id = ? and ts < ? and mod(ts, ?) <> ? limit 1000");
			PreparedStatement update = dbConnection.prepareStatement(
					"update dl_range set vmin = least(vmin, ?), vmax = greatest(vmax, ?), vcount = vcount + ?, vavg = ((vavg * vcount) + (?)) / (vcount + ?) where id = ? and ts = ?");
			PreparedStatement delete = dbConnection.prepareStatement("delete from dl_range where id = ? and ts = ?");
			PreparedStatement insert = dbConnection.prepareStatement("insert into dl_range (id, ts, vmin, vmax, vavg, vcount) values (?, ?, ?, ?, ?, ?)");
			try {
			select.setString(1, id);
			select.setLong(2, dbTimestamp);
			select.setLong(3, 100000000); // keeps the ddHHmmss part
			select.setLong(4, 1000000); // 01000000 = first day of the month at 00:00
		    ResultSet rs = select.executeQuery();
		    while (rs.next()) {
		    	consolidated = true;
		    	long fromTs = rs.getLong(1);
		    	double vmin = rs.getDouble(2);
		    	double vmax = rs.getDouble(3);
		    	double vavg = rs.getDouble(4);
		    	int vcount = rs.getInt(5);
		    	// fromTs is in yyyyMMddHHmmss format
		    	int d = (int) (fromTs % 100000000 / 1000000);
		    	int h = (int) (fromTs % 1000000 / 10000);
		    	int min = (int) (fromTs % 10000 / 100);
		    	// entries already at the first day of the month at 00:00 are skipped
		    	if (d == 1 && h == 0 && min == 0) {
		    		continue;
		    	}
		    	// Keeps yyyyMM and sets day 01 at 00:00:00: a fromTs whose last eight digits are
		    	// 15143000 maps to the same year and month followed by 01000000.
		    	long toTs = ((fromTs / 100000000) * 100000000) + 1000000;
		    	shift(delete, insert, update, fromTs, toTs, vmin, vmax, vavg, vcount);
		    }
		    rs.close();
			} finally {
				// The statements are prepared on every call and closed here even when the loop
				// throws.
				select.close();
				update.close();
				delete.close();
				insert.close();
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error during month consolidation: "+e.getLocalizedMessage());
		}
		return consolidated;
	}
	
	/**
	 * Same scheme as the month consolidation, but the target is 00:00:00 of the row's own day; the
	 * query leaves out rows whose HHmmss digits, ts mod 10^6, are all zero.
	 */
	protected boolean dayConsolidateDataBefore(long dbTimestamp) {
		boolean consolidated = false;
		try {
			PreparedStatement select = dbConnection.prepareStatement(
					"select ts, vmin, vmax, vavg, vcount from dl_range where id = ? and ts < ? and mod(ts, ?) <> ? limit 1000");
			PreparedStatement update = dbConnection.prepareStatement(
					"update dl_range set vmin = least(vmin, ?), vmax = greatest(vmax, ?), vcount = vcount + ?, vavg = ((vavg * vcount) + (?)) / (vcount + ?) where id = ? and ts = ?");
			PreparedStatement delete = dbConnection.prepareStatement("delete from dl_range where id = ? and ts = ?");
			PreparedStatement insert = dbConnection.prepareStatement("insert into dl_range (id, ts, vmin, vmax, vavg, vcount) values (?, ?, ?, ?, ?, ?)");
			try {
			select.setString(1, id);
			select.setLong(2, dbTimestamp);
			select.setLong(3, 1000000); // keeps the HHmmss part
			select.setLong(4, 0); // 000000 = 00:00 of the day
		    ResultSet rs = select.executeQuery();
		    while (rs.next()) {
		    	consolidated = true;
		    	long fromTs = rs.getLong(1);
		    	double vmin = rs.getDouble(2);
		    	double vmax = rs.getDouble(3);
		    	double vavg = rs.getDouble(4);
		    	int vcount = rs.getInt(5);
		    	// fromTs is in yyyyMMddHHmmss format
				int h = (int) (fromTs % 1000000 / 10000);
				int min = (int) (fromTs % 10000 / 100);
		    	// entries already at 00:00 are skipped
		    	if (h == 0 && min == 0) {
		    		continue;
		    	}
		    	// Integer division by 10^6 drops the HHmmss digits: a fromTs ending in 143000 maps
		    	// to the same day ending in 000000.
		    	long toTs = ((fromTs / 1000000) * 1000000);
		    	shift(delete, insert, update, fromTs, toTs, vmin, vmax, vavg, vcount);
		    }
		    rs.close();
			} finally {
				select.close();
				update.close();
				delete.close();
				insert.close();
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error during day consolidation: "+e.getLocalizedMessage());
		}
		return consolidated;
	}
	
	/**
	 * Moves rows older than dbTimestamp whose minute is not a multiple of factorInterval down to
	 * the start of their bucket within the same hour, merging through shift. It handles up to 1000
	 * rows per call and returns true when any row was selected.
	 */
	protected boolean hourConsolidateDataBefore(long dbTimestamp) {
		boolean consolidated = false;
		try {
			// With a factor of 4 the buckets are 15 minutes long. A factor that does not divide
			// 60, such as 7, gives 8 and buckets starting at 0, 8, ..., 56. A factor of 0 throws
			// ArithmeticException here, which the SQLException handler does not catch.
			int factorInterval = 60 / hourConsolidationFactor;
			PreparedStatement select = dbConnection.prepareStatement(
					"select ts, vmin, vmax, vavg, vcount from dl_range where id = ? and ts < ? and mod(mod(ts, 10000) / 100, ?) <> 0 limit 1000");
			PreparedStatement update = dbConnection.prepareStatement(
					"update dl_range set vmin = least(vmin, ?), vmax = greatest(vmax, ?), vcount = vcount + ?, vavg = ((vavg * vcount) + (?)) / (vcount + ?) where id = ? and ts = ?");
			PreparedStatement delete = dbConnection.prepareStatement("delete from dl_range where id = ? and ts = ?");
			PreparedStatement insert = dbConnection.prepareStatement("insert into dl_range (id, ts, vmin, vmax, vavg, vcount) values (?, ?, ?, ?, ?, ?)");
			try {
			synchronized (select) {
				select.setString(1, id);
				select.setLong(2, dbTimestamp);
				select.setLong(3, factorInterval); // minutes not aligned to the interval are consolidated
			    ResultSet rs = select.executeQuery();
			    while (rs.next()) {
			    	consolidated = true;
			    	long fromTs = rs.getLong(1);
			    	double vmin = rs.getDouble(2);
			    	double vmax = rs.getDouble(3);
			    	double vavg = rs.getDouble(4);
			    	int vcount = rs.getInt(5);
			    	// fromTs is in yyyyMMddHHmmss format
			    	int min = (int) (fromTs % 10000 / 100);
			    	// Rounds the minute down to its bucket: with factorInterval 15, minute 37
			    	// gives 30.
			    	int mini = (min / factorInterval) * factorInterval;
			    	// Keeps yyyyMMddHH and writes the bucket minute with zero seconds: a fromTs
			    	// ending in 3712 becomes one ending in 3000.
			    	long toTs = ((fromTs / 10000) * 10000) + (mini * 100);
			    	shift(delete, insert, update, fromTs, toTs, vmin, vmax, vavg, vcount);
			    }
			    rs.close();
			}
			} finally {
				select.close();
				update.close();
				delete.close();
				insert.close();
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error during hour consolidation: "+e.getLocalizedMessage());
		}
		return consolidated;
	}

	/**
	 * Merges the aggregate of row fromTs into row toTs and then deletes fromTs. The update widens
	 * min and max, adds the source count and folds the source sum into the average; for a source
	 * average of 20 over 3 samples, parameter 4 is bound to 60 and parameter 5 to 3. When no
	 * target row exists, the source values are inserted at toTs unchanged. The delete runs last,
	 * so if the update or insert throws, the source row is kept.
	 */
	private void shift(PreparedStatement delete, PreparedStatement insert, PreparedStatement update, 
			long fromTs, long toTs, double vmin, double vmax, double vavg, int vcount) throws SQLException {
		update.setDouble(1, vmin);
		update.setDouble(2, vmax);
		update.setDouble(3, vcount);
		update.setDouble(4, vavg * vcount); // update the average
		update.setInt(5, vcount);
		update.setString(6, id);
		update.setLong(7, toTs);
		if (update.executeUpdate() == 0) {
			insert.setString(1, id);
			insert.setLong(2, toTs);
			insert.setDouble(3, vmin);
			insert.setDouble(4, vmax);
			insert.setDouble(5, vavg);
			insert.setInt(6, vcount);
			insert.executeUpdate();
		}
		delete.setString(1, id);
		delete.setLong(2, fromTs);
		delete.executeUpdate();
	}
	
	/**
	 * Folds one sample into the row at dbTimestamp: the update binds the value to its three
	 * placeholders ahead of id and timestamp. When no row matches, a new row is inserted with the
	 * value as min, max and average. Within this class INSERT_STMT is only used while the
	 * UPDATE_STMT lock is held, so the check-then-insert pair cannot interleave with another
	 * writer using these statements. Errors are logged and not rethrown, so update still returns
	 * true.
	 */
	private void dbWriteValue(double val, long dbTimestamp) {
		try {
			synchronized (UPDATE_STMT) {
				UPDATE_STMT.setDouble(1, val);
				UPDATE_STMT.setDouble(2, val);
				UPDATE_STMT.setDouble(3, val);
				UPDATE_STMT.setString(4, id);
				UPDATE_STMT.setLong(5, dbTimestamp);
				if (UPDATE_STMT.executeUpdate() == 0) {
					INSERT_STMT.setString(1, id);
					INSERT_STMT.setLong(2, dbTimestamp);
					INSERT_STMT.setDouble(3, val);
					INSERT_STMT.setDouble(4, val);
					INSERT_STMT.setDouble(5, val);
					INSERT_STMT.executeUpdate();
				}
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error writing to database: "+e.getLocalizedMessage());
		}
	}

    /**
     * Inserts a full aggregate row without merging, for the slots migrated by convertData. A
     * failing insert is logged and the migration goes on with the next slot.
     */
    private void dbWriteEntry(double min, double max, double avg, int count, long dbTimestamp) {
		try {
			PreparedStatement insert_entry_stmt = dbConnection.prepareStatement(
					"insert into dl_range (id, ts, vmin, vmax, vavg, vcount) values (?, ?, ?, ?, ?, ?)");
			insert_entry_stmt.setString(1, id);
			insert_entry_stmt.setLong(2, dbTimestamp);
			insert_entry_stmt.setDouble(3, min);
			insert_entry_stmt.setDouble(4, max);
			insert_entry_stmt.setDouble(5, avg);
			insert_entry_stmt.setInt(6, count);
			insert_entry_stmt.executeUpdate();
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error writing to database: "+e.getLocalizedMessage());
		}
    }
	
	/**
	 * Computes the charts with the data stored in this datalogger
	 * @param timestamp The time when the charts are computed
	 * @param valuesFormat The format of values when written to the charts
	 * @param hourInterval The number of hours grouped in each bar of the day chart
	 * @param returnJson If a JSON of charts is returned
	 * @return The data in JSON format ready to be sent and plotted, or null if returnJson is false
	 */
	protected synchronized StringBuffer computeCharts(long timestamp, DecimalFormat valuesFormat, int hourInterval, boolean returnJson) throws SQLException {
		// dbTsFormat must yield yyyyMMddHH as its first ten digits, because the substrings below
		// read year, month, day and hour from fixed positions.
		SimpleDateFormat dbTsFormatter = new SimpleDateFormat(dbTsFormat);
		
		// Fresh arrays on every call, so no bucket carries values from an earlier run and vectors
		// returned earlier stay as they were.
		hourMax = new Double[60];
		hourPastMax = new Double[60];
		hourMin = new Double[60];
		hourPastMin = new Double[60];
		hourAvg = new Double[60];
		hourPastAvg = new Double[60];
		dayMax = new Double[24];
		dayPastMax = new Double[24];
		dayMin = new Double[24];
		dayPastMin = new Double[24];
		dayAvg = new Double[24];
		dayPastAvg = new Double[24];
		monthMax = new Double[31];
		monthPastMax = new Double[31];
		monthMin = new Double[31];
		monthPastMin = new Double[31];
		monthAvg = new Double[31];
		monthPastAvg = new Double[31];
		yearMax = new Double[12];
		yearPastMax = new Double[12];
		yearMin = new Double[12];
		yearPastMin = new Double[12];
		yearAvg = new Double[12];
		yearPastAvg = new Double[12];

		// Sample counts behind each average slot, used to weight later merges into the same slot;
		// they live only for this call.
		int[] hourAvgCount = new int[hourAvg.length];
		int[] hourPastAvgCount = new int[hourPastAvg.length];
		int[] dayAvgCount = new int[dayAvg.length];
		int[] dayPastAvgCount = new int[dayPastAvg.length];
		int[] monthAvgCount = new int[monthAvg.length];
		int[] monthPastAvgCount = new int[monthPastAvg.length];
		int[] yearAvgCount = new int[yearAvg.length];
		int[] yearPastAvgCount = new int[yearPastAvg.length];
	    ResultSet rs;
	    
	    // Computes the main chart variables
		String to = dbTsFormatter.format(timestamp);
	    
		// currM and currD are made 0-based to match the row indices below; currH stays in 0 to 23.
		int currY = Integer.parseInt(to.substring(0, 4));
		int currM = Integer.parseInt(to.substring(4, 6)) - 1;
		int currD = Integer.parseInt(to.substring(6, 8)) - 1;
		int currH = Integer.parseInt(to.substring(8, 10));
		// The calendar-derived yesterday gives prevD, which handles month ends: on day 1 after a
		// 30-day month, currD is 0 and prevD is 29.
		GregorianCalendar yesterday = new GregorianCalendar();
		yesterday.setTimeInMillis(timestamp);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

	    // Previous month and hour wrap around: month index 0 gives 11 and hour 0 gives 23.
	    int prevM = currM == 0 ? 11 : currM - 1;
	    int prevD = yesterday.get(Calendar.DAY_OF_MONTH) - 1;
	    int prevH = currH == 0 ? 23 : currH - 1;
		
		// Rows are read from the start of the previous year, since month and day digits of zero
		// sort below every real timestamp of that year, up to the given timestamp.
		String from = (currY-1)+"0000000000";
		
		// SELECT_STMT is shared, so its lock is held until the result set has been read and
		// closed.
		synchronized (SELECT_STMT) {
			SELECT_STMT.setString(1, id);
			SELECT_STMT.setLong(2, Long.parseLong(from));
			SELECT_STMT.setLong(3, Long.parseLong(to));
			rs = SELECT_STMT.executeQuery();
	    // convert data in ResultSet into charts data
	    while (rs.next()) {
	    	long ts = rs.getLong(1);
	    	double vmin = rs.getDouble(2);
	    	double vmax = rs.getDouble(3);
	    	double vavg = rs.getDouble(4);
	    	int vcount = rs.getInt(5);
	    	// Splits the ts digits; m and d become 0-based like currM and currD, while h and min
	    	// serve as slot indices unchanged.
	    	int y = (int) (ts / 10000000000L);
	    	int m = (int) (ts % 10000000000L / 100000000) - 1;
	    	int d = (int) (ts % 100000000 / 1000000) - 1;
	    	int h = (int) (ts % 1000000 / 10000);
	    	int min = (int) (ts % 10000 / 100);

	    	// Current-year rows feed the year slots. Within them, current-month rows feed the
	    	// month slots and current-day rows the day slots, and the current and previous hour
	    	// feed the two hour charts. Rows of yesterday, the previous month and the previous
	    	// year feed the Past arrays, crossing a boundary only when the current period has just
	    	// begun; at hour 0 of day 1, for example, hour 23 of the previous month's last day
	    	// feeds the past-hour chart.
	    	if (y == currY) {
	    		if (m == currM) {
	    			if (d == currD) {
	    				if (h == currH) {
		    				addToHour(min, vmin, vmax, vavg, vcount, hourAvgCount);
	    				} else if (h == prevH) {
		    				addToPastHour(min, vmin, vmax, vavg, vcount, hourPastAvgCount);
	    				}
	    				addToDay(h, vmin, vmax, vavg, vcount, dayAvgCount);
	    			} else if (d == prevD) {
	    				// Yesterday's hour 23 is the previous hour only while the current hour is
	    				// 0.
	    				if (currH == 0 && h == prevH) {
		    				addToPastHour(min, vmin, vmax, vavg, vcount, hourPastAvgCount);
	    				}
	    				addToPastDay(h, vmin, vmax, vavg, vcount, dayPastAvgCount);
	    			}
    				addToMonth(d, vmin, vmax, vavg, vcount, monthAvgCount);
    			} else if (m == prevM) {
    	    		// The previous month's last day is yesterday only when today is day 1, and
    	    		// prevD then equals that day's index.
    	    		if (currD == 0 && d == prevD) {
        	    		if (currH == 0 && h == prevH) {
        	    			addToPastHour(min, vmin, vmax, vavg, vcount, hourPastAvgCount);
        	    		}
    	    			addToPastDay(h, vmin, vmax, vavg, vcount, dayPastAvgCount);
    	    		}
    	    		addToPastMonth(d, vmin, vmax, vavg, vcount, monthPastAvgCount);
    	    	}
    	    	addToYear(m, vmin, vmax, vavg, vcount, yearAvgCount);
	    	} else {
    	    	// December of the previous year is the previous month only while the current month
    	    	// is January; the same nesting then reaches down to day and hour.
    	    	if (currM == 0 && m == prevM) {
    	    		if (currD == 0 && d == prevD) {
        	    		if (currH == 0 && h == prevH) {
            	    		addToPastHour(min, vmin, vmax, vavg, vcount, hourPastAvgCount);
            	    	}
    	    			addToPastDay(h, vmin, vmax, vavg, vcount, dayPastAvgCount);
    	    		}
    	    		addToPastMonth(d, vmin, vmax, vavg, vcount, monthPastAvgCount);
    	    	}
    	    	addToPastYear(m, vmin, vmax, vavg, vcount, yearPastAvgCount);
	    	}
	    }
	    rs.close();
		}

		// Totals come from inherited helpers applied to the filled slots; the average total is
		// given the per-slot sample counts alongside the averages.
		double hourMinTotal = getMin(hourMin);
		double hourPastMinTotal = getMin(hourPastMin);
		double hourMaxTotal = getMax(hourMax);
		double hourPastMaxTotal = getMax(hourPastMax);
		double hourAvgTotal = getAvg(hourAvg, hourAvgCount);
		double hourPastAvgTotal = getAvg(hourPastAvg, hourPastAvgCount);
		double dayMinTotal = getMin(dayMin);
		double dayPastMinTotal = getMin(dayPastMin);
		double dayMaxTotal = getMax(dayMax);
		double dayPastMaxTotal = getMax(dayPastMax);
		double dayAvgTotal = getAvg(dayAvg, dayAvgCount);
		double dayPastAvgTotal = getAvg(dayPastAvg, dayPastAvgCount);
		double monthMinTotal = getMin(monthMin);
		double monthPastMinTotal = getMin(monthPastMin);
		double monthMaxTotal = getMax(monthMax);
		double monthPastMaxTotal = getMax(monthPastMax);
		double monthAvgTotal = getAvg(monthAvg, monthAvgCount);
		double monthPastAvgTotal = getAvg(monthPastAvg, monthPastAvgCount);
		double yearMinTotal = getMin(yearMin);
		double yearPastMinTotal = getMin(yearPastMin);
		double yearMaxTotal = getMax(yearMax);
		double yearPastMaxTotal = getMax(yearPastMax);
		double yearAvgTotal = getAvg(yearAvg, yearAvgCount);
		double yearPastAvgTotal = getAvg(yearPastAvg, yearPastAvgCount);
		
		// Formatted once and reused for both the published variables and the JSON, so both show
		// the same text.
		String hourMinTotalStr = valuesFormat.format(hourMinTotal);
		String hourPastMinTotalStr = valuesFormat.format(hourPastMinTotal);
		String hourMaxTotalStr = valuesFormat.format(hourMaxTotal);
		String hourPastMaxTotalStr = valuesFormat.format(hourPastMaxTotal);
		String hourAvgTotalStr = valuesFormat.format(hourAvgTotal);
		String hourPastAvgTotalStr = valuesFormat.format(hourPastAvgTotal);
		String dayMinTotalStr = valuesFormat.format(dayMinTotal);
		String dayPastMinTotalStr = valuesFormat.format(dayPastMinTotal);
		String dayMaxTotalStr = valuesFormat.format(dayMaxTotal);
		String dayPastMaxTotalStr = valuesFormat.format(dayPastMaxTotal);
		String dayAvgTotalStr = valuesFormat.format(dayAvgTotal);
		String dayPastAvgTotalStr = valuesFormat.format(dayPastAvgTotal);
		String monthMinTotalStr = valuesFormat.format(monthMinTotal);
		String monthPastMinTotalStr = valuesFormat.format(monthPastMinTotal);
		String monthMaxTotalStr = valuesFormat.format(monthMaxTotal);
		String monthPastMaxTotalStr = valuesFormat.format(monthPastMaxTotal);
		String monthAvgTotalStr = valuesFormat.format(monthAvgTotal);
		String monthPastAvgTotalStr = valuesFormat.format(monthPastAvgTotal);
		String yearMinTotalStr = valuesFormat.format(yearMinTotal);
		String yearPastMinTotalStr = valuesFormat.format(yearPastMinTotal);
		String yearMaxTotalStr = valuesFormat.format(yearMaxTotal);
		String yearPastMaxTotalStr = valuesFormat.format(yearPastMaxTotal);
		String yearAvgTotalStr = valuesFormat.format(yearAvgTotal);
		String yearPastAvgTotalStr = valuesFormat.format(yearPastAvgTotal);

		// varSet here is the constructor flag; when set, each total is published under a name such
		// as "day.past.max.tot" through the inherited varSet method.
		if (varSet) {
			// Store totals for min, max and avg
			varSet("hour.min.tot", hourMinTotalStr);
			varSet("hour.max.tot", hourMaxTotalStr);
			varSet("hour.avg.tot", hourAvgTotalStr);
			varSet("hour.past.min.tot", hourPastMinTotalStr);
			varSet("hour.past.max.tot", hourPastMaxTotalStr);
			varSet("hour.past.avg.tot", hourPastAvgTotalStr);
			varSet("day.min.tot", dayMinTotalStr);
			varSet("day.max.tot", dayMaxTotalStr);
			varSet("day.avg.tot", dayAvgTotalStr);
			varSet("day.past.min.tot", dayPastMinTotalStr);
			varSet("day.past.max.tot", dayPastMaxTotalStr);
			varSet("day.past.avg.tot", dayPastAvgTotalStr);
			varSet("month.min.tot", monthMinTotalStr);
			varSet("month.max.tot", monthMaxTotalStr);
			varSet("month.avg.tot", monthAvgTotalStr);
			varSet("month.past.min.tot", monthPastMinTotalStr);
			varSet("month.past.max.tot", monthPastMaxTotalStr);
			varSet("month.past.avg.tot", monthPastAvgTotalStr);
			varSet("year.min.tot", yearMinTotalStr);
			varSet("year.max.tot", yearMaxTotalStr);
			varSet("year.avg.tot", yearAvgTotalStr);
			varSet("year.past.min.tot", yearPastMinTotalStr);
			varSet("year.past.max.tot", yearPastMaxTotalStr);
			varSet("year.past.avg.tot", yearPastAvgTotalStr);
		}
		
		// With returnJson false, the work above only refreshes the arrays and variables, and null
		// is returned.
		if (returnJson) {
			Double[] dayMax_adjusted;
			Double[] dayPastMax_adjusted;
			Double[] dayMin_adjusted;
			Double[] dayPastMin_adjusted;
			Double[] dayAvg_adjusted;
			Double[] dayPastAvg_adjusted;
			// Regroups the 24 hourly slots into 24/hourInterval bars: hour i goes to bar
			// i/hourInterval, so with 3 hours per bar, hours 0 to 2 form bar 0 and there are 8
			// bars. Min and max merge directly, and averages merge weighted by the per-hour
			// counts. hourInterval must divide 24 evenly: with 5, hours 20 to 23 map to bar 4 of a
			// 4-element array and throw, and 0 throws on the division.
			if (hourInterval != 1) { // adjusts default day chart with hour interval parameter
				dayMax_adjusted = new Double[24/hourInterval];
				dayPastMax_adjusted = new Double[24/hourInterval];
				dayMin_adjusted = new Double[24/hourInterval];
				dayPastMin_adjusted = new Double[24/hourInterval];
				dayAvg_adjusted = new Double[24/hourInterval];
				dayPastAvg_adjusted = new Double[24/hourInterval];
	    		int[] dayAvgCount_adjusted = new int[dayAvg_adjusted.length];
	    		int[] dayPastAvgCount_adjusted = new int[dayPastAvg_adjusted.length];
				for (int i = 0; i < 24; i++) {
					int h = i/hourInterval;
					if (dayMin[i] != null) dayMin_adjusted[h] = dayMin_adjusted[h] == null ? dayMin[i] : Math.min(dayMin_adjusted[h], dayMin[i]);
					if (dayPastMin[i] != null) dayPastMin_adjusted[h] = dayPastMin_adjusted[h] == null ? dayPastMin[i] : Math.min(dayPastMin_adjusted[h], dayPastMin[i]);
					if (dayMax[i] != null) dayMax_adjusted[h] = dayMax_adjusted[h] == null ? dayMax[i] : Math.max(dayMax_adjusted[h], dayMax[i]);
					if (dayPastMax[i] != null) dayPastMax_adjusted[h] = dayPastMax_adjusted[h] == null ? dayPastMax[i] : Math.max(dayPastMax_adjusted[h], dayPastMax[i]);
					if (dayAvg[i] != null) {
						if (dayAvg_adjusted[h] == null) { // first value
							dayAvg_adjusted[h] = dayAvg[i]; 
						} else {
							// A bar at average 4 over 2 samples joined by an hour at 7 over 1
							// sample gives (4*2 + 7*1) / 3 = 5, and the bar count becomes 3.
							dayAvg_adjusted[h] = (dayAvg_adjusted[h] * (double) dayAvgCount_adjusted[h] + dayAvg[i] * (double) dayAvgCount[i]) / ((double) dayAvgCount_adjusted[h] + (double) dayAvgCount[i]);
						}
						dayAvgCount_adjusted[h] += dayAvgCount[i];
					}
					if (dayPastAvg[i] != null) {
						if (dayPastAvg_adjusted[h] == null) { // first value
							dayPastAvg_adjusted[h] = dayPastAvg[i]; 
						} else {
							dayPastAvg_adjusted[h] = (dayPastAvg_adjusted[h] * (double) dayPastAvgCount_adjusted[h] + dayPastAvg[i] * (double) dayPastAvgCount[i]) / ((double) dayPastAvgCount_adjusted[h] + (double) dayPastAvgCount[i]);
						}
						dayPastAvgCount_adjusted[h] += dayPastAvgCount[i];
					}
				}
			} else {
				// With one hour per bar, the hourly arrays are emitted directly.
				dayMax_adjusted = dayMax;
				dayPastMax_adjusted = dayPastMax;
				dayMin_adjusted = dayMin;
				dayPastMin_adjusted = dayPastMin;
				dayAvg_adjusted = dayAvg;
				dayPastAvg_adjusted = dayPastAvg;
				int[] dayAvgCount_adjusted = dayAvgCount;
				int[] dayPastAvgCount_adjusted = dayPastAvgCount;
			}

			double hourMaxUpLim;
			double hourMaxLowLim;
			double hourAvgUpLim;
			double hourAvgLowLim;
			double hourMinUpLim;
			double hourMinLowLim;
			double hourPastMaxUpLim;
			double hourPastMaxLowLim;
			double hourPastAvgUpLim;
			double hourPastAvgLowLim;
			double hourPastMinUpLim;
			double hourPastMinLowLim;
			double dayMaxUpLim;
			double dayMaxLowLim;
			double dayAvgUpLim;
			double dayAvgLowLim;
			double dayMinUpLim;
			double dayMinLowLim;
			double dayPastMaxUpLim;
			double dayPastMaxLowLim;
			double dayPastAvgUpLim;
			double dayPastAvgLowLim;
			double dayPastMinUpLim;
			double dayPastMinLowLim;
			double monthMaxUpLim;
			double monthMaxLowLim;
			double monthAvgUpLim;
			double monthAvgLowLim;
			double monthMinUpLim;
			double monthMinLowLim;
			double monthPastMaxUpLim;
			double monthPastMaxLowLim;
			double monthPastAvgUpLim;
			double monthPastAvgLowLim;
			double monthPastMinUpLim;
			double monthPastMinLowLim;
			double yearMaxUpLim;
			double yearMaxLowLim;
			double yearAvgUpLim;
			double yearAvgLowLim;
			double yearMinUpLim;
			double yearMinLowLim;
			double yearPastMaxUpLim;
			double yearPastMaxLowLim;
			double yearPastAvgUpLim;
			double yearPastAvgLowLim;
			double yearPastMinUpLim;
			double yearPastMinLowLim;
			
			// A fixed upper limit pins every upper bound. Otherwise each chart's upper bound
			// starts at its highest value, the total for max charts and the highest slot for min
			// and avg charts, and a calculated limit can only raise it.
			if (upLim != null && upLim.fixed) { // get upper fixed range
				hourMaxUpLim = upLim.r;
				hourPastMaxUpLim = upLim.r;
				hourMinUpLim = upLim.r;
				hourPastMinUpLim = upLim.r;
				hourAvgUpLim = upLim.r;
				hourPastAvgUpLim = upLim.r;
				dayMaxUpLim = upLim.r;
				dayPastMaxUpLim = upLim.r;
				dayMinUpLim = upLim.r;
				dayPastMinUpLim = upLim.r;
				dayAvgUpLim = upLim.r;
				dayPastAvgUpLim = upLim.r;
				monthMaxUpLim = upLim.r;
				monthPastMaxUpLim = upLim.r;
				monthMinUpLim = upLim.r;
				monthPastMinUpLim = upLim.r;
				monthAvgUpLim = upLim.r;
				monthPastAvgUpLim = upLim.r;
				yearMaxUpLim = upLim.r;
				yearPastMaxUpLim = upLim.r;
				yearMinUpLim = upLim.r;
				yearPastMinUpLim = upLim.r;
				yearAvgUpLim = upLim.r;
				yearPastAvgUpLim = upLim.r;
			} else { // get upper calculated range
				// find values to build the range for charts
				hourMaxUpLim = hourMaxTotal; // get highest value of totals
				hourPastMaxUpLim = hourPastMaxTotal;
				dayMaxUpLim = dayMaxTotal;
				dayPastMaxUpLim = dayPastMaxTotal;
				monthMaxUpLim = monthMaxTotal;
				monthPastMaxUpLim = monthPastMaxTotal;
				yearMaxUpLim = yearMaxTotal;
				yearPastMaxUpLim = yearPastMaxTotal;
				hourMinUpLim = getMax(hourMin); // get highest value of components
				hourPastMinUpLim = getMax(hourPastMin);
				// Day bounds use the regrouped arrays, so they fit the bars that are actually
				// emitted.
				dayMinUpLim = getMax(dayMin_adjusted);
				dayPastMinUpLim = getMax(dayPastMin_adjusted);
				monthMinUpLim = getMax(monthMin);
				monthPastMinUpLim = getMax(monthPastMin);
				yearMinUpLim = getMax(yearMin);
				yearPastMinUpLim = getMax(yearPastMin);
				hourAvgUpLim = getMax(hourAvg);
				hourPastAvgUpLim = getMax(hourPastAvg);
				dayAvgUpLim = getMax(dayAvg_adjusted);
				dayPastAvgUpLim = getMax(dayPastAvg_adjusted);
				monthAvgUpLim = getMax(monthAvg);
				monthPastAvgUpLim = getMax(monthPastAvg);
				yearAvgUpLim = getMax(yearAvg);
				yearPastAvgUpLim = getMax(yearPastAvg);
				if (upLim != null) {
					if (upLim.r > hourMaxUpLim) hourMaxUpLim = upLim.r;
					if (upLim.r > hourMinUpLim) hourMinUpLim = upLim.r;
					if (upLim.r > hourAvgUpLim) hourAvgUpLim = upLim.r;
					if (upLim.r > hourPastMaxUpLim) hourPastMaxUpLim = upLim.r;
					if (upLim.r > hourPastMinUpLim) hourPastMinUpLim = upLim.r;
					if (upLim.r > hourPastAvgUpLim) hourPastAvgUpLim = upLim.r;
					if (upLim.r > dayMaxUpLim) dayMaxUpLim = upLim.r;
					if (upLim.r > dayMinUpLim) dayMinUpLim = upLim.r;
					if (upLim.r > dayAvgUpLim) dayAvgUpLim = upLim.r;
					if (upLim.r > dayPastMaxUpLim) dayPastMaxUpLim = upLim.r;
					if (upLim.r > dayPastMinUpLim) dayPastMinUpLim = upLim.r;
					if (upLim.r > dayPastAvgUpLim) dayPastAvgUpLim = upLim.r;
					if (upLim.r > monthMaxUpLim) monthMaxUpLim = upLim.r;
					if (upLim.r > monthMinUpLim) monthMinUpLim = upLim.r;
					if (upLim.r > monthAvgUpLim) monthAvgUpLim = upLim.r;
					if (upLim.r > monthPastMaxUpLim) monthPastMaxUpLim = upLim.r;
					if (upLim.r > monthPastMinUpLim) monthPastMinUpLim = upLim.r;
					if (upLim.r > monthPastAvgUpLim) monthPastAvgUpLim = upLim.r;
					if (upLim.r > yearMaxUpLim) yearMaxUpLim = upLim.r;
					if (upLim.r > yearMinUpLim) yearMinUpLim = upLim.r;
					if (upLim.r > yearAvgUpLim) yearAvgUpLim = upLim.r;
					if (upLim.r > yearPastMaxUpLim) yearPastMaxUpLim = upLim.r;
					if (upLim.r > yearPastMinUpLim) yearPastMinUpLim = upLim.r;
					if (upLim.r > yearPastAvgUpLim) yearPastAvgUpLim = upLim.r;
				}
			}
			// Mirrors the upper side: a fixed lower limit pins every lower bound. Otherwise the
			// bound is the lowest total for min charts and the lowest slot for max and avg charts,
			// and a calculated limit can only lower it.
			if (lowLim != null && lowLim.fixed) { // get lower fixed range
				hourMaxLowLim = lowLim.r;
				hourPastMaxLowLim = lowLim.r;
				hourMinLowLim = lowLim.r;
				hourPastMinLowLim = lowLim.r;
				hourAvgLowLim = lowLim.r;
				hourPastAvgLowLim = lowLim.r;
				dayMaxLowLim = lowLim.r;
				dayPastMaxLowLim = lowLim.r;
				dayMinLowLim = lowLim.r;
				dayPastMinLowLim = lowLim.r;
				dayAvgLowLim = lowLim.r;
				dayPastAvgLowLim = lowLim.r;
				monthMaxLowLim = lowLim.r;
				monthPastMaxLowLim = lowLim.r;
				monthMinLowLim = lowLim.r;
				monthPastMinLowLim = lowLim.r;
				monthAvgLowLim = lowLim.r;
				monthPastAvgLowLim = lowLim.r;
				yearMaxLowLim = lowLim.r;
				yearPastMaxLowLim = lowLim.r;
				yearMinLowLim = lowLim.r;
				yearPastMinLowLim = lowLim.r;
				yearAvgLowLim = lowLim.r;
				yearPastAvgLowLim = lowLim.r;
			} else { // get lower calculated range
				// find values to build the range for charts
				hourMaxLowLim = getMin(hourMax); // get lowest value of components
				hourPastMaxLowLim = getMin(hourPastMax); 
				dayMaxLowLim = getMin(dayMax_adjusted);
				dayPastMaxLowLim = getMin(dayPastMax_adjusted);
				monthMaxLowLim = getMin(monthMax);
				monthPastMaxLowLim = getMin(monthPastMax);
				yearMaxLowLim = getMin(yearMax);
				yearPastMaxLowLim = getMin(yearPastMax);
				hourMinLowLim = hourMinTotal; // get lowest value of totals
				hourPastMinLowLim = hourPastMinTotal;
				dayMinLowLim = dayMinTotal;
				dayPastMinLowLim = dayPastMinTotal;
				monthMinLowLim = monthMinTotal;
				monthPastMinLowLim = monthPastMinTotal;
				yearMinLowLim = yearMinTotal;
				yearPastMinLowLim = yearPastMinTotal;
				hourAvgLowLim = getMin(hourAvg);
				hourPastAvgLowLim = getMin(hourPastAvg);
				dayAvgLowLim = getMin(dayAvg_adjusted);
				dayPastAvgLowLim = getMin(dayPastAvg_adjusted);
				monthAvgLowLim = getMin(monthAvg);
				monthPastAvgLowLim = getMin(monthPastAvg);
				yearAvgLowLim = getMin(yearAvg);
				yearPastAvgLowLim = getMin(yearPastAvg);
				if (lowLim != null) {
					if (lowLim.r < hourMaxLowLim) hourMaxLowLim = lowLim.r;
					if (lowLim.r < hourMinLowLim) hourMinLowLim = lowLim.r;
					if (lowLim.r < hourAvgLowLim) hourAvgLowLim = lowLim.r;
					if (lowLim.r < hourPastMaxLowLim) hourPastMaxLowLim = lowLim.r;
					if (lowLim.r < hourPastMinLowLim) hourPastMinLowLim = lowLim.r;
					if (lowLim.r < hourPastAvgLowLim) hourPastAvgLowLim = lowLim.r;
					if (lowLim.r < dayMaxLowLim) dayMaxLowLim = lowLim.r;
					if (lowLim.r < dayMinLowLim) dayMinLowLim = lowLim.r;
					if (lowLim.r < dayAvgLowLim) dayAvgLowLim = lowLim.r;
					if (lowLim.r < dayPastMaxLowLim) dayPastMaxLowLim = lowLim.r;
					if (lowLim.r < dayPastMinLowLim) dayPastMinLowLim = lowLim.r;
					if (lowLim.r < dayPastAvgLowLim) dayPastAvgLowLim = lowLim.r;
					if (lowLim.r < monthMaxLowLim) monthMaxLowLim = lowLim.r;
					if (lowLim.r < monthMinLowLim) monthMinLowLim = lowLim.r;
					if (lowLim.r < monthAvgLowLim) monthAvgLowLim = lowLim.r;
					if (lowLim.r < monthPastMaxLowLim) monthPastMaxLowLim = lowLim.r;
					if (lowLim.r < monthPastMinLowLim) monthPastMinLowLim = lowLim.r;
					if (lowLim.r < monthPastAvgLowLim) monthPastAvgLowLim = lowLim.r;
					if (lowLim.r < yearMaxLowLim) yearMaxLowLim = lowLim.r;
					if (lowLim.r < yearMinLowLim) yearMinLowLim = lowLim.r;
					if (lowLim.r < yearAvgLowLim) yearAvgLowLim = lowLim.r;
					if (lowLim.r < yearPastMaxLowLim) yearPastMaxLowLim = lowLim.r;
					if (lowLim.r < yearPastMinLowLim) yearPastMinLowLim = lowLim.r;
					if (lowLim.r < yearPastAvgLowLim) yearPastAvgLowLim = lowLim.r;
				}
			}

			// Each margin comes from the inherited getMargin over the chart's unpadded bound pair,
			// computed before either side is padded. Margins are applied only on sides with no
			// limit at all, so a side with a calculated limit keeps its bound without padding.
			double hourMaxMargin = getMargin(hourMaxLowLim, hourMaxUpLim);
			double hourMinMargin = getMargin(hourMinLowLim, hourMinUpLim);
			double hourAvgMargin = getMargin(hourAvgLowLim, hourAvgUpLim);
			double hourPastMaxMargin = getMargin(hourPastMaxLowLim, hourPastMaxUpLim);
			double hourPastMinMargin = getMargin(hourPastMinLowLim, hourPastMinUpLim);
			double hourPastAvgMargin = getMargin(hourPastAvgLowLim, hourPastAvgUpLim);
			double dayMaxMargin = getMargin(dayMaxLowLim, dayMaxUpLim);
			double dayMinMargin = getMargin(dayMinLowLim, dayMinUpLim);
			double dayAvgMargin = getMargin(dayAvgLowLim, dayAvgUpLim);
			double dayPastMaxMargin = getMargin(dayPastMaxLowLim, dayPastMaxUpLim);
			double dayPastMinMargin = getMargin(dayPastMinLowLim, dayPastMinUpLim);
			double dayPastAvgMargin = getMargin(dayPastAvgLowLim, dayPastAvgUpLim);
			double monthMaxMargin = getMargin(monthMaxLowLim, monthMaxUpLim);
			double monthMinMargin = getMargin(monthMinLowLim, monthMinUpLim);
			double monthAvgMargin = getMargin(monthAvgLowLim, monthAvgUpLim);
			double monthPastMaxMargin = getMargin(monthPastMaxLowLim, monthPastMaxUpLim);
			double monthPastMinMargin = getMargin(monthPastMinLowLim, monthPastMinUpLim);
			double monthPastAvgMargin = getMargin(monthPastAvgLowLim, monthPastAvgUpLim);
			double yearMaxMargin = getMargin(yearMaxLowLim, yearMaxUpLim);
			double yearMinMargin = getMargin(yearMinLowLim, yearMinUpLim);
			double yearAvgMargin = getMargin(yearAvgLowLim, yearAvgUpLim);
			double yearPastMaxMargin = getMargin(yearPastMaxLowLim, yearPastMaxUpLim);
			double yearPastMinMargin = getMargin(yearPastMinLowLim, yearPastMinUpLim);
			double yearPastAvgMargin = getMargin(yearPastAvgLowLim, yearPastAvgUpLim);

			// upLim is null only when no upper limit was configured or it failed to parse; a
			// calculated limit counts as present and gets no margin.
			if (upLim == null) { // if upper range is calculated
				hourMaxUpLim += hourMaxMargin;
				hourMinUpLim += hourMinMargin;
				hourAvgUpLim += hourAvgMargin;
				hourPastMaxUpLim += hourPastMaxMargin;
				hourPastMinUpLim += hourPastMinMargin;
				hourPastAvgUpLim += hourPastAvgMargin;
				dayMaxUpLim += dayMaxMargin;
				dayMinUpLim += dayMinMargin;
				dayAvgUpLim += dayAvgMargin;
				dayPastMaxUpLim += dayPastMaxMargin;
				dayPastMinUpLim += dayPastMinMargin;
				dayPastAvgUpLim += dayPastAvgMargin;
				monthMaxUpLim += monthMaxMargin;
				monthMinUpLim += monthMinMargin;
				monthAvgUpLim += monthAvgMargin;
				monthPastMaxUpLim += monthPastMaxMargin;
				monthPastMinUpLim += monthPastMinMargin;
				monthPastAvgUpLim += monthPastAvgMargin;
				yearMaxUpLim += yearMaxMargin;
				yearMinUpLim += yearMinMargin;
				yearAvgUpLim += yearAvgMargin;
				yearPastMaxUpLim += yearPastMaxMargin;
				yearPastMinUpLim += yearPastMinMargin;
				yearPastAvgUpLim += yearPastAvgMargin;
			}
			if (lowLim == null) { // if lower range is calculated
				hourMaxLowLim -= hourMaxMargin;
				hourMinLowLim -= hourMinMargin;
				hourAvgLowLim -= hourAvgMargin;
				hourPastMaxLowLim -= hourPastMaxMargin;
				hourPastMinLowLim -= hourPastMinMargin;
				hourPastAvgLowLim -= hourPastAvgMargin;
				dayMaxLowLim -= dayMaxMargin;
				dayMinLowLim -= dayMinMargin;
				dayAvgLowLim -= dayAvgMargin;
				dayPastMaxLowLim -= dayPastMaxMargin;
				dayPastMinLowLim -= dayPastMinMargin;
				dayPastAvgLowLim -= dayPastAvgMargin;
				monthMaxLowLim -= monthMaxMargin;
				monthMinLowLim -= monthMinMargin;
				monthAvgLowLim -= monthAvgMargin;
				monthPastMaxLowLim -= monthPastMaxMargin;
				monthPastMinLowLim -= monthPastMinMargin;
				monthPastAvgLowLim -= monthPastAvgMargin;
				yearMaxLowLim -= yearMaxMargin;
				yearMinLowLim -= yearMinMargin;
				yearAvgLowLim -= yearAvgMargin;
				yearPastMaxLowLim -= yearPastMaxMargin;
				yearPastMinLowLim -= yearPastMinMargin;
				yearPastAvgLowLim -= yearPastAvgMargin;
			}

			// The origin only widens bounds on sides without any limit, after margins are added,
			// so a bound already beyond the origin is left unchanged.
			if (origin != null) { // if there is an origin, extend the calculated ranges to include it
				if (upLim == null) {
					if (origin > hourMaxUpLim) hourMaxUpLim = origin;
					if (origin > hourMinUpLim) hourMinUpLim = origin;
					if (origin > hourAvgUpLim) hourAvgUpLim = origin;
					if (origin > hourPastMaxUpLim) hourPastMaxUpLim = origin;
					if (origin > hourPastMinUpLim) hourPastMinUpLim = origin;
					if (origin > hourPastAvgUpLim) hourPastAvgUpLim = origin;
					if (origin > dayMaxUpLim) dayMaxUpLim = origin;
					if (origin > dayMinUpLim) dayMinUpLim = origin;
					if (origin > dayAvgUpLim) dayAvgUpLim = origin;
					if (origin > dayPastMaxUpLim) dayPastMaxUpLim = origin;
					if (origin > dayPastMinUpLim) dayPastMinUpLim = origin;
					if (origin > dayPastAvgUpLim) dayPastAvgUpLim = origin;
					if (origin > monthMaxUpLim) monthMaxUpLim = origin;
					if (origin > monthMinUpLim) monthMinUpLim = origin;
					if (origin > monthAvgUpLim) monthAvgUpLim = origin;
					if (origin > monthPastMaxUpLim) monthPastMaxUpLim = origin;
					if (origin > monthPastMinUpLim) monthPastMinUpLim = origin;
					if (origin > monthPastAvgUpLim) monthPastAvgUpLim = origin;
					if (origin > yearMaxUpLim) yearMaxUpLim = origin;
					if (origin > yearMinUpLim) yearMinUpLim = origin;
					if (origin > yearAvgUpLim) yearAvgUpLim = origin;
					if (origin > yearPastMaxUpLim) yearPastMaxUpLim = origin;
					if (origin > yearPastMinUpLim) yearPastMinUpLim = origin;
					if (origin > yearPastAvgUpLim) yearPastAvgUpLim = origin;
				}
				if (lowLim == null) {
					if (origin < hourMaxLowLim) hourMaxLowLim = origin;
					if (origin < hourMinLowLim) hourMinLowLim = origin;
					if (origin < hourAvgLowLim) hourAvgLowLim = origin;
					if (origin < hourPastMaxLowLim) hourPastMaxLowLim = origin;
					if (origin < hourPastMinLowLim) hourPastMinLowLim = origin;
					if (origin < hourPastAvgLowLim) hourPastAvgLowLim = origin;
					if (origin < dayMaxLowLim) dayMaxLowLim = origin;
					if (origin < dayMinLowLim) dayMinLowLim = origin;
					if (origin < dayAvgLowLim) dayAvgLowLim = origin;
					if (origin < dayPastMaxLowLim) dayPastMaxLowLim = origin;
					if (origin < dayPastMinLowLim) dayPastMinLowLim = origin;
					if (origin < dayPastAvgLowLim) dayPastAvgLowLim = origin;
					if (origin < monthMaxLowLim) monthMaxLowLim = origin;
					if (origin < monthMinLowLim) monthMinLowLim = origin;
					if (origin < monthAvgLowLim) monthAvgLowLim = origin;
					if (origin < monthPastMaxLowLim) monthPastMaxLowLim = origin;
					if (origin < monthPastMinLowLim) monthPastMinLowLim = origin;
					if (origin < monthPastAvgLowLim) monthPastAvgLowLim = origin;
					if (origin < yearMaxLowLim) yearMaxLowLim = origin;
					if (origin < yearMinLowLim) yearMinLowLim = origin;
					if (origin < yearAvgLowLim) yearAvgLowLim = origin;
					if (origin < yearPastMaxLowLim) yearPastMaxLowLim = origin;
					if (origin < yearPastMinLowLim) yearPastMinLowLim = origin;
					if (origin < yearPastAvgLowLim) yearPastAvgLowLim = origin;
				}
			}

			// Creates the final JSON
			StringBuffer jsonBuffer = new StringBuffer("{\"type\":\"range\",\"origin\":\""+origin+"\",");
			// Each period holds max, min and avg objects, and each of those holds a present and a
			// past part with a values string plus formatted total, rangemin and rangemax strings.
			jsonBuffer.append("\"hour\":{");
				jsonBuffer.append("\"max\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					// Every slot but the last emits its comma even when empty, so the hour strings
					// always hold 60 positional fields with blanks where no rows fell.
					for (int i = 0; i < hourMax.length; i++) {
						if (hourMax[i] != null) jsonBuffer.append(valuesFormat.format(hourMax[i])); 
						if (i < hourMax.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+hourMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(hourMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(hourMaxUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < hourPastMax.length; i++) {
						if (hourPastMax[i] != null) jsonBuffer.append(valuesFormat.format(hourPastMax[i])); 
						if (i < hourPastMax.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+hourPastMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(hourPastMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(hourPastMaxUpLim)+"\"}},");
				jsonBuffer.append("\"min\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < hourMin.length; i++) {
						if (hourMin[i] != null) jsonBuffer.append(valuesFormat.format(hourMin[i])); 
						if (i < hourMin.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+hourMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(hourMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(hourMinUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < hourPastMin.length; i++) {
						if (hourPastMin[i] != null) jsonBuffer.append(valuesFormat.format(hourPastMin[i])); 
						if (i < hourPastMin.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+hourPastMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(hourPastMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(hourPastMinUpLim)+"\"}},");
				jsonBuffer.append("\"avg\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < hourAvg.length; i++) {
						if (hourAvg[i] != null) jsonBuffer.append(valuesFormat.format(hourAvg[i])); 
						if (i < hourAvg.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+hourAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(hourAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(hourAvgUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < hourPastAvg.length; i++) {
						if (hourPastAvg[i] != null) jsonBuffer.append(valuesFormat.format(hourPastAvg[i])); 
						if (i < hourPastAvg.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+hourPastAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(hourPastAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(hourPastAvgUpLim)+"\"}}");
			
			jsonBuffer.append("},");
			jsonBuffer.append("\"day\":{");
				jsonBuffer.append("\"max\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					// Day values come from the regrouped arrays, so their field count follows
					// hourInterval, while the day totals were computed from the 24 hourly slots.
					for (int i = 0; i < dayMax_adjusted.length; i++) {
						if (dayMax_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(dayMax_adjusted[i])); 
						if (i < dayMax_adjusted.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+dayMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(dayMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(dayMaxUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < dayPastMax_adjusted.length; i++) {
						if (dayPastMax_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(dayPastMax_adjusted[i])); 
						if (i < dayPastMax_adjusted.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+dayPastMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(dayPastMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(dayPastMaxUpLim)+"\"}},");
				jsonBuffer.append("\"min\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < dayMin_adjusted.length; i++) {
						if (dayMin_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(dayMin_adjusted[i])); 
						if (i < dayMin_adjusted.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+dayMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(dayMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(dayMinUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < dayPastMin_adjusted.length; i++) {
						if (dayPastMin_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(dayPastMin_adjusted[i])); 
						if (i < dayPastMin_adjusted.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+dayPastMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(dayPastMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(dayPastMinUpLim)+"\"}},");
				jsonBuffer.append("\"avg\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < dayAvg_adjusted.length; i++) {
						if (dayAvg_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(dayAvg_adjusted[i])); 
						if (i < dayAvg_adjusted.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+dayAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(dayAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(dayAvgUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < dayPastAvg_adjusted.length; i++) {
						if (dayPastAvg_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(dayPastAvg_adjusted[i])); 
						if (i < dayPastAvg_adjusted.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+dayPastAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(dayPastAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(dayPastAvgUpLim)+"\"}}");
			jsonBuffer.append("},");
			jsonBuffer.append("\"month\":{");
				jsonBuffer.append("\"max\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					// Month strings always hold 31 fields whatever the month's length; days with
					// no rows stay blank.
					for (int i = 0; i < monthMax.length; i++) {
						if (monthMax[i] != null) jsonBuffer.append(valuesFormat.format(monthMax[i])); 
						if (i < monthMax.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+monthMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(monthMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(monthMaxUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < monthPastMax.length; i++) {
						if (monthPastMax[i] != null) jsonBuffer.append(valuesFormat.format(monthPastMax[i])); 
						if (i < monthPastMax.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+monthPastMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(monthPastMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(monthPastMaxUpLim)+"\"}},");
				jsonBuffer.append("\"min\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < monthMin.length; i++) {
						if (monthMin[i] != null) jsonBuffer.append(valuesFormat.format(monthMin[i])); 
						if (i < monthMin.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+monthMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(monthMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(monthMinUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < monthPastMin.length; i++) {
						if (monthPastMin[i] != null) jsonBuffer.append(valuesFormat.format(monthPastMin[i])); 
						if (i < monthPastMin.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+monthPastMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(monthPastMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(monthPastMinUpLim)+"\"}},");
				jsonBuffer.append("\"avg\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < monthAvg.length; i++) {
						if (monthAvg[i] != null) jsonBuffer.append(valuesFormat.format(monthAvg[i])); 
						if (i < monthAvg.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+monthAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(monthAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(monthAvgUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < monthPastAvg.length; i++) {
						if (monthPastAvg[i] != null) jsonBuffer.append(valuesFormat.format(monthPastAvg[i])); 
						if (i < monthPastAvg.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+monthPastAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(monthPastAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(monthPastAvgUpLim)+"\"}}");
			jsonBuffer.append("},");
			jsonBuffer.append("\"year\":{");
				jsonBuffer.append("\"max\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					// Twelve fields, one per 0-based month index.
					for (int i = 0; i < yearMax.length; i++) {
						if (yearMax[i] != null) jsonBuffer.append(valuesFormat.format(yearMax[i])); 
						if (i < yearMax.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+yearMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(yearMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(yearMaxUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < yearPastMax.length; i++) {
						if (yearPastMax[i] != null) jsonBuffer.append(valuesFormat.format(yearPastMax[i])); 
						if (i < yearPastMax.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+yearPastMaxTotalStr+"\",\"rangemin\":\""+valuesFormat.format(yearPastMaxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(yearPastMaxUpLim)+"\"}},");
				jsonBuffer.append("\"min\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < yearMin.length; i++) {
						if (yearMin[i] != null) jsonBuffer.append(valuesFormat.format(yearMin[i])); 
						if (i < yearMin.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+yearMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(yearMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(yearMinUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < yearPastMin.length; i++) {
						if (yearPastMin[i] != null) jsonBuffer.append(valuesFormat.format(yearPastMin[i])); 
						if (i < yearPastMin.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+yearPastMinTotalStr+"\",\"rangemin\":\""+valuesFormat.format(yearPastMinLowLim)+"\",\"rangemax\":\""+valuesFormat.format(yearPastMinUpLim)+"\"}},");
				jsonBuffer.append("\"avg\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i = 0; i < yearAvg.length; i++) {
						if (yearAvg[i] != null) jsonBuffer.append(valuesFormat.format(yearAvg[i])); 
						if (i < yearAvg.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+yearAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(yearAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(yearAvgUpLim)+"\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i = 0; i < yearPastAvg.length; i++) {
						if (yearPastAvg[i] != null) jsonBuffer.append(valuesFormat.format(yearPastAvg[i])); 
						if (i < yearPastAvg.length-1) jsonBuffer.append(","); 
					}
					jsonBuffer.append("\",\"total\":\""+yearPastAvgTotalStr+"\",\"rangemin\":\""+valuesFormat.format(yearPastAvgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(yearPastAvgUpLim)+"\"}}");
			// Closes the year object and then the outer object.
			jsonBuffer.append("}}");

			return jsonBuffer;
		} else {
			return null;
		}
	}
	
	/**
	 * Merges one row into month slot m of the previous year: min and max widen, and the average
	 * becomes a count-weighted mean, with the first row taken as it is. The count array carries
	 * the running sample count so later merges weigh correctly; the other addTo methods follow the
	 * same steps on their own arrays.
	 */
	private void addToPastYear(int m, double vmin, double vmax, double vavg, int vcount, int[] yearPastAvgCount) {
		yearPastMin[m] = yearPastMin[m] == null ? vmin : Math.min(yearPastMin[m], vmin); 
		yearPastMax[m] = yearPastMax[m] == null ? vmax : Math.max(yearPastMax[m], vmax); 
		if (yearPastAvg[m] == null) { // first value
			yearPastAvg[m] = vavg;
		} else {
			yearPastAvg[m] = (yearPastAvg[m] * (double) yearPastAvgCount[m] + vavg * (double) vcount) / ((double) yearPastAvgCount[m] + (double) vcount);
		}
		yearPastAvgCount[m] += vcount;
	}

	/**
	 * Current-year month slot m, 0-based from the row's month digits.
	 */
	private void addToYear(int m, double vmin, double vmax, double vavg, int vcount, int[] yearAvgCount) {
		yearMin[m] = yearMin[m] == null ? vmin : Math.min(yearMin[m], vmin); 
		yearMax[m] = yearMax[m] == null ? vmax : Math.max(yearMax[m], vmax); 
		if (yearAvg[m] == null) { // first value
			yearAvg[m] = vavg;
		} else {
			yearAvg[m] = (yearAvg[m] * (double) yearAvgCount[m] + vavg * (double) vcount) / ((double) yearAvgCount[m] + (double) vcount);
		}
		yearAvgCount[m] += vcount;
	}
	
	/**
	 * Previous-month day slot d, 0-based from the row's day digits.
	 */
	private void addToPastMonth(int d, double vmin, double vmax, double vavg, int vcount, int[] monthPastAvgCount) {
		monthPastMin[d] = monthPastMin[d] == null ? vmin : Math.min(monthPastMin[d], vmin); 
		monthPastMax[d] = monthPastMax[d] == null ? vmax : Math.max(monthPastMax[d], vmax); 
		if (monthPastAvg[d] == null) { // first value
			monthPastAvg[d] = vavg;
		} else {
			monthPastAvg[d] = (monthPastAvg[d] * (double) monthPastAvgCount[d] + vavg * (double) vcount) / ((double) monthPastAvgCount[d] + (double) vcount);
		}
		monthPastAvgCount[d] += vcount;
	}

	/**
	 * Current-month day slot d; all 31 slots exist, so any valid day digit fits.
	 */
	private void addToMonth(int d, double vmin, double vmax, double vavg, int vcount, int[] monthAvgCount) {
		monthMin[d] = monthMin[d] == null ? vmin : Math.min(monthMin[d], vmin); 
		monthMax[d] = monthMax[d] == null ? vmax : Math.max(monthMax[d], vmax); 
		if (monthAvg[d] == null) { // first value
			monthAvg[d] = vavg;
		} else {
			monthAvg[d] = (monthAvg[d] * (double) monthAvgCount[d] + vavg * (double) vcount) / ((double) monthAvgCount[d] + (double) vcount);
		}
		monthAvgCount[d] += vcount;
	}

	/**
	 * Yesterday's hour slot h, in 0 to 23.
	 */
	private void addToPastDay(int h, double vmin, double vmax, double vavg, int vcount, int[] dayPastAvgCount) {
		dayPastMin[h] = dayPastMin[h] == null ? vmin : Math.min(dayPastMin[h], vmin); 
		dayPastMax[h] = dayPastMax[h] == null ? vmax : Math.max(dayPastMax[h], vmax); 
		if (dayPastAvg[h] == null) { // first value
			dayPastAvg[h] = vavg;
		} else {
			dayPastAvg[h] = (dayPastAvg[h] * (double) dayPastAvgCount[h] + vavg * (double) vcount) / ((double) dayPastAvgCount[h] + (double) vcount);
		}
		dayPastAvgCount[h] += vcount;
	}

	/**
	 * Today's hour slot h, in 0 to 23.
	 */
	private void addToDay(int h, double vmin, double vmax, double vavg, int vcount, int[] dayAvgCount) {
		dayMin[h] = dayMin[h] == null ? vmin : Math.min(dayMin[h], vmin); 
		dayMax[h] = dayMax[h] == null ? vmax : Math.max(dayMax[h], vmax); 
		if (dayAvg[h] == null) { // first value
			dayAvg[h] = vavg;
		} else {
			dayAvg[h] = (dayAvg[h] * (double) dayAvgCount[h] + vavg * (double) vcount) / ((double) dayAvgCount[h] + (double) vcount);
		}
		dayAvgCount[h] += vcount;
	}

	/**
	 * Previous hour's minute slot, in 0 to 59 from the row's minute digits.
	 */
	private void addToPastHour(int min, double vmin, double vmax, double vavg, int vcount, int[] hourPastAvgCount) {
		hourPastMin[min] = hourPastMin[min] == null ? vmin : Math.min(hourPastMin[min], vmin); 
		hourPastMax[min] = hourPastMax[min] == null ? vmax : Math.max(hourPastMax[min], vmax); 
		if (hourPastAvg[min] == null) { // first value
			hourPastAvg[min] = vavg;
		} else {
			hourPastAvg[min] = (hourPastAvg[min] * (double) hourPastAvgCount[min] + vavg * (double) vcount) / ((double) hourPastAvgCount[min] + (double) vcount);
		}
		hourPastAvgCount[min] += vcount;
	}

	/**
	 * Current hour's minute slot. A slot at average 10 over 3 samples plus a row at 2 over 1 gives
	 * (10*3 + 2*1) / 4 = 8 and a count of 4.
	 */
	private void addToHour(int min, double vmin, double vmax, double vavg, int vcount, int[] hourAvgCount) {
		hourMin[min] = hourMin[min] == null ? vmin : Math.min(hourMin[min], vmin); 
		hourMax[min] = hourMax[min] == null ? vmax : Math.max(hourMax[min], vmax); 
		if (hourAvg[min] == null) { // first value
			hourAvg[min] = vavg;
		} else {
			hourAvg[min] = (hourAvg[min] * (double) hourAvgCount[min] + vavg * (double) vcount) / ((double) hourAvgCount[min] + (double) vcount);
		}
		hourAvgCount[min] += vcount;
	}
	
	/**
	 * Gets the data prepared to be plotted in a browser
	 * @param valuesFormat The format to write values in the JSON
	 * @param from The database timestamp of the start of the period
	 * @param to The database timestamp of the end of the period
	 * @param resolution The resolution used to place each entry in the chart
	 * @param values The number of points in the chart
	 * @return The data ready for plotting in JSON format<br>
	 *         The JSON is in the form:<br>
	 *         <b>{"type":"range","origin":"origin",
	 *         "browser":{"max":{"data":{"values":"25.3,25.6","total":"25.6","rangemin":"0","rangemax":"50"}},
	 *         "min":{"data":{"values":"24.5,24.2","total":"24.2","rangemin":"0","rangemax":"50"}},
	 *         "avg":{"data":{"values":"24.7,24.8","total":"24.7","rangemin":"0","rangemax":"50"}}}}</b><br> 
	 */
	protected StringBuffer getBrowserData(DecimalFormat valuesFormat, long from, long to, int resolution, int values) throws SQLException {
	    // Unlike computeCharts, this fills only local buckets and leaves the chart fields
	    // untouched.
	    ResultSet rs; 
		
		// One bucket per requested point, each filled with the min, max and count-weighted average
		// of the rows mapped to it.
		Double[] max = new Double[values];
		Double[] min = new Double[values];
		Double[] avg = new Double[values];

		int[] avgCount = new int[values];
	    
		// The shared statement's lock covers both executing the query and reading its rows.
		synchronized (SELECT_STMT) {
			SELECT_STMT.setString(1, id);
			SELECT_STMT.setLong(2, from);
			SELECT_STMT.setLong(3, to);
			rs = SELECT_STMT.executeQuery();
	    
		// convert data in ResultSet into charts data
	    while (rs.next()) {
	    	long ts = rs.getLong(1);
	    	double vmin = rs.getDouble(2);
	    	double vmax = rs.getDouble(3);
	    	double vavg = rs.getDouble(4);
	    	int vcount = rs.getInt(5);
	    	// m and d stay 1-based here and are shifted inside the index formulas; y is the
	    	// four-digit year.
	    	int y = (int) (ts / 10000000000L);
	    	int m = (int) (ts % 10000000000L / 100000000);
	    	int d = (int) (ts % 100000000 / 1000000);
	    	int h = (int) (ts % 1000000 / 10000);
	    	int mi = (int) (ts % 10000 / 100);
	    	int i;
	    	// chart index depends on the resolution: 0 years, 1 months, 2 days, 3 hours, otherwise minutes
	    	switch (resolution) {
	    	// Up to 10 points gives one per year, counted from the year of from. More points give
	    	// one per month, (y - fromYear) * 12 + m - 1, so a row in month 3 of the following
	    	// year lands at 14.
	    	case 0 :
	    		if (values <= 10) {
	    			i = (int) (y - from / 10000000000L);
	    		} else {
	    			i = (int) ((y - from / 10000000000L) * 12 + m - 1);
	    		}
	    		break;
	    	// Up to 12 points uses the month. More points use a 31-slot grid per month, (m - 1) *
	    	// 31 + d - 1, which needs 372 points to span a year. The year is not part of the
	    	// index, so rows from different years with the same month share a slot.
	    	case 1 :
	    		if (values <= 12) {
	    			i = m - 1;
	    		} else {
	    			i = (m - 1) * 31 + d - 1;
	    		}
	    		break;
	    	// Up to 31 points uses the day; more points use (d - 1) * 24 + h, with month and year
	    	// left out.
	    	case 2 :
	    		if (values <= 31) {
	    			i = d - 1;
	    		} else {
	    			i = (d - 1) * 24 + h;
	    		}
	    		break;
	    	// Up to 60 points uses the hour of day; more points use h * 60 + mi.
	    	case 3 :
	    		if (values <= 60) {
	    			i = h;
	    		} else {
	    			i = h * 60 + mi;
	    		}
	    		break;
	    	// Any other resolution indexes by minute alone.
	    	default :
	    		i = mi;
	    		break;
	    	}
			// An index at or beyond values throws ArrayIndexOutOfBoundsException, so from, to,
			// resolution and values must agree.
			min[i] = min[i] == null ? vmin : Math.min(min[i], vmin); 
			max[i] = max[i] == null ? vmax : Math.max(max[i], vmax); 
			if (avg[i] == null) { // first value
				avg[i] = vavg;
			} else {
				avg[i] = (avg[i] * (double) avgCount[i] + vavg * (double) vcount) / ((double) avgCount[i] + (double) vcount);
			}
			avgCount[i] += vcount;
	    }
	    rs.close();
		}

	    // Computes the main chart variables
		double minTotal = getMin(min);
		double maxTotal = getMax(max);
		double avgTotal = getAvg(avg, avgCount);

		// Bounds follow the same rules as computeCharts for a single period: fixed limits pin
		// them, calculated limits only widen them, and margins and origin apply only to sides with
		// no limit.
		double minUpLim;
		double maxUpLim;
		double avgUpLim;
		double minLowLim;
		double maxLowLim;
		double avgLowLim;
		
		if (upLim != null && upLim.fixed) {
			minUpLim = upLim.r;
			maxUpLim = upLim.r;
			avgUpLim = upLim.r;
		} else {
			minUpLim = getMax(min);
			maxUpLim = maxTotal;
			avgUpLim = getMax(avg);
			// A calculated upper limit lifts the bound of all three charts when it lies above the
			// data.
			if (upLim != null) {
				if (upLim.r > minUpLim) minUpLim = upLim.r;
				if (upLim.r > maxUpLim) maxUpLim = upLim.r;
				if (upLim.r > avgUpLim) avgUpLim = upLim.r;
			}
		}
		if (lowLim != null && lowLim.fixed) {
			minLowLim = lowLim.r;
			maxLowLim = lowLim.r;
			avgLowLim = lowLim.r;
		} else {
			minLowLim = minTotal;
			maxLowLim = getMin(max);
			avgLowLim = getMin(avg);
			if (lowLim != null) {
				if (lowLim.r < minLowLim) minLowLim = lowLim.r;
				if (lowLim.r < maxLowLim) maxLowLim = lowLim.r;
				if (lowLim.r < avgLowLim) avgLowLim = lowLim.r;
			}
		}
		
		// Margins are taken before either side is padded, so both sides are padded by the same
		// unpadded span.
		double minMargin = getMargin(minLowLim, minUpLim);
		double maxMargin = getMargin(maxLowLim, maxUpLim);
		double avgMargin = getMargin(avgLowLim, avgUpLim);
		
		if (upLim == null) {
			minUpLim += minMargin;
			maxUpLim += maxMargin;
			avgUpLim += avgMargin;
		}
		if (lowLim == null) {
			minLowLim -= minMargin;
			maxLowLim -= maxMargin;
			avgLowLim -= avgMargin;
		}
		if (origin != null) {
			if (upLim == null) {
				if (origin > minUpLim) minUpLim = origin;
				if (origin > maxUpLim) maxUpLim = origin;
				if (origin > avgUpLim) avgUpLim = origin;
			}
			if (lowLim == null) {
				if (origin < minLowLim) minLowLim = origin;
				if (origin < maxLowLim) maxLowLim = origin;
				if (origin < avgLowLim) avgLowLim = origin;
			}
		}
		// Creates the final JSON
		StringBuffer jsonBuffer = new StringBuffer("{\"type\":\"range\",\"origin\":\""+origin+"\",");
		// Values strings are positional with blank fields for points without rows, and the keys
		// come in the order max, min, avg.
		jsonBuffer.append("\"browser\":{");
			jsonBuffer.append("\"max\":{");
				jsonBuffer.append("\"data\":{\"values\":\"");
				for (int i = 0; i < max.length; i++) {
					if (max[i] != null) jsonBuffer.append(valuesFormat.format(max[i])); 
					if (i < max.length-1) jsonBuffer.append(","); 
				}
				jsonBuffer.append("\",\"total\":\""+valuesFormat.format(maxTotal)+"\",\"rangemin\":\""+valuesFormat.format(maxLowLim)+"\",\"rangemax\":\""+valuesFormat.format(maxUpLim)+"\"}},");
			jsonBuffer.append("\"min\":{");
				jsonBuffer.append("\"data\":{\"values\":\"");
				for (int i = 0; i < min.length; i++) {
					if (min[i] != null) jsonBuffer.append(valuesFormat.format(min[i])); 
					if (i < min.length-1) jsonBuffer.append(","); 
				}
				jsonBuffer.append("\",\"total\":\""+valuesFormat.format(minTotal)+"\",\"rangemin\":\""+valuesFormat.format(minLowLim)+"\",\"rangemax\":\""+valuesFormat.format(minUpLim)+"\"}},");
			jsonBuffer.append("\"avg\":{");
				jsonBuffer.append("\"data\":{\"values\":\"");
				for (int i = 0; i < avg.length; i++) {
					if (avg[i] != null) jsonBuffer.append(valuesFormat.format(avg[i]));
					if (i < avg.length-1) jsonBuffer.append(","); 
				}
				jsonBuffer.append("\",\"total\":\""+valuesFormat.format(avgTotal)+"\",\"rangemin\":\""+valuesFormat.format(avgLowLim)+"\",\"rangemax\":\""+valuesFormat.format(avgUpLim)+"\"}}}}");

		return jsonBuffer;
	}

	/**
	 * Removes every row of this id in one statement; the in-memory chart arrays keep their
	 * contents until the next computeCharts. Errors are logged and not rethrown.
	 */
	protected void clear() {
		try {
			PreparedStatement delete_stmt = dbConnection.prepareStatement("delete from dl_range where id = ?");
			delete_stmt.setString(1, id);
			delete_stmt.executeUpdate();
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error deleting data: "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Gets the charts of the current day
	 * @return A vector with the chart's max, min and average values
	 */
	protected Vector<Double[]> getDayCharts() { 
		// Returns the arrays from the latest computeCharts in the order max, min, avg, matching
		// getChartsNames. These are the 24 hourly slots, not the regrouped bars, and they are
		// shared with this object rather than copied.
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(dayMax);
		charts.add(dayMin);
		charts.add(dayAvg);
		return charts;
	}

	/**
	 * Gets the charts of the previous day
	 * @return A vector with the chart's max, min and average values
	 */
	protected Vector<Double[]> getDayPastCharts() { 
		// Yesterday's hourly arrays in the same order; they are refreshed only when computeCharts
		// runs again.
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(dayPastMax);
		charts.add(dayPastMin);
		charts.add(dayPastAvg);
		return charts;
	}
	
	/**
	 * Gets the charts of the current month
	 * @return A vector with the chart's max, min and average values
	 */
	protected Vector<Double[]> getMonthCharts() { 
		// The 31 day slots of the current month; days with no rows stay null.
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(monthMax);
		charts.add(monthMin);
		charts.add(monthAvg);
		return charts;
	}
	
	/**
	 * Gets the charts of the previous month
	 * @return A vector with the chart's max, min and average values
	 */
	protected Vector<Double[]> getMonthPastCharts() { 
		// The 31 day slots of the previous month, in the same max, min, avg order.
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(monthPastMax);
		charts.add(monthPastMin);
		charts.add(monthPastAvg);
		return charts;
	}
	
	/**
	 * Gets the charts of the current year
	 * @return A vector with the chart's max, min and average values
	 */
	protected Vector<Double[]> getYearCharts() { 
		// The 12 month slots of the current year, indexed by 0-based month.
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(yearMax);
		charts.add(yearMin);
		charts.add(yearAvg);
		return charts;
	}
	
	/**
	 * Gets the charts of the previous year
	 * @return A vector with the chart's max, min and average values
	 */
	protected Vector<Double[]> getYearPastCharts() { 
		// The 12 month slots of the previous year, in the same order.
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(yearPastMax);
		charts.add(yearPastMin);
		charts.add(yearPastAvg);
		return charts;
	}
	
	protected Vector<String> getChartsNames() {
		// Names line up index by index with the arrays in the vectors returned by the get*Charts
		// methods.
		Vector<String> names = new Vector<String>();
		names.add(id+".max");
		names.add(id+".min");
		names.add(id+".avg");
		return names;
	}
	
}
