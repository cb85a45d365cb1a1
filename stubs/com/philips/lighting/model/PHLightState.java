/*
 * Philips hue SDK replacement (com.philips.lighting.*): a small working replacement of the classes and members
 * that drivers/hue calls, own code written from its callers. It talks HTTP/JSON to the bridges with the hue
 * bridge's public REST API (/api, /api/<user>/config, /api/<user>/lights, /api/<user>/lights/<id>/state).
 */
package com.philips.lighting.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A light state: read from a light's "state" in the bridge's API, or the attributes to set with
 * PHBridge.updateLightState (only those set are sent). Brightness and saturation 0..254, hue 0..65535,
 * colour temperature in mired, CIE x y.
 */
public class PHLightState {
	private Boolean on;
	private Integer brightness;
	private Integer hue;
	private Integer saturation;
	private Float x;
	private Float y;
	private Integer ct;
	private PHLight.PHLightEffectMode effectMode;
	private PHLight.PHLightAlertMode alertMode;
	private Boolean reachable;

	public PHLightState() {
	}

	public PHLightState(PHLightState state) {
		on = state.on;
		brightness = state.brightness;
		hue = state.hue;
		saturation = state.saturation;
		x = state.x;
		y = state.y;
		ct = state.ct;
		effectMode = state.effectMode;
		alertMode = state.alertMode;
		reachable = state.reachable;
	}

	/** From the "state" object of a light. */
	PHLightState(JSONObject json) {
		if (json.has("on")) on = json.getBoolean("on");
		if (json.has("bri")) brightness = json.getInt("bri");
		if (json.has("hue")) hue = json.getInt("hue");
		if (json.has("sat")) saturation = json.getInt("sat");
		if (json.has("xy")) {
			x = (float) json.getJSONArray("xy").getDouble(0);
			y = (float) json.getJSONArray("xy").getDouble(1);
		}
		if (json.has("ct")) ct = json.getInt("ct");
		if (json.has("effect")) effectMode = "colorloop".equals(json.getString("effect")) ? PHLight.PHLightEffectMode.EFFECT_COLORLOOP : PHLight.PHLightEffectMode.EFFECT_NONE;
		if (json.has("alert")) alertMode = "select".equals(json.getString("alert")) ? PHLight.PHLightAlertMode.ALERT_SELECT
			: "lselect".equals(json.getString("alert")) ? PHLight.PHLightAlertMode.ALERT_LSELECT : PHLight.PHLightAlertMode.ALERT_NONE;
		reachable = json.optBoolean("reachable", true);
	}

	/** The body of PUT /api/<user>/lights/<id>/state. */
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (on != null) json.put("on", on.booleanValue());
		if (brightness != null) json.put("bri", brightness.intValue());
		if (hue != null) json.put("hue", hue.intValue());
		if (saturation != null) json.put("sat", saturation.intValue());
		if (x != null && y != null) json.put("xy", new JSONArray().put(x.doubleValue()).put(y.doubleValue()));
		if (ct != null) json.put("ct", ct.intValue());
		if (effectMode != null) json.put("effect", effectMode.value);
		if (alertMode != null) json.put("alert", alertMode.value);
		return json;
	}

	public Boolean isOn() {
		return on;
	}

	public void setOn(Boolean on) {
		this.on = on;
	}

	public Integer getBrightness() {
		return brightness;
	}

	public void setBrightness(Integer brightness) {
		this.brightness = brightness;
	}

	public Integer getHue() {
		return hue;
	}

	public void setHue(Integer hue) {
		this.hue = hue;
	}

	public Integer getSaturation() {
		return saturation;
	}

	public void setSaturation(Integer saturation) {
		this.saturation = saturation;
	}

	public void setX(Float x) {
		this.x = x;
	}

	public void setY(Float y) {
		this.y = y;
	}

	public void setCt(Integer ct) {
		this.ct = ct;
	}

	public void setEffectMode(PHLight.PHLightEffectMode effectMode) {
		this.effectMode = effectMode;
	}

	public void setAlertMode(PHLight.PHLightAlertMode alertMode) {
		this.alertMode = alertMode;
	}

	public Boolean isReachable() {
		return reachable;
	}
}
