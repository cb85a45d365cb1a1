/*
 * Relays UI commands under a fixed prefix to one BACnet driver, chosen from the configured IO
 * servers. IOStartupEvent runs once per IO server. The first call for a BACnet-type server stores
 * its name in the static selectedServerName, fills a server selector with the BACnet servers that
 * have a driver instance, and disables the selector when fewer than two exist. userCommand and
 * userSubmit drop commands outside the prefix, strip the prefix, and pass the rest to the selected
 * driver. A browse submit first switches the stored server.
 */
package plugins.bacnetutil;

import com.raldabex.BACnet;
import com.raldabex.Configuration;
import com.raldabex.userBase;

import java.util.HashMap;

public class BACnetUtil extends userBase {

	// uiSet constants
	private static final String PREFIX = "__raldabex__bacnet";
	
	// logging
	private static final int LOG_ERROR = 0;
	private static final int LOG_VERBOSE = 1;
	private static final int LOG_WARNING = 2;
	private static final int LOG_MESSAGE = 3;
	
	// selected BACnet server name
	private static String selectedServerName = null;
	
	public static void IOStartupEvent(int i) {
		
		// Comma-joined names of the BACnet servers that have a driver, so servers a and b give
		// "a,b". bc counts them and firstBacnet keeps the first one as the default selection.
		String bacnetServers = "";
		int bc = 0;
		String firstBacnet = null;
		
		try {
			// get the IO server name of this driver
			String sn = Configuration.ioServersGetName(i);

			// Check this driver
			String servertype = Configuration.ioServersGetTypeByName(sn).toLowerCase();
			if (servertype == null) {
				return;
			}
			// The type was lowercased above, so any letter case of "bacnet" passes.
			if (!servertype.equals("bacnet")) {
				return;
			}
			
			// if this is the first BACnet driver, then handling it
			if (selectedServerName == null) {
				selectedServerName = sn;
				
				// Scans every configured IO server, not only the one that raised this event, so
				// the selector lists all of them at once.
				for (String instance : Configuration.ioServersName) {
					String server_type = Configuration.ioServersGetTypeByName(instance);
					if ((server_type != null) && (server_type.equalsIgnoreCase("bacnet"))) {
						BACnet bacnet = BACnet.getInstance(instance);
						if (bacnet != null) {
							if (bc == 0) {
								firstBacnet = new String(instance);
								bacnetServers = firstBacnet;
							} else {
								bacnetServers = bacnetServers + "," + instance; 
							}
							bc++;
						}
					}
				}
				
				if (bc > 0) {
					uiSet(PREFIX + ".browse.server.id", "values", bacnetServers);
					uiSet(PREFIX + ".browse.server.id", "labels", bacnetServers);
					uiSet(PREFIX + ".browse.server.id", "value", firstBacnet);
				}
				// With zero or one server there is nothing to choose, so the selector is disabled.
				if (bc < 2) {
					uiSet(PREFIX + ".browse.server.id", "enabled", "false");
				}
				
				return;
			}
		} catch (Throwable t) {
			log(LOG_ERROR, "error in IOStartupEvent(" + i + ")");
		}
	}

	
	/**
	 * Strips the prefix plus one separator character, so PREFIX + ".browse" becomes "browse", then
	 * relays it with the value. Any exception gives "!error", and commands outside the prefix give
	 * null.
	 */
	public static String userCommand(String sessionid, String userId, String command, String value) {
		
		try {
		// return if not in our namespace
			if (!command.startsWith(PREFIX)) {
				return null;
			}
	
			// relay to the driver
			return BACnet.getInstance(selectedServerName).utilCommands(command.substring(PREFIX.length() + 1), value, null);
		} catch (Exception e) {
			log(LOG_ERROR, "error processing command: " + command + " = " + value);
		}
		return "!error";
	}


	/**
	 * Works like userCommand but passes the submitted field map instead of a value. A command
	 * ending in "browse" first takes the server from the map's server field, so the relay reaches
	 * the newly chosen driver.
	 */
	public static String userSubmit(String sessionid, String userid, String command, HashMap<String, String> list) {
		try {
			// return if not in our namespace
			if (!command.startsWith(PREFIX)) {
				return null;
			}
			
			if (command.endsWith("browse")) {
				selectedServerName = list.get(PREFIX + ".browse.server.id");
			}
			
			// relay to the driver
			return BACnet.getInstance(selectedServerName).utilCommands(command.substring(PREFIX.length() + 1), null, list);
		} catch (Exception e) {
			log(LOG_ERROR, "error processing submit command: " + command);
		}
		return "!error";
	}

	
	/**
	 * Prefixes the message with a level tag. Verbose lines appear only when verbose logging is
	 * configured, and unknown levels write nothing.
	 */
	private static void log(int level, String message) {
		switch (level) {
			case LOG_ERROR:
				errorLog("[BACNET UTIL] Error | " + message);
				break;
			case LOG_VERBOSE:
				if (Configuration.verboseLog) {
					messageLog("[BACNET UTIL]  Verbose | " + message);
				}
				break;
			case LOG_WARNING:
				messageLog("[BACNET UTIL] Warning | " + message);
				break;
			case LOG_MESSAGE:
				messageLog("[BACNET UTIL] Message | " + message);
				break;
		}
	}
}
