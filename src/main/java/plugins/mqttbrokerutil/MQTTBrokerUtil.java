/*
 * Manages the client list of an MQTT broker I/O server through a web UI. StartupEvent records the
 * first I/O server of type mqttbroker. If there is none, the UI is locked and initialized stays
 * false, so every prefixed command returns null. IOEvent unlocks the UI when that server comes
 * online and rebuilds the client list on client-state events. User commands and submits share one
 * dispatcher that views, adds, saves and deletes clients in the driver, carrying the edited
 * client's id in a per-session UI field, while guiCommit writes all clients to mqttbroker.ini. The
 * dispatcher answers "!" to stay, "!page:name" to switch page, or "!error".
 */
package plugins.mqttbrokerutil;

import com.raldabex.Configuration;
import com.raldabex.userBase;

import drivers.mqttbroker.Driver;
import drivers.mqttbroker.MQTTClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;

public class MQTTBrokerUtil extends userBase {
	
	private static final String VERSION = "MQTT Broker Util 1.0";
	
	//
	// Constants
	//
	
	final static String PREFIX = "__raldabex__mqttbrokerutil.";
	
	/**
	 * Severity codes for log, whose switch writes only the error, verbose and message levels.
	 */
	final static int LOG_ERROR = 0;
	final static int LOG_VERBOSE = 1;
	final static int LOG_WARNING = 2;
	final static int LOG_MESSAGE = 3;
	final static int LOG_EVENT = 4;

	//
	// Private Variables
	//
	
	private static boolean initialized = false;
	/**
	 * When true, caught throwables also print their stack trace to standard error.
	 */
	static boolean debug = false;
	/**
	 * The broker server's id plus a dot; IOEvent matches incoming ids against it and strips it.
	 */
	private static String ioServerPrefix;
	
	//
	// RALDABEX Events
	//
	
	public static void StartupEvent() {
		try {
			// Reset first, so a startup that fails or finds no broker leaves commands rejected.
			initialized = false;
			
			// Only the first server whose type matches mqttbroker (ignoring case) is used.
			for (String serverID: Configuration.ioServers) {
				if ("mqttbroker".equalsIgnoreCase(Configuration.ioServersGetTypeByName(serverID))) {
					ioServerPrefix = serverID + ".";
					break;
				}
			}
			
			if (ioServerPrefix == null) {
				log(LOG_VERBOSE, "No MQTTBROKER I/O Server - quitting");
				userBase.uiSet(PREFIX + "scope!", "mqttbrokerutil", "lock", "nobroker");
				return;
			}
			
			// The UI stays locked as "loading" until IOEvent sees an "online" connection value.
			userBase.uiSet(PREFIX + "scope!", "mqttbrokerutil", "lock", "loading");
			
			log(LOG_MESSAGE,"application started");			
			uiSet("version", "value", VERSION);

			initialized = true;

			log(LOG_MESSAGE,"initialization complete");
		}
		catch(Throwable e) {
			log(LOG_ERROR, "initialization error - " + getStackTrace(e));
			if (debug) e.printStackTrace();
		}
	}

	public static void IOEvent(String id, String value) {
		// Events from other servers are ignored, and so are all events if no broker was found.
		// After stripping, id is for example "connection" or "<client>.connected".
		if (ioServerPrefix == null || !id.startsWith(ioServerPrefix)) return;
		id = id.substring(ioServerPrefix.length());
		if ("connection".equals(id)) {
			// Any value other than "online" relocks the UI as loading. Going online clears the
			// lock, shows the discovery flag, opens the menu page and rebuilds the list.
			final boolean online = "online".equals(value);
			userBase.uiSet(PREFIX + "scope!", "mqttbrokerutil", "lock", online ? "" : "loading");
			if (online) {
				uiSet("client.discovery", "value", String.valueOf(Driver.INSTANCE.getAcceptUnknown()));
				userBase.uiSet(PREFIX + "scope!", "mqttbrokerutil", "page", "menu");
				guiUpdateClientsList();
			}
		}
		else if (id.endsWith(".connected") || id.contains(".topic.") || id.endsWith(".lastseen")) {
			guiUpdateClientsList();
		}
	}

	
	// Ritorna:
	//		! -> continua
	//		!page:nome_pagina
	//		!error

	public static String userCommand(String sessionID, String username, String cmd, String value) {
		return userCommandOrSubmit(sessionID, username, cmd, value, null);
	}
	
	public static String userSubmit(String sessionID, String username, String cmd, HashMap<String,String> fields) {
		return userCommandOrSubmit(sessionID, username, cmd, null, fields);
	}

	/**
	 * Commands pass value with fields null, and submits pass fields with value null.
	 */
	public static String userCommandOrSubmit(String sessionID, String username, String cmd, String value, HashMap<String,String> fields) {
		try {
			// Commands for other plugins, and any command before initialization finishes, get
			// null.
			if (!cmd.startsWith(PREFIX)) return null;
			if (!initialized) return null;
			// A value ending in "/close" returns "!" at once, without dispatching.
			if (value != null && value.endsWith("/close")) return "!";
			cmd = cmd.substring(PREFIX.length());
			
			log(LOG_VERBOSE, "processing command '" + cmd + " = " + value +"'" );

			if(cmd.equals("commit")) { // Apply
				return guiCommit();
			} else if (cmd.startsWith("client.")) {
				// Subcommands after "client." are matched by suffix in this order: discovery,
				// list, add, save, delete. Anything unmatched falls through to the "Unknown
				// command" error.
				if (cmd.endsWith("discovery")) {
					// parseBoolean gives false for anything but "true" in any case, including
					// null.
					Driver.INSTANCE.setAcceptUnknown(Boolean.parseBoolean(value));
					return "!";
				} else if (cmd.endsWith("list")) {
					// editing a client
					final String clientId = value.replace("&#44;", ",");
					
					// This session field is how save (as oldId) and delete later know which client
					// is being edited.
					uiSet("client.id", "value", clientId, sessionID);

					// If the id is not in the driver's map, client is null, and the resulting
					// exception makes the command return "!error".
					final MQTTClient client = Driver.INSTANCE.getClientsInfo().get(clientId);
					// Credentials are shown only when both are set; otherwise both fields are
					// cleared.
					if (client.getUsername() != null && client.getPassword() != null) {
						uiSet("client.user", "value", client.getUsername(), sessionID);
						uiSet("client.pass", "value", client.getPassword(), sessionID);
					} else {
						uiSet("client.user", "value", "", sessionID);
						uiSet("client.pass", "value", "", sessionID);
					}
					
					// Resets the delete button from a possible earlier Confirm state.
					uiSet("client.delete", "text", "Delete", sessionID);
					uiSet("client.delete", "param", "", sessionID);
					uiSet("client.delete", "visible", "true", sessionID);
					
					return "!page:client.edit";
				} else if (cmd.endsWith("add")) {
					
					// With client.id cleared, save reads "" as the old id.
					uiSet("client.id", "value", "", sessionID);
					uiSet("client.user", "value", "", sessionID);
					uiSet("client.pass", "value", "", sessionID);

					// do not list client detail link in 'add client' mode
					uiSet("client.tools.link", "visible", "false", sessionID);
					uiSet("client.delete", "visible", "false", sessionID);
					
					return "!page:client.edit";
				} else if (cmd.endsWith("save")) {

					// check clientID collision (new vs. old)
					String newId = getSubmitField(fields, "client.id", true);
					if (newId.isEmpty()) {
						uiSet("client.id", "error", "true", sessionID);
						return "!error";
					} else {
						newId = newId.replace("&#44;", ",");
						// The id stored when the edit page opened, or "" when adding.
						String oldId = uiGet("client.id", "value", sessionID);

						// do not check if the clientID has not been edited
						if (!oldId.toLowerCase().equals(newId.toLowerCase())) {
							if (Driver.INSTANCE.containsEqualId(newId)) {
								// The exception fills the warning page with close parameter
								// "close". The catch below returns "!page:warning", and the
								// warning.close command later returns "!page:close".
								throw new WarningException("ID already used", "close", sessionID);
							}
						}
						
						// get remaining fields
						String user;
						String pass;
						// getSubmitField throws when the field is absent, because HashMap.get
						// gives null and trim then fails; the field is then marked in error.
						try {
							user = getSubmitField(fields, "client.user", true);
						} catch (Exception e) {
							uiSet("client.user", "error", "true", sessionID);
							return "!error";
						}
						
						try {
							pass =  getSubmitField(fields, "client.pass", true);
						} catch (Exception e) {
							uiSet("client.pass", "error", "true", sessionID);
							return "!error";
						}
						
						// save the client
						final MQTTClient client = new MQTTClient();
						// Credentials are set only if at least one was given, so a blank pair
						// stores a client with neither.
						if (!user.isEmpty() || !pass.isEmpty()) {
							user = user.replace("&#44;", ",");
							client.setUsername(user);
							pass = pass.replace("&#44;", ",");
							client.setPassword(pass);
						}
						Driver.INSTANCE.updateClient(oldId, newId, client);
						guiUpdateClientsList();
						
						return "!page:close";
					}
				} else if (cmd.endsWith("delete")) {
					// Delete takes two steps: the first press turns the button into Confirm with
					// param "confirm", and the second press sends that value and removes the
					// client in client.id.
					if ("confirm".equals(value)) {
						final String clientId = uiGet("client.id", "value", sessionID);
						Driver.INSTANCE.removeClient(clientId);
						guiUpdateClientsList();

						return "!page:close";
					}
					uiSet("client.delete", "text", "Confirm", sessionID);
					uiSet("client.delete", "param", "confirm", sessionID);
					return "!";
				}
			} else if (cmd.endsWith("warning.close")) {
				// Opens the page named by the close parameter that WarningException set, for
				// example "!page:close".
				return "!page:" + value;
			}

			// Reaching here is logged by the catch below, and the command returns "!error".
			throw new Exception("Unknown command");

		} catch (WarningException e) {
			return "!page:warning";
		} catch(Throwable e) {
			log(LOG_ERROR, "error processing command '" + cmd + " = " + value + "' - " + getStackTrace(e));
			if (debug) e.printStackTrace();
			return "!error";
		}
	}

	private static String guiCommit() throws Exception {
		// Holds the driver's monitor while the client map is read and the file is written.
		synchronized(Driver.INSTANCE) {
			// no MQTTBROKER I/O server -> return ERROR
			if (ioServerPrefix == null) return "!error";
			
			// Open output file
			BufferedWriter mqttBrokerBW = null;
			File mqttBrokerFile = null;
			try {
				// All lines go to a temporary file, which is renamed to mqttbroker.ini only after
				// it is fully written and closed.
				mqttBrokerBW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("mqttbroker.ini.tmp"), Charset.forName("UTF-8")));
				
				final HashMap<String, MQTTClient> clients = Driver.INSTANCE.getClientsInfo();
				for (String clientId : clients.keySet()) {
					final MQTTClient client = clients.get(clientId);
					
					// clientID is always written
					String encClientId = clientId.replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=").replace(",", "\\,");
					// With both credentials set, client "dev1" with user "u" and password "p"
					// gives the line "dev1:username=u,password=p". If both are empty the line is
					// just "dev1:", and with no credentials it is "dev1".
					if (client.getUsername() != null && client.getPassword() != null) {
						mqttBrokerBW.write(encClientId + ":");
						
						// A comma is written only when both username and password appear.
						boolean separator = false;
						if (!client.getUsername().equals("")) {
							final String user =  client.getUsername().replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=").replace(",", "\\,");
							mqttBrokerBW.write("username=" + user);
							separator = true;
						}
						if (!client.getPassword().equals("")) {
							if (separator) {
								mqttBrokerBW.write(",");
								separator = false;
							}
							final String pass =  client.getPassword().replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=").replace(",", "\\,");
							mqttBrokerBW.write("password=" + pass);
							separator = true;
						}
						
					} else {
						mqttBrokerBW.write(encClientId);
					}
					mqttBrokerBW.newLine();
				}
				// flush and close before the file is moved into place
				mqttBrokerBW.close();
				mqttBrokerFile = new File("mqttbroker.ini.tmp");

				// Rename temporary file to final
				if (!mqttBrokerFile.renameTo(new File("mqttbroker.ini"))) throw new Exception("cannot rename mqttbroker.ini.tmp");
				mqttBrokerFile.setWritable(true, false);
				// The UI stays locked until IOEvent next sees the server online.
				userBase.uiSet(PREFIX + "scope!", "mqttbrokerutil", "lock", "loading");

				return "!page:close";

			} catch (Exception e) {
				// Every failure, rename included, becomes one exception, which userCommandOrSubmit
				// logs before returning "!error".
				throw new Exception("exception while writing to mqttbroker.ini - " + e.getLocalizedMessage());
			} finally {
				try {
					// A second close after success has no effect. If the writer was never opened,
					// it is null and the exception is ignored.
					mqttBrokerBW.close();
				} catch (Exception ignore) {}
			}
		}
	}

	/**
	 * Trims, then removes whitespace runs (noSpace) or collapses them to one space, then escapes
	 * commas. For example, " my id, x " with noSpace gives "myid&#44;x".
	 */
	private static String getSubmitField(HashMap<String,String> fields, String field, boolean noSpace) {
		return fields.get(PREFIX+field).trim().replaceAll("\\s+", noSpace ? "" : " ").replace(",", "&#44;");
	}

	public static void uiSet(String field, String att, String val) {
		uiSet(field, att, val, null);
	}

	public static void uiSet(String field, String att, String val, String sessionID) {
		// A null session targets the plugin's "scope!" key instead of one session, and every field
		// name gets the plugin prefix.
		userBase.uiSet(sessionID == null ? (PREFIX+"scope!") : sessionID, PREFIX+field, att, val);
	}

	public static String uiGet(String field, String att) {
		return uiGet(field, att, null);
	}

	public static String uiGet(String field, String att, String sessionID) {
		String ret = userBase.uiGet(sessionID == null ? (PREFIX+"scope!") : sessionID, PREFIX+field, att);
		// Missing attributes come back as "", so callers can call string methods on the result.
		if (ret == null) ret = "";
		return ret;
	}

	private static void guiUpdateClientsList() {
		final HashMap<String, MQTTClient> clients = Driver.INSTANCE.getClientsInfo();

		StringBuilder labels = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (String clientId : clients.keySet()) {
			// Each label is "id|connected|lastseen". Commas in the id become &#44;, and a pipe is
			// replaced with an entity so it cannot split the label's | fields.
			labels.append(',').append(clientId.replace(",", "&#44;").replace("|", "&#10072"));
			values.append(',').append(clientId.replace(",", "&#44;"));
			
			final String flag = Driver.INSTANCE.isConnected(clientId) ? "yes" : "no";
			long timestamp = Driver.INSTANCE.getLastSeenTimestamp(clientId);
			// A zero timestamp is shown as "---".
			String tmsp = timestamp != 0 ? "" + timestamp : "---";
			labels.append("|").append(flag).append("|").append(tmsp);
		}
		
		// Every entry starts with a comma, which substring(1) drops, so clients a and b give
		// "a,b". An empty map gives "".
		uiSet("client.list", "values", labels.length() > 0 ? values.substring(1) : "");
		uiSet("client.list", "labels", labels.length() > 0 ? labels.substring(1) : "");
	}

	/**
	 * Returns the message, a newline and tab, then the full trace printed into the same writer.
	 */
	private static String getStackTrace(Throwable e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		sw.append(e.getLocalizedMessage());
		sw.append("\n\t");
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Verbose messages are written only when Configuration.verboseLog is set.
	 */
	static void log(int err, String msg) {
		switch(err) {
		case LOG_ERROR:
			errorLog("[MQTTBROKER] Error | " + msg);
			break;
		case LOG_VERBOSE:
			if (Configuration.verboseLog) messageLog("[MQTTBROKER] Verbose | " + msg);
			break;
		case LOG_MESSAGE:
			messageLog("[MQTTBROKER] Message | " + msg);
			break;
		}
	}
}
