/*
 * Drives a lares 4.0 panel over one WebSocket client. init connects, logs in with the PIN and does
 * a first full read, then loop re-reads every pollInterval and stops when the socket closes or a
 * read fails. Requests go out as hand-built frames carrying a CRC. Each is paired with its reply
 * through a monitor and flag: clear the flag, send, wait up to REPLYTIMEOUT, then return what the
 * flag holds.
 */
package drivers.lares4;

import com.raldabex.driverBase;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ksenia lares 4.0 panel over its WebSocket API (wss://host/KseniaWsock, protocol KS_WSOCK):
 * LOGIN with the user PIN, periodic READ of partitions, zones, outputs, system and scenarios (LaresClientEndpoint
 * writes them), CMD_USR to run scenarios and set outputs.
 */
public class Driver extends driverBase {

	static public final int DEFAULTSOCKETPORT = 443;
	static public final int COMMANDSQUEUESIZE = 256;
	static public final boolean SHUTDOWNWHENSLAVE = true;

	static final String UIPREFIX = "__raldabex__lares4.";

	private static final long REPLYTIMEOUT = 10000;
	/**
	 * Every periodic READ asks for all of these types in one MULTI_TYPES request.
	 */
	private static final String[] READTYPES = { "PARTITIONS", "STATUS_PARTITIONS", "ZONES", "STATUS_ZONES", "OUTPUTS", "STATUS_OUTPUTS", "STATUS_SYSTEM", "SCENARIOS" };

	final Object commandLock = new Object();
	final Object readLock = new Object();
	/**
	 * These flags are cleared just before a send and read just after the wait, so only a value set
	 * during that wait counts as success. Reads and commands each use their own flag and monitor.
	 */
	boolean commandOk;
	boolean isStatusOk;
	boolean gui = false;
	int partitionNum;
	JSONArray responseLogs;

	private String name;
	private String pin;
	private String idLogin;
	/**
	 * In milliseconds; the pollinterval setting is given in seconds, so "10" becomes 10000.
	 */
	private long pollInterval = 5000;
	private long lastRead;
	private int messageId = 0;
	private LaresClientEndpoint client;

	// Initializer, returns false if failed
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		try {
			String host = config.get("host");
			if (host == null) throw new Exception("host not set");
			int port = DEFAULTSOCKETPORT;
			try {
				// A missing, non-numeric, zero or negative port leaves 443.
				if (Integer.parseInt(config.get("port")) > 0) port = Integer.parseInt(config.get("port"));
			} catch (Exception e) {
			}
			pin = config.get("pin");
			if (pin == null) pin = config.get("password");
			if (pin == null) throw new Exception("pin not set");
			gui = Boolean.parseBoolean(config.get("gui"));
			try {
				pollInterval = Integer.parseInt(config.get("pollinterval")) * 1000L;
			} catch (Exception e) {
			}
			// TLS is used unless ssl is "false" in any letter case, so a missing setting means
			// wss.
			boolean ssl = !"false".equalsIgnoreCase(config.get("ssl"));

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Sec-WebSocket-Protocol", "KS_WSOCK");
			client = new LaresClientEndpoint(this, new URI((ssl ? "wss" : "ws") + "://" + host + ":" + port + "/KseniaWsock"), headers);
			if (ssl) {
				// the panel has a self-signed certificate
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
					public void checkClientTrusted(X509Certificate[] c, String a) {}
					public void checkServerTrusted(X509Certificate[] c, String a) {}
				} }, null);
				client.setSocketFactory(sc.getSocketFactory());
			}
			if (!client.connectBlocking(REPLYTIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)) throw new Exception("connection failed");

			JSONObject login = new JSONObject();
			login.put("PIN", pin);
			// Login succeeds only with a positive reply and an idLogin that setIdLogin, its only
			// setter, has stored by then; every later read and command carries it.
			if (!read("LOGIN", "UNKNOWN", login) || idLogin == null) throw new Exception("login failed");
			if (!readAll()) throw new Exception("status read failed");
			ioWrite("connection", "online");
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			// end swallows any closeBlocking failure, including a client never created when host
			// or pin is missing, so offline is still written.
			end();
			return false;
		}
	}

	// Main loop, returns false when finished
	public boolean loop() {
		sleep(200);
		if (!client.isOpen()) {
			errorLog("connection closed");
			return false;
		}
		if (System.currentTimeMillis() - lastRead >= pollInterval) {
			if (!readAll()) {
				errorLog("status read failed");
				return false;
			}
		}
		return true;
	}

	// Stop and clean
	public boolean end() {
		try {
			client.closeBlocking();
		} catch (Exception e) {
		}
		ioWrite("connection", "offline");
		return true;
	}

	// Commands handler: s<id> runs a scenario, o<id> = 1|0 sets an output
	public void command(String name, String value) {
		try {
			JSONObject payload = new JSONObject();
			String type;
			if (name.matches("s\\d+")) {
				type = "CMD_EXE_SCENARIO";
				payload.put("SCENARIO", new JSONObject().put("ID", name.substring(1)));
			} else if (name.matches("o\\d+") && value != null) {
				type = "CMD_SET_OUTPUT";
				// Any value other than 1, on or true (case-insensitive) switches the output off.
				// For example, "o3" = "on" sends OUTPUT ID "3" with STA "ON".
				boolean on = value.equals("1") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true");
				payload.put("OUTPUT", new JSONObject().put("ID", name.substring(1)).put("STA", on ? "ON" : "OFF"));
			} else {
				throw new Exception("unknown command");
			}
			payload.put("ID_LOGIN", idLogin);
			payload.put("PIN", pin);
			boolean done;
			synchronized (commandLock) {
				// Cleared before sending so an earlier command's success is not taken for this
				// one. An interrupted wait throws into the catch below and is logged.
				commandOk = false;
				client.send(message("CMD_USR", type, payload));
				commandLock.wait(REPLYTIMEOUT);
				done = commandOk;
			}
			if (!done) throw new Exception("refused or no reply");
			lastRead = 0;	// read the new state at the next loop
		} catch (Exception e) {
			errorLog("Error executing command " + name + "=" + value + ": " + e.getLocalizedMessage());
		}
	}

	public String user(String session, String user, String id, HashMap<String, String> params) {
		int p = id.lastIndexOf('.');
		if (p > 0) command(id.substring(0, p), id.substring(p + 1));
		return "";
	}

	private boolean readAll() {
		lastRead = System.currentTimeMillis();
		JSONObject payload = new JSONObject();
		payload.put("ID_LOGIN", idLogin);
		payload.put("ID_READ", "1");
		payload.put("TYPES", new JSONArray(READTYPES));
		return read("READ", "MULTI_TYPES", payload);
	}

	// sends a request answered by LOGIN_RES, READ_RES or LOGS_RES and waits for the reply
	private boolean read(String cmd, String type, JSONObject payload) {
		synchronized (readLock) {
			isStatusOk = false;
			client.send(message(cmd, type, payload));
			try {
				readLock.wait(REPLYTIMEOUT);
			} catch (InterruptedException e) {
			}
			return isStatusOk;
		}
	}

	// the frame: SENDER, RECEIVER, CMD, ID, PAYLOAD_TYPE, PAYLOAD, TIMESTAMP and, last, CRC_16 of the preceding text
	private String message(String cmd, String type, JSONObject payload) {
		StringBuilder sb = new StringBuilder("{\"SENDER\":\"raldabex\",\"RECEIVER\":\"\",\"CMD\":");
		// IDs count up from 1 for each frame this instance sends. The fields are written by hand,
		// not through JSONObject, so their order and text are fixed before the CRC is taken.
		sb.append(JSONObject.quote(cmd)).append(",\"ID\":\"").append(++messageId).append("\",\"PAYLOAD_TYPE\":").append(JSONObject.quote(type));
		sb.append(",\"PAYLOAD\":").append(payload.toString());
		sb.append(",\"TIMESTAMP\":\"").append(System.currentTimeMillis() / 1000).append("\",\"CRC_16\":\"");
		String s = sb.toString();
		// s ends with "CRC_16":" so dropping two characters leaves the text up to and including
		// the quoted key name. The CRC covers exactly that, then the value and closing brace are
		// appended.
		sb.append(crc16(s.substring(0, s.length() - 2))).append("\"}");
		if (isVerboseLog()) messageLog("lares4 [" + name + "] sent: " + cmd + " " + type);
		return sb.toString();
	}

	// CRC-16 (polynomial 0x1021, from 0xffff, message bits shifted in) of the UTF-8 bytes, as "0x" and 4 hex digits
	static String crc16(String text) {
		int crc = 0xffff;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			for (int mask = 0x80; mask > 0; mask >>= 1) {
				boolean carry = (crc & 0x8000) != 0;
				// Each step shifts one message bit, most significant first, into the low end and
				// applies the polynomial when a 1 falls out of bit 15. The mask keeps crc at 16
				// bits, so the format always gives exactly four hex digits.
				crc = (crc << 1) & 0xffff;
				if ((b & mask) != 0) crc |= 1;
				if (carry) crc ^= 0x1021;
			}
		}
		return String.format("0x%04x", crc);
	}

	void setIdLogin(String idLogin) {
		this.idLogin = idLogin;
	}

	boolean isDriverInVerboseLog() {
		return isVerboseLog();
	}

	/**
	 * Overriding these protected base methods here makes them callable from other classes of this
	 * package.
	 */
	@Override
	protected void ioWrite(String name, String value) {
		super.ioWrite(name, value);
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog("lares4 [" + name + "] " + message);
	}
}
