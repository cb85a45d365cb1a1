/*
 * Provides a UI plugin that lets a user pick one of the configured sigfox-type IO servers, view
 * and search its device list, edit, add or delete devices, and switch discovery of unknown devices
 * on or off. State is kept in static fields: the selected server prefix (server name plus a dot)
 * and its Driver, the last built comma-joined value and label lists, and the current search text.
 * StartupEvent chooses the first sigfox server, and an IOEvent reporting the connection online
 * binds the driver and fills the list. UI commands go through userCommandOrSubmit, which changes
 * the driver and, on save or commit, rewrites an ini file and restarts the IO server.
 */
package plugins.sigfoxutil;

import com.raldabex.Configuration;
import com.raldabex.userBase;

import drivers.sigfox.Device;
import drivers.sigfox.Driver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Utility to configure sigfox devices.
 */
public class SigfoxUtility extends userBase {

    /**
     * Version string shown in the "version" UI element at startup.
     */
    private static final String VERSION = "1.0.1";
    /**
     * Namespace prefix on every UI element and command name this plugin owns; userCommandOrSubmit
     * ignores commands that lack it.
     */
    static final String PREFIX="__sgfx__.";
    /**
     * Project name, used both to match page events and as the UI element whose "lock" attribute
     * blocks the app.
     */
    static final String PROJECTNAME="sigfoxutility";

   /**
    * Set only at the end of a successful StartupEvent; while false, userCommandOrSubmit returns
    * null for every command.
    */
   private static boolean initialized;

    /**
     * Comma-joined device ids from the last guiUpdateDeviceList call, position-aligned with
     * listLabels so doFilter can pair them.
     */
    private static String listValues;
    /**
     * Comma-joined labels of the form id|name|model|lastseen, one per entry in listValues.
     */
    private static String listLabels;
    /**
     * Last search text; an empty string means no filter, which guiUpdateDeviceList checks before
     * calling doFilter.
     */
    private static String listFilter="";
    
    /**
     * Selected IO server name followed by a dot; it prefixes IO ids and is the key into
     * Driver.driversList.
     */
    private static String ioServerPrefix;
    
    /**
     * Driver for the selected server; it stays null until a connection goes online or
     * driver.select runs, and the list refresh returns early on null.
     */
    private static Driver DRIVER;
    
    //------------------------------------------------------------------------------
    // STARTUP EVENT
    //------------------------------------------------------------------------------
    public static void StartupEvent() {
        try {
            initialized = false;
            StringBuilder vals = new StringBuilder();
            // Collects every configured IO server whose type is sigfox, ignoring case, as ",a,b";
            // the leading comma is dropped below.
            for (String io : Configuration.ioServers) {
               if ("sigfox".equalsIgnoreCase(Configuration.ioServersGetTypeByName(io))) {
                   vals.append(","+io);
               }
            }
            // With servers a and b, vals is ",a,b" and newVals is "a,b"; with none, newVals is
            // empty.
            String newVals = vals.length() == 0 ? "" : vals.substring(1);
            uiSet(SigfoxUtility.PREFIX+"driver.select", "values", newVals);
            uiSet(SigfoxUtility.PREFIX+"driver.select", "labels", newVals);
            
            // With no sigfox server the app is locked as "noioserver" and initialized stays false,
            // so all commands are refused.
            if (newVals.isEmpty()) {
                uiSet(SigfoxUtility.PROJECTNAME, "lock", "noioserver");
                return;
            } else {
                // The first server in the list is chosen by default; the trailing dot lets IO ids
                // be matched with startsWith.
                ioServerPrefix = newVals.split(",")[0]+".";
                // Strips the dot again to get the bare server name for the select value.
                String newPrefix = ioServerPrefix.substring(0,ioServerPrefix.length()-1);
                uiSet(SigfoxUtility.PREFIX+"driver.select", "value", newPrefix);
            }
         
            uiSet(SigfoxUtility.PREFIX+"search", "value", "");
            uiSet(SigfoxUtility.PREFIX+"search", "helptext", "search");
            uiSet(SigfoxUtility.PREFIX+"device.edit.delete", "confirm", "true");
        
            // The app stays locked as "loading" until IOEvent sees the connection go online.
            uiSet(SigfoxUtility.PROJECTNAME, "lock", "loading");   // locks the UI app
            messageLog(SigfoxUtility.PROJECTNAME+" - application started");
             
            uiSet("version", "value", VERSION);
              
            // An exception before this point leaves initialized false, so commands are only
            // handled after a complete startup.
            initialized = true;
            
            messageLog(SigfoxUtility.PROJECTNAME+" - initialization complete");
            
        } catch (Exception e) {
            errorLog(SigfoxUtility.PROJECTNAME+" - initialization error - "+e.getMessage());
        }
    }    
    
    //------------------------------------------------------------------------------
    // PAGE EVENT
    //------------------------------------------------------------------------------
    public static void pageEvent(String address, String session, String userid, String project, String page) {
        // Only the menu page of this project refreshes; the list is shown unfiltered here,
        // although listFilter keeps its value.
        if (project.equals(SigfoxUtility.PROJECTNAME)) {
          if (page.equals("menu")) {
             uiSet(SigfoxUtility.PREFIX+"search", "helptext", "search");
             if (DRIVER != null) guiUpdateDeviceList(false);
          }
        } 
    } 
         
    //------------------------------------------------------------------------------
    // IO EVENT
    //------------------------------------------------------------------------------
    public static void IOEvent(String id, String value) {
        // Events that arrive before StartupEvent has picked a server are dropped.
        if (ioServerPrefix == null) return;  // not ready yet
        
        if (!id.startsWith(ioServerPrefix)) return; // not concerned
        // Strips the server prefix, so "srv.connection" becomes "connection" and
        // "srv.device.x.lastseen" becomes "device.x.lastseen".
        id = id.substring(ioServerPrefix.length());
       
        if ("connection".equals(id)) {
            // Any value other than "online" counts as offline and locks the app again as loading.
            boolean online = "online".equals(value);
            uiSet(SigfoxUtility.PROJECTNAME, "lock", online?"":"loading");
            if (online) {
               // The driver is looked up each time the connection comes online, keyed by the
               // prefix with its dot.
               DRIVER = Driver.driversList.get(ioServerPrefix);
               uiSet(SigfoxUtility.PREFIX+"devices.discovery", "value", ""+DRIVER.acceptunknown);
               uiSet(SigfoxUtility.PROJECTNAME, "page", "menu");  
               guiUpdateDeviceList(true);
            }
        } else if (id.endsWith(".lastseen")) {
            guiUpdateDeviceList(true);
        }     
    }
      
    /**
     * Rebuilds listValues and listLabels from every device of the current driver. It then shows
     * the whole list, or only matching rows through doFilter when filter is true and a search text
     * is set.
     */
    public static void guiUpdateDeviceList(boolean filter) {
        if (DRIVER == null) return;
        
        StringBuilder values = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        Collection<Device> devs = DRIVER.devices.values();
       
        for (Device dev : devs) {
            // Commas and pipes are replaced by entities because the UI lists are comma-separated
            // and labels use | between columns.
            String id = dev.getId().replace(",","&#44;").replace("|","&#10072");
            String name = dev.getName() == null ? "" : dev.getName().replace(",","&#44;").replace("|","&#10072");
            String model =  dev.getModel() == null ? "" : dev.getModel();

            // last seen time
            String lastseen = userBase.ioGet(ioServerPrefix+"device."+id.toLowerCase()+".lastseen");
            // The last-seen IO value, read under the escaped and lowercased id, is parsed as epoch
            // milliseconds and formatted in the default time zone; with no value the column is
            // left blank.
            if (lastseen != null) {
               Timestamp ts = new Timestamp(Long.parseLong(lastseen));
               Date date = new Date(ts.getTime());
               String pattern = "yyyy-MM-dd HH:mm:ss";
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
               lastseen = simpleDateFormat.format(date);
            } else {
               lastseen = "";  // no indicator yet
            }
            // Each device adds one value and one label at the same position, keeping the two lists
            // aligned.
            values.append(","+id);
            labels.append(","+(id+"|"+name+"|"+model+"|"+lastseen));
        }
        // substring(1) drops the leading comma; a driver with no devices gives empty lists.
        listLabels = labels.length() == 0 ? "" : labels.substring(1);
        listValues = values.length() == 0 ? "" : values.substring(1);    
        
        if (filter && !SigfoxUtility.listFilter.isEmpty()) {
          doFilter(listFilter);
        } else {
          uiSet(SigfoxUtility.PREFIX+"devicelist", "labels", listLabels);
          uiSet(SigfoxUtility.PREFIX+"devicelist", "values", listValues);
        }    
   
    } 

    
    //------------------------------------------------------------------------------
    // UI COMMANDS
    //------------------------------------------------------------------------------
    public static String userCommand(String session, String userId, String cmd, String param) {
        return userCommandOrSubmit(session, userId, cmd, param, null);
    }
    
    public static String userSubmit(String session, String userId, String cmd, HashMap<String,String> fields) {
        return userCommandOrSubmit(session, userId, cmd, null, fields);
    }
        
    /**
     * Shared dispatcher for clicks (param set, fields null) and form submits (fields set, param
     * null). It returns null for foreign commands or before initialization, and otherwise a
     * "!"-prefixed reply such as "!page:edit" or "!error".
     */
    public static String userCommandOrSubmit(String session, String userId, String cmd, String param,  HashMap<String,String> fields) {
        try {
            String value;
            if (!cmd.startsWith(SigfoxUtility.PREFIX)) return null;  // command for another plugin
            if (!initialized)  return null;
            
            // A param ending in "/close" is answered with "!" before any command is examined.
            if (param != null && param.endsWith("/close")) {
                return "!";  // just close the popup: no action
            }
            // The trimmed search text becomes listFilter; a non-empty text filters the rows, and
            // an empty one restores the full stored lists.
            if (cmd.equals(SigfoxUtility.PREFIX+"search")) {
               value = param.trim();
               listFilter = value;
               if (!value.isEmpty()) {
                 doFilter(value);
                 return "";
               }
               uiSet(SigfoxUtility.PREFIX+"devicelist", "values", listValues.toString());
               uiSet(SigfoxUtility.PREFIX+"devicelist", "labels", listLabels.toString());
               return "";
            } else if (cmd.equals(SigfoxUtility.PREFIX+"devicelist")) {
               // Get device informations
               String id = param.replace("&#44;", ",");
               // The row value is the escaped id, so &#44; is turned back into a comma before the
               // lookup in the driver's device map.
               Device dev = DRIVER.devices.get(id);
               id = dev.getId();
               // The id as loaded is kept in the hidden "internal" attribute so save can compare
               // it with the edited id; device.new sets it to empty.
               uiSet(SigfoxUtility.PREFIX+"device.edit.id", "internal", id);
               String name = dev.getName() == null ? "" : dev.getName();
               String model =  dev.getModel() == null ? "" : dev.getModel();
               uiSet(SigfoxUtility.PREFIX+"device.edit.id", "value", id);
               uiSet(SigfoxUtility.PREFIX+"device.edit.name", "value", name);
               uiSet(SigfoxUtility.PREFIX+"device.edit.model", "value", model);
               uiSet(SigfoxUtility.PREFIX+"edit.error", "text", "");
               return "!page:edit";
            } else if (cmd.equals(SigfoxUtility.PREFIX+"device.edit.save")) {
               // fields holds the submitted form values; an empty id flags the id field and
               // returns "!error" without changing anything.
               String id = fields.get(SigfoxUtility.PREFIX+"device.edit.id");
               String oldId = uiGet(SigfoxUtility.PREFIX+"device.edit.id", "internal");
               if (id.isEmpty()) {
                  uiSet(SigfoxUtility.PREFIX+"device.edit.id", "error", "true");
                  return "!error";
               }
               id = id.replace("&#44;", ",");
               // When the id was changed (compared ignoring case), an existing device with the new
               // id, also ignoring case, aborts the save with a warning whose close button leads
               // to the "close" page.
               for (Device dev : DRIVER.devices.values()) {
                 if (!oldId.equalsIgnoreCase(id) && id.equalsIgnoreCase(dev.getId())) throw new WarningException("ID already used","close");
               }
               String name = fields.get(SigfoxUtility.PREFIX+"device.edit.name");
               String model = fields.get(SigfoxUtility.PREFIX+"device.edit.model");
               // An empty name or model is passed to the driver as null.
               if (name.isEmpty()) name = null; else name = name.replace("&#44;", ",");
               if (model.isEmpty()) model = null;
               // Updates the driver, refreshes the list with the current filter, then rewrites the
               // ini file and restarts the IO server.
               DRIVER.updateDeviceNameAndModel(oldId, id, name, model);
               guiUpdateDeviceList(true);
               writeConfigurationFile();
               return "!page:close";
               
            } else if (cmd.equals(SigfoxUtility.PREFIX+"commit.yes")) {
               writeConfigurationFile();
               return "!page:close";
            } else if (cmd.equals(SigfoxUtility.PREFIX+"warning.close")) {
               // The warning close button carries the page name that WarningException stored as
               // its param.
               return "!page:"+param;
            } else if (cmd.equals(SigfoxUtility.PREFIX+"device.new")) {
                // Clears the edit form, including the internal id, before opening the edit page
                // for a new device.
                uiSet(SigfoxUtility.PREFIX+"device.edit.id", "internal", "");
                uiSet(SigfoxUtility.PREFIX+"device.edit.id", "value", "");
                uiSet(SigfoxUtility.PREFIX+"device.edit.name", "value", "");
                uiSet(SigfoxUtility.PREFIX+"device.edit.model", "value", "");
                return "!page:edit"; 
            } else if (cmd.equals(SigfoxUtility.PREFIX+"device.edit.delete")) {
                // called only when confirmed
                String id = uiGet(SigfoxUtility.PREFIX+"device.edit.id", "value");
                // Removes the device from the driver's map by the id shown in the edit form, then
                // refreshes the list.
                DRIVER.devices.remove(id);
                guiUpdateDeviceList(true);
                return "!page:close"; 
            } else if (cmd.equals(SigfoxUtility.PREFIX+"devices.discovery")) {
               // Any param other than "true" (ignoring case) turns discovery off; a full status
               // refresh runs only for an exact "true" with credentials set.
               DRIVER.acceptunknown = Boolean.parseBoolean(param);
               if (param.equals("true") && DRIVER.username != null && DRIVER.password != null) {
                  DRIVER.updateAllStatuses();
                  guiUpdateDeviceList(true); 
               }
               return "!";
            } else if (cmd.equals(SigfoxUtility.PREFIX+"driver.select")) {
               if (param.isEmpty()) {
                  return "!";
               }
               // Switches the selected server: the prefix gets its dot back for the map lookup,
               // and the discovery toggle and list follow the new driver.
               ioServerPrefix = param+".";
               DRIVER = Driver.driversList.get(ioServerPrefix);
               uiSet(SigfoxUtility.PREFIX+"driver.select", "value", param);
               uiSet(SigfoxUtility.PREFIX+"devices.discovery", "value", ""+DRIVER.acceptunknown);
               guiUpdateDeviceList(true);
               String conn = userBase.ioGet(ioServerPrefix+"connection");
               // A missing connection value counts as offline, just like "offline", and keeps the
               // app locked.
               boolean online = !(conn==null || conn.equals("offline"));
               uiSet(SigfoxUtility.PROJECTNAME, "lock", online?"":"loading");
               return "!";
            } else return null;
        } catch (WarningException e) { // UI error due to bad user operation
          // WarningException has already filled in the warning page, so only that page is opened.
          return "!page:warning";
        } catch (Exception e) {  // internal error
          // Any other failure is logged with the command name and reported to the UI as "!error".
          errorLog("error processing command: "+cmd+" - "+e.getLocalizedMessage());
          return "!error";
        }
    }
    
    /**
     * Writes one line per device of the selected driver to a temp file, renames it to
     * "sigfox-devices_<server>.ini" and restarts that IO server.
     */
    public static void writeConfigurationFile() throws Exception {
       BufferedWriter bw = null;
       try {
          bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("sigfox-devices_"+ioServerPrefix+"ini.tmp"), Charset.forName("UTF-8")));
          for (Device dev : Driver.driversList.get(ioServerPrefix).devices.values()) {
             // The backslash is escaped first so that the escapes added for ':', '=' and ',' are
             // not doubled.
             String id = dev.getId().replace("\\","\\\\").replace(":","\\:").replace("=","\\=").replace(",","\\,");
             String model =  dev.getModel() == null ? "" : dev.getModel();
             model = model.replace("\\","\\\\").replace(":","\\:").replace("=","\\=").replace(",","\\,");
             String name = dev.getName() == null ? "" : dev.getName();
             name = name.replace("\\","\\\\").replace(":","\\:").replace("=","\\=").replace(",","\\,");
             StringBuffer toWrite = new StringBuffer();
             // The line is the id alone, or id:name=N,model=M with an empty part left out; e.g. id
             // "A1", name "Pump" and no model give "A1:name=Pump".
             toWrite.append(id+(model.isEmpty() && name.isEmpty() ?  "":":"));
             if (!name.isEmpty()) {
                toWrite.append("name="+name);
                if (!model.isEmpty()) toWrite.append(",");
             }    
             if (!model.isEmpty()) {
                toWrite.append("model="+model);
             }   
             bw.write(toWrite.toString());
             bw.newLine();
          }
          // flush and release the file before renaming it and restarting the io server
          bw.close();
          File f = new File("sigfox-devices_"+ioServerPrefix+"ini.tmp");
          // renameTo reports failure by returning false instead of throwing, so the failure is
          // turned into an exception here.
          if (!f.renameTo(new File("sigfox-devices_"+ioServerPrefix+"ini"))) throw new Exception("cannot rename sigfox-devices_"+ioServerPrefix+"ini.tmp");
          f.setWritable(true, false);
          // restart io server
          ioServersRestart(ioServerPrefix.substring(0,ioServerPrefix.length()-1));    
       } catch (Exception e) {
           // Every failure, including the rename and the restart, is rethrown with the file name,
           // so the calling command returns "!error".
           throw new Exception("exception while writing to sigfox-devices_"+ioServerPrefix+".ini - "+e.getLocalizedMessage());
       } finally {
          try { bw.close(); } catch (Exception e) {}
       }
    }
    
    /**
     * Keeps the rows whose label contains the filter, ignoring case. The parameter hides the
     * listFilter field; callers pass either that field or the new search text.
     */
    public static void doFilter (String listFilter) {
        // filter text in the list labels (device id, name, model and last seen)
        String[] vals = listValues.split(",");
        String[] labs = listLabels.split(",");
        // Splitting on commas works because commas inside ids and names were turned into entities;
        // if the counts still differ, the displayed list is left unchanged.
        if (vals.length != labs.length) return;
        
        StringBuilder valsF = new StringBuilder();
        StringBuilder labsF = new StringBuilder();
        for (int i=0; i<labs.length; i++) {
           String ll = labs[i].toLowerCase();
           // E.g. filter "pu" keeps the label "A1|Pump|..." because its lowercase form contains
           // "pu"; the match also runs over the | separators and the date digits.
           if (ll.contains(listFilter.toLowerCase())) {
              valsF.append(","+vals[i]);
              labsF.append(","+labs[i]);   
           }
        }
        uiSet(SigfoxUtility.PREFIX+"devicelist", "values", valsF.length() > 0 ? valsF.substring(1) : "");
        uiSet(SigfoxUtility.PREFIX+"devicelist", "labels", labsF.length() > 0 ? labsF.substring(1) : "");
    }
    
}
