/*
 * Runs one Modbus TCP server endpoint and keeps the register tables its clients read and write.
 * The monitor method reads the endpoint's configuration, starts a CommandDispatcher thread that
 * applies text commands from the transmit queue to the tables, then accepts clients and gives each
 * one a ModbusServerThread. Each client thread reads request frames, offers them to
 * userCode.ModbusEvent first, and otherwise answers them from the DeviceData for the frame's unit
 * id, publishing subscribed changes through SystemState. The threads share dataStore, the
 * connection counter and commandHeartbeat. monitor must run first, because it sets the server
 * name, queue and options the other threads use.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one configured I/O index. Its fields are written by monitor and then read by
 * the dispatcher and client threads.
 */
public class ModbusServer {

	/**
	 * Poll timeout of the dispatcher. commandExecutor returns true even for a null (timed-out)
	 * poll, so a live dispatcher refreshes commandHeartbeat about every 30 s. The monitor's 60 s
	 * limit therefore allows two missed polls.
	 */
	private static final int		COMMAND_DISPATCHER_HEARTBEAT = 30 * 1000;

	// one data table per unitid
	private Hashtable<Integer,DeviceData>		dataStore = new Hashtable<Integer,DeviceData>();
	
	public static final String[] WebObjects = null;

	/**
	 * Prefix for every SystemState name this server writes, for example "<serverName>.connection".
	 */
	private String					serverName;
	private InetSocketAddress 		serverAddr = null;
	/**
	 * Becomes true only once the listening socket is open. It decides whether "offline" is
	 * published when monitor exits.
	 */
	private boolean					initialized = false;
	/**
	 * Chooses, in ioWriteForced, between the SystemState forced-write calls and the plain ioWrite
	 * calls for changes made by clients.
	 */
	private boolean					forcedEvents = true;
	/**
	 * Chooses between the logging and non-logging SystemState write calls in ioWriteNoEvents and
	 * ioWriteForced.
	 */
	private boolean					eventsLog = false;
	private boolean					connectionsLog = false;
	/**
	 * Number of client threads now counted. It only changes inside connectionsCounterIncrement and
	 * connectionsCounterDecrement.
	 */
	private Integer					connectionsCounter = 0;
	/**
	 * Highest connection count a client thread accepts. The "maxconnections" option can override
	 * it.
	 */
	private int						ModbusServerThreads = 128;
	/**
	 * Queue of "<unitid>.<address>.<table>=<value>" command strings taken by the dispatcher.
	 */
	private ArrayBlockingQueue<String>	ioqtx;
	/**
	 * Written by the dispatcher thread after each poll and read by the monitor loop to detect a
	 * stalled dispatcher.
	 */
	private long					commandHeartbeat = 0;
	CommandDispatcher				commandDispatcher;

	//
	// Modbus Server thread
	//

	void monitor(int ioIndex, ioMonitor monitorState) {

		// serverSocket stays null if initialization fails. The close at the end relies on its
		// catch for that case.
		ServerSocket 	serverSocket = null;
		String			errorlabel = null;
		// Marks the index as not ready until the listening socket has been opened below.
		SystemState.ioServersInitializedSet(ioIndex,false);

		serverName = Configuration.ioServersName.elementAt(ioIndex);
		serverAddr = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		//
		// Any server options ?
		//
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		// Options are comma-separated "key" or "key=value" items, and unknown keys are ignored.
		// For example "eventslog, maxconnections=16" sets eventsLog to true and
		// ModbusServerThreads to 16.
		String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for ( int i = 0 ; i < options.length ; i++ ) {
			// Reset for each option, so a failure is never reported under the previous option's
			// key.
			errorlabel = null;
			try {
				// An item with no key (such as "=") can leave the array empty. That throws before
				// any key matches and gives the unlabelled error message.
				String[] keyvalue = options[i].split("=");
				String param = keyvalue[0].trim().toLowerCase();
				// A bare key means "true". Values are lowercased, and Boolean.parseBoolean treats
				// anything other than "true" as false without throwing.
				String value = (keyvalue.length==1 ? "true" : keyvalue[1].trim().toLowerCase());
				if ( param.equals("eventslog") ) {
					errorlabel = param;
					eventsLog = Boolean.parseBoolean(value);
				}
				else if ( param.equals("connectionslog") ) {
					errorlabel= param;
					connectionsLog = Boolean.parseBoolean(value);
				}
				else if ( param.equals("forcedevents") ) {
					errorlabel= param;
					forcedEvents = Boolean.parseBoolean(value);
				}
				else if ( param.equals("maxconnections") ) {
					errorlabel= param;
					// A non-numeric value throws NumberFormatException. The catch then logs
					// "maxconnections" and ModbusServerThreads keeps its previous value.
					ModbusServerThreads = Integer.valueOf(value);
				}
				
			} 
			catch ( Exception e ) {
				// errorlabel is null when the exception came before any known key was matched.
				if ( errorlabel == null )
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
				else
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + errorlabel + "ignored");
			}
		}
		
		//
		// initialize MODBUSTCPSERVER
		//
		try {
			// Start Command Dispatcher
			commandDispatcher = new CommandDispatcher();
			// Set before start() so the monitor's 60 s check cannot fire before the dispatcher's
			// first poll has had time to finish.
			commandHeartbeat = System.currentTimeMillis();
			commandDispatcher.start();
			
			// Start connection listener
			if ( serverAddr.getAddress().isLoopbackAddress() )
				serverSocket = new ServerSocket(serverAddr.getPort());
			else
				serverSocket = new ServerSocket(serverAddr.getPort(), 0, serverAddr.getAddress());
			// The accept timeout wakes the listener loop every 30 s, so it can refresh its
			// heartbeat and check quit and the dispatcher even when no client connects.
			serverSocket.setSoTimeout(30*1000);
			initialized = true;
			SystemState.ioServersInitializedSet(ioIndex,true);
			// Publishes "<serverName>.connection" = "online" only after the socket is open and the
			// index is marked initialized.
			ioWrite("connection","online");
		} 
		catch ( Exception e ) {
			raldabex.errorLog("ioMonitor - Initializzation error - " + e.getLocalizedMessage() + " [" + serverName + "]");
			// With quit set, the accept loop never runs. The startup hook and events below still
			// fire, and the socket close at the end is skipped through its catch.
			monitorState.quit = true;
		}
		try {
			// An exception from the user hook is only logged, so it does not stop the server.
			userCode.IOStartupEvent(ioIndex);
		} 
		catch(Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		// Index 0 fires plain "IOSTART" and any other index appends its number, so index 2 fires
		// "IOSTART2". The name-based event below fires in both cases.
		if ( ioIndex > 0 )
			events.eventsExec("IOSTART" + ioIndex,0,0,null);
		else
			events.eventsExec("IOSTART",0,0,null);
		events.eventsExec("IOSTART" + serverName,0,0,null);
		
		// Refreshed after every accept or accept timeout, so while this loop is healthy the
		// heartbeat is never older than about 30 s.
		monitorState.heartbeat = System.currentTimeMillis();
		while (!monitorState.quit) {
			try {
				//
				// accept connections
				//
				try {
					// Each accepted socket gets its own thread at once. The connection limit is
					// enforced inside that thread, not here.
					new ModbusServerThread(serverName,serverSocket.accept()).start();
				}
				catch(SocketTimeoutException se) {}
			}
			catch (Exception e) {							
				// Error 
				raldabex.errorLog("ioMonitor - Listener loop error - " + e.getLocalizedMessage() + " [" + serverName + "]" );
				// Any error other than an accept timeout ends the listener loop, and with it this
				// endpoint.
				break;
			}
			
			monitorState.heartbeat = System.currentTimeMillis();
			
			// check if commandDispatcher is alive
			if ( commandHeartbeat < (System.currentTimeMillis() - 60*1000) ) {
				// The dispatcher has not refreshed commandHeartbeat for over 60 s, which covers
				// two full poll periods.
				raldabex.errorLog("ioMonitor - commandDispatcher error [" + serverName + "] : timeout" );
				monitorState.quit = true;
			}
		}
		// serverSocket is null if initialization failed. The empty catch absorbs the resulting
		// exception.
		try {serverSocket.close();} catch (Exception e) {};
		SystemState.ioServersInitializedSet(ioIndex,false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		// "offline" is published only if "online" was published earlier.
		if ( initialized )
			ioWrite("connection","offline");
		return;
	}

	/**
	 * Thread that drains ioqtx and writes each command into the register tables. It runs until
	 * quit is set or poll throws.
	 */
	private class CommandDispatcher extends Thread {
		public boolean		quit = false;
		@Override
		public void run() {
			String 	cmd;
			try {
				raldabex.messageLog("commandDispatcher - started [" + serverName + "]");
				commandHeartbeat = System.currentTimeMillis();
				while ( !quit ) {
					// poll returns null after 30 s without a command. The null still goes to
					// commandExecutor, which returns true, so an idle queue keeps the heartbeat
					// fresh.
					cmd = ioqtx.poll(COMMAND_DISPATCHER_HEARTBEAT,TimeUnit.MILLISECONDS);
					if ( commandExecutor(cmd) )
						commandHeartbeat = System.currentTimeMillis();
				}
			} catch (Exception e) {
				// commandExecutor catches its own exceptions, so this handler is reached by poll
				// being interrupted. After that the heartbeat stops and the monitor shuts down
				// within 60 s.
				raldabex.errorLog("ioMonitor - commandDispatcher exception [" + serverName + "] : " + e.getLocalizedMessage());
			}
			raldabex.errorLog("commandDispatcher - quit [" + serverName + "]");
		}
		/**
		 * Parses "<unitid>.<address>.<table>=<typed value>", where the table is di, co, ir or hr.
		 * For example "1.10.hr=ushort:500" gives unitid 1, address 10 and table "hr", writes
		 * holdingregisters bytes 20 and 21, and publishes "<serverName>.1.10.hr" without events.
		 * Malformed input and out-of-range indexes throw and are swallowed.
		 */
		private boolean commandExecutor(String cmd) throws InterruptedException {
			try {
				if ( cmd != null ) {
					// equalidx > 0 requires a non-empty key before the '='. A missing or leading
					// '=' leaves the command unapplied.
					int equalidx = cmd.indexOf('=');
					if ( equalidx > 0 ) {
						// found "<command>=<value>"
						String command = cmd.substring(0,equalidx).toLowerCase(); // command
						String value = cmd.substring(equalidx+1).trim();
						
						//<unitid>.<address>.<table> = <value>
						int sep = command.indexOf('.');
						// Without two dots, sep or sep2 is -1 and the substring or parseInt calls
						// below throw. The catch swallows that, so the command is dropped.
						int sep2 = command.indexOf('.',sep+1);
						int unitid = Integer.parseInt(command.substring(0,sep));
						int address = Integer.parseInt(command.substring(sep+1,sep2));
						String table = command.substring(sep2+1);
						String valuelow = value.toLowerCase();
						
						// Creates the unit's tables if they do not exist, so commands can preset
						// values before any client has addressed that unit.
						DeviceData devdata = getDeviceData(unitid);
						
						if ( table.equals("di") ) {
							// The text after "bit:" may be a $variable. Only 1/on/true and
							// 0/off/false change the bit, and any other text leaves it unchanged.
							if ( valuelow.startsWith("bit:") ) { // Single bit
								String b = variable(valuelow.substring(4));
								if ( b.equals("1") || b.equals("on") || b.equals("true") ) {
									devdata.discreteInputs[address] = true;
									ioWriteNoEvents(unitid + "." + address + "." + "di", "1");
								}
								else if ( b.equals("0") || b.equals("off") || b.equals("false") ) {
									devdata.discreteInputs[address] = false;
									ioWriteNoEvents(unitid + "." + address + "." + "di", "0");
								}
							}
							else if ( valuelow.startsWith("bits:") ) { // Multiple bits
								// Each character after "bits:" sets the next address in turn.
								// Characters other than '0' and '1' skip a bit but still advance
								// the address, so "bits:1x0" at address 4 sets di[4], leaves di[5]
								// and clears di[6]. This text is not resolved through variable().
								for ( int i = 5 ; i < valuelow.length() ; i++ ) {
									switch(valuelow.charAt(i)) {
									case '1':
										devdata.discreteInputs[address] = true;
										ioWriteNoEvents(unitid + "." + address + "." + "di", "1");
										break;
									case '0':
										devdata.discreteInputs[address] = false;
										ioWriteNoEvents(unitid + "." + address + "." + "di", "0");
										break;
									}
									address++;
								}
								return true;
							}
						}
						else if ( table.equals("co") ) {
							if ( valuelow.startsWith("bit:") ) { // Single bit
								String b = variable(valuelow.substring(4));
								if ( b.equals("1") || b.equals("on") || b.equals("true") ) {
									devdata.coils[address] = true;
									ioWriteNoEvents(unitid + "." + address + "." + "co", "1");
								}
								else if ( b.equals("0") || b.equals("off") || b.equals("false") ) {
									devdata.coils[address] = false;
									ioWriteNoEvents(unitid + "." + address + "." + "co", "0");
								}
							}
							else if ( valuelow.startsWith("bits:") ) {
								for ( int i = 5 ; i < valuelow.length() ; i++ ) {
									switch(valuelow.charAt(i)) {
									case '1':
										devdata.coils[address] = true;
										ioWriteNoEvents(unitid + "." + address + "." + "co" , "1");
										break;
									case '0':
										devdata.coils[address] = false;
										ioWriteNoEvents(unitid + "." + address + "." + "co", "0");
										break;
									}
									address++;
								}
								return true;
							}
							else if ( valuelow.equals("subscribe") ) {
								// Adds the coil to the set that client writes (function codes 5
								// and 15) publish through ioWriteForced.
								devdata.coilsSubscriptions.add(address);
							}
							else if ( valuelow.startsWith("subscribe:") ) {
								// "subscribe:<n>" subscribes n consecutive coils from address. n
								// may come from a $variable, and a value that is not a number
								// throws and is swallowed.
								int n = Integer.parseInt(variable(valuelow.substring(10)));
								// more than one subscriptions
								for ( int i = 0 ; i < n ; i++ ) {
									devdata.coilsSubscriptions.add(address + i);
								}
								return true;
							}
							
						}
						else if ( table.equals("ir") ) {
							// Register N occupies bytes 2N and 2N+1. Each typed value copies its
							// encoded bytes starting at byte 2*address: 2 bytes for short types, 4
							// for int types and 8 for long types. The published text is decoded
							// from those stored bytes, not copied from the command.
							if ( valuelow.startsWith("ushort:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(7)),2);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", util.decodeInteger(b, false).toString());
								return true;
							}
							else if ( valuelow.startsWith("uint:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(5)),4);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", util.decodeInteger(b, false).toString());
								return true;
							}
							else if ( valuelow.startsWith("ulong:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(6)),8);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", util.decodeInteger(b, false).toString());
								return true;
							}
							else if ( valuelow.startsWith("short:") ) {
								// The signed variants share the byte layout of the unsigned ones.
								// They differ only in the signed flag passed to decodeInteger for
								// the published text.
								byte[] b = util.encodeInteger(variable(valuelow.substring(6)),2);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", util.decodeInteger(b, true).toString());
								return true;
							}
							else if ( valuelow.startsWith("int:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(4)),4);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", util.decodeInteger(b, true).toString());
								return true;
							}
							else if ( valuelow.startsWith("long:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(5)),8);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", util.decodeInteger(b, true).toString());
								return true;
							}
							else if ( valuelow.startsWith("float:") ) {
								// However many bytes encodeFloat returns are copied. Subscription
								// decoding later reads a float back as 4 bytes, which is two
								// registers.
								byte[] b = util.encodeFloat(variable(valuelow.substring(6)));
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", util.decodeFloat(b).toString());
								return true;
							}	
							else if ( valuelow.startsWith("hex:") ) {
								// Two hex digits make one byte, and an odd trailing digit is
								// dropped by the integer division. "hex:0a0b0c" writes 3 bytes
								// from 2*address, and the published value is the raw hex text.
								byte[] b = new byte[(valuelow.length()-4)/2];
								for ( int i = 0 ; i < b.length ; i++ ) {
									b[i] = (byte)Integer.parseInt(valuelow.substring(4+(i*2),4+((i+1)*2)),16);
								}
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "ir", valuelow.substring(4));
								return true;
							}
							else if ( valuelow.startsWith("bits:") && valuelow.length() == 21 ) { // 21=5+16, 16bit registers
								int mask = 0;
								int value1 = 0;
								// Reads the current register with byte 2*address as the high byte,
								// so the masked merge below keeps the unmasked bits.
								int oldvalue = ((devdata.inputregisters[2*address]&0xff) << 8) + (devdata.inputregisters[2*address+1]&0xff);
								String newvalue = variable(valuelow.substring(5));
								for ( int i = 0 ; i < 16 ; i++ ) {
									value1 = value1 << 1;
									mask = mask << 1;
									switch(newvalue.charAt(i)) {
									case '0':
										mask++;
										break;
									case '1':
										mask++;
										value1++;
										break;
									case 'x':
										break;
									}
								}
								oldvalue = oldvalue & ~mask;
								value1 = value1 & mask;
								byte[] b = util.encodeInteger(value1|oldvalue,2);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.inputregisters[2*address+i] = b[i];
								// Publishes 16 names "<unit>.<addr>.ir.<n>". n 1 to 8 are bits 0
								// to 7 of b[0], the first stored byte, and n 9 to 16 are bits 0 to
								// 7 of b[1].
								for ( int buff = 0 ; buff < 2 ; buff++ )
									for ( int idx = 0 ; idx < 8 ; idx++ )
										ioWriteNoEvents(unitid + "." + address + "." + "ir" + "." + ((buff*8)+idx+1), (b[buff]&(1<<idx))!=0?"1":"0");
								return true;
							}
						}
						else if ( table.equals("hr") ) {
							// Holding registers take the same encodings as the input-register
							// branch above. Unlike input registers, clients can also write these
							// bytes through function codes 6, 15, 16, 22 and 23.
							if ( valuelow.startsWith("ushort:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(7)),2);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", util.decodeInteger(b, false).toString());
								return true;
							}
							else if ( valuelow.startsWith("uint:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(5)),4);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", util.decodeInteger(b, false).toString());
								return true;
							}
							else if ( valuelow.startsWith("ulong:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(6)),8);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", util.decodeInteger(b, false).toString());
								return true;
							}
							else if ( valuelow.startsWith("short:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(6)),2);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", util.decodeInteger(b, true).toString());
								return true;
							}
							else if ( valuelow.startsWith("int:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(4)),4);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", util.decodeInteger(b, true).toString());
								return true;
							}
							else if ( valuelow.startsWith("long:") ) {
								byte[] b = util.encodeInteger(variable(valuelow.substring(5)),8);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", util.decodeInteger(b, true).toString());
								return true;
							}
							else if ( valuelow.startsWith("float:") ) {
								byte[] b = util.encodeFloat(variable(valuelow.substring(6)));
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", util.decodeFloat(b).toString());
								return true;
							}	
							else if ( valuelow.startsWith("hex:") ) {
								byte[] b = new byte[(valuelow.length()-4)/2];
								for ( int i = 0 ; i < b.length ; i++ ) {
									b[i] = (byte)Integer.parseInt(valuelow.substring(4+(i*2),4+((i+1)*2)),16);
								}
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								ioWriteNoEvents(unitid + "." + address + "." + "hr", valuelow.substring(4));
								return true;
							}
							else if ( valuelow.startsWith("bits:") && valuelow.length() == 21 ) { // 21=5+16, 16bit registers
								int mask = 0;
								int value1 = 0;
								int oldvalue = ((devdata.holdingregisters[2*address]&0xff) << 8) + (devdata.holdingregisters[2*address+1]&0xff);
								String newvalue = variable(valuelow.substring(5));
								for ( int i = 0 ; i < 16 ; i++ ) {
									value1 = value1 << 1;
									mask = mask << 1;
									switch(newvalue.charAt(i)) {
									case '0':
										mask++;
										break;
									case '1':
										mask++;
										value1++;
										break;
									case 'x':
										break;
									}
								}
								oldvalue = oldvalue & ~mask;
								value1 = value1 & mask;
								byte[] b = util.encodeInteger(value1|oldvalue,2);
								for ( int i = 0 ; i < b.length ; i++ )
									devdata.holdingregisters[2*address+i] = b[i];
								for ( int buff = 0 ; buff < 2 ; buff++ )
									for ( int idx = 0 ; idx < 8 ; idx++ )
										ioWriteNoEvents(unitid + "." + address + "." + "hr" + "." + ((buff*8)+idx+1), (b[buff]&(1<<idx))!=0?"1":"0");
								return true;
							}
							else if ( valuelow.startsWith("subscribe:") ) {
								//   raldabex->mbi.io1.1342.hr = subscribe:<type>:<count>
								//     <type> = ushort|short|uint|int|ulong|long|float|hex|bits
								String[] parts = valuelow.split("[:]");
								// "subscribe:<type>" subscribes one item, and
								// "subscribe:<type>:<count>" subscribes count items. An unknown
								// type registers nothing but still returns true.
								int n = parts.length==3 ? Integer.parseInt(parts[2]) : 1;
								// more than one subscriptions
								for ( int i = 0 ; i < n ; i++ ) {
									if ( parts[1].equals("ushort") )
										devdata.holdingregistersSubscriptions.put(address+i, new Subscription(address+i,Subscription.USHORT));
									else if ( parts[1].equals("uint") ) {
										// Multi-register types map each covered register to one
										// shared Subscription, whose address is the first
										// register. "subscribe:int:2" at 100 therefore maps 100
										// and 101 to an entry based at 100, and 102 and 103 to one
										// based at 102. A client write to any of those registers
										// republishes the whole value.
										Subscription s = new Subscription(address+(i*2),Subscription.UINT);
										devdata.holdingregistersSubscriptions.put(address+(i*2), s);
										devdata.holdingregistersSubscriptions.put(address+(i*2)+1, s);
									}
									else if ( parts[1].equals("ulong") ) {
										Subscription s = new Subscription(address+(i*4),Subscription.ULONG);
										devdata.holdingregistersSubscriptions.put(address+(i*4), s);
										devdata.holdingregistersSubscriptions.put(address+(i*4)+1, s);
										devdata.holdingregistersSubscriptions.put(address+(i*4)+2, s);
										devdata.holdingregistersSubscriptions.put(address+(i*4)+3, s);
									}
									else if ( parts[1].equals("short") )
										devdata.holdingregistersSubscriptions.put(address+i, new Subscription(address+i,Subscription.SHORT));
									else if ( parts[1].equals("int") ) {
										Subscription s = new Subscription(address+(i*2),Subscription.INT);
										devdata.holdingregistersSubscriptions.put(address+(i*2), s);
										devdata.holdingregistersSubscriptions.put(address+(i*2)+1, s);
									}
									else if ( parts[1].equals("long") ) {
										Subscription s = new Subscription(address+(i*4),Subscription.LONG);
										devdata.holdingregistersSubscriptions.put(address+(i*4), s);
										devdata.holdingregistersSubscriptions.put(address+(i*4)+1, s);
										devdata.holdingregistersSubscriptions.put(address+(i*4)+2, s);
										devdata.holdingregistersSubscriptions.put(address+(i*4)+3, s);
									}
									else if ( parts[1].equals("float") ) {
										Subscription s = new Subscription(address+(i*2),Subscription.FLOAT);
										devdata.holdingregistersSubscriptions.put(address+(i*2), s);
										devdata.holdingregistersSubscriptions.put(address+(i*2)+1, s);
									}
									else if ( parts[1].equals("hex") )
										devdata.holdingregistersSubscriptions.put(address+i, new Subscription(address+i,Subscription.HEX));
									else if ( parts[1].equals("bits") )
										devdata.holdingregistersSubscriptions.put(address+i, new Subscription(address+i,Subscription.BITS));
								}
								return true;
							}
						}
					}
				}
			}
			catch ( Exception e ) {
				// ignored
			}
			return true; // return true for any command (all commands have a valid heartbeat)
		}
		/**
		 * A value starting with "$" is looked up as a SystemState variable. A missing variable
		 * gives "", and a lookup exception gives back the raw text. Callers pass lowercased text,
		 * so variable names are looked up in lowercase.
		 */
		private String variable(String data)  {
			try {
				if ( !data.startsWith("$") )
					return data;
				String v = SystemState.varGet(data);
				return ( v == null ? "" : v);
			} 
			catch ( Exception e ) {
				return data;
			}
		}

	}
	
	/**
	 * Serves one client socket until the client closes, sends a malformed frame, or an error
	 * occurs. Each request frame is answered on the same socket.
	 */
	class ModbusServerThread extends Thread {

		private String serverName = null;
		private Socket socket = null;
		
		public ModbusServerThread(String serverName, Socket socket) {
			super("ModbusServerThread");
			this.serverName = serverName;
			this.socket = socket;
		}

		@Override
		public void run() {

			// MBAP header: transaction id in bytes 0 and 1, protocol id in 2 and 3, length in 4
			// and 5, unit id in 6. The array is reused for the reply, so the transaction, protocol
			// and unit id bytes echo the request.
			byte[] mbap = new byte[7];
			boolean quit = false;
			int connectionCounter = 0;
			
			// taskName
			Thread currentThread = Thread.currentThread();
			// The thread name becomes "ModbusServerThread-modbustcpserver", from the name given in
			// the constructor.
			currentThread.setName(currentThread.getName() + "-modbustcpserver");

			try {
				
				// The count is incremented before the limit check. A refused connection is
				// therefore counted too, until the finally block decrements it.
				connectionCounter = connectionsCounterIncrement();
				if ( connectionsLog )
					raldabex.messageLog("MODBUSTCPSERVER [" + serverName + "] - Connected (" + connectionCounter + "): " + socket.getInetAddress().getHostAddress());
				
				if ( connectionCounter > ModbusServerThreads ) {
					// refuse connection
					if ( Configuration.verboseLog )
						raldabex.messageLog("MODBUSTCPSERVER [" + serverName + "] - Too many connections. Connection refused: " + socket.getInetAddress().getHostAddress());
					// Returning here still runs the finally block, which decrements the counter
					// and closes the socket.
					return;
				}
				
				// A read timeout is caught inside the loop, so an idle client is not dropped and
				// the read is simply retried.
				socket.setSoTimeout(4*1000); // set 4 seconds timeout default is forever!
				// Sends each small reply at once instead of holding it back for coalescing.
				socket.setTcpNoDelay(true);
				socket.setReuseAddress(true);
				socket.setKeepAlive(true);
				BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
				BufferedOutputStream bout = new BufferedOutputStream(socket.getOutputStream());
				while ( !quit ) {
					try {
						
						int n;
						// readNBytes blocks until the buffer is full or the stream ends. Fewer
						// than 7 bytes means the client closed the connection.
						n = bin.readNBytes(mbap, 0, mbap.length);
						if ( n < mbap.length ) {
							quit = true;
							continue;
						}
						if ( n == mbap.length ) {
							// The length field counts the unit id plus the PDU. A
							// read-holding-registers request carries 6, which gives a 5-byte PDU
							// array.
							int lenght = ((mbap[4]&0xff) << 8) + (mbap[5]&0xff);
							if ( lenght < 2 ) {
								// PDU must hold at least the function code
								quit = true;
								continue;
							}
							byte[] pdu = new byte[lenght-1]; // lenght of PDU - unitid
							n = bin.readNBytes(pdu, 0, pdu.length);
							if ( n < pdu.length ) {
								quit = true;
								continue;
							}
							// Frames with a non-zero protocol id are skipped without a reply. A
							// PDU too short for the fields a function reads throws and ends the
							// connection through the outer catch.
							if ( n == pdu.length ) {

								// Log
								if ( Configuration.verboseLog )
									log(serverName,"READ",mbap,pdu);
								
								
								// check protocol Id
								if ( mbap[2] != 0 || mbap[3] != 0 ) {
									// unknown protocol! ignore
									continue;
								}
									
								// Unitid
								int unitid = (int)mbap[6]&0xff;

								// A non-null result from userCode.ModbusEvent is sent verbatim as
								// the response PDU and bypasses the built-in tables. A null result
								// or an exception falls through to the handling below.
								byte[] data = null;
								
								//
								// External Events
								//
								try {
									data = userCode.ModbusEvent(serverName, socket.getInetAddress(), unitid, pdu);
								}
								catch(Exception e) {
									data = null;
									raldabex.errorLog("ioMonitor - ModbusEvent() call exception: " + socket.getInetAddress().getHostAddress() + " " + e.getLocalizedMessage() + " [" + serverName + "]");
								}
								if ( data != null ) {
									// The high length byte is cleared and the low byte carries the
									// PDU size plus 1. The header is exact for PDUs of up to 254
									// bytes.
									mbap[4] = 0;
									mbap[5] = (byte)((data.length+1)&0xff); // PDU size + unitid
									bout.write(mbap);
									bout.write(data);
									bout.flush();
									if ( Configuration.verboseLog )
										log(serverName,"WRITE",mbap,data);
									continue;
								}
								
								// PDU function (an alias for pdu[0])
								byte function = pdu[0];
								
								// RCPDU (Response PDU)
								byte[] rpdu;
								
								// A unit id never seen before gets fresh tables here, so any unit
								// id from 0 to 255 is served.
								DeviceData devdata = getDeviceData(unitid); 
								
								switch(function) { 
									// Address and quantity are big-endian 16-bit fields. Coil
									// address+8i+k goes to bit k of data byte i, and the downward
									// loop of left shifts builds it. The quantity test keeps
									// unrequested bits at zero and stops reads past the range.
									case 1: { // Read Coils
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int quantity = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff); 
										// Rounds up to whole bytes: 10 coils need 2 bytes, 16 need
										// 2, and 0 needs 0.
										int bytecount = (quantity%8)!=0 ? (1+quantity/8) : quantity/8;
										if ( !inRange(address, quantity, devdata.coils.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										rpdu = new byte[2+bytecount];
										rpdu[0] = function;
										rpdu[1] = (byte)bytecount;
										for (int i=0 ; i<bytecount ; i++) {
											for (int i8=7 ; i8>=0 ; i8--) {
												rpdu[i+2] = (byte)(rpdu[i+2]<<1);
												if ( ((i*8)+i8) < quantity && devdata.coils[address+(i*8)+i8] ) 
													rpdu[i+2] = (byte)(rpdu[i+2]|1);
											}
										}
										break; 
									}
									// Same bit packing as function code 1, applied to the discrete
									// inputs.
									case 2 : { // Read Discrete Inputs
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int quantity = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff); 
										int bytecount = (quantity%8)!=0 ? (1+quantity/8) : quantity/8;
										if ( !inRange(address, quantity, devdata.discreteInputs.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										rpdu = new byte[2+bytecount];
										rpdu[0] = function;
										rpdu[1] = (byte)bytecount;
										for (int i=0 ; i<bytecount ; i++) {
											for (int i8=7 ; i8>=0 ; i8--) {
												rpdu[i+2] = (byte)(rpdu[i+2]<<1);
												if ( ((i*8)+i8) < quantity && devdata.discreteInputs[address+(i*8)+i8] ) 
													rpdu[i+2] = (byte)(rpdu[i+2]|1);
											}
										}
										break; 
									}
									// Register N starts at byte 2N, so address 5 with quantity 3
									// copies bytes 10 to 15. The byte-count field holds the low 8
									// bits of 2*quantity.
									case 3 : { // Read Holding Registers
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int quantity = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff);
										int bytecount = 2*quantity;
										if ( !inRange(address*2, bytecount, devdata.holdingregisters.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										rpdu = new byte[2+bytecount];
										rpdu[0] = function;
										rpdu[1] = (byte)bytecount;
										for ( int i = 0 ; i < bytecount ; i++ ) {
											rpdu[i+2] = devdata.holdingregisters[(address*2)+i];
										}
										break; 
									}
									// Same layout as function code 3, read from the input-register
									// bytes.
									case 4 : { // Read Input Registers
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int quantity = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff);
										int bytecount = 2*quantity;
										if ( !inRange(address*2, bytecount, devdata.inputregisters.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										rpdu = new byte[2+bytecount];
										rpdu[0] = function;
										rpdu[1] = (byte)bytecount;
										for ( int i = 0 ; i < bytecount ; i++ ) {
											rpdu[i+2] = devdata.inputregisters[(address*2)+i];
										}
										break; 
									}
									case 5: { // Write Single Coil
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										if ( !inRange(address, 1, devdata.coils.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										// Any non-zero high byte switches the coil on, so 0xFF00
										// means on and 0x0000 means off. The reply is rebuilt from
										// the stored state rather than echoed.
										devdata.coils[address] = pdu[3]!=0 ? true : false; // pdu[4]=0
										if ( devdata.coilsSubscriptions.contains(address) )
											ioWriteForced(unitid + "." + address + "." + "co", devdata.coils[address]?"1":"0");
										rpdu = new byte[5];
										rpdu[0] = function;
										rpdu[1] = pdu[1];
										rpdu[2] = pdu[2];
										rpdu[3] = devdata.coils[address] ? (byte)0xff : (byte)0x00;
										rpdu[4] = 0x00;
										break; 
									}
									// The two data bytes are stored as they arrive at byte
									// 2*address. The subscription is looked up by the written
									// register but decoded from s.address, so writing the second
									// register of an int republishes the whole int. The reply
									// echoes the request.
									case 6 : { // Write Single Register
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										if ( !inRange(address*2, 2, devdata.holdingregisters.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										for ( int i = 0 ; i < 2 ; i++ )
											devdata.holdingregisters[(address*2)+i] = pdu[i+3];
										if ( devdata.holdingregistersSubscriptions.containsKey(address) ) {
											Subscription s = devdata.holdingregistersSubscriptions.get(address);
											switch (s.type) {
											case Subscription.USHORT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+2), false).toString());
												break;
											case Subscription.UINT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+4), false).toString());
												break;
											case Subscription.ULONG:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+8), false).toString());
												break;
											case Subscription.SHORT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+2), true).toString());
												break;
											case Subscription.INT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+4), true).toString());
												break;
											case Subscription.LONG:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+8), true).toString());
												break;
											case Subscription.FLOAT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeFloat(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+4)).toString());
												break;
											case Subscription.HEX:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeHex(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+2)).toString());
												break;
											case Subscription.BITS:
												for ( int i = 0 ; i < 2 ; i++ )
													for ( int idx = 0 ; idx < 8 ; idx++ )
														ioWriteForced(unitid + "." + s.address + "." + "hr" + "." + ((i*8)+idx+1), (devdata.holdingregisters[s.address*2+i]&(1<<idx))!=0?"1":"0");
												break;
											}
										}
										// The reply echoes the request PDU object itself.
										rpdu = pdu;
										break; 
									}
									// Data byte i, bit k (lowest first) sets coil address+8i+k,
									// and the loop stops at quantity. The byte count in pdu[5] and
									// the PDU length must match, or the reply is exception 0x04.
									// Each subscribed coil is published on its own.
									case 15: { // Write Multiple Coils
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int quantity = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff);
										int bytecount = (quantity%8)!=0 ? (1+quantity/8) : quantity/8;
										if ( !inRange(address, quantity, devdata.coils.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										if ( bytecount == (pdu[5]&0xff) && pdu.length >= 6+bytecount ) {
											for ( int i = 0 ; i < bytecount ; i++ ) {
												for ( int i2 = 0 ; i2 < 8 ; i2++) {
													if ( (i*8+i2) >= quantity )
														break;
													// n, the read count, is reused here as the coil
													// index. The next frame read overwrites it.
													n = (i*8+i2)+address;
													devdata.coils[n] = ((pdu[i+6]&(1<<i2))!=0) ? true : false;
													if ( devdata.coilsSubscriptions.contains(n) )
														ioWriteForced(unitid + "." + n + "." + "co", devdata.coils[n]?"1":"0");
												}
											}
											rpdu = new byte[5];
											rpdu[0] = function;
											rpdu[1] = pdu[1];
											rpdu[2] = pdu[2];
											rpdu[3] = pdu[3];
											rpdu[4] = pdu[4];
										}
										else {
											rpdu = new byte[2];
											rpdu[0] = (byte)(0x80|pdu[0]);			// function and error
											rpdu[1] = (byte)0x04;					// 0x04=Server Device Failure
										}
										break; 
									}
									// Data starts at pdu[6]. After the write, uniques collapses
									// touched subscriptions by their base address. Writing
									// registers 100 to 103 under a long subscription at 100 gives
									// {100: LONG} and one publish, not four.
									case 16: { // Write Multiple Registers
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int quantity = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff);
										int bytecount = 2*quantity;
										if ( !inRange(address*2, bytecount, devdata.holdingregisters.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										if ( bytecount == (pdu[5]&0xff) && pdu.length >= 6+bytecount ) {
											for ( int i = 0 ; i < bytecount ; i++ )
												devdata.holdingregisters[(address*2)+i] = pdu[i+6];
											// Subscriptions
											Hashtable<Integer,Byte> uniques = new Hashtable<Integer,Byte>(); // No more than one notification for subscription type
											for ( int subAddr = address ; subAddr < address+quantity ; subAddr++ ) {
												if ( devdata.holdingregistersSubscriptions.containsKey(subAddr) ) {
													Subscription s = devdata.holdingregistersSubscriptions.get(subAddr);
													uniques.put(s.address, s.type);
												}
											}
											for ( Enumeration<Integer> e = uniques.keys() ; e.hasMoreElements() ; ) {
												// address is reassigned to each subscription base
												// here. The reply below takes its address from
												// pdu[1] and pdu[2], so it still echoes the request.
												address = e.nextElement();
												switch(uniques.get(address)) {
												case Subscription.USHORT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+2), false).toString());
													break;
												case Subscription.UINT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+4), false).toString());
													break;
												case Subscription.ULONG:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+8), false).toString());
													break;
												case Subscription.SHORT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+2), true).toString());
													break;
												case Subscription.INT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+4), true).toString());
													break;
												case Subscription.LONG:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+8), true).toString());
													break;
												case Subscription.FLOAT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeFloat(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+4)).toString());
													break;
												case Subscription.HEX:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeHex(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+2)).toString());
													break;
												case Subscription.BITS:
													for ( int i = 0 ; i < 2 ; i++ )
														for ( int idx = 0 ; idx < 8 ; idx++ )
															ioWriteForced(unitid + "." + address + "." + "hr" + "." + ((i*8)+idx+1), (devdata.holdingregisters[address*2+i]&(1<<idx))!=0?"1":"0");
													break;
												}
											}
											rpdu = new byte[5];
											rpdu[0] = function;
											rpdu[1] = pdu[1];
											rpdu[2] = pdu[2];
											rpdu[3] = pdu[3];
											rpdu[4] = pdu[4];
										}
										else {
											rpdu = new byte[2];
											rpdu[0] = (byte)(0x80|pdu[0]);			// function and error
											rpdu[1] = (byte)0x04;					// 0x04=Server Device Failure
										}
										break; 
									}
									// Computes (current AND andmask) OR (ormask AND NOT andmask),
									// since Java's & binds tighter than |. With current 0x0012,
									// and-mask 0x00F2 and or-mask 0x0025, the result is 0x0012 |
									// 0x0005 = 0x0017. The request needs 7 PDU bytes.
									case 22: { // Mask Write Register
										int address = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int andmask = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff);
										int ormask = ((pdu[5]&0xff)<<8) + (pdu[6]&0xff);
										if ( !inRange(address*2, 2, devdata.holdingregisters.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										int value;
										value = (((devdata.holdingregisters[address*2]&0xff)<<8) + (devdata.holdingregisters[(address*2)+1]&0xff)) & andmask | (ormask & ~andmask); 
										byte[] b = util.encodeInteger(value, 2);
										devdata.holdingregisters[address*2] = b[0];
										devdata.holdingregisters[(address*2)+1] = b[1];
										if ( devdata.holdingregistersSubscriptions.containsKey(address) ) {
											Subscription s = devdata.holdingregistersSubscriptions.get(address);
											switch (s.type) {
											case Subscription.USHORT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+2), false).toString());
												break;
											case Subscription.UINT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+4), false).toString());
												break;
											case Subscription.ULONG:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+8), false).toString());
												break;
											case Subscription.SHORT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+2), true).toString());
												break;
											case Subscription.INT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+4), true).toString());
												break;
											case Subscription.LONG:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+8), true).toString());
												break;
											case Subscription.FLOAT:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeFloat(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+4)).toString());
												break;
											case Subscription.HEX:
												ioWriteForced(unitid + "." + s.address + "." + "hr", util.decodeHex(Arrays.copyOfRange(devdata.holdingregisters, s.address*2, (s.address*2)+2)).toString());
												break;
											case Subscription.BITS:
												for ( int i = 0 ; i < 2 ; i++ )
													for ( int idx = 0 ; idx < 8 ; idx++ )
														ioWriteForced(unitid + "." + s.address + "." + "hr" + "." + ((i*8)+idx+1), (devdata.holdingregisters[s.address*2+i]&(1<<idx))!=0?"1":"0");
												break;
											}
										}
										rpdu = pdu;
										break; 
									}
									// Both ranges are checked before anything changes. The write
									// (count at pdu[9], data from pdu[10]) runs before the read,
									// so overlapping registers return the values just written.
									case 23: { // Read/Write Multiple Registers
										int rdaddress = ((pdu[1]&0xff)<<8) + (pdu[2]&0xff);
										int rdquantity = ((pdu[3]&0xff)<<8) + (pdu[4]&0xff);
										int rdbytecount = 2*rdquantity;
										int address = ((pdu[5]&0xff)<<8) + (pdu[6]&0xff);
										int quantity = ((pdu[7]&0xff)<<8) + (pdu[8]&0xff);
										int bytecount = 2*quantity; // may differ from rdbytecount
										if ( !inRange(rdaddress*2, rdbytecount, devdata.holdingregisters.length) || !inRange(address*2, bytecount, devdata.holdingregisters.length) ) {
											rpdu = illegalAddress(function);
											break;
										}
										if ( bytecount == (pdu[9]&0xff) && pdu.length >= 10+bytecount ) {
											for ( int i = 0 ; i < bytecount ; i++ )
												devdata.holdingregisters[(address*2)+i] = pdu[i+10];
											// Subscriptions
											Hashtable<Integer,Byte> uniques = new Hashtable<Integer,Byte>(); // No more than one notification for subscription type
											for ( int subAddr = address ; subAddr < address+quantity ; subAddr++ ) {
												if ( devdata.holdingregistersSubscriptions.containsKey(subAddr) ) {
													Subscription s = devdata.holdingregistersSubscriptions.get(subAddr);
													uniques.put(s.address, s.type);
												}
											}
											for ( Enumeration<Integer> e = uniques.keys() ; e.hasMoreElements() ; ) {
												address = e.nextElement();
												switch(uniques.get(address)) {
												case Subscription.USHORT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+2), false).toString());
													break;
												case Subscription.UINT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+4), false).toString());
													break;
												case Subscription.ULONG:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+8), false).toString());
													break;
												case Subscription.SHORT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+2), true).toString());
													break;
												case Subscription.INT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+4), true).toString());
													break;
												case Subscription.LONG:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeInteger(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+8), true).toString());
													break;
												case Subscription.FLOAT:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeFloat(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+4)).toString());
													break;
												case Subscription.HEX:
													ioWriteForced(unitid + "." + address + "." + "hr", util.decodeHex(Arrays.copyOfRange(devdata.holdingregisters, address*2, (address*2)+2)).toString());
													break;
												case Subscription.BITS:
													for ( int i = 0 ; i < 2 ; i++ )
														for ( int idx = 0 ; idx < 8 ; idx++ )
															ioWriteForced(unitid + "." + address + "." + "hr" + "." + ((i*8)+idx+1), (devdata.holdingregisters[address*2+i]&(1<<idx))!=0?"1":"0");
													break;
												}
											}
											// The read data comes from rdaddress. The write
											// address variable was reassigned during subscription
											// publishing and is not used here.
											rpdu = new byte[2+rdbytecount];
											rpdu[0] = function;
											rpdu[1] = (byte)rdbytecount;
											for ( int i = 0 ; i < rdbytecount ; i++ ) 
												rpdu[i+2] = devdata.holdingregisters[(rdaddress*2)+i];
										}
										else {
											rpdu = new byte[2];
											rpdu[0] = (byte)(0x80|pdu[0]);			// function and error
											rpdu[1] = (byte)0x04;					// 0x04=Server Device Failure
										}
										break; 
									}
									// Any other function code gets an exception reply and the
									// connection stays open.
									default :{
										rpdu = new byte[2];
										rpdu[0] = (byte)(0x80|pdu[0]);			// function and error
										rpdu[1] = (byte)0x04;					// 0x04=Server Device Failure
										break; 
									}
								}
								
								mbap[4] = 0;
								mbap[5] = (byte)((rpdu.length+1)&0xff); // PDU size + unitid
								bout.write(mbap);
								bout.write(rpdu);
								bout.flush();
								if ( Configuration.verboseLog )
									log(serverName,"WRITE",mbap,rpdu);
							
							}
						}
					
					}
					catch (SocketTimeoutException se) {}
				}
				// Reached only after quit is set by a short read or a bad length. Exceptions skip
				// this and rely on the socket close in finally.
				bout.close();
				bin.close();
			}
			catch (Exception e) {
				// Error or timeout
				if ( Configuration.verboseLog )
					raldabex.errorLog("ioMonitor - MODBUS Server thread error: " + socket.getInetAddress().getHostAddress() + " - " + e.getLocalizedMessage() + " [" + serverName + "]");
			}
			finally {
				// Runs for refused, closed and failed connections alike, so every increment is
				// matched by one decrement.
				if ( connectionsLog )
					raldabex.messageLog("MODBUSTCPSERVER [" + serverName + "] - Disconnected (" + connectionCounter + "): " + socket.getInetAddress().getHostAddress());
				connectionsCounterDecrement();
				try { socket.close(); } catch ( Exception e ) {} 
			}
			return;
		}
	}
		
	/**
	 * Locking on dataStore makes two threads that see a new unit id at the same moment share a
	 * single DeviceData instead of each creating its own.
	 */
	private DeviceData getDeviceData(int unitid) {
		try {
			synchronized(dataStore) {
				DeviceData devdata = dataStore.get(unitid);
				if ( devdata == null ) {
					devdata = new DeviceData();
					dataStore.put(unitid, devdata);
				}
				return devdata;
			}
		}
		catch ( Exception e ) {
			return null;
		}
	}
	
	/**
	 * True when [offset, offset+count) fits inside size. Offset 10 with count 6 fits size 16, but
	 * offset 11 does not, and count 0 always fits a valid offset. The inputs are at most 2*65535
	 * each, so the sum cannot overflow.
	 */
	private boolean inRange(int offset, int count, int size) {
		return offset >= 0 && count >= 0 && offset + count <= size;
	}

	/**
	 * Builds a two-byte Modbus exception response: the function code with its high bit set, then
	 * the exception code.
	 */
	private byte[] illegalAddress(byte function) {
		byte[] r = new byte[2];
		r[0] = (byte)(0x80|function);		// function and error
		r[1] = (byte)0x02;					// 0x02=Illegal Data Address
		return r;
	}

	private void ioWrite(String name,String value) {
		SystemState.ioWrite(serverName + "." + name,value);
	}

	/**
	 * Used for changes made by dispatcher commands, so values set internally do not raise events.
	 * eventsLog only chooses the logged or unlogged variant.
	 */
	private void ioWriteNoEvents(String name,String value) {
		if ( eventsLog )
		// no events
			SystemState.ioWriteNoEvents(serverName + "." + name,value);
		else
		// no events and no log
			SystemState.ioWriteNoEventsNoLog(serverName + "." + name,value);
	}

	/**
	 * Used for changes made by client writes. forcedEvents picks the forced SystemState calls or
	 * the plain ioWrite calls, and eventsLog picks logged or unlogged within each.
	 */
	private void ioWriteForced(String name,String value) {
		if ( forcedEvents ) {
			if ( eventsLog )
				SystemState.ioWriteForced(serverName + "." + name,value);
			else
				SystemState.ioWriteForcedNoLog(serverName + "." + name,value);
		}
		else {
			if ( eventsLog )
				SystemState.ioWrite(serverName + "." + name,value);
			else
				SystemState.ioWriteNoLog(serverName + "." + name,value);
		}
	}
	
	/**
	 * Writes one log line with the header and PDU as two-digit hex, each followed by a space and
	 * uppercased. Bytes 0x01 and 0xA0 appear as "01 A0 ".
	 */
	private void log(String serverName, String header, byte[] mbap, byte[] pdu) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("MODBUSTCPSERVER ");
		sb.append(header);
		sb.append(" [");
		sb.append(serverName);
		sb.append("] - ");
		
		String s;
		for ( int i = 0 ; i < mbap.length ; i++ ) {
			// Masking with 0xff turns negative bytes into 0 to 255, so 0xA0 prints "a0" and not a
			// sign-extended int.
			s = Integer.toHexString(mbap[i]&0xff);
			if ( s.length() == 1 )
				sb.append('0');
			sb.append(s);
			sb.append(' ');
		}
		for ( int i = 0 ; i < pdu.length ; i++ ) {
			s = Integer.toHexString(pdu[i]&0xff);
			if ( s.length() == 1 )
				sb.append('0');
			sb.append(s);
			sb.append(' ');
		}
		
		raldabex.messageLog(sb.toString().toUpperCase());
		
	}
	
	/**
	 * Returns the count including this connection, and the caller compares it with
	 * ModbusServerThreads. Locking on this pairs it with connectionsCounterDecrement.
	 */
	int connectionsCounterIncrement() {
		// lock on a stable object: connectionsCounter is replaced on every change
		synchronized(this) {
			connectionsCounter++;
			return connectionsCounter;
		}
	}
	
	void connectionsCounterDecrement() {
		synchronized(this) {
			connectionsCounter--;
		}
	}
	

}
