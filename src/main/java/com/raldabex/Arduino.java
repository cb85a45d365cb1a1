/*
 * Runs the link to one board for an I/O server, over a serial port or a TCP socket, and bridges it
 * to the system's I/O state. monitor connects, checks that the board answers "version", then
 * starts a CommandDispatcher thread that turns the server's transmit queue into board commands.
 * Meanwhile monitor reads "name=value" lines and posts them as "<server>.<name>". Every line in
 * both directions is framed as the stx byte, UTF-8 text and a newline. The threads share me.quit
 * and the heartbeats: a dead or stalled dispatcher ends monitor, and when monitor ends it tells
 * the dispatcher to quit and posts "connection" offline.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Arduino {

  private String serverName;
  private ArrayBlockingQueue<String> ioqtx;
  private String commPort;
  private String arduinoRaldabexVersion;
  private InetSocketAddress address;

  /**
   * Null selects the serial path in read and write; TCP mode replaces it with a connected socket.
   */
  private Socket sock = new Socket();
  /**
   * Buffered socket streams, set only on the TCP path.
   */
  BufferedInputStream bin;
  BufferedOutputStream bout;
  /**
   * Shared with the dispatcher thread: quit stops both loops, and heartbeat records when the board
   * last sent a line the polling loop recognised.
   */
  ioMonitor me;

  /**
   * Used both as the pause before giving up after a failed start and as how far the dispatcher's
   * heartbeat may lag the board's before the polling loop stops.
   */
  private static final long   ABORT_DELAY = 30000; /* Millis */

  private static final int LOG_MESSAGE =   0; // Always on
  private static final int LOG_EVENT =     1; // On if Configuration.eventsLog  or Configuration.verboseLog
  private static final int LOG_VERBOSE =   2; // On if Configuration.verboseLog
  private static final int LOG_ERROR =     3; // Always on

  /**
   * Frame start byte: write sends it before each line, and read drops everything until it arrives.
   */
  private final static byte[] stx = { (byte)255 };
  /**
   * Names the dispatcher forwards to the board exactly as queued; any other unrecognised name is
   * sent with a "call:" prefix.
   */
  private final static String[] functions = { "pinmode", "digitalwrite", "digitalread", "analogwrite", "analogread"};

  /**
   * Set only when the board returned a version; it gates the whole polling section.
   */
  private boolean initialized = false;
	
  /**
   * Blocks for the life of the link; this index is reported not initialized until the startup
   * events have run, and again once the loop ends.
   */
  void monitor(int ioIndex, ioMonitor me) {

    this.me = me;
		
    SystemState.ioServersInitializedSet(ioIndex, false);
    // The index selects this server's entry in each parallel Configuration vector; a null TCP
    // address means serial mode.
    serverName = (String)Configuration.ioServersName.elementAt(ioIndex);
    ioqtx = (ArrayBlockingQueue<String>)Configuration.ioQueueTx.elementAt(ioIndex);
    commPort = (String)Configuration.ioServersComm.elementAt(ioIndex);
    address = (InetSocketAddress)Configuration.ioServersTCPAddress.elementAt(ioIndex);
    me.heartbeat = System.currentTimeMillis();		
    log(LOG_MESSAGE,"ioMonitor - started");
		
    // Try to connect and check library version

    if(address == null) {

      sock  = null;

      // Serial connection

      if(!ping()) {
        log(LOG_ERROR,"ioMonitor - Initializzation error - Connection failed");
        sleep(ABORT_DELAY);
        me.quit = true;
      }

      arduinoRaldabexVersion = version();

      if(arduinoRaldabexVersion != null) {
        log(LOG_MESSAGE,"ioMonitor - Arduino RALDABEX library version: " + arduinoRaldabexVersion);
        util.readCommBytes(commPort, 0); // Flush
        initialized = true;
      }
      else {
        log(LOG_ERROR,"ioMonitor - Initializzation error - Connection failed");
        sleep(ABORT_DELAY);
        me.quit = true;
      }
    }
    else { // TCP

      try {

        sock = new Socket();

        // Both the connect and each later read time out after 6 s; a read timeout makes read
        // return null, so the polling loop keeps cycling.
        sock.connect(address, 6000);
        sock.setSoTimeout(6000);

        bin = new BufferedInputStream(sock.getInputStream());
        bout = new BufferedOutputStream(sock.getOutputStream());

        arduinoRaldabexVersion = version();

        if(arduinoRaldabexVersion != null) {
          log(LOG_MESSAGE,"ioMonitor - Arduino RALDABEX library version: " + arduinoRaldabexVersion);
          initialized = true;
        }
        else {
          log(LOG_ERROR,"ioMonitor - Initializzation error - Connection failed");
          sleep(ABORT_DELAY);
          me.quit = true;
        }
      }
      catch (Exception e) {
        log(LOG_ERROR,"ioMonitor - Initializzation error - Connection error");
        sleep(ABORT_DELAY);
        me.quit = true;
      }
    }

    if(initialized) {

      CommandDispatcher commandDispatcher = new CommandDispatcher(ioIndex);

      pollingLoop:
      try {

        // Drops commands queued while the link was down so they are not sent on connect.
        ioqtx.clear();

        commandDispatcher.start();
				
        ioWrite("connection", "online");

	// Custom I/O start event

	try { userCode.IOStartupEvent(ioIndex); } catch(Exception e) { log(LOG_ERROR,"ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }

	// Standard events

	if(ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0,0,null); else events.eventsExec("IOSTART", 0,0,null); 
	// Index 0 fires plain IOSTART and other indexes fire IOSTART<n>; the event named after the
	// server fires in both cases.
	events.eventsExec("IOSTART"+serverName, 0,0,null);

	// Marked initialized only after the startup events have run.
	SystemState.ioServersInitializedSet(ioIndex, true);
				
        do {				

          // The dispatcher can set me.quit at any time; breaking the label skips the trailing
          // throw and goes straight to shutdown.
          if(me.quit) break pollingLoop;

          String data = read();

          // A "ping" reply only refreshes the heartbeat. A "name=value" line with a non-empty name
          // is posted and also refreshes it. Other lines are ignored.
          if(data != null && data.length() > 0) {
            if(data.equals("ping"))
              me.heartbeat = System.currentTimeMillis();
            else {
              int eq = data.indexOf('=');
              if(eq > 0) {
                ioWrite(data.substring(0, eq),data.substring(eq+1));
                me.heartbeat = System.currentTimeMillis();
              }
            }
          }

          if(!commandDispatcher.isAlive())
            throw(new Exception("command dispatcher not alive"));

        } while(commandDispatcher.heartbeat >= me.heartbeat-ABORT_DELAY);

        // Reached when the dispatcher's last beat is more than ABORT_DELAY older than the board's
        // last line. For example, a board line at 100000 ms and a dispatcher beat at 65000 ms give
        // 65000 < 70000, so the loop ends.
        throw(new Exception("no command dispatcher heartbeat"));
      }
      catch(Exception e) {
        log(LOG_ERROR,"ioMonitor - Polling loop error - " + e.getLocalizedMessage()); 
      }
      // The dispatcher sees this on its next pass, which can be up to POLL_INTERVAL away while it
      // waits on the queue.
      try { commandDispatcher.quit = true; } catch(Exception e) {}
      ioWrite("connection", "offline");		
    }

    SystemState.ioServersInitializedSet(ioIndex, false);
    log(LOG_ERROR,"ioMonitor - quit");
		
  }
	
  //////////////////////////////////////////////////////////////////////  
  //  
  // CommandDispatcher thread.
  //
  //////////////////////////////////////////////////////////////////////  

  private class CommandDispatcher extends Thread {

    /**
     * Refreshed after every poll cycle; monitor compares it with me.heartbeat to detect a stalled
     * dispatcher.
     */
    private long   heartbeat = System.currentTimeMillis();
    private boolean quit = false;

    private static final int POLL_INTERVAL = 10000; // ms

    public CommandDispatcher(int ioIndex) { }

    public void run() { 

      String cmd = null;

      HashSet<String> functionsSet = new HashSet<String>();
      for(int n= 0; n < functions.length; n++)
        functionsSet.add(functions[n]);

      log(LOG_MESSAGE,"CommandDispatcher - started");

      try {

        while(!quit) {

          // Waits at most POLL_INTERVAL for a command, so quit and the ping check are looked at at
          // least that often.
          if((cmd = ioqtx.poll(POLL_INTERVAL,TimeUnit.MILLISECONDS)) != null) {

            // After the first command, up to ten more queued ones are sent without waiting (eleven
            // per batch at most) before the heartbeat and ping check run again.
            int counter=0; // Avoid flooding

            do {

              // Each entry must contain '='; without it substring throws, and the outer catch ends
              // the dispatcher.
              int eq = cmd.indexOf('=');

              String name = cmd.substring(0,eq).trim().toLowerCase();

              // The name is trimmed and lower-cased before matching. Branch order matters because
              // "pin.dac" and "pin.a" would also match the later "pin." test.
              if(name.equals("pinmode"))
                write(name + "=" + cmd.substring(eq+1).trim().toLowerCase());
              else if(name.equals("digitalwrite")) {
                // Example: "digitalWrite=4,HIGH" becomes "digitalwrite=4,1"; levels other than low
                // or high send nothing.
                String [] values = cmd.substring(eq+1).trim().split(",");
                if(values[1].equalsIgnoreCase("low"))
                  write("digitalwrite=" + values[0] + "," + "0");
                else if(values[1].equalsIgnoreCase("high"))
                  write("digitalwrite=" + values[0] + "," + "1");
              }
              else if(name.startsWith("pin.dac")) {

                // Example: "pin.dac2=off" sends "analogwrite=dac2,0".
                int pin = Integer.parseInt(name.substring(7));
                String value = cmd.substring(eq+1);

                if(value.equalsIgnoreCase("off")) 
                  write("analogwrite=dac" + pin + "," + "0");
                else {
                  try {
                    Integer.parseInt(value);
                    write("analogwrite=dac" + pin + "," + value);
                  } catch(Exception e) {}
                }
              }
              else if(name.startsWith("pin.a")) {

                int pin = Integer.parseInt(name.substring(5));
                String value = cmd.substring(eq+1);

                if(value.equalsIgnoreCase("off")) 
                  write("analogwrite=a" + pin + "," + "0");
                else {
                  try {
                    // Parsed only to check that the value is numeric; the text is forwarded as
                    // given, e.g. "pin.a3=128" sends "analogwrite=a3,128", and a non-numeric value
                    // sends nothing.
                    Integer.parseInt(value);
                    write("analogwrite=a" + pin + "," + value);
                  } catch(Exception e) {}
                }
              }
              else if(name.startsWith("pin.")) {

                // Example: "pin.5=on" or "pin.5=1" sends "digitalwrite=5,1"; values other than 0,
                // 1, on or off send nothing.
                int pin = Integer.parseInt(name.substring(4));
                String value = cmd.substring(eq+1);

                if(value.equals("1") || value.equalsIgnoreCase("on")) 
                  write("digitalwrite=" + pin + "," + "1");
                else if(value.equals("0") || value.equalsIgnoreCase("off")) 
                  write("digitalwrite=" + pin + "," + "0");
              }
              else if(functionsSet.contains(name)) // Allow calling any Arduino function (see above list)
                 write(cmd);
              else 
                 write("call:" + cmd); // Call a function defined in Arduino sketch

            } while(counter++ < 10 && (cmd = ioqtx.poll()) != null);
          } 

          heartbeat = System.currentTimeMillis();

          // The board has been silent for over POLL_INTERVAL; its echoed "ping", read by monitor,
          // refreshes me.heartbeat.
          if(me.heartbeat < heartbeat - POLL_INTERVAL) {
            // Nothing heard from the Arduino board, send a ping 
            write("ping");
          } 
        }
      }
      catch(Exception e) {
        // Any exception, such as a failed write or a malformed entry, ends the loop and, just
        // below, makes monitor quit too.
        log(LOG_ERROR,"CommandDispatcher - Main loop exception - " + e.getLocalizedMessage()); 
      }
      log(LOG_ERROR,"CommandDispatcher - quit");
      // Make the monitor quit as well
      me.quit = true;
       
    }
  }

  //////////////////////////////////////////////////////////////////////  
  // Post I/O event on board change
  //////////////////////////////////////////////////////////////////////  

  private void ioWrite(String name, String value) {

    // Example: server "ard1" and name "connection" post to "ard1.connection".
    String	evName = serverName+"."+name;

    SystemState.ioWriteForced(evName,value);

  }

  //////////////////////////////////////////////////////////////////////  
  //	IO Commands
  //////////////////////////////////////////////////////////////////////  

  private boolean ping() {

    // Sends "ping" and reads replies until one equals "ping" or 10 s pass; any I/O error returns
    // false.
    long startTime = System.currentTimeMillis();

    try {

      write("ping");

      do {

        String reply = read();
        if("ping".equals(reply))
          return true;

      } while(startTime >= System.currentTimeMillis()-10000);

      return false;
    }
    catch(Exception e) { }

    return false;
  }

  private String version() {

    // Sends "version" and skips lines until one starts with "V." and has no '='. It returns the
    // rest, e.g. "V.1.4" gives "1.4", or null after 10 s or on any error. The deadline is checked
    // before each read.
    long startTime = System.currentTimeMillis();
    String data;

    try {

      write("version");

      do {

        if(startTime <= System.currentTimeMillis()-10000) 
          return null;		
        
        data = read();

      } while(data == null || !data.startsWith("V.") || data.indexOf('=') != -1);

      return(data.substring(2));
    }
    catch(Exception e) { }

    return(null);
  }
	
  /**
   * Sends the stx byte, then the text and a newline in UTF-8. A serial write fails when util
   * returns 0 for either part, and any socket failure becomes an IOException.
   */
  private void write(String data) throws IOException {

    if(sock == null) {  

      try {
          
        if(util.writeCommBytes(commPort, stx) == 0 || util.writeCommBytes(commPort, (data + "\n").getBytes("UTF-8")) == 0) 
          throw new IOException("write error"); 
      }
      catch(UnsupportedEncodingException e) { }
    }
    else {  

      try {
        // Masked to 0..255 so the byte is written as the same unsigned value read compares
        // against.
        bout.write((int)((char)stx[0])&0xff);
        bout.write((data + "\n").getBytes("UTF-8"));
        bout.flush();
      }
      catch(UnsupportedEncodingException e) { }
      catch(Exception e) { throw new IOException("write error"); }
    }
  }
	
  /**
   * Returns one framed line without the stx byte or newline. It returns null when the serial port
   * has no byte or the 6 s socket timeout hits, and throws on a read failure, end of stream, or
   * once me.quit is set.
   */
  private String read() throws IOException
  {
    int b;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    boolean waiting = true;

    if(sock == null) {  

      while (!me.quit)
      {

        byte[] bb = util.readCommBytes(commPort,1);
        if(bb == null) throw new IOException("read error");
        if(bb.length == 0) return null;
 
        // Bytes before stx are dropped; after it, bytes gather until the newline.
        if(bb != null && bb.length == 1) {

          if(!waiting) {
            b = bb[0];
            if (b == '\n')
              return new String(buffer.toByteArray(), "UTF-8");
            buffer.write(b);
          } 
          else if(bb[0] == stx[0]) 
              waiting = false;
        }
      } 
    }
    else {  

      while (!me.quit)
      {
        try {
          b = bin.read();
          if(b == -1)
            throw new IOException("end of stream");
          if(waiting) {
            if(b == ((int)((char)stx[0])&0xff)) 
              waiting = false;
          }
          else if(b == '\n')
            return new String(buffer.toByteArray(), "UTF-8");
          else
            buffer.write(b);

        }
        catch(SocketTimeoutException e) { return null; }
        catch(Exception e) { throw new IOException("read error"); }
      }
    }
    // Reached only when me.quit ends one of the wait loops.
    throw new IOException("read error");
  }
  
/*
 * 0 - LOG_MESSAGE: simple log message
 * 1 - LOG_EVENT:	User events log
 * 2 - LOG_VERBOSE: verbose log
 * 3 - LOG_ERROR:	error log
*/
	private void log(int mode, String msg)
	{
		
		// Every level appends the server name in brackets; an unknown mode logs nothing.
		switch(mode)
		{
			case(LOG_MESSAGE): {
                raldabex.messageLog(msg+" ["+serverName+"]");
                break;
			}
			case(LOG_ERROR):{
				raldabex.errorLog(msg+" ["+serverName+"]");
				break;
			}
			case(LOG_VERBOSE):{
				if(Configuration.verboseLog)
					raldabex.messageLog(msg+" ["+serverName+"]");
				break;
			}
			case(LOG_EVENT): {
				if(Configuration.eventsLog || Configuration.verboseLog)
					raldabex.messageLog(msg+" ["+serverName+"]");
                                break;
			}
		}
	}
	
	/**
	 * An interruption ends the wait early without being reported.
	 */
	private static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);				
		}
		catch(Exception e)
		{
		}	
	}	
}
