/*
 * Represents an input of type "User" driven by UI events; its last value is kept in memory and
 * returned by getValue. It is saved as a comma-separated record of id, name and value type. Name
 * and value type changes are stored only through that record. setValue turns event parameters into
 * values, with extra handling for binary inputs.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class InputUser extends Input {
	private static final long serialVersionUID = 561832930921624713L;
	private String value;

	public InputUser(String dbString) {
		this(Database.split(dbString, ','));
	}

	private InputUser(Vector<String> params) {
		super(params.get(0), "User", params.get(1), Integer.parseInt(params.get(2)));
	}

	public InputUser(String id, String name, int valueType) {
		super(id, "User", name, valueType);
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	@Override
	public void onRemove() {
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Stores the value derived from a UI event parameter.
	 *
	 * @param param
	 * @return the value to propagate, or null for repeat events
	 */
	public String setValue(String param) {
		// For binary inputs: a parameter without '/' stores "0" and returns "1"; ".../down" stores
		// and returns "1"; any "/repeat" returns null and keeps the value; ".../up" or ".../stop"
		// stores and returns "0".
		if (valueType == VALUE_TYPE_BINARY) {
			if (param.indexOf('/') < 0) {
				value = "0";
				return "1";
			} else if (param.endsWith("/down")) {
				value = "1";
				return "1";
			} else if (param.contains("/repeat")) {
				return null;
			} else if (param.endsWith("/up") || param.endsWith("/stop")) {
				value = "0";
				return "0";
			}
		}
		// Non-binary inputs, and binary parameters that match none of the patterns, store and
		// return the parameter unchanged.
		value = param;
		return param;
	}

	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		dbString.append(id.replace(",", ",,")).append(",");
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(valueType);
		return dbString.toString();
	}
}
