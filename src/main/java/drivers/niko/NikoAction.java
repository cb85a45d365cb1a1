/*
 * Holds one light or dimmer action from the device list: the unique name chosen by Driver plus the
 * Model and Properties read from the device JSON, whose missing keys make the constructor throw.
 */
package drivers.niko;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NikoAction {
	
	private String name;
	private String model;
	private JSONArray properties;

	public NikoAction(JSONObject msg, String name) throws JSONException {
		this.name = name;
		this.model = msg.getString("Model");
		this.properties = msg.getJSONArray("Properties");
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public JSONArray getProperties() {
		return properties;
	}

}
