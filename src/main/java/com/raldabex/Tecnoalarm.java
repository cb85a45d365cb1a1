package com.raldabex;

/**
 * Turns program, zone and output actions into io writes under keys such as
 * "<serverName>.program.3".
 */
public class Tecnoalarm
{
	String			serverName = null;

	public Tecnoalarm (String serverName)
	{
		// A null serverName throws here.
		this.serverName = new String (serverName);
	}

	/*
	 * Sets the given program to "arm".
	 */
	public boolean programArm (int serialNumber)
	{
		// When event commands are disabled nothing is written, yet true is still returned. Every
		// method below follows the same rule.
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".program." + serialNumber, "arm");
		
		return true;
	}
	
	/*
	 * Sets the given program to "disarm".
	 */
	public boolean programDisarm (int serialNumber)
	{
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".program." + serialNumber, "disarm");
		
		return true;
	}
	
	/*
	 * Sets the given program to "partial".
	 */
	public boolean programPartial (int serialNumber)
	{
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".program." + serialNumber, "partial");
		
		return true;
	}
	
	/*
	 * Sets the given program to "full".
	 */
	public boolean programFull (int serialNumber)
	{
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".program." + serialNumber, "full");
		
		return true;
	}
	
	/*
	 * Sets the given zone to "enable".
	 */
	public boolean zoneEnable (int serialNumber)
	{
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".zone." + serialNumber, "enable");
		
		return true;
	}
	
	/*
	 * Sets the given zone to "disable".
	 */
	public boolean zoneDisable (int serialNumber)
	{
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".zone." + serialNumber, "disable");
		
		return true;
	}
	
	/*
	 * Sets the given output to "on".
	 */
	public boolean outputOn (int serialNumber)
	{
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".out." + serialNumber, "on");
		
		return true;
	}
	
	/*
	 * Sets the given output to "off".
	 */
	public boolean outputOff (int serialNumber)
	{
		if (!SystemState.haEventCommandsDisabled())
			SystemState.ioSet (serverName + ".out." + serialNumber, "off");
		
		return true;
	}

}
