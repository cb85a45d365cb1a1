package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class BACnet
{
	private boolean logMode = false;
	private boolean logVerboseDumpMode = true;
	private int deviceId = 590001;
	private int port;
	private DatagramSocket serverSocket;
	private InetSocketAddress broadcastSocketAddress;

	class applicationTag
	{
		int tagNumber;
		int length;
		int type;
		String value;

		applicationTag(int tn, int l, int t, String v)
		{
			tagNumber = tn;
			length = l;
			type = t;
			value = (v != null) && ((!"null".equalsIgnoreCase(v) || (t == 7))) ? new String(v) : null;
		}
	}
	
	private byte[] encodeApplicationTag(applicationTag value) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		if (value.value == null)
			return new byte[1];
		
		switch(value.type)
		{
			case 0:
				return new byte[1];
	
			case 1:
				if ((value.value.equalsIgnoreCase("true")) || (value.value.equals("1")))
					return new byte[]{17};
				if ((value.value.equalsIgnoreCase("false")) || (value.value.equals("0")))
					return new byte[]{16};
				else
					throw new Exception("Boolean Application Tag value format error");

			case 2:
				try
				{
					byte[] b = unsignedIntToVariableByteArray(Long.parseLong(value.value));
					bos.write((byte)b.length | 0x20);
					bos.write(b);
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Unsigned Integer Application Tag value format error");

			case 3:
				try
				{
					byte[] b = intToVariableByteArray(Integer.parseInt(value.value));
					bos.write((byte)b.length | 0x30);
					bos.write(b);
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Signed Integer Application Tag value format error");
				
			case 4:
				try
				{
					bos.write(0x44);
					int v = Float.floatToIntBits(Float.parseFloat(value.value));
					bos.write((byte)(v >>>24));
					bos.write((byte)(v >>>16));
					bos.write((byte)(v >>>8));
					bos.write((byte)(v));
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Real Number Application Tag value format error");

			case 5:
				try
				{
					bos.write(0x55);
					bos.write(8);
					long v = Double.doubleToLongBits(Double.parseDouble(value.value));
					bos.write((byte)(v >>>56));
					bos.write((byte)(v >>>48));
					bos.write((byte)(v >>>40));
					bos.write((byte)(v >>>32));
					bos.write((byte)(v >>>24));
					bos.write((byte)(v >>>16));
					bos.write((byte)(v >>>8));
					bos.write((byte)(v));
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Double Precision Number Application Tag value format error");
				
			case 6:
				try
				{
					byte[] b = new byte[value.value.length()/2];
					
					for (int i=0; i<b.length; i++)
						b[i] = (byte)Integer.parseInt(value.value.substring(i*2, (i+1)*2), 16);
					byte[] e = encodePrimitiveDataLength(b.length);
					e[0] |= 0x60;
					bos.write(e);
					bos.write(b);
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Octet String Application Tag value format error");

			case 7:
				try
				{
					byte[] b = value.value.getBytes("UTF-8");
					byte[] e = encodePrimitiveDataLength(b.length + 1);
					e[0] |= 0x70;
					bos.write(e);
					bos.write(0);
					bos.write(b);
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Character String Application Tag value format error");

			case 8:
				try
				{
					byte[] b = new byte[(value.value.length()/8) + ((value.value.length()%8 != 0) ? 1 : 0)];
					int stringpos = 0;

					for (int i=0; i<b.length; i++)
					{
						int j = 0;
						
						while ((j<8) && (stringpos<value.value.length()))
						{
							b[i] <<= 1;
							if (value.value.charAt(stringpos) != '0')
								b[i] |= 1;
							stringpos++;
							j++;
						}
					}

					byte[] e = encodePrimitiveDataLength(b.length + 1);
					e[0] |= 0x80;
					bos.write(e);
					bos.write((byte)(value.value.length() % 8));
					bos.write(b);
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Bit String Application Tag value format error");

			case 9:
				try
				{
					byte[] b = unsignedIntToVariableByteArray(Long.parseLong(value.value));
					bos.write((byte)b.length | 0x90);
					bos.write(b);
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Enumerated Application Tag value format error");

			case 10:
				try
				{
					bos.write(0xa4);
					String[] sa = value.value.split("[/]");

					if (sa[0].equals("*"))
						bos.write(255);
					else
						bos.write((byte)(Integer.parseInt(sa[0])-1900));

					if (sa[1].equals("*"))
						bos.write(255);
					else if (sa[1].equals("odd"))
						bos.write(13);
					else if (sa[1].equals("even"))
						bos.write(14);
					else
						bos.write((byte)Integer.parseInt(sa[1]));

					if (sa[2].equals("*"))
						bos.write(255);
					else if (sa[2].equals("last"))
						bos.write(32);
					else if (sa[2].equals("odd"))
						bos.write(33);
					else if (sa[2].equals("even"))
						bos.write(34);
					else
						bos.write((byte)Integer.parseInt(sa[2]));

					if ((sa.length == 3) || (sa[3].equals("*")))
						bos.write(255);
					else if (sa[3].equalsIgnoreCase("mon"))
						bos.write(1);
					else if (sa[3].equalsIgnoreCase("tue"))
						bos.write(2);
					else if (sa[3].equalsIgnoreCase("wed"))
						bos.write(3);
					else if (sa[3].equalsIgnoreCase("thu"))
						bos.write(4);
					else if (sa[3].equalsIgnoreCase("fri"))
						bos.write(5);
					else if (sa[3].equalsIgnoreCase("sat"))
						bos.write(6);
					else if (sa[3].equalsIgnoreCase("sun"))
						bos.write(7);
					else
						bos.write(255);
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Date Application Tag value format error");

			case 11:
				try
				{
					bos.write(0xb4);
					String[] sa = value.value.split("[:]");

					if (sa[0].equals("*"))
						bos.write(255);
					else
						bos.write((byte)Integer.parseInt(sa[0]));

					if (sa[1].equals("*"))
						bos.write(255);
					else
						bos.write((byte)Integer.parseInt(sa[1]));

					int sep = sa[2].indexOf('.');

					if (sep == -1)
					{
						if (sa[2].equals("*"))
							bos.write(255);
						else
							bos.write((byte)Integer.parseInt(sa[2]));
						bos.write(0);
					}
					else
					{
						if (sa[2].substring(0, sep).equals("*"))
							bos.write(255);
						else
							bos.write((byte)Integer.parseInt(sa[2].substring(0, sep)));

						if (sa[2].substring(sep+1).equals("*"))
							bos.write(255);
						else
							bos.write((byte)Integer.parseInt(sa[2].substring(sep+1)));
					}
					return bos.toByteArray();
				}
				catch (Exception e) {}
				throw new Exception("Time Application Tag value format error");
				
			case 12:
				bos.write(0xc4);
				int sep = value.value.indexOf('.');
				bos.write(encodeObjectIdentifierValue(translateObjectType(value.value.substring(0,  sep)), Integer.parseInt(value.value.substring(sep+1))));
				return bos.toByteArray();

			default:
				throw new Exception("BACnetObjectIdentifier Tag data type error");
		}
	}

	private byte[] encodeConstructedData(applicationTag[] values) throws Exception
	{
		ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		
		bos.write(0x3e);
		for (int i=0; i<values.length; i++)
			bos.write(encodeApplicationTag(values[i]));
		bos.write(0x3f); 
		
		return bos.toByteArray();
	}
	
	private byte[] encodePrimitiveDataLength(long length)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (length < 5)
			return new byte[]{(byte)length};
	
		if (length <= 253)
		{
			bos.write(5);
			bos.write((byte)length);
		}
		else if (length <= 65535)
		{
			bos.write(5);
			bos.write(254);
			bos.write((byte)(length >>> 8));
			bos.write((byte)length);
		}
		else
		{
			bos.write(5);
			bos.write(255);
			bos.write((byte)(length >>> 24));
			bos.write((byte)(length >>> 16));
			bos.write((byte)(length >>> 8));
			bos.write((byte)length);
		}
		return bos.toByteArray();
	}

	private void ioWrite(String id, String value)
	{
		if (logMode)
			SystemState.ioWrite(id, value);
		else
			SystemState.ioWriteNoLog(id, value);
	}

	private void iAmRequest(InetAddress address)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try
		{
			bos.write(0x81);	// BACnet/IP
			bos.write(address == null ? 0x0b : 0x0a); // Original Broadcast/Unicast NPDU
			bos.write(0);		// hi length pdu

			bos.write(21);		// length
			bos.write(1);		// version
			bos.write(0);		// NPCI control
			bos.write(0x10);	// Unconfirmed Request
			bos.write(0);		// I-Am
			
			bos.write(0xc4);	// Object Identifier (app tag 12)
			bos.write(encodeObjectIdentifierValue(8, deviceId));
			bos.write(0x22);	// Unsigned Int (app tag 2), length 2
			bos.write(5);		// Max APDU: 1476
			bos.write(0xc4);
			bos.write(145);		// Enumerated (app tag 9), length 1
			bos.write(0);		// Segmentation Supported
			bos.write(0x22);	// Unsigned Int (app tag 2), length 2
			bos.write(2);		// Vendor Id
			bos.write(78);
			byte[] buffer = bos.toByteArray();
			
			if (address == null)
			{
				serverSocket.send(new DatagramPacket(buffer, buffer.length, broadcastSocketAddress));
				if (Configuration.verboseLog && logVerboseDumpMode)
					raldabex.messageLog("BACnet Monitor "+broadcastSocketAddress.getAddress().getHostAddress()+"/"+broadcastSocketAddress.getPort()+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
			}
			else
			{
				serverSocket.send(new DatagramPacket(buffer, buffer.length, address, port));
				if (Configuration.verboseLog && logVerboseDumpMode)
					raldabex.messageLog("BACnet Monitor "+address.getHostAddress()+"/"+port+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
			}
		}
		catch (Exception e) {}
	}
	
	
	private void readPropertyRequest(int deviceInstance, int objectInstance, int index, int propertyIdentifier, int objectType)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] propertyIdentifierTag, arrayIndexTag = {};
		deviceCacheElement device = getDevice(deviceInstance);

		if (device != null)
		{
			try
			{
				propertyIdentifierTag = CSTag(1, propertyIdentifier);
				if (index != -1)
					arrayIndexTag = CSTag(2, index);

				bos.write(0x81);																		// BACnet/IP
				bos.write(0x0a); 																		// Original Unicast NPDU
				bos.write(0);																			// hi length pdu
				if (device.snet == null)
				{
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length;
					bos.write((byte)length);															// lo length pdu
					bos.write(0x01);																	// version
					bos.write(0x04);																	// NPCI control
				}
				else
				{
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length + device.snet.length + 1;
					bos.write((byte)length);															// lo length pdu
					bos.write(0x01);																	// version
					bos.write(0x24);																	// NPCI control
					bos.write(device.snet);																// destination net and address
					bos.write(0xff);																	// hop count
				}
				bos.write(0x02);																		// Confirmed Req
				bos.write(0x75);																		// Max APDU/Max Segments
				bos.write(getInvokeId(deviceInstance));													// Invoke Id
				bos.write(0x0c);																		// Read Property
				bos.write(0x0c);																		// Context Tag 0
				bos.write(encodeObjectIdentifierValue(objectType, objectInstance));						// Object Id
				bos.write(propertyIdentifierTag);														// Property Identifier
				bos.write(arrayIndexTag);																// Array Index
				byte[] buffer = bos.toByteArray();
				serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));
				if (Configuration.verboseLog && logVerboseDumpMode)
					raldabex.messageLog("BACnet Monitor "+device.address.getHostAddress()+"/"+port+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
			}
			catch (Exception e) {}
		}
	}

	private void segmentAck(int deviceInstance, int sequenceNumber)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		deviceCacheElement device = getDevice(deviceInstance);
		
		if (device != null)
		{
			try
			{
				bos.write(0x81);					// BACnet/IP
				bos.write(0x0a); 					// Original Unicast NPDU
				bos.write(0);						// hi length pdu				
				if (device.snet == null)
				{
					bos.write(10);					// lo length pdu
					bos.write(0x01);				// version
					bos.write(0x00);				// NPCI control
				}
				else
				{
					bos.write((byte)(10 + device.snet.length + 1));	// lo length pdu
					bos.write(0x01);				// version
					bos.write(0x20);				// NPCI control
					bos.write(device.snet);			// destination net and address
					bos.write(0xff);				// hop count
				}
				bos.write(0x40);					// Segment Ack
				bos.write(getInvokeId(deviceInstance));	// Invoke Id
				bos.write((byte)(sequenceNumber & 0xff));// Sequence Number
				bos.write(1);						// Window size
				byte[] buffer = bos.toByteArray();
				serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));
				if (Configuration.verboseLog && logVerboseDumpMode)
					raldabex.messageLog("BACnet Monitor "+device.address.getHostAddress()+"/"+port+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
			}
			catch (Exception e) {}
		}
	}

	private void simpleAck(InetAddress address, int invokeId, int confirmedServiceChoice)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
		try
		{
			bos.write(0x81);							// BACnet/IP
			bos.write(0x0a); 							// Original Unicast NPDU
			bos.write(0);								// hi length pdu

			bos.write(9);								// length
			bos.write(01);								// version
			bos.write(0x00);							// NPCI control

			bos.write(0x20);							// Simple Ack
			bos.write(invokeId);						// Invoke Id
			bos.write(confirmedServiceChoice);			// Confirmed Service Choice
			byte[] buffer = bos.toByteArray();
				
			serverSocket.send(new DatagramPacket(buffer, buffer.length, address, port));
			if (Configuration.verboseLog && logVerboseDumpMode)
				raldabex.messageLog("BACnet Monitor "+address.getHostAddress()+"/"+port+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
		}
		catch (Exception e) {}
	}
	
	
	private void subscribeCOVRequest(int deviceInstance, int objectInstance, int objectType, boolean confirmed, boolean subscribe)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		deviceCacheElement device = getDevice(deviceInstance);
		
		if (device != null)
		{
			try
			{
				// Header
				bos.write(0x81);							// BACnet/IP
				bos.write(0x0a); 							// Original Unicast NPDU
				bos.write(0);								// hi length pdu
				if (device.snet == null)
				{
					bos.write((byte)(subscribe ? 21 : 17));	// lo length pdu
					bos.write(0x01);						// version
					bos.write(0x04);						// NPCI control
				}
				else
				{
					bos.write((byte)((subscribe ? 21 : 17) + device.snet.length + 1));	// lo length pdu
					bos.write(0x01);						// version
					bos.write(0x24);						// NPCI control
					bos.write(device.snet);					// destination net and address
					bos.write(0xff);						// hop count
				}

				// APDU
				bos.write(0x00);							// Confirm Request Header
				bos.write(0x05);							// Max APDU: 1476
				bos.write(getInvokeId(deviceInstance));		// Invoke Id
				bos.write(0x05);							// Subscribe COV

				// ServiceRequest					
				bos.write(0x09);							// Context Tag 0: Subscriber Process Identifier
				bos.write(0x00);
		
				bos.write(0x1c);							// Context Tag 1: Object Identifier
				bos.write(encodeObjectIdentifierValue(objectType, objectInstance));// Object Id

				if (subscribe)
				{
					bos.write(0x29);						// Context Tag 2: Issue Confirmed Notifications Flag
					bos.write(confirmed ? 1 : 0);
					bos.write(0x39);						// Context Tag 3: Lifetime
					bos.write(0);
				}
				byte[] buffer = bos.toByteArray();
				serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));
				if (Configuration.verboseLog && logVerboseDumpMode)
					raldabex.messageLog("BACnet Monitor "+device.address.getHostAddress()+"/"+port+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
			}
			catch (Exception e) {}
		}
	}

	private void writePropertyRequest(int deviceInstance, int objectInstance, int index, int propertyIdentifier, int objectType, int valueType, String value, int priority) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		deviceCacheElement device = getDevice(deviceInstance);
		applicationTag[] values = new applicationTag[1];
		
		if (device != null)
		{
			byte[] propertyIdentifierTag = CSTag(1, propertyIdentifier);
			byte[] arrayIndexTag = (index < 0) ? null : CSTag(2, index);
			byte[] priorityTag = (priority < 1) ? null : CSTag(4, priority);
			values[0] = new applicationTag(3, -1, valueType, value);
			byte[] propertyValueTag = encodeConstructedData(values);
			int length = 15 + propertyIdentifierTag.length + (arrayIndexTag == null ? 0 : arrayIndexTag.length) + propertyValueTag.length + (priorityTag == null ? 0 : priorityTag.length);

			bos.write(0x81);			// BACnet/IP
			bos.write(0x0a); 			// Original Unicast NPDU
			bos.write(0);				// hi length pdu
			if (device.snet == null)
			{
				bos.write((byte)length);// lo length pdu
				bos.write(0x01);		// version
				bos.write(0x04);		// NPCI control
			}
			else
			{
				bos.write((byte)(length + device.snet.length + 1));	// lo length pdu
				bos.write(0x01);				// version
				bos.write(0x24);				// NPCI control
				bos.write(device.snet);			// destination net and address
				bos.write(0xff);				// hop count
			}
			bos.write(0x00);					// Confirm Request Header
			bos.write(0x05);					// Max APDU: 1476
			bos.write(getInvokeId(deviceInstance));			// Invoke Id
			bos.write(0x0f);					// Write Property
			bos.write(0x0c);					// Context Tag 0; Object Identifier
			bos.write(encodeObjectIdentifierValue(objectType, objectInstance));// Object Id
			bos.write(propertyIdentifierTag);	// Property Identifier
			if (arrayIndexTag != null)
				bos.write(arrayIndexTag);		// Array Index
			bos.write(propertyValueTag);		// Property Value
			if (priorityTag != null)
				bos.write(priorityTag);			// Priority
			byte[] buffer = bos.toByteArray();
			
			serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));
			if (Configuration.verboseLog && logVerboseDumpMode)
				raldabex.messageLog("BACnet Monitor "+device.address.getHostAddress()+"/"+port+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
		}
	}



	
	class deviceCacheElement
	{
		int instance;
		InetAddress address;
		int apdulength;
		int segmentation;
		int vendorid;
		long timestamp;
		byte[] snet;
		
		deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength, int segmentation, int vendorid)
		{
			this.instance = instance;
			this.address = address;
			this.snet = snet == null ? null : Arrays.copyOf(snet, snet.length);
			this.apdulength = apdulength;
			this.segmentation = segmentation;
			this.vendorid = vendorid;
			timestamp = System.currentTimeMillis();
		}
	}
}
