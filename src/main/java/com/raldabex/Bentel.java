/*
 * Maps alarm panel partition, zone and output commands to I/O writes under the server name, such
 * as "<server>.partition.2" set to "away.<code>". While SystemState reports event commands
 * disabled, every method writes nothing and returns true.
 */
package com.raldabex;

import java.util.Vector;

public class Bentel {

	String serverName = null;

	Bentel (String _serverName) {
		serverName = new String(_serverName);
	}

	/**
	 * Command 0 disarms, 2 arms away, 3 arms stay and 4 arms stay with no delay; any other number
	 * returns false. Example: partition 1, command 3 and code 1234 write "stay.1234".
	 */
	public boolean partitionCommand (int partition, int command, String bentelCode){
		if (!SystemState.haEventCommandsDisabled()){
			switch(command){
				case 0:
				{
					SystemState.ioSet(serverName+".partition."+partition,"disarm."+bentelCode);
					break;
				}
				case 2:
				{
					SystemState.ioSet(serverName+".partition."+partition,"away."+bentelCode);
					break;
				}
				case 3:
				{
					SystemState.ioSet(serverName+".partition."+partition,"stay."+bentelCode);
					break;
				}
				case 4:
				{
					SystemState.ioSet(serverName+".partition."+partition,"staynodelay."+bentelCode);
					break;
				}
				default: return false;
			}
		}
		return true;
	}

	/**
	 * Applies the single-partition form to each entry in order and returns true whatever their
	 * results.
	 */
	public boolean partitionCommand (Vector<Integer> partitions, int command, String bentelCode){
		if (!SystemState.haEventCommandsDisabled()){
			for (int i =0; i < partitions.size(); i++){
				partitionCommand (partitions.get(i), command, bentelCode);
			}
			return true;
		}
		return true;
	}

	public boolean zoneCommand (int zone, int command, String bentelCode){

		if (!SystemState.haEventCommandsDisabled()){
			switch(command){
				case 0:
				{
					SystemState.ioSet(serverName+".zone."+zone,"enable."+bentelCode);
					break;
				}
				case 1:
				{
					SystemState.ioSet(serverName+".zone."+zone,"disable."+bentelCode);
					break;
				}
				default: return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the partition and zone methods, an unknown command here still returns true.
	 */
	public boolean outputCommand (int out, int command, String bentelCode){

		if (!SystemState.haEventCommandsDisabled()){
			switch(command){
				case 0:
				{
					SystemState.ioSet(serverName+".out."+out,"off."+bentelCode);
					break;
				}
				case 1:
				{
					SystemState.ioSet(serverName+".out."+out,"on."+bentelCode);
					break;
				}
				default: break;
			}
		}
		return true;
	}
}
