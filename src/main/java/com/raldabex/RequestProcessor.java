/*
 * Serves HTTP on a fixed set of worker threads. processRequest queues each accepted socket in a
 * shared static list, and each run loop takes one and parses it into a Request: request line,
 * headers, body, form parameters and session cookie. dispatch then picks a Response from the path,
 * and write sends it with Connection: close before the socket is closed. Paths under /x/ go to
 * machine endpoints that check a shared password or hook key, to login and logout, or to api,
 * which first requires a valid session key. Other paths are served as files or folder pages.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/*
 * HTTP request processor: a pool of worker threads fed by HTTPServer (one request per connection).
 *
 * Files: GET /<path> serves www/<path> through RaldabexFile (www, plug-in www folders, raldabex.jar).
 *   A folder is a page: GET /<project>/?<urlkey> is checked by Access (URL key, then the "key" cookie) and
 *   answers its index.html (else index.hsm); without a valid key it answers 401 with the login form.
 *   Other files are served to anyone.
 *
 * Login (session = the "key" cookie that Access issues):
 *   POST /x/login  form: pin, puk (first login or after a reset), auth (the "U..." key of the login form),
 *                  page (optional local path to go back to). Sets the key cookie and answers "ack"
 *                  (303 to page when given); "puk" when the PUK is needed too; 403 "error" when refused.
 *   GET  /x/logout[?reset=1]
 *
 * API for the web UI (key cookie required: 401 "login" when missing or expired; parameters in the query
 * or as a form body):
 *   /x/user?cmd=<name>&param=<value>  user command: user, plug-ins and scripts, then the USER<name> event.
 *                                     Answers "ack", "error", "ack{...}" (JSON reply, no event) or "ack:<reply>".
 *   POST /x/submit?id=<id>            form fields go to userSubmit; answers like /x/user (no event).
 *   /x/page?project=<p>&page=<page>   page event; "ack".
 *   GET /x/ui                         UI attributes of the session and global ones: {"<id>.<attr>": value};
 *                                     "webaudio.queue": the audio server's web queue, "<time>@<id>[@<target>],...".
 *   GET /x/audio/<id>/file.wav        a file of the web audio queue.
 *   GET /x/scheduler?ts=<statets>     the scheduler.ini calendar as JSON (UserScheduler.read; waits 1 s when unchanged).
 *   /x/schedulerset?q=<calendarts>,<cmd>,<line>,<name>,...   new/edit/move/delete of a calendar line (UserScheduler.write),
 *                                     acl type timer, expression the timer name; "ack", "error" or 403 "error".
 *   /x/ioset?name=<io>&value=<v>      I/O command, acl type io, expression the I/O name; "ack" or 403 "error".
 *   /x/varset?name=<var>&value=<v>    variable set, acl type io, expression $<var> (`\$<var>` in acl.ini); "ack" or 403 "error".
 *   /x/file/<op> (administrators)     file manager on the home folder (FileServer):
 *     ls?path=&depth=, open?path=&lines=, get?path= (folders as zip), save?path= (body = text),
 *     upload?path=&expand=1&rem=<cmd> (multipart body), delete?path=...&recursive=1, mkdir?path=,
 *     rename?from=&to=, move|copy?from=...&to=&overwrite=1, duplicate?from=&to=, modified?path=...&ts=...
 *   /x/camera/<name>[/small]          last frame (thumbnail) of a camera, acl type camera, expression the camera name;
 *                                     the camera is fetched while someone asks for its frames. 404 until a frame came.
 *   /x/camera/<name>/ptz?cmd=move|zoom|focus|clear&value=left|right|up|down|stop|tele|wide|near|far[&step=1]
 *                                     PTZ command (done while the camera is viewed); "ack".
 *   /x/camera/<name>/rec/<n>          recorded frame n (motion/<name>/<n>.jpg).
 *   /x/camera/<name>/video?from=<n>&to=<n>   makes motion/rec.mp4 of the recorded frames; "ack".
 *   /x/video                          "<progress> <camera>.<from>.<to>": 1..99 running, 0 done, -1 error.
 *   /x/video/rec.mp4                  the video.
 *   /x/datalogger?<id>*<ts>*<decimals>*<hourInterval>   charts of a data logger (or <id>*<decimals>*<resolution>*<date>*<time>);
 *                                     an id that is no data logger goes to the user command userdatalogger:<id>.
 *   /x/users (administrators)         {"dirs":[...],"users":{...}}; /x/users/new|update?id=&pin=&puk=&admin=1&enabled=1&page=...,
 *                                     /x/users/delete?id=, /x/users/puk?id=&oldpuk=&newpuk=: ack, error, dupname, duppin.
 *   /x/network (administrators)       network settings JSON; with dns, address, mask, router (two each) writes them and
 *                                     restarts the network: the next access of an administrator confirms, else rolled back.
 *   User commands "ds.*" go to the digital signage; with userCommandMode 4 the user command "nlp" hands its
 *   param (a sentence) to the language processor (nlpdictionary_<language>.txt), which answers "ack" or "error".
 *
 * Machine endpoints (no cookie):
 *   /x/haslaverelease                   HA master asking the slave to step down; "ack".
 *   /x/getaudioforio/<id>/file.wav      audio files that AudioServer leaves in tmp/.
 *   /x/rioget?<mode>*<ts>*<pwd>         remote servers (RIO): {"hsycostate":{timestamp,topotime,system,io,ui}};
 *                                       mode 1 io, 2 ui, 3 both; waits up to 5 s for a change when ts is current.
 *   /x/riodlget?<dl>*<ts>*<pwd>         remote data loggers.
 *   /x/hafileget?<file>*<pwd>           HA slave copying access.ini or scheduler.ini from the master (404 when absent).
 *   /x/rioset?io*<name>*<value>*<pwd>   I/O command; /x/rioset?key*<rem>*<id>*<pwd> user command; "ack".
 *   /x/httpcall/<server>/<pwd>?<name>=<value>&...   DUMMY I/O server with httpcallpassword.
 *   /x/ifttt/<pwd>[/<name>]             IFTTT driver: the body (or query) as httpPostData[.<name>].
 *   /duelux/<key>/<path>                Duelux driver hook.
 */
class RequestProcessor implements Runnable {

	/**
	 * Connections waiting for a worker. Synchronizing on this list guards it and the three
	 * counters below, and the list is also the wait/notify monitor shared by processRequest and
	 * run.
	 */
	private static final LinkedList<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();
	/**
	 * Number of constructed processors. Only the constructor changes it, and it caps how many
	 * connections processRequest will accept at once.
	 */
	private static int numThreads = 0;
	/**
	 * Connections a worker has taken and not yet finished: run raises it when it takes a socket
	 * and lowers it in its finally block.
	 */
	private static int activeConnections = 0;
	/**
	 * Set by the first refused connection so an overflow is logged once per burst; cleared as soon
	 * as a connection is queued again.
	 */
	private static boolean poolOverflow = false;

	/**
	 * Longest request or header line readLine accepts, counted after CRs are dropped; one more
	 * character throws.
	 */
	private static final int MAX_LINE = 8192;
	/**
	 * Largest Content-Length accepted, 100 000 000 bytes; a larger or negative length makes read
	 * fail, which answers 400.
	 */
	private static final long MAX_BODY = 100000000L;
	private static final String COOKIE = "key";

	/**
	 * Last JSON state text and its stamp for each rioGet mode, indexed by the masked mode 0 to 3;
	 * only the synchronized rioStamp reads or writes them.
	 */
	private static final String[] rioState = new String[4];
	private static final long[] rioStamp = new long[4];

	/**
	 * Root handed to RaldabexFile for every file and index lookup.
	 */
	private final File documentRootDirectory;
	/**
	 * Only names the thread; each queued item carries its own secure flag, and that flag is the
	 * one used for the request.
	 */
	private final boolean secure;

	/**
	 * Counts one more worker under the pool lock, so processRequest treats it as capacity even
	 * before run starts.
	 */
	RequestProcessor(File documentRootDirectory, boolean secure) {
		this.documentRootDirectory = documentRootDirectory;
		this.secure = secure;
		synchronized (pool) {
			numThreads++;
		}
	}

	/**
	 * Queues a connection, or closes it when all processors are busy.
	 */
	static void processRequest(Socket request, boolean secure) {
		// A socket is queued only while active connections are fewer than workers: with 4 workers
		// and 3 active it is queued, with 4 active it is closed at once.
		synchronized (pool) {
			if (activeConnections < numThreads) {
				poolOverflow = false;
				pool.add(new SocketPoolItem(request, secure));
				// Wakes one waiting worker; a single notify is enough because each item needs
				// exactly one taker.
				pool.notify();
				return;
			}
			if (!poolOverflow) {
				poolOverflow = true;
				raldabex.errorLog("HTTP server error: too many connections [" + activeConnections + "]");
			}
		}
		// Closing happens outside the lock so a slow teardown does not block other threads; close
		// failures are ignored.
		try {
			request.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Worker loop that never returns: it waits on the pool, takes the oldest socket and handles
	 * it, then closes the socket and releases its slot even when handling throws.
	 */
	public void run() {
		Thread t = Thread.currentThread();
		t.setName(t.getName() + "-http" + (secure ? "s" : ""));
		while (true) {
			SocketPoolItem s;
			synchronized (pool) {
				// The loop rechecks after every wake-up because another worker may have taken the
				// item first or the wake-up may be spurious; interrupts are swallowed so the
				// worker keeps serving.
				while (pool.isEmpty()) {
					try {
						pool.wait();
					} catch (InterruptedException e) {
					}
				}
				s = pool.removeFirst();
				// Counted before the lock is released, so processRequest already sees this
				// connection as busy.
				activeConnections++;
			}
			try {
				handle(s.socket, s.secure);
			} catch (Exception e) {
				// Errors thrown while the response is written end up here and are logged only in
				// verbose mode.
				if (Configuration.verboseLog) raldabex.errorLog("HTTP request error: " + e);
			} finally {
				try {
					s.socket.close();
				} catch (Exception e) {
				}
				synchronized (pool) {
					activeConnections--;
				}
			}
		}
	}


	// one request

	private static class Request {
		/**
		 * Parsed state of one request. path is percent-decoded and query is left raw. params
		 * merges the query with a urlencoded body, and key holds the session cookie only when it
		 * looks like 16 or more lowercase hex digits.
		 */
		String method, path, query;
		Hashtable<String, String> headers = new Hashtable<String, String>();
		byte[] body = new byte[0];
		Map<String, List<String>> params;
		String key;
		InetAddress addr;
		boolean secure;

		/**
		 * First value of a parameter, or null when it is absent or has no values. For ?a=&a=2 it
		 * returns the empty string.
		 */
		String p(String name) {
			List<String> v = params.get(name);
			return (v == null || v.isEmpty()) ? null : v.get(0);
		}

		/**
		 * All values in order, or an empty array when absent; used for repeated parameters such as
		 * several path, from or page entries.
		 */
		String[] pa(String name) {
			List<String> v = params.get(name);
			return (v == null) ? new String[0] : v.toArray(new String[0]);
		}
	}

	/**
	 * Defaults to 200, UTF-8 plain text and an empty body; headers holds extra raw header lines,
	 * which are written exactly as stored.
	 */
	private static class Response {
		int code = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] body = new byte[0];
		Vector<String> headers = new Vector<String>();

		Response(int code, String text) {
			this.code = code;
			this.body = text.getBytes(StandardCharsets.UTF_8);
		}

		Response(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * A failed parse becomes 400, and any exception in read or dispatch becomes 500 "error", so
	 * the client always gets a reply; exceptions from write itself propagate to run.
	 */
	private void handle(Socket s, boolean secure) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = new BufferedOutputStream(s.getOutputStream());
		Request r = new Request();
		r.addr = s.getInetAddress();
		r.secure = secure;
		Response res;
		try {
			res = read(in, r) ? dispatch(r) : new Response(400, "bad request");
		} catch (Exception e) {
			raldabex.errorLog("HTTP request error [" + r.path + "]: " + e);
			res = new Response(500, "error");
		}
		write(out, r, res);
	}

	/**
	 * Returns false for anything that should answer 400: no request line, a target not starting
	 * with "/", too many header lines, or an out-of-range body length. A non-numeric
	 * Content-Length throws instead and ends as 500.
	 */
	private static boolean read(InputStream in, Request r) throws Exception {
		String line = readLine(in);
		if (line == null) return false;
		// Splits on single spaces: for "GET /a?b=1 HTTP/1.1", sa[0] is the method and sa[1] the
		// target; the protocol version is not checked.
		String[] sa = line.split(" ");
		if (sa.length < 2 || !sa[1].startsWith("/")) return false;
		r.method = sa[0].toUpperCase();
		int q = sa[1].indexOf('?');
		// Only the path part is percent-decoded here; the query stays raw so params can split it
		// on & and = before decoding each piece.
		r.path = decodePath(q < 0 ? sa[1] : sa[1].substring(0, q));
		r.query = q < 0 ? "" : sa[1].substring(q + 1);
		// Headers end at the first empty line, and their names are lowercased for lookup; a
		// repeated header keeps its last value. The count check runs before put, so the 102nd
		// header line fails the request.
		for (int n = 0; (line = readLine(in)) != null && line.length() > 0; n++) {
			int c = line.indexOf(':');
			if (n > 100) return false;
			if (c > 0) r.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
		}
		String cl = r.headers.get("content-length");
		if (cl != null) {
			long len = Long.parseLong(cl);
			if (len < 0 || len > MAX_BODY) return false;
			// readNBytes returns fewer bytes if the stream ends early, in which case the body is
			// simply shorter than announced.
			r.body = in.readNBytes((int) len);
		}
		// Query parameters come first and a form body appends its values after those of the same
		// name, so p() prefers the query value.
		r.params = params(r.query);
		String ct = r.headers.get("content-type");
		if (ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			for (Map.Entry<String, List<String>> e : params(new String(r.body, StandardCharsets.UTF_8)).entrySet()) {
				r.params.computeIfAbsent(e.getKey(), k -> new Vector<String>()).addAll(e.getValue());
			}
		}
		String cookies = r.headers.get("cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				// Only a value of 16 or more lowercase hex digits is taken as the session key; if
				// the cookie appears twice, the last valid one wins.
				if (kv.length == 2 && kv[0].equals(COOKIE) && kv[1].matches("[0-9a-f]{16,}")) r.key = kv[1];
			}
		}
		return true;
	}

	/**
	 * Reads bytes up to LF, drops every CR and maps each byte to one char. It returns null only
	 * when the stream ended before any character; an empty string means a blank line.
	 */
	private static String readLine(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') break;
			if (b != '\r') sb.append((char) b);
			if (sb.length() > MAX_LINE) throw new Exception("line too long");
		}
		return (b == -1 && sb.length() == 0) ? null : sb.toString();
	}

	/**
	 * Every response closes the connection and carries an exact Content-Length, and API paths and
	 * non-200 answers get no-cache. For HEAD the headers, including the length of the body that
	 * would have been sent, go out without the body.
	 */
	private static void write(OutputStream out, Request r, Response res) throws Exception {
		StringBuilder h = new StringBuilder();
		h.append("HTTP/1.1 ").append(res.code).append(' ').append(reason(res.code)).append("\r\n");
		h.append("Content-Type: ").append(res.type).append("\r\n");
		h.append("Content-Length: ").append(res.body.length).append("\r\n");
		h.append("Connection: close\r\n");
		if (r.path != null && (r.path.startsWith("/x/") || res.code != 200)) h.append("Cache-Control: no-cache\r\n");
		for (String s : res.headers) h.append(s).append("\r\n");
		h.append("\r\n");
		out.write(h.toString().getBytes(StandardCharsets.UTF_8));
		if (!"HEAD".equals(r.method)) out.write(res.body);
		out.flush();
	}

	/**
	 * Codes without a case here, such as 500, get the generic phrase "Error".
	 */
	private static String reason(int code) {
		switch (code) {
		case 200: return "OK";
		case 301: return "Moved Permanently";
		case 303: return "See Other";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		default: return "Error";
		}
	}


	/**
	 * Checks run in order: method, then the path screen, then routing of /x/ paths by their first
	 * segment. For "/x/camera/cam1/small", op is "camera" and p is "camera/cam1/small".
	 */
	private Response dispatch(Request r) throws Exception {
		if (!r.method.equals("GET") && !r.method.equals("POST") && !r.method.equals("HEAD")) return new Response(405, "error");
		// The path is already percent-decoded at this point, so an encoded "%2e%2e" is caught here
		// too before it reaches a file lookup.
		if (r.path.contains("..") || r.path.contains("\\") || r.path.contains("\0")) return new Response(400, "bad request");
		if (r.path.startsWith("/x/")) {
			String p = r.path.substring(3);
			String op = p.contains("/") ? p.substring(0, p.indexOf('/')) : p;
			switch (op) {
			case "haslaverelease": return haSlaveRelease(r);
			case "getaudioforio": return audio(p);
			case "rioget": return rioGet(r);
			case "riodlget": return rioDlGet(r);
			case "hafileget": return haFileGet(r);
			case "havarsget": return haVarsGet(r);
			case "rioset": return rioSet(r);
			case "httpcall": return httpCall(r, p);
			case "ifttt": return ifttt(r, p);
			case "login": return login(r);
			case "logout": return logout(r);
			// These ops all go through api, which requires a valid session cookie before any of
			// them runs; the ops above handle their own checks.
			case "user": case "submit": case "page": case "ui": case "ioset": case "varset": case "file": case "camera": case "video":
			case "scheduler": case "schedulerset": case "audio":
			case "users": case "network": case "datalogger":
				return api(r, op, p);
			default: return new Response(404, "not found");
			}
		}
		if (r.path.startsWith("/duelux/")) return duelux(r);
		// The root path fires the web-root event with the client address, the Host header and the
		// raw query, and is then still served as a folder page by file().
		if (r.path.equals("/")) userCode.WebRootRequestEvent(r.addr.getHostAddress(), r.headers.get("host"), r.query);
		return file(r);
	}


	// files and pages

	private Response file(Request r) throws Exception {
		// A trailing slash means a folder page; otherwise an existing file is served with a type
		// chosen from its extension.
		if (r.path.endsWith("/")) return page(r);
		RaldabexFile f = new RaldabexFile(documentRootDirectory, r.path);
		if (f.exists() && f.getBytes() != null) return new Response(contentType(r.path), f.getBytes());
		// A folder requested without its slash is redirected to the slashed form with the query
		// kept, so relative links in its index resolve inside the folder: /proj?abc answers 301 to
		// /proj/?abc.
		if ((f.getFile() != null && f.getFile().isDirectory()) || index(r.path + "/") != null) {
			Response res = new Response(301, "");
			res.headers.add("Location: " + encodePath(r.path) + "/" + (r.query.length() > 0 ? "?" + r.query : ""));
			return res;
		}
		return new Response(404, "not found");
	}

	/**
	 * The URL key is the first &-separated piece of the raw query, and the project is the path
	 * with all slashes removed: /proj/?k1&x=2 gives urlkey "k1" and project "proj".
	 */
	private Response page(Request r) throws Exception {
		RaldabexFile index = index(r.path);
		if (index == null) return new Response(404, "not found");
		String urlkey = r.query.split("&", 2)[0];
		int a = Access.checkPinPageRequest(urlkey, r.key, r.path.replace("/", ""), r.addr, r.secure);
		if (a == Access.DENY) return new Response(403, "denied");
		// Any result other than DENY and AUTHORIZED answers the login form. PUK and AUTHENTICATE
		// also ask Access for an auth key, which the form posts back and which adds a PUK field.
		if (a != Access.AUTHORIZED) {
			boolean pukNeeded = (a == Access.PUK || a == Access.AUTHENTICATE);
			Response res = new Response(401, loginForm(pukNeeded ? Access.prepareAuthentication() : null,
					r.path + (r.query.length() > 0 ? "?" + r.query : "")));
			res.type = "text/html; charset=UTF-8";
			return res;
		}
		return new Response(contentType(index.getName()), index.getBytes());
	}

	/**
	 * The index file of a folder of www (index.html, else index.hsm), null if none.
	 */
	private RaldabexFile index(String folder) {
		// The order matters: index.html is preferred over index.hsm when both exist.
		for (String name : new String[] {"index.html", "index.hsm"}) {
			RaldabexFile f = new RaldabexFile(documentRootDirectory, folder + name);
			if (f.exists() && f.getBytes() != null) return f;
		}
		return null;
	}

	/**
	 * page is HTML-escaped before insertion because it carries the request path and query.
	 */
	private static String loginForm(String auth, String page) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">");
		sb.append("<title>Raldabex</title></head><body><form method=\"post\" action=\"/x/login\">");
		sb.append("<input type=\"hidden\" name=\"page\" value=\"").append(html(page)).append("\">");
		if (auth != null) sb.append("<input type=\"hidden\" name=\"auth\" value=\"").append(auth).append("\">");
		sb.append("<p>PIN <input type=\"password\" name=\"pin\" autofocus></p>");
		if (auth != null) sb.append("<p>PUK <input type=\"password\" name=\"puk\"></p>");
		sb.append("<p><input type=\"submit\" value=\"Login\"></p></form></body></html>");
		return sb.toString();
	}


	// login

	private static Response login(Request r) {
		String pin = r.p("pin");
		String puk = r.p("puk");
		String auth = r.p("auth");
		String page = r.p("page");
		// Only a local absolute path is kept as the redirect target; "//host" or a full URL would
		// leave the site, so it is dropped.
		if (page != null && (!page.startsWith("/") || page.startsWith("//"))) page = null;
		if (puk != null && puk.length() == 0) puk = null;
		// The form's auth field is used as the key when it has the "U" plus hex shape; otherwise
		// the existing session cookie is passed on.
		String key = (auth != null && auth.matches("U[0-9a-f]{16,}")) ? auth : r.key;
		// Without a PIN or a key, Access is not called and the request is refused below.
		String k = (pin == null || key == null) ? null : Access.checkAuthenticationRequest(puk, pin, key, r.addr, r.secure);
		Response res;
		// A non-null result other than "puk" is the new session key for the cookie. "puk" means
		// the PIN was accepted but a PUK must also be entered.
		if (k != null && !k.equals("puk")) {
			res = (page != null) ? new Response(303, "") : new Response(200, "ack");
			res.headers.add("Set-Cookie: " + COOKIE + "=" + k + "; path=/; expires=" + Access.cookieExpirationDate + "; HttpOnly"
					+ (r.secure ? "; Secure" : ""));
		} else if (page != null) {
			res = new Response(303, "");
		} else {
			return (k != null) ? new Response(401, "puk") : new Response(403, "error");
		}
		if (page != null) res.headers.add("Location: " + page);
		return res;
	}

	/**
	 * The cookie is cleared with an expiry date in the past even when the request had no valid
	 * key; reset=1 is passed to Access as its reset flag.
	 */
	private static Response logout(Request r) {
		if (r.key != null) Access.logoutRequest(r.key, "1".equals(r.p("reset")), r.addr);
		Response res = new Response(200, "ack");
		res.headers.add("Set-Cookie: " + COOKIE + "=; path=/; expires=Thu, 01-Jan-1970 00:00:00 GMT");
		return res;
	}


	// web UI API

	private static Response api(Request r, String op, String p) throws Exception {
		// ui, camera, scheduler and audio are passed to the session check as activity 1, and every
		// other op as activity 2.
		int activity = (op.equals("ui") || op.equals("camera") || op.equals("scheduler") || op.equals("audio")) ? 1 : 2;
		if (r.key == null || Access.checkFilesRequest(r.key, null, r.addr, r.secure, activity) != Access.AUTHORIZED) {
			return new Response(401, "login");
		}
		String session = r.key;
		String userid = Access.getUserId(r.key);
		// Any authorized admin request to an op other than network deletes the network rollback
		// data; this is how a change made with /x/network gets confirmed.
		if (!op.equals("network") && Access.checkAdmin(r.key)) NetworkConfiguration.deleteRollbackData();
		switch (op) {
		case "user": {
			String cmd = r.p("cmd");
			if (cmd == null || cmd.length() == 0) return new Response(400, "error");
			return new Response(200, userCommand(session, userid, cmd, r.p("param")));
		}
		case "submit": {
			String id = r.p("id");
			if (id == null) return new Response(400, "error");
			HashMap<String, String> fields = new HashMap<String, String>();
			// The body is parsed as a urlencoded form whatever its content type, keeping the first
			// value of each name; the query's id is not among the fields unless the body also has
			// it.
			for (Map.Entry<String, List<String>> e : params(new String(r.body, StandardCharsets.UTF_8)).entrySet()) {
				fields.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
			}
			// A plug-in that claims the form id answers first; only a null reply falls through to
			// userSubmit.
			String reply = PluginsWrapper.interceptUserKeys(session, userid, id, null, fields);
			if (reply == null) reply = userCode.userSubmit(session, userid, id, fields);
			return new Response(200, reply(reply));
		}
		case "page":
			userCode.pageEvent(r.addr.getHostAddress(), session, userid, r.p("project"), r.p("page"));
			return new Response(200, "ack");
		case "ui":
			return new Response("application/json; charset=UTF-8", SystemState.uiStateGet(session).getBytes(StandardCharsets.UTF_8));
		case "ioset":
		case "varset": {
			String name = r.p("name");
			String value = r.p("value");
			if (name == null || value == null || name.length() == 0) return new Response(400, "error");
			boolean io = op.equals("ioset");
			// varset checks the acl for "$" plus the name, so variable rules and I/O rules share
			// type io without clashing.
			if (!acl.allowed(Access.isTrustedIP(r.addr), userid, "io", io ? name : "$" + name)) return new Response(403, "error");
			if (io) SystemState.ioSet(name, value);
			else SystemState.varSet(name, value);
			return new Response(200, "ack");
		}
		case "scheduler":
			// A missing ts reads as 0; a non-numeric ts throws and becomes 500.
			return new Response("application/json; charset=UTF-8", UserScheduler.read(r.p("ts") == null ? 0 : Long.parseLong(r.p("ts"))).getBytes(StandardCharsets.UTF_8));
		case "schedulerset": {
			String q = r.p("q");
			if (q == null) return new Response(400, "error");
			// Split into at most five pieces so everything after the fourth comma stays whole.
			// sa[3], the piece after the third comma, is the acl expression, or empty when q has
			// fewer pieces.
			String[] sa = q.split(",", 5);
			if (!acl.allowed(Access.isTrustedIP(r.addr), userid, "timer", sa.length > 3 ? sa[3] : "")) return new Response(403, "error");
			return new Response(200, UserScheduler.write(q));
		}
		case "audio":
			return audio(p);
		case "camera":
			// Strips "camera/" (7 characters), leaving "<name>/..."; Math.min keeps a bare
			// "camera" from throwing and yields an empty name.
			return camera(r, p.substring(Math.min(p.length(), 7)), userid);
		case "video":
			if (p.equals("video")) return new Response(200, VideoGenerator.getProgress());
			byte[] video = p.equals("video/rec.mp4") ? VideoGenerator.getFile() : null;
			return (video == null) ? new Response(404, "not found") : new Response("video/mp4", video);
		case "datalogger":
			// The whole raw query is handed to DataLogger, which parses its *-separated fields
			// itself.
			return new Response("application/json; charset=UTF-8", DataLogger.JSONStateGet(session, userid, r.query).getBytes(StandardCharsets.UTF_8));
		default:
			// users, network and file reach this branch, and all three require an admin session.
			if (!Access.checkAdmin(r.key)) return new Response(403, "error");
			// Drops "users" and every slash: "users/new" becomes "new", and a bare "users" becomes
			// "" for the listing.
			if (op.equals("users")) return users(r, p.substring(5).replace("/", ""));
			if (op.equals("network")) return network(r);
			// Drops "file" and every slash: "file/ls" becomes "ls".
			return fileManager(r, p.substring(4).replace("/", ""), session, userid);
		}
	}

	/**
	 * The user command flow: plug-in keys, user, plug-ins and scripts, then the USER<name> event.
	 */
	static String userCommand(String session, String userid, String name, String param) {
		String reply = null;
		int virtualRemote = 0;
		boolean noEvent = false;
		if (Configuration.userCommandMode == 4 && name.equals("nlp")) return NLPEngine.languageProcessor(session, userid, param == null ? "" : param);
		try {
			String intercepted = PluginsWrapper.interceptUserKeys(session, userid, name, param, null);
			if (intercepted == null && name.startsWith("ds.")) intercepted = DigitalSignage.command(name, param == null ? "" : param);
			if (intercepted != null) {
				reply = intercepted;
				noEvent = true;
			} else {
				switch (Configuration.userCommandMode) {
				case 1:
					reply = user.userCommand(name, param);
					break;
				case 2:
					reply = user.userCommand(userid, name, param);
					break;
				case 3:
				case 4:
					reply = user.userCommand(session, userid, name, param);
					break;
				default:
					virtualRemote = user.virtualRemote(name, param);
				}
				String plugin = userCode.userCommand(session, userid, name, param);
				// The userCode reply is used only when the user reply is null or empty.
				if (plugin != null && (reply == null || reply.length() == 0)) reply = plugin;
			}
		} catch (Exception e) {
			raldabex.errorLog("Exception in user command [" + name + "]: " + e);
		}
		// A leading "!" in the reply, or a negative virtual-remote result, suppresses the message
		// log but not the event.
		boolean noLog = (reply != null && reply.startsWith("!")) || virtualRemote < 0;
		String ret = reply(reply);
		// A JSON reply ("ack{...}") skips the USER event as well.
		if (ret.startsWith("ack{")) noEvent = true;
		if (!noEvent) {
			int fired = events.eventsExec("USER" + name, 0, 0, param, session);
			if (!noLog) {
				// Logged as [OK] when any stage replied, the virtual remote returned non-zero or
				// at least one event ran; a null reply, virtualRemote 0 and no events give
				// [ERROR].
				boolean handled = reply != null || virtualRemote != 0 || fired > 0;
				raldabex.messageLog("USER COMMAND [" + name + "]: " + (param == null ? "" : param) + (handled ? " [OK]" : " [ERROR]"));
			}
		}
		return ret;
	}

	/**
	 * "error", "ack", "ack{...}" for a JSON reply or "ack:<reply>"; a leading "!" (no log) is dropped.
	 */
	private static String reply(String reply) {
		// Examples: null gives "ack", "!Error" gives "error", "{"a":1}" gives "ack{"a":1}", "42"
		// gives "ack:42" and "" gives "ack".
		if (reply == null) return "ack";
		if (reply.startsWith("!")) reply = reply.substring(1);
		if (reply.equalsIgnoreCase("error")) return "error";
		if (reply.startsWith("{") && reply.endsWith("}")) return "ack" + reply;
		return (reply.length() == 0 || reply.equals("ack")) ? "ack" : "ack:" + reply;
	}

	/**
	 * overwrite and path are read once for all ops; the batch ops use pa, so several path or from
	 * parameters act together.
	 */
	private static Response fileManager(Request r, String op, String session, String userid) throws Exception {
		boolean overwrite = "1".equals(r.p("overwrite"));
		String path = r.p("path");
		switch (op) {
		case "ls": {
			// A missing path lists the root of the home folder; depth defaults to 1, and lines
			// below to 0, when missing or not a number.
			String s = FileServer.ls(path == null ? "" : path, intParam(r.p("depth"), 1));
			return (s == null) ? new Response(404, "error") : new Response("application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}
		case "open": {
			String s = (path == null) ? null : FileServer.open(path, intParam(r.p("lines"), 0));
			return (s == null) ? new Response(404, "error") : new Response(200, s);
		}
		case "get": {
			byte[] b = (path == null) ? null : FileServer.byteOpen(path);
			if (b == null) return new Response(404, "error");
			// A path that new File reports as a folder gets the zip type and a ".zip" file name;
			// quotes are removed from the name so the header value stays well formed.
			Response res = new Response(new File(path).isDirectory() ? "application/zip" : contentType(path), b);
			String name = new File(path).getName() + (new File(path).isDirectory() ? ".zip" : "");
			res.headers.add("Content-Disposition: attachment; filename=\"" + name.replace("\"", "") + "\"");
			return res;
		}
		case "save":
			// save stores the body as UTF-8 text, while upload passes the raw bytes with the
			// expand flag and the rem command; a negative result from either means failure.
			return ack(path != null && FileServer.upload(path, new String(r.body, StandardCharsets.UTF_8)) >= 0);
		case "upload":
			return ack(path != null && FileServer.upload(path, r.body, "1".equals(r.p("expand")), session, userid, r.p("rem")) >= 0);
		case "delete":
			return ack(FileServer.delete(r.pa("path"), "1".equals(r.p("recursive"))));
		case "mkdir":
			return ack(path != null && FileServer.mkdir(path));
		case "rename":
			return ack(r.p("from") != null && r.p("to") != null && FileServer.rename(r.p("from"), r.p("to")));
		case "move":
		case "copy": {
			if (r.p("to") == null) return new Response(400, "error");
			// The answer is the count returned by FileServer, as text, not "ack".
			int n = op.equals("move") ? FileServer.move(r.pa("from"), r.p("to"), overwrite) : FileServer.copy(r.pa("from"), r.p("to"), overwrite);
			return new Response(200, Integer.toString(n));
		}
		case "duplicate":
			if (r.p("from") == null || r.p("to") == null) return new Response(400, "error");
			return new Response(200, Integer.toString(FileServer.duplicate(r.p("from"), r.p("to"))));
		case "modified": {
			String[] paths = r.pa("path");
			String[] ts = r.pa("ts");
			// Every path needs a ts at the same position; a non-numeric ts throws and becomes 500.
			if (paths.length == 0 || ts.length != paths.length) return new Response(400, "error");
			long[] t = new long[ts.length];
			for (int i = 0; i < ts.length; i++) t[i] = Long.parseLong(ts[i]);
			String s = FileServer.modified(paths, t);
			return (s == null) ? new Response(404, "error") : new Response(200, s);
		}
		default:
			return new Response(404, "not found");
		}
	}

	/**
	 * Users of access.ini: op "" (dirs and users JSON), new, update, delete, puk.
	 */
	private static Response users(Request r, String op) {
		if (op.length() == 0) {
			String s = Access.getUsers(r.key);
			return (s == null) ? new Response(404, "error") : new Response("application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}
		String id = r.p("id");
		// A missing pin or puk becomes an empty string before reaching Access, and the Access
		// reply text is returned unchanged.
		String pin = (r.p("pin") == null) ? "" : r.p("pin");
		String puk = (r.p("puk") == null) ? "" : r.p("puk");
		boolean admin = "1".equals(r.p("admin")), enabled = "1".equals(r.p("enabled"));
		// The id check comes before the op switch, so an unknown op without an id gets 400 rather
		// than 404.
		if (id == null) return new Response(400, "error");
		switch (op) {
		case "new": return new Response(200, Access.newUser(id, admin, pin, puk, enabled, r.pa("page")));
		case "update": return new Response(200, Access.updateUser(id, admin, pin, puk, enabled, r.pa("page")));
		case "delete": return new Response(200, Access.deleteUser(id));
		case "puk": return new Response(200, Access.modifyUserPuk(id, r.p("oldpuk"), r.p("newpuk")));
		default: return new Response(404, "not found");
		}
	}

	/**
	 * Network settings: the JSON of the files, or (with the fields) written with rollback data and the network restarted.
	 */
	private static Response network(Request r) {
		// The current files are read first, both for the plain answer and as the rollback data for
		// a change.
		NetworkConfiguration nc = new NetworkConfiguration();
		boolean read = nc.readNetworkConfigurationFiles();
		if (r.p("address") == null) return read ? new Response("application/json; charset=UTF-8", nc.getJSON().getBytes(StandardCharsets.UTF_8)) : new Response(404, "error");
		NetworkConfiguration w = new NetworkConfiguration();
		// These arrays belong to w itself, so filling them fills w; each field takes at most as
		// many values as it holds, and extra values are ignored.
		String[][] fields = { w.dns, w.ip, w.mask, w.router };
		String[] names = { "dns", "address", "mask", "router" };
		for (int i = 0; i < names.length; i++) {
			String[] v = r.pa(names[i]);
			for (int j = 0; j < v.length && j < fields[i].length; j++) fields[i][j] = v[j].trim();
		}
		// The rollback data is the configuration read before the change, so an unconfirmed change
		// can return to it; a failure answers 200 "error" and the network is not restarted.
		if (!w.writeNetworkFiles() || !nc.writeRollbackData()) return new Response(200, "error");
		new Thread(() -> {
			try {
				Thread.sleep(1000);	// the answer goes out first
			} catch (InterruptedException e) {
			}
			w.stopNetwork();
			w.startNetwork();
		}).start();
		return new Response(200, "ack");
	}

	private static Response ack(boolean ok) {
		return ok ? new Response(200, "ack") : new Response(200, "error");
	}

	/**
	 * A camera (acl type camera, expression its name): p is "<name>[/small|/ptz|/rec/<n>|/video]".
	 */
	private static Response camera(Request r, String p, String userid) {
		// sa[0] is the camera name: for "cam1/rec/12", what is "rec" and sa[2] is "12".
		String[] sa = p.split("/");
		int cam = Configuration.getCameraIndex(sa[0]);
		if (cam < 0) return new Response(404, "not found");
		if (!acl.allowed(Access.isTrustedIP(r.addr), userid, "camera", Configuration.getCameraName(cam))) return new Response(403, "error");
		String what = (sa.length > 1) ? sa[1] : "";
		CameraFrame f = null;
		switch (what) {
		case "":
		case "small":
			// The live frame, or its thumbnail for "small".
			f = SystemState.cameraGet(cam, what.equals("small"));
			break;
		case "rec":
			// A non-numeric frame number becomes -1 and is passed on as is.
			if (sa.length == 3) f = SystemState.cameraRecGet(cam, intParam(sa[2], -1), 0, 0);
			break;
		case "ptz": {
			String cmd = r.p("cmd");
			if (cmd == null) return new Response(400, "error");
			// The PTZ request is stored on the camera's CAMObject from SystemState, with the
			// command written last, and the camera event is fired with the same command and value.
			CAMObject camo = SystemState.camoGet(cam);
			camo.single_step = "1".equals(r.p("step"));
			camo.value = (r.p("value") == null) ? "" : r.p("value");
			camo.command = cmd;
			userCode.CameraCommandEvent(cam, cmd, camo.value);
			return new Response(200, "ack");
		}
		case "video": {
			int from = intParam(r.p("from"), -1);
			int to = intParam(r.p("to"), -1);
			// Requires 0 <= from <= to: from=5 with to=3 gives 400.
			if (from < 0 || to < from) return new Response(400, "error");
			VideoGenerator.createVideoFromRecFrames(cam, from, to);
			return new Response(200, "ack");
		}
		default:
			return new Response(404, "not found");
		}
		// Only the frame cases get here; no frame yet, or "rec" without a number, gives 404.
		if (f == null) return new Response(404, "not found");
		Response res = new Response(f.mimetype, f.data);
		res.headers.add("X-Frame-Date: " + f.date);
		return res;
	}


	// machine endpoints

	private static Response haSlaveRelease(Request r) {
		// Accepted only when haMode is -1 and the caller's address equals the configured master
		// address; the HA active state is then cleared.
		if (Configuration.haMode != -1 || Configuration.haMasterIP == null || !Configuration.haMasterIP.equals(r.addr)) {
			return new Response(403, "error");
		}
		SystemState.haActiveStateSet(false);
		return new Response(200, "ack");
	}

	private static Response audio(String p) {
		String[] sa = p.split("/");
		// p is "<op>/<id>/file.wav", and the id must be 1 to 20 digits, so only names of the form
		// __webaudio_<digits>.wav can be built.
		if (sa.length != 3 || !sa[1].matches("[0-9]{1,20}") || !sa[2].equals("file.wav")) return new Response(404, "not found");
		RaldabexFile f = new RaldabexFile(raldabex.TMPDIR, "__webaudio_" + sa[1] + ".wav");
		if (!f.exists() || f.getBytes() == null) return new Response(404, "not found");
		return new Response("audio/wav", f.getBytes());
	}

	/**
	 * Compares with MessageDigest.isEqual; an unset or empty configured password refuses every
	 * request, and each refusal is logged with the caller's address.
	 */
	private static boolean rioPassword(Request r, String pwd) {
		String expected = Configuration.RemoteServerPassword;
		if (expected != null && expected.length() > 0 && pwd != null
				&& MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), pwd.getBytes(StandardCharsets.UTF_8))) {
			return true;
		}
		raldabex.errorLog("SECURITY ALERT: REMOTE SERVER REQUEST FAILED - REASON: PASSWORD - IP: " + r.addr.getHostAddress());
		return false;
	}

	/**
	 * The HA slave copying a shared file from this master (SystemState.haFiles); 404 when there is none.
	 */
	private static Response haFileGet(Request r) throws Exception {
		String[] sa = r.query.split("\\*", 2);
		if (sa.length != 2 || !rioPassword(r, sa[1])) return new Response(403, "error");
		if (!SystemState.haFiles.contains(sa[0])) return new Response(404, "not found");
		File f = new File(sa[0]);
		if (!f.isFile()) return new Response(404, "not found");
		return new Response("application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	/** The HA slave taking this master's kept variables. */
	private static Response haVarsGet(Request r) throws Exception {
		// The whole query is the password.
		if (!rioPassword(r, r.query)) return new Response(403, "error");
		return new Response("text/plain; charset=ISO-8859-1", SystemState.haVarsGet());
	}

	/**
	 * Long poll: the requested state is rebuilt every 200 ms. It is answered at once for ts 0 or a
	 * stamp that differs from ts, else after 5 s; mode 3 with the current stamp and no change
	 * answers after about 5 s with the same stamp.
	 */
	private static Response rioGet(Request r) throws Exception {
		String[] sa = r.query.split("\\*", 3);
		if (sa.length != 3 || !rioPassword(r, sa[2])) return new Response(403, "error");
		// Only the two low bits are used: mode 5 becomes 1, I/O only.
		int mode = Integer.parseInt(sa[0]) & 3;
		long ts = Long.parseLong(sa[1]);
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			JSONObject state = new JSONObject();
			if ((mode & 1) != 0) {
				JSONObject io = new JSONObject();
				for (String name : SystemState.ioNames()) {
					String v = SystemState.ioGet(name);
					if (v != null) io.put(name, v);
				}
				state.put("io", io);
			}
			if ((mode & 2) != 0) {
				// Each UI value is URL-encoded into a string.
				JSONObject ui = new JSONObject(SystemState.uiStateGet(null));
				JSONObject enc = new JSONObject();
				for (Iterator<String> i = ui.keys(); i.hasNext();) {
					String k = i.next();
					enc.put(k, URLEncoder.encode(ui.get(k).toString(), "UTF-8"));
				}
				state.put("ui", enc);
			}
			// The stamp is computed before timestamp, topology and system are added, so only I/O
			// and UI changes move it.
			long stamp = rioStamp(mode, state.toString());
			if (ts == 0 || stamp != ts || System.currentTimeMillis() >= deadline) {
				state.put("timestamp", stamp);
				state.put("topotime", SystemState.devicesTimeGet());
				// The full topology is sent only on a first request (ts 0); later answers carry
				// just its time.
				if (ts == 0) state.put("topo", SystemState.devicesGet());
				for (int i = 0; Configuration.ioServersType != null && i < Configuration.ioServersType.size(); i++) {
					// The name of the first I/O server of type 38 is reported as system.
					if (Configuration.ioServersType.elementAt(i) == 38) {
						state.put("system", Configuration.ioServersName.elementAt(i));
						break;
					}
				}
				JSONObject o = new JSONObject();
				o.put("hsycostate", state);
				return new Response("application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
			}
			Thread.sleep(200);
		}
	}

	/**
	 * Time stamp of the state served to remote servers in this mode, changed when the state changes.
	 */
	private static synchronized long rioStamp(int mode, String state) {
		if (!state.equals(rioState[mode])) {
			rioState[mode] = state;
			rioStamp[mode] = Math.max(System.currentTimeMillis(), rioStamp[mode] + 1);
		}
		return rioStamp[mode];
	}

	/**
	 * The query is "<dl>*<ts>*<pwd>". No data loggers or an empty answer gives 404, and a
	 * non-numeric ts throws and becomes 500.
	 */
	private static Response rioDlGet(Request r) {
		String[] sa = r.query.split("\\*", 3);
		if (sa.length != 3 || !rioPassword(r, sa[2])) return new Response(403, "error");
		String json = (DataLogger.instances == null) ? null : DataLogger.JSONRIOGet(Long.parseLong(sa[1]), sa[0]);
		return (json == null || json.length() == 0) ? new Response(404, "error") : new Response("application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static Response rioSet(Request r) throws Exception {
		// The query is "<kind>*<a>*<b>*<pwd>" with a and b URL-decoded. A key command runs
		// userCommand with no session or user, so the USER event and log still apply.
		String[] sa = r.query.split("\\*", 4);
		if (sa.length != 4 || !rioPassword(r, sa[3])) return new Response(403, "error");
		String a = URLDecoder.decode(sa[1], "UTF-8");
		String b = URLDecoder.decode(sa[2], "UTF-8");
		if (sa[0].equals("io")) {
			SystemState.ioSet(a, b);
		} else if (sa[0].equals("key")) {
			userCommand(null, null, a, b);
		} else {
			return new Response(400, "error");
		}
		return new Response(200, "ack");
	}

	private static Response httpCall(Request r, String p) {
		String[] sa = p.split("/");
		// p must be exactly "httpcall/<server>/<pwd>"; the hook map supplies the password for that
		// server name.
		Object pwd = (sa.length == 3) ? HTTPServer.DummyHook.get(sa[1]) : null;
		if (pwd == null || !pwd.equals(sa[2])) return new Response(403, "error");
		// A heartbeat item is queued first; if the server's queue is missing or refuses it,
		// nothing else is queued or fired.
		if (!enqueue(sa[1], "__httpcall__=heartbeat")) return new Response(404, "error");
		userCode.httpRawEvent(sa[1], r.addr.getHostAddress(), r.method, r.path, r.query, new JSONObject(r.headers).toString(),
				r.headers.get("content-type"), new String(r.body, StandardCharsets.UTF_8), r.secure, r.key);
		// Every value of every parameter, from the query and any form body, is queued as
		// name=value and fires its own event.
		for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
			for (String v : e.getValue()) {
				enqueue(sa[1], e.getKey() + "=" + v);
				userCode.httpCallEvent(sa[1], e.getKey(), v);
			}
		}
		return new Response(200, "ack");
	}

	/**
	 * p is "ifttt/<pwd>[/<name>]", and the name with anything after it becomes the suffix of
	 * httpPostData. POST sends the body; other methods send the raw query.
	 */
	private static Response ifttt(Request r, String p) {
		String[] sa = p.split("/", 3);
		Object driver = HTTPServer.IFTTTDriverName;
		Object pwd = HTTPServer.IFTTTPassword;
		if (driver == null || pwd == null || sa.length < 2 || !pwd.equals(sa[1])) return new Response(403, "error");
		String data = r.method.equals("POST") ? new String(r.body, StandardCharsets.UTF_8) : r.query;
		return enqueue(driver.toString(), "httpPostData" + (sa.length == 3 ? "." + sa[2] : "") + "=" + data)
				? new Response(200, "ack") : new Response(404, "error");
	}

	private static Response duelux(Request r) throws Exception {
		// "/duelux/<key>/<rest>" splits into "", "duelux", key and rest. The hook found for the
		// key is called by reflection on its public user method with null session and user, the
		// rest of the path and the first value of each parameter.
		String[] sa = r.path.split("/", 4);
		Object server = (sa.length >= 3) ? HTTPServer.DueluxHook.get(sa[2]) : null;
		if (server == null) return new Response(404, "not found");
		HashMap<String, String> fields = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
			fields.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
		}
		Object reply = server.getClass().getMethod("user", String.class, String.class, String.class, HashMap.class)
				.invoke(server, null, null, sa.length == 4 ? sa[3] : "", fields);
		// A null reply answers 404; otherwise its text is the 200 body.
		return (reply == null) ? new Response(404, "not found") : new Response(200, reply.toString());
	}

	private static boolean enqueue(String server, String item) {
		// The I/O server's outgoing queue shares the index of its name in ioServersName; offer
		// does not wait, and a false result is logged and reported to the caller.
		int i = (Configuration.ioServersName == null) ? -1 : Configuration.ioServersName.indexOf(server);
		if (i < 0 || !Configuration.ioQueueTx.elementAt(i).offer(item)) {
			raldabex.errorLog("HTTP request error: can't queue for I/O server [" + server + "]: " + item);
			return false;
		}
		return true;
	}


	// helpers

	private static Map<String, List<String>> params(String qs) {
		// Pairs are split on & and then at the first =, and both names and values are URL-decoded,
		// so + becomes a space. "a=1&a=2&b" gives a→[1,2] and b→[""]; a pair that fails to decode
		// is skipped, and first-appearance order is kept.
		Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
		if (qs == null || qs.length() == 0) return m;
		for (String pair : qs.split("&")) {
			if (pair.length() == 0) continue;
			String[] kv = pair.split("=", 2);
			try {
				String k = URLDecoder.decode(kv[0], "UTF-8");
				String v = (kv.length == 2) ? URLDecoder.decode(kv[1], "UTF-8") : "";
				m.computeIfAbsent(k, x -> new Vector<String>()).add(v);
			} catch (Exception e) {
			}
		}
		return m;
	}

	/**
	 * Returns def for null or non-numeric text.
	 */
	private static int intParam(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Decodes each %XX to a raw byte and reads the whole as UTF-8, so "%C3%A9" becomes one é;
	 * unlike URLDecoder, + stays a plus. A % not followed by two hex digits is kept literally.
	 */
	private static String decodePath(String p) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c == '%' && i + 2 < p.length()) {
				try {
					b.write(Integer.parseInt(p.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * URLEncoder form-encodes, so + is turned back into %20 and encoded slashes are restored to
	 * keep the segments: "/my dir" becomes "/my%20dir".
	 */
	private static String encodePath(String p) throws Exception {
		return URLEncoder.encode(p, "UTF-8").replace("+", "%20").replace("%2F", "/");
	}

	/**
	 * & is replaced first so the entities added after it are not escaped twice.
	 */
	private static String html(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Explicit types come first, with UTF-8 for text, and .hsm and .ini are sent as plain text;
	 * other names fall back to the JDK's name-based guess, then to octet-stream.
	 */
	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
		if (n.endsWith(".js")) return "application/javascript; charset=UTF-8";
		if (n.endsWith(".css")) return "text/css; charset=UTF-8";
		if (n.endsWith(".json")) return "application/json; charset=UTF-8";
		if (n.endsWith(".svg")) return "image/svg+xml";
		if (n.endsWith(".wav")) return "audio/wav";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".woff")) return "font/woff";
		if (n.endsWith(".woff2")) return "font/woff2";
		if (n.endsWith(".txt") || n.endsWith(".hsm") || n.endsWith(".ini")) return "text/plain; charset=UTF-8";
		String t = URLConnection.guessContentTypeFromName(n);
		return (t != null) ? t : "application/octet-stream";
	}
}
