/*
 * Maps switch events to commands for a blind output. Each wiring uses one of three functions,
 * picked by a numeric id that indexes the static function list. execute turns each input value
 * into "up", "down" or "stop" and writes it to the output. A wiring is built either from a stored
 * comma-separated record, the form toDBString writes, or from editor fields, and uiSet pushes its
 * settings to an editor session. In non-manned modes a short task drives the output, and the
 * sendStop flag it sets tells the next release to stop a long press.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class WiringBlind extends Wiring {
	
	private static final long serialVersionUID = -5866445974132546831L;
	
	final private static int FUNCTION_CYCLE = 0;
	final private static int FUNCTION_2WAYS = 1;
	final private static int FUNCTION_3WAYS = 2;
	
	public final static String functionsValues;
	public final static String functionsLabels;
	/**
	 * Each function is added at the index equal to its id, so getFunction can look it up by
	 * position. The loop below joins them into "0,1,2" and "Cycle,2-Ways,3-Ways", and substring(1)
	 * drops the leading comma.
	 */
	public final static Vector<Function> functions = new Vector<Function>(3);
	static {
		functions.add(FUNCTION_CYCLE, new Function(FUNCTION_CYCLE, "Cycle", new String[]{"Input:"}, "manned"));
		functions.add(FUNCTION_2WAYS, new Function(FUNCTION_2WAYS, "2-Ways", new String[]{"Input - up/stop:", "Input - down/stop:"}, "manned"));
		functions.add(FUNCTION_3WAYS, new Function(FUNCTION_3WAYS, "3-Ways", new String[]{"Input - up:", "Input - down:", "Input - stop:"}, null));
	
		String vals = "";
		String labs = "";
		for (Function f : functions) {
			vals += "," + f.id;
			labs += "," + f.label;
		}
		functionsValues = vals.substring(1);
		functionsLabels = labs.substring(1);
	}
	
	private final boolean manned;
	/**
	 * Set by a running task when the input is still pressed one second after a non-manned press,
	 * and cleared by the release that sends "stop".
	 */
	private boolean sendStop;

	public WiringBlind(String dbString) {
		this(Database.split(dbString, ','));
	}
	
	/**
	 * Reads the fields in the order toDBString writes them: id, name, function id, output id,
	 * manned flag, then one input id per remaining field.
	 */
	private WiringBlind(Vector<String> params) {
		super(params.get(0), params.get(1), getFunction(params.get(2)));
		this.output = new Output(params.get(3));
		this.manned = Boolean.parseBoolean(params.get(4));
		for (int i = 5; i < params.size(); i++) {
			this.inputs[i-5] = new Input(params.get(i));
		}
	}
	
	public WiringBlind(String name, String function, Output o, String[] ins, String manned, Wiring edited) throws Exception {
		super(name, getFunction(function), o, ins, edited);
		this.manned = Boolean.parseBoolean(manned);
	}

	/**
	 * A non-numeric id throws NumberFormatException, and an id outside 0..2 throws from
	 * Vector.get.
	 */
	public static Function getFunction(String function) {
		return functions.get(Integer.parseInt(function));
	}
	
	@Override
	protected void uiSet(String session) throws Exception {
		WiringEditor.uiSet("wiring.type.out", "value", "blind", session);
		WiringEditor.uiSet("wiring.function", "values", functionsValues, session);
		WiringEditor.uiSet("wiring.function", "labels", functionsLabels, session);
		function.uiSet(session);
		WiringEditor.uiSet("wiring.option.manned", "value", ""+manned, session);
		WiringEditor.uiSet("info.function", "param", "function.blind", session);
		WiringEditor.uiSet("info.function", "visible", "true", session);
		WiringEditor.inputs.update("blind", session);
		WiringEditor.outputs.update("blind", session);
	}
	
	/**
	 * "1" means pressed and any other value counts as released. Interrupting the task on the
	 * output before each write lets a later event override a movement still in progress.
	 */
	protected void execute(final Input i, String value) {
		if (function.id == FUNCTION_CYCLE) {
			if (manned) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing blind wiring '"+name+"'");
				WiringEditor.UserTask.interrupt(output);
				if (value.equals("1")) {
					flip();
				}
				else {
					output.setValue("stop");
				}
			}
			else {
				// Non-manned: a press applies flip from a task. If the input is still "1" after
				// one second, the release will stop the blind; a shorter press leaves it moving.
				if (value.equals("1")) {
					WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing blind wiring '"+name+"'");
					new WiringEditor.UserTask(output) {
						@Override
						protected void task() throws InterruptedException {
							flip();
							Thread.sleep(1000);
							if (i.getValue().equals("1")) {
								sendStop = true;
							}
						}
					};
				}
				else if (sendStop) {
					WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing blind wiring '"+name+"'");
					WiringEditor.UserTask.interrupt(output);
					output.setValue("stop");
					sendStop = false;
				}
			}
		}
		else if (function.id == FUNCTION_2WAYS) {
			if (manned) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing blind wiring '"+name+"'");
				if (value.equals("1")) {
					if (inputs[0].matches(i)) {
						WiringEditor.UserTask.interrupt(output);
						output.setValue("up");
					}
					else if (inputs[1].matches(i)) {
						WiringEditor.UserTask.interrupt(output);
						output.setValue("down");
					}
				}
				else {
					WiringEditor.UserTask.interrupt(output);
					output.setValue("stop");
				}
			}
			else {
				// A press while the blind reports "up" or "down" stops it. Otherwise the blind
				// starts moving that way, with the same one-second long-press rule as the cycle
				// mode.
				if (value.equals("1")) {
					WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing blind wiring '"+name+"'");
					if (inputs[0].matches(i)) {
						String currValue = output.getValue();
						if (currValue != null && (currValue.equals("up") || currValue.equals("down"))) {
							WiringEditor.UserTask.interrupt(output);
							output.setValue("stop");
						}
						else {
							new WiringEditor.UserTask(output) {
								@Override
								protected void task() throws InterruptedException {
									output.setValue("up");
									Thread.sleep(1000);
									if (i.getValue().equals("1")) {
										sendStop = true;
									}
								}
							};
						}
					}
					else if (inputs[1].matches(i)) {
						String currValue = output.getValue();
						if (currValue != null && (currValue.equals("up") || currValue.equals("down"))) {
							WiringEditor.UserTask.interrupt(output);
							output.setValue("stop");
						}
						else {
							new WiringEditor.UserTask(output) {
								@Override
								protected void task() throws InterruptedException {
									output.setValue("down");
									Thread.sleep(1000);
									if (i.getValue().equals("1")) {
										sendStop = true;
									}
								}
							};
						}
					}
				}
				else if (sendStop) {
					WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing blind wiring '"+name+"'");
					WiringEditor.UserTask.interrupt(output);
					output.setValue("stop");
					sendStop = false;
				}
			}
		}
		else if (function.id == FUNCTION_3WAYS) {
			// Releases are ignored here and the manned flag is not read.
			if (value.equals("1")) {
				WiringEditor.log(WiringEditor.LOG_MESSAGE, "Executing blind wiring '"+name+"'");
				if (inputs[0].matches(i)) {
					WiringEditor.UserTask.interrupt(output);
					output.setValue("up");
				}
				else if (inputs[1].matches(i)) {
					WiringEditor.UserTask.interrupt(output);
					output.setValue("down");
				}
				else if (inputs[2].matches(i)) {
					WiringEditor.UserTask.interrupt(output);
					output.setValue("stop");
				}
			}
		}
	}

	/**
	 * "up" or "down" becomes "stop", "offdown" becomes "up", and null or any other value, "stop"
	 * and "offup" included, becomes "down".
	 */
	private void flip() {
		String currVal = output.getValue();
		String val = "down";
		if (currVal != null) {
			if (currVal.equals("up") || currVal.equals("down")) {
				val = "stop";
			}
			else if (currVal.equals("offdown")) {
				val = "up";
			}
			else if (currVal.equals("offup")) {
				val = "down";
			}
		}
		output.setValue(val);
	}
	
	@Override
	protected String getOutputTypeName() {
		return "Blind";
	}

	@Override
	public String toDBString() {
		StringBuilder dbString = new StringBuilder();
		dbString.append(id).append(",");
		// Commas inside the name and ids are doubled, so they can be told apart from the single
		// commas that separate fields.
		dbString.append(name.replace(",", ",,")).append(",");
		dbString.append(function.id).append(",");
		dbString.append(output.id.replace(",", ",,")).append(",");
		dbString.append(this.manned);
		for (Input i : inputs) {
			dbString.append(',').append(i.id.replace(",", ",,"));
		}
		return dbString.toString();
	}
}
