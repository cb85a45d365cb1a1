/*
 * Opens one SSH connection using the ch.ethz.ssh2 library, then uses it to upload local files by
 * SCP and to run shell commands whose standard output lines are collected. connect must succeed
 * before put or execToStringArray, because both read the connection field; disconnect closes that
 * connection and clears the field. Each command run sets the shared stdout and stderr readers,
 * which the two line readers then consume. Failures are logged when verbose logging is on, and are
 * reported to the caller as a null or false return.
 */
package com.raldabex;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

public class SSHutil 
{
	/**
	 * Passed as both timeout arguments of Connection.connect, in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Set only on the keyboard-interactive path so that authenticationCallback can answer the
	 * server's prompt.
	 */
	private String serverPassword = null;
	private Connection connection = null;
	InputStreamReader stdout = null;
	InputStreamReader stderr = null;

	private class authenticationCallback implements InteractiveCallback 
	{
		/**
		 * Replies with the password only when the server sends exactly one prompt; for any other
		 * prompt count it returns an array of nulls of that length.
		 */
		public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) 
		{
			String[] ret = new String[numPrompts];
			if (numPrompts == 1) ret[0] = serverPassword;
			return ret;
		}
	}
	

	/**
	 * Asks the server which authentication methods remain for the user and tries the first one it
	 * supports. Returns the live connection on success. Returns null when no listed method is
	 * supported, when an attempt is rejected or when an exception occurs; a rejected attempt or an
	 * exception also closes the connection.
	 */
	public Connection connect(String host, int port, String user, String password) throws Exception
	{
		try
		{
			connection = new Connection(host, port);
			connection.connect(null, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);

			String[] authMethods = connection.getRemainingAuthMethods(user);
			// An empty method list leads to an attempt with the "none" method instead.
			if (authMethods.length == 0)
			{
				if (!connection.authenticateWithNone(user))
				{
					if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed [" + host + "]");
					try { connection.close(); } catch (Exception ecl1) {}
			        return null;
				}
				
				return connection;
			}

			// Methods are taken in the server's order, so whichever of password or
			// keyboard-interactive comes first is the one used; other names such as publickey are
			// skipped.
			for (int i = 0; i < authMethods.length; i++)
			{
				if (authMethods[i].equalsIgnoreCase("password"))
				{
					if (!connection.authenticateWithPassword(user, password))
					{
						if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed [" + host + "]");
						try { connection.close(); } catch (Exception ecl1) {}
				        return null;
					}
					
					return connection;
				}
				else if (authMethods[i].equalsIgnoreCase("keyboard-interactive"))
				{
					serverPassword = new String(password);		// read by the callback during authentication
					authenticationCallback cb = new authenticationCallback();
					if (!connection.authenticateWithKeyboardInteractive(user, cb))
					{
						if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH keyboard-interactive authentication failed [" + host + "]");
						try { connection.close(); } catch (Exception ecl1) {}
				        return null;
					}

					return connection;
				}
			}

			if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH authentication failed [" + host + "]");
		}
		catch (Exception e) 
		{ 
			// connection is still null if the constructor threw; the resulting exception is
			// swallowed here.
			try { connection.close(); } catch (Exception ecl2) {}
			if (Configuration.verboseLog) raldabex.errorLog("SSHutil - connection exception [" + host + "] - " + e.getLocalizedMessage());
		}

		return null;
	}


    /**
     * Can be called repeatedly; once the field is null, later calls do nothing.
     */
    public void disconnect()
    {
    	if (connection != null)
    	{
    		try { connection.close(); } catch (Exception ecl1) {}
    		connection = null;
    	}
    }


    /**
     * Uploads a local file to the path dest on the server and returns true only when every byte
     * was sent. dest is split at its last '/', so "/tmp/out/a.txt" becomes directory "/tmp/out"
     * and remote name "a.txt"; a dest with no '/' makes substring throw, which returns false.
     */
    public boolean put(String source, String dest)
    {
    	boolean rc;
    	SCPClient scp = null;
    	InputStream is = null;
    	OutputStream os = null;
    	SCPOutputStream scpos = null;
    	
    	try 
    	{
    		File sf = new File(source);
    		
    		// only files below the working directory may be sent
    		if (sf.getCanonicalFile().toPath().startsWith(new File(".").getCanonicalFile().toPath()))
    		{
    			int sep = dest.lastIndexOf('/');
    			byte[] buffer = new byte[8096];

    			scp = connection.createSCPClient();
    			// SCP needs the file size before the data, so the length is read here, ahead of
    			// the copy.
    			scpos = scp.put(dest.substring(sep + 1), sf.length(), dest.substring(0, sep), null);
    			os = new BufferedOutputStream(scpos);

    			is = new BufferedInputStream(new FileInputStream(sf));
    			int counter = 0;
    			int total = 0;

    			while(true)
    			{
    				// End of input is detected at the top of the next pass, so the final chunk is
    				// written before the flush. rc is false if the bytes copied differ from the
    				// announced length, for example when the file changes size during the upload.
    				if (counter == -1) 
    				{
    					os.flush();
    					rc = (total == sf.length());
    					break;
    				}

    				counter = is.read(buffer);

    				if (counter > 0) 
    				{
    					os.write(buffer, 0, counter);
    					total += counter;
    				}
    			}    			
    		}
    		else
    		{
    			rc = false;
    		}
    	}
    	catch (Exception e)
    	{
    		rc = false;
    		if (Configuration.verboseLog) raldabex.errorLog("SSHutil - put exception - " + e.getLocalizedMessage());
    	}
    	finally
    	{
    		// Any stream may still be null if the failure came before it was opened; that
    		// exception is swallowed too.
    		try { is.close(); } catch (Exception eis) {}
    		try { os.close(); } catch (Exception eos) {}
    		try { scpos.close(); } catch (Exception escpos) {}
    	}
    	
    	return rc;
    }


    @SuppressWarnings("resource")
    public String[] execToStringArray(String path, String command, int timeoutSeconds)
    {  
    	String[] ss;
    	Session session = null;
		// This is the wait for each read; for example, 5 seconds gives 5000 ms.
		final int READ_TIMEOUT_MILLIS = (timeoutSeconds * 1000);
    	Vector<String> lines = new Vector<>();

    	StringBuffer sb = new StringBuffer();
    	if (path != null) { sb.append("cd ").append(path).append("; "); }
		sb.append(command);

    	try
    	{
            session = connection.openSession();
            stdout = new InputStreamReader(session.getStdout(), "UTF-8");
            stderr = new InputStreamReader(session.getStderr(), "UTF-8");

    		session.execCommand(sb.toString());
            
            // readOutLine returns "" for an empty line, so the loop ends only at end of output or
            // when no data arrives within the timeout.
            for (String line = readOutLine(session, READ_TIMEOUT_MILLIS); line != null; line = readOutLine(session, READ_TIMEOUT_MILLIS)) 
			{
            	lines.add(line); 
			}

            // stderr is drained only after stdout has ended.
            while (readErrLine(session, READ_TIMEOUT_MILLIS) != null) {}

            // Waits for the command's exit status before the finally block closes the session.
            session.waitForCondition(ChannelCondition.EXIT_STATUS, timeoutSeconds);
    		ss = lines.toArray(new String[lines.size()]);
    	}
    	catch(Exception e)
        { 
    		ss = null;
        }
    	finally
   		{
   			try { session.close(); } catch (Exception es) {}
  			try { stdout.close(); } catch (Exception eo) {}
  			try { stderr.close(); } catch (Exception ee) {}
   		}
    	
    	return ss;
    }

    
    /**
     * Builds one line from stdout, one character at a time, for as long as the reader has
     * characters buffered or the channel reports STDOUT_DATA within the timeout. LF ends the line
     * and CR is dropped, so "a\r\n" gives "a". End of stream, a timeout or EOF returns the
     * characters collected so far, or null if there are none. An exception returns null.
     */
    private String readOutLine(Session session, int timeoutMillis) 
    {
        StringBuffer sb = new StringBuffer();

        try 
        {
            int ch;
            while (stdout.ready() || (session.waitForCondition(ChannelCondition.STDOUT_DATA, timeoutMillis) & ChannelCondition.STDOUT_DATA) != 0) 
            {
                ch = stdout.read();
                switch (ch) 
                {
                case -1:return (sb.length() == 0 ? null : sb.toString());
                case 10: return sb.toString();
                case 13: break;
                default: sb.append((char) ch);
                }
            }       
        }
        catch (Exception e) 
        {
        	return null;
        }

        return sb.length() == 0 ? null : sb.toString();
    }
    
    
    /**
     * Same procedure as readOutLine, but on the stderr reader and STDERR_DATA; it is used only to
     * drain stderr.
     */
    private String readErrLine(Session session, int timeoutMillis) 
    {
        StringBuffer sb = new StringBuffer();

        try 
        {
            int ch;
            while (stderr.ready() || (session.waitForCondition(ChannelCondition.STDERR_DATA, timeoutMillis) & ChannelCondition.STDERR_DATA) != 0) 
            {
                ch = stderr.read();
                switch (ch) 
                {
                case -1:return (sb.length() == 0 ? null : sb.toString());
                case 10: return sb.toString();
                case 13: break;
                default: sb.append((char) ch);
                }
            }       
        }
        catch (Exception e) 
        {
        	return null;
        }

        return sb.length() == 0 ? null : sb.toString();
    }
}
