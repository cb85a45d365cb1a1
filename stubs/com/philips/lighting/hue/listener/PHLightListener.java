/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

/** Answer to a light request (PHBridge.updateLightState). */
public interface PHLightListener {
	void onSuccess();

	void onError(int code, String message);

	/** The attributes the bridge set (address -> value) and the errors it returned. */
	void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute);

	void onSearchComplete();

	void onReceivingLights(List<PHBridgeResource> lights);

	void onReceivingLightDetails(PHLight light);
}
