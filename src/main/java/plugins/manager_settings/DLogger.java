/*
 * Holds one data logger's configuration, checks each option as it is set, shows it in a
 * per-session settings UI and writes it out as INI lines. The static methods restore logged rows
 * from a backup HSQLDB database and report table sizes. Every option is kept as a string, where
 * null means "not set": show() displays a default for it and writeIniDeclaration skips its key.
 * The type, fixed at construction, decides whether the counter or the range options are shown and
 * written. restoreFromBackup goes through Settings.dLoggers and copies the dl_counter or dl_range
 * rows of each enabled logger into the current database.
 */
package plugins.manager_settings;

import com.raldabex.DataLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;

/**
 * The id is inherited from Listable and set through the constructor's super call.
 */
public class DLogger extends Listable
{
	// ID regular expression pattern: alphanumeric characters and dots
	private final static String ID_REGEX = "[a-zA-Z0-9\\.]+";

	/**
	 * The value "counter" selects the counter options. show() treats any other non-null value as
	 * range, while writeIniDeclaration refuses anything other than "counter" or "range". When it
	 * is null, show() leaves every type-specific control untouched.
	 */
	private final String type;
	/**
	 * Options are stored as the raw text that was accepted. The setters turn "" into null, so an
	 * empty string is never stored and cleared input reads as unset everywhere.
	 */
	private String decimals, resolution, varSet, hourInterval, daysBeforeDelete, daysBeforeMonthConsolidation,
		daysBeforeDayConsolidation, daysBeforeHourConsolidation, hourConsolidationFactor, upperLimit, maxDelta,
		ratesLogFile, separateCharts, slotAlign, range, origin, outOfRangeMode;
	/**
	 * Starts true. A disabled logger gets a greyed list label and is skipped by restoreFromBackup.
	 */
	private boolean enabled = true;
	
	/**
	 * When check is false, any id is accepted. When it is true, "room.temp1" passes the pattern
	 * and "room-temp" throws before the type is assigned.
	 */
	DLogger(String id, String type, boolean check) throws InputException
	{
		super(id);
		// Checks Data Logger ID format (alphanumeric plus dot)
		if (check && !id.matches(ID_REGEX))
			throw new InputException("Illegal DataLogger ID: " + id);
		this.type = type;
		Settings.log(1, "Created DataLogger '" + this.id + "', type '" + this.type + "'");
	}
	
	@Override
	String getListLabel(String list)
	{
		// For example "counter - boiler.gas". A disabled logger gets the same text wrapped in a
		// grey HTML div.
		String lbl = type + " - " + id;
		if (enabled)
			return lbl;
		else
			return "<div style=\"color:#A0A0A0\">" + lbl + "</div>";
	}
	
	/**
	 * Pushes every field to the named UI controls of one session. The defaults shown for null
	 * fields ("1", "hour", "false", "1", or blank) only affect the display, and the fields
	 * themselves stay null.
	 */
	void show(String session)
	{
		Settings.uiSet("dlog.list", "value", id, session);
		Settings.uiSet("dlog.selected", "visible", "true", session);
		Settings.uiSet("dlog.enabled", "value", Boolean.toString(enabled), session);
		Settings.uiSet("dlog.decimals", "value", decimals==null ? "1" : decimals, session);
		Settings.uiSet("dlog.resolution", "value", resolution==null ? "hour" : resolution, session);
		Settings.uiSet("dlog.varset", "value", varSet==null ? "false" : varSet, session);
		Settings.uiSet("dlog.hourinterval", "value", hourInterval==null ? "1" : hourInterval, session);
		Settings.uiSet("dlog.daysbeforedelete", "value",
			daysBeforeDelete==null ? "" : daysBeforeDelete, session);
		Settings.uiSet("dlog.daysbeforemonthconsolidation", "value",
			daysBeforeMonthConsolidation==null ? "" : daysBeforeMonthConsolidation, session);
		Settings.uiSet("dlog.daysbeforedayconsolidation", "value",
			daysBeforeDayConsolidation==null ? "" : daysBeforeDayConsolidation, session);
		Settings.uiSet("dlog.daysbeforehourconsolidation", "value",
			daysBeforeHourConsolidation==null ? "" : daysBeforeHourConsolidation, session);
		Settings.uiSet("dlog.hourconsolidationfactor", "value",
			hourConsolidationFactor==null ? "" : hourConsolidationFactor, session);
		// With a null type, the counter and range controls keep whatever state the previously
		// shown logger left in them.
		if (type != null) {
			if (type.equals("counter")) {
				Settings.uiSet("dlog.opt.counter", "visible", "true", session);
				Settings.uiSet("dlog.opt.range", "visible", "false", session);
				// Each optional value drives three controls: the ".use" checkbox, the field's
				// enabled flag and its value. A null value gives an unchecked box, a disabled
				// field and a blank value.
				if (upperLimit != null) {
					Settings.uiSet("dlog.upperlimit.use", "value", "true", session);
					Settings.uiSet("dlog.upperlimit", "enabled", "true", session);
					Settings.uiSet("dlog.upperlimit", "value", upperLimit, session);
				}
				else {
					Settings.uiSet("dlog.upperlimit.use", "value", "false", session);
					Settings.uiSet("dlog.upperlimit", "enabled", "false", session);
					Settings.uiSet("dlog.upperlimit", "value", "", session);
				}
				if (maxDelta != null) {
					Settings.uiSet("dlog.maxdelta.use", "value", "true", session);
					Settings.uiSet("dlog.maxdelta", "enabled", "true", session);
					Settings.uiSet("dlog.maxdelta", "value", maxDelta, session);
				}
				else {
					Settings.uiSet("dlog.maxdelta.use", "value", "false", session);
					Settings.uiSet("dlog.maxdelta", "enabled", "false", session);
					Settings.uiSet("dlog.maxdelta", "value", "", session);
				}
				// The displayed defaults differ here: separateCharts shows "false" and slotAlign
				// shows "true".
				Settings.uiSet("dlog.separatecharts", "value", separateCharts==null ? "false" : separateCharts,
					session);
				Settings.uiSet("dlog.slotalign", "value", slotAlign==null ? "true" : slotAlign,
					session);
				if (ratesLogFile != null) {
					Settings.uiSet("dlog.rateslogfile.use", "value", "true", session);
					Settings.uiSet("dlog.rateslogfile", "enabled", "true", session);
					Settings.uiSet("dlog.rateslogfile", "value", ratesLogFile, session);
				}
				else {
					Settings.uiSet("dlog.rateslogfile.use", "value", "false", session);
					Settings.uiSet("dlog.rateslogfile", "enabled", "false", session);
					Settings.uiSet("dlog.rateslogfile", "value", "", session);
				}
			}
			else { // range
				// Reached for every non-null type other than "counter", not only for "range".
				Settings.uiSet("dlog.opt.counter", "visible", "false", session);
				Settings.uiSet("dlog.opt.range", "visible", "true", session);
				if (origin != null) {
					Settings.uiSet("dlog.origin.use", "value", "true", session);
					Settings.uiSet("dlog.origin", "enabled", "true", session);
					Settings.uiSet("dlog.origin", "value", origin, session);
				}
				else {
					Settings.uiSet("dlog.origin.use", "value", "false", session);
					Settings.uiSet("dlog.origin", "enabled", "false", session);
					Settings.uiSet("dlog.origin", "value", "", session);
				}
				if (range != null) {
					Settings.uiSet("dlog.range.use", "value", "true", session);
					Settings.uiSet("dlog.range", "enabled", "true", session);
					Settings.uiSet("dlog.range", "value", range, session);
					// The out-of-range mode only applies when a bound is marked with '!'. For
					// "0!:100" the mode is enabled and defaults to "cut". For "0:100" it is
					// blanked, disabled and its label is dimmed to opacity 0.5.
					if (range.indexOf('!') >= 0) {
						Settings.uiSet("dlog.outofrangemode", "value",
							outOfRangeMode==null ? "cut" : outOfRangeMode, session);
						Settings.uiSet("dlog.outofrangemode", "enabled", "true", session);
						Settings.uiSet("dlog.outofrangemode.label", "opacity", "1", session);
					}
					else {
						Settings.uiSet("dlog.outofrangemode", "value", "", session);
						Settings.uiSet("dlog.outofrangemode", "enabled", "false", session);
						Settings.uiSet("dlog.outofrangemode.label", "opacity", "0.5", session);
					}
				}
				else {
					Settings.uiSet("dlog.range.use", "value", "false", session);
					Settings.uiSet("dlog.range", "enabled", "false", session);
					Settings.uiSet("dlog.range", "value", "", session);
					Settings.uiSet("dlog.outofrangemode", "value", "", session);
					Settings.uiSet("dlog.outofrangemode", "enabled", "false", session);
					Settings.uiSet("dlog.outofrangemode.label", "opacity", "0.5", session);
				}
			}
		}
	}
	
	// Accepted Data Logger options

	void setDecimals(String decimals) throws InputException
	{
		// Every setter below follows this pattern. Null and "" both clear the option. Any other
		// value is checked, and an invalid one throws InputException, leaving the field unchanged
		// because the assignment comes after the check.
		if (decimals != null) {
			if (decimals.equals(""))
				decimals = null;
			else {
				try {
					// The parsed number is discarded, so any int is accepted: "-2" passes and
					// "1.5" throws.
					Integer.parseInt(decimals);
				}
				catch (Exception e) {
					throw new InputException("Illegal decimals value for DataLogger '" + id + "': " +
						decimals);
				}
			}
		}
		this.decimals = decimals;
		Settings.log(1, "DataLogger '" + id + "' - decimals set to: " + this.decimals);
	}
	
	void setVarSet(String varSet) throws InputException
	{
		if (varSet != null) {
			// Only lowercase "true" or "false" are accepted, so "TRUE" throws.
			if (varSet.equals(""))
				varSet = null;
			else if (!varSet.equals("true") && !varSet.equals("false"))
				throw new InputException("Illegal varSet value for DataLogger '" + id + "': " +
					varSet);
		}
		this.varSet = varSet;
		Settings.log(1, "DataLogger '" + id + "' - varSet set to: " + this.varSet);
	}
	
	void setResolution(String resolution) throws InputException
	{
		if (resolution != null) {
			// Only these four exact words are accepted.
			if (resolution.equals(""))
				resolution = null;
			else if (!resolution.equals("month") && !resolution.equals("day") &&
				!resolution.equals("hour") && !resolution.equals("minute"))
					throw new InputException("Illegal resolution value for DataLogger '" + id +
						"': " + resolution);
		}
		this.resolution = resolution;
		Settings.log(1, "DataLogger '" + id + "' - resolution set to: " + this.resolution);
	}
	
	void setHourInterval(String hourInterval) throws InputException
	{
		if (hourInterval != null) {
			if (hourInterval.equals(""))
				hourInterval = null;
			else {
				try {
					int hi = Integer.parseInt(hourInterval);
					// The value must divide 24, so 1, 2, 3, 4, 6, 8, 12 and 24 pass, while 5 fails
					// because 24 % 5 = 4. Testing hi <= 0 first keeps 24 % 0 from being evaluated.
					// The bare Exception sends range failures into the same catch as parse
					// failures.
					if (hi <= 0 || 24 % hi != 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal hourInterval value for DataLogger '" +
						id + "': " + hourInterval);
				}
			}
		}
		this.hourInterval = hourInterval;
		Settings.log(1, "DataLogger '" + id + "' - hourInterval set to: " + this.hourInterval);
	}
	
	void setDaysBeforeDelete(String daysBeforeDelete) throws InputException
	{
		if (daysBeforeDelete != null) {
			if (daysBeforeDelete.equals(""))
				daysBeforeDelete = null;
			else {
				try {
					int d = Integer.parseInt(daysBeforeDelete);
					// Zero is allowed and only negative numbers are rejected. The same rule holds
					// for the three consolidation-day setters that follow.
					if (d < 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal daysBeforeDelete value for DataLogger '" + id +
						"': " + daysBeforeDelete);
				}
			}
		}
		this.daysBeforeDelete = daysBeforeDelete;
		Settings.log(1, "DataLogger '" + id + "' - daysBeforeDelete set to: " + this.daysBeforeDelete);
	}
	
	void setDaysBeforeMonthConsolidation(String daysBeforeMonthConsolidation) throws InputException
	{
		if (daysBeforeMonthConsolidation != null) {
			if (daysBeforeMonthConsolidation.equals(""))
				daysBeforeMonthConsolidation = null;
			else {
				try {
					int d = Integer.parseInt(daysBeforeMonthConsolidation);
					// Same check as daysBeforeDelete: an integer of 0 or more.
					if (d < 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal daysBeforeMonthConsolidation value for " +
						"DataLogger '" + id + "': " + daysBeforeMonthConsolidation);
				}
			}
		}
		this.daysBeforeMonthConsolidation = daysBeforeMonthConsolidation;
		Settings.log(1, "DataLogger '" + id + "' - daysBeforeMonthConsolidation set to: " + this.daysBeforeMonthConsolidation);
	}
	
	void setDaysBeforeDayConsolidation(String daysBeforeDayConsolidation) throws InputException
	{
		if (daysBeforeDayConsolidation != null) {
			if (daysBeforeDayConsolidation.equals(""))
				daysBeforeDayConsolidation = null;
			else {
				try {
					int d = Integer.parseInt(daysBeforeDayConsolidation);
					// Same check: an integer of 0 or more.
					if (d < 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal daysBeforeDayConsolidation value for " +
						"DataLogger '" + id + "': " + daysBeforeDayConsolidation);
				}
			}
		}
		this.daysBeforeDayConsolidation = daysBeforeDayConsolidation;
		Settings.log(1, "DataLogger '" + id + "' - daysBeforeDayConsolidation set to: " + this.daysBeforeDayConsolidation);
	}
	
	void setDaysBeforeHourConsolidation(String daysBeforeHourConsolidation) throws InputException
	{
		if (daysBeforeHourConsolidation != null) {
			if (daysBeforeHourConsolidation.equals(""))
				daysBeforeHourConsolidation = null;
			else {
				try {
					int d = Integer.parseInt(daysBeforeHourConsolidation);
					// Same check: an integer of 0 or more.
					if (d < 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal daysBeforeHourConsolidation value for " +
						"DataLogger '" + id + "': " + daysBeforeHourConsolidation);
				}
			}
		}
		this.daysBeforeHourConsolidation = daysBeforeHourConsolidation;
		Settings.log(1, "DataLogger '" + id + "' - daysBeforeHourConsolidation set to: " + this.daysBeforeHourConsolidation);
	}
	
	void setHourConsolidationFactor(String hourConsolidationFactor) throws InputException
	{
		if (hourConsolidationFactor != null) {
			if (hourConsolidationFactor.equals(""))
				hourConsolidationFactor = null;
			else {
				try {
					int d = Integer.parseInt(hourConsolidationFactor);
					// The value must be a divisor of 60 below 60: 1, 2, 3, 4, 5, 6, 10, 12, 15, 20
					// or 30. Here 60 fails on d >= 60, and 7 fails because 60 % 7 = 4.
					if (d < 1 || d >= 60 || 60 % d != 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal hourConsolidationFactor value for " +
						"DataLogger '" + id + "': " + hourConsolidationFactor);
				}
			}
		}
		this.hourConsolidationFactor = hourConsolidationFactor;
		Settings.log(1, "DataLogger '" + id + "' - hourConsolidationFactor set to: " + this.hourConsolidationFactor);
	}
	
	// Counter-specific options
	
	void setUpperLimit(String upperLimit) throws InputException
	{
		if (upperLimit != null) {
			if (upperLimit.equals(""))
				upperLimit = null;
			else {
				try {
					// Any non-negative double passes, including "0" and forms such as "1e6" that
					// Double.parseDouble accepts.
					double d = Double.parseDouble(upperLimit);
					if (d < 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal upperLimit value for DataLogger '" + id + "': " +
						upperLimit);
				}
			}
		}
		this.upperLimit = upperLimit;
		Settings.log(1, "DataLogger '" + id + "' - upperLimit set to: " + this.upperLimit);
	}
	
	void setMaxDelta(String maxDelta) throws InputException
	{
		if (maxDelta != null) {
			if (maxDelta.equals(""))
				maxDelta = null;
			else {
				try {
					double d = Double.parseDouble(maxDelta);
					// The value must be strictly positive, so "0" is rejected here, unlike
					// upperLimit.
					if (d <= 0)
						throw new Exception();
				}
				catch (Exception e) {
					throw new InputException("Illegal maxDelta value for DataLogger '" + id + "': " +
						maxDelta);
				}
			}
		}
		this.maxDelta = maxDelta;
		Settings.log(1, "DataLogger '" + id + "' - maxDelta set to: " + this.maxDelta);
	}
	
	void setSeparateCharts(String separateCharts) throws InputException
	{
		// As with varSet, only lowercase "true" or "false" are accepted.
		if (separateCharts != null) {
			if (separateCharts.equals(""))
				separateCharts = null;
			else if (!separateCharts.equals("true") && !separateCharts.equals("false"))
				throw new InputException("Illegal separateCharts value for DataLogger '" + id +
					"': " + separateCharts);
		}
		this.separateCharts = separateCharts;
		Settings.log(1, "DataLogger '" + id + "' - separateCharts set to: " + this.separateCharts);
	}
	
	void setSlotAlign(String slotAlign) throws InputException
	{
		if (slotAlign != null) {
			if (slotAlign.equals(""))
				slotAlign = null;
			else if (!slotAlign.equals("true") && !slotAlign.equals("false"))
				throw new InputException("Illegal slotAlign value for DataLogger '" + id +
					"': " + slotAlign);
		}
		this.slotAlign = slotAlign;
		Settings.log(1, "DataLogger '" + id + "' - slotAlign set to: " + this.slotAlign);
	}
	
	void setRatesLogFile(String ratesLogFile) throws InputException
	{
		// Any non-empty text is stored as it is, with no check, so this setter never throws.
		if (ratesLogFile != null && ratesLogFile.equals(""))
			ratesLogFile = null;
		this.ratesLogFile = ratesLogFile;
		Settings.log(1, "DataLogger '" + id + "' - ratesLogFile set to: " + this.ratesLogFile);
	}
	
	// Range-specific options

	void setOrigin(String origin) throws InputException
	{
		if (origin != null) {
			if (origin.equals(""))
				origin = null;
			else {
				try {
					// Any double is accepted, negative ones included, and the parsed value is
					// discarded.
					Double.parseDouble(origin);
				}
				catch (Exception e) {
					throw new InputException("Illegal origin value for DataLogger '" + id + "': " +
						origin);
				}
			}
		}
		this.origin = origin;
		Settings.log(1, "DataLogger '" + id + "' - origin set to: " + this.origin);
	}
	
	void setRange(String range) throws InputException
	{
		if (range != null) {
			// The value must be two numbers separated by a colon, each with an optional sign, an
			// optional decimal part and an optional trailing '!'. "-10.5!:40" passes. "10:" and
			// ".5:1" fail, because digits are required before the dot.
			if (range.equals(""))
				range = null;
			else if (!range.matches("[-|+]?\\d+(\\.\\d+)?(!)?:[-|+]?\\d+(\\.\\d+)?(!)?"))
				throw new InputException("Illegal range value for DataLogger '" + id + "': " +
					range);
		}
		this.range = range;
		Settings.log(1, "DataLogger '" + id + "' - range set to: " + this.range);
	}
	
	void setOutOfRangeMode(String outOfRangeMode) throws InputException
	{
		if (outOfRangeMode != null) {
			if (outOfRangeMode.equals(""))
				outOfRangeMode = null;
			else if (!outOfRangeMode.equals("cut") && !outOfRangeMode.equals("ignore"))
				throw new InputException("Illegal outOfRangeMode value for DataLogger '" + id + "': " +
					outOfRangeMode);
		}
		this.outOfRangeMode = outOfRangeMode;
		Settings.log(1, "DataLogger '" + id + "' - outOfRangeMode set to: " + this.outOfRangeMode);
	}
	
	// INI file

	void writeIniDeclaration(BufferedWriter bw) throws IOException
	{
		// These checks run before the null test on bw. For a missing or unknown type, an Error is
		// built with the message and this logger, and nothing is written.
		if (type == null) {
			new Error("Data Logger '" + id + "' - Type not specified. Remove this Data Logger",
				this);
			return;
		}
		if (!type.equals("counter") && !type.equals("range")) {
			new Error("Data Logger '" + id + "' - Type not valid. Remove this Data Logger",
				this);
			return;
		}
		// A null writer makes the method only run the type checks above.
		if (bw != null) {
			// Each option becomes one line of the form "DataLoggers.<id>.<Key> = <value>", for
			// example "DataLoggers.boiler.gas.Type = counter". Type always comes first, and null
			// options produce no line.
			bw.write("DataLoggers." + id + ".Type");
			bw.write(" = ");
			bw.write(type);
			bw.write("\n");
			if (decimals != null) {
				bw.write("DataLoggers." + id + ".Decimals");
				bw.write(" = ");
				bw.write(decimals);
				bw.write("\n");
			}
			if (resolution != null) {
				bw.write("DataLoggers." + id + ".Resolution");
				bw.write(" = ");
				bw.write(resolution);
				bw.write("\n");
			}
			if (varSet != null) {
				bw.write("DataLoggers." + id + ".VarSet");
				bw.write(" = ");
				bw.write(varSet);
				bw.write("\n");
			}
			if (hourInterval != null) {
				bw.write("DataLoggers." + id + ".HourInterval");
				bw.write(" = ");
				bw.write(hourInterval);
				bw.write("\n");
			}
			if (daysBeforeDelete != null) {
				bw.write("DataLoggers." + id + ".DaysBeforeDelete");
				bw.write(" = ");
				bw.write(daysBeforeDelete);
				bw.write("\n");
			}
			if (daysBeforeMonthConsolidation != null) {
				bw.write("DataLoggers." + id + ".DaysBeforeMonthConsolidation");
				bw.write(" = ");
				bw.write(daysBeforeMonthConsolidation);
				bw.write("\n");
			}
			if (daysBeforeDayConsolidation != null) {
				bw.write("DataLoggers." + id + ".DaysBeforeDayConsolidation");
				bw.write(" = ");
				bw.write(daysBeforeDayConsolidation);
				bw.write("\n");
			}
			if (daysBeforeHourConsolidation != null) {
				bw.write("DataLoggers." + id + ".DaysBeforeHourConsolidation");
				bw.write(" = ");
				bw.write(daysBeforeHourConsolidation);
				bw.write("\n");
			}
			if (hourConsolidationFactor != null) {
				bw.write("DataLoggers." + id + ".HourConsolidationFactor");
				bw.write(" = ");
				bw.write(hourConsolidationFactor);
				bw.write("\n");
			}
			// The keys for upperLimit and maxDelta carry a "Counter" prefix, unlike the field
			// names.
			if (type.equals("counter")) {
				if (upperLimit != null) {
					bw.write("DataLoggers." + id + ".CounterUpperLimit");
					bw.write(" = ");
					bw.write(upperLimit);
					bw.write("\n");
				}
				if (maxDelta != null) {
					bw.write("DataLoggers." + id + ".CounterMaxDelta");
					bw.write(" = ");
					bw.write(maxDelta);
					bw.write("\n");
				}
				if (separateCharts != null) {
					bw.write("DataLoggers." + id + ".SeparateCharts");
					bw.write(" = ");
					bw.write(separateCharts);
					bw.write("\n");
				}
				if (slotAlign != null) {
					bw.write("DataLoggers." + id + ".SlotAlign");
					bw.write(" = ");
					bw.write(slotAlign);
					bw.write("\n");
				}
				if (ratesLogFile != null) {
					bw.write("DataLoggers." + id + ".RatesLogFile");
					bw.write(" = ");
					bw.write(ratesLogFile);
					bw.write("\n");
				}
			}
			else { // range
				if (origin != null) {
					bw.write("DataLoggers." + id + ".Origin");
					bw.write(" = ");
					bw.write(origin);
					bw.write("\n");
				}
				if (range != null) {
					bw.write("DataLoggers." + id + ".Range");
					bw.write(" = ");
					bw.write(range);
					bw.write("\n");
					// OutOfRangeMode is only written inside the range block, so a mode stored
					// without a range is not saved.
					if (outOfRangeMode != null) {
						bw.write("DataLoggers." + id + ".OutOfRangeMode");
						bw.write(" = ");
						bw.write(outOfRangeMode);
						bw.write("\n");
					}
				}
			}
		}
	}
	
	/**
	 * This flag is read by getListLabel and restoreFromBackup.
	 */
	void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Copies rows from a backup database into the current one for each enabled logger. With
	 * overwrite true, an existing row with the same id and ts is updated, and otherwise the row is
	 * inserted. With overwrite false, only inserts are tried, and rows already present keep their
	 * current values. The folder checks run before any connection is opened.
	 */
	static void restoreFromBackup(String backupDirectory, boolean overwrite) throws Exception
	{
		if (backupDirectory.length()==0)
			throw new Exception("Backup folder not specified");
		// Only the exact string "data" is rejected by this test.
		if (backupDirectory.equals("data"))
			throw new Exception("The folder 'data' contains RALDABEX's database");
		File dir = new File(backupDirectory);
		if (!dir.exists() || !dir.isDirectory())
			throw new Exception("Database backup folder not found: " + backupDirectory);
	
	    // Opens the backup hsqldb database file
	    Connection backupdDbConnection;
	    try {
	    	// Opens the database files inside the backup folder through the HSQLDB file URL. The
	    	// write_delay_millis setting is an HSQLDB connection property.
	    	backupdDbConnection = DriverManager.getConnection("jdbc:hsqldb:file:" + backupDirectory + 
	    		"/raldabex;hsqldb.write_delay_millis=100", "raldabex", "<DB_PASSWORD>");
	    }
	    catch (Exception e) {
	    	throw new Exception("Coudn't connect to backup database", e);
	    }
	
	    // Gets RALDABEX's current database connection
	    Connection dbConnection;
	    try {
	        dbConnection = Settings.getRaldabexDBConnection();
	    }
	    catch (Exception e) {
	    	throw new Exception("Coudn't connect to raldabex database", e);
	    }
	
	    Settings.log(3, "Starting data loggers backup restore...");
	    ResultSet rs = null;
	    Statement backupDbStmt = null, dbStmt = null;
	    try {
	    	backupDbStmt = backupdDbConnection.createStatement();
	    	dbStmt = dbConnection.createStatement();
	    	// Disabled loggers are skipped, so their rows in the current database are left as they
	    	// were.
	    	for (DLogger dl: Settings.dLoggers.values()) {
	    		if (dl.isEnabled()) {
	    			// These uiSet calls pass no session, unlike those in show(). The progress
	    			// value restarts at 0 for each logger.
	    			Settings.uiSet("dlog.bckp_restore_dl", "value", dl.id);
	    			Settings.uiSet("dlog.bckp_restore_progr", "value", "0");
	    			if (dl.type.equals("counter")) {
	    		   		// Counting the rows first gives the divisor for the progress percentage.
	    		   		// With tot = 200, after 50 rows the value is 50 * 100 / 200 = 25.
	    		   		rs = backupDbStmt.executeQuery(
	    		   			"select count(*) from dl_counter where id = '" + dl.id + "'");
	    				rs.next();
	    				int tot = rs.getInt(1);
	    				rs.close();
	    				rs = backupDbStmt.executeQuery("select * from dl_counter where id = '" + dl.id + "'");
		    			int progr = 0;
	    				while (rs.next()) {
	    					long ts = rs.getLong("ts");
	    					// getDouble returns 0 for SQL NULL, so wasNull tells a real 0 apart
	    					// from a missing value. A missing value is written back as the SQL
	    					// literal null.
	    					Double delta = Double.valueOf(rs.getDouble("delta"));
	    					if (rs.wasNull())
	    						delta = null;
	    					Double cost = Double.valueOf(rs.getDouble("cost"));
	    					if (rs.wasNull())
	    						cost = null;
	    					boolean locked = rs.getBoolean("locked");
	    					int count = 0;
	    					// An update count of 0 means no row exists for this id and ts, so the
	    					// code falls through to the insert. Without overwrite, count stays 0
	    					// and an insert is always tried.
	    					if (overwrite)
	    						count = dbStmt.executeUpdate("update dl_counter set delta = " +
	    							(delta==null ? "null" : delta) + ", cost = " + (cost==null ? "null" : cost) +
	    							", locked = " + locked + " where id = '" + dl.id + "'" +
	    							" and ts = " + ts);
	    					if (count == 0)
	    						try {
	    							dbStmt.executeUpdate("insert into dl_counter (id, ts, delta, cost, locked) values " +
	    								"('" + dl.id + "'," + ts + "," + (delta==null? "null" : delta) + "," +
	    								(cost==null ? "null" : cost) + "," + locked + ")");
	    						}
	    						catch (SQLIntegrityConstraintViolationException e) {
	    							if (overwrite)
	    								throw e;
	    						}
	    					progr++;
	    					if (progr % 50 == 0)
	    						Settings.uiSet("dlog.bckp_restore_progr", "value", "" + (progr*100/tot));
	    				}
	    			}
	    			else {
	    		   		rs = backupDbStmt.executeQuery(
	    		   			"select count(*) from dl_range where id = '" + dl.id + "'");
	    				rs.next();
	    				int tot = rs.getInt(1);
	    				rs.close();
	    				rs = backupDbStmt.executeQuery("select * from dl_range where id = '" + dl.id + "'");
		    			int progr = 0;
	    				while (rs.next()) {
	    					long ts = rs.getLong("ts");
	    					// Unlike the counter branch, wasNull is not checked here, so a NULL
	    					// value is copied as 0.
	    					double vmin = rs.getDouble("vmin");
	    					double vmax = rs.getDouble("vmax");
	    					double vavg = rs.getDouble("vavg");
	    					int vcount = rs.getInt("vcount");
	    					int count = 0;
	    					if (overwrite)
	    						count = dbStmt.executeUpdate(
	    							"update dl_range set vmin = " + vmin + ", vmax = " + vmax +
	    							", vavg = " + vavg + ", vcount = " + vcount +
	    							" where id = '" + dl.id + "'" + " and ts = " + ts);
	    					if (count == 0) {
	    						try {
			    					dbStmt.executeUpdate("insert into dl_range (id, ts, vmin, vmax, vavg, vcount) " +
			    						"values ('" + dl.id + "', " + ts + ", " + vmin + ", " + vmax + ", " +
			    						vavg + ", " + vcount + ")");
			    		    		}
	    						catch (SQLIntegrityConstraintViolationException e) {
	    							if (overwrite)
	    								throw e;
	    						}
	    					}
	    					progr++;
	    					if (progr % 50 == 0)
	    						Settings.uiSet("dlog.bckp_restore_progr", "value", "" + (progr*100/tot));
	    				}
	    			}
	    			// Closes the row set of this logger before the next logger reuses rs.
	    			rs.close();
	    		}
	    	}
	    	// Reached only after every enabled logger was copied without an exception.
	    	DataLogger.resetFirstDBEntryDates();
	    	Settings.log(3, "Data loggers restored");
	    }
	    catch (Exception e) {
	    	Settings.log(0, "Error restoring data from database backup: " + e.getLocalizedMessage());
	    	throw new Exception("Error restoring data from database backup: " +
	    		e.getLocalizedMessage(), e);
	    }
	    finally {
	    	// Each close has its own try, so a null or failing resource does not stop the others
	    	// from closing. Only the backup connection is closed, and the current connection
	    	// obtained from Settings stays open.
	    	try {
	    		rs.close();
	    	}
	    	catch (Exception x) {
	    	}
	    	try {
	    		backupDbStmt.close();
	    	}
	    	catch (Exception x) {
	    	}
	    	try {
	    		dbStmt.close();
	    	}
	    	catch (Exception x) {
	    	}
	    	try {
		    	backupdDbConnection.close();
	    	}
	    	catch (Exception x) {
	    	}
	    }
	}
	
	// Shows Data Logger tables size
	static void showSizes() throws Exception
	{
	    Connection dbConnection;
	    try {
	        dbConnection = Settings.getRaldabexDBConnection();
	    }
	    catch (Exception e) {
	    	throw new Exception("Coudn't connect to raldabex database", e);
	    }
		ResultSet rs = null;
		Statement dbStmt = null;
		try {
	    	dbStmt = dbConnection.createStatement();
			StringBuilder table = new StringBuilder("<table style=\"width:100%; " +
				"border-collapse:collapse;\">");
			table.append("<tr bgcolor=\"#B8B8B8\" style=\"font-weight:bold;\"><td>" +
				"Type</td><td>ID</td><td style=\"text-align:center\">Rows</td></tr>");
	    	rs = dbStmt.executeQuery("select ID, count(*) from dl_counter group by ID");
	    	long tot = 0;
	    	boolean bg = true;
	    	while (rs.next()) {
	    		table.append("<tr");
	    		// The assignment flips bg before it is tested. Since bg starts true, the first row
	    		// is plain and the second is shaded. bg is not reset between the two queries, so
	    		// the shading alternates on across both tables.
	    		if (bg = !bg)
	    			table.append(" bgcolor=\"#D0D0D0\"");
	    		table.append("><td>counter</td><td>");
	    		table.append(rs.getString(1));
	    		table.append("</td><td style=\"text-align:right\">");
	    		long count = rs.getLong(2);
	    		table.append(count);
	    		table.append("&nbsp;</td></tr>");
	    		tot += count;
	    	}
	    	rs.close();
	    	rs = dbStmt.executeQuery("select ID, count(*) from dl_range group by ID");
	    	while (rs.next()) {
	    		table.append("<tr");
	    		if (bg = !bg)
	    			table.append(" bgcolor=\"#D0D0D0\"");
	    		table.append("><td>range</td><td>");
	    		table.append(rs.getString(1));
	    		table.append("</td><td style=\"text-align:right\">");
	    		long count = rs.getLong(2);
	    		table.append(count);
	    		table.append("&nbsp;</td></tr>");
	    		tot += count;
	    	}
			table.append("<tr bgcolor=\"#B8B8B8\" style=\"font-weight: bold;\"");
			table.append("><td colspan=\"2\">Total</td><td style=\"text-align:right\">");
			table.append(tot);
			table.append("&nbsp;</td></tr>");
	    	// The total is the sum of the counts from both tables, and the control is set with no
	    	// session argument.
	    	Settings.uiSet("dlog.sizes", "value", table.toString());
		}
		finally {
			try {
				rs.close();
			}
			catch (Exception x) {
			}
		}
	}
}
