/*
 * Groups several inputs under a generated id and shows them as one input of type "Group". A group
 * is saved as a comma-separated record of id, name, value type and member ids, with commas
 * doubled. On load its members are id-only placeholders. check() swaps them for the current
 * instances from WiringEditor.inputs and marks the group not ready if any are missing. setMembers
 * checks member count, value type and recursion before it replaces the members. Name and value
 * type live only in the record, not in per-id variables.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class InputGroup extends Input {
	private static final long serialVersionUID = -7186055322264801949L;

	/**
	 * Numbers new group ids and is saved to "in_groups_count" after each use.
	 */
	static int in_groups_count;
	Vector<Input> members = null;
	boolean ready = true;

	public InputGroup(String dbString) {
		this(Database.split(dbString, ','));
	}

	private InputGroup(Vector<String> params) {
		// A record such as "_in_group_3,Hall,0,in1,in2" gives id "_in_group_3", name "Hall", value
		// type 0 and members in1 and in2.
		super(params.get(0), "Group", params.get(1), Integer.parseInt(params.get(2)));
		members = new Vector<Input>(params.size() - 3);
		// Members after the third field become placeholders that load nothing from the database.
		for (int i = 3; i < params.size(); i++)
			members.add(new Input(params.get(i)));
	}

	public InputGroup(String name, String membersList) throws WiringEditor.UserException {
		super(generateID(), "Group", name, Input.VALUE_TYPE_UNKNOWN);
		setMembers(membersList);
	}

	private static String generateID() {
		// The increment happens after the read: with a count of 3 the id is "_in_group_3" and 4 is
		// saved.
		String id = "_in_group_" + Integer.toString(in_groups_count++);
		Database.save("in_groups_count", in_groups_count);
		return id;
	}

	@Override
	public void setName(String name) {
		// Unlike Input.setName, nothing is written per id, because the name persists in the
		// group's record.
		this.name = name;
	}

	@Override
	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	@Override
	public void onRemove() {
	}

	void setMembers(String membersList) throws WiringEditor.UserException {
		String[] ms = membersList.split(",");
		// A list with no comma splits into one element, so at least two ids are needed.
		if (ms.length < 2) throw new WiringEditor.UserException(UIText.SELECT_AT_LEAST_TWO_MEMBERS);
		// The group takes the first known member type. Unknown members are ignored, and any later
		// known type that differs is rejected: UNKNOWN, LEVEL, LEVEL gives LEVEL, while BINARY
		// then LEVEL fails.
		valueType = VALUE_TYPE_UNKNOWN;
		Vector<Input> newMembers = new Vector<Input>(ms.length);
		for (String m : ms) {
			Input input = (Input) WiringEditor.inputs.get(m);
			if ((valueType == VALUE_TYPE_UNKNOWN) && (input.valueType != VALUE_TYPE_UNKNOWN)) {
				valueType = input.valueType;
			} else if (input.valueType != VALUE_TYPE_UNKNOWN) {
				if (input.valueType != valueType)
					throw new WiringEditor.UserException(UIText.THE_SELECTED_INPUTS_HAVE_DIFFERENT_VALUE_TYPES);
			}
			newMembers.add(input);
		}
		// A member that is this group or contains it at any depth would make a cycle. The check
		// uses the new list before it is installed.
		for (Input m : newMembers)
			if (m.matches(this))
				throw new WiringEditor.UserException(UIText.THE_MEMBER + " '" + m.name + "' " + UIText.CREATES_A_RECURSION);
		// Members change only after every check has passed, so a rejected list leaves the old
		// members in place.
		members = newMembers;
	}

	@Override
	public String select(String list, boolean repeat, boolean up, String session) throws Exception {
		if (repeat) {
			WiringEditor.uiSet("input.id", "text", id, session);
			WiringEditor.uiSet("input.name", "text", name, session);
			String mems = "";
			for (Input i : members)
				mems += "," + i.id;
			// substring(1) drops the leading comma built by the loop.
			WiringEditor.uiSet("input.group.members.list", "value", mems.substring(1), session);
			WiringEditor.uiSet("input.group.members.list", "visible", "true", session);
			return "page:group.input.edit";
		} else {
			return super.select(list, repeat, up, session);
		}
	}

	@Override
	protected String getInputRow() {
		String row = "<table class=\"listtable\">";
		row += "<colgroup><col class=\"id\"></colgroup>";
		// A group with missing members shows its name struck through.
		row += "<tr><td colspan=\"2\" class=\"name\">" + (ready ? escapeHtml(name) : ("<del>" + escapeHtml(name) + "</del>")) + "</td></tr>";
		row += "<tr>";
		String ms = "";
		for (Input i : members)
			ms += " - " + escapeHtml(i.name);
		// substring(3) drops the leading " - " separator.
		row += "<td class=\"id\">" + ms.substring(3) + "</td>";
		row += "<td class=\"type\">" + escapeHtml(typeName) + "</td>";
		row += "</tr></table>";
		return row;
	}

	private static String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public void check() {
		ready = true;
		// Each placeholder is replaced by the live input with the same id, so hasInput and matches
		// compare real instances. A missing member keeps its placeholder and sets ready to false.
		for (int x = 0; x < members.size(); x++) {
			Input i = WiringEditor.inputs.get(members.get(x).id);
			if (i == null) {
				ready = false;
			} else {
				members.set(x, i);
			}
		}
	}

	public boolean hasInput(Input i) {
		for (Input m : members) {
			// Compares by identity, so it finds only instances installed by setMembers or check().
			if (i == m) return true;
		}
		return false;
	}

	@Override
	public boolean matches(Input anotherInput) {
		// Recurses through nested groups, so a group also matches anything one of its member
		// groups matches.
		if (this == anotherInput) return true;
		for (Input m : members) {
			if (m.matches(anotherInput)) return true;
		}
		return false;
	}

	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		// Commas in the id, name and member ids are doubled so Database.split with ',' restores
		// them.
		dbString.append(id.replace(",", ",,")).append(",");
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(valueType);
		for (Input i : members)
			dbString.append(',').append(i.id.replace(",", ",,"));
		return dbString.toString();
	}
}
