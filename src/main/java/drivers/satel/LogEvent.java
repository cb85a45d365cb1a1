/*
 * Decodes one event record, given as a list of byte values, into a display date, an extras text
 * from its partition and source fields, and an event code with a restore flag. The constructor
 * unpacks bit fields, formats the date, and picks an extras format by a three-bit kind value,
 * using getSource for device sources. Message text comes from a static cache keyed by code and
 * then restore flag, shared by every instance.
 */
package drivers.satel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogEvent {
	
	/**
	 * Maps code to a restore-flag map; an unseen code gets an empty inner map, and an unseen
	 * restore flag under a known code is stored as an empty string.
	 */
	static final Map<Integer, Map<Integer, String>> LOG_EVENTS_TEXT_CACHE = new HashMap<Integer, Map<Integer, String>>();
	
	final String date;
	final String extras;
	final int code;
	final int restore;
	boolean extrasOk;
	String message;
	
	public LogEvent(List<Integer> data, boolean integra256, boolean integra24_32) {
		
		// Element 0 is never read. Byte 1 packs the kind in its top three bits and the day in the
		// low five; e.g. 0x45 gives kind 2, day 5.
		int temp = data.get(1).intValue();
		int kkk = (temp >>> 5) & 0x07;
		int dd = temp & 0x1F; 
		
		temp = data.get(2).intValue();
		int mm = (temp >>> 4) & 0xF;
		int hh0 = temp & 0x0F;
		// Minutes since midnight span twelve bits, byte 2's low nibble over byte 3; e.g. byte 2
		// 0x31 and byte 3 44 give month 3 and 300 minutes, so 05:00.
		int mmm = ((hh0 << 8) + data.get(3).intValue());
		int hh = mmm / 60;
		int min = mmm % 60;
		
		temp = data.get(4).intValue();
		// E.g. byte 4 0x15 yields partition 2+1 = 3, restore 1 and code high bits 1, so code = 256
		// + byte 5.
		int parts = ((temp >>> 3) & 0x1F) + 1;
		restore = ((temp >>> 2) & 1);
		int ccccccc0 = temp & 3;
		code = (ccccccc0 << 8) + data.get(5).intValue();
		
		int source = data.get(6).intValue();
		int canCtrl = data.get(7).intValue();
		canCtrl = canCtrl & 0x1F;
		
		StringBuilder sb = new StringBuilder();
		if (mm < 10) {
			sb.append('0');
		}
		sb.append(mm);
		sb.append('-');
		if (dd < 10) {
			sb.append('0');
		}
		sb.append(dd);
		sb.append(' ');
		if (hh < 10) {
			sb.append('0');
		}
		sb.append(hh);
		sb.append(':');
		if (min < 10) {
			sb.append('0');
		}
		sb.append(min);
		
		date = sb.toString();
		
		sb = new StringBuilder();
		extrasOk = true;
		switch (kkk) {
			case 0: {
				sb.append("Part: ");
				sb.append(parts);
				sb.append(" - ");
				sb.append(getSource(source, canCtrl, integra256, integra24_32));
				break;
			}
			case 1: {
				sb.append(getSource(source, canCtrl, integra256, integra24_32));
				break;
			}
			case 2: {
				sb.append("Part: ");
				sb.append(parts);
				sb.append(" - User: ");
				sb.append(source);
				break;
			}
			case 3: {
				sb.append("Part: ");
				sb.append(parts);
				sb.append(" - ");
				sb.append(getSource(source, canCtrl, integra256, integra24_32));
				break;
			}
			case 6: {
				sb.append("User: ");
				sb.append(source);
				break;
			}
			case 5: {
				sb.append(getSource(source, canCtrl, integra256, integra24_32));
				break;
			}
			default: {
				// Kinds 4 and 7 land here, so the raw values are shown.
				extrasOk = false;
				sb.append("KKK: ");
				sb.append(kkk);
				sb.append(" - Part: ");
				sb.append(parts);
				sb.append(" - Source: ");
				sb.append(source);
			}
		}
		
		extras = sb.toString();
		Map<Integer, String> vCode = LOG_EVENTS_TEXT_CACHE.get(code);
		if (vCode != null) {
		    String vv = vCode.get(restore);
		    if (vv != null) {
		        message = vv;
		    } else {
		        message = null;
		        vCode.put(restore, "");
		    }
		    
		} else {
		    vCode = new HashMap<Integer, String>();
		    LOG_EVENTS_TEXT_CACHE.put(code, vCode);
		    message = null;
		}
	}

	/**
	 * Zones 1-128 shift to 129-256 when integra256 is set and the CAN value is 1; other ranges
	 * become zero-based indexes, with module and keypad ranges set by integra24_32, and unmatched
	 * values fall back to the raw number.
	 */
	private String getSource(int source, int canCtrl, boolean integra256, boolean integra24_32) {
		if ((source >= 1) && (source <= 128)) {
			// zone
			if (integra256 && (canCtrl == 1)) {
				source += 128;
			}
			return "Zone: " + source;
		} else if ((source >= 129) && (source <= 192)) {
			// expander
			return "Exp: " + (source - 129);
		} else if (integra24_32) {
			if ((source >= 193) && (source <= 196)) {
				return "Module: " + (source - 193);
			} else if ((source >= 197) && (source <= 200)) {
				return "Keypad: " + (source - 197);
			} else if (source == 201) {
				return "DloadX Keypad RS";
			} else if (source == 202) {
				return "DloadX Keypad TEL";
			}
		} else {
			if ((source >= 193) && (source <= 200)) {
				return "Module: " + (source - 193);
			} else if ((source >= 201) && (source <= 208)) {
				return "Keypad: " + (source - 201);
			} else if (source == 209) {
				return "DloadX Keypad RS";
			} else if (source == 210) {
				return "DloadX Keypad TEL";
			}
		}
		return "Source: " + source;
	}
}
