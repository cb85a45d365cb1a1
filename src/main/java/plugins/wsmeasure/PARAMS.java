/*
 * Holds one reading of voltage, current, temperature and tanfi, stamped with construction time in
 * milliseconds.
 */
package plugins.wsmeasure;

class PARAMS {
	int voltage;
	int current;
	int temperature;
	int tanfi;
	long timestamp;
	
	public PARAMS(int v, int c, int t, int tanfi) {
		this.voltage = v;
		this.current = c;
		this.temperature = t;
		this.tanfi = tanfi;
		this.timestamp = System.currentTimeMillis();
	}
}
