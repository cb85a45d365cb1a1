/*
 * Connects to one Modbus device on a configured port, builds a table of numbered points and zones,
 * and keeps their status current as IO values and GUI widgets. monitor reads the server options,
 * fills the tables in init, and runs a first poll. It then calls polling every few seconds until
 * the monitor's quit flag is set. init loads the tables from hephais.ini, or discovers them from
 * the device's holding registers and writes that file. Each Point and Zone keeps its last accepted
 * state behind a hysteresis counter, and every accepted change rebuilds the HTML lists. keypad
 * handles GUI commands, including per-session sort orders that are held by short-lived timer
 * threads in the two session maps.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one IO server. All mutable fields belong to that server and are shared by
 * the monitor thread, the keypad callers and the session threads.
 */
public class Hephais {

    public static final String[] WebObjects = new String[]{"hephais"};

    private String serverName;
    private String commPort;

    /**
     * When false, uiSet does nothing, keypad returns an empty string at once, and the object is
     * never registered with PluginsWrapper.
     */
    private boolean guiSupport = true;
    /**
     * Chooses between SystemState.ioWrite and ioWriteNoEvents in ioWrite. The startupevents option
     * can turn it off, but monitor forces it back to true after the first successful poll, so the
     * option only affects init and that first poll.
     */
    private boolean genEvents = true;
    /**
     * Seconds between polls. The option parser only accepts values of at least 1, and monitor
     * multiplies it by 1000 for Thread.sleep.
     */
    private int pollinterval = 3;
    private int modbus_address = 1;
    /**
     * Highest point number to discover, and the upper bound for the nibble blocks in polling. With
     * the default 2000, those blocks are b = 0..4, because block 5 would start at point 2001.
     */
    private int maxindex = 2000;
    /**
     * Extra differing reads a Point or Zone state must see before a change is accepted. With 0, a
     * change is taken on the first differing read.
     */
    private int hysteresis = 0;

    /**
     * Keyed by point number, which comes from mod*400 + addr + (loop-1)*200. Filled in init, or by
     * loadIniFile, before polling iterates the map.
     */
    private HashMap<Integer, Point> points = new HashMap<Integer, Point>();
    /**
     * Keyed by zone number. A zone exists only if some point refers to it, either during discovery
     * or through a zone line in the ini file.
     */
    private HashMap<Integer, Zone> zones = new HashMap<Integer, Zone>();

    /**
     * Last raw status bytes from register 7100. They start at -1, which no masked byte can equal,
     * so the first successful poll always publishes every summary flag.
     */
    private int status1 = -1;
    private int status2 = -1;

    /**
     * Per-session sort choices made through keypad. Insertions and removals take the map's lock
     * because the session timer threads remove entries from their own threads.
     */
    private HashMap<String, PointSession> pointSessions = new HashMap<String, PointSession>();
    private HashMap<String, ZoneSession> zoneSessions = new HashMap<String, ZoneSession>();

    /**
     * Number of 2000-coil blocks to read per point status table. The Point constructor raises it
     * to 2 once any point number exceeds 2000.
     */
    private int coils_blocks = 1;
    private static final int MAX_READ_WRITE_ATTEMPTS = 10;

    /**
     * Set by setNewDatapoints when any point reports the matching nibble. polling clears both
     * flags before the nibble blocks and publishes them afterwards.
     */
    private boolean prealarmGlobal = false;
    private boolean techalarmGlobal = false;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    void monitor(int ioIndex, ioMonitor me) {

        SystemState.ioServersInitializedSet(ioIndex, false);

        serverName = Configuration.ioServersName.elementAt(ioIndex);
        commPort = Configuration.ioServersComm.elementAt(ioIndex);

        raldabex.messageLog("ioMonitor - started [" + serverName + "]");

        // Options are comma-separated "key=value" items. A bare "key" means "true", and unknown
        // keys are silently skipped. Both key and value are lowercased, so matching is
        // case-insensitive.
        String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");

        for (int i = 0; i < sa.length; i++) {

            String[] sb = sa[i].split("=");
            if (sb.length >= 1) {
                String param = sb[0].trim().toLowerCase();
                String value = (sb.length == 1 ? "true" : sb[1].trim().toLowerCase());

                if (param.equalsIgnoreCase("gui")) {
                    if (value.equalsIgnoreCase("true")) {
                        guiSupport = true;
                    } else if (value.equalsIgnoreCase("false")) {
                        guiSupport = false;
                    } else {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
                    }
                } else if (param.equalsIgnoreCase("startupevents")) {
                    if (value.equalsIgnoreCase("true")) {
                        genEvents = true;
                    } else if (value.equalsIgnoreCase("false")) {
                        genEvents = false;
                    } else {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
                    }
                } else if (param.equalsIgnoreCase("pollinterval")) {
                    try {
                        // For every numeric option, a parse failure or an out-of-range value
                        // throws into the catch block. The catch logs the error and keeps the
                        // default, so one bad option does not stop startup.
                        int itvl = Integer.parseInt(value);
                        if (itvl < 1) {
                            throw new Exception();
                        }
                        pollinterval = itvl;
                    } catch (Exception e) {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
                    }
                } else if (param.equalsIgnoreCase("address")) {
                    try {
                        int addr = Integer.parseInt(value);
                        if (addr < 1 || addr > 247) {
                            throw new Exception();
                        }
                        modbus_address = addr;
                    } catch (Exception e) {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - address ignored");
                    }
                } else if (param.equalsIgnoreCase("maxpoint")) {
                    try {
                        // Expects "mX.lY.Z". For example, "m1.l2.5" gives 1*400 + 5 + (2-1)*200 =
                        // 605. The first character of each of the first two parts is dropped
                        // before parsing.
                        String[] pp = value.split("\\.");
                        int mod = Integer.parseInt(pp[0].substring(1));
                        int loop = Integer.parseInt(pp[1].substring(1));
                        int addr = Integer.parseInt(pp[2]);
                        maxindex = mod * 400 + addr + ((loop - 1) * 200);
                    } catch (Exception e) {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxpoint ignored");
                    }
                } else if (param.equalsIgnoreCase("hysteresis")) {
                    try {
                        int hyst = Integer.parseInt(value);
                        if (hyst < 0) {
                            throw new Exception();
                        }
                        hysteresis = hyst;
                    } catch (Exception e) {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - hysteresis ignored");
                    }
                }
            }
        }

        // handling IOStartupEvent event
        try {
            // Exceptions from the user hook are logged and swallowed, so a failing IOStartupEvent
            // does not stop the server from starting.
            userCode.IOStartupEvent(ioIndex);
        } catch (Exception e) {
            raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
        }

        // handling IOSTARTx and IOSTART events

        if (ioIndex > 0) {
            events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
        } else {
            events.eventsExec("IOSTART", 0, 0, null);
        }

        events.eventsExec("IOSTART" + serverName, 0, 0, null);

        // registering web object

        if (guiSupport) {
            PluginsWrapper.register(serverName, 47, this);
        }

        try {

            me.heartbeat = System.currentTimeMillis();

            // Puts the GUI into the offline state, with sorting by number selected, before init
            // starts. The session argument is null here, so these calls go to the general view.
            uiSet("points.list", "panel", "false");
            uiSet("zones.list", "panel", "false");

            uiSet("connection.label.offline", "visible", "true");
            uiSet("connection.label.online", "visible", "false");

            uiSet("sort.points.selected.num", "visible", "true");
            uiSet("sort.points.selected.alarm", "visible", "false");
            uiSet("sort.points.selected.oos", "visible", "false");
            uiSet("sort.points.selected.fault", "visible", "false");
            uiSet("sort.points.selected.test", "visible", "false");

            uiSet("sort.zones.selected.num", "visible", "true");
            uiSet("sort.zones.selected.alarm", "visible", "false");
            uiSet("sort.zones.selected.oos", "visible", "false");
            uiSet("sort.zones.selected.fault", "visible", "false");
            uiSet("sort.zones.selected.test", "visible", "false");

            // init fills the tables and the first poll must succeed. Any failure in either sets
            // quit, so the polling loop below is skipped and the shutdown steps run at once.
            init(me);

            if (!polling(me)) {
                throw new Exception("first polling failed");
            }

            // The server is marked initialized only after a complete first poll. The connection is
            // reported online only after that as well.
            SystemState.ioServersInitializedSet(ioIndex, true);

            ioWrite(true, "connection", "online");
            uiSet("connection.label.offline", "visible", "false");
            uiSet("connection.label.online", "visible", "true");

            // Events are enabled from here on, so later state changes always fire events whatever
            // startupevents said.
            genEvents = true;

        } catch (Exception e) {
            Logger.log(Logger.Mode.ERROR,"ioMonitor - Initialization error - " + e.getLocalizedMessage(), serverName);
            me.quit = true;
        }

        me.heartbeat = System.currentTimeMillis();

        try {

            // Each cycle sleeps first and then polls. A failed poll only logs and returns false,
            // and the loop carries on. An interrupt or other exception ends the loop and falls
            // through to the offline steps.
            while (!me.quit) {

                Thread.sleep(pollinterval * 1000);

                polling(me);

            }
        } catch (Exception e) {
            Logger.log(Logger.Mode.ERROR,"ioMonitor - Exception - " + e.getLocalizedMessage(), serverName);
        }

        // The server is marked uninitialized and reported offline, with the GUI switched back, on
        // every exit path from monitor.
        SystemState.ioServersInitializedSet(ioIndex, false);

        raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

        ioWrite(true, "connection", "offline");

        uiSet("connection.label.offline", "visible", "true");
        uiSet("connection.label.online", "visible", "false");

    }

    /**
     * Fills points and zones. If hephais.ini could be opened, its contents are used and no device
     * discovery runs. Otherwise the device is scanned and the file is written for the next start.
     * Throws on write failure or on more than 200 consecutive bad reads.
     */
    private void init(ioMonitor me) throws Exception {


        if (loadIniFile()) {
            return;
        }

        Logger.log(Logger.Mode.EVENT,"ioMonitor - discovery started", serverName);

        byte[] r = null;
        boolean ok = false;

        for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
            // Sends a single-register write before the point scan and retries up to
            // MAX_READ_WRITE_ATTEMPTS times. Success is judged by the response's first byte
            // echoing function code 6.
            r = userBase.modbusWriteSingleRegister(commPort, modbus_address, 32000, new byte[]{(byte) 1, (byte) 145});
            if (r != null && r.length > 0 && r[0] == 6) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            throw new Exception("write error 2");
        }

        int err = 0;
        int lastNum = 0;
        int maxZone = 0;

        // Each read of 26 registers at 32000 returns one point record. The loop ends once the
        // reported point number reaches maxindex, or when quit is set. A 300 ms pause follows
        // every read.
        while (!me.quit && lastNum < maxindex) {

            r = userBase.modbusReadHoldingRegisters(commPort, modbus_address, 32000, 26);
            // A valid reply is function code 3, a byte-count byte, and 26*2 = 52 data bytes, so 54
            // bytes in all.
            if (r != null && r.length == 54 && r[0] == 3) {

                // Bytes 2 and 3 form the big-endian point number. For example, 0x02 and 0x5D give
                // 2*256 + 93 = 605.
                int num = ((r[2] & 255) << 8) + (r[3] & 255);

                err = 0;

                // A record repeating the last number is not stored again. It is also not counted
                // as an error, so the loop simply polls again until the number moves on.
                if (num != lastNum) {

                    int zoneNum = ((r[50] & 255) << 8) + (r[51] & 255);

                    // Points reporting zone 0 are logged but not stored, so they are never polled.
                    if (zoneNum != 0) {

                        if (!zones.containsKey(zoneNum)) {

                            zones.put(zoneNum, new Zone(zoneNum));

                            if (zoneNum > maxZone) {
                                maxZone = zoneNum;
                            }
                        }

                        StringBuilder name = new StringBuilder();
                        // Bytes 4 to 43 give a 40-character name, one byte per char. Point.setName
                        // then trims it and collapses runs of whitespace.
                        for (int i = 4; i < 44; i++) {
                            name.append((char) (r[i] & 255));
                        }

                        Point p = new Point(num);
                        p.setName(name.toString());
                        p.setZone(zoneNum);
                        points.put(num, p);

                        Logger.log(Logger.Mode.EVENT,"ioMonitor - debug -  num: " + num + " - zone: " + zoneNum, serverName);
                    }
                    else {
                        Logger.log(Logger.Mode.EVENT,"ioMonitor - debug -  num: " + num + " - zone: " + zoneNum, serverName);
                    }

                    lastNum = num;

                    me.heartbeat = System.currentTimeMillis();
                }
            } else {
                // Only consecutive bad replies count toward the limit, because a good reply resets
                // err to 0. After 201 bad replies in a row, the exception ends init.
                if (++err > 200) {
                    throw new Exception("read error 3");
                }
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }

        ok = false;
        for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
            // Same write-and-verify step as above, for the zone table at register 21100.
            r = userBase.modbusWriteSingleRegister(commPort, modbus_address, 21100, new byte[]{(byte) 0, (byte) 1});
            if (r != null && r.length > 0 && r[0] == 6) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            throw new Exception("write error 4");
        }

        err = 0;
        lastNum = 0;

        // Zone records are read until the reported number reaches the highest zone seen during the
        // point scan. When no zones were found, maxZone is 0 and this loop does not run.
        while (!me.quit && lastNum < maxZone) {

            r = userBase.modbusReadHoldingRegisters(commPort, modbus_address, 21100, 22);
            // 22 registers give 2 header bytes plus 44 data bytes, 46 in all. As with points,
            // bytes 2 and 3 are the number and bytes 4 to 43 the name.
            if (r != null && r.length == 46 && r[0] == 3) {

                int num = ((r[2] & 255) << 8) + (r[3] & 255);

                err = 0;

                if (num != lastNum) {

                    // Records for zones that no point refers to are skipped, so discovery never
                    // adds new zones here.
                    Zone z = zones.get(num);
                    if (z != null) {

                        StringBuilder name = new StringBuilder();
                        for (int i = 4; i < 44; i++) {
                            name.append((char) (r[i] & 255));
                        }

                        z.setName(name.toString());
                    }

                    lastNum = num;

                    me.heartbeat = System.currentTimeMillis();
                }
            } else {
                if (++err > 200) {
                    throw new Exception("read error 5");
                }
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }

        BufferedWriter bw = null;

        try {

            // The relative path resolves against the process working directory, the same place
            // loadIniFile reads from.
            bw = new BufferedWriter(new FileWriter("hephais.ini"));

            List<Point> sortedPoints = new ArrayList<Point>(points.values());
            // Points and zones are written in number order. Point lines come before zone lines,
            // which loadIniFile needs, because a zone's name line only applies once a point's zone
            // line has created that zone.
            Collections.sort(sortedPoints, new Comparator<Point>() {
                        @Override
                        public int compare(Point a, Point b) {
                            return a.num - b.num;
                        }
                    });

            for (Point p : sortedPoints) {

                // For example, with server "panel" and point 605 this writes "panel.m1.l2.5.name =
                // ..." and "panel.m1.l2.5.zone = 3".
                String prefix = serverName + "." + p.prefix;

                bw.write(prefix + "name = ");
                bw.write(p.name);
                bw.write("\n");

                bw.write(prefix + "zone = ");
                bw.write("" + p.zone);
                bw.write("\n");

            }

            bw.write("\n");

            List<Zone> sortedZones = new ArrayList<Zone>(zones.values());
            Collections.sort(sortedZones, new Comparator<Zone>() {
                        @Override
                        public int compare(Zone a, Zone b) {
                            return a.num - b.num;
                        }
                    });

            for (Zone z : sortedZones) {

                if (z.name != null) {

                    bw.write(serverName + "." + z.prefix + "name = ");
                    bw.write(z.name);
                    bw.write("\n");

                }
            }

            bw.flush();

        } finally {

            try {
                bw.close();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Returns false only when the file cannot be opened. Once it is open, the method returns true
     * even if reading fails part way, so init keeps whatever was loaded and skips discovery.
     */
    private boolean loadIniFile() {

        BufferedReader br = null;

        try {

            try {
                br = new BufferedReader(new FileReader("hephais.ini"));
            } catch (FileNotFoundException e) {
                Logger.log(Logger.Mode.EVENT,"ioMonitor - file 'hephais.ini' not found", serverName);
                return false; // file not found
            }

            Logger.log(Logger.Mode.EVENT,"ioMonitor - loading 'hephais.ini'", serverName);

            String line;

            int l = 1;

            while ((line = br.readLine()) != null) {

                try {
                    line = line.trim();

                    // Lines for other servers, blank lines and any other text are skipped. The
                    // server prefix is matched case-insensitively. l still counts them so that
                    // error messages show the right file line.
                    if (!line.toLowerCase().startsWith(serverName.toLowerCase() + ".")) {
                        l++;
                        continue;
                    }

                    String[] id_val = line.split("=");

                    // Strips "server." and lowercases the key. For example, "panel.M1.L2.5.name =
                    // Hall" gives id "m1.l2.5.name" and val "Hall".
                    String id = id_val[0].substring(serverName.length() + 1).trim().toLowerCase();
                    String val = id_val[1].trim();

                    String[] pp = id.split("\\.");

                    if (id.startsWith("m")) {

                        int mod = Integer.parseInt(pp[0].substring(1));
                        int loop = Integer.parseInt(pp[1].substring(1));
                        int addr = Integer.parseInt(pp[2]);

                        // Same numbering as the maxpoint option. The point is created if needed,
                        // so an ini file can define points that discovery never saw.
                        int num = mod * 400 + addr + ((loop - 1) * 200);

                        Point p = points.get(num);
                        if (p == null) {
                            p = new Point(num);
                            points.put(num, p);
                        }

                        // pp[3] is the field name. Any field other than "name" or "zone" is
                        // ignored, and a key with fewer than four parts throws and is logged for
                        // that line.
                        if (pp[3].equals("name")) {

                            p.setName(val);

                        } else if (pp[3].equals("zone")) {

                            p.setZone(Integer.parseInt(val));

                            // A zone line creates the Zone with its default name. This is what
                            // lets a later "zN.name" line take effect.
                            if (!zones.containsKey(p.zone)) {
                                zones.put(p.zone, new Zone(p.zone));
                            }

                        }

                    } else if (id.startsWith("z")) {

                        // "z3.name" gives zone 3. Zones not created by an earlier point line are
                        // ignored.
                        int num = Integer.parseInt(pp[0].substring(1));

                        Zone z = zones.get(num);
                        if (z != null) {

                            z.setName(val);

                        }

                    }

                } catch (Exception e) {
                    // A bad line is logged with its line number, and reading continues with the
                    // next line.
                    Logger.log(Logger.Mode.EVENT,"ioMonitor - error in 'hephais.ini', line " + l + ": " + e.getMessage(), serverName);
                }

                l++;

            }

            return true;

        } catch (Exception e) {

            Logger.log(Logger.Mode.ERROR,"ioMonitor - error loading 'hephais.ini'", serverName);

            return true;// don't do the init loop

        } finally {

            try {
                br.close();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Holds one point's last accepted states and the time each state last became active. The four
     * coil states and the two nibble states each use their own hysteresis counter. Inner class, so
     * its setters publish through the outer ioWrite and uiSet.
     */
    private class Point {

        private final int num;
        private final String prefix;

        private String name;
        private int zone;

        /**
         * -1 means no read has been seen yet. A read of 0 or 1 always differs from it, so the
         * first poll publishes every state.
         */
        private int outOfServ = -1;
        private int alarm = -1;
        private int fault = -1;
        private int test = -1;

        private int prealarm = -1;
        private int techalarm = -1;

        /**
         * Each counter starts at hysteresis, so the first differing read is accepted at once. It
         * is copied from the field when the Point is built, so points made before the option is
         * parsed would use the default.
         */
        private int outOfServ_changes = hysteresis;
        private int alarm_changes = hysteresis;
        private int fault_changes = hysteresis;
        private int test_changes = hysteresis;
        private int prealarm_changes = hysteresis;
        private int techalarm_changes = hysteresis;

        private long outOfServTS;
        private long alarmTS;
        private long faultTS;
        private long testTS;

        Point(int num) {

            this.num = num;

            // Writes the outer field as a side effect. Any point above 2000 makes polling read a
            // second 2000-coil block for each point table.
            if (num > 2000) {
                coils_blocks = 2;
            }

            // Inverse of the numbering. For 605: mod = 604/400 = 1, the remainder 204 is at least
            // 200 so loop = 2, and addr = 204 - 200 + 1 = 5, giving the prefix "m1.l2.5.".
            int mod = (num - 1) / 400;
            int loop = ((num - 1) - 400 * mod < 200 ? 1 : 2);
            int addr = ((num - 1) - 400 * mod - ((loop - 1) * 200)) + 1;

            prefix = "m" + mod + ".l" + loop + "." + addr + ".";

        }

        public void setName(String name) {
            // The cleaned name is published as an IO value and as the widget text. Empty or
            // space-only names become "".
            this.name = name.trim().replaceAll("\\s+", " ");
            ioWrite(genEvents, prefix + "name", this.name);
            uiSet(prefix + "name", "value", this.name);
        }

        public void setZone(int zone) {
            this.zone = zone;
        }

        /**
         * Hysteresis example with hysteresis 2. Once a value is accepted the counter is 0.
         * Differing reads take it to 1, then 2, and the third differing read in a row is accepted.
         * Any read that matches the current state resets the counter to 0.
         */
        public void setOutOfService(int val) {
            if (outOfServ != val) {
                if (outOfServ_changes >= hysteresis) {
                    outOfServ_changes = 0;
                    outOfServ = val;
                    if (val == 1) {
                        // The timestamp is only taken on a change to 1. The list label and the
                        // "oos" sort use it, and both show or use it only while the state is 1.
                        outOfServTS = System.currentTimeMillis();
                        ioWrite(genEvents, prefix + "oos", "1");
                        uiSet(prefix + "oos.label.1", "visible", "true");
                        uiSet(prefix + "oos.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "oos", "0");
                        uiSet(prefix + "oos.label.1", "visible", "false");
                        uiSet(prefix + "oos.label.0", "visible", "true");
                    }
                    // Every accepted change rebuilds the general list and every session's list. A
                    // poll that flips many points therefore rebuilds them many times.
                    updatePointsList();
                } else {
                    outOfServ_changes++;
                }
            } else {
                outOfServ_changes = 0;
            }
        }

        public void setAlarm(int val) {
            if (alarm != val) {
                if (alarm_changes >= hysteresis) {
                    alarm_changes = 0;
                    alarm = val;
                    if (val == 1) {
                        // The alarm timestamp feeds both the label column and the newest-first
                        // ordering of the "alarm" sort.
                        alarmTS = System.currentTimeMillis();
                        ioWrite(genEvents, prefix + "alarm", "1");
                        uiSet(prefix + "alarm.label.1", "visible", "true");
                        uiSet(prefix + "alarm.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "alarm", "0");
                        uiSet(prefix + "alarm.label.1", "visible", "false");
                        uiSet(prefix + "alarm.label.0", "visible", "true");
                    }
                    updatePointsList();
                } else {
                    alarm_changes++;
                }
            } else {
                alarm_changes = 0;
            }
        }

        public void setFault(int val) {
            if (fault != val) {
                if (fault_changes >= hysteresis) {
                    fault_changes = 0;
                    fault = val;
                    if (val == 1) {
                        faultTS = System.currentTimeMillis();
                        ioWrite(genEvents, prefix + "fault", "1");
                        uiSet(prefix + "fault.label.1", "visible", "true");
                        uiSet(prefix + "fault.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "fault", "0");
                        uiSet(prefix + "fault.label.1", "visible", "false");
                        uiSet(prefix + "fault.label.0", "visible", "true");
                    }
                    updatePointsList();
                } else {
                    fault_changes++;
                }
            } else {
                fault_changes = 0;
            }
        }

        public void setTest(int val) {
            if (test != val) {
                if (test_changes >= hysteresis) {
                    test_changes = 0;
                    test = val;
                    if (val == 1) {
                        testTS = System.currentTimeMillis();
                        // For points, the test state is published under "alarm.test", while zones
                        // use plain "test".
                        ioWrite(genEvents, prefix + "alarm.test", "1");
                        uiSet(prefix + "alarm.test.label.1", "visible", "true");
                        uiSet(prefix + "alarm.test.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "alarm.test", "0");
                        uiSet(prefix + "alarm.test.label.1", "visible", "false");
                        uiSet(prefix + "alarm.test.label.0", "visible", "true");
                    }
                    updatePointsList();
                } else {
                    test_changes++;
                }
            } else {
                test_changes = 0;
            }
        }

        /**
         * Takes the 4-bit code read for this point in polling. Code 2 drives the prealarm state
         * and code 12 the techalarm state. Any other code sets both to 0.
         */
        public void setNewDatapoints(int val) {

            // Set PREALARM Parameter
            int preVal = 0;
            if (val == 2) {
                preVal = 1;
            }

            // The global flag is set on every read of code 2, even while hysteresis is still
            // holding this point's own prealarm state at 0.
            if (preVal == 1) {
                prealarmGlobal = true;
            }

            if (prealarm != preVal) {
                if (prealarm_changes >= hysteresis) {
                    prealarm_changes = 0;
                    prealarm = preVal;
                    if (preVal == 1) {
                        ioWrite(genEvents, prefix + "prealarm", "1");
                        uiSet(prefix + "prealarm.label.1", "visible", "true");
                        uiSet(prefix + "prealarm.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "prealarm", "0");
                        uiSet(prefix + "prealarm.label.1", "visible", "false");
                        uiSet(prefix + "prealarm.label.0", "visible", "true");
                    }
                    updatePointsList();
                } else {
                    prealarm_changes++;
                }
            } else {
                prealarm_changes = 0;
            }

            // Set TECHALARM Parameter
            int techVal = 0;
            if (val == 12) {
                techVal = 1;
            }

            if (techVal == 1) {
                techalarmGlobal = true;
            }

            if (techalarm != techVal) {
                if (techalarm_changes >= hysteresis) {
                    techalarm_changes = 0;
                    techalarm = techVal;
                    if (techVal == 1) {
                        ioWrite(genEvents, prefix + "techalarm", "1");
                        uiSet(prefix + "techalarm.label.1", "visible", "true");
                        uiSet(prefix + "techalarm.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "techalarm", "0");
                        uiSet(prefix + "techalarm.label.1", "visible", "false");
                        uiSet(prefix + "techalarm.label.0", "visible", "true");
                    }
                    updatePointsList();
                } else {
                    techalarm_changes++;
                }
            } else {
                techalarm_changes = 0;
            }
        }

    }

    /**
     * Same hysteresis state scheme as Point, with alarm, out-of-service, fault and test states
     * read from the zone coil tables. Zones have no nibble states, and their changes rebuild the
     * zone lists.
     */
    private class Zone {

        private final int num;
        private final String prefix;
        private String name;

        private int alarm = -1;
        private int outOfServ = -1;
        private int fault = -1;
        private int test = -1;

        private int alarm_changes = hysteresis;
        private int outOfServ_changes = hysteresis;
        private int fault_changes = hysteresis;
        private int test_changes = hysteresis;

        private long outOfServTS;
        private long alarmTS;
        private long faultTS;
        private long testTS;

        Zone(int num) {

            this.num = num;

            prefix = "z" + num + ".";

            // Every new zone starts with a placeholder name, so the name is never null. Discovery
            // or the ini file may replace it.
            name = "Zone " + num;

        }

        public void setName(String name) {
            this.name = name.trim().replaceAll("\\s+", " ");
            ioWrite(genEvents, prefix + "name", this.name);
            uiSet(prefix + "name", "value", this.name);
        }

        public void setAlarm(int val) {
            if (alarm != val) {
                if (alarm_changes >= hysteresis) {
                    alarm_changes = 0;
                    alarm = val;
                    if (val == 1) {
                        alarmTS = System.currentTimeMillis();
                        ioWrite(genEvents, prefix + "alarm", "1");
                        uiSet(prefix + "alarm.label.1", "visible", "true");
                        uiSet(prefix + "alarm.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "alarm", "0");
                        uiSet(prefix + "alarm.label.1", "visible", "false");
                        uiSet(prefix + "alarm.label.0", "visible", "true");
                    }
                    updateZonesList();
                } else {
                    alarm_changes++;
                }
            } else {
                alarm_changes = 0;
            }
        }

        public void setOutOfService(int val) {
            if (outOfServ != val) {
                if (outOfServ_changes >= hysteresis) {
                    outOfServ_changes = 0;
                    outOfServ = val;
                    if (val == 1) {
                        outOfServTS = System.currentTimeMillis();
                        ioWrite(genEvents, prefix + "oos", "1");
                        uiSet(prefix + "oos.label.1", "visible", "true");
                        uiSet(prefix + "oos.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "oos", "0");
                        uiSet(prefix + "oos.label.1", "visible", "false");
                        uiSet(prefix + "oos.label.0", "visible", "true");
                    }
                    updateZonesList();
                } else {
                    outOfServ_changes++;
                }
            } else {
                outOfServ_changes = 0;
            }
        }

        public void setFault(int val) {
            if (fault != val) {
                if (fault_changes >= hysteresis) {
                    fault_changes = 0;
                    fault = val;
                    if (val == 1) {
                        faultTS = System.currentTimeMillis();
                        ioWrite(genEvents, prefix + "fault", "1");
                        uiSet(prefix + "fault.label.1", "visible", "true");
                        uiSet(prefix + "fault.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "fault", "0");
                        uiSet(prefix + "fault.label.1", "visible", "false");
                        uiSet(prefix + "fault.label.0", "visible", "true");
                    }
                    updateZonesList();
                } else {
                    fault_changes++;
                }
            } else {
                fault_changes = 0;
            }
        }

        public void setTest(int val) {
            if (test != val) {
                if (test_changes >= hysteresis) {
                    test_changes = 0;
                    test = val;
                    if (val == 1) {
                        testTS = System.currentTimeMillis();
                        ioWrite(genEvents, prefix + "test", "1");
                        uiSet(prefix + "test.label.1", "visible", "true");
                        uiSet(prefix + "test.label.0", "visible", "false");
                    } else {
                        ioWrite(genEvents, prefix + "test", "0");
                        uiSet(prefix + "test.label.1", "visible", "false");
                        uiSet(prefix + "test.label.0", "visible", "true");
                    }
                    updateZonesList();
                } else {
                    test_changes++;
                }
            } else {
                test_changes = 0;
            }
        }
    }

    /**
     * Rebuilds the general list with no session, then each session's list with its saved sort. The
     * entries are copied under the lock so that a session timer removing its entry cannot disturb
     * the loop.
     */
    private void updatePointsList() {

        updatePointsList(null, null);

        ArrayList<Map.Entry<String, PointSession>> entries;
        synchronized (pointSessions) {
            entries = new ArrayList<Map.Entry<String, PointSession>>(pointSessions.entrySet());
        }

        for (Map.Entry<String, PointSession> entry : entries) {
            updatePointsList(entry.getValue().sort, entry.getKey());
        }

    }

    /**
     * Builds the "values" attribute, a comma list of point numbers, and the "labels" attribute, a
     * comma list of one-row HTML tables. The sort argument selects the order and the session
     * argument selects the view. A null session updates the general view.
     */
    private void updatePointsList(String sort, String session) {

        // Day, short month name and time. It is made per call, so concurrent callers never share
        // one formatter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM HH:mm:ss");

        StringBuilder values = new StringBuilder();
        StringBuilder labels = new StringBuilder();

        ArrayList<Point> set = new ArrayList<Point>(points.values());

        Collections.sort(set, new PointsComparator(sort));

        Integer selectedZone = null;

        // The zone selected in this session's zone list filters the points. If uiGet's result
        // cannot be parsed as an integer, for example when no zone is selected, the exception
        // leaves selectedZone null and all points are listed.
        try {
            selectedZone = Integer.parseInt(userBase.uiGet(session, serverName + ".zones.list", "value"));
        } catch (Exception e) {
        }

        for (Point p : set) {

            if (selectedZone != null && p.zone != selectedZone) {
                continue;
            }

            values.append(p.num).append(",");

            String label = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"font-size:20px\"><tr>";

            label += "<td style=\"max-width:280px; min-width:280px; "
                    + "text-overflow:ellipsis; overflow:hidden; "
                    + "white-space:nowrap; padding-right:13px\">"
                    + p.name
                    + "</td>";

            // The four columns after the name are alarm, out of service, fault and test, in that
            // order. Each shows the time the state became 1, or stays empty when the state is
            // anything else.
            if (p.alarm == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(p.alarmTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            if (p.outOfServ == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(p.outOfServTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            if (p.fault == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(p.faultTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            if (p.test == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(p.testTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            label += "</tr></table>";

            labels.append(label).append(",");

        }

        // Removes the trailing comma. Both lists stay empty when no point passes the filter.
        if (values.length() > 0) {
            values.deleteCharAt(values.length() - 1);
        }

        if (labels.length() > 0) {
            labels.deleteCharAt(labels.length() - 1);
        }

        if (sort != null) {

            if (sort.equals("num")) {

                // Sorting by number is the default order, so the marker and the list are written
                // to the general view instead of the session.
                session = null; // general

                uiSet("sort.points.selected.num", "visible", "true", session);
                uiSet("sort.points.selected.alarm", "visible", "false", session);
                uiSet("sort.points.selected.oos", "visible", "false", session);
                uiSet("sort.points.selected.fault", "visible", "false", session);
                uiSet("sort.points.selected.test", "visible", "false", session);
            } else if (sort.equals("alarm")) {

                uiSet("sort.points.selected.num", "visible", "false", session);
                uiSet("sort.points.selected.alarm", "visible", "true", session);
                uiSet("sort.points.selected.oos", "visible", "false", session);
                uiSet("sort.points.selected.fault", "visible", "false", session);
                uiSet("sort.points.selected.test", "visible", "false", session);
            } else if (sort.equals("oos")) {

                uiSet("sort.points.selected.num", "visible", "false", session);
                uiSet("sort.points.selected.alarm", "visible", "false", session);
                uiSet("sort.points.selected.oos", "visible", "true", session);
                uiSet("sort.points.selected.fault", "visible", "false", session);
                uiSet("sort.points.selected.test", "visible", "false", session);
            } else if (sort.equals("fault")) {

                uiSet("sort.points.selected.num", "visible", "false", session);
                uiSet("sort.points.selected.alarm", "visible", "false", session);
                uiSet("sort.points.selected.oos", "visible", "false", session);
                uiSet("sort.points.selected.fault", "visible", "true", session);
                uiSet("sort.points.selected.test", "visible", "false", session);
            } else if (sort.equals("test")) {

                uiSet("sort.points.selected.num", "visible", "false", session);
                uiSet("sort.points.selected.alarm", "visible", "false", session);
                uiSet("sort.points.selected.oos", "visible", "false", session);
                uiSet("sort.points.selected.fault", "visible", "false", session);
                uiSet("sort.points.selected.test", "visible", "true", session);
            }

        } else {

            // No sort means number order, so the number marker is shown in the target view.
            uiSet("sort.points.selected.num", "visible", "true", session);
            uiSet("sort.points.selected.alarm", "visible", "false", session);
            uiSet("sort.points.selected.oos", "visible", "false", session);
            uiSet("sort.points.selected.fault", "visible", "false", session);
            uiSet("sort.points.selected.test", "visible", "false", session);

        }

        // The values and labels lists are built in the same loop, so their positions line up one
        // to one.
        uiSet("points.list", "values", values.toString(), session);
        uiSet("points.list", "labels", labels.toString(), session);

    }

    private class PointsComparator implements Comparator<Point> {

        private final String sort;

        public PointsComparator(String sort) {
            this.sort = sort;
        }

        @Override
        public int compare(Point p1, Point p2) {

            // Number order is used for null and "num", and as the tie-break at the end.
            if (sort == null || sort.equals("num")) {
                return p1.num - p2.num;
            } else if (sort.equals("alarm")) {

                // Items whose state is 1 come before the rest, and among those the newer timestamp
                // comes first. For example, two alarmed points at times 100 and 200 sort as 200
                // then 100. When neither item is alarmed, control falls to the number comparison.
                if (p1.alarm == 1 || p2.alarm == 1) {
                    if (p1.alarm != 1) {
                        return 1;
                    } else if (p2.alarm != 1) {
                        return -1;
                    }
                    return Long.compare(p2.alarmTS, p1.alarmTS);
                }

            } else if (sort.equals("oos")) {

                if (p1.outOfServ == 1 || p2.outOfServ == 1) {
                    if (p1.outOfServ != 1) {
                        return 1;
                    } else if (p2.outOfServ != 1) {
                        return -1;
                    }
                    return Long.compare(p2.outOfServTS, p1.outOfServTS);
                }

            }

            // Reached only when neither alarm nor oos decided the order, or when the sort is some
            // other word. Sort words outside the five known ones end in number order.
            if (sort.equals("fault")) {

                if (p1.fault == 1 || p2.fault == 1) {
                    if (p1.fault != 1) {
                        return 1;
                    } else if (p2.fault != 1) {
                        return -1;
                    }
                    return Long.compare(p2.faultTS, p1.faultTS);
                }

            } else if (sort.equals("test")) {

                if (p1.test == 1 || p2.test == 1) {
                    if (p1.test != 1) {
                        return 1;
                    } else if (p2.test != 1) {
                        return -1;
                    }
                    return Long.compare(p2.testTS, p1.testTS);
                }

            }

            // Subtraction is fine for these point numbers. They come from mod*400 + addr +
            // (loop-1)*200 with small module, loop and address values.
            return p1.num - p2.num;

        }
    }

    /**
     * Keeps one session's non-default point sort for 30 minutes. It then drops the entry and
     * clears the session's UI overrides so the session goes back to the general view. keypad
     * interrupts it when the session picks a new sort, and the interrupt ends the thread without
     * clearing anything.
     */
    private class PointSession extends Thread {

        private static final long TIME_OUT = 30 * 60 * 1000; // 30 min
        private final String session;
        private final String sort;

        public PointSession(String session, String sort) {

            this.session = session;
            this.sort = sort;

            // The timer starts in the constructor, so simply creating a session object begins the
            // countdown.
            start();

        }

        @Override
        public void run() {

            try {

                sleep(TIME_OUT);

                synchronized (pointSessions) {
                    pointSessions.remove(session);
                }

                userBase.uiClear(session);

            } catch (InterruptedException e) {
            }

        }
    }

    /**
     * Zone counterpart of updatePointsList(). It refreshes the general list first and then each
     * session, with the map copied under its lock.
     */
    private void updateZonesList() {

        updateZonesList(null, null);

        ArrayList<Map.Entry<String, ZoneSession>> entries;
        synchronized (zoneSessions) {
            entries = new ArrayList<Map.Entry<String, ZoneSession>>(zoneSessions.entrySet());
        }

        for (Map.Entry<String, ZoneSession> entry : entries) {
            updateZonesList(entry.getValue().sort, entry.getKey());
        }

    }

    /**
     * Same output format as the point list, but with no zone filter, and the name cell shows "num.
     * name".
     */
    private void updateZonesList(String sort, String session) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM HH:mm:ss");

        StringBuilder values = new StringBuilder();
        StringBuilder labels = new StringBuilder();

        ArrayList<Zone> set = new ArrayList<Zone>(zones.values());

        Collections.sort(set, new ZonesComparator(sort));

        for (Zone z : set) {

            values.append(z.num).append(",");

            String label = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"font-size:20px\"><tr>";

            label += "<td style=\"max-width:280px; min-width:280px; "
                    + "text-overflow:ellipsis; overflow:hidden; "
                    + "white-space:nowrap; padding-right:13px\">"
                    + z.num + ". " + z.name
                    + "</td>";

            if (z.alarm == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(z.alarmTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            if (z.outOfServ == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(z.outOfServTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            if (z.fault == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(z.faultTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            if (z.test == 1) {
                label += "<td style=\"max-width:140px; min-width:140px; text-align:center; font-size:15px\">"
                        + dateFormat.format(z.testTS)
                        + "</td>";
            } else {
                label += "<td style=\"max-width:140px; min-width:140px;\"></td>";
            }

            label += "</tr></table>";

            labels.append(label).append(",");

        }

        if (values.length() > 0) {
            values.deleteCharAt(values.length() - 1);
        }

        if (labels.length() > 0) {
            labels.deleteCharAt(labels.length() - 1);
        }

        if (sort != null) {

            if (sort.equals("num")) {

                session = null; // general

                uiSet("sort.zones.selected.num", "visible", "true", session);
                uiSet("sort.zones.selected.alarm", "visible", "false", session);
                uiSet("sort.zones.selected.oos", "visible", "false", session);
                uiSet("sort.zones.selected.fault", "visible", "false", session);
                uiSet("sort.zones.selected.test", "visible", "false", session);
            } else if (sort.equals("alarm")) {

                uiSet("sort.zones.selected.num", "visible", "false", session);
                uiSet("sort.zones.selected.alarm", "visible", "true", session);
                uiSet("sort.zones.selected.oos", "visible", "false", session);
                uiSet("sort.zones.selected.fault", "visible", "false", session);
                uiSet("sort.zones.selected.test", "visible", "false", session);
            } else if (sort.equals("oos")) {

                uiSet("sort.zones.selected.num", "visible", "false", session);
                uiSet("sort.zones.selected.alarm", "visible", "false", session);
                uiSet("sort.zones.selected.oos", "visible", "true", session);
                uiSet("sort.zones.selected.fault", "visible", "false", session);
                uiSet("sort.zones.selected.test", "visible", "false", session);
            } else if (sort.equals("fault")) {

                uiSet("sort.zones.selected.num", "visible", "false", session);
                uiSet("sort.zones.selected.alarm", "visible", "false", session);
                uiSet("sort.zones.selected.oos", "visible", "false", session);
                uiSet("sort.zones.selected.fault", "visible", "true", session);
                uiSet("sort.zones.selected.test", "visible", "false", session);
            } else if (sort.equals("test")) {

                uiSet("sort.zones.selected.num", "visible", "false", session);
                uiSet("sort.zones.selected.alarm", "visible", "false", session);
                uiSet("sort.zones.selected.oos", "visible", "false", session);
                uiSet("sort.zones.selected.fault", "visible", "false", session);
                uiSet("sort.zones.selected.test", "visible", "true", session);
            }

        } else {

            uiSet("sort.zones.selected.num", "visible", "true", session);
            uiSet("sort.zones.selected.alarm", "visible", "false", session);
            uiSet("sort.zones.selected.oos", "visible", "false", session);
            uiSet("sort.zones.selected.fault", "visible", "false", session);
            uiSet("sort.zones.selected.test", "visible", "false", session);

        }

        uiSet("zones.list", "values", values.toString(), session);
        uiSet("zones.list", "labels", labels.toString(), session);

    }

    /**
     * Same ordering rules as PointsComparator, applied to zone states and timestamps.
     */
    private class ZonesComparator implements Comparator<Zone> {

        private final String sort;

        public ZonesComparator(String sort) {
            this.sort = sort;
        }

        @Override
        public int compare(Zone z1, Zone z2) {

            if (sort == null || sort.equals("num")) {
                return z1.num - z2.num;
            } else if (sort.equals("alarm")) {

                if (z1.alarm == 1 || z2.alarm == 1) {
                    if (z1.alarm != 1) {
                        return 1;
                    } else if (z2.alarm != 1) {
                        return -1;
                    }
                    return Long.compare(z2.alarmTS, z1.alarmTS);
                }

            } else if (sort.equals("oos")) {

                if (z1.outOfServ == 1 || z2.outOfServ == 1) {
                    if (z1.outOfServ != 1) {
                        return 1;
                    } else if (z2.outOfServ != 1) {
                        return -1;
                    }
                    return Long.compare(z2.outOfServTS, z1.outOfServTS);
                }

            }

            if (sort.equals("fault")) {

                if (z1.fault == 1 || z2.fault == 1) {
                    if (z1.fault != 1) {
                        return 1;
                    } else if (z2.fault != 1) {
                        return -1;
                    }
                    return Long.compare(z2.faultTS, z1.faultTS);
                }

            } else if (sort.equals("test")) {

                if (z1.test == 1 || z2.test == 1) {
                    if (z1.test != 1) {
                        return 1;
                    } else if (z2.test != 1) {
                        return -1;
                    }
                    return Long.compare(z2.testTS, z1.testTS);
                }

            }

            return z1.num - z2.num;
        }
    }

    /**
     * Zone counterpart of PointSession. It expires a session's zone sort after 30 minutes unless
     * keypad interrupts it first.
     */
    private class ZoneSession extends Thread {

        private static final long TIME_OUT = 30 * 60 * 1000; // 30 min
        private final String session;
        private final String sort;

        public ZoneSession(String session, String sort) {

            this.session = session;
            this.sort = sort;

            start();

        }

        @Override
        public void run() {

            try {

                sleep(TIME_OUT);

                synchronized (zoneSessions) {
                    zoneSessions.remove(session);
                }

                userBase.uiClear(session);

            } catch (InterruptedException e) {
            }

        }
    }

    /**
     * Handles GUI commands of the form "widget.value". Returns an empty string when a command is
     * handled or the GUI is off. Returns null for an unknown command or any exception.
     */
    public String keypad(String session, String userId, String id) {

        if (!guiSupport) {
            return "";
        }

        Logger.log(Logger.Mode.EVENT,"keypad - processing command: " + id, serverName);

        try {

            // The text after the last dot is the value. For example, "sort.points.alarm" gives
            // name "sort.points" and value "alarm", and "zones.list.7" gives "zones.list" and "7".
            int val_idx = id.lastIndexOf('.');

            String name = id.substring(0, val_idx);
            String value = id.substring(val_idx + 1);

            if (name.startsWith("sort.")) {

                if (name.endsWith("points")) {

                    // Any running timer for this session is stopped first, so only the newest sort
                    // choice expires the session.
                    PointSession pointSession = pointSessions.get(session);
                    if (pointSession != null) {
                        pointSession.interrupt();
                    }

                    // A non-default sort gets a new 30-minute session entry. Choosing "num"
                    // removes the entry and clears the session's overrides, which returns it to
                    // the general view.
                    if (!value.equals("num")) {
                        synchronized (pointSessions) {
                            pointSessions.put(session, new PointSession(session, value));
                        }
                    } else {
                        synchronized (pointSessions) {
                            pointSessions.remove(session);
                        }
                        userBase.uiClear(session);
                    }

                    // The session's list is rebuilt at once. For "num" this writes to the general
                    // view, because the sort branch sets the session to null.
                    updatePointsList(value, session);

                    return "";

                } else if (name.endsWith("zones")) {

                    ZoneSession zoneSession = zoneSessions.get(session);
                    if (zoneSession != null) {
                        zoneSession.interrupt();
                    }

                    if (!value.equals("num")) {
                        synchronized (zoneSessions) {
                            zoneSessions.put(session, new ZoneSession(session, value));
                        }
                    } else {
                        synchronized (zoneSessions) {
                            zoneSessions.remove(session);
                        }
                        userBase.uiClear(session);
                    }

                    updateZonesList(value, session);

                    return "";

                }

            } else if (name.equals("zones.list")) {

                // The chosen zone is stored in the session's view. The point list is then rebuilt,
                // and updatePointsList reads the zone back through uiGet to filter by it.
                uiSet(name, "value", value, session);

                updatePointsList(null, session);

                return "";

            } else if (name.equals("points.list")) {

                // A click on the point list clears the general list's value. No session is passed
                // here.
                uiSet(name, "value", "");

                return "";

            }

            throw new Exception("unknown command");

        } catch (Exception e) {

            Logger.log(Logger.Mode.ERROR,"keypad - error processing command '" + id + "': " + e.getLocalizedMessage(), serverName);

            return null;

        }

    }

    /**
     * One complete poll: panel status, the four point coil tables, the four zone coil tables and
     * the point nibble blocks. A failed section only sets the result to false and the next section
     * still runs, so a partly failed poll still applies what it did read.
     */
    private boolean polling(ioMonitor me) {

        Logger.log(Logger.Mode.VERBOSE,"ioMonitor - starting polling", serverName);

        boolean ret = true;
        byte[] r = null;
        boolean ok = false;

        // Each read is tried up to 10 times with a 200 ms pause. If every try fails, only the last
        // reply is kept and the section is marked failed.
        for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
            r = userBase.modbusReadHoldingRegisters(commPort, modbus_address, 7100, 1);
            // One register read returns the function code 3, a byte count and 2 data bytes, 4
            // bytes in all.
            if (r != null && r.length == 4 && r[0] == 3) {
                ok = true;
                break;
            }
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 1", serverName);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        if (!ok) {

            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 1", serverName);

            ret = false;

        } else {

            me.heartbeat = System.currentTimeMillis();

            // Flags are only published when either byte differs from the last poll, so an
            // unchanged status writes nothing.
            if (status1 != (r[2] & 255) || status2 != (r[3] & 255)) {

                status1 = r[2] & 255;
                status2 = r[3] & 255;

                // status1 bits 7 to 3 and status2 bits 5, 2, 1 and 0 are used. For example,
                // status1 = 0xA0 gives alarm 1, fault 0 and oos 1.
                int alarm = (status1 >>> 7) & 1;
                int fault = (status1 >>> 6) & 1;
                int oos = (status1 >>> 5) & 1;
                int test = (status1 >>> 4) & 1;
                int error_sys = (status1 >>> 3) & 1;
                int sound = (status2 >>> 5) & 1;
                int error_com = (status2 >>> 2) & 1;
                int error_battery = (status2 >>> 1) & 1;
                int error_sector = status2 & 1;

                if (alarm == 1) {
                    ioWrite(genEvents, "alarm", "1");
                    uiSet("alarm.label.1", "visible", "true");
                    uiSet("alarm.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "alarm", "0");
                    uiSet("alarm.label.1", "visible", "false");
                    uiSet("alarm.label.0", "visible", "true");
                }

                if (fault == 1) {
                    ioWrite(genEvents, "fault", "1");
                    uiSet("fault.label.1", "visible", "true");
                    uiSet("fault.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "fault", "0");
                    uiSet("fault.label.1", "visible", "false");
                    uiSet("fault.label.0", "visible", "true");
                }

                if (oos == 1) {
                    ioWrite(genEvents, "oos", "1");
                    uiSet("oos.label.1", "visible", "true");
                    uiSet("oos.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "oos", "0");
                    uiSet("oos.label.1", "visible", "false");
                    uiSet("oos.label.0", "visible", "true");
                }

                if (test == 1) {
                    ioWrite(genEvents, "test", "1");
                    uiSet("test.label.1", "visible", "true");
                    uiSet("test.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "test", "0");
                    uiSet("test.label.1", "visible", "false");
                    uiSet("test.label.0", "visible", "true");
                }

                if (error_sys == 1) {
                    ioWrite(genEvents, "error.sys", "1");
                    uiSet("error.sys.label.1", "visible", "true");
                    uiSet("error.sys.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "error.sys", "0");
                    uiSet("error.sys.label.1", "visible", "false");
                    uiSet("error.sys.label.0", "visible", "true");
                }

                if (sound == 1) {
                    ioWrite(genEvents, "sound", "1");
                    uiSet("sound.label.1", "visible", "true");
                    uiSet("sound.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "sound", "0");
                    uiSet("sound.label.1", "visible", "false");
                    uiSet("sound.label.0", "visible", "true");
                }

                if (error_com == 1) {
                    ioWrite(genEvents, "error.com", "1");
                    uiSet("error.com.label.1", "visible", "true");
                    uiSet("error.com.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "error.com", "0");
                    uiSet("error.com.label.1", "visible", "false");
                    uiSet("error.com.label.0", "visible", "true");
                }

                if (error_battery == 1) {
                    ioWrite(genEvents, "error.battery", "1");
                    uiSet("error.battery.label.1", "visible", "true");
                    uiSet("error.battery.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "error.battery", "0");
                    uiSet("error.battery.label.1", "visible", "false");
                    uiSet("error.battery.label.0", "visible", "true");
                }

                if (error_sector == 1) {
                    ioWrite(genEvents, "error.sector", "1");
                    uiSet("error.sector.label.1", "visible", "true");
                    uiSet("error.sector.label.0", "visible", "false");
                } else {
                    ioWrite(genEvents, "error.sector", "0");
                    uiSet("error.sector.label.1", "visible", "false");
                    uiSet("error.sector.label.0", "visible", "true");
                }
            }
        }

        ok = false;
        // 500 bytes hold two blocks of 250 bytes, 2000 coils each. Point n is at bit (n-1)%8 of
        // byte (n-1)/8.
        r = new byte[500];
        for (int b = 0; b < coils_blocks; b++) {
            ok = false;
            for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
                // Block b starts 2000 coils further on. A full reply is 2 header bytes plus 250
                // data bytes, 252 in all.
                byte[] rp = userBase.modbusReadCoils(commPort, modbus_address, 44000 + (2000 * b), 2000);
                if (rp != null && rp.length == 252 && rp[0] == 1) {
                    // The 2-byte header is left out when copying, so the buffer is indexed from 0
                    // in the point formula below.
                    System.arraycopy(rp, 2, r, 250 * b, 250);
                    ok = true;
                    break;
                }
                Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 2", serverName);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            // If any block fails, the whole table is treated as failed and no point is updated
            // from it.
            if (!ok) {
                break;
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Point point : points.values()) {
                // For example, point 10 reads bit 1 of byte 1. If the point's byte is negative,
                // the right shift fills with ones, but the & 1 keeps only the wanted bit.
                point.setOutOfService((r[(point.num - 1) / 8] >>> ((point.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 2", serverName);
            ret = false;
        }

        ok = false;
        // Same block read for the point alarm table. A fresh buffer is used so nothing carries
        // over from the previous table.
        r = new byte[500];
        for (int b = 0; b < coils_blocks; b++) {
            ok = false;
            for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
                byte[] rp = userBase.modbusReadCoils(commPort, modbus_address, 48000 + (2000 * b), 2000);
                if (rp != null && rp.length == 252 && rp[0] == 1) {
                    System.arraycopy(rp, 2, r, 250 * b, 250);
                    ok = true;
                    break;
                }
                Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 3", serverName);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            if (!ok) {
                break;
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Point point : points.values()) {
                point.setAlarm((r[(point.num - 1) / 8] >>> ((point.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 3", serverName);
            ret = false;
        }

        ok = false;
        r = new byte[500];
        for (int b = 0; b < coils_blocks; b++) {
            ok = false;
            for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
                byte[] rp = userBase.modbusReadCoils(commPort, modbus_address, 52000 + (2000 * b), 2000);
                if (rp != null && rp.length == 252 && rp[0] == 1) {
                    System.arraycopy(rp, 2, r, 250 * b, 250);
                    ok = true;
                    break;
                }
                Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 4", serverName);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            if (!ok) {
                break;
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Point point : points.values()) {
                point.setFault((r[(point.num - 1) / 8] >>> ((point.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 4", serverName);
            ret = false;
        }

        ok = false;
        r = new byte[500];
        for (int b = 0; b < coils_blocks; b++) {
            ok = false;
            for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
                byte[] rp = userBase.modbusReadCoils(commPort, modbus_address, 56000 + (2000 * b), 2000);
                if (rp != null && rp.length == 252 && rp[0] == 1) {
                    System.arraycopy(rp, 2, r, 250 * b, 250);
                    ok = true;
                    break;
                }
                Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 5", serverName);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            if (!ok) {
                break;
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Point point : points.values()) {
                point.setTest((r[(point.num - 1) / 8] >>> ((point.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 5", serverName);
            ret = false;
        }

        ok = false;
        for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
            // Zone tables are single reads of 1000 coils: 2 header bytes plus 125 data bytes, 127
            // in all.
            r = userBase.modbusReadCoils(commPort, modbus_address, 5001, 1000);
            if (r != null && r.length == 127 && r[0] == 1) {
                ok = true;
                break;
            }
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 6", serverName);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Zone z : zones.values()) {
                // The header is still in r, so 2 is added to the byte index. For example, zone 9
                // reads bit 0 of r[3].
                z.setAlarm((r[((z.num - 1) / 8) + 2] >>> ((z.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 6", serverName);
            ret = false;
        }

        ok = false;
        for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
            r = userBase.modbusReadCoils(commPort, modbus_address, 4001, 1000);
            if (r != null && r.length == 127 && r[0] == 1) {
                ok = true;
                break;
            }
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 7", serverName);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Zone z : zones.values()) {
                z.setOutOfService((r[((z.num - 1) / 8) + 2] >>> ((z.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 7", serverName);
            ret = false;
        }

        ok = false;
        for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
            r = userBase.modbusReadCoils(commPort, modbus_address, 6001, 1000);
            if (r != null && r.length == 127 && r[0] == 1) {
                ok = true;
                break;
            }
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 8", serverName);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Zone z : zones.values()) {
                z.setFault((r[((z.num - 1) / 8) + 2] >>> ((z.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 8", serverName);
            ret = false;
        }

        ok = false;
        for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
            r = userBase.modbusReadCoils(commPort, modbus_address, 8001, 1000);
            if (r != null && r.length == 127 && r[0] == 1) {
                ok = true;
                break;
            }
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 9", serverName);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        if (ok) {
            me.heartbeat = System.currentTimeMillis();
            for (Zone z : zones.values()) {
                z.setTest((r[((z.num - 1) / 8) + 2] >>> ((z.num - 1) % 8)) & 1);
            }
        } else {
            Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 9", serverName);
            ret = false;
        }

        // per-point status nibbles (prealarm / technical alarm), 400 points per register block
        prealarmGlobal = false;
        // Clearing both flags here means they reflect only this poll's nibble blocks. A failed
        // block leaves its points unable to set them.
        techalarmGlobal = false;
        for (int b = 0; b < 10; b++) {

            int pNum = 400 * b + 1;
            // Stops before any block whose first point number is above maxindex.
            if (pNum > maxindex) {
                break;
            }

            ok = false;
            for (int i = 0; i < MAX_READ_WRITE_ATTEMPTS; i++) {
                int reg = 30000 + 100 * b;
                int length = 100;
                r = userBase.modbusReadHoldingRegisters(commPort, modbus_address, reg, length);
                String responseHex = (r != null ? bytesToHex(r) : "null");
                Logger.log(Logger.Mode.VERBOSE,"ioMonitor - new - reg:  " + reg + " | newtable response: " + responseHex, serverName);
                // 100 registers give 2 header bytes plus 200 data bytes, 202 in all. Each register
                // carries four 4-bit point codes.
                if (r != null && r.length == 202 && r[0] == 3) {
                    ok = true;
                    break;
                }
                Logger.log(Logger.Mode.VERBOSE,"ioMonitor - repeat 10/" + b, serverName);

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }

            if (ok) {
                me.heartbeat = System.currentTimeMillis();
                // Byte order walk, with register k at r[2+2k] (high byte) and r[3+2k] (low byte).
                // For j = 0 to 3, reg becomes 3, and the codes come from the low nibble of r[3],
                // then the high nibble of r[3], then the low and high nibbles of r[2]. Each new
                // group of four moves reg up by 2. The last point, j = 399, reads r[200].
                int reg = 1;
                int pos = reg;
                for (int j = 0; j < 400; j++) {
                    Point point = points.get(pNum);
                    if (point != null) {
                        int byteVal = -1;
                        int mod = j % 4;

                        if (mod == 0) {
                            reg = reg + 2;
                            pos = reg;
                            byteVal = r[pos];
                        } else if (mod == 1) {
                            pos = reg;
                            byteVal = r[pos];
                        } else if (mod == 2) {
                            pos = reg - 1;
                            byteVal = r[pos];
                        } else if (mod == 3) {
                            pos = reg - 1;
                            byteVal = r[pos];
                        }

                        // Even j takes the low nibble and odd j the high nibble. byteVal may be
                        // negative, but the arithmetic shift followed by & 0x0F still yields the
                        // right four bits.
                        int nibbleVal = ((j % 2 == 0) ? (byteVal) : (byteVal >> 4)) & 0x0F;

                        Logger.log(Logger.Mode.VERBOSE,"ioMonitor - new - point: " + pNum + " | name: " + point.name + " | byte: " + byteVal + " | nibble: " + nibbleVal + " | j: " + j + " | mod: " + mod + " | pos: " + pos, serverName);

                        point.setNewDatapoints(nibbleVal);
                    } else {
                        // reg must advance for missing points too, or every later point in the
                        // block would read the wrong byte.
                        int mod = j % 4;
                        if (mod == 0) {
                            reg = reg + 2;
                            pos = reg;
                        } else if (mod == 1) {
                            pos = reg;
                        } else if (mod == 2) {
                            pos = reg - 1;
                        } else if (mod == 3) {
                            pos = reg - 1;
                        }
                    }
                    pNum++;
                }
            } else {
                Logger.log(Logger.Mode.VERBOSE,"ioMonitor - polling error 10/" + b, serverName);
                ret = false;
            }
        }

        // Both summary flags are published on every poll, even when every nibble block failed. In
        // that case they go out as 0.
        if (prealarmGlobal) {
            ioWrite(genEvents, "prealarm", "1");
            uiSet("prealarm.1", "visible", "true");
            uiSet("prealarm.0", "visible", "false");
        } else {
            ioWrite(genEvents, "prealarm", "0");
            uiSet("prealarm.1", "visible", "false");
            uiSet("prealarm.0", "visible", "true");
        }

        if (techalarmGlobal) {
            ioWrite(genEvents, "techalarm", "1");
            uiSet("techalarm.1", "visible", "true");
            uiSet("techalarm.0", "visible", "false");
        } else {
            ioWrite(genEvents, "techalarm", "0");
            uiSet("techalarm.1", "visible", "false");
            uiSet("techalarm.0", "visible", "true");
        }

        return ret;

    }

    /**
     * Two uppercase hex digits per byte, high nibble first. For example, {0x0A, (byte) 0xFF} gives
     * "0AFF". Used only for verbose logging of the nibble replies.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Every IO name is prefixed with the server name, so "alarm" on server "panel" becomes
     * "panel.alarm". The flag decides whether the write raises events.
     */
    private void ioWrite(boolean event, String name, String value) {
        if (event) {
            SystemState.ioWrite(serverName + "." + name, value);
        } else {
            SystemState.ioWriteNoEvents(serverName + "." + name, value);
        }
    }

    private void uiSet(String id, String attr, String value) {
        uiSet(id, attr, value, null);
    }

    /**
     * Widget ids are also prefixed with the server name. A null session sets the attribute for the
     * general view, and a session id sets it only for that session.
     */
    private void uiSet(String id, String attr, String value, String session) {
        if (guiSupport) {

            if (session == null) {
                userBase.uiSet(serverName + "." + id, attr, value);
            } else {
                userBase.uiSet(session, serverName + "." + id, attr, value);
            }

        }
    }

    /**
     * Routes messages by mode. LOG and ERROR always log, EVENT logs when either events or verbose
     * logging is on, VERBOSE only when verbose logging is on, and SECURITY goes to the security
     * log with the server name first.
     */
    private abstract static class Logger {

        private enum Mode {LOG, EVENT, VERBOSE, ERROR, SECURITY}

        static void log(Mode m, String msg, String serverName) {

            switch (m) {

                case LOG:
                    raldabex.messageLog(msg + " [" + serverName + "]");
                    break;

                case EVENT:
                    if (!Configuration.eventsLog && !Configuration.verboseLog) {
                        break;
                    }
                    raldabex.messageLog(msg + " [" + serverName + "]");
                    break;

                case VERBOSE:
                    if (!Configuration.verboseLog) {
                        break;
                    }
                    raldabex.messageLog(msg + " [" + serverName + "]");
                    break;

                case ERROR:
                    raldabex.errorLog(msg + " [" + serverName + "]");
                    break;

                case SECURITY:
                    raldabex.securityLog(serverName + " - " + msg);
                    break;

            }

        }

    }

}
