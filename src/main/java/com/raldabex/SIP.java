/*
 * Runs a SIP user agent over one UDP socket for one configured I/O server, in a single thread.
 * monitor reads the options, optionally registers with the configured host, then loops until the
 * monitor's quit flag is set. Each pass refreshes or retransmits the REGISTER, drains queued
 * commands and waits up to 500 ms for a datagram, which goes to response for status lines and to
 * request otherwise. Registration state (register, cseq, tag, callId) and the one ringing call
 * (invite, inviteFrom, inviteTag) are shared fields, so only one incoming call is tracked at a
 * time, and its progress is published through SystemState.
 */
package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

// SIP user agent (RFC 3261, UDP): registers to the registrar/PBX of ioServersIP/Port with digest auth and reports incoming calls
class SIP {

	private static final Random random = new Random();

	private String serverName;
	private DatagramSocket socket;
	private InetSocketAddress registrar;
	private String domain, user, password, localAddress, tag, callId;
	/**
	 * cseq grows by one for each REGISTER, and response only accepts a reply carrying the latest
	 * number; expires is the requested lifetime in seconds, raised to at least 60 when set by
	 * option.
	 */
	private int cseq = 0, expires = 300;
	private boolean busy = false;
	/**
	 * Null means nothing is outstanding; while set, the main loop resends it every 4 s.
	 */
	private String register;			// the REGISTER waiting for a response
	/**
	 * registerSent is the time of the last (re)transmission; registerAt is when the next refresh
	 * is due, 0 at start so the first pass registers at once.
	 */
	private long registerSent, registerAt;
	/**
	 * registerTries counts resends of the current REGISTER and is reset by register(); authTries
	 * counts challenge answers since the last 200.
	 */
	private int registerTries, authTries;
	private boolean registered = false;
	private String invite;				// the INVITE of the call ringing
	private SocketAddress inviteFrom;
	/**
	 * inviteFrom is where replies for the ringing call go; inviteTag is our To tag, reused in
	 * every response to that call so retransmitted replies match.
	 */
	private String inviteTag;

	void monitor(int ioIndex, ioMonitor me) {
		// Stays not initialized until registration succeeds, or at once when there is no
		// registrar; online sets it true.
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		InetAddress host = Configuration.ioServersHost.elementAt(ioIndex);
		int port = Configuration.ioServersPort.elementAt(ioIndex);
		user = Configuration.ioServersUser.elementAt(ioIndex);
		password = Configuration.ioServersPassword.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		int localPort = 5060;
		// Options are comma-separated name=value pairs and a bare name means true, e.g.
		// "localport=5070,busy" gives port 5070 and busy true; names are case-insensitive.
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i = 0; i < sa.length; i++) {
			String[] sb = sa[i].split("=");
			String param = sb[0].trim().toLowerCase();
			String value = (sb.length == 1) ? "true" : sb[1].trim();
			try {
				if (param.equals("localport")) localPort = Integer.parseInt(value);
				else if (param.equals("expires")) expires = Math.max(60, Integer.parseInt(value));
				else if (param.equals("domain")) domain = value;
				else if (param.equals("busy")) busy = value.equalsIgnoreCase("true");
			} catch (Exception e) {
				// A bad number leaves the default value in place.
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
			}
		}
		// Without a host nothing is registered and the agent only listens.
		if (host != null) {
			registrar = new InetSocketAddress(host, port > 0 ? port : 5060);
			if (domain == null) domain = host.getHostAddress();
		}
		if (user == null) user = serverName;

		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		// Index 0 fires plain IOSTART; the others get their index appended.
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		try {
			socket = new DatagramSocket(localPort);
			// The 500 ms receive timeout keeps the loop checking quit, the command queue and the
			// registration timers.
			socket.setSoTimeout(500);
			if (registrar != null) {
				socket.connect(registrar); // finds the local address the registrar sees
				localAddress = socket.getLocalAddress().getHostAddress();
				// Disconnecting lets the socket send to and receive from any peer, such as callers
				// other than the registrar.
				socket.disconnect();
			} else {
				localAddress = InetAddress.getLocalHost().getHostAddress();
				// With no registrar the agent counts as registered, so it goes online at once and
				// writes offline on exit.
				registered = true;
			}
			// tag and callId stay fixed for the whole loop, so every REGISTER and refresh belongs
			// to one registration dialog.
			tag = Long.toHexString(random.nextLong());
			callId = Long.toHexString(random.nextLong()) + "@" + localAddress;
			if (registered) online(ioIndex);
			byte[] buf = new byte[8192];
			while (!me.quit) {
				long now = me.heartbeat = System.currentTimeMillis();
				if (registrar != null) {
					if (register == null && now >= registerAt) register(null);
					else if (register != null && now > registerSent + 4000) { // UDP retransmission
						// Resends happen after 4, 8 and 12 s; the fourth expiry, about 16 s after
						// sending, ends the monitor.
						if (++registerTries > 3) throw new Exception("no response from the registrar " + registrar);
						send(register, registrar);
						registerSent = now;
					}
				}
				String item;
				while ((item = ioqtx.poll()) != null) command(item);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - SIP from " + p.getSocketAddress() + " [" + serverName + "]:\n" + msg);
				// Blank datagrams, such as CRLF keep-alives, are dropped.
				if (msg.startsWith("SIP/2.0 ")) response(msg, ioIndex);
				else if (msg.trim().length() > 0) request(msg, p.getSocketAddress());
			}
		} catch (Exception e) {
			// Any exception, including a refused registration thrown by response, ends the
			// monitor.
			raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
		}
		me.quit = true;
		if (socket != null) socket.close();
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		// Offline is written only when the connection had been reported online.
		if (registered) SystemState.ioWrite(serverName + ".connection", "offline");
	}

	private void online(int ioIndex) {
		SystemState.ioWrite(serverName + ".connection", "online");
		SystemState.ioWrite(serverName + ".call", "idle");
		SystemState.ioServersInitializedSet(ioIndex, true);
	}

	/**
	 * Builds a REGISTER with a new branch and the next CSeq; authorization is a whole header line,
	 * given when answering a challenge. Resetting the time and the try count restarts the
	 * retransmission timer in monitor.
	 */
	private void register(String authorization) throws Exception {
		String uri = "sip:" + domain;
		register = "REGISTER " + uri + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + localAddress + ":" + socket.getLocalPort() + ";branch=z9hG4bK" + Long.toHexString(random.nextLong()) + ";rport\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:" + user + "@" + domain + ">;tag=" + tag + "\r\n"
				+ "To: <sip:" + user + "@" + domain + ">\r\n"
				+ "Call-ID: " + callId + "\r\n"
				+ "CSeq: " + (++cseq) + " REGISTER\r\n"
				+ "Contact: <sip:" + user + "@" + localAddress + ":" + socket.getLocalPort() + ">\r\n"
				+ (authorization != null ? authorization + "\r\n" : "")
				+ "Expires: " + expires + "\r\n"
				+ "User-Agent: Raldabex\r\n"
				+ "Content-Length: 0\r\n\r\n";
		send(register, registrar);
		registerSent = System.currentTimeMillis();
		registerTries = 0;
	}

	private void response(String msg, int ioIndex) throws Exception {
		String[] cs = header(msg, "CSeq", null).split(" ");
		// Stale CSeq numbers, other methods and replies arriving while nothing is outstanding are
		// ignored.
		if (register == null || cs.length < 2 || !cs[1].equalsIgnoreCase("REGISTER") || !cs[0].equals(Integer.toString(cseq))) return;
		// The status code sits at characters 8 to 10, right after "SIP/2.0 ".
		int code = Integer.parseInt(msg.substring(8, 11));
		if (code < 200) return;
		// Clearing it stops retransmission; the next REGISTER comes only from a refresh or a
		// challenge answer.
		register = null;
		if (code == 200) {
			authTries = 0;
			int e = expires;
			// An expires parameter in Contact wins over the Expires header; an unparsable value
			// keeps the requested expiry.
			String c = header(msg, "Contact", "m");
			int i = c.toLowerCase().indexOf("expires=");
			try {
				if (i >= 0) e = Integer.parseInt(c.substring(i + 8).split("[;,\\s]")[0]);
				else if (header(msg, "Expires", null).length() > 0) e = Integer.parseInt(header(msg, "Expires", null).trim());
			} catch (Exception ex) {
			}
			// e = 300 gives 240000 ms, i.e. 240 s; e below 30 counts as 30, giving 24 s.
			registerAt = System.currentTimeMillis() + Math.max(30, e) * 800L; // refresh at 80% of the expiry
			if (!registered) {
				registered = true;
				raldabex.messageLog("ioMonitor - registered to " + registrar + " [" + serverName + "]");
				online(ioIndex);
			}
		} else if ((code == 401 || code == 407) && ++authTries <= 2) {
			Vector<String> challenges = new Vector<String>();
			challenges.add(header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate", null));
			DigestParams d = util.httpDigestAuth(util.httpDigestAuth(challenges, "REGISTER", "sip:" + domain, user, password));
			if (d == null) throw new Exception("unsupported authentication challenge");
			// The answer header matches the challenge: Authorization for 401, Proxy-Authorization
			// for 407.
			register((code == 401 ? "Authorization: " : "Proxy-Authorization: ") + d.authorization);
		} else {
			throw new Exception("registration refused: " + msg.substring(0, msg.indexOf('\r') > 0 ? msg.indexOf('\r') : msg.length()));
		}
	}

	private void request(String msg, SocketAddress from) throws Exception {
		int sp = msg.indexOf(' ');
		if (sp < 0) return; // not a SIP request line
		String method = msg.substring(0, sp).toUpperCase();
		String cid = header(msg, "Call-ID", "i");
		// current means the request has the Call-ID of the ringing INVITE.
		boolean current = invite != null && cid.equals(header(invite, "Call-ID", "i"));
		if (method.equals("INVITE")) {
			if (current) {
				// A retransmitted INVITE gets 180 again with the same To tag.
				reply(msg, from, "180 Ringing", inviteTag); // retransmission
			} else if (invite != null) {
				// A second call while one rings is turned away with a throwaway tag, and the
				// tracked call is left as is.
				reply(msg, from, "486 Busy Here", Long.toHexString(random.nextLong()));
			} else {
				invite = msg;
				inviteFrom = from;
				inviteTag = Long.toHexString(random.nextLong());
				reply(msg, from, "100 Trying", null);
				String caller = uriUser(header(msg, "From", "f")), called = uriUser(header(msg, "To", "t"));
				SystemState.ioWrite(serverName + ".call.caller", caller);
				SystemState.ioWrite(serverName + ".call.called", called);
				SystemState.ioWrite(serverName + ".call", "ringing");
				SystemState.pbxCallSet(serverName, ((InetSocketAddress) from).getAddress().getHostAddress(), caller, called);
				// With the busy option the call is still published as ringing, then rejected at
				// once with 486, which sets the call back to idle.
				if (busy) end("486 Busy Here");
				else reply(msg, from, "180 Ringing", inviteTag);
			}
		} else if (method.equals("ACK")) {
			// ends our final response to an INVITE
		} else if (method.equals("CANCEL") || method.equals("BYE")) {
			// The CANCEL or BYE itself gets 200; only a CANCEL of the current call also sends 487
			// on the INVITE.
			reply(msg, from, "200 OK", null);
			if (current) end(method.equals("CANCEL") ? "487 Request Terminated" : null);
		} else if (method.equals("OPTIONS") || method.equals("NOTIFY")) {
			reply(msg, from, "200 OK", null);
		} else {
			reply(msg, from, "501 Not Implemented", null);
		}
	}

	// commands: call=reject (486 Busy Here to the ringing call)
	private void command(String item) throws Exception {
		// Both command words reject; with no ringing call they do nothing.
		if (item.equalsIgnoreCase("call=reject") || item.equalsIgnoreCase("call=busy")) {
			if (invite != null) end("486 Busy Here");
		} else {
			raldabex.errorLog("ioMonitor - unknown command [" + serverName + "] - " + item);
		}
	}

	/**
	 * Sends the final status on the stored INVITE when given (null after BYE), then forgets the
	 * call and publishes idle.
	 */
	private void end(String status) throws Exception {
		if (status != null) reply(invite, inviteFrom, status, inviteTag);
		invite = null;
		SystemState.ioWrite(serverName + ".call", "idle");
	}

	private void reply(String req, SocketAddress to, String status, String toTag) throws Exception {
		StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
		// Via, From, Call-ID, CSeq and Record-Route lines, full or compact, are copied verbatim so
		// the reply follows the request's path and matches its transaction.
		for (String l : req.split("\r\n")) {
			String h = l.toLowerCase();
			if (h.startsWith("via:") || h.startsWith("v:") || h.startsWith("from:") || h.startsWith("f:") || h.startsWith("call-id:")
					|| h.startsWith("i:") || h.startsWith("cseq:") || h.startsWith("record-route:")) sb.append(l).append("\r\n");
		}
		String t = header(req, "To", "t");
		// The tag is added only when To has none, e.g. "<sip:100@pbx>" with tag ab becomes
		// "<sip:100@pbx>;tag=ab".
		sb.append("To: ").append(t).append(toTag != null && !t.contains(";tag=") ? ";tag=" + toTag : "").append("\r\n");
		sb.append("User-Agent: Raldabex\r\nContent-Length: 0\r\n\r\n");
		send(sb.toString(), to);
	}

	private void send(String msg, SocketAddress to) throws Exception {
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, to));
	}

	// value of the first header of that name (or compact name), "" when missing
	private static String header(String msg, String name, String compact) {
		for (String l : msg.split("\r\n")) {
			// Stops at the blank line that ends the headers, so body lines never match.
			if (l.length() == 0) break;
			int c = l.indexOf(':');
			// Lines without a colon, such as the request or status line, are skipped.
			if (c < 0) continue;
			String n = l.substring(0, c).trim();
			if (n.equalsIgnoreCase(name) || (compact != null && n.equalsIgnoreCase(compact))) return l.substring(c + 1).trim();
		}
		return "";
	}

	// user part of a From/To value: "Name" <sip:100@host>;tag=x -> 100
	private static String uriUser(String v) {
		int i = v.indexOf("sip:"), skip = 4;
		if (i < 0) {
			i = v.indexOf("sips:");
			skip = 5;
		}
		// A value with no sip: or sips: scheme is returned whole.
		if (i < 0) return v;
		String u = v.substring(i + skip);
		int e = u.indexOf('@');
		if (e < 0) e = u.length();
		// The user ends at the first '@', '>', ';' or ':', e.g. "<sip:200>" gives 200.
		for (char c : new char[] { '>', ';', ':' }) if (u.indexOf(c) >= 0 && u.indexOf(c) < e) e = u.indexOf(c);
		return u.substring(0, e);
	}
}
