/*
 * Runs the monitoring loop for one I/O server over SSH. monitor reads that server's settings from
 * Configuration by index, optionally connects, fires startup events, then takes command strings
 * from its transmit queue and hands them to commandExecutor for remote exec, SCP get/put,
 * connection close or credential changes. Results go to SystemState under the server name plus a
 * suffix such as .out, .err, .exec, .get, .put or .connection. Long steps call heartbeat to stamp
 * the shared ioMonitor, and the loop runs until that monitor's quit flag is set. Credentials sit
 * in static tables keyed by server name and are shared by all instances.
 */
package com.raldabex;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SSH {
  /**
   * Thirty seconds; it is the default exec timeout after conversion to seconds, and the echo wait
   * in milliseconds.
   */
  private final static int COMMAND_POLL_INTERVAL = 30000;

  /**
   * Passed to Connection.connect as both the connect and key-exchange timeouts, in milliseconds.
   */
  private final static int CONNECTION_TIMEOUT = 30000;

  /**
   * Static, so every instance shares them; entries are keyed by server name and can be changed at
   * run time by user= and password= commands.
   */
  private static Hashtable<String, String> serverUser = new Hashtable<String, String>();
  private static Hashtable<String, String> serverPassword = new Hashtable<String, String>();

  ioMonitor me;
  private int ioIndex;
  private String serverName;
  private String serverHost;
  private int serverPort = 22;
  /**
   * 0 discards command output, 1 joins all lines into one value per stream, 2 writes each line
   * separately; set from the stdout option.
   */
  private int stdoutMode = 1;
  /**
   * When true the connection stays open and is probed with echo on each idle poll; when false it
   * is opened on demand and closed on each idle poll.
   */
  private boolean persistentconnection = true;

  private ArrayBlockingQueue<String> ioqtx;

  private Connection connection = null;
  private Session session = null;

  private InputStreamReader stdout = null;
  private InputStreamReader stderr = null;

  /**
   * Fills only a single-prompt challenge with the server's password; with several prompts every
   * answer is left null.
   */
  private class authenticationCallback implements InteractiveCallback {
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
      String[] ret = new String[numPrompts];

      if (numPrompts == 1) ret[0] = serverPassword.get(serverName);
      return ret;
    }
  }

  /**
   * Blocks for the monitor's whole lifetime; the initialized flag is cleared at start and again on
   * exit, and only initialize sets it.
   */
  void monitor(int ioIndex, ioMonitor me) {

    SystemState.ioServersInitializedSet(ioIndex, false);

    this.me = me;
    this.ioIndex = ioIndex;

    serverName = Configuration.ioServersName.elementAt(ioIndex);
    ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
    raldabex.messageLog("ioMonitor - started [" + serverName + "]");

    // Options are comma-separated name=value pairs, and a bare name means true:
    // "stdout=line,persistentconnection" gives stdoutMode 2 and a persistent connection. Unknown
    // names and unknown stdout values are ignored.
    String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
    for (int i = 0; i < sa.length; i++) {
      String[] sb = sa[i].split("=");
      if (sb.length < 1) continue;
      String param = sb[0].trim().toLowerCase();
      String value = sb.length == 1 ? "true" : sb[1].trim();
      if (param.equalsIgnoreCase("stdout")) {
        if ("true".equalsIgnoreCase(value)) stdoutMode = 1;
        else if ("false".equalsIgnoreCase(value)) stdoutMode = 0;
        else if ("line".equalsIgnoreCase(value)) stdoutMode = 2;
      }
      else if (param.equalsIgnoreCase("persistentconnection")) {
        persistentconnection = Boolean.parseBoolean(value);
      }
    }

    try {
      InetSocketAddress address = Configuration.ioServersTCPAddress.elementAt(ioIndex);
      serverHost = address.getAddress().getHostAddress();
      serverPort = address.getPort();
      // Seeds the shared credential tables from configuration, overwriting values set by earlier
      // user or password commands.
      serverUser.put(serverName, Configuration.ioServersUser.elementAt(ioIndex));
      serverPassword.put(serverName, Configuration.ioServersPassword.elementAt(ioIndex));

      if (persistentconnection) {
        // In persistent mode a failed first connect ends the monitor without firing any startup
        // event.
        if (!connect()) {
          raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
          return;
        }
      }

      initialize();
    }
    catch (Exception e) {
      raldabex.errorLog("ioMonitor - initialization error [" + serverName + "] : " + e.getLocalizedMessage());
      raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
      return;
    }

    heartbeat();

    try {
      String cmd;

      while (!me.quit) {
        // A null result after 30 s with no command is treated as an idle tick.
        cmd = ioqtx.poll(30000, TimeUnit.MILLISECONDS);
        if (cmd == null) {
          // Persistent mode reconnects if needed and probes with echo, stamping the heartbeat only
          // on success and disconnecting on failure so the next tick reconnects; non-persistent
          // mode drops the connection and always stamps.
          if (persistentconnection) {
            if (connect() && echo()) heartbeat();
            else disconnect();
          }
          else {
            disconnect();
            heartbeat();
          }
        }
        else {
          // The heartbeat advances here only when the command reports success.
          if (commandExecutor(cmd)) heartbeat();
        }
      }
    }
    catch (Exception e) {
      raldabex.errorLog("ioMonitor - main loop exception [" + serverName + "] : " + e.getLocalizedMessage());
    }

    // Reached on quit or on an exception in the loop; either way the connection is closed and the
    // server marked uninitialized.
    disconnect();
    SystemState.ioServersInitializedSet(ioIndex, false);
    raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
  }

  /**
   * Commands have the form name=value with the name matched case-insensitively; "exec.5=uptime"
   * runs uptime with a 5-second line timeout, "exec=uptime" with 30 seconds. Any exception, such
   * as a non-numeric timeout, returns false, as do unknown names.
   */
  private boolean commandExecutor(String cmd) throws Exception {
    try {
      int equalidx = cmd.indexOf('=');
      // Rejects strings with no '=' (index -1) and those starting with '=' (index 0).
      if (equalidx <= 0) return false;

      String command = cmd.substring(0, equalidx).toLowerCase();
      String value = cmd.substring(equalidx + 1).trim();

      if (command.equals("exec")) {
        connect();
        return exec(value, COMMAND_POLL_INTERVAL / 1000);
      }
      else if (command.startsWith("exec.")) {
        connect();
        return exec(value, Integer.parseInt(command.substring(5)));
      }
      else if (command.equals("get")) {
        String[] files = splitFileNames(value);
        connect();
        return get(files[0], files[1]);
      }
      else if (command.equals("put")) {
        String[] files = splitFileNames(value);
        connect();
        return put(files[0], files[1]);
      }
      else if (command.equals("connection")) {
        // Only "close" is handled; any other value falls through to false.
        if (value.equalsIgnoreCase("close")) {
          disconnect();
          return true;
        }
      }
      else if (command.equals("user")) {
        // An empty value restores the configured user; new credentials are used only at the next
        // authentication, since connect authenticates only when it opens a connection.
        serverUser.put(serverName, value.length() > 0 ? value : Configuration.ioServersUser.elementAt(ioIndex));
        return true;
      }
      else if (command.equals("password")) {
        serverPassword.put(serverName, value.length() > 0 ? value : Configuration.ioServersPassword.elementAt(ioIndex));
        return true;
      }
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Copies a remote file to a local path by SCP. The destination's canonical path must start with
   * the working directory's canonical path, otherwise nothing is copied and "error" is written; on
   * success the byte count goes to the .get key.
   */
  boolean get(String source, String dest) {
    SCPClient scp = null;
    InputStream is = null;
    OutputStream os = null;

    try {
      File df = new File(dest);

      if (df.getCanonicalPath().startsWith(new File(".").getCanonicalPath())) {
        byte[] buffer = new byte[8096];

        scp = connection.createSCPClient();
        os = new BufferedOutputStream(new FileOutputStream(df));
        is = new BufferedInputStream(scp.get(source));

        int counter = 0;
        int total = 0;

        // Reads until end of stream, stamping the heartbeat after each chunk so it keeps advancing
        // during long transfers.
        while (counter != -1) {
          counter = is.read(buffer);
          if (counter > 0) {
            os.write(buffer, 0, counter);
            total += counter;
            heartbeat();
          }
        }
        os.flush();

        SystemState.ioWriteForced(serverName + ".get", Integer.toString(total));
        return true;
      }
    }
    catch (Exception e) {
      if (Configuration.verboseLog) raldabex.errorLog("SSH get exception [" + serverName + "]: " + e.getMessage());
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
      try {
        os.close();
      }
      catch (Exception e) {
      }
    }
    SystemState.ioWriteForced(serverName + ".get", "error");
    return false;
  }

  /**
   * Uploads a local file by SCP, with the source held to the same working-directory prefix rule as
   * get. The destination is split at its last '/', so "/tmp/a.txt" sends a.txt into /tmp with no
   * mode given; a destination without '/' throws and is reported as "error".
   */
  boolean put(String source, String dest) {
    SCPClient scp = null;
    InputStream is = null;
    OutputStream os = null;
    SCPOutputStream scpos = null;

    try {
      File sf = new File(source);

      if (sf.getCanonicalPath().startsWith(new File(".").getCanonicalPath())) {
        int sep = dest.lastIndexOf('/');
        byte[] buffer = new byte[8096];

        scp = connection.createSCPClient();
        // The declared length is the local file size, so the byte count sent must match it.
        scpos = scp.put(dest.substring(sep + 1), sf.length(), dest.substring(0, sep), null);
        os = new BufferedOutputStream(scpos);
        is = new BufferedInputStream(new FileInputStream(sf));

        int counter = 0;
        int total = 0;

        while (counter != -1) {
          counter = is.read(buffer);
          if (counter > 0) {
            os.write(buffer, 0, counter);
            total += counter;
            heartbeat();
          }
        }
        os.flush();
        // Closing the SCP stream here finishes the transfer before success is recorded, so a
        // failure at that point lands in the catch.
        os.close();

        SystemState.ioWriteForced(serverName + ".put", Integer.toString(total));
        return true;
      }
    }
    catch (Exception e) {
      if (Configuration.verboseLog) raldabex.errorLog("SSH put exception [" + serverName + "]: " + e.getMessage());
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {
      }
      try {
        os.close();
      }
      catch (Exception e) {
      }
      try {
        scpos.close();
      }
      catch (Exception e) {
      }
    }
    SystemState.ioWriteForced(serverName + ".put", "error");
    return false;
  }

  /**
   * Splits the value into two space-separated file names, where a backslash makes the next
   * character literal: "my\ file.txt /tmp/out" gives "my file.txt" and "/tmp/out". Leading and
   * repeated spaces are skipped, and text after the second name is dropped.
   */
  String[] splitFileNames(String data) {
    StringBuffer f1 = new StringBuffer();
    StringBuffer f2 = new StringBuffer();

    char ch;
    boolean esc;
    int i;
    int status = 0; // 0=start; 1=filename1; -1=afterfilename1; 2=filename2; -2=afterfilename2

    try {
      for (i = 0, esc = false; i < data.length(); i++) {
        ch = data.charAt(i);
        if (esc) {
          esc = false;
          switch (status) {
            case 1:
              f1.append(ch);
              break;
            case 2:
              f2.append(ch);
              break;
          }
          continue;
        }
        switch (ch) {
          case '\\':
            esc = true;
            break;
          case ' ':
            switch (status) {
              case 1:
                status = -1;
                break;
              case 2:
                status = -2;
                break;
            }
            break;
          default:
            switch (status) {
              case 0:
                // Deliberately falls through so the first character of a name is kept; case -1
                // falls into case 2 the same way.
                status = 1;
              case 1:
                f1.append(ch);
                break;
              case -1:
                status = 2;
              case 2:
                f2.append(ch);
                break;
            }
        }
      }

      String[] r = {f1.toString(), f2.toString()};
      return r;
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Runs echo on the persistent connection and returns true when the exit status arrived within 30
   * s, not on timeout; non-persistent mode always returns true.
   */
  boolean echo() {
    if (persistentconnection) {
      try {
        session = connection.openSession();
        session.execCommand("echo");
        return (session.waitForCondition(ChannelCondition.EXIT_STATUS, COMMAND_POLL_INTERVAL) & ChannelCondition.TIMEOUT) == 0;
      }
      catch (Exception e) {
      }
      finally {
        try {
          session.close();
        }
        catch (Exception e) {
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Runs one remote command, reading stdout to its end before stderr, each line waiting up to the
   * timeout for data, then waits for the exit status and writes it to .exec, or "null" if none
   * came. Returns false only when an exception occurs.
   */
  boolean exec(String command, int timeoutSeconds) {
    String line;
    int timeoutMillis = timeoutSeconds * 1000;

    try {
      session = connection.openSession();
      stdout = new InputStreamReader(session.getStdout(), "UTF-8");
      stderr = new InputStreamReader(session.getStderr(), "UTF-8");
      session.execCommand(command);

      // Mode 1 joins lines with <br>, so lines "a" and "b" become "a<br>b"; mode 2 writes each
      // line as its own value.
      if (stdoutMode != 0) {
        if (stdoutMode == 2) {
          while ((line = readOutLine(timeoutMillis)) != null) {
            SystemState.ioWriteForced(serverName + ".out", line);
            heartbeat();
          }
          while ((line = readErrLine(timeoutMillis)) != null) {
            SystemState.ioWriteForced(serverName + ".err", line);
            heartbeat();
          }
        }
        else {
          StringBuffer out = new StringBuffer();
          StringBuffer err = new StringBuffer();
          while ((line = readOutLine(timeoutMillis)) != null) {
            if (out.length() > 0) out.append("<br>");
            out.append(line);
            heartbeat();
          }
          SystemState.ioWriteForced(serverName + ".out", out.toString());

          while ((line = readErrLine(timeoutMillis)) != null) {
            if (err.length() > 0) err.append("<br>");
            err.append(line);
            heartbeat();
          }
          SystemState.ioWriteForced(serverName + ".err", err.toString());
        }
      }
      else {
        // Output is still read to its end in mode 0 before the exit status is awaited.
        while (readOutLine(timeoutMillis) != null) {
        }
        while (readErrLine(timeoutMillis) != null) {
        }
      }

      session.waitForCondition(ChannelCondition.EXIT_STATUS, timeoutMillis);
      Integer status = session.getExitStatus();
      SystemState.ioWriteForced(serverName + ".exec", status != null ? Integer.toString(status) : "null");
    }
    catch (Exception e) {
      if (Configuration.verboseLog) raldabex.errorLog("SSH exec exception [" + serverName + "]: " + e.getMessage());
      SystemState.ioWriteForced(serverName + ".exec", "error");
      return false;
    }
    finally {
      try {
        session.close();
      }
      catch (Exception e) {
      }
      try {
        stdout.close();
      }
      catch (Exception e) {
      }
      try {
        stderr.close();
      }
      catch (Exception e) {
      }
    }
    return true;
  }

  /**
   * Returns one stdout line without '\r', ending at '\n', at end of stream, or when the wait ends
   * without STDOUT_DATA; null means nothing was read. Characters already buffered are read without
   * waiting, via ready().
   */
  private String readOutLine(int timeoutMillis) {
    int ch;
    StringBuffer sb = new StringBuffer();

    try {
      while (true) {
        if (stdout.ready() || (session.waitForCondition(ChannelCondition.STDOUT_DATA, timeoutMillis) & ChannelCondition.STDOUT_DATA) != 0) {
          ch = stdout.read();
          switch (ch) {
            case '\r':
              continue;
            case '\n':
              return sb.toString();
            case -1:
              return sb.length() == 0 ? null : sb.toString();
            default:
              sb.append((char)ch);
          }
          continue;
        }
        return sb.length() == 0 ? null : sb.toString();
      }
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Works like readOutLine but reads stderr and waits for STDERR_DATA.
   */
  private String readErrLine(int timeoutMillis) {
    int ch;
    StringBuffer sb = new StringBuffer();

    try {
      while (true) {
        if (stderr.ready() || (session.waitForCondition(ChannelCondition.STDERR_DATA, timeoutMillis) & ChannelCondition.STDERR_DATA) != 0) {
          ch = stderr.read();
          switch (ch) {
            case '\r':
              continue;
            case '\n':
              return sb.toString();
            case -1:
              return sb.length() == 0 ? null : sb.toString();
            default:
              sb.append((char)ch);
          }
          continue;
        }
        return sb.length() == 0 ? null : sb.toString();
      }
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Opens and authenticates only when no connection exists, otherwise returns true without probing
   * the existing one. Uses "none" when the server lists no methods, otherwise the first of
   * password or keyboard-interactive in the server's order, and writes "online" on success.
   */
  private boolean connect() throws Exception {
    try {
      if (connection == null) {
        connection = new Connection(serverHost, serverPort);
        connection.connect(null, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);

        String[] methods = connection.getRemainingAuthMethods(serverUser.get(serverName));
        if (methods.length == 0) {
          if (!connection.authenticateWithNone(serverUser.get(serverName))) {
            raldabex.errorLog("ioMonitor - SSH password authentication failed [" + serverName + "]");
            try {
              connection.close();
            }
            catch (Exception e) {
            }
            // Clearing the field makes the next connect call start from scratch.
            connection = null;
            return false;
          }
          SystemState.ioWrite(serverName + ".connection", "online");
          return true;
        }

        for (int i = 0; i < methods.length; i++) {
          if (methods[i].equalsIgnoreCase("password")) {
            if (!connection.authenticateWithPassword(serverUser.get(serverName), serverPassword.get(serverName))) {
              raldabex.errorLog("ioMonitor - SSH password authentication failed [" + serverName + "]");
              try {
                connection.close();
              }
              catch (Exception e) {
              }
              connection = null;
              return false;
            }
            SystemState.ioWrite(serverName + ".connection", "online");
            return true;
          }
          if (methods[i].equalsIgnoreCase("keyboard-interactive")) {
            authenticationCallback cb = new authenticationCallback();
            if (!connection.authenticateWithKeyboardInteractive(serverUser.get(serverName), cb)) {
              raldabex.errorLog("ioMonitor - SSH keyboard-interactive authentication failed [" + serverName + "]");
              try {
                connection.close();
              }
              catch (Exception e) {
              }
              connection = null;
              return false;
            }
            SystemState.ioWrite(serverName + ".connection", "online");
            return true;
          }
        }

        raldabex.errorLog("ioMonitor - SSH authentication failed [" + serverName + "]");
        return false;
      }
      return true;
    }
    catch (Exception e) {

      // Any exception while connecting closes and clears the connection, so the next call
      // reconnects.
      try {
        connection.close();
      }
      catch (Exception ex) {
      }

      raldabex.errorLog("ioMonitor - connection exception [" + serverName + "] - " + e.getLocalizedMessage());
      connection = null;
      return false;
    }
  }

  /**
   * Acts only on an open connection, so repeated calls write "offline" just once.
   */
  private void disconnect() {
    if (connection != null) {
      try {
        connection.close();
      }
      catch (Exception e) {
      }
      connection = null;
      SystemState.ioWrite(serverName + ".connection", "offline");
    }
  }

  /**
   * Marks the server initialized, then fires the startup events: "IOSTART" for index 0 or
   * "IOSTART" plus the index otherwise, followed by "IOSTART" plus the server name, so index 2
   * named pump fires IOSTART2 and IOSTARTpump.
   */
  private void initialize() throws Exception {
    SystemState.ioServersInitializedSet(ioIndex, true);

    // user code event IOStartupEvent()

    try {
      userCode.IOStartupEvent(ioIndex);
    }
    catch (Exception e) {
      raldabex.errorLog("ioMonitor - exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
    }

    // Raldabex Language event IOSTART

    if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
    else events.eventsExec("IOSTART", 0, 0, null);

    events.eventsExec("IOSTART" + serverName, 0, 0, null);
  }

  /**
   * Stamps the shared ioMonitor with the current time in milliseconds.
   */
  private void heartbeat() {
    me.heartbeat = System.currentTimeMillis();
  }
}
