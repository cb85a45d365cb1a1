/*
 * Holds an integer address with a gateway name and gateway address; the constructor copies both
 * strings.
 */
package plugins.wsmeasure;

class EMSInterface {
	int address;
	String gatewayname;
	String gatewayaddress;
	
	EMSInterface(int address, String gatewayname, String gatewayaddress) {
		this.address = address;
		this.gatewayname = new String(gatewayname);
		this.gatewayaddress = new String(gatewayaddress);		
	}
}
