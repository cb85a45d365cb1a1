/*
 * Runs as a thread that, for an I/O server of type 1 with a matching "hwgio_" comm port entry,
 * takes that server's socket and the port's transmit queue. It first sends five serial
 * configuration sequences built from the port's parameters and flushes them. It then drains the
 * queue to the socket, escaping 0xFF bytes, until an exception sets quit. Writes lock on the
 * socket so they don't interleave with other users of the same socket.
 */
package com.raldabex;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class ioCommWriter extends Thread
{
  /**
   * Set to the current time on every loop pass, including poll timeouts, so while running it
   * advances at least every ten seconds; it stays 0 if the loop never runs.
   */
  public long heartbeat = 0;
  public boolean quit;

  private int ioIndex;
  private Socket sock;
  private BufferedOutputStream out;
  private ArrayBlockingQueue<byte[]> commQueueTx = null;
  // serial port configuration sequences, parameter bytes filled in at run time
  private final byte[] baudCommand = { (byte) 0xFF, (byte) 0xFA, 44, 1, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xF0 };
  private final byte[] datasizeCommand = { (byte) 0xFF, (byte) 0xFA, 44, 2, 0, (byte) 0xFF, (byte) 0xF0 };
  private final byte[] parityCommand = { (byte) 0xFF, (byte) 0xFA, 44, 3, 0, (byte) 0xFF, (byte) 0xF0 };
  private final byte[] stopsizeCommand = { (byte) 0xFF, (byte) 0xFA, 44, 4, 0, (byte) 0xFF, (byte) 0xF0 };
  private final byte[] controlCommand = { (byte) 0xFF, (byte) 0xFA, 44, 5, 0, (byte) 0xFF, (byte) 0xF0 };

  // constructor
  public ioCommWriter( int index )
  {
    this.ioIndex = index;
  }

  public void run()
  {
    int i, iotype;

    // serial port
    iotype = Configuration.ioServersType.elementAt( ioIndex );
    // Any other server type, or no matching port id, makes run return at once without logging
    // anything.
    if ( iotype == 1 )
    {
      i = Configuration.CommPortsId.indexOf( "hwgio_" + Configuration.ioServers.elementAt( ioIndex ) );
      if ( i >= 0 )
      {
        // retrieve my queue
        commQueueTx = Configuration.CommPortsQueueTx.elementAt( i );
        try
        {
          sock = SystemState.ioServersSocket[ioIndex];
          out = new BufferedOutputStream( sock.getOutputStream() );
          quit = false;
        } catch ( Exception e )
        {
          raldabex.errorLog( "ioCommWriter - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage() );
          quit = true;
        }
        try
        {
          Integer params[] = Configuration.CommPortsParams.elementAt( i );
          // baud
          final int value = params[0];
          // The baud rate goes in big-endian, most significant byte first; for example 9600
          // (0x00002580) fills bytes 4 to 7 with 0, 0, 0x25, 0x80.
          baudCommand [4] = (byte)( value >>> 24 );
          baudCommand [5] = (byte)( value >>> 16 );
          baudCommand [6] = (byte)( value >>>  8 );
          baudCommand [7] = (byte)( value );
          synchronized (sock) {
            out.write( baudCommand );
          }
          // data
          final int data = params[1];
          datasizeCommand[4] = (byte)data;
          synchronized (sock) {
            out.write( datasizeCommand );
          }
          // parity
          final int paritydev = params[3];
          // Parity and flow values are sent one above the stored setting, so a stored 0 goes out
          // as 1; stop size comes from params[2], not params[3].
          final int parity = paritydev + 1;
          parityCommand[4] = (byte)parity;
          synchronized (sock) {
            out.write( parityCommand );
          }
          // stop
          final int stop = params[2];
          stopsizeCommand[4] = (byte)stop;
          synchronized (sock) {
            out.write( stopsizeCommand );
          }
          // flow
          final int flowdev = params[4];
          final int flow = flowdev + 1;
          controlCommand[4] = (byte)flow;
          synchronized (sock) {
            out.write( controlCommand );
            out.flush(); // settings sent now, not held until the first data
          }
        } catch ( Exception e )
        {
          raldabex.errorLog( "ioCommWriter - Serial port configuration error ["+ioIndex+"] - "+e.getLocalizedMessage() );
          quit = true;
        }

        raldabex.messageLog( "ioCommWriter ["+ioIndex+"] started" );
        while ( !quit ) {
          try
          {
            // The ten-second bound lets the loop recheck quit and refresh heartbeat even when
            // nothing is queued.
            byte[] data = commQueueTx.poll( 10, TimeUnit.SECONDS );
            if ( data != null ) {
              for ( i=0; i<data.length; i++ ) {
                synchronized (sock) {
                  // duplicate 0xFF which is protocol escape
                  if ( data[i] == (byte)-1 ) out.write( data[i] );
                  out.write( data[i] );
                }
              }
              out.flush();
            }
            heartbeat = System.currentTimeMillis();
          }
          catch( Exception e ) {
            // Any write or queue failure ends the thread; the socket is not reopened here.
            raldabex.errorLog( "ioCommWriter - Generic exception ["+ioIndex+"] - "+e.getLocalizedMessage() );
            quit = true;
          }
        }
      }
    }
  }
}
