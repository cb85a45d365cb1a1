package plugins.wiringeditor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
* An output that can be driven by wirings, with its name, value type and
* the values recorded for each scenario.
*
* @see Wiring
* @see Input
*/
public class Output implements Listable  {
	private static final long serialVersionUID = -3239872806598758215L;
	
	// -1 - unknown
	//  0 - OnOff
	//  1 - Dimmer
	//  2 - Blind
	static final int VALUE_TYPE_UNKNOWN = -1;
	static final int VALUE_TYPE_ONOFF = 0;
	static final int VALUE_TYPE_DIMMER = 1;
	static final int VALUE_TYPE_BLIND = 2;

	/**
	 * The id is the prefix of every database key of this output (".name", ".valuetype",
	 * ".scenarios").
	 */
	final String id;
	String name;
	String typeName;
	int valueType;	// 0=OnOff; 1=Dimmer; 2=Blind; -1=UNKNOWN

	/**
	 * Maps each scenario to the value recorded for it. The id-only constructor leaves it null.
	 */
	protected HashMap<WiringScenario, String> scenarios;

	/**
	* Creates a placeholder holding only the id (used for group members until they are resolved).
	*
	* @param id
	*/
	protected Output(String id) {
		this.id = id;
	}

	/**
	* Creates an output with the given fields and no recorded scenarios.
	*
	* @param id
	* @param typeName
	* @param name
	* @param valueType
	*/
	protected Output(String id, String typeName, String name, int valueType) {
		this.id = id;
		this.name = name;
		this.typeName = typeName;
		this.valueType = valueType;
		scenarios = new HashMap<WiringScenario, String>();
	}
	
	/**
	 * Create a new Output object
	 * @param id ID of this new Output
	 * @param typeName The type name of the output
	 * @throws Exception if some error occurrs (eg cannot load status from database)
	 */
	public Output(String id, String typeName) throws Exception {
		// The name and value type come from static helpers because the this() call must come
		// first. loadScenarios runs afterwards because it needs the map that the four-argument
		// constructor creates.
		this(id, typeName, loadName(id), loadValueType(id));
		loadScenarios();
	}

	/**
	* @return the stored name, or the id if no name can be loaded
	*/
	private static String loadName(String id) {
		try {
			return Database.loadString(id+".name");
		} catch (Exception e) {
			// Any load failure falls back to the id, so the output still has a name to show and
			// sort by.
			return id;
		}
	}

	/**
	* @return the value type [0,1,2] or -1 (on error)
	*
	* @see #VALUE_TYPE_ONOFF
	* @see #VALUE_TYPE_DIMMER
	* @see #VALUE_TYPE_BLIND
	*/
	private static int loadValueType(String id) {
		try {
			return Database.loadInt(id+".valuetype");
		} catch (Exception e) {
			return VALUE_TYPE_UNKNOWN;
		}
	}

	/**
	* Sets the scenarios and the values when this output is in this scenario
	* 
	* @throws Exception if some error occurrs
	*/
	private void loadScenarios() throws Exception {
		try {
			// Scenarios are stored as one comma list of alternating scenario id and value. For
			// example, "s1,on,s2,off" gives s1 to on and s2 to off. Ids that are not a
			// WiringScenario in WiringEditor.wirings are logged and dropped.
			String scenString = Database.loadString(id+".scenarios");
			Vector<String> scens = Database.split(scenString, ',');
			// Steps by two, so the list must hold complete id/value pairs.
			for(int i=0; i<scens.size(); i+=2) {
				Wiring s = WiringEditor.wirings.get(scens.get(i));
				if(s != null && s instanceof WiringScenario) {
					scenarios.put((WiringScenario)s, scens.get(i+1));
				} else {
					WiringEditor.log(WiringEditor.LOG_ERROR, "error loading scenario '"+scens.get(i)+"' for output '"+id+"'");
				}
			}
		} catch(IOException e) {
			// An IOException leaves the output with no scenarios instead of failing the
			// constructor. Any other exception still propagates.
			scenarios = new HashMap<WiringScenario, String>();
		}
	}

	/*
	* @see Listable#getRow(String, Object)
	*/
	public String getRow(String list, Object filter) {
		// The group prefix must be tested before the "output." branch, because every
		// "output.group." list name also starts with "output.".
		if(list.startsWith("output.group.")) {
			return name;
		} else if(list.startsWith("wiring.")) {
			if(filter != null && (filter instanceof String)) {
				if(filter.equals("onoff")) {
					// An unknown value type passes every type filter, so an output whose type
					// could not be loaded can be offered for any kind of wiring. Any other String
					// filter shows all outputs.
					if(valueType != VALUE_TYPE_ONOFF && valueType != VALUE_TYPE_UNKNOWN) {
						return null;
					}
					return name;
				}
				if(filter.equals("dimmer")) {
					if(valueType != VALUE_TYPE_DIMMER && valueType != VALUE_TYPE_UNKNOWN) {
						return null;
					}
					return name;
				}
				if(filter.equals("blind")) {
					if(valueType != VALUE_TYPE_BLIND && valueType != VALUE_TYPE_UNKNOWN) {
						return null;
					}
					return name;
				}
			}
			return name;
		} else if(list.startsWith("output.")) {
			// With no filter or a String filter, every output is shown. An object filter shows
			// only outputs related to that wiring, input or output.
			if(filter != null && !(filter instanceof String)) {
				if((filter instanceof Wiring) && ((Wiring)filter).hasOutput(this)) {
					// show if this output is already added to the wiring
				} else if((filter instanceof Input) && isWiredTo((Input)filter)) {
					// show if this output is already wired to this (passed) input
				} else if((filter instanceof Output) && (filter == this || ((this instanceof OutputGroup) && ((OutputGroup)this).hasOutput((Output)filter)))) {
					// this output is the passed one, or this group contains the passed output
				} else {
					return null; // don't show any other output
				}
				return getOutputRow();
			}
			return getOutputRow();
		}
		return null;
	}

	/**
	* @see Listable#getRow(String, Object)
	*/
	protected String getOutputRow() {
		String row = "<table class=\"listtable\">";
		row += "<colgroup><col class=\"id\"></colgroup>";
		// Name, id and type name are escaped because they end up inside HTML. A null type name
		// shows "IO Datapoint".
		row += "<tr><td colspan=\"2\" class=\"name\">" + escapeHtml(name) + "</td></tr>";
		row += "<tr>";
		row += "<td class=\"id\">" + escapeHtml(id) + "</td>";
		row += "<td class=\"type\">" + ((typeName==null)?"IO Datapoint":escapeHtml(typeName)) + "</td>";
		row += "</tr></table>";
		return row;
	}

	/**
	* @return the text with HTML special characters replaced by entities
	*/
	private static String escapeHtml(String text) {
		// String.valueOf turns null into the text "null", so a missing name or id is rendered as
		// that text.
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
	* @param i  the input to check
	*
	* @return true if this output is connected to this input
	*/
	protected boolean isWiredTo(Input i) {
		for(Wiring w: WiringEditor.wirings.values()) {
			if(w.hasOutput(this) && w.hasInput(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	* Used if needed, while the user is creating a wiring with the wiring editor.
	*
	* @see Listable#select(String, boolean, boolean, String)
	*/
	public String select(String list, boolean repeat, boolean up, String session) throws Exception {
		if(repeat) {
			// Opening the edit page is only possible in expert mode.
			if(!WiringEditor.expertMode) {
				return "!"; // do nothing
			}
			WiringEditor.uiSet("output.id", "text", id, session);
			WiringEditor.uiSet("output.name", "text", name, session);
			WiringEditor.uiSet("output.valtype", "visible", "true", session);
			if(valueType == VALUE_TYPE_ONOFF) {
				WiringEditor.uiSet("output.valtype", "value", "onoff", session);
			} else if(valueType == VALUE_TYPE_DIMMER) {
				WiringEditor.uiSet("output.valtype", "value", "dimmer", session);
			} else if(valueType == VALUE_TYPE_BLIND) {
				WiringEditor.uiSet("output.valtype", "value", "blind", session);
			} else {
				WiringEditor.uiSet("output.valtype", "value", "", session);
			}
			return "!page:output.edit";
		}
		if(up) {
			String nowSelected = WiringEditor.uiGet("output.list", "value", session);
			// Choosing the output that is already selected clears the selection and refreshes all
			// lists unfiltered. Otherwise this output becomes the filter for the input, output and
			// wiring lists.
			if(nowSelected != null && nowSelected.equals(id)) {
				WiringEditor.uiClear(session);
				WiringEditor.uiSet("input.list", "value", "", session);
				WiringEditor.uiSet("output.list", "value", "", session);
				WiringEditor.uiSet("wiring.list", "value", "", session);
				WiringEditor.inputs.update(null);
				WiringEditor.outputs.update(null);
				WiringEditor.wirings.update(null);
			} else {
				WiringEditor.uiSet("input.list", "value", "", session);
				WiringEditor.uiSet("output.list", "value", id, session);
				WiringEditor.uiSet("wiring.list", "value", "", session);
				WiringEditor.inputs.update(this, session);
				WiringEditor.outputs.update(this, session);
				WiringEditor.wirings.update(this, session);
			}
		}
		return "!";
	}

	/**
	* Orders outputs by name, ignoring case.
	*
	* @see Listable#compare(Listable)
	*/
	public int compare(Listable anotherListable) {
		if(anotherListable instanceof Output) {
			Output o = (Output) anotherListable;
			// Compares lowercased names, so both names must be non-null. Anything that is not an
			// Output compares as equal.
			return name.toLowerCase().compareTo(o.name.toLowerCase());
		} else {
			return 0;
		}
	}

	/**
	 * Changes the name
	 * 
	 * @param name The new desired name
	 * @throws Exception
	 */
	public void setName(String name) throws Exception {
		this.name = name;
		Database.save(id+".name", name);
	}

	/**
	 * Changes the datapoint type
	 * @param typeName the datapoint's type
	 */
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	/**
	* Sets the new value of this output.
	*
	* @see #getValue()
	*
	* @param value the value to set
	*/
	public void setValue(String value) {
		WiringEditor.ioSet(id, value);
	}

	/**
	* Gets the value of this output.
	*
	* @see #setValue(String)
	*
	* @return the current value
	*/
	public String getValue() {
		return WiringEditor.ioGet(id);
	}

	/**
	* Records this Output's current status field with this scenario
	*
	* @param scenario the scenario in which this Output is
	* @throws Exception if the current status of this Output is unknown
	*/
	public void recordScenario(WiringScenario scenario) throws Exception {
		String val = getValue();
		// A scenario can only be recorded from a known value. "offdown" and "offup" are stored as
		// "down" and "up", so a later recall sets those.
		if(val==null || val.equals("unknown")) {
			throw new WiringEditor.UserException(UIText.THE_VALUE_OF_THE_OUTPUT_IS_UNKNOWN+": "+name);
		} else {
			if(val.equals("offdown")) {
				val = "down";
			} else if (val.equals("offup")) {
				val = "up";
			}
			scenarios.put(scenario, val);
			saveScenarios();
		}
	}

	/**
	* Recalls this Output's current status field with this scenario.
	* In group this is overriden, so scenarion recalling affects all output in the
	* group at the same time
	*
	* @param scenario the scenario in which this Output is
	* @throws Exception if this Output is not recorded in this scenario
	* @see #recordScenario(WiringScenario)
	*/
	public void recallScenario(WiringScenario scenario) throws Exception {
		// A null value means this scenario was never recorded for this output.
		String val = scenarios.get(scenario);
		if(val == null) {
			throw new Exception("Scenario '"+scenario.name+"' not found for output '"+name+"'");
		} else {
			setValue(val);
		}
	}

	/**
	* Removes this scenario in this Output object.
	*
	* @param scenario the scenario to remove
	*/
	public void removeScenario(WiringScenario scenario) {
		// Saves only when an entry was really removed. A save failure is logged rather than
		// thrown, so callers looping over many outputs keep going.
		if(scenarios.remove(scenario) != null) {
			try {
				saveScenarios();
			} catch (Exception e) {
				WiringEditor.log(WiringEditor.LOG_ERROR, "error saving scenarios on output '"+name+"' - "+e.getLocalizedMessage());
			}
		}
	}

	/**
	* Switches `from' scenario with the `to' one scenario in this Output object.
	*
	* @param from scenario to replace
	* @param to   scenario to replace with
	*
	* @throws Exception if somtehing wrong
	*/
	public void switchScenario(WiringScenario from, WiringScenario to) throws Exception {
		// If from was never recorded, the current value is recorded under to instead. That throws
		// when the value is unknown.
		String val = scenarios.remove(from);
		if(val != null) {
			scenarios.put(to, val);
			saveScenarios();
		} else {
			recordScenario(to);
		}
	}

	/**
	* Changes the value type
	* @param valueType the ID of the value type
	*/
	public void setValueType(int valueType) {
		this.valueType = valueType;
		Database.save(id+".valuetype", valueType);
	}

	/**
	* Called when removing this output, this deletes all its fields in the database
	*/
	@Override
	public void onRemove() {
		Database.delete(id+".name");
		Database.delete(id+".valuetype");
		Database.delete(id+".scenarios");
	}

	@Override
	public String toDBString() {
		// Plain outputs are kept in their separate database keys, not in one serialized string.
		return null;
	}

	/**
	* Checks if the scenarios of the wirings exist
	*/
	public void checkScenarios() {
		// Rebuilds the map with the scenario objects currently registered under each id. Entries
		// whose id is no longer a WiringScenario are dropped.
		HashMap<WiringScenario,String> newScenarios = new HashMap<WiringScenario,String>(scenarios.size());
		for(Map.Entry<WiringScenario,String> e: scenarios.entrySet()) {
			// use id
			Wiring s = WiringEditor.wirings.get(e.getKey().id);
			if(s != null && s instanceof WiringScenario) {
				newScenarios.put((WiringScenario)s, e.getValue());
			}
		}
		// now the old scenario hashmap is discharged
		scenarios = newScenarios;
	}

	/**
	* Saves scenarios in the database
	*
	* @throws Exception if some error occurs
	*/
	public void saveScenarios() throws Exception {
		StringBuilder scenString = new StringBuilder();
		for(Map.Entry<WiringScenario,String> s: scenarios.entrySet()) {
			// Every pair starts with a comma, and substring(1) strips the first one. For example,
			// {s1 to on} builds ",s1,on" and saves "s1,on". An empty map deletes the key instead
			// of saving an empty string.
			scenString.append(",").append(s.getKey().id);
			scenString.append(",").append(s.getValue());
		}
		if(scenString.length() == 0) {
			Database.delete(id+".scenarios");
		} else {
			Database.save(id+".scenarios", scenString.substring(1));
		}
	}

	/**
	* Returns a string for log purposes.
	*
	* @param scenario the scenario from which take the value
	*
	* @return `name` ` = ` followed by the recorded value (null if not recorded)
	*
	* @see #recordScenario(WiringScenario)
	*/
	public String getScenarioString(WiringScenario scenario) {
		// A scenario that was never recorded shows as "null".
		return name+" = "+scenarios.get(scenario);
	}
}
