package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BACnet {

    private static final String PREFIX = "__raldabex__bacnet.";

    private static final long INVOKEID_TIMEOUT = 5000;
    private static final int RECEIVE_QUEUE_MAX_SIZE = 256;

    private static Hashtable<String, LinkedList<QueuedDatagramPacket>> receiveQueues = new Hashtable<>();

    private static Hashtable<Integer, DatagramSocket> serverSockets = new Hashtable<>();

    private String serverName;
    private int port;
    private DatagramSocket serverSocket;

    private InetSocketAddress broadcastSocketAddress;
    private InetAddress myInetAddress;
    private short myInetAddressNetworkPrefixLength;

    private long commandDispatcherHeartbeat = System.currentTimeMillis();

    private boolean logMode = false;
    private boolean logVerboseDumpMode = true;

    private boolean scannerMode = false;
    private boolean scannerDeviceDiscoveryMode = false;

    private long scannerTimestamp = -1;
    private int scannerDevice = -1;
    private int scannerObject = -1;
    private int scannerObjectType = -1;
    private int scannerTimeInterval = 0;
    private long scannerRefreshTimestamp = 0;
    private long scannerWriteBlinkTimestamp = 0;
    private int deviceId = 590001;

    private boolean guiSupport = true;

    ArrayBlockingQueue<String> ioqtx = null;

    private Hashtable<Integer, deviceCacheElement> deviceCache = new Hashtable<Integer, deviceCacheElement>();
    private Hashtable<String, Integer> addressMap = new Hashtable<String, Integer>();
    private Hashtable<Integer, Vector<Long>> invokeIdCache = new Hashtable<Integer, Vector<Long>>();

    private Hashtable<Long, ByteArrayOutputStream> segmentedMessagesData = new Hashtable<Long, ByteArrayOutputStream>();
    private Hashtable<Long, Integer> segmentedMessagesSequence = new Hashtable<Long, Integer>();

    private Vector<String> scannerObjects = new Vector<String>();
    private Vector<String> scannerNames = new Vector<String>();
    private Vector<String> scannerValues = new Vector<String>();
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

    private static boolean tablesInitialized = false;
    private static Hashtable<Integer, String> BACnetObjectType = new Hashtable<Integer, String>();
    private static Hashtable<String, Integer> BACnetObjectTypeIndex = new Hashtable<String, Integer>();
    private static Hashtable<Integer, String> BACnetPropertyIdentifier = new Hashtable<Integer, String>();
    private static Hashtable<String, Integer> BACnetPropertyIdentifierIndex = new Hashtable<String, Integer>();
    private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer>();
    private static Hashtable<Integer, int[]> BACnetObjectTypeProperties = new Hashtable<Integer, int[]>();

    private static HashMap<String, BACnet> instances = new HashMap<String, BACnet>(1);

    class QueuedDatagramPacket {
        DatagramPacket datagram;
        byte[] data;

        QueuedDatagramPacket(DatagramPacket datagram, byte[] data) {
            this.datagram = datagram;
            // keep only the bytes actually received
            this.data = Arrays.copyOf(data, datagram.getLength());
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
                    String item = ioqtx.poll(10, TimeUnit.SECONDS);
                    commandDispatcherHeartbeat = System.currentTimeMillis();
                    if (item != null) {
                        int equalidx = item.indexOf('=');
                        commandExecutor(item.substring(0, equalidx), item.substring(equalidx + 1));
                    }
                }
            } catch (Exception e) {
                // the dispatcher stops on interruption or error
            }
        }
    }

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
            this.value = ((value != null) && (!"null".equalsIgnoreCase(value) || (type == 7))) ? new String(value) : null;
        }
    }

    public static BACnet getInstance(String id) {
        return instances.get(id);
    }

}
