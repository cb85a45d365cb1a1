package drivers.tlabq;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>TLABQ driver.</b>
 * <p>
 * This RALDABEX driver connects to a TLABQ alarm system, model Prento or Quadrio.
 * <p>
 * Attention: If TLAB devices are found that use diferent JSON formats 
 * compared to the ones in the code, this driver might be incompatible.
 * <p>
 *	<b>Start command line configuration:</b>
 *  <p>
 *  --host=  &lt;ip address&gt;
 *  <p>
 *  --port=  &lt;port&gt;
 *  <p>
 *  --user=  &lt;user&gt;
 *  <p>
 *  --password=  &lt;password&gt;
 *  <p>
 *  --gui= &lt;false | true&gt; (Enable or disable zone visibility updates in the web interface)
 *  <p>
 *  --startupevents= &lt;true | false&gt; (If true, events are generated for the values read at startup, otherwise they are written silently.)
 *  <p>
 *  --pollinterval= &lt;1000 to 30000&gt; (interval between polling rounds in milliseconds, default 1000)
 *  <p>
 *  --logsize= &lt;up to 400&gt; (number of log events to show)
 */
public class Driver extends driverBase {

	public final static int COMMANDSQUEUESIZE = 256;			// Size of the commands queue. 

	// Shut down the driver when RALDABEX goes from master to slave.
	public final static boolean SHUTDOWNWHENSLAVE = true;

	public final static int DEFAULTPOLLINTERVAL = 1000;	// Default timer between polling rounds, in milliseconds. Overridden by driver configuration.
	public final static int DEFAULTLOGSIZE = 400;

	private boolean startupevents;							// configuration startupevents - if disabled, startup events are not notified to connected clients.
	private boolean firstloop = true;						// True only at first loop. 
	private boolean gui = true;								// True = gui is updated automatically.
	private boolean quadrio;								// True if it's a quadrio device.
	private String name;									// ioServer name
	private String username;								// TLABQ user name
	private String password;								// TLABQ user password
	private String host;									// TLABQ ip address
	private int pollinterval = DEFAULTPOLLINTERVAL;			// interval between reads (after each loop)
	private int logSize = DEFAULTLOGSIZE;					// Number of security log events to show in the tlabq.html file
	private ArrayList<Log> templogs = new ArrayList<Log>(); // This is a temporary array to store the record logs.
	private Vector<String> logs;							// the security log events shown in the web interface are also copied here.
	private String logsVar;									// variable used to save / load logs so that, after a reboot, old logs are loaded.
	private String lastLogVar;								// Variable used to persist the most recent log.
	private Log mostRecentLog;								// Keeps the last log read to allow getting only new logs.
	private int pollingArea;								// Contains the current area to read, between 1 and 4 (tlab has only 4 areas)
	private int generalInfoCounter = 0;						// Used to read general status.
	private long lastLogTs = 0;								// Time of the last security log entry shown in the UI.
	private String httpResp;								// http responses go here. 
	private HashMap<Integer, String> UISetZoneValues = new HashMap<Integer, String>();		// contains values used for setting the interface for zones

	
	/**
	 * Initialization method
	 */
	public boolean init(String name, HashMap<String,String> config) {
		try {
			super.init(name);
			this.name = name;
			try {
				InetAddress inet = InetAddress.getByName(config.get("host"));
				int port = Integer.parseInt(config.get("port"));				
				host = inet.getHostName() + ":" + port;				
			} catch (Exception ignore) { throw new Exception(name + ": ioServersOption format error [" + name + "] - host ignored"); }			
			username = config.get("user");
			if (username == null) {
				messageLog(name + ": username ignored");
			}
			password = config.get("password");
			if (password == null) {
				messageLog(name + ": password ignored");
			}					
			startupevents = Boolean.parseBoolean(config.get("startupevents"));
			
			if (config.containsKey("gui")) {
				gui = Boolean.parseBoolean(config.get("gui"));
			}
			try {
				int timer = Integer.parseInt(config.get("pollinterval"));
				if ((timer >= 1000) && (timer <= 30000)) {
					pollinterval = timer;
				}
			} catch (Exception e) {
				messageLog(name + ": pollinterval ignored");
			}
			try {
				int n = Integer.parseInt(config.get("logsize"));
				if (n <= DEFAULTLOGSIZE) {
					logSize = n;
				}
			} catch (Exception ignore) {
				messageLog(name + ": logsize ignored");
			}
			
			
			// Creates set of values used to set zones for the GUI interface
			UISetZoneValues.put(0x00, "not.configured");
			UISetZoneValues.put(0x01, "excluded");
			UISetZoneValues.put(0x02, "normal");
			UISetZoneValues.put(0x03, "tamper");
			UISetZoneValues.put(0x0B, "open.internal");
			UISetZoneValues.put(0x0C, "open.external");
			UISetZoneValues.put(0x0D, "open.both");
			UISetZoneValues.put(0x14, "alarm.memory.closed.both");
			UISetZoneValues.put(0x15, "alarm.memory.open.internal");
			UISetZoneValues.put(0x16, "alarm.memory.open.external");
			UISetZoneValues.put(0x17, "alarm.memory.open.both");								
			UISetZoneValues.put(0x28, "alarm.closed.both");
			UISetZoneValues.put(0x29, "alarm.open.internal");
			UISetZoneValues.put(0x2A, "alarm.open.external");
			UISetZoneValues.put(0x2B, "alarm.open.both");
			
			// Reading first general area info.
			pollingArea = 1;
			synchronized (this) {
				httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", 
									"application/json",
									prepareStatusRequest("mQgetObj", "ids", 0),
									username, password);
				if (httpResp == null) {
					throw new Exception(this.name + " - error in HTTP POST request - mQgetObj");
				} else if (httpResp.startsWith("401")) {
					throw new Exception(this.name + " - unauthorized");
				} else if (!httpResp.startsWith("200")) {
					throw new Exception(this.name + " - " + httpResp.substring(4));				
				} else {
					readInfo(httpResp.substring(4));
				}
			}
			sleep(100);
			loadLogs();
			readRecordLog();
			messageLog(name + " - driver started | username: " + username + " | password: ****" + " | startupevents: " + startupevents + " | pollinterval: " + pollinterval);					
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage() + " - " + name);
			end();
			return false;
		}
	}

	
	/**
	 * The loop polls the system status once every poll interval. 
	 */
	public boolean loop() {
				
		if (generalInfoCounter >= 100) {
			generalInfoCounter = 0;
		}
		try {				
				// Reading general system info every 10 loops.
				if ((generalInfoCounter++ % 10) == 0) {					
					synchronized (this) {			
						httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", 
												"application/json",
												prepareStatusRequest("mQgetObj", "diag", 0),
												username, password);
						if (httpResp == null) {
							throw new Exception(this.name + " - error in HTTP POST request - get general info stauts");
						} else if (!httpResp.startsWith("200")) {
							throw new Exception(this.name + " - " + httpResp.substring(4));				
						} else {
							readGeneralStatus(httpResp.substring(4));
						}
					}
					sleep(100);
				}
			
				// Reading one area each by rotation.
				synchronized (this) {			
					httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", 
										"application/json", 
										prepareStatusRequest("m_q_get_area", null, pollingArea), 
										username, password);
					if (httpResp == null) {
						throw new Exception(this.name + " - error in HTTP POST request - get area status");
					} else if (!httpResp.startsWith("200")) {
						throw new Exception(this.name + " - " + httpResp.substring(4));				
					} else {
						readAreaStatus(httpResp.substring(4));
					}
				}
				sleep(100);
				
				// 4 areas for model Prento, but only one for model Quadrio. 
				if (!quadrio) {
					pollingArea++;
					if (pollingArea > 4) {
						pollingArea = 1;
					}
				}
				
				// Reading records
				readRecordLog();
				
				
				// Reading zone status
				synchronized (this) {			
					httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", 
											"application/json", 
											prepareStatusRequest("mQgetObj", "cnfZone", 0),
											username, password);
					if (httpResp == null) {
						throw new Exception(this.name + " - error in HTTP POST request - get zone status");
					} else if (!httpResp.startsWith("200")) {
						throw new Exception(this.name + " - " + httpResp.substring(4));				
					} else {
						readZoneStatus(httpResp.substring(4));
					}
				}
				sleep(100);
				
				// Reading output status
				synchronized (this) {			
					httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", 
											"application/json", 
											prepareStatusRequest("mQgetObj", "cnfOut", 0),
											username, password);
					if (httpResp == null) {
						throw new Exception(this.name + " - error in HTTP POST request - get output status");
					} else if (!httpResp.startsWith("200")) {
						throw new Exception(this.name + " - " + httpResp.substring(4));				
					} else {
						readOutputStatus(httpResp.substring(4));
					}
				}					
				
				// At startup, set the ioServer to online.
				if (firstloop) {
					firstloop = false;
					ioWrite("connection", "online");
				    securityLog("RALDABEX ONLINE");	
				}
				
				// Log events
				if (lastLogTs != 0 && System.currentTimeMillis() > lastLogTs + 5000) {
					uiSet("log0" ,"value", "");
					lastLogTs = 0;
				}
				
				sleep(pollinterval);
				return true;
			} catch (Exception e) {
				if (isVerboseLog()) {
					errorLog(name + ": Loop failed - " + e.getMessage());
				}
				sleep(1000);				
				return false;
		}		
	}
		
	
	/**
	 * On end, sets the ioServer connection offline.
	 */
	public boolean end() {
		String conn = userBase.ioGet(name + ".connection");
		if (conn == null || !conn.equals("offline")) { 
			ioWrite("connection", "offline");
			securityLog("RALDABEX OFFLINE");
		}
		return true;
	}

	
	/**
	 * User methods are not used.
	 */
	public String user(String session, String user, String id, HashMap<String, String> fields) {		
		return "";		
	}

	
	/**
	 * Commands for zones don't exist in this system.
	 */
	public void command(String name, String value) {			
		try {
			/**
			 * COMMANDS are sent in the format: commandName=value
			 * area commands start with "a"
			 * output commands start with "o"
			 */
			JSONObject json = null;			
		    if (name.startsWith("a")) {		    	
	    		String[] fields = name.split("\\.");
	    		String id = fields[0].substring(1);
		    	json = new JSONObject();
		    	json.put("method", "m_q_set_area");
		    	json.put("id", "0000");
		    	JSONObject params = new JSONObject();
		    	params = getOrderedJSONObject(params);
		    	params.put("aId", Integer.parseInt(id));
		    	if (fields[1].equals("name")) {
		    		if (value.length() > 16) {
						throw new Exception("area name too long (max 16 characters)");
					} 
		    		params.put("name", value);
		    	} 
		    	if (fields[1].equals("ins")) {
		    		JSONArray groups = new JSONArray();		    		
		    		for (int i = 0; i < 4; i++) {
		    			JSONObject group = new JSONObject();
		    			group.put("ins", Integer.parseInt(value));
		    			groups.put(i, group);
		    		}
		    		params.put("grps", groups);
		    	}
		    	else if (fields[1].equals("group")) {
		    		JSONArray groups = new JSONArray();
		    		String groupType = fields[2];
		    		String[] groupTypes = new String[] {"a", "b", "c", "d"};
		    		for (int i = 0; i < 4; i++) {
		    			JSONObject group = new JSONObject();
		    			if (groupTypes[i].equals(groupType)) {
			    			if (fields[3].equals("name")) {   
			    				if (value.length() > 16) {
									throw new Exception("group name too long (max 16 characters)");
			    				} 
			    				group.put("name", value);
			    			} else if (fields[3].equals("ins")) {
			    				group.put("ins", Integer.parseInt(value));
			    			}
		    			}
		    			groups.put(i, group);
		    		}
		    		params.put("grps", groups);
		    	}
		    	json.put("params", params);		    	
		    } else if (name.startsWith("o")) {
		    	String[] fields = name.split("\\.");
	    		String id = fields[0].substring(1);
		    	json = new JSONObject();
		    	json.put("method", "m_q_set_out");
		    	json.put("id", "0000");
		    	JSONObject params = new JSONObject();
		    	params = getOrderedJSONObject(params);
		    	params.put("id", Integer.parseInt(id));
		    	if (fields.length == 1) {
		    		params.put("stat", Integer.parseInt(value));
		    	} else {
		    		if (fields[1].equals("name")) {
			    		if (value.length() > 16) {
							throw new Exception("output name too long (max 16 characters)");
						} 
			    		params.put("name", value);
			    	} else if (fields[1].equals("sec")) {		    	
			    		params.put("sec", Integer.parseInt(value));
			    	}
		    	}
		    	json.put("params", params);		    	
		    }
		    
		    for (int i = 0; i < 5; i++) {
		    	synchronized (this) {			
					httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", 
										"application/json", 
										json.toString(), 
										username, password);
					if (httpResp == null) {
						errorLog(this.name + " - error in HTTP POST request");
					} else if (!httpResp.startsWith("200")) {
						errorLog(this.name + " - " + httpResp.substring(4));				
					} else {
						if (name.startsWith("a")) {
							readAreaStatus(httpResp.substring(4));
						}
						break;
					}
				}
		    	sleep(100);
		    }	    
		    
		} catch (Exception e) {
			errorLog(this.name + " - command error - " + name + ", " + value + " - " + e.getMessage());				
		}		
	}

	
	/**
	 * Override of ioWrite in order to mute events if firstloop
	 */
	@Override
	protected void ioWrite(String id, String value) {
		if (firstloop && !startupevents) {
			super.ioWriteNoEvents(id, value);
		} else {
			super.ioWrite(id, value);
		}
	}
	@Override
	protected void ioWriteForced(String id, String value) {
		super.ioWriteForced(id, value);		
	}

	/**
	 * Recovers old event log for this ioServer, if any.
	 */
	private void loadLogs() {
		/**
		 * Read stored Logs from driver data
		 */
		logsVar = "__RALDABEX__TLABQ_" + name + ".log!"; 			// variable name
		lastLogVar = "__RALDABEX__TLABQ_" + name + ".last_log!";
		ObjectInputStream ois = null;
		try {
			String s = userBase.varGet(logsVar);
			if (s == null) {
				logs = new Vector<String>(logSize);
			}
	        byte [] data = Base64.decodeBase64(s);
        	ois = new ObjectInputStream(new ByteArrayInputStream(data));
        	logs = (Vector<String>) ois.readObject();
		} catch (Exception e) {
			logs = new Vector<String>(logSize);					
		} finally {
	        try {ois.close();} catch (Exception ignore) {} 
		}
		mostRecentLog = Log.readMostRecentLog(userBase.varGet(lastLogVar));
	}
	
	
	/**
	 * Writes a security event both in the security log and in the tlabq.html page.
	 */
	void securityLog(String message) {		
		raldabex.securityLog(name + " - " + message);
		if (logs == null) {
			return;
		}
		String guiEntry = "<div style=\"font-size:17px\">" + message + "</div>";
		logs.add(0, guiEntry);
		while (logs.size() > logSize) {
			logs.remove(logSize);
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < logs.size(); i++) {			
    		guiEntry = logs.get(i);
    		text.append("<div style=\"padding:3px\">" + guiEntry + "</div>");
		}
		uiSet("log", "value", text.toString());
		
		uiSet("log0", "value", message);
		lastLogTs = System.currentTimeMillis();
		
    	saveLogs();
	}
	
	
	/**
	 * Saves event log fot this ioServer.
	 */
	private void saveLogs() {
		/**
		 * Write the log list to persistent driver data storage. 
		 */
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		try {
			out = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(out);
			oos.writeObject(logs);
			userBase.varSet(logsVar, new String(Base64.encodeBase64(out.toByteArray())));
		} catch (Exception e) {
		} finally {
	        try {out.close();} catch (Exception e) {} 
	        try {oos.close();} catch (Exception e) {} 			
		}
	}
	
		
	/**
	 * Generates request to poll info from the system.
	 */
	private String prepareStatusRequest(String method, String param, int id) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", method);
			
			JSONObject params = new JSONObject();
			if (method.equals("m_q_get_area")) {
				params.put("aId", id);
			} else if (method.equals("m_q_get_rec")) {
				params.put("ri", Integer.parseInt(param));
				params.put("num", id);
			} else if (method.equals("m_q_get_out")) {
				params.put("id", id);
			} else if (method.equals("mQgetObj")) {
				params.put("oName", param);
			}
			
			json.put("params", params);
			json.put("id", "000");			
			return json.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * info response.
	 */
	private void readInfo(String resp) throws Exception {
		try {
			JSONObject json = new JSONObject(resp);
			JSONObject result = json.getJSONObject("result");
			JSONObject ids = result.getJSONObject("ids");
			if (ids.has("id")) {
				String id = ids.getString("id");
				ioWrite("id", id);
			} 
			if (ids.has("md")) {
				String model = ids.getString("md");
				if (model.equals("Quadrio")) {
					quadrio = true;
				} else {
					quadrio = false;
				}
				ioWrite("model", model);
			} 
			if (ids.has("fw")) {
				String fw = ids.getString("fw");
				ioWrite("fw", fw);
			} 
			if (ids.has("db")) {
				int db = ids.getInt("db");
				ioWrite("dataconfig", "" + db);
			} 
			if (ids.has("ta")) {
				int ta = ids.getInt("ta");
				if (ta == 0xF0) {
					ioWrite("accesstype", "admin");
				} else if (ta == 0xFF) {
					ioWrite("accesstype", "no_valid_access");
				} else {
					ioWrite("accesstype", "" + ta);
				}
			} 
		} catch (Exception e) {
			throw new Exception(name + " - error reading JSON response in TLABQ info status - " + e.getMessage());				
		}
	}
	
	
	/**
	 * General Status response.
	 */
	private void readGeneralStatus(String resp) throws Exception {
		try {
			JSONObject json = new JSONObject(resp);
			JSONObject result = json.getJSONObject("result");
			JSONObject diag = result.getJSONObject("diag");
			if (diag.has("temp")) {
				String s = diag.getString("temp");
				ioWrite("temp", s);
			} 
			if (diag.has("cred")) {
				String s = diag.getString("cred");
				ioWrite("credit", s);
			} 
			if (diag.has("gsm")) {
				int n = diag.getInt("gsm");					
				ioWrite("gsm.fault", "" + n);
			} else {
				ioWrite("gsm.fault", "0");
			} 
			
			if (diag.has("gsmCau")) {
				int n = diag.getInt("gsmCau");					
				ioWrite("gsm.fault.cause", "" + n);
			} 
			if (diag.has("pstn")) {
				int n = diag.getInt("pstn");					
				ioWrite("pstn.fault", "" + n);
			} else {
				ioWrite("pstn.fault", "0");
			} 
			if (diag.has("mains")) {
				int n = diag.getInt("mains");					
				ioWrite("nopower", "" + n);
			} else {
				ioWrite("nopower", "0");
			} 
			if (diag.has("dNoPwr")) {
				int n = diag.getInt("dNoPwr");					
				ioWrite("nopower.device", "" + n);
			} 
			if (diag.has("batt")) {
				int n = diag.getInt("batt");					
				ioWrite("batt.fault", "" + n);
			} else {
				ioWrite("batt.fault", "0");
			} 
			if (diag.has("dBatt")) {
				int n = diag.getInt("dBatt");					
				ioWrite("batt.fault.device", "" + n);
			} 
			if (diag.has("tamper")) {
				int n = diag.getInt("tamper");					
				ioWrite("tamper", "" + n);
			} else {
				ioWrite("tamper", "0");
			} 
			if (diag.has("dTamper")) {
				int n = diag.getInt("dTamper");					
				ioWrite("tamper.device", "" + n);
			} 
			if (diag.has("coerc")) {
				int n = diag.getInt("coerc");					
				ioWrite("coercion", "" + n);
			} else {
				ioWrite("coercion", "0");
			} 
			if (diag.has("uCoerc")) {
				int n = diag.getInt("uCoerc");					
				ioWrite("coercion.user", "" + n);
			} 
			if (diag.has("rfI")) {
				int n = diag.getInt("rfI");					
				ioWrite("radiointerference", "" + n);
			} else {
				ioWrite("radiointerference", "0");
			} 
			if (diag.has("zr")) {
				int n = diag.getInt("zr");					
				ioWrite("radiozone.fault", "" + n);
			} else {
				ioWrite("radiozone.fault", "0");
			} 
			if (diag.has("dZr")) {
				int n = diag.getInt("dZr");					
				ioWrite("radiozone.fault.zone", "" + n);
			} 
			if (diag.has("rfRap")) {
				int n = diag.getInt("rfRap");					
				ioWrite("theft", "" + n);
			} else {
				ioWrite("theft", "0");
			} 
			if (diag.has("dRfRap")) {
				int n = diag.getInt("dRfRap");					
				ioWrite("theft.device", "" + n);
			} 
			if (diag.has("rfEmMed")) {
				int n = diag.getInt("rfEmMed");					
				ioWrite("medemergency", "" + n);
			} else {
				ioWrite("medemergency", "0");
			} 
			if (diag.has("dRfEmMed")) {
				int n = diag.getInt("dRfEmMed");					
				ioWrite("medemergency.device", "" + n);
			} 
			if (diag.has("sirRf")) {
				int n = diag.getInt("sirRf");					
				ioWrite("radiohooter.fault", "" + n);
			} else {
				ioWrite("radiohooter.fault", "0");
			} 
			if (diag.has("dSirRf")) {
				int n = diag.getInt("dSirRf");					
				ioWrite("radiohooter.fault.device", "" + n);
			} 
			if (diag.has("kbr")) {
				int n = diag.getInt("kbr");					
				ioWrite("radiokeyboard.fault", "" + n);
			} else {
				ioWrite("radiokeyboard.fault", "0");
			} 
			if (diag.has("dKbr")) {
				int n = diag.getInt("dKbr");					
				ioWrite("radiokeyboard.fault.device", "" + n);
			} 
			if (diag.has("reAcc")) {
				int n = diag.getInt("reAcc");					
				ioWrite("remoteaccess", "" + n);
			} else {
				ioWrite("remoteaccess", "0");
			} 
			if (diag.has("sirRfMan")) {
				JSONArray arr = diag.getJSONArray("sirRfMan");
				String s = "";
				if(arr.length() == 0) return; 
				for (int i = 0; i < arr.length(); i++) {
					s = s + "," + arr.getInt(i);
				}
				ioWrite("radiohooter.ids", "" + s.substring(1));			
			} 
		} catch (Exception e) {
			throw new Exception(name + " - error reading JSON response in general status - " + e.getMessage());				
		}		
	}
	
	
	/**
	 * Areas Status response.
	 */
	private void readAreaStatus(String resp) throws Exception {		
		try {
			JSONObject json = new JSONObject(resp);
			JSONObject result = json.getJSONObject("result");
			JSONObject area = result.getJSONObject("area");
			int areaId = area.getInt("aId");
			if (area.has("name")) {
				String s = area.getString("name");
				ioWrite("a" + areaId + ".name", s);			
			} 			
			if (area.has("all")) {
				int n = area.getInt("all");
				ioWrite("a" + areaId + ".alarmgroups", Log.decodeBitmapGroups(n));			
			} 
			if (area.has("man")) {
				int n = area.getInt("man");
				ioWrite("a" + areaId + ".tampergroups", Log.decodeBitmapGroups(n));			
			} 
			if (area.has("pre")) {
				int n = area.getInt("pre");
				ioWrite("a" + areaId + ".prealarmgroups", Log.decodeBitmapGroups(n));			
			} 
			if (area.has("acc")) {
				int n = area.getInt("acc");
				ioWrite("a" + areaId + ".blindgroups", Log.decodeBitmapGroups(n));			
			} 
			if (area.has("grps")) {
				char grId = 'a';
				JSONArray ar = area.getJSONArray("grps");
				for (int i = 0; i < ar.length(); i++) {
					JSONObject obj = ar.getJSONObject(i);
					if (obj.has("name")) {
						String name = obj.getString("name");
						ioWrite("a" + areaId + ".group." + grId + ".name", name);
					}
					if (obj.has("en")) {
						int en = obj.getInt("en");							
						ioWrite("a" + areaId + ".group." + grId + ".en", "" + en);
					}
					if (obj.has("ins")) {
						int ins = obj.getInt("ins");							
						ioWrite("a" + areaId + ".group." + grId + ".ins", "" + ins);
					}
					grId++;
				}			
			} 
		} catch (Exception e) {
			throw new Exception(this.name + " - error reading JSON response in area status - " + e.getMessage());				
		}		
	}
	
	
	/**
	 * Output Status response.
	 */
	private void readOutputStatus(String resp) throws Exception {
		try {
			JSONObject json = new JSONObject(resp);
			JSONObject result = json.getJSONObject("result");
			JSONObject cnfOut = result.getJSONObject("cnfOut");						
			int totOut = cnfOut.getInt("nOut");
			ioWrite("totaloutputs", "" + totOut);
			int totRadioOut = cnfOut.getInt("nOutR");
			ioWrite("totalradiooutputs", "" + totRadioOut);
			
			JSONArray outputs = cnfOut.getJSONArray("out");
			for (int i = 0; i < outputs.length(); i++) {
				String hexVal = Integer.toHexString(outputs.getInt(i));
				ioWrite("o" + (i + 1) + ".status", hexVal);
			}
		} catch (Exception e) {
			throw new Exception(name + " - error reading JSON response in output status - " + e.getMessage());				
		}		
	}
	
		
	/**
	 * Zone Status response.
	 */
	private void readZoneStatus(String resp) throws Exception {
		try {
			JSONObject json = new JSONObject(resp);
			JSONObject result = json.getJSONObject("result");
			JSONObject cnfZone = result.getJSONObject("cnfZone");						
			int numWiredZone = cnfZone.getInt("nZf");
			ioWrite("totalwiredzones", "" + numWiredZone);
			int numRadioZone = cnfZone.getInt("nZr");
			ioWrite("totalradiozones", "" + numRadioZone);
			
			JSONArray zones = cnfZone.getJSONArray("zone");
			Collection<String> values = UISetZoneValues.values();			
			for (int i = 0; i < zones.length(); i++) {
				String hexVal = Integer.toHexString(zones.getInt(i));
				String actualZoneStatus = userBase.ioGet(name + ".z" + (i + 1) + ".status");
				if (actualZoneStatus == null) {
					actualZoneStatus = "";
				}
				ioWrite("z" + (i + 1) + ".status", hexVal);
				
				if (gui) {					
					if (!actualZoneStatus.equals(hexVal)) {
						// Updates zone visibility in Web HMI 
						String UISetValue = UISetZoneValues.get(Integer.parseInt(hexVal, 16));
						for(String value: values) {							
							boolean visible = value.equals(UISetValue);
							uiSet("z" + (i + 1) + "." + value, "visible", Boolean.toString(visible));
						}						
					}				
				}
			}			
		} catch (Exception e) {
			throw new Exception(name + " - error reading JSON response in zone status - " + e.getMessage());				
		}		
	}

		
	/**
	 * Record Logs response.
	 */
	private void readRecordLog() throws Exception {				
		
		// Each round in this loop reads log messages polling 5 of them from the system.
		boolean stop = false;
		int logStart, increment;
		logStart = 1;
		increment = 5;
		Log firstLog = null;
		templogs.clear();
		while ((!stop) && (logStart <= 400)) {
			synchronized (this) {
				httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", 
									"application/json",
									prepareStatusRequest("m_q_get_rec", "" + logStart, increment),
									username, password);
				if (httpResp == null) {
					throw new Exception(this.name + " - error in HTTP POST request - mQgetObj");
				} else if (!httpResp.startsWith("200")) {
					throw new Exception(this.name + " - " + httpResp.substring(4));				
				} else {
					try {
						JSONObject json = new JSONObject(httpResp.substring(4));
						JSONObject result = json.getJSONObject("result");
						JSONArray recs = result.getJSONArray("rec");
						
						for (int i = 0; i < recs.length(); i++) {
							JSONObject rec = recs.getJSONObject(i);
							JSONArray recInfo = rec.getJSONArray("r");
							int [] rawLog = new int[20];
							for (int j = 0; j < recInfo.length(); j++) {
								rawLog[j] = recInfo.getInt(j);
							}
							Log log = new Log(rawLog);
							if (mostRecentLog != null) {
								if (mostRecentLog.equals(log)) {
									stop = true;
									break;
								}
							}
							if ((logStart == 1) && (i == 0)) {
								firstLog = log;
							}
							templogs.add(log);
						}
					} catch (Exception e) {
						if (isVerboseLog()) {
							errorLog(name + " - error reading JSON response in record logs - " + e.getMessage());
						}
					}
				} 
			}
			sleep(100);
			logStart = logStart + increment;
		}

		if (firstLog != null) {
			mostRecentLog = firstLog;
		}
		writeLogs();
	}	
	
	
	/**
	 * Reverses the sort order of fetched event logs and writes them to the security log file and saves persistent storage.
	 */
	private void writeLogs() {
		Collections.reverse(templogs);
		for (Log log: templogs) {
			String msg = log.decodeLogMessage();
			if (!msg.isEmpty()) {
				securityLog(log.getTime() + " - " + msg);
			}
		}
		
		if (mostRecentLog != null) {
			userBase.varSet(lastLogVar, mostRecentLog.writeMostRecentLog());
		}
	}
	
	
	/**
	 * Replaces the internal map of the JSONObject with a LinkedHashMap so that keys keep their insertion order.
	 */
	private JSONObject getOrderedJSONObject(JSONObject jsonObject) {
        try {
            Field changeMap = jsonObject.getClass().getDeclaredField("map");
            changeMap.setAccessible(true);
            changeMap.set(jsonObject, new LinkedHashMap<>());
            changeMap.setAccessible(false);
        } catch (Exception e) {
            errorLog(e.getMessage());
        }
        return jsonObject;
    }
}
