package com.raldabex;
import java.io.PrintWriter;
import java.util.Calendar;

class MyHome {
	private String serverName;
	private int tempCentralUnitAddress = 0;
	private boolean tempIgnoreLocalOffsetOnWrite = false;
	private tempZone[] tempZonesStatus = null;
	private int tempCentralUnitLastManualSetpoint = -200;
	private long tempCentralUnitLastManualSetpointTime = 0L;
	private int tempCentralUnitLastAwaySetpoint = -1;
	private long tempCentralUnitLastAwaySetpointTime = 0L;

	/**
	 * Turns a named command and its value into an OpenWebNet frame, sends it, and reads
	 * the reply.
	 */
	private boolean commandExecutor (OpenBufferedReader in, PrintWriter out, String id, String value) {
		boolean error = true;
		try {
			String lid = id.toLowerCase();
			if (lid.equals("frame")) {
				out.print(value);
				out.flush();
				OpenParser frame;
				do {
					frame = new OpenParser(in.readOpenFrame());
				} while (frame.isData());
				error = frame.getType() != 1;
			} else if (lid.equals("keepalive")) {
				out.print("*#13**15##");
				out.flush();
				OpenParser frame;
				do {
					frame = new OpenParser(in.readOpenFrame());
				} while (frame.isData());
				return frame.getType() == 1;
			} else if (lid.equals("status")) {
				if (value.equalsIgnoreCase("all_at_monitor_init")) {
					error = !statusRequest (in, out, false);
				}
			} else if (lid.equals("monitor")) {
				ioWrite(false, false, -1, "monitor",  value.toLowerCase());
				error = false;
			} else if (lid.equals("clock")) {
				if (value.equalsIgnoreCase("read")) {
					out.print("*#13**22##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					return frame.getType() == 1;
				} else if (value.equalsIgnoreCase("sync")) {
					error = !writeClock (in, out);
				}
			} else if (lid.startsWith("scene")) {
				String[] ida = lid.split("[.]");
				String what = null, where = null;
				if (ida.length == 2 || (ida.length == 3 && (ida[1].charAt(0) == 'l' || ida[1].charAt(0) == 'L'))) {
					where = ida.length == 2 ? ida[1] : ida[2] + "#4#" + ida[1].substring(1);
					if (value.equalsIgnoreCase("erase")) {
						what = "42";
					} else if (value.equalsIgnoreCase("lock")) {
						what = "43";
					} else if (value.equalsIgnoreCase("unlock")) {
						what = "44";
					}
				} else if (ida.length == 3 && ida[1].length() > 1) {
					where = ida[1];
					if (value.equals("1") || value.equalsIgnoreCase("on") || value.equals("0") || value.equalsIgnoreCase("off")) {
						what = ida[2];
					} else if (value.equals("record")) {
						what = "40#" + ida[2];
					} else if (value.equals("end")) {
						what = "41#" + ida[2];
					} else if (value.equals("erase")) {
						what = "42#" + ida[2];
					}
				} else if (ida.length == 4) {
					where = ida[2] + "#4#" + ida[1].substring(1);
					if (value.equals("1") || value.equalsIgnoreCase("on")) {
						what = ida[3];
					} else if (value.equals("0") || value.equalsIgnoreCase("off")) {
						ioWrite(true, true, 0, where+"."+ida[3], "0");
						what = ida[3]+"#0";
					} else if (value.equalsIgnoreCase("clear")) {
						ioWrite(true, true, 0, where+"."+ida[3], "0");
						error = false;
					} else if (value.equals("record")) {
						what = "40#" + ida[3];
					} else if (value.equals("end")) {
						what = "41#" + ida[3];
					} else if (value.equals("erase")) {
						what = "42#" + ida[3];
					}
				}
				if (what != null && where != null) {
					out.print("*0*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("light")) {
				String[] ida = lid.split("[.]");
				String what = null, where = null, who = "1";
				switch (ida.length) {
				case 2:
					where = ida[1];
					break;
				case 3:
					where = ida[2] + "#4#" + ida[1].substring(1);
					break;
				}
				if (where.charAt(0) == 'g') where = "#"+where.substring(1);
				if (value.equals("0") || value.equalsIgnoreCase("off")) {
					what = "0";
				} else if (value.equals("1") || value.equalsIgnoreCase("on")) {
					what = "1";
				} else if (value.endsWith("%")) {
					int level = Integer.parseInt(value.substring(0, value.length()-1));
					if (level >= 20 && level <= 100) {
						what = Integer.toString(level/10);
					} else if (level > 0 && level < 20) {
						what = "2";
					} else if (level == 0) {
						what = "0";
					}
				} else if (value.equals("lock")) {
					who = "14";
					what = "0";
				} else if (value.equals("unlock")) {
					who = "14";
					what = "1";
				} else {
					int index = value.indexOf('/');
					if (index > 0) {
						int level = Integer.parseInt(value.substring(0, index)) * 10 / Integer.parseInt(value.substring(index+1));
						if (level >= 2 && level <= 10) {
							what = Integer.toString(level);
						}
					} else {
						try {
							int level = Integer.parseInt(value);
							if (level >= 1 && level <= 20) {
								what = "2";
							} else if (level <= 100) {
								what = Integer.toString(level/10);
							}
						} catch (Exception ex) {
							what = value;
						}
					}
				}
				if (what != null && where != null) {
					out.print("*"+who+"*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("autom")) {
				String[] ida = lid.split("[.]");
				String what = null, where = null, who = "2";
				switch (ida.length) {
				case 2:
					where = ida[1];
					break;
				case 3:
					where = ida[2] + "#4#" + ida[1].substring(1);
					break;
				}
				if (where.charAt(0) == 'g') where = "#"+where.substring(1);
				if (value.equals("stop") || value.equals("off") || value.equals("0")) {
					what = "0";
				} else if (value.equals("up")) {
					what = "1";
				} else if (value.equals("down")) {
					what = "2";
				} else if (value.equals("lock")) {
					who = "14";
					what = "0";
				} else if (value.equals("unlock")) {
					who = "14";
					what = "1";
				}
				if (what != null && where != null) {
					out.print("*"+who+"*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("temp")) {
				String[] ida = lid.split("[.]");
				String what = null, where = null, who = null, ext = null;
				if (value.equalsIgnoreCase("refresh")) {
					switch (ida.length) {
					case 1:
						error = !tempCentralUnitStatusRequest(in, out, true) || !tempZonesStatusRequest(in, out, true);
						break;
					case 2:
						error = !tempZoneStatusRequest(in, out, Integer.parseInt(ida[1]), true);
						break;
					}
				} else if (value.equalsIgnoreCase("actuator_refresh")) {
					if (ida.length==2) {
						error = !tempZoneActuatorRequest(in, out, Integer.parseInt(ida[1]), true);
					}
				} else if (lid.equals("temp.mode")) {
					if (value.equalsIgnoreCase("winter")) {
						who = "#4";
						where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
						what = "0";
					} else if (value.equalsIgnoreCase("summer")) {
						who = "#4";
						where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
						what = "1";
					}
				} else if (lid.equals("temp.command")) {
					if (value.equals("1") || value.equals("2") || value.equals("3")) {
						who = "4";
						where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
						what = "310"+value;
					} else if (value.startsWith("holiday")) {
						who = "4";
						where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
						what = value.length() == 9 && value.charAt ( 7 ) == '.' ? "315#310" + value.substring ( 8 ) : "315#3101";
					} else if (value.equals("off")) {
						who = "4";
						where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
						what = "303";
					} else if (value.equals("protection")) {
						who = "4";
						where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
						what = "winter".equals(SystemState.ioGet(serverName+".temp.mode")) ? "102" : "202";
					} else if (value.equals("up")) {
						int temp = ((Math.abs(tempCentralUnitLastManualSetpoint) / 5) + 1) * 5;
						if (temp >= 50 && temp < 400) {
							tempCentralUnitLastManualSetpoint = temp;
							tempCentralUnitLastManualSetpointTime = System.currentTimeMillis() + 2000L;
							tempCentralUnitUIUpdate(null, Integer.toString(temp));
						}
						error = false;
					} else if (value.equals("down")) {
						int temp = ((Math.abs(tempCentralUnitLastManualSetpoint) / 5) - 1) * 5;
						if (temp >= 50 && temp < 400) {
							tempCentralUnitLastManualSetpoint = temp;
							tempCentralUnitLastManualSetpointTime = System.currentTimeMillis() + 2000L;
							tempCentralUnitUIUpdate(null, Integer.toString(temp));
						}
						error = false;
					} else if (value.startsWith("away")) {
						int days, endprogram;
						if (value.length() == 4) {
							// "away"
							days = 1;
							endprogram = 1;
						} else if (value.length() == 13 || value.length() == 15) {
							// "away.yyyyMMdd" [".program"]
							endprogram = value.length() == 15 && value.charAt (13) == '.' ? Integer.parseInt (value.substring (14)) : 1;
							String sdate = Integer.toString(100000000 + Integer.parseInt(value.substring(5,13)));
							Calendar now = Calendar.getInstance();
							now.setTimeInMillis(System.currentTimeMillis());
							now.clear(Calendar.SECOND);
							now.clear(Calendar.MILLISECOND);
							int y = Integer.parseInt(sdate.substring(1,5)), m = Integer.parseInt(sdate.substring(5,7)), d = Integer.parseInt(sdate.substring(7,9));
							Calendar ymd = Calendar.getInstance();
							ymd.setLenient(false);
							ymd.set(y > 0 ? y : now.get(Calendar.YEAR), m > 0 ? m - 1 : now.get(Calendar.MONTH), d > 0 ? d : now.get(Calendar.DATE));
							days = (int) ((ymd.getTimeInMillis() - now.getTimeInMillis()) / 86400000);
						} else {
							// "away.days" [".program"], or "away.+delta" / "away.-delta"
							int x = value.indexOf('.',5);
							if (x == -1) {
								char sign = value.charAt(5);
								if (Character.isDigit(sign)) {
									days = Integer.parseInt(value.substring(5)) - 1;
									endprogram = 1;
								} else {
									int l, d;
									if (tempCentralUnitLastAwaySetpointTime + 10000L < System.currentTimeMillis()) {
										String cumode = SystemState.ioGet(serverName+".temp.setpoint.mode");
										if ("away".equals(cumode)) {
											l = Integer.parseInt(SystemState.ioGet(serverName+".temp.setpoint"));
										} else {
											l = 0;
										}
									} else {
										l = Math.abs (tempCentralUnitLastAwaySetpoint);
									}
									switch (sign) {
									case '+':
										d = l + Integer.parseInt(value.substring(6));
										break;
									case '-':
										d = l - Integer.parseInt(value.substring(6));
										break;
									default:
										d = 0;
										break;
									}
									if (d == 1) {
										tempCentralUnitLastAwaySetpoint = 2;
										tempCentralUnitLastAwaySetpointTime = System.currentTimeMillis() + 4000L;
										tempCentralUnitUIUpdate("away", "2");
									} else if (d > 1 && d < 256) {
										tempCentralUnitLastAwaySetpoint = d;
										tempCentralUnitLastAwaySetpointTime = System.currentTimeMillis() + 4000L;
										tempCentralUnitUIUpdate("away", Integer.toString(d));
									}
									days = 0;
									endprogram = 1;
									error = false;
								}
							} else {
								days = Integer.parseInt(value.substring(5, x)) - 1;
								endprogram = Integer.parseInt(value.substring(x+1));
							}
						}
						if (days > 0 && days <= 0xff) {
							tempCentralUnitLastAwaySetpoint = -(days+1);
							who = "4";
							where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
							what = "33"+Integer.toString (1000 + days).substring(1)+"#310"+endprogram;
						}
					} else if (value.startsWith("scenario.")) {
						int scene = Integer.parseInt(value.substring(9));
						if (scene >= 1 && scene <= 16) {
							who = "4";
							where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
							what = "32"+Integer.toString(100 + scene).substring(1);
						}
					} else {
						int temp = Integer.parseInt(value);
						if (temp >= 50 && temp < 100) {
							who = "#4";
							where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
							ext = "#14*00"+temp+"*3";
						} else if (temp >= 100 && temp <= 400) {
							who = "#4";
							where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
							ext = "#14*0"+temp+"*3";
						}
					}
				} else if (ida.length == 2) {
					if (value.equals("unlock")) {
						int zone = Integer.parseInt(ida[1]);
						where = Integer.toString(zone);
						who = "4";
						what = "40";
						ioWrite(true, true, 4, Integer.toString(zone), "unlock");
					}
				} else if (ida.length == 3) {
					if (ida[2].equals("setpoint")) {
						int zone = Integer.parseInt(ida[1]);
						if (tempCentralUnitAddress == 0 && zone > 0 && zone < 100) {
							where = "#"+zone;
							if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("off")) {
								who = "4";
								what = "303";
							} else if (value.equalsIgnoreCase("auto")) {
								who = "4";
								what = "311";
							} else if (value.equalsIgnoreCase("protection")) {
								who = "4";
								what = "302";
							} else if (value.equalsIgnoreCase("up")) {
								try {
									int temp;
									if (tempZonesStatus[zone].tempman == -1) {
										String setpoint = SystemState.ioGet(serverName+".temp."+zone+".setpoint");
										temp = setpoint != null ? Integer.parseInt(setpoint) : 200;
									} else {
										temp = tempZonesStatus[zone].tempman;
									}
									temp = (temp/5 + 1) * 5;
									if (temp >= 50 && temp < 400) {
										tempZonesStatus[zone].tempmants = System.currentTimeMillis()+4000L;
										tempZonesStatus[zone].tempman = temp;
										try {
											int local = Integer.parseInt(SystemState.ioGet(serverName+".temp."+zone+".setpoint.local"));
											if (local > 0) {
												SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0 - local)+"+"+local+" &deg;C");
											} else if (local < 0) {
												SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0 - local)+""+local+" &deg;C");
											} else {
												SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0)+" &deg;C");
											}
										} catch (Exception ex) {
											SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0)+" &deg;C");
										}
									}
									error = false;
								} catch (Exception ex) {} // NOP
							} else if (value.equalsIgnoreCase("down")) {
								try {
									int temp;
									if (tempZonesStatus[zone].tempman == -1) {
										String setpoint = SystemState.ioGet(serverName+".temp."+zone+".setpoint");
										temp = setpoint != null ? Integer.parseInt(setpoint) : 200;
									} else {
										temp = tempZonesStatus[zone].tempman;
									}
									temp = (temp/5 - 1) * 5;
									if (temp >= 50 && temp < 400) {
										tempZonesStatus[zone].tempmants = System.currentTimeMillis()+4000L;
										tempZonesStatus[zone].tempman = temp;
										try {
											int local = Integer.parseInt(SystemState.ioGet(serverName+".temp."+zone+".setpoint.local"));
											if (local > 0) {
												SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0 - local)+"+"+local+" &deg;C");
											} else if (local < 0) {
												SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0 - local)+""+local+" &deg;C");
											} else {
												SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0)+" &deg;C");
											}
										} catch (Exception ex) {
											SystemState.uiSet(serverName+".temp."+zone+".setpoint.temp", "value", (temp/10.0)+" &deg;C");
										}
									}
									error = false;
								} catch (Exception ex) {} // NOP
							} else {
								try {
									int local;
									try {
										local = tempIgnoreLocalOffsetOnWrite ? 0 : Integer.parseInt(SystemState.ioGet(serverName+".temp."+zone+".setpoint.local"));
									} catch (Exception ex) {
										local = 0;
									}
									int temp = Integer.parseInt(value) - (10 * local);
									if (temp >= 50 && temp < 100) {
										who = "#4";
										ext = "#14*00"+temp+"*3";
									} else if (temp >= 100 && temp <= 400) {
										who = "#4";
										ext = "#14*0"+temp+"*3";
									}
								} catch (Exception ex) {} // NOP
							}
						}
					}
				}
				if (what != null && where != null) {
					out.print("*"+who+"*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				} else if (ext != null && where != null) {
					out.print("*"+who+"*"+where+"*"+ext+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("aux")) {
				String[] ida = lid.split("[.]");
				if (ida.length == 2) {
					String what = null;
					if (value.equals("0") || value.equalsIgnoreCase("off")) {
						what = "0";
					} else if (value.equals("1") || value.equalsIgnoreCase("on")) {
						what = "1";
					}
					if (what != null) {
						out.print("*9*"+what+"*"+ida[1]+"##");
						out.flush();
						OpenParser frame;
						do {
							frame = new OpenParser(in.readOpenFrame());
						} while (frame.isData());
						error = frame.getType() != 1;
					}
				}
			} else if (lid.startsWith("cenplus")) {
				String[] ida = lid.split("[.]");
				String what = null, where = null;
				if (ida[1].charAt(0) == 'l' || ida[1].charAt(0) == 'L') {
					where = ida[2]+"#4#"+ida[1].substring(1);
					if (ida.length == 3) {
						if (value.equalsIgnoreCase("on")) {
							what = "31#1";
						} else if (value.equalsIgnoreCase("off")) {
							what = "32#1";
						} else if (value.equalsIgnoreCase("request")) {
							out.print("*#25*"+where+"##");
							out.flush();
							OpenParser frame;
							do {
								frame = new OpenParser(in.readOpenFrame());
							} while (frame.isData());
							error = frame.getType() != 1;
						}
					} else if (ida.length == 4) {
						if (value.equalsIgnoreCase("on")) {
							what = "21#"+ida[3];
						} else if (value.equalsIgnoreCase("onlong")) {
							what = "22#"+ida[3];
						} else if (value.equalsIgnoreCase("onrepeat")) {
							what = "23#"+ida[3];
						} else if (value.equalsIgnoreCase("offlong")) {
							what = "24#"+ida[3];
						}
					}
				} else {
					where = ida[1];
					if (ida.length == 2) {
						if (value.equalsIgnoreCase("on")) {
							what = "31#1";
						} else if (value.equalsIgnoreCase("off")) {
							what = "32#1";
						} else if (value.equalsIgnoreCase("request")) {
							out.print("*#25*"+where+"##");
							out.flush();
							OpenParser frame;
							do {
								frame = new OpenParser(in.readOpenFrame());
							} while (frame.isData());
							error = frame.getType() != 1;
						}
					} else if (ida.length == 3) {
						if (value.equalsIgnoreCase("on")) {
							what = "21#"+ida[2];
						} else if (value.equalsIgnoreCase("onlong")) {
							what = "22#"+ida[2];
						} else if (value.equalsIgnoreCase("onrepeat")) {
							what = "23#"+ida[2];
						} else if (value.equalsIgnoreCase("offlong")) {
							what = "24#"+ida[2];
						}
					}
				}
				if (what != null && where != null ) {
					out.print("*25*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("cen")) {
				String[] ida = lid.split("[.]");
				String what = null, where = null;
				if (ida[1].charAt(0) == 'l' || ida[1].charAt(0) == 'L') {
					where = ida[2]+"#4#"+ida[1].substring(1);
					if (ida.length == 4) {
						if (value.equalsIgnoreCase("on")) {
							what = ida[3];
						} else if (value.equalsIgnoreCase("off")) {
							what = ida[3]+"#1";
						} else if (value.equalsIgnoreCase("offlong")) {
							what = ida[3]+"#2";
						} else if (value.equalsIgnoreCase("onrepeat")) {
							what = ida[3]+"#3";
						}
					}
				} else {
					where = ida[1];
					if (ida.length == 3) {
						if (value.equalsIgnoreCase("on")) {
							what = ida[2];
						} else if (value.equalsIgnoreCase("off")) {
							what = ida[2]+"#1";
						} else if (value.equalsIgnoreCase("offlong")) {
							what = ida[2]+"#2";
						} else if (value.equalsIgnoreCase("onrepeat")) {
							what = ida[2]+"#3";
						}
					}
				}
				if (what != null && where != null ) {
					out.print("*15*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("load")) {
				String command = null;
				String[] ida = lid.split("[.]");
				if (ida[1].equals("power") && value.equalsIgnoreCase("refresh")) {
					command = "*#3*10*3##";
				} else if (ida[1].equals("voltage") && value.equalsIgnoreCase("refresh")) {
					command = "*#3*10*1##";
				} else if (ida[1].equals("current") && value.equalsIgnoreCase("refresh")) {
					command = "*#3*10*2##";
				} else if (ida[1].equals("energy") && value.equalsIgnoreCase("refresh")) {
					command = "*#3*10*4##";
				}
				if (command != null) {
					out.print(command);
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				} else {
					error = true; // Se non correttamente riconosciuto
				}
			}
			if (!error) {
				return true;
			} else {
				raldabex.errorLog("ioCommandDispatcher - Command error ["+serverName+"] - NACK or invalid format: "+id+"="+value);
				return false;
			}
		} catch (Exception ex) {
			raldabex.errorLog("ioCommandDispatcher - Command Exception ["+serverName+"] - "+ex.getLocalizedMessage());
			return false;
		}
	}
}
