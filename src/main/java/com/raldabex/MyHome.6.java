package com.raldabex;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

class MyHome {
    private String serverName;

    private int language = Configuration.language <= 2 ? Configuration.language : 0;
    private boolean online = false;
    private HashSet<String> securityAlarms = new HashSet<String>();
    private int tempMode = -1;
    private tempZone[] tempZonesStatus = null;
    private Properties myHomeFileProperties = new Properties();
    private long myHomeFileLastModified = 0;

    private void tempCentralUnitUIUpdate(String forcedSetpointMode, String forcedSetpoint) {
        StringBuffer sb = new StringBuffer();
        String setpointmode;
        String setpoint;
        boolean forced = false;
        String mode = (String)ioRead(4, "mode");
        if(forcedSetpointMode != null) {
            setpointmode = forcedSetpointMode;
            setpoint = forcedSetpoint;
            forced = true;
        } else if(forcedSetpoint != null) {
            setpointmode = "man";
            setpoint = forcedSetpoint;
            forced = true;
        } else {
            setpointmode = (String)ioRead(4, "setpoint.mode");
            setpoint = (String)ioRead(4, "setpoint");
        }
        if("summer".equals(mode)) {
            sb.append(TEXT[language][2]);
            sb.append(' ');
        } else if("winter".equals(mode)) {
            sb.append(TEXT[language][3]);
            sb.append(' ');
        }
        if("off".equals(setpointmode)) {
            sb.append(TEXT[language][1]);
        } else if("protection".equals(setpointmode)) {
            sb.append(TEXT[language][6]);
        } else if("man".equals(setpointmode)) {
            sb.append(TEXT[language][5]);
            sb.append(' ');
            sb.append(Integer.parseInt(setpoint) / 10.0);
            sb.append(" &deg;C");
        } else if("auto".equals(setpointmode)) {
            sb.append(TEXT[language][22]);
            sb.append(' ');
            sb.append(setpoint);
        } else if("scenario".equals(setpointmode)) {
            sb.append(TEXT[language][18]);
            sb.append(' ');
            sb.append(setpoint);
        } else if("away".equals(setpointmode)) {
            sb.append(TEXT[language][19]);
            sb.append(' ');
            sb.append(setpoint);
            sb.append(' ');
            sb.append(TEXT[language][21]);
        } else if("holiday".equals(setpointmode)) {
            sb.append(TEXT[language][20]);
            if(!setpoint.equals("1")) {
                sb.append(' ');
                sb.append(setpoint);
            }
        }
        if(forced) {
            sb.append(" *");
        }
        SystemState.uiSet(serverName + ".temp.status", "value", sb.toString());
    }

    private void tempZoneUpdate(boolean events, int zone, int what) {
        String humanSetpoint = "";
        boolean setpointValidity = true;
        boolean setpointForcedLocally = false;
        int mode = tempMode;
        if (what == 12) { /* set12 */   // +1, +2, +3, -1, -2 o -3 *
            switch(tempZonesStatus[zone].set13) {
                case 0:
                case 4:
                case 5:
                    tempZonesStatus[zone].set14 = tempZonesStatus[zone].set12;
                    break;
                case 1:
                case 2:
                case 3:
                    tempZonesStatus[zone].set14 = tempZonesStatus[zone].set12 - (10 * tempZonesStatus[zone].set13);
                    break;
                case 11:
                case 12:
                case 13:
                    tempZonesStatus[zone].set14 = tempZonesStatus[zone].set12 + (10 * (tempZonesStatus[zone].set13 - 10));
                    break;
            }
        }
        switch(tempZonesStatus[zone].set13) { // Priorita 1
            case 0: // * stagione
            case 1: // *+1 stagione
            case 2: // *+2 stagione
            case 3: // *+3 stagione
                ioWrite(events, false, 4, zone + ".setpoint.local", Integer.toString(tempZonesStatus[zone].set13));
                break;
            case 4: // * off
                String unlock = SystemState.ioGet(serverName + ".temp." + zone);
                if("unlock".equals(unlock)) {
                    tempZonesStatus[zone].set13 = 0;
                    break;
                }
                setpointForcedLocally = true;
                if(ioWrite(events, false, 4, zone + ".setpoint.local", "off"))
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", TEXT[language][1]);
                break;
            case 5: // * antigelo
                unlock = SystemState.ioGet(serverName + ".temp." + zone);
                if("unlock".equals(unlock)) {
                    tempZonesStatus[zone].set13 = 0;
                    break;
                }
                setpointForcedLocally = true;
                if(ioWrite(events, false, 4, zone + ".setpoint.local", "protection"))
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", TEXT[language][6]);
                break;
            case 11: // *-1 stagione
            case 12: // *-2 stagione
            case 13: // *-3 stagione
                ioWrite(events, false, 4, zone + ".setpoint.local", "-" + (tempZonesStatus[zone].set13 - 10));
                break;
        }
        switch(tempZonesStatus[zone].mode) { // modalità stagione
            case 0: // estate
                mode = 1;
                break;
            case 1: // inverno
                mode = 0;
                break;
            case 102: // antigelo inverno
                mode = 0;
                setpointValidity = false;
                ioWrite(events, false, 4, zone + ".setpoint.mode", "protection");
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                break;
            case 202: // antigelo estate
                mode = 1;
                setpointValidity = false;
                ioWrite(events, false, 4, zone + ".setpoint.mode", "protection");
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                break;
        }
        if(setpointValidity) switch(tempZonesStatus[zone].cumode) { // Priorita 2
            case 102: // grandezza inv. antigelo
                setpointValidity = false;
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "protection")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 103: // grandezza inv. spostato
                setpointValidity = false;
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 110: // grandezza inv. manuale
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "man")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][5]);
                }
                break;
            case 111: // grandezza inv. automatico
                mode = 0;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "auto")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][4]);
                }
                break;
            case 202: // grandezza est. antigelo
                setpointValidity = false;
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "protection")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][6]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 203: // grandezza est. spostato
                setpointValidity = false;
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 210: // grandezza est. manuale
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "man")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][5]);
                }
                break;
            case 211: // grandezza est. automatico
                mode = 1;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "auto")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][4]);
                }
                break;
            case 302: // eventi stagione off antigelo
                setpointValidity = false;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
            case 303: // eventi stagione off spostato
                setpointValidity = false;
                if(ioWrite(events, false, 4, zone + ".setpoint.mode", "off")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.mode", "value", TEXT[language][1]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
                }
                break;
        }
        switch(mode) {
            case 0: // inverno
                if(ioWrite(events, false, 4, zone + ".mode", "winter")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode", "value", TEXT[language][3]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.summer", "visible", "false");
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.winter", "visible", "true");
                }
                break;
            case 1: // estate
                if(ioWrite(events, false, 4, zone + ".mode", "summer")) {
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode", "value", TEXT[language][2]);
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.summer", "visible", "true");
                    SystemState.uiSet(serverName + ".temp." + zone + ".mode.label.winter", "visible", "false");
                }
                break;
        }
        if(setpointValidity) {
            if(tempZonesStatus[zone].set14 == -1 || tempZonesStatus[zone].set13 == -1) {
                return;
            }
            switch(tempZonesStatus[zone].set13) {
                case 0: // * stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + " &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14));
                    break;
                case 1: // *+1 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "+1 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 + 10));
                    break;
                case 2: // *+2 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "+2 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 + 20));
                    break;
                case 3: // *+3 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "+3 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 + 30));
                    break;
                case 11: // *-1 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "-1 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 - 10));
                    break;
                case 12: // *-2 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "-2 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 - 20));
                    break;
                case 13: // *-3 stagione
                    humanSetpoint = (tempZonesStatus[zone].set14 / 10.0) + "-3 &deg;C";
                    ioWrite(events, false, 4, zone + ".setpoint", Integer.toString(tempZonesStatus[zone].set14 - 30));
                    break;
                default:
                    return;
            }
            String displayedHumanSetpoint = SystemState.uiGet(serverName + ".temp." + zone + ".setpoint.temp", "value");
            if(!humanSetpoint.equals(displayedHumanSetpoint)) {
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", humanSetpoint);
            }
        } else {
            if(!setpointForcedLocally)
                SystemState.uiSet(serverName + ".temp." + zone + ".setpoint.temp", "value", "");
        }
    }

    private boolean writeClock(OpenBufferedReader in, PrintWriter out) {
        StringBuffer sb = new StringBuffer("*#13**#22*");
        Calendar cal = Calendar.getInstance();
        OpenParser frame;
        String timezone = null;
        try {
            out.print("*#13**22##");
            out.flush();
            while((frame = new OpenParser(in.readOpenFrame())).isData()) {
                if(frame.getWho().equals("13")) {
                    String[] vals = frame.getVals();
                    if(vals != null && vals[0].equals("22")) {
                        timezone = vals[4];
                    }
                }
            }
            if(frame.getType() == 1 && timezone != null) {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);
                if(hour < 10) sb.append('0');
                sb.append(hour);
                sb.append('*');
                if(minute < 10) sb.append('0');
                sb.append(minute);
                sb.append('*');
                if(second < 10) sb.append('0');
                sb.append(second);
                sb.append('*');
                sb.append(timezone);
                sb.append("*0");
                sb.append(dow);
                sb.append('*');
                if(day < 10) sb.append('0');
                sb.append(day);
                sb.append('*');
                if(month < 10) sb.append('0');
                sb.append(month);
                sb.append('*');
                sb.append(year);
                sb.append("##");
                out.print(sb.toString());
                out.flush();
                do {
                    frame = new OpenParser(in.readOpenFrame());
                } while (frame.isData());
                if (frame.getType() == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private byte[] decodeHexOpenString(String data) {
        try {
            byte[] ba = new byte[data.length() / 4];
            int h, l;
            for(int i = 0;i < data.length();i += 4) {
                h = Integer.parseInt(data.substring(i, i + 2));
                l = Integer.parseInt(data.substring(i + 2, i + 4));
                ba[i / 4] = (byte)(h * 16 + l);
            }
            return ba;
        } catch(Exception e) {
            return null;
        }
    }

    private String encodeHexOpenString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        try {
            for(int i = 0;i < data.length;i++) {
                String b = Integer.toHexString(data[i] & 0xff).toUpperCase();
                if(b.length() == 1) b = "0" + b;
                for(int j = 0;j < 2;j++) {
                    char c = b.charAt(j);
                    if(Character.isDigit(c)) {
                        sb.append('0');
                        sb.append(c);
                    } else {
                        sb.append(Integer.toString(c - 'A' + 10));
                    }
                }
            }
            return sb.toString();
        } catch(Exception e) {
            return null;
        }
    }

    private void tempZonesRefresh(int zone) {
        tempZonesStatus[zone].refreshtime = System.currentTimeMillis() + 15000;
    }

    void securityAlarmsReset(boolean events) {
        Iterator<String> i = securityAlarms.iterator();
        while(i.hasNext()) {
            String key = i.next();
            String value = SystemState.ioGet(serverName + ".security." + key);
            if("1".equals(value)) {
                ioWrite(events, false, 5, key, "0");
            }
        }
    }

    void securityZonesModeUI() {
        StringBuffer sb = new StringBuffer();
        for(int z = 1;z <= 8;z++) {
            String v = SystemState.ioGet(serverName + ".security.zone." + z + ".active");
            if("1".equals(v)) {
                sb.append(z);
            } else {
                sb.append('-');
            }
        }
        SystemState.uiSet(serverName + ".security.zones", "value", sb.toString());
    }

    void securityLog(String message) {
        DateFormat displayDateFormat = new SimpleDateFormat("dd/MM HH:mm");
        if(!online) return;
        raldabex.securityLog(serverName + " - " + message);
        for(int i = 20;i >= 2;i--) {
            try {
                SystemState.uiSet(serverName + ".security.log." + i, "value", SystemState.uiGet(serverName + ".security.log." + (i - 1), "value"));
            } catch(Exception e) {
            }
        }
        SystemState.uiSet(serverName + ".security.log.1", "value", displayDateFormat.format(System.currentTimeMillis()).toUpperCase() + " " + message);
    }

    String securityNames(String key) {
        try {
            File f = new File("myhome.ini");
            long t = f.lastModified();
            if (t != 0 && t != myHomeFileLastModified) {
                myHomeFileProperties.clear();
                FileInputStream fis = new FileInputStream(f);
                myHomeFileProperties.load(fis);
                fis.close();
                myHomeFileLastModified = t;
            }
            String name = myHomeFileProperties.getProperty(serverName + ".security." + key +".name");
            if (name != null) {
                return name.toUpperCase();
            }
        } catch (Exception e) {
        }
        String[] sa = key.split("\\.");
        StringBuffer sb = new StringBuffer();
        if (sa[0].equals("zone")) {
            sb.append(TEXT[language][31]);
            sb.append(' ');
            sb.append(sa[1]);
        } else if (sa[0].equals("aux")) {
            sb.append(TEXT[language][32]);
            sb.append(' ');
            sb.append(sa[1]);
        } else if (sa[0].equals("sensor")) {
            sb.append(TEXT[language][33]);
            sb.append(' ');
            sb.append(sa[1]);
        } else {
            sb.append(sa[0]);
            sb.append(' ');
            sb.append(sa[1]);
        }
        return sb.toString().toUpperCase();
    }

}
