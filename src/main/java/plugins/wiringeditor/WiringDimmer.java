/*
 * Turns switch events into brightness commands for a dimmer output: "on", "off" or a percentage
 * such as "40%". One of four functions, chosen by id from the static list, decides how execute
 * reacts. The ramping modes start a task that steps the level by 10 every half second while the
 * input stays "1". The sendOn and sendOff flags open a one-second window in which a release sends
 * a plain on or off instead. The level mode scales an incoming value by the stored ratio, and
 * records use the same comma-separated field order as the string constructor reads.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class WiringDimmer extends Wiring {

	private static final long serialVersionUID = -4246551432301300212L;
	
	final static int FUNCTION_CYCLE = 0;
	final static int FUNCTION_2WAYS = 1;
	final static int FUNCTION_3WAYS = 2;
	final static int FUNCTION_LEVEL = 3;

	public final static String functionsValues;
	public final static String functionsLabels;
	/**
	 * Each index equals its id, so getFunction looks a function up by position; only the level
	 * function carries the ratio option.
	 */
	public final static Vector<Function> functions = new Vector<Function>(4);
	static {
		functions.add(FUNCTION_CYCLE, new Function(FUNCTION_CYCLE, "Cycle", new String[]{"Input:"}, null));
		functions.add(FUNCTION_2WAYS, new Function(FUNCTION_2WAYS, "2-Ways", new String[]{"Input - up/on:", "Input - down/off:"}, null));
		functions.add(FUNCTION_3WAYS, new Function(FUNCTION_3WAYS, "3-Ways", new String[]{"Input - up:", "Input - down:", "Input - on/off:"}, null));
		functions.add(FUNCTION_LEVEL, new Function(FUNCTION_LEVEL, "Level", new String[]{"Input:"}, "ratio"));
		
		String vals = "";
		String labs = "";
		for (Function f : functions) {
			vals += "," + f.id;
			labs += "," + f.label;
		}
		functionsValues = vals.substring(1);
		functionsLabels = labs.substring(1);
	}
	
	private final float ratio;
	private boolean sendOn;
	/**
	 * Each is true only during the first second of a press, while its task sleeps. A release seen
	 * in that second interrupts the task and sends "on" or "off".
	 */
	private boolean sendOff;

	public WiringDimmer(String dbString) {
		this(Database.split(dbString, ','));
	}
	
	/**
	 * Same field order as toDBString, with the ratio in the fifth field.
	 */
	private WiringDimmer(Vector<String> params) {
		super(params.get(0), params.get(1), getFunction(params.get(2)));
		this.output = new Output(params.get(3));
		this.ratio = Float.parseFloat(params.get(4));
		for (int i = 5; i < params.size(); i++) {
			this.inputs[i-5] = new Input(params.get(i));
		}
	}
	
	/**
	 * Accepts a decimal comma, so "1,5" gives 1.5. Unparsable text, and values of zero or below,
	 * are rejected with a UserException whose message is meant for the user.
	 */
	public WiringDimmer(String name, String function, Output o, String[] ins, String ratio, Wiring edited) throws Exception {
		super(name, getFunction(function), o, ins, edited);
		try {
			this.ratio = Float.parseFloat(ratio.replace(',', '.'));
		}
		catch (Exception e) {
			throw new WiringEditor.UserException("Ratio value not allowed: "+ratio);
		}
		if (this.ratio <= 0) {
			throw new WiringEditor.UserException("The ratio value must be greater than 0");
		}
	}
	
	public static Function getFunction(String function) {
		return functions.get(Integer.parseInt(function));
	}

	@Override
	protected void uiSet(String session) throws Exception {
		WiringEditor.uiSet("wiring.type.out", "value", "dimmer", session);
		WiringEditor.uiSet("wiring.function", "values", functionsValues, session);
		WiringEditor.uiSet("wiring.function", "labels", functionsLabels, session);
		function.uiSet(session);
		WiringEditor.uiSet("wiring.option.ratio", "value", ""+ratio, session);
		WiringEditor.uiSet("info.function", "param", "function.dimmer", session);
		WiringEditor.uiSet("info.function", "visible", "true", session);
		// Unlike the output list, the input list is keyed by the function id too, for example
		// "dimmer/3" for the level mode.
		WiringEditor.inputs.update("dimmer/"+function.id, session);
		WiringEditor.outputs.update("dimmer", session);
	}

	protected void execute(final Input i, String value) {
		if (function.id == FUNCTION_CYCLE) {
			if (value.equals("1")) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
				new WiringEditor.UserTask(output) {
					public void task() throws InterruptedException {
						// A quick release turns an off light on and any other light off. After the
						// window the value is parsed without "%", with null, "on" or "off" giving
						// 0. The ramp goes up from 50 or below and down above 50: from 65% it
						// steps 55, 45, ... 5, then clamps to 0 and stops.
						String currVal = output.getValue();
						int currValInt;
						if (currVal != null && (currVal.equals("off") || currVal.equals("0"))) {
							sendOn = true;
							Thread.sleep(1000);
							sendOn = false;
						}
						else {
							sendOff = true;
							Thread.sleep(1000);
							sendOff = false;
						}
						try {currValInt = Integer.parseInt(currVal.replace("%", ""));}
						catch (Exception e) {currValInt = 0;}
						boolean up = true;
						if (currValInt > 50) up = false;
						while (i.getValue().equals("1") && ((up && currValInt < 100) || (!up && currValInt > 0))) {
							if (up) {
								currValInt += 10;
								if (currValInt > 100) {
									currValInt = 100;
								}
							}
							else {
								currValInt -= 10;
								if (currValInt < 0) {
									currValInt = 0;
								}
							}
							output.setValue(currValInt + "%");
							Thread.sleep(500);
						}
					}
				};
			}
			else if (sendOn) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
				WiringEditor.UserTask.interrupt(output);
				output.setValue("on");
				sendOn = false;
			}
			else if (sendOff) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
				WiringEditor.UserTask.interrupt(output);
				output.setValue("off");
				sendOff = false;
			}
		}
		else if (function.id == FUNCTION_2WAYS) {
			if (value.equals("1")) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
				new WiringEditor.UserTask(output) {
					public void task() throws InterruptedException {
						if (inputs[0].matches(i)) {
							String currVal = output.getValue();
							int currValInt;
							// A null, "off" or "0" value opens the switch-on window. Afterwards
							// the ramp starts from the parsed level, which is 0 for "off" or null,
							// so the first step gives "10%".
							if (currVal == null || currVal.equals("off") || currVal.equals("0")) {
								sendOn = true;
								Thread.sleep(1000);
								sendOn = false;
							}
							try {currValInt = Integer.parseInt(currVal.replace("%", ""));}
							catch (Exception e) {currValInt = 0;}
							while (i.getValue().equals("1") && currValInt < 100) {
								currValInt += 10;
								if (currValInt > 100) {
									currValInt = 100;
								}
								output.setValue(currValInt + "%");
								Thread.sleep(500);
							}
						}
						else if (inputs[1].matches(i)) {
							String currVal = output.getValue();
							int currValInt;
							// The switch-off window opens unless the light is already off. If the
							// level still can't be parsed, as for "on" or null, the output is just
							// set to "off".
							if (currVal == null || !(currVal.equals("off") || currVal.equals("0"))) {
								sendOff = true;
								Thread.sleep(1000);
								sendOff = false;
							}
							try {currValInt = Integer.parseInt(currVal.replace("%", ""));}
							catch (Exception e) {
								output.setValue("off");
								return;
							}
							while (i.getValue().equals("1") && currValInt > 0) {
								currValInt -= 10;
								if (currValInt < 0) {
									currValInt = 0;
								}
								output.setValue(currValInt + "%");
								Thread.sleep(500);
							}
						}
					}
				};
			}
			else if (inputs[0].matches(i) && sendOn) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
				WiringEditor.UserTask.interrupt(output);
				output.setValue("on");
				sendOn = false;
			}
			else if (inputs[1].matches(i) && sendOff) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
				WiringEditor.UserTask.interrupt(output);
				output.setValue("off");
				sendOff = false;
			}
		}
		else if (function.id == FUNCTION_3WAYS) {
			if (value.equals("1")) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
				// There is no on/off window in this mode: up and down ramp at once.
				if (inputs[0].matches(i)) {
					new WiringEditor.UserTask(output) {
						public void task() throws InterruptedException {
							String currVal = output.getValue();
							int currValInt;
							try {currValInt = Integer.parseInt(currVal.replace("%", ""));}
							catch (Exception e) {currValInt = 0;}
							while (i.getValue().equals("1") && currValInt < 100) {
								currValInt += 10;
								if (currValInt > 100) {
									currValInt = 100;
								}
								output.setValue(currValInt + "%");
								Thread.sleep(500);
							}
						}
					};
				}
				else if (inputs[1].matches(i)) {
					new WiringEditor.UserTask(output) {
						public void task() throws InterruptedException {
							String currVal = output.getValue();
							int currValInt;
							// Dimming down does nothing when the light is already off or at 0.
							if (currVal != null && (currVal.equals("off") || currVal.equals("0"))) return;
							try {currValInt = Integer.parseInt(currVal.replace("%", ""));}
							catch (Exception e) {
								output.setValue("off");
								return;
							}
							while (i.getValue().equals("1") && currValInt > 0) {
								currValInt -= 10;
								if (currValInt < 0) {
									currValInt = 0;
								}
								output.setValue(currValInt + "%");
								Thread.sleep(500);
							}
						}
					};
				}
				else if (inputs[2].matches(i)) {
					// Toggles: an "off" or "0" value becomes "on", and any other value, null
					// included, becomes "off".
					WiringEditor.UserTask.interrupt(output);
					String currVal = output.getValue();
					if (currVal != null && (currVal.equals("off") || currVal.equals("0"))) {
						output.setValue("on");
					}
					else {
						output.setValue("off");
					}
				}
			}
		}
		else if (function.id == FUNCTION_LEVEL) {
			// Runs for every value, not only presses, and passes "on", "off" and "0" through
			// unchanged.
			WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing dimmer wiring '"+name+"'");
			WiringEditor.UserTask.interrupt(output);
			if (value.equals("off") || value.equals("0") || value.equals("on")) {
				// nothing to do
			}
			else {
				int v = Integer.parseInt(value.replace("%", ""));
				// The compound assignment truncates the float product to int. With ratio 1.5,
				// "40%" gives 60 and "80%" is capped at 100; with ratio 0.33, "50%" gives 16. A
				// value that is not a number once "%" is removed throws NumberFormatException.
				v *= ratio;
				if (v > 100) v = 100;
				value = v + "%";
			}
			output.setValue(value);
		}
	}
	
	@Override
	protected String getOutputTypeName() {
		return "Dimmer";
	}
	
	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		dbString.append(id).append(",");
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(function.id).append(",");
		dbString.append(output.id.replace(",", ",,")).append(",");
		dbString.append(ratio);
		for (Input i : inputs) {
			dbString.append(',').append(i.id.replace(",", ",,"));
		}
		return dbString.toString();
	}
}
