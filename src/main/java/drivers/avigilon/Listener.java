/*
 * Thread that serves one TCP client at a time on the given port and checks each client against
 * allowedhost. For an accepted client it publishes writer and sets isConnected so Driver.command
 * can send lines. It reads and discards the client's lines until "quit" or end of stream, then
 * closes the socket and accepts the next client. A rejected client is closed at once. Any
 * IOException ends the thread with restart set, which Driver.loop polls.
 */
package drivers.avigilon;

import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class Listener extends Thread 
{
	private int port = 10001;
	private String allowedhost = "";
	private String myname;
	
	public PrintWriter writer;
	public boolean isConnected = false;
	public Socket socket;
	public ServerSocket serverSocket;
	public boolean restart = false;

	
    public Listener(int p,String n, String h)
    {
    	port = p;
    	myname = n;
    	allowedhost = h;
    }

    @Override
    public void run() {
        // The server socket is also stored in the field so Driver.end can close it, which makes
        // accept throw and ends the thread through the catch.
        try (ServerSocket serverSocket = this.serverSocket = new ServerSocket(port)) {
            while(true)
            {
                socket = serverSocket.accept();
                userBase.messageLog(myname+": client connected: "+socket.getRemoteSocketAddress().toString());

               // Starts as rejected; only the two checks below can admit the client.
               boolean quit = true;
               if(allowedhost.equals("0.0.0.0"))
               {
            		quit = false;
            		userBase.messageLog(myname+": accepting every host");
               }
               else if (isAllowedHost(socket.getInetAddress()))
               {
            		userBase.messageLog(myname+": the host is accepted");
            		quit = false;
               }

               if(!quit)
               {
            		isConnected = true;

            		InputStream input = socket.getInputStream();
            		BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            		OutputStream output = socket.getOutputStream();
            		// Autoflush makes each println from Driver.command go out immediately.
            		writer = new PrintWriter(output, true);

            		// read until the client sends "quit" or closes the connection
            		String line;
            		// Incoming data is not processed; this loop only waits for the session to end.
            		do {
            			line = reader.readLine();
            		} while (line != null && !line.equals("quit"));

            		userBase.messageLog(myname+": client disconnected: "+socket.getRemoteSocketAddress().toString());

            		input.close();
            		writer.close();

            		socket.close();
            		isConnected = false;
            		continue;
               }
               userBase.messageLog(myname+": the host is not accepted");
               socket.close();
               isConnected = false;

             }
         } catch (IOException ex) {
                isConnected = false;
                restart = true;
          }
     }

    /**
     * Compares the remote IP text against allowedhost first, then resolves allowedhost as a name
     * and matches any of its addresses; a name that cannot be resolved rejects the client.
     */
    private boolean isAllowedHost(InetAddress remote) {
        if (remote == null || allowedhost == null) return false;
        if (remote.getHostAddress().equals(allowedhost)) return true;
        try {
            for (InetAddress a : InetAddress.getAllByName(allowedhost)) {
                if (a.equals(remote)) return true;
            }
        } catch (UnknownHostException e) {
            return false;
        }
        return false;
    }
	
}
