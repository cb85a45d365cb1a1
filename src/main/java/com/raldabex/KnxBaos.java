/*
 * Mirrors the datapoint server for one I/O index into SystemState through two threads that share
 * one set of maps. monitor holds a TCP connection and steps initializeStatus from 0 to 3:
 * description blocks, then each datapoint's text, then each value. It then builds autom and dimmer
 * devices from knxtopo.txt and decodes pushed value frames. commandDispatcher finds those maps
 * through the static instances table and turns queued "id=value" strings into write frames, each
 * attempt on a fresh connection. Autom and dimmer objects belong to the monitor's instance, so
 * their writes use its address and templates.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class KnxBaos {
	
	public static final String[] WebObjects = {"button", "buttonicon", "buttonimage", "dimmer"};

	/**
	 * The name is relative, so the file is looked up in the process working directory. loadKnxTopo
	 * reads it, and once running, monitor compares its modification time on every loop pass.
	 */
	private static final String KNX_TOPO_FILE = "knxtopo.txt";
	
	private String serverName;
	/**
	 * Transmit queue of "id=value" strings. Only commandDispatcher assigns and reads it, so it
	 * stays null in the monitor's instance.
	 */
	private ArrayBlockingQueue <String> ioqtx = null;
	private InetSocketAddress ioInetAddress = null;
	/**
	 * The monitor's long-lived connection, also published in SystemState.ioServersSocket at this
	 * index. setDatapointValue opens its own sockets and never uses this one.
	 */
	private Socket ioSocket = null;
	/**
	 * Filled once, from byte 9 of the first server item response. Later server item responses only
	 * refresh the heartbeat.
	 */
	private String version = null;
	/**
	 * Decides whether values seen during startup reach SystemState as forced writes or as writes
	 * without events. These are the value sweep and the first autom and dimmer status.
	 */
	private boolean startupevents = false;
	/**
	 * When true, ioWrite also registers function 1, 2 and 11 items through SystemState.deviceSet.
	 * It defaults to true, can be changed by the server options, and when true it also raises the
	 * global discovery flag.
	 */
	private boolean discovery = true;
	/**
	 * Datapoints by numeric id, filled from description responses in state 0. The dispatcher
	 * instance swaps its own empty map for this one, so both threads read the same table.
	 */
	private Hashtable<Integer,DataPoint> datapoints = new Hashtable<Integer,DataPoint>();
	/**
	 * Maps an I/O index to the instance running its monitor. commandDispatcher reads its maps from
	 * here, so monitor must have registered first.
	 */
	static Hashtable<Integer,KnxBaos> instances = new Hashtable<Integer,KnxBaos>();
	/**
	 * Id cursor shared by states 1 and 2. Each response pulls the next id, and an exhausted cursor
	 * moves the state machine on.
	 */
	private Enumeration<Integer> datapointsList;
	/**
	 * Keyed by the number after ".autom." or ".dimmer." in knxtopo.txt. commandExecutor resolves
	 * "autom.N" and "dimmer.N" through these two maps.
	 */
	private Hashtable<Integer,Autom> automs = new Hashtable<Integer,Autom>();
	private Hashtable<Integer,Dimmer> dimmers = new Hashtable<Integer,Dimmer>();
	/**
	 * -1 before connecting, 0 while reading descriptions, 1 while reading datapoint texts, 2 while
	 * reading values, 3 once running. Each response handler in monitor only fires in the states it
	 * tests for.
	 */
	private int initializeStatus = -1;
	/**
	 * Counts description coverage in steps of 50. The first block counts as requested, and
	 * requests continue until the counter reaches 1000.
	 */
	private int descriptionsRequested = 0;
	/**
	 * Request frames built once in the constructor. Except for this one, monitor rewrites indices
	 * 12-13 of each before every later send, so the same arrays are reused.
	 */
	private byte[] GETSERVERITEM_VERSION;
	private byte[] GETDATAPOINTDESCRIPTION;
	private byte[] GETDATAPOINTSTRING;
	private byte[] GETDATAPOINTVALUE;

	/**
	 * Write templates named by payload length. The value goes from index 20 on, and
	 * setDatapointValue stamps the datapoint id into indices 12-13 and 16-17, overwriting the
	 * previous call's contents.
	 */
	private byte[] SETDATAPOINTVALUE_1B;
	private byte[] SETDATAPOINTVALUE_2B;
	private byte[] SETDATAPOINTVALUE_3B;
	private byte[] SETDATAPOINTVALUE_4B;
	private byte[] SETDATAPOINTVALUE_6B;
	private byte[] SETDATAPOINTVALUE_8B;
	private byte[] SETDATAPOINTVALUE_10B;
	private byte[] SETDATAPOINTVALUE_14B;

	/**
	 * One server datapoint as described in state 0, plus the autom and dimmer devices whose
	 * feedback depends on it.
	 */
	private class DataPoint {
		int id;
		/**
		 * A size code, not a byte count. It indexes the SIZE labels in decodeTypeAndSize and the
		 * sizes tables for raw values, where codes 0-7 mean one byte and 8-14 mean 2, 3, 4, 6, 8,
		 * 10 and 14 bytes.
		 */
		int size;
		/**
		 * Type code that selects the branch in processResponse and setDatapointValue. The autom
		 * and dimmer setters accept only codes 1 and 5.
		 */
		int type;
		/**
		 * Stays null until the state 1 text response for this id arrives.
		 */
		String description;
		/**
		 * Filled by setDPLinks with the devices that list this datapoint as feedback. Command
		 * datapoints are never linked.
		 */
		Vector<Autom> automs = new Vector<Autom>();
		Vector<Dimmer> dimmers = new Vector<Dimmer>();
		
		/**
		 * monitor passes the frame's byte 9 as flags and byte 8 as size, so the parameter order
		 * differs from the byte order.
		 */
		DataPoint(int id, int flags, int size, int type) {
			this.id = id;
			this.size = size;
			this.type = type;
			this.description = null;
		}
		
		private void addAutom(Autom autom) {
			automs.add(autom);
		}
		
		private void addDimmer(Dimmer dimm) {
			dimmers.add(dimm);
		}
		
		/**
		 * Called after a type 1 or 5 value is published. It recomputes each linked device's status
		 * with events enabled, which is why processResponse writes the value first.
		 */
		private void checkAutoms() {
			Iterator<Autom> it = automs.iterator();
			while(it.hasNext())
				it.next().setStatus(true);
		}
		
		private void checkDimmers() {
			Iterator<Dimmer> it = dimmers.iterator();
			while(it.hasNext())
				it.next().setStatus(true);
		}

	}

	/**
	 * A virtual device built from one knxtopo.txt line. It folds several feedback datapoints into
	 * one state and maps up, down and stop commands onto command datapoints.
	 */
	private class Autom {
		final String id;
		/**
		 * The values written for up and down, and the position that counts as closed. setUp can
		 * swap the first two, and setClosed chooses 0 or 255.
		 */
		int up = 0, down = 1, closed = 255;
		/**
		 * Datapoint ids, where -1 means not configured. setStatus skips unset feedback and command
		 * ignores unset command datapoints.
		 */
		int fb_position = -1, fb_moving = -1, fb_updown = -1, fb_stopUp = -1, fb_stopDown = -1;
		int cmd_upDown = -1, cmd_stop = -1;
		String description = "";
		
		public Autom(String id) {
			this.id = id;
		}
		
		/**
		 * Only 0 or 1 is accepted. For example, up=1 makes "up" write 1 and "down" write 0; any
		 * other value throws and the whole topo line is rejected.
		 */
		public void setUp(int val) throws Exception {
			if(val == 0) {
				up = 0;
				down = 1;
			} else if(val == 1) {
				up = 1;
				down = 0;
			} else
				throw new Exception("up parameter must be 0 or 1");
		}
		
		/**
		 * The position reported as fully closed. Every other position, including values in
		 * between, is shown as "offup".
		 */
		public void setClosed(int val) throws Exception {
			if(val != 0 && val != 255)
				throw new Exception("closed parameter must be 0 or 255");
			else
				closed = val;
		}
		
		/**
		 * Validates against the datapoints table, so it only works after the state 0 descriptions
		 * are stored. An unknown id or a type other than 5 throws, and the topo line is dropped.
		 */
		public void setFeedbackPositionDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 5)
				throw new Exception("fb.position datapoint must be of type DPT 5");
			else
				fb_position = dp;
		}
		
		/**
		 * Same lookup as the position setter but requires type 1. The remaining setters repeat
		 * this pattern for their own keys.
		 */
		public void setFeedbackStopUpDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("fb.stopup datapoint must be of type DPT 1");
			else
				fb_stopUp = dp;
		}

		public void setFeedbackStopDownDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("fb.stopdown datapoint must be of type DPT 1");
			else
				fb_stopDown = dp;
		}

		public void setFeedbackMovingDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("fb.moving datapoint must be of type DPT 1");
			else
				fb_moving = dp;
		}

		public void setFeedbackUpDownDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("fb.updown datapoint must be of type DPT 1");
			else
				fb_updown = dp;
		}

		/**
		 * Command datapoints are validated the same way but setDPLinks never adds them, so writing
		 * one does not by itself refresh this device.
		 */
		public void setCommandUpDownDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("cmd.updown datapoint must be of type DPT 1");
			else
				cmd_upDown = dp;
		}

		public void setCommandStopDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("cmd.stop datapoint must be of type DPT 1");
			else
				cmd_stop = dp;
		}

		public void setDescription(String des) {
			description = des;
		}
		
		/**
		 * Registers this device on each configured feedback datapoint. For -1 or an unknown id the
		 * lookup yields null, and the NullPointerException is swallowed, so that link is simply
		 * skipped.
		 */
		public void setDPLinks() {
			try { datapoints.get(fb_position).addAutom(this); } catch(Exception e) { }
			try { datapoints.get(fb_moving).addAutom(this); } catch(Exception e) { }
			try { datapoints.get(fb_updown).addAutom(this); } catch(Exception e) { }
			try { datapoints.get(fb_stopUp).addAutom(this); } catch(Exception e) { }
			try { datapoints.get(fb_stopDown).addAutom(this); } catch(Exception e) { }
		}
		
		/**
		 * Checks feedback in a fixed priority and reports the first that decides: moving with a
		 * direction, then stop-up, then stop-down, then position, else "unknown". A feedback value
		 * that is absent or not an integer fails parsing and falls through to the next check.
		 */
		public void setStatus(boolean event) {
			if(fb_moving != -1) {
				try {
					int mov = Integer.parseInt(SystemState.ioGet(serverName + "." + fb_moving));
					// If moving is 0, or no direction datapoint is set, the checks continue below.
					// With the default up=0, moving=1 with direction 0 gives "up" and direction 1
					// gives "down".
					if(mov == 1 && fb_updown != -1) {
						int dir = Integer.parseInt(SystemState.ioGet(serverName + "." + fb_updown));
						if(dir == up)
							ioWrite(event, 2, id, "up", description);
						else
							ioWrite(event, 2, id, "down", description);
						return;
					}
				} catch(Exception e) {
				}
			}
			if(fb_stopUp != -1) {
				try {
					int val = Integer.parseInt(SystemState.ioGet(serverName + "." + fb_stopUp));
					if(val == 1) {
						ioWrite(event, 2, id, "offup", description);
						return;
					}
				} catch(Exception e) { }
			}
			if(fb_stopDown != -1) {
				try {
					int val = Integer.parseInt(SystemState.ioGet(serverName + "." + fb_stopDown));
					if(val == 1) {
						ioWrite(event, 2, id, "offdown", description);
						return;
					}
				} catch(Exception e) { }
			}
			// Reached only when nothing above decided. With closed=255, a position of 255 gives
			// "offdown" and 128 gives "offup".
			if(fb_position != -1) {
				try {
					int pos = Integer.parseInt(SystemState.ioGet(serverName + "." + fb_position));
					if(pos == closed)
						ioWrite(event, 2, id, "offdown", description);
					else
						ioWrite(event, 2, id, "offup", description);
					return;
				} catch(Exception e) { }
			}
			ioWrite(event, 2, id, "unknown", description);
		}

		/**
		 * Translates a command word into a datapoint write, ignoring it when the matching
		 * datapoint is unset. Unknown words throw to setAutomState, which logs them.
		 */
		public void command(String cmd) throws Exception {
			if(cmd.equals("up")) {
				if(cmd_upDown != -1) {
					setDatapointValue(serverName + "." + cmd_upDown, cmd_upDown, Integer.toString(up));
				}
			} else if(cmd.equals("stop") || cmd.equals("off") || cmd.equals("0")) {
				if(cmd_stop != -1) {
					setDatapointValue(serverName + "." + cmd_stop, cmd_stop, "1");
				}
			} else if(cmd.equals("down")) {
				if(cmd_upDown != -1) {
					setDatapointValue(serverName + "." + cmd_upDown, cmd_upDown, Integer.toString(down));
				}
			} else
				throw new Exception("invalid value: " + cmd);
		}
	}

	/**
	 * A virtual dimmer built from one knxtopo.txt line. On/off and level feedback give its status,
	 * and commands go to the on/off or level datapoint.
	 */
	private class Dimmer {
		final String id;
		/**
		 * The values written for on and off; setOn(0) inverts them.
		 */
		int on = 1, off = 0;
		int fb_level = -1, fb_onoff = -1;
		int cmd_level = -1, cmd_onoff = -1;
		String description = "";
		
		public Dimmer(String id) {
			this.id = id;
		}
		
		public void setOn(int val) throws Exception {
			if(val == 0) {
				on = 0;
				off = 1;
			} else if(val == 1) {
				on = 1;
				off = 0;
			} else
				throw new Exception("on parameter must be 0 or 1");
		}
		
		public void setFeedbackLevelDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 5)
				throw new Exception("fb.level datapoint must be of type DPT 5");
			else
				fb_level = dp;
		}
		
		public void setFeedbackOnOffDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("fb.onoff datapoint must be of type DPT 1");
			else
				fb_onoff = dp;
		}
		
		public void setCommandLevel(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 5)
				throw new Exception("cmd.level datapoint must be of type DPT 5");
			else
				cmd_level = dp;
		}
		
		public void setCommandOnOffDP(int dp) throws Exception {
			DataPoint d = datapoints.get(dp);
			if(d == null)
				throw new Exception("datapoint " + dp + " not found");
			else if(d.type != 1)
				throw new Exception("cmd.onoff datapoint must be of type DPT 1");
			else
				cmd_onoff = dp;
		}
		
		public void setDescription(String des) {
			description = des;
		}
		
		/**
		 * Links only the two feedback datapoints. Unset or unknown ids are skipped through the
		 * swallowed exception.
		 */
		public void setDPLinks() {
			try { datapoints.get(fb_level).addDimmer(this); } catch(Exception e) { }
			try { datapoints.get(fb_onoff).addDimmer(this); } catch(Exception e) { }
		}
		
		/**
		 * An on/off feedback equal to the off value reports "off" at once. Otherwise a readable
		 * level feedback is shown as a percentage, else "unknown".
		 */
		public void setStatus(boolean event) {
			if(fb_onoff != -1) {
				try {
					int st = Integer.parseInt(SystemState.ioGet(serverName + "." + fb_onoff));
					// An "on" reading does not return here, so the level feedback supplies the
					// percentage.
					if(st == off) {
						ioWrite(event, 11, id, "off", description);
						return;
					}
				} catch(Exception e) {
				}
			}
			if(fb_level != -1) {
				try {
					int lev = Integer.parseInt(SystemState.ioGet(serverName + "." + fb_level));
					ioWrite(event, 11, id, toPercentage(lev), description);
					return;
				} catch(Exception e) {
				}
			}
			ioWrite(event, 11, id, "unknown", description);
		}

		/**
		 * Maps 0-255 to a label by integer division. 0 is "off"; 1 and 2 come out as 0% and are
		 * shown as "1%", so a lit dimmer never reads 0%. 128 gives 12800/255 = 50, "50%", and 255
		 * gives "100%".
		 */
		private String toPercentage(int level) {
			if(level == 0)
				return "off";
			int val = level * 100 / 255;
			if(val == 0)
				return "1%";
			else if(val >= 100)
				return "100%";
			else
				return Integer.toString(val) + "%";
		}
		
		/**
		 * Integer percent to 0-255: 50 gives 12750/100 = 127 and 100 gives 255.
		 */
		private int to255ths(int level) {
			return level * 255 / 100;
		}
		
		/**
		 * Accepts "on", "off", "0", fractions "a/b" and percentages with or without "%". On and
		 * off prefer the on/off datapoint and fall back to writing 255 or 0 to the level
		 * datapoint.
		 */
		public void command(String cmd) throws Exception {
			if(cmd.equals("on")) {
				if(cmd_onoff != -1) {
					setDatapointValue(serverName + "." + cmd_onoff, cmd_onoff, Integer.toString(on));
				} else if(cmd_level != -1) {
					setDatapointValue(serverName + "." + cmd_level, cmd_level, "255");
				}
			} else if(cmd.equals("off") || cmd.equals("0") || cmd.startsWith("0/")) {
				if(cmd_onoff != -1) {
					setDatapointValue(serverName + "." + cmd_onoff, cmd_onoff, Integer.toString(off));
				} else if(cmd_level != -1) {
					setDatapointValue(serverName + "." + cmd_level, cmd_level, "0");
				}
			} else {
				try {
					int level;
					int div;
					// A '/' after the first character makes the input a fraction scaled to
					// percent. "3/4" gives 3*100/4 = 75, which to255ths turns into 191.
					if((div = cmd.indexOf('/')) > 0) {
						level = Integer.parseInt(cmd.substring(0,div)) * 100 / Integer.parseInt(cmd.substring(div+1));
					} else {
						// "50%" and "50" both give 50. A parse failure, or a result outside 0-100,
						// is rethrown below as "invalid value" with the original text.
						level = Integer.parseInt(cmd.replace("%", ""));
					}
					// A small fraction such as "1/500" rounds down to 0 and becomes the off
					// command instead of a level write.
					if(level == 0)
						command("off");
					else if(level >= 1 && level <= 100)
						setDatapointValue(serverName + "." + cmd_level, cmd_level, Integer.toString(to255ths(level)));
					else
						throw new Exception();
				} catch(Exception e) {
					throw new Exception("invalid value: " + cmd);
				}
			}
		}
	}


	/**
	 * Monitor thread for one I/O index; it runs until me.quit is set. It reads options, connects,
	 * fires startup hooks, then handles one frame per loop pass. Each frame is a 10-byte header
	 * whose bytes 4-5 hold the total length, followed by a body dispatched on its first two bytes
	 * and on initializeStatus.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		InputStream in = null;
		OutputStream out = null;
		byte[] resp = null;
		int size;

		
		// Cleared here and again on exit; set true only when state 3 is reached.
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		// The registration commandDispatcher depends on to borrow this instance's maps.
		instances.put(ioIndex, this);

		// Options are comma-separated "name=value" pairs, compared in lower case, and a bare name
		// means true. "startupevents, discovery=false" turns events on and discovery off, and
		// unknown names are ignored.
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for(int i=0; i<sa.length; i++) {
			try {
				String[] sb = sa[i].split("=");
				String param = sb[0].trim().toLowerCase();
				String value = (sb.length == 1 ? "true" : sb[1].trim().toLowerCase());
				if(param.equals("startupevents")) {
					startupevents = value.equals("true"); 
				} else if(param.equals("discovery")) {
					discovery = value.equals("true"); 
				}
			} catch(Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
			}
		}
		// Only raises the global flag. A later discovery=false on another server does not clear
		// it.
		if(discovery)
			Configuration.systemtopoDiscovery = true;
		
		try {
			// Allows 3 s to connect. The 10 s read timeout set next drives the idle poll in the
			// timeout handler below.
			ioSocket = new Socket();
			ioSocket.connect(ioInetAddress, 3000);
			ioSocket.setSoTimeout(10000);
			in = ioSocket.getInputStream();
			out = ioSocket.getOutputStream();
			SystemState.ioServersSocket[ioIndex] = ioSocket;
			// The first description block goes out straight away with the template's own start id.
			// Later blocks are requested from the response handler.
			out.write(GETDATAPOINTDESCRIPTION);
			out.flush();
			// Enters the description phase with the first block already counted.
			initializeStatus = 0;
			descriptionsRequested = 50;
			me.quit = false;
		} catch(Exception e) {
			raldabex.errorLog("ioMonitor - Generic exception [" + serverName + "] - " + e.getLocalizedMessage());
			// A failed connect sets quit but does not return. User startup code and the IOSTART
			// events still run, and the frame loop is skipped.
			me.quit = true;
		}

		// user specific code executed at driver start
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch(Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}

		// IOSTART event
		if(ioIndex > 0) {
			// Index 0 fires plain "IOSTART" and other indices append their number. The event
			// carrying the server name fires in both cases.
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		} else {
			events.eventsExec("IOSTART", 0, 0, null);
		}
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		me.dispatcher = true;
		while(!me.quit) {
			try {
				// Once running, any change to the topo file's timestamp, including the file
				// appearing, ends the loop. The log text announces a driver restart.
				if(initializeStatus == 3) {
					File f = new File(KNX_TOPO_FILE);
					if(f.lastModified() != fileLastModified) {
						raldabex.messageLog("ALERT: '" + KNX_TOPO_FILE + "' file modified - restarting driver [" + serverName + "]");
						me.quit = true;
						continue;
					}
				}
				// readNBytes blocks until 10 bytes arrive, the stream ends, or the read timeout
				// throws. Fewer than 10 bytes means the stream ended, and the loop quits.
				resp = new byte[10];
				if(in.readNBytes(resp, 0, 10) == 10) {
					// Body length is the total length minus the 10-byte header, so a total of
					// 0x0015 = 21 leaves 11 body bytes. A zero length throws and ends the loop.
					size = ((resp[4] & 0xff) << 8) + (resp[5] & 0xff) - 10;
					if(size == 0)
						throw new Exception("received frame with size = 0");
					resp = new byte[size];
					if(in.readNBytes(resp, 0, size) == size) {
						// Pushed value frames are accepted during the value sweep as well as once
						// running, and they refresh the heartbeat.
						if(resp[0] == (byte)0xF0 && resp[1] == (byte)0xC1 && (initializeStatus == 2 || initializeStatus == 3)) { // monitor
							me.heartbeat = System.currentTimeMillis();
							// Body bytes 4-5 give the entry count. Each entry holds a 2-byte id, a
							// state byte, a length byte and the value, as processResponse reads
							// them.
							int numOfDPs = ((resp[4] & 0xff) << 8) + (resp[5] & 0xff);
							int offset = 0;
							for(int i = 0; i < numOfDPs; i++) {
								processResponse(resp, offset, true);
								// The next entry starts 4 bytes plus the value length further on,
								// so an entry with a 2-byte value advances the offset by 6.
								offset += 4 + resp[9 + offset];
							}
						} else if(resp[0] == (byte)0xF0 && resp[1] == (byte)0x85 && initializeStatus == 2) { // datapoint value read
							// A zero at index 5 is treated as an error response. It is logged with
							// body bytes 2-3 as the id, and the sweep still moves on to the next
							// id.
							if(resp[5] != 0) {
								me.heartbeat = System.currentTimeMillis();
								// Bit 0x10 of the state byte marks a valid value. Without it, a
								// type 1 datapoint with length byte 1 is published as "unknown"
								// with function 1, and other types are published as "unknown" with
								// function -1.
								if((resp[8] & 0x10) != 0) {
									processResponse(resp, 0, startupevents);
								} else {
									DataPoint dp = datapoints.get(((resp[6] & 0xff) << 8) + (resp[7] & 0xff));
									if(dp.type == 1) {
										if(resp[9] == 1)
											ioWrite(startupevents, 1, dp.id, "unknown", dp.description);
									} else
										ioWrite(startupevents, -1, dp.id, "unknown", dp.description);
								}
							} else
								raldabex.errorLog("ioMonitor - Error in thread loop [" + serverName + "] - GetDatapointValue response error for datapoint " + (((resp[2] & 0xff) << 8) + (resp[3] & 0xff)));
							// Values are requested strictly one at a time: each response triggers
							// the request for the next id from the shared cursor.
							if(datapointsList.hasMoreElements()) {
								int dpId = datapointsList.nextElement();
								GETDATAPOINTVALUE[12] = (byte)(dpId>>>8 & 0xff);
								GETDATAPOINTVALUE[13] = (byte)(dpId & 0xff);
								out.write(GETDATAPOINTVALUE);
								out.flush();
							} else {
								// The topology loads only after the last value response, so autom
								// and dimmer status can be derived from published values. Only
								// then is the connection reported online and the index marked
								// initialized.
								loadKnxTopo();
								SystemState.ioWrite(serverName + ".connection", "online");
								SystemState.ioServersInitializedSet(ioIndex, true);
								initializeStatus = 3;
							}
						} else if(resp[0] == (byte)0xF0 && resp[1] == (byte)0x83 && initializeStatus == 0) { // datapoints description read
							// Each described datapoint takes 5 body bytes from offset 6: id high,
							// id low, size code, flags and type. Entry 2 therefore spans bytes
							// 16-20.
							int numOfDPs = ((resp[4] & 0xff) << 8) + (resp[5] & 0xff);
							for(int dp = 0; dp < numOfDPs; dp++) {
								int id = ((resp[6+5*dp] & 0xff) << 8) + (resp[7+5*dp] & 0xff);
								datapoints.put(id, new DataPoint(id,(resp[9+5*dp] & 0xff),(resp[8+5*dp] & 0xff),(resp[10+5*dp] & 0xff)));
							}
							// Writes descriptionsRequested + 1 as the next start id and adds 50,
							// so later blocks start at 51, 101, ... 951. When the counter reaches
							// 1000, the text phase begins.
							if(descriptionsRequested < 1000) {
								GETDATAPOINTDESCRIPTION[12] = (byte)(descriptionsRequested+1>>>8 & 0xff);
								GETDATAPOINTDESCRIPTION[13] = (byte)(descriptionsRequested+1 & 0xff);
								out.write(GETDATAPOINTDESCRIPTION);
								out.flush();
								descriptionsRequested += 50;
							} else {
								// Hashtable.keys has no defined order, so texts and values are
								// fetched in hash order, not by id.
								datapointsList = datapoints.keys();
								if(datapointsList.hasMoreElements()) {
									raldabex.messageLog("ioMonitor - " + datapoints.size() + " datapoint(s) detected [" + serverName + "]");
									int dpId = datapointsList.nextElement();
									GETDATAPOINTSTRING[12] = (byte)(dpId>>>8 & 0xff);
									GETDATAPOINTSTRING[13] = (byte)(dpId & 0xff);
									out.write(GETDATAPOINTSTRING);
									out.flush();
									// If no datapoints were stored after the last block, the
									// monitor logs it and quits instead.
									initializeStatus = 1;
								} else {
									raldabex.errorLog("ioMonitor - Error in thread loop [" + serverName + "] - no datapoints defined");
									me.quit = true;
								}
							}
						} else if(resp[0] == (byte)0xF0 && resp[1] == (byte)0x84 && initializeStatus == 1) { // datapoint string read
							// Only single-entry responses are handled. Any other count sends no
							// next request, so in this state the sweep stalls until the read
							// timeout ends the loop.
							if((((resp[4] & 0xff) << 8) + (resp[5] & 0xff)) == 1) { // number of reported datapoints
								int id = ((resp[2] & 0xff) << 8) + (resp[3] & 0xff);
								// The text length comes from bytes 6-7 and the characters start at
								// byte 8. Each byte is widened to a char with no charset decoding.
								int len = ((resp[6] & 0xff) << 8) + (resp[7] & 0xff);
								DataPoint dp = datapoints.get(id);
								StringBuffer sb = new StringBuffer();
								for(int i = 8; i < 8+len; i++) {
									sb.append((char)resp[i]);
								}
								dp.description = sb.toString();
								raldabex.messageLog("ioMonitor - detected datapoint: " + id + " [" + decodeTypeAndSize(dp.type, dp.size) + "] = " + dp.description + " [" + serverName + "]");
								if(datapointsList.hasMoreElements()) {
									int dpId = datapointsList.nextElement();
									GETDATAPOINTSTRING[12] = (byte)(dpId>>>8 & 0xff);
									GETDATAPOINTSTRING[13] = (byte)(dpId & 0xff);
									out.write(GETDATAPOINTSTRING);
									out.flush();
								} else {
									// Restarts the cursor over the same keys for the value phase.
									// State 1 is only entered with at least one key, so this
									// nextElement has an element to return.
									datapointsList = datapoints.keys();
									int dpId = datapointsList.nextElement();
									GETDATAPOINTVALUE[12] = (byte)(dpId>>>8 & 0xff);
									GETDATAPOINTVALUE[13] = (byte)(dpId & 0xff);
									out.write(GETDATAPOINTVALUE);
									out.flush();
									initializeStatus = 2;
								}
							}
						} else if(resp[0] == (byte)0xF0 && resp[1] == (byte)0x81) { // server item read
							// Replies to the idle poll keep the heartbeat current while no pushed
							// values arrive.
							me.heartbeat = System.currentTimeMillis();
							if(version == null)
								version = Integer.toString(resp[9] >>> 4) + "." + Integer.toString(resp[9] & 0x07);
						}
					} else {
						raldabex.errorLog("ioMonitor - Handshake error in thread loop [" + serverName + "] - (2)");
						me.quit = true;
					}
				} else {
					raldabex.errorLog("ioMonitor - Handshake error in thread loop [" + serverName + "] - (1)");
					me.quit = true;
				}
			} catch(SocketTimeoutException e) {
				// A read timeout while running is treated as idleness and answered with a server
				// item request. During startup it means the server stopped answering, and the
				// monitor quits.
				if(initializeStatus == 3) {
					try {
						out.write(GETSERVERITEM_VERSION);
						out.flush();
					} catch(Exception e1) {
						raldabex.errorLog("ioMonitor - Handshake error in thread loop [" + serverName + "] - (3)");
						me.quit = true;
					}
				} else {
					raldabex.errorLog("ioMonitor - Handshake error in thread loop [" + serverName + "] - (4)");
					me.quit = true;
				}
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getMessage());
				me.quit = true;
			}
		}
		
		// Each close is guarded on its own, so a null stream left by a failed connect does not
		// prevent the others from closing.
		try { in.close(); } catch(Exception e) { }
		try { out.close(); } catch(Exception e) { }
		try { ioSocket.close(); } catch(Exception e) { }
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		// "offline" is only written when "online" was written earlier, that is after state 3.
		if(initializeStatus == 3)
			SystemState.ioWrite(serverName + ".connection", "offline");
	}

	/**
	 * Timestamp of knxtopo.txt taken at load. File.lastModified returns 0 for a missing file, so
	 * creating the file later also counts as a change.
	 */
	private long fileLastModified;
	
	/**
	 * Builds devices from lines such as "srv.autom.3: up=1; fb.position=12; cmd.updown=20" or
	 * "srv.dimmer.2: fb.level=7; cmd.level=8". Lines for other servers or other kinds are ignored.
	 * A failing line is logged with its number and skipped.
	 */
	private void loadKnxTopo() {
		BufferedReader br;
		int l;
		String line;
		
		raldabex.messageLog("ioMonitor - loading '" + KNX_TOPO_FILE + "' [" + serverName + "]");
		
		try {
			File f = new File(KNX_TOPO_FILE);
			fileLastModified = f.lastModified();
			try {
				br = new BufferedReader(new FileReader(f));
				l = 1;
			} catch (FileNotFoundException e) {
				raldabex.messageLog("ioMonitor - file '" + KNX_TOPO_FILE + "' not found [" + serverName + "]");
				return;
			}
			while ((line = br.readLine()) != null) {
				try {
					// Lines are lowercased before matching, so only a lowercase server name can
					// match, and descriptions end up lowercase.
					line = line.trim().toLowerCase();
					if(line.startsWith(serverName + ".autom.")) {
						// Splitting on ':', ';' and '=' means a description keeps only the text up
						// to the next of those characters.
						String[] id_prms = line.split(":");
						// The number is whatever remains after removing the prefix, so
						// "srv.autom.3" gives 3. Text that is not an integer throws and rejects
						// the line.
						int idx = Integer.parseInt(id_prms[0].trim().replace(serverName + ".autom.", ""));
						// A repeated number is rejected and the first definition stays in place.
						if(automs.keySet().contains(idx)) {
							throw new Exception("autom number " + idx + " alredy set");
						} else {
							// Published later as "<server>.autom.<n>", which matches the "autom.N"
							// ids that commandExecutor routes back here.
							Autom a = new Autom("autom." + idx);
							// A pair without '=' throws and rejects the whole line; unknown keys
							// are ignored.
							String[] prms = id_prms[1].split(";");
							for(int i=0; i<prms.length; i++) {
								String[] prm_val = prms[i].split("=");
								String prm = prm_val[0].trim();
								String val = prm_val[1].trim();
								if(prm.equals("up")) {
									a.setUp(Integer.parseInt(val));
								} else if(prm.equals("closed")) {
									a.setClosed(Integer.parseInt(val));
								} else if(prm.equals("fb.position")) {
									a.setFeedbackPositionDP(Integer.parseInt(val));
								} else if(prm.equals("fb.stopup")) {
									a.setFeedbackStopUpDP(Integer.parseInt(val));
								} else if(prm.equals("fb.stopdown")) {
									a.setFeedbackStopDownDP(Integer.parseInt(val));
								} else if(prm.equals("fb.moving")) {
									a.setFeedbackMovingDP(Integer.parseInt(val));
								} else if(prm.equals("fb.updown")) {
									a.setFeedbackUpDownDP(Integer.parseInt(val));
								} else if(prm.equals("cmd.updown")) {
									a.setCommandUpDownDP(Integer.parseInt(val));
								} else if(prm.equals("cmd.stop")) {
									a.setCommandStopDP(Integer.parseInt(val));
								} else if(prm.equals("description")) {
									a.setDescription(val);
								}
							}
							// Linking waits until every pair is read, so feedback ids can appear
							// in any order on the line. Status is then computed at once from
							// SystemState, after the value sweep has published the datapoints.
							a.setDPLinks();
							a.setStatus(startupevents);
							// Stored only if every pair succeeded, so a failing setter leaves no
							// partial device in the map.
							automs.put(idx, a);
						}
					} else if(line.startsWith(serverName + ".dimmer.")) {
						String[] id_prms = line.split(":");
						int idx = Integer.parseInt(id_prms[0].trim().replace(serverName + ".dimmer.", ""));
						if(dimmers.keySet().contains(idx)) {
							throw new Exception("dimmer number " + idx + " alredy set");
						} else {
							Dimmer d = new Dimmer("dimmer." + idx);
							String[] prms = id_prms[1].split(";");
							for(int i=0; i<prms.length; i++) {
								String[] prm_val = prms[i].split("=");
								String prm = prm_val[0].trim();
								String val = prm_val[1].trim();
								if(prm.equals("on")) {
									d.setOn(Integer.parseInt(val));
								} else if(prm.equals("fb.level")) {
									d.setFeedbackLevelDP(Integer.parseInt(val));
								} else if(prm.equals("fb.onoff")) {
									d.setFeedbackOnOffDP(Integer.parseInt(val));
								} else if(prm.equals("cmd.level")) {
									d.setCommandLevel(Integer.parseInt(val));
								} else if(prm.equals("cmd.onoff")) {
									d.setCommandOnOffDP(Integer.parseInt(val));
								} else if(prm.equals("description")) {
									d.setDescription(val);
								}
							}
							d.setDPLinks();
							d.setStatus(startupevents);
							dimmers.put(idx, d);
						}
					}
				} catch(Exception e) {
					raldabex.errorLog("ioMonitor - error in '" + KNX_TOPO_FILE + "', line " + l + ": " + e.getMessage() + " [" + serverName + "]");
				}
				// Counts every line read, blank and foreign ones too, so logged numbers match the
				// file.
				l++;
			}
		} catch(Exception e) {
			raldabex.errorLog("ioMonitor - error loading '" + KNX_TOPO_FILE + "' [" + serverName + "]");
		}
	}

	/**
	 * Decodes the value entry at offset into a string chosen by datapoint type and publishes it
	 * through ioWrite. Entries without bit 0x10 in the state byte write nothing, and neither do
	 * types with no branch here. Types 1 and 5 also refresh linked autom and dimmer devices after
	 * publishing.
	 */
	private void processResponse(byte[] resp, int offset, boolean events) {
		if((resp[8 + offset] & 0x10) != 0) {
			DataPoint dp = datapoints.get(((resp[6 + offset] & 0xff) << 8) + (resp[7 + offset] & 0xff));
			// A boolean is only published when the length byte is 1. Bit 0 gives "1" or "0" with
			// function 1, so discovery registers it.
			if(dp.type == 1) { // Boolean
				if(resp[9 + offset] == 1) {
					ioWrite(events, 1, dp.id, ((resp[10 + offset] & 0x01) > 0 ? "1" : "0"), dp.description);
					dp.checkAutoms();
					dp.checkDimmers();
				}
			} else if(dp.type == 2) { // 1-bit controlled
				// Bit 1 is the control flag and bit 0 the value: 0x03 gives "1", 0x02 gives "0",
				// and 0x00 or 0x01 give "disabled".
				int c = resp[10 + offset] & 0x02;
				int v = resp[10 + offset] & 0x01;
				if(c == 0)
					ioWrite(events, -1, dp.id, "disabled", dp.description);
				else
					ioWrite(events, -1, dp.id, Integer.toString(v), dp.description);
			} else if(dp.type == 3) { // 3-bit
				int c = resp[10 + offset] & 0x08;
				int stepCode = resp[10 + offset] & 0x07;
				// A clear bit 3 marks the negative direction: 0x0B gives "3" and 0x03 gives "-3".
				// setDatapointValue parses the same form back.
				StringBuffer value = (c == 0 ? new StringBuffer("-") : new StringBuffer());
				value.append(stepCode);
				ioWrite(events, -1, dp.id, value.toString(), dp.description);
			} else if(dp.type == 4) { // 1-byte char (iso-8859-1)
				ioWrite(events, -1, dp.id, Integer.toString(resp[10 + offset] & 0xff), dp.description);
			} else if(dp.type == 5) { // 1-byte unsigned
				ioWrite(events, -1, dp.id, Integer.toString(resp[10 + offset] & 0xff), dp.description);
				dp.checkAutoms();
				dp.checkDimmers();
			} else if(dp.type == 6) { // 1-byte signed
				// Byte.toString keeps the sign, so 0xFF gives "-1" here, while types 4 and 5 give
				// "255".
				ioWrite(events, -1, dp.id, Byte.toString(resp[10 + offset]), dp.description);
			} else if(dp.type == 7) { // 2-byte unsigned
				// Big-endian unsigned: 0x01 0x2C gives 300.
				ioWrite(events, -1, dp.id, Integer.toString(((resp[10 + offset] & 0xff) << 8) + (resp[11 + offset] & 0xff)), dp.description);
			} else if(dp.type == 8) { // 2-byte signed
				// The high byte is left unmasked so its sign extends: 0xFF 0x38 gives -200.
				ioWrite(events, -1, dp.id, Integer.toString((resp[10 + offset] << 8) | (resp[11 + offset] & 0xff)), dp.description);
			} else if(dp.type == 9) { // 2-byte float
				// M1 keeps the sign bit, sign-extended through the int, so after >>4 it supplies
				// the mantissa's sign. E is bits 3-6, and the rest of the mantissa comes from bits
				// 0-2 and the second byte.
				int M1 = resp[10 + offset] & ~0x7f;
				int E = (resp[10 + offset] & 0x78) >>> 3;
				int M2 = resp[10 + offset] & 0x07;
				int M3 = resp[11 + offset] & 0xff;
				
				// For 0x0C 0x1A: E = 1 and M = 4<<8 | 26 = 1050, so the value is 0.01 * 1050 * 2 =
				// 21.0. For 0x87 0x9C: M1>>4 = -8, (-8|7)<<8 | 156 = -100 and E = 0, so the value
				// is -1.0.
				int M = (M1 >> 4 | M2) << 8 | M3;
				double value = 0.01 * M * Math.pow(2, E);
				ioWrite(events, -1, dp.id, Double.toString(value), dp.description);
			} else if(dp.type == 10) { // 3-byte time
				int day = (resp[10 + offset] & 0xE0) >> 5;
				int hour = (resp[10 + offset] & 0x1f);
				int minutes = (resp[11 + offset] & 0x3f);
				int seconds = (resp[12 + offset] & 0x3f);
				ioWrite(events, -1, dp.id, day + "." + hour + "." + minutes + "." + seconds, dp.description);
			} else if(dp.type == 11) {
				int day = (resp[10 + offset] & 0x1f);
				int month = (resp[11 + offset] & 0xf);
				int year = (resp[12 + offset] & 0x7f);
				// Years of 90 and above get 1900 added and the rest 2000, so 95 gives 1995 and 24
				// gives 2024. The output is "year/month/day", the form setDatapointValue parses.
				if(year >= 90)
					year += 1900;
				else
					year += 2000;
				ioWrite(events, -1, dp.id, year + "/" + month + "/" + day, dp.description);
			} else if(dp.type == 12) { // 4-byte unsigned
				// The int sum goes negative when the top bit is set; 0xFF 0xFF 0xFF 0xFF sums to
				// -1. The mask below turns that back into 4294967295.
				long ul = ((resp[10 + offset] & 0xff) << 24) + ((resp[11 + offset] & 0xff) << 16) + ((resp[12 + offset] & 0xff) << 8) + (resp[13 + offset] & 0xff);
				ioWrite(events, -1, dp.id, Long.toString(ul & 0xffffffffL), dp.description);
			} else if(dp.type == 13) { // 4-byte signed
				ioWrite(events, -1, dp.id, Integer.toString(((resp[10 + offset] & 0xff) << 24) | ((resp[11 + offset] & 0xff) << 16) | ((resp[12 + offset] & 0xff) << 8) | (resp[13 + offset] & 0xff)), dp.description);
			} else if(dp.type == 14) { // 4-byte float
				ioWrite(events, -1, dp.id, Float.toString(byte4ToFloat(resp, 10 + offset)), dp.description);
			} else if(dp.type == 15) { // 4-byte access data
				// Six BCD digits from high to low nibble, then four flag bits and a 4-bit index
				// from the last byte. They are joined with dots into the 11-field form
				// setDatapointValue accepts.
				int D6 = (resp[10 + offset] & 0xF0) >>> 4;
				int D5 = (resp[10 + offset] & 0x0F);
				int D4 = (resp[11 + offset] & 0xF0) >>> 4;
				int D3 = (resp[11 + offset] & 0x0F);
				int D2 = (resp[12 + offset] & 0xF0) >>> 4;
				int D1 = (resp[12 + offset] & 0x0F);
				int E = (resp[13 + offset] & 0x80) >>> 7;
				int P = (resp[13 + offset] & 0x40) >>> 6;
				int D = (resp[13 + offset] & 0x20) >>> 5;
				int C = (resp[13 + offset] & 0x10) >>> 4;
				int index = (resp[13 + offset] & 0x0F);
				ioWrite(events, -1, dp.id, D6 + "." + D5 + "." + D4 + "." + D3 + "." + D2 + "." + D1 + "." + E + "." + P + "." + D + "." + C + "." + index, dp.description);
			} else if(dp.type == 16) { // 14-byte string
				// Exactly 14 bytes are copied, whatever the length byte says, and any zero padding
				// stays inside the resulting string.
				byte[] sb = new byte[14];
				for(int c = 0; c < 14; c++)
					sb[c] = resp[10 + c + offset];
				try {
					ioWrite(events, -1, dp.id, new String(sb, "ISO-8859-1"), dp.description);
				} catch(UnsupportedEncodingException e) {
				}
			} else if(dp.type == 17) { // 1-byte scene
				ioWrite(events, -1, dp.id, Integer.toString(resp[10 + offset] & 0x3F), dp.description);
			} else if(dp.type == 18) { // 1-byte scene invoke/record
				int C = (resp[10 + offset] & 0x80) >>> 7;
				int sceneNumber = (resp[10 + offset] & 0x3F);
				// The scene number becomes part of the published name, "<id>.<scene>", so each
				// scene is its own item. commandExecutor and setDatapointValue read it back from
				// that name.
				if(C == 0)
					ioWrite(events, -1, dp.id + "." + sceneNumber, "1", null);
				else if(C == 1)
					ioWrite(events, -1, dp.id + "." + sceneNumber, "record", null);
			} else if(dp.type == 255) { // Datapoint Type Client Defined
				// Byte counts indexed by size code, the same table setDatapointValue uses for raw
				// writes.
				int[] sizes = { 1,1,1,1,1,1,1,1,2,3,4,6,8,10,14 };
				StringBuffer sb = new StringBuffer();
				for(int s=0; s<sizes[dp.size]; s++) {
					// Each byte becomes two uppercase hex digits, and Formatter treats a negative
					// byte as unsigned. A 3-byte value 0x01 0x0A 0xFF gives "010AFF".
					sb.append(String.format("%1$02X", resp[10 + offset + s]));
				}
				ioWrite(events, -1, dp.id, sb.toString(), dp.description);
			}
		}
	}
	
	/**
	 * Dispatcher thread for one index. It borrows the monitor's maps, then waits up to 10 s at a
	 * time for queue items and executes each in turn; any exception escaping into this loop ends
	 * it.
	 */
	void commandDispatcher(int ioIndex, ioCommandDispatcher me) {
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioCommandDispatcher - started [" + serverName + "]");

		// Swaps this instance's maps for the monitor's. If the monitor has not registered,
		// instances.get returns null and the NullPointerException leaves this method before the
		// loop starts.
		datapoints = instances.get(ioIndex).datapoints;
		automs = instances.get(ioIndex).automs;
		dimmers = instances.get(ioIndex).dimmers;

		while (!me.quit) {
			try {
				// Refreshed on every pass, so an idle queue still renews the heartbeat at least
				// every 10 s.
				me.heartbeat = System.currentTimeMillis();
				String item = ioqtx.poll(10L, TimeUnit.SECONDS);
				if(item != null) {
					// Splits at the first '=', so "12=a=b" writes "a=b". An item without '=' gives
					// index -1, substring throws, and the dispatcher quits.
					int equalidx = item.indexOf('=');
					commandExecutor(item.substring(0,equalidx), item.substring(equalidx+1));
				}
			} catch (Exception e) {
				raldabex.errorLog("ioCommandDispatcher - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
				me.quit = true;
			}
		}
		raldabex.errorLog("ioCommandDispatcher - quit [" + serverName + "]");
	}
	
	// set command - arguments
	// id => identificativo del dato da scrivere
	// value => valore da scrivere
	private void commandExecutor(String id, String value) {
		// Routes "autom.N" and "dimmer.N" to the devices with the value lowercased; any other id
		// is a datapoint number, optionally followed by ".suffix" as used for scenes. Failures are
		// logged with the id and value only.
		try {
			if(id.startsWith("autom.")) {
				int dpId = Integer.parseInt(id.replace("autom.", ""));
				setAutomState(dpId, value.toLowerCase());
				return;
			} else if(id.startsWith("dimmer.")) {
				int dpId = Integer.parseInt(id.replace("dimmer.", ""));
				setDimmerState(dpId, value.toLowerCase());
				return;
			} else {
				int dpId;
				try {
					dpId = Integer.parseInt(id);
				} catch(NumberFormatException e) {
					// "12.5" fails the plain parse, so the number is taken up to the first dot.
					// The full id still goes into the device name that setDatapointValue reads the
					// scene from.
					dpId = Integer.parseInt(id.substring(0, id.indexOf('.')));
				}
				setDatapointValue(serverName + "." + id, dpId, value);
			}
		} catch(Exception e) {
			raldabex.errorLog("KNXBAOS COMMAND ERROR: " + serverName + "." + id + " = " + value);
		}
	}

	private void ioWrite(boolean events, int function, int id, String value, String description) {
		ioWrite(events, function, Integer.toString(id), value, description);
	}
	/**
	 * Publishes under "<server>.<id>". Functions 1, 2 and 11 (booleans, autom and dimmer status)
	 * are also registered as devices when discovery is on; function -1 never is.
	 */
	private void ioWrite(boolean events, int function, String id, String value, String description) {
		String name = serverName + "." + id;
		if(discovery && (function == 1 || function == 2 || function == 11))
			SystemState.deviceSet(false, function, name, value, description);
		if(events)
			SystemState.ioWriteForced(name, value);
		else
			SystemState.ioWriteNoEvents(name, value);
	}
	
	/**
	 * An unknown number gives null from the map, and the NullPointerException is logged like a
	 * rejected command.
	 */
	private void setAutomState(int id, String value) {
		try {
			automs.get(id).command(value);
		} catch(Exception e) {
			raldabex.errorLog("ioCommandDispatcher - set autom state exception [" + serverName + "] - " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Same handling as setAutomState, applied to the dimmer map.
	 */
	private void setDimmerState(int id, String value) {
		try {
			dimmers.get(id).command(value);
		} catch(Exception e) {
			raldabex.errorLog("ioCommandDispatcher - set dimmer state exception [" + serverName + "] - " + e.getLocalizedMessage());
		}
	}
	
	// DataPoint types handled
	// 0 disabled
	// 1 Boolean
	// 2 1-bit controlled
	// 3 3-bit controlled
	// 4 Character (1 byte)
	// 5 8-bit unsigned value
	// 6 8-bit signed value
	// 7 2-byte unsigned value
	// 8 2-byte signed value
	// 9 2-byte float value
	// 10 Time (3 bytes)
	// 11 Date (3 bytes)
	// 12 4-byte unsigned value
	// 13 4-byte signed value
	// 14 4-byte float value
	// 15 Access data (4 bytes)
	// 16 Character string (14 bytes, zero padded)
	// 17 Scene number
	// 18 Scene control (1 byte)
	// 255 Datapoint Type Client Defined (raw hex bytes)
	// Time value: day (0-7) in the top 3 bits and hour (0-23) in the low 5 bits, then minutes (0-59), seconds (0-59)
	// Date value: day (1-31), month (1-12), year (1990-2089 as two digits)
	// Sends the value up to four times until the server acknowledges it
	private void setDatapointValue(String device, int id, String value) {
		// Every attempt opens its own connection, separate from the monitor's socket, and the
		// finally block closes it.
		Socket sock = null;
		InputStream in = null;
		OutputStream out = null;
		byte[] resp = null;
		
		// Up to four attempts. An attempt ends on a success reply, after 5 s without one, on a
		// socket error, or when the value is rejected. A rejected value fails again on every pass,
		// so it is logged four times.
		for(int i=0; i<4; i++) {
			try {
				sock = new Socket();
				sock.connect(ioInetAddress, 3000);
				// This 5 s timeout bounds each readNBytes in the reply loop. A timeout throws to
				// the catch below and starts the next attempt.
				sock.setSoTimeout(5000);
				in = sock.getInputStream();
				out = sock.getOutputStream();
				
				byte[] CMD;
				// A missing id yields null, and the type test throws, which counts as a failed
				// attempt.
				DataPoint dp = datapoints.get(id);
				
				if(dp.type == 1) { // 1 bit
					byte val;
					// Only "1"/"on" and "0"/"off" are accepted.
					if(value.equals("1") || value.equalsIgnoreCase("on")) {
						val = 1;
					} else if(value.equals("0") || value.equalsIgnoreCase("off")) {
						val = 0;
					} else {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_1B[20] = val;
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 2) { // 2 bits
					byte val;
					// Bit 1 is the control flag: "disabled" is sent as 0, off as 2 and on as 3,
					// matching the decoding in processResponse.
					if(value.equalsIgnoreCase("disabled")) {
						 val = 0;
					} else if(value.equals("0") || value.equalsIgnoreCase("off")) {
						 val = 2;
					} else if(value.equals("1") || value.equalsIgnoreCase("on")) {
						 val = 3;
					} else {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_1B[20] = val;
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 3) { // 4 bits
					// A leading '-' clears bit 3. "-3" encodes 0x03, "3" or "+3" encodes 0x0B, and
					// "off" encodes 0x08, which is step 0 with bit 3 set.
					int c = (value.startsWith("-") ? 0 : 1);
					int v;
					try {
						v = Integer.parseInt(value.replace("-", "").replace("+", "").trim());
						if(v > 7 || v < 0)
							throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					} catch(Exception e) {
						if(value.equalsIgnoreCase("off")) {
							v = 0;
						} else {
							throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
						}
					}
					byte val = (byte)(((c << 3) | v) & 0xff);
					SETDATAPOINTVALUE_1B[20] = val;
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 4) { // 1 byte
					// Types 4 and 5 take 0-255 and send the low byte. Text that is not a number
					// throws NumberFormatException, which counts as a failed attempt.
					int val = Integer.parseInt(value);
					if(val < 0 || val > 255) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_1B[20] = (byte)val;
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 5) { // 1 byte
					int val = Integer.parseInt(value);
					if(val < 0 || val > 255) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_1B[20] = (byte)val;
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 6) { // 1 byte
					byte val;
					try {
						// Byte.parseByte limits the value to -128..127.
						val = Byte.parseByte(value);
					} catch(NumberFormatException e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_1B[20] = val;
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 7) { // 2 bytes
					int val = Integer.parseInt(value);
					if(val < 0 || val > 65535) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					// Sent big-endian. For type 8 the shift keeps the two's complement pattern, so
					// -200 is sent as 0xFF 0x38.
					byte val1 = (byte)((val>>8) & 0xff);
					byte val2 = (byte)(val & 0xff);
					SETDATAPOINTVALUE_2B[20] = val1;
					SETDATAPOINTVALUE_2B[21] = val2;
					CMD = SETDATAPOINTVALUE_2B;
				} else if(dp.type == 8) { // 2 bytes signed
					int val = Integer.parseInt(value);
					if(val < -32768 || val > 32767) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					byte val1 = (byte)((val>>8) & 0xff);
					byte val2 = (byte)(val & 0xff);
					SETDATAPOINTVALUE_2B[20] = val1;
					SETDATAPOINTVALUE_2B[21] = val2;
					CMD = SETDATAPOINTVALUE_2B;
				} else if(dp.type == 9) { // 2 bytes float
					double f = Double.parseDouble(value);
					// The largest encodable value is 2047 x 0.01 x 2^15 = 670760.96 and the
					// smallest is -2048 x 0.01 x 2^15 = -671088.64.
					if(f < -671088.64 || f > 670760.96) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					boolean negative = f < 0;
					if(negative)
						f = -f;
					// Works in hundredths. exp is how far x must shift right to fit 11 bits, with
					// one less for negatives to leave room for the sign. For 21.0, x = 2100 has 12
					// bits, so exp = 1 and the mantissa is 1050.
					int x = (int)(f * 100);
					int exp = (32 - Integer.numberOfLeadingZeros(x)) - 11;
					if(negative)
						exp--;
					if(exp < 0)
						exp = 0;
					int mantissa = x >> exp;
					// For -1.0, x = 100, exp clamps to 0 and the mantissa becomes -100. The extra
					// shift here only applies when a negative magnitude still exceeds 2048.
					if(negative && mantissa > 2048) {
						mantissa >>= 1;
						exp++;
					}
					// Caps the exponent at the largest value its 4-bit field holds.
					if(exp > 15)
						exp = 15;
					if(negative)
						mantissa = -mantissa;
					// Byte 1 takes the sign from mantissa bit 11 into bit 7, the exponent into
					// bits 3-6 and mantissa bits 8-10. For 21.0 this gives 0x0C 0x1A and for -1.0
					// it gives 0x87 0x9C, the bytes processResponse decodes back.
					byte val1 = (byte)(mantissa>>11<<7 | (exp & 15)<<3 | (mantissa>>8 & 7));
					byte val2 = (byte)(mantissa & 255);
					SETDATAPOINTVALUE_2B[20] = val1;
					SETDATAPOINTVALUE_2B[21] = val2;
					CMD = SETDATAPOINTVALUE_2B;
				} else if(dp.type == 10) { // 3 bytes time
					String[] v = value.split("\\.");
					byte day, hour, minutes, seconds;
					
					if(v.length != 4)
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					try {
						day = Byte.parseByte(v[0]);
						hour = Byte.parseByte(v[1]);
						minutes = Byte.parseByte(v[2]);
						seconds = Byte.parseByte(v[3]);
					} catch(NumberFormatException e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(day < 0 || day > 7 || hour < 0 || hour > 23 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_3B[20] = (byte)(day<<5 | hour & 31);
					SETDATAPOINTVALUE_3B[21] = minutes;
					SETDATAPOINTVALUE_3B[22] = seconds;
					CMD = SETDATAPOINTVALUE_3B;
				} else if(dp.type == 11) { // 3 bytes date
					String[] v = value.split("/");
					byte day, month, year;
					
					if(v.length != 3)
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					try {
						// The full year is range-checked first because only its last two digits
						// are sent. "2024/3/15" is sent as 15, 3, 24, in day, month, year order.
						int fullYear = Integer.parseInt(v[0]);
						if(fullYear < 1990 || fullYear > 2089)
							throw new Exception();
					} catch(Exception e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					try {
						v[0] = v[0].substring(2);
						year = Byte.parseByte(v[0]);
						month = Byte.parseByte(v[1]);
						day = Byte.parseByte(v[2]);
					} catch(NumberFormatException e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(day < 1 || day > 31 || month < 1 || month > 12 || year < 0 || year > 99) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_3B[20] = day;
					SETDATAPOINTVALUE_3B[21] = month;
					SETDATAPOINTVALUE_3B[22] = year;
					CMD = SETDATAPOINTVALUE_3B;
				} else if(dp.type == 12) { // u64 to u32
					long v;
					try {
						// Parsed as a double and truncated, so "3.7" sends 3. Allowed range is 0
						// to 4294967295.
						v = (long)Double.parseDouble(value);
					} catch(Exception e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(v < 0 || v > 4294967295L) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_4B[20] = (byte)(v>>>24);
					SETDATAPOINTVALUE_4B[21] = (byte)((v>>>16) & 0xff);
					SETDATAPOINTVALUE_4B[22] = (byte)((v>>>8) & 0xff);
					SETDATAPOINTVALUE_4B[23] = (byte)(v & 0xff);
					CMD = SETDATAPOINTVALUE_4B;
				} else if(dp.type == 13) { // 4 bytes signed
					double d;
					try {
						d = Double.parseDouble(value);
					} catch(NumberFormatException e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					// The range check runs on the double before the int cast, so out-of-range text
					// is rejected rather than squeezed into an int by the cast.
					if(d < -2147483648 || d > 2147483647) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					int v = (int)d;
					SETDATAPOINTVALUE_4B[20] = (byte)(v>>>24);
					SETDATAPOINTVALUE_4B[21] = (byte)((v>>>16) & 0xff);
					SETDATAPOINTVALUE_4B[22] = (byte)((v>>>8) & 0xff);
					SETDATAPOINTVALUE_4B[23] = (byte)(v & 0xff);
					CMD = SETDATAPOINTVALUE_4B;
				} else if(dp.type == 14) { // 4 bytes float
					double v;
					try {
						v = Double.parseDouble(value);
					} catch(NumberFormatException e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					// Rejects non-zero magnitudes outside float's range; zero passes. The float's
					// raw bits go out big-endian, so 10.0 is sent as 0x41 0x20 0x00 0x00.
					if((v > 0 && (v < Float.MIN_VALUE || v > Float.MAX_VALUE)) || (v < 0 && (v > -Float.MIN_VALUE || v < -Float.MAX_VALUE)))
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					int bits = Float.floatToRawIntBits((float)v);
					SETDATAPOINTVALUE_4B[20] = (byte)(bits>>>24);
					SETDATAPOINTVALUE_4B[21] = (byte)((bits>>>16) & 0xff);
					SETDATAPOINTVALUE_4B[22] = (byte)((bits>>>8) & 0xff);
					SETDATAPOINTVALUE_4B[23] = (byte)(bits & 0xff);
					CMD = SETDATAPOINTVALUE_4B;
				} else if(dp.type == 15) { // 4 bytes access data
					// Expects eleven dot-separated fields: six digits 0-9, four 0/1 flags and an
					// index 0-15. "1.2.3.4.5.6.1.0.0.1.3" encodes as 0x12 0x34 0x56 0x93.
					String vals[] = value.split("\\.");
					int D6, D5, D4, D3, D2, D1, E, P, D, C, index;
					
					if(vals.length != 11) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					try {
						D6 = Integer.parseInt(vals[0]);
						D5 = Integer.parseInt(vals[1]);
						D4 = Integer.parseInt(vals[2]);
						D3 = Integer.parseInt(vals[3]);
						D2 = Integer.parseInt(vals[4]);
						D1 = Integer.parseInt(vals[5]);
						E = Integer.parseInt(vals[6]);
						P = Integer.parseInt(vals[7]);
						D = Integer.parseInt(vals[8]);
						C = Integer.parseInt(vals[9]);
						index = Integer.parseInt(vals[10]);
					} catch(NumberFormatException e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(D1 < 0 || D1 > 9 || D2 < 0 || D2 > 9 || D3 < 0 || D3 > 9 || D4 < 0 || D4 > 9 || D5 < 0 || D5 > 9 || D6 < 0 || D6 > 9) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(E != 0 && E != 1) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(P != 0 && P != 1) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(D != 0 && D != 1) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(C != 0 && C != 1) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(index < 0 || index > 15) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					byte val1 = (byte)(D6<<4 | D5);
					byte val2 = (byte)(D4<<4 | D3);
					byte val3 = (byte)(D2<<4 | D1);
					byte val4 = (byte)(E<<7 | (P&1)<<6 | (D&1)<<5 | (C&1)<<4 | index&0xf);
					SETDATAPOINTVALUE_4B[20] = val1;
					SETDATAPOINTVALUE_4B[21] = val2;
					SETDATAPOINTVALUE_4B[22] = val3;
					SETDATAPOINTVALUE_4B[23] = val4;
					CMD = SETDATAPOINTVALUE_4B;
				} else if(dp.type == 16) { // string
					// Strings up to 14 characters are accepted.
					if(value.length() > 14 || value.length() < 0) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					// Clears all 14 bytes first, so a shorter string leaves nothing behind from an
					// earlier write. Each char is sent as its low byte.
					for(int c = 0; c < 14; c++)
						SETDATAPOINTVALUE_14B[20 + c] = 0x00;
					for(int c = 0; c < value.length(); c++)
						SETDATAPOINTVALUE_14B[20 + c] = (byte)value.charAt(c);
					CMD = SETDATAPOINTVALUE_14B;
				} else if(dp.type == 17) { // 1 byte (6 bits)
					int val;
					try {
						val = Integer.parseInt(value);								
					} catch(Exception e) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					if(val < 0 || val > 63) {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					SETDATAPOINTVALUE_1B[20] = (byte)(val & 0x3f);
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 18) { // 1 byte scene control
					byte val;
					int C;
					// "record" sets bit 7 and "1"/"on" clears it; any other word is rejected.
					if(value.equalsIgnoreCase("record")) {
						C = 1;
					} else if(value.equals("1") || value.equalsIgnoreCase("on")) {
						C = 0;						
					} else {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
					int sceneNumber;
					try {
						// The scene number is the third dot field of the device name, so
						// "srv.12.5" gives 5. This only works when the server name contains no
						// dots, and a name without a third field reports the scene as not
						// specified.
						sceneNumber = Integer.parseInt(device.split("\\.")[2]);
					} catch(ArrayIndexOutOfBoundsException e) {
						throw new Exception("Scene number not specified for datapoint " + dp.id);
					} catch(Exception e) {
						throw new Exception("Invalid scene number for datapoint " + dp.id);
					}
					if(sceneNumber < 0 || sceneNumber > 63) {
						throw new Exception("Invalid scene number '" + sceneNumber + "' for datapoint " + dp.id);
					}
					val = (byte)(C<<7 | sceneNumber & 0x3f);
					SETDATAPOINTVALUE_1B[20] = val;
					CMD = SETDATAPOINTVALUE_1B;
				} else if(dp.type == 255) { // raw bytes
					int[] sizes = { 1,1,1,1,1,1,1,1,2,3,4,6,8,10,14 };
					// The size code picks the template whose payload length matches
					// sizes[dp.size]; codes 0-7 share the 1-byte template.
					if(dp.size == 8)
						CMD = SETDATAPOINTVALUE_2B;
					else if(dp.size == 9)
						CMD = SETDATAPOINTVALUE_3B;
					else if(dp.size == 10)
						CMD = SETDATAPOINTVALUE_4B;
					else if(dp.size == 11)
						CMD = SETDATAPOINTVALUE_6B;
					else if(dp.size == 12)
						CMD = SETDATAPOINTVALUE_8B;
					else if(dp.size == 13)
						CMD = SETDATAPOINTVALUE_10B;
					else if(dp.size == 14)
						CMD = SETDATAPOINTVALUE_14B;
					else
						CMD = SETDATAPOINTVALUE_1B;
					int len = value.length();
					// Needs exactly two hex digits per payload byte. Size code 9 takes 6 digits,
					// such as "0A0B0C".
					if(len % 2 == 0 && len / 2 == sizes[dp.size]) {
						for(int h=0; h<len/2; h++) {
							CMD[20 + h] = (byte) ((Character.digit(value.charAt(h * 2), 16) << 4)
								   + Character.digit(value.charAt(h * 2 + 1), 16));
						}
					} else {
						throw new Exception("Invalid value '" + value + "' for datapoint " + dp.id);
					}
				} else { // unsupported types
					throw new Exception("Unsupported DTP type");
				}
				// The id goes into both indices 12-13 and 16-17 of whichever template was chosen.
				CMD[12] = (byte)(id>>>8 & 0xff);
				CMD[13] = (byte)(id & 0xff);
				CMD[16] = (byte)(id>>>8 & 0xff);
				CMD[17] = (byte)(id & 0xff);
				out.write(CMD);
				out.flush();

				// Reads replies for up to 5 s and considers only bodies starting F0 86. A zero at
				// index 6 ends the method; a non-zero one is logged with the attempt number and
				// the loop waits for another reply.
				long ts = System.currentTimeMillis();
				while((ts + 5000) > System.currentTimeMillis()) {
					resp = new byte[10];
					if(in.readNBytes(resp, 0, 10) != 10)
						continue;
					// Same framing as the monitor: the body length is the header's total length
					// minus 10.
					int size = ((resp[4] & 0xff) << 8) + (resp[5] & 0xff) - 10;
					resp = new byte[size];
					if(in.readNBytes(resp, 0, size) == size) {
						if(resp[0] == (byte)0xF0 && resp[1] == (byte)0x86) {
							if(Configuration.verboseLog || Configuration.eventsLog)
								raldabex.messageLog("KNXBAOS DISPATCHER: " + device + " = " + value + (resp[6] == 0 ? " [OK]" : " [ERROR " + (i+1) + "]"));
							if(resp[6] == 0)
								return;
						}
					}
				}
				// Time ran out with no success reply, so the next attempt starts on a new
				// connection.
				continue;
			} catch(Exception e) {
				raldabex.errorLog("ioCommandDispatcher - set datapoint value exception [" + serverName + "] - " + e.getLocalizedMessage());
				continue;
			} finally {
				// Also runs after the return above, so a successful attempt still closes its
				// connection.
				try { in.close(); } catch(Exception e) { }
				try { out.close(); } catch(Exception e) { }
				try { sock.close(); } catch(Exception e) { }
			}
		}
	}
	
	/**
	 * Builds a log label such as "DPT 5 / 1 byte" from type 5 and size code 7. A size code outside
	 * 0-14 makes the index throw, and the whole label becomes "? / ?".
	 */
	private String decodeTypeAndSize(int type, int size) {
		String[] SIZE = { "1 bit", "2 bits", "3 bits", "4 bits", "5 bits", "6 bits", "7 bits", "1 byte", "2 byte", "3 byte", "4 byte", "6 byte", "8 byte", "10 byte", "14 byte" };
		StringBuffer sb = new StringBuffer();
		try {
			if(type == 0)
				sb.append("disabled");
			else if (type >= 1 && type <= 18)
				sb.append("DPT ").append(type);
			else if(type == 255)
				sb.append("Unknown DPT");
			else
				sb.append("Reserved ").append(type);
			sb.append(" / ");
			sb.append(SIZE[size]);
			return sb.toString();
		} catch(Exception e) {
			return "? / ?";
		}
	}
	
	/**
	 * Assembles four bytes big-endian into float bits, with shifter going 24, 16, 8, 0 while i
	 * counts down. 0x41 0x20 0x00 0x00 gives 10.0f.
	 */
	private float byte4ToFloat(byte[] b, int start) {
		int bits = 0, i = 3;
		for (int shifter = i * 8; i >= 0; shifter -= 8) {
			bits |= (b[start] & 0xff) << shifter;
			start++;
			i--;
		}
		return Float.intBitsToFloat(bits);
	}
	
	/**
	 * Index 4 of each frame stays at Java's default 0, and index 5 equals the array's length. In
	 * the write templates, index 19 equals the payload length that starts at index 20. These are
	 * instance fields, so the monitor and dispatcher instances each build their own copies.
	 */
	KnxBaos() {
		GETSERVERITEM_VERSION = new byte[16];
		GETSERVERITEM_VERSION[0]=(byte)0x06;
		GETSERVERITEM_VERSION[1]=(byte)0x20;
		GETSERVERITEM_VERSION[2]=(byte)0xF0;
		GETSERVERITEM_VERSION[3]=(byte)0x80;
		GETSERVERITEM_VERSION[5]=0x10;
		GETSERVERITEM_VERSION[6]=0x04;
		GETSERVERITEM_VERSION[7]=0x00;
		GETSERVERITEM_VERSION[8]=0x00;
		GETSERVERITEM_VERSION[9]=0x00;
		GETSERVERITEM_VERSION[10]=(byte)0xF0;
		GETSERVERITEM_VERSION[11]=0x01;
		GETSERVERITEM_VERSION[12]=0x00;
		GETSERVERITEM_VERSION[13]=0x10;
		GETSERVERITEM_VERSION[14]=0x00;
		GETSERVERITEM_VERSION[15]=0x01;

		GETDATAPOINTDESCRIPTION = new byte[16];
		GETDATAPOINTDESCRIPTION[0]=(byte)0x06;
		GETDATAPOINTDESCRIPTION[1]=(byte)0x20;
		GETDATAPOINTDESCRIPTION[2]=(byte)0xF0;
		GETDATAPOINTDESCRIPTION[3]=(byte)0x80;
		GETDATAPOINTDESCRIPTION[5]=0x10;
		GETDATAPOINTDESCRIPTION[6]=0x04;
		GETDATAPOINTDESCRIPTION[7]=0x00;
		GETDATAPOINTDESCRIPTION[8]=0x00;
		GETDATAPOINTDESCRIPTION[9]=0x00;
		GETDATAPOINTDESCRIPTION[10]=(byte)0xF0;
		GETDATAPOINTDESCRIPTION[11]=0x03;
		// Indices 12-13 hold the first id to describe; monitor overwrites them with 51, 101, ...
		// for later blocks.
		GETDATAPOINTDESCRIPTION[12]=0x00;
		GETDATAPOINTDESCRIPTION[13]=0x01;
		GETDATAPOINTDESCRIPTION[14]=0x00;
		GETDATAPOINTDESCRIPTION[15]=0x32;

		GETDATAPOINTSTRING = new byte[16];
		GETDATAPOINTSTRING[0]=(byte)0x06;
		GETDATAPOINTSTRING[1]=(byte)0x20;
		GETDATAPOINTSTRING[2]=(byte)0xF0;
		GETDATAPOINTSTRING[3]=(byte)0x80;
		GETDATAPOINTSTRING[5]=0x10;
		GETDATAPOINTSTRING[6]=0x04;
		GETDATAPOINTSTRING[7]=0x00;
		GETDATAPOINTSTRING[8]=0x00;
		GETDATAPOINTSTRING[9]=0x00;
		GETDATAPOINTSTRING[10]=(byte)0xF0;
		GETDATAPOINTSTRING[11]=0x04;
		// During state 1, monitor replaces indices 12-13 with each datapoint id in turn.
		GETDATAPOINTSTRING[12]=0x00;
		GETDATAPOINTSTRING[13]=0x01;
		GETDATAPOINTSTRING[14]=0x00;
		GETDATAPOINTSTRING[15]=0x01;

		GETDATAPOINTVALUE = new byte[17];
		GETDATAPOINTVALUE[0]=(byte)0x06;
		GETDATAPOINTVALUE[1]=(byte)0x20;
		GETDATAPOINTVALUE[2]=(byte)0xF0;
		GETDATAPOINTVALUE[3]=(byte)0x80;
		GETDATAPOINTVALUE[5]=0x11;
		GETDATAPOINTVALUE[6]=0x04;
		GETDATAPOINTVALUE[7]=0x00;
		GETDATAPOINTVALUE[8]=0x00;
		GETDATAPOINTVALUE[9]=0x00;
		GETDATAPOINTVALUE[10]=(byte)0xF0;
		GETDATAPOINTVALUE[11]=0x05;
		// During state 2, monitor replaces indices 12-13 with each datapoint id in turn.
		GETDATAPOINTVALUE[12]=0x00;
		GETDATAPOINTVALUE[13]=0x01;
		GETDATAPOINTVALUE[14]=0x00;
		GETDATAPOINTVALUE[15]=0x01;
		GETDATAPOINTVALUE[16]=0x00;

		SETDATAPOINTVALUE_1B = new byte[21];
		SETDATAPOINTVALUE_1B[0]=(byte)0x06;
		SETDATAPOINTVALUE_1B[1]=(byte)0x20;
		SETDATAPOINTVALUE_1B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_1B[3]=(byte)0x80;
		SETDATAPOINTVALUE_1B[5]=0x15;
		SETDATAPOINTVALUE_1B[6]=0x04;
		SETDATAPOINTVALUE_1B[7]=0x00;
		SETDATAPOINTVALUE_1B[8]=0x00;
		SETDATAPOINTVALUE_1B[9]=0x00;
		SETDATAPOINTVALUE_1B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_1B[11]=0x06;
		SETDATAPOINTVALUE_1B[12]=0x00;
		SETDATAPOINTVALUE_1B[13]=0x00;
		SETDATAPOINTVALUE_1B[14]=0x00;
		SETDATAPOINTVALUE_1B[15]=0x01;
		SETDATAPOINTVALUE_1B[16]=0x00;
		SETDATAPOINTVALUE_1B[17]=0x00;
		SETDATAPOINTVALUE_1B[18]=0x03;
		SETDATAPOINTVALUE_1B[19]=0x01;

		SETDATAPOINTVALUE_2B = new byte[22];
		SETDATAPOINTVALUE_2B[0]=(byte)0x06;
		SETDATAPOINTVALUE_2B[1]=(byte)0x20;
		SETDATAPOINTVALUE_2B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_2B[3]=(byte)0x80;
		SETDATAPOINTVALUE_2B[5]=0x16;
		SETDATAPOINTVALUE_2B[6]=0x04;
		SETDATAPOINTVALUE_2B[7]=0x00;
		SETDATAPOINTVALUE_2B[8]=0x00;
		SETDATAPOINTVALUE_2B[9]=0x00;
		SETDATAPOINTVALUE_2B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_2B[11]=0x06;
		SETDATAPOINTVALUE_2B[12]=0x00;
		SETDATAPOINTVALUE_2B[13]=0x00;
		SETDATAPOINTVALUE_2B[14]=0x00;
		SETDATAPOINTVALUE_2B[15]=0x01;
		SETDATAPOINTVALUE_2B[16]=0x00;
		SETDATAPOINTVALUE_2B[17]=0x00;
		SETDATAPOINTVALUE_2B[18]=0x03;
		SETDATAPOINTVALUE_2B[19]=0x02;
		SETDATAPOINTVALUE_2B[20]=0x00;
		SETDATAPOINTVALUE_2B[21]=0x00;

		SETDATAPOINTVALUE_3B = new byte[23];
		SETDATAPOINTVALUE_3B[0]=(byte)0x06;
		SETDATAPOINTVALUE_3B[1]=(byte)0x20;
		SETDATAPOINTVALUE_3B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_3B[3]=(byte)0x80;
		SETDATAPOINTVALUE_3B[5]=0x17;
		SETDATAPOINTVALUE_3B[6]=0x04;
		SETDATAPOINTVALUE_3B[7]=0x00;
		SETDATAPOINTVALUE_3B[8]=0x00;
		SETDATAPOINTVALUE_3B[9]=0x00;
		SETDATAPOINTVALUE_3B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_3B[11]=0x06;
		SETDATAPOINTVALUE_3B[12]=0x00;
		SETDATAPOINTVALUE_3B[13]=0x00;
		SETDATAPOINTVALUE_3B[14]=0x00;
		SETDATAPOINTVALUE_3B[15]=0x01;
		SETDATAPOINTVALUE_3B[16]=0x00;
		SETDATAPOINTVALUE_3B[17]=0x00;
		SETDATAPOINTVALUE_3B[18]=0x03;
		SETDATAPOINTVALUE_3B[19]=0x03;
		SETDATAPOINTVALUE_3B[20]=0x00;
		SETDATAPOINTVALUE_3B[21]=0x00;
		SETDATAPOINTVALUE_3B[22]=0x00;

		SETDATAPOINTVALUE_4B = new byte[24];
		SETDATAPOINTVALUE_4B[0]=(byte)0x06;
		SETDATAPOINTVALUE_4B[1]=(byte)0x20;
		SETDATAPOINTVALUE_4B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_4B[3]=(byte)0x80;
		SETDATAPOINTVALUE_4B[5]=0x18;
		SETDATAPOINTVALUE_4B[6]=0x04;
		SETDATAPOINTVALUE_4B[7]=0x00;
		SETDATAPOINTVALUE_4B[8]=0x00;
		SETDATAPOINTVALUE_4B[9]=0x00;
		SETDATAPOINTVALUE_4B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_4B[11]=0x06;
		SETDATAPOINTVALUE_4B[12]=0x00;
		SETDATAPOINTVALUE_4B[13]=0x00;
		SETDATAPOINTVALUE_4B[14]=0x00;
		SETDATAPOINTVALUE_4B[15]=0x01;
		SETDATAPOINTVALUE_4B[16]=0x00;
		SETDATAPOINTVALUE_4B[17]=0x00;
		SETDATAPOINTVALUE_4B[18]=0x03;
		SETDATAPOINTVALUE_4B[19]=0x04;
		SETDATAPOINTVALUE_4B[20]=0x00;
		SETDATAPOINTVALUE_4B[21]=0x00;
		SETDATAPOINTVALUE_4B[22]=0x00;
		SETDATAPOINTVALUE_4B[23]=0x00;

		SETDATAPOINTVALUE_6B = new byte[26];
		SETDATAPOINTVALUE_6B[0]=(byte)0x06;
		SETDATAPOINTVALUE_6B[1]=(byte)0x20;
		SETDATAPOINTVALUE_6B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_6B[3]=(byte)0x80;
		SETDATAPOINTVALUE_6B[5]=0x1A;
		SETDATAPOINTVALUE_6B[6]=0x04;
		SETDATAPOINTVALUE_6B[7]=0x00;
		SETDATAPOINTVALUE_6B[8]=0x00;
		SETDATAPOINTVALUE_6B[9]=0x00;
		SETDATAPOINTVALUE_6B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_6B[11]=0x06;
		SETDATAPOINTVALUE_6B[12]=0x00;
		SETDATAPOINTVALUE_6B[13]=0x00;
		SETDATAPOINTVALUE_6B[14]=0x00;
		SETDATAPOINTVALUE_6B[15]=0x01;
		SETDATAPOINTVALUE_6B[16]=0x00;
		SETDATAPOINTVALUE_6B[17]=0x00;
		SETDATAPOINTVALUE_6B[18]=0x03;
		SETDATAPOINTVALUE_6B[19]=0x06;
		SETDATAPOINTVALUE_6B[20]=0x00;
		SETDATAPOINTVALUE_6B[21]=0x00;
		SETDATAPOINTVALUE_6B[22]=0x00;
		SETDATAPOINTVALUE_6B[23]=0x00;
		SETDATAPOINTVALUE_6B[24]=0x00;
		SETDATAPOINTVALUE_6B[25]=0x00;

		SETDATAPOINTVALUE_8B = new byte[28];
		SETDATAPOINTVALUE_8B[0]=(byte)0x06;
		SETDATAPOINTVALUE_8B[1]=(byte)0x20;
		SETDATAPOINTVALUE_8B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_8B[3]=(byte)0x80;
		SETDATAPOINTVALUE_8B[5]=0x1C;
		SETDATAPOINTVALUE_8B[6]=0x04;
		SETDATAPOINTVALUE_8B[7]=0x00;
		SETDATAPOINTVALUE_8B[8]=0x00;
		SETDATAPOINTVALUE_8B[9]=0x00;
		SETDATAPOINTVALUE_8B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_8B[11]=0x06;
		SETDATAPOINTVALUE_8B[12]=0x00;
		SETDATAPOINTVALUE_8B[13]=0x00;
		SETDATAPOINTVALUE_8B[14]=0x00;
		SETDATAPOINTVALUE_8B[15]=0x01;
		SETDATAPOINTVALUE_8B[16]=0x00;
		SETDATAPOINTVALUE_8B[17]=0x00;
		SETDATAPOINTVALUE_8B[18]=0x03;
		SETDATAPOINTVALUE_8B[19]=0x08;
		SETDATAPOINTVALUE_8B[20]=0x00;
		SETDATAPOINTVALUE_8B[21]=0x00;
		SETDATAPOINTVALUE_8B[22]=0x00;
		SETDATAPOINTVALUE_8B[23]=0x00;
		SETDATAPOINTVALUE_8B[24]=0x00;
		SETDATAPOINTVALUE_8B[25]=0x00;
		SETDATAPOINTVALUE_8B[26]=0x00;
		SETDATAPOINTVALUE_8B[27]=0x00;

		SETDATAPOINTVALUE_10B = new byte[30];
		SETDATAPOINTVALUE_10B[0]=(byte)0x06;
		SETDATAPOINTVALUE_10B[1]=(byte)0x20;
		SETDATAPOINTVALUE_10B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_10B[3]=(byte)0x80;
		SETDATAPOINTVALUE_10B[5]=0x1E;
		SETDATAPOINTVALUE_10B[6]=0x04;
		SETDATAPOINTVALUE_10B[7]=0x00;
		SETDATAPOINTVALUE_10B[8]=0x00;
		SETDATAPOINTVALUE_10B[9]=0x00;
		SETDATAPOINTVALUE_10B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_10B[11]=0x06;
		SETDATAPOINTVALUE_10B[12]=0x00;
		SETDATAPOINTVALUE_10B[13]=0x00;
		SETDATAPOINTVALUE_10B[14]=0x00;
		SETDATAPOINTVALUE_10B[15]=0x01;
		SETDATAPOINTVALUE_10B[16]=0x00;
		SETDATAPOINTVALUE_10B[17]=0x00;
		SETDATAPOINTVALUE_10B[18]=0x03;
		SETDATAPOINTVALUE_10B[19]=0x0A;
		SETDATAPOINTVALUE_10B[20]=0x00;
		SETDATAPOINTVALUE_10B[21]=0x00;
		SETDATAPOINTVALUE_10B[22]=0x00;
		SETDATAPOINTVALUE_10B[23]=0x00;
		SETDATAPOINTVALUE_10B[24]=0x00;
		SETDATAPOINTVALUE_10B[25]=0x00;
		SETDATAPOINTVALUE_10B[26]=0x00;
		SETDATAPOINTVALUE_10B[27]=0x00;
		SETDATAPOINTVALUE_10B[28]=0x00;
		SETDATAPOINTVALUE_10B[29]=0x00;

		SETDATAPOINTVALUE_14B = new byte[34];
		SETDATAPOINTVALUE_14B[0]=(byte)0x06;
		SETDATAPOINTVALUE_14B[1]=(byte)0x20;
		SETDATAPOINTVALUE_14B[2]=(byte)0xF0;
		SETDATAPOINTVALUE_14B[3]=(byte)0x80;
		SETDATAPOINTVALUE_14B[5]=0x22;
		SETDATAPOINTVALUE_14B[6]=0x04;
		SETDATAPOINTVALUE_14B[7]=0x00;
		SETDATAPOINTVALUE_14B[8]=0x00;
		SETDATAPOINTVALUE_14B[9]=0x00;
		SETDATAPOINTVALUE_14B[10]=(byte)0xF0;
		SETDATAPOINTVALUE_14B[11]=0x06;
		SETDATAPOINTVALUE_14B[12]=0x00;
		SETDATAPOINTVALUE_14B[13]=0x00;
		SETDATAPOINTVALUE_14B[14]=0x00;
		SETDATAPOINTVALUE_14B[15]=0x01;
		SETDATAPOINTVALUE_14B[16]=0x00;
		SETDATAPOINTVALUE_14B[17]=0x00;
		SETDATAPOINTVALUE_14B[18]=0x03;
		SETDATAPOINTVALUE_14B[19]=0x0E;
		SETDATAPOINTVALUE_14B[20]=0x00;
		SETDATAPOINTVALUE_14B[21]=0x00;
		SETDATAPOINTVALUE_14B[22]=0x00;
		SETDATAPOINTVALUE_14B[23]=0x00;
		SETDATAPOINTVALUE_14B[24]=0x00;
		SETDATAPOINTVALUE_14B[25]=0x00;
		SETDATAPOINTVALUE_14B[26]=0x00;
		SETDATAPOINTVALUE_14B[27]=0x00;
		SETDATAPOINTVALUE_14B[28]=0x00;
		SETDATAPOINTVALUE_14B[29]=0x00;
		SETDATAPOINTVALUE_14B[30]=0x00;
		SETDATAPOINTVALUE_14B[31]=0x00;
		SETDATAPOINTVALUE_14B[32]=0x00;
		SETDATAPOINTVALUE_14B[33]=0x00;
	}

}
