/*
 * Drives a multi-zone audio device over a serial port. initialize() opens the port streams, loads
 * source names from netstreams.ini, starts a reader thread that splits input on carriage returns,
 * and subscribes to device events. Public commands check zone and argument ranges, log, and send
 * text lines through NetstreamsCommand. They never touch zone state themselves. Per-zone state
 * arrives only from device events, which NetstreamsEvent parses into the arrays and
 * NetstreamsDisplay pushes to UI keys named "netstreams-<zone>-...".
 */
package com.raldabex;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Netstreams
{
    /**
     * Set before the port is opened, so a failed open is not retried by a later call.
     */
    private static boolean initialized = false;
    private static final Executor exec = Executors.newCachedThreadPool();
    private static SerialPort NetstreamsPort;
    private static BufferedInputStream NetstreamsIn;
    private static BufferedOutputStream NetstreamsOut;
    
    private static Properties properties = new Properties();
    /**
     * Index 0 is the tuner, 1 to 4 the numbered sources and 5 the external input, the same numbers
     * source() accepts.
     */
    private static String[] sourceNames = new String[6];
    
    /**
     * All zone arrays are indexed by zone-1 for zones 1 to 6, and -1 means not yet reported or
     * off. Unlike zoneSource, this one is not cleared when a zone reports off, so on() can restore
     * the last source.
     */
    private static int[] zoneSourceMemory = {-1,-1,-1,-1,-1,-1};
    private static int[] zoneSource = {-1,-1,-1,-1,-1,-1};
    private static int[] zoneVolume = {-1,-1,-1,-1,-1,-1};
    private static int[] zoneMute = {-1,-1,-1,-1,-1,-1};
    private static int[] zoneFrequency = {-1,-1,-1,-1,-1,-1};
    private static int[] zoneMode = {-1,-1,-1,-1,-1,-1};
    private static int[] zoneMemory = {-1,-1,-1,-1,-1,-1};
    
    public static void initialize()
    {
    	if (!initialized)
    	{
    		initialized = true;
    		
    		user.messageLog("RALDABEX ADDON MODULE - NETSTREAMS MUSICA MU5066 DRIVER - V.1.2.0");
    		
    		try
			{
    			// The port is found by the position of "Netstreams" among the configured port
    			// names. Any exception here logs and returns before the reader thread starts.
    			NetstreamsPort = Configuration.CommPortsSerial.elementAt(Configuration.CommPorts.indexOf("Netstreams"));
    				
				NetstreamsIn = new BufferedInputStream(NetstreamsPort.getInputStream());
				NetstreamsOut = new BufferedOutputStream(NetstreamsPort.getOutputStream());
				}
			catch (Exception e)
			{
				NetstreamsPort = null;
				user.errorLog("NETSTREAMS DRIVER - Serial Port Error: "+e.getLocalizedMessage());
				return;
			}
    		
    		try
    		{
	    		// If reading the file fails, every name falls back to its default.
	    		properties.load(new FileInputStream(new File("netstreams.ini")));
	    		
	    		sourceNames[0] = properties.getProperty("source.tuner","FM");
	    		sourceNames[1] = properties.getProperty("source.1","S1");
	    		sourceNames[2] = properties.getProperty("source.2","S2");
	    		sourceNames[3] = properties.getProperty("source.3","S3");
	    		sourceNames[4] = properties.getProperty("source.4","S4");
	    		sourceNames[5] = properties.getProperty("source.ext","EXT");
    		}
    		catch (Exception e)
    		{
    			sourceNames[0] = "FM";
	    		sourceNames[1] = "S1";
	    		sourceNames[2] = "S2";
	    		sourceNames[3] = "S3";
	    		sourceNames[4] = "S4";
	    		sourceNames[5] = "EXT";
    		}
    		
    		Runnable task = new Runnable()
        	{
        		public void run()
        		{
		    	    StringBuffer sb = new StringBuffer();
		    		
		    		// Runs for the life of the process, and a read exception is logged without
		    		// leaving the loop. Bytes of 0 or below, including read()'s -1, are dropped.
		    		while (true)
		    		{
		    			try
		    			{
		    				int data = NetstreamsIn.read();
		    				
		    				if (data == 0x0D)
		    				{
		    					// Empty lines between carriage returns are skipped.
		    					if (sb.length() > 0) NetstreamsEvent(sb.toString());
		    					sb = new StringBuffer();
		    				}
		    				else if (data > 0x00)
		    				{
		    					sb.append((char) data);
		    				}
		    			}
		    			catch (Exception e)
		    			{
		    				user.errorLog("NETSTREAMS DRIVER - Exception: "+ e.getLocalizedMessage());
		    			}
		    		}
        		}
        	};
        	
        	// The reader starts before subscribing so replies to the subscription are caught.
        	exec.execute(task);
        	
        	NetstreamsEventsSubscribe();
        }
    }
    
    public static void command(String command)
    {
    	NetstreamsCommand(command);
    }
    
    public static void source(int zone, int source)
    {
    	// Tuner (0) is sent as "F", external (5) as "E", and 1 to 4 as digits, e.g. source(2,3)
    	// sends "ChangeSrc/2/3". Zone 0 is passed through as is.
    	if (zone >= 0 && zone <= 6 && source >= 0 && source <= 5)
    	{
    		user.messageLog("NETSTREAMS DRIVER - COMMAND: source("+zone+","+source+")");
    		
    		switch(source)
    		{
    			case 0:
    				NetstreamsCommand("ChangeSrc/"+zone+"/F");
    				break;
    			case 5:
    				NetstreamsCommand("ChangeSrc/"+zone+"/E");
    				break;
    			default:
    				NetstreamsCommand("ChangeSrc/"+zone+"/"+source);
    				break;
    		}
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: source("+zone+","+source+")");
        }
    }
    
    public static int sourceGet(int zone)
    {
    	// Returns -1 both for a zone outside 1 to 6 and for a zone with no reported source.
    	if (zone >= 1 && zone <= 6) return zoneSource[zone-1];
    	
    	return -1;
    }
    
    public static void frequency(int zone, int frequency)
    {
    	if (zone >= 1 && zone <= 6 )
    	{
    		user.messageLog("NETSTREAMS DRIVER - COMMAND: frequency("+zone+","+frequency+")");
    		
    		NetstreamsCommand("ChangeFreq/"+zone+"/"+frequency);
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: frequency("+zone+","+frequency+")");
        }
    }
    
    public static int frequencyGet(int zone)
    {
    	if (zone >= 1 && zone <= 6) return zoneFrequency[zone-1];
    	
    	return -1;
    }
    
    public static void frequency(int zone, boolean up)
    {
    	if (zone >= 1 && zone <= 6)
    	{
    		user.messageLog("NETSTREAMS DRIVER - COMMAND: frequency("+zone+","+up+")");
    		
    		// "/1" nudges up, "/0" down.
    		NetstreamsCommand("NudgeTune/"+zone+(up?"/1":"/0"));
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: frequency("+zone+","+up+")");
        }
    }
    
    public static void memory(int zone, int memory)
    {
    	if (zone >= 1 && zone <= 6 )
    	{
    		user.messageLog("NETSTREAMS DRIVER - COMMAND: memory("+zone+","+memory+")");
    		
    		NetstreamsCommand("Chang/44/"+zone+"/"+memory);
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: memory("+zone+","+memory+")");
        }
    }
    
    public static int memoryGet(int zone)
    {
    	if (zone >= 1 && zone <= 6) return zoneMemory[zone-1];
    	
    	return -1;
    }
    
    public static void off(int zone)
    {
    	if (zone >= 0 && zone <= 6)
    	{
    		user.messageLog("NETSTREAMS DRIVER - COMMAND: off("+zone+")");
    		
    		// Source "0" is what EventSrc later reports as '0', which clears zoneSource but keeps
    		// zoneSourceMemory.
    		NetstreamsCommand("ChangeSrc/"+zone+"/0");
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: off("+zone+")");
        }
    }
    
    public static void on(int zone)
    {
    	if (zone >= 0 && zone <= 6)
    	{
    		if (zone == 0)
        	{
    			user.messageLog("NETSTREAMS DRIVER - COMMAND: on("+zone+")");
        		NetstreamsCommand("AllOn");
        	}
        	else
        	{
        		// Restores the last reported source, or source 1 if none is known, e.g. a zone
        		// last on the tuner sends "ChangeSrc/<zone>/F".
        		source(zone,(zoneSourceMemory[zone-1] == -1?1:zoneSourceMemory[zone-1]));
        	}
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: on("+zone+")");
        }
    }
    
    /**
     * A delta of 0 sets level directly, valid 0 to 35 for zones 0 to 6. Any other delta ignores
     * level and adjusts the last reported volume, with unknown treated as 0, clamped to 0 to 35.
     * For example, volume 33 with delta 5 sends 35, and volume 2 with delta -5 sends 0.
     */
    public static void volume(int zone, int level, int delta)
    {
    	if (delta == 0)
    	{
	    	if (zone >= 0 && zone <= 6 && level >= 0 && level <= 35)
	    	{
	    		user.messageLog("NETSTREAMS DRIVER - COMMAND: volume("+zone+","+level+","+delta+")");
	    		
	    		NetstreamsCommand("ChangeVol/"+zone+"/"+level);
	        }
	        else
	    	{
	    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: volume("+zone+","+level+","+delta+")");
	        }
    	}
    	else
    	{
    		if (zone >= 1 && zone <= 6)
	    	{
	    		user.messageLog("NETSTREAMS DRIVER - COMMAND: volume("+zone+","+level+","+delta+")");
	    		
	    		int vol = (zoneVolume[zone-1] == -1?0:zoneVolume[zone-1]);
	    		
	    		if (vol+delta>35) NetstreamsCommand("ChangeVol/"+zone+"/35");
	    		else if (vol+delta<0) NetstreamsCommand("ChangeVol/"+zone+"/0");
	    		else NetstreamsCommand("ChangeVol/"+zone+"/"+(vol+delta));
	        }
	        else
	    	{
	    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: volume("+zone+","+level+","+delta+")");
	        }
    	}
    }
    
    public static void mute(int zone, boolean mute)
    {
    	if (zone >= 0 && zone <= 6)
    	{
    		user.messageLog("NETSTREAMS DRIVER - COMMAND: mute("+zone+","+mute+")");
    		
    		NetstreamsCommand("ChangeMute/"+zone+(mute?"/1":"/0"));
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: mute("+zone+","+mute+")");
        }
    }
    
	public static void mute(int zone)
    {
    	if (zone >= 1 && zone <= 6)
    	{
    		user.messageLog("NETSTREAMS DRIVER - COMMAND: mute("+zone+")");
    		
    		// Toggles from the last reported mute. An unknown state (-1) sends mute on.
    		NetstreamsCommand("ChangeMute/"+zone+(zoneMute[zone-1] == 1?"/0":"/1"));
        }
        else
    	{
    		user.errorLog("NETSTREAMS DRIVER - COMMAND ERROR: mute("+zone+")");
        }
    }
    
    /**
     * Synchronizing on the stream keeps concurrent callers from interleaving bytes, and the 600 ms
     * sleep inside the lock spaces consecutive commands. Write errors are ignored.
     */
    private static void NetstreamsCommand(String command)
    {
    	synchronized(NetstreamsOut)
		{
	        try
	        {
	        	for (int i=0; i< command.length(); i++)
	    		{
	        		NetstreamsOut.write(command.charAt(i));
	    		}
	        	
	        	NetstreamsOut.write(0x0D);
	            NetstreamsOut.flush();
	            user.sleep(600);
	        }
	        catch(Exception E)
	        {
	        }
		}
    }
    
    /**
     * Called on the reader thread for each complete line.
     */
    private static void NetstreamsEvent(String event)
    {
    	user.messageLog("NETSTREAMS DRIVER - EVENT: "+event);
    	
    	try
    	{
    		if (event.startsWith("StatVer"))
    		{
    			// A "StatVer" line triggers a fresh subscription to all event kinds.
    			NetstreamsEventsSubscribe();
    		}
    		else if (event.startsWith("EventSrc"))
    		{
    			String[] parts = event.split("/");
    			
    			// Expects one field per zone after the tag, six in all. 'X' clears source and
    			// memory without refreshing the display, while '0' clears only the source.
    			for (int i=1;i<7;i++)
    			{
    				switch(parts[i].charAt(0))
        			{
        				case '0':
        					zoneSource[i-1] = -1;
        					NetstreamsDisplay(i);
        					break;
        				case 'F':
        					zoneSourceMemory[i-1] = 0;
        					zoneSource[i-1] = 0;
        					NetstreamsDisplay(i);
        					break;
        				case 'E':
        					zoneSourceMemory[i-1] = 5;
        					zoneSource[i-1] = 5;
        					NetstreamsDisplay(i);
        					break;
        				case 'X':
        					zoneSourceMemory[i-1] = -1;
        					zoneSource[i-1] = -1;
        					break;
        				default:
        					// A numeric field sets both arrays, e.g. "3" gives source 3 for that
        					// zone.
        					zoneSourceMemory[i-1] = zoneSource[i-1] = Integer.parseInt(parts[i]);
        					NetstreamsDisplay(i);
        					break;
        			}
    			}
    		} 
    		else if (event.startsWith("EventData"))
    		{
    			String[] parts = event.split("/");
    			
    			// Zone 0 is ignored. Field 2 holds the volume and field 7 the mute flag.
    			int zone = Integer.parseInt(parts[1]);

    			if (zone > 0)
	    		{
    				zoneVolume[zone-1] = Integer.parseInt(parts[2]);
    				zoneMute[zone-1] = Integer.parseInt(parts[7]);
    				NetstreamsDisplay(zone);
	    		}
    		}
    		else if (event.startsWith("EventTuner"))
    		{
    			String[] parts = event.split("/");
    			
    			int zone = Integer.parseInt(parts[1]);
				
				if (zone > 0)
				{
					// Field 2 is the frequency in hundredths of a MHz and field 3 the mode. Field
					// 4 is the preset, or "X" for none.
					zoneFrequency[zone-1] = Integer.parseInt(parts[2]);
					zoneMode[zone-1] = Integer.parseInt(parts[3]);
					
					if (parts[4].equalsIgnoreCase("X"))
					{
						zoneMemory[zone-1] = -1;
					}
					else
					{
						zoneMemory[zone-1] = Integer.parseInt(parts[4]);
					}
					
					NetstreamsDisplay(zone);
				}
    		}
    	}
    	catch (Exception e)
    	{
    		user.errorLog("NETSTREAMS DRIVER - PARSE ERROR: "+event);
    	}
    }
    
    private static void NetstreamsDisplay(int zone)
    {
    	// Chooses one of three layouts: off (-1), tuner (0) with frequency, mode and preset, or
    	// any other source, which blanks the tuner fields.
    	switch (zoneSource[zone-1])
		{
			case -1:
				user.uiSet("netstreams-"+zone+"-source","value","OFF");
				user.uiSet("netstreams-"+zone+"-volume","value","");
				user.uiSet("netstreams-"+zone+"-frequency","value","");
				user.uiSet("netstreams-"+zone+"-mode","value","");
				user.uiSet("netstreams-"+zone+"-memory","value","");
				user.uiSet("netstreams-"+zone+"-summary","value","OFF");
				break;
			case 0:
				String summary = new String(sourceNames[0]);
				user.uiSet("netstreams-"+zone+"-source","value",sourceNames[0]);
				
				if (zoneFrequency[zone-1] != -1)
				{
					// E.g. 9870 is shown as "98.70" and adds " 98.70 MHz" to the summary.
					String freq = (zoneFrequency[zone-1] / 100) + "." + (zoneFrequency[zone-1] % 100);
					user.uiSet("netstreams-"+zone+"-frequency","value",freq);
					summary += " " + freq + " MHz";
				}
				
				// Volume 0 or mute flag 1 shows MUTE. An unreported volume (-1) leaves the volume
				// field untouched.
				if (zoneVolume[zone-1] == 0 || zoneMute[zone-1] == 1)
				{
					user.uiSet("netstreams-"+zone+"-volume","value","MUTE");
					summary += " - MUTE";
				}
				else if (zoneVolume[zone-1] != -1)
				{
					user.uiSet("netstreams-"+zone+"-volume","value",Integer.toString(zoneVolume[zone-1]));
					summary += " - VOL." + zoneVolume[zone-1];
				}
				
				if (zoneMode[zone-1] != -1)
				{
					// Mode 1 shows STEREO, and any other reported value shows MONO.
					user.uiSet("netstreams-"+zone+"-mode","value",(zoneMode[zone-1]==1?"STEREO":"MONO"));
				}
				
				if (zoneMemory[zone-1] != -1)
				{
					user.uiSet("netstreams-"+zone+"-memory","value","P"+zoneMemory[zone-1]);
				}
				else
				{
					user.uiSet("netstreams-"+zone+"-memory","value","");
				}
				user.uiSet("netstreams-"+zone+"-summary","value",summary);
				break;
			default:
				// Source numbers 1 to 5 index straight into sourceNames.
				summary = new String(sourceNames[zoneSource[zone-1]]);
				user.uiSet("netstreams-"+zone+"-source","value",sourceNames[zoneSource[zone-1]]);
				
				if (zoneVolume[zone-1] == 0 || zoneMute[zone-1] == 1)
				{
					user.uiSet("netstreams-"+zone+"-volume","value","MUTE");
					summary += " - MUTE";
				}
				else if (zoneVolume[zone-1] != -1)
				{
					user.uiSet("netstreams-"+zone+"-volume","value",Integer.toString(zoneVolume[zone-1]));
					summary += " - VOL." + zoneVolume[zone-1];
				}

				user.uiSet("netstreams-"+zone+"-frequency","value","");
				user.uiSet("netstreams-"+zone+"-mode","value","");
				user.uiSet("netstreams-"+zone+"-memory","value","");
				user.uiSet("netstreams-"+zone+"-summary","value",summary);
				break;
		}
    }
    
    /**
     * Called at startup and whenever a "StatVer" line arrives.
     */
    private static void NetstreamsEventsSubscribe()
    {
    	NetstreamsCommand("EventSrc/1");
    	NetstreamsCommand("EventData/0/1");
    	NetstreamsCommand("EventTuner/1");
    	NetstreamsCommand("EventPress/1");
    }
}
