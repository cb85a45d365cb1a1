/*
 * Reads, checks and writes the network settings for two Ethernet slots (eth0, eth1) and the
 * resolver, and runs the ifupdown and ip tools to apply them. Settings live in paired arrays
 * indexed by slot. readNetworkConfigurationFiles fills them from the resolver file and then the
 * interfaces file, getJSON exports them, and writeNetworkFiles checks them and rewrites both
 * files. Changes are guarded by a rollback scheme: writeRollbackData saves the earlier values to a
 * properties file, and writeNetworkFiles arms a shared static flag. A later read at least 6 s
 * after the save confirms the change by deleting that file, while rollbackCheck restores the saved
 * values once the file is older than 300 s. Shell commands run through Runtime.exec, their output
 * is read to the end and their errors are swallowed.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

class NetworkConfiguration {


  /**
   * Each array holds the eth0 value at index 0 and the eth1 value at index 1, while dns holds the
   * primary and secondary server; an empty string means unset, and every check treats a value of 6
   * characters or fewer as absent.
   */
  String[] dns = new String[] { "", "" };
  String[] ip = new String[] { "", "" };
  String[] mask = new String[] { "", "" };
  String[] router = new String[] { "", "" };
  /**
   * Set by readNetworkConfigurationFiles to whether that read confirmed a pending change by
   * deleting the rollback file; getJSON exports it.
   */
  boolean rollback;

  private final static String interfacesFileName = "/etc/network/interfaces";
  private final static String resolvFileName = "/etc/resolv.conf";
  /**
   * A relative path, so it resolves against the working directory of the process.
   */
  private final static String rollbackFileName = ".netrollbackdata";
  /**
   * Shared by all instances: it is set once writeNetworkFiles succeeds and cleared when
   * deleteRollbackData confirms or rollbackCheck restores, so only a read that follows a write can
   * confirm it.
   */
  private static boolean waitForAnyAccessToDeleteRollbackData = false;

  private boolean validateNetworkConfiguration() {
    boolean interfacedefined = false;
    try {
      for (int i = 0; i < ip.length; i++) {
        if (ip[i].length() > 6) {
          InetAddress.getByName(ip[i]);
          if (mask[i].length() > 6) {
            InetAddress.getByName(mask[i]);
            interfacedefined = true;
          }
        }
        if (router[i].length() > 6)
          InetAddress.getByName(router[i]);
      }
      for (int i = 0; i < dns.length; i++) {
        if (dns[i].length() > 6)
          InetAddress.getByName(dns[i]);
      }
    } catch (Exception ex) {
      return false;
    }
    return interfacedefined;
  }

  boolean readNetworkConfigurationFiles() {
    // Runs first so that any read at least 6 s after a save confirms it; getJSON reports the
    // result.
    rollback = deleteRollbackData();
    try {
      // The resolver file is read first so that a dns-nameservers line in the interfaces file
      // overrides what it found; its result is ignored, and only the interfaces file decides the
      // return value.
      readResolvFile();
      return readInterfacesFile();
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Splits on spaces only, so a nameserver line separated by a tab is not matched. The first
   * parseable nameserver fills dns[0], and the second fills dns[1] and ends the loop, so later
   * lines are never read. Returns false only when the file cannot be read.
   */
  private boolean readResolvFile() throws Exception {
    File resolvFile = new File(resolvFileName);
    if (resolvFile.canRead() == false)
      return false;
    int dnscounter = 0;
    BufferedReader reader = new BufferedReader(new FileReader(resolvFile));
    String fl;
    while ((fl = reader.readLine()) != null) {
      String[] sa = fl.split("[ ]+");
      if (sa.length == 2 && sa[0].equalsIgnoreCase("nameserver")) {
        try {
          InetAddress.getByName(sa[1]);
          if (dnscounter == 0) {
            if (ip != null) {
              dnscounter++;
              dns[0] = sa[1];
            }
          }
          else if (ip != null) {
            dns[1] = sa[1];
            break;
          }
        } catch (Exception ex) {
        }
      }
    }
    reader.close();
    return true;
  }

  /**
   * Tracks the current stanza in ethid: any 4-token line whose second token is eth0 or eth1, such
   * as "iface eth0 inet static", selects slot 0 or 1. Later address, netmask and gateway lines
   * fill that slot until another such line appears. These keys are ignored before the first match,
   * while ethid is still -1, and values that fail to parse leave the field unchanged.
   */
  private boolean readInterfacesFile() throws Exception {
    File interfacesFile = new File(interfacesFileName);
    if (interfacesFile.canRead() == false)
      return false;
    int ethid = -1;
    BufferedReader reader = new BufferedReader(new FileReader(interfacesFile));
    String fl;
    while ((fl = reader.readLine()) != null) {
      String[] sa = fl.trim().split("[ \t]+");
      // With a single server listed, reading sa[2] throws and is caught, so dns[0] is set and
      // dns[1] keeps its value; a bare keyword throws on sa[1] and changes nothing.
      if (sa[0].equals("dns-nameservers")) {
        try {
          InetAddress.getByName(sa[1]);
          dns[0] = sa[1];
          InetAddress.getByName(sa[2]);
          dns[1] = sa[2];
        } catch (Exception ex) {
        }
      }
      if (sa.length == 4) {
        if (sa[1].equals("eth0"))
          ethid = 0;
        else if (sa[1].equals("eth1"))
          ethid = 1;
      }
      try {
        if (ethid != -1 && sa.length >= 2) {
          if (sa[0].equals("address")) {
            InetAddress.getByName(sa[1]);
            ip[ethid] = sa[1];
          }
          else if (sa[0].equals("netmask")) {
            InetAddress.getByName(sa[1]);
            mask[ethid] = sa[1];
          }
          else if (sa[0].equals("gateway")) {
            InetAddress.getByName(sa[1]);
            router[ethid] = sa[1];
          }
        }
      } catch (Exception ex) {
      }
    }
    reader.close();
    return true;
  }

  /**
   * Clears every address on the named device with "ip address flush dev". Both output streams are
   * read to the end before waitFor, and any failure, including a non-zero exit status, is ignored.
   */
  private void flushEthernetDevice(String ifname) {
    String[] cmda = { "ip", "address", "flush", "dev", ifname };
    try {
      Runtime rt = null;
      String os = System.getProperty("os.name").toLowerCase();
      if (os.indexOf("windows") == -1)
        rt = Runtime.getRuntime();
      Process proc = rt.exec(cmda);
      BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      while (brerr.readLine() != null)
        ;
      while (brout.readLine() != null)
        ;
      proc.waitFor();
      brerr.close();
      brout.close();
    } catch (Exception ex) {
    }
  }

  String getJSON() {
    StringBuffer sb = new StringBuffer();
    sb.append("{\"dns\":[\"").append(dns[0]).append("\",\"").append(dns[1]).append("\"]");
    sb.append(",\"address\":[\"").append(ip[0]).append("\",\"").append(ip[1]).append("\"]");
    sb.append(",\"mask\":[\"").append(mask[0]).append("\",\"").append(mask[1]).append("\"]");
    sb.append(",\"router\":[\"").append(router[0]).append("\",\"").append(router[1]).append("\"]");
    sb.append(",\"rollback\":\"").append((rollback ? "true\"" : "false\"")).append("}");
    return sb.toString();
  }

  boolean writeNetworkFiles() {
    // Nothing is written unless at least one slot has both an address and a mask, so a failed
    // check leaves both files as they were.
    if (!validateNetworkConfiguration())
      return false;

    try {
    FileWriter fw = new FileWriter(interfacesFileName);
    fw.write("#Generated by RALDABEX ");
    fw.write("3.8.0 BETA Build 0134 DEV 92");
    fw.write("\n\n");
    // The auto line names every slot that has an address, for example "auto lo eth0" when only
    // ip[0] is set.
    fw.write("auto lo");
    for (int i = 0; i < ip.length; i++) {
      if (ip[i].length() > 6) {
        fw.write(" eth");
        fw.write(Integer.toString(i));
      }
    }
    fw.write("\niface lo inet loopback\n\n");
    for (int i = 0; i < ip.length; i++) {
      if (ip[i].length() > 6) {
        // A static stanza is written only when the slot also has a mask; the gateway and
        // dns-nameservers lines follow only if set, and the DNS line is repeated in each stanza.
        if (mask[i].length() > 6) {
          fw.write("iface eth");
          fw.write(Integer.toString(i));
          fw.write(" inet static\n");
          fw.write("address ");
          fw.write(ip[i]);
          fw.write('\n');
          fw.write("netmask ");
          fw.write(mask[i]);
          fw.write('\n');
          if (router[i].length() > 6) {
            fw.write("gateway ");
            fw.write(router[i]);
            fw.write('\n');
          }
          if (dns[0].length() > 6) {
            fw.write("dns-nameservers ");
            fw.write(dns[0]);
            if (dns[1].length() > 6) {
              fw.write(' ');
              fw.write(dns[1]);
            }
            fw.write('\n');
          }
        }
      }
    }
    fw.close();

    // The resolver file gets one nameserver line per set DNS entry, in index order.
    fw = new FileWriter(resolvFileName);
    fw.write("#Generated by RALDABEX ");
    fw.write("3.8.0 BETA Build 0134 DEV 92");
    fw.write("\n\n");
    for (int i = 0; i < dns.length; i++) {
      if (dns[i].length() > 6) {
        fw.write("nameserver ");
        fw.write(dns[i]);
        fw.write('\n');
      }
    }
    fw.close();

    // Armed only after both files are written, so a failed write can never be confirmed by a later
    // read.
    waitForAnyAccessToDeleteRollbackData = true;
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Flushes the addresses on both devices before ifdown -a, so addresses added outside the
   * interfaces file, such as those from aliasUp, are removed as well.
   */
  void stopNetwork() {
    String[] cmda = { "ifdown", "-a" };
    flushEthernetDevice("eth0");
    flushEthernetDevice("eth1");
    try {
      Runtime rt = null;
      String os = System.getProperty("os.name").toLowerCase();
      if (os.indexOf("windows") == -1)
        rt = Runtime.getRuntime();
      Process proc = rt.exec(cmda);
      BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      while (brerr.readLine() != null)
        ;
      while (brout.readLine() != null)
        ;
      proc.waitFor();
      brerr.close();
      brout.close();
    } catch (Exception ex) {
    }
  }

  void startNetwork() {
    String[] cmda = { "ifup", "-a" };
    try {
      Runtime rt = null;
      String os = System.getProperty("os.name").toLowerCase();
      if (os.indexOf("windows") == -1)
        rt = Runtime.getRuntime();
      Process proc = rt.exec(cmda);
      BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      while (brerr.readLine() != null)
        ;
      while (brout.readLine() != null)
        ;
      proc.waitFor();
      brerr.close();
      brout.close();
    } catch (Exception ex) {
    }
    // Runs after ifup whether or not ifup succeeded.
    Configuration.setLocalTrustedNet();
  }

  boolean aliasUp(String address) {
    String[] cmda = { "ip", "address", "add", null, "dev", "eth0" };
    try {
      String os = System.getProperty("os.name").toLowerCase();
      if (os.indexOf("linux") == -1)
        return false;
      readInterfacesFile();
      cmda[3] = new StringBuilder(String.valueOf(address)).append("/").append(mask[0]).toString();
      Runtime rt = Runtime.getRuntime();
      Process proc = rt.exec(cmda);
      BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      while (brerr.readLine() != null)
        ;
      while (brout.readLine() != null)
        ;
      proc.waitFor();
      brerr.close();
      brout.close();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Removes an address added by aliasUp, building the same address/mask argument from the re-read
   * eth0 netmask so that the two calls agree.
   */
  boolean aliasDown(String address) {
    String[] cmda = { "ip", "address", "del", null, "dev", "eth0" };
    try {
      String os = System.getProperty("os.name").toLowerCase();
      if (os.indexOf("linux") == -1)
        return false;
      readInterfacesFile();
      cmda[3] = new StringBuilder(String.valueOf(address)).append("/").append(mask[0]).toString();
      Runtime rt = Runtime.getRuntime();
      Process proc = rt.exec(cmda);
      BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      while (brerr.readLine() != null)
        ;
      while (brout.readLine() != null)
        ;
      proc.waitFor();
      brerr.close();
      brout.close();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Runs arping once with the fixed options -c 1 -B -S and address as the last argument; true only
   * means the command ran to completion on Linux, since neither the reply nor the exit status is
   * checked.
   */
  static boolean arping(String address) {
    String[] cmda = { "arping", "-c", "1", "-B", "-S", null };
    try {
      String os = System.getProperty("os.name").toLowerCase();
      if (os.indexOf("linux") == -1)
        return false;
      cmda[5] = address;
      Runtime rt = Runtime.getRuntime();
      Process proc = rt.exec(cmda);
      BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      while (brerr.readLine() != null)
        ;
      while (brout.readLine() != null)
        ;
      proc.waitFor();
      brerr.close();
      brout.close();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Confirms a pending change, which succeeds only if writeNetworkFiles armed the flag, the
   * rollback file is readable and the file was last changed at least 6 s ago. For a file written
   * at t, a call at t+3 s returns false and leaves the file, while a call at t+7 s deletes it,
   * logs the saved message and clears the flag. A failed delete logs an error and keeps the flag
   * armed.
   */
  static boolean deleteRollbackData() {
    try {
      if (waitForAnyAccessToDeleteRollbackData == false)
        return false;
      File f = new File(rollbackFileName);
      if (f.canRead() == false || f.lastModified() >= System.currentTimeMillis() - 6000)
        return false;
      if (f.delete()) {
        waitForAnyAccessToDeleteRollbackData = false;
        raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION UPDATE SAVED");
        return true;
      }
      raldabex.errorLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION UPDATE NOT SAVED");
    } catch (Exception ex) {
    }
    return false;
  }

  // //////////////////////////////////
  // ROLLBACK DATA READ/WRITE
  // /////////////////////////////////

  boolean readRollbackData() {
    Properties rollback = new Properties();
    try {
      File f = new File(rollbackFileName);
      // Only a saved state older than 300 s is restored; a missing file reports lastModified 0,
      // passes this test, then fails to open, and the method returns false.
      if (f.lastModified() < System.currentTimeMillis() - 300000) {
        FileInputStream fis = new FileInputStream(f);
        rollback.load(fis);
        fis.close();
        for (int i = 0; i < ip.length; i++)
          ip[i] = rollback.getProperty("address" + (i + 1), "");
        for (int i = 0; i < mask.length; i++)
          mask[i] = rollback.getProperty("mask" + (i + 1), "");
        for (int i = 0; i < router.length; i++)
          router[i] = rollback.getProperty("router" + (i + 1), "");
        for (int i = 0; i < dns.length; i++)
          dns[i] = rollback.getProperty("dns" + (i + 1), "");
        return true;
      }
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Main loop: rollback data that no access confirmed within its 300 s is written back and the network restarted.
   */
  static void rollbackCheck() {
    NetworkConfiguration nc = new NetworkConfiguration();
    if (!nc.readRollbackData())
      return;
    boolean restored = nc.writeNetworkFiles();
    raldabex.errorLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION UPDATE NOT CONFIRMED - " + (restored ? "ROLLBACK" : "ROLLBACK FAILED"));
    // Clearing the flag here matters because writeNetworkFiles re-arms it on success; deleting the
    // saved file keeps the next check from restoring it again.
    waitForAnyAccessToDeleteRollbackData = false;
    new File(rollbackFileName).delete();
    if (restored) {
      // The network is restarted only when the restored files were written.
      nc.stopNetwork();
      nc.startNetwork();
    }
  }

  /**
   * Writes a saved state only when no readable rollback file exists, so repeated saves keep the
   * first values. Returns true in both cases and false only on an exception.
   */
  boolean writeRollbackData() {
    Properties rollback = new Properties();
    try {
      File f = new File(rollbackFileName);
      if (f.canRead() == false) {
        for (int i = 0; i < ip.length; i++)
          rollback.put("address" + (i + 1), ip[i]);
        for (int i = 0; i < mask.length; i++)
          rollback.put("mask" + (i + 1), mask[i]);
        for (int i = 0; i < router.length; i++)
          rollback.put("router" + (i + 1), router[i]);
        for (int i = 0; i < dns.length; i++)
          rollback.put("dns" + (i + 1), dns[i]);
        util.safePropertiesStore(rollback, rollbackFileName);
        return true;
      }
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
   * address that is not loopback, or null when there is none.
   */
  static InetAddress getFirstLocalInetAddress() throws Exception {
    Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
    for (NetworkInterface ni : Collections.list(nis)) {
      Enumeration<InetAddress> ias = ni.getInetAddresses();
      for (InetAddress va : Collections.list(ias)) {
        if (!va.isLoopbackAddress() && (va instanceof Inet4Address))
          return va;
      }
    }
    return null;
  }

}
