/*
 * Runs a background reader over a text connection that turns each CRLF-terminated line into a JSON
 * object with a "heos" section and routes it by its "command" path. Callers first obtain a Lock
 * from register for a command; when a reply for that command arrives, the reader stores the JSON
 * and the fail flag on the lock and notifies it. After that, player, group, event and browse
 * results are written out through the driver's ioWrite and uiSet and through userBase.uiSet.
 * Player and group names are resolved through the driver's id/name maps, which get_players and
 * get_groups replies fill in and other replies read.
 */
package drivers.heos;

import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Monitor extends Thread {

    /**
     * Source of the incoming lines; the thread only reads from it and never closes it.
     */
    private final BufferedReader in;
    private final Driver driver;
    /**
     * Loop flag checked once per message; cleared by quit or when the connection is found closed.
     */
    boolean run = true;
    /**
     * Pending requests keyed by command string, one lock per command; a second register for the
     * same command replaces the first, and a reply removes its entry.
     */
    private ConcurrentHashMap<String, Lock> waiting = new ConcurrentHashMap<String, Lock>();

    public Monitor(Driver driver, BufferedReader in) {
        this.driver = driver;
        this.in = in;
    }

    /**
     * Reads and dispatches messages until run is false; an error in one message is logged and the
     * loop continues, except a SocketException, which ends the thread.
     */
    @Override
    public void run() {
        while (run) {
            try {
                String msg = getMessage();
                // An empty string comes back when the read timed out before any text arrived, so
                // there is nothing to parse.
                if (!msg.isEmpty()) {
                    processMessage(msg);
                }
            } catch (Exception e) {
                driver.errorLog("Exception in monitor loop: " + e);
                if (e instanceof SocketException) {
                    run = false;
                }
            }
        }
        run = false;
    }

    /**
     * Parses one JSON line and acts on it by command prefix; the message field is a query-style
     * string such as "pid=5&level=20" that most branches split into attributes.
     */
    private void processMessage(String msg) throws Exception {
        JSONObject json = new JSONObject(msg);
        JSONObject heos = json.getJSONObject("heos");
        String message = heos.has("message") ? heos.getString("message") : null;

        // Interim "command under process" notices are dropped here so a registered waiter is woken
        // only by the final reply.
        if (message != null && message.startsWith("command under process")) {
            return;
        }
        String command = heos.getString("command");

        if (command.isEmpty()) {
            return;
        }

        // A reply counts as failed only when a result field exists and equals "fail"; a missing
        // result is treated as success.
        boolean fail = heos.has("result") && heos.getString("result").equals("fail");
          	
		// The waiter is woken before the payload is handled below, and it is woken for failed
		// replies as well, with fail set so it can tell.
		Lock w = waiting.remove(command);
        if (w != null) {
            w.resp = json;
            w.fail =  fail;
            synchronized (w) {
                w.notify();
            }
        }
        
        if (fail) {
            driver.errorLog("Command " + command + " failed: " + message);
            return;
        }
        if (command.startsWith("player/")) {
            if (command.endsWith("get_players")) {
                JSONArray payload = json.getJSONArray("payload");

                // Names are normalised by trimming, lowercasing and turning whitespace runs into
                // dashes, so "Living Room" becomes "living-room"; the same key is used in both
                // directions of the map pair.
                synchronized (driver.pidNameMap) {
                    StringBuilder listValues = new StringBuilder();
                    StringBuilder listLabels = new StringBuilder();
                    for (int i = 0; i < payload.length(); i++) {
                        JSONObject player = payload.getJSONObject(i);
                        String pid = player.getInt("pid") + "";
                        String name = player.getString("name");
                        name = name.trim().toLowerCase().replaceAll("\\s+", "-");
                        driver.pidNameMap.put(pid, name);
                        driver.namePidMap.put(name, pid);
                        driver.ioWrite(name + ".model", player.getString("model"));
                        driver.ioWrite(name + ".version", player.getString("version"));

                        // The first player in the list becomes the selected player, and the others
                        // are joined with commas, e.g. pids 7 and 9 give values "7,9" and labels
                        // "kitchen,den".
                        if (i == 0) {
                            userBase.uiSet("__raldabex__heosbrowser.players", "value", pid);
                            driver.selectedPlayer = pid;
                        } else {
                            listValues.append(',');
                            listLabels.append(',');
                        }
                        listValues.append(pid);
                        listLabels.append(name);
                    }
                    userBase.uiSet("__raldabex__heosbrowser.players", "values", listValues.toString());
                    userBase.uiSet("__raldabex__heosbrowser.players", "labels", listLabels.toString());
                }
            } else if (command.endsWith("get_groups")) {
                JSONArray payload = json.getJSONArray("payload");

                // The group maps are cleared and refilled under the gidNameMap lock; names get a
                // "group." prefix, so "Kitchen Pair" becomes "group.kitchen-pair", keeping them
                // apart from player names.
                synchronized (driver.gidNameMap) {
                    driver.gidNameMap.clear();
                    for (int i = 0; i < payload.length(); i++) {
                        JSONObject group = payload.getJSONObject(i);
                        String gid = group.getInt("gid") + "";
                        String name = group.getString("name");
                        name = "group." + name.trim().toLowerCase().replaceAll("\\s+", "-");
                        driver.gidNameMap.put(gid, name);
                        driver.nameGidMap.put(name, gid);
                    }
                }
            } else {
                // The pid in the reply's message is mapped back to the player name used as the
                // prefix for every written id.
                Map<String, String> attributes = getAttributes(message);
                String name = driver.pidNameMap.get(attributes.get("pid"));            	

                if (command.endsWith("get_play_state")) {
                    String state = attributes.get("state");
                    writePlayerState(name, state);
                } else if (command.endsWith("get_now_playing_media")) {
                    JSONObject payload = json.getJSONObject("payload");
                    // Every key in the now-playing payload is written as "<name>.<key>", so new
                    // payload fields appear without code changes.
                    Iterator<?> it = payload.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        String value = payload.get(key).toString();
                        String id = name + "." + key;
                        driver.ioWrite(id, value);
                        driver.uiSet(id, "value", value);
                    }
                } else if (command.endsWith("get_volume")) {
                    String level = attributes.get("level");
                    writeVolume(name, level);
                } else if (command.endsWith("get_mute")) {
                    String state = attributes.get("state");
                    writeMute(name, state);
                } else if (command.endsWith("get_play_mode")) {
                    String repeat = attributes.get("repeat");
                    String shuffle = attributes.get("shuffle");
                    writeRepeat(name, repeat);
                    writeShuffle(name, shuffle);
                } else if (command.endsWith("get_queue")) {
                    JSONArray payload = json.getJSONArray("payload");
                    StringBuilder listValues = new StringBuilder();
                    StringBuilder listLabels = new StringBuilder();
                    // Counts from 1 and reads element i-1; the comma goes before every entry but
                    // the first.
                    for (int i = 1; i <= payload.length(); i++) {
                        JSONObject elem = payload.getJSONObject(i-1);
                        String song = elem.getString("song");
                        String album = elem.getString("album");
                        String artist = elem.getString("artist");
                        String qid = elem.getInt("qid") + "";

                        if (i != 1) {
                            listValues.append(',');
                            listLabels.append(',');
                        }
                        listValues.append(qid);
                        // Each label is "qid|song|artist|album"; commas inside fields become
                        // "&#44;" because the lists themselves are comma-separated.
                        listLabels.append(qid).append('|')
                                    .append(song.replace(",", "&#44;")).append('|')
                                    .append(artist.replace(",", "&#44;")).append('|')
                                    .append(album.replace(",", "&#44;"));
                    }
                    driver.uiSet(name + ".queue", "values", listValues.toString());
                    driver.uiSet(name + ".queue", "labels", listLabels.toString());
                }
            }
        } else if (command.startsWith("group/")) {
            Map<String, String> attributes = getAttributes(message);        		
            String name = driver.gidNameMap.get(attributes.get("gid"));

            if (command.endsWith("get_volume")) {
                String level = attributes.get("level");
                writeVolume(name, level);
            } else if (command.endsWith("get_mute")) {
                String state = attributes.get("state");
                writeMute(name, state);
            }
        } else if (command.startsWith("event/")) {
            if (command.endsWith("players_changed")) {
                // A change notice carries no player list, so the full list is requested again and
                // handled when its get_players reply arrives.
                driver.send("player/get_players", null);
            } else if (command.endsWith("groups_changed")) {
                driver.send("player/get_groups", null);
            } else if (message != null) {
                Map<String, String> attributes = getAttributes(message);
                String pid = attributes.get("pid");
                if (pid != null) {
                    String name = driver.pidNameMap.get(pid);
                    if (command.endsWith("source_data_changed")) {
                        String sid = attributes.get("sid");
                        driver.ioWrite(name + ".sid", sid);
                    } else if (command.endsWith("player_state_changed")) {
                        String state = attributes.get("state");
                        writePlayerState(name, state);
                    } else if (command.endsWith("player_now_playing_changed")) {
                        driver.send("player/get_now_playing_media", "pid=" + pid);
                    } else if (command.endsWith("player_now_playing_progress")) {
                        // Progress is a whole-number percentage from integer division, e.g.
                        // cur_pos=30000 and duration=120000 give 3000000/120000 = "25%"; a zero
                        // duration is skipped to avoid dividing by zero.
                        int duration = Integer.parseInt(attributes.get("duration"));
                        if (duration != 0) {
                            int cur_pos = Integer.parseInt(attributes.get("cur_pos"));
                            String progress = (cur_pos*100/duration) + "%";
                            String id = name + ".progress";
                            driver.ioWrite(id, progress);
                            driver.uiSet(id, "value", progress);
                        }
                    } else if (command.endsWith("player_queue_changed")) {
                    	 driver.send("player/get_queue", "pid=" + pid);
                    } else if (command.endsWith("player_volume_changed")) {
                        String level = attributes.get("level");
                        String mute = attributes.get("mute");
                        writeVolume(name, level);
                        // Volume events may omit the mute attribute, in which case the mute state
                        // is left as it was.
                        if (mute != null)
                            writeMute(name, mute);
                    } else if (command.endsWith("player_mute_changed")) {
                        String state = attributes.get("state");
                        writeMute(name, state);
                    } else if (command.endsWith("repeat_mode_changed")) {
                        String repeat = attributes.get("repeat");
                        writeRepeat(name, repeat);
                    } else if (command.endsWith("shuffle_mode_changed")) {
                        String shuffle = attributes.get("shuffle");
                        writeShuffle(name, shuffle);
                    }
                } else {
                    String gid = attributes.get("gid");
                    if (gid != null) {
                        String name = driver.gidNameMap.get(gid);
                        if (command.endsWith("group_volume_changed")) {
                            String level = attributes.get("level");
                            String mute = attributes.get("mute");
                            writeVolume(name, level);
                            if (mute != null)
                                writeMute(name, mute);
                        } else if (command.endsWith("group_mute_changed")) {
                            String state = attributes.get("state");
                            writeMute(name, state);
                        }
                    }
                }
            }
        } else if (command.startsWith("browse/")) {
            if (command.endsWith("get_music_sources")) {
                JSONArray payload = json.getJSONArray("payload");
                StringBuilder listValues = new StringBuilder();
                StringBuilder listLabels = new StringBuilder();
                for (int i = 0; i < payload.length(); i++) {
                    JSONObject source = payload.getJSONObject(i);
                    int sid = source.getInt("sid");
                    String name = source.getString("name");
                    String type = source.getString("type");
                    if (i != 0) {
                        listValues.append(',');
                        listLabels.append(',');
                    }
                    // Each value is "<type>&sid=<sid>", e.g. "music_service&sid=1", while the
                    // label is the source name with commas escaped.
                    listValues.append(type).append('&');
                    listValues.append("sid=").append(sid);
                    listLabels.append(name.replace(",", "&#44;"));
                }
                userBase.uiSet("__raldabex__heosbrowser.browser", "values", listValues.toString());
                userBase.uiSet("__raldabex__heosbrowser.browser", "labels", listLabels.toString());
            } else if (command.endsWith("browse")) {
                Map<String, String> attributes = getAttributes(message);
                String sid = attributes.get("sid");
                // sid and cid start from the request's own attributes and are not reset per item,
                // so an item lacking them inherits the last value seen, from the request or an
                // earlier item.
                String cid = attributes.get("cid");

                JSONArray payload = json.getJSONArray("payload");
                StringBuilder listValues = new StringBuilder();
                StringBuilder listLabels = new StringBuilder();
                for (int i = 0; i < payload.length(); i++) {
                    JSONObject source = payload.getJSONObject(i);
                    if (source.has("sid")) {
                        sid = source.getInt("sid") + "";
                    }
                    if (source.has("cid")) {
                        cid = source.getString("cid");
                    }
                    String mid = source.has("mid")? source.getString("mid"): null;
                    String name = source.getString("name");
                    String type = source.getString("type");
                    String artist = source.has("artist")? source.getString("artist"): null;
                    String album = source.has("album")? source.getString("album"): null;
                    if (i != 0) {
                        listValues.append(',');
                        listLabels.append(',');
                    }
                    listValues.append(type);
                    listValues.append('&');
                    listValues.append("sid=").append(sid);
                    // Stations get no cid in their value; other items add cid when known and mid
                    // when present, e.g. "song&sid=1&cid=abc&mid=xyz".
                    if (cid != null && !type.equals("station"))
                        listValues.append("&cid=").append(cid);
                    if (mid != null) {
                        listValues.append("&mid=").append(mid);
                    }
                    listLabels.append(name.replace(",", "&#44;"));
                    // Labels read "name - artist - album", leaving out whichever parts the item
                    // does not have.
                    if (artist != null)
                        listLabels.append(" - ").append(artist.replace(",", "&#44;"));
                    if (album != null)
                        listLabels.append(" - ").append(album.replace(",", "&#44;"));
                }
                userBase.uiSet("__raldabex__heosbrowser.browser", "values", listValues.toString());
                userBase.uiSet("__raldabex__heosbrowser.browser", "labels", listLabels.toString());
            }
        }
    }

    /**
     * Writes one of on_one, on_all or off and makes exactly one matching indicator visible; any
     * other state, including an unknown one, counts as off.
     */
    private void writeRepeat(String id, String state) {
        id += ".repeat";
        if (state.equals("on_one")) {
            driver.ioWrite(id, "on_one");
            driver.uiSet(id + ".on_one", "visible", "true");
            driver.uiSet(id + ".on_all", "visible", "false");
            driver.uiSet(id + ".off", "visible", "false");
        } else if (state.equals("on_all")) {
            driver.ioWrite(id, "on_all");
            driver.uiSet(id + ".on_one", "visible", "false");
            driver.uiSet(id + ".on_all", "visible", "true");
            driver.uiSet(id + ".off", "visible", "false");
        } else {
            driver.ioWrite(id, "off");
            driver.uiSet(id + ".on_one", "visible", "false");
            driver.uiSet(id + ".on_all", "visible", "false");
            driver.uiSet(id + ".off", "visible", "true");
        }
    }

    /**
     * Only "on" counts as on; every other value writes "off".
     */
    private void writeShuffle(String id, String state) {
        id += ".shuffle";
        if (state.equals("on")) {
            driver.ioWrite(id, "on");
            driver.uiSet(id + ".on", "visible", "true");
            driver.uiSet(id + ".off", "visible", "false");
        } else {
            driver.ioWrite(id, "off");
            driver.uiSet(id + ".off", "visible", "true");
            driver.uiSet(id + ".on", "visible", "false");
        }
    }

    /**
     * Maps the text state to a numeric one: "on" gives "1", anything else "0", with the indicator
     * of the same suffix made visible.
     */
    private void writeMute(String id, String state) {
        id += ".mute";
        if (state.equals("on")) {
            driver.ioWrite(id, "1");
            driver.uiSet(id + ".1", "visible", "true");
            driver.uiSet(id + ".0", "visible", "false");
        } else {
            driver.ioWrite(id, "0");
            driver.uiSet(id + ".0", "visible", "true");
            driver.uiSet(id + ".1", "visible", "false");
        }
    }

    /**
     * Appends a percent sign, so "20" becomes "20%", and writes it under "<id>.volume"; the
     * browser volume is updated only when id maps to the currently selected player's pid, which
     * group names never do.
     */
    private void writeVolume(String id, String level) {
        level += "%";
        String dp = id + ".volume";
        driver.ioWrite(dp, level);
        driver.uiSet(dp, "value", level);
        String pid = driver.namePidMap.get(id);
        if (pid != null && pid.equals(driver.selectedPlayer)) {
            userBase.uiSet("__raldabex__heosbrowser.volume", "value", level.substring(0, level.length()));
        }
    }

	/**
	 * The first argument is the name prefix, as the callers pass it; the raw state is always
	 * written, but visibility changes only for play, pause or stop, so any other state leaves the
	 * indicators as they were.
	 */
	private void writePlayerState(String pid, String state) {
    	driver.ioWrite(pid + ".state", state);
        if (state.equals("play")) {
            driver.uiSet(pid + ".state.play", "visible", "true");
            driver.uiSet(pid + ".state.pause", "visible", "false");
            driver.uiSet(pid + ".state.stop", "visible", "false");
        } else if (state.equals("pause")) {
            driver.uiSet(pid + ".state.play", "visible", "false");
            driver.uiSet(pid + ".state.pause", "visible", "true");
            driver.uiSet(pid + ".state.stop", "visible", "false");
        } else if (state.equals("stop")) {
            driver.uiSet(pid + ".state.play", "visible", "false");
            driver.uiSet(pid + ".state.pause", "visible", "false");
            driver.uiSet(pid + ".state.stop", "visible", "true");
        }
    }

    /**
     * Splits on '&' and then on '=', taking the first piece as key and the second as value, so
     * "pid=5&state=play" gives {pid=5, state=play}; a repeated key keeps its last value.
     */
    private Map<String,String> getAttributes(String message) {
        Map<String, String> map = new HashMap<String, String>();
        String[] attributes = message.split("&");
        for (String attribute: attributes) {
            String[] name_val = attribute.split("=");
            map.put(name_val[0], name_val[1]);
        }
        return map;
    }

    /**
     * Reads one character at a time until a line feed that follows a carriage return; the carriage
     * return is kept in the text and the line feed is dropped.
     */
    private String getMessage() throws IOException {
        StringBuilder resp = new StringBuilder();
        int r = 0;
        try {
            while ((r = in.read()) != -1) {
                char c = (char)r;
                if (c == '\n' && resp.charAt(resp.length() - 1) == '\r') {
                    break;
                }
                resp.append(c);
            }
        } catch (SocketTimeoutException e) {}
        // End of stream is reported as a SocketException so that run stops the loop.
        if (r == -1) throw new SocketException("connection closed");
        return resp.toString();
    }

    /**
     * Must be called before the command is sent, or a quick reply can arrive before the lock is in
     * the map and the reply will not reach it.
     */
    public Lock register(String command) {
        Lock lock = new Lock();
        waiting.put(command, lock);
        return lock;
    }

    /**
     * Clearing the flag alone would wait for the blocked read to return, so the thread is also
     * interrupted; the loop then exits at its next check.
     */
    public void quit() {
        run = false;
        interrupt();
    }
}
