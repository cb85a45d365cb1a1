package drivers.xgenconnect;

/**
 * An entry of the panel's event record: its text, time and index in the record.
 */
class Log {
	private String message;
	private long time;
	/**
	 * Position in the panel's record as given by the caller. It is not range checked.
	 */
	private int index;

	Log(String msg, long time, int index) {
		this.message = msg;
		this.time = time;
		this.index = index;
	}

	int getIndex() {
		return index;
	}

	String getMessage() {
		return message;
	}
}
