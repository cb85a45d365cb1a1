package drivers.mqttclient;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class Driver extends driverBase implements MqttCallback{
	// driver specific
	public final static int DEFAULTSOCKETPORT = 0;
	public final static int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;

	private String host;
	private boolean startupevents;
	private String name;

	private boolean online = false;
	private boolean resubscribe = false;

	private MqttClient client;
    private String username;
    private String password;
    private boolean cleanSession;
    private int connectTimeout = 30;
    private int keepAlive = 60;
    private int messageQos = 0;
    private boolean messageRetain;

    private HashMap<String, Integer> topicsList = new HashMap<String, Integer>();

    MqttDefaultFilePersistence mdfp;


	public boolean init(String name, HashMap<String, String> config) {
		try {
			super.init( name );

			this.name=name;
			// config driver host e port
			try{
				InetAddress inet = InetAddress.getByName(config.get("host"));
				int port= Integer.parseInt(config.get("port"));
				// Stored as "hostname:port"; for example host "broker" and port 1883 give
				// "broker:1883". A missing or non-numeric port fails init here.
				this.host = inet.getHostName() + ":" + port;
			} catch (Exception e) {  throw new Exception(name+": ioServersOption format error [" + name + "] - host ignored"); }

			//start up events
			this.startupevents = Boolean.parseBoolean(config.get("startupevents"));

			//set the servers username and password if they exist
			this.username = config.get("user");
			this.password = config.get("password");
			// if "clean session" is true, the user's subscriptions will be erased when he disconnects
			// if it's set to false, they'll remain in database
			this.cleanSession = Boolean.parseBoolean(config.get("cleansession"));
			// set connection timeout
			String temp = config.get("connecttimeout");
			// Negative values keep the default; a non-numeric value throws and fails init.
			if (temp != null)
				if(Integer.parseInt(temp)>=0)
					this.connectTimeout = Integer.parseInt(temp);
			// set keep alive
			temp = config.get("keepalive");
			if (temp != null)
				if(Integer.parseInt(temp)>=0)
					this.keepAlive = Integer.parseInt(temp);

			// set the persistence file - qos2
			this.mdfp = new MqttDefaultFilePersistence("qos2store/"+name+"-tcp"+host.replace(":", ""));

			// create the client
			client = new MqttClient("tcp://" + this.host, name, mdfp);
			// create an MQTT connect options object and set any options if required
            MqttConnectOptions options = new MqttConnectOptions();
            // Credentials are sent only when both user and password are configured.
            if (this.username!=null && this.password!=null){
	            options.setUserName(username);
	        	options.setPassword(this.password.toCharArray());
            }
            options.setCleanSession(this.cleanSession);
            // Paho reconnects on its own; loop() notices the gap and resubscribes afterwards.
            options.setAutomaticReconnect(true);
            options.setConnectionTimeout(this.connectTimeout);
            options.setKeepAliveInterval(this.keepAlive);
			// set the callback method
			client.setCallback(this);
			// The client connects before the subscriptions file is read, so a malformed file fails
			// init after connecting, and end() then disconnects.
			client.connect(options);

			// check for subscriptions from mqttsubscriptions-[name].ini
			HashMap<String, Integer> subsList = readSubsFile("mqttsubscriptions-"+name+".ini");
			// A missing file yields null, and the topic list stays empty.
			if (subsList != null){
				topicsList = subsList;
				makeSubscriptions();
			}
            // get the retain option
	        this.messageRetain = Boolean.parseBoolean(config.get("messageretain"));
	        // get the default qos
	        temp = config.get("messageqos");
			// Only later publishes are affected, and the value is not range-checked.
			if (temp != null)
				this.messageQos = Integer.parseInt(temp);

			String[] splitPort = host.split(":");
			messageLog("MQTTCLIENT - driver started with ip: " +splitPort[0]+" | port: " + 
					splitPort[1] + " | " +"startupevents: " + this.startupevents + " | " + "cleansession: " + this.cleanSession + " | " + 
					"connecttimeout: " + this.connectTimeout+ " | " + "keepalive: " + this.keepAlive + " | " +
					"messageretain: " + this.messageRetain + " | " + "messageqos: " + this.messageQos);

			return true;
		}
		catch	( Exception e ) { errorLog("Initialization failed - " + e.getLocalizedMessage()); end(); return false; }
	}


	public boolean loop() {
		if (!this.client.isConnected()){
			// Any disconnect marks a resubscribe, because the server may have dropped the
			// subscriptions.
			resubscribe = true;
			if (online){
				// This is written while online is still true, so the event is not suppressed.
				ioWrite("connection", "offline");
				online = false;
			}
			return false;
		}
		if(this.resubscribe){
			makeSubscriptions();
			resubscribe = false;
		}
		if (!online){
			// Setting online first lets these writes raise events even when startupevents is
			// false.
			online = true;
			ioWrite("connection", "online");
			for(String topic:topicsList.keySet()){
				ioWrite("subscribe."+topic.replace(" ", "_"),topicsList.get(topic)+"");
			}
		}

		sleep(1000);
		return true;
	}

	public boolean end() {
		String conn = userBase.ioGet(this.name + ".connection");
		// This avoids a second "offline" event when loop() already reported it.
		if(conn == null || !conn.equals("offline"))
			ioWrite("connection","offline");
		try{this.client.disconnect();}catch(Exception e){ }
		try{this.client.close();}catch(Exception e){}
		return true;
	}

	public String user(String session, String user, String userIP, HashMap<String,String> ioNames) {	return "";
	}

	/**
	 * Write event received.
	 * @param name	MQTT Broker topic
	 * @param value	MQTT Broker message
	 */
	public void command(String name, String value) {
		try{
			if(name.startsWith("publish.")){
				// "publish." is 8 characters, so "publish.home/temp" gives the topic "home/temp".
				String topic = name.substring(8);
				MqttMessage message = new MqttMessage(value.getBytes());
				message.setRetained(this.messageRetain);
				message.setQos(this.messageQos);
				client.publish(topic, message);
				ioWriteForced("publish."+topic, message.toString());
			}else if(name.startsWith("subscribe.")){
				String topic = name.substring(10);
				// Only QoS 0 to 2 is accepted; an invalid topic is ignored silently.
				if(value.equals("0") || value.equals("1") || value.equals("2")){
					// check for correct topic name
					if(isRegularTopic(topic)){
						//subscribe to a new topic to the server
						client.subscribe(topic,Integer.parseInt(value));
						//add it to the topics list and notify of the publish
						topicsList.put(topic, Integer.parseInt(value));
						ioWrite("subscribe."+topic, Integer.parseInt(value)+"");
					}
				}else if (value.equals("unsubscribe")){
					//unsubscribe to a subscribed topic
					client.unsubscribe(topic);
					// remove it and notify
					if(topicsList.containsKey(topic)){
						ioWrite("subscribe."+topic,"unsubscribe");
						topicsList.remove(topic);
					}
				}
			}
		}catch(Exception e){	}
	}

	/**
	 * Writes an io value; while offline, events are suppressed unless 'startupevents' is true.
	 */
	@Override
	protected void ioWrite(String name, String value) {
		if(!online && !startupevents)
			super.ioWriteNoEvents(name, value);
		else
			super.ioWrite(name, value);
	}

	/**
	 * READ SUBSCRIPTIONS FROM FILE
	 * 
	 * @param filePath	subscriptions file name
	 * 
	 * @return list of subscriptions and qos
	 */
	public HashMap<String, Integer> readSubsFile(String filePath) throws Exception {
		BufferedReader br = null;
		try {
			String coding = "UTF-8";
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),coding));
			String next = "";
			HashMap<String, Integer> toReturn = new HashMap<String, Integer>();
			while ((next = br.readLine()) != null) {
				if (next.trim().isEmpty())
					continue;
				// Each line holds the topic, one separator and a QoS digit; for example,
				// "home/+/temp 1" gives "home/+/temp" with QoS 1. A line under 2 characters, or a
				// bad QoS, rejects the whole file.
				String topic = next.substring (0, next.length()-2);
				char qos = next.charAt(next.length()-1);
				if (qos=='0' || qos=='1' || qos=='2'){
					// Topics that fail validation are dropped without an error.
					if(isRegularTopic(topic))
						toReturn.put(topic,Integer.parseInt(String.valueOf(qos)));
				}else
					throw new Exception("invalid qos");
			}
			return toReturn;
		} catch (FileNotFoundException e) {
			return null;
		}
		catch (Exception e){
			throw new Exception("exception while reading mqttsubscriptions.ini - "+ e.getLocalizedMessage());
		}finally{
			try{
				// br is null if opening failed; the resulting exception is swallowed.
				br.close();
			}catch(Exception e){}
		}
	}

	/**
	 * MQTT TOPIC TEST FUNCTION
	 * 
	 * @param topic	topic to test
	 * 
	 * @return boolean
	 */
	public boolean isRegularTopic(String topic){
		// The limit -1 keeps empty levels, so "a/" yields ["a",""]. A wildcard must fill a whole
		// level, and "#" may only be last; for example, "a+" and "a/#/b" are rejected.
		String[] temp = topic.split("/", -1);
		// reject malformed $share topics
		if (temp.length>0)
			if (temp[0].equals("$share")){
				// A "$share" topic needs at least three levels and a share name without wildcards.
				if (temp.length<3 || temp[1].contains("+") || temp[1].contains("#"))
					return false;
			}
		for(int i=0;i<temp.length;i++){
			if(temp[i].contains("+") || temp[i].contains("#"))
				if(temp[i].length()>1)
					return false;
			if(temp[i].contains("#") && i<(temp.length-1))
				return false;
		}
		return true;
	}


	/**
	 * MAKE SUBSCRIPTIONS TO CURRENT LIST OF TOPICS
	 */
	public void makeSubscriptions(){
		try{
			// topics and qos are parallel arrays, indexed together by i.
			String[] topics = new String[topicsList.size()];
			int[] qos = new int[topicsList.size()];
			int i = 0;
			for(String topic:topicsList.keySet()){
				topics[i] = topic;
				qos[i] = topicsList.get(topic);
				i++;
				topicsList.put(topic, topicsList.get(topic));
			}
			// All topics are sent in one call, and errors are ignored.
			client.subscribe(topics, qos);
		}catch(Exception e){}
	}

	// ACTIONS ON MQTT MESSAGES RECEIVED

	/**
	 * ACTION ON CONNECTION LOST
	 */
	@Override
	public void connectionLost(Throwable cause) {	}


	/**
	 * ACTION ON DELIVERY COMPLETE
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {	}


	/**
	 * ACTION ON MESSAGE RECEIVED
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// A message can arrive before loop() sets online, in which case its event is suppressed
		// unless startupevents is true.
		ioWrite("received."+topic,message.toString());	
	}
}
