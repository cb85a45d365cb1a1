/*
 * Keeps one client's subscriptions, mapping each topic to its maximum QoS, and its pending publish
 * messages keyed by id; it returns those messages sorted by creation time.
 */
package drivers.mqttbroker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class MQTTClientSession {
	private HashMap<String,Integer> subscriptions = new HashMap<String,Integer>();
	private HashMap<String,MQTTPublishMessage> msgs = new HashMap<String,MQTTPublishMessage>();
	
	public void addMessageToSession(String msgId,byte[] msg){
		// Reusing an id replaces the earlier message and gives it a new timestamp.
		this.msgs.put(msgId, new MQTTPublishMessage(msg));
	}
	
	public void delMessageFromSession(String packetId){
		this.msgs.remove(packetId);
	}
	
	public void addSubscriptionToSession(String topic,int maxQos){
		this.subscriptions.put(topic,maxQos);
	}
	
	public int getMaxQos(String topic){
		// The stored Integer is unboxed, so a topic that was never added throws
		// NullPointerException.
		return this.subscriptions.get(topic);
	}
	
	public HashMap<String, MQTTPublishMessage> getMsgs(){
		return this.msgs;
	}
	
	public ArrayList<MQTTPublishMessage> getOrderedMessages(){
		Collection<MQTTPublishMessage> messages =  msgs.values();
		ArrayList<MQTTPublishMessage> listOfValues = new ArrayList<MQTTPublishMessage>(messages);
		// The list is sorted oldest first and is a copy, so sorting leaves the map untouched.
		Collections.sort(listOfValues);
		return listOfValues;
	}
}
