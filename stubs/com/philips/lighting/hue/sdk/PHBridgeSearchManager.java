/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.raldabex.Configuration;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Bridge search. The SDK searched the LAN by UPnP (SSDP multicast) and the vendor's discovery portal; this
 * replacement asks the bridges at the addresses configured for the HUE I/O servers of raldabex.ini
 * (ioServersIP.<id>, ioServersPort.<id>, port 80 when not set) for their public configuration (GET /api/config)
 * and reports those that answer with their MAC address.
 */
public class PHBridgeSearchManager {
	private final PHHueSDK sdk;

	PHBridgeSearchManager(PHHueSDK sdk) {
		this.sdk = sdk;
	}

	/** Starts a search; the result comes as onAccessPointsFound, or onError when no bridge answers. */
	public void search(boolean upnp, boolean portal) {
		// The upnp and portal flags are ignored here, while the SDK searches by them.
		sdk.start(new Runnable() {
			public void run() {
				List<PHAccessPoint> found = new ArrayList<PHAccessPoint>();
				for (int i = 0; i < Configuration.ioServersName.size(); i++) {
					String name = Configuration.ioServersName.elementAt(i);
					InetSocketAddress address = Configuration.ioServersTCPAddress.elementAt(i);
					if (!"HUE".equalsIgnoreCase(Configuration.ioServersGetTypeByName(name)) || address == null) continue;
					String host = address.getHostString();
					int port = address.getPort() == 0 ? 80 : address.getPort();
					try {
						JSONObject config = new JSONObject(PHBridge.httpRequest("GET", "http://" + host + ":" + port + "/api/config", null));
						found.add(new PHAccessPoint(host, port, config.getString("mac")));
					} catch (Exception e) {
						sdk.notifyError(PHMessageType.BRIDGE_NOT_FOUND, "No bridge at " + host + ":" + port + " - " + e.getLocalizedMessage());
					}
				}
				if (found.isEmpty()) {
					sdk.notifyError(PHMessageType.BRIDGE_NOT_FOUND, "No bridge found");
				} else {
					for (PHSDKListener l : sdk.getNotificationManager().listeners) l.onAccessPointsFound(found);
				}
			}
		});
	}
}
