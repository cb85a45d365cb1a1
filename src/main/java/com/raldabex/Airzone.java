/*
 * Runs one I/O server for a multi-zone climate controller over Modbus. monitor reads the server's
 * port, address and options, finds the active zones, then loops until told to quit: it runs queued
 * text commands, then polls the controller's registers. processCommand parses each command and
 * commandExecutor turns it into register writes, mostly mask writes that change a few bits of one
 * register. Each poll goes through processResponse, which decodes register bits into per-zone
 * arrays that start at -1 and publishes a field through ioWrite only when it changes. ioWrite
 * stores values in SystemState, with or without events depending on genEvents, and passes them to
 * uiSet for GUI controls. init must build the zones and status arrays before any poll or command
 * touches them.
 */
package com.raldabex;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**Airzone plugin base class.
 * 
 */
public class Airzone
{   
    /**
     * Log helper, filtered by the configured log levels
     */
    private static class Logger
    {
        /**
         * Severity of a message: LOG and ERROR are always written, EVENT only when event or
         * verbose logging is configured, and VERBOSE only with verbose logging.
         */
        private enum Mode
        {
            LOG,
            EVENT,
            VERBOSE,
            ERROR
        }

        /**
         * Sends msg to raldabex.messageLog or raldabex.errorLog depending on the mode, and checks
         * the Configuration flags on every call.
         */
        static void log(Mode m, String msg)
        {
            switch(m)
            {
                case LOG:
                    raldabex.messageLog(msg);
                    break;
                case EVENT:
                    // Verbose logging includes event messages, so either flag is enough here.
                    if(Configuration.eventsLog || Configuration.verboseLog) raldabex.messageLog(msg);
                    break;
                case VERBOSE:
                    if(Configuration.verboseLog) raldabex.messageLog(msg);
                    break;
                case ERROR:
                    raldabex.errorLog(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Supported objects name array
     */
    public static final String[] WebObjects = {"airzone"};
    
    /**
     * Prefix for generated zone names on version 1 controllers, indexed by the language field;
     * monitor limits that field to 0, 1 or 2 so the lookup stays in range.
     */
    private static final String[] ZONE = {"ZONE","ZONA","ZONE"};
    
    /**
     * I/O server name
     */
	private String serverName;
	
	/**
	 * Serial port part of the server's comm string, the text before the first '/'.
	 */
	private String commPort;

	/**
	 * Modbus slave address, taken from the text after the '/'; for example "COM3/5" gives port
	 * COM3 and address 5.
	 */
	private int controllerAddr;
	
	/**
     * I/O queue
     */
    private ArrayBlockingQueue<String> ioqtx;
    
	/**
	 * Language
	 */
	private int language;
    
    /**
     * When true, monitor registers this object for the GUI, and every ioWrite also updates GUI
     * controls through uiSet; the gui option sets it.
     */
    private boolean guiSupport = true;
    
    /**
     * Longest wait for a queued command before the next poll, in milliseconds; the pollinterval
     * option is given in seconds, so pollinterval=5 stores 5000.
     */
    private long pollInterval = 20000;
    
    /**
     * Controller protocol variant, always 1 or 2. It decides which bits are decoded and which
     * commands are accepted, and it swaps the mode codes 2 and 4 between heatpump and
     * heatingfloor.
     */
    private long version = 1;
    
    /**
     * Decides whether ioWrite raises events. It is false unless the startupevents option is set,
     * so values published during init and the first poll are stored without events; monitor sets
     * it to true after that poll.
     */
    private boolean genEvents = false;

    // active zone numbers (1..32)
    private int[] zones;

    // system status; -1 = not read yet
    private byte sysPower = -1;
    /**
     * Last decoded system mode, 9 bits: the low data byte plus bit 0 of the high byte as bit 8, so
     * combheating reads as 0x102.
     */
    private int sysMode = -1;
    /**
     * Last system fan speed code, 0 to 3, where 0 is auto.
     */
    private byte sysFanSpeed = -1;
    /**
     * Temperature unit from system register 0x0003: 0 means Celsius with values in tenths and 1
     * means Fahrenheit. While it is still -1, uiSet shows temperatures unconverted.
     */
    private byte tempUnit = -1;
    
    // register values by zone (index = zone - 1)
    private int[] setPoint;
    /**
     * Raw 16-bit sensor readings, indexed and initialised like setPoint; confProbe decides which
     * one feeds the published zN.temp.
     */
    private int[] remoteTemp;
    private int[] localTemp;

    /**
     * Decoded bit fields of each zone's register 0x0000, at index zone minus one; -1 means not
     * read yet, so the first read always publishes.
     */
    private byte[] modeEco;
    private byte[] modeControl;
    private byte[] power;
    private byte[] hold;
    private byte[] fanSpeed;
    private byte[] fancoilPower;
    private byte[] sleep;
    private byte[] mode;
    private byte[] timeProg;

    /**
     * Decoded fields of each zone's configuration register 0x0004, written back through the
     * config.* commands.
     */
    private byte[] confMaster; // 1 = master
    private byte[] confMotorReg; // 0 = on/off, 1 = proportional
    private byte[] confMotorContr_ac; // 0 = off, 1 = on
    private byte[] confHeatingFloor;
    private byte[] confAntifreeze;
    private byte[] confAngleHeat;
    private byte[] confAngleCool;
    private byte[] confMinAirDamper; // 0 = off, 1 = active
    private byte[] confProbe; // 0 = local, 1 = remote, 2 = floor (version 1 only)
    private byte[] confEcoInput;
    private byte[] confLFOffInput;

    /**
     * Decoded fields of each zone's status register 0x0009; these are read-only, and no command
     * writes them.
     */
    private byte[] statusOutlet;
    private byte[] statusMotor;
    private byte[] statusRequest;
    private byte[] statusHeatFloor;
    private byte[] statusModuleType; // 0 = outlet, 1 = fancoil
    private byte[] statusACC;
    private byte[] statusEcoInput;
    private byte[] statusOnOffInput;
    private byte[] statusFanSpeed;
    private byte[] statusPropOpening;
    private byte[] statusThermostatConn;
    private byte[] statusAntifreeze;
    
    /**
     * Decoded flags of each zone's error register 0x000d; err keeps bits 2 to 7 together so that a
     * change in any of them republishes the combined zN.error flag.
     */
    private byte[] errMotConn;
    private byte[] errMotBlock;
    private byte[] errProbeOpen;
    private byte[] errProbeShort;
    private byte[] errConfig;
    private byte[] errComm;
    private byte[] err;
    
    /**
     * Monitor thread
     */
	void monitor(int ioIndex, ioMonitor me)
	{
		// monitor runs for the whole life of one I/O server. If the comm string is bad it returns
		// early, before taking the queue. Any other setup failure sets me.quit, which skips the
		// loop; in both that case and a normal exit the server is then marked uninitialised and
		// published as offline.
		String cmd=null;
		String[] sa = null;	// Options comma separated strings
		String[] sb = null;	// Options key-value
		String   param;
		String   value;
		
		// The server stays marked as not initialised until the first full poll succeeds.
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		// parse com port settings
	    String comm = Configuration.ioServersComm.elementAt(ioIndex);
        try
        {
            // A comm string without '/' or with a non-numeric address throws here, and the monitor
            // stops before taking its queue or logging its start.
            commPort = comm.split("/")[0];
            controllerAddr = Integer.parseInt(comm.split("/")[1]);
        }
        catch(Exception e)
        {
       		Logger.log(Logger.Mode.ERROR,"ioMonitor - ioServersComm format error ["+serverName+"]: Modbus address not set or not a number");
       		return;
        }
        // get communication queue
        ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
        
        Logger.log(Logger.Mode.LOG, "ioMonitor - started [" + serverName + "]");
        
        // parse options
        sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        // Options are comma-separated key or key=value pairs, such as
        // "gui=false,pollinterval=10,startupevents". A bare key counts as true, and keys this code
        // does not handle are skipped without a message.
        for(int i = 0; i < sa.length; i++)
        {
            sb = sa[i].split("=");
            if(sb.length >= 1)
            {
            	param = sb[0].trim().toLowerCase();
            	// Keys and values are trimmed and lowercased, so "Version = 2" is accepted.
            	value = (sb.length == 1) ? "true" : sb[1].trim().toLowerCase();
            	// gui support
            	if(param.equalsIgnoreCase("gui"))
    			{
            		if(value.equalsIgnoreCase("true"))
            		{
            			guiSupport = true;
            		}
            		else if (value.equalsIgnoreCase("false"))
            		{
            			guiSupport = false;
            		}
            		else
            		{
                   		Logger.log(Logger.Mode.ERROR,"ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
            		}
    			}
            	else if(param.equalsIgnoreCase("pollinterval"))
    			{
            		try
            		{
	            		int itvl = Integer.parseInt(value);
	            		// Zero, negative or non-numeric values jump to the catch and keep the
	            		// earlier interval.
	            		if(itvl < 1) throw new Exception();
            			// Converts seconds to milliseconds: 10 becomes 10000.
            			pollInterval = itvl * 1000;
            		}
            		catch (Exception e)
            		{
                   		Logger.log(Logger.Mode.ERROR,"ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
            		}
    			}
            	else if(param.equalsIgnoreCase("startupevents"))
            	{
            		if(value.equalsIgnoreCase("true"))
            		{
                		genEvents = true;
            		}
            		else if(value.equalsIgnoreCase("false"))
            		{
            			genEvents = false;
            		}
            		else
            		{
                   		Logger.log(Logger.Mode.ERROR,"ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
            		}
            	}
            	else if(param.equalsIgnoreCase("version"))
            	{
            		try
            		{
	            		int vr = Integer.parseInt(value);
	            		// Only 1 and 2 are accepted; anything else logs an error and keeps the
	            		// default 1.
	            		if(vr != 1 && vr != 2) throw new Exception();
            			version = vr;
            		}
            		catch (Exception e)
            		{
                   		Logger.log(Logger.Mode.ERROR,"ioMonitor - ioServersOption format error [" + serverName + "] - version ignored");
            		}
            	}
            }
        }
        
        // Language
        switch(Configuration.language)
        {
            // Language settings other than 1 and 2 fall back to index 0, which keeps ZONE lookups
            // in bounds.
            case 1: 
            	language = 1;
                break;
            case 2: 
            	language = 2;
                break;
            default:
            	language = 0;
        }
        
        //
        // Call user function 
        //
        try
        {
            // An exception from the user startup hook is logged, and the monitor carries on.
            userCode.IOStartupEvent(ioIndex);
        }
        catch (Exception e)
        {
       		Logger.log(Logger.Mode.ERROR,"ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
        }
        // Execute startup events
        if(ioIndex > 0)
        {
        	// Server 0 fires plain IOSTART and the others fire IOSTART followed by their index;
        	// every server also fires IOSTART followed by its name.
        	events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
        }
        else
        {
        	events.eventsExec("IOSTART", 0, 0, null);
        }
        events.eventsExec("IOSTART" + serverName, 0, 0, null);

        if(guiSupport)
        {
        	// Only the version label that matches the configured version is made visible.
        	PluginsWrapper.register(serverName, 21, this);
        	if(version == 1) {
        		user.uiSet(serverName + ".version.label.1", "visible", "true");
        		user.uiSet(serverName + ".version.label.2", "visible", "false");
        	}
        	else {
        		user.uiSet(serverName + ".version.label.1", "visible", "false");
        		user.uiSet(serverName + ".version.label.2", "visible", "true");
        	}
        }
        
        try
        {
        	// Setup runs in a fixed order: init finds the zones and builds the arrays, then one
        	// full poll must succeed. Only after that are events turned on and the server marked
        	// initialised and online.
        	me.heartbeat = System.currentTimeMillis();
           	init();
           	if(!polling()) throw new Exception("polling error");
           	// Startup values are now in place, so from here on every change raises an event,
           	// whatever startupevents said.
           	genEvents = true;
        	SystemState.ioServersInitializedSet(ioIndex, true);
        	ioWrite(true, "connection", "online");
        }
        catch (Exception e)
        {
       		Logger.log(Logger.Mode.ERROR,"ioMonitor - Initializzation error - " + e.getLocalizedMessage() + "[" + serverName + "]");
       		// Any setup failure skips the loop and goes straight to the offline publication below.
       		me.quit = true;
        }
		
		//
        // ioMonitor loop
        //
        try
        {
        	me.heartbeat = System.currentTimeMillis();
	        while(!me.quit)
	        {
	        	boolean ok = true;
	        	// Waits up to pollInterval for a command, so a poll runs at least once per
	        	// interval and also right after each batch of commands.
	        	if((cmd = ioqtx.poll(pollInterval, TimeUnit.MILLISECONDS)) != null)
	        	{
	        		// Empties the queue without waiting, so a burst of commands runs before the
	        		// next poll.
	        		while(true) {
		        		if(!processCommand(cmd)) ok = false;
		        		// check if there are other commands in queue
			        	if((cmd = ioqtx.poll()) == null) {
			        		break;
			        	}
	        		}
	        	}
	        	// The poll runs even if some commands failed.
	        	if(!polling()) ok = false;
	        	// The heartbeat moves only when every command and the whole poll succeeded, so
	        	// repeated communication errors leave it unchanged while the loop keeps running.
	        	if(ok) me.heartbeat = System.currentTimeMillis();
	        }
        }
        catch (Exception e) 
        {
       		Logger.log(Logger.Mode.ERROR,"ioMonitor - Exception in thread loop [" + serverName + "] - " + e);
        }
        // Reached when quit is set or when the queue wait throws; in both cases the server is then
        // published as offline.
        Logger.log(Logger.Mode.ERROR,"ioMonitor - quit [" + serverName + "]");
       	SystemState.ioServersInitializedSet(ioIndex, false);
        ioWrite(true, "connection", "offline");
	}
	
	private void init() throws Exception
	{
       	// Zones must be known first, because initStatusVars sizes every per-zone array from the
       	// highest zone number.
       	if(!getActiveZones()) throw new Exception("zones detection error");
       	
       	initStatusVars();
       	
        if(version == 2)
        {
	    	for(int z : zones)
	    	{
	    		// Version 2 reads six registers starting at 0x000e in the zone's block, for
	    		// example address 0x030e for zone 3. A valid reply is function code 0x03, a byte
	    		// count of 12, then twelve data bytes.
	    		byte[] resp = user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | 0x000e, 6);
	    		if(resp == null || resp.length != 14 || resp[0] != 0x03 || resp[1] != 0x0c)
	    		{
	    			throw new Exception("zone " + z + " name response error");
	    		}
	    		StringBuilder name = new StringBuilder();
	    		for(int i = 2; i < resp.length; i++)
    			{
	    			// The name ends at the first zero byte or after twelve characters; each byte
	    			// becomes one character, read as unsigned.
	    			if(resp[i] == 0) break;
	    			int c = ((int)resp[i]) & 0x000000ff;
	    			name.append((char)c);
    			}
	    		// genEvents still holds its startup value here, because monitor sets it to true
	    		// only after the first poll.
	    		ioWrite(genEvents, "z" + z + ".name", name.toString());
	    	}
        }
        else
        {
        	for(int z : zones) 
	        {
        		// Version 1 builds each name from the language's ZONE prefix and the zone number.
        		ioWrite(genEvents, "z" + z + ".name", ZONE[language] + " " + z);
	        }
        }
	}

	private boolean polling()
	{
		// Every read is attempted even after one fails, so a bad register does not hide the
		// others; the result is false if any read failed.
		boolean ok = true;
		int func;
		int z;
		
		// System registers use the bare register number, and zone 0 tells processResponse to
		// decode them as system values. Register 0x0003 is read before the zones so that tempUnit
		// is known when zone temperatures are formatted.
		func = 0x0000;
		if(!processResponse(func, 0, user.modbusReadHoldingRegisters(commPort, controllerAddr, func, 1))) ok = false;
		func = 0x0003;
		if(!processResponse(func, 0, user.modbusReadHoldingRegisters(commPort, controllerAddr, func, 1))) ok = false;
		// read zone status
		for(int zone : zones)
    	{
			z = zone;
			func = 0x0003;
			// A zone register's address puts the zone number in the high byte and the register in
			// the low byte: zone 5 with register 0x0008 gives 0x0508.
			if(!processResponse(func, z, user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | func, 1))) ok = false;
			func = 0x0008;
			if(!processResponse(func, z, user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | func, 1))) ok = false;
			func = 0x000a;
			if(!processResponse(func, z, user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | func, 1))) ok = false;
			func = 0x0000;
			if(!processResponse(func, z, user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | func, 1))) ok = false;
			// Register 0x0004 is read after the two temperature registers because its probe
			// decoding republishes zN.temp from localTemp or remoteTemp, which must already hold
			// this poll's values.
			func = 0x0004;
			if(!processResponse(func, z, user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | func, 1))) ok = false;
			func = 0x0009;
			if(!processResponse(func, z, user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | func, 1))) ok = false;
			func = 0x000d;
			if(!processResponse(func, z, user.modbusReadHoldingRegisters(commPort, controllerAddr, (z<<8) | func, 1))) ok = false;
    	}
		// Runs after all zones so it sees this poll's power bits.
		checkSysStatus();
		
		return ok;
	}
	
	/**
	 * GUI callback: the last dot in id separates a state name from its value, so "z3.power.1" sets
	 * serverName.z3.power to 1 through SystemState.ioSet. An id without a dot makes substring
	 * throw, and the method always returns an empty string.
	 */
	public String keypad(String id)
	{
		Logger.log(Logger.Mode.VERBOSE, "keypad - id: " + id + " [" + serverName + "]");
		
		int val_idx = id.lastIndexOf('.');
		String name = id.substring(0, val_idx);
		String value = id.substring(val_idx + 1);
		SystemState.ioSet(serverName + "." + name, value);
    	return "";
	}
	
	private void initStatusVars()
    {
		// zone array size (zone z is stored at index z-1)
    	int maxZ = getMax(zones);
    	
    	// Arrays are indexed by zone number minus one and sized by the highest active zone, so
    	// gaps in the zone numbers leave unused slots; with no zones the arrays are empty.
    	setPoint = new int[maxZ];
    	remoteTemp = new int[maxZ];
    	localTemp = new int[maxZ];
    	
    	modeEco = new byte[maxZ];
    	modeControl = new byte[maxZ];
    	power = new byte[maxZ];
    	hold = new byte[maxZ];
    	fanSpeed = new byte[maxZ];
    	fancoilPower = new byte[maxZ];
    	sleep = new byte[maxZ];
    	mode = new byte[maxZ];
    	timeProg = new byte[maxZ];
    	
    	confMaster = new byte[maxZ];
    	confMotorReg = new byte[maxZ];
    	confMotorContr_ac = new byte[maxZ];
    	confHeatingFloor = new byte[maxZ];
    	confAntifreeze = new byte[maxZ];
    	confAngleHeat = new byte[maxZ];
    	confAngleCool = new byte[maxZ];
    	confMinAirDamper = new byte[maxZ];
    	confProbe = new byte[maxZ];
    	confEcoInput = new byte[maxZ];
	    confLFOffInput = new byte[maxZ];
    	
    	statusOutlet = new byte[maxZ];
    	statusMotor = new byte[maxZ];
    	statusRequest = new byte[maxZ];
    	statusHeatFloor = new byte[maxZ];
    	statusModuleType = new byte[maxZ];
    	statusACC = new byte[maxZ];
    	statusEcoInput = new byte[maxZ];
    	statusOnOffInput = new byte[maxZ];
    	statusFanSpeed = new byte[maxZ];
    	statusPropOpening = new byte[maxZ];
    	statusThermostatConn = new byte[maxZ];
    	statusAntifreeze = new byte[maxZ];
    	
    	errMotConn = new byte[maxZ];
    	errMotBlock = new byte[maxZ];
    	errProbeOpen = new byte[maxZ];
    	errProbeShort = new byte[maxZ];
    	errConfig = new byte[maxZ];
	    errComm = new byte[maxZ];
	    err = new byte[maxZ];
	    
	    // No decode produces -1, because every decoded field is 0 or above or has its low bits
	    // clear. So the first poll differs for every field and publishes all of them.
	    for(int z = 0; z < maxZ; z++)
	    {
	    	// init status arrays
	    	setPoint[z] = -1;
	    	remoteTemp[z] = -1;
	    	localTemp[z] = -1;

			modeEco[z] = -1;
			modeControl[z] = -1;
			power[z] = -1;
			hold[z] = -1;
			fanSpeed[z] = -1;
			fancoilPower[z] = -1;
			sleep[z] = -1;
			mode[z] = -1;
			timeProg[z] = -1;

			confMaster[z] = -1;
			confMotorReg[z] = -1;
			confMotorContr_ac[z] = -1;
			confHeatingFloor[z] = -1;
			confAntifreeze[z] = -1;
			confAngleHeat[z] = -1;
			confAngleCool[z] = -1;
			confMinAirDamper[z] = -1;
			confProbe[z] = -1;
			confEcoInput[z] = -1;
		    confLFOffInput[z] = -1;

			statusOutlet[z] = -1;
			statusMotor[z] = -1;
			statusRequest[z] = -1;
			statusHeatFloor[z] = -1;
			statusModuleType[z] = -1;
			statusACC[z] = -1;
			statusEcoInput[z] = -1;
			statusOnOffInput[z] = -1;
			statusFanSpeed[z] = -1;
			statusPropOpening[z] = -1;
			statusThermostatConn[z] = -1;
			statusAntifreeze[z] = -1;
	    	
			errMotConn[z] = -1;
			errMotBlock[z] = -1;
			errProbeOpen[z] = -1;
			errProbeShort[z] = -1;
			errConfig[z] = -1;
	    	errComm[z] = -1;
	    	err[z] = -1;
	    }
    }

    /**
     * Returns the largest element, or 0 for an empty array or one with no positive values.
     */
    private int getMax(int[] arr)
    {
        int max = 0;
        for(int e : arr)
        {
            if(e > max) {
                max = e;
            }
        }
        return max;
    }

    /**
     * Parses "[zN.]name=value" after lowercasing it: "z3.power=on" gives zone 3, func "power" and
     * value "1", and a command with no zone prefix gets zone 0. Text without '=', a zone that is
     * not a number and a zone outside 1 to 32 all return true, so the command is dropped without
     * counting as a communication failure.
     */
    private boolean processCommand(String cmd)
	{
		Logger.log(Logger.Mode.VERBOSE, "Processing command: " + cmd + " [" + serverName + "]");
		
		int z = 0;
		cmd = cmd.toLowerCase();
		try
        {
			String[] ev_val = cmd.split("=");
			String val = ev_val[1];
			// on and off become 1 and 0 here, before the command handlers compare values.
			if(val.equals("on")) val = "1";
			else if(val.equals("off")) val = "0";
			String ev = ev_val[0];
			String func;
			
			// Any first segment that starts with z is taken as a zone reference; if the rest of it
			// is not a number, the command is ignored.
			if((func = ev.split("\\.")[0]).startsWith("z"))
			{
				try
				{
					z = Integer.parseInt(func.substring(1));
					if(z < 1 || z > 32) return true;
				}
				catch(Exception e)
				{
					return true;
				}
				// Removes the zone prefix, leaving for example "mode.fanspeed".
				func = ev.replace("z" + z + ".", "");
			}
			else
			{
				func = ev;
			}
			// cmd is passed along only for error messages.
			return commandExecutor(cmd, func, z, val);
        }
        catch(Exception e)
        {
        	return true;
        }
	}
    
	/**
	 * Turns one command into one register write; for zone 0 with a command that is not
	 * system-level, it runs the same command on every active zone instead. Success needs a reply
	 * whose first byte echoes the Modbus function code for write multiple registers (0x10) or mask
	 * write register (0x16). An unknown func leaves resp null and returns false, as does a value
	 * that is not valid for the configured version.
	 */
	private boolean commandExecutor(String cmd, String func, int z, String val)
	{
		try
		{
			byte[] v = new byte[2];
			byte[] resp = null;
			byte[] andMask = new byte[2];
		    byte[] orMask = new byte[2];
			
			// Zone 0 handles time, mode, mode.fanspeed and temp.unit on system registers; any
			// other name is sent to every zone further down.
			if(z == 0)
			{
				// system-wide commands
				if(func.equals("time"))
				{
					int f = 0x0004;
					int valInt;
					// "0" writes 0. Otherwise d:h:m packs the day into bits 0-2, the hour into
					// bits 3-7 and the minute into bits 8-13: "3:14:30" gives 3 + 14*8 + 30*256 =
					// 7795 = 0x1E73. Text that is not numeric makes parseByte throw, which ends in
					// the catch.
					if(val.equals("0")) valInt = 0;
					else
					{
						String[] dhm = val.split(":");
						if(dhm.length != 3) throw new Exception("Invalid command: " + cmd);
						byte d = Byte.parseByte(dhm[0]);
						byte h = Byte.parseByte(dhm[1]);
						byte m = Byte.parseByte(dhm[2]);
						if(d < 0 || d > 7 || h < 0 || h > 23 || m < 0 || m > 59) throw new Exception("Invalid command: " + cmd);
						valInt = ((d & 0x07) | ((h & 0x1f) << 3) | ((m & 0x3f) << 8)) & 0x00003fff;
					}
					// Register data goes out high byte first: 0x1E73 becomes {0x1E, 0x73}.
					v[0] = (byte)((valInt >>> 0x08) & 0xff);
					v[1] = (byte)(valInt & 0xff);
					resp = user.modbusWriteMultipleRegisters(commPort, controllerAddr, f, v);
				}
				else if(func.equals("mode"))
				{
					int f = 0x0000;
					// A Modbus mask write keeps the register bits that are set in andMask and
					// takes the cleared bits from orMask. Compared with processResponse, mask
					// index 0 matches the low data byte and index 1 the high byte; here the whole
					// low byte and bit 0 of the high byte, the 9-bit mode, are replaced.
					andMask[0] = (byte)(0x00);
					andMask[1] = (byte)(0xfe);
					if(val.equals("stop"))
			       	{
			       		orMask[0] = (byte)(0x00);
			       		orMask[1] = (byte)(0x00);
			       	}
			       	else if(val.equals("cold"))
			       	{
			       		orMask[0] = (byte)(0x01);
			       		orMask[1] = (byte)(0x00);
			       	}
			       	else if(val.equals("heatpump"))
			       	{
			       		// heatpump and heatingfloor swap the codes 2 and 4 between versions,
			       		// matching the decode in processResponse.
			       		if(version == 1)
			       		{
			       			orMask[0] = (byte)(0x02);
			       			orMask[1] = (byte)(0x00);
			       		}
			       		else
			       		{
			       			orMask[0] = (byte)(0x04);
			       			orMask[1] = (byte)(0x00);
			       		}
			       	}
			       	else if(val.equals("ventilation"))
			       	{
			       		orMask[0] = (byte)(0x03);
			       		orMask[1] = (byte)(0x00);
			       	}
			       	else if(val.equals("heatingfloor"))
			       	{
			       		if(version == 1)
			       		{
			       			orMask[0] = (byte)(0x04);
			       			orMask[1] = (byte)(0x00);
			       		}
			       		else
			       		{
			       			orMask[0] = (byte)(0x02);
			       			orMask[1] = (byte)(0x00);
			       		}
			       	}
			       	else if(val.equals("combheating"))
			       	{
			       		// combheating is code 2 with bit 0 of the high byte set, and it reads back
			       		// as 0x102.
			       		orMask[0] = (byte)(0x02);
			       		orMask[1] = (byte)(0x01);
			       	}
			       	else if(val.equals("dehumid") && (version == 2))
			       	{
			       		orMask[0] = (byte)(0x06);
			       		orMask[1] = (byte)(0x00);
			       	}
			       	else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, f, andMask, orMask);
				}
				else if(func.equals("mode.fanspeed"))
				{
					int f = 0x0000;
					// System fan speed is bits 1-2 of the high byte: 1, 2 and 3 write 0x02, 0x04
					// and 0x06, and auto writes 0.
					andMask[0] = (byte)(0xff);
					andMask[1] = (byte)(0xf9);
					// flip moves on from the last decoded speed: auto to 1, 1 to 2, 2 to 3, 3 back
					// to auto. While the speed is still -1, flip matches no branch and is
					// rejected.
					if(val.equals("auto") || (val.equals("flip") && sysFanSpeed == 3))
					{
						orMask[1] = (byte)(0x00);
					}
					else if(val.equals("1") || (val.equals("flip") && sysFanSpeed == 0))
					{
						orMask[1] = (byte)(0x02);
					}
					else if(val.equals("2") || (val.equals("flip") && sysFanSpeed == 1))
					{
						orMask[1] = (byte)(0x04);
					}
					else if(val.equals("3") || (val.equals("flip") && sysFanSpeed == 2))
					{
						orMask[1] = (byte)(0x06);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, f, andMask, orMask);
				}
				else if(func.equals("temp.unit"))
				{
					int f = 0x0003;
					andMask[0] = (byte)(0xff);
					// The unit is bit 4 of the high byte; f writes 0xff, but only the one bit
					// cleared in andMask changes.
					andMask[1] = (byte)(0xef);
					if(val.equals("c"))
			       	{
			       		orMask[1] = (byte)(0x00);
			       	}
			       	else if(val.equals("f"))
			       	{
			       		orMask[1] = (byte)(0xff);
			       	}
			       	else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, f, andMask, orMask);
				}
				else
				{
					// Any other command is applied to each active zone.
					boolean ret = true;
					// Each zone is tried even if an earlier one failed, and the result is false if
					// any failed; an unknown name therefore logs one error per zone.
					for(int zone : zones)
					{
						if(!commandExecutor(cmd, func, zone, val))
						{
							ret = false;
						}
					}
					return ret;
				}
			}
			else
			{
				if(func.equals("setpoint.temp"))
				{
					// The setpoint is a raw register value. up and down step from the last polled
					// value, by 5 in Celsius mode (tenths, so half a degree) and by 1 otherwise:
					// 215 up gives 220. A numeric value is written as given.
					int f = 0x0003;
					int valInt;
					if(val.equals("up"))
					{
						if(tempUnit == 0) valInt = setPoint[z-1] + 5;
						else valInt = setPoint[z-1] + 1;
					}
					else if(val.equals("down"))
					{
						if(tempUnit == 0) valInt = setPoint[z-1] - 5;
						else valInt = setPoint[z-1] - 1;
					}
					else valInt = Integer.parseInt(val);
					// Same high-byte-first order as the time register.
					v[0] = (byte)((valInt >>> 0x08) & 0xff);
					v[1] = (byte)(valInt & 0xff);
					resp = user.modbusWriteMultipleRegisters(commPort, controllerAddr, (z<<8) | f, v);
				}
				else if((version == 1) && func.equals("mode.eco"))
				{
					int f = 0x0000;
					// Eco is bit 0 of the low byte; orMask 0xff sets only that bit, because
					// andMask clears only that bit.
					andMask[0] = (byte)(0xfe);
					andMask[1] = (byte)(0xff);
					// flip writes 0 unless the stored bit is 0, in which case the next branch
					// writes 1; a state not yet read (-1) therefore flips to 0.
					if(val.equals("0") || (val.equals("flip") && modeEco[z-1] != 0))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1") || (val.equals("flip") && modeEco[z-1] != 1))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("mode.control"))
				{
					int f = 0x0000;
					andMask[0] = (byte)(0xfd);
					andMask[1] = (byte)(0xff);
					// Control mode is bit 1: manual writes 0 and automatic writes 1, and flip
					// follows the same pattern as eco.
					if(val.equals("manual") || (val.equals("flip") && modeControl[z-1] != 0))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("automatic") || (val.equals("flip") && modeControl[z-1] != 1))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("power"))
				{
					int f = 0x0000;
					andMask[0] = (byte)(0xfb);
					andMask[1] = (byte)(0xff);
					// Power is bit 2, with the same flip rule as eco, so a zone whose power is
					// still unread flips to off.
					if(val.equals("0") || (val.equals("flip") && power[z-1] != 0 && z != 0))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1") || (val.equals("flip") && power[z-1] != 1 && z != 0))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("mode.hold"))
				{
					int f = 0x0000;
					// Hold is bit 3 and has no flip.
					andMask[0] = (byte)(0xf7);
					andMask[1] = (byte)(0xff);
					if(val.equals("0"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1"))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("mode.fanspeed"))
				{
					int f = 0x0000;
					// Zone fan speed is bits 4-5 of the low byte: 1, 2 and 3 write 0x10, 0x20 and
					// 0x30, and flip cycles auto, 1, 2, 3 from the last decoded fanSpeed.
					andMask[0] = (byte)(0xcf);
					andMask[1] = (byte)(0xff);
					if(val.equals("auto") || (val.equals("flip") && fanSpeed[z-1] == 3))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1") || (val.equals("flip") && fanSpeed[z-1] == 0))
					{
						orMask[0] = (byte)(0x10);
					}
					else if(val.equals("2") || (val.equals("flip") && fanSpeed[z-1] == 1))
					{
						orMask[0] = (byte)(0x20);
					}
					else if(val.equals("3") || (val.equals("flip") && fanSpeed[z-1] == 2))
					{
						orMask[0] = (byte)(0x30);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if((version == 2) && func.equals("mode.sleep"))
				{
					int f = 0x0000;
					// Sleep is bits 6-7: 30, 60 and 90 write codes 1, 2 and 3 (0x40, 0x80, 0xc0).
					// off has already become 0, and flip cycles off, 30, 60, 90.
					andMask[0] = (byte)(0x3f);
					andMask[1] = (byte)(0xff);
					if(val.equals("0") || val.equals("off") || (val.equals("flip") && sleep[z-1] == 3))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("30") || (val.equals("flip") && sleep[z-1] == 0))
					{
						orMask[0] = (byte)(0x40);
					}
					else if(val.equals("60") || (val.equals("flip") && sleep[z-1] == 1))
					{
						orMask[0] = (byte)(0x80);
					}
					else if(val.equals("90") || (val.equals("flip") && sleep[z-1] == 2))
					{
						orMask[0] = (byte)(0xc0);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if((version == 1) && func.equals("mode.fancoilpower"))
				{
					int f = 0x0000;
					// Fancoil power is bit 6 and exists only on version 1.
					andMask[0] = (byte)(0xbf);
					andMask[1] = (byte)(0xff);
					if(val.equals("0"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1"))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("mode"))
				{
					int f = 0x0000;
					// Zone mode is bits 0-2 of the high byte. It uses the same codes as the system
					// mode except combheating, which is 5 here.
					andMask[0] = (byte)(0xff);
					andMask[1] = (byte)(0xf8);
					if(val.equals("stop"))
			       	{
			       		orMask[1] = (byte)(0x00);
			       	}
			       	else if(val.equals("cold"))
			       	{
			       		orMask[1] = (byte)(0x01);
			       	}
			       	else if(val.equals("heatpump"))
			       	{
			       		if(version == 1)
			       		{
			       			orMask[1] = (byte)(0x02);
			       		}
			       		else
			       		{
			       			orMask[1] = (byte)(0x04);
			       		}
			       	}
			       	else if(val.equals("ventilation"))
			       	{
			       		orMask[1] = (byte)(0x03);
			       	}
			       	else if(val.equals("heatingfloor"))
			       	{
			       		if(version == 1)
			       		{
			       			orMask[1] = (byte)(0x04);
			       		}
			       		else
			       		{
			       			orMask[1] = (byte)(0x02);
			       		}
			       	}
			       	else if(val.equals("combheating"))
			       	{
			       		orMask[1] = (byte)(0x05);
			       	}
			       	else if(val.equals("dehumid") && (version == 2))
			       	{
			       		orMask[1] = (byte)(0x06);
			       	}
			       	else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("config.master"))
				{
					// Configuration flags live in register 0x0004; master is bit 0 of the low
					// byte.
					int f = 0x0004;
					andMask[0] = (byte)(0xfe);
					andMask[1] = (byte)(0xff);
					if(val.equals("0"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1"))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if((version == 1) && func.equals("config.motregulationtype"))
				{
					int f = 0x0004;
					// Motor regulation type is bit 1, version 1 only: on/off writes 0 and
					// proportional writes 1.
					andMask[0] = (byte)(0xfd);
					andMask[1] = (byte)(0xff);
					if(val.equals("on/off"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("proportional"))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if((version == 1) && func.equals("config.motcontrolled"))
				{
					int f = 0x0004;
					// motcontrolled on version 1 and ac on version 2 are the same bit 2, and
					// processResponse publishes it under the matching name.
					andMask[0] = (byte)(0xfb);
					andMask[1] = (byte)(0xff);
					if(val.equals("0"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1"))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if((version == 2) && func.equals("config.ac"))
				{
					int f = 0x0004;
					andMask[0] = (byte)(0xfb);
					andMask[1] = (byte)(0xff);
					if(val.equals("0"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1"))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("config.heatingfloorctrl"))
				{
					int f = 0x0004;
					// Heating floor control is bit 3 of the low byte.
					andMask[0] = (byte)(0xf7);
					andMask[1] = (byte)(0xff);
					if(val.equals("0"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("1"))
					{
						orMask[0] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("config.angle.heating"))
				{
					int f = 0x0004;
					// The heating angle is bits 5-6: 90, 50, 45 and 40 write codes 0 to 3 (0x00,
					// 0x20, 0x40, 0x60).
					andMask[0] = (byte)(0x9f);
					andMask[1] = (byte)(0xff);
					if(val.equals("90"))
					{
						orMask[0] = (byte)(0x00);
					}
					else if(val.equals("50"))
					{
						orMask[0] = (byte)(0x20);
					}
					else if(val.equals("45"))
					{
						orMask[0] = (byte)(0x40);
					}
					else if(val.equals("40"))
					{
						orMask[0] = (byte)(0x60);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("config.angle.cooling"))
				{
					int f = 0x0004;
					// The cooling angle spans bit 7 of the low byte and bit 0 of the high byte: 45
					// sets only the high bit, code 2, which reads back as 45.
					andMask[0] = (byte)(0x7f);
					andMask[1] = (byte)(0xfe);
					if(val.equals("90"))
					{
						orMask[0] = (byte)(0x00);
						orMask[1] = (byte)(0x00);
					}
					else if(val.equals("50"))
					{
						orMask[0] = (byte)(0x80);
						orMask[1] = (byte)(0x00);
					}
					else if(val.equals("45"))
					{
						orMask[0] = (byte)(0x00);
						orMask[1] = (byte)(0x01);
					}
					else if(val.equals("40"))
					{
						orMask[0] = (byte)(0x80);
						orMask[1] = (byte)(0x01);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("config.minairdamper"))
				{
					int f = 0x0004;
					// Minimum air damper is bit 1 of the high byte.
					andMask[0] = (byte)(0xff);
					andMask[1] = (byte)(0xfd);
					if(val.equals("0"))
					{
						orMask[1] = (byte)(0x00);
					}
					else if(val.equals("1"))
					{
						orMask[1] = (byte)(0xff);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if(func.equals("config.probe"))
				{
					int f = 0x0004;
					// The probe setting is bits 2-3 of the high byte: 0, remote and floor write
					// the codes 0, 1 and 2.
					andMask[0] = (byte)(0xff);
					andMask[1] = (byte)(0xf3);
					if(val.equals("0"))
					{
						orMask[1] = (byte)(0x00);
					}
					else if(val.equals("remote"))
					{
						orMask[1] = (byte)(0x04);
					}
					else if(val.equals("floor"))
					{
						orMask[1] = (byte)(0x08);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if((version == 1) && func.equals("config.ecoinput"))
				{
					int f = 0x0004;
					// The eco input setting is bits 4-5 of the high byte: disabled, open and
					// closed write the codes 0, 1 and 2.
					andMask[0] = (byte)(0xff);
					andMask[1] = (byte)(0xcf);
					if(val.equals("disabled"))
					{
						orMask[1] = (byte)(0x00);
					}
					else if(val.equals("open"))
					{
						orMask[1] = (byte)(0x10);
					}
					else if(val.equals("closed"))
					{
						orMask[1] = (byte)(0x20);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
				else if((version == 1) && func.equals("config.forcedoffinput"))
				{
					int f = 0x0004;
					// The forced-off input setting is bits 6-7 of the high byte, with the same
					// three values as the eco input.
					andMask[0] = (byte)(0xff);
					andMask[1] = (byte)(0x3f);
					if(val.equals("disabled"))
					{
						orMask[1] = (byte)(0x00);
					}
					else if(val.equals("open"))
					{
						orMask[1] = (byte)(0x40);
					}
					else if(val.equals("closed"))
					{
						orMask[1] = (byte)(0x80);
					}
					else
			       	{
			       		throw new Exception("Invalid command: " + cmd);
			       	}
					resp = user.modbusWriteMaskRegister(commPort, controllerAddr, (z<<8) | f, andMask, orMask);
				}
			}
		
			// resp[0] is the function code echoed by a successful write; a Modbus exception reply
			// or no reply ends in the error log and false.
			if(resp != null && (resp[0] == 0x10 || resp[0] == 0x16)) return true;
			Logger.log(Logger.Mode.ERROR,"commandExecutor - response error [" + serverName + "]");
			return false;
        }
        catch(Exception e)
        {
        	// Parse errors, invalid values and exceptions from the write calls all end here and
        	// return false.
        	Logger.log(Logger.Mode.ERROR,"commandExecutor - error - " + e.getLocalizedMessage() + " [" + serverName + "]");
        }
		return false;
	}
	
	/**
	 * Decodes one single-register read and publishes each field whose value differs from the
	 * stored one. Only a 4-byte reply with function 0x03 and byte count 2 is accepted; resp[2] is
	 * the high data byte and resp[3] the low one. z is 0 for system registers and the zone number
	 * otherwise, so stored values sit at index z-1.
	 */
	private boolean processResponse(int func, int z, byte[] resp)
	{
		if(resp == null || resp.length != 4 || resp[0] != 0x03 || resp[1] != 0x02)
		{
			Logger.log(Logger.Mode.ERROR,"ioMonitor - response error for zone " + z + " - function: " + func + " [" + serverName + "]");
			return false;
		}
		
		if(z == 0)
		{
			if(func == 0x0000)
			{
				// Worked example: resp[2]=0x01 and resp[3]=0x02 give mode 0x102 (combheating) and
				// fan code (0x01>>>1)&3 = 0 (auto).
				int wm = (resp[2] & 0x01) << 8;
				wm = wm + (resp[3] & 0xff);
				byte fs = (byte)((resp[2] >>> 1) & 0x03);
				// Codes with no name here, such as 5 or 7, are stored but publish nothing.
				if(sysMode != wm)
				{
					sysMode = wm;
		           	if(wm == 0) ioWrite(genEvents, "mode", "stop");
		           	else if(wm == 1) ioWrite(genEvents, "mode", "cold");
		           	else if(wm == 2) 
		           	{
		           		if(version == 1)
	           			{
		           			ioWrite(genEvents, "mode", "heatpump");
	           			}
		           		else
	           			{
		           			ioWrite(genEvents, "mode", "heatingfloor");
	           			}
		           	}
		           	else if(wm == 3) ioWrite(genEvents, "mode", "ventilation");
		           	else if(wm == 4) 
		           	{
		           		if(version == 1)
	           			{
		           			ioWrite(genEvents, "mode", "heatingfloor");
	           			}
		           		else
	           			{
		           			ioWrite(genEvents, "mode", "heatpump");
	           			}
		           	}
		           	else if(wm == 6) ioWrite(genEvents, "mode", "dehumid");
		           	else if(wm == 0x00000102) ioWrite(genEvents, "mode", "combheating");
				}
				if(sysFanSpeed != fs)
				{
					sysFanSpeed = fs;
					// Fan speed 0 is published as auto and the other codes as their digit, which
					// is the same set of values the command accepts.
					if(fs == 0) ioWrite(genEvents, "mode.fanspeed", "auto");
					else ioWrite(genEvents, "mode.fanspeed", Byte.toString(fs));
				}
			}
			else if(func == 0x0003)
			{
				// Bit 4 of the high byte: 0 is Celsius and 1 is Fahrenheit.
				byte unit = (byte)((resp[2] >>> 4) & 0x01);
				if(tempUnit != unit)
				{
					tempUnit = unit;
					if(unit == 0) ioWrite(genEvents, "temp.unit", "c");
			        else if(unit == 1) ioWrite(genEvents, "temp.unit", "f");
				}
			}
		}
		else
		{
			if(func == 0x0003)
    		{
				// Read as unsigned 16 bits: 0x00 0xD7 gives 215, which uiSet shows as 21.5 °C when
				// tempUnit is 0.
				int v = ((resp[2] & 0x000000ff) << 8) + (resp[3] & 0x000000ff);
				if(setPoint[z-1] != v)
				{
					setPoint[z-1] = v;
					ioWrite(genEvents, "z" + z + ".setpoint.temp", Integer.toString(v));
				}
    		}
			else if(func == 0x0008)
    		{
				int v = ((resp[2] & 0x000000ff) << 8) + (resp[3] & 0x000000ff);
				if(remoteTemp[z-1] != v)
				{
					remoteTemp[z-1] = v;
					ioWrite(genEvents, "z" + z + ".remotetemp", Integer.toString(v));
					// zN.temp follows the remote reading only while the probe setting is remote
					// (1). Before register 0x0004 is first decoded, confProbe is -1 and only
					// remotetemp is published.
					if(confProbe[z-1] == 1) ioWrite(genEvents, "z" + z + ".temp", Integer.toString(v));
				}
    		}
			else if(func == 0x000a)
    		{
				int v = ((resp[2] & 0x000000ff) << 8) + (resp[3] & 0x000000ff);
				if(localTemp[z-1] != v)
				{
					localTemp[z-1] = v;
					ioWrite(genEvents, "z" + z + ".localtemp", Integer.toString(v));
					// The local and floor probe settings both take zN.temp from the local sensor.
					if(confProbe[z-1] == 0 || confProbe[z-1] == 2) ioWrite(genEvents, "z" + z + ".temp", Integer.toString(v));
				}
    		}
			else if(func == 0x0000)
    		{
				// In the low byte, bit 0 is eco, bit 1 control, bit 2 power, bit 3 hold and bits
				// 4-5 fan speed, while bits 6-7 differ by version. Eco is decoded only on version
				// 1.
				byte eco = (byte)(resp[3] & 0x01);
				if(version == 1 && modeEco[z-1] != eco)
				{
					modeEco[z-1] = eco;
					ioWrite(genEvents, "z" + z + ".mode.eco", Byte.toString(eco));
				}
				
				byte contr = (byte)((resp[3] >>> 1) & 0x01);
				if(modeControl[z-1] != contr)
				{
					modeControl[z-1] = contr;
					if(contr == 0) ioWrite(genEvents, "z" + z + ".mode.control", "manual");
			           else if(contr == 1) ioWrite(genEvents, "z" + z + ".mode.control", "automatic");
				} 
				
				byte pow = (byte)((resp[3] >>> 2) & 0x01);
				if(power[z-1] != pow)
				{
					power[z-1] = pow;
					ioWrite(genEvents, "z" + z + ".power", Byte.toString(pow));
				}
				
				byte hld = (byte)((resp[3] >>> 3) & 0x01);
				if(hold[z-1] != hld)
				{
					hold[z-1] = hld;
					ioWrite(genEvents, "z" + z + ".mode.hold", Byte.toString(hld));
				}
				
				// The two bits are combined as bit4 + 2*bit5, so a low byte of 0x20 gives 2.
				byte fs = (byte)((((resp[3] >>> 4) & 0x01) + ((resp[3] >>> 5) & 0x01)*2));
				if(fanSpeed[z-1] != fs)
				{
					fanSpeed[z-1] = fs;
					if(fs == 0) ioWrite(genEvents, "z" + z + ".mode.fanspeed", "auto");
					else ioWrite(genEvents, "z" + z + ".mode.fanspeed", Byte.toString(fs));
				}
				
				if(version == 1)
				{
					byte fcPow = (byte)((resp[3] >>> 6) & 0x01);
					if(fancoilPower[z-1] != fcPow)
					{
						fancoilPower[z-1] = fcPow;
						ioWrite(genEvents, "z" + z + ".mode.fancoilpower", Byte.toString(fcPow));
					}
				}
				else
				{
					// The version 2 sleep code, 0 to 3, maps to off, 30, 60 and 90.
					byte sl = (byte)((((resp[3] >>> 6) & 0x01) + ((resp[3] >>> 7) & 0x01)*2));
					if(sleep[z-1] != sl)
					{
						sleep[z-1] = sl;
						if(sl == 0) ioWrite(genEvents, "z" + z + ".mode.sleep", "off");
						else if(sl == 1) ioWrite(genEvents, "z" + z + ".mode.sleep", "30");
						else if(sl == 2) ioWrite(genEvents, "z" + z + ".mode.sleep", "60");
						else if(sl == 3) ioWrite(genEvents, "z" + z + ".mode.sleep", "90");
					}
				}
				
				// The mode is bits 0-2 of the high byte, a value from 0 to 7. Codes 2 and 4 are
				// named per version as in commandExecutor, and 7 publishes nothing.
				byte md = (byte)((resp[2] & 0x01) + ((resp[2] >>> 1) & 0x01)*2 + ((resp[2] >>> 2) & 0x01)*4);
				if(mode[z-1] != md)
				{
					mode[z-1] = md;
					if(md == 0) ioWrite(genEvents, "z" + z + ".mode", "stop");
		           	else if(md == 1) ioWrite(genEvents, "z" + z + ".mode", "cold");
		           	else if(md == 2) 
		           	{
		           		if(version == 1)
	           			{
			           		ioWrite(genEvents, "z" + z + ".mode", "heatpump");
	           			}
		           		else
	           			{
			           		ioWrite(genEvents, "z" + z + ".mode", "heatingfloor");
	           			}
		           	}
		           	else if(md == 3) ioWrite(genEvents, "z" + z + ".mode", "ventilation");
		           	else if(md == 4) 
		           	{
		           		if(version == 1)
	           			{
			           		ioWrite(genEvents, "z" + z + ".mode", "heatingfloor");
	           			}
		           		else
	           			{
			           		ioWrite(genEvents, "z" + z + ".mode", "heatpump");
	           			}
		           	}
		           	else if(md == 5) ioWrite(genEvents, "z" + z + ".mode", "combheating");
		           	else if(md == 6) ioWrite(genEvents, "z" + z + ".mode", "dehumid");
				}
				if(version == 2)
				{
					// Version 2 only; this is the same bit 7 that also supplies the high sleep
					// bit.
					byte pr = (byte)((resp[3] >>> 7) & 0x01);
					if(timeProg[z-1] != pr)
					{
						timeProg[z-1] = pr;
						ioWrite(genEvents, "z" + z + ".mode.prog", Byte.toString(pr));
					}
				}
    		}
			else if(func == 0x0004)
			{
				// In the low byte, bit 0 is master, bit 1 motor regulation (version 1), bit 2
				// motor control or ac, bit 3 heating floor, bit 4 antifreeze (version 2) and bits
				// 5-6 heating angle. Bit 7 together with high bit 0 is the cooling angle, and the
				// higher bits of the high byte hold damper, probe and input settings.
				byte v = (byte)(resp[3] & 0x01);
				if(confMaster[z-1] != v)
				{
					confMaster[z-1] = v;
					ioWrite(genEvents, "z" + z + ".config.master", Byte.toString(v));
				}
				if(version == 1)
				{
					v = (byte)((resp[3] >>> 1) & 0x01);
					if(confMotorReg[z-1] != v)
					{
						confMotorReg[z-1] = v;
						if(v == 0) ioWrite(genEvents, "z" + z + ".config.motregulationtype", "on/off");
						else ioWrite(genEvents, "z" + z + ".config.motregulationtype", "proportional");
					}
				}
				v = (byte)((resp[3] >>> 2) & 0x01);
				if(confMotorContr_ac[z-1] != v)
				{
					confMotorContr_ac[z-1] = v;
					// The same bit is published as motcontrolled on version 1 and as ac on version
					// 2.
					if(version == 1) ioWrite(genEvents, "z" + z + ".config.motcontrolled", Byte.toString(v));
					else ioWrite(genEvents, "z" + z + ".config.ac", Byte.toString(v));
				}
				v = (byte)((resp[3] >>> 3) & 0x01);
				if(confHeatingFloor[z-1] != v)
				{
					confHeatingFloor[z-1] = v;
					ioWrite(genEvents, "z" + z + ".config.heatingfloorctrl", Byte.toString(v));
				}
				if(version == 2)
				{
					v = (byte)((resp[3] >>> 4) & 0x01);
					if(confAntifreeze[z-1] != v)
					{
						confAntifreeze[z-1] = v;
						ioWrite(genEvents, "z" + z + ".config.antifreeze", Byte.toString(v));
					}
				}
				v = (byte)((((resp[3] >>> 5) & 0x01) + ((resp[3] >>> 6) & 0x01)*2));
				if(confAngleHeat[z-1] != v)
				{
					confAngleHeat[z-1] = v;
					if(v == 0) ioWrite(genEvents, "z" + z + ".config.angle.heating", "90");
					else if(v == 1) ioWrite(genEvents, "z" + z + ".config.angle.heating", "50");
					else if(v == 2) ioWrite(genEvents, "z" + z + ".config.angle.heating", "45");
					else if(v == 3) ioWrite(genEvents, "z" + z + ".config.angle.heating", "40");
				}
				// Low bit 7 has weight 1 and high bit 0 weight 2: resp[2]=0x01 with resp[3]=0x00
				// gives 2, published as 45.
				v = (byte)((((resp[3] >>> 7) & 0x01) + (resp[2] & 0x01)*2));
				if(confAngleCool[z-1] != v)
				{
					confAngleCool[z-1] = v;
					if(v == 0) ioWrite(genEvents, "z" + z + ".config.angle.cooling", "90");
					else if(v == 1) ioWrite(genEvents, "z" + z + ".config.angle.cooling", "50");
					else if(v == 2) ioWrite(genEvents, "z" + z + ".config.angle.cooling", "45");
					else if(v == 3) ioWrite(genEvents, "z" + z + ".config.angle.cooling", "40");
				}
				if(version == 1)
				{
					v = (byte)((resp[2] >>> 1) & 0x01);
					if(confMinAirDamper[z-1] != v)
					{
						confMinAirDamper[z-1] = v;
						ioWrite(genEvents, "z" + z + ".config.minairdamper", Byte.toString(v));
					}
				}
				
				if(version == 1)
				{
					// The version 1 probe code is 0 to 2. off and floor republish zN.temp from
					// localTemp and remote from remoteTemp, so the published temperature switches
					// sensor as soon as the setting changes.
					v = (byte)(((resp[2] >>> 2) & 0x01) + ((resp[2] >>> 3) & 0x01)*2);
					if(confProbe[z-1] != v)
					{
						confProbe[z-1] = v;
						if(v == 0) 
						{
							ioWrite(genEvents, "z" + z + ".config.probe", "off");
							ioWrite(genEvents, "z" + z + ".temp", Integer.toString(localTemp[z-1]));
						}
						else if(v == 1) 
						{
							ioWrite(genEvents, "z" + z + ".config.probe", "remote");
							ioWrite(genEvents, "z" + z + ".temp", Integer.toString(remoteTemp[z-1]));
						}
						else if(v == 2) 
						{
							ioWrite(genEvents, "z" + z + ".config.probe", "floor");
							ioWrite(genEvents, "z" + z + ".temp", Integer.toString(localTemp[z-1]));
						}
					}
				}
				else
				{
					// Version 2 has a single probe bit and republishes zN.temp from the matching
					// reading on every poll, not only when the setting changes.
					v = (byte)((resp[2] >>> 2) & 0x01);
					if(confProbe[z-1] != v)
					{
						confProbe[z-1] = v;
						ioWrite(genEvents, "z" + z + ".config.probe", Byte.toString(v));
					}
					if(v == 0)
					{
						ioWrite(genEvents, "z" + z + ".temp", Integer.toString(localTemp[z-1]));
					}
					else if(v == 1)
					{
						ioWrite(genEvents, "z" + z + ".temp", Integer.toString(remoteTemp[z-1]));
					}
				}
				
				if(version == 1)
				{
					// The eco input setting, bits 4-5 of the high byte; code 3 is stored but
					// publishes nothing.
					v = (byte)(((resp[2] >>> 4) & 0x01) + ((resp[2] >>> 5) & 0x01)*2);
					if(confEcoInput[z-1] != v)
					{
						confEcoInput[z-1] = v;
						if(v == 0) ioWrite(genEvents, "z" + z + ".config.ecoinput", "disabled");
						else if(v == 1) ioWrite(genEvents, "z" + z + ".config.ecoinput", "open");
						else if(v == 2) ioWrite(genEvents, "z" + z + ".config.ecoinput", "closed");
					}
					// The forced-off input setting, bits 6-7 of the high byte, with the same names
					// and the same unnamed code 3.
					v = (byte)(((resp[2] >>> 6) & 0x01) + ((resp[2] >>> 7) & 0x01)*2);
					if(confLFOffInput[z-1] != v)
					{
						confLFOffInput[z-1] = v;
						if(v == 0) ioWrite(genEvents, "z" + z + ".config.forcedoffinput", "disabled");
						else if(v == 1) ioWrite(genEvents, "z" + z + ".config.forcedoffinput", "open");
						else if(v == 2) ioWrite(genEvents, "z" + z + ".config.forcedoffinput", "closed");
					}
				}
			}
			else if(func == 0x0009)
			{
				// In status register 0x0009, low byte bits 0, 1, 5 and 6 are decoded, along with
				// the high byte bits below.
				byte v = (byte)(resp[3] & 0x01);
				if(statusOutlet[z-1] != v)
				{
					statusOutlet[z-1] = v;
					ioWrite(genEvents, "z" + z + ".status.outlet", Byte.toString(v));
				}
				
				v = (byte)((resp[3] >>> 1) & 0x01);
				if(statusMotor[z-1] != v)
				{
					statusMotor[z-1] = v;
					ioWrite(genEvents, "z" + z + ".status.motor", Byte.toString(v));
				}
				
				v = (byte)((resp[3] >>> 5) & 0x01);
				if(statusHeatFloor[z-1] != v)
				{
					statusHeatFloor[z-1] = v;
					ioWrite(genEvents, "z" + z + ".status.heatingfloor", Byte.toString(v));
				}
				v = (byte)((resp[3] >>> 6) & 0x01);
				if(statusModuleType[z-1] != v)
				{
					statusModuleType[z-1] = v;
					if(v == 0) ioWrite(genEvents, "z" + z + ".status.moduletype", "outlet");
					else ioWrite(genEvents, "z" + z + ".status.moduletype", "fancoil");
				}
				if(version == 1)
				{
					v = (byte)(resp[2] & 0x01);
					if(statusEcoInput[z-1] != v)
					{
						statusEcoInput[z-1] = v;
						ioWrite(genEvents, "z" + z + ".status.ecoinput", Byte.toString(v));
					}
					v = (byte)((resp[2] >>> 1) & 0x01);
					if(statusOnOffInput[z-1] != v)
					{
						statusOnOffInput[z-1] = v;
						ioWrite(genEvents, "z" + z + ".status.onoffinput", Byte.toString(v));
					}
				}
				v = (byte)(((resp[2] >>> 2) & 0x01) + ((resp[2] >>> 3) & 0x01)*2);
				if(statusFanSpeed[z-1] != v)
				{
					statusFanSpeed[z-1] = v;
					ioWrite(genEvents, "z" + z + ".status.fanspeed", Byte.toString(v));
				}
				
				v = (byte)(((resp[2] >>> 4) & 0x01) + ((resp[2] >>> 5) & 0x01)*2);
				if(statusPropOpening[z-1] != v)
				{
					statusPropOpening[z-1] = v;
					// The stored code is 0 to 3, but the published opening is one higher, 1 to 4.
					ioWrite(genEvents, "z" + z + ".status.propopening", Integer.toString(v+1));
				}
				
				v = (byte)((resp[2] >>> 6) & 0x01);
				if(statusThermostatConn[z-1] != v)
				{
					statusThermostatConn[z-1] = v;
					ioWrite(genEvents, "z" + z + ".status.thermconnection", Byte.toString(v));
				}
				if(version == 2)
				{
					v = (byte)((resp[2] >>> 7) & 0x01);
					if(statusAntifreeze[z-1] != v)
					{
						statusAntifreeze[z-1] = v;
						ioWrite(genEvents, "z" + z + ".status.antifreeze", Byte.toString(v));
					}
				}
			}
			else if(func == 0x000d)
			{
				// In error register 0x000d, each low byte bit from 2 to 7 is published on its own,
				// with bit 7 only on version 2.
				byte v = (byte)((resp[3] >>> 2) & 0x01);
				if(errMotConn[z-1] != v)
				{
					errMotConn[z-1] = v;
					ioWrite(genEvents, "z" + z + ".error.motconnection", Byte.toString(v));
				}
				
				v = (byte)((resp[3] >>> 3) & 0x01);
				if(errMotBlock[z-1] != v)
				{
					errMotBlock[z-1] = v;
					ioWrite(genEvents, "z" + z + ".error.motblock", Byte.toString(v));
				}
				
				v = (byte)((resp[3] >>> 4) & 0x01);
				if(errProbeOpen[z-1] != v)
				{
					errProbeOpen[z-1] = v;
					ioWrite(genEvents, "z" + z + ".error.probeopen", Byte.toString(v));
				}
				
				v = (byte)((resp[3] >>> 5) & 0x01);
				if(errProbeShort[z-1] != v)
				{
					errProbeShort[z-1] = v;
					ioWrite(genEvents, "z" + z + ".error.probeshort", Byte.toString(v));
				}
				
				v = (byte)((resp[3] >>> 6) & 0x01);
				if(errConfig[z-1] != v)
				{
					errConfig[z-1] = v;
					ioWrite(genEvents, "z" + z + ".error.config", Byte.toString(v));
				}
				if(version == 2)
				{
					v = (byte)((resp[3] >>> 7) & 0x01);
					if(errComm[z-1] != v)
					{
						errComm[z-1] = v;
						ioWrite(genEvents, "z" + z + ".error.comm", Byte.toString(v));
					}
				}
				
				// The combined flag keeps bits 2-7 in one byte, on both versions, and publishes 1
				// if any of them is set: a low byte of 0x10 (probe open) gives 1.
				v = (byte)(resp[3] & 0xfc);
				if(err[z-1] != v)
				{
					err[z-1] = v;
					ioWrite(genEvents, "z" + z + ".error", v == 0?"0":"1");
				}
			}
		}
		return true;
	}
	
	private void checkSysStatus()
	{
    	// System power is 1 when any active zone reports power 1. Zones not read yet (-1) count as
    	// off, and with no zones it stays 0.
    	byte systemPow = 0;
    	for(int zone : zones)
    	{
    		if(power[zone-1] == 1) 
    		{
    			systemPow = 1;
    		}
    	}
		if(sysPower != systemPow)
		{
			sysPower = systemPow;
			ioWrite(genEvents, "power", Byte.toString(systemPow));
		}
	}
	
	private boolean getActiveZones()
	{
		int z = 0;
		int zoneBits;
		int[] zns = new int[32];
		int zoneBits1;

		// System register 0x0009 has one bit per zone 1-16, where bit b is zone b+1, and 0x000a
		// does the same for zones 17-32; for example 0x0005 in the first means zones 1 and 3.
		byte[] rsp = user.modbusReadHoldingRegisters(commPort, controllerAddr, 0x0009, 1);
		if(rsp == null || rsp.length != 4 || rsp[0] != 0x03 || rsp[1] != 0x02)
		{
			return false;
		}
		// Assembled high byte first, like every register value in this class.
		zoneBits = ((rsp[2] & 0x000000ff) << 8) | (rsp[3] & 0x000000ff);
		for(int b = 0; b < 16; b++)
		{
			if(((zoneBits >>> b) & 0x01) == 1)
			{
				zns[b] = 1;
				z++;
			}
			else
			{
				zns[b] = 0;
			}
		}
		
		rsp = user.modbusReadHoldingRegisters(commPort, controllerAddr, 0x000a, 1);
		if(rsp == null || rsp.length != 4 || rsp[0] != 0x03 || rsp[1] != 0x02)
		{
			return false;
		}
		zoneBits1 = ((rsp[2] & 0x000000ff) << 8) | (rsp[3] & 0x000000ff);
		for(int b = 0; b < 16; b++)
		{
			if(((zoneBits1 >>> b) & 0x01) == 1)
			{
				zns[b + 16] = 1;
				z++;
			}
			else
			{
				zns[b + 16] = 0;
			}
		}
		
		// zones detection completed; set proper length to zones array and initialize it
		zones = new int[z];
		// zones ends up in ascending order with exactly z entries. If no bit is set it is empty,
		// and each poll then reads only the system registers.
		int idx = 0;
		for (int i = 0; i < zns.length; i++)
		{
			if(zns[i] == 1) zones[idx++] = i+1;
		}
		for(int zn = 0; zn < zones.length; zn++) {
			Logger.log(Logger.Mode.EVENT,"ioMonitor - detected active zone " + zones[zn] + " on controller with modbus address " + controllerAddr + " [" + serverName + "]");
		}
		return true;
	}

	/**
	 * Publishes name under the server's prefix, so "z3.power" becomes serverName.z3.power, and
	 * raises an event only when event is true. The GUI update uses the same full name.
	 */
	private void ioWrite(boolean event, String name, String value)
	{
		if(event)
		{
			SystemState.ioWrite(serverName + "." + name, value);
		}
		else
		{
			SystemState.ioWriteNoEvents(serverName + "." + name, value);
		}
		if(guiSupport) uiSet(serverName + "." + name, value);
	}
	
	/**
	 * Set value on GUI controls
	 * 
	 * @param name Device name on GUI.
	 * @param value Device value.
	 */
	private void uiSet(String name, String value)
	{
		// The .temp suffix also covers .setpoint.temp. Raw values become tenths in Celsius ("215"
		// gives "21.5 &deg;C"), whole numbers in Fahrenheit, and pass unchanged with no unit while
		// tempUnit is still -1.
		if(name.endsWith(".localtemp") || name.endsWith(".remotetemp") || name.endsWith(".setpoint.temp") || name.endsWith(".temp"))
		{
			if(tempUnit == 0) 
			{
				value = Float.toString(Float.parseFloat(value) / 10);
				value += " &deg;C";
			}
	        else if(tempUnit == 1) 
	        {
	        	value = Integer.toString(Integer.parseInt(value));
	        	value += " &deg;F";
	        }
			user.uiSet(name, "value", value);
		}
		else if(name.endsWith(".connection"))
		{
			// Only the exact value online shows the online label; anything else shows offline.
			if(value.equals("online"))
			{
				user.uiSet(name + ".label.online", "visible", "true");
				user.uiSet(name + ".label.offline", "visible", "false");
			}
			else
			{
				user.uiSet(name + ".label.online", "visible", "false");
				user.uiSet(name + ".label.offline", "visible", "true");
			}
		}
		else if(name.endsWith(".status.motor"))
		{
			if(value.equals("1"))
			{
				user.uiSet(name + ".label.on", "visible", "true");
				user.uiSet(name + ".label.off", "visible", "false");
			}
			else
			{
				user.uiSet(name + ".label.on", "visible", "false");
				user.uiSet(name + ".label.off", "visible", "true");
			}
		}
		else if(name.endsWith(".power"))
		{
			if(value.equals("1"))
			{
				user.uiSet(name + ".label.on", "visible", "true");
				user.uiSet(name + ".label.off", "visible", "false");
				// The system-level power name has no zone number, so this parse throws and only
				// the labels change. For a zone, the setpoint control is shown only in manual
				// control (0).
				try
				{
					int z = Integer.parseInt(name.replace(serverName + ".z", "").replace(".power", ""));
					if(modeControl[z-1] == 0) user.uiSet(name.replace(".power", ".setpoint.temp"), "visible", "true");
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				user.uiSet(name + ".label.on", "visible", "false");
				user.uiSet(name + ".label.off", "visible", "true");
				// Turning power off hides the setpoint control; for the system-level name this
				// targets serverName.setpoint.temp.
				user.uiSet(name.replace(".power", ".setpoint.temp"), "visible", "false");
			}
		}
		else if(name.endsWith(".mode.eco"))
		{
			if(value.equals("1"))
			{
				user.uiSet(name + ".label.on", "visible", "true");
				user.uiSet(name + ".label.off", "visible", "false");
			}
			else
			{
				user.uiSet(name + ".label.on", "visible", "false");
				user.uiSet(name + ".label.off", "visible", "true");
			}
		}
		else if(name.endsWith(".mode.sleep"))
		{
			// The sleep value is shown in upper case, for example OFF or 30.
			user.uiSet(name, "value", value.toUpperCase());
		}
		else if(name.endsWith(".mode.fanspeed"))
		{
			// All fan speed labels are hidden first, then the one named by value (auto, 1, 2 or 3)
			// is shown, so exactly one stays visible.
			user.uiSet(name + ".label.auto", "visible", "false");
			user.uiSet(name + ".label.1", "visible", "false");
			user.uiSet(name + ".label.2", "visible", "false");
			user.uiSet(name + ".label.3", "visible", "false");
			user.uiSet(name + ".label." + value, "visible", "true");
		}
		else if(name.endsWith(".mode"))
		{
			// Mode labels follow the same hide-then-show pattern; the mode controls are also all
			// set to color gr, and the one for the current value to b.
			user.uiSet(name + ".label.stop", "visible", "false");
			user.uiSet(name + ".label.cold", "visible", "false");
			user.uiSet(name + ".label.heatpump", "visible", "false");
			user.uiSet(name + ".label.ventilation", "visible", "false");
			user.uiSet(name + ".label.heatingfloor", "visible", "false");
			user.uiSet(name + ".label.combheating", "visible", "false");
			user.uiSet(name + ".label.dehumid", "visible", "false");
			user.uiSet(name + ".label." + value, "visible", "true");
			
			user.uiSet(name + ".stop", "color", "gr");
			user.uiSet(name + ".cold", "color", "gr");
			user.uiSet(name + ".heatpump", "color", "gr");
			user.uiSet(name + ".ventilation", "color", "gr");
			user.uiSet(name + ".heatingfloor", "color", "gr");
			user.uiSet(name + ".combheating", "color", "gr");
			user.uiSet(name + ".dehumid", "color", "gr");
			user.uiSet(name + "." + value, "color", "b");
		}
		else if(name.endsWith(".mode.control"))
		{
			if(value.equals("manual"))
			{
				user.uiSet(name + ".label.manual", "visible", "true");
				user.uiSet(name + ".label.automatic", "visible", "false");
				// Only zones publish mode.control, so the name always holds a zone number here;
				// the setpoint control becomes visible only if the zone's power is on.
				int z = Integer.parseInt(name.replace(serverName + ".z", "").replace(".mode.control", ""));
				if(power[z-1] == 1) user.uiSet(name.replace(".mode.control", ".setpoint.temp"), "visible", "true");
			}
			else if(value.equals("automatic"))
			{
				user.uiSet(name + ".label.manual", "visible", "false");
				user.uiSet(name + ".label.automatic", "visible", "true");
				user.uiSet(name.replace(".mode.control", ".setpoint.temp"), "visible", "false");
			}
		}
		else if(name.endsWith(".config.master"))
		{
			// The master label for 1 or 0 is shown, and the other one hidden.
			if(value.equals("1"))
			{
				user.uiSet(name + ".label.1", "visible", "true");
				user.uiSet(name + ".label.0", "visible", "false");
			}
			else
			{
				user.uiSet(name + ".label.1", "visible", "false");
				user.uiSet(name + ".label.0", "visible", "true");
			}
		}
		else if(name.endsWith(".error"))
		{
			// Shows the label for the combined error flag that processResponse derives from bits
			// 2-7.
			if(value.equals("1"))
			{
				user.uiSet(name + ".label.1", "visible", "true");
				user.uiSet(name + ".label.0", "visible", "false");
			}
			else
			{
				user.uiSet(name + ".label.1", "visible", "false");
				user.uiSet(name + ".label.0", "visible", "true");
			}
		}
		else if(name.endsWith(".name"))
		{
			// Zone names from init go straight into the control's value.
			user.uiSet(name, "value", value);
		}
	}
}
