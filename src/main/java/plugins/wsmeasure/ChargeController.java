/*
 * Runs load management for a group of charging stations. It reads per-phase currents from a total
 * meter and ranks each phase into a control mode against configured limits. It then polls every
 * enabled station to refresh a cached Charge record. Finally it performs at most one action per
 * run: granting a waiting charge, raising a throttled one, or stepping down or stopping a running
 * one. The static fields iload, imode and chargeCache carry results from the read steps into the
 * queue and reduction steps, and init must run first because it prepares the insert statements
 * every save method locks on.
 */
package plugins.wsmeasure;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every member is static, so all callers share one set of loads, modes, cached charges and
 * prepared statements.
 */
public class ChargeController {

    /**
     * Latest phase currents from readLoad, indexed 0..2 for L1..L3, so phase number n (1..3) reads
     * iload[n - 1]. While it is still null, checkCurrentLimit catches the failure and returns
     * false, so no grant or throttle-up can pass.
     */
    public static int iload[];
    /**
     * Control mode per phase: entries 1..3 belong to L1..L3, and entry 0 holds the highest of the
     * three. Entry 0 is also the mode applied to three-phase charges, whose phase is 0.
     */
    public static int imode[] = new int[4];
    /**
     * Cached charges keyed by sensor id, created the first time controller sees a station. This
     * class only adds entries, so a Charge keeps its throttle, timing and quantity bookkeeping
     * from one run to the next.
     */
    public static Hashtable<Integer, Charge> chargeCache = new Hashtable<Integer, Charge>();
    /**
     * Sensor id whose state row logger(true) writes; the value -1 turns that logging off.
     */
    public static int EQChargeId = -1;
    /**
     * Hour of day at the last clock sync. Starting at -1, which HOUR_OF_DAY (0..23) never returns,
     * makes the first controller run sync the clocks.
     */
    private static int clockSyncHour = -1;
    /**
     * Each statement is shared by all callers of its save method and is locked while its
     * parameters are set and executed, so concurrent saves through one method cannot mix their
     * parameters.
     */
    private static PreparedStatement cschargesinsertstmt;
    private static PreparedStatement csstatinsertstmt;
    private static PreparedStatement csstateinsertstmt;

    /**
     * If any statement fails to prepare, the error is logged, the process pauses and then exits
     * with status 2 rather than continue with null statements.
     */
    public static void init() {
        try {
            cschargesinsertstmt = user.databaseConnection.prepareStatement("insert into cscharges (time, sensorid, side, plug, chargeid, userid, intime, outtime, avgcurrent, peakcurrent, chgtime, waittime, p3p, pmpf, phwer, phwenr, pevle, pevde, pevce, pevcpe, pevo, pdle, pdce, pdo, poe) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            csstatinsertstmt = user.databaseConnection.prepareStatement("insert into csstat (time, sensorid, totnumcharges, totavgcurrent, totpeakcurrent, totchgtime, totwaittime) values (?, ?, ?, ?, ?, ?, ?)");
            csstateinsertstmt = user.databaseConnection.prepareStatement("insert into csstate (time, sensorid, plug, state, userid, \"CURRENT\", avgcurrent, peakcurrent, chgtime, waittime, p3p, pmpf, phwer, phwenr, pevle, pevde, pevce, pevcpe, pevo, pdle, pdce, pdo, poe) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        }
        catch (Exception err) {
            user.errorLog("CHARGECONTROLLER: INITIALIZATION ERROR - SYSTEM RESTARTING NOW");
            user.sleep(5000);
            System.exit(2);
        }
        // Registration comes after the statements exist. A save method that synchronizes on a null
        // statement throws, and it would only log that failure.
        user.schedulerRegister("charge_controller", "controller", 10000);
        user.schedulerRegister("charge_controller", "logger", 900000);
        user.schedulerRegister("charge_controller", "eqlogger", 10000);
    }

    /*****************************************************************************************************************************
     *  Charge Controller
     *
     *  Control modes (per phase, index 0 holds the highest mode of all phases):
     *      0 - load is below the charging limit, waiting charges may be granted or throttled up
     *      1 - load is below the available current limit, waiting charges are only queued
     *      2 - load is over the available current limit, charges are throttled down or denied
     *****************************************************************************************************************************/
    public static void controller() {
        // imax is the per-phase limit that bounds mode 2 and is passed to every checkCurrentLimit
        // call; imaxchg bounds mode 0. Without greenUpControl both are Integer.MAX_VALUE. Every
        // phase then lands in mode 0 unless its load times the hysteresis factor exceeds that
        // value.
        int imax, imaxchg;

        if (user.greenUpControl) {
            imax = user.greenUpCurrentMaxAvailable;
            imaxchg = user.greenUpCurrentMaxAvailableCharging;
        }
        else {
            imax = Integer.MAX_VALUE;
            imaxchg = Integer.MAX_VALUE;
        }
        // ihyst is split in half around the limits: half is added to the load for the mode 0 test
        // and half subtracted for the mode 2 test. mgcq is compared with chargeq divided by 3600,
        // and mwt is a wait time in seconds.
        int ihyst = user.greenUpCurrentHysteresis;
        int mgcq = user.greenUpChargeQuantityMinimum;
        int mwt = user.greenUpHoldTimeMinimum;
        // Percentages of the rated current that define throttle levels 1 and 2; level 0 is the
        // full rated current.
        int reduction1 = user.greenUpCurrentFirstReduction;
        int reduction2 = user.greenUpCurrentSecondReduction;
        // When this variable is "true", decisions, logging and GUI refreshes still happen, but
        // authorization and throttle-level writes are suppressed. The priority and current-level
        // writes made on a new charge request are not guarded by it. A missing variable parses as
        // false.
        boolean chargeControlSkip = Boolean.parseBoolean(user.varGet("greenupcontrolskip"));

        //update clock if needed
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The sync is triggered on every change of hour, and it runs before the meter read, inside
        // this same run.
        if (hour != clockSyncHour) {
            clockSyncHour = hour;
            syncClocks();
        }

        //read phase currents
        int[] load = readLoad();
        // readLoad returns null only when reading the meter throws. A missing meter, an unknown
        // sensor or an unsupported model gives zeros and no error. With control on, the run stops
        // so no decision rests on a failed read; with control off, zeros are used and station
        // bookkeeping continues.
        if (load == null) {
            user.errorLog("CHARGECONTROLLER: TOTAL METER READ ERROR");
            if (user.greenUpControl) {
                return;
            }
            load = new int[3];
        }
        // iload must hold this run's reading before the checkCurrentLimit calls further down.
        iload = load;

        //determine mode
        imode[0] = 0;
        // Example with ihyst 10 (factor 1.05 up, 0.95 down), imaxchg 32 and imax 35. A load of 30
        // gives 31.5 <= 32, so mode 0. A load of 33 gives 34.65 > 32 but 31.35 <= 35, so mode 1. A
        // load of 40 gives 38 > 35, so mode 2.
        for (int i = 1; i < 4; i++) {
            // ihyst / 200.0 is a double division, so an odd percentage such as 5 still gives 0.025
            // rather than 0.
            if ((iload[i - 1] * (1.0 + ihyst / 200.0)) <= imaxchg) {
                imode[i] = 0;
            }
            else if ((iload[i - 1] * (1.0 - ihyst / 200.0)) <= imax) {
                imode[i] = 1;
            }
            else {
                imode[i] = 2;
            }
            // Entry 0 ends up as the worst mode of L1..L3, so one overloaded phase puts
            // three-phase charges in the same mode.
            if (imode[0] < imode[i]) {
                imode[0] = imode[i];
            }
        }

        // Logs the modes in the order [all, L1, L2, L3] and then the three loads, with " SKIP"
        // appended when station writes are suppressed.
        StringBuffer statusmessage = new StringBuffer("CHARGECONTROLLER: MODES: [");
        statusmessage.append(imode[0]);
        statusmessage.append(",");
        statusmessage.append(imode[1]);
        statusmessage.append(",");
        statusmessage.append(imode[2]);
        statusmessage.append(",");
        statusmessage.append(imode[3]);
        statusmessage.append("] - LOADS: [");
        statusmessage.append(iload[0]);
        statusmessage.append(",");
        statusmessage.append(iload[1]);
        statusmessage.append(",");
        statusmessage.append(iload[2]);
        statusmessage.append("]");
        if (chargeControlSkip == true) {
            statusmessage.append(" SKIP");
        }
        user.messageLog(statusmessage.toString());

        //read charges state (skip charge if problem is detected)
        try {
            // Every enabled green-up station is visited before any decision. Each sensor has its
            // own try, so one failing station is flagged and does not stop the others.
            Enumeration<Integer> ge = Polling.gatewayCache.keys();
            while (ge.hasMoreElements()) {
                GatewayCache gw = Polling.gatewayCache.get(ge.nextElement());
                if (gw.enabled) {
                    for (int i = 0; i < gw.sensors.length; i++) {
                        SensorCache sensor = gw.sensors[i];
                        try {
                            // Disabled sensors and other models are skipped entirely, including
                            // their error flag.
                            if (sensor.enabled && user.isGreenUpModel(sensor.modelid)) {
                                Charge charge = chargeCache.get(sensor.sensorid);
                                // A new Charge takes the station's current history id, so
                                // histories that already existed before this process saw the
                                // station are not written to cscharges.
                                if (charge == null) {
                                    charge = new Charge(sensor.sensorid);
                                    charge.setPriority(sensor.priority);
                                    charge.chargeid = CS.readChargeHistId(sensor);
                                    chargeCache.put(sensor.sensorid, charge);
                                }
                                // A loadid of -1 maps to phase 0, which the queue and limit checks
                                // treat as a charge drawing on all three phases.
                                charge.phase = (sensor.loadid == -1) ? 0 : sensor.loadid;   //if no info phase is set to 0 (3p)

                                //save charge history (if some unsaved charges exists)
                                if (charge.chargeid != CS.readChargeHistId(sensor)) {
                                    Hashtable<String, String> chargeHistData = CS.readChargeHistData(sensor);
                                    cschargesSave(sensor, chargeHistData);
                                    charge.chargeid = Long.parseLong(chargeHistData.get("chargeid"));
                                }

                                //read charge data
                                Hashtable<String, String> stationState = CS.readStationState(sensor);
                                // A station that does not report power "1" gets no bookkeeping
                                // this run; only its error flag is cleared.
                                if ("1".equals(stationState.get("power"))) {
                                    // Mode "1" marks the charge as managed. Only managed charges
                                    // take part in the queue and reduction steps below.
                                    if ("1".equals(stationState.get("mode"))) {
                                        //green-up charge mode
                                        charge.managed = true;
                                        // Levels are computed once, while ichg[0] is 0. For
                                        // example, a rated value of 32000 with reductions 75 and
                                        // 50 gives levels {32, 24, 16}. If the rated read yields
                                        // 0, the computation repeats each run.
                                        if (charge.ichg[0] == 0) {
                                            charge.ichg[0] = CS.readRatedCurrent(sensor) / 1000;
                                            charge.ichg[1] = (int) (charge.ichg[0] * (((float) reduction1) / 100));
                                            charge.ichg[2] = (int) (charge.ichg[0] * (((float) reduction2) / 100));
                                        }
                                        Hashtable<String, String> stationCharge = CS.readStationCharge(sensor, false);
                                        String chargestate = stationCharge.get("status");
                                        // A null status makes this equals throw, and the station
                                        // is then flagged as failed for the run.
                                        if (!chargestate.equals(charge.state)) {
                                            charge.setState(chargestate);
                                        }
                                        String errorstate = stationCharge.get("errors");
                                        // The errors value is compared with the cached erorrs
                                        // field, and setStateErrors receives true only for "1".
                                        if (!errorstate.equals(charge.erorrs)) {
                                            charge.setStateErrors("1".equals(errorstate));
                                        }
                                        // A new vehicle request resets quantity tracking and
                                        // refreshes priority, then writes the priority mode and
                                        // the two reduction percentages. Only if the levels write
                                        // succeeds is the plug recorded and both sockets denied,
                                        // so the request starts out blocked until the queue step
                                        // grants it. Because this is an if/else-if chain, a run
                                        // that sees a request does no quantity accounting.
                                        if ("true".equals(stationCharge.get("chgreq"))) {
                                            //vehicle charge request
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                            charge.setPriority(sensor.priority);
                                            //write priority
                                            if (!CS.writeMode(sensor, charge.priority)) {
                                                user.errorLog(new StringBuilder("CHARGECONTROLLER: PRIORITY WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                                            }
                                            //write levels
                                            if (!CS.writeCurrentLevels(sensor, reduction1, reduction2)) {
                                                user.errorLog(new StringBuilder("CHARGECONTROLLER: CURRENT LEVELS WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                                            }
                                            else {
                                                //write authorization
                                                if ("ev".equals(stationCharge.get("plug"))) {
                                                    charge.plug = 0;
                                                    if (chargeControlSkip == false) {
                                                        user.messageLog("CHARGECONTROLLER: DENY EV/DOM CHARGE AUTHORIZATION [0001]");
                                                        if (!CS.writeChargeAuthorization(sensor, true, false)) {
                                                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                                                        }
                                                        if (!CS.writeChargeAuthorization(sensor, false, false)) {
                                                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                                                        }
                                                    }
                                                }
                                                else if ("dom".equals(stationCharge.get("plug"))) {
                                                    charge.plug = 1;
                                                    charge.throttle = 0;
                                                    if (chargeControlSkip == false) {
                                                        user.messageLog("CHARGECONTROLLER: DENY EV/DOM CHARGE AUTHORIZATION [0002]");
                                                        if (!CS.writeChargeAuthorization(sensor, true, false)) {
                                                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                                                        }
                                                        if (!CS.writeChargeAuthorization(sensor, false, false)) {
                                                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                                                        }
                                                    }
                                                }
                                            }
                                            } else if ("charge".equals(chargestate)) {
                                            //charging
                                            long now = System.currentTimeMillis();
                                            if (charge.chargeqtime != 0) {
                                                // ichg times a long difference is computed in long
                                                // before the division, so truncation happens only
                                                // once, at the end.
                                                charge.chargeq += charge.ichg[charge.throttle] * (now - charge.chargeqtime) / 1000;
                                            }
                                            else {
                                                charge.chargeq = 0;
                                            }
                                            charge.chargeqtime = now;
                                            //throttle sync
                                            if (charge.plug == 0) {
                                                int level = CS.readChargeLevel(sensor);
                                                if (level != charge.throttle) {
                                                    charge.throttle = level;
                                                    charge.throttletime = System.currentTimeMillis();
                                                }
                                            }
                                        }
                                        else if ("wait".equals(chargestate)) {
                                            //waiting
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                        }
                                        else if ("available".equals(chargestate)) {
                                            // An available station takes the sensor's current
                                            // priority, so a change in configuration applies
                                            // before the next request.
                                            charge.setPriority(sensor.priority);
                                        }
                                    }
                                    else {
                                        //regular charge mode
                                        charge.managed = false;
                                        if (charge.ichg[0] == 0) {
                                            charge.ichg[0] = CS.readRatedCurrent(sensor) / 1000;
                                            charge.ichg[1] = (int) (charge.ichg[0] * (((float) reduction1) / 100));
                                            charge.ichg[2] = (int) (charge.ichg[0] * (((float) reduction2) / 100));
                                        }
                                        Hashtable<String, String> stationCharge = CS.readStationCharge(sensor, false);

                                        //update charge state
                                        String chargestate = stationCharge.get("status");
                                        if (!chargestate.equals(charge.state)) {
                                            charge.setState(chargestate);
                                        }

                                        //update errors state
                                        String errorstate = stationCharge.get("errors");
                                        if (!errorstate.equals(charge.erorrs)) {
                                            charge.setStateErrors("1".equals(errorstate));
                                        }

                                        if ("true".equals(stationCharge.get("chgreq"))) {
                                            //vehicle charge request
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                            charge.setPriority(sensor.priority);
                                            //save plug
                                            if ("ev".equals(stationCharge.get("plug"))) {
                                                charge.plug = 0;
                                            }
                                            else if ("dom".equals(stationCharge.get("plug"))) {
                                                charge.plug = 1;
                                                charge.throttle = 0;
                                            }
                                        }
                                        else if ("charge".equals(chargestate)) {
                                            //charging
                                            long now = System.currentTimeMillis();
                                            if (charge.chargeqtime != 0) {
                                                charge.chargeq += charge.ichg[charge.throttle] * (now - charge.chargeqtime) / 1000;
                                            }
                                            else {
                                                charge.chargeq = 0;
                                            }
                                            charge.chargeqtime = now;
                                            //throttle sync
                                            if (charge.plug == 0) {
                                                int level = CS.readChargeLevel(sensor);
                                                if (level != charge.throttle) {
                                                    charge.throttle = level;
                                                    charge.throttletime = System.currentTimeMillis();
                                                }
                                            }
                                        }
                                        else if ("wait".equals(chargestate)) {
                                            //waiting
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                        }
                                        else if ("available".equals(chargestate)) {
                                            charge.setPriority(sensor.priority);
                                        }
                                    }
                                }
                                // Reached after a successful read, including stations without
                                // power. Any exception above, such as a missing key turning into a
                                // null dereference, sets the error flag instead.
                                Polling.sensorErrorFlag(sensor, false);
                            }
                        }
                        catch (Exception e) {
                            Polling.sensorErrorFlag(sensor, true);
                        }
                    }
                }
            }

            //build charge queue
            boolean[] priorityChargeQueue = new boolean[4];
            boolean[] normalChargeQueue = new boolean[4];
            // Phase 0 is handled first, so its flags are already set when L1..L3 are handled. From
            // then on, single-phase waiters on L1..L3 are considered only if they are priority
            // charges, which lets a queued three-phase charge block new non-priority single-phase
            // grants.
            for (int p = 0; p <= 3; p++) {
                // Waiting charges are searched in modes 0 and 1, but only mode 0 can grant; in
                // mode 1 a found waiter is just queued.
                if ((imode[p] == 0) || (imode[p] == 1)) {
                    //find charge with highest priority waiting time
                    long firstwaittime = Long.MAX_VALUE;
                    Charge firstwaitcharge = null;
                    boolean prioritywaitcharge = false;
                    Enumeration<Charge> e = chargeCache.elements();
                    while (e.hasMoreElements()) {
                        Charge charge = e.nextElement();
                        // A candidate must be managed, on this phase and waiting. It must also
                        // have a chargesteps of 0, or more than mwt seconds since statetime. For p
                        // >= 1 the middle clause reduces to "no three-phase queue yet, or the
                        // charge is a priority charge".
                        if (charge.managed
                                && ((!normalChargeQueue[0] && !priorityChargeQueue[0]) || charge.priority || (charge.phase == 0))
                                && (charge.phase == p) && "wait".equals(charge.state) && ((charge.chargesteps == 0) || ((System.currentTimeMillis() - charge.statetime) > (mwt * 1000)))) {
                            // Priority charges always beat non-priority ones. Within the same
                            // class, the earliest statetime wins. Once a priority charge is held,
                            // non-priority candidates fall into the else branch and are ignored.
                            if (prioritywaitcharge == charge.priority) {
                                if (charge.statetime < firstwaittime) {
                                    firstwaittime = charge.statetime;
                                    firstwaitcharge = charge;
                                }
                            }
                            else {
                                if ((!prioritywaitcharge) && (charge.priority)) {
                                    firstwaittime = charge.statetime;
                                    firstwaitcharge = charge;
                                    prioritywaitcharge = true;
                                }
                            }
                        }
                    }
                    if (firstwaitcharge != null) {
                        if (firstwaitcharge.plug == 0) {
                            //EV
                            if ((imode[p] == 0) && checkCurrentLimit(p, firstwaitcharge.ichg[0], imax)) {
                                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                                if (chargeControlSkip == false) {
                                    //write throttle
                                    CS.writeChargeLevel(sensor, 0);
                                    user.messageLog("CHARGECONTROLLER: GRANT EV CHARGE AUTHORIZATION [0003]");
                                    //write authorization
                                    CS.writeChargeAuthorization(sensor, true, true);
                                }
                                sensorStateGUIRefresh(sensor);
                                // Each grant or throttle change ends the run. The reduction loop
                                // is skipped, and the next run sees the added load in a fresh
                                // meter reading.
                                return;
                            }
                            if ((imode[p] == 0) && checkCurrentLimit(p, firstwaitcharge.ichg[1], imax)) {
                                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                                if (chargeControlSkip == false) {
                                    //write throttle
                                    CS.writeChargeLevel(sensor, 1);
                                    user.messageLog("CHARGECONTROLLER: GRANT EV CHARGE AUTHORIZATION [0004]");
                                    //write authorization
                                    CS.writeChargeAuthorization(sensor, true, true);
                                }
                                sensorStateGUIRefresh(sensor);
                                return;
                            }
                            if ((imode[p] == 0) && checkCurrentLimit(p, firstwaitcharge.ichg[2], imax)) {
                                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                                if (chargeControlSkip == false) {
                                    //write throttle
                                    CS.writeChargeLevel(sensor, 2);
                                    user.messageLog("CHARGECONTROLLER: GRANT EV CHARGE AUTHORIZATION [0005]");
                                    //write authorization
                                    CS.writeChargeAuthorization(sensor, true, true);
                                }
                                sensorStateGUIRefresh(sensor);
                                return;
                            }
                            // No level fits, or the phase is in mode 1, so the waiter is queued
                            // under its priority class for the reduction step.
                            if (prioritywaitcharge) {
                                priorityChargeQueue[p] = true;
                                if (p == 0) {
                                    priorityChargeQueue[0] = true;
                                }
                            }
                            else {
                                normalChargeQueue[p] = true;
                                if (p == 0) {
                                    normalChargeQueue[0] = true;
                                }
                            }
                        }
                        else {
                            //DOM
                            if ((imode[p] == 0) && checkCurrentLimit(p, 16, imax)) {
                                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                                if (chargeControlSkip == false) {
                                    //write throttle
                                    CS.writeChargeLevel(sensor, 0);
                                    user.messageLog("CHARGECONTROLLER: GRANT DOM CHARGE AUTHORIZATION [0006]");
                                    //write authorization
                                    CS.writeChargeAuthorization(sensor, false, true);
                                }
                                sensorStateGUIRefresh(sensor);
                                return;
                            }
                            if (prioritywaitcharge) {
                                priorityChargeQueue[p] = true;
                                if (p == 0) {
                                    priorityChargeQueue[0] = true;
                                }
                            }
                            else {
                                normalChargeQueue[p] = true;
                                if (p == 0) {
                                    normalChargeQueue[0] = true;
                                }
                            }
                        }
                    }
                    else if (imode[p] == 0) {
                        //find charge with highest priority throttle time
                        long firstthrottletime = Long.MAX_VALUE;
                        Charge firstthrottlecharge = null;
                        boolean prioritythrottlecharge = false;
                        Enumeration<Charge> e1 = chargeCache.elements();
                        while (e1.hasMoreElements()) {
                            Charge charge = e1.nextElement();
                            // Candidates are managed EV charges on this phase that are charging
                            // below full level (throttle > 0). The same three-phase filter applies
                            // as for waiters.
                            if (charge.managed
                                    && ((!normalChargeQueue[0] && !priorityChargeQueue[0]) || charge.priority || (charge.phase == 0))
                                    && (charge.phase == p) && (charge.plug == 0) && "charge".equals(charge.state) && (charge.throttle > 0)) {
                                // The XOR is false when both sides hold the same priority class.
                                // That gives the same selection as the waiting search: priority
                                // first, then the oldest throttletime.
                                if ((prioritythrottlecharge ^ charge.priority) == false) {
                                    if (charge.throttletime < firstthrottletime) {
                                        firstthrottletime = charge.throttletime;
                                        firstthrottlecharge = charge;
                                    }
                                }
                                else {
                                    if ((!prioritythrottlecharge) && (charge.priority)) {
                                        firstthrottletime = charge.throttletime;
                                        firstthrottlecharge = charge;
                                        prioritythrottlecharge = true;
                                    }
                                }
                            }
                        }
                        if (firstthrottlecharge != null) {
                            //calculate increased current when throttle up
                            int iup = 0;
                            switch (firstthrottlecharge.throttle) {
                                case 1:
                                    iup = firstthrottlecharge.ichg[0] - firstthrottlecharge.ichg[1];
                                    break;
                                case 2:
                                    iup = firstthrottlecharge.ichg[1] - firstthrottlecharge.ichg[2];
                                    break;
                            }
                            //check if it is possible to increase current level
                            if (checkCurrentLimit(p, iup, imax)) {
                                SensorCache sensor = Polling.sensorCache.get(firstthrottlecharge.sensorid);
                                if (chargeControlSkip == false) {
                                    //write throttle
                                    user.messageLog(new StringBuilder("CHARGECONTROLLER: THROTTLE UP LEVEL ").append(firstthrottlecharge.throttle - 1).append(" [0011]").toString());
                                    // charge.throttle is not changed here. The next charging run
                                    // reads the level back and stamps throttletime then.
                                    CS.writeChargeLevel(sensor, firstthrottlecharge.throttle - 1);
                                }
                                sensorStateGUIRefresh(sensor);
                                return;
                            }
                        }
                    }
                }
            }
            // Reduction runs from L3 down to three-phase and acts on the first phase that yields
            // an action, then ends the run.
            for (int p = 3; p >= 0; p--) {
                // Six buckets each hold the oldest candidate. Non-priority charges go to 0 (EV
                // that can still step down), 1 (above the minimum quantity) or 2 (below it).
                // Priority charges go to 3, 4 and 5 in the same way. Buckets 0 to 2 are compared
                // by throttletime or statetime.
                Charge[] redcharges = new Charge[6];
                long[] redtimes = new long[]{
                    Long.MAX_VALUE,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE
                };
                Enumeration<Charge> e = chargeCache.elements();
                while (e.hasMoreElements()) {
                    Charge charge = e.nextElement();
                    // A charge qualifies if any queue is flagged on phase 0 or on its phase, or if
                    // its own phase is in mode 2. Priority single-phase charges are shielded while
                    // a three-phase charge is queued.
                    if (charge.managed &&
                            (priorityChargeQueue[0] || normalChargeQueue[0] || priorityChargeQueue[p] || normalChargeQueue[p] || (imode[charge.phase] == 2)) &&
                            (((charge.phase == 0) || (charge.priority == false) || ((priorityChargeQueue[0] == false) && (normalChargeQueue[0] == false)))) &&
                            (charge.phase == p) && "charge".equals(charge.state)) {
                        if (charge.priority) {
                            if ((charge.plug == 0) && (charge.throttle < 2)) {
                                if (charge.throttletime < redtimes[3]) {
                                    redtimes[3] = charge.throttletime;
                                    redcharges[3] = charge;
                                }
                            }
                            else {
                                // The minimum is mgcq * 3600 in chargeq units. For example, with
                                // mgcq 10 the threshold is 36000, which a charge at 16 passes
                                // after 2250 s of charging.
                                if (charge.chargeq > (mgcq * 3600)) {
                                    if (charge.statetime < redtimes[4]) {
                                        redtimes[4] = charge.statetime;
                                        redcharges[4] = charge;
                                    }
                                }
                                else {
                                    if (charge.statetime < redtimes[5]) {
                                        redtimes[5] = charge.statetime;
                                        redcharges[5] = charge;
                                    }
                                }
                            }
                        }
                        else {
                            if ((charge.plug == 0) && (charge.throttle < 2)) {
                                if (charge.throttletime < redtimes[0]) {
                                    redtimes[0] = charge.throttletime;
                                    redcharges[0] = charge;
                                }
                            }
                            else {
                                if (charge.chargeq > (mgcq * 3600)) {
                                    if (charge.statetime < redtimes[1]) {
                                        redtimes[1] = charge.statetime;
                                        redcharges[1] = charge;
                                    }
                                }
                                else {
                                    if (charge.statetime < redtimes[2]) {
                                        redtimes[2] = charge.statetime;
                                        redcharges[2] = charge;
                                    }
                                }
                            }
                        }
                    }
                }
                // Actions are tried in bucket order. Steps 0 and 1 act on any qualifying reason,
                // including a normal queue. Steps 2 to 4 need a priority queue on this phase or
                // mode 2, and step 5 needs mode 2. So a non-priority waiter never stops a charge
                // below its minimum.
                if (redcharges[0] != null) {
                    //step down
                    SensorCache sensor = Polling.sensorCache.get(redcharges[0].sensorid);
                    if (chargeControlSkip == false) {
                        // The new level is the present one plus one; bucket 0 holds only EV
                        // charges at level 0 or 1, so the result is 1 or 2.
                        user.messageLog(new StringBuilder("CHARGECONTROLLER: THROTTLE DOWN LEVEL ").append(redcharges[0].throttle + 1).append(" [0012]").toString());
                        if (CS.writeChargeLevel(sensor, redcharges[0].throttle + 1) == false) {
                            user.errorLog(new StringBuilder("CHARGECONTROLLER: THROTTLE WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                        }
                    }
                    sensorStateGUIRefresh(sensor);
                    return;
                }
                else if (redcharges[1] != null) {
                    //stop
                    SensorCache sensor = Polling.sensorCache.get(redcharges[1].sensorid);
                    if (chargeControlSkip == false) {
                        // Stopping writes a denial to the socket the charge is on: EV when plug is
                        // 0, DOM otherwise.
                        boolean ev = (redcharges[1].plug == 0);
                        user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0007]").toString());
                        if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[1].sensorid), ev, false) == false) {
                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                        }
                    }
                    sensorStateGUIRefresh(sensor);
                    return;
                }
                else if ((redcharges[2] != null) && (priorityChargeQueue[p] || (imode[p] == 2))) {
                    //stop
                    SensorCache sensor = Polling.sensorCache.get(redcharges[2].sensorid);
                    if (chargeControlSkip == false) {
                        boolean ev = (redcharges[2].plug == 0);
                        user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0008]").toString());
                        if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[2].sensorid), ev, false) == false) {
                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                        }
                    }
                    sensorStateGUIRefresh(sensor);
                    return;
                }
                else if ((redcharges[3] != null) && (priorityChargeQueue[p] || (imode[p] == 2))) {
                    //step down
                    SensorCache sensor = Polling.sensorCache.get(redcharges[3].sensorid);
                    if (chargeControlSkip == false) {
                        user.messageLog(new StringBuilder("CHARGECONTROLLER: THROTTLE DOWN LEVEL ").append(redcharges[3].throttle + 1).append(" [0013]").toString());
                        if (CS.writeChargeLevel(sensor, redcharges[3].throttle + 1) == false) {
                            user.errorLog(new StringBuilder("CHARGECONTROLLER: THROTTLE WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                        }
                    }
                    sensorStateGUIRefresh(sensor);
                    return;
                }
                else if ((redcharges[4] != null) && (priorityChargeQueue[p] || (imode[p] == 2))) {
                    //stop
                    SensorCache sensor = Polling.sensorCache.get(redcharges[4].sensorid);
                    if (chargeControlSkip == false) {
                        boolean ev = (redcharges[4].plug == 0);
                        user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0009]").toString());
                        if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[4].sensorid), ev, false) == false) {
                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                        }
                    }
                    sensorStateGUIRefresh(sensor);
                    return;
                }
                else if (redcharges[5] != null && (imode[p] == 2)) {
                    //stop
                    SensorCache sensor = Polling.sensorCache.get(redcharges[5].sensorid);
                    if (chargeControlSkip == false) {
                        boolean ev = (redcharges[5].plug == 0);
                        user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0010]").toString());
                        if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[5].sensorid), ev, false) == false) {
                            user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [").append(sensor.sensorid).append("]").toString());
                        }
                    }
                    sensorStateGUIRefresh(sensor);
                    return;
                }
            }
        }
        catch (Exception err) {
            ;
        }
    }

    /**
     * Reads the station's status again after an action and shows a one-letter code in the element
     * "xchg.s" plus the sensor id. Statuses other than the four listed leave the element
     * unchanged, and read failures are ignored.
     */
    private static void sensorStateGUIRefresh(SensorCache sensor) {
        try {
            Hashtable<String, String> stationCharge = CS.readStationCharge(sensor, false);
            String state = stationCharge.get("status");
            if ("charge".equals(state)) {
                //charge
                user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "c");
            }
            else if ("wait".equals(state)) {
                //wait
                user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "w");
            }
            else if ("available".equals(state)) {
                //available
                user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "a");
            }
            else if ("idle".equals(state)) {
                //idle
                user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "");
            }
        }
        catch (Exception err) {
            ;
        }
    }

    /**
     * With eq false, every enabled green-up station gets a stat row and a state row. With eq true,
     * only the station in EQChargeId gets a state row, and only if it, its model and its gateway
     * qualify. Each station has its own try, so one failure skips only that station.
     */
    public static void logger(boolean eq) {
        if (eq == false) {
            Enumeration<Integer> ge = Polling.gatewayCache.keys();
            while (ge.hasMoreElements()) {
                GatewayCache gw = Polling.gatewayCache.get(ge.nextElement());
                if (gw.enabled) {
                    for (int i = 0; i < gw.sensors.length; i++) {
                        try {
                            SensorCache sensor = gw.sensors[i];
                            if (sensor.enabled && user.isGreenUpModel(sensor.modelid)) {
                                statLogger(sensor);
                                stateLogger(sensor);
                            }
                        }
                        catch (Exception err) {
                            ;
                        }
                    }
                }
            }
        }
        else {
            // An unknown id or gateway makes the lookup chain throw, which is caught and ignored.
            if (EQChargeId != -1) {
                try {
                    SensorCache sensor = Polling.sensorCache.get(EQChargeId);
                    if (sensor.enabled && user.isGreenUpModel(sensor.modelid) && Polling.gatewayCache.get(sensor.gatewayid).enabled) {
                        stateLogger(sensor);
                    }
                }
                catch (Exception err) {
                    ;
                }
            }
        }
    }

    /**
     * Reads the station's totals and writes one csstat row; read failures are dropped without a
     * log, while insert failures are logged by csstatSave.
     */
    private static void statLogger(SensorCache sensor) {
        try {
            csstatSave(sensor, CS.readChargeStat(sensor));
        }
        catch (Exception err) {
            ;
        }
    }

    /**
     * Both reads must succeed before a csstate row is written, so a partial state is never stored.
     */
    private static void stateLogger(SensorCache sensor) {
        try {
            Hashtable<String, String> chargedata = CS.readStationCharge(sensor, false);
            Hashtable<String, String> chargeproperties = CS.readChargeProperties(sensor);
            csstateSave(sensor, chargedata, chargeproperties);
        }
        catch (Exception err) {
            ;
        }
    }

    /**
     * Returns three phase currents for the configured total meter. A missing meter, an unknown
     * sensor, an empty model entry or an unsupported model all give {0, 0, 0}, and only an
     * exception gives null. The controller treats null as a read error and zeros as a valid
     * reading.
     */
    private static int[] readLoad() {
        Hashtable<String, Integer> data;
        int[] values = new int[3];
        int[] err = new int[3];

        if (user.greenUpTotalMeterId == null) {
            return err;
        }
        try {
            SensorCache sensor = Polling.sensorCache.get(user.greenUpTotalMeterId);
            // Field 2 of the model entry must be non-empty for the meter to be read.
            if ((sensor == null) || (user.Models.elementAt(sensor.modelid)[2].length() <= 0)) {
                return err;
            }
            // Each group of model ids uses its own driver. Most divide the decoded values by 1000
            // with integer division, so 15999 becomes 15. Models 20, 21 and 42 are used as
            // decoded, and model 63 is divided by 10.
            switch (sensor.modelid) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    //EMD-X3
                    data = EMDX3.decodeVIF(EMDX3.readVIF(sensor.gatewayaddress, sensor.address));
                    // A key missing from the decoded data leaves that phase at 0, which
                    // checkCurrentLimit then counts as free capacity.
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }
                case 4:
                case 5: {
                    //IME (467x)
                    data = IME.decodeVIF467x(IME.readVIF467x(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }
                case 6:
                case 7:
                case 8:
                case 94: {
                    //IME (468x)
                    data = IME.decodeVIF468x(IME.readVIF468x(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }

                //IME (4686)
                case 9:
                case 18:
                case 19: {
                    data = IME.decodeVIF4686(IME.readVIF4686(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }

                //DM-X3
                case 20: {
                    data = DMX3.decodeVIF(DMX3.readVIF(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1");
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2");
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3");
                    }
                    return values;
                }

                //DPX3
                case 21: {
                    data = DPX3.decodeVIF(DPX3.readVIF(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1");
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2");
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3");
                    }
                    return values;
                }

                //CONTREL
                case 41: {
                    data = CONTREL.decodeVIF(CONTREL.readVIF(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }

                //DX3
                case 42: {
                    data = DX3.decodeVIF(DX3.readVIF(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1");
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2");
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3");
                    }
                    return values;
                }

                //F4 (N200)
                case 44:
                case 45:
                case 46:
                case 92:
                case 93: {
                    data = F4.decodeVIFN200(F4.readVIFN200(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }

                //ENTES MPR46S
                case 48:
                case 49: {
                    data = ENTES.decodeVIFMPR46S(ENTES.readVIFMPR46S(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }

                //EMS
                case 62: {
                    data = EMS.decodeVIF(EMS.readVIF(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }

                //IME (412068)
                case 63: {
                    data = IME.decodeVIF412068(IME.readVIF412068(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 10;
                    }
                    return values;
                }

                //IME (D4DC)
                case 136: {
                    data = IME.decodeVIFD4DC(IME.readVIFD4DC(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    return values;
                }

                //IME (CE2DF)
                case 141: {
                    data = IME.decodeVIFCE2DF(IME.readVIFCE2DF(sensor.gatewayaddress, sensor.address));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    return values;
                }

                //IME (CE4DF)
                case 145: {
                    // Models 145 and 152 share one decoder and differ only in the boolean passed
                    // to the read.
                    data = IME.decodeVIFCE4DF(IME.readVIFCE4DF(sensor.gatewayaddress, sensor.address, false));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }

                //IME (CE4DF)
                case 152: {
                    data = IME.decodeVIFCE4DF(IME.readVIFCE4DF(sensor.gatewayaddress, sensor.address, true));
                    if (data.containsKey("I1")) {
                        values[0] = data.get("I1") / 1000;
                    }
                    if (data.containsKey("I2")) {
                        values[1] = data.get("I2") / 1000;
                    }
                    if (data.containsKey("I3")) {
                        values[2] = data.get("I3") / 1000;
                    }
                    return values;
                }
                // Unsupported models return zeros rather than null, so the controller logs no read
                // error for them.
                default:
                    return err;
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Clock synchronization.
     *
     * Synchronization is done once for every unique gateway address and station address.
     * This method is called whenever the hour changes.
     */
    static void syncClocks() {
        // Stations are keyed by gateway address and station address, so several sensors on one
        // station lead to a single sync call.
        Hashtable<String, SensorCache> stations = new Hashtable<String, SensorCache>();

        try {
            //find all unique stations
            Enumeration<Integer> ge = Polling.gatewayCache.keys();
            while (ge.hasMoreElements()) {
                GatewayCache gw = Polling.gatewayCache.get(ge.nextElement());
                if (gw.enabled) {
                    for (int i = 0; i < gw.sensors.length; i++) {
                        SensorCache sensor = gw.sensors[i];
                        if (sensor.enabled && user.isGreenUpModel(sensor.modelid)) {
                            // The key joins the two addresses with a space, for example gateway 3
                            // and address 12 give "3 12".
                            String key = new StringBuilder(String.valueOf(sensor.gatewayaddress)).append(" ").append(sensor.address).toString();
                            // The first sensor seen for a key is kept; Hashtable order is
                            // unspecified, so which sensor that is can vary.
                            if (stations.containsKey(key) == false) {
                                stations.put(key, sensor);
                            }
                        }
                    }
                }
            }

            //synchronize
            Enumeration<SensorCache> se = stations.elements();
            while (se.hasMoreElements()) {
                CS.syncClock(se.nextElement());
            }
        }
        catch (Exception e) {
            ;
        }
    }

    /**
     * Check if requested supplemental currents is within limits.
     *
     * @param phase - order number of the phase (0 - 3p, 1 - L1, 2 - L2, 3 - L3)
     * @param current - supplemental current
     * @param max - current limit per phase
     * @return true if the supplemental current fits within the limit on the affected phases
     */
    private static boolean checkCurrentLimit(int phase, int current, int max) {
        // Example: phase 0, current 16, max 40, loads {20, 30, 10}: 36 fits but 46 exceeds 40, so
        // it returns false. A three-phase request must fit on every phase, while a single-phase
        // one checks only iload[phase - 1].
        try {
            if (phase == 0) {
                for (int i = 0; i < 3; i++) {
                    if ((current + iload[i]) > max) {
                        return false;
                    }
                }
            }
            else {
                if ((current + iload[phase - 1]) > max) {
                    return false;
                }
            }
        }
        catch (Exception err) {
            return false;
        }
        return true;
    }

    /**
     * Writes one finished charge from the station's history data. Parameter order follows the
     * column list of the prepared insert. Any missing or unparsable numeric field throws before
     * execute, so no row is written and the error is logged with the sensor id.
     */
    private static void cschargesSave(SensorCache sensor, Hashtable<String, String> data) {
        try {
            synchronized (cschargesinsertstmt) {
                cschargesinsertstmt.setTimestamp(1, new Timestamp(new Date().getTime()));
                cschargesinsertstmt.setInt(2, sensor.sensorid);
                cschargesinsertstmt.setInt(3, CS.sensorToSideNumber(sensor));
                // Any plug value other than "ev", including a missing one, is stored as 1.
                cschargesinsertstmt.setInt(4, "ev".equals(data.get("plug")) ? 0 : 1);
                cschargesinsertstmt.setLong(5, Long.parseLong(data.get("chargeid")));
                cschargesinsertstmt.setString(6, data.get("userid"));
                // intime and outtime arrive as epoch milliseconds in text and become SQL
                // timestamps.
                cschargesinsertstmt.setTimestamp(7, new Timestamp(Long.parseLong(data.get("intime"))));
                cschargesinsertstmt.setTimestamp(8, new Timestamp(Long.parseLong(data.get("outtime"))));
                cschargesinsertstmt.setInt(9, Integer.parseInt(data.get("avgcurrent")));
                cschargesinsertstmt.setInt(10, Integer.parseInt(data.get("peakcurrent")));
                cschargesinsertstmt.setInt(11, Integer.parseInt(data.get("chgtime")));
                cschargesinsertstmt.setInt(12, Integer.parseInt(data.get("waittime")));
                // Each flag is stored as true only for the exact string "1"; a missing key stores
                // false.
                cschargesinsertstmt.setBoolean(13, "1".equals(data.get("3p")));
                cschargesinsertstmt.setBoolean(14, "1".equals(data.get("powerfail")));
                cschargesinsertstmt.setBoolean(15, "1".equals(data.get("rechwerror")));
                cschargesinsertstmt.setBoolean(16, "1".equals(data.get("fatalhwerror")));
                cschargesinsertstmt.setBoolean(17, "1".equals(data.get("evlockerror")));
                cschargesinsertstmt.setBoolean(18, "1".equals(data.get("evdisconnect")));
                cschargesinsertstmt.setBoolean(19, "1".equals(data.get("evchgcurrlimit")));
                cschargesinsertstmt.setBoolean(20, "1".equals(data.get("evcpfail")));
                cschargesinsertstmt.setBoolean(21, "1".equals(data.get("evoverheat")));
                cschargesinsertstmt.setBoolean(22, "1".equals(data.get("domlockerror")));
                cschargesinsertstmt.setBoolean(23, "1".equals(data.get("domchgcurrlimit")));
                cschargesinsertstmt.setBoolean(24, "1".equals(data.get("domoverheat")));
                cschargesinsertstmt.setBoolean(25, "1".equals(data.get("other")));
                cschargesinsertstmt.execute();
            }
        }
        catch (Exception e) {
            user.errorLog(new StringBuilder("CHARGECONTROLLER: CSCHARGES WRITE ERROR [").append(sensor.sensorid).append("]").toString());
        }
    }

    /**
     * Writes one row of the station's running totals. Counts and times use long parsing, while the
     * currents use int parsing.
     */
    private static void csstatSave(SensorCache sensor, Hashtable<String, String> data) {
        try {
            synchronized (csstatinsertstmt) {
                csstatinsertstmt.setTimestamp(1, new Timestamp(new Date().getTime()));
                csstatinsertstmt.setInt(2, sensor.sensorid);
                csstatinsertstmt.setLong(3, Long.parseLong(data.get("numcharges")));
                csstatinsertstmt.setInt(4, Integer.parseInt(data.get("avgcurrent")));
                csstatinsertstmt.setInt(5, Integer.parseInt(data.get("peakcurrent")));
                csstatinsertstmt.setLong(6, Long.parseLong(data.get("chgtime")));
                csstatinsertstmt.setLong(7, Long.parseLong(data.get("waittime")));
                csstatinsertstmt.execute();
            }
        }
        catch (Exception e) {
            user.errorLog(new StringBuilder("CHARGECONTROLLER: CSSTAT WRITE ERROR [").append(sensor.sensorid).append("]").toString());
        }
    }

    /**
     * Writes one snapshot of a station. Plug and status are mapped to numbers, and the current
     * values come from chargedata while the user id and error flags come from chargeproperties.
     */
    private static void csstateSave(SensorCache sensor, Hashtable<String, String> chargedata, Hashtable<String, String> chargeproperties) {
        String s;

        try {
            synchronized (csstateinsertstmt) {
                csstateinsertstmt.setTimestamp(1, new Timestamp(new Date().getTime()));
                csstateinsertstmt.setInt(2, sensor.sensorid);

                // Plug codes: ev is 0, dom is 1, and anything else, including no plug, is -1.
                s = chargedata.get("plug");
                if ("ev".equals(s)) {
                    csstateinsertstmt.setInt(3, 0);
                }
                else if ("dom".equals(s)) {
                    csstateinsertstmt.setInt(3, 1);
                }
                else {
                    csstateinsertstmt.setInt(3, -1);
                }

                // Status codes: charge is 3, wait is 2, error is 1, and every other status, such
                // as available or idle, is 0.
                s = chargedata.get("status");
                if ("charge".equals(s)) {
                    csstateinsertstmt.setInt(4, 3);
                }
                else if ("wait".equals(s)) {
                    csstateinsertstmt.setInt(4, 2);
                }
                else if ("error".equals(s)) {
                    csstateinsertstmt.setInt(4, 1);
                }
                else {
                    csstateinsertstmt.setInt(4, 0);
                }

                csstateinsertstmt.setString(5, chargeproperties.get("userid"));
                // The station's instcurrent value fills the column quoted as "CURRENT", because
                // CURRENT is a reserved word in SQL.
                csstateinsertstmt.setInt(6, Integer.parseInt(chargedata.get("instcurrent")));
                csstateinsertstmt.setInt(7, Integer.parseInt(chargedata.get("avgcurrent")));
                csstateinsertstmt.setInt(8, Integer.parseInt(chargedata.get("peakcurrent")));
                csstateinsertstmt.setInt(9, Integer.parseInt(chargedata.get("chgtime")));
                // The state data uses the key "waitingtime", while the history and stat data use
                // "waittime".
                csstateinsertstmt.setInt(10, Integer.parseInt(chargedata.get("waitingtime")));
                csstateinsertstmt.setBoolean(11, "1".equals(chargeproperties.get("3p")));
                csstateinsertstmt.setBoolean(12, "1".equals(chargeproperties.get("powerfail")));
                csstateinsertstmt.setBoolean(13, "1".equals(chargeproperties.get("rechwerror")));
                csstateinsertstmt.setBoolean(14, "1".equals(chargeproperties.get("fatalhwerror")));
                csstateinsertstmt.setBoolean(15, "1".equals(chargeproperties.get("evlockerror")));
                csstateinsertstmt.setBoolean(16, "1".equals(chargeproperties.get("evdisconnect")));
                csstateinsertstmt.setBoolean(17, "1".equals(chargeproperties.get("evchgcurrlimit")));
                csstateinsertstmt.setBoolean(18, "1".equals(chargeproperties.get("evcpfail")));
                csstateinsertstmt.setBoolean(19, "1".equals(chargeproperties.get("evoverheat")));
                csstateinsertstmt.setBoolean(20, "1".equals(chargeproperties.get("domlockerror")));
                csstateinsertstmt.setBoolean(21, "1".equals(chargeproperties.get("domchgcurrlimit")));
                csstateinsertstmt.setBoolean(22, "1".equals(chargeproperties.get("domoverheat")));
                csstateinsertstmt.setBoolean(23, "1".equals(chargeproperties.get("other")));
                csstateinsertstmt.execute();
            }
        }
        catch (Exception e) {
            user.errorLog(new StringBuilder("CHARGECONTROLLER: CSSTATE WRITE ERROR [").append(sensor.sensorid).append("]").toString());
        }
    }
}
