/*
 * Polls a set of numbered devices over one serial port, mirrors each one's state into io values
 * and UI widgets, and turns named commands into write frames. init reads the address list and
 * port, and loop then queries every address each pass. It tracks online and offline state with a
 * failure counter, and for radio or USB sources also asks for text strings. command parses
 * "address.command" names, and user maps UI ids onto command. Every frame shares one header layout
 * and an XOR checksum and goes through synchronized helpers that read a fixed or header-given
 * reply length. Query and text replies pass through parseResponse, which updates the caches and
 * redraws only when the reply bytes differ from the last ones.
 */
package drivers.vivaldifreenet;

import com.raldabex.driverBase;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class Driver extends driverBase {

	public static final String[] WEBOBJECTS = {"vivaldifreenet"};
	
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 0x40;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	
	/**
	 * Pause taken before every serial transaction in each helper and again at the end of each loop
	 * pass.
	 */
	private static final long COM_IDLE_MILLIS = 50;

	/**
	 * The index is the source code: the byte read from status offset 9 and the value written by
	 * the source command. Index 0 "--" is what getSource yields when the device is off or has no
	 * status, and the name lookup in command skips it.
	 */
	private static final String[] SOURCES = {"--", "RADIO", "CD", "DVD", "TV", "DVR", "AUX1", "AUX2", "MP3", "AUXIN", "MICBASE", "USB", "MICIN", "MICOUT", "BT"};
	
	private String name = null;
	private String comm = null;

	/**
	 * Consecutive failed queries per address. It is reset to 0 only when an address turns online
	 * and stops growing at 5, so offline() fires once per outage.
	 */
	private Hashtable<Integer, Integer> offlineCounter = new Hashtable<Integer, Integer>();
	private HashSet<Integer> online = new HashSet<Integer>();
	/**
	 * Addresses from the config; as a set, duplicate entries in the list collapse to one device.
	 */
	private HashSet<Integer> devices = new HashSet<Integer>();
	
	/**
	 * Last valid 22-byte status reply per address. The getters read fixed offsets from it and
	 * return 0 while it is absent.
	 */
	private Hashtable<Integer, byte[]> queryResponseCache = new Hashtable<Integer, byte[]>();
	/**
	 * Raw text reply frames, kept both for change detection in parseResponse and for rebuilding
	 * the display text.
	 */
	private Hashtable<Integer, byte[]> textResponseRDSCache = new Hashtable<Integer, byte[]>();
	private Hashtable<Integer, byte[]> textResponseCDCache = new Hashtable<Integer, byte[]>();
	private Hashtable<Integer, byte[]> textResponseTRKCache = new Hashtable<Integer, byte[]>();
	
	/**
	 * Last audible volume per address; it is not overwritten while muted, so "on", "flip" and play
	 * can restore the level in use before muting.
	 */
	private Hashtable<Integer, Integer> volumeCache = new Hashtable<Integer, Integer>();
	
	/**
	 * INITIALISATION
	 */

	public boolean init (String name, HashMap<String,String> config) {
		super.init (name);
		this.name = name;
		enableSystemtopoDiscovery();
		
		// get and check parameters
		try {
			// Splits on runs of spaces, commas or semicolons, so "1, 2;3" gives three addresses. A
			// missing key or any non-numeric entry throws and makes init fail.
			String[] addresslist = config.get("addresslist").split("[ ,;]+");
			for (int i = 0; i < addresslist.length; i++) {
				devices.add(Integer.parseInt(addresslist[i]));
				// Registers a power device with the base class for each address, labelled with the
				// upper-cased driver name, the address and POWER.
				deviceSet(100, addresslist[i] + ".power", "", name.toUpperCase() + " " + addresslist[i] + " POWER");
			}
		} catch (Exception e) {
			errorLog("unrecoverable error: addresslist not set or format error");
			return false;
		}
		if (devices.size() == 0) {
			errorLog("unrecoverable error: addresslist not set");
			return false;
		}
		comm = config.get("comm");
		if (comm == null) {
			errorLog("unrecoverable error: comm port not set");
			return false;
		}
		
		return true;		
	}

	/**
	 * MAIN LOOP
	 */

	public boolean loop () {
		
		Integer i;
		for (Iterator<Integer> deviceIterator = devices.iterator(); deviceIterator.hasNext(); ) {
			int address = deviceIterator.next();
			// True only when a 22-byte reply arrives and parseResponse accepts its checksum and
			// address.
			if (commandQuery(address)) {
				// Only the transition into the online set resets the failure counter and publishes
				// the status.
				if (!online.contains(address)) {
					offlineCounter.put(address, 0);
					online(address);
				}
				// getSource gives 0 when the device is off, so text is requested only for a
				// powered radio (type 1, RDS) or USB source (types 2 and 3), matching the
				// subcommands parseResponse handles.
				switch (getSource(address)) {
				case 1: // RADIO
					commandRequestTextString(address, 1);
					break;
				case 11: // USB
					commandRequestTextString(address, 2);
					commandRequestTextString(address, 3);
					break;
				}
			} else {
				// Five straight failures mark a device offline whether the counter starts absent
				// or at 0: null→1, then 2, 3, 4, and at 4 it becomes 5 and offline() runs; after
				// that the counter no longer changes.
				i = offlineCounter.get(address);
				if (i == null) {
					offlineCounter.put(address, 1);
				} else if (i == 4) {
					offlineCounter.put(address, i + 1);
					offline(address);
				} else if (i < 4) {
					offlineCounter.put(address, i + 1);
				}
			}
		}
		sleep (COM_IDLE_MILLIS);
		return true;
	}

	/**
	 * CLEANUP FUNCTION
	 */

	public boolean end () {
		return true;
	}

	/**
	 * COMMAND EXECUTION FUNCTION
	 */

	public void command (String name, String value) {
		try {
			// "3.volume" gives address 3 and command "volume". A bad number or missing part throws
			// and ends up in the silent catch below.
			String[] nameParts = name.toLowerCase().split("[.]");
			String lowerValue = value.toLowerCase();
			int address = Integer.parseInt(nameParts[0]);
			String command = nameParts[1];
			// power {1, 0, on, off, flip}
			if (command.equals("power")) {
				if (lowerValue.equals("1") || lowerValue.equals("on")) {
					commandWrite(address, 1, 1);
				} else if (lowerValue.equals("0") || lowerValue.equals("off")) {
					commandWrite(address, 1, 0);
				} else if (lowerValue.equals("flip")) {
					commandWrite(address, 1, getPower(address) == 1 ? 0 : 1);
				}
			// volume {off, on, 0..50, up, down, flip}; "on" restores the last known volume or 10
			} else if (command.equals("volume")) {
				if (lowerValue.equals("off")) {
					// 0xffffffff is -1 as an int, which commandWrite turns into the mute value
					// 0x80.
					commandWrite(address, 2, 0xffffffff);
				} else if (lowerValue.equals("on")) {
					Integer ivalue = volumeCache.get(address);
					commandWrite(address, 2, ivalue != null ? ivalue : 10);
				} else if (lowerValue.equals("flip")) {
					if (getMute(address) == 1) {
						Integer ivalue = volumeCache.get(address);
						commandWrite(address, 2, ivalue != null ? ivalue : 10);
					} else {
						commandWrite(address, 2, 0xffffffff);
					}
				} else if (lowerValue.equals("+") || lowerValue.equals("up")) {
					Integer ivalue = volumeCache.get(address);
					// Steps from the cached volume, e.g. cached 12 gives 13 for up and 11 for
					// down; with no cached value both directions write 10.
					commandWrite(address, 2, ivalue != null ? ivalue + 1 : 10);
				} else if (lowerValue.equals("-") || lowerValue.equals("down")) {
					Integer ivalue = volumeCache.get(address);
					commandWrite(address, 2, ivalue != null ? ivalue - 1 : 10);
				}  else  {
					// Numbers outside 0..50 are ignored without sending anything.
					int ivalue = Integer.parseInt(lowerValue);
					if (ivalue >= 0 && ivalue <= 50) {
						commandWrite(address, 2, ivalue);
					}
				}
			// source {flip, radio, cd, dvd, tv, dvr, aux1, aux2, mp3, auxin, micbase, usb, micin, micout, bt}
			} else if (command.equals("source")) {
				// Cycles RADIO(1) → AUXIN(9) → AUX2(7) → BT(14) → USB(11) → RADIO; any other
				// source, including off (0), jumps to RADIO.
				if (lowerValue.equals("flip")) {
					switch (getSource(address)) {
					case 1:
						commandWrite(address, 5, 9);
						break;
					case 11:
						commandWrite(address, 5, 1);
						break;
					case 7:
						commandWrite(address, 5, 14);
						break;
					case 9:
						commandWrite(address, 5, 7);
						break;
					case 14:
						commandWrite(address, 5, 11);
						break;
					default:
						commandWrite(address, 5, 1);
						break;
					}
				} else {
					// The matching index becomes the source code; unknown names send nothing.
					for (int i = 1; i < SOURCES.length; i++) {
						if (SOURCES[i].equalsIgnoreCase(lowerValue)) {
							commandWrite(address, 5, i);
							break;
						}
					}
				}
			// freq {M0..M9, 875..1080, up, down}
			} else if (command.equals("freq")) {
				// "m3" recalls memory slot 3 from a variable keyed by driver name, address and
				// slot, the same key the m0..m9 branch below stores under. It writes the frequency
				// as an offset from 875, then switches to RADIO.
				if (lowerValue.startsWith("m") && lowerValue.length() == 2 && lowerValue.charAt(1) >= '0' && lowerValue.charAt(1) <= '9') {
					int mem = lowerValue.charAt(1) - '0';
					String s = varGet("__RALDABEX__VIVALDIFREENET_" + this.name.toUpperCase() + "_" + address + "_M" + mem + "!");
					if (s != null) {
						commandWrite(address, 10, Integer.parseInt(s) - 875);
						commandWrite(address, 5, 1);
					}
				} else if (lowerValue.equals("+") || lowerValue.equals("up")) {
					// Wraps around: up from 1080 gives 875, and with no status (getFreq 0) up
					// starts at 875 and down at 1080.
					int freq = getFreq(address);
					if (freq < 875 || freq >= 1080) {
						freq = 875;
					} else {
						freq++;
					}
					commandWrite(address, 10, freq - 875);
				} else if (lowerValue.equals("-") || lowerValue.equals("down")) {
					int freq = getFreq(address);
					if (freq <= 875 || freq > 1080) {
						freq = 1080;
					} else {
						freq--;
					}
					commandWrite(address, 10, freq - 875);
				}  else  {
					int ivalue = Integer.parseInt(lowerValue);
					if (ivalue >= 875 && ivalue <= 1080) {
						// The wire value is the offset from 875, so 875..1080 becomes 0..205 and
						// fits one unsigned byte; 1017 is sent as 142.
						commandWrite(address, 10, ivalue - 875);
					}
				}
			// cd {up, down}
			} else if (command.equals("cd")) {
				if (lowerValue.equals("+") || lowerValue.equals("up")) {
					commandUSB(address, 1, 2);
				} else if (lowerValue.equals("-") || lowerValue.equals("down")) {
					commandUSB(address, 1, 1);
				}
			// trk {up, down}
			} else if (command.equals("trk")) {
				if (lowerValue.equals("+") || lowerValue.equals("up")) {
					commandUSB(address, 2, 2);
				} else if (lowerValue.equals("-") || lowerValue.equals("down")) {
					commandUSB(address, 2, 1);
				}
			// play {1, 0, flip, play, pause}
			} else if (command.equals("play")) {
				// Play also restores the cached volume (or 10) before the USB play code, and pause
				// mutes before the pause code; flip picks between them by the mute bit.
				if (lowerValue.equals("1") || lowerValue.equals("play")) {
					Integer ivalue = volumeCache.get(address);
					commandWrite(address, 2, ivalue != null ? ivalue : 10);
					commandUSB(address, 3, 1);
				} else if (lowerValue.equals("0") || lowerValue.equals("pause")) {
					commandWrite(address, 2, 0xffffffff);
					commandUSB(address, 3, 2);
				} else if (lowerValue.equals("flip")) {
					if (getMute(address) == 1) {
						Integer ivalue = volumeCache.get(address);
						commandWrite(address, 2, ivalue != null ? ivalue : 10);
						commandUSB(address, 3, 1);
					} else {
						commandWrite(address, 2, 0xffffffff);
						commandUSB(address, 3, 2);
					}
				}
			// high value {-10..10}
			} else if (command.equals("high")) {
				// The range -10..10 is shifted to 0..20 on the wire, and parseResponse subtracts
				// 10 again; -3 is sent as 7.
				int ivalue = Integer.parseInt(lowerValue);
				if (ivalue >= -10 && ivalue <= 10) {
					commandWrite(address, 3, ivalue + 10);
				}
			// low value {-10..10}
			} else if (command.equals("low")) {
				int ivalue = Integer.parseInt(lowerValue);
				if (ivalue >= -10 && ivalue <= 10) {
					commandWrite(address, 4, ivalue + 10);
				}
			// mid value {-10..10}
			} else if (command.equals("mid")) {
				int ivalue = Integer.parseInt(lowerValue);
				if (ivalue >= -10 && ivalue <= 10) {
					commandWrite(address, 11, ivalue + 10);
				}
			// m{0..9} {freq, 875..1080}
			} else if (command.startsWith("m") && command.length() == 2 && command.charAt(1) >= '0' && command.charAt(1) <= '9') {
				int mem = command.charAt(1) - '0';
				// "freq" stores the current frequency. With no status, getFreq returns 0, which
				// fails the range check, so nothing is stored.
				int freq = lowerValue.equals("freq") ? getFreq(address) : Integer.parseInt(lowerValue);
				if (freq >= 875 && freq <= 1080) {
					varSet("__RALDABEX__VIVALDIFREENET_" + this.name.toUpperCase() + "_" + address + "_M" + mem + "!", Integer.toString(freq));
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * USER INTERFACE EVENTS HANDLER
	 */

	public String user (String session, String user, String id, HashMap<String,String> fields) {
		try {
			// At most three parts, so the value may keep its dots: "2.freq.101.7" gives ["2",
			// "freq", "101.7"]. Ids with fewer parts do nothing.
			String[] idParts = id.toLowerCase().split("[.]", 3);
			int address = Integer.parseInt(idParts[0]);
			if (idParts.length == 3) {
				// Navigation depends on the current source: on radio it steps or sets the
				// frequency, and on USB up maps to trk and down to cd. Any other source is
				// ignored.
				if (idParts[1].equals("nav")) {
					switch(getSource(address)){
					case 1: // RADIO
						command(idParts[0] + ".freq", idParts[2]);
						break;
					case 11: // USB
						if (idParts[2].equals("+") || idParts[2].equals("up")) {
							command(idParts[0] + ".trk", idParts[2]);
						} else if (idParts[2].equals("-") || idParts[2].equals("down")) {
							command(idParts[0] + ".cd", idParts[2]);
						}
						break;
					// all other sources not handled with new nav style
					}
				} else if (idParts[1].equals("freq")) {
					if (getSource(address) == 1) {
						if (!idParts[2].contains("/")) {
							// Converts to tenths: "101.7" becomes "1017" and "98" becomes "980".
							command(idParts[0] + "." + idParts[1], idParts[2].contains(".") ? idParts[2].replaceAll("[.]", "") : idParts[2] + "0");
						} else {
							if (idParts[2].endsWith("/up")) {
								// "m3/up" recalls slot 3 through the freq command and stops the
								// blink on widget "2.freq.m3"; "/stop" stores the current
								// frequency into the slot, and "/repeat/1" only starts the blink.
								command(idParts[0] + "." + idParts[1], idParts[2].substring(0, idParts[2].length() - 3));
								uiSet(address + ".freq." + idParts[2].substring(0, idParts[2].indexOf('/')), "blink", "false");
							} else if (idParts[2].endsWith("/stop")) {
								command(idParts[0] + "." + idParts[2].substring(0, idParts[2].length() - 5), "freq");
								uiSet(address + ".freq." + idParts[2].substring(0, idParts[2].indexOf('/')), "blink", "false");
							} else if (idParts[2].endsWith("/repeat/1")) {
								uiSet(address + ".freq." + idParts[2].substring(0, idParts[2].indexOf('/')), "blink", "true");
							}
						}
					}
				} else {
					command(idParts[0] + "." + idParts[1], idParts[2]);
				}
			}
		} catch (Exception e) {
		}
		// Returns an empty string on every path, including after a swallowed exception.
		return "";
	}

	/**
	 * HELPER ROUTINES
	 */

	private synchronized boolean commandQuery(int address) {
		// 15-byte query: byte 0 is the address (0 becomes 0x80, others keep the low 7 bits), byte
		// 1 is 0xa0, byte 2 is 12, the count after the 3-byte header, and byte 4 is command 1.
		// Bytes 7-11 are local hour, minute, day, month (1-based, since Calendar months start at
		// 0) and two-digit year.
		byte[] out = new byte[0xf];
		Calendar now;
		now = Calendar.getInstance();
		out[0] = address == 0 ? (byte) -128 : (byte) (address & 127);
		out[1] = (byte) 0xa0;
		out[2] = (byte) (out.length - 3);
		out[4] = 0x1;
		out[7] = (byte) now.get(Calendar.HOUR_OF_DAY);
		out[8] = (byte) now.get(Calendar.MINUTE);
		out[9] = (byte) now.get(Calendar.DAY_OF_MONTH);
		out[10] = (byte) (now.get(Calendar.MONTH) + 1);
		out[11] = (byte) (now.get(Calendar.YEAR) % 100);
		// Set last because the checksum covers every byte before it.
		out[out.length - 1] = checkSum(out);
		
		try {
			sleep(COM_IDLE_MILLIS);
			readCommBytes(comm, 0);
			writeCommBytes(comm, out);
			byte[] in = readCommBytes(comm, 0x16);
			// A short or missing reply counts as a failed query, which loop tallies toward
			// offline.
			if (in != null && in.length == 0x16) {
				return parseResponse(address, in, null);
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	private synchronized boolean commandWrite(int address, int paramId, int paramValue) {
		// 33-byte write frame, command 2. Bytes 5-6 hold a single flag (1, 2, 4, 8 or 16 in byte
		// 6; 2 or 4 in byte 5) selecting the field, and the value goes in that field's own byte.
		byte[] out = new byte[33];
		Calendar now;
		now = Calendar.getInstance();
		out[0] = address == 0 ? (byte) -128 : (byte) (address & 127);
		out[1] = (byte) 0xa0;
		out[2] = 12;
		out[4] = 0x2;
		switch (paramId) {
		case 1: // power
			out[5] = 0;
			out[6] = 1;
			out[7] = (byte) paramValue;
			break;
		case 2: // volume, negative means mute
			out[5] = 0;
			out[6] = 2;
			// Negative values become 0x80, the same bit parseResponse reads as mute in the status
			// volume byte.
			if (paramValue >= 0) {
				out[8] = (byte) paramValue;
			} else {
				out[8] = (byte) 0x80;
			}
			break;
		case 3: // high
			out[5] = 0;
			out[6] = 4;
			out[9] = (byte) paramValue;
			break;
		case 4: // low
			out[5] = 0;
			out[6] = 8;
			out[10] = (byte) paramValue;
			break;
		case 5: // source
			out[5] = 0;
			out[6] = 16;
			out[11] = (byte) paramValue;
			break;
		case 10: // freq
			out[5] = 2;
			out[6] = 0;
			out[16] = (byte) paramValue;
			break;
		case 11: // mid
			out[5] = 4;
			out[6] = 0;
			out[17] = (byte) paramValue;
			break;
		default:
			// Unknown ids return false without sending anything.
			return false;
		}
		out[25] = (byte) now.get(Calendar.HOUR_OF_DAY);
		out[26] = (byte) now.get(Calendar.MINUTE);
		out[27] = (byte) now.get(Calendar.DAY_OF_MONTH);
		out[28] = (byte) (now.get(Calendar.MONTH) + 1);
		out[29] = (byte) (now.get(Calendar.YEAR) % 100);
		out[out.length - 1] = checkSum(out);
		
		try {
			sleep(COM_IDLE_MILLIS);
			readCommBytes(comm, 0);
			writeCommBytes(comm, out);
			byte[] in = readCommBytes(comm, 0x16);
			// The reply is only length-checked and never parsed; the new state shows up on the
			// next loop query.
			if (in != null && in.length == 0x16) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private synchronized boolean commandRequestTextString(int address, int type ) {
		byte[] out = new byte[0xf];
		ByteArrayOutputStream inStream = new ByteArrayOutputStream();
		out[0] = address == 0 ? (byte) -128 : (byte) (address & 127);
		out[1] = (byte) 0xa0;
		out[2] = (byte) (out.length - 3);
		out[4] = 0x3;
		// Text type 1, 2 or 3 selects RDS, CD or track text, and the same number is passed to
		// parseResponse as the subcommand.
		out[7] = (byte) type;
		out[out.length - 1] = checkSum(out);
		
		try {
			sleep(COM_IDLE_MILLIS);
			readCommBytes(comm, 0);
			writeCommBytes(comm, out);
			byte[] in = readCommBytes(comm, 3);
			if (in != null && in.length == 3) {
				// Reply length varies: byte 2 of the 3-byte header gives how many bytes follow. A
				// header of 30 means 30 more bytes are read and a 33-byte frame is parsed.
				int l = in[2];
				inStream.write(in);
				in = readCommBytes(comm, l);
				if (in != null && in.length == l) {
					inStream.write(in);
					return parseResponse(address, inStream.toByteArray(), type);
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Command 4 frame; paramId 1, 2 or 3 (cd, trk and play in command) puts the value in byte 7, 8
	 * or 9 and zeroes the other two.
	 */
	private synchronized boolean commandUSB(int address, int paramId, int paramValue) {
		byte[] out = new byte[0xf];
		out[0] = address == 0 ? (byte) -128 : (byte) (address & 127);
		out[1] = (byte) 0xa0;
		out[2] = (byte) (out.length - 3);
		out[4] = 0x4;
		switch (paramId) {
		case 1:
			out[7] = (byte) paramValue;
			out[8] = (byte) 0;
			out[9] = (byte) 0;
			break;
		case 2:
			out[7] = (byte) 0;
			out[8] = (byte) paramValue;
			out[9] = (byte) 0;
			break;
		case 3:
			out[7] = (byte) 0;
			out[8] = (byte) 0;
			out[9] = (byte) paramValue;
			break;
		default:
			return false;
		}
		out[out.length - 1] = checkSum(out);
		
		try {
			sleep(COM_IDLE_MILLIS);
			readCommBytes(comm, 0);
			writeCommBytes(comm, out);
			byte[] in = readCommBytes(comm, 10);
			// Only a 10-byte reply counts as success; its contents are not read.
			if (in != null && in.length == 10) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	private boolean parseResponse(int address, byte[] data, Integer subcommand) {
		try {
			// The last byte must equal checkSum of the rest, the same XOR used to build outgoing
			// frames.
			if (data[data.length - 1] != checkSum(data)) {
				return false;
			}
			// Byte 3 of the reply must echo the polled address, otherwise the frame is rejected.
			if (address != data[3]) {
				return false;
			}
			// The high bit of the command byte is masked off, so the reply's type matches the
			// request codes 1 and 3.
			switch (data[4] & 127) {
			case 1:
				byte[] cache = queryResponseCache.get(address);
				// Identical repeated replies are skipped, so steady polling produces no io writes
				// or redraws.
				if (cache == null || !Arrays.equals(data, cache)) {
					queryResponseCache.put(address, data);
					// Status offsets: 5 power, 6 volume with bit 7 as mute, 7 high, 8 low, 9
					// source, 14 frequency offset, 15 mid.
					ioWrite(address + ".power", data[5] == 1 ? "1" : "0");
					if ((data[6] & 0x80) > 0) {
						ioWrite(address + ".volume", "off");
					} else {
						volumeCache.put(address, (int) data[6]);
						ioWrite(address + ".volume", Integer.toString(data[6]));
					}
					ioWrite(address + ".high", Integer.toString(data[7] - 10));
					ioWrite(address + ".low", Integer.toString(data[8] - 10));
					ioWrite(address + ".mid", Integer.toString(data[15] - 10));
					ioWrite(address + ".source", SOURCES[data[9]].toLowerCase());
					ioWrite(address + ".freq", Integer.toString((data[14] & 0xff) + 875));
					updateDisplay(address);
				}
				break;
			case 3:
				switch (subcommand) {
				case 1: // RDS
					cache = textResponseRDSCache.get(address);
					if (cache == null || !Arrays.equals(data, cache)) {
						textResponseRDSCache.put(address, data);
						StringBuffer sb = new StringBuffer();
						// Text runs from byte 5 up to the checksum; zero bytes are dropped, each
						// byte becomes one char, and the result is trimmed.
						for (int i = 5; i < data.length - 1; i++) {
							if (data[i] != 0) sb.append((char) data[i]);
						}
						ioWrite(address + ".rds.text", sb.toString().trim());
						updateDisplay(address);
					}
					break;
				case 2: // CD
					cache = textResponseCDCache.get(address);
					if (cache == null || !Arrays.equals(data, cache)) {
						textResponseCDCache.put(address, data);
						StringBuffer sb = new StringBuffer();
						for (int i = 5; i < data.length - 1; i++) {
							if (data[i] != 0) sb.append((char) data[i]);
						}
						ioWrite(address + ".cd.text", sb.toString().trim());
						updateDisplay(address);
					}
					break;
				case 3: // TRK
					cache = textResponseTRKCache.get(address);
					if (cache == null || !Arrays.equals(data, cache)) {
						textResponseTRKCache.put(address, data);
						StringBuffer sb = new StringBuffer();
						for (int i = 5; i < data.length - 1; i++) {
							if (data[i] != 0) sb.append((char) data[i]);
						}
						ioWrite(address + ".trk.text", sb.toString().trim());
						updateDisplay(address);
					}
					break;
				}
				break;
			}
		} catch (Exception e) {
			return false;
		}
		// Valid frames with any other command byte are still accepted without side effects.
		return true;
	}
	
	private	void updateDisplay(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			// Without a status frame, data[5] throws and the catch leaves the widgets unchanged.
			if (online.contains(address)) {
				if (data[5] == 1) {
					uiSet(address + ".source", "visible", "true");
					uiSet(address + ".volume", "visible", "true");
					uiSet(address + ".source", "text", SOURCES[getSource(address)]);
					// While muted the volume widget blinks and shows the level that will be
					// restored, or "off" if none is known.
					if (getMute(address) == 1) {
						uiSet(address + ".volume", "blink", "true");
						Integer mutedVolume = volumeCache.get(address);
						uiSet(address + ".volume", "text", mutedVolume != null ? Integer.toString(mutedVolume) : "off");
					} else {
						uiSet(address + ".volume", "blink", "false");
						uiSet(address + ".volume", "text", Integer.toString(volumeCache.get(address)));
					}
					switch (getSource(address)) {
					case 1: // RADIO
						byte[] cache = textResponseRDSCache.get(address);
						// The frequency widget is shown only once RDS text has arrived; 1017 is
						// formatted by putting a dot before the last digit, giving "101.7".
						if (cache == null) {
							uiSet(address + ".freq", "visible", "false");
							uiSet(address + ".text", "text", "");
						} else {
							StringBuffer sb = new StringBuffer();
							String s = Integer.toString(getFreq(address));
							sb.append(s.substring(0, s.length() - 1));
							sb.append('.');
							sb.append(s.substring(s.length() - 1));
							uiSet(address + ".freq", "value", sb.toString());
							uiSet(address + ".freq", "visible", "true");
							sb = new StringBuffer();
							for (int i = 5; i < cache.length - 1; i++) {
								if (cache[i] != 0) sb.append((char) cache[i]);
							}
							uiSet(address + ".text", "text", sb.toString().trim());
							uiSet(address + ".text", "visible", "true");
						}
						break;
					case 11: // USB
						uiSet(address + ".freq", "visible", "false");
						// The USB text is track text, a space, then CD text, and it stays blank
						// until both have arrived.
						cache = textResponseTRKCache.get(address);
						if (cache == null) {
							uiSet(address + ".text", "text", "");
						} else {
							StringBuffer sb = new StringBuffer();
							for (int i = 5; i < cache.length - 1; i++) {
								if (cache[i] != 0) sb.append((char) cache[i]);
							}
							cache = textResponseCDCache.get(address);
							if (cache == null) {
								uiSet(address + ".text", "text", "");
							} else {
								sb.append(" ");
								for (int i = 5; i < cache.length - 1; i++) {
									if (cache[i] != 0) sb.append((char) cache[i]);
								}
								uiSet(address + ".text", "text", sb.toString().trim());
							}
						}
						break;
					default:
						uiSet(address + ".freq", "visible", "false");
						uiSet(address + ".text", "text", "");
						break;
					}
				} else { // OFF
					uiSet(address + ".source", "visible", "false");
					uiSet(address + ".volume", "visible", "false");
					uiSet(address + ".freq", "visible", "false");
					uiSet(address + ".text", "text", "OFF");
				}
			} else { // OFFLINE
				uiSet(address + ".source", "visible", "false");
				uiSet(address + ".volume", "visible", "false");
				uiSet(address + ".freq", "visible", "false");
				uiSet(address + ".text", "text", "OFFLINE");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Membership changes before updateDisplay because that method branches on the online set.
	 */
	private void online(int address) {
		online.add(address);
		ioWrite(address + ".status", "online");
		updateDisplay(address);
	}

	private void offline(int address) {
		online.remove(address);
		ioWrite(address + ".status", "offline");
		updateDisplay(address);
	}

	/**
	 * Starts at 0x55 and XORs every byte except the last slot, so it both fills and checks frames.
	 * For {0x01, 0xa0, slot}: 0x55^0x01 = 0x54, then 0x54^0xa0 = 0xf4.
	 */
	private byte checkSum(byte[] data) {
		byte c = (byte) 0x55;
		for (int i = 0; i < data.length - 1; i++) {
			c ^= data[i];
		}
		return c;
	}
	
	private int getFreq(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			// Undoes the 875 offset on the unsigned byte; it returns 0 when there is no status,
			// which every caller treats as out of range.
			return (data[14] & 0xff) + 875;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private int getMute(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			return (data[6] & 0x80) > 0 ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private int getPower(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			return data[5] == 1 ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private int getSource(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			// Off or missing status yields 0, so source switches in callers fall to their default
			// branch.
			return data[5] == 1 ? data[9] : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	@SuppressWarnings("unused")
	private String toHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		try {
			String s;
			for (int i = 0; i < data.length; i++) {
				// Masks to unsigned and pads to two digits: {0x0a, 0xff} gives "0a ff".
				s = Integer.toHexString(data[i] & 0xff);
				if (s.length() == 1) {
					sb.append('0');
				}
				sb.append(s);
				sb.append(' ');
			}
			return sb.toString().trim();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * LOGGING ROUTINES
	 */
	
	@Override
	protected void errorLog (String message) {
		// Tags each message with the driver name; before init sets it, the tag reads "[null]".
		super.errorLog(message + " [" + name + "]");
	}
	
	@Override
	protected void messageLog (String message) {
		super.messageLog(message + " [" + name + "]");
	}

}
