/*
 * Mirrors up to eight digital inputs and outputs of a networked I/O unit into the host as points
 * i<n> and o<n>, and switches outputs on request. init reads the config, probes the unit with a
 * one-shot monitor.cgi request, registers discovery entries, then opens a persistent io.cgi
 * request whose streamed lines loop consumes one per call. inputState and outputState, where null
 * means not yet seen, are shared by loop and command so each change is reported once. command
 * opens a new connection per attempt, end reports offline and closes the persistent stream, and
 * init must run before the others.
 */
package drivers.artecoio;

import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class Driver extends driverBase {

    public static final int DEFAULTSOCKETPORT = 80;
    public static final int COMMANDSQUEUESIZE = 256;
    public static final boolean SHUTDOWNWHENSLAVE = false;
    public static final String[] WEBOBJECTS = {
            "button",
            "buttonicon",
            "buttonimage"
    };

    private InetSocketAddress address = null;
    /**
     * Credentials for Basic authentication on every request; init falls back to built-in defaults
     * when the keys are absent.
     */
    private String user = null;
    private String password = null;
    /**
     * Discovery flags decide whether state changes also update the discovery entries; outputs are
     * on by default, inputs off.
     */
    private boolean inputdiscovery = false;
    private boolean outputdiscovery = true;
    /**
     * Configured point counts, 0 to 8; they bound the startup completeness check, discovery and
     * command, not the array sizes.
     */
    private int inputs = 8;
    private int outputs = 8;
    /**
     * When true, changes seen before initialization raise events through ioWrite instead of being
     * stored silently.
     */
    private boolean startupevents = false;

    private Socket sock;
    private BufferedReader in = null;
    private BufferedWriter out = null;
    /**
     * Set by the first boundary line on the persistent stream; lines before it, the HTTP status
     * and headers, are skipped.
     */
    private boolean header = false;
    /**
     * Becomes true on a boundary line once every configured point has a known state, and is never
     * reset; it gates events, the online report and command.
     */
    private boolean initialized = false;
    /**
     * Arrays are sized here with the default 8, before init may lower the counts, so they always
     * hold 8 slots; null means the state is not yet known, and a reported index of 8 or more makes
     * the access throw.
     */
    private Boolean[] inputState = new Boolean[inputs];
    private Boolean[] outputState = new Boolean[outputs];

    public boolean init(String name, HashMap<String, String> config) {

        super.init(name);

        try {

            // A missing host or port makes this throw, so init returns false; the port has no
            // fallback here.
            address = new InetSocketAddress(config.get("host"), Integer.parseInt(config.get("port")));

            String s;
            s = config.get("user");
            user = (s != null) ? s : "admin";
            s = config.get("password");
            password = (s != null) ? s : "arteco";

            if ((s = config.get("inputdiscovery")) != null) {
                inputdiscovery = Boolean.parseBoolean(s);
            }

            if ((s = config.get("outputdiscovery")) != null) {
                outputdiscovery = Boolean.parseBoolean(s);
            }

            // Values outside 0 to 8 are ignored silently and non-numeric ones are logged; in both
            // cases the default stays, so "12" keeps 8.
            if ((s = config.get("inputs")) != null) {
                try {
                    int n = Integer.parseInt(s);
                    if (n >= 0 && n <= 8) {
                        inputs = n;
                    }
                } catch (Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + name + "] - inputs ignored");
                }
            }

            if ((s = config.get("outputs")) != null) {
                try {
                    int n = Integer.parseInt(s);
                    if (n >= 0 && n <= 8) {
                        outputs = n;
                    }
                } catch (Exception e) {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + name + "] - outputs ignored");
                }
            }
            if ((s = config.get("startupevents")) != null) {
                startupevents = Boolean.parseBoolean(s);
            }

            // Probe the unit on a separate short-lived connection first, so an unreachable unit,
            // or one whose reply lacks the boundary marker, fails init before any discovery entry
            // is created.
            if (!deviceCheck()) {
                return false;
            }

            deviceDiscovery();

            sock = new Socket();
            // Six-second connect timeout; the 30-second read timeout means an idle stream makes
            // loop's readLine throw, after which loop calls sleep(1000), returns false and reads
            // again from the same socket.
            sock.connect(address, 6000);
            sock.setSoTimeout(30000);

            in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));

            // persistent request: the device streams state updates on this connection
            out.write("GET /io.cgi?check HTTP/1.1\r\n");
            out.write("Host: ");
            out.write(address.getHostName());
            out.write(':');
            out.write(Integer.toString(address.getPort()));
            out.write("\r\n");
            out.write("Connection: keep-alive\r\n");
            // The Basic credential is user:password encoded in Base64, with getBytes using the
            // platform default charset.
            out.write("Authorization: Basic " + Base64.encodeBase64String((user + ":" + password).getBytes()));
            // The blank line ends the request headers; the response is read later by loop, not
            // here.
            out.write("\r\n\r\n");
            out.flush();

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public boolean loop() {

        try {
            // One line per call; at end of stream readLine returns null, startsWith then throws,
            // and the catch turns that into sleep(1000) and a false result.
            String line = in.readLine();
            if (header) {
                // state lines have the form O<n>H, O<n>L, I<n>H or I<n>L
                if (line.startsWith("O")) {
                    // The index is the text between the leading letter and the last character:
                    // "O3H" gives 3 and the point o3.
                    int i = Integer.parseInt(line.substring(1, line.length() - 1));
                    String fullname = "o" + i;
                    if (line.endsWith("H")) {
                        // Only a change, or the first report, is applied, so repeated lines for
                        // the same state raise nothing.
                        if (outputState[i] == null || !outputState[i]) {
                            outputState[i] = true;
                            if (outputdiscovery) {
                                // Keeps the discovery entry's value in step with the point when
                                // output discovery is on.
                                deviceSet(100, fullname, "1", null);
                            }
                            // Before initialization the state is stored without events, unless
                            // startupevents asks for them.
                            if (initialized || startupevents) {
                                ioWrite(fullname, "1");
                            } else {
                                ioWriteNoEvents(fullname, "1");
                            }
                        }
                    } else if (line.endsWith("L")) {
                        if (outputState[i] == null || outputState[i]) {
                            outputState[i] = false;
                            if (outputdiscovery) {
                                deviceSet(100, fullname, "0", null);
                            }
                            if (initialized || startupevents) {
                                ioWrite(fullname, "0");
                            } else {
                                ioWriteNoEvents(fullname, "0");
                            }
                        }
                    }
                } else if (line.startsWith("I")) {
                    int i = Integer.parseInt(line.substring(1, line.length() - 1));
                    String fullname = "i" + i;
                    if (line.endsWith("H")) {
                        if (inputState[i] == null || !inputState[i]) {
                            inputState[i] = true;
                            if (inputdiscovery) {
                                deviceSet(100, fullname, "1", null);
                            }
                            if (initialized || startupevents) {
                                ioWrite(fullname, "1");
                            } else {
                                ioWriteNoEvents(fullname, "1");
                            }
                        }
                    } else if (line.endsWith("L")) {
                        if (inputState[i] == null || inputState[i]) {
                            inputState[i] = false;
                            if (inputdiscovery) {
                                deviceSet(100, fullname, "0", null);
                            }
                            if (initialized || startupevents) {
                                ioWrite(fullname, "0");
                            } else {
                                ioWriteNoEvents(fullname, "0");
                            }
                        }
                    }
                } else if (line.startsWith("--Arteco")) {
                    // initialized once every configured input and output has a known state
                    if (!initialized) {
                        // Assume complete, then clear the flag at the first configured point still
                        // null; with inputs 2 and outputs 0, lines I0H and I1L before a boundary
                        // are enough.
                        initialized = true;
                        for (int i = 0; i < inputs; i++) {
                            if (inputState[i] == null) {
                                initialized = false;
                                break;
                            }
                        }

                        for (int i = 0; i < outputs; i++) {
                            if (outputState[i] == null) {
                                initialized = false;
                                break;
                            }
                        }
                        if (initialized) {
                            // Sent once, on the boundary that completes initialization.
                            ioWrite("connection", "online");
                        }
                    }
                    // Boundary lines after the first return the initialized flag, so after startup
                    // each one yields true; every other line returns false.
                    return initialized;
                }
            } else if (line.startsWith("--Arteco")) {
                // Before the first boundary nothing is parsed.
                header = true;
            }

        } catch (Exception e) {
            sleep(1000);
        }

        return false;
    }

    public boolean end() {
        // Offline is reported only if online could have been reported before.
        if (initialized) {
            ioWrite("connection", "offline");
        }
        // Each resource is closed in its own try, so a failure, or a null left by a failed init,
        // does not skip the rest; end always returns true.
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            sock.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Switches one output for names like o2 or O2; does nothing before initialization, for
     * non-output names or for indexes outside the configured count, and any exception is
     * swallowed.
     */
    public void command(String name, String value) {

        try {
            if (initialized) {
                // Only the prefix test uses the uppercased name; the index is parsed from the
                // original, and a non-numeric one throws into the outer catch.
                String NAME = name.toUpperCase();
                if (NAME.startsWith("O")) {
                    int c = Integer.parseInt(name.substring(1));
                    if (c >= 0 && c < outputs) {
                        String command;
                        if (value.equals("0") || value.equalsIgnoreCase("off")) {
                            command = "reset";
                        } else if (value.equals("1") || value.equalsIgnoreCase("on")) {
                            command = "set";
                        } else if (value.equalsIgnoreCase("flip")) {
                            command = "toggle";
                        } else {
                            // Any other value is sent lowercased and URL-encoded as the parameter
                            // name, so "Pulse" on o2 becomes monitor.cgi?pulse=2.
                            command = URLEncoder.encode(value.toLowerCase(), "UTF-8");
                        }
                        boolean done = false;
                        // up to 4 attempts, until a complete response is received
                        for (int r = 0; r < 4 && !done; r++) {

                            // Each attempt uses a fresh connection with six-second connect and
                            // read timeouts, closed in the finally block.
                            Socket sockc = new Socket();
                            BufferedReader inc = null;
                            BufferedWriter outc = null;

                            try {
                                sockc.connect(address, 6000);
                                sockc.setSoTimeout(6000);

                                inc = new BufferedReader(new InputStreamReader(sockc.getInputStream()));
                                outc = new BufferedWriter(new OutputStreamWriter(sockc.getOutputStream()));

                                outc.write("GET /monitor.cgi?" + command + '=' + c + " HTTP/1.1\r\n");
                                outc.write("Host: ");
                                outc.write(address.getHostName());
                                outc.write(':');
                                outc.write(Integer.toString(address.getPort()));
                                outc.write("\r\n");
                                outc.write("Connection: keep-alive\r\n");
                                outc.write("Authorization: Basic " + Base64.encodeBase64String((user + ":" + password).getBytes()));
                                outc.write("\r\n\r\n");
                                outc.flush();

                                String line;

                                // Read until the unit closes the connection; a read timeout ends
                                // the attempt, but if the boundary was already seen, done stays
                                // true and no retry follows.
                                while ((line = inc.readLine()) != null) {
                                    // Same parsing as loop, but events are always raised because
                                    // command only gets here once initialized.
                                    if (line.startsWith("O")) {
                                        int i = Integer.parseInt(line.substring(1, line.length() - 1));
                                        String fullname = "o" + i;
                                        if (line.endsWith("H")) {
                                            if (outputState[i] == null || !outputState[i]) {
                                                outputState[i] = true;
                                                if (outputdiscovery) {
                                                    deviceSet(100, fullname, "1", null);
                                                }
                                                ioWrite(fullname, "1");
                                            }
                                        } else if (line.endsWith("L")) {
                                            if (outputState[i] == null || outputState[i]) {
                                                outputState[i] = false;
                                                if (outputdiscovery) {
                                                    deviceSet(100, fullname, "0", null);
                                                }
                                                ioWrite(fullname, "0");
                                            }
                                        }
                                    } else if (line.startsWith("I")) {
                                        int i = Integer.parseInt(line.substring(1, line.length() - 1));
                                        String fullname = "i" + i;
                                        if (line.endsWith("H")) {
                                            if (inputState[i] == null || !inputState[i]) {
                                                inputState[i] = true;
                                                if (inputdiscovery) {
                                                    deviceSet(100, fullname, "1", null);
                                                }
                                                ioWrite(fullname, "1");
                                            }
                                        } else if (line.endsWith("L")) {
                                            if (inputState[i] == null || inputState[i]) {
                                                inputState[i] = false;
                                                if (inputdiscovery) {
                                                    deviceSet(100, fullname, "0", null);
                                                }
                                                ioWrite(fullname, "0");
                                            }
                                        }
                                    } else if (line.startsWith("--Arteco")) {
                                        done = true;
                                    }
                                }

                            } catch (Exception e) {
                            } finally {
                                // inc and outc are still null if connect failed; the resulting
                                // exceptions are swallowed so the socket is still closed.
                                try {
                                    inc.close();
                                } catch (Exception e) {
                                }
                                try {
                                    outc.close();
                                } catch (Exception e) {
                                }
                                try {
                                    sockc.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends one monitor.cgi check on its own connection and returns true only if the response,
     * read until the unit closes it, contains a boundary line; any error, including a six-second
     * read timeout after the marker was seen, returns false.
     */
    private boolean deviceCheck() {

        // Local flag that hides the field, so the probe leaves the persistent stream's header
        // state untouched.
        boolean header = false;

        Socket sockd = new Socket();
        BufferedReader ind = null;
        BufferedWriter outd = null;

        try {
            sockd.connect(address, 6000);
            sockd.setSoTimeout(6000);

            ind = new BufferedReader(new InputStreamReader(sockd.getInputStream()));
            outd = new BufferedWriter(new OutputStreamWriter(sockd.getOutputStream()));

            outd.write("GET /monitor.cgi?check HTTP/1.1\r\n");
            outd.write("Host: ");
            outd.write(address.getHostName());
            outd.write(':');
            outd.write(Integer.toString(address.getPort()));
            outd.write("\r\n");
            outd.write("Connection: keep-alive\r\n");
            outd.write("Authorization: Basic " + Base64.encodeBase64String((user + ":" + password).getBytes()));
            outd.write("\r\n\r\n");
            outd.flush();

            String line;

            // the device is valid if its response contains the boundary marker
            while ((line = ind.readLine()) != null) {
                if (line.startsWith("--Arteco")) {
                    header = true;
                }
            }

            return header;

        } catch (Exception e) {
            return false;
        } finally {
            try {
                ind.close();
            } catch (Exception e) {
            }
            try {
                outd.close();
            } catch (Exception e) {
            }
            try {
                sockd.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates a discovery entry with no value and a label like INPUT 3 for each configured point
     * of every enabled kind; inputs set to 4 registers i0 to i3.
     */
    private void deviceDiscovery() {
        if (inputdiscovery) {
            enableSystemtopoDiscovery();
            for (int i = 0; i < inputs; i++) {
                String fullname = "i" + i;
                deviceSet(100, fullname, null, "INPUT " + i);
            }
        }
        if (outputdiscovery) {
            enableSystemtopoDiscovery();
            for (int i = 0; i < outputs; i++) {
                String fullname = "o" + i;
                deviceSet(100, fullname, null, "OUTPUT " + i);
            }
        }
    }
}
