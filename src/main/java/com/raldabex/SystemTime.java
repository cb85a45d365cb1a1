package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

class SystemTime {

  /** Set the system date and local time (date -s); true on success. */
  public static boolean execDate( int year, int month, int day, int hour, int minute, int second )
  {
    // Zero-padded fields give date the fixed YYYY-MM-DD hh:mm:ss layout.
    String date = String.format( "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second );
    try {
      Process p = new ProcessBuilder( "date", "-s", date ).redirectErrorStream( true ).start();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Output is drained before waitFor so a full pipe cannot block the child; stderr is merged
      // so failure text reaches the log.
      try ( InputStream in = p.getInputStream() ) {
        in.transferTo( out );
      }
      int rc = p.waitFor();
      if ( rc == 0 ) {
        if ( Configuration.verboseLog ) raldabex.messageLog( "SystemTime - date set [" + date + "]" );
        return( true );
      }
      raldabex.errorLog( "SystemTime - date set failed [" + date + "] exit " + rc + ": " + out.toString().trim() );
    } catch( Exception e ) {
      raldabex.errorLog( "SystemTime - date set failed [" + date + "] " + e.getLocalizedMessage() );
    }
    return( false );
  }
}
