/*
 * Runs a configuration user interface for the gateways and devices of a shared LoRaWAN driver
 * singleton, and saves them to lorawan.ini. StartupEvent binds the plugin to the first I/O server
 * of type lorawan and sets the initialized flag. IOEvent takes driver events under that server's
 * prefix and refreshes lists or fields. userCommand and userSubmit both go through
 * userCommandOrSubmit, which dispatches on the command name, edits Driver.INSTANCE's gateway and
 * device maps and returns a "!"-prefixed result string. All UI access goes through uiSet/uiGet,
 * which prefix ids and fall back to one shared scope, and the two ListWrapper constants build the
 * list rows.
 */
package plugins.lorawanutil;

import com.raldabex.Configuration;
import com.raldabex.userBase;

import drivers.lorawan.Device;
import drivers.lorawan.Driver;
import drivers.lorawan.Entity;
import drivers.lorawan.Gateway;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class LoRaWanUtil extends userBase {
	
	/**
	 * Locks the shared scope with "loading" first; IOEvent clears the lock once the connection
	 * reports "online". If no lorawan server exists, initialized stays false, so
	 * userCommandOrSubmit returns null for every command.
	 */
	public static void StartupEvent() {
		try {
			initialized = false;

			userBase.uiSet(PREFIX + "scope!", "lorawanutil", "lock", "loading");
			
			// use the first I/O server of type LORAWAN
			for (String io : Configuration.ioServers) {
				// The type match ignores case, so "LORAWAN" and "lorawan" both count, and the
				// break keeps only the first match.
				if ("lorawan".equalsIgnoreCase(Configuration.ioServersGetTypeByName(io))) {
					ioServerPrefix = io + ".";
					break;
				}
			}
			
			if (ioServerPrefix == null) {
				log(LOG_VERBOSE, "No LORAWAN I/O Server - quitting");
				return;
			}

			log(LOG_MESSAGE, "application started");

			uiSet("version", "value", VERSION);

			initialized = true;

			log(LOG_MESSAGE, "initialization complete");
		} catch (Throwable e) {
			log(LOG_ERROR, "initialization error - " + getStackTrace(e));
			if (debug) e.printStackTrace();
		}
	}
		
	/**
	 * Events arrive as "<server>.<rest>". Any id outside ioServerPrefix is ignored, and the prefix
	 * is stripped before matching. For example, with prefix "lw1.", "lw1.gw.g1.lastseen" becomes
	 * "gw.g1.lastseen" and refreshes the gateway list.
	 */
	public static void IOEvent(String id, String value) {
		try {
			if (ioServerPrefix == null || !id.startsWith(ioServerPrefix)) return;
			
			id = id.substring(ioServerPrefix.length());
			
			if ("connection".equals(id)) {
				// Only the exact value "online" counts as connected; any other value puts the
				// loading lock back.
				boolean online = "online".equals(value);
				userBase.uiSet(PREFIX + "scope!", "lorawanutil", "lock", online ? "" : "loading");
				if (online) {
					// On connect, copies the driver's discovery flags into the checkboxes and
					// sends the shared scope to the menu page before rebuilding both lists.
					uiSet("gw.discovery", "value", "" + Driver.INSTANCE.discoveryGws);
					uiSet("dev.discovery", "value", "" + Driver.INSTANCE.discoveryDevs);
					userBase.uiSet(PREFIX + "scope!", "lorawanutil", "page", "menu");
					guiUpdateGatewaysList();
					guiUpdateDevicesList();
				}
			} else if ("error.iolimit".equals(id)) {
				// "0" means no I/O limit error; any other value shows the limit warning and
				// changes the loading text.
				if ("0".equals(value)) {
					uiSet("loading.msg", "text", "Loading...");
					uiSet("gw.iolimitwarn", "visible", "false");
				} else {
					uiSet("loading.msg", "text", "I/O license limit exceeded");
					uiSet("gw.iolimitwarn", "visible", "true");
				}
			} else if (id.startsWith("gw.")) {
				if (id.endsWith(".lastseen")) guiUpdateGatewaysList();
			} else if (id.startsWith("dev.")) {
				// Lastseen and warning changes alter the list labels, so they rebuild the whole
				// device list. Counters, queue size, tx errors and frame JSON go straight to the
				// control named by the stripped id, under the "_value" attribute.
				if (id.endsWith(".lastseen") || id.contains(".warning.")) {
					guiUpdateDevicesList();
				} else if (id.contains(".fcnt.") || id.endsWith(".queue.size") || id.endsWith(".error.tx") || id.endsWith(".frame.json")) {
					uiSet(id, "_value", value);
				}
			}
		} catch (Throwable e) {
			log(LOG_ERROR, "error on event '" + id + " = " + value + "' - " + getStackTrace(e));
			if (debug) e.printStackTrace();
		}
	}

	/**
	 * Plain command with no form fields; fields is passed as null.
	 */
	public static String userCommand(String session, String userId, String cmd, String param) {
		return userCommandOrSubmit(session, userId, cmd, param, null);
	}

	/**
	 * Form submit with no command parameter; param is passed as null.
	 */
	public static String userSubmit(String session, String userId, String cmd, HashMap<String, String> fields) {
		return userCommandOrSubmit(session, userId, cmd, null, fields);
	}

	/**
	 * Returns null for commands without PREFIX or before initialization, and otherwise a result
	 * string: "!", "!error" or "!page:<name>". Branches test cmd with startsWith/endsWith in
	 * order, so the first match wins. A gw. or dev. command that matches no sub-branch falls
	 * through to the "Unknown command" throw, and from there to "!error".
	 */
	public static String userCommandOrSubmit(String session, String userId, String cmd, String param, HashMap<String, String> fields) {
		try {
			if (!cmd.startsWith(PREFIX)) return null;

			if (!initialized) return null;
			
			// Any parameter ending in "/close" is answered with "!" before the command name is
			// even stripped.
			if (param != null && param.endsWith("/close")) return "!";
			
			cmd = cmd.substring(PREFIX.length());
			
			log(LOG_VERBOSE, "processing command '" + cmd + " = " + param + "'");

			if (cmd.equals("commit")) {
				// write the configured gateways and devices to lorawan.ini
				synchronized (Driver.INSTANCE) {
					if (ioServerPrefix == null) return "!error";
					
					BufferedWriter bw = null;
					try {
						bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("lorawan.ini.tmp"), Charset.forName("UTF-8")));
						
						for (Gateway gw : Driver.INSTANCE.gateways.values()) {
							if (!gw.discovered) {
								bw.write(ioServerPrefix + "gw." + gw.id + ": ");
								if (gw.mac != null) {
									bw.write("mac=" + gw.mac);
									bw.write(", ");
								}
								if (gw.ip != null) bw.write("ip=" + gw.ip);
								bw.newLine();
							}
						}
						
						// An empty line separates the gateway section from the device section.
						bw.newLine();
						
						for (Device dev : Driver.INSTANCE.devices.values()) {
							if (!dev.discovered) {
								bw.write(ioServerPrefix + "dev." + dev.id + ": ");
								bw.write("addr=" + dev.addr);
								bw.write(", deviceClass=" + dev.deviceClass);
								bw.write(", nwkSKey=" + dev.getNwkSKeyHexString());
								bw.write(", appSKey=" + dev.getAppSKeyHexString());
								bw.write(", downlinkAttempts=" + dev.downlinkAttempts);
								bw.write(", downlinkPort=" + dev.downlinkPort);
								bw.write(", fCntCheck=" + dev.fCntCheck);
								bw.write(", fCntAutoResetThreshold=" + dev.fCntAutoResetThreshold);
								bw.write(", micCheck=" + dev.micCheck);
								bw.write(", maxFCntGap=" + dev.fCntMaxGap);
								bw.write(", cayenne=" + dev.cayenne);
								bw.newLine();
							}
						}
						
						bw.close();
						
						File f = new File("lorawan.ini.tmp");
						File ini = new File("lorawan.ini");
						// The file is written to lorawan.ini.tmp first and then renamed. If the
						// rename fails, the old lorawan.ini is deleted and the rename is tried
						// once more before giving up with an IOException.
						if (!f.renameTo(ini)) {
							ini.delete();
							if (!f.renameTo(ini)) throw new IOException("unable to rename lorawan.ini.tmp to lorawan.ini");
						}
						ini.setWritable(true, true);	// owner only: the file holds the devices' session keys
						
						// After a successful commit the shared scope is locked again, and it stays
						// locked until the next "connection" = "online" event.
						userBase.uiSet(PREFIX + "scope!", "lorawanutil", "lock", "loading");
					} finally {
						try {
							// Runs even after the close above. The empty catch also absorbs the
							// NullPointerException raised when opening the file failed and bw is
							// still null.
							bw.close();
						} catch (Exception e) {}
					}
				}
				return "!page:close";
					
			} else if (cmd.startsWith("gw.")) {
				// parseBoolean gives true only for "true" (any case); every other parameter, null
				// included, turns discovery off.
				if (cmd.endsWith("discovery")) {
					Driver.INSTANCE.discoveryGws = Boolean.parseBoolean(param);
					return "!";
				}
				if (cmd.endsWith("list")) {
					// param is a gateway id taken from the list values built by guiUpdateList.
					// Unlike the other fields, the free I/O license count is written to the shared
					// scope.
					Gateway g = Driver.INSTANCE.gateways.get(param);
					uiSet("gw.id", "value", g.id, session);
					uiSet("gw.ip", "value", g.ip == null ? "" : g.ip, session);
					uiSet("gw.mac", "value", g.mac == null ? "" : g.mac, session);
					uiSet("gw.iolimit", "text", "" + Driver.INSTANCE.ioLimitsAvailable());
					uiSet("gw.delete", "text", "Delete", session);
					// Clearing the delete button's param makes the first click ask for
					// confirmation (see the delete branch).
					uiSet("gw.delete", "param", "", session);
					uiSet("gw.delete", "visible", "true", session);
					return "!page:gw.edit";
				}
				if (cmd.endsWith("add")) {
					// A new gateway needs at least one free I/O license slot, or the warning page
					// is shown.
					int ioLimit = Driver.INSTANCE.ioLimitsAvailable();
					if (ioLimit < 1) throw new WarningException("I/O license limit reached", "menu", session);
					uiSet("gw.id", "value", "", session);
					uiSet("gw.ip", "value", "", session);
					uiSet("gw.mac", "value", "", session);
					uiSet("gw.iolimit", "text", "" + ioLimit);
					uiSet("gw.delete", "visible", "false", session);
					return "!page:gw.edit";
				}
				if (cmd.endsWith("save")) {
					String newId = getSubmitField(fields, "gw.id", true);
					if (newId.isEmpty()) {
						uiSet("gw.id", "error", "true", session);
						return "!error";
					}
					// An empty old id means the form was opened by "add". Keeping the same id is
					// allowed, but renaming onto another existing gateway raises a warning.
					String oldId = uiGet("gw.id", "value", session);
					if (!oldId.equals(newId) && Driver.INSTANCE.gateways.containsKey(newId)) throw new WarningException("ID already used", "close", session);
					
					String mac = getSubmitField(fields, "gw.mac", true);
					// Empty inputs become null; at least one of mac and ip must remain, otherwise
					// both fields are flagged.
					if (mac.isEmpty()) mac = null;
					
					String ip = getSubmitField(fields, "gw.ip", true);
					if (ip.isEmpty()) ip = null;
					
					if (ip == null && mac == null) {
						uiSet("gw.ip", "error", "true", session);
						uiSet("gw.mac", "error", "true", session);
						return "!error";
					}
					
					Gateway g;
					if (oldId.isEmpty()) {
						// addGatewayIoLimits returns null when the license limit is reached.
						g = Driver.INSTANCE.addGatewayIoLimits(newId, false);
						if (g == null) throw new WarningException("I/O license limit reached", "menu", session);
					} else {
						// A rename removes the entry under the old key and puts it back under the
						// new one. Clearing discovered makes commit write it.
						g = Driver.INSTANCE.gateways.remove(oldId);
						g.id = newId;
						g.discovered = false;
						Driver.INSTANCE.gateways.put(newId, g);
					}
					
					g.setMac(mac);
					g.setIp(ip);
					
					guiUpdateGatewaysList();
					
					return "!page:close";
				}
				if (cmd.endsWith("delete")) {
					// Delete takes two clicks: the first sets param to "confirm" and relabels the
					// button, and the second removes the id shown in the form.
					if ("confirm".equals(param)) {
						Driver.INSTANCE.gateways.remove(uiGet("gw.id", "value", session));
						guiUpdateGatewaysList();
						return "!page:close";
					} else {
						uiSet("gw.delete", "text", "Confirm", session);
						uiSet("gw.delete", "param", "confirm", session);
						return "!";
					}
				}
				
			} else if (cmd.startsWith("dev.")) {
				if (cmd.endsWith("discovery")) {
					Driver.INSTANCE.discoveryDevs = Boolean.parseBoolean(param);
					return "!";
				}
				if (cmd.endsWith("list")) {
					// A class-A device shows an empty class field, matching save's default of "A".
					// The auto-reset checkbox is on when the threshold is above 0.
					Device d = Driver.INSTANCE.devices.get(param);
					uiSet("dev.id", "value", d.id, session);
					uiSet("dev.addr", "value", d.addr, session);
					String nwkSKey = d.getNwkSKeyHexString();
					uiSet("dev.nwkSKey", "value", nwkSKey == null ? "" : nwkSKey, session);
					String appSKey = d.getAppSKeyHexString();
					uiSet("dev.appSKey", "value", appSKey == null ? "" : appSKey, session);
					uiSet("dev.deviceClass", "value", d.deviceClass == Device.DeviceClass.A ? "" : d.deviceClass.name(), session);
					uiSet("dev.maxFCntGap", "value", "" + d.fCntMaxGap, session);
					uiSet("dev.downlinkPort", "value", "" + d.downlinkPort, session);
					// The device's downlink port also pre-fills the port field of the downlink
					// form.
					uiSet("dev.downlink.port", "value", "" + d.downlinkPort, session);
					uiSet("dev.downlinkAttempts", "value", "" + d.downlinkAttempts, session);
					uiSet("dev.fCntCheck", "value", "" + d.fCntCheck, session);
					uiSet("dev.fCntAutoReset", "value", d.fCntAutoResetThreshold > 0 ? "true" : "false", session);
					uiSet("dev.cayenne", "value", "" + d.cayenne, session);
					uiSet("dev.tools.link", "visible", "true", session);
					uiSet("dev.fcnt.up", "value", "" + d.fCntUp32bits, session);
					uiSet("dev.fcnt.down", "value", "" + d.fCntDown, session);
					uiSet("dev.queue.size", "value", "" + d.downlinkQueue.size(), session);
					uiSet("dev.error.tx", "value", "-", session);
					uiSet("dev.delete", "text", "Delete", session);
					uiSet("dev.delete", "param", "", session);
					uiSet("dev.delete", "visible", "true", session);
					return "!page:dev.edit";
				}
				if (cmd.endsWith("add")) {
					// The numeric fields start empty, and Integer.parseInt("") fails, so save
					// keeps flagging them until values are typed in.
					uiSet("dev.id", "value", "", session);
					uiSet("dev.addr", "value", "", session);
					uiSet("dev.nwkSKey", "value", "", session);
					uiSet("dev.appSKey", "value", "", session);
					uiSet("dev.deviceClass", "value", "", session);
					uiSet("dev.maxFCntGap", "value", "", session);
					uiSet("dev.downlinkPort", "value", "", session);
					uiSet("dev.downlinkAttempts", "value", "", session);
					uiSet("dev.fCntCheck", "value", "true", session);
					uiSet("dev.fCntAutoReset", "value", "false", session);
					uiSet("dev.cayenne", "value", "false", session);
					uiSet("dev.tools.link", "visible", "false", session);
					uiSet("dev.delete", "visible", "false", session);
					return "!page:dev.edit";
				}
				if (cmd.endsWith("save")) {
					String newId = getSubmitField(fields, "dev.id", true);
					if (newId.isEmpty()) {
						uiSet("dev.id", "error", "true", session);
						return "!error";
					}
					String oldId = uiGet("dev.id", "value", session);
					if (!oldId.equals(newId) && Driver.INSTANCE.devices.containsKey(newId)) throw new WarningException("ID already used", "close", session);
					
					String addr;
					try {
						// The address is parsed as hexadecimal and re-rendered in lowercase
						// without leading zeros; for example "00AB12CD" is stored as "ab12cd".
						addr = Long.toHexString(Long.parseLong(getSubmitField(fields, "dev.addr", true), 16));
					} catch (Exception e) {
						uiSet("dev.addr", "error", "true", session);
						return "!error";
					}
					
					// A key passes if it is non-empty and every character is a hex digit; no
					// length is enforced here. A comma, which getSubmitField escapes as "&#44;",
					// fails the check.
					String nwkSKey = getSubmitField(fields, "dev.nwkSKey", true);
					try {
						if (nwkSKey.isEmpty()) throw new Exception();
						for (int i = 0; i < nwkSKey.length(); i ++) if (Character.digit(nwkSKey.charAt(i), 16) < 0) throw new Exception();
					} catch (Exception e) {
						uiSet("dev.nwkSKey", "error", "true", session);
						return "!error";
					}
					
					String appSKey = getSubmitField(fields, "dev.appSKey", true);
					try {
						if (appSKey.isEmpty()) throw new Exception();
						for (int i = 0; i < appSKey.length(); i ++) if (Character.digit(appSKey.charAt(i), 16) < 0) throw new Exception();
					} catch (Exception e) {
						uiSet("dev.appSKey", "error", "true", session);
						return "!error";
					}
					
					String deviceClass = getSubmitField(fields, "dev.deviceClass", true);
					// An empty class selection means class A.
					if (deviceClass.isEmpty()) deviceClass = "A";
					
					int fCntMaxGap;
					try {
						fCntMaxGap = Integer.parseInt(getSubmitField(fields, "dev.maxFCntGap", true));
					} catch (Exception e) {
						uiSet("dev.maxFCntGap", "error", "true", session);
						return "!error";
					}
					
					int downlinkPort;
					try {
						downlinkPort = Integer.parseInt(getSubmitField(fields, "dev.downlinkPort", true));
					} catch (Exception e) {
						uiSet("dev.downlinkPort", "error", "true", session);
						return "!error";
					}
					
					int downlinkAttempts;
					try {
						downlinkAttempts = Integer.parseInt(getSubmitField(fields, "dev.downlinkAttempts", true));
					} catch (Exception e) {
						uiSet("dev.downlinkAttempts", "error", "true", session);
						return "!error";
					}
					
					boolean fCntCheck = Boolean.parseBoolean(getSubmitField(fields, "dev.fCntCheck", true));
					
					boolean fCntAutoReset = Boolean.parseBoolean(getSubmitField(fields, "dev.fCntAutoReset", true));
					
					boolean cayenne = Boolean.parseBoolean(getSubmitField(fields, "dev.cayenne", true));
					
					Device d;
					if (oldId.isEmpty()) {
						// A new device starts undiscovered; an edited one is removed under its old
						// id and re-added under d.id below.
						d = new Device(Driver.INSTANCE, newId, false);
					} else {
						d = Driver.INSTANCE.devices.remove(oldId);
					}
					
					d.id = newId;
					d.setAddr(addr);
					d.setNwkSKey(nwkSKey);
					d.setAppSKey(appSKey);
					d.setDeviceClass(deviceClass);
					d.setFCntMaxGap(fCntMaxGap);
					d.setDownlinkPort(downlinkPort);
					d.setDownlinkAttempts(downlinkAttempts);
					d.setFCntCheck(fCntCheck);
					// A checked auto-reset box stores a threshold of 3, and an unchecked one
					// stores 0.
					d.setFCntAutoResetThreshold(fCntAutoReset ? 3 : 0);
					d.setCayenne(cayenne);
					d.discovered = false;
					
					Driver.INSTANCE.devices.put(d.id, d);
					
					guiUpdateDevicesList();
					
					return "!page:close";
				}
				if (cmd.endsWith("delete")) {
					if ("confirm".equals(param)) {
						Driver.INSTANCE.devices.remove(uiGet("dev.id", "value", session));
						guiUpdateDevicesList();
						return "!page:close";
					} else {
						uiSet("dev.delete", "text", "Confirm", session);
						uiSet("dev.delete", "param", "confirm", session);
						return "!";
					}
				}
				if (cmd.endsWith("gen.nwkSKey") || cmd.endsWith("gen.appSKey")) {
					// Builds 16 random bytes from SecureRandom as hex. It only fills the form
					// field; the device gets the key when the form is saved.
					Random random = new SecureRandom();
					byte[] key = new byte[16];
					for (int i = 0; i < key.length; i ++) key[i] = (byte) random.nextInt(256);
					String keyStr = Driver.bytesToHex(key, 0, key.length);
					if (cmd.endsWith("nwkSKey")) {
						uiSet("dev.nwkSKey", "value", keyStr, session);
						return "!";
					} else {
						uiSet("dev.appSKey", "value", keyStr, session);
						return "!";
					}
				}
				// param must parse as a long; a bad value throws to the outer handler, which
				// returns "!error". The device is looked up by the id shown in the form.
				if (cmd.endsWith("fcnt.up")) {
					Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
					d.setFCntUp32bits(Long.parseLong(param));
					return "!";
				}
				if (cmd.endsWith("fcnt.down")) {
					Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
					d.setFCntDown(Long.parseLong(param));
					return "!";
				}
				// Shows "..." in place of the counter, and restores the previous value with an
				// error flag if the search fails. Any exception, including a null lastDataPayload,
				// is handled the same way.
				if (cmd.endsWith("fcnt.up.find")) {
					Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
					
					String curr = uiGet("dev.fcnt.up", "value", session);
					uiSet("dev.fcnt.up", "value", "...", session);
					
					try {
						Thread.sleep(300);
						
						d.lastDataPayload.setNwkSKey(d.nwkSKey);
						d.lastDataPayload.setAppSKey(d.appSKey);
						
						// try every high 16 bits of the frame counter until the MIC of the last frame validates
						boolean found = false;
						// hb is cast to short, so values above 32767 wrap negative while keeping
						// the same 16 bits. The counter is then rebuilt from the matching high
						// half and the frame's low 16 bits; for example, hb 2 with low 0x0005
						// gives 0x20005 = 131077.
						for (long hb = 0L; hb <= 65535L; hb ++) {
							if (d.lastDataPayload.validateMic((short) hb)) {
								long fCnt = (hb << 16) + (d.lastDataPayload.getMac().getFhdr().getfCnt() & 0xFFFFL);
								d.setFCntUp32bits(fCnt);
								found = true;
								break;
							}
						}
						if (!found) throw new Exception();
						
						return "!";
					} catch (Exception e) {
						uiSet("dev.fcnt.up", "value", curr, session);
						uiSet("dev.fcnt.up", "error", "true", session);
						return "!";
					}
				}
				// Hides both Cayenne panels and then shows only the one named by param, "true" or
				// "false".
				if (cmd.endsWith("downlink.cayenne")) {
					uiSet("dev.downlink.cayenne_true", "visible", "false", session);
					uiSet("dev.downlink.cayenne_false", "visible", "false", session);
					uiSet("dev.downlink.cayenne_" + param, "visible", "true", session);
					return "!";
				}
				// Queues a downlink for the device shown in the form; discovered devices are
				// refused. For example, hex data "0a1b" with port 2 sends
				// {"data":"0a1b","port":2,"txpk":{"rfch":0}} to the driver as the value of
				// "dev.<id>.queue".
				if (cmd.endsWith("downlink.queue")) {
					String id = uiGet("dev.id", "value", session);
					Device d = Driver.INSTANCE.devices.get(id);
					if (d.discovered) throw new WarningException("Device not configured", "close", session);
					
					boolean cayenne = Boolean.parseBoolean(getSubmitField(fields, "dev.downlink.cayenne", true));
					String data = getSubmitField(fields, "dev.downlink.data", true);
					String cayCh = getSubmitField(fields, "dev.downlink.cayenne.ch", true);
					String cayType = getSubmitField(fields, "dev.downlink.cayenne.type", true);
					String cayVal = getSubmitField(fields, "dev.downlink.cayenne.val", true);
					String port = getSubmitField(fields, "dev.downlink.port", true);
					String powe = getSubmitField(fields, "dev.downlink.powe", true);
					String datr = getSubmitField(fields, "dev.downlink.datr", true);
					String codr = getSubmitField(fields, "dev.downlink.codr", true);
					String rfch = getSubmitField(fields, "dev.downlink.rfch", true);
					
					JSONObject obj = new JSONObject();
					if (cayenne) {
						try {
							Integer.parseInt(cayCh);
						} catch (Exception e) {
							uiSet("dev.downlink.cayenne.ch", "error", "true", session);
							return "!error";
						}
						try {
							// getSubmitField escaped commas, so a decimal comma such as "21,5"
							// arrives as "21&#44;5" and is turned into "21.5" here.
							cayVal = cayVal.replace("&#44;", ".");
							Float.parseFloat(cayVal);
						} catch (Exception e) {
							uiSet("dev.downlink.cayenne.val", "error", "true", session);
							return "!error";
						}
						// The Cayenne type defaults to "1"; channel, value and type are all sent
						// as strings.
						if (cayType.isEmpty()) cayType = "1";
						
						JSONObject dataObj = new JSONObject();
						dataObj.put("channel", cayCh);
						dataObj.put("value", cayVal);
						dataObj.put("type", cayType);
						
						obj.put("data", dataObj);
						
					} else {
						try {
							if (data.isEmpty()) throw new Exception();
							// Raw data must be a non-empty, even-length hex string, so every byte
							// has two digits.
							if (data.length() % 2 == 1) throw new Exception();
							for (int i = 0; i < data.length(); i ++) if (Character.digit(data.charAt(i), 16) < 0) throw new Exception();
						} catch (Exception e) {
							uiSet("dev.downlink.data", "error", "true", session);
							return "!error";
						}
						obj.put("data", data);
					}
					
					if (!port.isEmpty()) {
						try {
							obj.put("port", Integer.parseInt(port));
						} catch (Exception e) {
							uiSet("dev.downlink.port", "error", "true", session);
							return "!error";
						}
					}
					JSONObject txpk = new JSONObject();
					// A non-numeric power value is not caught here; it reaches the outer handler,
					// which returns "!error".
					if (!powe.isEmpty()) txpk.put("powe", Integer.parseInt(powe));
					if (!datr.isEmpty()) txpk.put("datr", datr);
					if (!codr.isEmpty()) txpk.put("codr", codr);
					// rfch is 1 only for the exact string "1" and 0 otherwise.
					txpk.put("rfch", "1".equals(rfch) ? 1 : 0);
					
					obj.put("txpk", txpk);
					
					Driver.INSTANCE.command("dev." + id + ".queue", obj.toString());
					
					return "!";
					
				}
				if (cmd.endsWith("downlink.clear")) {
					String id = uiGet("dev.id", "value", session);
					// Sends the literal value "clear" on the same queue channel that queues
					// downlinks.
					Driver.INSTANCE.command("dev." + id + ".queue", "clear");
					return "!";
				}
				
			} else if (cmd.endsWith("warning.close")) {
				
				// Leaves the warning page for the page named in param.
				return "!page:" + param;
				
			}

			// Reached by every command that no branch above returned from.
			throw new Exception("Unknown command");
			
		} catch (WarningException e) {
			// Any WarningException raised above ends on the warning page instead of an error.
			return "!page:warning";
			
		} catch (Throwable e) {
			log(LOG_ERROR, "error processing command '" + cmd + " = " + param + "' - " + getStackTrace(e));
			if (debug) e.printStackTrace();
			return "!error";
		}
	}

	private static String getSubmitField(HashMap<String, String> fields, String id, boolean removeSpaces) {
		// Reads the field stored under PREFIX + id, trims it, then removes whitespace runs or
		// collapses them to one space, and escapes commas as "&#44;". For example, " 01 02 "
		// becomes "0102". A missing field gives a NullPointerException, which callers end up
		// returning as "!error".
		return fields.get(PREFIX + id).trim().replaceAll("\\s+", removeSpaces ? "" : " ").replace(",", "&#44;");
	}
	
	public static void uiSet(String id, String attr, String value) {
		uiSet(id, attr, value, null);
	}
	
	public static void uiSet(String id, String attr, String value, String session) {
		// A null session targets the shared scope PREFIX + "scope!". Ids always get PREFIX, so
		// "gw.id" refers to the control PREFIX + "gw.id".
		userBase.uiSet((session == null) ? PREFIX + "scope!" : session, PREFIX + id, attr, value);
	}
	
	public static String uiGet(String id, String attr) {
		return uiGet(id, attr, null);
	}
	
	public static String uiGet(String id, String attr, String session) {
		// A missing value is returned as "", so callers can use isEmpty/equals directly; an empty
		// gw.id or dev.id is how save recognises a new entry.
		String ret = userBase.uiGet((session == null) ? PREFIX + "scope!" : session, PREFIX + id, attr);
		if (ret == null) ret = "";
		return ret;
	}
	
	private static void guiUpdateGatewaysList() {
		guiUpdateListsSort(Driver.INSTANCE.gateways.values(), GATEWAYS_WRAPPER, "gw.list", null);
	}
	
	private static void guiUpdateDevicesList() {
		guiUpdateListsSort(Driver.INSTANCE.devices.values(), DEVICES_WRAPPER, "dev.list", null);
	}
	
	private static <T extends Entity> void guiUpdateListsSort(Collection<T> list, ListWrapper<T> wrapper, String listId, String session) {
		// Orders the entries with the wrapper's sort before rendering; both callers pass a null
		// session, so lists go to the shared scope.
		List<T> sorted = wrapper.sort(list);
		guiUpdateList(sorted, wrapper, listId, session);
	}
	
	private static <T extends Entity> void guiUpdateList(Collection<T> list, ListWrapper<T> wrapper, String listId, String session) {
		List<String> valuesList = new ArrayList<String>();
		List<String> labelsList = new ArrayList<String>();
		for (T e : list) {
			// Entries with a null label are left out. Values hold entity ids and labels hold the
			// wrapper's row text, at the same index.
			String lab = wrapper.getLabel(e, listId);
			if (lab != null) {
				valuesList.add(e.id);
				labelsList.add(lab);
			}
		}
		guiUpdateList(valuesList, labelsList, listId, session);
	}
	
	private static void guiUpdateList(List<String> valuesList, List<String> labelsList, String listId, String session) {
		StringBuilder values = new StringBuilder();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < valuesList.size(); i ++) {
			// Items are comma-joined, with commas inside items escaped as "&#44;". The leading
			// comma is removed below, so ids g1 and g2 give "g1,g2", and an empty list gives ""
			// for both attributes.
			values.append(',').append(valuesList.get(i).replace(",", "&#44;"));
			labels.append(',').append(labelsList.get(i).replace(",", "&#44;"));
		}
		uiSet(listId, "values", values.length() > 0 ? values.substring(1) : "", session);
		uiSet(listId, "labels", labels.length() > 0 ? labels.substring(1) : "", session);
	}
	
	private static String getStackTrace(Throwable e) {
		// The result is the exception message, then a newline and tab, then the full printed stack
		// trace.
		StringWriter sw = new StringWriter();
		sw.append(e.getLocalizedMessage());
		sw.append("\n\t");
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	static void log(int tag, String message) {
		// Errors go to the error log and the other levels to the message log. Verbose and event
		// messages are written only when their configuration flags are on, and an unknown tag is
		// dropped.
		switch (tag) {
		case LOG_ERROR:
			errorLog("[LORAWAN] Error | " + message);
			break;
		case LOG_VERBOSE:
			if (Configuration.verboseLog) messageLog("[LORAWAN] Verbose | " + message);
			break;
		case LOG_WARNING:
			messageLog("[LORAWAN] Warning | " + message);
			break;
		case LOG_MESSAGE:
			messageLog("[LORAWAN] Message | " + message);
			break;
		case LOG_EVENT:
			if (Configuration.eventsLog) messageLog("[LORAWAN] Event | " + message);
			break;
		}
	}

	private static final String VERSION = "LoRaWAN Util 1.2.1";
	
	/**
	 * Used for lastseen values, which are parsed as epoch milliseconds before formatting.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	final static int LOG_ERROR = 0;
	final static int LOG_VERBOSE = 1;
	final static int LOG_WARNING = 2;
	final static int LOG_MESSAGE = 3;
	final static int LOG_EVENT = 4;
	
	/**
	 * Prepended to command names, UI control ids and submitted field keys.
	 */
	final static String PREFIX = "__raldabex__lorawanutil.";
	
	/**
	 * Stays false until StartupEvent succeeds; userCommandOrSubmit ignores commands while it is
	 * false.
	 */
	private static boolean initialized = false;
	
	/**
	 * When true, caught exceptions are also printed to standard error in addition to the log.
	 */
	static boolean debug = false;
	
	// name of the LORAWAN I/O server followed by "."
	private static String ioServerPrefix;
	
	/**
	 * Builds the row "dim|id|lastseen|time|ackr" from the gateway's I/O values; "dim" marks a
	 * discovered gateway. A configured gateway with no statistics shows "|g1|-|-|-", and ackr "98"
	 * is shown as "98%".
	 */
	private static final ListWrapper<Gateway> GATEWAYS_WRAPPER = new ListWrapper<Gateway>() {
		String getLabel(Gateway e, String listId) {
			
			String lastseen = ioGet(ioServerPrefix + "gw." + e.id + ".lastseen");
			String time = ioGet(ioServerPrefix + "gw." + e.id + ".stat.time");
			String ackr = ioGet(ioServerPrefix + "gw." + e.id + ".stat.ackr");
			
			if (lastseen != null && !lastseen.isEmpty()) {
				DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
				lastseen = df.format(Long.parseLong(lastseen));
			} else lastseen = "-";
			
			if (time == null || time.isEmpty()) time = "-";
			if (ackr != null && !ackr.isEmpty()) ackr += "%"; else ackr = "-";
			
			return (e.discovered ? "dim" : "") + '|' + e.id + '|' + lastseen + '|' + time + '|' + ackr;
		}
	};
	
	/**
	 * Builds the row "dim|id|lastseen|gateway|lsnr|rssi|warn". Only one warning is shown, in
	 * priority fcnt, then mic, then data. fcnt counts for any value other than null or "0", while
	 * mic and data count only for "1". Discovered devices never show a warning.
	 */
	private static final ListWrapper<Device> DEVICES_WRAPPER = new ListWrapper<Device>() {
		String getLabel(Device e, String listId) {
			
			String lastseen = ioGet(ioServerPrefix + "dev." + e.id + ".lastseen");
			String gw = e.gateway == null ? "-" : e.gateway.id;
			
			String warn;
			if (e.discovered) {
				warn = "";
			} else {
				warn = ioGet(ioServerPrefix + "dev." + e.id + ".warning.fcnt");
				if (warn != null && !warn.equals("0")) {
					warn = "fcnt";
				} else {
					warn = ioGet(ioServerPrefix + "dev." + e.id + ".warning.mic");
					if ("1".equals(warn)) {
						warn = "mic";
					} else {
						warn = ioGet(ioServerPrefix + "dev." + e.id + ".warning.data");
						if ("1".equals(warn)) warn = "data"; else warn = "";
					}
				}
			}
			
			if (lastseen != null && !lastseen.isEmpty()) {
				DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
				lastseen = df.format(Long.parseLong(lastseen));
			} else lastseen = "-";
			
			return (e.discovered ? "dim" : "") + '|' + e.id + '|' + 
					lastseen + '|' + gw + '|' + e.lsnr + '|' + e.rssi + '|' + warn;
		}
	};

}
