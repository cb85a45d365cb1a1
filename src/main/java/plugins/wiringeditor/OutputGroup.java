package plugins.wiringeditor;

import java.util.Map;
import java.util.Vector;

/**
* Class thas represent a group of Outputs and provides them the capability to get "added" to Wirings,
* letting all these Outputs manipulated by a single Wiring object
*
*/
public class OutputGroup extends Output {
	private static final long serialVersionUID = -1653667228951034090L;
	
	/**
	 * Members have differing known types. -2 matches none of the typed wirings, so a mixed group
	 * fails every wiring type check.
	 */
	static final int VALUE_TYPE_MIXED = -2;
	
	Vector<Output> members = null;
	/**
	 * False after check() found a member id that no longer exists. The row then shows the name
	 * struck through.
	 */
	boolean ready = true;
	
	static int out_groups_count = 0;
	
	/**
	* Create a OutputGroup object from its dbString format, which is described in `toDBString`
	*
	* @param dbString the serialized format from database
	*/
	public OutputGroup(String dbString) {
		this(Database.split(dbString, ','));
	}

	/**
	* @param params equivalent to `split(dbString,',')`
	*
	* @see #OutputGroup(String)
	*/
	private OutputGroup(Vector<String> params) {
		// Layout is id,name,valueType,n, then n member ids, then scenario id/value pairs. For
		// example, "g,Hall,0,2,a,b,s1,null" gives members a and b and scenario s1.
		super(params.get(0), "Group", params.get(1), Integer.parseInt(params.get(2)));
		// params[3] is the number of outputs in this group
		// params[3+1, 3+size] are the id of the members in this group
		int memsSize = Integer.parseInt(params.get(3));
		members = new Vector<Output>(memsSize);
		for(int i=4; i<4+memsSize; i++) {
			// Members start as id-only placeholders; check() swaps them for the loaded outputs.
			members.add(new Output(params.get(i)));
		}
		// from 3+size+1 to end there are scenarios
		for(int i=4+memsSize; i<params.size(); i+=2) {
			// Unknown scenario ids are dropped silently here.
			Wiring s = WiringEditor.wirings.get(params.get(i));
			if(s != null && s instanceof WiringScenario) {
				scenarios.put((WiringScenario)s, params.get(i+1));
			}
		}
	}
	
	/**
	 * Create a new OutputGroup object
	 * @param name Name of this new OutputGroup
	 * @param membersList Outputs that are a member of this group
	 * @throws Exception if some error occurrs
	 */
	public OutputGroup(String name, String membersList) throws Exception {
		// generateID runs before setMembers, so the counter advances even when the member list is
		// rejected.
		super(generateID(), "Group", name, Output.VALUE_TYPE_UNKNOWN);
		setMembers(membersList);
	}

	/**
	* @return "_out_group_"+`out_groups_count++`
	*/
	private static String generateID() {
		// For example, a count of 3 gives "_out_group_3" and saves 4, so the stored value is
		// always the next unused number.
		String id = "_out_group_" + Integer.toString(out_groups_count++);
		Database.save("out_groups_count", out_groups_count);
		return id;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
		// no longer save name in database (it is in the serialized format)
	}
	
	/**
	 * @see Output#setValueType(int)
	 */
	@Override
	public void setValueType(int valueType) {
		this.valueType = valueType;
		// no longer save valueType in database (it is in the serialized format)
	}
	
	/**
	* @see Output#saveScenarios()
	*/
	@Override
	public void saveScenarios() {
		// no longer save scenarios individually (see recordScenario)
	}

	/**
	* @see Output#onRemove()
	*/
	@Override
	public void onRemove() {
		// nothing is stored individually in the database
	}
	
	/**
	* Sets the members of this OutputGroup, configures the value type
	*
	* @param membersList comma separated ids of the members
	* @throws WiringEditor.UserException if less than two members are given or the members are not compatible
	*/
	void setMembers(String membersList) throws WiringEditor.UserException {
		String[] ms = membersList.split(",");
		// For example, "a" or an empty string splits into one element and is rejected.
		if(ms.length < 2) {
			throw new WiringEditor.UserException(UIText.SELECT_AT_LEAST_TWO_MEMBERS);
		}
		// scenarios are already recorded: members left out of the group must drop them
		if(members != null && ! scenarios.isEmpty()) {
			// A copy, so the removals below leave the current members untouched. After the loop it
			// holds only the members dropped from the group.
			Vector<Output> oldMembers = new Vector<Output>(members);
			
			Vector<Output> newMembers = new Vector<Output>(ms.length);
			for(String m: ms) {
				Output o = WiringEditor.outputs.get(m);
				oldMembers.remove(o);
				newMembers.add(o);
			}
			// The type and the recursion check run before members is replaced, so a rejected list
			// leaves the group unchanged.
			valueType = getValueTypeAndCheck(newMembers);
			members = newMembers;
			
			for(WiringScenario s: scenarios.keySet()) {
				for(Output o: oldMembers) {
					// Only members dropped from the group lose the group's scenarios. Kept and new
					// members keep theirs.
					o.removeScenario(s);
				}
			}
		} else {
			// called on creation or when no scenario is recorded
			Vector<Output> newMembers = new Vector<Output>(ms.length);
			for(String m: ms) {
				newMembers.add(WiringEditor.outputs.get(m));
			}
			valueType = getValueTypeAndCheck(newMembers);
			members = newMembers;
		}
		
	}

	@Override
	public void removeScenario(WiringScenario scenario) {
		super.removeScenario(scenario);
		for(Output o: members) {
			o.removeScenario(scenario);
		}
	}

	/**
	* Computes the common value type of the outputs and checks it against the wirings using this group
	* and against recursions.
	*
	* @return the common value type, unknown, or mixed
	*/
	private int getValueTypeAndCheck(Vector<Output> outputs) throws WiringEditor.UserException {
		// Unknown members never change the type: the first known type sets it and any different
		// one makes it mixed. For example, [onoff, unknown, onoff] gives onoff, [onoff, dimmer]
		// gives mixed, and all unknown gives unknown, which skips the wiring check.
		int type = VALUE_TYPE_UNKNOWN;
		
		for(Output o: outputs) {
			if(type == VALUE_TYPE_UNKNOWN && o.valueType != VALUE_TYPE_UNKNOWN) {
				type = o.valueType;
			} else if(o.valueType == VALUE_TYPE_UNKNOWN || o.valueType == type) {
				// nothing
			} else { // not equal
				type = VALUE_TYPE_MIXED;
				break;
			}
		}
		
		// now valueType is onoff, dimmer, blind or mixed
		if(type != VALUE_TYPE_UNKNOWN) {
			// check if wirings are compatible
			for(Wiring w: WiringEditor.wirings.values()) {
				if(w.hasOutput(this)) {
					if(w instanceof WiringOnOff && type != VALUE_TYPE_ONOFF) {
						throw new WiringEditor.UserException(UIText.THIS_GROUP_IS_USED_BY_A_ONOFF_WIRING+", "+UIText.ONE_OR_MORE_MEMBERS_HAVE_NOT_COMPATIBLE_VALUE_TYPES);
					}
					if(w instanceof WiringDimmer && type != VALUE_TYPE_DIMMER) {
						throw new WiringEditor.UserException(UIText.THIS_GROUP_IS_USED_BY_A_DIMMER_WIRING+", "+UIText.ONE_OR_MORE_MEMBERS_HAVE_NOT_COMPATIBLE_VALUE_TYPES);
					}
					if(w instanceof WiringBlind && type != VALUE_TYPE_BLIND) {
						throw new WiringEditor.UserException(UIText.THIS_GROUP_IS_USED_BY_A_BLIND_WIRING+", "+UIText.ONE_OR_MORE_MEMBERS_HAVE_NOT_COMPATIBLE_VALUE_TYPES);
					}
				}
			}
		}
		
		// now check for recursions
		for(Output o: outputs) {
			// A member whose member tree already contains this group would make the group part of
			// itself, and setValue, getValue and matches would recurse without end.
			if((o instanceof OutputGroup) && ((OutputGroup)o).matches(this)) {
				throw new WiringEditor.UserException(UIText.THE_MEMBER+" '"+o.name+"' "+UIText.CREATES_A_RECURSION);
			}
		}
		
		return type;
	}

	/**
	* @param anotherOutput the other OutputGroup
	*
	* @return true if {@code anotherOutput} is this OutputGroup or is contained
	*		somewhere in this OutputGroup's tree of members
	*/
	private boolean matches(OutputGroup anotherOutput) {
		if(this == anotherOutput) {
			return true;
		}
		// now search into this group's members
		for(Output m: members) {
			if(m instanceof OutputGroup) {
				if(((OutputGroup)m).matches(anotherOutput)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public String select(String list, boolean repeat, boolean up, String session) throws Exception {
		if(repeat) {
			WiringEditor.uiSet("output.id", "text", id, session);
			WiringEditor.uiSet("output.name", "text", name, session);

			String mems = "";
			for(Output o: members) {
				mems += "," + o.id;
			}
			// substring(1) drops the leading comma, so the group needs at least one member.
			WiringEditor.uiSet("output.group.members.list", "value", mems.substring(1), session);
			WiringEditor.uiSet("output.group.members.list", "visible", "true", session);
			
			return "page:group.output.edit";
		} else {
			return super.select(list, repeat, up, session);
		}
	}

	/**
	* @see Output#getOutputRow()
	*/
	@Override
	protected String getOutputRow() {
		String row = "<table class=\"listtable\">";
		row += "<colgroup><col class=\"id\"></colgroup>";
		row += "<tr><td colspan=\"2\" class=\"name\">" + (ready?escapeHtml(name):("<del>"+escapeHtml(name)+"</del>")) + "</td></tr>";
		row += "<tr>";
		String ms = "";
		for(Output o: members) {
			ms += " - " + escapeHtml(o.name);
		}
		// substring(3) drops the leading " - " of the first member.
		row += "<td class=\"id\">" + ms.substring(3) + "</td>";
		row += "<td class=\"type\">" + escapeHtml(typeName) + "</td>";
		row += "</tr></table>";
		return row;
	}

	/**
	* @return the text with HTML special characters replaced by entities
	*/
	private static String escapeHtml(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	* Sets the new value on every member of this group.
	*
	* @param value the value to set
	*/
	@Override
	public void setValue(String value) {
		for(Output o: members) {
			o.setValue(value);
		}
	}

	/**
	* Gets the value of this output.
	*
	* @see #setValue(String)
	*
	* @return the value of the first Output in the member's list
	*		with a value not equal to null
	*/
	@Override
	public String getValue() {
		// Members may hold different values; only the first non-null one is returned.
		String val = null;
		for(Output o: members) {
			val = o.getValue();
			if(val != null) {
				return val;
			}
		}
		return null;
	}

	/**
	* Records the scenario on every member; the group itself keeps only a null entry.
	*
	* @param scenario the scenario in which this Output is
	*/
	@Override
	public void recordScenario(WiringScenario scenario) throws Exception {
		// The group entry holds null only as a marker; the values live in the members. toDBString
		// writes it as the text "null".
		scenarios.put(scenario, null);
		for(Output o: members) {
			// A member with an unknown value throws here, and later members are then not recorded,
			// though the group entry is already set.
			o.recordScenario(scenario);
		}
	}

	/**
	 * Recalls the scenario on every member of the group at the same time.
	 * Errors of single members are logged.
	 *
	 * @param scenario the scenario in which this Output is
	 * @see #recordScenario(WiringScenario)
	 */
	@Override
	public void recallScenario(WiringScenario scenario) {
		for(Output o: members) {
			try {
				o.recallScenario(scenario);
			} catch (Exception e) {
				// Failures are logged per member, so one member without the scenario does not stop
				// the others.
				WiringEditor.log(WiringEditor.LOG_WARNING, e.getLocalizedMessage());
			}
		}
	}

	/**
	* Switches `from' scenario with the `to' one scenario.
	*
	* @param from scenario to replace
	* @param to   scenario to replace with
	*
	* @throws Exception if somtehing wrong
	*/
	@Override
	public void switchScenario(WiringScenario from, WiringScenario to) throws Exception {
		scenarios.remove(from);
		scenarios.put(to, null);
		for(Output o: members) {
			o.switchScenario(from, to);
		}
	}

	/**
	* Replaces the members with the current outputs of the same id; marks the group not ready if one is missing.
	*/
	public void check() {
		// Recomputed on every call. Missing members stay as placeholders.
		ready = true;
		for(int x=0; x < members.size(); x++) {
			Output o = WiringEditor.outputs.get(members.get(x).id);
			if(o == null) {
				ready = false;
			} else {
				members.set(x, o);
			}
		}
	}

	/**
	* @return true if this OutputGroup contains the given output as a direct member
	*/
	public boolean hasOutput(Output o) {
		for(Output m: members) {
			// Compares by identity and checks direct members only, not nested groups.
			if(o == m) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		// Commas in id, name and member ids are written doubled. Scenario ids and values are
		// written as they are.
		dbString.append(id.replace(",", ",,")).append(",");
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(valueType).append(",");
		// number of members
		dbString.append(members.size());
		// format is 'n1,n2,n3'
		for(Output o: members) {
			dbString.append(',').append(o.id.replace(",", ",,"));
		}
		for(Map.Entry<WiringScenario,String> s: scenarios.entrySet()) {
			dbString.append(",").append(s.getKey().id);
			dbString.append(",").append(s.getValue());
		}
		return dbString.toString();
	}
	
	@Override
	public String getScenarioString(WiringScenario scenario) {
		StringBuilder ret = new StringBuilder();
		for(Output o: members) {
			ret.append(o.getScenarioString(scenario));
			ret.append("<br />");
		}
		return ret.toString();
	}
}
