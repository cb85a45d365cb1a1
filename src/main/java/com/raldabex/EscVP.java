/*
 * Drives a projector that speaks the ESC/VP21 text protocol over one TCP socket, from a dedicated
 * monitor thread. monitor reads this server's options, connects, and for network links sends a
 * fixed handshake first. Its loop then runs one queued "function=value" command through
 * commandExecutor, polls power and, while powered, source, lamp, luminance, signal selector and
 * mute. processResponse stores each reading in the cached fields and publishes only changes
 * through ioWrite, which also refreshes the GUI. keypad turns GUI key ids into ioSet requests.
 * Most private helpers return true on failure and false on success.
 */
package com.raldabex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EscVP {
	
	private String serverName;
	private InetSocketAddress serverSocket;
	/**
	 * Both defaults hold unless the options string overrides them; pollInterval is in
	 * milliseconds.
	 */
	private boolean guiSupport = true;
	private long pollInterval = 3000;
	private boolean serial = false;
	private ArrayBlockingQueue<String> ioqtx = null;
	private ioMonitor me;
	
	/**
	 * Cached projector state, with -1 (or an empty source) meaning unknown, so the first valid
	 * reading always differs and is published.
	 */
	private int online = -1;
	private int power = -1;
	private int lamp = -1;
	private int luminance = -1;
	private int mute = -1;
	private int msel = -1;
	private String source = "";
	
	/**
	 * Power state code: 1 on, 2 warming, 3 cooling, 4 off (reply 00 or 04), 5 error.
	 */
	private int status = -1;
	
	// EPSON ESC/VP21 commands
	private static final byte connectCmd[] = { 'E', 'S', 'C', '/', 'V', 'P', '.', 'n', 'e', 't', 0x10, 0x03, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Queries end with a carriage return. processResponse tells them apart by array identity, so
	 * these same static arrays must be passed, not copies.
	 */
	private static final byte checkPower[] = "PWR?\r".getBytes();
	private static final byte checkSource[] = "SOURCE?\r".getBytes();
	private static final byte checkMsel[] = "MSEL?\r".getBytes();
	private static final byte checkLamp[] = "LAMP?\r".getBytes();
	private static final byte checkLuminance[] = "LUMINANCE?\r".getBytes();
	private static final byte checkMute[] = "MUTE?\r".getBytes();
	private static final byte powerOnCmd[] = "PWR ON\r".getBytes();
	private static final byte powerOffCmd[] = "PWR OFF\r".getBytes();
	private static final byte luminLowCmd[] = "LUMINANCE 01\r".getBytes();
	private static final byte luminHighCmd[] = "LUMINANCE 00\r".getBytes();
	private static final byte luminMiddleCmd[] = "LUMINANCE 02\r".getBytes();
	private static final byte muteOnCmd[] = "MUTE ON\r".getBytes();
	private static final byte muteOffCmd[] = "MUTE OFF\r".getBytes();
	private static final byte mselBlackCmd[] = "MSEL 00\r".getBytes();
	private static final byte mselBlueCmd[] = "MSEL 01\r".getBytes();
	private static final byte mselLogoCmd[] = "MSEL 02\r".getBytes();
	private static final String sourceCmd = "SOURCE ";
	
	/**
	 * Blocks for the thread's whole life and returns only after me.quit is set or an exception
	 * ends the loop. The server is marked uninitialized until the first error-free poll.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		serverSocket = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "] - socket: " + serverSocket);
		this.me = me;
		
		// Parse configuration options
		String options[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma-separated name=value pairs; a bare name such as "gui" counts as
		// "true", and "pollinterval=5" gives 5000 ms.
		for (int i=0; i < options.length; i++) {
			
			// Split option into name and value
			String keys[] = options[i].split("=");
			if (keys.length >= 1) {
				String OptionName = keys[0].trim().toLowerCase();
				String OptionValue = keys.length == 1 ? "true" : keys[1].trim().toLowerCase();
				
				if (OptionName.equalsIgnoreCase("gui")) {
					if (OptionValue.equalsIgnoreCase("true"))
						guiSupport = true;
					else if (OptionValue.equalsIgnoreCase("false"))
						guiSupport = false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
				} else if (OptionName.equalsIgnoreCase("pollinterval")) {
					try {
						pollInterval = Integer.parseInt(OptionValue) * 1000;
					} catch (NumberFormatException e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
					}
				}  else if (OptionName.equalsIgnoreCase("serial")) {
					if (OptionValue.equalsIgnoreCase("true"))
						serial = true;
					else if (OptionValue.equalsIgnoreCase("false"))
						serial = false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - serial ignored");
				}
			}
		}
		
		// A failing user startup hook is logged and does not stop the monitor.
		try {
			user.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		};
		// Index 0 fires plain "IOSTART" and index 3 fires "IOSTART3"; the name-based event below
		// fires in both cases.
		if (ioIndex > 0)
			events.eventsExec("IOSTART" + String.valueOf(ioIndex), 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		
		if (guiSupport) {
			PluginsWrapper.register(serverName, 14, this);
		}
		
		Socket sock = null;
		DataOutputStream out = null;
		InputStreamReader in = null;
		String item = null;
		
		// Heartbeat is set before the connect attempt, which can block for up to 3 seconds.
		me.heartbeat = System.currentTimeMillis();
		
		// Open Connection to Server
		try {
			// Connect waits at most 3 seconds. A failure sets quit, so the loop is skipped and the
			// offline state is written below.
			sock = new Socket();
			sock.connect(serverSocket, 3000);
			sock.setSoTimeout(6000);
			out = new DataOutputStream(sock.getOutputStream());
			in = new InputStreamReader(sock.getInputStream());
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Connection error [" + serverName + "] - " + e.getLocalizedMessage());
			me.quit = true;
		}
		
		
		// Main thread loop (exit on quit request or exception)
		try {
			// Each pass sends at most one client command, then polls status, then waits up to
			// pollInterval for the next queued item, so a new command is handled as soon as it
			// arrives.
			while (!me.quit) {
				
				boolean error = false;
				// The network handshake is sent only until the first successful pass sets online
				// to 1; serial links never send it.
				if (!serial && online != 1) {
					error = vpNetConnect(in, out);
				}				
				if (!error) {
					
					// Execute Command
					if (item != null) {
						// Items have the form "function=value"; "power=on" splits into "power" and
						// "on", both trimmed.
						int equalidx = item.indexOf('=');
						if (commandExecutor(in, out, item.substring(0, equalidx).trim(), item.substring(equalidx + 1).trim())) {
							if (Configuration.verboseLog)
								raldabex.messageLog("ioMonitor - Error executing command '" + item + "' [" + serverName + "]");
							error = true;
						}
					}
					
					// Retrieve VP status
					String rsp = vp21SendGet(in, out, checkPower);
					if (processResponse(rsp, checkPower)) error = true;
					// Further queries run only while power reads on; warming, cooling, standby or
					// error states are not polled further.
					if (power == 1) {
						rsp = vp21SendGet(in, out, checkSource);
						if (processResponse(rsp, checkSource)) error = true;
						rsp = vp21SendGet(in, out, checkLamp);
						if (processResponse(rsp, checkLamp)) error = true;
						rsp = vp21SendGet(in, out, checkLuminance);
						if (processResponse(rsp, checkLuminance)) error = true;
						rsp = vp21SendGet(in, out, checkMsel);
						if (processResponse(rsp, checkMsel)) error = true;
						rsp = vp21SendGet(in, out, checkMute);
						if (processResponse(rsp, checkMute)) error = true;
					}
					
					// Set connection state online
					if (online != 1) {
						online = 1;
						ioWrite("connection", "online");
						SystemState.ioServersInitializedSet(ioIndex, true);
					}
				}
					
				// Update heartbeat when no error
				if (!error)								
					me.heartbeat = System.currentTimeMillis();
				
				// Wait for a new command from client
				item = ioqtx.poll(pollInterval, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
			me.quit = true;
		} finally {
			// Each close is guarded on its own, so a stream left null by a failed connect does not
			// stop the others from closing.
			try { in.close(); } catch (Exception e) { };
			try { out.close(); } catch (Exception e) { };
			try { sock.close(); } catch (Exception e) { };
		}
		
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioServersInitializedSet(ioIndex, false);
		ioWrite("connection", "offline");
	}
	
	/**
	 * Expects "FUNCTION.VALUE"; "power.on" becomes ioSet("power", "1"), while unknown functions or
	 * values and ids without exactly one dot do nothing. Always returns an empty string.
	 */
	public String keypad(String id) {
		
		// Key id format: FUNCTION.VALUE
		String keySp[] = id.split("\\.");
		if (keySp.length != 2)
			return "";
		
		if (keySp[0].equalsIgnoreCase("power")) {
			if (keySp[1].equalsIgnoreCase("on")) {
				ioSet("power", "1");
			} else if (keySp[1].equalsIgnoreCase("off")) {
				ioSet("power", "0");
			}
		} else if (keySp[0].equalsIgnoreCase("luminance")) {
			if (keySp[1].equalsIgnoreCase("low")) {
				ioSet("luminance", "low");
			} else if (keySp[1].equalsIgnoreCase("high")) {
				ioSet("luminance", "high");
			}  else if (keySp[1].equalsIgnoreCase("middle")) {
				ioSet("luminance", "middle");
			} 
		} else if (keySp[0].equalsIgnoreCase("mute")) {
			if (keySp[1].equalsIgnoreCase("on")) {
				ioSet("mute", "1");
			} else if (keySp[1].equalsIgnoreCase("off")) {
				ioSet("mute", "0");
			}
		} else if (keySp[0].equalsIgnoreCase("msel")) {
			if (keySp[1].equalsIgnoreCase("black")) {
				ioSet("msel", "black");
			} else if (keySp[1].equalsIgnoreCase("blue")) {
				ioSet("msel", "blue");
			} else if (keySp[1].equalsIgnoreCase("logo")) {
				ioSet("msel", "logo");
			}
		} else if (keySp[0].equalsIgnoreCase("source")) {
			// The source value is passed through unchanged, with no check against a list.
			ioSet("source", keySp[1]);
		}
		
		return "";
	}
	
	/**
	 * Returns true only when a send fails or throws. An unknown function or value sends nothing
	 * and counts as success.
	 */
	private boolean commandExecutor(InputStreamReader in, DataOutputStream out, String function, String value) {
		
		try {
			// output.power ON/OFF (0/1, on/off) - Power On / Off
			if (function.equalsIgnoreCase("power")) {
				if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("on"))
					return vp21SendSet(in, out, powerOnCmd);
				else if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("off"))
					return vp21SendSet(in, out, powerOffCmd);
			// output.luminance (low/high/middle) - Luminance
			} else  if (function.equalsIgnoreCase("luminance")) {
				if (value.equalsIgnoreCase("low"))
					return vp21SendSet(in, out, luminLowCmd);
				else if (value.equalsIgnoreCase("high"))
					return vp21SendSet(in, out, luminHighCmd);
				else if (value.equalsIgnoreCase("middle"))
					return vp21SendSet(in, out, luminMiddleCmd);
			// output.mute ON/OFF (0/1, on/off) - Mute On / Off
			} else  if (function.equalsIgnoreCase("mute")) {
				if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("on"))
					return vp21SendSet(in, out, muteOnCmd);
				else if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("off"))
					return vp21SendSet(in, out, muteOffCmd);
			// output.msel - Multi Signal Selector
			} else  if (function.equalsIgnoreCase("msel")) {
				if (value.equalsIgnoreCase("black"))
					return vp21SendSet(in, out, mselBlackCmd);
				else if (value.equalsIgnoreCase("blue"))
					return vp21SendSet(in, out, mselBlueCmd);
				else if (value.equalsIgnoreCase("logo"))
					return vp21SendSet(in, out, mselLogoCmd);
			// output.source - Input signal
			} else  if (function.equalsIgnoreCase("source")) {
				// A value "X" is sent as "SOURCE X\r".
				return vp21SendSet(in, out, (sourceCmd + value + '\r').getBytes());
			// output.command - Generic command
			} else  if (function.equalsIgnoreCase("command")) {
				// Sends the value as raw protocol text with a carriage return added.
				return vp21SendSet(in, out, (value + '\r').getBytes());
			}
		} catch (Exception e) {
			raldabex.errorLog("commandExecutor - Exception in thread [" + serverName + "] - " + e.getLocalizedMessage());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Discards stale input, sends the 16-byte header and reads exactly 16 reply characters,
	 * waiting up to 20 seconds for each. The reply is rejected unless position 11 is 0x03 and
	 * position 14 is 0x20.
	 */
	private boolean vpNetConnect(InputStreamReader in, DataOutputStream out) throws IOException {
		
		clear(in);
		out.write(connectCmd);
		out.flush();
		
		int buff[] = new int[16];
		for (int i=0; i < 16; i++) {
			if (!waitTillready(in))
				return true;
			buff[i] = in.read();
		}
		
		if (buff[11] != 0x03 || buff[14] != 0x20) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Polls every 50 ms instead of blocking on read. It gives up after 20 seconds or as soon as
	 * quit is set, so a shutdown request ends any pending exchange.
	 */
	private boolean waitTillready(InputStreamReader in) throws IOException {
		long start = System.currentTimeMillis();
		while (!in.ready()) {
			if (me.quit)
				return false;
			if (System.currentTimeMillis() > start + 20000) // 20 seconds timeout
				return false;
			try { Thread.sleep(50); } catch (InterruptedException ie) { };
		}
		
		return true;
	}
	
	/**
	 * Drops whatever is already buffered so the next read belongs to the command about to be sent.
	 */
	private void clear(InputStreamReader in) throws IOException {
		while(in.ready())
			in.skip(1);
	}
	
	/**
	 * Reads the reply up to the carriage return, then requires the ':' prompt. "PWR=01\r:" yields
	 * "PWR=01", while a timeout or any other prompt yields null.
	 */
	private String vp21SendGet(InputStreamReader in, DataOutputStream out, byte[] cmd) throws IOException { // return null in case of timeout
		
		clear(in);
		out.write(cmd);
		out.flush();
		
		if (!waitTillready(in))
			return null;
		
		StringBuffer buff = new StringBuffer();
		char c;
		
		while (((c = (char) in.read()) != '\r')) {
			buff.append(c);
			if (!waitTillready(in))
				return null;
		}
		
		if (!waitTillready(in))
			return null;
		if ((char) in.read() != ':')
			return null;
		
		return buff.toString().trim();
	}
	
	/**
	 * A set command gets no text back, only the ':' prompt, so a single character decides success.
	 */
	private boolean vp21SendSet(InputStreamReader in, DataOutputStream out, byte[] cmd) throws IOException { // return false if success
		
		clear(in);
		out.write(cmd);
		out.flush();
		
		if (!waitTillready(in))
			return true;
		
		if ((char) in.read() == ':')
			return false;
		
		return true;
	}
	
	/**
	 * Returns true for a null reply, a reply without exactly one '=' or with the wrong keyword, or
	 * an unlisted value. Each field is written only when it changes, so repeated polls do not
	 * flood SystemState.
	 */
	private boolean processResponse(String response, byte[] request) {
		
		if (response == null)
			return true;
		
		// Uses array identity, which matches because monitor passes the static query arrays
		// themselves.
		if (request.equals(checkPower)) {
			
			String prms[] = response.split("=");
			if (prms.length != 2 || !prms[0].trim().equalsIgnoreCase("PWR"))
				return true;
			
			// Every non-01 state reports power 0, so a warming projector still shows power off
			// with status "warming".
			if (prms[1].trim().equalsIgnoreCase("01")) {
				if (power != 1) {
					power = 1;
					ioWrite("power", "1");
				}
				if (status != 1) {
					status = 1;
					ioWrite("status", "on");
				}
			} else if (prms[1].trim().equalsIgnoreCase("00") || prms[1].trim().equalsIgnoreCase("04")) {
				if (power != 0) {
					power = 0;
					ioWrite("power", "0");
				}
				if (status != 4) {
					status = 4;
					ioWrite("status", "off");
				}
			} else if (prms[1].trim().equalsIgnoreCase("02")) {
				if (power != 0) {
					power = 0;
					ioWrite("power", "0");
				}
				if (status != 2) {
					status = 2;
					ioWrite("status", "warming");
				}
			} else if (prms[1].trim().equalsIgnoreCase("03")) {
				if (power != 0) {
					power = 0;
					ioWrite("power", "0");
				}
				if (status != 3) {
					status = 3;
					ioWrite("status", "cooling");
				}
			} else if (prms[1].trim().equalsIgnoreCase("05")) {
				if (power != 0) {
					power = 0;
					ioWrite("power", "0");
				}
				if (status != 5) {
					status = 5;
					ioWrite("status", "error");
				}
			} else
				return true;
			
		} else if (request.equals(checkSource)) {
			
			String prms[] = response.split("=");
			if (prms.length != 2 || !prms[0].trim().equalsIgnoreCase("SOURCE"))
				return true;
			
			String src = prms[1].trim();
			if (!source.equals(src)) {
				source = src;
				ioWrite("source", source);
			}
				
		} else if (request.equals(checkLamp)) {
			
			String prms[] = response.split("=");
			if (prms.length != 2 || !prms[0].trim().equalsIgnoreCase("LAMP"))
				return true;
			
			// Accepts lamp hours from 0 to 65535; values outside that range count as a parse
			// error.
			int lh = Integer.parseInt(prms[1].trim());
			if (lh < 0 || lh > 65535)
				return true;
			
			if (lamp != lh) {
				lamp = lh;
				ioWrite("lamp", String.valueOf(lh));
			}
				
		} else if (request.equals(checkLuminance)) {
			
			String prms[] = response.split("=");
			if (prms.length != 2 || !prms[0].trim().equalsIgnoreCase("LUMINANCE"))
				return true;
			
			// Reply codes map to names that do not follow numeric order: 00 is high, 01 low, 02
			// middle, matching the set commands above.
			if (prms[1].trim().equalsIgnoreCase("00")) {
				if (luminance != 0) {
					luminance = 0;
					ioWrite("luminance", "high");
				}
			} else if (prms[1].trim().equalsIgnoreCase("01")) {
				if (luminance != 1) {
					luminance = 1;
					ioWrite("luminance", "low");
				}
			} else if (prms[1].trim().equalsIgnoreCase("02")) {
				if (luminance != 2) {
					luminance = 2;
					ioWrite("luminance", "middle");
				}
			} else
				return true;
			
		} else if (request.equals(checkMute)) {
			
			String prms[] = response.split("=");
			if (prms.length != 2 || !prms[0].trim().equalsIgnoreCase("MUTE"))
				return true;
			
			if (prms[1].trim().equalsIgnoreCase("OFF")) {
				if (mute != 0) {
					mute = 0;
					ioWrite("mute", "0");
				}
			} else if (prms[1].trim().equalsIgnoreCase("ON")) {
				if (mute != 1) {
					mute = 1;
					ioWrite("mute", "1");
				}
			} else 
				return true;

			
		} else if (request.equals(checkMsel)) {
			
			String prms[] = response.split("=");
			if (prms.length != 2 || !prms[0].trim().equalsIgnoreCase("MSEL"))
				return true;
			
			// 00 black, 01 blue, 02 logo, the same codes the msel set commands use.
			if (prms[1].trim().equalsIgnoreCase("00")) {
				if (msel != 0) {
					msel = 0;
					ioWrite("msel", "black");
				}
			} else if (prms[1].trim().equalsIgnoreCase("01")) {
				if (msel != 1) {
					msel = 1;
					ioWrite("msel", "blue");
				}
			} else if (prms[1].trim().equalsIgnoreCase("02")) {
				if (msel != 2) {
					msel = 2;
					ioWrite("msel", "logo");
				}
			} else 
				return true;
			
		}
			
		return false;
	}
	
	/**
	 * Publishes under "serverName.name" and then mirrors the value to the GUI.
	 */
	private void ioWrite(String name, String value) {
		SystemState.ioWrite(serverName + "." + name, value);
		uiSet(name, value);
	}
	
	/**
	 * Only the names handled here change widgets; any other name, such as status or source,
	 * reaches SystemState alone.
	 */
	private void uiSet(String name, String value) {
		if (guiSupport) {
			
			if (name.equals("connection")) {
				// The connection widget shows while the link is down and hides once it is online.
				if (value.equals("online"))
					SystemState.uiSet(serverName + ".connection", "visible", "false");
				else
					SystemState.uiSet(serverName + ".connection", "visible", "true");
				
			} else if (name.equals("power")) {
				// The detail widgets show only while power is on, and mute, luminance, lamp and
				// msel hide together when it is off.
				if (value.equals("1")) {
					SystemState.uiSet(serverName + ".power", "text", "ON");
					SystemState.uiSet(serverName + ".mute", "visible", "true");
					SystemState.uiSet(serverName + ".luminance", "visible", "true");
					SystemState.uiSet(serverName + ".lamp", "visible", "true");
					SystemState.uiSet(serverName + ".msel", "visible", "true");
				} else {
					SystemState.uiSet(serverName + ".power", "text", "OFF");
					SystemState.uiSet(serverName + ".mute", "visible", "false");
					SystemState.uiSet(serverName + ".luminance", "visible", "false");
					SystemState.uiSet(serverName + ".lamp", "visible", "false");
					SystemState.uiSet(serverName + ".msel", "visible", "false");
				}
			} else if (name.equals("mute")) {
				if (value.equals("1"))
					SystemState.uiSet(serverName + ".mute", "text", "ON");
				else
					SystemState.uiSet(serverName + ".mute", "text", "OFF");
					
			} else if (name.equals("luminance")) {
				if (value.equals("high")) {
					SystemState.uiSet(serverName + ".luminance", "text", "HIGH");
				} else if (value.equals("low")) {
					SystemState.uiSet(serverName + ".luminance", "text", "LOW");
				} else if (value.equals("middle")) {
				  SystemState.uiSet(serverName + ".luminance", "text", "MIDDLE");
				}
			} else if (name.equals("lamp")) {
				SystemState.uiSet(serverName + ".lamp", "text", value);
					
			} else if (name.equals("msel")) {
				if (value.equals("blue"))
					SystemState.uiSet(serverName + ".msel", "text", "BLUE");
				else if (value.equals("black"))
					SystemState.uiSet(serverName + ".msel", "text", "BLACK");
				else if (value.equals("logo"))
					SystemState.uiSet(serverName + ".msel", "text", "LOGO");
			}
		}
	}
	
	/**
	 * Posts a request under "serverName.name" to SystemState; this class sends nothing to the
	 * projector from here.
	 */
	private void ioSet(String name, String value) {
		SystemState.ioSet(serverName + "." + name, value);
	}
}
