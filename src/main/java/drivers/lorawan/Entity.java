/*
 * Base for devices and gateways: holds the driver, id and prefix, and publishes values under
 * prefix + id + "." + suffix.
 */
package drivers.lorawan;

public class Entity {

	final Driver driver;
	final String prefix;
	public boolean discovered;
	public String id;

	Entity(String prefix, Driver driver, String id, boolean discovered) {
		this.prefix = prefix;
		this.driver = driver;
		this.id = id;
		this.discovered = discovered;
	}
	
	void ioWrite(String suffix, String value, boolean sendNow) {
		driver.ioWrite(prefix+id+"."+suffix, value, sendNow);
	}
}
