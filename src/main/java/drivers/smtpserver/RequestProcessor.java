/*
 * Handles SMTP sessions on a fixed set of worker threads. SMTPServer passes each accepted socket
 * to processRequest. That method queues the socket in a static list, or closes it when every
 * worker is busy, and wakes one waiting worker. Each worker's run loop takes the oldest socket and
 * walks the client through HELO/EHLO, MAIL FROM, RCPT TO and DATA. It reads the headers and up to
 * MAX_BODY_LINES body lines. Unless the driver's rawBody is set, it extracts the text/plain part
 * of a multipart/alternative mail. It then decodes the body by its transfer encoding and hands a
 * JSON object to the driver as the "mail" io. The pool list's monitor guards the queue and the
 * connection counter shared by all workers.
 */
package drivers.smtpserver;

import com.raldabex.Configuration;
import com.raldabex.raldabex;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

class RequestProcessor implements Runnable
{
	/**
	 * Static, so it is shared by every processor; it is only touched while holding its own
	 * monitor.
	 */
	private static List<Socket> pool=new LinkedList<Socket>();
	/**
	 * Counts constructed processors and is used as the limit on concurrent sessions.
	 */
	private static int numThreads=0;
	/**
	 * Counts sessions that a worker has taken and not yet finished.
	 */
	private static int activeConnections=0;
	/**
	 * Logs the first refusal only, until a connection is admitted again.
	 */
	private static boolean poolOverflow=false;

	private Driver driver;

	//------------------------------------------------------
	// Constructor.
	//------------------------------------------------------
	RequestProcessor(Driver driver)
	{
		this.driver=driver;
		numThreads++;
	}

	//------------------------------------------------------
	// Queues a connection, or closes it when all processors are busy.
	//------------------------------------------------------
	static void processRequest(Socket s)
	{
		synchronized (pool)
		{
			// With 4 workers and 4 active sessions, a fifth connection is closed at once. Sockets
			// still waiting in the queue are not counted here.
			if (activeConnections<numThreads)
			{
				if (poolOverflow)
					poolOverflow=false;
				
				// Appending at the end while workers remove index 0 keeps the queue first-in,
				// first-out.
				pool.add(pool.size(),s);
				pool.notify();
			}
			else
			{
				if (!poolOverflow)
				{
					poolOverflow=true;
					raldabex.errorLog("SMTP server error: too many connections ["+activeConnections+"]");
				}

				try
				{
					s.close();
				}
				catch (Exception e) {}						
			}
		}
	}

	//------------------------------------------------------
	// The main thread loop.
	//------------------------------------------------------
	public void run()
	{
		Socket connection;
		Thread t=Thread.currentThread();
		t.setName(t.getName()+"-smtpserver");

		while (true)
		{
			synchronized (pool)
			{
				// Emptiness is checked again after each wake-up, because wait can return on an
				// interrupt or spuriously with nothing queued.
				while (true)
				{
					if (pool.isEmpty())
					{
						try
						{
							pool.wait();
						}
						catch (InterruptedException e) {}
					}
					else
					{
						break;
					}
				}

				try
				{
					connection=pool.remove(0);
				}
				catch (Exception e)
				{
					return;
				}
				
				// Incremented under the same lock processRequest reads, so admission sees this
				// session as busy.
				activeConnections++;
			}

			BufferedOutputStream raw=null;
			Writer out=null;
			InputStreamReader is=null;
			BufferedReader in=null;
			String from=null;
			String to=null;

			try
			{
				InetAddress addr=connection.getInetAddress();

				raw=new BufferedOutputStream(connection.getOutputStream());
				out=new OutputStreamWriter(raw,"UTF-8");

				is=new InputStreamReader(connection.getInputStream(),"UTF-8");
				in=new BufferedReader(is);

				out.write("220 "+Configuration.publicServerName+" SMTP\r\n");
				out.flush();
				
				// The first client line must contain "helo " or "ehlo "; otherwise no more is sent
				// and the connection is closed.
				String line=in.readLine().toLowerCase();

				if (line.contains("helo ") || line.contains("ehlo "))
				{
					out.write("250 "+Configuration.publicServerName+" Hello "+addr.getHostAddress()+", pleased to meet you\r\n");
					out.flush();
					
					while (true)
					{
						// Command loop: QUIT ends the session, a MAIL FROM line starts a
						// transaction, and any other line gets 250 OK.
						line=in.readLine();

						if (line.equalsIgnoreCase("quit"))
						{
							out.write("221 "+Configuration.publicServerName+" closing connection\r\n");
							out.flush();

							break;
						}

						if (line.toLowerCase().contains("mail from:"))
						{
							from=line.substring(10).trim().toLowerCase();
							
							out.write("250 "+from+"... Sender ok\r\n");
							out.flush();

							// RCPT TO must be the next line; any other line is consumed with no
							// reply and the loop reads the next command.
							line=in.readLine();
							
							if (line.toLowerCase().contains("rcpt to:"))
							{
								// Skips the 8 characters of "rcpt to:".
								to=line.substring(8).trim().toLowerCase();
								
								out.write("250 "+to+"... Recipient ok\r\n");
								out.flush();
								
								line=in.readLine();
								while (line.toLowerCase().contains("rcpt to:") || line.equalsIgnoreCase("noop"))
								{
									// a further recipient (the mail is taken once, for the first) or a NOOP
									out.write("250 OK\r\n");
									out.flush();
									line=in.readLine();
								}
				
								if (line.equalsIgnoreCase("data"))
								{
									out.write("354 Enter mail, end with \".\" on a line by itself\r\n");
									out.flush();
									
									// Read data until end marked by '.'
									boolean headersDone=false;
									String subject=null;
									String date=null;
									String contenttype="text/plain";
									String charset="us-ascii";
									String boundary=null;
									int contenttransferencoding=0; // 0 is none, 1 is quoted-printable, 2 is base64, 3 is 7bit
									String returnpath=null;
									
									// Collects only the lines after the first blank line, capped
									// at MAX_BODY_LINES.
									Vector<String>body=new Vector<String>();
									
									StringBuffer json=new StringBuffer();
										
									while (true)
									{
										line=in.readLine();
										
										if (line.equals("."))
											break;
										
										if (!headersDone)
										{
											// The first empty line marks the end of the header
											// block.
											if (line.length()==0)
											{
												headersDone=true;
											}
											else if (line.charAt(0)=='\t')
											{
												// Header continuation line, ignored
											}
											else
											{
												String lline=line.toLowerCase();
												
												if (lline.startsWith("subject:"))
												{
													subject=decodeQuotedPrintableSubject(line.substring(8).trim());
												}
												else if (lline.startsWith("from:"))
												{
													// Header From and To replace the envelope addresses
													// captured earlier.
													from=line.substring(5).trim();
												}
												else if (lline.startsWith("to:"))
												{
													to=line.substring(3).trim();
												}
												else if (lline.startsWith("date:"))
												{
													date=line.substring(5).trim();
												}
												else if (lline.startsWith("content-type:"))
												{
													// A Content-Type ending in ";" pulls in exactly one
													// more line, so a boundary or charset parameter on
													// that line is parsed too.
													if (line.endsWith(";"))
														line+=in.readLine();
													
													ContentTypeHeader cth=parseContentType(line);
													
													contenttype=cth.contentType;
													charset=cth.charset;
													boundary=cth.boundary;
												}
												else if (lline.startsWith("return-path:"))
												{
													returnpath=line.substring(12).trim();
												}
												else if (lline.startsWith("content-transfer-encoding:"))
												{
													// Matched at the end of the lowercased line; any
													// other encoding leaves the previous value.
													if (lline.endsWith("quoted-printable"))
														contenttransferencoding=1;
													else if (lline.endsWith("base64"))
														contenttransferencoding=2;
													else if (lline.endsWith("7bit"))
														contenttransferencoding=3;
												}
											}
										}
										else
										{
											// Lines past the cap are still read up to "." but
											// dropped.
											if (body.size()<SMTPServer.MAX_BODY_LINES)
												body.add(line);
										}
									}
									
									// Acceptance is sent before the body is parsed, so a later
									// parse error does not change the client's reply.
									out.write("250 Message accepted for delivery\r\n");
									out.flush();
														
									// For multipart/alternative we are only interested
									// in the text/plain part. We take the base64 or quoted-
									// printable body of this.
									do
									{
										// With rawBody set, the whole body is kept as received.
										if (driver.rawBody)
											break;
										
										if (!contenttype.equalsIgnoreCase("multipart/alternative"))
											break;
										
										if (boundary==null)
											break;
										
										// state = 0 initially
										// - 1 = in header for multipart/alternative subpart
										// - 2 = in body for multipart/alternative subpart
										int multipartstate=0;
										Vector<String>textplainbody=null;
										
										boolean done=false;
										
										// Example: an HTML part then a plain part. The first
										// boundary enters state 1. The HTML headers set
										// contenttype to text/html, so its blank line keeps state
										// 1 through the HTML body. The plain part's Content-Type
										// then sets text/plain, and its blank line starts
										// collecting in state 2 until the next boundary.
										for (int i=0;!done && i<body.size();i++)
										{
											line=body.elementAt(i);
											String lline=line.toLowerCase();
											
											switch (multipartstate)
											{
											case 0:
												// Waiting for a boundary
												if (line.contains(boundary))
													multipartstate=1;
												break;

											case 1:
												// In multipart/alternative subpart header
												if (lline.startsWith("content-transfer-encoding:"))
												{
													if (lline.endsWith("quoted-printable"))
														contenttransferencoding=1;
													else if (lline.endsWith("base64"))
														contenttransferencoding=2;
													else if (lline.endsWith("7bit"))
														contenttransferencoding=3;
												}
												else if (lline.startsWith("content-type:"))
												{
													if (line.endsWith(";"))
														line+=body.elementAt(++i);
													
													ContentTypeHeader cth=parseContentType(line);
													
													contenttype=cth.contentType;
													charset=cth.charset;
												}
												else if (lline.length()==0)
												{
													// The comparison is case-sensitive, against the
													// value parseContentType returned.
													if (contenttype.equals("text/plain"))
													{
														textplainbody=new Vector<String>();
														multipartstate=2;
													}
												}
												break;
												
											case 2:
												// in multipart/alternative subpart body
												if (line.contains(boundary))
												{
													if (textplainbody==null)
													{
														multipartstate=1;
													}
													else
													{
														done=true;
													}
												}
												else if (textplainbody!=null)
												{
													textplainbody.add(line);
												}
												break;

											default:
												break;
												
											}
										}
										
										// After this, contenttransferencoding and charset are
										// those last seen in the subpart headers, and the decoding
										// below uses them.
										if (textplainbody!=null)
											body=textplainbody;
									}
									while (false);
									
									// The object is assembled by hand, with JSONObject.quote
									// escaping each string; null fields become "".
									json.append("{");
									
									json.append(JSONObject.quote("from")+":"+JSONObject.quote(from!=null?from:""));
									json.append(",");
									json.append(JSONObject.quote("to")+":"+JSONObject.quote(to!=null?to:""));
									json.append(",");
									json.append(JSONObject.quote("subject")+":"+JSONObject.quote(subject!=null?subject:""));
									json.append(",");
									json.append(JSONObject.quote("date")+":"+JSONObject.quote(date!=null?date:""));
									json.append(",");
									json.append(JSONObject.quote("contenttype")+":"+JSONObject.quote(contenttype!=null?contenttype:""));
									json.append(",");
									json.append(JSONObject.quote("returnpath")+":"+JSONObject.quote(returnpath!=null?returnpath:""));
									json.append(","+JSONObject.quote("body")+":[");
									
									do
									{
										if (contenttransferencoding==1 || contenttransferencoding==3)
										{
											// Quoted-Printable or 7Bit decode on the fly
											StringBuffer sb=null;
											String s=null;
											
											for (int i=0;i<body.size();i++)
											{
												// A comma starts each new array element but is
												// skipped while a soft-broken run is being joined.
												if (i>0 && sb==null)
													json.append(",");
												
												s=body.elementAt(i);
												
												// A line ending in "=" is a soft line break and is
												// joined with the following lines. For example,
												// "Hel=" then "lo" becomes a single element "Hello",
												// because the decoder drops the trailing "=".
												if (s.endsWith("="))
												{
													if (sb==null)
														sb=new StringBuffer();
													
													sb.append(decodeQuotedPrintable(s,charset));
												}
												else if (sb==null)
												{
													json.append(JSONObject.quote(decodeQuotedPrintable(s,charset)));
												}
												else
												{
													sb.append(decodeQuotedPrintable(s,charset));
													
													json.append(JSONObject.quote(sb.toString()));
													sb=null;
												}
											}
											
											// Emits a run left open when the body ends on an "="
											// line.
											if (sb!=null)
											{
												json.append(JSONObject.quote(sb.toString()));
											}
											break;
										}
										
										if (contenttransferencoding==2)
										{
											// Base64 decode
											StringBuffer sb=new StringBuffer();
											
											for (int i=0;i<body.size();i++)
											{
												sb.append(body.elementAt(i));
											}
											
											// All lines are joined before decoding, because base64
											// lines are split arbitrarily. The decoded text is
											// then split on LF or CRLF, one element per line.
											String[] lines=new String(org.bouncycastle.util.encoders.Base64.decode(sb.toString()),charset).split("\\r?\\n");
											
											for (int i=0;i<lines.length;i++)
											{
												if (i>0)
													json.append(",");
												
												json.append(JSONObject.quote(lines[i])); 
											}
											break;
										}
										
										// With no recognised encoding, each body line becomes an
										// array element unchanged.
										for (int i=0;i<body.size();i++)
										{
											if (i>0)
												json.append(",");
											
											json.append(JSONObject.quote(body.elementAt(i))); 
										}
										break;
									}
									while (false);
									
									json.append("]}");

									driver.ioWriteInternal("mail",json.toString());
								}
								else
								{
									// RSET, NOOP or another command: acknowledged, so that the client goes on
									out.write("250 OK\r\n");
									out.flush();
								}
							}
						}
						else
						{
							// Lines other than QUIT and MAIL FROM are acknowledged without any
							// other effect.
							out.write("250 OK\r\n");
							out.flush();
						}
					}
				}
			}
			catch (Exception e)
			{
				if (Configuration.verboseLog)
					raldabex.errorLog("SMTP Server - Generic exception in processor loop: "+e);
				
				try
				{
					// Random pause before closing the connection
					Thread.sleep((long)(Math.random()*5000));
				}
				catch (Exception ee) {}
			}
			finally
			{
				// Each close is tried separately, so a failure, or a stream never opened, does not
				// skip the rest.
				try
				{
					in.close();
				}
				catch (Exception e) {}
				
				try
				{
					is.close();
				}
				catch (Exception e) {}
				
				try
				{
					out.flush();
				}
				catch (Exception e) {}
				
				try
				{
					out.close();
				}
				catch (Exception e) {}
				
				try
				{
					connection.close();
				}
				catch (Exception e) {}
			}
			
			// The slot is released only after the socket is closed.
			synchronized (pool)
			{
				activeConnections--;
			}
		}
	}

	/**
	 * Decodes "=XX" hex escapes into bytes and copies other characters as single bytes, then
	 * decodes the bytes with charset; "caf=C3=A9" in UTF-8 gives "café". A trailing "=" leaves
	 * state 1 and writes nothing. Bad hex, an unknown charset or a null charset returns the input
	 * unchanged.
	 */
	private static String decodeQuotedPrintable(String str,String charset)
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		String hex=null;
		int state=0;
		
		try
		{
			for (int i=0;i<str.length();i++)
			{
				char c=str.charAt(i);
				
				switch (state)
				{
				case 0:
					if (c=='=')
						state=1;
					else
						bos.write(c);
					break;
					
				case 1:
					hex=Character.toString(c);
					state=2;
					break;
					
				case 2:
					hex+=Character.toString(c);
					bos.write(Integer.parseInt(hex,16));
					state=0;
					break;
					
				default:
					break;
				}
			}
			
			return bos.toString(charset);
		}
		catch (Exception e)
		{
			return str;
		}
	}
	
	// Decode (base64 or quoted-printable) encoded subject
	private static String decodeQuotedPrintableSubject(String str)
	{
		// The whole subject must be one encoded word: "=?UTF-8?Q?Hi_there?=" splits into "UTF-8",
		// "Q" and "Hi_there", giving "Hi there". Only uppercase "Q" and "B" are recognised.
		try
		{
			if (!str.startsWith("=?") || !str.endsWith("?="))
				return str;
			
			String sa[]=str.substring(2,str.length()-2).split("[?]");
			
			if (sa.length!=3)
				return str;
			
			if (sa[1].equals("Q"))
			{
				return decodeQuotedPrintable(sa[2],sa[0]).replaceAll("_"," ");
			}
			
			if (sa[1].equals("B"))
				return new String(org.bouncycastle.util.encoders.Base64.decode(sa[2]),sa[0]);
			
			return str;
		}
		catch (Exception e)
		{
			return str;
		}
	}
	
	/**
	 * Any field stays null when its parameter is absent.
	 */
	static class ContentTypeHeader
	{
		String contentType;
		String boundary;
		String charset;
	}
	
	/**
	 * Splits on ";". For example, `Content-Type: text/plain; charset="utf-8"` gives contentType
	 * "text/plain" and charset "utf-8". A boundary or charset section with no "=" throws, and the
	 * exception reaches run's catch.
	 */
	private static ContentTypeHeader parseContentType(String str) throws Exception
	{
		ContentTypeHeader decoded=new ContentTypeHeader();
		
		String sa[]=str.split("[;]");
		
		for (int i=0;i<sa.length;i++)
		{
			String section=sa[i].trim();
			String sectionl=section.toLowerCase();
			
			if (sectionl.startsWith("content-type:"))
			{
				decoded.contentType=unquote(section.substring(13).trim());
			}
			else if (sectionl.startsWith("boundary"))
			{
				decoded.boundary=unquote(section.split("=",2)[1].trim());
			}
			else if (sectionl.startsWith("charset"))
			{
				decoded.charset=unquote(section.split("=",2)[1].trim());
			}
		}
		
		return decoded;
	}
	
	/**
	 * Strips one leading and one trailing double quote, each independently.
	 */
	private static String unquote(String str)
	{
		try
		{
			if (str.startsWith("\""))
				str=str.substring(1);
			
			if (str.endsWith("\""))
				str=str.substring(0,str.length()-1);
		}
		catch (Exception e) {}
		
		return str;
	}
}
