/*
 * Reads the DMX bus of one universe back over TCP while any of its channels is merged, and stores
 * the filtered levels of merged channels in SystemState. It follows Configuration.dmxBusMerged,
 * set by the dispatcher thread, sending 0xB1 and 0xAC when merging begins, 0xB2 when it ends, and
 * 0xAF on other passes.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

class dmxMonitor extends Thread {

	public long heartbeat = 0;

	public boolean quit;

	private String serverName;
	private int dmxIndex;

	private Socket kissSocket = null;
	private InetSocketAddress kissInetAddress = null;
	private OutputStream out;
	private BufferedInputStream bin;

	private byte[] data = new byte[513];
	private int[] buffer = new int[513];
	private int[] filter = new int[513];
	private int offset;

	/**
	 * -1 before any merge, 1 while reading is on, 0 after it stops; decides which command each
	 * pass sends.
	 */
	private int mergestatus = -1;

	public dmxMonitor(int dmxIndex) {
		this.dmxIndex = dmxIndex;
		this.serverName = Configuration.dmxServers.elementAt(dmxIndex);
		this.offset = dmxIndex * 1000;
		// -1 lies outside the 0..255 byte range, so every merged channel is filtered on the first
		// frame.
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = -1;
		}
	}

	public void run() {

		String did = Configuration.dmxServersDeviceId.elementAt(dmxIndex);

		if (did == null) {
			if (Configuration.dmxServersComm.elementAt(dmxIndex) == null) {
				runKiss();
			}
		}

	}

	void runKiss() {
		int r;

		try {
			this.kissInetAddress = Configuration.dmxServersTCPSocket.elementAt(dmxIndex);
		} catch (Exception e) {
			raldabex.errorLog("dmxMonitor - Exception for DMX Server [" + serverName + "] - " + e);
			return;
		}

		try {
			this.kissSocket = new Socket();
			this.kissSocket.connect(kissInetAddress, 3000);
			this.kissSocket.setSoTimeout(10000);
			this.out = kissSocket.getOutputStream();
			this.bin = new BufferedInputStream(kissSocket.getInputStream());
			this.out.write(0xAE); // StartDataExchangeMessage
			quit = false;
		} catch (Exception e) {
			raldabex.errorLog("dmxMonitor - Generic exception - " + e.getLocalizedMessage());
			// With quit set the loop is skipped, but the merge state is still reset and the closes
			// below still run.
			quit = true;
		}

		SystemState.dmxResetMerge();

		raldabex.messageLog("dmxMonitor [" + serverName + "] started");

		while (!quit) {
			try {
				if (Configuration.dmxBusMerged[dmxIndex] && mergestatus != 1) {
					// test merge mode
					out.write(0xB1);
					// start full bus read
					out.write(0xAC); // ReadFullStateMessage
					mergestatus = 1;
				} else if (!Configuration.dmxBusMerged[dmxIndex] && mergestatus == 1) {
					// stop test merge mode
					out.write(0xB2);
					mergestatus = 0;
				} else {
					// release full read cmd
					out.write(0xAF);
				}
				// Reads exactly 513 bytes across partial reads, index 0 then channels 1..512;
				// without merge and with nothing waiting, it sleeps one second instead.
				if ((mergestatus == 1) || (bin.available() > 0)) {
					int off = 0;
					// lettura di tutti i valori: 513 (0 + 512)
					while (off < 513) {
						r = bin.read(data, off, data.length - off);
						if (r == -1) {
							bin.close();
							return;
						}
						off += r;
					}
					// estrazione dei dati filtrati dalle uscite merged
					for (int i = 1; i <= 512; i++) {
						// lettura e filtro delle uscite merged
						int c = i + offset;
						// Only channels in mode -3 take bus values; DmxFilter reruns only when the
						// raw byte changed, but the filtered value is written every frame.
						if (SystemState.dmxGetMode(c) == -3) {
							int value = data[i] & 0xFF;
							if (value != buffer[i]) {
								buffer[i] = value;
								filter[i] = userCode.DmxFilter(c, value, true);
							}
							// aggiornamento valore sul bus con update immediato
							SystemState.dmxSetWhenMerged(c, filter[i]);
						}
					}
				} else {
					Thread.sleep(1000);
				}
				heartbeat = System.currentTimeMillis();
			} catch (SocketTimeoutException e) {
				// The 10-second read timeout is fatal only while merging; otherwise the loop
				// continues.
				if (mergestatus == 1) {
					raldabex.errorLog("dmxMonitor - Generic exception [" + serverName + "] - " + e.getLocalizedMessage());
					quit = true;
				}
			} catch (Exception e) {
				raldabex.errorLog("dmxMonitor - Generic exception [" + serverName + "] - " + e.getLocalizedMessage());
				quit = true;
			}
		}

		try {
			out.close();
		} catch (Exception e) {
		}
		try {
			bin.close();
		} catch (Exception e) {
		}
		try {
			kissSocket.close();
		} catch (Exception e) {
		}
	}

}
