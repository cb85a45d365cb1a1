/*
 * Connects to a remote device's HTTP API and keeps its datapoints in step with the driver. init
 * logs in and keeps the session cookie, then opens a connection to get a connection id, then
 * subscribes to every "ionopi.*" node. Each of these steps must succeed before the next, and any
 * failure throws. loop long-polls the state API and passes each reported node through processState
 * to driver.doIoWrite. command turns a datapoint name and value into a command expression and
 * posts it. Both loop and command reuse authCookie and connectionId, so init has to succeed before
 * either is called.
 */
package drivers.ionopi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RemoteIonoPiWrapper extends IonoPiWrapper {

	/**
	 * Set by init and reused in every later URL and Cookie header.
	 */
	private String host = null, authCookie = null, connectionId = null;
	/**
	 * ackCounter is sent as the ack parameter of each state request and advanced after each
	 * successful one.
	 */
	private int port = 0, ackCounter = 0;
	private boolean https = true;

	@Override
	void init(Driver driver, String mode, HashMap<String, String> param) throws Exception {
		super.init(driver, mode, param);

		// configuration parameters (http host and port)
		host = param.get("host");
		// A missing or non-numeric port falls back to 80, and this happens even when https is
		// enabled.
		try { port = Integer.parseInt(param.get("port")); } catch (Exception e) { port = 80; }

		// credentials
		String user = param.get("user");
		// Both credentials default to "admin" when they are not configured.
		if (user == null) user = "admin";
		String password = param.get("password");
		if (password == null) password = "admin";

		// check for https option
		try { https = Boolean.parseBoolean(param.get("https")); } catch (Exception e) { }

		// test communication with iono pi remote api (LOGIN API)
		URL url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/login?user=" + URLEncoder.encode(user, "UTF-8") + "&" + "password=" + URLEncoder.encode(password, "UTF-8"));
		// The connection comes back with 10 s connect and 30 s read timeouts already set.
		URLConnection uc = httpOpenConnection(url);
		// The result is -1 when no status line can be parsed.
		int responseCode = httpResponseCode(uc);
		// The first Set-Cookie value becomes the session credential, sent as Cookie on every later
		// request.
		authCookie = uc.getHeaderFields().get("Set-Cookie").get(0);
		JSONObject responseBody = new JSONObject(httpResponseBody(uc));
		// All three checks must pass; a non-200 status, a missing cookie or a result other than
		// "ok" all end in "login error".
		if ((responseCode == 200) && (authCookie != null) && (responseBody.getString("result").equals("ok"))) {
			// exec of CONNECT API
			url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/connect");
			uc = httpOpenConnection(url);
			uc.setRequestProperty("Cookie", authCookie);
			responseCode = httpResponseCode(uc);
			responseBody = new JSONObject(httpResponseBody(uc));
			// The cid value identifies this session in the subscribe, state and command URLs.
			if ((responseCode == 200) && (responseBody.has("cid"))) {
				connectionId = responseBody.getString("cid");

				// exec of SUBSCRIBE API
				url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/subscribe?cid=" + connectionId + "&nodes=" + (URLEncoder.encode("ionopi.*", "UTF-8")));
				uc = httpOpenConnection(url);
				uc.setRequestProperty("Cookie", authCookie);
				responseCode = httpResponseCode(uc);
				responseBody = new JSONObject(httpResponseBody(uc));
				// Subscribing is the last step, and returning normally here is the only successful
				// way out of init.
				if ((responseCode == 200) && (responseBody.getString("result").equals("ok"))) {
					// init is ok!
					return;
				} else
					throw new Exception("subscribe error");
			} else
				throw new Exception("connection error");
		} else
			throw new Exception("login error");
	}

	@Override
	boolean loop() throws Exception {
		// exec of STATE API
		URL url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/state?cid=" + connectionId + "&" + "ack=" + ackCounter + "&timeout=15");
		// The cookie is attached before the response code is read, because reading the code sends
		// the request.
		URLConnection uc = httpOpenConnection(url);
		uc.setRequestProperty("Cookie", authCookie);
		int responseCode = httpResponseCode(uc);
		JSONObject responseBody = new JSONObject(httpResponseBody(uc));
		// A body without "result" and any non-200 status both throw, so the counter is not
		// advanced for a failed poll.
		if (responseCode == 200) {
			if (responseBody.has("result")) {
				JSONObject result = responseBody.getJSONObject("result");
				processState(result);
			} else
				throw new Exception ("response format error");
		} else
			throw new Exception("response code: " + responseCode);

		// increment ack counter and returns
		if (ackCounter < Integer.MAX_VALUE) ackCounter++; else ackCounter = 1;
		// The counter wraps to 1 instead of overflowing, so Integer.MAX_VALUE is followed by 1.
		// The method only ever returns true, and failures surface as exceptions.
		return true;
	}

	@Override
	void end() {
	}

	@Override
	void command(String dp, String cmd) throws Exception {
		// normalize boolean numeric command values (0 -> false, 1 -> true)
		String val;
		// Values are normalised, so "1", "ON" or "true" become "true" and "0", "off" or "false"
		// become "false". Anything else, such as "50", passes through unchanged. The clock branch
		// below still reads the raw cmd.
		if (cmd.equals("1") || cmd.equalsIgnoreCase("true") || cmd.equalsIgnoreCase("on")) val = "true";
		else if (cmd.equals("0") || cmd.equalsIgnoreCase("false") || cmd.equalsIgnoreCase("off")) val = "false";
		else val = cmd;

		// build command string
		String struc;
		// Datapoint names match case-insensitively. accesscontrol.conf wraps its value in single
		// quotes, while the output setters take it bare.
		if (dp.equalsIgnoreCase("led")) struc = "ionopi.setLed(" + val + ")";
		else if (dp.equalsIgnoreCase("o1")) struc = "ionopi.setO1(" + val + ")";
		else if (dp.equalsIgnoreCase("o2")) struc = "ionopi.setO2(" + val + ")";
		else if (dp.equalsIgnoreCase("o3")) struc = "ionopi.setO3(" + val + ")";
		else if (dp.equalsIgnoreCase("o4")) struc = "ionopi.setO4(" + val + ")";
		else if (dp.equalsIgnoreCase("oc1")) struc = "ionopi.setOc1(" + val + ")";
		else if (dp.equalsIgnoreCase("oc2")) struc = "ionopi.setOc2(" + val + ")";
		else if (dp.equalsIgnoreCase("oc3")) struc = "ionopi.setOc3(" + val + ")";
		else if (dp.equalsIgnoreCase("accesscontrol.conf")) struc = "accessControl.setConfig('" + val + "')";
		else if (dp.equalsIgnoreCase("clock")) {
			// For the clock, "read" fetches the time and "auto" enables NTP. Any other value is
			// taken as milliseconds, optionally followed by ".timezone".
			if (cmd.equals("read"))
				struc = "rpiconfig.getTime()";
			else if (cmd.equals("auto"))
				struc = "rpiconfig.setTime(\"{\\\"ntpEnabled\\\":true}\")";
			else {
				// For "1000.UTC" the timestamp is "1000" and the timezone is "UTC". Any part count
				// other than two uses only the first part and sends no timezone.
				String[] fields = cmd.split("\\.");
				String ts = cmd.split("\\.")[0];
				JSONObject json;
				if (fields.length == 2) {
					String tz = cmd.split("\\.")[1];
					json = convertTimestamp(ts, tz);
				} else
					json = convertTimestamp(ts, null);
				// The JSON's double quotes are backslash-escaped so it fits inside a quoted
				// argument; for example {"ntpEnabled":false} becomes {\"ntpEnabled\":false}.
				struc = "rpiconfig.setTime(\"" + json.toString().replaceAll("\"", "\\\\\"") + "\")";
			}
		} else
			throw new Exception("command format error");

		// exec of COMMAND API
		URL url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/command?cid=" + connectionId + "&" + "cmd=" + (URLEncoder.encode(struc, "UTF-8")));
		URLConnection uc = httpOpenConnection(url);
		uc.setRequestProperty("Cookie", authCookie);
		int responseCode = httpResponseCode(uc);
		// The body is read only on a 200 response. A code of -1 means httpResponseCode could not
		// parse a status line.
		if (responseCode == 200) {
			JSONObject responseBody = new JSONObject(httpResponseBody(uc));
			if (responseBody.has("result")) {
				// Only a clock read uses the returned value; other commands just need "result" to
				// be present.
				if (dp.equalsIgnoreCase("clock") && cmd.equals("read")) {
					try {
						// read current iono pi date/time
						String result = responseBody.getString("result");
						JSONObject json = new JSONObject(result);
						String rawDate = json.getString("date");
						String rawTime = json.getString("time");
						String timezone = json.getString("timeZone");
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						// The result is itself a JSON string holding date, time and timeZone. It
						// is parsed in the JVM default timezone and written back as
						// "<millis>.<timezone>", the same form the clock command accepts.
						Date date = dateFormat.parse(rawDate + " " + rawTime);
						// convert iono pi current date/time in iono pi action engine logical digital value (timestamp + "." + timezone)
						driver.doIoWrite(true, "clock", Long.toString(date.getTime()) + "." + timezone);
					} catch (Exception e) {
						// Any parse or lookup failure is rethrown with the original message
						// appended.
						throw new Exception("error while reading date/time from Iono Pi - " + e.getMessage());
					}
				}
			} else
				throw new Exception("response error");
		} else if (responseCode == -1)
			throw new Exception("connection error");
		else
			throw new Exception("error response code: " + responseCode);
	}

	/**
	 * Only keys starting with "ionopi." are handled. The 7-character prefix is stripped and the
	 * rest lower-cased, so "ionopi.O1" becomes datapoint "o1".
	 */
	private void processState(JSONObject data) throws Exception {
		Iterator<?> keys = data.keys();
		for (; keys.hasNext();) {
			// get driver point (dp)
			String key = (String) keys.next();
			if (key.startsWith("ionopi.")) {
				String dp = key.substring(7).toLowerCase(Locale.ENGLISH);

				// get dp value
				String val;
				Object obj = data.get(key);
				// A JSON null is written as a null value rather than skipped.
				if ((obj == null) || obj.equals(JSONObject.NULL))
					val = null;
				else {
					val = obj.toString();
					// For Wiegand nodes, ".i" becomes "." in the name, so "wiegand.i1.data"
					// becomes "wiegand.1.data". A value of "26/255" becomes "26/ff" when
					// wiegandBits is set and "ff" otherwise. Other nodes get "true"/"false"
					// rewritten as "1"/"0".
					if (dp.startsWith("wiegand.")) {
						dp = dp.replaceAll("\\.i", "\\.");
						String[] bits_data = val.split("/");
						// Non-numeric data makes Long.parseLong throw, which propagates out
						// through loop.
						if (bits_data.length == 1) {
							// only wiegand data returned (converts data to hex string)
							val = Long.toHexString(Long.parseLong(val));
						} else if (wiegandBits) {
							// wiegand bits and data returned (keeps bits, converts data to hex string)
							val = bits_data[0] + "/" + Long.toHexString(Long.parseLong(bits_data[1]));
						} else {
							// wiegand bits and data returned (drops bits, converts data to hex string)
							val = Long.toHexString(Long.parseLong(bits_data[1]));
						}
					} else {
						// force boolean values as numbers
						if (val.equals("true")) val = "1"; else if (val.equals("false")) val = "0";
					}
				}

				// do io write
				driver.doIoWrite(true, dp, val);
			}
		}
	}

	/**
	 * On an IOException the result is null instead of an exception.
	 */
	private URLConnection httpOpenConnection(URL url) {
		try {
			URLConnection uc = url.openConnection();
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(30000);
			return uc;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads at most 1,000,000 bytes, appending each byte as one char. Returns null on IOException.
	 */
	private String httpResponseBody(URLConnection uc) {
		try {
			InputStream instream = uc.getInputStream();
			StringBuffer sb = new StringBuffer();
			// read at most 1000000 characters
			for (int i = 0, c = 0; (i < 1000000) && ((c = instream.read()) != -1); i++)
				sb.append((char) c);
			instream.close();
			return sb.toString();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Header field 0 is the status line; for "HTTP/1.1 200 OK" the text between the first two
	 * spaces gives 200. Any exception, such as a null header or no second space, yields -1.
	 */
	private int httpResponseCode(URLConnection uc) {
		try {
			// get response code
			String header = uc.getHeaderField(0);
			int start = header.indexOf(' ') + 1;
			int end = header.indexOf(' ', start);
			return Integer.parseInt(header.substring(start, end));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Builds {"timeZone" (only if given), "ntpEnabled":false, "date":"yyyy-MM-dd",
	 * "time":"HH:mm"}, formatting in the JVM default timezone and dropping seconds. Any failure,
	 * such as a non-numeric timestamp, is rethrown with a fixed message.
	 */
	private JSONObject convertTimestamp(String timestamp, String timezone) throws Exception {
		JSONObject res = new JSONObject();
		try {
			if (timezone != null) res.put("timeZone", timezone);
			res.put("ntpEnabled", false);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String date = dateFormat.format(new Date(Long.parseLong(timestamp)));
			res.put("date", date);
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			String time = timeFormat.format(new Date(Long.parseLong(timestamp)));
			res.put("time", time);
		} catch (Exception e) {
			throw new Exception("error while converting timestamp into date/time json");
		}
		return res;
	}

}
