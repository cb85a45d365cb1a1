/*
 * Holds one Cayenne channel's number and type, resolving the type to a CayenneFormat and rejecting
 * unknown types.
 */
package drivers.lorawan;

public class CayenneChannel {
	
	int num;
	int type;
	CayenneFormat format;
	
	void setNum(int num) {
		this.num = num;
	}
	
	void setType(int type) throws Exception {
		this.type = type;
		this.format = CayenneFormat.get(type);
		if(format == null)
			throw new Exception("Unknown Cayenne type "+type);
	}
}
