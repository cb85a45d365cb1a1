/*
 * Holds a retained message's length, QoS, packet id and text, stamped with the time of
 * construction in milliseconds; no setters are provided, so none of these can change afterwards.
 */
package drivers.mqttbroker;

public class RetainMessage{
	
	private int len;
	private int qos;
	private int packetId;
	private String msg;
	private long timestamp;
	
	public RetainMessage(int l,int q,int p,String m){
		this.len=l;
		this.qos=q;
		this.packetId=p;
		this.msg=m;
		this.timestamp=System.currentTimeMillis();
	}
	
	public String getMessage(){
		return this.msg;
	}
	
	public int getPacketId(){
		return this.packetId;
	}
	
	public int getQos(){
		return this.qos;
	}
	
	public int getLen(){
		return this.len;
	}
	
	public long getTmsp(){
		return this.timestamp;
	}
}
