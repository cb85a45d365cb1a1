/*
 * Connects one gateway that exchanges star-and-hash framed messages over TCP with the shared
 * SystemState store, and runs as two kinds of thread. monitor authenticates and pulls a full
 * status snapshot on a first connection. It then reads events on a second connection and passes
 * every frame through deviceStateWrite, which maps frames to named states through ioWrite.
 * commandDispatcher drains the server's queue of id=value items, connecting only when needed, and
 * commandExecutor turns each item into a frame and waits for ACK or NACK. Timers in the dispatcher
 * loop and in the monitor's housekeeping queue delayed setpoints, scene resets and actuator
 * refreshes through SystemState.ioSet.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds the per-connection state of one gateway. Both monitor and commandDispatcher fill
 * serverName, address, password and options from the Configuration vectors at the given index
 * before any other member is used.
 */
class MyHome {
	
	// UI web objects supported
	public static final String[] WebObjects = { "3button", "button", "buttonicon", "buttonimage", "dimmer", "tempmini" };

	// OpenWebNet subsystems
	private static final int SCENE = 0;
	/**
	 * Subsystem codes double as the function argument of ioWrite and ioRead. functionToPrefix maps
	 * them to state-name prefixes, and 1 and 11 both map to light.
	 */
	private static final int LIGHT = 1;
	private static final int AUTOM = 2;
	private static final int DIMMER = 11;
	private static final int SECURITY = 5;
	private static final int TEMP = 4;
	private static final int AUX = 9;
	private static final int CEN = 15;
	private static final int CENPLUS = 25;
	/**
	 * -1 also marks "not yet known" for OpenParser.type and tempMode. As an ioWrite function it
	 * gets an empty prefix, so the id becomes the whole state name.
	 */
	private static final int UNDEF = -1;

	// Mandatory startup parameters
	private String serverName;
	
	// Connection and optional configuration parameters
	private ArrayBlockingQueue<String> ioqtx = null;
	private InetSocketAddress ioInetAddress = null;
	/**
	 * Replaced on every reconnect; the dispatcher tests isClosed on it to decide whether the next
	 * command needs a new connection and handshake.
	 */
	private Socket ioSocket = null;
	/**
	 * With a null or empty password, both the legacy and the HMAC authentication paths give up;
	 * legacyPassword also needs it to parse as a decimal int.
	 */
	private String password = null;
	/**
	 * Option flags come from the comma-separated ioServersOptions string, where a bare name counts
	 * as true, so "monitoronly" alone sets monitoronly.
	 */
	private boolean startupevents = false;
	/**
	 * When true, ioWrite also registers each changed scene, light, dimmer, automation and aux
	 * state as a device, and monitor sets the global Configuration.systemtopoDiscovery.
	 */
	private boolean discovery = true;
	/**
	 * Only the dispatcher reads this flag; it chooses the session code sent right after the
	 * greeting.
	 */
	private boolean supersocket = true;
	/**
	 * In monitor-only mode the dispatcher sends nothing to the gateway, and the monitor answers
	 * idle timeouts itself with an ACK frame instead of queuing a keepalive.
	 */
	private boolean monitoronly = false;

	// Internal state properties
	private boolean online = false;
	/**
	 * Last value written for each state name (prefix plus id, without the server name). ioWrite
	 * compares against it, so an identical repeat returns false and publishes nothing unless
	 * forced.
	 */
	private Hashtable<String, String> states = new Hashtable<String, String>();
	/**
	 * Scene keys of the form where.number that a frame activated, each mapped to a time 30 seconds
	 * later; the monitor's housekeeping writes them back to 0 once that time passes.
	 */
	private Hashtable<String, Long> scenesResetTime = new Hashtable<String, Long>();
	/**
	 * Alarm keys such as zone.3.alarm, added when an alarm is raised. securityAlarmsReset walks
	 * them on disarm and before a status pull; nothing removes entries, so the set only grows.
	 */
	private HashSet<String> securityAlarms = new HashSet<String>();
	/**
	 * Set when the end-of-delay event is first logged and cleared on arming, so repeated
	 * end-of-delay frames produce one log line per arming.
	 */
	private boolean securityDelayEndFlag = false;
	/**
	 * Central-unit address taken from a parenthesised tempzones entry such as (2). With 0 the unit
	 * is addressed as #0 instead of #0#<address>, and zone setpoint commands are built only while
	 * it is 0.
	 */
	private int tempCentralUnitAddress = 0;
	/**
	 * Season reported by the central unit: 0 winter, 1 summer, UNDEF until a central-unit frame
	 * arrives. tempZoneUpdate starts from it before a zone's own mode overrides it.
	 */
	private int tempMode = UNDEF;
	/**
	 * When true, numeric zone setpoint commands are sent exactly as given, instead of having ten
	 * times the zone's local offset subtracted first.
	 */
	private boolean tempIgnoreLocalOffsetOnWrite = false;
	/**
	 * Configured zone numbers 1..99. length() is one more than the highest set bit, and that
	 * length sizes tempZonesStatus.
	 */
	private BitSet tempZones = new BitSet();
	/**
	 * Per zone, whether tempZonesFanUI has drawn the fan widgets at least once.
	 */
	private BitSet tempZonesFanUISet = new BitSet();
	/**
	 * Per zone, whether the last drawing showed the fan group; it is compared with the new fan
	 * flag so the widgets are redrawn only on a change.
	 */
	private BitSet tempZonesFanUIPresent = new BitSet();
	/**
	 * Indexed by zone number, with slot 0 and every unconfigured zone left null. Code that indexes
	 * an unconfigured zone throws and falls into the surrounding catch.
	 */
	private tempZone[] tempZonesStatus = null;
	/**
	 * Central-unit manual setpoint in tenths of a degree. It is positive while an up/down change
	 * waits to be sent and negated once queued, and its magnitude is the base for the next step.
	 * The initial -200 makes the first step start from 20.0 degrees.
	 */
	private int tempCentralUnitLastManualSetpoint = -200;
	/**
	 * Time after which the pending manual setpoint is queued. Each up/down press sets it 2 seconds
	 * ahead, so quick presses collapse into one command.
	 */
	private long tempCentralUnitLastManualSetpointTime = 0L;
	/**
	 * Away day count with the same sign rule as the manual setpoint: positive means pending,
	 * negative means already queued or sent. -1 is the initial value.
	 */
	private int tempCentralUnitLastAwaySetpoint = -1;
	/**
	 * Time after which the pending away count is queued. It also decides whether the next +/- step
	 * starts from the reported state (last step older than 10 seconds) or from the pending value.
	 */
	private long tempCentralUnitLastAwaySetpointTime = 0L;
	/**
	 * Cached contents of myhome.ini, from which securityNames reads display names.
	 */
	private Properties myHomeFileProperties = new Properties();
	/**
	 * Modification time of myhome.ini at the last load; a different non-zero time triggers a
	 * reload.
	 */
	private long myHomeFileLastModified = 0;
	/**
	 * Row index into TEXT: 0 English, 1 Italian, 2 French. The language option in monitor can
	 * override the configured value.
	 */
	private int language = Configuration.language <= 2 ? Configuration.language : 0; // default to English
	
	// Thread instantiation parameters and other threads data
	int ioIndex;
	/**
	 * Set by monitor and cleared by commandDispatcher. deviceStateWrite returns at once unless it
	 * is true, so reply frames read on the dispatcher are consumed without touching states.
	 */
	boolean isMonitorThread;
	
	// MyHome translatable text for the UIs (order: en, it, fr)
	private static final String[][] TEXT = {
		{ "ON", "OFF", "SUMMER", "WINTER", "AUTO", "MAN", "PROT", "FAULT", "MIN", "MED", "MAX", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN", "SCENE", "AWAY", "HOLIDAY", "DAYS", "WEEKLY", "MAINTENANCE", "ARMED", "DISARMED", "END OF DELAY", "BATTERY FAULT", "BATTERY OK", "AC POWER FAULT", "AC POWER OK", "ZONE", "AUX", "SENSOR", "ALARM", "TAMPER", "PANIC", "PROGRAMMING", "TECHNICAL" },
		{ "ON", "OFF", "ESTATE", "INVERNO", "AUTO", "MAN", "PROT", "GUASTO", "MIN", "MED", "MAX", "LUN", "MAR", "MER", "GIO", "VEN", "SAB", "DOM", "SCENARIO", "FERIE", "FESTIVO", "GIORNI", "SETTIMANALE", "MANUTENZIONE", "INSERITO", "DISINSERITO", "FINE RITARDO", "GUASTO BATTERIA", "BATTERIA OK", "MANCANZA RETE", "RETE OK", "ZONA", "AUX", "SENSORE", "ALLARME", "TAMPER", "PANICO", "PROGRAMMAZIONE", "TECNICO" },
		{ "ON", "OFF", "&Eacute;T&Eacute;", "HIVER", "AUTO", "MAN", "PROT", "FAUTE", "MIN", "MED", "MAX", "LUN", "MAR", "MER", "JEU", "VEN", "SAM", "DIM", "SCENE", "SUITE", "VACANCES", "JOURS", "SEMAINE", "MAINTENANCE", "ARME'", "DESARME'", "FIN DE RETARD", "DEFAUT BATTERIE", "BATTERIE OK", "PANNE D'ALIMENTATION", "PUISSANCE OK", "ZONE", "AUX", "DETECTEUR", "ALARME", "TAMPER", "PANIQUE", "PROGRAMMATION", "TECHNIQUE" },
	};

	/**
	 * Last known values for one temperature zone, with -1 meaning not yet reported. temp comes
	 * from dimension 0, set12 and set14 from dimensions 12 and 14, and set13 is the local offset
	 * code from dimension 13. mode comes from a plain zone frame and cumode from a #zone frame,
	 * while tempman and tempmants hold a pending manual setpoint and its send time.
	 */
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

	/**
	 * Splits one frame into who, what, where, dimension and extra values, and classifies it. A
	 * malformed frame leaves type UNDEF. A null frame also leaves getFrame null, which makes
	 * isData false, so every read-until-ACK loop stops on it.
	 */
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
		/**
		 * True for any non-null frame other than ACK and NACK, including UNDEF ones, so a frame
		 * the parser could not classify still counts as data and keeps the read loops going.
		 */
		boolean isData() { if (frame != null && type != TYPE_ACK && type != TYPE_NACK) return true; else return false; }

		/**
		 * Strips the leading '*' and the trailing '##' and splits on '*'. One field "#N" is an
		 * identification request. Two fields are ACK/NACK when the first is "#", otherwise a
		 * status request. Three fields are a dimension request when the first starts with '#',
		 * otherwise a standard frame. More fields become generic or extended frames. Example:
		 * *#4*1*0*0215## gives four fields, so the type is extended, who is 4, where is 1 and vals
		 * is [0, 0215].
		 */
		OpenParser(String frame) {
			try {
				// new String(null) throws here, so a null frame lands in the catch below with
				// every field left at its default.
				this.frame = new String(frame);
				int framelength = frame.length();
				// A frame without the '*' start or the '##' end keeps type UNDEF but still keeps
				// its raw text.
				if (frame.charAt(0) != '*' || frame.charAt(framelength-2) != '#' || frame.charAt(framelength-1) != '#')
					return;
				// String.split drops trailing empty strings but keeps inner ones, so *#13**22##
				// yields #13, an empty where and 22.
				String[] frametags = frame.substring(1,framelength-2).split("\\*");
				switch (frametags.length) {
					case 1: 
						if (frametags[0].charAt(0) != '#') break;
						// This only checks that the digits parse as an int. A non-numeric or
						// overflowing tail throws and leaves the type UNDEF.
						Integer.parseInt(frametags[0].substring(1), 10);
						type = TYPE_IDENTIFICATION_REQUEST;
					break;
					case 2:
						// *#*1## yields the fields # and 1, which is ACK; any other second field
						// gives NACK. Two-field frames with a real first field, such as *98*2## or
						// a security *5*8##, are classed as status requests, with the second field
						// in where.
						if (frametags[0].equals("#")) {
							type = frametags[1].equals("1") ? TYPE_ACK : TYPE_NACK;
							break;
						}
						type = TYPE_STATUS_REQUEST;
						who = frametags[0];
						where = frametags[1];
					break;
					case 3:
						// A dimension request drops the '#' from who. For example, *#4*1*19##
						// gives who 4, where 1 and dimension 19.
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
						// Four or more fields: the first is who (without its '#' in the extended
						// form), the second is where, and the rest are copied into vals in order.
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

	/**
	 * Adds frame-level reading to a BufferedReader; frames end only at '##', never at line breaks.
	 */
	class OpenBufferedReader extends BufferedReader {
	    public OpenBufferedReader(Reader in, int sz) {	super(in, sz); }
	    public OpenBufferedReader(Reader in) {	super(in); }
	    
		// Reads one OpenWebNet frame up to and including the terminating '##'; returns null if the stream ends before it
		public String readOpenFrame() throws IOException {
			String openFrame = "";
			boolean endOfFrame = false;
		    int ch;
			// Reads one char at a time. A single '#' followed by any other char is kept together
			// with that char, so inner '#' separators survive, and only a double '#' ends the
			// frame. Example: for the input *1*1*11##*1*0*11## the call returns *1*1*11## and
			// leaves the second frame unread.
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
			// Returns null both at end of stream and when the stream ends mid-frame, so callers
			// cannot tell the two apart. A socket read timeout surfaces as an exception instead.
			if (endOfFrame == true)
				return openFrame;
			else
				return null;
		}
	    
		// Compatibility override
		public String readLine() throws IOException {
			// Routes readLine to frame reading, so any code that reads lines gets '##'-terminated
			// frames.
			return readOpenFrame();
		}
	}

	// Main body of threads monitoring an I/O Server. This monitor starts, processes, and stops on its own
	void monitor(int ioIndex, ioMonitor me) {
		// Runs a whole monitor session. It parses the options, opens a status connection and
		// authenticates, pulls all states, and closes that connection. It then opens the event
		// connection and loops reading frames until quit is set, and finally publishes the server
		// as offline. Every early return leaves the server marked not initialized.
		OpenBufferedReader in = null;
		PrintWriter out = null;
		String fs;
		// Starting at 0 makes the first loop pass run housekeeping at once.
		long housekeepingTime = 0; // 5-second periodic housekeeping
		this.isMonitorThread = true; // this is a monitor thread, not just an instance of the class
		// Stays false until the event session is established near the end of setup, and is cleared
		// again after the loop.
		SystemState.ioServersInitializedSet(ioIndex, false);
	
		this.serverName = Configuration.ioServersName.elementAt(ioIndex);
		this.ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		password = Configuration.ioServersPassword.elementAt(ioIndex);
	
		raldabex.messageLog("ioMonitor - started ["+serverName+"]");
	
		// Each comma-separated entry is a name or name=value; both parts are trimmed and
		// lowercased, and a bare name means true. An entry that throws is logged and skipped
		// without stopping the others.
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
					// Zones are separated by spaces or semicolons. A parenthesised number names
					// the central-unit address and is also counted as a zone. Example: "(99) 1;2
					// 5" sets the address to 99 and the zones to 1, 2, 5 and 99.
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
							// Numbers outside 1..99 and tokens that do not parse are skipped
							// silently.
							if (z > 0 && z < 100)
								this.tempZones.set(z);
						} catch (Exception e) {}
					}
					// Allocates one slot per index up to the highest zone. For example, zones 1, 2
					// and 5 give length 6, with objects only at 1, 2 and 5.
					if (this.tempZones.length() > 0) {
						this.tempZonesStatus = new tempZone[this.tempZones.length()];
						for (int z = 1; z < this.tempZonesStatus.length; z++) {
							if (this.tempZones.get(z))
								this.tempZonesStatus[z] = new tempZone();
						}
					}
				} else if (param.equalsIgnoreCase("language")){
					// Unrecognised language codes keep the value taken from Configuration.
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
	
		// A global switch: any server with discovery on turns it on for the whole system, and
		// nothing here turns it off.
		if (discovery)
			Configuration.systemtopoDiscovery = true;
	
		try {
			ioSocket = new Socket();	
			ioSocket.connect(ioInetAddress, 6000); // 6 second connect timeout
			ioSocket.setSoTimeout(30000); // 30 second read timeout
			out = new PrintWriter(ioSocket.getOutputStream(), true);
			in = new OpenBufferedReader(new InputStreamReader(ioSocket.getInputStream()));
			// Stored in the shared per-server socket slot; the event connection opened below
			// overwrites it.
			SystemState.ioServersSocket[ioIndex] = ioSocket;
	
			// The gateway must greet with ACK (*#*1##) before anything is sent. Any other frame,
			// or end of stream, aborts the start.
			fs = in.readOpenFrame();	
			if (fs == null || fs.equals("*#*1##") == false) {
				raldabex.errorLog("ioMonitor - Handshake error (1) in OpenWebNet monitor thread ["+serverName+"] - "+fs);
				return;
			}
	
			// Requests the session used for status pulls, and the reply decides how to
			// authenticate. ACK means no authentication. *98*2## asks for HMAC SHA-2. *98*1##,
			// other *98 codes and other status-request frames are refused. *#<digits>## carries a
			// legacy nonce.
			out.print("*99*0##"); out.flush();
			OpenParser frame = new OpenParser(in.readOpenFrame());
	
			switch (frame.getType()) {
				case OpenParser.TYPE_ACK:
					break; // open protocol connection accepted unauthenticated
				case OpenParser.TYPE_STATUS_REQUEST:
					// Failures in this switch pause 60 seconds (10 for an unrecognised reply)
					// before returning, and the finally block below closes the connection either
					// way.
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
			
					// The nonce is the digits between '*#' and '##', so *#603356072## gives
					// 603356072. The answer is the password transformed by legacyPassword, sent in
					// the same *#...## wrapping.
					fs = frame.getFrame();
					out.print("*#"+legacyPassword(password, fs.substring(2,fs.length()-2))+"##"); out.flush();
	
					frame = new OpenParser(in.readOpenFrame());
					// Only an ACK completes legacy authentication; a NACK or a null frame fails
					// it.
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
	
			// Reached only after statusRequest succeeded. It ran with events on only when
			// startupevents is true, so by default the initial values fire no state-change events,
			// and it fails only on an exception, since NACKs for single groups are just logged.
			me.quit = false;
			
		} catch (SocketTimeoutException e) {
			// The finally block runs on success too, so the status connection is always closed
			// before the event connection is opened.
			raldabex.errorLog("ioMonitor - Exception ["+serverName+"] - "+e.getLocalizedMessage());
			return;
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception ["+serverName+"] - "+e.getLocalizedMessage());
			return;
		} finally {	try {out.close();} catch (Exception e) {} try {in.close();} catch (Exception e) {} try {ioSocket.close();} catch (Exception e) {}
		}
	
		// Second connection, the event session. After the greeting it sends a different session
		// code and then only reads. No authentication reply is awaited here; a later
		// authentication request is handled inside the loop.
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
		// User code and the IOSTART events run only after both connections succeeded. Server index
		// 0 fires plain IOSTART and other servers fire IOSTART<n>; every server also fires
		// IOSTART<name>.
		try {userCode.IOStartupEvent(ioIndex);} catch (Exception e) {raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);};
		if (ioIndex > 0)
			events.eventsExec("IOSTART"+ioIndex, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART"+serverName, 0, 0, null);
	
		SystemState.ioWrite(serverName+".connection", "online");
		// Sets the status id to all_at_monitor_init, the same id and value that commandExecutor
		// handles as a full status pull.
		SystemState.ioSet(serverName+".status", "all_at_monitor_init");
		SystemState.ioServersInitializedSet(ioIndex, true);
	
		SystemState.uiSet(serverName+".security.panel.myhome","visible","true");
	
		// dispatcher and heartbeat are fields of the monitor handle. heartbeat is refreshed on
		// each data frame and drives both housekeeping and the keepalive timeout below.
		me.dispatcher = true;
		me.heartbeat = System.currentTimeMillis();
		// From here on securityLog writes entries. During the startup status pull online was still
		// false, so the initial security states were stored without log lines.
		online = true;
		while (me.quit == false) {
			try {
	
				// Housekeeping
				if (housekeepingTime < me.heartbeat) {
					housekeepingTime = me.heartbeat + 5000; // 5 seconds from now
					if (tempZonesStatus != null) {
						for (int i = 1; i < tempZonesStatus.length; i++) {
							// When a zone's refreshtime has passed (tempZonesRefresh sets it 15 s
							// after a change), one actuator_refresh request is queued and
							// refreshtime goes back to -1 until the next change.
							if (tempZonesStatus[i] != null && tempZonesStatus[i].refreshtime > 0 && tempZonesStatus[i].refreshtime < me.heartbeat) {
								SystemState.ioSet(serverName+".temp."+i, "actuator_refresh");
								tempZonesStatus[i].refreshtime = -1;
							}
						}
					}
					// Hashtable key enumerations are not fail-fast, so removing the current key
					// while enumerating is allowed.
					Enumeration<String> e = scenesResetTime.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement();
						if (scenesResetTime.get(key) < me.heartbeat) {
							// Writes 0, forced and with events, under the same where.number id
							// that the activation frame used.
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
					// The gateway may ask for authentication again in mid-session. HMAC is redone
					// on this same connection, and a failure ends the loop.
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
						// Only ordinary frames refresh heartbeat; authentication exchanges do not.
						me.heartbeat = System.currentTimeMillis();
						deviceStateWrite(true, frame);
					}
				} else {
					// readOpenFrame returns null at end of stream or for a frame cut off by end of
					// stream, and either ends the loop.
					raldabex.errorLog("ioMonitor - Error in thread loop ["+serverName+"] - End of stream or frame format error");
					me.quit = true;  // stream EOF 
				}
	
			} catch (SocketTimeoutException e) { // idle connection: keepalive
				// The read above blocks for up to the 30 s socket timeout, which lands here rather
				// than ending the loop. A keepalive is sent only after 30 s of silence past the
				// last heartbeat. In monitor-only mode an ACK frame goes straight out on the event
				// socket and heartbeat is reset. Otherwise a keepalive is set through
				// SystemState.ioSet and heartbeat is left alone, so each further timeout sets
				// another one until a frame arrives.
				if (System.currentTimeMillis() > me.heartbeat + 30000) {
					if (monitoronly) {
						out.print("*#*1##"); out.flush();
						me.heartbeat = System.currentTimeMillis();					
					} else {
						SystemState.ioSet(serverName+".keepalive","");
					}
				}
			} catch (Exception e) {
				// Any other exception, such as an I/O error on the socket, ends the loop.
				raldabex.errorLog("ioMonitor - Exception in thread loop ["+serverName+"] - "+e.getMessage());
				me.quit = true;
			};
		}
	
		// Closes the streams and the socket, then marks the server not initialized and publishes
		// it as offline.
		try {in.close();} catch (Exception e) {}
		try {out.close();} catch (Exception e) {}
		try {ioSocket.close();} catch (Exception e) {}
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit ["+serverName+"]");
		SystemState.ioWrite(serverName+".connection", "offline");
	}


    /**
     * Runs the command side for one server. It reads the options, then polls the transmit queue
     * every 2 seconds. A connection is opened and authenticated only when an item arrives and none
     * is open, the item is executed, and the connection is closed after 10 s without a successful
     * command. Delayed temperature setpoints are queued once their time has come. The loop runs
     * until quit is set; handshake failures while connecting return at once.
     */
    void commandDispatcher(int ioIndex, ioCommandDispatcher me) {
        OpenBufferedReader in = null;
        PrintWriter out = null;
        // Marks this instance as not the monitor, so deviceStateWrite ignores every frame read
        // here.
        isMonitorThread = false;
        serverName = Configuration.ioServersName.elementAt(ioIndex);
        ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
        password = Configuration.ioServersPassword.elementAt(ioIndex);
        ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
        SystemState.ioServersSocket[ioIndex] = new Socket();

        raldabex.messageLog("ioCommandDispatcher - started [" + serverName + "]");

        // Read optional configuration parameters
        String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        // Same option grammar as in monitor, without language and with supersocket; entries that
        // throw are skipped silently here.
        for (int i = 0; i < options.length; i++) {
            try {
                String[] pair = options[i].split("=");
                String param = pair[0].trim().toLowerCase();
                String value = (pair.length == 1) ? "true" : pair[1].trim().toLowerCase();
                // Startup events
                if (param.equals("startupevents"))
                    startupevents = value.equals("true");
                else if (param.equals("discovery"))
                    discovery = value.equals("true");
                else if (param.equals("supersocket"))
                    supersocket = value.equals("true");
                else if (param.equals("monitoronly"))
                    monitoronly = value.equals("true");
                else if (param.equals("tempignorelocaloffset"))
                    tempIgnoreLocalOffsetOnWrite = value.equals("true");
                // Temperature zones
                else if (param.equalsIgnoreCase("tempzones")) {
                    int z;
                    String[] zones = value.split("[ ;]+");
                    for (int x = 0; x < zones.length; x++) {
                        try {
                            if (zones[x].startsWith("(") && zones[x].endsWith(")")) {
                                z = Integer.parseInt(zones[x].substring(1, zones[x].length() - 1));
                                // Central control address
                                tempCentralUnitAddress = z;
                            } else
                                z = Integer.parseInt(zones[x]);
                            if (z > 0 && z < 100)
                                tempZones.set(z);
                        } catch (Exception e) {
                        }
                    }
                    // Built the same way as in monitor, because this method fills its own copy of
                    // the zone fields for the delayed-setpoint timers.
                    if (tempZones.length() > 0) {
                        tempZonesStatus = new tempZone[tempZones.length()];
                        for (int x = 1; x < tempZonesStatus.length; x++) {
                            if (tempZones.get(x))
                                tempZonesStatus[x] = new tempZone();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Here heartbeat means the time of the last successful command; the idle check below
        // closes the connection 10 s after it.
        me.heartbeat = System.currentTimeMillis();

        while (!me.quit) {
            try {
                // In monitor-only mode nothing is sent to the gateway. Only monitor=<mode> items
                // are honoured, by writing the monitor state that deviceStateWrite reads, and
                // every other item is dropped. heartbeat is refreshed on every poll.
                if (monitoronly) {
                    me.heartbeat = System.currentTimeMillis();
                    String item = ioqtx.poll(2, TimeUnit.SECONDS);
                    if (item != null) {
                        int equalidx = item.indexOf('=');
                        // only "monitor" commands are handled in monitor-only mode
                        if (equalidx > 0 && "monitor".equalsIgnoreCase(item.substring(0, equalidx)))
                            ioWrite(false, false, -1, "monitor", item.substring(equalidx + 1).toLowerCase());
                    }
                    continue;
                }
                // Waits at most 2 seconds, so the timers below still run when no commands arrive.
                String item = ioqtx.poll(2, TimeUnit.SECONDS);
                long now = System.currentTimeMillis();
                if (item != null) {
                    int equalidx = item.indexOf('=');

                    // The connection is opened only on demand. After the idle close below,
                    // isClosed is true and the next item reconnects.
                    if (ioSocket == null || ioSocket.isClosed()) {
                        // Connect
                        try {
                            ioSocket = new Socket();
                            ioSocket.connect(ioInetAddress, 6000);
                            // A command whose reply stalls longer than this read timeout throws
                            // inside commandExecutor and is reported as failed.
                            ioSocket.setSoTimeout(10000);
                            out = new PrintWriter(ioSocket.getOutputStream(), true);
                            in = new OpenBufferedReader(new InputStreamReader(ioSocket.getInputStream()));
                            SystemState.ioServersSocket[ioIndex] = ioSocket;
                            String inOpenLine = in.readOpenFrame();
                            if (inOpenLine == null || !inOpenLine.equals("*#*1##")) {
                                raldabex.errorLog("ioCommandDispatcher - Handshake error (1) in OpenWebNet command thread [" + serverName + "] - " + inOpenLine);
                                in.close();
                                return;
                            }
                            // supersocket selects *99*9## instead of *99*0## as the session
                            // request; the reply to either is then checked for authentication.
                            out.print(supersocket ? "*99*9##" : "*99*0##");
                            out.flush();
                            me.quit = false;

                            // Legacy & HMAC authentication negotiations
                            inOpenLine = in.readOpenFrame();
                            OpenParser frame = new OpenParser(inOpenLine);
                            // Only an exact *98*2## selects HMAC. A failed HMAC sets quit, so the
                            // loop ends after the current pass.
                            if (inOpenLine.equals("*98*2##")) {
                                // Authentication on server, we use HMAC SHA-2
                                if (password == null || password.length() == 0 || !hmacSha2Handshake(in, out)) {
                                    raldabex.errorLog("ioCommandDispatcher - Handshake error (3) in OpenWebNet command thread [" + serverName + "] - HMAC SHA-2 authentication failed");
                                    me.quit = true;
                                }
                            } else if (frame.getType() == 100) {
                                if (password == null || password.length() <= 0) {
                                    raldabex.errorLog("ioCommandDispatcher - Handshake error (2) in OpenWebNet command thread [" + serverName + "] - Server requires legacy authentication");
                                    out.close();
                                    in.close();
                                    ioSocket.close();
                                    return;
                                }
                                String nonce = frame.getFrame();
                                out.print("*#" + legacyPassword(password, nonce.substring(2, nonce.length() - 2)) + "##");
                                out.flush();
                                frame = new OpenParser(in.readOpenFrame());
                                if (frame.getType() != 1) {
                                    raldabex.errorLog("ioCommandDispatcher - Handshake error (2) in OpenWebNet command thread [" + serverName + "] - Legacy authentication failed");
                                    out.close();
                                    in.close();
                                    ioSocket.close();
                                    return;
                                }
                            } else if (!inOpenLine.equals("*#*1##")) {
                                raldabex.errorLog("ioCommandDispatcher - Handshake error (2) in OpenWebNet command thread [" + serverName + "] - " + inOpenLine);
                                out.close();
                                in.close();
                                ioSocket.close();
                                return;
                            }
                        } catch (Exception e) {
                            // Connection or handshake exceptions end the dispatcher for good, not
                            // just this command. The streams may still be null, so each close sits
                            // in its own try.
                            raldabex.errorLog("ioCommandDispatcher - Exception [" + serverName + "] - " + e.getLocalizedMessage());
                            try {
                                out.close();
                            } catch (Exception ec) {
                            }
                            try {
                                in.close();
                            } catch (Exception ec) {
                            }
                            try {
                                ioSocket.close();
                            } catch (Exception ec) {
                            }
                            return;
                        }
                    }
                    // Splits at the first '=', so a value may itself contain '='. An item with no
                    // '=' makes substring throw, and the outer catch then ends the loop.
                    boolean ret = commandExecutor(in, out, item.substring(0, equalidx), item.substring(equalidx + 1));
                    // Failed commands leave heartbeat unchanged, so the idle timer keeps counting
                    // from the last success.
                    if (Configuration.verboseLog) {
                        if (ret) {
                            me.heartbeat = now;
                            raldabex.messageLog("ioCommandDispatcher - " + item + " [" + serverName + "] - executed in " + (System.currentTimeMillis() - now) + "ms");
                        } else
                            raldabex.messageLog("ioCommandDispatcher - " + item + " [" + serverName + "] - failed in " + (System.currentTimeMillis() - now) + "ms");
                    } else if (ret)
                        me.heartbeat = now;
                } else if (now > me.heartbeat + 10000) {
                    // no activity: close socket
                    me.heartbeat = now;
                    // Closing when idle makes the next command reconnect. heartbeat is reset so
                    // that this close runs at most once per 10 s of idleness.
                    try {
                        out.close();
                    } catch (Exception ec) {
                    }
                    try {
                        in.close();
                    } catch (Exception ec) {
                    }
                    try {
                        ioSocket.close();
                    } catch (Exception ec) {
                    }
                }
                // The delayed-setpoint timers run on every pass, whether or not an item arrived.
                if (tempZones.length() > 0) {
                    // Apply pending delayed setpoints
                    if (tempCentralUnitLastManualSetpoint > 0 && tempCentralUnitLastManualSetpointTime < now) {
                        SystemState.ioSet(serverName + ".temp.command", Integer.toString(tempCentralUnitLastManualSetpoint));
                        tempCentralUnitLastManualSetpoint = -tempCentralUnitLastManualSetpoint;
                    }
                    // The away count is queued as away.<days>, which commandExecutor turns into
                    // days-1 in the frame; afterwards the field is negated in the same way.
                    if (tempCentralUnitLastAwaySetpoint > 0 && tempCentralUnitLastAwaySetpointTime < now) {
                        SystemState.ioSet(serverName + ".temp.command", "away." + tempCentralUnitLastAwaySetpoint);
                        tempCentralUnitLastAwaySetpoint = -tempCentralUnitLastAwaySetpoint;
                    }
                    // A zone's up/down result is sent once its tempmants time has passed, 4 s
                    // after the last press; tempman -1 means nothing is pending.
                    for (int i = 1; i < tempZonesStatus.length; i++) {
                        if (tempZonesStatus[i] != null && tempZonesStatus[i].tempman != -1 && tempZonesStatus[i].tempmants < now) {
                            SystemState.ioSet(serverName + ".temp." + i + ".setpoint", Integer.toString(tempZonesStatus[i].tempman));
                            tempZonesStatus[i].tempman = -1;
                        }
                    }
                }
            } catch (Exception e) {
                raldabex.errorLog("ioCommandDispatcher - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
                me.quit = true;
            }
        }
        raldabex.errorLog("ioCommandDispatcher - quit [" + serverName + "]");
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            ioSocket.close();
        } catch (Exception ec) {
        }
    }

    //
    // Keypad
    //
    public String keypad(String id) {
        // Maps UI key ids to state requests; the id is lowercased and split on dots. Recognised
        // forms are temp.command.<value>, temp.<zone>.setpoint.temp.<value>,
        // temp.<zone>.setpoint.mode and temp.<zone>.unlock. Any other id, or an exception from a
        // short id or a missing state, is ignored, and the empty string is always returned.
        String key = id.toLowerCase();
        try {
            String[] parts = key.split("[.]+");
            if (parts[0].equals("temp")) {
                if (parts[1].equals("command")) {
                    // "temp.command." is 13 characters, so the rest of the id passes through
                    // unchanged; for example, temp.command.away.3 sends away.3.
                    SystemState.ioSet(serverName+".temp.command",key.substring(13));
                    return("");
                }
                if (parts[2].equals("setpoint")) {
                    if (parts[3].equals("temp")) {
                        // User change temp of a zone
                        SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint",parts[4]);
                    } else if (parts[3].equals("mode")) {
                        // Set mode
                        String mode = SystemState.ioGet(serverName+".temp."+parts[1]+".setpoint.mode");
                        // The zone mode key cycles the modes. man goes to protection while the
                        // central unit is also in man, and to auto otherwise. auto goes to
                        // protection and protection goes to off. off goes to a fixed setpoint when
                        // the central unit is off or in protection, and to auto otherwise.
                        String cumode = SystemState.ioGet(serverName+".temp.setpoint.mode");
                        if (mode.equals("man")) {
                            if (cumode.equals("man")) {
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","protection");
                            } else {
                                // Mode of zone is "man" but central is in other mode so set mode to auto
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","auto");
                            }
                        } else if (mode.equals("auto")) {
                            SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","protection");
                        } else if (mode.equals("protection")) {
                            SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","off");
                        } else if (mode.equals("off")) {
                            if (cumode.equals("off") || cumode.equals("protection")) {
                                // Set the zone setpoint to its current temperature, rounded down to a multiple of 5
                                int temp = Integer.parseInt(SystemState.ioGet(serverName+".temp."+parts[1]+".temp"))/5*5;
                                // For example, a reading of 213 (21.3 degrees) becomes the
                                // setpoint 210.
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint",Integer.toString(temp));
                            } else
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","auto");
                        }
                    }
                } else if (parts[2].equals("unlock")) {
                    // Written in the id and value form that commandExecutor handles as
                    // temp.<zone>=unlock.
                    SystemState.ioSet(serverName+".temp."+parts[1],"unlock");
                }
            }
        } catch (Exception e) {
        }
        return("");
    }

	/**
	 * Turns a named command and its value into an OpenWebNet frame, sends it, and reads
	 * the reply.
	 */
	private boolean commandExecutor (OpenBufferedReader in, PrintWriter out, String id, String value) {
		// error starts true, so any id or value not matched below is reported as a failed command.
		// Branches clear it only on ACK or for purely local actions.
		boolean error = true;
		try {
			String lid = id.toLowerCase();
			// Raw frames are written unchanged. Replies are read until the first ACK, NACK or end
			// of stream, and any data frames in between are discarded; only ACK counts as success.
			// The same read loop follows every send below.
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
				// Only all_at_monitor_init triggers a pull. On this instance deviceStateWrite does
				// nothing, so the reply frames are read and dropped, while
				// tempCentralUnitStatusRequest still writes its five flags directly through
				// ioWrite.
				if (value.equalsIgnoreCase("all_at_monitor_init")) {
					error = !statusRequest (in, out, false);
				}
			} else if (lid.equals("monitor")) {
				// Stores the mode under the bare name monitor; deviceStateWrite reads
				// <server>.monitor to choose between none, ignored and all.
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
				// Scene ids take several forms. scene.<where> and scene.l<bus>.<where> accept
				// erase, lock or unlock. scene.<where>.<n> accepts on/off/1/0, record, end or
				// erase. scene.l<bus>.<where>.<n> also accepts clear. A bus form becomes
				// where#4#bus, so scene.l3.21.5 addresses 21#4#3 and scene 5.
				String[] ida = lid.split("[.]");
				String what = null, where = null;
				// The id was already lowercased, so only the 'l' test can match.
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
					// Reached only for three-part ids whose address has at least two characters.
					// Here on and off both send the bare scene number; only the bus form sends n#0
					// for off.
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
						// Off first clears the stored activation locally (forced, with events) and
						// then sends n#0. ioWrite turns the id 21#4#3.5 into the state
						// scene.l3.21.5.
						ioWrite(true, true, 0, where+"."+ida[3], "0");
						what = ida[3]+"#0";
					} else if (value.equalsIgnoreCase("clear")) {
						// clear sends no frame. It only resets the stored state, so it counts as
						// success.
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
					// Builds *0*<what>*<where>##; for example, *0*40#5*21## starts recording scene
					// 5 at address 21.
					out.print("*0*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("light")) {
				// Light ids are light.<where> or light.l<bus>.<where>. Any other length leaves
				// where null, the charAt below throws, and the command is reported as an
				// exception.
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
				// A leading g selects a group and becomes '#', so light.g3 addresses #3.
				if (where.charAt(0) == 'g') where = "#"+where.substring(1);
				if (value.equals("0") || value.equalsIgnoreCase("off")) {
					what = "0";
				} else if (value.equals("1") || value.equalsIgnoreCase("on")) {
					what = "1";
				} else if (value.endsWith("%")) {
					// Percent levels map to dimmer steps 2..10 by tenths. Any level from 1 to 19
					// is raised to step 2. So 75% sends 7, 5% sends 2 and 0% turns the light off;
					// over 100% sends nothing and fails.
					int level = Integer.parseInt(value.substring(0, value.length()-1));
					if (level >= 20 && level <= 100) {
						what = Integer.toString(level/10);
					} else if (level > 0 && level < 20) {
						what = "2";
					} else if (level == 0) {
						what = "0";
					}
				} else if (value.equals("lock")) {
					// lock and unlock switch to who 14, with what 0 and 1, on the same address.
					who = "14";
					what = "0";
				} else if (value.equals("unlock")) {
					who = "14";
					what = "1";
				} else {
					// A fraction a/b is scaled to tenths, so 3/4 gives 30/4 = 7. Results outside
					// 2..10 send nothing.
					int index = value.indexOf('/');
					if (index > 0) {
						int level = Integer.parseInt(value.substring(0, index)) * 10 / Integer.parseInt(value.substring(index+1));
						if (level >= 2 && level <= 10) {
							what = Integer.toString(level);
						}
					} else {
						try {
							// A bare number is treated as a percentage. 1..20 gives step 2 and
							// anything up to 100 gives level/10, so 55 sends 5. Numbers over 100
							// send nothing, and a non-number is passed through as the what field.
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
					// Sends *<who>*<what>*<where>##; for example, *1*7*#3## dims group 3 to step
					// 7.
					out.print("*"+who+"*"+what+"*"+where+"##");
					out.flush();
					OpenParser frame;
					do {
						frame = new OpenParser(in.readOpenFrame());
					} while (frame.isData());
					error = frame.getType() != 1;
				}
			} else if (lid.startsWith("autom")) {
				// Shutter ids follow the light address rules. stop/off/0, up and down map to what
				// 0, 1 and 2, and lock/unlock use who 14.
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
				// Temperature ids all start with temp. Setting what and where builds a standard
				// *who*what*where## frame; setting ext and where builds *who*where*ext## for
				// dimension writes.
				String[] ida = lid.split("[.]");
				String what = null, where = null, who = null, ext = null;
				// refresh on plain temp re-reads the central unit and every zone; on temp.<zone>
				// it re-reads that zone and its actuators. The result is success unless an
				// exception occurs, because NACKs inside are only logged.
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
						// Sends only the actuator query (dimension 19) for the zone. This is what
						// the monitor's housekeeping requests 15 s after a zone change, and here a
						// NACK does count as failure.
						error = !tempZoneActuatorRequest(in, out, Integer.parseInt(ida[1]), true);
					}
				} else if (lid.equals("temp.mode")) {
					// The season switch goes to the central unit at #0, or at #0#<address> when an
					// address is configured.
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
					// Program commands: 1, 2 or 3 send 310<n>. holiday or holiday.<n> sends
					// 315#310<n>, and falls back to program 1 when the suffix is missing or is not
					// a single character.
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
						// Protection uses 102 when the stored central-unit season is winter, and
						// 202 otherwise.
						what = "winter".equals(SystemState.ioGet(serverName+".temp.mode")) ? "102" : "202";
					} else if (value.equals("up")) {
						// up and down send nothing now. They round the current magnitude down to a
						// multiple of 5, move it by 5 tenths, and show the result as a forced
						// value; the dispatcher sends it 2 s after the last press. Example: 213
						// goes up to 215 and down to 205. Values outside 5.0..39.9 degrees are not
						// applied but still count as success.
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
							// Adding 100000000 pads the 8-digit date to nine characters, so the
							// fixed substrings line up. Zero year, month or day fields fall back
							// to today's; for example, a year field of 0000 means the current
							// year.
							String sdate = Integer.toString(100000000 + Integer.parseInt(value.substring(5,13)));
							Calendar now = Calendar.getInstance();
							now.setTimeInMillis(System.currentTimeMillis());
							now.clear(Calendar.SECOND);
							now.clear(Calendar.MILLISECOND);
							int y = Integer.parseInt(sdate.substring(1,5)), m = Integer.parseInt(sdate.substring(5,7)), d = Integer.parseInt(sdate.substring(7,9));
							Calendar ymd = Calendar.getInstance();
							// Non-lenient, so an impossible date throws when the time is read, and
							// the command fails.
							ymd.setLenient(false);
							ymd.set(y > 0 ? y : now.get(Calendar.YEAR), m > 0 ? m - 1 : now.get(Calendar.MONTH), d > 0 ? d : now.get(Calendar.DATE));
							// Counts whole days from now (seconds cleared) to the target date at
							// the current time of day. A date three days ahead gives 3, and today
							// gives 0, which sends nothing. Unlike away.<days>, no day is
							// subtracted here.
							days = (int) ((ymd.getTimeInMillis() - now.getTimeInMillis()) / 86400000);
						} else {
							// "away.days" [".program"], or "away.+delta" / "away.-delta"
							int x = value.indexOf('.',5);
							if (x == -1) {
								// sign is the character after "away.": a digit means a day count,
								// and '+' or '-' means a relative step.
								char sign = value.charAt(5);
								if (Character.isDigit(sign)) {
									// The count is stored minus one, so away.3 puts 2 in the
									// frame; plain away uses 1, the same as away.2.
									days = Integer.parseInt(value.substring(5)) - 1;
									endprogram = 1;
								} else {
									int l, d;
									// The step starts from the reported away count if the last
									// step is more than 10 s old (0 when not in away mode), and
									// otherwise from the pending count, so quick presses
									// accumulate.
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
									// A result of 1 is raised to 2, because away.1 would give a
									// day count of 0 and send nothing; results outside 1..255 are
									// ignored. Nothing is sent now, and the dispatcher queues
									// away.<n> 4 s later.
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
						// Day counts 1..255 are sent as 33<ddd>#310<program>; 2 days with program
						// 1 give 33002#3101. The stored away value becomes -(days+1), the count
						// the user gave, marked as sent.
						if (days > 0 && days <= 0xff) {
							tempCentralUnitLastAwaySetpoint = -(days+1);
							who = "4";
							where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
							what = "33"+Integer.toString (1000 + days).substring(1)+"#310"+endprogram;
						}
					} else if (value.startsWith("scenario.")) {
						// Scenarios 1..16 send 32<nn>, so scenario.5 sends 3205.
						int scene = Integer.parseInt(value.substring(9));
						if (scene >= 1 && scene <= 16) {
							who = "4";
							where = tempCentralUnitAddress == 0 ? "#0" : "#0#"+tempCentralUnitAddress;
							what = "32"+Integer.toString(100 + scene).substring(1);
						}
					} else {
						// Any other value is a manual setpoint in tenths of a degree, written as
						// dimension 14 with four digits: 75 gives #14*0075*3 and 215 gives
						// #14*0215*3. Values outside 50..400 send nothing.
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
					// Unlocking sends what 40 to the zone. It also stores unlock, forced, under
					// temp.<zone>, which tempZoneUpdate checks before applying a local off or
					// protection.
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
						// Zone setpoint commands are built only when no central-unit address is
						// configured and the zone is 1..99; the zone is then addressed as #<zone>.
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
									// up/down start from the pending value, else from the stored
									// setpoint, else from 20.0 degrees. The value is rounded down
									// to a multiple of 5 and moved by 5. The new value is only
									// shown and stored, and the dispatcher sends it 4 s later.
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
											// The display splits the value into base plus local
											// offset so that the two add up to the setpoint. 220
											// with offset 1 shows 21.0+1, and with offset -1 shows
											// 23.0-1. A missing or non-numeric offset shows the
											// plain value.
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
										// Ten times the local offset is subtracted before sending,
										// so 220 with offset 2 sends 200. A non-numeric offset,
										// such as off, counts as 0.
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
				// A standard frame is sent when a what was built, such as *4*303*#2##, which turns
				// zone 2 off. Otherwise an ext frame is sent, such as *#4*#2*#14*0215*3##.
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
				// Accepts only aux.<n> with on/off/1/0; the frame is *9*<0|1>*<n>##.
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
				// Checked before cen, because cenplus ids also start with cen. Forms are
				// cenplus[.l<bus>].<where> with on, off or request, and the same with a trailing
				// button, which takes on, onlong, onrepeat or offlong.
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
							// request sends a status request directly, and its ACK decides the
							// result. No what is set, so nothing more is sent.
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
				// Form is cen[.l<bus>].<where>.<button>. on sends the button number; off, offlong
				// and onrepeat append #1, #2 and #3. Anything else fails.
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
				// Each refresh asks for one measurement at address 10: voltage 1, current 2, power
				// 3, energy 4. These match the dimension replies that deviceStateWrite stores as
				// load.*.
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
			// Every handled failure is logged with its id and value. Exceptions, such as a read
			// timeout or a malformed id, are logged separately and also return false.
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
	
	/****************************************************************************************************************
	 * 
	 * Protocol handshake routines
	 * 
	 ****************************************************************************************************************/

	private boolean hmacSha2Handshake(OpenBufferedReader in, PrintWriter out) {
		// Runs the HMAC SHA-2 exchange after the gateway's *98*2## request. It ACKs, reads the
		// gateway's random value Ra, and sends its own random Rb with a SHA-256 digest over Ra,
		// Rb, two fixed hex constants and the password hash. It then checks the gateway's digest
		// over Ra, Rb and the password hash before sending a final ACK. Any exception, including a
		// missing frame, returns false.
		StringBuffer sb = new StringBuffer();
		try {
			// digest() resets the MessageDigest after each use, so one instance serves for the
			// password hash and for both digests.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			out.print("*#*1##");
			out.flush();
			OpenParser frame = new OpenParser(in.readOpenFrame());
			String frameString = frame.getFrame();
			// Strips *# and ## to get the digit-encoded value; decodeHexOpenString turns each
			// group of four digits into one byte.
			String data = frameString.substring(2, frameString.length() - 2);
			byte[] Ra = decodeHexOpenString(data);
			SecureRandom random = new SecureRandom();
			byte[] Rb = new byte[32];
			random.nextBytes(Rb);
			// Kab is the SHA-256 of the UTF-8 password bytes; it is never sent itself.
			byte[] Kab = digest.digest(password.getBytes(Charset.forName("UTF-8")));
			// The digest input is text: the lowercased strings util.decodeHex gives for Ra and Rb,
			// then the two constants, then the same rendering of Kab, hashed as UTF-8.
			sb.append(util.decodeHex(Ra).toLowerCase());
			sb.append(util.decodeHex(Rb).toLowerCase());
			sb.append("736F70653E");
			sb.append("636F70653E");
			sb.append(util.decodeHex(Kab).toLowerCase());
			byte[] hmac = digest.digest(sb.toString().getBytes(Charset.forName("UTF-8")));
			sb = new StringBuffer();
			sb.append("*#");
			// The reply is *#<Rb>*<digest>##, with both values in the digit encoding of
			// encodeHexOpenString.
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
			// The gateway's answer must equal the digest over Ra, Rb and Kab without the
			// constants; a match is confirmed with a final ACK.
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

	/**
	 * Derives the legacy answer by passing a 32-bit value through one transform per nonce digit. 0
	 * keeps the value. 1, 2 and 3 rotate it right by 7, 4 and 3 bits, and 4, 5 and 6 rotate it
	 * left by 1, 5 and 12 bits. 7 and 8 reorder its bytes, and 9 inverts every bit. The password
	 * must parse as a decimal int, or NumberFormatException reaches the caller.
	 */
	private String legacyPassword(String pass, String nonce) {

		boolean flag = true;
		int temp = 0;
		int value = 0;
		int number = Integer.parseInt(pass);

		for (char c : nonce.toCharArray()) {
			// The value is 0 until the first non-zero digit seeds it with the numeric password, so
			// leading zero digits have no effect; flag makes the seeding happen once.
			if (c != '0' && flag == true) {
				value = number;
				flag = false;
			}
			switch (c) {
			case '0':
				temp = value;
				break;
			case '1':
				// Each pair of shifted parts covers disjoint bits, so adding them below acts as a
				// bitwise OR and gives a rotation. For example, digit 4 on 0x80000001 gives
				// 0x00000003.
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
				// With bytes b3 b2 b1 b0, digit 7 produces b0 b3 b1 b2 and digit 8 produces b1 b0
				// b2 b3.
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
			// Digits 0 and 9 put the whole result in temp; the other digits split it between temp
			// and value.
			if (c != '0' && c != '9') {
				temp = temp + value;
			}
			value = temp;
		}
		// The result is an unsigned 32 bit value
		if (temp < 0) {
			// Adding 2^32 reads a negative int as unsigned, so -1 becomes 4294967295; an empty
			// nonce gives 0.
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
		// Pulls light, automation and security status, then the temperature central unit and
		// zones, and feeds every reply frame through deviceStateWrite. A NACK for one group is
		// logged and the next group still runs. False comes only from an exception, such as a read
		// timeout.
		OpenParser frame;
		try {
			out.print("*#1*0##"); // Request status light devices
			out.flush();
			do {
				frame = new OpenParser(in.readOpenFrame());
				// The final ACK or NACK also passes through deviceStateWrite, where types 0 and 1
				// do nothing.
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
			// Clears the recorded alarms, without events, before asking, so an alarm stays 1 only
			// if the reply reports it again.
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

	/**
	 * Queries the central unit and turns the off, protection, manual, fault and battery-fault
	 * frames (what 22, 23, 24, 30, 31) into flags instead of passing them on. After an ACK it
	 * writes all five as 1 or 0, so an indication missing from the reply is cleared; the per-frame
	 * handling in deviceStateWrite only ever sets them to 1. Other frames go to deviceStateWrite.
	 * Does nothing when no zones are configured, and returns true unless an exception occurs.
	 */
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

	/**
	 * Queries each configured zone from 1 to 99 in turn. Each zone's own result is ignored, so
	 * this fails only on an exception.
	 */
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

	/**
	 * Reads a zone's status until ACK or NACK, then its actuators. A zone not in tempZones is
	 * skipped but still returns true, and a NACK on either query does not make this return false.
	 */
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

	/**
	 * Asks for dimension 19 of the zone, whose extended reply deviceStateWrite decodes into
	 * cooling and heating states. Unlike the zone query, a NACK here returns false.
	 */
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

	/**
	 * Switches a zone's fan widgets between the single button and the min/med/max group. This
	 * happens only on the first call for the zone or when the fan flag differs from what was last
	 * drawn. Showing the group also hides the button; hiding the group leaves the button as it
	 * was. A non-numeric where is ignored.
	 */
	private void tempZonesFanUI(String where, boolean fan) {
		try {
			int zone = Integer.parseInt(where);
			boolean set = tempZonesFanUISet.get(zone);
			boolean present = tempZonesFanUIPresent.get(zone);
			// (set && (fan ^ present)) is true when the flag changed since the last drawing.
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
		// Builds the same state name that ioWrite uses and returns its last stored value, or null
		// if it was never written. For example, ioRead(2, "21#4#3") looks up autom.l3.21 and
		// ioRead(4, "5.mode") looks up temp.5.mode.
		StringBuffer sb = new StringBuffer(functionToPrefix(function));
		/*
		 * For temperature ids of the form x#4#y the state is saved
		 * internally as l(y).x
		 */
		int i = id.indexOf("#4#");
		// Only a match past index 0 counts, so an id starting with #4# is used as is.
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

	/**
	 * Stores value under the state name and publishes it as <server>.<name>, returning true only
	 * when it differs from the last value stored here. An unchanged value returns false and is
	 * republished through ioWriteForced only when forced, even if events is false. A new value
	 * goes out without events when events is false, and otherwise through the forced or the normal
	 * write.
	 */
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
			// A dot after the bus part marks a suffix that is moved to the end. With prefix
			// scene., 21#4#3.5 becomes scene.l3.21.5, while 21#4#3 alone becomes scene.l3.21.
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

		// The comparison is against this instance's table only, not against SystemState.
		String state = states.get(name);

		if (state != null && state.equals(value)) {
			if (forced) {
				SystemState.ioWriteForced(fullname, value);
			}
			return false;
		}

		states.put(name, value);

		// Discovery registers scenes, lights, dimmers, automations and aux outputs as devices. A
		// light update keeps an existing dimmer registration, so on/off frames do not turn a
		// dimmer back into a plain light.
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

	/**
	 * Maps a subsystem code to its state-name prefix. 1 and 11 share light., so the on/off and
	 * dimmer values of one address share a single state. Unknown codes such as -1 give an empty
	 * prefix.
	 */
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
    
    /**
     * Turns one received frame into state writes, UI updates and security log lines, but only on
     * the monitor instance. The monitor state decides what happens to raw frames: all writes every
     * frame to the frame state first, ignored writes it in most places where a frame is not
     * otherwise used, and none or any other value writes none. Exceptions from malformed frames or
     * unconfigured zones are swallowed, so a bad frame is just skipped.
     */
    private void deviceStateWrite(boolean events, OpenParser frame) {
        int monitorMode=0;
        if(!isMonitorThread) return;
        try {
            String x=SystemState.ioGet(serverName+".monitor");
            if(x==null || "none".equalsIgnoreCase(x)) monitorMode=0;
            else if("ignored".equalsIgnoreCase(x)) monitorMode=1;
            else if("all".equalsIgnoreCase(x)) {
                monitorMode=2;
                ioWrite(events, true, -1, "frame", frame.getFrame());
            }
            switch(frame.getType()) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    // Scene frames: what 1..32 sets scene <where>.<n> to 1 and schedules it back
                    // to 0 after 30 s. 42..46 report erase, lock, unlock, unavailable and full on
                    // scene.<where>. n#0 clears scene n, and 40#n, 41#n and 42#n report record,
                    // end and erase.
                    if(frame.getWho().equals("0")) {
                        String what=frame.getWhat();
                        String where=frame.getWhere();
                        int separator=what.indexOf('#');
                        if(separator==-1) {
                            int whatn=Integer.parseInt(what);
                            if(whatn>=1 && whatn<=32) {
                                ioWrite(events, true, 0, where+"."+what, "1");
                                // Uses the same where.number id as the write, so housekeeping's
                                // reset lands on the same state.
                                scenesResetTime.put(where+"."+what, System.currentTimeMillis()+30000);
                            }
                            else if(whatn==42) ioWrite(events, true, -1, "scene."+where, "erase");
                            else if(whatn==43) ioWrite(events, true, -1, "scene."+where, "lock");
                            else if(whatn==44) ioWrite(events, true, -1, "scene."+where, "unlock");
                            else if(whatn==45) ioWrite(events, true, -1, "scene."+where, "unavailable");
                            else if(whatn==46) ioWrite(events, true, -1, "scene."+where, "full");
                            else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        } else {
                            int what1=Integer.parseInt(what.substring(0, separator));
                            int what2=Integer.parseInt(what.substring(separator+1));
                            if(what2==0) ioWrite(events, true, 0, where+"."+what1, "0");
                            else if(what1==40) ioWrite(events, true, -1, "scene."+where+"."+what2, "record");
                            else if(what1==41) ioWrite(events, true, -1, "scene."+where+"."+what2, "end");
                            else if(what1==42) ioWrite(events, true, -1, "scene."+where+"."+what2, "erase");
                            else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        }
                    }
                    else if(frame.getWho().equals("1")) {   
                        // Light what 0/1 is off/on. 2..10 are dimmer steps stored as a percentage,
                        // so 7 becomes 70%, and 19 is stored as fault. Group addresses #n become
                        // gn, the form commandExecutor accepts.
                        int what=Integer.parseInt(frame.getWhat());
                        String where=frame.getWhere();
                        if(where.charAt(0)=='#') where="g"+where.substring(1);
                        if(what==0 || what==1) ioWrite(events, false, 1, where, frame.getWhat()); 
                        else if(what>=2 && what<=10) ioWrite(events, false, 11, where, frame.getWhat()+"0%");
                        else if(what==19) ioWrite(events, false, 11, where, "fault");
                        else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());                         
                    }
                    else if(frame.getWho().equals("2")) {  
                        String where=frame.getWhere();
                        if(where.charAt(0)=='#') where="g"+where.substring(1);  
                        // Stop keeps the direction of travel: after up it stores offup, after down
                        // offdown, with no prior state unknown, and otherwise leaves the state as
                        // it is.
                        switch(Integer.parseInt(frame.getWhat())) {
                            case 0: 
                                String state=ioRead(2, where);
                                if(state==null) ioWrite(events, false, 2, where, "unknown");
                                else if(state.equals("up")) ioWrite(events, false, 2, where, "offup");
                                else if(state.equals("down")) ioWrite(events, false, 2, where, "offdown");
                                break;
                            case 1: ioWrite(events, false, 2, where, "up"); break;
                            case 2: ioWrite(events, false, 2, where, "down"); break;
                            default:
                                if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        } 
                    } 
                    else if(frame.getWho().equals("4")) {
                        String where=frame.getWhere();
                        String what=frame.getWhat();
                        // Frames addressed to the central unit carry its mode. Zone frames carry
                        // either the central unit's mode for that zone (where #zone), stored as
                        // cumode, or the zone's own mode (plain zone), stored as mode.
                        if(where.equals(tempCentralUnitAddress==0?"#0":"#0#"+tempCentralUnitAddress)) {
                            if(what.equals("20")) ioWrite(events, false, 4, "control", "0");
                            else if(what.equals("21")) ioWrite(events, false, 4, "control", "1");
                            else if(what.equals("22")) ioWrite(events, true, 4, "zone.off", "1");
                            else if(what.equals("23")) ioWrite(events, true, 4, "zone.protection", "1");
                            else if(what.equals("24")) ioWrite(events, true, 4, "zone.manual", "1");
                            else if(what.equals("30")) ioWrite(events, true, 4, "fault", "1");
                            else if(what.equals("31")) ioWrite(events, true, 4, "battery.fault", "1");
                            else if(what.equals("103")) {
                                // A leading 1 in these codes means winter (tempMode 0) and a
                                // leading 2 means summer (tempMode 1). The rest selects off,
                                // protection, manual, weekly program, scenario, away or holiday.
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "off");
                                ioWrite(events, false, 4, "setpoint", "off");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.equals("203")) {
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "off");
                                ioWrite(events, false, 4, "setpoint", "off");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.equals("102")) {
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "protection");
                                ioWrite(events, false, 4, "setpoint", "protection");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.equals("202")) {
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "protection");
                                ioWrite(events, false, 4, "setpoint", "protection");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.startsWith("110#")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "man");
                                // The reported manual value is also stored in the manual setpoint
                                // field, whose magnitude the next up/down step starts from.
                                tempCentralUnitLastManualSetpoint=Integer.parseInt(what.substring(4));
                                ioWrite(events, false, 4, "setpoint", Integer.toString(tempCentralUnitLastManualSetpoint));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("210#")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "man");
                                tempCentralUnitLastManualSetpoint=Integer.parseInt(what.substring(4));
                                ioWrite(events, false, 4, "setpoint", Integer.toString(tempCentralUnitLastManualSetpoint));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("110")) { 
                                // 110#<setpoint> has to be tested before plain 110<program>,
                                // because 110#215 also starts with 110.
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "auto");
                                ioWrite(events, false, 4, "setpoint", what.substring(3));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("210")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "auto");
                                ioWrite(events, false, 4, "setpoint", what.substring(3));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("12")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "scenario");
                                // Parsing the digits after the prefix drops leading zeros, so 1205
                                // stores scenario 5.
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("22")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "scenario");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("13")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "away");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("23")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "away");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("115#")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "holiday");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(4))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("215#")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "holiday");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(4))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                        }
                        else {
                            // For #zone or #zone#<address> the address suffix is cut off, so #3#2
                            // with address 2 gives zone 3. A change in either mode recomputes the
                            // zone and schedules an actuator refresh 15 s later.
                            if(where.charAt(0)=='#') {
                                if(tempCentralUnitAddress==0) where=where.substring(1);
                                else where=where.substring(1, where.lastIndexOf("#"+tempCentralUnitAddress));
                                int z=Integer.parseInt(where);
                                int m=Integer.parseInt(frame.getWhat());
                                if(tempZonesStatus[z].cumode!=m) {
                                    tempZonesStatus[z].cumode=m;
                                    tempZoneUpdate(events, z, -1);
                                    tempZonesRefresh(z);
                                }
                            } else {
                                int z=Integer.parseInt(where);
                                int m=Integer.parseInt(frame.getWhat());
                                if(tempZonesStatus[z].mode!=m) {
                                    tempZonesStatus[z].mode=m;
                                    tempZoneUpdate(events, z, -1);
                                    tempZonesRefresh(z);
                                }                            
                            }
                        }
                    }
                    else if(frame.getWho().equals("5")) {
                        // Security events: the what code selects maintenance, active, disarm, end
                        // of delay, armed, battery and mains status, zone activation, alarms,
                        // sensor faults or programming. Log lines and most UI changes happen only
                        // when ioWrite reports a change, so repeated frames do not repeat log
                        // entries.
                        String where=frame.getWhere();
                        switch(Integer.parseInt(frame.getWhat())) {
                            case 0: 
                                if(ioWrite(events, false, 5, "maintenance", "1")) {    
                                    securityLog(TEXT[language][23]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "true");
                                }
                                break;                                
                            case 1: 
                                ioWrite(events, false, 5, "active", "1");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "true");
                                if(ioWrite(events, false, 5, "maintenance", "0")) {     
                                    securityLog(TEXT[language][0]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "false");
                                }
                                break;
                            case 2: 
                                ioWrite(events, false, 5, "active", "0");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "false");
                                break;
                            case 3: 
                                // The delay end is written, forced, every time, but
                                // securityDelayEndFlag lets it be logged only once per arming.
                                ioWrite(events, true, 5, "delay", "end");
                                if(!securityDelayEndFlag) {
                                    securityDelayEndFlag=true;
                                    securityLog(TEXT[language][26]);
                                }
                                break;
                            case 8: 
                                securityDelayEndFlag=false;
                                // Arming clears every alarm indication on the panel UI but not the
                                // stored alarm states; disarming below resets those states as
                                // well.
                                if(ioWrite(events, false, 5, "status", "armed")) {    
                                    securityLog(TEXT[language][24]);
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "true");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][24]);   
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false"); 
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                break;
                            case 9: 
                                if(ioWrite(events, false, 5, "status", "off")) {   
                                    securityLog(TEXT[language][25]);  
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "false");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][25]);                           
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false");   
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");                                  
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                ioWrite(events, false, 5, "alarm", "0");
                                securityAlarmsReset(events);
                                break;
                            case 4: 
                            case 10: 
                                if(ioWrite(events, false, 5, "lowbattery", "1")) {    
                                    securityLog(TEXT[language][27]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "true");
                                }
                                break;                                
                            case 5: 
                                if(ioWrite(events, false, 5, "lowbattery", "0")) {    
                                    securityLog(TEXT[language][28]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "false");
                                }
                                break;
                            case 6: 
                                if(ioWrite(events, false, 5, "nopower", "1")) {    
                                    securityLog(TEXT[language][29]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "true");
                                }
                                break;
                            case 7: 
                                if(ioWrite(events, false, 5, "nopower", "0")) {    
                                    securityLog(TEXT[language][30]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "false");
                                }
                                break;
                            case 11:
                                // The zone number is where without its first character.
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".active", "1")) {    
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][0]);
                                    securityZonesModeUI();
                                }
                                break;
                            case 18:
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".active", "0")) {    
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][1]);
                                    securityZonesModeUI();
                                }
                                break; 
                            case 31:
                                if(ioWrite(events, false, 5, "aux."+where.substring(1)+".active", "1")) {
                                    securityLog(securityNames("aux."+where.substring(1))+": "+TEXT[language][34]);
                                }
                                break;     
                            case 15:
                                ioWrite(events, false, 5, "alarm", "1");
                                SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "true");
                                SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                // The key is remembered so that disarming or a status pull resets
                                // it to 0.
                                securityAlarms.add("zone."+where.substring(1)+".alarm");
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".alarm", "1")) {
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][34]);
                                }
                                break;
                            case 16:
                                ioWrite(events, false, 5, "alarm", "1");
                                SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "true");
                                SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                SystemState.uiSet(serverName+".security.alarm.type", "value", TEXT[language][35]); 
                                securityAlarms.add("zone."+where.substring(1)+".tamper");
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".tamper", "1")) {
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][35]);
                                }
                                break;
                            case 17:
                                ioWrite(events, false, 5, "alarm", "1");
                                SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "true");
                                SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                SystemState.uiSet(serverName+".security.alarm.type", "value", TEXT[language][36]); 
                                securityAlarms.add("zone."+where.substring(1)+".panic");
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".panic", "1")) {
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][36]);
                                }
                                break;
                            case 12:
                                securityAlarms.add("aux."+where.substring(1)+".alarm");
                                if(ioWrite(events, true, 5, "aux."+where.substring(1)+".alarm", "1")) {
                                    securityLog(securityNames("aux."+where.substring(1))+": "+TEXT[language][34]);
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "true");
                                    SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", TEXT[language][38]); 
                                }
                                break;
                            case 13:
                                if(ioWrite(events, false, 5, "aux."+where.substring(1)+".alarm", "0")) {
                                    securityLog(securityNames("aux."+where.substring(1))+": "+TEXT[language][34]+" "+TEXT[language][1]);
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");
                                }
                                break;   
                            case 14:
                                // Sensor faults keep the whole where in the key, and the write is
                                // forced.
                                if(ioWrite(events, true, 5, "sensor."+where+".fault", "1")) {
                                    securityLog(securityNames("sensor."+where)+": "+TEXT[language][7]);
                                }
                                break;       
                            case 26:
                                if(ioWrite(events, false, 5, "programming", "1")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][0]);
                                }
                                break;
                            case 27:
                                if(ioWrite(events, false, 5, "programming", "0")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][1]);
                                }
                                break;
                            default:
                                if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        }
                    }
                    else if(frame.getWho().equals("9")) {
                        // Aux outputs store what unchanged under aux.<where>, forced so that
                        // repeats are republished.
                        ioWrite(events, true, 9, frame.getWhere(), frame.getWhat());
                    }
                    else if(frame.getWho().equals("15")) { 
                        String what=frame.getWhat();
                        String where=frame.getWhere();
                        int separator=what.indexOf('#');
                        // CEN frames: a bare button number is a press, stored as on. n#1, n#2 and
                        // n#3 are off, offlong and onrepeat for button n; other suffixes are
                        // ignored.
                        if(separator==-1) ioWrite(events, true, 15, where+"."+what, "on");
                        else {
                            String what1=what.substring(0, separator);
                            String what2=what.substring(separator+1);
                            if(what2.equals("1")) ioWrite(events, true, 15, where+"."+what1, "off");
                            else if(what2.equals("2")) ioWrite(events, true, 15, where+"."+what1, "offlong");
                            else if(what2.equals("3")) ioWrite(events, true, 15, where+"."+what1, "onrepeat");
                        }
                    }
                    else if(frame.getWho().equals("25")) {
                        String what=frame.getWhat();
                        String where=frame.getWhere();
                        int separator=what.indexOf('#');
                        if(separator!=-1) {
                            String what1=what.substring(0, separator);
                            String what2=what.substring(separator+1);
                            // CEN plus: 21..24 with #button are per-button on, onlong, onrepeat
                            // and offlong. 31 and 32 set the whole address on or off, forced only
                            // when the suffix is 1.
                            if(what1.equals("21"))  ioWrite(events, true, 25, where+"."+what2, "on"); 
                            else if(what1.equals("22")) ioWrite(events, true, 25, where+"."+what2, "onlong");
                            else if(what1.equals("23")) ioWrite(events, true, 25, where+"."+what2, "onrepeat");
                            else if(what1.equals("24")) ioWrite(events, true, 25, where+"."+what2, "offlong");   
                            else if(what1.equals("31")) ioWrite(events, what2.equals("1"), 25, where, "on");
                            else if(what1.equals("32")) ioWrite(events, what2.equals("1"), 25, where, "off");                            
                        }
                    }
                    else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    break;
                case 3:
                    // Two-field security frames arrive parsed as status requests, with the event
                    // code in where. The codes match the what cases above, except for zone, alarm
                    // and sensor events, which need an address.
                    if(frame.getWho().equals("5")) {
                        int where=Integer.parseInt(frame.getWhere());
                        switch(where) {
                            case 0: 
                                if(ioWrite(events, false, 5, "maintenance", "1")) {    
                                    securityLog(TEXT[language][23]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "true");
                                }
                                break;                                
                            case 1: 
                                ioWrite(events, false, 5, "active", "1");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "true");
                                if(ioWrite(events, false, 5, "maintenance", "0")) {     
                                    securityLog(TEXT[language][0]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "false");
                                }
                                break;
                            case 2: 
                                ioWrite(events, false, 5, "active", "0");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "false");
                                break;
                            case 3: 
                                ioWrite(events, true, 5, "delay", "end");
                                if(!securityDelayEndFlag) {
                                    securityDelayEndFlag=true;
                                    securityLog(TEXT[language][26]);
                                }
                                break;
                            case 8: 
                                securityDelayEndFlag=false;
                                if(ioWrite(events, false, 5, "status", "armed")) {    
                                    securityLog(TEXT[language][24]);
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "true");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][24]);   
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false"); 
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                break;
                            case 9: 
                                if(ioWrite(events, false, 5, "status", "off")) {   
                                    securityLog(TEXT[language][25]);  
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "false");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][25]);                           
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false");   
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");                                  
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                ioWrite(events, false, 5, "alarm", "0");
                                securityAlarmsReset(events);
                                break;
                            case 4: 
                            case 10: 
                                if(ioWrite(events, false, 5, "lowbattery", "1")) {    
                                    securityLog(TEXT[language][27]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "true");
                                }
                                break;                                
                            case 5: 
                                if(ioWrite(events, false, 5, "lowbattery", "0")) {    
                                    securityLog(TEXT[language][28]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "false");
                                }
                                break;
                            case 6: 
                                if(ioWrite(events, false, 5, "nopower", "1")) {    
                                    securityLog(TEXT[language][29]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "true");
                                }
                                break;
                            case 7: 
                                if(ioWrite(events, false, 5, "nopower", "0")) {    
                                    securityLog(TEXT[language][30]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "false");
                                }
                                break;
                            case 26:
                                if(ioWrite(events, false, 5, "programming", "1")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][0]);
                                }
                                break;
                            case 27:
                                if(ioWrite(events, false, 5, "programming", "0")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][1]);
                                }
                                break;
                            default:
                                if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        }
                    } else {
                        if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    }
                    break;
                case 4:
                    if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    break;
                case 6:
                    if(frame.getWho().equals("4")) {
                        String where=frame.getWhere();
                        String vals[]=frame.getVals();
                        // Dimension 0 is the measured temperature. The first digit of the
                        // four-digit value is dropped, plus one more leading zero if present, so
                        // 0215 gives 215 (21.5 degrees) and 0050 gives 50.
                        if("0".equals(vals[0])) {
                            String t=vals[1].substring(vals[1].charAt(1)=='0'?2:1);
                            // A three-character where holds one character plus a two-digit zone
                            // and is stored as <zone>.<char>.temp, so 201 becomes 1.2.temp. Any
                            // other where is the zone itself, whose reading also updates the
                            // zone's record and display.
                            if(where.length()==3) {
                                int zone=Integer.parseInt(where.substring(1,3));
                                if( ioWrite(events, false, 4, (zone)+"."+where.substring(0, 1)+".temp", t) ) tempZonesRefresh(zone);
                            } else {
                                int zone=Integer.parseInt(where);
                                tempZonesStatus[zone].temp=Integer.parseInt(t);
                                
                                if(ioWrite(events, false, 4, where+".temp", t)) {
                                    tempZonesRefresh(zone);
                                     SystemState.uiSet(serverName+".temp."+zone+".temp", "value", (Integer.parseInt(t)/10d)+" &deg;C");
                                }
                            }
                        }
                        else if("12".equals(vals[0])) {
                            // Dimensions 12, 13 and 14 update the zone record only when the value
                            // changes, then recompute the zone through tempZoneUpdate and schedule
                            // an actuator refresh.
                            int z=Integer.parseInt(where);
                            int t=Integer.parseInt(vals[1]);
                            if(tempZonesStatus[z].set12!=t) {
                                tempZonesStatus[z].set12=t;
                                tempZoneUpdate(events, z, 12);  
                                tempZonesRefresh(z);
                            }
                        }
                        else if("13".equals(vals[0])) {
                            int z=Integer.parseInt(where);                        
                            int m=Integer.parseInt(vals[1]);
                            if(tempZonesStatus[z].set13!=m) {
                                // Local codes 4 and 5 (local off and protection) also store the
                                // zone's lock state, forced; the unlock command later overwrites
                                // it.
                                if(m==4 || m==5) ioWrite(true, true, 4, Integer.toString(z), "lock");
                                tempZonesStatus[z].set13=m;
                                tempZoneUpdate(events, z, 13);  
                                tempZonesRefresh(z);
                            }       
                        }
                        else if("14".equals(vals[0])) {
                            int z=Integer.parseInt(where);
                            int t=Integer.parseInt(vals[1]);
                            if(tempZonesStatus[z].set14!=t) {
                                tempZonesStatus[z].set14=t;
                                tempZoneUpdate(events, z, 14);
                                tempZonesRefresh(z);
                            }
                        }
                        else if("19".equals(vals[0])) {
                            // Actuator status: vals[1] is cooling and vals[2] is heating. Codes
                            // 0..4 mean off, on, opening, closing and stop, and 5..8 report a fan
                            // at off, min, med or max, drawn only when the zone's season matches.
                            // cstatus and hstatus are set only when the stored state changed, and
                            // then drive the status labels in summer and in winter respectively.
                            int cstatus=-1;
                            int hstatus=-1;
                            switch(Integer.parseInt(vals[1])) {
                                case 0: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "0")) {
                                        cstatus=0;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 1: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {
                                        cstatus=1;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 2: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "opening")) {
                                        cstatus=1;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 3: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "closing")) {
                                        cstatus=0;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 4: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "stop")) {
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 5: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "0")) {
                                        cstatus=0;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "off")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][1]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                        } 
                                    }                                
                                break;
                                case 6: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {
                                        cstatus=1;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "min")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][8]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "true");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                        }
                                    }                                
                                break; 
                                case 7: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {
                                        cstatus=1;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "med")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][9]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "true");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                        }   
                                    }                             
                                break;
                                case 8: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {            
                                        cstatus=1;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "max")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][10]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "true");
                                        } 
                                    }                              
                                break;                                                        
                            }         
                            switch(Integer.parseInt(vals[2])) {
                                case 0: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "0")) {
                                        hstatus=0;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 1: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {
                                        hstatus=1;
                                        tempZonesFanUI( where, false);
                                    }                                
                                break;    
                                case 2: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "opening")) {
                                        hstatus=1;
                                        tempZonesFanUI( where, false);
                                    }                                
                                break;
                                case 3: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "closing")) {
                                        hstatus=0;
                                        tempZonesFanUI( where, false);
                                    }                                
                                break; 
                                case 4: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "stop")) {
                                        tempZonesFanUI( where, false);
                                    }                                
                                break;    
                                case 5: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "0")) {
                                        hstatus=0;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "off")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][1]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                            } 
                                        }
                                    }                                
                                break;
                                case 6: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {
                                        hstatus=1;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "min")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][8]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "true");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                            } 
                                        }
                                    }                                
                                break; 
                                case 7: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {
                                        hstatus=1;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "med")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][9]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "true");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                            } 
                                        }
                                    }                                
                                break; 
                                case 8: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {            
                                        hstatus=1;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "max")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][10]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "true");
                                            } 
                                        }
                                    }                                
                                break;                                                          
                            }                 
                            switch(cstatus) {
                                case 0: if("summer".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][1]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "true");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "false");
                                } break;
                                case 1: if("summer".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][0]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "true");
                                } break;
                            }
                            switch(hstatus) {
                                case 0: if("winter".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][1]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "true");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "false");
                                } break;
                                case 1: if("winter".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][0]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "true");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "false");
                                } break; 
                            }                                                                     
                        }
                        else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    }
                    else if(frame.getWho().equals("3")) {
                        // Load measurements are read only at address 10. vals[0] picks voltage,
                        // current, power or energy, and vals[1] is stored unchanged.
                        if(frame.getWhere().equals("10")) {
                            String vals[]=frame.getVals();
                            switch(Integer.parseInt(vals[0])) {
                                case 1:
                                    ioWrite(events, true, -1, "load.voltage", vals[1]);
                                    break;
                                case 2:
                                    ioWrite(events, true, -1, "load.current", vals[1]);
                                    break;
                                case 3:
                                    ioWrite(events, true, -1, "load.power", vals[1]);
                                    break;
                                case 4:
                                    ioWrite(events, true, -1, "load.energy", vals[1]);
                                    break;
                            }
                        }                        
                    }
                    else if(frame.getWho().equals("13")) {
                        String vals[]=frame.getVals();
                        if(vals!=null) {
                            // Clock reply fields: vals[1..3] are the time, vals[4] the time zone,
                            // and vals[6..8] the day, month and year. The gateway time is stored
                            // formatted, and clock.delta is its offset from the local clock in
                            // seconds, so a gateway 5 s ahead gives 5.
                            if(vals[0].equals("22")) {  // date and time
                                Calendar cal=Calendar.getInstance();
                                cal.clear();
                                cal.set(Integer.parseInt(vals[8]), Integer.parseInt(vals[7])-1, Integer.parseInt(vals[6]), Integer.parseInt(vals[1]), Integer.parseInt(vals[2]), Integer.parseInt(vals[3]));
                                ioWrite(events, false, -1, "clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()));
                                ioWrite(events, false, -1, "clock.delta", Long.toString((cal.getTimeInMillis()-System.currentTimeMillis())/1000));
                            }
                        }                        
                    }
                    else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    break;
                default:
                    if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
            }
        } catch(Exception e) {
        }       
    }

    /**
     * Composes the central unit's status text from the season and the setpoint mode, in the
     * configured language. Passing a mode forces that mode and setpoint, passing only a setpoint
     * forces manual, and either case adds a trailing asterisk. With both null the stored states
     * are used. Example in English: winter with manual 215 gives WINTER MAN 21.5 &deg;C, and the
     * forced version ends with " *".
     */
    private void tempCentralUnitUIUpdate(String forcedSetpointMode, String forcedSetpoint) {
        StringBuffer sb = new StringBuffer();
        String setpointmode;
        String setpoint;
        boolean forced = false;
        String mode = ioRead(4, "mode");
        if(forcedSetpointMode != null) {
            setpointmode = forcedSetpointMode;
            setpoint = forcedSetpoint;
            forced = true;
        } else if(forcedSetpoint != null) {
            setpointmode = "man";
            setpoint = forcedSetpoint;
            forced = true;
        } else {
            setpointmode = ioRead(4, "setpoint.mode");
            setpoint = ioRead(4, "setpoint");
        }
        if("summer".equals(mode)) {
            sb.append(TEXT[language][2]);
            sb.append(' ');
        } else if("winter".equals(mode)) {
            sb.append(TEXT[language][3]);
            sb.append(' ');
        }
        if("off".equals(setpointmode)) {
            sb.append(TEXT[language][1]);
        } else if("protection".equals(setpointmode)) {
            sb.append(TEXT[language][6]);
        } else if("man".equals(setpointmode)) {
            sb.append(TEXT[language][5]);
            sb.append(' ');
            sb.append(Integer.parseInt(setpoint) / 10.0);
            sb.append(" &deg;C");
        } else if("auto".equals(setpointmode)) {
            sb.append(TEXT[language][22]);
            sb.append(' ');
            sb.append(setpoint);
        } else if("scenario".equals(setpointmode)) {
            sb.append(TEXT[language][18]);
            sb.append(' ');
            sb.append(setpoint);
        } else if("away".equals(setpointmode)) {
            sb.append(TEXT[language][19]);
            sb.append(' ');
            sb.append(setpoint);
            sb.append(' ');
            sb.append(TEXT[language][21]);
        } else if("holiday".equals(setpointmode)) {
            sb.append(TEXT[language][20]);
            // A holiday value of 1 shows no number.
            if(!setpoint.equals("1")) {
                sb.append(' ');
                sb.append(setpoint);
            }
        }
        if(forced) {
            sb.append(" *");
        }
        SystemState.uiSet(serverName + ".temp.status", "value", sb.toString());
    }

    /**
     * Recomputes a zone's setpoint, local offset, setpoint mode and season from its record, then
     * writes the states and the UI. what 12 means set12 has just changed, so the base setpoint
     * set14 is derived from it. The local offset code takes priority, then the zone's own mode,
     * then the central unit's mode for the zone. Off and protection make the setpoint invalid,
     * which blanks the displayed setpoint.
     */
    private void tempZoneUpdate(boolean events, int zone, int what) {
        String humanSetpoint = "";
        boolean setpointValidity = true;
        boolean setpointForcedLocally = false;
        int mode = tempMode;
        if (what == 12) { /* set12 */   // +1, +2, +3, -1, -2 o -3 *
            switch(tempZonesStatus[zone].set13) {
                case 0:
                case 4:
                case 5:
                    // set12 includes the local offset, so it is taken out. Code 2 with set12 230
                    // gives set14 210, and code 12 with set12 190 gives 210.
                    tempZonesStatus[zone].set14 = tempZonesStatus[zone].set12;
                    break;
                case 1:
                case 2:
                case 3:
                    tempZonesStatus[zone].set14 = tempZonesStatus[zone].set12 - (10 * tempZonesStatus[zone].set13);
                    break;
                case 11:
                case 12:
                case 13:
                    tempZonesStatus[zone].set14 = tempZonesStatus[zone].set12 + (10 * (tempZonesStatus[zone].set13 - 10));
                    break;
            }
        }
        switch(tempZonesStatus[zone].set13) { // Priorita 1
            case 0: // * stagione
            case 1: // *+1 stagione
            case 2: // *+2 stagione
            case 3: // *+3 stagione
                ioWrite(events, false, 4, zone + ".setpoint.local", Integer.toString(tempZonesStatus[zone].set13));
                break;
            case 4: // * off
                // A zone unlocked by command ignores a local off or protection: the code is reset
                // to 0 and nothing else is applied here.
                String unlock = SystemState.ioGet(serverName + ".temp." + zone);
                if("unlock".equals(unlock)) {
                    tempZonesStatus[zone].set13 = 0;
                    break;
                }
                setpointForcedLocally = true;
                if(ioWrite(events, false, 4, zone + ".setpoint.local", "off"))
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", TEXT[language][1]);
                break;
            case 5: // * antigelo
                unlock = SystemState.ioGet(serverName + ".temp." + zone);
                if("unlock".equals(unlock)) {
                    tempZonesStatus[zone].set13 = 0;
                    break;
                }
                setpointForcedLocally = true;
                if(ioWrite(events, false, 4, zone + ".setpoint.local", "protection"))
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", TEXT[language][6]);
                break;
            case 11: // *-1 stagione
            case 12: // *-2 stagione
            case 13: // *-3 stagione
                ioWrite(events, false, 4, zone + ".setpoint.local", "-" + (tempZonesStatus[zone].set13 - 10));
                break;
        }
        // The zone's own mode overrides the central unit's season: 0 means summer and 1 winter,
        // while 102 and 202 also force protection.
        switch(tempZonesStatus[zone].mode) { // modalità stagione
            case 0: // estate
                mode = 1;
                break;
            case 1: // inverno
                mode = 0;
                break;
            case 102: // antigelo inverno
                mode = 0;
                setpointValidity = false;
                ioWrite(events, false, 4, zone + ".setpoint.mode", "protection");
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                break;
            case 202: // antigelo estate
                mode = 1;
                setpointValidity = false;
                ioWrite(events, false, 4, zone + ".setpoint.mode", "protection");
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                break;
        }
        // The central unit's mode for this zone applies only if the zone's own mode did not
        // already make the setpoint invalid.
        if(setpointValidity) switch(tempZonesStatus[zone].cumode) { // Priorita 2
            case 102: // grandezza inv. antigelo
                setpointValidity = false;
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "protection")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 103: // grandezza inv. spostato
                setpointValidity = false;
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 110: // grandezza inv. manuale
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "man")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][5]);
                }
                break;
            case 111: // grandezza inv. automatico
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "auto")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][4]);
                }
                break;
            case 202: // grandezza est. antigelo
                setpointValidity = false;
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "protection")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 203: // grandezza est. spostato
                setpointValidity = false;
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 210: // grandezza est. manuale
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "man")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][5]);
                }
                break;
            case 211: // grandezza est. automatico
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "auto")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][4]);
                }
                break;
            case 302: // eventi stagione off antigelo
                setpointValidity = false;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 303: // eventi stagione off spostato
                setpointValidity = false;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
        }
        switch(mode) {
            case 0: // inverno
                if(ioWrite(events, false, 4, zone + ".mode", "winter")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode", "value", TEXT[language][3]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.summer", "visible", "false");
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.winter", "visible", "true");
                }
                break;
            case 1: // estate
                if(ioWrite(events, false, 4, zone + ".mode", "summer")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode", "value", TEXT[language][2]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.summer", "visible", "true");
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.winter", "visible", "false");
                }
                break;
        }
        if(setpointValidity) {
            // Without both a base setpoint and a local code nothing more is shown. Otherwise the
            // stored setpoint adds the offset back in tenths, so set14 210 with code 1 stores 220
            // and shows 21.0+1 &deg;C.
            if(tempZonesStatus[zone].set14 == -1 || tempZonesStatus[zone].set13 == -1) {
                return;
            }
            switch(tempZonesStatus[zone].set13) {
                case 0: // * stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + " &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14));
                    break;
                case 1: // *+1 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "+1 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 + 10));
                    break;
                case 2: // *+2 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "+2 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 + 20));
                    break;
                case 3: // *+3 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "+3 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 + 30));
                    break;
                case 11: // *-1 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "-1 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 - 10));
                    break;
                case 12: // *-2 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "-2 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 - 20));
                    break;
                case 13: // *-3 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "-3 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 - 30));
                    break;
                default:
                    return;
            }
            // The UI is written only when the text differs from what is already displayed.
            String displayedHumanSetpoint = SystemState.uiGet(serverName + ".temp." + zone + ".setpoint.temp", "value");
            if(!humanSetpoint.equals(displayedHumanSetpoint)) {
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", humanSetpoint);
            }
        } else {
            // A locally forced off or protection has already written its own text, so it is not
            // cleared.
            if(!setpointForcedLocally)
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
        }
    }

    /**
     * Reads the gateway clock to learn its time-zone field, then writes back the local date and
     * time with that field. The frame is *#13**#22*hh*mm*ss*<tz>*0<dow>*dd*MM*yyyy##, with Sunday
     * as day 0. It succeeds only if both the read and the write are acknowledged.
     */
    private boolean writeClock(OpenBufferedReader in, PrintWriter out) {
        StringBuffer sb = new StringBuffer("*#13**#22*");
        // Local time is taken before the read, so the time sent lags by however long the read
        // takes.
        Calendar cal = Calendar.getInstance();
        OpenParser frame;
        String timezone = null;
        try {
            out.print("*#13**22##");
            out.flush();
            while((frame = new OpenParser(in.readOpenFrame())).isData()) {
                if(frame.getWho().equals("13")) {
                    String[] vals = frame.getVals();
                    if(vals != null && vals[0].equals("22")) {
                        timezone = vals[4];
                    }
                }
            }
            if(frame.getType() == 1 && timezone != null) {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                // Calendar counts Sunday as 1, so subtracting one gives 0 for Sunday through 6 for
                // Saturday.
                int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);
                if(hour < 10) sb.append('0');
                sb.append(hour);
                sb.append('*');
                if(minute < 10) sb.append('0');
                sb.append(minute);
                sb.append('*');
                if(second < 10) sb.append('0');
                sb.append(second);
                sb.append('*');
                sb.append(timezone);
                sb.append("*0");
                sb.append(dow);
                sb.append('*');
                if(day < 10) sb.append('0');
                sb.append(day);
                sb.append('*');
                if(month < 10) sb.append('0');
                sb.append(month);
                sb.append('*');
                sb.append(year);
                sb.append("##");
                out.print(sb.toString());
                out.flush();
                do {
                    frame = new OpenParser(in.readOpenFrame());
                } while (frame.isData());
                if (frame.getType() == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Decodes the digit encoding used in HMAC frames. Each group of four decimal digits holds two
     * nibble values, so 1015 gives 10 and 15, which is byte 0xAF. A non-digit, or a length not
     * divisible by 4, makes it return null.
     */
    private byte[] decodeHexOpenString(String data) {
        try {
            byte[] ba = new byte[data.length() / 4];
            int h, l;
            for(int i = 0;i < data.length();i += 4) {
                h = Integer.parseInt(data.substring(i, i + 2));
                l = Integer.parseInt(data.substring(i + 2, i + 4));
                ba[i / 4] = (byte)(h * 16 + l);
            }
            return ba;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * The inverse of decodeHexOpenString. Each byte becomes two uppercase hex digits, and each
     * digit is written as two decimal characters, 0..9 as 00..09 and A..F as 10..15. So 0xAF gives
     * 1015 and 0x05 gives 0005.
     */
    private String encodeHexOpenString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        try {
            for(int i = 0;i < data.length;i++) {
                String b = Integer.toHexString(data[i] & 0xff).toUpperCase();
                if(b.length() == 1) b = "0" + b;
                for(int j = 0;j < 2;j++) {
                    char c = b.charAt(j);
                    if(Character.isDigit(c)) {
                        sb.append('0');
                        sb.append(c);
                    } else {
                        sb.append(Integer.toString(c - 'A' + 10));
                    }
                }
            }
            return sb.toString();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Schedules an actuator refresh of the zone 15 s from now, which the monitor's housekeeping
     * later queues. A repeated change pushes the time back, so only the last change counts. An
     * unconfigured zone throws here.
     */
    private void tempZonesRefresh(int zone) {
        tempZonesStatus[zone].refreshtime = System.currentTimeMillis() + 15000;
    }

    /**
     * Writes 0 to every recorded alarm whose published value is 1. The keys stay in the set, so
     * later resets visit them again.
     */
    void securityAlarmsReset(boolean events) {
        Iterator<String> i = securityAlarms.iterator();
        while(i.hasNext()) {
            String key = i.next();
            String value = SystemState.ioGet(serverName + ".security." + key);
            if("1".equals(value)) {
                ioWrite(events, false, 5, key, "0");
            }
        }
    }

    /**
     * Shows zones 1..8 as one string: the number if active, '-' otherwise. For example, 1-3-----
     * means zones 1 and 3 are active.
     */
    void securityZonesModeUI() {
        StringBuffer sb = new StringBuffer();
        for(int z = 1;z <= 8;z++) {
            String v = SystemState.ioGet(serverName + ".security.zone." + z + ".active");
            if("1".equals(v)) {
                sb.append(z);
            } else {
                sb.append('-');
            }
        }
        SystemState.uiSet(serverName + ".security.zones", "value", sb.toString());
    }

    /**
     * Adds a line to the security log and to a 20-entry UI log, newest at position 1, prefixed
     * with day, month and time. Nothing is logged until online is set, which happens after the
     * startup status pull.
     */
    void securityLog(String message) {
        DateFormat displayDateFormat = new SimpleDateFormat("dd/MM HH:mm");
        if(!online) return;
        raldabex.securityLog(serverName + " - " + message);
        // Shifts from the bottom up, so each entry moves down one slot before its old slot is
        // overwritten; entry 20 drops off.
        for(int i = 20;i >= 2;i--) {
            try {
                SystemState.uiSet(serverName + ".security.log." + i, "value", SystemState.uiGet(serverName + ".security.log." + (i - 1), "value"));
            } catch(Exception e) {
            }
        }
        SystemState.uiSet(serverName + ".security.log.1", "value", displayDateFormat.format(System.currentTimeMillis()).toUpperCase() + " " + message);
    }

    /**
     * Returns a display name for a security key such as zone.3. It uses the name from myhome.ini
     * under <server>.security.<key>.name, reloading the file whenever its modification time
     * changes. Otherwise it builds a translated type word plus number, such as ZONE 3 in English.
     * The result is always uppercased.
     */
    String securityNames(String key) {
        try {
            File f = new File("myhome.ini");
            long t = f.lastModified();
            // lastModified returns 0 for a missing file, so no reload is tried and names loaded
            // earlier remain in use.
            if (t != 0 && t != myHomeFileLastModified) {
                myHomeFileProperties.clear();
                FileInputStream fis = new FileInputStream(f);
                myHomeFileProperties.load(fis);
                fis.close();
                myHomeFileLastModified = t;
            }
            String name = myHomeFileProperties.getProperty(serverName + ".security." + key +".name");
            if (name != null) {
                return name.toUpperCase();
            }
        } catch (Exception e) {
        }
        String[] sa = key.split("\\.");
        StringBuffer sb = new StringBuffer();
        if (sa[0].equals("zone")) {
            sb.append(TEXT[language][31]);
            sb.append(' ');
            sb.append(sa[1]);
        } else if (sa[0].equals("aux")) {
            sb.append(TEXT[language][32]);
            sb.append(' ');
            sb.append(sa[1]);
        } else if (sa[0].equals("sensor")) {
            sb.append(TEXT[language][33]);
            sb.append(' ');
            sb.append(sa[1]);
        } else {
            sb.append(sa[0]);
            sb.append(' ');
            sb.append(sa[1]);
        }
        return sb.toString().toUpperCase();
    }

}
