/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

/** Events of the SDK, called on the SDK's threads. */
public interface PHSDKListener {
	void onAccessPointsFound(List<PHAccessPoint> accessPoints);

	void onAuthenticationRequired(PHAccessPoint accessPoint);

	void onBridgeConnected(PHBridge bridge, String username);

	void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge);

	void onConnectionLost(PHAccessPoint accessPoint);

	void onConnectionResumed(PHBridge bridge);

	void onError(int code, String message);

	void onParsingErrors(List<PHHueParsingError> parsingErrorsList);
}
