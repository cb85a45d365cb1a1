/*
 * Polls an alarm panel over a serial link through the base class's comm calls and mirrors its
 * state into the automation system, while turning UI keypad presses and named commands into panel
 * request frames. init reads the config, builds the zone frames whose layout depends on the zone
 * count, restores the event log, logs in with the password and reads the panel id. loop then sends
 * a fixed sequence of status requests and waits on pollingkLock for up to pollInterval before
 * returning. Every request in this driver goes through the synchronized writeAndProcessResp, which
 * stamps a checksum into the frame's last byte, sends it, reads a fixed-length or CRLF-terminated
 * reply, verifies it and hands it to a Consumer. Security events are kept newest-first in a
 * bounded list that is rendered to the UI and persisted as a Base64 serialized object.
 */
package drivers.texecom;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

public class Driver extends driverBase {
	
    public final static String WEBOBJECTS[] = new String[] { "texecom" };
    
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;

	/**
	 * Timestamps log entries the driver creates itself, in the form "14:05:09 03/11".
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM");
    
    // the last byte of each request is reserved for the checksum
    private final byte[] REQ_PANEL_ID = { '\\', 'I', '/', 0x00 };
    /**
     * Built in init because its layout depends on maxZone: above 168 the start zone takes two
     * bytes, giving a 7-byte frame instead of 6; loop rewrites the zone bytes in place before each
     * send.
     */
    private byte[] REQ_ZONE_STATUS;
    private final byte[] REQ_SYSTEM_OUTPUT_STATUS = {'\\', 'S', 0x00, 0x08, '/', 0x00 };
    final byte[] REQ_PARTITIONS_OUTPUT_STATUS = {'\\', 'P', 0x00, 0x12, '/', 0x00 };
    private final byte[] REQ_LCD = { '\\', 'L', '/', 0x00 };
    private final byte[] REQ_LOG_POINTER = {'\\', 'G', '0', '/', 0x00 };
    final byte[] REQ_LOG_EVENT = {'\\', 'G', '2', 0x00, 0x00, '/', 0x00 };
    private final byte[] REQ_OUTPUTS_STATUS = {'\\', 'O', '?', '/', 0x00 };
    private final byte[] REQ_TIME = {'\\', 'T', '?', '/', 0x00 };
    
    /**
     * Like REQ_ZONE_STATUS, sized in init: one zone byte up to 168 zones, two bytes above that.
     */
    private byte[] CMD_BYPASS_ZONE;
    private byte[] CMD_UNBYPASS_ZONE;
    private final byte[] CMD_SET_PC_OUTPUT = { '\\', 'O', 'P', 0x00, 0x00, '/', 0x00 };
    private final byte[] CMD_SET_X10_OUTPUT = { '\\', 'O', 'X', 0x00, 0x00, '/', 0x00 };
    private final byte[] CMD_SET_TIME = { '\\', 'T', 0x00, 0x00, 0x00, 0x00, 0x00, '/', 0x00 };
    
    private String name;
	private String commPort;
    /**
     * Milliseconds; the config value is in seconds and is multiplied by 1000 in init.
     */
    private long pollInterval = 3000;
	private boolean genEvent = false, online;
	/**
	 * Defaults stay in force when the matching config key is missing or not a number.
	 */
	int maxZone = 168, maxPartition = 16, pinLength = 4, logSize = 20;
    
    int logPointer = -1;
    
    private Vector<String> logs;
    private String logVar;
    /**
     * loop waits on this between polls; command notifies it so the next poll starts at once.
     */
    private Object pollingkLock = new Object();
    
    /**
     * Digits pressed on the UI keypad, collected until pinLength of them are available.
     */
    private List<String> pinBuffer = new ArrayList<>();
    
    private boolean debug = false;
    
    public boolean init(String name, HashMap<String, String> config) {
        
        super.init(name);
        
        this.name = name;
        
        try {
            commPort = config.get("comm");
            // Each optional setting is parsed in its own try, so a missing or bad value keeps its
            // default without skipping the settings after it.
            try {
                pollInterval = 1000 * Integer.parseInt(config.get("pollinterval"));
            } catch (Exception _e) {}
            try {
                maxZone = Integer.parseInt(config.get("maxzone"));
            } catch (Exception _e) {}
            try {
                maxPartition = Integer.parseInt(config.get("maxpartition"));
            } catch (Exception _e) {}
            try {
                pinLength = Integer.parseInt(config.get("pinlength"));
            } catch (Exception _e) {}
            try {
                logSize = Integer.parseInt(config.get("logsize"));
            } catch (Exception _e) {}
            
            // More than 168 zones selects the wider frames whose zone number has a high byte.
            if (maxZone > 168) {
                REQ_ZONE_STATUS = new byte[]{'\\', 'Z', 0x00, 0x00, 0x00, '/', 0x00 };
                CMD_BYPASS_ZONE = new byte[]{'\\', 'B', 0x00, 0x00, '/', 0x00 };
                CMD_UNBYPASS_ZONE = new byte[]{'\\', 'U', 0x00, 0x00, '/', 0x00 };
            } else {
                REQ_ZONE_STATUS = new byte[]{'\\', 'Z', 0x00, 0x00, '/', 0x00 };
                CMD_BYPASS_ZONE = new byte[]{'\\', 'B', 0x00, '/', 0x00 };
                CMD_UNBYPASS_ZONE = new byte[]{'\\', 'U', 0x00, '/', 0x00 };
            }
            
            loadLogs();
            
            // The password is required: if it is absent, pwd.length() throws, init logs the
            // failure, calls end() and returns false.
            String pwd = config.get("password");
            
            // Frame is '\\', 'W', the password's characters, '/', then the checksum slot; a
            // 4-character password gives 8 bytes. Each char is cast to byte, keeping only its low
            // 8 bits.
            byte[] req_access = new byte[2 + pwd.length() + 2];
            req_access[0] = '\\';
            req_access[1] = 'W';
            for (int i = 0 ; i < pwd.length(); i++)
            	req_access[i + 2] = (byte) pwd.charAt(i);
            req_access[req_access.length - 2] = '/';

            // A respLen of 0 makes writeAndProcessResp read until CRLF instead of a fixed length.
            writeAndProcessResp(req_access, 0, Consumer.OK_CONSUMER);
            
            writeAndProcessResp(REQ_PANEL_ID, 0, Consumer.PANEL_ID_CONSUMER);
            
            // genEvent selects, in ioWrite, between event-raising and silent writes; loop sets it
            // true once a full poll succeeds.
            String startupevents = config.get("startupevents");
            if (startupevents != null)
                genEvent = Boolean.parseBoolean(startupevents);
            
            return true;
        } catch (Exception _e) {
            errorLog("Initialization failed - " + _e.getLocalizedMessage());
            // Marks the connection offline in the UI and log before reporting failure.
            end();
            return false;
        }
    }
    
    private void loadLogs() {
        
        // The variable name includes the driver name, so each instance keeps its own log.
        logVar = "__RALDABEX__TEXECOM_" + name + ".log!";
         
        ObjectInputStream ois = null;
        try {
            String s = userBase.varGet(logVar);
            if (s == null) {
                logs = new Vector<String>(logSize);
            }
        	byte[] data = Base64.decodeBase64(s);
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            logs = (Vector<String>) ois.readObject();
        } catch (Exception _e) {
            // Any exception while reading, decoding or deserializing leaves an empty list with
            // capacity logSize.
            logs = new Vector<String>(logSize);
        } finally {
        	// ois is still null if the stream was never opened; the resulting exception is
        	// swallowed.
        	try { ois.close(); } catch (Exception _e) {}
        }
    }
    
    /**
     * Synchronized so that polling in loop and user commands never interleave frames or replies on
     * the port. The caller's array is modified: its last byte must be reserved for the checksum,
     * and shared frame arrays keep the value written here.
     */
    synchronized void writeAndProcessResp(byte[] data, int respLen, Consumer c) throws IOException, RespException {
    	
    	data[data.length - 1] = getChecksum(data, data.length - 1);
    	
    	if (debug) {
    		System.err.print(">> ");
    		for (byte d: data)
    			System.err.print(Integer.toHexString(d & 0xFF) + "#" + (char)d + " ");
    		System.err.println();
    	}
    	
        // empty buffer
    	readComm(commPort, 0);
    	
    	// A short write is treated as a link failure rather than retried.
    	if (writeCommBytes(commPort, data) != data.length)
    		throw new IOException("write comm error");
    	
    	byte[] resp;
    	
    	// Fixed-length path: the reply must be exactly respLen bytes, ending with checksum, '\r',
    	// '\n'.
    	if (respLen > 0) {
	    	resp = readCommBytes(commPort, respLen);
	    	
	    	if (resp == null)
	    		throw new IOException("read comm error: null");
	    	
	    	if (debug) {
	    		System.err.print("<< ");
	    		for (byte d: resp)
	    			System.err.print(Integer.toHexString(d & 0xFF) + "#" + (char)d + " ");
	    		System.err.println();
	    	}
	    	
	    	if (resp.length != respLen) {
	    		// An 8-byte reply starting "ERROR" (five letters, checksum, CRLF) is the panel
	    		// rejecting the request, reported as RespException instead of IOException.
	    		if (resp.length == 8) {
	    			String err = new String(resp, 0, 5, StandardCharsets.US_ASCII);
	    			if (err.equals("ERROR"))
	    				throw new RespException("Error response 1");
	    		}
	    		throw new IOException("read comm error: length " + resp.length + "!=" + respLen);
	    	}
	    	
			// The terminator is checked before the checksum, whose byte sits just ahead of it.
			if ((resp[respLen - 2] != '\r') || (resp[respLen - 1] != '\n'))
				throw new IOException("response format error");
			
			if (resp[respLen - 3] != getChecksum(resp, respLen - 3))
				throw new IOException("response checksum error");
			
    	} else {

    		// Variable-length path: bytes are read one at a time into a 256-byte buffer until the
    		// last two are CR then LF.
    		resp = new byte[256];
    		respLen = 0;
    		
    		byte[] r;
    		
    		if (debug)
    			System.err.print("<< ");
    		
    		// read until \r\n
    		do {
    			r = readCommBytes(commPort, 1);
    	    	
    	    	if (r == null)
    	    		throw new IOException("read comm error: null");
    	    	
    	    	if (r.length != 1)
    	    		throw new IOException("read comm error: length");
    	    	
    	    	if (debug)
    	    		System.err.print(Integer.toHexString(r[0] & 0xFF) + "#" + (char)r[0] + " ");
    			
    			resp[respLen++] = r[0];
    			
    		} while (r[0] != '\n' || resp[respLen - 2] != '\r');
    		
    		if (debug)
    			System.err.println();
			
			// The checksum byte precedes CRLF and covers every byte before it.
			if (resp[respLen - 3] != getChecksum(resp, respLen - 3))
				throw new IOException("response checksum error");
			
    	}
    	
    	// Catches the same 8-byte "ERROR" reply when it arrives through the CRLF-terminated path.
    	if (respLen == 8) {
    		String err = new String(resp, 0, 5, StandardCharsets.US_ASCII);
    		if (err.equals("ERROR"))
    			throw new RespException("Error response 2");
    	}
    			
    	// Only a reply that passed every check above reaches the consumer, along with its length.
    	c.accept(this, resp, respLen);
    	
    }
    
    /**
     * Sums the bytes before index last, then XOR with all ones complements the sum and the cast
     * keeps its low 8 bits. Signed bytes do not change those low bits. Example: '\\', 'I', '/' sum
     * to 92+73+47=212; the complement's low byte is 43 (0x2B).
     */
    static byte getChecksum(byte[] data, int last) {
    	int sum = 0;
    	for (int i = 0; i < last; i++)
    		sum += data[i];
		return (byte) (sum ^ 0xFFFFFFFF);
    }
    
    /**
     * One poll cycle: returns true after the full sequence and the interval wait, or false after
     * any error, following a one-second pause.
     */
    public boolean loop() {
    	
    	if (debug)
    		System.err.println("LOOP ==============");
    	
    	try {
	    	// zones status
	    	for (int i = 0; i < maxZone; i += 50) {
	    		// Low byte of the start zone; the wide layout puts its high byte in byte 3 and the
	    		// count in byte 4.
	    		REQ_ZONE_STATUS[2] = (byte) i;
	    		if (maxZone > 168)
	    			REQ_ZONE_STATUS[3] = (byte) (i >>> 8);
	    		int numOfZones;
	    		if (maxZone < i + 50)
	    			numOfZones = maxZone - i;
	    		else
	    			numOfZones = 50;
	    		REQ_ZONE_STATUS[maxZone > 168 ? 4 : 3] = (byte) numOfZones;
	    		// The consumer is told which zone this chunk starts at before its reply is
	    		// processed.
	    		Consumer.ZONE_STATUS_CONSUMER.setOption(i);
	    		// The expected reply is two bytes per zone plus checksum and CRLF, so a chunk of
	    		// 50 zones gives 103 bytes.
	    		writeAndProcessResp(REQ_ZONE_STATUS, (numOfZones * 2) + 3, Consumer.ZONE_STATUS_CONSUMER);
	    	}
	
	    	// system output status
			writeAndProcessResp(REQ_SYSTEM_OUTPUT_STATUS, 11, Consumer.SYSTEM_STATUS_CONSUMER);
			
			// partitions
			for (int i = 0; i < 4; i++) {
				// Four requests starting at flags 0, 18, 36 and 54, each with a CRLF-terminated
				// reply.
				int startFlag = i * 18;
				REQ_PARTITIONS_OUTPUT_STATUS[2] = (byte) startFlag;
				writeAndProcessResp(REQ_PARTITIONS_OUTPUT_STATUS, 0, Consumer.PARTITIONS_STATUS_CONSUMER);
			}
	
			// lcd
			writeAndProcessResp(REQ_LCD, 0, Consumer.LCD_CONSUMER);
			
			// log pointer
			writeAndProcessResp(REQ_LOG_POINTER, 5, Consumer.LOG_POINTER_CONSUMER);
	
			// pc/x10 output status
			writeAndProcessResp(REQ_OUTPUTS_STATUS, 5, Consumer.OUTPUTS_STATUS_CONSUMER);
			
			// panel time
			writeAndProcessResp(REQ_TIME, 8, Consumer.TIME_CONSUMER);
	
			// Runs on the first successful cycle while online is false, announcing the connection
			// and enabling events.
			if (!online) {
                online = true;
                genEvent = true;
                ioWrite("connection", "online");
                securityLog("RALDABEX ONLINE");
                uiSet("connection.offline", "visible", "false");
                uiSet("connection.online", "visible", "true");
			}
			
            synchronized (pollingkLock) {
                // The wait can end early when command calls notify.
                pollingkLock.wait(pollInterval);
            }
			
			return true;
			
    	} catch (Exception _e) {
            errorLog("Error in loop: " + _e);
    	}
    	
        try {
            Thread.sleep(1000);
        } catch (InterruptedException _e) {}
        return false;
        
    }
    
    /**
     * Writes and logs the offline state unless the stored connection value already says offline.
     */
    public boolean end() {
        String conn = userBase.ioGet(name + ".connection");
        if (conn == null || !conn.equals("offline")) {
            ioWrite("connection", "offline");
            securityLog("RALDABEX OFFLINE");
            uiSet("connection.offline", "visible", "true");
            uiSet("connection.online", "visible", "false");
        }
        return true;
    }
    
    public String user(String session, String user, String id, HashMap<String, String> _params) {
        // The id is split at its last dot into command and value: "key.5" gives "key" and "5",
        // "p1.armed.1" gives "p1.armed" and "1". A non-numeric value for "key" throws
        // NumberFormatException, which is not caught here.
        int sep = id.lastIndexOf('.');
        String cmd = id.substring(0, sep);
        String value = id.substring(sep + 1);
        
        if (cmd.startsWith("object.")) {
            if (cmd.endsWith("log")) {
                uiSet(session, "object.container.keypad", "visible", "false");
                uiSet(session, "object.container.log", "visible", "true");
            } else if (cmd.endsWith("keypad")) {
                uiSet(session, "object.container.keypad", "visible", "true");
                uiSet(session, "object.container.log", "visible", "false");
            }
            
        } else if (cmd.equals("key")) {
    		int v = Integer.parseInt(value);
    		// Values up to 10 are buffered as PIN digits; larger values are sent at once as a
    		// single key.
    		if (v <= 10) {
    			pinBuffer.add(value);
    			if (pinBuffer.size() >= pinLength) {
    				// The first pinLength digits are joined with ':', for example "1:2:3:4:".
    				StringBuilder sb = new StringBuilder();
    				for (int i = 0; i < pinLength; i++) {
    					sb.append(pinBuffer.get(i));
    					sb.append(':');
    				}
    				keyCommand(sb.toString());
    			}
			} else {
				keyCommand(value);
			}
    		// After a send the buffer is empty, so the PIN display is cleared.
    		showPin();
    		
        } else {
            command(cmd, value);
        }
        
        return "";
        
    }

    private void showPin() {
    	StringBuilder pinText = new StringBuilder();
		for (int i = 0; i < pinBuffer.size(); i++)
			pinText.append('*');
		uiSet("keypad.pin", "text", pinText.toString());
	}

	/**
	 * The PIN display is refreshed before the buffer is cleared. After the key frame the LCD is
	 * re-read at once, and errors from that read are ignored.
	 */
	private void keyCommand(String keys) {
		showPin();
		pinBuffer.clear();
		command("key", keys);
		try {
			writeAndProcessResp(REQ_LCD, 0, Consumer.LCD_CONSUMER);
		} catch (Exception e) {
		}
	}

	public void command(String name, String value) {
        
        try {
            // Lowercased, then split at the first dot into target and function; with no dot the
            // whole name is a panel-wide function.
            name = name.toLowerCase();
            
            messageLog("Command: " + name + " = " + value);
            
            int dot = name.indexOf('.');
            
            String target, function;
            
            if (dot > 0) {
            	target = name.substring(0, dot);
            	function = name.substring(dot + 1);
            } else {
            	target = null;
            	function = name;
            }
            
            boolean pollAfter = true;
            byte[] cmd = null;
            
            if (target == null) {
            	
                if (function.equals("key")) {
                	// Pieces that are not integers, such as the empty one after a trailing ':',
                	// are skipped; "1:2:3:4:" gives the 9-byte frame '\\', 'K', 4, 1, 2, 3, 4,
                	// '/', checksum.
                	String[] ks = value.split(":");
                	List<Integer> keys = new ArrayList<>();
                	for (String k: ks) {
                		try {
                			keys.add(Integer.parseInt(k));
                		} catch (NumberFormatException _ex) {}
                	}
                	
                	cmd = new byte[keys.size() + 5];
                	cmd[0] = '\\';
                	cmd[1] = 'K';
                	cmd[2] = (byte) keys.size();
                	
                	for (int i = 0; i < keys.size(); i++)
                		cmd[i + 3] = (byte) (int) keys.get(i);
                	cmd[cmd.length - 2] = '/';
                	
                	// Key frames do not wake the polling loop; keyCommand re-reads the LCD itself.
                	pollAfter = false;
                	
            	} else if (function.startsWith("o")) {
                	int num;

                	// "ox3" addresses X10 output 3 and "o3" PC output 3.
                	if (function.charAt(1) == 'x') {
                		cmd = CMD_SET_X10_OUTPUT;
                		num = (byte) Integer.parseInt(function.substring(2));
                	} else {
                		cmd = CMD_SET_PC_OUTPUT;
                		num = (byte) Integer.parseInt(function.substring(1));
                	}
                	
                	// Value "1" turns on the outputs in the mask; any other value turns them off.
                	cmd[3] = (byte) (value.equals("1") ? 0xFF : 0x00);
                	// One bit per output: output 3 gives 1<<2, which is 0x04.
                	cmd[4] = (byte) (1 << (num - 1));
                	
            	} else if (function.equals("time")) {
            		// YY-MM-DD HH:MM
            		String[] date_time = value.split(" ");

            		String[] ymd = date_time[0].split("-");
            		String[] hm = date_time[1].split(":");

            		cmd = CMD_SET_TIME;
            		// Byte.parseByte limits each field to -128..127; a parse or split failure is
            		// caught below and logged.
            		cmd[2] = Byte.parseByte(ymd[2]); // day
            		cmd[3] = Byte.parseByte(ymd[1]); // month
            		cmd[4] = Byte.parseByte(ymd[0]); // year
            		cmd[5] = Byte.parseByte(hm[0]); // hour
            		cmd[6] = Byte.parseByte(hm[1]); // minute
            	}
            	
            } else if (target.startsWith("z")) {
            	
            	if (function.equals("bypass")) {
                	if (value.equals("1"))
                		cmd = CMD_BYPASS_ZONE;
                	else
                		cmd = CMD_UNBYPASS_ZONE;
                	// "z12.bypass" puts 12 in byte 2; the wide layout adds the high byte in byte
                	// 3. Any zone function other than bypass leaves cmd null, which is reported as
                	// unknown.
                	int idx = Integer.parseInt(target.substring(1));
                	cmd[2] = (byte) idx;
                	
                	if (maxZone > 168)
                		cmd[3] = (byte) (idx >>> 8);
            	}
            	
            } else if (target.startsWith("p")) {
            
            	// The 1-based partition number becomes a bit index; frames are 5 bytes for
            	// partitions 1–8, 6 for 9–16, 12 otherwise.
            	int num = Integer.parseInt(target.substring(1)) - 1;
            	if (num < 8)
            		cmd = new byte[5];
            	else if (num < 16)
            		cmd = new byte[6];
            	else
            		cmd = new byte[12];
        		cmd[0] = '\\';
        		int b = num / 8;
        		int s = num % 8;
        		// The bit goes into byte num/8 + 2; "p10" gives num 9, so byte 3 holds 0x02.
        		cmd[b + 2] = (byte) (1 << s);
        		cmd[cmd.length - 2] = '/';
            	
                // "armed.part" with 1 sends 'Y', "armed" with 1 sends 'A', and any armed function
                // with another value sends 'D'.
                if (function.startsWith("armed")) {
                	if (function.endsWith(".part") && value.equals("1")) {
                		cmd[1] = 'Y';
                	} else if (value.equals("1")) {
                		cmd[1] = 'A';
                	} else {
                		cmd[1] = 'D';
                	}
                } else if (function.equals("reset") && value.equals("1")) {
                	cmd[1] = 'R';
                } else {
                	// Functions other than armed and reset with value 1 discard the frame, so the
                	// command is reported as unknown.
                	cmd = null;
                }
            }
            
            if (cmd == null)
            	throw new Exception("unknown command");
                
            // Command replies are CRLF-terminated and handed to the OK consumer.
            writeAndProcessResp(cmd, 0, Consumer.OK_CONSUMER);
                
            if (pollAfter) {
	            synchronized (pollingkLock) {
	                pollingkLock.notify();
	            }
            }
            
        } catch (Exception e) {
            errorLog("Error executing command '" + name + " = " + value + "': " + e.getMessage());
        }
        
    }
    
    /**
     * The uiSetVisible flag toggles paired widgets: value "1" shows name.1 and hides name.0, and
     * any other value, null included, does the reverse.
     */
    protected void ioWrite(String name, String value, boolean uiSetVisible) {
        if (genEvent)
            super.ioWrite(name, value);
        else
            super.ioWriteNoEvents(name, value);
        if (uiSetVisible) {
            if ("1".equals(value)) {
                uiSet(name + ".1", "visible", "true");
                uiSet(name + ".0", "visible", "false");
            } else {
                uiSet(name + ".1", "visible", "false");
                uiSet(name + ".0", "visible", "true");
            }
        }
    }
    
    protected void uiSet(String id, String attr, String value) {
        super.uiSet(id, attr, value);
    }
    
    /**
     * The driver name is appended in brackets so that messages from several instances can be told
     * apart.
     */
    protected void messageLog(String s) {
        super.messageLog(s + " [" + name + "]");
    }
    
    protected void errorLog(String s) {
        super.errorLog(s + " [" + name + "]");
    }
    
    void securityLog(String message) {
        raldabex.securityLog(name + " - " + message);
        
        String entry;
        // Messages from the driver itself start with "RALDABEX" and get the local time; other
        // messages are split after their second space, so "A B rest" becomes "A B<br />rest".
        if (message.startsWith("RALDABEX")) {
            entry = dateFormat.format(new Date()) + "<br />" + message;
        } else {
            int space = message.indexOf(' ');
            space = message.indexOf(' ', space + 1);
            entry = message.substring(0, space) + "<br />" + message.substring(space + 1);
        }
        
        // Newest entry first; entries beyond logSize are dropped from the end.
        logs.add(0, entry);
        while (logs.size() > logSize)
            logs.remove(logSize);
        
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < logs.size(); i++) {
            entry = logs.get(i);
            text.append("<div style=\"padding:3px\">").append(entry).append("</div>");
        }
        // The whole list is re-rendered as one HTML value on each new entry.
        uiSet("log", "value", text.toString());
        
        saveLogs();
    }
    
    /**
     * Failures are ignored, so the log then exists only in memory until a later save succeeds.
     */
    private void saveLogs() {
         
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            out = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(out);
        	oos.writeObject(logs);
            userBase.varSet(logVar, new String(Base64.encodeBase64(out.toByteArray())));
        } catch (Exception _e) {
        } finally {
        	try { out.close(); } catch (Exception _e) {}
        	try { oos.close(); } catch (Exception _e) {}
        }
         
    }
    
}
