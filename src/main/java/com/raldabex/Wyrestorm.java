/*
 * Drives a matrix switch over a serial comm port, keeping track of which input each output shows.
 * `monitor` runs on the caller's thread. It applies the server options, fires startup events,
 * loads input names from the ini file and starts a `CommandDispatcher` thread. It then reads
 * newline-ended messages until `me.quit` is set or an exception is thrown. `processMessage`
 * updates `outputs`, io values and UI labels, and offers each accepted message to the one-slot
 * `ack` queue. The dispatcher takes commands from `ioqtx`, writes them to the port and waits on
 * `ack` for the reply. Each side keeps a heartbeat, and the reader loop ends if the dispatcher's
 * heartbeat falls more than 60 s behind its own.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Wyrestorm
{
	private static abstract class Logger
	{
		private static enum Mode { LOG, EVENT, VERBOSE, ERROR, SECURITY };
		/**
		 * LOG and ERROR are always written. EVENT is written when either events or verbose logging
		 * is on, and VERBOSE only when verbose logging is on. SECURITY puts the server name before
		 * the message instead of after it.
		 */
		static void log( Mode m, String msg, String serverName )
		{
			switch( m )
			{
				case LOG:
					raldabex.messageLog( msg + " [" + serverName + "]" );
					break;
				case EVENT:
					if( Configuration.eventsLog || Configuration.verboseLog )
						raldabex.messageLog(msg + " [" + serverName + "]" );
					break;
				case VERBOSE:
					if( Configuration.verboseLog )
						raldabex.messageLog(msg + " [" + serverName + "]" );
					break;
				case ERROR:
					raldabex.errorLog( msg + " [" + serverName + "]" );
					break;
				case SECURITY:
					raldabex.securityLog( serverName + " - " + msg );
					break;
			}
		}
	}

	//	WebObject List
	public final static String[] WebObjects = {"wyrestorm"};

	//	Ini file data
	private static final String INI_FILE = "wyrestorm.ini";

	//	ioServer data
	private String serverName;
	/**
	 * Command queue picked from the configuration by `ioIndex`; the dispatcher polls it with a 20
	 * s timeout.
	 */
	private ArrayBlockingQueue<String> ioqtx;
	private String commPort;
	private int ioIndex;				//	Index nelle liste io*
	private boolean guiSupport = true;	//	Comando di visualizzare la GUI
	private boolean genEvents = false;	//	Genera eventi IOWRITE
	/**
	 * Must be final before `outputs` is allocated in `monitor`, because it sets the array size and
	 * every output range check.
	 */
	private int outputsNum = 4;			//	Numero di outputs
	/**
	 * Stays false until every output has reported a non-zero input, then becomes true once and
	 * never returns to false.
	 */
	private boolean online = false;
	/**
	 * Input routed to each output, stored at output number minus one; 0 means that output has not
	 * reported yet.
	 */
	int[] outputs;

	//	Other stuff
	private ArrayBlockingQueue<String> ack = new ArrayBlockingQueue<String>(1);
	/**
	 * Maps an input number to the display name read from the ini file; when a number has no entry,
	 * the bare number is shown.
	 */
	private HashMap<Integer, String> inputs = new HashMap<Integer, String>();

	void monitor( int ioIndex, ioMonitor me )
	{
		this.ioIndex = ioIndex;
		// Reported as uninitialized until `processMessage` has seen a value for every output.
		SystemState.ioServersInitializedSet(ioIndex, false);

		//	Get server settings bindings with brutal use of the house-of-raldabex indexes!
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		commPort = Configuration.ioServersComm.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

		raldabex.messageLog( "ioMonitor - started [" + serverName + "]" );

		//	Parse and set option for ioServer
		String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// For example, "gui=false,outputs=8" clears `guiSupport` and sets 8 outputs. A bare
		// "startupevents" counts as true, because a pair without '=' gets the value "true".
		for( int i = 0 ; i < options.length ; i++ )
		{
			String[] pair = options[i].split("=");
			if( pair.length < 1 ) continue;
			String param = pair[0].trim().toLowerCase();
			String value = pair.length == 1 ? "true" : pair[1].trim().toLowerCase();

			if( param.equalsIgnoreCase( "gui" ))
			{
				if( value.equalsIgnoreCase( "true" )) guiSupport = true;
				else
				if( value.equalsIgnoreCase( "false" )) guiSupport = false;
				else
				{
					raldabex.errorLog( "ioMonitor - ioServersOption format error [" + serverName + "]" + " - gui ignored" );
				}
			}
			else
			if( param.equalsIgnoreCase( "startupevents" ))
			{
				if( value.equalsIgnoreCase( "true" )) genEvents = true;
				else
				if( value.equalsIgnoreCase( "false" )) genEvents = false;
				else
				{
					raldabex.errorLog( "ioMonitor - ioServersOption format error [" + serverName + "]" + " - startupevents ignored" );
				}
			}
			else
			if( param.equalsIgnoreCase( "outputs" ))
			{
				try
				{
					// An unparsable number leaves the earlier value in place, 4 by default.
					this.outputsNum = Integer.parseInt(value);
				}
				catch( Exception e )
				{
					raldabex.errorLog( "ioMonitor - ioServersOption format error [" + serverName + "]" + " - outputs ignored" );
				}
			}
		}

		//	IOSTART events execution
		try { userCode.IOStartupEvent( ioIndex ); } catch( Exception e ){ raldabex.errorLog( "ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e ); }
		// Index 0 fires plain "IOSTART"; other indexes append the number, so index 2 fires
		// "IOSTART2".
		if( ioIndex > 0 ) events.eventsExec( "IOSTART" + ioIndex, 0, 0, null ); else events.eventsExec( "IOSTART", 0, 0, null );
		events.eventsExec( "IOSTART" + serverName, 0, 0, null );
		if( guiSupport ) PluginsWrapper.register( serverName, 40, this );

		// Every slot starts at 0, which marks the output as not yet reported.
		this.outputs = new int[this.outputsNum];
		// Set before the dispatcher starts, so the 60 s comparison begins from now. The loop
		// refreshes it only when `processMessage` returns true.
		me.heartbeat = System.currentTimeMillis();

		this.loadIniFile();

		//	Start commandDispatcher
		CommandDispatcher commandDispatcher = new CommandDispatcher( me );

		//	Read and process incoming messages
		try
		{
			while( !me.quit )
			{
				// Example: reader heartbeat 100000 and dispatcher heartbeat 39000 gives 39000 <
				// 40000, so the loop ends.
				if( commandDispatcher.heartbeat < me.heartbeat - 60000 ) throw new Exception( "no command dispatcher heartbeat" );

				//	Read one byte
				byte[] buf = util.readCommBytes( commPort, 1);
				// A null read pauses 5 s before trying again; a read of the wrong length retries
				// at once.
				if( buf == null || buf.length != 1)
				{
					if( buf == null )
						Thread.sleep( 5000 );

					continue;
				}

				//	General message reading
				//	typical message: s0234

				//	Create a single message
				StringBuilder msg = new StringBuilder();
				// The first byte is already in `buf`. Collection stops at '\n', which is not kept,
				// or at a failed read; `trim` then drops any trailing '\r'.
				do
				{
					msg.append((char)(buf[0] & 0xff));
					buf = util.readCommBytes( commPort, 1);
				}
				while( (buf != null) && (buf.length == 1) && (buf[0] != '\n') );

				//	Process the readed message
				if( processMessage(msg.toString().trim()))	//	Update heartbeat
					me.heartbeat = System.currentTimeMillis();
			}
		}
		catch( Exception e )
		{
			// Heartbeat loss, read errors and protocol exceptions from `processMessage` all end
			// the loop here.
			Logger.log( Logger.Mode.ERROR, "ioMonitor - Exception - " + e.getLocalizedMessage(), this.serverName );
		}

		//	Stop the command dispatcher
		commandDispatcher.interrupt();

		// On exit the server is marked uninitialized and offline, the connection label is shown,
		// and labels 1 to `outputsNum` are reset to "--".
		SystemState.ioServersInitializedSet( ioIndex, false );
		raldabex.errorLog( "ioMonitor - quit [" + serverName + "]" );
		ioWrite( true, "connection", "offline" );
		uiSet( "connection.label", "visible", "true" );
		for( int i = 1 ; i <= this.outputsNum ; i++ )
			uiSet( (i) + ".label", "value", "--" );
	}

	/**
	 * Reads lines of the form "<serverName>.in.<n>=<name>"; for example "sw1.in.3=Camera" maps
	 * input 3 to "Camera". A missing file returns quietly, a bad line is logged and skipped, and a
	 * later duplicate number overwrites the earlier one.
	 */
	private void loadIniFile()
	{
		BufferedReader br = null;

		try
		{
			Logger.log( Logger.Mode.EVENT, "ioMonitor - loading '" + INI_FILE + "'", this.serverName );
			File iniFile = new File( INI_FILE );

			try { br = new BufferedReader( new FileReader( iniFile )); }
			catch( FileNotFoundException e )
			{
				Logger.log( Logger.Mode.EVENT, "ioMonitor - file '" + INI_FILE + "' not found", this.serverName );
				return;
			}

			String line;
			int lineNo = 1;
			while(( line = br.readLine() ) != null )
			{
				try
				{
					line = line.trim();
					if( line.startsWith( this.serverName + ".in." ))
					{
						String[] idName = line.split("=");
						// `lineNo` counts every line, matching or not, so logged numbers match the
						// file.
						int inputIndex = Integer.parseInt( idName[0].trim().replace( this.serverName + ".in.", "" ));
						String inputName = idName[1].trim();
						this.inputs.put( inputIndex, inputName );
					}
				}
				catch( Exception e )
				{
					Logger.log(Logger.Mode.ERROR, "ioMonitor - error in '" + INI_FILE + "', line " + lineNo + ": " + e.getMessage(), serverName);
				}
				lineNo++;
			}
		}
		catch( Exception e )
		{
			Logger.log( Logger.Mode.ERROR, "ioMonitor - error loading '" + INI_FILE + "'", this.serverName );
		}
		finally
		{
			try { br.close(); } catch( Exception e ) { }
		}
	}

	//	Process the message and update global variables
	private boolean processMessage( String msg ) throws Exception
	{
		// Returns true only for an accepted "s" message once all outputs are known. It returns
		// false while any output is still 0 and for unknown messages, so the reader's heartbeat
		// advances only on useful traffic.
		if( msg.startsWith( "s" ))
		{
			//	Verifica il numero di caratteri del messaggio
			//	Un singolo messaggio è identificabile dalla presenza di una singola cifra che rappresenta l'uscita
			//	(per adesso gli switch non hanno più di 9 uscite) dopo gli ingressi.
			//
			//	Per esempio:	char 0 = s
			//					char 1 = uscita "1"
			//					char 2 = input
			if( msg.length() != 3 )
			{
				//	Rimuovo la lettera iniziale
				msg = msg.replace( "s", "" );

				// Full status: after the 's' is removed, digit i is the input for output i+1. For
				// example "s2134" sets outputs 1 to 4 to inputs 2, 1, 3 and 4, and one digit more
				// than `outputsNum` throws.
				for( int i = 0 ; i < msg.length() ; i++ )
				{
					int input = Integer.parseInt( msg.charAt( i ) + "" );
					if( i >= this.outputsNum )
						throw new Exception( "output number out of range: " + i );
					else
					{
						// Only changed outputs are written and relabelled, so a repeated status
						// produces no events.
						if( this.outputs[i] != input )
						{
							this.outputs[i] = input;
							String outStr = Integer.toString( i + 1 );
							String inStr = Integer.toString( input );
							// Until the server goes online this fires events only if the
							// "startupevents" option set `genEvents`.
							ioWrite( genEvents, outStr, inStr );

							//	Use the name that in wyrestorm.ini is assigned to this input
							String inName = this.inputs.get( input );
							if( inName != null )
								uiSet( outStr + ".label", "value", inName );
							else uiSet( outStr + ".label", "value", inStr );
						}
					}
				}
			}
			else
			{
				//	Elabora il singolo messaggio
				int output = Integer.parseInt( msg.charAt( 1 ) + "" );
				// For example "s23" routes input 3 to output 2, stored at `outputs[1]`.
				int input = Integer.parseInt( msg.charAt( 2 ) + "" );

				if(( output < 1 ) || ( output > this.outputsNum ))
					throw new Exception( "output number out of range: " + output );

				if( this.outputs[output - 1] != input )
				{
					this.outputs[output - 1] = input;
					String outStr = Integer.toString( output );
					String inStr = Integer.toString( input );
					ioWrite( genEvents, outStr, inStr );

					//	Use the name that in wyrestorm.ini is assigned to this input
					String inName = this.inputs.get( input );
					if( inName != null )
						uiSet( outStr + ".label", "value", inName );
					else uiSet( outStr + ".label", "value", inStr );
				}
			}

			//	Notify the commands dispatcher
			this.ack.offer( msg );

			//	Check for varius status
			if( !this.online )
			{
				//	If any outputs are at 0 isn't initialized yet
				for( int outputValue : this.outputs )
				{
					//	If is initializing do not trigger events
					if( outputValue == 0 )
						return false;
				}

				// Reached once no output is 0. From here on `genEvents` is true, so later changes
				// always fire events. The ack was already offered above, so a waiting command is
				// released even during startup.
				this.online = true;
				SystemState.ioServersInitializedSet( this.ioIndex, true );

				//	ioServer initialized
				this.ioWrite( true, "connection", "online" );
				this.uiSet( "connection.label", "visible", "false" );
				this.genEvents = true;
				return true;
			}

			return true;
		}
		else
		{
			//	Messaggio non conforme al protocollo!!
			Logger.log( Logger.Mode.ERROR, "ioMonitor - unknown message: " + msg, this.serverName );
		}

		// Unknown messages are not offered to `ack`, so they cannot satisfy a pending command.
		return false;
	}

	/**
	 * Starts itself from the constructor. Its heartbeat is refreshed after each successful command
	 * or keepalive write, and the reader thread checks it.
	 */
	private class CommandDispatcher extends Thread
	{
		private long heartbeat = System.currentTimeMillis();
		private ioMonitor me;

		public CommandDispatcher( ioMonitor me )
		{
			this.me = me;
			this.start();
		}

		public void run()
		{
			try
			{
				raldabex.messageLog( "commandDispatcher - started [" + serverName + "]" );
				this.heartbeat = System.currentTimeMillis();

				// The same string `commandExecutor` sends whenever the queue stays empty for 20 s.
				this.write( "bc \r\n" );

				while( !me.quit )
				{
					// `poll` returns null after 20 s with nothing queued, which leads to the
					// keepalive write.
					if( commandExecutor(ioqtx.poll( 20, TimeUnit.SECONDS)))
						this.heartbeat = System.currentTimeMillis();
				}
			}
			catch( InterruptedException e )
			{
				//	End of thread
			}
			catch( Exception e )
			{
				Logger.log( Logger.Mode.ERROR, "commandDispatcher - " + e.getLocalizedMessage(), serverName );
			}

			raldabex.errorLog( "commandDispatcher - quit [" + serverName + "]" );
		}

		/**
		 * Takes commands of the form "<output>=<input|next|prev>" and sends both numbers
		 * zero-based. For example "2=3" writes "cir 12", "2=next" writes "cir 19" and "2=prev"
		 * writes "cir 18". Any parse, range, write or acknowledge error returns false.
		 */
		private boolean commandExecutor( String cmd )
		{
			//	On timeout, send "bc" to the device
			if( cmd == null )
			{
				try { this.write( "bc \r\n"); return true; } catch( IOException e ) { return false; }
			}

			Logger.log( Logger.Mode.EVENT, "commandExecutor - processing command: " + cmd, serverName );

			try
			{
				//	Split function name from function value
				int equalsIndex = cmd.indexOf( '=' );
				// Without '=', `indexOf` gives -1, `substring` throws, and the command is logged
				// and rejected.
				String func = cmd.substring( 0, equalsIndex );
				String val = cmd.substring( equalsIndex + 1 );

				//	Parse output
				int output = Integer.parseInt( func );
				if(( output < 1 ) || ( output > outputsNum ))
					throw new Exception( "output number out of range" );

				// Clearing first means the poll below can only see a message that arrives after
				// this write.
				ack.clear();

				if( val.equals( "next" ))
					this.write( "cir " + (output-1) + "9\r\n" );	//	input = Next
				else
				if( val.equals( "prev" ))
					this.write( "cir " + (output-1) + "8\r\n" );	//	input = Previous
				else
				{
					//	Parse the input number, sent zero-based
					int input = Integer.parseInt( val );
					this.write( "cir " + (output-1) + (input-1) + "\r\n" );
				}

				//	Wait for acknowledge
				if( ack.poll( 200, TimeUnit.MILLISECONDS) == null )
					throw new Exception( "not acknowledged" );
			}
			catch( Exception e )
			{
				Logger.log( Logger.Mode.ERROR, "commandExecutor - error processing command " + cmd + ": " + e.getMessage(), serverName );
				return false;
			}

			return true;
		}

		private void write( String cmd ) throws IOException
		{
			// `getBytes` uses the platform default charset; a short write is reported as an
			// `IOException`.
			byte[] data = cmd.getBytes();

			if( util.writeCommBytes( commPort, data ) != data.length )
				throw new IOException( "write comm error" );
		}
	}

	/**
	 * Splits at the last dot, so id "a.b.c" sets "<serverName>.a.b" to "c". Returns null on error,
	 * such as an id with no dot, and "" otherwise, including when the GUI is disabled.
	 */
	public String keypad( String id )
	{
		if( this.guiSupport )
		{
			//	Split the id into name and value at the last dot

			Logger.log( Logger.Mode.VERBOSE, "keypad - processing command: " + id, this.serverName );

			try
			{
				int valueIndex = id.lastIndexOf( '.' );
				String name = id.substring( 0, valueIndex );
				String value = id.substring( valueIndex + 1 );
				SystemState.ioSet( this.serverName + "." + name, value );
			}
			catch( Exception e )
			{
				Logger.log( Logger.Mode.ERROR, "keypad - error processing command '" + id + "': " + e.getLocalizedMessage(), this.serverName );
				return null;
			}
		}

		return "";
	}

	/**
	 * Prefixes the server name; `event` decides whether the write fires events.
	 */
	private void ioWrite( boolean event, String name, String value )
	{
		name = serverName + "." + name;
		if( event ) SystemState.ioWrite( name, value );
		else SystemState.ioWriteNoEvents( name, value );
	}

	/**
	 * Does nothing when the GUI option is off.
	 */
	private void uiSet( String name, String attr, String value )
	{
		if( this.guiSupport )
			SystemState.uiSet( this.serverName + "." + name, attr, value );
	}
}
