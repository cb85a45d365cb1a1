package drivers.redscan;

import com.raldabex.driverBase;

import java.util.HashMap;

/**
 * OPTEX REDSCAN laser scanner: receives its RLS event messages over UDP (UDPEventsListener) on the I/O server port,
 * from the I/O server address only.
 */
public class Driver extends driverBase {

	static public final int DEFAULTSOCKETPORT = 0;
	static public final int COMMANDSQUEUESIZE = 256;
	static public final boolean SHUTDOWNWHENSLAVE = true;

	private String name;
	private UDPEventsListener listener;

	// Initializer, returns false if failed
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		String host = config.get("host");
		int port = 0;
		try {
			// A missing or non-numeric port throws here and leaves port at 0, which the check
			// below rejects.
			port = Integer.parseInt(config.get("port"));
		} catch (Exception e) {
		}
		if (host == null || port <= 0) {
			errorLog("Initialization failed - the scanner address and the events port must be set");
			return false;
		}
		// The listener runs on its own from here. loop only polls it once a second and returns
		// false once it stops, which ends the driver.
		listener = new UDPEventsListener(this, port, host);
		listener.start();
		return true;
	}

	// Main loop, returns false when finished
	public boolean loop() {
		sleep(1000);
		return listener.isRunning();
	}

	// Stop and clean
	public boolean end() {
		// The listener is null when init failed.
		if (listener != null) listener.end();
		return true;
	}

	@Override
	protected void ioWrite(String name, String value) {
		super.ioWrite(name, value);
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog("REDSCAN [" + name + "] " + message);
	}
}
