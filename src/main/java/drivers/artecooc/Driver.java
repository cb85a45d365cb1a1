/*
 * Connects this program to a remote HTTP event service, reporting events and driving output pins
 * there. init builds an event URL and an IO URL from the host and port settings. It then sends a
 * startup event as a connection test. command turns EVENT commands into XML event documents that
 * are POSTed by sendEvent, and IO.<server>.<pin> commands into GET requests made by sendIO. Every
 * POST goes through httpPostRead, which sends Basic credentials and a shared session cookie up
 * front, and retries once with Digest credentials after a 401. Replies are reduced to
 * "code:content" strings, and success is a reply that starts with "200:OK"; each result is
 * mirrored through ioWrite as the "connection" value online or offline.
 */
package drivers.artecooc;

import com.raldabex.Configuration;
import com.raldabex.driverBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * One instance holds the endpoint URLs, credentials, event counter and session cookie, and all of
 * its requests share them.
 */
public class Driver extends driverBase {

	/*-------------------------------------------------------------------------*/
	/*--	CUSTOMIZATIONS														 --*/
	/*-------------------------------------------------------------------------*/

	public static final int DEFAULTSOCKETPORT = 80;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;

	/*-------------------------------------------------------------------------*/
	/*-- XML escape data								  	  					 --*/
	/*-------------------------------------------------------------------------*/

	private static final String ESCAPE_CHARS = "<>&\"'";
	/**
	 * Kept in step with ESCAPE_CHARS: the character at index i is replaced by the entry at index
	 * i, so '&' at position 2 becomes "&amp;". Reordering either one breaks the mapping.
	 */
	private static final List<String> ESCAPE_STRINGS = Collections.unmodifiableList(Arrays.asList("&lt;",
			"&gt;",
			"&amp;",
			"&quot;",
			"&apos;"));

	/**
	 * Characters from the space (0x20) up to 0x7F inclusive pass through unchanged. Since both
	 * sides are one-character strings, compareTo gives the difference of their char codes.
	 */
	private static String UNICODE_LOW = " ";
	private static String UNICODE_HIGH = "\u007F";

	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/*-------------------------------------------------------------------------*/
	/*-- DRIVER METHODS	 													 --*/
	/*-------------------------------------------------------------------------*/

	private String name;

	/**
	 * Filled by init from the configuration map and reused by every request.
	 */
	private String user = null;
	private String password = null;
	private String connectorId = null;
	private String openConnectorEventURL = null;
	private String openConnectorIOURL = null;

	/**
	 * Event sequence number, restarted daily by getUniqueCounter. uniqueCounterDay starts at -1,
	 * so the first call always resets it to 1.
	 */
	private long uniqueCounter = 0;
	private int uniqueCounterDay = -1;

	/**
	 * Session cookie value taken from a server reply and sent back on later POSTs. It is shared by
	 * all requests from this instance.
	 */
	private String sessionId = null;

	/**
	 * Returns true only when the startup event's reply starts with "200:OK". Any exception is
	 * swallowed and gives false.
	 */
	public boolean init(String name,HashMap<String,String> config) {
	
		super.init(name);

		this.name = name;

		uniqueCounter = 1;

		try {
		
			// A missing connector id is only logged; startup goes on and the id is written into
			// each event as it stands.
			connectorId = config.get("connectorid");
			if ((connectorId == null)||(connectorId.length() == 0))
				errorLog("connectorid value not defined");
			
			openConnectorEventURL = new StringBuilder("http://").append(config.get("host")).append(":").append(config.get("port")).append("/arteco-mobile/event.fcgi").toString();
			// This URL ends in "?", so sendIO can append its query parameters directly.
			openConnectorIOURL = new StringBuilder("http://").append(config.get("host")).append(":").append(config.get("port")).append("/arteco-mobile/write.fcgi?").toString();

			String s = config.get("user");
			// The built-in defaults apply only when a key is absent; an empty string is kept as
			// given.
			user = (s == null) ? "admin" : s;
			s = config.get("password");
			password = (s == null) ? "arteco" : s;

			// The startup event also serves as the reachability and credentials check.
			String ret = sendEvent(new StringBuilder("RALDABEX Server started: ").append(Configuration.publicServerName).toString(),null);

			if (ret == null) {
				errorLog("connection error: no response or unknown error");
				ioWrite("connection","offline");
				return false;
			}
			else if (ret.startsWith("200:OK")) {
				ioWrite("connection","online");
				return true;
			}
			
			// ret has the form "code:content", so the text before the first colon is the HTTP
			// status. For example, a 401 yields "401:null", which logs "connection error: 401".
			int i = ret.indexOf(':');
			if (i == -1)
				errorLog("connection error: unknown error");
			else
				errorLog(new StringBuilder("connection error: ").append(ret.substring(0,i)).toString());
			ioWrite("connection","offline");

			return false;

		} catch (Exception e) {
		}

		// Reached only when an exception was thrown above.
		return false;
		
	}

	public boolean loop() {
		// There is no periodic work; the loop only paces itself at 10 seconds per pass.
		sleep(10000);
		return true;
	}
	
	public boolean end() {
		return true;
	}
	
	/**
	 * EVENT is matched without regard to case, and so is the IO. prefix. Any parse or request
	 * exception is swallowed, so a malformed command does nothing.
	 */
	public void command(String name,String value) {
	
		try {

			String NAME = name.toUpperCase();
			if (NAME.equals("EVENT")) {

				String ret;
				// Text before the first '<' becomes the description, and the rest is raw XML for
				// the connector element. "Door open<cameras/>" gives the description "Door open"
				// and the XML "<cameras/>". This split happens only when a '>' follows that '<'.
				int i = value.indexOf('<');
				if ((i != -1)&&(value.indexOf('>') > i)) {
					//have xml
					ret = sendEvent(value.substring(0,i),value.substring(i));
				}
				else {
					ret = sendEvent(value,null);
				}
																
				if (isVerboseLog()) {
					messageLog(new StringBuilder("event notification sent: ").append(value).append(": ").append(ret).toString());
				}
				// Each event's result updates the connection state, including when no reply was
				// received.
				ioWrite("connection",(ret != null)&&(ret.startsWith("200:OK")) ? "online" : "offline");				

			}
			else if (NAME.startsWith("IO.")) {

				// Only the values 0 and 1 are acted on; other integers are ignored, and
				// non-numbers throw into the silent catch.
				int status = Integer.parseInt(value);
				if ((status == 0)||(status == 1)) {

					// "IO.3.7" splits on the dots into serverId 3 and pin 7. A missing part throws
					// and is swallowed.
					String[] sa = name.split("[.]");
					int serverId = Integer.parseInt(sa[1]);
					int pin = Integer.parseInt(sa[2]);

					boolean ret = sendIO(serverId,pin,status);
					
					if (ret) {
						ioWrite("connection","online");
						// The pin state is written back, for example as "io.3.7", only after the
						// server confirms it.
						ioWrite(new StringBuilder("io.").append(serverId).append(".").append(pin).toString(),Integer.toString(status));
					}
					else {
						ioWrite("connection","offline");
					}

				}
				
			}
			
		} catch (Exception e) {
		}
	
	}

	@Override
	protected void errorLog(String message) {
		// The driver name is appended in brackets so log lines can be traced to this instance;
		// String.valueOf keeps a null message printable.
		super.errorLog(new StringBuilder(String.valueOf(message)).append(" [").append(name).append("]").toString());   
	}
	
	@Override
	protected void messageLog(String message) {
		super.messageLog(new StringBuilder(String.valueOf(message)).append(" [").append(name).append("]").toString());   
	}

	/**
	 * Synchronized because the counter and its day are shared state. Within one day of the month
	 * it returns 1, 2, 3 and so on. If the last call returned 42 on the 5th, the first call on the
	 * 6th returns 1.
	 */
	private synchronized long getUniqueCounter() {
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_MONTH);
		if (day != uniqueCounterDay) {
			uniqueCounterDay = day;
			uniqueCounter = 1;
		}
		return uniqueCounter++;
	}

	/**
	 * Returns httpPost's "code:content" string, or null on failure.
	 */
	private String sendEvent(String description,String xml) {

		try {

			// A new formatter is made on each call, so no formatter instance is shared between
			// calls.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			
			StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            sb.append("<event xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" id=\"0\" xmlns=\"http://www.arteco-global.com/\">\n");
            sb.append("<number>");
            sb.append(getUniqueCounter());
            sb.append("</number>\n");
            // The escaped description is wrapped in literal double quotes inside the element.
            sb.append("<description>\"");
            sb.append(xmlEscape(description));
            sb.append("\"</description>\n");
            sb.append("<client-time>");
			// Replacing the space gives local time in the pattern yyyy-MM-ddTHH:mm:ss.SSS.
			sb.append(df.format(System.currentTimeMillis()).replace(' ','T'));
            sb.append("</client-time>\n");
            sb.append("<connector id=\"");
            sb.append(connectorId);
            sb.append("\">\n");

			// Caller-supplied XML is inserted as is, without escaping. Without it, an empty
			// default connector body is sent.
			if (xml != null) {
				sb.append(xml);
				sb.append("\n");
			}
			else {
				sb.append("<cameras />\n");
				sb.append("<data-block position=\"0\">\n");
				sb.append("<text />\n");
				sb.append("<image>\n");
				sb.append("<url />\n");
				sb.append("<username />\n");
				sb.append("<password />\n");
				sb.append("</image>\n");
				sb.append("</data-block>\n");
				sb.append("<io />\n");
				sb.append("<web />\n");
			}
			
            sb.append("</connector>\n");
            sb.append("</event>");
			
			
			// In verbose mode the reply and the full request body are logged together.
			if (Configuration.verboseLog) {
				String s = sb.toString();
				String r = httpPost(openConnectorEventURL,"text/plain",s,user,password);
				messageLog(new StringBuilder(String.valueOf(r)).append(" - ").append(s).toString());
				return r;
			}
			else
				return httpPost(openConnectorEventURL,"text/plain",sb.toString(),user,password);

		} catch (Exception e) {
		}
			
		return null;
	
	}
	
	/**
	 * Sends the pin change as query parameters. It returns true only when the reply starts with
	 * "200:OK", and false for any other reply or exception.
	 */
	private boolean sendIO(int serverId,int pin,int status) {
	
		try {

			StringBuffer url = new StringBuffer();
			url.append(openConnectorIOURL);
			url.append("serverId=");
			url.append(serverId);
			url.append("&pin=");
			url.append(pin);
			url.append("&status=");
			url.append(status);
			String ret = urlGet(url.toString(),user,password);
			
			if ((ret != null)&&ret.startsWith("200:OK")) {
				return true;
			}

		} catch (Exception e) {
		}
		
		return false;
	
	}
		
	/**
	 * Returns the same string object when nothing needed escaping; null and empty input are
	 * returned unchanged. "a<b" becomes "a&lt;b", a tab (9) becomes "&#9;", and 'é' (233) becomes
	 * "&#233;".
	 */
	private static String xmlEscape(String content) {
	
		String result = content;

		if ((content != null)&&(content.length() > 0)) {
	
			String character;
			int pos;
			
			boolean modified = false;
			StringBuilder stringBuilder = new StringBuilder(content.length());
	
			int count = content.length();
			for(int i = 0; i < count; i++) {
	
				// A one-character substring so it can be looked up in ESCAPE_CHARS and compared
				// with the bounds.
				character = content.substring(i,i + 1);
				pos = ESCAPE_CHARS.indexOf(character);
	
				if(pos > -1) {
	
					stringBuilder.append(ESCAPE_STRINGS.get(pos));
					modified = true;
	
				}
				else if ((character.compareTo(UNICODE_LOW) > -1)&&(character.compareTo(UNICODE_HIGH) < 1)) {
	
					stringBuilder.append(character);
	
				}
				else {
				
					stringBuilder.append(new StringBuilder("&#").append((int)character.charAt(0)).append(";").toString());
					modified = true;
	
				}
	
			}
	
			if (modified)
				result = stringBuilder.toString();
			
		}

		return(result);
	
	}


	/*-------------------------------------------------------------------------*/
	/*-- HTTP FUNCTIONS													     --*/
	/*-------------------------------------------------------------------------*/

	class HttpResponse {

		/**
		 * A code of -1 means no status line could be read.
		 */
		int code;
		String content;
		
		public HttpResponse(int code,String content) {
			this.code = code;
			this.content = (content == null) ? null : new String(content);
		}
	
	}

	/**
	 * Holds values parsed from a Digest challenge together with the request data. counter feeds
	 * the nc value, and authorization is filled in by the second httpDigestAuth.
	 */
	class DigestParams {

		String method;
		String uri;
		String user;
		String password;
		String realm;
		String qop;
		String nonce;
		String opaque;
		int counter;
		String authorization;

	}


	/**
	 * Flattens a response to "code:content", for example "200:OK" when the body is "OK". It
	 * returns null when no status was read or the URL is malformed.
	 */
	String httpPost(String url,String contenttype,String data,String user,String password) {
	
		try {
		
			HttpResponse r = httpPostRead(new URL(url),contenttype,data,user,password);
			if (r.code == -1)
				return null;

			return new StringBuilder(String.valueOf(r.code)).append(":").append(r.content).toString();
		
		} catch (Exception e) {
		}
		
		return null;
	
	}
	
	HttpResponse httpPostRead(URL url,String contenttype,String data,String user,String password) {
	
		// Encodes as UTF-8 here so that Content-Length counts bytes, not chars.
		return httpPostRead(url,contenttype,data.getBytes(UTF8_CHARSET),user,password);
	
	}
	
	/**
	 * On a 2xx status it returns the body. On a 401 it reads the Digest challenge and resends once
	 * on a new connection. On any other status it drains the stream and returns only the code. An
	 * exception returns whatever code had been read, or -1 if none.
	 */
	HttpResponse httpPostRead(URL url,String contenttype,byte[] data,String user,String password) {
	
		int code = -1;

		try {
		
			String basicAuth;
			// Basic credentials are sent up front only when both user and password are non-null.
			if ((user != null)&&(password != null))
				basicAuth = new StringBuilder("Basic ").append(encodeBase64String(new StringBuilder(String.valueOf(user)).append(":").append(password).toString())).toString();
			else
				basicAuth = null;

			HttpURLConnection uc = (HttpURLConnection)url.openConnection();

			uc.setConnectTimeout(10000);
			uc.setReadTimeout(30000);			
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			if (basicAuth != null)
				uc.setRequestProperty("Authorization",basicAuth);
			if (sessionId != null)
				uc.setRequestProperty("Cookie",new StringBuilder("SessionId=").append(sessionId).append(";").toString());
			if (contenttype != null)
				uc.setRequestProperty("Content-Type",contenttype);
			uc.setRequestProperty("Content-Length",Integer.toString(data.length));
			
			OutputStream outstream = uc.getOutputStream();
			outstream.write(data);
			outstream.flush();

			// The status is parsed by hand from the status line.
			code = httpResponseCode(uc);
			
			if ((code >= 200)&&(code < 300)) {

				// The session cookie is captured on success and on 401, so the Digest retry
				// carries it.
				String cookie = getCookie(uc.getHeaderField("Set-Cookie"),"SessionId");
				if ((cookie != null)&&!cookie.equals(sessionId)) {
					sessionId = cookie;
					if (isVerboseLog())
						messageLog("SessionId updated");
				}

				InputStream instream = uc.getInputStream();

				int b;
				StringBuffer sb = new StringBuffer();
				// Each byte becomes one char, so multibyte UTF-8 text is not decoded.
				while((b = instream.read()) != -1)
					sb.append((char)b);
				outstream.close();
				instream.close();

				if (sb.length() > 0)
					return new HttpResponse(code,sb.toString());
				else
					return new HttpResponse(code,null);
			
			}
			else if (code == 401) {

				String cookie = getCookie(uc.getHeaderField("Set-Cookie"),"SessionId");
				if ((cookie != null)&&!cookie.equals(sessionId)) {
					sessionId = cookie;
					if (isVerboseLog())
						messageLog("SessionId updated");
				}

				outstream.close();
				
				// url.getFile() supplies path plus query as the Digest uri.
				DigestParams authparams = httpDigestAuth(uc.getHeaderField("WWW-Authenticate"),"POST",url.getFile(),user,password);
				// If the challenge is not Digest, the first call returns null, the second then
				// throws internally and returns null too, and the retry is skipped.
				authparams = httpDigestAuth(authparams);
				if (authparams != null) {
				
					// The first connection is spent, so a new one is opened for the retry.
					uc = (HttpURLConnection)url.openConnection();
		
					uc.setConnectTimeout(10000);
					uc.setReadTimeout(30000);			
					uc.setRequestMethod("POST");
					uc.setDoOutput(true);
					uc.setRequestProperty("Authorization",authparams.authorization);
					if (sessionId != null)
						uc.setRequestProperty("Cookie",new StringBuilder("SessionId=").append(sessionId).append(";").toString());
					if (contenttype != null)
						uc.setRequestProperty("Content-Type",contenttype);
					uc.setRequestProperty("Content-Length",Integer.toString(data.length));
					
					outstream = uc.getOutputStream();
					outstream.write(data);
					outstream.flush();

					code = httpResponseCode(uc);
					
					if ((code >= 200)&&(code < 300)) {

						InputStream instream = uc.getInputStream();

						int b;
						StringBuffer sb = new StringBuffer();
						while((b = instream.read()) != -1)
							sb.append((char)b);
						outstream.close();
						instream.close();

						if (sb.length() > 0)
							return new HttpResponse(code,sb.toString());
						else
							return new HttpResponse(code,null);

					}

					// A non-2xx retry reports only its status code.
					return new HttpResponse(code,null);
				
				}

				return new HttpResponse(code,null);

			}
			else {

				// HttpURLConnection's getInputStream throws for statuses of 400 and up. Those end
				// in the catch, which still returns the code.
				InputStream instream = uc.getInputStream();

				int b;
				for (int i=0; i<1000000; i++) {
					if ((b = instream.read()) == -1)
						break;
				}
				outstream.close();
				instream.close();

				return new HttpResponse(code,null);
			
			}

		} catch (Exception e) {
			return new HttpResponse(code,null);
		}
		
	}
	
	
	/**
	 * Parses a challenge such as Digest realm="r", qop="auth", nonce="n". It returns null when the
	 * header is not Digest, and null via the catch when the header, user or password is null.
	 */
	DigestParams httpDigestAuth(String header,String method,String uri,String user,String password) {
	
		DigestParams params = new DigestParams();
	
		try {

			if (header.startsWith("Digest")) {

				List<String> tokens = new ArrayList<String>();
				
				StringBuilder sb = new StringBuilder();
				
				boolean quoted = false;
				char c;
				// Index 6 skips the word "Digest"; commas split tokens only outside double quotes.
				for (int i=6; i<header.length(); i++) {
				
					switch((c = header.charAt(i))) {
					// Falls through on purpose: a quote flips the quoted state and is still kept,
					// to be stripped after the split.
					case '\"':
						quoted = !quoted;
					default:
						sb.append(c);
						break;
					case ',':
						if (quoted)
							sb.append(c);
						else {
							tokens.add(sb.toString());
							sb = new StringBuilder();
						}
					}
					
				}
				
				if (sb.length() > 0)
					tokens.add(sb.toString());
				
				for(String token : tokens) {

					int eqidx = token.indexOf('=');
					if (eqidx > 0) {

						String name = token.substring(0,eqidx).trim();
						String value = token.substring(eqidx + 1).trim();
						// Surrounding quotes are removed, and unknown parameter names are ignored.
						if (value.startsWith("\"") && value.endsWith("\""))
							value = value.substring(1,value.length() - 1);
						
						if (name.equalsIgnoreCase("realm"))
							params.realm = value;
						else if (name.equalsIgnoreCase("qop"))
							params.qop = value;
						else if (name.equalsIgnoreCase("nonce"))
							params.nonce = value;
						else if (name.equalsIgnoreCase("opaque"))
							params.opaque = value;

					}

				}
				
				params.method = method.toUpperCase();
				params.uri = new String(uri);
				params.user = new String(user);
				params.password = new String(password);
				params.counter = 0;
				params.authorization = null;
				
				return params;

			}

			return null;
			
		} catch (Exception e) {
		}
		
		return null;
	
	}
	
	DigestParams httpDigestAuth(DigestParams params) {
	
		StringBuffer sb = new StringBuffer();
	
		try {
		
			// Without qop the response is MD5(HA1:nonce:HA2), where HA1 is
			// MD5(user:realm:password) and HA2 is MD5(method:uri).
			if (params.qop == null) {
			
				params.counter++;

				String ha1,ha2;

				try {
					ha1 = md5(new StringBuilder(String.valueOf(params.user)).append(":").append(params.realm).append(":").append(params.password).toString());
					ha2 = md5(new StringBuilder(String.valueOf(params.method)).append(":").append(params.uri).toString());
				} catch (Exception e) {
					return null;
				}

				String n = Integer.toHexString(params.counter);
				for (int i=n.length(); i<8; i++)
					sb.append('0');
				sb.append(n);
				String nc = sb.toString();
				String cnonce = md5(Long.toString(System.currentTimeMillis())).substring(0,8);

				sb = new StringBuffer(ha1);
				sb.append(':');
				sb.append(params.nonce);
				sb.append(':');
				sb.append(ha2);

				String response = md5(sb.toString());

				sb = new StringBuffer("Digest username=\"");
				sb.append(params.user);
				sb.append("\", realm=\"");
				sb.append(params.realm);
				sb.append("\", nonce=\"");
				sb.append(params.nonce);
				sb.append("\", uri=\"");
				sb.append(params.uri);
				sb.append("\", response=\"");
				sb.append(response);
				if (params.opaque != null) {
					sb.append("\", opaque=\"");
					sb.append(params.opaque);
				}
				sb.append('\"');

				params.authorization = sb.toString();

				return params;
			
			}
			else {

				// Only an exact "auth" is handled; any other qop value, including a list, returns
				// null.
				if (params.qop.equals("auth")) {

					params.counter++;

					String ha1,ha2;

					try {
						ha1 = md5(new StringBuilder(String.valueOf(params.user)).append(":").append(params.realm).append(":").append(params.password).toString());
						ha2 = md5(new StringBuilder(String.valueOf(params.method)).append(":").append(params.uri).toString());
					} catch (Exception e) {
						return null;
					}

					// nc is the counter as 8 hex digits, so counter 1 gives "00000001". cnonce is
					// the first 8 hex characters of the MD5 of the current milliseconds.
					String n = Integer.toHexString(params.counter);
					for (int i=n.length(); i<8; i++)
						sb.append('0');
					sb.append(n);
					String nc = sb.toString();
					String cnonce = md5(Long.toString(System.currentTimeMillis())).substring(0,8);

					// With qop=auth the response is MD5(HA1:nonce:nc:cnonce:auth:HA2).
					sb = new StringBuffer(ha1);
					sb.append(':');
					sb.append(params.nonce);
					sb.append(':');
					sb.append(nc);
					sb.append(':');
					sb.append(cnonce);
					sb.append(":auth:");
					sb.append(ha2);

					String response = md5(sb.toString());

					sb = new StringBuffer("Digest username=\"");
					sb.append(params.user);
					sb.append("\", realm=\"");
					sb.append(params.realm);
					sb.append("\", nonce=\"");
					sb.append(params.nonce);
					sb.append("\", uri=\"");
					sb.append(params.uri);
					sb.append("\", response=\"");
					sb.append(response);
					sb.append("\", qop=auth, nc=");
					sb.append(nc);
					sb.append(", cnonce=\"");
					sb.append(cnonce);
					if (params.opaque != null) {
						sb.append("\", opaque=\"");
						sb.append(params.opaque);
					}
					sb.append('\"');

					params.authorization = sb.toString();

					return params;

				}
			
			}

			return null;
			
		} catch (Exception e) {
		}
		
		return null;
	
	}


	/**
	 * Header field 0 is the status line. The code is taken between its first and second spaces, so
	 * "HTTP/1.1 401 Unauthorized" gives 401. A line with no text after the code throws and gives
	 * -1.
	 */
	int httpResponseCode(URLConnection uc) {
	
		try {

			String header = uc.getHeaderField(0);

			int bx = header.indexOf(' ') + 1;
			int ex = header.indexOf(' ',bx);

			return Integer.parseInt(header.substring(bx,ex));
		
		} catch (Exception e) {
		}
		
		return -1;
	
	}
	
	/**
	 * Splits on spaces, commas and semicolons and returns the value of the first exact name match.
	 * "SessionId=ab12; Path=/" gives "ab12", and a null header gives null.
	 */
	String getCookie(String cookieheader,String name) {
	
		try {

			String[] sa = cookieheader.split("[ ,;]+");
			for(int i=0; i<sa.length; i++) {
				String nv = sa[i].trim();
				int eq = nv.indexOf('=');
				if (eq != -1) {
					if (nv.substring(0,eq).equals(name))
						return nv.substring(eq + 1);
				}
			}
			
			return null;
		
		} catch (Exception e) {
		}
		
		return null;
	
	}

	/**
	 * Returns 32 lowercase hex characters, padding bytes below 0x10 with a leading zero. The
	 * string is turned into bytes with the platform default charset.
	 */
	public static String md5(String message) {
	
		StringBuffer sb = new StringBuffer();
		
		try {
		
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(message.getBytes());

			for (int i=0; i<digest.length; ++i) {
				String s = Integer.toHexString(digest[i] & 0xFF);
				if (s.length() < 2)
					sb.append('0');
				sb.append(s);
			}
			
			return sb.toString();
			
		} catch (Exception e) {
		}

		return null;
	
	}
	
	/**
	 * Cuts the encoder output at its last carriage return, so a trailing line break cannot end up
	 * in a header value.
	 */
	String encodeBase64String(String data) throws Exception {
	
		String s = Base64.encodeBase64String(data.getBytes());
		int i = s.lastIndexOf('\r');
		return (i != -1) ? s.substring(0,i) : s;
	
	}
	
	String encodeBase64String(byte[] data) throws Exception {
	
		String s = Base64.encodeBase64String(data);
		int i = s.lastIndexOf('\r');
		return (i != -1) ? s.substring(0,i) : s;
	
	}

}
