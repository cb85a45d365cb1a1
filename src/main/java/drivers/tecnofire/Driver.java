/*
 * Polls a networked fire-alarm panel through a TecnoOut connection and turns its binary status
 * replies into named I/O points, also accepting commands that exclude devices or act on the panel.
 * init() reads the configuration and connects. The framework then calls loop() repeatedly; each
 * call fetches new log entries, slave status, and then one panel's clock, system, zone, sensor,
 * module and repeater status, before moving to the next panel. Each process method compares reply
 * bytes with cached state arrays and writes only the points whose flags changed. On the first poll
 * of a device type it also records the lowest and highest device numbers with any flag set, so
 * that later polls ask only for that range.
 */
package drivers.tecnofire;

import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

public class Driver extends driverBase {
	public static final int DEFAULTSOCKETPORT=80;
	public static final int COMMANDSQUEUESIZE=256;
	public static final boolean SHUTDOWNWHENSLAVE=true;
	private String name;
	/**
	 * Connection to the panel, created at the end of init(); every poll and command goes through
	 * it, so init() must succeed before loop(), command() or end() are used.
	 */
	private TecnoOut driver=null;
	private InetSocketAddress address=null;
	/**
	 * Target length of one loop() call in milliseconds; the finally block in loop() sleeps for
	 * whatever part of this time the poll did not use.
	 */
	private int pollingTimeMillis=1000;
	/**
	 * Sixteen bytes built from the "pass" setting, one char per byte: shorter strings are padded
	 * with zero bytes and longer ones are cut at 16.
	 */
	private byte[] pass=null;
	private String userCodeDefault=null;
	/**
	 * Maximum number of entries kept in logQueue; it also sets how far back the first log read
	 * reaches, and 0 turns the queue off.
	 */
	private int logSize=50;
	private boolean userLogs=true;
	/**
	 * When false, ioWriteCE writes values without raising events; loop() sets it to true after the
	 * first successful poll.
	 */
	private boolean genEvents=false;
	/**
	 * 1-based number of the panel polled in the current loop() call; it cycles from 1 up to
	 * slaveMax.
	 */
	private int panelLoopIndex=1;
	/**
	 * Size of the panel's circular log index space, used to wrap log index differences.
	 */
	private static final int PANEL_LOG_QUEUE_SIZE=4096;
	private DecimalFormat decimalNumberFormatter=new DecimalFormat("0.#");
	/**
	 * Last raw status byte per panel, indexed by the reply byte offset minus 9; init() fills it
	 * with -1 so that the first reply always publishes every value.
	 */
	private int[][] systemState=new int[16][20];
	/**
	 * Cached flag bytes per panel, line and sensor, two entries per device, indexed by payload
	 * offset: 199 sensors times 2 bytes gives 398.
	 */
	private int[][][] sensorState=new int[16][4][398];
	/**
	 * Same layout as sensorState for modules: 99 modules times 2 bytes gives 198.
	 */
	private int[][][] moduleState=new int[16][4][198];
	/**
	 * Masked flag pairs for up to 15 slaves, indexed by payload offset only and shared by all
	 * panels.
	 */
	private int[] slaveState=new int[30];
	private int[][] repeaterState=new int[16][32];
	/**
	 * Two entries per zone, indexed by 2*zone, so zones 0 to 300 need 602 entries.
	 */
	private int[][] zoneState=new int[16][602];
	/**
	 * Last minute byte seen per panel; the clock point is rewritten only when it changes.
	 */
	private int[] clockState=new int[16];
	/**
	 * Formatted log history, newest entry first, capped at logSize entries.
	 */
	private LinkedList<String> logQueue=new LinkedList<String>();

	/**
	 * Device counts per panel, set by processSystemStatus from the model code; loop() reads them
	 * to decide what to request.
	 */
	private int[] numberOfLoops=new int[16];
	private int[] numberOfRepeaters=new int[16];
	/**
	 * Single value for all panels, overwritten by whichever panel reported its model last.
	 */
	private int numberOfSlaves;
	private int[] numberOfZones=new int[16];
	/**
	 * Range of sensor numbers to poll per panel and line: -1 means not yet discovered, and 0 means
	 * the first scan found no sensor with any flag, so the line is no longer polled.
	 */
	private int[][] sensorMin=new int[16][4];
	private int[][] sensorMax=new int[16][4];
	private int[][] moduleMin=new int[16][4];
	private int[][] moduleMax=new int[16][4];
	private int[] repeaterMin=new int[16];
	private int[] repeaterMax=new int[16];
	/**
	 * Discovered slave range, with the same -1 and 0 meanings as sensorMin.
	 */
	private int slaveMin=-1;
	private int slaveMax=-1;
	/**
	 * Last log index already read; -1 means no log index has been seen yet.
	 */
	private int logIndex=-1;
	
	/**
	 * False until the first poll completes without an exception; it drives the one-time "online"
	 * write.
	 */
	private boolean connectionStatus=false;

	/**
	 * Returns false on a missing host, a bad port or an unresolvable address; bad optional values
	 * are logged and the defaults are kept.
	 */
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name=name;
		// Marks every cached system byte and device range as unknown, so that the first replies
		// publish all values and trigger range discovery.
		for (int k=0; k<systemState.length; k++)
			for (int j=0; j<systemState[k].length; j++)
				systemState[k][j]=-1;
		for (int k=0; k<sensorMin.length; k++)
			for (int j=0; j<sensorMin[k].length; j++)
				sensorMin[k][j]=sensorMax[k][j]=-1;
		for (int k=0; k<moduleMin.length; k++)
			for (int j=0; j<moduleMin[k].length; j++)
				moduleMin[k][j]=moduleMax[k][j]=-1;
		for (int k=0; k<repeaterMin.length; k++)
			repeaterMin[k]=repeaterMax[k]=-1;
		//reading configuration
		String s=config.get("host");
		if (s==null) {
			errorLog("unrecoverable error: host not set");
			return false;
		}
		int i;
		try {
			// A missing port also ends up here, because parsing null throws NumberFormatException.
			i=Integer.parseInt(config.get("port"));
			if (i<1 || i>65535) throw new Exception();
		} catch (Exception e) {
			errorLog("unrecoverable error: invalid port");
			return false;
		}
		try {
			address=new InetSocketAddress(s, i);
		} catch (Exception e) {
			errorLog("unrecoverable error: host address or port error");
			return false;
		}
		s=config.get("polltime");
		if (s!=null) {
			try {
				int p=Integer.parseInt(s);
				// Poll times below 100 ms are rejected, keeping the previous value.
				if (p<100) throw new Exception();
				pollingTimeMillis=p;
			} catch (Exception e) {
				errorLog("format error: polltime ignored");
			}
		}
		s=config.get("pass");
		try {
			// Each missing character is caught on its own and stored as a zero byte, so the array
			// always has 16 entries.
			pass=new byte[16];
			for (int j=0; j<pass.length; j++)
				try {
					pass[j]=(byte)s.charAt(j);
				} catch (Exception e) {
					pass[j]=0;
				}
		} catch (Exception e) {
			errorLog("format error: pass ignored");
		}
		// Default user code for silence, evacuation, reset, sirens and attended commands whose
		// name carries no code.
		userCodeDefault=config.get("code");
		s=config.get("logsize");
		if (s!=null) {
			try {
				int l=Integer.parseInt(s);
				// Zero is accepted and disables the log queue; negative values are ignored.
				if (l<0) throw new Exception();
				logSize=l;
			} catch (Exception e) {
				errorLog("format error: logsize ignored");
			}
		}
		s=config.get("userlogs");
		if (s!=null) {
			if (s.equalsIgnoreCase("true")) userLogs=true;
			else if (s.equalsIgnoreCase("false")) userLogs=false;
			else errorLog("format error: userlogs ignored");
		}
		s=config.get("startupevents");
		if (s!=null) {
			if (s.equalsIgnoreCase("true")) genEvents=true;
			else if (s.equalsIgnoreCase("false")) genEvents=false;
			else errorLog("format error: startupevents ignored");
		}
		//initializing driver
		driver=new TecnoOut(name, address, pass, userCodeDefault);
		return driver.connect();
	}

	/**
	 * Returns false when any request or reply handling throws, for example a failed system-status
	 * reply; the sleep in finally runs either way.
	 */
	public boolean loop() {

		long ts=System.currentTimeMillis();
		try {

		//log entries management
			int lognewindex=driver.requestLogIndex();
			// On the first valid index, the read position is set logSize entries back, wrapped
			// into the 4096 ring. Example: index 30 with logSize 50 gives 30-50=-20, then
			// -20+4096=4076.
			if (lognewindex>0) {
				if (logIndex==-1) {
					logIndex=lognewindex-logSize;
					if (logIndex<0) logIndex+=PANEL_LOG_QUEUE_SIZE;
				}
				if (lognewindex!=logIndex) {
					// Number of new entries, wrapped. Example: logIndex 100 and new index 130 give
					// delta 30.
					int delta=lognewindex-logIndex;
					if (delta<0) delta+=PANEL_LOG_QUEUE_SIZE;
					// At most 20 entries are read per call: with delta 30, deltamin is 10 and i
					// runs from 30 down to 11; logIndex moves forward by 20 to 120, and the next
					// call reads the remaining 10.
					int deltamin=(delta<=20?0:delta-20);
					StringBuffer sb=new StringBuffer();
					boolean logsAvailable=false;
					for (int i=delta; i>deltamin; i--) {
						if (processLog(driver.requestLog(i))) logsAvailable=true;
					}
					logIndex+=(delta-deltamin);
					if (userLogs && logsAvailable) {
						// Entries are joined with commas, so commas inside entries become spaces
						// to keep the list separable. This happens only when at least one entry
						// had text.
						for (int l=0; l<logQueue.size(); l++) {
							if (l>0) sb.append(',');
							sb.append(logQueue.get(l).replaceAll(",", " "));
						}
						uiSet("log", "parameters", sb.toString());
					}
				}
			}

		//slave modules status
			if (numberOfSlaves>0) {
				// The first slave request covers addresses 2 to numberOfSlaves+1 (2 to 16 for 15
				// slaves); it then narrows to the discovered range, or stops when nothing was
				// found (slaveMin 0).
				if (slaveMin==-1) {
					processSlavesStatus(driver.requestSlavesStatus(1, 2, numberOfSlaves+1), 2);
				} else if (slaveMin>=2) {
					processSlavesStatus(driver.requestSlavesStatus(1, slaveMin, slaveMax), slaveMin);
				}
			}
			
		//panel side control units status (loop by loop)
			if (panelLoopIndex>(slaveMax<2?1:slaveMax)) panelLoopIndex=1;
			// panelLoopIndex has just been wrapped to 1 once it passed the highest discovered
			// slave, or 1 when there are no slaves; for example slaves found at 2 to 4 make
			// successive calls poll panels 1, 2, 3, 4, 1.
			processClockStatus(driver.requestClockStatus(panelLoopIndex));
			processSystemStatus(driver.requestSystemStatus(panelLoopIndex));
			//this is executed without break in purpose: a switch is perfect here
			switch (numberOfZones[panelLoopIndex-1]) {
				// A 300-zone panel reads zones 151 to 300 and then falls through to 0 to 150. A
				// 198-zone panel reads 151 to 198 and then 0 to 150. An unknown model (0 zones)
				// reads none.
				case 300:
					processZonesStatus(driver.requestZonesStatus(panelLoopIndex, 151, 300), 151);
				case 150:
					processZonesStatus(driver.requestZonesStatus(panelLoopIndex, 0, 150), 0);
					break;
				case 198:
					processZonesStatus(driver.requestZonesStatus(panelLoopIndex, 151, 198), 151);
					processZonesStatus(driver.requestZonesStatus(panelLoopIndex, 0, 150), 0);
					break;
			}
			// Each line starts with a full scan (sensors 1 to 199, modules 1 to 99) that fills the
			// min/max range. Later calls ask only for that range, and a range of 0 skips the line.
			for (int line=1; line<=numberOfLoops[panelLoopIndex-1]; line++) {
				if (sensorMin[panelLoopIndex-1][line-1]==-1) {
					processSensorsStatus(driver.requestSensorsStatus(panelLoopIndex, line, 1, 199), line, 1);
				} else if(sensorMin[panelLoopIndex-1][line-1]>0) {
					processSensorsStatus(driver.requestSensorsStatus(panelLoopIndex, line, sensorMin[panelLoopIndex-1][line-1], sensorMax[panelLoopIndex-1][line-1]), line, sensorMin[panelLoopIndex-1][line-1]);
				}
				if (moduleMin[panelLoopIndex-1][line-1]==-1) {
					processModulesStatus(driver.requestModulesStatus(panelLoopIndex, line, 1, 99), line, 1);
				} else if(moduleMin[panelLoopIndex-1][line-1]>0) {
					processModulesStatus(driver.requestModulesStatus(panelLoopIndex, line, moduleMin[panelLoopIndex-1][line-1], moduleMax[panelLoopIndex-1][line-1]), line, moduleMin[panelLoopIndex-1][line-1]);
				}
			}
			// Repeaters follow the same discovery scheme, with the first scan covering 1 to the
			// model's repeater count.
			if (numberOfRepeaters[panelLoopIndex-1]>0) {
				if (repeaterMin[panelLoopIndex-1]==-1) {
					processRepeatersStatus(driver.requestRepeatersStatus(panelLoopIndex, 1, numberOfRepeaters[panelLoopIndex-1]), 1);
				} else if(repeaterMin[panelLoopIndex-1]>0) {
					processRepeatersStatus(driver.requestRepeatersStatus(panelLoopIndex, repeaterMin[panelLoopIndex-1], repeaterMax[panelLoopIndex-1]), repeaterMin[panelLoopIndex-1]);
				}
			}
			// Advanced only on success; after an exception the same panel is polled again on the
			// next call.
			panelLoopIndex++;
		
			// Runs once: the points from the first full pass follow the startupevents setting, and
			// later changes always raise events.
			if (!connectionStatus) {
				ioWrite("connection", "online");
				connectionStatus=true;
				genEvents=true;
			}
			
		} catch (Exception e) {
			// The exception is discarded; the caller learns of the failure only from the false
			// result.
			return false;
		} finally {
			long now=System.currentTimeMillis();
			// Example with a 1000 ms poll time: a 300 ms poll sleeps 700 ms, and a 1200 ms poll
			// still sleeps 100 ms.
			if (now-ts<pollingTimeMillis) sleep(pollingTimeMillis-now+ts);
			else sleep(100);
		}
		return true;
	}

	/**
	 * Marks the connection offline before closing it; it always returns true.
	 */
	public boolean end() {
		ioWrite("connection", "offline");
		driver.disconnect();
		return true;
	}

	public void command(String name, String value) {
		String[] lname=name.toLowerCase().split("[.]", 5);
		try {
			// Exclusion commands act only on the values "0" and "1"; other values are ignored.
			if (lname[1].equals("sensor")) {
				if (lname[4].equals("excluded")) {
					if (value.equals("0")) driver.commandSensorExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), false);
					else if (value.equals("1")) driver.commandSensorExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), true);
				}
			} else if (lname[1].equals("input") || lname[1].equals("output")) {
				if (lname[4].equals("excluded")) {
					if (value.equals("0")) driver.commandModuleExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), false);
					else if (value.equals("1")) driver.commandModuleExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), true);
				}
			} else if (lname[1].equals("system")) {
				// The line form is "panel.system.line.N.excluded", so the line number is in the
				// fourth part.
				if (lname[2].equals("line") && lname[4].equals("excluded")) {
					if (value.equals("0")) driver.commandLineExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[3]), false);
					else if (value.equals("1")) driver.commandLineExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[3]), true);
				}
			} else if (lname[1].equals("slave")) {
				// Slave, repeater and zone names have four parts: panel, type, number, "excluded".
				if (lname[3].equals("excluded")) {
					if (value.equals("0")) driver.commandSlaveExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), false);
					else if (value.equals("1")) driver.commandSlaveExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), true);
				}
			} else if (lname[1].equals("repeater")) {
				if (lname[3].equals("excluded")) {
					if (value.equals("0")) driver.commandRepeaterExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), false);
					else if (value.equals("1")) driver.commandRepeaterExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), true);
				}
			} else if (lname[1].equals("zone")) {
				if (lname[3].equals("excluded")) {
					if (value.equals("0")) driver.commandZoneExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), false);
					else if (value.equals("1")) driver.commandZoneExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), true);
				}
			} else if (lname[1].equals("clock")) {
				if (value.equalsIgnoreCase("sync")) {
					Calendar cal=Calendar.getInstance();					
					// The current local time is sent with a two-digit year (year minus 2000) and a
					// 1-based month, because Calendar months start at 0.
					driver.commandClock(Integer.parseInt(lname[0]), cal.get(Calendar.YEAR)-2000, cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				}
			} else if (lname[1].equals("silence")) {
				if (value.equalsIgnoreCase("1")) {
					// A third name part, when present, is the user code; otherwise the configured
					// default is used. Because the whole name was lower-cased, the code is
					// lower-case too.
					int r=driver.commandSilence(Integer.parseInt(lname[0]), lname.length==3?lname[2]:userCodeDefault);
					// The reply is written back as the kind of condition silenced; unmapped values
					// write nothing.
					switch (r) {
						case 0: ioWriteForced(lname[0]+".silence", "null"); break;
						case 1: ioWriteForced(lname[0]+".silence", "fire.alarm"); break;
						case 2: ioWriteForced(lname[0]+".silence", "fire.prealarm"); break;
						case 3: ioWriteForced(lname[0]+".silence", "tech.alarm"); break;
						case 4: ioWriteForced(lname[0]+".silence", "fault"); break;
						case 5: ioWriteForced(lname[0]+".silence", "test.alarm"); break;
						case 21: ioWriteForced(lname[0]+".silence", "error"); break;
					}
				}
			} else if (lname[1].equals("evacuation")) {
				if (value.equalsIgnoreCase("1")) {
					int r=driver.commandEvacuation(Integer.parseInt(lname[0]), lname.length==3?lname[2]:userCodeDefault);
					switch (r) {
						case 0: ioWriteForced(lname[0]+".evacuation", "null"); break;
						case 6: ioWriteForced(lname[0]+".evacuation", "ack"); break;
						case 21: ioWriteForced(lname[0]+".evacuation", "error"); break;
					}
				}
			} else if (lname[1].equals("reset")) {
				if (value.equalsIgnoreCase("1")) {
					// Same pattern as evacuation: 0 gives "null", 6 gives "ack", 21 gives "error",
					// and other codes write nothing.
					int r=driver.commandSystemReset(Integer.parseInt(lname[0]), lname.length==3?lname[2]:userCodeDefault);
					switch (r) {
						case 0: ioWriteForced(lname[0]+".reset", "null"); break;
						case 6: ioWriteForced(lname[0]+".reset", "ack"); break;
						case 21: ioWriteForced(lname[0]+".reset", "error"); break;
					}
				}
			} else if (lname[1].equals("sirens")) {
				if (lname[2].equals("silence")) {
					int r=-1;
					// The code for siren silencing sits in the fourth part, because the name
					// already has three parts ("panel.sirens.silence").
					if (value.equals("0")) r=driver.commandSirensSilenced(Integer.parseInt(lname[0]), lname.length==4?lname[3]:userCodeDefault, false);
					else if (value.equals("1")) r=driver.commandSirensSilenced(Integer.parseInt(lname[0]), lname.length==4?lname[3]:userCodeDefault, true);
					switch (r) {
						case 0: ioWriteForced(lname[0]+".sirens.silence", "null"); break;
						case 6: ioWriteForced(lname[0]+".sirens.silence", "ack"); break;
						case 21: ioWriteForced(lname[0]+".sirens.silence", "error"); break;
					}
				}
			} else if (lname[1].equals("attended")) {
				// Unlike the other coded commands, the attended state takes both "0" and "1"; any
				// other value leaves r at -1 and writes nothing.
				int r=-1;
				if (value.equals("0")) r=driver.commandAttended(Integer.parseInt(lname[0]), lname.length==3?lname[2]:userCodeDefault, false);
				else if (value.equals("1")) r=driver.commandAttended(Integer.parseInt(lname[0]), lname.length==3?lname[2]:userCodeDefault, true);
				switch (r) {
					case 0: ioWriteForced(lname[0]+".attended", "null"); break;
					case 6: ioWriteForced(lname[0]+".attended", "ack"); break;
					case 21: ioWriteForced(lname[0]+".attended", "error"); break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Both log overrides tag each message with this driver's name in brackets.
	 */
	@Override
	protected void errorLog(String s) {
		super.errorLog(s+" ["+name+"]");
	}
	@Override
	protected void messageLog(String s) {
		super.messageLog(s+" ["+name+"]");
	}

	/**
	 * Used by every status writer, so the startupevents setting and the switch to events after the
	 * first poll apply to all published points.
	 */
	private void ioWriteCE(String id, String value) {
		if (genEvents) ioWrite(id, value);
		else ioWriteNoEvents(id, value);
	}

	/**
	 * Only a reply whose fifth byte is 6 is used; anything else, including null, is ignored.
	 */
	private void processClockStatus(byte[] data) throws Exception {
		StringBuffer sb=new StringBuffer();
		if (data!=null && data[4]==6) {
			// The reply's panel byte indexes the per-panel caches, and the published number is
			// that byte plus 1.
			int address=(int)(data[6] & 0xff);
			if ((int)(data[10] & 0xff)!=clockState[address]) {
				clockState[address]=(int)(data[10] & 0xff);
				Calendar cal=Calendar.getInstance();						
				// The century comes from the local clock, and the panel supplies the two-digit
				// year in byte 14. Example: local 2024 with bytes 14..10 = 24,3,9,7,5 gives
				// "2024-03-09 07:05".
				sb.append(cal.get(Calendar.YEAR)/100);
				if ((int)(data[14] & 0xff)<10) sb.append('0');
				sb.append((int)(data[14] & 0xff));
				sb.append('-');
				if ((int)(data[13] & 0xff)<10) sb.append('0');
				sb.append((int)(data[13] & 0xff));
				sb.append('-');
				if ((int)(data[12] & 0xff)<10) sb.append('0');
				sb.append((int)(data[12] & 0xff));
				sb.append(' ');
				if ((int)(data[11] & 0xff)<10) sb.append('0');
				sb.append((int)(data[11] & 0xff));
				sb.append(':');
				if ((int)(data[10] & 0xff)<10) sb.append('0');
				sb.append((int)(data[10] & 0xff));
				ioWriteCE((address+1)+".clock", sb.toString());
			}
		}
	}
	
	/**
	 * Returns true only when the reply carries text, which tells loop() to refresh the log list.
	 */
	private boolean processLog(byte[] data) throws Exception {
		StringBuffer sb=new StringBuffer();
		if (data!=null && data[4]==6) {
			// The text runs from byte 9 up to the last two bytes, which are left out; each byte
			// becomes one char.
			for (int i=9; i<data.length-2; i++)
				sb.append((char)data[i]);
			if (sb.length()>0) {
				String log=sb.toString();
				raldabex.securityLog(name+" - "+log);
				ioWriteCE("lastlog", log);
				if (userLogs) {
					uiSet("lastlog", "text", sb.toString());
					if (logSize>0) {
						// When full, the oldest entry (at the end) is dropped before the new one
						// is added at the front.
						if (logQueue.size()>=logSize) logQueue.removeLast();
						logQueue.addFirst(log.trim());
					}
				}
				return true;
			} else return false;
		} else return false;
	}

	/**
	 * from is the device number of the first pair in the payload; device n's flags are at payload
	 * offset 2*(n-from).
	 */
	private void processModulesStatus(byte[] data, int line, int from) throws Exception {
		int min=0, max=0;
		if (data!=null && data[4]==6) {
			int address=(int)(data[6] & 0xff);
			// Payload length is little-endian in bytes 7 and 8. Example: 0x2C, 0x01 gives
			// 44+256=300 bytes, which is 150 devices.
			int datalen=((int)(data[7] & 0xff))+256*((int)(data[8] & 0xff));
			byte flagsByte;
			for (int i=0; i<datalen; i+=2) {
				// Bit 7 of the second byte picks the kind: clear means input, set means output,
				// and each kind publishes its own point set.
				boolean input=(data[10+i] & (1<<7))==0;
				// Any nonzero byte counts the device as in use, so min and max end up as the first
				// and last devices with a flag.
				if (data[9+i]!=0 || data[10+i]!=0) {
					if (min==0) min=from+i/2;
					max=from+i/2;
				}
				// The full unmasked bytes are compared, so a change in any bit republishes all
				// points of that module.
				if ((int)(data[9+i] & 0xff)!=moduleState[address][line-1][i] || (int)(data[10+i] & 0xff)!=moduleState[address][line-1][i+1]) {
					String addressPrefix=(address+1)+(input?".input.":".output.")+line+"."+(from+i/2)+".";
					moduleState[address][line-1][i]=(int)(data[9+i] & 0xff);
					moduleState[address][line-1][i+1]=(int)(data[10+i] & 0xff);
					if (input) {
						flagsByte=data[9+i];
						ioWriteCE(addressPrefix+"fire.alarm", (flagsByte & (1<<0))!=0?"1":"0");
						ioWriteCE(addressPrefix+"tech.alarm", (flagsByte & (1<<1))!=0?"1":"0");
						ioWriteCE(addressPrefix+"test.alarm", (flagsByte & (1<<2))!=0?"1":"0");
						ioWriteCE(addressPrefix+"fault", (flagsByte & (1<<3))!=0?"1":"0");
						ioWriteCE(addressPrefix+"battery.low", (flagsByte & (1<<4))!=0?"1":"0");
						ioWriteCE(addressPrefix+"battery.fault", (flagsByte & (1<<5))!=0?"1":"0");
						ioWriteCE(addressPrefix+"nopower", (flagsByte & (1<<6))!=0?"1":"0");
						ioWriteCE(addressPrefix+"supply.fault", (flagsByte & (1<<7))!=0?"1":"0");
						flagsByte=data[10+i];
						ioWriteCE(addressPrefix+"earth.fault", (flagsByte & (1<<0))!=0?"1":"0");
						ioWriteCE(addressPrefix+"excluded", (flagsByte & (1<<1))!=0?"1":"0");
						ioWriteCE(addressPrefix+"fire.prealarm", (flagsByte & (1<<2))!=0?"1":"0");
						ioWriteCE(addressPrefix+"tech.prealarm", (flagsByte & (1<<3))!=0?"1":"0");
						ioWriteCE(addressPrefix+"present", (flagsByte & (1<<4))!=0?"1":"0");
						ioWriteCE(addressPrefix+"lost", (flagsByte & (1<<5))!=0?"1":"0");
						ioWriteCE(addressPrefix+"test", (flagsByte & (1<<6))!=0?"1":"0");
					}	else {
						flagsByte=data[9+i];
						ioWriteCE(addressPrefix+"active", (flagsByte & (1<<0))!=0?"1":"0");
						ioWriteCE(addressPrefix+"fault", (flagsByte & (1<<3))!=0?"1":"0");
						ioWriteCE(addressPrefix+"battery.low", (flagsByte & (1<<4))!=0?"1":"0");
						ioWriteCE(addressPrefix+"battery.fault", (flagsByte & (1<<5))!=0?"1":"0");
						ioWriteCE(addressPrefix+"nopower", (flagsByte & (1<<6))!=0?"1":"0");
						ioWriteCE(addressPrefix+"supply.fault", (flagsByte & (1<<7))!=0?"1":"0");
						flagsByte=data[10+i];
						ioWriteCE(addressPrefix+"earth.fault", (flagsByte & (1<<0))!=0?"1":"0");
						ioWriteCE(addressPrefix+"excluded", (flagsByte & (1<<1))!=0?"1":"0");
						ioWriteCE(addressPrefix+"present", (flagsByte & (1<<4))!=0?"1":"0");
						ioWriteCE(addressPrefix+"lost", (flagsByte & (1<<5))!=0?"1":"0");
						ioWriteCE(addressPrefix+"test", (flagsByte & (1<<6))!=0?"1":"0");
					}
				}
			}
			// The range is stored only on the first reply for this panel and line; later partial
			// replies do not narrow it further.
			if (moduleMin[address][line-1]==-1) {
				moduleMin[address][line-1]=min;
				moduleMax[address][line-1]=max;
			}
		}
	}

	/**
	 * Same layout as the module reply, with one repeater per byte pair and one range per panel.
	 */
	private void processRepeatersStatus(byte[] data, int from) throws Exception {
		int min=0, max=0;
		if (data!=null && data[4]==6) {
			int address=(int)(data[6] & 0xff);
			int datalen=((int)(data[7] & 0xff))+256*((int)(data[8] & 0xff));
			byte flagsByte;
			for (int i=0; i<datalen; i+=2) {
				// Only first-byte bits 2 to 7 and second-byte bits 0, 1, 4, 5 and 6 count; the
				// masked values are what repeaterState keeps and compares.
				if ((data[9+i]&0xfc)!=0 || (data[10+i]&0x73)!=0) {
				if (min==0) min=from+i/2;
				max=from+i/2;
				}
				if ((data[9+i]&0xfc)!=repeaterState[address][i] || (data[10+i]&0x73)!=repeaterState[address][i+1]) {
					String addressPrefix=(address+1)+".repeater."+(from+i/2)+".";
					flagsByte=data[9+i];
					repeaterState[address][i]=(flagsByte&0xfc);
					ioWriteCE(addressPrefix+"fault", (flagsByte & (1<<3))!=0?"1":"0");
					ioWriteCE(addressPrefix+"battery.low", (flagsByte & (1<<4))!=0?"1":"0");
					ioWriteCE(addressPrefix+"battery.fault", (flagsByte & (1<<5))!=0?"1":"0");
					ioWriteCE(addressPrefix+"nopower", (flagsByte & (1<<6))!=0?"1":"0");
					ioWriteCE(addressPrefix+"supply.fault", (flagsByte & (1<<7))!=0?"1":"0");

					flagsByte=data[10+i];
					repeaterState[address][i+1]=(flagsByte&0x73);
					ioWriteCE(addressPrefix+"earth.fault", (flagsByte & (1<<0))!=0?"1":"0");
					ioWriteCE(addressPrefix+"excluded", (flagsByte & (1<<1))!=0?"1":"0");
					ioWriteCE(addressPrefix+"present", (flagsByte & (1<<4))!=0?"1":"0");
					ioWriteCE(addressPrefix+"lost", (flagsByte & (1<<5))!=0?"1":"0");
					ioWriteCE(addressPrefix+"test", (flagsByte & (1<<6))!=0?"1":"0");
				}
			}
			// The range found on the first scan is fixed from then on; 0 means none had any
			// counted flag, so loop() stops polling repeaters for this panel.
			if (repeaterMin[address]==-1) {
				repeaterMin[address]=min;
				repeaterMax[address]=max;
			}
		}
	}

	/**
	 * Sensor replies use the two-byte-per-device layout; bit 7 of the second byte is masked out
	 * for both range discovery and change detection.
	 */
	private void processSensorsStatus(byte[] data, int line, int from) throws Exception {
		int min=0,max=0;
		if (data!=null && data[4]==6) {
			int address=(int)(data[6] & 0xff);
			int datalen=((int)(data[7] & 0xff))+256*((int)(data[8] & 0xff));
			byte flagsByte;
			for (int i=0; i<datalen; i+=2) {
				if (data[9+i]!=0 || (data[10+i]&0x7f)!=0) {
					if (min==0) min=from+i/2;
					max=from+i/2;
				}
				// The first byte is compared in full and the second with 0x7F, matching what is
				// stored below.
				if ((int)(data[9+i] & 0xff)!=sensorState[address][line-1][i] || (data[10+i]&0x7f)!=sensorState[address][line-1][i+1]) {
					String addressPrefix=(address+1)+".sensor."+line+"."+(from+i/2)+".";
					flagsByte=data[9+i];
					sensorState[address][line-1][i]=(int)(flagsByte & 0xff);
					ioWriteCE(addressPrefix+"fire.alarm", (flagsByte & (1<<0))!=0?"1":"0");
					ioWriteCE(addressPrefix+"tech.alarm", (flagsByte & (1<<1))!=0?"1":"0");
					ioWriteCE(addressPrefix+"test.alarm", (flagsByte & (1<<2))!=0?"1":"0");
					ioWriteCE(addressPrefix+"fault", (flagsByte & (1<<3))!=0?"1":"0");
					ioWriteCE(addressPrefix+"battery.low", (flagsByte & (1<<4))!=0?"1":"0");
					ioWriteCE(addressPrefix+"battery.fault", (flagsByte & (1<<5))!=0?"1":"0");
					ioWriteCE(addressPrefix+"nopower", (flagsByte & (1<<6))!=0?"1":"0");
					ioWriteCE(addressPrefix+"supply.fault", (flagsByte & (1<<7))!=0?"1":"0");

					flagsByte=data[10+i];
					sensorState[address][line-1][i+1]=(flagsByte&0x7f);
					ioWriteCE(addressPrefix+"earth.fault", (flagsByte & (1<<0))!=0?"1":"0");
					ioWriteCE(addressPrefix+"excluded", (flagsByte & (1<<1))!=0?"1":"0");
					ioWriteCE(addressPrefix+"fire.prealarm", (flagsByte & (1<<2))!=0?"1":"0");
					ioWriteCE(addressPrefix+"tech.prealarm", (flagsByte & (1<<3))!=0?"1":"0");
					ioWriteCE(addressPrefix+"present", (flagsByte & (1<<4))!=0?"1":"0");
					ioWriteCE(addressPrefix+"lost", (flagsByte & (1<<5))!=0?"1":"0");
					ioWriteCE(addressPrefix+"test", (flagsByte & (1<<6))!=0?"1":"0");
				}
			}
			// Stored only once, so the 1-to-199 scan decides which sensors are polled on this line
			// from then on.
			if (sensorMin[address][line-1]==-1) {
				sensorMin[address][line-1]=min;
				sensorMax[address][line-1]=max;
			}
		}
	}

	/**
	 * Slave flags are masked like repeater flags, but the cache is a single array for all panels.
	 */
	private void processSlavesStatus(byte[] data, int from) throws Exception {
		int min=0,max=0;
		if (data!=null && data[4]==6) {
			int address=(int)(data[6] & 0xff);
			int datalen=((int)(data[7] & 0xff))+256*((int)(data[8] & 0xff));
			byte flagsByte;
			for (int i=0; i<datalen; i+=2) {
				if ((data[9+i]&0xfc)!=0 || (data[10+i]&0x73)!=0) {
					if (min==0) min=from+i/2;
					max=from+i/2;
				}
				// Indexed by payload offset alone, so a reply that starts at slaveMin compares
				// against the entries a reply from address 2 would use.
				if ((data[9+i]&0xfc)!=slaveState[i] || (data[10+i]&0x73)!=slaveState[i+1]) {
					String addressPrefix=(address+1)+".slave."+(from+i/2)+".";
					flagsByte=data[9+i];
					slaveState[i]=(flagsByte&0xfc);
					ioWriteCE(addressPrefix+"fault", (flagsByte & (1<<3))!=0?"1":"0");
					ioWriteCE(addressPrefix+"battery.low", (flagsByte & (1<<4))!=0?"1":"0");
					ioWriteCE(addressPrefix+"battery.fault", (flagsByte & (1<<5))!=0?"1":"0");
					ioWriteCE(addressPrefix+"nopower", (flagsByte & (1<<6))!=0?"1":"0");
					ioWriteCE(addressPrefix+"supply.fault", (flagsByte & (1<<7))!=0?"1":"0");

					flagsByte=data[10+i];
					slaveState[i+1]=(flagsByte&0x73);
					ioWriteCE(addressPrefix+"earth.fault", (flagsByte & (1<<0))!=0?"1":"0");
					ioWriteCE(addressPrefix+"excluded", (flagsByte & (1<<1))!=0?"1":"0");
					ioWriteCE(addressPrefix+"present", (flagsByte & (1<<4))!=0?"1":"0");
					ioWriteCE(addressPrefix+"lost", (flagsByte & (1<<5))!=0?"1":"0");
					ioWriteCE(addressPrefix+"test", (flagsByte & (1<<6))!=0?"1":"0");
				}
			}
			// Fixes the slave range once; loop() also uses slaveMax as the highest panel number to
			// cycle through.
			if (slaveMin==-1) {
				slaveMin=min;
				slaveMax=max;
			}
		}
	}

	/**
	 * Zones have no range discovery: loop() always asks for the fixed blocks chosen by the model's
	 * zone count.
	 */
	private void processZonesStatus(byte[] data, int from) throws Exception {
		if (data!=null && data[4]==6) {
			int address=(int)(data[6] & 0xff);
			int datalen=((int)(data[7] & 0xff))+256*((int)(data[8] & 0xff));
			byte flagsByte;
			for (int i=0; i<datalen; i+=2) {
				// two state entries per zone
				int stateIndex=2*from+i;
				// Example: the block from 151 at payload offset 0 uses state entries 302 and 303
				// for zone 151. Only first-byte bits 0 to 5 and second-byte bit 0 take part.
				if ((data[9+i]&0x3f)!=zoneState[address][stateIndex] || (data[10+i]&0x01)!=zoneState[address][stateIndex+1]) {
					String addressPrefix=(address+1)+".zone."+(from+i/2)+".";
					flagsByte=data[9+i];
					zoneState[address][stateIndex]=(flagsByte&0x3f);
					ioWriteCE(addressPrefix+"fire.alarm", (flagsByte & (1<<0))!=0?"1":"0");
					ioWriteCE(addressPrefix+"tech.alarm", (flagsByte & (1<<1))!=0?"1":"0");
					ioWriteCE(addressPrefix+"test.alarm", (flagsByte & (1<<2))!=0?"1":"0");
					ioWriteCE(addressPrefix+"fire.prealarm", (flagsByte & (1<<3))!=0?"1":"0");
					ioWriteCE(addressPrefix+"fault", (flagsByte & (1<<4))!=0?"1":"0");
					ioWriteCE(addressPrefix+"tech.prealarm", (flagsByte & (1<<5))!=0?"1":"0");

					flagsByte=data[10+i];
					zoneState[address][stateIndex+1]=(flagsByte&0x01);
					ioWriteCE(addressPrefix+"excluded", (flagsByte & (1<<0))!=0?"1":"0");
				}
			}
		}
	}

	/**
	 * Each status byte is compared with its cached copy and, when it differs, all points drawn
	 * from that byte are rewritten.
	 */
	private void processSystemStatus(byte[] data) throws Exception {
		// Unlike the device replies, a null or rejected system reply throws, which makes loop()
		// return false.
		if (data!=null && data[4]==6) {
			int address=(int)(data[6] & 0xff);
			String addressPrefix=(address+1)+".";
			// The model code sets the loop, repeater, slave and zone counts that loop() uses on
			// its next visit to this panel; an unknown code sets them all to 0, which stops device
			// polling for the panel.
			if ((int)(data[9] & 0xff)!=systemState[address][0]) {
				systemState[address][0]=(int)(data[9] & 0xff);
				switch (systemState[address][0]) {
					case 27:
						ioWriteCE(addressPrefix+"system.model", "TFA4-1192");
						numberOfLoops[address]=4;
						numberOfRepeaters[address]=16;
						numberOfSlaves=15;
						numberOfZones[address]=300;
						break;
					case 28:
						ioWriteCE(addressPrefix+"system.model", "TFA2-596");
						numberOfLoops[address]=2;
						numberOfRepeaters[address]=16;
						numberOfSlaves=15;
						numberOfZones[address]=300;
						break;
					case 37:
						ioWriteCE(addressPrefix+"system.model", "TFA1-298");
						numberOfLoops[address]=1;
						numberOfRepeaters[address]=5;
						numberOfSlaves=0;
						numberOfZones[address]=150;
						break;
					case 51:
						ioWriteCE(addressPrefix+"system.model", "TFA4Plus");
						numberOfLoops[address]=4;
						numberOfRepeaters[address]=16;
						numberOfSlaves=15;
						numberOfZones[address]=300;
						break;
					case 52:
						ioWriteCE(addressPrefix+"system.model", "TFA2Plus");
						numberOfLoops[address]=2;
						numberOfRepeaters[address]=16;
						numberOfSlaves=15;
						numberOfZones[address]=300;
						break;
					case 53:
						ioWriteCE(addressPrefix+"system.model", "TFA1Plus");
						numberOfLoops[address]=1;
						numberOfRepeaters[address]=5;
						numberOfSlaves=0;
						numberOfZones[address]=150;
						break;
					case 54:
						ioWriteCE(addressPrefix+"system.model", "TSA1");
						numberOfLoops[address]=1;
						numberOfRepeaters[address]=5;
						numberOfSlaves=0;
						numberOfZones[address]=198;
						break;
					default:
						ioWriteCE(addressPrefix+"system.model", "unknown");
						numberOfLoops[address]=0;
						numberOfRepeaters[address]=0;
						numberOfSlaves=0;
						numberOfZones[address]=0;
						break;
				}
			}

			// Byte 10 is published as a plain number rather than as bit flags.
			if ((int)(data[10] & 0xff)!=systemState[address][1]) {
				systemState[address][1]=(int)(data[10] & 0xff);
				ioWriteCE(addressPrefix+"system.acknowledge", Integer.toString(systemState[address][1]));
			}

			// The three version bytes are compared together and published as "a/b/c".
			if ((int)(data[11] & 0xff)!=systemState[address][2] ||
					(int)(data[12] & 0xff)!=systemState[address][3] ||
					(int)(data[13] & 0xff)!=systemState[address][4]) {
				systemState[address][2]=(int)(data[11] & 0xff);
				systemState[address][3]=(int)(data[12] & 0xff);
				systemState[address][4]=(int)(data[13] & 0xff);
				ioWriteCE(addressPrefix+"system.version", systemState[address][2]+"/"+systemState[address][3]+"/"+systemState[address][4]);
			}

			if ((int)(data[16] & 0xff)!=systemState[address][7]) {
				systemState[address][7]=(int)(data[16] & 0xff);
				// Voltages count in steps of 0.2 and are formatted with at most one decimal: 138
				// gives "27.6", and 120 gives "24".
				ioWriteCE(addressPrefix+"system.supply.voltage", decimalNumberFormatter.format(systemState[address][7]*0.2f));
			}

			if ((int)(data[17] & 0xff)!=systemState[address][8]) {
				systemState[address][8]=(int)(data[17] & 0xff);
				ioWriteCE(addressPrefix+"system.battery.voltage", decimalNumberFormatter.format(systemState[address][8]*0.2f));
			}

			// From here on each byte is a bit field, and each set bit becomes a "1" point and each
			// clear bit a "0" point.
			if ((int)(data[19] & 0xff)!=systemState[address][10]) {
				systemState[address][10]=(int)(data[19] & 0xff);
				ioWriteCE(addressPrefix+"system.general.alarm", (data[19] & (1<<0))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.general.prealarm", (data[19] & (1<<1))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.tech.alarm", (data[19] & (1<<2))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.delayed.alarm", (data[19] & (1<<3))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.general.fault", (data[19] & (1<<4))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.testdevice.alarm", (data[19] & (1<<5))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.fault", (data[19] & (1<<6))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.evacuation", (data[19] & (1<<7))!=0?"1":"0");
			}

			if ((int)(data[20] & 0xff)!=systemState[address][11]) {
				systemState[address][11]=(int)(data[20] & 0xff);
				ioWriteCE(addressPrefix+"system.battery.low", (data[20] & (1<<0))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.battery.fault", (data[20] & (1<<1))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.nopower", (data[20] & (1<<2))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.supply.fault", (data[20] & (1<<3))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.earth.fault", (data[20] & (1<<4))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.siren.tamper", (data[20] & (1<<5))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.program.key", (data[20] & (1<<6))!=0?"1":"0");
			}

			if ((int)(data[21] & 0xff)!=systemState[address][12]) {
				systemState[address][12]=(int)(data[21] & 0xff);
				ioWriteCE(addressPrefix+"system.device.alarm", (data[21] & (1<<0))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.device.prealarm", (data[21] & (1<<1))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.device.alarm.tech", (data[21] & (1<<2))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.device.fault", (data[21] & (1<<3))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.device.fault.system", (data[21] & (1<<4))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.device.alarm.test", (data[21] & (1<<5))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.dialer.connection.confirmed", (data[21] & (1<<6))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.dialer.excluded", (data[21] & (1<<7))!=0?"1":"0");
			}

			if ((int)(data[22] & 0xff)!=systemState[address][13]) {
				systemState[address][13]=(int)(data[22] & 0xff);
				ioWriteCE(addressPrefix+"system.jumper.inserted", (data[22] & (1<<6))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.annunciator.test", (data[22] & (1<<7))!=0?"1":"0");
			}

			if ((int)(data[23] & 0xff)!=systemState[address][14]) {
				systemState[address][14]=(int)(data[23] & 0xff);
				ioWriteCE(addressPrefix+"system.object.excluded", (data[23] & (1<<0))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.outputs.excluded", (data[23] & (1<<1))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.zones.test", (data[23] & (1<<2))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.maintenance", (data[23] & (1<<3))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.panels.connected", (data[23] & (1<<6))!=0?"1":"0");
			}

			if ((int)(data[24] & 0xff)!=systemState[address][15]) {
				systemState[address][15]=(int)(data[24] & 0xff);
				ioWriteCE(addressPrefix+"system.voice.memory.expansion.available", (data[24] & (1<<0))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.access.code.denied", (data[24] & (1<<1))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.ok", (data[24] & (1<<2))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.loop.reset", (data[24] & (1<<3))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.bus.loop.open", (data[24] & (1<<4))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.sirens.silenced", (data[24] & (1<<5))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.attended", (data[24] & (1<<6))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.programming.accepted", (data[24] & (1<<7))!=0?"1":"0");
			}

			if ((int)(data[25] & 0xff)!=systemState[address][16]) {
				systemState[address][16]=(int)(data[25] & 0xff);
				ioWriteCE(addressPrefix+"system.siren.output.active", (data[25] & (1<<0))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.alarm.output.active", (data[25] & (1<<1))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.prealarm.output.active", (data[25] & (1<<2))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.tech.alarm.output.active", (data[25] & (1<<3))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.fault.alarm.output.active", (data[25] & (1<<4))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.reset.output.active", (data[25] & (1<<5))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.buzzer.silenced", (data[25] & (1<<6))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.dialer.fault", (data[25] & (1<<7))!=0?"1":"0");
			}

			// The first four bits report whether loops 1 to 4 are excluded, matching the
			// "system.line.N.excluded" command form.
			if ((int)(data[26] & 0xff)!=systemState[address][17]) {
				systemState[address][17]=(int)(data[26] & 0xff);
				ioWriteCE(addressPrefix+"system.line.1.excluded", (data[26] & (1<<0))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.line.2.excluded", (data[26] & (1<<1))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.line.3.excluded", (data[26] & (1<<2))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.line.4.excluded", (data[26] & (1<<3))!=0?"1":"0");
				ioWriteCE(addressPrefix+"system.tech.prealarm", (data[26] & (1<<4))!=0?"1":"0");
			}
		} else throw new NullPointerException();
	}

}
