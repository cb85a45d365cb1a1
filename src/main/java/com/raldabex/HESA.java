/*
 * Behaves as INIM but rewrites the Q15, Q50 and Q100 tokens in its configured option string before
 * monitoring. It also XORs every byte sent and received with 0x5a.
 */
package com.raldabex;

import java.io.IOException;

public class HESA extends INIM {

   public static final String [] WebObjects = {"hesa"};

   void monitor (int ioIndex, ioMonitor me) {
      String opts = Configuration.ioServersOptions.get(ioIndex);
      opts = opts.replace("Q15", "515");
      opts = opts.replace("Q50", "1050");
      opts = opts.replace("Q100", "10100");
      // The rewritten options are stored back before super.monitor runs, so the parent reads them
      // from the configuration.
      Configuration.ioServersOptions.set(ioIndex, opts);
      super.monitor(ioIndex, me);
   }

   protected String getIniFile () {
      return "hesa.ini";
   }

   protected byte[] send (byte[] data, int respLen) throws IOException {
      byte[] xored = new byte[data.length];
      for (int i=0; i<data.length; i++) xored[i] = (byte)(data[i] ^ 0x5a);
      byte[] resp = super.send(xored, respLen);
      for (int i=0; i<resp.length; i++) resp[i] ^= 0x5a;
      return resp;
   }

}
