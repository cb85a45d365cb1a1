/*
 * Holds the state of one alarm panel, identified by id: status, mode, battery, power, delay,
 * silent flag, ten zones and ten slots for each of four alarm types. Each setter changes a value
 * only when it differs, stamps the caller's timestamp and returns whether anything changed. Mode
 * changes and raised alarms go to a short event history shared by all instances and to the
 * security log, and toString serializes everything, history included, into one comma-separated
 * line.
 */
package com.raldabex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

public class RaldabexSecurity {

	/**
	 * Alarm type codes passed as the type argument of setAlarms and getAlarms; log prints MASTER
	 * as INTRUSION.
	 */
	public static final int MASTER = 0;
	public static final int TAMPER = 1;
	public static final int PANIC = 2;
	public static final int AUX = 3;

	private int _id;

	private int _status = 0;
	private int _mode = 0;
	private int _battery = 0;
	private int _power = 0;
	private int _delay = 0;
	private int _alarm_silent = 0;
	/**
	 * Ten slots each, so zone arguments must be 0 to 9.
	 */
	private int _zone[] = new int[10];
	private int _alarm_master[] = new int[10];
	private int _alarm_tamper[] = new int[10];
	private int _alarm_panic[] = new int[10];
	private int _alarm_aux[] = new int[10];

	/**
	 * Static, so the newest entries of every panel sit in one list, newest first.
	 */
	private static LinkedList<String> _events_log = new LinkedList<String>();
	public static final int log_size = 5;

	/**
	 * Starts at 1 and becomes the timestamp of the latest accepted change.
	 */
	private long _timestamp;

	public RaldabexSecurity(int id) {
		_id = id;
		_timestamp = 1;
	}

	/**
	 * Two entry forms: with zones it records a mode change as timestamp-0-mode-digits, e.g. mode 1
	 * with only zone 1 set gives timestamp-0-1-0100000000 and the message ON - ZONES 1; without
	 * zones it records an alarm as timestamp-zone-type with a message like ALARM - TAMPER - ZONE
	 * 3. The timestamp is 14 digits from the local clock.
	 */
	synchronized private void log(int zone, int param, int zones[]) {

		// time log to string
		StringBuffer sc = new StringBuffer();

		Calendar calNow = Calendar.getInstance();
		long now = calNow.getTimeInMillis();
		DateFormat dfclient = new SimpleDateFormat("yyyyMMddHHmmss");

		StringBuffer sf = new StringBuffer();

		if (zones != null) {
			sc.append(dfclient.format(now));
			sc.append("-");
			sc.append(0);
			sc.append("-");
			sc.append(param);
			sc.append("-");

			// Any mode other than 1 is reported as OFF.
			sf.append((param == 1) ? "ON" : "OFF");
			sf.append(" - ZONES ");

			for (int j = 0; j < zones.length; j++) {
				sc.append(zones[j]);
				if (zones[j] == 1)
					sf.append(j);
			}

			_events_log.addFirst(sc.toString());

		} else {

			_events_log.addFirst(dfclient.format(now) + "-" + zone + "-" + param);

			sf.append("ALARM - ");

			switch (param) {
			case 0:
				sf.append("INTRUSION");
				break;
			case 1:
				sf.append("TAMPER");
				break;
			case 2:
				sf.append("PANIC");
				break;
			case 3:
				sf.append("AUX");
				break;
			default:
				sf.append("UNKNOWN");
				break;
			}

			sf.append(" - ZONE ");
			sf.append(zone);

		}

		// Keeps only the newest log_size entries.
		while (_events_log.size() > log_size)
			_events_log.removeLast();

		raldabex.securityLog("[" + _id + "] " + sf.toString());

	}

	public boolean setStatus(int value, long timestamp) {
		if (_status != value) {
			_status = value;
			_timestamp = timestamp;
			// Going to status 0 clears intrusion, tamper and panic alarms but leaves AUX alarms
			// set.
			if (_status == 0) {
				for (int i = 0; i < _alarm_master.length; i++) {
					_alarm_master[i] = 0;
				}
				for (int i = 0; i < _alarm_tamper.length; i++) {
					_alarm_tamper[i] = 0;
				}
				for (int i = 0; i < _alarm_panic.length; i++) {
					_alarm_panic[i] = 0;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean setMode(int value, long timestamp) {
		if (_mode != value) {

			// Logged before _mode is updated, with the zones as they stand now.
			log(0, value, _zone);

			_mode = value;
			_timestamp = timestamp;
			if (_mode == 0) {
				for (int i = 0; i < _alarm_master.length; i++) {
					_alarm_master[i] = 0;
				}
				for (int i = 0; i < _alarm_tamper.length; i++) {
					_alarm_tamper[i] = 0;
				}
				for (int i = 0; i < _alarm_panic.length; i++) {
					_alarm_panic[i] = 0;
				}
			}
			// AUX alarms clear on every mode change, while the other types clear only when mode
			// becomes 0.
			for (int i = 0; i < _alarm_aux.length; i++) {
				_alarm_aux[i] = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean setBattery(int value, long timestamp) {
		if (_battery != value) {
			_battery = value;
			_timestamp = timestamp;
			return true;
		} else {
			return false;
		}
	}

	public boolean setPower(int value, long timestamp) {
		if (_power != value) {
			_power = value;
			_timestamp = timestamp;
			return true;
		} else {
			return false;
		}
	}

	public boolean setDelay(int value, long timestamp) {
		if (_delay != value) {
			_delay = value;
			_timestamp = timestamp;
			return true;
		} else {
			return false;
		}
	}

	public boolean setSilent(int value, long timestamp) {
		if (_alarm_silent != value) {
			_alarm_silent = value;
			_timestamp = timestamp;
			return true;
		} else {
			return false;
		}
	}

	public boolean setZones(int zone, int value, long timestamp) {
		// A zone outside 0 to 9 throws ArrayIndexOutOfBoundsException.
		if (_zone[zone] != value) {
			_zone[zone] = value;
			_timestamp = timestamp;
			return true;
		} else {
			return false;
		}
	}

	public boolean setAlarms(int type, int zone, int value, long timestamp) {

		// Alarms are accepted only with status 1, and except for AUX only in mode 1 as well; a
		// rejected call changes nothing and returns false.
		if ((_status != 1) || ((type != AUX) && (_mode != 1)))
			return false;

		// Only raising an alarm is logged; clearing one is not.
		if (value == 1) {
			log(zone, type, null);
		}

		// An unknown type updates no array but still stamps the time and returns true.
		switch (type) {
		case MASTER:
			_alarm_master[zone] = value;
			break;
		case TAMPER:
			_alarm_tamper[zone] = value;
			break;
		case PANIC:
			_alarm_panic[zone] = value;
			break;
		case AUX:
			_alarm_aux[zone] = value;
			break;
		}
		_timestamp = timestamp;

		return true;

	}

	public int getId() {
		return _id;
	}

	public int getStatus() {
		return _status;
	}

	public int getMode() {
		return _mode;
	}

	public int getBattery() {
		return _battery;
	}

	public int getPower() {
		return _power;
	}

	public int getDelay() {
		return _delay;
	}

	public int getSilent() {
		return _alarm_silent;
	}

	/**
	 * Returns the live array, so a caller's writes alter this panel without touching the
	 * timestamp.
	 */
	public int[] getZones() {
		return _zone;
	}

	public int[] getAlarms(int type) {
		switch (type) {
		case MASTER:
			return _alarm_master;
		case TAMPER:
			return _alarm_tamper;
		case PANIC:
			return _alarm_panic;
		case AUX:
			return _alarm_aux;
		}
		return null;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	/**
	 * Produces status,mode,battery,power,delay,silent, then quoted digit strings for zones,
	 * master, tamper, aux and panic in that order, then the event history joined by semicolons; a
	 * fresh panel starts 0,0,0,0,0,0,"0000000000".
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append(_status);
		sb.append(",");
		sb.append(_mode);
		sb.append(",");
		sb.append(_battery);
		sb.append(",");
		sb.append(_power);
		sb.append(",");
		sb.append(_delay);
		sb.append(",");
		sb.append(_alarm_silent);
		sb.append(",");

		sb.append("\"");
		for (int j = 0; j < _zone.length; j++)
			sb.append(_zone[j]);

		sb.append("\",\"");
		for (int j = 0; j < _alarm_master.length; j++)
			sb.append(_alarm_master[j]);

		sb.append("\",\"");
		for (int j = 0; j < _alarm_tamper.length; j++)
			sb.append(_alarm_tamper[j]);

		sb.append("\",\"");
		for (int j = 0; j < _alarm_aux.length; j++)
			sb.append(_alarm_aux[j]);

		sb.append("\",\"");
		for (int j = 0; j < _alarm_panic.length; j++)
			sb.append(_alarm_panic[j]);

		sb.append("\",\"");
		for (int j = 0; j < _events_log.size() && j < log_size; j++) {
			if (j > 0)
				sb.append(";");
			sb.append(_events_log.get(j));
		}
		sb.append("\"");

		return sb.toString();

	}

}
