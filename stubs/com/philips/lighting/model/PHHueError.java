/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.model;

/** An error the bridge returned for an attribute: its type and description. */
public class PHHueError {
	final int code;
	final String message;

	PHHueError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
