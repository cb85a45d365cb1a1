/*
 * Drives a networked TV over TCP by sending framed key events. init builds the address from the
 * "host" and "port" config entries and connects. connect sends an app-name frame and a
 * registration frame, then expects the access-granted reply. command("send") and user() both end
 * in sendKey, which reconnects when needed and closes the socket when a reply is bad. loop sends a
 * keepalive key when no reply has arrived for over ten seconds. Socket writes and reads are
 * guarded by the lock on this, so one request/response exchange runs at a time.
 */
package drivers.samsungtv;

import com.raldabex.driverBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 55000;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	
	private static final String THISAPPNAME = "controller.example";
	/**
	 * connect compares the whole reply payload against these four bytes.
	 */
	private static final byte[] RESPONSE_DATA_ACCESS_GRANTED = new byte[] { 100, 0, 1, 0 };

	private static final int COMMAND_SEND_INTERVAL = 500;
	
	private InetSocketAddress address = null;
	private Socket sock = null;
	private BufferedInputStream in = null;
	private BufferedOutputStream out = null;
	/**
	 * Time of the last key send that got a well-formed reply; zero until then.
	 */
	private long timestamp = 0;
	
	public boolean init(String name, HashMap<String, String> config) {
		
		super.init(name);

		try {

			// A missing or non-numeric port makes init return false. A failed connect only reports
			// offline, because sendKey retries the connection later.
			address = new InetSocketAddress(config.get("host"),Integer.parseInt(config.get("port")));
			
			if(!connect()) {
				
				this.ioWrite("connection","offline");
				
			}

		} catch (Exception e) {
			
			return false;
			
		}

		return true;
	}

	public boolean loop() {
		
		try {

			sleep(2000);
			
			// Because timestamp starts at zero, the first call already sends "KEY_KEEPALIVE", and
			// later ones send it after 10 s without a reply.
			if(timestamp<System.currentTimeMillis()-10000) {
				
				sendKey("keepalive");
				
			}
			
		} catch (Exception e) {
			
			return false;
			
		}

		return true;
	}
	
	public boolean end() {
	
		disconnect();
		
		return true;
	}
	
	public String user(String session, String user, String id, HashMap<String, String> fields) {

		try {
			
			// "MUTE" or "MUTE/down" sends once, "MUTE/repeat" sends three times 500 ms apart, and
			// any other mode sends nothing.
			String[] ida = id.split("/");
			
			if (ida.length == 1 || ida[1].equalsIgnoreCase("down")) {
			
				this.ioSet("send", ida[0]);

			} else if (ida[1].equalsIgnoreCase("repeat")) {
				
				for(int i = 0; i < 3; i++) {

					this.ioSet("send", ida[0]);

					sleep(COMMAND_SEND_INTERVAL);

				}

			}

			return "";


		} catch (Exception e) {

			// An empty string means accepted; any exception gives "nack".
			return "nack";

		}

	}

	public void command(String name, String value) {
		
		try {

			// Other names and all exceptions are ignored silently.
			if (name.equalsIgnoreCase("send")) {

				sendKey(value);

			}
			
		} catch (Exception e) {
			
		}
		
	}

	// ----------------------------
	// internal methods:
	// ----------------------------

	private boolean connect() {

		try {
		
			synchronized (this) {
				
				sock = new Socket();
				sock.connect(address,6000);
				// A 10 s read timeout makes readResponse return null instead of blocking forever.
				sock.setSoTimeout(10000);
				in = new BufferedInputStream(sock.getInputStream());
				out = new BufferedOutputStream(sock.getOutputStream());
				// Every message is a zero byte, the framed app name, then a framed body.
				out.write((int) 0);
				out.write( frame(THISAPPNAME) ); // App name
				out.write( registrationFrame() ); // App registration
				out.flush();
				
				if (Arrays.equals(readResponse(), RESPONSE_DATA_ACCESS_GRANTED)) {
					
					ioWrite("connection", "online");
					
					return true;
					
				}
				
			}

		} catch (Exception e) {
			
		}
		
		return false;
		
	}

	private boolean disconnect() {

		if (connectionCheck()) {

			try {

				sock.close();
				
				ioWrite("connection", "offline");
				
				return true;

			} catch (Exception e) {
				
			}

		}
		
		return false;
		
	}

	private boolean connectionCheck() {

		if (sock != null && !sock.isClosed() && sock.isConnected()) {

			return true;

		}

		return false;

	}

	// ----------------------------
	// specific Samsung TV stuff:
	// ----------------------------
	private void sendKey(String key) {

		// If the reconnect fails, the key is dropped, but the pause below still applies.
		if (connectionCheck() || connect()) {
			
			synchronized (this) {
				
				try {

					out.write((int) 0);
					out.write( frame(THISAPPNAME)); // App name
					out.write( keyFrame("KEY_" + key.toUpperCase())); // Send a key event
					out.flush();

					byte[] data = readResponse();
					
					if (data != null) {
						
						timestamp = System.currentTimeMillis();
						
					} else {
						
						// A malformed or timed-out reply closes the socket, so the next send
						// reconnects.
						disconnect();
						
					}

				} catch (Exception e) {
					
					disconnect();
					
				}
				
			}

		}

		sleep(COMMAND_SEND_INTERVAL);

	}

	private byte[] readResponse() {

		try {

			// Reads a type byte 0-2, a length with zero high byte, and that many skipped bytes,
			// then a second length and its payload. For example, 0, 3,0, x,y,z, 4,0, 100,0,1,0
			// returns {100,0,1,0}.
			int i = in.read();
			
			if(i < 0 || i > 2) {
				
				return null;
				
			}
			
			i = in.read();
			
			if (i <= 0 || in.read() != 0 || i != in.skip(i)) {
				
				return null;
				
			}

			i = in.read();

			if (i <= 0 || in.read() != 0) {
				
				return null;
				
			}

			byte[] data = new byte[i];
			
			// The whole payload must arrive in one read, or the reply counts as bad.
			int r = in.read(data);
			
			if (r != i) {
				
				return null;
				
			}

			return data;
			
		} catch (Exception e) {
			
			return null;
			
		}

	}

	private byte[] frame(byte[] data) throws Exception {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		// write(int) keeps only the low eight bits, and the high length byte is always zero, so
		// prefixes describe lengths up to 255.
		bout.write(data.length);
		bout.write((int) 0);
		bout.write(data);

		return bout.toByteArray();
		
	}

	private byte[] frame(String text) throws Exception {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStreamWriter sout = new OutputStreamWriter(bout);
		// The prefix counts characters while the bytes use the default charset, so the two agree
		// for ASCII text.
		bout.write(text.length());
		bout.write((int) 0);
		sout.write(text);
		sout.flush();
		
		return bout.toByteArray();
		
	}

	private byte[] frame64(String text) throws Exception {

		// Eight-byte "KEY_MUTE" becomes 12 Base64 characters framed with the prefix 12,0.
		return frame(Base64.encodeBase64String(text.getBytes()));
		
	}

	private byte[] registrationFrame() throws Exception {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Marker byte, a zero, and then the local IP, the MAC text and the client label, each as
		// Base64 frames; the body is framed again.
		bout.write(0x64);
		bout.write((int) 0);
		// Needs a connected socket for its local address, so it only works inside connect.
		bout.write(frame64(sock.getLocalAddress().getHostAddress()));
		bout.write(frame64(getHardwareAddress()));
		bout.write(frame64("RALDABEX "));

		return frame(bout.toByteArray());
		
	}

	private byte[] keyFrame(String key) throws Exception {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Three zero bytes, then the Base64 key frame, and the whole body is framed again.
		bout.write((int) 0);
		bout.write((int) 0);
		bout.write((int) 0);
		bout.write(frame64(key));

		return frame(bout.toByteArray());
		
	}

	private String getHardwareAddress() throws Exception {

		// Only a non-loopback interface owning the socket's local address counts; returning null
		// makes frame64 throw, so connect fails.
		Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
		
		while (eni.hasMoreElements()) {
			
			NetworkInterface ni = eni.nextElement();
			byte[] hw = ni.getHardwareAddress();
			
			if ((!ni.isLoopback()) && hw != null) {
				
				Enumeration<InetAddress> eaddr = ni.getInetAddresses();
				
				while (eaddr.hasMoreElements()) {
					
					InetAddress addr = eaddr.nextElement();
					
					if (addr.equals(sock.getLocalAddress())) {
						
						StringBuffer sb = new StringBuffer();
						
						for (int i = 0; i < hw.length; i++) {
							
							if (i > 0) {
								
								sb.append('-');
								
							}
							
							String b = Integer.toHexString(hw[i] & 0xFF).toUpperCase();
							
							// Pads single hex digits so byte 0x5 prints as "05", giving
							// "0A-05-..." style text.
							if (b.length() == 1) {
								
								sb.append('0');
								
							}
							
							sb.append(b);
							
						}
						
						return sb.toString();
						
					}
					
				}
				
			}
			
		}
		
		return null;
	}
	
}
