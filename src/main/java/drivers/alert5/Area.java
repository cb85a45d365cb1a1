/*
 * Groups devices, keyed by integer, under one area description.
 */
package drivers.alert5;

import java.util.HashMap;

public class Area {
	public HashMap<Integer, Device> devices;
	
	public String desc;
	
	public Area(String desc) {
		devices = new HashMap<>();
		
		this.desc = desc;
	}
}
