/*
 * Polls the Sigfox v2 REST API with the configured user and password, and publishes what it finds
 * as I/O points named "device.<id>.…" and "devicetype.<id>.…". init fills the devices map from the
 * local ini file, then from the device-type and device listings, then restores each device's last
 * sequence number, and starts the callback listener if a key is set. Each loop call fetches one
 * page of messages for one device type. nextUrl and deviceTypeLoopIndex carry the paging position
 * between calls, and the driver moves through the types in turn. updateMsg is the shared sink: it
 * drops repeated sequence numbers, saves the new ones, and hands the payload to a decoder chosen
 * by the device model.
 */
package drivers.sigfox;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase {

	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	public static final String APIURL = "api.sigfox.com/v2";
	public static final int DEFAULTPOLLINTERVAL = 3000; // 3s
	public static final int DEFAULTCALLBACKPORT = 4445;
	/**
	 * Static, so every driver instance in the process shares it; each instance adds itself under
	 * its own name plus a dot.
	 */
	public static HashMap<String, Driver> driversList = new HashMap<String, Driver>();
	private Driver DRIVER;
	private int callbackport = DEFAULTCALLBACKPORT;
	private boolean startupevents;
	private int pollinterval = DEFAULTPOLLINTERVAL;
	/**
	 * Stays true until the first loop call gets past its polling step; while true, message
	 * payloads are not published and ioWrite suppresses events unless startupevents is set.
	 */
	private boolean firstloop = true;
	private String devicesfile;
	private ThreadDispatcher tdsp = null;
	public boolean acceptunknown;
	/**
	 * Re-armed whenever the minute is not zero, so the full refresh in loop runs once per hour.
	 */
	private boolean updateAllStatuses = true;
	/**
	 * Position of the device type whose messages are being paged; it advances only after that
	 * type's last page.
	 */
	private int deviceTypeLoopIndex = 0;
	/**
	 * Next page to fetch for the current device type; null means start again from its first page.
	 */
	private String nextUrl;

	public String name;
	public String username;
	public String password;
	public String callbackPath;
	public String callbackkey;
	public ArrayList<String> deviceTypes = new ArrayList<String>();
	public HashMap<String, Device> devices = new HashMap<String, Device>();

	public boolean init(String name, HashMap<String, String> config) {
		try {
			super.init(name);
			this.name = name;
			devicesfile = "sigfox-devices_" + name + ".ini";
			callbackPath = "/raldabex/sigfox/" + name;
			driversList.put(name + ".", this);
			DRIVER = this;

			// Integer.parseInt(null) throws, so a missing key is logged as ignored, just like a
			// malformed one, and the default port stays.
			try {
				callbackport = Integer.parseInt(config.get("callbackport"));
			} catch (Exception _ex) {
				messageLog(name + ": callbackport ignored");
			}
			
			username = config.get("user");
			if (username == null) {
				messageLog(name + ": username ignored");
			}

			password = config.get("password");
			if (password == null) {
				messageLog(name + ": password ignored");
			}
			
			callbackkey = config.get("callbackkey");
			if (callbackkey == null) {
				messageLog(name + ": callbackkey ignored");
			}

			// Boolean.parseBoolean returns false for null or any text other than "true" in any
			// case.
			acceptunknown = Boolean.parseBoolean(config.get("acceptunknown"));
			startupevents = Boolean.parseBoolean(config.get("startupevents"));

			try {
				int timer = Integer.parseInt(config.get("pollinterval"));
				// Values outside 1000–30000 ms are dropped silently and the 3000 ms default stays;
				// only unparsable input is logged.
				if (timer >= 1000 && timer <= 30000)
					pollinterval = timer;
			} catch (Exception _ex) {
				messageLog(name + ": pollinterval ignored");
			}

			// Runs before the API refresh so that devices from the file already count for
			// containsId, which keeps their file names from being overwritten by API names.
			readSigfoxDevicesFile();
			
			if (username != null && password != null) {
				updateAllStatuses();
			}
			
			// Must follow the device loading, because stored numbers are applied only to devices
			// already in the map.
			loadDevicesSeqNumber();
			

			if (callbackkey != null) {
				// If the port cannot be bound, the constructor throws, init fails through the
				// catch below, and end() is called.
				tdsp = new ThreadDispatcher(callbackport, DRIVER);
				tdsp.start();
			}

			messageLog(name + " - driver started" + " with" + " callback port: " + callbackport + " | username: " + username
					+ " | password: " + (password != null ? "****" : null) + " | startupevents: " + startupevents + " | pollinterval: " + pollinterval + " | acceptunknown: " + acceptunknown);

			return true;
		} catch (Exception _e) {
			errorLog("Initialization failed - " + _e.getLocalizedMessage() + " - " + name);
			end();
			return false;
		}

	}

	public boolean loop() {

		try {
			JSONObject response = null;
			long timestamp = 0;

			if (username != null && password != null) {

				Calendar calendar = GregorianCalendar.getInstance();
				int mm = calendar.get(Calendar.MINUTE);
				// At minute 0 the first call runs the full refresh and returns without polling
				// messages; later calls in the same minute find the flag cleared and poll as
				// usual.
				if (mm == 0) {
					if (updateAllStatuses) {
						updateAllStatuses();
						updateAllStatuses = false;
						sleep(1000);
						return true;
					}
				} else {
					updateAllStatuses = true;
				}

				for (String deviceTypeId : deviceTypes) {
					// indexOf is safe here because updateAllStatuses adds a type only once. The
					// loop therefore acts on just the type at deviceTypeLoopIndex.
					int index = deviceTypes.indexOf(deviceTypeId);
					if (index != deviceTypeLoopIndex) {
						continue;
					}
					
					if (nextUrl == null) {
						nextUrl = "https://" + APIURL + "/device-types/" + deviceTypeId + "/messages";
					}
					
					try {
						response = callAPIService(nextUrl);
										
						JSONArray arr = response.getJSONArray("data");
						
						// read values from sigfox msg
						for (int i = arr.length() - 1; i >= 0; i--) {
							String convertedLqi = null;
							String seqNumber = null;
							String data = null;
									
							JSONObject message = arr.getJSONObject(i);
							JSONObject device = message.getJSONObject("device");
							String deviceId = device.getString("id");
							
							if (message.has("time")) {
								timestamp = message.getLong("time");
								} else {
									timestamp = System.currentTimeMillis();
								}
								if (message.has("seqNumber")) {
									seqNumber = String.valueOf(message.getInt("seqNumber"));
								}
								if (message.has("lqi")) {
									int lqi = message.getInt("lqi");
									convertedLqi = String.valueOf(lqi);
								}
								if (message.has("data")) {
									data = message.getString("data");
								}
							updateMsg(deviceId, seqNumber, data, timestamp, null, null, convertedLqi, null);
						}
						
						// Example with types [A, B] and index 0: if the page has "paging.next",
						// nextUrl keeps that link and the next call fetches A's following page. On
						// A's last page the index moves to 1 and nextUrl is null, so B starts from
						// its first page.
						nextUrl = null;
						if (response.has("paging")) {
							JSONObject nextPage = response.getJSONObject("paging");
							if (nextPage.has("next")) {
								nextUrl = nextPage.getString("next");
							} else {
								incrementLoopIndex();
								break;
							}
						}
					} catch (Exception _e) {
						// A null response means the request itself failed or returned nothing.
						// Otherwise the body lacked the expected fields.
						if (response == null)
							throw new Exception("HTTP call failed - " + nextUrl);
						throw new Exception("error in HTTP response - " + nextUrl);
					}
				}
			}

			if (firstloop) {
				firstloop = false;
				ioWrite("connection", "online");
			}
			sleep(pollinterval);

			return true;
		} catch (Exception _x) {
			if (isVerboseLog())
				errorLog(name + ": Loop failed - " + _x.getMessage());
			sleep(1000);

			return false;
		}
	}

	public boolean end() {
		// Writes offline only if the point is not already offline, so ending twice raises no
		// second change.
		String conn = userBase.ioGet(name + "." + "connection");
		if (conn == null || !conn.equals("offline"))
			ioWrite("connection", "offline");

		try {
			// Closing the server socket ends ThreadDispatcher's accept loop. Exceptions are
			// swallowed, including when no dispatcher was started because no callback key was set.
			tdsp.callbackSocket.close();
		} catch (Exception _x) {
		}

		try {
			tdsp.executor.shutdownNow();
		} catch (Exception _x) {
		}

		return true;
	}

	public String user(String session, String user, String id, HashMap<String, String> fields) {
		return "";
	}

	public void command(String name, String value) {
	}

	@Override
	protected void ioWrite(String name, String value) {
		// During the first loop, unless startupevents is set, values are stored without raising
		// events, so initial state loads quietly.
		if (firstloop && !startupevents)
			super.ioWriteNoEvents(name, value);
		else
			super.ioWrite(name, value);
	}

	@Override
	protected void ioWriteForced(String name, String value) {
			super.ioWriteForced(name, value);
	}
	
	public JSONObject callAPIService(String path) throws Exception {

		JSONObject result = null;

		try {
			// The returned text starts with the three-digit HTTP status. The first four characters
			// are stripped before the JSON is parsed, and a null reply gives a null result.
			String httpcall = urlGet(path, username, password);
			if (httpcall != null) {
				if (httpcall.startsWith("400")) {
					throw new Exception("Invalid value or type");
				} else if (httpcall.startsWith("401")) {
					throw new Exception("Unauthorized");
				} else if (httpcall.startsWith("404")) {
					throw new Exception("Resource not found");
				} else if (httpcall.startsWith("429")) {
					throw new Exception("Too many requests");
				}
				result = new JSONObject(httpcall.substring(4));
			}
			return result;
		} catch (Exception e) {
			// Each failure, including the status checks above, is rethrown with the requested URL
			// added.
			throw new Exception("Error in request " + path + " - " + e.getMessage());
		}
	}

	
	public String getName() {
		return name;
	}
	
	public void decodeMessage(String data, String devId) {
		Device dev = devices.get(devId);
		// The device is expected to exist, since updateMsg adds or resolves it first. Only the
		// "eccoswitch" model has a decoder.
		String type = dev.getModel();
		if (type != null && type.equals("eccoswitch")) {
			EccoSwitch.decodeMsg(devId, data, DRIVER);
		}
	}

	public void updateMsg(String id, String seqNumber, String data, long timestamp, String temp, String batt, String lqi,
			String deviceTypeId) {

		// Unknown ids are dropped unless acceptunknown is set, in which case they are added with
		// no model or name.
		if (!containsId(id)) {
			if (acceptunknown)
				devices.put(id, new Device(id, null, null));
			else
				return;
		} 

		// API ids may differ in case from stored keys. This swaps in the stored key so the map
		// lookup below finds the device.
		for (String key : devices.keySet()) {
			if (key.equalsIgnoreCase(id))
				id = key;
		}
		Device dev = devices.get(id);
		int oldSeq = dev.getLastSeqNumber();
		// A null number always passes. Otherwise the message passes if its number is higher, or if
		// the stored one is more than 2048 above it, which is a wrap. Example: stored 4090 and new
		// 5 gives 4085 > 2048, so it is accepted; stored 100 and new 99 is rejected.
		if (seqNumber == null || Integer.parseInt(seqNumber) > oldSeq || oldSeq - Integer.parseInt(seqNumber) > 2048) {	// the 12-bit counter starts again from 0
			if (seqNumber != null) {
				dev.setLastSeqNumber(Integer.parseInt(seqNumber));
				devices.put(id, dev);
				// Saves the numbers of all devices at each accepted message, so they survive a
				// restart through loadDevicesSeqNumber.
				writeDevicesSeqNumber();
			}
			// Payloads seen during the first loop only update the sequence number; they are
			// neither published nor decoded.
			if (data != null && !firstloop) {
				// Forced so that a payload equal to the previous one is still written.
				ioWriteForced("device." + id.toLowerCase() + ".msg", data);
				decodeMessage(data, id);
			}
			if (temp != null) {
				ioWrite("device." + id.toLowerCase() + ".temp", temp);
			}
			if (batt != null) {
				ioWrite("device." + id.toLowerCase() + ".batt.tx", batt);
			}
			if (lqi != null) {
				ioWrite("device." + id.toLowerCase() + ".lqi", lqi);
			}
			if (deviceTypeId != null) {
				ioWrite("device." + id.toLowerCase() + ".devicetype", deviceTypeId);
			}
			ioWrite("device." + id.toLowerCase() + ".lastseen", timestamp + "");
		}
	}

	/**
	 * When the id changes, the old entry is dropped and a new Device is built from the new id,
	 * model and name only; other values of the old entry are not copied here.
	 */
	public void updateDeviceNameAndModel(String oldId, String newId, String name, String model) {
		Device dev;
		if (oldId.equals(newId)) {
			dev = devices.get(oldId);
			dev.setName(name);
			dev.setModel(model);
		} else {
			devices.remove(oldId);
			dev = new Device(newId, model, name);
		}	
		devices.put(newId, dev);
		ioWrite("device." + newId.toLowerCase() + ".name", name);
		ioWrite("device." + newId.toLowerCase() + ".model", model);
	}

	public void updateAllStatuses() throws Exception {

		try {
			// First pass: gathers every device-type id over all pages, so loop has types to poll.
			// A failure here skips the device pass.
			String nextUrl = "https://" + APIURL + "/device-types/";
			
			while (nextUrl != null) {
				JSONObject json = callAPIService(nextUrl);
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject flag = (JSONObject) data.get(i);
					String id = flag.getString("id");
					
					if (!deviceTypes.contains(id))
						deviceTypes.add(id);

					if (flag.has("name")) {
						String devname = flag.getString("name");
						ioWrite("devicetype." + id.toLowerCase() + ".name", devname);
					}
				}

				nextUrl = null;
				if (json.has("paging")) {
					JSONObject nextPage = json.getJSONObject("paging");
					if (nextPage.has("next")) {
						nextUrl = nextPage.getString("next");
					}
				}
				
				sleep(100);
			}
		} catch (Exception e) {
			throw new Exception(name + ": error retrieving device types list - " + e.getMessage());
		}
		
		try {
			String nextUrl = "https://" + APIURL + "/devices/";
			String devtypeid = null;
			
			while (nextUrl != null) {
				JSONObject json = callAPIService(nextUrl);
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject flag = (JSONObject) data.get(i);
					String id = flag.getString("id");
					// Known devices are updated; others only if acceptunknown is set. The API name
					// is written only for devices not yet known, so names from the ini file win.
					if (containsId(id) || acceptunknown) {
						String devname = null;
						if (flag.has("name") && !containsId(id)) {
							devname = flag.getString("name");
							ioWrite("device." + id.toLowerCase() + ".name", devname);
						}
						if (flag.has("deviceType")) {
							JSONObject devtype = flag.getJSONObject("deviceType");							
							devtypeid = devtype.getString("id");
							ioWrite("device." + id.toLowerCase() + ".devicetype", devtypeid);
						}
						if (flag.has("token")) {
							JSONObject token = flag.getJSONObject("token");
							if (token.has("end")) {
								long tokenEnd = token.getLong("end");
								ioWrite("device." + id.toLowerCase() + ".token.end", tokenEnd + "");
							}
						}
						if (!containsId(id)) {
							Device dev = new Device(id, null, devname);
							devices.put(id, dev);
						}
					}
				}
			
				nextUrl = null;
				if (json.has("paging")) {
					JSONObject nextPage = json.getJSONObject("paging");
					if (nextPage.has("next")) {
						nextUrl = nextPage.getString("next");
					}
				}
				
				// Short pause between pages, like the one in the first pass.
				sleep(100);
			}
		} catch (Exception e) {
			throw new Exception(name + ": error retrieving devices list - " + e.getMessage());
		}
	}
	
	public void readSigfoxDevicesFile() throws Exception {
		File file = null;
		String next;
		BufferedReader br = null;
		try {
			file = new File(devicesfile);
			br = new BufferedReader(new FileReader(file));			
			// Matches a separator either after a non-backslash character or after an even run of
			// backslashes, so escaped separators stay in the text. Each match also takes the
			// character before the separator, and this is put back after split.
			Pattern patternDevice = Pattern.compile("[^\\\\]:|[^\\\\](\\\\\\\\)+:"); // unescaped ':' separates the id from its fields
			Pattern patternNameModel = Pattern.compile("[^\\\\],|[^\\\\](\\\\\\\\)+,"); // escaper chars = , and \ are  accepted in name
			Pattern patternField = Pattern.compile("[^\\\\]=|[^\\\\](\\\\\\\\)+=");

			while ((next = br.readLine()) != null) {
				Matcher matcher = patternDevice.matcher(next);
				boolean devicePatternFound = matcher.find(); // group matches the last id char + ':' that must be removed 
				// Expected line form: id:name=…,model=… with the fields in any order.
				String[] fields = patternDevice.split(next);		
				String devId = fields[0];
				String devName = null;
				String devModel = null;
				if (fields.length > 1) {
					// Example "AB12:name=Room\, east,model=eccoswitch": the split yields "AB1",
					// and the match "2:" restores "AB12". The fields split at "t," (the escaped
					// comma is kept), and "t" is restored, which gives "name=Room\, east". The "="
					// split then rebuilds "name", and replaceSpecialChars yields "Room, east".
					devId += matcher.group().replaceAll(":$",""); // removing ':'
					devId = replaceSpecialChars(devId);
					Matcher infoMatcher = patternNameModel.matcher(fields[1]);
					String[] devInfos = patternNameModel.split(fields[1]);
					for (int i = 0; i < devInfos.length; i++) {
						String nextField = devInfos[i];
						// each field but the last lost its last char to the ',' separator
						if (i < devInfos.length - 1 && infoMatcher.find()) {
							nextField += infoMatcher.group().replaceAll(",$",""); // removing last char ','
						}
						matcher = patternField.matcher(nextField);
						// A field without an unescaped '=' leaves the matcher without a match, so
						// group() throws and the whole read fails with the wrapped message below.
						matcher.find();
						
						String[] fieldCouple = patternField.split(nextField);
						fieldCouple[0] += matcher.group().replaceAll("=$",""); //  removing '='
						if (fieldCouple[0].equals("model")) {
							if (fieldCouple.length > 1) {
								devModel = fieldCouple[1];
								devModel = replaceSpecialChars(devModel);
							}
						}
						else if (fieldCouple[0].equals("name")) {
							if (fieldCouple.length > 1) {
								devName = fieldCouple[1];
								devName = replaceSpecialChars(devName);
							}
						}	
					}
				}
				else {
					if (devicePatternFound) {
						devId += matcher.group().replaceAll(":$",""); // removing ':'
					}
					devId = replaceSpecialChars(devId);
				}
				Device device = new Device(devId, devModel, devName);
				// Devices already known, compared without case, keep their first entry. A later
				// line for the same id still writes its name and model points.
				if (!containsId(devId))
					devices.put(devId, device);
				if (devModel != null) {
					ioWrite("device." + devId.toLowerCase() + ".model", devModel);
				}
				if (devName != null) {
					ioWrite("device." + devId.toLowerCase() + ".name", devName);
				}
				
			}
		} catch (FileNotFoundException _e) {
			// A missing file is created empty, and startup continues with no listed devices.
			file.createNewFile();
		} catch (Exception _e) {
				throw new Exception("exception while reading sigfox-devices_" + name + ".ini - " + _e.getLocalizedMessage());
		} finally {
			try {
				br.close();
			} catch (Exception _x) {
			}
		}
	}
	
	static public String replaceSpecialChars(String s) {
		// Backslash pairs are unescaped last, so "\\:" becomes "\:" and is not turned into a bare
		// colon.
		return s.replaceAll("\\\\:", ":").replaceAll("\\\\=", "=").replaceAll("\\\\,", ",").replaceAll("\\\\\\\\", "\\\\"); // separators are : , and = so they must be escaped
	}
	
	public boolean containsId(String newId) {
		// Linear, case-insensitive scan of the keys. The map itself is case-sensitive, so callers
		// resolve the exact key separately.
		for (String id : devices.keySet()) {
			if (id.equalsIgnoreCase(newId))
				return true;
		}
		return false;
	}
	
	private void incrementLoopIndex() {
		deviceTypeLoopIndex++;
		if (deviceTypeLoopIndex >= deviceTypes.size())
			deviceTypeLoopIndex = 0;
	}

	private void loadDevicesSeqNumber() {
		// Stored as "id/seq,id/seq". Ids are matched exactly as stored by writeDevicesSeqNumber,
		// and entries for devices not loaded are ignored.
		String list = varGet(name + "_sigfox_devices_seq_numbers!");
		if (list == null)
			return;
		String[] couples = list.split(",");
		for (String couple : couples) {
			String[] fields = couple.split("/");
			Device dev =  devices.get(fields[0]);
			if (dev != null) {
				dev.setLastSeqNumber(Integer.parseInt(fields[1]));
				devices.put(fields[0], dev);
			}
		}
	}
	
	private void writeDevicesSeqNumber() {
		StringBuilder s = new StringBuilder();
		for (String id : devices.keySet()) {
			Device dev = devices.get(id);
			// Each pair is written with a leading comma, and substring(1) removes the first one.
			// Nothing is stored while the map is empty.
			s.append(",").append(id).append("/").append(dev.getLastSeqNumber());
		}
		if (s.length() > 0)
			varSet(name + "_sigfox_devices_seq_numbers!", s.substring(1));
	}
}
