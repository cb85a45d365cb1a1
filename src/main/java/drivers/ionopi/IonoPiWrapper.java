package drivers.ionopi;

import java.util.HashMap;

/** The way the driver reaches an Iono Pi; RemoteIonoPiWrapper talks to its HTTP API. */
abstract class IonoPiWrapper {

	Driver driver;
	boolean wiegandBits = false;	// keep the bit count in wiegand values ("bits/hex")

	void init(Driver driver, String mode, HashMap<String, String> param) throws Exception {
		this.driver = driver;
		// A missing setting, or anything but "true" in any case, leaves this false.
		wiegandBits = Boolean.parseBoolean(param.get("wiegandbits"));
	}

	abstract boolean loop() throws Exception;

	abstract void end();

	abstract void command(String dp, String cmd) throws Exception;
}
