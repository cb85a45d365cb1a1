/*
 * Holds the settings of one DMX server that is reached by IP address and port, by a comm port ID
 * or by a server ID. Which of the three is chosen is encoded only by which fields are null.
 * setConnection switches the kind by nulling the other fields and putting empty strings in the
 * chosen ones, then calls show. show derives the selected connection from the non-null fields.
 * writeIniDeclaration picks one kind from the non-empty values, preferring comm, then server ID,
 * then IP.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

public class DMX extends Listable {

    /**
     * Starts as "" so that a new entry opens in IP mode; null means IP is not the chosen
     * connection.
     */
    private String ip;
    private String port;
    private String comm;
    private String serverID;
    private boolean enabled = true;

    /**
     * Same ID rule as CommPort: with checkId true the ID must be lowercase letters or digits only.
     */
    DMX(String id, boolean checkId) throws InputException {
        super(id);
        if (checkId && !id.matches("[a-z0-9]+")) {
            throw new InputException("Illegal DMXServer ID: " + id);
        }
        this.ip = "";
        Settings.log(1, "Created DMXServer '" + this.id + "'");

    }

    @Override
    String getListLabel(String list) {
        if (enabled) {
            return id;
        } else {
            return "<div style=\"color:#A0A0A0\">" + id + "</div>";
        }
    }

    void setIP(String ip) throws InputException {
        if (ip != null && !ip.matches("([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])")) {
            throw new InputException("Illegal IP address for DMXServer '" + id + "': " + ip);
        }
        this.ip = ip;
        Settings.log(1, "DMXServer '" + id + "' - IP set to: " + this.ip);
    }

    /**
     * Null clears the field; otherwise the value must parse as an int in 1..65534.
     */
    void setPort(String port) throws InputException {
        if (port != null) {
            int p;
            try {
                p = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new InputException("Illegal port number for DMXServer '" + id + "': " + port);
            }
            if (p <= 0 || p >= 65535) {
                throw new InputException("Illegal port number for DMXServer '" + id + "': " + port);
            }
        }
        this.port = port;
        Settings.log(1, "DMXServer '" + id + "' - Port set to: " + this.port);
    }

    /**
     * Null clears the comm connection, but an empty string is rejected here, even though
     * setConnection stores "" directly.
     */
    void setComm(String comm) throws InputException {
        if (comm != null && comm.length() == 0) {
            throw new InputException("Illegal CommPort for DMXServer '" + id + "':" + comm);
        }
        this.comm = comm;
        Settings.log(1, "DMXServer '" + id + "' - CommId set to: " + this.comm);
    }

    /**
     * The parameter shadows the field id, so this.id is used for the entry's own name in the
     * messages.
     */
    void setServerId(String id) throws InputException {
        if (id != null && id.length() == 0) {
            throw new InputException("Illegal ID for DMXServer '" + this.id + "':" + id);
        }
        this.serverID = id;
        Settings.log(1, "DMXServer '" + this.id + "' - ID set to: " + this.serverID);
    }

    /**
     * "ip" and "comm" select those modes, and any other value selects server-ID mode; show uses
     * "srvid" for that. Empty strings mark the chosen kind as selected but not yet filled in,
     * which writeIniDeclaration treats as unset.
     */
    void setConnection(String value, String session) {
        if (value.equals("ip")) {
            this.serverID = null;
            this.comm = null;
            this.ip = "";
            this.port = "";
        } else if (value.equals("comm")) {
            this.serverID = null;
            this.ip = null;
            this.port = null;
            this.comm = "";
        } else {
            this.serverID = "";
            this.ip = null;
            this.port = null;
            this.comm = null;
        }
        show(session);

    }

    /**
     * The three blocks below each may set dmx.connection. If several field groups are non-null,
     * the later one wins: IP over server ID over comm.
     */
    void show(String session) {
        Settings.uiSet("dmx.selected", "visible", "true", session);
        Settings.uiSet("dmx.list", "value", id, session);
        Settings.uiSet("dmx.enabled", "value", Boolean.toString(enabled), session);
        if (comm != null) {
            Settings.uiSet("dmx.connection", "value", "comm", session);
            Settings.uiSet("dmx.comm", "enabled", "true", session);
            Settings.uiSet("dmx.comm", "value", comm, session);
        } else {
            Settings.uiSet("dmx.comm", "enabled", "false", session);
            Settings.uiSet("dmx.comm", "value", "", session);
        }
        if (serverID != null) {
            Settings.uiSet("dmx.connection", "value", "srvid", session);
            Settings.uiSet("dmx.srvid", "enabled", "true", session);
            Settings.uiSet("dmx.srvid", "value", serverID, session);
        } else {
            Settings.uiSet("dmx.srvid", "enabled", "false", session);
            Settings.uiSet("dmx.srvid", "value", "", session);
        }
        // Either ip or port being non-null counts as IP mode, so the IP widgets stay enabled even
        // if only the port is set.
        if (ip != null || port != null) {
            Settings.uiSet("dmx.connection", "value", "ip", session);
            Settings.uiSet("dmx.ip", "enabled", "true", session);
            Settings.uiSet("dmx.ip.label", "opacity", "1", session);
            Settings.uiSet("dmx.port", "enabled", "true", session);
            Settings.uiSet("dmx.port.label", "opacity", "1", session);
        } else {
            Settings.uiSet("dmx.ip", "enabled", "false", session);
            Settings.uiSet("dmx.ip.label", "opacity", "0.5", session);
            Settings.uiSet("dmx.port", "enabled", "false", session);
            Settings.uiSet("dmx.port.label", "opacity", "0.5", session);
        }
        Settings.uiSet("dmx.ip", "value", ip == null ? "" : ip, session);
        Settings.uiSet("dmx.port", "value", port == null ? "" : port, session);
    }

    /**
     * Writes dmxServersComm.<id>, dmxServersId.<id> or dmxServersIP.<id>, plus dmxServersPort.<id>
     * when a port is set. Only the IP branch reports missing settings, and it still writes
     * afterwards. A null writer only runs the checks.
     */
    public void writeIniDeclaration(BufferedWriter bw) throws IOException {
        boolean ipSet = true;
        boolean portSet = true;
        boolean commSet = true;
        boolean idSet = true;
        if (ip == null || ip.length() == 0) {
            ipSet = false;
        }
        if (port == null || port.length() == 0) {
            portSet = false;
        }
        if (comm == null || comm.length() == 0) {
            commSet = false;
        }
        if (serverID == null || serverID.length() == 0) {
            idSet = false;
        }
        if (commSet) {
            if (bw != null) {
                bw.write("dmxServersComm." + id);
                bw.write(" = ");
                bw.write(comm);
                bw.write("\n");
            }
        } else if (idSet) {
            if (bw != null) {
                bw.write("dmxServersId." + id);
                bw.write(" = ");
                bw.write(serverID);
                bw.write("\n");
            }
        } else {
            if (!ipSet) {
                new Error("DMX Server '" + id + "' - Communication parameters not set", this);
            }
            if (bw != null) {
                bw.write("dmxServersIP." + id);
                bw.write(" = ");
                bw.write(ip);
                bw.write("\n");
                if (portSet) {
                    bw.write("dmxServersPort." + id);
                    bw.write(" = ");
                    bw.write(port);
                    bw.write("\n");
                }
            }
        }
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }
}
