/*
 * Holds one schedule entry and decides whether a given moment falls inside it. Dates are yyyymmdd
 * strings and times are hhmm strings, and "*" is the wildcard; because both formats have a fixed
 * width, they can be compared as strings. A date_to of the form "*yyyymmdd" marks a yearly range,
 * in which only the month and day are compared. The constructor validates its input and
 * precomputes Calendars and the repeat base. match tests a full moment, and daterangematch tests
 * the date range alone. Both return false on any exception.
 */
package com.raldabex;

import java.util.Calendar;

class Schedule
{
	String name;
	String description;
	boolean daily_mode;
	String date_from;
	String time_from;
	String date_to;
	String time_to;
	Calendar from;
	Calendar to;
	boolean yearly_repeat;
	String dow;
	/**
	 * Minutes after midnight of time_from: "0830" gives 510, and "*" gives 0. The value is -1
	 * unless repeat_on and repeat_off are both positive.
	 */
	int repeat_base;
	int repeat_on;
	int repeat_off;
	boolean lock;
	boolean trigger_mode;
	boolean enabled;
	
	int state = -1;


	/**
	 * The parameters list date_from, date_to, time_from, time_to in that order, unlike the fields.
	 * Each value is checked before any field is set, and a bad value throws with the field's name.
	 * A time_to of "-" is accepted only in daily mode, where it selects trigger mode.
	 */
	Schedule(String name, String description, boolean daily_mode, String date_from, String date_to, String time_from, String time_to, String dow, int repeat_on, int repeat_off, boolean lock, boolean enabled) throws Exception
	{
		if (!date_from.equals("*") && !UserScheduler.isValidDate(date_from)) throw new Exception("date_from value is invalid");
		if (!date_to.equals("*") && !UserScheduler.isValidDate(date_to)) throw new Exception("date_to value is invalid");
		if (!time_from.equals("*") && !UserScheduler.isValidTime(time_from)) throw new Exception("time_from value is invalid");
		if (time_to.equals("-"))
		{
			if (!daily_mode) throw new Exception("time_to value is invalid");
		}
		else if (!time_to.equals("*") && !UserScheduler.isValidTime(time_to)) throw new Exception("time_to value is invalid");
		if (!dow.equals("*") && !UserScheduler.isValidDow(dow)) throw new Exception("dow value is invalid");
		if (repeat_on < 0) throw new Exception("repeat_on value is invalid");
		if (repeat_off < 0) throw new Exception("repeat_off value is invalid");

		this.name = new String(name);
		this.description = (description == null) ? "" : new String(description);
		this.daily_mode = daily_mode;
		this.date_from = new String(date_from);
		this.time_from = new String(time_from);
		this.date_to = new String(date_to);
		this.time_to = new String(time_to);

		if ((date_to.length() > 1) && (date_to.startsWith("*"))) this.yearly_repeat = true;

		if (this.daily_mode)
		{
			this.from = null;
			this.to = null;
			if (time_to.equals("-")) this.trigger_mode = true;
		}
		else
		{
			this.trigger_mode = false;
			
			// Outside daily mode, a date and its time must both be concrete or both be "*"; any
			// mix reaches parseInt with "*" and throws out of the constructor.
			if (date_from.equals("*") && time_from.equals("*"))
			{
				from = null;
			}
			else
			{
				from = Calendar.getInstance();
				from.clear();
				// Calendar months start at 0, so the month is reduced by one.
				from.set(Integer.parseInt(date_from.substring(0, 4)), Integer.parseInt(date_from.substring(4, 6)) - 1, Integer.parseInt(date_from.substring(6)), Integer.parseInt(time_from.substring(0, 2)), Integer.parseInt(time_from.substring(2)));
			}
			
			if (date_to.equals("*") && time_to.equals("*"))
			{
				to = null;
			}
			else if (yearly_repeat)
			{
				to = Calendar.getInstance();
				to.clear();
				// substring starts at 1 so that the leading "*" of the yearly form is skipped.
				to.set(Integer.parseInt(date_to.substring(1, 5)), Integer.parseInt(date_to.substring(5, 7)) - 1, Integer.parseInt(date_to.substring(7)), Integer.parseInt(time_to.substring(0, 2)), Integer.parseInt(time_to.substring(2)));
			}
			else
			{
				to = Calendar.getInstance();
				to.clear();
				to.set(Integer.parseInt(date_to.substring(0, 4)), Integer.parseInt(date_to.substring(4, 6)) - 1, Integer.parseInt(date_to.substring(6)), Integer.parseInt(time_to.substring(0, 2)), Integer.parseInt(time_to.substring(2)));
			}
		}
	
		this.dow = new String(dow);
		this.repeat_on = repeat_on;
		this.repeat_off = repeat_off;
		this.enabled = enabled;
		this.lock = lock;

		if ((repeat_on > 0) && (repeat_off > 0))
		{
			this.repeat_base = (time_from.equals("*") ? 0 : (60 * Integer.parseInt(time_from.substring(0, 2)) + Integer.parseInt(time_from.substring(2))));
		}
		else
		{
			this.repeat_base = -1;
		}
	}


	/**
	 * In daily mode the time window is checked on every day within the date range; trigger mode
	 * matches only the exact minute time_from. Outside daily mode the parsed from/to Calendars
	 * bound the moment. After that, the weekday and on/off repeat cycle filters apply.
	 */
	boolean match(Calendar now)
	{
		boolean dayoverflow = false;
		boolean nextday = false;

		try
		{
			boolean yearly_repeat = (date_to.startsWith("*") && (date_to.length() > 1) ? true : false);

			if (daily_mode)
			{
				if (trigger_mode)
				{
					// Day 7 of month 3 contributes 307 to the sum, giving an 8-digit yyyymmdd
					// string that compares with date_from as text.
					String date = Integer.toString(10000 * now.get(Calendar.YEAR) + 100 * (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH));

					if (!date_from.equals("*") && (date_from.compareTo(date) > 0)) return false;
					
					// Adding 10000 and dropping the first character zero-pads the time, so 9:05
					// gives "10905" and then "0905".
					String time = Integer.toString(10000 + 100 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE)).substring(1);
	
					if (!date_to.equals("*"))
					{
						if (yearly_repeat)
						{
							int from_mmdd = (date_from.equals("*") ? 101 : Integer.parseInt(date_from.substring(4)));
							int to_mmdd = Integer.parseInt(date_to.substring(5));
							int now_mmdd = 100 * (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH);

							// A range such as 1101 to 0215 wraps past year end; here 0110 is not
							// rejected, because it is not after 0215.
							if (from_mmdd <= to_mmdd)
							{
								if ((now_mmdd < from_mmdd) || (now_mmdd > to_mmdd)) return false;
							}
							else
							{
								if ((now_mmdd < from_mmdd) && (now_mmdd > to_mmdd)) return false;
							}
						}
						else
						{
							if (date_to.compareTo(date) < 0) return false;
						}
					}
	
					if (!time_from.equals("*") && !time_from.equals(time)) return false;
				}
				else
				{
					String date = Integer.toString(10000 * now.get(Calendar.YEAR) + 100 * (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH));

					// A window such as 2200 to 0600 ends before it starts, so it runs past
					// midnight.
					if (!time_from.equals("*") && !time_to.equals("*") && (time_to.compareTo(time_from) < 0)) dayoverflow = true;

					if (!date_from.equals("*") && (date_from.compareTo(date) > 0)) return false;
					
					String time = Integer.toString(10000 + 100 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE)).substring(1);

					if (!date_to.equals("*"))
					{
						if (yearly_repeat)
						{
							int from_mmdd = (date_from.equals("*") ? 101 : Integer.parseInt(date_from.substring(4)));
							int to_mmdd = Integer.parseInt(date_to.substring(5));
							int now_mmdd = 100 * (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH);

							if (from_mmdd <= to_mmdd)
							{
								if ((now_mmdd < from_mmdd) || (now_mmdd > to_mmdd)) return false;
							}
							else
							{
								if ((now_mmdd < from_mmdd) && (now_mmdd > to_mmdd)) return false;
							}
						}
						else
						{
							if (date_to.compareTo(date) < 0) return false;
						}
					}
	
					// With 2200 to 0600, a time of 0300 passes and counts as the previous day's
					// window (nextday), 1200 is rejected and 2300 passes. Without overflow,
					// time_from is inclusive and time_to is exclusive.
					if (dayoverflow)
					{
						if (time_from.compareTo(time) > 0)
						{
							if (time_to.compareTo(time) > 0)
							{
								nextday = true;
							}
							else
							{
								return false;
							}
						}
					}
					else
					{
						if (!time_from.equals("*") && (time_from.compareTo(time) > 0)) return false;
						if (!time_to.equals("*") && (time_to.compareTo(time) <= 0)) return false;
					}
				}
			}
			else
			{
				if (yearly_repeat)
				{
					if ((from != null) && (from.compareTo(now) > 0)) return false;
	
					if ((from != null) && (to != null))
					{
						// All three values use the same 0-based month, so the comparisons stay
						// consistent.
						int from_mmdd =  100 * from.get(Calendar.MONTH) + from.get(Calendar.DAY_OF_MONTH);
						int to_mmdd =  100 * to.get(Calendar.MONTH) + to.get(Calendar.DAY_OF_MONTH);
						int now_mmdd = 100 * now.get(Calendar.MONTH) + now.get(Calendar.DAY_OF_MONTH);

						if (from_mmdd <= to_mmdd)
						{
							if ((now_mmdd < from_mmdd) || (now_mmdd > to_mmdd)) return false;
						}
						else
						{
							if ((now_mmdd < from_mmdd) && (now_mmdd > to_mmdd)) return false;
						}
					}
				}
				else
				{
					// from is inclusive and to is exclusive.
					if ((from != null) && (from.compareTo(now) > 0)) return false;
					if ((to != null) && (to.compareTo(now) <= 0)) return false;
				}
			}
	
			if (!dow.equals("*"))
			{
				// when the interval started on the previous day, that day's number is checked
				String nowdow = null;
				// dow is a string of digits where 1 is Monday and 7 is Sunday, matched with
				// indexOf, so "135" means Monday, Wednesday and Friday.
				switch (now.get(Calendar.DAY_OF_WEEK))
				{
				case Calendar.MONDAY:
					nowdow = (nextday ? "7" : "1");
				break;
				case Calendar.TUESDAY:
					nowdow = (nextday ? "1" : "2");
				break;
				case Calendar.WEDNESDAY:
					nowdow = (nextday ? "2" : "3");
				break;
				case Calendar.THURSDAY:
					nowdow = (nextday ? "3" : "4");
				break;
				case Calendar.FRIDAY:
					nowdow = (nextday ? "4" : "5");
				break;
				case Calendar.SATURDAY:
					nowdow = (nextday ? "5" : "6");
				break;
				case Calendar.SUNDAY:
					nowdow = (nextday ? "6" : "7");
				break;
				}
				if (dow.indexOf(nowdow) == -1) return false;
			}
	
			// The schedule is active for repeat_on minutes and inactive for repeat_off minutes,
			// counted from repeat_base. With base 480, on 10 and off 20, 08:15 gives 15 % 30 = 15
			// and does not match, while 08:35 gives 5 and matches. Minutes before the base are
			// moved into the previous day's cycle.
			if (repeat_on > 0)
			{
				int nowminutes = (60 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE));
				if (nowminutes < repeat_base) nowminutes += 24 * 60;

				if (((nowminutes - repeat_base) % (repeat_on + repeat_off)) < repeat_on) return true; else return false;
			}
	
			return true;
		}
		catch (Exception e)
		{
			return false;		// just in case
		}
	}


	/**
	 * Checks only the date range, with both ends inclusive; it is false when both ends are "*".
	 * Yearly ranges use the same month-day wrap rule as match.
	 */
	boolean daterangematch(Calendar now)
	{
		try
		{
			if ((date_from.equals("*")) && (date_to.equals("*"))) return false;
	
			boolean yearly_repeat = (date_to.startsWith("*") && (date_to.length() > 1) ? true : false);

			String date = Integer.toString(10000 * now.get(Calendar.YEAR) + 100 * (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH));

			if (!date_from.equals("*") && (date_from.compareTo(date) > 0)) return false;
	
			if (date_to.equals("*")) return true;
	
			if (yearly_repeat)
			{
				int from_mmdd = (date_from.equals("*") ? 101 : Integer.parseInt(date_from.substring(4)));
				int to_mmdd = Integer.parseInt(date_to.substring(5));
				int now_mmdd = 100 * (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH);

				if (from_mmdd <= to_mmdd)
				{
					if ((now_mmdd >= from_mmdd) && (now_mmdd <= to_mmdd)) return true; else return false;
				}
				else
				{
					if ((now_mmdd < from_mmdd) && (now_mmdd > to_mmdd)) return false; else return true;
				}
			}
	
			if (date_to.compareTo(date) >= 0) return true; else return false;
		}
		catch (Exception e)
		{
			return false;		// just in case
		}
	}
}
