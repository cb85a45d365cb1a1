/*
 * Records a metered counter as per-timestamp deltas in the dl_counter table. When dataloggers.ini
 * holds slot rules for this id, each delta is also priced by a time-of-use slot rule. The
 * constructor loads the slot file, may move older chart variables into the table, and then
 * publishes variables. update() turns each reading into a delta row and starts consolidation,
 * whose hour, day and month passes fold fine rows into coarser timestamps and lock their cost.
 * computeCharts() and getBrowserData() read rows back, bucket them by the yyyyMMddHHmmss digits of
 * ts, and add cost charts per slot when rules exist.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A row carries id, ts, delta, cost and a locked flag. A locked row's stored cost is used as is,
 * while an unlocked row's cost is recomputed for charts from its delta and the rate of the slot
 * matching its own timestamp.
 */
class CounterDataLogger extends DataLogger {

	/**
	 * The statements are static and shared by every instance, so their parameters are set and
	 * executed inside synchronized blocks on the statement. INSERT_STMT is used only while the
	 * UPDATE_STMT lock is held.
	 */
	protected static PreparedStatement INSERT_STMT;
	/**
	 * Parameters are delta, cost, id and ts, in the order dbWriteDeltaAndCost binds them.
	 */
	protected static PreparedStatement UPDATE_STMT;
	/**
	 * Takes id, lower ts and upper ts, and yields ts, delta, cost and locked as columns 1 to 4.
	 */
	protected static PreparedStatement SELECT_STMT;
	/**
	 * Takes id and then the timestamp bound below which rows are removed.
	 */
	protected static PreparedStatement DELETE_BEFORE_STMT;
	protected static PreparedStatement CONSOLIDATE_UPDATE_DELTA_STMT;
	protected static PreparedStatement CONSOLIDATE_UPDATE_COST_STMT;
	protected static PreparedStatement CONSOLIDATE_INSERT_STMT;
	protected static PreparedStatement CONSOLIDATE_DELETE_STMT;

	/**
	 * The name is relative, so it resolves against the working directory. It is read at
	 * construction and rewritten when move lines are applied.
	 */
	private static final String SLOTS_FILE_NAME = "dataloggers.ini";

	/**
	 * Value at which the counter wraps. When it is positive, a negative delta has this amount
	 * added; with 0, any drop in the reading is discarded.
	 */
	private final double upperLimit;
	/**
	 * Largest delta accepted after wrap correction. Bigger jumps are not stored, but they still
	 * become the new baseline.
	 */
	private final double maxDelta;
	/**
	 * True only when slot rules exist and separate charts were requested. Each slot id then gets
	 * its own cost chart instead of one combined "Cost" chart.
	 */
	private final boolean separateCharts;
	/**
	 * When set, the slot cost charts share the largest present-period maximum, so their ranges
	 * line up.
	 */
	private final boolean slotAlign;
	/**
	 * Optional path pattern for the CSV rate log, in which %Y, %M and %D are replaced. Null turns
	 * the log off.
	 */
	private final String ratesLogFile;
	/**
	 * Rules are kept in file order, and the first match prices a reading. Null means the logger
	 * tracks deltas only and builds no cost charts.
	 */
	private Vector<SlotRule> slotRules;
	/**
	 * Filled from "<id>.slot.label.<n>=" lines and keyed by slot number. It is read only for
	 * labels of separate charts.
	 */
	private HashMap<Integer,String> slotLabels = new HashMap<Integer,String>();
	/**
	 * Lowercased source id to target id, taken from "move:" lines. It stays null when the slot
	 * file does not exist.
	 */
	private HashMap<String,String> moves = null;
	/**
	 * Chart buckets rebuilt by every computeCharts call. Hour arrays are indexed by minute, day
	 * arrays by hour, month arrays by day-1 and year arrays by month-1. A null entry means no row
	 * fell in that bucket.
	 */
	private Double[] hour;
	private Double[] hourPast;
	private Double[] day;
	private Double[] dayPast;
	private Double[] month;
	private Double[] monthPast;
	private Double[] year;
	private Double[] yearPast;
	/**
	 * Keyed by slot number in rule order, or by the single key 0 when costs are combined. It is
	 * rebuilt by computeCharts and read by the get*Charts methods.
	 */
	private LinkedHashMap<Integer,SlotCharts> slotCharts;

	protected CounterDataLogger(
			String id, int decimals, int hourInterval, int hourConsolidationFactor, int resolution, 
			boolean varSet, double upperLimit, double maxDelta,
			boolean separateCharts, boolean slotAlign, String ratesLogFile) throws Exception {
		super(id, decimals, hourInterval, resolution, varSet);
		// The factor is not passed to super, so it is set here. hourConsolidateDataBefore divides
		// 60 by it.
		this.hourConsolidationFactor = hourConsolidationFactor;
		this.upperLimit = upperLimit;
		this.maxDelta = maxDelta;
		this.slotAlign = slotAlign;
		this.ratesLogFile = ratesLogFile;

		// This must come before separateCharts is fixed and before convertData, because both read
		// slotRules and moves.
		loadSlotsFile();

		// Without rules there are no slots, so separate charts are forced off whatever was
		// requested.
		this.separateCharts = slotRules != null && separateCharts;

		// lookForOldVars decides whether chart values kept in older SystemState variables are
		// migrated into the table.
		if (lookForOldVars) convertData();

		setVariables(System.currentTimeMillis());
	}

	/**
	 * An aggregate query always returns one row. When the id has no rows, the SQL NULL reads back
	 * through getLong as 0, so the result is "0" rather than null.
	 */
	@Override
	protected String getFirstDBEntryDate() throws SQLException {
		PreparedStatement stmt = dbConnection.prepareStatement(
				"select min(ts) from dl_counter where id = ?");
		stmt.setString(1, id);
		ResultSet rs = stmt.executeQuery();
		String ret = null;
		if (rs.next()) ret = Long.toString(rs.getLong(1));
		rs.close();
		return ret;
	}

	/**
	 * As with the first date, an id with no rows makes max(ts) NULL, which getLong returns as 0.
	 */
	@Override
	protected long getLastDBEntryDate() throws SQLException {
		PreparedStatement stmt = dbConnection.prepareStatement(
				"select max(ts) from dl_counter where id = ?");
		stmt.setString(1, id);
		ResultSet rs = stmt.executeQuery();
		long ret = 0;
		if (rs.next()) ret = rs.getLong(1);
		rs.close();
		return ret;
	}

	/**
	 * Moves chart values from older SystemState variables into dl_counter rows; loadVarData
	 * deletes each variable as it reads it. Hourly arrays for today and yesterday keep their
	 * hours. Month and year arrays fill only the days and months that finer arrays do not cover,
	 * each dated at 00:00 of its day or of the 1st of its month. With slot rules, values go to the
	 * locked cost column; otherwise they go to delta.
	 */
	private void convertData() throws Exception {
		
		// This runs before the early return, so moves are applied even when there is nothing to
		// migrate.
		rewriteSlotsFileIfAllDLsAreLoaded();

		// The present-day variable signals that migration data exists. Without it, no other
		// variable is read.
		if (SystemState.varGet(id+".counter.chart.day!") == null) return;
		
		Double[] dayVals = new Double[24];
		Double[] dayPastVals = new Double[24];
		Double[] monthVals = new Double[31];
		Double[] monthPastVals = new Double[31];
		Double[] yearVals = new Double[12];
		Double[] yearPastVals = new Double[12];

		loadVarData(id+".counter.chart.day!", dayVals);
		loadVarData(id+".counter.chart.day.past!", dayPastVals);

		// When this throws, both day variables have already been read and deleted.
		if (separateCharts) throw new Exception("Data conversion not implemented for Counter DataLoggers with separate slots");

		loadVarData(id+".counter.chart.month!", monthVals);
		loadVarData(id+".counter.chart.month.past!", monthPastVals);
		loadVarData(id+".counter.chart.year!", yearVals);
		loadVarData(id+".counter.chart.year.past!", yearPastVals);

		// The calendar is anchored at the current hour with minutes, seconds and milliseconds
		// cleared. Only the hour, day and month are changed below.
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		int currMonth = cal.get(Calendar.MONTH);
		int currYear = cal.get(Calendar.YEAR);

		// Digits are not pattern letters, so minutes and seconds come out as a literal 0000. The
		// formatted text parses as a 14-digit long.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH0000");

		// insert today's hourly values
		String toId = id;
		// When this id is the source of a move, costs are written under the target id instead of
		// this logger's id.
		if (slotRules != null && moves != null) {
			toId = moves.get(id);
			if (toId == null) toId = id;
		}
		for (int h=0; h<dayVals.length; h++) {
			if (dayVals[h] != null) {
				cal.set(Calendar.HOUR_OF_DAY, h);
				long dbTs = Long.parseLong(sdf.format(cal.getTime()));
				if (slotRules == null) dbWriteDelta(dayVals[h], dbTs);
				else dbWriteCost(toId, dayVals[h], dbTs);
			}
		}
		// insert yesterday's hourly values
		cal.add(Calendar.DATE, -1);
		for (int h=0; h<dayPastVals.length; h++) {
			if (dayPastVals[h] != null) {
				cal.set(Calendar.HOUR_OF_DAY, h);
				long dbTs = Long.parseLong(sdf.format(cal.getTime()));
				if (slotRules == null) dbWriteDelta(dayPastVals[h], dbTs);
				else dbWriteCost(toId, dayPastVals[h], dbTs);
			}
		}
		// The hour is reset so month and year rows are dated at 00:00. The calendar then steps to
		// the day before yesterday, the last day not covered by the hourly arrays.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.add(Calendar.DATE, -1);
		int dayBeforeYesterday = cal.get(Calendar.DAY_OF_MONTH);
		int dayBeforeYesterdaysMonth = cal.get(Calendar.MONTH);
		// If today is the 15th, days 1 to 13 of this month come from the month array, and the
		// past-month array fills the previous month. If today is the 1st or 2nd, the day before
		// yesterday is already in the previous month. Only that month's days up to that day are
		// then taken from the past-month array.
		if (dayBeforeYesterdaysMonth == currMonth) {
			// insert 31 month values
			for (int d=0; d<dayBeforeYesterday; d++) {
				if (monthVals[d] != null) {
					cal.set(Calendar.DAY_OF_MONTH, d+1);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					if (slotRules == null) dbWriteDelta(monthVals[d], dbTs);
					else dbWriteCost(toId, monthVals[d], dbTs);
				}
			}
			// insert 31 past month values
			cal.add(Calendar.MONTH, -1);
			for (int d=0; d<monthPastVals.length; d++) {
				if (monthPastVals[d] != null) {
					cal.set(Calendar.DAY_OF_MONTH, d+1);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					if (slotRules == null) dbWriteDelta(monthPastVals[d], dbTs);
					else dbWriteCost(toId, monthPastVals[d], dbTs);
				}
			}
		} else {
			// the day before yesterday is in the previous month: insert past month values
			for (int d=0; d<dayBeforeYesterday; d++) {
				if (monthPastVals[d] != null) {
					cal.set(Calendar.DAY_OF_MONTH, d+1);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					if (slotRules == null) dbWriteDelta(monthPastVals[d], dbTs);
					else dbWriteCost(toId, monthPastVals[d], dbTs);
				}
			}
		}
		// In both branches above, going to the 1st and back one month lands two months before the
		// current one, because the first branch already stepped back one month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -1);
		int twoMonthsAgo = cal.get(Calendar.MONTH);
		int twoMonthsAgosYear = cal.get(Calendar.YEAR);
		// In April, the year array supplies January and February, and the month arrays cover March
		// and April. In January or February, two months ago falls in the previous year, so that
		// year's months up to it come from the past-year array.
		if (twoMonthsAgosYear == currYear) {
			// insert 12 year values
			for (int m=0; m<=twoMonthsAgo; m++) {
				if (yearVals[m] != null) {
					cal.set(Calendar.MONTH, m);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					if (slotRules == null) dbWriteDelta(yearVals[m], dbTs);
					else dbWriteCost(toId, yearVals[m], dbTs);
				}
			}
			// insert 12 past year values
			cal.add(Calendar.YEAR, -1);
			for (int m=0; m<yearPastVals.length; m++) {
				if (yearPastVals[m] != null) {
					cal.set(Calendar.MONTH, m);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					if (slotRules == null) dbWriteDelta(yearPastVals[m], dbTs);
					else dbWriteCost(toId, yearPastVals[m], dbTs);
				}
			}
		} else {
			// two months ago is in the previous year: insert past year values
			for (int m=0; m<=twoMonthsAgo; m++) {
				if (yearPastVals[m] != null) {
					cal.set(Calendar.MONTH, m);
					long dbTs = Long.parseLong(sdf.format(cal.getTime()));
					if (slotRules == null) dbWriteDelta(yearPastVals[m], dbTs);
					else dbWriteCost(toId, yearPastVals[m], dbTs);
				}
			}
		}
	}

	/**
	 * Applies the move lines to dataloggers.ini. It drops every "move:" line and gives the target
	 * id to rule and label lines of each source id. It returns early unless every id on either
	 * side of a move is this logger's id or a key already in instances.
	 */
	private void rewriteSlotsFileIfAllDLsAreLoaded() throws Exception {

		if (moves == null) return;

		for (String fromKey : moves.keySet())
			if (!fromKey.equals(id) && !instances.containsKey(fromKey)) return;

		for (String toKey : moves.values())
			if (!toKey.equals(id) && !instances.containsKey(toKey)) return;

		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			br = new BufferedReader(new FileReader(SLOTS_FILE_NAME));
			StringBuilder content = new StringBuilder();
			String line;
			// Each line is trimmed and matched in lower case. Written lines keep their own case
			// except for the replaced id prefix.
			while ((line = br.readLine()) != null) {
				line = line.trim();
				String lowCaseLine = line.toLowerCase();
				if (lowCaseLine.startsWith("move:")) continue;
				for (Map.Entry<String, String> e : moves.entrySet()) {
					String fromId = e.getKey();
					String toId = e.getValue();
					// startsWith alone would also catch ids that only share a prefix, so the first
					// field must equal fromId or the label prefix must follow it. With a move from
					// "a" to "b", "a;1;..." becomes "b;1;...", while "ab;1;..." is kept.
					if (lowCaseLine.startsWith(fromId)) {
						if (lowCaseLine.split(";")[0].equals(fromId) ||
								lowCaseLine.startsWith(fromId+".slot.label.")) {
							// The break stops the search at the first matching move, so a line is
							// renamed at most once.
							line = toId + line.substring(fromId.length());
							break;
						}
					}
				}
				content.append(line);
				content.append("\n");
			}
			// The whole new content is built in memory before the file is opened for writing,
			// which truncates it.
			File ini = new File(SLOTS_FILE_NAME);
			bw = new BufferedWriter(new FileWriter(ini));
			bw.write(content.toString());
			bw.flush();
			// Passing false as ownerOnly grants write permission to every user, not only the
			// owner.
			ini.setWritable(true, false);
		} catch (Exception e) {
			throw new Exception("Error rewriting file '"+SLOTS_FILE_NAME+"' - "+e.getLocalizedMessage());
		} finally {
			// Either reader may still be null if opening failed; the empty catches absorb that.
			try { br.close(); } catch(Exception ex){}
			try { bw.close(); } catch(Exception ex){}
		}
	}

	/**
	 * Fills values by position from a stored chart variable. Fields are split on "%". The fourth
	 * field holds the entries when there are exactly four fields, otherwise the first does.
	 * Entries are split on "&", and only the text before "#" is parsed, so "1.5#a&&2" gives 1.5,
	 * null and 2. Unparsable entries, and entries beyond the array length, are skipped by the
	 * catch. The variable is deleted in every case.
	 */
	private void loadVarData(String var, Double[] values) {
		String data = SystemState.varGet(var);
		if (data != null && data.length() != 0) {
			String[] fields = data.split("%");
			int deltasIdx = 0;
			if (fields.length == 4) deltasIdx = 3;
			String[] vals = fields[deltasIdx].split("&");
			for (int i=0;i<vals.length;i++) {
				try { values[i] = Double.parseDouble(vals[i].split("#")[0]); }
				catch (Exception ex) { }
			}
		}
		deleteVar(var);
	}

	/**
	 * Reads the slot file line by line. A missing file leaves slotRules and moves null, so the
	 * logger runs without cost. Lines for this id are labels ("<id>.slot.label.<n>=<text>") or
	 * rules ("<id>;slot;time;dow;date;rate"). "move:from,to" lines fill moves. Any bad line aborts
	 * construction with an error naming the file and the line.
	 */
	private void loadSlotsFile() throws Exception {
		BufferedReader br = null;
		try {
			try {
				br = new BufferedReader(new FileReader(SLOTS_FILE_NAME));
			} catch (FileNotFoundException fnf) {
				// ok, simply return
				return;
			}
			// moves is null on a new instance, so every constructor call reads the move lines.
			boolean loadMoves = (moves == null);
			if (loadMoves) {
				moves = new HashMap<String, String>();
			}
			String line;
			int l = 1;
			while ((line = br.readLine()) != null) {
				try {
					line = line.trim();
					// Only the line is lowercased for this prefix test; the id is compared as it
					// is stored.
					if (line.toLowerCase().startsWith(id)) {
						String lblPrefix = id+".slot.label.";
						if (line.toLowerCase().startsWith(lblPrefix)) {
							int equalIdx = line.indexOf('=');
							// "meter.slot.label.2 = Night" gives slot 2 the label "Night". A line
							// without "=" fails in substring and is reported with its line number.
							int sid = Integer.parseInt(line.substring(lblPrefix.length(), equalIdx).trim());
							String sLabel = line.substring(equalIdx+1).trim();
							slotLabels.put(sid, sLabel);
						} else {
							String[] prms = line.split(";");
							// The prefix test above also accepts longer ids that begin with this
							// one. This exact comparison of the first field filters those out.
							if (prms[0].toLowerCase().trim().equals(id)) {
								// This local id hides the field and holds the slot number passed
								// to SlotRule.
								String id = prms[1].trim();
								String time = prms[2].trim();
								String dow = prms[3].trim();
								String date = prms[4].trim();
								String rate = prms[5].trim();

								SlotRule s = new SlotRule(id, time, dow, date, rate);
								if (slotRules == null) slotRules = new Vector<SlotRule>();
								slotRules.add(s);
							}
						}
					} else if (loadMoves && line.replaceAll("\\s+", "").toLowerCase().startsWith("move:")) {
						String move = line.substring(line.indexOf(':')+1);
						String[] from_to = move.toLowerCase().split(",");
						moves.put(from_to[0].trim(), from_to[1].trim());
					}
				} catch (Exception ex) {
					throw new Exception("line "+l+": "+ex.getLocalizedMessage());
				}
				// l advances only after a line is handled, but any error ends the loop, so l
				// always equals the physical line number.
				l++;
			}
		} catch (Exception e) {
			throw new Exception("Error reading file '"+SLOTS_FILE_NAME+"' - "+e.getLocalizedMessage());
		} finally {
			try { br.close(); } catch(Exception ex){}
		}
	}

	/**
	 * Turns a raw reading into a delta against the previous reading and stores it at the reading's
	 * DB timestamp. The first reading, or a null, only sets the baseline. With upperLimit 10000
	 * and maxDelta 100, readings 9990 and then 15 give -9975 + 10000 = 25, which is stored. A drop
	 * with upperLimit 0, or a jump above 100, stores nothing.
	 */
	@Override
	protected boolean update(Double val, long timestamp) {

		// SimpleDateFormat is not thread-safe, so every call builds its own formatter.
		SimpleDateFormat dbTsFormatter = new SimpleDateFormat(dbTsFormat);

		synchronized (updateLock) {

			boolean updated = false;
			if (lastValue != null && val != null) {

				double dlt = val - lastValue;
				if (dlt < 0 && upperLimit > 0) dlt += upperLimit;
				// A delta of zero is still stored, so an unchanged reading still writes a row.
				if (dlt >= 0 && dlt <= maxDelta) {

					long ts = Long.parseLong(dbTsFormatter.format(timestamp));

					Double cost = null;
					if (slotRules != null) {
						// ts is read as yyyyMMddHHmmss digits. Dividing by 10^10 leaves the year,
						// and each mod and divide pair below takes out the month, day, hour and
						// minute.
						int y = (int)(ts/10000000000L);
						int m = (int)((ts%10000000000L)/100000000L);
						int d = (int)((ts%100000000L)/1000000L);
						int h = (int)((ts%1000000L)/10000L);
						int min = (int)((ts%10000L)/100L);
						try { 
							// When no slot matches, getSlot throws. The cost stays null, the row
							// is still written with a NULL cost, and the rate log gets "#" for
							// slot, rate and cost.
							SlotRule s = getSlot(y, m, d, h, min);
							cost = dlt*s.rate;
							writeRateLog(val, timestamp, y, m, d, s.id, s.rate, dlt, cost);
						} catch (Exception ex) {
							writeRateLog(val, timestamp, y, m, d, null, null, null, null);
						}
					}

					dbWriteDeltaAndCost(dlt, cost, ts);
					if (firstDBEntryDate == null) firstDBEntryDate = Long.toString(ts);
					updated = true;
				}
			}

			// The baseline moves even when the delta was rejected, so after a discarded jump the
			// next delta is measured from the jumped value.
			lastValue = val;
			lastValueTS = timestamp;

			// Consolidation runs on every call, even when nothing was written.
			if (updated) setVariables(timestamp);
			consolidate();
			return updated;
		}
	}

	/**
	 * Deletes this id's rows below the given DB timestamp. It returns true only if at least one
	 * row was removed; SQL errors are logged and reported as false.
	 */
	@Override
	protected boolean deleteDataBefore(long dbTimestamp) {
		try {
			synchronized (DELETE_BEFORE_STMT) {
				DELETE_BEFORE_STMT.setString(1, id);
				DELETE_BEFORE_STMT.setLong(2, dbTimestamp);
				if (DELETE_BEFORE_STMT.executeUpdate() != 0) return true;
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error deleting data before "+dbTimestamp+": "+e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Folds rows older than dbTimestamp into one row per month, dated the 1st at 00:00:00. The
	 * query skips rows whose ddHHmmss digits are already 01000000 and handles at most 1000 rows
	 * per call. The result is true whenever the query returned any row.
	 */
	@Override
	protected boolean monthConsolidateDataBefore(long dbTimestamp) {
		boolean consolidated = false;
		try {

			PreparedStatement consolidateSelectStmt =
				dbConnection.prepareStatement("select ts, delta, cost from dl_counter "+
					"where id = ? and ts < ? and mod(ts, ?) <> ? limit 1000");
			PreparedStatement delete =
				dbConnection.prepareStatement("delete from dl_counter where id = ? and ts = ?");
			PreparedStatement insert =
				dbConnection.prepareStatement("insert into dl_counter "+
					"(id, ts, delta, cost, locked) values (?, ?, ?, ?, true)");
			PreparedStatement updatedelta =
				dbConnection.prepareStatement("update dl_counter set delta = isnull(delta, 0) + ?, locked = true"+
					" where id = ? and ts = ?");
			PreparedStatement updatecost =
				dbConnection.prepareStatement("update dl_counter set cost = isnull(cost, 0) + ?, locked = true"+
					" where id = ? and ts = ?");

			consolidateSelectStmt.setString(1, id);
			consolidateSelectStmt.setLong(2, dbTimestamp);
			consolidateSelectStmt.setLong(3, 100000000L);
			consolidateSelectStmt.setLong(4, 1000000L);
			ResultSet rs = consolidateSelectStmt.executeQuery();
			while (rs.next()) {
				consolidated = true;
				long fromTs = rs.getLong(1);
				double delta = rs.getDouble(2);
				double cost = rs.getDouble(3);
				int y = (int)(fromTs/10000000000L);
				int m = (int)((fromTs%10000000000L)/100000000L);
				int d = (int)((fromTs%100000000L)/1000000L);
				int h = (int)((fromTs%1000000L)/10000L);
				int min = (int)((fromTs%10000L)/100L);
				// Rows on the 1st at 00:00 with nonzero seconds still pass the query, and this
				// leaves them in place.
				if (d == 1 && h == 0 && min == 0) continue; // already ok
				String tsStr = ""+y;
				if (m < 10) tsStr += "0"+m;
				else tsStr += m;
				// A row from the 17th at 08:45 in month 3 gets the year, then "03", then
				// "01000000" as its target.
				tsStr += "01000000";
				long toTs = Long.parseLong(tsStr);

				shift(delete, insert, updatedelta, updatecost, fromTs, toTs, delta, cost);
			}
			rs.close();
			consolidateSelectStmt.close();
			delete.close();
			insert.close();
			updatedelta.close();
			updatecost.close();
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error during month consolidation: "+e.getLocalizedMessage());
		}
		return consolidated;
	}
	
	/**
	 * Folds rows older than dbTimestamp into one row per day, dated 00:00:00. The query skips rows
	 * whose HHmmss digits are all zero and handles at most 1000 rows per call. The result is true
	 * if the query returned any row.
	 */
	@Override
	protected boolean dayConsolidateDataBefore(long dbTimestamp) {
		boolean consolidated = false;
		try {

			PreparedStatement consolidateSelectStmt =
				dbConnection.prepareStatement("select ts, delta, cost from dl_counter "+
					"where id = ? and ts < ? and mod(ts, ?) <> ? limit 1000");
			PreparedStatement delete =
				dbConnection.prepareStatement("delete from dl_counter where id = ? and ts = ?");
			PreparedStatement insert =
				dbConnection.prepareStatement("insert into dl_counter "+
					"(id, ts, delta, cost, locked) values (?, ?, ?, ?, true)");
			PreparedStatement updatedelta =
				dbConnection.prepareStatement("update dl_counter set delta = isnull(delta, 0) + ?, locked = true"+
					" where id = ? and ts = ?");
			PreparedStatement updatecost =
				dbConnection.prepareStatement("update dl_counter set cost = isnull(cost, 0) + ?, locked = true"+
					" where id = ? and ts = ?");

			consolidateSelectStmt.setString(1, id);
			consolidateSelectStmt.setLong(2, dbTimestamp);
			consolidateSelectStmt.setLong(3, 1000000L);
			consolidateSelectStmt.setLong(4, 0L);
			ResultSet rs = consolidateSelectStmt.executeQuery();
			while (rs.next()) {
				consolidated = true;
				long fromTs = rs.getLong(1);
				double delta = rs.getDouble(2);
				double cost = rs.getDouble(3);
				int y = (int)(fromTs/10000000000L);
				int m = (int)((fromTs%10000000000L)/100000000L);
				int d = (int)((fromTs%100000000L)/1000000L);
				int h = (int)((fromTs%1000000L)/10000L);
				int min = (int)((fromTs%10000L)/100L);
				// Rows at 00:00 with nonzero seconds pass the query and are left in place.
				if (h == 0 && min == 0) continue; // already ok
				String tsStr = ""+y;
				if (m < 10) tsStr += "0"+m;
				else tsStr += m;
				if (d < 10) tsStr += "0"+d;
				else tsStr += d;
				// A row from day 7 of month 3 at 14:20 gets the year, then "0307", then "000000"
				// as its target.
				tsStr += "000000";
				long toTs = Long.parseLong(tsStr);

				shift(delete, insert, updatedelta, updatecost, fromTs, toTs, delta, cost);
			}
			rs.close();
			consolidateSelectStmt.close();
			delete.close();
			insert.close();
			updatedelta.close();
			updatecost.close();
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error during day consolidation: "+e.getLocalizedMessage());
		}
		return consolidated;
	}

	/**
	 * Moves rows older than dbTimestamp to the start of their block of factorInterval minutes.
	 * With hourConsolidationFactor 4 the interval is 15, so a row at minute 37 moves to minute 30,
	 * and a row at minute 45 is already aligned and not selected. At most 1000 rows are handled
	 * per call, and the result is true if any row was selected.
	 */
	@Override
	protected boolean hourConsolidateDataBefore(long dbTimestamp) {

		boolean consolidated = false;
		try {

			// Integer division: a factor of 4 gives 15-minute blocks, and a factor of 7 gives
			// 8-minute blocks.
			int factorInterval = 60/hourConsolidationFactor;

			PreparedStatement hourConsolidateSelectStmt =
				dbConnection.prepareStatement("select ts, delta, cost from dl_counter "+
					"where id = ? and ts < ? and mod(mod(ts, 10000) / 100, ?) <> 0 limit 1000");
			PreparedStatement delete =
				dbConnection.prepareStatement("delete from dl_counter where id = ? and ts = ?");
			PreparedStatement insert =
				dbConnection.prepareStatement("insert into dl_counter "+
					"(id, ts, delta, cost, locked) values (?, ?, ?, ?, true)");
			PreparedStatement updatedelta =
				dbConnection.prepareStatement("update dl_counter set delta = isnull(delta, 0) + ?, locked = true"+
					" where id = ? and ts = ?");
			PreparedStatement updatecost =
				dbConnection.prepareStatement("update dl_counter set cost = isnull(cost, 0) + ?, locked = true"+
					" where id = ? and ts = ?");

			hourConsolidateSelectStmt.setString(1, id);
			hourConsolidateSelectStmt.setLong(2, dbTimestamp);
			hourConsolidateSelectStmt.setLong(3, factorInterval);
			ResultSet rs = hourConsolidateSelectStmt.executeQuery();
			while (rs.next()) {
				consolidated = true;
				long fromTs = rs.getLong(1);
				double delta = rs.getDouble(2);
				double cost = rs.getDouble(3);
				int min = (int)((fromTs%10000L)/100L);
				int mini = (min/factorInterval)*factorInterval;
				// fromTs/10000*10000 clears the minute and second digits, and mini*100 puts the
				// block's first minute back, so minute 37 with interval 15 ends in 3000.
				long toTs = fromTs/10000L*10000L+mini*100;

				shift(delete, insert, updatedelta, updatecost, fromTs, toTs, delta, cost);
			}
			rs.close();
			hourConsolidateSelectStmt.close();
			delete.close();
			insert.close();
			updatedelta.close();
			updatecost.close();
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error during hour consolidation: "+e.getLocalizedMessage());
		}
		return consolidated;
	}

	/**
	 * Moves a row's delta and cost onto toTs and then deletes the source row. Each amount is added
	 * to an existing target row, with NULL counted as 0, or is inserted as a new row when none
	 * exists. Every written target is locked, so charts keep its stored cost instead of pricing it
	 * by the slot of its new timestamp. Amounts of zero are not written; a NULL cost arrives here
	 * as 0 through getDouble.
	 */
	private void shift(
			PreparedStatement delete, PreparedStatement insert,
			PreparedStatement updatedelta, PreparedStatement updatecost,
			long fromTs, long toTs, double delta, double cost) throws SQLException {

		if (delta != 0) {
			updatedelta.setDouble(1, delta);
			updatedelta.setString(2, id);
			updatedelta.setLong(3, toTs);
			// No row exists at toTs yet, so one is inserted with this delta and a NULL cost, which
			// the cost step below can then add to.
			if (updatedelta.executeUpdate() == 0) {
				insert.setString(1, id);
				insert.setLong(2, toTs);
				insert.setDouble(3, delta);
				insert.setNull(4, Types.DOUBLE);
				insert.executeUpdate();
			}
		}
		if (cost != 0) {
			synchronized (updatecost) {
				updatecost.setDouble(1, cost);
				updatecost.setString(2, id);
				updatecost.setLong(3, toTs);
				// Still no target row, which happens when the delta was 0, so the cost is inserted
				// with delta 0.
				if (updatecost.executeUpdate() == 0) {
					insert.setString(1, id);
					insert.setLong(2, toTs);
					insert.setDouble(3, 0);
					insert.setDouble(4, cost);
					insert.executeUpdate();
				}
			}
		}

		// always remove the old source row
		delete.setString(1, id);
		// When both amounts are zero, this deletion is the only effect.
		delete.setLong(2, fromTs);
		delete.executeUpdate();
	}

	/**
	 * Writes the row under the UPDATE_STMT lock. An existing row at the same timestamp has its
	 * delta and cost replaced, not added to; otherwise INSERT_STMT creates the row. A null cost is
	 * written as SQL NULL. Errors are only logged, so update() still reports the reading as
	 * stored.
	 */
	private void dbWriteDeltaAndCost(double delta, Double cost, long dbTimestamp) {
		try {
			synchronized (UPDATE_STMT) {
				UPDATE_STMT.setDouble(1, delta);
				if (cost != null) UPDATE_STMT.setDouble(2, cost);
				else UPDATE_STMT.setNull(2, Types.DOUBLE);
				UPDATE_STMT.setString(3, id);
				UPDATE_STMT.setLong(4, dbTimestamp);
				if (UPDATE_STMT.executeUpdate() == 0) {
					INSERT_STMT.setString(1, id);
					INSERT_STMT.setLong(2, dbTimestamp);
					INSERT_STMT.setDouble(3, delta);
					if (cost != null) INSERT_STMT.setDouble(4, cost);
					else INSERT_STMT.setNull(4, Types.DOUBLE);
					INSERT_STMT.executeUpdate();
				}
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error writing to database: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Used only by migration. It sets delta at the timestamp, or inserts an unlocked row with a
	 * NULL cost, whose cost the charts then compute from the matching slot.
	 */
	private void dbWriteDelta(double delta, long dbTimestamp) {
		try {
			PreparedStatement update_delta_stmt = dbConnection.prepareStatement("update dl_counter"+
					" set delta = ?" +
					" where id = ?" +
					" and ts = ?");
			update_delta_stmt.setDouble(1, delta);
			update_delta_stmt.setString(2, id);
			update_delta_stmt.setLong(3, dbTimestamp);
			int count = update_delta_stmt.executeUpdate();
			if (count == 0) {
				PreparedStatement insert_delta_stmt = dbConnection.prepareStatement("insert into dl_counter"+
						" (id, ts, delta, locked)"+
						" values (?, ?, ?, "+
						"false)");
				insert_delta_stmt.setString(1, id);
				insert_delta_stmt.setLong(2, dbTimestamp);
				insert_delta_stmt.setDouble(3, delta);
				insert_delta_stmt.executeUpdate();
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error writing to database: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Writes a migrated cost to the row of the given id, which may be a move target rather than
	 * this logger, and locks it; a new row gets delta 0. The parameter id hides the field.
	 */
	private void dbWriteCost(String id, double cost, long dbTimestamp) {
		try {
			PreparedStatement update_cost_stmt = dbConnection.prepareStatement("update dl_counter"+
					" set cost = ?" +
					", " +
					" locked = true" +
					" where id = ?" +
					" and ts = ?");
			update_cost_stmt.setDouble(1, cost);
			update_cost_stmt.setString(2, id);
			update_cost_stmt.setLong(3, dbTimestamp);
			int count = update_cost_stmt.executeUpdate();
			if (count == 0) {
				PreparedStatement insert_delta_stmt = dbConnection.prepareStatement("insert into dl_counter"+
						" (id, ts, delta, cost, locked)"+
						" values (?, ?, 0, ?, "+
						"true)");
				insert_delta_stmt.setString(1, id);
				insert_delta_stmt.setLong(2, dbTimestamp);
				insert_delta_stmt.setDouble(3, cost);
				insert_delta_stmt.executeUpdate();
			}
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error writing to database: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Writes one CSV line per priced reading to a file under the working directory, named from
	 * ratesLogFile with %Y, %M and %D replaced by unpadded numbers, so month 3 gives "3". A header
	 * line comes first when the file does not exist yet. Each null field is written as "#".
	 */
	private void writeRateLog(Double val, long timestamp, int year, int month, int day, Integer slotId, Double rate, Double delta, Double cost) {
		if (ratesLogFile != null) {
			String path = "./"+ratesLogFile.replace("%Y", ""+year).replace("%M", ""+month).replace("%D", ""+day);
			String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(timestamp);
			StringBuilder line = new StringBuilder(id).append(csvSeparator);
			line.append(time).append(csvSeparator);
			if (val != null) line.append(val).append(csvSeparator); else line.append("#").append(csvSeparator);
			if (cost != null) line.append(cost).append(csvSeparator); else line.append("#").append(csvSeparator);
			if (slotId != null) line.append(slotId).append(csvSeparator); else line.append("#").append(csvSeparator);
			if (rate != null) line.append(rate); else line.append("#");
			File csv = new File(path);
			if (!csv.exists()) util.fileLog(path,
					"datalogger"+csvSeparator+"time"+csvSeparator+"value"+csvSeparator+"cost"+csvSeparator+"slot"+csvSeparator+"rate");
			util.fileLog(path, line.toString());
		}
	}

	/**
	 * Rebuilds every chart array from rows between the start of the previous year and timestamp.
	 * It returns the JSON, or null when returnJson is false. Each row is bucketed by comparing its
	 * year, month, day and hour with the current ones: present arrays take the current period and
	 * past arrays the one before, with wrap-around at each boundary. Totals are published as
	 * variables when varSet is on, and cost charts per slot follow the counter chart.
	 */
	@Override
	protected synchronized StringBuffer computeCharts(
			long timestamp, DecimalFormat valuesFormat, int hourInterval, 
			boolean returnJson) throws SQLException {

		SimpleDateFormat dbTsFormatter = new SimpleDateFormat(dbTsFormat);

		hour = new Double[60];
		hourPast = new Double[60];
		day = new Double[24];
		dayPast = new Double[24];
		month = new Double[31];
		monthPast = new Double[31];
		year = new Double[12];
		yearPast = new Double[12];

		if (slotRules != null) {

			if (separateCharts) {
				slotCharts = new LinkedHashMap<Integer,SlotCharts>(slotRules.size());
				for (SlotRule s : slotRules) if (!slotCharts.containsKey(s.id)) slotCharts.put(s.id, new SlotCharts());
			} else {
				slotCharts = new LinkedHashMap<Integer,SlotCharts>(1);
				slotCharts.put(0, new SlotCharts());
			}
		}

		// Month and day become zero-based so they index the month and year arrays directly.
		String to = dbTsFormatter.format(timestamp);
		int currY = Integer.parseInt(to.substring(0, 4));
		int currM = Integer.parseInt(to.substring(4, 6))-1;
		int currD = Integer.parseInt(to.substring(6, 8))-1; 
		int currH = Integer.parseInt(to.substring(8, 10));
		GregorianCalendar yesterday = new GregorianCalendar();
		yesterday.setTimeInMillis(timestamp);
		yesterday.add(Calendar.DATE, -1);
		// prevD comes from a real calendar step, so the day before the 1st is the last day of the
		// previous month; prevM and prevH wrap by hand.
		int prevM = currM == 0 ? 11 : currM-1;
		int prevD = yesterday.get(Calendar.DAY_OF_MONTH)-1;
		int prevH = currH == 0 ? 23 : currH-1;
		// Start of the previous year as a 14-digit timestamp (the year followed by ten zeros), so
		// rows from both the past year and the current year are read.
		String from = (currY-1)+"0000000000";

		ResultSet rs;
		synchronized (SELECT_STMT) {
			SELECT_STMT.setString(1, id);
			SELECT_STMT.setLong(2, Long.parseLong(from));
			SELECT_STMT.setLong(3, Long.parseLong(to));
			rs = SELECT_STMT.executeQuery();
		while (rs.next()) {
			long ts = rs.getLong(1);
			double delta = rs.getDouble(2);
			boolean locked = rs.getBoolean(4);
			double cost = 0;
			// An unlocked row keeps cost 0 here and has it computed from its slot below.
			if (locked) cost = rs.getDouble(3);

			int y = (int)(ts/10000000000L);
		    int m = (int)((ts%10000000000L)/100000000L);
		    int d = (int)((ts%100000000L)/1000000L);
		    int h = (int)((ts%1000000L)/10000L);
		    int min = (int)((ts%10000L)/100L);

		    SlotCharts sc = null;
		    if (slotRules != null) {
		    	SlotRule s = null;
			    try { 
			    	s = getSlot(y, m, d, h, min);
			    	// consolidated values have the cost locked
			    	if (!locked) cost = delta*s.rate;
			    } catch (Exception ex) { }
			    // A row that matches no slot still counts in the counter charts but adds to no
			    // cost chart.
			    if (s != null) {
			    	if (separateCharts)
			    		sc = slotCharts.get(s.id);
			    	else
			    		sc = slotCharts.get(0);
			    }
		    }

		    // From here on, m and d are zero-based like currM and currD.
		    m--;
		    d--;
		    if (y == currY) {
		    	if (m == currM) {
		    		if (d == currD) {
		    			if (h == currH) {
		    				addToHour(min, delta, cost, sc);
		    			} else if (h == prevH) {
		    				addToPastHour(min, delta, cost, sc);
		    			}
		    			addToDay(h, delta, cost, sc);
		    		} else if (d == prevD) {
		    			// Only when the current hour is 0 does the previous hour fall on
		    			// yesterday.
		    			if (currH == 0 && h == prevH) {
		    				addToPastHour(min, delta, cost, sc);
		    			}
		    			addToPastDay(h, delta, cost, sc);
		    		}
		    		addToMonth(d, delta, cost, sc);
		    	} else if (m == prevM) {
		    		// At 00:20 on the 1st, a row from 23:45 the day before goes through these
		    		// branches into hourPast[45], dayPast[23] and monthPast. In the same year it
		    		// also goes into the year array.
		    		if (currD == 0 && d == prevD) {
		    			if (currH == 0 && h == prevH) {
		    				addToPastHour(min, delta, cost, sc);
		    			}
		    			addToPastDay(h, delta, cost, sc);
		    		}
		    		addToPastMonth(d, delta, cost, sc);
		    	}
		    	addToYear(m, delta, cost, sc);
		    } else {
		    	// necessarily y == currY-1
		    	if (currM == 0 && m == prevM) {
		    		if (currD == 0 && d == prevD) {
		    			if (currH == 0 && h == prevH) {
		    				addToPastHour(min, delta, cost, sc);
		    			}
		    			addToPastDay(h, delta, cost, sc);
		    		}
		    		addToPastMonth(d, delta, cost, sc);
		    	}
		    	addToPastYear(m, delta, cost, sc);
		    }
	    }
		rs.close();
		}

		// The totals come from the unfolded arrays. Folding by hourInterval keeps sums, so the day
		// totals are the same either way.
		String hourTotal = valuesFormat.format(sum(hour));
		String hourPastTotal = valuesFormat.format(sum(hourPast));
		String dayTotal = valuesFormat.format(sum(day));
		String dayPastTotal = valuesFormat.format(sum(dayPast));
		String monthTotal = valuesFormat.format(sum(month));
		String monthPastTotal = valuesFormat.format(sum(monthPast));
		String yearTotal = valuesFormat.format(sum(year));
		String yearPastTotal = valuesFormat.format(sum(yearPast));

		if (varSet) {
			varSet("hour.tot", 				hourTotal				);
			varSet("hour.past.tot", 		hourPastTotal			);
			varSet("day.tot", 				dayTotal				);
			varSet("day.past.tot", 			dayPastTotal			);
			varSet("month.tot", 			monthTotal				);
			varSet("month.past.tot", 		monthPastTotal			);
			varSet("year.tot", 				yearTotal				);
			varSet("year.past.tot", 		yearPastTotal			);
		}

		StringBuffer jsonBuffer = null;
	    if (returnJson) {

			Double[] day_adjusted;
			Double[] dayPast_adjusted;

			// Day buckets are folded into 24/hourInterval groups. With hourInterval 3 there are 8
			// groups, and hour 7 goes to group 2.
			if (hourInterval != 1) {
				day_adjusted = new Double[24/hourInterval];
				dayPast_adjusted = new Double[24/hourInterval];
		    	for (int i=0; i<day.length; i++) {
		    		int h = i/hourInterval;
		    		if (day[i] != null)
		    			day_adjusted[h] = day_adjusted[h] == null ? day[i] : day_adjusted[h]+day[i];
		    		if (dayPast[i] != null)
		    			dayPast_adjusted[h] = dayPast_adjusted[h] == null ? dayPast[i] : dayPast_adjusted[h]+dayPast[i];
		    	}
			} else {
				day_adjusted = day;
				dayPast_adjusted = dayPast;
			}

			String hourMaxValue = valuesFormat.format(getMax(hour));
			String hourPastMaxValue = valuesFormat.format(getMax(hourPast));
			String dayMaxValue = valuesFormat.format(getMax(day_adjusted));
			String dayPastMaxValue = valuesFormat.format(getMax(dayPast_adjusted));
			String monthMaxValue = valuesFormat.format(getMax(month));
			String monthPastMaxValue = valuesFormat.format(getMax(monthPast));
			String yearMaxValue = valuesFormat.format(getMax(year));
			String yearPastMaxValue = valuesFormat.format(getMax(yearPast));

			// Each chart's values form one comma-separated string, with an empty field for every
			// null bucket, such as "1.2,,0.5".
			jsonBuffer = new StringBuffer("{\"type\":\"counter\",");
			// With slot rules, the counter becomes the first element of a "slots" array labelled
			// "Counter". The closing "}}}" below then closes that element instead of the root
			// object.
			if (slotRules != null) {
				jsonBuffer.append("\"slots\":[");
				jsonBuffer.append("{\"label\":\"Counter\",");
			}
			jsonBuffer.append("\"hour\":{");
			jsonBuffer.append("\"present\":{\"values\":\"");
			for (int i=0;i<hour.length;i++) {
				if (hour[i] != null) jsonBuffer.append(valuesFormat.format(hour[i]));
				if (i < hour.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(hourTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(hourMaxValue);
			jsonBuffer.append("\"}");
			jsonBuffer.append(",\"past\":{\"values\":\"");
			for (int i=0;i<hourPast.length;i++) {
				if (hourPast[i] != null) jsonBuffer.append(valuesFormat.format(hourPast[i]));
				if (i < hourPast.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(hourPastTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(hourPastMaxValue);
			jsonBuffer.append("\"}},");
			jsonBuffer.append("\"day\":{");
			jsonBuffer.append("\"present\":{\"values\":\"");
			for (int i=0;i<day_adjusted.length;i++) {
				if (day_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(day_adjusted[i]));
				if (i < day_adjusted.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(dayTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(dayMaxValue);
			jsonBuffer.append("\"}");
			jsonBuffer.append(",\"past\":{\"values\":\"");
			for (int i=0;i<dayPast_adjusted.length;i++) {
				if (dayPast_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(dayPast_adjusted[i]));
				if (i < dayPast_adjusted.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(dayPastTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(dayPastMaxValue);
			jsonBuffer.append("\"}},");
			jsonBuffer.append("\"month\":{");
			jsonBuffer.append("\"present\":{\"values\":\"");
			for (int i=0;i<month.length;i++) {
				if (month[i] != null) jsonBuffer.append(valuesFormat.format(month[i]));
				if (i < month.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(monthTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(monthMaxValue);
			jsonBuffer.append("\"}");
			jsonBuffer.append(",\"past\":{\"values\":\"");
			for (int i=0;i<monthPast.length;i++) {
				if (monthPast[i] != null) jsonBuffer.append(valuesFormat.format(monthPast[i]));
				if (i < monthPast.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(monthPastTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(monthPastMaxValue);
			jsonBuffer.append("\"}},");
			jsonBuffer.append("\"year\":{");
			jsonBuffer.append("\"present\":{\"values\":\"");
			for (int i=0;i<year.length;i++) {
				if (year[i] != null) jsonBuffer.append(valuesFormat.format(year[i]));
				if (i < year.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(yearTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(yearMaxValue);
			jsonBuffer.append("\"}");
			jsonBuffer.append(",\"past\":{\"values\":\"");
			for (int i=0;i<yearPast.length;i++) {
				if (yearPast[i] != null) jsonBuffer.append(valuesFormat.format(yearPast[i]));
				if (i < yearPast.length-1) jsonBuffer.append(",");
			}
			jsonBuffer.append("\",\"total\":\"");
			jsonBuffer.append(yearPastTotal);
			jsonBuffer.append("\",\"rangemin\":\"0\"");
			jsonBuffer.append(",\"rangemax\":\"");
			jsonBuffer.append(yearPastMaxValue);
			jsonBuffer.append("\"}}}");
	    }

		// Cost charts get their totals and maxima from the same hourInterval folding as the
		// counter.
		if (slotRules != null) {

			for (SlotCharts sc : slotCharts.values()) sc.calculate(hourInterval);

			// Only the present-period maxima are aligned; the past-period maxima stay per slot.
			if (slotAlign) {
				// calculate max among slots
				double hMV = 0, dMV = 0, mMV = 0, yMV = 0;
				for (SlotCharts sc : slotCharts.values()) {
					if (sc.hourMaxValue > hMV) hMV = sc.hourMaxValue;
					if (sc.dayMaxValue > dMV) dMV = sc.dayMaxValue;
					if (sc.monthMaxValue > mMV) mMV = sc.monthMaxValue;
					if (sc.yearMaxValue > yMV) yMV = sc.yearMaxValue;
				}
				// reassign
				for (SlotCharts sc : slotCharts.values()) {
					sc.hourMaxValue = hMV;
					sc.dayMaxValue = dMV;
					sc.monthMaxValue = mMV;
					sc.yearMaxValue = yMV;
				}
			}

			for (Map.Entry<Integer, CounterDataLogger.SlotCharts> e : slotCharts.entrySet()) {

				Integer slotId = e.getKey();
				SlotCharts sc = e.getValue();

				hourTotal        = valuesFormat.format(sc.hourTotal);
				hourPastTotal    = valuesFormat.format(sc.hourPastTotal);
				dayTotal         = valuesFormat.format(sc.dayTotal);
				dayPastTotal     = valuesFormat.format(sc.dayPastTotal);
				monthTotal       = valuesFormat.format(sc.monthTotal);
				monthPastTotal   = valuesFormat.format(sc.monthPastTotal);
				yearTotal        = valuesFormat.format(sc.yearTotal);
				yearPastTotal    = valuesFormat.format(sc.yearPastTotal);

				if (varSet) {
					varSet("s"+slotId+".hour.tot", 			    hourTotal           );
					varSet("s"+slotId+".hour.past.tot", 	    hourPastTotal       );
					varSet("s"+slotId+".day.tot", 			    dayTotal            );
					varSet("s"+slotId+".day.past.tot", 		    dayPastTotal        );
					varSet("s"+slotId+".month.tot", 		    monthTotal          );
					varSet("s"+slotId+".month.past.tot", 	    monthPastTotal      );
					varSet("s"+slotId+".year.tot", 			    yearTotal           );
					varSet("s"+slotId+".year.past.tot", 	    yearPastTotal		);
				}
				// jsonBuffer is not null here, because returnJson created it above.
				if (returnJson) {
					jsonBuffer.append(",{\"label\":\""); 
					if (separateCharts) {
						// The label comes from a "<id>.slot.label.<n>" line, or falls back to
						// "Slot n".
						String lbl = slotLabels.get(slotId);
						if (lbl == null) lbl = "Slot "+slotId;
						jsonBuffer.append(lbl);
					} else {
						jsonBuffer.append("Cost");
					}
					jsonBuffer.append("\",\"hour\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i=0;i<sc.hour.length;i++) {
						if (sc.hour[i] != null) jsonBuffer.append(valuesFormat.format(sc.hour[i]));
						if (i < sc.hour.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(hourTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.hourMaxValue));
					jsonBuffer.append("\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i=0;i<sc.hourPast.length;i++) {
						if (sc.hourPast[i] != null) jsonBuffer.append(valuesFormat.format(sc.hourPast[i]));
						if (i < sc.hourPast.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(hourPastTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.hourPastMaxValue));
					jsonBuffer.append("\"}},");
					jsonBuffer.append("\"day\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i=0;i<sc.day_adjusted.length;i++) {
						if (sc.day_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(sc.day_adjusted[i]));
						if (i < sc.day_adjusted.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(dayTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.dayMaxValue));
					jsonBuffer.append("\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i=0;i<sc.dayPast_adjusted.length;i++) {
						if (sc.dayPast_adjusted[i] != null) jsonBuffer.append(valuesFormat.format(sc.dayPast_adjusted[i]));
						if (i < sc.dayPast_adjusted.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(dayPastTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.dayPastMaxValue));
					jsonBuffer.append("\"}},");
					jsonBuffer.append("\"month\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i=0;i<sc.month.length;i++) {
						if (sc.month[i] != null) jsonBuffer.append(valuesFormat.format(sc.month[i]));
						if (i < sc.month.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(monthTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.monthMaxValue));
					jsonBuffer.append("\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i=0;i<sc.monthPast.length;i++) {
						if (sc.monthPast[i] != null) jsonBuffer.append(valuesFormat.format(sc.monthPast[i]));
						if (i < sc.monthPast.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(monthPastTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.monthPastMaxValue));
					jsonBuffer.append("\"}},");
					jsonBuffer.append("\"year\":{");
					jsonBuffer.append("\"present\":{\"values\":\"");
					for (int i=0;i<sc.year.length;i++) {
						if (sc.year[i] != null) jsonBuffer.append(valuesFormat.format(sc.year[i]));
						if (i < sc.year.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(yearTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.yearMaxValue));
					jsonBuffer.append("\"}");
					jsonBuffer.append(",\"past\":{\"values\":\"");
					for (int i=0;i<sc.yearPast.length;i++) {
						if (sc.yearPast[i] != null) jsonBuffer.append(valuesFormat.format(sc.yearPast[i]));
						if (i < sc.yearPast.length-1) jsonBuffer.append(",");
					}
					jsonBuffer.append("\",\"total\":\"");
					jsonBuffer.append(yearPastTotal);
					jsonBuffer.append("\",\"rangemin\":\"0\"");
					jsonBuffer.append(",\"rangemax\":\"");
					jsonBuffer.append(valuesFormat.format(sc.yearPastMaxValue));
					jsonBuffer.append("\"}}}");
				}
			}

			// Closes the "slots" array and then the root object.
			if (returnJson) jsonBuffer.append("]}");
		}

		return jsonBuffer;
	}

	/**
	 * Each add helper adds delta to the counter bucket and, when the row has a cost chart, adds
	 * cost to the same bucket there. A null bucket takes the value as it is, so buckets with no
	 * rows stay null.
	 */
	private void addToPastYear(int m, double delta, double cost, SlotCharts sc) {
		yearPast[m] = yearPast[m] == null ? delta : yearPast[m]+delta;
		if (sc != null) sc.yearPast[m] = sc.yearPast[m] == null ? cost : sc.yearPast[m]+cost;
	}

	private void addToYear(int m, double delta, double cost, SlotCharts sc) {
		year[m] = year[m] == null ? delta : year[m]+delta;
		if (sc != null) sc.year[m] = sc.year[m] == null ? cost : sc.year[m]+cost;
	}

	private void addToPastMonth(int d, double delta, double cost, SlotCharts sc) {
		monthPast[d] = monthPast[d] == null ? delta : monthPast[d]+delta;
		if (sc != null) sc.monthPast[d] = sc.monthPast[d] == null ? cost : sc.monthPast[d]+cost;
	}

	private void addToMonth(int d, double delta, double cost, SlotCharts sc) {
		month[d] = month[d] == null ? delta : month[d]+delta;
		if (sc != null) sc.month[d] = sc.month[d] == null ? cost : sc.month[d]+cost;
	}

	private void addToPastDay(int h, double delta, double cost, SlotCharts sc) {
		dayPast[h] = dayPast[h] == null ? delta : dayPast[h]+delta;
		if (sc != null) sc.dayPast[h] = sc.dayPast[h] == null ? cost : sc.dayPast[h]+cost;
	}

	private void addToDay(int h, double delta, double cost, SlotCharts sc) {
		day[h] = day[h] == null ? delta : day[h]+delta;
		if (sc != null) sc.day[h] = sc.day[h] == null ? cost : sc.day[h]+cost;
	}

	private void addToPastHour(int min, double delta, double cost, SlotCharts sc) {
		hourPast[min] = hourPast[min] == null ? delta : hourPast[min]+delta;
		if (sc != null) sc.hourPast[min] = sc.hourPast[min] == null ? cost : sc.hourPast[min]+cost;
	}

	private void addToHour(int min, double delta, double cost, SlotCharts sc) {
		hour[min] = hour[min] == null ? delta : hour[min]+delta;
		if (sc != null) sc.hour[min] = sc.hour[min] == null ? cost : sc.hour[min]+cost;
	}

	/**
	 * Builds one chart of values buckets from rows between the DB timestamps from and to, plus one
	 * cost chart per slot or a single combined cost chart. The bucket index depends on resolution
	 * and on whether values is small enough for a coarse index. values must cover every index the
	 * rows produce.
	 */
	@Override
	protected StringBuffer getBrowserData(
			DecimalFormat df, long from, long to, int resolution, int values) throws SQLException {

		Double[] baseChart = new Double[values];

		LinkedHashMap<Integer,SlotChart> sltCharts = null;
		if (slotRules != null) {
			if (separateCharts) {
				sltCharts = new LinkedHashMap<Integer,SlotChart>(slotRules.size());
				for (SlotRule s : slotRules) if (!sltCharts.containsKey(s.id)) sltCharts.put(s.id, new SlotChart(values));
			} else {
				sltCharts = new LinkedHashMap<Integer,SlotChart>(1);
				sltCharts.put(0, new SlotChart(values));
			}
		}

		ResultSet rs;
		synchronized (SELECT_STMT) {
			SELECT_STMT.setString(1, id);
			SELECT_STMT.setLong(2, from);
			SELECT_STMT.setLong(3, to);
			rs = SELECT_STMT.executeQuery();
		while (rs.next()) {

			long ts = rs.getLong(1);
			double delta = rs.getDouble(2);
			boolean locked = rs.getBoolean(4);
			double cost = 0;
			if (locked) cost = rs.getDouble(3);

			int y = (int)(ts/10000000000L);
		    int m = (int)((ts%10000000000L)/100000000L);
		    int d = (int)((ts%100000000L)/1000000L);
		    int h = (int)((ts%1000000L)/10000L);
		    int min = (int)((ts%10000L)/100L);

		    SlotChart sc = null;
		    if (slotRules != null) {
		    	SlotRule s = null;
			    try { 
			    	s = getSlot(y, m, d, h, min);
			    	// consolidated values have the cost locked
			    	if (!locked) cost = delta*s.rate;
			    } catch (Exception ex) { }
			    if (s != null) {
			    	if (separateCharts)
			    		sc = sltCharts.get(s.id);
			    	else
			    		sc = sltCharts.get(0);
			    }
		    }
		    
		    int i;
		    switch (resolution) {
			// With from in year Y and values 24, a row in year Y+1, month 3 goes to index 1*12+2 =
			// 14. With 10 values or fewer it goes to index 1.
			case 0: // year
				if (values <= 10) i = (int)(y-from/10000000000L);
				else i = (int)(y-from/10000000000L)*12+m-1;
				break;
			// Month 2, day 5 gives index 1*31+4 = 35 when values is above 12, and index 1
			// otherwise.
			case 1: // month
				if (values <= 12) i = m-1;
				else i = (m-1)*31+d-1;
				break;
			// Day 2 at 05:00 gives index 1*24+5 = 29 when values is above 31, and index 1
			// otherwise.
			case 2: // day
				if (values <= 31) i = d-1;
				else i = (d-1)*24+h;
				break;
			// With 60 values or fewer the index is the hour itself; otherwise 01:30 gives 1*60+30
			// = 90.
			case 3: // hour
				if (values <= 60) i = h;
				else i = h*60+min;
				break;
			// Any other resolution buckets by minute.
			default:
				i = min;
				break;
			}
			baseChart[i] = baseChart[i] == null ? delta : baseChart[i]+delta;
			if (sc != null) sc.chart[i] = sc.chart[i] == null ? cost : sc.chart[i]+cost;
	    }
		rs.close();
		}

		String maxValue = df.format(getMax(baseChart));
		String total = df.format(sum(baseChart));

		// Same layout as the computeCharts JSON, but with a single "browser" chart per element.
		StringBuffer jsonBuffer = new StringBuffer("{\"type\":\"counter\",");
		if (slotRules != null) {
			jsonBuffer.append("\"slots\":[");
			jsonBuffer.append("{\"label\":\"Counter\",");
		}
		jsonBuffer.append("\"browser\":{");
		jsonBuffer.append("\"data\":{\"values\":\"");
		for (int i=0;i<baseChart.length;i++) {
			if (baseChart[i] != null) jsonBuffer.append(df.format(baseChart[i]));
			if (i < baseChart.length-1) jsonBuffer.append(",");
		}
		jsonBuffer.append("\",\"total\":\"");
		jsonBuffer.append(total);
		jsonBuffer.append("\",\"rangemin\":\"0\"");
		jsonBuffer.append(",\"rangemax\":\"");
		jsonBuffer.append(maxValue);
		jsonBuffer.append("\"}}}");

		if (slotRules != null) {

			for (SlotChart sc : sltCharts.values()) sc.calculate();

			// With slotAlign, every slot chart takes the largest maximum among them.
			if (slotAlign) {
				double mv = 0;
				for (SlotChart sc : sltCharts.values()) if (sc.maxValue > mv) mv = sc.maxValue;
				for (SlotChart sc : sltCharts.values()) sc.maxValue = mv;
			}

			for (Map.Entry<Integer, CounterDataLogger.SlotChart> e : sltCharts.entrySet()) {
				Integer slotId = e.getKey();
				SlotChart sc = e.getValue();
				total = df.format(sc.total);
				jsonBuffer.append(",{\"label\":\"");
				if (separateCharts) {
					String lbl = slotLabels.get(slotId);
					if (lbl == null) lbl = "Slot "+slotId;
					jsonBuffer.append(lbl);
				} else {
					jsonBuffer.append("Cost");
				}
				jsonBuffer.append("\",\"browser\":{");
				jsonBuffer.append("\"data\":{\"values\":\"");
				for (int i=0;i<sc.chart.length;i++) {
					if (sc.chart[i] != null) jsonBuffer.append(df.format(sc.chart[i]));
					if (i < sc.chart.length-1) jsonBuffer.append(",");
				}
				jsonBuffer.append("\",\"total\":\"");
				jsonBuffer.append(total);
				jsonBuffer.append("\",\"rangemin\":\"0\"");
				jsonBuffer.append(",\"rangemax\":\"");
				jsonBuffer.append(df.format(sc.maxValue));
				jsonBuffer.append("\"}}}");
			}

			jsonBuffer.append("]}");
		}

		return jsonBuffer;
	}

	/**
	 * The first rule in file order whose date, weekday and time all match wins. When none matches
	 * it throws, and callers treat that as having no cost. It returns null only when there are no
	 * rules.
	 */
	private SlotRule getSlot(int year, int month, int day, int hour, int min) throws Exception {
		if (slotRules == null) return null;
		for (SlotRule s : slotRules) if (s.matches(year, month, day, hour, min)) return s;
		throw new Exception("no matching slot");
	}

	/**
	 * Removes every row stored for this id; errors are logged.
	 */
	@Override
	protected void clear() {
		try {
			PreparedStatement delete_stmt = dbConnection.prepareStatement("delete from dl_counter where id=?");
			delete_stmt.setString(1, id);
			delete_stmt.executeUpdate();
		} catch (SQLException e) {
			raldabex.errorLog("DataLogger ["+id+"] - Error deleting data: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Puts the counter's day array first, then each slot's day cost array in slotCharts order,
	 * matching getChartsNames. All of them are the arrays built by the last computeCharts call.
	 */
	@Override
	protected Vector<Double[]> getDayCharts() {
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(day);
		if (slotRules != null)
			for (SlotCharts sc : slotCharts.values()) charts.add(sc.day);
		return charts;
	}

	@Override
	protected Vector<Double[]> getDayPastCharts() {
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(dayPast);
		if (slotRules != null)
			for (SlotCharts sc : slotCharts.values()) charts.add(sc.dayPast);
		return charts;
	}

	@Override
	protected Vector<Double[]> getMonthCharts() {
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(month);
		if (slotRules != null)
			for (SlotCharts sc : slotCharts.values()) charts.add(sc.month);
		return charts;
	}

	@Override
	protected Vector<Double[]> getMonthPastCharts() {
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(monthPast);
		if (slotRules != null)
			for (SlotCharts sc : slotCharts.values()) charts.add(sc.monthPast);
		return charts;
	}

	@Override
	protected Vector<Double[]> getYearCharts() {
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(year);
		if (slotRules != null)
			for (SlotCharts sc : slotCharts.values()) charts.add(sc.year);
		return charts;
	}

	@Override
	protected Vector<Double[]> getYearPastCharts() {
		Vector<Double[]> charts = new Vector<Double[]>();
		charts.add(yearPast);
		if (slotRules != null)
			for (SlotCharts sc : slotCharts.values()) charts.add(sc.yearPast);
		return charts;
	}

	/**
	 * The names line up with the get*Charts vectors: id.count first, then one id.cost.s<n> per
	 * slot, or a single id.cost.
	 */
	@Override
	protected Vector<String> getChartsNames() {
		Vector<String> names = new Vector<String>();
		names.add(id+".count");
		if (slotRules != null) {
			if (separateCharts) {
				for (Integer i : slotCharts.keySet())
					names.add(id+".cost.s"+i);
			} else {
				names.add(id+".cost");
			}
		}
		return names;
	}

	/**
	 * One rule line of the slot file: a slot number, an optional inclusive time window, optional
	 * weekdays, an optional date pattern or range, and a rate per unit of delta. Each "*" means
	 * the field does not restrict anything.
	 */
	private class SlotRule {

		private class SlotTime {
			int hour, min;
			private SlotTime(int hour, int min) {
				this.hour = hour;
				this.min = min;
			}
			/**
			 * Parses "H:mm". The hour must be 0 to 23 and the minute 0 to 59, or an exception
			 * naming the time is thrown.
			 */
			private SlotTime(String t) throws Exception {
				String[] hm = t.split(":"); 
				hour = Integer.parseInt(hm[0]);
				min = Integer.parseInt(hm[1]);
				if (hour < 0 || hour > 23 || min < 0 || min > 59)
					throw new Exception("Invalid time "+t);
			}
			/**
			 * Hours are compared first, and minutes break a tie.
			 */
			private boolean isAfterOrEqualsTo(SlotTime t) {
				if (hour > t.hour) return true;
				if (hour == t.hour && min >= t.min) return true;
				return false;
			}
			private boolean isBeforeOrEqualsTo(SlotTime t) {
				if (hour < t.hour) return true;
				if (hour == t.hour && min <= t.min) return true;
				return false;
			}
		}

		private class SlotDate {
			/**
			 * -1 marks a wildcard field, which matches() skips.
			 */
			int year=-1, month=-1, day=-1;
			private SlotDate(int year, int month, int day) {
				this.year = year;
				this.month = month;
				this.day = day;
			}
			private SlotDate(String date) throws Exception {
				String[] ymd = date.split("/");
				if (!ymd[0].equals("*")) year = Integer.parseInt(ymd[0]);
				if (!ymd[1].equals("*")) {
					month = Integer.parseInt(ymd[1]);
					if (month < 1 || month > 12) throw new Exception("Invalid date "+date);
				}
				if (!ymd[2].equals("*")) {
					day = Integer.parseInt(ymd[2]);
					if (day < 1 || day > 31) throw new Exception("Invalid date "+date);
				}
			}
			private boolean matches(SlotDate anotherDate) {
				if (year != -1 && year != anotherDate.year) return false;
				if (month != -1 && month != anotherDate.month) return false;
				if (day != -1 && day != anotherDate.day) return false;
				return true;
			}
			/**
			 * Compares year, then month, then day, including equality; isAfterOrEqualTo mirrors
			 * it.
			 */
			private boolean isBeforeOrEqualTo(SlotDate d) {
				if (year < d.year) return true;
				if (year == d.year) {
					if (month < d.month) return true;
					if (month == d.month && day <= d.day) return true;
				}
				return false;
			}
			private boolean isAfterOrEqualTo(SlotDate d) {
				if (year > d.year) return true;
				if (year == d.year) {
					if (month > d.month) return true;
					if (month == d.month && day >= d.day) return true;
				}
				return false;
			}
		}

		private final int id;
		private final SlotTime startTime;
		private final SlotTime endTime;
		private final int[] dow;
		private final SlotDate startDate;
		private final boolean dateRange;
		private final SlotDate endDate;
		private final double rate;

		private SlotRule(String id, String time, String dow, String date, String rate) throws Exception {
			this.id = Integer.parseInt(id);

			// The time window is "HH:mm-HH:mm", inclusive at both ends. Because start <= t <= end
			// must both hold, a window whose end is before its start matches no time.
			if (!time.equals("*")) {
				String[] start_end = time.split("-");
				startTime = new SlotTime(start_end[0]);
				endTime = new SlotTime(start_end[1]);
			} else {
				startTime = null;
				endTime = null;
			}

			// Each character is one weekday digit, from 1 for Monday to 7 for Sunday as matches()
			// converts them. "12345" selects the working days.
			if (!dow.equals("*")) {
				this.dow = new int[dow.length()];
				for (int i=0; i<dow.length(); i++) {
					this.dow[i] = Integer.parseInt(Character.toString(dow.charAt(i)));
					if (this.dow[i] < 1 || this.dow[i] > 7)
						throw new Exception("Invalid day of week "+this.dow[i]);
				}
			} else {
				this.dow = null;
			}

			// The date is either a single pattern or a range "start-end", where either side may be
			// "*" for an open end. When the end is given, wildcards inside the bounds are
			// rejected.
			if (!date.equals("*")) {
				String[] start_end = date.split("-");
				if (!start_end[0].equals("*")) {
					startDate = new SlotDate(start_end[0]);
				} else {
					startDate = null;
				}
				if (start_end.length > 1) {
					dateRange = true;
					if (!start_end[1].equals("*")) {
						if ((!start_end[0].equals("*") && start_end[0].contains("*")) || start_end[1].contains("*"))
							throw new Exception("It is not allowed to use a wildcard character (*) for fields of date ranges");
						else endDate = new SlotDate(start_end[1]);
					} else {
						endDate = null;
					}
				} else {
					dateRange = false;
					endDate = null;
				}
			} else {
				dateRange = false;
				startDate = null;
				endDate = null;
			}

			this.rate = Double.parseDouble(rate);
		}

		private boolean matches(int year, int month, int day, int hour, int min) {

			// Date, weekday and time are checked in that order, and the first failing test returns
			// false.
			SlotDate dt = new SlotDate(year, month, day);
			if (!dateRange && startDate != null) {
				if (!startDate.matches(dt)) return false;
			} else if (startDate != null) {
				if (endDate != null) {
					if (!startDate.isBeforeOrEqualTo(dt) || !endDate.isAfterOrEqualTo(dt)) return false;
				} else {
					if (!startDate.isBeforeOrEqualTo(dt)) return false;
				}
			} else if (endDate != null) {
				if (!endDate.isAfterOrEqualTo(dt)) return false;
			}

			if (dow != null) {
				// Only year, month and day are set on a calendar built from the current time,
				// which is enough for DAY_OF_WEEK.
				GregorianCalendar cal = new GregorianCalendar();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month-1);
				cal.set(Calendar.DAY_OF_MONTH, day);
				int weekday = cal.get(Calendar.DAY_OF_WEEK);
				// Calendar numbers Sunday 1 through Saturday 7. This maps Sunday to 7 and every
				// other day down by one, so Monday becomes 1.
				weekday = weekday == 1 ? 7 : weekday-1;
				boolean listed = false;
				for (int allowedDay : dow) if (weekday == allowedDay) {listed = true; break;}
				if (!listed) return false;
			}

			if (startTime != null) {
				SlotTime t = new SlotTime(hour, min);
				if (!startTime.isBeforeOrEqualsTo(t) || !endTime.isAfterOrEqualsTo(t)) return false;
			}

			return true;
		}
	}

	/**
	 * Cost arrays for one slot, with the same shapes and bucket meanings as the counter arrays,
	 * plus the totals and maxima that calculate() fills.
	 */
	private class SlotCharts {
		Double[] hour = new Double[60];
		Double[] hourPast = new Double[60];
		Double[] day = new Double[24];
		Double[] dayPast = new Double[24];
		Double[] month = new Double[31];
		Double[] monthPast = new Double[31];
		Double[] year = new Double[12];
		Double[] yearPast = new Double[12];
		Double[] day_adjusted;
		Double[] dayPast_adjusted;
		double hourMaxValue;
		double hourPastMaxValue;
		double hourTotal;
		double hourPastTotal;
		double dayMaxValue;
		double dayPastMaxValue;
		double dayTotal;
		double dayPastTotal;
		double monthMaxValue;
		double monthPastMaxValue;
		double monthTotal;
		double monthPastTotal;
		double yearMaxValue;
		double yearPastMaxValue;
		double yearTotal;
		double yearPastTotal;

		/**
		 * Must run after all rows have been added. It folds the day arrays by hourInterval the
		 * same way as the counter, then takes getMax and sum for each chart.
		 */
		private void calculate(int hourInterval) {

			if (hourInterval != 1) {
				day_adjusted = new Double[24/hourInterval];
				dayPast_adjusted = new Double[24/hourInterval];
		    	for (int i=0; i<day.length; i++) {
		    		int h = i/hourInterval;
		    		if (day[i] != null)
		    			day_adjusted[h] = day_adjusted[h] == null ? day[i] : day_adjusted[h]+day[i];
		    		if (dayPast[i] != null)
		    			dayPast_adjusted[h] = dayPast_adjusted[h] == null ? dayPast[i] : dayPast_adjusted[h]+dayPast[i];
		    	}
			} else {
				day_adjusted = day;
				dayPast_adjusted = dayPast;
			}

			hourMaxValue = getMax(hour);
			hourPastMaxValue = getMax(hourPast);
			hourTotal = sum(hour);
			hourPastTotal = sum(hourPast);
			dayMaxValue = getMax(day_adjusted);
			dayPastMaxValue = getMax(dayPast_adjusted);
			dayTotal = sum(day_adjusted);
			dayPastTotal = sum(dayPast_adjusted);
			monthMaxValue = getMax(month);
			monthPastMaxValue = getMax(monthPast);
			monthTotal = sum(month);
			monthPastTotal = sum(monthPast);
			yearMaxValue = getMax(year);
			yearPastMaxValue = getMax(yearPast);
			yearTotal = sum(year);
			yearPastTotal = sum(yearPast);
		}
	}

	/**
	 * Browser-view cost chart for one slot, sized to the requested number of values; calculate()
	 * fills its maximum and total.
	 */
	private class SlotChart {
		Double[] chart;
		double maxValue;
		double total;
		private SlotChart(int values) {
			this.chart = new Double[values];
		}
		private void calculate() {
			maxValue = getMax(chart);
			total = sum(chart);
		}
	}
}
