/*
 * Holds a description, a type and integer-keyed areas; inside this package the name System hides
 * java.lang.System.
 */
package drivers.alert5;

import java.util.HashMap;

public class System {
	public HashMap<Integer, Area> areas;
	
	public String desc;
	public String type;
	
	public System(String desc, String type) {
		areas = new HashMap<>();
		
		this.type = type;
		this.desc = desc;
	}
}
