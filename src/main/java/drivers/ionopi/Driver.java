/*
 * Runs the Iono Pi driver in remote mode only. init needs a host and passes the whole config to a
 * RemoteIonoPiWrapper. After that, loop, end and command each forward to that wrapper and turn its
 * exceptions into logged errors, and init and loop return false when that happens.
 */
package drivers.ionopi;

import com.raldabex.driverBase;

import java.util.HashMap;

/**
 * Iono Pi through its remote HTTP API (login, connect, subscribe, long-polled state, commands):
 * see RemoteIonoPiWrapper.
 */
public class Driver extends driverBase {

	static public final int DEFAULTSOCKETPORT = 0;
	static public final int COMMANDSQUEUESIZE = 256;
	static public final boolean SHUTDOWNWHENSLAVE = true;

	private String name;
	private IonoPiWrapper ionoPi;

	// Initializer, returns false if failed
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		String host = config.get("host");
		// An absent or empty host ends init before any wrapper is made, so ionoPi stays null.
		if (host == null || host.isEmpty()) {
			errorLog("Initialization failed - host not set (only the remote mode, through the Iono Pi HTTP API, is available)");
			return false;
		}
		ionoPi = new RemoteIonoPiWrapper();
		try {
			ionoPi.init(this, "remote", config);
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			return false;
		}
		ioWrite("connection", "online");
		return true;
	}

	// Main loop, returns false when finished
	public boolean loop() {
		try {
			return ionoPi.loop();
		} catch (Exception e) {
			errorLog("Exception in loop: " + e.getLocalizedMessage());
			return false;
		}
	}

	// Stop and clean
	public boolean end() {
		// ionoPi is null only when init stopped at the host check.
		if (ionoPi != null) ionoPi.end();
		ioWrite("connection", "offline");
		return true;
	}

	// Commands handler: led, o1..o4, oc1..oc3, accesscontrol.conf, clock
	public void command(String name, String value) {
		try {
			ionoPi.command(name, value);
		} catch (Exception e) {
			errorLog("Error executing command " + name + "=" + value + ": " + e.getLocalizedMessage());
		}
	}

	/**
	 * id is split at its last dot into command name and value, so "o1.1" runs command("o1", "1")
	 * and "a.b.c" runs command("a.b", "c"). An id with no dot, or whose only dot comes first, runs
	 * nothing. The answer is always empty.
	 */
	public String user(String session, String user, String id, HashMap<String, String> params) {
		int p = id.lastIndexOf('.');
		if (p > 0) command(id.substring(0, p), id.substring(p + 1));
		return "";
	}

	void doIoWrite(boolean forced, String id, String value) {
		if (forced) ioWriteForced(id, value);
		else ioWrite(id, value);
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog("Iono Pi [" + name + "] " + message);
	}
}
