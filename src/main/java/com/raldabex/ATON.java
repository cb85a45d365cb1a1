/*
 * Drives a device on a serial port through a line-based text protocol and keeps its zone and
 * module state mirrored into SystemState and, optionally, a UI. monitor reads per-server options,
 * fires startup events, then calls init and a first polling pass. It then loops, taking name=value
 * commands from a transmit queue and re-polling every pollinterval seconds until the ioMonitor's
 * quit flag is set. Every exchange goes through write, which frames a command and reads reply
 * lines until one with the expected prefix arrives. Polled values pass through Zone and Module
 * setters, which publish only changes through ioWrite; commands go through processCommand and
 * commandExecutor.
 */
package com.raldabex;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * All fields are set up in monitor and then read by polling and the command path, which monitor
 * calls one after another on its own thread.
 */
public class ATON {

 	public final static String[] WebObjects = {"aton"};

 	/**
 	 * Per-server command queue taken from Configuration at ioIndex; the main loop drains it
 	 * between polls.
 	 */
 	private ArrayBlockingQueue<String> ioqtx;
 	private String serverName,commPort;
 	
 	/**
 	 * genEvents decides whether published changes raise events; the startupevents option can
 	 * silence them during the first poll, after which monitor forces it true.
 	 */
 	private boolean guiSupport=true,genEvents=true;

 	/**
 	 * Seconds the main loop waits for a queued command before polling again; the pollinterval
 	 * option can override it with any value of 1 or more.
 	 */
 	private int pollinterval=3;
 	/**
 	 * Each module owns six zones, so zones are numbered 1..num_of_modules*6; sysPower starts at -1
 	 * so the first poll always publishes power.
 	 */
 	private int num_of_modules=1, sysPower=-1;
 		
 	private Zone[] zones;
 	
 	private Module[] modules;

 	/**
 	 * Selects the branch of commandExecutor: GLOBAL for command names without a dot, ZONE for a
 	 * "z<n>." prefix, MODULE for "m<n>.".
 	 */
 	private enum Cmd {
 		GLOBAL,ZONE,MODULE
 	}
 	
	 /**
	  * Appends the server name in brackets to every mode except SECURITY, which puts it in front;
	  * EVENT messages appear when either eventsLog or verboseLog is on, VERBOSE ones only with
	  * verboseLog.
	  */
	 private static abstract class Logger {
			private enum Mode {
				LOG,EVENT,VERBOSE,ERROR,SECURITY
			}
		 static void log(final Mode m,final String msg,final String serverName) {
				switch(m) {
				case LOG:
					raldabex.messageLog(msg+" ["+serverName+"]");
					break;
				case EVENT:
					if (!Configuration.eventsLog && !Configuration.verboseLog)
						break;
					raldabex.messageLog(msg+" ["+serverName+"]");
					break;
				case VERBOSE:
					if (Configuration.verboseLog)
						raldabex.messageLog(msg+" ["+serverName+"]");
					break;
				case ERROR:
					raldabex.errorLog(msg+" ["+serverName+"]");
					break;
				case SECURITY:
					raldabex.securityLog(serverName+" - "+msg);
				}
			}					
 	}
	/**
	 * Runs for the whole life of this IO server and returns only when quit is set or the loop
	 * throws; the server is marked uninitialized at entry and again on exit.
	 */
	void monitor(final int ioIndex,final ioMonitor me) {
		
		SystemState.ioServersInitializedSet(ioIndex,false);

//		get settings from configuration
		serverName=Configuration.ioServersName.elementAt(ioIndex);
		commPort=Configuration.ioServersComm.elementAt(ioIndex);
		ioqtx=Configuration.ioQueueTx.elementAt(ioIndex);
		
		raldabex.messageLog("ioMonitor - started ["+serverName+"]");
				
		{
			// Options are comma-separated key=value items with keys and values lowercased; a key
			// with no "=" counts as "true", so "gui" alone enables GUI support. An item that is
			// only "=" splits to an empty array and is skipped, and unknown keys are ignored
			// without a log line.
			final String[] sa=Configuration.ioServersOptions.elementAt(ioIndex).split(",");
			for(int i=0;i<sa.length;i++) {
				final String[] sb=sa[i].split("=");
				if (sb.length<1)
					continue;
				final String param=sb[0].trim().toLowerCase(),value=(sb.length==1?"true":sb[1].trim().toLowerCase());
				if (param.equalsIgnoreCase("gui")) {
					if (value.equalsIgnoreCase("true"))
						guiSupport=true;
					else if (value.equalsIgnoreCase("false"))
						guiSupport=false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - gui ignored");
				} else if (param.equalsIgnoreCase("startupevents")) {
					if (value.equalsIgnoreCase("true"))
						genEvents=true;
					else if (value.equalsIgnoreCase("false"))
						genEvents=false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - startupevents ignored");
				} else if (param.equalsIgnoreCase("pollinterval")) {
					// Values below 1 throw into the same catch as parse failures, so
					// "pollinterval=0" and "pollinterval=abc" are both logged and the default of 3
					// stays.
					try {
						final int itvl=Integer.parseInt(value);
						if (itvl<1)
							throw new Exception();
						pollinterval=itvl;
					} catch(Exception e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - pollinterval ignored");
					}
				} else if (param.equalsIgnoreCase("modules")) {
					try {
						final int m=Integer.parseInt(value);
						if (m<1)
							throw new Exception();
						num_of_modules=m;
					} catch(Exception e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - modules ignored");
					}
				}
			}
		}
			
		try {
			// A failing user startup hook is only logged; startup continues with the IOSTART
			// events.
			userCode.IOStartupEvent(ioIndex);
		} catch(Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
		}
		
		// Server index 0 fires plain "IOSTART" and any other index appends its number; a second
		// event keyed on the server name fires in both cases.
		if (ioIndex>0)
			events.eventsExec("IOSTART"+ioIndex,0,0,null);
		else
			events.eventsExec("IOSTART",0,0,null);

		events.eventsExec("IOSTART"+serverName,0,0,null);
		
		if (guiSupport)
			PluginsWrapper.register(serverName,36,this);

		// The first polling pass publishes every value because all cached Zone and Module fields
		// start at sentinels; genEvents is then forced true so later changes always raise events.
		// Any exception from init sets quit, which skips the loop below.
		try {
			me.heartbeat=System.currentTimeMillis();
			init();
			polling();
			genEvents=true;
			SystemState.ioServersInitializedSet(ioIndex,true);
			ioWrite(true,"connection","online");
		} catch(final Exception e) {
			Logger.log(Logger.Mode.ERROR,"ioMonitor - Initializzation error - "+e.getLocalizedMessage(),serverName);
	    	me.quit=true;
		}
		
		me.heartbeat=System.currentTimeMillis();
		
		String cmd=null;
		
		try {
			while(!me.quit) {
				// Blocks up to pollinterval seconds for one command, then drains the rest without
				// waiting, so a burst of commands is sent before the next poll.
				if ((cmd=ioqtx.poll(pollinterval,TimeUnit.SECONDS))!=null) {
					do {
						processCommand(cmd);
					} while((cmd=ioqtx.poll())!=null);
				}
				// The heartbeat advances only after a poll that got through without an
				// IOException, so a silent device leaves it unchanged.
				if (polling())
					me.heartbeat=System.currentTimeMillis();
			}
				
		} catch(final Exception e) {
			Logger.log(Logger.Mode.ERROR,"ioMonitor - Exception - "+e.getLocalizedMessage(),serverName);
		}	

		// Reached whether the loop ended by quit or by an exception; the offline state is
		// published with events.
		SystemState.ioServersInitializedSet(ioIndex,false);
		raldabex.errorLog("ioMonitor - quit ["+serverName+"]");
		ioWrite(true,"connection","offline");
	}

	/**
	 * Queries each module's version and each zone's power before building the objects; the replies
	 * are not kept, but any IOException reaches monitor and stops startup. With modules=2 this
	 * creates modules 1..2 and zones 1..12.
	 */
	private void init() throws Exception {
					
		// initial read on the comm port
		util.readComm(commPort,0);
		
		// get versions
		for(int i=1;i<=num_of_modules;i++)
			write("VER,"+i+",?","VER");
		
		// get powers
		for(int i=1;i<=(num_of_modules*6);i++)
			write("PWR,"+i+",?","PWR,"+i);
				
		modules=new Module[num_of_modules];
		for(int i=0;i<modules.length;i++) {
			modules[i]=new Module(i+1);
		}
		
		zones=new Zone[num_of_modules*6];
		for(int i=0;i<zones.length;i++) {
			zones[i]=new Zone(i+1);
		}
		
		Logger.log(Logger.Mode.EVENT,"ioMonitor - Connection established",serverName);
	}
	
	/**
	 * Frame is six fixed header bytes, the command's characters cast to bytes (only the low 8 bits
	 * of each char are sent), then a carriage return; "VOL,3,?" gives a 14-byte frame. Reply lines
	 * are read one byte at a time up to a carriage return, lines without the expected prefix are
	 * discarded and reading continues, and a NACK line or failed read throws IOException.
	 */
	private String write(final String cmd,final String respType) throws IOException  {
		final byte[] data=new byte[cmd.length()+7];
		data[0]=(byte)38;
		data[1]=(byte)65;
		data[2]=(byte)72;
		data[3]=(byte)54;
		data[4]=(byte)54;
		data[5]=(byte)44;
		for(int i=0;i<cmd.length();i++)
			data[i+6]=(byte)cmd.charAt(i);
		data[data.length-1]=(byte)'\r';
		if (util.writeCommBytes(commPort,data)!=data.length)
			throw new IOException("write comm error");
		while(true) {
			final Vector<Byte> resp=new Vector<Byte>();
			while(true) {
				byte[] b=util.readCommBytes(commPort,1);
				if (b==null || b.length!=1) 
					throw new IOException("read comm error");
				resp.add(b[0]);
				if (b[0]==13) 
					break;
			}
			final StringBuilder sb=new StringBuilder();
			for(int i=0;i<resp.size();i++)
				sb.append((char)(byte)resp.get(i));
			final String ret=sb.toString();
			if (ret.trim().equals("*AH66,NACK"))
				throw new IOException("NACK received");			
			// The trimmed reply drops the trailing carriage return, so callers' endsWith checks
			// see the last field.
			if (ret.startsWith("*AH66,"+respType))
				return ret.trim();
		}
	}

	/**
	 * GUI entry point: the id splits at its last dot into name and value, e.g. "z1.volume.up" sets
	 * "<server>.z1.volume" to "up". Returns "" on success or when GUI support is off, and null
	 * when the id has no dot or SystemState.ioSet throws.
	 */
	public String keypad(final String id) {
    	if (!guiSupport)
    		return "";

		Logger.log(Logger.Mode.VERBOSE,"keypad - processing command: "+id,serverName);
		
		try {
			final int val_idx=id.lastIndexOf('.');
			final String name=id.substring(0,val_idx);
			final String value=id.substring(val_idx+1);
			
			SystemState.ioSet(serverName+"."+name,value);
		} catch(Exception e) {
			Logger.log(Logger.Mode.ERROR,"keypad - error processing command '"+id+"': "+e.getLocalizedMessage(),serverName);
			return null;
		}

		return "";
	}

	/**
	 * One pass makes 1 system query, 11 per zone and 13 per module, so one module costs 80 round
	 * trips. The first IOException ends the pass with false and leaves later values unread; other
	 * exceptions, such as a reply with too few fields, propagate to the caller.
	 */
	private boolean polling() {
		
		try {
			String resp;

			// get sys power
			resp=write("SYSOFF,?","SYSOFF");
			// A SYSOFF reply ending in "0" means power 0 and anything else means 1; ioWrite runs
			// only when sysPower changes.
			if (resp.endsWith("0")) {
				if (sysPower!=0)  {
					sysPower=0;
					ioWrite(genEvents,"power","0");
				}
			} else {
				if (sysPower!=1) {
					sysPower=1;
					ioWrite(genEvents,"power","1");
				}
			}

			// get zones status
			for(final Zone z:zones) {
				
				resp=write("PWR,"+z.idx+",?","PWR,"+z.idx);
				z.setPowerOn(resp.endsWith("1"));
								
				resp=write("BAS,"+z.idx+",?","BAS,"+z.idx);
				// A reply ending ",0" stores "0"; otherwise fields 3 and 4 are joined, e.g.
				// "*AH66,BAS,1,+,5" gives "+5".
				if (resp.endsWith(",0"))
					z.setBassLvl("0");
				else {
					final String[] prms=resp.split(",");
					z.setBassLvl(prms[3]+prms[4]);
				}

				resp=write("TRE,"+z.idx+",?","TRE,"+z.idx); 
				if (resp.endsWith(",0"))
					z.setTrebleLvl("0");
				else {
					final String[] prms=resp.split(",");
					z.setTrebleLvl(prms[3]+prms[4]);
				}

				resp=write("DND,"+z.idx+",?","DND,"+z.idx);
				z.setDND(resp.endsWith("1"));

				resp=write("LUD,"+z.idx+",?","LUD,"+z.idx);
				z.setLoudness(resp.endsWith("1"));

				resp=write("VOL,"+z.idx+",?","VOL,"+z.idx);
				// Volume is stored raw; Zone.setVolume adds the "%" sign.
				z.setVolume(resp.split(",")[3]);

				// Mute is read after volume, so unmuting restores the volume just polled.
				resp=write("MUT,"+z.idx+",?","MUT,"+z.idx);
				z.setMute(resp.endsWith("1"));

				resp=write("FIXVAR,"+z.idx+",?","FIXVAR,"+z.idx);
				z.setPreAmpOutFixed(resp.endsWith("1"));
								
				resp=write("AUD,"+z.idx+",?","AUD,"+z.idx);
				z.setSource(resp.split(",")[3].toLowerCase());
								
				resp=write("STMO,"+z.idx+",?","STMO,"+z.idx);
				z.setMono(resp.endsWith("1"));
								
				resp=write("WHM,"+z.idx+",?","WHM,"+z.idx);
				z.setWHM(resp.endsWith("1"));
			}
			
			// get modules status
			for(final Module m:modules) {
				
				resp=write("STI,"+m.idx+",?","STI,"+m.idx);
				m.setSTI(resp.split(",")[3].trim());
				
				resp=write("ASD,"+m.idx+",?","ASD,"+m.idx);
				m.setASI(resp.split(",")[3].trim());
				
				resp=write("R"+m.idx+",BAND,?","R"+m.idx+",BAND");
				m.setTunerBand(resp.split(",")[3].trim().toLowerCase());

				resp=write("R"+m.idx+",GROUP,?","R"+m.idx+",GROUP");
				m.setTunerGroup(resp.split(",")[3].trim().toLowerCase());

				resp=write("R"+m.idx+",MDF,S,?","R"+m.idx+",MDF,S");
				// An MDF reply without a fifth field stores an empty string instead of failing the
				// pass.
				try {
					m.setTunerMdfCL(resp.split(",")[4].trim().toLowerCase());
				} catch(final ArrayIndexOutOfBoundsException e) {
					m.setTunerMdfCL("");
				}

				resp=write("R"+m.idx+",MDF,G,?","R"+m.idx+",MDF,G");
				try {
					m.setTunerMdfGenre(resp.split(",")[4].trim().toLowerCase());
				} catch(final ArrayIndexOutOfBoundsException e) {
					m.setTunerMdfGenre("");
				}

				resp=write("R"+m.idx+",MDF,R,?","R"+m.idx+",MDF,R");
				try {
					m.setTunerMdfText(resp.split(",")[4].trim().toLowerCase());
				} catch(final ArrayIndexOutOfBoundsException e) {
					m.setTunerMdfText("");
				}

				resp=write("R"+m.idx+",MDF,L,?","R"+m.idx+",MDF,L");
				try {
					m.setTunerMdfName(resp.split(",")[4].trim().toLowerCase());
				} catch(final ArrayIndexOutOfBoundsException e) {
					m.setTunerMdfName("");
				}

				resp=write("R"+m.idx+",MODE,?","R"+m.idx+",MODE");
				m.setTunerMode(resp.split(",")[3].trim().toLowerCase());
				
				resp=write("R"+m.idx+",PRESET,?","R"+m.idx+",PRESET");
				m.setTunerPreset(resp.split(",")[3].trim());
				
				resp=write("R"+m.idx+",SIGNAL,?","R"+m.idx+",SIGNAL");
				m.setTunerSignal(resp.split(",")[3].trim());
								
				resp=write("R"+m.idx+",STEREO,?","R"+m.idx+",STEREO");
				// Tuner mono is 1 when the STEREO reply ends in "OFF".
				m.setTunerMono(resp.endsWith("OFF"));
								
				resp=write("R"+m.idx+",TUNE,?","R"+m.idx+",TUNE");
				m.setTunerTune(resp.split(",")[3].trim());
				
			}
			
		} catch(final IOException e) {
			Logger.log(Logger.Mode.ERROR,"polling - IOException: "+e.getLocalizedMessage(),serverName);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The whole command is lowercased first, so commandExecutor compares only lowercase words and
	 * re-uppercases values it sends verbatim. For "z3.volume=50%" this gives ZONE, 3, "volume",
	 * "50%"; "m1.tuner.band=fm" splits at the first dot into "m1" and "tuner.band". A missing "=",
	 * a bad index or a failing write is caught and logged here.
	 */
	private void processCommand(String cmd) {
		
		Logger.log(Logger.Mode.VERBOSE,"commandExecutor - processing command: "+cmd,serverName);

		cmd=cmd.toLowerCase();
		try {
			final String[] ev_val=cmd.split("=");
			final String ev=ev_val[0];
			final String val=ev_val[1];
			
			final int dot=ev.indexOf('.');
			if (dot==-1) {
				commandExecutor(Cmd.GLOBAL,0,ev,val);
				return;
			}
			final String prefix=ev.substring(0,dot);
			final String func=ev.substring(dot+1);
			// A prefix that starts with neither "z" nor "m" does nothing and logs nothing.
			if (prefix.startsWith("z")) {
				final int z=Integer.parseInt(prefix.substring(1)); 
				commandExecutor(Cmd.ZONE,z,func,val);
				return;
			} else if (prefix.startsWith("m")) {
				final int m=Integer.parseInt(prefix.substring(1)); 
				commandExecutor(Cmd.MODULE,m,func,val);
			}
			
		} catch(Exception e) {
			Logger.log(Logger.Mode.ERROR,"commandExecutor - error processing command '"+cmd+"': "+e.getLocalizedMessage(),serverName);
		}

		return;
	}
	
	/**
	 * Each write waits for an ACK line and throws on NACK, as does any unknown name or value.
	 * Apart from tuner digits, cached state is not updated here; changes appear on the next poll.
	 */
	private void commandExecutor(final Cmd type,final int idx,final String func,final String val) throws Exception {

		if (type==Cmd.GLOBAL) {
			// The only global command is power=0; any other name or value is rejected.
			if (func.equals("power") && val.equals("0"))
				write("SYSOFF","ACK");
			else
				throw new Exception("invalid command");
		} else if (type==Cmd.ZONE) {
			// "flip" is sent as 2 here and for the other on/off settings below.
			if (func.equals("power")) {
				if (val.equals("0")) {
					write("PWR,"+idx+",0","ACK");
				} else if (val.equals("1")) {
					write("PWR,"+idx+",1","ACK");
				} else if (val.equals("flip")) {
					write("PWR,"+idx+",2","ACK");
				} else
					throw new Exception("invalid value");
			} else if (func.equals("bass")) {
				if (val.equals("up")) {
					write("BAS,"+idx+",+","ACK");
				} else if (val.equals("down")) {
					write("BAS,"+idx+",-","ACK");
				} else {
					// A leading "+" is stripped before parsing, so "+3" sends "BAS,1,+,3", "-2"
					// sends "BAS,1,-,2" and "0" sends "BAS,1,0".
					final int lvl=Integer.parseInt(val.replace("+","")); 
					if (lvl==0)
						write("BAS,"+idx+",0","ACK");
					else if (lvl>0)
						write("BAS,"+idx+",+,"+lvl,"ACK");
					else
						write("BAS,"+idx+",-,"+(-lvl),"ACK");
				}
			} else if (func.equals("treble")) {
				if (val.equals("up")) {
					write("TRE,"+idx+",+","ACK");
				} else if (val.equals("down")) {
					write("TRE,"+idx+",-","ACK");
				} else {
					final int lvl=Integer.parseInt(val.replace("+","")); 
					if (lvl==0)
						write("TRE,"+idx+",0","ACK");
					else if (lvl>0)
						write("TRE,"+idx+",+,"+lvl,"ACK");
					else
						write("TRE,"+idx+",-,"+(-lvl),"ACK");
				}
			} else if (func.equals("dnd")) {
				if (val.equals("1")) {
					write("DND,"+idx+",1","ACK");
				} else if (val.equals("0")) {
					write("DND,"+idx+",0","ACK");
				} else if (val.equals("flip")) {
					write("DND,"+idx+",2","ACK");
				} else
					throw new Exception("invalid value");
			} else if (func.equals("loud")) {
				if (val.equals("1")) {
					write("LUD,"+idx+",1","ACK");
				} else if (val.equals("0")) {
					write("LUD,"+idx+",0","ACK");
				} else if (val.equals("flip")) {
					write("LUD,"+idx+",2","ACK");
				} else
					throw new Exception("invalid value");
			} else if (func.equals("mute")) {
				if (val.equals("1")) {
					write("MUT,"+idx+",1","ACK");
				} else if (val.equals("0")) {
					write("MUT,"+idx+",0","ACK");
				} else if (val.equals("flip")) {
					write("MUT,"+idx+",2","ACK");
				} else
					throw new Exception("invalid value");
			} else if (func.equals("preamp")) {
				if (val.equals("fix")) {
					write("FIXVAR,"+idx+",1","ACK");
				} else if (val.equals("var")) {
					write("FIXVAR,"+idx+",0","ACK");
				} else if (val.equals("flip")) {
					write("FIXVAR,"+idx+",2","ACK");
				} else
					throw new Exception("invalid value");
			} else if (func.equals("source")) {
				write("AUD,"+idx+","+val.toUpperCase(),"ACK");
			} else if (func.equals("mono")) {
				if (val.equals("1")) {
					write("STMO,"+idx+",1","ACK");
				} else if (val.equals("0")) {
					write("STMO,"+idx+",0","ACK");
				} else if (val.equals("flip")) {
					write("STMO,"+idx+",2","ACK");
				} else
					throw new Exception("invalid value");
			} else if (func.equals("volume")) {
				if (val.equals("up")) {
					write("VOL,"+idx+",+","ACK");
				} else if (val.equals("down")) {
					write("VOL,"+idx+",-","ACK");
				} else {
					// "off" and "on" become mute commands and return before the numeric parse
					// below.
					if (val.equals("off")) {
						commandExecutor(type,idx,"mute","1");
						return;
					}
					if (val.equals("on")) {
						commandExecutor(type,idx,"mute","0");
						return;
					}
					// A "%" sign is stripped, so "40%" sends "VOL,<zone>,40"; the level is not
					// range-checked.
					final int lvl=Integer.parseInt(val.replace("%","")); 
					write("VOL,"+idx+","+lvl,"ACK");
				}
			} else if (func.equals("whm")) {
				if (val.equals("1")) {
					write("WHM,"+idx+",1","ACK");
				} else if (val.equals("0")) {
					write("WHM,"+idx+",0","ACK");
				} else if (val.equals("flip")) {
					write("WHM,"+idx+",2","ACK");
				} else
					throw new Exception("invalid value");
			} else if (func.equals("key")) {
				// The value must be four characters that parse to a non-negative number and is
				// sent as given, so leading zeros in "0012" are kept.
				if (val.length()!=4)
					throw new Exception("invalid value");
				final int v=Integer.parseInt(val); 
				if (v<0)
					throw new Exception("invalid value");
				write("KEY,"+idx+","+val,"ACK");
			} else
				throw new Exception("invalid command");
		} else if (type==Cmd.MODULE) {
			// Tuner functions match on their suffix; a "tuner." name with no matching suffix does
			// nothing and throws nothing.
			if (func.startsWith("tuner.")) {
				if (func.endsWith("band")) {
					if (val.equals("am")) {
						write("R"+idx+",BAND,AM","ACK");
					} else if (val.equals("fm")) {
						write("R"+idx+",BAND,FM","ACK");
					} else
						throw new Exception("invalid value");
				} else if (func.endsWith("digit")) {
					if (val.equals("canc")) {
						write("R"+idx+",CANCEL","ACK");
					} else if (val.equals("ok")) {
						write("R"+idx+",ENTER","ACK");
					} else {
						final int d=Integer.parseInt(val); 
						if (d<0 || d>9)
							throw new Exception("invalid value");
						write("R"+idx+",DIGIT,"+d,"ACK");
					}
					// The tune is re-read right after each digit and pushed so the UI follows the
					// entry; modules[idx-1] needs idx within 1..num_of_modules.
					final String resp=write("R"+idx+",TUNE,?","R"+idx+",TUNE");
					modules[idx-1].setTunerTune(resp.split(",")[3].trim());
				} else if (func.endsWith("mode")) {
					if (val.equals("preset")) {
						write("R"+idx+",MODE,PRESET","ACK");
					} else if (val.equals("direct")) {
						write("R"+idx+",MODE,DIRECT","ACK");
					} else
						throw new Exception("invalid value");
				} else if (func.endsWith("group")) {
					if (val.equals("a") || val.equals("b") || val.equals("c") || val.equals("d"))
						write("R"+idx+",GROUP,"+val.toUpperCase(),"ACK");
					else
						throw new Exception("invalid value");
				} else if (func.endsWith("preset")) {
					if (val.equals("up")) {
						write("R"+idx+",PRESET,UP","ACK");
					} else if (val.equals("down")) {
						write("R"+idx+",PRESET,DOWN","ACK");
					} else if (val.equals("save")) {
						write("R"+idx+",PRESET,SAVE","ACK");
					} else if (val.equals("del")) {
						write("R"+idx+",PRESET,DELETE","ACK");
					} else {
						final int p=Integer.parseInt(val); 
						// Numeric presets must be 1..99; words up, down, save and del are handled
						// above.
						if (p<1 || p>99)
							throw new Exception("invalid value");
						write("R"+idx+",PRESET,"+p,"ACK");
					}
				} else if (func.endsWith("tune")) {
					if (val.equals("up")) {
						write("R"+idx+",TUNE,UP","ACK");
					} else if (val.equals("down")) {
						write("R"+idx+",TUNE,DOWN","ACK");
					} else {
						final int t=Integer.parseInt(val); 
						if (t<0)
							throw new Exception("invalid value");
						write("R"+idx+",TUNE,"+t,"ACK");
					}
				} else if (func.endsWith("scan")) {
					if (val.equals("up")) {
						write("R"+idx+",SCAN,UP","ACK");
					} else if (val.equals("down")) {
						write("R"+idx+",SCAN,DOWN","ACK");
					} else
						throw new Exception("invalid value");
				} else if (func.endsWith("seek")) {
					if (val.equals("up")) {
						write("R"+idx+",SEEK,UP","ACK");
					} else if (val.equals("down")) {
						write("R"+idx+",SEEK,DOWN","ACK");
					} else
						throw new Exception("invalid value");
				}
			} else if (func.equals("mono")) {
				if (val.equals("1")) {
					write("R"+idx+",STEREO,OFF","ACK");
				} else if (val.equals("0")) {
					write("R"+idx+",STEREO,ON","ACK");
				} else if (val.equals("flip")) {
					write("R"+idx+",STEREO,TOGGLE","ACK");
				} else
					throw new Exception("invalid value");
			} else
				throw new Exception("invalid command");
		}
		
	}
	
	/**
	 * Publishes "<server>.<name>" with or without events, then mirrors the same value to the UI.
	 */
	private void ioWrite(final boolean event,final String name,final String value) { 		
		if (event)
			SystemState.ioWrite(serverName+"."+name,value);
		else
			SystemState.ioWriteNoEvents(serverName+"."+name,value);
		uiSet(name,value);
	}
	
	/**
	 * Widgets are chosen by the name's suffix and the branches are tested in order: connection,
	 * volume, the text fields, tune, then on/off labels. "m1.tuner.mono" ends with "mono" and
	 * takes the label branch; names matching no branch, such as "z1.preamp" or "m1.asi1", change
	 * nothing in the UI.
	 */
	private void uiSet(final String name,final String value) {
		
    	if (!guiSupport)
    		return;

		if (name.equals("connection")) {
			if (value.equals("online"))	
				userBase.uiSet(serverName+"."+name+".label","visible","false");
			else
				userBase.uiSet(serverName+"."+name+".label","visible","true");
		} else if (name.endsWith("volume")) {
			userBase.uiSet(serverName+"."+name,"value",value);
			userBase.uiSet(serverName+"."+name,"value",value);
		} else if (name.endsWith("bass") ||
				name.endsWith("treble") ||
				name.endsWith("band") ||
				name.endsWith("group") ||
				name.endsWith("mdf.cl") ||
				name.endsWith("mdf.gen") ||
				name.endsWith("mdf.text") ||
				name.endsWith("mdf.name") ||
				name.endsWith("mode") ||
				name.endsWith("preset") ||
				name.endsWith("signal") ||
				name.endsWith("source")) {
			userBase.uiSet(serverName+"."+name,"value",value.toUpperCase());
		} else if (name.endsWith("tune")) {
			userBase.uiSet(serverName+"."+name,"value",value);
		} else if (name.endsWith("power") ||
				name.endsWith("dnd") ||
				name.endsWith("loud") ||
				name.endsWith("mute") ||
				name.endsWith("mono") ||
				name.endsWith("whm")) {
			// Shows one of two labels; values other than "1" and "0" change neither.
			if (value.equals("1")) {
				user.uiSet(serverName+"."+name+".label.1","visible","true");
				user.uiSet(serverName+"."+name+".label.0","visible","false");
			} else if (value.equals("0")) {
				user.uiSet(serverName+"."+name+".label.1","visible","false");
				user.uiSet(serverName+"."+name+".label.0","visible","true");
			}
		}
	}
	
	/**
	 * Caches the last published tuner and input values of module idx (counted from 1) and
	 * publishes only changes under "m<idx>.", e.g. "m2.tuner.band".
	 */
	private class Module {
		private final int idx;
		private final String prefix;
		public Module(final int idx) {
			this.idx=idx;
			prefix="m"+idx+".";
		}
		
		private String stInputs="";
		private String asInputs="";

		private String tuner_band="";
		private String tuner_group="";
		/**
		 * MDF fields start at "%" rather than "" so the first poll publishes even an empty MDF
		 * value.
		 */
		private String tuner_mdf_cl="%";
		private String tuner_mdf_gen="%";
		private String tuner_mdf_text="%";
		private String tuner_mdf_name="%";
		private String tuner_mode="";
		private String tuner_preset="";
		private String tuner_signal="";
		/**
		 * -1 means not yet known, so the first poll publishes either value.
		 */
		private int tuner_mono=-1;
		private String tuner_tune="";
		
		public void setTunerTune(final String tune) {
			if (!tuner_tune.equals(tune)) {
				tuner_tune=tune;
				ioWrite(genEvents,prefix+"tuner.tune",tune);
			}
		}
		
		public void setTunerMono(final boolean on) {
			if (on) {
				if (tuner_mono!=1) {
					tuner_mono=1;
					ioWrite(genEvents,prefix+"tuner.mono","1");
				}
			} else {
				if (tuner_mono!=0) {
					tuner_mono=0;
					ioWrite(genEvents,prefix+"tuner.mono","0");
				}
			}
		}
		
		public void setTunerSignal(final String val) {
			if (!tuner_signal.equals(val)) {
				tuner_signal=val;
				ioWrite(genEvents,prefix+"tuner.signal",val);
			}
		}
		
		public void setTunerPreset(final String pr) {
			if (!tuner_preset.equals(pr)) {
				tuner_preset=pr;
				ioWrite(genEvents,prefix+"tuner.preset",pr);
			}
		}
		
		public void setTunerMode(final String mode) {
			if (!tuner_mode.equals(mode)) {
				tuner_mode=mode;
				ioWrite(genEvents,prefix+"tuner.mode",mode);
			}
		}
		
		public void setTunerMdfName(final String name) {
			if (!tuner_mdf_name.equals(name)) {
				tuner_mdf_name=name;
				ioWrite(genEvents,prefix+"tuner.mdf.name",name);
			}
		}
		
		public void setTunerMdfText(final String txt) {
			if (!tuner_mdf_text.equals(txt)) {
				tuner_mdf_text=txt;
				ioWrite(genEvents,prefix+"tuner.mdf.text",txt);
			}
		}
		
		public void setTunerMdfGenre(final String gen) {
			if (!tuner_mdf_gen.equals(gen)) {
				tuner_mdf_gen=gen;
				ioWrite(genEvents,prefix+"tuner.mdf.gen",gen);
			}
		}

		public void setTunerMdfCL(final String mdcl) {
			if (!tuner_mdf_cl.equals(mdcl)) {
				tuner_mdf_cl=mdcl;
				ioWrite(genEvents,prefix+"tuner.mdf.cl",mdcl);
			}
		}

		public void setTunerGroup(final String gr) {
			if (!tuner_group.equals(gr)) {
				tuner_group=gr;
				ioWrite(genEvents,prefix+"tuner.group",gr);
			}
		}

		public void setTunerBand(final String band) {
			if (!tuner_band.equals(band)) {
				tuner_band=band;
				ioWrite(genEvents,prefix+"tuner.band",band);
			}
		}

		/**
		 * Each character becomes its own input, so "0110" publishes asi1=0, asi2=1, asi3=1 and
		 * asi4=0; every character is republished when any of them changes.
		 */
		public void setASI(final String asis) {
			if (!asInputs.equals(asis)) {
				asInputs=asis;
				for(int i=0;i<asis.length();i++)
					ioWrite(genEvents,prefix+"asi"+(i+1),""+asis.charAt(i));
			}
		}

		public void setSTI(final String stis) {
			if (!stInputs.equals(stis)) {
				stInputs=stis;
				for(int i=0;i<stis.length();i++)
					ioWrite(genEvents,prefix+"sti"+(i+1),""+stis.charAt(i));
			}
		}
	}
	
	/**
	 * Caches the last published values of zone idx (counted from 1) under "z<idx>."; int flags
	 * start at -1 so the first poll publishes them.
	 */
	private class Zone {
		private final int idx;
		private final String prefix;
		public Zone(final int idx) {
			this.idx=idx;
			prefix="z"+idx+".";
		}

		private int power=-1;
		private String bassLvl="";
		private String trebleLvl="";
		private int dnd=-1;
		private int loud=-1;
		private int mute=-1;
		private int preamp=-1;
		private String source="";
		private int mono=-1;
		private String volume="";
		private int whm=-1;

		public void setWHM(final boolean on) {
			if (on) {
				if (whm!=1) {
					whm=1;
					ioWrite(genEvents,prefix+"whm","1");
				}
			} else {
				if (whm!=0) {
					whm=0;
					ioWrite(genEvents,prefix+"whm","0");
				}
			}
		}
		
		/**
		 * The raw level is cached and published with "%", so "45" is shown as "45%", the same form
		 * commandExecutor accepts back.
		 */
		public void setVolume(final String vol) {
			if (!volume.equals(vol)) {
				volume=vol;
				ioWrite(genEvents,prefix+"volume",vol+"%");
			}
		}
		
		public void setSource(final String src) {
			if (!source.equals(src)) {
				source=src;
				ioWrite(genEvents,prefix+"source",src);
			}
		}

		/**
		 * Publishes "fix" or "var", the same words commandExecutor accepts for preamp commands.
		 */
		public void setPreAmpOutFixed(final boolean fixed) {
			if (fixed) {
				if (preamp!=1) {
					preamp=1;
					ioWrite(genEvents,prefix+"preamp","fix");
				}
			} else {
				if (preamp!=0) {
					preamp=0;
					ioWrite(genEvents,prefix+"preamp","var");
				}
			}
		}
		
		/**
		 * Muting also publishes volume "off", and unmuting republishes the cached level with "%",
		 * so the volume value reflects mute state.
		 */
		public void setMute(final boolean on) {
			if (on) {
				if (mute!=1) {
					mute=1;
					ioWrite(genEvents,prefix+"mute","1");
					ioWrite(genEvents,prefix+"volume","off");
				}
			} else {
				if (mute!=0) {
					mute=0;
					ioWrite(genEvents,prefix+"mute","0");
					ioWrite(genEvents,prefix+"volume",volume+"%");
				}
			}
		}
		
		public void setMono(final boolean on) {
			if (on) {
				if (mono!=1) {
					mono=1;
					ioWrite(genEvents,prefix+"mono","1");
				}
			} else {
				if (mono!=0) {
					mono=0;
					ioWrite(genEvents,prefix+"mono","0");
				}
			}
		}

		public void setLoudness(final boolean on) {
			if (on) {
				if (loud!=1) {
					loud=1;
					ioWrite(genEvents,prefix+"loud","1");
				}
			} else {
				if (loud!=0) {
					loud=0;
					ioWrite(genEvents,prefix+"loud","0");
				}
			}
		}
		
		public void setPowerOn(final boolean on) {
			if (on) {
				if (power!=1) {
					power=1;
					ioWrite(genEvents,prefix+"power","1");
				}
			} else {
				if (power!=0) {
					power=0;
					ioWrite(genEvents,prefix+"power","0");
				}
			}
		}
		
		public void setBassLvl(final String lvl) {
			if (!bassLvl.equals(lvl)) {
				bassLvl=lvl;
				ioWrite(genEvents,prefix+"bass",lvl);
			}
		}

		public void setTrebleLvl(final String lvl) {
			if (!trebleLvl.equals(lvl)) {
				trebleLvl=lvl;
				ioWrite(genEvents,prefix+"treble",lvl);
			}
		}

		public void setDND(final boolean on) {
			if (on) {
				if (dnd!=1) {
					dnd=1;
					ioWrite(genEvents,prefix+"dnd","1");
				}
			} else {
				if (dnd!=0) {
					dnd=0;
					ioWrite(genEvents,prefix+"dnd","0");
				}
			}
		}
	}	
}
