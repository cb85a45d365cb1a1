/*
 * Holds one captured bus frame as a timestamp, source and destination addresses, and raw payload
 * bytes, plus a shared time-of-day formatter.
 */
package plugins.knxutil;

import java.text.SimpleDateFormat;

public class Frame {
    final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
    
    final long ts;
    final String source;
    final String destination;
    final byte []data;

    public Frame(long ts, String sourceAddr, String destAddr, byte[] data) {
        this.ts = ts;
        this.source = sourceAddr;
        this.destination = destAddr;
        this.data = data;
    }
}
