/*
 * Runs an SMTP listener as a driver. init reads "port", "rawbody" and "threads" from the config,
 * falling back to defaults on missing or out-of-range values, then starts an SMTPServer daemon
 * thread and reports whether it started. loop polls every five seconds and reports whether that
 * thread is still alive. end asks the server to stop. ioWriteInternal lets the request processors
 * publish each parsed mail.
 */
package drivers.smtpserver;

import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.util.HashMap;

public class Driver extends driverBase
{
	public static final int DEFAULTSOCKETPORT=25;
	public static final boolean SHUTDOWNWHENSLAVE=false;
	public static final int DEFAULTTHREADS=4;
	public static final int DEFAULTINBOXSIZE=32;

	// attributes
	boolean rawBody=false;

	private int port=DEFAULTSOCKETPORT;
	private int threads=DEFAULTTHREADS;

	private SMTPServer smtpserver=null;

	// When driver starts
	public boolean init(String name,HashMap<String,String> config)
	{
		super.init(name);
		
		try
		{
			// A missing or non-numeric value makes parseInt throw, so the default stays; for
			// example "70000" parses but is out of range, so the port falls back to 25.
			port=Integer.parseInt(config.get("port"));
			if (port<1 || port>65535)
				port=DEFAULTSOCKETPORT;
		}
		catch (Exception e) { }
		
		try
		{
			// parseBoolean never throws; null or any text other than "true" (ignoring case) gives
			// false.
			rawBody=Boolean.parseBoolean(config.get("rawbody"));
		}
		catch (Exception e) { }
		
		try
		{
			// "0" or a negative count falls back to 4 worker threads.
			threads=Integer.parseInt(config.get("threads"));
			if (threads<1)
				threads=DEFAULTTHREADS;
		}
		catch (Exception e) { }
		
		// Return false on failure
		
		raldabex.messageLog("Starting SMTP Server");

		try
		{
			smtpserver=new SMTPServer(this,port,threads);
			// A daemon thread does not keep the JVM running on its own.
			smtpserver.setDaemon(true);
			smtpserver.start();

			return true;
		}
		catch (Exception e)
		{
			raldabex.errorLog("SMTP server not started because of: "+e.getClass()+" - "+e.getLocalizedMessage());
		}
		
		return false;
	}

	// Called repeatedly while driver is running.
	// Sleeps briefly so this is not "hot".
	public boolean loop()
	{
		try { Thread.sleep(5000); } catch (Exception e) { }
		
		// Becomes false once the server's run method has returned.
		return smtpserver.isAlive();
	}

	// When driver stops.
	public boolean end()
	{
		// Only sets the stop flag; the accept loop notices it within its 2 second accept timeout.
		smtpserver.quit();
		return true;
	}
	
	/**
	 * Package-level access, so RequestProcessor can push results through ioWriteForced.
	 */
	void ioWriteInternal(String io,String values)
	{
		ioWriteForced(io,values);
	}
}
