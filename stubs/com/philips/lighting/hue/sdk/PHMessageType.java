/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.hue.sdk;

/** Codes of the SDK's notifications. */
public class PHMessageType {
	/** In the list of onCacheUpdated: the lights of the cache changed. */
	public static final int LIGHTS_CACHE_UPDATED = 1;
	/** onError: no bridge answered the search. */
	static final int BRIDGE_NOT_FOUND = 1157;
	/** onError: the link button was not pressed during the push-link authentication. */
	static final int PUSHLINK_AUTHENTICATION_FAILED = 1158;

	private PHMessageType() {
	}
}
