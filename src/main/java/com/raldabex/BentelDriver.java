/*
 * Polls an alarm panel through the driver object on a fixed interval and turns its warning, zone
 * and partition bitmaps into change-detected state. Each change is written to SystemState, added
 * to a rolling log and shown on UI widgets keyed by the server name. Keypad presses and queued
 * text commands become arm, disarm, zone bypass and output calls on the same driver. monitor() is
 * the entry point: it reads options, builds the UI, restores the log, starts the CommandDispatcher
 * thread and polls until asked to quit, watching the heartbeat the dispatcher updates. The static
 * migrateToIOServer() moves old per-driver ini entries into the main ini as I/O server
 * definitions.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Class <code>BentelDriver</code>
 * 
 * @description Bentel security panel driver
 */

public class BentelDriver {
    static final String[] WebObjects = { "bentel" };

    /**
     * How long the dispatcher blocks on its queue per wait; monitor treats a dispatcher heartbeat
     * older than twice this (60 s) as a dead dispatcher and stops.
     */
    private static final int COMMAND_DISPATCHER_HEARTBEAT = 30 * 1000; // 30 seconds

    /**
     * Display names keyed "<server>.zone.<n>" and "<server>.area.<n>", loaded once in monitor; if
     * the file is missing it stays empty and generic "ZONE n" / "PARTITION n" labels are used
     * instead.
     */
    private Properties bentelini = new Properties();
    /**
     * Runs the SECURITY event tasks queued by eventsCall on pool threads, so the polling loop does
     * not wait for event handlers.
     */
    private final Executor exec = Executors.newCachedThreadPool();

    /**
     * Assigned in monitor before the dispatcher thread starts, so commandExecutor always finds it
     * set.
     */
    private Kyo320 driver = null;

    private String serverName = null;
    /**
     * Position of this server in the Configuration vectors; commOnlineCondition also uses it to
     * choose the IOSTART event name.
     */
    int ioIndex;

    /**
     * Time of the dispatcher's last wake-up, written by the dispatcher thread and compared against
     * the clock by the monitor loop.
     */
    private long commandHeartbeat = 0;
    CommandDispatcher commandDispatcher;

    /**
     * When false, every UI method returns without touching widgets, keypad() ignores all keys, and
     * logUpdate keeps no in-memory log but still writes the security log.
     */
    private boolean guiSupport = true;
    /**
     * 1 selects the Italian text table in langugeInit; any other value selects English.
     */
    private int language = 0;

    /**
     * Gates only the log entries for zone alarm (open) changes; tamper and bypass changes are
     * logged whatever this is set to.
     */
    private boolean zoneActivityLog = false;

    /**
     * Digits typed on the on-screen keypad, at most 6 (the digit branch enforces this); cleared
     * whenever the code panel closes.
     */
    private String keypadCode = "";
    /**
     * Zone picked for bypass; its zoneStatusDisabled entry decides whether the PIN step sends
     * enable (0) or disable (1).
     */
    private int zoneNumber = 0;
    /**
     * PIN used by queued commands that carry no ".code" suffix; set only by the "code" option
     * after it parses as an int, otherwise null.
     */
    private String userCodeDefault = null;

    /**
     * Sleep between poll cycles, taken only after a fully successful cycle; failed cycles retry at
     * once.
     */
    private int pollingTimeMillis = 1000;

    private String commPort = null;
    /**
     * Maximum number of entries kept in logList; 0 turns the in-memory log and its display off.
     */
    private int logSize = 50;

    /**
     * Time of the most recent logUpdate; the monitor loop clears the one-line log0 widget 10 s
     * after it.
     */
    private long logTime = 0;

    private boolean userLogs = false;

    /**
     * Localized text table filled by langugeInit; both languages set the same indexes (0-16,
     * 40-43, 50-59, 100-101) and every other slot stays null.
     */
    private String[] string = new String[200];

    /**
     * Areas selected for keypad partition commands; slots 1..12 are used and slot 0 is ignored.
     * The constructor preselects area 1.
     */
    private boolean[] areaFlags = new boolean[13];

    /**
     * Keypad state: 2 away, 3 stay, 4 stay no delay and 0 disarm are also the mode codes passed to
     * commandPartition; -1 waits for a zone number, -2 waits for the PIN of a zone bypass, and 1
     * is idle.
     */
    private int commandMode = 1;
    /**
     * Non-zero while a keypad panel is open and holds the time of its last activity; the monitor
     * loop closes the panels 15 s after it. The show* methods reset it to 0 when they close a
     * panel.
     */
    private long codeKeypadTime = 0;
    /**
     * When true, codeDisplay shows '*' for each typed digit; it is false while a zone number is
     * being typed, so that number is shown in clear.
     */
    private boolean keypadCodeHide = true;

    /**
     * Command queue for this server taken from Configuration.ioQueueTx; the CommandDispatcher
     * thread is its consumer.
     */
    private ArrayBlockingQueue<String> ioqtx;
    /**
     * Log entries with the newest first, capped at logSize; rebuilt from SystemState by logRestore
     * at startup.
     */
    private LinkedList<String> logList = new LinkedList<String>();

    /**
     * -1 before the first successful poll, 1 once online, and 0 only after the monitor loop ends
     * while online.
     */
    private int systemConnectionStatus = -1;
    /**
     * The system* flags use -1 for unknown, so the first reading stores 0 or 1 without a log entry
     * and only later transitions are logged.
     */
    private int systemFault = -1;
    private int systemLowBattery = -1;
    private int systemBatteryFault = -1;
    private int systemNoPower = -1;
    private int systemTamper = -1;
    private int systemRadioFault = -1;
    private int systemRadioLowBattery = -1;
    private int systemDuress = -1;
    private int systemMaintenance = -1;
    /**
     * Recomputed on every poll as true when any partition alarm-memory bit is set; it gives the
     * alarm text top priority after offline in systemStatusDisplay.
     */
    private boolean systemAlarm = false;
    /**
     * Last text written to the trouble widget; systemStatusDisplay calls uiSet only when the
     * computed text differs from this.
     */
    private String systemStatusDisplayMemory = "";
    
    /**
     * Zone arrays are indexed by zone number (slot 0 unused); decoding fills zones 1..344.
     * zoneUsed becomes true the first time any state of a zone changes, and only used zones are
     * listed by zoneStatusDisplay.
     */
    private boolean[] zoneUsed = new boolean[512];
    private boolean[] zoneStatusAlarm = new boolean[512];
    private boolean[] zoneStatusTamper = new boolean[512];
    private boolean[] zoneStatusDisabled = new boolean[512];

    /**
     * Partition arrays are indexed by partition number; decoding fills 1..32 and slot 0 stays
     * unused.
     */
    private boolean[] partitionUsed = new boolean[64];
    private boolean[] partitionStatusArmed = new boolean[64];
    /**
     * monitor fills this with true before the first poll, so a partition that first reads as
     * disarmed causes no change, no log and no SystemState write.
     */
    private boolean[] partitionStatusDisarmed = new boolean[64];
    private boolean[] partitionStatusArmedStay = new boolean[64];
    private boolean[] partitionStatusArmedAway = new boolean[64];
    private boolean[] partitionStatusArmedStayNoDelay = new boolean[64];
    private boolean[] partitionAlarmMemory = new boolean[64];

    /**
     * Makes IOStartupEvent and the IOSTART events fire only once per instance, on the first online
     * cycle.
     */
    private boolean startupCompleted = false;

    /**
     * Area 1 starts selected, so keypad partition commands go to partition 1 until the user
     * toggles other areas.
     */
    public BentelDriver() {
        areaFlags[1] = true;
    }

    /**
     * Consumes ioqtx on its own thread. The quit flag set by monitor is checked only after each
     * queue wait returns, so stopping can take up to 30 s.
     */
    private class CommandDispatcher extends Thread {
        public boolean quit = false;

        public void run() {
            try {
                raldabex.messageLog("commandDispatcher - started [" + serverName + "]");
                // Set before the loop so the monitor's timeout check does not compare against the
                // initial 0 and stop the server at once.
                commandHeartbeat = System.currentTimeMillis();
                while (!quit) {
                    // poll returns null after the 30 s timeout, and commandExecutor returns true
                    // in every path, so the heartbeat is refreshed at least every 30 s while this
                    // thread runs.
                    if (commandExecutor(ioqtx.poll(COMMAND_DISPATCHER_HEARTBEAT, TimeUnit.MILLISECONDS))) {
                        commandHeartbeat = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                // Any exception escaping the loop, such as an interrupted wait, ends the thread;
                // the heartbeat then goes stale and monitor stops within about 60 s.
                raldabex.errorLog("ioMonitor - commandDispatcher exception [" + serverName + "] : " + e.getLocalizedMessage());
            }
            raldabex.errorLog("commandDispatcher - quit [" + serverName + "]");
        }

        /**
         * Parses "name = command[.code]" after lowercasing both sides. For example "partition.3 =
         * away.1234" calls commandPartition(3, 2, "1234"), and "out.5=on" calls commandOutput(5,
         * 1, userCodeDefault). Parse errors, unknown names and unknown commands are dropped
         * silently, and a null command (queue timeout) is a no-op.
         */
        private boolean commandExecutor(String cmd) throws InterruptedException {

            // check null command
            if (cmd == null) {
                return (true);
            }

            try {
                int equalidx = cmd.indexOf('=');
                // A line without '=' or starting with '=' is ignored.
                if (equalidx > 0) {
                    String name = cmd.substring(0, equalidx).trim().toLowerCase();
                    String value = cmd.substring(equalidx + 1).trim().toLowerCase();

                    // PIN
                    String command;
                    String code;
                    // Splits at the first '.' only, so the PIN may hold further dots; with no dot
                    // the configured default PIN is used.
                    int i = value.indexOf('.');
                    if (i > 0) {
                        command = value.substring(0, i);
                        code = value.substring(i + 1);
                    } else {
                        command = value;
                        code = userCodeDefault;
                    }

                    // partition commands
                    if (name.startsWith("partition.")) {
                        // Parses the number after "partition."; a non-numeric number throws
                        // NumberFormatException, which the catch below swallows, so the command is
                        // dropped.
                        int partition = Integer.parseInt(name.substring(10));
                        if ("away".equals(command)) {
                            // Mode codes 2/3/4/0 match the keypad's commandMode values for away,
                            // stay, stay no delay and disarm.
                            driver.commandPartition(partition, 2, code);
                        } else if ("stay".equals(command)) {
                            driver.commandPartition(partition, 3, code);
                        } else if ("staynodelay".equals(command)) {
                            driver.commandPartition(partition, 4, code);
                        } else if ("disarm".equals(command)) {
                            driver.commandPartition(partition, 0, code);
                        }
                    }

                    // enable/disable zone
                    else if (name.startsWith("zone.")) {
                        int zone = Integer.parseInt(name.substring(5));
                        if ("enable".equals(command)) {
                            // 0 re-enables the zone and 1 disables (bypasses) it, the same
                            // convention keypad() uses.
                            driver.commandZone(zone, 0, code);
                        } else if ("disable".equals(command)) {
                            driver.commandZone(zone, 1, code);
                        }
                    }

                    // output commands
                    else if (name.startsWith("out.")) {
                        int out = Integer.parseInt(name.substring(4));
                        // "0"/"off" switch the output to 0 and "1"/"on" to 1; any other word does
                        // nothing.
                        if ("0".equals(command) || "off".equals(command)) {
                            driver.commandOutput(out, 0, code);
                        } else if ("1".equals(command) || "on".equals(command)) {
                            driver.commandOutput(out, 1, code);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return (true);
        }
    }

    // convert bentel.ini to IOServer
    static void migrateToIOServer() {

        Properties p = new Properties();
        Vector<String> names = new Vector<String>();
        Hashtable<String, String> comms = new Hashtable<String, String>();
        Hashtable<String, Integer> polltimes = new Hashtable<String, Integer>();

        try {

            // load bentel.ini if exists
            File bentelfile = new File("bentel.ini");
            // Without a readable driver ini nothing is converted and neither file is touched.
            if (bentelfile.canRead()) {

                // control property keys
                p.load(new FileInputStream(bentelfile));
                Enumeration<?> e = p.propertyNames();
                while (e.hasMoreElements()) {
                    String key = e.nextElement().toString();

                    // comm
                    if (key.endsWith(".comm")) {
                        // The id is the text before the first dot, so "alarm1.comm=COM3" gives
                        // "alarm1"; a key such as ".comm" gives an empty id and is skipped.
                        String name = key.substring(0, key.indexOf('.'));
                        if (name.length() > 0) {
                            // Keys such as "a.comm" and "a.x.comm" yield the same id; only the
                            // first one enumerated is kept and the other is logged.
                            if (names.contains(name) == false) {
                                names.add(name);
                                comms.put(name, p.getProperty(key));
                            } else {
                                user.errorLog("BENTEL KYO320 DRIVER - Duplicate ID found and skipped converting bentel.ini to I/O Server: " + name);
                            }
                        }
                    }

                    // polltime
                    else if (key.endsWith(".polltime")) {
                        String name = key.substring(0, key.indexOf('.'));
                        if (name.length() > 0) {
                            try {
                                // A non-numeric polltime is dropped silently, and that server is
                                // then written without a polltime option.
                                polltimes.put(name, Integer.parseInt(p.getProperty(key)));
                            } catch (Exception ex) {
                            }
                        }
                    }
                }

                // any new IOServers defined
                if (names.size() > 0) {

                    // language option
                    String language = p.getProperty("language", null);
                    if (language != null) {
                        // Any value other than "it" (case-insensitive) becomes "en".
                        language = language.equalsIgnoreCase("it") ? "it" : "en";
                    }

                    // open raldabex.ini
                    File hsycofile = new File("raldabex.ini");
                    // The main ini must exist; if it cannot be opened, the exception aborts the
                    // whole conversion with an error log.
                    BufferedReader hsycor = new BufferedReader(new InputStreamReader(new FileInputStream(hsycofile), "UTF-8"));

                    // base conf
                    Vector<String> raldabex = new Vector<String>();
                    String line;
                    int eqi;
                    int ioserversindex = -1;
                    String ioserverslist = null;

                    // reading raldabex.ini
                    while ((line = hsycor.readLine()) != null) {
                        raldabex.add(line);

                        // i/o servers parameter
                        if ((eqi = line.indexOf('=')) > 0) {
                            // The key is matched case-insensitively; if several ioServers lines
                            // exist, the last one wins.
                            if (line.substring(0, eqi).trim().equalsIgnoreCase("ioservers")) {
                                ioserversindex = raldabex.size() - 1;
                                ioserverslist = line.substring(eqi + 1).trim();
                            }
                        }
                    }
                    hsycor.close();

                    // if no i/o servers parameter i create it
                    if (ioserversindex == -1) {
                        // No ioServers line exists, so a blank line and a new list of all ids are
                        // appended at the end of the file.
                        raldabex.add("");
                        StringBuffer sb = new StringBuffer("ioServers = " + names.elementAt(0));
                        for (int i = 1; i < names.size(); i++) {
                            sb.append(", ");
                            sb.append(names.elementAt(i));
                        }
                        raldabex.add(sb.toString());
                        ioserversindex = raldabex.size() - 1;
                    } else {

                        // here if found evaluate IDs
                        String[] ids = ioserverslist.split("[ ,;]+");
                        for (int i = 0; i < ids.length; i++) {
                            if (names.contains(ids[i])) {
                                names.remove(ids[i]);
                                user.errorLog("BENTEL KYO320 DRIVER - Existing I/O Server ID found and skipped converting bentel.ini to I/O Server: " + ids[i]);
                            }
                        }
                        if (names.size() > 0) {
                            StringBuffer sb = new StringBuffer(raldabex.elementAt(ioserversindex));
                            for (int i = 0; i < names.size(); i++) {
                                sb.append(", ");
                                sb.append(names.elementAt(i));
                            }
                            raldabex.set(ioserversindex, sb.toString());
                        }
                    }

                    // if needed i add IDs, comms and polltimes
                    if (names.size() > 0) {
                        // Adds a blank line after the list, then inserts each id's group at the
                        // same index, walking ids backwards and, within a group, Options then Comm
                        // then Type. Each insert pushes the earlier ones down, so the final order
                        // is the ids in their original order, each as Type, Comm, Options.
                        raldabex.add(ioserversindex + 1, "");
                        for (int i = names.size() - 1; i >= 0; i--) {
                            String name = names.elementAt(i);
                            StringBuffer sb = new StringBuffer();
                            if (language != null) {
                                sb.append("language=" + language);
                            }
                            if (polltimes.containsKey(name)) {
                                sb.append(sb.length() > 0 ? ", polltime=" : "polltime=");
                                sb.append(polltimes.get(name));
                            }
                            if (sb.length() > 0) {
                                // The options line is written only when a language or a valid
                                // polltime exists for that id.
                                raldabex.add(ioserversindex + 2, "ioServersOptions." + name + " = " + sb.toString());
                            }
                            raldabex.add(ioserversindex + 2, "ioServersComm." + name + " = " + comms.get(name));
                            raldabex.add(ioserversindex + 2, "ioServersType." + name + " = BENTEL");
                        }

                        // create new raldabex.ini if modified
                        File tempFile = new File((util.isWindows ? "_" : ".~") + hsycofile.getName());
                        BufferedWriter hsycow = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
                        // A newline is written before every line except the first, so no trailing
                        // newline is added.
                        hsycow.write(raldabex.elementAt(0));
                        for (int i = 1; i < raldabex.size(); i++) {
                            hsycow.newLine();
                            hsycow.write(raldabex.elementAt(i));
                        }
                        hsycow.close();
                        // On Windows the target is deleted first, because renaming onto an
                        // existing file does not succeed there.
                        if (util.isWindows) {
                            hsycofile.delete();
                        }
                        tempFile.renameTo(hsycofile);
                        // setWritable(true, false) grants write permission to all users, not only
                        // the owner.
                        hsycofile.setWritable(true, false);
                        user.messageLog("BENTEL KYO320 DRIVER - Conversion from bentel.ini to I/O Server completed");

                        // read old bentel.ini for clean
                        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(bentelfile), "UTF-8"));
                        Vector<String> newbentelini = new Vector<String>();
                        while ((line = in.readLine()) != null) {
                            // Only lines that split into exactly two fields on '=' are checked,
                            // and only "language", "*.polltime" and "*.comm" keys are removed;
                            // zone and area name lines stay in the file.
                            String[] fields = line.split("=");
                            if (fields.length == 2) {
                                String key = fields[0].trim();
                                if (key.equals("language") || key.endsWith(".polltime") || key.endsWith(".comm")) {
                                    continue;
                                }
                            }
                            newbentelini.add(line);
                        }
                        in.close();

                        // create new bentel.ini
                        tempFile = new File((util.isWindows ? "_" : ".~") + bentelfile.getName());
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
                        for (int i = 0; i < newbentelini.size(); i++) {
                            out.write(newbentelini.get(i));
                            out.newLine();
                        }
                        out.close();
                        if (util.isWindows) {
                            bentelfile.delete();
                        }
                        tempFile.renameTo(bentelfile);
                        bentelfile.setWritable(true, false);
                        user.messageLog("BENTEL KYO320 DRIVER - bentel.ini updated");
                    }
                }
            } // end if bentel.ini found
        } catch (Exception e) {
            user.errorLog("BENTEL KYO320 DRIVER - Unrecoverable error converting bentel.ini to I/O Server: " + e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread until me.quit is set. It reads options, builds the UI, restores
     * the log, registers the instance, creates the driver, starts the dispatcher and connects,
     * then repeats poll cycles. Five consecutive failed cycles (counter above 4) or a stale
     * dispatcher heartbeat end the loop. Afterwards it disconnects, waits 10 s, stops the
     * dispatcher and publishes the offline state if the panel had been online.
     */
    void monitor(int ioIndex, ioMonitor me) {

        // communication errors counter
        int abortCounter = 0;
        long logCleanTime = 0;

        // initialize variables
        SystemState.ioServersInitializedSet(ioIndex, false);
        this.serverName = Configuration.ioServersName.elementAt(ioIndex);
        this.ioIndex = ioIndex;
        this.ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
        this.commPort = Configuration.ioServersComm.elementAt(ioIndex);
        // The global language setting gives the default (1 Italian, otherwise English); a
        // "language" option below overrides it.
        this.language = (Configuration.language == 1 ? 1 : 0);
        // Options are comma-separated "key=value" pairs, and a bare key means "true". Example:
        // "language=it, polltime=500, gui" sets language 1, pollingTimeMillis 500 and guiSupport
        // true. Unknown keys are ignored; bad values are logged and the default kept.
        String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");

        for (int i = 0; i < options.length; i++) {
            String[] parts = options[i].split("=");
            if (parts.length >= 1) {
                String param = parts[0].trim().toLowerCase();
                String value = (parts.length == 1) ? "true" : parts[1].trim().toLowerCase();
                try {
                    int l;
                    if (param.equalsIgnoreCase("language")) {
                        if ("it".equalsIgnoreCase(value)) {
                            this.language = 1;
                        } else if ("en".equalsIgnoreCase(value)) {
                            this.language = 0;
                        } else {
                            throw new Exception();
                        }
                    } else if (param.equalsIgnoreCase("zoneactivitylog")) {
                        this.zoneActivityLog = Boolean.parseBoolean(value);
                    } else if (param.equalsIgnoreCase("polltime")) {
                        this.pollingTimeMillis = Integer.parseInt(value);
                    } else if (param.equalsIgnoreCase("code")) {
                        // The parse only checks that the PIN is numeric and within int range; the
                        // string itself is stored, so leading zeros are kept.
                        Integer.parseInt(value);
                        this.userCodeDefault = value;
                    } else if (param.equalsIgnoreCase("logsize")) {
                        l = Integer.parseInt(value);
                        if (l < 0) {
                            throw new Exception();
                        }
                        this.logSize = l;
                    } else if (param.equalsIgnoreCase("gui")) {
                        if (value.equalsIgnoreCase("true")) {
                            this.guiSupport = true;
                        } else if (value.equalsIgnoreCase("false")) {
                            this.guiSupport = false;
                        } else {
                            throw new Exception();
                        }
                    } else if (param.equalsIgnoreCase("userlogs")) {
                        if (value.equalsIgnoreCase("true")) {
                            this.userLogs = true;
                        } else if (value.equalsIgnoreCase("false")) {
                            this.userLogs = false;
                        } else {
                            throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
                }
            }
        }

        // load zone and area names from bentel.ini
        try {
            // Any failure, such as a missing file, is ignored and leaves zone and area names
            // empty.
            bentelini.load(new FileInputStream(new File("bentel.ini")));
        } catch (Exception e) {
        }

        // initialize UI
        langugeInit();
        displayInit();
        systemStatusDisplay();
        // Done before areaStatusDisplay, so the first mode line shows every area as disarmed
        // before any poll.
        Arrays.fill(partitionStatusDisarmed, true);
        areaKeysUpdate();
        areaStatusDisplay();
        zoneStatusDisplay();
        // The close calls also leave codeKeypadTime at 0, so the keypad timeout in the loop stays
        // inactive until a panel opens.
        showMainKeypad(true);
        showCodeKeypad(false, null);
        showCodeKeypad(false);
        showZoneKeypad(false);

        // restore log
        logRestore();

        // register to PluginsWrapper
        PluginsWrapper.register(serverName, 50, this);

        // create the driver
        this.driver = new Kyo320(commPort);

        // run command dispatcher
        commandDispatcher = new CommandDispatcher();
        commandDispatcher.start();

        // initialize
        raldabex.messageLog("ioMonitor - started [" + serverName + "]");
        try {
            // If connect throws, the loop never runs and control jumps to the final catch;
            // systemConnectionStatus stays -1, so no offline entry is written.
            driver.connect();

            // monitoring and Bentel online test
            while (me.quit == false) {
                me.heartbeat = System.currentTimeMillis();
                try {

                    // read security central status
                    processWarning(driver.readWarning());
                    processZoneStatus1(driver.readZoneStatus1());
                    processZoneStatus2(driver.readZoneStatus2());
                    processPartitionStatus(driver.readPartitionStatus());
                    processPartitionAlarmMemory(driver.readPartitionAlarmMemory());

                    // communication online
                    if (systemConnectionStatus != 1) {
                        systemConnectionStatus = 1;
                        commOnlineCondition();
                    }

                    // clear last log line display after 10 seconds
                    if (guiSupport && logCleanTime != logTime && me.heartbeat > logTime + 10 * 1000) {
                        logCleanTime = logTime;
                        user.uiSet(serverName + "log0", "value", "");
                    }

                    // close keypad after 15 seconds without operation
                    if (codeKeypadTime != 0 && me.heartbeat > codeKeypadTime + 15 * 1000) {
                        commandMode = 1;
                        keypadCode = "";
                        showCodeKeypad(false, null);
                        showCodeKeypad(false);
                        showZoneKeypad(false);
                        showMainKeypad(true);
                    }

                    // system status display
                    systemStatusDisplay();

                    // reset error counter and wait polling time
                    abortCounter = 0;
                    Thread.sleep(pollingTimeMillis);
                } catch (Exception e) {
                    if (++abortCounter > 4) {
                        me.quit = true;
                    }
                }

                // command dispatcher error
                if (commandHeartbeat < System.currentTimeMillis() - (COMMAND_DISPATCHER_HEARTBEAT * 2)) {
                    raldabex.errorLog("ioMonitor - commandDispatcher error [" + serverName + "] : timeout");
                    me.quit = true;
                }
            }

            // disconnect
            driver.disconnect();
            // The offline state and dispatcher stop below happen only after this 10 s pause.
            Thread.sleep(10000);
        } catch (Exception e) {
            raldabex.errorLog("ioMonitor - main loop exception [" + serverName + "] : " + e.getLocalizedMessage());
        }

        // closing
        commandDispatcher.quit = true;
        SystemState.ioServersInitializedSet(ioIndex, false);
        raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

        // write communication offline state
        if (systemConnectionStatus == 1) {
            systemConnectionStatus = 0;
            commOfflineCondition();
            systemStatusDisplay();
        }

    }

    /**
     * Publishes the connection loss: SystemState "connection" becomes "offline", the
     * online/offline labels swap, the trouble widget shows the OFFLINE text and a log entry is
     * added.
     */
    private void commOfflineCondition() {

        // communication lost
        SystemState.ioWrite(serverName + ".connection", "offline");

        // update ui
        if (guiSupport) {
            user.uiSet(serverName + ".connection.label.online", "visible", "false");
            user.uiSet(serverName + ".connection.label.offline", "visible", "true");
            user.uiSet(serverName + "trouble", "value", string[16]);
        }

        // update log
        logUpdate(string[16]);
    }

    /**
     * On the first call only, it runs the user IOStartupEvent hook (its exceptions are logged and
     * do not stop startup). It then fires "IOSTART" for index 0 or "IOSTART<n>" otherwise, plus
     * "IOSTART<server>", and marks the server initialized. On every call it publishes "online",
     * swaps the labels and logs ONLINE.
     */
    private void commOnlineCondition() {

        // launch IOStartupEvent() user function the first time
        if (startupCompleted == false) {
            startupCompleted = true;
            try {
                userCode.IOStartupEvent(ioIndex);
            } catch (Exception e) {
                raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
            }
            if (ioIndex > 0) {
                events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
            } else {
                events.eventsExec("IOSTART", 0, 0, null);
            }
            events.eventsExec("IOSTART" + serverName, 0, 0, null);
            SystemState.ioServersInitializedSet(ioIndex, true);
        }

        // communication restored or established
        SystemState.ioWrite(serverName + ".connection", "online");
        raldabex.messageLog("BENTEL DRIVER - CONNECTED: " + serverName);

        // update ui
        if (guiSupport) {
            user.uiSet(serverName + ".connection.label.offline", "visible", "false");
            user.uiSet(serverName + ".connection.label.online", "visible", "true");
            // Shows the FAULT text if a battery, panel or radio fault flag is currently 1, and
            // clears the trouble text otherwise.
            user.uiSet(serverName + "trouble", "value", (systemBatteryFault == 1 || systemFault == 1 || systemRadioFault == 1 ? string[2] : ""));
        }

        // update log
        logUpdate(string[59]);
    }

    /**
     * Derives nine conditions from the masked bits of the first five bytes and writes each to
     * SystemState only when it changes. The first reading (stored value -1) is not logged.
     * Example: byte 0 = 0x01 gives batteryfault 1 (0x01 & 0xC9), lowbattery 0 (mask 0x12) and
     * nopower 0 (mask 0x24). data must hold at least five bytes.
     */
    private void processWarning(byte[] data) throws Exception {
        if (data != null) {
            int bit;

            // battery fault
            bit = (data[0] & 0xC9) != 0 ? 1 : 0;
            if (bit != systemBatteryFault) {

                // generate log
                if (systemBatteryFault != -1) {
                    logUpdate(string[51] + " - " + (bit == 0 ? string[1] : string[2]));
                }

                // write system state
                systemBatteryFault = bit;
                SystemState.ioWrite(serverName + ".system.batteryfault", Integer.toString(bit));
            }

            // low battery
            bit = (data[0] & 0x12) != 0 ? 1 : 0;
            if (bit != systemLowBattery) {

                // generate log
                if (systemLowBattery != -1) {
                    logUpdate(string[51] + " - " + (bit == 0 ? string[1] : string[3]));
                }

                // write system state
                systemLowBattery = bit;
                SystemState.ioWrite(serverName + ".system.lowbattery", Integer.toString(bit));
            }

            // no power
            bit = (data[0] & 0x24) != 0 ? 1 : 0;
            if (bit != systemNoPower) {

                // log generation
                if (systemNoPower != -1) {
                    logUpdate(string[52] + " - " + (bit == 0 ? string[1] : string[2]));
                }

                // write system state
                systemNoPower = bit;
                SystemState.ioWrite(serverName + ".system.nopower", Integer.toString(bit));
            }

            // fault
            bit = (data[1] != 0 || (data[2] & 0x7F) != 0 || (data[3] & 0x31) != 0 || (data[4] & 0x01) != 0 ? 1 : 0);
            if (bit != systemFault) {

                // log generation
                if (systemFault != -1) {
                    logUpdate(string[50] + " - " + (bit == 0 ? string[1] : string[2]));
                }

                // write system state
                systemFault = bit;
                SystemState.ioWrite(serverName + ".system.fault", Integer.toString(bit));
            }

            // low battery radio zones
            bit = (data[2] & 0x80) != 0 ? 1 : 0;
            if (bit != systemRadioLowBattery) {

                // log generation
                if (systemRadioLowBattery != -1) {
                    logUpdate(string[53] + " - " + (bit == 0 ? string[1] : string[3]));
                }

                // write system state
                systemRadioLowBattery = bit;
                SystemState.ioWrite(serverName + ".system.radiolowbattery", Integer.toString(bit));
            }

            // maintenance
            bit = (data[3] & 0x02) != 0 ? 1 : 0;
            if (bit != systemMaintenance) {

                // log generation
                if (systemMaintenance != -1) {
                    // Maintenance, duress and tamper log the ONGOING/ENDED texts instead of
                    // FAULT/OK.
                    logUpdate(string[54] + " - " + (bit == 0 ? string[5] : string[4]));
                }

                // write system state
                systemMaintenance = bit;
                SystemState.ioWrite(serverName + ".system.maintenance", Integer.toString(bit));
            }

            // duress
            bit = (data[3] & 0x80) != 0 ? 1 : 0;
            if (bit != systemDuress) {

                // log generation
                if (systemDuress != -1) {
                    logUpdate(string[55] + " - " + (bit == 0 ? string[6] : string[4]));
                }

                // write system state
                systemDuress = bit;
                SystemState.ioWrite(serverName + ".system.duress", Integer.toString(bit));
            }

            // tamper
            bit = (data[4] & 0x02) != 0 ? 1 : 0;
            if (bit != systemTamper) {

                // log generation
                if (systemTamper != -1) {
                    logUpdate(string[56] + " - " + (bit == 0 ? string[6] : string[4]));
                }

                // write system state
                systemTamper = bit;
                SystemState.ioWrite(serverName + ".system.tamper", Integer.toString(bit));
            }

            // radio fault
            bit = (data[4] & 0x20) != 0 ? 1 : 0;
            if (bit != systemRadioFault) {

                // log generation
                if (systemRadioFault != -1) {
                    logUpdate(string[53] + " - " + (bit == 0 ? string[1] : string[2]));
                }

                // write system state
                systemRadioFault = bit;
                SystemState.ioWrite(serverName + ".system.radiofault", Integer.toString(bit));
            }
        } else {
            // A null read signals a failed poll; throwing lets monitor count it toward the
            // five-failure limit.
            throw new NullPointerException();
        }
    }

    /**
     * Bytes 0-42 carry alarm bits and bytes 43-85 tamper bits, eight zones per byte with the
     * lowest bit first, so zone = i*8 + j + 1 covers zones 1..344. Example: byte 2 with bit 0x04
     * set gives zone 2*8 + 2 + 1 = 19. The arrays start false, so the first poll reports only
     * zones whose bits are set. data must hold at least 86 bytes.
     */
    private void processZoneStatus1(byte data[]) throws Exception {
        boolean changed = false;
        int pows[] = { 1, 2, 4, 8, 16, 32, 64, 128 };
        if (data != null) {
            for (int i = 0; i < 43; i++) {
                for (int j = 0; j < 8; j++) {
                    int zone = (i * 8) + j + 1;
                    boolean zonechanged = false;

                    // alarms
                    boolean alarmbit = (data[i] & pows[j]) != 0;
                    // zoneUsed is set only on a change, so zones that never change are not listed
                    // in the zone display.
                    if (alarmbit != zoneStatusAlarm[zone]) {
                        zoneStatusAlarm[zone] = alarmbit;
                        zoneUsed[zone] = true;
                        if (zoneActivityLog) {
                            // Open/close entries are logged only with the zoneactivitylog option;
                            // a zone named in the ini is shown as "name [n]", otherwise as "ZONE
                            // n".
                            String zoneName = bentelini.getProperty(serverName + "." + "zone" + "." + zone);
                            if (zoneName == null) {
                                logUpdate(string[57] + " " + zone + " - " + (alarmbit ? string[15] : string[1]));
                            } else {
                                logUpdate(zoneName + " [" + zone + "] - " + (alarmbit ? string[15] : string[1]));
                            }
                        }
                        changed = true;
                        zonechanged = true;
                        SystemState.ioWrite(serverName + ".zone." + zone + ".alarm", (alarmbit ? "1" : "0"));
                    }

                    // tamper
                    boolean tamperbit = (data[i + 43] & pows[j]) != 0;
                    if (tamperbit != zoneStatusTamper[zone]) {
                        zoneStatusTamper[zone] = tamperbit;
                        zoneUsed[zone] = true;
                        String zoneName = bentelini.getProperty(serverName + "." + "zone" + "." + zone);
                        if (zoneName == null) {
                            logUpdate(string[57] + " " + zone + " - " + (tamperbit ? string[8] : string[1]));
                        } else {
                            logUpdate(zoneName + " [" + zone + "] - " + (tamperbit ? string[8] : string[1]));
                        }
                        changed = true;
                        zonechanged = true;
                        SystemState.ioWrite(serverName + ".zone." + zone + ".tamper", (tamperbit ? "1" : "0"));
                    }

                    // update gui
                    if (guiSupport && zonechanged) {
                        // Labels are updated only for zones named in the ini; both labels are set
                        // from the current bits even when only one of them changed.
                        if (bentelini.containsKey(serverName + "." + "zone" + "." + zone)) {
                            user.uiSet(serverName + ".zone." + zone + ".label.alarm", "visible", Boolean.toString(alarmbit));
                            user.uiSet(serverName + ".zone." + zone + ".label.tamper", "visible", Boolean.toString(tamperbit));
                        }
                    }
                }
            }
            if (changed) {
                zoneStatusDisplay();
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Reads the disabled (bypass) bits from bytes 86-128 with the same mapping shifted by 86: zone
     * = (i - 86)*8 + j + 1, so byte 87 bit 0x01 is zone 9. Bytes before 86 of this array are not
     * read here. data must hold at least 129 bytes.
     */
    private void processZoneStatus2(byte data[]) throws Exception {
        boolean changed = false;
        int pows[] = { 1, 2, 4, 8, 16, 32, 64, 128 };
        if (data != null) {
            for (int i = 86; i < 129; i++) {
                for (int j = 0; j < 8; j++) {
                    int zone = ((i - 86) * 8) + j + 1;

                    // disabled
                    boolean bit = (data[i] & pows[j]) != 0;
                    if (bit != zoneStatusDisabled[zone]) {
                        zoneStatusDisabled[zone] = bit;
                        zoneUsed[zone] = true;
                        String zoneName = bentelini.getProperty(serverName + "." + "zone" + "." + zone);
                        if (zoneName == null) {
                            logUpdate(string[57] + " " + zone + " - " + (bit ? string[9] : string[1]));
                        } else {
                            logUpdate(zoneName + " [" + zone + "] - " + (bit ? string[9] : string[1]));
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".zone." + zone + ".disabled", (bit ? "1" : "0"));
                        if (guiSupport) {
                            if (bentelini.containsKey(serverName + "." + "zone" + "." + zone)) {
                                user.uiSet(serverName + ".zone." + zone + ".label.disabled", "visible", Boolean.toString(bit));
                            }
                        }
                    }
                }
            }
            if (changed) {
                zoneStatusDisplay();
            }
        } else {
            throw new NullPointerException();
        }

    }

    /**
     * Reads five 4-byte groups, one bit per partition 1..32 with partition = i*8 + j + 1: bytes
     * 0-3 armed, 4-7 disarmed, 8-11 stay, 12-15 away, 16-19 stay no delay. Example: byte 13 with
     * bit 0x02 set means partition 1*8 + 1 + 1 = 10 is away. Only transitions to set are logged,
     * while clearing still writes SystemState.
     */
    private void processPartitionStatus(byte data[]) throws Exception {
        boolean changed = false;
        int pows[] = { 1, 2, 4, 8, 16, 32, 64, 128 };
        if (data != null) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 8; j++) {
                    int partition = (i * 8) + j + 1;

                    // armed
                    boolean bit = (data[i] & pows[j]) != 0;
                    if (bit != partitionStatusArmed[partition]) {
                        partitionStatusArmed[partition] = bit;
                        partitionUsed[partition] = true;
                        String partitionName = bentelini.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(string[58] + " " + partition + " - " + string[10]);
                            } else {
                                logUpdate(partitionName + " - " + string[10]);
                            }
                        }
                        changed = true;

                        SystemState.ioWrite(serverName + ".partition." + partition + ".armed", (bit ? "1" : "0"));
                    }

                    // disarmed
                    bit = (data[i + 4] & pows[j]) != 0;
                    if (bit != partitionStatusDisarmed[partition]) {
                        // This branch does not mark the partition as used, but it does queue the
                        // SECURITY event for the server.
                        partitionStatusDisarmed[partition] = bit;
                        String partitionName = bentelini.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(string[58] + " " + partition + " - " + string[11]);
                            } else {
                                logUpdate(partitionName + " - " + string[11]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".disarmed", (bit ? "1" : "0"));
                        eventsCall();
                    }

                    // armed stay
                    bit = (data[i + 8] & pows[j]) != 0;
                    if (bit != partitionStatusArmedStay[partition]) {
                        partitionStatusArmedStay[partition] = bit;
                        partitionUsed[partition] = true;
                        String partitionName = bentelini.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(string[58] + " " + partition + " - " + string[13]);
                            } else {
                                logUpdate(partitionName + " - " + string[13]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".stay", (bit ? "1" : "0"));
                    }

                    // armed away
                    bit = (data[i + 12] & pows[j]) != 0;
                    if (bit != partitionStatusArmedAway[partition]) {
                        partitionStatusArmedAway[partition] = bit;
                        partitionUsed[partition] = true;
                        String partitionName = bentelini.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(string[58] + " " + partition + " - " + string[12]);
                            } else {
                                logUpdate(partitionName + " - " + string[12]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".away", (bit ? "1" : "0"));
                    }

                    // armed stay no delay
                    bit = (data[i + 16] & pows[j]) != 0;
                    if (bit != partitionStatusArmedStayNoDelay[partition]) {
                        partitionStatusArmedStayNoDelay[partition] = bit;
                        partitionUsed[partition] = true;
                        String partitionName = bentelini.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(string[58] + " " + partition + " - " + string[14]);
                            } else {
                                logUpdate(partitionName + " - " + string[14]);
                            }
                        }
                        changed = true;
                        SystemState.ioWrite(serverName + ".partition." + partition + ".staynodelay", (bit ? "1" : "0"));
                    }
                }
            }
            // The area display is rebuilt only when at least one bit changed in this poll.
            if (changed) {
                areaStatusDisplay();
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Bytes 0-3 hold one alarm-memory bit per partition 1..32. systemAlarm is recomputed from all
     * bits on every call, changed or not. A change writes SystemState, queues the SECURITY event
     * and updates the alarm label; unlike the other label updates, this one does not require a
     * name in the ini.
     */
    private void processPartitionAlarmMemory(byte data[]) throws Exception {
        boolean alarm = false;
        int pows[] = { 1, 2, 4, 8, 16, 32, 64, 128 };
        if (data != null) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 8; j++) {
                    int partition = (i * 8) + j + 1;
                    boolean bit = (data[i] & pows[j]) != 0;
                    if (bit) {
                        alarm = true;
                    }
                    if (bit != partitionAlarmMemory[partition]) {
                        partitionAlarmMemory[partition] = bit;
                        partitionUsed[partition] = true;
                        String partitionName = bentelini.getProperty(serverName + "." + "area" + "." + partition);
                        if (bit) {
                            if (partitionName == null) {
                                logUpdate(string[58] + " " + partition + " - " + (bit ? string[7] : string[1]));
                            } else {
                                logUpdate(partitionName + " - " + (bit ? string[7] : string[1]));
                            }
                        }
                        SystemState.ioWrite(serverName + ".partition." + partition + ".alarm", (bit ? "1" : "0"));
                        eventsCall();
                        if (guiSupport) {
                            user.uiSet(serverName + ".partition." + partition + ".label.alarm", "visible", Boolean.toString(bit));
                        }
                    }
                }
            }
            systemAlarm = alarm;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Handles on-screen key ids, lowercased; nothing happens when guiSupport is false. A mode key
     * opens the PIN panel, "key0".."key9" build a code of up to six digits, "keyk" commits and
     * "keyc" erases or closes. "key.<pin>" and "zonekey.<n>" deliver a whole value from the text
     * fields. The zone bypass path goes number first, then PIN.
     */
    public void keypad(String session, String userId, String id) {
        int area;
        String key = id.toLowerCase();

        // command selection [arm][disarm]...
        if (guiSupport) {

            // arm away
            if (key.equals("arm")) {
                commandMode = 2;
                keypadCode = "";
                keypadCodeHide = true;
                showMainKeypad(false);
                showCodeKeypad(true, string[100]);
                showCodeKeypad(true);
            }

            // arm stay
            else if (key.equals("stay")) {
                commandMode = 3;
                keypadCode = "";
                keypadCodeHide = true;
                showMainKeypad(false);
                showCodeKeypad(true, string[100]);
                showCodeKeypad(true);
            }

            // arm stay no delay
            else if (key.equals("inst")) {
                commandMode = 4;
                keypadCode = "";
                keypadCodeHide = true;
                showMainKeypad(false);
                showCodeKeypad(true, string[100]);
                showCodeKeypad(true);
            }

            // disarm
            else if (key.equals("disarm")) {
                commandMode = 0;
                keypadCode = "";
                keypadCodeHide = true;
                showMainKeypad(false);
                showCodeKeypad(true, string[100]);
                showCodeKeypad(true);
            }

            // zone bypass
            else if (key.equals("zonebypass")) {
                commandMode = -1;
                keypadCode = "";
                keypadCodeHide = false;
                showMainKeypad(false);
                showCodeKeypad(true, string[101]);
                showZoneKeypad(true);
            }

            // area flag selection
            else if (key.startsWith("area")) {
                // Parsed from the original id, so "area3" selects slot 3; a non-numeric suffix
                // throws out of keypad().
                area = Integer.parseInt(id.substring(4));
                // Only areas 1..12 can be toggled; the button is highlighted while its area is
                // selected.
                if (area > 0 && area < areaFlags.length) {
                    areaFlags[area] = !areaFlags[area];
                    user.uiSet(serverName + "area" + area, "color", (areaFlags[area] ? "highlight" : ""));
                }
            }

            // PIN key
            else if (key.startsWith("key.")) {
                // This test must come before the generic "key" prefix below, otherwise "key.1234"
                // would be taken for a keypad button.
                String code = key.substring(4);

                // zone bypass
                if (commandMode == -2) {
                    if (code.length() > 0) {
                        // A bypassed zone is re-enabled (0) and any other zone is bypassed (1),
                        // using the PIN typed in the text field.
                        driver.commandZone(zoneNumber, (zoneStatusDisabled[zoneNumber] ? 0 : 1), code);
                        commandMode = 1;
                        keypadCode = "";
                        showCodeKeypad(false, null);
                        showCodeKeypad(false);
                        showZoneKeypad(false);
                        showMainKeypad(true);
                    } else {
                        commandMode = 1;
                        keypadCode = "";
                        showCodeKeypad(false, null);
                        showCodeKeypad(false);
                        showZoneKeypad(false);
                        showMainKeypad(true);
                    }
                }

                // partition command
                else {
                    if (code.length() > 0) {
                        Vector<Integer> av = new Vector<Integer>();
                        // Every selected area 1..12 is sent in one commandPartition call with the
                        // chosen mode and the typed PIN.
                        for (area = 1; area < areaFlags.length; area++) {
                            if (areaFlags[area])
                                av.add(area);
                        }
                        driver.commandPartition(av, commandMode, code);
                        commandMode = 1;
                    }
                    keypadCode = "";
                    showCodeKeypad(false, null);
                    showCodeKeypad(false);
                    showZoneKeypad(false);
                    showMainKeypad(true);
                }
            } else if (key.startsWith("zonekey.")) {
                String code = key.substring(8);
                // A zone number is accepted only while waiting for one (mode -1); the panel then
                // switches to PIN entry in mode -2. Any other case returns to the main keypad.
                if (commandMode == -1 && code.length() > 0) {
                    zoneNumber = Integer.parseInt(code);
                    commandMode = -2;
                    showCodeKeypad(false, null);
                    showCodeKeypad(true);
                    showZoneKeypad(false);
                } else {
                    commandMode = 1;
                    keypadCode = "";
                    showCodeKeypad(false, null);
                    showCodeKeypad(false);
                    showZoneKeypad(false);
                    showMainKeypad(true);
                }
            }

            // keypad commands
            else if (key.startsWith("key")) {
                // Any keypad button press restarts the 15 s panel timeout.
                codeKeypadTime = System.currentTimeMillis();

                // clear
                if (key.charAt(3) == 'c') {
                    // Erases the last digit; pressing it with no digits closes the panel and
                    // returns to idle.
                    if (keypadCode.length() > 0) {
                        keypadCode = keypadCode.substring(0, keypadCode.length() - 1);
                        codeDisplay();
                    }

                    // close code keypad panel
                    else {
                        commandMode = 1;
                        keypadCode = "";
                        keypadCodeHide = true;
                        showCodeKeypad(false, null);
                        showCodeKeypad(false);
                        showZoneKeypad(false);
                        showMainKeypad(true);
                    }
                }

                // commit
                else if (key.charAt(3) == 'k') {

                    // commit zone number
                    try {
                        // In mode -1 the typed digits are the zone number; only 1..343 is accepted
                        // before switching to the masked PIN prompt. Example: "25" selects zone 25
                        // and sets mode -2. An empty code throws in parseInt and is reset by the
                        // catch.
                        if (commandMode == -1) {
                            zoneNumber = Integer.parseInt(keypadCode);
                            if (zoneNumber > 0 && zoneNumber < 344) {
                                commandMode = -2;
                                keypadCode = "";
                                keypadCodeHide = true;
                                codeDisplay(string[100]);
                            } else {
                                commandMode = 1;
                                keypadCode = "";
                                showCodeKeypad(false, null);
                                showCodeKeypad(false);
                                showMainKeypad(true);
                            }
                        }

                        // commit partition command
                        else if (commandMode != -2) {
                            Vector<Integer> av = new Vector<Integer>();
                            for (area = 1; area < areaFlags.length; area++) {
                                if (areaFlags[area])
                                    av.add(area);
                            }
                            driver.commandPartition(av, commandMode, keypadCode);
                            commandMode = 1;
                            keypadCode = "";
                            showCodeKeypad(false, null);
                            showCodeKeypad(false);
                            showMainKeypad(true);
                        }

                        // commit zone bypass
                        else {
                            driver.commandZone(zoneNumber, (zoneStatusDisabled[zoneNumber] ? 0 : 1), keypadCode);
                            commandMode = 1;
                            keypadCode = "";
                            showCodeKeypad(false, null);
                            showCodeKeypad(false);
                            showMainKeypad(true);
                        }
                    } catch (Exception e) {
                        commandMode = 1;
                        keypadCode = "";
                        showCodeKeypad(false, null);
                        showCodeKeypad(false);
                        showMainKeypad(true);
                    }
                }

                // digits
                else if (key.length() == 4) {
                    int keynum = key.charAt(3) - '0';
                    if (keynum >= 0 && keynum <= 9 && keypadCode.length() < 6) {
                        keypadCode += Integer.toString(keynum);
                        codeDisplay();
                    }
                }
            }
        }
    }

    /**
     * With the GUI on and logSize above 0, it stamps the entry as "dd MMM HH:mm:ss" in upper case
     * and puts it at the front of logList. It then rebuilds the "<br>"-joined display, stores a
     * ';'-separated copy in a SystemState variable, shifts the log1..log20 widgets down, and sets
     * log1 and a shortened log0. The security log is written in every case.
     */
    private void logUpdate(String log) {
        StringBuffer persistentlog = new StringBuffer();
        if (this.guiSupport && this.logSize > 0) {
            long now = System.currentTimeMillis();
            DateFormat displayDateFormat = new SimpleDateFormat("dd MMM HH:mm:ss");
            String logEntry = displayDateFormat.format(now).toUpperCase() + " " + log.toUpperCase();

            // LIFO logList
            StringBuffer logsb = new StringBuffer();
            // Trims before adding, so the list never exceeds logSize: with logSize 50 and 50
            // entries, the oldest is removed and the list is back at 50.
            if (logList.size() >= logSize) {
                logList.removeLast();
            }
            logList.addFirst(logEntry);

            // log display and persistent values
            for (int i = 0; i < logList.size(); i++) {
                String line = logList.get(i);
                if (logsb.length() > 0) {
                    logsb.append("<br>");
                }
                logsb.append(line);
                // Doubling ';' inside entries lets logRestore tell text from separators: entries
                // "X" and "A;B" are stored as "X;A;;B".
                line = line.replace(";", ";;");
                if (line.length() > 0) {
                    if (persistentlog.length() > 0) {
                        persistentlog.append(';');
                    }
                    persistentlog.append(line);
                }
            }

            // update logs
            user.uiSet(serverName + "logs", "value", logsb.toString());
            if (userLogs) {
                logToUser(logsb.toString());
            }

            // write log
            SystemState.varSet("__raldabex__bentel." + serverName + ".log!", persistentlog.toString());

            // update log line by line
            for (int i = 20; i >= 2; i--) {
                try {
                    user.uiSet(serverName + "log" + i, "value", user.uiGet(serverName + "log" + (i - 1), "value"));
                } catch (Exception e) {
                }
            }
            user.uiSet(serverName + "log1", "value", logEntry);

            // log0 display partial string
            if (logEntry.length() > 48) {
                user.uiSet(serverName + "log0", "value", logEntry.substring(0, 48) + "...");
            } else {
                user.uiSet(serverName + "log0", "value", logEntry);
            }

            logTime = now;
        }
        raldabex.securityLog(serverName + " - " + log);
    }

    /**
     * Parses the stored string back into logList. ";;" is a literal ';' and ';' followed by any
     * other character ends an entry and starts the next one with that character, so "X;A;;B" gives
     * "X" and "A;B". It stops at logSize entries. Any exception, for example when no stored value
     * exists, keeps whatever was parsed so far.
     */
    private void logRestore() {
        StringBuffer sb = new StringBuffer();
        boolean semicolon = false;

        // read persistent log
        try {
            String persistentlog = SystemState.varGet("__raldabex__bentel." + serverName + ".log!");
            for (int i = 0; i < persistentlog.length(); i++) {
                char c = persistentlog.charAt(i);
                if (semicolon) {

                    // semicolon in the event text
                    if (c == ';') {
                        sb.append(c);
                    }

                    // log separator
                    else {
                        logList.add(sb.toString());
                        // Stopping here also skips the final add below, because the list has
                        // already reached logSize.
                        if (logList.size() >= logSize) {
                            break;
                        }
                        sb = new StringBuffer();
                        sb.append(c);
                    }

                    // clear semicolon state
                    semicolon = false;
                }

                // normal char
                else {
                    if (c == ';') {
                        semicolon = true;
                    } else {
                        sb.append(c);
                    }
                }
            }

            // last log
            if (logList.size() < logSize && sb.length() > 0) {
                logList.add(sb.toString());
            }
        } catch (Exception e) {
        }

        // update logs
        if (guiSupport && this.logSize > 0) {
            StringBuffer logsb = new StringBuffer();
            for (int i = 0; i < logList.size(); i++) {
                String line = logList.get(i);
                if (logsb.length() > 0) {
                    logsb.append("<br>");
                }
                logsb.append(line);
            }
            user.uiSet(serverName + "logs", "value", logsb.toString());
            if (userLogs) {
                logToUser(logsb.toString());
            }
        }
    }

    /**
     * Builds the user-log widget data from the "<br>"-joined display text. Each entry's
     * 15-character "dd MMM HH:mm:ss" prefix is turned into "yyyyMMddHHmmss" as a parameter, with
     * the full entry as its label. Commas are encoded as "&#44;" because both lists are
     * comma-separated. Any parse failure drops the whole update.
     */
    private void logToUser(String data) {
        DateFormat displayDateFormat = new SimpleDateFormat("dd MMM HH:mm:ss");
        DateFormat userDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        StringBuffer psb = new StringBuffer();
        StringBuffer lsb = new StringBuffer();
        Calendar calNow = Calendar.getInstance();
        Calendar calLog = Calendar.getInstance();
        try {
            String[] da = data.split("<br>|<BR>");
            for (int i = 0; i < da.length; i++) {
                if (da[i].length() > 0) {
                    // psb decides the separator but both buffers receive it, so parameters and
                    // labels stay paired by position.
                    if (psb.length() > 0) {
                        lsb.append(',');
                        psb.append(',');
                    }
                    lsb.append(da[i].replace(",", "&#44;"));

                    // date assume log date: same year if month is current or before current month
                    calLog.setTime(displayDateFormat.parse(da[i].substring(0, 15)));
                    // The display format has no year, so an entry dated in a later month than now
                    // is taken as last year: in March, "15 DEC 10:00:00" gets the previous year.
                    if (calNow.get(Calendar.MONTH) < calLog.get(Calendar.MONTH)) {
                        calLog.set(Calendar.YEAR, calNow.get(Calendar.YEAR) - 1);
                    } else {
                        calLog.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
                    }
                    psb.append(userDateFormat.format(calLog.getTime()) + da[i].substring(15).replaceAll(",", "&#44;"));
                }
            }

            // update user logs
            user.uiSet(serverName + "userlogs", "parameters", psb.toString());
            user.uiSet(serverName + "userlogs", "labels", lsb.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Builds a one-character-per-area mode string for areas 1..12 with priority disarmed, stay,
     * stay no delay, away, else a space; with English texts, area 2 away and the rest disarmed
     * gives "DADDDDDDDDDD". It also lists the used partitions with their state and sets the labels
     * of partitions named in the ini.
     */
    private void areaStatusDisplay() {
        if (guiSupport) {
            boolean armed = false;
            StringBuffer sb = new StringBuffer();
            for (int partition = 1; partition < areaFlags.length; partition++) {
                if (partitionStatusDisarmed[partition]) {
                    sb.append(string[43]);
                } else if (partitionStatusArmedStay[partition]) {
                    armed = true;
                    sb.append(string[41]);
                } else if (partitionStatusArmedStayNoDelay[partition]) {
                    armed = true;
                    sb.append(string[42]);
                } else if (partitionStatusArmedAway[partition]) {
                    armed = true;
                    sb.append(string[40]);
                } else {
                    sb.append(' ');
                }
            }

            // arm statistics
            user.uiSet(serverName + "mode", "value", sb.toString());

            // select keypad panel areas
            if (armed) {
                for (int partition = 1; partition < areaFlags.length; partition++) {
                    areaFlags[partition] = partitionStatusArmedStay[partition] || partitionStatusArmedStayNoDelay[partition] || partitionStatusArmedAway[partition];
                    user.uiSet(serverName + "area" + partition, "color", (areaFlags[partition] ? "highlight" : ""));
                }
            }

            // label statistics
            sb = new StringBuffer();
            // Walks partitions 1..63, lists only used ones, and picks one state text with priority
            // stay, away, stay no delay, armed, disarmed.
            for (int partition = 1; partition < partitionStatusArmed.length; partition++) {
                if (partitionUsed[partition]) {
                    String line = bentelini.getProperty(serverName + "." + "area" + "." + partition);
                    if (line == null) {
                        line = string[58] + " " + partition;
                    }

                    if (sb.length() > 0) {
                        sb.append("<br>");
                    }

                    // partition state
                    if (partitionStatusArmedStay[partition]) {
                        line += " - " + string[13];
                    } else if (partitionStatusArmedAway[partition]) {
                        line += " - " + string[12];
                    } else if (partitionStatusArmedStayNoDelay[partition]) {
                        line += " - " + string[14];
                    } else if (partitionStatusArmed[partition]) {
                        line += " - " + string[10];
                    } else if (partitionStatusDisarmed[partition]) {
                        line += " - " + string[11];
                    }

                    sb.append(line);

                }
                // Labels are set for every partition named in the ini, whether or not it has been
                // marked used.
                if (bentelini.containsKey(serverName + "." + "area" + "." + partition)) {
                    user.uiSet(serverName + ".partition." + partition + ".label.armed", "visible", Boolean.toString(partitionStatusArmed[partition]));
                    user.uiSet(serverName + ".partition." + partition + ".label.disarmed", "visible", Boolean.toString(partitionStatusDisarmed[partition]));
                    user.uiSet(serverName + ".partition." + partition + ".label.away", "visible", Boolean.toString(partitionStatusArmedAway[partition]));
                    user.uiSet(serverName + ".partition." + partition + ".label.stay", "visible", Boolean.toString(partitionStatusArmedStay[partition]));
                    user.uiSet(serverName + ".partition." + partition + ".label.staynodelay", "visible", Boolean.toString(partitionStatusArmedStayNoDelay[partition]));
                }
            }

            // show
            user.uiSet(serverName + "areas", "value", sb.toString().toUpperCase());
        }
    }

    /**
     * Lists every used zone as its name (or "ZONE n") followed by OPEN or OK, plus BYPASSED and
     * TAMPER when set, joined with "<br>" and upper-cased.
     */
    private void zoneStatusDisplay() {
        if (guiSupport) {

            // label statistics
            StringBuffer sb = new StringBuffer();
            for (int zone = 1; zone < zoneStatusAlarm.length; zone++) {
                if (zoneUsed[zone]) {
                    String name = bentelini.getProperty(serverName + "." + "zone" + "." + zone);
                    if (name == null) {
                        name = string[57] + " " + zone;
                    } else {
                        name += " [" + zone + "]";
                    }

                    if (sb.length() > 0) {
                        sb.append("<br>");
                    }
                    sb.append(name);
                    sb.append(" - ");
                    if (zoneStatusAlarm[zone]) {
                        sb.append(string[15]);
                    } else {
                        sb.append(string[1]);
                    }
                    if (zoneStatusDisabled[zone]) {
                        sb.append(", ");
                        sb.append(string[9]);
                    }
                    if (zoneStatusTamper[zone]) {
                        sb.append(", ");
                        sb.append(string[8]);
                    }
                }
            }

            // update ui
            user.uiSet(serverName + "zones", "value", sb.toString().toUpperCase());
        }
    }

    /**
     * Picks a single status text by fixed priority: offline, alarm, maintenance, duress, no AC
     * power, tamper, radio fault, battery fault, low battery, panel fault, radio low battery, else
     * empty. It runs every cycle but writes the widget only when the text changes.
     */
    private void systemStatusDisplay() {
        if (guiSupport) {
            String text;

            // text value
            if (systemConnectionStatus != 1) {
                text = string[16];
            } else if (systemAlarm) {
                text = string[7];
            } else if (systemMaintenance == 1) {
                text = string[54];
            } else if (systemDuress == 1) {
                text = string[55];
            } else if (systemNoPower == 1) {
                text = string[52] + " " + string[2];
            } else if (systemTamper == 1) {
                text = string[56];
            } else if (systemRadioFault == 1) {
                text = string[53] + " " + string[2];
            } else if (systemBatteryFault == 1) {
                text = string[51] + " " + string[2];
            } else if (systemLowBattery == 1) {
                text = string[51] + " " + string[3];
            } else if (systemFault == 1) {
                text = string[50] + " " + string[2];
            } else if (systemRadioLowBattery == 1) {
                text = string[53] + " " + string[3];
            } else {
                text = "";
            }

            // different from memory
            if (!text.equals(systemStatusDisplayMemory)) {

                // update ui
                user.uiSet(serverName + "trouble", "value", text);

                // update memory
                systemStatusDisplayMemory = new String(text);
            }
        }
    }
    
    /**
     * Sets widget font sizes, prepares the PIN and zone-number text fields and fills their
     * prompts; it reads string[100] and string[101], so langugeInit must run first.
     */
    private void displayInit() {
        if (guiSupport) {
            user.uiSet(serverName + "log0", "size", "10");
            for (int i = 1; i <= 20; i++) {
                user.uiSet(serverName + "log" + i, "size", "12");
            }
            user.uiSet(serverName + "status", "size", "24");
            user.uiSet(serverName + "mode", "size", "16");
            user.uiSet(serverName + "code", "size", "40");
            user.uiSet(serverName + ".key", "panel", "false");
            user.uiSet(serverName + ".zonekey", "panel", "false");
            user.uiSet(serverName + ".key", "value", string[100]);
            user.uiSet(serverName + ".zonekey", "value", string[101]);
        }
    }

    private void areaKeysUpdate() {
        if (guiSupport) {
            for (int area = 1; area < areaFlags.length; area++) {
                user.uiSet(serverName + "area" + area, "color", (areaFlags[area] ? "highlight" : ""));
            }
        }
    }

    /**
     * Shows or hides the main keypad, the status, mode and log widgets, the area buttons 1..8 and
     * the command buttons together.
     */
    private void showMainKeypad(boolean show) {
        if (guiSupport) {
            String visible = (show ? "true" : "false");
            user.uiSet(serverName + "mainkeypad", "visible", visible);
            user.uiSet(serverName + "trouble", "visible", visible);
            user.uiSet(serverName + "mode", "visible", visible);
            user.uiSet(serverName + "log", "visible", visible);
            user.uiSet(serverName + "area", "visible", visible);
            user.uiSet(serverName + "zone", "visible", visible);
            user.uiSet(serverName + "area1", "visible", visible);
            user.uiSet(serverName + "area2", "visible", visible);
            user.uiSet(serverName + "area3", "visible", visible);
            user.uiSet(serverName + "area4", "visible", visible);
            user.uiSet(serverName + "area5", "visible", visible);
            user.uiSet(serverName + "area6", "visible", visible);
            user.uiSet(serverName + "area7", "visible", visible);
            user.uiSet(serverName + "area8", "visible", visible);
            user.uiSet(serverName + "arm", "visible", visible);
            user.uiSet(serverName + "stay", "visible", visible);
            user.uiSet(serverName + "inst", "visible", visible);
            user.uiSet(serverName + "disarm", "visible", visible);
            user.uiSet(serverName + "zonebypass", "visible", visible);
        }
    }

    /**
     * Shows or hides the digit keypad with its message and code display. Opening starts the 15 s
     * timeout and shows the given message; closing sets codeKeypadTime to 0 and blanks the message
     * and code.
     */
    private void showCodeKeypad(boolean show, String message) {
        if (guiSupport) {
            String visible;
            if (show) {
                visible = "true";
                codeKeypadTime = System.currentTimeMillis();
                codeDisplay(message);
            } else {
                visible = "false";
                codeKeypadTime = 0;
                codeDisplay("");
            }
            user.uiSet(serverName + "message", "visible", visible);
            user.uiSet(serverName + "code", "visible", visible);
            user.uiSet(serverName + "key1", "visible", visible);
            user.uiSet(serverName + "key2", "visible", visible);
            user.uiSet(serverName + "key3", "visible", visible);
            user.uiSet(serverName + "key4", "visible", visible);
            user.uiSet(serverName + "key5", "visible", visible);
            user.uiSet(serverName + "key6", "visible", visible);
            user.uiSet(serverName + "key7", "visible", visible);
            user.uiSet(serverName + "key8", "visible", visible);
            user.uiSet(serverName + "key9", "visible", visible);
            user.uiSet(serverName + "key0", "visible", visible);
            user.uiSet(serverName + "keyc", "visible", visible);
            user.uiSet(serverName + "keyk", "visible", visible);
        }
    }

    /**
     * Shows or hides the container of the PIN text field and moves focus to it; like the other
     * show methods it also sets or clears codeKeypadTime, so whichever is called last decides the
     * timeout.
     */
    private void showCodeKeypad(boolean show) {
        if (guiSupport) {
            String visible;
            if (show) {
                visible = "true";
                codeKeypadTime = System.currentTimeMillis();
            } else {
                visible = "false";
                codeKeypadTime = 0;
            }
            user.uiSet(serverName + "keycontainer", "visible", visible);
            user.uiSet(serverName + ".key", "focus", visible);
        }
    }

    /**
     * Same as the one-argument showCodeKeypad, but for the zone-number text field used by zone
     * bypass.
     */
    private void showZoneKeypad(boolean show) {
        if (guiSupport) {
            String visible;
            if (show) {
                visible = "true";
                codeKeypadTime = System.currentTimeMillis();
            } else {
                visible = "false";
                codeKeypadTime = 0;
            }
            user.uiSet(serverName + "zonekeycontainer", "visible", visible);
            user.uiSet(serverName + ".zonekey", "focus", visible);
        }
    }

    /**
     * Sets the prompt above the code and redraws the code; a null message is passed through to
     * uiSet as is.
     */
    private void codeDisplay(String message) {
        if (guiSupport) {
            user.uiSet(serverName + "message", "value", message);
            codeDisplay();
        }
    }

    /**
     * Renders a six-character field, the typed digits (or '*' while hidden) padded with '-'; a
     * hidden code "12" shows as "**----".
     */
    private void codeDisplay() {
        if (guiSupport) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < keypadCode.length(); i++) {
                sb.append(keypadCodeHide ? '*' : keypadCode.charAt(i));
            }
            for (int i = keypadCode.length(); i < 6; i++) {
                sb.append('-');
            }
            user.uiSet(serverName + "code", "value", sb.toString());
        }
    }

    /**
     * Fires the "SECURITY<server>" event on the executor and ignores its exceptions, so a slow or
     * failing handler does not hold up decoding.
     */
    private void eventsCall() {
        final String key = "SECURITY" + serverName;
        Runnable task = new Runnable() {
            public void run() {
                try {
                    events.eventsExec(key, 0, 0, null);
                } catch (Exception e) {
                }
            }
        };
        exec.execute(task);
    }

    /**
     * Fills the text table for Italian when language is 1 and English otherwise; both branches set
     * the same indexes, and slots 40-43 are the one-letter mode codes used by areaStatusDisplay.
     */
    private void langugeInit() {
        switch (language) {
        case 1: // italiano
            string[0] = "ERRORE";
            string[1] = "OK";
            string[2] = "GUASTO";
            string[3] = "SCARICA";
            string[4] = "IN CORSO";
            string[5] = "TERMINATA";
            string[6] = "TERMINATO";
            string[7] = "ALLARME";
            string[8] = "TAMPER";
            string[9] = "ESCLUSA";
            string[10] = "INSERITA";
            string[11] = "DISINSERITA";
            string[12] = "TOTALE";
            string[13] = "INSERITA PARZIALE";
            string[14] = "INSERITA PARZ. NO RITARDO";
            string[15] = "APERTA";
            string[16] = "OFFLINE";
            string[40] = "I";
            string[41] = "P";
            string[42] = "Z";
            string[43] = "D";
            string[50] = "CENTRALE";
            string[51] = "BATTERIA";
            string[52] = "RETE AC";
            string[53] = "ZONA RADIO";
            string[54] = "MANUTENZIONE";
            string[55] = "ALLARME AGGRESSIONE";
            string[56] = "MANOMISSIONE";
            string[57] = "ZONA";
            string[58] = "AREA";
            string[59] = "ONLINE";
            string[100] = "CODICE PIN";
            string[101] = "NUMERO ZONA";
            break;

        default: // English
            string[0] = "ERROR";
            string[1] = "OK";
            string[2] = "FAULT";
            string[3] = "LOW";
            string[4] = "ONGOING";
            string[5] = "ENDED";
            string[6] = "ENDED";
            string[7] = "ALARM";
            string[8] = "TAMPER";
            string[9] = "BYPASSED";
            string[10] = "ARMED";
            string[11] = "DISARMED";
            string[12] = "AWAY";
            string[13] = "STAY";
            string[14] = "STAY NO DELAY";
            string[15] = "OPEN";
            string[16] = "OFFLINE";
            string[40] = "A";
            string[41] = "S";
            string[42] = "I";
            string[43] = "D";
            string[50] = "SYSTEM";
            string[51] = "BATTERY";
            string[52] = "AC POWER";
            string[53] = "RADIO ZONE";
            string[54] = "MAINTENANCE";
            string[55] = "DURESS ALARM";
            string[56] = "TAMPER";
            string[57] = "ZONE";
            string[58] = "PARTITION";
            string[59] = "ONLINE";
            string[100] = "PIN CODE";
            string[101] = "ZONE NUMBER";
            break;
        }
    }
}
