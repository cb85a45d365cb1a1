/*
 * Serves one MQTT client connection on its own thread. run reads the first byte of each packet,
 * decodes the remaining length and dispatches on the packet type to a handler, which parses the
 * rest of the packet from the same stream and writes any reply. The first packet must be CONNECT.
 * It sets the protocol level (only 5 turns on property parsing and building), the client id, the
 * will and the session mode, and registers this thread with the Driver. Handlers share the remLen
 * counter and the property fields, and the loop ends on DISCONNECT, a timeout, end of stream or
 * any exception, after which the will may be published and the socket closed.
 */
package drivers.mqttbroker;

import com.raldabex.userBase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance handles the socket it is constructed with; the packet loop runs in run once the
 * thread is started.
 */
public class ThreadBroker extends Thread {
	// Fields
	private Socket connectionSocket;
	/**
	 * Owning broker that every handler reports to for sessions, subscriptions, retained messages,
	 * forwarding and gateway values.
	 */
	private Driver broker;
	/**
	 * Keep alive from CONNECT, converted to milliseconds; a version 5 CONNACK echoes it back in
	 * seconds as property 19.
	 */
	private int keepAliveTimer;
	private InputStream inFromClient;
	private DataOutputStream outToClient;
	/**
	 * Set only after a CONNECT is handled; it gates the first-packet check, the status updates,
	 * will publication and session deletion on close.
	 */
	private boolean connected;
	/**
	 * Bit 1 of the connect flags; when 1 the session is deleted on close, and when 0 pending
	 * messages are resent after connecting.
	 */
	private int cleanSession;
	private String clientId;
	/**
	 * Bytes of the current packet not yet consumed. run sets it from the fixed header and each
	 * parser subtracts what it reads, so handlers depend on it to know whether optional parts
	 * follow.
	 */
	private int remLen;
	private int willQos;
	private String willTopic;
	private String willMessage;
	private int willRetain;
	/**
	 * Incremented once per CONNECT that carries a will, starting from 0, and passed as the will's
	 * packet id.
	 */
	private int willPacketId;
	private boolean willFlag;
	/**
	 * Fields that getProperties assigns are never reset between packets, so a property value from
	 * one packet stays until another packet carries the same property and is reused in later
	 * replies.
	 */
	private int sessionExpInterval;
	private int receiveMaximum;
	private int maxPacketSize;
	private int topicAliasMax;
	private int topicAlias;
	private int reqRespInformation;
	private int reqProblemInformation;
	private int willDelayInterval;
	private int maxQos;
	private int payloadFormatIndicator;
	private int msgExpiryInterval;
	private String contentType;
	private String responseTopic;
	private HashMap<String, String> userProperty;
	private String authMethod;
	private String reasonString;
	private byte[] authData;
	private byte[] correlationData;
	/**
	 * Capability flags advertised in CONNACK properties 37, 40, 41 and 42; retainAvailable also
	 * decides whether a retained will is refused.
	 */
	private int retainAvailable;
	private int wildcardSubscription;
	private int subscriptionIdentifiers;
	private int sharedSubscription;

	// Constants
	private int protocolLevel = 4;
	/**
	 * Control packet types, as found in the upper four bits of the first header byte.
	 */
	private static final int CONNECT = 1;
	private static final int PUBLISH = 3;
	private static final int PUBACK = 4;
	private static final int PUBREC = 5;
	private static final int PUBREL = 6;
	private static final int PUBCOMP = 7;
	private static final int SUBSCRIBE = 8;
	private static final int SUBACK = 9;
	private static final int UNSUBSCRIBE = 10;
	private static final int UNSUBACK = 11;
	private static final int PINGREQ = 12;
	private static final int PINGRESP = 13;
	private static final int DISCONNECT = 14;
	private static final int AUTH = 15;

	/**
	 * FIELDLEN and PACKETIDLEN are the sizes of a two-byte length prefix or packet id; LENFLAGS
	 * splits or joins the type nibble and flag nibble, and BYTE is the base for big-endian
	 * multi-byte integers.
	 */
	private static final int FIELDLEN = 2;
	private static final int PACKETIDLEN = 2;
	private static final int LENFLAGS = 16;
	private static final int BYTE = 256;

	/**
	 * Codes written into CONNACK; any value other than AUTHORIZED makes sendConnack throw once the
	 * packet is sent.
	 */
	private static final int AUTHORIZED = 0;
	private static final int REJECTED = 2;
	private static final int MALFORMED = 4;
	private static final int UNAUTHORIZED = 5;
	private static final int RETAINNOTSUPPORTED = 154;

	/**
	 * Only records the socket and broker and sets defaults; the streams are opened in run. The
	 * defaults are what a version 5 CONNACK advertises unless client properties overwrite some of
	 * them.
	 */
	public ThreadBroker(Socket connectionSocket, Driver broker) {
		this.connectionSocket = connectionSocket;
		this.broker = broker;
		this.inFromClient = null;
		this.outToClient = null;
		this.connected = false;
		this.willTopic = "";
		this.willMessage = "";
		this.willPacketId = 0;
		this.willFlag = false;
		this.willDelayInterval = 0;
		this.sessionExpInterval = 0;
		this.receiveMaximum = 65536;
		// 268435455 is the largest value a four-byte variable-length integer can express.
		this.maxPacketSize = 268435455;
		this.topicAliasMax = 0;
		this.topicAlias = 0;
		this.reqRespInformation = 0;
		this.reqProblemInformation = 1;
		this.payloadFormatIndicator = 1;
		this.msgExpiryInterval = 0;
		this.maxQos = 2;
		this.retainAvailable = 1;
		this.wildcardSubscription = 1;
		this.subscriptionIdentifiers = 1;
		this.sharedSubscription = 1;
		this.userProperty = new HashMap<String, String>(); 
	}

	@Override
	public void run() {
		// Set only by DISCONNECT; a loop left by an exception keeps it false, which is what makes
		// the finally block publish the will.
		boolean exit = false;
		
		try {
			// Before CONNECT the read timeout is 65,536 seconds; checkHeaderAndGetConnFlags
			// replaces it with 1.5 times a non-zero keep alive.
			connectionSocket.setSoTimeout(65536 * 1000);
			inFromClient = connectionSocket.getInputStream();
			outToClient = new DataOutputStream(connectionSocket.getOutputStream());

			while (!exit) {
				// Update gateway status if connected
				if (connected && userBase.ioGet(broker.getName() + ".client." + clientId.replace(" ", "_") + ".connected").equals("0"))
					broker.ioWrite("client." + clientId.replace(" ", "_") + ".connected", "1");

				// Blocks for the next first header byte; read throws at end of stream, which ends
				// the loop through the generic catch.
				int firstByte = read();

				// Upper nibble is the type and lower nibble the flags: 0x82 (130) gives type 8
				// (SUBSCRIBE) and flags 2.
				int packetType = firstByte / LENFLAGS;
				int flags = firstByte % LENFLAGS;

				// Decoded before dispatch so every handler starts with remLen equal to the bytes
				// left in its packet.
				remLen = computeRemainingLength();
				

				// Only the exact byte 16 (CONNECT with zero flags) is accepted before connecting,
				// so any other first packet ends the loop and closes the socket.
				if (!connected && firstByte != LENFLAGS)
					throw new Exception("First packet must be a connect packet");
				switch (packetType) {
				case CONNECT:
					if (connected)
						throw new Exception("Connect packet already sent");
					if (flags != 0)
						throw new Exception("Connect: invalid flags");
					// connect throws when the client is refused, so connected stays false and
					// neither the status value nor the will is written for it.
					connect();
					connected = true;
					// Update gateway status if connected
					broker.ioWrite("client." + clientId.replace(" ", "_") + ".connected", "1");
					// For a persistent session (clean session 0) the broker is asked to resend
					// pending messages right after the CONNACK.
					if (cleanSession == 0)
						broker.resendUnackMessages(clientId);
					break;
				case PUBLISH:
					publishPacket(flags);
					break;
				case PUBACK:
					if (flags != 0)
						throw new Exception("Puback: invalid flags");
					receivePubackPacket();
					break;
				case PUBREC:
					if (flags != 0)
						throw new Exception("Pubrec: invalid flags");
					receivePubrecPacket();
					break;
				case PUBREL:
					if (flags != 2)
						throw new Exception("Pubrel: invalid flags");
					receivePubrelPacket();
					break;
				case PUBCOMP:
					if (flags != 0)
						throw new Exception("Pubcomp: invalid flags");
					receivePubcompPacket();
					break;
				case SUBSCRIBE:
					if (flags != 2)
						throw new Exception("Subscribe: invalid flags");
					subscribePacket();
					break;
				case UNSUBSCRIBE:
					if (flags != 2)
						throw new Exception("Unsubscribe: invalid flags");
					unsubscribePacket();
					break;
				case PINGREQ: {
					if (flags != 0)
						throw new Exception("Pinreq: invalid flags");
					// PINGRESP is two bytes: 0xD0 (13 * 16 plus the zero flags) and a zero
					// remaining length.
					byte[] response = null;
		        	response = new byte[2];
		        	response[0] = (byte) (PINGRESP * LENFLAGS + flags);
		        	response[1] = 0;
					outToClient.write(response);
					break;
				}
				case DISCONNECT:
					if (flags != 0)
						throw new Exception("Disconnect: invalid flags");
					// A version 5 DISCONNECT may carry a reason code byte and then properties;
					// both are consumed but not acted on. Older levels have no body.
					if (protocolLevel == 5 && remLen > 0) {
						read();
						if (remLen > 1)
							getProperties();
					}
					// A clean DISCONNECT sets exit, so finally does not publish the will.
					exit = true;
					break;
				case AUTH:
					if (flags != 0)
						throw new Exception("Auth: invalid flags");					
					authPacket();
					break;
				default:
					throw new Exception("Invalid packet type");
				}

				// Runs after every handled packet, DISCONNECT included, to record activity and
				// store the current time in milliseconds as the lastseen value.
				broker.updateLastSeenTimestamp(clientId, packetType);
				broker.ioWrite("client." + clientId.replace(" ", "_") + ".lastseen", Long.toString(System.currentTimeMillis()));
			}
		} catch (SocketTimeoutException e2) {
			broker.printErrorLog("Timeout expired. ClientId: " + clientId);
		} catch (IOException e) {
			broker.printErrorLog(e.getLocalizedMessage() + ". ClientId: " + clientId);
		} catch (Exception ex) {
			broker.printErrorLog(ex.getLocalizedMessage() + ". ClientId: " + clientId);
		} finally {
			// The will goes out only for an established connection that ended without DISCONNECT,
			// such as after a timeout or a protocol error.
			if (connected && !exit && willFlag)
				sendWillMessage(willQos, 0, willPacketId, willTopic, willMessage, willRetain);
			// Closing also deletes a clean session in the broker before the status value is reset
			// to 0.
			closeConnection();
			// Update gateway status if connected
			if (connected)
				broker.ioWrite("client." + clientId.replace(" ", "_") + ".connected", "0");
		}
	}

	/**
	 * Parses the CONNECT variable header, properties and payload, then answers with CONNACK. A
	 * parse failure is rethrown with a Connect error prefix before any CONNACK; a refused client
	 * gets its CONNACK and then an exception from sendConnack. Only an accepted client reaches the
	 * registration with the broker at the end.
	 */
	public void connect() throws Exception {
		int connackValue;
		try {
			Integer conn_flags = checkHeaderAndGetConnFlags();

			if ((conn_flags & 1) != 0)
				throw new Exception("bit 0 in connect flags must be set to 0");
			// Connect flags: bit 1 clean session, bit 2 will, bits 3-4 will QoS, bit 5 will
			// retain, bit 6 password, bit 7 username. For example 0xCE (206) gives clean session
			// 1, will 1, will QoS 1, retain 0, password 1 and username 1.
			cleanSession = (conn_flags & (1 << 1)) / (1 << 1);
			willFlag = (conn_flags & (1 << 2)) / (1 << 2) == 1;
			willQos = (conn_flags & (3 << 3)) / (1 << 3);
			willRetain = (conn_flags & (1 << 5)) / (1 << 5);
			int passFlag = (conn_flags & (1 << 6)) / (1 << 6);
			int userFlag = (conn_flags & (1 << 7)) / (1 << 7);
			checkConnFlags(passFlag, userFlag);
			// Subtracts the variable header already read: a 2-byte length plus 4 bytes for the
			// name MQTT, one byte each for level and flags, and 2 for keep alive, 10 in all.
			remLen = remLen - 2 - 4 - 1 - 1 - 2;

			if (protocolLevel == 5)
				getProperties();

			connackValue = getConnectPayload(passFlag, userFlag);
			// A will asking for retain replaces the authorization result when retain is advertised
			// as unavailable.
			if (willRetain == 1 && retainAvailable == 0)
				connackValue = RETAINNOTSUPPORTED;
		} catch (Exception e) {
			throw new Exception("Connect error: " + e.getLocalizedMessage());
		}

		// Called outside the try so its own Connack error message is not wrapped a second time.
		sendConnack(connackValue);

		// Close the connection if client is already connected with another thread
		if (protocolLevel == 5 && broker.isConnected(clientId))
			disconnectPacket();
		// The broker is asked to close any other connection for this client id before this thread
		// is recorded as connected for it.
		broker.closeConnectionIfAlreadyConnected(clientId);
		broker.setConnected(clientId, connectionSocket, cleanSession, this);
	}

	/**
	 * Reads the protocol name, level, connect flags and keep alive in that order and returns the
	 * flags byte undecoded; only the names MQTT and MQIsdp pass.
	 */
	public int checkHeaderAndGetConnFlags() throws Exception {
		String protocolName = readNextField();

		if (!protocolName.equals("MQTT") && !protocolName.equals("MQIsdp"))
			throw new Exception("protocol name incorrect");

		protocolLevel = read();

		int conn_flags = read();

		int keepAliveMSB = read();
		int keepAliveLSB = read();
		// Keep alive is a big-endian count of seconds: bytes 0 and 60 give 60 s, stored as 60000
		// ms, and the read timeout becomes 90000 ms.
		keepAliveTimer = (keepAliveMSB * BYTE + keepAliveLSB) * 1000;

		if (keepAliveTimer > 0)
			connectionSocket.setSoTimeout((int) (keepAliveTimer * 1.5));

		return conn_flags;
	}

	/**
	 * Reads one property block: a variable-length byte count followed by identifier and value
	 * pairs, each known value going into the shared fields. remLen is reduced by the whole block
	 * at once while propLen counts down per property; the loop stops once fewer than two bytes
	 * remain, the size of the smallest property.
	 */
	public void getProperties() throws Exception {
		int propLen = computeRemainingLength();
		// Math.max covers an empty block: fieldLength(0) is 0, yet the zero length still took one
		// byte.
		remLen = remLen - Math.max(1, fieldLength(propLen)) - propLen;
		while (propLen >= FIELDLEN) {
			int propId = read();
			propLen--;
			switch (propId) {
			case 1:
				payloadFormatIndicator = read();
				propLen--;
				break;
			case 2:
				// Four-byte values are big-endian: bytes 0, 0, 1, 44 give 300, stored as 300000
				// ms.
				msgExpiryInterval = read() * BYTE * BYTE * BYTE + 
									read() * BYTE * BYTE +
									read() * BYTE +
									read();
				msgExpiryInterval = msgExpiryInterval * 1000;
				propLen -= 4;
				break;
			case 3:
				contentType = readNextField();
				propLen = propLen - FIELDLEN - contentType.length();
				break;
			case 8:
				responseTopic = readNextField();
				propLen = propLen - FIELDLEN - responseTopic.length();
				break;
			case 9:
				int rem = read() * BYTE + read();
				// Binary data has the same two-byte length prefix as a string but is kept as raw
				// bytes.
				correlationData = new byte[rem];
				for (int i = 0; i < rem; i++)
					correlationData[i] = (byte) read();
				propLen = propLen - 2 - correlationData.length;
				break;
			case 11:
				// The subscription identifier is a variable-length integer, so its size comes from
				// fieldLength rather than a fixed count.
				subscriptionIdentifiers = computeRemainingLength();
				propLen -= Math.max(1, fieldLength(subscriptionIdentifiers));
				break;
			case 17:
				int sessExp = read() * BYTE * BYTE * BYTE + 
							  read() * BYTE * BYTE +
							  read() * BYTE +
							  read();
				sessExp = sessExp * 1000;
				sessionExpInterval = (sessExp);
				propLen -= 4;
				break;
			case 21:
				authMethod = readNextField();
				propLen = propLen - FIELDLEN - authMethod.length();
				break;
			case 22:
				// Authentication data needs a method read earlier in this block or in an earlier
				// packet, since authMethod is never cleared.
				if (authMethod == null)
					throw new Exception("there can't be authentication data without authentication method");
				rem = read() * BYTE + read();
				authData = new byte[rem];
				for (int i = 0; i < rem; i++)
					authData[i] = (byte) read();
				propLen = propLen - 2 - authData.length;
				break;
			case 23:
				// Both request flags must be 0 or 1; any other byte fails the whole packet.
				int temp = read();
				if (temp == 0 || temp == 1)
					reqProblemInformation = temp;
				else
					throw new Exception("request problem information must be 0 or 1");
				propLen--;
				break;
			case 24:
				willDelayInterval = read() * BYTE * BYTE * BYTE + 
									read() * BYTE * BYTE +
									read() * BYTE +
									read();
				willDelayInterval = willDelayInterval * 1000;
				propLen -= 4;
				break;
			case 25:
				temp = read();
				if (temp == 0 || temp == 1)
					reqRespInformation = temp;
				else
					throw new Exception("request response information must be 0 or 1");
				propLen--;
				break;
			case 31:
				reasonString = readNextField();
				propLen = propLen - FIELDLEN - reasonString.length();
				break;
			case 33:
				receiveMaximum = (read() * BYTE + read());
				propLen -= 2;
				break;
			case 34:
				topicAliasMax = (read() * BYTE + read());
				propLen -= 2;
				break;
			case 35:
				topicAlias = (read() * BYTE + read());
				propLen -= 2;
				break;
			case 38:
				String key = readNextField();
				String value = readNextField();
				// A repeated key overwrites the earlier value, so later replies echo one value per
				// key; the 4 covers the two length prefixes.
				userProperty.put(key, value);
				propLen = propLen - key.length() - value.length() - 4;
				break;
			case 39:
				maxPacketSize = read() * BYTE * BYTE * BYTE + 
								read() * BYTE * BYTE + 
								read() * BYTE +
								read();
				propLen -= 4;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the CONNECT payload in protocol order (client id, then will properties, topic and
	 * message, then username, then password) and returns a CONNACK code. After each part remLen is
	 * checked, and fewer than two bytes left means the later optional fields are absent, so
	 * authorization runs with empty strings for them.
	 */
	public int getConnectPayload(int passwordFlag, int usernameFlag) throws Exception {
		// ClientId
		clientId = readNextField();

		// An empty client id is refused for a persistent session; with clean session 1 one is
		// derived from the peer address text after its first character, with dots turned into
		// hyphens.
		if (clientId.length() == 0 && cleanSession == 0)
			return REJECTED;
		else if (clientId.length() == 0 && cleanSession == 1)
			clientId = connectionSocket.getInetAddress().toString().substring(1).replace(".", "-");
		remLen = remLen - FIELDLEN - clientId.getBytes().length;

		if (remLen < 2)
			return broker.authorizedToConnect(clientId, "", "") ? AUTHORIZED : UNAUTHORIZED;

		// Will channel, QoS and retain
		if (willFlag) {
			if (protocolLevel == 5)
				getProperties();
			// Will topics are normalized like publish topics, lowercased with spaces as
			// underscores, and must not contain + or #.
			willTopic = readNextField().toLowerCase().replace(" ", "_");
			if (willTopic.matches(".*[#\\+]+.*"))
				throw new Exception("will topic cannot contain wildcard characters");

			willMessage = readNextField();
			// Removes both two-byte prefixes plus the UTF-8 sizes of topic and message.
			remLen = remLen - 2 * FIELDLEN - willTopic.getBytes().length - willMessage.getBytes().length;

			willPacketId++;
		}

		if (remLen < 2)
			return broker.authorizedToConnect(clientId, "", "") ? AUTHORIZED : UNAUTHORIZED;

		String username = "";
		if (usernameFlag != 0) {
			// Username
			username = readNextField();
			remLen = remLen - FIELDLEN - username.getBytes().length;
		}

		if (remLen < 2)
			return broker.authorizedToConnect(clientId, username, "") ? AUTHORIZED : UNAUTHORIZED;

		String password = "";
		if (passwordFlag != 0) {
			// Password
			password = readNextField();
		}

		return broker.authorizedToConnect(clientId, username, password) ? AUTHORIZED : UNAUTHORIZED;

	}

	/**
	 * Builds and writes CONNACK for the given code. The session present flag is 1 only for an
	 * accepted client with clean session 0 whose session the broker already holds. After writing,
	 * every refusal code becomes an exception so run closes the connection.
	 */
	public void sendConnack(int connackValue) throws Exception {
		try {
			byte[] response;
			ArrayList<Byte> propertiesList = new ArrayList<Byte>(); 
			
			if (protocolLevel == 5) {
				propertiesList = connackProperties(propertiesList);
				 
				byte [] properties = encodeProperties(propertiesList);
				
				// Remaining length covers the flags byte, the code byte and the property block;
				// properties.length is already one more than the block because of the spare first
				// byte of encodeProperties' array, which is also why the copy starts at 1.
				int remainLenTot = fieldLength(properties.length + 1);
				response = new byte [1 + remainLenTot + properties.length + 1];
	        	response = encodeRemainLength(response, properties.length + 1);
	        	
				int index = 1 + remainLenTot;
	        	if (connackValue == AUTHORIZED && cleanSession == 0 && broker.getSession(clientId) != null)
	    			response[index] = (byte) 1;
	    		else response[index] = (byte) 0;
	        	index++;
	        	response[index] = (byte) connackValue;
	        	index++;
	        	for (int i = 1; i < properties.length; i++) {
	        		response[index] = properties[i];
	        		index++;
	        	}
				
			} else {
				// A version 3.1.1 CONNACK is fixed at four bytes: type, remaining length 2,
				// session present, return code.
				response = new byte[4];
	        	response[1] = (byte) 2;
	        	
	    		if (connackValue == AUTHORIZED && cleanSession == 0 && broker.getSession(clientId) != null)
	    			response[2] = (byte) 1;
	    		else response[2] = (byte) 0;
	    		
	        	response[3] = (byte) connackValue;
			}
        	// CONNACK packet type (2) in the upper nibble
        	response[0] = (byte) (2 * LENFLAGS);
        	outToClient.write(response);

			switch (connackValue) {
			case REJECTED:
				throw new Exception("clientId rejected");
			case MALFORMED:
				throw new Exception("username or password malformed");
			case UNAUTHORIZED:
				throw new Exception("unauthorized");
			case RETAINNOTSUPPORTED:
				throw new Exception("Retain not supported");
			}

		} catch (Exception e) {
			throw new Exception("Connack error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Appends version 5 CONNACK properties as an identifier byte followed by its value and returns
	 * the same list. Multi-byte values are written big-endian by dividing and casting to byte,
	 * which keeps the low eight bits: maxPacketSize 268435455 becomes 15, 255, 255, 255.
	 */
	public ArrayList<Byte> connackProperties(ArrayList<Byte> b) {
		b.add((byte) 17);
		b.add((byte) ((sessionExpInterval / 1000) / (BYTE * BYTE * BYTE)));
		b.add((byte) ((sessionExpInterval / 1000) / (BYTE * BYTE)));
		b.add((byte) ((sessionExpInterval / 1000) / BYTE));
		b.add((byte) ((sessionExpInterval / 1000) % BYTE));
		
		b.add((byte) 33);
		b.add((byte) (receiveMaximum / BYTE));
		b.add((byte) (receiveMaximum % BYTE));
		
		b.add((byte) 36);
		b.add((byte) maxQos);
		
		b.add((byte) 37);
		b.add((byte) retainAvailable);
		
		b.add((byte) 39);
		b.add((byte) (maxPacketSize / (BYTE * BYTE * BYTE)));
		b.add((byte) (maxPacketSize / (BYTE * BYTE)));
		b.add((byte) (maxPacketSize / BYTE));
		b.add((byte) (maxPacketSize % BYTE));
		
		// An assigned client identifier is sent only when the id equals the address-derived form
		// built in getConnectPayload.
		if (clientId.equals(connectionSocket.getInetAddress().toString().substring(1).replace(".", "-"))) {
			b.add((byte) 18);
			b.add((byte) (clientId.length() / BYTE));
			b.add((byte) (clientId.length() % BYTE));
			byte[] client = clientId.getBytes();
			for (int i = 0; i < client.length; i++)
				b.add(client[i]);
		}
		
		b.add((byte) 34);
		b.add((byte) (topicAliasMax / BYTE));
		b.add((byte) (topicAliasMax % BYTE));
		
		if (reasonString != null) {
			b.add((byte) 31);
			byte[] k = reasonString.getBytes();
			b.add((byte) (k.length / BYTE));
			b.add((byte) (k.length % BYTE));
			for (int i = 0; i < k.length; i++)
				b.add(k[i]);
		}
		
		// Every stored user property is echoed, including ones kept from earlier packets.
		if (userProperty.size() > 0) {
			for (String key : userProperty.keySet()) {
				b.add((byte) 38);
				byte[] k = key.getBytes();
				b.add((byte) (k.length / BYTE));
				b.add((byte) (k.length % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
				k = userProperty.get(key).getBytes();
				b.add((byte) (k.length / BYTE));
				b.add((byte) (k.length % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
			}
		}
		
		b.add((byte) 40);
		b.add((byte) wildcardSubscription);
		
		b.add((byte) 41);
		b.add((byte) subscriptionIdentifiers);
		
		b.add((byte) 42);
		b.add((byte) sharedSubscription);
		
		// Server keep alive is sent back in seconds, the same value the client requested.
		b.add((byte) 19);
		b.add((byte) ((keepAliveTimer / 1000) / BYTE));
		b.add((byte) ((keepAliveTimer / 1000) % BYTE));
		
		if (authMethod != null) {
			b.add((byte) 21);
			b.add((byte) (authMethod.length() / BYTE));
			b.add((byte) (authMethod.length() % BYTE));
			byte[] k = authMethod.getBytes();
			for (int i = 0; i < k.length; i++)
				b.add(k[i]);
		}
		
		if (authData != null) {
			b.add((byte) 22);
			b.add((byte) (authData.length / BYTE));
			b.add((byte) (authData.length % BYTE));
			for (int i = 0; i < authData.length; i++)
				b.add(authData[i]);
		}
		
		return b;
	}
	
	/**
	 * Counts the 7-bit groups a variable-length integer needs: 127 gives 1, 200 gives 2, 16384
	 * gives 3. It returns 0 for 0, so callers that must encode a zero reserve the byte themselves.
	 */
	public static int fieldLength(int l) {
		int len = l;
		int toReturn = 0;
		while(len > 0) {
			len /= 128;
			toReturn++;
		}
		return toReturn;
	}

	/**
	 * Builds a PUBLISH for forwarding. payloadLen is the remaining length without properties
	 * (topic field, packet id when qos is non-zero, and message); at level 5 the encoded property
	 * block, minus the spare first byte of encodeProperties' array, is added. Layout: header,
	 * remaining length, topic, packet id, properties, message.
	 */
	public byte[] preparePropagation(int payloadLen, int qos, int dup, int retain, int packetId, String topic, String msg, ArrayList<Byte> propList) {
		int remainLenField; 
		
		byte [] props = new byte[1];
		byte[] toReturn;
		
		if (protocolLevel == 5) {
			props = encodeProperties(propList);
			
			int propertiesLen = props.length - 1;
			remainLenField = fieldLength(payloadLen + propertiesLen);
			toReturn = new byte[1 + remainLenField + payloadLen + propertiesLen];
	    	toReturn = encodeRemainLength(toReturn, payloadLen + propertiesLen);
	    
		} else {
			remainLenField = fieldLength(payloadLen);
			toReturn = new byte[1 + remainLenField + payloadLen];
	    	toReturn = encodeRemainLength(toReturn, payloadLen);
		}
		
		// Type 3 in the upper nibble plus the dup, qos and retain bits: qos 1 with retain 1 gives
		// 48 + 2 + 1 = 51.
		toReturn[0] = (byte) (PUBLISH * LENFLAGS + qos * 2 + dup * 8 + retain);
		
		int index = 1 + remainLenField;
    	toReturn[index] = (byte) (topic.getBytes().length / BYTE);
		toReturn[index + 1] = (byte) (topic.getBytes().length % BYTE);
		index += 2;
    	for (int i = 0; i < topic.getBytes().length; i++) {
    		toReturn[index] = topic.getBytes()[i];
    		index++;
    	}
    	// QoS 0 messages carry no packet id.
    	if (qos != 0) {
    		toReturn[index] = (byte) (packetId / BYTE);
    		toReturn[index + 1] = (byte) (packetId % BYTE);
    		index += 2;
    	}
	    	
		if (protocolLevel == 5) {
	    	for (int i = 1; i < props.length; i++) {
	    		toReturn[index] = props[i];
	    		index++;
	    	}
		}
    	
    	for (int i = 0; i < msg.getBytes().length; i++) {
    		toReturn[index] = msg.getBytes()[i];
    		index++;
    	}
	    	
    	return toReturn;
	}
	
	/**
	 * Handles an incoming PUBLISH: decodes retain and qos from the flags, reads topic, packet id
	 * and level 5 properties, takes the rest as the message, records it, updates retained state,
	 * forwards it, and only then acknowledges qos 1 with PUBACK and qos 2 with PUBREC.
	 */
	public void publishPacket(int flags) throws Exception {
		try {
			int retain = flags & 1;
			int qos = (flags & 6) / 2;
			if (qos == 3)
				throw new Exception("invalid qos");

			// len keeps the remaining length used for forwarding; at level 5 it is recomputed
			// below so incoming properties are excluded, since preparePropagation adds the
			// outgoing ones.
			int len = remLen;
			String topic = readNextField().toLowerCase().replace(" ", "_");
			if (topic.length() == 0)
				throw new Exception("topic length cannot be 0");
			if (topic.matches(".*[#\\+]+.*"))
				throw new Exception("publish topic cannot contain wildcard characters");
			
			remLen = remLen - FIELDLEN - topic.getBytes().length;
			int packetId = 0;
			if (qos != 0) {
				int packetIdMSB = read();
				int packetIdLSB = read();
				packetId = packetIdMSB * BYTE + packetIdLSB;
				remLen -= FIELDLEN;
			}
			
	        if (protocolLevel == 5) {
	        	getProperties();
	        	len = remLen + FIELDLEN + topic.getBytes().length + (qos != 0 ? FIELDLEN : 0);
	        }
			
			// Whatever is left after topic, id and properties is the message, so remLen must be
			// exact here or the next packet's bytes would be read as payload.
			byte[] tempMsg = new byte[remLen];
			for (int i = 0; i < remLen; i++)
				tempMsg[i] = (byte) read();
			String msg = new String(tempMsg, StandardCharsets.UTF_8);
			
			broker.ioWriteForced("client." + clientId.replace(" ", "_") + ".publish." + topic, msg);

			// Manage retain
			if (retain != 0) {
				// An empty retained message removes the retained message for the topic instead of
				// storing one.
				if (msg.length() == 0)
					broker.deleteRetainMessage(topic);
				else
					broker.addRetainMessage(len, qos, packetId, topic, msg);
			}
			
			
			ArrayList<Byte> propList = null;
			if (protocolLevel == 5)
				propList = publishProperties(propList);
			
			broker.propagateMessage(len, qos, 0, 0, packetId, topic, msg, propList);
			
			if (qos == 1)
				sendAckPacket(PUBACK * LENFLAGS, packetId);
			else if (qos == 2)
				sendAckPacket(PUBREC * LENFLAGS, packetId);
		} catch (Exception e) {
			throw new Exception("Publish error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Writes a packet id acknowledgement with the given first byte, used for PUBACK, PUBREC,
	 * PUBREL, PUBCOMP and version 3 UNSUBACK. At level 5 it adds reason code 0 and the reason and
	 * user properties. The packet is stored in the client's session under its id before it is
	 * written.
	 */
	public void sendAckPacket(int packetType, int packetId) throws IOException {
		try {
			byte[] response;
			ArrayList<Byte> propList = new ArrayList<Byte>(); 
			if (protocolLevel == 5) {
				propList = ackProperties(propList);
				
				byte[] props = encodeProperties(propList);
				
				int packetIdLen = 2;
				// Remaining length: 2 for the id plus props.length, which equals the reason byte
				// plus the property block because props has a spare first byte.
				int remainLenField = fieldLength(packetIdLen + props.length);
				response = new byte [1 + remainLenField + packetIdLen + props.length];
				response = encodeRemainLength(response, packetIdLen + props.length);
				
				int index = 1 + remainLenField;
				response[index] = (byte) (packetId / BYTE);
				response[index + 1] = (byte) (packetId % BYTE);
				response[index + 2] = (byte) 0;
				index += 3;
				for (int i = 1; i < props.length; i++) {
	        		response[index] = props[i];
	        		index++;
	        	}
				
			} else {
				response = new byte[4];
	        	response[1] = 2;
	        	response[2] = (byte) (packetId / BYTE);
	        	response[3] = (byte) (packetId % BYTE);
			}
        	response[0] = (byte) packetType;
        	broker.addMessageToSession(clientId, packetId, response);
			outToClient.write(response);
			
		} catch (Exception e) {
			throw new IOException("Sending acknowledgment error: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Appends the reason string and user properties, if any, for version 5 acknowledgements; with
	 * neither, the block encodes as a single zero length byte.
	 */
	public ArrayList<Byte> ackProperties(ArrayList<Byte> b) {
		if (reasonString != null) {
			b.add((byte) 31);
			byte[] k = reasonString.getBytes();
			b.add((byte) (k.length / BYTE));
			b.add((byte) (k.length % BYTE));
			for (int i = 0; i < k.length; i++)
				b.add(k[i]);
		}
		
		if (userProperty.size() > 0) {
			for (String key : userProperty.keySet()) {
				b.add((byte) 38);
				byte[] k = key.getBytes();
				b.add((byte) (key.length() / BYTE));
				b.add((byte) (key.length() % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
				k = userProperty.get(key).getBytes();
				b.add((byte) (k.length / BYTE));
				b.add((byte) (k.length % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
			}
		}
		return b;
	}

	/**
	 * Consumes a PUBACK and asks the broker to drop the stored message for that id. At level 5 a
	 * remaining length above 2 means a reason code follows and above 3 means properties follow;
	 * the three methods below use the same rule.
	 */
	public void receivePubackPacket() throws IOException {
		try {
			int packetIdMSB = read();
			int packetIdLSB = read();
			if (protocolLevel == 5 && remLen > 2) {
				read();
				if (remLen > 3)
	        		getProperties();
			}
			int packetId = packetIdMSB * BYTE + packetIdLSB;
			broker.delMessageFromSession(clientId, packetId);
		} catch (Exception e) {
			throw new IOException("Puback error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Step of an outgoing QoS 2 exchange: answers PUBREC with PUBREL, whose first byte 0x62
	 * carries the required flags 2.
	 */
	public void receivePubrecPacket() throws IOException {
		try {
			int packetIdMSB = read();
			int packetIdLSB = read();
			if (protocolLevel == 5 && remLen > 2) {
				read();
				if (remLen > 3)
	        		getProperties();
			}
			int packetId = packetIdMSB * BYTE + packetIdLSB;
			sendAckPacket(PUBREL * LENFLAGS + 2, packetId);
			broker.delMessageFromSession(clientId, packetId);
		} catch (Exception e) {
			throw new IOException("Pubrec error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Answers the client's PUBREL with PUBCOMP, completing a QoS 2 publish that this broker
	 * received.
	 */
	public void receivePubrelPacket() throws IOException {
		try {
			int packetIdMSB = read();
			int packetIdLSB = read();
			if (protocolLevel == 5 && remLen > 2) {
				read();
				if (remLen > 3)
	        		getProperties();
			}
			int packetId = packetIdMSB * BYTE + packetIdLSB;
			sendAckPacket(PUBCOMP * LENFLAGS, packetId);
			broker.delMessageFromSession(clientId, packetId);
		} catch (Exception e) {
			throw new IOException("Pubrel error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Last step of an outgoing QoS 2 exchange; nothing is sent back.
	 */
	public void receivePubcompPacket() throws IOException {
		try {
			int packetIdMSB = read();
			int packetIdLSB = read();
			if (protocolLevel == 5 && remLen > 2) {
				read();
				if (remLen > 3)
	        		getProperties();
			}
			int packetId = packetIdMSB * BYTE + packetIdLSB;
			broker.delMessageFromSession(clientId, packetId);
		} catch (Exception e) {
			throw new IOException("Pubcomp error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Errors while closing are ignored so the session cleanup after it still runs.
	 */
	public void closeConnection() {
		try {
			connectionSocket.close();
		} catch (IOException e) {
		}
		if (connected && cleanSession == 1)
			broker.deleteSession(clientId);
	}

	/**
	 * Reads a length-prefixed UTF-8 field: two big-endian length bytes, then that many bytes. For
	 * example 0, 4, M, Q, T, T gives MQTT; a zero length gives an empty string.
	 */
	public String readNextField() throws Exception {
		int fieldLenMSB = read();
		int fieldLenLSB = read();
		int fieldLen = fieldLenMSB * BYTE + fieldLenLSB;
		byte[] field = new byte[fieldLen];
		for (int i = 0; i < fieldLen; i++)
			field[i] = (byte) read();
		String s = new String(field, StandardCharsets.UTF_8);
		return s;
	}

	/**
	 * Writes n as a variable-length integer into mex from index 1, seven bits per byte, lowest
	 * group first, with bit 7 set on every byte but the last, and returns the same array. 321
	 * becomes 193, 2; 0 still writes one byte. The caller must size the array for the encoded
	 * bytes.
	 */
	public static byte[] encodeRemainLength(byte[] mex, int n) {
		byte[] toReturn = mex;
		int remLen = n;
		int index = 1;
		do {
			int encodedByte = remLen % 128;
			remLen = remLen / 128;
			if (remLen > 0)
				encodedByte = encodedByte | 128;
			toReturn[index] = (byte) encodedByte;
			index++;
		} while (remLen > 0);
		
		return toReturn;
	}

	/**
	 * Decodes a variable-length integer from the stream, the inverse of encodeRemainLength: 193, 2
	 * gives 65 + 2 * 128 = 321. A fifth byte fails the multiplier check and throws, capping the
	 * encoding at four bytes.
	 */
	public int computeRemainingLength() throws Exception {
		int multiplier = 1;
		int value = 0;
		int encodedByte;
		do {
			encodedByte = read();
			value += (encodedByte & 127) * multiplier;
			if (multiplier > 128 * 128 * 128)
				throw new Exception("malformed remaining length");
			multiplier *= 128;
		} while ((encodedByte & 128) != 0);

		return value;
	}

	/**
	 * A will QoS or retain bit without the will flag is refused, and will QoS 3 is invalid.
	 */
	public void checkConnFlags(int passwordFlag, int usernameFlag) throws Exception {
		if (!willFlag && (willQos != 0 || willRetain != 0))
			throw new Exception("Connect error: if willFlag is 0 also willQos and willRetain flags must be 0");
		if (willQos == 3)
			throw new Exception("Connect error: willQos invalid value");
	}

	/**
	 * Single byte reader behind every parser; end of stream becomes an exception that stops run's
	 * loop instead of -1 being taken as data.
	 */
	public int read() throws Exception {
		int nextByte = inFromClient.read();
		if (nextByte == -1)
			throw new Exception("Stream error: no more data to read");
		else
			return nextByte;
	}

	/**
	 * Builds a new list rather than appending to its argument, from the property fields last read
	 * from any packet of this client. Payload format and message expiry are always present; topic
	 * alias, response topic, correlation data, user properties and content type only when set.
	 */
	public ArrayList<Byte> publishProperties(ArrayList<Byte> b) {
		b = new ArrayList<Byte>();
		b.add((byte) 1);
		b.add((byte) payloadFormatIndicator);
		
		b.add((byte) 2);
		b.add((byte) (msgExpiryInterval / (BYTE * BYTE * BYTE)));
		b.add((byte) (msgExpiryInterval / (BYTE * BYTE)));
		b.add((byte) (msgExpiryInterval / BYTE));
		b.add((byte) (msgExpiryInterval % BYTE));
		
		if (topicAlias != 0) {
			b.add((byte) 35);
			b.add((byte) (topicAlias / BYTE));
			b.add((byte) (topicAlias % BYTE));
		}
		
		if (responseTopic != null) {
			b.add((byte) 8);
			byte[] k = responseTopic.getBytes();
			b.add((byte) (k.length / BYTE));
			b.add((byte) (k.length % BYTE));
			for (int i = 0; i < k.length; i++)
				b.add(k[i]);
		}
		
		if (correlationData != null) {
			b.add((byte) 9);
			b.add((byte) (correlationData.length / BYTE));
			b.add((byte) (correlationData.length % BYTE));
			for (int i = 0; i < correlationData.length; i++)
				b.add(correlationData[i]);
		}
		
		if (userProperty.size() > 0) {
			for (String key : userProperty.keySet()) {
				b.add((byte) 38);
				byte[] k = key.getBytes();
				b.add((byte) (k.length / BYTE));
				b.add((byte) (k.length % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
				k = userProperty.get(key).getBytes();
				b.add((byte) (k.length / BYTE));
				b.add((byte) (k.length % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
			}
		}
		
		b.add((byte) 11);
		int rem = fieldLength(subscriptionIdentifiers);
		byte [] resp = new byte[1 + rem];
		resp = encodeRemainLength(resp, rem);
		for (int i = 1; i < resp.length; i++)
			b.add(resp[i]);
		
		if (contentType != null) {
			b.add((byte) 3);
			byte[] k = contentType.getBytes();
			b.add((byte) (k.length / BYTE));
			b.add((byte) (k.length % BYTE));
			for (int i = 0; i < k.length; i++)
				b.add(k[i]);
		}
		return b;
	}
	
	/**
	 * Reads the packet id and level 5 properties, then filter and options pairs until the packet
	 * is used up. Each filter gets the low two bits of its options byte as granted QoS, or 128
	 * when isRegularTopic rejects it. The broker gets all filters at once, then SUBACK is sent,
	 * then retained messages for the filters are delivered.
	 */
	public void subscribePacket() throws Exception {
		try {
			int packetIdMSB = read();
			int packetIdLSB = read();
			int packetId = packetIdMSB * BYTE + packetIdLSB;
			remLen -= FIELDLEN;
			
			if (protocolLevel == 5)
				getProperties();

			if (remLen < 4)
				throw new Exception("subscribe packets must contain at least one topic");
			String topic = "";

			ArrayList<String> topics = new ArrayList<String>();
			ArrayList<Integer> maxQos = new ArrayList<Integer>();

			// Each entry is a two-byte length, the filter and one options byte, so the loop runs
			// while more than three bytes remain.
			while (remLen > 3) {
				topic = readNextField().toLowerCase().replace(" ", "_");
				topics.add(topic);
				int maxQ = read();
				if (isRegularTopic(topic))
					maxQos.add(maxQ & 3);
				else
					maxQos.add(128);

				remLen = remLen - FIELDLEN - topic.getBytes().length - 1;
			}

			broker.addSubscriber(topics, clientId, maxQos);

			sendSubackPacket(packetId, maxQos);

			ArrayList<Byte> propList = null;
			if (protocolLevel == 5)
				propList = publishProperties(propList);
			broker.sendRetainMessage(clientId, topics, propList);

		} catch (Exception e) {
			throw new Exception("Subscribe error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Writes SUBACK with one return code per filter in the order received. Version 3 uses
	 * remaining length 2 plus the code count; version 5 adds the ack properties, giving 2 +
	 * (props.length - 1) + the code count.
	 */
	public void sendSubackPacket(int packetId, ArrayList<Integer> qosList) throws Exception {
		try {
			byte[] response;
			ArrayList<Byte> propList = new ArrayList<Byte>(); 
			int index;
			
			if (protocolLevel == 5) {
				propList = ackProperties(propList);
				
				byte[] props = encodeProperties(propList);
				
				int propertiesLen = props.length + 1 + qosList.size();
				int remainLenField = fieldLength(propertiesLen);
				response = new byte [1 + remainLenField + propertiesLen];
				response = encodeRemainLength(response, propertiesLen);
				
				index = 1 + remainLenField;
				response[index] = (byte) (packetId / BYTE);
				response[index + 1] = (byte) (packetId % BYTE);
				index += 2;
				for (int i = 1; i < props.length; i++) {
	        		response[index] = props[i];
	        		index++;
	        	}

			} else {
				response = new byte[4 + qosList.size()];
	        	response[1] = (byte) (2 + qosList.size());
				index = 4;
	        	response[2] = (byte) (packetId / BYTE);
	        	response[3] = (byte) (packetId % BYTE);
			}
        	response[0] = (byte) (SUBACK * LENFLAGS);
			
			for (Integer topic : qosList) {
				response[index] = topic.byteValue();
				index++;
			}
			outToClient.write(response);
		} catch (Exception e) {
			throw new IOException("Sending suback error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Validates a topic filter. A shared filter $share/group/... needs at least three levels and
	 * no wildcard in the group. In any level + or # must stand alone, and # only in the last
	 * level: a/+/c and a/# pass, a/b+ and a/#/c fail. The -1 split limit keeps empty trailing
	 * levels.
	 */
	public boolean isRegularTopic(String topic) {
		String[] levels = topic.split("/", -1);
		if (levels != null) {
			if (levels.length > 0) {
				if (levels[0].equals("$share")) {
					if (levels.length < 3 || levels[1].contains("+") || levels[1].contains("#"))
						return false;
				}
			}
		}
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].contains("+") || levels[i].contains("#"))
				if (levels[i].length() > 1)
					return false;
			if (levels[i].contains("#"))
				if (i < levels.length - 1)
					return false;
		}
		return true;
	}

	/**
	 * Reads the packet id, then level 5 properties, then filters until remLen reaches 0, removing
	 * this client from each one with reason code 0. The at-least-one-topic check runs before the
	 * properties are subtracted.
	 */
	public void unsubscribePacket() throws Exception {
		try {
			int packetIdMSB = read();
			int packetIdLSB = read();
			int packetId = packetIdMSB * BYTE + packetIdLSB;
			remLen -= FIELDLEN;
			
			if (remLen < 3)
				throw new Exception("unsubscribe packets must contain at least one topic");
						
			if (protocolLevel == 5)
				getProperties();
			ArrayList<Integer> respCodes = new ArrayList<Integer>();
			
			while (remLen > 0) {
				String topic = readNextField().toLowerCase().replace(" ", "_");
				remLen = remLen - FIELDLEN - topic.getBytes().length;
				broker.removeSubscriber(topic, clientId);				
				respCodes.add(0);
			}
			
			// Version 5 needs per-topic reason codes; older levels get the plain two-byte id
			// acknowledgement with type 0xB0.
			if (protocolLevel == 5)
				sendUnsubackPacket(packetId, respCodes);
			else sendAckPacket(UNSUBACK * LENFLAGS, packetId);
		} catch (Exception e) {
			throw new Exception("Unsubscribe error: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Layout: 0xB0, remaining length, packet id, property block, one reason code per topic. The
	 * remaining length is props.length + 1 plus the codes, that is 2 for the id and props.length -
	 * 1 for the block. Stored in the session before writing, like other acknowledgements.
	 */
	public void sendUnsubackPacket(int packetId, ArrayList<Integer> respCodes) throws Exception {
		try {
			byte[] response;

			ArrayList<Byte> propList = new ArrayList<Byte>(); 
			propList = ackProperties(propList);
			
			byte[] props = encodeProperties(propList);
			
			int propertiesLen = props.length + 1;
			int remainLenField = fieldLength(propertiesLen + respCodes.size());
			response = new byte [1 + remainLenField + propertiesLen + respCodes.size()];
			response = encodeRemainLength(response, propertiesLen + respCodes.size());
        	response[0] = (byte) (UNSUBACK * LENFLAGS);
        	int index = 1 + remainLenField;
        	response[index] = (byte) (packetId / BYTE);
			response[index + 1] = (byte) (packetId % BYTE);
			index += 2;
			for (int i = 1; i < props.length; i++) {
        		response[index] = props[i];
        		index++;
        	}
		
			for (Integer i : respCodes) {
				response[index] = i.byteValue();
				index++;
			}

			broker.addMessageToSession(clientId, packetId, response);
			outToClient.write(response);
			
		} catch (Exception e) {
			throw new IOException("Sending unsuback error: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Publishes the stored will as if the client had sent it: len matches the forwarding length in
	 * publishPacket (topic field, message and a packet id when QoS is non-zero), retained state is
	 * updated the same way, and the message is written under a willpublish key before forwarding.
	 */
	public void sendWillMessage(int willQos, int dup, int packetId, String willTopic, String willMessage,
			int willRetain) {
		int len = FIELDLEN + willTopic.getBytes().length + willMessage.getBytes().length;
		if (willQos != 0)
			len += 2;

		ArrayList<Byte> propList = null;
		if (protocolLevel == 5)
			propList = publishProperties(propList);
		
		if (willRetain != 0) {
			if (willMessage.length() == 0)
				broker.deleteRetainMessage(willTopic);
			else
				broker.addRetainMessage(len, willQos, 0, willTopic, willMessage);
		}

		broker.ioWriteForced("client." + clientId.replace(" ", "_") + ".willpublish." + willTopic,
				willMessage.toString());
		broker.propagateMessage(len, willQos, willRetain, 0, packetId, willTopic, willMessage, propList);
	}

	/**
	 * Builds a version 5 DISCONNECT with reason code 142 and the disconnect properties, then hands
	 * it with this client id to the broker to send. Remaining length is properties.length: the
	 * reason byte plus the property block.
	 */
	public void disconnectPacket() throws Exception {
		try {
			byte[] response;

			ArrayList<Byte> propList = new ArrayList<Byte>(); 
			propList = disconnectProperties(propList);
			
			byte[] properties = encodeProperties(propList);
			
			int remainLenTot = fieldLength(properties.length);
			response = new byte [1 + remainLenTot + properties.length];
        	response = encodeRemainLength(response, properties.length);
        	
        	response[0] = (byte) (DISCONNECT * LENFLAGS);
        	
        	int index = 1 + remainLenTot;
        	response[index] = (byte) (142);
        	index++;
        	for (int i = 1; i < properties.length; i++) {
        		response[index] = properties[i];
        		index++;
        	}
			
			broker.sendDisconnectPacket(clientId, response);
			
		} catch (Exception e) {
			throw new Exception("Disconnect error: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Session expiry in seconds, then the reason string and user properties when present.
	 */
	public ArrayList<Byte> disconnectProperties(ArrayList<Byte> b) {
		b.add((byte) 17);
		b.add((byte) ((sessionExpInterval / 1000) / (BYTE * BYTE * BYTE)));
		b.add((byte) ((sessionExpInterval / 1000) / (BYTE * BYTE)));
		b.add((byte) ((sessionExpInterval / 1000) / BYTE));
		b.add((byte) ((sessionExpInterval / 1000) % BYTE));
		
		if (reasonString != null) {
			b.add((byte) 31);
			byte[] k = reasonString.getBytes();
			b.add((byte) (k.length / BYTE));
			b.add((byte) (k.length % BYTE));
			for (int i = 0; i < k.length; i++)
				b.add(k[i]);
		}
		
		if (userProperty.size() > 0) {
			for (String key : userProperty.keySet()) {
				b.add((byte) 38);
				byte[] k = key.getBytes();
				b.add((byte) (key.length() / BYTE));
				b.add((byte) (key.length() % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
				k = userProperty.get(key).getBytes();
				b.add((byte) (k.length / BYTE));
				b.add((byte) (k.length % BYTE));
				for (int i = 0; i < k.length; i++)
					b.add(k[i]);
			}
		}
		return b;
	}
	
	/**
	 * Consumes the reason code byte and properties of an AUTH packet, which can set the
	 * authentication method and data; no reply is written.
	 */
	public void authPacket() throws Exception {
		read();
		getProperties();
	}
	
	/**
	 * Returns an array with a spare byte at index 0, then the block length as a variable-length
	 * integer, then the property bytes; callers copy from index 1. An empty list yields the spare
	 * byte and 0, since Math.max reserves the one byte encodeRemainLength writes for zero.
	 */
	public static byte[] encodeProperties(ArrayList<Byte> propertiesList) {
		int lenProperties = Math.max(1, fieldLength(propertiesList.size()));
		byte [] properties = new byte[1 + lenProperties + propertiesList.size()];
		properties = encodeRemainLength(properties, propertiesList.size());
		
		int index = 1 + lenProperties;
		for (Byte b : propertiesList) {
			properties[index] = b;
			index++;
		}
		
		return properties;
	}

	/**
	 * These three setters replace connection state directly, so the parsing methods can run on a
	 * stream and packet state prepared outside run.
	 */
	public void setCleanSession(int n) {
		cleanSession = n;
	}

	public void setInputStream(InputStream in) {
		inFromClient = in;
	}

	public void setRemainingLength(int n) {
		remLen = n;
	}

}
