/*
 * Records a scenario on one output and recalls it when an input reports the trigger value. The
 * trigger is the scheduler value when the first input is an InputScheduler, otherwise "1".
 * Creating a scenario from the editor either passes the edited scenario to the output for
 * switching or records a new one. Removing it deletes it from every output.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class WiringScenario extends Wiring {
	private static final long serialVersionUID = 8266001490722571805L;

	
	// FUNCTIONS START
	private static final int FUNCTION_DEFAULT = 0;
	
	public static final String functionsValues;
	public static final String functionsLabels;
	public static final Vector<Function> functions = new Vector<Function>(1);
	static {
		functions.add(FUNCTION_DEFAULT,	new Function(FUNCTION_DEFAULT,
				"--", new String[] {"Input:"}, null));
		
		String vals = "", labs = "";
		for (Function f : functions) {
			vals += ","+f.id;
			labs += ","+f.label;
		}
		functionsValues = vals.substring(1);
		functionsLabels = labs.substring(1);
	}
	// FUNCTIONS END
	
	private final String onValue;

	public WiringScenario(String dbString) {
		this(Database.split(dbString, ','));
	}
	/**
	 * Fields are id, name, function id, output id and trigger value, then input ids from index 5.
	 * The trigger is kept as text, so here "null" stays a string.
	 */
	private WiringScenario(Vector<String> params) {
		super(params.get(0), params.get(1), getFunction(params.get(2)));
		this.output = new Output(params.get(3));
		this.onValue = params.get(4);
		for (int i=5; i<params.size(); i++)
			this.inputs[i-5] = new Input(params.get(i));
	}
	public WiringScenario(String name,  Output o, String[] ins, String schedulerVal, Wiring edited) throws Exception {
		super(name, getFunction(null), o, ins, edited);
		
		if (inputs[0] instanceof InputScheduler) this.onValue = schedulerVal;
		else this.onValue = "1";
		
		// When an existing scenario is edited, the output switches from the old one to this one. A
		// new wiring, or one edited from another type, records instead.
		if (edited != null && edited instanceof WiringScenario) output.switchScenario( (WiringScenario)edited, this);
		else record();
	}
	
	/**
	 * Only one function exists, so the argument is ignored and entry 0 is returned, even for null.
	 */
	static Function getFunction(String object) {
		return functions.get(0);
	}
	
	@Override
	protected void uiSet(String session) throws Exception {
		WiringEditor.uiSet("wiring.type.out", "value", "scenario", session);

		WiringEditor.uiSet("wiring.function", "values", functionsValues, session);
		WiringEditor.uiSet("wiring.function", "labels", functionsLabels, session);
		function.uiSet(session);
		// The function selector is fixed to the single default entry and disabled.
		WiringEditor.uiSet("wiring.function", "value", FUNCTION_DEFAULT+"", session);
		WiringEditor.uiSet("wiring.function", "enabled", "false", session);
		WiringEditor.uiSet("wiring.scenario.rec", "visible", "true", session);
		WiringEditor.uiSet("wiring.scenario.info", "visible", "false", session);
		WiringEditor.uiSet("info.function", "visible", "false", session);
		if (inputs[0] instanceof InputScheduler) {
			WiringEditor.uiSet("wiring.scheduler.val", "value", onValue, session);
			WiringEditor.uiSet("wiring.scheduler.option", "visible", "true", session);
		}
		
		WiringEditor.inputs.update("scenario", session);
		WiringEditor.outputs.update("scenario", session);
	}
	
	@Override
	protected void execute(Input i, String value) throws Exception {
		// Recall happens only on an exact match with the trigger, and any running task on the
		// output is interrupted first.
		if (value.equals(onValue)) {
			WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing scenario wiring '"+name+"'");
			WiringEditor.UserTask.interrupt(output);
			output.recallScenario(this);
		}
	}
	
	@Override
	protected String getOutputTypeName() {
		return "Scenario";
	}
	
	public void record() throws Exception {
		output.recordScenario(this);
	}
	
	@Override
	public void onRemove() {
		// Every known output is asked to drop this scenario, not only the wired one.
		for (Output o : WiringEditor.outputs.values())
			o.removeScenario(this);
	}
	
	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		dbString.append(id).append(",");
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(function.id).append(",");
		dbString.append(output.id.replace(",",",,")).append(",");
		dbString.append(onValue);
		for (Input i : inputs)
			dbString.append(',').append(i.id.replace(",",",,"));
		return dbString.toString();
	}
}
