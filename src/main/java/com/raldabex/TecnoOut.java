/*
 * Drives an alarm panel over one of two links chosen at construction: a TCP socket when an address
 * is given, otherwise a named serial port reached through user.readComm and user.writeComm, with
 * each byte carried as two hex characters. Each request builds a frame with commandFrame (start
 * byte, packed user code, command, data length, data, two CRC bytes), sends it, reads a reply
 * whose length is worked out from the request, and accepts the reply only if crccheck passes. On
 * TCP, connect must run first: it sends a random IV and resets the AES feedback state that encrypt
 * and decrypt carry from one call to the next. Request methods are synchronized so that one
 * exchange finishes before another starts on the shared link and cipher state, and failures come
 * back as null, false or -1 instead of exceptions.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class TecnoOut
{
	private String		serverName = null;
	private String		userCode;
	private String		commport;			// communication port
	/**
	 * Feedback register for outgoing bytes; after each block it holds the last 16 ciphertext bytes
	 * sent, which seed the next keystream block.
	 */
	private byte[]		ive;
	/**
	 * Feedback register for incoming bytes, kept in step with the peer by storing each received
	 * ciphertext byte.
	 */
	private byte[]		ivd;
	/**
	 * Keystream bytes still unused in ive; 0 forces a fresh AES block before the next byte is
	 * encrypted.
	 */
	private int			bye = 0;
	/**
	 * Keystream bytes still unused in ivd, counted down the same way as bye.
	 */
	private int			byd = 0;
	private InetSocketAddress	address = null;
	/**
	 * Used as the AES key, so it must be 16, 24 or 32 bytes long; the first constructor keeps this
	 * preallocated 16-byte array when null is passed.
	 */
	private byte[]		passPhrase = new byte[16];
	private Cipher		cipher = null;
	private Cipher		decipher = null;
	private Socket		sock = null;
	private BufferedInputStream		bin = null;
	private BufferedOutputStream	bout = null;
	
	private boolean		log = false;

	/**
	 * Frame start marker the serial reader scans for; it is the same byte commandFrame writes at
	 * offset 0.
	 */
	private final byte[]	STX = {0x02};

	/**
	 * TCP mode: a non-null address makes every method take the socket and encryption path.
	 */
	public TecnoOut (String serverName, InetSocketAddress address, byte[] passPhrase, String userCode)
	{
		this.serverName = serverName;
		this.address = address;
		this.commport = null;
		this.userCode = userCode;
		if (passPhrase != null) this.passPhrase = passPhrase;
		
		this.log = Configuration.verboseLog;
	}

	/**
	 * Serial mode: address stays null, which sends every method down the hex text path through
	 * commport.
	 */
	public TecnoOut (String serverName, String commport, String userCode)
	{
		this.serverName = serverName;
		this.commport = new String(commport);
		this.address = null;
		this.passPhrase = null;
		this.userCode = userCode;
		
		this.log = Configuration.verboseLog;
	}

	/**
	 * On TCP, opens the socket and sends the IV in clear as the first 16 bytes, so the peer can
	 * start its own feedback from the same value; any failure is logged if verbose and reported as
	 * false.
	 */
	boolean connect ()
	{
		if (this.address != null)
		{
			try
			{
				byte[] iv = new byte[16];
				SecureRandom random = new SecureRandom();
				
				random.nextBytes (iv);
				// Both directions start from the same IV; each register becomes its own array at
				// its first doFinal, so they diverge from there.
				this.ivd = iv;
				this.ive = iv;
				// Zero counters make the first encrypted or decrypted byte trigger an AES block
				// over the IV.
				this.bye = this.byd = 0;
				
				SecretKeySpec key = new SecretKeySpec (passPhrase, "AES");
				this.cipher = Cipher.getInstance ("AES/ECB/NoPadding");
				cipher.init (Cipher.ENCRYPT_MODE, key);
				this.decipher = Cipher.getInstance ("AES/ECB/NoPadding");
				// The receiving side also runs AES in encrypt mode, because feedback decryption
				// only XORs with keystream produced by the forward cipher.
				decipher.init (Cipher.ENCRYPT_MODE, key);
				
				sock = new Socket ();
				// Both the connect timeout and the read timeout are 6000 ms, so a silent panel
				// makes bin.read throw instead of blocking forever.
				sock.connect (address, 6000);
				sock.setSoTimeout (6000);
				bin = new BufferedInputStream (sock.getInputStream ());
				bout = new BufferedOutputStream (sock.getOutputStream ());
				bout.write (iv);
				bout.flush ();
				
				return true;
			}
			catch (Exception e)
			{
				if (this.log)
					user.errorLog ("TECNO OUT DRIVER [" + serverName + "] - CONNECTION EXCEPTION: " + e.getLocalizedMessage ());
				return false;
			}			
		}
		else
		{
			// Serial mode opens nothing here: it makes a zero-length read on the port and reports
			// success whatever that returns.
			user.readComm (commport, 0);
			return true;
		}
	}

	/**
	 * In serial mode sock is null, and the resulting exception is swallowed along with any close
	 * failure.
	 */
	void disconnect ()
	{
		try
		{
			sock.close ();
		}
		catch (Exception e) {}
	}

	/**
	 * Reads exactly len bytes, or returns null. Over TCP it reads them one at a time and decrypts
	 * them. Over serial it asks for the bytes still missing and parses the returned hex pairs into
	 * place.
	 */
	private byte[] read (int len)
	{
		try
		{
			byte[] bytes = new byte[len];
			
			if (this.address != null)
			{
				try
				{
					for (int i = 0; i < len; i++)
					{
						int b = bin.read ();
						// End of stream before len bytes have arrived drops the whole read.
						if (b == -1) return null;
						bytes[i] = (byte)(b & 0xff);
					}
				}
				catch (Exception e)
				{
					return null;
				}
				// Every received byte must pass through decrypt exactly once and in order, or the
				// feedback register no longer matches the peer's.
				bytes = this.decrypt (bytes);
			}
			else
			{
				int totr = 0;
				int retrycount = 0;
				while ((totr < len) && (retrycount < 5))
				{
					String b = user.readComm (commport, len - totr);
					// Only empty replies count as retries, so five empty reads give up and leave
					// the remaining bytes at zero. For example, with len 24, a reply of "0201"
					// fills bytes 0 and 1 and moves totr to 2.
					if ((b == null) || (b.length () <= 0)) retrycount++;
					else
					{
						try
						{
							for (int i = 0; i < b.length() / 2; i++)
								bytes[i + totr] = (byte)(Integer.parseInt (b.substring (i*2, i*2+2), 16) & 0xff);
							totr += b.length () / 2;
						}
						catch (Exception e)
						{
							return null;
						}
					}
				}
				// Holds only when len is 0; a partly filled array is still returned.
				if (bytes.length <= 0) return null;
			}
			
			return bytes;
			
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Over TCP the marker is not searched for, so the first byte of the len bytes read is taken as
	 * the start. Over serial it skips input until waitfor is seen, then reads len minus the
	 * marker's length, so the result always begins with the marker.
	 */
	private byte[] read (int len, byte[] waitfor)
	{
		try
		{
			if (this.address != null)
				return read (len);
			else
			{
				// Not finding the marker yields null; a null tail then throws at tail.length,
				// which the catch also turns into null.
				if (!wait (waitfor)) return null;
				byte[] tail = read (len - waitfor.length);
				byte[] data = new byte[tail.length + waitfor.length];
				System.arraycopy (waitfor, 0, data, 0, waitfor.length);
				System.arraycopy (tail, 0, data, waitfor.length, tail.length);
				return data;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads one byte at a time as a hex pair and succeeds once the bytes of data arrive in a row.
	 * A mismatch restarts matching at data[0]. Retries grow only on missing or malformed replies,
	 * so a stream of non-matching bytes keeps the loop running.
	 */
	private boolean wait (byte[] data)
	{
		int pointer = 0;
		StringBuffer sb = new StringBuffer ();
		
		try
		{
			int retrycount = 0;
			while (retrycount < 5)
			{
				String b = user.readComm (commport, 1);
				if ((b == null) || (b.length () != 2)) retrycount++;
				else
				{
					sb.append (b);
					byte hex = (byte)(Integer.parseInt (b, 16) & 0xff);
					if (hex == data[pointer])
					{
						// The last byte of data has matched; with the one-byte STX this returns on
						// the first 0x02 seen.
						if (pointer >= data.length - 1) return true;
						pointer++;
					}
					else
					{
						pointer = 0;
					}
				}
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	synchronized byte[] requestSystemStatus ()
	{
		// A command frame with no data: eight bytes in all.
		byte[] reqframe = this.commandFrame (1);
		try
		{
			if (this.address == null)
			{
				// Each byte becomes two uppercase hex digits, zero-padded, so 0x02 is sent as
				// "02".
				StringBuffer sb = new StringBuffer (reqframe.length * 2);
				for (int i = 0; i < reqframe.length; i++)
				{
					String b = Integer.toHexString (reqframe[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (reqframe));
				bout.flush ();
			}
			
			// A null reply makes crccheck throw, which the catch turns into null.
			byte[] ret = read (24, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] requestZoneStatus (int from, int to)
	{
		// from and to go out as 16-bit little-endian values, low byte first.
		byte[] data = {
			(byte)(from & 0xff),
			(byte)((from >>> 8) & 0xff),
			(byte)(to & 0xff),
			(byte)((to >>> 8) & 0xff)
		};
		byte[] bytes = this.commandFrame (2, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			// The reply holds one byte per zone plus 8 framing bytes, so zones 1 to 8 expect 16
			// bytes.
			byte[] ret = read (to - from + 9, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] requestZoneDescription (int from, int to)
	{
		byte[] data = {
			(byte)(from & 0xff),
			(byte)((from >>> 8) & 0xff),
			(byte)(to & 0xff),
			(byte)((to >>> 8) & 0xff)
		};
		byte[] bytes = this.commandFrame (33, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			// Thirty bytes per zone plus 8 framing bytes, so zones 1 to 4 expect 128 bytes.
			byte[] ret = read (30 * (to - from + 1) + 8, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] requestProgramStatus (int programs)
	{
		byte[] data = {
			1,	// from
			0,
			(byte)(programs & 0xff),	// count
			(byte)((programs >>> 8) & 0xff)
		};
		byte[] bytes = this.commandFrame (3, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			// One byte per program after the 8 framing bytes.
			byte[] ret = read (programs + 8, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] requestProgramDescription (int from, int to)
	{
		byte[] data = {
			(byte)(from & 0xff),
			(byte)((from >>> 8) & 0xff),
			(byte)(to & 0xff),
			(byte)((to >>> 8) & 0xff)
		};
		byte[] bytes = this.commandFrame (34, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			// Same size rule as the zone descriptions: 30 bytes per program plus 8.
			byte[] ret = read (30 * (to - from + 1) + 8, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] requestOutputStatus (int outputs)
	{
		byte[] data = {
			1,	// from
			0,
			(byte)(outputs & 0xff),	// count
			(byte)((outputs >>> 8) & 0xff)
		};
		byte[] bytes = this.commandFrame (4, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			// One byte per output after the 8 framing bytes.
			byte[] ret = read (outputs + 8, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] requestOutputExpStatus (int from, int to)
	{
		byte[] data = {
			(byte)(from & 0xff),
			(byte)((from >>> 8) & 0xff),
			(byte)(to & 0xff),
			(byte)((to >>> 8) & 0xff)
		};
		byte[] bytes = this.commandFrame (27, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			// Ten bytes per output in the range plus 8, so outputs 1 to 3 expect 38 bytes.
			byte[] ret = read (10 * (to - from + 1) + 8, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] requestVirtualKeyboardStatus ()
	{
		byte[] reqframe = this.commandFrame (21);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (reqframe.length * 2);
				for (int i = 0; i < reqframe.length; i++)
				{
					String b = Integer.toHexString (reqframe[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (reqframe));
				bout.flush ();
			}
			
			byte[] ret = read (55, STX);
			return (this.crccheck (ret)) ? ret : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns the 16-bit value in reply bytes 6 and 7, low byte first, or -1 on a bad or missing
	 * reply; for example 0x34 and 0x12 give 4660.
	 */
	synchronized int requestLogIndex ()
	{
		byte[] reqframe = this.commandFrame (28);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (reqframe.length * 2);
				for (int i = 0; i < reqframe.length; i++)
				{
					String b = Integer.toHexString (reqframe[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (reqframe));
				bout.flush ();
			}

			byte[] ret = read (10, STX);
			if (!this.crccheck (ret)) return -1;

			return (ret[6] & 0xff) + (256 * (ret[7] & 0xff));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	synchronized byte[] requestLog (int index)
	{
		// The log index is sent as two bytes, low byte first; only its low 16 bits are kept.
		byte[] data = {
			(byte)(index & 0xff),
			(byte)((index >>> 8) & 0xff)
		};
		byte[] bytes = this.commandFrame (7, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}

			// Reads the 6 fixed header bytes first, because the body length is only known from
			// header byte 5.
			byte[] header = read (6, STX);
			int len = (header[5] & 0xff);
			if (len <= 0) return null;
			
			// Body plus the two CRC bytes; the frame is then rebuilt so crccheck covers header and
			// body together. A header byte 5 of 20 gives a 28-byte frame.
			byte[] body = read (len + 2);
			
			byte[] frame = new byte[len + 8];
			System.arraycopy (header, 0, frame, 0, 6);
			System.arraycopy (body, 0, frame, 6, len + 2);
				
			return (this.crccheck (frame)) ? frame : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized byte[] commandVirtualKeyboardKey (int key)
	{
		byte[] data = {
			(byte)(key & 0xff)
		};
		byte[] bytes = this.commandFrame (0x16, data);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			byte[] ret = read (8, STX);
			// A valid reply is not returned itself; the method instead makes a nested status
			// request, which is allowed because synchronized locks are reentrant, and returns that
			// status.
			return (this.crccheck (ret)) ? this.requestVirtualKeyboardStatus () : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	synchronized boolean commandProgram (int program, int cmd, String userCode)
	{
		byte[] data = {
			(byte)(program & 0xff),
			(byte)((program >>> 8) & 0xff),
			(byte)(cmd & 0xff)
		};
		byte[] bytes = this.commandFrame (0x10, data, userCode);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			byte[] ret = read (8, STX);
			// Success needs a valid CRC and reply byte 4 equal to 6.
			return (this.crccheck (ret)) ? (ret[4] == 6) : false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	synchronized boolean commandZone (int zone, int cmd, String userCode)
	{
		byte[] data = {
			(byte)(zone & 0xff),
			(byte)((zone >>> 8) & 0xff),
			(byte)(cmd & 0xff)
		};
		byte[] bytes = this.commandFrame (0x11, data, userCode);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			byte[] ret = read (8, STX);
			return (this.crccheck (ret)) ? (ret[4] == 6) : false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	synchronized boolean commandOutput (int output, int cmd, String userCode)
	{
		byte[] data = {
			(byte)(output & 0xff),
			(byte)((output >>> 8) & 0xff),
			(byte)(cmd & 0xff)
		};
		byte[] bytes = this.commandFrame (0x12, data, userCode);
		try
		{
			if (this.address == null)
			{
				StringBuffer sb = new StringBuffer (bytes.length * 2);
				for (int i = 0; i < bytes.length; i++)
				{
					String b = Integer.toHexString (bytes[i] & 0xff).toUpperCase ();
					if (b.length () == 1) sb.append ('0');
					sb.append (b);
				}
				user.writeComm (commport, sb.toString ());
			}
			else
			{
				bout.write (this.encrypt (bytes));
				bout.flush ();
			}
			
			byte[] ret = read (8, STX);
			return (this.crccheck (ret)) ? (ret[4] == 6) : false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Layout: byte 0 is 0x02, bytes 1-3 the packed user code, byte 4 the command, byte 5 the data
	 * length, then the data and a two-byte CRC, low byte first.
	 */
	private byte[] commandFrame (int command)
	{
		byte[] frame = new byte[8];
		try
		{
			frame[0] = (byte)0x02;
			System.arraycopy (usercode (userCode), 0, frame, 1, 3);
			frame[4] = (byte)command;
			frame[5] = (byte)0x00;
			this.crcfiller (frame);
			
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private byte[] commandFrame (int command, byte[] data)
	{
		// Six header bytes plus data plus two CRC bytes; data longer than 255 bytes would wrap in
		// byte 5.
		byte[] frame = new byte[data.length + 8];
		try
		{
			frame[0] = (byte)0x02;
			System.arraycopy (usercode (userCode), 0, frame, 1, 3);
			frame[4] = (byte)command;
			frame[5] = (byte)data.length;
			System.arraycopy (data, 0, frame, 6, data.length);
			this.crcfiller (frame);
			
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Same layout as the two-argument form, but the user code comes from the parameter, which
	 * hides the field.
	 */
	private byte[] commandFrame (int command, byte[] data, String userCode)
	{
		byte[] frame = new byte[data.length + 8];
		try
		{
			frame[0] = (byte)0x02;
			System.arraycopy (usercode (userCode), 0, frame, 1, 3);
			frame[4] = (byte)command;
			frame[5] = (byte)data.length;
			System.arraycopy (data, 0, frame, 6, data.length);
			this.crcfiller (frame);
			
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Recomputes the CRC over every byte but the last three and compares it with the last two, low
	 * byte first. A null or too-short array throws, and callers catch that.
	 */
	private boolean crccheck (byte[] data)
	{
		int crc = 0xffff;

		// For an 8-byte frame this hashes bytes 0 to 4.
		for (int i = 0; i < data.length - 3; i++)
			crc = ((crc & 0xffff) >>> 8) ^ TecnoalarmDriver.crctable[(crc & 0xff)^(data[i] & 0xff)];

		if ((data[data.length - 2] != (byte)(crc & 0xff)) || (data[data.length - 1] != (byte)((crc >>> 8) & 0xff)))
			return false;
		
		return true;
	}

	/**
	 * Must run after every other byte is in place, since it hashes the frame as it stands; it
	 * covers the same byte range that crccheck checks.
	 */
	private void crcfiller (byte[] data)
	{
		int crc = 0xffff;

		for (int i = 0; i < data.length - 3; i++)
			crc = ((crc & 0xffff) >>> 8) ^ TecnoalarmDriver.crctable[(crc & 0xff)^(data[i] & 0xff)];

		data[data.length - 2] = (byte)(crc & 0xff);
		data[data.length - 1] = (byte)((crc >>> 8) & 0xff);
	}

	/**
	 * Pads the code with '0' to six characters and uses only the first six. Each pair of digits
	 * becomes one byte with the second digit in the high nibble, so "123456" gives 0x21, 0x43,
	 * 0x65.
	 */
	private byte[] usercode (String userCode)
	{
		byte[] bytes = new byte[3];
		StringBuffer sb = new StringBuffer ();
		if (userCode != null) sb.append (userCode);
		for (int i = sb.length(); i < 6; i++)
			sb.append ('0');
		bytes[0] = (byte)((((sb.charAt (1) - '0') << 4) + (sb.charAt (0) - '0')) & 0xff);
		bytes[1] = (byte)((((sb.charAt (3) - '0') << 4) + (sb.charAt (2) - '0')) & 0xff);
		bytes[2] = (byte)((((sb.charAt (5) - '0') << 4) + (sb.charAt (4) - '0')) & 0xff);
		
		return bytes;
	}

	// Stream cipher: AES keystream over the IV, feeding back the ciphertext
	private byte[] encrypt (byte[] data)
	{
		try
		{
			byte[] ret = new byte[data.length];
			
			for (int i = 0; i < data.length; i++)
			{
				if (this.bye == 0)
				{
					this.ive = cipher.doFinal (this.ive);
					this.bye = 16;
				}
				// Index 16 - bye runs from 0 when bye is 16 up to 15 when bye is 1.
				this.ive[16 - this.bye] ^= data[i];
				ret[i] = this.ive[16 - this.bye];
				this.bye--;
			}
			
			if (this.log)
			{
				StringBuffer sb = new StringBuffer ();
				
				sb.append ("TECNO OUT DRIVER [");
				sb.append (this.serverName);
				sb.append ("] - SEND [ ");
				for (int i = 0; i < data.length; i++)
				{
					// bytes 1-3 carry the user code
					if (i >= 1 && i <= 3) sb.append ("**");
					else sb.append (Integer.toHexString (data[i] & 0xff).toUpperCase ());
					sb.append (' ');
				}
				sb.append ("] -> [ ");
				for (int i = 0; i < ret.length; i++)
				{
					sb.append (Integer.toHexString (ret[i] & 0xff).toUpperCase ());
					sb.append (' ');
				}
				sb.append ("]");
				
				user.messageLog (sb.toString ());
				
				return ret;
			}
			
			return ret;
		} catch (Exception e) { return null; }
	}

	/**
	 * Mirrors encrypt: XOR with the keystream gives the plaintext, while the received ciphertext
	 * byte goes into ivd to build the next block.
	 */
	private byte[] decrypt (byte[] data)
	{
		try
		{
			byte[] ret = new byte[data.length];
			
			for (int i = 0; i < data.length; i++)
			{
				if (this.byd == 0)
				{
					this.ivd = decipher.doFinal (this.ivd);
					this.byd = 16;
				}
				// Must be computed before the next line replaces that keystream byte with the
				// ciphertext byte.
				ret[i] = (byte)(this.ivd[16 - this.byd] ^ data[i]);
				this.ivd[16 - this.byd] = data[i];
				this.byd--;
			}
		
			if (this.log)
			{
				StringBuffer sb = new StringBuffer ();
				
				sb.append ("TECNO OUT DRIVER [");
				sb.append (this.serverName);
				sb.append ("] - RECEIVE " + data.length + " [ ");
				for (int i = 0; i < data.length; i++)
				{
					sb.append (Integer.toHexString (data[i] & 0xff).toUpperCase ());
					sb.append (' ');
				}
				sb.append ("] -> [ ");
				
				for (int i = 0; i < ret.length; i++)
				{
					sb.append (Integer.toHexString (ret[i] & 0xff).toUpperCase ());
					sb.append (' ');
				}
				sb.append ("]");
			
				user.messageLog (sb.toString ());
			
				return ret;
			}
			
			return ret;
		} catch (Exception e) { return null; }
	}
}
