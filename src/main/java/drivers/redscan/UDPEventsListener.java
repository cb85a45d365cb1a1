/*
 * Listens for UDP datagrams on the configured port in its own thread and turns ASCII alarm events
 * from one host into driver I/O writes. Only packets whose sender address text equals the
 * configured host are parsed, and only those beginning with "RLS". The event kind and area fields
 * decide "alarm.latest", and six fixed two-character slots become "1"/"0" flags. start sets the
 * run flag before the thread starts. end clears the flag and closes the socket, which makes a
 * blocked receive throw and stops the loop.
 */
package drivers.redscan;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPEventsListener extends Thread {
	
	private final Driver driver;
	private DatagramSocket serverSocket;
	private final int port;
	private final String host;
	/**
	 * Checked only between datagrams, so clearing it alone does not interrupt a waiting receive.
	 */
	private boolean run;

	public UDPEventsListener(Driver driver,int port,String host) {
	
		this.driver = driver;
		this.port = port;
		this.host = host;
		
	}
	
	@Override synchronized public void start() {
		
		run = true;
		super.start();
		
	}
	
	@Override public void run() {
	
		try {
			
			serverSocket = new DatagramSocket(port);
			// The one buffer is reused for every packet; receive truncates datagrams longer than
			// 128 bytes.
			byte[] event=new byte[128];
			
			while(run) {
				
				DatagramPacket dp=new DatagramPacket(event,event.length);
				serverSocket.receive(dp);
				String addr=dp.getAddress().getHostAddress();

				// only events from the configured host are handled
				if(addr.equals(host)) {

					String data=new String(dp.getData(),"ASCII");
			
					if(data.startsWith("RLS")) {
						
						int offset=0;
						String area=null;
						
						// Characters 6-7 select the kind: "MO" takes the area from positions 8-9,
						// and "CL" reports an empty area.
						if(data.startsWith("MO",6)) {
							
							area=data.substring(8,10);
							char c=data.charAt(10);
							
							// a trailing '1' or '2' extends the area and shifts the following fields
							if(c=='1' || c=='2') {

								area+=c;
								offset=1;
								
							}
							
						} else if(data.startsWith("CL",6)) {
							
							area="";
							
						}
						
						if(area!=null) {
							driver.ioWrite("alarm.latest",area);
						}

						// With offset 0 the slots are 14-15, 16-17 up to 24-25; after an "MO" area
						// ending in '1' or '2' each slot moves one place right, e.g. the "DQ"
						// check reads 15-16.
						String dq=data.substring(14+offset,16+offset);
						String ar=data.substring(16+offset,18+offset);
						String am=data.substring(18+offset,20+offset);
						String tr=data.substring(20+offset,22+offset);
						String so=data.substring(22+offset,24+offset);
						String ta=data.substring(24+offset,26+offset);
						
						driver.ioWrite("alarm.disq",dq.equals("DQ")?"1":"0");
						driver.ioWrite("alarm.antirot",ar.equals("AR")?"1":"0");
						driver.ioWrite("alarm.antimask",am.equals("AM")?"1":"0");
						driver.ioWrite("alarm.sensor",tr.equals("TR")?"1":"0");
						driver.ioWrite("alarm.dirt",so.equals("SO")?"1":"0");
						driver.ioWrite("alarm.tamper",ta.equals("TA")?"1":"0");
						
					}

				}
            	
			}
			
		} catch(Exception e) {

			// Any failure, including receive throwing after end closed the socket, is logged and
			// ends the thread.
			driver.errorLog("Events listener error: "+e);
    	
		} finally {
			
			// Leaves the flag false and the socket closed however the loop stopped.
			end();
			
		}
		
	}

	void end() {
		
		run=false;
		
		// The socket is null if end runs before run created it or if binding the port failed.
		if(serverSocket!=null) {
			
			serverSocket.close();
			
		}
		
	}
	
	boolean isRunning() {

		return run;
		
	}
	
}
