/*
 * Holds, checks and stores the settings of one communication port. A port is one of four kinds:
 * serial, io, irtrans or server. Each setter validates its input, throws InputException before
 * storing anything bad, and logs each accepted value. setParams splits a comma list into the
 * serial fields, or takes the whole string as a timeout for server ports. show pushes the values
 * to one UI session. writeIniDeclaration checks the type and the required fields, registers an
 * Error entry for each problem instead of throwing, and writes ini lines only when a writer is
 * given. io and irtrans port IDs are looked up in Settings.ioServers and Settings.irTrans, so
 * those must be filled before setPortId is called.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

public class CommPort extends Listable {

    /**
     * Accepted type names; writeIniDeclaration rejects any other type, but the constructor does
     * not check the type against this array.
     */
    final static String TYPES[] = {"serial", "io", "irtrans", "server"};
    /**
     * Fixed at construction. It decides which setters matter, which UI panel show reveals and
     * which ini keys are written.
     */
    private final String type;
    /**
     * For io it is a key of Settings.ioServers, for irtrans a key of Settings.irTrans; for serial
     * any non-empty name.
     */
    private String portId;
    /**
     * Numeric settings are kept as the validated strings, so the ini file and the UI get back
     * exactly the text that was accepted.
     */
    private String baudRate;
    private String dataBits;
    private String stopBits;
    private String parity;
    private String flowControl;
    /**
     * Null means no timeout. show then unticks the timeout box, and writeIniDeclaration leaves it
     * out.
     */
    private String timeout;
    private String serverIP;
    private String serverPort;
    /**
     * Only greys the list label and sets the UI checkbox here; it is not written by
     * writeIniDeclaration.
     */
    private boolean enabled = true;

    /**
     * With checkId true the ID must be one or more lowercase letters or digits: "com1" passes,
     * while "Com1" or "com-1" throws. With false, any ID is taken.
     */
    CommPort(String id, String type, boolean checkId) throws InputException {
        super(id);
        if (checkId && !id.matches("[a-z0-9]+")) {
            throw new InputException("Illegal CommPort ID: " + id);
        }
        this.type = type;
        Settings.log(1, "Created CommPort '" + this.id + "', type '" + this.type + "'");
    }

    String getType() {
        return type;
    }

    /**
     * Rejects null or empty. An io port must name a defined IO server whose type can act as a comm
     * port, and an irtrans port must name a defined IRTrans entry. Serial and server ports accept
     * any non-empty string.
     */
    void setPortId(String portId) throws InputException {
        if (portId == null || portId.length() == 0) {
            throw new InputException("Illegal port ID for CommPort '" + id + "': " + portId);
        }
        if (type.equals("io")) {
            IOServer ios = Settings.ioServers.get(portId);
            if (ios == null) {
                throw new InputException("Illegal port ID for CommPort '" + id + "': IO server '" + portId + "' not defined");
            }
            if (!ios.getType().isCommPort()) {
                throw new InputException("Illegal port ID for CommPort '" + id + "': IO server '" + portId + "' cannot be used as CommPort");
            }
        } else if (type.equals("irtrans")) {
            if (Settings.irTrans.get(portId) == null) {
                throw new InputException("Illegal port ID for CommPort '" + id + "': IRTrans '" + portId + "' not defined");
            }
        }
        this.portId = portId;
        Settings.log(1, "CommPort '" + id + "' - PortId set to: " + this.portId);
    }

    /**
     * For server ports the whole string is the timeout, for example "500". Otherwise it is
     * baud,data bits,stop bits,parity,flow control with an optional sixth timeout, for example
     * "9600,8,1,0,0,1000"; values past the sixth are ignored. Each part is trimmed and set in
     * order, so on "9600,9,1,0,0" the baud rate 9600 is already stored when the data bits throw.
     */
    void setParams(String params) throws InputException {
        if (type.equals("server")) {
            setTimeout(params);
        } else {
            // String.split drops trailing empty parts, so "9600,8,1,0," yields four parts and is
            // rejected below.
            String[] prms = params.split(",");
            if (prms.length < 5) {
                throw new InputException("Illegal params for CommPort '" + id + "': " + params);
            }
            setBaudRate(prms[0].trim());
            setDataBits(prms[1].trim());
            setStopBits(prms[2].trim());
            setParity(prms[3].trim());
            setFlowControl(prms[4].trim());
            if (prms.length > 5) {
                setTimeout(prms[5].trim());
            }
        }
    }

    /**
     * Only checks that the text parses as an int; null or text such as "9600b" throws
     * NumberFormatException, which the catch turns into InputException.
     */
    void setBaudRate(String baudRate) throws InputException {
        try {
            Integer.parseInt(baudRate);
        } catch (Exception ue) {
            throw new InputException("Illegal baud rate for CommPort '" + id + "': " + baudRate);
        }
        this.baudRate = baudRate;
        Settings.log(1, "CommPort '" + id + "' - BaudRate set to: " + this.baudRate);
    }

    void setDataBits(String dataBits) throws InputException {
        // Exact string match, so " 8" or "08" fails; setParams trims before calling.
        if (dataBits == null || !(dataBits.equals("8") || dataBits.equals("7") || dataBits.equals("6") || dataBits.equals("5"))) {
            throw new InputException("Illegal data bits for CommPort '" + id + "': " + dataBits);
        }
        this.dataBits = dataBits;
        Settings.log(1, "CommPort '" + id + "' - DataBits set to: " + this.dataBits);
    }

    void setStopBits(String stopBits) throws InputException {
        // "1.5" is accepted and kept as text, which is one reason these fields stay strings.
        if (stopBits == null || !(stopBits.equals("1") || stopBits.equals("1.5") || stopBits.equals("2"))) {
            throw new InputException("Illegal stop bits for CommPort '" + id + "': " + stopBits);
        }
        this.stopBits = stopBits;
        Settings.log(1, "CommPort '" + id + "' - StopBits set to: " + this.stopBits);
    }

    void setParity(String parity) throws InputException {
        // Accepts only the single digits 0 through 4.
        if (parity == null || !(parity.equals("0") || parity.equals("1") || parity.equals("2") || parity.equals("3") || parity.equals("4"))) {
            throw new InputException("Illegal parity for CommPort '" + id + "': " + parity);
        }
        this.parity = parity;
        Settings.log(1, "CommPort '" + id + "' - Parity set to: " + this.parity);
    }

    void setFlowControl(String flowControl) throws InputException {
        // Accepts only the single digits 0 through 2.
        if (flowControl == null || !(flowControl.equals("0") || flowControl.equals("1") || flowControl.equals("2"))) {
            throw new InputException("Illegal flow control for CommPort '" + id + "': " + flowControl);
        }
        this.flowControl = flowControl;
        Settings.log(1, "CommPort '" + id + "' - FlowControl set to: " + this.flowControl);
    }

    /**
     * Null or empty clears the timeout. Anything else must be a non-negative int: "0" is accepted,
     * while "-5" and "abc" both throw.
     */
    void setTimeout(String timeout) throws InputException {
        if (timeout != null && timeout.length() != 0) {
            try {
                int v = Integer.parseInt(timeout);
                if (v < 0) {
                    // This plain Exception is caught just below, so a negative number gets the
                    // same message as unparsable text.
                    throw new Exception();
                }
            } catch (Exception ue) {
                throw new InputException("Illegal timeout for CommPort '" + id + "': " + timeout);
            }
        }
        // Empty is stored as null so that show and writeIniDeclaration only need to test for null.
        if (timeout != null && timeout.length() == 0) {
            timeout = null;
        }
        this.timeout = timeout;
        Settings.log(1, "CommPort '" + id + "' - Timeout set to: " + this.timeout);
    }

    /**
     * Only non-emptiness is checked here; there is no address format check.
     */
    void setServerIP(String ip) throws InputException {
        if (ip == null || ip.length() == 0) {
            throw new InputException("Illegal IP address for CommPort '" + id + "': " + ip);
        }
        this.serverIP = ip;
        Settings.log(1, "CommPort '" + id + "' - ServerIP set to: " + this.serverIP);
    }

    /**
     * The port must parse as an int in 1..65534, so "0" and "65535" are rejected; the original
     * string is stored.
     */
    void setServerPort(String port) throws InputException {
        int p;
        try {
            p = Integer.parseInt(port);
        } catch (Exception ue) {
            throw new InputException("Illegal port number for CommPort '" + id + "': " + port);
        }
        if (p <= 0 || p >= 65535) {
            throw new InputException("Illegal port number for CommPort '" + id + "': " + port);
        }
        this.serverPort = port;
        Settings.log(1, "CommPort '" + id + "' - ServerPort set to: " + this.serverPort);
    }

    /**
     * The two IO-server comm selection lists get the bare ID. Every other list gets "type - id",
     * for example "serial - com1", wrapped in a grey div when the port is disabled.
     */
    @Override
    String getListLabel(String list) {
        if (list.equals("ios.comm.id.select") || list.equals("ios.comm.fail.id")) {
            return id;
        }
        String lbl = type + " - " + id;
        if (enabled) {
            return lbl;
        } else {
            return "<div style=\"color:#A0A0A0\">" + lbl + "</div>";
        }
    }

    /**
     * Shows only the panel for this port's type and sends empty strings for unset values. io ports
     * reuse the serial baud/bits/stop/parity/flow widgets but leave the timeout widgets untouched.
     * An unknown type changes only the list selection and the enabled box.
     */
    void show(String session) {
        Settings.uiSet("comm.list", "value", id, session);
        Settings.uiSet("comm.enabled", "value", Boolean.toString(enabled), session);
        if (type.equals("serial")) {
            Settings.uiSet("comm.type.serial", "visible", "true", session);
            Settings.uiSet("comm.type.server", "visible", "false", session);
            Settings.uiSet("comm.type.io", "visible", "false", session);
            Settings.uiSet("comm.type.irtrans", "visible", "false", session);
            Settings.uiSet("comm.port", "value", portId == null ? "" : portId, session);
            Settings.uiSet("comm.baud", "value", baudRate == null ? "" : baudRate, session);
            Settings.uiSet("comm.bits", "value", dataBits == null ? "" : dataBits, session);
            Settings.uiSet("comm.stop", "value", stopBits == null ? "" : stopBits, session);
            Settings.uiSet("comm.parity", "value", parity == null ? "" : parity, session);
            Settings.uiSet("comm.flow", "value", flowControl == null ? "" : flowControl, session);
            // Timeout checkbox, value and enabled state all follow whether timeout is null.
            if (timeout == null) {
                Settings.uiSet("comm.timeout.use", "value", "false", session);
                Settings.uiSet("comm.timeout", "value", "", session);
                Settings.uiSet("comm.timeout", "enabled", "false", session);
            } else {
                Settings.uiSet("comm.timeout.use", "value", "true", session);
                Settings.uiSet("comm.timeout", "value", timeout, session);
                Settings.uiSet("comm.timeout", "enabled", "true", session);
            }
        } else if (type.equals("server")) {
            Settings.uiSet("comm.type.serial", "visible", "false", session);
            Settings.uiSet("comm.type.server", "visible", "true", session);
            Settings.uiSet("comm.type.io", "visible", "false", session);
            Settings.uiSet("comm.type.irtrans", "visible", "false", session);
            Settings.uiSet("comm.ip", "value", serverIP == null ? "" : serverIP, session);
            Settings.uiSet("comm.srvport", "value", serverPort == null ? "" : serverPort, session);
            if (timeout == null) {
                Settings.uiSet("comm.timeout.use", "value", "false", session);
                Settings.uiSet("comm.timeout", "value", "", session);
                Settings.uiSet("comm.timeout", "enabled", "false", session);
            } else {
                Settings.uiSet("comm.timeout.use", "value", "true", session);
                Settings.uiSet("comm.timeout", "value", timeout, session);
                Settings.uiSet("comm.timeout", "enabled", "true", session);
            }
        } else if (type.equals("io")) {
            Settings.uiSet("comm.type.serial", "visible", "false", session);
            Settings.uiSet("comm.type.server", "visible", "false", session);
            Settings.uiSet("comm.type.io", "visible", "true", session);
            Settings.uiSet("comm.type.irtrans", "visible", "false", session);
            Settings.uiSet("comm.io", "value", portId == null ? "" : portId, session);
            Settings.uiSet("comm.baud", "value", baudRate == null ? "" : baudRate, session);
            Settings.uiSet("comm.bits", "value", dataBits == null ? "" : dataBits, session);
            Settings.uiSet("comm.stop", "value", stopBits == null ? "" : stopBits, session);
            Settings.uiSet("comm.parity", "value", parity == null ? "" : parity, session);
            Settings.uiSet("comm.flow", "value", flowControl == null ? "" : flowControl, session);
        } else if (type.equals("irtrans")) {
            Settings.uiSet("comm.type.serial", "visible", "false", session);
            Settings.uiSet("comm.type.server", "visible", "false", session);
            Settings.uiSet("comm.type.io", "visible", "false", session);
            Settings.uiSet("comm.type.irtrans", "visible", "true", session);
            Settings.uiSet("comm.ir", "value", portId == null ? "" : portId, session);
        }
    }

    /**
     * Writes lines of the form "CommPort.<id>.<key> = <value>". A null or unknown type registers
     * an Error and returns before anything is written. Missing fields register an Error without
     * stopping the writing, and a null writer only runs the checks.
     */
    void writeIniDeclaration(BufferedWriter bw) throws IOException {
        if (type == null) {
            new Error("CommPort '" + id + "' - Type not specified. Remove this CommPort", this);
            return;
        }
        boolean ok = false;
        // Linear search of TYPES; ok stays false if no entry equals type.
        for (String t : TYPES) {
            if (t.equals(type)) {
                ok = true;
                break;
            }
        }
        if (!ok) {
            new Error("CommPort '" + id + "' - Type not valid. Remove this CommPort", this);
            return;
        }
        if (bw != null) {
            bw.write("CommPort." + id + ".Type");
            bw.write(" = ");
            bw.write(type);
            bw.write("\n");
        }
        // serial and io share the Id and Params keys. For example, serial port com1 with
        // 9600,8,1,0,0 and timeout 1000 writes "CommPort.com1.Params = 9600,8,1,0,0,1000".
        if (type.equals("serial") || type.equals("io")) {
            if (portId == null) {
                new Error("CommPort '" + id + "' - Port ID not set", this);
            }
            if (baudRate == null) {
                new Error("CommPort '" + id + "' - Baud rate not set", this);
            }
            if (dataBits == null) {
                new Error("CommPort '" + id + "' - Data bits not set", this);
            }
            if (stopBits == null) {
                new Error("CommPort '" + id + "' - Stop bits not set", this);
            }
            if (parity == null) {
                new Error("CommPort '" + id + "' - Parity not set", this);
            }
            if (flowControl == null) {
                new Error("CommPort '" + id + "' - Flow control not set", this);
            }
            if (bw != null) {
                bw.write("CommPort." + id + ".Id");
                bw.write(" = ");
                bw.write(portId);
                bw.write("\n");
                bw.write("CommPort." + id + ".Params");
                bw.write(" = ");
                bw.write(baudRate);
                bw.write(",");
                bw.write(dataBits);
                bw.write(",");
                bw.write(stopBits);
                bw.write(",");
                bw.write(parity);
                bw.write(",");
                bw.write(flowControl);
                // The timeout is appended only for serial, so a timeout given to an io port as the
                // sixth setParams value is not written out.
                if (timeout != null && type.equals("serial")) {
                    bw.write(",");
                    bw.write(timeout);
                }
                bw.write("\n");
            }
        } else if (type.equals("server")) {
            if (serverIP == null) {
                new Error("CommPort '" + id + "' - Server IP not set", this);
            }
            if (serverPort == null) {
                new Error("CommPort '" + id + "' - Server Port not set", this);
            }
            if (bw != null) {
                bw.write("CommPort." + id + ".IP");
                bw.write(" = ");
                bw.write(serverIP);
                bw.write("\n");
                bw.write("CommPort." + id + ".Port");
                bw.write(" = ");
                bw.write(serverPort);
                bw.write("\n");
                // A server port's timeout goes under the Params key on its own, which matches
                // setParams reading the whole Params string as a timeout for server ports.
                if (timeout != null) {
                    bw.write("CommPort." + id + ".Params = ");
                    bw.write(timeout);
                    bw.write("\n");
                }
            }
        } else if (type.equals("irtrans")) {
            if (portId == null) {
                new Error("CommPort '" + id + "' - Port ID not set", this);
            }
            if (bw != null) {
                bw.write("CommPort." + id + ".Id");
                bw.write(" = ");
                bw.write(portId);
                bw.write("\n");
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
