/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.model;

/** A light of the bridge, with the state it had at the last reading. */
public class PHLight extends PHBridgeResource {

	public enum PHLightType {
		CT_COLOR_LIGHT, COLOR_LIGHT, CT_LIGHT, DIM_LIGHT, ON_OFF_LIGHT, UNKNOWN_LIGHT;

		/** From the "type" of a light in the bridge's API. */
		static PHLightType of(String type) {
			if ("Extended color light".equalsIgnoreCase(type)) return CT_COLOR_LIGHT;
			if ("Color light".equalsIgnoreCase(type)) return COLOR_LIGHT;
			if ("Color temperature light".equalsIgnoreCase(type)) return CT_LIGHT;
			if ("Dimmable light".equalsIgnoreCase(type)) return DIM_LIGHT;
			if ("On/Off plug-in unit".equalsIgnoreCase(type) || "On/off light".equalsIgnoreCase(type)) return ON_OFF_LIGHT;
			return UNKNOWN_LIGHT;
		}
	}

	/** The "effect" of the light state. */
	public enum PHLightEffectMode {
		EFFECT_NONE("none"), EFFECT_COLORLOOP("colorloop");

		final String value;

		PHLightEffectMode(String value) {
			this.value = value;
		}
	}

	/** The "alert" of the light state: none, one breathe cycle (select), breathe cycles for 15 s (lselect). */
	public enum PHLightAlertMode {
		ALERT_NONE("none"), ALERT_SELECT("select"), ALERT_LSELECT("lselect");

		final String value;

		PHLightAlertMode(String value) {
			this.value = value;
		}
	}

	private final PHLightType lightType;
	private final PHLightState lastKnownLightState;

	PHLight(String identifier, String name, PHLightType lightType, PHLightState state) {
		super(identifier, name);
		this.lightType = lightType;
		this.lastKnownLightState = state;
	}

	public PHLightType getLightType() {
		return lightType;
	}

	public PHLightState getLastKnownLightState() {
		return lastKnownLightState;
	}
}
