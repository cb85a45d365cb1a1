package com.raldabex;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
*
* BACnet Driver Implementation.
* 
*/
public class BACnet {

    private boolean logVerboseDumpMode = true;
    private boolean scannerDeviceDiscoveryMode = false;

    private int deviceId = 590001;
    private Hashtable<Integer, deviceCacheElement> deviceCache = new Hashtable<Integer, deviceCacheElement>();
    private Hashtable<String, Integer> addressMap = new Hashtable<String, Integer>();

    private static Hashtable<Integer, String> BACnetObjectType = new Hashtable<Integer, String>();

    class deviceCacheElement {
        int instance;
        InetAddress address;
        int apdulength;
        int segmentation;
        int vendorid;
        long timestamp;
        byte[] snet;

        deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength,
                           int segmentation, int vendorid) {
            this.instance = instance;
            this.address = address;
            this.snet = snet == null ? null : Arrays.copyOf(snet, snet.length);
            this.apdulength = apdulength;
            this.segmentation = segmentation;
            this.vendorid = vendorid;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    //A BACnet UDP packet may contain multiple application tags.
    class applicationTag {
        int tagNumber;
        int length;
        int type;
        String value;
        
        applicationTag(int tagNumber, int length, int type, String value) {
            this.tagNumber = tagNumber;
            this.length = length;
            this.type = type;
            this.value = (value == null || ("null".equalsIgnoreCase(value) && (type != 7))) ? null : new String(value);
        }
    }

    // This function assumes that either an ApplicationTag or a Constructed Data is present in buffer.
    private Vector<applicationTag> decodeApplicationTag(byte[] buffer, int offset, int nestlevel)
    throws Exception {
        int pos;
        int totallen;
        int dataLen;
        int tagNumber;
        int tagLen;
        String value = "null";
        Vector<applicationTag> tags = new Vector<applicationTag>();

        tagNumber = (buffer[offset] & 0xF0) >>> 4;

        tagLen = buffer[offset] & 0x7;
        if (tagLen < 5) {
            pos = offset + 1;
            dataLen = tagLen;
            totallen = dataLen + 1;
        } else if (tagLen == 5) {
            switch ((int)(buffer[offset + 1] & 0xFF)) {
                case 254:
                    // Tag octet, 254 marker and two length octets precede the data
                    pos = offset + 4;
                    dataLen = ((buffer[offset + 2] & 0xFF) << 8) + (buffer[offset + 3] & 0xFF);
                    totallen = dataLen + 4;
                break;
                case 255:
                    pos = offset + 5;
                    dataLen = ((buffer[offset + 2] & 0xFF) << 24)
                            + ((buffer[offset + 3] & 0xFF) << 16)
                            + ((buffer[offset + 4] & 0xFF) << 8)
                            + (buffer[offset + 4] & 0xFF);
                    totallen = dataLen + 5;
                break;
                default:
                    pos = offset + 2;
                    dataLen = buffer[offset + 1] & 0xFF;
                    totallen = dataLen + 2;
                break;
            }
        } else if (tagLen == 6) {
            // Nested Tags
            return decodeConstructedData(buffer, offset, tagNumber, nestlevel + 1);
        } else {
            throw new Exception("ApplicationTag format error, at " + offset +
                                ": " + bytesToHexString(buffer, 256, true) +
                                " ...");
        }

        switch (tagNumber) {
            case 0:
                // Null
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, "null"));
            return tags;
            case 1:
                // Boolean - Actually the True is encoded in the lvt field
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, Integer.toString(tagLen)));
            return tags;
            case 2:
            case 9:
                // Unsigned Integer and Enumerated
                value = new BigInteger(1, Arrays.copyOfRange(buffer, pos, pos + tagLen)).toString();
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 3:
                // Signed Integer
                value = new BigInteger(Arrays.copyOfRange(buffer, pos, pos + tagLen)).toString();
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 4:
                // Real
                value = Float.toString(util.decodeFloat(Arrays.copyOfRange(buffer,
                                              pos, pos + 4)));
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 5:
                // Double
                value = Double.toString(util.decodeDouble(Arrays.copyOfRange(buffer,
                                               pos, pos + 8)));
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 6:
                // Octet string
                value = bytesToHexString(Arrays.copyOfRange(buffer, pos,
                                                 pos + dataLen), dataLen, false);
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 7:
                try {
                    String charset = null;
                    switch ((int)buffer[pos]) {
                        case 0: charset = "UTF-8"; break; // UTF-8
                        case 2: charset = "EUC-JP"; break; // EUC-JP
                        case 4: charset = "UCS-2"; break; // UCS-2
                        case 5: charset = "ISO-8859-1"; break; // ISO 8859-1 / ASCII
                        default: charset = null; break; // Charset not supported
                    }
                    value = new String(buffer, pos + 1, dataLen - 1, charset);
                    tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
                } catch (Exception e) {
                    throw new Exception("ApplicationTag string character set not supported");
                }
            return tags;
            case 8:
                // Bit string
                StringBuffer sb = new StringBuffer();
                if (dataLen > 1) {
                    int bitsnumber = ((dataLen - 1) * 8) - (buffer[pos] & 0xFF);
                    for (int i = pos + 1; i < (pos + 1 + dataLen); i++) {
                        for (int b = 0x80; b >= 0x01; b = b >> 1) {
                            if (sb.length() < bitsnumber) {
                                sb.append((buffer[i] & b) != 0 ? "1" : "0");
                            } else {
                                break;
                            }
                        }
                    }
                }
                value = sb.toString();
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 10:
                // BACnetDate
                sb = new StringBuffer();
                sb.append(buffer[pos] != -1 ? Integer.valueOf(1900 + (buffer[pos] & 0xFF)) : "*");
                sb.append("/");
                switch ((int)(buffer[pos + 1] & 0xFF)) {
                    case 13:
                        sb.append("odd");
                        break;
                    case 14:
                        sb.append("even");
                        break;
                    case 255:
                        sb.append("*");
                        break;
                    default:
                        int temp = buffer[pos + 1] & 0xFF;
                        if (temp < 10) {
                            sb.append('0');
                        }
                        sb.append(temp);
                        break;
                }
                sb.append("/");
                switch ((int)(buffer[pos + 2] & 0xFF)) {
                    case 32:
                        sb.append("last");
                        break;
                    case 33:
                        sb.append("odd");
                        break;
                    case 34:
                        sb.append("even");
                        break;
                    case 255:
                        sb.append("*");
                        break;
                    default:
                        int temp = buffer[pos + 2] & 0xFF;
                        if (temp < 10) {
                            sb.append('0');
                        }
                        sb.append(temp);
                        break;
                }
                switch ((int)(buffer[pos + 3] & 0xFF)) {
                    case 1:
                        sb.append("/mon");
                        break;
                    case 2:
                        sb.append("/tue");
                        break;
                    case 3:
                        sb.append("/wed");
                        break;
                    case 4:
                        sb.append("/thu");
                        break;
                    case 5:
                        sb.append("/fri");
                        break;
                    case 6:
                        sb.append("/sat");
                        break;
                    case 7:
                        sb.append("/sun");
                        break;
                    case 255:
                    default:
                        break;
                }
                value = sb.toString();
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 11:
                // BACnetTime
                sb = new StringBuffer();
                int temp = buffer[pos] & 0xFF;
                if (temp == 255) {
                    sb.append("*");
                } else if (temp < 10) {
                    sb.append('0');
                    sb.append(temp);
                } else {
                    sb.append(temp);
                }
                sb.append(":");
                temp = buffer[pos + 1] & 0xFF;
                if (temp == 255) {
                    sb.append("*");
                } else if (temp < 10) {
                    sb.append('0');
                    sb.append(temp);
                } else {
                    sb.append(temp);
                }
                sb.append(":");
                temp = buffer[pos + 2] & 0xFF;
                if (temp == 255) {
                    sb.append("*");
                } else if (temp < 10) {
                    sb.append('0');
                    sb.append(temp);
                } else {
                    sb.append(temp);
                }
                temp = buffer[pos + 3] & 0xFF;
                if (temp == 255) {
                    sb.append(".*");
                } else if (buffer[pos + 3] == 0) {
                    // Ignore hundredths
                } else {
                    sb.append(".");
                    if (temp < 10) {
                        sb.append('0');
                    }
                    sb.append(buffer[pos + 3] & 0xFF);
                }
                value = sb.toString();
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            case 12:
                // BACnetObjectIdentifier
                int objectType = ((buffer[pos] & 0xFF) << 2) + ((buffer[pos + 1] & 0xC0) >> 6);
                int instanceNumber = ((buffer[pos + 1] & 0x3F) << 16)
                                   + ((buffer[pos + 2] & 0xFF) << 8)
                                   + ((buffer[pos + 3] & 0xFF));
                String objectTypeName = BACnetObjectType.get(objectType);
                value = ((objectTypeName == null) ? objectType : objectTypeName)
                        + "." + instanceNumber;
                tags.add(new applicationTag(tagNumber, totallen, tagNumber, value));
            return tags;
            default:
                throw new Exception("Application datatype reserved for ASHRAE");
        }
    }

    // This function assumes that a Context-Specific Tag for unsigned integer is present.
    private long decodeUnsignedIntegerCSTag(byte[] buffer, int offset) throws Exception {
        long value = 0;
        if ((buffer[offset] & 0x08) != 0x08) {
            throw new Exception("Context Specific Tag format error");
        } else {
            int length = buffer[offset] & 0x07;
            for (int i = 1; i <= length; i++) {
                value = (value << 8) + (buffer[offset + i] & 0xFF);
            }
            return value;
        }
    }

    // This function assumes that either an ApplicationTag or a Constructed Data is present in buffer.
    private Vector<applicationTag> decodeConstructedData(byte[] buffer, int offset, int tagNumber, int nestlevel)
    throws Exception {
        Vector<applicationTag> tags;
        
        byte openingTag = (byte)((tagNumber << 4) | 0x0E);
        byte closingTag = (byte)((tagNumber << 4) | 0x0F);
        int pos = offset + 1;

        if (buffer[offset] != openingTag) {
            return null;
        } else {
            tags = new Vector<applicationTag>();
            while (buffer[pos] != closingTag) {
                Vector<applicationTag> itags = decodeApplicationTag(buffer, pos, nestlevel);
                for (int i = 0; i < itags.size(); i++) {
                    applicationTag tag = itags.elementAt(i);
                    tags.add(tag);
                    pos += tag.length;
                }
                if (itags.size() > 1) {
                    pos += 2;
                } else if (itags.size() == 0) {
                    pos += 1;
                }
            }
            return tags;
        }
    }

    /*
     *  Decodes a broadcast NPDU, handling the unconfirmed
     *  I-Am (x10 x00) and Who-Is (x10 x08) requests.
     */
    private String decodeBroadcastNPDU(InetAddress address, byte[] buffer, int length,
                                       int offset) throws Exception {
        boolean routing;
        int pos = offset;
        byte[] snet = null;
        String output = null;

        // Check if the value of bacnet field "length" is correct.
        if (length != (((buffer[offset] & 0xFF) << 8) + (buffer[offset + 1] & 0xFF))) {
            throw new Exception("Broadcast NPDU length mismatch");
        }

        if (buffer[offset + 2] != 1) {
            throw new Exception("Protocol version is not 1");
        } else {
            pos += 3;
            // control data
            if ((buffer[offset + 3] & 0x80) != 0) {
                return output;
            }
            // DNET field
            if ((buffer[offset + 3] & 0x20) != 0) {
                routing = true;
                pos += 3 + (buffer[pos + 3] & 0xFF);
            } else {
                routing = false;
            }
            // SNET field
            if ((buffer[offset + 3] & 0x08) != 0) {
                int slen = buffer[pos + 3] & 0xFF;
                snet = Arrays.copyOfRange(buffer, pos + 1, pos + 1 + 3 + slen);
                pos += slen + 3;
            }
            // Hop Count
            if (routing) {
                pos += 1;
            }
            pos++;
            // Broadcast I-Am-Request
            if ((buffer[pos] == 0x10) && (buffer[pos + 1] == 0x00)) {
                // iAmDeviceIdentifier
                if (buffer[pos + 2] != (byte)0xC4) {
                    throw new Exception("I-Am-Request: iAmDeviceIdentifier format error");
                }
                int objectType = ((buffer[pos + 3] & 0xFF) << 2) + ((buffer[pos + 4] & 0xC0) >> 6);
                if (objectType != 8) {
                    throw new Exception("I-Am-Request: object type is not 8 (device)");
                }
                final int instanceNumber = ((buffer[pos + 4] & 0x3F) << 16)
                                   + ((buffer[pos + 5] & 0xFF) << 8)
                                   + ((buffer[pos + 6] & 0xFF));
                pos += 7;
                // Max APDU Length
                int maxAPDULengthAccepted;
                try {
                    maxAPDULengthAccepted = decodeUnsignedIntegerApplicationTag(buffer, pos);
                    pos += (buffer[pos] & 7) + 1;
                } catch (Exception e) {
                    throw new Exception("I-Am-Request: maxAPDULengthAccepted " + e.getMessage());
                }
                // Segmentation Supported
                int segmentationSupported;
                try {
                    segmentationSupported = decodeEnumeratedApplicationTag(buffer, pos);
                    pos += (buffer[pos] & 7) + 1;
                } catch (Exception e) {
                    throw new Exception("I-Am-Request: segmentationSupported " + e.getMessage());
                }
                // Vendor ID
                int vendorID;
                try {
                    vendorID = decodeUnsignedIntegerApplicationTag(buffer, pos);
                } catch (Exception e) {
                    throw new Exception("I-Am-Request: vendorID " + e.getMessage());
                }
                deviceCacheElement element = new deviceCacheElement(instanceNumber,
                                                  address, snet, maxAPDULengthAccepted,
                                                  segmentationSupported, vendorID);
                deviceCache.put(instanceNumber, element);
                addressMap.put(snet == null ? address.getHostAddress() : snetToString(snet),
                               instanceNumber);
                if (scannerDeviceDiscoveryMode) {
                    scannerAddDevice(instanceNumber, vendorID, address);
                }
                if (Configuration.verboseLog && logVerboseDumpMode) {
                    StringBuffer decoded = new StringBuffer();
                    decoded.append("Broadcast I-Am-Request: Device Id=");
                    decoded.append(instanceNumber);
                    decoded.append(" APDU Length=");
                    decoded.append(maxAPDULengthAccepted);
                    decoded.append(" Segmentation=");
                    decoded.append(segmentationSupported);
                    decoded.append(" Vendor Id=");
                    decoded.append(vendorID);
                    output = decoded.toString();
                }
            } else if ((buffer[pos] == 0x10) && (buffer[pos + 1] == 0x08)) {
                // Broadcast Who-Is-Request
                if (length > pos + 2) {
                    // We have a Device ID Range Limits
                    try {
                        int low = (int)decodeUnsignedIntegerCSTag(buffer, pos + 2);
                        int high = (int)decodeUnsignedIntegerCSTag(buffer,
                                        pos + 3 + (buffer[pos + 2] & 0x07));
                        if ((low <= deviceId) && (high >= deviceId)) {
                            iAmRequest(address);
                        }
                    } catch (Exception e) {
                        throw new Exception("Who-Is-Request: range format error");
                    }
                } else {
                    // No Device ID Range Limits
                    iAmRequest(address);
                }
                if (Configuration.verboseLog && logVerboseDumpMode) {
                    output = "Broadcast Who-Is Unconfirmed-Request";
                }
            }
        }
        return output;
    }
}
