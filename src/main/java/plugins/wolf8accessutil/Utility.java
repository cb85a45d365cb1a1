/*
 * Keeps a per-peripheral table of key serial numbers and names for one wolf8access I/O server,
 * lets UI sessions edit it, and records key accesses. StartupEvent must run first: it finds the
 * server prefix, sets the yearly log file, reads the configuration file and restores saved logs,
 * and only then sets initialized, without which every command returns null. IOEvent reacts to
 * driver values (connection, memory reads, key uses, discovered serials), while
 * userCommandOrSubmit handles the edit pages. Both share the keys map, always locked on itself,
 * plus the selected peripheral and a ring of ten known sessions that receive list refreshes.
 */
package plugins.wolf8accessutil;

import com.raldabex.Configuration;
import com.raldabex.userBase;

import drivers.wolf8access.Driver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

public class Utility extends userBase {

    private static final String VERSION = "1.1.3";
    final static String PREFIX = "wolf8.";
    final static String PROJECTNAME = "wolf8accessutility";
    final static int DEFAULTLOGSIZE = 500;

    private static boolean initialized;
    private static String ioServerPrefix; // this ioServer name + "."
    // "peripheral:serialNumber" : key name
    private static HashMap<String, String> keys = new HashMap<>();
    private static boolean autoupdate = false;
    private static int peripheral = 0;
    /**
     * Ten slots for recently seen sessions, filled by addSession; unused slots stay empty strings
     * and are still refreshed.
     */
    private static String[] sessions = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * Next slot addSession will overwrite, wrapping back to 0 after 9.
     */
    private static int sessionIndex = 0;
    private static File logFile;
    private static String logFilePath;
    private static Vector<String> logs;
    private static String logsVar;
    private static String lastLogVar;
    private static String mostRecentLog;
    private static int logSize = DEFAULTLOGSIZE;

    public static void StartupEvent() {
        try {
            initialized = false;

            // When several servers have the wolf8access type, the last one in the list wins.
            for (String io : Configuration.ioServers) {
                if ("wolf8access".equalsIgnoreCase(Configuration.ioServersGetTypeByName(io))) {
                    ioServerPrefix = io + ".";
                }
            }

            // Without a matching server the UI stays locked and initialized stays false, so every
            // command is ignored.
            if (ioServerPrefix == null) {
                uiSet(PROJECTNAME, "lock", PREFIX + "noioserver");
                return;
            }

            // Initialize log
            int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
            // The year is read once at startup, so a long-running instance keeps appending to that
            // year's file.
            logFilePath = "logs/" + year + "/wolf-access.log";
            logFile = new File(logFilePath);
            logFile.getParentFile().mkdirs(); // nothing else makes the year's folder under logs/

            // Page Reset
            uiSet("wolf8.key.edit.delete", "confirm", "true");
            uiSet("wolf8.search", "value", "");
            sleep(100);
            uiSet("wolf8.search", "helptext", "search");

            uiSet(PROJECTNAME, "lock", PREFIX + "loading");
            uiSet("wolf8.autodiscovery", "value", "false");

            // Both this read and loadLogs build their file and variable names from ioServerPrefix,
            // so they must follow the server lookup above.
            readConfigurationFile();

            loadLogs();

            messageLog(PROJECTNAME + " - application started");
            uiSet("wolf8.version", "value", VERSION);

            // Set only after every step succeeded; any exception jumps to the catch and leaves
            // commands disabled.
            initialized = true;

            messageLog(PROJECTNAME + " - initialization complete");
        } catch (Exception e) {
            errorLog(PROJECTNAME + " - initialization error - " + e.getMessage());
        }
    }

    public static void pageEvent(String address, String session, String userid, String project, String page) {
        if (project.equals(PROJECTNAME)) {
            addSession(session);

            if (page.equals("menu")) {
                uiSet("wolf8.search", "helptext", "search");
                uiSet("wolf8.autodiscovery", "value", String.valueOf(autoupdate));
                // The select is 1-based while peripheral is 0-based, so peripheral 0 shows as
                // option 1.
                uiSet(session, "wolf8.module.select", "value", String.valueOf(peripheral + 1));
                guiUpdateSerialList(session);
            }
        }
    }

    public static void IOEvent(String id, String value) {
        if ((ioServerPrefix == null) || !id.startsWith(ioServerPrefix)) {
            return;
        }
        // Ids are handled without the server prefix, e.g. "srv.p2.key" becomes "p2.key".
        id = id.substring(ioServerPrefix.length());
        if ("connection".equals(id)) {
            boolean online = "online".equals(value);
            uiSet(PROJECTNAME, "lock", online ? "" : PREFIX + "loading");
            if (online) {
                uiSet(PROJECTNAME, "page", "menu");
                int maxPeriph = Driver.getMaxPeriph();
                String vals = "";
                // For maxPeriph 3 this builds ",1,2,3"; substring(1) drops the leading comma to
                // give "1,2,3" for both values and labels.
                for (int i = 1; i <= maxPeriph; i++) {
                    vals += "," + i;
                }
                uiSet(PREFIX + "module.select", "values", vals.substring(1));
                uiSet(PREFIX + "module.select", "labels", vals.substring(1));
            }
        } else if (id.startsWith("p") && id.endsWith(".mem.ok")) {
            String[] fields = id.split("\\.");
            // For "p2.mem.ok" the first field is "p2", giving p = "2".
            String p = fields[0].substring(1); // remove "p"
            // Each completed read starts another, so once a read is requested the peripheral
            // memory keeps being polled.
            ioSet(ioServerPrefix + "p" + p + ".mem", "read"); // request a new memory read
        } else if (id.startsWith("p") && id.endsWith(".key")) {
            String[] fields = id.split("\\.");
            String p = fields[0].substring(1); // remove "p"
            // The event value is a key slot index, resolved to that slot's serial before logging.
            String serialNum = ioGet(ioServerPrefix + "p" + p + ".k" + value + ".sn"); // value = index Key
            writeLogOnFile(p, serialNum);

        } else if (id.endsWith("sn") && autoupdate) {
            String[] fields = id.split("\\.");
            // Only the single character after "p" is kept as the peripheral in the map key.
            char p = fields[0].charAt(1); // character after "p"
            synchronized (keys) {
                // Newly seen serials get an empty name and every stored session's list is
                // refreshed; known serials change nothing.
                if (!keys.containsKey(p + ":" + value)) {
                    keys.put(p + ":" + value, "");

                    for (String session : sessions) {
                        guiUpdateSerialList(session);
                    }
                }

            }
        }
    }

    public static String userCommand(String session, String userId, String cmd, String param) {
        return userCommandOrSubmit(session, userId, cmd, param, null);
    }

    public static String userSubmit(String session, String userId, String cmd, HashMap<String, String> fields) {
        return userCommandOrSubmit(session, userId, cmd, null, fields);
    }

    public static String userCommandOrSubmit(String session, String userId, String cmd,
            String param, HashMap<String, String> fields) {
        try {

            // Commands for other projects, and any command before initialization, yield null.
            if (cmd.startsWith("wolf8.") == false) {
                // This is not one of ours. Return null. //
                return null;
            }
            if (initialized == false) {
                return null;
            }

            addSession(session);

            // Manage session close //
            if (param != null && param.endsWith("/close")) {
                return "!";
            }

            if (cmd.equals("wolf8.keylist"))
            {
                // The chosen serial is stored in the list's internal property; save and delete
                // later read it back as the selected entry.
                uiSet(session, "wolf8.keylist", "internal", param);

                synchronized (keys) {
                    String name = keys.get(peripheral + ":" + param);
                    uiSet(session, "wolf8.device.edit.name", "value", name);
                }

                uiSet(session, "wolf8.device.edit.serial", "value", param);
                uiSet(session, "wolf8.key.edit.delete", "visible", "true");
                return "!page:wolf8.edit";

            } else if (cmd.equals("wolf8.addkey")) {
                // An empty internal property is what makes the following save treat the entry as
                // new.
                uiSet(session, "wolf8.keylist", "internal", "");
                uiSet(session, "wolf8.device.edit.serial", "value", "");
                uiSet(session, "wolf8.device.edit.name", "value", "");
                uiSet(session, "wolf8.key.edit.delete", "visible", "false");
                return "!page:wolf8.edit";

            } else if (cmd.equals("wolf8.key.edit.save")) {
                String serial = fields.get("wolf8.device.edit.serial");

                // An empty serial is refused; a missing field throws and ends as "!error" in the
                // catch below.
                if (serial.isEmpty()) {
                    return "!error";
                }

                String name = fields.get("wolf8.device.edit.name");

                // isNew and old both come from the serial selected when the edit page was opened.
                boolean isNew = (uiGet(session, "wolf8.keylist", "internal").isEmpty());

                String old = uiGet(session, "wolf8.keylist", "internal");

                synchronized (keys) {

                    // A save is refused when a new serial already exists, or when an edit renames
                    // to another existing serial. Editing "A" to "B" while "B" exists warns;
                    // saving "A" as "A" with a new name passes.
                    if (!(isNew && keys.containsKey(peripheral + ":" + serial) || (!isNew && keys.containsKey(peripheral + ":" + serial) && !serial.equals(old)))) {
                        String oldSerial = uiGet(session, "wolf8.keylist", "internal");
                        if (oldSerial != null) {
                            // Removing the old entry first makes a rename a move; for a new key
                            // old is empty and the "peripheral:" entry removed is normally absent.
                            keys.remove(peripheral + ":" + oldSerial);
                        }
                        // Changes live only in memory until wolf8.commit.yes writes the file.
                        keys.put(peripheral + ":" + serial, name.replace("&#44;", ",")); // decode escaped commas in name
                    } else {
                        uiSet(session, "wolf8.warning.msg", "value", "Serial " + serial + " already present!");
                        return "!page:wolf8.warning";
                    }
                }
                guiUpdateSerialList(session);
                return "!page:close";

            } else if (cmd.equals("wolf8.warning.close")) {
                return "!page:close";
                
            } else if (cmd.equals("wolf8.module.select")) {
                // Converts the 1-based select value back to the 0-based peripheral index.
                peripheral = Integer.parseInt(param) - 1;
                guiUpdateSerialList(session);
                return "!";
                
            } else if (cmd.equals("wolf8.key.edit.delete")) {
                String serial = uiGet(session, "wolf8.keylist", "internal");
                synchronized (keys) {
                    keys.remove(peripheral + ":" + serial);
                }
                guiUpdateSerialList(session);
                return "!page:close";
                
            }else if (cmd.equals("wolf8.commit.yes")) {
                writeConfigurationFile();
                return "!page:close";
                
            } else if (cmd.equals("wolf8.autodiscovery")) {
                uiSet("wolf8.autodiscovery", "value", param);
                autoupdate = Boolean.parseBoolean(param);
                
                if (autoupdate) {
                    int i, j;

                    // Scans slots 1 to 250 of every peripheral and adds unknown serials with empty
                    // names, keeping names already set.
                    for (i = 0; i < Driver.getMaxPeriph(); i++) {
                        for (j = 1; j <= 250; j++) {
                            String serial = ioGet(ioServerPrefix + "p" + i + ".k" + j + ".sn");

                            synchronized (keys) {

                                if ((serial != null) && !keys.containsKey(i + ":" + serial)) {
                                    keys.put(i + ":" + serial, "");
                                }
                            }
                        }
                    }
                    guiUpdateSerialList(session);
                    // Starts the memory read loop for the selected peripheral, which IOEvent then
                    // keeps repeating on each .mem.ok.
                    ioSet(ioServerPrefix + "p" + peripheral + ".mem", "read");
                }
                return "!";
            }
            return null;
        } catch (Exception e) {
            errorLog("error processing command: " + cmd + " - " + e.getLocalizedMessage());
            return "!error";
        }
    }

    public static void guiUpdateSerialList(String session) {

        StringBuilder values = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        synchronized (keys) {

            for (String key : keys.keySet()) {
                // Entries are matched by their leading text against the selected peripheral
                // number.
                if (key.startsWith(String.valueOf(peripheral))) {

                    // Drops the first two characters, so "0:ABC" lists as "ABC".
                    String s = key.substring(2);

                    values.append("," + s);
                    // Each label shows serial and name joined by '|', e.g. "ABC|Front", or "ABC|"
                    // for an unnamed key.
                    labels.append("," + (new StringBuilder(s)).append('|').append(keys.get(key)));
                }

            }

        }

        // Empty lists are sent as "" because there is no leading comma to strip.
        uiSet(session, "wolf8.keylist", "values", (values.length() == 0) ? "" : values.substring(1));
        uiSet(session, "wolf8.keylist", "labels", (labels.length() == 0) ? "" : labels.substring(1));
    }

    public static void writeConfigurationFile() throws Exception {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream("wolf8access-config_" + ioServerPrefix + "ini" + ".tmp"), Charset.forName("UTF-8")));

            synchronized (keys) {
                for (String key : keys.keySet()) {
                    String p = key.split(":")[0];
                    String s = key.split(":")[1];
                    String n = keys.get(key);
                    // One line per key, e.g. "peripheral=0;serial=ABC;name=Front", the format
                    // readConfigurationFile parses.
                    bw.write(  "peripheral=" + p + ";"
                             + "serial=" + s + ";"
                             + "name=" + n);
                    bw.newLine();
                }
            }

            // The writer must be closed before the rename so all data is flushed; the second close
            // in finally is harmless.
            bw.close();
            File f = new File("wolf8access-config_" + ioServerPrefix + "ini" + ".tmp");
            if (f.renameTo(new File("wolf8access-config_" + ioServerPrefix + "ini")) == false) {
                throw new Exception("cannot rename " + "wolf8access-config_" + ioServerPrefix + "ini" + ".tmp");
            }

            // Makes the file writable for every user, not just the owner.
            f.setWritable(true, false);
            // Restarts the server by name, i.e. the prefix without its trailing dot.
            ioServersRestart(ioServerPrefix.substring(0, ioServerPrefix.length() - 1));

        } catch (Exception e) {
            throw new Exception("exception while writing to " + "wolf8access-config_" + ioServerPrefix + "ini"
                    + " - " + e.getLocalizedMessage());
        } finally {
            try {
                bw.close();
            } catch (Exception e) {
            }
        }

    }

    public static void readConfigurationFile() {
        BufferedReader br = null;
        File file = null;
        String next;

        try {
            file = new File("wolf8access-config_" + ioServerPrefix + "ini");
            br = new BufferedReader(new FileReader(file));
            String[] fields;
            String p, s, n;
            while ((next = br.readLine()) != null) {
                fields = next.split(";");
                p = fields[0].split("=")[1];
                s = fields[1].split("=")[1];

                // A line ending in "name=" splits into one part only, so the name becomes empty.
                if (fields[2].split("=").length > 1) {
                    n = fields[2].split("=")[1];
                } else {
                    n = "";
                }

                // Entries read before a malformed line are kept; the error is logged and the rest
                // of the file is skipped.
                keys.put(p + ":" + s, n);
            }
        } catch (FileNotFoundException e) {
            try {
                // A missing file is created empty so the next start finds it.
                file.createNewFile();
            } catch (Exception ex) {
            }
        } catch (Exception e) {
            errorLog("exception while reading " + "wolf8access-config_" + ioServerPrefix + "ini" + " - "
                    + e.getLocalizedMessage());
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
        }
    }

    private static void addSession(String s) {
        for (int i = 0; i < sessions.length; i++) {
            // A session already stored is not added twice.
            if (sessions[i].equals(s)) {
                return;
            }
        }

        // Once all ten slots were used, the oldest slot is overwritten: the eleventh distinct
        // session replaces slot 0.
        if (sessionIndex >= 10) {
            sessionIndex = 0;
        }
        sessions[sessionIndex++] = s;
    }

    public static void writeLogOnFile(String peripheral, String serialNum) {
        FileWriter fw = null;
        try {
            // Opens in append mode so earlier accesses in the yearly file are kept.
            fw = new FileWriter(logFile, true);

            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            String d = format.format(new Date());
            String name = "";

            synchronized (keys) {
                // A known key with a name adds " - Front" to the line; unknown or unnamed keys add
                // nothing.
                if (keys.containsKey(peripheral + ":" + serialNum)) {
                    name = keys.get(peripheral + ":" + serialNum);
                    name = name.isEmpty() ? "" : " - " + name;
                }
            }

            // peripheral here is the event's peripheral string, which can differ from the selected
            // one, e.g. "2025.01.05 08:30:00 - access from Peripheral:2 Key:ABC - Front".
            String toWrite = d + " - access from Peripheral:" + peripheral + " Key:" + serialNum + name + "\n";
            // The text is escaped because serials and names end up inside HTML shown in the UI.
            String guiEntry = "<div style=\"font-size:17px\">" + escapeHtml(toWrite) + "</div>";

            // Update of the most recent log.
            mostRecentLog = toWrite;
            uiSet(ioServerPrefix + "log0", "value", mostRecentLog);

            // Update of all log entries (up to logSize entries).
            logs.add(0, guiEntry);
            while (logs.size() > logSize) {
                logs.remove(logSize);
            }

            StringBuilder text = new StringBuilder();
            for (int i = 0; i < logs.size(); i++) {
                guiEntry = logs.get(i);
                // Wrapping matches loadLogs so the display looks the same after a restart.
                text.append("<div style=\"padding:3px\">").append(guiEntry).append("</div>");
            }

            uiSet(ioServerPrefix + "log", "value", text.toString());

            // Saved before the file write; any failure in this method is silently ignored.
            saveLogs();
            fw.write(toWrite);
            fw.flush();

        } catch (Exception e) {
        } finally {
            try {
                fw.close();
            } catch (Exception e) {
            }
        }
    }

    private static String escapeHtml(String s) {
        // Replaces the five HTML-special characters with entities; all other characters pass
        // through unchanged.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void saveLogs() {
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            out = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(out);
            oos.writeObject(logs);
            
            // The whole vector is Java-serialized and stored Base64-encoded in one variable, so
            // each access rewrites all retained entries.
            varSet(logsVar, new String(Base64.encodeBase64(out.toByteArray())));
            
        } catch (Exception e) {
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                oos.close();
            } catch (Exception e) {
            }
        }
        // The plain text of the latest access is stored separately, in a variable name without the
        // server prefix.
        if (mostRecentLog != null) {
            varSet(lastLogVar, mostRecentLog);
        }

    }

    private static void loadLogs() {
        // The log variable name includes the server prefix, the last-log variable does not.
        logsVar = "$__RALDABEX__WOLF8ACCESS_" + ioServerPrefix + "log!";
        lastLogVar = "$__RALDABEX__WOLF8ACCESS_last_log!";
        
        ObjectInputStream ois = null;
        try {
            String s = varGet(logsVar);
            if (s == null) {
                logs = new Vector<String>(logSize);
            }
            byte[] data = Base64.decodeBase64(s);
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            logs = (Vector<String>) ois.readObject();
        } catch (Exception e) {
            // Any failure to read or decode the saved logs, including a missing variable, falls
            // back to an empty list.
            logs = new Vector<String>(logSize);
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
        }
        
        String lastLog = varGet(lastLogVar);
        // Restored so the next save rewrites the same last entry if nothing newer arrives.
        mostRecentLog = lastLog;

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < logs.size(); i++) {
            String guiEntry = logs.get(i);
            text.append("<div style=\"padding:3px\">").append(guiEntry).append("</div>");
        }
        uiSet(ioServerPrefix + "log", "value", text.toString());

    }

}
