/*
 * Bridges home-automation I/O servers to user-defined wirings. Each wiring reacts to input
 * datapoint events by driving output datapoints. StartupEvent must run first: it builds the shared
 * static maps of inputs, outputs, wirings and backups, loads the filter lists and persisted user
 * items, and only then sets the ready flag that every other entry point checks. After that, I/O
 * server discovery, IOEvent value changes, scheduler timers and panel commands and submits all
 * feed the same maps, which are persisted through Database or written back to the whitelist files.
 * TimeEvent polls the list files and the backup folder for outside changes. varEvent pulls changes
 * made on another node into this one.
 */
package plugins.wiringeditor;

import com.raldabex.Configuration;
import com.raldabex.RaldabexFile;
import com.raldabex.userBase;
import com.raldabex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Every member is static, so all panel sessions, I/O servers and timers share one set of inputs,
 * outputs and wirings.
 */
public class WiringEditor extends userBase {
	
	// Plug-in configuration variables and files locations
	static final String PREFIX = "__raldabex__wrng.";
	/**
	 * Paths are relative to the process working directory. The constant is also the monitor that
	 * serializes access to the filter list files and to backup creation and restore.
	 */
	private static final String MAIN_FOLDER = "wiring/";
	/**
	 * Each filter list is a plain text file with one datapoint id per line. Lines are trimmed and
	 * blank lines are dropped when read, and files are written back sorted with one id per line.
	 */
	private static final String IN_WHITELIST_FILE = MAIN_FOLDER + "whitelist.in.txt";
	private static final String OUT_WHITELIST_FILE = MAIN_FOLDER + "whitelist.out.txt";
	private static final String IN_BLACKLIST_FILE = MAIN_FOLDER + "blacklist.in.txt";
	private static final String OUT_BLACKLIST_FILE = MAIN_FOLDER + "blacklist.out.txt";
	
	/**
	 * Backups are zip files with the ".wbu" suffix inside this folder. The folder's modification
	 * time tells checkBackups when to rescan it.
	 */
	private static final String BACKUP_FOLDER = MAIN_FOLDER + "backups/";
	/**
	 * These five temp files hold the serialized maps only while a backup is being zipped or
	 * unzipped. Both createBackUp and loadBackup delete them afterwards.
	 */
	private static final String INPUTS_TEMP_BACKUP = BACKUP_FOLDER+"inputs.bkup.temp";
	private static final String OUTPUTS_TEMP_BACKUP = BACKUP_FOLDER+"outputs.bkup.temp";
	private static final String WIRINGS_TEMP_BACKUP = BACKUP_FOLDER+"wirings.bkup.temp";
	private static final String ADDED_INPUTS_TEMP_BACKUP = BACKUP_FOLDER+"added.inputs.bkup.temp";
	private static final String ADDED_OUTPUTS_TEMP_BACKUP = BACKUP_FOLDER+"added.outputs.bkup.temp";
	
	/**
	 * Not final because StartupEvent appends a language subfolder ("it/" or "en/") before loadInfo
	 * reads from it.
	 */
	private static String INFO_FOLDER = "plugins/wiringeditor/info/";

	// Log levels
	final static int LOG_ERROR = 0;
	/**
	 * log prints verbose messages only when Configuration.verboseLog is set. The other levels are
	 * always printed.
	 */
	final static int LOG_VERBOSE = 1;
	final static int LOG_WARNING = 2;
	final static int LOG_MESSAGE = 3;
		
	/**
	 * The number of input slots in the wiring form. It sizes wiringInputSessions and every loop
	 * over the "wiring.input.N" UI components, which are numbered 0, 1 and 2.
	 */
	final static int MAX_INPUTS_NUM = 3;
	
	/**
	 * Runs UserTask instances. A cached pool creates threads on demand and reuses idle ones.
	 */
	private final static ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Inputs and outputs created from the panel (user, group, scheduler). They are persisted under
	 * "added_inputs" and "added_outputs" and always also put into inputs and outputs, so each of
	 * these objects is reachable from two maps.
	 */
	static HashMap<String, Input> addedInputs;
	static HashMap<String, Output> addedOutputs;
	/**
	 * Every known datapoint keyed by id. StartupEvent registers the panel list components that
	 * display each of these.
	 */
	static ListManager<Input> inputs;
	static ListManager<Output> outputs;
	static ListManager<Wiring> wirings;
	
	/**
	 * Sessions that pressed the "last" button for the wiring output. outputEvent pushes each
	 * changed output id to them until they press "get" or close the form.
	 */
	static Vector<String> wiringOutputSessions = new Vector<String>();
	/**
	 * One session list per wiring input slot. The array is created raw because Java cannot create
	 * arrays of a generic type.
	 */
	static Vector<String>[] wiringInputSessions = new Vector[MAX_INPUTS_NUM];
	static {
		// Fills every slot before first use, so add and remove calls from userCommand never meet a
		// null element.
		for (int i = 0; i < wiringInputSessions.length; i++) {
			wiringInputSessions[i] = new Vector<String>();
		}
	};
	
	/**
	 * False until StartupEvent finishes without error. While false, the event handlers return at
	 * once and do nothing.
	 */
	private static boolean ready = false;
	
	// Expert mode
	static boolean expertMode = true;
	
	// Variables for 'input' and 'output' file black/whitelists
	private static long inWhiteList_lastModified = 0;
	/**
	 * A zero timestamp means the file was absent at the last load. checkLists compares these
	 * values with the files on disk to detect external edits.
	 */
	private static long outWhiteList_lastModified = 0;
	private static long inBlackList_lastModified = 0;
	private static long outBlackList_lastModified = 0;
	/**
	 * Null means no filter of that kind. An empty blacklist file also loads as null, but an empty
	 * whitelist file loads as an empty list and turns on auto-fill.
	 */
	private static Vector<String> inWhiteList = null;
	private static Vector<String> outWhiteList = null;
	private static Vector<String> inBlackList = null;
	private static Vector<String> outBlackList = null;
	/**
	 * True when a whitelist file exists but holds no ids. In that mode every discovered datapoint
	 * is accepted and the file is rewritten with the current ids.
	 */
	private static boolean fillInWhiteList = false;
	private static boolean fillOutWhiteList = false;
	
	// Variables for 'backups' folder
	private static long backups_lastModified = 0;
	/**
	 * Keyed by the backup timestamp as a decimal string. It is filled from the zip "extras"
	 * entries by checkBackups and by createBackUp.
	 */
	static ListManager<Backup> backups;
	
	// Variables for infos
	static HashMap<String, String> infos = new HashMap<String, String>();
	
	// Append stack traces to error messages even when verbose log is off
	private static boolean debug = true;
	
	//  --- FUNCTIONS -----------------------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------------------------------------
	// To be invoked only by HA handler
	public static void putInputDatapoint(String id, String name, String valueType) throws Exception {
		// Null checks come before the ready check, so null arguments fail with
		// NullPointerException even before startup.
		if (id == null) throw new NullPointerException("null id");
		if (name == null) throw new NullPointerException("null name");
		if(!isReady()) {
			throw new Exception("Wiring Editor not ready");
		}
		// The text maps to a value type code: "binary" gives 0, "level" gives 1, and null or any
		// other text gives -1.
		int vType;
		if (valueType == null)
			vType = -1;
		else if (valueType.equals("binary"))
			vType = 0;
		else if  (valueType.equals("level"))
			vType = 1;
		else
			vType = -1;
	
		// A blacklisted id is dropped silently with no error. The whitelist is not consulted on
		// this path.
		if (inBlackList != null && inBlackList.contains(id))
			return;
	
		// The datapoint is stored under its id. Groups and wirings are rechecked afterwards
		// because one of them may reference this id.
		Input i = new Input(id,null,name,vType);
		inputs.put(i.id, i);
		checkInGroups();
		checkWirings();
	}

	// -------------------------------------------------------------------------------------------------------------------
	// To be invoked only by HA handler
	public static void putOutputDatapoint(String id, String name, String valueType) throws Exception {
		if (id == null) throw new NullPointerException("null id");
		if (name == null) throw new NullPointerException("null name");
		if(!isReady()) {
			throw new Exception("Wiring Editor not ready");
		}
		// Output value type codes: "onoff" gives 0, "dimmer" gives 1, "blind" gives 2, and null or
		// anything else gives -1.
		int vType;
		if (valueType == null)
			vType = -1;
		else if (valueType.equals("onoff"))
			vType = 0;
		else if (valueType.equals("dimmer"))
			vType = 1;
		else if (valueType.equals("blind"))
			vType = 2;
		else
			vType = -1;
		
		if (outBlackList != null && outBlackList.contains(id))
			return;

		// As with inputs, the output blacklist is honoured but the whitelist is not. Output groups
		// are rechecked before wirings.
		Output o = new Output(id,null,name,vType);
		outputs.put(o.id, o);
		checkOutGroups();
		checkWirings();
	}

	// -------------------------------------------------------------------------------------------------------------------
	public static boolean isReady() {
		return ready;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// This event is launched to the plug-in on initialization step.
	public static void StartupEvent() {
		
		try {
			log(LOG_VERBOSE,"application started");
			
			// Cleared first so that events arriving during initialization are ignored until the
			// maps below exist.
			ready = false;
			
			// Returns false only when the ini file sets wiringenabled to false. The editor then
			// stays not ready and every handler keeps returning early.
			if (!loadIniFile()) { // raldabex.ini
				log(LOG_VERBOSE,"wirinig editor disabled");
				return;
			}
			
			// Must run before the basic-mode block below, which reads UIText.MEMBERS.
			UIText.load(); // Load UI text according to the language
			
			// Localize user interface and select info folder
			switch (Configuration.language) {
			case 1:
				INFO_FOLDER += "it/";
				uiSet("cancel", "text", "Annulla");
				uiSet("close", "text", "Chiudi");
				
				uiSet("name.label", "text", "Nome:");
				
				uiSet("backup.now", "text", "Crea backup");
				uiSet("backupoperation.label", "text", "Questa operazione sovrascrivera' tutti i wiring definiti e le impostazioni di input e output");
				
				uiSet("group.input.edit", "text", "Salva");
				uiSet("input.delete", "text", "Elimina");
				uiSet("members.label", "text", "Membri:");
				
				uiSet("group.output.edit", "text", "Salva");
				uiSet("output.delete", "text", "Elimina");
				
				uiSet("type.label", "text", "Tipo:");
				
				uiSet("input.valtype.label", "text", "Tipo valore:");
				uiSet("input.new", "text", "Aggiungi");
				uiSet("input.edit", "text", "Salva");
				
				uiSet("valuetype.label", "text", "Tipo valore:");
				uiSet("output.valtype.label", "text", "Tipo valore:");
				uiSet("output.new", "text", "Aggiungi");
				uiSet("output.edit", "text", "Salva");
				
				uiSet("outtype.label", "text", "Tipo output:");
				uiSet("function.label", "text", "Funzione:");
				uiSet("wiring.scenario.info", "text", "Premere il tasto 'Aggiungi' per creare il wiring e registrare lo stato corrente dell'output");
				uiSet("wiring.delete", "text", "Elimina");
				uiSet("wiring.edit", "text", "Salva");
				uiSet("wiring.new", "text", "Aggiungi");
				break;
			default:	
				INFO_FOLDER += "en/";
				break;
			}
			// Called only after INFO_FOLDER has its language suffix.
			loadInfo();
			
			// Disable wiring editor lists in user interface until initialization is completed
			uiSet("input.list", "enabled", "false");
			uiSet("output.list", "enabled", "false");
			uiSet("wiring.list", "enabled", "false");
			
			// Init user interface values
			uiSet("wiring.delete", "icon", "delete");
			uiSet("wiring.type.out", "autosend", "true");
			uiSet("wiring.function", "autosend", "true");
			uiSet("wiring.function", "enabled", "false");
			uiSet("wiring.option.value", "value", "1");
			uiSet("wiring.option.delay", "value", "0");
			uiSet("wiring.option.hold", "value", "0");
			uiSet("wiring.option.ratio", "value", "1");
			uiSet("wiring.scheduler.val", "value", "1");
			uiSet("wiring.input.0.list", "autosend", "true");
			uiSet("output.type", "autosend", "true");
			uiSet("output.group.members.list", "multi", "true");
			uiSet("input.type", "autosend", "true");
			uiSet("input.group.members.list", "multi", "true");
			uiSet("output.delete", "icon", "delete");
			uiSet("input.delete", "icon", "delete");
			uiSet("input.scheduler", "panel", "false");
			
			// In basic mode the add forms are locked to the group type, with the member list shown
			// and the value type fields hidden.
			if (!expertMode) {
				// In 'basic' mode, add datapoints are user input/output datapoints or group of inputs/outputs only.
				uiSet("input.type", "enabled", "false");
				uiSet("input.type", "value", "group");
				uiSet("input.id.label", "text", UIText.MEMBERS);
				uiSet("input.group.members.list", "visible", "true");
				uiSet("input.valtype.label", "visible", "false");
				uiSet("input.valtype", "visible", "false");
				uiSet("output.type", "enabled", "false");
				uiSet("output.type", "value", "group");
				uiSet("output.id.label", "text", UIText.MEMBERS);
				uiSet("output.group.members.list", "visible", "true");
				uiSet("output.valtype.label", "visible", "false");
				uiSet("output.valtype", "visible", "false");
			}
			
			// The input slots and the "get" buttons start hidden. The wiring form reveals them
			// when a function is chosen or live tracking starts.
			for (int i = 0; i < MAX_INPUTS_NUM; i++) {
				uiSet("wiring.input."+i+".cont", "visible", "false");
			}
			uiSet("wiring.output.get", "visible", "false");
			for (int i = 0; i < MAX_INPUTS_NUM; i++) {
				uiSet("wiring.input."+i+".get", "visible", "false");
			}
			
			// Built before the datapoint maps because checkWirings iterates it at the end of
			// startup.
			wirings = new ListManager<Wiring>("wiring");
			wirings.addList("wiring", null);
			
			// Only an IOException falls back to an empty map. Any other failure propagates to the
			// outer catch, which aborts startup with ready still false.
			try { addedInputs = Database.loadStringHashMap("added_inputs"); }
			catch (IOException e) { addedInputs = new HashMap<String, Input>(); }
			
			try { addedOutputs = Database.loadStringHashMap("added_outputs"); }
			catch (IOException e) { addedOutputs = new HashMap<String, Output>(); }
			
			// Registers each input list component of the panel: the inputs page, the three wiring
			// input slots and the group member picker. Persisted user inputs are merged in before
			// the whitelisted ids are added.
			inputs = new ListManager<Input>();
			inputs.addList("input", null);
			inputs.addList("wiring.input.0", null);
			inputs.addList("wiring.input.1", null);
			inputs.addList("wiring.input.2", null);
			inputs.addList("input.group.members", null);
			for (Input i: addedInputs.values()) inputs.put(i.id, i);
			
			outputs = new ListManager<Output>();
			outputs.addList("output", null);
			outputs.addList("wiring.output", null);
			outputs.addList("output.group.members", null);
			for (Output o: addedOutputs.values()) outputs.put(o.id, o);
			
			
			// Counters used to number new wirings and groups. Any load failure restarts the
			// counter at 0.
			try { Wiring.wirings_count = Database.loadInt("wirings_count"); }
			catch (Exception e) { Wiring.wirings_count = 0; }
			
			try { OutputGroup.out_groups_count = Database.loadInt("out_groups_count"); }
			catch (Exception e) { OutputGroup.out_groups_count = 0; }
			
			try { InputGroup.in_groups_count = Database.loadInt("in_groups_count"); }
			catch (Exception e) { InputGroup.in_groups_count = 0; }
			
			backups = new ListManager<Backup>();
			backups.addList("backup", null);
			
			//Enable wiring editor lists in user interface when initialization is completed
			uiSet("input.list", "enabled", "true");
			uiSet("output.list", "enabled", "true");
			uiSet("wiring.list", "enabled", "true");
			uiSet("wiring.add", "enabled", "true");
			uiSet("input.add", "enabled", "true");
			uiSet("output.add", "enabled", "true");
			
			// Adds the whitelisted ids that are not blacklisted. Datapoints discovered from I/O
			// servers arrive later through IOStartupEvent.
			loadLists(true);
			
			// Validation runs only after all maps are loaded. Groups are checked before wirings,
			// which may reference those groups.
			checkOutGroups();
			checkInGroups();
			checkWirings();
			checkBackups();
			
			// Reached only when every step above succeeded. Any Throwable lands in the catch, is
			// logged, and leaves the editor disabled.
			ready = true;
			
			uiSet("backup.open.link", "enabled", "true");
			
			log(LOG_VERBOSE,"initialization complete");
		}
		catch (Throwable e) { log(LOG_ERROR,"initialization error - "+getStackTrace(e)); }
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Time event function.
	// The time is given by the server, and it can be retrieved by TimeEvent input parameter
	public static void TimeEvent(long timestamp) {
		
		// On each tick after startup, polls the filter list files and the backup folder for
		// outside changes.
		if (!ready) return;
		
		try {
			checkLists();
			checkBackups();
		}
		catch (Throwable e) { log(LOG_ERROR,"TimeEvent error - "+getStackTrace(e)); }
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Check white/black list files
	private synchronized static void checkLists() throws Exception {
		// The method is synchronized on the class, the same lock IOStartupEvent takes, so the
		// nested calls below re-enter it without blocking. The MAIN_FOLDER lock orders this with
		// file writes and backups.
		synchronized(MAIN_FOLDER) {
			boolean reload = false;
			
			File list = new File(IN_WHITELIST_FILE);
			// A reload is triggered when the file appeared (was absent, now exists), disappeared,
			// or has a new timestamp. For example, a whitelist loaded at 1000 whose file now
			// reports 2000 triggers a reload.
			if ((inWhiteList_lastModified == 0 && list.exists()) ||
				(inWhiteList_lastModified != 0 && !list.exists()) ||
				(inWhiteList_lastModified != 0 && inWhiteList_lastModified != list.lastModified())){
				reload = true;
			}
			
			list = new File(IN_BLACKLIST_FILE);
			if ((inBlackList_lastModified == 0 && list.exists()) ||
				(inBlackList_lastModified != 0 && !list.exists()) ||
				(inBlackList_lastModified != 0 && inBlackList_lastModified != list.lastModified())){
				reload = true;
			}
			
			list = new File(OUT_WHITELIST_FILE);
			if ((outWhiteList_lastModified == 0 && list.exists()) ||
				(outWhiteList_lastModified != 0 && !list.exists()) ||
				(outWhiteList_lastModified != 0 && outWhiteList_lastModified != list.lastModified())){
				reload = true;
			}
			
			list = new File(OUT_BLACKLIST_FILE);
			if ((outBlackList_lastModified == 0 && list.exists()) ||
				(outBlackList_lastModified != 0 && !list.exists()) ||
				(outBlackList_lastModified != 0 && outBlackList_lastModified != list.lastModified())){
				reload = true;
			}
			
			// The maps are emptied and refilled from the new lists and the persisted user items.
			// Then every I/O server is rediscovered, so current datapoints pass through the new
			// filters.
			if(reload) {
				log(LOG_MESSAGE, "white/black list files modified. Reloading...");
				
				// Unload old datapoints
				inputs.clearMap();
				outputs.clearMap();
				
				// load filter lists
				loadLists(true);
				
				// Load added datapoints
				for (Input i: addedInputs.values()) inputs.put(i.id, i);
				for (Output o: addedOutputs.values()) outputs.put(o.id, o);
				
				// Retrieve current inputs and outputs from each I/O server and update datapoints lists
				for (int i = 0; i < Configuration.ioServers.size(); i++) {
					IOStartupEvent(i);
				}
				
				util.haFilesChangeNotify(); // Notify master about change in files
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Load black/whitelist files
	private static void loadLists(boolean addDatapoints) {
	
		// The four files are parsed the same way. A whitelist yields auto-fill mode when empty,
		// and a blacklist yields null when empty.
		synchronized(MAIN_FOLDER) {
			
			log(LOG_VERBOSE,"loading white/black list files");
	
			BufferedReader br = null;
			
			try {
				// input white list
				File inwl = new File(IN_WHITELIST_FILE);
				if (inwl.exists()) {
					br = new BufferedReader(new FileReader(inwl));
					String line;
					inWhiteList = new Vector<String>();
					while((line = br.readLine()) != null){
						line = line.trim();
						if (line.length() != 0)
							inWhiteList.add(line);
					}
					// An existing but empty whitelist switches on auto-fill for inputs.
					fillInWhiteList = inWhiteList.isEmpty();
					inWhiteList_lastModified = inwl.lastModified();
				} else {
					inWhiteList = null;
					inWhiteList_lastModified = 0;
				}
				// Close errors are ignored, including when no reader was opened in the block
				// above.
				try { br.close(); }
				catch (Exception e) {
				}
		
				// output white list
				File outwl = new File(OUT_WHITELIST_FILE);
				if (outwl.exists()) {
					br = new BufferedReader(new FileReader(outwl));
					String line;
					outWhiteList = new Vector<String>();
					while((line = br.readLine()) != null){
						line = line.trim();
						if (line.length() != 0)
							outWhiteList.add(line);
					}
					fillOutWhiteList = outWhiteList.isEmpty();
					outWhiteList_lastModified = outwl.lastModified();
				} else {
					outWhiteList = null;
					outWhiteList_lastModified = 0;
				}
				try { br.close(); }
				catch (Exception e) {
				}
		
				// input black list
				File inbl = new File(IN_BLACKLIST_FILE);
				if (inbl.exists()) {
					br = new BufferedReader(new FileReader(inbl));
					String line;
					inBlackList = new Vector<String>();
					while((line = br.readLine()) != null){
						line = line.trim();
						if (line.length() != 0)
							inBlackList.add(line);
					}
					// An empty blacklist becomes null, so callers only need a null test to skip
					// filtering.
					if (inBlackList.isEmpty())
						inBlackList = null;
					inBlackList_lastModified = inbl.lastModified();
				} else {
					inBlackList = null;
					inBlackList_lastModified = 0;
				}
				try { br.close(); }
				catch (Exception e) {
				}
		
				// output black list
				File outbl = new File(OUT_BLACKLIST_FILE);
				if (outbl.exists()) {
					// This reader is not closed in the block itself; the finally block closes it.
					br = new BufferedReader(new FileReader(outbl));
					String line;
					outBlackList = new Vector<String>();
					while((line = br.readLine()) != null){
						line = line.trim();
						if (line.length() != 0)
							outBlackList.add(line);
					}
					if (outBlackList.isEmpty())
						outBlackList = null;
					outBlackList_lastModified = outbl.lastModified();
				} else {
					outBlackList = null;
					outBlackList_lastModified = 0;
				}
		
				// Passed as false on backup restore, where the restored maps already contain every
				// datapoint.
				if (addDatapoints) {
					// Load white list input datapoints
					if (inWhiteList != null) {
						// Each whitelisted id that is not blacklisted gets a bare Input with no
						// type name. Because the blacklist is checked first, it wins when an id
						// appears in both lists.
						for (String id: inWhiteList) {
							// if in black list, ignore datapoint
							if (inBlackList != null && inBlackList.contains(id))
								continue;
							inputs.put(id,  new Input(id, null));
						}
					}
					// Load white list output datapoints
					if (outWhiteList != null) {
						for (String id: outWhiteList) {
							// if in black list, ignore datapoint
							if (outBlackList != null && outBlackList.contains(id))
								continue;
							outputs.put(id, new Output(id, null));
						}
					}
				}
		
			} catch (Throwable e) {
				log(LOG_ERROR,"error loading white/black list files - "+getStackTrace(e));
			} finally {
				// Logs which filter mode each list ended up in, then closes the last reader.
				try {
					if (!fillInWhiteList && inWhiteList != null)
						log(LOG_VERBOSE,"inputs filtered by white list");
					else if (fillInWhiteList) {
						log(LOG_VERBOSE,"inputs white list will be auto-compiled");
					}
					if (!fillOutWhiteList && outWhiteList != null)
						log(LOG_VERBOSE,"outputs filtered by white list");
					else if (fillOutWhiteList) {
						log(LOG_VERBOSE,"outputs white list will be auto-compiled");
					}
					if (inBlackList != null)
						log(LOG_VERBOSE,"inputs filtered by black list");
					if (outBlackList != null)
						log(LOG_VERBOSE,"outputs filtered by black list");
					
					br.close();
				} catch (Exception e) {}
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Load settings from .ini file ('raldabex.ini')
	private static boolean loadIniFile() {
		
		log(LOG_VERBOSE,"loading 'raldabex.ini' file");
		BufferedReader br = null;
		try {
			// The file is read from the working directory. If it is missing, the
			// FileNotFoundException is logged and the editor stays enabled with expert mode
			// unchanged.
			br = new BufferedReader(new FileReader(new File("raldabex.ini")));
			String line;
			int l = 1;
			while((line = br.readLine()) != null){
				try {
					// Lowercasing makes keys and values case-insensitive, so "WiringEnabled =
					// FALSE" disables the editor.
					line = line.trim().toLowerCase();
					if (line.startsWith("wiringexpertmode")) {
						// The value is the text after the first '=' sign. Only "false" turns
						// expert mode off; any other value turns it on.
						String expMode = line.split("=")[1].trim().toLowerCase();
						if (expMode.equals("false")) expertMode = false;
						else expertMode = true;
					}
					else if (line.startsWith("wiringenabled")) {
						String enabled = line.split("=")[1].trim().toLowerCase();
						// Returns at once. The finally block still closes the reader, and lines
						// after this one are not read.
						if (enabled.equals("false")) return false;
					}
				} catch (Exception e) {
					throw new Exception("line "+l+": "+e.getMessage());
				}
				l++;
			}
		}
		catch (Exception e) {
			// A missing or unreadable file leaves the editor enabled
			log(LOG_ERROR,"error loading .ini file - "+e.getLocalizedMessage());
		}
		finally {
			try { br.close(); } catch (Exception e) {}
		}
		// Only logs the resulting mode; the flag was already set while reading.
		if (expertMode)
			log(LOG_VERBOSE,"expert mode enabled");
		else
			log(LOG_VERBOSE,"basic mode enabled");
			
		return true;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Load info files and put into memory cache.
	private static void loadInfo() {
		// Each name is read from INFO_FOLDER plus the name plus ".info" and cached in infos under
		// the bare name, where userCommand looks it up by the panel parameter.
		String[] infoFiles = new String[] {
				"delay",
				"function.blind",
				"function.dimmer",
				"function.onoff",
				"hold",
				"inout",
				"manned",
				"onvalue",
				"outtype",
				"ratio",
				"record",
				"schedval",
				};
		for (String fileName: infoFiles) {
			RaldabexFile file = new RaldabexFile(INFO_FOLDER, fileName+".info");
			try {
				// A null byte array is treated as a missing file and logged. A reload through the
				// "info" command overwrites only the files it finds, so missing ones keep their
				// earlier text.
				byte[] bytes = file.getBytes();
				if (bytes != null) {
					// UTF-8 is a charset every Java platform must support, so the empty catch is
					// not expected to run.
					String content = new String(bytes, "UTF-8");
					infos.put(fileName, content);
				} else {
					log(LOG_ERROR,"error loading infos - file '"+INFO_FOLDER+fileName+".info' not found");
				}
			} catch (UnsupportedEncodingException e) { }
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Called for each I/O server: collects its datapoints as inputs and outputs,
	// subject to the white/black lists.
	public synchronized static void IOStartupEvent(int ioIndex) {

		// The ready check means servers reported during startup are picked up only later, for
		// example by the checkLists rediscovery loop.
		try {
			if (!ready) return;
			
			String ioServerName = Configuration.ioServersGetName(ioIndex);
			
			// Get the server type
			String ioServerType = Configuration.ioServersGetTypeByName(ioServerName).toLowerCase();
			if (ioServerType == null) return; // should not happen, but..
			
			if (!ioServerType.equals("hwgio")) { // HWGIO datapoints are discovered later by a timer
			
				// Get datapoints list associated to server name.
				Set<String> ids = util.ioListByServerName(ioServerName);
			
				// Classify datapoints as inputs or outputs by server type
				for (String id: ids) {
					
					// Get only datapoint name (discard part before '.', which is server alias)
					String dp = id.substring(ioServerName.length()+1);
	
					// For these server types, the first letter of the datapoint name decides its
					// kind: 'i' is an input and 'o' is an output. Anything else is ignored. The
					// type name is the server type in upper case.
					if (ioServerType.equals("domino") || ioServerType.equals("contatto") || ioServerType.equals("artecoio")) {
						if (dp.charAt(0) == 'i') {
							addInput(id, ioServerType.toUpperCase());
						} else if (dp.charAt(0) == 'o') {
							addOutput(id, ioServerType.toUpperCase());
						}
					} else if (ioServerType.equals("myhome")) {
						// Only light or automation states are effective
						if (dp.startsWith("light.") || dp.startsWith("autom.")) {
							addOutput(id, "MYHOME");
						}
					} else if (ioServerType.equals("knx")) {
						// KNX automation and dimmer datapoints become outputs only. Every other
						// KNX datapoint except "connection" is added both as an input and as an
						// output under the same id.
						if (dp.startsWith("autom.")) {
							addOutput(id, "KNX automation");
						} else if (dp.startsWith("dimmer.")) {
							addOutput(id, "KNX dimmer");
						} else {
							// Server config datapoint is not an input/output
							if (!dp.equals("connection")) {
								addInput(id, "KNX datapoint");
								addOutput(id, "KNX datapoint");
							}
						}
					} else if (ioServerType.equals("dummy")) {
						// Server config datapoint is not an input/output
						if (!dp.equals("connection"))
							addOutput(id, "DUMMY");
					}
				}
				
				// Get Domino&co unit type
				if (ioServerType.equals("domino") || ioServerType.equals("contatto")) {
					// A second pass over the same ids reads the detected-unit datapoints and
					// stamps their value, in upper case, as the type name of the matching inputs
					// and outputs.
					for (String id: ids) {
						// Get only datapoint name (discard part before '.', which is server alias)
						String dp = id.substring(ioServerName.length()+1);
						if (dp.startsWith("detected.")) {
							// The offset 9 skips "detected.", and 15 is the length of
							// "detected.input.". For dp "detected.input.5.4", idx is 5 and n is 4,
							// so ids "dom1.i5" to "dom1.i8", and ids starting with "dom1.i5." and
							// so on, get the type name.
							if (dp.startsWith("input.", 9)) {
								// parse first index and count of the detected unit
								int dot = dp.indexOf('.', 15);
								int idx = Integer.parseInt(dp.substring(15, dot));
								int n = Integer.parseInt(dp.substring(dot+1));
								String type = ioGet(ioServerName+"."+dp).toUpperCase();
								for (Input i: inputs.values()) {
									for (int plus = 0; plus < n; plus++) {
										// Matching the exact id or the id followed by '.' keeps
										// "i5" from also matching "i50".
										if (i.id.equals(ioServerName+".i"+(idx+plus)) || i.id.startsWith(ioServerName+".i"+(idx+plus)+".")) {
											i.setTypeName(type);
										}
									}
								}
								for (Output o: outputs.values()) {
									for (int plus = 0; plus < n; plus++) {
										if (o.id.equals(ioServerName+".i"+(idx+plus)) || o.id.startsWith(ioServerName+".i"+(idx+plus)+".")) {
											o.setTypeName(type);
										}
									}
								}
							} else if (dp.startsWith("output.", 9)) {
								// parse first index and count of the detected unit
								int dot = dp.indexOf('.', 16);
								int idx = Integer.parseInt(dp.substring(16, dot));
								int n = Integer.parseInt(dp.substring(dot+1));
								String type = ioGet(ioServerName+"."+dp).toUpperCase();
								for (Input i: inputs.values()) {
									for (int plus = 0; plus < n; plus++) {
										if (i.id.equals(ioServerName+".o"+(idx+plus)) || i.id.startsWith(ioServerName+".o"+(idx+plus)+".")) {
											i.setTypeName(type);
										}
									}
								}
								for (Output o: outputs.values()) {
									for (int plus = 0; plus < n; plus++) {
										if (o.id.equals(ioServerName+".o"+(idx+plus)) || o.id.startsWith(ioServerName+".o"+(idx+plus)+".")) {
											o.setTypeName(type);
										}
									}
								}
							}
						}
					}
					// Refresh components
					inputs.update(null);
					outputs.update(null);
				}
			} else {
				// Use HWGIO discovery function
				programTimerSet("_WIRINGEDITOR_HWGIO_DISCOVERY:"+ioServerName, 30);
				return;
			}
			
			// In auto-fill mode the whitelist file is rewritten with every non-user datapoint now
			// known.
			if (fillInWhiteList)
				updateInWhiteListFile();
			
			if (fillOutWhiteList)
				updateOutWhiteListFile();
			
			// Inputs are checked first here, while StartupEvent checks outputs first. Either way
			// groups are checked before wirings.
			checkInGroups();
			checkOutGroups();
			checkWirings();
			
		} catch (Throwable e) { log(LOG_ERROR,"error in IOStartupEvent("+ioIndex+") - "+getStackTrace(e)); }
	}

	// -------------------------------------------------------------------------------------------------------------------
	// The user issues a command from user panel.
	// userCommand is triggered when the user presses a button or moves a slider.
	public static String userCommand(String session, String uid, String cmd, String param){

		try {
			
			// Returns null before startup completes, as it does below for commands that lack
			// PREFIX.
			if (!ready) return null;
			
			// A command whose name equals an added input id is a panel press on a user input.
			// setValue yields the value to dispatch, or null to skip, and every wiring receives
			// the event.
			Input in = addedInputs.get(cmd);
			if (in != null) {
				log(LOG_VERBOSE,"processing user input '"+cmd+" = "+param+"'");
				String val = ((InputUser)in).setValue(param);
				if (val != null) {
					// Execute wirings events
					for (Wiring w: wirings.values())
						w.event(in, val);
				}
				return "!";
			}
			
			Output ou = addedOutputs.get(cmd);
			// A user output only takes the panel value. No wiring is triggered from this path.
			if(ou != null && ou instanceof OutputUser) {
				log(LOG_VERBOSE,"processing user output '"+cmd+" = "+param+"'");
				((OutputUser)ou).updateValue(param);
				return "!";
			}
			
			// Every remaining command must carry PREFIX, which is stripped before dispatch.
			if (!cmd.startsWith(PREFIX)) return null;
			cmd = cmd.substring(PREFIX.length());
			log(LOG_VERBOSE,"processing command '"+cmd+" = "+param+"'");
			boolean repeat = false;
			boolean up = false;
			
			// The parameter's suffix carries the gesture. "/close" on a list or add form ends live
			// tracking for the session and re-enables the slot lists. "/up" and "/repeat" are cut
			// off and turned into flags, and "/stop" and "/down" are ignored. This branch is
			// checked first so a closing form never reaches the handlers below.
			if (param.endsWith("/close")) {
				if (cmd.endsWith(".list") || cmd.endsWith(".add")) {
					uiClear(session);
					
					// un-register iteresting output events
					wiringOutputSessions.remove(session);
					uiSet("wiring.output.list", "enabled", "true", session);
					uiSet("wiring.output.last", "visible", "true", session);
					uiSet("wiring.output.get", "visible", "false", session);
					
					// un-register iteresting inputs events
					for (int i = 0; i < MAX_INPUTS_NUM; i++) {
						wiringInputSessions[i].remove(session);
						uiSet("wiring.input."+i+".list", "enabled", "true", session);
						uiSet("wiring.input."+i+".last", "visible", "true", session);
						uiSet("wiring.input."+i+".get", "visible", "false", session);
					}
				}
				return "!";
			}
			// --- SCROLLBAR EVENT ---
			else if (param.endsWith("/up")) {
				param = param.substring(0, param.length()-3);
				up = true;
			}
			// --- LONG BUTTON PRESS EVENT ---
			else if (param.contains("/repeat")) {
				// The parameter is cut at the last "/repeat", so "abc/repeat" becomes "abc" with
				// repeat set.
				int slash = param.lastIndexOf("/repeat");
				param = param.substring(0, slash);
				repeat = true;
			}
			// --- LONG BUTTON PRESS END EVENT ---
			else if (param.endsWith("/stop") || param.endsWith("/down")) {
				return "!";
			}
			
			if (cmd.startsWith("input.")) { // INPUT LIST EVENT
				String inCmd = cmd.substring(6);
				// Any input command starting with "list" is a list selection. The selected id goes
				// to the input map's select call, whose result is returned as the response.
				if (inCmd.startsWith("list")) {
					if (!param.equals("")) // on list selection
						return inputs.select(cmd, param, repeat, up, session);
					return "!";
				}
				else if (inCmd.equals("add")) { // NEW IUPUT
					uiSet("input.name", "text", "", session);
					uiSet("input.group.members.list", "value", "", session);
					// In basic mode the type, id and value type fields keep the group-only state
					// set at startup, so only name and members are reset.
					if (expertMode) {
						uiSet("input.type", "value", "", session);
						uiSet("input.id", "text", "", session);
						uiSet("input.id.label", "text", "ID:", session);
						uiSet("input.valtype", "value", "", session);
						uiSet("input.valtype", "visible", "true", session);
						uiSet("input.valtype.label", "visible", "true", session);
						uiSet("input.group.members.list", "visible", "false", session);
					}
					return "!page:input.add";
				}
				else if (inCmd.equals("type")) { // ON TYPE ID SELECTION IN ADD INPUT POPUP (GROUP, USER/IO ID'S OR USER SCHEDULER)
					if (param.equals("group")) {
						uiSet("input.id.label", "text", UIText.MEMBERS, session);
						uiSet("input.group.members.list", "visible", "true", session);
						uiSet("input.valtype", "visible", "false", session);
						uiSet("input.valtype.label", "visible", "false", session);
					} else if (param.equals("scheduler")) {
						uiSet("input.id.label", "text", "ID:", session);
						uiSet("input.group.members.list", "visible", "false", session);
						uiSet("input.valtype", "visible", "false", session);
						uiSet("input.valtype.label", "visible", "false", session);
					} else {
						uiSet("input.id.label", "text", "ID:", session);
						uiSet("input.group.members.list", "visible", "false", session);
						uiSet("input.valtype", "visible", "true", session);
						uiSet("input.valtype.label", "visible", "true", session);
					}
					return "!";
				}
			}
			else if (cmd.startsWith("output.")) { // OUTPUT LIST EVENT
				String outCmd = cmd.substring(7);
				if (outCmd.startsWith("list")) {
					if (!param.equals("")) // on list selection
						return outputs.select(cmd, param, repeat, up, session);
					return "!";
				}
				else if (outCmd.equals("add")) { // NEW OUTPUT
					uiSet("output.name", "text", "", session);
					uiSet("output.group.members.list", "value", "", session);
					if (expertMode) {
						uiSet("output.type", "value", "", session);
						uiSet("output.id", "text", "", session);
						uiSet("output.id.label", "text", "ID:", session);
						uiSet("output.valtype", "value", "", session);
						uiSet("output.group.members.list", "visible", "false", session);
						uiSet("output.valtype", "visible", "true", session);
						uiSet("output.valtype.label", "visible", "true", session);
					}
					return "!page:output.add";
				} 
				else if (outCmd.equals("type")) { // ON TYPE ID SELECTION IN ADD OUTPUT POPUP (GROUP OR USER/IO ID'S)
					if (param.equals("group")) { // group
						uiSet("output.id.label", "text", UIText.MEMBERS, session);
						uiSet("output.group.members.list", "visible", "true", session);
						uiSet("output.valtype", "visible", "false", session);
						uiSet("output.valtype.label", "visible", "false", session);
					} else {
						uiSet("output.id.label", "text", "ID:", session);
						uiSet("output.group.members.list", "visible", "false", session);
						uiSet("output.valtype", "visible", "true", session);
						uiSet("output.valtype.label", "visible", "true", session);
					}
					return "!";
				}
			}
			else if (cmd.startsWith("wiring.")) { // WIRING LIST EVENT
				String wirCmd = cmd.substring(7);
			
				// Resets the whole wiring form for a new entry: the "new" button is shown and the
				// "edit" and "delete" buttons are hidden.
				if (wirCmd.equals("add")) { // NEW WIRING
					uiSet("wiring.name", "text", "", session);
					uiSet("wiring.type.out", "value", "", session);
					uiSet("wiring.function", "value", "", session);
					uiSet("wiring.function", "enabled", "false", session);
					for (int i = 0; i < MAX_INPUTS_NUM; i++) uiSet("wiring.input."+i+".cont", "visible", "false", session);
					for (String opt: Wiring.Function.options) uiSet("wiring.function.option."+opt, "visible", "false", session);
					uiSet("wiring.output.list", "value", "", session);
					uiSet("wiring.new", "visible", "true", session);
					uiSet("wiring.edit", "visible", "false", session);
					uiSet("wiring.delete", "visible", "false", session);
					
					uiSet("wiring.scenario.rec", "visible", "false", session);
					uiSet("wiring.scenario.info", "visible", "false", session);
					
					uiSet("info.function", "visible", "false", session);
					
					uiSet("wiring.scheduler.option", "visible", "false", session);
					
					return "!page:wiring.add";
				}
				else if (wirCmd.equals("type.out")) { // ON OUTPUT TYPE SELECTION (ONOFF, DIMMER, BLIND, SCENARIO)
					uiSet("wiring.type.out", "value", param, session);
					uiSet("wiring.function", "value", "", session);
					
					for (int i = 0; i < MAX_INPUTS_NUM; i++)
						uiSet("wiring.input."+i+".cont", "visible", "false", session);
					for (String opt: Wiring.Function.options)
						uiSet("wiring.function.option."+opt, "visible", "false", session);
					
					uiSet("wiring.scenario.rec", "visible", "false", session);
					uiSet("wiring.scenario.info", "visible", "false", session);
					
					uiSet("wiring.scheduler.option", "visible", "false", session);
					
					if (param.equals("")) {
						uiSet("wiring.function", "enabled", "false", session);
						uiSet("info.function", "visible", "false", session);
						return "!";
					} else {
						uiSet("wiring.function", "enabled", "true", session);
						if (param.equals("onoff")) {
							inputs.update(param, session);
							outputs.update(param, session);
							uiSet("wiring.function", "values", WiringOnOff.functionsValues, session);
							uiSet("wiring.function", "labels", WiringOnOff.functionsLabels, session);
							uiSet("info.function", "param", "function.onoff", session);
							uiSet("info.function", "visible", "true", session);
							return "!";
						}
						else if (param.equals("dimmer")) {
							// For dimmers only the outputs are refreshed here. The inputs are
							// refreshed once a function is chosen, because they depend on it.
							outputs.update(param, session);
							uiSet("wiring.function", "values", WiringDimmer.functionsValues, session);
							uiSet("wiring.function", "labels", WiringDimmer.functionsLabels, session);
							uiSet("info.function", "param", "function.dimmer", session);
							uiSet("info.function", "visible", "true", session);
							return "!";
						}
						else if (param.equals("blind")) {
							inputs.update(param, session);
							outputs.update(param, session);
							uiSet("wiring.function", "values", WiringBlind.functionsValues, session);
							uiSet("wiring.function", "labels", WiringBlind.functionsLabels, session);
							uiSet("info.function", "param", "function.blind", session);
							uiSet("info.function", "visible", "true", session);
							return "!";
						}
						else if (param.equals("scenario")) {
							inputs.update(param, session);
							outputs.update(param, session);
							uiSet("wiring.function", "values", WiringScenario.functionsValues, session);
							uiSet("wiring.function", "labels", WiringScenario.functionsLabels, session);
							uiSet("wiring.function", "enabled", "false", session);
							// The record button is shown only when editing an existing wiring,
							// since recording needs a stored scenario wiring. For a new wiring an
							// explanation is shown instead.
							String edit = uiGet("wiring.edit", "visible", session);
							uiSet("info.function", "visible", "false", session);
							if (edit.equals("true")) {
								uiSet("wiring.scenario.rec", "visible", "true", session);
								uiSet("wiring.scenario.info", "visible", "false", session);
							} else {
								uiSet("wiring.scenario.rec", "visible", "false", session);
								uiSet("wiring.scenario.info", "visible", "true", session);
							}
							
							// The recursive call goes through the full command path with function
							// "0", so the scenario function is applied without the user picking it
							// from the disabled list.
							userCommand(session, uid, PREFIX+"wiring.function", "0");
							return "!";
						}
					}
				}
				else if (wirCmd.equals("function")) { // ON FUNCTION SELECTION (will depend on selected output type: e.g. ON, OFF, SWITCH, etc.)
					if (param.equals("")) {
						for (int i = 0; i < MAX_INPUTS_NUM; i++)
							uiSet("wiring.input."+i+".cont", "visible", "false", session);
						for (String opt: Wiring.Function.options)
							uiSet("wiring.function.option."+opt, "visible", "false", session);
						return "!";
					} else {
						// Option fields are reset to their defaults before the chosen function
						// configures the form: value 1, delay 0, hold 0, ratio 1, manned false.
						String outType = uiGet("wiring.type.out", "value", session);
						uiSet("wiring.option.value", "value", "1", session);
						uiSet("wiring.option.delay", "value", "0", session);
						uiSet("wiring.option.hold", "value", "0", session);
						uiSet("wiring.option.ratio", "value", "1", session);
						uiSet("wiring.option.manned", "value", "false", session);
						
						if (outType.equals("onoff")) {
							WiringOnOff.getFunction(param).uiSet(session);
							return "!";
						}
						else if (outType.equals("dimmer")) {
							Wiring.Function f = WiringDimmer.getFunction(param);
							f.uiSet(session);
							
							// Refresh inputs list for the selected dimmer function
							inputs.update("dimmer/"+f.id, session); 
							return "!";
						}
						else if  (outType.equals("blind")) {
							WiringBlind.getFunction(param).uiSet(session);
							return "!";
						}
						else if  (outType.equals("scenario")) {
							WiringScenario.getFunction(param).uiSet(session);
							return "!";
						}
					}
				}
				else if (wirCmd.startsWith("output.")) { // ON LAST OUTPUT VALUE REFRESH EVENT
					// "last" subscribes the session to live output changes and locks the output
					// list. "get" unsubscribes it and unlocks the list.
					if (wirCmd.endsWith("last")) {
						wiringOutputSessions.add(session);
						uiSet("wiring.output.list", "enabled", "false", session);
						uiSet("wiring.output.last", "visible", "false", session);
						uiSet("wiring.output.get", "visible", "true", session);
						return "!";
					} else if (wirCmd.endsWith("get")) {
						wiringOutputSessions.remove(session); // stop update on display every output event
						uiSet("wiring.output.list", "enabled", "true", session);
						uiSet("wiring.output.last", "visible", "true", session);
						uiSet("wiring.output.get", "visible", "false", session);
						return "!";
					}
				} else if (wirCmd.startsWith("input.")) { // INPUT REFRESH EVENT (FROM INPUTS LIST OR BY INPUT WIRING DEFINITION)
					// The slot index is the single character after "input.". "input.2.last" gives
					// slot 2; a digit of 3 or more indexes past the session array and ends in the
					// generic error response.
					int i = Integer.parseInt(""+wirCmd.charAt(6));
					if (wirCmd.endsWith("last")) { // ADD EVENT ON AN INPUT WIRING, EVENT WHEN A VALUE IS UPDATED
						wiringInputSessions[i].add(session);
						uiSet("wiring.input."+i+".list", "enabled", "false", session);
						uiSet("wiring.input."+i+".last", "visible", "false", session);
						uiSet("wiring.input."+i+".get", "visible", "true", session);
						return "!";
					} else if (wirCmd.endsWith("get")) { // STOP EVENT ON AN INPUT WIRING
						wiringInputSessions[i].remove(session); // stop update on display every input event
						uiSet("wiring.input."+i+".list", "enabled", "true", session);
						uiSet("wiring.input."+i+".last", "visible", "true", session);
						uiSet("wiring.input."+i+".get", "visible", "false", session);
						return "!";
					} else if (wirCmd.endsWith("0.list")) { // ON INPUT SELECTION IN INPUT WIRING, FROM RELATIVE INPUTS LIST
						String outType = uiGet("wiring.type.out", "value", session);
						if (outType != null && outType.equals("scenario")) {
							Input inp = addedInputs.get(param);
							if (inp != null && inp instanceof InputScheduler) {
								uiSet("wiring.scheduler.option", "visible", "true", session);
								return "!";
							} else {
								uiSet("wiring.scheduler.option", "visible", "false", session);
								return "!";
							}
						} else return "!";
					}
				} else if (wirCmd.equals("scenario.rec")) { // RECORD OUTPUT VALUE BY CLICKING ON 'RECORD' BUTTON
					// Recording needs the wiring already stored under the form's id. Setting the
					// OK button parameter to "close" makes the next "scenario.ok" return
					// "!page:close".
					String id = uiGet("wiring.id", "text", session);
					WiringScenario w = (WiringScenario)wirings.get(id);
					if (w == null) throw new Exception("Wiring not found");
					w.record();
					
					uiSet("wiring.scenario.outval", "text", w.output.getScenarioString(w), session);
					uiSet("wiring.scenario.ok", "param", "close", session);
					
					return "!page:wiring.scenario";
				}
				else if (wirCmd.equals("scenario.ok")) { // CLOSE OUTPUT VALUE WINDOW
					// The page comes from the OK button's parameter: "close" after recording,
					// "menu" after a new scenario submit.
					return "!page:"+param;
				}
				else if (wirCmd.startsWith("list")) { // SELECT WIRING FROM WIRINGS LIST
					if (!param.equals("")) // on list selection
						return wirings.select(cmd, param, repeat, up, session);
					return "!";
				}
			} else if (cmd.startsWith("backup.")) { // BACKUP PANEL EVENT
				String buCmd = cmd.substring(7);
				if (buCmd.equals("list")) { // ON BACKUP SELECTION FROM BACKUPS LIST
					// The selected backup id is parked in a form field, and the restore handler
					// reads it back from there.
					uiSet("backup.id", "text", param, session);
					return "!page:backup.restore";
				}
				else if (buCmd.equals("restore")) { // RESTORE BACKUP BY CLICKING ON 'RESTORE' BUTTON
					String id = uiGet("backup.id", "text", session);
					Backup b = backups.get(id);
					if (b == null) throw new UserException(UIText.BACKUP_NOT_FOUND);
					try { 
						// Any failure is logged with its trace and shown to the user as a generic
						// warning.
						loadBackup(b.name, b.path);
						return "!page:menu";
					}
					catch (Exception e) {
						log(LOG_ERROR,"Error loading backup - "+getStackTrace(e));		
						throw new UserException("Error loading backup");
					}
				}
			} else if (cmd.equals("info")) {
				if (param.equals("load")) {
					loadInfo();
					return "!";
				}
				
				
				// Uses the scope-wide uiSet overload, not the per-session one.
				String i = infos.get(param);
				
				if (i != null) {
					uiSet("info.text", "text", i);
					return "!page:info.popup";
				}
				else {
					uiSet("info.text", "text", "No info found");
					return "!page:info.popup";
				}
			}
			
			// Unmatched commands, including known prefixes with unknown sub-commands, end here and
			// are logged as errors with the "!error" response.
			throw new Exception("Unknown command");
		}
		catch (UserException e) {
			// A UserException carries a message for the user. It is shown in that session's
			// warning popup and logged only at verbose level.
			uiSet("warning.message", "text", e.getLocalizedMessage(), session);
			log(LOG_VERBOSE,"UserException: "+e.getLocalizedMessage());
			return "!page:warning.popup";
		}
		catch (Throwable e) { 
			log(LOG_ERROR,"error processing command '"+cmd+" = "+param+"' - "+getStackTrace(e));
			return "!error";
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// The user clicks a Submit button and processes the received values
	// (for example, if a wiring was added, edited or deleted, etc.).
	// submitted: contains list of couples name-value corresponding to fields to be submitted
	public static String userSubmit(String session, String userid, String cmd, HashMap<String, String> submitted) {

		try {			
			if (!ready) return null;
			
			if (!cmd.startsWith(PREFIX)) return null;
			cmd = cmd.substring(PREFIX.length());
			
			log(LOG_VERBOSE,"processing submit command '"+cmd+"'");
			if (cmd.startsWith("input.")) { // INPUT SUBMITS
				String inCmd = cmd.substring(6);
				if (inCmd.equals("new")) { // NEW INPUT SUBMIT
					// Get entered parameters
					String type = submitted.get(PREFIX+"input.type");
					String id = submitted.get(PREFIX+"input.id");
					String name = submitted.get(PREFIX+"input.name");
					String valType = submitted.get(PREFIX+"input.valtype");
					String members = submitted.get(PREFIX+"input.group.members.list");
						
					// Names must be unique across all inputs, including groups and schedulers.
					if(name.equals("")) {
						throw new UserException(UIText.INSERT_A_NAME);
					}
					for(Input i: inputs.values()) {
						if (i.name.equals(name)) {
							throw new UserException(UIText.NAME_ALREADY_USED);
						}
					}
					
					// IO and user inputs need a unique id and a value type: "01" means binary and
					// "lvl" means level.
					if (type.equals("io") || type.equals("user")) {
						
						if (id.equals("")) {
							throw new UserException(UIText.INSERT_AN_ID);
						}
						if (inputs.containsKey(id)) {
							throw new UserException(UIText.ID_ALREADY_USED);
						}
						if (valType.equals("")) {
							throw new UserException(UIText.SELECT_A_VALUE_TYPE);
						}
						
						int valueType;
						if (valType.equals("01")) {
							valueType = Input.VALUE_TYPE_BINARY;
						} else if (valType.equals("lvl")) {
							valueType = Input.VALUE_TYPE_LEVEL;
						} else throw new Exception("Unknown value type: "+valType);
						
						if (type.equals("io")) {
							// Check if datapoint exists
							String val = ioGet(id);

							// A null value from ioGet is treated as a datapoint that does not
							// exist on any server.
							if (val == null) {
								throw new UserException(UIText.DATAPOINT_NOT_FOUND);
							}

							Input i = new Input(id, null);
							i.setName(name);
							// if exists an output with same id, change its name too
							Output oWithSameId = outputs.get(id);
							if (oWithSameId != null) {
								oWithSameId.setName(name);
							}
							i.setValueType(valueType);

							uiClear(session);
							inputs.put(id, i);
							// The whitelist file is rewritten so the manually added IO input
							// survives the next list reload.
							outputs.update(null); // Update outputs because input name has changed
							wirings.update(null);
							updateInWhiteListFile();
						} else { // Input user
							// User inputs are kept out of the whitelist and persisted only through
							// the added_inputs map.
							Input i = new InputUser(id, name, valueType);
							addedInputs.put(id, i);
							
							uiClear(session);
							inputs.put(id, i);
							
							// Refresh components
							outputs.update(null);
							wirings.update(null);
							
							Database.save("added_inputs", addedInputs);
						}
					}
					else if (type.equals("group")) { // Group of inputs
						// No type check here, because they will be checked by the group create operation. If not correct, exception is thrown.
						if(members.equals("")) {
							throw new UserException(UIText.SELECT_THE_MEMBERS_OF_THE_GROUP);
						}
						// The group builds its own id. It is stored in addedInputs and persisted
						// before it is put into inputs.
						Input i = new InputGroup(name, members);
						addedInputs.put(i.id, i);
						Database.save("added_inputs", addedInputs);
						inputs.put(i.id, i);
					}
					else if (type.equals("scheduler")) { // User scheduler
						if (id.equals("")) throw new UserException(UIText.INSERT_AN_ID);
						Input i = new InputScheduler(id, name);
						
						// Uniqueness is checked against the id the scheduler constructor assigned.
						if (inputs.containsKey(i.id))
							throw new UserException(UIText.ID_ALREADY_USED);
						addedInputs.put(i.id, i);
						Database.save("added_inputs", addedInputs);
						inputs.put(i.id, i);
					} else throw new UserException(UIText.SELECT_A_TYPE);
					return "!page:close";
				}	
				else if(inCmd.equals("edit")) { // INPUT EDIT SUBMIT
					// The id comes from the form's current field value, not from the submitted
					// map.
					String id = uiGet("input.id", "text", session);
					
					// Get entered parameters
					String name = submitted.get(PREFIX+"input.name");
					String valType = submitted.get(PREFIX+"input.valtype");
					
					Input i = inputs.get(id);
					if (i == null) throw new Exception("input not found");
					
					if(name.equals("")) throw new UserException(UIText.INSERT_A_NAME);
					
					// A valid value type is required even when only the name changes.
					int valueType;
					if (valType.equals("01"))
						valueType = Input.VALUE_TYPE_BINARY;
					else if (valType.equals("lvl"))
						valueType = Input.VALUE_TYPE_LEVEL;
					else throw new UserException(UIText.SELECT_A_VALUE_TYPE);
					
					// The duplicate-name check runs only when the name changes, so saving an
					// unchanged name passes.
					if (!i.name.equals(name)) {
						for(Input ip: inputs.values()) {
							if (ip.name.equals(name)) {
								throw new UserException(UIText.NAME_ALREADY_USED);
							}
						}
						i.setName(name);
						
						if (i instanceof InputUser) {
							Database.save("added_inputs", addedInputs);
						}
						
						// if exists an output with same id, change its name too
						Output oWithSameId = outputs.get(id);
						if (oWithSameId != null) {
							oWithSameId.setName(name);
						}
						
						uiClear(session);
						
						
						// Refresh components
						inputs.update(null);
						outputs.update(null);
						wirings.update(null);
					}
					
					// The value type of an input cannot change while any group uses it, since a
					// group requires members of matching type.
					if (i.valueType != valueType) {
						
						// check if exists input group containing this input as member
						for (Input g: addedInputs.values()) {
							if (g instanceof InputGroup && ((InputGroup)g).hasInput(i))
								throw new UserException(UIText.IT_IS_NOT_ALLOWED_TO_CHANGE_THE_VALUE_TYPE_OF_AN_INPUT_BELONGING_TO_A_GROUP);
						}
						
						i.setValueType(valueType);
						
						if (i instanceof InputUser) {
							Database.save("added_inputs", addedInputs);
						}
					}
					
					return "!page:close";
				}
				else if(inCmd.equals("delete")) {// INPUT DELETE
					String id = uiGet("input.id", "text", session);
					
					Input i = inputs.get(id);
					if (i == null) throw new Exception("output not found");
					
					// Deletion is refused while any wiring or group references the input.
					for(Wiring w: wirings.values()) {
						if (w.hasInput(i))
							throw new UserException(UIText.OPERATION_NOT_ALLOWED+": "+UIText.THIS_INPUT_IS_USED_BY_A_WIRING);
					}
					
					for (Input g: addedInputs.values()) {
						if (g instanceof InputGroup && ((InputGroup)g).hasInput(i))
							throw new UserException(UIText.OPERATION_NOT_ALLOWED+": "+UIText.THIS_INPUT_IS_PART_OF_A_GROUP);
					}
					
					uiClear(session);
					
					inputs.remove(id);
					
					// Refresh output and wires because an input has been deleted
					outputs.update(null);
					wirings.update(null);
					
					// Panel-created inputs leave the persisted map. IO inputs leave the whitelist
					// file, which is rewritten from the remaining inputs.
					if (i instanceof InputUser || i instanceof InputGroup || i instanceof InputScheduler) {
						addedInputs.remove(id);
						
						Database.save("added_inputs", addedInputs);
					} else {
						updateInWhiteListFile();
					} 
					return "!page:close";
				}
			} else if (cmd.equals("group.input.edit")) { // INPUT GROUP EDIT SUBMIT
				String id = uiGet("input.id", "text", session);
				
				// Get entered parameters
				String name = submitted.get(PREFIX+"input.name");
				String members = submitted.get(PREFIX+"input.group.members.list");
				
				InputGroup i = (InputGroup)addedInputs.get(id);
				if (i == null) throw new Exception("input not found");
				
				if(name.equals("")) throw new UserException(UIText.INSERT_A_NAME);
				
				// Both paths store the members and persist the group. The duplicate-name check
				// runs only when the name changes.
				if (!i.name.equals(name)) {
					for(Input ip: inputs.values()) {
						if (ip.name.equals(name)) {
							throw new UserException(UIText.NAME_ALREADY_USED);
						}
					}
					i.setName(name);
					i.setMembers(members);
					
					Database.save("added_inputs", addedInputs);
					
					inputs.update(null);
					
					return "!page:close";
				}
				
				i.setMembers(members);
				
				Database.save("added_inputs", addedInputs);
				
				inputs.update(null);
				
				return "!page:close";
			} else if (cmd.equals("scheduler.input.edit")) { // SCHEDULER INPUT EDIT SUBMIT
				String id = uiGet("input.id", "text", session);
				
				// Get entered parameters
				String name = submitted.get(PREFIX+"input.name");
				
				// Scheduler inputs only allow renaming.
				InputScheduler i = (InputScheduler)addedInputs.get(id);
				if (i == null) throw new Exception("input not found");
				
				if(name.equals("")) throw new UserException(UIText.INSERT_A_NAME);
				
				if (!i.name.equals(name)) {
					for(Input ip: inputs.values()) {
						if (ip.name.equals(name)) {
							throw new UserException(UIText.NAME_ALREADY_USED);
						}
					}
					i.setName(name);
					
					Database.save("added_inputs", addedInputs);
					
					inputs.update(null);
				}

				return "!page:close";
			} else if (cmd.startsWith("output.")) { // OUTPUT SUBMITS
				String outCmd = cmd.substring(7);
				if (outCmd.equals("new")) { // OUTPUT NEW SUBMIT
					// Get entered parameters
					String type = submitted.get(PREFIX+"output.type");
					String id = submitted.get(PREFIX+"output.id");
					String name = submitted.get(PREFIX+"output.name");
					String valType = submitted.get(PREFIX+"output.valtype");
					String members = submitted.get(PREFIX+"output.group.members.list");
						
					if(name.equals(""))  throw new UserException(UIText.INSERT_A_NAME);
					for(Output o: outputs.values()) {
						if (o.name.equals(name)) {
							throw new UserException(UIText.NAME_ALREADY_USED);
						}
					}
					
					// Output value types are "onoff", "dimmer" and "blind". IO outputs must exist
					// on a server and are written to the output whitelist.
					if(type.equals("io") || type.equals("user")) {
						
						if (id.equals("")) throw new UserException(UIText.INSERT_AN_ID);
						if (outputs.containsKey(id)) throw new UserException(UIText.ID_ALREADY_USED);
	
						if (valType.equals("")) throw new UserException(UIText.SELECT_A_VALUE_TYPE);
	
						int valueType;
						if (valType.equals("onoff")) valueType = Output.VALUE_TYPE_ONOFF;
						else if (valType.equals("dimmer")) valueType = Output.VALUE_TYPE_DIMMER;
						else if (valType.equals("blind")) valueType = Output.VALUE_TYPE_BLIND;
						else throw new Exception("Unknown value type: "+valType);
								
						if (type.equals("io")) {
						
							// Check if datapoint exists
							String val = ioGet(id);
		
							if (val == null) throw new UserException(UIText.DATAPOINT_NOT_FOUND);
	
							Output o = new Output(id, null);
							o.setName(name);
							// if exists an input with same id, change its name too
							Input iWithSameId = inputs.get(id);
							if (iWithSameId != null) {
								iWithSameId.setName(name);
							}
							o.setValueType(valueType);
	
							uiClear(session);
							outputs.put(id, o);
							inputs.update(null); // Update inputs because output name has changed
							wirings.update(null);
							updateOutWhiteListFile();
						} else { // user output
							Output o = new OutputUser(id, name, valueType);
							addedOutputs.put(id, o);
							
							uiClear(session);
							outputs.put(id, o);
							
							// Refresh components
							inputs.update(null);
							wirings.update(null);
							
							Database.save("added_outputs", addedOutputs);
						}
					}
					else if (type.equals("group")) { // Group of outputs
						// no type check here, because they will be checked by the group create operation. If not correct, exception is thrown.
						if(members.equals(""))  throw new UserException(UIText.SELECT_THE_MEMBERS_OF_THE_GROUP);
						Output o = new OutputGroup(name, members);
						addedOutputs.put(o.id, o);
						Database.save("added_outputs", addedOutputs);
						outputs.put(o.id, o);
					} else throw new UserException(UIText.SELECT_A_TYPE); // scheduler outputs are not supported
					
					return "!page:close";
				}
				else if(outCmd.equals("edit")) { // OUTPUT EDIT SUBMIT
					String id = uiGet("output.id", "text", session);
					
					// Get entered parameters
					String name = submitted.get(PREFIX+"output.name");
					String valType = submitted.get(PREFIX+"output.valtype");
					
					Output o = outputs.get(id);
					if (o == null) throw new Exception("output not found");
				
					if(name.equals("")) throw new UserException(UIText.INSERT_A_NAME);

					int valueType;
					if (valType.equals("onoff"))
						valueType = Output.VALUE_TYPE_ONOFF;
					else if (valType.equals("dimmer"))
						valueType = Output.VALUE_TYPE_DIMMER;
					else if (valType.equals("blind"))
						valueType = Output.VALUE_TYPE_BLIND;
					else throw new UserException(UIText.SELECT_A_VALUE_TYPE);
					
					// Mirrors input editing: renaming checks for duplicates and renames an input
					// with the same id, and a value type change is refused for group members.
					if (!o.name.equals(name)) {
						for(Output op: outputs.values()) {
							if (op.name.equals(name)) {
								throw new UserException(UIText.NAME_ALREADY_USED);
							}
						}
						o.setName(name);
						
						if (o instanceof OutputUser) {
							Database.save("added_outputs", addedOutputs);
						}
						
						// if exists an input with same id, change its name too
						Input iWithSameId = inputs.get(id);
						if (iWithSameId != null) {
							iWithSameId.setName(name);
						}
						
						uiClear(session);
						
						// Refresh components
						inputs.update(null);
						outputs.update(null);
						wirings.update(null);
					}
					
					if (o.valueType != valueType) {
						
						// check if exists output group containing this output as member
						for (Output g: addedOutputs.values()) {
							if (g instanceof OutputGroup && ((OutputGroup)g).hasOutput(o))
								throw new UserException(UIText.IT_IS_NOT_ALLOWED_TO_CHANGE_THE_VALUE_TYPE_OF_AN_OUTPUT_BELONGING_TO_A_GROUP);
						}
						
						o.setValueType(valueType);
						
						if (o instanceof OutputUser) {
							Database.save("added_outputs", addedOutputs);
						}
					}
				
					return "!page:close";
				}
				else if(outCmd.equals("delete")) { // OUTPUT DELETE
					String id = uiGet("output.id", "text", session);
					
					Output o = outputs.get(id);
					if (o == null) throw new Exception("output not found");
					
					// Deletion is refused while any wiring or output group references the output.
					for(Wiring w:wirings.values()) {
						if (w.hasOutput(o))
							throw new UserException(UIText.OPERATION_NOT_ALLOWED+": "+UIText.THIS_OUTPUT_IS_USED_BY_A_WIRING);
					}
					
					for (Output g: addedOutputs.values()) {
						if (g instanceof OutputGroup && ((OutputGroup)g).hasOutput(o))
							throw new UserException(UIText.OPERATION_NOT_ALLOWED+": "+UIText.THIS_OUTPUT_IS_PART_OF_A_GROUP);
					}
					
					uiClear(session);
					
					outputs.remove(id);
					
					inputs.update(null); // Update inputs because an output has been deleted
					wirings.update(null);
					
					// Only user outputs and groups are persisted, so only they leave the
					// added_outputs map. Other outputs leave the whitelist file.
					if (o instanceof OutputUser || o instanceof OutputGroup) {
						addedOutputs.remove(id);
						
						Database.save("added_outputs", addedOutputs);
					} else {
						updateOutWhiteListFile();
					} 
					return "!page:close";
				}
			} else if (cmd.equals("group.output.edit")) { // OUTPUT GROUP EDIT SUBMIT
				String id = uiGet("output.id", "text", session);
				
				// Get entered parameters
				String name = submitted.get(PREFIX+"output.name");
				String members = submitted.get(PREFIX+"output.group.members.list");
				
				OutputGroup o = (OutputGroup)addedOutputs.get(id);
				if (o == null) throw new Exception("output not found");
			
				if(name.equals("")) throw new UserException("Insert a name");
							
				// Same two-path layout as the input group edit: both paths persist the members,
				// and only a rename checks for duplicate names.
				if (!o.name.equals(name)) {
					for(Output op: outputs.values()) {
						if (op.name.equals(name)) {
							throw new UserException(UIText.NAME_ALREADY_USED);
						}
					}
					o.setName(name);
					o.setMembers(members);
				
					Database.save("added_outputs", addedOutputs);
					
					outputs.update(null);
					
					return "!page:close";
				}
				
				o.setMembers(members);
				
				Database.save("added_outputs", addedOutputs);		

				outputs.update(null);
			
				return "!page:close";
			} else if (cmd.startsWith("wiring.")) { // WIRING SUBMIT
				String wirCmd = cmd.substring(7);
				if (wirCmd.equals("new") || wirCmd.equals("edit")) { // WIRING NEW/EDIT SUBMIT

					// --- STORE FORM FIELDS ---
					String id = uiGet("wiring.id", "text", session);
					String name = submitted.get(PREFIX+"wiring.name");
					String function = submitted.get(PREFIX+"wiring.function");
					String typeOut = submitted.get(PREFIX+"wiring.type.out");
					String out = submitted.get(PREFIX+"wiring.output.list");
					String ins[] = new String[MAX_INPUTS_NUM];
					for (int i = 0; i < MAX_INPUTS_NUM; i++)
						ins[i] = submitted.get(PREFIX+"wiring.input."+i+".list");
					String value = submitted.get(PREFIX+"wiring.option.value");
					String manned = submitted.get(PREFIX+"wiring.option.manned");
					String delay = submitted.get(PREFIX+"wiring.option.delay");
					String hold = submitted.get(PREFIX+"wiring.option.hold");
					String ratio = submitted.get(PREFIX+"wiring.option.ratio");
					String schedVal = submitted.get(PREFIX+"wiring.scheduler.val");
					
					Wiring oldW = null;
					if (wirCmd.equals("edit")) {
						oldW = wirings.get(id);
						if (oldW==null) throw new Exception("Wiring not found");
					}
					
					if(name.equals("")) throw new UserException(UIText.INSERT_A_NAME);						
					// The name check is skipped when editing without a rename.
					if (oldW == null || !oldW.name.equals(name)) {
						for(Wiring w:wirings.values()) {
							if (w.name.equals(name)) throw new UserException(UIText.NAME_ALREADY_USED);
						}			
					}
					if(typeOut.equals("")) throw new UserException(UIText.SELECT_AN_OUTPUT_TYPE);
					if(function.equals("")) throw new UserException(UIText.SELECT_A_FUNCTION);
					if(out.equals("")) throw new UserException(UIText.SELECT_AN_OUTPUT);
					// The previous wiring is passed along with the form fields so the new instance
					// can be built from it.
					Wiring newW = Wiring.getInstance(name, typeOut, function, out, ins, value, manned, delay, hold, ratio, schedVal, oldW);
					
					uiClear(session);
					// The old wiring is removed before the new one is stored, so when both share
					// an id the removal cannot undo the put.
					if (oldW!=null) wirings.remove(oldW.id);
					wirings.put(newW.id, newW);
					
					inputs.update(null); // Inputs are used by wirings, so refresh them
					outputs.update(null);
					
					// A new scenario wiring shows the output values it captured. OK then returns
					// to the menu page.
					if (wirCmd.equals("new") && newW instanceof WiringScenario) {
						uiSet("wiring.scenario.outval", "text", newW.output.getScenarioString((WiringScenario)newW), session);
						uiSet("wiring.scenario.ok", "param", "menu", session);
						return "!page:wiring.scenario";
					}
				
					return "!page:close";
				}
				else if(wirCmd.equals("delete")) { // WIRING DELETE
					String id = uiGet("wiring.id", "text", session);
				
					uiClear(session);
					
					// No existence check is made here; the id is removed from the wiring map as
					// given.
					wirings.remove(id);
					outputs.update(null); // Output is used by wirings, so refresh components
					inputs.update(null);
				
					return "!page:close";
				}
			} else if (cmd.startsWith("backup.")) { // BACKUP SUBMIT
				String buCmd = cmd.substring(7);
				if (buCmd.equals("add")) { // BACKUP ADD SUBMIT
					// --- STORE FORM FIELDS ---
					String name = submitted.get(PREFIX+"backup.name");
					
					// Backup names must be unique. Creation errors are re-thrown as UserException
					// so the user sees the message.
					if(name.equals("")) throw new UserException(UIText.INSERT_A_NAME);
					for(Backup b: backups.values()) {
						if (b.name.equals(name)) {
							throw new UserException(UIText.NAME_ALREADY_USED);
						}
					}
					
					try { createBackUp(name); }
					catch (Exception e) { throw new UserException(e.getLocalizedMessage()); }
					
					return "!page:close";
				}
			}

			throw new Exception("Unknown command");
			
		}
		catch (UserException e) {
			uiSet("warning.message", "text", e.getLocalizedMessage(), session);
			log(LOG_VERBOSE,"UserException: "+e.getLocalizedMessage());
			return "!page:warning.popup";
		}
		catch (Throwable e) { 
			log(LOG_ERROR,"error processing submit command '"+cmd+"' - "+getStackTrace(e));
			return "!error";
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Timed events of type event.
	// Feeds scheduler inputs to the wirings.
	public static boolean UserTimerEvent(String name, boolean active) {

		// Returns true on every path, including not ready, unknown names, non-scheduler inputs and
		// errors.
		if (!ready) return true;
		
		try {
			Input i = addedInputs.get(name);
			if (i == null) return true;
			
			if (i instanceof InputScheduler == false) {
				return true;
			}
			log(LOG_VERBOSE,"processing scheduler input '"+name+" = "+active+"'");
			
			((InputScheduler)i).setValue(active);
			
			// Execute wirings events
			for (Wiring w: wirings.values())
				w.event(i, i.getValue());
			
			return true;
		}
		catch (Throwable e) { log(LOG_ERROR,"error processing scheduler event '"+name+" = "+active+"' - "+getStackTrace(e)); }
		
		return true;
	}

	// --------------------------------------------------------------------------------------------------------------
	// The timer you started expired
	public static void programTimerEvent(String name) {

		try {
			
			// 30 is the length of the "_WIRINGEDITOR_HWGIO_DISCOVERY:" prefix, so the rest of the
			// timer name is the server name, lowercased.
			if (name.startsWith("_WIRINGEDITOR_HWGIO_DISCOVERY:")) {
				// Check if added new HWGIO input or outputs
				String ioServerName = name.substring(30).toLowerCase();
				
				Set<String> ids = util.ioListByServerName(ioServerName);
				for (String id: ids) {
					// Get only datapoint name (discard part before '.', which is server alias)
					String dp = id.substring(ioServerName.length()+1);
					// HWG datapoints are classified by the first letter of their name, as with
					// Domino, and get the type name "HWG IO".
					if (dp.charAt(0) == 'i') {
						addInput(id, "HWG IO");
					} else if (dp.charAt(0) == 'o') {
						addOutput(id, "HWG IO");
					}
				}
				
				// The same follow-up IOStartupEvent skips for these servers: whitelist auto-fill,
				// then group and wiring checks.
				if (fillInWhiteList)
					updateInWhiteListFile();
				
				if (fillOutWhiteList)
					updateOutWhiteListFile();
				
				checkInGroups();
				checkOutGroups();
				checkWirings();
			}
		}
		catch (Throwable e) { log(LOG_ERROR,"error processing timer event '"+name+"' - "+getStackTrace(e)); }
	}

	// -------------------------------------------------------------------------------------------------------------------
	// The user has left the plugin panel
	public static void uiClearEvent(String session) {
		// Resets the session's wiring panel to the menu page.
		uiSet("wiring", "page", "menu", session);
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	// Uniform backup loading procedure
	@SuppressWarnings("unchecked")
	private static void loadBackup(String name, String path) throws Exception {
		
		synchronized(MAIN_FOLDER) {
			// Delete filter lists
			new File(IN_WHITELIST_FILE).delete();
			new File(OUT_WHITELIST_FILE).delete();
			new File(IN_BLACKLIST_FILE).delete();
			new File(OUT_BLACKLIST_FILE).delete();
			
			unZip(path);
			
			// Load backups
			final ListManager<Input> bkInputs;
			final ListManager<Output> bkOutputs;
			final ListManager<Wiring> bkWirings;
			final HashMap<String, Input> bkAddedInputs;
			final HashMap<String, Output> bkAddedOutputs;
			
			// All five maps are read before any in-memory state is replaced, so a read failure
			// leaves the current maps in place.
			bkInputs = (ListManager<Input>)unSerializeFromFile(INPUTS_TEMP_BACKUP);
			bkOutputs = (ListManager<Output>)unSerializeFromFile(OUTPUTS_TEMP_BACKUP);
			bkWirings = (ListManager<Wiring>)unSerializeFromFile(WIRINGS_TEMP_BACKUP);
			bkAddedInputs = (HashMap<String, Input>)unSerializeFromFile(ADDED_INPUTS_TEMP_BACKUP);
			bkAddedOutputs = (HashMap<String, Output>)unSerializeFromFile(ADDED_OUTPUTS_TEMP_BACKUP);
			
			// Remove temp files
			new File(INPUTS_TEMP_BACKUP).delete();
			new File(OUTPUTS_TEMP_BACKUP).delete();
			new File(WIRINGS_TEMP_BACKUP).delete();
			new File(ADDED_INPUTS_TEMP_BACKUP).delete();
			new File(ADDED_OUTPUTS_TEMP_BACKUP).delete();
			
			// Remove users input/output datapoints listeners
			for (Input i: inputs.values()) i.onRemove();
			for (Output o: outputs.values()) o.onRemove();
			
			// assign backup values
			inputs = bkInputs;
			outputs = bkOutputs;
			wirings = bkWirings;
			addedInputs = bkAddedInputs;
			addedOutputs = bkAddedOutputs;
			
			// Load black/whitelist files
			loadLists(false); // false because backup items contains all inputs and outputs, so filter is useless here
			
			// update users objects with current values
			for (Input i: inputs.values()) {
				i.setName(i.name);
				i.setValueType(i.valueType);
			}
			for (Output o: outputs.values()) {
				o.setName(o.name);
				o.setValueType(o.valueType);
				o.saveScenarios();
				o.checkScenarios();
			}
			
			wirings.save(null);
			
			// Update added inputs and outputs
			Database.save("added_inputs", addedInputs);
			Database.save("added_outputs", addedOutputs);
			
			
			// -------------
			// Rebuild counters from restored data
			
			// Set wirings counter to max wiring index plus 1
			int w_count = 0;
			// Counters restart above the highest restored index. Wiring ids "3" and "7" give a
			// counter of 8, and group ids such as "_in_group_4" are parsed the same way after
			// removing their prefix. Empty maps give a counter of 1.
			for (Wiring w: wirings.values()) {
				int id = Integer.parseInt(w.id);
				if (id > w_count) w_count = id;
			}
			Wiring.wirings_count = w_count+1; //Last wiring plus 1
			Database.save("wirings_count", Wiring.wirings_count);
			
			// Set input groups counter to max input group index plus 1
			int ig_count = 0;
			for (Input i: addedInputs.values()) {
				if (i instanceof InputGroup) {
					int id = Integer.parseInt(i.id.replace("_in_group_",""));
					if (id > ig_count) ig_count = id;
				}
			}
			InputGroup.in_groups_count = ig_count+1; //Last input group plus 1
			Database.save("in_groups_count", InputGroup.in_groups_count);
			
			// Set output groups counter to max output group index plus 1
			int og_count = 0;
			for (Output o: addedOutputs.values()) {
				if (o instanceof OutputGroup) {
					int id = Integer.parseInt(o.id.replace("_out_group_",""));
					if (id > og_count) og_count = id;
				}
			}
			OutputGroup.out_groups_count = og_count+1; //Last output group plus 1
			Database.save("out_groups_count", OutputGroup.out_groups_count);
			// -------------
			
			
			// Now check groups and wirings
			checkInGroups();
			checkOutGroups();
			checkWirings();
			
			util.haFilesChangeNotify(); // Notify master about change in files
			
			log(LOG_MESSAGE, "Backup loaded: "+name+" ("+path+")");
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Uniform backup creation procedure
	private static void createBackUp(String name) throws Exception {
		
		// Backup creation and restore share the MAIN_FOLDER lock with the list file updates.
		synchronized(MAIN_FOLDER) {
			// Get backup time
			long ts = System.currentTimeMillis();
			
			// Create backup path using format yyyyMMdd-HHmmss.wbu
			SimpleDateFormat filePathFormat = new SimpleDateFormat ("yyyyMMdd-HHmmss");
			// The file name is the local time in yyyyMMdd-HHmmss form plus ".wbu". Two backups in
			// the same second share a path.
			String backupPath = BACKUP_FOLDER+ filePathFormat.format(ts)+".wbu";
			
			// init backup data elements
			String[] files = new String[] {
					INPUTS_TEMP_BACKUP,
					OUTPUTS_TEMP_BACKUP,
					WIRINGS_TEMP_BACKUP,
					ADDED_INPUTS_TEMP_BACKUP,
					ADDED_OUTPUTS_TEMP_BACKUP,
					
					IN_WHITELIST_FILE,
					OUT_WHITELIST_FILE,
					IN_BLACKLIST_FILE,
					OUT_BLACKLIST_FILE,
			};
			
			try {
				serializeToFile(inputs, files[0]);
				serializeToFile(outputs, files[1]);
				serializeToFile(wirings, files[2]);
				// HashMap implements Serializable. The cast only satisfies the parameter type.
				serializeToFile((Serializable)addedInputs, files[3]);
				serializeToFile((Serializable)addedOutputs, files[4]);
				
				// The timestamp and the name, separated by a newline, are embedded for
				// checkBackups to read back.
				zip(files, backupPath, ts+"\n"+name);
				
				// Remove temp serialized files
				new File(files[0]).delete();
				new File(files[1]).delete();
				new File(files[2]).delete();
				new File(files[3]).delete();
				new File(files[4]).delete();
				
				// create backup object in backups ListManager
				backups.put(""+ts, new Backup(ts, backupPath, name));
				// The folder timestamp is read after the temp files are deleted, so the deletions
				// do not trigger a rescan.
				backups_lastModified = new File(BACKUP_FOLDER).lastModified();
				log(LOG_MESSAGE, "Backup created: "+name+" ("+backupPath+")");
			} catch (Exception e) {
				throw new Exception("Error creating backup: "+e.getLocalizedMessage());
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Serialize object to file
	private static void serializeToFile(Serializable obj, String file) throws IOException {
		ObjectOutputStream oos = null;

		try {
			File f = new File(file);
			// Creates the backup folder on first use.
			f.getParentFile().mkdirs(); 
			oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(obj);
		}
		finally {
			try { oos.close(); }
			catch( Exception e) { }
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Un-serialize object from file (Be aware: objects must be cast to the correct type on function call)
	@SuppressWarnings("unchecked")
	private static <T extends Serializable> T unSerializeFromFile(String file) throws IOException, ClassNotFoundException {

		ObjectInputStream ois = null;

		try {
			ois = new ObjectInputStream(new FileInputStream(file));
			Object o = ois.readObject();
			// The cast is unchecked because of erasure. A wrong type surfaces as
			// ClassCastException at the caller's cast.
			return (T)o;
		}
		finally {
			try { ois.close(); }
			catch( Exception e) { }
		}
	}
 
	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Zip list of files using provided zip file name
	private static void zip(String[] files, String zipFile, String extraData) throws IOException {
		ZipOutputStream zos = null;
		FileInputStream fis = null;
		byte[] buffer = new byte[1024];
		
		try {
			
			File f = new File(zipFile);
			f.getParentFile().mkdirs();
			zos = new ZipOutputStream(new FileOutputStream(f));
			
			// Add extra data (such as timestamp) in an empty entry named 'extras'
			ZipEntry extras = new ZipEntry("extras");
			// The extra field is the text's bytes in the platform charset, and checkBackups
			// decodes it the same way. ZipEntry rejects extra data longer than 65535 bytes.
			extras.setExtra(extraData.getBytes());
			zos.putNextEntry(extras);
			try { zos.closeEntry(); }
			catch (Exception e) { }
			
			for(String file : files){

				try {
					fis = new FileInputStream(file);
					
					// Entries keep the full relative path of the file
					ZipEntry ze= new ZipEntry(file);				
					
					zos.putNextEntry(ze);
					
					int len;
					while ((len = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					
					try { zos.closeEntry(); }
					catch (Exception e) { }
					
					try { fis.close(); }
					catch (Exception e) { }
				} catch (FileNotFoundException e1) {
					// missing files are skipped
				}
			}		
		}
		finally {
			try { zos.close(); }
			catch (Exception e) { }
			try { fis.close(); }
			catch (Exception e) { }
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Unzip files from a provided zip.
	// Used by loadBackup(...) to extract backups data.
	private static void unZip(String zipFile) throws IOException {
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];
		
		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = zis.getNextEntry();
			 
			while(ze!=null){
				 
				String fileName = ze.getName();
				
				// The "extras" entry carries only metadata and is not extracted. Every other entry
				// is written to its stored relative path.
				if (!fileName.equals("extras")) {
					File newFile = new File(fileName);
					 
					fos = new FileOutputStream(newFile);             
					
					int len;
					// ZipInputStream.read returns the data of the current entry only, so each file
					// gets just its own bytes.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					
					try { fos.close(); }
					catch (Exception e) { }
				}
				
				try { zis.closeEntry(); }
				catch (Exception e) { }
				ze = zis.getNextEntry();
			}
		}
		finally {
			try { zis.close(); }
			catch (Exception e) { }
			try { fos.close(); }
			catch (Exception e) { }
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Managing the change of a variable in the database.
	// Used to synchronize data changed on the master.
	public static void varEvent(String name, String value) {

		try {
			
			if (!ready) return;
			
			// Proceeds only when this node is not active and Configuration.haMode equals -1.
			if (haActiveState() || Configuration.haMode != -1) return; // Process changes only when this node is not the active one
			
			name = name.toLowerCase();
			if (name.startsWith(PREFIX)) {
				name = name.substring(PREFIX.length());
				// Key names are lowercased and end with '!'. Counter keys reload their counter
				// from Database, falling back to 0 on any failure.
				if (name.equals("wirings_count!")) {
					// Get wiring counter from master
					try { Wiring.wirings_count = Database.loadInt("wirings_count"); }
					catch (Exception e) { Wiring.wirings_count = 0; }
				} else if (name.equals("out_groups_count!")) {
					// Get output group counter from master
					try { OutputGroup.out_groups_count = Database.loadInt("out_groups_count"); }
					catch (Exception e) { OutputGroup.out_groups_count = 0; }
				} else if (name.equals("in_groups_count!")) {
					// Get input group counter from master
					try { InputGroup.in_groups_count = Database.loadInt("in_groups_count"); }
					catch (Exception e) { InputGroup.in_groups_count = 0; }
				} else if (name.equals("wiring.map!")) {
					// Update wirings from master
					reloadWirings();
					reloadAddedOutputs();
				} else if (name.equals("added_inputs.map!")) {
					// Update added inputs from master
					reloadAddedInputs();
				} else if (name.equals("added_outputs.map!")) {
					// Update added outputs from master
					reloadAddedOutputs();
				} else if (name.endsWith(".name!")) { // On master, inputs/outputs name was changed
					// Strips the six characters of ".name!". A key of PREFIX plus "knx1.dp.name!"
					// gives id "knx1.dp". Because the key was lowercased, only ids stored in
					// lowercase match.
					String id = name.substring(0, name.length()-6);
					if (value.length() != 0) {
						log(LOG_VERBOSE,"Datapoint name changed on master: "+id);
						
						if (inputs != null) {
							Input i = inputs.get(id);
							if (i != null) {
								i.setName(value);
								inputs.update(null);
							}
						}
						if (outputs != null) {
							Output o = outputs.get(id);
							if (o != null) {
								o.setName(value);
								outputs.update(null);
							}
						}	
					}
				} else if (name.endsWith(".valuetype!")) { // On master, inputs/outputs value type was changed
					// Strips the eleven characters of ".valuetype!". The value is parsed as the
					// numeric value type code, and an empty value is ignored.
					String id = name.substring(0, name.length()-11);
					
					if (value.length() != 0) {
						log(LOG_VERBOSE,"Datapoint valuetype changed on master: "+id);
						
						if (inputs != null) {
							Input i = inputs.get(id);
							if (i != null) {
								i.setValueType(Integer.parseInt(value));
								inputs.update(null);
							}
						}
						if (outputs != null) {
							Output o = outputs.get(id);
							if (o != null) {
								o.setValueType(Integer.parseInt(value));
								outputs.update(null);
							}
						}
					}
				}
			}
			
		}
		catch (Throwable e) { log(LOG_ERROR,"error processing varEvent '"+name+" = "+value+"' - "+getStackTrace(e)); }
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Update added outputs from master
	private static void reloadAddedOutputs() throws Exception {
		
		HashMap<String, Output> addedOutputs_new;
		try { addedOutputs_new = Database.loadStringHashMap("added_outputs"); }
		catch (IOException e) { addedOutputs_new = new HashMap<String, Output>(); }
		
		// New entries are stored first, then the ones the new map lacks are removed. Old {A,B} and
		// new {B,C} puts B and C and removes A.
		for (Output o: addedOutputs_new.values()) outputs.put(o.id, o);
		for (Output o: addedOutputs.values()) {
			if (!addedOutputs_new.containsKey(o.id))
				outputs.remove(o.id); // Update new output, then cleanup olds
		}
		addedOutputs = addedOutputs_new;
		
		checkOutGroups();
		checkWirings();
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Update added inputs from master
	private static void reloadAddedInputs() throws Exception {
		
		HashMap<String, Input> addedInputs_new;
		try { addedInputs_new = Database.loadStringHashMap("added_inputs"); }
		catch (IOException e) { addedInputs_new = new HashMap<String, Input>(); }
		
		for (Input i: addedInputs_new.values()) inputs.put(i.id, i);
		for (Input i: addedInputs.values()) {
			if (!addedInputs_new.containsKey(i.id))
				inputs.remove(i.id); // Update new input, then cleanup olds
		}
		addedInputs = addedInputs_new;
		
		checkInGroups();
		checkWirings();
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Update wirings from master ListManager (by reading the database map)
	private static void reloadWirings() throws Exception {
		log(LOG_VERBOSE,"reloading wirings");
		// Wirings are reloaded from Database and output scenarios rechecked before the wiring
		// rules are validated.
		wirings.load();
		wirings.update(null);
	
		// Re-check scenarios of all outputs
		for (Output o: outputs.values())
			o.checkScenarios();
		
		checkWirings();
	}

	// -------------------------------------------------------------------------------------------------------------------
	// This function receives the value change events of the inputs and outputs defined in the server.
	public static void IOEvent(String name, String value) {

		try {
			
			if (!ready) return;
			
			// Inputs take precedence. An id registered as both input and output, as KNX datapoints
			// are, only takes the input path and never updates the output tracking.
			Input i = inputs.get(name);
			if(i != null) {
				inputEvent(i, value);
				return;
			}

			Output o = outputs.get(name);
			if(o == null) return;
			
			outputEvent(o);
		}
		catch (Throwable e) { log(LOG_ERROR,"error processing event '"+name+" = "+value+"' - "+getStackTrace(e)); }
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add new Input to inputs ListManager
	private static void addInput(String id, String typeName) throws Exception {
		
		// A selective whitelist blocks unknown ids, but auto-fill mode lets them through so they
		// can be written to the file.
		if(inWhiteList != null && !inWhiteList.contains(id) && !fillInWhiteList) return; // ignore not added names if whitelist is provided and selective, exception for white list autofill
		if (inBlackList != null && inBlackList.contains(id)) return; // ignore filtered names if black list exists, even if they are in the white list
		// An existing entry is left untouched, so a renamed or typed datapoint keeps its settings
		// on rediscovery.
		if (!inputs.containsKey(id)) {
			inputs.put(id, new Input(id, typeName));
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add new Output to outputs ListManager
	private static void addOutput(String id, String typeName) throws Exception {
		if (outWhiteList != null && !outWhiteList.contains(id) && !fillOutWhiteList) return; // ignore not allowed names if whitelist is provided and selective, exception for white list autofill
		if (outBlackList != null && outBlackList.contains(id)) return; // ignore filtered names, even if they are in the white list
		if (!outputs.containsKey(id)) {		
			outputs.put(id, new Output(id, typeName));
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Process new input event, execute wirings rules associated.
	private static void inputEvent(Input i, String value) throws Exception {
		log(LOG_VERBOSE,"processing input event '"+i.id+" = "+value+"'");
		// Execute wirings events
		for (Wiring w: wirings.values())
			w.event(i, value);
		
		// Update wiring 'input last change' field
		for (int j = 0; j < MAX_INPUTS_NUM; j++) {
			for (String session: wiringInputSessions[j]) uiSet("wiring.input."+j+".list", "value", i.id, session);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Process new output event, update sessions waiting for the last changed output.
	private static void outputEvent(Output o) throws Exception {
		log(LOG_VERBOSE,"processing output event '"+o.id+"'");
		// Update wiring 'output last change' field
		for (String session: wiringOutputSessions) uiSet("wiring.output.list", "value", o.id, session);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Update inputs whitelist file
	private static void updateInWhiteListFile() throws IOException {
		synchronized(MAIN_FOLDER) {
			BufferedWriter bw = null;
				
			try {
				// Update datapoints white list file
				ArrayList<String> ids = new ArrayList<String>();
				for (Input i: inputs.values()) {
					// Only discovered IO inputs are written; panel-created inputs are persisted
					// elsewhere.
					if (i instanceof InputUser || i instanceof InputGroup || i instanceof InputScheduler)
						continue;
					else
						ids.add(i.id);
				}
				
				// Plain string order puts "x.i10" before "x.i2".
				Collections.sort(ids);
				
				// Write white list file
				File inwl = new File(IN_WHITELIST_FILE);
				inwl.getParentFile().mkdirs(); // Create white list folders tree if they does not exists 
				bw = new BufferedWriter(new FileWriter(inwl));
				for (String id: ids) {
					bw.write(id);
					bw.write("\n");
				}
				bw.flush();
				// Records the file's new timestamp so checkLists does not treat this write as an
				// outside edit and reload.
				inWhiteList_lastModified = inwl.lastModified();
				
				util.haFilesChangeNotify(); // Notify master about change in files
			}
			finally {
				try { bw.close(); } catch(Exception e) {}
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Update outputs whitelist file
	private static void updateOutWhiteListFile() throws IOException {

		synchronized(MAIN_FOLDER) {
			BufferedWriter bw = null;
				
			try {
				// Update datapoints white list file
				ArrayList<String> ids = new ArrayList<String>();
				// Only discovered IO outputs go into the file. User outputs and groups are left
				// out, and the timestamp is recorded as for inputs.
				for (Output o: outputs.values()) {
					if (o instanceof OutputUser || o instanceof OutputGroup)
						continue;
					else
						ids.add(o.id);
				}
				
				Collections.sort(ids);
				
				// Write white list file
				File outwl = new File(OUT_WHITELIST_FILE);
				outwl.getParentFile().mkdirs(); // Create white list folders tree if they does not exists  
				bw = new BufferedWriter(new FileWriter(outwl));
				for (String id: ids) {
					bw.write(id);
					bw.write("\n");
				}
				bw.flush();
				outWhiteList_lastModified = outwl.lastModified();
				
				util.haFilesChangeNotify(); // Notify master about change in files
			}
			finally {
				try { bw.close(); } catch(Exception e) {}
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Check if wiring rules are still valid
	static void checkWirings() throws Exception {
		// Every wiring is rechecked, then the list components are refreshed once.
		for (Wiring w: wirings.values())
			w.check();
		
		wirings.update(null);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Check if output groups are still valid
	static void checkOutGroups() throws Exception {
		for (Output o: addedOutputs.values()) {
			if (o instanceof OutputGroup) ((OutputGroup)o).check();
		}
		outputs.update(null);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Reload the backups list from the backup folder when it changes
	@SuppressWarnings("unchecked")
	static void checkBackups() throws Exception {
		
		File bkFolder = new File(BACKUP_FOLDER);
		File[] filesList = bkFolder.listFiles();
		
		// Return if folder does not exist or if no modified
		if (filesList == null) return;
		if (backups_lastModified == bkFolder.lastModified()) return;
		
		log(LOG_VERBOSE,"backup files modified. Reloading...");
		
		// Reset local file list
		backups.clearMap();
		
		for (File bkFile: filesList) {
			if (bkFile.isFile()) {
				String bkName = bkFile.getName();
				if (bkName.endsWith(".wbu")){
					ZipInputStream zis = null;
					try {
						zis = new ZipInputStream(new FileInputStream(bkFile));
						ZipEntry ze = zis.getNextEntry();
							
						while(ze!=null){
							// The extras entry holds the timestamp and the name separated by a
							// newline. Only the line after the timestamp becomes the name, and the
							// timestamp string is the key.
							if (ze.getName().equals("extras")) {
								String extras = new String(ze.getExtra());
								String ts_name[] = extras.split("\n");
								long ts = Long.parseLong(ts_name[0]);
								String name = ts_name[1];
								backups.put(""+ts, new Backup(ts, bkFile.getPath(), name));
							}
							ze = zis.getNextEntry();
						}
					}
					finally{
						// A backup whose extras fail to parse throws out of this method before the
						// timestamp is stored, so the next call rescans.
						try { zis.close(); } catch(Exception e) {}
					}
				}
			}
		}
		backups_lastModified = bkFolder.lastModified();
		util.haFilesChangeNotify(); // Notify master about change in files
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	// Check if input groups are still valid
	static void checkInGroups() throws Exception {
		// Revalidates each input group against the current inputs, then refreshes the lists.
		for (Input i: addedInputs.values()) {
			if (i instanceof InputGroup) ((InputGroup)i).check();
		}
		inputs.update(null);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Update RALDABEX graphical user interface remote component attribute
	public static void uiSet(String id, String attr, String value) {
		// Uses PREFIX plus "scope!" as the session argument instead of a real session, and
		// prefixes the component id.
		userBase.uiSet(PREFIX+"scope!", PREFIX+id, attr, value);
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Update RALDABEX graphical user interface (for specified local session) remote component attribute
	public static void uiSet(String id, String attr, String value, String session) {
		// Sets an attribute for one session; the component id gets the same prefix.
		userBase.uiSet(session, PREFIX+id, attr, value);
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Return RALDABEX graphical user interface current remote component attribute value at moment of call
	public static String uiGet(String id, String attr) {
		return userBase.uiGet(PREFIX+id, attr);
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Return RALDABEX graphical user interface (for specified local session) current remote component attribute value at moment of call
	public static String uiGet(String id, String attr, String session) {
		// Reads the session's current value of a prefixed component, as the handlers do for hidden
		// id fields.
		return userBase.uiGet(session, PREFIX+id, attr);
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Exception thrown from a user action with input/outputs, wirings, etc
	static class UserException extends Exception {
		private static final long serialVersionUID = -7801148157881016332L;
	
		UserException(String message) {
			super(message);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Get stacktrace of an exception as a string
	private static String getStackTrace(Throwable e) {
        try {
            final StringWriter sw = new StringWriter();
            // A null message is appended as "null". With debug set, the full trace follows
            // whatever the verbose setting is.
            sw.append(e.getLocalizedMessage());
            if (Configuration.verboseLog || debug) {
            	 sw.append("\n\t");
            	e.printStackTrace(new PrintWriter(sw));
            }
            return sw.toString();
        }
        catch(final Throwable t) {
			return e.getLocalizedMessage();
        }
    }
	
	// -------------------------------------------------------------------------------------------------------------------
	// Utility function - Reference executor service for a thread that should be interrupted in case if called again before finishing
	abstract static class UserTask implements Runnable {
		
		private static HashMap<Object, UserTask> instances = new HashMap<Object, UserTask>();
		private Thread thisThread;
		private final Object reference;
		
		UserTask(Object reference) {
			// The old task is interrupted before this one registers, so the map keeps only the
			// newest task for the reference.
			interrupt(reference); // force killing old threads for same reference
			this.reference = reference;
			instances.put(reference, this);
			executor.execute(this);
		}
		
		protected abstract void task() throws InterruptedException;

		@Override
		public void run() {
			// The worker thread is recorded so interrupt can reach it.
			thisThread = Thread.currentThread();
			try {
				// Run task and wait
				task();
				// if ended, remove thread from queue
				instances.remove(reference); // Remove thread, so garbage can clean
			} catch (InterruptedException e) {
				// interrupted by interrupt() below
			}
		}
		
		public static void interrupt(Object reference) {
			// Removing the entry before interrupting means a finished or replaced task is never
			// interrupted twice.
			UserTask task = instances.remove(reference);
			if (task != null)
				task.interrupt();
		}
		
		private void interrupt() {
			thisThread.interrupt();
		}
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	// Print log message
	static void log(int tag, String message) {
		// Errors go to the error log. Verbose messages appear only with Configuration.verboseLog,
		// and unknown tags are dropped.
		switch (tag) {
		case LOG_ERROR:
			errorLog("[WIRING EDITOR] Error | " + message);
			break;
		case LOG_VERBOSE:
			if (Configuration.verboseLog) messageLog("[WIRING EDITOR] Verbose | " + message);
			break;
		case LOG_WARNING:
			messageLog("[WIRING EDITOR] Warning | " + message);
			break;
		case LOG_MESSAGE:
			messageLog("[WIRING EDITOR] Message | " + message);
			break;
		default:
			break;
		}
	}
}
