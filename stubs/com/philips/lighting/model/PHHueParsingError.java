/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.model;

/** A bridge answer that could not be read. */
public class PHHueParsingError {
	final String message;

	public PHHueParsingError(String message) {
		this.message = message;
	}
}
