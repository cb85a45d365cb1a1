package com.raldabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

class MyHome {
	
	// UI web objects supported
	public static final String[] WebObjects = { "3button", "button", "buttonicon", "buttonimage", "dimmer", "tempmini" };

	// OpenWebNet subsystems
	private static final int SCENE = 0;
	private static final int LIGHT = 1;
	private static final int AUTOM = 2;
	private static final int DIMMER = 11;
	private static final int SECURITY = 5;
	private static final int TEMP = 4;
	private static final int AUX = 9;
	private static final int CEN = 15;
	private static final int CENPLUS = 25;
	private static final int UNDEF = -1;

	// Mandatory startup parameters
	private String serverName;
	
	// Connection and optional configuration parameters
	private ArrayBlockingQueue<String> ioqtx = null;
	private InetSocketAddress ioInetAddress = null;
	private Socket ioSocket = null;
	private String password = null;
	private boolean startupevents = false;
	private boolean discovery = true;
	private boolean supersocket = true;
	private boolean monitoronly = false;

	// Internal state properties
	private boolean online = false;
	private Hashtable<String, String> states = new Hashtable<String, String>();
	private Hashtable<String, Long> scenesResetTime = new Hashtable<String, Long>();
	private HashSet<String> securityAlarms = new HashSet<String>();
	private boolean securityDelayEndFlag = false;
	private int tempCentralUnitAddress = 0;
	private int tempMode = UNDEF;
	private boolean tempIgnoreLocalOffsetOnWrite = false;
	private BitSet tempZones = new BitSet();
	private BitSet tempZonesFanUISet = new BitSet();
	private BitSet tempZonesFanUIPresent = new BitSet();
	private tempZone[] tempZonesStatus = null;
	private int tempCentralUnitLastManualSetpoint = -200;
	private long tempCentralUnitLastManualSetpointTime = 0;
	private int tempCentralUnitLastAwaySetpoint = -1;
	private long tempCentralUnitLastAwaySetpointTime = 0;
	private Properties myHomeFileProperties = new Properties();
	private long myHomeFileLastModified = 0;
	private int language = Configuration.language <= 2 ? Configuration.language : 0; // default to English
	
	// Thread instantiation parameters and other threads data
	int ioIndex;
	boolean isMonitorThread;
	
	// MyHome translatable text for the UIs (order: en, it, fr)
	private static final String[][] TEXT = {
		{ "ON", "OFF", "SUMMER", "WINTER", "AUTO", "MAN", "PROT", "FAULT", "MIN", "MED", "MAX", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN", "SCENE", "AWAY", "HOLIDAY", "DAYS", "WEEKLY", "MAINTENANCE", "ARMED", "DISARMED", "END OF DELAY", "BATTERY FAULT", "BATTERY OK", "AC POWER FAULT", "AC POWER OK", "ZONE", "AUX", "SENSOR", "ALARM", "TAMPER", "PANIC", "PROGRAMMING", "TECHNICAL" },
		{ "ON", "OFF", "ESTATE", "INVERNO", "AUTO", "MAN", "PROT", "GUASTO", "MIN", "MED", "MAX", "LUN", "MAR", "MER", "GIO", "VEN", "SAB", "DOM", "SCENARIO", "FERIE", "FESTIVO", "GIORNI", "SETTIMANALE", "MANUTENZIONE", "INSERITO", "DISINSERITO", "FINE RITARDO", "GUASTO BATTERIA", "BATTERIA OK", "MANCANZA RETE", "RETE OK", "ZONA", "AUX", "SENSORE", "ALLARME", "TAMPER", "PANICO", "PROGRAMMAZIONE", "TECNICO" },
		{ "ON", "OFF", "&Eacute;T&Eacute;", "HIVER", "AUTO", "MAN", "PROT", "FAUTE", "MIN", "MED", "MAX", "LUN", "MAR", "MER", "JEU", "VEN", "SAM", "DIM", "SCENE", "SUITE", "VACANCES", "JOURS", "SEMAINE", "MAINTENANCE", "ARME'", "DESARME'", "FIN DE RETARD", "DEFAUT BATTERIE", "BATTERIE OK", "PANNE D'ALIMENTATION", "PUISSANCE OK", "ZONE", "AUX", "DETECTEUR", "ALARME", "TAMPER", "PANIQUE", "PROGRAMMATION", "TECHNIQUE" },
	};

	class tempZone {
		int temp = -1;
		int set12 = -1;
		int set13 = -1;
		int set14 = -1;
		int mode = -1;
		int cumode = -1;
		int tempman = -1;
		long tempmants = -1;
		long refreshtime = -1; // time at which an actuator refresh is requested for the zone
	}

	class OpenParser {
		
		// OpenWebNet frame types
		private static final int TYPE_NACK = 0;
		private static final int TYPE_ACK = 1;
		private static final int TYPE_IDENTIFICATION_REQUEST = 100;
		private static final int TYPE_STANDARD = 2;
		private static final int TYPE_STATUS_REQUEST = 3;
		private static final int TYPE_DIMENSION_REQUEST = 4;
		private static final int TYPE_GENERIC = 5;
		private static final int TYPE_GENERIC_EXTENDED = 6;
		
		private String frame; // the complete OpenWebNet frame, e.g. *1*1*11##
		private int type = UNDEF; // type of frame, depending on contents, e.g. 2
		private String who = null; // who field, from frame, e.g. 1
		private String what = null; // what field, from frame, e.g. 1
		private String where = null; // where field, from frame, e.g. 11
		private String dimension = null; // dimension field, from frame
		private String vals[] = null; // when >3 fields, additional field or values from frame
		
		// Read-only access to above properties
		String getFrame() { return frame;}
		int getType() { return type;}
		String getWho() { return who;}
		String getWhat() { return what;}
		String getWhere() { return where;}
		String getDimension() { return dimension;}
		String[] getVals() { return vals;}
		boolean isNull() { if (frame == null) return true; else return false; }
		boolean isData() { if (frame != null && type != TYPE_ACK && type != TYPE_NACK) return true; else return false; }

		OpenParser(String frame) {
			try {
				this.frame = new String(frame);
				int framelength = frame.length();
				if (frame.charAt(0) != '*' || frame.charAt(framelength-2) != '#' || frame.charAt(framelength-1) != '#')
					return;
				String[] frametags = frame.substring(1,framelength-2).split("\\*");
				switch (frametags.length) {
					case 1: 
						if (frametags[0].charAt(0) != '#') break;
						Integer.parseInt(frametags[0].substring(1), 10);
						type = TYPE_IDENTIFICATION_REQUEST;
					break;
					case 2:
						if (frametags[0].equals("#")) {
							type = frametags[1].equals("1") ? TYPE_ACK : TYPE_NACK;
							break;
						}
						type = TYPE_STATUS_REQUEST;
						who = frametags[0];
						where = frametags[1];
					break;
					case 3:
						if (frametags[0].charAt(0) == '#') {
							type = TYPE_DIMENSION_REQUEST;
							who = frametags[0].substring(1);
							where = frametags[1];
							dimension = frametags[2];
							break;
						}
						type = TYPE_STANDARD;
						who = frametags[0];
						what = frametags[1];
						where = frametags[2];
					break;
					default:
						if (frametags[0].charAt(0) == '#') {
							type = TYPE_GENERIC_EXTENDED;
							who = frametags[0].substring(1);
						} else {
							type = TYPE_GENERIC;
							who = frametags[0];
						}
						where = frametags[1];
						vals = new String[frametags.length-2];
						for (int i = 0; i < vals.length; i++) {
							vals[i] = new String(frametags[2+i]);
						}
					break;
				}
			} catch (Exception e) {}
		}
	}

	class OpenBufferedReader extends BufferedReader {
	    public OpenBufferedReader(Reader in, int sz) {	super(in, sz); }
	    public OpenBufferedReader(Reader in) {	super(in); }
	    
		// Reads one OpenWebNet frame up to and including the terminating '##'; returns null if the stream ends before it
		public String readOpenFrame() throws IOException {
			String openFrame = "";
			boolean endOfFrame = false;
		    int ch;
			while ((ch = read()) != -1) {
				if (ch == '#') {
					ch = read();
					if (ch == -1)
						break; // incomplete frame, discard
					else if (ch == '#') {
						openFrame = openFrame.concat("##");
						endOfFrame = true;
						break;
					} else {
						openFrame = openFrame.concat("#");
						openFrame = openFrame.concat(Character.toString((char)ch));
					}
				} else {
					openFrame = openFrame.concat(Character.toString((char)ch)); 
				}
			}
			if (endOfFrame == true)
				return openFrame;
			else
				return null;
		}
	    
		// Compatibility override
		public String readLine() throws IOException {
			return readOpenFrame();
		}
	}

	// Main body of threads monitoring an I/O Server. This monitor starts, processes, and stops on its own
	void monitor(int ioIndex, ioMonitor me) {
		OpenBufferedReader in = null;
		PrintWriter out = null;
		String fs;
		long housekeepingTime = 0; // 5-second periodic housekeeping
		this.isMonitorThread = true; // this is a monitor thread, not just an instance of the class
		SystemState.ioServersInitializedSet(ioIndex, false);
	
		this.serverName = Configuration.ioServersName.elementAt(ioIndex);
		this.ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		password = Configuration.ioServersPassword.elementAt(ioIndex);
	
		raldabex.messageLog("ioMonitor - started ["+serverName+"]");
	
		String sa[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i = 0; i < sa.length; i++) {
			try {
				String sb[] = sa[i].split("=");
				String param = sb[0].trim().toLowerCase();
				String value = (sb.length == 1 ? "true" : sb[1].trim().toLowerCase());
				if (param.equals("startupevents"))
					startupevents = (value.equals("true"));
				else if (param.equals("discovery"))
					discovery = (value.equals("true"));
				else if (param.equals("monitoronly"))
					monitoronly = value.equals("true");
				else if (param.equals("tempignorelocaloffset"))
					this.tempIgnoreLocalOffsetOnWrite = (value.equals("true"));
				else if (param.equalsIgnoreCase("tempzones")) {
					String st[] = value.split("[ ;]+");
					for (int x = 0; x < st.length; x++) {
						try {
							int z;
							if (st[x].startsWith("(") && st[x].endsWith(")")) {
								z = Integer.parseInt(st[x].substring(1,st[x].length()-1));
								this.tempCentralUnitAddress = z;
							} else {
								z = Integer.parseInt(st[x]);
							}
							if (z > 0 && z < 100)
								this.tempZones.set(z);
						} catch (Exception e) {}
					}
					if (this.tempZones.length() > 0) {
						this.tempZonesStatus = new tempZone[this.tempZones.length()];
						for (int z = 1; z < this.tempZonesStatus.length; z++) {
							if (this.tempZones.get(z))
								this.tempZonesStatus[z] = new tempZone();
						}
					}
				} else if (param.equalsIgnoreCase("language")){
					if (value.equalsIgnoreCase("en"))
						this.language = 0;
					else if (value.equalsIgnoreCase("it"))
						this.language = 1;
					else if (value.equalsIgnoreCase("fr"))
						this.language = 2;
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - ignored");
			}
		}
	
		if (discovery)
			Configuration.systemtopoDiscovery = true;
	
		try {
			ioSocket = new Socket();	
			ioSocket.connect(ioInetAddress, 6000); // 6 second connect timeout
			ioSocket.setSoTimeout(30000); // 30 second read timeout
			out = new PrintWriter(ioSocket.getOutputStream(), true);
			in = new OpenBufferedReader(new InputStreamReader(ioSocket.getInputStream()));
			SystemState.ioServersSocket[ioIndex] = ioSocket;
	
			fs = in.readOpenFrame();	
			if (fs == null || fs.equals("*#*1##") == false) {
				raldabex.errorLog("ioMonitor - Handshake error (1) in OpenWebNet monitor thread ["+serverName+"] - "+fs);
				return;
			}
	
			out.print("*99*0##"); out.flush();
			OpenParser frame = new OpenParser(in.readOpenFrame());
	
			switch (frame.getType()) {
				case OpenParser.TYPE_ACK:
					break; // open protocol connection accepted unauthenticated
				case OpenParser.TYPE_STATUS_REQUEST:
					if (frame.getWho().equals("98")) {
						if (frame.getWhere().equals("2")) {
							if (password == null || password.length() == 0) {
								raldabex.errorLog("ioMonitor - Handshake error (2) in OpenWebNet monitor thread ["+serverName+"] - Server requires HMAC SHA-2 authentication method. Set I/O Server password");
								Thread.sleep(60000);
								return;
							}
	
							if (hmacSha2Handshake(in, out) == false) {
								raldabex.errorLog("ioMonitor - Handshake error (2) in OpenWebNet monitor thread ["+serverName+"] - Server HMAC SHA-2 authentication failed");
								Thread.sleep(60000);
								return;
							};
							break;
						};
		
						if (frame.getWhere().equals("1")) {
							raldabex.errorLog("ioMonitor - Handshake error (2) in OpenWebNet monitor thread ["+serverName+"] - Server requires SHA-1 authentication method");
							Thread.sleep(60000);
							return;
						}
	
						raldabex.errorLog("ioMonitor - Handshake error (2) in OpenWebNet monitor thread ["+serverName+"] - Server requires not supported authentication method");
						Thread.sleep(60000);
						return;
					}
	
					raldabex.errorLog("ioMonitor - Handshake error (2) in OpenWebNet monitor thread ["+serverName+"] - Server requires authentication");
					Thread.sleep(60000);
					return;
					
				case OpenParser.TYPE_IDENTIFICATION_REQUEST:
					if (password == null || password.length() == 0) {
						raldabex.errorLog("ioMonitor - Handshake error (2) in OpenWebNet monitor thread ["+serverName+"] - Server requires legacy authentication");
						Thread.sleep(60000);
						return;
					}
			
					fs = frame.getFrame();
					out.print("*#"+legacyPassword(password, fs.substring(2,fs.length()-2))+"##"); out.flush();
	
					frame = new OpenParser(in.readOpenFrame());
					if (frame.getType() !=  OpenParser.TYPE_ACK) {
						raldabex.errorLog("ioMonitor - Handshake error (2) in OpenWebNet monitor thread ["+serverName+"] - Legacy authentication failed"); 
						Thread.sleep(60000);
						return;
					}
	
					break; // authenticated open protocol connection accepted
				
				default:
					raldabex.errorLog("ioMonitor - Handshake error (3) in OpenWebNet monitor thread ["+serverName+"] - "+fs);
					Thread.sleep(10000);
					return;
			}
	
			// Force device status refresh
			if (statusRequest(in, out, startupevents) == false) {
				raldabex.errorLog("ioMonitor - Error ["+serverName+"] - failed to initialize status");
				return;
			}
	
			me.quit = false;
			
		} catch (SocketTimeoutException e) {
			raldabex.errorLog("ioMonitor - Exception ["+serverName+"] - "+e.getLocalizedMessage());
			return;
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception ["+serverName+"] - "+e.getLocalizedMessage());
			return;
		} finally {	try {out.close();} catch (Exception e) {} try {in.close();} catch (Exception e) {} try {ioSocket.close();} catch (Exception e) {}
		}
	
		try {
			ioSocket = new Socket();
			ioSocket.connect(ioInetAddress, 6000); // 6 second connect timeout
			ioSocket.setSoTimeout(30000);
			out = new PrintWriter(ioSocket.getOutputStream(), true);
			in = new OpenBufferedReader(new InputStreamReader(ioSocket.getInputStream()));
			SystemState.ioServersSocket[ioIndex] = ioSocket;
			fs = in.readOpenFrame();
			if (fs == null || fs.equals("*#*1##") == false) {
				raldabex.errorLog("ioMonitor - Handshake error (4) in OpenWebNet monitor thread ["+serverName+"] - "+fs);
				return;
			}
	
			out.print("*99*1##"); out.flush();
	
			me.quit = false;
			
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception ["+serverName+"] - "+e.getLocalizedMessage());
			try {out.close();} catch (Exception e1) {}
			try {in.close();} catch (Exception e1) {}
			try {ioSocket.close();} catch (Exception e1) {}
			return;
		}
		
		// Register and startup monitor
		PluginsWrapper.register(serverName, 9, this);
		try {userCode.IOStartupEvent(ioIndex);} catch (Exception e) {raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);};
		if (ioIndex > 0)
			events.eventsExec("IOSTART"+ioIndex, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART"+serverName, 0, 0, null);
	
		SystemState.ioWrite(serverName+".connection", "online");
		SystemState.ioSet(serverName+".status", "all_at_monitor_init");
		SystemState.ioServersInitializedSet(ioIndex, true);
	
		SystemState.uiSet(serverName+".security.panel.myhome","visible","true");
	
		me.dispatcher = true;
		me.heartbeat = System.currentTimeMillis();
		online = true;
		while (me.quit == false) {
			try {
	
				// Housekeeping
				if (housekeepingTime < me.heartbeat) {
					housekeepingTime = me.heartbeat + 5000; // 5 seconds from now
					if (tempZonesStatus != null) {
						for (int i = 1; i < tempZonesStatus.length; i++) {
							if (tempZonesStatus[i] != null && tempZonesStatus[i].refreshtime > 0 && tempZonesStatus[i].refreshtime < me.heartbeat) {
								SystemState.ioSet(serverName+".temp."+i, "actuator_refresh");
								tempZonesStatus[i].refreshtime = -1;
							}
						}
					}
					Enumeration<String> e = scenesResetTime.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement();
						if (scenesResetTime.get(key) < me.heartbeat) {
							ioWrite(true, true, SCENE, key, "0");
							scenesResetTime.remove(key);
						}
					}
				}
	
				// Parse next frame from I/O server
				fs = in.readOpenFrame();
				if (Configuration.verboseLog)
					raldabex.messageLog("ioMonitor - frame: "+fs);
				if (fs != null) {
					OpenParser frame = new OpenParser(fs);
					if (frame.getType() == OpenParser.TYPE_STATUS_REQUEST && frame.getWho().equals("98") && frame.getWhere().equals("2") ) {
						if (password == null || password.length() == 0 || hmacSha2Handshake(in, out) == false) {
							raldabex.errorLog("ioMonitor - Error in thread loop ["+serverName+"] - HMAC SHA-2 authentication failed");
		  					me.quit = true;
						}
					} else if (frame.getType() == OpenParser.TYPE_IDENTIFICATION_REQUEST) {
						if (password == null || password.length() == 0) {
							raldabex.errorLog("ioMonitor - Error in thread loop ["+serverName+"] - Server requires legacy authentication");
						  	me.quit = true;
							continue;
						}
				
						fs = frame.getFrame();
						out.print("*#"+legacyPassword(password, fs.substring(2,fs.length()-2))+"##"); out.flush();
		
						frame = new OpenParser(in.readOpenFrame());
						if (frame.getType() !=  OpenParser.TYPE_ACK) {
							raldabex.errorLog("ioMonitor - Error in thread loop ["+serverName+"] - Legacy authentication failed"); 
		  					me.quit = true;
							continue;
						}
					} else {
						me.heartbeat = System.currentTimeMillis();
						deviceStateWrite(true, frame);
					}
				} else {
					raldabex.errorLog("ioMonitor - Error in thread loop ["+serverName+"] - End of stream or frame format error");
					me.quit = true;  // stream EOF 
				}
	
			} catch (SocketTimeoutException e) { // idle connection: keepalive
				if (System.currentTimeMillis() > me.heartbeat + 30000) {
					if (monitoronly) {
						out.print("*#*1##"); out.flush();
						me.heartbeat = System.currentTimeMillis();					
					} else {
						SystemState.ioSet(serverName+".keepalive","");
					}
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop ["+serverName+"] - "+e.getMessage());
				me.quit = true;
			};
		}
	
		try {in.close();} catch (Exception e) {}
		try {out.close();} catch (Exception e) {}
		try {ioSocket.close();} catch (Exception e) {}
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit ["+serverName+"]");
		SystemState.ioWrite(serverName+".connection", "offline");
	}
}
