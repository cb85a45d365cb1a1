package com.raldabex;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.Hashtable;

class MyHome {

	private String serverName;
	private String password = null;
	private boolean discovery = true;
	private Hashtable<String, String> states = new Hashtable<>();
	private int tempCentralUnitAddress = 0;
	private BitSet tempZones = new BitSet();
	private BitSet tempZonesFanUISet = new BitSet();
	private BitSet tempZonesFanUIPresent = new BitSet();
	
	/****************************************************************************************************************
	 * 
	 * Protocol handshake routines
	 * 
	 ****************************************************************************************************************/

	private boolean hmacSha2Handshake(OpenBufferedReader in, PrintWriter out) {
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			out.print("*#*1##");
			out.flush();
			OpenParser frame = new OpenParser(in.readOpenFrame());
			String frameString = frame.getFrame();
			String data = frameString.substring(2, frameString.length() - 2);
			byte[] Ra = decodeHexOpenString(data);
			SecureRandom random = new SecureRandom();
			byte[] Rb = new byte[32];
			random.nextBytes(Rb);
			byte[] Kab = digest.digest(password.getBytes(Charset.forName("UTF-8")));
			sb.append(util.decodeHex(Ra).toLowerCase());
			sb.append(util.decodeHex(Rb).toLowerCase());
			sb.append("736F70653E");
			sb.append("636F70653E");
			sb.append(util.decodeHex(Kab).toLowerCase());
			byte[] hmac = digest.digest(sb.toString().getBytes(Charset.forName("UTF-8")));
			sb = new StringBuffer();
			sb.append("*#");
			sb.append(encodeHexOpenString(Rb));
			sb.append('*');
			sb.append(encodeHexOpenString(hmac));
			sb.append("##");
			out.print(sb.toString());
			out.flush();
			frame = new OpenParser(in.readOpenFrame());
			frameString = frame.getFrame();
			data = frameString.substring(2, frameString.length() - 2);
			sb = new StringBuffer();
			sb.append(util.decodeHex(Ra).toLowerCase());
			sb.append(util.decodeHex(Rb).toLowerCase());
			sb.append(util.decodeHex(Kab).toLowerCase());
			hmac = digest.digest(sb.toString().getBytes(Charset.forName("UTF-8")));
			if (data.equals(encodeHexOpenString(hmac))) {
				out.print("*#*1##");
				out.flush();
				return true;
			} else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	private String legacyPassword(String pass, String nonce) {

		boolean flag = true;
		int temp = 0;
		int value = 0;
		int number = Integer.parseInt(pass);

		for (char c : nonce.toCharArray()) {
			if (c != '0' && flag == true) {
				value = number;
				flag = false;
			}
			switch (c) {
			case '0':
				temp = value;
				break;
			case '1':
				temp = value & 0xffffff80;
				temp = temp >>> 7;
				value = value << 25;
				break;
			case '2':
				temp = value & 0xfffffff0;
				temp = temp >>> 4;
				value = value << 28;
				break;
			case '3':
				temp = value & 0xfffffff8;
				temp = temp >>> 3;
				value = value << 29;
				break;
			case '4':
				temp = value << 1;
				value = value >>> 31;
				break;
			case '5':
				temp = value << 5;
				value = value >>> 27;
				break;
			case '6':
				temp = value << 12;
				value = value >>> 20;
				break;
			case '7':
				temp = value & 0x0000ff00;
				temp = temp + ((value & 0x000000ff) << 24);
				temp = temp + ((value & 0x00ff0000) >>> 16);
				value = (value & 0xff000000) >>> 8;
				break;
			case '8':
				temp = value & 0x0000ffff;
				temp = temp << 16;
				temp = temp + (value >>> 24);
				value = value & 0x00ff0000;
				value = value >>> 8;
				break;
			case '9':
				temp = ~value;
				break;
			}
			if (c != '0' && c != '9') {
				temp = temp + value;
			}
			value = temp;
		}
		// The result is an unsigned 32 bit value
		if (temp < 0) {
			return String.valueOf(temp + 4294967296L);
		} else
			return String.valueOf(temp);
	}

	/****************************************************************************************************************
	 * 
	 * Status request API
	 * 
	 ****************************************************************************************************************/

	private boolean statusRequest(OpenBufferedReader in, PrintWriter out, boolean events) {
		OpenParser frame;
		try {
			out.print("*#1*0##"); // Request status light devices
			out.flush();
			do {
				frame = new OpenParser(in.readOpenFrame());
				deviceStateWrite(events, frame); // Write state information
			} while (frame.isData()); // Loop until "ACK" or "NAK", exit on
										// "NAK"
			if (frame.getType() != 1) {
				raldabex.errorLog("ioMonitor - Failed to retrieve status [" + serverName + "] - light");
			}
			out.print("*#2*0##"); // Request status automation devices
			out.flush();
			do {
				frame = new OpenParser(in.readOpenFrame());
				deviceStateWrite(events, frame);
			} while (frame.isData()); // Loop until "ACK" or "NAK", exit on
										// "NAK"
			if (frame.getType() != 1) {
				raldabex.errorLog("ioMonitor - Failed to retrieve status [" + serverName + "] - autom");
			}
			securityAlarmsReset(false); // Reset all security alarms
			out.print("*#5##"); // Request status security events
			out.flush();
			do {
				frame = new OpenParser(in.readOpenFrame());
				deviceStateWrite(events, frame);
			} while (frame.isData()); // Loop until "ACK" or "NAK", exit on
										// "NAK"
			if (frame.getType() != 1) {
				raldabex.errorLog("ioMonitor - Failed to retrieve status [" + serverName + "] - security");
			}
			if (!tempCentralUnitStatusRequest(in, out, events) || !tempZonesStatusRequest(in, out, events)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean tempCentralUnitStatusRequest(OpenBufferedReader in, PrintWriter out, boolean events) {
		OpenParser frame;
		boolean zoneOff = false;
		boolean zoneProtection = false;
		boolean zoneManual = false;
		boolean fault = false;
		boolean batteryFault = false;
		try {
			if (!tempZones.isEmpty()) {
				out.print(tempCentralUnitAddress == 0 ? "*#4*#0##" : ("*#4*#0#" + tempCentralUnitAddress + "##")); // Request
																															// status
																															// temperature
																															// central
																															// unit
				out.flush();
				do {
					frame = new OpenParser(in.readOpenFrame());
					if (frame.getType() == 2) {
						if (frame.getWhat().equals("22")) { // Off
							zoneOff = true;
						} else if (frame.getWhat().equals("23")) { // Protection
							zoneProtection = true;
						} else if (frame.getWhat().equals("24")) { // Manual
							zoneManual = true;
						} else if (frame.getWhat().equals("30")) { // Fault
							fault = true;
						} else if (frame.getWhat().equals("31")) { // Battery
																// fault
							batteryFault = true;
						} else {
							deviceStateWrite(events, frame);
						}
					} else {
						deviceStateWrite(events, frame);
					}
				} while (frame.isData()); // Loop until "ACK" or "NAK", exit on
											// "NAK"
				if (frame.getType() != 1) {
					raldabex.errorLog("ioMonitor - Failed to retrieve status [" + serverName + "] - temperature control unit");
				} else {
					ioWrite(events, false, 4, "zone.off", zoneOff ? "1" : "0");
					ioWrite(events, false, 4, "zone.protection", zoneProtection ? "1" : "0");
					ioWrite(events, false, 4, "zone.manual", zoneManual ? "1" : "0");
					ioWrite(events, false, 4, "fault", fault ? "1" : "0");
					ioWrite(events, false, 4, "battery.fault", batteryFault ? "1" : "0");
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean tempZonesStatusRequest(OpenBufferedReader in, PrintWriter out, boolean events) {
		try {
			if (!tempZones.isEmpty()) {
				for (int i = 1; i <= 99; i++) {
					if (tempZones.get(i)) {
						tempZoneStatusRequest(in, out, i, events);
					}
				}
				return true;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean tempZoneStatusRequest(OpenBufferedReader in, PrintWriter out, int zone, boolean events) {
		OpenParser frame;
		try {
			if (!tempZones.isEmpty()) {
				if (tempZones.get(zone)) {
					out.print("*#4*" + zone + "##"); // Request status temperature
														// zone
					out.flush();
					do {
						frame = new OpenParser(in.readOpenFrame());
						deviceStateWrite(events, frame);
					} while (frame.isData()); // Loop until "ACK" or "NAK", exit
												// on "NAK"
					if (frame.getType() != 1) {
						raldabex.errorLog("ioMonitor - Failed to retrieve status [" + serverName + "] - temperature zone " + zone);
					}
					tempZoneActuatorRequest(in, out, zone, events);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean tempZoneActuatorRequest(OpenBufferedReader in, PrintWriter out, int zone, boolean events) {
		OpenParser frame;
		try {
			if (!tempZones.isEmpty()) {
				if (tempZones.get(zone)) {
					out.print("*#4*" + zone + "*19##"); // Request actuator status
															// temperature zone
					out.flush();
					do {
						frame = new OpenParser(in.readOpenFrame());
						deviceStateWrite(events, frame);
					} while (frame.isData()); // Loop until "ACK" or "NAK", exit
												// on "NAK"
					if (frame.getType() != 1) {
						raldabex.errorLog("ioMonitor - Failed to retrieve status [" + serverName + "] - temperature actuator zone " + zone);
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void tempZonesFanUI(String where, boolean fan) {
		try {
			int zone = Integer.parseInt(where);
			boolean set = tempZonesFanUISet.get(zone);
			boolean present = tempZonesFanUIPresent.get(zone);
			if (!set || (set && (fan ^ present))) {
				tempZonesFanUIPresent.set(zone, fan);
				tempZonesFanUISet.set(zone);
				if (fan) {
					SystemState.uiSet(serverName + ".temp." + where + ".fan.button", "visible", "false");
					SystemState.uiSet(serverName + ".temp." + where + ".fan.group", "visible", "true");
				} else {
					SystemState.uiSet(serverName + ".temp." + where + ".fan.group", "visible", "false");
				}
			}
		} catch (Exception e) {
		}
	}

	/****************************************************************************************************************
	 * 
	 * Helper functions
	 * 
	 ****************************************************************************************************************/

	private String ioRead(int function, String id) {
		StringBuffer sb = new StringBuffer(functionToPrefix(function));
		/*
		 * For temperature ids of the form x#4#y the state is saved
		 * internally as l(y).x
		 */
		int i = id.indexOf("#4#");
		if (i > 0) {
			sb.append('l');
			sb.append(id.substring(i + 3));
			sb.append('.');
			sb.append(id.substring(0, i));
		} else {
			sb.append(id);
		}
		return states.get(sb.toString());
	}

	private boolean ioWrite(boolean events, boolean forced, int function, String id, String value) {

		StringBuffer sb = new StringBuffer(functionToPrefix(function));
		/*
		 * For temperature additional parsing is needed - saved internally as
		 * l(x).w.y
		 * or
		 * l(x).w.y.z
		 */
		int i = id.indexOf("#4#");
		if (i > 0) {
			sb.append('l');
			int j = id.indexOf('.', i + 3);
			if (j > 0) {
				sb.append(id.substring(i + 3, j));
				sb.append('.');
				sb.append(id.substring(0, i));
				sb.append('.');
				sb.append(id.substring(j + 1));
			} else {
				sb.append(id.substring(i + 3));
				sb.append('.');
				sb.append(id.substring(0, i));
			}
		} else {
			sb.append(id);
		}

		String name = sb.toString();

		String fullname = serverName + "." + name;

		String state = states.get(name);

		if (state != null && state.equals(value)) {
			if (forced) {
				SystemState.ioWriteForced(fullname, value);
			}
			return false;
		}

		states.put(name, value);

		if (discovery) {
			switch (function) {
			case 0:
				SystemState.deviceSet(false, 1, fullname, value, "");
				break;
			case 1:
				if (SystemState.deviceFunctionGet(fullname) == 11) {
					SystemState.deviceSet(false, 11, fullname, value, "");
				} else {
					SystemState.deviceSet(false, 1, fullname, value, "");
				}
				break;
			case 2:
				SystemState.deviceSet(false, 2, fullname, value, "");
				break;
			case 9:
				SystemState.deviceSet(false, 1, fullname, value, "AUX");
				break;
			case 11:
				SystemState.deviceSet(false, 11, fullname, value, "DIMMER");
				break;
			}
		}

		if (!events) {
			SystemState.ioWriteNoEvents(fullname, value);
		} else {
			if (forced) {
				SystemState.ioWriteForced(fullname, value);
			} else {
				SystemState.ioWrite(fullname, value);
			}
		}

		return true;

	}

	private String functionToPrefix(int function) {

		StringBuffer sb = new StringBuffer();

		switch (function) {
		case 0:
			sb.append("scene.");
			break;
		case 1:
		case 11:
			sb.append("light.");
			break;
		case 2:
			sb.append("autom.");
			break;
		case 4:
			sb.append("temp.");
			break;
		case 5:
			sb.append("security.");
			break;
		case 9:
			sb.append("aux.");
			break;
		case 25:
			sb.append("cenplus.");
			break;
		case 15:
			sb.append("cen.");
		}

		return sb.toString();

	}

}
