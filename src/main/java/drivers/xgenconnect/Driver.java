/*
 * Connects to an alarm panel over HTTP and mirrors its areas, zones, names and event log into io
 * points, UI elements and a persisted HTML log. init checks the config, logs in, reads all
 * statuses and restores the saved log. Each loop pass refreshes names every 100 passes, polls
 * statuses and new event records, and sleeps. user turns UI clicks into command calls, which build
 * area-mask, zone, camera or scene requests and retry them. The firstloop and startupevents flags
 * decide whether io writes raise events, and the sessions list lets every status refresh reach
 * each UI session that has clicked.
 */
package drivers.xgenconnect;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase {
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	public static final int DEFAULTPOLLINTERVAL = 1000;
	public static final int DEFAULTLOGSIZE = 300;
	public static final int DEFAULTMAXAREAS = 8;
	/**
	 * Static and set by init to the driver name plus a dot; it prefixes every UI id passed to
	 * userBase.
	 */
	public static String UIPREFIX;
	public boolean startupevents = false;
	public boolean firstloop = true;
	private boolean gui = true;
	public String name;
	public String host;
	public String username;
	public String password;
	public int pollinterval = DEFAULTPOLLINTERVAL;
	private Thread currentThread;
	private String urlCredentials;
	/**
	 * Counts loop passes. Names are fetched only when it reads 0 and it is reset at 100, so names
	 * are refreshed once every 100 passes.
	 */
	private int generalInfoCounter = 0;
	private int logSize = DEFAULTLOGSIZE;
	private int maxAreas = DEFAULTMAXAREAS;
	/**
	 * HTML log entries, newest first and at most logSize long, saved serialized under logsVar so
	 * they survive restarts.
	 */
	private Vector<String> logs;
	private String logsVar;
	private String lastLogVar;
	/**
	 * Time at which log0 was last filled; 0 means there is nothing on screen to clear.
	 */
	private long lastLogTs = 0;
	/**
	 * Newest panel event already logged. readRecordLog stops paging when it meets this event's
	 * index.
	 */
	private Log mostRecentLog;
	/**
	 * Events gathered in one readRecordLog pass, newest first until writeLogs reverses them.
	 */
	private ArrayList<Log> templogs = new ArrayList<Log>();
	/**
	 * UI sessions that have called user(); each status refresh updates the zone labels of every
	 * session listed here.
	 */
	private ArrayList<String> sessions = new ArrayList<String>();
	private int sessionIndex = 0;
	
	/**
	 * Position k names the state carried by byte k of the panel's area status string; entries
	 * marked RESERVED are skipped when decoding.
	 */
	private final String[] areaStates = {
			"armed.ready", "RESERVED", "armed.partial", "armed.away", "delay.1.exit", "delay.2.exit", "delay.entry", "RESERVED",
			"alarm.fire", "alarm.panic", "alarm.burg", "alarm.medic", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED",
			"RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED",
			"nightmode", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "RESERVED", "zones.bypassed", "zones.trouble",
			"zones.tamper", "zones.lowbattery", "zones.lost", "RESERVED", "RESERVED", "RESERVED"
	};
	
	/**
	 * Position i names the state carried by element i of the panel's zones array; entries marked
	 * RESERVED are skipped.
	 */
	private final String[] zoneStates = {
			"open", "tamper", "trouble", "bypass", "inhibited", "alarm", "lowbatt", "supervision", "RESERVED",
			"chime", "RESERVED", "alarm.mem", "RESERVED", "activity.fail", "RESERVED", "RESERVED", "RESERVED", "RESERVED",
			"RESERVED", "RESERVED", "RESERVED"
	};
	
	// Web Objects array
	public static final String[] WEBOBJECTS = { "xgenconnect" };
	
	/**
	 * Reads the config, logs in and loads the first statuses and the saved log. It returns false
	 * on a failed login, and on any exception it logs the error, runs end() and returns false.
	 */
	public boolean init(String name, HashMap<String, String> config) {
		try {
			super.init(name);
			this.name = name;
			UIPREFIX = name + ".";
			
			// Set config parameters
			try {
				// Resolving the name checks the host; an unknown host or a port that is not a
				// number ends init through the outer catch.
				InetAddress inet = InetAddress.getByName(config.get("host"));
				int port = Integer.parseInt(config.get("port"));
				host = inet.getHostName() + ":" + port;
			} catch (Exception e) { throw new Exception(name + ": ioServersOption format error [" + name + "] - host ignored"); }
			
			username = config.get("user");
			if(username == null) { messageLog(name + ": username ignored"); }
			password = config.get("password");
			if(password == null) { messageLog(name + ": password ignored" ); }
			
			try {
				int max = Integer.parseInt(config.get("maxareas"));
				// Values outside 1..16 keep the default of 8 areas.
				if(max >= 1 && max <= 16) { maxAreas = max; }
			} catch (Exception e) { messageLog(name + ": maxareas ignored"); }
			
			// Form body holding the credentials; it is sent with every request below.
			urlCredentials = "lgname=" + username + "&lgpin=" + password;
			
			startupevents = Boolean.parseBoolean(config.get("startupevents"));
			
			// gui changes only when the key is present and stays true otherwise.
			if(config.containsKey("gui")) {
				gui = Boolean.parseBoolean(config.get("gui"));
			}
			
			try {
				int timer = Integer.parseInt(config.get("pollinterval"));
				// Only 100..30000 ms is accepted; any other value keeps the 1000 ms default.
				if(timer >= 100 && timer <= 30000)
					pollinterval = timer;
			} catch (Exception e) { messageLog(name + ": pollinterval ignored"); }
			
			try {
				int n = Integer.parseInt(config.get("logsize"));
				if(n <= 400) { logSize = n; }
			} catch (Exception e) { messageLog(name + ": logsize ignored"); }
			
			// Login to xgen panel
			String resp = urlPost("http://" + host + "/user/api/login.cgi", "application/x-www-form-urlencoded", urlCredentials, null, null);
			// A reply begins with "200" plus one separator character, so substring(4) leaves the
			// body. Statuses read here are written while firstloop is still true.
			if(resp != null && resp.startsWith("200")) {
				readAllStatuses(resp.substring(4));
				loadLogs();
			} else {
				return false;
			}
			
			messageLog(name + " - driver started | username: " + username + " | password: ***** | startupevents: " + startupevents + " | pollinterval: " + pollinterval);
			
			return true;
		} catch(Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage() + " - " + name);
			// end() calls securityLog, which adds to logs, so the vector must exist even when init
			// failed before loadLogs.
			if(logs == null) { loadLogs(); }
			this.end();
		}
		
		return false;
	}
	
	public boolean loop() {
		// Stored so that command() can interrupt this polling thread after a successful request.
		currentThread = Thread.currentThread();
		
		// Post-increment: a pass that sees 0 fetches names and leaves 1, and passes that see 1..99
		// skip it; the counter advances even when the pass later fails.
		if(generalInfoCounter >= 100) { generalInfoCounter = 0; }
		
		try {
			
			// Get all names
			if(generalInfoCounter++ == 0) {
				String resp = urlPost("http://" + host + "/user/api/x_names.cgi", "application/x-www-form-urlencoded", urlCredentials, username, password);
				if(resp == null) {
					throw new Exception(name + " - error in HTTP POST request - get all names");
				} else if(resp.startsWith("200")) {
					readAllNames(resp.substring(4));
					sleep(100);
				} else {
					throw new Exception(name + " - " +  resp.substring(4));
				}
				
				// Get all zone names
				resp = urlPost("http://" + host + "/user/api/s_names.cgi", "application/x-www-form-urlencoded", urlCredentials, username, password);
				if(resp == null) {
					throw new Exception(name + " - error in HTTP POST request - get zone names");
				} else if(resp.startsWith("200")) {
					readZoneNames(resp.substring(4));
					sleep(100);
				} else {
					throw new Exception(name + " - " +  resp.substring(4));
				}
			}
			
			// Get all statuses
			String resp = urlPost("http://" + host + "/user/api/allstat.json", "application/x-www-form-urlencoded", urlCredentials, username, password);
			if(resp == null) {
				throw new Exception(name + " - error in HTTP POST request - get general status");
			} else if(resp.startsWith("200")) {
				readAllStatuses(resp.substring(4));
				sleep(100);
			} else {
				throw new Exception(name + " - " +  resp.substring(4));
			}
			
			// Read the record logs
			readRecordLog();
			
			// First loop stuff here
			if(firstloop) {
				// Cleared before the online write so that write goes through the event-raising
				// path of ioWrite.
				firstloop = false;
				this.ioWrite("connection", "online");
				securityLog("RALDABEX ONLINE");
				userBase.uiSet(UIPREFIX + "connection.online", "visible", "false");
				userBase.uiSet(UIPREFIX + "connection.panel", "visible", "false");
			}
			
			// If there is a temporary log on screen, clear it after 5 seconds
			if(lastLogTs != 0 && System.currentTimeMillis() > lastLogTs + 5000) {
				uiSet("log0", "value", "");
				lastLogTs = 0;
			}
			
			sleep(pollinterval);
			
			return true;
		} catch (Exception e) {
			// Any failure in the pass lands here: it waits 1 s and returns false, and the next
			// call starts a fresh pass.
			if(isVerboseLog()) { errorLog(name + ": Loop failed - " + e.getMessage()); }
			sleep(1000);
		}
		
		return false;
	}
	
	public boolean end() {
		String conn = userBase.ioGet(name + ".connection");
		// Writes and logs offline only on a change, so repeated calls add no duplicate
		// security-log entries.
		if(conn == null || !conn.equals("offline")) {
			this.ioWrite("connection", "offline");
			securityLog("RALDABEX OFFLINE");
			userBase.uiSet(UIPREFIX + "connection.online", "visible", "true");
			userBase.uiSet(UIPREFIX + "connection.panel", "visible", "true");
		}
		
		return true;
	}
	
	/**
	 * Handles UI clicks for one session. Handled ids return "!" and all other ids return "".
	 */
	public String user(String session, String user, String id, HashMap<String,String> fields) {
		addSession(session);
		
		if(id.startsWith("areas.list")) {
			// An id such as "areas.list.3" yields "3", which is kept as this session's selected
			// area.
			String num = id.split("\\.")[2];
			userBase.uiSet(session, UIPREFIX + "area.internal", num);
			userBase.uiSet(session, UIPREFIX + "area.sel.name", "value", "Area " + num);
			userBase.uiSet(session, UIPREFIX + "area.sel.cont", "visible", "true");
			return "!";
		} 
		else if(id.equals("area.sel.close")) {
			userBase.uiSet(session, UIPREFIX + "area.sel.cont", "visible", "false");
			return "!";
		} 
		else if(id.equals("subarea.armed.partial")) {
			String area = userBase.uiGet(session, UIPREFIX + "area.internal");
			// Areas 1..8 go to bank 0 and areas from 9 upward to bank 1; for example, area 10
			// armed partially sends command("area.1.10", "1").
			int bank = ((Integer.parseInt(area) < 9) ? 0 : 1);
			this.command("area." + bank + "." + area, "1");
			return "!";
		} 
		else if(id.equals("subarea.armed.away")) {
			String area = userBase.uiGet(session, UIPREFIX + "area.internal");
			int bank = ((Integer.parseInt(area) < 9) ? 0 : 1);
			this.command("area." + bank + "." + area, "2");
			return "!";
		} 
		else if(id.equals("subarea.armed.0")) {
			String area = userBase.uiGet(session, UIPREFIX + "area.internal");
			int bank = ((Integer.parseInt(area) < 9) ? 0 : 1);
			this.command("area." + bank + "." + area, "0");
			return "!";
		}
		// Zone user functions
		else if(id.startsWith("zones.list")) {
			String num = id.split("\\.")[2];
			userBase.uiSet(session, UIPREFIX + "zone.internal", num);
			userBase.uiSet(session, UIPREFIX + "zone.sel.name", "value", "Zone " + num);
			userBase.uiSet(session, UIPREFIX + "zone.sel.cont", "visible", "true");
			// Refreshes the area labels and this session's zone labels now, without waiting for
			// the next poll.
			updateAreaUIStatus();
			updateZoneUIStatuses(session);

			return "!";
		} 
		else if(id.equals("zone.sel.close")) {
			userBase.uiSet(session, UIPREFIX + "zone.sel.cont", "visible", "false");
			return "!";
		} 
		else if(id.equals("zone.sel.bypass")) {
			String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
			// "zone.N.5" with value 1 bypasses the zone and with value 0 removes the bypass; code
			// 6 does the same for chime below.
			this.command("zone." + zone + ".5", "1");
			return "!";
		} 
		else if(id.equals("zone.sel.unbypass")) {
			String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
			this.command("zone." + zone + ".5", "0");
			return "!";
		} 
		else if(id.equals("zone.sel.chime")) {
			String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
			this.command("zone." + zone + ".6", "1");
			return "!";
		} 
		else if(id.equals("zone.sel.nochime")) {
			String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
			this.command("zone." + zone + ".6", "0");
			return "!";
		}
		else if(id.equals("areas.armed.partial")) {
			// Both banks are sent; command() quietly drops the bank 1 request when maxAreas is
			// below 9.
			this.command("area.0.all", "1");
			this.command("area.1.all", "1");
			return "!";
		}
		else if(id.equals("areas.armed.away")) {
			this.command("area.0.all", "2");
			this.command("area.1.all", "2");
			return "!";
		}
		else if(id.equals("areas.armed.0")) {
			this.command("area.0.all", "0");
			this.command("area.1.all", "0");
			return "!";
		}

		return "";
	}

	/**
	 * Builds a panel request from a dotted name and a value, then posts it. Parse errors and
	 * out-of-range areas end the call with an error log entry or no request at all.
	 */
	public void command(String name, String value) {
		String resp = null;
		String url = null;
		String command = null;
		
		try {
			String[] fields = name.split("\\.");
			
			if(fields[0].equals("area")) {
				int areaBank = Integer.parseInt(fields[1]);
				
				// Don't allow bank 1 command when maxAreas < 9
				if(areaBank == 1 && maxAreas < 9) { return; }
				
				int areaMask = 0;
				
				// "all" selects every configured area in the bank through calculateTotalAreaMask.
				if(fields[2].equals("all")) // All areas
					areaMask = calculateTotalAreaMask(areaBank);
				else {
					int exp = Integer.parseInt(fields[2]);
					
					// Don't allow if greater than maxAreas
					if(exp > maxAreas) { return; }
					
					if(areaBank == 1) { exp = exp - 8; }
					// One bit per area within its bank: area 3 in bank 0 gives 2^2 = 4, and area
					// 10 in bank 1 gives exp 2 and mask 2.
					areaMask = (int) Math.pow(2, exp-1);
				}
				
				url = "http://" + host + "/user/keyfunction.cgi";
				command = urlCredentials + "&start=" + areaBank + "&mask=" + areaMask + "&fnum=" + value;
			} 
			else if(fields[0].equals("zone")) {
				// For example, "zone.12.5" with value "1" posts zone=11&cmd=5&opt=1.
				int zoneTmp = Integer.parseInt(fields[1]) - 1; // panel api indexes zones starting at 0
				String zone = String.valueOf(zoneTmp);
				String cmd = fields[2];
				url = "http://" + host + "/user/zonefunction.cgi";
				command = urlCredentials + "&zone=" + zone + "&cmd=" + cmd + "&opt=" + value;
			}
			else if(fields[0].equals("camera") && fields[1].equals("trigger")) {
				url = "http://" + host + "/user/api/video.cgi";
				command = urlCredentials + "&num=" + value;
			}
			else if(fields[0].equals("scene") && fields[1].equals("trigger")) {
				url = "http://" + host + "/user/api/scene.cgi";
				command = urlCredentials + "&num=" + value;
			}
			
			// Up to five attempts 100 ms apart; every failed attempt is logged, and the loop stops
			// at the first reply starting with "200".
			for(int i = 0; i < 5; i++) {
				// Send command
				resp = urlPost(url, "application/x-www-form-urlencoded", command, username, password);
				if(resp != null && resp.startsWith("200")) {
					// Wrapped because currentThread stays null until loop() has run once.
					try { currentThread.interrupt(); } catch (Exception e) {}
					break;
				}
				errorLog(this.name + " - error in HTTP POST request - " + url);
				sleep(100);
			}
		} catch (Exception e) {
			errorLog(this.name + " - command error - " + name + ": " +  value + " - " + e.getMessage());
		}
	}
	
	// Writes without events during the first loop unless startupevents is set
	@Override
	protected void ioWrite(String name, String value) {
		if(this.firstloop && !this.startupevents) {
			super.ioWriteNoEvents(name, value);
		} else {
			super.ioWrite(name, value);
		}
	}
	
	@Override
	protected void ioWriteForced(String name, String value) {
		super.ioWriteForced(name, value);
	}
	
	
	
	/**
	 * Parses the status JSON: area and zone hex strings become one io point per bit, and the
	 * system array becomes one text point. It then refreshes the area UI and each known session's
	 * zone UI. Format errors are rethrown with context.
	 */
	private void readAllStatuses(String rawMsg) throws Exception {
		JSONObject json = new JSONObject(rawMsg);
		
		if(json.has("error")) { decodeError200(json.getJSONObject("error")); }
		
		try {
			JSONArray areas = json.getJSONArray("areas");
			String areastates = areas.getString(0);
			// Every two hex characters form one byte; byte k carries areaStates[k] for areas 1..8,
			// starting from bit 0.
			for(int i = 0; i < areastates.length(); i = i+2) {
				char mostHex = areastates.charAt(i);
				char lessHex = areastates.charAt(i+1);
				if(!areaStates[i/2].equals("RESERVED")) {
					decodeAreaZoneState(true, mostHex, lessHex, 0, areaStates[i/2]);
				}
			}
			
			JSONArray zones = json.getJSONArray("zones");
			int maxLen;
			// Takes the smaller of the two lengths, so zone arrays longer than zoneStates are cut
			// short.
			if(zoneStates.length < zones.length()) { maxLen = zoneStates.length; } else { maxLen = zones.length(); }
			for(int i = 0; i < maxLen; i++) {
				String zoneState = zones.getString(i);
				// Byte j/2 of a zone string covers zones (j/2)*8+1 to (j/2)*8+8; for example j=4
				// covers zones 17..24.
				for(int j = 0; j < zoneState.length(); j = j+2) {
					char mostHex = zoneState.charAt(j);
					char lessHex = zoneState.charAt(j+1);
					if(!zoneStates[i].equals("RESERVED")) {
						decodeAreaZoneState(false, mostHex, lessHex, (j/2)*8, zoneStates[i]);
					}
				}
			}
			
			if(json.has("system")) {
				JSONArray system = json.getJSONArray("system");
				String s = "";
				for(int i = 0; i < system.length(); i++) {
					s += "," + replaceSpecialChars(system.getString(i));
				}
				// Drops the leading comma, so ["a","b"] gives ",a,b" and then "a,b"; an empty
				// array gives "".
				s = (s.length() == 0) ? "" : s.substring(1);
				ioWrite("system.status", s);
			}
		} catch(Exception e) {
			throw new Exception("JSON response format error - query all status - " + e.getMessage());
		}
		
		updateAreaUIStatus();
        // Refresh the zone status in every known session
        for (String session : sessions){
            updateZoneUIStatuses(session);
        }
	}
	
	
	/**
	 * Codes 0..4 throw their messages; any other code returns, and parsing goes on.
	 */
	private void decodeError200(JSONObject json) throws Exception {
		int code = json.getInt("code");
		switch(code) {
		case 0: throw new Exception("User permission denied");
		case 1: throw new Exception("Check username and PIN are correct");
		case 2: throw new Exception("Session timed out or logged in from another location");
		case 3: throw new Exception("Maximum of four users are already logged in");
		case 4: throw new Exception("Too many username or PIN failures, try again later");
		}
	}
	
	
	/**
	 * Splits one hex byte into eight flags and writes each as prefix, index and state. For 0x53:
	 * "0101" + "0011" reversed is "11001010", so indexes start+1, +2, +5 and +7 get 1 and the rest
	 * get 0.
	 */
	private void decodeAreaZoneState(boolean area, char mostHex, char lessHex, int startIndex, String state) {
		int mostValue = Integer.parseInt(String.valueOf(mostHex), 16);
		int lessValue = Integer.parseInt(String.valueOf(lessHex), 16);
		
		String mBin = Integer.toBinaryString(mostValue);
		String lBin = Integer.toBinaryString(lessValue);
		
		mBin = bitConvert(mBin);
		lBin = bitConvert(lBin);
		
		StringBuilder s = new StringBuilder(mBin+lBin).reverse();
		
		String prefix = (area) ? "a" : "z";
		
		for(int i = 0; i < s.length(); i++) {
			String val = (s.charAt(i) == '1') ? "1" : "0";
			// Area bits above maxAreas are not written; zone bits are always written.
			if(!area || startIndex+i+1 <= maxAreas)
				ioWrite(prefix + (startIndex+i+1) + "." + state, val);
			// Only zone flags drive element visibility, and only when gui is on.
			if(!area && gui)
				uiSet(prefix + (startIndex+i+1) + "." + state, "visible", (val.equals("1")) ? "true" : "false");
		}
	}
	
	
	/**
	 * Left-pads a binary string to four digits: "0" becomes "0000" and "101" becomes "0101".
	 */
	private String bitConvert(String s) {
		switch(s.length()) {
		case 1: return "000"+s;
		case 2: return "00"+s;
		case 3: return "0"+s;
		}
		return s;
	}
	
	
	/**
	 * Writes 1-based names for areas (capped at maxAreas), sensors and scenes, for whichever keys
	 * the reply has.
	 */
	private void readAllNames(String rawMsg) throws Exception {
		JSONObject json = new JSONObject(rawMsg);
		
		if(json.has("error")) { decodeError200(json.getJSONObject("error")); }
		
		try {
			if(json.has("areas")) {
				JSONArray areaNames = json.getJSONArray("areas");
				for(int i = 0; i < areaNames.length() && i < maxAreas; i++) {
					ioWrite("a" + (i+1) + ".name", replaceSpecialChars(areaNames.getString(i)));
				}
			}
			
			if(json.has("sensors")) {
				JSONArray sensorNames = json.getJSONArray("sensors");
				for(int i = 0; i < sensorNames.length(); i++) {
					ioWrite("sensor." + (i+1) + ".name", replaceSpecialChars(sensorNames.getString(i)));
				}
			}
			
			if(json.has("scenes")) {
				JSONArray sceneNames = json.getJSONArray("scenes");
				for(int i = 0; i < sceneNames.length(); i++) {
					ioWrite("scene." + (i+1) + ".name", replaceSpecialChars(sceneNames.getString(i)));
				}
			}
		} catch(Exception e) {
			throw new Exception("JSON response format error - query all names - " + e.getMessage());
		}
	}
	
	
	/**
	 * Writes each zone name and fills the zones list; three names give values "1,2,3" and labels
	 * "Zone 1,Zone 2,Zone 3".
	 */
	private void readZoneNames(String rawMsg) throws Exception {
		JSONObject json = new JSONObject(rawMsg);
		
		if(json.has("error")) { decodeError200(json.getJSONObject("error")); }
		
		try {
			if(json.has("s_names")) {
				JSONArray zoneNames = json.getJSONArray("s_names");
				
				StringBuilder values = new StringBuilder();
				StringBuilder labels = new StringBuilder();
				for(int i = 0; i < zoneNames.length(); i++) {
					ioWrite("z" + (i+1) + ".name", replaceSpecialChars(zoneNames.getString(i)));
					values.append("," + (i+1));
					labels.append(",Zone " + (i+1));
				}
				// Guards substring(1) when the array is empty.
				if(values.length() > 0) {
					userBase.uiSet(UIPREFIX + "zones.list", "values", values.substring(1));
					userBase.uiSet(UIPREFIX + "zones.list", "labels", labels.substring(1));
				}
			}
		} catch(Exception e) {
			throw new Exception("JSON response format error - query zone names - " + e.getMessage());
		}
	}
	
	
	/**
	 * Restores the log vector from its Base64 serialized variable; any failure leaves an empty
	 * vector sized to logSize. It also restores the index of the last event read.
	 */
	private void loadLogs() {
		logsVar = "__RALDABEX__XGEN_" + name + ".log!";
		lastLogVar = "__RALDABEX__XGEN_last_log!";
		ObjectInputStream ois = null;
		try {
			String s = userBase.varGet(logsVar);
			if (s == null) { logs = new Vector<String>(logSize); }
			byte[] data = Base64.decodeBase64(s);
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			logs = (Vector<String>) ois.readObject();
		} catch (Exception e) {
			logs = new Vector<String>(logSize);
		} finally {
			try { ois.close(); } catch (Exception e) {}
		}
		
		// Restore the index of the most recent log already read
		String lastIndex = userBase.varGet(lastLogVar);
		if (lastIndex != null) {
			// Only the index matters here, since readRecordLog compares events by getIndex.
			mostRecentLog = new Log("", 0L, Integer.parseInt(lastIndex));
		}
	}
	
	
	/**
	 * Sends the event to the system security log, adds it as the newest HTML entry, trims the list
	 * to logSize, republishes the whole list and the temporary log0 text, and saves the list.
	 */
	void securityLog(String event) {
		String message = event;
		raldabex.securityLog(name + " - " + message);
		
		// Write new log to gui
		String htmlMessage = escapeHtml(message);
		String guiEntry = "<div style=\"font-size:17px\">" + htmlMessage + "</div>";
		// Inserted at index 0 so the list stays newest first; the trim that follows removes
		// entries from the old end.
		logs.add(0, guiEntry);
		
		// Remove log entries that are too old
		while (logs.size() > logSize) { logs.remove(logSize); }
		
		// Build the log list for the GUI
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < logs.size(); i++) {
			guiEntry = logs.get(i);
			text.append("<div style=\"padding:3px\">" + guiEntry + "</div>");
		}
		
		uiSet("log", "value", text.toString());
		
		// Set the latest log as temporary
		uiSet("log0", "value", htmlMessage);
		lastLogTs = System.currentTimeMillis();
		
		saveLogs();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; null
	 * becomes "".
	 */
	private static String escapeHtml(String s) {
		if (s == null) { return ""; }
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Serializes the log vector and stores it Base64-encoded under logsVar; errors are ignored, so
	 * a failed save only loses persistence.
	 */
	private void saveLogs() {
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		try {
			out = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(out);
			oos.writeObject(logs);
			userBase.varSet(logsVar, new String(Base64.encodeBase64(out.toByteArray())));
		} catch (Exception e) { } 
		finally {
			try { out.close(); } catch (Exception e) {}
			try { oos.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Pages back through the panel's event list 10 at a time until it meets mostRecentLog or has
	 * covered 300 events. It collects the new events and hands them to writeLogs. The code treats
	 * the first event of the first page as the newest.
	 */
	private void readRecordLog() throws Exception {
		int lastLogIndex = 0;
		int increment = 0;
		int step = 10;
		Log firstLog = null;
		boolean stop = false;
		String startIndex = "";
		templogs.clear();
		
		// With step 10 the 300 bound allows at most 30 requests; when no event has been read
		// before, that is the whole backlog taken.
		while(!stop && increment < 300) {
			String httpResp = urlPost("http://" + host + "/user/api/events.cgi", "application/x-www-form-urlencoded", urlCredentials+"&count="+step+startIndex, username, password);
			if(httpResp != null && httpResp.startsWith("200")) {
				try {
					JSONObject json = new JSONObject(httpResp.substring(4));
					
					lastLogIndex = json.getInt("last");
					JSONArray events = json.getJSONArray("events");
					for(int i = 0; i < events.length(); i++) {
						JSONObject event = events.getJSONObject(i);
						int index = event.getInt("id");
						String msg = replaceSpecialChars(event.getString("text"));
						long time = event.getLong("time");
						Log log = new Log(msg, time, index);
						// Meeting the known event ends both loops; this event and older ones are
						// already logged.
						if(mostRecentLog != null && mostRecentLog.getIndex() == index) {
							stop = true;
							break;
						} else {
							// Remembers the first event of the first page as the new most recent
							// one.
							if(increment == 0 && i == 0) { firstLog = log; }
							templogs.add(log);
						}
					}
				} catch (Exception e) {
					// A malformed page is logged only in verbose mode, and paging moves on to the
					// next page.
					if(isVerboseLog()) { errorLog(name + " - error reading JSON response in record logs - " + e.getMessage()); }
				}
			} else if(httpResp == null) {
				throw new Exception(name + " - error in HTTP POST request - query events log");
			} else {
				throw new Exception(name + " - " +  httpResp.substring(4));
			}
			
			sleep(100);
			increment += step;
			// The first request has no start; after that start is last minus events covered, for
			// example last=500 gives start=490, then 480.
			startIndex = "&start=" + (lastLogIndex - increment);
		}
		
		// Left unchanged when no new events arrived, so the stored index stays valid.
		if(firstLog != null) { mostRecentLog = firstLog; }
		
		writeLogs();
	}
	
	private void writeLogs() {
		// Reversed to oldest first, because securityLog puts each entry at the top and the newest
		// must end up first.
		Collections.reverse(templogs);
		for(Log log : templogs) {
			// Events with empty text are not logged.
			if(!log.getMessage().isEmpty()) {
				securityLog(log.getMessage());
			}
		}
		if(mostRecentLog != null) {
			// Saves the index so loadLogs can resume after a restart without logging events twice.
			userBase.varSet(lastLogVar, ""+mostRecentLog.getIndex());
		}
	}
	
	
	/**
	 * URL-decodes panel text as UTF-8 and then replaces one character with another.
	 */
	private String replaceSpecialChars(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8").replaceAll("\u00c3", "\u00e0");
	}
	
	
	/**
	 * Ignores sessions already listed; a new one goes in at position sessionIndex, which counts
	 * 0..9 and then starts again at 0.
	 */
	private void addSession(String session) {
		if(sessions.contains(session)) { return; }
		else {
			if(sessionIndex >= 10) { sessionIndex = 0; }
			sessions.add(sessionIndex++, session);
		}
	}
	
	
	/**
	 * Sets the area tamper and alarm memory labels when any configured area reports them. It then
	 * rebuilds the areas list with a lock, partial-lock or unlock icon per area.
	 */
	private void updateAreaUIStatus() {
		boolean tamper = false;
		for(int i = 1; i <= maxAreas; i++) {
			String tmp = userBase.ioGet(name + ".a" + i + ".zones.tamper");
			if(tmp != null && tmp.equals("1")) {
				tamper = true;
				break;
			}
		}
		if(tamper) {
			userBase.uiSet(UIPREFIX + "area.tamper.mem.label.1", "visible", "true");
		} else {
			userBase.uiSet(UIPREFIX + "area.tamper.mem.label.1", "visible", "false");
		}
		
		boolean alarm = false;
		for(int i = 1; i <= maxAreas; i++) {
			String alarm1 = userBase.ioGet(name + ".a" + i + ".alarm.burg");
			String alarm2 = userBase.ioGet(name + ".a" + i + ".alarm.fire");
			String alarm3 = userBase.ioGet(name + ".a" + i + ".alarm.medic");
			String alarm4 = userBase.ioGet(name + ".a" + i + ".alarm.panic");
			if((alarm1 != null && alarm1.equals("1")) || (alarm2 != null && alarm2.equals("1")) || (alarm3 != null && alarm3.equals("1")) || (alarm4 != null && alarm4.equals("1"))) {
				alarm = true;
				break;
			}
		}
		if(alarm) {
			userBase.uiSet(UIPREFIX + "area.alarm.mem.label.1", "visible", "true");
		} else {
			userBase.uiSet(UIPREFIX + "area.alarm.mem.label.1", "visible", "false");
		}
		
		
		String areaVals = "";
		String areaLabs = "";
		for(int i = 1; i <= maxAreas; i++) {
			areaVals = areaVals + "," + i;
			String away = userBase.ioGet(name + ".a" + i + ".armed.away");
			String partial = userBase.ioGet(name + ".a" + i + ".armed.partial");
			if(away != null && away.equals("1")) {
				areaLabs = areaLabs + ",<img src=\"/blue/pic/inim/inim-lock.png\" width=\"25\" height=\"25\"> Area " + i;
			} else if(partial != null && partial.equals("1")) {
				areaLabs = areaLabs + ",<img src=\"/blue/pic/inim/inim-lockpart.png\" width=\"25\" height=\"25\"> Area " + i;
			} else if(partial != null && partial.equals("0") && away != null && away.equals("0")) {
				areaLabs = areaLabs + ",<img src=\"/blue/pic/inim/inim-unlock-tr.png\" width=\"25\" height=\"25\"> Area " + i;
			}
		}
		userBase.uiSet(UIPREFIX + "areas.list", "values", areaVals.substring(1));
		userBase.uiSet(UIPREFIX + "areas.list", "labels", areaLabs.substring(1));
	}


	/**
	 * Shows the open, alarm, tamper, bypass and chime labels for the zone selected in this
	 * session; it does nothing when no zone is selected.
	 */
	private void updateZoneUIStatuses(String session) {
		String num = userBase.uiGet(session, UIPREFIX + "zone.internal");
		if(num == null) { return; }
		
		String open = userBase.ioGet(name + ".z" + num + ".open");
		if(open != null && open.equals("1")) {
			userBase.uiSet(session, UIPREFIX + "zone.sel.open.label", "visible", "true");
		} else {
			userBase.uiSet(session, UIPREFIX + "zone.sel.open.label", "visible", "false");
		}
		
		String alarm = userBase.ioGet(name + ".z" + num + ".alarm");
		if(alarm != null && alarm.equals("1")) {
			userBase.uiSet(session, UIPREFIX + "zone.sel.alarm.label", "visible", "true");
		} else {
			userBase.uiSet(session, UIPREFIX + "zone.sel.alarm.label", "visible", "false");
		}
		String tamper = userBase.ioGet(name + ".z" + num + ".tamper");
		if(tamper != null && tamper.equals("1")) {
			userBase.uiSet(session, UIPREFIX + "zone.sel.tamper.label", "visible", "true");
		} else {
			userBase.uiSet(session, UIPREFIX + "zone.sel.tamper.label", "visible", "false");
		}
		
		String bypass = userBase.ioGet(name + ".z" + num + ".bypass");
		if(bypass != null && bypass.equals("1")) {
			userBase.uiSet(session, UIPREFIX + "zone.sel.bypassed.label", "visible", "true");
		} else {
			userBase.uiSet(session, UIPREFIX + "zone.sel.bypassed.label", "visible", "false");
		}
		
		String chime = userBase.ioGet(name + ".z" + num + ".chime");
		if(chime != null && chime.equals("1")) {
			userBase.uiSet(session, UIPREFIX + "zone.sel.chime.label", "visible", "true");
		} else {
			userBase.uiSet(session, UIPREFIX + "zone.sel.chime.label", "visible", "false");
		}
	}
	
	
	/**
	 * Mask with one bit per configured area in the bank: bank 0 with maxAreas 5 gives 31, and 8 or
	 * more gives 255; bank 1 with maxAreas 12 gives 15.
	 */
	private int calculateTotalAreaMask(int areaBank) {
		if(areaBank == 0) {
			switch(maxAreas) {
			case 1: return 1;
			case 2: return 3;
			case 3: return 7;
			case 4: return 15;
			case 5: return 31;
			case 6: return 63;
			case 7: return 127;
			default: return 255;
			}
		} else if(areaBank == 1) {
			switch(maxAreas) {
			case 9: return 1;
			case 10: return 3;
			case 11: return 7;
			case 12: return 15;
			case 13: return 31;
			case 14: return 63;
			case 15: return 127;
			case 16: return 255;
			}
		}
		
		// Reached for any bank other than 0 or 1, or for bank 1 when maxAreas is below 9.
		return 0;
	}
	

	
}
