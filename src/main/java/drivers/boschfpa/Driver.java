/*
 * Drives a fire-panel serial link as a polled state machine, called repeatedly through loop(),
 * which answers the panel's ENQ, collects framed telegrams, checks their XOR parity and publishes
 * line status, aggregate status flags, panel time or raw data through ioWrite. Outgoing commands
 * are staged by command() in commandData and sent from loop() once the link is idle, with up to
 * five ENQ attempts. Every line status change is written to a security log and to a bounded
 * newest-first GUI log that is persisted as one string and restored in init(). Line names for log
 * text come from an ini properties file that loop() reloads when its modification time changes.
 */
package drivers.boschfpa;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

public class Driver extends driverBase
	{
	public final static int DEFAULTSOCKETPORT = 0;
	public final static int COMMANDSQUEUESIZE = 256;
	public final static boolean SHUTDOWNWHENSLAVE = true;

	/**
	 * Copy of the name given to init(); it prefixes log entries, ini keys and the persisted log
	 * variable name.
	 */
	private String driverid = null;
	private String comm = null;
	/**
	 * Reloaded by loop() before any telegram is parsed, so logLineStatus() reads whatever
	 * properties were last loaded; it is set to an empty set when the file is absent.
	 */
	private Properties boschfpaini = null;
	private long boschfpainiLastCheck = 0;
	private long boschfpainiLastModified = 0;
	private boolean gui = true;
	private int language;
	private int logSize = 100;
	private boolean online = false;

	private int state = STANDBY_STATE;
	private ByteArrayOutputStream messageBuffer;
	/**
	 * Time of the last completed exchange; loop() drops the link offline when it is more than 60 s
	 * old.
	 */
	private long commtime = 0;
	/**
	 * A pending outgoing payload; non-null means a command is queued and blocks the STANDBY
	 * listener until it is acknowledged or dropped after five attempts.
	 */
	private byte[] commandData = null;
	private int commandRetryCounter = 0;
	private Hashtable<String,String> localizedStrings = new Hashtable<String,String>();
	private LinkedList<String> logList = new LinkedList<String>();
	/**
	 * Maps a line address such as "261.3" to the last status code received for it.
	 */
	private Hashtable<String,Integer> Lines = new Hashtable<String,Integer>();
	/**
	 * Maps each code in STATUS_VALUES to the 0/1 flag last published for its status key, so a flag
	 * is only written again when it flips.
	 */
	private Hashtable<Integer,Boolean> Status = new Hashtable<Integer,Boolean>();
	private final static int[] STATUS_VALUES = new int[] { 3, 31, 59, 20, 30, 0, 16, 15, 14, 5, 12, 90, 13, 11, 10, 92, 24, 27, 28, 29, 7, 69, 68, 48, 37, 44, 38, 43, 42, 39 };

	private final static int STANDBY_STATE = 0;
	private final static int ENQ_STATE = 1;
	private final static int TEXT_STATE = 2;
	private final static int ACK0_STATE = 3;
	private final static int ACK1_STATE = 4;
	private final static int NAK_STATE = 5;

	/**
	 * ACK0 and ACK1 are DLE followed by ASCII '0' or '1'; the two are used in turn by each side to
	 * acknowledge the start and end of a transfer.
	 */
	private final static byte[] ACK0_MESSAGE = new byte[] { 0x10, 0x30 };
	private final static byte[] ACK1_MESSAGE = new byte[] { 0x10, 0x31 };
	private final static byte[] NACK_MESSAGE = new byte[] { 0x15 };
	private final static byte[] ENQ_MESSAGE = new byte[] { 0x05 };

	//
	// init
	//
	public boolean init(String name, HashMap<String,String> prop)
		{
		super.init(name);

		driverid = new String(name);

		// The port name is required; without it the driver reports offline and init() returns
		// false without loading language or log.
		comm = prop.get("comm");
		if (comm == null)
			{
			offline();
			return(false);  // no sense to continue
			}

		String s = prop.get("gui");
		if (s != null) gui = Boolean.parseBoolean(s);

		// Language codes 1 and 4 are the ones langugeInit() has tables for; anything else falls
		// back to the configured default.
		s = prop.get("language");
		if (s == null) language = Configuration.language;
		else if (s.equalsIgnoreCase("it")) language = 1;
		else if (s.equalsIgnoreCase("de")) language = 4;
		else
			{
			raldabex.errorLog("ioMonitor - ioServersOption format error ["+name+"] - language ignored");
			language = Configuration.language;
			}

		// A negative value is ignored and keeps 100; zero is accepted and turns off the GUI log in
		// logUpdate() and logRestore().
		s = prop.get("logsize");
		if (s != null)
			try
				{
				int n = Integer.parseInt(s);
				if (n >= 0) logSize = n;
				}
			catch (Exception e)
				{
				raldabex.errorLog("ioMonitor - ioServersOption format error ["+name+"] - logsize ignored");
				}

		// The language table must exist before logRestore(), and logRestore() must run after
		// logSize is final because it trims to it.
		langugeInit();
		logRestore();

		return(true);
		}

	//
	// loop
	//
	public boolean loop()
		{
		long now = System.currentTimeMillis();
		// Sixty seconds without a completed exchange while online counts as a lost link; the port
		// is closed and the machine reset so the next ENQ starts cleanly.
		if (commtime + 60 * 1000L < now && online)
			{
			offline();
			state = STANDBY_STATE;
			closeComm(comm);
			}
		// The ini file is checked at most every 5 s and only reloaded when its modification time
		// differs from the last successful load.
		if (boschfpainiLastCheck < now - 5 * 1000L)
			{
			boschfpainiLastCheck = now;
			File f = new File("boschfpa.ini");
			if (f.isFile())
				{
				long t = f.lastModified();
				if (t != boschfpainiLastModified)
					{
					try
						{
						FileInputStream fis = new FileInputStream(f);
						boschfpaini = new Properties();
						boschfpaini.load(fis);
						fis.close();
						boschfpainiLastModified = t;
						}
					catch (Exception e) {}
					}
				}
			else boschfpaini = new Properties();
			}
		
		Byte b;
		switch (state)
			{
			case STANDBY_STATE:
				if (commandData == null) // no command pending, listen for the panel
					{
					b = readCommByte();
					if (b != null && b.byteValue() == 0x05)
						{
						if (!online) online();
						writeCommBytes(ACK0_MESSAGE); // ACK0
						state = ENQ_STATE;
						commtime = now;
						}
					}
				else // send raldabex command
					{
					// Each pass through STANDBY with a command pending counts one attempt; a
					// failed handshake in ACK0 or ACK1 returns here, so five failures drop the
					// command.
					if (commandRetryCounter < 5) // less the 5 retry
						{
						commandRetryCounter++;
						writeCommBytes(ENQ_MESSAGE); // ENQ
						state = ACK0_STATE;
						}
					else
						{
						raldabex.errorLog("ioMonitor - command error ["+driverid+"]: "+toHexString(commandData));
						commandRetryCounter = 0;
						commandData = null;
						}
					}
				break;
			// Panel has been acknowledged; it now either starts a telegram with STX or ends the
			// session with EOT.
			case ENQ_STATE:
				b = readCommByte();
				if (b != null && b.byteValue() == 0x02) // STX received
					{
					state = TEXT_STATE;
					messageBuffer = new ByteArrayOutputStream();
					commtime = now;
					}
				else if (b != null && b.byteValue() == 0x04) // EOT received
					{
					state = STANDBY_STATE;
					commtime = now;
					}
				else // out of sync
					{
					state = STANDBY_STATE;
					}
				break;
			// Bytes are read until ETX; readCommByte() returning null means no byte arrived, and
			// the partial telegram is abandoned.
			case TEXT_STATE:
				while (state == TEXT_STATE) // empty receive buffer
					{
					b = readCommByte();
					if (b == null) // out of sync
						{
						state = STANDBY_STATE;
						break;
						}
					else if (b.byteValue() == 0x03) // ETX
						{
						// The byte after ETX is the XOR parity; a bad parity or malformed body
						// sends NAK and returns to ENQ_STATE so the panel can resend from STX.
						b = readCommByte(); // get parity
						if (b != null && messageParser(b.byteValue()))
							{
							writeCommBytes(ACK1_MESSAGE); // ACK1
							state = STANDBY_STATE;
							commtime = now;
							}
						else
							{
							writeCommBytes(NACK_MESSAGE); // NACK
							state = ENQ_STATE;
							}
						}
					else messageBuffer.write(b.byteValue()); // append data
					}
				break;
			// Panel answered our ENQ; on DLE '0' the payload is framed as STX, data, ETX, parity,
			// where parity is the XOR of the data bytes and ETX, e.g. data {0x31, 0x32} gives
			// 0x31^0x32 = 0x03, then ^0x03 = 0x00.
			case ACK0_STATE:
				b = readCommByte();
				if (b != null && b.byteValue() == 0x10) // DLE
					{
					b = readCommByte();
					if (b != null && b.byteValue() == 0x30) // 0
						{
						ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
						byte p = 0;
						try
							{	
							commandBuffer.write(0x02); // STX
							commandBuffer.write(commandData);	
							commandBuffer.write(0x03); // ETX
							for (int i = 0; i < commandData.length; i++)
								p ^= commandData[i];
							p ^= 0x03;
							commandBuffer.write(p);
							writeCommBytes(commandBuffer.toByteArray());
							}
						catch (IOException e) {}
						state = ACK1_STATE;
						commtime = now;
						}
					else state = STANDBY_STATE; // out of sync
					}
				else state = STANDBY_STATE; // out of sync
				break;
			// DLE '1' confirms the frame; only then is the command cleared and the retry count
			// reset.
			case ACK1_STATE:
				b = readCommByte();
				if (b != null && b.byteValue() == 0x10) // DLE
					{
					b = readCommByte();
					if (b != null && b.byteValue() == 0x31) // 1
						{
						commandRetryCounter = 0;
						commandData = null;
						state = STANDBY_STATE;
						commtime = now;
						}
					else state = STANDBY_STATE; // out of sync
					}
				else state = STANDBY_STATE; // out of sync
				break;
			case NAK_STATE:
			default:
				break;
			}

		return(true);
		}

	//
	// end
	//
	public boolean end()
		{
		offline();
		return(true);
		}

	//
	// command
	//
	public void command(String name, String value)
		{
		// Blocks the calling thread, polling every 100 ms, until the link is idle and no earlier
		// command is queued, so commands are sent one at a time.
		String lname = name.toLowerCase();
		try
			{
			while ((state != STANDBY_STATE) || (commandData != null))
				{
				sleep(100);
				}
			// Only "buzzer" set to "off" produces a payload; other names or values return without
			// queuing anything.
			if (lname.equals("buzzer") && (value.equalsIgnoreCase("off")))
				{
					byte[] c = new byte[] { 0x32, 0x3d };
					commandData = c;
				}
			}
		catch (Exception e) {}
		}

	//
	// readCommByte
	//
	private Byte readCommByte()
		{
		// A missing byte costs a 100 ms sleep, which paces loop() while the line is quiet.
		byte[] ba = readCommBytes(comm, 1);
		if (ba != null && ba.length == 1)
			{
			return(ba[0]);
			}
		else
			{
			sleep(100);
			return(null);
			}
		}

	//
	// writeCommBytes
	//
	private int writeCommBytes(byte[] data)
		{
		return(writeCommBytes(comm, data));
		}

	//
	// online
	//
	private void online()
		{
		online = true;
		ioWrite("connection", "online");
		}

	//
	// offline
	//
	private void offline()
		{
		online = false;
		ioWrite("connection", "offline");
		}

	//
	// Receive telegrams parser
	//
	private boolean messageParser(byte parity)
		{
		// Parity is the XOR of all body bytes and ETX, the same rule used for outgoing frames in
		// ACK0_STATE.
		byte[] data = messageBuffer.toByteArray();
		byte p = 0;
		try
			{
			for (int i = 0; i < data.length; i++)
				p ^= data[i];
			p ^= 0x03;
			// The body must have an even length because each decoded byte is built from two
			// received bytes.
			if (p == parity && (data.length % 2) == 0) // parity match
				{
				byte[] message = new byte[data.length/2];
				// Each pair contributes its low nibbles, high then low, e.g. received 0x34, 0x32
				// gives 0x42, which is the status-change prefix below.
				for (int i = 0; i < message.length; i++)
					message[i] = (byte)(((data[2*i] & 0x0f) << 4) | (data[2*i+1] & 0x0f));
				String messageString = toHexString(message).toLowerCase();
				
				if (messageString.equals("2d")) // buzzer response to command
					{
					ioWriteForced("buzzer", "off");
					}
				else if (messageString.startsWith("42")) // change of status
					{
					// Address is bytes 1 and 2 as a little-endian number plus byte 6, e.g. bytes
					// 0x05, 0x01 and 0x03 give 5 + 1*256 = "261.3".
					String address = (message[1] & 0xff) + (message[2] & 0xff) * 256 + "." + (message[6] & 0xff);
					int status = message[3] & 0xff;
					ioWrite("line."+address, statusKey(status));
					// Status is published on every telegram, but logging and flag recomputation
					// only happen when the code for this address changes.
					Integer ls = Lines.get(address);
					if (ls == null || ls != status)
						{
						Lines.put(address, status);
						logLineStatus(address, status);
						for (int i = 0; i < STATUS_VALUES.length; i++)
							{
							int c = STATUS_VALUES[i];
							Boolean is = Status.get(c);
							boolean ic = false;
							// A flag is set when any line currently holds any code with the same
							// status key; Lines.contains() searches the map's values, so e.g.
							// codes 0x0c, 0x1b and 0x1d all feed the "trouble" flag.
							for (int j = 0; j < STATUS_VALUES.length; j++)
								if (statusKey(STATUS_VALUES[j]).equals(statusKey(c)) && Lines.contains(STATUS_VALUES[j])) ic = true;
							if (is == null || is ^ ic)
								{
								Status.put(c, ic);
								ioWrite("status."+statusKey(c), (ic)?"1":"0");
								}
							}
						}
					}
				else if (messageString.startsWith("11")) // panel time
					{
					// Time fields are two BCD digits per byte, e.g. 0x23 gives 2*10 + 3 = 23.
					int hour = ((message[1] & 0xf0) >> 4) * 10 + (message[1] & 0x0f);
					int minutes = ((message[2] & 0xf0) >> 4) * 10 + (message[2] & 0x0f);
					int day = ((message[3] & 0xf0) >> 4) * 10 + (message[3] & 0x0f);
					int month = ((message[4] & 0xf0) >> 4) * 10 + (message[4] & 0x0f);
					// Seconds are only taken when byte 5 has its high bit set; the tens digit then
					// comes from bits 4 to 6, e.g. 0x95 gives 1*10 + 5 = 15, otherwise seconds are
					// 0.
					int second = (message[5] < 0) ? ((message[5] & 0x70) >> 4) * 10 + (message[5] & 0x0f) : 0;
					int year = ((message[6] & 0xf0) >> 4) * 10 + (message[6] & 0x0f);
					// Year is two digits and is shown with a fixed "20" prefix.
					ioWrite("time", String.format("20%02d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minutes, second));
					}
				else ioWriteForced("raw", messageString); // raw telegram data
			
				if (isVerboseLog()) messageLog(driverid+": RX TELEGRAM: "+messageString);
				return(true);
				}
			else return(false);
			}
		catch (Exception e)
			{
			return(false);
			}
		}

	//
	// toHexString
	//
	private String toHexString(byte[] data)
		{
		if (data == null) return("null");

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			{
			String b = Integer.toHexString(data[i] & 0xff).toUpperCase();
			if (b.length() == 1) sb.append('0');
			sb.append(b);
			}
		return(sb.toString());
		}

	//
	// logLineStatus
	//
	private void logLineStatus(String address, int status)
		{
		// The ini key is the driver id, ".line." and the address; with no entry the bare address
		// is logged.
		String name = boschfpaini.getProperty(driverid+".line."+address);
		if (name == null) name = address;
		logUpdate(localizedStringGet("status."+statusKey(status))+": "+name);
		}

	//
	// logUpdate
	//
	private void logUpdate(String log)
		{
		raldabex.securityLog(driverid+" - "+log);
		// The security log is always written; the GUI and persisted copies are skipped when the
		// GUI is off or logSize is zero.
		if (!gui || logSize <= 0) return;

		StringBuffer persistentlog = new StringBuffer();
		long now = System.currentTimeMillis();
		DateFormat displayDateFormat = new SimpleDateFormat("dd MMM HH:mm:ss");
		String logEntry = displayDateFormat.format(now).toUpperCase() + " " + log.toUpperCase();
		StringBuffer logsb = new StringBuffer();
		// Entries are kept newest first, so the oldest entry at the tail is dropped once the list
		// holds logSize entries.
		if (logList.size() >= logSize) logList.removeLast();
		logList.addFirst(logEntry);
		for (int i = 0; i < logList.size(); i++)
			{
			String line = logList.get(i);
			if (logsb.length() > 0) logsb.append("<br>");
			logsb.append(line);
			// Literal semicolons are doubled so that a single ';' can separate entries in the
			// persisted string; empty entries are left out of that string.
			line = line.replace(";", ";;");
			if (line.length() > 0)
				{
				if (persistentlog.length() > 0) persistentlog.append(';');
				persistentlog.append(line);
				}
			}
		uiSet("logs", "value", logsb.toString());
		varSet("__raldabex__boschfpa."+driverid+".log!", persistentlog.toString());
		}

	//
	// logRestore
	//
	private void logRestore()
		{
		StringBuffer sb = new StringBuffer();
		boolean semicolon = false;
		try
			{
			// Reverses logUpdate's encoding: ";;" becomes ';' and a single ';' ends an entry, e.g.
			// "A;;B;C" gives "A;B" then "C"; any exception keeps the entries parsed so far.
			String persistentlog = varGet("__raldabex__boschfpa."+driverid+".log!");
			for (int i = 0; i < persistentlog.length(); i++)
				{
				char c = persistentlog.charAt(i);
				// A single separator is only recognised when the next character is not ';', so an
				// entry is stored one character late and the next entry starts with that
				// character.
				if (semicolon)
					{
					if (c == ';') sb.append(c);
					else
						{
						logList.add(sb.toString());
						if (logList.size() >= logSize) break;
						sb = new StringBuffer();
						sb.append(c);
						}
					semicolon = false;
					}
				else if (c == ';') semicolon = true;
				else sb.append(c);
				}
			// The last entry has no trailing separator and is added here if room remains.
			if (logList.size() < logSize && sb.length() > 0) logList.add(sb.toString());
			}
		catch (Exception e) {}
			
		if (!gui || logSize <= 0) return;

		StringBuffer logsb = new StringBuffer();
		for (int i = 0; i < logList.size(); i++)
			{
			String line = logList.get(i);
			if (logsb.length() > 0) logsb.append("<br>");
			logsb.append(line);
			}
		uiSet("logs", "value", logsb.toString());
		}

	//
	// statusKey
	//
	private String statusKey(int status)
		{
		// Several codes share one key, and a code not listed becomes its decimal string, e.g. 0x99
		// gives "153", which localizedStringGet() returns as "status.153".
		switch (status)
			{
			case 0x00: return("invalid");
			case 0x03: return("bypass");
			case 0x05: return("normal");
			case 0x07: return("activated");
			case 0x0a: return("on");
			case 0x0b: return("off");
			case 0x0c: return("trouble");
			case 0x0d: return("supervisorymonitorwater");
			case 0x0e: return("firedaymode");
			case 0x0f: return("fireprealarm");
			case 0x10: return("fire");
			case 0x14: return("tamper");
			case 0x18: return("normal");
			case 0x1b: return("trouble");
			case 0x1c: return("powerfail");
			case 0x1d: return("trouble");
			case 0x1e: return("alarminvestigation");
			case 0x1f: return("blocked");
			case 0x25: return("walktestnormal");
			case 0x26: return("walktesttrouble");
			case 0x27: return("walktestactivation");
			case 0x2a: return("walkteston");
			case 0x2b: return("walktestoff");
			case 0x2c: return("walktesttrouble");
			case 0x30: return("walktestfire");
			case 0x3b: return("warningthreshold");
			case 0x44: return("pollutionlight");
			case 0x45: return("pollution");
			case 0x5a: return("troublelight");
			case 0x5c: return("paperout");
			default: return(Integer.toString(status));
			}
		}

	//
	// localizedStringGet
	//
	private String localizedStringGet(String key)
		{
		// Falls back to the key itself when no translation exists or it is empty.
		String s = localizedStrings.get(key);
		if (s == null || s.length() == 0) s = key;
		return(s);
		}

	//
	// langugeInit
	//
	private void langugeInit()
		{
		// Codes 1 and 4 match the values set in init(); any other value loads the default table.
		switch (language)
			{
			case 1:
				localizedStrings.put("ok", "ok");
				localizedStrings.put("error", "errore");
				localizedStrings.put("status.bypass", "disabilitato");
				localizedStrings.put("status.blocked", "bloccato");
				localizedStrings.put("status.warningthreshold", "avviso soglia");
				localizedStrings.put("status.tamper", "manomissione");
				localizedStrings.put("status.alarminvestigation", "verifica allarme");
				localizedStrings.put("status.invalid", "non valido");
				localizedStrings.put("status.fire", "incendio");
				localizedStrings.put("status.fireprealarm", "preallarme incendio");
				localizedStrings.put("status.firedaymode", "incendio modo giorno");
				localizedStrings.put("status.normal", "normale");
				localizedStrings.put("status.trouble", "guasto");
				localizedStrings.put("status.troublelight", "guasto minore");
				localizedStrings.put("status.supervisorymonitorwater", "supervisione, monitor, acqua");
				localizedStrings.put("status.off", "off");
				localizedStrings.put("status.on", "on");
				localizedStrings.put("status.paperout", "manca carta");
				localizedStrings.put("status.powerfail", "manca alimentazione");
				localizedStrings.put("status.activated", "attivato");
				localizedStrings.put("status.pollution", "contaminazione");
				localizedStrings.put("status.pollutionlight", "contaminazione leggera");
				localizedStrings.put("status.walktestfire", "walk test incendio");
				localizedStrings.put("status.walktestnormal", "walk test normale");
				localizedStrings.put("status.walktesttrouble", "walk test guasto");
				localizedStrings.put("status.walktestoff", "walk test off");
				localizedStrings.put("status.walkteston", "walk test on");
				localizedStrings.put("status.walktestactivation", "walk test ");
				break;
			case 4:
				localizedStrings.put("ok", "ok");
				localizedStrings.put("error", "fehler");
				localizedStrings.put("status.bypass", "abschaltung");
				localizedStrings.put("status.blocked", "adresssperre");
				localizedStrings.put("status.warningthreshold", "alarmvorstufe");
				localizedStrings.put("status.tamper", "sabotage extern");
				localizedStrings.put("status.alarminvestigation", "alarmerkundung");
				localizedStrings.put("status.invalid", "fehlende gruppe");
				localizedStrings.put("status.fire", "feuer");
				localizedStrings.put("status.fireprealarm", "feuer voralarm");
				localizedStrings.put("status.firedaymode", "feuer intern");
				localizedStrings.put("status.normal", "ruhe");
				localizedStrings.put("status.trouble", "störunng");
				localizedStrings.put("status.troublelight", "leichte störung");
				localizedStrings.put("status.supervisorymonitorwater", "notalarm / hausalarm");
				localizedStrings.put("status.off", "ungültig");
				localizedStrings.put("status.on", "gültig");
				localizedStrings.put("status.paperout", "papierende");
				localizedStrings.put("status.powerfail", "peripherie störung energie");
				localizedStrings.put("status.activated", "steuern ein");
				localizedStrings.put("status.pollution", "starke verschmutzng");
				localizedStrings.put("status.pollutionlight", "leichte verschmutzung, staubig");
				localizedStrings.put("status.walktestfire", "revision feuer");
				localizedStrings.put("status.walktestnormal", "revision ruhe");
				localizedStrings.put("status.walktesttrouble", "revision störung");
				localizedStrings.put("status.walktestoff", "revision ungültig");
				localizedStrings.put("status.walkteston", "revision gültig");
				localizedStrings.put("status.walktestactivation", "revision steuern ein");
				break;
			default:
				localizedStrings.put("ok", "ok");
				localizedStrings.put("error", "error");
				localizedStrings.put("status.bypass", "bypass");
				localizedStrings.put("status.blocked", "blocked");
				localizedStrings.put("status.warningthreshold", "threshold warning");
				localizedStrings.put("status.tamper", "tamper");
				localizedStrings.put("status.alarminvestigation", "alarm verification");
				localizedStrings.put("status.invalid", "invalid");
				localizedStrings.put("status.fire", "fire");
				localizedStrings.put("status.fireprealarm", "fire pre-alarm");
				localizedStrings.put("status.firedaymode", "fire day mode");
				localizedStrings.put("status.normal", "normal");
				localizedStrings.put("status.trouble", "fault");
				localizedStrings.put("status.troublelight", "minor fault");
				localizedStrings.put("status.supervisorymonitorwater", "supervisory, monitor, water");
				localizedStrings.put("status.off", "off");
				localizedStrings.put("status.on", "on");
				localizedStrings.put("status.paperout", "out of paper");
				localizedStrings.put("status.powerfail", "power fail");
				localizedStrings.put("status.activated", "activated");
				localizedStrings.put("status.pollution", "heavy contamination");
				localizedStrings.put("status.pollutionlight", "minor contamination");
				localizedStrings.put("status.walktestfire", "walk test fire");
				localizedStrings.put("status.walktestnormal", "walk test normal");
				localizedStrings.put("status.walktesttrouble", "walk test fault");
				localizedStrings.put("status.walktestoff", "walk test off");
				localizedStrings.put("status.walkteston", "walk test on");
				localizedStrings.put("status.walktestactivation", "walk test activation");
				break;
			}
		}
	}
