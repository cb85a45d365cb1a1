package com.raldabex;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;

// Duemmegi DFCP/DFTP (Domino) and MCP (Contatto) gateway protocols: not shown by the code and not known here, so this I/O server only keeps the TCP link
// (its connection point) and its registrations; a command is logged as not sent, and no point takes a state.
class Domino {

	private final int type;
	private String serverName;

	Domino() {
		this(PluginsWrapper.TYPE_DOMINO);
	}

	Domino(int type) {
		this.type = type;
	}

	/** Registers this instance in the HTTP server's hook table of its type. */
	void hook(String key) {
		HTTPServer.registerDominoHook(key, this);
	}

	/**
	 * Runs on the I/O server's thread until me.quit is set. With no TCP address nothing is
	 * connected, yet the server still registers and comes up, and the connection point is never
	 * written.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		InetSocketAddress address = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		Socket sock = null;
		InputStream in = null;
		try {
			if (address != null) {
				sock = new Socket();
				sock.connect(address, 5000);
				// A 200 ms read timeout keeps the loop turning while the gateway is silent, so the
				// heartbeat stays fresh and queued commands are drained.
				sock.setSoTimeout(200);
				in = sock.getInputStream();
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - unable to connect to the gateway [" + serverName + "] - " + e);
			try { sock.close(); } catch (Exception e2) { }
			return;
		}

		// Hook and registration happen only after a successful connect; a failed connect returns
		// before them.
		hook(serverName);
		PluginsWrapper.register(serverName, type, this);
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null); else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		if (sock != null) SystemState.ioWrite(serverName + ".connection", "online");
		SystemState.ioServersInitializedSet(ioIndex, true);

		byte[] buf = new byte[1024];
		try {
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				if (in != null) {
					try {
						int n = in.read(buf);
						if (n < 0) throw new Exception("connection closed by the gateway");
						if (Configuration.verboseLog) raldabex.messageLog("ioMonitor [" + serverName + "] - " + n + " bytes from the gateway ignored");
					} catch (SocketTimeoutException e) {
					}
				} else {
					Thread.sleep(200);
				}
				String cmd;
				// Every queued command is taken and dropped on each pass, so the queue never
				// fills.
				while ((cmd = ioqtx.poll()) != null)
					raldabex.errorLog("ioMonitor [" + serverName + "] - command " + cmd + " not sent - the gateway protocol is not available");
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
		}
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		try { if (sock != null) sock.close(); } catch (Exception e) { }
		SystemState.ioServersInitializedSet(ioIndex, false);
		if (sock != null) SystemState.ioWrite(serverName + ".connection", "offline");
	}

	/** User command "<point>.<value>" from the web UI: the command of the point (not sent). */
	public String keypad(String ids) {
		int p = (ids == null) ? -1 : ids.lastIndexOf('.');
		// p < 1 means no dot or an empty point name; null marks the id as not handled.
		if (p < 1 || serverName == null) return null;
		SystemState.ioSet(serverName + "." + ids.substring(0, p), ids.substring(p + 1));
		return "";
	}
}
