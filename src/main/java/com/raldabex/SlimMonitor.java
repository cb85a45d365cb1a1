/*
 * Keeps a connection to the SlimServer command port, subscribes to its notifications with "listen
 * 1" and turns each incoming line into player updates and user events. Every line refreshes
 * slimtHeartbeat. A line naming a configured player marks that player and the players synced with
 * it for update, then runs SlimPowerEvent, SlimVolumeEvent or SlimStatusEvent on a shared thread
 * pool so user code does not block the reader. A read timeout re-sends the subscription as a probe
 * and reading continues. Any other failure, including end of stream, is logged and ends the
 * thread.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 *  Monitor SlimServer status
 */

class SlimMonitor extends Thread  {
   public long slimtHeartbeat = 0;                  // Time in ms of the last line received, 0 if none yet

   /**
    * Shared by all monitor instances. Cached threads let several events run at once, so user
    * callbacks may see them out of arrival order.
    */
   private static final Executor exec = Executors.newCachedThreadPool();  
   public Socket slimMonitorSocket = null;
   private InetSocketAddress slimMonitorInetAddress = null;
   boolean error = false;

   public void run() { 
      PrintWriter outSlim = null;
      BufferedReader inSlim = null;
      String inSlimLine = null;

      // Initialize global data structure
      SystemState.musicInitialize();

      try {
         slimMonitorInetAddress = new InetSocketAddress(Configuration.slimServerName, Configuration.slimServerPort);
         slimMonitorSocket = new Socket();
         // The connection attempt is abandoned after 6 seconds.
         slimMonitorSocket.connect(slimMonitorInetAddress, 6000);
         // Reads block at most 120 seconds. A silent connection raises SocketTimeoutException,
         // which is caught below to send a probe.
         slimMonitorSocket.setSoTimeout(120 * 1000);
         outSlim = new PrintWriter(slimMonitorSocket.getOutputStream(), true);
         inSlim = new BufferedReader(new InputStreamReader(slimMonitorSocket.getInputStream()));

         outSlim.println("listen 1");
         outSlim.flush();
         raldabex.messageLog("SlimServer Monitor connection established");

         // Initiate an update on all the players
         for (int i=0; i<Configuration.getSlimPlayersNumber(); i++) SystemState.musicPlayerSetCommandTime(i);

         // Loop continuously to receive commands from the server
         while (true) {
            try {
               while (true) {
                  // readLine returns null once the server closes the connection. Splitting that
                  // null then throws NullPointerException outside the per-line try, which lands in
                  // the generic handler and ends the thread.
                  inSlimLine = inSlim.readLine();
                  if(Configuration.verboseLog) raldabex.messageLog("MONITOR SLIM: "+inSlimLine);
                  /**
                   * We have received one line this means the connection works.
                   * Mark the player (and its synced players) for update and
                   * dispatch power and volume events to the user code.
                  */
                  final String[] sa = inSlimLine.split(" ");
                  slimtHeartbeat = System.currentTimeMillis();
                  try {
                     // A line with fewer than two tokens throws here and is dropped by the empty
                     // catch. Lines whose second token ends with "ir" are skipped after only the
                     // heartbeat update.
                     if(sa[1].endsWith("ir") == false) {
                        // The first token is the player id; -1 means no configured player matches,
                        // and the line is ignored.
                        final int index = Configuration.getSlimPlayerIndexById(sa[0]);
                        if(index >= 0) {
                           SystemState.musicPlayerSetCommandTime(index);
                           Vector<Integer> ids = SystemState.musicPlayerGetSync(index);
                           if(ids != null) {
                              for(int j=0; j < ids.size(); j++) {
                                 SystemState.musicPlayerSetCommandTime(ids.elementAt(j));
                              }
                           }
                           
                           // Power command: notify the user code
                           if (sa[1].equals("power")) {
                              // Example: a line "<id> power 1" yields pow 1 for SlimPowerEvent.
                              final int pow = Integer.parseInt(sa[2]);
                              Runnable task = new Runnable() {
                                 public void run() {
                                    try {
                                       userCode.SlimPowerEvent(index, pow);
                                    } catch (Exception e) {
                                       raldabex.errorLog("Exception in user event call: SlimPowerEvent() - "+e);
                                    }
                                 }
                              };

                              exec.execute(task);
                           } else
                           if(sa[1].equals("mixer") && sa[2].equals("volume")) {
                              // The volume token is URL-encoded. For example, "%2B5" decodes to
                              // "+5", the plus is dropped and 5 results, while "-2.5" truncates
                              // toward zero to -2.
                              String sv = URLDecoder.decode(sa[3], "UTF-8");
                              if(sv.startsWith("+")) sv = sv.substring(1);
                              final int v = Float.valueOf(sv).intValue();
                              Runnable task = new Runnable() {
                                 public void run() {
                                    try {
                                       userCode.SlimVolumeEvent(index, v);
                                    } catch (Exception e) {
                                       raldabex.errorLog("Exception in user event call: SlimVolumeEvent() - "+e);
                                    }
                                 }
                              };
                              exec.execute(task);
                           } else {
                              // Any other command, including a mixer change other than volume,
                              // sends the whole decoded line after the player id and its space;
                              // "<id> pause 1" gives "pause 1".
                              final String status = URLDecoder.decode(inSlimLine.substring(sa[0].length() + 1), "UTF-8");
                              Runnable task = new Runnable() {
                                 public void run() {
                                    try {
                                       userCode.SlimStatusEvent(index, status);
                                    } catch (Exception e) {
                                       raldabex.errorLog("Exception in user event call: SlimStatusEvent() - "+e);
                                    }
                                 }
                              };
                              exec.execute(task);
                           }
                        }
                     }
                  } catch(Exception e) {}
               }
            } catch (SocketTimeoutException e) {          // No new commands received from the remote player
               // In case we don't hear from SlimServer for a while, ping the socket to see if the connection is still up.
               outSlim.println("listen 1");
            }
         }
      } catch (UnknownHostException e) {
         raldabex.errorLog("UnknownHostException resolving: "+Configuration.slimServerName+" - SlimServerMonitor");
         try {outSlim.close();}catch(Exception ex) {}         
      } catch (IOException e) {
         raldabex.errorLog("Couldn't get I/O for SlimServer - SlimServerMonitor");
         try {outSlim.close();}catch(Exception ex) {}
      } catch (Exception e) {
         // run returns after this and does not reconnect.
         raldabex.errorLog("Generic exception for SlimServer Monitor");
         try {outSlim.close();}catch(Exception ex) {}         
         try {inSlim.close();}catch(Exception ex) {}         
      }
   } 
}
