/*
 * Reads, writes and periodically polls float values on devices addressed by two hex ids plus a tab
 * and an index, all through one Modbus read/write-multiple-registers call. init picks the port and
 * number format from config. command handles immediate reads, writes, polling intervals and
 * aliases for names of the form idal.idb.tab.index. loop walks the polling table a few entries per
 * call and reports changed values through ioWrite, and through uiSet when gui is set.
 * readMasterbus and writeMasterbus pack a twelve-byte request, unpack a little-endian float from
 * the reply, and return null on failure.
 */
package drivers.masterbus;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class Driver extends driverBase {

/* ---------------------------------------------------------------------------------------- */

	public static final int		DEFAULTSOCKETPORT = 502;
	public static final int 	COMMANDSQUEUESIZE = 1024;
	public static final boolean SHUTDOWNWHENSLAVE = true;

/* ---------------------------------------------------------------------------------------- */

	private static final long MINIMUMPOLLINGINTERVALMILLIS = 100;

/* ---------------------------------------------------------------------------------------- */

	private class pollingElement {
		
		/**
		 * One polled point: the ids, tab and index passed to readMasterbus, its interval, the time
		 * it was last read, and the last string reported.
		 */
		String 	idal;
		String 	idb;
		int 	tab;
		int 	index;
		long 	pollingIntervalMillis;
		long	lastPollingTimestampMillis;
		/**
		 * Stays null until the first poll, so the first read always reports; after that only
		 * changes are reported.
		 */
		String	value;
		
		pollingElement(String idal, String idb, int tab, int index, long pollingIntervalMillis) {
			this.idal = new String(idal);
			this.idb = new String(idb);
			this.tab = tab;
			this.index = index;
			this.pollingIntervalMillis = pollingIntervalMillis;
			this.lastPollingTimestampMillis = 0;
			this.value = null;
			return;
		}
		
	}

/* ---------------------------------------------------------------------------------------- */

	private 		String				name = null;
	private			String				modbusPortName = null;
	private         DecimalFormat		df = new DecimalFormat("#.##");
	private         boolean				gui = false;
	/**
	 * Maps a lowercase alias set by command to the lowercase name it stands for.
	 */
	private			Hashtable<String,String> nameMap = new Hashtable<>();
	/**
	 * Polled points keyed by the lowercase command name as given, alias or canonical; command adds
	 * and removes entries and loop reads them.
	 */
	private			Hashtable<String,pollingElement> pollingMap = new Hashtable<>();

	/**
	 * Position in the current polling pass; null between passes, which makes loop start a new pass
	 * with a fresh key enumeration.
	 */
	Enumeration<String> pollingMapEnumeration = null;
	long nextPollingTimestampMillis;
	/**
	 * Earliest due time seen in the current pass, starting 30 s after the pass begins; loop sleeps
	 * until it once the pass ends.
	 */
	long nextMinPollingTimestampMillis;
	long pollingStartTimestamp;
	
/* ---------------------------------------------------------------------------------------- */

	public boolean init(String name, HashMap<String,String> config) {
		super.init(name);
		this.name = name;
		// A non-empty host wins over comm and becomes host:port; if the port is missing or not a
		// number, init fails.
		String s = config.get("host");
		if (s != null && s.length() > 0) {
			try {
				int p = Integer.parseInt(config.get("port"));
				if (p > 0 && p < 65536) modbusPortName = s + ":" + p;
			} catch (Exception e) { return(false); }
		} else if ((s = config.get("comm")) != null && s.length() > 0) {
			modbusPortName = s;
		} else return(false);
		// Sets the number of fraction digits: 0 gives "#" and 3 gives "#.###"; a missing,
		// unparsable or out-of-range value keeps "#.##".
		s = config.get("decimals");
		try {
			int d = Integer.parseInt(s);
			if (d == 0) {
				df = new DecimalFormat("#");
			} else if (d > 0 && d < 10) {
				StringBuffer sb = new StringBuffer("#.");
				for (int i=0; i<d; i++) sb.append('#');
				df = new DecimalFormat(sb.toString());
			}
		} catch (Exception e) { }
		s = config.get("gui");
		try {
			gui = Boolean.parseBoolean(s);
		} catch (Exception e) { }
		return(true);
	}

/* ---------------------------------------------------------------------------------------- */

	public boolean loop() {
		if (pollingMap.size() > 0) {
			// Start of a pass: note the time and set the earliest-due bound 30 s ahead, so any
			// shorter interval lowers it.
			if (pollingMapEnumeration == null) {
				pollingStartTimestamp = System.nanoTime() / 1000000;
				nextMinPollingTimestampMillis = pollingStartTimestamp + 30000;
				pollingMapEnumeration = pollingMap.keys();
			}
			// Handles at most ten entries per call so each call stays short; the pass resumes on
			// the next call.
			for (int i=0; i<10; i++) {
				if (!pollingMapEnumeration.hasMoreElements()) {
					pollingMapEnumeration = null;
					break;
				}
				long now = System.nanoTime() / 1000000;
				String k = pollingMapEnumeration.nextElement();
				// Hashtable key enumerations are not fail-fast, so a key that command removed
				// during a pass can come back null here and is skipped.
				pollingElement pe = pollingMap.get(k);
				if (pe != null) {
					// Due once last read plus interval is in the past. For example, last 5000,
					// interval 1000 and now 5500 give 6000: not yet due, but 6000 still lowers the
					// earliest-due bound.
					nextPollingTimestampMillis = pe.lastPollingTimestampMillis + pe.pollingIntervalMillis;
					if (nextPollingTimestampMillis < now) {
						// After a read the next due time is now plus the interval; a new element
						// has last 0, so it is read on its first visit.
						nextPollingTimestampMillis = now + pe.pollingIntervalMillis;
						pe.lastPollingTimestampMillis = now;
						Float f = readMasterbus(pe.idal, pe.idb, pe.tab, pe.index);
						String s;
						// A null result (failed request) reports "error", NaN reports "null", and
						// any other value reports the formatted number.
						if (f == null) s = "error"; else if (Float.isNaN(f)) s = "null"; else s = df.format(f);
						// Compares formatted strings, so two readings that round alike send
						// nothing.
						if (!s.equals(pe.value)) {
							pe.value = s;
							ioWrite(k, s);
							if (gui) uiSet(k, "value", s.toUpperCase());
						}
					}
					if (nextPollingTimestampMillis < nextMinPollingTimestampMillis) nextMinPollingTimestampMillis = nextPollingTimestampMillis;
				}
			}
			// Pass ended: sleep until the earliest due time if it is more than 10 ms away, else 10
			// ms; the next call then starts a new pass.
			if (pollingMapEnumeration == null) {
				long now = System.nanoTime() / 1000000;
				if (nextMinPollingTimestampMillis - now > 10) {
					if (isVerboseLog()) {
						messageLog("Polling idle time (ms): " + (nextMinPollingTimestampMillis - now) + " [" + name + "]");
						messageLog("Polling time (ms): " + (nextMinPollingTimestampMillis - now) + " (idle), " + (now - pollingStartTimestamp) + " (total) [" + name + "]");
					}
					sleep(nextMinPollingTimestampMillis - now);
					return(true);
				}
				if (isVerboseLog()) messageLog("Polling time (ms): 0 (idle), " + (now - pollingStartTimestamp) + " (total) [" + name + "]");
				sleep(10);
			}
		} else {
			// With nothing to poll, each call just sleeps 2 s.
			sleep(2000);
		}		
		return(true);
	}


/* ---------------------------------------------------------------------------------------- */

	public boolean end() {
		return(true);
	}

/* ---------------------------------------------------------------------------------------- */

	public void command(String name, String value) {
		// Name and value are matched case-insensitively; an alias found in nameMap is replaced by
		// the name it stands for before splitting.
		String namel = name.trim().toLowerCase();
		if (value == null) value = ""; else value = value.trim().toLowerCase();
		String m = nameMap.get(namel);
		String[] namea = (m != null ? m.split("[.]") : namel.split("[.]"));
		// Needs exactly four dot-separated parts with decimal tab and index; any other name is
		// ignored without a message.
		if (namea.length == 4) {
			int tab;
			int index;
			try {
				tab = Integer.parseInt(namea[2]);
				index = Integer.parseInt(namea[3]);
			} catch (NumberFormatException e) { errorLog("Command syntax error: " + name + " [" + this.name + "]"); return; }
			// Reports under the alias when one was used, else under the name rebuilt from the
			// parsed numbers, so "aa.010203.01.02" reports as "aa.010203.1.2".
			String nameio = (m != null ? namel : namea[0] + "." + namea[1] + "." + tab + "." + index);
			// An immediate read, reported even when the value has not changed.
			if (value.equals("read")) {
				Float f = readMasterbus(namea[0], namea[1], tab, index);
				String s;
				if (f == null) s = "error"; else if (Float.isNaN(f)) s = "null"; else s = df.format(f);
				ioWrite(nameio, s);
				if (gui) uiSet(nameio, "value", s.toUpperCase());
			} else {
				Float f;
				// A number writes that value and reports the float the reply carries.
				if ((f = toFloat(value)) != null) {
					f = writeMasterbus(namea[0], namea[1], tab, index, f);
					String s;
					if (f == null) s = "error"; else if (Float.isNaN(f)) s = "null"; else s = df.format(f);
					ioWrite(nameio, s);
					if (gui) uiSet(nameio, "value", s.toUpperCase());
				} else if (value.startsWith("pollinterval:")) {
					if ((f = toFloat(value.substring(13))) != null) {
						long pollintervalmillis = (long)(f * 1000);
						if (pollintervalmillis == 0) {
							pollingMap.remove(namel);
						} else if (pollintervalmillis >= MINIMUMPOLLINGINTERVALMILLIS) {
							pollingElement e = pollingMap.get(namel);
							if (e == null) {
								e = new pollingElement(namea[0], namea[1], tab, index, pollintervalmillis);
							} else {
								e.pollingIntervalMillis = pollintervalmillis;
							}
							// Keyed by namel, so polling an alias and its canonical name creates
							// two separate entries.
							pollingMap.put(namel, e);
						}
					}
				} else if (value.length() == 0) {
					// An empty value removes only the first alias the enumeration yields that
					// points at namel.
					for (Enumeration<String> e = nameMap.keys(); e.hasMoreElements(); ) {
						String k = e.nextElement();
						if (nameMap.get(k).equals(namel)) { nameMap.remove(k); break; }
					}
				} else nameMap.put(value.trim().toLowerCase(), namel);
			}
		}
		return;
	}

/* ---------------------------------------------------------------------------------------- */

	private Float readMasterbus(String idal, String idb, int tab, int index) {
		// Request layout: byte 0 holds idal, bytes 1-3 hold idb, byte 5 tab and byte 7 index, and
		// bytes 8-11 stay zero for a read; tab and index keep only their low 8 bits.
		byte[] r1 = new byte[12], r2;
		Float f;
		try {
			byte[] idala = hexToBytes(idal), idba = hexToBytes(idb);
			// idal must be two hex digits and idb six, for example "0a" and "0102ff"; other
			// lengths return null, and bad hex is caught below.
			if (idala.length != 1 || idba.length != 3) return(null);
			r1[0] = idala[0];
			r1[1] = idba[0];
			r1[2] = idba[1];
			r1[3] = idba[2];
			r1[5] = (byte)tab;
			r1[7] = (byte)index;
			r2 = userBase.modbusReadWriteMultipleRegisters(modbusPortName, 1, 0, 6, 0, r1);
			// A valid reply is 14 bytes starting with function code 23 and byte count 12; the
			// value is the float in its last four bytes.
			if (r2 == null || r2.length != 14 || (r2[0] != 23) || (r2[1] != 12)) return(null);
			f = decodeFloat(Arrays.copyOfRange(r2, 10, 14));
			} catch (Exception e) { return(null); }
		return(f);
	}

/* ---------------------------------------------------------------------------------------- */

	private Float writeMasterbus(String idal, String idb, int tab, int index, float value) {
		// Same request as readMasterbus, with the value's low-byte-first bytes in 8-11 and 1
		// instead of 0 as the fifth call argument.
		byte[] r1 = new byte[12], r2;
		Float f;
		try {
			byte[] idala = hexToBytes(idal), idba = hexToBytes(idb);
			if (idala.length != 1 || idba.length != 3) return(null);
			byte[] valueBytes = encodeFloat(value);
			r1[0] = idala[0];
			r1[1] = idba[0];
			r1[2] = idba[1];
			r1[3] = idba[2];
			r1[5] = (byte)tab;
			r1[7] = (byte)index;
			r1[8] = valueBytes[0];
			r1[9] = valueBytes[1];
			r1[10] = valueBytes[2];
			r1[11] = valueBytes[3];
			r2 = userBase.modbusReadWriteMultipleRegisters(modbusPortName, 1, 0, 6, 1, r1);
			if (r2 == null || r2.length != 14 || (r2[0] != 23) || (r2[1] != 12)) return(null);
			f = decodeFloat(Arrays.copyOfRange(r2, 10, 14));
			} catch (Exception e) { return(null); }
		return(f);
	}

/* ---------------------------------------------------------------------------------------- */

	private static Float decodeFloat(byte[] barray) {
		try {
			// Builds the bits low byte first, so 00 00 80 3F gives 0x3F800000, which is 1.0f; a
			// short or null array returns null.
			return(Float.intBitsToFloat((barray[0] & 0xFF) + ((barray[1] & 0xFF) << 8) + ((barray[2] & 0xFF) << 16) + ((barray[3] & 0xFF) << 24)));
		} catch (Exception e) { return(null); }
	}

/* ---------------------------------------------------------------------------------------- */

	private static byte[] encodeFloat(float value) {
		// Reverses decodeFloat: 1.0f becomes 00 00 80 3F.
		byte[] barray = new byte[4];
		try {
			int j = Float.floatToIntBits(value);
			barray[0] = (byte)(j & 0xFF);
			barray[1] = (byte)((j >> 8) & 0xFF);
			barray[2] = (byte)((j >> 16) & 0xFF);
			barray[3] = (byte)((j >> 24) & 0xFF);
			return(barray);
		} catch (Exception e) { return(null); }
	}

/* ---------------------------------------------------------------------------------------- */
	
	private static byte[] hexToBytes(String s) throws Exception {
		int i;
		// Two hex digits per byte in either case; an odd trailing digit is dropped, and non-hex
		// text throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (i=0; i<b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(i * 2, (i + 1) * 2), 16);
		return(b);
	}

/* ---------------------------------------------------------------------------------------- */

	private static Float toFloat(String s) {
		// Returns null instead of throwing for null or unparsable text, which lets command tell
		// numbers from keywords.
		try { return(Float.parseFloat(s)); } catch (Exception e) { return(null); }
	}
}
