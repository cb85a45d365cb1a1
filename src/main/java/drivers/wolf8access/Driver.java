package drivers.wolf8access;

import com.raldabex.driverBase;

import java.util.HashMap;

/**
 * Wolf 8 Access. Only the plug-in (plugins.wolf8accessutil) is in this tree: it shows the I/O points
 * (connection, p&lt;n&gt;.mem, p&lt;n&gt;.mem.ok, p&lt;n&gt;.key, p&lt;n&gt;.k&lt;j&gt;.sn) but not the device protocol,
 * so the driver can not talk to a device and its initialization fails.
 */
public class Driver extends driverBase {

	/**
	 * Port 0: the driver opens no socket.
	 */
	static public final int DEFAULTSOCKETPORT = 0;
	static public final int COMMANDSQUEUESIZE = 256;
	static public final boolean SHUTDOWNWHENSLAVE = true;

	private static final int MAXPERIPH = 8;	// peripherals 0..7: the plug-in keys them by one digit

	public static int getMaxPeriph() {
		return MAXPERIPH;
	}

	// Initializer, returns false if failed
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		// This always fails: the error is logged and false is returned whatever config holds.
		errorLog("Wolf 8 Access [" + name + "] initialization failed - the device protocol is not available");
		return false;
	}

	// Main loop, returns false when finished
	public boolean loop() {
		// Returning false ends the loop on its first call.
		return false;
	}

	// Stop and clean
	public boolean end() {
		// There is nothing to release, so end always reports success.
		return true;
	}
}
