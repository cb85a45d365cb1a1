package plugins.wiringeditor;

import java.util.Map;
import java.util.Vector;

/**
* Class that represent an output set by the user (who is a human or an external program)
* 
*/
public class OutputUser extends Output {
	private static final long serialVersionUID = 8876295685871603476L;
	
	/**
	 * Holds the last value passed to updateValue. It is null until then, so recordScenario throws
	 * for this output until a value arrives.
	 */
	private String value;
	
	/**
	* Create a OutputUser object from its dbString format, which is described in `toDBString`
	*
	* @param dbString the serialized format from database
	*/
	public OutputUser(String dbString) {
		this(Database.split(dbString, ','));
	}

	/**
	* @param params equivalent to `split(dbString,',')`
	*
	* @see #OutputUser(String)
	*/
	private OutputUser(Vector<String> params) {
		// Layout is id,name,valueType, then scenario id/value pairs. For example,
		// "u1,Lamp,0,s1,on" gives scenario s1 to on. Unknown scenario ids are dropped.
		super(params.get(0), "User", params.get(1), Integer.parseInt(params.get(2)));
		for(int i=3; i<params.size(); i+=2) {
			Wiring s = WiringEditor.wirings.get(params.get(i));
			if(s != null && s instanceof WiringScenario) {
				scenarios.put((WiringScenario)s, params.get(i+1));
			}
		}
	}
	
	/**
	 * Create a new OutputUser object
	 * @param id ID of this new OutputUser
	 * @param name Name of this new OutputUser
	 * @param valueType The type of this Output, see {@link Output#VALUE_TYPE_DIMMER}/{@link Output#VALUE_TYPE_BLIND}/{@link Output#VALUE_TYPE_ONOFF}
	 * @throws Exception if some error occurs
	 */
	public OutputUser(String id, String name, int valueType) throws Exception {
		// Nothing is read from the database here. This output is persisted only through
		// toDBString.
		super(id, "User", name, valueType);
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
	* Sets the new value of this output.
	*
	* @param value the value to set
	*/
	@Override
	public void setValue(String value) {
		// Does not touch the stored value; getValue only changes when updateValue is called.
		WiringEditor.user(id, value);
	}

	/**
	* Gets the value of this output.
	*
	* @see #setValue(String)
	*
	* @return the last value passed to updateValue
	*/
	@Override
	public String getValue() {
		return value;
	}

	/**
	* Updates the value of this output.
	*
	* @param value the value to set
	*/
	public void updateValue(String value) {
		this.value = value;
	}

	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		// Commas in id and name are written doubled. Scenario ids and values are written as they
		// are.
		dbString.append(id.replace(",", ",,")).append(",");
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(valueType);
		for(Map.Entry<WiringScenario,String> s: scenarios.entrySet()) {
			dbString.append(",").append(s.getKey().id);
			dbString.append(",").append(s.getValue());
		}
		return dbString.toString();
	}
}
