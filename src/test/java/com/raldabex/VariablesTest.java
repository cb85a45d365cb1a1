/*
 * Runs the program three times in its own home directory. The first run sets a '!' variable
 * through /x/varset using the login from URLKey. The second run adds a counter data logger for
 * tst.meter and polls /x/riodlget until both stored values show. After that run, the HSQLDB file
 * is opened to check that the variable's row is gone.
 */
package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A variable kept across restarts (a name ending with '!') is taken into its data logger's table and deleted at the next start. */
public class VariablesTest {

	@Test
	public void persistedVariableIsTakenAndDeletedByItsDataLogger() throws Exception {
		Program program = new Program();
		try {
			// URLKey is the key used to log in, and RemoteServerPassword is the last field of the
			// riodlget request below.
			String ini = "HTTPServerPort = " + program.port() + "\nHTTPServerThreads = 4\nSysLogServerPort = 0\ntrustedNet = 127.0.0.1\nURLKey = varurlkey1\n"
					+ "RemoteServerPassword = riopass123\nioServers = tst\nioServersType.tst = DUMMY\n";
			program.write("raldabex.ini", ini);
			program.write("access.ini", "user1 = 12345\n");
			program.write("www/test/index.html", "<html>test page</html>");
			program.start();
			// today's hourly chart of a counter data logger, as it was kept in a variable
			String cookie = program.login("varurlkey1");
			// %26 encodes '&', so the stored value is "1.5&2.5", which the data logger later reads
			// as two values.
			assertEquals("ack", Program.text(program.http("GET", "/x/varset?name=tst.meter.counter.chart.day!&value=1.5%262.5", cookie, null)));
			program.end();

			// The same settings plus the data logger, so only the data logger's presence changes
			// between the runs.
			program.write("raldabex.ini", ini + "DataLoggers = tst.meter\nDataLoggers.tst.meter.Type = counter\nDataLoggers.tst.meter.Resolution = minute\n");
			program.start();
			JSONArray[] values = new JSONArray[1];
			// Requests fail while the server is still starting, so an exception counts as not
			// ready yet and the check is tried again.
			Device.await(() -> {
				try {
					values[0] = new JSONObject(Program.text(program.http("GET", "/x/riodlget?tst.meter*0*riopass123", null, null))).getJSONArray("values");
					return values[0].length() == 2;
				} catch (Exception e) {
					return false;
				}
			});
			// Each entry is a pair, and its second element is the value.
			assertEquals(1.5, values[0].getJSONArray(0).getDouble(1), 0);
			assertEquals(2.5, values[0].getJSONArray(1).getDouble(1), 0);
			program.end();

			// The database is opened only after end(), and shutdown=true closes the file again.
			// Ids are stored upper-cased, so no row means the variable was deleted.
			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + program.home + "/data/raldabex;shutdown=true", "raldabex", "<DB_PASSWORD>");
					ResultSet rs = c.createStatement().executeQuery("select id from variables where id = 'TST.METER.COUNTER.CHART.DAY!'")) {
				assertFalse(rs.next());
			}
		} finally {
			// Runs even when an assertion fails, so the program never outlives the test.
			program.stop();
		}
	}
}
