/*
 * Drives an alarm panel over HTTP by polling XML status pages and sending arm, bypass, output,
 * scenario and clock commands. init reads the panel model first and then loads the descriptions of
 * outputs, partitions, zones and scenarios, building the zones and partitions maps. Each loop call
 * fetches the status pages in a fixed order; requestAndProcess streams each page into an
 * XMLConsumer that writes io values and updates Zone and Partition state. command sends a request
 * carrying a PIN and wakes the waiting poll through pollingkLock. securityLog keeps a bounded,
 * persisted list of panel events for the UI.
 */
package drivers.ksenia;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.codec.binary.Base64;

public class Driver extends driverBase {
	public static final String[] WEBOBJECTS = new String[] { "ksenia" };
	public static final int DEFAULTSOCKETPORT = 80;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	
	/**
	 * These formats stamp GUI log entries with the local time they were added, not the panel's
	 * event time.
	 */
	private final DateFormat logsDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	private final DateFormat logsTimeFormat = new SimpleDateFormat("HH:mm:ss");
	private final DateFormat eventsTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String name;
	private String baseUrl;
	private String user;
	private String password;
	/**
	 * Poll wait in milliseconds; the config key "pollinterval" is in seconds and is multiplied by
	 * 1000 in init.
	 */
	private long pollInterval = 3000;
	/**
	 * While false, ioWrite stores values without raising events. loop sets it true on the first
	 * successful poll, so values read during startup are silent unless "startupevents" is true.
	 */
	private boolean genEvent = false;
	/**
	 * Default PIN from config, used by command when the value carries no ".pin" suffix.
	 */
	private String pin = null;
	private int logSize = 20;
	private boolean online;
	private Vector<String> logs;
	/**
	 * Name of the user variable that holds the serialized log list; it includes the driver name,
	 * so each instance keeps its own log.
	 */
	private String logVar;
	
	/**
	 * loop waits on this monitor between polls, and command notifies it so the next poll runs at
	 * once and shows the command's effect.
	 */
	private Object pollingkLock = new Object();
	
	/**
	 * Last word of the panel's product name, set by GENERAL_INFO_CONSUMER. It is appended to most
	 * page paths, so it must be set before those pages are requested.
	 */
	String model;
	Map<Integer, Zone> zones;
	Map<Integer, Partition> partitions;
	/**
	 * Set by Partition and Zone when state changes, and cleared by loop after it rebuilds the
	 * matching UI list, so each list is rebuilt at most once per poll.
	 */
	private boolean partitionsStateChanged;
	private boolean zonesStateChanged;
	/**
	 * Time of the last securityLog call, or 0. loop clears the "log0" banner once 5 seconds have
	 * passed.
	 */
	private long lastLogTs = 0;

	
	/**
	 * Shared base of zones and partitions. idx is the 1-based position of the element in the
	 * panel's description or status page, and it is also the key in the zones and partitions maps.
	 */
	abstract class Entity {
		final int idx;
		String name;
		
		Entity(int idx) {
			this.idx = idx;
		}
		
		abstract String getListLabel();
	}

	/**
	 * Partition state as integer flags (1 set, 0 clear, -1 not yet known). It is created by
	 * PARTITIONS_DESCRIPTION_CONSUMER and updated by PARTITIONS_STATUS_CONSUMER.
	 */
	class Partition extends Entity {
		String status;

		// 1: active; -1: unknown
		int armed = -1;
		int alarm = -1;
		int tamper = -1;
		int exit = -1;

		Partition(int idx) {
			super(idx);
		}

		/**
		 * Writes "p<idx>.name" only when the name differs. A new Partition has a null name, so its
		 * first call always writes.
		 */
		void setName(String name) {
			if (!name.equals(this.name)) {
				this.name = name;
				ioWrite("p" + idx + ".name", name, false);
			}
		}

		/**
		 * Acts only when the status string changes. It maps the status to the four flags, writes
		 * each flag, and then recomputes the panel-wide "armed" and "alarm" values across all
		 * partitions.
		 */
		void setStatus(String status) {
			if (!status.equals(this.status)) {
				this.status = status;
				if (status.equals("ARMED") || status.equals("PREALARM") || status.equals("ARMED_IMMEDIATE")) {
					armed = 1;
					alarm = 0;
					tamper = 0;
					exit = 0;
				} else if (status.equals("ALARM")) {
					armed = 1;
					alarm = 1;
					tamper = 0;
					exit = 0;
				} else if (status.equals("TAMPER")) {
					alarm = 0;
					tamper = 1;
					exit = 0;
				} else if (status.equals("EXIT")) {
					armed = 0;
					alarm = 0;
					tamper = 0;
					exit = 1;
				} else {
					armed = 0;
					alarm = 0;
					tamper = 0;
					exit = 0;
				}
				
				ioWrite("p" + idx + ".armed", armed + "", true);
				ioWrite("p" + idx + ".alarm", alarm + "", true);
				ioWrite("p" + idx + ".tamper", tamper + "", true);
				ioWrite("p" + idx + ".exit", exit + "", true);
				partitionsStateChanged = true;

				// This partition's flags are already updated, so the loop sees it too. "armed" is
				// 1 if any partition is armed; for example, disarming p1 while p2 stays armed
				// still writes "armed" = 1.
				if (armed != 1) {
					boolean globalArmed = false;
					for (Partition p : partitions.values()) {
						if (p.armed == 1) {
							globalArmed = true;
							break;
						}
					}
					ioWrite("armed", globalArmed ? "1" : "0", true);
				} else {
					ioWrite("armed", "1", true);
				}

				// Global alarm is 1 if any partition has alarm or tamper set; a tamper counts as
				// an alarm here.
				if (alarm == 1 || tamper == 1) {
					ioWrite("alarm", "1", true);
				} else {
					boolean globalAlarm = false;
					for (Partition p : partitions.values()) {
						if (p.alarm == 1 || p.tamper == 1) {
							globalAlarm = true;
							break;
						}
					}
					ioWrite("alarm", globalAlarm ? "1" : "0", true);
				}
			}
		}

		/**
		 * Builds "name|<icons>" for the partitions list. The icons follow the armed, exit, alarm
		 * and tamper flags in that order, and the label is plain "name|" when none are set.
		 */
		@Override
		String getListLabel() {
			StringBuilder imgs = new StringBuilder();
			if (armed == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/lock.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-2px;\">");
			}
			if (exit == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/runner.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-2px;\">");
			}
			if (alarm == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/alarm.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-2px;\">");
			}
			if (tamper == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/scissors.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-2px;\">");
			}
			return name + "|" + imgs.toString();
		}
	}

	/**
	 * Zone flags (1 set, 0 clear, -1 not yet known). They are filled by ZONES_STATUS_CONSUMER and
	 * shown as list icons.
	 */
	class Zone extends Entity {
		String status;
		
		//-1: unknown
		int tamper = -1;
		int mask = -1;
		int alarm = -1;
		int bypass = -1;
		int open = -1;
		int memoryAlarm = -1;
		
		/**
		 * A default name is given because ZONES_STATUS_CONSUMER can create zones that the
		 * description page never named.
		 */
		Zone(int idx) {
			super(idx);
			name = "Zone " + idx;
		}

		void setName(String name) {
			if (!name.equals(this.name)) {
				this.name = name;
				ioWrite("z" + idx + ".name", name, false);
			}
		}

		/**
		 * The status string drives tamper, mask and alarm only when it changes. Bypass, open and
		 * memory alarm are compared separately on every call, so each io value is written only
		 * when it changes. Because all flags start at -1, the first call writes them all.
		 */
		public void setState(String status, String bypass, String alarm, String memoryAlarm) {
			if (!status.equals(this.status)) {
				this.status = status;
				if (status.equals("TAMPER")) {
					tamper = 1;
					mask = 0;
					this.alarm = 0;
				} else if (status.equals("MASK")) {
					tamper = 0;
					mask = 1;
					this.alarm = 0;
				} else if (status.equals("ALARM")) {
					tamper = 0;
					mask = 0;
					this.alarm = 1;
				} else {
					tamper = 0;
					mask = 0;
					this.alarm = 0;
				}
				ioWrite("z" + idx + ".tamper", tamper + "", true);
				ioWrite("z" + idx + ".mask", mask + "", true);
				ioWrite("z" + idx + ".alarm", this.alarm + "", true);
				zonesStateChanged = true;
			}
			int iBypass = "BYPASS".equals(bypass) ? 1 : 0;
			if (this.bypass != iBypass) {
				this.bypass = iBypass;
				ioWrite("z" + idx + ".bypass", iBypass + "", true);
				zonesStateChanged = true;
			}
			// The "alarm" element of the status page feeds the open flag ("1" means open), while
			// the alarm flag comes from status "ALARM".
			int iOpen = "1".equals(alarm) ? 1 : 0;
			if (open != iOpen) {
				open = iOpen;
				ioWrite("z" + idx + ".open", iOpen + "", true);
				zonesStateChanged = true;
			}
			int iMemoryAlarm = "1".equals(memoryAlarm) ? 1 : 0;
			if (this.memoryAlarm != iMemoryAlarm) {
				this.memoryAlarm = iMemoryAlarm;
				ioWrite("z" + idx + ".alarm.mem", iMemoryAlarm + "", true);
				zonesStateChanged = true;
			}
		}
		
		@Override
		String getListLabel() {
			StringBuilder imgs = new StringBuilder();
			if (open == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/dooropen.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			}
			if (alarm == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/alarm.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			}
			if (tamper == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/scissors.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			}
			if (mask == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/alert.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			}
			if (bypass == 1) {
				imgs.append("<img src=\"/$skin$/pic/ksenia/block.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
			}
			return name + "|" + imgs.toString();
		}
	}
	
	/**
	 * Reads the connection and behaviour settings, restores the saved log and fetches the
	 * description pages. Any failure, including a bad response, logs the error, calls end() to
	 * show the panel offline, and returns false. A missing or non-numeric "pollinterval" or
	 * "logsize" keeps its default.
	 */
	public boolean init(String nm, HashMap<String, String> cfg) {
		try {
			super.init(nm);
			this.name = nm;	
	
			baseUrl = cfg.get("host");
			String port = cfg.get("port");
			if (port != null) {
				baseUrl += ":" + port;
			}
			baseUrl = "http://" + baseUrl;
			user = cfg.get("user");
			password = cfg.get("password");
			pin = cfg.get("pin");
			
			String startupevents = cfg.get("startupevents");
			if (startupevents != null) {
				genEvent = Boolean.parseBoolean(startupevents);
			}
			
			try {
				pollInterval = Integer.parseInt(cfg.get("pollinterval")) * 1000;
			} catch(Exception e) { }
			
			try {
				logSize = Integer.parseInt(cfg.get("logsize"));
			} catch(Exception e) { }

			uiSet("object.zones.list", "panel", "false");
			uiSet("object.partitions.list", "panel", "false");

			// Needs name (set above) because the log variable name is built from it.
			loadLogs();
			
			this.zones = new HashMap<>();
			this.partitions = new HashMap<>();
			// Events pages send timestamps as epoch seconds; formatting them in GMT keeps the text
			// independent of the server's zone.
			eventsTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			// General info must come first because it sets model, which the next three paths use.
			requestAndProcess("/xml/info/generalInfo.xml", GENERAL_INFO_CONSUMER);
			requestAndProcess("/xml/outputs/outputsDescription" + model + ".xml", OUTPUTS_DESCRIPTION_CONSUMER);
			requestAndProcess("/xml/partitions/partitionsDescription" + model + ".xml", PARTITIONS_DESCRIPTION_CONSUMER);
			requestAndProcess("/xml/zones/zonesDescription" + model + ".xml", ZONES_DESCRIPTION_CONSUMER);
			requestAndProcess("/xml/scenarios/scenariosDescription.xml", SCENARIOS_DESCRIPTION_CONSUMER);
			
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			end();
			return false;
		}
	}

	/**
	 * Restores the log list saved by saveLogs: Base64 text, decoded, then read back as a
	 * serialized Vector. Any failure leaves an empty list sized to logSize.
	 */
	@SuppressWarnings("unchecked")
	private void loadLogs() {
		logVar = "__RALDABEX__KSENIA_" + name + ".log!";
		ObjectInputStream ois = null;
		try {
			String s = userBase.varGet(logVar);
			if (s == null) {
				logs = new Vector<>(logSize);
			}
			byte[] data = Base64.decodeBase64(s);
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			logs = (Vector<String>) ois.readObject();
		} catch (Exception e) {
			logs = new Vector<>(logSize);
		} finally {
			try {
				ois.close();
			} catch(Exception e) { }
		}
	}

	/**
	 * Fetches a page and feeds it to the consumer as start, text and end callbacks. The response
	 * text is expected as "<status>:<body>", for example "200:<xml>…"; any status other than 200,
	 * or a null response, throws IOException. Exceptions thrown by the consumer also propagate to
	 * the caller.
	 */
	private void requestAndProcess(String path, XMLConsumer consumer) throws Exception {
		String resp = userBase.urlGet(baseUrl + path, user, password);
		if (resp == null) {
			throw new IOException("request error");
		}
		int sepIdx = resp.indexOf(':');
		String code = resp.substring(0, sepIdx);
		if (!"200".equals(code)) {
			throw new IOException("response error: " + code);
		}
		// A null consumer means the caller only needs the status check, so the body is not parsed.
		if (resp.length() > sepIdx && consumer != null) {
			resp = resp.substring(sepIdx + 1);
	        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	        XMLEventReader eventReader = inputFactory.createXMLEventReader(new StringReader(resp));
	        while (eventReader.hasNext()) {
	            XMLEvent event = eventReader.nextEvent();
	            if (event.isStartElement()) {
	                String element = event.asStartElement().getName().getLocalPart();
					consumer.start(element);
	            }
	            if (event.isCharacters()) {
	                // Whitespace between elements is trimmed away and skipped, so consumers only
	                // ever see non-empty text.
	                String data = event.asCharacters().getData().trim();
	                if (!data.isEmpty()) {
	                	consumer.data(data);
	                }
	            }
	            if (event.isEndElement()) {
	            	String element = event.asEndElement().getName().getLocalPart();
					consumer.end(element);
				}
	        }
		}
	}

	/**
	 * Runs one poll cycle: it fetches the status pages, rebuilds changed lists, marks the driver
	 * online after the first full success, clears a stale banner, and then waits. A failure logs
	 * the error, sleeps 1 second and returns false.
	 */
	public boolean loop() {
		try {
			
			requestAndProcess("/xml/faults/faults.xml", FAULTS_CONSUMER);
			requestAndProcess("/xml/log/log30.xml", LOG_CONSUMER);
			requestAndProcess("/xml/outputs/outputsStatus" + model + ".xml", OUTPUTS_STATUS_CONSUMER);
			requestAndProcess("/xml/partitions/partitionsStatus" + model + ".xml", PARTITIONS_STATUS_CONSUMER);
			requestAndProcess("/xml/zones/zonesStatus" + model + ".xml", ZONES_STATUS_CONSUMER);
			requestAndProcess("/xml/peripherals/RealTimePeripherals" + model + ".xml", REAL_TIME_PERIPHERALS_CONSUMER);
			requestAndProcess("/xml/state/laresStatus.xml", LARES_STATUS_CONSUMER);

			// The lists are rebuilt after all status pages are read, so several changes in one
			// poll cause a single UI update.
			if (partitionsStateChanged) {
				updateObjectList("partitions", partitions);
				partitionsStateChanged = false;
			}

			if (zonesStateChanged) {
				updateObjectList("zones", zones);
				zonesStateChanged = false;
			}
			
			// Turning genEvent on here means that from this point on, io changes raise events.
			if (!online) {
				online = true;
				genEvent = true;
				ioWrite("connection", "online");
				securityLog(null, null, "RALDABEX ONLINE", null, null);
				uiSet("connection.offline", "visible", "false");
				uiSet("connection.online", "visible", "true");
			}

			if (lastLogTs != 0 && System.currentTimeMillis() > lastLogTs + 5000) {
				uiSet("log0", "value", "");
				lastLogTs = 0;
			}
		
			// The wait can end early when command() calls notify after sending a request.
			synchronized (pollingkLock) {
				pollingkLock.wait(pollInterval);
			}
			return true;
		} catch (Exception e) {
			errorLog("Error in loop: " + e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			return false;
		}
	}

	/**
	 * Publishes a list as two parallel comma-separated strings sorted by entity name. For example,
	 * zones {1:"Kitchen", 2:"Attic"} give values "2,1" and labels "Attic|…,Kitchen|…". An empty
	 * map publishes empty strings.
	 */
	private <T extends Entity> void updateObjectList(String listName, Map<Integer, T> map) {
		List<Entity> set = new ArrayList<>(map.values());
		String values;
		String labels;
		if (!set.isEmpty()) {
			Collections.sort(set, new Comparator<Entity>() {
				@Override
				public int compare(Entity e1, Entity e2) {
					return e1.name.compareTo(e2.name);
				}
			});
			StringBuilder valuesBuilder = new StringBuilder();
			StringBuilder labelsBuilder = new StringBuilder();
			for (Entity g : set) {
				valuesBuilder.append(",").append(g.idx);
				labelsBuilder.append(",").append(g.getListLabel());
			}
			// substring(1) drops the leading comma added before the first item.
			values = valuesBuilder.substring(1);
			labels = labelsBuilder.substring(1);
		} else {
			values = "";
			labels = "";
		}
		uiSet("object." + listName + ".list", "values", values);
		uiSet("object." + listName + ".list", "labels", labels);
	}

	/**
	 * Marks the connection offline. It checks the current io value first, so repeated calls do not
	 * log "OFFLINE" again.
	 */
	public boolean end() {
		String conn = userBase.ioGet(name + ".connection");
		if (conn == null || !conn.equals("offline")) {
			ioWrite("connection", "offline");
			securityLog(null, null, "RALDABEX OFFLINE", null, null);
			uiSet("connection.offline", "visible", "true");
			uiSet("connection.online", "visible", "false");
		}
		return true;
	}

	/**
	 * Handles UI actions. The id is split at its last dot into a command and a value, for example
	 * "object.zones.list.5" gives cmd "object.zones.list" and value "5". The "object." ids drive a
	 * PIN keypad dialog, and every other id goes straight to command().
	 */
	public String user(String sessionId, String user, String id, HashMap<String, String> param) {
		int sep = id.lastIndexOf('.');
		String cmd = id.substring(0, sep);
		String value = id.substring(sep + 1);

		if (cmd.startsWith("object.")) {
			if (cmd.endsWith(".list")) {
				// displays dialog properly
				uiSet(sessionId, "object.index", "hidden", value);

				int idx = Integer.parseInt(value);
				// Offset 7 skips "object.", so this matches "object.zones.list"; every other list
				// is treated as partitions.
				if (cmd.startsWith("zones", 7)) {
					Zone z = zones.get(idx);
					if (z.bypass == 1) {
						//displays appropriate button
						uiSet(sessionId, "object.key.unbypass", "visible", "true");
						uiSet(sessionId, "object.key.bypass", "visible", "false");
					} else {
						uiSet(sessionId, "object.key.unbypass", "visible", "false");
						uiSet(sessionId, "object.key.bypass", "visible", "true");
					}
					uiSet(sessionId, "object.key.arm", "visible", "false");
					uiSet(sessionId, "object.key.disarm", "visible", "false");
				} else {
					Partition p = partitions.get(idx);
					//displays appropriate button
					if (p.armed == 1 || p.exit == 1) {
						uiSet(sessionId, "object.key.disarm", "visible", "true");
						uiSet(sessionId, "object.key.arm", "visible", "false");
					} else {
						uiSet(sessionId, "object.key.disarm", "visible", "false");
						uiSet(sessionId, "object.key.arm", "visible", "true");
					}
					uiSet(sessionId, "object.key.unbypass", "visible", "false");
					uiSet(sessionId, "object.key.bypass", "visible", "false");
				}
				//back to PIN entry
				uiSet(sessionId, "object.container.keypad", "visible", "true");
				// Opening an item resets the PIN to empty, so digits typed for a previous item are
				// not reused.
				uiSet(sessionId, "object.container.tabs", "visible", "false");
				//cleans PIN
				uiSet(sessionId, "object.pin", "value", "_");
				uiSet(sessionId, "object.pin", "hidden", "");
			} else if (cmd.endsWith("key")) {
				// A single character is a keypad digit. For example, after "1" and "2" the hidden
				// PIN is "12" and the display shows "**_" because the regex "." matches every
				// character. Longer values are action names.
				if (value.length() == 1) {
					//enters PIN
					String pin = userBase.uiGet(sessionId, name + ".object.pin", "hidden");
					if (pin == null) {
						pin = "";
					}
					pin += value;
					//save pin
					uiSet(sessionId, "object.pin", "hidden", pin);
					//display only stars
					uiSet(sessionId, "object.pin", "value", pin.replaceAll(".", "*") + "_");
					
				} else {
					//back to action selection
					uiSet(sessionId, "object.container.keypad", "visible", "false");
					uiSet(sessionId, "object.container.tabs", "visible", "true");
					
					//retrieves values
					String pin = userBase.uiGet(sessionId, name + ".object.pin", "hidden");
					// The index saved when the list item was opened picks the target, and the PIN
					// is sent as the ".pin" suffix of the command value. A value that is none of
					// arm, disarm or bypass is treated as unbypass.
					String idx = userBase.uiGet(sessionId, name + ".object.index", "hidden");
					
					if (value.equals("arm")) {
						command("p" + idx + ".armed", "1." + pin);
					} else if (value.equals("disarm")) {
						command("p" + idx + ".armed", "0." + pin);
					} else if (value.equals("bypass")) {
						command("z" + idx + ".bypass", "1." + pin);
					} else {
						command("z" + idx + ".bypass", "0." + pin);
					}
				}
			}
		} else {
			command(cmd, value);
		}
		return "";
	}	

	// hides the PIN part of a "value.pin" command value
	private static String maskPin(String value) {
		if (value == null) {
			return null;
		}
		// Masks only when a dot appears after the first character, for example "1.1234" becomes
		// "1.****".
		int dot = value.indexOf('.');
		return dot > 0 ? value.substring(0, dot) + ".****" : value;
	}

	/**
	 * Turns a "<target>.<func>" command and a "<value>[.<pin>]" value into a panel request. For
	 * example, "P2.armed" with "0.1234" gives target "p2", func "armed", value "0" and PIN "1234",
	 * which becomes partitionId=1 and partitionValue=3. Errors are logged and not thrown. A sent
	 * command wakes the poll loop.
	 */
	public void command(String command, String value) {
		try {
			command = command.toLowerCase();
			messageLog("Command: " + command + " = " + maskPin(value));
			
			String func;
			String target;
			int dot = command.indexOf('.');
			if (dot > 0) {
				target = command.substring(0, dot);
				func = command.substring(dot + 1);
			} else {
				target = command;
				func = null;
			}
			String val;
			String currPin;
			// A value without a dot uses the configured PIN. With neither a suffix nor a
			// configured PIN, the command is refused before anything is sent.
			dot = value.indexOf('.');
			if (dot > 0) {
				val = value.substring(0, dot);
				currPin = value.substring(dot + 1);
			} else {
				val = value;
				currPin = pin;
			}
			if (currPin == null) {
				throw new Exception("PIN not set");				
			}
			String cmd = null;
			// "read" fetches the panel clock into the "clock" io value and sends no command. Any
			// other value must have the form "YYYY-MM-DD hh:mm:ss", and its parts are copied into
			// the request fields.
			if (target.equals("clock")) {
				if (val.equals("read")) {
					// requests the time do not send cmd and call the consumer
					requestAndProcess("/xml/info/dateTime.xml", DATE_TIME_CONSUMER);
					return;
				} else {
					String[] date_time = val.split(" ");
					String[] ymd = date_time[0].split("-");
					String[] hms = date_time[1].split(":");
					cmd = "cmd=setTimeStamp&YYYY=" + ymd[0] + "&MM=" + ymd[1] + "&dd=" + ymd[2] + 
						"&hh=" + hms[0] + "&mm=" + hms[1] + "&ss=" + hms[2];
				}
			} else if (target.startsWith("o")) {
				// Outputs, partitions and scenarios are 1-based in the command names but sent
				// 0-based, so "o3" is sent as outputId=2.
				int idx = Integer.parseInt(target.substring(1)) - 1;
				cmd = "cmd=setOutput&outputId=" + idx + "&outputValue=" + val;
			} else if (target.startsWith("p")) {
				if (func.equals("armed")) {
					int idx = Integer.parseInt(target.substring(1)) - 1;
					// Value "0" (disarm) is sent as 3 and "imm" as 2; any other value, such as
					// "1", is passed through unchanged.
					if ("0".equals(val)) {
						val = "3";
					} else if ("imm".equals(val)) {
						val = "2";
					}
					cmd = "cmd=setArmPartition&partitionId=" + idx + "&partitionValue=" + val;
				}
			} else if (target.startsWith("z")) {
				if (func.equals("bypass")) {
					// Unlike outputs and partitions, the zone number is sent as given, without
					// subtracting 1.
					int idx = Integer.parseInt(target.substring(1));
					cmd = "cmd=setByPassZone&zoneId=" + idx + "&zoneValue=" + val;
				}
			} else if (target.startsWith("scen")) {
				if ("1".equals(val)) {
					// Scenarios only run on value "1". Any other value leaves cmd null and is
					// reported as an unknown command.
					int scen = Integer.parseInt(target.substring(4)) - 1;
					cmd = "cmd=setMacro&macroId=" + scen;
				}
			}
			if (cmd == null) {
				throw new Exception("unknown command");
			}
			
			// On success the panel returns the cmdOk page, and on failure the redirect page.
			// CMD_CONSUMER checks the text it receives.
			String path = "/xml/cmd/cmdOk.xml?pin=" + currPin + "&" + cmd + "&redirectPage=/xml/cmd/cmdError.xml";
			requestAndProcess(path, CMD_CONSUMER);
			
			synchronized (pollingkLock) {
				pollingkLock.notify();
			}		
		} catch (Exception e) {
			errorLog("Error executing command '" + command + " = " + maskPin(value) + "': " + e.getMessage());
		}
	}

	/**
	 * Writes an io value, with or without an event depending on genEvent. When uiSetVisible is
	 * true it also shows "<name>.1" and hides "<name>.0" for the value "1", and does the reverse
	 * for any other value, so exactly one of the two indicator elements is visible.
	 */
	protected void ioWrite(String name, String value, boolean uiSetVisible) {
		if (genEvent) {
			super.ioWrite(name, value);
		} else {
			super.ioWriteNoEvents(name, value);
		}
		if (uiSetVisible) {
			if ("1".equals(value)) {
				uiSet(name + ".1", "visible", "true");
				uiSet(name + ".0", "visible", "false");
			} else {
				uiSet(name + ".1", "visible", "false");
				uiSet(name + ".0", "visible", "true");
			}
		}
	}

	@Override
	protected void uiSet(String id, String attr, String value) {
		super.uiSet(id, attr, value);
	}

	@Override
	protected void messageLog(String message) {
		super.messageLog(message + " [" + name + "]");
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}

	/**
	 * Writes the event to the system security log, using the panel's date and time when given, and
	 * adds a GUI entry stamped with the current local time. The list is trimmed to logSize, newest
	 * first, and the full log HTML, the "log0" banner and the saved variable are refreshed on
	 * every call.
	 */
	void securityLog(String date, String time, String event, String generator, String means) {
		String message = event;
		if (generator != null) {
			message += " - " + generator;
		}
		if (means != null) {
			message += " - " + means;
		}
		if (date != null) {
			raldabex.securityLog(name + " - " + date + " " + time + " - " + message);
		} else {
			raldabex.securityLog(name + " - " + message);
		}

		Date now = new Date();
		date = logsDateFormat.format(now);
		time = logsTimeFormat.format(now);
		String guiEntry = date + " " + time + "<br /><div style=\"font-size:17px\">" + message + "</div>";
		// The newest entry goes to index 0, so trimming from index logSize drops the oldest ones;
		// with logSize 20, a 21st entry removes the entry at index 20.
		logs.add(0, guiEntry);
		while (logs.size() > logSize) {
			logs.remove(logSize);
		}
		
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < logs.size(); i++) {
			guiEntry = logs.get(i);
			text.append("<div style=\"padding:3px\">").append(guiEntry).append("</div>");
		}
		uiSet("log", "value", text.toString());
		uiSet("log0", "value", message);
		// loop clears "log0" about 5 seconds after this timestamp.
		lastLogTs = now.getTime();
		
		saveLogs();
	}

	/**
	 * Serializes the log Vector and stores it as Base64 text in the user variable that loadLogs
	 * reads back. Failures are ignored, so the in-memory log stays correct even if saving fails.
	 */
	private void saveLogs() {
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		try {
			out = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(out);
			oos.writeObject(logs);
			userBase.varSet(logVar, new String(Base64.encodeBase64(out.toByteArray())));
		} catch (Exception e) {
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				oos.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Base for page parsers. It keeps the stack of open element names, so data() can see its
	 * parent path: elements.get(0) is the root and getCurrentElement() is the innermost element.
	 * Each consumer is a single field reused on every poll, so any state it keeps carries over to
	 * the next page.
	 */
	abstract class XMLConsumer {
		
		protected List<String> elements = new ArrayList<>();
		
		void start(String element) {
			elements.add(element);
		}
		
		/**
		 * Pops without checking the name; this relies on the parser emitting balanced start and
		 * end events.
		 */
		void end(String element) {
			elements.remove(elements.size() - 1);
		}

		protected String getCurrentElement() {
			if (elements.isEmpty()) {
				return null;
			}
			return elements.get(elements.size() - 1);
		}
		
		abstract void data(String data) throws Exception;
	}
	
	/**
	 * Reads the product details. The last space-separated word of productName becomes model, for
	 * example "ABC 64" gives "64". The three revision parts are joined with dots and written when
	 * the build part arrives, so they must appear in high, low, build order.
	 */
	final XMLConsumer GENERAL_INFO_CONSUMER = new XMLConsumer() {
		String revision;
		
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("productName")) {
					ioWrite("model", data, false);
					int sepIdx = data.lastIndexOf(' ');
					model = data.substring(sepIdx + 1).trim();
				} else if (currElement.equals("productHighRevision")) {
					revision = data;
				} else if (currElement.equals("productLowRevision")) {
					revision += "." + data;
				} else if (currElement.equals("productBuildRevision")) {
					revision += "." + data;
					ioWrite("revision", revision, false);
				} else if (currElement.equals("webServerFW")) {
					ioWrite("webserverfw", data, false);
				} else if (currElement.equals("webServerHTML")) {
					ioWrite("webserverhtml", data, false);
				}
			}
		}
	};

	/**
	 * Writes any text on the date-time page, read as epoch seconds, to "clock" as a GMT date
	 * string.
	 */
	final XMLConsumer DATE_TIME_CONSUMER = new XMLConsumer() {
		@Override
		void data(String data) {
			ioWrite("clock", timestampToEventsDate(data), false);
		}
	};

	/**
	 * Maps the faults page into io values by the second-level element (elements.get(1)) and, for
	 * nested values, the third-level element.
	 */
	final XMLConsumer FAULTS_CONSUMER = new XMLConsumer() {
		private int currPeripheralId;
		@Override
		void data(String data) {
			if (elements.size() >= 2) {
				String el1 = elements.get(1);
				if (el1.equals("busPeripherals")) {
					ioWrite("bus.peripherals.ko", data.equals("OK") ? "0" : "1", true);
				} else if (el1.equals("panelStatus")) {
					ioWrite("panel.tamper", data, true);
				}
				if (elements.size() >= 3) {
					String el2 = elements.get(2);
					if (el1.equals("battery")) {
						if (el2.equals("low")) {
							ioWrite("battery.low", data, true);
						} else if (el2.equals("bad")) {
							ioWrite("battery.bad", data, true);
						} else if (el2.equals("voltage")) {
							// The raw voltage reading is divided by 4145.73 and shown with one
							// decimal; for example, 53000 gives "12.8".
							ioWrite("battery.volt", String.format(Locale.US, "%.1f", Integer.parseInt(data) / 4145.73), false);
						}
					} else if (el1.equals("powerSupply")) {
						if (el2.equals("no")) {
							ioWrite("power.no", data, true);
						} else if (el2.equals("ko")) {
							ioWrite("power.ko", data, true);
						} else if (el2.equals("low")) {
							ioWrite("power.low", data, true);
						} else if (el2.equals("voltage")) {
							ioWrite("power.volt", String.format(Locale.US, "%.1f", Integer.parseInt(data) / 4145.73), false);
						}
					} else if (el1.equals("gsm") || el1.equals("pstn")) {
						String currElement = getCurrentElement();
						if (currElement.equals("id")) {
							// Peripheral ids are 0-based on the page and written 1-based, so id
							// "0" followed by a description writes "gsm.1.descr". This only works
							// if id comes before the other fields of the same peripheral.
							currPeripheralId = Integer.parseInt(data) + 1;
						} else if (currElement.equals("description")) {
							ioWrite(el1 + "." + currPeripheralId + ".descr", data, false);
						} else if (currElement.equals("state")) {
							ioWrite(el1 + "." + currPeripheralId + ".state", data.replace("_PERIPHERAL", "").toLowerCase(Locale.ENGLISH), false);
						} else if (currElement.equals("networkKo")) {
							ioWrite(el1 + "." + currPeripheralId + ".network.ko", data, true);
						}
					} else if (el1.equals("ethernet") || el1.equals("bus") || el1.equals("fuses")) {
						// Any third-level element whose name ends in "ko" (in any case) sets
						// "<el1>.ko", so several such elements overwrite the same value.
						if (el2.toLowerCase(Locale.ENGLISH).endsWith("ko")) {
							ioWrite(el1 + ".ko", data, true);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Turns entries of the panel log page into securityLog calls. It only reports entries newer
	 * than lastId, which lives on between polls.
	 */
	final XMLConsumer LOG_CONSUMER = new XMLConsumer() {
		private Long lastId;
		private String id;
		private String time;
		private String date;
		private String event;
		private String generator;
		private String means;
		@Override
		void start(String element) {
			super.start(element);
			// Clears the fields at each new entry, so a field missing from one entry is not taken
			// from the previous entry.
			if (element.equals("log")) {
				means = null;
				generator = null;
				event = null;
				date = null;
				time = null;
				id = null;
			}
		}
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("id")) {
					id = data;
				} else if (currElement.equals("time")) {
					time = data;
				} else if (currElement.equals("data")) {
					date = data;
				} else if (currElement.equals("event")) {
					event = data;
				} else if (currElement.equals("generator")) {
					generator = data;
				} else if (currElement.equals("means")) {
					means = data;
				}
			}
		}
		@Override
		void end(String element) {
			super.end(element);
			// The first entry ever seen only sets lastId and is not logged, so events already on
			// the page at startup are not repeated. After that, an entry is logged if its id is
			// higher, or if it is more than 100 below lastId (an id restart). For example, with
			// lastId 500, id 501 is logged, 480 is skipped and 3 is logged.
			if (element.equals("log")) {
				if (lastId == null) {
					lastId = Long.parseLong(id);
				} else {
					long idl = Long.parseLong(id);
					if (idl > lastId || lastId - idl > 100) {
						securityLog(date, time, event, generator, means);
						lastId = idl;
					}
				}
			}
		}
	};
	
	/**
	 * Numbers outputs 1, 2, 3… in document order and writes the text of each output element as
	 * "o<n>.name".
	 */
	final XMLConsumer OUTPUTS_DESCRIPTION_CONSUMER = new XMLConsumer() {
		private int idx;
		@Override
		void start(String element) {
			super.start(element);
			if (element.equals("outputsDescription")) {
				idx = 0;
			} else if (element.equals("output")) {
				idx++;
			}
		}
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("output")) {
					ioWrite("o" + idx + ".name", data, false);
				}
			}
		}
	};

	/**
	 * Collects type and status for each output and, at the output's end, writes "o<n>" as 1 for
	 * "ON" and 0 otherwise. Outputs typed "NOT_USED", or with no type, are skipped, but they still
	 * use up an index so numbering matches the description page.
	 */
	final XMLConsumer OUTPUTS_STATUS_CONSUMER = new XMLConsumer() {
		private int idx;
		private String status;
		private String type;
		
		@Override
		void start(String element) {
			super.start(element);
			if (element.equals("outputsStatus")) {
				idx = 0;
			} else if (element.equals("output")) {
				idx++;
				type = null;
				status = null;
			}
		}
		
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("status")) {
					status = data;
				} else if (currElement.equals("type")) {
					type = data;
				}
			}
		}
		
		@Override
		void end(String element) {
			super.end(element);
			if (element.equals("output") && type != null && !type.equals("NOT_USED")) {
				ioWrite("o" + idx, "ON".equals(status) ? "1" : "0", true);
			}
		}
	};
	
	/**
	 * Creates a new Partition for each described partition, numbered in document order; running it
	 * again replaces existing entries and their state.
	 */
	final XMLConsumer PARTITIONS_DESCRIPTION_CONSUMER = new XMLConsumer() {
		private int idx;
		@Override
		void start(String element) {
			super.start(element);
			if (element.equals("partitionsDescription")) {
				idx = 0;
			} else if (element.equals("partition")) {
				idx++;
			}
		}
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("partition")) {
					Partition p = new Partition(idx);
					partitions.put(idx, p);
					p.setName(data);
				}
			}
		}
	};
	
	/**
	 * Positions are counted the same way as on the description page. Statuses for partitions that
	 * were never described are ignored.
	 */
	final XMLConsumer PARTITIONS_STATUS_CONSUMER = new XMLConsumer() {
		private int idx;
		@Override
		void start(String element) {
			super.start(element);
			if (element.equals("partitionsStatus")) {
				idx = 0;
			} else if (element.equals("partition")) {
				idx++;
			}
		}
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("partition")) {
					Partition p = partitions.get(idx);
					if (p != null) {
						p.setStatus(data);
					}
				}
			}
		}
	};
	
	/**
	 * Creates a Zone per described zone, numbered in document order. The text sets the name and
	 * replaces the default "Zone n".
	 */
	final XMLConsumer ZONES_DESCRIPTION_CONSUMER = new XMLConsumer() {
		private int idx;
		@Override
		void start(String element) {
			super.start(element);
			if (element.equals("zonesDescription")) {
				idx = 0;
			} else if (element.equals("zone")) {
				idx++;
			}
		}
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("zone")) {
					Zone z = new Zone(idx);
					zones.put(idx, z);
					z.setName(data);
				}
			}
		}
	};
	
	/**
	 * Collects the child values of each zone and applies them at the zone's end. Zones whose
	 * status is "NOT_USED" or missing are skipped but still counted, so indices stay aligned with
	 * the description page.
	 */
	final XMLConsumer ZONES_STATUS_CONSUMER = new XMLConsumer() {
		private int idx;
		private String status;
		private String bypass;
		private String alarm;
		private String memoryAlarm;

		@Override
		void start(String element) {
			super.start(element);
			if (element.equals("zonesStatus")) {
				idx = 0;
			} else if (element.equals("zone")) {
				idx++;

				status = null;
				bypass = null;
				alarm = null;
				memoryAlarm = null;
			}
		}
		
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("status")) {
					status = data;
				} else if (currElement.equals("bypass")) {
					bypass = data;
				} else if (currElement.equals("alarm")) {
					alarm = data;
				} else if (currElement.equals("memoryAlarm")) {
					memoryAlarm = data;
				}
			}
		}
		
		@Override
		void end(String element) {
			super.end(element);
			if (element.equals("zone") && status != null && !status.equals("NOT_USED")) {
				Zone z = zones.get(idx);
				// A zone with a status but no description entry is created here with its default
				// name.
				if (z == null) {
					z = new Zone(idx);
					zones.put(idx, z);
				}
				z.setState(status, bypass, alarm, memoryAlarm);
			}
		}
	};

	/**
	 * Reads only values exactly four levels deep (root, type, item, field). It writes
	 * "<type>.<n>.descr" and "<type>.<n>.state", with n taken from the 0-based id plus 1.
	 */
	final XMLConsumer REAL_TIME_PERIPHERALS_CONSUMER = new XMLConsumer() {
		private int currPeripheralId;
		@Override
		void data(String data) {
			// Id must come before description and state within an item, because they use the id
			// held from the last id element.
			if (elements.size() == 4) {
				String type = elements.get(1);
				String prm = elements.get(3);
				if (prm.equals("id")) {
					currPeripheralId = Integer.parseInt(data) + 1;
				} else if (prm.equals("description")) {
					ioWrite(type + "." + currPeripheralId + ".descr", data, false);
				} else if (prm.equals("state")) {
					ioWrite(type + "." + currPeripheralId + ".state", data.replace("_PERIPHERAL", "").toLowerCase(Locale.ENGLISH), false);
				}
			}
		}
	};

	/**
	 * Numbers scenarios 1, 2, 3… in document order and writes "scen<n>.name"; command() turns
	 * "scen<n>" back into macroId n-1.
	 */
	final XMLConsumer SCENARIOS_DESCRIPTION_CONSUMER = new XMLConsumer() {
		private int idx;
		@Override
		void start(String element) {
			super.start(element);
			if (element.equals("scenariosDescription")) {
				idx = 0;
			} else if (element.equals("scenario")) {
				idx++;
			}
		}
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("scenario")) {
					ioWrite("scen" + idx + ".name", data, false);
				}
			}
		}
	};

	/**
	 * Reads temperatures, signal and credit details. Temperatures keep only the first
	 * space-separated token, for example "21.5 C" gives "21.5", and an unparsable value is skipped
	 * without writing.
	 */
	final XMLConsumer LARES_STATUS_CONSUMER = new XMLConsumer() {
		@Override
		void data(String data) {
			String currElement = getCurrentElement();
			if (currElement != null) {
				if (currElement.equals("indoor")) {
					try {
						ioWrite("temp.in", Float.parseFloat(data.split(" ")[0]) + "", false);
					} catch (Exception e) {
					}
				} else if (currElement.equals("outdoor")) {
					try {
						ioWrite("temp.out", Float.parseFloat(data.split(" ")[0]) + "", false);
					} catch (Exception e) {
					}
				} else if (currElement.equals("signalStrenght")) {
					ioWrite("gsm.signal", data, false);
				} else if (currElement.equals("credit")) {
					// This exact value is reported as credit 0.
					if (data.equals("4294967295")) {
						data = "0";
					}
					// The third-level element name is part of the io name, so credit and expiry
					// are kept apart for each such element.
					ioWrite("gsm." + elements.get(2) + ".credit", data, false);
				} else if (currElement.equals("expiry")) {
					ioWrite("gsm." + elements.get(2) + ".exp", timestampToEventsDate(data), false);
				}
			}
		}
	};

	/**
	 * The command page must contain only "cmdSent" (in any case). Any other text throws, and
	 * command() logs the error and does not wake the poll loop.
	 */
	final XMLConsumer CMD_CONSUMER = new XMLConsumer() {
		@Override
		void data(String data) throws Exception {
			if (!data.equalsIgnoreCase("cmdSent")) {
				throw new Exception("Command error");
			}
		}
	};

	/**
	 * Converts epoch seconds to milliseconds and formats them as "yyyy-MM-dd HH:mm:ss" in GMT.
	 * Non-numeric input throws NumberFormatException.
	 */
	String timestampToEventsDate(String timestamp) {
		return eventsTimeFormat.format(Long.parseLong(timestamp) * 1000);
	}
}
