package com.raldabex;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base class for I/O server drivers.
 *
 */
public class driverBase {
  private String driverName = "_NOTSET_";
  private String driverNamePrefix = "_NOTSET_.";

  ArrayBlockingQueue<String> ioqtx;

  protected static final int LIGHT = 1;
  protected static final int AUTOM = 2;
  protected static final int DIMMER = 11;
  protected static final int BINARY = 100;

  /**
   * Driver initialization.
   *
   * @param dev the name of this driver
   * @return always false
   */
  protected boolean init( String dev )
  {
    int i;

    driverName = new String( dev );
    driverNamePrefix = driverName + ".";

    i = Configuration.ioServersName.indexOf( dev );
    ioqtx = Configuration.ioQueueTx.elementAt( i );
    return( false );
  }

  /**
   * Driver life-cycle: initialization, called once before the loop.
   *
   * @param name the name of this I/O server
   * @param config the configuration of this I/O server
   * @return true when the driver is ready
   */
  public boolean init( String name, HashMap<String, String> config )
  {
    return( init( name ) );
  }

  /**
   * Driver life-cycle: one step of the main loop.
   *
   * @return false to stop the driver
   * @throws Exception on a driver error
   */
  public boolean loop() throws Exception
  {
    return( false );
  }

  /**
   * Driver life-cycle: shutdown.
   *
   * @return true when the driver has ended
   */
  public boolean end()
  {
    return( true );
  }

  /**
   * Command addressed to this driver.
   *
   * @param name the name of the element
   * @param value the value to be set
   */
  public void command( String name, String value )
  {
  }

  /**
   * User interface request addressed to this driver.
   *
   * @param session the session id
   * @param user the user id
   * @param id the request id
   * @param fields the submitted fields
   * @return the reply, or null
   */
  public String user( String session, String user, String id, HashMap<String, String> fields )
  {
    return( null );
  }

  /**
   * Enable the automatic discovery global hook.
   */
  protected void enableSystemtopoDiscovery()
  {
    Configuration.systemtopoDiscovery = true;
  }

  /**
   * Home Automation active state indicator.
   *
   * @return active indicator
   */
  protected boolean haActiveState()
  {
    return( SystemState.haActiveStateGet() );
  }

/**
 * Retrieve next sunrise time.
 *
 * @param now current time in ms
 * @param withoffset true to include the configured offset
 * @return next sunrise time in ms
 */
  protected long getNextSunrise( long now, boolean withoffset )
  {
    return( util.getNextSunrise( now, withoffset ) );
  }

/**
 * Retrieve next sunset time.
 *
 * @param now current time in ms
 * @param withoffset true to include the configured offset
 * @return next sunset time in ms
 */
  protected long getNextSunset( long now, boolean withoffset )
  {
    return( util.getNextSunset( now, withoffset ) );
  }

  /**
   * Change the value of an element in the IO map.
   *
   * @param id the id of the element, relative to this driver
   * @param value to be associated to the element (expressed as a string)
   */
  protected void ioSet( String id, String value )
  {
    SystemState.ioSet( driverNamePrefix + id, value );
  }

  /**
   * Change the value of an element in the IO map.
   *
   * @param id the id of the element, relative to this driver
   * @param value to be associated to the element (expressed as a string)
   */
  protected void ioWrite( String id, String value )
  {
    SystemState.ioWrite( driverNamePrefix + id, value );
  }

  /**
   * Change the value of an element in the IO map without logging.
   *
   * @param id the id of the element, relative to this driver
   * @param value to be associated to the element (expressed as a string)
   */
  protected void ioWriteNoLog( String id, String value )
  {
    SystemState.ioWriteNoLog( driverNamePrefix + id, value );
  }

  /**
   * Change the value of an element in the IO map without triggering events.
   *
   * @param id the id of the element, relative to this driver
   * @param value to be associated to the element (expressed as a string)
   */
  protected void ioWriteNoEvents( String id, String value )
  {
    SystemState.ioWriteNoEvents( driverNamePrefix + id, value );
  }

  /**
   * Change the value of an element in the IO map without triggering events and without logging.
   *
   * @param id the id of the element, relative to this driver
   * @param value to be associated to the element (expressed as a string)
   */
  protected void ioWriteNoEventsNoLog( String id, String value )
  {
    SystemState.ioWriteNoEventsNoLog( driverNamePrefix + id, value );
  }

  /**
   * Change the value of an element in the IO map, forced.
   *
   * @param id the id of the element, relative to this driver
   * @param value to be associated to the element (expressed as a string)
   */
  protected void ioWriteForced( String id, String value )
  {
    SystemState.ioWriteForced( driverNamePrefix + id, value );
  }

  /**
   * Change the value of an element in the IO map, forced and without logging.
   *
   * @param id the id of the element, relative to this driver
   * @param value to be associated to the element (expressed as a string)
   */
  protected void ioWriteForcedNoLog( String id, String value )
  {
    SystemState.ioWriteForcedNoLog( driverNamePrefix + id, value );
  }

  /**
   * Change the value of a device.
   *
   * @param function identifies the device function
   * @param id the id of the device, relative to this driver
   * @param value to be associated to the device (expressed as a string)
   * @param comment optional comment
   */
  protected void deviceSet( int function, String id, String value, String comment )
  {
    SystemState.deviceSet( false, function, driverNamePrefix + id, value, comment );
  }

  /**
   * Reset user interface.
   *
   * @param uiid the id of the ui to be reset
   */
  protected void uiClear( String uiid )
  {
    SystemState.uiClear( uiid );
  }

  /**
   * Change the value of an element in the user interface.
   *
   * @param uiid the id of the ui to be modified
   * @param id the id of the element, relative to this driver
   * @param attribute the attribute name
   * @param value the value to be associated to the attribute expressed as a string
   */
  protected void uiSet( String uiid, String id, String attribute, String value )
  {
    SystemState.uiSet( uiid, driverNamePrefix + id, attribute, value );
  }

  /**
   * Change the value of an element in the user interface.
   *
   * @param id the id of the element, relative to this driver
   * @param attribute the attribute name
   * @param value the value to be associated to the attribute expressed as a string
   */
  protected void uiSet( String id, String attribute, String value )
  {
    SystemState.uiSet( driverNamePrefix + id, attribute, value );
  }

  /**
   * Log message.
   *
   * @param msg the message
   */
  protected void messageLog( String msg )
  {
    raldabex.messageLog( msg );
  }

  /**
   * Log error message.
   *
   * @param msg the message
   */
  protected void errorLog( String msg )
  {
    raldabex.errorLog( msg );
  }

  /**
   * General purpose log.
   *
   * @param fn the file name
   * @param msg the message
   */
  protected void fileLog( String fn, String msg )
  {
    util.fileLog( fn, msg );
  }

  /**
   * Retrieve verbose logging setting.
   *
   * @return logging indicator
   */
  protected boolean isVerboseLog()
  {
    return( Configuration.verboseLog );
  }

  /**
   * Sleep (millisecond resolution)
   *
   * @param ms sleep for ms millisecond
   */
  protected void sleep( long ms )
  {
    try {
      Thread.sleep( ms );
    } catch( Exception e ) {}
  }

  /**
   * Sleep, given in nanoseconds (actual resolution is milliseconds)
   *
   * @param ns sleep for ns nanosecond
   */
  protected void sleepNano( long ns )
  {
    try {
      Thread.sleep( ns / 1000000 );
    } catch( Exception e ) {}
  }

  /**
   * Perform a serial port read operation.
   *
   * @param portname serial port name
   * @param timeout length argument passed to the read
   * @return read data
   */
  protected String readComm( String portname, int timeout )
  {
    return( util.readComm( portname, timeout ) );
  }

  /**
   * Perform a serial port read operation.
   *
   * @param portname serial port name
   * @param timeout length argument passed to the read
   * @return read data
   */
  protected byte[] readCommBytes( String portname, int timeout )
  {
    return( util.readCommBytes( portname, timeout ) );
  }

  /**
   * Perform a serial port write operation.
   *
   * @param portname serial port name
   * @param data string to be written
   * @return result of the write operation
   */
  protected int writeComm( String portname, String data )
  {
    return( util.writeComm( portname, data ) );
  }

  /**
   * Perform a serial port write operation.
   *
   * @param portname serial port name
   * @param bytes bytes to be written
   * @return result of the write operation
   */
  protected int writeCommBytes( String portname, byte[] bytes )
  {
    return( util.writeCommBytes( portname, bytes) );
  }

  /**
   * Close a serial port.
   *
   * @param portname serial port name
   */
  protected void closeComm( String portname )
  {
    util.closeComm( portname );
  }

  /**
   * Retrieve variable.
   *
   * @param key var name
   * @return value
   */
  protected String varGet( String key )
  {
    return( SystemState.varGet( key ) );
  }

  /**
   * Change variable value.
   *
   * @param key var name
   * @param value var value
   */
  protected void varSet( String key, String value )
  {
    SystemState.varSet( key, value );
  }

  /**
  * Send email.
  *
  * @param to recipient email address
  * @param from sender
  * @param subject message subject
  * @param body message body
  * @return result of the send operation or -1 on error
  */
  protected int sendMail( String to, String from, String subject, String body )
  {
    try {
      String[] s = to.split("@");
      if ( s.length != 2 || s[1].length() < 4 )
        return( -1 );
      if (body == null) return( -1 );
      Vector<String> v = new Vector<String>();
      v.add( body );
      return( util.sendMail( to, from, subject, v ) );
    } catch (Exception e) { return( -1 ); }
  }

  /**
  * Send email.
  *
  * @param to recipient email address
  * @param from sender
  * @param subject message subject
  * @param body list of message lines
  * @return result of the send operation or -1 on error
  */
  protected int sendMail( String to, String from, String subject, Vector<String> body )
  {
    try {
      String[] s = to.split( "@" );
      if ( s.length != 2 || s[1].length() < 4 )
        return( -1 );
      if ( body == null )
        return( -1 );
      return( util.sendMail( to, from, subject, body ) );
    } catch (Exception e) { return( -1 ); }
  }

  /**
   * Inject a user command.<p>
   * Example: user( "autom", "com2.autom.64016.open" ); user( "profile", "42.3" ); user( "display", "On" ); ...
   * Example: user( "xxx", "yyy" ) will trigger an event of the type "USERxxx" passing "yyy" as parameter.
   * @param command external command to be executed
   * @param parameter optional command parameter
   */
  protected void user( String command, String parameter )
  {
    try {
      // run the plugins processing
      if ( PluginsWrapper.interceptUserKeys( null, null, command, parameter, null ) == null ) {
        switch ( Configuration.userCommandMode ) {
          case 1:
            // run the command through the multiparameter method
            user.userCommand( command, parameter );
            break;
          case 2:
            // run the command through the dispatch method
            user.userCommand( null, command, parameter );
            break;
          case 3:
            // run the command through the full-parameter method
            user.userCommand( null, null, command, parameter );
            break;
          default:
            // run the command through the virtual remote control method
            user.virtualRemote( command, parameter );
            break;
        }
        // run the custom command method
        userCode.userCommand( null, null, command, parameter );
      }
    } catch ( Exception e ) {
    }
    events.eventsExec( "USER" + command, 0, 0, parameter );
  }

  /**
   * Audio play of a file.
   * @param params audio destination
   * @param file file to be played
   * @return result of the play request or -1 on error
   */
  protected int audioPlay( String params, File file )
  {
    try {
      return( AudioServer.file( params, file.getCanonicalPath() ) );
    } catch( Exception e ) {
      return( -1 );
    }
  }

  /**
   * Audio play of a spoken text.
   * @param params audio destination
   * @param speaker voice to be used
   * @param text text to be spoken
   * @return result of the play request
   */
  protected int audioPlay( String params, String speaker, String text )
  {
    return( AudioServer.voice( params, speaker, text ) );
  }

  /**
   * Set date and local time.
   *
   * @param year
   * @param month
   * @param day
   * @param hour
   * @param minute
   * @param second
   * @return true if success
   */
  protected boolean dateSet( int year, int month, int day, int hour, int minute, int second )
  {
    return( SystemTime.execDate( year, month, day, hour, minute, second ) );
  }

  /**
   * Perform an http get operation.
   *
   * @param address the url
   * @param user authentication user
   * @param password authentication password
   * @return response code and content separated by a colon, or null on error
   */
  protected static String urlGet( String address, String user, String password  )
  {
    String res;
    URL url;
    HttpResponse httpresp;

    try {
      url = new URL( address );
      httpresp = util.httpGet( url, user, password );
      if ( httpresp.code == -1 ) {
        res = null;
      } else {
        res = httpresp.code + ":" + httpresp.content;
      }
    } catch( Exception e ) {
      res = null;
    }

    return( res );
  }

  /**
   * Perform an http post operation and wait for response.
   *
   * @param address the url
   * @param contenttype content type of the request body
   * @param writebuffer string buffer to be sent
   * @param user authentication user
   * @param password authentication password
   * @return response code and content separated by a colon, or null on error
   */
  protected static String urlPost( String address, String contenttype, String writebuffer, String user, String password )
  {
    String res;
    URL url;
    HttpResponse httpresp;

    try {
      url = new URL( address );
      httpresp = util.httpPostRead( url, contenttype, writebuffer, user, password );
      if ( httpresp.code == -1 ) {
        res = null;
      } else {
        res = httpresp.code + ":" + httpresp.content;
      }
    } catch( Exception e ) {
      res = null;
    }

    return( res );
  }

  /**
   * Command retrieval from the driver queue.
   *
   * @param timeout 0 or less to poll without waiting, n to wait up to n milliseconds
   * @return element retrieved from queue head or null on error/timeout
   */
   protected String commandPoll( int timeout )
   {
      String cmd;

      try {
        if ( timeout > 0 ) {
          cmd = ioqtx.poll( timeout, TimeUnit.MILLISECONDS );
        } else {
          cmd = ioqtx.poll();
        }
      } catch( Exception e ) {
        cmd = null;
      }

      return( cmd );
   }

  /**
   * Request controlled shutdown.
   *
   */
  protected void exit ()
  {
    SystemState.exitRequest = true;
  }

/**
 * Request an I/O limits reservation.
 *
 * @param n reservation request
 * @return result of the reservation request
 */
protected int ioLimitsReservationRequest( int n )
{
  return( raldabex.ioLimitsReservationRequest( n ) );
}

/**
 * This method enables or disables the registration of this driver to
 * receive a main loop heartbeat.<p>
 * Only Ionopimax and Strato drivers can register.
 *
 * @param reg true to register, false to unregister
 */
protected void registerMainLoopHeartbeat( boolean reg )
{
  String invocation;

  invocation = this.getClass().getCanonicalName();
  if ( invocation.equals( "drivers.ionopimax.Driver" ) ||
       invocation.equals( "drivers.strato.Driver" ) ) {
    if ( reg ) {
      raldabex.registerMainLoopHeatbeatHook( this );
    } else {
      raldabex.unregisterMainLoopHeatbeatHook( this );
    }
  }
}

/**
 * This method enables or disables the registration of this driver to
 * the DualSD hook.<p>
 * Only Ionopimax and Strato drivers can register.
 *
 * @param reg true to register, false to unregister
 */
protected void registerDualSdSync( boolean reg )
{
  String invocation;

  invocation = this.getClass().getCanonicalName();
  if ( invocation.equals( "drivers.ionopimax.Driver" ) ||
       invocation.equals( "drivers.strato.Driver" ) ) {
    if ( reg ) {
      DualSDTools.registerHook( this );
    } else {
      DualSDTools.unregisterHook( this );
    }
  }
}

/**
 * This method registers an object as Duelux hook in the HTTP server.<p>
 * Only the Duelux driver can register.
 *
 * @param key unique key to register
 * @param server object to be associated to the key
 * @param register registration flag
 */
protected void registerDueluxHook( String key, Object server, boolean register )
{
  String invocation;

  invocation = this.getClass().getCanonicalName();
  if ( invocation.equals( "drivers.duelux.Driver" ) ) {
    if ( register ) {
      HTTPServer.registerDueluxHook( key, server );
    } else {
      HTTPServer.unregisterDueluxHook( key, server );
    }
  }
}

/**
 * This method registers a Duelux FxpXt hook in the HTTP server.<p>
 * Only the Duelux driver can register.
 *
 * @param key unique key to be registered
 * @param ip2 object to be associated to the key
 */
protected void registerDueluxFxpXtHook( String key, Object ip2 )
{
  String invocation;

  invocation = this.getClass().getCanonicalName();
  if ( invocation.equals( "drivers.duelux.Driver" ) ) {
    HTTPServer.registerDueluxFxpXtHook( key, ip2 );
  }
}

}
