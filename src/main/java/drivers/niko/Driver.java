/*
 * Links a home-control hub, reached over MQTT on SSL, to the host driver framework's io objects.
 * init reads the config, connects, subscribes to the response, event and error topics and
 * publishes a devices.list request. messageArrived routes the list reply into getAllActions, which
 * records each light and dimmer action under its Uuid with a unique lower-case name. Later events
 * refresh those names' io values, while UI writes to action.<name> reach controlDevicesFromUI,
 * which builds a devices.control request under the publish.* names that command handles. Events
 * and UI commands only match actions once the list reply has filled nikoActions.
 */
package drivers.niko;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase implements MqttCallback {

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	private String name = null;
	/**
	 * Stays true until the first connected pass of loop; while true and startupevents is false,
	 * ioWrite stores values without events.
	 */
	private boolean firstloop = true;
	public static Driver INSTANCE;

	private String host;
	private boolean startupevents;
	/**
	 * Set once, on the first connected pass of loop, so connection=online is written a single
	 * time.
	 */
	private boolean online = false;
	/**
	 * Set whenever loop finds the client disconnected, so topics are subscribed again on the next
	 * connected pass.
	 */
	private boolean resubscribe = false;

	// MQTT
	private MqttClient client;
	private String username;
	private String password;
	private boolean cleanSession;
	/**
	 * Paho takes both values in seconds; config values below zero keep these defaults.
	 */
	private int connectTimeout = 30;
	private int keepAlive = 60;
	/**
	 * Used for both the subscriptions and every published message.
	 */
	private int messageQos = 0;
	/**
	 * init reads no setting for this, so it keeps the default false.
	 */
	private boolean messageRetain;
	
	/**
	 * Keyed by device Uuid; used to check outgoing commands and to map incoming events back to
	 * names.
	 */
	private HashMap<String, NikoAction> nikoActions = new HashMap<String, NikoAction>();
	/**
	 * Maps a transformed base name to how many actions have used it, so transformName can add a
	 * numeric suffix.
	 */
	private HashMap<String, Integer> actionNames = new HashMap<String, Integer>();
	/**
	 * Last known brightness (0-100) per action name, so an "on" command restores the previous
	 * level.
	 */
	private HashMap<String, Integer> dimmerStates = new HashMap<String, Integer>();
	
	MqttDefaultFilePersistence mdfp;
	/**
	 * Each topic here is routed by messageArrived.
	 */
	private String[] topicsList = {"hobby/control/devices/rsp", "hobby/control/devices/evt", "hobby/control/devices/err"};

	public static final String[] WEBOBJECTS = { "button", "buttonicon", "buttonimage"};
	
	/**
	 * Returns true only when the connection, subscriptions and list request all succeed; any
	 * failure logs, calls end() and returns false.
	 */
	public boolean init(String name, HashMap<String, String> config) {
		
		try {			
		
			super.init(name);
			this.name = name;
			INSTANCE = this;
						
			try {
			// A missing or non-numeric port, or an unresolvable host, lands here and becomes the
			// format error.
			InetAddress inet = InetAddress.getByName(config.get("host"));
			int port = Integer.parseInt(config.get("port"));
			// host is rebuilt as the resolved name plus port, and is used for both the broker URI
			// and the persistence path.
			host = inet.getHostName()+":"+port;
			} catch (Exception e) {
				throw new Exception(name + ": ioServersOption format error ["+name+"] - host ignored");
			}
			
			startupevents = Boolean.parseBoolean(config.get("startupevents"));
			username = config.get("user");
			password =  config.get("password");
			cleanSession = Boolean.parseBoolean(config.get("cleansession"));
			
			String temp = config.get("connecttimeout");
			// A non-numeric value throws NumberFormatException, which the outer catch turns into
			// an init failure.
			if (temp != null && Integer.parseInt(temp) >= 0) {
				connectTimeout = Integer.parseInt(temp);
			}
				
			temp = config.get("keepalive");
			if (temp != null && Integer.parseInt(temp) >= 0) {
				keepAlive = Integer.parseInt(temp);
			}
			
			// Create persistence
			mdfp = new MqttDefaultFilePersistence("qos2store/" + name + "-tcp" + host.replace(":", ""));
					
			// Connect to MQTT
			client = new MqttClient("ssl://"+host, name, mdfp);
			MqttConnectOptions options = new MqttConnectOptions();		
			// Credentials are sent only when both user and password are configured.
			if (username != null && password != null) {
				options.setUserName(username);
				options.setPassword(password.toCharArray());
			}
			options.setCleanSession(cleanSession);
			// The client reconnects on its own; loop notices the gap and resubscribes.
			options.setAutomaticReconnect(true);
			options.setConnectionTimeout(connectTimeout);
			options.setKeepAliveInterval(keepAlive);
			
			// Create and set a TrustManager that only checks that the server certificates chain
			verifyCertificateChain(options);
			
			// The callback is registered before connect so messages arriving right after
			// connecting are delivered.
			client.setCallback(this);				
			client.connect(options);		
			
			// Message QoS
			temp = config.get("messageqos");
			// Read before makeSubscriptions so the subscriptions use the configured QoS.
			if (temp != null) {
				messageQos = Integer.parseInt(temp);
			}
			
			// Add topics
			makeSubscriptions();
		
			// Enable system topic discovery
			enableSystemtopoDiscovery();
			
			// Publish devices list
			ioSet("publish.hobby/control/devices/cmd.devices.list", "{\"Method\":\"devices.list\"}");
			
			// host always has the form name:port here, so index 1 is the port.
			String[] splitPort = host.split(":");
			messageLog("NIKO - driver started with ip: " + splitPort[0] + " | port: " + splitPort[1] + " | " + "startupevents: " +
					startupevents + " | " + "cleansession: " + cleanSession + " | " + "connecttimeout: " + connectTimeout + " | " +
					"keepalive: " + keepAlive + " | " + "messageretain: " + messageRetain + " | " + "messageqos: " + messageQos);
		
			return true;
		}
		catch (MqttException me) {
			
			errorLog("Initialization failed - " + me.getCause());
			end();
		}
		catch (Exception e) {
			
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			end();
		}
		
		return false;
	}
	
	/**
	 * Returns false while disconnected; once connected it sleeps one second per pass.
	 */
	public boolean loop() {
	
		if (!client.isConnected()) {
			resubscribe = true;
			return false;
		}

		if (resubscribe) {
			makeSubscriptions();
			resubscribe = false;
		}
		
		if (!online) { 
			online = true;
			ioWrite("connection", "online");
		}
		
		// Cleared only after a connected pass, so writes made during startup follow the
		// startupevents setting.
		firstloop = false;
		sleep(1000);
		return true;
	}
	
	/**
	 * Always returns true; errors from disconnect and close are ignored so shutdown still
	 * finishes.
	 */
	public boolean end() {
		
		String conn = userBase.ioGet(name + ".connection");
		
		// Skips the write when the io value already reads offline.
		if (conn == null || !conn.equals("offline"))
			ioWrite("connection", "offline");
		
		try {
			client.disconnect();
						
		} catch (Exception ignore) {
		}
		
		try {
			client.close();
			
		} catch (Exception ignore) {
		}
		
		return true;
	}
	
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		
		String form = "";
		
		return form;
	}

	/**
	 * Handles two name forms: publish.<topic>.<method> sends an MQTT message, action.<name> drives
	 * a device.
	 */
	public void command(String name, String value) {
		
		try {
			if (name.startsWith("publish.")) {

				// Strips the eight characters of "publish.".
				String command = name.substring(8);
				// The topic is the text before the first dot:
				// "hobby/control/devices/cmd.devices.list" gives "hobby/control/devices/cmd".
				String topic = command.split("\\.")[0];
				JSONObject json = null;
				
				// Control payloads are checked and wrapped by sendCommand; list payloads are sent
				// as given.
				if (command.equals("hobby/control/devices/cmd.devices.control")) {
					
					json = sendCommand(value);
				}
				else if (command.equals("hobby/control/devices/cmd.devices.list")) {
					json = new JSONObject(value);
				}

				MqttMessage message = new MqttMessage(json.toString().getBytes());
				message.setRetained(messageRetain);
				message.setQos(messageQos);
				client.publish(topic, message);				
				// Echoes the sent payload into the publish io value.
				ioWriteForced("publish", message.toString());
			}
			else if (name.startsWith("action.")) {
				
				// Strips the seven characters of "action.".
				controlDevicesFromUI(name.substring(7), value);
			}
		} catch (Exception e) {
			
			errorLog("Command failed - " + e.getLocalizedMessage());
		}
	}
	
	// Writes without events during the first loop if startupevents = false.
	@Override
	protected void ioWrite(String name, String value) {
	
		if ( !firstloop || startupevents ) 
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
	}
	
	@Override
	public void connectionLost(Throwable cause) {}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		

		// The raw list reply is stored in devices.list before it is parsed; messages on other
		// topics are ignored.
		if (topic.equals("hobby/control/devices/rsp")) {
			ioWriteForced("devices.list", message.toString());
			getAllActions(message);
		}
		else if (topic.equals("hobby/control/devices/evt")) {
			getStatus(message);
		}
		else if (topic.equals("hobby/control/devices/err")) {
			getErrors(message);
		}
	}
	
	/**
	 * A failed subscribe is swallowed and stops the remaining topics; loop resubscribes only after
	 * a later disconnect.
	 */
	private void makeSubscriptions() {			
		
		try {
			for (String topic : topicsList) {
				client.subscribe(topic, messageQos);
			}
		} catch (MqttException me) {}
	}
	
	/**
	 * Builds an SSLContext whose trust manager is the one given below and installs its socket
	 * factory in the connect options.
	 */
	private void verifyCertificateChain(MqttConnectOptions options) throws KeyManagementException, NoSuchAlgorithmException {
	
		TrustManager[] trustCerts = new TrustManager[] {
			new X509ExtendedTrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					// Trust always - do nothing
				}
				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException  {
					// Trust always - do nothing
				}
				public void checkClientTrusted(X509Certificate[] xcs, String string, Socket socket) throws CertificateException {
					// Trust always - do nothing
				}
				public void checkClientTrusted(X509Certificate[] xcs, String string, SSLEngine ssle) throws CertificateException {
					// Trust always - do nothing
				}
				// Requires each certificate's issuer to equal the next one's subject and its
				// signature to verify with that next certificate's key.
				public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
					
					// Verify that certificates chain
					try {
						// For [leaf, intermediate, root] this checks leaf against intermediate and
						// intermediate against root.
						for (int i=0; i < certs.length - 1; i++) {
						    X509Certificate cert1 = certs[i];
						    X509Certificate cert2 = certs[i + 1];
						    if (!cert1.getIssuerX500Principal().equals(cert2.getSubjectX500Principal())) {
						        throw new CertificateException("exception while validating certificates - certificates do not chain");
						    }
						    certs[i].verify(certs[i + 1].getPublicKey());
						}
						
					    // check the root cert in the bundle is self-signed if there is a root cert
						X509Certificate rootCert = certs[certs.length - 1];
					    // The last certificate is signature-checked against itself only when it
					    // names itself as issuer.
					    if (rootCert.getIssuerX500Principal().equals(rootCert.getSubjectX500Principal())) {
					        rootCert.verify(rootCert.getPublicKey());
					    }
					} catch (InvalidKeyException e) {
						// Checked exceptions from verify are rethrown as CertificateException so
						// the handshake fails.
						throw new CertificateException("exception while validating certificates - " + e.getLocalizedMessage());
					} catch (NoSuchAlgorithmException e) {
						throw new CertificateException("exception while validating certificates - " + e.getLocalizedMessage());
					} catch (NoSuchProviderException e) {
						throw new CertificateException("exception while validating certificates - " + e.getLocalizedMessage());
					} catch (SignatureException e) {
						throw new CertificateException("exception while validating certificates - " + e.getLocalizedMessage());
					}
				}
				public void checkServerTrusted(X509Certificate[] xcs, String string, SSLEngine ssle) throws CertificateException {
					// Trust always - do nothing
				}		
				
			}
		};

		// Install the chain-checking trust manager
		SSLContext sc = SSLContext.getInstance("SSL");
		// Passing null key managers means no client certificate is offered.
		sc.init(null, trustCerts, new SecureRandom());
		options.setSocketFactory(sc.getSocketFactory());
	}
	
	// Saves all available actions received and controls any device that is on or off
	// Also stores all defined names (already transformed to valid object names) to ensure that no names are used twice.
	private void getAllActions(MqttMessage msg) {
		
		try {
			// Expects Params[0].Devices[], each device carrying Type, Model, Uuid, Name and
			// Properties; any parse error silently skips the remaining devices.
			JSONObject json = new JSONObject(msg.toString());
			JSONArray jsonarray = json.getJSONArray("Params");
			json = jsonarray.getJSONObject(0);
			jsonarray = json.getJSONArray("Devices");
			for (int i = 0; i < jsonarray.length(); i++) {
				json = jsonarray.getJSONObject(i);
				String type = json.getString("Type");
				String model = json.getString("Model");

				if (type.equals("action") && (model.equals("light") || model.equals("dimmer"))) {
					String uuid = json.getString("Uuid");
					// Called once per kept device, so each one counts toward duplicate suffixes.
					String newname = transformName(json.getString("Name"));
					nikoActions.put(uuid, new NikoAction(json, newname));
					// Applies the state carried in the list reply right away.
					controlDeviceFromNiko(json.getString("Model"), newname, json.getJSONArray("Properties"));
					ioWrite("action."+newname+".uuid", uuid);
				}
			}						
		} catch (Exception e) {}
	}
	
	/**
	 * Events carry only Uuid and Properties here; name and model come from the stored action, and
	 * unknown Uuids are skipped.
	 */
	private void getStatus(MqttMessage msg) {
		
		try {
			JSONObject json = new JSONObject(msg.toString());
			JSONArray devices = json.getJSONArray("Params");
			json = devices.getJSONObject(0);
			devices = json.getJSONArray("Devices");
			for (int i = 0; i < devices.length(); i++) {
				json = devices.getJSONObject(i);
				String uuid = json.getString("Uuid");
				if (nikoActions.containsKey(uuid)) {
					String name = nikoActions.get(uuid).getName();
					String model = nikoActions.get(uuid).getModel();
					JSONArray properties = json.getJSONArray("Properties");
					controlDeviceFromNiko(model, name, properties);					
				}
			}
		} catch (Exception e) {}
	}	
	
	private void getErrors(MqttMessage msg) {
		
		try {
		
			// A missing ErrMessage or ErrCode key drops the whole error silently.
			JSONObject json = new JSONObject(msg.toString());
			String errMsg = json.getString("ErrMessage");
			String errCode = json.getString("ErrCode");
			ioWriteForced("error.message", errMsg);
			ioWriteForced("error.code", errCode);
			
		} catch (Exception e) {}
	}
	
	/**
	 * Wraps a value like {"Devices":[...]} as {"Method":"devices.control","Params":[value]},
	 * throwing with the Uuid when a device is not in nikoActions.
	 */
	private JSONObject sendCommand(String msg) throws Exception {
		
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("Method", "devices.control");
			
			JSONArray params = new JSONArray();
			JSONObject innerjson = new JSONObject(msg);
			
			JSONArray devices = innerjson.getJSONArray("Devices");
			for (int i = 0; i < devices.length(); i++) {
				// Ensure that uuid exists
				JSONObject temp = devices.getJSONObject(i);
				String uuid = temp.getString("Uuid");
				if (!nikoActions.containsKey(uuid))
					throw new Exception("uuid " + uuid + " - doesn't exist");
			}
			params.put(innerjson);
			json.put("Params", params);
			
			return json;
			
		} catch (Exception e) {
			
			throw new Exception(e.getLocalizedMessage());
		}
	}
	
	/**
	 * "Kitchen Light" becomes "kitchen_light"; a second one becomes "kitchen_light_2", a third
	 * "kitchen_light_3". Only spaces are replaced.
	 */
	private String transformName(String old) {
		
		String temp = old.trim().toLowerCase().replace(' ', '_');
		String newName;
		if (actionNames.containsKey(temp)) {
			int occurrences = actionNames.get(temp);
			occurrences++;
			newName = temp + "_" + occurrences;
			actionNames.put(temp, occurrences);
		}
		else {
			newName = temp;
			actionNames.put(newName, 1);
		}
		return newName;
	}
	
	/**
	 * Scans every stored action for a matching name; lights use deviceSet type 1 and dimmers type
	 * 11.
	 */
	public void controlDevicesFromUI(String name, String value) {
		
		for (String uuid : nikoActions.keySet()) {
			
			NikoAction action = nikoActions.get(uuid);
			String actionName = action.getName();
			String model = action.getModel();
			
			if (name.equals(actionName) && (model.equals("light") || model.equals("dimmer"))) {
				int deviceType = model.equals("light") ? 1 : 11;
				
				try {
					JSONObject json = new JSONObject();
					JSONArray devices = new JSONArray();
					JSONObject device = new JSONObject();
					device.put("Uuid", uuid);
					JSONArray properties = new JSONArray();
					JSONObject property = new JSONObject();
					
					// "on" sends the last stored brightness, or 100 when none is stored or it is
					// 0; with 40 stored it sends Brightness "40" and writes "40%".
					if (value.equals("on")) {
						
						Integer level = dimmerStates.get(name);
						if (level == null || level.intValue() == 0) {
							deviceSet(deviceType, "action." + name, "100%", null);
							property.put("Brightness", "100");
							ioWriteForced("action." + name, "100%");
						}
						else {				
							deviceSet(deviceType, "action." + name, level + "%", null);
							property.put("Brightness", String.valueOf(level));
							ioWriteForced("action." + name, level + "%");
						}
						
						properties.put(property);
						property = new JSONObject();
						property.put("Status", "On");
						properties.put(property);
					}
					else if (value.equals("off")) {
					
						// "off" writes "0" to the io value and sends Status Off.
						deviceSet(deviceType, "action." + name, "off", null);
						ioWriteForced("action." + name, "0");
						property.put("Status", "Off");
						properties.put(property);
					}
					else if (deviceType == 1) {
						deviceSet(deviceType, "action." + name, value, null);
						ioWriteForced("action." + name, value);
						property.put("Status", value.equals("1") ? "On" : "Off");
						properties.put(property);
					}
					else {							
						deviceSet(deviceType, "action." + name, value + "%", null);
						dimmerStates.put(name, Integer.parseInt(value));
						ioWrite("action." + name, value + (value.equals("0") ? "" : "%"));
						property.put("Brightness", value);
						properties.put(property);
						property = new JSONObject();
						property.put("Status", value.equals("0") ? "Off" : "On");
						properties.put(property);
					}

					device.put("Properties", properties);
					devices.put(device);
					json.put("Devices", devices);
					// Handed to the publish name so command validates and sends it.
					ioSet("publish.hobby/control/devices/cmd.devices.control", json.toString());
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Parse errors are swallowed, leaving the io value unchanged.
	 */
	public void controlDeviceFromNiko(String model, String name, JSONArray properties) {

		try {
			if (model.equals("light")) {
				// Lights read only the first property and expect a Status key in it.
				JSONObject property = properties.getJSONObject(0);
				String status = property.getString("Status").equals("On") ? "1" : "0" ; 
				deviceSet(1, "action." + name, status, null);
				ioWriteForced("action." + name, status);
			}
			else if (model.equals("dimmer")){
				String brightness = null;
				String status = "Off";
				// Properties are scanned in order and later keys override earlier ones;
				// [{"Status":"On"},{"Brightness":"75"}] stores 75 and writes "75%".
				for (int i = 0; i < properties.length(); i++) {
					JSONObject property = properties.getJSONObject(i);
					try {
						brightness = property.getString("Brightness");
					} catch (Exception e) {}
					try {
						status = property.getString("Status");
					} catch (Exception e) {}
				}
				if (brightness != null)
					dimmerStates.put(name, Integer.parseInt(brightness));
				if (status.equals("On")) {
					deviceSet(11, "action." + name, brightness + "%", null);
					ioWriteForced("action." + name, brightness + "%");
				}
				else {
					deviceSet(11, "action." + name, "0%", null);
					// Off writes "0", matching the value the UI path writes for off.
					ioWriteForced("action." + name, "0");
				}
			} 
		} catch (Exception e) {}
	}
}
