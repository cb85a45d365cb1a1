/*
 * An HTTP or HTTPS listener thread. The constructor makes sure the document root exists and opens
 * a plain or TLS server socket. run starts numThreads RequestProcessor workers, then loops forever
 * accepting connections and passing each one to RequestProcessor.processRequest. Static tables,
 * filled by the register methods, map string keys to driver instances, passwords and the IFTTT
 * credentials; checkDueluxURL consults the duelux table.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class HTTPServer extends Thread {

   private int numThreads;
   private File documentRootDirectory;
   private ServerSocket server;
   private boolean secure;

   static Hashtable<String,Object> DominoHook = new Hashtable<String,Object>();
   static Hashtable<String,Object> ContattoHook = new Hashtable<String,Object>();
   static Hashtable<String,Object> DueluxHook = new Hashtable<String,Object>();
   static Hashtable<String,Object> DueluxFxpXtHook = new Hashtable<String,Object>();
   static Hashtable<String,String> DummyHook = new Hashtable<String,String>();
   static String IFTTTDriverName = null;
   static String IFTTTPassword = null;

   public HTTPServer (String documentRootDirectoryName, int port, boolean secure, int numThreads) throws Exception {
      try {
         documentRootDirectory = new File(documentRootDirectoryName);
         // A missing directory is created and made writable by every user. An exception in this
         // step is rethrown as an IOException that names the directory.
         if (!documentRootDirectory.isDirectory()) {
            documentRootDirectory.mkdirs();
            documentRootDirectory.setWritable(true, false);
         }
      }
      catch (Exception e) {
         throw new IOException("can't access " + documentRootDirectoryName + " directory");
      }
      server = getServerSocket(port, secure);
      this.numThreads = numThreads;
      this.secure = secure;
   }

   public void run() {
      for (int i = 0; i < numThreads; i++) {
         // Every worker gets the same root and secure flag. run itself never returns.
         Thread t = new Thread(new RequestProcessor(documentRootDirectory, secure));
         t.start();
      }
      raldabex.messageLog((secure ? "HTTPS" : "HTTP") + " server accepting connections on port: " + server.getLocalPort() + ". Document root: " + documentRootDirectory);
      while (true) {
         // An IOException while accepting or handing off a connection is dropped, and the loop
         // waits for the next connection.
         try {
            Socket request = server.accept();
            request.setSoTimeout(60000); // 60 seconds timeout on all blocking reads
            RequestProcessor.processRequest(request, secure);
         }
         catch (IOException e) {
         }
      }
   }

   private ServerSocket getServerSocket (int port, boolean secure) throws Exception {
      String javaVersion = System.getProperty("java.version");
      if (secure) {
         // The JKS key store is read from raldabex.keys in the working directory, and its fixed
         // password unlocks both the store and the keys. Configuration.HTTPServerThreads sets the
         // accept backlog.
         SSLContext context = SSLContext.getInstance("TLS");
         KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
         KeyStore ks = KeyStore.getInstance("JKS");
         char[] kspwd = "hsycopass".toCharArray();
         ks.load(new FileInputStream("raldabex.keys"), kspwd);
         kmf.init(ks, kspwd);
         context.init(kmf.getKeyManagers(), null, null);
         SSLServerSocketFactory ssf = context.getServerSocketFactory();
         SSLServerSocket ssocket = (SSLServerSocket) ssf.createServerSocket(port, Configuration.HTTPServerThreads);
         // This filtering runs only when HTTPSCompatibility is 0 and the runtime version does not
         // start with "1.6". Protocols are removed if they contain SSLv3 or equal exactly TLSv1,
         // so TLSv1.1 and TLSv1.2 stay enabled.
         if (Configuration.HTTPSCompatibility == 0 && !javaVersion.startsWith("1.6")) {
            // drop DHE cipher suites and the SSLv3 / TLSv1 protocols
            String[] esuites = ssocket.getEnabledCipherSuites();
            Vector<String> suites = new Vector<String>();
            for (int i=0; i<esuites.length; i++) if (esuites[i].indexOf("_DHE_") == -1) suites.add(esuites[i]);
            ssocket.setEnabledCipherSuites(suites.toArray(new String[suites.size()]));
            String[] eprotocols = ssocket.getEnabledProtocols();
            Vector<String> protocols = new Vector<String>();
            for (int i=0; i<eprotocols.length; i++) if (eprotocols[i].indexOf("SSLv3") == -1 && !eprotocols[i].equals("TLSv1")) protocols.add(eprotocols[i]);
            ssocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
         }
         return ssocket;
      }
      else {
         return new ServerSocket(port);
      }
   }

   /**
    * register a Domino instance under the given key
    */
   static void registerDominoHook (String key, Domino server) {
      // As with the other tables, a new entry under an existing key replaces the old one.
      // Hashtable rejects a null key or value with a NullPointerException.
      DominoHook.put(key, server);
   }

   /**
    * register a Contatto instance under the given key
    */
   static void registerContattoHook (String key, Contatto server) {
      ContattoHook.put(key, server);
   }

   /**
    * register a duelux instance under the given key
    */
   static void registerDueluxHook (String key, Object server) {
      DueluxHook.put(key, server);
   }

   /**
    * unregister the duelux instance registered under the given key
    */
   static void unregisterDueluxHook (String key, Object server) {
      DueluxHook.remove(key);
   }

   /**
    * register a duelux FxpXt instance under the given key
    */
   static void registerDueluxFxpXtHook (String key, Object server) {
      DueluxFxpXtHook.put(key, server);
   }

   /**
    * register the password of a dummy instance under the given key
    */
   static void registerDummyHook (String key, String password) {
      DummyHook.put(key, password);
   }

   /**
    * register the single IFTTT driver name and password
    */
   public static void registerIFTTTHook (String driverName, String password) {
      // Only one pair is held, so each call overwrites the previous one.
      IFTTTDriverName = driverName;
      IFTTTPassword = password;
   }

   /**
    * check if this is an acceptable duelux URL
    * @param pathname
    * @return true if this is an acceptable duelux URL
    */
   static boolean checkDueluxURL (String pathname) {
      try {
         // "/duelux/k1/x" splits into "", "duelux", "k1", "x", and the result is true when k1 is
         // registered. A path such as "/duelux" has no third part, so the index fails and the
         // catch returns false.
         String[] sa = pathname.split("/");
         if (sa[1].equals("duelux") && DueluxHook.containsKey(sa[2])) {
            return true;
         }
         else return false;
      }
      catch (Exception e) {
         return false;
      }
   }

}
