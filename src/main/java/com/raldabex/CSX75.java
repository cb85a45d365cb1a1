/*
 * Drives an alarm panel over a serial port using framed binary requests. It mirrors the system,
 * partition and zone states into SystemState names prefixed with the server name, and with GUI
 * support also into userBase widgets. monitor reads the server options and runs init to learn the
 * firmware, panel ID, PIN length, partitions and zones. It does one quiet first poll, then loops:
 * it drains the command queue, polls status and runs the timed GUI clears until the ioMonitor
 * quits. Every exchange goes through send, which checksums, stuffs, writes and reads back one
 * frame, and then through processResponse, which dispatches on the message ID and updates
 * Partition and Zone objects. Those objects publish changes through ioWrite and securityLog, and
 * the request frames are shared fields patched in place before each send.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each instance holds the options, GUI log, PIN entry and last-seen panel state of one I/O server,
 * chosen by the index passed to monitor. The keypad and CS507 entry points use the same fields.
 */
public class CSX75 {
    /**
     * Command families picked in processCommand from the id prefix. commandExecutor branches on
     * them, and the int passed with a family is a partition number, a zone number or a CS507
     * module address depending on the family.
     */
    private enum Cmd {GLOBAL, PARTITION, ZONE, CS507, SYSTEM, X10}
    /**
     * Routes messages to the raldabex logs by mode. EVENT prints when either events or verbose
     * logging is configured, and VERBOSE only with verbose logging. LOG, ERROR and SECURITY always
     * go to their own log.
     */
    private static class Logger {
        private enum Mode {LOG, EVENT, VERBOSE, ERROR, SECURITY}
        static void log(Mode m, String msg) {
            switch (m) {
                case LOG: raldabex.messageLog(msg); break;
                case EVENT: if (Configuration.eventsLog || Configuration.verboseLog) raldabex.messageLog(msg); break;
                case VERBOSE: if (Configuration.verboseLog) raldabex.messageLog(msg); break;
                case ERROR: raldabex.errorLog(msg); break;
                case SECURITY: raldabex.securityLog(msg); break;
            }
        }
    }
    public static final String[] WebObjects = new String[]{"csx75"};
    private String serverName;
    private String commPort;
    /**
     * Outbound command queue for this server, taken from Configuration by index. Entries have the
     * form id=value, and both the main loop and polling take them off.
     */
    private ArrayBlockingQueue<String> ioqtx;
    /**
     * Column of LOG_STRINGS to use, 0, 1 or 2, set in monitor from Configuration.language.
     */
    private int language;
    private DateFormat dateFormat;
    private Vector<String> logs;
    /**
     * guiSupport gates every userBase widget update. genEvents chooses between event-raising and
     * silent state writes: it starts from the startupevents option for the first poll and is
     * forced true when the main loop starts. genLogs stays false until that first poll is done.
     */
    private boolean guiSupport = true, genEvents = false, genLogs = false;
    /**
     * Milliseconds the main loop waits on the command queue between polls. The pollinterval option
     * is given in seconds, so 5 becomes 5000.
     */
    private long pollinterval = 3000;
    /**
     * Configured PIN, one decimal digit per byte, used for commands that do not come from the
     * on-screen keypad. Null means such commands are refused.
     */
    private byte[] pin = null;
    /**
     * logSize caps the GUI log kept in memory and persisted. maxZone is how many zone status
     * requests init sends during the zone scan.
     */
    private int logSize = 20, maxZone = 168;
    
    /**
     * Localized security-log texts, one row per event and one column per language index. Rows 0 to
     * 11 are followed by a zone tag and name, and rows 12 to 28 by a partition number; row 14 also
     * has %U replaced by the user. Rows 29 onwards stand alone. Callers index rows by number, so
     * inserting or reordering rows shifts every message after that point.
     */
    private final static String [][] LOG_STRINGS = {
        {"Tamper - ","Manomissione - ","Sabotage - "},
        {"Tamper restore - ","Manomissione ripristinata - ","Sabotage restauree - "},
        {"Trouble - ","Problema - ","Probleme - "},
        {"Trouble restore - ","Problema ripristinato","Probleme restauree - "},
        {"Bypass - ","Esclusione - ","Exclusion - "},
        {"Bypass restore - ","Esclusione disattivata - ","Exclusion d\uFFFDsactivee - "},
        {"Inhibited - ","Inibizione - ","Inhibition - "},
        {"Inhibited restore - ","Inibizione disattivata - ","Inhibition d\uFFFDsactivee - "},
        {"Low battery - ","Batteria scarica - ","Batterie basse - "},
        {"Low battery restore - ","Batteria ripristinata - ","Batterie retablie - "},
        {"Loss of supervision - ","Perdita supervisione - ","Manque surveillance - "},
        {"Loss of supervision restore - ","Supervisione ripristinata - ","Surveillance restauree - "},
        {"Alarm - Partition ","Allarme - Area ","Alarme - Zone "},
        {"Alarm restore - Partition ","Allarme ripristinato - Area ","Alarme restauree - Zone "},
        {"Login user: %U - Partition ","Login utente: %U - Area ","Login utilisateur: %U - Zone "},
        {"Fire trouble - Partition ","Problema incendio - Area ","Probleme incendie - Zone "},
        {"Fire trouble restore - Partition ","Problema incendio ripristinato - Area ","Probl\uFFFDme incendie restauree - Zone "},
        {"Fire - Partition ","Incendio - Area ","Incendie - Zone "},
        {"Fire restore - Partition ","Incendio ripristinato - Area ","Incendie restauree - Zone "},
        {"TLM fault - Partition ","TLM guasto - Area ","TLM echec - Zone "},
        {"TLM fault restore - Partition ","TLM ripristinato - Area ","TLM restauree - Zone "},
        {"Disarmed - Partition ","Disinserito - Area ","Desarmer - Zone "},
        {"Armed (away) - Partition ","Inserito (totale) - Area ","Armee (total) - Zone "},
        {"Armed (stay) - Partition ","Inserito (perimetrale) - Area ","Armee (perimetre) - Zone "},
        {"Tamper - Partition ","Manomissione - Area ","Sabotage - Zone "},
        {"Tamper restore - Partition ","Manomissione ripristinata - Area ","Sabotage restauree - Zone "},
        {"Cancel - Partition ","Annulla - Area ","Annuler - Zone "},
        {"Exit error - Partition ","Errore uscita - Area ","Erreur sortie - Zone "},
        {"Re-exit - Partition ","Riavvio uscita - Area ","Redemarrer sortie - Zone "},
        {"Fail to communicate","Comunicazione mancata","Communication \uFFFDchec"},
        {"Communication restore","Ripristino comunicazione","Communication restauree"},
        {"Fuse fault","Fusibile guasto","Fusible echec"},
        {"Fuse fault restore","Fusibile ripristinato","Fusible restauree"},
        {"Panel tamper","Manomissione pannello","Sabotage panneau"},
        {"Panel tamper restore","Manomissione pannello ripristinata","Sabotage panneau restauree"},
        {"Siren tamper","Manomissione sirena","Sabotage sirene"},
        {"Siren tamper restore","Manomissione sirena ripristinata","Sabotage sirene restauree"},
        {"Low battery","Batteria scarica","Batterie basse"},
        {"Low battery restore","Batteria ripristinata","Batterie retablie"},
        {"AC fail","AC guasto","AC echec"},
        {"AC fail restore","AC ripristinato","AC restauree"},
        {"Expander tamper","Manomissione espansore","Sabotage extenseur"},
        {"Expander tamper restore","Manomissione espansore ripristinata","Sabotage extenseur restauree"},
        {"Expander AC fail","AC espansore guasto","AC extenseur echec"},
        {"Expander AC fail restore","AC espansore ripristinato","AC extenseur restauree"},
        {"Expander low battery","Batteria espansore scarica","Batterie extenseuer basse"},
        {"Expander low battery restore","Batteria espansore ripristinata","Batterie extenseuer restauree"},
        {"Expander failure","Espansore guasto","Extenseuer echec"},
        {"Expander failure restore","Espansore ripristinato","Extenseuer restauree"},
        {"Bus line fault","Linea bus guasta","Ligne de bus echec"},
        {"Bus line fault restore","Linea bus ripristinata","Ligne de bus restauree"},
        {"Walk test mode on","Walk test attivato","Walk test active"},
        {"Walk test mode off","Walk test disattivato","Walk test desactive"}
    };

    /**
     * Runs the whole life of one I/O server connection on the calling thread. It returns only
     * after the ioMonitor sets quit, an interrupt or restart command arrives, or an exception
     * escapes. The server is flagged uninitialized both at entry and on exit. me.heartbeat is
     * refreshed after each successful exchange, and me.quit is checked between requests, so a stop
     * request is seen even in the middle of a poll.
     */
    void monitor(int ioIndex, ioMonitor me) {
        SystemState.ioServersInitializedSet(ioIndex, false);
        
        // Name, port and queue are looked up by the same index, so the Configuration vectors must
        // stay aligned per server.
        serverName=Configuration.ioServersName.elementAt(ioIndex);
        commPort=Configuration.ioServersComm.elementAt(ioIndex);
        ioqtx=Configuration.ioQueueTx.elementAt(ioIndex);
        
        raldabex.messageLog("ioMonitor - started ["+serverName+"]");
        
        // add system dependent options
        String[] options=Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        // Options are comma-separated name=value pairs, for example
        // gui=false,pollinterval=5,pin=1234. Names and values are lower-cased, and a name with no
        // value means true. A bad value keeps the default, logs an error and does not stop the
        // remaining options.
        for(int i=0;i<options.length;i++) {
            String[] parts=options[i].split("=");
            // split drops trailing empty strings, so an option that is only = yields an empty
            // array and is skipped. An empty option yields one empty name that matches no branch.
            if(parts.length<1) continue;
            String param=parts[0].trim().toLowerCase();
            String value=parts.length==1?"true":parts[1].trim().toLowerCase();
            if(param.equalsIgnoreCase("gui")) {
                if(value.equalsIgnoreCase("true")) guiSupport=true;
                else if(value.equalsIgnoreCase("false")) guiSupport=false;
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - gui ignored");
            }
            else if(param.equalsIgnoreCase("startupevents")) {
                if(value.equalsIgnoreCase("true")) genEvents=true;
                else if(value.equalsIgnoreCase("false")) genEvents=false;
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - startupevents ignored");
            }
            else if(param.equalsIgnoreCase("pollinterval")) {
                try {
                    // Zero and negative intervals are sent to the catch below, the same as
                    // non-numbers.
                    int itvl=Integer.parseInt(value); if(itvl<1) throw new Exception();
                    pollinterval=itvl*1000;
                }
                catch(Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - pollinterval ignored");
                }
            }
            else if(param.equalsIgnoreCase("pin")) {
                try {
                    // Only 4 or 6 characters are accepted, and each must parse as a single decimal
                    // digit. So 1234 becomes the bytes 1,2,3,4, and any letter or sign aborts the
                    // option.
                    if((value.length()!=4) && (value.length()!=6)) throw new Exception();
                    byte[] pinTemp=new byte[value.length()];
                    for(int c=0;c<value.length();c++) { byte d=Byte.parseByte(value.charAt(c)+""); pinTemp[c]=d; }
                    // pin is replaced only after every digit has parsed, so a bad value leaves the
                    // previous PIN in place.
                    pin=pinTemp;
                }
                catch(Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - pin ignored");
                }
            }
            else if(param.equalsIgnoreCase("logsize")) {
                try {
                    // Zero is accepted and means uiSet keeps no log entries in memory.
                    int l=Integer.parseInt(value); if(l<0) throw new Exception();
                    logSize=l;
                }
                catch(Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - logsize ignored");
                }
            }
            else if(param.equalsIgnoreCase("maxzone")) {
                try {
                    // maxZone must be at least 1; zero or a negative number keeps the default of
                    // 168.
                    int m=Integer.parseInt(value); if(m<=0) throw new Exception();
                    maxZone=m;
                }
                catch(Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - maxzone ignored");
                }
            }
        }
        
        // set language, date format
        switch(Configuration.language) {
            // Language 1 and 2 select Italian and French month names and log texts; any other
            // value falls back to English with index 0. All three use the same day, short month
            // and time pattern.
            case 1:
                dateFormat=new SimpleDateFormat ("dd MMM HH:mm:ss", Locale.ITALIAN);
                language=1;
                break;
            case 2:
                dateFormat=new SimpleDateFormat ("dd MMM HH:mm:ss", Locale.FRENCH);
                language=2;
                break;
            default:
                dateFormat=new SimpleDateFormat ("dd MMM HH:mm:ss", Locale.ENGLISH);
                language=0;
        }
        
        // set log
        loadLogs();
        
        // With GUI support the instance registers itself with PluginsWrapper under the server name
        // and resets the zone list widget. updateZonesList fills the list once init has found the
        // zones.
        if(guiSupport) {
            // register plugin
            PluginsWrapper.register(serverName, 30, this);
            
            // initial zones list update
            userBase.uiSet(serverName+".zones.list", "panel", "false");
        }
        
        try {
            // The heartbeat is stamped before init starts, and init stamps it again after each
            // reply of the zone scan.
            me.heartbeat=System.currentTimeMillis();
            
            // execute initialization
            init(me);
            
            // set start up related status
            initStatus=false;
            
            // query status/condition
            polling(me, false);
            
            // activate logs
            genLogs=true;
            
            // write connection state
            SystemState.ioServersInitializedSet(ioIndex, true);
            // Online is published before the startup user code and events run, so they already see
            // the connection as online.
            ioWrite(true, "connection", "online");
            securityLog("Online");
            // A failure inside the user startup code is logged and does not stop the monitor.
            try { userCode.IOStartupEvent(ioIndex); }
            catch(Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e); }
            
            // execute I/O start up related user events
            if(ioIndex>0) events.eventsExec("IOSTART"+ioIndex, 0, 0, null);
            else events.eventsExec("IOSTART", 0, 0, null);
            // Startup events fire under both the index form (plain IOSTART for index 0) and the
            // server-name form, so rules may target either.
            events.eventsExec("IOSTART"+serverName, 0, 0, null);
            
            // update GUI
            if(guiSupport) updateZonesList();
            
            // start monitor
            String cmd=null;
            // From here on every state change raises events, whatever the startupevents option
            // chose for the first poll.
            genEvents=true;
            while(!me.quit) {
                // Waits up to pollinterval for a command. When one arrives, it and every command
                // already queued run before the next poll, so a burst of commands is not spread
                // over several status cycles.
                if((cmd=ioqtx.poll(pollinterval, TimeUnit.MILLISECONDS))!=null) {
                    do { if(processCommand(cmd)) me.heartbeat=System.currentTimeMillis(); } while(((cmd=ioqtx.poll())!=null));
                }
                
                // polling also drains the queue between its requests, so a command waits at most
                // about one request-response exchange while a poll is running.
                polling(me, true);
                
                // Runs the timed clearing of the log banner and of a half-typed keypad PIN once
                // per loop pass.
                uiUpdate();
            }
        }
        catch(InterruptedException ie) { Logger.log(Logger.Mode.EVENT, "ioMonitor - killing process - "+ie.getMessage()+" ["+serverName+"]"); }
        catch(Exception e) {
            // Any other exception, including an init failure, ends the monitor after logging;
            // nothing here retries the connection.
            Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception - "+e+" ["+serverName+"]");
            Logger.log(Logger.Mode.ERROR, "ioMonitor - quit ["+serverName+"]");
        }
        
        // write connection state
        SystemState.ioServersInitializedSet(ioIndex, false);
        // Offline is written and logged only if the stored connection value is not already
        // offline, so a connection already marked offline gets no second entry.
        if((SystemState.ioGet(serverName+".connection")==null) || !SystemState.ioGet(serverName+".connection").equals("offline")) {
            ioWrite(true, "connection", "offline");
            securityLog("Offline");
        }
    }
    
    /**
     * Restores the GUI log from the persistent variable written by saveLogs. Entries are separated
     * by a single ;, and a literal ; is stored doubled, so the stored value a;;b;c gives the
     * entries a;b and c. At most logSize entries are read, in saved order with the newest first. A
     * parse failure only logs an error and keeps whatever was loaded so far.
     */
    private void loadLogs() {
        try {
            // read
            StringBuilder sb=new StringBuilder();
            // The vector is recreated even when nothing is stored, so uiSet always has a list to
            // add to.
            logs=new Vector<String>(logSize);
            String persistentlog=SystemState.varGet("__raldabex__csx75."+serverName+".log!");
            if(persistentlog!=null) {
                for(int i=0;i<persistentlog.length();i++) {
                    // add character
                    char c=persistentlog.charAt(i);
                    // A ; followed by another ; is an escaped character: it is appended once and
                    // the second one is skipped. A lone ; ends the current entry.
                    if(c!=';') { sb.append(c); continue; }
                    // escaped separator
                    if((i+1<persistentlog.length()) && (persistentlog.charAt(i+1)==';')) { sb.append(c); i++; continue; }
                    // add entry
                    logs.add(sb.toString());
                    // reached max capacity
                    if(logs.size()>=logSize) break;
                    // read next
                    sb=new StringBuilder();
                }
                // add last
                if((logs.size()<logSize) && (sb.length()>0)) logs.add(sb.toString());
            }
        }
        catch(Exception e) { Logger.log(Logger.Mode.ERROR, "Error loading saved logs ["+serverName+"]"); }
    }

    /**
     * Writes the in-memory log back to the persistent variable in the format loadLogs reads. Each
     * ; inside an entry is doubled and empty entries are dropped. uiSet calls this after every new
     * log line, so the stored log always matches the GUI.
     */
    private void saveLogs() {
        StringBuilder persistentlog=new StringBuilder();
        String line;
        for(int i=0;i<logs.size();i++) {
            line=logs.get(i).replace(";", ";;");
            if(line.length()>0) {
                if(persistentlog.length()>0) persistentlog.append(';');
                persistentlog.append(line);
            }
        }
        SystemState.varSet("__raldabex__csx75."+serverName+".log!", persistentlog.toString());
    }
    
    /**
     * Rebuilds the zone picker. Zones are sorted by name ignoring case; values holds their numbers
     * and labels holds the HTML rows from getListLabel. Both are comma-joined in the same order,
     * so the nth value matches the nth label. Nothing is stored when there are no zones.
     */
    private void updateZonesList() {
        // get values and labels
        StringBuilder values=new StringBuilder(), labels=new StringBuilder();
        ArrayList<Zone> set=new ArrayList<Zone>(zones.values());
        Collections.sort(set, new Comparator<Zone>() {
            public int compare(Zone z1, Zone z2) { return z1.name.toLowerCase().compareTo(z2.name.toLowerCase()); }
        });
        // Each item is prefixed with a comma, and the leading comma is cut off with substring(1)
        // below.
        for(Zone z:set) { values.append(",").append(z.index); labels.append(",").append(z.getListLabel()); }

        // store
        if(values.length()>1) {
            userBase.uiSet(serverName+".zones.list", "values", values.substring(1));
            userBase.uiSet(serverName+".zones.list", "labels", labels.substring(1));
        }
    }
    
    /**
     * Runs once while initStatus is true, so processResponse builds structure instead of
     * publishing state. The interface request yields the firmware string; the status request
     * yields the panel ID, PIN length and partitions; the zone scan yields the zones that belong
     * to a known partition. The order matters because a zone is kept only when its partition
     * already exists. Any failed request aborts with an exception, which monitor logs before
     * quitting.
     */
    private void init(ioMonitor me) throws Exception {
        try {
            // interface configuration request (to get firmware version)
            if(!processResponse(send(interface_config_req))) throw new Exception("interface configuartion request fail");
            me.heartbeat=System.currentTimeMillis();
            
            // system status request (to get panel id)
            if(!processResponse(send(system_status_req))) throw new Exception("system status request fail");
            me.heartbeat=System.currentTimeMillis();
            
            Logger.log(Logger.Mode.EVENT, "ioMonitor - Connection established - Panel ID: "+panelID+", Firmware version: "+firmware+" ["+serverName+"]");
            
            // setup zones
            for(int i=0;i<maxZone;i++) {
                // if no response then maxZone is too big
                zone_status_req[3]=(byte)i;
                // Frames carry zero-based zone numbers and the maps use one-based keys, so request
                // 0 answers for zone 1. Any request that fails aborts init, which is why maxZone
                // must not exceed the number of zones the panel answers for.
                if(!processResponse(send(zone_status_req))) throw new Exception("zone status request fail - check maxzone option");
                me.heartbeat=System.currentTimeMillis();
            }
            
            // load .ini file
            boolean gotZoneNames=loadIniFile();
            
            // setup zone names
            if(!gotZoneNames) {
                // Panel names are fetched only when the ini file gave none. Keys are one-based,
                // hence i-1 in the frame.
                for(int i:zones.keySet()) {
                    zone_name_req[3]=(byte)(i-1);
                    if(!processResponse(send(zone_name_req))) throw new Exception("zone name request fail");
                    me.heartbeat=System.currentTimeMillis();
                }
            }
        }
        catch (Exception e) { throw new Exception("Initialization error: "+e.getLocalizedMessage()); }
    }
    
    /**
     * Relative path of the name file read by loadIniFile. It is protected, so a subclass can
     * override it to point elsewhere.
     */
    protected String getIniFile() { return "csx75.ini"; }
    
    /**
     * Reads names from lines of the form server.user.N=name and server.z.N=name, where server is
     * this server's name; other lines are ignored. A line that fails to parse is logged with its
     * line number and skipped. Returns true when at least one zone line was read, even one naming
     * a zone init did not find. Returns false when the file is missing or cannot be read.
     */
    private boolean loadIniFile() {
        String iniFile=getIniFile();
        
        Logger.log(Logger.Mode.EVENT, "ioMonitor - loading '"+iniFile+"' ["+serverName+"]");
        
        boolean gotZoneNames=false;
        BufferedReader br=null;
        try {
            File f=new File(iniFile);
            // Line counter for error messages, advanced for every line, including ignored ones.
            int l=1;
            try { br=new BufferedReader(new FileReader(f)); } catch(FileNotFoundException e) {
                Logger.log(Logger.Mode.EVENT, "ioMonitor - file '"+iniFile+"' not found ["+serverName+"]");
                return false;
            }
            String line;
            String[] id_name;
            int idx;
            String name;
            while((line=br.readLine())!=null) {
                try {
                    line=line.trim();
                    if(line.startsWith(serverName+".user.")) {
                        id_name=line.split("=");
                        idx=Integer.parseInt(id_name[0].trim().replace(serverName+".user.", ""));
                        name=id_name[1].trim();
                        // Creating a User publishes its name right away.
                        users.put(idx, new User(idx, name));
                    }
                    else if(line.startsWith(serverName+".z.")) {
                        id_name=line.split("=");
                        idx=Integer.parseInt(id_name[0].trim().replace(serverName+".z.", ""));
                        name=id_name[1].trim();
                        // Names for zones that init did not keep are ignored.
                        Zone z=zones.get(idx);
                        if(z!=null) z.setName(name);
                        gotZoneNames=true;
                    }
                }
                catch(Exception e) { Logger.log(Logger.Mode.EVENT, "ioMonitor - error in '"+iniFile+"', line "+l+": "+e.getMessage()+" ["+serverName+"]"); }
                l++;
            }
        }
        catch(Exception e) { Logger.log(Logger.Mode.ERROR, "ioMonitor - error loading '"+iniFile+"' ["+serverName+"]"); return false; }
        finally { try { br.close(); } catch(Exception e) { } }
        
        return gotZoneNames;
    }
    
    /**
     * Handles clicks from the on-screen keypad widgets. id is split at its last dot into a name
     * and a parameter, so digit.7 gives digit and 7, and p1.armed.away gives p1.armed and away.
     * Digits build keypadPin, zones.list and zone.sel drive the per-session zone detail panel, and
     * any other id is set in SystemState under serverName.kpd. plus the name. Returns an empty
     * string when handled or when the GUI is off, and null when handling throws.
     */
    public String keypad(String session, String userId, String id) {
        if(!guiSupport) return "";
        Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: "+id+" ["+serverName+"]");
        
        try {
            int val_idx=id.lastIndexOf('.');
            String name=id.substring(0, val_idx);
            String param=id.substring(val_idx+1);
            
            // Each digit press restarts the ten-second PIN timeout checked in uiUpdate.
            if(name.equals("digit")) {
                pinInputTime=System.currentTimeMillis();
                
                // x steps back one digit. The index can reach -1 when the first digit is removed,
                // and the next digit is then written at index 0 again.
                if(param.equals("x")) { if((keypadPin!=null) && (keypadPinIndex>=0)) keypadPinIndex--; }
                else {
                    byte d=Byte.parseByte(param);
                    // The first digit allocates a buffer of pinDigits bytes, the length read from
                    // the panel; presses beyond that length are ignored. After four presses on a
                    // 4-digit panel the index is 3, which is the value commandExecutor requires.
                    if(keypadPin==null) {
                        keypadPin=new byte[pinDigits];
                        keypadPinIndex=0;
                        keypadPin[0]=d;
                    }
                    else {
                        if(keypadPinIndex<pinDigits-1) keypadPin[++keypadPinIndex]=d;
                    }
                }
                
                // Shows an asterisk, or a blank for x, in the PIN widget of the affected position.
                uiSet("digit", param);
                return "";
            }
            
            // Opens the detail panel for the zone in param in this session only. The session is
            // recorded in zoneSessions so that Zone.setCondition can keep its labels current.
            if(name.equals("zones.list")) {
                Zone z=zones.get(Integer.parseInt(param));
                if(z!=null) {
                    userBase.uiSet(session, serverName+".zone.sel.cont", "visible", "true");
                    userBase.uiSet(session, serverName+".zone.sel.id", "value", Integer.toString(z.index));
                    userBase.uiSet(session, serverName+".zone.sel.name", "value", z.name);
                    userBase.uiSet(session, serverName+".zone.sel.open.label", "visible", (z.open==1)?"true":"false");
                    userBase.uiSet(session, serverName+".zone.sel.alarm.label", "visible", (z.alarmMem==1)?"true":"false");
                    userBase.uiSet(session, serverName+".zone.sel.bypassed.label", "visible", (z.bypassed==1)?"true":"false");
                    userBase.uiSet(session, serverName+".zone.sel.tamper.label", "visible", (z.tamper==1)?"true":"false");
                    // The single warning label combines trouble, low battery and supervision loss.
                    userBase.uiSet(session, serverName+".zone.sel.warning.label", "visible", ((z.trouble==1) || (z.batteryLow==1) || (z.supervisionLoss==1))?"true":"false");
                    Vector<String> s=zoneSessions.get(z.index);
                    if(s==null) s=new Vector<String>();
                    s.add(session); zoneSessions.put(z.index, s);
                }
                
                return "";
            }
            
            // close hides the panel and removes the session from the zone's list, dropping the
            // list once it is empty. bypass toggles the zone the panel currently shows.
            if(name.equals("zone.sel")) {
                if(param.equals("close")) {
                    String currId=userBase.uiGet(session, serverName+".zone.sel.id", "value");
                    userBase.uiSet(session, serverName+".zone.sel.id", "value", "");
                    userBase.uiSet(session, serverName+".zone.sel.cont", "visible", "false");
                    userBase.uiSet(session, serverName+".zone.sel.name", "value", "--");
                    if(currId!=null) {
                        int idx=Integer.parseInt(currId);
                        Vector<String> s=zoneSessions.get(idx);
                        if(s!=null) {
                            s.remove(session);
                            if(s.isEmpty()) zoneSessions.remove(idx);
                        }
                    }
                }
                else if(param.equals("bypass")) {
                    String zoneId=userBase.uiGet(session, serverName+".zone.sel.id", "value");
                    // An empty id means no zone is shown, so nothing is toggled.
                    if((zoneId!=null) && !zoneId.equals("")) SystemState.ioSet(serverName+".z"+zoneId+".bypassed", "toggle");
                }
                return "";
            }
            
            // Any other widget id becomes a SystemState value under a kpd. name. processCommand
            // treats ids that start with kpd. as keypad commands that use the on-screen PIN.
            SystemState.ioSet(serverName+".kpd."+name, param);
            return "";
        }
        catch(Exception e) { Logger.log(Logger.Mode.ERROR, "keypad - error processing command: "+id+" ["+serverName+"] - "+e.getLocalizedMessage()); }
        
        // Reached only when parsing or a widget update threw.
        return null;
    }
    
    /**
     * One status cycle: the system status, then each zone, then each partition, each as its own
     * request. With checkCommands true, the command queue is drained between requests and the
     * cycle returns as soon as quit is set. The first cycle in monitor passes false, so no command
     * runs before startup is complete. A failed request does not stop the cycle; only successes
     * refresh the heartbeat.
     */
    private void polling(ioMonitor me, boolean checkCommands) throws InterruptedException {
        String cmd;
        
        // global status
        if(processResponse(send(system_status_req))) me.heartbeat=System.currentTimeMillis();
        
        // process command queue
        while(checkCommands && !me.quit && ((cmd=ioqtx.poll())!=null)) { if(processCommand(cmd)) me.heartbeat=System.currentTimeMillis(); }
        if(me.quit) return;
        
        // zone status
        for(int i:zones.keySet()) {
            // Map keys are one-based and the frame byte is zero-based, so zone 5 is requested as
            // 4.
            zone_status_req[3]=(byte)(i-1);
            if(processResponse(send(zone_status_req))) me.heartbeat=System.currentTimeMillis();
            
            // process command queue
            while(checkCommands && !me.quit && ((cmd=ioqtx.poll())!=null)) { if(processCommand(cmd)) me.heartbeat=System.currentTimeMillis(); }
            if(me.quit) return;
        }
        
        // partition status
        for(int i:partitions.keySet()) {
            // Partition numbers are sent zero-based in the same way.
            partition_status_req[3]=(byte)(i-1);
            if(processResponse(send(partition_status_req))) me.heartbeat=System.currentTimeMillis();
            
            // process command queue
            while(checkCommands && !me.quit && ((cmd=ioqtx.poll())!=null)) { if(processCommand(cmd)) me.heartbeat=System.currentTimeMillis(); }
            if(me.quit) return;
        }
    }
    
    /**
     * Parses one queued command of the form id=value after lower-casing it and routes it by id.
     * command and clock are system commands, and an id without a dot or with an unknown prefix is
     * global. pN. selects partition N, zN. zone N, cs507.A. module address A, and x10. the X10
     * functions. A leading kpd. marks a keypad command and is stripped first. Other exceptions are
     * logged and reported as true; an InterruptedException, such as the one thrown for restart, is
     * passed up to end the monitor.
     */
    private boolean processCommand(String cmd) throws InterruptedException {
        Logger.log(Logger.Mode.EVENT, "commandExecutor - processing command: "+cmd+" ["+serverName+"]");
        
        cmd=cmd.toLowerCase();
        boolean keypad=false;
        try {
            String[] id_val=cmd.split("=");
            // A command without = throws here and is logged as an error below.
            String id=id_val[0], val=id_val[1];
            
            // For example, kpd.p2.armed=away becomes the id p2.armed with the keypad flag set.
            if(id.startsWith("kpd.")) { keypad=true; id=id.substring(4); }
            if(id.equals("command") || id.equals("clock")) return commandExecutor(cmd, Cmd.SYSTEM, 0, id, val, keypad);
            
            // separate partition/zone index and function
            int dot=id.indexOf('.');
            if(dot==-1) return commandExecutor(cmd, Cmd.GLOBAL, 0, id, val, keypad);
            String prefix=id.substring(0, dot);
            String func=id.substring(dot+1);
            
            // extract (if exists) index from function and execute command
            if(prefix.startsWith("p")) {
                // replace removes every p, so the prefix p2 gives 2.
                int p=Integer.parseInt(prefix.replace("p", ""));
                return commandExecutor(cmd, Cmd.PARTITION, p, func, val, keypad);
            }
            else if(prefix.startsWith("z")) {
                int z=Integer.parseInt(prefix.replace("z", ""));
                return commandExecutor(cmd, Cmd.ZONE, z, func, val, keypad);
            }
            else if(prefix.startsWith("cs507")) {
                // For cs507.3.out2 the prefix is cs507 and func is 3.out2, which splits into
                // address 3 and function out2.
                int dot1=func.indexOf('.');
                String addrStr=func.substring(0, dot1);
                int addr=Integer.parseInt(addrStr);
                func=func.substring(dot1+1);
                return commandExecutor(cmd, Cmd.CS507, addr, func, val, keypad);
            }
            else if(prefix.startsWith("x10")) {
                // The X10 house and unit stay in func, for example a.5.
                return commandExecutor(cmd, Cmd.X10, 0, func, val, keypad);
            }
            else return commandExecutor(cmd, Cmd.GLOBAL, 0, id, val, keypad);
        }
        catch(InterruptedException ie) { throw ie; }
        catch(Exception e) { Logger.log(Logger.Mode.ERROR, "commandExecutor - Error executing command '"+cmd+"': "+e.getMessage()+" ["+serverName+"]"); return true; }
        finally {
            // Any keypad command, handled or not, clears the entered PIN and its display, so each
            // keypad PIN serves exactly one command.
            if(keypad) {
                // reset virtual keypad pin
                keypadPin=null;
                keypadPinIndex=0;
                uiSet("digit", "clear");
            }
        }
    }
    
    /**
     * Builds the request for one decoded command by patching a shared request frame, sends it, and
     * returns whether processResponse accepted the reply. An invalid function or value throws, and
     * processCommand logs it. System commands either throw for restart or read or set the panel
     * clock. Arm, cancel and walk test need a PIN. Zone commands only toggle bypass, CS507
     * commands go through the synchronized module helpers, and X10 commands fill the X10 frame.
     */
    private boolean commandExecutor(String cmd, Cmd type, int index, String function, String val, boolean keypad) throws Exception {
        byte[] command=null;
        int partByte;
        
        // decode command
        if(type==Cmd.SYSTEM) {
            if(function.equals("command")) {
                // The restart request is signalled by throwing InterruptedException, which
                // processCommand rethrows and monitor handles as a normal stop.
                if(val.equals("restart")) throw new InterruptedException("restart command");
            }
            else if(function.equals("clock")) {
                // clock=read sends a fixed request, and the reply is published by the message ID
                // 16 branch of processResponse.
                if(val.equals("read")) return processResponse(send(clock_req_2));
                else { // set clock
                    byte year, month, day, hour, min, weekDay;
                    // Two formats are accepted. With slashes the value is yy/mm/dd-w-hh:mm, which
                    // gives the two-digit year, month, day, weekday and time directly.
                    if(val.contains("/")) {
                        String[] dwt=val.split("-");
                        String date=dwt[0];
                        weekDay=Byte.parseByte(dwt[1]);
                        String time=dwt[2];
                        String[] ymd=date.split("/");
                        year=Byte.parseByte(ymd[0]);
                        month=Byte.parseByte(ymd[1]);
                        day=Byte.parseByte(ymd[2]);
                        String[] hm=time.split(":");
                        hour=Byte.parseByte(hm[0]);
                        min=Byte.parseByte(hm[1]);
                    }
                    else {
                        // Otherwise the value is yyyy-mm-dd hh:mm. The year is reduced modulo 100,
                        // and the weekday comes from a calendar, where DAY_OF_WEEK is 1 for Sunday
                        // through 7 for Saturday. Seconds, if present, are ignored.
                        String[] dt=val.split(" ");
                        String date=dt[0], time=dt[1];
                        String[] ymd=date.split("-");
                        int tempYear, tempMonth, tempDay;
                        tempYear=Integer.parseInt(ymd[0]);
                        tempMonth=Integer.parseInt(ymd[1]);
                        tempDay=Integer.parseInt(ymd[2]);
                        GregorianCalendar cal=new GregorianCalendar();
                        cal.set(Calendar.YEAR, tempYear);
                        // Calendar months are zero-based, hence tempMonth-1; the frame still gets
                        // the one-based month.
                        cal.set(Calendar.MONTH, tempMonth-1);
                        cal.set(Calendar.DAY_OF_MONTH, tempDay);
                        year=(byte)(tempYear%100);
                        month=(byte)tempMonth;
                        day=(byte)tempDay;
                        weekDay=(byte)cal.get(Calendar.DAY_OF_WEEK);
                        String[] hm=time.split(":");
                        hour=Byte.parseByte(hm[0]);
                        min=Byte.parseByte(hm[1]);
                    }
                    set_clock_req[3]=year;
                    set_clock_req[4]=month;
                    set_clock_req[5]=day;
                    set_clock_req[6]=hour;
                    set_clock_req[7]=min;
                    set_clock_req[8]=weekDay;
                    return processResponse(send(set_clock_req));
                }
            }
        }
        else if((type==Cmd.GLOBAL) || (type==Cmd.PARTITION)) {
            // Arm, cancel and walk test all use the primary keypad frame, with the PIN in bytes 3
            // to 5 and the partition mask at byte 7. The other functions use the secondary frame,
            // with the function code at byte 3 and the mask at byte 4.
            if(function.equals("armed")) {
                partByte=7;
                
                // get pin
                byte[] pinTemp=keypad?keypadPin:pin;
                // Keypad commands use the on-screen PIN and need every digit entered, meaning the
                // index must be at pinDigits-1; other commands use the configured pin. Without a
                // PIN the command is dropped but reported as handled.
                if((pinTemp==null) || (keypad && (keypadPinIndex!=pinDigits-1))) {
                    Logger.log(Logger.Mode.EVENT, "commandExecutor - PIN not set - command not allowed: "+cmd+" ["+serverName+"]");
                    return true;
                }
                
                // build command
                command=primary_keypad_func;
                // Two digits go in each byte, the first in the low nibble: PIN 1234 gives 0x21 and
                // 0x43, and byte 5 is 0. A 6-digit PIN 123456 adds 0x65 in byte 5.
                command[3]=(byte)(pinTemp[0] | (pinTemp[1]<<4));
                command[4]=(byte)(pinTemp[2] | (pinTemp[3]<<4));
                if(pinTemp.length>4) command[5]=(byte)(pinTemp[4] | (pinTemp[5]<<4));
                else command[5]=0;
                
                // Value 0 sends code 1 with no arm-state check. away, stay and auto send codes 2,
                // 3 and 5, but are refused while the partition, or for a global command any
                // partition, reports armed.
                if(val.equals("0")) command[6]=1;
                else if(val.equals("away")) {
                    // check system/partition armed
                    if(type==Cmd.PARTITION) {
                        if(partitions.get(index).armed==1) {
                            Logger.log(Logger.Mode.VERBOSE, "commandExecutor - system armed - command not allowed: "+cmd+" ["+serverName+"]");
                            return true;
                        }
                    }
                    else {
                        for(Partition p:partitions.values()) {
                            if(p.armed==1) {
                                Logger.log(Logger.Mode.VERBOSE, "commandExecutor - system armed - command not allowed: "+cmd+" ["+serverName+"]");
                                return true;
                            }
                        }
                    }
                    
                    command[6]=2;
                }
                else if(val.equals("stay")) {
                    // check system/partition armed
                    if(type==Cmd.PARTITION) {
                        if(partitions.get(index).armed==1) {
                            Logger.log(Logger.Mode.VERBOSE, "commandExecutor - system armed - command not allowed: "+cmd+" ["+serverName+"]");
                            return true;
                        }
                    }
                    else {
                        for(Partition p:partitions.values()) {
                            if(p.armed==1) {
                                Logger.log(Logger.Mode.VERBOSE, "commandExecutor - system armed - command not allowed: "+cmd+" ["+serverName+"]");
                                return true;
                            }
                        }
                    }
                    
                    command[6]=3;
                }
                else if(val.equals("auto")) {
                    // check system/partition armed
                    if(type==Cmd.PARTITION) {
                        if(partitions.get(index).armed==1) {
                            Logger.log(Logger.Mode.VERBOSE, "commandExecutor - system armed - command not allowed: "+cmd+" ["+serverName+"]");
                            return true;
                        }
                    }
                    else {
                        for(Partition p:partitions.values()) {
                            if(p.armed==1) {
                                Logger.log(Logger.Mode.VERBOSE, "commandExecutor - system armed - command not allowed: "+cmd+" ["+serverName+"]");
                                return true;
                            }
                        }
                    }
                    
                    command[6]=5;
                }
                else throw new Exception("invalid value");
            }
            else if(function.equals("cancel")) {
                partByte=7;
                
                // get pin
                byte[] pinTemp=keypad?keypadPin:pin;
                if((pinTemp==null) || (keypad && (keypadPinIndex!=pinDigits-1))) {
                    Logger.log(Logger.Mode.EVENT, "commandExecutor - PIN not set - command not allowed: "+cmd+" ["+serverName+"]");
                    return true;
                }
                
                // build command
                command=primary_keypad_func;
                command[3]=(byte)(pinTemp[0] | (pinTemp[1]<<4));
                command[4]=(byte)(pinTemp[2] | (pinTemp[3]<<4));
                if(pinTemp.length>4) command[5]=(byte)(pinTemp[4] | (pinTemp[5]<<4));
                else command[5]=0;
                
                // Cancel accepts only the value 1.
                if(val.equals("1")) command[6]=4;
                else throw new Exception("invalid value");
            }
            else if(function.equals("walk.test")) {
                partByte=7;
                
                // get pin
                byte[] pinTemp=keypad?keypadPin:pin;
                if((pinTemp==null) || (keypad && (keypadPinIndex!=pinDigits-1))) {
                    Logger.log(Logger.Mode.EVENT, "commandExecutor - PIN not set - command not allowed: "+cmd+" ["+serverName+"]");
                    return true;
                }
                
                // build command
                command=primary_keypad_func;
                command[3]=(byte)(pinTemp[0] | (pinTemp[1]<<4));
                command[4]=(byte)(pinTemp[2] | (pinTemp[3]<<4));
                if(pinTemp.length>4) command[5]=(byte)(pinTemp[4] | (pinTemp[5]<<4));
                else command[5]=0;
                
                // walk.test=1 sends code 6 and walk.test=0 sends code 7.
                if(val.equals("1")) command[6]=6;
                else if(val.equals("0")) command[6]=7;
                else throw new Exception("invalid value");
            }
            else if(function.equals("chime.mode") && val.equals("toggle")) { partByte=4; command=secondary_keypad_func; command[3]=1; }
            else if(function.equals("panic") && val.equals("fire")) { partByte=4; command=secondary_keypad_func; command[3]=4; }
            else if(function.equals("panic") && val.equals("medical")) { partByte=4; command=secondary_keypad_func; command[3]=5; }
            else if(function.equals("panic") && val.equals("police")) { partByte=4; command=secondary_keypad_func; command[3]=6; }
            else if(function.equals("smoke") && val.equals("reset")) { partByte=4; command=secondary_keypad_func; command[3]=7; }
            else if(function.equals("exit.silent") && val.equals("1")) { partByte=4; command=secondary_keypad_func; command[3]=10; }
            else if(function.equals("test") && val.equals("1")) { partByte=4; command=secondary_keypad_func; command[3]=11; }
            else if(function.equals("aux1") && val.equals("1")) { partByte=4; command=secondary_keypad_func; command[3]=13; }
            else if(function.equals("aux2") && val.equals("1")) { partByte=4; command=secondary_keypad_func; command[3]=14; }
            else if(function.equals("buzzer") && val.equals("1")) { partByte=4; command=secondary_keypad_func; command[3]=15; }
            else throw new Exception("invalid function");
            
            // The mask has one bit per partition. Global commands set all eight bits (0xFF), while
            // partition 3 sets 1<<2, which is 0x04. An unknown partition throws before the frame
            // is sent.
            if(type==Cmd.GLOBAL) command[partByte]=(byte)0xFF;
            else {
                Partition p=partitions.get(index);
                if(p==null) throw new Exception("invalid index");
                command[partByte]=(byte)(1<<(index-1));
            }
        }
        else if(type==Cmd.ZONE) {
            // Only bypassed=toggle is supported. The frame takes the zero-based zone number, so
            // zone 5 is sent as 4.
            if(function.equals("bypassed") && val.equals("toggle")) {
                if(zones.get(index)==null) throw new Exception("invalid index");
                
                // build command
                command=zone_bypass_toggle;
                command[3]=(byte)(index-1);
            }
            else throw new Exception("invalid function");
        }
        else if(type==Cmd.CS507) {
            // CS507 functions are outN, progN, holidays.M and userN. The value read fetches the
            // setting and publishes it; any other value is a comma list written to the module,
            // with fields in the same order the read publishes them.
            if(function.startsWith("out")) {
                int output_num=Integer.parseInt(function.replace("out",""));
                
                if(val.equals("read")) return getCS507Output(index, output_num);
                else {
                    // An output value has 28 fields: event, zone or user, and duration; then eight
                    // f flags, eight a flags and eight p flags as 1 or 0; then the X10 address as
                    // a house letter followed by the unit number, such as c5.
                    String[] prms=val.split(",");
                    int event=Integer.parseInt(prms[0]);
                    int zone_user=Integer.parseInt(prms[1]);
                    int duration=Integer.parseInt(prms[2]);
                    boolean f1=prms[3].equals("1");
                    boolean f2=prms[4].equals("1");
                    boolean f3=prms[5].equals("1");
                    boolean f4=prms[6].equals("1");
                    boolean f5=prms[7].equals("1");
                    boolean f6=prms[8].equals("1");
                    boolean f7=prms[9].equals("1");
                    boolean f8=prms[10].equals("1");
                    boolean a1=prms[11].equals("1");
                    boolean a2=prms[12].equals("1");
                    boolean a3=prms[13].equals("1");
                    boolean a4=prms[14].equals("1");
                    boolean a5=prms[15].equals("1");
                    boolean a6=prms[16].equals("1");
                    boolean a7=prms[17].equals("1");
                    boolean a8=prms[18].equals("1");
                    boolean p1=prms[19].equals("1");
                    boolean p2=prms[20].equals("1");
                    boolean p3=prms[21].equals("1");
                    boolean p4=prms[22].equals("1");
                    boolean p5=prms[23].equals("1");
                    boolean p6=prms[24].equals("1");
                    boolean p7=prms[25].equals("1");
                    boolean p8=prms[26].equals("1");
                    char X10homeAddr=prms[27].charAt(0);
                    int X10unitAddr=Integer.parseInt(prms[27].substring(1));
                    
                    return setCS507Output(index, output_num, event, zone_user, duration, f1, f2, f3, f4, f5, f6, f7, f8, a1, a2, a3, a4, a5, a6, a7, a8, p1, p2, p3, p4, p5, p6, p7, p8, X10homeAddr, X10unitAddr);
                }
            }
            else if(function.startsWith("prog")) {
                int prog_num=Integer.parseInt(function.replace("prog",""));
                
                if(val.equals("read")) return getCS507Program(index, prog_num);
                else {
                    String[] prms=val.split(",");
                    // A program value is the start as hh:mm, the end as hh:mm, then seven weekday
                    // flags starting with Sunday, and a holidays flag.
                    String[] start=prms[0].split(":"); int start_h=Integer.parseInt(start[0]); int start_m=Integer.parseInt(start[1]);
                    String[] end=prms[1].split(":"); int end_h=Integer.parseInt(end[0]); int end_m=Integer.parseInt(end[1]);
                    boolean sun=prms[2].equals("1");
                    boolean mon=prms[3].equals("1");
                    boolean tue=prms[4].equals("1");
                    boolean wed=prms[5].equals("1");
                    boolean thu=prms[6].equals("1");
                    boolean fri=prms[7].equals("1");
                    boolean sat=prms[8].equals("1");
                    boolean holidays=prms[9].equals("1");
                        
                    return setCS507Program(index, prog_num, start_h, start_m, end_h, end_m, sun, mon, tue, wed, thu, fri, sat, holidays);
                }
            }
            else if(function.startsWith("holidays")) {
                // The month follows holidays. in the function, so holidays.3 addresses month 3.
                // The value is eight day numbers.
                int month=Integer.parseInt(function.replace("holidays.",""));
                
                if(val.equals("read")) return getCS507Holidays(index, month);
                else {
                    String[] prms=val.split(",");
                    int d1=Integer.parseInt(prms[0]);
                    int d2=Integer.parseInt(prms[1]);
                    int d3=Integer.parseInt(prms[2]);
                    int d4=Integer.parseInt(prms[3]);
                    int d5=Integer.parseInt(prms[4]);
                    int d6=Integer.parseInt(prms[5]);
                    int d7=Integer.parseInt(prms[6]);
                    int d8=Integer.parseInt(prms[7]);

                    return setCS507Holidays(index, month, d1, d2, d3, d4, d5, d6, d7, d8);
                }
            }
            else if(function.startsWith("user")) {
                // The value is eight enable flags, one per bit of the stored byte.
                int user=Integer.parseInt(function.replace("user",""));
                
                if(val.equals("read")) return getCS507UserEnable(index, user);
                else {
                    String[] prms=val.split(",");
                    boolean e1=prms[0].equals("1");
                    boolean e2=prms[1].equals("1");
                    boolean e3=prms[2].equals("1");
                    boolean e4=prms[3].equals("1");
                    boolean e5=prms[4].equals("1");
                    boolean e6=prms[5].equals("1");
                    boolean e7=prms[6].equals("1");
                    boolean e8=prms[7].equals("1");
                        
                    return setCS507UserEnable(index, user, e1, e2, e3, e4, e5, e6, e7, e8);
                }
            }
            else throw new Exception("invalid function");
        }
        else if(type==Cmd.X10) {
            try {
                // The function is house.unit, for example a.5: house a becomes 0 and unit 5
                // becomes 4. The values on, off, dim and bright map to fixed codes, and any other
                // value is read as a hex byte. House, unit and code go into bytes 3 to 5 of the
                // X10 frame.
                byte house=(byte)(function.charAt(0)-'a');
                String u=function.substring(2);
                byte unit=0, code;
                try {
                    unit=(byte)(Integer.parseInt(u)-1);
                    if(val.equals("on")) code=0x28;
                    else if(val.equals("off")) code=0x38;
                    else if(val.equals("dim")) code=0x48;
                    else if(val.equals("bright")) code=0x58;
                    else code=Byte.parseByte(val, 16);
                }
                catch(NumberFormatException nfe) {
                    // A non-numeric unit is accepted only as all with off, or lights with on or
                    // off; in these cases the unit stays 0.
                    if(u.equals("all")) { if(val.equals("off")) code=0x08; else throw new Exception("invalid X10 command: "+function); }
                    else if(u.equals("lights")) { if(val.equals("on")) code=0x18; else if(val.equals("off")) code=0x68; else throw new Exception("invalid X10 command: "+function); }
                    else throw new Exception("invalid X10 command: "+function);
                }

                command=send_x10_msg;
                command[3]=house;
                command[4]=unit;
                command[5]=code;
            }
            catch(Exception e) { throw new Exception("invalid X10 command: "+function, e); }
        }

        // Every branch that did not return early sends the frame it prepared above.
        return processResponse(send(command));
    }
    
    /**
     * Reads output output_num of the module at moduleAddr and publishes it as cs507.A.outN. It
     * uses the same 28-field format that commandExecutor parses for writing. The address byte is
     * (output_num-1)*7, so output 3 is at 14. A reply is accepted only with message ID 16 and the
     * same module and address bytes as the request.
     */
    public synchronized boolean getCS507Output(int moduleAddr, int output_num) {
        getCS507_request[3]=(byte)moduleAddr;
        getCS507_request[5]=(byte)((output_num-1)*7);
        
        byte[] resp=send(getCS507_request);
        if(resp==null) return false;
        
        if(((resp[2] & 0x3F)==16) && (resp[3]==getCS507_request[3]) && (resp[5]==getCS507_request[5])) {
            int event=resp[7] & 0xFF;
            int zone_user=resp[8] & 0xFF;
            int duration=resp[9] & 0xFF;

            boolean f1=(resp[10] & 0x01)==0x01;
            boolean f2=(resp[10] & 0x02)==0x02;
            boolean f3=(resp[10] & 0x04)==0x04;
            boolean f4=(resp[10] & 0x08)==0x08;
            boolean f5=(resp[10] & 0x10)==0x10;
            boolean f6=(resp[10] & 0x20)==0x20;
            boolean f7=(resp[10] & 0x40)==0x40;
            boolean f8=(resp[10] & 0x80)==0x80;

            boolean a1=(resp[11] & 0x01)==0x01;
            boolean a2=(resp[11] & 0x02)==0x02;
            boolean a3=(resp[11] & 0x04)==0x04;
            boolean a4=(resp[11] & 0x08)==0x08;
            boolean a5=(resp[11] & 0x10)==0x10;
            boolean a6=(resp[11] & 0x20)==0x20;
            boolean a7=(resp[11] & 0x40)==0x40;
            boolean a8=(resp[11] & 0x80)==0x80;

            boolean p1=(resp[12] & 0x01)==0x01;
            boolean p2=(resp[12] & 0x02)==0x02;
            boolean p3=(resp[12] & 0x04)==0x04;
            boolean p4=(resp[12] & 0x08)==0x08;
            boolean p5=(resp[12] & 0x10)==0x10;
            boolean p6=(resp[12] & 0x20)==0x20;
            boolean p7=(resp[12] & 0x40)==0x40;
            boolean p8=(resp[12] & 0x80)==0x80;

            // The X10 byte holds the house in its high nibble as an offset from A, and the unit
            // minus one in its low nibble. So 0x24 reads as C5.
            char X10homeAddr=(char)(((resp[13]>>>4) & 0x0F)+'A');
            int X10unitAddr=(resp[13] & 0x0F)+1;
            
            StringBuffer event_value=new StringBuffer();
            event_value.append(event).append(",");
            event_value.append(zone_user).append(",");
            event_value.append(duration).append(",");
            event_value.append(f1?"1":"0").append(",");
            event_value.append(f2?"1":"0").append(",");
            event_value.append(f3?"1":"0").append(",");
            event_value.append(f4?"1":"0").append(",");
            event_value.append(f5?"1":"0").append(",");
            event_value.append(f6?"1":"0").append(",");
            event_value.append(f7?"1":"0").append(",");
            event_value.append(f8?"1":"0").append(",");
            event_value.append(a1?"1":"0").append(",");
            event_value.append(a2?"1":"0").append(",");
            event_value.append(a3?"1":"0").append(",");
            event_value.append(a4?"1":"0").append(",");
            event_value.append(a5?"1":"0").append(",");
            event_value.append(a6?"1":"0").append(",");
            event_value.append(a7?"1":"0").append(",");
            event_value.append(a8?"1":"0").append(",");
            event_value.append(p1?"1":"0").append(",");
            event_value.append(p2?"1":"0").append(",");
            event_value.append(p3?"1":"0").append(",");
            event_value.append(p4?"1":"0").append(",");
            event_value.append(p5?"1":"0").append(",");
            event_value.append(p6?"1":"0").append(",");
            event_value.append(p7?"1":"0").append(",");
            event_value.append(p8?"1":"0").append(",");
            event_value.append(X10homeAddr).append(X10unitAddr);
            
            // Published with ioWriteForced, without touching the GUI widgets.
            ioWriteForced(genEvents, "cs507."+moduleAddr+".out"+output_num, event_value.toString());
            
            return true;
        }
        else {
            Logger.log(Logger.Mode.ERROR, "getCS507Output - response error ["+serverName+"]");
            return false;
        }
    }
    
    /**
     * Writes one module output. Each flag group packs into one byte, with f1, a1 and p1 in bit 0.
     * The X10 address is encoded the way getCS507Output decodes it, so c5 becomes 0x24. Like the
     * other module helpers, it holds the instance lock while it patches a shared frame and sends
     * it.
     */
    public synchronized boolean setCS507Output(int moduleAddr, int output_num, int event, int zone_user, int duration, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5, boolean f6, boolean f7, boolean f8, boolean a1, boolean a2, boolean a3, boolean a4, boolean a5, boolean a6, boolean a7, boolean a8, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6, boolean p7, boolean p8, char X10homeAddr, int X10unitAddr) {
        setCS507_output[3]=(byte)moduleAddr;
        setCS507_output[5]=(byte)((output_num-1)*7);
        setCS507_output[7]=(byte)event;
        setCS507_output[8]=(byte)zone_user;
        setCS507_output[9]=(byte)duration;
        byte b=0;
        if(f1) b+=0x01;
        if(f2) b+=0x02;
        if(f3) b+=0x04;
        if(f4) b+=0x08;
        if(f5) b+=0x10;
        if(f6) b+=0x20;
        if(f7) b+=0x40;
        if(f8) b+=0x80;
        setCS507_output[10]=b;
        b=0;
        if(a1) b+=0x01;
        if(a2) b+=0x02;
        if(a3) b+=0x04;
        if(a4) b+=0x08;
        if(a5) b+=0x10;
        if(a6) b+=0x20;
        if(a7) b+=0x40;
        if(a8) b+=0x80;
        setCS507_output[11]=b;
        b=0;
        if(p1) b+=0x01;
        if(p2) b+=0x02;
        if(p3) b+=0x04;
        if(p4) b+=0x08;
        if(p5) b+=0x10;
        if(p6) b+=0x20;
        if(p7) b+=0x40;
        if(p8) b+=0x80;
        setCS507_output[12]=b;
        // The house letter is accepted in either case.
        int home=Character.toUpperCase(X10homeAddr)-'A';
        setCS507_output[13]=(byte)(((home & 0x0F)<<4) + ((X10unitAddr-1) & 0x0F));
        
        return processResponse(send(setCS507_output));
    }
    
    /**
     * Reads program prog_num, stored at 56+5*(prog_num-1), so program 2 is at 61. It publishes the
     * start and end times as hh:mm, followed by eight day flags starting with Sunday and ending
     * with holidays.
     */
    public synchronized boolean getCS507Program(int moduleAddr, int prog_num) {
        getCS507_request[3]=(byte)moduleAddr;
        getCS507_request[5]=(byte)(56+(5*(prog_num-1)));
        
        byte[] resp=send(getCS507_request);
        if(resp==null) return false;
        
        if(((resp[2] & 0x3F)==16) && (resp[3]==getCS507_request[3]) && (resp[5]==getCS507_request[5])) {
            byte start_h=resp[7];
            byte start_m=resp[8];
            byte end_h=resp[9];
            byte end_m=resp[10];

            boolean sun=(resp[11] & 0x01)==0x01;
            boolean mon=(resp[11] & 0x02)==0x02;
            boolean tue=(resp[11] & 0x04)==0x04;
            boolean wed=(resp[11] & 0x08)==0x08;
            boolean thu=(resp[11] & 0x10)==0x10;
            boolean fri=(resp[11] & 0x20)==0x20;
            boolean sat=(resp[11] & 0x40)==0x40;
            boolean holidays=(resp[11] & 0x80)==0x80;

            StringBuffer event_value=new StringBuffer();
            // Hours and minutes below 10 get a leading zero, so 7 becomes 07.
            String start_h_str=(start_h<10)?("0"+start_h):(start_h+"");
            String start_m_str=(start_m<10)?("0"+start_m):(start_m+"");
            String end_h_str=(end_h<10)?("0"+end_h):(end_h+"");
            String end_m_str=(end_m<10)?("0"+end_m):(end_m+"");
            event_value.append(start_h_str).append(":").append(start_m_str).append(",");
            event_value.append(end_h_str).append(":").append(end_m_str).append(",");
            event_value.append(sun?"1":"0").append(",");
            event_value.append(mon?"1":"0").append(",");
            event_value.append(tue?"1":"0").append(",");
            event_value.append(wed?"1":"0").append(",");
            event_value.append(thu?"1":"0").append(",");
            event_value.append(fri?"1":"0").append(",");
            event_value.append(sat?"1":"0").append(",");
            event_value.append(holidays?"1":"0");
            
            ioWriteForced(genEvents, "cs507."+moduleAddr+".prog"+prog_num, event_value.toString());
            
            return true;
        }
        else {
            Logger.log(Logger.Mode.ERROR, "getCS507Program - response error ["+serverName+"]");
            return false;
        }
    }
    
    /**
     * Writes a program at the same address getCS507Program reads. Times are sent as plain bytes,
     * and the days pack Sunday into bit 0 and holidays into bit 7.
     */
    public synchronized boolean setCS507Program(int moduleAddr, int prog_num, int start_h, int start_m, int end_h, int end_m, boolean sun, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean holidays) {
        setCS507_program[3]=(byte)moduleAddr;
        setCS507_program[5]=(byte)(56+(5*(prog_num-1)));
        setCS507_program[7]=(byte)start_h;
        setCS507_program[8]=(byte)start_m;
        setCS507_program[9]=(byte)end_h;
        setCS507_program[10]=(byte)end_m;
        byte b=0;
        if(sun) b+=0x01;
        if(mon) b+=0x02;
        if(tue) b+=0x04;
        if(wed) b+=0x08;
        if(thu) b+=0x10;
        if(fri) b+=0x20;
        if(sat) b+=0x40;
        if(holidays) b+=0x80;
        setCS507_program[11]=b;
        
        return processResponse(send(setCS507_program));
    }
    
    /**
     * Month m is stored at 96+8*(m-1), so month 3 is at 112. Its eight day bytes are published as
     * a comma list.
     */
    public synchronized boolean getCS507Holidays(int moduleAddr, int month) {
        getCS507_request[3]=(byte)moduleAddr;
        getCS507_request[5]=(byte)(96+((month-1)<<3));
        
        byte[] resp=send(getCS507_request);
        if(resp==null) return false;
        
        if(((resp[2] & 0x3F)==16) && (resp[3]==getCS507_request[3]) && (resp[5]==getCS507_request[5])) {
            byte d1=resp[7];
            byte d2=resp[8];
            byte d3=resp[9];
            byte d4=resp[10];
            byte d5=resp[11];
            byte d6=resp[12];
            byte d7=resp[13];
            byte d8=resp[14];
            
            ioWriteForced(genEvents, "cs507."+moduleAddr+".holidays."+month, d1+","+d2+","+d3+","+d4+","+d5+","+d6+","+d7+","+d8);
            
            return true;
        }
        else {
            Logger.log(Logger.Mode.ERROR, "getCS507Holidays - response error ["+serverName+"]");
            return false;
        }
    }
    
    /**
     * Writes the eight holiday days of a month to the address getCS507Holidays reads.
     */
    public synchronized boolean setCS507Holidays(int moduleAddr, int month, int d1, int d2, int d3, int d4, int d5, int d6, int d7, int d8) {
        setCS507_holidays[3]=(byte)moduleAddr;
        setCS507_holidays[5]=(byte)(96+((month-1)<<3));
        setCS507_holidays[7]=(byte)d1;
        setCS507_holidays[8]=(byte)d2;
        setCS507_holidays[9]=(byte)d3;
        setCS507_holidays[10]=(byte)d4;
        setCS507_holidays[11]=(byte)d5;
        setCS507_holidays[12]=(byte)d6;
        setCS507_holidays[13]=(byte)d7;
        setCS507_holidays[14]=(byte)d8;
        
        return processResponse(send(setCS507_holidays));
    }
    
    /**
     * The user setting sits at 192+user-1, an address that can exceed one byte. Its upper bits go
     * into the low nibble of byte 4 above 0x80, and the low byte goes into byte 5. User 1 gives
     * 0x80 and 0xC0, and user 65 gives 0x81 and 0x00.
     */
    public synchronized boolean getCS507UserEnable(int moduleAddr, int user) {
        getCS507_request[3]=(byte)moduleAddr;
        int cu=192+user-1;
        getCS507_request[4]=(byte)(0x80+((cu>>>8) & 0x0F));
        getCS507_request[5]=(byte)(cu & 0x0FF);
        
        byte[] resp=send(getCS507_request);
        // Byte 4 is put back to 0x80 right after sending, because the output, program and holiday
        // reads reuse this frame and set only byte 5.
        getCS507_request[4]=(byte)0x80;
        if(resp==null) return false;
        
        // Each bit of the reply byte becomes one 1 or 0 field, bit 0 first.
        if(((resp[2] & 0x3F)==16) && (resp[3]==getCS507_request[3]) && (resp[5]==getCS507_request[5])) {
            String e1=((resp[7] & 0x01)==0x01)?"1":"0";
            String e2=((resp[7] & 0x02)==0x02)?"1":"0";
            String e3=((resp[7] & 0x04)==0x04)?"1":"0";
            String e4=((resp[7] & 0x08)==0x08)?"1":"0";
            String e5=((resp[7] & 0x10)==0x10)?"1":"0";
            String e6=((resp[7] & 0x20)==0x20)?"1":"0";
            String e7=((resp[7] & 0x40)==0x40)?"1":"0";
            String e8=((resp[7] & 0x80)==0x80)?"1":"0";
            
            ioWriteForced(genEvents, "cs507."+moduleAddr+".user"+user, e1+","+e2+","+e3+","+e4+","+e5+","+e6+","+e7+","+e8);
            
            return true;
        }
        else {
            Logger.log(Logger.Mode.ERROR, "setCS507EnableCode - response error ["+serverName+"]");
            return false;
        }
    }
    
    /**
     * Uses the same address split as getCS507UserEnable, but with 0xA0 as the base of byte 4, as
     * the other write frames do. e1 is packed into bit 0.
     */
    public synchronized boolean setCS507UserEnable(int moduleAddr, int user, boolean e1, boolean e2, boolean e3, boolean e4, boolean e5, boolean e6, boolean e7, boolean e8) {
        setCS507_user[3]=(byte)moduleAddr;
        int cu=192+user-1;
        setCS507_user[4]=(byte)(0xA0+((cu>>>8) & 0x0F));
        setCS507_user[5]=(byte)(cu & 0x0FF);
        byte b=0;
        if(e1) b+=0x01;
        if(e2) b+=0x02;
        if(e3) b+=0x04;
        if(e4) b+=0x08;
        if(e5) b+=0x10;
        if(e6) b+=0x20;
        if(e7) b+=0x40;
        if(e8) b+=0x80;
        setCS507_user[7]=b;
        
        return processResponse(send(setCS507_user));
    }

    /**
     * Interprets one checked reply frame and returns whether it counts as success. Byte 2 carries
     * the message ID in its low six bits, and bit 7 asks for an acknowledgement, which is answered
     * before anything else. Status IDs update state and return true, acknowledgement IDs return
     * true or false, and failed, rejected or unknown IDs return false. While initStatus is true,
     * system and zone status build the partition and zone maps instead of publishing changes.
     */
    private boolean processResponse(byte[] resp) {
        if(resp==null) return false;
        
        // extract message ACK requirement bit
        if((resp[2]>>>7 & 0x01)==1) {
            Logger.log(Logger.Mode.VERBOSE, "ioMonitor - sending acknowledge ["+serverName+"]");
            
            // send ACK
            util.readComm(commPort, 0);
            // The acknowledgement goes out directly with writeCommBytes rather than through send,
            // so no reply is read for it.
            if(util.writeCommBytes(commPort, positive_acknowledge)!=positive_acknowledge.length) Logger.log(Logger.Mode.ERROR, "ioMonitor - error sending acknowledge ["+serverName+"]");
        }
        
        // extract message ID
        if((resp[2] & 0x3F)==1) {
            StringBuffer fwv=new StringBuffer();
            // Bytes 3 to 6 are taken as four characters of the firmware version.
            for(int i=3;i<=6;i++) fwv.append((char)resp[i]);
            firmware=fwv.toString();
            return true;
        }
        else if((resp[2] & 0x3F)==8) {
            // During init only: the panel ID comes from byte 3. The PIN length is 6 when bit 0 of
            // byte 7 is set and 4 otherwise, and the matching GUI PIN row is shown. One Partition
            // is created per set bit of byte 12, bit 0 being partition 1, so 0x05 creates
            // partitions 1 and 3.
            if(initStatus) {
                panelID=resp[3];
                if((resp[7] & 0x01)==1) { pinDigits=6; if(guiSupport) { userBase.uiSet(serverName+".pin.digits.6", "visible", "true"); userBase.uiSet(serverName+".pin.digits.4", "visible", "false"); } }
                else { pinDigits=4; if(guiSupport) { userBase.uiSet(serverName+".pin.digits.4", "visible", "true"); userBase.uiSet(serverName+".pin.digits.6", "visible", "false"); } }
                for(int i=0;i<8;i++) if(((resp[12]>>>i) & 0x01)==1) { int idx=i+1; partitions.put(idx, new Partition(idx)); }
            }
            else {
                byte val;
                // After init, each flag is compared with its last value and published only on
                // change. The fields start at 119, which matches neither 0 nor 1, so the first
                // reply after init publishes every flag. Flags with a log text also write a
                // security-log line when they set and when they clear.
                val=(byte)((resp[5]>>>2) & 0x01); if(commFail!=val) { commFail=val; ioWrite(genEvents, "comm.fail", val); if(val==1) securityLog(LOG_STRINGS[29][language]); else securityLog(LOG_STRINGS[30][language]); }
                val=(byte)((resp[5]>>>3) & 0x01); if(fuseFault!=val) { fuseFault=val; ioWrite(genEvents, "fuse.fault", val); if(val==1) securityLog(LOG_STRINGS[31][language]); else securityLog(LOG_STRINGS[32][language]); }
                val=(byte)((resp[5]>>>4) & 0x01); if(panelTamper!=val) { panelTamper=val; ioWrite(genEvents, "panel.tamper", val); if(val==1) securityLog(LOG_STRINGS[33][language]); else securityLog(LOG_STRINGS[34][language]); }
                val=(byte)((resp[5]>>>5) & 0x01); if(sirenTamper!=val) { sirenTamper=val; ioWrite(genEvents, "siren.tamper", val); if(val==1) securityLog(LOG_STRINGS[35][language]); else securityLog(LOG_STRINGS[36][language]); }
                val=(byte)((resp[5]>>>6) & 0x01); if(batteryLow!=val) { batteryLow=val; ioWrite(genEvents, "battery.low", val); if(val==1) securityLog(LOG_STRINGS[37][language]); else securityLog(LOG_STRINGS[38][language]); }
                val=(byte)((resp[5]>>>7) & 0x01); if(acFail!=val) { acFail=val; ioWrite(genEvents, "ac.fail", val); if(val==1) securityLog(LOG_STRINGS[39][language]); else securityLog(LOG_STRINGS[40][language]); }
                val=(byte)(resp[6] & 0x01); if(expanderTamper!=val) { expanderTamper=val; ioWrite(genEvents, "expander.tamper", val); if(val==1) securityLog(LOG_STRINGS[41][language]); else securityLog(LOG_STRINGS[42][language]); }
                val=(byte)((resp[6]>>>1) & 0x01); if(expanderAcFail!=val) { expanderAcFail=val; ioWrite(genEvents, "expander.ac.fail", val); if(val==1) securityLog(LOG_STRINGS[43][language]); else securityLog(LOG_STRINGS[44][language]); }
                val=(byte)((resp[6]>>>2) & 0x01); if(expanderBatteryLow!=val) { expanderBatteryLow=val; ioWrite(genEvents, "expander.battery.low", val); if(val==1) securityLog(LOG_STRINGS[45][language]); else securityLog(LOG_STRINGS[46][language]); }
                // Expander fault is the OR of bits 3 to 6 of byte 6, so any one of them sets it.
                val=(byte)((resp[6]>>>3) & 0x01 | (resp[6]>>>4) & 0x01 | (resp[6]>>>5) & 0x01 | (resp[6]>>>6) & 0x01); if(expanderFault!=val) { expanderFault=val; ioWrite(genEvents, "expander.fault", val); if(val==1) securityLog(LOG_STRINGS[47][language]); else securityLog(LOG_STRINGS[48][language]); }
                val=(byte)((resp[7]>>>3) & 0x01); if(buzzer!=val) { buzzer=val; ioWrite(genEvents, "buzzer", val); }
                val=(byte)((resp[7]>>>4) & 0x01); if(siren!=val) { siren=val; ioWrite(genEvents, "siren", val); }
                val=(byte)((resp[7]>>>5) & 0x01); if(steadySiren!=val) { steadySiren=val; ioWrite(genEvents, "steady.siren", val); }
                val=(byte)((resp[7]>>>6) & 0x01); if(busLineFault!=val) { busLineFault=val; ioWrite(genEvents, "bus.fault", val); if(val==1) securityLog(LOG_STRINGS[49][language]); else securityLog(LOG_STRINGS[50][language]); }
                val=(byte)((resp[8]>>>1) & 0x01); if(acPower!=val) { acPower=val; ioWrite(genEvents, "ac.power", val); }
                val=(byte)((resp[8]>>>2) & 0x01); if(batteryLowMem!=val) { batteryLowMem=val; ioWrite(genEvents, "battery.low.mem", val); }
                val=(byte)((resp[9]>>>1) & 0x01); if(powerUpDelay!=val) { powerUpDelay=val; ioWrite(genEvents, "powerup.delay", val); }
                val=(byte)((resp[9]>>>2) & 0x01); if(walkTest!=val) { walkTest=val; ioWrite(genEvents, "walk.test", val); if(val==1) securityLog(LOG_STRINGS[51][language]); else securityLog(LOG_STRINGS[52][language]); }
                val=(byte)((resp[9]>>>3) & 0x01); if(sysTimeLoss!=val) { sysTimeLoss=val; ioWrite(genEvents, "time.loss", val); }
            }
        }
        else if((resp[2] & 0x3F)==4) {
            // zone status
            int num=(resp[3] & 0xFF)+1;
            
            // initial configuration
            if(initStatus) {
                // During init, a zone is kept only if byte 4 has a bit for a partition already
                // created, bit 0 being partition 1, and the zone and partition are linked both
                // ways. A zone with no such partition is dropped and is never polled.
                Zone z=new Zone(num);
                
                boolean active=false;
                for(int i=0;i<8;i++) if(((resp[4]>>>i) & 0x01)==1) { Partition p=partitions.get(i+1); if(p!=null) { active=true; p.zones.add(z); z.partitions.add(p); } }
                
                if(active) zones.put(num, z);
                return true;
            }
            
            // new zone condition
            Zone z=zones.get(num);
            // After init the zone must already be in the map; condition bytes 8 and 9 go to
            // Zone.setCondition.
            z.setCondition(resp[8], resp[9]);
        }
        else if((resp[2] & 0x3F)==3) {
            // zone name
            int num=(resp[3] & 0xFF)+1;
            StringBuffer name=new StringBuffer();
            // A zone name is 16 characters from bytes 4 to 19, one byte per char, kept without
            // trimming.
            for(int i=4;i<=19;i++) name.append((char)resp[i]);
            zones.get(num).setName(name.toString());
            return true;
        }
        else if((resp[2] & 0x3F)==6) {
            // partition status definition
            int num=(resp[3] & 0xFF)+1;
            // Partition status: the last user comes from byte 8, and the conditions from bytes 4
            // to 7, 9 and 10.
            Partition p=partitions.get(num);
                
            // new partition conditions
            p.setLastUser(resp[8]);
            p.setCondition(resp[4], resp[5], resp[6], resp[7], resp[9], resp[10]);
        }
        else if((resp[2] & 0x3F)==25) {
            // remote keypad response
        }
        else if((resp[2] & 0x3F)==16) {
            // system clock/calendar
            int min=resp[12] & 0xFF;
            // Only minute, hour, year, day and month are read. The month is the high nibble of
            // byte 8, and the year is stored as an offset from 2000. Values are zero-padded to
            // YYYY-MM-DD HH:MM:00, so month 3 appears as 03.
            int hour=resp[11] & 0xFF;
            int year=(resp[10] & 0x0FF)+2000;
            int day=resp[9] & 0x0FF;
            int month=(resp[8]>>>4) & 0x0F;
            
            String val=year+"-"+(month<10?("0"+month):month)+"-"+(day<10?("0"+day):day)+" "+(hour<10?("0"+hour):hour)+":"+(min<10?("0"+min):min)+":00";
            
            ioWrite(genEvents, "clock", val);
        }
        else if((resp[2] & 0x3F)==28) { Logger.log(Logger.Mode.ERROR, "ioMonitor - command/request failed ["+serverName+"]"); return false; }
        else if((resp[2] & 0x3F)==29) { Logger.log(Logger.Mode.VERBOSE, "ioMonitor - positive acknowledge received ["+serverName+"]"); return true; }
        else if((resp[2] & 0x3F)==30) { Logger.log(Logger.Mode.ERROR, "ioMonitor - negative acknowledge received ["+serverName+"]"); return false; }
        else if((resp[2] & 0x3F)==31) { Logger.log(Logger.Mode.EVENT, "ioMonitor - message rejected (disabled feature) ["+serverName+"]"); return false; }
        else { Logger.log(Logger.Mode.ERROR, "ioMonitor - unknown message: "+Integer.toHexString(resp[2] & 0x1F)+" ["+serverName+"]"); return false; }
        
        // IDs 4 (after init), 6, 8, 16 and 25 reach this point and count as success.
        return true;
    }
    
    /**
     * Bytes are published as unsigned decimal text, so 1 stays 1 and -1 would become 255.
     */
    private void ioWrite(boolean event, String name, byte value) { ioWrite(event, name, (255&value)+""); }
    
    /**
     * Prefixes the server name, writes with or without events as asked, and mirrors the value to
     * the GUI, where uiSet picks the widgets by the name's ending.
     */
    private void ioWrite(boolean event, String name, String value) {
        name=serverName+"."+name;
        if(event) SystemState.ioWrite(name, value); else SystemState.ioWriteNoEvents(name, value);
        
        // update GUI
        if(guiSupport) uiSet(name, value);
    }
    
    /**
     * Like ioWrite, but uses SystemState.ioWriteForced when events are on and never updates the
     * GUI. The CS507 readbacks use it.
     */
    private void ioWriteForced(boolean event, String name, String value) {
        name=serverName+"."+name;
        if(event) SystemState.ioWriteForced(name, value); else SystemState.ioWriteNoEvents(name, value);
    }
    
    /**
     * Writes a security-log line and a GUI log entry only once genLogs is set after the first
     * poll, so the initial state read produces no entries.
     */
    private void securityLog(String msg) {
        if(genLogs) {
            Logger.log(Logger.Mode.SECURITY, serverName+" - "+msg);
            if(guiSupport) uiSet("log", msg);
        }
    }
    
    // request frames, each ending with two checksum bytes
    private byte[] interface_config_req={0x7E, 0x01, 0x21, 0x00, 0x00};
    /**
     * Every frame starts with 0x7E, byte 1 is the count of bytes after it and before the checksum,
     * and byte 2 is the message type. For each frame here the array length is that count plus
     * four. The arrays are patched in place, and send rewrites their checksum bytes each time.
     */
    private byte[] system_status_req={0x7E, 0x01, 0x28, 0x00, 0x00};
    private byte[] clock_req_2={0x7E, 0x04, 0x30, 0x08, (byte)0x90, 0x6F, 0x00, 0x00};
    private byte[] set_clock_req={0x7E, 0x07, 0x3B, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] zone_status_req={0x7E, 0x02, 0x24, 0x00, 0x00, 0x00};
    private byte[] zone_name_req={0x7E, 0x02, 0x23, 0x00, 0x00, 0x00};
    private byte[] partition_status_req={0x7E, 0x02, 0x26, 0x00, 0x00, 0x00};
    private byte[] primary_keypad_func={0x7E, 0x06, 0x3C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] secondary_keypad_func={0x7E, 0x03, 0x3E, 0x00, 0x00, 0x00, 0x00};
    private byte[] zone_bypass_toggle={0x7E, 0x02, 0x3F, 0x00, 0x00, 0x00};
    private byte[] send_x10_msg={0x7E, 0x04, 0x29, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] positive_acknowledge={0x7E, 0x01, 0x1D, 0x00, 0x00};
    private byte[] getCS507_request={0x7E, 0x04, 0x30, 0x00, (byte)0x80, 0x00, 0x00, 0x00};
    private byte[] setCS507_output={0x7E, 0x0D, 0x31, 0x00, (byte)0xA0, 0x00/*out#*7*/, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] setCS507_holidays={0x7E, 0x0D, 0x31, 0x00, (byte)0xA0, 0x00/*60+#*8*/, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] setCS507_user={0x7E, 0x0D, 0x31, 0x00, (byte)0xA0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] setCS507_program={0x7E, 0x0D, 0x31, 0x00, (byte)0xA0, 0x00/*#*5*/, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    /**
     * Partitions and zones are keyed by one-based number, filled only during init and iterated by
     * polling.
     */
    private HashMap<Integer, Partition> partitions=new HashMap<Integer, Partition>();
    private HashMap<Integer, Zone> zones=new HashMap<Integer, Zone>();
    /**
     * Users from the ini file, keyed by number; Partition.setLastUser looks them up with the
     * unsigned last-user byte.
     */
    private HashMap<Integer, User> users=new HashMap<Integer, User>();

    private String firmware;
    private byte panelID;
    /**
     * System flags as last published. 119 is an initial value outside 0 and 1, so the first
     * comparison after init always differs.
     */
    private byte commFail=119, fuseFault=119, panelTamper=119, sirenTamper=119, acFail=119, expanderTamper=119, expanderAcFail=119, expanderBatteryLow=119, batteryLow=119, expanderFault=119;
    /**
     * 4 or 6, read from the panel during init. It sizes the on-screen PIN buffer and decides when
     * a keypad PIN is complete.
     */
    private int pinDigits;

    private byte buzzer=119;
    private byte siren=119, steadySiren=119, busLineFault=119, acPower=119, batteryLowMem=119, powerUpDelay=119, walkTest=119, sysTimeLoss=119;
    
    /**
     * The on-screen PIN being typed and the index of its last digit. Both are reset after each
     * keypad command and by the timeout in uiUpdate.
     */
    private byte[] keypadPin=null;
    private byte keypadPinIndex=0;
    /**
     * System-wide armed value published by Partition.setCondition and shared by all partitions.
     */
    private byte sysArmed=119;
    
    /**
     * Times of the last GUI log line and of the last keypad digit. -1 means the matching timed
     * clear in uiUpdate has already run.
     */
    private long logTime;
    private long pinInputTime;
    
    /**
     * True only while init runs. It switches processResponse from building the maps to publishing
     * changes.
     */
    private boolean initStatus=true;
    /**
     * Sessions that have a zone's detail panel open, keyed by zone number. Zone.setCondition
     * pushes label changes to each of them.
     */
    private HashMap<Integer, Vector<String>> zoneSessions=new HashMap<Integer, Vector<String>>();
    
    /**
     * Name from the ini file for one user number. Building it publishes serverName.userN.name.
     */
    private class User {
        private final String name;
        
        public User(int index, String name) {
            this.name=name;
            
            ioWrite(genEvents, "user"+index+".name", name);
        }
    }
    
    /**
     * Last-seen state of one partition. Every byte field starts at 119, so the first status after
     * init publishes all of them. zones lists the zones linked to it during init.
     */
    private class Partition {
        private final int index;
        private byte lastUser=119;
        private byte fireTrouble=119, fire=119, buzzer=119, tlmFault=119;
        private byte armed=119, instant=119, prevAlarm=119, siren=119, steadySiren=119;
        private byte alarmMem=119, tamper=119, cancel=119, silentExit=119;
        private byte entryguard=119, chimeMode=119, entry=119, delayExpiration=119, exit1=119, exit2=119, exitError=119, nightMode=119, reExit=119, forceArm=119, armReady=119, forceArmReady=119, chime=119, errorBeep=119, tone=119, entry1=119, phone1alarm=119, phone2alarm=119, phone3alarm=119, keyswitchArmed=119;
        private Vector<Zone> zones=new Vector<Zone>();
        
        public Partition(int index) { this.index=index; }
        
        /**
         * On a change, publishes the user number and writes a login line. %U is replaced by the
         * ini name, or by the number when there is none, and the partition number follows.
         */
        public void setLastUser(byte user) {
            if(lastUser!=user) {
                lastUser=user;
                ioWrite(genEvents, "p"+index+".last.user", user);
                User u=users.get(255&user);
                if(u==null) securityLog(LOG_STRINGS[14][language].replace("%U",user+"")+index);
                else securityLog(LOG_STRINGS[14][language].replace("%U",u.name)+index);
            }
        }
        
        /**
         * Decodes the six partition condition bytes bit by bit and publishes each bit under a pN.
         * name only when it changes. Some bits also write a security-log line.
         */
        public void setCondition(byte cond1, byte cond2, byte cond3, byte cond4, byte cond5, byte cond6) {
            byte val;
            
            val=(byte)((cond1>>>1) & 0x01); if(fireTrouble!=val) { fireTrouble=val; ioWrite(genEvents,"p"+index+".fire.trouble", val); if(val==1) securityLog(LOG_STRINGS[15][language]+index); else securityLog(LOG_STRINGS[16][language]+index); }
            val=(byte)((cond1>>>2) & 0x01); if(fire!=val) { fire=val; ioWrite(genEvents,"p"+index+".fire", val); if(val==1) securityLog(LOG_STRINGS[17][language]+index); else securityLog(LOG_STRINGS[18][language]+index); }
            val=(byte)((cond1>>>3) & 0x01); if(buzzer!=val) { buzzer=val; ioWrite(genEvents,"p"+index+".buzzer", val); }
            val=(byte)((cond1>>>4) & 0x01); if(tlmFault!=val) { tlmFault=val; ioWrite(genEvents,"p"+index+".tlm.fault", val); if(val==1) securityLog(LOG_STRINGS[19][language]+index); else securityLog(LOG_STRINGS[20][language]+index); }
            // The armed state combines cond1 bit 6 with cond3 bit 2. Not armed publishes 0; armed
            // with bit 2 clear publishes away, and armed with it set publishes stay. The published
            // value changes when either bit changes.
            val=(byte)((cond1>>>6) & 0x01); byte val1=(byte)((cond3>>>2) & 0x01); if(armed!=val || entryguard!=val1) {
                armed=val; entryguard=val1;
                if(armed==0) {
                    ioWrite(genEvents, "p"+index+".armed", "0"); securityLog(LOG_STRINGS[21][language]+index);
                    boolean a=false;
                    for(Partition p:partitions.values()) if(p.armed!=0) { a=true; break; }
                    // The system-wide armed value drops to 0 only when no partition reports a
                    // nonzero armed value, and sysArmed keeps it from being republished.
                    if(!a && sysArmed!=0) { sysArmed=0; ioWrite(genEvents, "armed", "0"); }
                }
                else {
                    if(entryguard==0) { ioWrite(genEvents, "p"+index+".armed", "away"); securityLog(LOG_STRINGS[22][language]+index); }
                    else { ioWrite(genEvents, "p"+index+".armed", "stay"); securityLog(LOG_STRINGS[23][language]+index); }
                    // Any armed partition sets the system value to 1 if it is not 1 already.
                    if(sysArmed!=1) { sysArmed=1; ioWrite(genEvents, "armed", "1"); }
                }
            }
            val=(byte)((cond1>>>7) & 0x01); if(instant!=val) { instant=val; ioWrite(genEvents,"p"+index+".instant", val); }
            val=(byte)(cond2 & 0x01); if(prevAlarm!=val) {
                prevAlarm=val; ioWrite(genEvents,"p"+index+".alarm", val);
                if(val!=1) {
                    boolean alrm=false;
                    for(Partition p:partitions.values()) if(p.prevAlarm!=0) { alrm=true; break; }
                    // The global alarm goes to 0 only when every partition's alarm bit is clear,
                    // while any partition raising its bit sets it to 1. The restore line is logged
                    // either way.
                    if(!alrm) ioWrite(genEvents,"alarm", "0");
                    securityLog(LOG_STRINGS[13][language]+index);
                }
                else {
                    ioWrite(genEvents,"alarm", "1");
                    securityLog(LOG_STRINGS[12][language]+index);
                }
            }
            val=(byte)((cond2>>>1) & 0x01); if(siren!=val) { siren=val; ioWrite(genEvents, "p"+index+".siren", val); }
            val=(byte)((cond2>>>2) & 0x01); if(steadySiren!=val) { steadySiren=val; ioWrite(genEvents, "p"+index+".steady.siren", val); }
            val=(byte)((cond2>>>3) & 0x01); if(alarmMem!=val) { alarmMem=val; ioWrite(genEvents, "p"+index+".alarm.mem", val); }
            val=(byte)((cond2>>>4) & 0x01); if(tamper!=val) {
                tamper=val; ioWrite(genEvents, "p"+index+".tamper", val);
                if(val==1) securityLog(LOG_STRINGS[24][language]+index); else securityLog(LOG_STRINGS[25][language]+index);
            }
            // Cancel, exit error and re-exit write a log line only when they become set.
            val=(byte)((cond2>>>5) & 0x01); if(cancel!=val) { cancel=val; ioWrite(genEvents, "p"+index+".cancel", val); if(val==1) securityLog(LOG_STRINGS[26][language]+index); }
            val=(byte)((cond3>>>1) & 0x01); if(silentExit!=val) { silentExit=val; ioWrite(genEvents, "p"+index+".exit.silent", val); }
            val=(byte)((cond3>>>3) & 0x01); if(chimeMode!=val) { chimeMode=val; ioWrite(genEvents, "p"+index+".chime.mode", val); }
            val=(byte)((cond3>>>4) & 0x01); if(entry!=val) { entry=val; ioWrite(genEvents, "p"+index+".entry", val); }
            val=(byte)((cond3>>>5) & 0x01); if(delayExpiration!=val) { delayExpiration=val; ioWrite(genEvents, "p"+index+".delay.exp", val); }
            val=(byte)((cond3>>>6) & 0x01); if(exit1!=val) { exit1=val; ioWrite(genEvents, "p"+index+".exit.1", val); }
            val=(byte)((cond3>>>7) & 0x01); if(exit2!=val) { exit2=val; ioWrite(genEvents, "p"+index+".exit.2", val); }
            val=(byte)((cond4>>>4) & 0x01); if(exitError!=val) { exitError=val; ioWrite(genEvents, "p"+index+".exit.error", val); if(val==1) securityLog(LOG_STRINGS[27][language]+index); }
            val=(byte)((cond4>>>7) & 0x01); if(nightMode!=val) { nightMode=val; ioWrite(genEvents, "p"+index+".night.mode", val); }
            val=(byte)(cond5 & 0x01); if(reExit!=val) { reExit=val; ioWrite(genEvents, "p"+index+".reexit", val); if(val==1) securityLog(LOG_STRINGS[28][language]+index); }
            val=(byte)((cond5>>>1) & 0x01); if(forceArm!=val) { forceArm=val; ioWrite(genEvents, "p"+index+".force.arm", val); }
            val=(byte)((cond5>>>2) & 0x01); if(armReady!=val) { armReady=val; ioWrite(genEvents, "p"+index+".arm.ready", val); }
            val=(byte)((cond5>>>3) & 0x01); if(forceArmReady!=val) { forceArmReady=val; ioWrite(genEvents, "p"+index+".force.arm.ready", val); }
            val=(byte)((cond5>>>5) & 0x01); if(chime!=val) { chime=val; ioWrite(genEvents, "p"+index+".chime", val); }
            val=(byte)((cond5>>>6) & 0x01); if(errorBeep!=val) { errorBeep=val; ioWrite(genEvents, "p"+index+".error.beep", val); }
            val=(byte)((cond5>>>7) & 0x01); if(tone!=val) { tone=val; ioWrite(genEvents, "p"+index+".tone", val); }
            val=(byte)(cond6 & 0x01); if(entry1!=val) { entry1=val; ioWrite(genEvents, "p"+index+".entry.1", val); }
            val=(byte)((cond6>>>2) & 0x01); if(phone1alarm!=val) { phone1alarm=val; ioWrite(genEvents, "p"+index+".phone.1.alarm", val); }
            val=(byte)((cond6>>>3) & 0x01); if(phone2alarm!=val) { phone2alarm=val; ioWrite(genEvents, "p"+index+".phone.2.alarm", val); }
            val=(byte)((cond6>>>4) & 0x01); if(phone3alarm!=val) { phone3alarm=val; ioWrite(genEvents, "p"+index+".phone.3.alarm", val); }
            val=(byte)((cond6>>>6) & 0x01); if(keyswitchArmed!=val) { keyswitchArmed=val; ioWrite(genEvents, "p"+index+".keyswitch.armed", val); }
        }
    }
    
    /**
     * Last-seen state of one zone. It is named Zone N until a name arrives from the ini file or
     * the panel; partitions holds those linked to it during init.
     */
    private class Zone {
        private final int index;
        private String name;
        private byte open=119, tamper=119, trouble=119, bypassed=119, inhibited=119;
        private byte batteryLow=119, supervisionLoss=119;
        private byte alarmMem=119, bypassMem=119;
        public Vector<Partition> partitions=new Vector<Partition>();
        
        public Zone(int index) { this.index=index; name="Zone "+index; }
        
        /**
         * Builds the HTML row shown in the zone picker: the name, cut off with an ellipsis when
         * too long, and one icon for each active state. A single warning icon covers trouble, low
         * battery and supervision loss.
         */
        public String getListLabel() {
            StringBuilder imgs=new StringBuilder();
            if(open==1) imgs.append("<img src=\"/$skin$/pic/csx75/cs-dooropen.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            if(alarmMem==1) imgs.append("<img src=\"/$skin$/pic/csx75/cs-alarm.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            if(bypassed==1) imgs.append("<img src=\"/$skin$/pic/csx75/cs-block.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            if(tamper==1) imgs.append("<img src=\"/$skin$/pic/csx75/cs-scissors.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            if(trouble==1 || batteryLow==1 || supervisionLoss==1) imgs.append("<img src=\"/$skin$/pic/csx75/cs-alert.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            
            String row="<table cellpadding=\"0\" cellspacing=\"0\" style=\"table-layout:fixed; width:100%\"><tr>";
            row+="<td><div style=\"max-width:100%; text-overflow:ellipsis; overflow:hidden; white-space:nowrap; padding-right:10px\">"+name+"</div></td>";
            row+="<td style=\"text-align:right; width:100px; padding-right:5px\">"+imgs.toString()+"</td>";
            row+="</tr></table>";
            
            return row;
        }
        
        /**
         * Publishes the name as zN.name. The zone list is not rebuilt here; monitor rebuilds it
         * after init and setCondition does so on changes.
         */
        public void setName(String name) { this.name=name; ioWrite(genEvents, "z"+index+".name", this.name); }
        
        /**
         * cond1 bits 0 to 6 are open, tamper, trouble, bypassed, inhibited, low battery and
         * supervision loss, and cond2 bits 0 and 1 are alarm memory and bypass memory. Each change
         * is published. Most also log a security line and, with the GUI, update the labels in
         * sessions watching this zone and rebuild the zone list so its icons follow.
         */
        public void setCondition(byte cond1, byte cond2) {
            byte val;
            
            val=(byte)(cond1 & 0x01); if(open!=val) {
                open=val; ioWrite(genEvents, "z"+index+".open", val);
                if(guiSupport) {
                    Vector<String> s=zoneSessions.get(index);
                    if(s!=null) for(String session:s) userBase.uiSet(session, serverName+".zone.sel.open.label", "visible", (val==1)?"true":"false");
                    updateZonesList();
                }
            }
            val=(byte)((cond1>>>1) & 0x01); if(tamper!=val) {
                tamper=val; ioWrite(genEvents, "z"+index+".tamper", val);
                if(val==1) securityLog(LOG_STRINGS[0][language]+"["+index+"] "+name); else securityLog(LOG_STRINGS[1][language]+"["+index+"] "+name);
                if(guiSupport) {
                    Vector<String> s=zoneSessions.get(index);
                    if(s!=null) for(String session:s) userBase.uiSet(session, serverName+".zone.sel.tamper.label", "visible", (val==1)?"true":"false");
                    updateZonesList();
                }
            }
            val=(byte)((cond1>>>2) & 0x01); if(trouble!=val) {
                trouble=val; ioWrite(genEvents, "z"+index+".trouble", val);
                if(val==1) securityLog(LOG_STRINGS[2][language]+"["+index+"] "+name); else securityLog(LOG_STRINGS[3][language]+"["+index+"] "+name);
                if(guiSupport) {
                    Vector<String> s=zoneSessions.get(index);
                    if(s!=null)
                        for(String session:s) userBase.uiSet(session, serverName+".zone.sel.warning.label", "visible", (val==1)?"true":"false");
                    updateZonesList();
                }
            }
            val=(byte)((cond1>>>3) & 0x01); if(bypassed!=val) {
                bypassed=val; ioWrite(genEvents, "z"+index+".bypassed", val);
                if(val==1) securityLog(LOG_STRINGS[4][language]+"["+index+"] "+name); else securityLog(LOG_STRINGS[5][language]+"["+index+"] "+name);
                if(guiSupport) {
                    Vector<String> s=zoneSessions.get(index);
                    if(s!=null) for(String session:s) userBase.uiSet(session, serverName+".zone.sel.bypassed.label", "visible", (val==1)?"true":"false");
                    updateZonesList();
                }
            }
            // Inhibited changes are published and logged but do not touch the GUI.
            val=(byte)((cond1>>>4) & 0x01); if(inhibited!=val) { 
                inhibited=val; ioWrite(genEvents, "z"+index+".inhibited", val); 
                if(val==1) securityLog(LOG_STRINGS[6][language]+"["+index+"] "+name); else securityLog(LOG_STRINGS[7][language]+"["+index+"] "+name);
            }
            val=(byte)((cond1>>>5) & 0x01); if(batteryLow!=val) { 
                batteryLow=val; ioWrite(genEvents, "z"+index+".battery.low", val);
                if(val==1) securityLog(LOG_STRINGS[8][language]+"["+index+"] "+name); else securityLog(LOG_STRINGS[9][language]+"["+index+"] "+name);
                if(guiSupport) {
                    Vector<String> s=zoneSessions.get(index);
                    if(s!=null) for(String session:s) userBase.uiSet(session, serverName+".zone.sel.warning.label", "visible", (val==1)?"true":"false");
                    updateZonesList();
                }
            }
            val=(byte)((cond1>>>6) & 0x01); if(supervisionLoss!=val) { 
                supervisionLoss=val; ioWrite(genEvents, "z"+index+".supervision.loss", val);
                if(val==1) securityLog(LOG_STRINGS[10][language]+"["+index+"] "+name); else securityLog(LOG_STRINGS[11][language]+"["+index+"] "+name);
                if(guiSupport) {
                    Vector<String> s=zoneSessions.get(index);
                    if(s!=null) for(String session:s) userBase.uiSet(session, serverName+".zone.sel.warning.label", "visible", (val==1)?"true":"false");
                    updateZonesList();
                }
            }
            val=(byte)(cond2 & 0x01); if(alarmMem!=val) {
                alarmMem=val; ioWrite(genEvents, "z"+index+".alarm.mem", val);
                if(guiSupport) {
                    Vector<String> s=zoneSessions.get(index);
                    if(s!=null) for(String session:s) userBase.uiSet(session, serverName+".zone.sel.alarm.label", "visible", (val==1)?"true":"false");
                    updateZonesList();
                }
            }
            val=(byte)((cond2>>>1) & 0x01); if(bypassMem!=val) {
                bypassMem=val; ioWrite(genEvents, "z"+index+".bypass.mem", val);
            }
        }
    }
    
    // low level interface
    
    private byte[] byteStuff(byte[] data) {
        // Returns a new array with the first byte, the 0x7E frame start, copied as is. Every later
        // 0x7D or 0x7E is replaced by 0x7D followed by the byte XOR 0x20, that is 0x5D or 0x5E,
        // and send reverses this while reading. A payload 01 7E 02 becomes 01 7D 5E 02.
        Vector<Byte> v=new Vector<Byte>(); v.add(data[0]);
        for(int i=1;i<data.length;i++) {
            if(data[i]==0x7D) { v.add((byte)0x7D); v.add((byte)0x5D); }
            else if(data[i]==0x7E) { v.add((byte)0x7D); v.add((byte)0x5E); }
            else v.add(data[i]);
        }
        
        byte[] ret=new byte[v.size()];
        for(int i=0;i<ret.length;i++) ret[i]=v.get(i);
        return ret;
    }
    
    /**
     * Computes two running sums over bytes 1 up to the last two, the length byte included, and
     * stores them in the last two bytes. Each addition is modulo 255 in byte arithmetic: one is
     * added when the unsigned sum would pass 255, and a result of 255 becomes 0. With sum1 at 200
     * and a byte of 100, 201+100 wraps to 45, which is 300 mod 255. For bytes 3 and 5, sum1 goes 3
     * then 8, and sum2 goes 3 then 11.
     */
    private void addChecksum(byte[] data) {
        byte sum1=0, sum2=0;
        for(int i=1;i<data.length-2;i++) {
            if((255-(sum1 & 0xFF))<(data[i] & 0xFF)) sum1++;
            sum1+=data[i];
            if((sum1 & 0xFF)==255) sum1=0;
            
            if((255-(sum2 & 0xFF))<(sum1 & 0xFF)) sum2++;
            sum2+=sum1;
            if((sum2 & 0xFF)==255) sum2=0;
        }
        data[data.length-2]=sum1;
        data[data.length-1]=sum2;
    }
    
    /**
     * Recomputes the same sums as addChecksum over a received frame and compares them with the
     * frame's last two bytes.
     */
    private boolean controlChecksum(byte[] data) {
        byte sum1=0, sum2=0;
        for(int i=1;i<data.length-2;i++) {
            if((255-(sum1 & 0xFF))<(data[i] & 0xFF)) sum1++;
            sum1+=data[i];
            if((sum1 & 0xFF)==255) sum1=0;
            
            if((255-(sum2 & 0xFF))<(sum1 & 0xFF)) sum2++;
            sum2+=sum1;
            if((sum2 & 0xFF)==255) sum2=0;
        }

        if((data[data.length-2]==sum1) && (data[data.length-1]==sum2)) return true;
        else return false;
    }
    
    /**
     * Exchanges one frame with the panel: it checksums and stuffs the request, writes it, then
     * reads a two-byte header and the rest of the frame. Returns the unstuffed reply with a
     * verified checksum, or null after a verbose log on any write, read, framing or checksum
     * error. Being synchronized, two threads calling it do not interleave their writes and reads.
     */
    private synchronized byte[] send(byte[] data) {
        // add checksum
        addChecksum(data);
        
        // byte stuff
        data=byteStuff(data);
        
        // send
        util.readComm(commPort, 0);
        // The whole stuffed frame must be written; a short write counts as a failure.
        if(util.writeCommBytes(commPort, data)!=data.length) { Logger.log(Logger.Mode.VERBOSE, "write comm error ["+serverName+"]"); return null; }
        
        byte[] resp;
        
        // receive header
        if((resp=util.readCommBytes(commPort, 2))==null || resp.length==0) { Logger.log(Logger.Mode.VERBOSE, "read comm error 1: no response ["+serverName+"]"); return null; }
        if(resp.length!=2) { Logger.log(Logger.Mode.VERBOSE, "read comm error 1: response length error ["+serverName+"]"); return null; }
        if(resp[0]!=0x7E) { Logger.log(Logger.Mode.VERBOSE, "read comm error 1: response error ("+Integer.toHexString(resp[0] & 0xFF)+") ["+serverName+"]"); return null; }
        
        // set length and create buffer
        int len=resp[1] & 0xFF;
        // Byte 1 counts the bytes from index 2 up to the checksum. The buffer therefore holds the
        // start byte, the length, len bytes and two checksum bytes, and the loop reads len+2
        // unstuffed bytes. The header bytes are taken as read, without unescaping.
        resp=new byte[len+4];
        resp[0]=0x7E; resp[1]=(byte)len;
        
        // receive all and undo byte stuff
        for(int i=0;i<len+2;i++) {
            byte[] b=util.readCommBytes(commPort, 1);
            if(b==null) { Logger.log(Logger.Mode.VERBOSE, "read comm error 2: no response ["+serverName+"]"); return null; }
            if(b.length<1) { Logger.log(Logger.Mode.VERBOSE, "read comm error 2: response length error ["+serverName+"]"); return null; }
            if(b[0]==0x7D) {
                b=util.readCommBytes(commPort, 1);
                if(b==null) { Logger.log(Logger.Mode.VERBOSE, "read comm error 3: no response ["+serverName+"]"); return null; }
                if(b.length<1) { Logger.log(Logger.Mode.VERBOSE, "read comm error 3: response length error ["+serverName+"]"); return null; }
                // An escape byte 0x7D is dropped and the next byte is XORed with 0x20, so 7D 5E
                // yields 0x7E. Each escape pair counts as one of the len+2 bytes.
                resp[i+2]=(byte)(b[0] ^ 0x20);
            }
            else resp[i+2]=b[0];
        }
        
        // control checksum
        if(!controlChecksum(resp)) { Logger.log(Logger.Mode.VERBOSE, "checksum error ["+serverName+"]"); return null; }
        
        return resp;
    }
    
    /**
     * Called once per loop pass. Five seconds after the last log line the log0 banner is emptied,
     * and ten seconds after the last keypad digit the partial PIN and its display are cleared.
     * Each clear runs on the first pass after its deadline, so it can come up to one poll cycle
     * late.
     */
    private void uiUpdate() {
        if(!guiSupport) return;
        
        // clear log
        if((logTime!=-1) && (System.currentTimeMillis()>logTime+5000)) {
            logTime=-1;
            userBase.uiSet(serverName+".log0", "value", "");
        }
        
        // clear pin
        if((pinInputTime!=-1) && (System.currentTimeMillis()>pinInputTime+10000)) {
            pinInputTime=-1;
            keypadPin=null;
            keypadPinIndex=0;
            uiSet("digit", "clear");
        }
    }
    
    /**
     * Maps a state name and value to widget updates. The bare names digit and log come from
     * keypad, processCommand, uiUpdate and securityLog. Other names carry the server prefix from
     * ioWrite and are matched by their ending in this order: connection, name or last.user, armed,
     * then generic 0 and 1 values that toggle the .1.label and .0.label widgets. A value matching
     * no case updates nothing.
     */
    private void uiSet(String name, String value) {
        if(!guiSupport) return;
        
        // update widgets in real time
        if(name.equals("digit")) {
            // clear blanks all six PIN positions, whatever the PIN length.
            if(value.equals("clear")) for(int i=0;i<6;i++) userBase.uiSet(serverName+".pin."+i, "value", "_");
            else {
                // x has already moved the index back, so the blank goes one position past it. A
                // digit shows * at the index where it was stored.
                if(value.equals("x")) userBase.uiSet(serverName+".pin."+(keypadPinIndex+1), "value", "_");
                else userBase.uiSet(serverName+".pin."+(keypadPinIndex), "value", "*");
            }
        }
        else if(name.equals("log")) {
            logTime=System.currentTimeMillis();
            // The banner text and the stored entry are upper-cased. The entry is an HTML block
            // that carries the date in the configured language.
            value=value.toUpperCase();
            String logEntry="<div style=\"padding:3px\">"+dateFormat.format(logTime).toUpperCase()+"<br />"+value+"</div>";
            // New entries go first. When the list is full, the last entry is removed before
            // adding, so at most logSize entries are kept. With logSize 0 nothing is added, and
            // the log shows only what was loaded.
            if(logSize>0) {
                while(logs.size()>=logSize) logs.remove(logSize-1);
                logs.add(0, logEntry);
            }
            StringBuilder text=new StringBuilder();
            for(int i=0;i<logs.size();i++) text.append(logs.get(i));
            // log gets all entries joined, log0 the bare latest message, and log1 to log20 one
            // entry each; the list is then persisted.
            userBase.uiSet(serverName+".log", "value", text.toString());
            userBase.uiSet(serverName+".log0", "value", value);
            for(int i=0;i<logs.size() && i<20;i++)
                userBase.uiSet(serverName+".log"+(i+1), "value", logs.get(i));
            saveLogs();
        }
        else if(name.endsWith("connection")) { if(value.equals("online")) userBase.uiSet(name+".label", "visible", "false"); else userBase.uiSet(name+".label", "visible", "true"); }
        else if(name.endsWith("name") || name.endsWith("last.user")) userBase.uiSet(name, "value", value);
        else if(name.endsWith("armed")) {
            // armed names show the matching label among 0, 1, away and stay, while 1 only swaps
            // the 0 and 1 labels. A name like pN.keyswitch.armed also ends in armed, so it takes
            // this branch too.
            if(value.equals("0")) {
                userBase.uiSet(name+".0.label", "visible", "true"); userBase.uiSet(name+".1.label", "visible", "false");
                userBase.uiSet(name+".away.label", "visible", "false"); userBase.uiSet(name+".stay.label", "visible", "false"); }
            else if(value.equals("1")) { userBase.uiSet(name+".1.label", "visible", "true"); userBase.uiSet(name+".0.label", "visible", "false"); }
            else if(value.equals("away")) {
                userBase.uiSet(name+".away.label", "visible", "true"); userBase.uiSet(name+".0.label", "visible", "false");
                userBase.uiSet(name+".stay.label", "visible", "false"); }
            else if(value.equals("stay")) {
                userBase.uiSet(name+".stay.label", "visible", "true"); userBase.uiSet(name+".0.label", "visible", "false");
                userBase.uiSet(name+".away.label", "visible", "false"); }
        }
        else if(value.equals("1")) { userBase.uiSet(name+".1.label", "visible", "true"); userBase.uiSet(name+".0.label", "visible", "false"); }
        else if(value.equals("0")) { userBase.uiSet(name+".1.label", "visible", "false"); userBase.uiSet(name+".0.label", "visible", "true"); }
    }
}
