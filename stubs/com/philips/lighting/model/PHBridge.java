/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHLightListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A connected bridge: its API base (http://host:port/api/<user>) and the cache of its resources. */
public class PHBridge {
	private final String base;
	private final PHBridgeResourcesCache cache;
	private String lightsJson = null;

	/** base: http://host:port/api/<user>. */
	public PHBridge(String base, PHBridgeConfiguration configuration) {
		this.base = base;
		this.cache = new PHBridgeResourcesCache(configuration);
	}

	public PHBridgeResourcesCache getResourceCache() {
		return cache;
	}

	/**
	 * PUT /api/<user>/lights/<id>/state with the attributes set in lightState; the listener gets the bridge's
	 * answer: onStateUpdate, then onSuccess, or onError with the first error.
	 */
	public void updateLightState(String lightId, PHLightState lightState, PHLightListener listener) {
		// This stub sends the PUT and calls the listener on the caller's thread before returning,
		// unlike the hue SDK, which queues the request and answers on its own thread.
		try {
			JSONArray reply = new JSONArray(httpRequest("PUT", base + "/lights/" + lightId + "/state", lightState.toJson().toString()));
			Map<String, String> success = new HashMap<String, String>();
			List<PHHueError> errors = new ArrayList<PHHueError>();
			for (int i = 0; i < reply.length(); i++) {
				JSONObject o = reply.getJSONObject(i);
				if (o.has("success")) {
					JSONObject s = o.getJSONObject("success");
					for (Iterator<String> k = s.keys(); k.hasNext();) {
						String key = k.next();
						success.put(key, String.valueOf(s.get(key)));
					}
				} else if (o.has("error")) {
					JSONObject e = o.getJSONObject("error");
					errors.add(new PHHueError(e.optInt("type"), e.optString("description")));
				}
			}
			if (listener == null) return;
			listener.onStateUpdate(success, errors);
			if (errors.isEmpty()) listener.onSuccess();
			else listener.onError(errors.get(0).code, errors.get(0).message);
		} catch (Exception e) {
			if (listener != null) listener.onError(-1, e.getLocalizedMessage());
		}
	}

	/** Reads GET /api/<user>/lights into the cache; true when they changed since the last reading. */
	public boolean refreshLights() throws Exception {
		String json = httpRequest("GET", base + "/lights", null);
		JSONObject lights = new JSONObject(json);
		if (json.equals(lightsJson)) return false;
		Map<String, PHLight> map = new LinkedHashMap<String, PHLight>();
		for (String id : lights.keySet()) {
			JSONObject l = lights.getJSONObject(id);
			map.put(id, new PHLight(id, l.optString("name", id), PHLight.PHLightType.of(l.optString("type")), new PHLightState(l.getJSONObject("state"))));
		}
		cache.lights = map;
		lightsJson = json;
		return true;
	}

	/** An HTTP request with a JSON body (or none); returns the reply body, throws when the answer is not 200. */
	public static String httpRequest(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode() + " from " + url);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) data.write(buf, 0, n);
			in.close();
			return new String(data.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}
}
