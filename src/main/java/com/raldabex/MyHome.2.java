package com.raldabex;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.BitSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class MyHome {
    private String serverName;

    class tempZone {
        int temp = -1;
        int set12 = -1;
        int set13 = -1;
        int set14 = -1;
        int mode = -1;
        int cumode = -1;
        int tempman = -1;
        long tempmants = -1;
        long refreshtime = -1;
    }

    boolean isMonitorThread;
    private boolean monitoronly;

    private ArrayBlockingQueue<String> ioqtx = null;
    private InetSocketAddress ioInetAddress = null;
    private Socket ioSocket = null;
    private String password = null;
    private boolean startupevents = false;
    private boolean discovery = true;
    private boolean supersocket = true;
    private boolean tempIgnoreLocalOffsetOnWrite = false;
    private tempZone tempZonesStatus[];
    private int tempCentralUnitLastAwaySetpoint =-1;
    private long tempCentralUnitLastAwaySetpointTime =0;
    private BitSet tempZones = new BitSet();
    private int tempCentralUnitLastManualSetpoint =-200;
    private long tempCentralUnitLastManualSetpointTime = 0;
    private int tempCentralUnitAddress = 0;


    void commandDispatcher(int ioIndex, ioCommandDispatcher me) {
        OpenBufferedReader in = null;
        PrintWriter out = null;
        isMonitorThread = false;
        serverName = Configuration.ioServersName.elementAt(ioIndex);
        ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
        password = Configuration.ioServersPassword.elementAt(ioIndex);
        ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
        SystemState.ioServersSocket[ioIndex] = new Socket();

        raldabex.messageLog("ioCommandDispatcher - started [" + serverName + "]");

        // Read optional configuration parameters
        String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        for (int i = 0; i < options.length; i++) {
            try {
                String[] pair = options[i].split("=");
                String param = pair[0].trim().toLowerCase();
                String value = (pair.length == 1) ? "true" : pair[1].trim().toLowerCase();
                // Startup events
                if (param.equals("startupevents"))
                    startupevents = value.equals("true");
                else if (param.equals("discovery"))
                    discovery = value.equals("true");
                else if (param.equals("supersocket"))
                    supersocket = value.equals("true");
                else if (param.equals("monitoronly"))
                    monitoronly = value.equals("true");
                else if (param.equals("tempignorelocaloffset"))
                    tempIgnoreLocalOffsetOnWrite = value.equals("true");
                // Temperature zones
                else if (param.equalsIgnoreCase("tempzones")) {
                    int z;
                    String[] zones = value.split("[ ;]+");
                    for (int x = 0; x < zones.length; x++) {
                        try {
                            if (zones[x].startsWith("(") && zones[x].endsWith(")")) {
                                z = Integer.parseInt(zones[x].substring(1, zones[x].length() - 1));
                                // Central control address
                                tempCentralUnitAddress = z;
                            } else
                                z = Integer.parseInt(zones[x]);
                            if (z > 0 && z < 100)
                                tempZones.set(z);
                        } catch (Exception e) {
                        }
                    }
                    if (tempZones.length() > 0) {
                        tempZonesStatus = new tempZone[tempZones.length()];
                        for (int x = 1; x < tempZonesStatus.length; x++) {
                            if (tempZones.get(x))
                                tempZonesStatus[x] = new tempZone();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        me.heartbeat = System.currentTimeMillis();

        while (!me.quit) {
            try {
                if (monitoronly) {
                    me.heartbeat = System.currentTimeMillis();
                    String item = ioqtx.poll(2, TimeUnit.SECONDS);
                    if (item != null) {
                        int equalidx = item.indexOf('=');
                        // only "monitor" commands are handled in monitor-only mode
                        if (equalidx > 0 && "monitor".equalsIgnoreCase(item.substring(0, equalidx)))
                            ioWrite(false, false, -1, "monitor", item.substring(equalidx + 1).toLowerCase());
                    }
                    continue;
                }
                String item = ioqtx.poll(2, TimeUnit.SECONDS);
                long now = System.currentTimeMillis();
                if (item != null) {
                    int equalidx = item.indexOf('=');

                    if (ioSocket == null || ioSocket.isClosed()) {
                        // Connect
                        try {
                            ioSocket = new Socket();
                            ioSocket.connect(ioInetAddress, 6000);
                            ioSocket.setSoTimeout(10000);
                            out = new PrintWriter(ioSocket.getOutputStream(), true);
                            in = new OpenBufferedReader(new InputStreamReader(ioSocket.getInputStream()));
                            SystemState.ioServersSocket[ioIndex] = ioSocket;
                            String inOpenLine = in.readOpenFrame();
                            if (inOpenLine == null || !inOpenLine.equals("*#*1##")) {
                                raldabex.errorLog("ioCommandDispatcher - Handshake error (1) in OpenWebNet command thread [" + serverName + "] - " + inOpenLine);
                                in.close();
                                return;
                            }
                            out.print(supersocket ? "*99*9##" : "*99*0##");
                            out.flush();
                            me.quit = false;

                            // Legacy & HMAC authentication negotiations
                            inOpenLine = in.readOpenFrame();
                            OpenParser frame = new OpenParser(inOpenLine);
                            if (inOpenLine.equals("*98*2##")) {
                                // Authentication on server, we use HMAC SHA-2
                                if (password == null || password.length() == 0 || !hmacSha2Handshake(in, out)) {
                                    raldabex.errorLog("ioCommandDispatcher - Handshake error (3) in OpenWebNet command thread [" + serverName + "] - HMAC SHA-2 authentication failed");
                                    me.quit = true;
                                }
                            } else if (frame.getType() == 100) {
                                if (password == null || password.length() <= 0) {
                                    raldabex.errorLog("ioCommandDispatcher - Handshake error (2) in OpenWebNet command thread [" + serverName + "] - Server requires legacy authentication");
                                    out.close();
                                    in.close();
                                    ioSocket.close();
                                    return;
                                }
                                String nonce = frame.getFrame();
                                out.print("*#" + legacyPassword(password, nonce.substring(2, nonce.length() - 2)) + "##");
                                out.flush();
                                frame = new OpenParser(in.readOpenFrame());
                                if (frame.getType() != 1) {
                                    raldabex.errorLog("ioCommandDispatcher - Handshake error (2) in OpenWebNet command thread [" + serverName + "] - Legacy authentication failed");
                                    out.close();
                                    in.close();
                                    ioSocket.close();
                                    return;
                                }
                            } else if (!inOpenLine.equals("*#*1##")) {
                                raldabex.errorLog("ioCommandDispatcher - Handshake error (2) in OpenWebNet command thread [" + serverName + "] - " + inOpenLine);
                                out.close();
                                in.close();
                                ioSocket.close();
                                return;
                            }
                        } catch (Exception e) {
                            raldabex.errorLog("ioCommandDispatcher - Exception [" + serverName + "] - " + e.getLocalizedMessage());
                            try {
                                out.close();
                            } catch (Exception ec) {
                            }
                            try {
                                in.close();
                            } catch (Exception ec) {
                            }
                            try {
                                ioSocket.close();
                            } catch (Exception ec) {
                            }
                            return;
                        }
                    }
                    boolean ret = commandExecutor(in, out, item.substring(0, equalidx), item.substring(equalidx + 1));
                    if (Configuration.verboseLog) {
                        if (ret) {
                            me.heartbeat = now;
                            raldabex.messageLog("ioCommandDispatcher - " + item + " [" + serverName + "] - executed in " + (System.currentTimeMillis() - now) + "ms");
                        } else
                            raldabex.messageLog("ioCommandDispatcher - " + item + " [" + serverName + "] - failed in " + (System.currentTimeMillis() - now) + "ms");
                    } else if (ret)
                        me.heartbeat = now;
                } else if (now > me.heartbeat + 10000) {
                    // no activity: close socket
                    me.heartbeat = now;
                    try {
                        out.close();
                    } catch (Exception ec) {
                    }
                    try {
                        in.close();
                    } catch (Exception ec) {
                    }
                    try {
                        ioSocket.close();
                    } catch (Exception ec) {
                    }
                }
                if (tempZones.length() > 0) {
                    // Apply pending delayed setpoints
                    if (tempCentralUnitLastManualSetpoint > 0 && tempCentralUnitLastManualSetpointTime < now) {
                        SystemState.ioSet(serverName + ".temp.command", Integer.toString(tempCentralUnitLastManualSetpoint));
                        tempCentralUnitLastManualSetpoint = -tempCentralUnitLastManualSetpoint;
                    }
                    if (tempCentralUnitLastAwaySetpoint > 0 && tempCentralUnitLastAwaySetpointTime < now) {
                        SystemState.ioSet(serverName + ".temp.command", "away." + tempCentralUnitLastAwaySetpoint);
                        tempCentralUnitLastAwaySetpoint = -tempCentralUnitLastAwaySetpoint;
                    }
                    for (int i = 1; i < tempZonesStatus.length; i++) {
                        if (tempZonesStatus[i] != null && tempZonesStatus[i].tempman != -1 && tempZonesStatus[i].tempmants < now) {
                            SystemState.ioSet(serverName + ".temp." + i + ".setpoint", Integer.toString(tempZonesStatus[i].tempman));
                            tempZonesStatus[i].tempman = -1;
                        }
                    }
                }
            } catch (Exception e) {
                raldabex.errorLog("ioCommandDispatcher - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
                me.quit = true;
            }
        }
        raldabex.errorLog("ioCommandDispatcher - quit [" + serverName + "]");
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            ioSocket.close();
        } catch (Exception ec) {
        }
    }

    //
    // Keypad
    //
    public String keypad(String id) {
        String key = id.toLowerCase();
        try {
            String[] parts = key.split("[.]+");
            if (parts[0].equals("temp")) {
                if (parts[1].equals("command")) {
                    SystemState.ioSet(serverName+".temp.command",key.substring(13));
                    return("");
                }
                if (parts[2].equals("setpoint")) {
                    if (parts[3].equals("temp")) {
                        // User change temp of a zone
                        SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint",parts[4]);
                    } else if (parts[3].equals("mode")) {
                        // Set mode
                        String mode = SystemState.ioGet(serverName+".temp."+parts[1]+".setpoint.mode");
                        String cumode = SystemState.ioGet(serverName+".temp.setpoint.mode");
                        if (mode.equals("man")) {
                            if (cumode.equals("man")) {
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","protection");
                            } else {
                                // Mode of zone is "man" but central is in other mode so set mode to auto
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","auto");
                            }
                        } else if (mode.equals("auto")) {
                            SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","protection");
                        } else if (mode.equals("protection")) {
                            SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","off");
                        } else if (mode.equals("off")) {
                            if (cumode.equals("off") || cumode.equals("protection")) {
                                // Set the zone setpoint to its current temperature, rounded down to a multiple of 5
                                int temp = Integer.parseInt(SystemState.ioGet(serverName+".temp."+parts[1]+".temp"))/5*5;
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint",Integer.toString(temp));
                            } else
                                SystemState.ioSet(serverName+".temp."+parts[1]+".setpoint","auto");
                        }
                    }
                } else if (parts[2].equals("unlock")) {
                    SystemState.ioSet(serverName+".temp."+parts[1],"unlock");
                }
            }
        } catch (Exception e) {
        }
        return("");
    }
}
