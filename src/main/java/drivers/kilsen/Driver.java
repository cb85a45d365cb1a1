/*
 * Polls a Modbus TCP device for status bits and turns a few named commands into single-register
 * writes. Each bit is published as a "1"/"0" io value and, when gui is on, as a UI visibility
 * flag. init parses the config map into fields and reads global and per-node status once. Each
 * loop call rereads global status and every node's status, then polls the sensors and modules of
 * one node and one loop, advancing currentNodeIndex and currentLoopIndex so that successive calls
 * walk every node/loop pair. readGlobalStatus and readSensorsStatus share the online field, which
 * decides when "connection" is written offline or online.
 */
package drivers.kilsen;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The framework hooks init, loop, end, user and command are overridden here; the polling cursor,
 * the connection state and startupevent live in instance fields and persist from one loop call to
 * the next.
 */
public class Driver extends driverBase {

	/**
	 * 502 is the registered Modbus TCP port.
	 */
	public static final int DEFAULTSOCKETPORT = 502; // TCP Server socket port (default)
	public static final int COMMANDSQUEUESIZE = 256; // Commands queue size (default)
	public static final boolean SHUTDOWNWHENSLAVE = true;

	/**
	 * Built in init as "<host>:<port>" from the config map and passed as the first argument of
	 * every userBase Modbus call.
	 */
	private String host = null; // MODBUS TCP host:port
	/**
	 * Sent with every read and write; it stays 1 unless the "unitid" entry parses as an integer.
	 */
	private int unitid = 1; // MODBUS TCP unitid byte
	/**
	 * Order matters: readNodeStatus walks it front to back, readSensorsStatus indexes it with
	 * currentNodeIndex, and the loop counter advances when the entry at that index equals the last
	 * entry. init adds address 1 when the entry is absent or its first address fails to parse.
	 */
	private ArrayList<Integer> nodesList = new ArrayList<>(); // MODBUS nodes addresses
	/**
	 * When true, readGlobalStatus, readNodeStatus and the sensor part of readSensorsStatus also
	 * push each bit with uiSet(key, "visible", "true"/"false").
	 */
	private boolean gui = true;
	/**
	 * Chooses ioWrite (true) or ioWriteNoEvents (false) for status values; config can start it
	 * false, but readSensorsStatus sets it true at the end of each pass, so false only covers init
	 * and the first loop call.
	 */
	private boolean startupevent = true;
	/**
	 * Indexed by a 4-bit value 0..15 to get its uppercase hex digit in bytesToHex.
	 */
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Pause in milliseconds after each answered node-status read and after each answered
	 * four-register sensor or module read; it is set only here.
	 */
	private int delay = 1000;
	private String name = null;
	/**
	 * Connection state: -1 before any verdict, 0 after "offline" was written, 1 after "online" was
	 * written, and -2 as a marker inside readSensorsStatus that a read went unanswered, which is
	 * replaced before that method returns.
	 */
	private int online = -1;
	/**
	 * Chooses which nodesList entry the next readSensorsStatus call polls; it wraps to 0 after the
	 * last entry.
	 */
	private int currentNodeIndex = 0; // Store the index of the current node during sequential loop processing
	/**
	 * 1-based; readSensorsStatus resets it to 1 once it passes loopsNumber, so the next pass
	 * always sees a value in 1..loopsNumber when loopsNumber is positive.
	 */
	private int currentLoopIndex = 1;
	/**
	 * Upper end of the loop walk; zero or less makes readSensorsStatus poll no loop at all.
	 */
	private int loopsNumber = 1; // Number of loops per node
	/**
	 * Capped at 128 by init; sensors are read four registers per request, so when every read
	 * answers the count is rounded up to a multiple of four.
	 */
	private int sensorsNumber = 1; // Number of sensors per loop
	/**
	 * Same cap and four-per-request rounding as sensorsNumber; module registers start 127 above
	 * the loop base address.
	 */
	private int modulesNumber = 1; // Number of modules per loop

	@Override
	public boolean init(String name, HashMap<String, String> config) {
		// The base class receives the driver name before any config is parsed or any Modbus
		// request is made.
		super.init(name);
		this.name = name;
		// Check available configuration parameters
		try {
			// Joins the two config entries as host:port, e.g. host "panel" and port "502" give
			// "panel:502".
			host = config.get("host") + ":" + config.get("port");
		} catch (Exception e) {
			errorLog(name + ": ioServersOption format error [" + name + "] - host ignored");
		}
		// A missing or non-numeric unitid leaves the default 1; a bad value is logged and
		// otherwise ignored.
		String s = config.get("unitid");
		if (s != null) {
			try {
				unitid = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - unitid ignored");
			}
		}
		s = config.get("nodes");
		if (s == null) {
			nodesList.add(1); // If nodes is undefined, we use node address=1 by default
		} else {
			try {
				// Addresses are semicolon separated and parsed in order, e.g. "1;3;5" gives [1, 3,
				// 5]; a bad entry ends parsing and keeps the addresses before it, so "1;x;3" gives
				// [1].
				String[] spl = s.split("\\;");
				for (int i = 0; i <= spl.length - 1; i++) {
					nodesList.add(Integer.parseInt(spl[i]));
				}
			} catch (NumberFormatException e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - nodes ignored");
				// The default applies only when no address parsed, e.g. "x;3" gives [1].
				if (nodesList.isEmpty()) {
					nodesList.add(1); // No valid node address, we use node address=1 by default
				}
			}
		}
		s = config.get("loopsnumber");
		if (s != null) {
			try {
				// No range check is made here; the value is only used as the top of the loop walk
				// in readSensorsStatus.
				loopsNumber = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - loopsnumber ignored");
			}
		}
		s = config.get("sensorsnumber");
		if (s != null) {
			try {
				sensorsNumber = Integer.parseInt(s);
				// Values above 128 are clamped to 128; zero or negative values are kept and make
				// the sensor polling loop do nothing.
				if (sensorsNumber > 128) {
					sensorsNumber = 128;
				}
			} catch (NumberFormatException e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - sensorsnumber ignored");
			}
		}
		s = config.get("modulesnumber");
		if (s != null) {
			try {
				modulesNumber = Integer.parseInt(s);
				// Same clamp as sensorsNumber, e.g. "200" becomes 128.
				if (modulesNumber > 128) {
					modulesNumber = 128;
				}
			} catch (NumberFormatException e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - modulesnumber ignored");
			}
		}
		s = config.get("gui");
		if (s != null) {
			try {
				// parseBoolean does not throw: "true" in any case gives true and every other
				// string gives false, so e.g. "yes" turns GUI updates off.
				gui = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - gui ignored");
			}
		}
		s = config.get("startupevents");
		if (s != null) {
			try {
				startupevent = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog(name + ": ioServersOption format error [" + name + "] - startupevents gui ignored");
			}
		}
		// Read initial global and node status
		readGlobalStatus();
		// These first reads still use the configured startupevent, so with startupevents=false the
		// initial values are stored through ioWriteNoEvents.
		readNodeStatus();
		// Makes the first loop call start sensor polling at the first entry of nodesList.
		currentNodeIndex = 0;
		return true;
	}

	@Override
	public boolean loop() {
		// Order per call: global status, a one-second pause, every node's status, then the sensors
		// and modules of a single node and loop.
		readGlobalStatus();
		sleep(1000);
		readNodeStatus();
		// Polls the node at currentNodeIndex and the loop at currentLoopIndex, then moves both
		// cursors for the next call.
		readSensorsStatus(currentNodeIndex);
		return true;
	}

	@Override
	public boolean end() {
		// No driver-side cleanup is done; shutdown always reports success.
		return true;
	}

	@Override
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		// No user requests are handled; every call answers with an empty string.
		return "";
	}

	@Override
	public void command(String name, String value) {
		if (isVerboseLog()) {
			// The name parameter shadows the field of the same name, so this log line and the ones
			// below start with the command name, not the driver name.
			messageLog(name + ": command: " + name + " / value: " + value);
		}
		// Command names match ignoring case, but values are compared exactly; any other name or
		// value does nothing.
		if (name.equalsIgnoreCase("reset")) {
			if (value.equals("1")) {
				// Write register 0 to trigger reset
				byte[] cmd = new byte[2];
				// new byte[2] is all zeros, so register 0 receives the value 0.
				userBase.modbusWriteSingleRegister(host, unitid, 0x0000, cmd);
				// The "reset" io value is pulsed: set to "1", held for one second, then set back
				// to "0"; the result of the register write is not checked first.
				ioWrite("reset", "1");
				sleep(1000);
				ioWrite("reset", "0");
				if (isVerboseLog()) {
					messageLog(name + ": reset command");
				}
			}
		} else if (name.equalsIgnoreCase("panel.silence")) {
			if (value.equals("1")) {
				// Write register 1 to trigger panel silence
				byte[] cmd = new byte[2];
				// Same zero write and one-second io pulse as reset, on register 1 and the
				// "panel.silence" value.
				userBase.modbusWriteSingleRegister(host, unitid, 0x0001, cmd);
				ioWrite("panel.silence", "1");
				sleep(1000);
				ioWrite("panel.silence", "0");
				if (isVerboseLog()) {
					messageLog(name + ": silence command");
				}
			}
		} else if (name.equalsIgnoreCase("sounders.set")) {
			// Only "1" and "0" act; any other value leaves register 2 and the io value untouched.
			if (value.equals("1")) {
				// Set the register 2 bit 0 to 1 to start sounders output
				byte[] cmd = { 0, 1 };
				userBase.modbusWriteSingleRegister(host, unitid, 0x0002, cmd);
				ioWrite("sounders.set", "1");
				if (isVerboseLog()) {
					messageLog(name + ": sounder start command");
				}
			} else if (value.equals("0")) {
				// Set the register 2 bit 0 to 0 to stop sounders output
				byte[] cmd = new byte[2];
				// The all-zero array writes 0; unlike reset and silence, sounders.set keeps the
				// written state instead of pulsing back.
				userBase.modbusWriteSingleRegister(host, unitid, 0x0002, cmd);
				ioWrite("sounders.set", "0");
				if (isVerboseLog()) {
					messageLog(name + ": sounder stop command");
				}
			}
		}
	}

	//
	// User procedures and functions
	//
	private void readGlobalStatus() {
		// Reads two holding registers starting at 0x1000; a null result is treated as no response.
		byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, 0x1000, 2);
		if (response != null) {
			String responseHex = bytesToHex(response);
			if (isVerboseLog()) {
				messageLog(name + ": global status read: " + bytesToHex(response));
			}
			// Index 0 holds the function code; 03 means read holding registers, and any other
			// value, e.g. an exception reply starting 83, goes to the error branch.
			if (responseHex.startsWith("03")) { // Check if the response starts with a valid function code
				// After the function code and byte count, registers follow high byte first:
				// indexes 2 and 3 are the high and low bytes of register 0x1000, and 4 and 5 those
				// of 0x1001. Bits 0 to 5 of this low byte become the six global.* values below.
				byte myByte = response[3]; // Accessing the 4th byte (index 3)
				boolean bit0 = (myByte & 0x01) != 0;
				boolean bit1 = (myByte & 0x02) != 0;
				boolean bit2 = (myByte & 0x04) != 0;
				boolean bit3 = (myByte & 0x08) != 0;
				boolean bit4 = (myByte & 0x10) != 0;
				boolean bit5 = (myByte & 0x20) != 0;
				boolean bit6 = (myByte & 0x40) != 0;
				// Values are always "1" or "0"; startupevent only picks ioWrite or
				// ioWriteNoEvents.
				if (startupevent) {
					ioWrite("global.alarm", bit0 ? "1" : "0");
					ioWrite("global.fault", bit1 ? "1" : "0");
					ioWrite("global.disable", bit2 ? "1" : "0");
					ioWrite("global.test", bit3 ? "1" : "0");
					ioWrite("global.daynight", bit4 ? "1" : "0");
					ioWrite("global.mcpalarm", bit5 ? "1" : "0");
				} else {
					ioWriteNoEvents("global.alarm", bit0 ? "1" : "0");
					ioWriteNoEvents("global.fault", bit1 ? "1" : "0");
					ioWriteNoEvents("global.disable", bit2 ? "1" : "0");
					ioWriteNoEvents("global.test", bit3 ? "1" : "0");
					ioWriteNoEvents("global.daynight", bit4 ? "1" : "0");
					ioWriteNoEvents("global.mcpalarm", bit5 ? "1" : "0");
				}
				if (gui) {
					uiSet("global.alarm", "visible", bit0 ? "true" : "false");
					uiSet("global.fault", "visible", bit1 ? "true" : "false");
					uiSet("global.disable", "visible", bit2 ? "true" : "false");
					uiSet("global.test", "visible", bit3 ? "true" : "false");
					uiSet("global.daynight", "visible", bit4 ? "true" : "false");
					uiSet("global.mcpalarm", "visible", bit5 ? "true" : "false");
				}
				// High byte of register 0x1000: bits 0 to 6 map to the seven global.sounder.*
				// values.
				myByte = response[2]; // Accessing the third byte (index 2)
				bit0 = (myByte & 0x01) != 0;
				bit1 = (myByte & 0x02) != 0;
				bit2 = (myByte & 0x04) != 0;
				bit3 = (myByte & 0x08) != 0;
				bit4 = (myByte & 0x10) != 0;
				bit5 = (myByte & 0x20) != 0;
				bit6 = (myByte & 0x40) != 0;
				if (startupevent) {
					ioWrite("global.sounder.delay.enabled", bit0 ? "1" : "0");
					ioWrite("global.sounder.delay.in.progress", bit1 ? "1" : "0");
					ioWrite("global.sounder.outputs.activated", bit2 ? "1" : "0");
					ioWrite("global.sounder.outputs.silenced", bit3 ? "1" : "0");
					ioWrite("global.sounder.disabled", bit4 ? "1" : "0");
					ioWrite("global.sounder.override.time.elapsed", bit5 ? "1" : "0");
					ioWrite("global.sounder.in.test", bit6 ? "1" : "0");
				} else {
					ioWriteNoEvents("global.sounder.delay.enabled", bit0 ? "1" : "0");
					ioWriteNoEvents("global.sounder.delay.in.progress", bit1 ? "1" : "0");
					ioWriteNoEvents("global.sounder.outputs.activated", bit2 ? "1" : "0");
					ioWriteNoEvents("global.sounder.outputs.silenced", bit3 ? "1" : "0");
					ioWriteNoEvents("global.sounder.disabled", bit4 ? "1" : "0");
					ioWriteNoEvents("global.sounder.override.time.elapsed", bit5 ? "1" : "0");
					ioWriteNoEvents("global.sounder.in.test", bit6 ? "1" : "0");
				}
				if (gui) {
					uiSet("global.sounder.delay.enabled", "visible", bit0 ? "true" : "false");
					uiSet("global.sounder.delay.in.progress", "visible", bit1 ? "true" : "false");
					uiSet("global.sounder.outputs.activated", "visible", bit2 ? "true" : "false");
					uiSet("global.sounder.outputs.silenced", "visible", bit3 ? "true" : "false");
					uiSet("global.sounder.disabled", "visible", bit4 ? "true" : "false");
					uiSet("global.sounder.override.time.elapsed", "visible", bit5 ? "true" : "false");
					uiSet("global.sounder.in.test", "visible", bit6 ? "true" : "false");
				}
				// Low byte of register 0x1001: bits 0 to 6 map to the global.fire.routing.*
				// values.
				myByte = response[5]; // Accessing the sixth byte (index 5)
				bit0 = (myByte & 0x01) != 0;
				bit1 = (myByte & 0x02) != 0;
				bit2 = (myByte & 0x04) != 0;
				bit3 = (myByte & 0x08) != 0;
				bit4 = (myByte & 0x10) != 0;
				bit5 = (myByte & 0x20) != 0;
				bit6 = (myByte & 0x40) != 0;
				if (startupevent) {
					ioWrite("global.fire.routing.delay.enabled", bit0 ? "1" : "0");
					ioWrite("global.fire.routing.delay.in.progress", bit1 ? "1" : "0");
					ioWrite("global.fire.routing.outputs.activated", bit2 ? "1" : "0");
					ioWrite("global.fire.routing.ack", bit3 ? "1" : "0");
					ioWrite("global.fire.routing.disabled", bit4 ? "1" : "0");
					ioWrite("global.fire.routing.test.on", bit5 ? "1" : "0");
					ioWrite("global.fire.routing.ext.delay.in.progress", bit6 ? "1" : "0");
				} else {
					ioWriteNoEvents("global.fire.routing.delay.enabled", bit0 ? "1" : "0");
					ioWriteNoEvents("global.fire.routing.delay.in.progress", bit1 ? "1" : "0");
					ioWriteNoEvents("global.fire.routing.outputs.activated", bit2 ? "1" : "0");
					ioWriteNoEvents("global.fire.routing.ack", bit3 ? "1" : "0");
					ioWriteNoEvents("global.fire.routing.disabled", bit4 ? "1" : "0");
					ioWriteNoEvents("global.fire.routing.test.on", bit5 ? "1" : "0");
					ioWriteNoEvents("global.fire.routing.ext.delay.in.progress", bit6 ? "1" : "0");
				}
				if (gui) {
					uiSet("global.fire.routing.delay.enabled", "visible", bit0 ? "true" : "false");
					uiSet("global.fire.routing.delay.in.progress", "visible", bit1 ? "true" : "false");
					uiSet("global.fire.routing.outputs.activated", "visible", bit2 ? "true" : "false");
					uiSet("global.fire.routing.ack", "visible", bit3 ? "true" : "false");
					uiSet("global.fire.routing.disabled", "visible", bit4 ? "true" : "false");
					uiSet("global.fire.routing.test.on", "visible", bit5 ? "true" : "false");
					uiSet("global.fire.routing.ext.delay.in.progress", "visible", bit6 ? "true" : "false");
				}
			} else {
				if (isVerboseLog()) {
					messageLog(name + ": response error code: " + responseHex);
				}
				// Offline is written only on the transition into state 0, so repeated failures do
				// not repeat the write; only readSensorsStatus sets it back to online.
				if (online != 0) {
					online = 0;
					ioWrite("connection", "offline");
				}
			}
		} else {
			if (isVerboseLog()) {
				messageLog(name + ": no MODBUS TCP response");
			}
			// A missing reply is handled exactly like a wrong function code.
			if (online != 0) {
				online = 0;
				ioWrite("connection", "offline");
			}
		}
	}

	private void readNodeStatus() {
		for (int i = 0; i < nodesList.size(); i++) {
			// Each node owns four registers after 8188, e.g. node 1 starts at 8192 (0x2000) and
			// node 3 at 8200; only the first two are read.
			int nodeAddress = 8188 + nodesList.get(i) * 4;
			if (isVerboseLog()) {
				messageLog(name + ": node status read: " + nodesList.get(i) + " starting from register: "
						+ nodeAddress);
			}
			// The reply is decoded like the global status reply, with the same bytes and bit
			// positions, but keys are prefixed node.<address>. instead of global.
			byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, nodeAddress, 2);
			if (response != null) {
				String responseHex = bytesToHex(response);
				if (isVerboseLog()) {
					messageLog(name + ": node status read: " + bytesToHex(response));
				}
				if (responseHex.startsWith("03")) { // Check if the response starts with a valid function code
					byte myByte = response[3]; // Accessing the 4th byte (index 3)
					boolean bit0 = (myByte & 0x01) != 0;
					boolean bit1 = (myByte & 0x02) != 0;
					boolean bit2 = (myByte & 0x04) != 0;
					boolean bit3 = (myByte & 0x08) != 0;
					boolean bit4 = (myByte & 0x10) != 0;
					boolean bit5 = (myByte & 0x20) != 0;
					boolean bit6 = (myByte & 0x40) != 0;
					if (startupevent) {
						ioWrite("node." + nodesList.get(i) + ".alarm", bit0 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".fault", bit1 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".disable", bit2 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".test", bit3 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".daynight", bit4 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".mcpalarm", bit5 ? "1" : "0");
					} else {
						ioWriteNoEvents("node." + nodesList.get(i) + ".alarm", bit0 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".fault", bit1 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".disable", bit2 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".test", bit3 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".daynight", bit4 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".mcpalarm", bit5 ? "1" : "0");
					}
					if (gui) {
						uiSet("node." + nodesList.get(i) + ".alarm", "visible", bit0 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".fault", "visible", bit1 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".disable", "visible", bit2 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".test", "visible", bit3 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".daynight", "visible", bit4 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".mcpalarm", "visible", bit5 ? "true" : "false");
					}
					myByte = response[2]; // Accessing the third byte (index 2)
					bit0 = (myByte & 0x01) != 0;
					bit1 = (myByte & 0x02) != 0;
					bit2 = (myByte & 0x04) != 0;
					bit3 = (myByte & 0x08) != 0;
					bit4 = (myByte & 0x10) != 0;
					bit5 = (myByte & 0x20) != 0;
					bit6 = (myByte & 0x40) != 0;
					if (startupevent) {
						ioWrite("node." + nodesList.get(i) + ".sounder.delay.enabled", bit0 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".sounder.delay.in.progress", bit1 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".sounder.outputs.activated", bit2 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".sounder.outputs.silenced", bit3 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".sounder.disabled", bit4 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".sounder.override.time.elapsed", bit5 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".sounder.in.test", bit6 ? "1" : "0");
					} else {
						ioWriteNoEvents("node." + nodesList.get(i) + ".sounder.delay.enabled", bit0 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".sounder.delay.in.progress", bit1 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".sounder.outputs.activated", bit2 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".sounder.outputs.silenced", bit3 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".sounder.disabled", bit4 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".sounder.override.time.elapsed", bit5 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".sounder.in.test", bit6 ? "1" : "0");
					}
					if (gui) {
						uiSet("node." + nodesList.get(i) + ".sounder.delay.enabled", "visible",
								bit0 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".sounder.delay.in.progress", "visible",
								bit1 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".sounder.outputs.activated", "visible",
								bit2 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".sounder.outputs.silenced", "visible",
								bit3 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".sounder.disabled", "visible", bit4 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".sounder.override.time.elapsed", "visible",
								bit5 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".sounder.in.test", "visible", bit6 ? "true" : "false");
					}
					myByte = response[5]; // Accessing the sixth byte (index 5)
					bit0 = (myByte & 0x01) != 0;
					bit1 = (myByte & 0x02) != 0;
					bit2 = (myByte & 0x04) != 0;
					bit3 = (myByte & 0x08) != 0;
					bit4 = (myByte & 0x10) != 0;
					bit5 = (myByte & 0x20) != 0;
					bit6 = (myByte & 0x40) != 0;
					if (startupevent) {
						ioWrite("node." + nodesList.get(i) + ".fire.routing.delay.enabled", bit0 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".fire.routing.delay.in.progress", bit1 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".fire.routing.outputs.activated", bit2 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".fire.routing.ack", bit3 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".fire.routing.disabled", bit4 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".fire.routing.test.on", bit5 ? "1" : "0");
						ioWrite("node." + nodesList.get(i) + ".fire.routing.ext.delay.in.progress", bit6 ? "1" : "0");
					} else {
						ioWriteNoEvents("node." + nodesList.get(i) + ".fire.routing.delay.enabled", bit0 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".fire.routing.delay.in.progress",
								bit1 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".fire.routing.outputs.activated",
								bit2 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".fire.routing.ack", bit3 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".fire.routing.disabled", bit4 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".fire.routing.test.on", bit5 ? "1" : "0");
						ioWriteNoEvents("node." + nodesList.get(i) + ".fire.routing.ext.delay.in.progress",
								bit6 ? "1" : "0");
					}
					if (gui) {
						uiSet("node." + nodesList.get(i) + ".fire.routing.delay.enabled", "visible",
								bit0 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".fire.routing.delay.in.progress", "visible",
								bit1 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".fire.routing.outputs.activated", "visible",
								bit2 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".fire.routing.ack", "visible", bit3 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".fire.routing.disabled", "visible",
								bit4 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".fire.routing.test.on", "visible", bit5 ? "true" : "false");
						uiSet("node." + nodesList.get(i) + ".fire.routing.ext.delay.in.progress", "visible",
								bit6 ? "true" : "false");
					}
				} else {
					if (isVerboseLog()) {
						messageLog(name + ": response error code: " + responseHex);
					}
				}
				// The pause follows any answered read, valid or not; after no response the next
				// node is read at once.
				sleep(delay);
			} else {
				// A failed node read only logs; it never changes online or writes connection.
				if (isVerboseLog()) {
					messageLog(name + ": no MODBUS TCP response");
				}
			}
		}
	}

	private void readSensorsStatus(int zone) {
		// Starting offset for each node: 0x6C00 + node * 0x400
		int previousOnline = online;
		// previousOnline, taken just above, lets the end of this method undo the -2 marker. Each
		// node's block starts at 0x6C00 + address * 0x400, e.g. node 1 at 0x7000 (28672) and node
		// 2 at 0x7400.
		int sensorStartAddress = 0x6C00 + nodesList.get(currentNodeIndex) * 0x400;
		// Walks 1..loopsNumber, but only the iteration equal to currentLoopIndex does any I/O, so
		// i equals currentLoopIndex inside and one loop is polled per call.
		for (int i = 1; i <= loopsNumber; i++) {
			// Each loop occupies 0x100 registers, e.g. node 1 loop 2 starts at 0x7100 (28928).
			int sensorAddress = sensorStartAddress + (currentLoopIndex - 1) * 0x100;
			// Only process the current loop
			if (i == currentLoopIndex) {
				// Sensors polling
				for (int j = 0; j < sensorsNumber; j++) {
					int currentSensorAddress = sensorAddress + j;
					if (isVerboseLog()) {
						messageLog(name + ": sensors, polling node: " + nodesList.get(currentNodeIndex)
								+ " - starting register: " + sensorStartAddress + " - current loop: " + i
								+ " - current register: " + currentSensorAddress);
					}
					// Four registers per request, one per sensor: offsets j to j+3 from the loop
					// base hold sensors j+1 to j+4.
					byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, currentSensorAddress, 4);
					if (response != null) {
						String responseHex = bytesToHex(response);
						if (isVerboseLog()) {
							messageLog(name + ": sensors status read: " + bytesToHex(response));
						}
						if (responseHex.startsWith("03")) { // Check if the response starts with a valid function code
							// Only the low byte of each register is decoded, and indexes 3, 5, 7
							// and 9 are the low bytes of the four registers; bits 0 to 4 give
							// prealarm, alarm, fault, test and dis.
							byte myByte = response[3]; // Accessing the 4th byte (index 3)
							boolean bit0 = (myByte & 0x01) != 0;
							boolean bit1 = (myByte & 0x02) != 0;
							boolean bit2 = (myByte & 0x04) != 0;
							boolean bit3 = (myByte & 0x08) != 0;
							boolean bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								// Keys follow node.<address>.loop.<loop>.sensor.<n>.<flag> with n
								// counted from 1, e.g. node.1.loop.2.sensor.5.alarm.
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 1) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 1) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 1) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 1) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 1) + ".dis", bit4 ? "1" : "0");
							}
							if (gui) {
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".prealarm", "visible", bit0 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".alarm", "visible", bit1 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".fault", "visible", bit2 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".test", "visible", bit3 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 1)
										+ ".dis", "visible", bit4 ? "true" : "false");
							}
							// Second register of the block, published as sensor j+2.
							myByte = response[5]; // Accessing the sixth byte (index 5)
							bit0 = (myByte & 0x01) != 0;
							bit1 = (myByte & 0x02) != 0;
							bit2 = (myByte & 0x04) != 0;
							bit3 = (myByte & 0x08) != 0;
							bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 2) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 2) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 2) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 2) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 2) + ".dis", bit4 ? "1" : "0");
							}
							if (gui) {
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".prealarm", "visible", bit0 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".alarm", "visible", bit1 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".fault", "visible", bit2 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".test", "visible", bit3 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 2)
										+ ".dis", "visible", bit4 ? "true" : "false");
							}
							myByte = response[7]; // Accessing the eighth byte (index 7)
							bit0 = (myByte & 0x01) != 0;
							bit1 = (myByte & 0x02) != 0;
							bit2 = (myByte & 0x04) != 0;
							bit3 = (myByte & 0x08) != 0;
							bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 3) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 3) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 3) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 3) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 3) + ".dis", bit4 ? "1" : "0");
							}
							if (gui) {
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".prealarm", "visible", bit0 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".alarm", "visible", bit1 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".fault", "visible", bit2 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".test", "visible", bit3 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 3)
										+ ".dis", "visible", bit4 ? "true" : "false");
							}
							myByte = response[9]; // Accessing the 10th byte (index 9)
							bit0 = (myByte & 0x01) != 0;
							bit1 = (myByte & 0x02) != 0;
							bit2 = (myByte & 0x04) != 0;
							bit3 = (myByte & 0x08) != 0;
							bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 4) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 4) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 4) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 4) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor."
										+ (j + 4) + ".dis", bit4 ? "1" : "0");
							}
							if (gui) {
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".prealarm", "visible", bit0 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".alarm", "visible", bit1 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".fault", "visible", bit2 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".test", "visible", bit3 ? "true" : "false");
								uiSet("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".sensor." + (j + 4)
										+ ".dis", "visible", bit4 ? "true" : "false");
							}
						} else {
							if (isVerboseLog()) {
								messageLog(name + ": response error code: " + responseHex);
							}
						}
						// Together with the loop's j++ this steps by four, e.g. sensorsNumber 10
						// reads offsets 0, 4 and 8 and publishes sensors 1 to 12.
						j = j + 3;
						sleep(delay);
					} else {
						// An unanswered read sets the -2 marker and skips the j = j + 3 step, so
						// the next request starts only one register further on, with no pause.
						online = -2;
						if (isVerboseLog()) {
							messageLog(name + ": no MODBUS TCP response");
						}
					}
				}
				// Modules polling
				for (int k = 0; k < modulesNumber; k++) {
					// Modules sit 127 registers above the loop base, e.g. node 1 loop 1 module 1
					// is read at 0x7000 + 127 = 28799; modules are decoded like sensors but only
					// written as io values.
					int currentModuleAddress = sensorAddress + k + 127;
					if (isVerboseLog()) {
						messageLog(name + ": modules, polling node: " + nodesList.get(currentNodeIndex)
								+ " - starting register: " + sensorStartAddress + " - current loop: " + i
								+ " - current register: " + currentModuleAddress + " - starting module: " + (k + 1));
					}
					// Four module registers per request, with the same layout as the sensor read.
					byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, currentModuleAddress, 4);
					if (response != null) {
						String responseHex = bytesToHex(response);
						if (isVerboseLog()) {
							messageLog(name + ": modules status read: " + bytesToHex(response));
						}
						if (responseHex.startsWith("03")) { // Check if the response starts with a valid function code
							byte myByte = response[3]; // Accessing the 4th byte (index 3)
							boolean bit0 = (myByte & 0x01) != 0;
							boolean bit1 = (myByte & 0x02) != 0;
							boolean bit2 = (myByte & 0x04) != 0;
							boolean bit3 = (myByte & 0x08) != 0;
							boolean bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 1)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 1)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 1)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 1)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 1)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 1) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 1) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 1) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 1) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 1) + ".dis", bit4 ? "1" : "0");
							}
							// Indexes 5, 7 and 9 are the low bytes of modules k+2 to k+4,
							// mirroring the sensor layout.
							myByte = response[5]; // Accessing the 6th byte (index 5)
							bit0 = (myByte & 0x01) != 0;
							bit1 = (myByte & 0x02) != 0;
							bit2 = (myByte & 0x04) != 0;
							bit3 = (myByte & 0x08) != 0;
							bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 2)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 2)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 2)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 2)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 2)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 2) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 2) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 2) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 2) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 2) + ".dis", bit4 ? "1" : "0");
							}
							myByte = response[7]; // Accessing the eighth byte (index 7)
							bit0 = (myByte & 0x01) != 0;
							bit1 = (myByte & 0x02) != 0;
							bit2 = (myByte & 0x04) != 0;
							bit3 = (myByte & 0x08) != 0;
							bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 3)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 3)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 3)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 3)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 3)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 3) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 3) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 3) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 3) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 3) + ".dis", bit4 ? "1" : "0");
							}
							myByte = response[9]; // Accessing the 10th byte (index 9)
							bit0 = (myByte & 0x01) != 0;
							bit1 = (myByte & 0x02) != 0;
							bit2 = (myByte & 0x04) != 0;
							bit3 = (myByte & 0x08) != 0;
							bit4 = (myByte & 0x10) != 0;
							if (startupevent) {
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 4)
										+ ".prealarm", bit0 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 4)
										+ ".alarm", bit1 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 4)
										+ ".fault", bit2 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 4)
										+ ".test", bit3 ? "1" : "0");
								ioWrite("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module." + (k + 4)
										+ ".dis", bit4 ? "1" : "0");
							} else {
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 4) + ".prealarm", bit0 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 4) + ".alarm", bit1 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 4) + ".fault", bit2 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 4) + ".test", bit3 ? "1" : "0");
								ioWriteNoEvents("node." + nodesList.get(currentNodeIndex) + ".loop." + i + ".module."
										+ (k + 4) + ".dis", bit4 ? "1" : "0");
							}
						} else {
							if (isVerboseLog()) {
								messageLog(name + ": response error code: " + responseHex);
							}
						}
						// Same four-per-request step as sensors, e.g. modulesNumber 5 reads
						// offsets 0 and 4 and publishes modules 1 to 8.
						k = k + 3;
						sleep(delay);
					} else {
						online = -2;
						if (isVerboseLog()) {
							messageLog(name + ": no MODBUS TCP response");
						}
					}
				}
			}
		}
		// Update the current loop index
		if (nodesList.get(currentNodeIndex).equals(nodesList.get(nodesList.size() - 1))) {
			// The loop counter advances only when the polled node's address equals the last
			// address in nodesList, so every node is visited for one loop before the next loop
			// starts. Nodes [1, 2] with two loops give node 1 loop 1, node 2 loop 1, node 1 loop
			// 2, node 2 loop 2, then the cycle starts over.
			currentLoopIndex++;
		}
		// Reset loop index if it exceeds the number of loops
		if (currentLoopIndex > loopsNumber) {
			// Wraps after the last loop so the next call polls loop 1 again.
			currentLoopIndex = 1;
		}
		// Update the current node index
		currentNodeIndex++;
		// Reset node index if it exceeds the number of nodes
		if (currentNodeIndex >= nodesList.size()) {
			// Wraps to the first node; with a single node, currentLoopIndex advances on every
			// call.
			currentNodeIndex = 0;
		}
		// Update driver state
		startupevent = true;
		// With startupevent now true, later passes always use ioWrite. When no read in this pass
		// failed and online was not already 1, it becomes 1 and "online" is written, even if
		// readGlobalStatus set 0 earlier in the same loop call. After a failed read it reverts to
		// previousOnline, so no connection value is written.
		if (online != 1 && online != -2) {
			online = 1;
			ioWrite("connection", "online");
		} else if (online == -2) {
			online = previousOnline;
		}
	}

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first, e.g. {0x03, 0x04} gives
	 * "0304"; an empty array gives an empty string. The status readers use the result for logging
	 * and for the function code test.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF removes sign extension, so byte -1 becomes 255 and gives "FF";
			// without the mask, v >>> 4 would index past the end of the table.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Reads the string two hex digits at a time and appends each pair as one char, e.g. "4142"
	 * gives "AB".
	 */
	public static String hexToAscii(String hex) {
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			// With an odd length the last substring runs past the end and throws
			// StringIndexOutOfBoundsException; a non-hex digit makes parseInt throw
			// NumberFormatException.
			String str = hex.substring(i, i + 2);
			output.append((char) Integer.parseInt(str, 16));
		}
		return output.toString();
	}

}
