/*
 * Runs as a background thread that reads a panel's byte stream, splits it into checksummed frames
 * and turns each frame into driver I/O values, UI visibility changes and security log entries.
 * run() feeds bytes through a small state machine and hands each complete frame to process(),
 * which checks the CRC and dispatches on the command byte to the zone, partition, output, door and
 * trouble decoders, all of which end in setMap and set. The driver is switched online once every
 * status command 0..47 has been seen at least once. Event history is read by queuing further
 * requests on the driver, and waitResponse() lets another thread block until the next frame ends.
 */
package drivers.satel;

import com.raldabex.userBase;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Shares state with its Driver in both directions: it writes heartbeat, online, genEvent and
 * cmdResult there and reads maxZone, maxPartition, maxOutput, maxDoor and the driver name back.
 */
public class Monitor extends Thread {
    /**
     * Upper bound for waitResponse; the wait also ends earlier when run() finishes a frame.
     */
    private static final long MAX_RESPONSE_TIMOUT = 3500; // ms

    private final Driver driver;

    private final InputStream in;

    /**
     * Loop flag for run(); cleared by quit(), by a SocketException and when run() exits.
     */
    boolean run = true;

    /**
     * One bit per command number 0..47, set when that command is processed while offline; all 48
     * bits set means the full status has been received.
     */
    private long onlineMap = 0;

    /**
     * Three-byte index of the newest log event, taken from a reply whose requested index is FF FF
     * FF; null until the first such reply.
     */
    private int[] latestEventIndex;

    /**
     * The newest index from the query before, which marks where the walk back through history
     * stops.
     */
    private int[] prevLatestEventIndex;

    /**
     * Events collected while walking back from newest to older; popping them logs them oldest
     * first.
     */
    private Stack<LogEvent> logStack = new Stack<>();

    /**
     * Most recently built event, so a later text reply (command 143) can fill in its missing
     * message.
     */
    private LogEvent lastLogEvent;

    /**
     * Names from command 238, keyed by partition or zone number; a number without an entry shows
     * as "Partition n" or "Zone n".
     */
    private Map<Integer, String> partitionNames = new HashMap<>();

    private Map<Integer, String> zoneNames = new HashMap<>();

    /**
     * Model flags set by getVersionString; both are only set to true in this class and change how
     * log events and some trouble bytes are decoded.
     */
    private boolean integra256, integra24_32;

    /**
     * Last bitmap results of commands 10, 15 and 16, kept across frames for the blink logic at the
     * end of process.
     */
    private boolean sysArmed, sysGt10, sysLt10;

    Monitor(Driver _driver, InputStream _in) {
        driver = _driver;
        in = _in;
    }

    @Override
    public void run() {
        // Frame states: 0 and 1 wait for the two 0xFE start bytes, 2 takes the command byte, 3
        // collects data, and 4 follows a 0xFE inside a frame.
        int state = 0;
        int b;
        int cmd = 0;
        List<Integer> data = null;
        // Continues after timeouts and most exceptions with the partial frame kept; ends on end of
        // stream, on a SocketException or when run is cleared.
        loop: while (run) {
            try {
                // A value of -1 means end of stream and ends the loop through the break below.
                b = in.read();
                if (b != -1) {
                    if (state == 0) {
                        if (b == 0xfe)
                            state++;
                    } else if (state == 1) {
                        if (b == 0xfe)
                            state++;
                    } else if (state == 2) {
                        // Extra 0xFE bytes after the start pair are skipped, so the first byte
                        // other than 0xFE becomes the command.
                        if (b != 0xfe) {
                            cmd = b;
                            data = new ArrayList<>();
                            state++;
                        }
                    } else if (state == 3) {
                        // A 0xFE in the data is not stored yet; the byte after it decides whether
                        // it is an escape, the end of the frame or a resync.
                        if (b == 0xfe) {
                            state++;
                            continue loop;
                        } else {
                            data.add(b);
                        }
                    } else if (state == 4) {
                        // 0xFE followed by 0xF0 stands for one literal 0xFE data byte, so a
                        // payload byte 0xFE arrives as FE F0.
                        if (b == 0xf0) {
                            data.add(0xfe);
                            state--;
                            continue loop;
                        } else if (b == 0x0d) {
                            // The heartbeat is refreshed only when the CRC matches and the command
                            // is known.
                            if (process(cmd, data))
                                driver.heartbeat = System.currentTimeMillis();
                            // Waiters in waitResponse wake after every finished frame, including
                            // frames that failed the CRC.
                            synchronized (this) {
                                notifyAll();
                            }
                            data = null;
                            state = 0;
                            continue loop;
                        } else {
                            // Any other byte after 0xFE starts over; that byte is dropped and the
                            // next byte not equal to 0xFE is taken as a new command.
                            state = 2;
                        }
                    }
                } else {
                    break;
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                driver.errorLog("Exception in monitor loop: " + e);
                // A socket error stops the thread; other exceptions are logged and reading goes
                // on.
                if (e instanceof SocketException)
                    run = false;
            }
        }
        run = false;
    }

    /**
     * Returns false for a CRC mismatch or an unknown command, and true after decoding; the caller
     * uses that to update the driver heartbeat.
     */
    private boolean process(int cmd, List<Integer> data) {
        if (!checkCrc(cmd, data)) {
            driver.errorLog("Received corrupted frame: " + cmd + " " + data);
            return false;
        }
        boolean sysAlarm, sysAlarmTamper, sysAlarmTamperMem, sysAlarmMem, sysAlarmFireMem, sysAlarmFire;
        // Most commands carry one bit per zone, partition, output or door; commands that also set
        // a system-wide flag pass on whether any bit in the map was 1.
        switch (cmd) {
            case 0:
                setZones(data, "open");
                break;
            case 1:
                setZones(data, "tamper");
                break;
            case 2:
                setZones(data, "alarm");
                break;
            case 3:
                sysAlarmTamper = setZones(data, "alarm.tamper");
                set("alarm.tamper", sysAlarmTamper ? 1 : 0);
                break;
            case 4:
                setZones(data, "alarm.mem");
                break;
            case 5:
                sysAlarmTamperMem = setZones(data, "alarm.tamper.mem");
                set("alarm.tamper.mem", sysAlarmTamperMem ? 1 : 0);
                break;
            case 6:
                setZones(data, "bypassed");
                break;
            case 7:
                setZones(data, "trouble");
                break;
            case 8:
                setZones(data, "trouble.long");
                break;
            case 9:
                setPartitions(data, "armed.suppressed");
                break;
            case 10:
                sysArmed = setPartitions(data, "armed");
                set("armed", sysArmed ? 1 : 0);
                break;
            case 11:
                setPartitions(data, "armed2");
                break;
            case 12:
                setPartitions(data, "armed3");
                break;
            case 13:
                setPartitions(data, "code");
                break;
            case 14:
                setPartitions(data, "entry");
                break;
            case 15:
                sysGt10 = setPartitions(data, "exit.gt10");
                break;
            case 16:
                sysLt10 = setPartitions(data, "exit.lt10");
                break;
            case 17:
                setPartitions(data, "blocked.temp");
                break;
            case 18:
                setPartitions(data, "blocked.guard");
                break;
            case 19:
                sysAlarm = setPartitions(data, "alarm");
                set("alarm", sysAlarm ? 1 : 0);
                break;
            case 20:
                sysAlarmFire = setPartitions(data, "alarm.fire");
                set("alarm.fire", sysAlarmFire ? 1 : 0);
                break;
            case 21:
                sysAlarmMem = setPartitions(data, "alarm.mem");
                set("alarm.mem", sysAlarmMem ? 1 : 0);
                break;
            case 22:
                sysAlarmFireMem = setPartitions(data, "alarm.fire.mem");
                set("alarm.fire.mem", sysAlarmFireMem ? 1 : 0);
                break;
            case 23:
                setOutputs(data, "on");
                break;
            case 24:
                setDoors(data, "open");
                break;
            case 25:
                setDoors(data, "open.long");
                break;
            case 26: {
                // Each byte is printed as two hex digits by setting bit 8 and cutting off the
                // leading 1, so 0x09 gives 0x109, then "109", then "09".
                String YYh = Integer.toHexString(0x100 | data.get(0)).substring(1);
                String YYl = Integer.toHexString(0x100 | data.get(1)).substring(1);
                String MM = Integer.toHexString(0x100 | data.get(2)).substring(1);
                String DD = Integer.toHexString(0x100 | data.get(3)).substring(1);
                String hh = Integer.toHexString(0x100 | data.get(4)).substring(1);
                String mm = Integer.toHexString(0x100 | data.get(5)).substring(1);
                String ss = Integer.toHexString(0x100 | data.get(6)).substring(1);
                // In this byte only bits 6 and 7 are used; set looks at the lowest bit of the
                // shifted value, so b >>> 6 tests bit 6.
                int b = data.get(7);
                driver.ioWrite("time", YYh + YYl + "-" + MM + "-" + DD + " " + hh + ":" + mm + ":" + ss);
                set("trouble", b >>> 6);
                set("service", b >>> 7);
                // Only bit 5 of the next byte is used here.
                b = data.get(8);
                set("trouble.mem", b >>> 5);
            }
                break;
            case 27:
                setTroubles(1, data);
                break;
            case 28:
                setTroubles(2, data);
                break;
            case 29:
                setTroubles(3, data);
                break;
            case 30:
                setTroubles(4, data);
                break;
            case 31:
                setTroubles(5, data);
                break;
            case 32:
                setTroublesMem(1, data);
                break;
            case 33:
                setTroublesMem(2, data);
                break;
            case 34:
                setTroublesMem(3, data);
                break;
            case 35:
                setTroublesMem(4, data);
                break;
            case 36:
                setTroublesMem(5, data);
                break;
            case 37:
                setPartitions(data, "open");
                break;
            case 38:
                setZones(data, "isolated");
                break;
            case 39:
                setPartitions(data, "alarm.verified");
                break;
            case 40:
                setZones(data, "masked");
                break;
            case 41:
                setZones(data, "masked.mem");
                break;
            case 42:
                setPartitions(data, "armed1");
                break;
            case 43:
                setPartitions(data, "warning");
                break;
            case 44:
                setTroubles(6, data);
                break;
            case 45:
                setTroubles(7, data);
                break;
            case 46:
                setTroublesMem(6, data);
                break;
            case 47:
                setTroublesMem(7, data);
                break;
            case 126: {
                String version = getVersionString(data);
                driver.messageLog("Panel version: " + version);
            }
                break;
            case 140:
                processLogEvent(data);
                break;
            case 143:
                getLogEventText(data);
                break;
            case 238:
                setDeviceName(data);
                break;
            case 239:
                driver.cmdResult = data.get(0);
                break;
            default:
                return false;
        }
        // Only commands 0..47 count; each sets its own bit, and 0xffffffffffff is exactly bits 0
        // through 47.
        if (!driver.online && cmd <= 47) {
            onlineMap |= 1L << cmd;
            // On the first complete status set, the connection is reported online and both lists
            // are built, since the list builders do nothing while offline.
            if (onlineMap == 0xffffffffffffL) {
                driver.online = true;
                driver.genEvent = true;
                driver.ioWrite("connection", "online");
                driver.securityLog("RALDABEX ONLINE", null, null, null);
                driver.uiSet("connection.offline", "visible", "false");
                driver.uiSet("connection.online", "visible", "true");
                updatePartitionsList();
                updateZonesList();
            }
        }
        // Armed stops the blink; otherwise an exit countdown in either of the two exit states
        // makes it blink and shows it.
        if (sysArmed)
            driver.uiSet("armed.1", "blink", "false");
        else if (sysLt10 || sysGt10) {
            driver.uiSet("armed.1", "blink", "true");
            driver.uiSet("armed.1", "visible", "true");
        }
        return true;
    }

    /**
     * Decodes one part of the trouble report; each setMap call reads len bytes from start, giving
     * 8 numbered items per byte from indexStart onward with no upper limit, since maxIndex is -1.
     */
    private void setTroubles(int part, List<Integer> data) {
        int b;
        switch (part) {
            case 1:
                // 16 bytes give 128 items, numbered 1 to 128; part 7 carries on from 129.
                setMap(data, "tz", "trouble", 0, 16, -1, 1);
                setMap(data, "e", "trouble.ac", 16, 8, -1, 1);
                setMap(data, "e", "trouble.batt", 24, 8, -1, 1);
                setMap(data, "e", "trouble.nobatt", 32, 8, -1, 1);
                // Bytes 40 to 42 hold single flags, bit 0 first; set masks with 1, so set(..., b)
                // reads bit 0 and b >>> 7 reads bit 7.
                b = data.get(40);
                set("trouble.out1", b);
                set("trouble.out2", b >>> 1);
                set("trouble.out3", b >>> 2);
                set("trouble.out4", b >>> 3);
                set("trouble.kpd", b >>> 4);
                set("trouble.ex", b >>> 5);
                set("trouble.batt", b >>> 6);
                set("trouble.ac", b >>> 7);
                b = data.get(41);
                set("trouble.dt1", b);
                set("trouble.dt2", b >>> 1);
                set("trouble.dtm", b >>> 2);
                set("trouble.rtc", b >>> 3);
                set("trouble.nodtr", b >>> 4);
                set("trouble.nobatt", b >>> 5);
                set("trouble.modem.init", b >>> 6);
                set("trouble.modem.comm", b >>> 7);
                b = data.get(42);
                set("trouble.aux", b);
                set("trouble.tel.badsig", b >>> 1);
                set("trouble.tel.nosig", b >>> 2);
                set("trouble.st1", b >>> 3);
                set("trouble.st2", b >>> 4);
                set("trouble.eeprom", b >>> 5);
                set("trouble.ram", b >>> 6);
                set("trouble.mem.restart", b >>> 7);
                // Each call here reads one byte, so it gives items 1 to 8.
                setMap(data, "ptsa", "trouble.ac", 43, 1, -1, 1);
                setMap(data, "ptsa", "trouble.batt", 44, 1, -1, 1);
                setMap(data, "ptsa", "trouble.nobatt", 45, 1, -1, 1);
                setMap(data, "ethm", "trouble", 46, 1, -1, 1);
                break;
            case 2:
                setMap(data, "r", "trouble.head.a", 0, 8, -1, 1);
                setMap(data, "r", "trouble.head.b", 8, 8, -1, 1);
                setMap(data, "e", "trouble.overload", 16, 8, -1, 1);
                // Two bytes give 16 items.
                setMap(data, "e", "trouble.shortcirc", 24, 2, -1, 1);
                break;
            case 3:
                // 15 bytes give 120 items, numbered 1 to 120; part 6 continues these ranges from
                // 121.
                setMap(data, "acu", "trouble.jam", 0, 15, -1, 1);
                setMap(data, "rd", "trouble.batt", 15, 15, -1, 1);
                setMap(data, "rd", "trouble.comm", 30, 15, -1, 1);
                setMap(data, "ro", "trouble.comm", 45, 15, -1, 1);
                break;
            case 4:
                setMap(data, "e", "trouble.comm", 0, 8, -1, 1);
                setMap(data, "e", "trouble.switch", 8, 8, -1, 1);
                setMap(data, "k", "trouble.comm", 16, 1, -1, 1);
                setMap(data, "k", "trouble.switch", 17, 1, -1, 1);
                setMap(data, "ethm", "trouble.lan", 18, 1, -1, 1);
                setMap(data, "e", "tamper", 19, 8, -1, 1);
                setMap(data, "k", "tamper", 27, 1, -1, 1);
                setMap(data, "k", "trouble.init", 28, 1, -1, 1);
                setMap(data, "stm", "trouble", 29, 1, -1, 1);
                break;
            case 5:
                setMap(data, "mkf", "trouble.batt", 0, 1, -1, 1);
                setMap(data, "ukf", "trouble.batt", 1, 30, -1, 1);
                break;
            case 6:
                // Numbering starts at 121, after the 120 items of part 3.
                setMap(data, "rd", "trouble.batt", 0, 15, -1, 121);
                setMap(data, "rd", "trouble.comm", 15, 15, -1, 121);
                setMap(data, "ro", "trouble.comm", 30, 15, -1, 121);
                break;
            case 7:
                // Starts at 129, after the 128 items of part 1.
                setMap(data, "tz", "trouble", 0, 16, -1, 129);
                setMap(data, "tz", "trouble.mem", 16, 16, -1, 129);
                setMap(data, "acu", "trouble.jam", 32, 15, -1, 121);
                break;
        }
    }

    /**
     * Same layout as setTroubles but for the remembered flags; parts 2, 3, 5 and 7 also hold
     * fields that setTroubles does not decode.
     */
    private void setTroublesMem(int part, List<Integer> data) {
        int b;
        switch (part) {
            case 1:
                setMap(data, "tz", "trouble.mem", 0, 16, -1, 1);
                setMap(data, "e", "trouble.ac.mem", 16, 8, -1, 1);
                setMap(data, "e", "trouble.batt.mem", 24, 8, -1, 1);
                setMap(data, "e", "trouble.nobatt.mem", 32, 8, -1, 1);
                b = data.get(40);
                set("trouble.out1.mem", b);
                set("trouble.out2.mem", b >>> 1);
                set("trouble.out3.mem", b >>> 2);
                set("trouble.out4.mem", b >>> 3);
                set("trouble.kpd.mem", b >>> 4);
                set("trouble.ex.mem", b >>> 5);
                set("trouble.batt.mem", b >>> 6);
                set("trouble.ac.mem", b >>> 7);
                b = data.get(41);
                set("trouble.dt1.mem", b);
                set("trouble.dt2.mem", b >>> 1);
                set("trouble.dtm.mem", b >>> 2);
                set("trouble.rtc.mem", b >>> 3);
                set("trouble.nodtr.mem", b >>> 4);
                set("trouble.nobatt.mem", b >>> 5);
                set("trouble.modem.init.mem", b >>> 6);
                set("trouble.modem.comm.mem", b >>> 7);
                b = data.get(42);
                set("trouble.aux.mem", b);
                set("trouble.tel.badsig.mem", b >>> 1);
                set("trouble.tel.nosig.mem", b >>> 2);
                set("trouble.st1.mem", b >>> 3);
                set("trouble.st2.mem", b >>> 4);
                set("trouble.eeprom.mem", b >>> 5);
                set("trouble.ram.mem", b >>> 6);
                set("trouble.mem.restart.mem", b >>> 7);
                setMap(data, "ptsa", "trouble.ac.mem", 43, 1, -1, 1);
                setMap(data, "ptsa", "trouble.batt.mem", 44, 1, -1, 1);
                setMap(data, "ptsa", "trouble.nobatt.mem", 45, 1, -1, 1);
                setMap(data, "ethm", "trouble.mem", 46, 1, -1, 1);
                break;
            case 2:
                setMap(data, "r", "trouble.head.a.mem", 0, 8, -1, 1);
                setMap(data, "r", "trouble.head.b.mem", 8, 8, -1, 1);
                setMap(data, "e", "trouble.overload.mem", 16, 8, -1, 1);
                setMap(data, "e", "trouble.shortcirc.mem", 24, 2, -1, 1);
                setMap(data, "k", "trouble.restart.mem", 26, 1, -1, 1);
                setMap(data, "e", "trouble.restart.mem", 27, 8, -1, 1);
                // Two bytes form one code, high byte first: h = 0x01 and l = 0x02 give 258.
                int h = data.get(35);
                int l = data.get(36);
                driver.ioWrite("gsm.trouble.code", "" + (h << 8 | l));
                h = data.get(37);
                l = data.get(38);
                driver.ioWrite("gsm.trouble.code.mem", "" + (h << 8 | l));
                break;
            case 3:
                // Only for the 256 model, bytes 0 to 3 hold short-circuit flags for items 17 to
                // 32; otherwise those bytes are skipped.
                if (integra256) {
                    setMap(data, "e", "trouble.shortcirc", 0, 2, -1, 17);
                    setMap(data, "e", "trouble.shortcirc.mem", 2, 2, -1, 17);
                }
                setMap(data, "rd", "trouble.batt.mem", 15, 15, -1, 1);
                setMap(data, "rd", "trouble.comm.mem", 30, 15, -1, 1);
                setMap(data, "ro", "trouble.comm.mem", 45, 15, -1, 1);
                break;
            case 4:
                setMap(data, "e", "trouble.comm.mem", 0, 8, -1, 1);
                setMap(data, "e", "trouble.switch.mem", 8, 8, -1, 1);
                setMap(data, "k", "trouble.comm.mem", 16, 1, -1, 1);
                setMap(data, "k", "trouble.switch.mem", 17, 1, -1, 1);
                setMap(data, "ethm", "trouble.lan.mem", 18, 1, -1, 1);
                setMap(data, "e", "tamper.mem", 19, 8, -1, 1);
                setMap(data, "k", "tamper.mem", 27, 1, -1, 1);
                setMap(data, "k", "trouble.init.mem", 28, 1, -1, 1);
                setMap(data, "stm", "trouble.mem", 29, 1, -1, 1);
                break;
            case 5:
                // Zone maps stop at driver.maxZone; 16 bytes cover zones 1 to 128.
                setMap(data, "z", "trouble.long.mem", 0, 16, driver.maxZone, 1);
                setMap(data, "z", "trouble.mem", 16, 16, driver.maxZone, 1);
                setMap(data, "z", "tamper.mem", 32, 16, driver.maxZone, 1);
                break;
            case 6:
                setMap(data, "rd", "trouble.batt.mem", 0, 15, -1, 121);
                setMap(data, "rd", "trouble.comm.mem", 15, 15, -1, 121);
                setMap(data, "ro", "trouble.comm.mem", 30, 15, -1, 121);
                break;
            case 7:
                // Starts at zone 129, so when maxZone is 128 or less setMap returns at the first
                // bit and nothing is written.
                setMap(data, "z", "trouble.long.mem", 0, 16, driver.maxZone, 129);
                setMap(data, "z", "trouble.mem", 16, 16, driver.maxZone, 129);
                setMap(data, "z", "tamper.mem", 32, 16, driver.maxZone, 129);
                break;
        }
    }

    private void setDeviceName(List<Integer> data) {
        // Byte 0 selects partition (0) or zone (1) and byte 1 is its number; other types are
        // ignored.
        int num = data.get(1);
        StringBuilder sb = new StringBuilder();
        // Bytes 3 to 18 hold a 16-character name, with each byte mapped straight to a char.
        for (int i = 3; i < 19; i++)
            sb.append((char)data.get(i).intValue());
        // Padding is trimmed and runs of whitespace become one space.
        String name =  sb.toString().trim().replaceAll("\\s+", " ");
        switch (data.get(0)) {
            case 0:
                partitionNames.put(num, name);
                driver.ioWrite("p" + num + ".name", name);
                driver.uiSet("p" + num + ".name", "value", name);
                break;
            case 1:
                zoneNames.put(num, name);
                driver.ioWrite("z" + num + ".name", name);
                driver.uiSet("z" + num + ".name", "value", name);
                break;
        }
    }

    /**
     * Decodes a reply to command 143 and caches its text under the event code and restore flag.
     */
    private void getLogEventText(List<Integer> data) {
        int b = data.get(0);
        // Bit 2 of byte 0 is the restore flag and bits 0 and 1 are the top two bits of a 10-bit
        // code: with byte 0 = 0x85 and byte 1 = 0xA5, r is 1 and c is 0x1A5, that is 421.
        int r = (b >>> 2) & 1;
        int ch = b & 3;
        int c = (ch << 8) + data.get(1);
        StringBuilder sb = new StringBuilder();
        // The text runs from byte 5 up to the two CRC bytes.
        for (int i = 5; i < data.size() - 2; i++)
            sb.append((char)data.get(i).intValue());
        String text = sb.toString().trim();
        Map<Integer, String> rs = LogEvent.LOG_EVENTS_TEXT_CACHE.get(c);
        if (rs == null) {
            rs = new HashMap<>();
            LogEvent.LOG_EVENTS_TEXT_CACHE.put(c, rs);
        }
        rs.put(r, text);
        // Only fills an event that is still waiting for text, so a late reply does not overwrite a
        // message that is already set.
        if (lastLogEvent != null && lastLogEvent.message == null)
            lastLogEvent.message = text;
    }

    /**
     * Walks the panel's event history backwards: a query for FF FF FF reports the newest index,
     * and each new event found triggers a request carrying its index until the walk reaches the
     * newest index from the query before.
     */
    private void processLogEvent(List<Integer> data) {
        int b = data.get(0);
        // Nothing is done unless bit 5 of the first byte is set.
        int z = (b >>> 5) & 1;
        if (z == 1) {
            int[] eventIndex = {data.get(8), data.get(9), data.get(10)};
            int[] reqestedEventIndex = {data.get(11), data.get(12), data.get(13)};
            boolean isNew = false;
            // A reply to the newest-event query: the first one only records the index, and a later
            // one starts a walk if the index has changed.
            if (reqestedEventIndex[0] == 0xff && reqestedEventIndex[1] == 0xff && reqestedEventIndex[2] == 0xff) {
                if (latestEventIndex != null && (eventIndex[0] != latestEventIndex[0] || eventIndex[1] != latestEventIndex[1] || eventIndex[2] != latestEventIndex[2]))
                    isNew = true;
                prevLatestEventIndex = latestEventIndex;
                latestEventIndex = eventIndex;
            } else if (eventIndex[0] == prevLatestEventIndex[0] && eventIndex[1] == prevLatestEventIndex[1] && eventIndex[2] == prevLatestEventIndex[2]) {
                while (!logStack.isEmpty()) {
                    LogEvent le = logStack.pop();
                    String message, extras;
                    // When extras are marked usable they are joined onto the message, otherwise
                    // they go to the log as a separate field.
                    if (le.extrasOk) {
                        message = le.message + " - " + le.extras;
                        extras = null;
                    } else {
                        message = le.message;
                        extras = le.extras;
                    }
                    driver.securityLog(message, extras, le.code + "", le.date);
                }
            } else {
                // Any other index means an event older than the current one but newer than the
                // previous stop point, so the walk goes on.
                isNew = true;
            }
            if (isNew) {
                lastLogEvent = new LogEvent(data, integra256, integra24_32);
                logStack.push(lastLogEvent);
                if (lastLogEvent.message == null) {
                    // Builds the text request from the event code the same way getLogEventText
                    // decodes it, with bit 7 added: restore 1 and code 421 give h = 0x80 | 4 | 1 =
                    // 0x85 and l = 0xA5.
                    int h = 0x80 | (lastLogEvent.restore << 2) | (lastLogEvent.code >>> 8);
                    int l = lastLogEvent.code & 0xff;
                    LogEventRequest req = new LogEventRequest(143, new int[]{h, l});
                    try {
                        driver.logEventsQ.put(req);
                    } catch (InterruptedException e) {
                    }
                }
                // Command 140 with this event's index keeps the walk going; its reply comes back
                // through processLogEvent.
                LogEventRequest req = new LogEventRequest(140, eventIndex);
                try {
                    driver.logEventsQ.put(req);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Maps the whole payload except the CRC to zones 1..maxZone and returns whether any zone bit
     * was 1.
     */
    private boolean setZones(List<Integer> data, String attribute) {
        boolean set = setMap(data, "z", attribute, driver.maxZone);
        updateZonesList();
        return set;
    }

    /**
     * Rebuilds the zone list label as comma-separated "name|icons" entries, reading each zone's
     * current flags back from userBase under the driver's name.
     */
    private void updateZonesList() {
        if (!driver.online)
            return;
        StringBuilder labels = new StringBuilder();
        for (int i = 1; i <= driver.maxZone; i++) {
            String name = zoneNames.get(i);
            if (name == null)
                name = "Zone " + i;
            StringBuilder l = new StringBuilder(name);
            l.append('|');

            if ("1".equals(userBase.ioGet(driver.name + ".z" + i + ".open")))
                l.append("<img src=\"/$skin$/pic/satel/open.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
            if ("1".equals(userBase.ioGet(driver.name + ".z" + i + ".alarm.mem")))
                l.append("<img src=\"/$skin$/pic/satel/alarm.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
            if ("1".equals(userBase.ioGet(driver.name + ".z" + i + ".tamper.mem")))
                l.append("<img src=\"/$skin$/pic/satel/tamper.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
            if ("1".equals(userBase.ioGet(driver.name + ".z" + i + ".bypassed")))
                l.append("<img src=\"/$skin$/pic/satel/bypass.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
            // One trouble icon stands for any of trouble, long trouble or remembered masking.
            if ("1".equals(userBase.ioGet(driver.name + ".z" + i + ".trouble"))
                    || "1".equals(userBase.ioGet(driver.name + ".z" + i + ".trouble.long"))
                    || "1".equals(userBase.ioGet(driver.name + ".z" + i + ".masked.mem")))
                l.append("<img src=\"/$skin$/pic/satel/trouble.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");

            labels.append(',').append(l);
        }
        // The leading comma is removed; with no zones nothing is sent.
        if (labels.length() > 1)
            driver.uiSet("zones.list", "labels", labels.substring(1));
    }

    private boolean setPartitions(List<Integer> data, String attribute) {
        boolean set = setMap(data, "p", attribute, driver.maxPartition);
        updatePartitionsList();
        return set;
    }

    /**
     * Same as updateZonesList, but each partition gets a single image name that depends only on
     * its armed flag.
     */
    private void updatePartitionsList() {
        if (!driver.online)
            return;
        StringBuilder labels = new StringBuilder();
        for (int i = 1; i <= driver.maxPartition; i++) {
            String l = partitionNames.get(i);
            if (l == null)
                l = "Partition " + i;
            if ("1".equals(userBase.ioGet(driver.name + ".p" + i + ".armed")))
                l += "|arm.png";
            else
                l += "|disarm-tr.png";
            labels.append(',').append(l);
        }
        if (labels.length() > 1)
            driver.uiSet("partitions.list", "labels", labels.substring(1));
    }

    private void setOutputs(List<Integer> data, String attribute) {
        setMap(data, "o", attribute, driver.maxOutput);
    }

    private void setDoors(List<Integer> data, String attribute) {
        setMap(data, "d", attribute, driver.maxDoor);
    }

    /**
     * Uses all payload bytes except the two CRC bytes, numbering items from 1 and stopping after
     * max.
     */
    private boolean setMap(List<Integer> data, String prefix, String attribute, int max) {
        return setMap(data, prefix, attribute, 0, data.size() - 2, max, 1);
    }

    /**
     * Bit s of byte i becomes item (i - start) * 8 + s + indexStart, lowest bit first: with start
     * 0, indexStart 1 and byte 0x05, items 1 and 3 are set to 1 and item 2 to 0; a negative
     * maxIndex means no limit.
     */
    private boolean setMap(List<Integer> data, String prefix, String attribute, int start, int len, int maxIndex, int indexStart) {
        boolean set = false;
        for (int i = start; i < start + len; i++) {
            int b = data.get(i);
            for (int s = 0; s < 8; s++) {
                int index = (i - start) * 8 + s + indexStart;
                // Stops at the first item past maxIndex, so the rest of the bytes in range are not
                // read.
                if (maxIndex >= 0 && index > maxIndex)
                    return set;
                String id = prefix + index + "." + attribute;
                if (set(id, b >>> s))
                    set = true;
            }
        }
        return set;
    }

    /**
     * Only the lowest bit counts; writes "0" or "1" and shows the matching one of the two UI
     * elements id.0 and id.1 while hiding the other.
     */
    private boolean set(String id, int bit) {
        if ((bit & 1) == 0) {
            driver.ioWrite(id, "0");
            driver.uiSet(id + ".0", "visible", "true");
            driver.uiSet(id + ".1", "visible", "false");
            return false;
        } else {
            driver.ioWrite(id, "1");
            driver.uiSet(id + ".1", "visible", "true");
            driver.uiSet(id + ".0", "visible", "false");
            return true;
        }
    }

    private String getVersionString(List<Integer> data) {
        String model;
        // Byte 0 selects the model name, and three of these cases also set the model flags used in
        // decoding.
        switch (data.get(0)) {
            case 0:
                model = "INTEGRA 24";
                integra24_32 = true;
                break;
            case 1:
                model = "INTEGRA 32";
                integra24_32 = true;
                break;
            case 2:
                model = "INTEGRA 64";
                break;
            case 3:
                model = "INTEGRA 128";
                break;
            case 4:
                model = "INTEGRA 128-WRL SIM300";
                break;
            case 66:
                model = "INTEGRA 64 PLUS";
                break;
            case 67:
                model = "INTEGRA 128 PLUS";
                break;
            case 72:
                model = "INTEGRA 256 PLUS";
                integra256 = true;
                break;
            case 132:
                model = "INTEGRA 128-WRL LEON";
                break;
            default:
                model = "Unknown";
        }
        StringBuilder version = new StringBuilder();
        // Bytes 1 to 11 are characters with separators put in front of characters 2, 4, 8 and 10:
        // "123456789AB" becomes "1.23 4567-89-AB".
        for (int i = 1; i <= 11; i++) {
            if (i == 2)
                version.append(".");
            else if (i == 4)
                version.append(" ");
            else if (i == 8)
                version.append("-");
            else if (i == 10)
                version.append("-");
            version.append((char)data.get(i).intValue());
        }
        return model + " " + version.toString();
    }

    /**
     * The last two bytes are the CRC, high byte first; it is computed over the command and the
     * rest of the payload.
     */
    private boolean checkCrc(int cmd, List<Integer> dataAndCrc) {
        int[] data = new int[dataAndCrc.size() - 2];
        for (int i = 0; i < data.length; i++)
            data[i] = dataAndCrc.get(i);
        int crc = driver.getCrc(cmd, data);
        if ((((crc >>> 8) & 0xff) == dataAndCrc.get(dataAndCrc.size() - 2)) && ((crc & 0xff) == dataAndCrc.get(dataAndCrc.size() - 1)))
            return true;
        else
            return false;
    }

    /**
     * The thread stops when the loop next checks run, which happens after the current read returns
     * or times out.
     */
    public void quit() {
        run = false;
        this.interrupt();
    }

    /**
     * Returns on the next finished frame or after 3500 ms; the caller cannot tell which one
     * happened.
     */
    public void waitResponse() throws InterruptedException {
        synchronized (this) {
            this.wait(MAX_RESPONSE_TIMOUT);
        }
    }
}
