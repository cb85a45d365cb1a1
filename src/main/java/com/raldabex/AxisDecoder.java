package com.raldabex;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// Axis audio decoder that AudioServer plays on (POST /axis-cgi/audio/transmit.cgi with this server's address, user, password):
// keeps the device online and its I/O ports as points through the VAPIX HTTP API (param.cgi, io/port.cgi).
class AxisDecoder {

	private String serverName, user, password, base;
	private Vector<Integer> ports = new Vector<Integer>();

	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		user = Configuration.ioServersUser.elementAt(ioIndex);
		password = Configuration.ioServersPassword.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		long pollInterval = 5000;
		for (String o : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			int p = o.indexOf('=');
			if (p > 0 && o.substring(0, p).trim().equalsIgnoreCase("pollinterval")) {
				try { pollInterval = Math.max(1, Long.parseLong(o.substring(p + 1).trim())) * 1000; }
				catch (Exception e) { raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored"); }
			}
		}

		try { userCode.IOStartupEvent(ioIndex); }
		catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		try {
			InetSocketAddress addr = Configuration.ioServersTCPAddress.elementAt(ioIndex);
			base = "http://" + addr.getHostString() + ":" + (addr.getPort() > 0 ? addr.getPort() : 80);

			// product name; I/O ports: root.IOPort.I<n>.Direction=input|output is port n+1 of port.cgi
			for (String l : get("/axis-cgi/param.cgi?action=list&group=Brand").split("\n"))
				if (l.startsWith("root.Brand.ProdShortName=")) SystemState.ioWrite(serverName + ".model", l.substring(25).trim());
			for (String l : get("/axis-cgi/param.cgi?action=list&group=IOPort").split("\n")) {
				if (l.startsWith("root.IOPort.I") && l.contains(".Direction=")) {
					int n = Integer.parseInt(l.substring(13, l.indexOf('.', 13))) + 1;
					if (!ports.contains(n)) ports.add(n);
				}
			}
			poll();
			SystemState.ioServersInitializedSet(ioIndex, true);
			SystemState.ioWrite(serverName + ".connection", "online");
			long nextPoll = System.currentTimeMillis() + pollInterval;
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				String cmd = ioqtx.poll(1, TimeUnit.SECONDS);
				if (cmd != null) command(cmd);
				if (cmd != null || System.currentTimeMillis() >= nextPoll) {
					poll();
					nextPoll = System.currentTimeMillis() + pollInterval;
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
		}
		me.quit = true;
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}

	// port.<n> = 1|on|active, 0|off|inactive
	private void command(String cmd) throws Exception {
		int p = cmd.indexOf('=');
		String name = cmd.substring(0, p).trim().toLowerCase(), value = cmd.substring(p + 1).trim().toLowerCase();
		int n;
		try { n = name.startsWith("port.") ? Integer.parseInt(name.substring(5)) : -1; }
		catch (Exception e) { n = -1; }
		boolean on = value.equals("1") || value.equals("on") || value.equals("active");
		if (n < 1 || !(on || value.equals("0") || value.equals("off") || value.equals("inactive"))) {
			raldabex.errorLog("ioMonitor - unknown command [" + serverName + "] - " + cmd);
			return;
		}
		get("/axis-cgi/io/port.cgi?action=" + URLEncoder.encode(n + ":" + (on ? "/" : "\\"), "UTF-8"));
	}

	private void poll() throws Exception {
		for (int n : ports) {
			for (String l : get("/axis-cgi/io/port.cgi?checkactive=" + n).split("\n")) {
				l = l.trim();
				if (l.startsWith("port" + n + "=")) SystemState.ioWrite(serverName + ".port." + n, l.endsWith("=active") ? "1" : "0");
			}
		}
	}

	private String get(String path) throws Exception {
		HttpResponse r = util.httpGet(new URL(base + path), user, password);
		if (r.code != 200) throw new Exception("HTTP " + r.code + " on " + path);
		return r.content == null ? "" : r.content;
	}
}
