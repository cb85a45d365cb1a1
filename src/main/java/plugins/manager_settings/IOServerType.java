/*
 * Describes one kind of I/O server as read from a JSON object: how it connects, which
 * communication types it accepts, how it authenticates and which options it takes. The static
 * parse reads the type object, turns each entry of its "options" object into an OptionType and
 * collects them in a synchronized map keyed by option id. The private constructor then fixes every
 * field. Later, checkOptionValue looks an option up in that map and tests a value against that
 * option's format regex.
 */
package plugins.manager_settings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class IOServerType extends Listable
{
	/**
	 * One option of a server type, immutable once parsed. The key format is set only for input
	 * type "input" and is null for every other type.
	 */
	static class OptionType extends Listable
	{
		private final String inputType;
		private final String format;
		private final String keyFormat;
		
		OptionType(String id, String inputType, String format, String keyFormat)
		{
			super(id);
			this.inputType = inputType;
			this.format = format;
			this.keyFormat = keyFormat;
		}
		
		//---------------------------------------------------------------------------
		
		static OptionType parse(String optionId, JSONObject optionObj) throws JSONException
		{
			String inputType = optionObj.getString("type");
			String format = optionObj.getString("format");
			String keyFormat = null;
			// Only "input" options must carry "key_format"; for other types the key is never read.
			// A missing "type" or "format" makes getString throw JSONException.
			if (inputType.equals("input")) keyFormat = optionObj.getString("key_format");

			
			return new OptionType(optionId, inputType, format, keyFormat);
		}
		
		//--------------------------------------------------------------------------------------------------
		
		@Override
		String getListLabel(String list)
		{
			return this.id;
		}
		
		//--------------------------------------------------------------------------------------------------
		
		String getInputType() { return this.inputType; }
		String getFormat() { return this.format; }
		String getKeyFormat() { return this.keyFormat; }
	}
	
	//##########################################################################################
	
	private final boolean connectionIP;
	private final boolean connectionComm;
	private final boolean connectionOptional;
	private final List<String> commTypes;
	private final int usesAuth;
	private final boolean isCommPort;
	
	private final SynchronizedStringHashMap<OptionType> options;

	private IOServerType(String id, boolean connectionEth, boolean connectionSerial, String commType, boolean connectionOptional, int usesAuth,
			boolean isCommPort, SynchronizedStringHashMap<OptionType> options)
	{
		super(id);
		this.connectionIP = connectionEth;
		this.connectionComm = connectionSerial;
		// Whitespace is stripped before splitting on commas, so "a, b" gives [a, b]. The result is
		// a fixed-size list, and it stays null when the type has no comm connection.
		if (commType != null) this.commTypes = Arrays.asList(commType.replaceAll("\\s+","").split(","));
		else this.commTypes = null;
		this.connectionOptional = connectionOptional;
		this.usesAuth = usesAuth;
		this.isCommPort = isCommPort;
		this.options = options;
	}
	
	/**
	 * Values kept in usesAuth. Parse maps "yes" to AUTH_YES, "password" to AUTH_PASSWORD and any
	 * other string to AUTH_NO.
	 */
	static final int AUTH_YES = 0;
	static final int AUTH_NO = 1;
	static final int AUTH_PASSWORD = 2;
	
	//---------------------------------------------------------------------------
	
	static IOServerType parse(String type, JSONObject typeObj) throws JSONException
	{
		String connection = typeObj.getString("connection");
		String auth = typeObj.getString("auth");
		
		int authVal;
		if (auth.equals("yes")) authVal = AUTH_YES;
		else if (auth.equals("password")) authVal = AUTH_PASSWORD;
		else authVal = AUTH_NO;
		
		// Plain substring tests on the connection string: "ip,comm?" sets all three flags, while
		// "ip" alone sets only useIP.
		boolean useIP = connection.contains("ip");
		boolean useComm = connection.contains("comm");
		boolean connOptional = connection.contains("?");
		String commType = null;
		// comm_type is required only when the connection mentions comm.
		if (useComm) commType = typeObj.getString("comm_type");
		String isCommPort = "";
		// is_commport is optional. When the key is missing, the JSONException is swallowed and the
		// empty default makes the flag false; only the exact string "yes" makes it true.
		try
		{
			isCommPort = typeObj.getString("is_commport");
		}
		catch (JSONException e) {}

		JSONObject obj = typeObj.getJSONObject("options");
		Iterator<?> keys = obj.keys();
		
		SynchronizedStringHashMap<OptionType> opts = new SynchronizedStringHashMap<OptionType>();
		
		while (keys.hasNext())
		{
			String optionId = (String)keys.next();
			JSONObject optionObj = obj.getJSONObject(optionId);
			OptionType ot = OptionType.parse(optionId, optionObj);
			// Keyed by the option's JSON key, so a later lookup by that id finds it.
			opts.put(ot.getId(), ot);
		}

		return new IOServerType(type, useIP, useComm, commType, connOptional, authVal, isCommPort.equals("yes"), opts);
	}

	//---------------------------------------------------------------------------
	
	boolean connectionIP() { return this.connectionIP; }
	boolean connectionComm() { return this.connectionComm; }
	boolean connectionOptional() { return this.connectionOptional; }
	boolean hasCommType(String type) { return this.commTypes.contains(type); }
	List<String> getCommTypes() { return this.commTypes; }
	int getAuthType() { return this.usesAuth; }
	boolean isCommPort() { return this.isCommPort; }
	
	//--------------------------------------------------------------------------------------------------
	
	@Override
	String getListLabel(String list)
	{
		return this.id;
	}
	
	//---------------------------------------------------------------------------
	
	boolean checkOptionValue(String optionId, String value) throws InputException
	{
		OptionType ot = this.options.get(optionId);
		// An unknown id throws rather than returning false, so callers can tell a missing option
		// from a bad value.
		if (ot == null) throw new InputException("unknown option: " + optionId);
		
		// For select options the value is tried lower-cased and then upper-cased, each against the
		// whole format regex. With format "on|off", "ON" passes through its lower-case form. Other
		// input types must match exactly as given.
		if (ot.inputType.equals("select"))
		{
			if (value.toLowerCase().matches(ot.format) || 
					value.toUpperCase().matches(ot.format)) return true;
		}
		else if (value.matches(ot.format)) return true;
		
		
		return false;
	}
	
	//---------------------------------------------------------------------------
	
	Collection<OptionType> getSortedOptions() { return this.options.sortedValues(); }
	OptionType getOption(String optionId) { return this.options.get(optionId); }
}
