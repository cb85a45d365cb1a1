/*
 * Polls a relay power strip over SSH and reports per-output readings and relay states. init
 * connects, counts the relays listed under /proc/power and builds a single cat command for all
 * outputs; loop then runs that command each cycle, rounds the numeric values and reports only
 * those that changed since the previous poll. command switches a relay by writing to its /proc
 * file, holding the same connection lock as loop so their sessions never overlap. The state array
 * holds the last reported value per output and reading.
 */
package drivers.mpower;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import com.raldabex.driverBase;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Vector;

public class Driver extends driverBase {
	
	public static final int DEFAULTSOCKETPORT = 22;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;

	/**
	 * Overwritten in deviceDiscovery with one row per discovered output, so MAX_SOCKETS only sizes
	 * the array until then.
	 */
	public static final String[] WEBOBJECTS = new String[] { "button", "buttonicon", "buttonimage" };

	private static int MAX_SOCKETS = 6;
	private static int MIN_POLL_TIME_MILLIS = 200;
	
	private String name = null;
	private String host = null;
	private Connection connection = null;
	private String user = null;
	private String password = null;
	private boolean outputdiscovery = true;
	private int outputs = 0;
	private boolean startupevents = false;
	private int decimals = 0;
	private boolean initialized = false;
	
	private String statuscommand = null;
	private String[][] state = new String[MAX_SOCKETS][6];

	
	public boolean init(String name, HashMap<String, String> config) {

		// User and password fall back to the same default when absent from config; host has no
		// default.
		super.init(name);
		
		this.name = name;

		try {
			
			// get configuration file instructions (to override default values)
			host = config.get("host");
			String s = config.get("user");
			user = (s==null) ? "ubnt" : s;
			s = config.get("password");
			password = (s==null) ? "ubnt" : s;

			// optional mPower driver specific instruction
			s = config.get("outputdiscovery");
			if (s != null)
				outputdiscovery = Boolean.parseBoolean(s);

			// optional mPower driver specific instruction
			s = config.get("startupevents");
			if (s != null)
				startupevents = Boolean.parseBoolean(s);

			// number of decimal digits for the reported values (0 rounds to integer)
			s = config.get("decimals");
			if (s != null)
				decimals = Integer.parseInt(s);

			connection = new Connection(host, DEFAULTSOCKETPORT);
			// Uses no host key verifier, with 6000 ms connect and key-exchange timeouts.
			connection.connect(null,6000,6000);
			if (! connection.authenticateWithPassword(user, password)) {
			    errorLog("ioMonitor - Authentication failed ["+name+"] - quit");
			} else if (deviceDiscovery() && destroyAth1()) {
				return true;
			}
		} catch (Exception e) {
		}

		// Reached on authentication failure, failed discovery or any exception, so init returns
		// false with the connection closed.
		try {
			connection.close();
		} catch (Exception e) {
		}

		return false;
	}
	
	public boolean loop() {
		
		Session session = null;
		InputStreamReader stdout = null;
		Vector<String> readings = new Vector<String>();
		
		try {
			long t = System.currentTimeMillis();
			// Shares the lock with command, so a relay switch waits until this status read has
			// finished.
			synchronized (connection) {
				try {
					session = connection.openSession();
					stdout = new InputStreamReader(session.getStdout(), "UTF-8");
					session.execCommand(statuscommand);
					String line;
					while ((line = readOutLine(session, stdout)) != null) {
						// Blank lines are dropped so that only values count toward the expected
						// total.
						if (line.length() > 0) {
							readings.add(line);
						}
					}
				} catch (Exception e) {
				} finally {
					try {
						stdout.close();
					} catch (Exception e) {
					}
					try {
						session.close();
					} catch (Exception e) {
					}
				}
			}

			// The cat output must hold exactly six values per output, in the order the command
			// lists them; with 3 outputs 18 lines are expected and output 2's current is at index
			// 2*6+2 = 14. Any other count is treated as a failed read.
			if (readings.size() == outputs*6) {
				for (int o=0; o<outputs; o++) {
					String value = round(readings.elementAt(o*6));
					if (! value.equals(state[o][0]))
						ioWrite((initialized || startupevents), (o+1)+".power", value);
					state[o][0] = value;
						
					value = round(readings.elementAt(o*6+1));
					if (! value.equals(state[o][1]))
						ioWrite((initialized || startupevents), (o+1)+".energy", value);
					state[o][1] = value;

					value = round(readings.elementAt(o*6+2));
					if (! value.equals(state[o][2]))
						ioWrite((initialized || startupevents), (o+1)+".i", value);
					state[o][2] = value;

					value = round(readings.elementAt(o*6+3));
					if (! value.equals(state[o][3]))
						ioWrite((initialized || startupevents), (o+1)+".pf", value);
					state[o][3] = value;

					value = round(readings.elementAt(o*6+4));
					if (! value.equals(state[o][4]))
						ioWrite((initialized || startupevents), (o+1)+".v", value);
					state[o][4] = value;

					// Only the first character of the relay file is kept as the on/off state.
					value = readings.elementAt(o*6+5).substring(0, 1);
					if (! value.equals(state[o][5])) {
						if (outputdiscovery)
							deviceSet(100, Integer.toString(o+1), value, null);
						ioWrite((initialized || startupevents), Integer.toString(o+1), value);
						// Unlike the numeric readings, the relay state is stored only when it
						// changes, which gives the same result.
						state[o][5] = value;
					}
				}
				// The online status is reported once, after the first complete poll has filled
				// every state value.
				if (! initialized) {
					initialized = true;
					ioWrite("connection", "online");
				}
				// keep a minimum polling interval
				long sleeptime = MIN_POLL_TIME_MILLIS - (System.currentTimeMillis() - t);
				if (sleeptime > 0)
					sleep(sleeptime);
				return true;
			}
		} catch (Exception e) {
		}
		// reading failed or incomplete
		sleep(1000);
		return false;
	}
	
	public boolean end() {
		
		// Offline is reported only if online was reported before.
		if (initialized) {
			ioWrite("connection", "offline");
		}

		try {
			connection.close();
		} catch (Exception e) {
		}

		return true;
	}
	
	public void command(String name, String value) {
		
		Session session = null;
		synchronized (connection) {
			try {
				// Before the first complete poll the command is silently ignored; session stays
				// null and its close fails quietly.
				if (initialized) {
					int out = Integer.parseInt(name);
					// Output names are the relay numbers 1 to outputs as discovered, not
					// zero-based.
					if (out < 1 || out > outputs) {
					    errorLog("ioMonitor - command (" + name + "=" + value + ") execution error [" + this.name + "] - wrong output name");
					    return;
					}
					String v;
					// Accepts 1/on and 0/off only; any other value is logged and ignored.
					if (value.equals("1") || value.equals("on"))
						v = "1";
					else if (value.equals("0") || value.equals("off"))
						v = "0";
					else {
					    errorLog("ioMonitor - command (" + name + "=" + value + ") execution error [" + this.name + "] - wrong output value");
					    return;
					}
					session = connection.openSession();
					session.execCommand("echo " + v + " > /proc/power/relay" + out);
				}
			} catch (Exception e) {
			    errorLog("ioMonitor - command (" + name + "=" + value + ") execution exception [" + this.name + "] - " + e.getLocalizedMessage());
			} finally {
				try {
					session.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private boolean deviceDiscovery() {

		Session session = null;
		InputStreamReader stdout = null;
		String line;
		StringBuffer sb = new StringBuffer();
		
		try {
			session = connection.openSession();
			stdout = new InputStreamReader(session.getStdout(), "UTF-8");
			session.execCommand("ls /proc/power");
			while ((line = readOutLine(session, stdout)) != null) {
				// The highest relay number becomes the output count, so relay1 and relay3 give 3
				// outputs even without relay2.
				if (line.startsWith("relay")) {
					int n = Integer.parseInt(line.substring(5));
					if (n > outputs) {
						outputs = n;
					}
				}
			}
			try {
				stdout.close();
			} catch (Exception e) {
			}
			try {
				session.close();
			} catch (Exception e) {
			}
			
			if (outputs == 0) {
			    errorLog("ioMonitor - handshake error ["+name+"] - quit");
				return false;
			}

			sb.append("cat");
			for (int i=1; i<=outputs; i++) {
				sb.append(" /proc/power/active_pwr");
				sb.append(i);
				sb.append(" /proc/power/energy_sum");
				sb.append(i);
				sb.append(" /proc/power/i_rms");
				sb.append(i);
				sb.append(" /proc/power/pf");
				sb.append(i);
				sb.append(" /proc/power/v_rms");
				sb.append(i);
				sb.append(" /proc/power/relay");
				sb.append(i);
			}
			statuscommand = sb.toString();
			// Replaces the initial array so that rows match the discovered output count and all
			// start null, forcing the first poll to report everything.
			state = new String[outputs][6];
			
			if (outputdiscovery) {
				enableSystemtopoDiscovery();
				for (int i=1; i<=outputs; i++) {
					// erase value and set label too
					deviceSet(100, Integer.toString(i), null, "OUTPUT " + i);
				}
			}
			return true;
		} catch (Exception e) {
			try {
				stdout.close();
			} catch (Exception e1) {
			}
			try {
				session.close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	/**
	 * Runs the wlanconfig command on the device; only a failure to open or start the session
	 * yields false, and its output is not read.
	 */
	private boolean destroyAth1() {
		
		Session session = null;
		try {
			session = connection.openSession();
			session.execCommand("wlanconfig ath1 destroy");
		} catch (Exception e) {
			return false;
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * Returns one line without CR characters, an empty string for a bare newline, or null once the
	 * stream ends or stays silent for 3 seconds with nothing buffered.
	 */
	private String readOutLine(Session session, InputStreamReader stdout) {
		
		StringBuffer sb = new StringBuffer();
		
		try {
			while (true) {
				// 4: stdout data available
				if (! stdout.ready() && (session.waitForCondition(4, 3000) & 4) == 0)
					// no more data within the timeout: line ended
					return (sb.length() == 0) ? null : sb.toString();
				
				int ch1 = stdout.read();

				switch (ch1) {
					case -1:
						return (sb.length() == 0) ? null : sb.toString();

					case '\n':
						return sb.toString();

					case '\r':
						continue;
						
					default:
						sb.append((char) ch1);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Chooses between the event-raising and the silent form of the base-class write.
	 */
	private void ioWrite(boolean events, String name, String value) {
		
		if (events)
			ioWrite(name, value);
		else
			ioWriteNoEvents(name, value);
	}
	
	/**
	 * With decimals 0, "12.6" becomes "13"; with decimals 2, "230.100" is scaled to "230.10" and
	 * stripped to "230.1", and "5.000" becomes "5". Text that does not parse is returned
	 * unchanged.
	 */
	private String round(String value) {

		try {
			if (decimals == 0)
				return Long.toString(Math.round(Double.valueOf(value)));

			return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();

		} catch (Exception e) {
		}
		
		return value;
	}
}
