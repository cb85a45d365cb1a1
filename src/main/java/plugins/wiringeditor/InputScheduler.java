/*
 * Represents an input of type "Scheduler" whose value is held in memory rather than read through
 * WiringEditor.ioGet. It is saved as a comma-separated record of id, name and value type. New
 * schedulers start as binary. Name and value type changes are stored only through that record.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class InputScheduler extends Input {
	private static final long serialVersionUID = 462479348729804190L;
	/**
	 * Null until setValue is called; it is not part of the stored record.
	 */
	private String value;

	public InputScheduler(String dbString) {
		this(Database.split(dbString, ','));
	}

	private InputScheduler(Vector<String> params) {
		super(params.get(0), "Scheduler", params.get(1), Integer.parseInt(params.get(2)));
	}

	public InputScheduler(String id, String name) {
		super(id, "Scheduler", name, VALUE_TYPE_BINARY);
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
	public String select(String list, boolean repeat, boolean up, String session) throws Exception {
		if (repeat) {
			WiringEditor.uiSet("input.id", "text", id, session);
			WiringEditor.uiSet("input.name", "text", name, session);
			// Passes the scheduler's id to the scheduler widget as its "groups" property.
			WiringEditor.uiSet("input.scheduler", "groups", id, session);
			return "page:scheduler.input.edit";
		} else {
			return super.select(list, repeat, up, session);
		}
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(boolean active) {
		// Maps true to "1" and false to "0", matching the binary value convention.
		value = active ? "1" : "0";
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
