/*
 * Models an input datapoint with a fixed id, a display name, a type label and a value type of
 * unknown, binary or level. Name and value type are stored per input under id+".name" and
 * id+".valuetype", and defaults are used when they are missing. getRow decides from the list id
 * and the filter whether the input appears in a UI list, returning null to hide it. select drives
 * the shared UI state and refreshes the input, output and wiring lists. Subclasses replace the
 * per-id storage with their own record strings.
 */
package plugins.wiringeditor;

public class Input implements Listable {
	private static final long serialVersionUID = 2251002839992217691L;

	static final int VALUE_TYPE_UNKNOWN = -1;
	static final int VALUE_TYPE_BINARY = 0;
	static final int VALUE_TYPE_LEVEL = 1;

	final String id;
	String name;
	String typeName;
	int valueType;

	/**
	 * Sets only the id and loads nothing. InputGroup uses it for member placeholders that check()
	 * later swaps for real inputs.
	 */
	protected Input(String id)  {
		this.id = id;
	}

	public Input(String id, String typeName, String name, int valueType) {
		this.id = id;
		this.name = name;
		this.typeName = typeName;
		this.valueType = valueType;
	}

	public Input(String id, String typeName) {
		// The name falls back to the id and the value type to VALUE_TYPE_UNKNOWN when nothing is
		// stored or the stored text fails to load.
		this(id, typeName, loadName(id), loadValueType(id));
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	private static String loadName(String id) {
		try {
			return Database.loadString(id + ".name");
		} catch (Exception e) {
			return id;
		}
	}

	private static int loadValueType(String id) {
		try {
			return Database.loadInt(id + ".valuetype");
		} catch (Exception e) {
			return VALUE_TYPE_UNKNOWN;
		}
	}

	@Override
	public String getRow(String list, Object filter) {
		// Group member lists show every input by plain name, with no filtering.
		if (list.startsWith("input.group.")) {
			return name;
		}
		if (list.startsWith("wiring.")) {
			// In wiring lists the filter is a scheme string, and without one every input is
			// listed.
			if ((filter == null) || !(filter instanceof String)) return name;
			String scheme = (String) filter;
			// These schemes accept only binary inputs or inputs of unknown type, so level inputs
			// are hidden.
			if (scheme.equals("onoff") || scheme.equals("blind") || scheme.equals("scenario")) {
				if ((valueType == VALUE_TYPE_BINARY) || (valueType == VALUE_TYPE_UNKNOWN)) return name;
				return null;
			}
			if (scheme.startsWith("dimmer/")) {
				// The function id is the text after the first '/', so "dimmer/1" gives 1. Ids 0 to
				// 2 filter like the binary schemes, and any other id shows all inputs.
				int funcId = Integer.parseInt(scheme.split("/")[1]);
				if ((funcId == 0) || (funcId == 1) || (funcId == 2)) {
					if ((valueType == VALUE_TYPE_BINARY) || (valueType == VALUE_TYPE_UNKNOWN)) return name;
					return null;
				}
			}
			return name;
		}
		if (list.startsWith("input.")) {
			// The full row is shown when there is no filter or a string filter, when a Wiring
			// filter contains this input, when an Output filter is wired to it, or when an Input
			// filter is this input or a member of this group.
			if ((filter == null) ||
				((filter instanceof String))
				|| (((filter instanceof Wiring)) && (((Wiring)filter).hasInput(this)))
				|| (((filter instanceof Output)) && (isWiredTo((Output) filter)))
				|| (((filter instanceof Input))
					&& ((filter == this)
						|| (((this instanceof InputGroup)) && (((InputGroup) this).hasInput((Input)filter)))))) {
				return getInputRow();
			}
		}
		// Lists with any other prefix get null, which makes ListManager leave the input out.
		return null;
	}

	protected String getInputRow() {
		String row = "<table class=\"listtable\">";
		row += "<colgroup><col class=\"id\"></colgroup>";
		row += "<tr><td colspan=\"2\" class=\"name\">" + escapeHtml(name) + "</td></tr>";
		row += "<tr>";
		row += "<td class=\"id\">" + escapeHtml(id) + "</td>";
		// An input without a type label is shown as "IO Datapoint".
		row += "<td class=\"type\">" + ((typeName == null) ? "IO Datapoint" : escapeHtml(typeName)) + "</td>";
		row += "</tr></table>";
		return row;
	}

	private static String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	protected boolean isWiredTo(Output o) {
		// Scans every wiring for one that holds both this input and the given output.
		for (Wiring w : WiringEditor.wirings.values()) {
			if (w.hasOutput(o) && w.hasInput(this)) return true;
		}
		return false;
	}

	@Override
	public String select(String list, boolean repeat, boolean up, String session) throws Exception {
		// A repeat event opens the edit page with the id, name and value type filled in, but only
		// in expert mode. Otherwise it returns "!" and changes nothing.
		if (repeat) {
			if (!WiringEditor.expertMode) {
				return "!";
			}
			WiringEditor.uiSet("input.id", "text", id, session);
			WiringEditor.uiSet("input.name", "text", name, session);
			WiringEditor.uiSet("input.valtype", "visible", "true", session);
			if (valueType == VALUE_TYPE_BINARY) {
				WiringEditor.uiSet("input.valtype", "value", "01", session);
			} else if (valueType == VALUE_TYPE_LEVEL) {
				WiringEditor.uiSet("input.valtype", "value", "lvl", session);
			} else {
				// An unknown value type shows as an empty choice.
				WiringEditor.uiSet("input.valtype", "value", "", session);
			}
			return "!page:input.edit";
		} else {
			// Only the release event changes the selection, and repeat-free presses do nothing
			// until then.
			if (up) {
				String nowSelected = WiringEditor.uiGet("input.list", "value", session);
				// Selecting the input that is already selected deselects it: all three selections
				// are cleared and the lists are redrawn unfiltered for every session.
				if ((nowSelected != null) && (nowSelected.equals(id))) {
					WiringEditor.uiClear(session);
					WiringEditor.uiSet("input.list", "value", "", session);
					WiringEditor.uiSet("output.list", "value", "", session);
					WiringEditor.uiSet("wiring.list", "value", "", session);
					WiringEditor.inputs.update(null);
					WiringEditor.outputs.update(null);
					WiringEditor.wirings.update(null);
				} else {
					// Otherwise this input becomes the selection and the three lists are redrawn
					// for this session filtered by it.
					WiringEditor.uiSet("input.list", "value", id, session);
					WiringEditor.uiSet("output.list", "value", "", session);
					WiringEditor.uiSet("wiring.list", "value", "", session);
					WiringEditor.inputs.update(this, session);
					WiringEditor.outputs.update(this, session);
					WiringEditor.wirings.update(this, session);
				}
			}
		}
		return "!";
	}

	@Override
	public int compare(Listable anotherListable) {
		if (anotherListable instanceof Input) {
			Input i = (Input)anotherListable;
			// Orders inputs by name, ignoring case; non-Input entries compare as equal.
			return name.toLowerCase().compareTo(i.name.toLowerCase());
		}
		return 0;
	}

	public void setName(String name) throws Exception {
		this.name = name;
		// The name is set before saving, so Database.save's exception for an empty name leaves it
		// changed in memory but not stored.
		Database.save(id + ".name", name);
	}

	public String getValue() {
		return WiringEditor.ioGet(id);
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
		Database.save(id + ".valuetype", valueType);
	}

	/**
	 * A plain input matches only itself. InputGroup widens this to its members so setMembers can
	 * detect cycles.
	 */
	public boolean matches(Input anotherInput) {
		if (this == anotherInput) return true;
		return false;
	}

	@Override
	public void onRemove() {
		// Clears both per-id variables written by setName and setValueType.
		Database.delete(id + ".name");
		Database.delete(id + ".valuetype");
	}

	@Override
	public String toDBString() {
		return null;
	}

}
