package com.raldabex;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;

class MyHome {
    private String serverName;

    private int language=(Configuration.language<=2)?Configuration.language:0;
    boolean isMonitorThread;
    private Hashtable<String,Long> scenesResetTime=new Hashtable<String, Long>();
    private HashSet<String> securityAlarms=new HashSet<String>();
    private boolean securityDelayEndFlag=false;  
    private int tempCentralUnitAddress=0;
    private int tempMode=-1;
    private tempZone[] tempZonesStatus=null;
    private int tempCentralUnitLastManualSetpoint=-200;
    
    private void deviceStateWrite(boolean events, OpenParser frame) {
        int monitorMode=0;
        if(!isMonitorThread) return;
        try {
            String x=SystemState.ioGet(serverName+".monitor");
            if(x==null || "none".equalsIgnoreCase(x)) monitorMode=0;
            else if("ignored".equalsIgnoreCase(x)) monitorMode=1;
            else if("all".equalsIgnoreCase(x)) {
                monitorMode=2;
                ioWrite(events, true, -1, "frame", frame.getFrame());
            }
            switch(frame.getType()) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    if(frame.getWho().equals("0")) {
                        String what=frame.getWhat();
                        String where=frame.getWhere();
                        int separator=what.indexOf('#');
                        if(separator==-1) {
                            int whatn=Integer.parseInt(what);
                            if(whatn>=1 && whatn<=32) {
                                ioWrite(events, true, 0, where+"."+what, "1");
                                scenesResetTime.put(where+"."+what, System.currentTimeMillis()+30000);
                            }
                            else if(whatn==42) ioWrite(events, true, -1, "scene."+where, "erase");
                            else if(whatn==43) ioWrite(events, true, -1, "scene."+where, "lock");
                            else if(whatn==44) ioWrite(events, true, -1, "scene."+where, "unlock");
                            else if(whatn==45) ioWrite(events, true, -1, "scene."+where, "unavailable");
                            else if(whatn==46) ioWrite(events, true, -1, "scene."+where, "full");
                            else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        } else {
                            int what1=Integer.parseInt(what.substring(0, separator));
                            int what2=Integer.parseInt(what.substring(separator+1));
                            if(what2==0) ioWrite(events, true, 0, where+"."+what1, "0");
                            else if(what1==40) ioWrite(events, true, -1, "scene."+where+"."+what2, "record");
                            else if(what1==41) ioWrite(events, true, -1, "scene."+where+"."+what2, "end");
                            else if(what1==42) ioWrite(events, true, -1, "scene."+where+"."+what2, "erase");
                            else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        }
                    }
                    else if(frame.getWho().equals("1")) {   
                        int what=Integer.parseInt(frame.getWhat());
                        String where=frame.getWhere();
                        if(where.charAt(0)=='#') where="g"+where.substring(1);
                        if(what==0 || what==1) ioWrite(events, false, 1, where, frame.getWhat()); 
                        else if(what>=2 && what<=10) ioWrite(events, false, 11, where, frame.getWhat()+"0%");
                        else if(what==19) ioWrite(events, false, 11, where, "fault");
                        else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());                         
                    }
                    else if(frame.getWho().equals("2")) {  
                        String where=frame.getWhere();
                        if(where.charAt(0)=='#') where="g"+where.substring(1);  
                        switch(Integer.parseInt(frame.getWhat())) {
                            case 0: 
                                String state=ioRead(2, where);
                                if(state==null) ioWrite(events, false, 2, where, "unknown");
                                else if(state.equals("up")) ioWrite(events, false, 2, where, "offup");
                                else if(state.equals("down")) ioWrite(events, false, 2, where, "offdown");
                                break;
                            case 1: ioWrite(events, false, 2, where, "up"); break;
                            case 2: ioWrite(events, false, 2, where, "down"); break;
                            default:
                                if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        } 
                    } 
                    else if(frame.getWho().equals("4")) {
                        String where=frame.getWhere();
                        String what=frame.getWhat();
                        if(where.equals(tempCentralUnitAddress==0?"#0":"#0#"+tempCentralUnitAddress)) {
                            if(what.equals("20")) ioWrite(events, false, 4, "control", "0");
                            else if(what.equals("21")) ioWrite(events, false, 4, "control", "1");
                            else if(what.equals("22")) ioWrite(events, true, 4, "zone.off", "1");
                            else if(what.equals("23")) ioWrite(events, true, 4, "zone.protection", "1");
                            else if(what.equals("24")) ioWrite(events, true, 4, "zone.manual", "1");
                            else if(what.equals("30")) ioWrite(events, true, 4, "fault", "1");
                            else if(what.equals("31")) ioWrite(events, true, 4, "battery.fault", "1");
                            else if(what.equals("103")) {
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "off");
                                ioWrite(events, false, 4, "setpoint", "off");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.equals("203")) {
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "off");
                                ioWrite(events, false, 4, "setpoint", "off");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.equals("102")) {
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "protection");
                                ioWrite(events, false, 4, "setpoint", "protection");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.equals("202")) {
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "protection");
                                ioWrite(events, false, 4, "setpoint", "protection");
                                tempCentralUnitUIUpdate(null, null);
                            }
                            else if(what.startsWith("110#")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "man");
                                tempCentralUnitLastManualSetpoint=Integer.parseInt(what.substring(4));
                                ioWrite(events, false, 4, "setpoint", Integer.toString(tempCentralUnitLastManualSetpoint));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("210#")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "man");
                                tempCentralUnitLastManualSetpoint=Integer.parseInt(what.substring(4));
                                ioWrite(events, false, 4, "setpoint", Integer.toString(tempCentralUnitLastManualSetpoint));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("110")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "auto");
                                ioWrite(events, false, 4, "setpoint", what.substring(3));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("210")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "auto");
                                ioWrite(events, false, 4, "setpoint", what.substring(3));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("12")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "scenario");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("22")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "scenario");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("13")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "away");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("23")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "away");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(2))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("115#")) { 
                                tempMode=0;
                                ioWrite(events, false, 4, "mode", "winter");
                                ioWrite(events, false, 4, "setpoint.mode", "holiday");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(4))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                            else if(what.startsWith("215#")) { 
                                tempMode=1;
                                ioWrite(events, false, 4, "mode", "summer");
                                ioWrite(events, false, 4, "setpoint.mode", "holiday");
                                ioWrite(events, false, 4, "setpoint", Integer.toString(Integer.parseInt(what.substring(4))));
                                tempCentralUnitUIUpdate(null, null); 
                            }
                        }
                        else {
                            if(where.charAt(0)=='#') {
                                if(tempCentralUnitAddress==0) where=where.substring(1);
                                else where=where.substring(1, where.lastIndexOf("#"+tempCentralUnitAddress));
                                int z=Integer.parseInt(where);
                                int m=Integer.parseInt(frame.getWhat());
                                if(tempZonesStatus[z].cumode!=m) {
                                    tempZonesStatus[z].cumode=m;
                                    tempZoneUpdate(events, z, -1);
                                    tempZonesRefresh(z);
                                }
                            } else {
                                int z=Integer.parseInt(where);
                                int m=Integer.parseInt(frame.getWhat());
                                if(tempZonesStatus[z].mode!=m) {
                                    tempZonesStatus[z].mode=m;
                                    tempZoneUpdate(events, z, -1);
                                    tempZonesRefresh(z);
                                }                            
                            }
                        }
                    }
                    else if(frame.getWho().equals("5")) {
                        String where=frame.getWhere();
                        switch(Integer.parseInt(frame.getWhat())) {
                            case 0: 
                                if(ioWrite(events, false, 5, "maintenance", "1")) {    
                                    securityLog(TEXT[language][23]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "true");
                                }
                                break;                                
                            case 1: 
                                ioWrite(events, false, 5, "active", "1");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "true");
                                if(ioWrite(events, false, 5, "maintenance", "0")) {     
                                    securityLog(TEXT[language][0]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "false");
                                }
                                break;
                            case 2: 
                                ioWrite(events, false, 5, "active", "0");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "false");
                                break;
                            case 3: 
                                ioWrite(events, true, 5, "delay", "end");
                                if(!securityDelayEndFlag) {
                                    securityDelayEndFlag=true;
                                    securityLog(TEXT[language][26]);
                                }
                                break;
                            case 8: 
                                securityDelayEndFlag=false;
                                if(ioWrite(events, false, 5, "status", "armed")) {    
                                    securityLog(TEXT[language][24]);
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "true");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][24]);   
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false"); 
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                break;
                            case 9: 
                                if(ioWrite(events, false, 5, "status", "off")) {   
                                    securityLog(TEXT[language][25]);  
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "false");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][25]);                           
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false");   
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");                                  
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                ioWrite(events, false, 5, "alarm", "0");
                                securityAlarmsReset(events);
                                break;
                            case 4: 
                            case 10: 
                                if(ioWrite(events, false, 5, "lowbattery", "1")) {    
                                    securityLog(TEXT[language][27]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "true");
                                }
                                break;                                
                            case 5: 
                                if(ioWrite(events, false, 5, "lowbattery", "0")) {    
                                    securityLog(TEXT[language][28]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "false");
                                }
                                break;
                            case 6: 
                                if(ioWrite(events, false, 5, "nopower", "1")) {    
                                    securityLog(TEXT[language][29]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "true");
                                }
                                break;
                            case 7: 
                                if(ioWrite(events, false, 5, "nopower", "0")) {    
                                    securityLog(TEXT[language][30]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "false");
                                }
                                break;
                            case 11:
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".active", "1")) {    
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][0]);
                                    securityZonesModeUI();
                                }
                                break;
                            case 18:
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".active", "0")) {    
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][1]);
                                    securityZonesModeUI();
                                }
                                break; 
                            case 31:
                                if(ioWrite(events, false, 5, "aux."+where.substring(1)+".active", "1")) {
                                    securityLog(securityNames("aux."+where.substring(1))+": "+TEXT[language][34]);
                                }
                                break;     
                            case 15:
                                ioWrite(events, false, 5, "alarm", "1");
                                SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "true");
                                SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                securityAlarms.add("zone."+where.substring(1)+".alarm");
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".alarm", "1")) {
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][34]);
                                }
                                break;
                            case 16:
                                ioWrite(events, false, 5, "alarm", "1");
                                SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "true");
                                SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                SystemState.uiSet(serverName+".security.alarm.type", "value", TEXT[language][35]); 
                                securityAlarms.add("zone."+where.substring(1)+".tamper");
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".tamper", "1")) {
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][35]);
                                }
                                break;
                            case 17:
                                ioWrite(events, false, 5, "alarm", "1");
                                SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "true");
                                SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                SystemState.uiSet(serverName+".security.alarm.type", "value", TEXT[language][36]); 
                                securityAlarms.add("zone."+where.substring(1)+".panic");
                                if(ioWrite(events, false, 5, "zone."+where.substring(1)+".panic", "1")) {
                                    securityLog(securityNames("zone."+where.substring(1))+": "+TEXT[language][36]);
                                }
                                break;
                            case 12:
                                securityAlarms.add("aux."+where.substring(1)+".alarm");
                                if(ioWrite(events, true, 5, "aux."+where.substring(1)+".alarm", "1")) {
                                    securityLog(securityNames("aux."+where.substring(1))+": "+TEXT[language][34]);
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "true");
                                    SystemState.uiSet(serverName+".security.alarm", "value", TEXT[language][34]); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", TEXT[language][38]); 
                                }
                                break;
                            case 13:
                                if(ioWrite(events, false, 5, "aux."+where.substring(1)+".alarm", "0")) {
                                    securityLog(securityNames("aux."+where.substring(1))+": "+TEXT[language][34]+" "+TEXT[language][1]);
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");
                                }
                                break;   
                            case 14:
                                if(ioWrite(events, true, 5, "sensor."+where+".fault", "1")) {
                                    securityLog(securityNames("sensor."+where)+": "+TEXT[language][7]);
                                }
                                break;       
                            case 26:
                                if(ioWrite(events, false, 5, "programming", "1")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][0]);
                                }
                                break;
                            case 27:
                                if(ioWrite(events, false, 5, "programming", "0")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][1]);
                                }
                                break;
                            default:
                                if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        }
                    }
                    else if(frame.getWho().equals("9")) {
                        ioWrite(events, true, 9, frame.getWhere(), frame.getWhat());
                    }
                    else if(frame.getWho().equals("15")) { 
                        String what=frame.getWhat();
                        String where=frame.getWhere();
                        int separator=what.indexOf('#');
                        if(separator==-1) ioWrite(events, true, 15, where+"."+what, "on");
                        else {
                            String what1=what.substring(0, separator);
                            String what2=what.substring(separator+1);
                            if(what2.equals("1")) ioWrite(events, true, 15, where+"."+what1, "off");
                            else if(what2.equals("2")) ioWrite(events, true, 15, where+"."+what1, "offlong");
                            else if(what2.equals("3")) ioWrite(events, true, 15, where+"."+what1, "onrepeat");
                        }
                    }
                    else if(frame.getWho().equals("25")) {
                        String what=frame.getWhat();
                        String where=frame.getWhere();
                        int separator=what.indexOf('#');
                        if(separator!=-1) {
                            String what1=what.substring(0, separator);
                            String what2=what.substring(separator+1);
                            if(what1.equals("21"))  ioWrite(events, true, 25, where+"."+what2, "on"); 
                            else if(what1.equals("22")) ioWrite(events, true, 25, where+"."+what2, "onlong");
                            else if(what1.equals("23")) ioWrite(events, true, 25, where+"."+what2, "onrepeat");
                            else if(what1.equals("24")) ioWrite(events, true, 25, where+"."+what2, "offlong");   
                            else if(what1.equals("31")) ioWrite(events, what2.equals("1"), 25, where, "on");
                            else if(what1.equals("32")) ioWrite(events, what2.equals("1"), 25, where, "off");                            
                        }
                    }
                    else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    break;
                case 3:
                    if(frame.getWho().equals("5")) {
                        int where=Integer.parseInt(frame.getWhere());
                        switch(where) {
                            case 0: 
                                if(ioWrite(events, false, 5, "maintenance", "1")) {    
                                    securityLog(TEXT[language][23]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "true");
                                }
                                break;                                
                            case 1: 
                                ioWrite(events, false, 5, "active", "1");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "true");
                                if(ioWrite(events, false, 5, "maintenance", "0")) {     
                                    securityLog(TEXT[language][0]);
                                    SystemState.uiSet(serverName+".security.status.label.maintenance", "visible", "false");
                                }
                                break;
                            case 2: 
                                ioWrite(events, false, 5, "active", "0");
                                SystemState.uiSet(serverName+".security.status.label.active", "visible", "false");
                                break;
                            case 3: 
                                ioWrite(events, true, 5, "delay", "end");
                                if(!securityDelayEndFlag) {
                                    securityDelayEndFlag=true;
                                    securityLog(TEXT[language][26]);
                                }
                                break;
                            case 8: 
                                securityDelayEndFlag=false;
                                if(ioWrite(events, false, 5, "status", "armed")) {    
                                    securityLog(TEXT[language][24]);
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "true");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][24]);   
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false"); 
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                break;
                            case 9: 
                                if(ioWrite(events, false, 5, "status", "off")) {   
                                    securityLog(TEXT[language][25]);  
                                    SystemState.uiSet(serverName+".security.status.label.armed", "visible", "false");
                                    SystemState.uiSet(serverName+".security.status", "value", TEXT[language][25]);                           
                                    SystemState.uiSet(serverName+".security.alarm.label.intrusion", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.tamper", "visible", "false");
                                    SystemState.uiSet(serverName+".security.alarm.label.panic", "visible", "false");   
                                    SystemState.uiSet(serverName+".security.alarm.label.aux", "visible", "false");                                  
                                    SystemState.uiSet(serverName+".security.alarm", "value", ""); 
                                    SystemState.uiSet(serverName+".security.alarm.type", "value", ""); 
                                }
                                ioWrite(events, false, 5, "alarm", "0");
                                securityAlarmsReset(events);
                                break;
                            case 4: 
                            case 10: 
                                if(ioWrite(events, false, 5, "lowbattery", "1")) {    
                                    securityLog(TEXT[language][27]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "true");
                                }
                                break;                                
                            case 5: 
                                if(ioWrite(events, false, 5, "lowbattery", "0")) {    
                                    securityLog(TEXT[language][28]);
                                    SystemState.uiSet(serverName+".security.lowbattery.label", "visible", "false");
                                }
                                break;
                            case 6: 
                                if(ioWrite(events, false, 5, "nopower", "1")) {    
                                    securityLog(TEXT[language][29]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "true");
                                }
                                break;
                            case 7: 
                                if(ioWrite(events, false, 5, "nopower", "0")) {    
                                    securityLog(TEXT[language][30]);
                                    SystemState.uiSet(serverName+".security.acfault.label", "visible", "false");
                                }
                                break;
                            case 26:
                                if(ioWrite(events, false, 5, "programming", "1")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][0]);
                                }
                                break;
                            case 27:
                                if(ioWrite(events, false, 5, "programming", "0")) {    
                                    securityLog(TEXT[language][37]+" "+TEXT[language][1]);
                                }
                                break;
                            default:
                                if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                        }
                    } else {
                        if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    }
                    break;
                case 4:
                    if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    break;
                case 6:
                    if(frame.getWho().equals("4")) {
                        String where=frame.getWhere();
                        String vals[]=frame.getVals();
                        if("0".equals(vals[0])) {
                            String t=vals[1].substring(vals[1].charAt(1)=='0'?2:1);
                            if(where.length()==3) {
                                int zone=Integer.parseInt(where.substring(1,3));
                                if( ioWrite(events, false, 4, (zone)+"."+where.substring(0, 1)+".temp", t) ) tempZonesRefresh(zone);
                            } else {
                                int zone=Integer.parseInt(where);
                                tempZonesStatus[zone].temp=Integer.parseInt(t);
                                
                                if(ioWrite(events, false, 4, where+".temp", t)) {
                                    tempZonesRefresh(zone);
                                     SystemState.uiSet(serverName+".temp."+zone+".temp", "value", (Integer.parseInt(t)/10d)+" &deg;C");
                                }
                            }
                        }
                        else if("12".equals(vals[0])) {
                            int z=Integer.parseInt(where);
                            int t=Integer.parseInt(vals[1]);
                            if(tempZonesStatus[z].set12!=t) {
                                tempZonesStatus[z].set12=t;
                                tempZoneUpdate(events, z, 12);  
                                tempZonesRefresh(z);
                            }
                        }
                        else if("13".equals(vals[0])) {
                            int z=Integer.parseInt(where);                        
                            int m=Integer.parseInt(vals[1]);
                            if(tempZonesStatus[z].set13!=m) {
                                if(m==4 || m==5) ioWrite(true, true, 4, Integer.toString(z), "lock");
                                tempZonesStatus[z].set13=m;
                                tempZoneUpdate(events, z, 13);  
                                tempZonesRefresh(z);
                            }       
                        }
                        else if("14".equals(vals[0])) {
                            int z=Integer.parseInt(where);
                            int t=Integer.parseInt(vals[1]);
                            if(tempZonesStatus[z].set14!=t) {
                                tempZonesStatus[z].set14=t;
                                tempZoneUpdate(events, z, 14);
                                tempZonesRefresh(z);
                            }
                        }
                        else if("19".equals(vals[0])) {
                            int cstatus=-1;
                            int hstatus=-1;
                            switch(Integer.parseInt(vals[1])) {
                                case 0: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "0")) {
                                        cstatus=0;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 1: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {
                                        cstatus=1;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 2: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "opening")) {
                                        cstatus=1;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 3: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "closing")) {
                                        cstatus=0;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 4: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "stop")) {
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 5: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "0")) {
                                        cstatus=0;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "off")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][1]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                        } 
                                    }                                
                                break;
                                case 6: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {
                                        cstatus=1;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "min")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][8]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "true");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                        }
                                    }                                
                                break; 
                                case 7: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {
                                        cstatus=1;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "med")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][9]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "true");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                        }   
                                    }                             
                                break;
                                case 8: 
                                    if(ioWrite(events, false, 4, where+".cooling.status", "1")) {            
                                        cstatus=1;
                                    }
                                    if("summer".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "max")) {
                                            tempZonesFanUI( where, true);
                                            SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][10]);
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                            SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "true");
                                        } 
                                    }                              
                                break;                                                        
                            }         
                            switch(Integer.parseInt(vals[2])) {
                                case 0: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "0")) {
                                        hstatus=0;
                                        tempZonesFanUI( where, false);
                                    }
                                break;
                                case 1: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {
                                        hstatus=1;
                                        tempZonesFanUI( where, false);
                                    }                                
                                break;    
                                case 2: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "opening")) {
                                        hstatus=1;
                                        tempZonesFanUI( where, false);
                                    }                                
                                break;
                                case 3: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "closing")) {
                                        hstatus=0;
                                        tempZonesFanUI( where, false);
                                    }                                
                                break; 
                                case 4: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "stop")) {
                                        tempZonesFanUI( where, false);
                                    }                                
                                break;    
                                case 5: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "0")) {
                                        hstatus=0;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "off")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][1]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                            } 
                                        }
                                    }                                
                                break;
                                case 6: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {
                                        hstatus=1;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "min")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][8]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "true");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                            } 
                                        }
                                    }                                
                                break; 
                                case 7: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {
                                        hstatus=1;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "med")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][9]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "true");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "false");
                                            } 
                                        }
                                    }                                
                                break; 
                                case 8: 
                                    if(ioWrite(events, false, 4, where+".heating.status", "1")) {            
                                        hstatus=1;
                                    }
                                    if("winter".equals(ioRead(4, where+".mode"))) {
                                        if(ioWrite(events, false, 4, where+".fan", "max")) {
                                            if("winter".equals(ioRead(4, where+".mode"))) {
                                                tempZonesFanUI( where, true);
                                                SystemState.uiSet(serverName+".temp."+where+".fan", "value", TEXT[language][10]);
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.min", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.med", "visible", "false");
                                                SystemState.uiSet(serverName+".temp."+where+".fan.label.max", "visible", "true");
                                            } 
                                        }
                                    }                                
                                break;                                                          
                            }                 
                            switch(cstatus) {
                                case 0: if("summer".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][1]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "true");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "false");
                                } break;
                                case 1: if("summer".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][0]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "true");
                                } break;
                            }
                            switch(hstatus) {
                                case 0: if("winter".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][1]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "true");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "false");
                                } break;
                                case 1: if("winter".equals(ioRead(4, where+".mode"))) {
                                    SystemState.uiSet(serverName+".temp."+where+".status", "value", TEXT[language][0]);
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.off", "visible", "false");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.heating", "visible", "true");
                                    SystemState.uiSet(serverName+".temp."+where+".status.label.cooling", "visible", "false");
                                } break; 
                            }                                                                     
                        }
                        else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    }
                    else if(frame.getWho().equals("3")) {
                        if(frame.getWhere().equals("10")) {
                            String vals[]=frame.getVals();
                            switch(Integer.parseInt(vals[0])) {
                                case 1:
                                    ioWrite(events, true, -1, "load.voltage", vals[1]);
                                    break;
                                case 2:
                                    ioWrite(events, true, -1, "load.current", vals[1]);
                                    break;
                                case 3:
                                    ioWrite(events, true, -1, "load.power", vals[1]);
                                    break;
                                case 4:
                                    ioWrite(events, true, -1, "load.energy", vals[1]);
                                    break;
                            }
                        }                        
                    }
                    else if(frame.getWho().equals("13")) {
                        String vals[]=frame.getVals();
                        if(vals!=null) {
                            if(vals[0].equals("22")) {  // date and time
                                Calendar cal=Calendar.getInstance();
                                cal.clear();
                                cal.set(Integer.parseInt(vals[8]), Integer.parseInt(vals[7])-1, Integer.parseInt(vals[6]), Integer.parseInt(vals[1]), Integer.parseInt(vals[2]), Integer.parseInt(vals[3]));
                                ioWrite(events, false, -1, "clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()));
                                ioWrite(events, false, -1, "clock.delta", Long.toString((cal.getTimeInMillis()-System.currentTimeMillis())/1000));
                            }
                        }                        
                    }
                    else if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
                    break;
                default:
                    if(monitorMode==1) ioWrite(events, true, -1, "frame", frame.getFrame());
            }
        } catch(Exception e) {
        }       
    }
}
