/*
 * Decodes replies from an alarm panel: each Consumer constant turns one reply buffer into driver
 * IO point writes, log lines or UI text. The driver hands over the reply bytes and a length whose
 * last three bytes the consumers here leave out of the payload. ZONE_STATUS_CONSUMER keeps a start
 * zone set through setOption, so setOption must come before each accept, and that state is shared
 * by every user of the static instance. LOG_POINTER_CONSUMER compares the panel's log position
 * with the driver's stored one and, through the driver, requests each newer event in turn, which
 * LOG_EVENT_CONSUMER writes to the security log.
 */
package drivers.texecom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class Consumer {
    /**
     * Implementations may reject a reply by throwing RespException, as OK_CONSUMER does.
     */
    abstract void accept(Driver d, byte[] resp, int length) throws RespException;
    /**
     * No-op by default; only ZONE_STATUS_CONSUMER overrides it, to take its zone offset.
     */
    void setOption(int option) {}
    /**
     * Writes bit i of map to point dps[i], lowest bit first; with names {"a","b"} and map 0b10, a
     * gets 0 and b gets 1.
     */
    void map(Driver d, String[] dps, byte map) {
        for (int i = 0; i < dps.length; i++) {
            int v = (map >>> i) & 0x1;
            d.ioWrite(dps[i], v+"", true);
        }
    } // map
    static final Consumer OK_CONSUMER = new Consumer() {
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // An OK reply is exactly five bytes: 'O', 'K' and the three trailing bytes.
            if (length == 5 && resp[0] == 'O' && resp[1] == 'K') return; // OK
            // Any other reply is reported as ASCII text with the trailing three bytes dropped.
            String err = new String(resp, 0, length-3, StandardCharsets.US_ASCII);
            throw new RespException("Response: "+err);
        } // accept
    };
    static final Consumer PANEL_ID_CONSUMER = new Consumer() {
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // The panel identity is taken as the first 32 bytes whatever the length.
            String id = new String(resp, 0, 32, StandardCharsets.US_ASCII);
            d.messageLog("Connected to panel: "+id);
        } // accept
    };
    static final Consumer ZONE_STATUS_CONSUMER = new Consumer() {
        // Zone offset for the reply being decoded, kept between setOption and accept.
        private int startZone;
        @Override void setOption(int option) {
            startZone = option;
        }
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // Two bytes per zone after dropping the trailing three; e.g. length 35 gives 16 zones,
            // numbered startZone+1 to startZone+16.
            for (int i = 0; i < (length-3)/2; i++) {
                int z = i+startZone+1;
                // Bytes are signed, but only bits 0-6 of lb and 0-2 of hb are read, so sign
                // extension does not change the results.
                int lb = resp[i*2];
                int hb = resp[i*2+1];
                int stat = lb&0x3;
                int fault = (lb>>>2)&0x1;
                int test = (lb>>>3)&0x1;
                int alarm = (lb>>>4)&0x1;
                int manByp = (lb>>>5)&0x1;
                int autoByp = (lb>>>6)&0x1;
                int latched = hb&0x1;
                int walk = (hb>>>1)&0x1;
                int activity = (hb>>>2)&0x1;
                // States 1-3 set exactly one of open, tamper and short, and state 0 clears all
                // three; e.g. lb 0x12 gives stat 2 (tamper) and alarm 1.
                if (stat == 0) {
                    d.ioWrite("z"+z+".open", "0", true);
                    d.ioWrite("z"+z+".tamper", "0", true);
                    d.ioWrite("z"+z+".short", "0", true);
                } else if (stat == 1) {
                    d.ioWrite("z"+z+".open", "1", true);
                    d.ioWrite("z"+z+".tamper", "0", true);
                    d.ioWrite("z"+z+".short", "0", true);
                } else if (stat == 2) {
                    d.ioWrite("z"+z+".open", "0", true);
                    d.ioWrite("z"+z+".tamper", "1", true);
                    d.ioWrite("z"+z+".short", "0", true);
                } else if (stat == 3) {
                    d.ioWrite("z"+z+".open", "0", true);
                    d.ioWrite("z"+z+".tamper", "0", true);
                    d.ioWrite("z"+z+".short", "1", true);
                }
                d.ioWrite("z"+z+".fault", fault+"", true);
                d.ioWrite("z"+z+".test", test+"", true);
                d.ioWrite("z"+z+".alarm", alarm+"", true);
                d.ioWrite("z"+z+".bypass.man", manByp+"", true);
                d.ioWrite("z"+z+".bypass.auto", autoByp+"", true);
                d.ioWrite("z"+z+".latched", latched+"", true);
                d.ioWrite("z"+z+".walk", walk+"", true);
                d.ioWrite("z"+z+".activity", activity+"", true);
            } // for
        } // accept
    };
    static final Consumer SYSTEM_STATUS_CONSUMER = new Consumer() {
        // Each array names the bits of one reply byte, least significant first; BLOCK7 has three
        // names, so bits 3-7 of byte 7 are not written.
        private final String[] BLOCK0 = new String[] {"fault.ats", "fault.mains", "fault.fuse.aux", "tamper.bell", "tamper.aux", "tamper.lid", "engineer", "confirm" };
        private final String[] BLOCK1 = new String[] {"service", "fault.fuse.bell", "fault.battery", "test.battery", "light", "open", "armed", "coms.fail" };
        private final String[] BLOCK2 = new String[] {"coms.success", "coms.active", "udl.lockout", "udl.call", "udl.enabled", "alarm.confirmed", "custom1a", "custom1b" };
        private final String[] BLOCK3 = new String[] {"custom2a", "custom2b", "custom2ab", "radio.fail", "radio.success", "radio.nosig", "radio.lost", "custom3a" };
        private final String[] BLOCK4 = new String[] {"custom3b", "custom3ab", "custom4a", "custom4b", "custom4ab", "com1.fault", "com2.fault", "com1.nosig" };
        private final String[] BLOCK5 = new String[] {"com2.nosig", "coms.fault", "radio.jam", "radio.tamper", "test.detector", "test.remote", "noats", "fault.cie" };
        private final String[] BLOCK6 = new String[] {"psu.fault.fuse", "psu.fault.battery", "test.wd", "psu.fault.mains", "com1.power", "com2.power", "com3.power", "fault.ip" };
        private final String[] BLOCK7 = new String[] {"battery.low", "fault.ps", "fault.charger" };
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // One block per reply byte, bytes 0 to 7 in order.
            map(d, BLOCK0, resp[0]);
            map(d, BLOCK1, resp[1]);
            map(d, BLOCK2, resp[2]);
            map(d, BLOCK3, resp[3]);
            map(d, BLOCK4, resp[4]);
            map(d, BLOCK5, resp[5]);
            map(d, BLOCK6, resp[6]);
            map(d, BLOCK7, resp[7]);
        } // accept
    };
    static final Consumer PARTITIONS_STATUS_CONSUMER = new Consumer() {
        // Position in this array is the flag number given in REQ_PARTITIONS_OUTPUT_STATUS[2] plus
        // the row offset.
        private final String[] flags = new String[] { "alarm", "alarm.guard", "alarm.guard.access", "alarm.entry", "alarm.confirmed", "alarm.audible", "alarm.silent", "alarm.gas", "alarm.pa", "alarm.pa.silent", "alarm.duress", "alarm.fire", "alarm.medical", "alarms.aux", "tamper", "abort", "ready", "entry", "entry.2", "exit", "entryexit", "armed", "armed.full", "armed.part", "arming.part", "armable.force", "armed.force", "armed.fail", "bell.sab", "bell.scb", "strobe", "detector.latch", "detector.reset", "test.walk", "bypass", "bypass24", "reset", "strike", "chime.mimic", "chime.enabled", "doubleknowck", "beampair", "test.zone", "test.fail", "alarm.internal", "arming.auto", "arming.time", "code.1", "code.2", "secured", "arm.part.1", "arm.part.2", "arm.part.3", "alarm.custom", "warning.zone", "warning.arm", "forced", "locked", "armed.all", "arm.time.disabled", "armedalarm", "alarm.intruder", "speaker.mimic", "armedexit", "detector.fault", "detector.masked", "fault", "led", "armed.full.entry", "fire", "pa.confirmed", "alarm.confirmed2" };
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // The payload holds 18 flag rows of equal width; e.g. length 75 gives 4 bytes per
            // flag, enough for 32 partitions.
            int partitionsPerFlag = (length-3)/18;
            for (int i = 0; i < 18; i++) {
                // Byte 2 of the request is the first flag of this reply, so one reply covers that
                // flag and the next 17.
                String flag = flags[d.REQ_PARTITIONS_OUTPUT_STATUS[2]+i];
                for (int p = 0; p < d.maxPartition; p++) {
                    // Partition p sits at bit p%8 of byte p/8 in the row; e.g. partition 10 (p=9)
                    // is bit 1 of the row's second byte.
                    int b = p / 8;
                    int v = resp[i*partitionsPerFlag + b];
                    v = (v >>> (p % 8)) & 0x1;
                    d.ioWrite("p"+(p+1)+"."+flag, v+"", true);
                } // for p
            } // for i
        } // accept
    };
    static final Consumer LCD_CONSUMER = new Consumer() {
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // The display is read as 32 ASCII characters and sent both to the keypad.text point
            // and to the UI element of the same name.
            String text = new String(resp, 0, 32, StandardCharsets.US_ASCII);
            d.ioWrite("keypad.text", text, false);
            d.uiSet("keypad.text", "text", text);
        } // accept
    };
    final static Consumer LOG_POINTER_CONSUMER = new Consumer() {
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // Low byte first; e.g. bytes 0x34, 0x12 give 0x1234 = 4660, and the 0xff masks stop
            // negative bytes from sign-extending.
            int pointer = ((resp[1]&0xff) * 256) + (resp[0]&0xff);
            // Unchanged pointer means no new events to fetch.
            if (d.logPointer == pointer) return;
            try {
                // With a negative logPointer the backlog is skipped and only the current position
                // is stored.
                if (d.logPointer >= 0) {
                    // Fetches events from the stored pointer up to but not including the new one;
                    // if the panel pointer is below logPointer the loop runs zero times and the
                    // pointer is just reset.
                    for (int i = d.logPointer; i < pointer; i++) {
                        // The event index goes low byte first into bytes 3 and 4 of the shared
                        // request buffer, overwritten each pass.
                        d.REQ_LOG_EVENT[3] = (byte) (i);
                        d.REQ_LOG_EVENT[4] = (byte) (i >>> 8);
                        d.writeAndProcessResp(d.REQ_LOG_EVENT, 0, LOG_EVENT_CONSUMER);
                        // update log pointer on successful log retrieval
                        // to avoid duplicate logs
                        d.logPointer = i + 1;
                    } // for
                } // if
                // Reached only when every fetch succeeded; after an IOException logPointer stays
                // just past the last retrieved event so the next call resumes there.
                d.logPointer = pointer;
            } catch (IOException e) {
                d.errorLog("Error processing logs: "+e);
            } // try
        } // accept
    };
    static final Consumer LOG_EVENT_CONSUMER = new Consumer() {
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // The event text is the reply minus its three trailing bytes.
            String text = new String(resp, 0, length-3, StandardCharsets.US_ASCII);
            d.securityLog(text);
        } // accept
    };
    final static Consumer OUTPUTS_STATUS_CONSUMER = new Consumer() {
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // Byte 0 bits drive o1-o8 and byte 1 bits drive ox1-ox8, lowest bit first.
            for (int i = 0; i < 8; i++) {
                int v = (resp[0] >>> i) & 0x1;
                d.ioWrite("o"+(i+1), v+"", true);
                v = (resp[1] >>> i) & 0x1;
                d.ioWrite("ox"+(i+1), v+"", true);
            } // for
        } // accept
    };
    final static Consumer TIME_CONSUMER = new Consumer() {
        @Override void accept(Driver d, byte[] resp, int length) throws RespException {
            // Formats the bytes as resp[2]-resp[1]-resp[0] resp[3]:resp[4], padding values below
            // 10 with a zero; e.g. bytes 5,3,24,9,7 give 24-03-05 09:07.
            StringBuilder sb = new StringBuilder();
            if (resp[2] < 10) sb.append('0');
            sb.append(resp[2]);
            sb.append("-");
            if (resp[1] < 10) sb.append('0');
            sb.append(resp[1]);
            sb.append("-");
            if (resp[0] < 10) sb.append('0');
            sb.append(resp[0]);
            sb.append(" ");
            if (resp[3] < 10) sb.append('0');
            sb.append(resp[3]);
            sb.append(":");
            if (resp[4] < 10) sb.append('0');
            sb.append(resp[4]);
            d.ioWrite("time", sb.toString(), false);
        } // accept
    };
} // Consumer
