/*
 * Holds the per-connection state for one client on the broker side: its credentials, socket, the
 * ThreadBroker serving it, two activity timestamps and an optional MQTTClientSession. The session
 * methods hand straight on to the session, so prepareSession must run before any of them, and
 * after deleteSession they fail until it runs again.
 */
package drivers.mqttbroker;

import java.net.Socket;

public class MQTTClient {
	private String username;
	private String password;

	private long lastMessage;
	private long lastSeen;

	private Socket socket;
	private MQTTClientSession session;
	
	private ThreadBroker trdb;
	

	public void closeConnection(){
		// Any error on close is ignored, including a NullPointerException when no socket was ever
		// set.
		try{socket.close();}catch(Exception e){}
	}
	
	public String getUsername(){
		return this.username;
	}
	
	public void setUsername(String user){
		this.username=user;
	} 
	
	public String getPassword(){
		return this.password;
	}
	
	public void setPassword(String pass){
		this.password=pass;
	} 
	
	public Socket getSocket(){
		return this.socket;
	}
	
	public ThreadBroker getThread(){
		return this.trdb;
	}
	
	public void setThread(ThreadBroker thread){
		this.trdb=thread;
	} 
	
	public void setConnected(Socket sock){
		this.socket=sock;
		// Passing 0 makes connecting refresh both lastSeen and lastMessage.
		this.updateLastSeenTimestamp(0);
	}
	
	public long getLastSeenTimestamp(){
		return this.lastSeen;
	}
	
	public long getMsgTimestamp(){
		return this.lastMessage;
	}
	
	public boolean isClosed(){
		// A client with no socket yet counts as closed.
		if (this.socket!=null){
			return this.socket.isClosed();	
		}
		return true;
	}

	public void updateLastSeenTimestamp(int packetType){
		long timestamp = System.currentTimeMillis();
		this.lastSeen = timestamp;
		// Only packet types 0 and 3 refresh lastMessage; any other type moves lastSeen alone.
		if (packetType==0 || packetType==3)
			this.lastMessage = timestamp;
	}

	public MQTTClientSession getSession(){
		return this.session;
	}
	
	public void prepareSession(boolean clean){
		// When clean is true, a fresh empty session replaces the old one; otherwise an existing
		// session keeps its subscriptions and pending messages.
		if (clean || this.session==null){
			this.session = new MQTTClientSession();
		}
	}
	
	public void deleteSession(){
		this.session=null;
	}
	
	public void addMessageToSession(String msgId,byte[] msg){
		this.session.addMessageToSession(msgId,msg);
	}
	
	public void delMessageFromSession(String packetId){
		this.session.delMessageFromSession(packetId);
	}
	
	public void addSubscriptionToSession(String topic,int maxQos){
		this.session.addSubscriptionToSession(topic,maxQos);
	}
	
	public int getMaxQos(String topic){
		return this.session.getMaxQos(topic);
	}
}
