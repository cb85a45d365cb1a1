package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * <p><code>BACnet</code> implements a BACnet IP Client binding.<br>
 *
 */
public class BACnet {

    private String serverName;

    // Device cache

    private Hashtable<Integer, deviceCacheElement> deviceCache = new Hashtable<>();

    class deviceCacheElement {
        int instance;
        InetAddress address;
        byte[] snet;
        int apdulength;
        int segmentation;
        int vendorid;
        long timestamp;

        deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength, int segmentation,
                int vendorid) {
            this.instance = instance;
            this.address = address;
            this.snet = snet == null ? null : Arrays.copyOf(snet, snet.length);
            this.apdulength = apdulength;
            this.segmentation = segmentation;
            this.vendorid = vendorid;
            timestamp = System.currentTimeMillis();
        }
    }

    private Hashtable<Integer, Vector<Long>> invokeIdCache = new Hashtable<>();

    private Hashtable<Long, ByteArrayOutputStream> segmentedMessagesData = new Hashtable<>();
    private Hashtable<Long, Integer> segmentedMessagesSequence = new Hashtable<>();

    //
    // Conversions
    //

    // These are the conversion tables for names <--> indexes

    private static Hashtable<Integer, String> BACnetObjectType = new Hashtable<>();
    private static Hashtable<String, Integer> BACnetObjectTypeIndex = new Hashtable<>();

    private static Hashtable<Integer, String> BACnetPropertyIdentifier = new Hashtable<>();
    private static Hashtable<String, Integer> BACnetPropertyIdentifierIndex = new Hashtable<>();

    private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<>();

    /**
     * Parses and executes a command in the form
     * device.objecttype.instance[index]=function[:arguments] (readproperty,
     * subscribecov, writeproperty[/priority], scanner). Syntax errors are logged.
     * 
     * @param id    device.objecttype.instance[index]
     * @param data  function and its arguments
     */

    private void commandExecutor(String id, String data) {
        try {
            String[] p = id.split("[.]");
            if (p.length != 3) {
                throw new Exception();
            }

            int deviceInstance = Integer.parseInt(p[0]);

            String typeStr = p[1];

            int objectInstance;
            int objectIndex;

            int rangeStart = p[2].lastIndexOf('[');

            if (rangeStart > 0 && p[2].endsWith("]")) {
                objectInstance = Integer.parseInt(p[2].substring(0, rangeStart));
                objectIndex = Integer.parseInt(p[2].substring(rangeStart + 1, p[2].length() - 1));
            } else {
                objectInstance = Integer.parseInt(p[2]);
                objectIndex = -1;
            }

            int pos = data.indexOf(':');
            String command = (pos == -1 ? data : data.substring(0, pos)).toLowerCase();

            if (command.equals("readproperty")) { // BACNET Read Property
                String prp = data.substring(pos + 1);
                readPropertyRequest(deviceInstance, objectInstance, objectIndex, translatePropertyIdentifier(prp),
                        translateObjectType(typeStr));
            } else if (command.equals("subscribecov")) {
                boolean cov_confirmed;
                boolean cov_subscribe;
                if (pos != -1) {
                    String st = data.substring(pos + 1);
                    if ("cancel".equalsIgnoreCase(st)) {
                        cov_confirmed = false;
                        cov_subscribe = false;
                    } else if ("unconfirmed".equalsIgnoreCase(st)) {
                        cov_confirmed = false;
                        cov_subscribe = true;
                    } else if ("confirmed".equalsIgnoreCase(st)) {
                        cov_confirmed = true;
                        cov_subscribe = true;
                    } else {
                        throw new Exception();
                    }
                } else {
                    cov_confirmed = true;
                    cov_subscribe = true;
                }

                subscribeCOVRequest(deviceInstance, objectInstance, translateObjectType(typeStr), cov_confirmed,
                        cov_subscribe);

            } else if (command.startsWith("writeproperty")) { // BACNET Write Property
                int priority;
                int pos2 = command.indexOf('/');
                if (pos2 == -1) {
                    priority = -1;
                } else {
                    priority = Integer.parseInt(command.substring(pos2 + 1));
                    command = command.substring(0, pos2);
                }

                pos2 = data.indexOf(':', pos + 1);

                if (pos2 == -1) {
                    String prp = data.substring(pos + 1);
                    writePropertyRequest(deviceInstance, objectInstance, objectIndex, translatePropertyIdentifier(prp),
                            translateObjectType(typeStr), translateValueType(typeStr, prp), null, priority);
                } else {
                    String prp = data.substring(pos + 1, pos2);
                    writePropertyRequest(deviceInstance, objectInstance, objectIndex, translatePropertyIdentifier(prp),
                            translateObjectType(typeStr), translateValueType(typeStr, prp),
                            data.substring(pos2 + 1), priority);
                }
            } else if (command.equals("scanner")) {
                scannerBrowseObjectProperties(deviceInstance, objectInstance, translateObjectType(typeStr));
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                raldabex.errorLog("ioCommandDispatcher - syntax error: " + serverName + "." + id + "=" + data);
            } else {
                raldabex.errorLog("ioCommandDispatcher - syntax error [" + errorMessage + "]: " + serverName + "." + id
                        + "=" + data);
            }
        }
    }

    private int translateObjectType(String object) throws Exception {
        Integer objectType = BACnetObjectTypeIndex.get(object.toLowerCase());
        if (objectType == null) {
            try {
                return Integer.parseInt(object);
            } catch (Exception e) {
                throw new Exception("Unknown ObjectType: " + object);
            }
        } else {
            return objectType;
        }
    }

    private String translateObjectType(int object) throws Exception {
        String objectType = BACnetObjectType.get(object);
        if (objectType == null) {
            return Integer.toString(object);
        } else {
            return objectType;
        }
    }

    private int translatePropertyIdentifier(String property) throws Exception {
        Integer propertyIdentifier = BACnetPropertyIdentifierIndex.get(property.toLowerCase());
        if (propertyIdentifier == null) {
            try {
                return Integer.parseInt(property);
            } catch (Exception e) {
                throw new Exception("Unknown PropertyIdentifier: " + property);
            }
        } else {
            return propertyIdentifier;
        }
    }

    private int translateValueType(String object, String property) throws Exception {
        Integer propertyType = BACnetWritePropertyType
                .get(object.toLowerCase() + "." + property.toLowerCase());
        if (propertyType == null) {
            propertyType = BACnetWritePropertyType.get(property.toLowerCase());
            if (propertyType == null) {
                throw new Exception("Unknown Value Type for: " + object.toLowerCase() + "." + property.toLowerCase());
            } else {
                return propertyType;
            }
        } else {
            return propertyType;
        }
    }

    private String translatePropertyIdentifier(int property) throws Exception {
        String propertyIdentifier = BACnetPropertyIdentifier.get(property);
        if (propertyIdentifier == null) {
            return Integer.toString(property);
        } else {
            return propertyIdentifier;
        }
    }

    /**
     * Gets the device from the cache, sending Who-Is requests and waiting for it
     * when it is missing or aged.
     * 
     * @param id device instance
     * @return the cached device, or null if it did not answer in time
     */

    private deviceCacheElement getDevice(int id) {
        try {
            for (int i = 0; i < 100; i++) {
                deviceCacheElement dev = deviceCache.get(id);
                if (dev != null && dev.timestamp >= System.currentTimeMillis() - 60000L) {
                    return dev;
                }
                if (i % 20 == 0) {
                    whoIsRequest(id);
                }
                Thread.sleep(25);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Allocate a new InvokeId for the client request, waiting if no invokeId are
     * available.
     * 
     * @param device device instance
     * @return the allocated invokeId
     */

    private int getInvokeId(int device) {
        while (true) {
            synchronized (invokeIdCache) {
                long now = System.currentTimeMillis();
                Vector<Long> deviceInvIds = invokeIdCache.get(device);
                if (deviceInvIds == null) {
                    deviceInvIds = new Vector<>();
                    invokeIdCache.put(device, deviceInvIds);
                }

                for (int i = 0; i < 128; i++) {
                    try {
                        long time = deviceInvIds.elementAt(i);
                        if (time < now - 5000L) {
                            deviceInvIds.set(i, now);
                            return i;
                        }
                    } catch (Exception e) {
                        deviceInvIds.add(now); // Add a new invokeId
                        return i;
                    }
                }
            } // end synchronized

            try {
                Thread.sleep(250); // sleep 1/4 second before trying again
            } catch (Exception e) {
            }
        }
    }

    /**
     * Receiving a reply to our request, frees up the InvokeId.
     * 
     * @param device  id
     * @param invokeId
     * @return true if the InvokeId was still valid, false if it had aged out or is invalid
     */

    private boolean resetInvokeId(int device, int invokeId) {
        try {
            synchronized (invokeIdCache) {
                Vector<Long> id = invokeIdCache.get(device);
                long stime = id.elementAt(invokeId);
                id.set(invokeId, 0L);
                return stime > System.currentTimeMillis() - 5000L;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private boolean addMessageSegment(int device, int invokeId, int sequence, byte[] buffer, int start, int offset) {
        long deviceInvokeId = device * 1000 + invokeId;
        try {
            if (sequence == 0) {
                ByteArrayOutputStream fragment = new ByteArrayOutputStream();
                fragment.write(buffer, start, offset);
                segmentedMessagesData.put(deviceInvokeId, fragment);
                segmentedMessagesSequence.put(deviceInvokeId, 0);
            } else {
                int lastseq = segmentedMessagesSequence.get(deviceInvokeId);
                if (sequence != lastseq + 1) {
                    return false;
                } else {
                    ByteArrayOutputStream fragment = segmentedMessagesData.get(deviceInvokeId);
                    fragment.write(buffer, start, offset);
                    segmentedMessagesSequence.put(deviceInvokeId, sequence);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private byte[] getMessage(int device, int invokeId) {
        long deviceInvokeId = device * 1000 + invokeId;
        try {
            return segmentedMessagesData.get(deviceInvokeId).toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private String bytesToHexString(byte[] b, int len, boolean hexSpacer) {
        StringBuffer s = new StringBuffer();
        try {
            for (int i = 0; i < b.length && i < len; i++) {
                if (hexSpacer && i > 0 && i % 2 == 0) {
                    s.append(' ');
                }
                String hex = Integer.toHexString(b[i] & 0xFF).toUpperCase();
                if (hex.length() == 1) {
                    s.append('0');
                }
                s.append(hex);
            }
            return s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private byte[] intToVariableByteArray(int length) {
        byte[] buffer = { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length };
        ByteArrayOutputStream intbuff = new ByteArrayOutputStream();

        int start = 0;
        for (int i = 0; i < 3 && buffer[i] == 0; i++)
            start = i + 1;
        intbuff.write(buffer, start, 4 - start);
        return intbuff.toByteArray();
    }

    private byte[] unsignedIntToVariableByteArray(long length) {
        byte[] buffer = { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length };
        ByteArrayOutputStream intbuff = new ByteArrayOutputStream();

        int start = 0;
        for (int i = 0; i < 3 && buffer[i] == 0; i++)
            start = i + 1;
        intbuff.write(buffer, start, 4 - start);
        return intbuff.toByteArray();
    }

    private byte[] CSTag(int tag, int length) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            if (tag < 0 || tag > 15) {
                return null;
            }

            byte buff[] = intToVariableByteArray(length);
            if (buff.length > 4) {
                return null;
            }

            int tag1 = ((tag) << 4);
            tag1 = tag1 | 8; // Context type 8
            tag1 = tag1 | buff.length;

            buffer.write(tag1);
            buffer.write(buff);

            return buffer.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] encodeObjectIdentifierValue(int objectType, int instance) {
        return new byte[] { (byte) (objectType >>> 2),
                (byte) (((byte) (objectType << 6)) | (byte) (instance >>> 16)), (byte) (instance >>> 8),
                (byte) (instance) };
    }

    // --- helpers to decode application tags ---

    /**
     * Decode an unsigned integer application tag from buffer at offset. Returns the
     * integer value. Throws Exception on format error.
     */
    private int decodeUnsignedIntegerApplicationTag(byte[] buff, int off) throws Exception {
        int value = 0;
        if ((buff[off] & 0xF0) != 0x20 || (buff[off] & 0x08) != 0)
            throw new Exception("Unsigned Integer Application Tag format error");
        int len = (buff[off] & 0x07);
        for (int i = 1; i <= len; i++) {
            value = (value << 8) + (buff[off + i] & 0xFF);
        }
        return value;
    }

    /**
     * Decode an enumerated application tag (similar to unsigned integer).
     */
    private int decodeEnumeratedApplicationTag(byte[] buff, int off) throws Exception {
        int value = 0;
        if ((buff[off] & 0xF0) != 0x90 || (buff[off] & 0x08) != 0)
            throw new Exception("Unsigned Integer Application Tag format error");
        int len = (buff[off] & 0x07);
        for (int i = 1; i <= len; i++) {
            value = (value << 8) + (buff[off + i] & 0xFF);
        }
        return value;
    }

}
