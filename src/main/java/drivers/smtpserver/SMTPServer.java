/*
 * Listens for SMTP connections on its own thread. The constructor binds the port and throws if it
 * cannot, which Driver reports. run starts the RequestProcessor workers, then accepts sockets in a
 * loop that checks the stop flag between 2 second accept timeouts. It gives each socket a 60
 * second read timeout, hands it to RequestProcessor.processRequest, and closes the listener once
 * quit is called.
 */
package drivers.smtpserver;

import com.raldabex.raldabex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class SMTPServer extends Thread
{
	static final int MAX_BODY_LINES=64;
	
	private ServerSocket server;
	private boolean stop=false;
	/**
	 * Static, so workers are started only by the first server run in this JVM.
	 */
	private static boolean processorsInitialized=false;
	
	private int numThreads;
	private Driver driver;
	
	SMTPServer(Driver driver,int port,int numThreads) throws Exception
	{
		this.driver=driver;
		server=new ServerSocket(port);
		this.numThreads=numThreads;
	}
	
	public void run()
	{
		if (!processorsInitialized)
		{
			for (int i=0;i<numThreads;i++)
			{
				Thread t=new Thread(new RequestProcessor(driver));
				t.start();
			}
			
			processorsInitialized=true;
		}

		raldabex.messageLog("SMTP server accepting connections on port: "+server.getLocalPort());
		
		while
		(
			!stop
		)
		{
			try
			{
				// A timed-out accept throws SocketTimeoutException, which the IOException catch
				// ignores before rechecking stop.
				server.setSoTimeout(2000); // Timeout for accept call (in ms) - affects time to wait for thread close
				Socket request=server.accept();
				// A client silent for 60 seconds makes the worker's read throw, ending that
				// session.
				request.setSoTimeout(60000);
				
				RequestProcessor.processRequest(request);
			}
			catch (IOException e)
			{
			}
		}
		
		try
		{
			server.close();
		}
		catch (IOException e)
		{
		}
	}

	public void quit()
	{
		stop=true;
	}
}
