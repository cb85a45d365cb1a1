package com.raldabex;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Base class of com.raldabex.user and of the plug-ins: the static API they use.
 *
 */
public class userBase {

  // I/O servers (indexes) whose restart was requested, read by the main loop
  private static final HashSet<Integer> ioServersRestartRequests = new HashSet<Integer>();

  // running scheduler threads, one per group
  private static final Hashtable<String, SchedulerServer> schedulerServers = new Hashtable<String, SchedulerServer>();

  /** Error log. */
  public static void errorLog( String s )
  {
    raldabex.errorLog( s );
  }

  /** General purpose log. */
  public static void messageLog( String s )
  {
    raldabex.messageLog( s );
  }

  /** Sleep (millisecond resolution). */
  public static void sleep( int ms )
  {
    // An interrupt ends the sleep early and is swallowed, so the caller can't tell how long it
    // slept.
    try {
      Thread.sleep( ms );
    } catch( Exception e ) {}
  }

  /** Retrieve an I/O state ("ioserver.name"), null when unknown. */
  public static String ioGet( String id )
  {
    return( SystemState.ioGet( id ) );
  }

  /** Send a command to an I/O ("ioserver.name"). */
  public static void ioSet( String id, String value )
  {
    SystemState.ioSet( id, value );
  }

  /** Retrieve variable. */
  public static String varGet( String key )
  {
    return( SystemState.varGet( key ) );
  }

  /** Change variable value. */
  public static void varSet( String key, String value )
  {
    SystemState.varSet( key, value );
  }

  /** Set a UI attribute for all the sessions. */
  public static void uiSet( String id, String attr, String value )
  {
    SystemState.uiSet( id, attr, value );
  }

  /** Set a UI attribute for one session. */
  public static void uiSet( String session, String id, String attr, String value )
  {
    SystemState.uiSet( session, id, attr, value );
  }

  /** Retrieve a UI attribute set for all the sessions. */
  public static String uiGet( String id, String attr )
  {
    return( SystemState.uiGet( id, attr ) );
  }

  /** Retrieve a UI attribute of one session. */
  public static String uiGet( String session, String id, String attr )
  {
    return( SystemState.uiGet( session, id, attr ) );
  }

  /** Clear the UI attributes of a session. */
  public static void uiClear( String session )
  {
    SystemState.uiClear( session );
  }

  /** Perform an http get operation: "code:content", or null on error. */
  public static String urlGet( String address, String user, String password )
  {
    return( driverBase.urlGet( address, user, password ) );
  }

  /** Perform a serial port read operation. */
  public static String readComm( String commport, int len )
  {
    return( util.readComm( commport, len ) );
  }

  /** Perform a serial port write operation. */
  public static void writeComm( String commport, String data )
  {
    util.writeComm( commport, data );
  }

  /** Store a properties file safely (temporary file, then rename). */
  public static void safePropertiesStore( Properties ini, String fileName )
  {
    util.safePropertiesStore( ini, fileName );
  }

  /** Connection to the Raldabex database. */
  public static Connection getRaldabexDBConnection()
  {
    return( SystemState.getRaldabexDBConnection() );
  }

  /** High availability: true when this node is the active one. */
  public static boolean haActiveState()
  {
    return( SystemState.haActiveStateGet() );
  }

  /** Start (or restart) a program timer that fires after the given seconds. */
  public static void programTimerSet( String name, int seconds )
  {
    SystemState.programTimerSet( name, seconds );
  }

  /** Request the restart of an I/O server (the main loop performs it). */
  public static void ioServersRestart( String name )
  {
    // A missing server list or an unknown name is only logged. The index is the one the main
    // loop's I/O arrays use.
    int i = ( Configuration.ioServersName == null ) ? -1 : Configuration.ioServersName.indexOf( name );
    if ( i < 0 ) {
      raldabex.errorLog( "ioServersRestart - unknown I/O server [" + name + "]" );
      return;
    }
    // The set is shared with the main loop; repeated requests made before it checks collapse into
    // one restart.
    synchronized( ioServersRestartRequests ) {
      ioServersRestartRequests.add( i );
    }
    raldabex.messageLog( "ioServersRestart - restart requested [" + name + "]" );
  }

  /** Main loop side of ioServersRestart: true (once) when a restart of that I/O server was requested. */
  static boolean ioServersRestartRequest( int ioIndex )
  {
    synchronized( ioServersRestartRequests ) {
      // remove answers true only when the index was present, so each request is seen once.
      return( ioServersRestartRequests.remove( ioIndex ) );
    }
  }

  /** Register (or update) a schedule: userCode.SchedulerEvent(group, name) every intervalMillis. */
  public static void schedulerRegister( String group, String name, int intervalMillis )
  {
    // The class lock keeps two first callers from each creating the map.
    synchronized( userBase.class ) {
      if ( Configuration.schedulerGroups == null )
        Configuration.schedulerGroups = new Hashtable<String, Hashtable<String, Integer>>();
    }
    synchronized( Configuration.schedulerGroups ) {
      Hashtable<String, Integer> scheds = Configuration.schedulerGroups.get( group );
      if ( scheds == null ) {
        scheds = new Hashtable<String, Integer>();
        Configuration.schedulerGroups.put( group, scheds );
      }
      // Registering a name again replaces its interval.
      scheds.put( name, intervalMillis );
      // Bumped on every change to the groups.
      Configuration.schedulerGroupsRefresh++;
      // a server quits (under this lock) when it finds its group empty
      SchedulerServer server = schedulerServers.get( group );
      // A new server starts when the group has none, or its old one has quit or ended, so every
      // group with schedules has one running.
      if ( server == null || server.quit || !server.isAlive() ) {
        server = new SchedulerServer( group );
        schedulerServers.put( group, server );
        server.start();
      }
    }
  }

  /** Remove a schedule; the group's scheduler quits when its group is empty. */
  public static void schedulerRemove( String group, String name )
  {
    // Nothing was ever registered, so there is nothing to remove.
    if ( Configuration.schedulerGroups == null )
      return;
    synchronized( Configuration.schedulerGroups ) {
      Hashtable<String, Integer> scheds = Configuration.schedulerGroups.get( group );
      // An unknown group or name changes nothing, and the refresh counter is not bumped.
      if ( scheds == null || scheds.remove( name ) == null )
        return;
      // Dropping an empty group is what lets its server quit.
      if ( scheds.isEmpty() )
        Configuration.schedulerGroups.remove( group );
      Configuration.schedulerGroupsRefresh++;
    }
  }

  /** Inject a user command: user/plug-ins processing, then the "USER" + cmd event. */
  public static void user( String cmd, String param )
  {
    // Each call gets a new driverBase.
    new driverBase().user( cmd, param );
  }

  /** Default user command handler (userCommandMode 1), hidden by com.raldabex.user. */
  public static String userCommand( String command, String param )
  {
    return( null );
  }

  /** Default user command handler (userCommandMode 2), hidden by com.raldabex.user. */
  public static String userCommand( String userId, String command, String param )
  {
    return( null );
  }

  /** Default user command handler (userCommandMode 3), hidden by com.raldabex.user. */
  public static String userCommand( String session, String userId, String command, String param )
  {
    return( null );
  }

  /** Default virtual remote control handler, hidden by com.raldabex.user. */
  public static int virtualRemote( String command, String param )
  {
    return( 0 );
  }

  /** Default I/O server startup handler, hidden by com.raldabex.user. */
  public static void IOStartupEvent( int ioIndex )
  {
  }

  // Modbus master requests (see Modbus): the port is a comm port, an I/O server or "host[:port]"; reply data or null

  public static byte[] modbusReadCoils( String port, int unitId, int address, int count )
  {
    return( Modbus.readCoils( port, unitId, address, count ) );
  }

  public static byte[] modbusReadHoldingRegisters( String port, int unitId, int address, int count )
  {
    return( Modbus.readHoldingRegisters( port, unitId, address, count ) );
  }

  public static byte[] modbusReadInputRegisters( String port, int unitId, int address, int count )
  {
    return( Modbus.readInputRegisters( port, unitId, address, count ) );
  }

  public static byte[] modbusWriteSingleRegister( String port, int unitId, int address, byte[] value )
  {
    return( Modbus.writeSingleRegister( port, unitId, address, value ) );
  }

  public static byte[] modbusWriteMultipleRegisters( String port, int unitId, int address, byte[] values )
  {
    return( Modbus.writeMultipleRegisters( port, unitId, address, values ) );
  }

  /**
   * Both masks need at least 2 bytes and only the first two are used, swapped, e.g. {0x0F, 0xF0}
   * is passed on as {0xF0, 0x0F}.
   */
  public static byte[] modbusWriteMaskRegister( String port, int unitId, int address, byte[] andMask, byte[] orMask )
  {
    // the masks come low byte first
    return( Modbus.writeMaskRegister( port, unitId, address, new byte[] { andMask[1], andMask[0] }, new byte[] { orMask[1], orMask[0] } ) );
  }

  public static byte[] modbusReadWriteMultipleRegisters( String port, int unitId, int readAddress, int readCount, int writeAddress, byte[] values )
  {
    return( Modbus.readWriteMultipleRegisters( port, unitId, readAddress, readCount, writeAddress, values ) );
  }
}
