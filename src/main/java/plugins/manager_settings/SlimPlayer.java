/*
 * Holds one slim player entry: an id, a player id and an enabled flag. It can show them in a
 * session's UI and write them as an ini line.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

public class SlimPlayer extends Listable
{
	private String playerId;
	private boolean enabled = true;

	//--------------------------------------------------------------------------------------------------

	SlimPlayer(String id, boolean check) throws InputException
	{
		super(id);
		// The id check runs only when check is true; it allows only lower-case letters and digits.
		if (check && ! id.matches("[a-z0-9]+")) throw new InputException("Illegal SlimPlayer ID: " + id);
		
		Settings.log(Settings.LOG_VERBOSE, "Created SlimPlayer '" + this.id + "'");
	}
	
	//--------------------------------------------------------------------------------------------------
	
	@Override
	String getListLabel(String list)
	{
		// A disabled entry is wrapped in a grey div for the list.
		if (this.enabled) return this.id;
		else return "<div style=\"color:#A0A0A0\">" + this.id + "</div>";
	}

	//---------------------------------------------------------------------------
	
	void setPlayerId(String playerId) throws InputException
	{
		// Null and empty player ids are rejected. Any other text is kept as given, with no format
		// check.
		if (playerId != null && playerId.length() != 0)
		{
			this.playerId = playerId;
			Settings.log(Settings.LOG_VERBOSE, "SlimPlayer '" + this.id + "' - Player ID set to: " + this.playerId);
		}
		else throw new InputException("Illegal Player ID for SlimPlayer '" + this.id + "': " + playerId);
	}

	//---------------------------------------------------------------------------

	void show(String session)
	{
		Settings.uiSet("sqz.selected", "visible", "true", session);
		
		Settings.uiSet("sqz.list", "value", this.id, session);
		Settings.uiSet("sqz.enabled", "value", Boolean.toString(this.enabled), session);
		// An unset player id shows as an empty field.
		Settings.uiSet("sqz.player", "value", (this.playerId == null) ? "" : this.playerId, session);
	}

	//--------------------------------------------------------------------------------------------------
	
	void writeIniDeclaration(BufferedWriter bw) throws IOException
	{
		// When the player id is unset, an Error naming this entry is constructed. A null writer
		// skips the output.
		if (this.playerId == null) new Error("SlimPlayer '" + this.id + "' - Player ID not set", this);
		
		if (bw != null)
		{
			bw.write("slimPlayerId." + this.id);
			bw.write(" = ");
			bw.write(this.playerId);
			bw.write("\n");
		}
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
