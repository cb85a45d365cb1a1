/*
 * Connects to one HEOS player over TCP and starts a Monitor thread that reads every reply and
 * event from the socket, while this class only writes command lines. init registers for change
 * events, lists players and groups and queues state queries for each; loop then sends a heartbeat
 * every 30 seconds and ends when Monitor stops or a heartbeat goes unanswered. command and user
 * turn io ids into HEOS commands through send, and sendWait pairs a command with a Lock registered
 * in Monitor and blocks until the reply or a timeout.
 */
package drivers.heos;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * Denon HEOS players over the HEOS CLI: one TCP connection to a player (port 1255),
 * commands "heos://group/command?attributes\r\n", JSON replies and change events read by Monitor.
 */
public class Driver extends driverBase {

	static public final int DEFAULTSOCKETPORT = 1255;		// HEOS CLI port
	static public final int COMMANDSQUEUESIZE = 256;
	static public final boolean SHUTDOWNWHENSLAVE = true;

	/**
	 * Milliseconds sendWait waits for a reply before giving up and returning null.
	 */
	private static final long REPLYTIMEOUT = 10000;
	/**
	 * Milliseconds between heartbeats; loop checks this about once a second, so a beat can be up
	 * to a second late.
	 */
	private static final long HEARTBEATINTERVAL = 30000;

	/**
	 * command resolves a target through namePidMap first, so a name present in both namePidMap and
	 * nameGidMap is handled as a player.
	 */
	Hashtable<String, String> pidNameMap = new Hashtable<String, String>();
	Hashtable<String, String> namePidMap = new Hashtable<String, String>();
	Hashtable<String, String> gidNameMap = new Hashtable<String, String>();
	Hashtable<String, String> nameGidMap = new Hashtable<String, String>();
	/**
	 * Pid picked through browser.players; null until then, and the browser volume, song and
	 * station actions need it.
	 */
	String selectedPlayer;

	private String name;
	private Socket socket;
	private OutputStream out;
	private Monitor monitor;
	private long lastHeartbeat;

	// Initializer, returns false if failed
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		try {
			String host = config.get("host");
			if (host == null) throw new Exception("host not set");
			int port = DEFAULTSOCKETPORT;
			try {
				// A missing or non-numeric port makes parseInt throw, and zero or negative fails
				// the test; either way the default port is kept.
				if (Integer.parseInt(config.get("port")) > 0) port = Integer.parseInt(config.get("port"));
			} catch (Exception e) {
			}
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 10000);
			out = socket.getOutputStream();
			// Monitor must be running before the first sendWait, because only Monitor reads
			// replies off the socket.
			monitor = new Monitor(this, new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
			monitor.start();

			// Registering first means state changes after this point arrive as events.
			if (sendWait("system/register_for_change_events", "enable=on") == null) throw new Exception("register for change events failed");
			JSONArray players = sendWait("player/get_players", null);
			if (players == null) throw new Exception("players request failed");
			for (int i = 0; i < players.length(); i++) {
				String pid = players.getJSONObject(i).getInt("pid") + "";
				// These queries are not awaited; Monitor handles their replies as they come.
				send("player/get_play_state", "pid=" + pid);
				send("player/get_now_playing_media", "pid=" + pid);
				send("player/get_volume", "pid=" + pid);
				send("player/get_mute", "pid=" + pid);
				send("player/get_play_mode", "pid=" + pid);
				send("player/get_queue", "pid=" + pid);
			}
			JSONArray groups = sendWait("player/get_groups", null);
			// Unlike a failed player list, a failed group list does not abort initialization.
			if (groups != null) {
				for (int i = 0; i < groups.length(); i++) {
					String gid = groups.getJSONObject(i).getInt("gid") + "";
					send("group/get_volume", "gid=" + gid);
					send("group/get_mute", "gid=" + gid);
				}
			}
			send("browse/get_music_sources", null);
			lastHeartbeat = System.currentTimeMillis();
			ioWrite("connection", "online");
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			// Also runs after a partial init; a null monitor is skipped and a failed close is
			// ignored.
			end();
			return false;
		}
	}

	// Main loop, returns false when finished
	public boolean loop() {
		sleep(1000);
		if (!monitor.run) return false;
		if (System.currentTimeMillis() - lastHeartbeat >= HEARTBEATINTERVAL) {
			// The timestamp is reset before the blocking call, so the next beat is timed from when
			// this one started.
			lastHeartbeat = System.currentTimeMillis();
			if (sendWait("system/heart_beat", null) == null) {
				errorLog("no heart beat reply");
				return false;
			}
		}
		return true;
	}

	// Stop and clean
	public boolean end() {
		if (monitor != null) monitor.quit();
		try {
			socket.close();
		} catch (Exception e) {
		}
		ioWrite("connection", "offline");
		return true;
	}

	// Commands handler: <player>.<attribute> or group.<group>.<attribute>
	public void command(String name, String value) {
		// Splits at the last dot, so "kitchen.volume" gives target "kitchen" and attribute
		// "volume"; p < 1 rejects names with no dot or a leading dot.
		int p = name.lastIndexOf('.');
		if (p < 1 || value == null) {
			errorLog("unknown command " + name + "=" + value);
			return;
		}
		String target = name.substring(0, p);
		String attr = name.substring(p + 1);
		String pid = namePidMap.get(target);
		String gid = nameGidMap.get(target);
		if (pid != null) {
			if (attr.equals("state")) {
				// next and previous have their own commands; any other value goes through as the
				// play state.
				if (value.equals("next")) send("player/play_next", "pid=" + pid);
				else if (value.equals("previous")) send("player/play_previous", "pid=" + pid);
				else send("player/set_play_state", "pid=" + pid + "&state=" + value);
			} else if (attr.equals("volume")) {
				setVolume("player", "pid=" + pid, value);
			} else if (attr.equals("mute")) {
				setMute("player", "pid=" + pid, value);
			} else if (attr.equals("repeat")) {
				// set_play_mode needs both settings, so the one not being changed comes from its
				// current io value, or "off" if unset.
				send("player/set_play_mode", "pid=" + pid + "&repeat=" + value + "&shuffle=" + current(target + ".shuffle", "off"));
			} else if (attr.equals("shuffle")) {
				send("player/set_play_mode", "pid=" + pid + "&repeat=" + current(target + ".repeat", "off") + "&shuffle=" + value);
			} else if (attr.equals("queue")) {
				send("player/play_queue", "pid=" + pid + "&qid=" + value);
			} else {
				errorLog("unknown command " + name + "=" + value);
			}
		} else if (gid != null) {
			if (attr.equals("volume")) {
				setVolume("group", "gid=" + gid, value);
			} else if (attr.equals("mute")) {
				setMute("group", "gid=" + gid, value);
			} else {
				errorLog("unknown command " + name + "=" + value);
			}
		} else {
			errorLog("unknown player or group " + target);
		}
	}

	// User interface: browser.<players|volume|browser>.<value> from plugins.heosutil, else <id>.<value> as a command
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		if (id == null) return "";
		if (id.startsWith("browser.")) {
			// Strips "browser."; for example "browser.players.5" gives key "players" and value
			// "5".
			String rest = id.substring(8);
			int p = rest.indexOf('.');
			if (p < 1) return "";
			String key = rest.substring(0, p);
			String value = rest.substring(p + 1);
			if (key.equals("players")) {
				selectedPlayer = value;
				send("player/get_volume", "pid=" + value);
			} else if (selectedPlayer != null && key.equals("volume")) {
				setVolume("player", "pid=" + selectedPlayer, value);
			} else if (key.equals("browser")) {
				// value: type&sid=..[&cid=..][&mid=..] as Monitor lists them
				int a = value.indexOf('&');
				if (a < 1) return "";
				String type = value.substring(0, a);
				String attributes = value.substring(a + 1);
				if (type.equals("song") && selectedPlayer != null) {
					// Songs are added to the selected player's queue with aid=1; anything not a
					// playable song or station is browsed further.
					send("browse/add_to_queue", "pid=" + selectedPlayer + "&" + attributes + "&aid=1");
				} else if (type.equals("station") && selectedPlayer != null) {
					send("browse/play_stream", "pid=" + selectedPlayer + "&" + attributes);
				} else {
					send("browse/browse", attributes);
				}
			}
		} else {
			int p = id.lastIndexOf('.');
			// For example "kitchen.volume.30" becomes command("kitchen.volume", "30").
			if (p > 0) command(id.substring(0, p), id.substring(p + 1));
		}
		return "";
	}

	private void setVolume(String group, String target, String value) {
		// "up" sends player/volume_up; "30%" loses its percent sign and sends set_volume with
		// level=30.
		if (value.equals("up") || value.equals("down")) {
			send(group + "/volume_" + value, target);
		} else {
			if (value.endsWith("%")) value = value.substring(0, value.length() - 1);
			send(group + "/set_volume", target + "&level=" + value);
		}
	}

	private void setMute(String group, String target, String value) {
		if (value.equals("toggle")) {
			send(group + "/toggle_mute", target);
		} else {
			// Only "1" and "on" mean on; any other value sets mute off.
			send(group + "/set_mute", target + "&state=" + ((value.equals("1") || value.equals("on")) ? "on" : "off"));
		}
	}

	private String current(String id, String otherwise) {
		// Reads this driver's own io value, whose id is prefixed with the driver name.
		String v = userBase.ioGet(name + "." + id);
		return v == null ? otherwise : v;
	}

	// sends a command; its reply and the events it causes are handled by Monitor
	void send(String command, String attributes) {
		String line = "heos://" + command + (attributes == null ? "" : "?" + attributes) + "\r\n";
		try {
			// Serializes writes so lines from concurrent callers are not interleaved on the
			// socket.
			synchronized (this) {
				out.write(line.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			if (isVerboseLog()) messageLog("HEOS [" + name + "] sent: " + line.trim());
		} catch (Exception e) {
			errorLog("send error - " + e);
		}
	}

	// sends a command and waits for its reply: the payload of a successful reply (empty when it has none), null on failure
	private JSONArray sendWait(String command, String attributes) {
		// The Lock is registered before sending, and resp is checked before waiting, so a reply
		// that arrives before the wait starts is not missed.
		Lock lock = monitor.register(command);
		synchronized (lock) {
			send(command, attributes);
			try {
				if (lock.resp == null) lock.wait(REPLYTIMEOUT);
			} catch (InterruptedException e) {
			}
		}
		// A timeout or interruption leaves resp null, so the caller sees null just as for a failed
		// reply.
		if (lock.resp == null || lock.fail) return null;
		JSONArray payload = lock.resp.optJSONArray("payload");
		return payload == null ? new JSONArray() : payload;
	}

	@Override
	protected void ioWrite(String id, String value) {
		super.ioWrite(id, value);
	}

	@Override
	protected void uiSet(String id, String attribute, String value) {
		super.uiSet(id, attribute, value);
	}

	@Override
	protected void errorLog(String message) {
		// Prefixes every error with the driver name.
		super.errorLog("HEOS [" + name + "] " + message);
	}
}
