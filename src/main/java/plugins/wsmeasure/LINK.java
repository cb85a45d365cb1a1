/*
 * Pairs two object ids as a left end and a right end, each with its own Modbus address.
 */
package plugins.wsmeasure;

class LINK {
	String objIdLeft;
	int modbusAddressLeft;
	String objIdRight;
	int modbusAddressRight;
	
	public LINK(String objIdLeft,
			int modbusAddressLeft,
			String objIdRight,
			int modbusAddressRight) {
		this.objIdLeft = objIdLeft;
		this.modbusAddressLeft = modbusAddressLeft;
		this.objIdRight = objIdRight;
		this.modbusAddressRight = modbusAddressRight;		
	}
}
