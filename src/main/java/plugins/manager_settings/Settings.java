/*
 * Backs a settings editor: it reads a field and driver schema, loads an ini-style properties file
 * into static in-memory collections of devices, ports, loggers, cameras and similar elements, and
 * lets UI commands edit them before writing the file back. StartupEvent must run first; it calls
 * loadStructure and then loadIniFile, because ini parsing looks up the schema fields and IO server
 * types. UI commands and form submits from userCommand and userSubmit change the shared static
 * maps and set a not-saved flag. They also re-run validation by calling each element's
 * writeIniDeclaration with a null writer, and the resulting errors map decides whether saving is
 * allowed. Saving writes a temporary file and renames it over the ini file, and one string
 * constant serializes loading and saving.
 */
package plugins.manager_settings;

import com.raldabex.Configuration;
import com.raldabex.RaldabexFile;
import com.raldabex.userBase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;

/**
 * Holds all state in static fields and exposes static entry points. It relies on the inherited
 * userBase helpers for UI access and on errorLog and messageLog for output. Nothing here is per
 * instance, so every session edits the same in-memory settings.
 */
public class Settings extends userBase {
	
	/**
	 * Compared against the project argument of pageEvent so that page events of other projects are
	 * ignored, and used by uiClearEvent to address this project's page.
	 */
	private static final String PROJECT_NAME = "manager_settings";
	
	/**
	 * Prepended to UI element ids by the uiSet and uiGet helpers and expected at the start of
	 * every command; userCommand and userSubmit answer null to commands that lack it, and strip it
	 * before dispatching.
	 */
	static final String PREFIX = "__raldabex__stng.";
	/**
	 * Relative path of the settings file, opened in the working directory. The same constant is
	 * also the monitor that loadIniFile and writeIniFile synchronize on, so a load and a save in
	 * this class never interleave.
	 */
	static final String INI_FILE = "raldabex.ini";
	/**
	 * Schema file with the regex, fields and ioservers objects, read through RaldabexFile by
	 * loadStructure each time the structure is (re)loaded.
	 */
	private static final String FIELDS_FILE = "plugins/manager_settings/settings.json";
	
	/**
	 * Levels understood by log; a value outside 0 to 3 falls through the switch and nothing is
	 * written.
	 */
	static final int LOG_ERROR = 0;
	static final int LOG_VERBOSE = 1;
	static final int LOG_WARNING = 2;
	static final int LOG_MESSAGE = 3;
	
	/**
	 * Only lowercase ASCII letters and digits, at least one: "cam1" matches, "Cam1" and "cam-1" do
	 * not.
	 */
	static final String STANDARD_ID_REGEX = "[a-z0-9]+";
	
	static HashMap<String, String> infos = new HashMap<>();
	
	/**
	 * When true, getStackTrace appends the full stack trace even if verbose logging is off in
	 * Configuration.
	 */
	private static boolean debug = true; // DEBUG
	
	/**
	 * Schema-defined settings keyed by field id, replaced wholesale by each loadStructure call;
	 * loadIniFile and userCommand look values up here before treating a key as an extra field.
	 */
	static SynchronizedStringHashMap<Field> fields;
	/**
	 * IO server types keyed by id: built-in ones by their key in the schema JSON, driver ones by
	 * the uppercased driver folder name. loadIniFile looks types up with the ini value uppercased.
	 */
	static SynchronizedStringHashMap<IOServerType> iosTypes;
	
	/**
	 * Ini keys that match no schema field, stored with the key's original case so they are written
	 * back unchanged.
	 */
	static SynchronizedStringHashMap<Field> extraFields;
	/**
	 * This and the following element collections are recreated empty at the start of every
	 * loadIniFile, so a revert discards all unsaved in-memory edits.
	 */
	static SynchronizedStringHashMap<IRTrans> irTrans;
	static SynchronizedStringHashMap<CommPort> commPorts;
	static SynchronizedStringHashMap<IOServer> ioServers;
	static SynchronizedStringHashMap<DLogger> dLoggers;
	static SynchronizedStringHashMap<Location> locations;
	static SynchronizedStringHashMap<DMX> dmxs;
	static SynchronizedStringHashMap<Timer> timers;
	static SynchronizedStringHashMap<SlimPlayer> slimPlayers;
	static SynchronizedStringHashMap<Camera> cameras;
	/**
	 * Grids have no id in the ini list; UI commands address them by 1-based position in this
	 * vector, so removing one shifts the positions of the later ones.
	 */
	static Vector<Grid> grids;
	
	/**
	 * Validation problems keyed by string, rebuilt from scratch by checkAll and pruned per element
	 * by removeErrorsWithElement; while it is non-empty showErrors disables saving and
	 * writeIniFile refuses to rename.
	 */
	static SynchronizedStringHashMap<Error> errors;
	
	/**
	 * Becomes true only after StartupEvent completes without an exception; until then both command
	 * handlers return null and do nothing.
	 */
	private static boolean initialized = false;
	/**
	 * Set by every editing command, cleared after a load or successful save; each command
	 * handler's finally block mirrors it into the "notsaved" element's visibility.
	 */
	private static boolean not_saved_changes = false;
	
	
	
	
	/**
	 * The order matters: loadStructure fills fields and iosTypes, which loadIniFile needs to map
	 * keys and server types. Any Throwable is logged, leaving initialized false and the loading
	 * indicator visible.
	 */
	public static void StartupEvent() {
		try{
			log(LOG_VERBOSE, "application started");
			
			loadStructure();
			
			// update validation format
			for(Field f : fields.values()){
				// Pushes each field's value format to the UI as its validation rule; the key rule
				// is sent only when the field defines one, so fields without a key format keep
				// whatever the UI had.
				uiSet(f.getId(), "validatevalue", f.getFormat());
				
				String keyFormat = f.getKeyFormat();
				if(keyFormat != null) uiSet(f.getId(), "validatekey", keyFormat);
			}
			
			// Runs only after the validation rules are set, and the loading indicator is hidden
			// only if this also succeeds.
			loadIniFile();
			
			uiSet("loading", "visible", "false");
			log(LOG_VERBOSE, "initialization complete");
			initialized = true;
			
		} catch(Throwable e) {
			log(LOG_ERROR, "initialization error - " + getStackTrace(e));
		}
	}
	
	
	
	
	
	/**
	 * Parses the schema and rebuilds fields and iosTypes from nothing. A missing "regex", "fields"
	 * or "ioservers" object makes getJSONObject throw, which propagates to StartupEvent or to the
	 * revert command and aborts the load.
	 */
	private static void loadStructure() throws Exception {
		log(LOG_VERBOSE, "loading '" + FIELDS_FILE + "' file");
		
		RaldabexFile file = new RaldabexFile(FIELDS_FILE, null);
		byte[] bytes = file.getBytes();
		// RaldabexFile.getBytes returning null is treated as the file being absent.
		if(bytes == null) throw new Exception("file '" + FIELDS_FILE + "' not found");
		
		// Decoded explicitly as UTF-8 rather than with the platform default charset.
		JSONObject settings = new JSONObject(new String(bytes, "UTF-8"));
		
		
		// The shared regex object is handed to every Field.parse call, so field definitions can
		// refer to named patterns kept in one place.
		JSONObject regexObj = settings.getJSONObject("regex");
		
		
		// FIELDS --------------------------------------------------------------------------------
		fields = new SynchronizedStringHashMap<Field>();
		JSONObject obj = settings.getJSONObject("fields");
		Iterator<?> keys = obj.keys();
		while( keys.hasNext() ){
			String fieldId = (String) keys.next();
			JSONObject fieldObj = obj.getJSONObject(fieldId);
			
			Field f = Field.parse(fieldId, fieldObj, regexObj);
			// Stored under the id the parsed Field reports, not under the raw JSON key.
			fields.put(f.getId(), f);
		}
		
		
		
		// IO SERVERS TYPES -----------------------------------------------------------------------
		iosTypes = new SynchronizedStringHashMap<IOServerType>();
		
		obj = settings.getJSONObject("ioservers");
		keys = obj.keys();
		while( keys.hasNext() ){
			String iosId = (String) keys.next();
			JSONObject iosObj = obj.getJSONObject(iosId);
			
			IOServerType iot = IOServerType.parse(iosId, iosObj);
			iosTypes.put(iot.getId(), iot);
		}
		
		// Driver schemas are added only after the built-in types are in the map, and before the
		// type list is sent to the UI, so drivers appear in the "ios.type" choices.
		addUserDriversSchemas();
		
		// Fills the type selector in the new-IO-server form, in sorted order.
		updateList(iosTypes.sortedValues(), "ios.type");
	}
	
	
	/**
	 * Collects one settings.json path per driver name, first from the bundled jar and then from
	 * the drivers folder, where a folder path replaces a jar path with the same name. Each file is
	 * then parsed into an IOServerType. A single bad driver is logged and skipped, but failing to
	 * open the jar also skips the folder scan, because both share the outer try.
	 */
	private static void addUserDriversSchemas() {
		try{
			HashMap<String, String> drivers_settings = new HashMap<String, String>();
			
			// drivers bundled in raldabex.jar
			JarFile jar = new JarFile(new File("raldabex.jar"), false, JarFile.OPEN_READ);
			Enumeration<JarEntry> entries = jar.entries();
			while(entries.hasMoreElements()){
				String entry = entries.nextElement().getName();
				
				// Splits on runs of forward or back slashes. For example
				// "drivers/mydrv/settings.json" gives ["drivers", "mydrv", "settings.json"], while
				// deeper paths such as "drivers/mydrv/x/settings.json" have four parts and are
				// skipped.
				String[] path = entry.split("[/\\\\]+");
				if(path.length != 3) continue;
				if(!path[0].equals("drivers")) continue;
				if(!path[2].equals("settings.json")) continue;
				
				// If the jar holds the same driver twice, the first entry seen is kept.
				if(!drivers_settings.containsKey(path[1])) drivers_settings.put(path[1], entry);
			}
			jar.close();
			
			
			// drivers
			File f = new File("drivers");
			// The folder is optional; without it only the bundled schemas are used.
			if(f.exists() && f.isDirectory()){
				File[] drivers = f.listFiles();
				for(File driverFolder : drivers){
					String driverName = driverFolder.getName();
					// Plain files at the top of the drivers folder are ignored; only subfolders
					// with a regular settings.json file count.
					if(!driverFolder.isDirectory()) continue;
					
					File settingsFile = new File(driverFolder, "settings.json");
					if(!settingsFile.exists() || !settingsFile.isFile()) continue;
					
					// Overwrites any jar path collected for the same folder name. The match is
					// case-sensitive here, so "mydrv" and "MyDrv" stay as two entries even though
					// both uppercase to the same key later.
					drivers_settings.put(driverName, settingsFile.getPath());
				}
			}
			
			
			for(Map.Entry<String, String> d : drivers_settings.entrySet()){
				// The uppercased name is both the map key and the name of the object read from the
				// file: folder "mydrv" needs a top-level "MYDRV" object in its settings.json.
				String driverName = d.getKey().toUpperCase();
				RaldabexFile file = new RaldabexFile(d.getValue(), null);
				// If getBytes returns null, the String constructor below throws, and the inner
				// catch logs that driver by name and moves on.
				byte[] bytes = file.getBytes();
				
				try{
					JSONObject settings = new JSONObject(new String(bytes, "UTF-8"));
					
					IOServerType iot = IOServerType.parse(driverName, settings.getJSONObject(driverName));
					iosTypes.put(driverName, iot);
					
				} catch(Exception e) {
					log(LOG_ERROR, "error loading driver settings '" + driverName + "' - " + e.getLocalizedMessage());
				}
			}
			
			
		} catch(Exception e) {
			log(LOG_ERROR, "error loading drivers settings - " + e.getLocalizedMessage());
		}
	}
	
	
	
	/**
	 * Rebuilds every element collection from the ini file in two passes. The first pass sorts each
	 * property into a timer, a schema or extra field value, or a per-element key kept in
	 * lowCaseProperties. The second pass creates elements from their id lists and then fills in
	 * their attributes. Setter validation errors are logged and skipped so one bad value does not
	 * stop the load; any other exception aborts it.
	 */
	private static void loadIniFile() throws Exception {
		synchronized(INI_FILE){
			log(LOG_VERBOSE, "loading '" + INI_FILE + "' file");
			
			extraFields = new SynchronizedStringHashMap<Field>();
			irTrans = new SynchronizedStringHashMap<IRTrans>();
			commPorts = new SynchronizedStringHashMap<CommPort>();
			ioServers = new SynchronizedStringHashMap<IOServer>();
			dLoggers = new SynchronizedStringHashMap<DLogger>();
			locations = new SynchronizedStringHashMap<Location>();
			dmxs = new SynchronizedStringHashMap<DMX>();
			timers = new SynchronizedStringHashMap<Timer>();
			slimPlayers = new SynchronizedStringHashMap<SlimPlayer>();
			cameras = new SynchronizedStringHashMap<Camera>();
			grids = new Vector<Grid>();
			
			// Stays null if opening fails; the finally block's close then throws on null, and that
			// is swallowed.
			FileInputStream is = null;
			
			try{
				is = new FileInputStream(INI_FILE);
				
				Properties p = new Properties();
				// Properties.load on an InputStream decodes the file as ISO-8859-1 and handles
				// escapes and continuation lines itself.
				p.load(is);
				
				
				// Maps lowercase key to the field's real id so ini keys match fields regardless of
				// case, e.g. "HTTPPORT" or "httpport" both reach a field whose id is "httpPort".
				HashMap<String, String> lowCaseFields = new HashMap<String, String>(fields.size());
				for(String key : fields.keySet()) lowCaseFields.put(key.toLowerCase(), key);
				
				HashMap<String, String> lowCaseProperties = new HashMap<String, String>();
				for(String param : p.stringPropertyNames()){
					// Only surrounding whitespace is trimmed here; id lists and field values also
					// have their inner whitespace removed later.
					String value = p.getProperty(param).trim();
					String paramLowCase = param.toLowerCase();
					
					
					// Keys that belong to elements are set aside for the second pass. The four
					// camera keys and the data logger interval key excluded here are ordinary
					// settings, so they fall through to the field lookup. For example
					// "camerasrefreshmillis" becomes a field value, while "camera.cam1.url" waits
					// for the cameras section.
					if(paramLowCase.startsWith("ioservers") || paramLowCase.equals("commports") || paramLowCase.startsWith("commport.") || paramLowCase.startsWith("irtrans") || paramLowCase.startsWith("location") || (paramLowCase.startsWith("datalogger") && !paramLowCase.equals("dataloggerconsolidationexecutioninterval")) || paramLowCase.startsWith("dmxservers") || paramLowCase.startsWith("slimplayer") || (paramLowCase.startsWith("camera") && !paramLowCase.equals("camerasrecordingmotiontriggerseconds") && !paramLowCase.equals("camerasrefreshmillis") && !paramLowCase.equals("camerasminfreespacebytes") && !paramLowCase.equals("camerasresizedquality"))){
						lowCaseProperties.put(paramLowCase, value);
						continue;
					}
					
					// Timers are built at once because they have no per-timer keys. The list loses
					// all whitespace and is split on runs of commas, and a leading "#" marks a
					// disabled entry: "t1, #t2,,t3" gives t1 enabled, t2 disabled and t3 enabled.
					if(paramLowCase.equals("timers")){
						String[] tmrs = value.replaceAll("\\s+", "").split(",+");
						for(int i=0; i<tmrs.length; i++){
							String id = tmrs[i];
							// A list that starts with a comma yields an empty first element, which
							// is skipped.
							if(id.length() == 0) continue;
							boolean enabled = true;
							if(id.charAt(0) == '#'){
								enabled = false;
								id = id.substring(1);
							}
							
							// The check ignores case, so a repeated id such as "t1,T1" keeps only
							// the first occurrence.
							if(!timers.containsKeyIgnoreCase(id)){
								Timer t = new Timer(id, false);
								t.setEnabled(enabled);
								timers.put(t.getId(), t);
							}
						}
						
						continue;
					}
					
					
					// Anything not claimed above and matching no schema field becomes an extra
					// field under the key exactly as written in the file.
					String fieldId = lowCaseFields.get(paramLowCase);
					Field f;
					if(fieldId != null) f = fields.get(fieldId);
					else { // add new extra field
						f = new Field(param, null, null, null);
						extraFields.put(f.getId(), f);
					}
						
					try{
						// All whitespace inside the value is removed before validation. A rejected
						// value is logged, and the field keeps whatever it had.
						f.setValue(value.replaceAll("\\s+", ""));
					} catch(InputException e) {
						log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
					}
				}
				
				
				// irtrans
				String idList = lowCaseProperties.get("irtrans");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!irTrans.containsKeyIgnoreCase(id)){
							IRTrans ir = new IRTrans(id, false);
							ir.setEnabled(enabled);
							irTrans.put(ir.getId(), ir);
							
							// ip if present
							try{
								// Per-element keys are built from the lowercased id, so id "Ir1"
								// reads "irtransip.ir1". When the key is absent, null is passed to
								// the setter.
								ir.setIP(lowCaseProperties.get("irtransip." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
						}
					}
				}
				
				
				// ports
				idList = lowCaseProperties.get("commports");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!commPorts.containsKeyIgnoreCase(id)){
							// A port is created only when its type key exists, and the type is
							// lowercased so the detail pass below can compare it with literal
							// lowercase names.
							String type = lowCaseProperties.get("commport." + id.toLowerCase() + ".type");
							if(type != null){
								CommPort commPort = new CommPort(id, type.toLowerCase(), false);
								commPort.setEnabled(enabled);
								commPorts.put(commPort.getId(), commPort);
							}
							else log(LOG_ERROR, "error loading '" + INI_FILE + "' file - Type not defined for CommPort '" + id + "'");
						}
					}
				}
				
				
				// ioservers
				idList = lowCaseProperties.get("ioservers");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!ioServers.containsKeyIgnoreCase(id)){
							// The declared type is uppercased before lookup, so "knx" in the file
							// finds an entry only if iosTypes holds it under "KNX". A server whose
							// type is missing or unknown is logged and not created.
							String type = lowCaseProperties.get("ioserverstype." + id.toLowerCase());
							if(type != null){
								IOServerType ioType = iosTypes.get(type.toUpperCase());
								if(ioType != null){
									IOServer ios = new IOServer(id, ioType, false);
									ios.setEnabled(enabled);
									ioServers.put(ios.getId(), ios);
								}
								else log(LOG_ERROR, "error loading '" + INI_FILE + "' file - Unknown type for IO Server '" + id + "': " + type);
							}
							else log(LOG_ERROR, "error loading '" + INI_FILE + "' file - Type not defined for IO Server '" + id + "'");
						}
					}
				}
				
				
				// comm ports details
				for(CommPort commPort : commPorts.values()){
					if(commPort.getType().equals("serial") || commPort.getType().equals("io")){
						// port id if present
						try{
							commPort.setPortId(lowCaseProperties.get("commport." + commPort.getId().toLowerCase() + ".id"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
						
						// params if present
						try{
							commPort.setParams(lowCaseProperties.get("commport." + commPort.getId().toLowerCase() + ".params"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
					}
					else if(commPort.getType().equals("server")){
						// ip if present
						try{
							commPort.setServerIP(lowCaseProperties.get("commport." + commPort.getId().toLowerCase() + ".ip"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
						
						// port if present
						try{
							commPort.setServerPort(lowCaseProperties.get("commport." + commPort.getId().toLowerCase() + ".port"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
						
						// params if present
						try{
							String prms = lowCaseProperties.get("commport." + commPort.getId().toLowerCase() + ".params");
							// Unlike the serial and io branch, params are left untouched when the
							// key is absent, and an empty string is still applied.
							if(prms != null) commPort.setParams(prms); // "" is valid
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
					}
					else if(commPort.getType().equals("irtrans")){
						// id if present
						try{
							commPort.setPortId(lowCaseProperties.get("commport." + commPort.getId().toLowerCase() + ".id"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
					}
				}
				
				
				// io servers details
				for(IOServer ios : ioServers.values()){
					// comm ids if present
					try{
						ios.setCommIds(lowCaseProperties.get("ioserverscomm." + ios.getId().toLowerCase()));
					} catch(InputException e) {
						log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
					}
					
					// ip if present
					try{
						ios.setIP(lowCaseProperties.get("ioserversip." + ios.getId().toLowerCase()));
					} catch(InputException e) {
						log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
					}
					
					// port if present
					try{
						ios.setPort(lowCaseProperties.get("ioserversport." + ios.getId().toLowerCase()));
					} catch(InputException e) {
						log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
					}
					
					// options if present
					ios.setOptions(lowCaseProperties.get("ioserversoptions." + ios.getId().toLowerCase()));
					
					// user if present
					try{
						ios.setAuthUser(lowCaseProperties.get("ioserversauth." + ios.getId().toLowerCase() + ".user"));
					} catch(InputException e) {
						log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
					}
					
					// password if present
					try{
						ios.setAuthPassword(lowCaseProperties.get("ioserversauth." + ios.getId().toLowerCase() + ".password"));
					} catch(InputException e) {
						log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
					}
					
					// shutdown if present
					try{
						ios.setShutdownInactive(lowCaseProperties.get("ioserversshutdowninactive." + ios.getId().toLowerCase()));
					} catch(InputException e) {
						log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
					}
				}
				
				
				// data loggers
				idList = lowCaseProperties.get("dataloggers");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!dLoggers.containsKeyIgnoreCase(id)){
							String type = lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".type");
							DLogger dl = new DLogger(id, type, false);
							dl.setEnabled(enabled);
							dLoggers.put(dl.getId(), dl);
							
							// decimals if present
							try{
								dl.setDecimals(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".decimals"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// resolution if present
							try{
								dl.setResolution(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".resolution"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// varset if present
							try{
								dl.setVarSet(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".varset"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// hour interval if present
							try{
								dl.setHourInterval(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".hourinterval"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// days before deleting if present
							try{
								dl.setDaysBeforeDelete(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".daysbeforedelete"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// days before month consolidation if present
							try{
								dl.setDaysBeforeMonthConsolidation(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".daysbeforemonthconsolidation"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// days before day consolidation if present
							try{
								dl.setDaysBeforeDayConsolidation(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".daysbeforedayconsolidation"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// days before hour consolidation if present
							try{
								dl.setDaysBeforeHourConsolidation(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".daysbeforehourconsolidation"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// hour consolidation factor if present
							try{
								dl.setHourConsolidationFactor(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".hourconsolidationfactor"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// Counter loggers read limit, delta, chart, slot and rates-log keys;
							// every other type reads the y-axis origin, range and out-of-range
							// mode instead.
							if(type != null){
								if(type.equals("counter")){
									// upper limit if present
									try{
										dl.setUpperLimit(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".counterupperlimit"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
									
									// max delta if present
									try{
										dl.setMaxDelta(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".countermaxdelta"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
									
									// separate charts if present
									try{
										dl.setSeparateCharts(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".separatecharts"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
									
									// slot alignment if present
									try{
										dl.setSlotAlign(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".slotalign"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
									
									// rates log file if present
									try{
										dl.setRatesLogFile(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".rateslogfile"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
								}
								else{
									// yaxis origin if present
									try{
										dl.setOrigin(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".origin"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
									
									// yaxis range if present
									try{
										dl.setRange(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".range"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
									
									// out of range mode if present
									try{
										dl.setOutOfRangeMode(lowCaseProperties.get("dataloggers." + id.toLowerCase() + ".outofrangemode"));
									} catch(InputException e) {
										log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
									}
								}
							}
						}
					}
				}
				
				
				// dmx
				idList = lowCaseProperties.get("dmxservers");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!dmxs.containsKeyIgnoreCase(id)){
							DMX dmx = new DMX(id, false);
							dmx.setEnabled(enabled);
							dmxs.put(dmx.getId(), dmx);
							
							// ip if present
							try{
								dmx.setIP(lowCaseProperties.get("dmxserversip." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// port if present
							try{
								String port = lowCaseProperties.get("dmxserversport." + id.toLowerCase());
								// A per-server port key wins; otherwise the shared
								// "dmxserversport" value is used, and null if neither is present.
								if(port == null) port = lowCaseProperties.get("dmxserversport");
								dmx.setPort(port);
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// comm if present
							try{
								dmx.setComm(lowCaseProperties.get("dmxserverscomm." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// srv id if present
							try{
								dmx.setServerId(lowCaseProperties.get("dmxserversid." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
						}
					}
				}
				
				
				// squeezebox
				idList = lowCaseProperties.get("slimplayers");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!slimPlayers.containsKeyIgnoreCase(id)){
							SlimPlayer sp = new SlimPlayer(id, false);
							sp.setEnabled(enabled);
							slimPlayers.put(sp.getId(), sp);
							
							// player id if present
							try{
								sp.setPlayerId(lowCaseProperties.get("slimplayerid." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
						}
					}
				}
				
				
				// locations
				idList = lowCaseProperties.get("locationbases");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!locations.containsKeyIgnoreCase(id)){
							Location loc = new Location(id, false);
							loc.setEnabled(enabled);
							locations.put(loc.getId(), loc);
							
							// ip if present
							try{
								loc.setIP(lowCaseProperties.get("locationbaseip." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// uuid-major-minor if present
							try{
								loc.setBeacon(lowCaseProperties.get("locationbasebeacon." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// geo if present
							try{
								loc.setGeo(lowCaseProperties.get("locationgeo." + id.toLowerCase()));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
						}
					}
				}
				
				
				// cameras
				idList = lowCaseProperties.get("cameras");
				if(idList != null){
					String[] ids = idList.replaceAll("\\s+", "").split(",+");
					for(String id : ids){
						if(id.length() == 0) continue;
						boolean enabled = true;
						if(id.charAt(0) == '#'){
							enabled = false;
							id = id.substring(1);
						}
						
						if(!cameras.containsKeyIgnoreCase(id)){
							Camera cam = new Camera(id, false);
							cam.setEnabled(enabled);
							cameras.put(cam.getId(), cam);
							
							// url if present
							try{
								cam.setURL(lowCaseProperties.get("camera." + id.toLowerCase() + ".url"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// small url if present
							try{
								cam.setURLSmall(lowCaseProperties.get("camera." + id.toLowerCase() + ".url.small"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// ptz if present
							try{
								cam.setPTZ(lowCaseProperties.get("camera." + id.toLowerCase() + ".ptz"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// type if present
							try{
								cam.setType(lowCaseProperties.get("camera." + id.toLowerCase() + ".type"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// io if present
							try{
								cam.setIO(lowCaseProperties.get("camera." + id.toLowerCase() + ".io"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// user if present
							try{
								cam.setUser(lowCaseProperties.get("camera." + id.toLowerCase() + ".user"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// password if present
							try{
								cam.setPassword(lowCaseProperties.get("camera." + id.toLowerCase() + ".password"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// dropped frames if present
							try{
								cam.setDroppedFrames(lowCaseProperties.get("camera." + id.toLowerCase() + ".droppedframes"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// max age if present
							try{
								cam.setMaxAge(lowCaseProperties.get("camera." + id.toLowerCase() + ".maxage"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// motion buffer if present
							try{
								cam.setMotionBuffer(lowCaseProperties.get("camera." + id.toLowerCase() + ".motionbuffer"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// remote request password if present
							try{
								cam.setRemoteRequestPassword(lowCaseProperties.get("camera." + id.toLowerCase() + ".remoterequestpassword"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// trusted request password if present
							try{
								cam.setTrustedRequestPassword(lowCaseProperties.get("camera." + id.toLowerCase() + ".trustedrequestpassword"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
							
							// rotate if present
							try{
								cam.setRotate(lowCaseProperties.get("camera." + id.toLowerCase() + ".rotate"));
							} catch(InputException e) {
								log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
							}
						}
					}
				}
				
				
				// grids
				String grid;
				// Grid numbers 1 to 99 are probed in order. Gaps are allowed but not kept:
				// "cameragrid.1" and "cameragrid.5" become positions 0 and 1 of the vector.
				for(int i=1; i<=99; i++){
					grid = lowCaseProperties.get("cameragrid." + i);
					if(grid != null){
						Grid g = new Grid();
						grids.add(g);
						
						// The grid is added to the list before its attributes are set, so a
						// rejected resolution or password still leaves the grid in place.
						g.setCameras(grid);

						// camera resolution if present
						try{
							g.setResolution(lowCaseProperties.get("cameragrid." + i + ".resolution"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
						
						// remote request password if present
						try{
							g.setRemoteRequestPassword(lowCaseProperties.get("cameragrid." + i + ".remoterequestpassword"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
						
						// trusted request password if present
						try{
							g.setTrustedRequestPassword(lowCaseProperties.get("cameragrid." + i + ".trustedrequestpassword"));
						} catch(InputException e) {
							log(LOG_ERROR, "error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage());
						}
					}
				}
				
				
				// Sends each collection to its UI list. IR transmitters also feed the "comm.ir"
				// selector, IO servers feed "comm.io", and cameras feed the 36 cell selectors
				// grid.cam11 to grid.cam66 of a 6 by 6 grid.
				updateList(extraFields, "extra.list");
				updateList(timers, "tmr.list");
				updateList(irTrans, "ir.list", "comm.ir");
				updateList(commPorts, "comm.list");
				updateList(ioServers, "ios.list", "comm.io");
				updateList(dLoggers, "dlog.list");
				updateList(dmxs, "dmx.list");
				updateList(slimPlayers, "sqz.list");
				updateList(locations, "lctn.list");
				updateList(cameras, "cam.list", "grid.cam11", "grid.cam12", "grid.cam13", "grid.cam14", "grid.cam15", "grid.cam16", "grid.cam21", "grid.cam22", "grid.cam23", "grid.cam24", "grid.cam25", "grid.cam26", "grid.cam31", "grid.cam32", "grid.cam33", "grid.cam34", "grid.cam35", "grid.cam36", "grid.cam41", "grid.cam42", "grid.cam43", "grid.cam44", "grid.cam45", "grid.cam46", "grid.cam51", "grid.cam52", "grid.cam53", "grid.cam54", "grid.cam55", "grid.cam56", "grid.cam61", "grid.cam62", "grid.cam63", "grid.cam64", "grid.cam65", "grid.cam66");
				updateList(grids, "grid.list");
				
			} catch(Exception e) {
				// Any failure, including a missing file, is rethrown with the file name and the
				// original exception as cause, so the steps after the try are skipped.
				throw new Exception("Error loading '" + INI_FILE + "' file - " + e.getLocalizedMessage(), e);
			}
			finally{
				try{ is.close(); } catch(Exception fe) { }
			}
			
			
			// Validation runs only after the lists are populated. The unsaved flag is cleared
			// afterwards because memory now matches the file, even if validation found errors.
			checkAll();
			
			not_saved_changes = false;
			uiSet("notsaved", "visible", "false");
		}
	}
	
	
	/**
	 * Re-validates every element by asking it to write its declaration to a null writer. The
	 * errors map is replaced first, so stale entries vanish. Timers and fields are not part of
	 * this pass, and IOExceptions from these calls are ignored.
	 */
	private static void checkAll() {
		// check all elements
		errors = new SynchronizedStringHashMap<Error>();
		
		for(IRTrans ir : irTrans.values()){
			try{ ir.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(CommPort cp : commPorts.values()){
			try{ cp.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(IOServer io : ioServers.values()){
			try{ io.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(DLogger dl : dLoggers.values()){
			try{ dl.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(Location lo : locations.values()){
			try{ lo.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(DMX dm : dmxs.values()){
			try{ dm.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(SlimPlayer sp : slimPlayers.values()){
			try{ sp.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(Camera ca : cameras.values()){
			try{ ca.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		for(Grid gr : grids){
			try{ gr.writeIniDeclaration(null); } catch(IOException w) { }
		}
		
		showErrors();
	}
	
	
	/**
	 * Refreshes the error list and gates saving: with any error the save buttons are disabled or
	 * hidden and a summary shows at most two messages followed by "...". The top margin shrinks as
	 * lines are added: 10px for one error, 5px for two, 0px for three or more.
	 */
	private static void showErrors(){
		updateList(errors, "error.list");
		
		if(errors.size() != 0){
			uiSet("save.confirm", "enabled", "false");
			uiSet("save.confirm.mini", "visible", "false");
			uiSet("errors", "visible", "true");
			
			int i = 0;
			StringBuilder text = new StringBuilder("<div style=\"margin-top:");
			if(errors.size() == 1) text.append("10px\">");
			else if(errors.size() == 2) text.append("5px\">");
			else text.append("0px\">");
			
			// Tracing three errors: i=0 and i=1 append a message and "<br />", and at i=2 "..." is
			// appended and the loop stops. Two errors finish the loop with no ellipsis.
			for(Error e : errors.values()){
				if(i == 2){
					text.append("...");
					break;
				}
				else if(i > 2) break;
				
				text.append(e.getMessage() + "<br />");
				i++;
			}
			text.append("</div>");
			uiSet("errors", "text", text.toString());
		}
		else{
			uiSet("save.confirm", "enabled", "true");
			uiSet("save.confirm.mini", "visible", "true");
			uiSet("errors", "visible", "false");
		}
	}
	
	
	/**
	 * Writes the complete settings to INI_FILE plus ".temp" and only then replaces the real file.
	 * The error check comes after writing, so with errors the temp file is written and then
	 * deleted in finally, and the real file is left untouched.
	 */
	private static void writeIniFile() throws Exception {
		synchronized(INI_FILE){
			log(LOG_MESSAGE, "writing '" + INI_FILE + "' file...");
			
			BufferedWriter bw = null;
			File tempFile = null;
			
			// first write to a temporary file, which will be renamed after the writing is completed
			try{
				tempFile = new File(INI_FILE + ".temp");
				bw = new BufferedWriter(new FileWriter(tempFile));
				
				// NORMAL PROPERTIES
				for(Field f : fields.sortedValues()){
					// Fields with an empty value are omitted, so clearing a value removes its
					// line; on the next load the field keeps its schema default.
					if(f.getValue().length() == 0) continue;

					bw.write(f.getId());
					bw.write(" = ");
					bw.write(f.getValue());
					bw.write("\n");
				}
				// Blank lines only separate the schema fields from the extra fields, and those
				// from the element sections.
				bw.write("\n");
				for(Field f : extraFields.sortedValues()){
					if(f.getValue().length() == 0) continue;
					
					bw.write(f.getId());
					bw.write(" = ");
					bw.write(f.getValue());
					bw.write("\n");
				}
				bw.write("\n");
				
				
				// IO SERVERS
				int size = ioServers.size();
				
				if(size != 0){
					bw.write("\n# I/O Servers\n\n");
					
					bw.write("ioServers = ");
					for(IOServer ios : ioServers.values()){
						if(!ios.isEnabled()) bw.write('#');
						bw.write(ios.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(IOServer ios : ioServers.values()){
						// Each element writes its own keys, here to the real writer instead of the
						// null writer used for validation.
						ios.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// COMM PORTS
				size = commPorts.size();
				
				if(size != 0){
					bw.write("\n# Comm Ports\n\n");
					
					bw.write("CommPorts = ");
					for(CommPort cp : commPorts.values()){
						if(!cp.isEnabled()) bw.write('#');
						bw.write(cp.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(CommPort cp : commPorts.values()){
						cp.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// IRTRANS
				size = irTrans.size();
				
				if(size != 0){
					bw.write("\n# IRTrans\n\n");
					
					bw.write("IRTrans = ");
					for(IRTrans ir : irTrans.values()){
						if(!ir.isEnabled()) bw.write('#');
						bw.write(ir.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(IRTrans ir : irTrans.values()){
						ir.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// CAMERAS
				size = cameras.size();
				
				if(size != 0){
					bw.write("\n# Cameras\n\n");
					
					bw.write("Cameras = ");
					for(Camera cam : cameras.values()){
						if(!cam.isEnabled()) bw.write('#');
						bw.write(cam.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(Camera cam : cameras.values()){
						cam.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// CAMERAS GRIDS
				if(grids.size() != 0){
					bw.write("\n# Camera Grids\n\n");
					
					for(Grid gr : grids){
						gr.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// DATA LOGGERS
				size = dLoggers.size();
				
				if(size != 0){
					bw.write("\n# Data Loggers\n\n");
					
					bw.write("DataLoggers = ");
					for(DLogger dl : dLoggers.values()){
						if(!dl.isEnabled()) bw.write('#');
						bw.write(dl.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(DLogger dl : dLoggers.values()){
						dl.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// DMX SERVERS
				size = dmxs.size();
				
				if(size != 0){
					bw.write("\n# DMX\n\n");
					
					bw.write("dmxServers = ");
					for(DMX dmx : dmxs.values()){
						if(!dmx.isEnabled()) bw.write('#');
						bw.write(dmx.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(DMX dmx : dmxs.values()){
						dmx.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// LOCATION BASES
				size = locations.size();
				
				if(size != 0){
					bw.write("\n# Location Bases\n\n");
					
					bw.write("LocationBases = ");
					for(Location loc : locations.values()){
						if(!loc.isEnabled()) bw.write('#');
						bw.write(loc.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(Location loc : locations.values()){
						loc.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// TIMERS
				size = timers.size();
				
				// Timers get only the id list, with no per-timer declarations, matching
				// loadIniFile, which reads nothing else for timers.
				if(size != 0){
					bw.write("\n# Timers\n\n");
					
					bw.write("Timers = ");
					for(Timer tmr : timers.values()){
						if(!tmr.isEnabled()) bw.write('#');
						bw.write(tmr.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
				}
				
				
				// SLIMPLAYERS
				size = slimPlayers.size();
				
				if(size != 0){
					bw.write("\n# Squeezebox\n\n");
					
					bw.write("slimPlayers = ");
					for(SlimPlayer sp : slimPlayers.values()){
						if(!sp.isEnabled()) bw.write('#');
						bw.write(sp.getId());
						if(--size != 0) bw.write(", ");
					}
					bw.write("\n\n");
					
					for(SlimPlayer sp : slimPlayers.values()){
						sp.writeIniDeclaration(bw);
						bw.write("\n");
					}
				}
				
				
				// Flushed and closed before the rename so the temp file is complete on disk; the
				// second close in finally has no further effect on a closed BufferedWriter.
				bw.flush();
				bw.close();
				
				
				// The warning reaches userCommand's save branch and shows the warning page; the
				// flag stays set because the save did not happen.
				if(errors.size() != 0) throw new WarningException("There are still errors to be fixed");
				
				// rename temporary file to real '.ini' file
				File oldIni = new File(INI_FILE);
				
				// File.renameTo onto an existing file does not succeed on every platform, so the
				// target is deleted and the rename retried once.
				if(!tempFile.renameTo(oldIni)) { // rename failed, sometimes an intermediate deletion works
					oldIni.delete();
					if(!tempFile.renameTo(oldIni)) {
						// Setting tempFile to null makes the delete in finally throw, which is
						// swallowed, so the only copy of the new settings survives in the temp
						// file.
						tempFile = null; // keep the written settings in the temporary file
						throw new Exception("file renaming failed, settings left in '" + INI_FILE + ".temp'");
					}
				}
				
				log(LOG_MESSAGE, "file '" + INI_FILE + "' modified");
				
			} finally {
				// bw is null if opening the writer failed; like the delete, the failure is
				// swallowed so finally never hides the original exception.
				try{ bw.close(); } catch(Exception io) { }
				try{ tempFile.delete(); } catch(Exception io) { }
			}
		}
	}
	
	
	
	
	
	
	/**
	 * Dispatches single-value UI commands by their prefix: extra, ios, ir, comm, dlog, lctn, dmx,
	 * tmr, sqz, cam, grid and error. Anything else is tried as a schema field id and then as an
	 * extra field id. The selected element is read from the session's list widget, not from param.
	 * Replies start with "!", and "!page:" names a page to open. InputException maps to "!error",
	 * WarningException to the warning page, and any other Throwable is logged and maps to
	 * "!error".
	 */
	public static String userCommand(String session, String uid, String cmd, String param) {
		try{
			if(!cmd.startsWith(PREFIX)) return null;
			if(!initialized) return null;
			cmd = cmd.substring(PREFIX.length());
			// Values of commands whose name contains "password" are masked in the log.
			log(LOG_VERBOSE, "processing command '" + cmd + " = " + (cmd.contains("password") ? "****" : param) + "'");
			
			
			// Params ending in one of these suffixes are answered with "!" before any handling, so
			// no state changes; the check uses the untrimmed value.
			if(param.endsWith("/close") || param.endsWith("/stop") || param.endsWith("/down") || param.endsWith("/up") || param.endsWith("/repeat")){
				return "!";
			}
			
			param = param.trim();
			
			
			
			// Reloads the schema and then the ini file, which throws away all unsaved edits and
			// resets the unsaved flag.
			if(cmd.equals("revert")){
				loadStructure();
				loadIniFile();
				return "!page:close";
			}
			
			// The flag is cleared only if writeIniFile returned normally; a remaining error raises
			// a WarningException instead.
			if(cmd.equals("save")){
				writeIniFile();
				not_saved_changes = false;
				return "!page:close";
			}
			
			
			// General, Devices
			// extra fields
			if(cmd.startsWith("extra.")){
				if(cmd.endsWith("add")){
					uiSet("extra.id", "value", "", session);
					uiSet("extra.id", "enabled", "true", session);
					uiSet("extra.value", "value", "", session);
					return "!page:system_extra_new";
				}
				else if(cmd.endsWith("list")){
					// An id not in the map makes f null; the exception that follows is caught
					// below and answered with "!error".
					Field f = extraFields.get(param);
					uiSet("extra.id", "value", f.getId(), session);
					uiSet("extra.id", "enabled", "false", session);
					uiSet("extra.value", "value", f.getValue(), session);
					return "!page:system_extra_edit";
				}
			}
			
			
			// IO Servers
			if(cmd.startsWith("ios.")){
				if(cmd.startsWith("add", 4)){
					uiSet("ios.id", "value", "", session);
					uiSet("ios.type", "value", "", session);
					return "!page:ios_new";
				}
				else if(cmd.startsWith("list", 4)){
					IOServer ios = ioServers.get(param);
					ios.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 4)){
					// Removal acts on the row selected in the session's list, not on param; with
					// nothing selected the command does nothing.
					String id = uiGet("ios.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					IOServer ios = ioServers.remove(id);
					updateList(ioServers, "ios.list", "comm.io");
					
					uiSet("ios.selected", "visible", "false", session);
					uiSet("ios.list", "value", "", session);
					
					// The removed server's errors are dropped and the summary refreshed, so a
					// deleted element cannot keep blocking a save.
					removeErrorsWithElement(ios);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 4)){
					String id = uiGet("ios.list", "value", session);
					// Enabling needs a selection. Boolean.parseBoolean treats anything other than
					// "true" (in any case) as false, and the list is refreshed because labels can
					// depend on the enabled state.
					if(id == null || id.equals("")) return "!error";
					
					IOServer ios = ioServers.get(id);
					ios.setEnabled(Boolean.parseBoolean(param));
					updateList(ioServers, "ios.list", "comm.io");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("connection", 4)){
					String id = uiGet("ios.list", "value", session);
					if(id != null && !id.equals("")){
						IOServer ios = ioServers.get(id);
						// Pattern shared by the setter branches below: apply the value, drop this
						// element's old errors, re-validate just this element, then refresh the
						// summary. If the setter throws, the remaining steps and the flag are
						// skipped and the reply is "!error".
						ios.setConnection(param, session);
						
						removeErrorsWithElement(ios);
						ios.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("ip", 4)){
					String id = uiGet("ios.list", "value", session);
					if(id != null && !id.equals("")){
						IOServer ios = ioServers.get(id);
						ios.setIP(param);
						
						removeErrorsWithElement(ios);
						ios.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("port", 4)){
					String id = uiGet("ios.list", "value", session);
					if(id != null && !id.equals("")){
						IOServer ios = ioServers.get(id);
						ios.setPort(param);
						
						removeErrorsWithElement(ios);
						ios.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("comm.id.", 4)){
					String id = uiGet("ios.list", "value", session);
					if(id != null && !id.equals("")){
						IOServer ios = ioServers.get(id);
						ios.setCommId(param);
						
						removeErrorsWithElement(ios);
						ios.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("comm.fail.id", 4)){
					String id = uiGet("ios.list", "value", session);
					if(id != null && !id.equals("")){
						IOServer ios = ioServers.get(id);
						ios.setFailoverCommId(param);
						
						removeErrorsWithElement(ios);
						ios.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("auth.", 4)){
					String id = uiGet("ios.list", "value", session);
					if(id != null && !id.equals("")){
						IOServer ios = ioServers.get(id);
						
						// Only suffixes "user" and "password" change a value; any other "auth."
						// suffix still re-validates and marks the settings unsaved.
						if(cmd.endsWith("user")){
							ios.setAuthUser(param);
						}
						else if(cmd.endsWith("password")){
							ios.setAuthPassword(param);
						}
						
						removeErrorsWithElement(ios);
						ios.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("shdwn", 4)){
					String id = uiGet("ios.list", "value", session);
					if(id != null && !id.equals("")){
						IOServer ios = ioServers.get(id);
						ios.setShutdownInactive(param);
						
						removeErrorsWithElement(ios);
						ios.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("option.", 4)){
					if(cmd.endsWith("add")){
						String ioId = uiGet("ios.list", "value", session);
						if(ioId != null && !ioId.equals("")){
							IOServer ios = ioServers.get(ioId);
							// Option editing needs a selected server; without one the command just
							// returns "!" and no page opens.
							ios.loadOptions(session);
							
							uiSet("ios.option.id.select", "value", "", session);
							uiSet("ios.option.value.input", "value", "", session);
							uiSet("ios.option.value.select", "value", "", session);
							uiSet("ios.option.value.input", "enabled", "false", session);
							uiSet("ios.option.value.select", "enabled", "false", session);
							
							return "!page:ios_option_new";
						}
						
						return "!";
					}
					else if(cmd.endsWith("id.select")){
						// Both value inputs are enabled even when no server is selected; the value
						// choices are loaded only when one is.
						String ioId = uiGet("ios.list", "value", session);
						
						uiSet("ios.option.value.input", "enabled", "true", session);
						uiSet("ios.option.value.select", "enabled", "true", session);
						if(ioId != null && !ioId.equals("")){
							IOServer ios = ioServers.get(ioId);
							ios.loadOptionValues(param, session);
						}
						
						return "!";
					}
					else if(cmd.endsWith("list")){
						String ioId = uiGet("ios.list", "value", session);
						if(ioId != null && !ioId.equals("")){
							// The option id is stored in the "ios.option.id" label, which the
							// remove command and the edit submit later read back.
							uiSet("ios.option.id", "text", param, session);
							IOServer ios = ioServers.get(ioId);
							ios.loadOptionValues(param, session);
							return "!page:ios_option_edit";
						}
						
						return "!";
					}
					else if(cmd.endsWith("remove")){
						String ioId = uiGet("ios.list", "value", session);
						if(ioId != null && !ioId.equals("")){
							// The option to remove comes from the label set by the "list" branch,
							// and the reply closes the page even when nothing was selected.
							ioServers.get(ioId).removeOption(uiGet("ios.option.id", "text", session), session);
							not_saved_changes = true;
						}
						
						return "!page:close";
					}
				}
				else if(cmd.startsWith("comm.add", 4)){
					return "!page:comm";
				}
			}
			
			
			// IRTrans
			if(cmd.startsWith("ir.")){
				if(cmd.startsWith("add", 3)){
					uiSet("ir.id", "value", "", session);
					return "!page:ir_new";
				}
				else if(cmd.startsWith("list", 3)){
					IRTrans ir = irTrans.get(param);
					ir.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 3)){
					String id = uiGet("ir.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					IRTrans ir = irTrans.remove(id);
					updateList(irTrans, "ir.list", "comm.ir");
					
					uiSet("ir.selected", "visible", "false", session);
					uiSet("ir.list", "value", "", session);
					
					removeErrorsWithElement(ir);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 3)){
					String id = uiGet("ir.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					IRTrans ir = irTrans.get(id);
					ir.setEnabled(Boolean.parseBoolean(param));
					updateList(irTrans, "ir.list", "comm.ir");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("ip", 3)){
					String id = uiGet("ir.list", "value", session);
					if(id != null && !id.equals("")){
						IRTrans ir = irTrans.get(id);
						ir.setIP(param);
						
						removeErrorsWithElement(ir);
						ir.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
			}
			
			
			// COMM Ports
			if(cmd.startsWith("comm.")){
				// Offset 5 skips "comm.". "srvport" is tested before "port", and "port", "io" and
				// "ir" all set the same port id, which the port type then interprets.
				if(cmd.startsWith("add", 5)){
					uiSet("comm.id", "value", "", session);
					uiSet("comm.type", "value", "", session);
					return "!page:comm_new";
				}
				else if(cmd.startsWith("list", 5)){
					CommPort cp = commPorts.get(param);
					cp.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					CommPort cp = commPorts.remove(id);
					updateList(commPorts, "comm.list");
					
					uiSet("comm.type.serial", "visible", "false", session);
					uiSet("comm.type.server", "visible", "false", session);
					uiSet("comm.type.io", "visible", "false", session);
					uiSet("comm.type.irtrans", "visible", "false", session);
					uiSet("comm.type.none", "visible", "true", session);
					uiSet("comm.list", "value", "", session);
					
					removeErrorsWithElement(cp);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					CommPort cp = commPorts.get(id);
					cp.setEnabled(Boolean.parseBoolean(param));
					updateList(commPorts, "comm.list");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("ip", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setServerIP(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("srvport", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setServerPort(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("port", 5) || cmd.startsWith("io", 5) || cmd.startsWith("ir", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setPortId(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("baud", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setBaudRate(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("bits", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setDataBits(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("stop", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setStopBits(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("parity", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setParity(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("flow", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						cp.setFlowControl(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("timeout", 5)){
					String id = uiGet("comm.list", "value", session);
					if(id != null && !id.equals("")){
						CommPort cp = commPorts.get(id);
						// "timeout.use" with "true" only enables the input and leaves the port
						// unchanged; any other value disables and clears the input and sets the
						// timeout to null. Both paths re-validate.
						if(cmd.endsWith(".use")){
							if(param.equals("true")) uiSet("comm.timeout", "enabled", "true", session);
							else{
								uiSet("comm.timeout", "enabled", "false", session);
								uiSet("comm.timeout", "value", "", session);
								cp.setTimeout(null);
							}
						}
						else cp.setTimeout(param);
						
						removeErrorsWithElement(cp);
						cp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
			}
			
			
			// Data Loggers
			if(cmd.startsWith("dlog.")){
				if(cmd.startsWith("add", 5)){
					uiSet("dlog.id", "value", "", session);
					uiSet("dlog.type", "value", "", session);
					return "!page:dlog_new";
				}
				else if(cmd.startsWith("list", 5)){
					DLogger dl = dLoggers.get(param);
					dl.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					DLogger dl = dLoggers.remove(id);
					updateList(dLoggers, "dlog.list");
					
					uiSet("dlog.list", "value", "", session);
					uiSet("dlog.selected", "visible", "false", session);
					
					removeErrorsWithElement(dl);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					DLogger dl = dLoggers.get(id);
					dl.setEnabled(Boolean.parseBoolean(param));
					updateList(dLoggers, "dlog.list");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("decimals", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setDecimals(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("resolution", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setResolution(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("varset", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setVarSet(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("hourinterval", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setHourInterval(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("daysbeforedelete", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setDaysBeforeDelete(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("daysbeforemonthconsolidation", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setDaysBeforeMonthConsolidation(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("daysbeforedayconsolidation", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setDaysBeforeDayConsolidation(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("daysbeforehourconsolidation", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setDaysBeforeHourConsolidation(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("hourconsolidationfactor", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setHourConsolidationFactor(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("upperlimit", 5)){
					// ".use" toggles copy param straight into the input's enabled attribute. Only
					// "false" also clears the stored value, and then the logger is redisplayed so
					// the form shows the cleared state.
					if(cmd.endsWith(".use")){
						uiSet("dlog.upperlimit", "enabled", param, session);
						if(param.equals("false")){
							String id = uiGet("dlog.list", "value", session);
							if(id != null && !id.equals("")){
								DLogger dl = dLoggers.get(id);
								dl.setUpperLimit(null);
								
								not_saved_changes = true;
								
								dl.show(session);
							}
						}
					}
					else{
						String id = uiGet("dlog.list", "value", session);
						if(id != null && !id.equals("")){
							DLogger dl = dLoggers.get(id);
							dl.setUpperLimit(param);
							
							not_saved_changes = true;
							
							dl.show(session);
						}
					}
					
					return "!";
				}
				else if(cmd.startsWith("maxdelta", 5)){
					if(cmd.endsWith(".use")){
						uiSet("dlog.maxdelta", "enabled", param, session);
						if(param.equals("false")){
							String id = uiGet("dlog.list", "value", session);
							if(id != null && !id.equals("")){
								DLogger dl = dLoggers.get(id);
								dl.setMaxDelta(null);
								
								not_saved_changes = true;
								
								dl.show(session);
							}
						}
					}
					else{
						String id = uiGet("dlog.list", "value", session);
						if(id != null && !id.equals("")){
							DLogger dl = dLoggers.get(id);
							dl.setMaxDelta(param);
							
							not_saved_changes = true;
							
							dl.show(session);
						}
					}
					
					return "!";
				}
				else if(cmd.startsWith("separatecharts", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setSeparateCharts(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("slotalign", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setSlotAlign(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("rateslogfile", 5)){
					if(cmd.endsWith(".use")){
						uiSet("dlog.rateslogfile", "enabled", param, session);
						if(param.equals("false")){
							String id = uiGet("dlog.list", "value", session);
							if(id != null && !id.equals("")){
								DLogger dl = dLoggers.get(id);
								dl.setRatesLogFile(null);
								
								not_saved_changes = true;
								
								dl.show(session);
							}
						}
					}
					else{
						String id = uiGet("dlog.list", "value", session);
						if(id != null && !id.equals("")){
							DLogger dl = dLoggers.get(id);
							dl.setRatesLogFile(param);
							
							not_saved_changes = true;
							
							dl.show(session);
						}
					}
					
					return "!";
				}
				else if(cmd.startsWith("origin", 5)){
					if(cmd.endsWith(".use")){
						uiSet("dlog.origin", "enabled", param, session);
						if(param.equals("false")){
							String id = uiGet("dlog.list", "value", session);
							if(id != null && !id.equals("")){
								DLogger dl = dLoggers.get(id);
								dl.setOrigin(null);
								
								not_saved_changes = true;
								
								dl.show(session);
							}
						}
					}
					else{
						String id = uiGet("dlog.list", "value", session);
						if(id != null && !id.equals("")){
							DLogger dl = dLoggers.get(id);
							dl.setOrigin(param);
							
							not_saved_changes = true;
							
							dl.show(session);
						}
					}
					
					return "!";
				}
				else if(cmd.startsWith("range", 5)){
					if(cmd.endsWith(".use")){
						uiSet("dlog.range", "enabled", param, session);
						if(param.equals("false")){
							String id = uiGet("dlog.list", "value", session);
							if(id != null && !id.equals("")){
								DLogger dl = dLoggers.get(id);
								dl.setRange(null);
								
								not_saved_changes = true;
								
								dl.show(session);
							}
						}
					}
					else{
						String id = uiGet("dlog.list", "value", session);
						if(id != null && !id.equals("")){
							DLogger dl = dLoggers.get(id);
							dl.setRange(param);
							
							not_saved_changes = true;
							
							dl.show(session);
						}
					}
					
					return "!";
				}
				else if(cmd.startsWith("outofrangemode", 5)){
					String id = uiGet("dlog.list", "value", session);
					if(id != null && !id.equals("")){
						DLogger dl = dLoggers.get(id);
						dl.setOutOfRangeMode(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("bckp_restore_open", 5)){
					// Reads and writes the panel without a session, so every session shares it; if
					// a previous restore left the completion panel showing, reopening switches
					// back to the input panel.
					String completed = uiGet("dlog.bckp_restore_complete", "visible");
					if(completed != null && completed.equals("true")){
						uiSet("dlog.bckp_restore_cont", "visible", "true");
						uiSet("dlog.bckp_restore_complete", "visible", "false");
					}
					
					return "!page:dlog_restore";
				}
				else if(cmd.startsWith("size_open", 5)){
					// A placeholder appears at once, the sizes are computed on a separate thread,
					// and the page opens without waiting; failures are only logged.
					uiSet("dlog.sizes", "value", "Please wait...");
					
					new Thread(){
						public void run(){
							try{
								DLogger.showSizes();
							} catch(Exception e) {
								log(LOG_ERROR, "Data loggers sizes error - " + Settings.getStackTrace(e));
							}
						}
					}.start();
					
					return "!page:dlog_size";
				}
			}
			
			
			// Locations
			if(cmd.startsWith("lctn.")){
				if(cmd.startsWith("add", 5)){
					uiSet("lctn.id", "value", "", session);
					return "!page:lctn_new";
				}
				else if(cmd.startsWith("list", 5)){
					Location l = locations.get(param);
					l.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 5)){
					String id = uiGet("lctn.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					Location l = locations.remove(id);
					updateList(locations, "lctn.list");
					
					uiSet("lctn.selected", "visible", "false", session);
					uiSet("lctn.list", "value", "", session);
					
					removeErrorsWithElement(l);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 5)){
					String id = uiGet("lctn.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					Location l = locations.get(id);
					l.setEnabled(Boolean.parseBoolean(param));
					updateList(locations, "lctn.list");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("mode", 5)){
					// Same apply, re-validate and refresh pattern as the other element types, here
					// passing the session so the location can update its form.
					String id = uiGet("lctn.list", "value", session);
					if(id != null && !id.isEmpty()){
						Location l = locations.get(id);
						l.setMode(param, session);
						
						removeErrorsWithElement(l);
						l.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("ip", 5)){
					String id = uiGet("lctn.list", "value", session);
					if(id != null && !id.equals("")){
						Location l = locations.get(id);
						l.setIP(param);
						
						removeErrorsWithElement(l);
						l.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("beacon.", 5)){
					String id = uiGet("lctn.list", "value", session);
					if(id != null && !id.equals("")){
						Location l = locations.get(id);
						
						// The suffix selects the beacon part, and an unknown suffix returns
						// "!error" before anything is marked unsaved. The geo branch works the
						// same way.
						if(cmd.endsWith("uuid")) l.setBeaconUUID(param);
						else if(cmd.endsWith("major")) l.setBeaconMajor(param);
						else if(cmd.endsWith("minor")) l.setBeaconMinor(param);
						else return "!error";
						
						removeErrorsWithElement(l);
						l.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("geo.", 5)){
					String id = uiGet("lctn.list", "value", session);
					if(id != null && !id.equals("")){
						Location l = locations.get(id);
						
						if(cmd.endsWith("latitude")) l.setGeoLatitude(param);
						else if(cmd.endsWith("longitude")) l.setGeoLongitude(param);
						else if(cmd.endsWith("distance")) l.setGeoDistance(param);
						else return "!error";
						
						removeErrorsWithElement(l);
						l.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
			}
			
			
			// DMX
			if(cmd.startsWith("dmx.")){
				if(cmd.startsWith("add", 4)){
					uiSet("dmx.id", "value", "", session);
					return "!page:dmx_new";
				}
				else if(cmd.startsWith("list", 4)){
					DMX dmx = dmxs.get(param);
					dmx.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 4)){
					String id = uiGet("dmx.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					DMX dmx = dmxs.remove(id);
					updateList(dmxs, "dmx.list");
					
					uiSet("dmx.selected", "visible", "false", session);
					uiSet("dmx.list", "value", "", session);
					
					removeErrorsWithElement(dmx);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 4)){
					String id = uiGet("dmx.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					DMX dmx = dmxs.get(id);
					dmx.setEnabled(Boolean.parseBoolean(param));
					updateList(dmxs, "dmx.list");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("connection", 4)){
					String id = uiGet("dmx.list", "value", session);
					if(id != null && !id.equals("")){
						DMX dmx = dmxs.get(id);
						dmx.setConnection(param, session);
						
						removeErrorsWithElement(dmx);
						dmx.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("ip", 4)){
					String id = uiGet("dmx.list", "value", session);
					if(id != null && !id.equals("")){
						DMX dmx = dmxs.get(id);
						dmx.setIP(param);
						
						removeErrorsWithElement(dmx);
						dmx.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("port", 4)){
					String id = uiGet("dmx.list", "value", session);
					if(id != null && !id.equals("")){
						DMX dmx = dmxs.get(id);
						dmx.setPort(param);
						
						removeErrorsWithElement(dmx);
						dmx.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("comm", 4)){
					String id = uiGet("dmx.list", "value", session);
					if(id != null && !id.equals("")){
						DMX dmx = dmxs.get(id);
						dmx.setComm(param);
						
						removeErrorsWithElement(dmx);
						dmx.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("srvid", 4)){
					String id = uiGet("dmx.list", "value", session);
					if(id != null && !id.equals("")){
						DMX dmx = dmxs.get(id);
						dmx.setServerId(param);
						
						removeErrorsWithElement(dmx);
						dmx.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
			}
			
			
			// Timers
			if(cmd.startsWith("tmr.")){
				if(cmd.startsWith("add", 4)){
					uiSet("tmr.id", "value", "", session);
					return "!page:tmr_new";
				}
				else if(cmd.startsWith("list", 4)){
					Timer tmr = timers.get(param);
					tmr.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 4)){
					String id = uiGet("tmr.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					timers.remove(id);
					updateList(timers, "tmr.list");
					
					uiSet("tmr.list", "value", "", session);
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("enabled", 4)){
					String id = uiGet("tmr.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					Timer tmr = timers.get(id);
					tmr.setEnabled(Boolean.parseBoolean(param));
					updateList(timers, "tmr.list");
					
					not_saved_changes = true;
					return "!";
				}
			}
			
			
			// SLIMPLAYERS
			if(cmd.startsWith("sqz.")){
				if(cmd.startsWith("add", 4)){
					uiSet("sqz.id", "value", "", session);
					return "!page:sqz_new";
				}
				else if(cmd.startsWith("list", 4)){
					SlimPlayer sp = slimPlayers.get(param);
					sp.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 4)){
					String id = uiGet("sqz.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					SlimPlayer sp = slimPlayers.remove(id);
					updateList(slimPlayers, "sqz.list");
					
					uiSet("sqz.selected", "visible", "false", session);
					uiSet("sqz.list", "value", "", session);
					
					removeErrorsWithElement(sp);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 4)){
					String id = uiGet("sqz.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					SlimPlayer sp = slimPlayers.get(id);
					sp.setEnabled(Boolean.parseBoolean(param));
					updateList(slimPlayers, "sqz.list");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("player", 4)){
					String id = uiGet("sqz.list", "value", session);
					if(id != null && !id.equals("")){
						SlimPlayer sp = slimPlayers.get(id);
						sp.setPlayerId(param);
						
						removeErrorsWithElement(sp);
						sp.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
			}
			
			
			// CAMERAS
			if(cmd.startsWith("cam.")){
				if(cmd.startsWith("add", 4)){
					uiSet("cam.id", "value", "", session);
					return "!page:cam_new";
				}
				else if(cmd.startsWith("list", 4)){
					Camera cam = cameras.get(param);
					cam.show(session);
					return "!";
				}
				else if(cmd.startsWith("remove", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id == null || id.length() == 0) return "!";
					
					// a camera used in a grid cannot be removed
					for(Grid g : grids){
						for(String[] row : g.cams){
							for(String c : row) if(c != null && c.equals(id)) throw new WarningException("Cannot remove this camera, it is used in Grid " + g.getId());
						}
					}
					
					Camera cam = cameras.remove(id);
					// The camera list also feeds all 36 grid cell selectors, so they are refreshed
					// with it.
					updateList(cameras, "cam.list", "grid.cam11", "grid.cam12", "grid.cam13", "grid.cam14", "grid.cam15", "grid.cam16", "grid.cam21", "grid.cam22", "grid.cam23", "grid.cam24", "grid.cam25", "grid.cam26", "grid.cam31", "grid.cam32", "grid.cam33", "grid.cam34", "grid.cam35", "grid.cam36", "grid.cam41", "grid.cam42", "grid.cam43", "grid.cam44", "grid.cam45", "grid.cam46", "grid.cam51", "grid.cam52", "grid.cam53", "grid.cam54", "grid.cam55", "grid.cam56", "grid.cam61", "grid.cam62", "grid.cam63", "grid.cam64", "grid.cam65", "grid.cam66");
					
					uiSet("cam.selected", "visible", "false", session);
					uiSet("grid.selected", "visible", "false", session);
					uiSet("cam.list", "value", "", session);
					uiSet("grid.list", "value", "", session);
					
					removeErrorsWithElement(cam);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("enabled", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id == null || id.equals("")) return "!error";
					
					Camera cam = cameras.get(id);
					cam.setEnabled(Boolean.parseBoolean(param));
					updateList(cameras, "cam.list", "grid.cam11", "grid.cam12", "grid.cam13", "grid.cam14", "grid.cam15", "grid.cam16", "grid.cam21", "grid.cam22", "grid.cam23", "grid.cam24", "grid.cam25", "grid.cam26", "grid.cam31", "grid.cam32", "grid.cam33", "grid.cam34", "grid.cam35", "grid.cam36", "grid.cam41", "grid.cam42", "grid.cam43", "grid.cam44", "grid.cam45", "grid.cam46", "grid.cam51", "grid.cam52", "grid.cam53", "grid.cam54", "grid.cam55", "grid.cam56", "grid.cam61", "grid.cam62", "grid.cam63", "grid.cam64", "grid.cam65", "grid.cam66");
					
					not_saved_changes = true;
					return "!";
				}
				else if(cmd.startsWith("urlsmall", 4)){ // must be before "url"
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setURLSmall(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("url", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setURL(param);
						
						removeErrorsWithElement(cam);
						cam.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("ptz", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setPTZ(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("type", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setType(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("io", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setIO(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("user", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setUser(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("password", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setPassword(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("dropped", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setDroppedFrames(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("maxage", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setMaxAge(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("buffer", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setMotionBuffer(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("remote", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setRemoteRequestPassword(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("trusted", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setTrustedRequestPassword(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("rotate", 4)){
					String id = uiGet("cam.list", "value", session);
					if(id != null && !id.equals("")){
						Camera cam = cameras.get(id);
						cam.setRotate(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
			}
			
			
			// CAMERAS GRIDS
			if(cmd.startsWith("grid.")){
				// A new grid is appended, validated and shown directly, then the page is closed;
				// no id form is needed because grids are addressed by position.
				if(cmd.startsWith("add", 5)){
					Grid g = new Grid();
					grids.add(g);
					updateList(grids, "grid.list");
					g.writeIniDeclaration(null);
					
					not_saved_changes = true;
					
					showErrors();
					g.show(session);
					
					return "!page:close";
				}
				else if(cmd.startsWith("list", 5)){
					// param is a 1-based position: "2" selects grids.get(1). A non-numeric or
					// out-of-range value throws and yields "!error".
					Grid g = grids.get(Integer.parseInt(param) - 1);
					g.show(session);
					
					return "!";
				}
				else if(cmd.startsWith("remove", 5)){
					String idx = uiGet("grid.list", "value", session);
					if(idx == null || idx.equals("")) return "!";
					
					// Removing shifts every later grid down one position, so the selections of
					// both list widgets are cleared.
					Grid g = grids.remove(Integer.parseInt(idx) - 1);
					updateList(grids, "grid.list");
					
					uiSet("cam.selected", "visible", "false", session);
					uiSet("grid.selected", "visible", "false", session);
					uiSet("grid.list", "value", "", session);
					uiSet("cam.list", "value", "", session);
					
					removeErrorsWithElement(g);
					not_saved_changes = true;
					showErrors();
					
					return "!";
				}
				else if(cmd.startsWith("rows", 5)){
					// An empty row count is refused at once with "!error" before the grid is
					// touched.
					if(param.equals("")) return "!error";
					
					String id = uiGet("grid.list", "value", session);
					if(id != null && !id.equals("")){
						Grid g = grids.get(Integer.parseInt(id) - 1);
						g.setRows(param, session);
						
						removeErrorsWithElement(g);
						g.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("cols", 5)){
					String id = uiGet("grid.list", "value", session);
					if(id != null && !id.equals("")){
						Grid g = grids.get(Integer.parseInt(id) - 1);
						g.setColumns(param, session);
						
						removeErrorsWithElement(g);
						g.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("cam", 5)){
					String id = uiGet("grid.list", "value", session);
					if(id != null && !id.equals("")){
						Grid g = grids.get(Integer.parseInt(id) - 1);
						
						// command is "grid.camRC", row and column digits follow "grid.cam"
						int r = Character.getNumericValue(cmd.charAt(8));
						// For "grid.cam23", charAt(8) is '2' and charAt(9) is '3', so
						// getNumericValue gives r = 2 and c = 3.
						int c = Character.getNumericValue(cmd.charAt(9));
						g.setCamera(param, r, c);
						
						removeErrorsWithElement(g);
						g.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("resolution", 5)){
					String id = uiGet("grid.list", "value", session);
					if(id != null && !id.equals("")){
						Grid g = grids.get(Integer.parseInt(id) - 1);
						// ".w" sets the width and ".h" the height; any other suffix changes
						// nothing but still re-validates the grid and marks it unsaved.
						if(cmd.endsWith(".w")) g.setResolutionWidth(param);
						else if(cmd.endsWith(".h")) g.setResolutionHeight(param);
						
						removeErrorsWithElement(g);
						g.writeIniDeclaration(null);
						
						not_saved_changes = true;
						showErrors();
					}
					
					return "!";
				}
				else if(cmd.startsWith("remote", 5)){
					String id = uiGet("grid.list", "value", session);
					if(id != null && !id.equals("")){
						Grid g = grids.get(Integer.parseInt(id) - 1);
						g.setRemoteRequestPassword(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
				else if(cmd.startsWith("trusted", 5)){
					String id = uiGet("grid.list", "value", session);
					if(id != null && !id.equals("")){
						Grid g = grids.get(Integer.parseInt(id) - 1);
						g.setTrustedRequestPassword(param);
						
						not_saved_changes = true;
					}
					
					return "!";
				}
			}
			
			
			// ERRORS        ###### LEAVE AT THE END ###### //
			if(cmd.startsWith("error.")){
				// Opens the page of the element behind an error and selects it in that page's
				// list. A grid error opens the camera page, where grids are listed. An unknown
				// error key makes w null and ends in "!error".
				if(cmd.startsWith("list", 6)){
					Error w = errors.get(param);
					
					if(w.element instanceof IOServer){
						uiSet("ios.list", "value", w.element.getId(), session);
						((IOServer) w.element).show(session);
						return "!page:ios";
					}
					else if(w.element instanceof CommPort){
						uiSet("comm.list", "value", w.element.getId(), session);
						((CommPort) w.element).show(session);
						return "!page:comm";
					}
					else if(w.element instanceof IRTrans){
						uiSet("ir.list", "value", w.element.getId(), session);
						((IRTrans) w.element).show(session);
						return "!page:ir";
					}
					else if(w.element instanceof Camera){
						uiSet("cam.list", "value", w.element.getId(), session);
						((Camera) w.element).show(session);
						return "!page:cam";
					}
					else if(w.element instanceof Grid){
						uiSet("grid.list", "value", w.element.getId(), session);
						((Grid) w.element).show(session);
						return "!page:cam";
					}
					else if(w.element instanceof DLogger){
						uiSet("dlog.list", "value", w.element.getId(), session);
						((DLogger) w.element).show(session);
						return "!page:dlog";
					}
					else if(w.element instanceof DMX){
						uiSet("dmx.list", "value", w.element.getId(), session);
						((DMX) w.element).show(session);
						return "!page:dmx";
					}
					else if(w.element instanceof Location){
						uiSet("lctn.list", "value", w.element.getId(), session);
						((Location) w.element).show(session);
						return "!page:lctn";
					}
					else if(w.element instanceof SlimPlayer){
						uiSet("sqz.list", "value", w.element.getId(), session);
						((SlimPlayer) w.element).show(session);
						return "!page:sqz";
					}
					
					return "!";
				}
			}
			
			
			// A command that matched no element prefix is treated as a field id, with an exact
			// match first against the schema fields and then against the extra fields; a value
			// rejected by setValue becomes "!error".
			Field field = fields.get(cmd);
			if(field != null){
				// field
				field.setValue(param);
				not_saved_changes = true;
				return "!";
			}
			
			
			field = extraFields.get(cmd);
			if(field != null){
				// extra field
				field.setValue(param);
				not_saved_changes = true;
				return "!";
			}
			
			// Unknown commands are logged as errors and answered with "!error".
			throw new Exception("Unknown command");
			
			
		} catch(InputException e) {
			log(LOG_VERBOSE, "InputException: " + e.getLocalizedMessage());
			return "!error";
		} catch (WarningException w){
			uiSet("warning.message", "text", w.getLocalizedMessage(), session);
			log(LOG_VERBOSE, "WarningException: " + w.getLocalizedMessage());
			return "!page:warning";
		} catch(Throwable e) {
			log(LOG_ERROR, "error processing command '" + cmd + " = " + (cmd.contains("password") ? "****" : param) + "' - " + getStackTrace(e));
			return "!error";
		} finally {
			uiSet("notsaved", "visible", not_saved_changes + "");
		}
	}
	
	
	
	
	
	/**
	 * When one of this project's pages opens, its list selection and detail panels are reset for
	 * that session only, so no stale element is shown as selected.
	 */
	public static void pageEvent(String address, String session, String userid, String project, String page) {
		if(!project.equals(PROJECT_NAME)) return;
		
		
		if(page.equals("ios")){
			uiSet("ios.list", "value", "", session);
			uiSet("ios.selected", "visible", "false", session);
		}
		else if(page.equals("comm")){
			uiSet("comm.list", "value", "", session);
			uiSet("comm.type.server", "visible", "false", session);
			uiSet("comm.type.irtrans", "visible", "false", session);
			uiSet("comm.type.io", "visible", "false", session);
			uiSet("comm.type.serial", "visible", "false", session);
		}
		else if(page.equals("ir")){
			uiSet("ir.list", "value", "", session);
			uiSet("ir.selected", "visible", "false", session);
		}
		else if(page.equals("cam")){
			uiSet("cam.list", "value", "", session);
			uiSet("grid.list", "value", "", session);
			uiSet("cam.selected", "visible", "false", session);
			uiSet("grid.selected", "visible", "false", session);
		}
		else if(page.equals("dlog")){
			uiSet("dlog.list", "value", "", session);
			uiSet("dlog.selected", "visible", "false", session);
		}
		else if(page.equals("dmx")){
			uiSet("dmx.list", "value", "", session);
			uiSet("dmx.selected", "visible", "false", session);
		}
		else if(page.equals("lctn")){
			uiSet("lctn.list", "value", "", session);
			uiSet("lctn.selected", "visible", "false", session);
		}
		else if(page.equals("tmr")){
			uiSet("tmr.list", "value", "", session);
		}
		else if(page.equals("sqz")){
			uiSet("sqz.list", "value", "", session);
			uiSet("sqz.selected", "visible", "false", session);
		}
	}
	
	
	
	
	
	
	/**
	 * Handles form submits that create elements, edit extra fields or options, and start a backup
	 * restore. Values come from the submitted map under PREFIX-qualified keys; a missing key gives
	 * null, and the call on it throws and yields "!error". The exception mapping and the final
	 * not-saved update match userCommand.
	 */
	public static String userSubmit(String session, String userid, String cmd, HashMap<String, String> submitted) {
		try{
			if(!cmd.startsWith(PREFIX)) return null;
			if(!initialized) return null;
			cmd = cmd.substring(PREFIX.length());
			log(LOG_VERBOSE, "processing submit command '" + cmd + "'");
			
			
			if(cmd.startsWith("extra.")){
				if(cmd.endsWith("new") || cmd.endsWith("edit")){
					String id = submitted.get(PREFIX + "extra.id");
					String value = submitted.get(PREFIX + "extra.value");
					
					// An empty id is rejected before any lookup.
					if(id.equals("")) throw new InputException("ID not specified");
					
					// New ids must be unused in both extra fields and schema fields, ignoring
					// case; an edit skips this check and replaces the entry under the same id.
					if(cmd.endsWith("new") && (extraFields.containsKeyIgnoreCase(id) || fields.containsKeyIgnoreCase(id))) throw new InputException("ID already used");
					
					Field f = new Field(id, null, null, null);
					extraFields.put(f.id, f);
					// The field is stored before its value is validated, so the map already holds
					// it when setValue runs.
					f.setValue(value);
					not_saved_changes = true;
					
					updateList(extraFields, "extra.list");
					
					return "!page:close";
				}
				else if(cmd.endsWith("remove")){
					String id = submitted.get(PREFIX + "extra.id");
					if(id == null || id.length() == 0) return "!";
					
					extraFields.remove(id);
					not_saved_changes = true;
					
					updateList(extraFields, "extra.list");
					uiSet("extra.list", "value", "", session);
					
					return "!page:close";
				}
			}
			
			
			if(cmd.startsWith("ios.")){
				if(cmd.startsWith("new", 4)){
					String id = submitted.get(PREFIX + "ios.id");
					String type = submitted.get(PREFIX + "ios.type");
					
					if(id.equals("")) throw new InputException("ID not specified");
					if(type.equals("")) throw new InputException("No type selected");
					
					// Duplicate ids are rejected ignoring case, the same rule loadIniFile applies
					// when it reads the lists.
					if(ioServers.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					IOServer ios = new IOServer(id, iosTypes.get(type), true);
					
					ioServers.put(ios.getId(), ios);
					updateList(ioServers, "ios.list", "comm.io");
					
					not_saved_changes = true;
					
					ios.writeIniDeclaration(null);
					showErrors();
					
					ios.show(session);
					return "!page:close";
				}
				else if(cmd.startsWith("option.", 4)){
					if(cmd.endsWith("new")){
						String ioId = uiGet("ios.list", "value", session);
						if(ioId != null && !ioId.equals("")){
							IOServer ios = ioServers.get(ioId);
							
							String id = submitted.get(PREFIX + "ios.option.id.select");
							if(id.equals("")) throw new InputException("No option selected");
							String valueInput = submitted.get(PREFIX + "ios.option.value.input");
							String valueSelect = submitted.get(PREFIX + "ios.option.value.select");
							String value;
							// A typed value takes precedence over the selected one; if both are
							// empty the submit is refused.
							if(!valueInput.equals("")) value = valueInput;
							else if(!valueSelect.equals("")) value = valueSelect;
							else throw new InputException("No value entered");
							ios.addOption(id, value, session);
							
							not_saved_changes = true;
						}
						
						return "!page:close";
					}
					else if(cmd.endsWith("edit")){
						String ioId = uiGet("ios.list", "value", session);
						if(ioId != null && !ioId.equals("")){
							IOServer ios = ioServers.get(ioId);
							
							// The option id comes from the label set when the option was opened
							// for editing, not from the submitted form.
							String id = uiGet("ios.option.id", "text", session);
							String valueInput = submitted.get(PREFIX + "ios.option.value.input");
							String valueSelect = submitted.get(PREFIX + "ios.option.value.select");
							String value;
							if(!valueInput.equals("")) value = valueInput;
							else if(!valueSelect.equals("")) value = valueSelect;
							else throw new InputException("No value entered");
							ios.setOptionValue(id, value, session);
							
							not_saved_changes = true;
						}
						
						return "!page:close";
					}
				}
			}
			
			
			if(cmd.startsWith("ir.")){
				if(cmd.startsWith("new", 3)){
					String id = submitted.get(PREFIX + "ir.id");
					
					if(id.equals("")) throw new InputException("ID not specified");
					
					if(irTrans.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					IRTrans ir = new IRTrans(id, true);
					
					irTrans.put(ir.getId(), ir);
					updateList(irTrans, "ir.list", "comm.ir");
					
					not_saved_changes = true;
					
					ir.writeIniDeclaration(null);
					showErrors();
					
					ir.show(session);
					
					return "!page:close";
				}
			}
			
			
			if(cmd.startsWith("comm.")){
				if(cmd.startsWith("new", 5)){
					String id = submitted.get(PREFIX + "comm.id");
					String type = submitted.get(PREFIX + "comm.type");
					
					if(id.equals("")) throw new InputException("ID not specified");
					if(type.equals("")) throw new InputException("No type selected");
					
					if(commPorts.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					CommPort cp = new CommPort(id, type, true);
					
					commPorts.put(cp.getId(), cp);
					updateList(commPorts, "comm.list");
					
					not_saved_changes = true;
					
					cp.writeIniDeclaration(null);
					showErrors();
					
					cp.show(session);
					
					return "!page:close";
				}
			}
			
			
			if(cmd.startsWith("dlog.")){
				if(cmd.startsWith("new", 5)){
					String id = submitted.get(PREFIX + "dlog.id");
					String type = submitted.get(PREFIX + "dlog.type");
					
					if(id.equals("")) throw new InputException("ID not specified");
					if(type.equals("")) throw new InputException("No type selected");
					
					if(dLoggers.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					DLogger dl = new DLogger(id, type, true);
					
					dLoggers.put(dl.getId(), dl);
					updateList(dLoggers, "dlog.list");
					
					not_saved_changes = true;
					
					dl.writeIniDeclaration(null);
					showErrors();
					
					dl.show(session);
					
					return "!page:close";
				}
				else if(cmd.startsWith("bckp", 5)){
					// The directory is trimmed and the overwrite flag parsed before the progress
					// panel replaces the input panel. The restore then runs on a separate thread,
					// and the command returns at once.
					final String backupDirectory = submitted.get(PREFIX + "dlog.bckp_dir").trim();
					final boolean overwrite = Boolean.parseBoolean(submitted.get(PREFIX + "dlog.bckp_ow"));
					
					uiSet("dlog.bckp_restore_cont", "visible", "false");
					uiSet("dlog.bckp_restore_progr_cont", "visible", "true");
					uiSet("dlog.bckp_restore_complete", "visible", "false");
					
					new Thread(){
						public void run(){
							try{
								DLogger.restoreFromBackup(backupDirectory, overwrite);
								
								// A success text or the exception message goes into the same
								// message field, and the completion panel appears in both cases;
								// bckp_restore_open later resets it.
								uiSet("dlog.bckp_restore_complete_msg", "value", "Restore completed");
								
							} catch(Exception e) {
								uiSet("dlog.bckp_restore_complete_msg", "value", e.getLocalizedMessage());
								log(LOG_ERROR, "Data loggers backup restore error - " + Settings.getStackTrace(e));
							}
							
							uiSet("dlog.bckp_restore_progr_cont", "visible", "false");
							uiSet("dlog.bckp_restore_complete", "visible", "true");
						}
					}.start();
					
					return "!";
				}
			}
			
			
			if(cmd.startsWith("lctn.")){
				if(cmd.startsWith("new", 5)){
					String id = submitted.get(PREFIX + "lctn.id");
					
					if(id.equals("")) throw new InputException("ID not specified");
					
					if(locations.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					Location l = new Location(id, true);
					
					locations.put(l.getId(), l);
					updateList(locations, "lctn.list");
					
					not_saved_changes = true;
					
					l.writeIniDeclaration(null);
					showErrors();
					
					l.show(session);
					
					return "!page:close";
				}
			}
			
			
			if(cmd.startsWith("dmx.")){
				if(cmd.startsWith("new", 4)){
					String id = submitted.get(PREFIX + "dmx.id");
					
					if(id.equals("")) throw new InputException("ID not specified");
					
					if(dmxs.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					DMX dmx = new DMX(id, true);
					
					dmxs.put(dmx.getId(), dmx);
					updateList(dmxs, "dmx.list");
					
					not_saved_changes = true;
					
					dmx.writeIniDeclaration(null);
					showErrors();
					
					dmx.show(session);
					
					return "!page:close";
				}
			}
			
			
			if(cmd.startsWith("tmr.")){
				if(cmd.startsWith("new", 4)){
					String id = submitted.get(PREFIX + "tmr.id");
					
					if(id.equals("")) throw new InputException("ID not specified");
					
					if(timers.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					// Timers have no declarations to validate, so creation skips
					// writeIniDeclaration and showErrors.
					Timer tmr = new Timer(id, true);
					
					timers.put(tmr.getId(), tmr);
					
					not_saved_changes = true;
					
					updateList(timers, "tmr.list");
					
					tmr.show(session);
					
					return "!page:close";
				}
			}
			
			
			if(cmd.startsWith("sqz.")){
				if(cmd.startsWith("new", 4)){
					String id = submitted.get(PREFIX + "sqz.id");
					
					if(id.equals("")) throw new InputException("ID not specified");
					
					if(slimPlayers.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					SlimPlayer sp = new SlimPlayer(id, true);
					
					slimPlayers.put(sp.getId(), sp);
					updateList(slimPlayers, "sqz.list");
					
					not_saved_changes = true;
					
					sp.writeIniDeclaration(null);
					showErrors();
					
					sp.show(session);
					
					return "!page:close";
				}
			}
			
			
			if(cmd.startsWith("cam.")){
				if(cmd.startsWith("new", 4)){
					String id = submitted.get(PREFIX + "cam.id");
					
					if(id.equals("")) throw new InputException("ID not specified");
					
					if(cameras.containsKeyIgnoreCase(id)) throw new InputException("ID already used");
					
					Camera cam = new Camera(id, true);
					
					cameras.put(cam.getId(), cam);
					// A new camera must reach the grid cell selectors as well as its own list.
					updateList(cameras, "cam.list", "grid.cam11", "grid.cam12", "grid.cam13", "grid.cam14", "grid.cam15", "grid.cam16", "grid.cam21", "grid.cam22", "grid.cam23", "grid.cam24", "grid.cam25", "grid.cam26", "grid.cam31", "grid.cam32", "grid.cam33", "grid.cam34", "grid.cam35", "grid.cam36", "grid.cam41", "grid.cam42", "grid.cam43", "grid.cam44", "grid.cam45", "grid.cam46", "grid.cam51", "grid.cam52", "grid.cam53", "grid.cam54", "grid.cam55", "grid.cam56", "grid.cam61", "grid.cam62", "grid.cam63", "grid.cam64", "grid.cam65", "grid.cam66");
					
					not_saved_changes = true;
					
					cam.writeIniDeclaration(null);
					showErrors();
					
					cam.show(session);
					
					return "!page:close";
				}
			}
			
			
			throw new Exception("Unknown command");
			
		} catch(InputException e) {
			log(LOG_VERBOSE, "InputException: " + e.getLocalizedMessage());
			return "!error";
		} catch (WarningException w){
			uiSet("warning.message", "text", w.getLocalizedMessage(), session);
			log(LOG_VERBOSE, "WarningException: " + w.getLocalizedMessage());
			return "!page:warning";
		} catch(Throwable e) {
			log(LOG_ERROR, "error processing submit command '" + cmd + "' - " + getStackTrace(e));
			return "!error";
		} finally {
			uiSet("notsaved", "visible", not_saved_changes + "");
		}
	}
	
	
	
	
	/**
	 * Drops every error whose element is this exact object (compared by reference, not equals).
	 * The iterator's own remove keeps the loop valid while deleting, and the lock on the map is
	 * held for the whole scan.
	 */
	private static void removeErrorsWithElement(Listable element) {
		synchronized(errors){
			for(Iterator<Map.Entry<String, Error>> it = errors.entrySet().iterator(); it.hasNext(); ){
				Error e = it.next().getValue();
				if(e.element == element) it.remove();
			}
		}
	}




	/**
	 * Sets this project's page back to "menu" for the session, calling userBase directly because
	 * the target is the project page, not a prefixed element.
	 */
	public static void uiClearEvent(String session) {
		userBase.uiSet(session, PROJECT_NAME, "page", "menu");
	}
	
	
	
	
	
	// UTILITIES
	
	static <T extends Listable> void updateList(SynchronizedStringHashMap<T> list, String... listIds){
		// The overloads without a session push a list to the fixed scope used by the
		// three-argument uiSet; all overloads end in the session-aware version below.
		updateList(list.values(), listIds);
	}
	
	
	static <T extends Listable> void updateList(Collection<T> list, String... listIds){
		updateList(null, list, listIds);
	}
	
	
	static <T extends Listable> void updateList(String session, SynchronizedStringHashMap<T> list, String... listIds){
		updateList(session, list.values(), listIds);
	}
	
	
	/**
	 * For each list id, builds parallel comma-joined id and label strings, including only elements
	 * whose getListLabel returns non-null for that list. Commas inside labels become "&comma;",
	 * ids are not escaped, and the leading comma is cut off. For example, element a labelled
	 * "Hall, 1" and element b returning null give values "a" and labels "Hall&comma; 1"; no match
	 * at all gives two empty strings.
	 */
	static <T extends Listable> void updateList(String session, Collection<T> list, String... listIds){
		for(String listId : listIds){
			StringBuilder values = new StringBuilder();
			StringBuilder labels = new StringBuilder();
			
			for(Listable e : list){
				String lab = e.getListLabel(listId);
				if(lab != null){
					values.append(',').append(e.getId());
					labels.append(',').append(lab.replace(",", "&comma;"));
				}
			}
			
			if(session == null){
				uiSet(listId, "values", values.length() > 0 ? values.substring(1) : "");
				uiSet(listId, "labels", labels.length() > 0 ? labels.substring(1) : "");
			}
			else{
				uiSet(listId, "values", values.length() > 0 ? values.substring(1) : "", session);
				uiSet(listId, "labels", labels.length() > 0 ? labels.substring(1) : "", session);
			}
		}
	}
	
	
	/**
	 * Prefixes the id with PREFIX and passes a fixed scope string where the session-specific
	 * overload passes a session id.
	 */
	public static void uiSet(String id, String attr, String value){
		userBase.uiSet("__raldabex__stng.scope!", PREFIX + id, attr, value);
	}
	
	
	public static void uiSet(String id, String attr, String value, String session){
		userBase.uiSet(session, PREFIX + id, attr, value);
	}
	
	
	/**
	 * Reads through the same fixed scope as the three-argument uiSet, so it sees values written
	 * without a session.
	 */
	public static String uiGet(String id, String attr){
		return userBase.uiGet("__raldabex__stng.scope!", PREFIX + id, attr);
	}
	
	
	public static String uiGet(String id, String attr, String session){
		return userBase.uiGet(session, PREFIX + id, attr);
	}
	
	
	/**
	 * Returns the exception message, followed by a tab-indented stack trace when verbose logging
	 * or debug is on. If building the text fails, both exceptions are printed to standard error
	 * and a fixed hint is returned instead.
	 */
	static String getStackTrace(Throwable e){
		try{
			StringWriter sw = new StringWriter();
			sw.append(e.getLocalizedMessage());
			if(Configuration.verboseLog || debug){
				sw.append("\n\t");
				e.printStackTrace(new PrintWriter(sw));
			}
	
			return sw.toString();
	        
		} catch(Throwable t){
			e.printStackTrace();
			t.printStackTrace();
			return "check 'console.log'";
		}
	}
	
	
	/**
	 * Errors and the warning and message levels are always logged; verbose messages only when
	 * Configuration.verboseLog is set.
	 */
	static void log(int tag, String message){
		switch(tag){
			case LOG_ERROR:
				errorLog("[SETTINGS] Error | " + message);
				break;
				
			case LOG_VERBOSE:
				if(Configuration.verboseLog) messageLog("[SETTINGS]  Verbose | " + message);
				break;
				
			case LOG_WARNING:
				messageLog("[SETTINGS] Warning | " + message);
				break;
				
			case LOG_MESSAGE:
				messageLog("[SETTINGS] Message | " + message);
				break;
		}
	}
	
}
