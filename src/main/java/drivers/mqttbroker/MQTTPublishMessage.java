/*
 * Wraps raw publish bytes together with their creation time in milliseconds and orders messages by
 * that time, oldest first.
 */
package drivers.mqttbroker;

public class MQTTPublishMessage implements Comparable<MQTTPublishMessage>{
	private byte[] message;
	private long timestamp;
	
	public MQTTPublishMessage(byte[] m){
		this.message = m;
		this.timestamp = System.currentTimeMillis();
	}
	
	public byte[] getMsg(){
		return this.message;
	}
	
	public long getTmsp(){
		return this.timestamp;
	}
	@Override
	public int compareTo(MQTTPublishMessage o) {
		// Comparing explicitly rather than subtracting avoids long-to-int overflow, and equal
		// times return 0.
		if(this.timestamp > o.getTmsp()){
			return 1;
		}
		if(this.timestamp < o.getTmsp()){
			return -1;
		}
		return 0;
	}
}
