/*
 * Holds one named timer: its on/off mode, its active state, a start time, a duration, the weekdays
 * it runs on and the devices it controls. Each setter stamps the caller's timestamp, and toString
 * encodes the schedule as one comma-separated line.
 */
package com.raldabex;

public class RaldabexTimer {

	private String _name;
	private boolean _on;
	private boolean _active;
	private int _hour;
	private int _min;
	private int _duration;
	private boolean _days[] = new boolean[7];
	private String _devices[];

	private long _timestamp;

	/**
	 * Copies the device array so later changes by the caller do not reach this timer; a null list
	 * stays null.
	 */
	public RaldabexTimer(String name, String[] devices) {
		_on = false;
		_active = false;
		_name = new String(name);
		_hour = 0;
		_min = 0;
		_duration = 0;
		if (devices == null) {
			_devices = null;
		} else {
			_devices = new String[devices.length];
			System.arraycopy(devices, 0, _devices, 0, devices.length);
		}
		_timestamp=1;
	}

	public void RaldabexTimerSet(int hour, int min, int duration, boolean[] days, long timestamp) {
		_hour = hour;
		_min = min;
		_duration = duration;
		_days = days.clone();
		_timestamp=timestamp;
	}

	public void RaldabexTimerSetMode(boolean on, long timestamp) {
		_on = on;
		_timestamp=timestamp;
	}

	public void RaldabexTimerSetState(boolean active, long timestamp) {
		_active = active;
		_timestamp=timestamp;
	}

	public String getName() {
		return _name;
	}

	public boolean getMode() {
		return _on;
	}

	public boolean getState() {
		return _active;
	}

	public int getHour() {
		return _hour;
	}

	public int getMin() {
		return _min;
	}

	public int getDuration() {
		return _duration;
	}

	public boolean[] getDays() {
		return _days;
	}

	public String[] getDevices() {
		return _devices;
	}
	
	public long getTimestamp() {
		return _timestamp;
	}

	/**
	 * Selected days become the digits j+1 in index order, e.g. days[1] and days[3] give 2 then 24,
	 * so a timer that is on at 7:30 for 15 gives 1,7,30,15,24; no selected days gives 0.
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append((_on ? "1," : "0,"));
		sb.append(Integer.toString(_hour) + ",");
		sb.append(Integer.toString(_min) + ",");
		sb.append((Integer.toString(_duration) + ","));

		int d = 0;

		for (int j = 0; j < _days.length; j++)
			if (_days[j])
				d = d * 10 + j + 1;

		sb.append(Integer.toString(d));

		return sb.toString();

	}

}
