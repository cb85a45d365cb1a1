package drivers.sonos;

import com.raldabex.Configuration;
import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Sonos audio systems driver
 *
 */
public class Driver extends driverBase {

  // driver configuration constants
  public static final int DEFAULTSOCKETPORT = 0;
  public static final int COMMANDSQUEUESIZE = 256;
  public static final boolean SHUTDOWNWHENSLAVE = false;

  // communication constants
  private static final String BROADCAST_ADDR = "239.255.255.250";
  private static final int DISCOVER_PORT = 1900;
  private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:ZonePlayer:1";
  private static final String DISCOVER_MESSAGE = "M-SEARCH * HTTP/1.1\r\n" +
                                                         "HOST: " + BROADCAST_ADDR + ":" + DISCOVER_PORT + "\r\n" +
                                                         "ST: " + SEARCH_TARGET + "\r\n" +
                                                         "MAN: \"ssdp:discover\"\r\n" +
                                                         "MX: 2\r\n" +
                                                         "\r\n";
  final static int RESPONSE_TIMEOUT = 5000;
  final static XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
  static {
    // device responses must not resolve external entities
    XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }
  final static int EVENTS_LOCAL_PORT = 1077;

  // internal constants
  private final static int POLL_TIME = 40000;
  private final static int DISCOVERY_INTERVAL = 600000;

  // instance variables
  private String name; // driver instance name
  private boolean genEvent; // generate event flag
  String localHost; // hostname used in events subscriptions
  private ServerSocket eventsSocket; // socket to receive events from players
  private long lastDiscovery; // last discovery timestamp
  private long lastCommand; // last command timestamp
  private int subscribeFails = 0; // subscriptions error count
  /**
   * A concurrent map is used because background discovery adds players while loop() iterates the
   * map.
   */
  private Map<String,Player> players = new ConcurrentHashMap<String,Player>(); // map of players by ID

  /**
   * Initializes object instance.
   * @param name driver instance name.
   * @param config drivers configuration parameters
   * @return true on success, false otherwise
   */
  public boolean init(String name, HashMap<String,String> config) {
    super.init(name);
    this.name = name;
    try {
      // init localhost
      localHost = config.get("localhost");
      if (localHost == null) {
        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
        while (nis.hasMoreElements() && localHost == null) {
          NetworkInterface ni = nis.nextElement();
          for (InterfaceAddress addr : ni.getInterfaceAddresses()) {
            if (addr.getAddress().isSiteLocalAddress()) {
              localHost = addr.getAddress().getHostAddress();
              break;
            }
          }
        }
        if (localHost == null) throw new Exception("Warning: no valid localhost found.");
      }
      messageLog("Using localhost: " + localHost);

      // discovery
      try {
        discover();
      }
      catch (IOException e) {
        throw new Exception("Discovery error: "+e);
      }
      if (players.isEmpty()) {
        throw new Exception("No player found");
      }
      else {
        for (Player p : players.values()) messageLog("Found player: "+p.getId()+" ("+p.getBaseUrl()+")");
      }

      // generate event for input fields
      genEvent = Boolean.parseBoolean(config.get("startupevents"));

      // get initial state
      try {
        // Initial state is written with events only when "startupevents" is "true". A missing key
        // parses as false.
        for (Player p : players.values()) p.getState();
      }
      catch (Exception e) {
        throw new Exception("Get state error: "+e);
      }

      // create events socket
      try {
        eventsSocket = new ServerSocket(EVENTS_LOCAL_PORT);
        // accept() blocks at most POLL_TIME, so a pass with no incoming event takes up to 40 s.
        eventsSocket.setSoTimeout(POLL_TIME);
      }
      catch (IOException e) {
        throw new Exception("Error creating events socket: "+e);
      }

      // now we can write events
      genEvent = true;

      // notify connection
      ioWrite("connection","online");

      return true;
    } catch (Exception e) {
      errorLog("Initialization failed - "+e.getLocalizedMessage());
      // A failure anywhere releases the events socket and reports "offline". Events are suppressed
      // if genEvent is still false.
      end();
      return false;
    }
  }

  /**
   * Discover Sonos systems in local network (see UPnP).
   * @throws IOException on socket error.
   */
  private void discover() throws IOException {
    if (Configuration.verboseLog) messageLog("Looking for players...");
    DatagramSocket sock = null;
    try {
      // create socket to send the broadcast M-SEARCH message
      sock = new DatagramSocket();

      // create and send 'M-SEARCH'
      byte[] bytes = DISCOVER_MESSAGE.getBytes(Charset.forName("UTF-8"));
      DatagramPacket discoverPacket = new DatagramPacket(bytes,bytes.length);
      discoverPacket.setAddress(InetAddress.getByName(BROADCAST_ADDR));
      discoverPacket.setPort(DISCOVER_PORT);
      sock.send(discoverPacket);
      // The timeout applies per receive, so a steady stream of replies extends discovery. MX: 2
      // asks devices to answer within 2 s, well inside the 5 s window.
      sock.setSoTimeout(RESPONSE_TIMEOUT);

      // wait for responses
      try {
        // The loop ends only when no reply arrives within RESPONSE_TIMEOUT. Any other exception
        // leaves lastDiscovery unchanged.
        while (true) {
          // Replies longer than 1536 bytes are truncated.
          byte[] buff = new byte[1536];
          DatagramPacket respPacket = new DatagramPacket(buff,buff.length);
          sock.receive(respPacket);
          String location = getLocation(respPacket);
          if (location != null && location.length() > 8) {
            String room = getRoomName(location);
            if (room != null) {
              String baseUrl = location.substring(0,location.indexOf('/',8));
              Player p = new Player(this,room,baseUrl);
              // The first player seen for an ID is kept, so a later discovery does not replace a
              // player's existing state.
              if (!players.containsKey(p.getId())) players.put(p.getId(),p);
            }
          }
        }
      }
      catch (SocketTimeoutException e) {
        lastDiscovery = System.currentTimeMillis();
      }
    }
    finally {
      if (sock != null) try { sock.close(); } catch (Exception ignore) {}
    }
  }

  /**
   * Extracts 'location' from discover response message (if present).
   * @param packet discover response message packet.
   * @return extracted 'location' if present, null otherwise.
   */
  private String getLocation(DatagramPacket packet) {
    String data = new String(packet.getData(),Charset.forName("UTF-8"));
    String location = null;
    String st = null;
    String[] lines = data.split("\n");
    for (String line : lines) {
      // Header names match case-insensitively, while the value comes from the untouched line so
      // the URL keeps its case. trim() also drops the "\r" left by splitting on "\n".
      String lineLC = line.trim().toLowerCase();
      if (lineLC.startsWith("location:")) {
        try {
          // Only the first colon is the header separator, so colons inside the URL stay in the
          // value.
          location = line.substring(line.indexOf(':')+1).trim();
        }
        catch (Exception ignore) {}
      }
      else if (lineLC.startsWith("st:")) {
        try {
          st = line.substring(line.indexOf(':')+1).trim();
        }
        catch (Exception ignore) {}
      }
    }
    if (location != null && st != null) {
      // Replies for other search targets are ignored even when they carry a location.
      if (st.contains(":ZonePlayer:")) {
        return location;
      }
    }
    return null;
  }

  /**
   * Read information for given 'location' URL and extract
   * room name if present and Media Renderer is supported by device.
   * @param location URL to get room name info.
   * @return room name if present, null otherwise.
   */
  private String getRoomName(String location) {
    HttpURLConnection connection = null;
    XMLEventReader eventReader = null;
    BufferedReader reader = null;
    try {
      connection = (HttpURLConnection)new URL(location).openConnection();
      reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),Charset.forName("UTF-8")));
      eventReader = XML_INPUT_FACTORY.createXMLEventReader(reader);
      String roomName = null;
      boolean hasMediaRenderer = false;
      boolean inDevice = false;
      boolean inDeviceList = false;
      while (eventReader.hasNext()) {
        XMLEvent event = eventReader.nextEvent();
        if(event.isStartElement()) {
          StartElement startElement = event.asStartElement();
          String tag = startElement.getName().getLocalPart();
          // Parsing starts at the first device element. A roomName counts only if it comes
          // directly as text; an empty element leaves it null.
          if (!inDevice) {
            if (tag.equalsIgnoreCase("device")) inDevice = true;
          }
          else {
            if (roomName == null && tag.equalsIgnoreCase("roomName")) {
              if (eventReader.hasNext()) {
                event = eventReader.nextEvent();
                if (event.isCharacters()) {
                  roomName = event.asCharacters().getData();
                }
              }
            }
            if (!inDeviceList) {
              if (tag.equalsIgnoreCase("deviceList")) inDeviceList = true;
            }
            else {
              // Only deviceType inside a deviceList is checked, so the top-level device's own type
              // never counts. Parsing stops at the first MediaRenderer, so a roomName after it is
              // not read.
              if (tag.equalsIgnoreCase("deviceType")) {
                if (eventReader.hasNext()) {
                  event = eventReader.nextEvent();
                  if (event.isCharacters()) {
                    String dt = event.asCharacters().getData();
                    if (dt.contains(":MediaRenderer:")) {
                      hasMediaRenderer = true;
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        else if (inDevice && event.isEndElement()) {
          EndElement endElement = event.asEndElement();
          String tag = endElement.getName().getLocalPart();
          if (tag.equalsIgnoreCase("deviceList")) inDeviceList = false;
        }
      }
      // A device is kept only with both a room name and an embedded MediaRenderer. A fetch or
      // parse error also yields null and the device is skipped.
      if (hasMediaRenderer) return roomName;
      else return null;
    }
    catch (Exception e) {
      return null;
    }
    finally {
      if (reader != null) try { reader.close(); } catch (Exception ignore) {}
      if (eventReader != null) try { eventReader.close(); } catch (Exception ignore) {}
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Driver operation loop.
   * @return true on success, false otherwise.
   */
  public boolean loop() {
    Socket sock = null;
    try {
      // try discovery if it is time to
      if (lastDiscovery < (System.currentTimeMillis()-DISCOVERY_INTERVAL)) {
        new Thread() {
          @Override
          public void run() {
            try {
              discover();
            } catch (Exception e) {
              errorLog("Discovery error: "+e);
            }
          }
        }.start();
      }

      // establish subscriptions for all players
      if (subscribeFails < 4) {
        try {
          for (Player p : players.values()) p.subscribe();
          // receive events
          try {
            sock = eventsSocket.accept();
            BufferedWriter bw = null;
            try {
              bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(),Charset.forName("UTF-8")));
              // The notification body is never read. The connection only wakes the loop, and the
              // state refresh below picks up the change.
              bw.write("HTTP/1.1 200 OK\r\n");
              bw.write("\r\n");
              bw.flush();
            }
            finally {
              if (bw != null) try { bw.close(); } catch (Exception ignore) {}
            }
          }
          catch (SocketTimeoutException ignore) {}
        }
        catch (Exception e) {
          subscribeFails++;
          sleep(1000); // no hurry
        }
      }
      else {
        // Polling runs every 300 ms for 3 s after a command, then relaxes to 1 s.
        if (lastCommand < (System.currentTimeMillis()-3000)) {
          sleep(1000);
        }
        else {
          sleep(300); // wait to avoid flooding
        }
      }

      // refresh states status
      for (Player p : players.values()) {
        try {
          p.getState();
        } catch (Exception e) {
          if (Configuration.verboseLog) errorLog("Error getting '"+p.getId()+"' player state: "+e);
          // An unreachable player stays in the map and is retried on every pass.
          p.setReachable(false);
        }
      }

      return true;
    }
    catch (Exception e) {
      errorLog("Error in loop: "+e);
      sleep(1000); // no hurry
      return false;
    }
    finally {
      if (sock != null) try { sock.close(); } catch (Exception ignore) {}
    }
  }

  /**
   * Releases resources.
   * @return true on success, false otherwise
   */
  public boolean end() {
    if (eventsSocket != null) {
      try {
        eventsSocket.close();
      }
      catch (Exception ignore) {}
    }
    ioWrite("connection","offline");
    return true;
  }

  /**
   * Processes user actions on Panel.
   * @param session user session ID.
   * @param user user ID.
   * @param id action identifier.
   * @param fields update fields information.
   * @return response.
   */
  public String user(String session, String user, String id, HashMap<String,String> fields) {
    try {
      // The command is everything before the second dot and the value is the rest, so
      // "kitchen.volume.30" gives command "kitchen.volume" and value "30". With fewer than two
      // dots the search yields -1, substring throws, and the error is only logged.
      int sep = id.indexOf('.',id.indexOf('.')+1);
      String cmd = id.substring(0,sep);
      String value = id.substring(sep+1);
      command(cmd,value);
    }
    catch (Exception e) {
      errorLog("Error executing user command '"+id+"': "+e.getLocalizedMessage());
    }
    return "";
  }

  /**
   * Executes device commands.
   * @param name command name.
   * @param value command value.
   */
  public void command(String name, String value) {
    try {
      if (Configuration.verboseLog) messageLog("Command: "+name+" = "+value);
      Player p = null;
      String cmd = null;
      int dot = name.indexOf('.');
      // Requiring dot > 0 rules out an empty player ID. Everything after the first dot goes to the
      // player as its command, so "kitchen.volume" targets player "kitchen" with "volume".
      if (dot > 0) {
        String id = name.substring(0,dot);
        cmd = name.substring(dot+1);
        p = players.get(id);
      }
      if (p != null) {
        p.command(cmd,value);
        lastCommand = System.currentTimeMillis();
      }
      else throw new Exception("unknown command");
    }
    catch (Exception e) {
      errorLog("Error executing command '"+name+" = "+value+"': "+e.getLocalizedMessage());
    }
  }

  /**
   * Updates database inputs values (inputs fields table),
   * generating events only when enabled.
   * @param name field name.
   * @param value field value.
   */
  @Override
  public void ioWrite(String name, String value) {
    // Events are off until initialization finishes, unless "startupevents" is enabled.
    if (genEvent) super.ioWrite(name, value);
    else super.ioWriteNoEvents(name, value);
  }

  /**
   * Updates UI fields with given data.
   * @param id field name.
   * @param attr attribute name (see 'Panel HTML Interface').
   * @param value data value.
   */
  @Override
  public void uiSet(String id, String attr, String value) {
    super.uiSet(id, attr, value);
  }

  @Override
  public void messageLog(String message) {
    // Every log line gets the instance name so several driver instances can be told apart.
    super.messageLog(message+" ["+name+"]");
  }

  @Override
  public void errorLog(String message) {
    super.errorLog(message+" ["+name+"]");
  }
}
