package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs the master/slave role loop. Each pass refreshes heartbeat, decides whether this node is
 * active, and raises or drops the shared active IP when that decision changes.
 */
class HighAvailabilityMonitor extends Thread {
	
	public long heartbeat=0;
	
	boolean quit = false;
	
	public void run() {
	
		DatagramSocket s = null;
		
		// -1 means nothing applied yet, so the first pass always logs and brings the alias up or
		// down. Afterwards 1 is active and 0 is inactive.
		int state = -1;
		
		byte[] data;
		InetAddress address;
		int udpPort;
		
		try {
			
			s = new DatagramSocket();
		
			// Beacons go to the peer on the SysLogServerPort.
			udpPort = Configuration.SysLogServerPort;
			
			if(Configuration.haMode == 1) {
				
				data = "HA MASTER BEACON".getBytes();
				address = Configuration.haSlaveIP;
			
			} else {
			
				data = "HA SLAVE BEACON".getBytes();
				address = Configuration.haMasterIP;
			
			}
			
		} catch(Exception e) {
			
			raldabex.errorLog("HighAvailabilityMonitor - Exception during High Availability initialization - " + e.getLocalizedMessage());
			// s is still null if the socket constructor threw; the empty catch absorbs that.
			try {s.close();} catch(Exception e1) {}
			return;
			
		}
		
		try {
						
			for(;;) {
				
				// quit is checked once per pass, so stopping can take up to one sleep of
				// haTimeoutMillis/4.
				if(quit) break;
				
				heartbeat = System.currentTimeMillis();
				
				if(Configuration.haMode == 1) {
					
					// we are master
					
					if(SystemState.haActiveStateGet()) {
						
						// we are working in a master mode ...

						if(SystemState.haForceInactiveStateGet()) {
							
							// forced inactive: step down
							SystemState.haActiveStateSet(false);
														
						} else {
							
							// ... transmit the beacon to the slave
						
							try {  
								DatagramPacket packet = new DatagramPacket(data, data.length, address, udpPort);
								s.send(packet);
							} catch(Exception e) {
							}
							
						}

					} else {
						
						// ... we are not working in a master mode ...
					
						// if the force slave switch has not been asserted by the user on 
						// the master server ...
						if(SystemState.haForceInactiveStateGet()) {
							
							// nope, the flag is still in place ...
							// ... do not enable active mode on the master server ...
							
						} else {
						
							// nope, the flag is definitely not in place ...
						
							// if we haven't heard the slave beacon in a while ...
							if((System.currentTimeMillis() - SystemState.haBeaconTimeGet()) > Configuration.haTimeoutMillis) {
							
								// ... go active !
								SystemState.haActiveStateSet(true);
							
							} else {
								
								// the slave is still active, ask it to release the active role ...
								
								try {
									// The slave's beacon is recent, so the master asks it to
									// release the role. Only a first reply line of exactly "ack"
									// makes the master active. Any failure or timeout leaves it
									// inactive, and it retries on the next pass.
									URL relaseurl = new URL("HTTP", Configuration.haSlaveIP.getHostAddress(), Configuration.HTTPServerPort, "/x/haslaverelease");
									URLConnection uc = relaseurl.openConnection();
									// One second per timeout bounds how long an unreachable slave
									// can hold up the loop.
									uc.setConnectTimeout(1000);
									uc.setReadTimeout(1000);
									BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
									String ret=br.readLine();
									br.close();
									if(ret!=null && ret.equals("ack")) {
										// the slave released the active role
										SystemState.haActiveStateSet(true);
									}
								} catch(Exception e) {
								}
								
							}

						}
						
					}

				} else {
					
					// we are slave ...
					
					if(SystemState.haActiveStateGet()) {
						
						// ... we are working in active mode ...
					
						// transmit the beacon to the master, whatever the other server status ...
					
						try {
							// The slave beacons even while the master may be active, so the master
							// sees a recent beacon and takes the HTTP release path.
							DatagramPacket packet = new DatagramPacket(data, data.length, address, udpPort);
							s.send(packet);
						} catch(Exception e) {
							// ignore this exception
						}
										
						// ... and if the master has been heard recently 
						//     while we are still in the active state
						if((System.currentTimeMillis() - SystemState.haBeaconTimeGet()) < Configuration.haTimeoutMillis) {
						
							// then, step down ...
							SystemState.haActiveStateSet(false);
						}
					
					} else {
						
						// ... we are not working in active mode ...
						
						// ... if the master has definitely gone quiet ...
						if((System.currentTimeMillis() - SystemState.haBeaconTimeGet()) > Configuration.haTimeoutMillis) {
						
							// ... go active !
							SystemState.haActiveStateSet(true);
						}
					
					}
				}
					
				// Alias changes and log lines happen only on transitions, not on every pass.
				boolean cs=SystemState.haActiveStateGet();
				if(cs && state!=1) {
					state=1;
					raldabex.messageLog("HighAvailabilityMonitor - Mode [" + (Configuration.haMode == 1 ? "master" : "slave") + "] State [active]");
					if(Configuration.haActiveIP != null) {
						String activeHost = Configuration.haActiveIP.getHostAddress();
						NetworkConfiguration nc = new NetworkConfiguration();
						if(!nc.aliasUp(activeHost))
							raldabex.errorLog("HighAvailabilityMonitor - Failed to enable active IP [" + activeHost + "]");
					}
				} else if(!cs && state!=0) {
					state=0;
					raldabex.messageLog("HighAvailabilityMonitor - Mode [" + (Configuration.haMode == 1 ? "master" : "slave") + "] State [inactive]");
					if(Configuration.haActiveIP != null) {
						String activeHost = Configuration.haActiveIP.getHostAddress();
						NetworkConfiguration nc = new NetworkConfiguration();
						if(!nc.aliasDown(activeHost))
							raldabex.errorLog("HighAvailabilityMonitor - Failed to disable active IP [" + activeHost + "]");
					}
				}
			
				// While active, the IP is re-announced by arping on every pass, not only on the
				// transition.
				if(cs && Configuration.haActiveIP != null) {
					String activeHost = Configuration.haActiveIP.getHostAddress();
					if(!NetworkConfiguration.arping(activeHost))
						raldabex.errorLog("HighAvailabilityMonitor - Failed to broadcast active IP [" + activeHost + "]");		
				}
			
				// A quarter of the timeout gives about four beacons per timeout window. For
				// example, haTimeoutMillis 4000 sends a beacon every 1000 ms.
				Thread.sleep(Configuration.haTimeoutMillis/4);
			}
				
		} catch(Exception e) {
			
			// Any exception escaping the loop ends the thread; the socket is closed in finally.
			raldabex.errorLog("HighAvailabilityMonitor - Exception in High Availability loop - " + e.getLocalizedMessage());
				
		} finally {
			try {s.close();} catch(Exception e1) {}
		}

	}

}
