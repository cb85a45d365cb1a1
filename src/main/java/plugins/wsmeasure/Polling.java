/*
 * Polls measuring devices that sit behind network gateways on timed schedules, and stores their
 * readings in database tables. gatewayStartAll loads every gateway row and registers the
 * per-gateway schedules. It then prepares the shared insert and update statements. Each scheduled
 * call to pollingEvent picks the gateway from the group name, then branches on the schedule name
 * and on each sensor's model id to choose a device reader; the results go to the private save
 * routines. meterSave turns absolute counters into deltas and adds them into per-sensor and
 * per-group rows keyed by a consolidated time slot. The gateway and sensor caches are static
 * Hashtables shared by all callers, and a gateway's sensor array is reloaded from the database
 * whenever it is null.
 */
package plugins.wsmeasure;

import com.raldabex.Configuration;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

/**
 * All members are static, so the caches, prepared statements and flags below form one shared state
 * for every gateway and every scheduler thread that calls into this class.
 */
public class Polling {
    /**
     * Sensors keyed by sensorid. gatewaySensorsReload puts every sensor it loads here and never
     * removes entries. The eq schedule finds its sensor here through the gateway's eqsensorid, so
     * that sensor must have been loaded by a reload of the same gateway first.
     */
    public static Hashtable<Integer, SensorCache> sensorCache = new Hashtable<>();
    /**
     * Gateways keyed by gatewayid. gatewayStart fills it and gatewayDelete removes entries.
     * pollingEvent, gatewayStop, gatewayDelete and gatewaySensorsUpdate dereference the entry for
     * their id without a null check, so the id must already be cached.
     */
    public static Hashtable<Integer, GatewayCache> gatewayCache = new Hashtable<>();
    /**
     * Lock object for changes to gateway entries and their schedules, and for publishing a
     * reloaded sensor array. The polling branches read the caches without taking it.
     */
    public static Object configurationSemaphore = new Object();
    /**
     * Wall-clock milliseconds at the end of the latest meter pass over a gateway's sensors; 0
     * until the first such pass completes.
     */
    public static long meterPollingEventTime = 0;

    /**
     * The statements below are assigned once by gatewayStartAll and stay null until then. Every
     * use locks on the insert statement (or on the single statement) before binding parameters, so
     * concurrent pollers cannot interleave their parameters on one shared statement.
     */
    private static PreparedStatement ststmt;
    private static PreparedStatement thstmt;
    private static PreparedStatement eqstmt;
    /**
     * The insert/update pairs share one lock: the update of each pair is only run inside the block
     * that holds the insert statement's monitor, after the insert has failed on a duplicate key.
     */
    private static PreparedStatement eninsertstmt;
    /**
     * The update adds to meterhr rather than overwriting it, so several deltas that fall into the
     * same time slot accumulate in one row.
     */
    private static PreparedStatement enupdatestmt;
    private static PreparedStatement ensinsertstmt;
    private static PreparedStatement ensupdatestmt;
    private static PreparedStatement enswinsertstmt;
    private static PreparedStatement enswupdatestmt;
    private static PreparedStatement ensginsertstmt;
    private static PreparedStatement ensgupdatestmt;
    private static PreparedStatement pfsinsertstmt;
    private static PreparedStatement pfsupdatestmt;
    /**
     * Prepared once for the plain checkpoint; the defrag variant is prepared fresh on each
     * checkPoint call that asks for it.
     */
    private static PreparedStatement checkpoint;
    /**
     * Set while checkPoint is running its statement, so that a call arriving in the meantime
     * returns without issuing a second checkpoint.
     */
    private static boolean checkpointSemaphore = false;

    /**
     * Loads every gateway row in id order and starts each one. Then it prepares all logger
     * statements. A failure anywhere in this sequence ends the process instead of leaving some
     * statements null.
     */
    public static void gatewayStartAll() {
        try {
            // GATEWAYS
            PreparedStatement pstmt = user.databaseConnection
                    .prepareStatement("select gatewayid, name, address, rackid, eqsensorid, enabled from gateways order by gatewayid");
            // The gateway rows are read and started before the logger statements below are
            // prepared, so schedules are registered while the statement fields are still null.
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                // The columns are passed by position in the order of the select list: id, name,
                // address, rack id, eq sensor id and enabled flag.
                gatewayStart(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getInt(5),
                        rs.getBoolean(6));
            }
            // The result set is closed here; gatewayStart does not touch this query, so the rows
            // can be consumed fully before any statement is prepared.
            rs.close();

            // DATA LOGGER
            ststmt = user.databaseConnection
                    .prepareStatement("insert into stdata (sensorid, ltime, meter, raw) values (?, ?, ?, ?)");
            // The raw logger tables: stdataSave, thdataSave and eqdataSave each write one row per
            // call, with the sensor, the current time and a byte blob built from the device
            // replies.
            thstmt = user.databaseConnection.prepareStatement("insert into thdata (sensorid, ltime, raw) values (?, ?, ?)");
            eqstmt = user.databaseConnection.prepareStatement("insert into eqdata (sensorid, ltime, raw, thderror, herror) values (?, ?, ?, ?, ?)");

            // Consumption per group and load, keyed by year, month, day, hour and rounded minute.
            // endataUpdate tries this insert first and falls back to the additive update below.
            eninsertstmt = user.databaseConnection
                    .prepareStatement("insert into endata (groupid, loadid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            enupdatestmt = user.databaseConnection
                    .prepareStatement("update endata set meterhr = meterhr + ?, ltime = ? where groupid = ? and loadid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");

            // Per-sensor consumption rows. ensdataUpdate uses this pair for every loadid other
            // than -3 and -4.
            ensinsertstmt = user.databaseConnection
                    .prepareStatement("insert into ensdata (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?)");
            ensupdatestmt = user.databaseConnection
                    .prepareStatement("update ensdata set meterhr = meterhr + ?, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");

            // Per-sensor rows chosen by ensdataUpdate when the sensor's loadid is -3.
            enswinsertstmt = user.databaseConnection
                    .prepareStatement("insert into ensdatawater (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?)");
            enswupdatestmt = user.databaseConnection
                    .prepareStatement("update ensdatawater set meterhr = meterhr + ?, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");

            // Per-sensor rows chosen by ensdataUpdate when the sensor's loadid is -4.
            ensginsertstmt = user.databaseConnection
                    .prepareStatement("insert into ensdatagas (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?)");
            ensgupdatestmt = user.databaseConnection
                    .prepareStatement("update ensdatagas set meterhr = meterhr + ?, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");

            // A new row starts with samples set to 1, and each later update in the same slot adds
            // the value to meterhr and increments samples. Dividing meterhr by samples therefore
            // gives the mean value for that slot.
            pfsinsertstmt = user.databaseConnection
                    .prepareStatement("insert into pfsdata (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr, samples) values (?, ?, ?, ?, ?, ?, ?, ?, 1)");
            pfsupdatestmt = user.databaseConnection
                    .prepareStatement("update pfsdata set meterhr = meterhr + ?, samples = samples + 1, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");

            // CHECKPOINTER
            checkpoint = user.databaseConnection.prepareStatement("checkpoint");
        } catch (Exception e) {
            // A failing query or prepare logs, waits 5000 ms and terminates the JVM with status 2,
            // so polling never runs against statement fields that were left null.
            user.errorLog("POLLING: INITIALIZATION ERROR - SYSTEM RESTARTING NOW");
            user.sleep(5000);
            System.exit(2); // RESTART
        }
    }

    /**
     * Restarts a gateway from its cached name, address, rack id and eq sensor id with enabled
     * forced to true. The id must already be in gatewayCache, or the first get throws.
     */
    public static void gatewayStart(int id) {
        // Looking the entry up once per argument is harmless: gatewayStart replaces that entry
        // with a new one built from these values.
        gatewayStart(id, gatewayCache.get(id).name, gatewayCache.get(id).address, gatewayCache.get(id).rackid, gatewayCache.get(id).eqsensorid, true);
    }

    /**
     * Caches a fresh GatewayCache for the id, replacing any earlier entry. When enabled, it
     * registers the periodic poll schedules under the group name "poll_gw_" plus the id, which is
     * the name pollingEvent parses back.
     */
    public static void gatewayStart(int id, String name, String address, int rackid, int eqsensorid, boolean enabled) {
        // Logged before the lock is taken, so the message appears even while another configuration
        // change holds configurationSemaphore.
        user.messageLog("POLLING: GATEWAY START [" + name + "]");
        synchronized (configurationSemaphore) {
            // The put and the registrations happen under one lock, so another configuration call
            // cannot slip in between the cache change and the schedule change.
            gatewayCache.put(id, new GatewayCache(id, name, address, rackid, eqsensorid, enabled));
            // A disabled gateway is cached but gets no registrations here, and schedules
            // registered by an earlier start are not removed by this method.
            if (enabled) {
                // Meter counters are polled every 90000 ms, that is every 90 seconds.
                user.schedulerRegister("poll_gw_" + id, "meter", 90000);
                // The std period follows the consolidation interval; for example, with an interval
                // of 15 minutes it is 15 × 60000 = 900000 ms, one poll per time slot.
                user.schedulerRegister("poll_gw_" + id, "std", user.dataConsolidationIntervalMinutes * 60000);
                user.schedulerRegister("poll_gw_" + id, "thd", 600000); // 10 min
                // statusPollTime is multiplied by 1000, so it is read as seconds.
                user.schedulerRegister("poll_gw_" + id, "status", user.statusPollTime * 1000);
                user.schedulerRegister("poll_gw_" + id, "pf", 60000); // 1 min
                // The power quality schedule, every 10000 ms, exists only for a gateway with an eq
                // sensor id of 0 or more.
                if (eqsensorid >= 0) {
                    user.schedulerRegister("poll_gw_" + id, "eq", 10000);
                } else {
                    // Removing eq here clears a schedule left from an earlier start when the eq
                    // sensor has since been unassigned.
                    user.schedulerRemove("poll_gw_" + id, "eq");
                }
            }
        }
    }

    /**
     * Makes the next pollingEvent for this gateway reload its sensors from the database, because
     * that method reloads whenever the array is null.
     */
    public static void gatewaySensorsUpdate(int id) {
        synchronized (configurationSemaphore) {
            // Until the reload runs, the loops in pollingEvent see null and poll nothing for this
            // gateway.
            gatewayCache.get(id).sensors = null; // FORCE UPDATE
            // Reset to -1 so the model stays unknown until gatewaySensorsReload sets it again from
            // the eq sensor's row.
            gatewayCache.get(id).eqsensormodel = -1;
        }
    }

    /**
     * Stops polling a gateway by removing the schedules listed below and marking it disabled. The
     * cache entry stays, so gatewayStart(id) can restart it from the cached values.
     */
    public static void gatewayStop(int id) {
        // The name is read from the cache before the lock is taken, so the id must be cached or
        // this line throws before any schedule is removed.
        user.messageLog("POLLING: GATEWAY STOP [" + gatewayCache.get(id).name + "]");
        synchronized (configurationSemaphore) {
            user.schedulerRemove("poll_gw_" + id, "meter");
            user.schedulerRemove("poll_gw_" + id, "std");
            user.schedulerRemove("poll_gw_" + id, "thd");
            user.schedulerRemove("poll_gw_" + id, "status");
            user.schedulerRemove("poll_gw_" + id, "eq");
            // Only the flag changes; the cached sensors stay in place for a later restart.
            gatewayCache.get(id).enabled = false;
        }
    }

    /**
     * Removes the gateway's schedules and its cache entry. Its sensors are not removed from
     * sensorCache by this method.
     */
    public static void gatewayDelete(int id) {
        user.messageLog("POLLING: GATEWAY DELETE [" + gatewayCache.get(id).name + "]");
        synchronized (configurationSemaphore) {
            user.schedulerRemove("poll_gw_" + id, "meter");
            user.schedulerRemove("poll_gw_" + id, "std");
            user.schedulerRemove("poll_gw_" + id, "thd");
            user.schedulerRemove("poll_gw_" + id, "status");
            user.schedulerRemove("poll_gw_" + id, "eq");
            // After this, a pollingEvent still queued for the id gets a null cache and falls into
            // the generic exception handler.
            gatewayCache.remove(id);
            // Sets the same printSettings flag that gatewaySensorsReload sets after each reload.
            user.printSettings = true;
        }
    }

    /********************************************************************
     * POLLING EVENT
     ********************************************************************/
    /**
     * POLLING EVENT: READ DATA FROM SENSORS AND WRITE TO THE DATA LOGGER
     */
    public static void pollingEvent(String groupname, String schedulename) {
        // The reading buffers are declared outside the try so that each branch can reuse them. The
        // current sensor is kept here as well, so the outer catch can set the error flag on
        // whichever sensor was last assigned.
        SensorCache sensor = null;
        byte[] energypos = null;
        byte[] energyneg = null;
        byte[] avgext = null;
        byte[] maxext = null;
        byte[] maxbase = null;
        byte[] thdstat = null;
        byte[] steps = null;
        byte[] thd = null;
        byte[] hi = null;
        byte[] hu = null;
        byte[] hv = null;
        boolean[] booleanvalues = null;
        int[] intvalues = null;

        try {
            // The group name has the 8-character "poll_gw_" prefix used by gatewayStart; for
            // example "poll_gw_12" gives 12. A name with anything else after the prefix throws
            // here, and the outer catch logs it.
            int gatewayid = Integer.parseInt(groupname.substring(8));
            // An id that is not cached gives null, and the next line throws into the generic
            // handler, which only logs.
            GatewayCache cache = gatewayCache.get(gatewayid);
            // The gateway address string is passed to every device reader below as the connection
            // target.
            String gateway = cache.address;

            // RELOAD SENSORS
            if (cache.sensors == null) {
                // Reloads lazily on first use or after gatewaySensorsUpdate. If the reload fails
                // it leaves null, and the loops below check for null each round, so nothing is
                // polled until a later call retries.
                gatewaySensorsReload(gatewayid);
            }

            // The status branch reads breaker, link and input/output states and publishes them as
            // variables and UI values. It writes nothing to the database.
            if (schedulename.equals("status")) { // ** POLL SENSOR STATUS
                for (int i = 0; cache.sensors != null && i < cache.sensors.length; i++) {
                    // Each sensor has its own try, so one failing device does not stop the loop
                    // over the others.
                    try {
                        sensor = cache.sensors[i];
                        if (sensor.enabled) {
                            switch (sensor.modelid) {
                                case 20: { // DMX3
                                    // The reader's result is mapped as follows: null clears the
                                    // shown value, -1 shows "fault", and 1 or 0 is shown as is.
                                    // Any other value leaves the cached state and the shown value
                                    // unchanged.
                                    Integer status = DMX3.readBreakerState(gateway, sensor.address);
                                    if (status == null) {
                                        // Values are written only on a change against the cached
                                        // breakerstate, so a steady breaker does not rewrite the
                                        // variable and the UI on every status poll.
                                        if (sensor.breakerstate != null) {
                                            sensor.breakerstate = null;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
                                        }
                                    } else if (status == -1) {
                                        // The null test comes first because breakerstate is an
                                        // Integer; comparing it with -1 unboxes it, which would
                                        // throw on null.
                                        if (sensor.breakerstate == null || sensor.breakerstate != -1) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "fault");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "fault");
                                        }
                                    } else if (status == 1) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 1) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "1");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
                                        }
                                    } else if (status == 0) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 0) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "0");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
                                        }
                                    }
                                    break;
                                }
                                case 21: { // DPX3
                                    Integer status = DPX3.readBreakerState(gateway, sensor.address);
                                    if (status == null) {
                                        if (sensor.breakerstate != null) {
                                            sensor.breakerstate = null;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
                                        }                                        
                                    } else if (status == -1) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != -1) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "fault");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "fault");
                                        }
                                    } else if (status == 1) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 1) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "1");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
                                        }
                                    } else if (status == 0) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 0) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "0");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
                                        }
                                    }
                                    break;
                                }
                                case 42: { // DX3
                                    // This model has no -1 branch, so a -1 reply keeps the
                                    // previous state and shown value.
                                    Integer status = DX3.readBreakerState(gateway, sensor.address);
                                    if (status == null) {
                                        if (sensor.breakerstate != null) {
                                            sensor.breakerstate = null;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
                                        }                                        
                                    } else if (status == 1) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 1) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "1");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
                                        }
                                    } else if (status == 0) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 0) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "0");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
                                        }
                                    }
                                    break;
                                }
                                case 62: { // EMS
                                    Integer status = EMS.readBreakerState(gateway, sensor.address);
                                    // For this model a reply of -2 is handled the same way as no
                                    // reply: the shown state is cleared.
                                    if (status == null || status == -2) {
                                        if (sensor.breakerstate != null) {
                                            sensor.breakerstate = null;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
                                        }
                                    } else if (status == -1) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != -1) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "fault");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "fault");
                                        }
                                    } else if (status == 1) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 1) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "1");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
                                        }
                                    } else if (status == 0) {
                                        if (sensor.breakerstate == null || sensor.breakerstate != 0) {
                                            sensor.breakerstate = status;
                                            user.varSet("$xbreaker.s." + sensor.sensorid, "0");
                                            user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
                                        }
                                    }
                                    // Link discovery and the link indicator run on every status
                                    // poll of this model, whatever the breaker reply was.
                                    EMS.discoveryLink(gateway, sensor.address, 1);
                                    // Unlike the breaker value, the link value is written to the
                                    // UI on every poll, not only when it changes.
                                    user.uiSet("xlink.s" + sensor.sensorid, "value", EMS.isLinked(gateway, sensor.address) ? "1" : "0");
                                    break;
                                }
                                case 90: { // M7TIC
                                    // Publishes 24 digital inputs, 6 digital outputs and 4 analog
                                    // inputs, numbered from 1; for example index 0 of the input
                                    // array becomes "$state.s.<id>.din.1". A null reply skips that
                                    // group and leaves the variables as they were.
                                    booleanvalues = M7TIC.readDecodeDigitalInputsState(gateway, sensor.address);
                                    if (booleanvalues != null) {
                                        // The loop bound is fixed at 24, so a shorter non-null
                                        // array throws, and the sensor's catch then ignores the
                                        // error.
                                        for (int j = 0; j < 24; j++) {
                                            user.varSet("$state.s." + sensor.sensorid + ".din." + (j + 1), booleanvalues[j] ? "1" : "0");
                                        }
                                    }
                                    booleanvalues = M7TIC.readDecodeDigitalOutputsState(gateway, sensor.address);
                                    if (booleanvalues != null) {
                                        for (int j = 0; j < 6; j++) {
                                            user.varSet("$state.s." + sensor.sensorid + ".dout." + (j + 1), booleanvalues[j] ? "1" : "0");
                                        }
                                    }
                                    intvalues = M7TIC.readDecodeAnalogInputsState(gateway, sensor.address);
                                    if (intvalues != null) {
                                        for (int j = 0; j < 4; j++) {
                                            user.varSet("$state.s." + sensor.sensorid + ".ain." + (j + 1), Integer.toString(intvalues[j]));
                                        }
                                    }
                                    break;
                                    
                                }
                                // Model 91 reuses the same output reader and publishes only the 6
                                // output states.
                                case 91: {
                                    booleanvalues = M7TIC.readDecodeDigitalOutputsState(gateway, sensor.address);
                                    if (booleanvalues != null) {
                                        for (int j = 0; j < 6; j++) {
                                            user.varSet("$state.s." + sensor.sensorid + ".dout." + (j + 1), booleanvalues[j] ? "1" : "0");
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // SENSOR EXCEPTION IGNORED
                    }
                }
            } else if (schedulename.equals("eq")) { // ** POLL DATA FOR POWER QUALITY EVENTS **
                // The eq branch polls only the gateway's single eq sensor, taken from sensorCache,
                // not from the gateway's sensor array. A negative id means there is none.
                if (cache.eqsensorid >= 0) {
                    // If that sensor was never loaded, get returns null and the next line throws
                    // into the generic handler. The sensor local was just set to null there, so no
                    // error flag is set.
                    sensor = sensorCache.get(cache.eqsensorid);
                    // Each block below runs only when its column of the model's row is non-empty:
                    // column 10 for averages, 4 for THD and 11 for harmonics. A block with no
                    // matching case leaves its array null, and eqdataSave skips null arrays.
                    if (sensor.enabled) {
                        // QUALITY EQ
                        if (user.Models.elementAt(sensor.modelid)[10].length() > 0) {
                            switch (sensor.modelid) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    avgext = EMDX3.readAvgExt(gateway, sensor.address);
                                    break;
                                }
                                case 41: {
                                    avgext = CONTREL.readAvgExt(gateway, sensor.address);
                                    break;
                                }
                                case 44:
                                case 45:
                                case 46:
                                case 92:
                                case 93: {
                                    avgext = F4.readAvgExtN200(gateway, sensor.address);
                                    break;
                                }
                                case 48:
                                case 49: {
                                    avgext = ENTES.readAvgExtMPR46S(gateway, sensor.address);
                                    break;
                                }
                                case 152: {
                                    avgext = IME.readAvgExtCE4DF(gateway, sensor.address);
                                    break;
                                }
                            }
                        }
                        // THD is read here for the eq record; the thd schedule reads it again
                        // separately for the thdata table.
                        if (user.Models.elementAt(sensor.modelid)[4].length() > 0) {
                            switch (sensor.modelid) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    thd = EMDX3.readTHD(gateway, sensor.address);
                                    break;
                                }
                                case 21: {
                                    thd = DPX3.readTHD(gateway, sensor.address);
                                    break;
                                }
                                case 41: {
                                    thd = CONTREL.readTHD(gateway, sensor.address);
                                    break;
                                }
                                case 42: {
                                    thd = DX3.readTHD(gateway, sensor.address);
                                    break;
                                }
                                case 44:
                                case 92: {
                                    thd = F4.readTHDN200(gateway, sensor.address);
                                    break;
                                }
                                case 45:
                                case 46: 
                                case 93: {
                                    thd = F4.readTHDN300(gateway, sensor.address);
                                    break;
                                }
                                case 48:
                                case 49: {
                                    thd = ENTES.readTHDMPR46S(gateway, sensor.address);
                                    break;
                                }
                                case 62: {
                                    thd = EMS.readTHD(gateway, sensor.address);
                                    break;
                                }
                                case 124:
                                case 125:
                                case 126: {
                                    thd = ALPTEC.readTHDX2(gateway, sensor.address);
                                    break;
                                }
                                case 127: {
                                    thd = ALPTEC.readTHD8(gateway, sensor.address);
                                    break;
                                }
                                case 152: {
                                    thd = IME.readTHDCE4DF(gateway, sensor.address);
                                    break;
                                }
                            }
                        }
                        // The harmonic reads use a different reader per model, so the N200, N300
                        // and N400 variants are picked by exact model id rather than by group.
                        if (user.Models.elementAt(sensor.modelid)[11].length() > 0) {
                            switch (sensor.modelid) {
                                case 0: 
                                case 1:
                                case 2:
                                case 3: {
                                    hi = EMDX3.readHarmonicI(gateway, sensor.address);
                                    hu = EMDX3.readHarmonicU(gateway, sensor.address);
                                    hv = EMDX3.readHarmonicV(gateway, sensor.address);
                                    break;
                                }
                                case 44: {
                                    hi = F4.readHarmonicIN200(gateway, sensor.address);
                                    hu = F4.readHarmonicUN200(gateway, sensor.address);
                                    hv = F4.readHarmonicVN200(gateway, sensor.address);
                                    break;
                                }
                                case 45: {
                                    hi = F4.readHarmonicIN200(gateway, sensor.address);
                                    hu = F4.readHarmonicUN300(gateway, sensor.address);
                                    hv = F4.readHarmonicVN300(gateway, sensor.address);
                                    break;
                                }
                                case 46: {
                                    hi = F4.readHarmonicIN400(gateway, sensor.address);
                                    hu = F4.readHarmonicUN400(gateway, sensor.address);
                                    hv = F4.readHarmonicVN400(gateway, sensor.address);
                                    break;
                                }
                                // These models return current and voltage harmonics only, so hu
                                // stays null and is left out of the eq blob.
                                case 49: {
                                    hi = ENTES.readHarmonicIMPR47S(gateway, sensor.address);
                                    hv = ENTES.readHarmonicVMPR47S(gateway, sensor.address);
                                    break;
                                }
                                case 62: {
                                    hi = EMS.readHarmonicI(gateway, sensor.address);
                                    hv = EMS.readHarmonicV(gateway, sensor.address);
                                    break;
                                }
                            }
                        }

                        // The eq row is written even if every block stayed null. An exception
                        // thrown by a reader above skips both the save and the flag reset, and
                        // reaches the outer catch, which sets the flag on this sensor.
                        eqdataSave(sensor, avgext, thd, hi, hu, hv);
                        sensorErrorFlag(sensor, false);
                    }
                }
            } else if (schedulename.equals("thd")) { // ** POLL THD FOR ALERTS **
                // The thd branch stores raw THD blocks per sensor in thdata. Each enabled sensor
                // whose model row has column 4 filled is read; other sensors are skipped without
                // touching their error flag.
                for (int i = 0; cache.sensors != null && i < cache.sensors.length; i++) {
                    try {
                        sensor = cache.sensors[i];
                        if (sensor.enabled
                                && user.Models.elementAt(sensor.modelid)[4].length() > 0) {
                            switch (sensor.modelid) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    thd = EMDX3.readTHD(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 21: {
                                    thd = DPX3.readTHD(gateway, sensor.address);
                                    // For this model an empty reply means no data, so the row is
                                    // not written, but the sensor still counts as reachable and
                                    // its error flag is cleared.
                                    if (thd.length != 0) {
                                        thdataSave(sensor, thd);
                                    }
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 41: {
                                    thd = CONTREL.readTHD(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 42: {
                                    thd = DX3.readTHD(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 44:
                                case 92: {
                                    thd = F4.readTHDN200(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 45:
                                case 46: 
                                case 93: {
                                    thd = F4.readTHDN300(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 48:
                                case 49: {
                                    thd = ENTES.readTHDMPR46S(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 62: {
                                    thd = EMS.readTHD(gateway, sensor.address);
                                    if (thd.length != 0) {
                                        thdataSave(sensor, thd);
                                    }
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 124:
                                case 125:
                                case 126: {
                                    thd = ALPTEC.readTHDX2(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 127: {
                                    thd = ALPTEC.readTHD8(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 152: {
                                    thd = IME.readTHDCE4DF(gateway, sensor.address);
                                    thdataSave(sensor, thd);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // SENSOR EXCEPTION
                        if (sensor != null) {
                            // The flag and the log identify the sensor that failed, and the loop
                            // goes on with the next one. sensorErrorFlag itself logs only when the
                            // flag changes, while the line below logs on every failure.
                            sensorErrorFlag(sensor, true);
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: " + sensor.sensorid);
                        } else {
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: ?");
                        }
                    }
                }
            } else if (schedulename.equals("meter")) { // ** POLL DATA FOR METER RECORDER **
                // Probes the gateway's TCP port first and updates the gateway error flag. The
                // result does not stop the sensor reads below.
                gatewayTest(cache);
                for (int i = 0; cache.sensors != null && i < cache.sensors.length; i++) {
                    try {
                        sensor = cache.sensors[i];
                        // Only sensors whose model row has column 6 filled are read. The reply is
                        // decoded at once, and the "Ea" entry of the decoded map is the absolute
                        // counter passed to meterSave.
                        if (sensor.enabled
                                && user.Models.elementAt(sensor.modelid)[6].length() > 0) {
                            switch (sensor.modelid) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: { // EMDX
                                    energypos = EMDX3.readPartialEnergyPos(gateway, sensor.address);
                                    // If the decoded map has no "Ea" entry, unboxing throws; the
                                    // sensor's catch sets the error flag and no meter is saved.
                                    long meter = EMDX3.decodePartialEnergyPos(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 4:
                                case 5: { // 467x
                                    energypos = IME.readEnergyPos467x(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPos467x(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 6:
                                case 7: { // 4680
                                    energypos = IME.readEnergyPos4680(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPos4680(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 8:
                                case 18:
                                case 19: { // 4684
                                    energypos = IME.readEnergyPos4684(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPos468x(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 9: { // 4686
                                    energypos = IME.readEnergyPos4686(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPos468x(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 61:
                                case 64: {
                                    // For these models the subaddress prefix picks the reader,
                                    // from "0:" to "6:". A prefix that matches none of them reads
                                    // nothing, saves nothing and leaves the error flag as it was.
                                    // A null subaddress throws and sets the flag.
                                    if (sensor.subaddress.startsWith("0:")) { // EMDX
                                        energypos = EMDX3.readTotalEnergyCounter(gateway, sensor.address, sensor.subaddress);
                                        long meter = EMDX3.decodeTotalEnergyCounter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("1:")) { // F4
                                        energypos = F4.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        long meter = F4.decodeTotalEnergyCounter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("2:")) { // F4 12
                                        energypos = F4.readTotalCounter12(gateway, sensor.address, sensor.subaddress);
                                        long meter = F4.decodeTotalEnergyCounter12(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("3:")) { // EMS
                                        energypos = EMS.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        long meter = EMS.decodeTotalEnergyCounter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) { // IME
                                        energypos = IME.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        long meter = IME.decodeTotalEnergyCounter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    }
                                    break;
                                }
                                case 20: { // DMX3
                                    // A subaddress ending in "#inv" is passed to the reader as a
                                    // boolean; a null subaddress gives false instead of throwing.
                                    energypos = DMX3.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                            sensor.subaddress.endsWith("#inv"));
                                    // A one-byte reply from this reader is treated as invalid, so
                                    // no meter is saved. The error flag is still cleared, because
                                    // the device did answer.
                                    if (energypos.length != 1) { // DO NOT SAVE METER ON INVALID READING
                                        long meter = DMX3.decodeEnergyPos(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                    }
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 21: { // DPX3
                                    energypos = DPX3.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                            sensor.subaddress.endsWith("#inv"));
                                    // For this reader an empty reply is the invalid case, unlike
                                    // the one-byte test used for DMX3 and DX3.
                                    if (energypos.length != 0) { // DO NOT SAVE METER ON INVALID READING
                                        long meter = DPX3.decodeEnergyPos(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                    }
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 39:
                                case 40: {
                                    if (sensor.subaddress.startsWith("0:")) { // EMDX
                                        energypos = EMDX3.readTotalM3Counter(gateway, sensor.address, sensor.subaddress);
                                        long meter = EMDX3.decodeTotalM3Counter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("1:")) { // F4
                                        energypos = F4.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        long meter = F4.decodeTotalM3Counter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("2:")) { // F4 12
                                        energypos = F4.readTotalCounter12(gateway, sensor.address, sensor.subaddress);
                                        long meter = F4.decodeTotalM3Counter12(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("3:")) { // EMS
                                        energypos = EMS.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        long meter = EMS.decodeTotalM3Counter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    } else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) { // IME
                                        energypos = IME.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        long meter = IME.decodeTotalM3Counter(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                        sensorErrorFlag(sensor, false);
                                    }
                                    break;
                                }
                                case 41: { // CONTREL
                                    energypos = CONTREL.readPartialEnergyPos(gateway, sensor.address);
                                    long meter = CONTREL.decodePartialEnergyPos(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 42: { // DX3
                                    energypos = DX3.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                            sensor.subaddress.endsWith("#inv"));
                                    if (energypos.length != 1) { // DO NOT SAVE METER ON INVALID READING
                                        long meter = DX3.decodeEnergyPos(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                    }
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 43: { // GENERIC MODBUS MAP
                                    energypos = GENERIC.readTotalEnergy(gateway, sensor.address, sensor.subaddress);
                                    long meter = GENERIC.decodeTotalEnergy(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 44:
                                case 92: { // N200 x100
                                    energypos = F4.readEnergyPosN200(gateway, sensor.address);
                                    // The same N200 reader serves both model groups; only the
                                    // decode scale differs, 100 here and 10 for models 45, 46 and
                                    // 93.
                                    long meter = F4.decodeEnergyPosN200(energypos, 100).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 45:
                                case 46: 
                                case 93: { // N200 x10
                                    energypos = F4.readEnergyPosN200(gateway, sensor.address);
                                    long meter = F4.decodeEnergyPosN200(energypos, 10).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 48:
                                case 49: {
                                    energypos = ENTES.readEnergyPosMPR46S(gateway, sensor.address);
                                    long meter = ENTES.decodeEnergyPosMPR46S(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 62: { // EMS
                                    energypos = EMS.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                            sensor.subaddress.endsWith("#inv"));
                                    if (energypos.length != 0) { // DO NOT SAVE METER ON INVALID READING
                                        long meter = EMS.decodeEnergyPos(energypos).get("Ea");
                                        meterSave(sensor, meter);
                                    }
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 63: { // IME
                                    energypos = IME.readEnergyPos412068(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPos412068(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 94: { // IME
                                    energypos = IME.readEnergyPos412074(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPos412074(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 136: { // D4DC
                                    energypos = IME.readEnergyPosD4DC(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPosD4DC(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 141: { // CE2DF
                                    energypos = IME.readEnergyPosCE2DF(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPosCE2DF(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 145:
                                case 152: { // CE4DF
                                    energypos = IME.readEnergyPosCE4DF(gateway, sensor.address);
                                    long meter = IME.decodeEnergyPosCE4DF(energypos).get("Ea");
                                    meterSave(sensor, meter);
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // SENSOR EXCEPTION
                        if (sensor != null) {
                            sensorErrorFlag(sensor, true);
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: " + sensor.sensorid);
                        } else {
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: ?");
                        }
                    }
                }
                // Stamped after the loop, even if some sensors failed. An exception before the
                // loop, such as an unknown gateway id, skips this update.
                meterPollingEventTime = System.currentTimeMillis();
            } else if (schedulename.equals("std")) { // ** POLL DATA TOTAL COUNTERS FOR CONSUME RECORDER **
                // The std branch reads every block the model supports and stores them together as
                // one stdata row per sensor.
                for (int i = 0; cache.sensors != null && i < cache.sensors.length; i++) {
                    try {
                        sensor = cache.sensors[i];
                        if (sensor.enabled) {
                            // skip stays true unless at least one read below is attempted. A
                            // sensor whose model matches no block therefore writes no row and
                            // keeps its error flag.
                            boolean skip = true;
                            // The buffers are cleared for each sensor so that a block read for the
                            // previous sensor is never stored with this one.
                            steps = null;
                            thdstat = null;
                            maxbase = null;
                            maxext = null;
                            avgext = null;
                            energyneg = null;
                            energypos = null;

                            // ENERGY POSITIVE
                            if (user.Models.elementAt(sensor.modelid)[6].length() > 0) {
                                switch (sensor.modelid) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3: { // EMDX
                                        skip = false;
                                        energypos = EMDX3.readPartialEnergyPos(gateway, sensor.address);
                                        break;
                                    }
                                    case 4:
                                    case 5: { // 467x
                                        skip = false;
                                        energypos = IME.readEnergyPos467x(gateway, sensor.address);
                                        break;
                                    }
                                    case 6:
                                    case 7: { // 4680
                                        skip = false;
                                        energypos = IME.readEnergyPos4680(gateway, sensor.address);
                                        break;
                                    }
                                    case 8:
                                    case 18:
                                    case 19: { // 4684
                                        skip = false;
                                        energypos = IME.readEnergyPos4684(gateway, sensor.address);
                                        break;
                                    }
                                    case 9: { // 4686
                                        skip = false;
                                        energypos = IME.readEnergyPos4686(gateway, sensor.address);
                                        break;
                                    }
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 61:
                                    case 64: {
                                        if (sensor.subaddress.startsWith("0:")) { // EMDX
                                            skip = false;
                                            energypos = EMDX3.readTotalEnergyCounter(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("1:")) { // F4
                                            skip = false;
                                            energypos = F4.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("2:")) { // F4 12
                                            skip = false;
                                            energypos = F4.readTotalCounter12(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("3:")) { // EMS
                                            skip = false;
                                            energypos = EMS.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) { // IME
                                            skip = false;
                                            energypos = IME.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        }
                                        break;
                                    }
                                    case 20: { // DMX3
                                        skip = false;
                                        energypos = DMX3.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 21: { // DPX3
                                        skip = false;
                                        energypos = DPX3.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 39:
                                    case 40: {
                                        if (sensor.subaddress.startsWith("0:")) { // EMDX
                                            skip = false;
                                            energypos = EMDX3.readTotalM3Counter(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("1:")) { // F4
                                            skip = false;
                                            energypos = F4.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("2:")) { // F4 12
                                            skip = false;
                                            energypos = F4.readTotalCounter12(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("3:")) { // EMS
                                            skip = false;
                                            energypos = EMS.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        } else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) { // IME
                                            skip = false;
                                            energypos = IME.readTotalCounter(gateway, sensor.address, sensor.subaddress);
                                        }
                                        break;
                                    }
                                    case 41: { // CONTREL
                                        skip = false;
                                        energypos = CONTREL.readPartialEnergyPos(gateway, sensor.address);
                                        break;
                                    }
                                    case 42: { // DX3
                                        skip = false;
                                        energypos = DX3.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 43: { // GENERIC MODBUS MAP
                                        skip = false;
                                        energypos = GENERIC.readTotalEnergy(gateway, sensor.address, sensor.subaddress);
                                        break;
                                    }
                                    case 44:
                                    case 45:
                                    case 46: 
                                    case 92:
                                    case 93: {
                                        skip = false;
                                        energypos = F4.readEnergyPosN200(gateway, sensor.address);
                                        break;
                                    }
                                    case 48:
                                    case 49: {
                                        skip = false;
                                        energypos = ENTES.readEnergyPosMPR46S(gateway, sensor.address);
                                        break;
                                    }
                                    case 62: { // EMS
                                        skip = false;
                                        energypos = EMS.readEnergyPos(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 63: { // IME
                                        skip = false;
                                        energypos = IME.readEnergyPos412068(gateway, sensor.address);
                                        break;
                                    }
                                    case 94: { // IME
                                        skip = false;
                                        energypos = IME.readEnergyPos412074(gateway, sensor.address);
                                        break;
                                    }
                                    case 136: { // D4DC
                                        skip = false;
                                        energypos = IME.readEnergyPosD4DC(gateway, sensor.address);
                                        break;
                                    }
                                    case 141: { // CE2DF
                                        skip = false;
                                        energypos = IME.readEnergyPosCE2DF(gateway, sensor.address);
                                        break;
                                    }
                                    case 145:
                                    case 152: { // CE4DF
                                        skip = false;
                                        energypos = IME.readEnergyPosCE4DF(gateway, sensor.address);
                                        break;
                                    }
                                }
                            }

                            // ENERGY NEGATIVE
                            if (user.Models.elementAt(sensor.modelid)[7].length() > 0) {
                                // Negative energy is read only when column 7 of the model row is
                                // filled and the model has a case here; otherwise energyneg stays
                                // null and is left out of the blob.
                                switch (sensor.modelid) {
                                    case 2:
                                    case 3: { // EMDX3
                                        skip = false;
                                        energyneg = EMDX3.readPartialEnergyNeg(gateway, sensor.address);
                                        break;
                                    }
                                    case 20: { // DMX3
                                        skip = false;
                                        energyneg = DMX3.readEnergyNeg(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 21: { // DPX3
                                        skip = false;
                                        energyneg = DPX3.readEnergyNeg(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 41: { // CONTREL
                                        skip = false;
                                        energyneg = CONTREL.readPartialEnergyNeg(gateway, sensor.address);
                                        break;
                                    }
                                    case 42: { // DX3
                                        skip = false;
                                        energyneg = DX3.readEnergyNeg(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 44:
                                    case 45:
                                    case 46: 
                                    case 92:
                                    case 93: {
                                        skip = false;
                                        energyneg = F4.readEnergyNegN200(gateway, sensor.address);
                                        break;
                                    }
                                    case 48:
                                    case 49: {
                                        skip = false;
                                        energyneg = ENTES.readEnergyNegMPR46S(gateway, sensor.address);
                                        break;
                                    }
                                    case 62: { // EMS
                                        skip = false;
                                        energyneg = EMS.readEnergyNeg(gateway, sensor.address, sensor.subaddress != null &&
                                                sensor.subaddress.endsWith("#inv"));
                                        break;
                                    }
                                    case 136: { // D4DC
                                        skip = false;
                                        energyneg = IME.readEnergyNegD4DC(gateway, sensor.address);
                                        break;
                                    }
                                    case 141: { // CE2DF
                                        skip = false;
                                        energyneg = IME.readEnergyNegCE2DF(gateway, sensor.address);
                                        break;
                                    }
                                    case 145:
                                    case 152: { // CE4DF
                                        skip = false;
                                        energyneg = IME.readEnergyNegCE4DF(gateway, sensor.address);
                                        break;
                                    }
                                }
                            }

                            // QUALITY AVG
                            if (user.Models.elementAt(sensor.modelid)[10].length() > 0) {
                                switch (sensor.modelid) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3: {
                                        skip = false;
                                        avgext = EMDX3.readAvgExt(gateway, sensor.address);
                                        break;
                                    }
                                    case 6:
                                    case 7:
                                    case 94: { // 4680
                                        skip = false;
                                        avgext = IME.readAvgExt4680(gateway, sensor.address);
                                        break;
                                    }
                                    case 8:
                                    case 9:
                                    case 18: { // 4686
                                        skip = false;
                                        avgext = IME.readAvgExt4686(gateway, sensor.address);
                                        break;
                                    }
                                    case 41: { // CONTREL
                                        skip = false;
                                        avgext = CONTREL.readAvgExt(gateway, sensor.address);
                                        break;
                                    }
                                    case 44:
                                    case 45:
                                    case 46: 
                                    case 92:
                                    case 93: {
                                        skip = false;
                                        avgext = F4.readAvgExtN200(gateway, sensor.address);
                                        break;
                                    }
                                    case 48:
                                    case 49: {
                                        skip = false;
                                        avgext = ENTES.readAvgExtMPR46S(gateway, sensor.address);
                                        break;
                                    }
                                    case 136: {
                                        skip = false;
                                        avgext = IME.readAvgExtD4DC(gateway, sensor.address);
                                        break;
                                    }
                                    case 152: {
                                        skip = false;
                                        avgext = IME.readAvgExtCE4DF(gateway, sensor.address);
                                        break;
                                    }
                                }
                            }

                            // QUALITY MAX
                            if (user.Models.elementAt(sensor.modelid)[9].length() > 0) {
                                // Column 9 gates the extended maximum values. As in the other
                                // blocks, only the model ids listed here have a reader.
                                switch (sensor.modelid) {
                                    case 2:
                                    case 3: {
                                        skip = false;
                                        maxext = EMDX3.readMaxExt(gateway, sensor.address);
                                        break;
                                    }
                                    case 44:
                                    case 92: {
                                        skip = false;
                                        maxext = F4.readMaxExtN200(gateway, sensor.address);
                                        break;
                                    }
                                    case 45:
                                    case 46: 
                                    case 93: {
                                        skip = false;
                                        maxext = F4.readMaxExtN300(gateway, sensor.address);
                                        break;
                                    }
                                    case 48:
                                    case 49: {
                                        skip = false;
                                        maxext = ENTES.readMaxExtMPR46S(gateway, sensor.address);
                                        break;
                                    }
                                    case 124:
                                    case 125:
                                    case 126: {
                                        skip = false;
                                        maxext = ALPTEC.readMaxExtX2(gateway, sensor.address);
                                        break;
                                    }
                                    case 127: {
                                        skip = false;
                                        maxext = ALPTEC.readMaxExt8(gateway, sensor.address);
                                        break;
                                    }
                                    case 152: {
                                        skip = false;
                                        maxext = IME.readMaxExtCE4DF(gateway, sensor.address);
                                        break;
                                    }
                                }
                            }

                            // QUALITY MAX BASE
                            if (user.Models.elementAt(sensor.modelid)[8].length() > 0) {
                                // Column 8 gates the base maximum values, which several model
                                // families read with their own readers.
                                switch (sensor.modelid) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3: {
                                        skip = false;
                                        maxbase = EMDX3.readMaxBase(gateway, sensor.address);
                                        break;
                                    }
                                    case 6:
                                    case 7:
                                    case 94: { // 4680
                                        skip = false;
                                        maxbase = IME.readMaxBase4680(gateway, sensor.address);
                                        break;
                                    }
                                    case 8:
                                    case 9:
                                    case 18:
                                    case 19: { // 4686
                                        skip = false;
                                        maxbase = IME.readMaxBase4686(gateway, sensor.address);
                                        break;
                                    }
                                    case 41: { // CONTREL
                                        skip = false;
                                        maxbase = CONTREL.readMaxBase(gateway, sensor.address);
                                        break;
                                    }
                                    case 44:
                                    case 45:
                                    case 46: 
                                    case 92:
                                    case 93: {
                                        skip = false;
                                        maxbase = F4.readMaxBaseN200(gateway, sensor.address);
                                        break;
                                    }
                                    case 48:
                                    case 49: {
                                        skip = false;
                                        maxbase = ENTES.readMaxBaseMPR46S(gateway, sensor.address);
                                        break;
                                    }
                                    case 124:
                                    case 125:
                                    case 126: {
                                        skip = false;
                                        maxbase = ALPTEC.readMaxBaseX2(gateway, sensor.address);
                                        break;
                                    }
                                    case 136: {
                                        skip = false;
                                        maxbase = IME.readMaxBaseD4DC(gateway, sensor.address);
                                        break;
                                    }
                                    case 152: {
                                        skip = false;
                                        maxbase = IME.readMaxBaseCE4DF(gateway, sensor.address);
                                        break;
                                    }
                                }
                            }

                            // QUALITY THD STAT
                            if (user.Models.elementAt(sensor.modelid)[5].length() > 0) {
                                // Any model whose row has column 5 filled is read with the EMDX3
                                // THD-statistics reader, whatever its model id.
                                skip = false;
                                thdstat = EMDX3.readTHDStat(gateway, sensor.address);
                            }

                            // ALPTEC
                            switch (sensor.modelid) {
                                case 124:
                                case 125: {
                                    skip = false;
                                    steps = ALPTEC.readSteps3252(gateway, sensor.address, ALPTEC
                                            .getNumberOfStepsByModel(sensor.modelid));
                                    break;
                                }
                                case 126: {
                                    skip = false;
                                    steps = ALPTEC.readSteps82(gateway, sensor.address);
                                    break;
                                }
                                case 127: {
                                    skip = false;
                                    steps = ALPTEC.readSteps8(gateway, sensor.address);
                                    break;
                                }
                            }

                            // SAVE DATA
                            if (!skip) {
                                // For models 20, 21 and 42 the row is saved only when the
                                // positive-energy reply is non-empty. Other models save whatever
                                // blocks were read, including null ones, which stdataSave leaves
                                // out.
                                if ((sensor.modelid != 20 && sensor.modelid != 21 && sensor.modelid != 42)
                                        || (energypos.length != 0)) { // FOR DIGITAL BOARD RELAYS CHECK NOT ERRORS
                                    stdataSave(sensor, energypos, energyneg, avgext, maxext, maxbase, thdstat, steps);
                                }
                                // The flag is cleared when reads were attempted without an
                                // exception, whether or not the row was saved above.
                                sensorErrorFlag(sensor, false);
                            }
                        }
                    } catch (Exception e) {
                        // SENSOR EXCEPTION
                        if (sensor != null) {
                            sensorErrorFlag(sensor, true);
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: " + sensor.sensorid);
                        } else {
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: ?");
                        }
                    }
                }
            } else if (schedulename.equals("pf")) { // ** POLL POWER FACTOR FOR LOGGER **
                // QUALITY POWER FACTOR
                for (int i = 0; cache.sensors != null && i < cache.sensors.length; i++) {
                    try {
                        // The pf branch handles only models 124 to 127, reading the power block
                        // and passing its "PF" value to pfSave every minute.
                        sensor = cache.sensors[i];
                        if (sensor.enabled) {
                            switch (sensor.modelid) {
                                case 124:
                                case 125:
                                case 126: {
                                    // The decoded map's "PF" entry is cast to Integer and then
                                    // widened to the long that pfSave takes. A missing entry
                                    // throws and sets the sensor's error flag.
                                    pfSave(sensor, ((Integer) ALPTEC.decodePowerX2(ALPTEC.readPowerX2(gateway, sensor.address)).get("PF")).intValue());
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                                case 127: {
                                    pfSave(sensor, ((Integer) ALPTEC.decodePower8(ALPTEC.readPower8(gateway, sensor.address)).get("PF")).intValue());
                                    sensorErrorFlag(sensor, false);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // SENSOR EXCEPTION
                        if (sensor != null) {
                            sensorErrorFlag(sensor, true);
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: " + sensor.sensorid);
                        } else {
                            user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename +
                                "] SENSOR: ?");
                        }
                    }
                }                
            }
        } catch (Exception e) {
            // GLOBAL EXCEPTION
            if (sensor != null) {
                // The sensor local holds the last sensor assigned by any branch, so this marks the
                // sensor being worked on when the unexpected exception escaped.
                sensorErrorFlag(sensor, true);
            }
            // Reached for failures outside the per-sensor tries: bad group names, unknown
            // gateways, and all failures in the eq branch.
            user.errorLog("POLLING: EVENT/GENERIC EXCEPTION [" + groupname + "/" + schedulename + "]");
        }
    }

    /**
     * Load and process energy from csv files upload
     */
    public static void csvFileEnergyImport() {
        // The relative path is resolved against the process's working directory.
        File importDirectory = new File("userdata/upload");

        try {
            // listFiles returns null when the path is not a readable directory. The loop then
            // throws, and the catch below ignores it, so a missing upload folder is not an error.
            File[] files = importDirectory.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // Files that cannot be written are skipped and left in place; processed files are
                // deleted afterwards.
                if (f.isFile() && f.canWrite()) {
                    // Files are handled one at a time. A failure in one is logged inside the
                    // overload and does not stop the others.
                    csvFileEnergyImport(f);
                }
            }
        } catch (Exception e) {
            // DIRECTORY ISSUE
        }
    }

    /**
     * Process csv file
     */
    private static void csvFileEnergyImport(File f) {
        // Each stream and writer starts as null and is opened only when needed, so the finally
        // block can close whatever was actually opened.
        BufferedInputStream bin = null;        
        OutputStreamWriter okout = null;
        OutputStreamWriter errout = null;
        Scanner s = null;
        String header = null;
        // i counts the lines read, so the first line can be held back as the header.
        int i = 0;
        String filename = null;

        try {
            filename = f.getName();
            File path = f.getParentFile();

            // Only names ending in "_energy.csv" are handled; other files are neither read nor
            // deleted.
            if (filename.endsWith("_energy.csv")) {
                // EXPECTED LINE FORMAT
                // YYYY-MM-DD HH:MI;XXX (OR COMMA SEPARATED)
                // FIRST LINE IS THE HEADER
                File csvImportedFile = new File(path, filename.substring(0, filename.length() - 4) + "_ok.csv");
                // Output names drop ".csv" and add a suffix; for example "12_energy.csv" gives
                // "12_energy_ok.csv" and "12_energy_err.csv". These names do not end in
                // "_energy.csv", so later scans do not import them again.
                File csvRejectedFile = new File(path, filename.substring(0, filename.length() - 4) + "_err.csv");

                // Removing the 11 characters of "_energy.csv" leaves the sensor id;
                // "12_energy.csv" gives 12. A non-numeric prefix throws, gets logged, and the file
                // stays in place.
                int sensorid = Integer.parseInt(filename.substring(0, filename.length() - 11));
                // sensorGet reads the database directly, so the sensor does not need to be in any
                // gateway's cache, but its gateway name and address are null.
                SensorCache sensor = sensorGet(sensorid);
                if (sensor != null) {
                    // The input is opened only for a known sensor; for an unknown one, bin and s
                    // stay null for the finally block.
                    bin = new BufferedInputStream(new FileInputStream(f));
                    s = new Scanner(bin, "UTF-8");
                    // Splitting on runs of CR and LF accepts both line-ending styles and skips
                    // blank lines.
                    s.useDelimiter("[\r\n]+");
                    while (s.hasNext()) {
                        String line = s.next();
                        i++;
                        // The first line is kept only so it can be copied at the top of each
                        // output file.
                        if (i == 1) { // SAVE HEADER FOR THE OUTPUT FILES
                            header = line;
                            continue;
                        }

                        boolean error = true;
                        // A line must split into exactly two fields on semicolons or commas, so a
                        // value written with a decimal comma or an extra column is rejected.
                        String[] sa = line.split("[;,]");
                        if (sa.length == 2) {
                            try {
                                // The date and time split on runs of '-', ':' and space. Exactly
                                // five parts are accepted, so a time that includes seconds gives
                                // six parts and the line is rejected.
                                String[] sb = sa[0].split("[-: ]+", 6);
                                if (sb.length == 5) { // YYYY-MM-DD HH:MI
                                    // EXPECTED DATA
                                    short year = Short.parseShort(sb[0]);
                                    short month = Short.parseShort(sb[1]);
                                    short day = Short.parseShort(sb[2]);
                                    short hour = Short.parseShort(sb[3]);
                                    // The minute is rounded down to its slot; with a 15-minute
                                    // interval, minute 37 gives 37 / 15 = 2, and 2 × 15 = 30.
                                    short minute = roundMinutes(Short.parseShort(sb[4]));
                                    // The energy value must be a whole number that fits in an int;
                                    // anything else throws and the line goes to the error file.
                                    int energy = Integer.parseInt(sa[1]);

                                    // Calendar uses the default time zone and months counted from
                                    // zero, hence month - 1. Calendar is lenient by default, so
                                    // out-of-range fields roll over into the next unit instead of
                                    // failing.
                                    Calendar now = Calendar.getInstance();
                                    now.set(Calendar.MILLISECOND, 0);
                                    now.set(year, month - 1, day, hour, minute, 0);
                                    Timestamp ts = new Timestamp(now.getTimeInMillis());

                                    // The value is added to the slot with an insert-or-add update,
                                    // the same path live deltas take. An existing row for the slot
                                    // is increased, not replaced, so importing the same file again
                                    // adds its energy again.
                                    ensdataUpdate(sensor, year, month, day, hour, minute, ts, energy);
                                    if (!sensor.nototals) {
                                        // The load total uses the loadid itself as group id when
                                        // the loadid is below -1, and -2 otherwise. For example,
                                        // loadid -3 goes to group -3, while loadid 5 or -1 goes to
                                        // group -2.
                                        endataUpdate(sensor.loadid < -1 ? sensor.loadid : -2, sensor.loadid,
                                                year, month, day, hour, minute, ts, energy);
                                        // Then each assigned group gets the same amount; group
                                        // slots with negative ids are skipped.
                                        for (int g = 0; g < sensor.groupid.length; g++) {
                                            if (sensor.groupid[g] >= 0) {
                                                endataUpdate(sensor.groupid[g], sensor.loadid,
                                                        year, month, day, hour, minute, ts, energy);
                                            }
                                        }
                                    }
                                    // The line counts as imported only after every write
                                    // succeeded. If a later write throws, rows written before it
                                    // stay, and the whole line is still copied to the error file.
                                    error = false;
                                }
                            } catch (Exception e) {
                                // GENERIC EXCEPTION
                            }
                        }

                        // Each output file is created on the first line of its kind, starting with
                        // the header. Every line is then written after a CRLF, so the file ends
                        // without a trailing line break.
                        if (error) {
                            // BAD LINE FORMAT/DATA
                            if (errout == null) {
                                // The false argument truncates any output file left from an
                                // earlier import of the same name.
                                errout = new OutputStreamWriter(new FileOutputStream(csvRejectedFile, false), "UTF-8");
                                errout.write(header);
                            }
                            errout.write("\r\n");
                            errout.write(line);
                        } else {
                            // LINE OK
                            if (okout == null) {
                                okout = new OutputStreamWriter(new FileOutputStream(csvImportedFile, false), "UTF-8");
                                okout.write(header);
                            }
                            okout.write("\r\n");
                            okout.write(line);
                        }
                    }
                    // The input is deleted only after the whole file is read. An exception before
                    // this point leaves it in place, so the next scan tries it again.
                    f.delete();
                } else {
                    // SENSOR NOT DEFINED
                    user.errorLog("IMPORT: SENSOR ENERGY [" + filename + "]: SENSOR [" + sensorid + "] NOT DEFINED");
                    // An upload for an unknown sensor is logged and deleted without producing ok
                    // or err files.
                    f.delete();
                }
            }
        } catch (Exception e) {
            // PROCESS EXCEPTION
            user.errorLog("IMPORT: SENSOR ENERGY [" + filename + "]: EXCEPTION");
        } finally {
            // Each close has its own try, so a null or failing resource does not stop the
            // remaining ones from being closed.
            try {
                bin.close();
            } catch (Exception e) {
            }
            try {
                if (okout != null) {
                    okout.close();
                }
            } catch (Exception e) {
            }
            try {
                if (errout != null) {
                    errout.close();
                }
            } catch (Exception e) {
            }
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    /********************************************************************
     * AUX ROUTINES
     ********************************************************************/
    /**
     * AUX: RELOAD ALL SENSORS FOR ONE GATEWAY
     */
    private static void gatewaySensorsReload(int id) {
        // Loads all sensor rows of one gateway into new SensorCache objects. Each one is also put
        // into sensorCache, and the resulting array and eq model are published on the gateway
        // entry under the lock.
        Vector<SensorCache> buffer = new Vector<>();
        SensorCache sensor;
        SensorCache sensors[];
        int sensorid;
        int eqSensorModel = -1;
        // The gateway must be cached; its name and address are copied into every sensor built
        // below.
        GatewayCache gateway = gatewayCache.get(id);

        try {
            // The select order must match the positional SensorCache constructor arguments below.
            // Adding or moving a column means changing both places.
            PreparedStatement pstmt = user.databaseConnection
                    .prepareStatement("select sensorid, name, address, interfaceaddress, subaddress, scale, unit, modelid, loadid, group1id, group2id, group3id, group4id, group5id, enabled, nototals, noalerts, priority from sensors where gatewayid = ?");
            pstmt.setInt(1, id);
            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                sensorid = rs.getInt(1);
                // Arguments follow the select list: sensorid, then the gateway id, name and
                // address from the cache, then columns 2 to 18 in order.
                sensor = new SensorCache(sensorid, id, gateway.name, gateway.address, rs.getString(2), rs.getInt(3),
                        rs.getInt(4), rs.getString(5), rs.getDouble(6), rs.getString(7), rs.getInt(8), rs.getInt(9),
                        rs.getInt(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getBoolean(15),
                        rs.getBoolean(16), rs.getBoolean(17), rs.getBoolean(18));

                // A sensor enters sensorCache even if the query later fails; in that case the
                // gateway's array is set to null while the cached entry remains.
                buffer.add(sensor);
                sensorCache.put(sensorid, sensor);
                // The eq sensor's model id is taken from column 8 of its own row. If the eq sensor
                // does not belong to this gateway, the model stays -1.
                if (sensorid == gateway.eqsensorid) {
                    eqSensorModel = rs.getInt(8);
                }
            }

            rs.close();
            // The update message is logged only when at least one sensor was found.
            if (buffer.size() > 0) {
                sensors = buffer.toArray(new SensorCache[buffer.size()]);
                user.messageLog("POLLING: SENSORS UPDATE [" + gateway.name + "]");
            } else {
                // An empty array, not null, marks a gateway that has no sensors, so pollingEvent
                // does not query the database again on every poll.
                sensors = new SensorCache[0];
            }
        } catch (Exception e) {
            user.errorLog("POLLING: SENSORS UPDATE ERROR [" + gateway.name + "]");
            // null on failure makes the next pollingEvent try the reload again.
            sensors = null;
            eqSensorModel = -1;
        }

        // The query runs outside the lock, and only the two assignments are guarded, so
        // configuration calls are not held up by database work.
        synchronized (configurationSemaphore) {
            gateway.sensors = sensors;
            gateway.eqsensormodel = eqSensorModel;
        }
        // The flag is set after every reload attempt, whether or not it succeeded.
        user.printSettings = true;
    }

    /**
     * POLLING ACCUMULATION ROUTINE
     */
    private static void meterSave(SensorCache sensor, long meter) {
        // Turns an absolute counter into deltas. An increase of at most 10,000,000 over the stored
        // value is booked, provided the last change or confirmation came within 30 minutes. Any
        // other non-positive, falling or much larger reading resets the baseline or is ignored.
        // Each booked delta goes to the sensor's slot row, the load total and every assigned
        // group.
        long delta = 0;
        long nowmillis = System.currentTimeMillis();
        try {
            // Zero or negative readings are ignored completely: no baseline change and no
            // timestamp refresh.
            if (meter > 0) {
                // A stored meter of -1 means no baseline yet. The first valid reading only becomes
                // the baseline, and nothing is booked.
                if (sensor.meter == -1) { // FIRST RUN
                    sensor.meter = meter;
                    sensor.metertime = nowmillis;
                } else if ((sensor.meter <= meter) && ((meter - sensor.meter) <= 10000000)) {
                    // NORMAL CONDITIONS
                    if ((sensor.metertime < nowmillis - 1800000)) { // 30 MINUTES WITHOUT CHANGES
                        // If the counter has not moved or been confirmed for more than 1,800,000
                        // ms, the baseline is reset without booking. Growth over such a gap would
                        // otherwise land in a single time slot.
                        user.messageLog("POLLING: PARTIAL ENERGY RESET [" + sensor.sensorid + "] timeout: " + (nowmillis - sensor.metertime) + " msec.");
                        sensor.meter = meter;
                        sensor.metertime = nowmillis;
                    } else if (sensor.meter < meter) {
                        // Example: a baseline of 1000 and a reading of 1250 within 30 minutes book
                        // a delta of 250 in the current slot, and 1250 becomes the new baseline.
                        Calendar now = Calendar.getInstance();
                        Timestamp ts = new Timestamp(now.getTimeInMillis());
                        short lyear = (short) now.get(Calendar.YEAR);
                        short lmonth = (short) (now.get(Calendar.MONTH) + 1);
                        short lday = (short) now.get(Calendar.DAY_OF_MONTH);
                        short lhour = (short) now.get(Calendar.HOUR_OF_DAY);
                        short lmin = roundMinutes((short) now.get(Calendar.MINUTE));

                        // The baseline and time are updated before any write, so if a write below
                        // fails the delta is not booked again on the next poll.
                        delta = meter - sensor.meter;
                        sensor.meter = meter;
                        sensor.metertime = nowmillis;
                        ensdataUpdate(sensor, lyear, lmonth, lday, lhour, lmin, ts, delta);
                        // Also publishes the latest delta and counter as a small JSON string with
                        // a formatted local timestamp, before the totals are written.
                        user.varSet("$energy." + sensor.sensorid,
                                "{\"timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime()) + "\",\"delta\":\"" + delta + "\",\"meter\":\"" + meter + "\"}");
                        // Sensors marked nototals write only their own per-sensor row; load and
                        // group totals are skipped.
                        if (!sensor.nototals) {
                            endataUpdate(sensor.loadid < -1 ? sensor.loadid : -2, sensor.loadid, lyear, lmonth, lday, lhour, lmin, ts, delta);
                            for (int i = 0; i < sensor.groupid.length; i++) {
                                if (sensor.groupid[i] >= 0) {
                                    endataUpdate(sensor.groupid[i], sensor.loadid, lyear, lmonth, lday, lhour, lmin, ts, delta);
                                }
                            }
                        }
                    } else if (sensor.meter == meter) {
                        // An unchanged reading refreshes the time, so a meter that is idle but
                        // still answering does not hit the 30-minute reset.
                        sensor.metertime = nowmillis;
                    }
                } else { // IED RESET!
                    // A falling counter or a jump over 10,000,000 becomes the new baseline without
                    // booking, as after a device reset.
                    user.messageLog("POLLING: PARTIAL ENERGY RESET [" + sensor.sensorid + "] " + meter + " .. " + sensor.meter);
                    sensor.meter = meter;
                    sensor.metertime = nowmillis;
                }
            }
        } catch (Exception e) {
            // Write failures are logged and raise the data logger alert; the exception does not
            // reach the polling loop.
            user.errorLog("POLLING: ENDATA WRITE ERROR [" + sensor.sensorid + "]");
            dataErrorAlert(true);
        }
    }

    /**
     * POLLING PF ROUTINE
     */
    private static void pfSave(SensorCache sensor, long meter) {
        // Stores one power factor sample in the current slot. It reuses the sensor's meter and
        // metertime fields, which is possible because models 124 to 127 have no case in the meter
        // branch.
        try {
            Calendar now = Calendar.getInstance();
            long nowts = now.getTimeInMillis();
            Timestamp ts = new Timestamp(nowts);
            short lyear = (short) now.get(Calendar.YEAR);
            short lmonth = (short) (now.get(Calendar.MONTH) + 1);
            short lday = (short) now.get(Calendar.DAY_OF_MONTH);
            short lhour = (short) now.get(Calendar.HOUR_OF_DAY);
            // Samples are rounded into the consolidation slot, so with a 15-minute interval up to
            // 15 one-minute samples add into one pfsdata row, and samples counts them.
            short lmin = roundMinutes((short) now.get(Calendar.MINUTE));

            sensor.meter = meter;
            sensor.metertime = nowts;
            // The PF variable below is published only after the row write succeeds.
            pfsdataUpdate(sensor, lyear, lmonth, lday, lhour, lmin, ts, meter);
            user.varSet("$pf." + sensor.sensorid,
                    "{\"timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime()) + "\",\"pf\":\"" + meter + "\"}");
        } catch (Exception e) {
            user.errorLog("POLLING: PFSATA WRITE ERROR [" + sensor.sensorid + "]");
            dataErrorAlert(true);
        }
    }

    /**
     * POLLING SAVE LOGGER ROUTINE
     */
    private static void stdataSave(SensorCache sensor, byte[] energypos, byte[] energyneg, byte[] avgext, byte[] maxext,
            byte[] maxbase, byte[] thdstat, byte[] steps) {

        // delta is written to the meter column of stdata and is not changed in this method.
        int delta = 0;
        // The blob is built in the second try, so a failure while decoding for the log does not
        // stop the raw row from being stored.
        ByteArrayOutputStream bb = new ByteArrayOutputStream();

        // EVENTS LOG
        try {
            // With events logging on, the blocks are decoded per model into "key=value " text for
            // the message log. The decoded values serve only the log and are not stored.
            if (Configuration.eventsLog) {
                StringBuffer buffer = new StringBuffer();
                StringBuffer log = new StringBuffer("POLLING: LOGGER [");
                Hashtable<String, Integer[]> stepsvalues;
                Integer[] sr;
                Integer[] sn;
                Integer[] st;

                // Only the models listed here are decoded; for any other model the buffer stays
                // empty and the line is logged as a read error.
                switch (sensor.modelid) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        buffer.append(hashLongToStringBuffer(EMDX3.decodePartialEnergyPos(energypos)));
                        buffer.append(hashLongToStringBuffer(EMDX3.decodePartialEnergyNeg(energyneg)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeAvgExt(avgext)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeMaxExt(maxext)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeMaxBase(maxbase)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeTHDStat(thdstat)));
                        break;
                    }
                    case 4:
                    case 5: {
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos467x(energypos)));
                        break;
                    }
                    case 6:
                    case 7:
                    case 94: {
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos4680(energypos)));
                        buffer.append(hashToStringBuffer(IME.decodeAvgExt4680(avgext)));
                        buffer.append(hashToStringBuffer(IME.decodeMaxBase4680(maxbase)));
                        break;
                    }
                    case 8:
                    case 9:
                    case 18:
                    case 19: {
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos468x(energypos)));
                        buffer.append(hashToStringBuffer(IME.decodeAvgExt4686(avgext)));
                        buffer.append(hashToStringBuffer(IME.decodeMaxBase4686(maxbase)));
                        break;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 61:
                    case 64: {
                        if (sensor.subaddress.startsWith("0:")) { // EMDX
                            buffer.append(hashLongToStringBuffer(EMDX3.decodeTotalEnergyCounter(energypos)));
                        } else if (sensor.subaddress.startsWith("1:")) { // F4
                            buffer.append(hashLongToStringBuffer(F4.decodeTotalEnergyCounter(energypos)));
                        } else if (sensor.subaddress.startsWith("2:")) { // F4 12
                            buffer.append(hashLongToStringBuffer(F4.decodeTotalEnergyCounter12(energypos)));
                        } else if (sensor.subaddress.startsWith("3:")) { // EMS
                            buffer.append(hashLongToStringBuffer(EMS.decodeTotalEnergyCounter(energypos)));
                        } else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) { // IME
                            buffer.append(hashLongToStringBuffer(IME.decodeTotalEnergyCounter(energypos)));
                        }
                        break;
                    }
                    case 20: {
                        buffer.append(hashLongToStringBuffer(DMX3.decodeEnergyPos(energypos)));
                        buffer.append(hashLongToStringBuffer(DMX3.decodeEnergyNeg(energyneg)));
                        break;
                    }
                    case 21: {
                        buffer.append(hashLongToStringBuffer(DPX3.decodeEnergyPos(energypos)));
                        buffer.append(hashLongToStringBuffer(DPX3.decodeEnergyNeg(energyneg)));
                        break;
                    }
                    case 39:
                    case 40: {
                        if (sensor.subaddress.startsWith("0:")) { // EMDX
                            buffer.append(hashLongToStringBuffer(EMDX3.decodeTotalM3Counter(energypos)));
                        } else if (sensor.subaddress.startsWith("1:")) { // F4
                            buffer.append(hashLongToStringBuffer(F4.decodeTotalM3Counter(energypos)));
                        } else if (sensor.subaddress.startsWith("2:")) { // F4 12
                            buffer.append(hashLongToStringBuffer(F4.decodeTotalM3Counter12(energypos)));
                        } else if (sensor.subaddress.startsWith("3:")) { // EMS
                            buffer.append(hashLongToStringBuffer(EMS.decodeTotalM3Counter(energypos)));
                        } else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) { // IME
                            buffer.append(hashLongToStringBuffer(IME.decodeTotalM3Counter(energypos)));
                        }
                        break;
                    }
                    case 41: {
                        buffer.append(hashLongToStringBuffer(CONTREL.decodePartialEnergyPos(energypos)));
                        buffer.append(hashLongToStringBuffer(CONTREL.decodePartialEnergyNeg(energyneg)));
                        buffer.append(hashToStringBuffer(CONTREL.decodeAvgExt(avgext)));
                        buffer.append(hashToStringBuffer(CONTREL.decodeMaxBase(maxbase)));
                        break;
                    }
                    case 42: {
                        buffer.append(hashLongToStringBuffer(DX3.decodeEnergyPos(energypos)));
                        buffer.append(hashLongToStringBuffer(DX3.decodeEnergyNeg(energyneg)));
                        break;
                    }
                    case 43: {
                        buffer.append(hashLongToStringBuffer(GENERIC.decodeTotalEnergy(energypos)));
                        break;
                    }
                    case 44:
                    case 92: {
                        buffer.append(hashLongToStringBuffer(F4.decodeEnergyPosN200(energypos, 100)));
                        buffer.append(hashLongToStringBuffer(F4.decodeEnergyNegN200(energyneg, 100)));
                        buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, 100)));
                        buffer.append(hashToStringBuffer(F4.decodeMaxExtN200(maxext)));
                        buffer.append(hashToStringBuffer(F4.decodeMaxBaseN200(maxbase, 100)));
                        break;
                    }
                    case 45:
                    case 46: 
                    case 93: {
                        buffer.append(hashLongToStringBuffer(F4.decodeEnergyPosN200(energypos, 10)));
                        buffer.append(hashLongToStringBuffer(F4.decodeEnergyNegN200(energyneg, 10)));
                        buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, 10)));
                        buffer.append(hashToStringBuffer(F4.decodeMaxExtN200(maxext)));
                        buffer.append(hashToStringBuffer(F4.decodeMaxBaseN200(maxbase, 10)));
                        break;
                    }
                    case 48:
                    case 49: {
                        buffer.append(hashLongToStringBuffer(ENTES.decodeEnergyPosMPR46S(energypos)));
                        buffer.append(hashLongToStringBuffer(ENTES.decodeEnergyNegMPR46S(energyneg)));
                        buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
                        buffer.append(hashToStringBuffer(ENTES.decodeMaxExtMPR46S(maxext)));
                        buffer.append(hashToStringBuffer(ENTES.decodeMaxBaseMPR46S(maxbase)));
                        break;
                    }
                    case 62: {
                        buffer.append(hashLongToStringBuffer(EMS.decodeEnergyPos(energypos)));
                        buffer.append(hashLongToStringBuffer(EMS.decodeEnergyNeg(energyneg)));
                        break;
                    }
                    case 63: {
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos412068(energypos)));
                        break;
                    }
                    case 124:
                    case 125:
                    case 126:
                    case 127: {
                        // The three ALPTEC step maps are decoded by the reader that matches the
                        // model, and all of them expose the "SR", "SN" and "ST" arrays used below.
                        if (sensor.modelid == 126) {
                            buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExtX2(maxext)));
                            buffer.append(hashToStringBuffer(ALPTEC.decodeMaxBaseX2(maxbase)));
                            stepsvalues = ALPTEC.decodeSteps82(steps);
                            sr = stepsvalues.get("SR");
                            sn = stepsvalues.get("SN");
                            st = stepsvalues.get("ST");
                        } else if (sensor.modelid == 127) {
                            buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExt8(maxext)));
                            stepsvalues = ALPTEC.decodeSteps8(steps);
                            sr = stepsvalues.get("SR");
                            sn = stepsvalues.get("SN");
                            st = stepsvalues.get("ST");
                        } else {
                            buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExtX2(maxext)));
                            buffer.append(hashToStringBuffer(ALPTEC.decodeMaxBaseX2(maxbase)));
                            stepsvalues = ALPTEC.decodeSteps3252(steps);
                            sr = stepsvalues.get("SR");
                            sn = stepsvalues.get("SN");
                            st = stepsvalues.get("ST");
                        }

                        // Appends "R<n>=… N<n>=… T<n>=… " for each step, numbered from 1, using
                        // the model's step count. A decoded array shorter than that count throws
                        // into the catch below.
                        for (int i = 0; i < ALPTEC.getNumberOfStepsByModel(sensor.modelid); i++) {
                            buffer.append('R');
                            buffer.append(i+1);
                            buffer.append('=');
                            buffer.append(sr[i]);
                            buffer.append(' ');
                            buffer.append('N');
                            buffer.append(i+1);
                            buffer.append('=');
                            buffer.append(sn[i]);
                            buffer.append(' ');
                            buffer.append('T');
                            buffer.append(i+1);
                            buffer.append('=');
                            buffer.append(st[i]);
                            buffer.append(' ');
                        }
                        break;
                    }
                    case 136: {
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosD4DC(energypos)));
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegD4DC(energyneg)));
                        buffer.append(hashToStringBuffer(IME.decodeAvgExtD4DC(avgext)));
                        buffer.append(hashToStringBuffer(IME.decodeMaxBaseD4DC(maxbase)));
                        break;
                    }
                    case 141: {
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosCE2DF(energypos)));
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegCE2DF(energyneg)));
                        break;
                    }
                    case 145:
                    case 152: {
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosCE4DF(energypos)));
                        buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegCE4DF(energyneg)));
                        buffer.append(hashToStringBuffer(IME.decodeAvgExtCE4DF(avgext)));
                        buffer.append(hashToStringBuffer(IME.decodeMaxExtCE4DF(maxext)));
                        buffer.append(hashToStringBuffer(IME.decodeMaxBaseCE4DF(maxbase)));
                        break;
                    }
                }

                log.append(sensor.gatewayname);
                log.append('/');
                log.append(sensor.address);
                // The subaddress is added to the tag only when it is non-empty, so plain sensors
                // log as gateway/address.
                if (sensor.subaddress != null && sensor.subaddress.length() > 0) {
                    log.append('/');
                    log.append(sensor.subaddress);
                }
                log.append("] -- ");
                // An empty buffer means nothing could be decoded, so the entry goes to the error
                // log instead of the message log.
                if (buffer.length() > 0) {
                    log.append(buffer);
                    user.messageLog(log.toString());
                } else {
                    log.append("READ ERROR");
                    user.errorLog(log.toString());
                }
            }
        } catch (Exception e) {
            // A decode failure raises the alert here, but the raw row below is still written.
            user.errorLog("POLLING: STDATA WRITE ERROR [" + sensor.sensorid + "]");
            dataErrorAlert(true);
        }

        // The blocks are joined in a fixed order: positive energy, negative energy, average,
        // extended maximum, base maximum, THD statistics, steps. Null blocks are skipped without a
        // marker, so the blob layout depends on which blocks the model returned.
        try {
            if (energypos != null) {
                bb.write(energypos);
            }
            if (energyneg != null) {
                bb.write(energyneg);
            }
            if (avgext != null) {
                bb.write(avgext);
            }
            if (maxext != null) {
                bb.write(maxext);
            }
            if (maxbase != null) {
                bb.write(maxbase);
            }
            if (thdstat != null) {
                bb.write(thdstat);
            }
            if (steps != null) {
                bb.write(steps);
            }
            
            // The statement is shared by all pollers, so binding and executing happen under its
            // monitor as one step.
            synchronized (ststmt) {
                ststmt.setInt(1, sensor.sensorid);
                ststmt.setTimestamp(2, new Timestamp(new Date().getTime()));
                ststmt.setInt(3, delta);
                ststmt.setBytes(4, bb.toByteArray());
                ststmt.execute();
            }
        } catch (Exception e) {
            user.errorLog("POLLING: STDATA WRITE ERROR [" + sensor.sensorid + "]");
            dataErrorAlert(true);
        }
    }

    /**
     * POLLING: SAVE ENDATA DATA FOR ONE LOADID+GROUPID INTO THE DATA LOGGER
     * INSERT, OR UPDATE WHEN THE ROW ALREADY EXISTS
     */
    private static void endataUpdate(int groupid, int loadid, short lyear, short lmonth, short lday, short lhour,
            short lmin, Timestamp ltime, long meter) throws Exception {

        // Inserts a new slot row for the group and load. On a duplicate key it adds meter to the
        // existing row and refreshes ltime. For example, deltas of 100 and 50 in the same slot for
        // group 3 leave meterhr at 150.
        synchronized (eninsertstmt) {
            eninsertstmt.setInt(1, groupid);
            eninsertstmt.setInt(2, loadid);
            eninsertstmt.setShort(3, lyear);
            eninsertstmt.setShort(4, lmonth);
            eninsertstmt.setShort(5, lday);
            eninsertstmt.setShort(6, lhour);
            eninsertstmt.setShort(7, lmin);
            eninsertstmt.setTimestamp(8, ltime);
            eninsertstmt.setLong(9, meter);

            // Trying the insert first means one statement for a new slot and two for an existing
            // one; there is no read beforehand.
            try {
                eninsertstmt.execute();
            } catch (SQLException e) {
                // SQLSTATE 23505 is the standard unique-violation code, the only failure handled
                // as "row already exists".
                if (e.getSQLState().equals("23505")) {
                    enupdatestmt.setLong(1, meter);
                    enupdatestmt.setTimestamp(2, ltime);
                    enupdatestmt.setInt(3, groupid);
                    enupdatestmt.setInt(4, loadid);
                    enupdatestmt.setShort(5, lyear);
                    enupdatestmt.setShort(6, lmonth);
                    enupdatestmt.setShort(7, lday);
                    enupdatestmt.setShort(8, lhour);
                    enupdatestmt.setShort(9, lmin);
                    enupdatestmt.execute();
                } else {
                    // Any other SQL error is rethrown to the caller, which logs it and raises the
                    // data logger alert.
                    throw e;
                }
            }
        }
    }

    /**
     * POLLING: SAVE ENDATA DATA FOR ONE SENSOR (NO TOTALS) INTO THE DATA LOGGER
     * INSERT, OR UPDATE WHEN THE ROW ALREADY EXISTS
     */
    private static void ensdataUpdate(SensorCache sensor, short lyear, short lmonth, short lday, short lhour,
            short lmin, Timestamp ltime, long meter) throws Exception {
        // The sensor's loadid picks the table: -3 and -4 have their own tables, and every other
        // value uses ensdata. Each branch uses the same insert-then-add pattern as endataUpdate.
        switch (sensor.loadid) {
            // default is listed first, but switch matching does not depend on order, so -3 and -4
            // still reach their own cases.
            default:
                synchronized (ensinsertstmt) {
                    ensinsertstmt.setInt(1, sensor.sensorid);
                    ensinsertstmt.setShort(2, lyear);
                    ensinsertstmt.setShort(3, lmonth);
                    ensinsertstmt.setShort(4, lday);
                    ensinsertstmt.setShort(5, lhour);
                    ensinsertstmt.setShort(6, lmin);
                    ensinsertstmt.setTimestamp(7, ltime);
                    ensinsertstmt.setLong(8, meter);

                    try {
                        ensinsertstmt.execute();
                    } catch (SQLException e) {
                        if (e.getSQLState().equals("23505")) {
                            ensupdatestmt.setLong(1, meter);
                            ensupdatestmt.setTimestamp(2, ltime);
                            ensupdatestmt.setInt(3, sensor.sensorid);
                            ensupdatestmt.setShort(4, lyear);
                            ensupdatestmt.setShort(5, lmonth);
                            ensupdatestmt.setShort(6, lday);
                            ensupdatestmt.setShort(7, lhour);
                            ensupdatestmt.setShort(8, lmin);
                            ensupdatestmt.execute();
                        } else {
                            throw e;
                        }
                    }
                }
                break;
            // Sensors with loadid -3 go to ensdatawater through their own statement pair and lock.
            case -3:
                synchronized (enswinsertstmt) {
                    enswinsertstmt.setInt(1, sensor.sensorid);
                    enswinsertstmt.setShort(2, lyear);
                    enswinsertstmt.setShort(3, lmonth);
                    enswinsertstmt.setShort(4, lday);
                    enswinsertstmt.setShort(5, lhour);
                    enswinsertstmt.setShort(6, lmin);
                    enswinsertstmt.setTimestamp(7, ltime);
                    enswinsertstmt.setLong(8, meter);

                    try {
                        enswinsertstmt.execute();
                    } catch (SQLException e) {
                        if (e.getSQLState().equals("23505")) {
                            enswupdatestmt.setLong(1, meter);
                            enswupdatestmt.setTimestamp(2, ltime);
                            enswupdatestmt.setInt(3, sensor.sensorid);
                            enswupdatestmt.setShort(4, lyear);
                            enswupdatestmt.setShort(5, lmonth);
                            enswupdatestmt.setShort(6, lday);
                            enswupdatestmt.setShort(7, lhour);
                            enswupdatestmt.setShort(8, lmin);
                            enswupdatestmt.execute();
                        } else {
                            throw e;
                        }
                    }
                }
                break;
            // Sensors with loadid -4 go to ensdatagas through their own statement pair and lock.
            case -4:
                synchronized (ensginsertstmt) {
                    ensginsertstmt.setInt(1, sensor.sensorid);
                    ensginsertstmt.setShort(2, lyear);
                    ensginsertstmt.setShort(3, lmonth);
                    ensginsertstmt.setShort(4, lday);
                    ensginsertstmt.setShort(5, lhour);
                    ensginsertstmt.setShort(6, lmin);
                    ensginsertstmt.setTimestamp(7, ltime);
                    ensginsertstmt.setLong(8, meter);

                    try {
                        ensginsertstmt.execute();
                    } catch (SQLException e) {
                        if (e.getSQLState().equals("23505")) {
                            ensgupdatestmt.setLong(1, meter);
                            ensgupdatestmt.setTimestamp(2, ltime);
                            ensgupdatestmt.setInt(3, sensor.sensorid);
                            ensgupdatestmt.setShort(4, lyear);
                            ensgupdatestmt.setShort(5, lmonth);
                            ensgupdatestmt.setShort(6, lday);
                            ensgupdatestmt.setShort(7, lhour);
                            ensgupdatestmt.setShort(8, lmin);
                            ensgupdatestmt.execute();
                        } else {
                            throw e;
                        }
                    }
                }
                break;
        }
    }

    /**
     * POLLING: SAVE PF DATA FOR ONE SENSOR INTO THE DATA LOGGER
     */
    private static void pfsdataUpdate(SensorCache sensor, short lyear, short lmonth, short lday, short lhour,
            short lmin, Timestamp ltime, long meter) throws Exception {

        // Same insert-then-add pattern as the other slot tables. Here the update also increments
        // samples, so the row holds both the sum and the count of the slot's readings.
        synchronized (pfsinsertstmt) {
            pfsinsertstmt.setInt(1, sensor.sensorid);
            pfsinsertstmt.setShort(2, lyear);
            pfsinsertstmt.setShort(3, lmonth);
            pfsinsertstmt.setShort(4, lday);
            pfsinsertstmt.setShort(5, lhour);
            pfsinsertstmt.setShort(6, lmin);
            pfsinsertstmt.setTimestamp(7, ltime);
            pfsinsertstmt.setLong(8, meter);

            try {
                pfsinsertstmt.execute();
            } catch (SQLException e) {
                if (e.getSQLState().equals("23505")) {
                    pfsupdatestmt.setLong(1, meter);
                    pfsupdatestmt.setTimestamp(2, ltime);
                    pfsupdatestmt.setInt(3, sensor.sensorid);
                    pfsupdatestmt.setShort(4, lyear);
                    pfsupdatestmt.setShort(5, lmonth);
                    pfsupdatestmt.setShort(6, lday);
                    pfsupdatestmt.setShort(7, lhour);
                    pfsupdatestmt.setShort(8, lmin);
                    pfsupdatestmt.execute();
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Rounds a minute down to the start of its consolidation slot. Integer division floors, so
     * with an interval of 10 minute 59 gives 50. An interval of 0 throws ArithmeticException.
     */
    private static short roundMinutes(short min) {
        // The interval is read on every call, so a changed setting takes effect on the next write
        // without a restart.
        return (short) ((min / user.dataConsolidationIntervalMinutes) * user.dataConsolidationIntervalMinutes);
    }

    /**
     * Writes one raw THD row and then, if events logging is on, a decoded log line. A decode
     * failure after the insert is logged as a write error even though the row was already stored.
     */
    private static void thdataSave(SensorCache sensor, byte[] thd) {
        try {
            // Locked on the shared statement so parameters from concurrent pollers do not mix.
            synchronized (thstmt) {
                thstmt.setInt(1, sensor.sensorid);
                thstmt.setTimestamp(2, new Timestamp(new Date().getTime()));
                thstmt.setBytes(3, thd);
                thstmt.execute();
            }

            // The models with a decoder here match those read in the thd branch, plus the N200
            // decoder, which also serves the N300 reads of models 45, 46 and 93.
            if (Configuration.eventsLog) {
                StringBuffer buffer = new StringBuffer();
                StringBuffer log = new StringBuffer("POLLING: LOGGER [");

                switch (sensor.modelid) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        buffer.append(hashToStringBuffer(EMDX3.decodeTHD(thd)));
                        break;
                    }
                    case 21: {
                        buffer.append(hashToStringBuffer(DPX3.decodeTHD(thd)));
                        break;
                    }
                    case 41: {
                        buffer.append(hashToStringBuffer(CONTREL.decodeTHD(thd)));
                        break;
                    }
                    case 42: {
                        buffer.append(hashToStringBuffer(DX3.decodeTHD(thd)));
                        break;
                    }
                    case 44:
                    case 45:
                    case 46: 
                    case 92:
                    case 93: {
                        buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
                        break;
                    }
                    case 48:
                    case 49: {
                        buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
                        break;
                    }
                    case 62: {
                        buffer.append(hashToStringBuffer(EMS.decodeTHD(thd)));
                        break;
                    }
                    case 124:
                    case 125:
                    case 126: {
                        buffer.append(hashToStringBuffer(ALPTEC.decodeTHDX2(thd)));
                        break;
                    }
                    case 127: {
                        buffer.append(hashToStringBuffer(ALPTEC.decodeTHD8(thd)));
                        break;
                    }
                    case 152: {
                        buffer.append(hashToStringBuffer(IME.decodeTHDCE4DF(thd)));
                        break;
                    }
                }

                log.append(sensor.gatewayname);
                log.append('/');
                log.append(sensor.address);
                log.append("] -- ");
                if (buffer.length() > 0) {
                    log.append(buffer);
                    user.messageLog(log.toString());
                } else {
                    log.append("READ ERROR");
                    user.errorLog(log.toString());
                }
            }
        } catch (Exception e) {
            // Logged and alerted here; the thd loop in pollingEvent goes on and clears the
            // sensor's error flag after this returns.
            user.errorLog("POLLING: THDATA WRITE ERROR [" + sensor.sensorid + "]");
            dataErrorAlert(true);
        }
    }

    /**
     * Stores one eq row: a blob of the available blocks plus two boolean error columns computed
     * per model. It then logs a decoded line when events logging is on.
     */
    private static void eqdataSave(SensorCache sensor, byte[] avgext, byte[] thd, byte[] hi, byte[] hu, byte[] hv) {
        // The blob order is average, THD, current harmonics, U harmonics, V harmonics, with null
        // blocks left out.
        ByteArrayOutputStream bb = new ByteArrayOutputStream();

        try {
            if (avgext != null) {
                bb.write(avgext);
            }
            if (thd != null) {
                bb.write(thd);
            }
            if (hi != null) {
                bb.write(hi);
            }
            if (hu != null) {
                bb.write(hu);
            }
            if (hv != null) {
                bb.write(hv);
            }

            // Binding, computing the two flags and executing all happen under the statement's
            // monitor, since eq polls on several gateways share it.
            synchronized (eqstmt) {
                eqstmt.setInt(1, sensor.sensorid);
                eqstmt.setTimestamp(2, new Timestamp(new Date().getTime()));
                eqstmt.setBytes(3, bb.toByteArray());
                // The fourth column comes from a per-model THD check and the fifth, for models 0
                // to 3 only, from the U-harmonic check. The listed models without such checks
                // store false.
                switch (sensor.modelid) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        eqstmt.setBoolean(4, EMDX3.chechTHD(thd));
                        eqstmt.setBoolean(5, EMDX3.checkHarmonicU(hu));
                        break;
                    }
                    case 21: {
                        eqstmt.setBoolean(4, DPX3.chechTHD(thd));
                        eqstmt.setBoolean(5, false);
                        break;
                    }
                    case 41: {
                        eqstmt.setBoolean(4, false);
                        eqstmt.setBoolean(5, false);
                        break;
                    }
                    case 42: {
                        eqstmt.setBoolean(4, DX3.chechTHD(thd));
                        eqstmt.setBoolean(5, false);
                        break;
                    }
                    case 44: 
                    case 45: 
                    case 46:
                    case 92:
                    case 93: {
                        eqstmt.setBoolean(4, false);
                        eqstmt.setBoolean(5, false);
                        break;
                    }
                    case 48:
                    case 49: {
                        eqstmt.setBoolean(4, ENTES.chechTHDMPR46S(thd));
                        eqstmt.setBoolean(5, false);
                        break;
                    }
                    case 62: {
                        eqstmt.setBoolean(4, EMS.chechTHD(thd));
                        eqstmt.setBoolean(5, false);
                        break;
                    }
                    case 152: {
                        eqstmt.setBoolean(4, IME.chechTHDCE4DF(thd));
                        eqstmt.setBoolean(5, false);
                        break;
                    }
                }
                // The row is executed after the model switch, using the parameters bound for this
                // call.
                eqstmt.execute();
            }

            if (Configuration.eventsLog) {
                StringBuffer buffer = new StringBuffer();
                StringBuffer log = new StringBuffer("POLLING: LOGGER [");

                switch (sensor.modelid) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        buffer.append(hashToStringBuffer(EMDX3.decodeAvgExt(avgext)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeTHD(thd)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicI(hi)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicU(hu)));
                        buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicV(hv)));
                        break;
                    }
                    case 21: {
                        buffer.append(hashToStringBuffer(DPX3.decodeTHD(thd)));
                        break;
                    }
                    case 41: {
                        buffer.append(hashToStringBuffer(CONTREL.decodeAvgExt(avgext)));
                        buffer.append(hashToStringBuffer(CONTREL.decodeTHD(thd)));
                        break;
                    }
                    case 42: {
                        buffer.append(hashToStringBuffer(DX3.decodeTHD(thd)));
                        break;
                    }
                    // Models 44 to 46 share this case without a block. The average scale is 100
                    // for model 44 and 10 for 45 and 46, matching the meter branch. The U
                    // harmonics are not logged here.
                    case 44: 
                    case 45: 
                    case 46:
                        buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, sensor.modelid == 44 ? 100 : 10)));
                        buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
                        buffer.append(hashToStringBuffer(F4.decodeHarmonicIN200(hi)));
                        buffer.append(hashToStringBuffer(F4.decodeHarmonicVN200(hv)));
                        break;
                    case 48: {
                        buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
                        buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
                        break;
                    }
                    case 49: {
                        buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
                        buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
                        buffer.append(hashToStringBuffer(ENTES.decodeHarmonicIMPR47S(hi)));
                        buffer.append(hashToStringBuffer(ENTES.decodeHarmonicVMPR47S(hv)));
                        break;
                    }
                    case 62: {
                        buffer.append(hashToStringBuffer(EMS.decodeTHD(thd)));
                        break;
                    }
                    // Models 92 and 93 log only average and THD, with scale 100 for 92 and 10 for
                    // 93.
                    case 92: 
                    case 93:
                        buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, sensor.modelid == 92 ? 100 : 10)));
                        buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
                        break;
                    case 152: {
                        buffer.append(hashToStringBuffer(IME.decodeAvgExtCE4DF(avgext)));
                        buffer.append(hashToStringBuffer(IME.decodeTHDCE4DF(thd)));
                        break;
                    }
                }

                log.append(sensor.gatewayname);
                log.append('/');
                log.append(sensor.address);
                log.append("] -- ");
                if (buffer.length() > 0) {
                    log.append(buffer);
                    user.messageLog(log.toString());
                } else {
                    log.append("READ ERROR");
                    user.errorLog(log.toString());
                }
            }
        } catch (Exception e) {
            user.errorLog("POLLING: EQDATA WRITE ERROR  [" + sensor.sensorid + "]");
            dataErrorAlert(true);
        }
    }

    /**
     * Formats a map as "key=value " pairs in the Hashtable's enumeration order, which has no
     * defined sequence. A null map gives an empty buffer, so a missing block adds nothing to the
     * log line.
     */
    private static StringBuffer hashToStringBuffer(Hashtable<String, Integer> values) {
        StringBuffer sb = new StringBuffer();
        String k;

        if (values != null) {
            // The value is looked up again for each key rather than taken from an entry set; the
            // result is the same for a map that no other thread changes meanwhile.
            Enumeration<String> e = values.keys();

            while (e.hasMoreElements()) {
                k = e.nextElement();
                sb.append(k);
                sb.append('=');
                sb.append(values.get(k));
                sb.append(' ');
            }
        }

        return sb;
    }

    /**
     * Same formatting as hashToStringBuffer, for the energy maps whose values are Long.
     */
    private static StringBuffer hashLongToStringBuffer(Hashtable<String, Long> values) {
        StringBuffer sb = new StringBuffer();
        String k;

        if (values != null) {
            Enumeration<String> e = values.keys();

            while (e.hasMoreElements()) {
                k = e.nextElement();
                sb.append(k);
                sb.append('=');
                sb.append(values.get(k));
                sb.append(' ');
            }
        }

        return sb;
    }

    /**
     * TEST GATEWAY NETWORK CONNECTION
     */
    private static void gatewayTest(GatewayCache gateway) {
        // Sets the gateway's error flag by opening a plain TCP connection with a 3000 ms timeout;
        // nothing is sent over it. Only a change of state updates the UI.
        try {
            Socket gwsock = new Socket();
            // An address without a colon uses port 502. With a colon, the first part is the host
            // and the second the port, for example "host:1502".
            String[] aa = gateway.address.split("[:]");

            if (aa.length == 1) {
                gwsock.connect(new InetSocketAddress(gateway.address, 502), 3000);
            } else {
                gwsock.connect(new InetSocketAddress(aa[0], Integer.parseInt(aa[1])), 3000);
            }

            // isBound is true after a successful connect, so an unreachable gateway reaches the
            // catch and falls through to the error update.
            if (gwsock.isBound()) {
                gwsock.close();
                // The flag and UI are updated only when the state changes, so a healthy gateway
                // causes no UI writes on each meter poll.
                if (gateway.error != 0) {
                    gateway.error = 0;
                    user.uiSet("xerr.g" + gateway.gatewayid, "flag", "false");
                }
                return;
            }
        } catch (Exception e) {
        }

        // Reached on any exception, including a bad port number, and the gateway is then marked in
        // error.
        if (gateway.error != 1) {
            gateway.error = 1;
            user.uiSet("xerr.g" + gateway.gatewayid, "flag", "true");
        }
    }

    /**
     * SENSOR ERROR FLAG
     */
    public static void sensorErrorFlag(SensorCache sensor, boolean error) {
        // Keeps the sensor's error state and its UI flag in step, writing the UI and the log only
        // on a change. Repeated failures therefore log "SENSOR ERROR" once, until a success clears
        // it.
        if (error) {
            if (sensor.error != 1) {
                sensor.error = 1;
                user.uiSet("xerr.s" + sensor.sensorid, "flag", "true");
                user.errorLog("POLLING: SENSOR ERROR [" + sensor.sensorid + "]");
            }
        } else {
            if (sensor.error != 0) {
                sensor.error = 0;
                user.uiSet("xerr.s" + sensor.sensorid, "flag", "false");
                user.messageLog("POLLING: SENSOR OK [" + sensor.sensorid + "]");
            }
        }
    }

    /**
     * CHECKPOINT
     */
    public static void checkPoint(boolean defrag) {
        // Runs either the prepared checkpoint or a freshly prepared "checkpoint defrag", and logs
        // the time taken in milliseconds.
        long t;
        long dt;

        t = System.currentTimeMillis();
        // A call made while another is running the checkpoint returns at once and does nothing.
        if (!checkpointSemaphore) {
            checkpointSemaphore = true;
            try {
                // The defrag statement is prepared and closed on each use, while the plain one is
                // reused from gatewayStartAll.
                if (defrag) {
                    PreparedStatement stmt = user.databaseConnection.prepareStatement("checkpoint defrag");
                    stmt.execute();
                    stmt.close();
                } else {
                    checkpoint.execute();
                }
            } catch (Exception e) {
                user.errorLog("data logger error: CHECKPOINT");
                dataErrorAlert(true);
            }
            dt = System.currentTimeMillis() - t;
            // A defrag run is always logged with its time; a plain checkpoint only when it took
            // 500 ms or more.
            if (defrag) {
                user.messageLog("PROFILING: CHECKPOINTDEFRAG [" + dt + "]");
            } else if (dt >= 500) {
                user.messageLog("PROFILING: CHECKPOINT [" + dt + "]");
            }
            checkpointSemaphore = false;
        }
    }

    /**
     * DATA ERROR ALERT
     */
    public static void dataErrorAlert(boolean error) {
        // The time is recorded whichever value is passed, and the flag shows the argument. Every
        // caller in this class passes true after a failed write.
        user.dataErrorTimestamp = System.currentTimeMillis();
        user.uiSet("xerr.datalogger", "flag", (error ? "true" : "false"));
    }

    /**
     * Finds a cached sensor by gateway address and device address with a linear scan, returning
     * the first match in enumeration order. Any exception during the scan returns null.
     */
    public static SensorCache searchSensorCache(String gatewayAddress, int sensorAddress) {
        try {
            Enumeration<Integer> e = sensorCache.keys();
            Integer k;
            SensorCache sensor;

            while (e.hasMoreElements()) {
                k = e.nextElement();
                sensor = sensorCache.get(k);
                // Only sensors loaded through gatewaySensorsReload are found; sensors built by
                // sensorGet are never put into the cache.
                if (sensor.gatewayaddress.equals(gatewayAddress) && sensor.address == sensorAddress) {
                    return sensor;
                }
            }
        } catch (Exception e) {
        }
        // null means that no cached sensor matched, or that the scan threw.
        return null;
    }

    /**
     * Same linear scan over gatewayCache, matching on the exact address string, so "host" and
     * "host:502" count as different gateways.
     */
    public static GatewayCache searchGatewayCache(String gatewayAddress) {
        try {
            Enumeration<Integer> e = gatewayCache.keys();
            Integer k;
            GatewayCache gateway;

            while (e.hasMoreElements()) {
                k = e.nextElement();
                gateway = gatewayCache.get(k);
                if (gateway.address.equals(gatewayAddress)) {
                    return gateway;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds a new SensorCache straight from the database for one id, bypassing the caches. The
     * gateway name and address fields are null. Returns null when no row exists or the query
     * fails.
     */
    public static SensorCache sensorGet(int sensorid) {
        SensorCache sensor;

        // READ FROM DATABASE
        try {
            // The select list matches gatewaySensorsReload except that it starts with gatewayid
            // instead of sensorid, so the constructor arguments are shifted accordingly.
            PreparedStatement pstmt = user.databaseConnection
                    .prepareStatement("select gatewayid, name, address, interfaceaddress, subaddress, scale, unit, modelid, loadid, group1id, group2id, group3id, group4id, group5id, enabled, nototals, noalerts, priority from sensors where sensorid = ?");
            pstmt.setInt(1, sensorid);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                // A new object is built on each call; changes to it do not reach the instance held
                // in sensorCache.
                sensor = new SensorCache(sensorid, rs.getInt(1), null, null, rs.getString(2), rs.getInt(3),
                        rs.getInt(4), rs.getString(5), rs.getDouble(6), rs.getString(7), rs.getInt(8), rs.getInt(9),
                        rs.getInt(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getBoolean(15),
                        rs.getBoolean(16), rs.getBoolean(17), rs.getBoolean(18));
            } else {
                sensor = null;
            }

            rs.close();
        } catch (Exception e) {
            // Any database error is reported the same way as a missing sensor, so callers such as
            // the CSV import treat it as "not defined".
            sensor = null;
        }

        return sensor;
    }
}
