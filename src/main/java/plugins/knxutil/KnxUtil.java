/*
 * Connects the UI of a KNX utility plugin to the KNX server objects. It keeps one selected server,
 * fills the widget lists from that server's datapoints and device groupings, and turns UI clicks
 * and form submits into add, edit, delete, read, write, import and scan calls on it.
 * IOStartupEvent picks the first KNX server that starts and fills the server combo. userCommand
 * handles single clicks and prepares edit pages, while userSubmit applies submitted forms and then
 * refreshes every list through showDatapoints. processFrame feeds received bus frames into a
 * shared monitor list while monitoring is on, and all of this state is static and shared by every
 * session.
 */
package plugins.knxutil;

import com.raldabex.Configuration;
import com.raldabex.Knx;
import com.raldabex.Knx.Autom;
import com.raldabex.Knx.Datapoint;
import com.raldabex.Knx.DatapointDPT1;
import com.raldabex.Knx.DatapointDPT232;
import com.raldabex.Knx.DatapointDPT3;
import com.raldabex.Knx.DatapointDPT5;
import com.raldabex.Knx.DatapointDPT9;
import com.raldabex.Knx.DatapointGeneric;
import com.raldabex.Knx.Dimmer;
import com.raldabex.Knx.Light;
import com.raldabex.Knx.RGB;
import com.raldabex.Knx.Thermostat;
import com.raldabex.userBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static members. The command handlers answer with a small protocol: null means the
 * command is not for this plugin, "!" means handled, "!page:<id>" switches page, and "!error"
 * reports a failure.
 */
public class KnxUtil extends userBase {

    /** Prefix added to UI element IDs */
    final static String PREFIX = "__raldabex__knxutil.";

    /**
     * Severity codes understood by log. LOG_VERBOSE text is written only when
     * Configuration.verboseLog is set, and a code outside these four writes nothing.
     */
    final static int LOG_ERROR = 0;
    final static int LOG_VERBOSE = 1;
    final static int LOG_WARNING = 2;
    final static int LOG_MESSAGE = 3;


    /** Server name selected in the UI */
    private static String selectedServerName;
    /** If true, monitoring is on */
    static boolean monitorActive;

    /** List of received KNX frames */
    private static ArrayList<Frame> frames = new ArrayList<>();
    /** Thread scanning for values on a KNX Bus */
    private static Scanner scanner;



    /**
     * Called when a new IO is started.
     * @param ioIndex the server index (use {@link Configuration#ioServersGetName(int)}
     * to get the server name)
     */
    public static void IOStartupEvent(int ioIndex) {
        // Any throwable is caught and logged here, so a failing configuration lookup never escapes
        // to the caller.
        try {
            String ioServerName = Configuration.ioServersGetName(ioIndex);
            String ioServerType = Configuration.ioServersGetTypeByName(ioServerName).toLowerCase();

            // Non-KNX servers are ignored. The type is lowercased before the test, so "KNX" and
            // "knx" both qualify.
            if (ioServerType == null || !ioServerType.equals("knx"))
                return;

            // Only the first KNX server to start is selected and gets the combo filled. Once
            // selectedServerName is set, later startups of other KNX servers return without
            // touching the UI.
            if (selectedServerName == null) {
                // No server selected, select the first one that appears
                selectedServerName = ioServerName;

                // Prepare the list of IO servers that are of type KNX
                // and count them at the same time
                int count = 0;
                String knxServers = "";
                // Walks every configured IO server, not just the one that started, so the combo
                // lists all KNX servers even before they start. Example: servers a (knx), b
                // (another type) and c (KNX) give knxServers ",a,c" and count 2.
                for (String name : Configuration.ioServersName) {
                    String type = Configuration.ioServersGetTypeByName(name);
                    if (type != null && type.equalsIgnoreCase("knx")) {
                        knxServers += "," + name;
                        count++;
                    }
                }
                // Drops the leading comma left by the loop, turning ",a,c" into "a,c". With no
                // matches the string stays empty.
                if (knxServers.length() > 0)
                    knxServers = knxServers.substring(1);

                // Set the list of servers in the combo box and select the current
                uiSet("server.list", "values", knxServers);
                // Labels are the same names as the values, so the combo both shows and returns the
                // server name itself.
                uiSet("server.list", "labels", knxServers);
                // The combo is enabled only when there is a choice, that is two or more KNX
                // servers. With a single server its enabled state is not changed here.
                if (count > 1) {
                    uiSet("server.list", "enabled", "true");
                }
                // Shows the just-started server as the selection and then fills all lists from it.
                // showDatapoints resolves selectedServerName, which was assigned just above.
                uiSet("server.list", "value", ioServerName);
                showDatapoints();
            }

        } catch (Throwable t) {
            // The index is logged rather than the name, because the name is only looked up inside
            // the try.
            log(LOG_ERROR, "error in IOStartupEvent(" + ioIndex + ") - " + getStackTrace(t));
        }
    }



    /**
     * Process UI commands.
     * @param session unique ID of the user's navigation session
     * @param uid the ID of the user
     * @param cmd command, as specified in the JSON script.
     * @param param additional parameter for the JSON command, e.g. the row ID for a clicked row in a list or the selected option in a dropdown.
     * @return null if the command is not handled by this plugin, otherwise
     * "!" when consumed, "!page:&lt;pageID&gt;" to show a page, or "!error" on errors.
     * A {@link WarningException} shows the warning page.
     */
    public static String userCommand(String session, String uid, String cmd, String param) {
        // Every failure below ends in one of the two catch blocks. A WarningException becomes the
        // warning page; anything else is logged and answered with "!error".
        try {
            // Commands of other plugins arrive at this same entry point, and returning null leaves
            // them unhandled here.
            if (!cmd.startsWith(PREFIX)) {
                return null;
            }
            // From here on cmd is the bare widget command, so "__raldabex__knxutil.dp.add" becomes
            // "dp.add". The startsWith and endsWith tests below match against this bare form.
            cmd = cmd.substring(PREFIX.length());
            log(LOG_VERBOSE, "processing command '" + cmd + " = " + param + "'");

            // Parameters ending in '/close' are consumed with no further action
            if (param.endsWith("/close"))
                return "!";



            /*
             * Server selection
             */

            if (cmd.equals("server.list")) {
                // An empty selection is refused. Otherwise the parameter is the server name chosen
                // in the combo.
                if (param.length() == 0)
                    return "!error";
                // The selection changes only when the name resolves to a server instance. An
                // unknown name leaves the previous server selected and returns "!error".
                Knx srv = Knx.getInstance(param);
                if (srv != null) {
                    selectedServerName = param;
                    showDatapoints();

                    // Stop any running scan and clear the monitor list
                    if (scanner != null)
                        scanner.interrupt();
                    // Frames already in the monitor list came from the previous server, so they
                    // are dropped and the widget is redrawn empty. processFrame then adds only
                    // frames for the new selection.
                    frames.clear();
                    updateSortedList(frames, "monitor.list");

                    return "!";
                }
                else
                    return "!error";
            }

            // Every command past this point works on the selected server. If it cannot be
            // resolved, the user sees the warning page instead of an error.
            Knx selectedServer = Knx.getInstance(selectedServerName);
            if (selectedServer == null) {
                throw new WarningException("No KNX Server selected");
            }



            /*
             * Datapoint commands
             */

            if (cmd.startsWith("dp.")) {

                // Matching is by suffix within the group, so "dp.add" lands here. A "dp." command
                // that matches no suffix falls through to the "Unknown command" exception at the
                // end.
                if (cmd.endsWith("add")) {
                    // Check if we can populate the address starting from
                    // the monitor tab group address, and update the edit tab
                    String writeAddr = uiGet("monitor.address", "value");
                    String writeDpt = uiGet("monitor.dpt", "value");

                    uiSet("dp.address", "enabled", "true");
                    uiSet("dp.address", "value", writeAddr == null ? "" : writeAddr);
                    uiSet("dp.dpt", "enabled", "true");
                    uiSet("dp.dpt", "value", writeDpt == null ? "" : writeDpt);
                    uiSet("dp.id", "value", writeAddr == null ? "" : writeAddr);
                    uiSet("dp.descr", "value", "");
                    uiSet("dp.priority", "value", "low");
                    uiSet("dp.read", "value", "true");
                    uiSet("dp.dpt1", "enabled", "false");
                    uiSet("dp.icon", "value", "");
                    uiSet("dp.thumb", "value", "");
                    // Only the "new" button is shown, so this form can only be submitted as
                    // dp.new. The list branch below does the opposite and shows del and edit.
                    uiSet("dp.del", "visible", "false");
                    uiSet("dp.edit", "visible", "false");
                    uiSet("dp.new", "visible", "true");

                    return "!page:dpt_edit";

                }
                if (cmd.endsWith("list")) {
                    // param is the list row value, which getListId builds from the datapoint's
                    // addrString, so the lookup is by group address.
                    Datapoint d = selectedServer.getDatapoint(param);

                    // The address is locked while editing because userSubmit reads it back to
                    // identify the datapoint for edit and delete.
                    uiSet("dp.address", "enabled", "false");
                    uiSet("dp.address", "value", d.addrString);
                    // Datapoints that belong to virtual DPs keep their DPT fixed; for all others
                    // the DPT combo can be changed.
                    if (d.belongsToVirtualDPs()) {
                        uiSet("dp.dpt", "enabled", "false");
                    }
                    else {
                        uiSet("dp.dpt", "enabled", "true");
                    }
                    uiSet("dp.dpt", "value", "" + d.dpt);
                    uiSet("dp.id", "value", d.id);
                    uiSet("dp.descr", "value", d.description);
                    uiSet("dp.priority", "value", d.priorityString);
                    uiSet("dp.read", "value", "" + d.read);
                    // Icon and thumbnail exist only on DPT1 datapoints. For other types these
                    // fields are cleared and disabled, so values left from a previous edit are not
                    // shown or submitted.
                    if (d instanceof DatapointDPT1) {
                        uiSet("dp.dpt1", "enabled", "true");
                        uiSet("dp.icon", "value", ((DatapointDPT1)d).icon != null ? ((DatapointDPT1)d).icon : "");
                        uiSet("dp.thumb", "value", ((DatapointDPT1)d).thumbnail != null ? ((DatapointDPT1)d).thumbnail : "");
                    }
                    else {
                        uiSet("dp.dpt1", "enabled", "false");
                        uiSet("dp.icon", "value", "");
                        uiSet("dp.thumb", "value", "");
                    }
                    uiSet("dp.del", "visible", "true");
                    uiSet("dp.edit", "visible", "true");
                    uiSet("dp.new", "visible", "false");

                    return "!page:dpt_edit";

                }
                if (cmd.endsWith("dpt")) {
                    // Setting the DPT combo to "1" enables the icon section with "STD" as its
                    // default. Any other DPT disables the section and empties the icon.
                    if (param.equals("1")) {
                        uiSet("dp.dpt1", "enabled", "true");
                        uiSet("dp.icon", "value", "STD");
                    }
                    else {
                        uiSet("dp.dpt1", "enabled", "false");
                        uiSet("dp.icon", "value", "");
                    }
                    return "!";
                }

            }



            /*
             * Light commands
             */

            if (cmd.startsWith("light.")) {

                if (cmd.endsWith("add")) {
                    uiSet("light.id", "enabled", "true");
                    // The proposed id is one more than the current number of lights, so three
                    // lights give "4".
                    uiSet("light.id", "value", ""+(selectedServer.getLightDPs().size()+1));
                    uiSet("light.fb", "value", "");
                    uiSet("light.cmd", "value", "");
                    uiSet("light.on", "value", "1");
                    uiSet("light.descr", "value", "");
                    uiSet("light.icon", "value", "LIGHT");
                    uiSet("light.thumb", "value", "");
                    uiSet("light.del", "visible", "false");
                    uiSet("light.edit", "visible", "false");
                    uiSet("light.new", "visible", "true");

                    return "!page:light_edit";

                }
                if (cmd.endsWith("list")) {
                    // param is the light id from the list row. The id field is then locked because
                    // submit uses it as the key for edit and delete.
                    Light l = selectedServer.getLight(param);

                    uiSet("light.id", "enabled", "false");
                    uiSet("light.id", "value", ""+l.id);
                    // Command and feedback datapoints are optional; a missing one shows as an
                    // empty field instead of failing.
                    uiSet("light.fb", "value", l.fb_onoff != null ? l.fb_onoff.addrString : "");
                    uiSet("light.cmd", "value", l.cmd_onoff != null ? l.cmd_onoff.addrString : "");
                    uiSet("light.on", "value", l.on);
                    uiSet("light.descr", "value", l.description);
                    uiSet("light.icon", "value", l.icon != null ? l.icon : "");
                    uiSet("light.thumb", "value", l.thumbnail != null ? l.thumbnail : "");
                    uiSet("light.del", "visible", "true");
                    uiSet("light.edit", "visible", "true");
                    uiSet("light.new", "visible", "false");

                    return "!page:light_edit";

                }

            }



            /*
             * Dimmer commands
             */

            if (cmd.startsWith("dimm.")) {

                if (cmd.endsWith("add")) {
                    uiSet("dimm.id", "enabled", "true");
                    // Uses the same count-plus-one id default as lights. A new dimmer starts with
                    // a step value of "3" and with the trip controls disabled.
                    uiSet("dimm.id", "value", ""+(selectedServer.getDimmerDPs().size()+1));
                    uiSet("dimm.fb.level", "value", "");
                    uiSet("dimm.fb.onoff", "value", "");
                    uiSet("dimm.cmd.level", "value", "");
                    uiSet("dimm.cmd.onoff", "value", "");
                    uiSet("dimm.cmd.step", "value", "");
                    uiSet("dimm.on", "value", "1");
                    uiSet("dimm.descr", "value", "");
                    uiSet("dimm.thumb", "value", "");
                    uiSet("dimm.stepval", "value", "3");
                    uiSet("dimm.descr", "value", "");
                    uiSet("dimm.thumb", "value", "");

                    uiSet("dimm.dimming", "value", "false");
                    uiSet("dimm.trip", "enabled", "false");
                    uiSet("dimm.trip", "value", "");
                    uiSet("dimm.trip.val", "enabled", "false");
                    uiSet("dimm.trip.val", "value", "");

                    uiSet("dimm.del", "visible", "false");
                    uiSet("dimm.edit", "visible", "false");
                    uiSet("dimm.new", "visible", "true");

                    return "!page:dimm_edit";

                }
                if (cmd.endsWith("list")) {
                    // Loads an existing dimmer. The three-way tripTime test below maps the stored
                    // number back to the dimming checkbox and the trip controls.
                    Dimmer d = selectedServer.getDimmer(param);

                    uiSet("dimm.id", "enabled", "false");
                    uiSet("dimm.id", "value", ""+d.id);
                    uiSet("dimm.fb.level", "value", d.fb_level != null ? d.fb_level.addrString : "");
                    uiSet("dimm.fb.onoff", "value", d.fb_onoff != null ? d.fb_onoff.addrString : "");
                    uiSet("dimm.cmd.level", "value", d.cmd_level != null ? d.cmd_level.addrString : "");
                    uiSet("dimm.cmd.onoff", "value", d.cmd_onoff != null ? d.cmd_onoff.addrString : "");
                    uiSet("dimm.cmd.step", "value", d.cmd_step != null ? d.cmd_step.addrString : "");
                    uiSet("dimm.on", "value", d.on);
                    uiSet("dimm.stepval", "value", d.stepVal);
                    uiSet("dimm.descr", "value", d.description);
                    uiSet("dimm.thumb", "value", d.thumbnail != null ? d.thumbnail : "");

                    // tripTime encodes the mode. 0 means no dimming, and a negative value means
                    // automatic trip. A positive value is an explicit trip value, so 5 gives
                    // dimming on, trip "val" and "5" in the value field.
                    if (d.tripTime == 0) {
                        uiSet("dimm.dimming", "value", "false");
                        uiSet("dimm.trip", "enabled", "false");
                        uiSet("dimm.trip", "value", "");
                        uiSet("dimm.trip.val", "enabled", "false");
                        uiSet("dimm.trip.val", "value", "");
                    }
                    else if (d.tripTime < 0) {
                        uiSet("dimm.dimming", "value", "true");
                        uiSet("dimm.trip", "enabled", "true");
                        uiSet("dimm.trip", "value", "auto");
                        uiSet("dimm.trip.val", "enabled", "false");
                        uiSet("dimm.trip.val", "value", "");
                    }
                    else {
                        uiSet("dimm.dimming", "value", "true");
                        uiSet("dimm.trip", "enabled", "true");
                        uiSet("dimm.trip", "value", "val");
                        uiSet("dimm.trip.val", "enabled", "true");
                        uiSet("dimm.trip.val", "value", ""+d.tripTime);
                    }

                    uiSet("dimm.del", "visible", "true");
                    uiSet("dimm.edit", "visible", "true");
                    uiSet("dimm.new", "visible", "false");

                    return "!page:dimm_edit";

                }

                // Turning dimming on starts in "auto" mode with the value field disabled. Turning
                // it off clears all trip fields, which userSubmit then sends as a trip of "0".
                if (cmd.endsWith("dimming")) {
                    if (param.equals("true")) {
                        uiSet("dimm.trip", "enabled", "true");
                        uiSet("dimm.trip", "value", "auto");
                        uiSet("dimm.trip.val", "enabled", "false");
                        uiSet("dimm.trip.val", "value", "");
                    }
                    else {
                        uiSet("dimm.trip", "enabled", "false");
                        uiSet("dimm.trip", "value", "");
                        uiSet("dimm.trip.val", "enabled", "false");
                        uiSet("dimm.trip.val", "value", "");
                    }
                    return "!";
                }

                if (cmd.endsWith("trip")) {
                    // An empty selection is treated as "auto". Any other choice opens an empty
                    // value field for the user to type into.
                    if (param.length() == 0 || param.equals("auto")) {
                        uiSet("dimm.trip", "value", "auto");
                        uiSet("dimm.trip.val", "enabled", "false");
                        uiSet("dimm.trip.val", "value", "");
                    }
                    else {
                        uiSet("dimm.trip.val", "enabled", "true");
                        uiSet("dimm.trip.val", "value", "");
                    }
                    return "!";
                }

            }



            /*
             * RGB commands
             */

            if (cmd.startsWith("rgb.")) {

                if (cmd.endsWith("add")) {
                    uiSet("rgb.id", "enabled", "true");
                    // Uses the same count-plus-one id default; the RGB form sets no icon or
                    // thumbnail fields.
                    uiSet("rgb.id", "value", ""+(selectedServer.getRgbDPs().size()+1));
                    uiSet("rgb.fb.rgb", "value", "");
                    uiSet("rgb.fb.onoff", "value", "");
                    uiSet("rgb.cmd.rgb", "value", "");
                    uiSet("rgb.cmd.onoff", "value", "");
                    uiSet("rgb.on", "value", "1");
                    uiSet("rgb.descr", "value", "");
                    uiSet("rgb.descr", "value", "");

                    uiSet("rgb.del", "visible", "false");
                    uiSet("rgb.edit", "visible", "false");
                    uiSet("rgb.new", "visible", "true");

                    return "!page:rgb_edit";

                }
                if (cmd.endsWith("list")) {
                    // Loads the RGB group by id and shows each of its optional feedback and
                    // command addresses, empty where unset.
                    RGB d = selectedServer.getRgb(param);

                    uiSet("rgb.id", "enabled", "false");
                    uiSet("rgb.id", "value", ""+d.id);
                    uiSet("rgb.fb.rgb", "value", d.fb_rgb != null ? d.fb_rgb.addrString : "");
                    uiSet("rgb.fb.onoff", "value", d.fb_onoff != null ? d.fb_onoff.addrString : "");
                    uiSet("rgb.cmd.rgb", "value", d.cmd_rgb != null ? d.cmd_rgb.addrString : "");
                    uiSet("rgb.cmd.onoff", "value", d.cmd_onoff != null ? d.cmd_onoff.addrString : "");
                    uiSet("rgb.on", "value", d.on);
                    uiSet("rgb.descr", "value", d.description);

                    uiSet("rgb.del", "visible", "true");
                    uiSet("rgb.edit", "visible", "true");
                    uiSet("rgb.new", "visible", "false");

                    return "!page:rgb_edit";

                }

            }



            /*
             * Automation commands
             */

            if (cmd.startsWith("autom.")) {

                if (cmd.endsWith("add")) {
                    uiSet("autom.id", "enabled", "true");
                    // A new automation starts with "0" for up and "255" for closed, position use
                    // off, an empty trip and the "VSHUT" icon.
                    uiSet("autom.id", "value", ""+(selectedServer.getAutomDPs().size()+1));
                    uiSet("autom.fb.moving", "value", "");
                    uiSet("autom.fb.position", "value", "");
                    uiSet("autom.fb.stopdown", "value", "");
                    uiSet("autom.fb.stopup", "value", "");
                    uiSet("autom.fb.updown", "value", "");

                    uiSet("autom.cmd.stop", "value", "");
                    uiSet("autom.cmd.updown", "value", "");
                    uiSet("autom.cmd.position", "value", "");

                    uiSet("autom.up", "value", "0");
                    uiSet("autom.closed", "value", "255");
                    uiSet("autom.position", "value", "false");
                    uiSet("autom.trip", "value", "");
                    uiSet("autom.descr", "value", "");
                    uiSet("autom.icon", "value", "VSHUT");
                    uiSet("autom.thumb", "value", "");

                    uiSet("autom.del", "visible", "false");
                    uiSet("autom.edit", "visible", "false");
                    uiSet("autom.new", "visible", "true");

                    return "!page:autom_edit";

                }
                if (cmd.endsWith("list")) {
                    Autom a = selectedServer.getAutom(param);

                    uiSet("autom.id", "enabled", "false");
                    uiSet("autom.id", "value", ""+a.id);
                    uiSet("autom.fb.moving", "value", a.fb_moving != null ? a.fb_moving.addrString : "");
                    uiSet("autom.fb.position", "value", a.fb_position != null ? a.fb_position.addrString : "");
                    uiSet("autom.fb.stopdown", "value", a.fb_stopDown != null ? a.fb_stopDown.addrString : "");
                    uiSet("autom.fb.stopup", "value", a.fb_stopUp != null ? a.fb_stopUp.addrString : "");
                    uiSet("autom.fb.updown", "value", a.fb_upDown != null ? a.fb_upDown.addrString : "");

                    uiSet("autom.cmd.stop", "value", a.cmd_stop != null ? a.cmd_stop.addrString : "");
                    uiSet("autom.cmd.updown", "value", a.cmd_upDown != null ? a.cmd_upDown.addrString : "");
                    uiSet("autom.cmd.position", "value", a.cmd_position != null ? a.cmd_position.addrString : "");

                    uiSet("autom.up", "value", a.up);
                    uiSet("autom.closed", "value", a.closed);
                    uiSet("autom.position", "value", ""+a.usePosition);
                    // Only a positive tripTime is shown; zero or a negative value leaves the field
                    // empty.
                    uiSet("autom.trip", "value", a.tripTime > 0 ? ""+a.tripTime : "");
                    uiSet("autom.descr", "value", a.description);
                    uiSet("autom.icon", "value", a.icon);
                    uiSet("autom.thumb", "value", a.thumbnail != null ? a.thumbnail : "");

                    uiSet("autom.del", "visible", "true");
                    uiSet("autom.edit", "visible", "true");
                    uiSet("autom.new", "visible", "false");

                    return "!page:autom_edit";

                }

            }



            /*
             * Thermostats commands
             */

            if (cmd.startsWith("thermo.")) {

                if (cmd.endsWith("add")) {
                    uiSet("thermo.id", "enabled", "true");
                    // A new thermostat gets the next id and unit "C", and all of its address
                    // fields start empty.
                    uiSet("thermo.id", "value", ""+(selectedServer.getThermostatDPs().size()+1));
                    uiSet("thermo.fb.setpoint", "value", "");
                    uiSet("thermo.fb.status", "value", "");
                    uiSet("thermo.fb.temp", "value", "");
                    uiSet("thermo.fb.mode", "value", "");
                    uiSet("thermo.fb.heating.status", "value", "");
                    uiSet("thermo.fb.cooling.status", "value", "");

                    uiSet("thermo.cmd.setpoint", "value", "");
                    uiSet("thermo.cmd.setpoint.mode", "value", "");

                    uiSet("thermo.unit", "value", "C");
                    uiSet("thermo.descr", "value", "");

                    uiSet("thermo.del", "visible", "false");
                    uiSet("thermo.edit", "visible", "false");
                    uiSet("thermo.new", "visible", "true");

                    return "!page:thermo_edit";

                }
                if (cmd.endsWith("list")) {
                    // Loads the thermostat by id and shows each optional feedback and command
                    // address, empty where unset.
                    Thermostat t = selectedServer.getThermostat(param);

                    uiSet("thermo.id", "enabled", "false");
                    uiSet("thermo.id", "value", ""+t.id);
                    uiSet("thermo.fb.setpoint", "value", t.fb_setpoint != null ? t.fb_setpoint.addrString : "");
                    uiSet("thermo.fb.status", "value", t.fb_status != null ? t.fb_status.addrString : "");
                    uiSet("thermo.fb.temp", "value", t.fb_temp != null ? t.fb_temp.addrString : "");
                    uiSet("thermo.fb.mode", "value", t.fb_mode != null ? t.fb_mode.addrString : "");
                    uiSet("thermo.fb.heating.status", "value", t.fb_heating_status != null ? t.fb_heating_status.addrString : "");
                    uiSet("thermo.fb.cooling.status", "value", t.fb_cooling_status != null ? t.fb_cooling_status.addrString : "");


                    uiSet("thermo.cmd.setpoint", "value", t.cmd_setpoint != null ? t.cmd_setpoint.addrString : "");
                    uiSet("thermo.cmd.setpoint.mode", "value", t.cmd_setpoint_mode != null ? t.cmd_setpoint_mode.addrString : "");

                    uiSet("thermo.unit", "value", t.unit);
                    uiSet("thermo.descr", "value", t.description);

                    uiSet("thermo.del", "visible", "true");
                    uiSet("thermo.edit", "visible", "true");
                    uiSet("thermo.new", "visible", "false");

                    return "!page:thermo_edit";

                }

            }



            /*
             * Project import commands
             */

            if (cmd.startsWith("import.")) {

                // Opening the import page resets the file field and defaults the keep option to
                // true. userSubmit passes this option to importETS4Project.
                if (cmd.endsWith("open")) {
                    uiSet("import.file", "value", "");
                    uiSet("import.keep", "value", "true");

                    return "!page:import";
                }

                if (cmd.endsWith("close")) {
                    return "!page:menu";
                }

            }



            /*
             * 'Commit' command
             */
            if (cmd.equals("commit")) {
                // Commits the pending configuration of the selected server and closes the page. An
                // exception here is logged and answered with "!error".
                selectedServer.commitConfiguration();
                return "!page:close";
            }



            /*
             * Monitor commands
             */

            if (cmd.startsWith("monitor.")) {

                // Starting only sets monitorActive and the UI state. Frames arrive through
                // processFrame, which checks this flag.
                if (cmd.endsWith("start")) {
                    uiSet("monitor.start", "visible", "false");
                    uiSet("monitor.stop", "visible", "true");
                    uiSet("monitor.tools", "enabled", "true");
                    uiSet("monitor.status", "text", "Monitoring...");
                    uiSet("monitor.status", "blink", "true");

                    monitorActive = true;

                    return "!";
                }
                // Stopping also interrupts the last created address scan, if there is one.
                if (cmd.endsWith("stop")) {
                    uiSet("monitor.start", "visible", "true");
                    uiSet("monitor.stop", "visible", "false");
                    uiSet("monitor.tools", "enabled", "false");
                    uiSet("monitor.status", "text", "Stopped");
                    uiSet("monitor.status", "blink", "false");

                    monitorActive = false;
                    if (scanner != null)
                        scanner.interrupt();

                    return "!";
                }
                if (cmd.endsWith("list")) {
                    // Monitor rows have ids of the form timestamp-address, built by getListId, for
                    // example "12345-1/2/3". Element 1 after splitting on "-" is therefore the
                    // destination group address, which is copied into the write/read field. A
                    // param without "-" throws and is answered with "!error".
                    String addr = param.split("-")[1];
                    uiSet("monitor.address", "value", addr);
                    return "!";
                }
                if (cmd.endsWith("clear")) {
                        // Empties the frame list shared by all sessions, then redraws the widget
                        // with empty values and labels.
                        frames.clear();
                        updateSortedList(frames, "monitor.list");
                    return "!";
                }
                if (cmd.endsWith("dpt")) {
                    // DPT 18 uses separate scene and value fields, so the generic value field is
                    // hidden. Every DPT change clears all three value fields.
                    if (param.equals("18")) {
                        uiSet("monitor.dpt18", "visible", "true");
                        uiSet("monitor.value", "visible", "false");
                    }
                    else {
                        uiSet("monitor.dpt18", "visible", "false");
                        uiSet("monitor.value", "visible", "true");
                    }
                    uiSet("monitor.value", "value", "");
                    uiSet("monitor.value18", "value", "");
                    uiSet("monitor.scene18", "value", "");
                    return "!";
                }

            }




            // Reached when a prefixed command matches no branch. It is logged as an error and
            // answered with "!error".
            throw new Exception("Unknown command");

        } catch (WarningException e) {
            uiSet("warning.message", "text", e.getLocalizedMessage());
            log(LOG_VERBOSE, "WarningException: " + e.getLocalizedMessage());
            return "!page:warning";

        } catch (Throwable t) {
            log(LOG_ERROR, "error processing command '" + cmd + " = " + param + "' - " + getStackTrace(t));
            return "!error";

        }
    }



    /**
     * Process UI submit commands.
     * @param session unique ID of the user's navigation session
     * @param userid the ID of the user
     * @param cmd command, as specified in the JSON script.
     * @param submitted the submitted field values, keyed by prefixed widget ID
     * @return null if the command is not handled by this plugin, otherwise
     * "!" when consumed, "!page:&lt;pageID&gt;" to show a page, or "!error" on errors.
     * A {@link WarningException} shows the warning page.
     */
    public static String userSubmit(String session, String userid, String cmd, HashMap<String, String> submitted) {
        // Follows the same dispatch as userCommand, but reads the form fields from submitted,
        // whose keys carry the full PREFIX.
        try {
            if (!cmd.startsWith(PREFIX)) {
                return null;
            }
            cmd = cmd.substring(PREFIX.length());
            log(LOG_VERBOSE, "processing submit command '" + cmd + "'");

            // Unlike userCommand there is no server-selection branch here, so every submit needs a
            // resolvable selected server.
            Knx selectedServer = Knx.getInstance(selectedServerName);
            if (selectedServer == null)
                throw new WarningException("No KNX Server selected");

            /*
             * Datapoint commands
             */

            if (cmd.startsWith("dp.")) {
                String addr, dpt, id, descr, priority, icon, thumb;
                boolean read;

                // new and edit share the field reading and differ only in the backend call.
                if (cmd.endsWith("new") || cmd.endsWith("edit")) {
                    addr = submitted.get(PREFIX + "dp.address");
                    dpt = submitted.get(PREFIX + "dp.dpt");
                    id = submitted.get(PREFIX + "dp.id");
                    descr = submitted.get(PREFIX + "dp.descr");
                    priority = submitted.get(PREFIX + "dp.priority");
                    icon = submitted.get(PREFIX + "dp.icon");
                    thumb = submitted.get(PREFIX + "dp.thumb");
                    read = Boolean.parseBoolean(submitted.get(PREFIX + "dp.read"));

                    // An empty icon or thumbnail is passed on as null rather than as an empty
                    // string.
                    if (icon.equals(""))
                        icon = null;
                    if (thumb.equals(""))
                        thumb = null;

                    // Any backend exception becomes a WarningException, so the user sees its
                    // message. The finally block refreshes every list whether or not the change
                    // succeeded.
                    try {
                        if (cmd.endsWith("new"))
                            selectedServer.addDatapoint(dpt, addr, id, descr, priority, read, icon, thumb);
                        else
                            selectedServer.editDatapoint(dpt, addr, id, descr, priority, read, icon, thumb);
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }
                if (cmd.endsWith("del")) {
                    addr = submitted.get(PREFIX + "dp.address");

                    try {
                        // Deletes by the locked address field that dp.list filled in.
                        selectedServer.deleteDatapoint(addr);
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }

            }



            /*
             * Light commands
             */

            if (cmd.startsWith("light.")) {
                String id, fbOnOff, cmdOnOff, on, descr, icon, thumb;

                if (cmd.endsWith("new") || cmd.endsWith("edit")) {
                    id = submitted.get(PREFIX + "light.id");
                    fbOnOff = submitted.get(PREFIX + "light.fb");
                    cmdOnOff = submitted.get(PREFIX + "light.cmd");
                    on = submitted.get(PREFIX + "light.on");
                    descr = submitted.get(PREFIX + "light.descr");
                    icon = submitted.get(PREFIX + "light.icon");
                    thumb = submitted.get(PREFIX + "light.thumb");

                    try {
                        // The last argument is true for light.edit and false for light.new, so a
                        // single addLight call handles both.
                        selectedServer.addLight(id, fbOnOff, cmdOnOff, on, descr, icon, thumb, cmd.endsWith("edit"));
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }
                if (cmd.endsWith("del")) {
                    id = submitted.get(PREFIX + "light.id");

                    try {
                        selectedServer.deleteLight(id);
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }

            }



            /*
             * Dimmer commands
             */

            if (cmd.startsWith("dimm.")) {
                String id, fbLevel, fbOnOff, cmdLevel, cmdOnOff, cmdStep, stepVal, on, descr, thumb, dimming, trip;

                if (cmd.endsWith("new") || cmd.endsWith("edit")) {
                    id = submitted.get(PREFIX + "dimm.id");
                    fbLevel = submitted.get(PREFIX + "dimm.fb.level");
                    fbOnOff = submitted.get(PREFIX + "dimm.fb.onoff");
                    cmdLevel = submitted.get(PREFIX + "dimm.cmd.level");
                    cmdOnOff = submitted.get(PREFIX + "dimm.cmd.onoff");
                    cmdStep = submitted.get(PREFIX + "dimm.cmd.step");
                    stepVal = submitted.get(PREFIX + "dimm.stepval");
                    on = submitted.get(PREFIX + "dimm.on");
                    descr = submitted.get(PREFIX + "dimm.descr");
                    thumb = submitted.get(PREFIX + "dimm.thumb");

                    // Figure out the trip value
                    dimming = submitted.get(PREFIX + "dimm.dimming");
                    // Turns the form state into a single trip string. Dimming off gives "0",
                    // dimming on with "auto" gives "auto", and otherwise the typed value from
                    // dimm.trip.val is used, for example "5".
                    if (dimming.equals("true")) {
                        trip = submitted.get(PREFIX + "dimm.trip");
                        if (!trip.equals("auto"))
                            trip = submitted.get(PREFIX + "dimm.trip.val");
                    }
                    else
                        trip = "0";

                    try {
                        selectedServer.addDimmer(id, fbLevel, fbOnOff, cmdLevel, cmdOnOff, cmdStep, stepVal, on, trip, descr, thumb, cmd.endsWith("edit"));
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }
                if (cmd.endsWith("del")) {
                    id = submitted.get(PREFIX + "dimm.id");

                    try {
                        selectedServer.deleteDimmer(id);
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }

            }



            /*
             * RGB commands
             */

            if (cmd.startsWith("rgb.")) {
                String id, fbRgb, fbOnOff, cmdRgb, cmdOnOff, on, descr;

                if (cmd.endsWith("new") || cmd.endsWith("edit")) {
                    id = submitted.get(PREFIX + "rgb.id");
                    fbRgb = submitted.get(PREFIX + "rgb.fb.rgb");
                    fbOnOff = submitted.get(PREFIX + "rgb.fb.onoff");
                    cmdRgb = submitted.get(PREFIX + "rgb.cmd.rgb");
                    cmdOnOff = submitted.get(PREFIX + "rgb.cmd.onoff");
                    on = submitted.get(PREFIX + "rgb.on");
                    descr = submitted.get(PREFIX + "rgb.descr");

                    try {
                        // RGB groups take no icon or thumbnail; the edit flag works as it does for
                        // lights.
                        selectedServer.addRgb(id, fbRgb, fbOnOff, cmdRgb, cmdOnOff, on, descr, cmd.endsWith("edit"));
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }
                if (cmd.endsWith("del")) {
                    id = submitted.get(PREFIX + "rgb.id");

                    try {
                        selectedServer.deleteRgb(id);
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }

            }



            /*
             * Automation commands
             */

            if (cmd.startsWith("autom.")) {
                String id, fbMov, fbPos, fbStopDown, fbStopUp, fbUpDown, cmdStop,

                cmdUpDown, cmdPosition, usePosition, trip, up, closed, descr, icon, thumb;

                if (cmd.endsWith("new") || cmd.endsWith("edit")) {
                    id = submitted.get(PREFIX + "autom.id");
                    fbMov = submitted.get(PREFIX + "autom.fb.moving");
                    fbPos = submitted.get(PREFIX + "autom.fb.position");
                    fbStopDown = submitted.get(PREFIX + "autom.fb.stopdown");
                    fbStopUp = submitted.get(PREFIX + "autom.fb.stopup");
                    fbUpDown = submitted.get(PREFIX + "autom.fb.updown");

                    cmdStop = submitted.get(PREFIX + "autom.cmd.stop");
                    cmdUpDown = submitted.get(PREFIX + "autom.cmd.updown");
                    cmdPosition = submitted.get(PREFIX + "autom.cmd.position");

                    usePosition = submitted.get(PREFIX + "autom.position");
                    trip = submitted.get(PREFIX + "autom.trip");
                    up = submitted.get(PREFIX + "autom.up");
                    closed = submitted.get(PREFIX + "autom.closed");

                    descr = submitted.get(PREFIX + "autom.descr");
                    icon = submitted.get(PREFIX + "autom.icon");
                    thumb = submitted.get(PREFIX + "autom.thumb");

                    try {
                        // All automation fields go to addAutom as the submitted strings, unparsed
                        // here, plus the edit flag.
                        selectedServer.addAutom(id, fbMov, fbPos, fbStopDown, fbStopUp, fbUpDown,
                                cmdStop, cmdUpDown, cmdPosition, usePosition, trip, up, closed, descr, icon, thumb, cmd.endsWith("edit"));
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }
                if (cmd.endsWith("del")) {
                    id = submitted.get(PREFIX + "autom.id");

                    try {
                        selectedServer.deleteAutom(id);
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }

            }



            /*
             * Thermostats commands
             */

            if (cmd.startsWith("thermo.")) {
                String id, fbSetpoint, fbStatus, fbTemp, fbMode, fbHeatingSt, fbCoolingSt,

                cmdSetpoint, cmdSetpointMode,

                unit, descr;

                if (cmd.endsWith("new") || cmd.endsWith("edit")) {
                    id = submitted.get(PREFIX + "thermo.id");
                    fbSetpoint = submitted.get(PREFIX + "thermo.fb.setpoint");
                    fbStatus = submitted.get(PREFIX + "thermo.fb.status");
                    fbTemp = submitted.get(PREFIX + "thermo.fb.temp");
                    fbMode = submitted.get(PREFIX + "thermo.fb.mode");
                    fbHeatingSt = submitted.get(PREFIX + "thermo.fb.heating.status");
                    fbCoolingSt = submitted.get(PREFIX + "thermo.fb.cooling.status");

                    cmdSetpoint = submitted.get(PREFIX + "thermo.cmd.setpoint");
                    cmdSetpointMode = submitted.get(PREFIX + "thermo.cmd.setpoint.mode");

                    unit = submitted.get(PREFIX + "thermo.unit");
                    descr = submitted.get(PREFIX + "thermo.descr");

                    try {
                        // Thermostats follow the same pattern: the submitted strings plus the edit
                        // flag.
                        selectedServer.addThermostat(id, fbSetpoint, fbStatus, fbTemp, fbMode, fbHeatingSt, fbCoolingSt,
                                cmdSetpoint, cmdSetpointMode, unit, descr, cmd.endsWith("edit"));
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }
                if (cmd.endsWith("del")) {
                    id = submitted.get(PREFIX + "thermo.id");

                    try {
                        selectedServer.deleteThermostat(id);
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    } finally {
                        showDatapoints();
                    }

                    return "!page:close";

                }

            }


            /*
             * Project import commands
             */

            if (cmd.startsWith("import.")) {
                final String file, keep;

                if (cmd.endsWith("ok")) {
                    // The file name is trimmed, so a blank entry is caught by the length check
                    // below.
                    file = submitted.get(PREFIX + "import.file").trim();
                    keep = submitted.get(PREFIX + "import.keep");

                    if (file.length() == 0) {
                        throw new WarningException("No file specified.");
                    }
                    // The close button of the wait page stays hidden until the import thread
                    // finishes.
                    uiSet("import.wait.close", "visible", "false");
                    uiSet("import.wait.message", "text", "Loading project...");


                    // Launch a thread and immediately return a 'wait' dialog,
                    // until the import is complete.
                    new Thread() {

                        @Override
                        public void run() {
                            // A non-null return from importETS4Project is treated as a list of
                            // errors and shown under a heading. An exception replaces it with a
                            // failure message, and null means success.
                            String err = null;
                            try {
                                err = selectedServer.importETS4Project(file, Boolean.parseBoolean(keep));
                                if (err != null)
                                    err = "Import errors:<br />" + err;
                            } catch (Exception e) {
                                err = "Import failed: " + e.getLocalizedMessage();
                            }
                            if (err == null)
                                uiSet("import.wait.message", "text", "Import complete");
                            else
                                uiSet("import.wait.message", "text", err);

                            // The close button appears only after the outcome text is set. The
                            // lists are then refreshed to include the imported datapoints.
                            uiSet("import.wait.close", "visible", "true");
                            showDatapoints();
                        }

                    }.start();

                    // The import runs on its own thread, so this wait page is returned while the
                    // import may still be running.
                    return "!page:import_wait";


                }
            }

            /*
             * Monitor commands
             */

            if (cmd.startsWith("monitor.")) {
                String addr, dpt, val, val18, scene18, from, to;

                if (cmd.endsWith("write")) {
                    // Values are trimmed and written back to the form, so the fields show the
                    // trimmed address and DPT even when the checks below fail.
                    addr = submitted.get(PREFIX + "monitor.address").trim();
                    dpt = submitted.get(PREFIX + "monitor.dpt").trim();
                    val = submitted.get(PREFIX + "monitor.value").trim();
                    val18 = submitted.get(PREFIX + "monitor.value18").trim();
                    scene18 = submitted.get(PREFIX + "monitor.scene18").trim();

                    uiSet("monitor.address", "value", addr);
                    uiSet("monitor.dpt", "value", dpt);

                    // An empty address or DPT stops here with a warning, before write or
                    // writeDPT18 is called.
                    if (addr.length() == 0) {
                        throw new WarningException("Enter a group address.");
                    }
                    if (dpt.length() == 0) {
                        throw new WarningException("Select a DPT.");
                    }

                    try {
                        // DPT 18 sends a scene number and a value through writeDPT18. Every other
                        // DPT passes its single value text to write.
                        if (dpt.equals("18")) {
                            selectedServer.writeDPT18(addr, val18, scene18);
                            return "!";
                        }
                        else {
                            selectedServer.write(dpt, addr, val);
                            return "!";
                        }
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    }

                }

                if (cmd.endsWith("read")) {
                    addr = submitted.get(PREFIX + "monitor.address").trim();
                    dpt = submitted.get(PREFIX + "monitor.dpt").trim();

                    uiSet("monitor.address", "value", addr);
                    uiSet("monitor.dpt", "value", dpt);

                    if (addr.length() == 0) {
                        throw new WarningException("Enter a group address.");
                    }
                    if (dpt.length() == 0) {
                        throw new WarningException("Select a DPT.");
                    }

                    // Disables the tools and clears old values, so an earlier result is not shown
                    // while the read is in progress.
                    uiSet("monitor.tools", "enabled", "false");
                    uiSet("monitor.value", "value", "");
                    uiSet("monitor.value18", "value", "");
                    uiSet("monitor.scene18", "value", "");

                    try {
                        val = selectedServer.read(dpt, addr, true);
                        // A null result is shown as "error" in both value fields.
                        if (val == null) {
                            uiSet("monitor.value", "value", "error");
                            uiSet("monitor.value18", "value", "error");
                        }
                        else if (dpt.equals("18")) {
                            // For DPT 18 the result is split on "/" into scene and value, so "5/1"
                            // fills scene 5 and value 1.
                            String[] scVal = val.split("/");
                            uiSet("monitor.scene18", "value", scVal[0]);
                            uiSet("monitor.value18", "value", scVal[1]);
                        }
                        else {
                            uiSet("monitor.value", "value", val);
                        }
                    } catch (Exception e) {
                        throw new WarningException(e.getLocalizedMessage());
                    }


                    uiSet("monitor.tools", "enabled", "true");
                    return "!";
                }

                if (cmd.endsWith("scan")) {
                    // Both ends are parsed as main/middle/sub group addresses. Errors here are
                    // plain Exceptions, so they are logged and answered with "!error" rather than
                    // the warning page.
                    from = submitted.get(PREFIX + "monitor.scan.from").trim();
                    to = submitted.get(PREFIX + "monitor.scan.to").trim();

                    String[] fromParts;
                    int fromMain, fromMiddle, fromSub;

                    fromParts = from.split("/");
                    if (fromParts.length != 3) {
                        throw new Exception("illegal address '" + from + "': must use format X/Y/Z");
                    }
                    fromMain = Integer.parseInt(fromParts[0].trim());
                    fromMiddle = Integer.parseInt(fromParts[1].trim());
                    fromSub = Integer.parseInt(fromParts[2].trim());

                    // Accepts main 0 to 31, middle 0 to 7 and sub 0 to 255, and rejects 0/0/0. For
                    // example "1/2/3" passes, while "32/0/1" and "1/8/0" fail. A part that is not
                    // a number already throws NumberFormatException in parseInt above.
                    if (fromMain < 0 || fromMain > 31
                            || fromMiddle < 0 || fromMiddle > 7
                            || fromSub < 0 || fromSub > 255
                            || (fromMain == 0 && fromMiddle == 0 && fromSub == 0)) {
                        throw new Exception("illegal address '" + from + "': out of range [0/0/1 - 31/7/255]");
                    }

                    String[] toParts;
                    int toMain, toMiddle, toSub;

                    toParts = to.split("/");
                    if (toParts.length != 3) {
                        throw new Exception("illegal address '" + to + "': must use format X/Y/Z");
                    }
                    toMain = Integer.parseInt(toParts[0].trim());
                    toMiddle = Integer.parseInt(toParts[1].trim());
                    toSub = Integer.parseInt(toParts[2].trim());

                    if (toMain < 0 || toMain > 31
                            || toMiddle < 0 || toMiddle > 7
                            || toSub < 0 || toSub > 255
                            || (toMain == 0 && toMiddle == 0 && toSub == 0)) {
                        throw new Exception("illegal address '" + to + "': out of range [0/0/1 - 31/7/255]");
                    }

                    // The new Scanner replaces the stored reference. This stored reference is the
                    // one that a server change and monitor.stop interrupt.
                    scanner = new Scanner(selectedServer, fromMain, fromMiddle, fromSub, toMain, toMiddle, toSub);

                    return "!";

                }

            }




            throw new Exception("Unknown command");

        } catch (WarningException e) {
            uiSet("warning.message", "text", e.getLocalizedMessage());
            log(LOG_VERBOSE, "WarningException: " + e.getLocalizedMessage());
            return "!page:warning";

        } catch (Throwable t) {
            log(LOG_ERROR, "error processing submit command '" + cmd + "' - " + getStackTrace(t));
            return "!error";

        }
    }



    /**
     * Process received KNX frames, adding them to the monitor list
     * when monitoring is active on the selected server.
     * @param serverName name of the server that received the frame
     * @param data data of the frame
     * @param sourceAddr source address
     * @param destAddr destination group address
     * @param isResponse response flag (unused)
     */
    public static void processFrame(String serverName, byte[] data, String sourceAddr, String destAddr, boolean isResponse) {
        try {
            // Frames from a server other than the selected one, or frames that arrive while
            // monitoring is off, are dropped.
            if (!serverName.equals(selectedServerName) || !monitorActive)
                return;

            // Trims the oldest entries from the end before inserting the newest at index 0, so the
            // list holds at most 1001 frames. At 1001 entries one is removed, and the new frame
            // brings the count back to 1001.
            while (frames.size() > 1000)
                frames.remove(1000);
            frames.add(0, new Frame(System.currentTimeMillis(), sourceAddr, destAddr, data));
            // Redraws the whole monitor widget in list order, newest first, without sorting.
            updateSortedList(frames, "monitor.list");
        } catch (Exception ex) {
            log(LOG_ERROR, "error processing KNX frame (" + serverName + ") - " + getStackTrace(ex));
        }
    }



    /*
     ***************************************************************************
     *                                                                         *
     *                              Internal methods                           *
     *                                                                         *
     ***************************************************************************
     */


    private static void showDatapoints() {
        // Resolves selectedServerName again on each call. The six main lists are redrawn first,
        // each sorted by natural order.
        Knx selectedServer = Knx.getInstance(selectedServerName);
        updateList(selectedServer.getDatapoints(), "dp.list");
        updateList(selectedServer.getLightDPs(), "light.list");
        updateList(selectedServer.getDimmerDPs(), "dimm.list");
        updateList(selectedServer.getRgbDPs(), "rgb.list");
        updateList(selectedServer.getAutomDPs(), "autom.list");
        updateList(selectedServer.getThermostatDPs(), "thermo.list");

        // Separate the different datapoints in different sub lists,
        // one for each DPT category that may be used from other tabs
        // of the interface
        Collection<Datapoint> dps = selectedServer.getDatapoints();
        ArrayList<Datapoint> dpt1Dps = new ArrayList<>();
        ArrayList<Datapoint> dpt3Dps = new ArrayList<>();
        ArrayList<Datapoint> dpt5Dps = new ArrayList<>();
        ArrayList<Datapoint> dpt9Dps = new ArrayList<>();
        ArrayList<Datapoint> dpt232Dps = new ArrayList<>();

        // Each datapoint goes into at most one bucket, chosen by its class. Datapoints of any
        // other class appear only in dp.list.
        for (Datapoint dp : dps) {
            if (dp instanceof DatapointDPT1)
                dpt1Dps.add(dp);
            else if (dp instanceof DatapointDPT3)
                dpt3Dps.add(dp);
            else if (dp instanceof DatapointDPT5)
                dpt5Dps.add(dp);
            else if (dp instanceof DatapointDPT9)
                dpt9Dps.add(dp);
            else if (dp instanceof DatapointDPT232)
                dpt232Dps.add(dp);
        }

        // Each combo is filled only with the datapoint class its role needs. DPT1 serves on/off,
        // up/down, moving and stop addresses, DPT3 the dimmer step, and DPT5 levels, positions and
        // statuses. DPT9 serves setpoints and temperatures, and DPT232 the RGB colour.
        updateList(dpt1Dps, "light.fb");
        updateList(dpt1Dps, "light.cmd");
        updateList(dpt1Dps, "dimm.fb.onoff");
        updateList(dpt1Dps, "dimm.cmd.onoff");
        updateList(dpt1Dps, "rgb.fb.onoff");
        updateList(dpt1Dps, "rgb.cmd.onoff");
        updateList(dpt1Dps, "autom.fb.updown");
        updateList(dpt1Dps, "autom.fb.moving");
        updateList(dpt1Dps, "autom.fb.stopup");
        updateList(dpt1Dps, "autom.fb.stopdown");
        updateList(dpt1Dps, "autom.cmd.updown");
        updateList(dpt1Dps, "autom.cmd.stop");
        updateList(dpt1Dps, "thermo.fb.mode");

        updateList(dpt3Dps, "dimm.cmd.step");

        updateList(dpt5Dps, "dimm.fb.level");
        updateList(dpt5Dps, "dimm.cmd.level");
        updateList(dpt5Dps, "autom.fb.position");
        updateList(dpt5Dps, "autom.cmd.position");
        updateList(dpt5Dps, "thermo.fb.status");
        updateList(dpt5Dps, "thermo.fb.heating.status");
        updateList(dpt5Dps, "thermo.fb.cooling.status");
        updateList(dpt5Dps, "thermo.cmd.setpoint.mode");

        updateList(dpt9Dps, "thermo.fb.setpoint");
        updateList(dpt9Dps, "thermo.fb.temp");
        updateList(dpt9Dps, "thermo.cmd.setpoint");

        updateList(dpt232Dps, "rgb.fb.rgb");
        updateList(dpt232Dps, "rgb.cmd.rgb");
    }


    /**
     * Sorts a copy, so the caller's collection keeps its order. A null collection clears the
     * widget.
     */
    static <T extends Comparable<T>> void updateList(Collection<T> list, String listId) {
        List<T> sortedValues = null;
        if (list != null) {
            sortedValues = new ArrayList<>(list);
            // The comparator only delegates to compareTo, so the resulting order is the element
            // type's natural order.
            Collections.sort(sortedValues, new Comparator<T>() {
                @Override
                public int compare(final T first, final T second) {
                    return first.compareTo(second);
                }
            });
        }
        updateSortedList(sortedValues, listId);
    }


    /**
     * Writes parallel comma-separated values and labels. Labels from getListLabel have their
     * commas escaped, so both lists split into the same number of items. Two datapoints give
     * values such as "1/0/1,1/0/2", and an empty or null list gives empty strings.
     */
    static void updateSortedList(List<? extends Object> sortedValues, String listId){
            StringBuilder values = new StringBuilder();
            StringBuilder labels = new StringBuilder();
            if (sortedValues != null) {
                for (Object e : sortedValues){
                    values.append(',').append(getListId(e));
                    labels.append(',').append(getListLabel(e, listId));
                }
            }
            uiSet(listId, "values", values.length() > 0 ? values.substring(1) : "");
            uiSet(listId, "labels", labels.length() > 0 ? labels.substring(1) : "");
    }


    /**
     * Builds the row value that the widget hands back as the command param. This is the group
     * address for datapoints, the numeric id for device groups and timestamp-destination for
     * frames. Any other type gives null, which StringBuilder.append writes as "null".
     */
    private static String getListId(Object e) {
        if (e instanceof Datapoint)
            return ((Datapoint)e).addrString;
        else if (e instanceof Light)
            return ""+((Light)e).id;
        else if (e instanceof Dimmer)
            return ""+((Dimmer)e).id;
        else if (e instanceof RGB)
            return ""+((RGB)e).id;
        else if (e instanceof Autom)
            return ""+((Autom)e).id;
        else if (e instanceof Thermostat)
            return ""+((Thermostat)e).id;
        else if (e instanceof Frame)
            return ""+((Frame)e).ts+"-"+((Frame)e).destination;
        return null;
    }




    private static String getListLabel(Object e, String list) {

        StringBuilder sb = new StringBuilder();

        if (e instanceof Datapoint) {
            Datapoint d = (Datapoint)e;

            // Widgets whose id ends in ".list" are the main tabs and get a two-line HTML label.
            // Combos get a single line in which whitespace runs become &nbsp;, so the label does
            // not wrap.
            if (list.endsWith(".list")) {
                sb.append(d.id).append(" - ")
                  .append(d.description != null ? d.description : "")
                  .append("<div style=\"font-size:12px\">");

                sb.append("Address: ").append(d.addrString).append("&emsp;&emsp;&emsp;&emsp;");
                sb.append("DPT: ");
                // Generic datapoints show their byte count with a "B" suffix, such as "4B",
                // instead of a DPT number.
                if (d instanceof DatapointGeneric)
                    sb.append(((DatapointGeneric)d).bytes).append('B');
                else
                    sb.append(d.dpt);
                sb.append("&emsp;&emsp;&emsp;&emsp;");
                sb.append("Priority: ").append(d.priorityString);

                sb.append("</div>");
            }
            else {
                sb.append(d.id).append("&nbsp;-&nbsp;")
                  .append(
                          d.description != null ? d.description.replaceAll("\\s+", "&nbsp;") : "");
            }
        }
        else if (e instanceof Light) {
            Light d = (Light)e;

            // Device labels show the prefix and description, then each configured datapoint by its
            // id. Unset datapoints are left out.
            sb.append(d.prefix).append(" - ")
              .append(d.description)
              .append("<div style=\"font-size:12px\">");
            if (d.fb_onoff != null) {
                sb.append("On/Off FB: ").append(d.fb_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_onoff != null) {
                sb.append("On/Off CMD: ").append(d.cmd_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            sb.append("On value: ").append(d.on);
            sb.append("</div>");
        }
        else if (e instanceof Dimmer) {
            Dimmer d = (Dimmer)e;

            sb.append(d.prefix).append(" - ")
              .append(d.description)
              .append("<div style=\"font-size:12px\">");
            if (d.fb_level != null) {
                sb.append("Level FB: ").append(d.fb_level.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_onoff != null) {
                sb.append("On/Off FB: ").append(d.fb_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_level != null) {
                sb.append("Level CMD: ").append(d.cmd_level.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_onoff != null) {
                sb.append("On/Off CMD: ").append(d.cmd_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            sb.append("On value: ").append(d.on);
            sb.append("</div>");
        }
        else if (e instanceof RGB) {
            RGB r = (RGB)e;

            sb.append(r.prefix).append(" - ")
              .append(r.description)
              .append("<div style=\"font-size:12px\">");
            if (r.fb_rgb != null) {
                sb.append("RGB FB: ").append(r.fb_rgb.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (r.fb_onoff != null) {
                sb.append("On/Off FB: ").append(r.fb_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (r.cmd_rgb != null) {
                sb.append("Level CMD: ").append(r.cmd_rgb.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (r.cmd_onoff != null) {
                sb.append("On/Off CMD: ").append(r.cmd_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            sb.append("On value: ").append(r.on);
            sb.append("</div>");

        }
        else if (e instanceof Autom) {
            Autom d = (Autom)e;

            sb.append(d.prefix).append(" - ")
              .append(d.description)
              .append("<div style=\"font-size:12px\">");
            if (d.fb_position != null) {
                sb.append("Position FB: ").append(d.fb_position.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_moving != null) {
                sb.append("Moving FB: ").append(d.fb_moving.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_upDown != null) {
                sb.append("Up/Down FB: ").append(d.fb_upDown.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_stopUp != null) {
                sb.append("Stop up FB: ").append(d.fb_stopUp.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_stopDown != null) {
                sb.append("Stop down FB: ").append(d.fb_stopDown.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_upDown != null) {
                sb.append("Up/Down CMD: ").append(d.cmd_upDown.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_position != null) {
                sb.append("Position CMD: ").append(d.cmd_position.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_stop != null) {
                sb.append("Stop CMD: ").append(d.cmd_stop.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            sb.append("Up value: ").append(d.up).append("&emsp;&emsp;&emsp;&emsp;");
            sb.append("Closed value: ").append(d.closed).append("&emsp;&emsp;&emsp;&emsp;");
            // A trip time is listed only when it is positive, the same rule autom.list uses for
            // the trip field.
            if (d.tripTime > 0) {
                sb.append("Trip time: ").append(d.tripTime).append("&emsp;&emsp;&emsp;&emsp;");
            }
            sb.append("Use position: ").append(d.usePosition);
            sb.append("</div>");
        }
        else if (e instanceof Thermostat) {
            Thermostat d = (Thermostat)e;

            sb.append(d.prefix).append(" - ").append(d.description)
              .append("<div style=\"font-size:12px\">");

            if (d.fb_setpoint != null) {
                sb.append("Setpoint FB: ").append(d.fb_setpoint.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_temp != null) {
                sb.append("Temperature FB: ").append(d.fb_temp.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_status != null) {
                sb.append("Setpoint Mode FB: ").append(d.fb_status.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_cooling_status != null) {
                sb.append("Cooling Status FB: ").append(d.fb_cooling_status.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_heating_status != null) {
                sb.append("Heating Status FB: ").append(d.fb_heating_status.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.fb_mode != null) {
                sb.append("Mode FB: ").append(d.fb_mode.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_setpoint != null) {
                sb.append("Setpoint CMD: ").append(d.cmd_setpoint.id).append("&emsp;&emsp;&emsp;&emsp;");
            }
            if (d.cmd_setpoint_mode != null) {
                sb.append("Setpoint Mode CMD: ").append(d.cmd_setpoint_mode.id);
            }
            sb.append("</div>");
        }
        else if (e instanceof Frame) {
            Frame f = (Frame)e;

            // A frame label starts with the formatted timestamp and the destination. The
            // configured datapoint's id and description are added when the address is known.
            sb.append(Frame.DATE_FORMAT.format(f.ts))
              .append(" - ");



            sb.append("Destination: ").append(f.destination);
            // Try to get the datapoint label
            Datapoint d = null;
            // Any lookup failure leaves d null, so the label simply lacks the datapoint name and
            // the decoded value.
            try {
                Knx selectedServer = Knx.getInstance(selectedServerName);
                d = selectedServer.getDatapoint(f.destination);
                if (d != null) {
                    sb.append(" (").append(d.id).append(" - ")
                      .append(d.description != null ? d.description : "")
                      .append(")");
                }
            } catch (Exception ex) {
                // Group address is probably not in the configuration, ignore
            }

            sb.append(" Source: ").append(f.source);
            sb.append("<br />Data: ");
            for (int i = 0; i < f.data.length; i++) {
                // Each byte becomes two uppercase hex digits. Masking with 0xff removes sign
                // extension and OR-ing 0x100 forces three digits, the first of which is dropped.
                // For example, byte 0x0A gives "10a", then "0a", then "0A".
                sb.append(Integer.toHexString((f.data[i] & 0xff) | 0x100).substring(1).toUpperCase()).append(" ");
            }

            // Finally try to convert the data to a string
            if (d != null) {
                sb.append(" [");
                try {
                    // Decodes the payload with the datapoint's own type; a decoding failure shows
                    // "?" instead.
                    sb.append(d.userDataToStringValue(f.data));
                } catch (Exception ex) {
                    sb.append("?");
                }
                sb.append("]");
            }
        }

        // Commas are escaped as &#44; because updateSortedList separates labels with commas.
        return sb.toString().replace(",", "&#44;");
    }




    /**
     * Calls {@link userBase#uiSet(String, String, String, String)} with
     * the plugin's scope and the prefixed widget ID
     * @param id ID of the widget
     * @param attr name of the attribute
     * @param value new attribute value
     */
    public static void uiSet(String id, String attr, String value) {
        // Every widget ID gets PREFIX and the plugin's scope string, so callers pass short IDs
        // such as "dp.list".
        userBase.uiSet("__raldabex__knxutil.scope!", PREFIX + id, attr, value);
    }

    /**
     * Calls {@link userBase#uiGet(String, String)} with
     * the prefixed widget ID
     * @param id ID of the widget
     * @param attr name of the attribute
     * @return the attribute value
     */
    public static String uiGet(String id, String attr) {
        // Reads through the same scope and prefix that uiSet writes with, so the short IDs match.
        return userBase.uiGet("__raldabex__knxutil.scope!", PREFIX + id, attr);
    }

    /** Helper method to get a stack trace for a throwable */
    static String getStackTrace(Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            // The message is always included; the full stack trace is added only when verbose
            // logging is on.
            sw.append(e.getLocalizedMessage());
            if (Configuration.verboseLog) {
                sw.append("\n\t");
                e.printStackTrace(new PrintWriter(sw));
            }
            return sw.toString();
        } catch (Throwable t) {
            // If building the text fails, both throwables are printed to standard error and the
            // returned text points the log reader there.
            e.printStackTrace();
            t.printStackTrace();
            return "check 'console.log'";
        }
    }

    /**
     * Helper method to handle log based on user preference
     * @param tag type of message (error, message, warning, verbose)
     * @param message message to display
     */
    static void log(int tag, String message) {
        // Errors go to errorLog unconditionally, while warnings and messages go to messageLog.
        // Verbose text is written only when verboseLog is set, and an unlisted tag writes nothing.
        switch(tag) {
        case LOG_ERROR:
            errorLog("[KNX UTIL] Error | " + message);
            break;

        case LOG_VERBOSE:
            if (Configuration.verboseLog)
                messageLog("[KNX UTIL]  Verbose | " + message);
            break;

        case LOG_WARNING:
            messageLog("[KNX UTIL] Warning | " + message);
            break;

        case LOG_MESSAGE:
            messageLog("[KNX UTIL] Message | " + message);
            break;
        }
    }



}
