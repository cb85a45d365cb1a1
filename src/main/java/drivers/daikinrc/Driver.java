/*
 * Discovers air-conditioning units on the local network by UDP broadcast, polls each one over
 * HTTP, and publishes their state through ioWrite and uiSet. User and script commands are turned
 * into set_control_info requests. init binds the discovery socket and starts the Server thread,
 * which fills the id and address tables that loop, command and decode share. Each loop call may
 * broadcast a discovery query and then polls one unit, rotating through the known addresses so
 * that a full pass takes about one poll interval. end only asks the Server thread to stop, and
 * that thread closes the socket.
 */
package drivers.daikinrc;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class Driver extends driverBase {

	public final static String[] WEBOBJECTS=new String[] { "daikinrc" };		// Names of the various web objects included in the driver

	public static final int COMMANDSQUEUESIZE=64;				// Maximum number of commands queued
	
	public static final boolean SHUTDOWNWHENSLAVE=true;			        // Turns driver off in Slave Mode
	/**
	 * init replaces this with the configured pollinterval only when it lies between 1000 and 30000
	 * ms.
	 */
	public static final int DEFAULT_POLL_INTERVAL=5000;
	public static final int TURBO_POLL_WINDOW=3000;                     // After user command increase polling rate for a few seconds
	/**
	 * Minimum gap in ms between discovery broadcasts sent by loop.
	 */
	public static final int UDP_DISCOVERY_INTERVAL=30000;
	/**
	 * The socket is bound to this port and broadcasts go to the same port, so one socket sends the
	 * queries from loop and receives the replies in the Server thread.
	 */
	private static final int UDP_DISCOVERY_PORT=30050;

	

	/**
	 * Used by loop to send and by the Server thread to receive; it is closed only when that thread
	 * exits.
	 */
	private DatagramSocket serverSocket;
	private InetSocketAddress broadcastSocketAddress;

	private Server UDPServer=null;
	
	/**
	 * Maps unit IP address to unit id; unitsById below holds the reverse, and addUnit keeps the
	 * two in step.
	 */
	private Hashtable<String,String> unitsByAddress=new Hashtable<String,String>();
	private Hashtable<String,String> unitsById=new Hashtable<String,String>();
	/**
	 * addUnit stores a new empty Unit each time, so after an address change every field is
	 * published again on the next poll.
	 */
	private Hashtable<String,Unit> unitsData=new Hashtable<String,Unit>();
	/**
	 * loop writes the connection state only when this flag changes.
	 */
	private Hashtable<String,Boolean> unitsOnline=new Hashtable<String,Boolean>();
	/**
	 * Kept between loop calls so each call polls the next address; null starts a new pass. If the
	 * Server thread changes the table meanwhile, next() can throw, and loop then restarts the
	 * pass.
	 */
	private Iterator<String> unitsByAddressIterator=null;
	private String driverName;
	private int pollinterval=DEFAULT_POLL_INTERVAL;
	/**
	 * Start time of the current poll interval, used to spread the interval over the units.
	 */
	private long loopTimemillis=0;
	/**
	 * Time of the last successful command; within TURBO_POLL_WINDOW of it loop does not sleep.
	 */
	private long commandTimemillis=0;
	private long lastDiscoveryRequestTimeMillis=0;
	/**
	 * Thread that last ran loop; command interrupts it after sending.
	 */
	private Thread currentThread;


	// Unit status

	private class Unit {

		private String pow=null;				  // Current power state
		private String mode=null;				  // Current mode state
		private String stemp=null;				  // Current temperature setpoint state
		private String shum=null;				  // Current humidity setpoint state
		private String f_rate=null;				  // Current fan rate state
		private String f_dir=null;				  // Current fan direction state
		/**
		 * The _r fields hold the raw device codes last read, which command resends unchanged for
		 * the fields it is not changing; the plain fields hold the translated values last
		 * published.
		 */
		private String pow_r=null;				  // Power command state
		private String mode_r=null;				  // Mode command state
		/**
		 * stemp_r and shum_r start at 23 and 50 so up and down have a number before the first
		 * valid reading.
		 */
		private String stemp_r="23";			  // Set point command state
		private String shum_r="50";			      // Humidity command state
		private String f_rate_r=null;			  // Fan rate command state
		private String f_dir_r=null;			  // Fan direction command state
		private String htemp=null;			      // Current temperature
		private String hhum=null;				  // Current humidity
		private String otemp=null;				  // Outside temperature

	}

	// UDP discovery packet
	private static final byte[] UDP_DISCOVERY_MESSAGE="DAIKIN_UDP/common/basic_info".getBytes();

	// Codes
	private static final int BASIC_INFO=1;
	/**
	 * Selects the decode branch: BASIC_INFO for discovery replies, CONTROL_INFO and SENSOR_INFO
	 * for the two polled HTTP responses.
	 */
	private static final int CONTROL_INFO=2;
	private static final int SENSOR_INFO=3;
	
	// UDP discovery server
	
	private class Server implements Runnable {

		/**
		 * Reused for every receive; a datagram longer than 2048 bytes is cut to this length.
		 */
		byte[] buffer=new byte[2048];
		/**
		 * Set by terminate; the 10 s receive timeout set in init makes run recheck it at least
		 * that often.
		 */
		boolean quit=false;
		
		/**
		 * Registers a unit, or re-registers it: it overwrites both address maps, replaces its Unit
		 * with an empty one and marks it online.
		 */
		private void addUnit(String id, String address, String mac, String name) {
			
			unitsByAddress.put(address,id);
			unitsById.put(id,address);
			unitsData.put(id,new Unit());
			unitsOnline.put(id,true);
			
			// Write discovery data to iObjects
			ioWrite(id+".address",address);
			ioWrite(id+".connection","online");
			messageLog(driverName+": Unit discovery: "+address+" ("+mac+") "+name);

		}

		public void terminate() {quit=true;}
		
		@Override
		public void run() {
			while (!quit) {
				DatagramPacket in=new DatagramPacket(buffer,buffer.length);
				try {
					// Blocks for up to 10 s. A timeout, or any packet that decode can't parse,
					// ends in the empty catch below, and the loop goes on.
					serverSocket.receive(in);
					
					// Received data
					String data=new String(in.getData(),0,in.getLength(),"UTF-8");
					
					// The unit IP address
					String address=in.getAddress().getHostAddress();	
					
					// Decode data into properties
					Hashtable<String,String> params=decode(BASIC_INFO,address,data);
					String unitName=params.get("name");
                    // Lowercases the name and turns each non-word character into an underscore,
                    // e.g. "Living Room" gives "living_room". decode derives the id the same way,
                    // so the name, mac and version it publishes land under this id.
                    String id=unitName.toLowerCase().replaceAll("\\W","_");
                    
					// Only replies carrying ret=OK register a unit; others are dropped.
					if ("OK".equals(params.get("ret"))) {
						
						// The unit is known
						if (unitsById.containsKey(id)) {
							
							// If it's address changed, we have to update the tables
							String currentAddress=unitsById.get(id);
							// A known unit at a new address: drop the stale address key, then
							// addUnit overwrites the rest.
							if (!currentAddress.equals(address)) {

								unitsByAddress.remove(currentAddress);
								addUnit(id,address,params.get("mac"),unitName);
								
							}
							
						} else { 
							// A new unit is available
							addUnit(id,address,params.get("mac"),unitName);
						}
		
					}														
				} catch (Exception e) {}
			}

			// Disconnect UDP port
			try {
				serverSocket.disconnect();
				serverSocket.close();
			} catch (Exception e) {}

		}

	}

	// Initialization method

	public boolean init(String name,HashMap<String,String> config) {

		try{

			// Store driver name

			super.init(name);
			driverName=name;

			try {
				// A missing key makes parseInt throw, which is logged and leaves the default; a
				// number out of range is ignored without a message.
				int timervalue=Integer.parseInt(config.get("pollinterval"));
				if (timervalue>=1000&&timervalue<=30000) pollinterval=timervalue;
			} catch (Exception e) {messageLog(driverName+": pollinterval ignored");}
			

			// Start UDP Server

			UDPServer=new Server();
			// The socket must exist before the Server thread starts, since run receives on it
			// straight away.
			serverSocket=new DatagramSocket(UDP_DISCOVERY_PORT);
			serverSocket.setSoTimeout(10* 1000);
			new Thread(UDPServer).start();
			// Limited broadcast address, so the query reaches every host on the local segment.
			broadcastSocketAddress = new InetSocketAddress("255.255.255.255",UDP_DISCOVERY_PORT);
			messageLog(driverName+": UDP server accepting packets on port: "+UDP_DISCOVERY_PORT);

			return true;
		} catch(Exception e) {
			errorLog(driverName+": Initialization failed - "+e.getLocalizedMessage()+" - "+name);
			end();
			return false;
		}

	}

	// Loop method
	public boolean loop() {
		
		// Compute iteration sleep period

		long now=System.currentTimeMillis();
		int numberOfUnits=unitsByAddress.size();	    
		// Divides the rest of the interval by the unit count so that one pass over all units takes
		// about one pollinterval. E.g. with 5000 ms, 4 units and 1000 ms already spent, it sleeps
		// (5000-1000)/4=1000 ms.
		long sleepTime=numberOfUnits>0?((loopTimemillis+pollinterval)-now)/numberOfUnits:(loopTimemillis+pollinterval)-now;
		
		// If last command was not recently sent,sleep remaining interval
		if (sleepTime>0&&now>commandTimemillis+TURBO_POLL_WINDOW) {
			sleep(sleepTime);
			loopTimemillis=now=System.currentTimeMillis();
		} else {
			loopTimemillis=now;
		}

		// Register the current thread
		currentThread=Thread.currentThread();

		try {

			// Broadcast UDP discovery packet
			if (now>lastDiscoveryRequestTimeMillis+UDP_DISCOVERY_INTERVAL) {
				lastDiscoveryRequestTimeMillis=now;
				serverSocket.send(new DatagramPacket(UDP_DISCOVERY_MESSAGE,UDP_DISCOVERY_MESSAGE.length,broadcastSocketAddress));
			}
		} catch (Exception e) {
			if (isVerboseLog()) errorLog(driverName+": Polling error - "+e.getMessage());
		}

		String address,id;
		try { 
			
			// Initialize unit iterator
			if (unitsByAddressIterator==null) unitsByAddressIterator=unitsByAddress.keySet().iterator();
			// At the end of a pass this call polls nothing and only clears the iterator; the next
			// call begins a new pass.
			if (!unitsByAddressIterator.hasNext()) {
				unitsByAddressIterator=null;
				return true;
			}
			address=unitsByAddressIterator.next();
			id=unitsByAddress.get(address);
		} catch (Exception e) { 
			unitsByAddressIterator=null;
			return true;
		}

		try {
					
			// Check control info
			String resp=urlGet("http://"+address+"/aircon/get_control_info",null,null);
			if (resp==null||!resp.startsWith("200")) throw new Exception("server error @ get_control_info");
			// Drops the first four characters, the three-digit status and the character after it,
			// leaving the comma-separated body.
			decode(CONTROL_INFO,address,resp.substring(4));

			// Check sensor info
			resp=urlGet("http://"+address+"/aircon/get_sensor_info",null,null);
			if (resp==null||!resp.startsWith("200")) throw new Exception("server error @ get_sensor_info");
			decode(SENSOR_INFO,address,resp.substring(4));
			
			// Marks the unit online only on the change from offline.
			if (!unitsOnline.get(id)) {
				unitsOnline.put(id,true);
				ioWrite(id+".connection","online");
			}
			
		} catch(Exception e) {						

			// A failed request or a failed decode marks the unit offline, once.
			if (unitsOnline.get(id)) {
				unitsOnline.put(id,false);
				ioWrite(id+".connection","offline");
			}
			if (isVerboseLog()) errorLog(driverName+": Polling error - "+e.getMessage());

		}

		return true;

	}

	// Terminate method
	public boolean end() {

		// Mark the connection offline if not already done

		String conn=userBase.ioGet(driverName+".connection");
		if (conn==null||!conn.equals("offline")) {
			ioWrite("connection","offline");
		}
		
		// Only sets the quit flag; the Server thread closes the socket after its current receive
		// returns.
		UDPServer.terminate();

		return true;
	}

	// User command method
	public String user(String session,String user,String id,HashMap<String,String> fields) {

		String value;
		// Only the no-fields form is handled, and the reply is always empty. The id has the form
		// unit.name.value, e.g. "living_room.tempset.up" gives
		// command("living_room.temp.setpoint","up").
		if (fields==null) {
			try {

				// Split name and value at the last '.'
				int i;
				// With no '.', i is -1, substring throws, and the error is logged.
				i=id.lastIndexOf('.');
				String name=id.substring(0,i);
				value=id.substring(i+1);

				// Look for power and mode commands
				if (name.endsWith(".power")||name.endsWith(".mode")) {
					command(name,value);

				} else if (name.endsWith(".tempset")) {
					command(name.replace(".tempset",".temp.setpoint"),value);
				} else if (name.endsWith(".fanrate")) {
					command(name.replace(".fanrate",".fan.rate"),value);
				} else if (name.endsWith(".fandir")) {
					command(name.replace(".fandir",".fan.direction"),value);
				} else throw new Exception("unknown name");

			} catch (Exception e) { 
				errorLog(driverName+": User command error - "+id);
			}

		} 
		return "";
	}

	// Command method
	public void command(String name,String value) {

		try {
			// Splits at the first '.', so "fan.rate" keeps its inner dot; unit ids from discovery
			// contain no '.' because the Server turns it into '_'.
			int i=name.indexOf('.');

			// Id of unit and command are seperated by the '.' char
			String id=name.substring(0,i).toLowerCase();
			String command=name.substring(i+1).toLowerCase();

			// Retrieve device data
			Unit unit=unitsData.get(id);
			String address=unitsById.get(id);

			// The unit must already have been discovered.
			if (address==null) throw new Exception("unit ["+id+"] not found");
			
			StringBuffer buffer=new StringBuffer("http://"+address+"/aircon/set_control_info?");

			if (command.equalsIgnoreCase("power")) {		// Power command

				int v;
				if (value.equals("1")||value.equalsIgnoreCase("on")) v=1;
				else if (value.equals("0")||value.equalsIgnoreCase("off")) v=0;
				else if (value.equalsIgnoreCase("flip")) {
					// flip reads the last published power state, so it throws before the first
					// poll; the error is logged as a command error.
					v=unit.pow.equals("1")?0:1;
				} else throw new Exception("invalid value");
				// Every branch sends all six fields and copies the others from the _r codes, so it
				// relies on decode having read control info beforehand.
				buffer.append("&pow="); buffer.append(v);
				buffer.append("&mode="); buffer.append(unit.mode_r);
				buffer.append("&stemp="); buffer.append(unit.stemp_r);
				buffer.append("&shum="); buffer.append(unit.shum_r);
				buffer.append("&f_rate="); buffer.append(unit.f_rate_r);
				buffer.append("&f_dir="); buffer.append(unit.f_dir_r);

			} else if (command.equalsIgnoreCase("mode")) {		// Mode command

				int v;
				// These are the inverse of the mode codes in decode, which also reads 0 and 1 as
				// auto.
				if (value.equalsIgnoreCase("auto")) v=7;
				else if (value.equalsIgnoreCase("dehum")) v=2;
				else if (value.equalsIgnoreCase("cooling")) v=3;
				else if (value.equalsIgnoreCase("heating")) v=4;
				else if (value.equalsIgnoreCase("fan")) v=6;
				else throw new Exception("invalid value");
				buffer.append("&pow="); buffer.append(unit.pow_r);
				buffer.append("&mode="); buffer.append(v);
				buffer.append("&stemp="); buffer.append(unit.stemp_r);
				buffer.append("&shum="); buffer.append(unit.shum_r);
				buffer.append("&f_rate="); buffer.append(unit.f_rate_r);
				buffer.append("&f_dir="); buffer.append(unit.f_dir_r);

			} else if (command.equalsIgnoreCase("temp.setpoint")) {		// Temperature setpoint command

				double v;
				try {
					// Steps by 0.5 from the last valid setpoint, e.g. "23" up gives 23.5. stemp_r
					// is updated only by the next poll, so two quick ups both send 23.5.
					if (value.equalsIgnoreCase("up")) v=Double.parseDouble(unit.stemp_r)+0.5D;
					else if (value.equalsIgnoreCase("down")) v=Double.parseDouble(unit.stemp_r)-0.5D;
					else v=Double.parseDouble(value);
				} catch (Exception e) { throw new Exception("invalid value"); }
				buffer.append("&pow="); buffer.append(unit.pow_r);
				buffer.append("&mode="); buffer.append(unit.mode_r);
				// v is a double, so a whole number is sent as e.g. 24.0.
				buffer.append("&stemp="); buffer.append(v);
				buffer.append("&shum="); buffer.append(unit.shum_r);
				buffer.append("&f_rate="); buffer.append(unit.f_rate_r);
				buffer.append("&f_dir="); buffer.append(unit.f_dir_r);


			} else if (command.equalsIgnoreCase("humidity.setpoint")) {		// Humidity setpoint command

				double v;
				try {
					// Steps by 10, e.g. 50 up gives 60.0; like the temperature, it changes only
					// after the next poll.
					if (value.equalsIgnoreCase("up")) v=Double.parseDouble(unit.shum_r)+10D;
					else if (value.equalsIgnoreCase("down")) v=Double.parseDouble(unit.shum_r)-10D;
					else v=Double.parseDouble(value);
				} catch (Exception e) { throw new Exception("invalid value"); }
				buffer.append("&pow="); buffer.append(unit.pow_r);
				buffer.append("&mode="); buffer.append(unit.mode_r);
				buffer.append("&stemp="); buffer.append(unit.stemp_r);
				buffer.append("&shum="); buffer.append(v);
				buffer.append("&f_rate="); buffer.append(unit.f_rate_r);
				buffer.append("&f_dir="); buffer.append(unit.f_dir_r);

			} else if (command.equalsIgnoreCase("fan.rate")) {

				try {
					int v;
					// The fan rate goes out as a single character: auto is 65 ('A'), silence 66
					// ('B'), and level n is n+50, e.g. 1 gives '3' and 5 gives '7', matching what
					// decode reads.
					if (value.equalsIgnoreCase("auto")) v=65;
					else if (value.equalsIgnoreCase("silence")) v=66;		
					else v=Integer.parseInt(value)+50;
					buffer.append("&pow="); buffer.append(unit.pow_r);
					buffer.append("&mode="); buffer.append(unit.mode_r);
					buffer.append("&stemp="); buffer.append(unit.stemp_r);
					buffer.append("&shum="); buffer.append(unit.shum_r);
					buffer.append("&f_rate="); buffer.append((char)v);
					buffer.append("&f_dir="); buffer.append(unit.f_dir_r);
				} catch (Exception e) { throw new Exception("invalid value"); }

			} else if (command.equalsIgnoreCase("fan.direction")) {		// Fan direction command

				int v;
				// Direction codes 0 to 3 are the inverse of the mapping in decode.
				if (value.equalsIgnoreCase("off")||value.equals("0")) v=0;
				else if (value.equalsIgnoreCase("v")) v=1;
				else if (value.equalsIgnoreCase("h")) v=2;
				else if (value.equalsIgnoreCase("vh")||value.equalsIgnoreCase("hv")) v=3;
				else throw new Exception("invalid value");
				buffer.append("&pow="); buffer.append(unit.pow_r);
				buffer.append("&mode="); buffer.append(unit.mode_r);
				buffer.append("&stemp="); buffer.append(unit.stemp_r);
				buffer.append("&shum="); buffer.append(unit.shum_r);
				buffer.append("&f_rate="); buffer.append(unit.f_rate_r);
				buffer.append("&f_dir="); buffer.append(v);

			} else throw new Exception("unknown name");

			// A null reply makes startsWith throw, which is logged as a command error.
			String resp=urlGet(buffer.toString(),null,null);
			if (!resp.startsWith("200")) throw new Exception("server error");
			// Starts the fast-polling window checked in loop.
			commandTimemillis=System.currentTimeMillis();
			
			// Wake from sleep to change polling rate
			try{currentThread.interrupt();} catch (Exception eee) {}
			
		} catch (Exception e) {
			errorLog(driverName+": Command error - "+name+" = "+value+" - "+e.getMessage());
		}

	}

	private Hashtable<String,String> decode(int type,String address,String data) throws Exception {

		Hashtable<String,String> params=new Hashtable<String,String>();;

		try {
			// Splits the body into name=value pairs at commas and each pair at its first '='.
			// Pairs with no '=' or an empty name are skipped. Any failure below, such as a missing
			// key, becomes one generic format error.
			String[] sa=data.split(",");

			for (int i=0;i<sa.length;i++) {
				int eq=sa[i].indexOf('=');				
				if (eq>0) {
					String name=sa[i].substring(0,eq).trim();
					String value=sa[i].substring(eq+1).trim();
					params.put(name,value);
				}				
			}

			switch (type) {
			
			case BASIC_INFO:
			
				// Decode name and publish it
				String v=URLDecoder.decode(params.get("name"),"UTF-8");		
				String id=v.toLowerCase().replaceAll("\\W","_");
				params.put("name",v);
				ioWrite(id+".name",v);

                // Decode mac address and publish it
				v=params.get("mac");
				StringBuffer sb=new StringBuffer();
				// Joins the hex digits in pairs with colons, e.g. "A1B2C3" gives "a1:b2:c3"; an
				// odd trailing digit is dropped.
				for (int pos=0;pos<=v.length()-2;pos+=2) {
					if (pos>0) sb.append(':');
					sb.append(v.charAt(pos)); sb.append(v.charAt(pos+1));
				}
				v=sb.toString().toLowerCase();
				params.put("mac",v);
				ioWrite(id+".mac",v);

                // Extract and publish software version
				ioWrite(id+".version",params.get("ver").replaceAll("_","."));

				break;
				
			case CONTROL_INFO:
										
				// An address not in the table gives a null unit, and the branch fails as a format
				// error.
				id=unitsByAddress.get(address);
				Unit unit=unitsData.get(id);
				v=params.get("pow");
				unit.pow_r=v;
				// Publishes only on change; "1" is on and any other value is off.
				if (!v.equals(unit.pow)) {
					unit.pow=v;
					if (v.equals("1")) {
						ioWrite(id+".power","on");
						uiSet(id,"power","on");
					} else {
						ioWrite(id+".power","off");
						uiSet(id,"power","off");
					}
				}
				unit.mode_r=params.get("mode");
				// Unknown mode codes publish an empty string.
				switch (Integer.parseInt(unit.mode_r)) {
				case 0:
				case 1:
				case 7: v="auto";break;		
				case 2: v="dehum";break;
				case 3: v="cooling";break;
				case 4: v="heating";break;
				case 6: v="fan";break;
				default: v="";
				}
				if (!v.equals(unit.mode)) {
					unit.mode=v;
					ioWrite(id+".mode",v);
					uiSet(id,"mode",v);
				}
				v=params.get("stemp");				
				// "--" means no setpoint. It is published empty, but stemp_r keeps the last valid
				// value so commands still send a number.
				if (v.equals("--")) v=""; else unit.stemp_r=v;	 // Save set point only if valid
				if (!v.equals(unit.stemp)) {
					unit.stemp=v;
					ioWrite(id+".temp.setpoint",v);
					uiSet(id,"tempset",v);
				}
				v=params.get("shum");
				if (v.equals("--")) v=""; else unit.shum_r=v;	 // Save set point only if valid
				if (!v.equals(unit.shum)) {
					unit.shum=v;
					ioWrite(id+".humidity.setpoint",v);
				}
				unit.f_rate_r=params.get("f_rate");
				// Only the first character is read; 'A', 'B' and '3' to '7' map to auto, silence
				// and levels 1 to 5.
				switch (unit.f_rate_r.charAt(0)) {
				case 'A': v="auto";break;
				case 'B': v="silence";break;
				case '3': v="1";break;
				case '4': v="2";break;
				case '5': v="3";break;
				case '6': v="4";break;
				case '7': v="5";break;
				default: v="";
				}
				if (!v.equals(unit.f_rate)) {
					unit.f_rate=v;
					ioWrite(id+".fan.rate",v);
					uiSet(id,"fanrate",v);
				}
				unit.f_dir_r=params.get("f_dir");
				switch (Integer.parseInt(unit.f_dir_r)) {
				case 0: v="off";break;				
				case 1: v="v";break;
				case 2: v="h";break;
				case 3: v="vh";break;
				default: v="";
				}				
				if (!v.equals(unit.f_dir)) {
					unit.f_dir=v;
					ioWrite(id+".fan.direction",v);
					uiSet(id,"fandir",v);
				}
				
				break;
				
			case SENSOR_INFO:
				
				id=unitsByAddress.get(address);
				unit=unitsData.get(id);				
				// "-" or "--" means no reading and is published as empty.
				v=params.get("htemp"); if (v.equals("-")||v.equals("--")) v="";
				if (!v.equals(unit.htemp)) {
					unit.htemp=v;
					ioWrite(id+".temp.current",v);
					uiSet(id,"temp",v);
				}
				v=params.get("hhum"); if (v.equals("-")||v.equals("--")) v="";
				if (!v.equals(unit.hhum)) {
					unit.hhum=v;
					ioWrite(id+".humidity.current",v);
				}
				v=params.get("otemp"); if (v.equals("-")||v.equals("--")) v="";
				if (!v.equals(unit.otemp)) {
					unit.otemp=v;
					ioWrite(id+".temp.outside",v);
				}
				
				break;
			
			}						

			return params;

		} catch (Exception e) {
			throw new Exception("Response format error");
		}

	}

}
