/*
 * Loads driver classes named "drivers.<type>.Driver" by reflection, caches their settings and the
 * methods found by name and exact signature, and runs one driver instance for each configured I/O
 * server. isDriver validates and caches a type, register maps a server name to that type, and
 * monitor then creates an instance and calls init once, loop repeatedly until the monitor's quit
 * flag is set, and finally end. After the first successful loop it marks the server initialized
 * and fires startup events. It registers with PluginsWrapper when a user method exists and starts
 * a CommandDispatcher thread when a command method exists. The dispatcher passes queued
 * "name=value" strings to command and refreshes a heartbeat that the monitor loop checks for a
 * 60-second stall.
 */
package com.raldabex;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DriversWrapper {
	
	/**
	 * Reflective description of one driver type: public fields with the listed names override the
	 * defaults below, and methods are accepted only when declared on the driver class itself with
	 * exactly the expected signature.
	 */
	private static class driverData {
		private Integer defaultSocketPort = 0;
		private Integer commandsQueueSize = 256;
		private Boolean shutdownWhenSlave = true;
		private Method init = null;
		private Method loop = null;
		private Method end = null;
		private Method command = null;
		private Method user = null;
		private Class<?> classObject = null;

		driverData(String type) throws Exception {
			// The no-argument instance exists only so that field values can be read from it.
			this.classObject = Class.forName("drivers." + type + ".Driver");
			Object oo = this.classObject.newInstance();
			// If the instance is not a driverBase, nothing is picked up, init/loop/end stay null
			// and the constructor throws "undefined methods".
			if (oo instanceof driverBase) {
				Field[] fields = this.classObject.getFields();
				for (int i = 0; i < fields.length; i++) {
					Field f = fields[i];
					String name = f.getName();
					if (name.equals("DEFAULTSOCKETPORT")) {
						this.defaultSocketPort = (Integer) f.getInt(oo);
					}
					else if (name.equals("COMMANDSQUEUESIZE")) {
						this.commandsQueueSize = (Integer) f.getInt(oo);
					}
					else if (name.equals("SHUTDOWNWHENSLAVE")) {
						this.shutdownWhenSlave = (Boolean) f.getBoolean(oo);
					}
					else if (name.equals("WEBOBJECTS")) {
						Configuration.addWebObjects(type, (String[]) f.get(oo));
					}
				}
				Method[] methods = this.classObject.getMethods();
				for (int i = 0; i < methods.length; i++) {
					Method m = methods[i];
					String name = m.getName();
					// getMethods also returns inherited public methods; this check keeps only
					// those declared by the driver class, so base-class versions never qualify.
					if (m.getDeclaringClass().equals(this.classObject)) {
						Type rettype = m.getGenericReturnType();
						Type[] paramtypes = m.getGenericParameterTypes();
						if (name.equals("init")) {
							// init must be boolean init(String, HashMap<String, String>); any
							// other shape leaves it null and the type is rejected below.
							if (rettype.equals(Boolean.TYPE) && paramtypes.length == 2 && paramtypes[0].equals(String.class)
							&& ((ParameterizedType) paramtypes[1]).getRawType().equals(HashMap.class)
							&& ((ParameterizedType) paramtypes[1]).getActualTypeArguments().length == 2
							&& ((ParameterizedType) paramtypes[1]).getActualTypeArguments()[0].equals(String.class)
							&& ((ParameterizedType) paramtypes[1]).getActualTypeArguments()[1].equals(String.class)) {
								this.init = m;
							}
						}
						else if (name.equals("loop")) {
							if (rettype.equals(Boolean.TYPE) && paramtypes.length == 0) {
								this.loop = m;
							}
						}
						else if (name.equals("end")) {
							if (rettype.equals(Boolean.TYPE) && paramtypes.length == 0) {
								this.end = m;
							}
						}
						else if (name.equals("command")) {
							// command must be void command(String, String) and is optional.
							if (rettype.equals(Void.TYPE) && paramtypes.length == 2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class)) {
								this.command = m;
							}
						}
						else if (name.equals("user")) {
							// user must be String user(String, String, String, HashMap<String,
							// String>) and is optional.
							if (rettype.equals(String.class) && paramtypes.length == 4 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class) && paramtypes[2].equals(String.class)
							&& ((ParameterizedType) paramtypes[3]).getRawType().equals(HashMap.class)
							&& ((ParameterizedType) paramtypes[3]).getActualTypeArguments().length == 2
							&& ((ParameterizedType) paramtypes[3]).getActualTypeArguments()[0].equals(String.class)
							&& ((ParameterizedType) paramtypes[3]).getActualTypeArguments()[1].equals(String.class)) {
								this.user = m;
							}
						}					
					}
				}
			}
			if (this.defaultSocketPort == null || this.commandsQueueSize == null || this.shutdownWhenSlave == null) {
				throw new Exception(type + " driver error: undefined fields");
			}
			else if (this.init == null || this.loop == null || this.end == null) {
				throw new Exception(type + " driver error: undefined methods");
			}
		}
	}
	
	/**
	 * Type cache keyed by the lower-cased type name; a type appears here only after its driverData
	 * was built without error.
	 */
	private static Hashtable<String, driverData> typeCache = new Hashtable<String, driverData>();
	/**
	 * Maps an I/O server name to its driver type; monitor resolves its driver through this table.
	 */
	private static Hashtable<String, String> nameCache = new Hashtable<String, String>();
	private driverData driver;
	private Object driverInstance;
	CommandDispatcher commandDispatcher;
	/**
	 * Starts at Long.MAX_VALUE so the monitor's timeout test stays false until the dispatcher
	 * records its first time.
	 */
	private long commandHeartbeat = Long.MAX_VALUE;
	String ioServerName = "unknown";
	
	/**
	 * Returns true at once for a cached type; otherwise requires Driver.class to be found through
	 * RaldabexFile and driverData to build. Any exception, including a load or signature failure,
	 * yields false and caches nothing.
	 */
	static boolean isDriver(String type) {
		boolean registered = false;
		try {
			type = type.toLowerCase();
			if (typeCache.containsKey(type)) {
				registered = true;
			}
			else {	
				RaldabexFile hf = new RaldabexFile("drivers", type + File.separator + "Driver.class");
				if (hf.getFile() != null) {
					typeCache.put(type, new driverData(type));
					registered = true;
				}
			}
		}
		catch (Exception e) {
			registered = false;
		}
		return registered;
	}

	/**
	 * Records the name only for an already cached type, and does not lower-case it, so isDriver
	 * must have accepted the same lower-case type first.
	 */
	static void register(String name, String type) {
		if (typeCache.containsKey(type)) {
			nameCache.put(name, type);
		}
	}
	
	/**
	 * Unboxes the cached value; an uncached type yields a null entry and a NullPointerException.
	 */
	static int myDefaultSocketPort(String type) throws Exception {
		return typeCache.get(type).defaultSocketPort;
	}

	static int myCommandsQueueSize(String type) throws Exception {
		return typeCache.get(type).commandsQueueSize;
	}

	static boolean myShutdownWhenSlave(String type) throws Exception {
		return typeCache.get(type).shutdownWhenSlave;
	}
	
	/**
	 * Any exception, including the case where the driver has no user method, returns an empty
	 * string.
	 */
	String user(String session, String user, String id, HashMap<String, String>fields) {
		Object[] params = {session , user, id, fields};
		try {
			return (String) this.driver.user.invoke(this.driverInstance, params);
		} catch (Exception e) {return "";}
	}
	
	/**
	 * Runs on the caller's thread and returns only after the driver has stopped.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		try {
			SystemState.ioServersInitializedSet(ioIndex, false);
			this.ioServerName = Configuration.ioServersName.elementAt(ioIndex);		
			// Requires register to have mapped this server name to a cached type; otherwise the
			// null lookup ends up in the generic catch below.
			this.driver = typeCache.get(nameCache.get(this.ioServerName));
			this.driverInstance = this.driver.classObject.newInstance();

			HashMap<String, String> config = new HashMap<String, String>();
			String comm = Configuration.ioServersComm.elementAt(ioIndex);
			if (comm != null) {
				config.put("comm", comm);
			}
			// Host and port enter the config only when the host resolves; the host is passed as
			// its numeric address text.
			InetSocketAddress addr = new InetSocketAddress(Configuration.ioServersHost.elementAt(ioIndex), Configuration.ioServersPort.elementAt(ioIndex));
			if (addr != null && addr.getAddress() != null) {
				if (Configuration.ioServersHost.elementAt(ioIndex) != null) config.put("host", addr.getAddress().getHostAddress());
				config.put("port", Integer.toString(addr.getPort()));
			}
			String user = Configuration.ioServersUser.elementAt(ioIndex);
			if (user != null && user.length() > 0) {
				config.put("user", user);
			}
			String password = Configuration.ioServersPassword.elementAt(ioIndex);
			if (password != null && password.length() > 0) {
				config.put("password", password);
			}
			config.put("shutdowninactive", Boolean.toString(Configuration.ioServersShutdownWhenInactive.elementAt(ioIndex)));
			
			// Comma-separated items with trimmed, lower-cased keys; a bare key means "true". For
			// example "Debug, rate=9600" gives debug=true and rate=9600, and "a=b=c" gives a=b. An
			// item such as "=x" has an empty key and is skipped.
			String options = Configuration.ioServersOptions.elementAt(ioIndex);
			if (options != null && options.length() > 0) {
				String[] sa = options.split(",");
				for (int i=0; i<sa.length; i++) {
					String param = "";
					try {
						String[] sb = sa[i].split("=");
						param = sb[0].trim().toLowerCase();
						if (param.length() > 0) {
							config.put(param, sb.length == 1 ? "true" : sb[1].trim());
						}
					} catch (Exception e) {raldabex.errorLog("ioMonitor - ioServersOption format error [" + this.ioServerName + "] - " + param + " ignored");}
				}
			}
	
			Object[] params = {this.ioServerName, config};
			boolean initialized = false;
			// A false return from init logs the failure and skips both loop and end.
			if ((Boolean) this.driver.init.invoke(this.driverInstance, params)) {
				me.heartbeat = System.currentTimeMillis();
				while (!me.quit) {
					try {
						// Each true return refreshes the monitor heartbeat; only the first
						// triggers the one-time startup block.
						if ((Boolean) this.driver.loop.invoke(this.driverInstance)) {
							me.heartbeat = System.currentTimeMillis();
							if (!initialized) {
								initialized = true;
								raldabex.messageLog("Driver - started [" + this.ioServerName + "]");
								SystemState.ioServersInitializedSet(ioIndex, true);
								try {
									// A failing user event is logged and does not stop the driver.
									userCode.IOStartupEvent(ioIndex);
								} catch (Exception e) {
									raldabex.errorLog("Driver - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
								}
								events.eventsExec("IOSTART" + this.ioServerName, 0, 0, null);
								if (this.driver.user != null) {
									PluginsWrapper.register(this.ioServerName, 100, this);
								}
								if (this.driver.command != null) {
									commandDispatcher = new CommandDispatcher();
									commandDispatcher.start();
								}
							}
						}
						// Once running, the dispatcher refreshes commandHeartbeat at least every
						// ten seconds plus command time, so a gap over 60 seconds means it is
						// stuck and the driver is stopped. Without a command method no dispatcher
						// exists and this never fires.
						if (initialized && this.commandHeartbeat < System.currentTimeMillis() - 60000) {
							raldabex.errorLog("Driver - command dispatcher error [" + this.ioServerName + "] : timeout");
							me.quit = true;
						}
					} catch (Exception e) {
						raldabex.errorLog("Driver - driver main loop exception [" + this.ioServerName + "]: " + e.getCause());
						me.quit = true;
					}
				}
				this.driver.end.invoke(this.driverInstance);
			}
			else {
				raldabex.errorLog("Driver - initialization failed [" + this.ioServerName + "]");
			}
		} catch (InvocationTargetException e) {raldabex.errorLog("Driver - driver exception [" + this.ioServerName + "]: " + e.getCause());
		} catch (Exception e) {raldabex.errorLog("Driver - driver exception [" + this.ioServerName + "]: " + e.toString());
		}
		
		// The dispatcher checks quit after each poll of at most ten seconds, so the 15-second wait
		// normally covers its exit.
		if (this.commandDispatcher != null && this.commandDispatcher.isAlive()) {
			this.commandDispatcher.quit = true;
			try {Thread.sleep(15000);} catch (Exception e) {} // wait for dispatcher exit
		}
		raldabex.messageLog("Driver - quit [" + this.ioServerName + "]");
	}

	/**
	 * Thread that uses the enclosing wrapper's driver, instance and server name.
	 */
	private class CommandDispatcher extends Thread {
		ArrayBlockingQueue<String> ioqtx;
		boolean quit = false;
		
		@Override
		public void run() {
			try {
				raldabex.messageLog("Driver - command dispatcher started [" + ioServerName + "]");
				commandHeartbeat = System.currentTimeMillis();
				// The transmit queue is found by the position of this server's name in
				// Configuration.ioServersName.
				this.ioqtx = Configuration.ioQueueTx.elementAt(Configuration.ioServersName.indexOf(ioServerName));
				while (!this.quit) {
					// The ten-second timeout makes quit and the heartbeat get checked even when no
					// command arrives.
					String cmd = this.ioqtx.poll(10, TimeUnit.SECONDS);
					if (cmd != null) {
						// Splits at the first '=': "do1=1" calls command("do1", "1"), "a=b=c"
						// passes "b=c", "do1=" passes null, and strings without a name before '='
						// are dropped.
						int i = cmd.indexOf('=');
						if (i > 0) {
							try {
								Object[] params = {cmd.substring(0, i) , cmd.length() > i + 1 ? cmd.substring(i + 1) : null};
								driver.command.invoke(driverInstance, params);
							} catch (Exception e) {raldabex.errorLog("Driver - command dispatcher exception [" + ioServerName + "] : " + e.getLocalizedMessage());}
						}
					}
					commandHeartbeat = System.currentTimeMillis();
				}
			} catch (Exception e) {raldabex.errorLog("Driver - command dispatcher fatal exception [" + ioServerName + "] : " + e.getLocalizedMessage());}
			raldabex.errorLog("Driver - command dispatcher quit [" + ioServerName + "]");
		}
	}
}
