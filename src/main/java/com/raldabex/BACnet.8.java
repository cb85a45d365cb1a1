package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BACnet {
	// BACnet network settings
	private String serverName;
	private int port;
	private DatagramSocket serverSocket;
	private InetSocketAddress broadcastSocketAddress;
	
	private boolean logVerboseDumpMode = true;
	
	// BACnet Scanner
	private boolean scannerMode = false;
	private boolean scannerDeviceDiscoveryMode = false;
	private long scannerTimestamp = -1;
	private int scannerDevice = -1;
	private int scannerObject = -1;
	private int scannerObjectType = -1;
	private int scannerTimeInterval = 0;
	private long scannerRefreshTimestamp = 0;
	
	private boolean guiSupport = true;
	private Vector<String> scannerObjects = new Vector<String>();
	private Vector<String> scannerNames = new Vector<String>();
	private Vector<String> scannerValues = new Vector<String>();
	// network devices
	private Vector<Integer> scannerDeviceId = new Vector<Integer>();
	private Vector<Integer> scannerDeviceVendor = new Vector<Integer>();
	private Vector<InetAddress> scannerDeviceAddress = new Vector<InetAddress>();
	
	private Vector<Boolean> scannerWritable = new Vector<Boolean>();
	
	private int scannerDeviceCurrentPage = 1;
	private int scannerDeviceMaxPage = 0; 
	
	private int scannerObjectCurrentPage = 1;
	private int scannerObjectMaxPage = 0; 

	private int scannerPropertiesCurrentPage = 1;
	private int scannerPropertiesMaxPage = 0; 
	
	// A set of Object Types and their properties that can be written to
	private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer>();
	private static Hashtable<Integer, int[]> BACnetObjectTypeProperties = new Hashtable<Integer, int[]>();
	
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
	
	private void whoIsRequest() {
		int length = 12;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try { 
			
			// BVLL - BACnet/IP broadcast
			bos.write((byte)0x81);							// 1000 0001 - BVLL (virtual link layer)
			bos.write((byte)0x0b);							// 0000 1011 - BVLC function: Original-Broadcast-NPDU
			bos.write((byte)(length >> 8));					// 0000 xxxx - length of BVLL
			bos.write((byte)length);						// length continued
		
			// NPDU - Network Layer Protocol Data Unit
			bos.write((byte)0x01);							// 0000 0001 - NPDU Version 1
			bos.write((byte)0x20);							// 0010 0000 - NPDU Control: destination specifier present

			// NPDU destination
			bos.write((byte)0xff);							// Destination network (high order)
			bos.write((byte)0xff);							// Destination network (low order)
			bos.write((byte)0x00);							// DLEN = 0 (broadcast)
			bos.write((byte)0xff);							// Hop count

			// APDU - Application Protocol Data Unit
			bos.write((byte)0x10);							// 0001 0000 - UnconfirmedServiceRequest
			bos.write((byte)0x08);							// Who-Is
															// other services: I-Am=0x00 I-Have=0x01 UnconfirmedCOVNotification=0x02
			
			byte[] buffer = bos.toByteArray();
			
			// NOTE: use the same socket that is used for incoming packets to preserve the local port
			serverSocket.send(new DatagramPacket(buffer, buffer.length, broadcastSocketAddress));
			
			if (Configuration.verboseLog && logVerboseDumpMode)
				raldabex.messageLog("BACnet Monitor " + broadcastSocketAddress.getAddress().getHostAddress() + "/" + broadcastSocketAddress.getPort() + ": length " + buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
		}
		catch (Exception e) {
		}
	}
	
	private void whoIsRequest(int deviceInstance) {
		int length = 12;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (deviceInstance < 0 || deviceInstance >= 4194304)
			return;
		try { 
			byte[] rangetag = CSTag(0, deviceInstance);
			length += 2 * rangetag.length; 
			
			// BVLL - BACnet/IP broadcast
			bos.write((byte)0x81);							// 1000 0001 - BVLL (virtual link layer)
			bos.write((byte)0x0b);							// 0000 1011 - BVLC function: Original-Broadcast-NPDU
			bos.write((byte)(length >> 8));					// 0000 xxxx - length of BVLL
			bos.write((byte)length);						// length continued
		
			// NPDU - Network Layer Protocol Data Unit
			bos.write((byte)0x01);							// 0000 0001 - NPDU Version 1
			bos.write((byte)0x20);							// 0010 0000 - NPDU Control: destination specifier present

			// NPDU destination
			bos.write((byte)0xff);							// Destination network (high order)
			bos.write((byte)0xff);							// Destination network (low order)
			bos.write((byte)0x00);							// DLEN = 0 (broadcast)
			bos.write((byte)0xff);							// Hop count

			// APDU - Application Protocol Data Unit
			bos.write((byte)0x10);							// 0001 0000 - UnconfirmedServiceRequest
			bos.write((byte)0x08);							// Who-Is
															// other services: I-Am=0x00 I-Have=0x01 UnconfirmedCOVNotification=0x02
			// device instance range: low and high limit
			bos.write(rangetag);
			bos.write(CSTag(1, deviceInstance));
			
			byte[] buffer = bos.toByteArray();
			
			// NOTE: use the same socket that is used for incoming packets to preserve the local port
			serverSocket.send(new DatagramPacket(buffer, buffer.length, broadcastSocketAddress));
			
			if (Configuration.verboseLog && logVerboseDumpMode)
				raldabex.messageLog("BACnet Monitor " + broadcastSocketAddress.getAddress().getHostAddress() + "/" + broadcastSocketAddress.getPort() + ": length " + buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
		}
		catch (Exception e) {
		}
	}
	
	private void whoIsRequest(InetAddress address) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try { 
			
			// BVLL - BACnet/IP unicast
			bos.write((byte)0x81);							// 1000 0001 - BVLL (virtual link layer)
			bos.write((byte)0x0a);							// 0000 1010 - BVLC function: Original-Unicast-NPDU
			bos.write((byte)0);								// 0000 xxxx - length of BVLL (high order)
			bos.write((byte)0x0c);							// length continued (low order)
		
			// NPDU - Network Layer Protocol Data Unit
			bos.write((byte)0x01);							// 0000 0001 - NPDU Version 1 
			bos.write((byte)0x20);							// 0010 0000 - NPDU Control: destination specifier present
	
			// NPDU destination
			bos.write((byte)0xff);							// Destination network (high order)
			bos.write((byte)0xff);							// Destination network (low order)
			bos.write((byte)0x00);							// DLEN = 0
			bos.write((byte)0xff);							// Hop count
		
			// APDU - Application Protocol Data Unit 
			bos.write((byte)0x10);							// 0001 0000 - UnconfirmedServiceRequest
			bos.write((byte)0x08);							// Who-Is

			byte[] buffer = bos.toByteArray();

			// NOTE: use the same socket that is used for incoming packets to preserve the local port
			serverSocket.send(new DatagramPacket(buffer, buffer.length, address, port));

			if (Configuration.verboseLog && logVerboseDumpMode)
				raldabex.messageLog("BACnet Monitor " + address.getHostAddress() + "/" + port + ": length " + buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
		}
		catch (Exception e) {
		}
	}

	private void scannerDeviceRefresh() {		
		// pagenumber
		if (scannerDeviceCurrentPage == 0) {
			SystemState.uiSet("__raldabex__bacnet.device.pagenumber", "value", "- / -");
			SystemState.uiSet("__raldabex__bacnet.device.pagenumber", "blink", "fast");
		}
		else if (scannerDeviceMaxPage == 0) {
			SystemState.uiSet("__raldabex__bacnet.device.pagenumber", "value", "/");
			SystemState.uiSet("__raldabex__bacnet.device.pagenumber", "blink", "false");
		}
		else {
			SystemState.uiSet("__raldabex__bacnet.device.pagenumber", "value", scannerDeviceCurrentPage + " / " + scannerDeviceMaxPage);
			SystemState.uiSet("__raldabex__bacnet.device.pagenumber", "blink", "false");
		}
		
		// 10 rows per page
		int i,y;
		for (i = 0; i < 10; i++) {
			y = i + (scannerDeviceCurrentPage - 1) * 10;
			if (scannerDeviceCurrentPage == 0 || y >= scannerDeviceId.size()) {
				SystemState.uiSet("__raldabex__bacnet.device.id." + i, "value", "");
				SystemState.uiSet("__raldabex__bacnet.device.vendor." + i, "value", "");
				SystemState.uiSet("__raldabex__bacnet.device.ip." + i, "value", "");
			}
			else {
				SystemState.uiSet("__raldabex__bacnet.device.id." + i, "value", Integer.toString(scannerDeviceId.elementAt(y)));
				SystemState.uiSet("__raldabex__bacnet.device.vendor." + i, "value", Integer.toString(scannerDeviceVendor.elementAt(y)));
				SystemState.uiSet("__raldabex__bacnet.device.ip." + i, "value", scannerDeviceAddress.elementAt(y).getHostAddress());
			}
		}
	}
	
	private void scannerObjectRefresh() {
		// pagenumber
		if (scannerObjectCurrentPage == 0) {
			SystemState.uiSet("__raldabex__bacnet.object.pagenumber", "value", "- / -");
			SystemState.uiSet("__raldabex__bacnet.object.pagenumber", "blink", "fast");
		}
		else if (scannerObjectMaxPage == 0) {
			SystemState.uiSet("__raldabex__bacnet.object.pagenumber", "value", "/");
			SystemState.uiSet("__raldabex__bacnet.object.pagenumber", "blink", "false");
		}
		else {
			SystemState.uiSet("__raldabex__bacnet.object.pagenumber", "value", scannerObjectCurrentPage + " / " + scannerObjectMaxPage);
			SystemState.uiSet("__raldabex__bacnet.object.pagenumber", "blink", "false");
		}
		
		// 20 rows per page
		int i,y;
		for (i = 0; i < 20; i++) {
			y = i + (scannerObjectCurrentPage - 1) * 20;
			if (scannerObjectCurrentPage == 0 || y >= scannerObjects.size()) {
				SystemState.uiSet("__raldabex__bacnet.object." + i, "value", "");
			}
			else {
				SystemState.uiSet("__raldabex__bacnet.object." + i, "value", scannerObjects.elementAt(y));
			}
		}
	}
	
	private void scannerPropertiesRefresh() {
		// pagenumber
		if (scannerPropertiesCurrentPage == 0) {
			SystemState.uiSet("__raldabex__bacnet.pagenumber", "value", "- / -");
			SystemState.uiSet("__raldabex__bacnet.pagenumber", "blink", "fast");
		}
		else if (scannerPropertiesMaxPage == 0) {
			SystemState.uiSet("__raldabex__bacnet.pagenumber", "value", "/");
			SystemState.uiSet("__raldabex__bacnet.pagenumber", "blink", "false");
		}
		else {
			SystemState.uiSet("__raldabex__bacnet.pagenumber", "value", scannerPropertiesCurrentPage + " / " + scannerPropertiesMaxPage);
			SystemState.uiSet("__raldabex__bacnet.pagenumber", "blink", "false");
		}
		
		// 20 rows per page
		int i,y;
		for (i = 0; i < 20; i++) {
			y = i + (scannerPropertiesCurrentPage - 1) * 20;
			if (scannerPropertiesCurrentPage == 0 || y >= scannerNames.size()) {
				SystemState.uiSet("__raldabex__bacnet.name." + i, "value", "");
				SystemState.uiSet("__raldabex__bacnet.value." + i, "value", "");
				SystemState.uiSet("__raldabex__bacnet.name." + i, "weight", "normal");
				SystemState.uiSet("__raldabex__bacnet.value." + i, "weight", "normal");
			}
			else {
				SystemState.uiSet("__raldabex__bacnet.name." + i, "value", scannerNames.elementAt(y));
				SystemState.uiSet("__raldabex__bacnet.value." + i, "value", scannerValues.elementAt(y));
				if (scannerWritable.elementAt(y)) {
					SystemState.uiSet("__raldabex__bacnet.name." + i, "weight", "bolder");
					SystemState.uiSet("__raldabex__bacnet.value." + i, "weight", "bolder");
				}
				else {
					SystemState.uiSet("__raldabex__bacnet.name." + i, "weight", "normal");
					SystemState.uiSet("__raldabex__bacnet.value." + i, "weight", "normal");
				}
			}
		}
	}
	
	private void scannerBrowseDeviceList() {
		if (guiSupport) {
			scannerWriteContainerReset();
			
			// toggle device list visibility
			if (scannerDeviceDiscoveryMode) {
				scannerDeviceDiscoveryMode = false;
				SystemState.uiSet("__raldabex__bacnet.device.selector", "visible", "false");
			}
			else {
				scannerBrowserReset();
				scannerDeviceDiscoveryMode = true;
				SystemState.uiSet("__raldabex__bacnet.device.selector", "visible", "true");
				
				scannerDeviceId.clear();
				scannerDeviceVendor.clear();
				scannerDeviceAddress.clear();
				
				scannerDeviceRefresh();

				whoIsRequest();
			}
		}
	}
	
	private void scannerBrowseObjectList(int deviceInstance) {
		if (guiSupport) {
			
			scannerTimestamp = System.currentTimeMillis();
			scannerMode = true;
			scannerDevice = deviceInstance;
			scannerObjectType = -1;
			scannerObject = -1;
			
			scannerObjects.clear();
			scannerNames.clear();
			scannerValues.clear();
			scannerWritable.clear();
			
			scannerObjectCurrentPage = 1;
			scannerObjectMaxPage = 0;
			scannerPropertiesCurrentPage = 1;
			scannerPropertiesMaxPage = 0;

			SystemState.uiSet("__raldabex__bacnet.browse.device.id", "value", Integer.toString(deviceInstance));
			
			// clear UI object lists
			scannerObjectRefresh();
			scannerPropertiesRefresh();
		}
		
		// read the Object_List property (76) of the device object (type 8)
		readPropertyRequest(deviceInstance, deviceInstance, -1, 76, 8);
	}
	
	private void scannerBrowseObjectProperties(int deviceInstance, int objectInstance, int objectType) {
		if (guiSupport) {
		
			if (scannerObject != objectInstance || scannerObjectType != objectType){
				scannerObject = objectInstance;
				scannerObjectType = objectType;
				
				scannerNames.clear();
				scannerValues.clear();
				scannerWritable.clear();
				
				scannerPropertiesCurrentPage = 1;
				scannerPropertiesMaxPage = 0;
				
				scannerPropertiesRefresh();
			}		
			scannerRefreshTimestamp = System.currentTimeMillis();
		}

		try {
			int[] objectProperties = BACnetObjectTypeProperties.get(objectType);
			for (int p = 0; p < objectProperties.length; p++) {
				SystemState.ioSet(serverName + "." + deviceInstance + "." + translateObjectType(objectType) + "." + objectInstance, "readproperty:" + translatePropertyIdentifier(objectProperties[p]));
			}
		}
		catch (Exception e) {
		}
	}

	private void scannerAddDevice(int deviceInstance, int vendorId, InetAddress address) {
		if (!scannerDeviceId.contains(deviceInstance)) {
			scannerDeviceId.add(deviceInstance);
			scannerDeviceVendor.add(vendorId);
			scannerDeviceAddress.add(address);
			
			scannerDeviceMaxPage = (int)Math.ceil(scannerDeviceId.size() / 10.0);
			
			scannerDeviceRefresh();
		}
	}
	
	private void scannerAddObject(int deviceInstance, int objectInstance, String name) {
		if (deviceInstance == scannerDevice) {
			if (!scannerObjects.contains(name)) {
				scannerObjects.add(name);
				scannerObjectMaxPage = (int)Math.ceil(scannerObjects.size() / 20.0);
				scannerObjectRefresh();
			}
		}
	}

	private void scannerAddProperty(int deviceInstance, int objectInstance, int objectType, int propertyIdentifier, String name, String value) {
		name = name.substring(name.indexOf('.', name.indexOf('.') + 1) + 1);
		int index = scannerNames.indexOf(name);
		if (deviceInstance == scannerDevice && objectInstance == scannerObject && objectType == scannerObjectType) {
			if (index == -1) {
				scannerNames.add(name);
				scannerValues.add(value == null ? "..." : value);

				try {
					scannerWritable.add(BACnetWritePropertyType.containsKey(translateObjectType(objectType) + "." + translatePropertyIdentifier(propertyIdentifier)));
				}
				catch (Exception e) {
					scannerWritable.add(false);
				}

				scannerPropertiesMaxPage = (int)Math.ceil(scannerNames.size() / 20.0);
			}
			else
				scannerValues.set(index, value == null ? "..." : value);			
			scannerPropertiesRefresh();
		}
	}
	
	private void scannerWriteContainerReset() {
		SystemState.uiSet("__raldabex__bacnet.object.type", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.id", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.value", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.name", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.index", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.priority", "value", "");
	}
	
	private void scannerBrowserReset() {
		scannerTimestamp = 0;
		scannerTimeInterval = 0;
		scannerMode = false;
		if (guiSupport) {
			scannerObjectType = -1;
			scannerObject = -1;
			scannerDevice = -1;
			
			scannerObjectMaxPage = 0;
			scannerPropertiesMaxPage = 0;
			
			scannerObjects.clear();
			scannerNames.clear();
			scannerValues.clear();
			scannerWritable.clear();
			
			SystemState.uiSet("__raldabex__bacnet.browse.time", "value", "");
			SystemState.uiSet("__raldabex__bacnet.browse", "blink", "false");
			
			scannerObjectRefresh();
			scannerPropertiesRefresh();
		}
	}
	
	private InetAddressWithNetworkPrefix getMyInetAddressWithNetworkPrefix() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				List<InterfaceAddress> ias = ni.getInterfaceAddresses();
				// Check if this is Broadcast Address
				for (int i = 0; i < ias.size(); i++) {
					InterfaceAddress ia = ias.get(i);
					InetAddress ba = ia.getBroadcast();
					if (ba != null && ba.getHostAddress().equals(broadcastSocketAddress.getAddress().getHostAddress()))
						return new InetAddressWithNetworkPrefix(ia.getAddress(), ia.getNetworkPrefixLength());
				}
				// Check if this is Sub Interface's Broadcast address
				Enumeration<NetworkInterface> snis = ni.getSubInterfaces();
				while (snis.hasMoreElements()) {
					NetworkInterface sni = snis.nextElement();
					List<InterfaceAddress> sias = sni.getInterfaceAddresses();
					for (int i = 0; i < sias.size(); i++) {
						InterfaceAddress sia = sias.get(i);
						InetAddress sba = sia.getBroadcast();
						if (sba != null && sba.getHostAddress().equals(broadcastSocketAddress.getAddress().getHostAddress()))
							return new InetAddressWithNetworkPrefix(sia.getAddress(), sia.getNetworkPrefixLength());	
					}
				}
			}
		}
		catch (Exception e) {
		}
		return null;
	}
	
	private String snetToString(byte[] snet) {
		StringBuffer sb = new StringBuffer();
		try {
			if (snet[2] == 6) {
				sb.append((((snet[0] & 0xff) << 8) | (snet[1] & 0xff)));
				sb.append('/');
				sb.append((snet[3] & 0xff));
				sb.append('.');
				sb.append((snet[4] & 0xff));
				sb.append('.');
				sb.append((snet[5] & 0xff));
				sb.append('.');
				sb.append((snet[6] & 0xff));
				sb.append(':');
				sb.append((((snet[7] & 0xff) << 8) | (snet[8] & 0xff)));
			} 
			else
				sb.append(bytesToHexString(snet, snet.length, false));
			return sb.toString();
		}
		catch (Exception e) {
			return null;
		}
	}	
	
	private boolean isLocal (InetAddress address, InetAddress localAddress, short localNetworkPrefixLength) throws Exception {
		int idx = 0;
		byte[] addressBytes = address.getAddress();
		byte[] localBytes = localAddress.getAddress();
		
		// compare the prefix bits, most significant bit of each byte first
		for (int i = 0; i < addressBytes.length; i++)
			for (int j = 0; j < 8; j++) {
				boolean ba = (addressBytes[i] & (1<<(7 - j))) != 0;
				boolean bb = (localBytes[i] & (1<<(7 - j))) != 0;
				if (ba != bb)
					return false;
				if (++idx >= localNetworkPrefixLength)
					return true;
			}
		return true;
	}
	
	private boolean isLocalToNetwork(InetAddress address, int port, String network) throws Exception {
		int portIdx = network.indexOf(':');
		int netIdx = network.indexOf('/');
		
		int networkPort = Integer.parseInt(network.substring(portIdx + 1));
		short networkPrefixLength = Short.parseShort(network.substring(netIdx + 1, portIdx));
		InetAddress networkAddress = InetAddress.getByName(network.substring(0, netIdx));
		
		if (port == networkPort)
			return isLocal(address, networkAddress, networkPrefixLength);
		else
			return false;
	}

}
