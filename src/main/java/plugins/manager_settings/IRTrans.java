/*
 * Holds one IRTrans entry: an id, an IP address and an enabled flag. It pushes these values to a
 * session's settings UI and writes them as an ini line.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

public class IRTrans extends Listable
{
	private String ip;
	private boolean enabled = true;

	//--------------------------------------------------------------------------------------------------

	IRTrans(String id, boolean check) throws InputException
	{
		super(id);
		// The id check runs only when check is true; it allows only lower-case letters and digits.
		// Entries built with false may carry any id.
		if (check && ! id.matches("[a-z0-9]+")) throw new InputException("Illegal CommPort ID: " + id);
		
		Settings.log(Settings.LOG_VERBOSE, "Created IRTrans '" + this.id + "'");
	}
	
	//---------------------------------------------------------------------------
	
	void setIP(String ip) throws InputException
	{
		if (ip != null && 
		    ip.matches("([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])"))
		{
			this.ip = ip;
			Settings.log(Settings.LOG_VERBOSE, "IRTrans '" + this.id + "' - IP set to: " + this.ip);
		}
		else throw new InputException("Illegal IP address for IRTrans '" + this.id + "': " + ip);
	}

	//--------------------------------------------------------------------------------------------------
	
	@Override
	String getListLabel(String list)
	{
		// In the "comm.ir" list a disabled entry yields null instead of a label. Every other list
		// shows it inside a grey div.
		if (list.equals("comm.ir"))
		{
			if (this.enabled) return this.id;
			else return null;
		}
		
		if (this.enabled) return this.id;
		else return "<div style=\"color:#A0A0A0\">" + this.id + "</div>";
	}

	//---------------------------------------------------------------------------

	void show(String session)
	{
		Settings.uiSet("ir.selected", "visible", "true", session);
		
		Settings.uiSet("ir.list", "value", this.id, session);
		Settings.uiSet("ir.enabled", "value", Boolean.toString(this.enabled), session);
		Settings.uiSet("ir.ip", "value", (this.ip == null) ? "" : this.ip, session);
	}

	//--------------------------------------------------------------------------------------------------
	
	void writeIniDeclaration(BufferedWriter bw) throws IOException
	{
		// When the IP is unset, an Error naming this entry is constructed. A null writer skips the
		// output entirely.
		if (this.ip == null) new Error("IRTrans '" + this.id + "' - IP address not set", this);
		
		if (bw != null)
		{
			bw.write("IRTransIP." + this.id);
			bw.write(" = ");
			bw.write(this.ip);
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
