/*
 * Runs one dispatcher thread per configured I/O server and picks a protocol loop from the server's
 * type code in Configuration. Type 1 writes fixed byte frames to a socket shared through
 * SystemState. Types 2, 4 and 7 take text items from a per-server transmit queue and send them
 * over HTTP or raw sockets. Types 5001–5999 compare requested and current output states and issue
 * HTTP GETs for each difference, and several other codes hand the loop to a driver object. Each
 * loop runs until quit is set, which every outer exception handler does, and most loops refresh
 * heartbeat after each finished pass.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

// !!! Class is strictly coupled to the Configuration class
class ioCommandDispatcher extends Thread {

    /**
     * Wall-clock milliseconds of the last finished loop pass; stays 0 until the first pass
     * completes and stops advancing once the loop ends.
     */
    public long heartbeat = 0;
    /**
     * Loop exit flag; public so it can be set from outside the thread, and the loops set it
     * themselves when an exception reaches their outer handler.
     */
    public boolean quit;

    /**
     * Snapshot of SystemState's initialized flag for this server; only the type-1 loop reads it,
     * re-polling SystemState after each read-out frame until it turns true.
     */
    private boolean initialized;
    private int ioIndex;
    /**
     * Socket taken from SystemState.ioServersSocket; the type-1 loop writes to it only while
     * synchronized on it, so its frames do not interleave with other writers holding the same
     * lock.
     */
    private java.net.Socket sock;
    private java.io.OutputStream out;

    /**
     * Fixed type-1 frames; all three have the same length and layout and differ only at indices 3
     * and 4.
     */
    private final byte[] readInCommand = new byte[] {-1, -6, 44, 50, 0, -1, -16};
    private final byte[] readOutCommand = new byte[] {-1, -6, 44, 50, 0x30, -1, -16};
    /**
     * Not final because index 4 is overwritten with the freshly packed output byte before every
     * write.
     */
    private byte[] writeOutCommand = new byte[] {-1, -6, 44, 51, 0, -1, -16};
    
    /**
     * Request paths for the type-7 controller commands, each with its message already URL-encoded
     * in the query; the loop picks one by item name and value.
     */
    private final String HIDEDGE_XML_COMMANDGRANTACCESS = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22CM%22%20command%3D%22grantAccess%22%2F%3E%0A%3C%2FVertXMessage%3E";
    private final String HIDEDGE_XML_COMMANDUNLOCKDOOR = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22CM%22%20command%3D%22unlockDoor%22%2F%3E%0A%3C%2FVertXMessage%3E";
    private final String HIDEDGE_XML_COMMANDLOCKDOOR = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3ADoors%20action%3D%22CM%22%20command%3D%22lockDoor%22%2F%3E%0A%3C%2FVertXMessage%3E";
    private final String HIDEDGE_XML_COMMANDSTOPALARM = "/cgi-bin/vertx_xml.cgi?XML=%3C%3Fxml%20version%3D%221.0%22%20encoding%3D%22UTF-8%22%3F%3E%0A%3CVertXMessage%3E%0A%3Chid%3AControlVariables%20action%3D%22CM%22%20index%3D%22101%22%20value%3D%22false%22%2F%3E%0A%3C%2FVertXMessage%3E";

    public ioCommandDispatcher(int ioIndex) {
        this.ioIndex = ioIndex;
        this.initialized = SystemState.ioServersInitializedGet(ioIndex);
    }

    public void run() {
        // The type code selects the loop; a code that matches no branch makes run return at once
        // without logging anything.
        int type = Configuration.ioServersType.elementAt(ioIndex);

        // relay board driven through the shared socket
        if (type == 1) {
            // Output items are named server.o1 to server.o8; item .oN supplies bit N−1 of the
            // packed output byte.
            String itemnameprefix = Configuration.ioServersName.elementAt(ioIndex) + ".o";
            
            try {
                // If the shared socket or its stream cannot be obtained, quit is set, so the loop
                // never runs, though the started message below is still logged.
                this.sock = SystemState.ioServersSocket[ioIndex];
                this.out = this.sock.getOutputStream();
                this.quit = false;
            } catch (Exception ex) { // general exception
                raldabex.errorLog("ioCommandDispatcher - Generic exception [" + ioIndex + "] - " + ex.getLocalizedMessage());
                this.quit = true; // quit
            }

            raldabex.messageLog("ioCommandDispatcher [" + ioIndex + "] started");
            
            // start processing messages
            while (!this.quit) {
                try {
                    // wait for a message to dispatch or timeout
                    if (SystemState.ioDispatchWait(ioIndex, (initialized ? 10000 : 100))) {
                        synchronized (this.sock) {
                            this.out.write(readInCommand);    // read command
                            this.out.flush();
                        }
                    
                    } else if (initialized) {
                        // timeout. Write requested output state
                        // create command
                        byte outByte = 0;
                        
                        try {
                            // Packs the outputs from highest to lowest: each pass shifts left and
                            // then ORs in one bit, so .o8 ends in bit 7 and .o1 in bit 0, and any
                            // non-zero value counts as 1. Example: .o1 = 1, .o3 = 5, the rest 0
                            // gives binary 00000101, i.e. 0x05.
                            for (int iii = 7; iii >= 0; iii--) {
                                outByte = (byte) (outByte << 1);
                                // Integer.parseInt throws on a null or non-numeric item; the empty
                                // catch below then skips the write, so no write frame is sent on
                                // this pass.
                                int outValue = Integer.parseInt(SystemState.ioDispatchGet(itemnameprefix + (iii + 1)));
                                outByte = (byte) (outByte | (byte)(outValue == 0 ? 0 : 1));
                            }

                            // Index 4 carries the packed byte.
                            writeOutCommand[4] = outByte;
                            synchronized (this.sock) {
                                this.out.write(writeOutCommand);    // write command
                                this.out.flush();
                            }
                        } catch (Exception ex) {} // intercept data exception (number parsing)
                        
                    } else { // it is not initialized yet
                        synchronized (this.sock) {
                            this.out.write(readOutCommand);    // read command
                            this.out.flush();
                        }
                        // Re-reads the flag after each read-out frame; once it is true, later
                        // passes use 10 s waits and send write frames instead.
                        initialized = SystemState.ioServersInitializedGet(ioIndex);
                    }

                    this.heartbeat = System.currentTimeMillis();
                } catch (Exception ex) { // intercept system exception
                    // A write failure on the shared socket ends this dispatcher; this loop does
                    // not reconnect.
                    raldabex.errorLog("ioCommandDispatcher - Generic exception [" + ioIndex + "] - " + ex.getLocalizedMessage());
                    this.quit = true; // issue exit
                }
            }
             
        // hwg relay
        } else if (type == 2) {
            String servername = Configuration.ioServersName.elementAt(ioIndex);
            // Per-server transmit queue; each item is split into name and value at its first '='.
            java.util.concurrent.ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
            java.net.InetSocketAddress ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
            java.net.URL commandUrl = null;

            try {
                // Every write item is POSTed to /setup.xml on the configured host and port; a
                // failure building the URL sets quit before the loop starts.
                commandUrl = new java.net.URL("HTTP", ioInetAddress.getHostName(), 
                        ioInetAddress.getPort(), "/setup.xml");
            } catch (Exception ex) { // general exception
                this.quit = true; // quit
            }

            raldabex.messageLog("ioCommandDispatcher [" + ioIndex + "] started");
            // start processing messages
            while (!this.quit) {
                try {
                    // Waits at most 10 s for an item; on timeout item is null and the pass only
                    // refreshes heartbeat, so heartbeat advances even when idle.
                    String item = ioqtx.poll(10, TimeUnit.SECONDS);
                    if (item != null) {
                        // An item with no '=' makes substring throw, which the outer catch turns
                        // into quit. Example: "relay1=1" gives name relay1 and value 1.
                        int equalidx = item.indexOf('=');
                        String name = item.substring(0, equalidx);
                        String value = item.substring(equalidx + 1);
                        // read=all, in any case, triggers a full read through ioMonitor on a fresh
                        // socket connected with a 6 s timeout, instead of a write.
                        if ("read".equalsIgnoreCase(name) && "all".equalsIgnoreCase(value)) {
                            // read all device registers
                            Socket sock = new java.net.Socket();
                            sock.connect(ioInetAddress, 6000);
                            ioMonitor.hwgGetValuesXml(sock, servername);
                        } else {
                            // write items given by name and value
                            String id = SystemState.HwgMonitorNameIdMap.get((servername + "." + name).toLowerCase());
                            if (id != null) {
                                name = id;
                            }
                            // setDoOutput(true) makes the HTTP request a POST; with 6 s connect
                            // and read timeouts, a silent device throws, which ends the loop.
                            URLConnection uc = commandUrl.openConnection();
                            uc.setDoOutput(true);
                            uc.setConnectTimeout(6000);
                            uc.setReadTimeout(6000);
                            OutputStreamWriter w = new OutputStreamWriter(uc.getOutputStream());
                            // The body is a one-entry XML document with the ID and value inserted
                            // as given. Example: name 5, value 1 gives
                            // <Entry><ID>5</ID><Value>1</Value></Entry>.
                            StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                            sb.append('\n');
                            sb.append("<Root><BinaryOutSet><Entry><ID>");
                            sb.append(name);
                            sb.append("</ID><Value>");
                            sb.append(value);
                            sb.append("</Value></Entry></BinaryOutSet></Root>");
                            w.write(sb.toString());
                            w.flush();
                            // The response is read to its end to complete the exchange, and its
                            // content is discarded.
                            BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                            while (in.readLine() != null) {
                            }
                            w.close();
                            in.close();
                        }
                    }
                    this.heartbeat = System.currentTimeMillis();
                } catch (Exception ex) { // intercept system exception
                    raldabex.errorLog("ioCommandDispatcher - Generic exception [" + ioIndex + "] - " + ex.getLocalizedMessage());
                    this.quit = true; // issue exit
                }
            }

        // tag commands and messages over http
        } else if (type == 4) {
            java.util.concurrent.ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
            java.net.InetSocketAddress ioInetAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
            String user = null, password = null;
            String tagid;
            String command, param;
            // authparams and uri live outside the loop. Digest state learned from a challenge is
            // reused for later items, and uri is null at the start of every pass because the send
            // loop only ends once it is null.
            DigestParams authparams = null;
            String uri = null;

            try {
                user = Configuration.ioServersUser.elementAt(ioIndex);
                password = Configuration.ioServersPassword.elementAt(ioIndex);
            } catch (Exception ex) { // general exception
                this.quit = true; // issue exit
            }

            raldabex.messageLog("ioCommandDispatcher [" + ioIndex + "] started");
            // start processing messages
            while (!this.quit) {
                try {
                    String item = ioqtx.poll(10, TimeUnit.SECONDS);
                    // A malformed item, one missing the '.' or the '=' after it, throws inside
                    // this block and is dropped silently; uri stays null, so nothing is sent and
                    // the loop goes on.
                    try {
                        if (item != null) {
                            // Items have the form tagid.command=param. The tag ID ends at the
                            // first '.', and '=' is searched only after that dot, so param may
                            // contain '=' and dots. Example: "A17.message=Hi=1" gives tagid A17,
                            // command message and param Hi=1.
                            int pointidx = item.indexOf('.');

                            int equalidx = item.indexOf('=', pointidx);

                            tagid = item.substring(0, pointidx);
                            command = item.substring(pointidx+1, equalidx);
                            param = item.substring(equalidx+1);

                            // buzzer
                            if (command.equalsIgnoreCase("buzzer")) {
                                // The buzzer command ignores param; only the tag ID is URL-encoded
                                // into the request.
                                uri = "/epe/cfg/tagcommandadd?tagid=" + java.net.URLEncoder.encode(tagid, "UTF-8") + 
                                    "&cmd=mmt%201";
                            // text message
                            } else if (command.equalsIgnoreCase("message")) {
                                uri = "/epe/msg/tagsendmsg?tagid=" + java.net.URLEncoder.encode(tagid, "UTF-8") + 
                                    "&message=" + java.net.URLEncoder.encode(param, "UTF-8");
                            // instant text message
                            } else if (command.equalsIgnoreCase("instantmessage")) {
                                // Identical to message except for the extra messagetype=instant
                                // parameter.
                                uri = "/epe/msg/tagsendmsg?tagid=" + java.net.URLEncoder.encode(tagid, "UTF-8") + 
                                    "&messagetype=instant&message=" + java.net.URLEncoder.encode(param, "UTF-8");
                            } else {
                                // Unknown commands leave uri null, so nothing is sent for them.
                                uri = null;
                            }
                        }
                    } catch (Exception ex) { }

                    // Counts digest challenges for this item; a second challenge gives up, so each
                    // item costs at most two requests.
                    int authretries = 0;
                    while (uri != null) {
                        // Each attempt uses a new connection with 6 s connect and read timeouts,
                        // closed by the server per the Connection: close header, and the socket is
                        // published in SystemState.ioServersSocket for this server.
                        Socket ioSocket = new java.net.Socket();
                        ioSocket.connect(ioInetAddress, 6000);
                        ioSocket.setSoTimeout(6000);
                        SystemState.ioServersSocket[ioIndex] = ioSocket;
                        
                        // try authenticated get
                        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(ioSocket.getInputStream()));
                        java.io.BufferedWriter out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(ioSocket.getOutputStream()));
                        out.write("GET " + uri + " HTTP/1.1\r\n");
                        out.write("Host: ");
                        out.write(ioInetAddress.getHostName());
                        out.write(':');
                        out.write(Integer.toString(ioInetAddress.getPort()));
                        out.write("\r\n");
                        
                        // No Authorization header is sent until a challenge has been seen. After
                        // that every request, including those for later items, recomputes the
                        // header from the stored digest state; if that returns null, the request
                        // goes without it and the stored state is cleared.
                        if (authparams != null) {
                            // authparams exist - try to create authorization string
                            authparams = util.httpDigestAuth(authparams);
                            if (authparams != null) {
                                out.write("Authorization: ");
                                out.write(authparams.authorization);
                                out.write("\r\n");
                            }
                        }
                        
                        out.write("Connection: close\r\n\r\n");
                        out.flush();

                        // read response
                        String line;
                        // Every response line is scanned for a digest challenge and the status
                        // line is not checked, so any response without a challenge counts as done.
                        while ((line = in.readLine()) != null) {
                            // authenticate
                            if (line.toLowerCase().startsWith("www-authenticate: digest")) {
                                // substring(18) drops the 18-character "WWW-Authenticate: "
                                // prefix, leaving only the challenge parameters.
                                authparams = util.httpDigestAuth(java.util.Arrays.asList(new String[]{line.substring(18)}), "GET", uri, user, password);
                                // On the first challenge, break leaves line non-null, so the outer
                                // loop resends with credentials. On the second, uri is cleared and
                                // the item is dropped after logging.
                                if (++authretries > 1) {
                                    raldabex.errorLog("ioCommandDispatcher - Authentication rejected [" + ioIndex + "]");
                                    uri = null; // give up
                                }
                                break; // retry
                            }
                        }
                        // Reaching end of stream without a challenge marks the item as sent.
                        if (line == null) {
                            uri = null; // done
                        }

                        ioSocket.close();
                    } // (uri != null)

                    this.heartbeat = System.currentTimeMillis();
                } catch (Exception ex) { // intercept system exception
                    raldabex.errorLog("ioCommandDispatcher - Generic exception [" + ioIndex + "] - " + ex.getLocalizedMessage());
                    this.quit = true; // issue exit
                }
            }

        // web relay board
        } else if (type > 5000 && type < 6000) {
            // The type encodes the board: the last digit is the output count and the tens digit
            // selects the URL prefix. Example: 5124 gives 4 outputs, and 5124 % 100 / 10 = 2
            // selects the control.cgi prefix.
            int outqty = type % 10;
            String servername = Configuration.ioServersName.elementAt(ioIndex);
            String itemnameprefix = servername + ".o";
            String urlfileprefix = null;
            java.net.URL commandUrl = null;
            String host, user, password;
            int port;

            user = Configuration.ioServersUser.elementAt(ioIndex);
            password = Configuration.ioServersPassword.elementAt(ioIndex);
            host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
            port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();

            switch (type % 100 / 10) {
                case 1:
                    urlfileprefix = "/cgi-bin/io?submenu=output&action="; // page
                    break;
                case 2:
                    urlfileprefix = "/cgi-bin/control.cgi?msubmenu=output&action="; // page
                    break;
                default:
            }
            
            raldabex.messageLog("ioCommandDispatcher [" + ioIndex + "] started");
            
            while (!this.quit) {
                try {
                    // The return value is ignored, so every pass, whether woken or timed out after
                    // 10 s, compares all outputs.
                    SystemState.ioDispatchWait(ioIndex, 10000);
                    
                    for (int iii = 1; iii <= outqty; iii++) {
                        String itemname = itemnameprefix + iii;
                        String curstate = SystemState.ioGet(itemname);
                        String newstate = SystemState.ioDispatchGet(itemname);

                        // Only a requested state that differs from the current one is sent, and
                        // null means nothing is requested. "0" maps to suffix :L, and any other
                        // value maps to :H and is stored as "1". Example: output 3 requested "0"
                        // with current "1" sends prefix + "3:L".
                        if (newstate != null && !newstate.equals(curstate)) {
                            if (newstate.equals("0")) {
                                commandUrl = new java.net.URL("http", host, port, urlfileprefix + iii + ":L");
                            } else {
                                commandUrl = new java.net.URL("http", host, port, urlfileprefix + iii + ":H");
                                newstate = "1";
                            }

                            // SystemState is updated only on HTTP 200; any other status leaves the
                            // current state unchanged, so the next pass compares the output again.
                            if (util.httpGet(commandUrl, user, password).code == HttpURLConnection.HTTP_OK) {
                                SystemState.ioWrite(itemname, newstate);
                            }
                        }
                    }
                    this.heartbeat = System.currentTimeMillis();
                } catch (Exception ex) { // intercept system exception
                    raldabex.errorLog("ioCommandDispatcher - Generic exception [" + ioIndex + "] - " + ex.getLocalizedMessage());
                    this.quit = true; // issue exit
                }
            }
        } // web relay board

        // Hidedge access controller
        else if (type == 7) {
            String host, user, password;
            String protocol;
            java.net.URL commandUrl;
            java.util.concurrent.ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
            int port;

            try {
                user = Configuration.ioServersUser.elementAt(ioIndex);
                password = Configuration.ioServersPassword.elementAt(ioIndex);
                host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
                port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();

                // Port 443 selects https; any other port uses plain http.
                protocol = (port == 443) ? "https" : "http";
            } catch (Exception ex) { // general exception
                raldabex.errorLog("ioMonitor - Initialization exception [" + ioIndex + "] - " + ex.getLocalizedMessage());
                // Missing configuration returns before the loop, without logging the started
                // message.
                return;
            }

            raldabex.messageLog("ioCommandDispatcher [" + ioIndex + "] started");
            // start processing messages
            while (!this.quit) {
                try {
                    String item = ioqtx.poll(10, TimeUnit.SECONDS);
                    if (item != null) {
                        int equalidx = item.indexOf('=');
                        String name = item.substring(0, equalidx);
                        String value = item.substring(equalidx + 1);
                        commandUrl = null;

                        // Recognized pairs are command.access=grant, command.door=lock or unlock,
                        // and command.alarm=stop, with names and values in any case; everything
                        // else leaves commandUrl null.
                        if ("command.access".equalsIgnoreCase(name)) {
                            if ("grant".equalsIgnoreCase(value)) {
                                commandUrl = new java.net.URL(protocol, host, port, HIDEDGE_XML_COMMANDGRANTACCESS);
                            }
                        } else if ("command.door".equalsIgnoreCase(name)) {
                            if ("lock".equalsIgnoreCase(value)) {
                                commandUrl = new java.net.URL(protocol, host, port, HIDEDGE_XML_COMMANDLOCKDOOR);
                            } else if ("unlock".equalsIgnoreCase(value)) {
                                commandUrl = new java.net.URL(protocol, host, port, HIDEDGE_XML_COMMANDUNLOCKDOOR);
                            }
                        } else if ("command.alarm".equalsIgnoreCase(name)) {
                            if ("stop".equalsIgnoreCase(value)) {
                                commandUrl = new java.net.URL(protocol, host, port, HIDEDGE_XML_COMMANDSTOPALARM);
                            }
                        }
                        
                        // http get command
                        if (util.httpGet(commandUrl, user, password).code == HttpURLConnection.HTTP_OK) {
                            // On HTTP 200 the item is mirrored into SystemState as server.name =
                            // value, with name and value kept as received.
                            SystemState.ioWrite(Configuration.ioServersName.elementAt(ioIndex) + "." + name, value);
                        }
                    }
                } catch (Exception ex) { // intercept system exception
                    raldabex.errorLog("ioCommandDispatcher - Generic exception [" + ioIndex + "] - " + ex.getLocalizedMessage());
                    this.quit = true; // issue exit
                }
            }
        // Nuvo
        } else if (type == 10) {
            Nuvo driver = new Nuvo();
            // The remaining codes hand the whole dispatch loop to a driver object, passing this
            // thread; run returns when the driver's commandDispatcher returns.
            driver.commandDispatcher(ioIndex, this);   
        } else if (type == 18) {
            // KNX controller
            KnxBaos driver = new KnxBaos();
            driver.commandDispatcher(ioIndex, this);   
        } else if (type == 9) {
            // myHome
            MyHome driver = new MyHome();
            driver.commandDispatcher(ioIndex, this);  
        } else if (type == 32) {
            // FP2000 
            FP2000 driver = new FP2000();
            // The driver is registered in SystemState only while its dispatcher runs, and the
            // entry is cleared once that call returns normally.
            SystemState.ioServersCommandDispatcherThreadSet(ioIndex, driver);
            driver.commandDispatcher(ioIndex, this);
            SystemState.ioServersCommandDispatcherThreadSet(ioIndex, null);
        } else if (type == 31) {
            // RIO
            RIO driver = new RIO();
            driver.commandDispatcher(ioIndex, this); 
        } else if (type == 38) {
            // System Status
            SystemStatus driver = new SystemStatus();
            driver.commandDispatcher(ioIndex, this);  
        }     
    }
}
