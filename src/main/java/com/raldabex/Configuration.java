/*
 * Reads a properties file into static settings that the rest of the server reads directly. load()
 * first runs reset() to restore defaults and empty every collection, then reads the file into a
 * map of trimmed, lower-cased keys. It then runs the section loaders in a fixed order: general
 * values, I/O servers, comm ports, cameras, DMX, data loggers, location bases and players, and
 * finally the local trusted-network expansion. Each section loader appends one entry per accepted
 * id to a group of parallel vectors, so a single index names the same item in every vector of that
 * group. The lookup helpers map names, ids or addresses back to those indexes. load() also resizes
 * SystemState.ioServersSocket to one slot per I/O server.
 */
package com.raldabex;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import com.fazecast.jSerialComm.SerialPort;

/**
 * Server settings, loaded from ./raldabex.ini (properties file as written by
 * plugins/manager_settings; keys are case-insensitive).
 */
public class Configuration {

	/**
	 * Relative path, so the file is looked up in the process working directory.
	 */
	static final String INI_FILE = "raldabex.ini";

	/** I/O server type names -> codes switched on by ioMonitor/ioCommandDispatcher. */
	static final Hashtable<String, Integer> IO_TYPES = new Hashtable<String, Integer>();
	static {
		// Names and codes are paired by position, and the codes skip some numbers, so HIDEDGE maps
		// to 7 rather than 5.
		String[] names = { "HWGIO", "HWGXML", "MODBUSRTU", "POS", "HIDEDGE", "DOMINO", "MYHOME", "NUVO",
				"ELSNERP03", "YAMAHARX", "RAYCONTROL", "ESCVP", "MNET", "CONTATTO", "POWERONE", "BAOS", "KNX",
				"AIRZONE", "TRIDONIC", "DUMMY", "ISMG", "DAIKIN", "WXONLINE", "AXISDEC", "GUARDALL", "TLAB",
				"CSX75", "HSYCOREMOTE", "FP2000", "ELMO", "BACNET", "ATS", "ATON", "GSM", "SYSTEM", "INIM",
				"WYRESTORM", "SIP", "NOTIFIER", "ARDUINO", "GALAXY", "GKBUS", "MODBUSTCPSERVER", "HEPHAIS",
				"MYHOMESDK", "PARADOX", "BENTEL", "TECNOALARM", "SSH", "HESA", "NETWORX" };
		int[] codes = { 1, 2, 3, 4, 7, 8, 9, 10,
				11, 12, 13, 14, 15, 16, 17, 18, 19,
				21, 22, 23, 24, 25, 26, 27, 28, 29,
				30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
				40, 41, 42, 43, 44, 45, 46, 47,
				48, 49, 50, 51, 52, 53, 54 };
		// The loop runs over names.length, so both arrays must keep the same length and order. A
		// shorter codes array would throw while the class initializes.
		for (int i = 0; i < names.length; i++) IO_TYPES.put(names[i], codes[i]);
	}
	/** Code of the I/O servers run by a drivers.<type>.Driver. */
	static final int TYPE_USERDRIVER = 100;

	// raw settings, keys lower-cased
	private static Hashtable<String, String> props = new Hashtable<String, String>();

	// general
	public static boolean verboseLog;
	public static boolean eventsLog;
	/**
	 * 0, 1 or 2 when set as en, it or fr. Any other text is parsed as a number.
	 */
	public static int language;
	public static int userCommandMode;
	public static int exceptionWatchdogThreshold;
	public static boolean systemtopoDiscovery;
	public static String publicServerName;
	public static double Latitude;
	public static double Longitude;
	/**
	 * Held as the raw setting string, or null when unset; it is not parsed here.
	 */
	public static Object RootBackupDay;
	public static Object RootBackupDestinations;

	// mail
	public static String smtpServerName;
	public static int smtpServerPort;
	public static String smtpUser;
	public static String smtpPassword;
	public static String smtpFrom;

	// HTTP, syslog, HA
	public static int HTTPServerPort;
	public static int HTTPServerThreads;
	public static int HTTPSCompatibility;
	public static int HTTPSServerPort;	// 0 = no secure server
	public static String URLKey;	// URL key(s) of the web pages, comma separated
	public static String RemoteServerPassword;	// password of the remote server (RIO) requests, null = refused
	public static int SysLogServerPort;
	/**
	 * 1 for master, -1 for slave, 0 for none.
	 */
	public static int haMode;
	public static InetAddress haMasterIP;
	public static InetAddress haSlaveIP;
	public static InetAddress haActiveIP;
	public static int haTimeoutMillis;
	public static boolean haClientSessionsFailover;

	// access
	public static String trustedNet;
	public static boolean trustedNetLocal;
	public static Vector<String> trustedUsers;
	public static int keyTrustedNetValidityMillis;
	public static int keyNotTrustedNetValidityMillis;
	public static long keyInactivityMillis;
	public static int keyInactivityMode;
	/**
	 * The unexpanded trustedNet value, kept so setLocalTrustedNet can rebuild trustedNet from it
	 * on every call.
	 */
	private static String trustedNetConfigured;

	// audio
	public static int AudioServerQuality;
	public static int AudioServerSpeed;
	public static int AudioServerTTS;
	public static int AudioServerVolume;

	// I/O servers
	public static Vector<String> ioServers;
	public static Vector<String> ioServersName;
	public static Vector<Integer> ioServersType;
	static Vector<String> ioServersTypeName;
	public static Vector<InetAddress> ioServersHost;
	public static Vector<Integer> ioServersPort;
	public static Vector<InetSocketAddress> ioServersTCPAddress;
	public static Vector<String> ioServersComm;
	public static Vector<String> ioServersOptions;
	public static Vector<String> ioServersUser;
	public static Vector<String> ioServersPassword;
	public static Vector<Boolean> ioServersShutdownWhenInactive;
	/**
	 * One outgoing command queue per I/O server. Its capacity comes from the server's driver when
	 * it reports one, otherwise 256.
	 */
	public static Vector<ArrayBlockingQueue<String>> ioQueueTx;

	// comm ports
	public static Vector<String> CommPorts;
	public static Vector<String> CommPortsType;
	public static Vector<String> CommPortsId;
	/**
	 * Six integers per port, filled from the port's Params setting and zero where nothing was
	 * given.
	 */
	public static Vector<Integer[]> CommPortsParams;
	public static Vector<InetSocketAddress> CommPortsTCPAddress;
	public static Vector<ArrayBlockingQueue<Byte>> CommPortsQueueRx;
	public static Vector<ArrayBlockingQueue<byte[]>> CommPortsQueueTx;
	/**
	 * Holds one null per port after load, which keeps it index-aligned with CommPorts.
	 */
	public static Vector<SerialPort> CommPortsSerial;

	// cameras
	public static Vector<String> Cameras;
	public static Vector<URL> CamerasURL;
	public static Vector<String> CamerasURLVariable;
	public static Vector<Object> CamerasThumbURL;
	public static Vector<Object> CamerasPTZ;
	public static Vector<Object> CamerasType;
	public static Vector<String> CamerasUser;
	public static Vector<String> CamerasPassword;
	public static Vector<Object> CamerasAuth;
	public static Vector<Object> CamerasMotionBuffer;
	public static Vector<Object> CamerasRecordingDroppedFrames;
	public static Vector<Object> CamerasRecordingDroppedFramesIgnoreTime;
	public static Vector<Double> CamerasRotateRadians;
	/**
	 * One slot per camera, created as a new zeroed array on each load.
	 */
	public static long[] CamerasPollingPerformanceIndicator;
	public static int CamerasRefreshMillis;
	public static int CamerasRecordingMotionTriggerSeconds;

	// DMX
	public static Vector<String> dmxServers;
	public static Vector<String> dmxServersComm;
	public static Vector<String> dmxServersDeviceId;
	public static Vector<InetSocketAddress> dmxServersTCPSocket;
	public static Vector<InetSocketAddress> dmxServersUDPSocket;
	/**
	 * One flag per DMX server, all false after load.
	 */
	public static boolean[] dmxBusMerged;

	// data loggers (ids lower case; their settings are read from DataLoggers.<id>.* by the program's start)
	public static Vector<String> DataLoggers;

	// location bases
	static Vector<String> LocationBases;
	static Vector<InetAddress> LocationBaseIP;
	static Vector<String> LocationBaseBeacon;
	static Vector<String> LocationGeo;
	static Vector<Boolean> LocationBaseBSSID;

	// squeezebox
	public static String slimServerName;
	public static int slimServerPort;
	static Vector<String> slimPlayers;
	static Vector<String> slimPlayersId;

	// runtime registrations (kept across reloads)
	public static Hashtable<String, Hashtable<String, Integer>> schedulerGroups = new Hashtable<String, Hashtable<String, Integer>>();
	/**
	 * Neither this nor the two tables around it is touched by reset(), so their contents survive a
	 * reload.
	 */
	public static long schedulerGroupsRefresh;
	/**
	 * Keyed by lower-cased driver type; a later registration for the same type replaces the
	 * earlier one.
	 */
	static Hashtable<String, String[]> webObjects = new Hashtable<String, String[]>();

	static {
		// Runs when the class initializes, so every vector is non-null before the first load().
		// This block comes after the field initializers, so its props replaces theirs.
		reset();
	}

	/**
	 * (Re)loads ./raldabex.ini. Returns false when the file can't be read
	 * (members keep their defaults).
	 */
	public static synchronized boolean load() {
		// Clearing everything first keeps a reload from appending duplicates to the vectors. It
		// also means a failed read leaves defaults rather than the previous settings.
		reset();
		// Emptied here and resized by loadIOServers. If the read fails it stays empty.
		SystemState.ioServersSocket = new Socket[0];
		Properties p = new Properties();
		try (InputStream is = new FileInputStream(INI_FILE)) {
			// Properties.load on a byte stream decodes the file as ISO-8859-1 and applies the
			// properties escape rules.
			p.load(is);
		} catch (Exception e) {
			raldabex.errorLog("Configuration - unable to read " + INI_FILE + " - " + e.getLocalizedMessage());
			return false;
		}
		Hashtable<String, String> h = new Hashtable<String, String>();
		// If two keys differ only by case, only one survives, depending on the set's iteration
		// order.
		for (String k : p.stringPropertyNames()) h.put(k.trim().toLowerCase(), p.getProperty(k).trim());
		// The finished map replaces props in a single assignment.
		props = h;

		// The order matters. loadGeneral sets verboseLog and trustedNetLocal, which the later
		// steps and setLocalTrustedNet read.
		loadGeneral();
		loadIOServers();
		loadCommPorts();
		loadCameras();
		loadDmx();
		// Data logger ids are stored lower-cased with no further checks.
		for (String id : getList("DataLoggers")) DataLoggers.add(id.toLowerCase());
		loadLocations();
		loadSlim();
		setLocalTrustedNet();

		if (verboseLog) {
			raldabex.messageLog("Configuration - " + INI_FILE + " loaded: " + ioServersName.size() + " I/O servers, "
					+ CommPorts.size() + " comm ports, " + Cameras.size() + " cameras, " + dmxServers.size() + " DMX servers, "
					+ LocationBases.size() + " location bases, " + slimPlayers.size() + " slim players");
			for (int i = 0; i < ioServersName.size(); i++) {
				raldabex.messageLog("Configuration - I/O server [" + i + "] " + ioServersName.elementAt(i) + " type "
						+ ioServersTypeName.elementAt(i) + " (" + ioServersType.elementAt(i) + ")"
						+ (ioServersTCPAddress.elementAt(i) != null ? " address " + ioServersTCPAddress.elementAt(i) : "")
						+ (ioServersComm.elementAt(i) != null ? " comm " + ioServersComm.elementAt(i) : ""));
			}
		}
		return true;
	}

	/** Raw value of a raldabex.ini key (case-insensitive), null when unset. */
	public static String getProperty(String key) {
		// Lower-casing the key matches the lower-cased map. An empty value counts as unset, so
		// "key=" behaves like a missing key, and a null key throws.
		String v = props.get(key.toLowerCase());
		return (v == null || v.length() == 0) ? null : v;
	}

	/**
	 * Restores every default and replaces each collection with a new empty one. schedulerGroups,
	 * schedulerGroupsRefresh and webObjects are left untouched.
	 */
	private static void reset() {
		props = new Hashtable<String, String>();
		verboseLog = false;
		eventsLog = false;
		language = 0;
		userCommandMode = 0;
		exceptionWatchdogThreshold = 0;
		publicServerName = "localhost";
		Latitude = 0;
		Longitude = 0;
		RootBackupDay = null;
		RootBackupDestinations = null;
		smtpServerName = null;
		smtpServerPort = 25;
		smtpUser = null;
		smtpPassword = null;
		smtpFrom = null;
		HTTPServerPort = 80;
		HTTPServerThreads = 32;
		HTTPSCompatibility = 0;
		HTTPSServerPort = 0;
		URLKey = null;
		RemoteServerPassword = null;
		SysLogServerPort = 514;
		haMode = 0;
		haMasterIP = null;
		haSlaveIP = null;
		haActiveIP = null;
		haTimeoutMillis = 10000;
		haClientSessionsFailover = false;
		trustedNet = "127.0.0.1";
		trustedNetConfigured = null;
		trustedNetLocal = false;
		trustedUsers = new Vector<String>();
		// The defaults are 24 hours for trusted-network keys, 1 hour for other keys and 30 minutes
		// of inactivity.
		keyTrustedNetValidityMillis = 86400000;
		keyNotTrustedNetValidityMillis = 3600000;
		keyInactivityMillis = 1800000L;
		keyInactivityMode = 0;
		AudioServerQuality = 0;
		AudioServerSpeed = 0;
		AudioServerTTS = 0;
		AudioServerVolume = 0;
		CamerasRefreshMillis = 1000;
		CamerasRecordingMotionTriggerSeconds = 10;
		slimServerName = null;	// no music players server
		slimServerPort = 9090;

		ioServers = new Vector<String>();
		ioServersName = new Vector<String>();
		ioServersType = new Vector<Integer>();
		ioServersTypeName = new Vector<String>();
		ioServersHost = new Vector<InetAddress>();
		ioServersPort = new Vector<Integer>();
		ioServersTCPAddress = new Vector<InetSocketAddress>();
		ioServersComm = new Vector<String>();
		ioServersOptions = new Vector<String>();
		ioServersUser = new Vector<String>();
		ioServersPassword = new Vector<String>();
		ioServersShutdownWhenInactive = new Vector<Boolean>();
		ioQueueTx = new Vector<ArrayBlockingQueue<String>>();

		CommPorts = new Vector<String>();
		CommPortsType = new Vector<String>();
		CommPortsId = new Vector<String>();
		CommPortsParams = new Vector<Integer[]>();
		CommPortsTCPAddress = new Vector<InetSocketAddress>();
		CommPortsQueueRx = new Vector<ArrayBlockingQueue<Byte>>();
		CommPortsQueueTx = new Vector<ArrayBlockingQueue<byte[]>>();
		CommPortsSerial = new Vector<SerialPort>();

		Cameras = new Vector<String>();
		CamerasURL = new Vector<URL>();
		CamerasURLVariable = new Vector<String>();
		CamerasThumbURL = new Vector<Object>();
		CamerasPTZ = new Vector<Object>();
		CamerasType = new Vector<Object>();
		CamerasUser = new Vector<String>();
		CamerasPassword = new Vector<String>();
		CamerasAuth = new Vector<Object>();
		CamerasMotionBuffer = new Vector<Object>();
		CamerasRecordingDroppedFrames = new Vector<Object>();
		CamerasRecordingDroppedFramesIgnoreTime = new Vector<Object>();
		CamerasRotateRadians = new Vector<Double>();
		// Zero-length arrays until the camera and DMX loaders size them to their lists.
		CamerasPollingPerformanceIndicator = new long[0];

		dmxServers = new Vector<String>();
		dmxServersComm = new Vector<String>();
		dmxServersDeviceId = new Vector<String>();
		dmxServersTCPSocket = new Vector<InetSocketAddress>();
		dmxServersUDPSocket = new Vector<InetSocketAddress>();
		dmxBusMerged = new boolean[0];

		DataLoggers = new Vector<String>();

		LocationBases = new Vector<String>();
		LocationBaseIP = new Vector<InetAddress>();
		LocationBaseBeacon = new Vector<String>();
		LocationGeo = new Vector<String>();
		LocationBaseBSSID = new Vector<Boolean>();

		slimPlayers = new Vector<String>();
		slimPlayersId = new Vector<String>();
	}

	// ------------------------------------------------------------------ general

	private static void loadGeneral() {
		// Each getter receives the field's current value, which is the reset default, as its
		// fallback. A missing or malformed key therefore leaves that default in place.
		verboseLog = getBoolean("verboseLog", verboseLog);
		eventsLog = getBoolean("eventsLog", eventsLog);
		userCommandMode = getInt("userCommandMode", userCommandMode);
		exceptionWatchdogThreshold = getInt("exceptionWatchdogThreshold", exceptionWatchdogThreshold);
		publicServerName = getString("publicServerName", publicServerName);
		Latitude = getDouble("Latitude", Latitude);
		Longitude = getDouble("Longitude", Longitude);
		// Stored raw, with no parsing or validation.
		RootBackupDay = getProperty("RootBackupDay");
		RootBackupDestinations = getProperty("RootBackupDestinations");
		smtpServerName = getString("smtpServerName", smtpServerName);
		smtpServerPort = getInt("smtpServerPort", smtpServerPort);
		smtpUser = getString("smtpUser", smtpUser);
		smtpPassword = getString("smtpPassword", smtpPassword);
		smtpFrom = getString("smtpFrom", smtpFrom);

		// For example, "IT" gives 1 and "2" gives 2. "de" is not a number, so getInt logs it and
		// language becomes 0.
		String s = getProperty("language");
		if (s != null) {
			if (s.equalsIgnoreCase("en")) language = 0;
			else if (s.equalsIgnoreCase("it")) language = 1;
			else if (s.equalsIgnoreCase("fr")) language = 2;
			else language = getInt("language", 0);
		}

		HTTPServerPort = getInt("HTTPServerPort", HTTPServerPort);
		HTTPServerThreads = getInt("HTTPServerThreads", HTTPServerThreads);
		HTTPSCompatibility = getInt("HTTPSCompatibility", HTTPSCompatibility);
		HTTPSServerPort = getInt("HTTPSServerPort", HTTPSServerPort);
		URLKey = getString("URLKey", URLKey);
		RemoteServerPassword = getString("RemoteServerPassword", RemoteServerPassword);
		SysLogServerPort = getInt("SysLogServerPort", SysLogServerPort);

		// master maps to 1 and slave to -1; none or off maps to 0. Other text is parsed as an
		// integer, and a non-number logs an error and gives 0.
		s = getProperty("haMode");
		if (s != null) {
			if (s.equalsIgnoreCase("master")) haMode = 1;
			else if (s.equalsIgnoreCase("slave")) haMode = -1;
			else if (s.equalsIgnoreCase("none") || s.equalsIgnoreCase("off")) haMode = 0;
			else haMode = getInt("haMode", 0);
		}
		haMasterIP = getAddress("haMasterIP");
		haSlaveIP = getAddress("haSlaveIP");
		haActiveIP = getAddress("haActiveIP");
		haTimeoutMillis = getInt("haTimeoutMillis", haTimeoutMillis);
		haClientSessionsFailover = getBoolean("haClientSessionsFailover", haClientSessionsFailover);
		// && binds tighter than ||, so this reads (master without slave IP) or (slave without
		// master IP). A master with no haSlaveIP drops to mode 0, and a master does not need
		// haMasterIP.
		if (haMode == 1 && haSlaveIP == null || haMode == -1 && haMasterIP == null) {
			raldabex.errorLog("Configuration - haMode " + haMode + " without haMasterIP/haSlaveIP, high availability disabled");
			haMode = 0;
		}

		// The raw value is kept apart so the local-network ranges can be added to it later without
		// compounding.
		trustedNetConfigured = getProperty("trustedNet");
		if (trustedNetConfigured != null) trustedNet = trustedNetConfigured;
		trustedNetLocal = getBoolean("trustedNetLocal", trustedNetLocal);
		// Replaces the reset's empty vector. Ids prefixed with # are left out.
		trustedUsers = getList("trustedUsers");
		keyTrustedNetValidityMillis = getInt("keyTrustedNetValidityMillis", keyTrustedNetValidityMillis);
		keyNotTrustedNetValidityMillis = getInt("keyNotTrustedNetValidityMillis", keyNotTrustedNetValidityMillis);
		keyInactivityMillis = getLong("keyInactivityMillis", keyInactivityMillis);
		keyInactivityMode = getInt("keyInactivityMode", keyInactivityMode);

		AudioServerQuality = getInt("AudioServerQuality", AudioServerQuality);
		AudioServerSpeed = getInt("AudioServerSpeed", AudioServerSpeed);
		AudioServerTTS = getInt("AudioServerTTS", AudioServerTTS);
		AudioServerVolume = getInt("AudioServerVolume", AudioServerVolume);

		CamerasRefreshMillis = getInt("CamerasRefreshMillis", CamerasRefreshMillis);
		// Zero or negative values fall back to 1000 ms, so the interval always stays positive.
		if (CamerasRefreshMillis <= 0) CamerasRefreshMillis = 1000;
		CamerasRecordingMotionTriggerSeconds = getInt("CamerasRecordingMotionTriggerSeconds", CamerasRecordingMotionTriggerSeconds);

		slimServerName = getString("slimServerName", slimServerName);
		slimServerPort = getInt("slimServerPort", slimServerPort);
	}

	// ------------------------------------------------------------------ I/O servers

	private static void loadIOServers() {
		// List order fixes each server's ioIndex. The first accepted id gets 0, and skipped ids
		// leave no gap.
		for (String id : getList("ioServers")) {
			// Case-insensitive against the servers accepted so far, so the first declaration wins.
			if (indexOfIgnoreCase(ioServersName, id) >= 0) {
				raldabex.errorLog("Configuration - I/O server " + id + " declared twice, skipped");
				continue;
			}
			String typeName = getProperty("ioServersType." + id);
			if (typeName == null) {
				raldabex.errorLog("Configuration - I/O server " + id + " has no type (ioServersType." + id + "), skipped");
				continue;
			}
			// Upper-casing makes the lookup match the IO_TYPES keys. This form is also what
			// ioServersTypeName stores.
			typeName = typeName.toUpperCase();
			Integer type = IO_TYPES.get(typeName);
			// Built-in types use port 0, 256 queued commands and no shutdown when inactive. Only a
			// user driver can change these.
			int defaultPort = 0, queueSize = 256;
			boolean shutdownInactive = false;
			if (type == null) {
				// An unlisted type is accepted if drivers/<type in lower case>/Driver.class
				// exists, for example drivers/foo/Driver.class for type FOO.
				if (new RaldabexFile(new File("drivers"), typeName.toLowerCase() + File.separator + "Driver.class", false).getFile() != null) {
					type = TYPE_USERDRIVER;
					String driver = typeName.toLowerCase();
					// If the driver check fails, the type is still TYPE_USERDRIVER, keeping the
					// built-in defaults.
					if (DriversWrapper.isDriver(driver)) {
						DriversWrapper.register(id, driver);
						// A failing driver query is ignored. Values read before it are kept and
						// the rest keep their defaults: if the queue size throws, the driver's
						// port stays and the queue stays at 256.
						try {
							defaultPort = DriversWrapper.myDefaultSocketPort(driver);
							queueSize = DriversWrapper.myCommandsQueueSize(driver);
							shutdownInactive = DriversWrapper.myShutdownWhenSlave(driver);
						} catch (Exception e) {
						}
					}
				} else {
					raldabex.errorLog("Configuration - I/O server " + id + " has an unknown type " + typeName + ", skipped");
					continue;
				}
			}

			String hostName = getProperty("ioServersIP." + id);
			// An explicit ioServersPort.<id> overrides the driver's default port.
			int port = getInt("ioServersPort." + id, defaultPort);
			// After logging, an out-of-range value becomes port 0.
			if (port < 0 || port > 65535) {
				raldabex.errorLog("Configuration - I/O server " + id + " bad port " + port);
				port = 0;
			}
			InetAddress host = null;
			InetSocketAddress tcp = null;
			// With no IP, host and tcp stay null. With an IP that can't be resolved, host stays
			// null while tcp keeps the name in unresolved form.
			if (hostName != null) {
				try {
					host = InetAddress.getByName(hostName);
					// getByName can perform a DNS lookup, so load() may block here.
					tcp = new InetSocketAddress(host, port);
				} catch (Exception e) {
					raldabex.errorLog("Configuration - I/O server " + id + " host " + hostName + " can't be resolved");
					tcp = InetSocketAddress.createUnresolved(hostName, port);
				}
			}

			// Every per-server vector gets one element here. All skip paths continue before this
			// point, so the indexes stay aligned.
			ioServers.add(id);
			ioServersName.add(id);
			ioServersType.add(type);
			ioServersTypeName.add(typeName);
			ioServersHost.add(host);
			ioServersPort.add(port);
			ioServersTCPAddress.add(tcp);
			ioServersComm.add(getProperty("ioServersComm." + id));
			String options = getProperty("ioServersOptions." + id);
			// Options are never null; a missing setting is stored as "".
			ioServersOptions.add(options == null ? "" : options);
			ioServersUser.add(getProperty("ioServersAuth." + id + ".User"));
			ioServersPassword.add(getProperty("ioServersAuth." + id + ".Password"));
			ioServersShutdownWhenInactive.add(getBoolean("ioServersShutdownInactive." + id, shutdownInactive));
			// ArrayBlockingQueue needs a capacity of at least 1, or the constructor throws.
			ioQueueTx.add(new ArrayBlockingQueue<String>(queueSize));
		}
		// One null socket slot per accepted server, replacing the empty array set by load().
		SystemState.ioServersSocket = new Socket[ioServersName.size()];
	}

	public static String ioServersGetName(int ioIndex) {
		// Out-of-range indexes give null instead of throwing.
		if (ioIndex < 0 || ioIndex >= ioServersName.size()) return null;
		return ioServersName.elementAt(ioIndex);
	}

	/** Type name (upper case, as in raldabex.ini) of an I/O server, null when unknown. */
	public static String ioServersGetTypeByName(String name) {
		if (name == null) return null;
		// Names are matched case-insensitively, and a null name returns null.
		int i = indexOfIgnoreCase(ioServersName, name);
		return i < 0 ? null : ioServersTypeName.elementAt(i);
	}

	// ------------------------------------------------------------------ comm ports

	private static void loadCommPorts() {
		for (String id : getList("CommPorts")) {
			String type = getProperty("CommPort." + id + ".Type");
			if (type == null) {
				raldabex.errorLog("Configuration - comm port " + id + " has no type, skipped");
				continue;
			}
			// Lower-cased so the type checks below are case-insensitive.
			type = type.toLowerCase();
			String dev = getProperty("CommPort." + id + ".Id");
			String params = getProperty("CommPort." + id + ".Params");
			InetSocketAddress tcp = null;
			// Defaults for all six parameters; slots that are not parsed stay 0.
			Integer[] pa = { 0, 0, 0, 0, 0, 0 };
			// These three types need an Id; the server type may fall back to the port's own id.
			if (type.equals("serial") || type.equals("io") || type.equals("irtrans")) {
				if (dev == null) {
					raldabex.errorLog("Configuration - comm port " + id + " has no Id, skipped");
					continue;
				}
				// For example, io port Id 3 becomes device "hwgio_3".
				if (type.equals("io")) dev = "hwgio_" + dev;
				if (params != null) {
					String[] sa = params.split(",");
					try {
						// At most six comma-separated values are read, and a third value of "1.5"
						// is stored as 3. "9600,8,1.5" gives {9600,8,3,0,0,0}. A bad value stops
						// parsing: "9600,x,1" gives {9600,0,0,0,0,0}, and the port is still added.
						for (int i = 0; i < sa.length && i < 6; i++) {
							String v = sa[i].trim();
							pa[i] = (i == 2 && v.equals("1.5")) ? 3 : Integer.parseInt(v);
						}
					} catch (Exception e) {
						raldabex.errorLog("Configuration - comm port " + id + " bad Params [" + params + "]");
					}
				}
			} else if (type.equals("server")) {
				String ip = getProperty("CommPort." + id + ".IP");
				int port = getInt("CommPort." + id + ".Port", 0);
				// A server port needs an IP and a port from 1 to 65535.
				if (ip == null || port <= 0 || port > 65535) {
					raldabex.errorLog("Configuration - comm port " + id + " needs IP and Port, skipped");
					continue;
				}
				// This constructor tries to resolve the host. If that fails, the address is kept
				// unresolved and the port is still added after logging.
				tcp = new InetSocketAddress(ip, port);
				if (tcp.isUnresolved()) raldabex.errorLog("Configuration - comm port " + id + " host " + ip + " can't be resolved");
				if (dev == null) dev = id;
				// For a server port, Params is one integer stored in the last slot. A non-number
				// logs an error and gives 0.
				pa[5] = getInt("CommPort." + id + ".Params", 0);
			} else {
				raldabex.errorLog("Configuration - comm port " + id + " has an unknown type " + type + ", skipped");
				continue;
			}
			CommPorts.add(id);
			CommPortsType.add(type);
			CommPortsId.add(dev);
			CommPortsParams.add(pa);
			CommPortsTCPAddress.add(tcp);
			// Receive queues hold up to 8192 single bytes; send queues hold up to 256 byte arrays.
			CommPortsQueueRx.add(new ArrayBlockingQueue<Byte>(8192));
			CommPortsQueueTx.add(new ArrayBlockingQueue<byte[]>(256));
			// A null placeholder per port keeps this vector aligned with CommPorts.
			CommPortsSerial.add(null);
		}
	}

	// ------------------------------------------------------------------ cameras

	private static void loadCameras() {
		for (String id : getList("Cameras")) {
			String p = "Camera." + id;
			String u = getProperty(p + ".URL");
			URL url = null;
			String var = null;
			if (u == null) {
				raldabex.errorLog("Configuration - camera " + id + " has no URL, skipped");
				continue;
			}
			// A URL starting with "$" names a variable instead, for example "$Cam1Url" gives
			// "cam1url" with a null URL.
			if (u.startsWith("$")) {
				var = u.substring(1).toLowerCase();
			} else {
				// An unparsable URL skips the camera, after getURL has logged it.
				url = getURL(id, u);
				if (url == null) continue;
			}
			URL thumb = null;
			String small = getProperty(p + ".URL.Small");
			// A bad small URL is logged, but the camera is still added with a null thumbnail.
			if (small != null) thumb = getURL(id, small);
			String user = getProperty(p + ".User");
			String password = getProperty(p + ".Password");
			// basic authorization header, unless given as is
			String auth = getProperty(p + ".Auth");
			// An Auth value is used exactly as given. Otherwise a user yields Basic credentials
			// from "user:password" in UTF-8, where a missing password is empty; user "a" alone
			// gives "Basic YTo=".
			if (auth == null && user != null) {
				auth = "Basic " + Base64.getEncoder().encodeToString(
						(user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
			}
			Cameras.add(id);
			CamerasURL.add(url);
			CamerasURLVariable.add(var);
			CamerasThumbURL.add(thumb);
			String ptz = getProperty(p + ".PTZ");
			// the settings editor names the Samsung PTZ models
			CamerasPTZ.add(ptz != null && ptz.matches("(?i)SNV-3120|SNP-3120[VH]?") ? "samsung23" : ptz);
			CamerasType.add(getString(p + ".Type", ""));
			CamerasUser.add(user);
			CamerasPassword.add(password);
			CamerasAuth.add(auth);
			// Negative values are clamped to 0, here and for dropped frames.
			CamerasMotionBuffer.add(Math.max(0, getInt(p + ".MotionBuffer", 0)));
			CamerasRecordingDroppedFrames.add(Math.max(0, getInt(p + ".DroppedFrames", 0)));
			CamerasRecordingDroppedFramesIgnoreTime.add(Long.valueOf(0));
			// The setting is in degrees, so 90 is stored as about 1.5708.
			CamerasRotateRadians.add(Math.toRadians(getInt(p + ".Rotate", 0)));
		}
		// Sized after the loop, so it has exactly one slot per accepted camera.
		CamerasPollingPerformanceIndicator = new long[Cameras.size()];
	}

	private static URL getURL(String camera, String u) {
		try {
			return new URL(u);
		} catch (Exception e) {
			raldabex.errorLog("Configuration - camera " + camera + " bad URL [" + u + "]");
			return null;
		}
	}

	public static int getCameraIndex(String name) {
		// Case-insensitive; -1 for null or unknown names.
		return name == null ? -1 : indexOfIgnoreCase(Cameras, name);
	}

	public static String getCameraName(int camIndex) {
		if (camIndex < 0 || camIndex >= Cameras.size()) return null;
		return Cameras.elementAt(camIndex);
	}

	// ------------------------------------------------------------------ DMX

	private static void loadDmx() {
		// The global port is the fallback for servers without their own dmxServersPort.<id>.
		int defaultPort = getInt("dmxServersPort", 6454);
		for (String id : getList("dmxServers")) {
			String ip = getProperty("dmxServersIP." + id);
			InetSocketAddress sa = null;
			if (ip != null) {
				int port = getInt("dmxServersPort." + id, defaultPort);
				// The constructor attempts resolution. An unresolved address is still used after
				// logging.
				sa = new InetSocketAddress(ip, port);
				if (sa.isUnresolved()) raldabex.errorLog("Configuration - DMX server " + id + " host " + ip + " can't be resolved");
			}
			String comm = getProperty("dmxServersComm." + id);
			String did = getProperty("dmxServersId." + id);
			// A server is kept when it has at least one of IP, Comm or Id.
			if (sa == null && comm == null && did == null) {
				raldabex.errorLog("Configuration - DMX server " + id + " has no IP, Comm or Id, skipped");
				continue;
			}
			dmxServers.add(id);
			dmxServersComm.add(comm);
			dmxServersDeviceId.add(did);
			dmxServersTCPSocket.add(sa);
			// The same address object goes into both the TCP and UDP vectors.
			dmxServersUDPSocket.add(sa);
		}
		// Sized after the loop, one flag per accepted server.
		dmxBusMerged = new boolean[dmxServers.size()];
	}

	// ------------------------------------------------------------------ location bases

	private static void loadLocations() {
		// Every listed id is accepted; missing per-base keys are stored as null.
		for (String id : getList("LocationBases")) {
			LocationBases.add(id);
			LocationBaseIP.add(getAddress("LocationBaseIP." + id));
			LocationBaseBeacon.add(getProperty("LocationBaseBeacon." + id));
			LocationGeo.add(getProperty("LocationGeo." + id));
			String b = getProperty("LocationBaseBSSID." + id);
			// Three states: null when unset, so checkLocationBSSID falls back to the base names.
			// Otherwise it holds the parsed value, and unparsable text logs an error and gives
			// false.
			LocationBaseBSSID.add(b == null ? null : getBoolean("LocationBaseBSSID." + id, false));
		}
	}

	/** Index of the location base with that IP address, -1 if none. */
	public static int getLocationIndex(InetAddress sender) {
		// The first base whose address equals the sender wins. Bases without an IP hold null and
		// never match.
		if (sender == null) return -1;
		for (int i = 0; i < LocationBaseIP.size(); i++) {
			if (sender.equals(LocationBaseIP.elementAt(i))) return i;
		}
		return -1;
	}

	/** Index of the location base of that name; a BSSID matches a base named by its hex digits. */
	public static int getLocationIndex(String name) {
		if (name == null) return -1;
		// A name matches a base either case-insensitively or by the same 12 MAC digits.
		// "AA:BB:CC:DD:EE:FF" matches a base named "aabb.ccdd.eeff".
		String n = macDigits(name);
		for (int i = 0; i < LocationBases.size(); i++) {
			String id = LocationBases.elementAt(i);
			if (id.equalsIgnoreCase(name) || (n != null && n.equals(macDigits(id)))) return i;
		}
		return -1;
	}

	/**
	 * True when the access point at this base reports "station up|down <mac> bssid <bssid>" lines:
	 * LocationBaseBSSID.<id> if set, otherwise when some location base is named by a BSSID.
	 */
	public static boolean checkLocationBSSID(int zoneId) {
		// Out-of-range ids give false.
		if (zoneId < 0 || zoneId >= LocationBases.size()) return false;
		Boolean b = LocationBaseBSSID.elementAt(zoneId);
		if (b != null) return b;
		// Without an explicit setting, one base named by a MAC address makes this true for every
		// base.
		for (String id : LocationBases) {
			if (macDigits(id) != null) return true;
		}
		return false;
	}

	// 12 lower-case hex digits of a MAC address (separators dropped), null if it is not one
	private static String macDigits(String s) {
		// Drops ':', '-' and '.' before testing, so "00-1A-2B-3C-4D-5E" gives "001a2b3c4d5e".
		String d = s.replaceAll("[:\\-\\.]", "").toLowerCase();
		return d.matches("[0-9a-f]{12}") ? d : null;
	}

	// ------------------------------------------------------------------ squeezebox

	private static void loadSlim() {
		for (String id : getList("slimPlayers")) {
			// A player without an id is skipped, which keeps slimPlayers and slimPlayersId the
			// same size.
			String pid = getProperty("slimPlayerId." + id);
			if (pid == null) {
				raldabex.errorLog("Configuration - slim player " + id + " has no slimPlayerId, skipped");
				continue;
			}
			slimPlayers.add(id);
			slimPlayersId.add(pid);
		}
	}

	public static int getSlimPlayersNumber() {
		return slimPlayersId.size();
	}

	/** Index of a player by its id (as sent by the server, possibly URL-encoded), -1 if unknown. */
	public static int getSlimPlayerIndexById(String p0) {
		if (p0 == null) return -1;
		String id = p0;
		try {
			// Decoding turns "00%3a04" into "00:04". If decoding fails, the raw text is compared
			// instead.
			id = URLDecoder.decode(p0, "UTF-8");
		} catch (Exception e) {}
		for (int i = 0; i < slimPlayersId.size(); i++) {
			// Ids are compared case-insensitively, and the first match wins.
			if (slimPlayersId.elementAt(i).equalsIgnoreCase(id)) return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ runtime

	/** Web object names of a driver type (drivers' WEBOBJECTS). */
	public static void addWebObjects(String type, String[] p1) {
		if (type == null || p1 == null) return;
		// Null type or null array is ignored.
		webObjects.put(type.toLowerCase(), p1);
	}

	/**
	 * With trustedNetLocal set, trustedNet = the configured trustedNet plus the
	 * IPv4 networks of the local interfaces (called again after a network change).
	 */
	public static void setLocalTrustedNet() {
		// Without trustedNetLocal this does nothing, and trustedNet keeps the configured or
		// default value.
		if (!trustedNetLocal) return;
		// Building from the configured value, not the current trustedNet, keeps repeated calls
		// from adding the same ranges twice.
		StringBuilder sb = new StringBuilder(trustedNetConfigured == null ? "" : trustedNetConfigured);
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces that are down and loopback interfaces are skipped, as are addresses
				// other than IPv4.
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					if (!(ia.getAddress() instanceof Inet4Address)) continue;
					int prefix = ia.getNetworkPrefixLength();
					// A prefix of 0 or outside 1–32 is skipped, so no range covers the whole
					// address space.
					if (prefix <= 0 || prefix > 32) continue;
					byte[] a = ia.getAddress().getAddress();
					// Masking each byte with 0xFF undoes Java's signed bytes before they are
					// packed into an unsigned 32-bit value held in a long.
					long ip = ((a[0] & 0xFFL) << 24) | ((a[1] & 0xFFL) << 16) | ((a[2] & 0xFFL) << 8) | (a[3] & 0xFFL);
					long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
					long low = ip & mask;
					long high = low | (~mask & 0xFFFFFFFFL);
					if (sb.length() > 0) sb.append(",");
					sb.append(ipString(low)).append("-").append(ipString(high));
				}
			}
		} catch (Exception e) {
			// Ranges collected before the failure are kept.
			raldabex.errorLog("Configuration - unable to read the local networks - " + e.getLocalizedMessage());
		}
		// If nothing was configured or found, only loopback is trusted.
		trustedNet = sb.length() > 0 ? sb.toString() : "127.0.0.1";
		if (verboseLog) raldabex.messageLog("Configuration - trustedNet [" + trustedNet + "]");
	}

	private static String ipString(long ip) {
		// Shifts out each byte of the 32-bit value, highest first, into dotted form.
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	// ------------------------------------------------------------------ helpers

	/** Enabled ids of a list key ("a, #b, c": b is disabled). */
	private static Vector<String> getList(String key) {
		// Returns an empty vector when the key is unset, so callers can loop without a null check.
		Vector<String> v = new Vector<String>();
		String s = getProperty(key);
		if (s == null) return v;
		for (String id : s.split(",")) {
			id = id.trim();
			// Blank entries and entries starting with # are dropped, so "a, ,#b,c" gives [a, c].
			if (id.length() == 0 || id.startsWith("#")) continue;
			v.add(id);
		}
		return v;
	}

	/**
	 * A linear, case-insensitive search. A null s never matches, but every element must be
	 * non-null.
	 */
	static int indexOfIgnoreCase(Vector<String> v, String s) {
		for (int i = 0; i < v.size(); i++) {
			if (v.elementAt(i).equalsIgnoreCase(s)) return i;
		}
		return -1;
	}

	private static String getString(String key, String def) {
		String s = getProperty(key);
		return s == null ? def : s;
	}

	private static int getInt(String key, int def) {
		// Values are already trimmed, so decimals such as "1.5" or out-of-range numbers such as
		// "99999999999" fail to parse, are logged and give the default.
		return getNumber(key, def, Integer::valueOf);
	}

	private static long getLong(String key, long def) {
		return getNumber(key, def, Long::valueOf);
	}

	private static double getDouble(String key, double def) {
		return getNumber(key, def, Double::valueOf);
	}

	/**
	 * Only NumberFormatException is caught, and all three parsers used here throw it for bad text.
	 */
	private static <T> T getNumber(String key, T def, java.util.function.Function<String, T> parse) {
		String s = getProperty(key);
		if (s == null) return def;
		try {
			return parse.apply(s);
		} catch (NumberFormatException e) {
			raldabex.errorLog("Configuration - " + key + " is not a number [" + s + "]");
			return def;
		}
	}

	private static boolean getBoolean(String key, boolean def) {
		String s = getProperty(key);
		if (s == null) return def;
		// "1" and "0" must match exactly; the words are compared case-insensitively.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1")) return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off") || s.equals("0")) return false;
		// Anything else is logged and the caller's default is kept.
		raldabex.errorLog("Configuration - " + key + " is not true/false [" + s + "]");
		return def;
	}

	private static InetAddress getAddress(String key) {
		String s = getProperty(key);
		if (s == null) return null;
		try {
			// getByName accepts literal addresses or host names and may do a DNS lookup. If it
			// fails, the error is logged and null is returned.
			return InetAddress.getByName(s);
		} catch (Exception e) {
			raldabex.errorLog("Configuration - " + key + " bad address [" + s + "]");
			return null;
		}
	}

}
