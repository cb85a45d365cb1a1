/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHHueParsingError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK: connects to the bridges found by PHBridgeSearchManager, runs the push-link authentication that gives
 * a user name, and keeps the lights of the connected bridges up to date (the heartbeat), telling its listeners.
 */
public class PHHueSDK {
	/** getSDKService: the bridge search manager. */
	static final byte SEARCH_BRIDGE = 1;
	private static final long PUSHLINK_TIMEOUT = 30000L;

	private String appName = "hue";
	private String deviceName = "";
	private final PHNotificationManager notificationManager = new PHNotificationManager();
	private final Hashtable<String, PHBridge> connected = new Hashtable<String, PHBridge>();
	private final Hashtable<PHBridge, PHAccessPoint> accessPoints = new Hashtable<PHBridge, PHAccessPoint>();
	private final Hashtable<PHBridge, Thread> heartbeats = new Hashtable<PHBridge, Thread>();
	private final Vector<Thread> threads = new Vector<Thread>();
	private PHBridge selectedBridge;
	private volatile boolean destroyed = false;

	private PHHueSDK() {
	}

	public static PHHueSDK create() {
		return new PHHueSDK();
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public PHNotificationManager getNotificationManager() {
		return notificationManager;
	}

	public Object getSDKService(byte service) {
		return service == SEARCH_BRIDGE ? new PHBridgeSearchManager(this) : null;
	}

	public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
		return connected.containsKey(accessPoint.address());
	}

	/**
	 * Connects with the access point's user name: onBridgeConnected when the bridge knows it,
	 * onAuthenticationRequired when there is none or the bridge refuses it (error type 1).
	 */
	public void connect(final PHAccessPoint accessPoint) {
		start(new Runnable() {
			public void run() {
				String username = accessPoint.getUsername();
				try {
					if (username != null && !username.isEmpty()) {
						String base = "http://" + accessPoint.address() + "/api/" + username;
						Object config = parse(PHBridge.httpRequest("GET", base + "/config", null));
						if (config instanceof JSONObject) {
							String mac = ((JSONObject) config).optString("mac", accessPoint.getMacAddress());
							PHBridge bridge = new PHBridge(base, new PHBridgeConfiguration(mac));
							bridge.refreshLights();
							connected.put(accessPoint.address(), bridge);
							accessPoints.put(bridge, accessPoint);
							for (PHSDKListener l : notificationManager.listeners) l.onBridgeConnected(bridge, username);
							return;
						}
						JSONObject error = ((JSONArray) config).getJSONObject(0).getJSONObject("error");
						if (error.getInt("type") != 1) {
							notifyError(error.getInt("type"), error.optString("description"));
							return;
						}
					}
					for (PHSDKListener l : notificationManager.listeners) l.onAuthenticationRequired(accessPoint);
				} catch (Exception e) {
					notifyError(PHMessageType.BRIDGE_NOT_FOUND, "Connection to " + accessPoint.address() + " failed - " + e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Asks the bridge for a new user (POST /api) once a second until its link button is pressed, then connects
	 * with it; onError after 30 s without.
	 */
	public void startPushlinkAuthentication(final PHAccessPoint accessPoint) {
		start(new Runnable() {
			public void run() {
				long end = System.currentTimeMillis() + PUSHLINK_TIMEOUT;
				JSONObject request = new JSONObject().put("devicetype", (appName + "#" + deviceName));
				String message = "link button not pressed";
				while (!destroyed && System.currentTimeMillis() < end) {
					try {
						JSONObject reply = ((JSONArray) parse(PHBridge.httpRequest("POST", "http://" + accessPoint.address() + "/api", request.toString()))).getJSONObject(0);
						if (reply.has("success")) {
							accessPoint.setUsername(reply.getJSONObject("success").getString("username"));
							connect(accessPoint);
							return;
						}
						message = reply.getJSONObject("error").optString("description", message);
					} catch (Exception e) {
						message = e.getLocalizedMessage();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
				notifyError(PHMessageType.PUSHLINK_AUTHENTICATION_FAILED, "Authentication failed - " + message);
			}
		});
	}

	public void setSelectedBridge(PHBridge bridge) {
		selectedBridge = bridge;
	}

	/**
	 * Reads the bridge's lights every interval ms: onCacheUpdated when they changed, onConnectionLost when the
	 * bridge does not answer, onConnectionResumed when it answers again.
	 */
	public void enableHeartbeat(final PHBridge bridge, final Integer interval) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean lost = false;
				while (!destroyed && heartbeats.get(bridge) == Thread.currentThread()) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						return;
					}
					try {
						// Only the lights are read, so onCacheUpdated only ever carries
						// LIGHTS_CACHE_UPDATED; the SDK's heartbeat refreshes the whole bridge
						// cache.
						boolean changed = bridge.refreshLights();
						if (lost) {
							lost = false;
							for (PHSDKListener l : notificationManager.listeners) l.onConnectionResumed(bridge);
						}
						if (changed) {
							List<Integer> list = Collections.singletonList(PHMessageType.LIGHTS_CACHE_UPDATED);
							for (PHSDKListener l : notificationManager.listeners) l.onCacheUpdated(list, bridge);
						}
					} catch (org.json.JSONException e) {
						List<PHHueParsingError> list = new ArrayList<PHHueParsingError>();
						list.add(new PHHueParsingError(e.getLocalizedMessage()));
						for (PHSDKListener l : notificationManager.listeners) l.onParsingErrors(list);
					} catch (Exception e) {
						if (!lost) {
							lost = true;
							for (PHSDKListener l : notificationManager.listeners) l.onConnectionLost(accessPoints.get(bridge));
						}
					}
				}
			}
		}, "hue heartbeat");
		t.setDaemon(true);
		heartbeats.put(bridge, t);
		t.start();
	}

	public void disableAllHeartbeat() {
		for (Thread t : heartbeats.values()) t.interrupt();
		heartbeats.clear();
	}

	public void destroySDK() {
		destroyed = true;
		disableAllHeartbeat();
		for (Thread t : threads) t.interrupt();
		threads.clear();
		connected.clear();
		accessPoints.clear();
		selectedBridge = null;
	}

	void start(Runnable r) {
		Thread t = new Thread(r, "hue sdk");
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	void notifyError(int code, String message) {
		for (PHSDKListener l : notificationManager.listeners) l.onError(code, message);
	}

	private static Object parse(String json) {
		json = json.trim();
		return json.startsWith("[") ? new JSONArray(json) : new JSONObject(json);
	}
}
