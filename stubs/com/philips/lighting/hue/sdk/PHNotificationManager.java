/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners of an SDK instance. */
public class PHNotificationManager {
	final List<PHSDKListener> listeners = new CopyOnWriteArrayList<PHSDKListener>();

	PHNotificationManager() {
	}

	public void registerSDKListener(PHSDKListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}
}
