/*
 * Holds one IO server's configuration: its type, its connection (an IP address and port, or one or
 * two comm port IDs), its options, its authentication values, its shutdown-inactive flag and its
 * enabled flag. Each setter checks its input against the IOServerType and against the shared
 * Settings.commPorts and Settings.ioServers registries. Choosing IP values clears the comm IDs,
 * and choosing a comm ID clears the IP values. show() pushes every field to one web session
 * through Settings.uiSet, and setConnection() resets one side and then calls show().
 * writeIniDeclaration() writes key = value lines to the ini writer; with a null writer it only
 * runs the checks that create Error objects.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

/**
 * Settings of an IO Server.
 */
public class IOServer extends Listable {

    /**
     * Fixed at construction and consulted by almost every method to decide which fields apply; the
     * constructor accepts null, and writeIniDeclaration checks for that case before anything else.
     */
    private final IOServerType ioServerType;
    /**
     * For ipAddress, port, commId and failoverCommId, null means that side of the connection is
     * not in use, while an empty string means it is selected but not yet filled in; show() reads
     * exactly this difference to decide which mode to display.
     */
    private String ipAddress;
    private String port;
    private String commId;
    private String failoverCommId;
    private String authUser;
    private String authPassword;
    /**
     * Three states: null means not configured, so nothing is written to the ini file and the UI
     * shows an empty value.
     */
    private Boolean shutdownInactive;
    /**
     * Disabled servers drop out of the "comm.io" list and are shown greyed in the other lists;
     * this flag is not written by writeIniDeclaration.
     */
    private boolean enabled = true;

    /**
     * Keyed by option ID; put() replaces an entry with the same key, which is how setOptionValue
     * edits an existing option.
     */
    private SynchronizedStringHashMap<Option> options = new SynchronizedStringHashMap<>();

    /**
     * Defines an IO Server option. This class is used to handle
     * resource list elements.
     *
     */
    private class Option extends Listable {

        /**
         * Stored only after the enclosing server's type has accepted it, so every Option in the
         * map holds a value that was valid for that type.
         */
        private final String value;

        /**
         * Constructs a new IO Server option.
         *
         * @param optionId the option ID; cannot be {@code null}
         * @param optionValue the option value; cannot be {@code null}
         * @throws InputException if the option value is not
         *         valid.
         */
        Option(final String optionId, final String optionValue)
                throws InputException {
            super(optionId);
            // Option is an inner class, so it validates against the enclosing IOServer's
            // ioServerType; if that type rejects the value, the constructor throws and no Option
            // is created.
            if (!ioServerType.checkOptionValue(optionId, optionValue)) {
                throw new InputException(
                        "Illegal value for option '" + optionId
                                + "': " + optionValue);
            }
            value = optionValue;
        }

        /**
         * Returns the text shown by the Option in the UI lists.
         *
         * @param list the UI list ID
         * @return the text shown in the UI list
         */
        @Override
        String getListLabel(final String list) {
            // For example, an option "timeout" with value "5" is listed as "timeout = 5".
            return id + " = " + value;
        }

        /**
         * Gets the Option Value.
         *
         * @return the Option Value
         */
        String getValue() {
            return value;
        }
    }

    /**
     * Creates a new instance of IO Server.
     *
     * @param id the IO Server ID; cannot be {@code null}.
     * @param ioServerType the IO Server Type.
     * @param checkId checks if the ID is valid (no special chars allowed).
     * @throws InputException if the IO Server ID is not valid
     */
    IOServer(final String id, final IOServerType ioServerType,
            final boolean checkId)
            throws InputException {
        super(id);

        // When checkId is true the ID must be one or more lowercase ASCII letters or digits:
        // "plc1" passes, while "PLC-1" or an empty ID throws.
        if (checkId && !id.matches("[a-z0-9]+")) {
            throw new InputException("Illegal IOServer ID: " + id);
        }

        this.ioServerType = ioServerType;
        // Pre-seeds the active side with an empty string so show() treats it as selected; a type
        // that supports both IP and comm starts in IP mode, because the comm branch is an else.
        if (ioServerType != null) {
            if (ioServerType.connectionIP()) {
                ipAddress = "";
            } else if (ioServerType.connectionComm()) {
                commId = "";
                // A failover slot exists only for types that list the "comm2" comm type.
                if (ioServerType.hasCommType("comm2")) {
                    failoverCommId = "";
                }
            }
        }
        Settings.log(1,
                "Created IO Server '" + this.id + "'");
    }

    /**
     * Returns the IO Server Type.
     *
     * @return the IO Server Type
     */
    IOServerType getType() {
        return ioServerType;
    }

    /**
     * Returns the text shown by the IO Server in the UI lists.
     *
     * @param list the UI list ID
     * @return the text shown in the UI list
     */
    @Override
    String getListLabel(final String list) {
        // In the "comm.io" list only enabled servers whose type is a comm port appear; for every
        // other server this returns null.
        if (list.equals("comm.io")) {
            return (ioServerType.isCommPort() && enabled) ? id : null;
        }

        // Any other list gets "typeId - id", wrapped in a grey HTML div when the server is
        // disabled.
        final String lbl = ioServerType.getId() + " - " + id;
        return enabled ? lbl : "<div style=\"color:#A0A0A0\">" + lbl + "</div>";
    }

    /**
     * Sets the IP address of the IO Server.
     *
     * @param ip the IP address to be set.
     * @throws InputException if the IP address is empty and the
     *         connection is not optional
     */
    void setIP(final String ip) throws InputException {
        // Ignored, without logging, unless the type supports IP connections.
        if (ioServerType.connectionIP()) {
            String ipAddr = ip;
            // A null argument sets ipAddress to null and leaves the comm IDs as they are; any
            // non-null argument, even an accepted empty one, clears both comm IDs and so switches
            // the server to IP mode.
            if (ipAddr != null) {
                // An empty address is an error only when the connection is mandatory; otherwise it
                // is stored as null, meaning "not set".
                if (ipAddr.length() == 0) {
                    if (!ioServerType.connectionOptional()) {
                        throw new InputException(
                                "Illegal IP address for IO Server '"
                                        + id + "': " + ipAddr);
                    }
                    ipAddr = null;
                }
                commId = null;
                failoverCommId = null;
            }
            ipAddress = ipAddr;

            Settings.log(1,
                    "IO Server '" + id + "' - IP set to: " + ipAddress);
        }
    }

    /**
     * Sets the Port of the IO Server.
     *
     * @param p the port to be set
     * @throws InputException if the port number is not valid
     */
    void setPort(final String p) throws InputException {
        if (ioServerType.connectionIP()) {
            String ps = p;
            if (ps != null) {
                // An empty port becomes null without touching the comm IDs; only a valid numeric
                // port switches the server to IP mode.
                if (ps.length() == 0) {
                    ps = null;
                } else {
                    int portNum;
                    try {
                        // Non-numeric text such as "abc" makes parseInt throw, and that is
                        // reported as an InputException naming the server.
                        portNum = Integer.parseInt(ps);
                    } catch (final NumberFormatException e) {
                        throw new InputException(
                                "Illegal port number for IO Server '"
                                        + id + "': " + ps);
                    }
                    // Accepts 1 to 65534: "502" passes, while "0", "-1" and "65535" are rejected.
                    if ((portNum > 0) && (portNum < 65535)) {
                        commId = null;
                        failoverCommId = null;
                    } else {
                        throw new InputException(
                                "Illegal port number for IO Server '"
                                        + id + "': " + ps);
                    }
                }
            }
            port = ps;
            Settings.log(1,
                    "IO Server '" + id + "' - Port set to: " + port);
        }
    }

    /**
     * Sets the CommPort Ids of the IO Server.
     *
     * @param comms the CommPort IDs to be set
     * @throws InputException if a CommPort is not defined
     */
    void setCommIds(final String comms) throws InputException {
        // Does nothing unless the type supports comm connections; accepts a single ID or a
        // "primary, failover" pair, depending on the type's comm types.
        if (ioServerType.connectionComm()) {

            String[] cps = null;
            if (comms != null) {
                boolean ok = false;
                // Checked in order "comm", "comm2", "port", so a type listing both "comm" and
                // "comm2" uses the single-ID rule.
                if (ioServerType.hasCommType("comm")) {
                    if (Settings.commPorts.get(comms) != null) {
                        ok = true;
                    }
                } else if (ioServerType.hasCommType("comm2")) {
                    // All whitespace is removed before splitting, so "cp1, cp2" becomes ["cp1",
                    // "cp2"]; every entry must be a key of Settings.commPorts.
                    cps = comms.replaceAll("\\s+",
                            "").split(",");
                    ok = true;
                    for (final String c : cps) {
                        if (Settings.commPorts.get(c) == null) {
                            ok = false;
                            break;
                        }
                    }
                } else if (ioServerType.hasCommType("port")) {
                    // A "port" comm type accepts any text, which show() presents as a free input
                    // field instead of a select box.
                    ok = true;
                }
                if (!ok) {
                    // Fallback: the whole argument may instead name another IO server, accepted
                    // when that server's type ID matches one of this type's "io:" comm types.
                    final IOServer ioComm = Settings.ioServers.get(comms);
                    if (ioComm != null) {
                        final List<String> commTypes =
                                ioServerType.getCommTypes();
                        for (final String commType : commTypes) {
                            if (commType.startsWith("io:")) {
                                // The type ID is the text after "io:" up to the first comma;
                                // indexOf gives -1 when there is no comma, so "io:abc" gives
                                // "abc", and "io:abc,def" gives "abc".
                                final int end = commType.indexOf(",");
                                String ioType;
                                if (end < 3) {
                                    ioType = commType.substring(3);
                                } else {
                                    ioType = commType.substring(3,
                                            end);
                                }
                                if (ioComm.ioServerType.getId()
                                        .equals(ioType)) {
                                    ok = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!ok) {
                    throw new InputException(
                            "Illegal CommPort for IO Server '"
                                    + id + "': port '" + comms
                                    + "' not defined");
                }
                // Reached only after validation succeeds, so a rejected ID leaves the IP fields
                // intact.
                port = null;
                ipAddress = null;
            }
            // cps is non-null only for "comm2" types: the first entry becomes commId and the
            // second the failover; entries after the second are ignored, and a single entry leaves
            // failoverCommId unchanged.
            if (cps != null) {
                commId = cps[0];
                if (cps.length > 1) {
                    failoverCommId = cps[1];
                }
                Settings.log(1,
                        "IO Server '" + id + "' - CommId set to: " + commId + "," + failoverCommId);
            } else {
                // A null argument skips validation and clears commId while keeping the IP values.
                commId = comms;
                Settings.log(1,
                        "IO Server '" + id + "' - CommId set to: " + commId);
            }
        }

    }

    /**
     * Sets the CommPort Id of the IO Server.
     *
     * @param cp the CommPort ID to be set
     * @throws InputException if the CommPort is not defined
     */
    void setCommId(final String cp) throws InputException {
        if (ioServerType.connectionComm()) {

            boolean ok = false;
            // Unlike setCommIds, "comm" and "comm2" types both treat the argument as one comm port
            // ID.
            if (ioServerType.hasCommType("comm")
                    || ioServerType.hasCommType("comm2")) {
                if (Settings.commPorts.get(cp) != null) {
                    ok = true;
                }
            } else if (ioServerType.hasCommType("port")) {
                ok = true;
            }
            if (!ok) {
                // Same fallback as setCommIds: the argument can name another IO server of a type
                // listed in this type's "io:" comm types.
                final IOServer ioComm = Settings.ioServers.get(cp);
                if (ioComm != null) {
                    final List<String> commTypes =
                            ioServerType.getCommTypes();
                    for (final String commType : commTypes) {
                        if (commType.startsWith("io:")) {
                            final int end = commType.indexOf(",");
                            String ioType;
                            if (end < 3) {
                                ioType = commType.substring(3);
                            } else {
                                ioType = commType.substring(3,
                                        end);
                            }
                            if (ioComm.ioServerType.getId()
                                    .equals(ioType)) {
                                ok = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!ok) {
                throw new InputException(
                        "Illegal CommPort for IO Server '"
                                + id + "': port '" + cp
                                + "' not defined");
            }
            // A valid comm ID switches the server to comm mode by nulling the IP side.
            port = null;
            ipAddress = null;
            commId = cp;
            Settings.log(1,
                    "IO Server '" + id + "' - CommId set to: " + commId);
        }
    }

    /**
     * Sets the failover CommPort Id of the IO Server.
     *
     * @param cp the CommPort ID to be set
     * @throws InputException if the CommPort is not defined
     */
    void setFailoverCommId(final String cp)
            throws InputException {
        // Only "comm2" types have a failover port; for other types the call is ignored.
        if (ioServerType.connectionComm()
                && ioServerType.hasCommType("comm2")) {
            // An empty string is accepted and clears the failover, since writeIniDeclaration skips
            // an empty failover; a non-empty ID must exist in Settings.commPorts.
            if ((cp.length() > 0) && (Settings.commPorts.get(cp) == null)) {
                throw new InputException(
                        "Illegal failover CommPort for IO Server '"
                                + id + "': port '" + cp
                                + "' not defined");
            }
            port = null;
            ipAddress = null;
            failoverCommId = cp;
            Settings.log(1,
                    "IO Server '" + id + "' - failover CommId set to: " + failoverCommId);
        }
    }

    /**
     * Sets the Options of the IO Server.
     *
     * @param opt the Options to be set
     */
    void setOptions(final String opt) {
        // Parses the ini form "id=value, id, ...": each ID is trimmed and lowercased, and an entry
        // without '=' gets "true", so "Debug, timeout=5" loads debug=true and timeout=5.
        if ((opt != null) && !opt.trim().equals("")) {
            final String[] ops = opt.split(",");
            for (final String op : ops) {
                // Only the text between the first and second '=' becomes the value, so "k=a=b"
                // stores "a"; an entry of just "=" splits to an empty array and is skipped by the
                // length check.
                final String[] id_val = op.split("=");
                if (id_val.length >= 1) {
                    final String oId =
                            id_val[0].trim().toLowerCase();
                    final String oVal =
                            (id_val.length == 1) ? "true" : id_val[1].trim();
                    // An invalid entry is logged and skipped, and the remaining entries still
                    // load; existing options are not cleared first, so this call merges into the
                    // map.
                    try {
                        final Option o = new Option(oId, oVal);
                        options.put(o.id, o);
                    } catch (final InputException e) {
                        Settings.log(0,
                                "error loading 'raldabex.ini' file - IO Server '"
                                        + id + "': " + e.getLocalizedMessage());
                    }
                }
            }
        }
        Settings.log(1,
                "IO Server '" + id + "' - Options set to: " + opt);
    }

    /**
     * Sets the AuthUser of the IO Server.
     *
     * @param user the Auth User to be set
     * @throws InputException declared for callers; not thrown here
     */
    void setAuthUser(final String user) throws InputException {
        authUser = user;
        Settings.log(1,
                "IO Server '" + id + "' - AuthUser set to: " + authUser);
    }

    /**
     * Sets the AuthPassword of the IO Server.
     *
     * @param password the AuthPassword to be set
     * @throws InputException declared for callers; not thrown here
     */
    void setAuthPassword(final String password)
            throws InputException {
        authPassword = password;
        // Unlike the other setters, the log line omits the value.
        Settings.log(1,
                "IO Server '" + id + "' - AuthPassword set");
    }

    /**
     * Sets the Shutdown Inactive flag of the IO Server.
     *
     * @param s true or false
     * @throws InputException if the value is neither true nor false
     */
    void setShutdownInactive(final String s)
            throws InputException {
        // A null or empty value unsets the flag; "TRUE" and "False" are accepted because the
        // comparison ignores case, and anything else throws.
        if ((s == null) || (s.length() == 0)) {
            shutdownInactive = null;
        } else if (s.equalsIgnoreCase("true")) {
            shutdownInactive = true;
        } else if (s.equalsIgnoreCase("false")) {
            shutdownInactive = false;
        } else {
            throw new InputException(
                    "Illegal Shutdown Inactive value for IO Server '"
                            + id + "': " + s);
        }
        Settings.log(1,
                "IO Server '" + id + "' - ShutdownInactive set to: " + shutdownInactive);
    }

    /**
     * Shows the IO Server Settings in the Settings UI.
     *
     * @param session the ID of the connected WEB session.
     */
    void show(final String session) {
        // Rewrites every widget of the IO server panel for one session, so it can be called again
        // after any change to redraw the whole panel.
        Settings.uiSet("ios.list", "value", id, session);
        Settings.uiSet("ios.selected", "visible", "true", session);
        Settings.uiSet("ios.enabled", "value", Boolean.toString(enabled), session);

        // The IP/comm selector is usable only when the type supports both; its value is cleared
        // here and later set to "ip" or "comm".
        if (ioServerType.connectionIP()
                && ioServerType.connectionComm()) {
            Settings.uiSet("ios.connection", "enabled", "true", session);
        } else {
            Settings.uiSet("ios.connection", "enabled", "false", session);
        }
        Settings.uiSet("ios.connection", "value", "", session);
        if (ioServerType.connectionIP()) {
            // Both IP fields null on a type that also supports comm means comm mode is chosen, so
            // the IP inputs are greyed; an IP-only type always falls into the else branch.
            if ((ipAddress == null) && (port == null)
                    && ioServerType.connectionComm()) {
                Settings.uiSet("ios.ip", "enabled", "false", session);
                Settings.uiSet("ios.ip.label", "opacity", "0.5", session);
                Settings.uiSet("ios.port", "enabled", "false", session);
                Settings.uiSet("ios.port.label", "opacity", "0.5", session);
            } else {
                Settings.uiSet("ios.connection", "value", "ip", session);
                Settings.uiSet("ios.ip", "enabled", "true", session);
                Settings.uiSet("ios.ip.label", "opacity", "1", session);
                Settings.uiSet("ios.port", "enabled", "true", session);
                Settings.uiSet("ios.port.label", "opacity", "1", session);
            }
            if (ipAddress != null) {
                Settings.uiSet("ios.ip", "value", ipAddress, session);
            } else {
                Settings.uiSet("ios.ip", "value", "", session);
            }
            if (port != null) {
                Settings.uiSet("ios.port", "value", port, session);
            } else {
                Settings.uiSet("ios.port", "value", "", session);
            }
        } else {
            Settings.uiSet("ios.ip", "enabled", "false", session);
            Settings.uiSet("ios.ip.label", "opacity", "0.5", session);
            Settings.uiSet("ios.ip", "value", "", session);
            Settings.uiSet("ios.port", "enabled", "false", session);
            Settings.uiSet("ios.port.label", "opacity", "0.5", session);
            Settings.uiSet("ios.port", "value", "", session);
        }

        if (ioServerType.connectionComm()) {
            // Types with a "port" comm type get a free text input; all other types get a select
            // box built from two sources.
            if (!ioServerType.hasCommType("port")) {
                Settings.uiSet("ios.comm.id.input", "visible", "false", session);
                Settings.uiSet("ios.comm.id.select", "visible", "true", session);
                Settings.uiSet("ios.comm.add", "visible", "true", session);
                final List<String> commTypes =
                        ioServerType.getCommTypes();
                final StringBuilder commValues = new StringBuilder();
                final StringBuilder commLabels = new StringBuilder();
                for (final String commType : commTypes) {
                    // An "io:" entry adds every configured IO server of the named type, labelled
                    // "IO: id"; any entry starting with "comm" adds every comm port under its own
                    // ID.
                    if (commType.startsWith("io:")) {
                        final int end = commType.indexOf(",");
                        String ioType;
                        if (end < 3) {
                            ioType = commType.substring(3);
                        } else {
                            ioType = commType.substring(3,
                                    end);
                        }
                        for (final IOServer ios : Settings.ioServers.values()) {
                            if (ios.ioServerType.getId()
                                    .equals(ioType)) {
                                commValues.append(',').append(ios.getId());
                                commLabels.append(',').append("IO: " + ios.getId());
                            }
                        }
                    } else if (commType.startsWith("comm")) {
                        for (final CommPort cp : Settings.commPorts.values()) {
                            commValues.append(',').append(cp.getId());
                            commLabels.append(',').append(cp.getId());
                        }
                    }
                }
                // Both builders start each item with a comma, so the first character is dropped;
                // with no items an empty list is sent.
                final String vals = (commValues.length() > 0)
                        ? commValues.substring(1) : "";
                final String labls = (commLabels.length() > 0)
                        ? commLabels.substring(1) : "";
                Settings.uiSet("ios.comm.id.select", "values", vals, session);
                Settings.uiSet("ios.comm.id.select", "labels", labls, session);
                // The failover select is filled from the comm port list only for "comm2" types.
                if (ioServerType.hasCommType("comm2")) {
                    Settings.uiSet("ios.comm.fail.id", "visible", "true", session);
                    Settings.updateList(session, Settings.commPorts, "ios.comm.fail.id");
                } else {
                    Settings.uiSet("ios.comm.fail.id", "visible", "false", session);
                }
            } else {
                Settings.uiSet("ios.comm.id.select", "visible", "false", session);
                Settings.uiSet("ios.comm.id.input", "visible", "true", session);
                Settings.uiSet("ios.comm.fail.id", "visible", "false", session);
                Settings.uiSet("ios.comm.add", "visible", "false", session);
            }
            // Comm fields are greyed only when no comm ID is set and IP is possible; for a
            // comm-only type a null commId still shows comm mode, with empty values.
            if ((commId == null) && ioServerType.connectionIP()) {
                Settings.uiSet("ios.comm.id.input", "enabled", "false", session);
                Settings.uiSet("ios.comm.id.input", "value", "", session);
                Settings.uiSet("ios.comm.id.select", "enabled", "false", session);
                Settings.uiSet("ios.comm.id.label", "opacity", "0.5", session);
                Settings.uiSet("ios.comm.id.select", "value", "", session);
            } else {
                // This runs after the IP block, so when both sides look active the selector ends
                // on "comm".
                Settings.uiSet("ios.connection", "value", "comm", session);
                Settings.uiSet("ios.comm.id.input", "enabled", "true", session);
                Settings.uiSet("ios.comm.id.input", "value",
                        (commId != null) ? commId : "", session);
                Settings.uiSet("ios.comm.id.select", "enabled", "true", session);
                Settings.uiSet("ios.comm.id.label", "opacity", "1", session);
                Settings.uiSet("ios.comm.id.select", "value",
                        (commId != null) ? commId : "", session);
            }
            if (failoverCommId != null) {
                Settings.uiSet("ios.comm.fail.id", "value", failoverCommId, session);
            } else {
                Settings.uiSet("ios.comm.fail.id", "value", "", session);
            }
        } else {
            Settings.uiSet("ios.comm.id.input", "enabled", "false", session);
            Settings.uiSet("ios.comm.id.input", "value", "", session);
            Settings.uiSet("ios.comm.id.select", "enabled", "false", session);
            Settings.uiSet("ios.comm.id.label", "opacity", "0.5", session);
            Settings.uiSet("ios.comm.id.select", "value", "", session);
            Settings.uiSet("ios.comm.fail.id", "visible", "false", session);
            Settings.uiSet("ios.comm.add", "visible", "false", session);
        }

        // Auth type 0 uses both user and password, type 2 only the password, and any other value
        // disables and clears both fields.
        if (ioServerType.getAuthType() == 0) {
            Settings.uiSet("ios.auth.user", "enabled", "true", session);
            Settings.uiSet("ios.auth.user.label", "opacity", "1", session);
            Settings.uiSet("ios.auth.password", "enabled", "true", session);
            Settings.uiSet("ios.auth.password.label", "opacity", "1", session);
            if (authUser != null) {
                Settings.uiSet("ios.auth.user", "value", authUser, session);
            } else {
                Settings.uiSet("ios.auth.user", "value", "", session);
            }
            if (authPassword != null) {
                Settings.uiSet("ios.auth.password", "value", authPassword, session);
            } else {
                Settings.uiSet("ios.auth.password", "value", "", session);
            }
        } else if (ioServerType.getAuthType() == 2) {
            Settings.uiSet("ios.auth.user", "enabled", "false", session);
            Settings.uiSet("ios.auth.user.label", "opacity", "0.5", session);
            Settings.uiSet("ios.auth.password", "enabled", "true", session);
            Settings.uiSet("ios.auth.password.label", "opacity", "1", session);
            Settings.uiSet("ios.auth.user", "value", "", session);
            if (authPassword != null) {
                Settings.uiSet("ios.auth.password", "value", authPassword, session);
            } else {
                Settings.uiSet("ios.auth.password", "value", "", session);
            }
        } else {
            Settings.uiSet("ios.auth.user", "enabled", "false", session);
            Settings.uiSet("ios.auth.user.label", "opacity", "0.5", session);
            Settings.uiSet("ios.auth.password", "enabled", "false", session);
            Settings.uiSet("ios.auth.password.label", "opacity", "0.5", session);
            Settings.uiSet("ios.auth.user", "value", "", session);
            Settings.uiSet("ios.auth.password", "value", "", session);
        }

        if (shutdownInactive != null) {
            Settings.uiSet("ios.shdwn", "value", shutdownInactive.toString(), session);
        } else {
            Settings.uiSet("ios.shdwn", "value", "", session);
        }

        // Redraws the option list from the map so it matches any change made above.
        Settings.updateList(session, options, "ios.option.list");
    }

    /**
     * Sets the Connection type (IP or communication port) and resets the
     * connection parameters.
     *
     * @param value the Connection type, "ip" or any other value for comm
     * @param session the ID of the connected WEB session.
     */
    void setConnection(final String value, final String session) {
        // Any value other than "ip" selects comm; the chosen side is set to empty strings and the
        // other side to null, which is the state show() reads to pick the mode.
        if (value.equals("ip")) {
            commId = null;
            failoverCommId = null;
            ipAddress = "";
            port = "";
        } else {
            ipAddress = null;
            port = null;
            commId = "";
            // Keeps the failover slot consistent with the constructor: an empty string for "comm2"
            // types, null otherwise.
            if (ioServerType.hasCommType("comm2")) {
                failoverCommId = "";
            } else {
                failoverCommId = null;
            }
        }
        show(session);
    }

    /**
     * Adds an option to the IO Server list.
     *
     * @param optionId the Option Id.
     * @param value the Option Value.
     * @param session the ID of the connected WEB session.
     * @throws InputException if the Option is already set.
     */
    void addOption(final String optionId, final String value,
            final String session) throws InputException {
        // The duplicate test ignores case, so "Timeout" is refused when "timeout" exists;
        // setOptionValue itself replaces without this check.
        if (options.containsKeyIgnoreCase(optionId)) {
            throw new InputException("Option already added");
        }
        setOptionValue(optionId, value, session);
    }

    /**
     * Sets the value of an Option, adding it to the Option list.
     *
     * @param optionId the Option Id.
     * @param value the Option Value.
     * @param session the ID of the connected WEB session.
     * @throws InputException if the Option is not valid.
     */
    void setOptionValue(final String optionId, String value,
            final String session) throws InputException {
        // Only the value is trimmed; the ID is used as given, and the Option constructor throws if
        // the type rejects the pair.
        value = value.trim();
        final Option o = new Option(optionId,
                value);
        options.put(o.getId(), o);
        Settings.updateList(session, options, "ios.option.list");
    }

    /**
     * Loads the IO Server Option identifiers to a list in the UI.
     *
     * @param session the ID of the connected WEB session.
     */
    void loadOptions(final String session) {
        final StringBuilder values = new StringBuilder();
        // Offers only the option IDs not yet set, in the type's sorted order, as a comma-separated
        // list.
        for (final IOServerType.OptionType ot : ioServerType.getSortedOptions()) {
            if (!options.containsKeyIgnoreCase(ot.getId())) {
                values.append(',').append(ot.getId());
            }
        }
        Settings.uiSet("ios.option.id.select", "values", (values.length() > 0)
                ? values.substring(1) : "", session);
    }

    /**
     * Loads the IO Server Option items to the UI.
     *
     * @param optionId the Option Id.
     * @param session the ID of the connected WEB session.
     */
    void loadOptionValues(final String optionId, final String session) {
        final IOServerType.OptionType ot = ioServerType.getOption(optionId);
        // An "input" option gets a free text field whose validation patterns come from the option
        // type's format and key format; any other input type gets a select box.
        if (ot.getInputType().equals("input")) {
            Settings.uiSet("ios.option.value.input",
                    "visible", "true", session);
            Settings.uiSet("ios.option.value.select",
                    "visible", "false", session);
            Settings.uiSet("ios.option.value.input",
                    "validatevalue", ot.getFormat(), session);
            Settings.uiSet("ios.option.value.input",
                    "validatekey", ot.getKeyFormat(), session);
            // Preselects the current value, looked up with the exact ID; if the option is not set,
            // the widget keeps whatever value it already had.
            final Option o = options.get(optionId);
            if (o != null) {
                Settings.uiSet("ios.option.value.input",
                        "value", o.getValue(), session);
            }
        } else {
            Settings.uiSet("ios.option.value.input",
                    "visible", "false", session);
            // Clears the text field's validators so they do not apply while the select box is
            // shown.
            Settings.uiSet("ios.option.value.input",
                    "validatevalue", "", session);
            Settings.uiSet("ios.option.value.input",
                    "validatekey", "", session);
            Settings.uiSet("ios.option.value.select",
                    "visible", "true", session);
            // The format lists the choices separated by '|', which become a comma list for the UI,
            // for example "a|b|c" gives "a,b,c".
            Settings.uiSet("ios.option.value.select",
                    "values", ot.getFormat()
                            .replace('|',
                                    ','),
                    session);
            final Option o = options.get(optionId);
            if (o != null) {
                Settings.uiSet("ios.option.value.select",
                        "value", o.getValue(), session);
            }
        }
    }

    /**
     * Removes an IO Server Option.
     *
     * @param optionId the Option id.
     * @param session the ID of the connected WEB session.
     */
    void removeOption(final String optionId, final String session) {
        // Removes by exact key, then redraws the option list.
        options.remove(optionId);
        Settings.updateList(session, options, "ios.option.list");
    }

    /**
     * Write IO Server declaration to 'raldabex.ini' file.
     *
     * @param bw output buffer writer
     * @throws IOException if the output file cannot be written.
     */
    void writeIniDeclaration(final BufferedWriter bw)
            throws IOException {
        // Without a type the method creates an Error naming the server and returns before writing
        // anything, even the type line.
        if (ioServerType == null) {
            new Error("IO Server '"
                    + id + "' - Type not specified. Remove this IO Server", this);
            return;
        }
        // Every write is guarded, so a null writer runs only the checks below and produces the
        // same Error objects without any output.
        if (bw != null) {
            bw.write("ioServersType." + id);
            bw.write(" = ");
            bw.write(ioServerType.getId());
            bw.write("\n");
        }

        // Null and empty strings both count as unset, covering the empty placeholders left by the
        // constructor and setConnection.
        boolean ipSet = true;
        boolean portSet = true;
        boolean commSet = true;
        if ((ipAddress == null) || (ipAddress.length() == 0)) {
            ipSet = false;
        }
        if ((port == null) || (port.length() == 0)) {
            portSet = false;
        }
        if ((commId == null) || (commId.length() == 0)) {
            commSet = false;
        }

        if (ioServerType.connectionIP()
                || ioServerType.connectionComm()) {
            // With nothing set, an error is raised only for a mandatory connection; an optional
            // one writes no connection lines.
            if (!ipSet && !portSet && !commSet
                    && !ioServerType.connectionOptional()) {
                new Error("IO Server '"
                        + id + "' - Communication parameters not set", this);
            } else if (ioServerType.connectionIP() && !commSet) {
                if (!ipSet) {
                    if (!ioServerType.connectionOptional()) {
                        new Error("IO Server '"
                                + id + "' - IP address not set", this);
                    }
                } else {
                    if (bw != null) {
                        bw.write("ioServersIP." + id);
                        bw.write(" = ");
                        bw.write(ipAddress);
                        bw.write("\n");
                    }
                    if (bw != null) {
                        // The port is written only together with an IP address; a port without an
                        // address is not written.
                        if (portSet) {
                            bw.write("ioServersPort."
                                    + id);
                            bw.write(" = ");
                            bw.write(port);
                            bw.write("\n");
                        }
                    }
                }
            } else if (ioServerType.connectionComm()) {
                if (!commSet) {
                    if (!ioServerType.connectionOptional()) {
                        new Error("IO Server '"
                                + id + "' - Comm port not set", this);
                    }
                } else {
                    if (bw != null) {
                        bw.write("ioServersComm." + id);
                        bw.write(" = ");
                        bw.write(commId);
                        if ((failoverCommId != null)
                                && failoverCommId.length() > 0) {
                            bw.write(", ");
                            bw.write(failoverCommId);
                        }
                        bw.write("\n");
                    }
                }
            } else {
                // Reached when a comm ID is set but the type supports only IP.
                new Error("IO Server '"
                        + id + "' - Communication parameters error", this);
            }
        }

        if ((bw != null) && (options.size() > 0)) {
            // optNum counts down so the ", " separator is written between entries but not after
            // the last: two options give "ioServersOptions.x = a=1, b=true", the format setOptions
            // parses.
            int optNum = options.size();
            bw.write("ioServersOptions." + id);
            bw.write(" = ");
            for (final Option o : options.values()) {
                bw.write(o.getId());
                bw.write("=");
                bw.write(o.getValue());
                if (--optNum != 0) {
                    bw.write(", ");
                }
            }
            bw.write("\n");
        }

        // Auth lines follow the same type rules as show(): type 0 may write User and Password,
        // type 2 only Password, and empty values are skipped.
        if (ioServerType.getAuthType() == 0) {
            if (bw != null) {
                if ((authUser != null) && (authUser.length() != 0)) {
                    bw.write("ioServersAuth." + id + ".User");
                    bw.write(" = ");
                    bw.write(authUser);
                    bw.write("\n");
                }
                if ((authPassword != null) && (authPassword.length() != 0)) {
                    bw.write("ioServersAuth."
                            + id + ".Password");
                    bw.write(" = ");
                    bw.write(authPassword);
                    bw.write("\n");
                }
            }
        } else if (ioServerType.getAuthType() == 2) {
            if ((bw != null) && (authPassword != null)
                    && (authPassword.length() != 0)) {
                bw.write("ioServersAuth."
                        + id + ".Password");
                bw.write(" = ");
                bw.write(authPassword);
                bw.write("\n");
            }
        }

        // Written only when the flag was set explicitly; null leaves the key out of the file.
        if ((shutdownInactive != null) && (bw != null)) {
            bw.write("ioServersShutdownInactive." + id);
            bw.write(" = ");
            bw.write(shutdownInactive.toString());
            bw.write("\n");
        }
    }

    /**
     * Affects only the list labels and the panel shown by show(); writeIniDeclaration does not
     * write it.
     */
    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }
}
