/*
 * Holds one timer entry with just an id and an enabled flag. The id is checked against lower-case
 * letters and digits when requested, and both values are shown in the session's timer list.
 */
package plugins.manager_settings;

public class Timer extends Listable
{
	private boolean enabled = true;

	//--------------------------------------------------------------------------------------------------

	Timer(String id, boolean check) throws InputException
	{
		super(id);
		if (check && ! id.matches("[a-z0-9]+")) throw new InputException("Illegal Timer ID: " + id);
		
		Settings.log(Settings.LOG_VERBOSE, "Created Timer '" + this.id + "'");
	}

	//--------------------------------------------------------------------------------------------------
	
	@Override
	String getListLabel(String list)
	{
		// A disabled timer appears greyed out in the list.
		if (this.enabled) return this.id;
		else return "<div style=\"color:#A0A0A0\">" + this.id + "</div>";
	}

	//---------------------------------------------------------------------------

	void show(String session)
	{
		// Only the list selection and the enabled flag are pushed to the UI.
		Settings.uiSet("tmr.list", "value", this.id, session);
		Settings.uiSet("tmr.enabled", "value", Boolean.toString(this.enabled), session);
	}

	//---------------------------------------------------------------------------
	
	void setEnabled(boolean enabled) 
	{
		this.enabled = enabled; 
	}
	
	boolean isEnabled() 
	{
		return this.enabled; 
	}
}
