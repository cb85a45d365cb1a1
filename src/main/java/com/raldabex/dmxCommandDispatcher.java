/*
 * Runs the output loop for one DMX universe, copying channel levels from SystemState to the device
 * chosen in Configuration: a UDP server, a serial Enttec interface, an io device, or nothing. Each
 * loop waits on SystemState.dmxDispatchWait, passing back the value it last returned, then sends
 * data and stamps heartbeat. Universe n uses global channels n*1000+1 to n*1000+512. In UDP mode
 * runKiss groups consecutive channels by mode, hands each group to merge, unmerge or write, and
 * publishes Configuration.dmxBusMerged for the monitor thread of the same universe.
 */
package com.raldabex;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

class dmxCommandDispatcher extends Thread {

	public long heartbeat = 0;

	public boolean quit = false;
	public boolean initialized = false;

	private String serverName;
	private int dmxIndex;

	private DatagramSocket kissSocket = null;
	private InetSocketAddress kissInetAddress = null;
	private ByteArrayOutputStream out = null;

	/**
	 * Last level handled per channel (indexes 1..512), or -3/-4 after a merge or unmerge command;
	 * a mismatch with SystemState triggers refiltering in write.
	 */
	private int[] channels = new int[513];
	/**
	 * Filtered bytes for write, reused while a channel's level is unchanged.
	 */
	private byte[] data = new byte[513];
	private int offset;

	/**
	 * Scan state for runKiss: state is the mode of the open group (-1 before the first channel);
	 * chstart..chstop is the inclusive range being flushed.
	 */
	private int state, chstart, chstop;

	public dmxCommandDispatcher(int dmxIndex) {
		this.dmxIndex = dmxIndex;
		this.serverName = Configuration.dmxServers.elementAt(dmxIndex);
		this.offset = dmxIndex * 1000;
	}

	/**
	 * Sends one 3-byte datagram per channel in chstart..chstop: 0xA8, then the channel number's
	 * high and low byte, e.g. channel 300 gives A8 01 2C. The mode -3 is stored in SystemState at
	 * once.
	 */
	private void merge() throws Exception {
		for (int i = chstart; i <= chstop; i++) {
			out.reset();
			out.write(0xA8);
			out.write(i >>> 8);
			out.write(i & 0xFF);
			kissSocket.send(new DatagramPacket(out.toByteArray(), out.size(), kissInetAddress));
			channels[i] = -3; // merged command sent
			SystemState.dmxSetMode(i + offset, -3); // aggiornamento immediato
		}
	}

	/**
	 * Same framing with 0xA9; the merge status of the whole range is cleared with one call after
	 * all datagrams are sent.
	 */
	private void unmerge() throws Exception {
		for (int i = chstart; i <= chstop; i++) {
			out.reset();
			out.write(0xA9);
			out.write(i >>> 8);
			out.write(i & 0xFF);
			kissSocket.send(new DatagramPacket(out.toByteArray(), out.size(), kissInetAddress));
			channels[i] = -4; // unmerged command sent
		}
		SystemState.dmxClearMergeStatus(chstart + offset, chstop + offset); // aggiornamento immediato
	}

	/**
	 * Sends one datagram: 0xAB, start channel and channel count as two bytes each, then one byte
	 * per channel; chstart 10 and chstop 12 give count 3 and an 8-byte packet. DmxFilter runs only
	 * when a level differs from the cached one.
	 */
	private void write() throws Exception {
		out.reset();
		out.write(0xAB);
		out.write(chstart >>> 8);
		out.write(chstart & 0xFF);
		out.write((chstop - chstart + 1) >>> 8);
		out.write((chstop - chstart + 1) & 0xFF);
		for (int i = chstart; i <= chstop; i++) {
			int c = i + offset;
			int l = SystemState.dmxGet(c);
			if (l != channels[i]) {
				channels[i] = l;
				data[i] = (byte) (userCode.DmxFilter(c, l, false) & 0xFF);
			}
			out.write(data[i]);
		}
		kissSocket.send(new DatagramPacket(out.toByteArray(), out.size(), kissInetAddress));
	}

	public void run() {

		// With no device id, a configured serial port selects Enttec, otherwise UDP. Any other id
		// is 'ioServerName.device' split at the first dot; a missing dot makes substring throw,
		// logged as a format error. Only io servers of type 8 or 16 with a non-empty device start
		// a loop; otherwise the thread ends at once.
		String did = Configuration.dmxServersDeviceId.elementAt(dmxIndex);

		if (did == null) {
			if (Configuration.dmxServersComm.elementAt(dmxIndex) == null) {
				runKiss();
			} else {
				runEnttec();
			}
		} else {
			if (did.equalsIgnoreCase("dummy") || did.equalsIgnoreCase("null")) {
				runDummy();
			} else {
				try {
					int p = did.indexOf('.');
					String name = did.substring(0, p);
					String dev = did.substring(p + 1);
					int type = Configuration.ioServersType.elementAt(Configuration.ioServersName.indexOf(name)).intValue();
					if ((type == 8) || (type == 16)) {
						if (dev.length() > 0) {
							runDuemmegi(did);
						}
					}
				} catch (Exception e) {
					raldabex.errorLog("dmxCommandDispatcher - dmxServersId format error [" + serverName + "] - quit");
					quit = true;
				}
			}
		}

	}

	void runEnttec() {
		long ts = 0;
		// Local buffer and stream shadow the fields of the same names. The 518-byte frame holds
		// five fixed header bytes, channels 1..512 at indexes 5..516 and a fixed end byte.
		byte[] data = new byte[518];
		String port = Configuration.dmxServersComm.elementAt(dmxIndex);
		SerialPort serial = null;
		OutputStream out = null;
		data[0] = 0x7E;
		data[1] = 0x6;
		data[2] = 0x01;
		data[3] = 0x02;
		data[4] = 0x0;
		data[517] = (byte) 0xE7;
		try {
			serial = util.openComm(port, 0, 0, 0, 0, 0, 2000);
			out = serial.getOutputStream();
			// signal START
			try {
				userCode.DmxStartupEvent(dmxIndex);
			} catch (Exception e) {
				raldabex.errorLog("dmxCommandDispatcher - Exception in user event call: DmxStartupEvent(" + serverName + ") - " + e);
			}
			// Universe 0 raises the event DMXSTART; universe n raises DMXSTARTn.
			if (dmxIndex > 0) {
				events.eventsExec("DMXSTART" + dmxIndex, 0, 0, null);
			} else {
				events.eventsExec("DMXSTART", 0, 0, null);
			}
			raldabex.messageLog("dmxCommandDispatcher [" + serverName + "] started");
		} catch (Exception e) {
			raldabex.errorLog("dmxCommandDispatcher - Initialization error [" + serverName + "]");
			return;
		}
		while (!quit) {
			try {
				ts = SystemState.dmxDispatchWait(ts, 15000);
				for (int i = 1; i <= 512; i++) {
					data[i + 4] = (byte) SystemState.dmxGet(i + offset);
				}
				// The whole frame is sent each pass without comparing against earlier levels.
				out.write(data);
				out.flush();
				heartbeat = System.currentTimeMillis();
			} catch (Exception e) {
				raldabex.errorLog("dmxCommandDispatcher - Communication error [" + serverName + "]");
				try {
					out.close();
				} catch (Exception e2) {
				}
				try {
					serial.closePort();
				} catch (Exception e2) {
				}
				// A send failure closes the port and ends the thread.
				quit = true;
			}
		}
	}

	public void runDummy() {
		long ts = 0;

		raldabex.messageLog("dmxCommandDispatcher [" + serverName + "] started");

		while (!quit) {
			try {
				ts = SystemState.dmxDispatchWait(ts, 30000);
				heartbeat = System.currentTimeMillis();
			} catch (Exception e) {
				raldabex.errorLog("dmxCommandDispatcher - Generic exception [" + serverName + "] - " + e.getLocalizedMessage());
				quit = true;
			}
		}
	}

	public void runDuemmegi(String ioDeviceId) {
		long ts = 0;
		int l;

		raldabex.messageLog("dmxCommandDispatcher [" + serverName + "] started");

		while (!quit) {
			try {
				ts = SystemState.dmxDispatchWait(ts, 30000);
				// Only channels 1..64 are forwarded, each to io point '<id>.#<channel>' when its
				// level changed, e.g. id 'srv.dev', channel 3 gives 'srv.dev.#3'.
				for (int i = 1; i <= 64; i++) {
					l = SystemState.dmxGet(i + offset);
					if (l != channels[i]) {
						channels[i] = l;
						SystemState.ioSet(ioDeviceId + ".#" + i, Integer.toString(l));
					}
				}
				heartbeat = System.currentTimeMillis();
			} catch (Exception e) {
				raldabex.errorLog("dmxCommandDispatcher - Generic exception [" + serverName + "] - " + e.getLocalizedMessage());
				quit = true;
			}
		}
	}

	public void runKiss() {
		long ts = 0;

		// socket initialization
		try {
			this.kissInetAddress = Configuration.dmxServersUDPSocket.elementAt(dmxIndex);
			this.kissSocket = new DatagramSocket();
			this.out = new ByteArrayOutputStream();
		} catch (Exception e) {
			raldabex.errorLog("dmxCommandDispatcher - Exception for DMX Server [" + serverName + "] - " + e);
			return;
		}

		// check bus status
		if (!SystemState.dmxBusStatus(dmxIndex)) {
			raldabex.errorLog("dmxCommandDispatcher - Unable to retrieve status for DMX Server [" + serverName + "]");
			return;
		}

		// signal START
		try {
			userCode.DmxStartupEvent(dmxIndex);
		} catch (Exception e) {
			raldabex.errorLog("dmxCommandDispatcher - Exception in user event call: DmxStartupEvent(" + serverName + ") - " + e);
		}
		if (dmxIndex > 0) {
			events.eventsExec("DMXSTART" + dmxIndex, 0, 0, null);
		} else {
			events.eventsExec("DMXSTART", 0, 0, null);
		}

		raldabex.messageLog("dmxCommandDispatcher [" + serverName + "] started");
		// Set only after the bus check and the start events.
		initialized = true;

		try {

			while (!quit) {

				int l;

				ts = SystemState.dmxDispatchWait(ts, 10000);

				// Each pass rescans all channels from a clean state.
				chstart = 0;
				chstop = 0;
				state = -1;
				boolean busmerged = false;

				// analisi iterativa dei canali
				for (int i = 1; i <= 513; i++) {
					// Index 513 is a sentinel with mode -9 that flushes the last open group.
					if (i <= 512) {
						int c = i + offset;
						l = SystemState.dmxGetMode(c);
					} else {
						l = -9; // forza aggiornamento ultimi parametri
					}

					// Mode -2 requests merge, -4 unmerge, -3 is already merged and never sent;
					// other values are levels for write. When channel i changes kind, the group
					// ending at i-1 is flushed and a new one starts at i. Example: 1..3 levels,
					// 4..5 mode -2, 6..512 mode -3: at 4 write sends 1..3, at 6 merge sends 4..5,
					// and the sentinel flushes nothing.
					switch (l) {
					case -9:
						switch (state) {
						case -4:
							chstop = i - 1;
							unmerge();
							break;
						case -3:
							break; // No aggiornamento sul bus
						case -2:
							chstop = i - 1;
							merge();
							break;
						case -1:
							break;
						default: // write()
							chstop = i - 1;
							write();
							break;
						}
						break;
					case -3:
						// Records that at least one channel is in merged mode.
						busmerged = true;
						switch (state) {
						case -4:
							chstop = i - 1;
							unmerge();
							state = l;
							break;
						case -3:
							break; // No aggiornamento sul bus
						case -2:
							chstop = i - 1;
							merge();
							state = l;
							break;
						case -1:
							state = l;
							break;
						default: // write()
							chstop = i - 1;
							write();
							state = l;
							break;
						}
						break;
					case -2:
						switch (state) {
						case -4:
							chstop = i - 1;
							unmerge();
							chstart = i;
							state = l;
							break;
						case -3:
							chstart = i;
							state = l;
							break;
						case -2:
							break; // No aggiornamento sul bus
						case -1:
							chstart = i;
							state = l;
							break;
						default: // write()
							chstop = i - 1;
							write();
							chstart = i;
							state = l;
							break;
						}
						break;
					case -4:
						switch (state) {
						case -4:
							break; // No aggiornamento
						case -3:
							chstart = i;
							state = l;
							break;
						case -2:
							chstop = i - 1;
							merge();
							chstart = i;
							state = l;
							break;
						case -1:
							chstart = i;
							state = l;
							break;
						default: // write()
							chstop = i - 1;
							write();
							chstart = i;
							state = l;
							break;
						}
						break;
					// Consecutive levels form one group even when their values differ.
					default: // new status (valore DMX)
						switch (state) {
						case -4:
							chstop = i - 1;
							unmerge();
							chstart = i;
							state = l;
							break;
						case -3:
							chstart = i;
							state = l;
							break;
						case -2:
							chstop = i - 1;
							merge();
							chstart = i;
							state = l;
							break;
						case -1:
							chstart = i;
							state = l;
							break;
						default:
							break;
						}
						break;
					}
				}
				// Read by the monitor thread of this universe to switch bus reading on or off.
				Configuration.dmxBusMerged[dmxIndex] = busmerged;
				heartbeat = System.currentTimeMillis();
			}
		} catch (Exception e) {
			// Any exception leaves the loop and ends the thread.
			raldabex.errorLog("dmxCommandDispatcher - Exception in main loop [" + serverName + "]");
		}

	}

}
