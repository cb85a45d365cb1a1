/*
 * Pairs a connected socket with a flag saying whether it runs over TLS/SSL.
 */
package com.raldabex;

import java.net.Socket;

class SocketPoolItem {
   Socket socket;	    // Socket connected endpoint
   boolean secure;      // TLS/SSL connection
   
   public SocketPoolItem(Socket s, boolean secure) {
      this.socket = s;
      this.secure = secure;
   }
}
