/*
 * Monitors one alarm panel over Modbus holding registers and mirrors its state into SystemState io
 * values named '<serverName>.<item>', with an optional screen log and label visibility. monitor
 * reads the per-server options and raises the startup events. It then calls init, which waits out
 * a discovery window and fills the loop, sensor, module, LCD and annunciator config arrays that
 * decide which register ranges polling reads. polling compares each reading with the cached status
 * fields and passes only changes to ioWrite, which also drives uiSet. Commands queued on ioqtx run
 * between polling cycles through processCommand and modbusWrite, and protocolNew switches every
 * register map between protocol versions 1 and 2.
 */
package com.raldabex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 implement communication with supported panels and UI integration
 
 */
public class NOTIFIER {

    public static final String[] WebObjects = null;
   
    /**
     * Name of this io server. It prefixes every published io value, every UI element and the
     * persisted log variable, and it is appended in brackets to every line written by log().
     */
    private String serverName;
    /**
     * Outbound command queue for this server, taken from Configuration by index. monitor drains it
     * between polling cycles and hands each string to processCommand.
     */
    private ArrayBlockingQueue<String> ioqtx;
    
    /**
     * Port identifier passed unchanged to every Modbus read and write made by this object.
     */
    private String commPort;
    /**
     * Modbus unit address used in every request. The address option stores only values from 1 to
     * 255, so 0 or 256 is logged and the default 1 is kept.
     */
    private int unitModbusId = 1;  
    /**
     * Created only when GUI support is on, with day, short month name and time in the configured
     * language. uiLog formats every entry with it and upper-cases the result.
     */
    private DateFormat dateFormat;   // used in log        
    /**
     * When false, uiSet, uiLog and uiUpdate return at once and keypad forwards nothing. The
     * gui=false option also forces logLines to 0, so the per-device loggers skip building text.
     */
    private boolean guiSupport = true;
    /**
     * Passed as the event flag of the first polling run in monitor, so the initial panel state is
     * published with events only when the startupevents option is true. Later cycles always pass
     * true.
     */
    private boolean startupEvents = false;
    /**
     * Milliseconds. The pollinterval option is given in seconds and multiplied by 1000, so
     * pollinterval=5 gives 5000. It is both the queue wait of the monitoring loop and the pause
     * between checks in the discovery window of init.
     */
    private int pollinterval = 1000;
    /**
     * Highest zone number polled and accepted by zone commands. The option accepts -1 to 150; with
     * 0 or -1 the zone loops in polling run no iteration and no zone register is read.
     */
    private int lastZone = 150;
    /**
     * Maximum number of entries kept in logEntries. The loop, LCD, annunciator, zone, sensor and
     * module loggers also skip building log text when it is 0.
     */
    private int logLines = 100;
    /**
     * true selects the protocol version 2 register map and false version 1. Set by
     * protocolversion=2 or protocolversion=1; any other value is logged and ignored.
     */
    private boolean protocolNew = true;
    
    /**
     * Localized words used to build screen log text, filled by langugeInit by fixed index. Index 9
     * and every index above 41 stay null, and nothing is filled when the UI is off.
     */
    private String[] string = new String[200];
    
    /**
     * Milliseconds monitor sleeps after a failed initialization before setting quit.
     */
    private static final long ABORT_DELAY=30000;
    
    /**
     * Modes for log(): MESSAGE is written in every case, EVENT only with events or verbose
     * logging, VERBOSE only with verbose logging, and ERROR goes to the error log.
     */
    private static final int LOG_MESSAGE = 0;
    private static final int LOG_EVENT = 1;
    private static final int LOG_VERBOSE = 2;
    private static final int LOG_ERROR = 3;
    
    /**
     * Set only after init and the first polling succeed. uiLog ignores messages until then, and
     * monitor writes the offline connection state on exit only when it is true.
     */
    private boolean initialized = false;
    /**
     * Time of the newest screen log entry; uiUpdate clears the single-line log element once 10
     * seconds have passed since it.
     */
    private long logTime;
        
    /**
     * Screen log lines, newest first. init restores them from the persisted variable, and uiLog
     * adds entries and trims the list to logLines.
     */
    private LinkedList<String> logEntries = new LinkedList<String>();

    
    /**
     * Indexed 1 to 16 by loop number, slot 0 unused. Loop discovery sets it, and sensor or module
     * discovery also turns it on when any device is found on the loop. Polling reads only loops
     * marked here.
     */
    private boolean loopConfig[] = new boolean[17];    
    /**
     * Device type byte per loop and sensor address, 0 meaning absent. Discovery fills it, polling
     * groups reads over its non-zero entries, the type picks the publishing branch in pollSensors,
     * and sensor commands require a non-zero entry.
     */
    private short sensorConfig[][] = new short[17][100];
    /**
     * Module type byte per loop and module address, 0 meaning absent. It groups module reads in
     * polling and gates the module disable and out commands.
     */
    private short moduleConfig[][] = new short[17][100];
    /**
     * LCD numbers 1 to 16 found by protocol 2 discovery. Nothing sets it under protocol 1, so
     * pollLCDs is only reached with version 2.
     */
    private boolean lcdConfig[] = new boolean[17];
    /**
     * First index is the annunciator group 1 to 16, second the position in the group modulo 5, so
     * the fifth annunciator of a group is stored at position 0, the same layout polling uses.
     */
    private boolean annunciatorConfig[][] = new boolean[17][5];
    
    /**
     * Cached panel flags hold 0 or 1 once read. The starting -1 differs from both, so the first
     * polling publishes every flag whatever its value.
     */
    private short panelFireNormal = -1;
    private short panelFireExclusions = -1;
    private short panelFireTest = -1;
    private short panelFireFault = -1;
    private short panelFireAlarm = -1;
    private short panelFireAlarmSilent = -1;
    private short panelFireUnknown = -1;
    
    /**
     * Tech flags, read only by the protocol 2 branch of polling.
     */
    private short panelTechNormal = -1;
    private short panelTechExclusions = -1;
    private short panelTechTest = -1;
    private short panelTechFault = -1;
    private short panelTechAlarm = -1;
    private short panelTechAck = -1;
    
    /**
     * Cached fault flags, one per panel register or register group, with the same -1 start that
     * forces publishing on the first poll.
     */
    private short ideFltBattDiscon = -1;
    private short ideFltPower = -1;
    private short ideFtlBattUnbal = -1;
    private short ideFltBattFail = -1;
    private short ideFltBex = -1;
    private short ideFltEarth = -1;
    private short ideFltUndervoltage = -1;
    private short ideFltOvervoltage = -1;
    private short ideFltLcopen = -1;
    private short ideFltLcshort = -1;
    private short ideFltFuse = -1;
    private short ideFltBattChargerUv = -1;
    private short ideFltBattChargerOv = -1;
    private short ideFilesysClearError = -1;
    private short ideFilesysInitError = -1;
    private short ideReliabParMod = -1;
    private short ideHardkeyEna = -1;
    private short idePowerOn = -1;
    private short ideWdtReset = -1;
    private short ideCfgError = -1;
    private short ideFilesystemErr = -1;
    private short ideFltHardClock = -1;
    private short ideFltArchFull = -1;
    private short ideFltArchFullWrng = -1;
    private short ideFltZoneDefault = -1;
    private short ideSibOffline = -1;
    private short ideSibNotPrg = -1;
    private short idePcInvalidCmd = -1;
    private short ideFltArchDisabled = -1;            
    /**
     * Flags read only by the protocol 1 branch of polling.
     */
    private short egOfflTerm = -1;
    private short egAnMain = -1;
    private short egAnAux = -1;
    private short egDBatt = -1;
    private short egSconAus = -1;
    private short egConAus = -1;

    /**
     * Per-lib flags indexed 1 to 4 under protocol 2 and 1 to 3 under protocol 1; slot 0 is not
     * used, and the -1 entries force publishing on the first poll.
     */
    private short ideLibOffline[] = new short[]{0,-1,-1,-1,-1};
    private short ideLibCfgError[] = new short[]{0,-1,-1,-1,-1};
    private short ideLibNotPrg[] = new short[]{0,-1,-1,-1,-1};
    
    /**
     * Last status per loop in the bit layout shared by both protocols in pollLoops: 2 short, 4
     * open, 8 voltage. Entries start at 0, so only a loop whose first status is non-zero is
     * published on the first poll.
     */
    private short loopStatus[] = new short[17]; 
    /**
     * Protocol 1 only: last value of each loop's disable register, compared by pollLoops. Entries
     * start at 0.
     */
    private short loopDisabled[] = new short[17];     
    /**
     * Last status byte per LCD number 1 to 16, compared by pollLCDs; entries start at 0.
     */
    private short lcdStatus[] = new short[17]; 
    /**
     * Protocol 2 uses it as [group][position modulo 5]. Protocol 1 reuses it as [annunciator index
     * 0 to 15][block 0 to 3], holding the offline and trouble values of each annunciator.
     */
    private short annunciatorStatus[][] = new short[17][5];
    /**
     * Sized 151 so zone 150 fits; init resets every entry to -1 before the first poll.
     */
    private short zoneStatus[] = new short[151]; 
    /**
     * Status and analog caches per loop and sensor address, reset to -1 by init. pollSensors masks
     * readings to 0 to 255, so every polled sensor is published on the first poll.
     */
    private short sensorStatus[][] = new short[17][100]; 
    private short sensorAnalog[][] = new short[17][100];
    /**
     * Status and analog caches per loop and module address, reset to -1 by init and compared with
     * readings masked to 0 to 255 by pollModules.
     */
    private short moduleStatus[][] = new short[17][100];
    private short moduleAnalog[][] = new short[17][100];
    
    /**
     monitoring cycle - initialize panel then call polling 
     */
    void monitor(int ioIndex,ioMonitor me) {
                         
        // Counts recent polling failures. Each failure adds one and each success removes one, so
        // ten failures in a row end the loop, while alternating failure and success keeps the
        // count between 0 and 1.
        int pollingExceptionsCounter = 0;
        
        // Marks this server as not initialized until init and the first polling succeed.
        SystemState.ioServersInitializedSet(ioIndex,false);   
        
        // pick configuration for this io server
        serverName = Configuration.ioServersName.elementAt(ioIndex);
        commPort = Configuration.ioServersComm.elementAt(ioIndex);         
        // All three lookups use ioIndex, so the configuration vectors must hold an entry for this
        // server.
        ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
        
        // Notifier started
        raldabex.messageLog("ioMonitor - started ["+serverName+"]");
         
        // parse config options       
        String options[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        // Options are comma separated 'param=value' items or a bare 'param', which counts as true.
        // For example 'gui=false,pollinterval=5' turns off the UI and its log and sets the
        // interval to 5000 ms. Unknown params are skipped without a message.
        for (int i=0;i<options.length;i++) {
                  
            // Empty items from doubled or trailing commas are skipped.
            if (options[i].length()==0) continue;            
            String option[] = options[i].split("=");
            // An item made only of '=' splits into an empty array, since Java drops trailing empty
            // strings, and is skipped here.
            if (option.length<1) continue;
            
            String param = option[0].trim().toLowerCase();
            // A bare param yields 'true'. Params and values are trimmed and lower-cased before
            // comparison, so ' GUI = False ' is read as gui=false.
            String value = option.length == 1 ? "true" : option[1].trim().toLowerCase();
            
            if (param.equals("gui")) {
                               
                // Turning the UI off also sets logLines to 0, so no log text is built later; a
                // loglines option that follows in the same string can set it again.
                if (value.equalsIgnoreCase("true")) guiSupport = true;
                else if (value.equalsIgnoreCase("false")) {guiSupport = false;logLines=0;}
                
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - gui ignored");  
                               
            } else if (param.equals("startupevents")) {
                               
                if (value.equalsIgnoreCase("true")) startupEvents = true;
                else if (value.equalsIgnoreCase("false")) startupEvents = false;
                
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - startupevents ignored");  
                               
            } else if (param.equals("address")) {
                
                // Only 1 to 255 is stored; 0 or 256 is logged and the previous address kept.
                int x = Integer.parseInt(value);
                if (x > 0 && x < 256) unitModbusId = x;
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - address ignored");  
                
            } else if (param.equals("lastzone")) {
                
                int x = Integer.parseInt(value);
                // The accepted range matches the zoneStatus array, whose last index is 150.
                if (x >= -1 && x <= 150) lastZone = x;
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - zonelimit ignored");                                 
            
            } else if (param.equals("pollinterval")) {
                
                // Any failure, a non-number or a value below 1, lands in the catch and keeps the
                // previous interval.
                try {
                    int x = Integer.parseInt(value);
                    if (x < 1) throw new Exception();
                    // Seconds to milliseconds: 2 becomes 2000.
                    pollinterval = 1000 * x;
                } catch (Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - pollinterval ignored");                                 
                }
                
            } else if (param.equals("loglines")) {
                
                int x = Integer.parseInt(value);
                // 0 is accepted and means no log lines are kept.
                if (x >= 0) logLines = x;
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - loglines ignored");                                 
                
            } else if (param.equals("protocolversion")) {
                                
                // Only the strings '1' and '2' are accepted.
                if (value.equals("1")) protocolNew = false;
                else if (value.equals("2")) protocolNew = true;
                else raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - protocolversion ignored");                                 
            }
        }      
                
        // IOStartupEvent(ioServerIndex)
        try {userCode.IOStartupEvent(ioIndex);}
        catch (Exception e) {raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);}
        
        // IOSTART, IOSTART1 etc. (by io server index)
        if (ioIndex > 0) events.eventsExec("IOSTART"+ioIndex, 0, 0, null);
        else events.eventsExec("IOSTART", 0, 0, null);
        
        // IOSTART<serverName>
        events.eventsExec("IOSTART"+serverName, 0, 0, null);
        
        // register plugin api support, prepare UI log datetime format 
        if (guiSupport) {
            // Registers this object with the plugin wrapper under the server name, only when the
            // UI is enabled.
            PluginsWrapper.register(serverName, 42, this);                       
            // Language 1 and 2 pick Italian and French month names and any other value English,
            // matching the choice made by langugeInit.
            switch (Configuration.language) {                
                case 1:  dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss",Locale.ITALIAN); break;
                case 2:  dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss",Locale.FRENCH); break;
                default: dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss",Locale.ENGLISH); break;
            }
        }
        
        // initialization and discovery          
        try {
            // init waits out discovery and fills the config arrays; the first polling then
            // publishes the whole panel state, with events only when startupEvents is set.
            init(me);  
            polling(me,startupEvents);
            // Set only after the first polling, so the flood of initial values found during it is
            // not added to the screen log.
            initialized = true;
            SystemState.ioServersInitializedSet(ioIndex,true);
            // Published with events; uiSet hides the offline label because the value is 'online'.
            ioWrite(true,"connection","online");
            uiLog("ONLINE");
        } 
        catch (Exception e) {
            // Any failure in discovery or the first poll ends here, including the offline and
            // key-register checks of init. After sleeping ABORT_DELAY, quit is set, so the
            // monitoring loop below does not run.
            log(LOG_ERROR,"ioMonitor - Initializzation error - "+e.getLocalizedMessage()); 
            sleep(ABORT_DELAY);
            me.quit = true;                
        }
        
        // monitoring loop
        me.heartbeat = System.currentTimeMillis();
        // Holds the command taken from the queue across the batch loop.
        String cmd = null;
        try {
            // quit can also be set by polling when the panel reports its key register enabled.
            while (!me.quit) {

                // idle wait - wake up on new commands - process up to 10 in a batch
                if ((cmd=ioqtx.poll(pollinterval,TimeUnit.MILLISECONDS)) != null) {                
                    // The first command plus up to ten more are taken: the post-increment test
                    // passes for counter 0 to 9, so a full queue yields eleven commands per wake
                    // before polling runs.
                    int counter = 0;
                    do processCommand(cmd);
                    while( (counter++ < 10) && ((cmd=ioqtx.poll()) != null));
                }

                // polling cycle
                try {
                    // Every cycle after the first publishes with events.
                    polling(me,true);
                    if (pollingExceptionsCounter>0) --pollingExceptionsCounter;
                } catch (Exception e) {                                      
                    // A cycle failure is tolerated until the counter reaches 10; the rethrown
                    // exception leaves the loop through the outer catch.
                    if (++pollingExceptionsCounter>=10)
                        throw new Exception(e.getLocalizedMessage()+" (too many errors)"); 
                }
                // Clears the single-line log element once it is older than 10 seconds.
                uiUpdate();
                me.heartbeat = System.currentTimeMillis(); // heartbeat
            }
        }        
        catch (Exception e) {
            // Covers both the too-many-errors case and anything else thrown inside the loop.
            log(LOG_ERROR,"ioMonitor - Polling loop fatal error - "+e.getLocalizedMessage());     
        } 
        
        // Cleared whether the loop ended by quit or by a fatal error.
        SystemState.ioServersInitializedSet(ioIndex,false); 
        raldabex.errorLog("ioMonitor - quit ["+serverName+"]");
        // Only a server that came online reports offline, so the online and offline writes stay
        // paired.
        if (initialized) {ioWrite(true,"connection","offline");uiLog("OFFLINE");}
    } 

    /**
     keypad top-level command processing
     */    
    public String keypad(String id) {                
              
        // only process if gui enabled on panel
        if (guiSupport) {
            
            // extract param
            try {

                // keypad keys                   
                int pointidx = id.lastIndexOf('.');
                // The id is split at its last dot: 'zone.3.disabled.1' gives name
                // 'zone.3.disabled' and value '1'. An id without a dot makes lastIndexOf return -1
                // and substring throw, which makes keypad return null.
                String name = id.substring(0,pointidx).trim();
                String value = id.substring(pointidx+1).trim();
                // The key is then forwarded as an io set of '<serverName>.<name>' with the
                // extracted value.
                log(LOG_EVENT,"keypad - processing command: "+name+" = "+value);
                   
                // forward as io set on this server
                SystemState.ioSet(serverName+"."+name,value);

            } catch (Exception e) {
                // null reports a failed key; success and the UI-disabled case both return an empty
                // string.
                log(LOG_ERROR,"keypad - exception processing command: "+id);
                return null;
            }
        }
        
        // keypad successful
        return "";
    }    
    
    /**
     * initialization and discovery     
     */    
    private void init(ioMonitor me) throws Exception {
                
        // keep checking the panel state for the whole discovery delay
        long discoverytime = System.currentTimeMillis() + 200000;
        
        // Resetting to -1 makes the first polling publish every zone, sensor and module whose
        // reading differs from -1; sensor and module readings are masked to 0 to 255, so those are
        // always published.
        for (int i=0;i<zoneStatus.length;i++) zoneStatus[i] = -1;
        for (int i=0;i<sensorStatus.length;i++) 
            for (int j=0;j<sensorStatus[0].length;j++) { 
                // The chained assignment resets the analog cache together with the status cache.
                sensorAnalog[i][j] = sensorStatus[i][j] = -1; 
            }
        for (int i=0;i<moduleStatus.length;i++) 
            for (int j=0;j<moduleStatus[0].length;j++) { 
                moduleAnalog[i][j] = moduleStatus[i][j] = -1; 
            }
        
        // Words are loaded before the log is restored, and both only when the UI is on.
        if (guiSupport) {

            // initialize log
            langugeInit();
            // Restores the log that uiLog() saved under the '_notifier.<server>.log!' variable.
            // split drops the trailing empty piece left by the final '<br>', so 'A<br>B<br>' gives
            // two entries.
            String value = SystemState.varGet("_notifier."+serverName+".log!");
            if (value != null) {
                String[] split = value.split("<br>");
                for (int i=0;i<split.length;i++) logEntries.add(split[i]);
            }
            // Republishes the restored log to the UI before discovery starts.
            uiLog();
        }
        
        // Keeps checking for the whole window of 200000 ms, about 200 seconds, pausing
        // pollinterval each round. Any missing reply or non-zero key register aborts
        // initialization at once with an exception.
        while (System.currentTimeMillis() < discoverytime) {
            // Refreshed each round so the long wait keeps me.heartbeat current.
            me.heartbeat = System.currentTimeMillis(); // heartbeat
            if (protocolNew) { // *** protocol version 2   
            
                // check HARDKEY_ENA
                byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,18,1);
                // A one-register reply is 4 bytes; any other result counts as offline. Both data
                // bytes of register 18 must be 0 to continue, the same register that polling
                // watches as HARDKEY_ENA.
                if (mbap==null||mbap.length!=4)  throw new Exception("Initialization error: offline");    
                else if (mbap[2]!=0||mbap[3]!=0) throw new Exception("Initialization error: HARDKEY_ENA");
                
            } else {  // *** protocol version 1
                
                // check EG_JUMPPRG 
                byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,75,1);
                // Protocol 1 checks register 75 instead, with the same 4-byte reply and both bytes
                // zero.
                if (mbap==null||mbap.length!=4)  throw new Exception("Initialization error: offline");    
                else if (mbap[2]!=0||mbap[3]!=0) throw new Exception("Initialization error: EG_JUMPPRG");
            }            
            sleep(pollinterval);
        }

        // discover loops       
        if (protocolNew) { // *** protocol version 2   
                
            // Reads registers 43 to 58, one per loop, so the reply length is 2 + 2*16 = 34.
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,43,16);
            if (mbap==null||mbap.length!=34) throw new Exception("Initialization error: loops discovery failed");        

            StringBuffer sb = new StringBuffer();
            // mbap[1+2*i] is the second data byte of register 42+i, so loop 1 uses byte 3 and loop
            // 16 byte 33; bit 0 marks the loop as present.
            for (int i=1;i<=16;i++) {
                          
                // only interested in the Loop_OK byte
                if ((mbap[1+2*i]&1) != 0) {loopConfig[i] = true; sb.append(' ');sb.append(i);} 
                else {loopConfig[i] = false;}
            }

            // The space-separated list, such as ' 1 2 5', is published without events; an empty
            // string is published when no loop is present.
            if (sb.length()>0) { 
                String value=sb.toString();
                log(LOG_MESSAGE,"Detected loops:"+value);  
                SystemState.ioWriteForced(serverName+".detected.loops",value);
            }
            else {log(LOG_MESSAGE,"Detected loops: --"); SystemState.ioWriteForced(serverName+".detected.loops","");}
            
        } else {  // *** protocol version 1
        
            // Protocol 1 reads registers 82 to 97 and treats a zero byte as an active loop;
            // pollLoops reads the same registers as loop disable flags.
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,82,16);
            if (mbap==null||mbap.length!=34) throw new Exception("Initialization error: loops discovery failed");        
        
            StringBuffer sb = new StringBuffer();
            for (int i=1;i<=16;i++) {
                // Here the check reads the whole byte instead of a single bit.
                if (mbap[1+2*i]==0) {loopConfig[i] = true; sb.append(' ');sb.append(i);}
                else {loopConfig[i] = false;}
            }
            
            if (sb.length()>0) { 
                String value=sb.toString();
                log(LOG_MESSAGE,"Detected loops:"+value);  
                SystemState.ioWriteForced(serverName+".detected.loops",value);
            }
            else {log(LOG_MESSAGE,"Detected loops: --"); SystemState.ioWriteForced(serverName+".detected.loops","");}
        }         
        me.heartbeat = System.currentTimeMillis(); // heartbeat
        
        // discover sensors
        for (int j=1;j<=16;j++) {
            // Under protocol 2 only loops found above are scanned; under protocol 1 all 16 are,
            // and a loop becomes configured as soon as one device is found on it.
            if (loopConfig[j] || !protocolNew) {
                StringBuffer sb = new StringBuffer();
                for (int k=0;k<5;k++) {
                    // Five reads of 20 registers cover addresses 1 to 100 of loop j. For loop 3
                    // and k=2 the start is 5001+200+40 = 5241, covering sensors 41 to 60.
                    byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,5001+100*(j-1)+20*k,20);
                    // Only a missing reply aborts; the entry count below comes from the reply
                    // length.
                    if (mbap==null) throw new Exception("Initialization error: sensors discovery failed");         
                    // A 20-register reply of 42 bytes gives (42-2)/2 = 20 entries, and only the
                    // second byte of each register is used as the type.
                    for (int i=0;i<(mbap.length-2)/2;i++) {                          
                        short type = (short)(mbap[3+i*2]&0xff);                       
                        int index = k*20+i+1; 
                        // Each found sensor adds ' <index>:<label>' to the list; an unknown type
                        // appends 'null' because decodeSensorType returns null.
                        if (type!=0) {loopConfig[j] = true;sensorConfig[j][index]=type;sb.append(' ');sb.append(index);sb.append(':');sb.append(decodeSensorType(type));} 
                    }
                    me.heartbeat = System.currentTimeMillis(); // heartbeat
                }
                if (loopConfig[j]) {                
                    if (sb.length()>0) { 
                        String value=sb.toString();
                        log(LOG_MESSAGE,"Detected sensors [loop "+j+"]:"+value);  
                        // Published trimmed and lower-cased, for example '12:phot 13:ther'; loops
                        // still unconfigured publish nothing.
                        SystemState.ioWriteForced(serverName+".detected.sensors."+j,value.trim().toLowerCase());
                    }
                    else {log(LOG_MESSAGE,"Detected sensors [loop "+j+"]: --"); SystemState.ioWriteForced(serverName+".detected.sensors."+j,"");}
                }
            }
        }
                  
        // discover modules
        for (int j=1;j<=16;j++) {
            if (loopConfig[j] || !protocolNew) {
                StringBuffer sb = new StringBuffer(); 
                for (int k=0;k<5;k++) {
                    // Modules use the same five blocks of 20 starting at 14001+100*(j-1), and
                    // unlike sensors the reply must be exactly 42 bytes.
                    byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,14001+100*(j-1)+20*k,20);
                    if (mbap==null||mbap.length!=42) throw new Exception("Initialization error: modules discovery failed");        
                    for (int i=0;i<20;i++) {                        
                        short type = (short)(mbap[3+i*2]&0xff);                       
                        int index = k*20+i+1; 
                        // A found module marks the loop configured, just as a sensor does.
                        if (type!=0) {loopConfig[j] = true;moduleConfig[j][index]=type;sb.append(' ');sb.append(index);sb.append(':');sb.append(decodeModuleType(type));} 
                    }
                    me.heartbeat = System.currentTimeMillis(); // heartbeat
                }
                if (loopConfig[j]) {
                    if (sb.length()>0) { 
                        String value=sb.toString();
                        log(LOG_MESSAGE,"Detected modules [loop "+j+"]:"+value);  
                        SystemState.ioWriteForced(serverName+".detected.modules."+j,value.trim().toLowerCase());
                    }
                    else {log(LOG_MESSAGE,"Detected modules [loop "+j+"]: --"); SystemState.ioWriteForced(serverName+".detected.modules."+j,"");} 
                }
            }
        }
        
        // LCD and annunciator discovery exists only in the protocol 2 map; protocol 1 polls
        // annunciators from fixed registers and never sets lcdConfig.
        if (protocolNew) {  // *** protocol version 2   
        
            // discover LCDs       
            StringBuffer sb = new StringBuffer(); 
            // Registers 59 to 74 hold one LCD each; a failed read leaves every LCD unconfigured
            // instead of aborting initialization.
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,59,16);
            if (mbap!=null) {
                for (int i=0;i<(mbap.length-2)/2;i++) {
                    short type = (short)(mbap[3+i*2]&0xff);                       
                    // The published list holds the type byte of each LCD found, not its number.
                    if (type!=0) {lcdConfig[i+1]=true;sb.append(' ');sb.append(type);} 
                }
            }
            me.heartbeat = System.currentTimeMillis(); // heartbeat
        
            if (sb.length()>0) { 
                String value=sb.toString();
                log(LOG_MESSAGE,"Detected LCDs:"+value);  
                SystemState.ioWriteForced(serverName+".detected.lcds",value.trim());
            }
            else {log(LOG_MESSAGE,"Detected LCDs: --"); SystemState.ioWriteForced(serverName+".detected.lcds","");}

            // discover annunciators
            sb = new StringBuffer(); 
            for (int j=1;j<=16;j++) {
                // Group j spans registers 70+5*j to 74+5*j, so group 1 is 75 to 79, the same
                // registers pollAnnunciators reads as 74 plus the annunciator number 1 to 80.
                mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,70+5*j,5);
                if (mbap!=null) {
                    for (int i=1;i<=(mbap.length-2)/2;i++) {
                        // i runs 1 to 5, reading bytes 3, 5, 7, 9 and 11 of the reply.
                        short type = (short)(mbap[1+i*2]&0xff);                       
                        // the fifth annunciator of a group is stored at index 0, as in polling
                        if (type!=0) {annunciatorConfig[j][i%5]=true;sb.append(' ');sb.append(j);if (i!=0){sb.append('.');sb.append(i);}} 
                    }                     
                }
                me.heartbeat = System.currentTimeMillis(); // heartbeat
            }
            // Published trimmed, without events, like the other discovery lists.
            if (sb.length()>0) { 
                String value=sb.toString();
                log(LOG_MESSAGE,"Detected annunciators:"+value);  
                SystemState.ioWriteForced(serverName+".detected.annunciators",value.trim());
            }
            else {log(LOG_MESSAGE,"Detected annunciators: --"); SystemState.ioWriteForced(serverName+".detected.annunciators","");} 
        }
    }         


    /**
     main polling cycle - publishes changed values
     */    
    private void polling(ioMonitor me,boolean event) throws Exception {

        // Every read must return exactly 2 + 2*count bytes, otherwise an exception aborts the
        // cycle and monitor counts it toward its error limit. Flags checked before the failing
        // read keep their new cached values.
        if (protocolNew) {  // *** protocol version 2 ***
        
            // read panel status regs 0...19
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,0,20);
            // 20 registers give 42 bytes, and the low byte of register n sits at index 3+2*n.
            if (mbap==null||mbap.length!=42) throw new Exception("read failed, stage 1");            
            me.heartbeat = System.currentTimeMillis(); // heartbeat
        
            // *** check panel registers *** 
        
            // check FIRE_NORMALE            
            short value = (mbap[3]==0) ? (short)1 : (short)0;
            // Each check follows one pattern: the value is published and logged only when it
            // differs from the cached field, which is updated first. Normal is 1 only when the
            // whole low byte of register 0 is clear; the flags below test its bits 1, 2, 4, 8, 16
            // and 32.
            if (panelFireNormal!=value) {
                panelFireNormal=value;
                ioWrite(event,"panel.fire.normal",Integer.toString(value));
                // Logs text such as 'panel fire ok' from string[0], string[1] and string[10], and
                // only when normal is reached.
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[10]);
            }
            // check FIRE_MSKESC          
            value = (mbap[3]&1)==0 ? (short)0 : (short)1;
            if (panelFireExclusions!=value) {
                panelFireExclusions=value; 
                ioWrite(event,"panel.fire.exclusions",Integer.toString(value));                
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[30]);
            }
            // check FIRE_TEST            
            value = (mbap[3]&2)==0 ? (short)0 : (short)1;
            if (panelFireTest!=value) {
                panelFireTest=value;                
                ioWrite(event,"panel.fire.test",Integer.toString(value));  
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[31]);
            }
            // check FIRE_FAULT              
            value = (mbap[3]&4)==0 ? (short)0 : (short)1;
            if (panelFireFault!=value) {
                panelFireFault=value;                
                ioWrite(event,"panel.fire.fault",Integer.toString(value)); 
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[13]);
            }
            // check FIRE_ALARM 
            value = (mbap[3]&8)==0 ? (short)0 : (short)1;
            if (panelFireAlarm!=value) {
                panelFireAlarm=value;           
                ioWrite(event,"panel.fire.alarm",Integer.toString(value));  
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[12]);
            }
            // check FIRE_AL_SILENT 
            value = (mbap[3]&16)==0 ? (short)0 : (short)1;
            if (panelFireAlarmSilent!=value) {
                panelFireAlarmSilent=value;   
                ioWrite(event,"panel.fire.alarm.silent",Integer.toString(value));
                // Alarm silent is logged as the alarm word followed by the silent word.
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[12]+" "+string[32]);
            }
            // check FIRE_BRTACK 
            value = (mbap[3]&32)==0 ? (short)0 : (short)1;
            if (panelFireUnknown!=value) {
                panelFireUnknown=value;    
                // The acknowledge flag is published but not logged.
                ioWrite(event,"panel.fire.ack",Integer.toString(value));
            }
            
            // check TECH_NORMALE, etc...             
            value = (mbap[5]==0) ? (short)1 : (short)0;
            // Register 1 carries the tech flags in the same bit layout, except that bit 16 is not
            // read.
            if (panelTechNormal!=value) {
                panelTechNormal=value;                
                ioWrite(event,"panel.tech.normal",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[2]+" "+string[10]);
            }
            value = (mbap[5]&1)==0 ? (short)0 : (short)1;
            if (panelTechExclusions!=value) {
                panelTechExclusions=value;             
                ioWrite(event,"panel.tech.exclusions",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[2]+" "+string[30]);
            }
            value = (mbap[5]&2)==0 ? (short)0 : (short)1;
            if (panelTechTest!=value) {
                panelTechTest=value;                  
                ioWrite(event,"panel.tech.test",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[2]+" "+string[31]);
            }
            value = (mbap[5]&4)==0 ? (short)0 : (short)1;
            if (panelTechFault!=value) {
                panelTechFault=value;                  
                ioWrite(event,"panel.tech.fault",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[2]+" "+string[13]);
            }
            value = (mbap[5]&8)==0 ? (short)0 : (short)1;
            if (panelTechAlarm!=value) {
                panelTechAlarm=value;                  
                ioWrite(event,"panel.tech.alarm",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[2]+" "+string[12]);
            }
            value = (mbap[5]&32)==0 ? (short)0 : (short)1;
            if (panelTechAck!=value) {
                panelTechAck=value;             
                ioWrite(event,"panel.tech.ack",Integer.toString(value));
            }
            
            // check FLT_BATTDSC, etc...    
            value = mbap[7]==0 ? (short)0 : (short)1;
            // Registers 2 to 19 each hold one fault flag, and any non-zero low byte counts as 1.
            // The log suffix is the register number, so byte 7 is register 2 and logs ': 2';
            // string[13] marks a fault and string[34] its end.
            if (ideFltBattDiscon!=value) {
                ideFltBattDiscon=value;                
                ioWrite(event,"panel.fault.batt.disconn",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 2");
            } 
            value = mbap[9]==0 ? (short)0 : (short)1;  
            if (ideFltPower!=value) {
                ideFltPower=value;                 
                ioWrite(event,"panel.fault.power",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 3");
            }
            value = mbap[11]==0 ? (short)0 : (short)1;
            if (ideFtlBattUnbal!=value) {
                ideFtlBattUnbal=value;                 
                ioWrite(event,"panel.fault.batt.unbal",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 4");
            }
            value = mbap[13]==0 ? (short)0 : (short)1;
            if (ideFltBattFail!=value) {
                ideFltBattFail=value;                
                ioWrite(event,"panel.fault.batt.fail",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 5");
            }
            value = mbap[15]==0 ? (short)0 : (short)1;
            if (ideFltBex!=value) {
                ideFltBex=value;                 
                ioWrite(event,"panel.fault.bex",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 6");
            }
            value = mbap[17]==0 ? (short)0 : (short)1;
            if (ideFltEarth!=value) {
                ideFltEarth=value;                  
                ioWrite(event,"panel.fault.earth",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 7");
            }
            value = mbap[19]==0 ? (short)0 : (short)1;
            if (ideFltUndervoltage!=value) {
                ideFltUndervoltage=value;                 
                ioWrite(event,"panel.fault.undervoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 8");
            }
            value = mbap[21]==0 ? (short)0 : (short)1;
            if (ideFltOvervoltage!=value) {
                ideFltOvervoltage=value;                
                ioWrite(event,"panel.fault.overvoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 9");
            }
            value = mbap[23]==0 ? (short)0 : (short)1;
            if (ideFltLcopen!=value) {
                ideFltLcopen=value;                
                ioWrite(event,"panel.fault.siren.open",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 10");
            }
            value = mbap[25]==0 ? (short)0 : (short)1;
            if (ideFltLcshort!=value) {
                ideFltLcshort=value;                
                ioWrite(event,"panel.fault.siren.short",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 11");
            }
            value = mbap[27]==0 ? (short)0 : (short)1;
            if (ideFltFuse!=value) {
                ideFltFuse=value;               
                ioWrite(event,"panel.fault.fuse",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 12");
            }
            value = mbap[29]==0 ? (short)0 : (short)1;
            if (ideFltBattChargerUv!=value) {
                ideFltBattChargerUv=value;                 
                ioWrite(event,"panel.fault.batt.charger.undervoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 13");
            }
            value = mbap[31]==0 ? (short)0 : (short)1;
            if (ideFltBattChargerOv!=value) {
                ideFltBattChargerOv=value;                
                ioWrite(event,"panel.fault.batt.charger.overvoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 14");
            }
            value = mbap[33]==0 ? (short)0 : (short)1;
            if (ideFilesysClearError!=value) {
                ideFilesysClearError=value;                
                ioWrite(event,"panel.filesystem.clear.error",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 15");
            }
            value = mbap[35]==0 ? (short)0 : (short)1;
            if (ideFilesysInitError!=value) {
                ideFilesysInitError=value;                
                ioWrite(event,"panel.filesystem.init.error",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 16");
            }
            value = mbap[37]==0 ? (short)0 : (short)1;
            if (ideReliabParMod!=value) {
                ideReliabParMod=value;                 
                ioWrite(event,"panel.reliab.par.mod",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 17");
            }
            value = mbap[39]==0 ? (short)0 : (short)1;
            if (ideHardkeyEna!=value) {
                ideHardkeyEna=value;               
                ioWrite(event,"panel.hardkey.enabled",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 18");
                // An enabled key stops monitoring: quit ends the loop in monitor after this cycle,
                // matching the check init makes on register 18.
                if (ideHardkeyEna==1) {me.quit = true;}
            }
            value = mbap[41]==0 ? (short)0 : (short)1;
            if (idePowerOn!=value) {
                idePowerOn=value;                
                ioWrite(event,"panel.power.on",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 19");
            }
            
            // read panel status regs 20...30            
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,20,11);
            // Registers 20 to 30 are 11 registers in 24 bytes; the log suffixes again give the
            // register, from 20 to 30.
            if (mbap==null||mbap.length!=24) throw new Exception("read failed, stage 2"); 
            me.heartbeat = System.currentTimeMillis(); // heartbeat 
            
            // check IDE_WDTRESET            
            value = mbap[3]==0 ? (short)0 : (short)1;  
            if (ideWdtReset!=value) {
                ideWdtReset=value;                
                ioWrite(event,"panel.wdt.reset",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 20");
            }   
            // check IDE_CFGERROR
            value = mbap[5]==0 ? (short)0 : (short)1;  
            if (ideCfgError!=value) {
                ideCfgError=value;                
                ioWrite(event,"panel.cfg.error",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 21");
            }            
            // check IDE_FILESYSTEM_ERR  
            value = mbap[7]==0 ? (short)0 : (short)1;  
            if (ideFilesystemErr!=value) {
                ideFilesystemErr=value;               
                ioWrite(event,"panel.filesystem.error",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 22");
            }
            // check IDE_FLT_HARDCLOCK               
            value = mbap[9]==0 ? (short)0 : (short)1;  
            if (ideFltHardClock!=value) {
                ideFltHardClock=value;
                ioWrite(event,"panel.hard.clock",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 23");
            }
            // check IDE_FLT_ARCHFULL 
            value = mbap[11]==0 ? (short)0 : (short)1;  
            if (ideFltArchFull!=value) {
                ideFltArchFull=value;                 
                ioWrite(event,"panel.arch.full",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 24");
            }
            // check IDE_FLT_ARCHFUL_WRNG            
            value = mbap[13]==0 ? (short)0 : (short)1;  
            if (ideFltArchFullWrng!=value) {
                ideFltArchFullWrng=value;                
                ioWrite(event,"panel.arch.full.warning",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 25");
            }
            // check IDE_FLT_ZONEDEFAULT           
            value = mbap[15]==0 ? (short)0 : (short)1;  
            if (ideFltZoneDefault!=value) {
                ideFltZoneDefault=value;                 
                ioWrite(event,"panel.zone.default",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 26");
            }
            // check IDE_SIBOFFLINE            
            value = mbap[17]==0 ? (short)0 : (short)1;  
            if (ideSibOffline!=value) {
                ideSibOffline=value;                
                ioWrite(event,"panel.sib.offline",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 27");
            }
            // check IDE_SIBNOTPRG             
            value = mbap[19]==0 ? (short)0 : (short)1;  
            if (ideSibNotPrg!=value) {
                ideSibNotPrg=value;                 
                ioWrite(event,"panel.sib.not.prg",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 28");
            }
            // check pc invalid command             
            value = mbap[21]==0 ? (short)0 : (short)1;  
            if (idePcInvalidCmd!=value) {
                idePcInvalidCmd=value;                  
                ioWrite(event,"panel.pc.invalid.cmd",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 29");
            }
            // check archive disabled             
            value = mbap[23]==0 ? (short)0 : (short)1;  
            if (ideFltArchDisabled!=value) {
                ideFltArchDisabled=value;                 
                ioWrite(event,"panel.arch.disabled",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 30");
            }  

            // read lib status regs 31...42           
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,31,12);
            // Registers 31 to 42 hold three groups of four lib flags: offline at 31 to 34,
            // configuration error at 35 to 38, not programmed at 39 to 42.
            if (mbap==null||mbap.length!=26) throw new Exception("read failed, stage 3"); 
            me.heartbeat = System.currentTimeMillis(); // heartbeat 

            for (int k=1;k<=4;k++) {
                // check FLT_LIBOFFLINE 
                value = mbap[1+k*2]==0 ? (short)0 : (short)1;  
                // For lib k the offline byte is 1+2k, register 30+k; the next two groups start 8
                // bytes, four registers, further on each time.
                if (ideLibOffline[k]!=value) {
                    ideLibOffline[k]=value;                        
                    ioWrite(event,"panel.lib."+k+".offline",Integer.toString(value));
                    // Logs 'panel lib k offline' or '... online', built from string[28] and
                    // string[27].
                    uiLog(string[0]+" "+string[35]+" "+k+" "+(value==1 ? string[28]:string[27]));
                }
                // check IDE_FLT_LIBCFGERR  
                value = mbap[9+k*2]==0 ? (short)0 : (short)1;  
                if (ideLibCfgError[k]!=value) {
                    ideLibCfgError[k]=value;                 
                    ioWrite(event,"panel.lib."+k+".cfg.error",Integer.toString(value));
                    uiLog(string[0]+" "+string[35]+" "+k+" "+(value==1 ? string[36]:string[37]));
                }   
                // check IDE_FLT_LIBNOTPRG 
                value = mbap[17+k*2]==0 ? (short)0 : (short)1;  
                if (ideLibNotPrg[k]!=value) {
                    ideLibNotPrg[k]=value;                 
                    ioWrite(event,"panel.lib."+k+".not.prg",Integer.toString(value));
                    uiLog(string[0]+" "+string[35]+" "+k+" "+(value==1 ? string[41]:string[40]));
                } 
            }
                        
            // read all loop statuses (range optimized)
            int baseidx = 0;
            int index = 0;
            // Consecutive configured loops are merged into one read: with loops 1, 2, 3 and 5
            // configured, pollLoops gets 1 to 3, then 5 to 5 after the scan ends. No 20-item cap
            // applies here, unlike the later groups.
            for (int j=1;j<=16;j++) {
                if (loopConfig[j]) {
                    if (baseidx == 0) {baseidx = j; index = j;}
                    else {index = j;}
                } else if (baseidx != 0) {pollLoops(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
            }
            // Flushes a run that reaches loop 16.
            if (baseidx != 0) {pollLoops(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
                                            
            // read all lcd statuses (range optimized)
            baseidx = 0;
            index = 0;
            // LCDs are grouped the same way as loops, by consecutive numbers in lcdConfig.
            for (int j=1;j<=16;j++) {
                if (lcdConfig[j]) {
                    if (baseidx == 0) {baseidx = j; index = j;}
                    else {index = j;}
                } else if (baseidx != 0) {pollLCDs(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
            }
            if (baseidx != 0) {pollLCDs(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
                      
            // read all annunciator statuses (range optimized)
            baseidx = 0;
            index = 0;
            // Annunciators are numbered 1 to 80 across the 16 groups of five, and a run is also
            // split once it spans 20 numbers. Number 5 maps to group 1 position 0 and number 6 to
            // group 2 position 1.
            for (int j=1;j<=80;j++) {
                if (annunciatorConfig[1+(j-1)/5][j%5]) {
                    if (baseidx == 0) {baseidx = j; index = j;}
                    else if (j-baseidx < 20) {index = j;}
                    else {pollAnnunciators(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = j; index = j;}
                } else if (baseidx != 0) {pollAnnunciators(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
            }
            if (baseidx != 0) {pollAnnunciators(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
            
            // read all zone statuses (range optimized)
            baseidx = -1;
            index = -1;
            // Zones are read without any config check from 1 to lastZone in blocks of 20: with 150
            // zones the reads are 1-20, 21-40 and so on up to 141-150, eight in all.
            for (int j=1;j<=lastZone;j++) {  
                if (baseidx == -1) {baseidx = j; index = j;}
                else if (j-baseidx < 20) {index = j;}
                else {pollZones(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = j; index = j;}
            }
            // With lastZone 0 or -1, baseidx stays -1 and no zone read is made.
            if (baseidx != -1) {pollZones(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
   
            // read all sensor statuses (range optimized)
            for (int k=1;k<=16;k++) {
                if (loopConfig[k]) {
                    baseidx = 0;
                    index = 0;
                    // Sensor addresses 1 to 99 are scanned per configured loop, and a gap or a
                    // span of 20 addresses closes a run. Sensors 1 to 25 all present give reads
                    // 1-20 and 21-25; sensors 3, 4 and 7 give 3-4 and 7-7.
                    for (int j=1;j<=99;j++) {
                        if (sensorConfig[k][j]!=0) {
                            if (baseidx == 0) {baseidx = j; index = j;}
                            else if (j-baseidx < 20) {index = j;}
                            else {pollSensors(event,k,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = j; index = j;}
                        } else if (baseidx != 0) {pollSensors(event,k,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
                    }
                    if (baseidx != 0) {pollSensors(event,k,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
                }
            }
            
            // read all module statuses (range optimized)
            for (int k=1;k<=16;k++) {
               if (loopConfig[k]) {
                    baseidx = 0;
                    index = 0;
                    for (int j=1;j<=99;j++) {
                        // Modules are grouped exactly like sensors, using moduleConfig.
                        if (moduleConfig[k][j]!=0) {
                            if (baseidx == 0) {baseidx = j; index = j;}
                            else if (j-baseidx < 20) {index = j;}
                            else {pollModules(event,k,baseidx,index); me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = j; index = j;}
                        } else if (baseidx != 0) {pollModules(event,k,baseidx,index); me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
                    }
                    if (baseidx != 0) {pollModules(event,k,baseidx,index); me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
                }
            }
        
        } else {   // *** protocol version 1 ***
            
            // read panel status regs 0...18
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,0,19);
            // Protocol 1 reads registers 0 to 18 in 40 bytes. The fire flags use the same bits of
            // register 0 as version 2, but there are no tech flags and the faults sit at other
            // registers.
            if (mbap==null||mbap.length!=40) throw new Exception("read failed, stage 1");            
            me.heartbeat = System.currentTimeMillis(); // heartbeat
        
            // *** check panel registers *** 
        
            // check FIRE_NORMALE            
            short value = (mbap[3]==0) ? (short)1 : (short)0;
            if (panelFireNormal!=value) {
                panelFireNormal=value;
                ioWrite(event,"panel.fire.normal",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[10]);
            }
            // check FIRE_MSKESC          
            value = (mbap[3]&1)==0 ? (short)0 : (short)1;
            if (panelFireExclusions!=value) {
                panelFireExclusions=value; 
                ioWrite(event,"panel.fire.exclusions",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[30]);
            }
            // check FIRE_TEST
            value = (mbap[3]&2)==0 ? (short)0 : (short)1;
            if (panelFireTest!=value) {
                panelFireTest=value;                
                ioWrite(event,"panel.fire.test",Integer.toString(value));  
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[31]);
            }
            // check FIRE_FAULT              
            value = (mbap[3]&4)==0 ? (short)0 : (short)1;
            if (panelFireFault!=value) {
                panelFireFault=value;                
                ioWrite(event,"panel.fire.fault",Integer.toString(value)); 
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[13]);
            }
            // check FIRE_ALARM 
            value = (mbap[3]&8)==0 ? (short)0 : (short)1;
            if (panelFireAlarm!=value) {
                panelFireAlarm=value;           
                ioWrite(event,"panel.fire.alarm",Integer.toString(value));  
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[12]);
            }
            // check FIRE_AL_SILENT 
            value = (mbap[3]&16)==0 ? (short)0 : (short)1;
            if (panelFireAlarmSilent!=value) {
                panelFireAlarmSilent=value;   
                ioWrite(event,"panel.fire.alarm.silent",Integer.toString(value));
                if (value==1) uiLog(string[0]+" "+string[1]+" "+string[12]+" "+string[32]);
            }
            // check FIRE_BRTACK 
            value = (mbap[3]&32)==0 ? (short)0 : (short)1;
            if (panelFireUnknown!=value) {
                panelFireUnknown=value;    
                ioWrite(event,"panel.fire.ack",Integer.toString(value));
            }
            
            // check FLT_BATTDSC, etc...    
            value = mbap[25]==0 ? (short)0 : (short)1;
            // Register 11 here; the log suffix again names the register, and the checks do not
            // follow register order.
            if (ideFltBattDiscon!=value) {
                ideFltBattDiscon=value;                
                ioWrite(event,"panel.fault.batt.disconn",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 11");
            } 
            value = mbap[5]==0 ? (short)0 : (short)1;  
            if (ideFltPower!=value) {
                ideFltPower=value;                 
                ioWrite(event,"panel.fault.power",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 1");
            }
            value = mbap[29]==0 ? (short)0 : (short)1;
            if (ideFtlBattUnbal!=value) {
                ideFtlBattUnbal=value;                 
                ioWrite(event,"panel.fault.batt.unbal",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 13");
            }
            value = mbap[23]==0 ? (short)0 : (short)1;
            if (ideFltBattFail!=value) {
                ideFltBattFail=value;                
                ioWrite(event,"panel.fault.batt.fail",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 10");
            }
            value = mbap[27]==0 ? (short)0 : (short)1;
            if (ideFltBex!=value) {
                ideFltBex=value;                 
                ioWrite(event,"panel.fault.bex",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 12");
            }
            value = mbap[39]==0 ? (short)0 : (short)1;
            if (ideFltEarth!=value) {
                ideFltEarth=value;                  
                ioWrite(event,"panel.fault.earth",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 18");
            }
            // Several registers can merge into one flag: undervoltage is 1 when register 2 or 3 is
            // non-zero and is logged as ': 2/3'.
            value = (mbap[7]==0&&mbap[9]==0) ? (short)0 : (short)1;
            if (ideFltUndervoltage!=value) {
                ideFltUndervoltage=value;                 
                ioWrite(event,"panel.fault.undervoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 2/3");
            }
            value = (mbap[13]==0&&mbap[15]==0) ? (short)0 : (short)1;
            if (ideFltOvervoltage!=value) {
                ideFltOvervoltage=value;                
                ioWrite(event,"panel.fault.overvoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 5/6");
            }
            // Fuse fault combines registers 15, 16 and 17.
            value = (mbap[33]==0&&mbap[35]==0&&mbap[37]==0) ? (short)0 : (short)1;
            if (ideFltFuse!=value) {
                ideFltFuse=value;               
                ioWrite(event,"panel.fault.fuse",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 15/16/17");
            }
            value = mbap[11]==0 ? (short)0 : (short)1;
            if (ideFltBattChargerUv!=value) {
                ideFltBattChargerUv=value;                 
                ioWrite(event,"panel.fault.batt.charger.undervoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 4");
            }
            value = mbap[17]==0 ? (short)0 : (short)1;
            if (ideFltBattChargerOv!=value) {
                ideFltBattChargerOv=value;                
                ioWrite(event,"panel.fault.batt.charger.overvoltage",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 7");
            }
            // Register 8; the main and auxiliary supply flags exist only in protocol 1.
            value = mbap[19]==0 ? (short)0 : (short)1;  
            if (egAnMain!=value) {
                egAnMain=value;           
                ioWrite(event,"panel.fault.supply.main",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 8");
            }
            // check EG_AUXSIEFF             
            value = mbap[21]==0 ? (short)0 : (short)1;  
            if (egAnAux!=value) {
                egAnAux=value;                 
                ioWrite(event,"panel.fault.supply.aux",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 9");
            }
            // check EG_SCONAUS            
            value = mbap[31]==0 ? (short)0 : (short)1;  
            if (egSconAus!=value) {
                egSconAus=value;                 
                ioWrite(event,"panel.fault.supply.aux.disc",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 14");
            }
            
            // read panel status regs 19...21
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,19,3);
            // Registers 19 to 21 in 8 bytes: siren open, siren short and low battery.
            if (mbap==null||mbap.length!=8) throw new Exception("read failed, stage 1.1"); 
            
            value = mbap[3]==0 ? (short)0 : (short)1;  
            if (ideFltLcopen!=value) {
                ideFltLcopen=value;                
                ioWrite(event,"panel.fault.siren.open",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 19");
            }
            value = mbap[5]==0 ? (short)0 : (short)1;
            if (ideFltLcshort!=value) {
                ideFltLcshort=value;                
                ioWrite(event,"panel.fault.siren.short",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 20");
            }
            value = mbap[7]==0 ? (short)0 : (short)1;
            if (egDBatt!=value) {
                egDBatt=value;           
                ioWrite(event,"panel.fault.batt.low",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 21");
            }

            // read panel status regs 75...78  
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,75,4);
            // Registers 75 to 78. Register 75 is the one init checks, and here a non-zero value
            // stops monitoring through quit, as the key register does in version 2.
            if (mbap==null||mbap.length!=10) throw new Exception("read failed, stage 1.2"); 
           
            value = mbap[3]==0 ? (short)0 : (short)1;
            if (ideHardkeyEna!=value) {
                ideHardkeyEna=value;               
                ioWrite(event,"panel.hardkey.enabled",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 75");
                if (ideHardkeyEna==1) {me.quit = true;}
            }
            
            value = mbap[5]==0 ? (short)0 : (short)1;
            if (idePowerOn!=value) {
                idePowerOn=value;                
                ioWrite(event,"panel.power.on",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 76");
            }

            value = mbap[7]==0 ? (short)0 : (short)1;
            if (ideWdtReset!=value) {
                ideWdtReset=value;                
                ioWrite(event,"panel.wdt.reset",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 77");
            }

            value = mbap[9]==0 ? (short)0 : (short)1;  
            if (egOfflTerm!=value) {
                egOfflTerm=value;                 
                // Protocol 1 has one LCD flag, published as 'lcd.offline' without a number.
                ioWrite(event,"lcd.offline",Integer.toString(value));  
                uiLog(string[7]+" "+(value==1 ? string[28]:string[27])+": 78");
            }            

            // read panel status reg 162
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,162,1);
            // Register 162 alone, a 4-byte reply.
            if (mbap==null||mbap.length!=4) throw new Exception("read failed, stage 1.3");
            
            value = mbap[3]==0 ? (short)0 : (short)1;
            if (ideReliabParMod!=value) {
                ideReliabParMod=value;                 
                ioWrite(event,"panel.reliab.par.mod",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 162");
            }

            // read panel status regs 166...167
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,166,2);
            // Registers 166 and 167 in 6 bytes.
            if (mbap==null||mbap.length!=6) throw new Exception("read failed, stage 1.4"); 
            
            value = mbap[3]==0 ? (short)0 : (short)1;
            if (ideFltArchDisabled!=value) {
                ideFltArchDisabled=value;                 
                ioWrite(event,"panel.arch.disabled",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 166");
            }

            value = mbap[5]==0 ? (short)0 : (short)1;  
            if (egConAus!=value) {
                egConAus=value;                 
                ioWrite(event,"panel.fault.supply.aux.not.prg",Integer.toString(value));
                uiLog(string[0]+" "+(value==1 ? string[13]:string[34])+": 167");
            }

            // read panel status regs 55...57
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,55,3);
            // Libs 1 to 3 under protocol 1: offline at 55 to 57, configuration error at 79 to 81
            // and not programmed at 163 to 165, each group read separately.
            if (mbap==null||mbap.length!=8) throw new Exception("read failed, stage 1.5");       

            for (int k=1;k<=3;k++) {
                // check FLT_LIBOFFLINE 
                value = mbap[1+k*2]==0 ? (short)0 : (short)1;  
                if (ideLibOffline[k]!=value) {
                    ideLibOffline[k]=value;                 
                    ioWrite(event,"panel.lib."+k+".offline",Integer.toString(value));
                    uiLog(string[0]+" "+string[35]+" "+k+" "+(value==1 ? string[28]:string[27]));
                }
            }

            // read panel status regs 79...81
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,79,3);
            if (mbap==null||mbap.length!=8) throw new Exception("read failed, stage 1.6");       

            for (int k=1;k<=3;k++) {
                // check IDE_FLT_LIBCFGERR  
                value = mbap[1+k*2]==0 ? (short)0 : (short)1;  
                if (ideLibCfgError[k]!=value) {
                    ideLibCfgError[k]=value;                 
                    ioWrite(event,"panel.lib."+k+".cfg.error",Integer.toString(value));
                    uiLog(string[0]+" "+string[35]+" "+k+" "+(value==1 ? string[36]:string[37]));
                }                
            }

            // read panel status regs 163...165
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,163,3);
            if (mbap==null||mbap.length!=8) throw new Exception("read failed, stage 1.7");       

            for (int k=1;k<=3;k++) {
                // check IDE_FLT_LIBNOTPRG 
                value = mbap[1+k*2]==0 ? (short)0 : (short)1;  
                if (ideLibNotPrg[k]!=value) {
                    ideLibNotPrg[k]=value;
                    ioWrite(event,"panel.lib."+k+".not.prg",Integer.toString(value));
                    uiLog(string[0]+" "+string[35]+" "+k+" "+(value==1 ? string[41]:string[40]));
                }                
            }
           
            // read all loop statuses (range optimized)
            int baseidx = 0;
            // Loops are grouped as in version 2; in this protocol every loop was scanned during
            // discovery.
            int index = 0;
            for (int j=1;j<=16;j++) {
                if (loopConfig[j]) {
                    if (baseidx == 0) {baseidx = j; index = j;}
                    else {index = j;}
                } else if (baseidx != 0) {pollLoops(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
            }
            if (baseidx != 0) {pollLoops(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}

            // read all annunciator statuses
            pollAnnunciators(event,0,0);
            
            // poll all zone statuses (range optimized)
            baseidx = -1;
            index = -1;
            for (int j=1;j<=lastZone;j++) {  
                if (baseidx == -1) {baseidx = j; index = j;}
                else if (j-baseidx < 20) {index = j;}
                else {pollZones(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = j; index = j;}
            }
            if (baseidx != -1) {pollZones(event,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
            
            // read all sensor statuses (range optimized)
            for (int k=1;k<=16;k++) {
                if (loopConfig[k]) {
                    baseidx = 0;
                    index = 0;
                    for (int j=1;j<=99;j++) {
                        if (sensorConfig[k][j]!=0) {
                            if (baseidx == 0) {baseidx = j; index = j;}
                            else if (j-baseidx < 20) {index = j;}
                            else {pollSensors(event,k,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = j; index = j;}
                        } else if (baseidx != 0) {pollSensors(event,k,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
                    }
                    if (baseidx != 0) {pollSensors(event,k,baseidx,index);me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
                }
            }
            
            // read all module statuses (range optimized)
            for (int k=1;k<=16;k++) {
               if (loopConfig[k]) {
                    baseidx = 0;
                    index = 0;
                    for (int j=1;j<=99;j++) {
                        if (moduleConfig[k][j]!=0) {
                            if (baseidx == 0) {baseidx = j; index = j;}
                            else if (j-baseidx < 20) {index = j;}
                            else {pollModules(event,k,baseidx,index); me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = j; index = j;}
                        } else if (baseidx != 0) {pollModules(event,k,baseidx,index); me.heartbeat = System.currentTimeMillis(); /*heartbeat*/; baseidx = index = 0;}
                    }
                    if (baseidx != 0) {pollModules(event,k,baseidx,index); me.heartbeat = System.currentTimeMillis(); /*heartbeat*/;}
                }
            }
        }
    }     
    
    /**
     * Reads status for loops from..to, a run of configured loops built by polling, and publishes
     * short, open and voltage flags for each changed loop. Both protocols end in the same bit
     * layout, so the publishing and logging code is shared.
     */
    private void pollLoops(boolean event,int from,int to) throws Exception {
       
        if (protocolNew) {  // *** protocol version 2 ***
        
            // read loop status register range 
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,42+from,to-from+1);
            // Loop j sits at register 42+j, so loops 1 to 3 read 43 to 45; the expected length is
            // 2 + 2*(to-from+1).
            if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 4");       

            // *** check loop registers *** 
            for (int j=from;j<=to;j++) {

                // The status is the signed low byte; bit 2 short, 4 open, 8 voltage. Other bits
                // still count as a change and cause all three flags to be republished.
                short status = mbap[3+2*(j-from)];
                if (status!=loopStatus[j]) {
                    loopStatus[j]=status;
                    ioWrite(event,"loop."+j+".short",(status&2)!=0?"1":"0");  
                    ioWrite(event,"loop."+j+".open",(status&4)!=0?"1":"0");  
                    ioWrite(event,"loop."+j+".voltage",(status&8)!=0?"1":"0");  

                    // Text is skipped when logLines is 0, which also covers gui=false.
                    if (logLines>0) {
                        String baseString = string[3]+" "+j+": ";
                        if (status==0) uiLog(baseString+string[10]);
                        else {
                            if ((status&2)!=0) uiLog(baseString+string[24]);
                            if ((status&4)!=0) uiLog(baseString+string[25]);
                            if ((status&8)!=0) uiLog(baseString+string[26]);
                        }
                    }
                } 
            }
            
        } else {  // *** protocol version 1 ***   
        
            // read loop status registers
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,82,16);
            // Protocol 1 reads all 16 disable registers 82 to 97 on every call, whatever range was
            // passed.
            if (mbap==null||mbap.length!=34) throw new Exception("read failed, stage 4.0"); 
            
            for (int j=1;j<=16;j++) {

                short status = mbap[1+2*j];
                // Entries start at 0, so only a disabled loop is published on the first poll.
                if (status!=loopDisabled[j]) {
                    loopDisabled[j]=status;
                    ioWrite(event,"loop."+j+".disabled",status!=0?"1":"0");  

                    if (logLines>0) uiLog(string[3]+" "+j+": "+(status!=0 ? string[17]:string[16]));
                } 
            }
            
            // read loop open, short and voltage ranges
            mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,21+from,to-from+1);
            // Open, short and voltage come from three separate registers per loop: 21+j, 37+j and
            // 57+j.
            if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 4.1"); 
            byte[] mbap2 = Modbus.readHoldingRegisters(this.commPort,unitModbusId,37+from,to-from+1);
            if (mbap2==null||mbap2.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 4.2"); 
            byte[] mbap3 = Modbus.readHoldingRegisters(this.commPort,unitModbusId,57+from,to-from+1);
            if (mbap3==null||mbap3.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 4.3"); 
            
            // *** check loop registers *** 
            for (int j=from;j<=to;j++) {

                // Combined into the version 2 bits: open 4, short 2, voltage 8; a loop with open
                // and voltage set gives 12.
                short status = (short)((mbap[3+2*(j-from)]!=0?4:0)+(mbap2[3+2*(j-from)]!=0?2:0)+(mbap3[3+2*(j-from)]!=0?8:0));
                if (status!=loopStatus[j]) {
                    loopStatus[j]=status;
                    ioWrite(event,"loop."+j+".short",(status&2)!=0?"1":"0");  
                    ioWrite(event,"loop."+j+".open",(status&4)!=0?"1":"0");  
                    ioWrite(event,"loop."+j+".voltage",(status&8)!=0?"1":"0");  

                    if (logLines>0) {
                        String baseString = string[3]+" "+j+": ";
                        if (status==0) uiLog(baseString+string[10]);
                        else {
                            if ((status&2)!=0) uiLog(baseString+string[24]);
                            if ((status&4)!=0) uiLog(baseString+string[25]);
                            if ((status&8)!=0) uiLog(baseString+string[26]);
                        }
                    }
                } 
            }
        }
    }     
    
    /**
     * Protocol 2 only. LCD j sits at register 58+j, with bits 2 offline, 4 fault and 8
     * configuration error, published as 'lcd.<j>.*'.
     */
    private void pollLCDs(boolean event,int from,int to) throws Exception {

        // read lcd status register range
        byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,58+from,to-from+1);
        // The range comes from lcdConfig runs, so 1 to 2 reads registers 59 and 60.
        if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 5");       

        // *** check lcd registers ***                                 
        for (int j=from;j<=to;j++) {

            short status = mbap[3+2*(j-from)];
            if (status!=lcdStatus[j]) {                
                lcdStatus[j]=status;
                ioWrite(event,"lcd."+j+".offline",(status&2)!=0?"1":"0");   
                ioWrite(event,"lcd."+j+".fault",(status&4)!=0?"1":"0");
                ioWrite(event,"lcd."+j+".cfg.error",(status&8)!=0?"1":"0"); 
                
                if (logLines>0) {
                    String baseString = string[7]+" "+j+": ";
                    if (status==0) uiLog(baseString+string[10]);
                    else {
                        if ((status&2)!=0) uiLog(baseString+string[28]);
                        if ((status&4)!=0) uiLog(baseString+string[13]);
                        if ((status&8)!=0) uiLog(baseString+string[29]);
                    }
                }
            } 
        }
    }  
    
    /**
     * Under protocol 2 reads annunciators from..to, numbered 1 to 80, at register 74+j. Under
     * protocol 1 it ignores the range and reads fixed blocks for 32 annunciators, so polling
     * passes 0, 0.
     */
    private void pollAnnunciators(boolean event,int from,int to) throws Exception {
        
        if (protocolNew) {  // *** protocol version 2 ***
        
            // read annunciator status register range
            byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,74+from,to-from+1);
            if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 6");       

            // *** check annunciator registers ***                                 
            for (int j=from;j<=to;j++) {
                
                // x is the group 1 to 16 and y the position modulo 5: j=7 gives group 2, position
                // 2, address '2.2'; j=10 gives group 2, position 0, address '2'.
                int x = 1+(j-1)/5;
                int y = j%5;
                
                short status = mbap[3+2*(j-from)];
                if (status!=annunciatorStatus[x][y]) {                
                    String annaddress=(y==0) ? Integer.toString(x) : (x+"."+y);
                    annunciatorStatus[x][y]=status;
                    ioWrite(event,"annunciator."+annaddress+".offline",(status&2)!=0?"1":"0");             
                    ioWrite(event,"annunciator."+annaddress+".fault",(status&4)!=0?"1":"0"); 
                    ioWrite(event,"annunciator."+annaddress+".cfg.error",(status&8)!=0?"1":"0");  

                    if (logLines>0) {
                        String baseString = string[8]+" "+annaddress+": ";
                        if (status==0) uiLog(baseString+string[10]);
                        else {
                            if ((status&2)!=0) uiLog(baseString+string[28]);
                            if ((status&4)!=0) uiLog(baseString+string[13]);
                            if ((status&8)!=0) uiLog(baseString+string[29]);
                        }
                    }
                } 
            }
            
        } else {  // *** protocol version 1 ***
        
            // Four blocks of 16 registers at 98, 114, 130 and 146: the first two hold offline
            // flags for annunciators 1-16 and 17-32, the last two their trouble flags.
            byte [][] mbap = new byte[4][];
            for (int i=0;i<4;i++) {
                mbap[i] = Modbus.readHoldingRegisters(this.commPort,unitModbusId,98+16*i,16);
                if (mbap[i]==null||mbap[i].length!=34) throw new Exception("read failed, stage 6."+(i+1)); 
            }

            // j=17 gives x=1 and y=0: offline from block 1 (register 114) and trouble from block 3
            // (register 146). The values are cached in annunciatorStatus[y][x] and [y][2+x].
            for (int j=1;j<=32;j++) {
                int x = (j-1)/16;
                int y = (j-1)%16;
                short status = mbap[x][3+2*y];
                if (status!=annunciatorStatus[y][x]) {
                    annunciatorStatus[y][x]=status;
                    ioWrite(event,"annunciator."+j+".offline",status!=0?"1":"0");
                    if (logLines>0) uiLog(string[8]+" "+j+": "+(status==0 ? string[27]:string[28]));
                }
                // Trouble is compared and published only while the annunciator reads online; while
                // it is offline its cached trouble value is left unchanged.
                if (status==0) {
                    status = mbap[2+x][3+2*y];
                    if (status!=annunciatorStatus[y][2+x]) {
                        annunciatorStatus[y][2+x]=status;
                        ioWrite(event,"annunciator."+j+".trouble",status!=0?"1":"0");
                        if (logLines>0) uiLog(string[8]+" "+j+": "+(status==0 ? string[10]:string[13]));
                    }
                }
            }
        }
    }  
    
    /**
     * Zone j sits at register 400+j under protocol 2 or 200+j under protocol 1, the same registers
     * processCommand writes to disable a zone. Bits: 1 disabled, 2 fault, 4 alarm; normal means no
     * bit set.
     */
    private void pollZones(boolean event,int from,int to) throws Exception {
        
        // read zone group status register range
        byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,(protocolNew?400:200)+from,to-from+1);
        if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 7");       

        // *** check zone registers ***   
        for  (int j=from;j<=to;j++) {

            // The signed low byte is compared with zoneStatus, which init resets to -1.
            short status = mbap[3+2*(j-from)];
            if (status!=zoneStatus[j]) {                
                zoneStatus[j]=status;              
                ioWrite(event,"zone."+j+".normal",status==0?"1":"0"); 
                ioWrite(event,"zone."+j+".disabled",(status&1)!=0?"1":"0");  
                ioWrite(event,"zone."+j+".fault",(status&2)!=0?"1":"0"); 
                ioWrite(event,"zone."+j+".alarm",(status&4)!=0?"1":"0"); 
                
                if (logLines>0) {
                    String baseString = string[4]+" "+j+": ";
                    if (status==0) uiLog(baseString+string[10]);
                    else {
                        if ((status&1)!=0) uiLog(baseString+string[18]);
                        if ((status&2)!=0) uiLog(baseString+string[14]);
                        if ((status&4)!=0) uiLog(baseString+string[12]); 
                    }
                }
            } 
        }
    }    
    
    /**
     * Status is at 900+100*loop+j, so loop 1 sensor 1 is 1001, and the analog value at
     * 2900+100*loop+j. Both use only the low byte, 0 to 255.
     */
    private void pollSensors(boolean event,int loop,int from,int to) throws Exception {   
        
        // read sensor group status register range
        byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,900+loop*100+from,to-from+1);
        if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 8");       

        // *** check sensor registers *** 
        for(int j=from;j<=to;j++) {

            short status = (short)(mbap[3+2*(j-from)]&0xff); 
            if (status!=sensorStatus[loop][j]) {
                sensorStatus[loop][j]=status;
                
                // The type branch applies only under protocol 2; protocol 1 always takes the
                // default branch.
                short type = protocolNew ? sensorConfig[loop][j] : 0;
                switch (type) {
                    
                    // Bits 16 and 32 are published as two pre-alarm levels and bit 128 as alarm.
                    // Fault is the status masked with 13, bits 1, 4 and 8, so a status of 0x85
                    // publishes fault 5.
                    case 0x27: 
                        ioWrite(event,"sensor."+loop+"."+j+".normal",status==0?"1":"0");    
                        ioWrite(event,"sensor."+loop+"."+j+".disabled",(status&2)!=0?"1":"0");
                        ioWrite(event,"sensor."+loop+"."+j+".prealarm.1",(status&16)!=0?"1":"0"); 
                        ioWrite(event,"sensor."+loop+"."+j+".prealarm.2",(status&32)!=0?"1":"0"); 
                        ioWrite(event,"sensor."+loop+"."+j+".alarm",(status&128)!=0?"1":"0");
                        ioWrite(event,"sensor."+loop+"."+j+".fault",Integer.toString(status&13));

                        if (logLines>0) {
                            String baseString = string[5]+" "+j+" "+string[3]+" "+loop+": ";
                            if (status==0) uiLog(baseString+string[10]);
                            else {
                                if ((status&2)!=0) uiLog(baseString+string[17]);
                                if ((status&16)!=0) uiLog(baseString+string[19]+" 1");
                                if ((status&32)!=0) uiLog(baseString+string[19]+" 2");
                                if ((status&128)!=0) uiLog(baseString+string[12]);
                                if ((status&13)!=0) uiLog(baseString+string[13]);
                            }
                        }
                        break;
                        
                    // Bits 16 and 32 are published as low and high alarm; this type has no plain
                    // alarm output.
                    case 0x28: 
                        ioWrite(event,"sensor."+loop+"."+j+".normal",status==0?"1":"0");    
                        ioWrite(event,"sensor."+loop+"."+j+".disabled",(status&2)!=0?"1":"0");
                        ioWrite(event,"sensor."+loop+"."+j+".alarm.low",(status&16)!=0?"1":"0"); 
                        ioWrite(event,"sensor."+loop+"."+j+".alarm.high",(status&32)!=0?"1":"0"); 
                        ioWrite(event,"sensor."+loop+"."+j+".fault",Integer.toString(status&13));

                        if (logLines>0) {
                            String baseString = string[5]+" "+j+" "+string[3]+" "+loop+": ";
                            if (status==0) uiLog(baseString+string[10]);
                            else {
                                if ((status&2)!=0) uiLog(baseString+string[17]);
                                if ((status&16)!=0) uiLog(baseString+string[19]+" "+string[20]);
                                if ((status&32)!=0) uiLog(baseString+string[19]+" "+string[21]);
                                if ((status&13)!=0) uiLog(baseString+string[13]);
                            }
                        }
                        break;                        
                    
                    // Fault is masked with 125, bits 1, 4, 8, 16, 32 and 64: a status of 133 gives
                    // alarm 1 and fault 5, while the log line tests only mask 13.
                    default: 
                        ioWrite(event,"sensor."+loop+"."+j+".normal",status==0?"1":"0");    
                        ioWrite(event,"sensor."+loop+"."+j+".disabled",(status&2)!=0?"1":"0"); 
                        ioWrite(event,"sensor."+loop+"."+j+".alarm",(status&128)!=0?"1":"0");  
                        ioWrite(event,"sensor."+loop+"."+j+".fault",Integer.toString(status&125)); 

                        if (logLines>0) {
                            String baseString = string[5]+" "+j+" "+string[3]+" "+loop+": ";
                            if (status==0) uiLog(baseString+string[10]);
                            else {
                                if ((status&2)!=0) uiLog(baseString+string[17]);
                                if ((status&128)!=0) uiLog(baseString+string[12]);
                                if ((status&13)!=0) uiLog(baseString+string[13]);
                            }
                        }
                        break; 
                }                
            } 
        }
                    
        // read analog value for sensor range
        mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,2900+loop*100+from,to-from+1);
        // Analog readings are cached separately and published only on change, as the low byte in
        // decimal.
        if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 9");       

        // *** check sensor analog value *** 
        for (int j=from;j<=to;j++) {
           
            short status = (short)(mbap[3+2*(j-from)]&0xff);
            if (status!=sensorAnalog[loop][j]) {                
                sensorAnalog[loop][j]=status;                
                ioWrite(event,"sensor."+loop+"."+j+".analog",Short.toString(status));
            } 
        }
    }
    
    /**
     * Status is at 9900+100*loop+j and the analog value at 11900+100*loop+j; loop 2 module 5 is
     * 10105 and 12105.
     */
    private void pollModules(boolean event,int loop,int from,int to) throws Exception {
        
        // read module group status register range
        byte[] mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,9900+loop*100+from,to-from+1);
        if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 10");       

        // *** check module status registers ***
        for (int j=from;j<=to;j++) {
                   
            short status = (short)(mbap[3+2*(j-from)]&0xff);
            if (status!=moduleStatus[loop][j]) {                
                moduleStatus[loop][j]=status;                
                // Normal ignores bit 16, the output state: a status of 16 publishes normal 1 and
                // out 1. Fault is masked with 109, bits 1, 4, 8, 32 and 64.
                ioWrite(event,"module."+loop+"."+j+".normal",(status&0xef)==0?"1":"0");
                ioWrite(event,"module."+loop+"."+j+".disabled",(status&2)!=0?"1":"0");
                ioWrite(event,"module."+loop+"."+j+".out",(status&16)!=0?"1":"0"); 
                ioWrite(event,"module."+loop+"."+j+".alarm",(status&128)!=0?"1":"0");
                ioWrite(event,"module."+loop+"."+j+".fault",Integer.toString(status&109));

                if (logLines>0) {                        
                    String baseString = string[6]+" "+j+" "+string[3]+" "+loop+": ";
                    // The log tests the whole byte, so an active output alone is logged as on
                    // rather than ok.
                    if ((status&0xff)==0) uiLog(baseString+string[10]);
                    else {
                        if ((status&2)!=0) uiLog(baseString+string[17]);
                        if ((status&16)!=0) uiLog(baseString+string[22]);
                        if ((status&128)!=0) uiLog(baseString+string[12]);
                        if ((status&13)!=0) uiLog(baseString+string[13]);
                    }
                }
            }
        }

        // read analog value for module range
        mbap = Modbus.readHoldingRegisters(this.commPort,unitModbusId,11900+loop*100+from,to-from+1);
        if (mbap==null||mbap.length!=2+2*(to-from+1)) throw new Exception("read failed, stage 11");       

        for (int j=from;j<=to;j++) {

            // Only the low byte of the analog register is kept, as with sensors.
            short status = (short)(mbap[3+2*(j-from)]&0xff);
            if (status!=moduleAnalog[loop][j]) {                 
                moduleAnalog[loop][j]=status;                
                ioWrite(event,"module."+loop+"."+j+".analog",Short.toString(status));
            } 
        }
    }   
   
    /**
     command processing 
     */
    private void processCommand(String cmd) throws Exception {
                
        // Commands are 'name=value' and lower-cased first, so 'Panel.Fire=Reset' works. Every
        // handled command returns right after its write, and anything that falls through is logged
        // as an error.
        cmd = cmd.toLowerCase();
        String log = "commandExecutor - processing command: "+cmd; 
        log(LOG_VERBOSE,log);
        
        try {            
            // A command without '=' makes indexOf return -1 and substring throw; the catch logs
            // it.
            int pointidx = cmd.indexOf('=');
            String name = cmd.substring(0,pointidx).trim();
            String value = cmd.substring(pointidx+1).trim();
            
            if (name.equals("panel.fire")) {
            
                // Fire commands write register 0 and tech commands register 1, with silence 1,
                // reset 2, activate 3 and ack 4.
                if (value.equals("silence"))  {modbusWrite(0,1);return;}
                else if (value.equals("reset"))  {modbusWrite(0,2);return;}
                else if (value.equals("activate"))  {modbusWrite(0,3);return;}
                else if (value.equals("ack"))  {modbusWrite(0,4);return;}
                
            } else if (name.equals("panel.tech")) {
            
                if (value.equals("silence"))  {modbusWrite(1,1);return;}
                else if (value.equals("reset"))  {modbusWrite(1,2);return;}
                else if (value.equals("activate"))  {modbusWrite(1,3);return;}
                else if (value.equals("ack"))  {modbusWrite(1,4);return;}
                
            } else {

                // Other names split on dots: 'zone.12.disabled' gives three items and
                // 'sensor.1.5.disabled' four.
                String items[] = name.split("[.]");            

                if (items.length==3) {

                     if (items[0].equals("zone")&&items[2].equals("disabled")) { // zone.?.disabled=0|1 --> set
                        int x = Integer.parseInt(items[1]);
                        int y = Integer.parseInt(value);

                        // Zone numbers outside 1 to lastZone fall through to the error log. The
                        // written value is inverted: disabled=1 writes 0 and disabled=0 writes 1,
                        // so zone.12.disabled=1 writes 0 to register 412 under protocol 2.
                        if (x > 0&&x <= lastZone) {
                            if (y==0) {modbusWrite((protocolNew ? 400 : 200)+x,1);return;}
                            else if (y==1) {modbusWrite((protocolNew ? 400 : 200)+x,0);return;}
                        }
                     }
                     
                } else if (items.length==4) {
                     if (items[0].equals("sensor")) {

                        if (items[3].equals("disabled")) { // sensor.?.?.disabled=0|1 --> set
                            int x = Integer.parseInt(items[1]);
                            int y = Integer.parseInt(items[2]);
                            int z = Integer.parseInt(value);
                            // Only discovered sensors accept the command; loop 3 sensor 7 maps to
                            // register 900+300+7 = 1207, the register pollSensors reads. Indices
                            // outside the arrays throw and are logged by the catch.
                            if (sensorConfig[x][y]!=0) {
                                if (z==0) {modbusWrite(900+100*x+y,1);return;}
                                else if (z==1) {modbusWrite(900+100*x+y,0);return;}
                            }
                        } 
                        
                    } else if (items[0].equals("module")) {

                        if (items[3].equals("disabled")) { // module.?.?.disabled=0|1 --> set
                            int x = Integer.parseInt(items[1]);
                            int y = Integer.parseInt(items[2]);
                            int z = Integer.parseInt(value);
                            if (moduleConfig[x][y]!=0) {
                                // Disable uses the inverted values 1 and 0 as for sensors, written
                                // to module register 9900+100*loop+module.
                                if (z==0) {modbusWrite(9900+100*x+y,1);return;}
                                else if (z==1) {modbusWrite(9900+100*x+y,0);return;}
                            }
                        }
                        
                        else if (items[3].equals("out")) { // module.?.?.out=0|1 --> set
                            int x = Integer.parseInt(items[1]);
                            int y = Integer.parseInt(items[2]);
                            int z = Integer.parseInt(value);
                            if (moduleConfig[x][y]!=0) {
                                // out writes 3 to switch the output off and 2 to switch it on, to
                                // the same module register.
                                if (z==0) {modbusWrite(9900+100*x+y,3);return;}
                                else if (z==1) {modbusWrite(9900+100*x+y,2);return;}
                            }
                        }
                    }
                }
            }            
            // Reached when no branch matched or a value was not 0 or 1.
            log = "commandExecutor - error processing command '"+cmd+"'";   
            log(LOG_ERROR,log);
            
        } catch (Exception e) {
            log = "commandExecutor - exception processing command '"+cmd+"': "+e.getLocalizedMessage();
            log(LOG_ERROR,log);
        }
    }    

    /**
     * Writes one register with the value in the low byte and 0 in the high byte, so values above
     * 255 keep only their low 8 bits. Up to four attempts 500 ms apart; a reply starting with 6,
     * the Modbus write-single-register function code, counts as success. Failures are logged and
     * not rethrown.
     */
    private void modbusWrite(int address,int value) {

        byte buffer[] = null;
        byte write[] = new byte[] {0,(byte)(value&0xff)}; 
        try {       
            for (int i=0;i<4;i++) {
                buffer = Modbus.writeSingleRegister(this.commPort,unitModbusId,address,write);
                if (buffer[0]==6) return;
                Thread.sleep(500);
            }
            // Logged after the fourth attempt, showing the first byte of the last reply.
            log(LOG_ERROR,"commandExecutor - error on Modbus write "+address+"="+value+" : "+ (buffer==null ? "null":Integer.toString(buffer[0]&0xff)));
        } catch (Exception e) {
            log(LOG_ERROR,"commandExecutor - exception on Modbus write "+address+"="+value+" : "+e.getLocalizedMessage());
        }        
    }

    /**
     * Every published change passes through here. The name gets the serverName prefix for
     * SystemState, event chooses between ioWrite and ioWriteNoEvents, and the unprefixed name then
     * updates the UI.
     */
    private void ioWrite(boolean event,String name,String value) {
        
        String evName=serverName+"."+name;        
        if (event) SystemState.ioWrite(evName,value);
        else SystemState.ioWriteNoEvents(evName,value);
                
        uiSet(name,value);
    }
    
    /**
     * Maps published names to the visibility of '<server>.<name>.label' UI elements, shown for any
     * value other than '0'.
     */
    private void uiSet(String name,String value) {
                
        if (!guiSupport) return;        
        
        if (name.equals("connection")) {            
            // The offline label is shown for any connection value except 'online'.
            SystemState.uiSet(this.serverName+".offline.label","visible",value.equals("online")?"false":"true");
            
        } else if (name.startsWith("annunciator.")||
                             name.startsWith("lcd.")||
                             name.startsWith("loop.")||
                             name.startsWith("zone.")) {
            // Shown for any non-zero flag of these devices.
            SystemState.uiSet(this.serverName+"."+name+".label","visible",value.equals("0")?"false":"true");
            
        } else if (name.startsWith("sensor.")||name.startsWith("module.")) {
            
            // Analog values are numbers, not flags, so they get no label.
            if (name.endsWith(".analog")) {} // do nothing            
            else SystemState.uiSet(this.serverName+"."+name+".label","visible",value.equals("0")?"false":"true");
            
        } else if ((name.startsWith("panel.fire.")||name.startsWith("panel.tech."))) {
            
            // Only these five suffixes get labels; ack and alarm.silent values, and
            // 'panel.fault.*' names, only go to SystemState.
            if (name.endsWith(".normal")||
                   name.endsWith(".exclusions")||
                   name.endsWith(".test")||
                   name.endsWith(".fault")||
                   name.endsWith(".alarm")) SystemState.uiSet(this.serverName+"."+name+".label","visible",value.equals("0")?"false":"true");
        }
    }
    
    /**
     * Prepends an upper-cased, time-stamped entry, keeps at most logLines entries and republishes
     * the whole log. Calls before initialized is set are ignored, and the guiSupport test keeps
     * dateFormat, created only with the UI on, from being used while null.
     */
    private void uiLog(String msg) {
        
        if (!guiSupport||!initialized) return;             
        logTime = System.currentTimeMillis();
        logEntries.addFirst(dateFormat.format(logTime).toUpperCase()+" "+msg.toUpperCase());
        // Removes one entry per call, so with logLines 100 the 101st entry pushes out the oldest.
        if (logEntries.size()>logLines) logEntries.removeLast();
        uiLog();
    }
    
    /**
     * Joins all entries with '<br>' after each one, sets '<server>.log0' to the newest entry and
     * '<server>.log' to the whole text, and saves it under the variable init reads back.
     */
    private void uiLog() {
       
        StringBuffer buffer = new StringBuffer();
        for (int i=0;i<logEntries.size();i++) {
            buffer.append(logEntries.get(i));
            buffer.append("<br>");
        }
        String value = buffer.toString();
        
        // The single-line element is set only when an entry exists.
        if (logEntries.size()>0) SystemState.uiSet(serverName+".log0","value",logEntries.get(0));
        SystemState.uiSet(serverName+".log","value",value);    
        user.varSet("_notifier."+serverName+".log!",value);       
    }
    
    /**
     * Called once per monitoring cycle. About 10 seconds after the latest entry the single-line
     * element is cleared, and it is cleared again on each later cycle.
     */
    private void uiUpdate() {
        
        if (!guiSupport) return;        
        if (System.currentTimeMillis() > logTime+10000) SystemState.uiSet(serverName+".log0","value","");
    }
    
    /**
     * Appends ' [serverName]' to each message; a mode outside the four constants writes nothing.
     */
    private void log(int mode,String msg) {
        
        switch(mode) {            
            case LOG_VERBOSE:                
                if (Configuration.verboseLog) raldabex.messageLog(msg+" ["+serverName+"]"); 
                break;                
            case LOG_MESSAGE:                
                raldabex.messageLog(msg+" ["+serverName+"]"); 
                break;                
            case LOG_EVENT:
                if (Configuration.eventsLog||Configuration.verboseLog) raldabex.messageLog(msg+" ["+serverName+"]"); 
                break;
            case LOG_ERROR:
                raldabex.errorLog(msg+" ["+serverName+"]");                 
                break;
        }
    }
    
    /**
     * Sleeps and swallows any interruption, so callers continue without seeing it.
     */
    private static void sleep(long millis) {

        try {Thread.sleep(millis);} catch (Exception e) {}
    }
    
    /**
     * Turns the sensor type byte into a short label for discovery logs; unknown types return null,
     * which StringBuffer.append writes as 'null'.
     */
    private String decodeSensorType(short type) {
        
        switch (type) {
            case 0x20: return "ION";
            case 0x21: return "IOND";
            case 0x22: return "FPHT";
            case 0x23: return "FTHR";
            case 0x24: return "PHOT";
            case 0x25: return "THER";
            case 0x26: return "OMNI";
            case 0x27: return "GASS";
            case 0x28: return "OXY";
            case 0x29: return "PINN";
        }
        return null;
    }
    
    /**
     * Two tables, because protocol 1 and 2 assign module type codes differently: code 0x31 is GAC
     * in version 2 and DACT in version 1. Unknown codes return null.
     */
    private String decodeModuleType(short type) {
        
        if (protocolNew) {
        
            switch (type) {
                case 0x30: return "APND";
                case 0x31: return "GAC";
                case 0x32: return "GAS";
                case 0x33: return "GPND";
                case 0x34: return "GCT";
                case 0x35: return "PWRC";
                case 0x36: return "TPND";
                case 0x37: return "TRS";
                case 0x38: return "CON";   
                case 0x39: return "FORC";
                case 0x3A: return "EXT";
                case 0x45: return "GTS";
                case 0x46: return "HORN";
                case 0x47: return "ZDIS";    
                case 0x48: return "UDS1";
                case 0x50: return "MON";
                case 0x51: return "NCMN";  
                case 0x52: return "NONA";
                case 0x53: return "SCON";
                case 0x54: return "PULL";                   
                case 0x5E: return "MTRB";
                case 0x60: return "STAT";
                case 0x61: return "MACK";
                case 0x62: return "MTAC";
                case 0x63: return "MRES";
                case 0x64: return "SCO2";   
                case 0x65: return "MON3";
                case 0x66: return "UDS2";
            }
            
        } else {
            
            switch (type) {
                case 0x30: return "APND";
                case 0x31: return "DACT";
                case 0x32: return "GAC";
                case 0x33: return "GAS";
                case 0x34: return "GPND";
                case 0x35: return "GTC";
                case 0x36: return "PAGE";   
                case 0x37: return "PWRC";
                case 0x38: return "SSC";
                case 0x39: return "TELE";
                case 0x3A: return "TPND";
                case 0x3B: return "TRC";
                case 0x3C: return "TRS";
                case 0x3D: return "WFC";   
                case 0x3E: return "WFS";
                case 0x3F: return "CMXC";
                case 0x40: return "CMXS";
                case 0x41: return "CON";
                case 0x42: return "FORC";  
                case 0x43: return "FRCM";
                case 0x44: return "SPKR";
                case 0x45: return "EVGA";
                case 0x46: return "GTS";    
                case 0x50: return "MON";
                case 0x51: return "MPUL";
                case 0x52: return "NCMN";  
                case 0x53: return "NOA";
                case 0x54: return "NONA";
                case 0x55: return "PULL";
                case 0x56: return "SCON";
                case 0x57: return "WAT";
                case 0x58: return "SACM";
                case 0x59: return "SARM";
                case 0x5A: return "SEQM";
                case 0x5B: return "SPSU";
                case 0x5C: return "SSYM";
                case 0x5D: return "SUPR";
                case 0x5E: return "MTRB";
                case 0x5F: return "MPAG";
                case 0x60: return "STAT";
                case 0x61: return "MACK";
                case 0x62: return "MTAC";
                case 0x63: return "MRES";
                case 0x64: return "SCO2";
            }
        }
        return null;
    }
    
    /**
     * Fills string[] in the language chosen by Configuration.language, 1 Italian, 2 French, any
     * other value English, with the same meaning at each index. Called from init only when the UI
     * is on.
     */
    private void langugeInit() {
        
        switch (Configuration.language) {
            
            case 1: // Italian            
                string[0] = "centrale";                
                string[1] = "incendio";
                string[2] = "tecnico";
                string[3] = "linea";
                string[4] = "zona";
                string[5] = "sensore";
                string[6] = "modulo";
                string[7] = "lcd";
                string[8] = "annunciator";                                
                // The indices match the English table below; 13 and 34 mark the start and end of a
                // fault in the panel fault logs.
                string[10] = "ok";
                string[11] = "errore";                  
                string[12] = "allarme";
                string[13] = "guasto";
                string[14] = "guasta";
                string[15] = "abilitato";
                string[16] = "abilitata";
                string[17] = "disabilitato";
                string[18] = "disabilitata";
                string[19] = "preallarme";
                string[20] = "basso";
                string[21] = "alto";
                string[22] = "on";
                string[23] = "off";
                string[24] = "cortocircuito";
                string[25] = "interrotto";
                string[26] = "tensione";
                string[27] = "online";
                string[28] = "offline";
                string[29] = "configurazione";
                string[30] = "esclusioni";
                string[31] = "test";
                string[32] = "tacitato";
                string[33] = "tacitata"; 
                string[34] = "fine guasto";            
                string[35] = "lib";
                string[36] = "errore configurazione";
                string[37] = "fine errore configurazione";
                string[38] = "programmato";                
                string[39] = "non programmato";
                string[40] = "programmata";
                string[41] = "non programmata";
            break;
            
            case 2: // French
                string[0] = "central de commande";                
                string[1] = "incendie";
                string[2] = "technique";
                string[3] = "ligne";
                string[4] = "zone";
                string[5] = "senseur";
                string[6] = "module";
                string[7] = "lcd";
                string[8] = "sir\u00e8ne";                                
                string[10] = "ok";
                string[11] = "erreur";                  
                string[12] = "alarme";
                string[13] = "en panne";
                string[14] = "en panne";
                string[15] = "activ\u00e9";
                string[16] = "activ\u00e9e";
                string[17] = "deactiv\u00e9";
                string[18] = "deactiv\u00e9\u00e9";
                string[19] = "pre alarm";
                string[20] = "bas";
                string[21] = "haut";
                string[22] = "on";
                string[23] = "off";
                string[24] = "court-circuit";
                string[25] = "interrompu";
                string[26] = "voltage";
                string[27] = "en ligne";
                string[28] = "d\u00e9connect\u00e9";
                string[29] = "configuration";
                string[30] = "exclusions";
                string[31] = "test";
                string[32] = "silencieux";
                string[33] = "silencieuse"; 
                string[34] = "fonctionnement normal";            
                string[35] = "lib";
                string[36] = "erreur de configuration";
                string[37] = "fin de l'erreur de configuration";
                string[38] = "programm\u00e9";                
                string[39] = "pas programm\u00e9";
                string[40] = "programm\u00e9e";
                string[41] = "pas programm\u00e9e";
            break;

            default: // English
                // Index map used by the log builders: 0 panel, 1 fire, 2 tech, 3 loop, 4 zone, 5
                // sensor, 6 module, 7 lcd, 8 annunciator, 10 ok, 12 alarm, 13 fault, 34 end of
                // fault, 35 lib.
                string[0] = "panel";                
                string[1] = "fire";
                string[2] = "tech";
                string[3] = "loop";
                string[4] = "zone";
                string[5] = "sensor";
                string[6] = "module";
                string[7] = "lcd";
                string[8] = "annunciator";                                
                string[10] = "ok";
                string[11] = "error";                  
                string[12] = "alarm";
                string[13] = "fault";
                string[14] = "fault";
                string[15] = "enabled";
                string[16] = "enabled";
                string[17] = "disabled";
                string[18] = "disabled";
                string[19] = "pre-alarm";
                string[20] = "low";
                string[21] = "high";
                string[22] = "on";
                string[23] = "off";
                string[24] = "shorted";
                string[25] = "open";
                string[26] = "voltage";
                // 27 and 28 are the online and offline words used for libs, LCDs and annunciators.
                string[27] = "online";
                string[28] = "offline";
                string[29] = "configuration";
                string[30] = "exclusions";
                string[31] = "test";
                string[32] = "silent";
                string[33] = "silent"; 
                string[34] = "end of fault";            
                string[35] = "lib";
                string[36] = "configuration error";
                string[37] = "end of configuration error";
                string[38] = "programmed";                
                string[39] = "not programmed";
                string[40] = "programmed";
                string[41] = "not programmed";
            break;
        }
    }
}
