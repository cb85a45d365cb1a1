/*
 * Implements a BACnet/IP client driver. Each configured I/O server gets one instance whose
 * monitor() method binds, or shares, a UDP socket on the configured port. It decodes incoming
 * BVLL/NPDU/APDU frames and publishes property values under names of the form
 * "server.device.type.instance.property[index]". Commands arrive as "id=data" strings on a
 * blocking queue, and a dispatcher thread parses them in commandExecutor into ReadProperty,
 * WriteProperty or SubscribeCOV requests, after resolving the target through a device cache filled
 * by Who-Is/I-Am exchanges. Static tables, filled by the first constructor call, translate object
 * types and property identifiers between names and numbers, list each type's properties, and give
 * the application tag used for writable ones. An optional browser UI, driven through utilCommands
 * and SystemState.uiSet, pages through discovered devices, object lists and property values.
 */
package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * <p><code>BACnet</code> implements a BACnet IP Client binding.<br>
 *
 */
/**
*
* BACnet Driver Implementation.
* 
*/
@SuppressWarnings({"unused"})
public class BACnet {

    private static final String PREFIX = "__raldabex__bacnet.";

    // Milliseconds an allocated invoke ID stays reserved. getInvokeId reuses a slot whose
    // timestamp is older than this, and resetInvokeId and isInvokeIdValid reject replies that
    // arrive later than this after the request.
    private static final long INVOKEID_TIMEOUT = 5000;
    // Cap on each shared receive queue. Before adding a datagram, the socket owner drops the
    // oldest entries while the queue holds this many, so a stalled consumer keeps at most 256
    // pending datagrams.
    private static final int RECEIVE_QUEUE_MAX_SIZE = 256;

	// Shared by every instance in the JVM. The key is "localAddress/prefixLength:port" for an
	// instance that could not bind its port itself; the instance that owns the socket appends
	// datagrams from that network to the matching queue.
	private static Hashtable<String, LinkedList<QueuedDatagramPacket>> receiveQueues = new Hashtable<String, LinkedList<QueuedDatagramPacket>>();

	// Shared map from UDP port to the socket bound by the first instance on that port. Later
	// instances on the same port fetch the socket here to send. The owner removes its entry on
	// exit, and queue-fed instances quit when they see the entry is gone.
	private static Hashtable<Integer, DatagramSocket> serverSockets = new Hashtable<Integer, DatagramSocket>();

	// BACnet network settings
    private String serverName;
    // UDP port taken from the configured broadcast address. It is used both to bind and as the
    // destination port of every unicast send, and datagrams from any other source port are not
    // decoded locally.
    private int port;
    private DatagramSocket serverSocket;

    // Configured broadcast destination for Who-Is and broadcast I-Am.
    // getMyInetAddressWithNetworkPrefix compares it with each interface's broadcast address to
    // find this host's own address on that network.
    private InetSocketAddress broadcastSocketAddress;
    // Local interface address on the configured network. Datagrams sent from this address are
    // ignored, so echoes of our own broadcasts are not decoded.
    private InetAddress myInetAddress;
    // Prefix length of the local network. isLocal uses it to decide whether a sender is decoded
    // here or forwarded to another instance's queue.
    private short myInetAddressNetworkPrefixLength;

    // Written by the dispatcher thread after every poll, which returns within 10 seconds even when
    // idle. monitor ends its loop when this value is more than 30 seconds old, so a dispatcher
    // that has died also stops the monitor.
    private long commandDispatcherHeartbeat = System.currentTimeMillis();

    // When true, ioWrite publishes through the logging SystemState.ioWrite instead of
    // ioWriteNoLog. Set by the "eventslog" server option.
    private boolean logMode = false;
    // Gates every hex dump and decoded-frame message, together with Configuration.verboseLog. The
    // "disableverbosedump" option clears it.
    private boolean logVerboseDumpMode = true;

	//Scanner
	// BACnet Scanner
    private boolean scannerMode = false;
    // While true, every I-Am that is decoded, broadcast or unicast, is also added to the UI device
    // list through scannerAddDevice.
    private boolean scannerDeviceDiscoveryMode = false;

	// Start of the current browse session. monitor resets the browser one hour after this time,
	// and -1 or 0 mean no session.
	private long scannerTimestamp = -1l;
    // Device, object instance and object type currently shown in the browser, with -1 for none.
    // Replies that do not match all three are not added to the property list.
    private int scannerDevice = -1;
    private int scannerObject = -1;
    private int scannerObjectType = -1;
    // Seconds between automatic re-reads of the browsed object's properties. A value of 0 turns
    // the automatic refresh off.
    private int scannerTimeInterval = 0;
	// Time of the last property browse. monitor compares it with scannerTimeInterval to decide
	// when the next refresh is due.
	private long scannerRefreshTimestamp = 0l;
	// When nonzero, the time the write button started blinking to reject a non-writable row.
	// monitor stops the blink about one second later.
	private long scannerWriteBlinkTimestamp = 0l;
	// Own device instance, sent in I-Am and compared with the range limits of incoming Who-Is
	// requests. The "deviceid" server option overrides it.
	private int deviceId = 590001; // default RaldaBex's Device ID

	// When false, the instance does not register for the UI, and utilCommands and the scanner
	// methods skip all UI work.
	private boolean guiSupport = true; // embedded gui enabled by default

    // Queue of "id=data" command strings for this I/O server, taken from Configuration in monitor.
    // Only the commandDispatcher thread reads from it.
    ArrayBlockingQueue<String> ioqtx = null;

    // Device cache
    private Hashtable<Integer, deviceCacheElement> deviceCache = new Hashtable<Integer, deviceCacheElement>();
    // Maps a sender to its device instance, keyed by IP host address or, for routed devices, by
    // snetToString of the source network bytes. decodeUnicastNPDU uses it to attribute replies.
    private Hashtable<String, Integer> addressMap = new Hashtable<String, Integer>();
    // For each device, the vector index is the invoke ID and the value is the allocation time in
    // milliseconds. resetInvokeId stores 0 when a slot is freed.
    private Hashtable<Integer, Vector<Long>> invokeIdCache = new Hashtable<Integer, Vector<Long>>();

    // Reassembly state for segmented replies, keyed by device*1000+invokeId. The first map holds
    // the bytes collected so far and the second the last accepted sequence number.
    private Hashtable<Long, ByteArrayOutputStream> segmentedMessagesData = new Hashtable<Long, ByteArrayOutputStream>();
    private Hashtable<Long, Integer> segmentedMessagesSequence = new Hashtable<Long, Integer>();
    // Invoke ID of the most recent segmented frame. segmentAck echoes it rather than taking it as
    // a parameter.
    private int segmentAckInvokeId = 0;

	//Scanner
    private Vector<String> scannerObjects = new Vector<String>();
    private Vector<String> scannerNames = new Vector<String>();
    private Vector<String> scannerValues = new Vector<String>();
	// network devices
    private Vector<Integer> scannerDeviceId = new Vector<Integer>();
    private Vector<Integer> scannerDeviceVendor = new Vector<Integer>();
    private Vector<InetAddress> scannerDeviceAddress = new Vector<InetAddress>();
    private Vector<Boolean> scannerWritable = new Vector<Boolean>();

    // Paging state for the three browser tables. Current pages are 1-based, and a max page of 0
    // means the list is empty. Devices show 10 rows per page; objects and properties show 20.
    private int scannerDeviceCurrentPage = 1;
    private int scannerDeviceMaxPage = 0;
    private int scannerObjectCurrentPage = 1;
    private int scannerObjectMaxPage = 0;
    private int scannerPropertiesCurrentPage = 1;
    private int scannerPropertiesMaxPage = 0;

    // Static guard so that only the first constructed instance fills the shared lookup tables.
    private static boolean tablesInitialized = false;
    //
    // Conversions
    //

    // These are the conversion tables for names <--> indexes
    private static Hashtable<Integer, String> BACnetObjectType = new Hashtable<Integer, String>();
    // Reverse of BACnetObjectType, built at the end of the constructor and used by
    // translateObjectType(String).
    private static Hashtable<String, Integer> BACnetObjectTypeIndex = new Hashtable<String, Integer>();
    // BACnet property identifier number to lowercase name. BACnetPropertyIdentifierIndex, on the
    // next line, is its reverse, built after it is complete.
    private static Hashtable<Integer, String> BACnetPropertyIdentifier = new Hashtable<Integer, String>();
    private static Hashtable<String, Integer> BACnetPropertyIdentifierIndex = new Hashtable<String, Integer>();
	// A set of Object Types and their properties that can be written to
    private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer>();
    // Object type number to the property identifiers that scannerBrowseObjectProperties reads, in
    // list order.
    private static Hashtable<Integer, int[]> BACnetObjectTypeProperties = new Hashtable<Integer, int[]>();

    // Server name to instance. Filled only for servers with GUI support, and read by getInstance.
    private static HashMap<String, BACnet> instances = new HashMap<String, BACnet>(1);

    // Pairs a received datagram with its own copy of the payload, because the socket owner reuses
    // one receive buffer for every receive.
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

    // Local address and network prefix length found by getMyInetAddressWithNetworkPrefix. They are
    // kept together because both are needed to build queue keys and to test senders with isLocal.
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

    // Runs on the thread that monitor starts. It takes commands from ioqtx and runs them one at a
    // time, so a command that blocks (for example getDevice waiting for an I-Am) delays all later
    // ones.
    class commandDispatcher implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    // The 10-second timeout keeps the heartbeat fresh even when no commands
                    // arrive; without it monitor's 30-second check would stop an idle server.
                    String item = ioqtx.poll(10, TimeUnit.SECONDS);
                    commandDispatcherHeartbeat = System.currentTimeMillis();
                    if (item != null) {
                        // Splits at the first '='. The part before it is the I/O id, and
                        // everything after, including any further '=' characters, is passed as
                        // data.
                        int equalidx = item.indexOf('=');
                        commandExecutor(item.substring(0, equalidx), item.substring(equalidx + 1));
                    }
                }
            } catch (Exception e) {
                // the dispatcher stops on interruption or error
            }
        }
    }

    // One device learned from an I-Am. Its address and snet say where requests go, and its
    // timestamp decides freshness in getDevice.
    class deviceCacheElement {
        int instance;
        InetAddress address;
        int apdulength;
        int segmentation;
        int vendorid;
        long timestamp;
        /**
         * Raw source routing bytes copied from the NPDU: 2 network bytes, a length byte, then the
         * address. When non-null, the bytes are sent back unchanged as the destination specifier
         * of each request.
         */
        byte[] snet;

        deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength,
                           int segmentation, int vendorid) {
            this.instance = instance;
            this.address = address;
            this.snet = snet == null ? null : Arrays.copyOf(snet, snet.length);
            this.apdulength = apdulength;
            this.segmentation = segmentation;
            this.vendorid = vendorid;
            // Creation time. getDevice accepts the entry only while it is less than 60 seconds
            // old, and each new I-Am replaces the entry.
            this.timestamp = System.currentTimeMillis();
        }
    }

    //A BACnet UDP packet may contain multiple application tags.
    class applicationTag {
        int tagNumber;
        /**
         * Total encoded size in octets, including the tag header. decodeConstructedData adds it to
         * step over the tag, and the COV decoders use it to find the next property.
         */
        int length;
        /**
         * Application tag number that selects the encoding in encodeApplicationTag. Decoded tags
         * set it equal to tagNumber.
         */
        int type;
        String value;

        applicationTag(int tagNumber, int length, int type, String value) {
            this.tagNumber = tagNumber;
            this.length = length;
            this.type = type;
            // Null, or the literal text "null" in any case, becomes a null value, except for type
            // 7 (character string), where "null" is kept as text. For example, type 2 with "NULL"
            // stores null, while type 7 with "null" stores "null".
            this.value = ((value != null) && (!"null".equalsIgnoreCase(value) || (type == 7))) ? new String(value) : null;
        }
    }

    // Returns null for an unknown id, and for servers that run without GUI support, because only
    // those with GUI support are registered.
    public static BACnet getInstance(String id) {
        return instances.get(id);
    }


	// Fills the shared static tables on the first construction only; later instances return at
	// once. The reverse maps are built last because they are derived from the complete forward
	// maps.
	BACnet() {
		if (tablesInitialized)
			return;

		// application tag used when writing each property
		BACnetWritePropertyType.put("accumulator.devicetype", 7);
		BACnetWritePropertyType.put("accumulator.presentvalue", 2);
		BACnetWritePropertyType.put("accumulator.pulserate", 2);
		BACnetWritePropertyType.put("accumulator.valuebeforechange", 2);
		BACnetWritePropertyType.put("accumulator.valueset", 2);

		BACnetWritePropertyType.put("analoginput.devicetype", 7);
		BACnetWritePropertyType.put("analoginput.covincrement", 4);
		BACnetWritePropertyType.put("analoginput.presentvalue", 4);

		BACnetWritePropertyType.put("analogoutput.devicetype", 7);
		BACnetWritePropertyType.put("analogoutput.covincrement", 4);
		BACnetWritePropertyType.put("analogoutput.presentvalue", 4);
		BACnetWritePropertyType.put("analogoutput.relinquishdefault", 4);

		BACnetWritePropertyType.put("analogvalue.covincrement", 4);
		BACnetWritePropertyType.put("analogvalue.presentvalue", 4);
		BACnetWritePropertyType.put("analogvalue.relinquishdefault", 4);

		BACnetWritePropertyType.put("averaging.attemptedsamples", 2);
		BACnetWritePropertyType.put("averaging.windowinterval", 2);
		BACnetWritePropertyType.put("averaging.windowsamples", 2);

		BACnetWritePropertyType.put("binaryinput.activetext", 7);
		BACnetWritePropertyType.put("binaryinput.devicetype", 7);
		BACnetWritePropertyType.put("binaryinput.inactivetext", 7);
		BACnetWritePropertyType.put("binaryinput.presentvalue", 9);

		BACnetWritePropertyType.put("binaryoutput.activetext", 7);
		BACnetWritePropertyType.put("binaryoutput.devicetype", 7);
		BACnetWritePropertyType.put("binaryoutput.inactivetext", 7);
		BACnetWritePropertyType.put("binaryoutput.presentvalue", 9);
		BACnetWritePropertyType.put("binaryoutput.relinquishdefault", 9);

		BACnetWritePropertyType.put("binaryvalue.activetext", 7);
		BACnetWritePropertyType.put("binaryvalue.inactivetext", 7);
		BACnetWritePropertyType.put("binaryvalue.presentvalue", 9);
		BACnetWritePropertyType.put("binaryvalue.relinquishdefault", 9);

		BACnetWritePropertyType.put("command.presentvalue", 2);

		BACnetWritePropertyType.put("lifesafetypoint.devicetype", 7);
		BACnetWritePropertyType.put("lifesafetypoint.mode", 9);
		BACnetWritePropertyType.put("lifesafetypoint.reliability", 9);
		BACnetWritePropertyType.put("lifesafetypoint.trackingvalue", 9);

		BACnetWritePropertyType.put("lifesafetyzone.devicetype", 7);
		BACnetWritePropertyType.put("lifesafetyzone.mode", 9);
		BACnetWritePropertyType.put("lifesafetyzone.reliability", 9);
		BACnetWritePropertyType.put("lifesafetyzone.trackingvalue", 9);

		BACnetWritePropertyType.put("loop.covincrement", 4);

		BACnetWritePropertyType.put("multistateinput.devicetype", 7);
		BACnetWritePropertyType.put("multistateinput.presentvalue", 2);

		BACnetWritePropertyType.put("multistateoutput.devicetype", 7);
		BACnetWritePropertyType.put("multistateoutput.presentvalue", 2);
		BACnetWritePropertyType.put("multistateoutput.relinquishdefault", 2);

		BACnetWritePropertyType.put("multistatevalue.presentvalue", 2);
		BACnetWritePropertyType.put("multistatevalue.relinquishdefault", 2);

		BACnetWritePropertyType.put("program.programchange", 9);

		BACnetWritePropertyType.put("pulseconverter.adjustvalue", 4);
		BACnetWritePropertyType.put("pulseconverter.covincrement", 4);
		BACnetWritePropertyType.put("pulseconverter.presentvalue", 4);

		BACnetWritePropertyType.put("accessdoor.dooralarmstate", 9);
		BACnetWritePropertyType.put("accessdoor.doorstatus", 9);
		BACnetWritePropertyType.put("accessdoor.lockstatus", 9);
		BACnetWritePropertyType.put("accessdoor.presentvalue", 9);
		BACnetWritePropertyType.put("accessdoor.relinquishdefault", 9);

		BACnetWritePropertyType.put("loadcontrol.enable", 1);
		BACnetWritePropertyType.put("loadcontrol.requestedshedlevel", 4);

		// A key without an object type. translateValueType falls back to it, so "description" can
		// be written as a character string on any object type.
		BACnetWritePropertyType.put("description", 7);


		// Object type codes to names. The names must stay lowercase and unpunctuated, because
		// translateObjectType lowercases its input before the lookup.
		BACnetObjectType.put(32,"accesscredential");
		BACnetObjectType.put(30,"accessdoor");
		BACnetObjectType.put(33,"accesspoint");
		BACnetObjectType.put(34,"accessrights");
		BACnetObjectType.put(35,"accessuser");
		BACnetObjectType.put(36,"accesszone");
		BACnetObjectType.put(23,"accumulator");
		BACnetObjectType.put(0,"analoginput");
		BACnetObjectType.put(1,"analogoutput");
		BACnetObjectType.put(2,"analogvalue");
		BACnetObjectType.put(18,"averaging");
		BACnetObjectType.put(3,"binaryinput");
		BACnetObjectType.put(4,"binaryoutput");
		BACnetObjectType.put(5,"binaryvalue");
		BACnetObjectType.put(39,"bitstringvalue");
		BACnetObjectType.put(6,"calendar");
		BACnetObjectType.put(40,"characterstringvalue");
		BACnetObjectType.put(7,"command");
		BACnetObjectType.put(37,"credentialdatainput");
		BACnetObjectType.put(41,"datepatternvalue");
		BACnetObjectType.put(42,"datevalue");
		BACnetObjectType.put(43,"datetimepatternvalue");
		BACnetObjectType.put(44,"datetimevalue");
		BACnetObjectType.put(8,"device");
		BACnetObjectType.put(9,"eventenrollment");
		BACnetObjectType.put(25,"eventlog");
		BACnetObjectType.put(10,"file");
		BACnetObjectType.put(26,"globalgroup");
		BACnetObjectType.put(11,"group");
		BACnetObjectType.put(45,"integervalue");
		BACnetObjectType.put(46,"largeanalogvalue");
		BACnetObjectType.put(21,"lifesafetypoint");
		BACnetObjectType.put(22,"lifesafetyzone");
		BACnetObjectType.put(28,"loadcontrol");
		BACnetObjectType.put(12,"loop");
		BACnetObjectType.put(13,"multistateinput");
		BACnetObjectType.put(14,"multistateoutput");
		BACnetObjectType.put(19,"multistatevalue");
		BACnetObjectType.put(38,"networksecurity");
		BACnetObjectType.put(15,"notificationclass");
		BACnetObjectType.put(47,"octetstringvalue");
		BACnetObjectType.put(48,"positiveintegervalue");
		BACnetObjectType.put(16,"program");
		BACnetObjectType.put(24,"pulseconverter");
		BACnetObjectType.put(17,"schedule");
		BACnetObjectType.put(29,"structuredview");
		BACnetObjectType.put(49,"timepatternvalue");
		BACnetObjectType.put(50,"timevalue");
		BACnetObjectType.put(20,"trendlog");
		BACnetObjectType.put(27,"trendlogmultiple");

		// Property identifier codes to names. The same lowercase rule applies, since
		// translatePropertyIdentifier and translateValueType lowercase the property text before
		// lookup.
		BACnetPropertyIdentifier.put(244,"absenteelimit");
		BACnetPropertyIdentifier.put(175,"acceptedmodes");
		BACnetPropertyIdentifier.put(245,"accessalarmevents");
		BACnetPropertyIdentifier.put(246,"accessdoors");
		BACnetPropertyIdentifier.put(247,"accessevent");
		BACnetPropertyIdentifier.put(248,"accesseventauthenticationfactor");
		BACnetPropertyIdentifier.put(249,"accesseventcredential");
		BACnetPropertyIdentifier.put(322,"accesseventtag");
		BACnetPropertyIdentifier.put(250,"accesseventtime");
		BACnetPropertyIdentifier.put(251,"accesstransactionevents");
		BACnetPropertyIdentifier.put(252,"accompaniment");
		BACnetPropertyIdentifier.put(253,"accompanimenttime");
		BACnetPropertyIdentifier.put(1,"ackrequired");
		BACnetPropertyIdentifier.put(0,"ackedtransitions");
		BACnetPropertyIdentifier.put(2,"action");
		BACnetPropertyIdentifier.put(3,"actiontext");
		BACnetPropertyIdentifier.put(254,"activationtime");
		BACnetPropertyIdentifier.put(255,"activeauthenticationpolicy");
		BACnetPropertyIdentifier.put(152,"activecovsubscriptions");
		BACnetPropertyIdentifier.put(4,"activetext");
		BACnetPropertyIdentifier.put(5,"activevtsessions");
		BACnetPropertyIdentifier.put(212,"actualshedlevel");
		BACnetPropertyIdentifier.put(176,"adjustvalue");
		BACnetPropertyIdentifier.put(6,"alarmvalue");
		BACnetPropertyIdentifier.put(7,"alarmvalues");
		BACnetPropertyIdentifier.put(193,"alignintervals");
		BACnetPropertyIdentifier.put(8,"all");
		BACnetPropertyIdentifier.put(9,"allwritessuccessful");
		BACnetPropertyIdentifier.put(10,"apdusegmenttimeout");
		BACnetPropertyIdentifier.put(11,"apdutimeout");
		BACnetPropertyIdentifier.put(12,"applicationsoftwareversion");
		BACnetPropertyIdentifier.put(13,"archive");
		BACnetPropertyIdentifier.put(256,"assignedaccessrights");
		BACnetPropertyIdentifier.put(124,"attemptedsamples");
		BACnetPropertyIdentifier.put(257,"authenticationfactors");
		BACnetPropertyIdentifier.put(258,"authenticationpolicylist");
		BACnetPropertyIdentifier.put(259,"authenticationpolicynames");
		BACnetPropertyIdentifier.put(260,"authenticationstatus");
		BACnetPropertyIdentifier.put(261,"authorizationmode");
		BACnetPropertyIdentifier.put(169,"autoslavediscovery");
		BACnetPropertyIdentifier.put(125,"averagevalue");
		BACnetPropertyIdentifier.put(338,"backupandrestorestate");
		BACnetPropertyIdentifier.put(153,"backupfailuretimeout");
		BACnetPropertyIdentifier.put(339,"backuppreparationtime");
		BACnetPropertyIdentifier.put(327,"basedevicesecuritypolicy");
		BACnetPropertyIdentifier.put(262,"belongsto");
		BACnetPropertyIdentifier.put(14,"bias");
		BACnetPropertyIdentifier.put(342,"bitmask");
		BACnetPropertyIdentifier.put(343,"bittext");
		BACnetPropertyIdentifier.put(126,"buffersize");
		BACnetPropertyIdentifier.put(15,"changeofstatecount");
		BACnetPropertyIdentifier.put(16,"changeofstatetime");
		BACnetPropertyIdentifier.put(127,"clientcovincrement");
		BACnetPropertyIdentifier.put(154,"configurationfiles");
		BACnetPropertyIdentifier.put(19,"controlledvariablereference");
		BACnetPropertyIdentifier.put(20,"controlledvariableunits");
		BACnetPropertyIdentifier.put(21,"controlledvariablevalue");
		BACnetPropertyIdentifier.put(177,"count");
		BACnetPropertyIdentifier.put(178,"countbeforechange");
		BACnetPropertyIdentifier.put(179,"countchangetime");
		BACnetPropertyIdentifier.put(22,"covincrement");
		BACnetPropertyIdentifier.put(180,"covperiod");
		BACnetPropertyIdentifier.put(128,"covresubscriptioninterval");
		BACnetPropertyIdentifier.put(349,"covuperiod");
		BACnetPropertyIdentifier.put(350,"covurecipients");
		BACnetPropertyIdentifier.put(263,"credentialdisable");
		BACnetPropertyIdentifier.put(264,"credentialstatus");
		BACnetPropertyIdentifier.put(265,"credentials");
		BACnetPropertyIdentifier.put(266,"credentialsinzone");
		BACnetPropertyIdentifier.put(155,"databaserevision");
		BACnetPropertyIdentifier.put(23,"datelist");
		BACnetPropertyIdentifier.put(24,"daylightsavingsstatus");
		BACnetPropertyIdentifier.put(267,"daysremaining");
		BACnetPropertyIdentifier.put(25,"deadband");
		BACnetPropertyIdentifier.put(26,"derivativeconstant");
		BACnetPropertyIdentifier.put(27,"derivativeconstantunits");
		BACnetPropertyIdentifier.put(28,"description");
		BACnetPropertyIdentifier.put(29,"descriptionofhalt");
		BACnetPropertyIdentifier.put(30,"deviceaddressbinding");
		BACnetPropertyIdentifier.put(31,"devicetype");
		BACnetPropertyIdentifier.put(156,"directreading");
		BACnetPropertyIdentifier.put(328,"distributionkeyrevision");
		BACnetPropertyIdentifier.put(329,"donothide");
		BACnetPropertyIdentifier.put(226,"dooralarmstate");
		BACnetPropertyIdentifier.put(227,"doorextendedpulsetime");
		BACnetPropertyIdentifier.put(228,"doormembers");
		BACnetPropertyIdentifier.put(229,"dooropentoolongtime");
		BACnetPropertyIdentifier.put(230,"doorpulsetime");
		BACnetPropertyIdentifier.put(231,"doorstatus");
		BACnetPropertyIdentifier.put(232,"doorunlockdelaytime");
		BACnetPropertyIdentifier.put(213,"dutywindow");
		BACnetPropertyIdentifier.put(32,"effectiveperiod");
		BACnetPropertyIdentifier.put(33,"elapsedactivetime");
		BACnetPropertyIdentifier.put(268,"entrypoints");
		BACnetPropertyIdentifier.put(133,"enable");
		BACnetPropertyIdentifier.put(34,"errorlimit");
		BACnetPropertyIdentifier.put(35,"eventenable");
		BACnetPropertyIdentifier.put(351,"eventmessagetexts");
		BACnetPropertyIdentifier.put(36,"eventstate");
		BACnetPropertyIdentifier.put(130,"eventtimestamps");
		BACnetPropertyIdentifier.put(37,"eventtype");
		BACnetPropertyIdentifier.put(83,"eventparameters");
		BACnetPropertyIdentifier.put(38,"exceptionschedule");
		BACnetPropertyIdentifier.put(269,"exitpoints");
		BACnetPropertyIdentifier.put(214,"expectedshedlevel");
		BACnetPropertyIdentifier.put(270,"expirytime");
		BACnetPropertyIdentifier.put(271,"extendedtimeenable");
		BACnetPropertyIdentifier.put(272,"failedattemptevents");
		BACnetPropertyIdentifier.put(273,"failedattempts");
		BACnetPropertyIdentifier.put(274,"failedattemptstime");
		BACnetPropertyIdentifier.put(39,"faultvalues");
		BACnetPropertyIdentifier.put(40,"feedbackvalue");
		BACnetPropertyIdentifier.put(41,"fileaccessmethod");
		BACnetPropertyIdentifier.put(42,"filesize");
		BACnetPropertyIdentifier.put(43,"filetype");
		BACnetPropertyIdentifier.put(44,"firmwarerevision");
		BACnetPropertyIdentifier.put(215,"fulldutybaseline");
		BACnetPropertyIdentifier.put(323,"globalidentifier");
		BACnetPropertyIdentifier.put(345,"groupmembers");
		BACnetPropertyIdentifier.put(346,"groupmembernames");
		BACnetPropertyIdentifier.put(45,"highlimit");
		BACnetPropertyIdentifier.put(46,"inactivetext");
		BACnetPropertyIdentifier.put(47,"inprocess");
		BACnetPropertyIdentifier.put(181,"inputreference");
		BACnetPropertyIdentifier.put(48,"instanceof");
		BACnetPropertyIdentifier.put(49,"integralconstant");
		BACnetPropertyIdentifier.put(50,"integralconstantunits");
		BACnetPropertyIdentifier.put(195,"intervaloffset");
		BACnetPropertyIdentifier.put(344,"isutc");
		BACnetPropertyIdentifier.put(330,"keysets");
		BACnetPropertyIdentifier.put(275,"lastaccessevent");
		BACnetPropertyIdentifier.put(276,"lastaccesspoint");
		BACnetPropertyIdentifier.put(277,"lastcredentialadded");
		BACnetPropertyIdentifier.put(278,"lastcredentialaddedtime");
		BACnetPropertyIdentifier.put(279,"lastcredentialremoved");
		BACnetPropertyIdentifier.put(280,"lastcredentialremovedtime");
		BACnetPropertyIdentifier.put(331,"lastkeyserver");
		BACnetPropertyIdentifier.put(173,"lastnotifyrecord");
		BACnetPropertyIdentifier.put(196,"lastrestartreason");
		BACnetPropertyIdentifier.put(157,"lastrestoretime");
		BACnetPropertyIdentifier.put(281,"lastusetime");
		BACnetPropertyIdentifier.put(166,"lifesafetyalarmvalues");
		BACnetPropertyIdentifier.put(52,"limitenable");
		BACnetPropertyIdentifier.put(182,"limitmonitoringinterval");
		BACnetPropertyIdentifier.put(53,"listofgroupmembers");
		BACnetPropertyIdentifier.put(54,"listofobjectpropertyreferences");
		BACnetPropertyIdentifier.put(56,"localdate");
		BACnetPropertyIdentifier.put(57,"localtime");
		BACnetPropertyIdentifier.put(58,"location");
		BACnetPropertyIdentifier.put(233,"lockstatus");
		BACnetPropertyIdentifier.put(282,"lockout");
		BACnetPropertyIdentifier.put(283,"lockoutrelinquishtime");
		BACnetPropertyIdentifier.put(131,"logbuffer");
		BACnetPropertyIdentifier.put(132,"logdeviceobjectproperty");
		BACnetPropertyIdentifier.put(134,"loginterval");
		BACnetPropertyIdentifier.put(183,"loggingobject");
		BACnetPropertyIdentifier.put(184,"loggingrecord");
		BACnetPropertyIdentifier.put(197,"loggingtype");
		BACnetPropertyIdentifier.put(59,"lowlimit");
		BACnetPropertyIdentifier.put(158,"maintenancerequired");
		BACnetPropertyIdentifier.put(60,"manipulatedvariablereference");
		BACnetPropertyIdentifier.put(170,"manualslaveaddressbinding");
		BACnetPropertyIdentifier.put(234,"maskedalarmvalues");
		BACnetPropertyIdentifier.put(284,"masterexemption");
		BACnetPropertyIdentifier.put(61,"maximumoutput");
		BACnetPropertyIdentifier.put(135,"maximumvalue");
		BACnetPropertyIdentifier.put(149,"maximumvaluetimestamp");
		BACnetPropertyIdentifier.put(62,"maxapdulenghtaccepted");
		BACnetPropertyIdentifier.put(285,"maxfailedattempts");
		BACnetPropertyIdentifier.put(63,"maxinfoframes");
		BACnetPropertyIdentifier.put(64,"maxmaster");
		BACnetPropertyIdentifier.put(65,"maxpresvalue");
		BACnetPropertyIdentifier.put(167,"maxsegmentsaccepted");
		BACnetPropertyIdentifier.put(159,"memberof");
		BACnetPropertyIdentifier.put(347,"memberstatusflags");
		BACnetPropertyIdentifier.put(286,"members");
		BACnetPropertyIdentifier.put(66,"minimumofftime");
		BACnetPropertyIdentifier.put(67,"minimumontime");
		BACnetPropertyIdentifier.put(68,"minimumoutput");
		BACnetPropertyIdentifier.put(136,"minimumvalue");
		BACnetPropertyIdentifier.put(150,"minimumvaluetimestamp");
		BACnetPropertyIdentifier.put(69,"minpresvalue");
		BACnetPropertyIdentifier.put(160,"mode");
		BACnetPropertyIdentifier.put(70,"modelname");
		BACnetPropertyIdentifier.put(71,"modificationdate");
		BACnetPropertyIdentifier.put(287,"musterpoint");
		BACnetPropertyIdentifier.put(288,"negativeaccessrules");
		BACnetPropertyIdentifier.put(332,"networkaccesssecuritypolicies");
		BACnetPropertyIdentifier.put(207,"nodesubtype");
		BACnetPropertyIdentifier.put(208,"nodetype");
		BACnetPropertyIdentifier.put(17,"notificationclass");
		BACnetPropertyIdentifier.put(137,"notificationthreshold");
		BACnetPropertyIdentifier.put(72,"notifytype");
		BACnetPropertyIdentifier.put(73,"numberofapduretries");
		BACnetPropertyIdentifier.put(289,"numberofauthenticationpolicies");
		BACnetPropertyIdentifier.put(74,"numberofstates");
		BACnetPropertyIdentifier.put(75,"objectidentifier");
		BACnetPropertyIdentifier.put(76,"objectlist");
		BACnetPropertyIdentifier.put(77,"objectname");
		BACnetPropertyIdentifier.put(78,"objectpropertyreference");
		BACnetPropertyIdentifier.put(79,"objecttype");
		BACnetPropertyIdentifier.put(290,"occupancycount");
		BACnetPropertyIdentifier.put(291,"occupancycountadjust");
		BACnetPropertyIdentifier.put(292,"occupancycountenable");
		BACnetPropertyIdentifier.put(293,"occupancyexemption");
		BACnetPropertyIdentifier.put(294,"occupancylowerlimit");
		BACnetPropertyIdentifier.put(295,"occupancylowerlimitenforced");
		BACnetPropertyIdentifier.put(296,"occupancystate");
		BACnetPropertyIdentifier.put(297,"occupancyupperlimit");
		BACnetPropertyIdentifier.put(298,"occupancyupperlimitenforced");
		BACnetPropertyIdentifier.put(161,"operationexpected");
		BACnetPropertyIdentifier.put(80,"optional");
		BACnetPropertyIdentifier.put(81,"outofservice");
		BACnetPropertyIdentifier.put(82,"outputunits");
		BACnetPropertyIdentifier.put(333,"packetreordertime");
		BACnetPropertyIdentifier.put(299,"passbackexemption");
		BACnetPropertyIdentifier.put(300,"passbackmode");
		BACnetPropertyIdentifier.put(301,"passbacktimeout");
		BACnetPropertyIdentifier.put(84,"polarity");
		BACnetPropertyIdentifier.put(302,"positiveaccessrules");
		BACnetPropertyIdentifier.put(185,"prescale");
		BACnetPropertyIdentifier.put(85,"presentvalue");
		BACnetPropertyIdentifier.put(86,"priority");
		BACnetPropertyIdentifier.put(87,"priorityarray");
		BACnetPropertyIdentifier.put(88,"priorityforwriting");
		BACnetPropertyIdentifier.put(89,"processidentifier");
		BACnetPropertyIdentifier.put(168,"profilename");
		BACnetPropertyIdentifier.put(90,"programchange");
		BACnetPropertyIdentifier.put(91,"programlocation");
		BACnetPropertyIdentifier.put(92,"programstate");
		BACnetPropertyIdentifier.put(93,"proportionalconstant");
		BACnetPropertyIdentifier.put(94,"proportionalconstantunits");
		BACnetPropertyIdentifier.put(96,"protocolobjecttypessupported");
		BACnetPropertyIdentifier.put(139,"protocolrevision");
		BACnetPropertyIdentifier.put(97,"protocolservicessupported");
		BACnetPropertyIdentifier.put(98,"protocolversion");
		BACnetPropertyIdentifier.put(186,"pulserate");
		BACnetPropertyIdentifier.put(99,"readonly");
		BACnetPropertyIdentifier.put(303,"reasonfordisable");
		BACnetPropertyIdentifier.put(100,"reasonforhalt");
		BACnetPropertyIdentifier.put(102,"recipientlist");
		BACnetPropertyIdentifier.put(140,"recordssincenotification");
		BACnetPropertyIdentifier.put(141,"recordcount");
		BACnetPropertyIdentifier.put(103,"reliability");
		BACnetPropertyIdentifier.put(104,"relinquishdefault");
		BACnetPropertyIdentifier.put(218,"requestedshedlevel");
		BACnetPropertyIdentifier.put(348,"requestedupdateinterval");
		BACnetPropertyIdentifier.put(105,"required");
		BACnetPropertyIdentifier.put(106,"resolution");
		BACnetPropertyIdentifier.put(202,"restartnotificationrecipients");
		BACnetPropertyIdentifier.put(340,"restorecompletiontime");
		BACnetPropertyIdentifier.put(341,"restorepreparationtime");
		BACnetPropertyIdentifier.put(187,"scale");
		BACnetPropertyIdentifier.put(188,"scalefactor");
		BACnetPropertyIdentifier.put(174,"scheduledefault");
		BACnetPropertyIdentifier.put(235,"securedstatus");
		BACnetPropertyIdentifier.put(334,"securitypdutimeout");
		BACnetPropertyIdentifier.put(335,"securitytimewindow");
		BACnetPropertyIdentifier.put(107,"segmentationsupported");
		BACnetPropertyIdentifier.put(108,"setpoint");
		BACnetPropertyIdentifier.put(109,"setpointreference");
		BACnetPropertyIdentifier.put(162,"setting");
		BACnetPropertyIdentifier.put(219,"shedduration");
		BACnetPropertyIdentifier.put(220,"shedleveldescriptions");
		BACnetPropertyIdentifier.put(221,"shedlevels");
		BACnetPropertyIdentifier.put(163,"silenced");
		BACnetPropertyIdentifier.put(171,"slaveaddressbinding");
		BACnetPropertyIdentifier.put(172,"slaveproxyenable");
		BACnetPropertyIdentifier.put(142,"starttime");
		BACnetPropertyIdentifier.put(222,"statedescription");
		BACnetPropertyIdentifier.put(110,"statetext");
		BACnetPropertyIdentifier.put(111,"statusflags");
		BACnetPropertyIdentifier.put(143,"stoptime");
		BACnetPropertyIdentifier.put(144,"stopwhenfull");
		BACnetPropertyIdentifier.put(209,"structuredobjectlist");
		BACnetPropertyIdentifier.put(210,"subordinateannotations");
		BACnetPropertyIdentifier.put(211,"subordinatelist");
		BACnetPropertyIdentifier.put(304,"supportedformats");
		BACnetPropertyIdentifier.put(305,"supportedformatclasses");
		BACnetPropertyIdentifier.put(336,"supportedsecurityalgorithms");
		BACnetPropertyIdentifier.put(112,"systemstatus");
		BACnetPropertyIdentifier.put(306,"threatauthority");
		BACnetPropertyIdentifier.put(307,"threatlevel");
		BACnetPropertyIdentifier.put(113,"timedelay");
		BACnetPropertyIdentifier.put(114,"timeofactivetimereset");
		BACnetPropertyIdentifier.put(203,"timeofdevicerestart");
		BACnetPropertyIdentifier.put(115,"timeofstatecountreset");
		BACnetPropertyIdentifier.put(204,"timesynchronizationinterval");
		BACnetPropertyIdentifier.put(116,"timesynchronizationrecipients");
		BACnetPropertyIdentifier.put(145,"totalrecordcount");
		BACnetPropertyIdentifier.put(308,"traceflag");
		BACnetPropertyIdentifier.put(164,"trackingvalue");
		BACnetPropertyIdentifier.put(309,"transactionnotificationclass");
		BACnetPropertyIdentifier.put(205,"trigger");
		BACnetPropertyIdentifier.put(117,"units");
		BACnetPropertyIdentifier.put(118,"updateinterval");
		BACnetPropertyIdentifier.put(337,"updatekeysettimeout");
		BACnetPropertyIdentifier.put(189,"updatetime");
		BACnetPropertyIdentifier.put(310,"userexternalidentifier");
		BACnetPropertyIdentifier.put(311,"userinformationreference");
		BACnetPropertyIdentifier.put(317,"username");
		BACnetPropertyIdentifier.put(318,"usertype");
		BACnetPropertyIdentifier.put(319,"usesremaining");
		BACnetPropertyIdentifier.put(119,"utcoffset");
		BACnetPropertyIdentifier.put(206,"utctimesynchronizationrecipients");
		BACnetPropertyIdentifier.put(146,"validsamples");
		BACnetPropertyIdentifier.put(190,"valuebeforechange");
		BACnetPropertyIdentifier.put(191,"valueset");
		BACnetPropertyIdentifier.put(192,"valuechangetime");
		BACnetPropertyIdentifier.put(151,"variancevalue");
		BACnetPropertyIdentifier.put(120,"vendoridentifier");
		BACnetPropertyIdentifier.put(121,"vendorname");
		BACnetPropertyIdentifier.put(326,"verificationtime");
		BACnetPropertyIdentifier.put(122,"vtclassessupported");
		BACnetPropertyIdentifier.put(123,"weeklyschedule");
		BACnetPropertyIdentifier.put(147,"windowinterval");
		BACnetPropertyIdentifier.put(148,"windowsamples");
		BACnetPropertyIdentifier.put(320,"zonefrom");
		BACnetPropertyIdentifier.put(165,"zonemembers");
		BACnetPropertyIdentifier.put(321,"zoneto");


		// property lists per object type; a 0 entry is property 0 (ackedtransitions)
		BACnetObjectTypeProperties.put(23,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 187, 117, 185, 65, 192, 190, 191, 184, 183,
						186, 45, 59, 182, 17, 113, 52, 35, 0, 72, 130, 351, 168 } );

		// scannerBrowseObjectProperties issues one readproperty command per entry here, so the
		// order of an array is the order in which its properties are requested.
		BACnetObjectTypeProperties.put(0,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 118, 117, 69, 65, 106, 22, 113, 17, 45, 59,
						25, 52, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(1,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 117, 69, 65, 106, 87, 104, 22, 113, 17, 45,
						59, 25, 52, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(2,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(18,
				new int[] { 75, 77, 79, 136, 150, 125, 151, 135, 149, 28, 124, 146, 78, 147, 148, 168 } );

		BACnetObjectTypeProperties.put(3,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 84, 46, 4, 16, 15, 115, 33, 114, 113, 17,
						6, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(4,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 84, 46, 4, 16, 15, 115, 33, 114, 66, 67,
						87, 104, 113, 17, 40, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(5,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 46, 4, 16, 15, 115, 33, 114, 66, 67, 87, 104,
						113, 17, 6, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(6, new int[] { 75, 77, 79, 28, 85, 23, 168 } );

		BACnetObjectTypeProperties.put(7, new int[] { 75, 77, 79, 28, 85, 47, 9, 2, 3, 168 } );

		// The device object's list includes 76 (objectlist). Its multi-element reply is what fills
		// the browser's object list while scanning.
		BACnetObjectTypeProperties.put(8,
				new int[] { 75, 77, 79, 112, 121, 120, 70, 44, 12, 58, 28, 98, 139, 97, 96, 76, 209, 62, 107, 167,
						122, 5, 57, 56, 119, 24, 10, 11, 73, 116, 64, 63, 30, 155, 154, 157, 153, 339, 341, 340, 338, 152,
						172, 170, 169, 171, 196, 203, 202, 206, 204, 193, 195, 168 } );

		BACnetObjectTypeProperties.put(9,
				new int[] { 75, 77, 79, 28, 37, 72, 83, 78, 36, 35, 0, 17, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(10, new int[] { 75, 77, 79, 28, 43, 42, 71, 13, 99, 41, 141, 168 } );

		BACnetObjectTypeProperties.put(11, new int[] { 75, 77, 79, 28, 53, 85, 168 } );

		BACnetObjectTypeProperties.put(21,
				new int[] { 75, 77, 79, 85, 164, 28, 31, 111, 36, 103, 81, 160, 175, 113, 17, 166, 7, 39, 35, 0,
						72, 130, 351, 163, 161, 158, 162, 156, 117, 159, 168 } );

		BACnetObjectTypeProperties.put(22,
				new int[] { 75, 77, 79, 85, 164, 28, 31, 111, 36, 103, 81, 160, 175, 113, 17, 166, 7, 39, 35, 0,
						72, 130, 351, 163, 161, 158, 165, 159, 168 } );

		BACnetObjectTypeProperties.put(12,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 118, 82, 60, 19, 21, 20, 109, 108, 2, 93, 94,
						49, 50, 26, 27, 14, 61, 68, 88, 22, 113, 17, 34, 25, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(13,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 74, 110, 113, 17, 7, 39, 35, 0, 72, 130,
						351, 168 } );

		BACnetObjectTypeProperties.put(14,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 74, 110, 87, 104, 113, 17, 40, 35, 0, 72,
						130, 351, 168 } );

		BACnetObjectTypeProperties.put(19,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 74, 110, 87, 104, 113, 17, 7, 39, 35, 0, 72,
						130, 351, 168 } );

		BACnetObjectTypeProperties.put(15, new int[] { 75, 77, 79, 28, 17, 86, 1, 102, 168 } );

		BACnetObjectTypeProperties.put(16, new int[] { 75, 77, 79, 92, 90, 100, 29, 91, 28, 48, 111, 103, 81, 168 } );

		BACnetObjectTypeProperties.put(24,
				new int[] { 75, 77, 79, 28, 85, 181, 111, 36, 103, 81, 117, 188, 176, 177, 189, 179, 178, 22, 180,
						17, 113, 45, 59, 25, 52, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(17,
				new int[] { 75, 77, 79, 85, 28, 32, 123, 38, 174, 54, 88, 111, 103, 81, 168 } );

		BACnetObjectTypeProperties.put(20,
				new int[] { 75, 77, 79, 28, 133, 142, 143, 132, 134, 128, 127, 144, 126, 131, 141, 145, 137, 140,
						173, 36, 17, 35, 0, 72, 130, 351, 168, 197, 193, 195, 205, 111, 103 } );

		BACnetObjectTypeProperties.put(30,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 87, 104, 231, 233, 235, 228, 230, 227, 232, 229,
						226, 234, 158, 113, 17, 7, 39, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(25,
				new int[] { 75, 77, 79, 28, 111, 36, 103, 133, 142, 143, 144, 126, 131, 141, 145, 137, 140, 173,
						17, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(28,
				new int[] { 75, 77, 79, 28, 85, 222, 111, 36, 103, 218, 142, 219, 213, 133, 215, 214, 212, 221,
						220, 17, 113, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(29, new int[] { 75, 77, 79, 28, 208, 207, 211, 210, 168 } );

		BACnetObjectTypeProperties.put(27,
				new int[] { 75, 77, 79, 28, 111, 36, 103, 133, 142, 143, 132, 197, 134, 193, 195, 205, 144, 126,
						131, 141, 145, 137, 140, 173, 17, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(33,
				new int[] { 75, 77, 79, 28, 111, 36, 103, 81, 260, 255, 289, 258, 259, 261, 326, 282, 283, 273,
						272, 285, 274, 307, 298, 295, 291, 253, 247, 322, 250, 249, 248, 246, 88, 287, 321, 320, 17,
						309, 245, 251, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(36,
				new int[] { 75, 77, 79, 28, 323, 296, 111, 36, 103, 81, 290, 292, 176, 297, 294, 266, 277, 278,
						279, 280, 300, 301, 268, 269, 113, 17, 7, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(35,
				new int[] { 75, 77, 79, 28, 323, 111, 103, 318, 317, 310, 311, 286, 159, 265, 168 } );

		BACnetObjectTypeProperties.put(34, new int[] { 75, 77, 79, 28, 323, 111, 103, 133, 288, 302, 252, 168 } );

		BACnetObjectTypeProperties.put(32,
				new int[] { 75, 77, 79, 28, 323, 111, 103, 264, 303, 257, 254, 270, 263, 267, 319, 244, 262, 256, 276,
						275, 281, 308, 306, 271, 284, 299, 293, 168 } );

		BACnetObjectTypeProperties.put(37, new int[] { 75, 77, 79, 85, 28, 111, 103, 81, 304, 305, 189, 168 } );

		BACnetObjectTypeProperties.put(40,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 113, 17, 7, 39, 35, 0, 72, 130, 351,
						168 } );

		BACnetObjectTypeProperties.put(44, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 344, 168 } );

		BACnetObjectTypeProperties.put(46,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(39,
				new int[] { 75, 77, 79, 28, 85, 343, 111, 36, 103, 81, 87, 104, 113, 17, 7, 342, 35, 0, 72, 130,
						351, 168 } );

		BACnetObjectTypeProperties.put(47, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(50, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(45,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(48,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(42, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(43, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 344, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(49, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(41, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(38,
				new int[] { 75, 77, 79, 28, 327, 332, 335, 333, 328, 330, 331, 334, 337, 336, 329, 168 } );


		// reverse lookup tables, from names to numeric identifiers
		Enumeration<Integer> e = BACnetObjectType.keys();
		while (e.hasMoreElements()) {
			Integer k = e.nextElement();
			// If two codes shared a name, the reverse map would keep whichever one the enumeration
			// visited last.
			BACnetObjectTypeIndex.put(BACnetObjectType.get(k), k);
		}
		Enumeration<Integer> e1 = BACnetPropertyIdentifier.keys();
		while (e1.hasMoreElements()) {
			Integer k = e1.nextElement();
			BACnetPropertyIdentifierIndex.put(BACnetPropertyIdentifier.get(k), k);
		}

		// Set only after every table is complete, so the next instance skips the whole fill.
		tablesInitialized = true;
	}
	
	// UI callback for browser actions. cmd selects the action, param carries a row number on the
	// current page, and submitted holds form fields. Any exception is swallowed, the method always
	// returns "!", and nothing happens when GUI support is off.
	public String utilCommands(String cmd, String param, HashMap<String, String> submitted) {
		// __raldabex__bacnet.browse.device.id
		// __raldabex__bacnet.browse.time
		if (guiSupport) {
			try {
				// "browse" with a device id hides the device selector and starts a new object list
				// only when the device changes. Without a device id it toggles device discovery
				// instead.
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
							// The interval is accepted only when it is positive and differs from
							// the current one; otherwise it becomes 0. So submitting 5 while the
							// interval is already 5 turns automatic refresh off.
							scannerTimeInterval = time > 0 && time != scannerTimeInterval ? time:0;
						} catch (Exception e) {
							scannerTimeInterval = 0;
						}
						// With automatic refresh off, the form field and blink are cleared and the
						// current object is read once immediately, if one is selected.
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
						// Paging wraps around. With 3 pages, "forward" from page 3 goes to page 1
						// and "rewind" from page 1 goes to page 3. The write form is cleared
						// because the row numbers now refer to other entries.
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
						// The row is turned into a list index with 20 rows per page, so page 2,
						// row 3 gives index 23. The "type.instance" name is split at the last dot;
						// for example, "analoginput.7" gives type 0 and instance 7.
						String name = scannerObjects.elementAt(20 * (scannerObjectCurrentPage - 1) + Integer.parseInt(param));
						int x = name.lastIndexOf('.');
						int objectInstance = Integer.parseInt(name.substring(x+1));
						int objectType = translateObjectType(name.substring(0,x));
						scannerBrowseObjectProperties(scannerDevice,objectInstance,objectType);
						scannerWriteContainerReset();
					} else
					if (cmd.equals("select")) {
						// Property rows are stored as "type.instance.property[index]", so the
						// split yields the type, the instance and the property, with an optional
						// bracketed array index. For example, "presentvalue[3]" fills the name
						// "presentvalue" and the index "3".
						int index =  20 * (scannerPropertiesCurrentPage - 1) + Integer.parseInt(param);
						String[] name =  scannerNames.elementAt(index).split("[.]");
						int x = name[2].indexOf('[');
						if (scannerWritable.elementAt(index)) {
							scannerWriteBlinkTimestamp = 0l;
							SystemState.uiSet("__raldabex__bacnet.write","blink","false");						
							String value = scannerValues.elementAt(index);
							SystemState.uiSet("__raldabex__bacnet.object.type","value",name[0]);
							SystemState.uiSet("__raldabex__bacnet.object.id","value",name[1]);
							// The "..." placeholder, shown for a null value, is put into the form
							// as an empty field.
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
							// Selecting a non-writable row makes the write button blink fast.
							// monitor clears the blink after about one second.
							scannerWriteBlinkTimestamp = System.currentTimeMillis();
							SystemState.uiSet("__raldabex__bacnet.write","blink","fast");
							scannerWriteContainerReset();
						}
					} else
					if (cmd.equals("device.select")) {
						HashMap<String,String> fields = new HashMap<String,String>();
						// Device rows are 10 per page. The selected instance is put into a
						// synthetic form and handled by a recursive "browse" call, as if it had
						// been typed in.
						fields.put("__raldabex__bacnet.browse.device.id",Integer.toString(scannerDeviceId.elementAt(10 * (scannerDeviceCurrentPage - 1) + Integer.parseInt(param))));
						utilCommands("browse",null,fields);						
					} else
					if (cmd.equals("write")) {
						String type = submitted.get("__raldabex__bacnet.object.type");
						String property = submitted.get("__raldabex__bacnet.object.name");
						int objectid = Integer.parseInt(submitted.get("__raldabex__bacnet.object.id"));
						String s = submitted.get("__raldabex__bacnet.object.priority");
						// Empty priority and index fields become -1, which writePropertyRequest
						// treats as "omit this tag".
						int priority = s == null || s.length() == 0 ? -1:Integer.parseInt(s);
						String value = submitted.get("__raldabex__bacnet.object.value");
						// An empty value becomes null, which encodeApplicationTag sends as a
						// single 0x00 octet, the Null application tag.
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
	
	// Runs the I/O server loop for one configured server on the caller's thread until me.quit is
	// set. It resolves the local address, reads options, obtains a socket or a shared queue,
	// starts the dispatcher, raises startup events, then receives, decodes or forwards datagrams
	// and drives the scanner timers once per pass.
	void monitor(int ioIndex, ioMonitor me) {
		// The dispatcher thread is created here but started only after the socket is ready, so no
		// command is sent before serverSocket exists.
		Thread dispatcherThread = new Thread(new commandDispatcher());
		LinkedList<QueuedDatagramPacket> myReceiveQueue = null;
					
		// The server is marked initialized only after the local address has been found and the
		// options have been read.
		SystemState.ioServersInitializedSet(ioIndex,false);

		serverName = Configuration.ioServersName.elementAt(ioIndex);
		broadcastSocketAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		port = broadcastSocketAddress.getPort();
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
				
		me.dispatcher = false;
			
		// Finds the interface whose broadcast address equals the configured one. If none matches,
		// the server logs error (1) and never starts.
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
						// The option name is negative, so "true" turns the verbose dump off.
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
				// One 2048-byte buffer serves every direct receive. QueuedDatagramPacket copies
				// the bytes before a datagram is handed to another instance.
				byte[] buffer = new byte[2048];
		
				try {
					// The first instance on a port binds it and registers the socket. On
					// BindException, this instance creates a queue keyed by its own network, using
					// the same "address/prefix:port" format that isLocalToNetwork parses, and
					// takes the registered socket for sending.
					serverSocket = new DatagramSocket(port);
					serverSockets.put(port, serverSocket);
				} catch(BindException e) {
					myReceiveQueue = new LinkedList<QueuedDatagramPacket>();
					receiveQueues.put(myInetAddress.getHostAddress()+"/"+myInetAddressNetworkPrefixLength+":"+port, myReceiveQueue);
					
					serverSocket = serverSockets.get(port);
				}

				if (myReceiveQueue == null) {
					// A 1-second timeout makes receive return regularly, so the heartbeat, quit
					// flag and scanner timers are checked even on a silent network.
					serverSocket.setSoTimeout(1000);
					raldabex.messageLog("BACnet UDP server accepting packets on: "+serverSocket.getLocalAddress().getHostAddress()+":"+port+" ["+serverName+"]");
				} else
					raldabex.messageLog("BACnet UDP server accepting packets on: "+myInetAddress.getHostAddress()+":"+port+" ["+serverName+"]");
				
				// start dispatcher
				dispatcherThread.start();
	
				try {
					// The user startup hook runs once the socket is ready. Its exceptions are
					// logged and do not stop the server.
					userCode.IOStartupEvent(ioIndex);
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
				}
	
				// Index 0 raises the plain "IOSTART" event and other indexes append their number.
				// A server-named event is always raised as well.
				if (ioIndex > 0)
					events.eventsExec("IOSTART"+ioIndex,0,0,null);
				else
					events.eventsExec("IOSTART",0,0,null);
				
				events.eventsExec("IOSTART"+serverName,0,0,null);
							
				while (!me.quit) {
					DatagramPacket in;
					me.heartbeat = System.currentTimeMillis();
					
					// A dispatcher heartbeat older than 30 seconds ends the loop, which then
					// closes the socket or removes the queue in the finally block.
					if (commandDispatcherHeartbeat < me.heartbeat - 30000L) {
						me.quit = true;
					} else {
						try {
							String decoded = null;
							
							if (myReceiveQueue == null) {
								in = new DatagramPacket(buffer, buffer.length);
								serverSocket.receive(in);
							} else {
								// A queue-fed instance quits as soon as the owner's port entry
								// disappears, because no more datagrams will be queued for it.
								if (!serverSockets.containsKey(port)) {
									in = null;
									buffer = null;
									me.quit = true;
								} else {
									QueuedDatagramPacket qdp;
									// Synchronized on the queue because the owning instance adds
									// entries from its own thread.
									synchronized (myReceiveQueue) {
										qdp = myReceiveQueue.pollFirst();
									}
									if (qdp != null) {
										in = qdp.getDatagramPacket();
										buffer = qdp.getData();									
									} else {
										in = null;
										buffer = null;
									}
								}	
							}
							
							// Datagrams sent from our own address, such as looped-back broadcasts,
							// are skipped. A null packet means nothing was queued on this pass.
							if (in != null && !in.getAddress().equals(myInetAddress)) {
								InetAddress senderAddress = in.getAddress();
								int senderPort = in.getPort();
															
								// Only senders on the same port and inside the local prefix are
								// decoded here. All others are offered to the other instances'
								// queues, so a datagram is either decoded or forwarded, never
								// both.
								if (senderPort == port && isLocal(senderAddress,myInetAddress,myInetAddressNetworkPrefixLength)) {
									int len = in.getLength();							
									if (Configuration.verboseLog && logVerboseDumpMode)
										raldabex.messageLog("BACnet Monitor "+in.getAddress().getHostAddress()+"/"+port+": length "+len+" < "+bytesToHexString(buffer,len,true));
																	
									try {
										// 0x81 marks BACnet/IP. BVLC function 11 is
										// Original-Broadcast-NPDU and 10 is Original-Unicast-NPDU;
										// any other function is ignored. Offset 2 points at the
										// BVLL length field that both decoders check.
										if (len > 4 && buffer[0] == (byte)0x81) {											
											if (buffer[1] == 11)
												decoded = decodeBroadcastNPDU(in.getAddress(),buffer,len,2);
											else if (buffer[1] == 10)
												decoded = decodeUnicastNPDU(in.getAddress(),buffer,len,2);
										}
									} catch (Exception e) {		
										// Protocol errors are only logged when verbose dumping is
										// on, so a malformed frame is otherwise dropped silently.
										if (Configuration.verboseLog && logVerboseDumpMode)
											raldabex.errorLog("BACnet UDP server on port: "+port+" - Protocol error - "+e.getLocalizedMessage());
									}
									
									if (Configuration.verboseLog && logVerboseDumpMode && decoded != null)
										raldabex.messageLog("BACnet Monitor "+in.getAddress().getHostAddress()+"/"+port+": length "+len+" < Decoded: "+decoded);
								} else {
									// Each queue whose network and port match the sender receives
									// its own copy of the datagram.
									Enumeration<String> e = receiveQueues.keys();
									
									while (e.hasMoreElements()) {
										String k = e.nextElement();
										
										if (isLocalToNetwork(senderAddress,senderPort,k)) {
											LinkedList<QueuedDatagramPacket> queue = receiveQueues.get(k);
											if (queue != null) synchronized (queue) {
											
											// Oldest entries are dropped first, so the newest
											// RECEIVE_QUEUE_MAX_SIZE datagrams are kept.
											while (queue.size() >= RECEIVE_QUEUE_MAX_SIZE)
												queue.pollFirst();
											
											queue.add(new QueuedDatagramPacket(in,buffer));
											}
										}
									}
								}
							}
						} catch (SocketTimeoutException e) {}
					}

					if (scannerMode) {
						// The browse session ends one hour after it started. Otherwise, with an
						// interval of 5, the selected object is re-read when the last refresh is
						// older than 5000 ms.
						if (scannerTimestamp < me.heartbeat - 1 * 60 * 60 * 1000) // 1 hour
							scannerBrowserReset();
						else
						if (scannerTimeInterval > 0 && scannerRefreshTimestamp < me.heartbeat - scannerTimeInterval * 1000 && scannerObject != -1)
							scannerBrowseObjectProperties(scannerDevice,scannerObject,scannerObjectType);	
						
						// Stops the rejection blink started by a "select" on a non-writable row
						// after about one second.
						if (scannerWriteBlinkTimestamp != 0l && scannerWriteBlinkTimestamp < me.heartbeat - 1000) { // 1 sec
							scannerWriteBlinkTimestamp = 0L;
							SystemState.uiSet("__raldabex__bacnet.write","blink","false");							
						}
					}					
				}
				
			} catch(Exception e) {
				raldabex.errorLog("BACnet UDP server on port: "+port+" - Generic exception - "+e.getLocalizedMessage()+" ["+serverName+"]");
			} finally {
				// The owner removes its port entry only if it still maps to its own socket, then
				// closes the socket. A queue-fed instance removes only its queue and leaves the
				// shared socket open.
				if (myReceiveQueue == null) {
					try {
						serverSockets.remove(port, serverSocket);
						serverSocket.close();
					} catch (Exception e) {}
				} else
					receiveQueues.remove(myInetAddress.getHostAddress()+"/"+myInetAddressNetworkPrefixLength+":"+port);
				serverSocket = null;
			}
			
			// Interrupting the dispatcher ends its poll with an exception, which stops that
			// thread.
			dispatcherThread.interrupt();
			raldabex.messageLog("ioMonitor - quit ["+serverName+"]");
		} else {
			raldabex.messageLog("ioMonitor - unrecoverable IP address error (1) ["+serverName+"]");
		}
	}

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
            // The id must have exactly three dot-separated parts. For example,
            // "100.analoginput.3[2]" gives device 100, type "analoginput", instance 3 and array
            // index 2.
            String[] p = id.split("[.]");
            if (p.length != 3) {
                throw new Exception();
            }

            int deviceInstance = Integer.parseInt(p[0]);

            String typeStr = p[1];

            int objectInstance;
            int objectIndex;

            int rangeStart = p[2].lastIndexOf('[');

            // rangeStart > 0 requires at least one character before '['; a missing index gives -1,
            // meaning the whole property.
            if (rangeStart > 0 && p[2].endsWith("]")) {
                objectInstance = Integer.parseInt(p[2].substring(0, rangeStart));
                objectIndex = Integer.parseInt(p[2].substring(rangeStart + 1, p[2].length() - 1));
            } else {
                objectInstance = Integer.parseInt(p[2]);
                objectIndex = -1;
            }

            int pos = data.indexOf(':');
            // Only the command word is lowercased. The arguments keep their case, and the later
            // name lookups lowercase them themselves.
            String command = (pos == -1 ? data : data.substring(0, pos)).toLowerCase();

            if (command.equals("readproperty")) { // BACNET Read Property
                String prp = data.substring(pos + 1);
                readPropertyRequest(deviceInstance, objectInstance, objectIndex, translatePropertyIdentifier(prp),
                        translateObjectType(typeStr));
            } else if (command.equals("subscribecov")) {
                boolean cov_confirmed;
                boolean cov_subscribe;
                // "cancel" sends the shorter cancellation request, "unconfirmed" subscribes for
                // unconfirmed notifications, and no argument means a confirmed subscription.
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
                // The priority follows '/' in the command word. For example,
                // "writeproperty/8:presentvalue:21.5" gives priority 8, property "presentvalue"
                // and value "21.5".
                int pos2 = command.indexOf('/');
                if (pos2 == -1) {
                    priority = -1;
                } else {
                    priority = Integer.parseInt(command.substring(pos2 + 1));
                    command = command.substring(0, pos2);
                }

                // The search starts after the first colon, so only the first two colons split the
                // data. A value such as a time "12:30:00" therefore keeps its own colons.
                pos2 = data.indexOf(':', pos + 1);

                if (pos2 == -1) {
                    // With no value part, null is written, and it is encoded as the Null
                    // application tag.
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
                // Reads every property listed for the object type, the same requests a browser
                // refresh makes.
                scannerBrowseObjectProperties(deviceInstance, objectInstance, translateObjectType(typeStr));
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            // Exceptions thrown by the translate methods carry a message, which is added to the
            // logged syntax error.
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                raldabex.errorLog("ioCommandDispatcher - syntax error: " + serverName + "." + id + "=" + data);
            } else {
                raldabex.errorLog("ioCommandDispatcher - syntax error [" + errorMessage + "]: " + serverName + "." + id
                        + "=" + data);
            }
        }
    }

    // Accepts a name in any case or a plain number. For example, "AnalogInput" gives 0, "130"
    // gives 130, and an unknown word throws "Unknown ObjectType".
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

    // Unknown codes come back as decimal text, which translateObjectType(String) parses back to
    // the same number.
    private String translateObjectType(int object) throws Exception {
        String objectType = BACnetObjectType.get(object);
        if (objectType == null) {
            return Integer.toString(object);
        } else {
            return objectType;
        }
    }

    // Accepts a property name in any case or a plain number. Anything else throws "Unknown
    // PropertyIdentifier".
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

    // The type-specific key wins, then the bare property name. For example,
    // ("analogvalue","presentvalue") gives 4, and ("binaryinput","description") falls back to
    // "description" and gives 7. A pair with neither key throws.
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

    // Unknown codes come back as decimal text, so the published I/O names stay parseable.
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
        // Polls the cache up to 100 times, 25 ms apart (about 2.5 s), and sends a targeted Who-Is
        // on passes 0, 20, 40, 60 and 80. The monitor thread fills the cache when the I-Am
        // arrives. An interruption also returns null.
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
        // Each device has 128 invoke IDs, 0 to 127. The first slot that is freed or older than
        // INVOKEID_TIMEOUT is taken, and when all are busy the call sleeps 250 ms and retries,
        // blocking the caller.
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
                        if (time < now - INVOKEID_TIMEOUT) {
                            deviceInvIds.set(i, now);
                            return i;
                        }
                    } catch (Exception e) {
                        // The vector grows one slot at a time, so an out-of-range index always
                        // equals the current size. For example, with slots 0 to 2 in use, index 3
                        // throws, is appended, and 3 is returned.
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
        // Always frees the slot by storing 0, and reports whether the reply came within the
        // timeout. An unknown device or ID fails inside the try and returns false.
        try {
            synchronized (invokeIdCache) {
                Vector<Long> id = invokeIdCache.get(device);
                long stime = id.elementAt(invokeId);
                id.set(invokeId, 0L);
                return stime > System.currentTimeMillis() - INVOKEID_TIMEOUT;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Unlike resetInvokeId, this leaves the slot reserved; it is used for segments that are not
    // the last one.
    private boolean isInvokeIdValid(int device, int invokeId) {
        try {
            synchronized (invokeIdCache) {
                return invokeIdCache.get(device).elementAt(invokeId) > System.currentTimeMillis() - INVOKEID_TIMEOUT;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // The last parameter is a byte count, not an offset. Sequence 0 starts a fresh buffer and
    // replaces any earlier one. Any other sequence must be exactly the previous one plus 1, or it
    // is rejected and nothing is appended.
    private boolean addMessageSegment(int device, int invokeId, int sequence, byte[] buffer, int start, int offset) {
        long deviceInvokeId = device * 1000 + invokeId;
        try {
            if (sequence == 0) {
                ByteArrayOutputStream fragment = new ByteArrayOutputStream();
                fragment.write(buffer, start, offset);
                segmentedMessagesData.put(deviceInvokeId, fragment);
                segmentedMessagesSequence.put(deviceInvokeId, 0);
            } else {
                // A missing start entry makes the unboxing fail, which the catch turns into false.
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

    // Returns the bytes collected so far for the key, or null when no segment was ever stored.
    private byte[] getMessage(int device, int invokeId) {
        long deviceInvokeId = device * 1000 + invokeId;
        try {
            return segmentedMessagesData.get(deviceInvokeId).toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Writes at most len bytes as uppercase two-digit hex. With hexSpacer, a space goes before
    // every even index, so 81 0A 00 becomes "810A 00".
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

    // Big-endian, with up to three leading zero bytes dropped and at least one byte kept. For
    // example, 300 gives 01 2C, 0 gives 00, and a negative value keeps all 4 bytes because its top
    // byte is nonzero.
    private byte[] intToVariableByteArray(int length) {
        byte[] buffer = { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length };
        ByteArrayOutputStream intbuff = new ByteArrayOutputStream();

        int start = 0;
        for (int i = 0; i < 3 && buffer[i] == 0; i++)
            start = i + 1;
        intbuff.write(buffer, start, 4 - start);
        return intbuff.toByteArray();
    }

    // Same minimal encoding from the low 32 bits of a long. For example, 4294967295 gives FF FF FF
    // FF and 1476 gives 05 C4.
    private byte[] unsignedIntToVariableByteArray(long length) {
        byte[] buffer = { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length };
        ByteArrayOutputStream intbuff = new ByteArrayOutputStream();

        int start = 0;
        for (int i = 0; i < 3 && buffer[i] == 0; i++)
            start = i + 1;
        intbuff.write(buffer, start, 4 - start);
        return intbuff.toByteArray();
    }

    // The header byte is tag<<4, the context class bit 8, and the number of value bytes. For
    // example, CSTag(1, 85) gives 19 55. Tags outside 0 to 15 return null.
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

    // Packs a 10-bit type and a 22-bit instance big-endian. For example, type 8 with instance
    // 590001 (0x0900B1) gives 02 09 00 B1.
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
        // Requires tag number 2 with the context bit clear, and reads the low-three-bit length of
        // value bytes. For example, 22 05 C4 gives 1476.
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
        // Same layout as the unsigned reader, but requires tag number 9. For example, 91 03 gives
        // 3.
        int value = 0;
        if ((buff[off] & 0xF0) != 0x90 || (buff[off] & 0x08) != 0)
            throw new Exception("Unsigned Integer Application Tag format error");
        int len = (buff[off] & 0x07);
        for (int i = 1; i <= len; i++) {
            value = (value << 8) + (buff[off + i] & 0xFF);
        }
        return value;
    }

    // This function assumes that either an ApplicationTag or a Constructed Data is present in buffer.
    private Vector<applicationTag> decodeApplicationTag(byte[] buffer, int offset, int nestlevel)
    throws Exception {
        // Decodes one tag at offset into a list. A list from a constructed value can hold several
        // tags. The low three bits give the length inline (0 to 4), 5 means an extended length, 6
        // is an opening tag that recurses, and 7 throws. For example, 75 0A gives a character
        // string whose data starts at offset+2, with a total length of 12.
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
            switch (buffer[offset + 1] & 0xFF) {
                case 254:
                    // Tag octet, 254 marker and two length octets precede the data
                    pos = offset + 4;
                    dataLen = ((buffer[offset + 2] & 0xFF) << 8) + (buffer[offset + 3] & 0xFF);
                    totallen = dataLen + 4;
                break;
                case 255:
                    // The value 255 announces a four-byte length, so the data starts five octets
                    // after the tag.
                    pos = offset + 5;
                    dataLen = ((buffer[offset + 2] & 0xFF) << 24)
                            + ((buffer[offset + 3] & 0xFF) << 16)
                            + ((buffer[offset + 4] & 0xFF) << 8)
                            + (buffer[offset + 4] & 0xFF);
                    totallen = dataLen + 5;
                break;
                default:
                    pos = offset + 2;
                    // Any other value in the second octet is itself the length, up to 253, so the
                    // data starts two octets after the tag.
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
                    // The first data byte names the character set, and the text is decoded from
                    // the remaining dataLen-1 bytes. An unlisted set leaves charset null, the
                    // String constructor fails, and this surfaces as "not supported".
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
                    // The first data byte counts the unused trailing bits. For example, 2 data
                    // bytes with 4 unused give 4 bits, so a data byte A0 yields "1010".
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
                switch (buffer[pos + 1] & 0xFF) {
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
                switch (buffer[pos + 2] & 0xFF) {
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
                switch (buffer[pos + 3] & 0xFF) {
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
                // The output is hh:mm:ss, zero-padded, with "*" for 0xFF. Hundredths are appended
                // as ".cc" unless they are 0. For example, 0E 05 00 00 gives "14:05:00".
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
        // Requires the context class bit but does not check the tag number. The value is read
        // big-endian from the low-three-bit length, so 19 55 gives 85.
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
        // Collects the tags between an opening byte (tagNumber<<4|0x0E) and its closing byte
        // (|0x0F). For example, 3E 44 41 AC 00 00 3F yields one real tag. It returns null when
        // offset does not hold the expected opening tag.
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
                    // Each tag's own length moves the cursor past it.
                    pos += tag.length;
                }
                if (itags.size() > 1) {
                    // A nested list also had opening and closing octets, so 2 more are skipped.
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
        // Handles broadcast I-Am (caching the device) and Who-Is (answering with a unicast I-Am
        // when our deviceId is in range). Other services are ignored, and the return value is a
        // dump string only when verbose dumping is on.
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
                // pos always points at the last consumed octet. Starting at the control byte, it
                // skips 2 DNET bytes, DLEN and DLEN address bytes.
                pos += 3 + (buffer[pos + 3] & 0xFF);
            } else {
                routing = false;
            }
            // SNET field
            if ((buffer[offset + 3] & 0x08) != 0) {
                int slen = buffer[pos + 3] & 0xFF;
                // Copies SNET, SLEN and the SLEN address bytes, so a 6-byte source address gives a
                // 9-byte snet.
                snet = Arrays.copyOfRange(buffer, pos + 1, pos + 1 + 3 + slen);
                pos += slen + 3;
            }
            // Hop Count
            if (routing) {
                pos += 1;
            }
            // Without routing fields, pos moves from the control byte straight to the first APDU
            // octet.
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
                    // Each step skips the tag octet plus its low-three-bit length.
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
                // Routed devices are keyed by their source network text, so replies that arrive
                // through a router are attributed by snet rather than by the router's IP.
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
                        // The low limit is the first context tag, and the high limit starts right
                        // after its header and value bytes. We reply only if low <= deviceId <=
                        // high.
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

	// Handles unicast frames: I-Am, ReadProperty ComplexAck (whole or segmented), Who-Is,
	// confirmed and unconfirmed COV notifications, and Error PDUs. Values are published with
	// ioWrite, and the return value is a dump string only in verbose mode.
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
			// Bit 0x08 marks source fields. They are copied into snet with the same layout as in
			// the broadcast decoder.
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
			// Looked up before the service is examined, so every branch below the I-Am one can
			// attribute the frame to a known device.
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
				// "11000100" is 0xC4, the object identifier application tag with 4 data bytes.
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
				// A unicast I-Am updates the cache and the address map exactly as a broadcast one
				// does.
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
				// The reply is processed only if its invoke ID was outstanding and within the
				// timeout. resetInvokeId also frees the ID.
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
					// A single value is published under the plain name. Several values get 1-based
					// suffixes, except the device objectlist during scanning, which fills the
					// browser's object list instead.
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
				// Recorded so that segmentAck answers with this frame's invoke ID.
				segmentAckInvokeId = invokeID;
				sequenceNumber = (buffer[npdu + 2] & 0xFF);
				npdu = npdu + 4;
				// Pass invoke ID to addSegment to see if we already have part of the data
				int objectType;
				int objectInstance;
				int propertyID;
				int arrayIndex;
				Vector<applicationTag> tags;
				// Only ReadProperty segments (service 0x0C) are accepted. An intermediate segment
				// needs a still-valid invoke ID, and the last segment frees the ID.
				if (buffer[npdu] == (byte) Integer.parseInt("00001100", 2) && (moreSegments ? isInvokeIdValid(recv_instance.intValue(), invokeID) : resetInvokeId(recv_instance.intValue(), invokeID))) {
					// This is the start of the segmented message so we need to skip the service ack header
					npdu++;
					// Received a segment for a device we're expecting data from and the invoke id matches the one we used for the last request
					if (moreSegments) {
						// Add this segment to the message and send a SEGMENT_ACK
						if (addMessageSegment(recv_instance.intValue(), invokeID, sequenceNumber, buffer, npdu, length - npdu)) {
							// An out-of-order segment is rejected and gets no ack.
							segmentAck(recv_instance.intValue(), sequenceNumber);
						}
					} else if (addMessageSegment(recv_instance.intValue(), invokeID, sequenceNumber, buffer, npdu, length - npdu)) {
						segmentAck(recv_instance.intValue(), sequenceNumber);
						// Extract the complete message from the pieces in the cache
						byte[] temp_buffer = getMessage(recv_instance.intValue(), invokeID);
						// The reassembled buffer starts at the object identifier tag, so it is
						// parsed like an unsegmented reply from index 0.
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
				// When verbose dumping is on, this branch returns the dump text and sends no
				// reply. Otherwise it answers with a unicast I-Am.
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
				// Only subscriber process ID 0 is accepted, the ID that subscribeCOVRequest sends.
				if ((buffer[npdu] != (byte) 0x09) || (buffer[npdu + 1] != (byte) 0x00) || (buffer[npdu + 2] != (byte) 0x1C)) throw new Exception("Confirmed-COV-Notification: Process Identifier format error");
				npdu = npdu + 2;
				if (buffer[npdu] != (byte) Integer.parseInt("00011100", 2)) throw new Exception("Confirmed-COV-Notification: Initiating Device Identifier format error");
				// a C tag
				initialDeviceObjectType = ((buffer[npdu + 1] & 0xFF) << 2) + ((buffer[npdu + 2] & 0xC0) >> 6);
				initialDeviceObjectInstance = ((buffer[npdu + 2] & 0x3F) << 16) + ((buffer[npdu + 3] & 0xFF) << 8) + (buffer[npdu + 4] & 0xFF);
				// The notifying device must be the one known for the sender's address, or the
				// frame is rejected.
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
				// Each entry starts with 0x09, a one-byte property identifier in context tag 0.
				// The loop stops at the first byte that is not 0x09.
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
						// Skips the opening and closing octets of the value wrapper plus the value
						// tag, landing on the next entry.
						npdu = npdu + 2 + tags.elementAt(0).length;
						ioWrite(valuestring, tags.elementAt(0).value);
					} else if (tags.size() > 1) {
						for (int i = 0; i < tags.size(); i++) {
							npdu = npdu + (i == 0 ? 2 : 0) + tags.elementAt(i).length;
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
					tags = decodeConstructedData(buffer, npdu, 2, 0);
					if (tags == null) throw new Exception("Unconfirmed-COV-Notification: Values format error");
					// Write the values to the corresponding I/O names
					String valuestring = serverName + "." + recv_instance + "." + translateObjectType(objectType) + "." + objectInstance + "." + translatePropertyIdentifier(propertyID);
					if (tags.size() == 1) {
						npdu = npdu + 2 + tags.elementAt(0).length;
						ioWrite(valuestring, tags.elementAt(0).value);
					} else if (tags.size() > 1) {
						for (int i = 0; i < tags.size(); i++) {
							npdu = npdu + (i == 0 ? 2 : 0) + tags.elementAt(i).length;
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
	
	// Produces the complete application tag, header plus data, for a value of the given type. A
	// null value becomes the one-octet Null tag. Bad text throws an exception naming the type,
	// which the caller logs.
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
				// The boolean value is carried in the length bits: 0x11 is true and 0x10 is false.
				// "1" and "0" are also accepted.
				if ((value.value.equalsIgnoreCase("true")) || (value.value.equals("1")))
					return new byte[]{17};
				if ((value.value.equalsIgnoreCase("false")) || (value.value.equals("0")))
					return new byte[]{16};
				else
					throw new Exception("Boolean Application Tag value format error");

			case 2:
				try
				{
					// For example, "1476" gives 22 05 C4. Only the low 32 bits of the parsed long
					// are kept.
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
					// For example, "-1" keeps all four bytes and gives 34 FF FF FF FF.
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
					// 0x44 is a real with 4 data bytes, followed by the IEEE 754 bits big-endian.
					// For example, "21.5" gives 44 41 AC 00 00.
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
					// 0x55 announces an extended length, and the next octet gives 8 data bytes.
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
					// Reads hex digit pairs, so "0A1B" gives 62 0A 1B. An odd final digit is
					// dropped by the halving.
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
					// A leading character-set octet 0 (UTF-8) is counted in the length, so "abc"
					// gives 74 00 61 62 63.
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
					// Uses one byte per 8 characters, rounded up. Every character other than '0'
					// sets its bit, filled from the first character onward.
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
					// The date text is year/month/day with an optional weekday. "*" gives 0xFF,
					// and a missing weekday is also sent as 0xFF. The year is stored as an offset
					// from 1900.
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
					// The time text is hh:mm:ss with optional ".cc" hundredths. Without hundredths
					// a 0 is sent, and "*" in any field gives 0xFF.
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
				// The value is "type.instance", with the type as a name or a number. For example,
				// "device.590001" gives C4 02 09 00 B1.
				int sep = value.value.indexOf('.');
				bos.write(encodeObjectIdentifierValue(translateObjectType(value.value.substring(0,  sep)), Integer.parseInt(value.value.substring(sep+1))));
				return bos.toByteArray();

			default:
				throw new Exception("BACnetObjectIdentifier Tag data type error");
		}
	}

	// Wraps the encoded tags in opening and closing context tag 3 (0x3E...0x3F), the
	// property-value wrapper of WriteProperty. For example, one real 21.5 gives 3E 44 41 AC 00 00
	// 3F.
	private byte[] encodeConstructedData(applicationTag[] values) throws Exception
	{
		ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		
		bos.write(0x3e);
		for (int i=0; i<values.length; i++)
			bos.write(encodeApplicationTag(values[i]));
		bos.write(0x3f); 
		
		return bos.toByteArray();
	}
	
	// Returns only the length part of a tag header; callers OR the tag bits into the first byte.
	// For example, 3 gives 03, 10 gives 05 0A, and 300 gives 05 FE 01 2C.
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

	// Chooses the logging or non-logging publish path according to logMode.
	private void ioWrite(String id, String value)
	{
		if (logMode)
			SystemState.ioWrite(id, value);
		else
			SystemState.ioWriteNoLog(id, value);
	}

	// Announces our device: a null address means broadcast to the configured address, otherwise
	// unicast to that host on our port. The frame is always 21 octets, and send errors are
	// ignored.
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
			// The bytes 05 and C4 together form the two-byte value 1476. The following 145 (0x91)
			// is the enumerated tag header for the segmentation value.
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
	
	
	// Sends a confirmed ReadProperty. It first resolves the device, which may block about 2.5 s,
	// and sends nothing if the device stays unknown. The reply is matched by decodeUnicastNPDU
	// through the invoke ID allocated here.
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
					// The 15 fixed octets are 4 BVLL, 2 NPDU, 4 APDU header, the 0x0C context tag
					// and 4 object-identifier bytes. For example, property 85 adds 2 more, for 17.
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length;
					bos.write((byte)length);															// lo length pdu
					bos.write(0x01);																	// version
					bos.write(0x04);																	// NPCI control
				}
				else
				{
					// A routed device adds its snet and a hop count, and control 0x24 marks the
					// destination specifier along with the expecting-reply bit.
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length + device.snet.length + 1;
					bos.write((byte)length);															// lo length pdu
					bos.write(0x01);																	// version
					bos.write(0x24);																	// NPCI control
					bos.write(device.snet);																// destination net and address
					bos.write(0xff);																	// hop count
				}
				bos.write(0x02);																		// Confirmed Req
				bos.write(0x75);																		// Max APDU/Max Segments
				// May block until one of the device's 128 invoke IDs is free.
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

	// Acknowledges one segment. The invoke ID comes from segmentAckInvokeId, the one most recently
	// received, and the window size is fixed at 1.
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
				bos.write(segmentAckInvokeId);	// Invoke Id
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

	// Confirms a received confirmed request, here always a COV notification, to the sender's
	// address on our port. The frame has a fixed length of 9 octets.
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
	
	
	// Subscribes or cancels change-of-value reporting for one object. A cancellation omits the
	// confirmed-notification flag and the lifetime, so its frame is 4 octets shorter: 17 instead
	// of 21.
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
				// Process identifier 0 is also the only value the COV decoders accept.
				bos.write(0x00);
		
				bos.write(0x1c);							// Context Tag 1: Object Identifier
				bos.write(encodeObjectIdentifierValue(objectType, objectInstance));// Object Id

				if (subscribe)
				{
					bos.write(0x29);						// Context Tag 2: Issue Confirmed Notifications Flag
					bos.write(confirmed ? 1 : 0);
					bos.write(0x39);						// Context Tag 3: Lifetime
					// The lifetime value is 0.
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

	// Sends a confirmed WriteProperty. A negative index or a priority below 1 omits that tag.
	// Encoding errors propagate to the caller, while an unknown device sends nothing. For example,
	// "21.5" with priority 8 on presentvalue gives a length of 15+2+7+2 = 26.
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
			// The value is passed through the applicationTag constructor, so null or the text
			// "null" becomes the Null tag except for character strings.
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
	
	// Broadcasts a Who-Is with no range, so every device answers. DNET 0xFFFF with DLEN 0 asks
	// routers to forward it to all networks, and the frame has a fixed 12 octets.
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
	
	// Broadcasts a Who-Is limited to one device, with low and high limits both equal to the
	// instance. For example, device 100 adds 09 64 and 19 64, for a length of 16.
	private void whoIsRequest(int deviceInstance) {
		int length = 12;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The limit 4194304 is 2^22, one past the largest 22-bit instance number.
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
	
	// Sends the same unranged Who-Is as a unicast to one host on our port. decodeUnicastNPDU uses
	// it for senders that are not yet known.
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

	// Page 0 shows a blinking "- / -", an empty list shows "/", and otherwise the page shows "n /
	// max". For example, page 2 fills the 10 rows from devices 10 to 19 and blanks any row past
	// the end.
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
	
	// Same paging as the device table, with 20 object names per page.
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
	
	// Same paging with 20 property rows per page. Writable rows are shown in a bolder weight,
	// which matches what "select" accepts for writing.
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
	
	// Toggles device discovery. Opening it resets the browser, empties and redraws the device
	// table, and broadcasts a Who-Is; each I-Am then adds a row while discovery mode lasts.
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
	
	// Starts a new browse session for one device and clears every object and property list. It
	// then reads property 76 of the device object, whose instance equals the device instance. The
	// read is sent even without GUI support.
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
	
	// Switching to another object clears the property list. Refreshing the same object keeps it,
	// so values are updated in place. Each listed property is then requested through one
	// readproperty command passed to SystemState.ioSet, and types without a list request nothing.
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

	// Ignores repeated I-Am replies from the same instance. For example, 11 devices give
	// ceil(11/10) = 2 pages.
	private void scannerAddDevice(int deviceInstance, int vendorId, InetAddress address) {
		if (!scannerDeviceId.contains(deviceInstance)) {
			scannerDeviceId.add(deviceInstance);
			scannerDeviceVendor.add(vendorId);
			scannerDeviceAddress.add(address);
			
			scannerDeviceMaxPage = (int)Math.ceil(scannerDeviceId.size() / 10.0);
			
			scannerDeviceRefresh();
		}
	}
	
	// Accepts names only for the device being browsed, ignores duplicates, and uses 20 rows per
	// page.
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
		// Drops the first two dot segments, the server and the device. For example,
		// "srv.100.analoginput.3.presentvalue" becomes "analoginput.3.presentvalue".
		name = name.substring(name.indexOf('.', name.indexOf('.') + 1) + 1);
		int index = scannerNames.indexOf(name);
		// Only replies for the browsed device, object and type change the list. A new name is
		// appended with its writable flag, and a known name just gets its new value, with "..."
		// standing for null.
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
	
	// Clears every field of the write form, so a later write cannot reuse a stale target.
	private void scannerWriteContainerReset() {
		SystemState.uiSet("__raldabex__bacnet.object.type", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.id", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.value", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.name", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.index", "value", "");
		SystemState.uiSet("__raldabex__bacnet.object.priority", "value", "");
	}
	
	// Stops scanning and automatic refresh. With GUI support it also forgets the selected device
	// and object and clears and redraws the object and property tables.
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
	
	// Walks every interface and each of its sub-interfaces, and returns the first address whose
	// broadcast text equals the configured broadcast host. It returns null when nothing matches or
	// enumeration fails.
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
	
	// snet holds a 2-byte network, a length byte and the address. A 6-byte address is shown as
	// "net/a.b.c.d:port", and other lengths fall back to plain hex; for example, 00 05 01 0A gives
	// "0005010A".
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
	
	// Compares address bits from the most significant bit of each byte and returns true once
	// prefixLength bits have matched. For example, a prefix of 24 compares the first three bytes.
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
	
	// Parses a queue key of the form "address/prefix:port", the format monitor builds. The sender
	// matches only when its port equals the key's port and its address falls inside that prefix.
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
