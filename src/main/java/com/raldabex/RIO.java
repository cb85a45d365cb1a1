/*
 * Mirrors a remote server's I/O and UI state into the local SystemState over HTTPS. monitor polls
 * /x/rioget with the mode, the last remote timestamp and the password, and hands the JSON to
 * processRemoteData. On the first good reply it fires the startup events. It then visits the
 * configured data loggers in turn, pulling their rows through processDataLoggerData into the
 * dl_counter and dl_range tables. commandDispatcher runs its own loop that drains the transmit
 * queue into /x/rioset requests. keypad reuses the host, port and password fields, which only
 * monitor or commandDispatcher fill in.
 */
package com.raldabex;

import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RIO {

	public static final String [] WebObjects = new String [] {
		"3button", "button", "buttonicon", "buttonimage", "dimmer", "hsycomonitor", "temp", "tempmini"
	};

	/**
	 * Default per-logger poll interval of 60 s; the dataloggerspollinterval option replaces it.
	 */
	private static final int DATALOGGERS_DEFAULT_POLL_INTERVAL_MILLIS = 60*1000;
	/**
	 * Static, so it is shared by every RIO instance: at most one data logger download runs at a
	 * time across all servers. tryAcquire lets a busy monitor skip its turn instead of blocking.
	 */
	private static Semaphore dataLoggersSemaphore = new Semaphore(1);

	/**
	 * Only commandDispatcher sets this; it stays null in an instance used only by monitor.
	 */
	private ArrayBlockingQueue<String> ioqtx = null;

	private String host;
	private int port;
	/**
	 * Sent as the last '*'-separated field of every request path.
	 */
	private String password;
	private String serverName;
	// options
	private boolean startupevents = false;
	private boolean discovery = true;
	private boolean ioMode = true;
	private boolean uiMode = false;
	/**
	 * Bit 0 means io and bit 1 means ui, so io plus ui gives 3 and ui alone gives 2; it is sent as
	 * the first rioget field.
	 */
	private int modeValue;
	/**
	 * Last remote timestamp received; 0 means no good reply yet in this monitor run, which selects
	 * the first-connection handling.
	 */
	private long timestamp = 0;
	/**
	 * Baseline recorded on the first good reply; a later reply with a different value makes
	 * processRemoteData return 0.
	 */
	private long topotime = 0;
	/**
	 * Consecutive failed polls; any good poll resets it.
	 */
	private int failures = 0;
	/**
	 * Full I/O name of the remote clock, such as "rio.sys.time" for server "rio" and system "sys";
	 * null when the remote reports no system.
	 */
	private String remoteSystemioTime;
	private String remoteSystemioName;
	/**
	 * Allowed drift in seconds, 0 to 9999 through the drift option; 0 makes any drift of 1 s or
	 * more count.
	 */
	private int clockDriftLimit = 4;
	private boolean clockSync = false;
	/**
	 * Parallel arrays indexed by logger position, all created with the same length.
	 */
	private String [] dataLoggers = null;
	private boolean dataLoggersNamePrefix = true;
	/**
	 * Timestamp of the last row stored locally per logger, sent as the starting point of the next
	 * request.
	 */
	private long [] dataLoggersTimestamp = null;
	private boolean dataLoggersTimestampInitialized = false;
	/**
	 * Next logger whose stored timestamp is read; one logger per successful poll.
	 */
	private int dataLoggersTimestampInitializedIndex = 0;
	private int dataLoggersPollIndex = 0;
	/**
	 * A value of -1 excludes the logger for the rest of this run; the initial 0 makes it due at
	 * once.
	 */
	private long [] dataLoggersNextPollTimestamp = null;
	private long dataLoggersPollIntervalMillis = DATALOGGERS_DEFAULT_POLL_INTERVAL_MILLIS;
	int ioIndex;
	/**
	 * Set to true by monitor and to false by commandDispatcher.
	 */
	boolean isMonitorThread;

	/**
	 * Polls the remote RALDABEX server and mirrors its I/O and UI state
	 * @param ioIndex
	 * @param me
	 */
	void monitor(int ioIndex, ioMonitor me) {

		isMonitorThread = true; // we are in the monitor thread

		SystemState.ioServersInitializedSet(ioIndex, false); // mark initializing

		// save connection parameters
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
		port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
		password = Configuration.ioServersPassword.elementAt(ioIndex);
		SystemState.ioServersSocket[ioIndex] = new Socket();

		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		// process options
		String [] options = (Configuration.ioServersOptions.elementAt(ioIndex)).split(",");
		for (int i = 0; i < options.length; i++) {
			try {
				String [] nameValue = options[i].split("=");
				String optionName = nameValue[0].trim().toLowerCase();
				// Values are lowercased, so data logger names end up in lower case too.
				String optionValue = (nameValue.length == 1) ? "true" : (nameValue[1].trim().toLowerCase());
				if (optionName.equals("startupevents")) {
					startupevents = optionValue.equals("true");
				}
				else if (optionName.equals("discovery")) {
					discovery = optionValue.equals("true");
				}
				else if (optionName.equals("io")) {
					ioMode = optionValue.equals("true");
				}
				else if (optionName.equals("ui")) {
					uiMode = optionValue.equals("true");
				}
				else if (optionName.equals("clocksync")) {
					clockSync = optionValue.equals("true");
				}
				else if (optionName.equals("drift")) {
					// A non-numeric value throws here and is handled by the same catch as the
					// range error.
					int drift = Integer.parseInt(optionValue);
					if (drift < 0 || drift > 9999) {
						throw new Exception("drift out of range");
					}
					clockDriftLimit = drift;
				}
				else if (optionName.equals("dataloggers")) {
					if (optionValue.length()>0) {
						// For example "a;b" gives two-element arrays for names, timestamps and
						// next-poll times.
						String [] dataLoggersList = optionValue.split(";");
						dataLoggers = new String[dataLoggersList.length];
						dataLoggersTimestamp = new long[dataLoggersList.length];
						dataLoggersNextPollTimestamp = new long[dataLoggersList.length];
						for (int z=0; z<dataLoggersList.length; z++) {
							dataLoggers[z] = dataLoggersList[z].trim();
						}
					}
				}
				else if (optionName.equals("dataloggersnameprefix")) {
					dataLoggersNamePrefix = optionValue.equals("true");
				}
				else if (optionName.equals("dataloggerspollinterval")) {
					int seconds = Integer.parseInt(optionValue);
					if (seconds <= 0) throw new Exception ("dataloggerspollinterval must be a positive integer number");
					// For example 300 gives 300000 ms.
					dataLoggersPollIntervalMillis = seconds*1000;
				}
			}
			catch (Exception ex) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
			}
		}

		modeValue = (uiMode?2:0)+(ioMode?1:0);

		// register this monitor thread
		PluginsWrapper.register(serverName, 31, this);

		// The heartbeat is stamped here and later refreshed only after a successful poll.
		me.dispatcher = true;
		me.heartbeat = System.currentTimeMillis();

		while (!me.quit) {

			// poll the remote RALDABEX server
			try {
				// Path fields are separated by '*': mode, last timestamp (0 on the first request)
				// and password.
				URL url = new URL("HTTPS", host, port,
						"/x/rioget?" + modeValue + "*" + timestamp + "*" + password);

				HttpResponse response = util.httpGet(url, null, null);
				// Events are forced on every poll after the first, and on the first one only when
				// startupevents is set. The result is the new timestamp when above 0, 0 on a
				// topology change and -1 on failure.
				long newts = processRemoteData(response, timestamp != 0 || startupevents, timestamp == 0);
				if (newts > 0) {

					// commands initialization only after first connection
					if (timestamp == 0) {

						// user startup event call
						try {
							userCode.IOStartupEvent(ioIndex);
						}
						catch(Exception e) {
							raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
						}

						// execute startup events
						if (ioIndex > 0)
							events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
						else
							events.eventsExec("IOSTART", 0, 0, null);

						events.eventsExec("IOSTART" + serverName, 0, 0, null);

						// set connection health to online
						SystemState.ioWrite(serverName + ".connection", "online");

						SystemState.ioServersInitializedSet(ioIndex, true);  // mark initialized
					}

					// From now on the server is asked only for changes after this timestamp.
					timestamp = newts;

					// check data loggers
					if (dataLoggers != null) {
						// first execute initialization of last timestamps
						if (!dataLoggersTimestampInitialized) {
							if (dataLoggersTimestampInitializedIndex < dataLoggers.length) {
								try {
									// Any failure here, including a logger with no local instance,
									// marks it -1 so it is never requested.
									DataLogger dl = DataLogger.instances.get(dataLoggersNamePrefix?(serverName + "." + dataLoggers [dataLoggersTimestampInitializedIndex]):dataLoggers [dataLoggersTimestampInitializedIndex]);
									dataLoggersTimestamp[dataLoggersTimestampInitializedIndex] = dl.getLastDBEntryDate();
								}
								catch (Exception e) {
									// the data logger cannot be found locally so we'll ignore it
									dataLoggersNextPollTimestamp[dataLoggersTimestampInitializedIndex] = -1;
								}
								dataLoggersTimestampInitializedIndex++;
							}
							else {
								dataLoggersTimestampInitialized = true;
							}
						}
						if (dataLoggersTimestampInitialized) {
							long now = System.currentTimeMillis();
							// Skipped while database housekeeping runs or while another monitor
							// holds the semaphore; it is retried on the next loop.
							if (
									!SystemState.raldabexDatabaseHousekeepingInProgress()	&&
									dataLoggersSemaphore.tryAcquire()
							) {
								// Only the current round-robin logger is considered, and only when
								// it is not excluded and its next poll time has passed.
								if (
										(
												dataLoggersNextPollTimestamp[dataLoggersPollIndex] != -1 &&
												dataLoggersNextPollTimestamp[dataLoggersPollIndex] < now
										)
								)
								{
									// The remote name is sent without the server prefix, together
									// with the last stored timestamp.
									url = new URL("HTTPS", host, port,
											"/x/riodlget?" + dataLoggers [dataLoggersPollIndex] + "*" + dataLoggersTimestamp[dataLoggersPollIndex] + "*" + password);
									if (Configuration.verboseLog == true) {
										raldabex.messageLog("ioMonitor - remote data logger: " + dataLoggers [dataLoggersPollIndex] + " [" + serverName + "] - requesting from timestamp: " + dataLoggersTimestamp[dataLoggersPollIndex]);
									}
									response = util.httpGet(url, null, null);
									int rows = processDataLoggerData(dataLoggersPollIndex, now, response);
									if (Configuration.verboseLog == true) {
										raldabex.messageLog("ioMonitor - remote data logger: " + dataLoggers [dataLoggersPollIndex] + " [" + serverName + "] - processed " + rows + " rows");
									}

								}
								// Advances whether or not the logger was due; with three loggers
								// the order is 0, 1, 2, 0.
								dataLoggersPollIndex = ((dataLoggersPollIndex + 1 < dataLoggers.length)?(dataLoggersPollIndex + 1):(0));
								dataLoggersSemaphore.release();
							}
						}
					}

					me.heartbeat = System.currentTimeMillis();
					// A good poll clears the retry count.
					failures = 0;
				}
				else if (newts == 0) {
					/*
					 * When the remote topology changes,
					 * we invalidate and restart the connection automatically.
					 */
					raldabex.messageLog("ioMonitor - remote server systemtopo.txt changes detected [" + serverName + "] - restarting");
					// Leaving the loop runs the offline marking below.
					me.quit = true;
				}
				else {
					// Up to five retries, 5 s apart; the sixth consecutive failure ends the
					// monitor.
					if (failures < 5)  {
						if (Configuration.verboseLog) {
							raldabex.errorLog("ioMonitor - Transient connection error in thread loop [" + serverName + "] - retry " + (failures+1));
						}
						failures++;
						Thread.sleep(5000);
					}
					else {
						raldabex.errorLog("ioMonitor - Connection error in thread loop [" + serverName + "]");
						me.quit = true;
					}
				}
			}
			catch (Exception ex) {
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + ex.getMessage() + "");
				// Any exception, including an interrupted sleep, ends the monitor.
				me.quit = true;
			}
		}

		SystemState.ioServersInitializedSet(ioIndex, false);  // mark initializing
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

		// mark connection state as offline
		SystemState.ioWrite(serverName + ".connection", "offline");
	}

	/**
	 * Sends queued I/O writes to the remote server, filling in the same connection fields as
	 * monitor.
	 */
	void commandDispatcher(int ioIndex, ioCommandDispatcher me) {

		isMonitorThread = false; // we are dispatcher and not the monitor thread

		// save connection parameters
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		host = Configuration.ioServersTCPAddress.elementAt(ioIndex).getHostName();
		port = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
		password = Configuration.ioServersPassword.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

		raldabex.messageLog("ioCommandDispatcher - started [" + serverName + "]");

		// process options
		String [] options = (Configuration.ioServersOptions.elementAt(ioIndex)).split(",");
		// Only these four options are recognized here; other names match nothing and are passed
		// over.
		for (int i = 0; i < options.length; i++) {
			try {
				String [] nameValue = options[i].split("=");
				String optionName = nameValue[0].trim().toLowerCase();
				String optionValue = (nameValue.length == 1) ? "true" : (nameValue[1].trim().toLowerCase());
				if (optionName.equals("startupevents")) {
					startupevents = optionValue.equals("true");
				}
				else if (optionName.equals("discovery")) {
					discovery = optionValue.equals("true");
				}
				else if (optionName.equals("io")) {
					ioMode = optionValue.equals("true");
				}
				else if (optionName.equals("ui")) {
					uiMode = optionValue.equals("true");
				}
			}
			catch (Exception ex) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
			}
		}
		modeValue = (uiMode?2:0)+(ioMode?1:0);

		while (!me.quit) {

			// Refreshed on every pass, idle ones too, because poll waits at most 10 s.
			me.heartbeat = System.currentTimeMillis();

			try {

				// Returns null when the 10 s wait passes with no command.
				String item = ioqtx.poll(10, TimeUnit.SECONDS);
				if (item != null) { // we got something to process
					// Items are name=value, split at the first '=', so the value may contain '='.
					// For example "lamp=on" gives "lamp" and "on". With no '=', substring throws
					// and the dispatcher quits.
					int equalidx = item.indexOf('=');
					// '*' separates the path fields and URLEncoder leaves it as is, so it is
					// escaped by hand: "a*b" becomes "a%2Ab".
					String name = URLEncoder.encode(item.substring(0, equalidx), "UTF-8").replaceAll("[*]", "%2A");
					String value = URLEncoder.encode(item.substring(equalidx+1), "UTF-8").replaceAll("[*]", "%2A");

					boolean repeat = true;

					// Up to four immediate attempts; only a 200 reply whose body is "ack" stops
					// them.
					for (int i=0; i<4 && repeat; i++) {
						URL url = new URL("HTTPS", host, port, "/x/rioset?io*" + name + "*" + value + "*" + password);
						HttpResponse response = util.httpGet(url, null, null);
						if (response.code == 200 && response.content.equals("ack")) {
							repeat = false;
						}
					}
					// After four failed attempts the command is dropped and logged.
					if (repeat)
						raldabex.errorLog("ioCommandDispatcher - Error in thread loop [" + serverName + "] - failed to send I/O command: " + name + "=" + value);
				}
			}
			catch (Exception ex) {
				raldabex.errorLog("ioCommandDispatcher - Exception in thread loop [" + serverName + "] - " + ex.getLocalizedMessage());
				me.quit = true;
			}
		}
		raldabex.errorLog("ioCommandDispatcher - quit [" + serverName + "]");
	}


	/**
	 * Forwards a keypad command to the remote server
	 */

	public String keypad(String kid) {

		// The whole id is lowercased before splitting.
		String key = kid.toLowerCase();

		try {
			// Splits at the first run of dots into two parts: "Pad1.Key5" gives "pad1" and "key5".
			// With no dot, parts[1] throws and the catch logs it.
			String parts[] = key.split("[.]+", 2);

			String rem = URLEncoder.encode(parts[0], "UTF-8");
			String id = URLEncoder.encode(parts[1], "UTF-8");

			// Same rioset endpoint as I/O writes, but with a "key" selector.
			URL url = new URL("HTTPS", host, port, "/x/rioset?key*" + rem + "*" + id + "*" + password);
			HttpResponse response = util.httpGet(url, null, null);
			if (response.code != 200)
				raldabex.errorLog("ioCommandDispatcher - Error in keypad call [" + serverName + "] - failed to send command: " + kid);
		}
		catch (Exception ex) {
			raldabex.errorLog("ioCommandDispatcher - Exception in keypad call [" + serverName + "] - command: " + kid);
		}
		// Returns an empty string in every case; failures are only logged.
		return "";
	}

	/*********************************************************
	 * Private RIO utilities
	 ********************************************************/

	private int processDataLoggerData(int index, long now, HttpResponse response) {
		PreparedStatement pstmt = null;
		int rows = 0;
		try {
			if (response.code == 200) {

				Connection dbConnection = SystemState.getRaldabexDBConnection();
				JSONObject content = new JSONObject(response.content);

				String type = content.getString("type");
				JSONArray values = content.getJSONArray("values");

				// Stored under the prefixed id even though the request used the bare name.
				String id = (dataLoggersNamePrefix?(serverName + "." + dataLoggers [index]):dataLoggers [index]);
				Double lastValue;
				Long lastValueTS;
				// lastvalue and lastvaluets are optional; when missing they become null.
				try {
					lastValue = content.getDouble("lastvalue");
				}
				catch (Exception e) {
					lastValue = null;
				}
				try {
					lastValueTS = content.getLong("lastvaluets");
				}
				catch (Exception e) {
					lastValueTS = null;
				}

				if (type.equals("counter")) {

					// Counter rows are [ts, delta, cost, locked], where locked is 1 or 0.
					for (int i=0; i<values.length(); i++) {

						// Prepared lazily, and prepared again after the update path has closed it
						// and set it to null.
						if (pstmt == null) {
							pstmt = dbConnection.prepareStatement(
								"insert into dl_counter " +
								"(id, ts, delta, cost, locked) " +
								"values " +
								"(?, ?, ?, ?, ?)");
						}

						JSONArray row = values.getJSONArray(i);
						long ts = row.getLong(0);
						double delta = row.getDouble(1);
						double cost = row.getDouble(2);
						boolean locked = (row.getInt(3) == 1);

						pstmt.setString(1, id);
						pstmt.setLong(2, ts);
						pstmt.setDouble(3, delta);
						pstmt.setDouble(4, cost);
						pstmt.setBoolean(5, locked);

						try	{
							// The stored timestamp moves only when a row is actually written, so
							// the next request resumes after the last stored row.
							if (pstmt.executeUpdate() == 1) {
								dataLoggersTimestamp [index] = ts;
							}
						}
						catch (SQLException e) {
							// SQLState 23505 is the standard unique-violation code; that row is
							// overwritten by (id, ts). Other SQL errors skip the row and leave the
							// timestamp unchanged.
							if (e.getSQLState().equals("23505")) {
								pstmt.close();
								pstmt = dbConnection.prepareStatement(
									"update dl_counter " +
									"set " +
									"delta = ?, cost = ?, locked = ? " +
									"where id = ? and ts = ?");
								pstmt.setDouble(1, delta);
								pstmt.setDouble(2, cost);
								pstmt.setBoolean(3, locked);
								pstmt.setString(4, id);
								pstmt.setLong(5, ts);
								if (pstmt.executeUpdate() == 1) {
									dataLoggersTimestamp [index] = ts;
								}
								pstmt.close();
								pstmt = null;
							}
						}
					}

					// With 1000 or more rows the next poll time is left as is, so the logger is
					// requested again on its next turn. Otherwise it waits one interval: now
					// 1000000 plus 60000 gives 1060000.
					if (values.length() < 1000) {
						dataLoggersNextPollTimestamp[index] = now + dataLoggersPollIntervalMillis;
					}

				}
				else if (type.equals("range")) {

					// Range rows are [ts, vmin, vmax, vavg, vcount], upserted the same way as
					// counters.
					for (int i=0; i<values.length(); i++) {

						if (pstmt == null) {
							pstmt = dbConnection.prepareStatement(
								"insert into dl_range " +
								"(id, ts, vmin, vmax, vavg, vcount) " +
								"values " +
								"(?, ?, ?, ?, ?, ?)");
						}

						JSONArray row = values.getJSONArray(i);
						long ts = row.getLong(0);
						double vmin = row.getDouble(1);
						double vmax = row.getDouble(2);
						double vavg = row.getDouble(3);
						int vcount = row.getInt(4);

						pstmt.setString(1, id);
						pstmt.setLong(2, ts);
						pstmt.setDouble(3, vmin);
						pstmt.setDouble(4, vmax);
						pstmt.setDouble(5, vavg);
						pstmt.setInt(6, vcount);

						try	{
							if (pstmt.executeUpdate() == 1) {
								dataLoggersTimestamp [index] = ts;
							}
						}
						catch (SQLException e) {
							if (e.getSQLState().equals("23505")) {
								pstmt.close();
								pstmt = dbConnection.prepareStatement(
									"update dl_range " +
									"set " +
									"vmin = ?, vmax = ?, vavg = ?, vcount = ? " +
									"where id = ? and ts = ?");
								pstmt.setDouble(1, vmin);
								pstmt.setDouble(2, vmax);
								pstmt.setDouble(3, vavg);
								pstmt.setInt(4, vcount);
								pstmt.setString(5, id);
								pstmt.setLong(6, ts);
								if (pstmt.executeUpdate() == 1) {
									dataLoggersTimestamp [index] = ts;
								}
								pstmt.close();
								pstmt = null;
							}
						}
					}

					if (values.length() < 1000) {
						dataLoggersNextPollTimestamp[index] = now + dataLoggersPollIntervalMillis;
					}

				}

				// Counts the rows received whatever the type; for an unrecognized type nothing is
				// stored and the next poll time does not move.
				rows = values.length();
				// update last value and data refresh timestamp on memory object for this data logger
				if (rows > 0) {
					// Refreshes the in-memory logger, consolidating it before setting the refresh
					// time and last value.
					DataLogger dl = DataLogger.instances.get(id);
					dl.consolidate();
					dl.lastDataRefresh = now;
					dl.lastValue = lastValue;
					dl.lastValueTS = lastValueTS;
				}
			}
		}
		catch (Exception e) {
		}
		finally {
			// The close failure of a null or already closed statement is ignored by the empty
			// catch.
			try {
				pstmt.close();
			}
			catch (Exception e) {
			}
		}
		return rows;
	}

	/**
	 * Returns the remote timestamp, 0 when topotime differs from the baseline, or -1 on a non-200
	 * reply or an unparsable hsycostate. When initializing, it records the baseline and clock name
	 * and runs topology discovery.
	 */
	private long processRemoteData(HttpResponse response, boolean events, boolean initializing) {
		// Starts at -1 on each call, so the first clock check in a call always writes the error
		// label.
		int lastClockErrors = -1;
		if (response.code == 200) {
			try {
				JSONObject content = new JSONObject(response.content);
				JSONObject hsycostate = (JSONObject) content.get("hsycostate");

				// These locals shadow the fields; only this.topotime refers to the stored
				// baseline.
				long timestamp = hsycostate.getLong("timestamp");
				long topotime = hsycostate.getLong("topotime");

				// a changed topotime means the remote system topology has changed
				if (initializing) {
					this.topotime = topotime;
					// check if we have a remote System IO for clock sync
					try {
						remoteSystemioName = hsycostate.getString("system");
					}
					catch (Exception e) {
						remoteSystemioName = null;
					}
					if (remoteSystemioName == null) {
						remoteSystemioTime = null;
					}
					else {
						remoteSystemioTime = serverName + "." + remoteSystemioName + ".time";
						if (uiMode) {
							SystemState.uiSet(serverName + "." + remoteSystemioName + ".clock.label", "visible", "true");
						}
					}
				}
				else if (this.topotime != topotime) {
					// The monitor treats 0 as a topology change and stops.
					return 0;

				}
				// process only if mode 1,3
				if (ioMode) {
					try {
						// Each topo entry is [int, URL-encoded string]; the int is passed on as is
						// and the string is decoded.
						if (discovery && initializing) {
							// Send info to Devices
							if (hsycostate.has("topo")) {
								JSONObject topo = (JSONObject) hsycostate.get("topo");
								if (topo != null) {
									Iterator<?> keys = topo.keys();
									while(keys.hasNext()) {
										String key = (String) keys.next();
										JSONArray valuearray = topo.getJSONArray(key);
										if (valuearray != null) {
											SystemState.deviceSet(false, valuearray.getInt(0), serverName + "." + key, "unknown", URLDecoder.decode(valuearray.getString(1), "UTF-8"));
										}
									}
								}
							}
						}
						// A missing io object throws into the empty catch below; UI processing and
						// the returned timestamp are not affected.
						JSONObject io = (JSONObject) hsycostate.get("io");

						Iterator<?> keys = io.keys();
						while(keys.hasNext()) {
							String key = (String) keys.next();
							String value = io.getString(key);
							String name = serverName + "." + key;

							// write to the I/O store, forcing events when requested
							if (events) {
								SystemState.ioWriteForced(name, value);
							}
							else {
								SystemState.ioWriteNoEvents(name, value);
							}

							if (discovery) {
								// Send info to Devices
								SystemState.deviceSet(false, -1, name, value, null);
							}

							// Handle the remote system I/O time synchronization and calculate the time difference.  Display relevant UI information.
							if (!initializing && remoteSystemioTime != null && remoteSystemioTime.equals(name)) {
	        					// the date sent is the current date in millis
	        					long deltat = (Long.parseLong(value) - System.currentTimeMillis()) / 1000L;
								if (events) {
									SystemState.ioWrite(name+".delta", Long.toString(deltat));
								}
								else {
									SystemState.ioWriteNoEvents(name+".delta", Long.toString(deltat));
								}
	        					// With a limit of 1 or more, sync when |delta| reaches the limit;
	        					// with 0, sync at 1 s. With limit 4, delta -4 syncs and delta 3
	        					// does not.
	        					if (clockSync && ((clockDriftLimit >= 1 && Math.abs(deltat) >= clockDriftLimit) || (clockDriftLimit == 0 && Math.abs(deltat) >= 1))) {
            						SystemState.ioSet(name, Long.toString(System.currentTimeMillis()));
	        					}
		        				// Uses a strict >, so with limit 4 a delta of exactly 4 syncs but
		        				// the label still shows OK.
		        				if (uiMode && Math.abs(deltat) > clockDriftLimit) {
		        					if (lastClockErrors != 1) {
			        					lastClockErrors = 1;
			        					String s;
			        					// Caps the label at ±9999 s; 12000 shows "> 9999 s".
			        					if (deltat > 9999) {
			        						s = "> 9999 s";
			        					}
			        					else if (deltat < -9999) {
			        						s = "< -9999 s";
			        					}
			        					else {
			        						s = deltat + " s";
			        					}
		        						SystemState.uiSet(serverName + "." + remoteSystemioName + ".clock.errors", "value", s);
		        						SystemState.uiSet(serverName + "." + remoteSystemioName + ".clock.errors", "blink","true");
		        					}
		        				}
		        				else {
		        					if (lastClockErrors != 0) {
		        						lastClockErrors = 0;
		        						SystemState.uiSet(serverName + "." + remoteSystemioName + ".clock.errors", "value", "OK");
		        						SystemState.uiSet(serverName + "." + remoteSystemioName + ".clock.errors", "blink","false");
		        					}
		        				}
							}
						}
					}
					catch (Exception ex) {
					}
				}

				// process only if mode 2,3
				if (uiMode) {
					try {
						// A missing ui object is caught and ignored.
						JSONObject ui = (JSONObject) hsycostate.get("ui");

						Iterator<?> keys = ui.keys();
						while(keys.hasNext()) {
							String key = (String) keys.next();
							// UI values arrive URL-encoded and are decoded; keys are prefixed with
							// the server name.
							String value = URLDecoder.decode(ui.getString(key), "UTF-8");
							SystemState.uiSet(serverName + "." + key, value);
						}
					}
					catch (Exception ex) {
					}
				}
				// Returned even when io or ui processing stopped partway.
				return timestamp;
			}
			catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}
}
