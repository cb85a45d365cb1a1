package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Utility class for client authentication and authorization.
 * <p>All methods are static.
 * <p>The static "initialize" method is used to prepare all system resources.
 * access.ini file is the repository of user defined in the system
 */
class Access {
	/**
	 * All codes are negative so they never collide with the non-negative user index that checkKey
	 * returns for a known user whose key is expired or inactive.
	 */
	public static final int			DENY					= -1, AUTHENTICATE = -2, AUTHORIZED = -5, PUK = -3, PIN = -4;

	public static final String 		cookieExpirationDate = "Thu, 31-Dec-2039 23:59:59 GMT";

	public static String 			urlKey;

	/**
	 * Runs the login and logout event callbacks outside the Monitor lock.
	 */
	private static final Executor 	exec = Executors.newCachedThreadPool();	

	/**
	 * Guards the key tables and the parallel user vectors.
	 */
	private static Object			Monitor					= new Object();

	private static Properties 		ap = new Properties();
	private static long 			accessFileLastModified = 0;

	private static boolean			keysFileNotFound		= true;
	private static Properties 		accessKeys				= new Properties();
	private static HashSet<String>	accessMasterKeys		= new HashSet<String>();	//list of master keys

	private static Properties 		accessAuthenticationKeys= new Properties();

	private static Vector<Long>		trustedNetLow			= new Vector<Long>();
	private static Vector<Long> 	trustedNetHigh			= new Vector<Long>();

	private static long				keyTrustedNetValidityMillis;
	private static long				keyNotTrustedNetValidityMillis;
	private static long				keyInactivityMillis;
	private static int				keyInactivityMode;

	private static Vector<String> 	userID					= new Vector<String>();
	private static Vector<Boolean>	userAdmin				= new Vector<Boolean>();
	private static Vector<String>	userPIN					= new Vector<String>();
	private static Vector<String> 	userPUK					= new Vector<String>();
	private static Vector<Long>		userLastAccessMillis	= new Vector<Long>();
	private static Vector<Long>		userLastActivityMillis	= new Vector<Long>();
	private static Vector<Integer> 	userFailures			= new Vector<Integer>();
	private static Vector<InetAddress> userIP				= new Vector<InetAddress>();
	private static Vector<String>	userDirs				= new Vector<String>();

	private static HashSet<String>	administratorPaths		= new HashSet<String>();

	private static long     		lastAuthenticationFailureTimeMillis	= 0;


	private static String pinMask(String pin) {
		try {
			int len = pin.length();
			if (len <= 2) {
				return "*****";
			}
			else {
				// Example: "12345" is logged as "1***5". Two characters or fewer, or null, are
				// fully masked.
				return pin.charAt(0)+"***"+pin.charAt(len-1);
			}
		}
		catch (Exception e) {
			return "*****";
		}
	}


	/**
	 * Check if if the key is in list.
	 * Helper method for urlkey usage
	 *
	 * @param key The key now sent from client
	 * @param list A string with a list of comma separated values
	 * @return true if key is in the list
	 */
	static boolean keyCheck(String key, String list) {
		try {
			// Example: the list "abc, def" with key "def" gives true. A null list gives false.
			String sa[] = list.split(",");
			for (String s : sa) {
				if (s.trim().equals(key)) {
					return true;
				}
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * This method loads the access file from disk and prepares the
     * auxiliary objects used in the whole class to make the management more efficient. 
	 * Also initializes the trustedNetLow and trustedNetHigh arrays with the values read from configuration file. 
	 *   
	 * @return true if initialize is OK
	 */
	static boolean initialize() {
		//management of trustedNet name-set
		try {
			String sr[] = Configuration.trustedNet.split(",");
			for (int i = 0; i < sr.length; i++) {
				// Each comma-separated item is either one IPv4 address or an inclusive "low-high"
				// range.
				String sa[] = sr[i].trim().split("-");
				InetAddress low = InetAddress.getByName(sa[0].trim());
				long longlow = (((long)(low.getAddress()[0] & 0xFF)) << 24)
						+ (((long) (low.getAddress()[1] & 0xFF)) << 16)
						+ (((long) (low.getAddress()[2] & 0xFF)) << 8)
						+ (0xFF & low.getAddress()[3]);
				long longhigh;
				if (sa.length > 1) {
					InetAddress high = InetAddress.getByName(sa[1].trim());
					longhigh = (((long)(high.getAddress()[0] & 0xFF)) << 24)
							+ (((long) (high.getAddress()[1] & 0xFF)) << 16)
							+ (((long) (high.getAddress()[2] & 0xFF)) << 8)
							+ (0xFF & high.getAddress()[3]);
					if (longlow > longhigh) {
						raldabex.errorLog("RALDABEX error reading configuration file: trustedNet is incorrect ["+Configuration.trustedNet+"]");
						return false;
					}
				}
				else {
					// A single address becomes a range of one.
					longhigh = longlow;
				}
				trustedNetLow.add(longlow);
				trustedNetHigh.add(longhigh);
			}
		}
		catch (Exception e) {
			raldabex.errorLog("RALDABEX error reading configuration file: trustedNet parameter is missing or incorrect ["+Configuration.trustedNet+"]");
			return false;
		}

		//key management
		keyTrustedNetValidityMillis =
			Configuration.keyTrustedNetValidityMillis > 0 ? Configuration.keyTrustedNetValidityMillis : 86400000L;
		keyNotTrustedNetValidityMillis = 
			Configuration.keyNotTrustedNetValidityMillis > 0 ? Configuration.keyNotTrustedNetValidityMillis : 3600000L;
		keyInactivityMillis = Configuration.keyInactivityMillis;
		keyInactivityMode = Configuration.keyInactivityMode;

		//access file management
		if (accessFileCheckLoad(true) != 1) {
			raldabex.errorLog("RALDABEX error reading access.ini file");
			return false;
		}

		//urlkey management
		if (urlKey != null && urlKey.length() > 7) {
			reloadKeys();
		}

		//initialize administrators paths
		administratorPaths.add("bacnetutil");
		administratorPaths.add("knxutil");
		administratorPaths.add("manager");
		administratorPaths.add("manager_settings");
		administratorPaths.add("wiring");

		return true;
	}


	/**
	 * This method reloads the keys data from disk keys.data file. 
	 */
	static void reloadKeys() {
		synchronized (Monitor) {
			try {
				accessKeys.clear();
				accessMasterKeys.clear();

				// File.lastModified is 0 when the file is absent.
				if (new File("keys.data").lastModified() != 0) {
					keysFileNotFound = false;
					accessKeys.load(new FileInputStream(new File("keys.data")));
				}
				else {
					keysFileNotFound = true;
					raldabex.messageLog("RALDABEX keys.data file not found: authentication keys cleared");
				}
			} catch (Exception e) {
				raldabex.errorLog("RALDABEX error reading keys.data file");
				return;
			}

			// In this mode the master keys are merged into the live key set and remembered in
			// accessMasterKeys, so saveKeys can leave them out of keys.data.
			if (Configuration.haMode == -1 && Configuration.haClientSessionsFailover) {
				File f = new File("keys.master.data");
				try {
					if (f.canRead()) {
						Properties mk = new Properties();
						mk.load(new FileInputStream(f));
						accessKeys.putAll(mk);
						Enumeration<?> ke = mk.keys();
						while (ke.hasMoreElements()) {
							accessMasterKeys.add((String)ke.nextElement());
						}
					}
				} catch (Exception e) {
					raldabex.errorLog("RALDABEX error reading keys.master.data file");
					return;
				}
			}
		}
	}


	/**
     * Removes the authentication keys older than 3 minutes
     * and reloads the keys when the keys.data file disappears.
	 */
	static void housekeeping() {
		// 180000 ms is the 3-minute lifetime of authentication keys, the same limit used in the
		// checks below.
		long timeLimit = System.currentTimeMillis() - 180000L;

		Set<Map.Entry<Object,Object>> auth = accessAuthenticationKeys.entrySet();
		Iterator<Map.Entry<Object, Object>> itr = auth.iterator();
		while (itr.hasNext()) {
			Map.Entry<Object,Object> key = itr.next();  
			if (Long.parseLong((String)key.getValue()) < timeLimit) {
				itr.remove();
			}
		}

		// Reloads only when the file goes from present to missing. keysFileNotFound stops this
		// from repeating on every run.
		if (new File("keys.data").lastModified() == 0) {
			if (!keysFileNotFound) {
				reloadKeys();			//and check it
				SystemState.haFilesChangeNotify();
			}
		}
		else {
			keysFileNotFound = false;
		}
	}


	/**
	 * Save the key dataset into keys.data file and notify to ha gateway.
	 * @throws Exception
	 */
	private static void saveKeys() throws Exception {
		// Master keys are written out of keys.data so they are not saved together with local keys.
		if (!accessMasterKeys.isEmpty()) {
			Properties p = new Properties();
			Enumeration<?> ke = accessKeys.keys();
			while (ke.hasMoreElements()) {
				String key = (String)ke.nextElement();
				String value = accessKeys.getProperty(key);
				if (!accessMasterKeys.contains(key)) {
					p.setProperty(key, value);
				}
			}
			util.safePropertiesStore(p, "keys.data");
		}
		else {
			util.safePropertiesStore(accessKeys, "keys.data");
		}
		SystemState.haFilesChangeNotify();
	}


	/**
	 * Reloads the access file only if the last modified time from the previous load is changed (or forced).
	 * 
	 * @param forced
	 * @return success
	 */
	static int accessFileCheckLoad(boolean forced) {
		//check if access file is present and if is changed
		File accessFile = new File("access.ini");
		// Returns -1 when the file is missing or unreadable, 0 when it is unchanged, and 1 when it
		// was reloaded.
		long t = accessFile.lastModified();
		if (t == 0L) {
			return -1;
		}
		else if (forced || t != accessFileLastModified) {
			// The time is recorded before parsing, so a file with a format error is not retried
			// until it changes again or a forced load is made.
			accessFileLastModified = t;
		}
		else {
			return 0;
		}

		synchronized (Monitor) {
			//build the runtime authentication vector for PIN and PUK from accessFile
			try {
				//reset user data structures
				ap.clear();
				userID.clear();
				userAdmin.clear();
				userPIN.clear();
				userPUK.clear();
				userLastAccessMillis.clear();
				userLastActivityMillis.clear();
				userFailures.clear();
				userIP.clear();
				userDirs.clear();

				//load properties file
				ap.load(new FileInputStream(accessFile));

				//remove optional properties
				ap.remove("urlkey");
			} catch (Exception e) {
				urlKey = null;
				return -1;
			}

			//build user arrays
			try {
				// The user vectors are parallel: one index means one user in all of them, and that
				// index is what checkKey returns and what the key records resolve to through the
				// PIN hash.
				Enumeration<?> e = ap.propertyNames();
				while (e.hasMoreElements()) {
					String key = e.nextElement().toString(); 
					boolean isAdmin = key.startsWith("*");
					if (isAdmin) {
						userID.add(key.substring(1));
						userAdmin.add(true);
					}
					else {
						userID.add(key);
						userAdmin.add(false);
					}
					String sa[] = ap.getProperty(key,"").split(",");
					switch (sa.length) {
					case 1:
						// The "!!" prefix marks a PIN still in plain text. The user has no PUK yet
						// and must first log in with a PUK from a trusted network, which replaces
						// it with hashes.
						userPIN.add("!!"+sa[0].trim());
						userPUK.add(null);
						userLastAccessMillis.add(0L);
						// Activity starts at load time, so each reload restarts every user's
						// inactivity timer.
						userLastActivityMillis.add(System.currentTimeMillis());
						userFailures.add(0);
						userIP.add(null);
						userDirs.add(null);
						break;
					case 2:
						userPIN.add("!!"+sa[0].trim());
						userPUK.add(null);
						userLastAccessMillis.add(0L);
						userLastActivityMillis.add(System.currentTimeMillis());
						userFailures.add(0);
						userIP.add(null);
						userDirs.add(sa[1].trim());
						break;
					// Five fields are hashPin,hashPuk,lastAccess,failures,ip. The six-field form
					// inserts the space-separated directory list at index 2, and the writers below
					// keep this order.
					case 5:
						userPIN.add(sa[0].trim());
						userPUK.add(sa[1].trim());
						userLastAccessMillis.add(Long.parseLong(sa[2].trim()));
						userLastActivityMillis.add(System.currentTimeMillis());
						userFailures.add(Integer.parseInt(sa[3].trim()));
						userIP.add(InetAddress.getByName(sa[4].trim()));
						userDirs.add(null);
						break;
					case 6:
						userPIN.add(sa[0].trim());
						userPUK.add(sa[1].trim());
						userLastAccessMillis.add(Long.parseLong(sa[3].trim()));
						userLastActivityMillis.add(System.currentTimeMillis());
						userFailures.add(Integer.parseInt(sa[4].trim()));
						userIP.add(InetAddress.getByName(sa[5].trim()));
						userDirs.add(sa[2].trim());
						break;
					default:
						break;
					}
				}
				SystemState.haFilesChangeNotify();
			} catch (Exception e) {
				raldabex.errorLog("RALDABEX error reading access.ini file: format error");
				return -1;
			}
			return 1;
		}
	}


	/**
	 * This method is the primary method for authentication and authorization of client requests.
	 * The method checks the URL key for pin login page request.
	 * Then call checkKey on the PIN login page valid key.
	 *
	 * @see #checkKey
	 * @param querykey
	 * @param keycookie
	 * @param path
	 * @param addr
	 * @param secureServer
	 * @return the login Access information
	 */
	public static int checkPinPageRequest(String querykey, String keycookie, String path, InetAddress addr, boolean secureServer) {
		try {
			SystemState.locationClientSetIP(addr); //for save geolocation client requests

			// A loopback request with no URL key skips the check. Any supplied key, and every
			// remote request, must be at least 8 characters and appear in the urlKey list.
			if (querykey.length() > 0 || !addr.isLoopbackAddress()) {
				if (querykey.length() < 8) {
					raldabex.errorLog("SECURITY ALERT: CHECKPINPAGEREQ FAILED - REASON: TOO SHORT"+
							" - IP: "+addr.getHostAddress()+" URLKEY: "+querykey);
					return DENY;
				}
				if (urlKey == null) {
					raldabex.errorLog("SECURITY ALERT: CHECKPINPAGEREQ FAILED - REASON: URLKEY NOT CONFIGURED"+
							" - IP: "+addr.getHostAddress()+" URLKEY: "+querykey);
					return DENY;
				}
				if (!keyCheck(querykey, urlKey)) {
					raldabex.errorLog("SECURITY ALERT: CHECKPINPAGEREQ FAILED - REASON: NOT FOUND"+
							" - IP: "+addr.getHostAddress()+" URLKEY: "+querykey);
					return DENY;
				}
			}

			if (keycookie == null || keycookie.length() == 0) {
				return PUK;
			}
			synchronized (Monitor) {
				int r = checkKey(keycookie, false, path, addr, secureServer, 0);
				// An unknown or invalid cookie is turned into PUK, so the client is offered the
				// full login page instead of a refusal.
				return (r == DENY ? PUK : r);
			}
		} catch (Exception e) {
			raldabex.errorLog("SECURITY ALERT: CHECKPINPAGEREQ FAILED - REASON: GENERIC EXCEPTION - IP: "+addr.getHostAddress());
		}

		return DENY;				//fail all other cases
	}


	/**
	 * Creates a new authentication key and records its creation time.
	 * @return authentication key prefixed with "U"
	 */
	public static String prepareAuthentication() {
		// The stored value is the creation time. The key stays valid for 180000 ms (3 minutes),
		// and housekeeping drops older entries.
		String key = key();
		synchronized (Monitor) {
			accessAuthenticationKeys.setProperty(key, Long.toString(System.currentTimeMillis()));
		}
		return "U"+key;
	}


	/**
	 * Checks the key of a request for files.
	 * @param keycookie
	 * @param path
	 * @param addr
	 * @param secureServer
	 * @param activityType
	 * @return authorization information
	 */
	public static int checkFilesRequest(String keycookie, String path, InetAddress addr, boolean secureServer, int activityType) {
		synchronized (Monitor) {
			return checkKey(keycookie, false, path, addr, secureServer, activityType);
		}
	}


	/**
	 * Checks the authentication key of a request for files.
	 * @param keycookie
	 * @param addr
	 * @return AUTHORIZED if the authentication key is valid, otherwise DENY
	 */
	public static int checkFilesAuthenticationRequest(String keycookie, InetAddress addr) {
		try {
			String ts;
			synchronized (Monitor) {
				// Strips the "U" prefix added by prepareAuthentication.
				ts = accessAuthenticationKeys.getProperty(keycookie.substring(1));
			}
			if (ts == null) {
				raldabex.errorLog("SECURITY ALERT: CHECKFILESAUTH FAILED - REASON: NOT FOUND - IP: "+
						addr.getHostAddress()+" KEY: "+keycookie.substring(0,6)+"...");
				return DENY;
			}

			if (System.currentTimeMillis()-180000L <= Long.parseLong(ts)) {
				return AUTHORIZED;
			}
		}
		catch (Exception e) {
		}

		return DENY;
	}


	/**
	 * Checks if the key is present in the key list.
	 * 
	 * @param key
	 * @return true if the key is present
	 */
	public static boolean checkKeyPresence(String key) {
		try {
			//authentication keys are not allowed
			if (Character.isUpperCase(key.charAt(0))) {
				return false;
			}

			return accessKeys.containsKey(keyHash(key));
		}
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * Handles a logout request from the client.
	 * @param keycookie - the key sent by client that should be removed
	 * @param reset - if true don't allow a new login without PUK
	 * @param clientaddr - ip address of client
	 */
	public static void logoutRequest(String keycookie, boolean reset, InetAddress clientaddr) {
		try {
			String hKey = keyHash(keycookie);
			synchronized (Monitor) {
				String ts = accessKeys.getProperty(hKey);
				String sa[] = ts.split(",");
				final String a = clientaddr.getHostAddress();
				final String s = new String(keycookie);
				// The user is found through the PIN hash in the key record. An unknown key or user
				// throws and ends in the generic failure log.
				final String u = userID.elementAt(userPIN.indexOf(sa[0]));
				final boolean r = reset;
				// Reset deletes the key, so the next login needs the PUK. A plain logout only
				// zeroes the login time, so the key can later be reactivated with the PIN alone.
				if (reset) {
					removeKey(keycookie);
					raldabex.messageLog("SECURITY ALERT: USER RESET - IP: "+clientaddr.getHostAddress()+
							" USER: "+u);
				}
				else {
					if (sa.length == 5) {
						accessKeys.setProperty(hKey,sa[0]+",0,"+sa[2]+","+sa[3]+","+sa[4]);
					}
					else {
						accessKeys.setProperty(hKey,sa[0]+",0,"+sa[2]+","+sa[3]);
					}
					saveKeys();
					raldabex.messageLog("SECURITY ALERT: USER LOGOUT - IP: "+clientaddr.getHostAddress()+
							" USER: "+u);
				}

				// Login and logout callbacks run on the pool with copied values, so they never
				// hold Monitor.
				Runnable task = new Runnable() {
					@Override  
					public void run() {
						try {
							userCode.logoutEvent(a,s,u,r);
						}
						catch (Exception e) {
							;
						}
						events.eventsExec("LOGOUT"+u, 0, 0, null, s);
					}
				};
				exec.execute(task);
			}
		}
		catch (Exception e) {
			raldabex.errorLog("SECURITY ALERT: USER LOGOUT FAILED - REASON: GENERIC EXCEPTION - IP: "+clientaddr.getHostAddress());
		}
	}


	/**
	 * Handles a request of PIN/PUK authentication from the client.
	 * @param puk - if null, the authentication is done with the PIN only
	 * @param pin
	 * @param keycookie
	 * @param clientaddr
	 * @param secureServer
	 * @return the new key valid for client or null if not authorized
	 */
	//synchronized to eliminate parallel operations about the same ip address for brute force attach prevention
	public static synchronized String checkAuthenticationRequest(String puk, String pin, String keycookie, InetAddress clientaddr, boolean secureServer) {
		try {
			long clientTrustedIp = checkTrustedIP(clientaddr);

			if (puk == null) {
				synchronized (Monitor) {
					int mode = checkKey(keycookie, true, null, clientaddr, secureServer, 0);

					String hPin = hash(pin);
					int pinIndex = userPIN.indexOf(hPin);

					if (pinIndex == -1) {
						//new user with not yet hashed PIN from trusted network
						if (userPIN.indexOf("!!"+pin) >= 0 && clientTrustedIp == 0) {
							//return the same value as the key cookie check fails (for puk request)
							return "puk";
						}
						raldabex.errorLog("SECURITY ALERT: CHECKAUTHREQ FAILED - REASON: PIN NOT FOUND"+
								" - IP: "+clientaddr.getHostAddress()+" PIN: "+pinMask(pin));
						return "puk";
					}

					//confirm or re-start the same session (all authorized key login)
					if (mode != AUTHORIZED && pinIndex != mode) {
						return "puk";
					}

					//update login access time to extend key
					return updateUserLogin(keycookie, pinIndex, clientaddr);
				}
			}

			// Within 30 s of any failure from any client, each PUK attempt waits a random 1 to 2
			// s.
			if (lastAuthenticationFailureTimeMillis > System.currentTimeMillis()-30000L) {
				Thread.sleep(1000+(long)(Math.random()*1000));
			}

			synchronized (Monitor) {
				// Keys starting with uppercase come from prepareAuthentication, after its "U"
				// prefix. They are checked only for age, because they have no record in
				// accessKeys.
				if (Character.isUpperCase(keycookie.charAt(0))) {
					int mode = checkAuthenticationKey(keycookie.substring(1));
					if (mode == DENY) {
						lastAuthenticationFailureTimeMillis = System.currentTimeMillis();
						return null;
					}
				}
				else {
					int mode = checkKey(keycookie, true, null, clientaddr, secureServer, 0);
					if (mode == DENY) {
						lastAuthenticationFailureTimeMillis = System.currentTimeMillis();
						return null;
					}
				}

				String hPin = hash(pin);
				int pinIndex = userPIN.indexOf(hPin);
				if (pinIndex == -1) {
					//check new user with not yet hashed PIN
					pinIndex = userPIN.indexOf("!!"+pin);
					if (pinIndex >= 0) {
						// A first login needs a 14-character PUK and a trusted client address. The
						// PUK given here becomes the user's stored PUK.
						if (puk.length() == 14 && clientTrustedIp == 0) {
							String hPuk = hash(puk);
							return updateUserKeys(keycookie, pinIndex, hPin, hPuk, clientaddr);
						}
						else {
							raldabex.errorLog("SECURITY ALERT: CHECKAUTHREQ FAILED - REASON: NEW USER AUTH ERROR"+
									" - IP: "+clientaddr.getHostAddress()+" PIN: "+pinMask(pin));
							lastAuthenticationFailureTimeMillis = System.currentTimeMillis();
							return null;
						}
					}
					raldabex.errorLog("SECURITY ALERT: CHECKAUTHREQ FAILED - REASON: PIN NOT FOUND"+
							" - IP: "+clientaddr.getHostAddress()+" PIN: "+pinMask(pin));
					lastAuthenticationFailureTimeMillis = System.currentTimeMillis();
					return null;
				}

				String hPuk = hash(puk);
				if (hPuk.equals(userPUK.elementAt(pinIndex))) {
					return updateUserLogin(keycookie, pinIndex, clientaddr);
				}
				else {
					raldabex.errorLog("SECURITY ALERT: CHECKAUTHREQ FAILED - REASON: PIN/PUK AUTH FAILED"+
							" - IP: "+clientaddr.getHostAddress()+" HPIN: "+hPin.substring(0,6)+"...");
					updateUserFailures(pinIndex, clientaddr);
					lastAuthenticationFailureTimeMillis = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Creates the structure with user data for the system manager.
	 * The returned structure contains:
	 * - dirs: all directory accessible by the system
	 * - users: all configured users with pointer list to directory index
	 * If key is not null, it must belong to an administrator.
	 * 
	 * @param key admin key
	 * @return user data structure
	 */
	public static String getUsers(String key) {
		if (key != null) {
			synchronized (Monitor) {
				try {
					// A non-null key must map to a user with the admin flag. An unknown key, or a
					// disabled user whose "#" PIN is not found, gives "null".
					int pinRequestIndex = userPIN.indexOf(accessKeys.getProperty(keyHash(key)).split(",")[0]);
					if (!userAdmin.elementAt(pinRequestIndex)) {
						return "null";
					}
				} catch (Exception e) {
					return "null";
				}
			}
		}

		//dirs array
		StringBuffer dirs = new StringBuffer("\"dirs\":[");
		Vector<String> fset = new Vector<String>();
		indexFileSearch(null, fset);
		if (fset.size() > 0) {
			Collections.sort(fset);
			for (Iterator<String> e = fset.iterator(); e.hasNext();) {
				dirs.append('\"');
				dirs.append(e.next());
				dirs.append("\",");
			}
			// The trailing comma is removed. With no directories found, the method returns null.
			dirs.deleteCharAt(dirs.length()-1);
			dirs.append(']');

			//users sorted vector
			Vector<Integer> sort = new Vector<Integer>();
			for (int i = 0; i < userID.size(); i++) {
				boolean added = false;
				int j = 0;
				String value = userID.get(i);
				while (!added) {
					if (j >= sort.size() || !(value.compareTo(userID.get(sort.get(j))) > 0)) {
						sort.add(j, i);
						added = true;
					}
					j++;
				}
			}

			//users structure generation
			StringBuffer users = new StringBuffer("\"users\":{");
			synchronized (Monitor) {
				for (int j = 0; j < sort.size(); j++) {
					int i = (int) sort.elementAt(j);
					// Users still holding a plain-text PIN are not listed. Every listed user
					// therefore has an IP from the five- or six-field form.
					if (!userPIN.elementAt(i).startsWith("!!")) {
						boolean disabled = (userPIN.elementAt(i).charAt(0) == '#');
						users.append('\"');
						users.append(userID.elementAt(i));
						users.append("\":[");
						users.append(userAdmin.elementAt(i)?"1,":"0,");
						users.append(disabled?"1,":"0,");
						String udirs = userDirs.elementAt(i);						
						if (udirs != null) {
							String[] su = udirs.split(" ");
							users.append("[");
							for (int k = 0; k < su.length; k++) {
								// Directories are sent as indexes into the sorted dirs array.
								// Names not found are dropped, and if none remain the value is
								// null.
								int idx = fset.indexOf(su[k]);
								if (idx >= 0) {
									users.append(idx);
									users.append(',');
								}
							}
							if (users.charAt(users.length()-1) == '[') {
								users.deleteCharAt(users.length()-1);
								users.append("null,");
							}
							else {
								users.deleteCharAt(users.length()-1);
								users.append("],");
							}
						}
						else {
							users.append("null,");
						}
						users.append('\"');
						users.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(userLastAccessMillis.elementAt(i))));
						users.append("\",");
						users.append(userFailures.elementAt(i));
						users.append(',');
						users.append('\"');
						users.append(userIP.elementAt(i).getHostAddress());
						users.append("\"],");
					}
				}
			}
			if (users.charAt(users.length()-1) == ',') {
				users.deleteCharAt(users.length()-1);
			}
			users.append("}");

			//result generation
			StringBuffer sb = new StringBuffer("{");
			sb.append(dirs);
			sb.append(",\r\n");
			sb.append(users);
			sb.append('}');
			return sb.toString();
		}
		return null;
	}


	/**
	 * This method checks if the key belongs to an administrator user.
	 * @see Access#checkAdminUser
	 * @param key
	 * @return true if the key is of administrator
	 */
	public static boolean checkAdmin(String key) {
		try {
			synchronized (Monitor) {
				int pinRequestIndex = userPIN.indexOf(accessKeys.getProperty(keyHash(key)).split(",")[0]);
				return userAdmin.elementAt(pinRequestIndex);
			}
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * This method checks if the user is administrator.
	 * @see Access#checkAdmin
	 * @param id
	 * @return true if the user is administrator
	 */
	public static boolean checkAdminUser(String id) {
		try {
			synchronized (Monitor) {
				return userAdmin.elementAt(userID.indexOf(id));
			}
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Retrieves the project name of the key received as parameter.
	 * 
	 * @param key
	 * @return the project name
	 */
	public static String getProjectName(String key) {
		try {
			synchronized (Monitor) {
				// The fifth field is the path recorded by checkKey. Records without one give null.
				return accessKeys.getProperty(keyHash(key)).split(",")[4];
			}
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Retrieves the user id of the key received as parameter.
	 * @param key
	 * @return the user id
	 */
	public static String getUserId(String key) {
		try {
			synchronized (Monitor) {
				int pinRequestIndex = userPIN.indexOf(accessKeys.getProperty(keyHash(key)).split(",")[0]);
				return userID.elementAt(pinRequestIndex);
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Retrieves the SHA1 of the PIN of the user owning the key.
	 * @param key
	 * @return the PIN hash as stored in access.ini
	 */
	static String getUserPinSHA1(String key) {
		try {
			synchronized (Monitor) {
				int i = userPIN.indexOf(accessKeys.getProperty(keyHash(key)).split(",")[0]);
				return userPIN.elementAt(i);
			}
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Adds new user to access.ini file.
	 * 
	 * @param id user login id
	 * @param admin enable or not the admin role
	 * @param pin the pin inserted by administrator
	 * @param puk the puk inserted by administrator
	 * @param enabled is the user enabled
	 * @param pages the allowed access directory list or null for all
	 * @return the result for client: ack/error/dupname/duppin
	 */
	public static String newUser(String id, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		// The id must be 4 to 16 alphanumeric characters, the PIN exactly 5 digits and the PUK
		// exactly 14 digits.
		if (!id.matches("[0-9a-zA-Z]{4,16}") || !pin.matches("[0-9]{5,5}") || !puk.matches("[0-9]{14,14}")) {
			return "error";
		}
		if (userID.indexOf(id) >= 0) {
			return "dupname";
		}
		if (userPIN.indexOf(hash(pin)) >= 0) {
			return "duppin";
		}
		// A PIN already used by a disabled user also counts as a duplicate.
		if (userPIN.indexOf("#"+hash(pin)) >= 0) {
			return "duppin";
		}
		try {
			boolean pdef = false;

			StringBuffer sb = new StringBuffer();
			if (!enabled) {
				sb.append('#');
			}
			sb.append(hash(pin));
			sb.append(',');
			sb.append(hash(puk));
			if (pages != null) {
				for (int i = 0; i < pages.length; i++) {
					if (pages[i].length() > 0) {
						if (pdef) {
							sb.append(' ');
						}
						else {
							pdef = true;
							sb.append(',');
						}
						sb.append(pages[i]);
					}
				}
			}
			sb.append(",0,0,0.0.0.0");

			synchronized (Monitor) {
				// Both spellings are removed so a change of admin flag leaves only one entry.
				ap.remove(id);
				ap.remove("*"+id);
				ap.setProperty((admin?"*":"")+id, sb.toString());

				util.safePropertiesStore(ap, "access.ini");
			}
			return ((accessFileCheckLoad(true) == -1) ? "error" : "ack");
		} catch (Exception e) {
		}
		return "error";
	}


	/**
	 * Updates a user in access.ini file.
	 * 
	 * @param id user login id
	 * @param admin enable or not the admin role
	 * @param pin the pin inserted by administrator or empty string
	 * @param puk the puk inserted by administrator or empty string
	 * @param enabled is the user enabled
	 * @param pages the allowed access directory list or null for all
	 * @return the result for client: ack/error/duppin
	 */
	public static String updateUser(String id, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		// Empty PIN and PUK keep the current hashes. If either one is given, both must be valid.
		final boolean pinChange = pin.length() > 0 || puk.length() > 0;
		int uidx, upinx;

		uidx = userID.indexOf(id);
		if (pinChange && (!pin.matches("[0-9]{5,5}") || !puk.matches("[0-9]{14,14}"))) {
			return "error";
		}
		if (uidx < 0) {
			return "error";
		}
		if (pinChange) {
			upinx = userPIN.indexOf(hash(pin));
			// Reusing the user's own PIN is allowed.
			if (upinx >= 0 && upinx != uidx) {
				return "duppin";
			}
			upinx = userPIN.indexOf("#"+hash(pin));
			if (upinx >= 0 && upinx != uidx) {
				return "duppin";
			}
		}

		try {
			boolean pdef = false;

			StringBuffer sb = new StringBuffer();
			if (!enabled) {
				sb.append('#');
			}
			if (pinChange) {
				sb.append(hash(pin));
				sb.append(',');
				sb.append(hash(puk));
			}
			else {
				String hpin = userPIN.elementAt(uidx);
				// The "#" is re-applied above from the enabled flag, so it is stripped here.
				if (hpin.charAt(0) == '#') hpin = hpin.substring(1);
				sb.append(hpin);
				sb.append(',');
				sb.append(userPUK.elementAt(uidx));
			}

			if (pages != null) {
				for (int i = 0; i < pages.length; i++) {
					if (pages[i].length() > 0) {
						if (pdef) {
							sb.append(' ');
						}
						else {
							pdef = true;
							sb.append(',');
						}
						sb.append(pages[i]);
					}
				}
			}
			sb.append(',');
			sb.append(userLastAccessMillis.elementAt(uidx));
			sb.append(',');
			sb.append(userFailures.elementAt(uidx));
			sb.append(',');
			sb.append(userIP.elementAt(uidx).getHostAddress());

			synchronized (Monitor) {
				ap.remove(id);
				ap.remove("*"+id);
				ap.setProperty((admin?"*":"")+id, sb.toString());

				util.safePropertiesStore(ap, "access.ini");
			}
			return ((accessFileCheckLoad(true) == -1) ? "error" : "ack");
		} catch (Exception e) {
		}
		return "error";
	}


   	/**
     * Delete a user in access.ini file.
 	 * 
	 * @param id user login id
	 * @return the result for client: ack/error
 	 */
	public static String deleteUser(String id) {
		try {
			synchronized (Monitor) {
				ap.remove(id);
				ap.remove("*"+id);
				util.safePropertiesStore(ap, "access.ini");
			}
			return ((accessFileCheckLoad(true) == -1) ? "error" : "ack");
		} catch (Exception e) {
		}
		return "error";
	}


	/**
     * Modify PUK of the user in access.ini file.
	 * 
	 * @param id user login id
	 * @return the result for client: ack/error
	 */
	public static String modifyUserPuk(String id, String oldPuk, String newPuk) {
		try {
			synchronized (Monitor) {
				int uidx = userID.indexOf(id);
				// An unknown id gives index -1, and elementAt throws, which returns "error".
				if (newPuk.length() != 14 || !userPUK.elementAt(uidx).equals(hash(oldPuk))) {
					return "error";
				}
				String hpuk = hash(newPuk);
				userPUK.set(uidx, hpuk);

				String k = userAdmin.elementAt(uidx) ? ("*"+id) : id;
				// Only field 1, the PUK hash, is replaced. All other fields of the entry keep
				// their values.
				String s[] = ap.getProperty(k).split(",");
				s[1] = hpuk;
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < s.length; i++) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append(s[i]);
				}
				ap.setProperty(k, sb.toString());

				util.safePropertiesStore(ap, "access.ini");
				return ((accessFileCheckLoad(true) == -1) ? "error" : "ack");
			}
		} catch (Exception e) {
		}
		return "error";
	}


	/**
	 * Searches the directories containing an index.hsm file in www directory and subdirectories,
	 * in raldabex.jar and in the plugins www directories.
	 * @see #getUsers(String)
	 * @param dir
	 * @param s
	 */
	private static void indexFileSearch(File dir, Vector<String> s) {
		try {
			File f;
			if (dir == null) {
				//search index files in www directory (www for extract-installation and jar for jar-installation)
				f = new File("www");

				//embedded
				JarFile j = new JarFile(new File("raldabex.jar"), false, JarFile.OPEN_READ);
				Enumeration<JarEntry> entries = j.entries();
				while (entries.hasMoreElements()) {
					String entry = entries.nextElement().getName();
					if (entry.endsWith("/index.hsm")) {
						// "www/" is 4 characters and "/index.hsm" is 10, so "www/foo/index.hsm"
						// gives "foo".
						s.add(entry.substring(4, entry.length()-10));
					}
				}
				j.close();

				//plugins
				Vector<File> plugindirs = RaldabexFile.getPluginsWwwDirs();
				for (int i = 0; plugindirs != null && i < plugindirs.size(); i++) {
					File pf =  plugindirs.elementAt(i);
					String p = pf.getPath();
					String[] pa = p.split("/");
					// A plugin directory counts when its parent is named "www". Its last path
					// segment is the name.
					if (pa[pa.length-2].equals("www")) {
						s.add(pa[pa.length-1]);
					}
				}
			}
			else {
				f = dir;
			}

			if (f.isDirectory()) {
				File[] fa = f.listFiles();
				for (int i = 0; i < fa.length; i++) {
					indexFileSearch(fa[i],s);
				}
			}
			else if (f.isFile()) {
				final String name = f.getName();
				if (name.equalsIgnoreCase("index.hsm")) {
					// Drops the leading "www/", so "www/foo" gives "foo". Duplicates found in the
					// jar are skipped.
					String item = f.getParent().substring(4);
					if (!s.contains(item)) s.add(item);
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Makes the SHA hash of a String.
	 * 
	 * @param message
	 * @return hash of message
	 */
	private static String hash(String message) {
		StringBuffer sb = new StringBuffer();

		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			byte[] digest = md.digest(message.getBytes());
			for (int i = 0; i < digest.length; i++) {
				// Bytes are written in hex without zero padding, so a 20-byte digest gives 20 to
				// 40 characters. Stored PIN and PUK hashes in access.ini were made the same way
				// and must keep matching this output.
				sb.append(Integer.toHexString(digest[i] & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Makes a random key.
	 * 
	 * @return random hex key sent to client as cookie
	 */
	private static String key() {
		StringBuffer sb = new StringBuffer();
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[64];

		random.nextBytes(bytes);
		// Same unpadded lowercase hex as hash(): 64 random bytes give 64 to 128 characters.
		// Because the output is always lowercase, a session key never starts with an uppercase
		// letter. The rest of the class relies on that to tell session keys from "U"
		// authentication keys.
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Integer.toHexString(bytes[i] & 0xFF));
		}
		return sb.toString();
	}


	/**
	 * Makes the SHA hash of a key.
	 * 
	 * @param key
	 * @return hash of key saved in the dataset
	 */
	private static String keyHash(String key) {
		// Derives the stored form of a session key: characters go round-robin into 8 buckets and
		// each bucket is hashed, so "abcdefghij" yields buckets "ai", "bj", "c", ... "h". Every
		// keys.data entry depends on this exact scheme, so any change orphans all stored keys.
		StringBuffer sbo = new StringBuffer();
		StringBuffer sba[] = new StringBuffer[8];
		for (int i = 0; i < sba.length; i++) {
			sba[i] = new StringBuffer();
		}

		try {
			for (int i = 0; i < key.length(); i++) {
				sba[i%8].append(key.charAt(i));
			}
			MessageDigest md = MessageDigest.getInstance("SHA");
			for (int i = 0; i < 8; i++) {
				byte[] digest = md.digest(sba[i].toString().getBytes());
				for (int j = 0; j < digest.length; j++) {
					sbo.append(Integer.toHexString(digest[j] & 0xFF));
				}
			}
			return sbo.toString();
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * This method is the secondary method for authentication and authorization of client requests.
	 * The method checks the list of keys and if the key is present, maps the key and returns
	 * the user number in the list.
	 * 
	 * @param key
	 * @param checksCount
	 * @param path
	 * @param addr
	 * @param secureServer
	 * @param activityType
	 * @return user mapping
	 */
	private static int checkKey(String key, boolean checksCount, String path, InetAddress addr, boolean secureServer, int activityType) {
		try {
			//don't allow authentication keys for access pages
			if (Character.isUpperCase(key.charAt(0))) {
				return DENY;
			}

			final String hKey = keyHash(key); 
			final String ts = accessKeys.getProperty(hKey);
			if (ts == null) {
				raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: NOT FOUND"+
						" - IP: "+addr.getHostAddress()+" KEY: "+key.substring(0,6)+"..."+" PATH: "+path);
				return DENY;
			}

			// Record layout is "hashedPin,loginMillis,trustedFlag,failures[,path]". Field 1 is 0
			// after a logout, and field 4 is present only once a path has been recorded.
			String sa[] = ts.split(",");
			long t = Long.parseLong(sa[1]);
			int f = Integer.parseInt(sa[3]);
			int trusted = (checkTrustedIP(addr) == 0 ? 1 : 0); 

			// The counter is raised on every PIN/PUK check and reset only when a successful login
			// issues a new key. A key therefore survives three counted checks, and the fourth use
			// removes it.
			if (f > 2) {
				removeKey(key);
				raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: TOO MANY RETRIES"+
						" - IP: "+addr.getHostAddress()+" KEY: "+key.substring(0,6)+"...");
				return DENY;
			}

			//incrementing key failures counter
			if (checksCount) {
				f++;
				if (sa.length == 5) {
					accessKeys.setProperty(hKey, sa[0]+","+sa[1]+","+trusted+","+Integer.toString(f)+","+sa[4]);
				}
				else {
					accessKeys.setProperty(hKey, sa[0]+","+sa[1]+","+trusted+","+Integer.toString(f));
				}
				saveKeys();
			}

			// Keys store the PIN hash without the "#" prefix, so a disabled user is found only by
			// the second lookup. In both cases the client is sent back to authenticate.
			int pinIndex = userPIN.indexOf(sa[0]);
			if (pinIndex == -1) {
				pinIndex = userPIN.indexOf("#"+sa[0]);
				if (pinIndex == -1) {
					removeKey(key);
					raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: NO PIN FOUND"+
							" - IP: "+addr.getHostAddress()+" KEY: "+key.substring(0,6)+"...");
					return AUTHENTICATE;
				}
				raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: PIN IS DISABLED"+
						" - IP: "+addr.getHostAddress()+" KEY: "+key.substring(0,6)+"...");
				return AUTHENTICATE;
			}

			// The trusted flag is taken from the current address, not the one stored in the key.
			// With the defaults, a trusted network or trusted user gets 24 hours and anyone else
			// gets 1 hour.
			long kv = ((trusted == 1 || isTrustedUserId(userID.elementAt(pinIndex))) ?
					keyTrustedNetValidityMillis : keyNotTrustedNetValidityMillis);
			// Example: with kv = 3600000 and a login 10 minutes ago, the key is valid. When a key
			// has t = 0 after logout, is older than kv, or is inactive, the user index is returned
			// so callers can allow a PIN-only re-login.
			if (t > 0 && ((System.currentTimeMillis() - kv) < t)) {
				if (activityType > 0 && isInactive(pinIndex, activityType)) {
					return pinIndex;
				}

				if (path == null) {
					String udirs = userDirs.elementAt(pinIndex);
					// A four-field record has no path yet, so a restricted user is not checked
					// against its directories here.
					if (udirs == null || sa.length != 5) {
						return AUTHORIZED;
					}
					else {
						String[] su = udirs.split(" ");
						for (int i = 0; i < su.length; i++) {
							if (su[i].equals(sa[4])) {
								return AUTHORIZED;
							}
						}
						raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: ACCESS PATH MISMATCH" +
								" - IP: "+addr.getHostAddress()+" KEY: "+key.substring(0,6)+"...");
						return DENY;
					}
				}
				else {
					//remove '/' chars
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < path.length(); i++) {
						char ch = path.charAt(i);
						if (ch != '/') sb.append(ch);
					}
					final String tpath = sb.toString();
					String udirs = userDirs.elementAt(pinIndex);
					if (udirs == null) {
						// Unrestricted users may open any path except the administrator pages,
						// which need the admin flag. A restricted user gets only the listed
						// directories, whatever its admin flag.
						if (!userAdmin.elementAt(pinIndex) && administratorPaths.contains(tpath)) {
							raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: UNAUTHORIZED REQUEST OF ADMINISTRATION PAGES"+
									" - IP: "+addr.getHostAddress()+" KEY: "+key.substring(0,6)+"...");
							return DENY;
						}
						else {
							// The path is stored as the fifth field. updateUserLogin carries it to
							// the next key, and the PIN-only check at path == null tests it
							// against the user's directories.
							accessKeys.setProperty(hKey, sa[0]+","+sa[1]+","+trusted+","+Integer.toString(f)+","+tpath);
							saveKeys();
							return AUTHORIZED;
						}
					}
					else {
						String[] su = udirs.split(" ");
						for (int i = 0; i < su.length; i++) {
							if (su[i].equals(tpath)) {
								accessKeys.setProperty(hKey, sa[0]+","+sa[1]+","+trusted+","+Integer.toString(f)+","+tpath);
								saveKeys();
								return AUTHORIZED;
							}
						}
						raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: ACCESS PATH MISMATCH"+
								" - IP: "+addr.getHostAddress()+" KEY: "+key.substring(0,6)+"...");
						return DENY;
					}
				}
			}
			else {
				return pinIndex;
			}
		} catch (Exception e) {
			raldabex.errorLog("SECURITY ALERT: CHECKKEY FAILED - REASON: GENERIC EXCEPTION - IP: "+
					addr.getHostAddress()+" KEY: "+key.substring(0,6)+"...");
		}
		return DENY;
	}


	/**
	 * This method checks the inactivity of for user and its key. 
	 */
	private static boolean isInactive(int pinIndex, int activityType) {
		if (keyInactivityMode != 0) {
			long t = System.currentTimeMillis();
			if ((t - userLastActivityMillis.elementAt(pinIndex)) > keyInactivityMillis) {
				return true;
			}
			// Any request type can find the user inactive, but only types at or above the mode
			// extend activity. With mode 2, type-1 requests are checked but never refresh the
			// timer.
			if (activityType >= keyInactivityMode) {
				userLastActivityMillis.setElementAt(t, pinIndex);
			}
			return false;
		}
		else {
			return false;
		}
	}


	/**
	 * This method removes a key from key list.
	 */
	private static void removeKey(String key) {
		try {
			accessKeys.remove(keyHash(key));
			saveKeys();
			SystemState.uiClear(key);
		} catch (Exception e) {
		}	
	}


	/**
	 * Checks if the key is a valid authentication key; an expired key is removed from accessAuthenticationKeys.
	 * 
	 * @param key
	 * @return login Access mode
	 */
	private static int checkAuthenticationKey(String key) {
		try {
			final String ts = accessAuthenticationKeys.getProperty(key);
			if (ts == null) {
				return DENY;
			}

			// Valid for 3 minutes after creation. Expired keys are removed here as well as in
			// housekeeping.
			if (System.currentTimeMillis()-180000L <= Long.parseLong(ts)) {
				return PUK;
			}
			accessAuthenticationKeys.remove(key);
		}
		catch (Exception e) {
		}

		return DENY;
	}


	/**
	 * Checks if the key is an authentication key.
	 * 
	 * @param key
	 * @return true if the key is an authentication key
	 */
	static boolean isAuthenticationKey(String key) {
		try {
			if (key == null || key.charAt(0) != 'U') {
				return false;
			}
			if (key != null && accessAuthenticationKeys.containsKey(key.substring(1))) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}


	/**
	 * Checks if client source IP is trusted.
	 * 
	 * @param clientaddr
	 * @return true if the IP is trusted
	 */
	public static boolean isTrustedIP(InetAddress clientaddr) {
		if (checkTrustedIP(clientaddr) == 0) {
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * Checks if client source IP is present in trusted IP set.
	 * 
	 * @param clientaddr
	 * @return 0 if the client is in the set or the client ip.
	 */
	protected static long checkTrustedIP(InetAddress clientaddr) {
		// A loopback address counts as trusted only when trustedNetLocal is set.
		if (clientaddr.isLoopbackAddress() && Configuration.trustedNetLocal) {
			return 0L;
		}
		long clientip = (((long)(clientaddr.getAddress()[0] & 0xFF)) << 24)
				+ (((long)(clientaddr.getAddress()[1] & 0xFF)) << 16)
				+ (((long)(clientaddr.getAddress()[2] & 0xFF)) << 8)
				+ (clientaddr.getAddress()[3] & 0xFF);
		// Returns 0 when the address lies in any inclusive range, otherwise its numeric form.
		// Callers test for 0.
		for (int i = 0; i < trustedNetLow.size(); i++) {
			if (clientip >= trustedNetLow.elementAt(i) && clientip <= trustedNetHigh.elementAt(i)) {
				return 0;
			}
		}
		return clientip;
	}


	/**
	 * Checks if user id is present in trusted user set.
	 * 
	 * @param userId
	 * @return true if the user is in the set.
	 */
	public static boolean isTrustedUserId(String userId) {
		return Configuration.trustedUsers.contains(userId);
	}
	

	/**
	 * Makes new key and sets it into the keys file.
	 * Dropping old key if present.
	 * Return the new key string.
	 *  
	 * @param oldkey
	 * @param pinIndex
	 * @param hPin
	 * @param hPuk
	 * @param clientaddr
	 * @return the new key
	 */
	private static String updateUserKeys(String oldkey, int pinIndex, String hPin, String hPuk, InetAddress clientaddr)
	throws Exception {
		String path = null;
		String key;
		synchronized (Monitor) {
			try {
				// When the old key is a "U" authentication key, it has no entry in accessKeys. The
				// lookup then throws, that is ignored, and no path is carried over.
				String holdkey = keyHash(oldkey);
				String ts = accessKeys.getProperty(holdkey);

				//save program path if present
				String sa[] = ts.split(",");
				if (sa.length == 5) {
					path = sa[4];
				}
				accessKeys.remove(holdkey);
				saveKeys();
			} catch (Exception e) {
			}

			long millis = System.currentTimeMillis();
			key = key();
			final String hkey = keyHash(key);
			// This is the first login of a plain-text PIN user. The "!!" PIN is replaced by its
			// hash and the PUK is set, and access.ini is rewritten below in the hashed form.
			userPIN.setElementAt(hPin, pinIndex);
			userPUK.setElementAt(hPuk, pinIndex);
			userLastAccessMillis.setElementAt(millis, pinIndex);
			userFailures.setElementAt(0, pinIndex);
			userIP.setElementAt(clientaddr, pinIndex);

			raldabex.messageLog("SECURITY ALERT: USER LOGIN - IP: "+clientaddr.getHostAddress()+
					" USER: "+userID.elementAt(pinIndex)+" KEY: "+key.substring(0,6)+"..."+
					" OKEY: "+oldkey.substring(0,6)+"...");

			if (path == null) {
				accessKeys.setProperty(hkey, hPin+","+Long.toString(millis)+(checkTrustedIP(clientaddr) == 0 ? ",1,0" : ",0,0"));
			}
			else {
				accessKeys.setProperty(hkey, hPin+","+Long.toString(millis)+(checkTrustedIP(clientaddr) == 0 ? ",1,0," : ",0,0,")+path);
			}
			saveKeys();

			String k = userAdmin.elementAt(pinIndex) ? ("*"+userID.elementAt(pinIndex)) : userID.elementAt(pinIndex); 
			if (userDirs.elementAt(pinIndex) == null) {
				ap.setProperty(k, hPin+","+hPuk+","+Long.toString(millis)+",0,"+clientaddr.getHostAddress());
			}
			else {
				ap.setProperty(k,
						hPin+","+hPuk+","+userDirs.elementAt(pinIndex)+","+Long.toString(millis)+",0,"+
						clientaddr.getHostAddress());
			}

			util.safePropertiesStore(ap, "access.ini");
			// Takes the modification time of our own write, so the next accessFileCheckLoad does
			// not reload the file and reset the in-memory user state.
			accessFileLastModified = new File("access.ini").lastModified();

			final String a = clientaddr.getHostAddress();
			final String s = new String(key);
			final String u = userID.elementAt(pinIndex);
			Runnable task = new Runnable() {
				@Override  
				public void run() {
					try {
						userCode.loginEvent(a,s,u);
					}
					catch (Exception e) {
						;
					}
					events.eventsExec("LOGIN"+u, 0, 0, null, s);
				}
			};
			exec.execute(task);

			return key;
		}
	}


	/**
	 * Updates the failures counter for user failed requests of user identification parameters.
	 * 
	 * @param pinIndex
	 * @param clientaddr
	 */
	private static void updateUserFailures(int pinIndex, InetAddress clientaddr)
	throws Exception {
		synchronized (Monitor) {
			long millis = System.currentTimeMillis();
			int failures = userFailures.elementAt(pinIndex) + 1;
			userLastAccessMillis.setElementAt(millis, pinIndex);
			userFailures.setElementAt(failures, pinIndex);
			userIP.setElementAt(clientaddr, pinIndex);

			String k = userAdmin.elementAt(pinIndex) ? ("*"+userID.elementAt(pinIndex)) : userID.elementAt(pinIndex);
			if (userDirs.elementAt(pinIndex) == null) {
				// Written in the same five- or six-field order that accessFileCheckLoad parses.
				ap.setProperty(k,
						userPIN.elementAt(pinIndex) +","+userPUK.elementAt(pinIndex)+","+Long.toString(millis)+","+
						Integer.toString(failures)+","+clientaddr.getHostAddress());
			}
			else {
				ap.setProperty(k,
						userPIN.elementAt(pinIndex) +","+userPUK.elementAt(pinIndex)+","+userDirs.elementAt(pinIndex)+
						","+Long.toString(millis)+","+Integer.toString(failures)+","+clientaddr.getHostAddress());
			}

			util.safePropertiesStore(ap, "access.ini");
			accessFileLastModified = new File("access.ini").lastModified();
		}
	}


	/**
	 * Makes new key and sets it into the keys file.
	 * Dropping old key if present.
	 * Updating access time and counter for valid authentication.
	 * Return the new key string.
	 *  
	 * @param oldkey
	 * @param pinIndex
	 * @param clientaddr
	 * @return the new key
	 */
	private static String updateUserLogin(String oldkey, int pinIndex, InetAddress clientaddr) 
	throws Exception {
		String path = null;
		String key;
		synchronized (Monitor) {
			try {
				String holdkey = keyHash(oldkey);
				String ts = accessKeys.getProperty(holdkey);

				//save program path if present
				String sa[] = ts.split(",");
				if (sa.length == 5) {
					path = sa[4];
				}
				accessKeys.remove(holdkey);
				saveKeys();
			} catch (Exception e) {
			}

			long millis = System.currentTimeMillis();
			key = key();
			final String hkey = keyHash(key);
			String hpin = userPIN.elementAt(pinIndex);

			if (path == null) {
				// The new key starts with zero failures and the current trusted flag, and keeps
				// any recorded path.
				accessKeys.setProperty(hkey, hpin+","+Long.toString(millis)+(checkTrustedIP(clientaddr) == 0 ? ",1,0" : ",0,0"));
			}
			else {
				accessKeys.setProperty(hkey, hpin+","+Long.toString(millis)+(checkTrustedIP(clientaddr) == 0 ? ",1,0," : ",0,0,")+path);
			}
			saveKeys();

			userLastAccessMillis.setElementAt(millis, pinIndex);
			userLastActivityMillis.setElementAt(millis, pinIndex);
			userFailures.setElementAt(0, pinIndex);
			userIP.setElementAt(clientaddr, pinIndex);

			raldabex.messageLog("SECURITY ALERT: USER LOGIN - IP: "+clientaddr.getHostAddress()+
					" USER: "+userID.elementAt(pinIndex)+" KEY: "+key.substring(0,6)+"..."+
					" OKEY: "+oldkey.substring(0,6)+"...");

			String k = userAdmin.elementAt(pinIndex) ? ("*"+userID.elementAt(pinIndex)) : userID.elementAt(pinIndex); 
			if (userDirs.elementAt(pinIndex) == null) {
				ap.setProperty(k,
						hpin+","+userPUK.elementAt(pinIndex)+","+Long.toString(millis)+",0,"+
						clientaddr.getHostAddress());
			}
			else {
				ap.setProperty(k,
						hpin+","+userPUK.elementAt(pinIndex)+","+userDirs.elementAt(pinIndex)+","+Long.toString(millis)+",0,"+
						clientaddr.getHostAddress());
			}

			util.safePropertiesStore(ap, "access.ini");
			accessFileLastModified = new File("access.ini").lastModified();

			final String a = clientaddr.getHostAddress();
			final String s = new String(key);
			final String u = userID.elementAt(pinIndex);
			Runnable task = new Runnable() {
				@Override  
				public void run() {
					try {
						userCode.loginEvent(a,s,u);
					}
					catch (Exception e) {
						;
					}
					events.eventsExec("LOGIN"+u, 0, 0, null, s);
				}
			};
			exec.execute(task);

			return key;
		}
	}

}
