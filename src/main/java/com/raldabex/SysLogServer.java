/*
 * Listens for syslog datagrams on a UDP port and routes each one by sender. Datagrams from the
 * configured high-availability peer refresh the beacon timer and, on the exact notification texts,
 * start a file or variable sync on a background pool. All other datagrams are optionally logged
 * and then scanned. From a known location access point they are checked for wireless client join
 * or leave reports; otherwise they are checked for PBX call records. They are then passed to
 * userCode.SysLogEvent. Everything except the sync runs on the receive thread, so slow user code
 * delays the next receive, and any uncaught exception ends the thread.
 */
package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process SysLog Messages
 */
 

class SysLogServer extends java.lang.Thread {
   /**
    * Static pool used only for the sync tasks, so they do not hold up receiving.
    */
   private static final Executor exec = Executors.newCachedThreadPool();  
   /**
    * Datagram payloads longer than 2048 bytes are truncated to this size by receive.
    */
   private static final int bufferSize = 2048;
   protected DatagramSocket socket = null;
   private int port;
   
   public SysLogServer(int port) {
      super();
      this.port = port;
   }

   public void run() {
      try {
         socket = new DatagramSocket(port);
         // One buffer is reused for every packet; the String is built from it before the next
         // receive overwrites it.
         byte[] buffer = new byte[bufferSize];
          
         // Handle HA beacon and notifications
         InetAddress haBeaconAddress;
         boolean haCheckBeacon;
         String haFilesNotify;
         String haVarsNotify;

         // haMode -1 watches the master address for beacons and for the two sync notifications.
         // haMode 1 watches the slave address for beacons only, and any other value disables HA
         // handling.
         switch(Configuration.haMode) {
         case -1:
            haBeaconAddress = Configuration.haMasterIP;
            haCheckBeacon = true;
            haFilesNotify = "HA MASTER FILESCHANGED";
            haVarsNotify = "HA MASTER VARSCHANGED";
            break;
         case 1:
             haBeaconAddress = Configuration.haSlaveIP;
             haCheckBeacon = true;
             haFilesNotify = null;
             haVarsNotify = null;
             break;
         default:
             haBeaconAddress = null;
             haCheckBeacon = false;
             haFilesNotify = null;
             haVarsNotify = null;            
             break;
         }

         raldabex.messageLog("SysLog UDP server accepting packets on port: "+port);

         // Loop receiving and processing SysLog messages
         while (true) {
            // read log line from sender
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            socket.receive(in);
            final InetAddress sender = in.getAddress();
            final String logline = new String(buffer, 0, in.getLength());

            // See if it is a magic HA Message
            if(haBeaconAddress != null && haBeaconAddress.equals(sender)) {
               // If it is an HA beacon message check reset the timer
               if(haCheckBeacon) SystemState.haBeaconTimeSet();
               
               // See if it is an HA files or vars synch command
               if(haFilesNotify != null && haFilesNotify.equals(logline)) {
                  // The sync runs off the receive thread, so the loop keeps accepting packets
                  // meanwhile.
                  Runnable task = new Runnable() {
                     public void run() {
                        SystemState.haFilesSync(true); 
                     }
                  };
                  exec.execute(task);
               } else 
               if(haVarsNotify != null && haVarsNotify.equals(logline)) {
                  Runnable task = new Runnable() {
                     public void run() {
                        SystemState.haVarsSync(true); 
                     }
                  };
                  exec.execute(task);                  
               }
            } else {
               if (Configuration.verboseLog) raldabex.messageLog("SysLogServer - " + sender.getHostAddress() + ": " + logline);
               
               // If the message comes from a location access point,
               // update the client location accordingly.
               int zoneId = Configuration.getLocationIndex(sender);
               // The sender matched a location access point; zoneId is its zone unless a BSSID
               // later overrides it.
               if (zoneId >= 0) {
                  String[] sa = logline.split(" ");
                  int mode = 0;
                  long mac = 0;
                  String sub = null;
   
                  // Access points reporting the BSSID send "station up|down <mac> bssid <bssid>";
                  // otherwise look for association keywords and a MAC address in the line.
                  if (Configuration.checkLocationBSSID(zoneId)) {
                     // Expected form: "station up|down", then the client MAC token, "bssid" and
                     // the BSSID token. Any missing piece breaks out without recording anything.
                     for (int i = 0; i < sa.length; i++) {
                        if (mode == 0) {
                           if (sa[i].equals("station")) {
                              i++;
                              if (i >= sa.length) break;
                              if (sa[i].equals("up")) {
                                 mode = 1;
                              } else if (sa[i].equals("down")) {
                                 mode = 2;
                              }
                           }
                        } else {
                           // Next expecting Mac Address
                           if (mac == 0) {
                              if (sa[i].length() < 2) break;
                              // Drops the token's first and last characters before parsing, so the
                              // address must be wrapped by one character on each side; a zero
                              // result means it did not parse.
                              mac = util.parseMacAddress(sa[i].substring(1, sa[i].length() - 1));
                              if (mac == 0) break;
                              
                              // Next expecting BSSID:
                              i++;
                              if (i >= sa.length || !sa[i].equals("bssid")) break;
                              
                              // Next reading BSSID Mac Address
                              i++;
                              if (i >= sa.length) break;
                              // A trailing comma is removed, and the zone comes from the BSSID
                              // rather than the sender. If the BSSID is unknown, the loop runs on
                              // but records nothing more for this line.
                              zoneId = Configuration
                                    .getLocationIndex((sa[i]).endsWith(",") ? 
                                          sa[i].substring(0, (sa[i]).length() - 1) : sa[i]);
                              if (zoneId >= 0) {
                                 SystemState.locationClientSetZone(mac, zoneId, null, mode == 1);
                                 break;
                              }
                           }                    
                        }                 
                     }
                  } else {
                     // Generic scan: the first association or disassociation keyword sets mode,
                     // and the first token that parses to a nonzero MAC is kept. The first token
                     // shaped like "ath0:" becomes the interface name.
                     for (int i = 0; i < sa.length; i++) {
                        String tok = sa[i].toLowerCase();
                        if (mode == 0) {                    
                           if(tok.startsWith("associated") || tok.startsWith("re-associated") || tok.startsWith("connected") || tok.startsWith("ap-sta-connected")) {
                              mode = 1;
                              continue;
                           } else if(tok.startsWith("disassociated") || tok.startsWith("deauthenticated") || tok.startsWith("disconnected") || tok.startsWith("ap-sta-disconnected")) {
                              mode = 2;
                              continue;
                           }
                        }
                        if (mac == 0) mac = util.parseMacAddress(sa[i]);
                        // Look for the interface name (ath#)
                        if (sub == null) {
                           if (tok.startsWith("ath") && tok.endsWith(":")) {
                              sub = tok;
                           }
                        }                    
                     }
                     // Both a MAC and a direction are required; mode 1 passes true and mode 2
                     // passes false.
                     if (mac > 0 && mode > 0) {
                        SystemState.locationClientSetZone(mac, zoneId, sub, mode == 1);
                     }
                  }
               } else {
                  // PBX call notification
                  try {
                     // Lines containing "Called" past index 0 supply a called number; other lines
                     // are searched for a caller instead.
                     if (logline.indexOf("Called") > 0) {
                        int i = logline.indexOf("Called Number is \"");
                        if (i > 0) {
                           // Skips the 18 characters of the Called Number is " prefix and drops
                           // the last two characters of the line.
                           String called = logline.substring(i + 18, logline.length() - 2);
                           // The call id is the text from 8 characters after "Prompt:" up to the
                           // next ']'.
                           int idleft = logline.indexOf("Prompt:") + 8;
                           String id = logline.substring(idleft, logline.indexOf(']', idleft));
                           SystemState.pbxCallSet(id, sender.getHostAddress(), null, called);
   
                        } else {
                           i = logline.indexOf("CalledNum(");
                           if (i > 0) {
                              int calledright = logline.indexOf(')', i + 10);
                              // 10 is the length of "CalledNum(", so the number is the text
                              // between it and the next ')'.
                              String called = logline.substring(i + 10, calledright);
                              int idleft = logline.indexOf("Prompt:") + 8;
                              String id = logline.substring(idleft, logline.indexOf(']', idleft));
                              SystemState.pbxCallSet(id, sender.getHostAddress(), null, called);
                           }
                        }
                     } else {
                        int i = logline.indexOf("Caller[");
                        if (i > 0) {
                           int callerright = logline.indexOf(']', i + 7);
                           // 7 is the length of "Caller[", so the caller is the text up to the
                           // next ']'.
                           String caller = logline.substring(i + 7, callerright);
                           int idleft = logline.indexOf("Prompt:") + 8;
                           String id = logline.substring(idleft, logline.indexOf(']', idleft));
                           SystemState.pbxCallSet(id, sender.getHostAddress(), caller, null);
                        }
                     }
                  } catch (Exception e) {}
               }
   
               // Every datagram not from the HA peer reaches user code, after any location or call
               // handling.
               try {
                  userCode.SysLogEvent(sender.getHostAddress(), logline);
               } catch (Exception e) {
                  raldabex.errorLog("Exception in user event call: SysLogEvent() - " + e);
               }              
            }
         }
      } catch (Exception e) {
         // socket is cleared and run returns; the receive loop is not restarted here.
         raldabex.errorLog("SysLogServer - Generic exception - "+e.getLocalizedMessage());
         socket = null;
      }
   }
}
