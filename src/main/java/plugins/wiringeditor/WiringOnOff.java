/*
 * Drives one output from its inputs in one of four modes: toggle, two-input on/off, delayed
 * push-button pulse, or direct copy of the input value. An instance is built either from a
 * comma-separated database record, read in the field order toDBString writes, or from editor form
 * values, which are checked there. execute reacts to input events and interrupts or starts a
 * UserTask bound to the output, so an older push-button sequence cannot overwrite a newer state.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class WiringOnOff extends Wiring {
	private static final long serialVersionUID = 5992086237301476310L;

	
	// FUNCTIONS START
	private static final int FUNCTION_TOGGLE = 0;
	private static final int FUNCTION_2WAYS = 1;
	private static final int FUNCTION_PUSHBUTTON = 2;
	private static final int FUNCTION_DIRECT = 3;
	
	public static final String functionsValues;
	public static final String functionsLabels;
	/**
	 * Each entry is added at the index equal to its id, so getFunction can turn a stored id string
	 * straight into a position.
	 */
	public static final Vector<Function> functions = new Vector<Function>(3);
	static {
		functions.add(FUNCTION_TOGGLE,		new Function(FUNCTION_TOGGLE, 		"Toggle", 
				new String[] {"Input:"}, "value"));
		functions.add(FUNCTION_2WAYS,		new Function(FUNCTION_2WAYS, 		"2-Ways", 
				new String[] {"Input - on:", "Input - off:"}, null));
		functions.add(FUNCTION_PUSHBUTTON,	new Function(FUNCTION_PUSHBUTTON, 	"Push-button", 
				new String[] {"Input:"}, "timers"));
		functions.add(FUNCTION_DIRECT,		new Function(FUNCTION_DIRECT, 		"Direct", 
				new String[] {"Input:"}, null));
		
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
	private final int delay;
	private final int hold;

	public WiringOnOff(String dbString) {
		this(Database.split(dbString, ','));
	}
	/**
	 * Fields are read in toDBString order: id, name, function id, output id, on value, delay,
	 * hold, then one input id per remaining field. The text "null" maps back to a null on value.
	 */
	private WiringOnOff(Vector<String> params) {
		super(params.get(0), params.get(1), getFunction(params.get(2)));
		this.output = new Output(params.get(3));
		this.onValue = "null".equals(params.get(4)) ? null : params.get(4);
		this.delay = Integer.parseInt(params.get(5));
		this.hold = Integer.parseInt(params.get(6));
		for (int i=7; i<params.size(); i++)
			this.inputs[i-7] = new Input(params.get(i));
	}
	public WiringOnOff(String name, String function, Output o, String[] ins, 
			String value, String delay, String hold, Wiring edited) throws Exception {
		
		super(name, getFunction(function), o, ins, edited);
		// For toggle, only "1" or "0" is kept as the trigger value; anything else becomes null,
		// which makes every input value toggle. The other modes trigger on "1".
		if (this.function.id == FUNCTION_TOGGLE) {
			if (value.equals("1") || value.equals("0"))
				this.onValue = value;
			else 
				this.onValue = null;			
		} else this.onValue = "1";
		
		if (this.function.id == FUNCTION_PUSHBUTTON) {
			try {
				// Seconds are accepted with either decimal separator and stored as milliseconds,
				// so "1,5" becomes 1.5 and then 1500. Unparsable or negative input is reported as
				// a user error.
				this.delay = (int) (Float.parseFloat(delay.replace(',', '.'))*1000);
				if (this.delay < 0)
					throw new Exception();
			} catch(Exception e) {
				throw new WiringEditor.UserException(UIText.DELAY_VALUE_NOT_ALLOWED+": "+delay);
			}
			
			try {
				this.hold = (int) (Float.parseFloat(hold.replace(',', '.'))*1000);
				if (this.hold < 0)
					throw new Exception();
			} catch(Exception e) {
				throw new WiringEditor.UserException(UIText.HOLD_VALUE_NOT_ALLOWED+": "+hold);
			}
		} else {
			this.delay = 0;
			this.hold = 0;
		}
	}
	
	public static Function getFunction(String function) {
		return functions.get(Integer.parseInt(function));
	}
	
	@Override
	protected void uiSet(String session) throws Exception {
		WiringEditor.uiSet("wiring.type.out", "value", "onoff", session);

		WiringEditor.uiSet("wiring.function", "values", functionsValues, session);
		WiringEditor.uiSet("wiring.function", "labels", functionsLabels, session);
		function.uiSet(session);
		// A null on value is shown as "c". Delay and hold are turned back into seconds, so 1500
		// shows as 1.5.
		WiringEditor.uiSet("wiring.option.value", "value", onValue == null ? "c" : onValue+"", session);
		WiringEditor.uiSet("wiring.option.delay", "value", delay/1000.0+"", session);
		WiringEditor.uiSet("wiring.option.hold", "value", hold/1000.0+"", session);
		WiringEditor.uiSet("info.function", "param", "function.onoff", session);
		WiringEditor.uiSet("info.function", "visible", "true", session);
		
		WiringEditor.inputs.update("onoff", session);
		WiringEditor.outputs.update("onoff", session);
	}
	
	@Override
	protected void execute(Input i, String value) {
		if (function.id == FUNCTION_TOGGLE) {
			if (onValue == null || value.equals(onValue)) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing on/off wiring '"+name+"'");
				WiringEditor.UserTask.interrupt(output);
				String currVal = output.getValue();
				// An unknown (null) or "1" state switches to "0"; any other state switches to "1".
				if (currVal == null || currVal.equals("1")) output.setValue("0");
				else output.setValue("1");
			}
		} else if (function.id == FUNCTION_2WAYS) {
			// Only a "1" event counts: the first input switches the output on and the second
			// switches it off.
			if (value.equals("1")) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing on/off wiring '"+name+"'");
				if (inputs[0].matches(i)) {
					WiringEditor.UserTask.interrupt(output);
					output.setValue("1");
				} else if (inputs[1].matches(i)) {
					WiringEditor.UserTask.interrupt(output);
					output.setValue("0");
				}
			}
		} else if (function.id == FUNCTION_DIRECT) {
			WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing on/off wiring '"+name+"'");
			WiringEditor.UserTask.interrupt(output);
			output.setValue(value);
		} else if (function.id == FUNCTION_PUSHBUTTON) {
			if (value.equals("1")) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing on/off wiring '"+name+"'");
				// The task waits for the delay, then stops if the input is no longer "1".
				// Otherwise it sets the output on. If hold is positive, it switches the output off
				// again after hold; with hold 0 the output stays on until the input is released.
				new WiringEditor.UserTask(output) {
					@Override
					protected void task() throws InterruptedException {
						if (WiringOnOff.this.delay > 0) {
							Thread.sleep(WiringOnOff.this.delay);
							if (!i.getValue().equals("1"))
								return;
						}
						WiringOnOff.this.output.setValue("1");
						if (WiringOnOff.this.hold > 0) {
							Thread.sleep(WiringOnOff.this.hold);
							WiringOnOff.this.output.setValue("0");
						}
					}
				};
			} else {
				// Any value other than "1" releases the button: the pending task is interrupted
				// and the output turned off.
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing on/off wiring '"+name+"'");
				WiringEditor.UserTask.interrupt(output);
				output.setValue("0");
			}
		}
	}
	
	@Override
	protected String getOutputTypeName() {
		return "On/Off";
	}

	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		dbString.append(id).append(",");
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(function.id).append(",");
		dbString.append(output.id.replace(",",",,")).append(",");
		// StringBuilder appends a null on value as the text "null", which the record constructor
		// turns back into null.
		dbString.append(onValue).append(",");
		dbString.append(delay).append(",");
		dbString.append(hold);
		for (Input i : inputs)
			dbString.append(',').append(i.id.replace(",",",,"));
		
		return dbString.toString();
	}
}
