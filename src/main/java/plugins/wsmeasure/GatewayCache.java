/*
 * Holds one gateway's id, name, address, rack and sensor ids, and its enabled flag. The
 * constructor copies the strings, sets the sensor model and error to -1, and leaves the sensor
 * array null.
 */
package plugins.wsmeasure;

class GatewayCache {	
	int gatewayid;
	String name;
	String address;
	int rackid;
	int eqsensorid;
	int eqsensormodel;
	SensorCache[] sensors;
	boolean enabled;
	int error;
	
	public GatewayCache(
			int gatewayid,
			String name,
			String address,
			int rackId,
			int eqSensorId,
			boolean enabled) {
		this.gatewayid = gatewayid;
		this.name = new String(name);
		this.address = new String(address);
		this.rackid = rackId;
		this.eqsensorid = eqSensorId;
		this.eqsensormodel = -1;
		this.sensors = null;
		this.enabled = enabled;
		this.error = -1;
	}
}
