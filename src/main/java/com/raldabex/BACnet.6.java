package com.raldabex;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class BACnet {

	private String serverName;
	private boolean logVerboseDumpMode = true;
	private boolean scannerMode = false;
	private boolean scannerDeviceDiscoveryMode = false;
	
	private Hashtable<Integer, deviceCacheElement> deviceCache = new Hashtable<Integer, deviceCacheElement>();
	private Hashtable<String, Integer> addressMap = new Hashtable<String, Integer>();

	class deviceCacheElement {
		int instance;
		InetAddress address;
		int apdulength;
		int segmentation;
		int vendorid;
		long timestamp;
		byte[] snet;

		deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength, int segmentation, int vendorid) {
			this.instance = instance;
			this.address = address;
			this.snet = (snet == null) ? null : Arrays.copyOf(snet, snet.length);
			this.apdulength = apdulength;
			this.segmentation = segmentation;
			this.vendorid = vendorid;
			timestamp = System.currentTimeMillis();
		}
	}

	class applicationTag {
		int tagNumber;
		int length;
		int type;
		String value;
		
		applicationTag(int tagNumber, int length, int type, String value) {
			this.tagNumber = tagNumber;
			this.length = length;
			this.type = type;
			this.value = (value != null) && (!"null".equalsIgnoreCase(value) || (type == 7)) ? new String(value) : null;
		}
	}

	private String decodeUnicastNPDU(InetAddress address, byte[] buffer, int length, int off) throws Exception {
		int recv_length = ((buffer[off] & 0xFF) << 8) + (buffer[off + 1] & 0xFF);
		if (length != recv_length) throw new Exception("Unicast NPDU length mismatch");
		if (buffer[off + 2] != 1) throw new Exception("Protocol version is not 1");
		byte[] snet = null;
		int npdu = off + 3;
		// Network layer messages are not handled
		if ((buffer[off + 3] & Integer.parseInt("10000000", 2)) != 0x00) {
			return null;
		} else {
			boolean snetPresent = false;
			boolean dnetPresent = false;
			// Determine how many octets of the NPDU are present before the APDU starts
			// We need to know this so we can index the APDU from the first data octet of the NPDU
			if ((buffer[off + 3] & Integer.parseInt("00100000", 2)) != 0) {
				// DNET, DLEN, DADR fields present
				dnetPresent = true;
				// 2 bytes = DNET
				// 1 byte = DLEN
				// DLEN bytes DADR
				npdu = npdu + 3 + (buffer[npdu + 3] & 0xFF);
			}
			if ((buffer[off + 3] & Integer.parseInt("00001000", 2)) != 0) {
				int slen;
				// SNET, SLEN, SADR fields present
				snetPresent = true;
				// 2 bytes = SNET
				// 1 byte = SLEN
				// SLEN bytes SADR
				slen = (buffer[npdu + 3] & 0xFF);
				snet = Arrays.copyOfRange(buffer, npdu + 1, npdu + 1 + 3 + slen);
				npdu = npdu + 3 + slen;
			}
			if (dnetPresent) {
				// The Hop Count byte follows the destination fields
				npdu++;
			}
			// Move to the first octet of the APDU
			npdu++;
			Integer recv_instance = addressMap.get((snetPresent) ? snetToString(snet) : address.getHostAddress());
			if ((buffer[npdu] == 0x10) && (buffer[npdu + 1] == 0x00)) {
				// Received an I-Am response
				int objectType;
				int objectInstance;
				int maxAPDULengthAccepted;
				int segmentationSupported;
				int vendorID;
				// Let's start looking at the tags
				npdu = npdu + 2;
				if (buffer[npdu] != (byte) Integer.parseInt("11000100", 2)) throw new Exception("I-Am-Request: iAmDeviceIdentifier format error");
				// Object identifier application tag
				objectType = (buffer[npdu + 1] & 0xFF) << (2 + ((buffer[npdu + 2] & 0xC0) >> 6));
				if (objectType != 8) throw new Exception("I-Am-Request: object type is not 8 (device)");
				objectInstance = ((buffer[npdu + 2] & 0x3F) << 16) + ((buffer[npdu + 3] & 0xFF) << 8) + (buffer[npdu + 4] & 0xFF);
				npdu = npdu + 5;
				// 5 octets + the tag for this block
				try {
					maxAPDULengthAccepted = decodeUnsignedIntegerApplicationTag(buffer, npdu);
					npdu = npdu + (buffer[npdu] & 7) + 1;
				} catch (Exception e) {
					throw new Exception("I-Am-Request: maxAPDULengthAccepted " + e.getMessage());
				}
				try {
					segmentationSupported = decodeEnumeratedApplicationTag(buffer, npdu);
					npdu = npdu + (buffer[npdu] & 7) + 1;
				} catch (Exception e) {
					throw new Exception("I-Am-Request: segmentationSupported " + e.getMessage());
				}
				try {
					vendorID = decodeUnsignedIntegerApplicationTag(buffer, npdu);
				} catch (Exception e) {
					throw new Exception("I-Am-Request: vendorID " + e.getMessage());
				}
				deviceCacheElement elem = new deviceCacheElement(objectInstance, address, snet, maxAPDULengthAccepted, segmentationSupported, vendorID);
				deviceCache.put(objectInstance, elem);
				addressMap.put((snetPresent) ? snetToString(snet) : address.getHostAddress(), objectInstance);
				if (scannerDeviceDiscoveryMode) scannerAddDevice(objectInstance, vendorID, address);
				if (Configuration.verboseLog && logVerboseDumpMode) {
					StringBuffer dumpBuffer = new StringBuffer();
					dumpBuffer.append("Unicast I-Am-Request: ");
					dumpBuffer.append("Device Id=");
					dumpBuffer.append(objectInstance);
					dumpBuffer.append(" APDU Length=");
					dumpBuffer.append(maxAPDULengthAccepted);
					dumpBuffer.append(" Segmentation=");
					dumpBuffer.append(segmentationSupported);
					dumpBuffer.append(" Vendor Id=");
					dumpBuffer.append(vendorID);
					return dumpBuffer.toString();
				}
			} else if (recv_instance == null) {
				// Check to see if we need to send a Who-Is request
				whoIsRequest(address);
			} else if ((buffer[npdu] == 0x30) && (buffer[npdu + 2] == 0x0C)) {
				// Received a unicast read property response
				int objectType;
				int objectInstance;
				int propertyID;
				int invokeID;
				int arrayIndex;
				Vector<applicationTag> tags;
				invokeID = (buffer[npdu + 1] & 0xFF);
				if (resetInvokeId(recv_instance.intValue(), invokeID)) {
					// Let's start looking at the tags after the header bytes
					npdu = npdu + 3;
					// objectIdentifier context tag 0 - Required
					if (buffer[npdu] != (byte) Integer.parseInt("00001100", 2)) throw new Exception("Read-Property-Response: ObjectIdentifier format error");
					// a C tag
					objectType = ((buffer[npdu + 1] & 0xFF) << 2) + ((buffer[npdu + 2] & 0xC0) >> 6);
					objectInstance = ((buffer[npdu + 2] & 0x3F) << 16) + ((buffer[npdu + 3] & 0xFF) << 8) + (buffer[npdu + 4] & 0xFF);
					npdu = npdu + 5;
					// 5 octets
					// propertyIdentifier (enumerated) context tag 1 C - Required
					try {
						propertyID = (int) decodeUnsignedIntegerCSTag(buffer, npdu);
						npdu = npdu + (buffer[npdu] & 7) + 1;
					} catch (Exception e) {
						throw new Exception("Read-Property-Response: Property Identifier " + e.getMessage());
					}
					// propertyArrayIndex (unsigned integer) context tag 2 C - Optional.
					// If an array is requested then this parameter is provided.
					// The requested property value is then just one element of the array.
					if ((buffer[npdu] & 7) != 6) { // an opening tag (length 6) means no array index follows
						// Array Index field is present
						arrayIndex = (int) decodeUnsignedIntegerCSTag(buffer, npdu);
						npdu = npdu + (buffer[npdu] & 7) + 1;
					} else {
						arrayIndex = -1;
					}
					// Let's look at the ValueList response.
					tags = decodeConstructedData(buffer, npdu, 3, 0);
					// Write the values to the corresponding I/O names
					String valuestring = serverName + "." + recv_instance + "." + translateObjectType(objectType) + "." + objectInstance + "." + translatePropertyIdentifier(propertyID);
					if (arrayIndex != -1) valuestring = valuestring + "[" + arrayIndex + "]";
					if (tags.size() == 1) {
						ioWrite(valuestring, tags.elementAt(0).value);
						if (scannerMode) scannerAddProperty(recv_instance.intValue(), objectInstance, objectType, propertyID, valuestring, tags.elementAt(0).value);
					} else if (tags.size() > 1) {
						for (int i = 0; i < tags.size(); i++) {
							if (scannerMode && objectType == 8 && propertyID == 76) scannerAddObject(recv_instance.intValue(), objectInstance, tags.elementAt(i).value);
							else {
								ioWrite(valuestring + "[" + (i + 1) + "]", tags.elementAt(i).value);
								if (scannerMode) scannerAddProperty(recv_instance.intValue(), objectInstance, objectType, propertyID, valuestring + "[" + (i + 1) + "]", tags.elementAt(i).value);
							}
						}
					}
					if (Configuration.verboseLog && logVerboseDumpMode) {
						StringBuffer dumpBuffer = new StringBuffer();
						dumpBuffer.append("Unicast Read-Property-Response: ");
						dumpBuffer.append("Device Id=");
						dumpBuffer.append(recv_instance);
						dumpBuffer.append(" Object Id=");
						dumpBuffer.append(objectInstance);
						dumpBuffer.append(" Object Type=");
						dumpBuffer.append(objectType);
						dumpBuffer.append(" Property Id=");
						dumpBuffer.append(propertyID);
						return dumpBuffer.toString();
					}
				}
			} else if ((buffer[npdu] & Integer.parseInt("11111000", 2)) == 0x38) {
				// Received some segmented data
				boolean moreSegments;
				int invokeID;
				int sequenceNumber;
				moreSegments = ((buffer[npdu] & Integer.parseInt("00000100", 2)) != 0);
				invokeID = (buffer[npdu + 1] & 0xFF);
				sequenceNumber = (buffer[npdu + 2] & 0xFF);
				npdu = npdu + 4;
				// Pass invoke ID to addSegment to see if we already have part of the data
				int objectType;
				int objectInstance;
				int propertyID;
				int arrayIndex;
				Vector<applicationTag> tags;
				if (buffer[npdu] == (byte) Integer.parseInt("00001100", 2) && resetInvokeId(recv_instance.intValue(), invokeID)) {
					// This is the start of the segmented message so we need to skip the service ack header
					npdu++;
					// Received a segment for a device we're expecting data from and the invoke id matches the one we used for the last request
					if (moreSegments) {
						// Add this segment to the message and send a SEGMENT_ACK
						if (addMessageSegment(recv_instance.intValue(), invokeID, sequenceNumber, buffer, npdu, length - npdu)) {
							segmentAck(recv_instance.intValue(), sequenceNumber);
						}
					} else if (addMessageSegment(recv_instance.intValue(), invokeID, sequenceNumber, buffer, npdu, length - npdu)) {
						segmentAck(recv_instance.intValue(), sequenceNumber);
						// Extract the complete message from the pieces in the cache
						byte[] temp_buffer = getMessage(recv_instance.intValue(), invokeID);
						npdu = 0;
						if (temp_buffer[npdu] != (byte) Integer.parseInt("00001100", 2)) throw new Exception("Read-Property-Response: ObjectIdentifier format error");
						// a C tag
						objectType = ((temp_buffer[npdu + 1] & 0xFF) << 2) + ((temp_buffer[npdu + 2] & 0xC0) >> 6);
						objectInstance = ((temp_buffer[npdu + 2] & 0x3F) << 16) + ((temp_buffer[npdu + 3] & 0xFF) << 8) + (temp_buffer[npdu + 4] & 0xFF);
						npdu = npdu + 5;
						// 5 octets
						try {
							propertyID = (int) decodeUnsignedIntegerCSTag(temp_buffer, npdu);
							npdu = npdu + (temp_buffer[npdu] & 7) + 1;
						} catch (Exception e) {
							throw new Exception("Read-Property-Response: Property Identifier " + e.getMessage());
						}
						if ((temp_buffer[npdu] & 7) != 6) {
							// Array Index field is present
							arrayIndex = (int) decodeUnsignedIntegerCSTag(temp_buffer, npdu);
							npdu = npdu + (temp_buffer[npdu] & 7) + 1;
						} else {
							arrayIndex = -1;
						}
						// Let's look at the ValueList response.
						tags = decodeConstructedData(temp_buffer, npdu, 3, 0);
						// Write the values to the corresponding I/O names
						String valuestring = serverName + "." + recv_instance + "." + translateObjectType(objectType) + "." + objectInstance + "." + translatePropertyIdentifier(propertyID);
						if (arrayIndex != -1) valuestring = valuestring + "[" + arrayIndex + "]";
						if (tags.size() == 1) {
							ioWrite(valuestring, tags.elementAt(0).value);
							if (scannerMode) scannerAddProperty(recv_instance.intValue(), objectInstance, objectType, propertyID, valuestring, tags.elementAt(0).value);
						} else if (tags.size() > 1) {
							for (int i = 0; i < tags.size(); i++) {
								if (scannerMode && objectType == 8 && propertyID == 76) scannerAddObject(recv_instance.intValue(), objectInstance, tags.elementAt(i).value);
								else {
									ioWrite(valuestring + "[" + (i + 1) + "]", tags.elementAt(i).value);
									if (scannerMode) scannerAddProperty(recv_instance.intValue(), objectInstance, objectType, propertyID, valuestring + "[" + (i + 1) + "]", tags.elementAt(i).value);
								}
							}
						}
						if (Configuration.verboseLog && logVerboseDumpMode) {
							StringBuffer dumpBuffer = new StringBuffer();
							dumpBuffer.append("Unicast Read-Property-Response: ");
							dumpBuffer.append("Device Id=");
							dumpBuffer.append(recv_instance);
							dumpBuffer.append(" Object Id=");
							dumpBuffer.append(objectInstance);
							dumpBuffer.append(" Object Type=");
							dumpBuffer.append(objectType);
							dumpBuffer.append(" Property Id=");
							dumpBuffer.append(propertyID);
							return dumpBuffer.toString();
						}
					}
				}
			} else if ((buffer[npdu] == 0x10) && (buffer[npdu + 1] == 0x08)) {
				if (Configuration.verboseLog && logVerboseDumpMode) {
					StringBuffer dumpBuffer = new StringBuffer();
					dumpBuffer.append("Unicast Who-Is Unconfirmed-Request");
					return dumpBuffer.toString();
				} else {
					// Send an I-Am response
					iAmRequest(address);
				}
			} else if (((buffer[off + 3] & Integer.parseInt("00000100", 2)) != 0) && ((buffer[npdu] & Integer.parseInt("11100000", 2)) == 0) && (buffer[npdu + 3] == 1)) {
				// This is a Confirmed-COV-Notification (only unsegmented messages are handled)
				int objectType;
				int objectInstance;
				int initialDeviceObjectType;
				int initialDeviceObjectInstance;
				int propertyID = -1;
				int invokeID;
				Vector<applicationTag> tags;
				invokeID = (buffer[npdu + 2] & 0xFF);
				npdu = npdu + 4;
				if ((buffer[npdu] != (byte) 0x09) || (buffer[npdu + 1] != (byte) 0x00) || (buffer[npdu + 2] != (byte) 0x1C)) throw new Exception("Confirmed-COV-Notification: Process Identifier format error");
				npdu = npdu + 2;
				if (buffer[npdu] != (byte) Integer.parseInt("00011100", 2)) throw new Exception("Confirmed-COV-Notification: Initiating Device Identifier format error");
				// a C tag
				initialDeviceObjectType = ((buffer[npdu + 1] & 0xFF) << 2) + ((buffer[npdu + 2] & 0xC0) >> 6);
				initialDeviceObjectInstance = ((buffer[npdu + 2] & 0x3F) << 16) + ((buffer[npdu + 3] & 0xFF) << 8) + (buffer[npdu + 4] & 0xFF);
				if ((initialDeviceObjectType != 8) || (initialDeviceObjectInstance != recv_instance.intValue())) throw new Exception("Confirmed-COV-Notification: Initiating Device Identifier mismatch");
				npdu = npdu + 5;
				if (buffer[npdu] != (byte) 0x2C) throw new Exception("Confirmed-COV-Notification: Monitored Object Identifier format error");
				// a C tag
				objectType = ((buffer[npdu + 1] & 0xFF) << 2) + ((buffer[npdu + 2] & 0xC0) >> 6);
				objectInstance = ((buffer[npdu + 2] & 0x3F) << 16) + ((buffer[npdu + 3] & 0xFF) << 8) + (buffer[npdu + 4] & 0xFF);
				npdu = npdu + 5;
				// Skip the time remaining
				decodeUnsignedIntegerCSTag(buffer, npdu);
				npdu = npdu + (buffer[npdu] & 7) + 1;
				// Now we should be pointing at the list of values
				if ((buffer[npdu] != (byte) 0x4E) || (buffer[length - 1] != 0x4F)) throw new Exception("Confirmed-COV-Notification: List Of Values format error");
				// values have context tags and start with an opening context tag 4 (0x4E) and end with a closing context tag (0x4F)
				npdu++;
				while (buffer[npdu] == 0x09) {
					// loop through the properties
					try {
						// Let's look at the property identifier field
						propertyID = (int) decodeUnsignedIntegerCSTag(buffer, npdu);
						npdu = npdu + (buffer[npdu] & 7) + 1;
					} catch (Exception e) {
						throw new Exception("Confirmed-COV-Notification: Property Identifier " + e.getMessage());
					}
					// Let's look at the property value field
					tags = decodeConstructedData(buffer, npdu, 2, 0);
					if (tags == null) throw new Exception("Confirmed-COV-Notification: Values format error");
					// Write the values to the corresponding I/O names
					String valuestring = serverName + "." + recv_instance + "." + translateObjectType(objectType) + "." + objectInstance + "." + translatePropertyIdentifier(propertyID);
					if (tags.size() == 1) {
						npdu = npdu + 2 + tags.elementAt(0).length;
						ioWrite(valuestring, tags.elementAt(0).value);
					} else if (tags.size() > 1) {
						for (int i = 0; i < tags.size(); i++) {
							npdu = npdu + 2 + tags.elementAt(0).length;
							ioWrite(valuestring + "[" + (i + 1) + "]", tags.elementAt(i).value);
						}
					}
				}
				// SimpleAck response needed
				simpleAck(address, invokeID, 1);
				if (Configuration.verboseLog && logVerboseDumpMode) {
					StringBuffer dumpBuffer = new StringBuffer();
					dumpBuffer.append("Unicast Confirmed-COV-Notification: ");
					dumpBuffer.append("Device Id=");
					dumpBuffer.append(recv_instance);
					dumpBuffer.append(" Object Id=");
					dumpBuffer.append(objectInstance);
					dumpBuffer.append(" Object Type=");
					dumpBuffer.append(objectType);
					dumpBuffer.append(" Property Id=");
					dumpBuffer.append(propertyID);
					return dumpBuffer.toString();
				}
			} else if ((buffer[npdu] == 0x10) && (buffer[npdu + 1] == 0x02)) {
				// This is an Unconfirmed-COV-Notification (only unsegmented messages are handled)
				int objectType;
				int objectInstance;
				int initialDeviceObjectType;
				int initialDeviceObjectInstance;
				int propertyID = -1;
				Vector<applicationTag> tags;
				npdu = npdu + 2;
				if ((buffer[npdu] != (byte) 0x09) || (buffer[npdu + 1] != (byte) 0x00) || (buffer[npdu + 2] != (byte) 0x1C)) throw new Exception("Unconfirmed-COV-Notification: Process Identifier format error");
				npdu = npdu + 2;
				if (buffer[npdu] != (byte) Integer.parseInt("00011100", 2)) throw new Exception("Unconfirmed-COV-Notification: Initiating Device Identifier format error");
				// a C tag
				initialDeviceObjectType = ((buffer[npdu + 1] & 0xFF) << 2) + ((buffer[npdu + 2] & 0xC0) >> 6);
				initialDeviceObjectInstance = ((buffer[npdu + 2] & 0x3F) << 16) + ((buffer[npdu + 3] & 0xFF) << 8) + (buffer[npdu + 4] & 0xFF);
				if ((initialDeviceObjectType != 8) || (initialDeviceObjectInstance != recv_instance.intValue())) throw new Exception("Unconfirmed-COV-Notification: Initiating Device Identifier mismatch");
				npdu = npdu + 5;
				if (buffer[npdu] != (byte) 0x2C) throw new Exception("Unconfirmed-COV-Notification: Monitored Object Identifier format error");
				// a C tag
				objectType = ((buffer[npdu + 1] & 0xFF) << 2) + ((buffer[npdu + 2] & 0xC0) >> 6);
				objectInstance = ((buffer[npdu + 2] & 0x3F) << 16) + ((buffer[npdu + 3] & 0xFF) << 8) + (buffer[npdu + 4] & 0xFF);
				npdu = npdu + 5;
				// Skip the time remaining
				decodeUnsignedIntegerCSTag(buffer, npdu);
				npdu = npdu + (buffer[npdu] & 7) + 1;
				// Now we should be pointing at the list of values
				if ((buffer[npdu] != (byte) 0x4E) || (buffer[length - 1] != 0x4F)) throw new Exception("Unconfirmed-COV-Notification: List Of Values format error");
				// values have context tags and start with an opening context tag 4 (0x4E) and end with a closing context tag (0x4F)
				npdu++;
				while (buffer[npdu] == 0x09) {
					// loop through the properties
					try {
						// Let's look at the property identifier field
						propertyID = (int) decodeUnsignedIntegerCSTag(buffer, npdu);
						npdu = npdu + (buffer[npdu] & 7) + 1;
					} catch (Exception e) {
						throw new Exception("Unconfirmed-COV-Notification: Property Identifier " + e.getMessage());
					}
					// Let's look at the property value field
					tags = decodeConstructedData(buffer, npdu, 20, 0);
					if (tags == null) throw new Exception("Unconfirmed-COV-Notification: Values format error");
					// Write the values to the corresponding I/O names
					String valuestring = serverName + "." + recv_instance + "." + translateObjectType(objectType) + "." + objectInstance + "." + translatePropertyIdentifier(propertyID);
					if (tags.size() == 1) {
						npdu = npdu + 2 + tags.elementAt(0).length;
						ioWrite(valuestring, tags.elementAt(0).value);
					} else if (tags.size() > 1) {
						for (int i = 0; i < tags.size(); i++) {
							npdu = npdu + 2 + tags.elementAt(0).length;
							ioWrite(valuestring + "[" + (i + 1) + "]", tags.elementAt(i).value);
						}
					}
				}
				if (Configuration.verboseLog && logVerboseDumpMode) {
					StringBuffer dumpBuffer = new StringBuffer();
					dumpBuffer.append("Unicast Unconfirmed-COV-Notification: ");
					dumpBuffer.append("Device Id=");
					dumpBuffer.append(recv_instance);
					dumpBuffer.append(" Object Id=");
					dumpBuffer.append(objectInstance);
					dumpBuffer.append(" Object Type=");
					dumpBuffer.append(objectType);
					dumpBuffer.append(" Property Id=");
					dumpBuffer.append(propertyID);
					return dumpBuffer.toString();
				}
			} else if ((buffer[npdu] == 0x50) && (Configuration.verboseLog && logVerboseDumpMode)) {
				StringBuffer dumpBuffer = new StringBuffer();
				dumpBuffer.append("Unicast Error-PDU: ");
				dumpBuffer.append("Invoke Id=");
				dumpBuffer.append(buffer[npdu + 1] & 0xFF);
				dumpBuffer.append(" Service Choice=");
				dumpBuffer.append(buffer[npdu + 2] & 0xFF);
				dumpBuffer.append(" Error Class=");
				dumpBuffer.append(buffer[npdu + 4] & 0xFF);
				dumpBuffer.append(" Error Choice=");
				dumpBuffer.append(buffer[npdu + 6] & 0xFF);
				return dumpBuffer.toString();
			}
			return null;
		}
	}
}
