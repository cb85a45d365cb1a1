/*
 * Runs one monitoring thread per configured I/O server, chosen by the server's numeric type from
 * the Configuration vectors at index ioIndex. Some types are handled inline: a binary byte-stream
 * reader, a values.xml poller, an XML tag stream over a raw HTTP request, multipart event streams
 * and an XML events/door-status poller. Every other known type is handed to a driver object whose
 * monitor method runs on this thread. The inline branches publish their socket in
 * SystemState.ioServersSocket, write point values through SystemState.ioWrite, and keep quit,
 * heartbeat and dispatcher up to date for other threads to read.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * One instance is bound to one ioIndex and does all its work inside run, so the branch selected by
 * the configured type decides how long the thread lives; when that branch's loop or driver call
 * returns, the thread ends.
 */
class ioMonitor extends Thread {

// Monitor thread, each IO server/driver has its own thread
// A monitor thread invokes the driver specific monitor method and may put output data in the thread
// Each monitor thread may have an associated RA communication port if properly configured

	public  long    heartbeat = 0;              // Milliseconds of the last server activity (useful for keepalive)
	/**
	 * Loop guard for the inline branches; each of them sets it to true on an unrecoverable read,
	 * connect or HTTP error, which ends the thread.
	 */
	public  boolean quit;
	/**
	 * Seeded from SystemState at construction; the binary-stream branch flips it to true on the
	 * first digital-outputs frame so the shared flag is set only once.
	 */
	private boolean initialized;                // IO Monitor thread complete startup indicator (useful to inhibit commands until finished)
	/**
	 * Set to true by most branches once startup events have run; the video-analysis branch and
	 * camera types whose last digit is 0 set it to false.
	 */
	public  boolean dispatcher;                 // Indicates that a IO Dispatcher thread is running (useful to forward commands when available)
	/**
	 * True only when a communication port with id "hwgio_" plus the server name exists, in which
	 * case bytes from the binary stream are copied into that port's receive queue.
	 */
	public  boolean comm = false;               // Indicates if an associated RA communication port is available
	/**
	 * Index into every Configuration.ioServers* vector and into the SystemState per-server arrays.
	 */
	private int ioIndex;
	/**
	 * Replaced on each reconnect in the branches that open raw sockets; the same object is stored
	 * in SystemState.ioServersSocket[ioIndex].
	 */
	private Socket ioSocket;
	private InetSocketAddress ioInetAddress = null;
	/**
	 * Receive queue shared with the communication port; stays null when comm is false.
	 */
	private ArrayBlockingQueue<Byte> commQueueRx = null;
 
	/**
	 * Request path of the events URL built by the type 7 branch; the response is scanned for event
	 * message elements.
	 */
	private final String HIDEDGE_XML_GETLAST10EVENTS =
		"/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3AEventMessages%20action%3D%22LR%22%20%20recordOffset%3D%220%22%20recordCount%3D%2240%22%2F%3E%0A%3C%2FVertXMessage%3E";
	/**
	 * Request path of the door-status URL built by the type 7 branch; only the first door element
	 * of the response is read.
	 */
	private final String HIDEDGE_XML_GETDOORSTATUS =
		"/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22LR%22%20responseFormat%3D%22status%22%20%2F%3E%0A%3C%2FVertXMessage%3E";

	/**
	 * Only records the index and the current initialized state; no connection is opened until
	 * start invokes run.
	 */
	public ioMonitor(int ioIndex) {
		this.ioIndex = ioIndex;
		this.initialized = (SystemState.ioServersInitializedGet(ioIndex));
	}

	/**
	 * Reads the server type once and runs the matching branch to completion; types with no
	 * matching branch make run return immediately.
	 */
	@Override
	public void run() {
		int type = Configuration.ioServersType.elementAt(ioIndex);
		// Frames start with 0xff 0xfa 0x2c followed by a command byte; every other byte is
		// passthrough data for the communication port.
		if(type == 1) { /* HWg binary I/O stream */
			int state;
			int commIndex;
			int cmd;
			InputStream in = null;
			String servername = Configuration.ioServersName.elementAt(ioIndex);
			state = 0;
			try {
				ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
				ioSocket = new Socket();
				// Connect waits at most 3 s; the 10 s read timeout below turns silence into
				// SocketTimeoutException, handled in the loop as a refresh rather than an error.
				ioSocket.connect(ioInetAddress, 3000);
				ioSocket.setSoTimeout(10000);
				in = ioSocket.getInputStream();
				// Published only after the connect succeeded, so other code that finds a non-null
				// socket here can write to it.
				SystemState.ioServersSocket[ioIndex] = ioSocket; /* the socket becomes available for output */
				quit = false;
			} catch(Exception e1) {
				raldabex.errorLog("ioMonitor - Generic exception [" + ioIndex +
						"] - " + e1.getLocalizedMessage());
				// The startup events below still run on a failed connect, but the read loop is
				// skipped and the thread goes straight to cleanup.
				quit = true;
			}
			/* User startup event before to be ready to process */
			try {
				// User startup hook first, then the IOSTART events; a failure in the user code is
				// logged and never stops the monitor.
				userCode.IOStartupEvent(ioIndex);
			} catch(Exception e) { /* Exception in the user event code */
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" +
						ioIndex + ") - " + e);
			}
			// A non-zero index fires both a numbered event (e.g. IOSTART3) and one named after the
			// server; index 0 fires only the plain IOSTART.
			if(ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}
			/* Communication port support */
			commIndex = Configuration.CommPortsId.indexOf("hwgio_" + servername);
			// The queue is looked up once; commIndex is reused inside the loop to decide whether
			// passthrough bytes are queued.
			if(commIndex >= 0) { /* communication port is present */
				comm = true;
				commQueueRx = Configuration.CommPortsQueueRx.elementAt(commIndex); // RA - Reception
			}
			dispatcher = true;
			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");
			/* State machine to read the HWg device */
			while(!quit) {
				try {
					// Each case consumes one byte (four in state 10) and picks the next state, so
					// a single loop iteration never blocks for more than one read timeout.
					switch(state) {
					case 0: // check for F
						cmd = in.read();
						// read returns -1 at end of stream; without this check -1 would be treated
						// as data and the loop would spin on a closed connection.
						if(cmd < 0) throw new java.io.EOFException("connection closed by the device"); // end of stream, not data
						if((cmd) == 0xff) {
							state = 1;
						} else {
							/* queue the data into the RA queue for future retrieve */
							if(commIndex >= 0) {
								// Drops the oldest queued byte when the queue is full, so put does
								// not wait and the newest data is kept.
								if(commQueueRx.remainingCapacity() == 0) commQueueRx.poll(); // free one space if queue full
								commQueueRx.put((byte) (cmd & 0xff));
							}
						}
						break;
					// A byte other than 0xfa or 0xff after a 0xff is discarded and the parser
					// resyncs from state 0.
					case 1: // check for FA
						cmd = in.read();
						switch(cmd) {
						case 0xfa: // got 0xff followed by 0xfa
							state = 2;
							break;
						// Two consecutive 0xff bytes stand for a single 0xff data byte; after
						// queuing it the case falls through into default to return to state 0.
						case 0xff: // a 0xff was received in the data stream
							/* queue the data into the RA queue for future retrieve */
							if(commIndex >= 0) {
								if(commQueueRx.remainingCapacity() == 0) commQueueRx.poll(); // free one space if queue full
								commQueueRx.put((byte) 0xff);
							}
						default:
							state = 0;
							break;
						}
						break;
					// Any byte other than 0x2c abandons the header and the byte is not queued as
					// data.
					case 2: // check for FA,
						if((in.read()) == 0x2c)
							state = 3;
						else
							state = 0;
						break;
					case 3: // command
						cmd = in.read();
						switch(cmd) {
						case 101: // 0xff,0xfa,0x65, sent after a polling
							state = 10; // read 4 bytes
							break;
						// Commands 52 and 150 are both followed by an input bitmap byte; 151 by an
						// output bitmap byte.
						case 52:
						case 150:
							state = 4;
							break;
						case 151:
							state = 5;
							break;
						default:
							state = 0;
							break;
						}
						break;
					// Each input bit is written inverted: a set bit gives "0". For example 0x05
					// gives i1="0", i2="1", i3="0" and i4 to i8 all "1".
					case 4: // digital inputs
						cmd = in.read();
						if((Configuration.verboseLog) || (Configuration.eventsLog))
							raldabex.messageLog("MONITOR HWG I/O: " + ioIndex +
									" - IN=" + Integer.toHexString(cmd).toUpperCase());
						// Walks the byte least significant bit first, shifting right once per
						// point, so bit 0 maps to point 1 and bit 7 to point 8.
						for(int p = 0; p < 8; p++) {
							SystemState.ioWrite(servername + ".i" + (p + 1), ((cmd & 0x1) == 1) ? "0" : "1");
							cmd >>>= 1;
						}
						state = 6;
						break;
					// Output bits are written as they are, so 0x05 gives o1="1", o2="0", o3="1"
					// and o4 to o8 "0".
					case 5: // digital outputs
						cmd = in.read();
						if((Configuration.verboseLog) || (Configuration.eventsLog))
							raldabex.messageLog("MONITOR HWG I/O: " + ioIndex +
									" - OUT=" + Integer.toHexString(cmd).toUpperCase());
						for(int p = 0; p < 8; p++) {
							SystemState.ioWrite(servername + ".o" + (p + 1), Integer.toString(cmd & 0x1));
							cmd >>>= 1;
						}
						// The first outputs frame marks the server as initialized, both locally
						// and in SystemState.
						if(!initialized) {
							initialized = true;
							SystemState.ioServersInitializedSet(ioIndex, true);
						}
						state = 6;
						break;
					// A frame tail is expected as 0xff followed by one more byte; a mismatch just
					// resets to state 0.
					case 6: // 0xff
						state = ((in.read()) == 0xff) ? 7 : 0;
						break;
					case 7: // final byte in an end of query
						cmd = in.read();
						// Short pause after each complete frame before looking for the next
						// header.
						Thread.sleep(5);
						state = 0;
						break;
					// Reply to command 101 carries four payload bytes that are read and ignored
					// before the frame tail.
					case 10: // read 4 unused bytes
						for (int j=0;j<4;j++) {
							cmd = in.read();
						}
						state = 6;
						break;
					}
					// Updated after every successfully processed step, so it tracks the time of
					// the last byte received.
					heartbeat = System.currentTimeMillis();
				} catch(SocketTimeoutException s) {
					// A read timeout means ten seconds of silence; the dispatcher is asked to
					// refresh and parsing restarts at state 0, so a partial frame is abandoned.
					SystemState.ioDispatchRefresh(ioIndex);
					state = 0;
				} catch(Exception e) {
					raldabex.errorLog("ioMonitor - Generic exception [" + ioIndex +
							"] - " + e.getLocalizedMessage());
					quit = true;
				}
			}
			// Release the channel immediately for output
			SystemState.ioServersSocket[ioIndex] = null;
			// Cleared from SystemState before closing so no other code picks up a socket that is
			// about to close; close errors are ignored.
			try {
				ioSocket.close();
			} catch(Exception e) {
			}
			// Marks the server uninitialized so commands are held back once the stream is gone.
			SystemState.ioServersInitializedSet(ioIndex, false);
		} else if(type == 2) { /* HWg values.xml polling */
			String servername;
			servername = Configuration.ioServersName.elementAt(ioIndex);
			int pollinterval = 1000;
			SystemState.ioServersInitializedSet(ioIndex, false);
			/* Load the configuration options */
			try {
				// Options are comma-separated key=value pairs. For "pollinterval=2000, x" the
				// interval becomes 2000 ms and "x" gets value "true" and is ignored; an unparsable
				// number logs an error and keeps the 1000 ms default.
				String options[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
				for (int j=0;j<options.length;j++) {
					try {
						String opt[] = options[j].split("=");
						String key = opt[0].trim().toLowerCase();
						String value = (opt.length == 1) ? "true" : opt[1].trim().toLowerCase();
						if (key.equals("pollinterval"))
							pollinterval = Integer.parseInt(value);
					} catch (Exception e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + servername + "] - ignored");
					}
				}
			} catch (Exception ex) {
			}
			/* User startup event before to be ready to process */
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch(Exception e) { /* Exception in the user event code */
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex +
						") - " + e);
			}
			if(ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}
			dispatcher = true;
			// Initialized is set before the first poll, unlike the binary-stream branch, which
			// waits for data.
			SystemState.ioServersInitializedSet(ioIndex, true);
			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");
			try {
				// Any connect, read or parse failure leaves this loop through the outer catch and
				// ends the thread.
				while(!quit) {
					ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
					ioSocket = new Socket();
					ioSocket.connect(ioInetAddress, 6000);
					SystemState.ioServersSocket[ioIndex] = ioSocket;
					// The helper closes its reader and writer, which also closes the socket, so
					// each iteration works on a fresh connection.
					hwgGetValuesXml(ioSocket, servername);
					long now = System.currentTimeMillis();
					// heartbeat here holds the planned start of the current poll. With interval
					// 1000, heartbeat 10000 and now 10300, t is 700: the thread sleeps 700 ms and
					// heartbeat becomes 11000, the next planned start. A poll longer than the
					// interval gives t <= 0, and the initial heartbeat of 0 makes t far negative;
					// both just restart timing from now. t above the interval (heartbeat in the
					// future) is treated the same way.
					long t = pollinterval - now + heartbeat;
					/* Manage timeout */
					if(t <= 0 || t > pollinterval)
						heartbeat = now;
					else {
						heartbeat = now + t;
						Thread.sleep(t);
					}
				}
			} catch(Exception e) { /* Generic communication error */
				raldabex.messageLog("ioMonitor [" + ioIndex + "] - Exception: " + e);
			}
			SystemState.ioServersInitializedSet(ioIndex, false);
		} else if(type == 4) { /* POS tag stream */
			String servername;
			servername = Configuration.ioServersName.elementAt(ioIndex);
			// Null until a digest challenge arrives; once set it is reused for every later
			// connection.
			DigestParams authparams = null;
			String tagid = null;
			int state = 0;
			// Collects every pos-prefixed parameter of the current tag so they can be written as
			// one value when the tag closes.
			StringBuffer posBuffer = null;
			// Track whether the current tag contained safetyswitch and menuitem, for the writes
			// done at the closing tag.
			boolean safetyswitch = false;
			boolean menuitem = false;
			SystemState.ioServersInitializedSet(ioIndex, false);
			/* User startup event before to be ready to process */
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch(Exception e) { /* Exception in the user event code */
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" +
						ioIndex + ") - " + e);
			}
			if(ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}
			SystemState.ioServersInitializedSet(ioIndex, true);
			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");
			dispatcher = true;
			try {
				ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
				while(!quit) {
					/* Loop to connect and wait until disconnection in case of error */
					ioSocket = new Socket();
					// Connect waits up to 6 s; the 15 s read timeout ends the connection through
					// the outer catch if the server goes silent.
					ioSocket.connect(ioInetAddress, 6000);
					ioSocket.setSoTimeout(15000); /* set timeout to 15s */
					SystemState.ioServersSocket[ioIndex] = ioSocket;
					BufferedReader in = new BufferedReader(new InputStreamReader(ioSocket.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ioSocket.getOutputStream()));
					// The request is written by hand and flushed only after the blank line that
					// ends the headers.
					out.write("GET /epe/pos/tagstream HTTP/1.1\r\n");
					out.write("Host: ");
					out.write(ioInetAddress.getHostName());
					out.write(':');
					out.write(Integer.toString(ioInetAddress.getPort()));
					out.write("\r\n");
					out.write("Connection: keep-alive\r\n");
					// The stored parameters are recomputed for each new request; if that yields
					// null, the request goes out without an Authorization header.
					if(authparams != null) { /* set after a digest challenge received on a previous connection */
						authparams = util.httpDigestAuth(authparams);
						if(authparams != null) {
							out.write("Authorization: ");
							out.write(authparams.authorization);
							out.write("\r\n");
						}
					}
					out.write("\r\n");
					out.flush();
					/* Read the input stream */
					while(true) {
						String line;
						// Blocks until a whole line arrives or the 15 s timeout fires.
						line = in.readLine();
						// End of stream stops the whole branch, not only this connection.
						if(line == null) {
							quit = true;
							break;
						} else if((authparams != null) || (!line.toLowerCase().startsWith("www-authenticate: digest"))) { // parse stream
							line = line.trim();
							// A response marker restarts parsing at state 1 and counts as activity
							// for heartbeat.
							if(line.equals("<response>")) {
								state = 1;
								heartbeat = System.currentTimeMillis();
							}
							switch(state) {
							// A new tag resets both flags and the position buffer, so no values
							// carry over from the previous tag.
							case 1: // check <TAG>
								if(line.equals("<TAG>")) {
									state = 2;
									safetyswitch = false;
									menuitem = false;
									posBuffer = new StringBuffer();
								}
								break;
							case 2: // check <tagid>
								int beginindex = line.indexOf("<tagid>");
								if(beginindex != -1) {
									int endindex = line.indexOf("</tagid>");
									if(endindex != -1) {
										// The offset 7 is the length of "<tagid>", so the id is
										// the text between the opening and closing tags.
										tagid = line.substring(beginindex + 7, endindex);
										state = 3;
									}
								}
								break;
							// Each line inside a tag is expected to be a single element such as
							// "<speed>4</speed>", giving param "speed" and value "4" written as
							// servername.tagid.speed.
							case 3: // parse tag
								if(line.equals("</TAG>")) {
									state = 0;
									// When a tag had no safetyswitch element, an empty string is
									// written so an earlier value for that tag does not remain.
									if(!safetyswitch) {
										SystemState.ioWrite(servername + "." + tagid + ".safetyswitch", "");
									}
									// A tag that carried menuitem has it written again as null
									// once the tag ends, after the value set while parsing.
									if(menuitem) {
										SystemState.ioWrite(servername + "." + tagid + ".menuitem", null);
									}
									// Written only if the tag had at least one position element.
									if(posBuffer.length() > 0) {
										SystemState.ioWrite(servername + "." + tagid + ".pos", posBuffer.toString());
									}
								} else {
									// The param is the first tag name on the line; the value is
									// taken only if a matching closing tag follows the opening
									// one, and lines without one are ignored.
									beginindex = line.indexOf("<");
									int endindex = line.indexOf(">");
									String param = ((beginindex != -1) && (endindex > beginindex)) ?
											line.substring(beginindex + 1, endindex) : "";
									int closeindex = line.indexOf("</" + param + ">");
									String value = ((param.length() > 0) && (closeindex > endindex)) ?
											line.substring(endindex + 1, closeindex) : "";
									if((param.length() > 0) && (value.length() > 0)) {
										// Position elements are folded into one string without the
										// "pos" prefix: "<pos1>12</pos1>" then "<pos2>7</pos2>"
										// give "1=12; 2=7".
										if(param.startsWith("pos")) {
											if(posBuffer.length() > 0) posBuffer.append("; ");
											posBuffer.append(param.substring(3));
											posBuffer.append('=');
											posBuffer.append(value);
										} else {
											SystemState.ioWrite(servername + "." + tagid + "." + param, value);
										}
										if((!safetyswitch) && (param.equals("safetyswitch"))) {
											safetyswitch = true;
										} else if((!menuitem) && (param.equals("menuitem"))) {
											menuitem = true;
										}
									}
								}
								// A tagid line inside the tag body updates tagid, so later
								// elements and the closing writes use the new id.
								beginindex = line.indexOf("<tagid>");
								if(beginindex != -1) {
									int endindex = line.indexOf("</tagid>");
									if(endindex != -1) {
										tagid = line.substring(beginindex + 7, endindex);
									}
								}
								break;
							}
						} else if(line.toLowerCase().startsWith("www-authenticate: digest")) {
							String u = Configuration.ioServersUser.elementAt(ioIndex);
							String p = Configuration.ioServersPassword.elementAt(ioIndex);
							// Offset 18 is the length of "www-authenticate: ", so only the header
							// value is passed, together with the configured user and password.
							authparams = util.httpDigestAuth(Arrays.asList(new String[] { line.substring(18) }),
									"GET", "/epe/pos/tagstream", u, p);
							// Leaves the read loop with quit still false, so the outer loop closes
							// this socket and sends the request again with credentials.
							break; // reconnect with authentication
						}
					} // while true
					// Closed after each inner loop, whether it ended on end of stream or to
					// reconnect for authentication.
					ioSocket.close();
				} // while not quit
			} catch(Exception e) { /* Generic communication error */
				raldabex.errorLog("ioMonitor - Generic exception [" + ioIndex +
						"] - " + e.getLocalizedMessage());
				quit = true;
			}
			SystemState.ioServersInitializedSet(ioIndex, false);
		} else if(type == 6) { /* Video analysis events stream */
			String servername;
			servername = Configuration.ioServersName.elementAt(ioIndex);
			boolean connected = false;
			URL ioUrl = null;
			URLConnection uc = null;
			String username = null;
			String password = null;
			DigestParams authparams = null;
			InputStream instream = null;
			BufferedReader inreader = null;
			// Wait between connect attempts; raised to 30 s after a 200 reply that was not a
			// multipart stream.
			long sleepmillis = 1000;
			String line = null;
			SystemState.ioServersInitializedSet(ioIndex, false);
			try {
				username = Configuration.ioServersUser.elementAt(ioIndex);
				password = Configuration.ioServersPassword.elementAt(ioIndex);
				String host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
				int port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
				// Built once from the configured host and port; a failure here ends the thread
				// before any startup event fires.
				ioUrl = new URL("http", host, port, "/cgi-bin/control.cgi?msubmenu=analysis&action=monitor");
			} catch(Exception e1) {
				raldabex.errorLog("ioMonitor - Initialization exception [" + ioIndex +
						"] - " + e1.getLocalizedMessage());
				return;
			}
			/* User startup event before to be ready to process */
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch(Exception e) { /* Exception in the user event code */
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" +
						ioIndex + ") - " + e);
			}
			if(ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}
			SystemState.ioServersInitializedSet(ioIndex, false);
			raldabex.messageLog("ioMonitor [" + ioIndex + "] started");
			// Set to false, so commands are not forwarded to this server.
			dispatcher = false;
			raldabex.messageLog("ioMonitor - started [" + ioIndex + "]");
			while(!quit) {
				try {
					long t = System.currentTimeMillis();
					heartbeat = t;
					// Connection setup runs only while not connected; once connected each loop
					// iteration reads one line.
					if(!connected) {
						uc = ioUrl.openConnection();
						uc.setConnectTimeout(6000);
						uc.setReadTimeout(6000);
						if(authparams != null) {
							authparams = util.httpDigestAuth(authparams);
							if(authparams != null) {
								uc.setRequestProperty("Authorization", authparams.authorization);
							}
						}
						// The response code is read before the body so a 401 can be answered with
						// credentials before any data is consumed.
						int code = util.httpResponseCode(uc);
						if(code == 200) {
							instream = uc.getInputStream();
							inreader = new BufferedReader(new InputStreamReader(instream));
							String contenttype = uc.getContentType();
							// Only a multipart stream counts as connected; any other 200 reply is
							// read up to 100000 bytes, closed, and retried after the longer wait.
							if(contenttype.startsWith("multipart/x-mixed-replace")) {
								connected = true;
							} else {
								/* Not a multipart stream: drain it and retry later */
								for(int i = 0; i < 100000; i++)
									if(instream.read() == -1) break;
								instream.close();
								sleepmillis = 30000;
							}
						} else if(code == 401) { // authentication required
							// A second 401 after credentials were already sent waits 1 s first, so
							// failed logins are retried at most once a second.
							if(authparams != null) {
								Thread.sleep(1000); // wait 1s (authentication error possibility)
								// from now on authenticate requests at most every 1s
							}
							// Parameters come from the challenge header; a null result ends the
							// branch, otherwise continue retries at once without the bottom sleep.
							authparams = util.httpDigestAuth(util.httpGetHeaderField(uc, "www-authenticate"),
									"GET", ioUrl.getFile(), username, password);
							if(authparams != null) {
								continue;
							} else {
								quit = true;
							}
						} else {
							// Any code other than 200 or 401 ends the thread.
							quit = true;
						}
					}
					if(connected) {
						line = inreader.readLine();
						// Expected form is "IV[name]:...H" or "...L". For "IV[Motion Detect]:H"
						// the event type is "motiondetect" and servername.va.motiondetect is set
						// to "1"; L gives "0" and other endings write nothing.
						if(line.startsWith("IV[")) {
							int sep = line.indexOf("]:");
							if(sep > 0) {
								String eventtype = line.substring(3, sep).toLowerCase().replaceAll(" ", "");
								if(eventtype.length() > 0) {
									if(line.endsWith("H")) {
										SystemState.ioWrite(servername + ".va." + eventtype, "1");
									} else if(line.endsWith("L")) {
										SystemState.ioWrite(servername + ".va." + eventtype, "0");
									}
								}
							}
						}
					}
				} catch(Exception e) {
					raldabex.errorLog("ioMonitor - Exception in thread loop [" + ioIndex +
							"] - " + e.getLocalizedMessage());
					quit = true;
				}
				// The sleep applies only while disconnected, so a connected stream is read back to
				// back.
				if(!connected) {
					try {
						Thread.sleep(sleepmillis);
					} catch(Exception e) {
					}
				}
			}
			// Drains and closes the last stream when the loop ends; errors, including a stream
			// that was never opened, are ignored.
			try {
				for(int i = 0; i < 100000; i++)
					if(instream.read() == -1) break;
				instream.close();
			} catch(Exception e) {
			}
			raldabex.errorLog("ioMonitor - quit [" + ioIndex + "]");
			SystemState.ioServersInitializedSet(ioIndex, false);
		} else if((type > 5000) && (type < 6000)) { /* Camera input events stream */
			String servername;
			servername = Configuration.ioServersName.elementAt(ioIndex);
			boolean connected = false;
			URL ioUrl = null;
			URLConnection uc = null;
			String username = null;
			String password = null;
			DigestParams authparams = null;
			InputStream instream = null;
			BufferedReader inreader = null;
			long sleepmillis = 1000;
			String line = null;
			SystemState.ioServersInitializedSet(ioIndex, false);
			try {
				username = Configuration.ioServersUser.elementAt(ioIndex);
				password = Configuration.ioServersPassword.elementAt(ioIndex);
				String host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
				int port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
				switch((type % 1000) / 100) {
				case 1:
					ioUrl = new URL("http", host, port, "/cgi-bin/io?submenu=input&action=monitor");
					break;
				case 2:
					ioUrl = new URL("http", host, port, "/cgi-bin/control.cgi?msubmenu=input&action=monitor");
					break;
				}
			} catch(Exception e1) {
				raldabex.errorLog("ioMonitor - Initialization exception [" + ioIndex +
						"] - " + e1.getLocalizedMessage());
				return;
			}
			if((type % 10) != 0) { // the last digit of the type enables the output dispatcher
				dispatcher = true;
				if(SystemState.ioServersSocket[ioIndex] == null) { /* if no socket in place */
					// A bare unconnected socket is stored so the server has a non-null socket
					// entry even though this branch sends nothing over TCP.
					SystemState.ioServersSocket[ioIndex] = new Socket(); /* placeholder socket, no tcp output */
				}
			} else {
				dispatcher = false;
			}
			/* User startup event before to be ready to process */
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch(Exception e) { /* Exception in the user event code */
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" +
						ioIndex + ") - " + e);
			}
			if(ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}
			SystemState.ioServersInitializedSet(ioIndex, true);
			raldabex.messageLog("ioMonitor - started [" + ioIndex + "]");
			while(!quit) {
				try {
					long t = System.currentTimeMillis();
					heartbeat = t;
					if(!connected) {
						uc = ioUrl.openConnection();
						uc.setConnectTimeout(6000);
						uc.setReadTimeout(6000);
						if(authparams != null) {
							authparams = util.httpDigestAuth(authparams);
							if(authparams != null) {
								uc.setRequestProperty("Authorization", authparams.authorization);
							}
						}
						// Same connection, authentication and retry handling as the video-analysis
						// branch, against the input monitor URL.
						int code = util.httpResponseCode(uc);
						if(code == 200) {
							instream = uc.getInputStream();
							inreader = new BufferedReader(new InputStreamReader(instream));
							String contenttype = uc.getContentType();
							if(contenttype.startsWith("multipart/x-mixed-replace")) {
								connected = true;
							} else {
								/* Not a multipart stream: drain it and retry later */
								for(int i = 0; i < 100000; i++)
									if(instream.read() == -1) break;
								instream.close();
								sleepmillis = 30000;
							}
						} else if(code == 401) { // authentication required
							if(authparams != null) {
								Thread.sleep(1000); // wait 1s (authentication error possibility)
								// from now on authenticate requests at most every 1s
							}
							authparams = util.httpDigestAuth(util.httpGetHeaderField(uc, "www-authenticate"),
									"GET", ioUrl.getFile(), username, password);
							if(authparams != null) {
								continue;
							} else {
								quit = true;
							}
						} else {
							quit = true;
						}
					}
					if(connected) {
						line = inreader.readLine();
						// Lines such as "IO12:L" are parsed by taking the digits between "IO" and
						// the colon: n=12, so servername.i12 becomes "0".
						if(line.startsWith("IO")) {
							int sep = line.indexOf(':');
							if(sep > 0) {
								try {
									int n = Integer.parseInt(line.substring(2, sep));
									if(line.endsWith("H")) {
										SystemState.ioWrite(servername + ".i" + n, "1");
									} else if(line.endsWith("L")) {
										SystemState.ioWrite(servername + ".i" + n, "0");
									}
								} catch(Exception e1) { // ignore lines without a numeric input index
								}
							}
						}
					}
				} catch(Exception e) {
					raldabex.errorLog("ioMonitor - Exception in thread loop [" + ioIndex +
							"] - " + e.getLocalizedMessage());
					quit = true;
				}
				if(!connected) {
					try {
						Thread.sleep(sleepmillis);
					} catch(Exception e) {
					}
				}
			}
			try {
				for(int i = 0; i < 100000; i++)
					if(instream.read() == -1) break;
				instream.close();
			} catch(Exception e) {
			}
			raldabex.errorLog("ioMonitor - quit [" + ioIndex + "]");
			SystemState.ioServersInitializedSet(ioIndex, false);
		} else if(type == 7) { // HID VertX/Edge
			String servername = Configuration.ioServersName.elementAt(ioIndex);
			URL ioEventsUrl = null;
			URL ioStatesUrl = null;
			String username = null;
			String password = null;
			long sleepmillis = 1000;
			// Together with topEventSeq this holds the key of the newest event already handled;
			// timestamps are compared as strings.
			String topEventTS = "";
			int topEventSeq = -1;
			// False until the first XML events reply has been scanned, so events already stored on
			// the device set the key without being reported.
			boolean synched = false;
			// Last connection state written, -1 before any; used so "online" is written once per
			// run rather than on every poll.
			int connection = -1;
			SystemState.ioServersInitializedSet(ioIndex, false);
			try {
				username = Configuration.ioServersUser.elementAt(ioIndex);
				password = Configuration.ioServersPassword.elementAt(ioIndex);
				String host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
				int port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
				// Port 443 selects https; any other port uses plain http.
				ioEventsUrl = new URL((port == 443) ? "https" : "http", host, port, HIDEDGE_XML_GETLAST10EVENTS);
				ioStatesUrl = new URL((port == 443) ? "https" : "http", host, port, HIDEDGE_XML_GETDOORSTATUS);
			} catch(Exception e1) {
				raldabex.errorLog("ioMonitor - Initialization exception [" + ioIndex +
						"] - " + e1.getLocalizedMessage());
				return;
			}
			dispatcher = true;
			if(SystemState.ioServersSocket[ioIndex] == null) { /* if no socket in place */
				SystemState.ioServersSocket[ioIndex] = new Socket(); /* placeholder socket, no tcp output */
			}
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch(Exception e) { /* Exception in the user event code */
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" +
						ioIndex + ") - " + e);
			}
			if(ioIndex > 0) {
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
				events.eventsExec("IOSTART" + servername, 0, 0, null);
			} else {
				events.eventsExec("IOSTART", 0, 0, null);
			}
			SystemState.ioServersInitializedSet(ioIndex, true);
			raldabex.messageLog("ioMonitor - started [" + ioIndex + "]");
			while(!quit) {
				try {
					long t = System.currentTimeMillis();
					heartbeat = t;
					// Read the last 40 events recorded
					HttpResponse resp = util.httpGet(ioEventsUrl, username, password);
					// A non-200 events reply ends the thread at once; break also skips the bottom
					// sleep.
					if(resp.code != 200) {
						quit = true;
						break;
					} else {
						if(resp.content.startsWith("<?xml")) { // good content on the door stream
							int seq = -1;
							String ts = "";
							// Scanning starts at the last character and moves toward the front:
							// each lastIndexOf starts one character before the previous match.
							int idx = resp.content.length() - 1;
							while((idx = resp.content.lastIndexOf("<hid:EventMessage ", idx - 1)) != -1) {
								try { // try to ignore garbage
									// 18 is the length of "<hid:EventMessage ", so message holds
									// the element's attributes up to "/>". Any parse failure skips
									// that message only.
									String message = resp.content.substring(idx + 18,resp.content.indexOf("/>", idx + 18)).trim();
									String messagets = util.readParamString(message, "timestamp");
									// seq numbers messages sharing one timestamp in scan order,
									// giving each a distinct key: three messages at the same time
									// get seq 0, 1 and 2.
									if(ts.equals(messagets)) {
										seq++;
									} else {
										seq = 0;
										ts = messagets;
									}
									int comp = topEventTS.compareTo(ts);
									// Skips anything not newer than the stored key. With stored
									// (T, 1), a message at (T, 1) is skipped and (T, 2) is handled
									// and becomes the new key.
									if((comp > 0) || ((comp == 0) && (topEventSeq >= seq))) continue;
									topEventTS = ts;
									topEventSeq = seq;
									if(synched) {
										int event;
										event = Integer.parseInt(util.readParamString(message, "eventType"));
										String s = util.readParamString(message, "readerAddress");
										// The reader address, when present, adds a path segment:
										// reader "2" gives points like
										// servername.2.access.granted; without it the segment is
										// omitted.
										String readeraddress = (s != null) ? "." + s : "";
										switch (event) {
										case 1022: // Card Not Found
											SystemState.ioWriteForced(servername + readeraddress + "." + "card.notfound", util.readParamString(message, "rawCardNumber"));
											break;
										case 1023: // PIN Not Found
											SystemState.ioWriteForced(servername + readeraddress + "." + "pin.notfound", util.readParamString(message, "rawCardNumber"));
											break;
										case 2020: // Access granted
											SystemState.ioWriteForced(servername + readeraddress + "." + "access.granted", util.readParamString(message, "surname"));
											break;
										case 2021: // Access Granted- Extended Time
											SystemState.ioWriteForced(servername + readeraddress + "." + "access.granted.extended", util.readParamString(message, "surname"));
											break;
										case 2024: // Access Denied - Schedule
											SystemState.ioWriteForced(servername + readeraddress + "." + "access.denied.schedule", util.readParamString(message, "surname"));
											break;
										case 2036: // Access Denied - Card Expired
											SystemState.ioWriteForced(servername + readeraddress + "." + "access.denied.expired", util.readParamString(message, "surname"));
											break;
										case 2043: // Card Not Assigned
											SystemState.ioWriteForced(servername + readeraddress + "." + "card.notassigned", util.readParamString(message, "rawCardNumber"));
											break;
										case 2046: // Access Denied - Expired PIN
											SystemState.ioWriteForced(servername + readeraddress + "." + "access.denied.pin.expired", util.readParamString(message, "surname"));
											break;
										case 4034: // Alarm Acknowledged
											SystemState.ioWriteForced(servername + readeraddress + "." + "alarm.acknowledged", util.readParamString(message, "ioState"));
											SystemState.ioWrite(servername + readeraddress + "." + "command.alarm", null);
											break;
										case 4035: // Door Lock at Schedule
											SystemState.ioWriteForced(servername + readeraddress + "." + "door.lock.schedule", util.readParamString(message, "ioState"));
											break;
										case 4036: // Door Unlock at Schedule
											SystemState.ioWriteForced(servername + readeraddress + "." + "door.unlock.schedule", util.readParamString(message, "ioState"));
											break;
										case 4041: // Door Forced
											SystemState.ioWriteForced(servername + readeraddress + "." + "alarm.door.forced", util.readParamString(message, "ioState"));
											break;
										case 4042: // Door Open
											SystemState.ioWriteForced(servername + readeraddress + "." + "alarm.open", util.readParamString(message, "ioState"));
											break;
										case 4043: // Device Tampered
											SystemState.ioWriteForced(servername + readeraddress + "." + "alarm.tamper", util.readParamString(message, "ioState"));
											break;
										case 7020: // Host Online
											break;
										case 12031: // Access granted - Manual Command
											SystemState.ioWriteForced(servername + readeraddress + "." + "access.granted.manual", util.readParamString(message, "commandStatus"));
											SystemState.ioWrite(servername + readeraddress + "." + "command.access", null);
											break;
										case 12032: // Unlock
											SystemState.ioWriteForced(servername + readeraddress + "." + "door.unlock", util.readParamString(message, "commandStatus"));
											SystemState.ioWrite(servername + readeraddress + "." + "command.door", null);
											break;
										case 12033: // Lock
											SystemState.ioWriteForced(servername + readeraddress + "." + "door.lock", util.readParamString(message, "commandStatus"));
											SystemState.ioWrite(servername + readeraddress + "." + "command.door", null);
											break;
										// Unlisted event numbers are written under their number
										// with value "1" and logged with the raw message.
										default:
											SystemState.ioWriteForced(servername + readeraddress + "." + event, "1");
											raldabex.errorLog("ioMonitor - HID unknown event [" + ioIndex + "] - " + message);
										break;
										}
									}
								} catch(Exception eei) {
								}
							}
							// Set after the first full scan, so only events arriving later reach
							// the switch above.
							synched = true;
						}
					}
					// Read the permanent door status
					try {
						// 100 ms pause between the events request and the status request.
						Thread.sleep(sleepmillis/10);
					} catch(Exception e) {
					}
					resp = util.httpGet(ioStatesUrl, username, password);
					if(resp.code != 200) {
						quit = true;
						break;
					} else {
						if(resp.content.startsWith("<?xml")) {
							// Only the first door element is read; the offset 10 skips "<hid:Door
							// " and the text up to ">" holds its attributes.
							int idx = resp.content.indexOf("<hid:Door ");
							try { // try to ignore garbage
								String message = resp.content.substring(idx + 10,resp.content.indexOf(">", idx + 10)).trim();
								SystemState.ioWrite(servername + "." + "state.name", util.readParamString(message, "doorName"));
								SystemState.ioWrite(servername + "." + "state.alarm.tamper", util.readParamString(message, "tamperAlarmState"));
								SystemState.ioWrite(servername + "." + "state.alarm.ac", util.readParamString(message, "acAlarmState"));
								SystemState.ioWrite(servername + "." + "state.alarm.battery", util.readParamString(message, "batteryAlarmState"));
								SystemState.ioWrite(servername + "." + "state.alarm.door.held", util.readParamString(message, "doorHeldAlarmState"));
								SystemState.ioWrite(servername + "." + "state.alarm.door.forced", util.readParamString(message, "doorForcedAlarmState"));
								SystemState.ioWrite(servername + "." + "state.relay", util.readParamString(message, "relayState"));
								SystemState.ioWrite(servername + "." + "state.relay.aux", util.readParamString(message, "auxRelayState"));
								SystemState.ioWrite(servername + "." + "state.relay.alert", util.readParamString(message, "relayAlertState"));
								// Written only on the first successful status read; the matching
								// "offline" write happens when the loop ends.
								if(connection != 1) {
									connection = 1;
									SystemState.ioWrite(servername + "." + "connection", "online");
								}
							} catch(Exception e) {
							}
						}
					}
				} catch(Exception e) {
					raldabex.errorLog("ioMonitor - Exception in thread loop [" + ioIndex +
							"] - " + e.getLocalizedMessage());
					quit = true;
				}
				try {
					// Fixed 1 s pause between polling rounds.
					Thread.sleep(sleepmillis);
				} catch(Exception e) {
				}
			}
			// Written unconditionally on exit, even if "online" was never reached.
			SystemState.ioWrite(servername + "." + "connection", "offline");
			raldabex.errorLog("ioMonitor - quit [" + ioIndex + "]");
			SystemState.ioServersInitializedSet(ioIndex, false);
		} else if(type == 8) { /* Domino */
			// From here each type constructs its driver and calls monitor, which runs on this
			// thread until it returns; the driver gets this object, with its public quit,
			// heartbeat, dispatcher and comm fields.
			Domino driver = new Domino();
			driver.monitor(ioIndex, this);
		} else if(type == 10) { /* Nuvo */
			Nuvo driver = new Nuvo();
			driver.monitor(ioIndex, this);
		} else if(type == 11) { /* Elsner */
			Elsner driver = new Elsner();
			driver.monitor(ioIndex, this);
		} else if(type == 12) { /* Yamaha Receiver */
			YamahaRX driver = new YamahaRX();
			driver.monitor(ioIndex, this);
		} else if(type == 13) { /* RayControl */
			RayControl driver = new RayControl();
			driver.monitor(ioIndex, this);
		} else if(type == 14) { /* EscVP */
			EscVP driver = new EscVP();
			driver.monitor(ioIndex, this);
		} else if(type == 15) { /* M-NET */
			MNet driver = new MNet();
			driver.monitor(ioIndex, this);
		} else if(type == 16) { /* Contatto */
			Contatto driver = new Contatto();
			driver.monitor(ioIndex, this);
		} else if(type == 17) { /* PowerOne */
			PowerOne driver = new PowerOne();
			driver.monitor(ioIndex, this);
		} else if(type == 18) { /* KNX BAOS */
			KnxBaos driver = new KnxBaos();
			driver.monitor(ioIndex, this);
		} else if(type == 19) { /* KNX Monitor */
			Knx driver = new Knx();
			driver.monitor(ioIndex, this);
		} else if(type == 9) { /* MyHome */
			MyHome driver = new MyHome();
			driver.monitor(ioIndex, this);
		} else if(type == 48) { /* MyHomeSDK */
			MyHomeSDK driver = new MyHomeSDK();
			driver.monitor(ioIndex, this);
		} else if(type == 21) { /* Airzone */
			Airzone driver = new Airzone();
			driver.monitor(ioIndex, this);
		} else if(type == 22) { /* Tridonic */
			Tridonic driver = new Tridonic();
			driver.monitor(ioIndex, this);
		} else if(type == 23) { /* Dummy IO */
			DummyIO driver = new DummyIO();
			driver.monitor(ioIndex, this);
		} else if(type == 24) { /* ISMG */
			ISMG driver = new ISMG();
			driver.monitor(ioIndex, this);
		} else if(type == 25) { /* Daikin */
			Daikin driver = new Daikin();
			driver.monitor(ioIndex, this);
		} else if(type == 26) { /* WXOnline */
			WXOnline driver = new WXOnline();
			driver.monitor(ioIndex, this);
		} else if(type == 27) { /* AxisDecoder */
			AxisDecoder driver = new AxisDecoder();
			driver.monitor(ioIndex, this);
		} else if(type == 28) { /* Guardall */
			Guardall driver = new Guardall();
			driver.monitor(ioIndex, this);
		} else if(type == 29) { /* Tlab */
			Tlab driver = new Tlab();
			driver.monitor(ioIndex, this);
		} else if(type == 30) { /* CSX75 */
			CSX75 driver = new CSX75();
			driver.monitor(ioIndex, this);
		} else if(type == 32) { /* FP2000 */
			FP2000 driver = new FP2000();
			// This driver is registered in SystemState for the duration of its monitor call and
			// unregistered when it returns.
			SystemState.ioServersMonitorThreadSet(ioIndex,driver);
			driver.monitor(ioIndex, this);
			SystemState.ioServersMonitorThreadSet(ioIndex,null);
		} else if(type == 31) { /* RIO */
			RIO driver = new RIO();
			driver.monitor(ioIndex, this);
		} else if(type == 33) { /* ELMO */
			ELMO driver = new ELMO();
			driver.monitor(ioIndex, this);
		} else if(type == 34) { // BACnet
			BACnet driver = new BACnet();
			driver.monitor(ioIndex, this);
		} else if(type == 35) { // ATS
			ATS driver = new ATS();
			driver.monitor(ioIndex, this);
		} else if(type == 36) {  // ATON
			ATON driver = new ATON();
			driver.monitor(ioIndex, this);
		} else if(type == 37) {  // GSM
			GSM driver = new GSM();
			driver.monitor(ioIndex, this);
		} else if(type == 38) {  // System Status
			SystemStatus driver = new SystemStatus();
			driver.monitor(ioIndex, this);
		} else if(type == 39) {  // INIM
			INIM driver = new INIM();
			driver.monitor(ioIndex, this);
		} else if(type == 40) {  // Wyrestorm
			Wyrestorm driver = new Wyrestorm();
			driver.monitor(ioIndex, this);
		} else if(type == 41) {  // SIP
			SIP driver = new SIP();
			driver.monitor(ioIndex, this);
		} else if(type == 42) {  // NOTIFIER
			NOTIFIER driver = new NOTIFIER();
			driver.monitor(ioIndex, this);
		} else if(type == 43) {  // Arduino
			Arduino driver = new Arduino();
			driver.monitor(ioIndex, this);
		} else if(type == 44) {  // Galaxy
			Galaxy driver = new Galaxy();
			driver.monitor(ioIndex, this);
		} else if(type == 45) {  // GKBus
			GKBus driver = new GKBus();
			driver.monitor(ioIndex, this);
		} else if(type == 3) { /* Modbus */
			Modbus driver = new Modbus();
			driver.monitor(ioIndex, this);
		} else if(type == 46) { /* Modbus Server */
			ModbusServer driver = new ModbusServer();
			driver.monitor(ioIndex, this);
		} else if(type == 47) {  // Hephais
			Hephais driver = new Hephais();
			driver.monitor(ioIndex, this);
		} else if(type == 49) {  // Paradox
			ParadoxDriver driver = new ParadoxDriver();
			driver.monitor(ioIndex, this);
		} else if(type == 50) {  // Bentel
			BentelDriver driver = new BentelDriver();
			driver.monitor(ioIndex, this);
		} else if(type == 51) {  // Tecnoalarm
			TecnoalarmDriver driver = new TecnoalarmDriver();
			driver.monitor(ioIndex, this);
		} else if(type == 52) {  // SSH
			SSH driver = new SSH();
			driver.monitor(ioIndex, this);
		} else if(type == 53) {  // HESA
			HESA driver = new HESA();
			driver.monitor(ioIndex, this);
		} else if(type == 54) {  // Networx
			Networx driver = new Networx();
			driver.monitor(ioIndex, this);
		} else if(type == 100) { /* Drivers wrapper */
			DriversWrapper driver = new DriversWrapper();
			driver.monitor(ioIndex, this);
		}
	}
	
	/**
	 * Sends one HTTP/1.0 request for values.xml and reads lines until the server closes the
	 * stream, writing the model and each entry's value, count and units as points.
	 */
	static void hwgGetValuesXml(Socket sock, String servername) throws Exception {
		// Parser state machine
		String sensorname = null;
		String sensorid = null;
		String line;
		int state;
		String linelow;
		int beginindex;
		int endindex;
		// A 6 s read timeout makes a stalled device raise SocketTimeoutException to the caller
		// instead of blocking the poll loop.
		sock.setSoTimeout(6000);
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
		// HTTP/1.0 without keep-alive lets the server close the connection after the reply, which
		// is what ends the read loop.
		out.write("GET /values.xml HTTP/1.0\r\n\r\n");
		out.flush();
		/* Reads the data stream from the device and extract the sensor values */
		state = 0;
		// State -1 is set only at end of stream; 0 is before the first entry, 1 is inside an entry
		// before its name, 2 is after the name.
		while(state != -1) {
			line = in.readLine();
			if(line != null) {
				try {
					linelow = line.toLowerCase();
					// This check is case-sensitive on the raw line, while the other tags are
					// searched in the lower-cased copy.
					if(line.indexOf("<Entry>") != -1) {
						state = 1;
						sensorid = null;
					}
					// An id may appear on any line of an entry and is stored whenever seen; it is
					// cleared at each new entry.
					if(state > 0) {
						beginindex = linelow.indexOf("<id>");
						if(beginindex != -1) {
							endindex = linelow.indexOf("</id>");
							sensorid = line.substring(beginindex + 4, endindex).replaceAll(" ", "");
						}
					}
					switch(state) {
					// The model is read only before the first entry.
					case 0:
						beginindex = linelow.indexOf("<model>");
						if(beginindex != (-1)) {
							endindex = linelow.indexOf("</model>");
							SystemState.ioWrite(servername + ".model", line.substring(beginindex + 7, endindex).trim());
						}
						break;
					case 1:
						beginindex = linelow.indexOf("<name>");
						if(beginindex != -1) {
							endindex = linelow.indexOf("</name>");
							// Spaces are removed, so a name "Temp 1" produces points like
							// servername.Temp1.
							sensorname = line.substring(beginindex + 6, endindex).replaceAll(" ", "");
							state = 2;
						}
						break;
					// Each line writes at most one of value, cnt or units; the checks run in that
					// order and the first match wins.
					case 2:
						beginindex = linelow.indexOf("<value>");
						if(beginindex != -1) {
							String key = (servername + "." + sensorname).toLowerCase();
							endindex = linelow.indexOf("</value>");
							// The lower-cased point name is mapped to the sensor id only the first
							// time it is seen, so later polls do not replace the stored id.
							if((sensorid != null) && (!SystemState.HwgMonitorNameIdMap.containsKey(key))) SystemState.HwgMonitorNameIdMap.put(key, sensorid);
							SystemState.ioWrite(servername + "." + sensorname,
								line.substring(beginindex + 7, endindex).trim());
							break;
						}
						beginindex = linelow.indexOf("<cnt>");
						if(beginindex != -1) {
							endindex = linelow.indexOf("</cnt>");
							SystemState.ioWrite(servername + "." + sensorname + ".cnt",
								line.substring(beginindex + 5, endindex).trim());
							break;
						}
						beginindex = linelow.indexOf("<units>");
						if(beginindex != -1) {
							endindex = linelow.indexOf("</units>");
							SystemState.ioWrite(servername + "." + sensorname + ".units",
								line.substring(beginindex + 7, endindex).trim());
						}
					}
				} catch(Exception e) {
					// A malformed line is logged with its text and parsing goes on with the next
					// line.
					raldabex.messageLog("ioMonitor [" + servername + "] - Exception:" + e + " at: " + line);
				}
			} else state = -1;
		}
		// Closing the wrapped streams also closes the socket passed in, so the caller opens a new
		// one for each poll.
		in.close();
		out.close();
	}
}
