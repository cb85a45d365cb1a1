/*
 * Models a wiring: a Function that links a fixed number of inputs to one output, with each
 * subclass handling one output kind in execute() and uiSet(). getInstance() resolves the output id
 * and picks the subclass from the output type string, while the UI constructor assigns the id and
 * resolves the input ids through WiringEditor.inputs. At runtime event() forwards matching input
 * values to execute(), but only while the ready flag is set. check() clears that flag when the
 * output or an input is gone or is a group that is not ready. getRow() and select() render the
 * wiring in the editor's lists and form.
 */
package plugins.wiringeditor;

import java.io.Serializable;

public abstract class Wiring implements Listable {
	
	private static final long serialVersionUID = 2533396263973767591L;
	
	/**
	 * The source of new ids, shared by all wirings; for example, a value of 7 gives a new wiring
	 * id "7" and leaves the counter at 8, which is then saved.
	 */
	static int wirings_count;
	
	final String id;
	String name;
	protected final Function function;
	/**
	 * One slot per entry of function.inputLabels, in the same order.
	 */
	protected Input[] inputs;
	protected Output output;

	/**
	 * When false, event() ignores input and getRow() shows the name struck through; check()
	 * recomputes it.
	 */
	boolean ready = true;

	// creates a new instance
	protected Wiring(String id, String name, Function function) {
		this.id = id;
		this.name = name;
		this.function = function;
		inputs = new Input[this.function.inputLabels.length];
	}
	
	// get a new instance from the ui (add or edit)
	public Wiring(String name, Function function, Output output, String[] ins, Wiring edited) throws Exception {
		if (edited == null) {
			id = Integer.toString(wirings_count++);
			Database.save("wirings_count", wirings_count);
		} else {
			id = edited.id;
		}
		this.name = name;
		this.output = output;
		this.function = function;
		inputs = new Input[this.function.inputLabels.length];
		for (int j = 0; j < inputs.length; j++) {
			// An empty selection is a user error, reported with localized text; an id missing from
			// the registry raises a plain Exception instead.
			if (ins[j].equals("")) throw new WiringEditor.UserException(UIText.SELECT_AN_INPUT);
			Input i = WiringEditor.inputs.get(ins[j]);
			if (i == null) throw new Exception("input not found");
			inputs[j] = i;
		}
	}
	
	/**
	 * Describes a wiring function: its numeric id, its display label, one label per input slot,
	 * and an optional option panel name.
	 */
	static class Function implements Serializable {
		
		private static final long serialVersionUID = -6452663607565155150L;
		
		/**
		 * Names of the option panels; uiSet() hides all of them and then shows only this
		 * function's own panel.
		 */
		static final String[] options = {"value", "manned", "timers", "ratio"};
	
		final int id;
		final String label;
		final String[] inputLabels;
		final String option;
		
		public Function(int id, String label, String[] inputLabels, String option) {
			this.id = id;
			this.label = label;
			this.inputLabels = inputLabels;
			this.option = option;
		}
		
		/**
		 * For a function with two input labels, rows 0 and 1 become visible with their labels set
		 * and selections cleared, and row 2 is hidden.
		 */
		public void uiSet(String session) {
			WiringEditor.uiSet("wiring.function", "value", id+"", session);
			int i;
			for (i = 0; i < inputLabels.length; i++) {
				WiringEditor.uiSet("wiring.input."+i+".cont", "visible", "true", session);
				WiringEditor.uiSet("wiring.input."+i+".label", "text", inputLabels[i], session);
				WiringEditor.uiSet("wiring.input."+i+".list", "value", "", session);
			}
			// Continues from where the first loop stopped, hiding the unused rows up to the form's
			// three slots.
			for (; i < 3; i++) {
				WiringEditor.uiSet("wiring.input."+i+".cont", "visible", "false", session);
			}
			for (String opt : options)
				WiringEditor.uiSet("wiring.function.option."+opt, "visible", "false", session);
			// A null option leaves all option panels hidden.
			if (option != null) WiringEditor.uiSet("wiring.function.option."+option, "visible", "true", session);
		}
		
	}
	
	// gets the right type of instance
	public static Wiring getInstance(String name, String typeOut, String function, String out, String[] ins, String value, String manned, String delay, String hold, String ratio, String schedulerVal, Wiring edited) throws Exception {
		Output o = WiringEditor.outputs.get(out);
		if (o == null) throw new Exception("output not found");
		if (typeOut.equals("onoff")) return new WiringOnOff(name, function, o, ins, value, delay, hold, edited);
		else if (typeOut.equals("dimmer")) return new WiringDimmer(name, function, o, ins, ratio, edited);
		else if (typeOut.equals("blind")) return new WiringBlind(name, function, o, ins, manned, edited);
		else if (typeOut.equals("scenario")) return new WiringScenario(name, o, ins, schedulerVal, edited);
		else throw new Exception("unknown output type: "+typeOut);
	}

	@Override
	public String getRow(String list, Object filter) {
		String row = null;
		if (filter != null && !(filter instanceof String) && !(filter instanceof Input && hasInput((Input) filter)) && !(filter instanceof Output && hasOutput((Output) filter)) && !(filter instanceof Wiring && filter == this)) return row;
		row = "<table class=\"listtable\">";
		// header
		row += "<colgroup><col class=\"id\"></colgroup>";
		row += "<tr><td colspan=\"2\" class=\"name\">"+(ready?escapeHtml(name):"<del>"+escapeHtml(name)+"</del>")+"</td></tr>";
		// content
		row += "<tr>";
		row += "<td class=\"id\">"+getOutputTypeName()+"</td>";
		row += "<td class=\"type\">"+function.label+"</td>";
		row += "</tr>";
		row += "</table>";
		return row;
	}
	
	/**
	 * Null gives null; otherwise five characters are replaced with entities, so A&B<1> becomes
	 * A&amp;B&lt;1&gt;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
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

	protected abstract String getOutputTypeName();

	@Override
	public String select(String list, boolean repeat, boolean up, String session) throws Exception {
		if (repeat) {
			WiringEditor.uiSet("wiring.id", "text", id, session);
			WiringEditor.uiSet("wiring.name", "text", name, session);
			WiringEditor.uiSet("wiring.new", "visible", "false", session);
			WiringEditor.uiSet("wiring.edit", "visible", "true", session);
			WiringEditor.uiSet("wiring.delete", "visible", "true", session);
			WiringEditor.uiSet("wiring.function", "enabled", "true", session);
			WiringEditor.uiSet("wiring.scenario.rec", "visible", "false", session);
			WiringEditor.uiSet("wiring.scenario.info", "visible", "false", session);
			WiringEditor.uiSet("wiring.scheduler.option", "visible", "false", session);
			uiSet(session);
			WiringEditor.uiSet("wiring.output.list", "value", output.id, session);
			for (int i = 0; i < inputs.length; i++) {
				WiringEditor.uiSet("wiring.input."+i+".list", "value", inputs[i].id, session);
			}
			return "!page:wiring.add";
		}
		if (up) {
			String nowSelected = WiringEditor.uiGet("wiring.list", "value", session);
			if (nowSelected != null && nowSelected.equals(id)) {
				WiringEditor.uiClear(session);
				WiringEditor.uiSet("input.list", "value", "", session);
				WiringEditor.uiSet("output.list", "value", "", session);
				WiringEditor.uiSet("wiring.list", "value", "", session);

				WiringEditor.inputs.update(null);
				WiringEditor.outputs.update(null);
				WiringEditor.wirings.update(null);
			} else {
				WiringEditor.uiSet("input.list", "value", "", session);
				WiringEditor.uiSet("output.list", "value", "", session);
				WiringEditor.uiSet("wiring.list", "value", id, session);

				WiringEditor.inputs.update(this, session);
				WiringEditor.outputs.update(this, session);
				WiringEditor.wirings.update(this, session);
			}
		}
		return "!";
	}

	protected abstract void uiSet(String session) throws Exception;

	@Override
	public int compare(Listable anotherListable) {
		if (anotherListable instanceof Wiring) {
			Wiring w = (Wiring) anotherListable;
			return name.toLowerCase().compareTo(w.name.toLowerCase());
		}
		return 0;
	}

	@Override
	public void onRemove() {}

	public void setName(String name) throws Exception {
		this.name = name;
		WiringEditor.wirings.save(null);
	}

	/**
	 * Uses matches() rather than identity and runs execute() at most once, passing the incoming
	 * input, not the stored slot.
	 */
	public void event(Input i, String value) throws Exception {
		if (!ready) return;
		for (Input in : inputs)
			if (in.matches(i)) {
				execute(i, value);
				break;
			}
	}
	
	/**
	 * Compares by reference, which is what getRow() relies on when filtering by input.
	 */
	boolean hasInput(Input i) {
		for (Input in : inputs)
			if (in == i) return true;
		return false;
	}
	
	boolean hasOutput(Output o) {
		if (output == o) return true;
		return false;
	}
	
	protected abstract void execute(Input input, String value) throws Exception;

	/**
	 * Starts from ready and then rebinds the output and inputs to the objects currently registered
	 * under their ids. A missing output, or an output group that is not ready, stops the check
	 * before the inputs are refreshed. A missing input, or an input group that is not ready,
	 * clears ready, but the loop still rebinds the other inputs.
	 */
	public void check() {
		ready = true;
		Output o = WiringEditor.outputs.get(output.id);
		if (o == null) {
			ready = false;
			return;
		} else {
			if (o instanceof OutputGroup && !((OutputGroup) o).ready) {
				ready = false;
				return;
			}
			output = o;
		}
		for (int x = 0; x < inputs.length; x++) {
			Input i = WiringEditor.inputs.get(inputs[x].id);
			if (i == null)
				ready = false;
			else {
				if (i instanceof InputGroup) {
					if (!((InputGroup) i).ready) ready = false;
				}
				// A group that is not ready is still stored, so the slot always points at the
				// current object.
				inputs[x] = i;
			}
		}
	}

}
