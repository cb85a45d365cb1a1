package com.raldabex;

/**
 * Polls one bus of inverters in a loop and publishes each changed reading as
 * "<server>.<addr>.<name>". Per-address values live in arrays indexed directly by inverter
 * address.
 */
public class PowerOne {

    //
    // Module code for "PowerOne" - a Java plugin for the Home Automation project - 
    // for reading data from PowerOne inverters
    // 
    // There can be many inverters connected to a single communication bus.
    //
    // Array indices for arrays below are mapped to inverters addresses, which are numbers starting 
    // from 2 (minimum value), set in device configuration. All entries start filled with -1.
    //

    // module supports UI (gui setting is read by monitor only once, at startup)
    private boolean guiSupport = true;
    // default polling interval (ms)
    private long pollInterval = 20000;
    // max inverter address
    private int maxAddr = MIN_ADDR;
    // list of all addresses to scan
    private int[] addr = { MIN_ADDR };
    // online status of the I/O server (0=offline, 1=online, -1=unknown)
    private int online = -1;

    // current AC output power (grid side) of inverters (W)
    private float gridPower[];
    // current AC output power (grid side) of all inverters (W)
    private float gridPowerGlob[];
    // current AC peak power (W)
    private float powerpeak[];
    // current day AC peak power (W)
    private float powerpeaktoday[];
    // current day energy (Wh)
    private long dayenergy[];
    // current week energy (Wh)
    private long weekenergy[];
    // current month energy (Wh)
    private long monthenergy[];
    // current year energy (Wh)
    private long yearenergy[];
    // total energy (Wh)
    private long totenergy[];
    // partial energy (Wh)
    private long partenergy[];

    // minimum inverter address
    private static final int MIN_ADDR = 2;

    void monitor(int ioIndex, ioMonitor monitorThread) {

        // set I/O server as non initialized
        SystemState.ioServersInitializedSet(ioIndex, false);

        serverName = Configuration.ioServersName.elementAt(ioIndex);
        commPort = Configuration.ioServersComm.elementAt(ioIndex);
        raldabex.messageLog("ioMonitor - started [" + serverName + "]");

        // read and parse optional parameters
        String[] optionsArray = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        // Options are comma-separated name=value pairs. Example:
        // "gui=false,pollinterval=30,addr=2/3/5" polls addresses 2, 3 and 5 every 30000 ms, and
        // maxAddr becomes 5.
        for (int i = 0; i < optionsArray.length; i++) {
            String[] optionsParts = optionsArray[i].split("=");
            if (optionsParts.length >= 1) {
                String optprm = optionsParts[0].trim().toLowerCase();
                // A bare name with no "=" counts as "true", so "gui" alone enables the UI.
                String optval = (optionsParts.length == 1) ? "true" : optionsParts[1].trim().toLowerCase();
                if (optprm.equalsIgnoreCase("gui")) {
                    if (optval.equalsIgnoreCase("true")) {
                        guiSupport = true;
                    } else if (optval.equalsIgnoreCase("false")) {
                        guiSupport = false;
                    } else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
                } else if (optprm.equalsIgnoreCase("pollinterval")) {
                    try {
                        // The value is in seconds. A non-numeric value leaves the previous
                        // interval unchanged.
                        pollInterval = Integer.parseInt(optval) * 1000;
                        // Zero or negative falls back to 20000 ms before the error is logged.
                        if (pollInterval < 1) {
                            pollInterval = 20000;
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
                    }
                } else if (optprm.equalsIgnoreCase("addr")) {
                    try {
                        // Addresses are separated by "/". A duplicate address is polled twice per
                        // pass.
                        String[] addrArray = optval.split("/");
                        addr = new int[addrArray.length];
                        for (int k = 0; k < addrArray.length; k++) {
                            addr[k] = Integer.parseInt(addrArray[k]);
                            // maxAddr only grows from MIN_ADDR, so the arrays always have at least
                            // MIN_ADDR + 1 entries.
                            if (addr[k] > maxAddr) maxAddr = addr[k];
                        }
                    } catch (Exception e) {
                        // Any unparsable entry discards the whole list, not just that entry.
                        maxAddr = MIN_ADDR;
                        addr = new int[1];
                        addr[0] = MIN_ADDR;
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - addr ignored");
                    }
                }
            }
        }

        // A failing user hook is logged and does not stop the monitor.
        try {
            userCode.IOStartupEvent(ioIndex);
        } catch (Exception e) {
            raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
        }
        // Index 0 fires plain "IOSTART"; other servers get the index appended. The name-based
        // event below fires in both cases.
        if (ioIndex > 0) { events.eventsExec("IOSTART" + ioIndex, 0, 0, null); } 
        else { events.eventsExec("IOSTART", 0, 0, null); }
        events.eventsExec("IOSTART" + serverName, 0, 0, null);

        // Arrays are sized after the options are parsed so every configured address is a valid
        // index. Slots below the lowest address stay unused.
        gridPower = new float[maxAddr + 1];
        gridPowerGlob = new float[maxAddr + 1];    
        powerpeak = new float[maxAddr + 1];
        powerpeaktoday = new float[maxAddr + 1];
        dayenergy = new long[maxAddr + 1];
        weekenergy = new long[maxAddr + 1];
        monthenergy = new long[maxAddr + 1];
        yearenergy = new long[maxAddr + 1];
        totenergy = new long[maxAddr + 1];
        partenergy = new long[maxAddr + 1];

        // -1 marks "not read yet", so the first real reading differs and is always published.
        for (int ad = 0; ad <= maxAddr; ad++) { 
            gridPower[ad] = -1.0f;
            gridPowerGlob[ad] = -1.0f;
            powerpeak[ad] = -1.0f;
            powerpeaktoday[ad] = -1.0f;
            dayenergy[ad] = -1; 
            weekenergy[ad] = -1; 
            monthenergy[ad] = -1; 
            yearenergy[ad] = -1;
            totenergy[ad] = -1; 
            partenergy[ad] = -1; 
        }

        // start measurements - main loop
        boolean ok = true;
        // Set before the first pass so the watchdog measures from startup, not from the first
        // success.
        monitorThread.heartbeat = System.currentTimeMillis();
        while (!monitorThread.quit) {
            try {

                // loop on configured inverter addresses
                for (int ad: addr) {

                    // construct commands for 'ad' inverter address
                    GRID_POWER_CMD[0] = (byte)ad;
                    GRID_POWER_GLOBAL_CMD[0] = (byte)ad;
                    POWER_PEAK_CMD[0] = (byte)ad;
                    POWER_PEAK_TODAY_CMD[0] = (byte)ad;
                    DAY_ENERGY_CMD[0] = (byte)ad;
                    WEEK_ENERGY_CMD[0] = (byte)ad;
                    MONTH_ENERGY_CMD[0] = (byte)ad;
                    YEAR_ENERGY_CMD[0] = (byte)ad;
                    TOTAL_ENERGY_CMD[0] = (byte)ad;
                    PARTIAL_ENERGY_CMD[0] = (byte)ad;
                    // Byte 0 was just overwritten with the address, so each checksum must be
                    // recomputed before sending. The templates are shared fields, so a stale
                    // checksum would go out for the previous address.
                    calculateCheckSum(GRID_POWER_CMD);
                    calculateCheckSum(GRID_POWER_GLOBAL_CMD);
                    calculateCheckSum(POWER_PEAK_CMD);
                    calculateCheckSum(POWER_PEAK_TODAY_CMD);
                    calculateCheckSum(DAY_ENERGY_CMD);
                    calculateCheckSum(WEEK_ENERGY_CMD);
                    calculateCheckSum(MONTH_ENERGY_CMD);
                    calculateCheckSum(YEAR_ENERGY_CMD);
                    calculateCheckSum(TOTAL_ENERGY_CMD);
                    calculateCheckSum(PARTIAL_ENERGY_CMD);

                    // GRID_POWER_CMD command (0x3B 0x03): read current output power (grid side)
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    // Leftover bytes are drained and the bus is given 50 ms, so the 8-byte read
                    // that follows belongs to this command.
                    ioMonitor.sleep(50);
                    // A write result of 0 counts as a failed exchange.
                    if (util.writeCommBytes(commPort, GRID_POWER_CMD) != 0) {
                        // check response
                        if (!processResponse59(GRID_POWER_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // GRID_POWER_GLOBAL_CMD command (0x3B 0x03 0x01): read current output power (grid side) of all inverters
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, GRID_POWER_GLOBAL_CMD) != 0) {
                        // check response
                        if (!processResponse59(GRID_POWER_GLOBAL_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // POWER_PEAK_CMD command (0x3B 0x22): read AC peak power
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, POWER_PEAK_CMD) != 0) {
                        // check response
                        if (!processResponse59(POWER_PEAK_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // POWER_PEAK_TODAY_CMD command (0x3B 0x23): read day AC peak power
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, POWER_PEAK_TODAY_CMD) != 0) {
                        // check response
                        if (!processResponse59(POWER_PEAK_TODAY_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // DAY_ENERGY_CMD command (0x4E 0x00): read current day energy
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, DAY_ENERGY_CMD) != 0) {
                        // check response
                        if (!processResponse78(DAY_ENERGY_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // WEEK_ENERGY_CMD command (0x4E 0x01): read current week energy
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, WEEK_ENERGY_CMD) != 0) {
                        // check response
                        if (!processResponse78(WEEK_ENERGY_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // MONTH_ENERGY_CMD command (0x4E 0x03): read current month energy
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, MONTH_ENERGY_CMD) != 0) {
                        // check response
                        if (!processResponse78(MONTH_ENERGY_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // YEAR_ENERGY_CMD command (0x4E 0x04): read current year energy
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, YEAR_ENERGY_CMD) != 0) {
                        // check response
                        if (!processResponse78(YEAR_ENERGY_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // TOTAL_ENERGY_CMD command (0x4E 0x05): read total energy
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, TOTAL_ENERGY_CMD) != 0) {
                        // check response
                        if (!processResponse78(TOTAL_ENERGY_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }

                    // PARTIAL_ENERGY_CMD command (0x4E 0x06): read partial energy
                    // flush pending input
                    util.readCommBytes(commPort, 0);
                    ioMonitor.sleep(50);
                    if (util.writeCommBytes(commPort, PARTIAL_ENERGY_CMD) != 0) {
                        // check response
                        if (!processResponse78(PARTIAL_ENERGY_CMD, util.readCommBytes(commPort, 8))) ok = false;
                    } else {
                        ok = false;
                    }
                    // end for loop of inverter addresses

                }

                // general heartbeat
                if (ok) {
                    // The heartbeat and the online transition happen only when every command for
                    // every address succeeded in this pass. One bad response anywhere skips both,
                    // although the remaining commands are still sent.
                    monitorThread.heartbeat = System.currentTimeMillis();
                    // online
                    if (online != 1) {
                        // Online is set once here and never cleared inside the loop; going offline
                        // happens only after the loop ends.
                        online = 1;
                        ioWrite("connection", "online");
                        SystemState.ioServersInitializedSet(ioIndex, true);
                    }
                }
                // Reset every pass, so a failure affects only the pass in which it happened.
                ok = true;

                // wait
                ioMonitor.sleep(pollInterval);

            } catch (Exception e) {
                // Any exception, including one from a sleep, ends the monitor instead of retrying
                // the pass.
                e.printStackTrace();
                raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e);
                monitorThread.quit = true;
            }
        }

        // exit - quit
        raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
        // Online starts at -1, so "offline" is published at exit even if the bus never came
        // online.
        if (online != 0) {
            online = 0;
            SystemState.ioServersInitializedSet(ioIndex, false);
            ioWrite("connection", "offline");
        }

    }

    // writes the value to the system state and updates the UI
    private void ioWrite(String name, String value) {

        SystemState.ioWrite(serverName + "." + name, value);
        uiSet(name, value);

    }

    // updates UI objects for the given variable
    private void uiSet(String name, String value) {

        // With gui off, nothing is sent to the UI; only the system state is updated.
        if (guiSupport) {
            if (name.equals("connection")) {
                // connection
                if (value.equals("online")) {
                    // online
                    SystemState.uiSet(serverName + ".connection", "visible", "false");
                    // Covers every address from MIN_ADDR to maxAddr, not only the configured ones.
                    // For example, addr=2/5 also touches 3 and 4.
                    for (int ad = MIN_ADDR; ad <= maxAddr; ad++) {
                        SystemState.uiSet(serverName + "." + ad + ".gridpower", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".gridpowerglob", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".powerpeak", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".powerpeaktoday", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".dayenergy", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".weekenergy", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".monthenergy", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".yearenergy", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".totenergy", "visible", "true");
                        SystemState.uiSet(serverName + "." + ad + ".partenergy", "visible", "true");
                    }
                } else {
                    // offline  
                    SystemState.uiSet(serverName + ".connection", "visible", "true");
                    for (int ad = MIN_ADDR; ad <= maxAddr; ad++) {
                        SystemState.uiSet(serverName + "." + ad + ".gridpower", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".gridpowerglob", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".powerpeak", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".powerpeaktoday", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".dayenergy", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".weekenergy", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".monthenergy", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".yearenergy", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".totenergy", "visible", "false");
                        SystemState.uiSet(serverName + "." + ad + ".partenergy", "visible", "false");
                     }
                }
                return;
            } else if (name.matches("(\\d){0,3}\\.(gridpower|gridpowerglob|powerpeak|powerpeaktoday)")) {
                // Divides by 1000 and rounds to two decimals. Example: "1234.5" becomes 1.2345,
                // then 1.23.
                double pv = Double.parseDouble(value);
                pv = pv / 1000.0;
                pv = Math.round(pv * 100.0) / 100.0;
                SystemState.uiSet(serverName + "." + name, "value", "" + pv);
                return;
            } else if (name.matches("(\\d){0,3}\\.(dayenergy|weekenergy|monthenergy|yearenergy|totenergy|partenergy)")) {
                // Same scaling for energy. Example: "12344" becomes 12.344, then 12.34.
                double pv = Integer.parseInt(value);
                pv = pv / 1000.0;
                pv = Math.round(pv * 100.0) / 100.0;
                SystemState.uiSet(serverName + "." + name, "value", "" + pv);
                return; 
            }
        }
    }

    boolean processResponse59(byte[] cmdCode, byte[] message) {

        // check response
        if (!checkResponse(message)) return false;

        // The address comes from the command just sent, not from the response, masked to 0..255 to
        // index the value arrays.
        int addr = cmdCode[0] & 0xFF;

        // message content [2 3 4 5] - from MSB to LSB - contains the data
        byte[] bytes = new byte[4];
        System.arraycopy(message, 2, bytes, 0, 4);
        float flVal = byte4ToFloat(bytes);

        // Grid power and global grid power share bytes 1 and 2 and differ only in byte 3 (0x00 vs
        // 0x01), so byte 3 must be compared here. The peak commands compare only bytes 1 and 2.
        if ((cmdCode[1] == GRID_POWER_CMD[1]) && (cmdCode[2] == GRID_POWER_CMD[2])
            && (cmdCode[3] == GRID_POWER_CMD[3])) {
            // GRID_POWER_CMD
            if (gridPower[addr] != flVal) {
                // A value is stored and published only when it differs from the last one; an
                // unchanged reading still returns true.
                gridPower[addr] = flVal;
                ioWrite(addr + ".gridpower", "" + flVal);
            }
            return true;
        } else if ((cmdCode[1] == GRID_POWER_GLOBAL_CMD[1]) && (cmdCode[2] == GRID_POWER_GLOBAL_CMD[2])
                   && (cmdCode[3] == GRID_POWER_GLOBAL_CMD[3])) {
            // GRID_POWER_GLOBAL_CMD
            if (gridPowerGlob[addr] != flVal) {
                gridPowerGlob[addr] = flVal;
                ioWrite(addr + ".gridpowerglob", "" + flVal);
            } 
            return true;
        } else if ((cmdCode[1] == POWER_PEAK_CMD[1]) && (cmdCode[2] == POWER_PEAK_CMD[2])) {
            // POWER_PEAK_CMD
            if (powerpeak[addr] != flVal) {
                powerpeak[addr] = flVal;
                ioWrite(addr + ".powerpeak", "" + flVal);
            } 
            return true;
        } else if ((cmdCode[1] == POWER_PEAK_TODAY_CMD[1]) && (cmdCode[2] == POWER_PEAK_TODAY_CMD[2])) {
            // POWER_PEAK_TODAY_CMD
            if (powerpeaktoday[addr] != flVal) {
                powerpeaktoday[addr] = flVal;
                ioWrite(addr + ".powerpeaktoday", "" + flVal);
            } 
            return true;
        }

        // A command matching no template counts as a failed response for the pass.
        return false;
    }

    private boolean processResponse78(byte[] cmdCode, byte[] message) {

        // check response
        if (!checkResponse(message)) return false;

        // As with the power replies, the address comes from the command sent.
        int addr = cmdCode[0] & 0xFF;

        // message content [2 3 4 5] - from MSB to LSB - contains the data
        // convert to long
        long val = (
            (long)((message [2] & 0xFF) << 24) 
          + (long)((message [3] & 0xFF) << 16) 
          + (long)((message [4] & 0xFF) << 8)
          + (long)(message [5] & 0xFF)
        );

        // Energy commands differ only in byte 2; byte 3 is 0 in all of them.
        if ((cmdCode[1] == DAY_ENERGY_CMD[1]) && (cmdCode[2] == DAY_ENERGY_CMD[2])) {
            // DAY_ENERGY_CMD
            if (dayenergy[addr] != val) {
                dayenergy[addr] = val;
                ioWrite(addr + ".dayenergy", "" + val);
            } 
            return true;
        } else if ((cmdCode[1] == WEEK_ENERGY_CMD[1]) && (cmdCode[2] == WEEK_ENERGY_CMD[2])) {
            // WEEK_ENERGY_CMD
            if (weekenergy[addr] != val) {
                weekenergy[addr] = val;
                ioWrite(addr + ".weekenergy", "" + val);
            } 
            return true;
        } else if ((cmdCode[1] == MONTH_ENERGY_CMD[1]) && (cmdCode[2] == MONTH_ENERGY_CMD[2])) {
            // MONTH_ENERGY_CMD
            if (monthenergy[addr] != val) {
                monthenergy[addr] = val;
                ioWrite(addr + ".monthenergy", "" + val);
            } 
            return true;
        } else if ((cmdCode[1] == YEAR_ENERGY_CMD[1]) && (cmdCode[2] == YEAR_ENERGY_CMD[2])) {
            // YEAR_ENERGY_CMD
            if (yearenergy[addr] != val) {
                yearenergy[addr] = val;
                ioWrite(addr + ".yearenergy", "" + val);
            } 
            return true;
        } else if ((cmdCode[1] == TOTAL_ENERGY_CMD[1]) && (cmdCode[2] == TOTAL_ENERGY_CMD[2])) {
            // TOTAL_ENERGY_CMD
            if (totenergy[addr] != val) {
                totenergy[addr] = val;
                ioWrite(addr + ".totenergy", "" + val);
            } 
            return true;
        } else if ((cmdCode[1] == PARTIAL_ENERGY_CMD[1]) && (cmdCode[2] == PARTIAL_ENERGY_CMD[2])) {
            // PARTIAL_ENERGY_CMD
            if (partenergy[addr] != val) {
                partenergy[addr] = val;
                ioWrite(addr + ".partenergy", "" + val);
            } 
            return true;
        }

        return false;
    }

    /**
     * Reads 4 bytes, MSB first, as IEEE 754 bits. Example: 0x42 0x48 0x00 0x00 gives 50.0f.
     */
    private float byte4ToFloat(byte[] bytes) {

        // A wrong length returns -1.0f, the same value used for "not read yet".
        if (bytes.length != 4) return -1.0f;

        // bytes[] are in MSB to LSB order
        int res = 0x00;
        for (int i = 0, bit = 3; bit >= 0; i++, bit--) {
            res = res | ((((int) bytes[i]) & 0xFF) << (bit * 8));
        }
        return Float.intBitsToFloat(res);
    }

    /**
     * Accepts only an 8-byte reply with byte 0 equal to 0. The checksum over bytes 0..5 must equal
     * byte 6 (low) and byte 7 (high).
     */
    boolean checkResponse(byte[] message) {

        // response must be a single 8-byte message starting with 0
        if ((message == null) || (message.length != 8) || (message[0] != 0x0)) return false;

        // calculate checksum over the first 6 bytes

        final int BCC_ORIG_LO = 0xFF;
        final int BCC_ORIG_HI = 0xFF;
        int bccLo = BCC_ORIG_LO;
        int bccHi = BCC_ORIG_HI;
        int i;
        int tmp;

        // Same register arithmetic as calculateCheckSum, but over 6 bytes. Both must stay
        // identical or no reply will ever verify.
        for (i = 0; i < (8 - 2); i++) {
            int n = (((int) message[i]) & 0xFF) ^ (bccLo & 0xFF);
            tmp = (n << 4) & 0xFF;
            n = n ^ tmp;
            tmp = (n >> 5) & 0xFF;
            bccLo = bccHi & 0xFF;
            bccHi = n ^ tmp;
            tmp = (n << 3) & 0xFF;
            bccLo = bccLo ^ tmp;
            tmp = (n >> 4) & 0xFF;
            bccLo = bccLo ^ tmp;
        }
        // The final complement is part of the checksum; both halves start at 0xFF.
        bccLo = ((~bccLo) & 0xFF);
        bccHi = ((~bccHi) & 0xFF);
        if ((((byte)bccLo) != message[6]) || (((byte)bccHi) != message[7])) return false;

        return true;
    }

    /**
     * Checksums bytes 0..7 into byte 8 (low) and byte 9 (high), so command must hold at least 10
     * bytes.
     */
    void calculateCheckSum(byte[] command) {

        // calculate checksum over the first 8 bytes, stored in bytes 8 and 9

        final int BCC_ORIG_LO = 0xFF;
        final int BCC_ORIG_HI = 0xFF;
        int bccLo = BCC_ORIG_LO;
        int bccHi = BCC_ORIG_HI;
        int i;
        int tmp;

        for (i = 0; i < (8); i++) {
            int n = (((int) command[i]) & 0xFF) ^ (bccLo & 0xFF);
            tmp = (n << 4) & 0xFF;
            n = n ^ tmp;
            tmp = (n >> 5) & 0xFF;
            bccLo = bccHi & 0xFF;
            bccHi = n ^ tmp;
            tmp = (n << 3) & 0xFF;
            bccLo = bccLo ^ tmp;
            tmp = (n >> 4) & 0xFF;
            bccLo = bccLo ^ tmp;
        }
        bccLo = ((~bccLo) & 0xFF);
        bccHi = ((~bccHi) & 0xFF);
        command[8] = (byte)bccLo;
        command[9] = (byte)bccHi;
    }

    // I/O server name, from config parameters
    private String serverName;
    // communication port, from config parameters
    private String commPort;

    // Message templates
    // commands with {'addr', 0x3B, 0x03}       -> Read current output power (grid side)
    private byte[] GRID_POWER_CMD = { 0x01, 0x3B, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x3B, 0x03, 0x01} -> Read current output power (grid side) of all inverters
    private byte[] GRID_POWER_GLOBAL_CMD = { 0x01, 0x3B, 0x03, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x3B, 0x22}       -> Read AC peak power
    private byte[] POWER_PEAK_CMD = { 0x01 , 0x3B, 0x22, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x3B, 0x23}       -> Read AC peak power of the day
    private byte[] POWER_PEAK_TODAY_CMD = { 0x01 , 0x3B, 0x23, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x4E, 0x0}        -> Read current day energy
    private byte[] DAY_ENERGY_CMD = { 0x01, 0x4E, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x4E, 0x1}        -> Read current week energy
    private byte[] WEEK_ENERGY_CMD = { 0x01, 0x4E, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x4E, 0x3}        -> Read current month energy
    private byte[] MONTH_ENERGY_CMD = { 0x01, 0x4E, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x4E, 0x04}       -> Read current year energy
    private byte[] YEAR_ENERGY_CMD = { 0x01, 0x4E, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x4E, 0x05}       -> Read total energy
    private byte[] TOTAL_ENERGY_CMD = { 0x01, 0x4E, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // commands with {'addr', 0x4E, 0x06}       -> Read partial energy
    private byte[] PARTIAL_ENERGY_CMD = { 0x01, 0x4E, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

}
