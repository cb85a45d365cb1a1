/*
 * Loads, validates, edits and shows the Modbus gateway settings kept in raldabex.ini. isRTUEnabled
 * parses the file once and caches the mode flag and serial parameters in static fields.
 * setRTUParams and setTCPServer rewrite the file and then update those fields. showConfiguration
 * copies the fields to the UI, and userSubmit applies a submitted form only on a second,
 * confirming submit. setRTUParams and showConfiguration unbox the cached flag, so isRTUEnabled
 * must run before them.
 */
package plugins.wsmeasure;

import com.raldabex.raldabex;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

public class ModbusGatewaySettings {

	/**
	 * Tri-state cache: null means the ini file has not been read yet; after the first isRTUEnabled
	 * call it is true or false.
	 */
	private static Boolean modbusRTUEnabled = null;
	/**
	 * Serial line values as last parsed from, or written to, CommPort.serial.Params; timeout 0
	 * means no timeout entry.
	 */
	static private int speed,stop,parity,timeout;
	private static boolean modbusTCPServerEnabled=false;

	static boolean isRTUEnabled() {
		// The file is read only once; later calls return the cached value even if the file has
		// since changed.
		if (modbusRTUEnabled == null) {
			try {
				Properties ini = new Properties();
				FileInputStream inifis = new FileInputStream("raldabex.ini");
				ini.load(inifis);
				inifis.close();
				// Assigned before the serial parameters are checked, so the catch below can still
				// turn it back to false if parsing fails.
				modbusRTUEnabled = "MODBUSRTU".equalsIgnoreCase(ini.getProperty("ioServersType.modbusgate"));
				if (modbusRTUEnabled) {
					String s = ini.getProperty("CommPort.serial.Params");
					// Expected form is speed,8,stop,parity,0 with an optional sixth timeout field,
					// for example "9600,8,1,0,0" or "9600,8,1,0,0,500"; any other value throws and
					// disables both modes.
					String[] sa = s.split(",");
					int v = Integer.parseInt(sa[0]);
					switch (v) {
					case 1200: case 2400: case 4800: case 9600: case 19200: case 38400: case 57600: case 115200:
						speed = v;
						v = Integer.parseInt(sa[1]);
						switch (v) {
						case 8:
							v = Integer.parseInt(sa[2]);
							switch (v) {
							case 1: case 2:
								stop = v;
								v = Integer.parseInt(sa[3]);
								switch (v) {
								case 0: case 1: case 2:
									parity = v;
									if (Integer.parseInt(sa[4]) != 0) {
										throw new Exception();
									}
									if (sa.length == 6) {
										v = Integer.parseInt(sa[5]);
										if (v < 0) {
											throw new Exception();
										}
										timeout = v;
									} else {
										timeout = 0;
									}
									s = ini.getProperty("ioServersOptions.modbusgate");
									if (s != null) {
										sa = s.split(",");
										for (int i=0; i<sa.length; i++) {
											// The TCP server flag in RTU mode comes from an option
											// starting with tcpmodbuseventunitid, which
											// setRTUParams writes when tcpserver is true.
											if (sa[i].trim().toLowerCase().startsWith("tcpmodbuseventunitid")) {
												modbusTCPServerEnabled = true;
												break;
											}
										}
									}
									// Registers a local gateway only once the RTU settings have
									// parsed without error.
									user.newGateway(null, "127.0.0.1,Local,,on,-1,-1");
									break;
								default:
									throw new Exception();
								}
								break;
							default:
								throw new Exception();
							}
							break;
						default:
							throw new Exception();
						}
						break;
					default:
						throw new Exception();
					}
				} else {
					modbusTCPServerEnabled = "MODBUSTCPSERVER".equalsIgnoreCase(ini.getProperty("ioServersType.modbusgate"));
				}
			} catch (Exception e) {
				// Any failure, including a missing file or a missing Params property, leaves RTU
				// and the TCP server both disabled.
				modbusRTUEnabled = false;
				modbusTCPServerEnabled = false;
			}
		}
		return modbusRTUEnabled;
	}

	static boolean setRTUParams(int speed, int stop, int parity, int timeout, boolean tcpserver) {
		if (modbusRTUEnabled) {
			try {
				Properties ini = new Properties();
				FileInputStream inifis = new FileInputStream("raldabex.ini");
				ini.load(inifis);
				inifis.close();
				StringBuffer sb = new StringBuffer();
				switch (speed) {
				case 1200: case 2400: case 4800: case 9600: case 19200: case 38400: case 57600: case 115200:
					// Rebuilds Params in the form isRTUEnabled parses: speed, the fixed 8, stop,
					// parity, a fixed 0, and the timeout only when it is above 0.
					sb.append(speed).append(',').append(8);
					break;
				default:
					throw new Exception();
				}
				switch (stop) {
				case 1: case 2:
					sb.append(',').append(stop);
					break;
				default:
					throw new Exception();
				}
				switch (parity) {
				case 0: case 1: case 2:
					sb.append(',').append(parity);
					break;
				default:
					throw new Exception();
				}
				sb.append(',').append(0);
				if (timeout < 0) {
					throw new Exception();
				} else if (timeout > 0) {
					sb.append(',').append(timeout);
				}
				ini.put("CommPort.serial.Params", sb.toString());
				if (tcpserver) {
					ini.put("ioServersOptions.modbusgate", "frameinterval=50, tcpgatewayport=502, tcpmodbuseventunitid=247");
				} else {
					ini.put("ioServersOptions.modbusgate", "frameinterval=50, tcpgatewayport=502, tcpgatewaywhitelist=127.0.0.1");
				}
				user.safePropertiesStore(ini, "raldabex.ini");
				// The cached fields change only after the file has been stored, so a failed store
				// leaves them matching the old file.
				ModbusGatewaySettings.speed = speed;
				ModbusGatewaySettings.stop = stop;
				ModbusGatewaySettings.parity = parity;
				ModbusGatewaySettings.timeout = timeout;
				modbusTCPServerEnabled = tcpserver;
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	static boolean setTCPServer(boolean tcpserver) {
		try {
			Properties ini = new Properties();
			FileInputStream inifis = new FileInputStream("raldabex.ini");
			ini.load(inifis);
			inifis.close();
			String ioServersOriginal = ini.getProperty("ioServers");
			if (ioServersOriginal != null) {
				ioServersOriginal = ioServersOriginal.trim();
			}
			if (tcpserver) {
				// Enabling fails unless this reservation call returns a positive value.
				if (raldabex.ioLimitsReservationRequest() <= 0) {
					return false;
				}
				if (ioServersOriginal == null || ioServersOriginal.length() <= 0) {
					ini.put("ioServers", "modbusgate");
				} else {
					boolean found = false;
					String[] sa = ioServersOriginal.split(",");
					for (int i = 0; i < sa.length; i++) {
						if (sa[i].trim().equalsIgnoreCase("modbusgate")) {
							found = true;
							break;
						}
					}
					if (!found) {
						// Appends modbusgate only if it is not already listed, matching names
						// case-insensitively after trimming, so repeated enables add no
						// duplicates.
						ini.put("ioServers", new StringBuilder(ioServersOriginal).append(", modbusgate").toString());
					}
				}
				ini.put("ioServersType.modbusgate", "MODBUSTCPSERVER");
			} else {
				if (ioServersOriginal != null) {
					StringBuffer sb = new StringBuffer();
					// Drops every modbusgate entry and rejoins the rest with ", "; for example "a,
					// modbusgate, b" becomes "a, b".
					String[] sa = ioServersOriginal.split(",");
					for (int i = 0; i < sa.length; i++) {
						String s = sa[i].trim();
						if (!s.equalsIgnoreCase("modbusgate")) {
							if (sb.length() > 0) {
								sb.append(", ");
							}
							sb.append(s);
						}
					}
					ini.put("ioServers", sb.toString());
					ini.remove("ioServersType.modbusgate");
				}
			}
			user.safePropertiesStore(ini, "raldabex.ini");
			modbusTCPServerEnabled = tcpserver;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void showConfiguration() {
		user.uiSet("xerr.modbussettings", "text", "");
		user.uiSet("modbussettings.tcpserver", "value", modbusTCPServerEnabled ? "1" : "0");
		if (modbusRTUEnabled) {
			user.uiSet("modbussettings.speed", "value", Integer.toString(speed));
			user.uiSet("modbussettings.stop", "value", Integer.toString(stop));
			user.uiSet("modbussettings.parity", "value", Integer.toString(parity));
			// A stored timeout of 0 is shown as an empty field, which userSubmit reads back as 0.
			user.uiSet("modbussettings.timeout", "value", timeout == 0 ? "" : Integer.toString(timeout));
		}
	}

	static void userSubmit(String session, String uid, HashMap<String,String> fields) {
		// Two-step submit: the first submit only sets the marker to "confirm", and the next submit
		// finds that marker and applies the fields.
		if ("confirm".equals(user.uiGet("xerr.modbussettings", "text"))) {
			user.uiSet("xerr.modbussettings", "text", "");
			if (modbusRTUEnabled) {
				int speed = Integer.parseInt(fields.get("modbussettings.speed"));
				int stop = Integer.parseInt(fields.get("modbussettings.stop"));
				int parity = Integer.parseInt(fields.get("modbussettings.parity"));
				boolean tcpserver = "1".equals(fields.get("modbussettings.tcpserver"));
				int timeout;
				try {
					timeout = Integer.parseInt(fields.get("modbussettings.timeout"));
				} catch (Exception e) {
					// An empty or non-numeric timeout field becomes 0, which means no timeout is
					// written.
					timeout = 0;
				}
				if (!setRTUParams(speed, stop, parity, timeout, tcpserver)) {
					user.uiSet("xerr.modbussettings", "text", "error");
				}
			} else {
				boolean tcpserver = "1".equals(fields.get("modbussettings.tcpserver"));
				if (!setTCPServer(tcpserver)) {
					user.uiSet("xerr.modbussettings", "text", "error");
				}
			}
		} else {
			user.uiSet("xerr.modbussettings", "text", "confirm");
		}
	}
}
