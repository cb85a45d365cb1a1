/*
 * Holds the charging state of one sensor and mirrors each change of priority, state or error flag
 * to UI elements through user.uiSet, named with ".s" plus the sensor id. Each setter updates its
 * field first, then the UI. The other fields have no setter and are read and written directly.
 */
package plugins.wsmeasure;

class Charge {
	long chargeid;
	long plugintime;

	int plug;					// digital output connected to phase switch
	int phase;					// phase(s) used for charging

	int[] ichg;					// charge current(s)
	int imax;
	int imaxchg;				// maximum charge current (circuit breaker) [A]
	int ihyst;					// extra current [A] for startup to prevent oscillations

	boolean managed;
	boolean priority;

	int mgcq;
	int mwt;

	String state;
	String erorrs;
	int chargesteps;

	long statetime;
	int throttle;
	long throttletime;

	long chargeq;
	long chargeqtime;
	long endtime;


	/**
	 * Starts managed, with no state or error flag, zero charge steps and three zeroed current
	 * slots.
	 */
	Charge(int id) {
		managed = true;
		chargeid = 0;

		sensorid = id;
		state = null;
		erorrs = null;
		chargesteps = 0;

		ichg = new int[3];
	}

	void setPriority(boolean newval) {
		priority = newval;
		user.uiSet("xpri.s"+sensorid, "text", Boolean.toString(newval));
	}

	/**
	 * Copies newval, so null throws NullPointerException, and records statetime. Each entry into
	 * "charge" adds one to chargesteps, while "available" and "idle" reset it. Any other string
	 * changes state and time but leaves the counter and UI alone.
	 */
	void setState(String newval) {
		state = new String(newval);
		statetime = System.currentTimeMillis();
		if ("charge".equals(newval)) {
			chargesteps++;
			user.uiSet("xchg.s"+sensorid, "text", "c");
		} else if ("wait".equals(newval)) {
			user.uiSet("xchg.s"+sensorid, "text", "w");
		} else if ("available".equals(newval)) {
			chargesteps = 0;
			user.uiSet("xchg.s"+sensorid, "text", "a");
		} else if ("idle".equals(newval)) {
			chargesteps = 0;
			user.uiSet("xchg.s"+sensorid, "text", "");
		}
	}

	/**
	 * Stores the flag as "1" or "0" and sets the xerrs UI flag to match.
	 */
	void setStateErrors(boolean val) {
		if (val) {
			erorrs = "1";
			user.uiSet("xerrs.s"+sensorid, "flag", "true");
		} else {
			erorrs = "0";
			user.uiSet("xerrs.s"+sensorid, "flag", "false");
		}
	}
	
	int sensorid;
}
