package drivers.exosensepi;

import ch.ethz.ssh2.Connection;

import com.raldabex.SSHutil;
import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * EXO Sense Pi driver implementation (either local or SSH). The kernel module exists in the /sys/devices/virtual/exosensepi
 * sub-tree, organized in a number of folders according with the contained functional data, control or parameters. As data points
 * names the system fs path of the directory tree is used, where '/' are replaced with '.'.
 * SSH access to the host computer will permit remote monitoring and control.
 *
 */
public class Driver extends driverBase {

    public static final int DEFAULTSOCKETPORT = 0;
    public static final int COMMANDSQUEUESIZE = 256;
    public static final boolean SHUTDOWNWHENSLAVE = false;
    
    private static final int SSH_TIMEOUT_SECONDS = 3;
    private static final long TEMPERATURE_INTERVAL_MILLIS = 1000;
    private static final File sysfs = new File("/sys/devices/virtual/exosensepi");
    private int sysfsPathnameLength = 0;

    private boolean startupEvents = false;
    private long pollIntervalMillis = 200;

    private long loopTimestamp = 0;
    private boolean genEvents = false;

    private String[] dataPointsSkipList = null;

	private ArrayList<File> files = new ArrayList<File>();

	private boolean localMode = true;
	
	SSHutil ssh;
	Connection connection = null;
	
	String[] sshReadOnlyFiles = null;
	
	String[] sshReadWriteFiles = null;

	String[] sshPollingDataPoints = null;
	
	HashSet<String> sshReadWriteDataPoints = new HashSet<String>();

	HashSet<String> sshWriteOnlyDataPoints = new HashSet<String>();
	
	String sshPollingCommand = null;

	private int temperatureValue = -1;
	private long temperatureTimestamp = 0;

	private String name = null;

    /**
     * configuration parameters:
     *   host: address of the remote host (empty, 127.0.0.1 or localhost for local direct access)
     *   port: port number for the SSH connection (0 selects 22)
     *   user: SSH user name
     *   password: password for the SSH connection
     *   skip: data points to ignore (they will not be read),
     *         comma-, semicolon- or space-delimited items
     *   startupevents: if true, events will be issued also for the initial data readings (default: false)
     *   pollinterval: interval in milliseconds for the data refresh, 10 to 30000 (default: 200)
     *   
     * dataPoints:
     *   <kernel data point>: the data point name is a combination of the sub-directory names (from the systemfs root directory)
     *                        where the entry is used to store the data, with '.' as separator (eg: led.red gives /sys/devices/virtual/exosensepi/led/red)
     *                        over SSH they can be read or written according with the corresponding permissions (440 or 640 : read-only, 660 : read-write, 220 : write-only)
     *
     */
    public boolean init(String name, HashMap<String, String> config) {
        super.init(name);

        this.name = name;
        
        String host = config.get("host");
        if (host == null || host.isEmpty() || host.equals("127.0.0.1") || host.equals("localhost")) {
        	// host not specified or local address indicate local targeting
        	localMode = true;
        }
        else {
            int port;
			try {
				port = Integer.parseInt(config.get("port"));
				// A port of 0 maps to the SSH default of 22. A missing or non-numeric port makes
				// Integer.parseInt throw, so remote init fails.
				if (port == 0) port = 22;
			} catch (NumberFormatException e) {
	        	errorLog("Exo Sense Pi Driver - option error [" + name + "] - port");
	        	return false;
			}

			String user = config.get("user");
            if (user == null || user.length() == 0) {
	        	errorLog("Exo Sense Pi Driver - option error [" + name + "] - user");
	        	return false;            	
            }

			String password = config.get("password");
            if (password == null || password.length() == 0) {
	        	errorLog("Exo Sense Pi Driver - option error [" + name + "] - password");
	        	return false;            	
            }
            
            localMode = false;
            
            ssh = new SSHutil();
            try {
            	// try to connect to the SSH server
				connection = ssh.connect(host, port, user, password);
            }
            catch(Exception e) {}

			// Connection errors are swallowed above, so a null connection is the only failure
			// signal here.
			if (connection == null) {
	        	errorLog("Exo Sense Pi Driver - initialization error [" + name + "] - connection failed");
	        	return false;
            }
        }
        
        String s = config.get("pollinterval");
        if (s != null) {
        	try {
        		int i = Integer.parseInt(s);
        		// Values outside 10..30000 are logged, and the 200 ms default is kept.
        		if (i >= 10 && i <= 30000) pollIntervalMillis = i;
        		else throw new Exception();
        	}
        	catch (Exception e) {
            	errorLog("Exo Sense Pi Driver - option error [" + name + "] - pollintervalmillis ignored");
        	}
        }

        s = config.get("startupevents");
        if (s != null) {
        	try {
        		// Boolean.parseBoolean never throws. Any text other than "true", in any case,
        		// gives false.
        		startupEvents = Boolean.parseBoolean(s);
        	}
        	catch (Exception e) {
            	errorLog("Exo Sense Pi Driver - option error [" + name + "] - startupevents ignored");
        	}
        }
        // Initial readings are published without events unless startupevents is set. Loop turns
        // events on after the first successful pass.
        genEvents = startupEvents;

        s = config.get("skip");
        if (s != null) {
        	try {
        		Vector<String> v = new Vector<String>();
	        	String[] a = s.split("[ ,;]");  // split separators: space, comma, semicolon

	        	for (int i = 0; i < a.length; i++) {
	        		String dp = a[i].trim();
	        		if (dp.length() > 0) v.add(dp);
	        	}
	        	dataPointsSkipList = v.toArray(new String[v.size()]);
        	}
        	catch (Exception e) {
            	errorLog("Exo Sense Pi Driver - option error [" + name + "] - skip ignored");
        	}
        }
        
        if (localMode) {
			if (sysfs.isDirectory()) {
				// Kept so readFile can strip the sysfs prefix and its '/' from each absolute path.
				sysfsPathnameLength = sysfs.getAbsolutePath().length();
				// Depth 1 reads files in the sysfs root and in its direct subdirectories. A
				// missing sysfs directory fails init without a log entry.
				boolean b = scanDirectory(sysfs, 1);
				if (b) ioWrite("connection", "online");
				return b;
			}
	        else return false;
        }
        else {
        	// if we are having SSH access, retrieve the configuration and operating parameters
        	if (initSSH()) {
				ioWrite("connection", "online");
				return true;
        	}
        	else {
				ssh.disconnect();
	        	errorLog("Exo Sense Pi Driver - initialization error [" + name + "] - connection failed (stage 2)");
	        	return false;
        	}
        }
    }

    public boolean loop() {
    	boolean r = false;
    	
    	// keep a monotonic timing to poll the kernel module data at constant pre-defined intervals
        long ts = System.nanoTime() / 1000000;  
        // The first call has loopTimestamp 0, so it always takes the late branch, which sets the
        // baseline.
        long loopInterval = ts - loopTimestamp;
        // On time: sleep for the remainder and advance the schedule by a fixed step. For example,
        // with a 200 ms interval and 150 ms elapsed, it sleeps 50.
        if (loopInterval < pollIntervalMillis) {
        	sleep(pollIntervalMillis - loopInterval);
        	loopTimestamp += pollIntervalMillis;
        }
        else {
        	// Late: pause 20 ms and restart the schedule from now, rather than catching up with a
        	// burst of polls.
        	sleep(20);
        	loopTimestamp = ts + 20;
        }
        
        if (!localMode) {
        	// SSH access
			r = pollSSH(genEvents);
			// Events start only after a poll succeeds, so if the first poll fails, the next values
			// are still published without events.
			if (r && !genEvents) genEvents = true;
			return r;
        }
        else {
			// CPU temperature monitored every second
			if ((loopTimestamp - temperatureTimestamp) > TEMPERATURE_INTERVAL_MILLIS) {
				// The temperature is read once more than 1000 ms of schedule time have passed
				// since the last read.
				temperatureTimestamp = loopTimestamp;
				temperature(genEvents);
			}

			// process files
			for (int i = 0; i < files.size(); i++) {
				r |= readFile(files.get(i), genEvents);
				// Each file adds 10 ms, so a full pass can outlast pollinterval and fall into the
				// late branch.
				sleep(10);
			}

			if (r && !genEvents) genEvents = true;
			return r;
        }
    }

    public boolean end() {
		if (!localMode) {
			// in case of SSH mode, close the connection
			ssh.disconnect();
		}

		ioWrite("connection", "offline");
		
		return true;
    }
    
    public void command(String name, String value) {
    	// commands on unknown or non-writable data points are ignored, exceptions are logged
		try {
	    	// In SSH mode, only names that initSSH found as read-write or write-only are written.
	    	// Other names are silently ignored.
	    	if (!localMode) {
	    		// check if the data point is allowed (eg. exists and has writing permission)
	    		if (sshReadWriteDataPoints.contains(name) || sshWriteOnlyDataPoints.contains(name)) {
	    			writeSSH(name, value);
	    		}
	    	}
	    	else {
				writeSysFs(name, value);	    		
	    	}
    	}
		catch(Exception e) {
			errorLog("Exo Sense Pi Driver - shutdown command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
    	}
    }

    //////////////////////////////////////////////////////////////////////
    
    private boolean scanDirectory(File d, int depth) {
    	String fn = null;
    	boolean success = false;
    	// This is the sysfs path length plus one for the separator, so "<sysfs>/led/red" yields
    	// "led.red".
    	int sysfslen = Driver.sysfs.getPath().length() + 1;
    	
    	try {
    		File[] fa = d.listFiles();
    		for (int i = 0; i < fa.length; i++) {
    			fn = fa[i].getName();

        		if (Files.isSymbolicLink(fa[i].toPath())) continue;  // ignore symlinks
        		if (fn.startsWith(".")) continue;  // ignore hidden entries
        		if (fn.equals("uevent")) continue; // ignore 'uevent' files

        		// Directories below the allowed depth are not descended. They fall through to the
        		// read attempt, fail it, and are not added.
        		if (fa[i].isDirectory() && depth > 0) {
    				success |= scanDirectory(fa[i], depth - 1);
    			}
    			else if (fa[i].canRead()) {
    				BufferedReader in = null;
    				try {
    					in = new BufferedReader(new FileReader(fa[i]));
    					// Files whose first read returns no line are not polled. Skipped data
    					// points still count as success.
    					String value = in.readLine();
    					if (value != null) {
    						if (!skipDataPoint(fa[i].getPath().substring(sysfslen).replace('/', '.'))) {
        						files.add(fa[i]);
    						}
    						success = true;
    					}
    				}
    				catch(Exception e) {}
    				finally {try{in.close();}catch(Exception e){}}
    			}
    		}
    	}
    	catch(Exception e) {
    		// the directory could not be scanned
    		return false;
    	}
    	
    	return success;
    }
    
    private boolean writeSysFs(String name, String value) {
        File f;
    	BufferedWriter out;
    	
    	try {
			// The name is lowercased and its dots become path separators, so "LED.Red" writes
			// <sysfs>/led/red.
			f = new File(Driver.sysfs, name.toLowerCase().replace('.', '/'));
			if (f.canWrite()) {
				out = new BufferedWriter(new FileWriter(f));
		    	out.write(value);
		    	out.close();
		    	
		    	// after write, get the value
				readFile(f, true);
				
		    	// The read-back above publishes with events even when startup events are off.
		    	return true;
			}
    	}
		catch (Exception e) {
			errorLog("Exo Sense Pi Driver - SysFS command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
			return false;
		}

		errorLog("Exo Sense Pi Driver - SysFS command [" + this.name + "] - error [" + name + " = " + value + "]");
		return false;
    }
    
    private boolean readFile(File f, boolean events) {
        BufferedReader in;
    	String value;
    	boolean success = false;

    	try {
    		if (!f.canRead()) {
    			return false;
    		}
			else {
				in = null;
				try {
					in = new BufferedReader(new FileReader(f));
					value = in.readLine();
					
					if (value != null) {
		        		String dp = f.getAbsolutePath().substring(sysfsPathnameLength + 1).replace('/', '.');
		        		
				    	if (events) ioWrite(dp, value);
				    	else ioWriteNoEvents(dp, value);
				    	
				    	success = true;
					}
					else errorLog("Exo Sense Pi Driver - kernel module [" + name + "] - error reading " + f.getAbsolutePath());
				}
				catch(Exception e) {}
				finally {try{in.close();}catch(Exception e){}}
							
			}
    	}
    	catch(Exception e) {}
    	
    	return success;
    }

    private boolean temperature(boolean events) {
		try {
			FileReader tempfr = new FileReader(new File("/sys/class/thermal/thermal_zone0/temp"));
			BufferedReader tempbr = new BufferedReader(tempfr);
			// Integer division runs before Math.round, so a reading of 48750 millidegrees gives
			// 48.
			int value = Math.round(Integer.parseInt(tempbr.readLine()) / 1000);
			tempbr.close();
			tempfr.close();
			// The temperature is published only when the whole-degree value changes.
			if (temperatureValue != value) {
				temperatureValue = value;
				if (events) ioWrite("cpu.temperature", Integer.toString(value));
				else ioWriteNoEvents("cpu.temperature", Integer.toString(value));
			}
			
			return true;
		}
		catch(Exception e) {
			return false;
		}
    }

    private boolean initSSH() {
    	StringBuffer sb = new StringBuffer();
    	String[] data;
    	Vector<String> v;
    	String file, dp;
    	int i;
    	
		// With -mindepth 2 -maxdepth 2, find returns only files one directory below sysfs, never
		// files in its root. -perm matches the exact mode.
		try {
			// get the write-only kernel data points
    		data = ssh.execToStringArray(Driver.sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 220 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
	    	for (i = 0; i < data.length; i++) {
	    		// Write-only data points are not checked against the skip list.
	    		sshWriteOnlyDataPoints.add(data[i].substring(2).replace('/', '.'));
	    	}
	    	
	    	// find the read-only kernel data points
    		data = ssh.execToStringArray(Driver.sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 440 -name \"*\" -print -o -perm 640 -name \"*\" -print", SSH_TIMEOUT_SECONDS);

    		v = new Vector<String>();
	    	for (i = 0; i < data.length; i++) {
	    		file = data[i].substring(2); // skip './' at the filename start
	    		
	    		if (!skipDataPoint(file.replace('/', '.'))) {
	    			v.add(file);
	    		}
	    	}
    		sshReadOnlyFiles = v.toArray(new String[v.size()]);

	    	// find the read-write kernel data points
    		data = ssh.execToStringArray(Driver.sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 660 -name \"*\" -print", SSH_TIMEOUT_SECONDS);

    		v = new Vector<String>();
	    	for (i = 0; i < data.length; i++) {
	    		file = data[i].substring(2); // skip './' at the filename start
	    		
	    		if (!skipDataPoint(file.replace('/', '.'))) {
	    			v.add(file);
	    		}
	    	}
    		sshReadWriteFiles = v.toArray(new String[v.size()]);
    		
    		// build the polling list of data points and create the appropriate SSH command
    		sshPollingDataPoints = new String[sshReadOnlyFiles.length + sshReadWriteFiles.length];
    		// A single cat reads all files, read-only first and then read-write, so its output
    		// lines match sshPollingDataPoints by index.
    		sb.append("cat");
    		for (i = 0; i < sshReadOnlyFiles.length; i++) {
        		sshPollingDataPoints[i] = sshReadOnlyFiles[i].replace('/', '.');
        		sb.append(' ');
        		sb.append(sshReadOnlyFiles[i]);
    		}
	    	for (i = 0; i < sshReadWriteFiles.length; i++) {
	    		dp = sshReadWriteFiles[i].replace('/', '.');
        		sshPollingDataPoints[sshReadOnlyFiles.length + i] = dp;
        		sshReadWriteDataPoints.add(dp);
        		sb.append(' ');
        		sb.append(sshReadWriteFiles[i]);
	    	}
    		// Errors go to stdout, so a failed file still yields one line and the index alignment
    		// holds.
    		sb.append(" 2>&1");
			sshPollingCommand = sb.toString();
		}
		catch(Exception e) {			
			return false;
		}
		
		return true;
    }
    
    private boolean pollSSH(boolean events) {
    	String[] data;
    	int i;
    	
		try {
    		data = ssh.execToStringArray(Driver.sysfs.getPath(), sshPollingCommand, SSH_TIMEOUT_SECONDS);
	    	
    		// If the line count differs from the number of data points, the whole poll is
    		// discarded as failed.
    		if (data.length == sshPollingDataPoints.length) {
		    	for (i = 0; i < data.length; i++) {
		    		if (!data[i].startsWith("cat: ")) {  // data points with errors will not be published
		    	    	if (events) ioWrite(sshPollingDataPoints[i], data[i]);
		    	    	else ioWriteNoEvents(sshPollingDataPoints[i], data[i]);
		    		}
		    	}
    		}
    		else return false;
    	}
		catch(Exception e) {	
			return false;
		}
		
		return true;
    }

    
    private boolean writeSSH(String name, String value) {
		String command, file;
    	String[] data;

		// Each ' in the value becomes '\'' inside the quotes, so it's is sent as 'it'\''s'. The
		// file path is not quoted.
		try {
			// create the command string to issue on the remote server to write
			// the properties/parameter of the kernel module
			file = name.replace('.', '/');
			// the value is single-quoted so the shell takes it literally
			command = "echo '" + value.replace("'", "'\\''") + "' > " + file + "; cat " + file;
			// this will execute the command and get the result, which if correctly written should be identical to the value written
    		data = ssh.execToStringArray(Driver.sysfs.getPath(), command, SSH_TIMEOUT_SECONDS);
	    	
    		// should really be a single line, read from the command
    		if (data.length == 1 && data[0].length() > 0) {
    	    	// The read-back is published only if it is a single non-empty line. A read-back
    	    	// that differs from the written value still returns true.
    	    	ioWrite(name, data[0]);  // if events for write commands should not be raised, use ioWriteNoEvents instead
    		}
    	}
		catch(Exception e) {
			errorLog("Exo Sense Pi Driver - SSH command [" + this.name + "] - error [" + name + " = " + value + "]");
			return false;
		}
		
    	return true;
    }

    private boolean skipDataPoint(String name) {
		try {
	        // Matching is by prefix, so a skip entry "led" also drops "led.red" and "ledx". With
	        // no skip option the list is null, and the caught exception yields false.
	        for (int i = 0; i < dataPointsSkipList.length; i++) {
	        	if (name.startsWith(dataPointsSkipList[i])) return true;
	        }
		}
		catch (Exception e) {}

        return false;
    }
    
}
