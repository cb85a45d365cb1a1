/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.hue.sdk;

/** A bridge found by a search: its address, MAC address and the user name to reach it with. */
public class PHAccessPoint {
	private String ipAddress;
	final int port;
	private String macAddress;
	private String username;

	/**
	 * Package-private here, unlike the SDK, whose constructor is public.
	 */
	PHAccessPoint(String ipAddress, int port, String macAddress) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.macAddress = macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/** host:port of the bridge's HTTP server. */
	String address() {
		return ipAddress + ":" + port;
	}
}
