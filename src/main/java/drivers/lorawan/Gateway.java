/*
 * Gateway entity published under the "gw." prefix, holding a lower-cased MAC, an IP string, and
 * the address and port kept for pull data.
 */
package drivers.lorawan;

import java.net.InetAddress;
import java.util.Locale;

public class Gateway extends Entity {

	public String mac;
	public String ip;
	InetAddress pullDataAddress;
	int pullDataPort;
	
	public Gateway(Driver driver, String id, boolean discovered) {
		super("gw.",driver, id, discovered);
	}

	public void setMac(String mac) {
		this.mac = mac == null ? null : mac.toLowerCase(Locale.ENGLISH);
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Gateway [id=").append(id).append(", mac=").append(mac).append(", ip=").append(ip).append("]").toString();
	}

}
