package com.raldabex;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BACnet {
	private static Hashtable<String, LinkedList<QueuedDatagramPacket>> receiveQueues = new Hashtable<String, LinkedList<QueuedDatagramPacket>>();
	private static Hashtable<Integer, DatagramSocket> serverSockets = new Hashtable<Integer, DatagramSocket>();

	private String serverName;
	private int port;	
	private DatagramSocket serverSocket;
	private InetSocketAddress broadcastSocketAddress;
	private InetAddress myInetAddress;
	private short myInetAddressNetworkPrefixLength;

	private long commandDispatcherHeartbeat = System.currentTimeMillis();
	private boolean logMode = false;
	private boolean logVerboseDumpMode = true;
	
	//Scanner
	private boolean scannerMode = false;
	private boolean scannerDeviceDiscoveryMode = false;
	private long scannerTimestamp = -1l;
	private int scannerDevice = -1;
	private int scannerObject = -1;
	private int scannerObjectType = -1;
	private int scannerTimeInterval = 0;
	private long scannerRefreshTimestamp = 0l;
	private long scannerWriteBlinkTimestamp = 0l;
	private int deviceId = 590001; // default RaldaBex's Device ID
	private boolean guiSupport = true; // embedded gui enabled by default

	ArrayBlockingQueue<String> ioqtx=null;
	
	//Scanner
	private Vector<String> scannerObjects = new Vector<String>();
	private Vector<String> scannerNames = new Vector<String>();
	private Vector<String> scannerValues = new Vector<String>();
	private Vector<Integer> scannerDeviceId = new Vector<Integer>();	
	private Vector<Boolean> scannerWritable = new Vector<Boolean>();

	private int scannerDeviceCurrentPage = 1;
	private int scannerDeviceMaxPage = 0;

	private int scannerObjectCurrentPage = 1;
	private int scannerObjectMaxPage = 0;
		
	private int scannerPropertiesCurrentPage = 1;
	private int scannerPropertiesMaxPage = 0;	

	private static HashMap<String, BACnet> instances = new HashMap<String, BACnet>(1);
	
	class QueuedDatagramPacket {
		DatagramPacket datagram;
		byte[] data;
		
		QueuedDatagramPacket(DatagramPacket datagram, byte[] data) {
			this.datagram = datagram;
			this.data = Arrays.copyOf(data, datagram.getLength()); // buffer could change
		}
		
		DatagramPacket getDatagramPacket() {
			return datagram;
		}
		
		byte[] getData() {
			return data;
		}
	}
	
	class InetAddressWithNetworkPrefix {
		InetAddress address;
		short networkPrefixLength;
		
		InetAddressWithNetworkPrefix(InetAddress address, short networkPrefixLength) {
			this.address = address;
			this.networkPrefixLength = networkPrefixLength;
		}
		
		InetAddress getAddress() {
			return address;
		}
		
		short getNetworkPrefixLength() {
			return networkPrefixLength;
		}
	}

	class commandDispatcher implements Runnable {	
		@Override
		public void run() {
			try {					
				while (true) {	
					String item = ioqtx.poll(10L,TimeUnit.SECONDS);
					commandDispatcherHeartbeat = System.currentTimeMillis();
					if (item != null) {
						int equalidx = item.indexOf('=');
						commandExecutor(item.substring(0,equalidx),item.substring(equalidx+1));
					}
				}
			} catch (Exception e) {
			}	
		}
	}
	
	public String utilCommands(String cmd, String param, HashMap<String, String> submitted) {
		// __raldabex__bacnet.browse.device.id
		// __raldabex__bacnet.browse.time
		if (guiSupport) {
			try {
				if (cmd.equals("browse")) {
					String deviceSub = submitted.get("__raldabex__bacnet.browse.device.id");
					if (deviceSub != null && deviceSub.length() > 0) {
						scannerDeviceDiscoveryMode = false;
						SystemState.uiSet("__raldabex__bacnet.device.selector", "visible", "false");
						try {
							int device = Integer.parseInt(deviceSub);
							if (device >= 0) {							
								if (device != scannerDevice) {									
									scannerBrowseObjectList(device);
									scannerWriteContainerReset();
								}
							} else
								SystemState.uiSet("__raldabex__bacnet.browse.device.id","value","");
						} catch (Exception e) {
							SystemState.uiSet("__raldabex__bacnet.browse.device.id","value","");
						}
						try {
							int time = Integer.parseInt(submitted.get("__raldabex__bacnet.browse.time"));
							scannerTimeInterval = time > 0 && time != scannerTimeInterval ? time:0;
						} catch (Exception e) {
							scannerTimeInterval = 0;
						}
						if (scannerTimeInterval == 0) {
							SystemState.uiSet("__raldabex__bacnet.browse.time","value","");
							SystemState.uiSet("__raldabex__bacnet.browse","blink","false");
							if (scannerDevice != -1 && scannerObject != -1)
								scannerBrowseObjectProperties(scannerDevice,scannerObject,scannerObjectType);
						}
						else
							SystemState.uiSet("__raldabex__bacnet.browse","blink","fast");				
					} else
						scannerBrowseDeviceList();
				} else {
					if (cmd.equals("forward")) {
						if (scannerPropertiesCurrentPage < scannerPropertiesMaxPage)
							scannerPropertiesCurrentPage++;
						else
							scannerPropertiesCurrentPage = 1;
						scannerPropertiesRefresh();
						scannerWriteContainerReset();								
					} else
					if (cmd.equals("rewind")) {
						if (scannerPropertiesCurrentPage > 1)
							scannerPropertiesCurrentPage--;
						else
							scannerPropertiesCurrentPage = scannerPropertiesMaxPage;
						scannerPropertiesRefresh();
						scannerWriteContainerReset();
					} else
					if (cmd.equals("object.forward")) {
						if (scannerObjectCurrentPage < scannerObjectMaxPage)
							scannerObjectCurrentPage++;
						else
							scannerObjectCurrentPage = 1;
						scannerObjectRefresh();
						scannerWriteContainerReset();												
					} else
					if (cmd.equals("object.rewind")) {
						if (scannerObjectCurrentPage > 1)
							scannerObjectCurrentPage--;
						else
							scannerObjectCurrentPage = scannerObjectMaxPage;
						scannerObjectRefresh();
						scannerWriteContainerReset();						
					} else
					if (cmd.equals("device.forward")) {
						if (scannerDeviceCurrentPage < scannerDeviceMaxPage)
							scannerDeviceCurrentPage++;
						else
							scannerDeviceCurrentPage = 1;
						scannerDeviceRefresh();
					} else 
					if (cmd.equals("device.rewind")) {
						if (scannerDeviceCurrentPage > 1)
							scannerDeviceCurrentPage--;
						else
							scannerDeviceCurrentPage = scannerDeviceMaxPage;
						scannerDeviceRefresh();						
					} else
					if (cmd.equals("object.select")) {
						String name = scannerObjects.elementAt(20 * (scannerObjectCurrentPage - 1) + Integer.parseInt(param));
						int x = name.lastIndexOf('.');
						int objectInstance = Integer.parseInt(name.substring(x+1));
						int objectType = translateObjectType(name.substring(0,x));
						scannerBrowseObjectProperties(scannerDevice,objectInstance,objectType);
						scannerWriteContainerReset();
					} else
					if (cmd.equals("select")) {
						int index =  20 * (scannerPropertiesCurrentPage - 1) + Integer.parseInt(param);
						String[] name =  scannerNames.elementAt(index).split("[.]");
						int x = name[2].indexOf('[');
						if (scannerWritable.elementAt(index)) {
							scannerWriteBlinkTimestamp = 0l;
							SystemState.uiSet("__raldabex__bacnet.write","blink","false");						
							String value = scannerValues.elementAt(index);
							SystemState.uiSet("__raldabex__bacnet.object.type","value",name[0]);
							SystemState.uiSet("__raldabex__bacnet.object.id","value",name[1]);
							SystemState.uiSet("__raldabex__bacnet.object.value","value",!value.equals("...") ? value:"");
							SystemState.uiSet("__raldabex__bacnet.object.priority","value","");
							if (x == -1) {
								SystemState.uiSet("__raldabex__bacnet.object.name","value",name[2]);
								SystemState.uiSet("__raldabex__bacnet.object.index","value","");
							} else {
								SystemState.uiSet("__raldabex__bacnet.object.name","value",name[2].substring(0,x));
								SystemState.uiSet("__raldabex__bacnet.object.index","value",name[2].substring(x+1,name[2].length()-1));
							}
						} else {
							scannerWriteBlinkTimestamp = System.currentTimeMillis();
							SystemState.uiSet("__raldabex__bacnet.write","blink","fast");
							scannerWriteContainerReset();
						}
					} else
					if (cmd.equals("device.select")) {
						HashMap<String,String> fields = new HashMap<String,String>();
						fields.put("__raldabex__bacnet.browse.device.id",Integer.toString(scannerDeviceId.elementAt(10 * (scannerDeviceCurrentPage - 1) + Integer.parseInt(param))));
						utilCommands("browse",null,fields);						
					} else
					if (cmd.equals("write")) {
						String type = submitted.get("__raldabex__bacnet.object.type");
						String property = submitted.get("__raldabex__bacnet.object.name");
						int objectid = Integer.parseInt(submitted.get("__raldabex__bacnet.object.id"));
						String s = submitted.get("__raldabex__bacnet.object.priority");
						int priority = s == null || s.length() == 0 ? -1:Integer.parseInt(s);
						String value = submitted.get("__raldabex__bacnet.object.value");
						value = value != null && value.length() == 0 ? null:value;
						s = submitted.get("__raldabex__bacnet.object.index");
						int index = s == null || s.length() == 0 ? -1:Integer.parseInt(s);
							
						writePropertyRequest(
								scannerDevice,
								objectid,
								index,
								translatePropertyIdentifier(property),
								translateObjectType(type),
								translateValueType(type,property),
								value,
								priority
								);	
					}
				}
			} catch (Exception e) {}
		}
		return "!";
	}	
	
	void monitor(int ioIndex, ioMonitor me) {
		Thread dispatcherThread = new Thread(new commandDispatcher());
		LinkedList<QueuedDatagramPacket> myReceiveQueue = null;
					
		SystemState.ioServersInitializedSet(ioIndex,false);

		serverName = Configuration.ioServersName.elementAt(ioIndex);
		broadcastSocketAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		port = broadcastSocketAddress.getPort();
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
				
		me.dispatcher = false;
			
		InetAddressWithNetworkPrefix myInetAddressWithNetworkPrefix = getMyInetAddressWithNetworkPrefix();
		
		if (myInetAddressWithNetworkPrefix != null) {
			myInetAddress = myInetAddressWithNetworkPrefix.getAddress();
			myInetAddressNetworkPrefixLength = myInetAddressWithNetworkPrefix.getNetworkPrefixLength();
			
			if (myInetAddress == null) {
				raldabex.messageLog("ioMonitor - unrecoverable IP address error (2) ["+serverName+"]");
				return;
			}
			
			// scan ioServersOptions
			String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
			for (int i=0; i < sa.length; i++) {
				try {
					String[] sb = sa[i].split("=");
					
					String param = sb[0].trim().toLowerCase();
					String value = sb.length == 1 ? "true":sb[1].trim().toLowerCase();
				
					if (param.equals("eventslog")) {
						logMode = value.equals("true");
						
					} else if (param.equals("disableverbosedump")) {
						logVerboseDumpMode = value.equals("true") ? false:true;
						
					} else if (param.equals("deviceid")) {
						deviceId = Integer.parseInt(value);
						
					} else if (param.equalsIgnoreCase("gui")) {
						if (value.equalsIgnoreCase("true"))
							guiSupport = true;						
						else if (value.equalsIgnoreCase("false"))
							guiSupport = false;					
						else 
							raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - gui ignored");
					}
					
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - ignored");	
				}
			}
			
			raldabex.messageLog("ioMonitor - started ["+serverName+"]");
	
			SystemState.ioServersInitializedSet(ioIndex,true);
			
			if (guiSupport) {
				PluginsWrapper.register(serverName,34,this);
				instances.put(serverName,this);
			}
							
			try {
				byte[] buffer = new byte[2048];
		
				try {
					serverSocket = new DatagramSocket(port);
					serverSockets.put(port, serverSocket);
				} catch(BindException e) {
					myReceiveQueue = new LinkedList<QueuedDatagramPacket>();
					receiveQueues.put(myInetAddress.getHostAddress()+"/"+myInetAddressNetworkPrefixLength+":"+port, myReceiveQueue);
					
					serverSocket = serverSockets.get(port);
				}

				if (myReceiveQueue == null) {
					serverSocket.setSoTimeout(1000);
					raldabex.messageLog("BACnet UDP server accepting packets on: "+serverSocket.getLocalAddress().getHostAddress()+":"+port+" ["+serverName+"]");
				} else
					raldabex.messageLog("BACnet UDP server accepting packets on: "+myInetAddress.getHostAddress()+":"+port+" ["+serverName+"]");
				
				// start dispatcher
				dispatcherThread.start();
	
				try {
					userCode.IOStartupEvent(ioIndex);
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
				}
	
				if (ioIndex > 0)
					events.eventsExec("IOSTART"+ioIndex,0,0,null);
				else
					events.eventsExec("IOSTART",0,0,null);
				
				events.eventsExec("IOSTART"+serverName,0,0,null);
							
				while (!me.quit) {
					DatagramPacket in;
					me.heartbeat = System.currentTimeMillis();
					
					if (commandDispatcherHeartbeat < me.heartbeat - 30000L) {
						me.quit = true;
					} else {
						try {
							String decoded = null;
							
							if (myReceiveQueue == null) {
								in = new DatagramPacket(buffer, buffer.length);
								serverSocket.receive(in);
							} else {
								if (!serverSockets.containsKey(port)) {
									in = null;
									buffer = null;
									me.quit = true;
								} else {
									QueuedDatagramPacket qdp = myReceiveQueue.pollFirst();
									if (qdp != null) {
										in = qdp.getDatagramPacket();
										buffer = qdp.getData();									
									} else {
										in = null;
										buffer = null;
									}
								}	
							}
							
							if (in != null && !in.getAddress().equals(myInetAddress)) {
								InetAddress senderAddress = in.getAddress();
								int senderPort = in.getPort();
															
								if (senderPort == port && isLocal(senderAddress,myInetAddress,myInetAddressNetworkPrefixLength)) {
									int len = in.getLength();							
									if (Configuration.verboseLog && logVerboseDumpMode)
										raldabex.messageLog("BACnet Monitor "+in.getAddress().getHostAddress()+"/"+port+": length "+len+" < "+bytesToHexString(buffer,len,true));
																	
									try {
										if (len > 4 && buffer[0] == (byte)0x81) {											
											if (buffer[1] == 11)
												decoded = decodeBroadcastNPDU(in.getAddress(),buffer,len,2);
											else if (buffer[1] == 10)
												decoded = decodeUnicastNPDU(in.getAddress(),buffer,len,2);
										}
									} catch (Exception e) {		
										if (Configuration.verboseLog && logVerboseDumpMode)
											raldabex.errorLog("BACnet UDP server on port: "+port+" - Protocol error - "+e.getLocalizedMessage());
									}
									
									if (Configuration.verboseLog && logVerboseDumpMode && decoded != null)
										raldabex.messageLog("BACnet Monitor "+in.getAddress().getHostAddress()+"/"+port+": length "+len+" < Decoded: "+decoded);
								} else {
									Enumeration<String> e = receiveQueues.keys();
									
									while (e.hasMoreElements()) {
										String k = e.nextElement();
										
										if (isLocalToNetwork(senderAddress,senderPort,k)) {
											LinkedList<QueuedDatagramPacket> queue = receiveQueues.get(k);
											
											while (queue.size() >= 256)
												queue.pollFirst();
											
											queue.add(new QueuedDatagramPacket(in,buffer));
										}
									}
								}
							}
						} catch (SocketTimeoutException e) {}
					}

					if (scannerMode) {
						if (scannerTimestamp < me.heartbeat - 1 * 60 * 60 * 1000) // 1 hour
							scannerBrowserReset();
						else
						if (scannerTimeInterval > 0 && scannerRefreshTimestamp < me.heartbeat - scannerTimeInterval * 1000 && scannerObject != -1)
							scannerBrowseObjectProperties(scannerDevice,scannerObject,scannerObjectType);	
						
						if (scannerWriteBlinkTimestamp != 0l && scannerWriteBlinkTimestamp < me.heartbeat - 1000) { // 1 sec
							scannerWriteBlinkTimestamp = 0L;
							SystemState.uiSet("__raldabex__bacnet.write","blink","false");							
						}
					}					
				}
				
			} catch(Exception e) {
				raldabex.errorLog("BACnet UDP server on port: "+port+" - Generic exception - "+e.getLocalizedMessage()+" ["+serverName+"]");
			} finally {
				try {
					serverSocket.close();
				} catch (Exception e) {}
				serverSocket = null;
			}
			
			dispatcherThread.interrupt();
			raldabex.messageLog("ioMonitor - quit ["+serverName+"]");
		} else {
			raldabex.messageLog("ioMonitor - unrecoverable IP address error (1) ["+serverName+"]");
		}
	}
}
