/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the SDK last read from a bridge: its configuration and lights. */
public class PHBridgeResourcesCache {
	private final PHBridgeConfiguration configuration;
	volatile Map<String, PHLight> lights = new LinkedHashMap<String, PHLight>();

	PHBridgeResourcesCache(PHBridgeConfiguration configuration) {
		this.configuration = configuration;
	}

	public PHBridgeConfiguration getBridgeConfiguration() {
		return configuration;
	}

	public List<PHLight> getAllLights() {
		return new ArrayList<PHLight>(lights.values());
	}

	/** Lights by identifier. */
	public Map<String, PHLight> getLights() {
		return lights;
	}
}
