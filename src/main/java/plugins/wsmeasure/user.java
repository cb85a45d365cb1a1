/*
 * Entry points of the measuring plug-in. StartupEvent opens the database, creates any missing
 * tables, loads the settings into static fields and starts gateway polling, cost rates and charge
 * control, then registers a one-minute maintenance job. SchedulerEvent routes each scheduler
 * callback by group to Polling, ChargeController, CostRates or maintenance. The class also holds
 * the meter model table and builds JSON and energy views from the gateways, sensors and ensdata
 * tables. A Modbus PDU goes first to the I/O layer's Modbus master when that master has the
 * function, else out as a Modbus TCP frame built here. databaseConnection is shared by all of
 * this, and the methods that query log and return null or a partial result when it is null.
 */
package plugins.wsmeasure;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.raldabex.Configuration;
import com.raldabex.Modbus;

public class user extends com.raldabex.userBase {

    // the plug-in's database (gateways, sensors, ensdata... tables)
    public static Connection databaseConnection;

    /**
     * Port used when a gateway address carries no ":port" part.
     */
    private static final int MODBUS_TCP_PORT = 502;
    /**
     * Used both as the connect timeout and as the socket read timeout, so a silent device costs at
     * most about twice this per request.
     */
    private static final int MODBUS_TIMEOUT_MILLIS = 3000;
    /**
     * One counter shared by all TCP requests; it is masked to 16 bits at use, so after 65535 it
     * wraps to 0, and each reply must echo the value of its own request.
     */
    private static final AtomicInteger modbusTransactionId = new AtomicInteger();
    // modbusRequest: a function the Modbus master of the I/O layer has not
    private static final byte[] MODBUS_OTHER = new byte[0];

    /**
     * Returned by getUserVersion and written to the startup log.
     */
    private static final String USER_VERSION = "WSMEASURE 1.0";

    // meter models by id: 0 name, 1 class, then a column is set (not empty) when the model has: 2 currents (VIF),
    // 4 THD, 5 THD statistics, 6 positive energy (the meter), 7 negative energy, 8 max base, 9 max ext, 10 average ext,
    // 11 harmonics, 13 green-up charging station (see CS); 15 alias: the id of the model it is handled as (3, 12, 14 unused).
    // Rows "id;name;class;flags;alias", flags: V 2, T 4, S 5, E 6, N 7, B 8, X 9, A 10, H 11, C 13
    public static Vector<String[]> Models = models(
            "0;EMDX3 0;EMDX3;VTSEBAH", "1;EMDX3 1;EMDX3;VTSEBAH", "2;EMDX3 2;EMDX3;VTSENBXAH", "3;EMDX3 3;EMDX3;VTSENBXAH",
            "4;IME 467x;IME;VE", "5;IME 467x;IME;VE", "6;IME 4680;IME;VEBA", "7;IME 4680;IME;VEBA", "8;IME 4684;IME;VEBA",
            "9;IME 4686;IME;VEBA", "18;IME 4684;IME;VEBA", "19;IME 4684;IME;VEB",
            "10;ENERGY COUNTER;COUNTER;E", "11;ENERGY COUNTER;COUNTER;E", "12;ENERGY COUNTER;COUNTER;E", "13;ENERGY COUNTER;COUNTER;E",
            "14;ENERGY COUNTER;COUNTER;E", "15;ENERGY COUNTER;COUNTER;E", "16;ENERGY COUNTER;COUNTER;E", "17;ENERGY COUNTER;COUNTER;E",
            "61;ENERGY COUNTER;COUNTER;E", "64;ENERGY COUNTER;COUNTER;E", "39;WATER COUNTER;COUNTER;E", "40;GAS COUNTER;COUNTER;E",
            "20;DMX3;DMX3;VEN", "21;DPX3;DPX3;VTEN", "41;CONTREL;CONTREL;VTENBA", "42;DX3;DX3;VTEN", "43;GENERIC MODBUS MAP;GENERIC;E",
            "44;N200;F4;VTENBXAH", "45;N300;F4;VTENBXAH", "46;N400;F4;VTENBXAH", "92;N200;F4;VTENBXA", "93;N200;F4;VTENBXA",
            "48;MPR46S;ENTES;VTENBXA", "49;MPR47S;ENTES;VTENBXAH", "62;EMS CX3;EMS;VTENH", "63;IME 412068;IME;VE",
            "90;M7TIC;M7TIC;", "91;M7TIC T300;M7TIC;", "94;IME 412074;IME;VEBA", "100;GREEN'UP;CS;C",
            "124;ALPTEC 3;ALPTEC;TBX", "125;ALPTEC 5;ALPTEC;TBX", "126;ALPTEC X2;ALPTEC;TBX", "127;ALPTEC 8;ALPTEC;TX",
            "136;IME D4DC;IME;VENBA", "141;IME CE2DF;IME;VEN", "145;IME CE4DF;IME;VEN", "152;IME CE4DF;IME;VTENBXA",
            "191;DMX3;DMX3;;20");

    // settings (raldabex.ini keys wsmeasure.<name>), see settingsLoad
    static int statusPollTime;                          // breaker and I/O state poll [s]
    static short dataConsolidationIntervalMinutes;      // data logger interval [min], divides 60
    static boolean greenUpControl;                      // charge control with the current limits below
    static int greenUpCurrentMaxAvailable;              // per phase [A]
    static int greenUpCurrentMaxAvailableCharging;      // per phase, below it waiting charges are granted [A]
    static int greenUpCurrentHysteresis;                // [%]
    static int greenUpChargeQuantityMinimum;            // charge granted before a stop [Ah]
    static int greenUpHoldTimeMinimum;                  // wait after a stop before a new grant [s]
    static int greenUpCurrentFirstReduction;            // [% of the rated current]
    static int greenUpCurrentSecondReduction;           // [% of the rated current]
    static Integer greenUpTotalMeterId;                 // sensor measuring the load of the phases (null: none)

    static boolean printSettings = false;               // the configuration changed: logged by the next maintenance
    static long dataErrorTimestamp = 0;                 // last data logger error (Polling.dataErrorAlert)
    /**
     * 15 minutes, 900000 ms, that must pass after the last data logger error before maintenance
     * clears the alert.
     */
    private static final long DATA_ERROR_HOLD_MILLIS = 15 * 60000L;
    /**
     * Starts at -1, which no hour of the day (0..23) equals, so the first maintenance run always
     * makes a checkpoint.
     */
    private static int checkpointHour = -1;

    /** Opens the database (tables created when missing), starts the polling of the gateways, cost rates and charge control. */
    public static void StartupEvent() {
        databaseConnection = getRaldabexDBConnection();
        // The short-circuit keeps createTables from running without a connection; on either
        // failure nothing else starts, not even the maintenance job.
        if (databaseConnection == null || !createTables()) {
            errorLog("WSMEASURE: NO DATABASE - NOT STARTED");
            return;
        }
        // Settings are loaded before any component starts, so the static setting fields already
        // hold their configured values when Polling, CostRates and ChargeController start.
        settingsLoad();
        Polling.gatewayStartAll();
        ModbusGatewaySettings.isRTUEnabled();
        ModbusGatewaySettings.showConfiguration();
        CostRates.init();
        ChargeController.init();
        // Group "wsmeasure" is what SchedulerEvent routes to maintenance; the period of 60000
        // matches its once-a-minute work.
        schedulerRegister("wsmeasure", "maintenance", 60000);
        messageLog("WSMEASURE: STARTED [" + getUserVersion() + "]");
    }

    public static void SchedulerEvent(String group, String name) {
        // Every group whose name starts with "poll_gw_" goes to Polling with its group and name.
        if (group.startsWith("poll_gw_")) {
            Polling.pollingEvent(group, name);
        } else if (group.equals("charge_controller")) {
            // In the charge_controller group only the name "controller" runs the controller; any
            // other name runs the logger, with true only for "eqlogger".
            if (name.equals("controller")) {
                ChargeController.controller();
            } else {
                ChargeController.logger(name.equals("eqlogger"));
            }
        } else if (group.equals("costrates")) {
            CostRates.loadScheduler();
            CostRates.loadCache();
        } else if (group.equals("wsmeasure")) {
            maintenance();
        }
    }

    public static void programTimerEvent(String id) {
        // Ids are matched ignoring case; any other id is ignored.
        if (id.equalsIgnoreCase("netsettings.ap.off")) {
            NetSettings.programTimerOffEvent();
        } else if (id.equalsIgnoreCase("netsettings.errors.off")) {
            NetSettings.programTimerErrorTimeoutEvent();
        }
    }

    public static String userSubmit(String session, String userid, String id, HashMap<String, String> fields) {
        // "!" is returned for the two forms handled here, null for every other form id.
        if (id.equals("modbussettings")) {
            ModbusGatewaySettings.userSubmit(session, userid, fields);
            return "!";
        } else if (id.equals("netsettings")) {
            NetSettings.userSubmit(session, userid, fields);
            return "!";
        }
        return null;
    }

    public static String getUserVersion() {
        return USER_VERSION;
    }

    static boolean isGreenUpModel(int modelid) {
        // Models is indexed by model id, padded with empty rows, so the bounds check covers ids
        // above 191, the highest row. Column 13 is set only by flag C, which only model 100 has:
        // isGreenUpModel(100) is true, isGreenUpModel(150) hits an empty padding row and is false.
        return modelid >= 0 && modelid < Models.size() && Models.elementAt(modelid)[13].length() > 0;
    }

    /**
     * Adds a gateway, "address,name,gatewayid,on|off,rackid,eqsensorid" (no gatewayid: the next one), unless one has
     * that address, and starts its polling. session: the requesting session, null from the plug-in itself.
     */
    public static void newGateway(String session, String data) {
        try {
            String[] f = (data + ",,,,,").split(",", -1);
            String address = f[0].trim();
            String name = f[1].trim();
            // Only "on", in any case, enables the gateway; an empty field disables it.
            boolean enabled = f[3].trim().equalsIgnoreCase("on");
            // A field that is not a number throws and ends in the error log below, with nothing
            // inserted.
            int rackid = f[4].trim().length() > 0 ? Integer.parseInt(f[4].trim()) : -1;
            int eqsensorid = f[5].trim().length() > 0 ? Integer.parseInt(f[5].trim()) : -1;
            if (address.length() == 0) {
                throw new Exception("no address");
            }
            int id;
            // One query gives both the next id (max + 1, or 1 on an empty table through coalesce)
            // and how many gateways already have this address.
            try (PreparedStatement pstmt = databaseConnection.prepareStatement("select coalesce(max(gatewayid), 0) + 1, count(case when address = ? then 1 end) from gateways")) {
                pstmt.setString(1, address);
                try (ResultSet rs = pstmt.executeQuery()) {
                    rs.next();
                    if (rs.getInt(2) > 0) {
                        // A duplicate address returns without inserting or logging anything.
                        return;
                    }
                    // A given gatewayid is used as is; if it is already taken, the insert fails on
                    // the primary key and is logged below.
                    id = f[2].trim().length() > 0 ? Integer.parseInt(f[2].trim()) : rs.getInt(1);
                }
            }
            try (PreparedStatement pstmt = databaseConnection.prepareStatement("insert into gateways (gatewayid, name, address, rackid, eqsensorid, enabled) values (?, ?, ?, ?, ?, ?)")) {
                pstmt.setInt(1, id);
                pstmt.setString(2, name);
                pstmt.setString(3, address);
                pstmt.setInt(4, rackid);
                pstmt.setInt(5, eqsensorid);
                pstmt.setBoolean(6, enabled);
                pstmt.execute();
            }
            messageLog("WSMEASURE: NEW GATEWAY [" + id + "/" + name + "/" + address + "]");
            // Polling starts only after the row was inserted.
            Polling.gatewayStart(id, name, address, rackid, eqsensorid, enabled);
            // Makes the next maintenance run log the whole configuration.
            printSettings = true;
        } catch (Exception e) {
            errorLog("WSMEASURE: NEW GATEWAY ERROR [" + data + "]" + (session == null ? "" : " session " + session) + " - " + e.getLocalizedMessage());
        }
    }

    /** Discrete inputs of a Modbus device (gateway "host[:port]", a comm port or a Modbus I/O server): reply PDU or null. */
    public static byte[] modbusReadDiscreteInputs(String gateway, int unitid, int address, int count) {
        return Modbus.readDiscreteInputs(gateway, unitid, address, count);
    }

    public static byte[] modbusWriteSingleCoil(String gateway, int unitid, int address, boolean value) {
        return Modbus.writeSingleCoil(gateway, unitid, address, value);
    }

    /**
     * Energy of one sensor around a time: the hour, day, month and year totals of its
     * data logger (ensdata, ensdatawater for load -3, ensdatagas for load -4) and the
     * 24 hourly totals of that day ("hours", JSON array).
     */
    public static Hashtable<String, String> energyView(long time, int sensor) {
        Hashtable<String, String> view = new Hashtable<>();
        // Calendar and SimpleDateFormat use the default time zone, so the hour and day totals
        // follow local time; MONTH is 0-based, hence the + 1 to match lmonth.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        view.put("sensorid", Integer.toString(sensor));
        view.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
        // Without a database the view holds only sensorid and time.
        if (databaseConnection == null) {
            errorLog("WSMEASURE: ENERGY VIEW - NO DATABASE");
            return view;
        }
        try {
            // ensdata is also used when no sensor row matches, and then name, unit and scale are
            // left out of the view.
            String table = "ensdata";
            PreparedStatement pstmt = databaseConnection.prepareStatement("select name, unit, scale, loadid from sensors where sensorid = ?");
            pstmt.setInt(1, sensor);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                view.put("name", nonNull(rs.getString(1)));
                view.put("unit", nonNull(rs.getString(2)));
                view.put("scale", Double.toString(rs.getDouble(3)));
                int loadid = rs.getInt(4);
                if (loadid == -3) {
                    table = "ensdatawater";
                } else if (loadid == -4) {
                    table = "ensdatagas";
                }
            }
            rs.close();
            pstmt.close();

            long[] hours = new long[24];
            long dayTotal = 0, monthTotal = 0, yearTotal = 0;
            // The table name is one of three fixed strings. One query sums meterhr over the
            // minutes of each hour of the whole year, and the month, day and hour totals are then
            // picked out in Java.
            pstmt = databaseConnection.prepareStatement("select lmonth, lday, lhour, sum(meterhr) from " + table
                    + " where sensorid = ? and lyear = ? group by lmonth, lday, lhour");
            pstmt.setInt(1, sensor);
            pstmt.setShort(2, (short) year);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                long v = rs.getLong(4);
                yearTotal += v;
                // For a time in month 3, day 5: a row (3, 5, 14, 120) adds 120 to the year, month
                // and day totals and to hours[14]; a row (3, 6, 9, 40) adds 40 to the year and
                // month totals only.
                if (rs.getInt(1) == month) {
                    monthTotal += v;
                    if (rs.getInt(2) == day) {
                        dayTotal += v;
                        int h = rs.getInt(3);
                        // An hour outside 0..23 still counts in the day total but in no hour slot.
                        if (h >= 0 && h < 24) hours[h] += v;
                    }
                }
            }
            rs.close();
            pstmt.close();

            // Always 24 numbers, for example "[0,0,...,120,...,0]"; an hour without rows stays 0.
            StringBuilder sb = new StringBuilder("[");
            for (int h = 0; h < 24; h++) {
                if (h > 0) sb.append(',');
                sb.append(hours[h]);
            }
            view.put("hours", sb.append(']').toString());
            view.put("hour", Long.toString(hours[hour]));
            view.put("day", Long.toString(dayTotal));
            view.put("month", Long.toString(monthTotal));
            view.put("year", Long.toString(yearTotal));
        } catch (Exception e) {
            errorLog("WSMEASURE: ENERGY VIEW ERROR [" + sensor + "] - " + e.getLocalizedMessage());
        }
        return view;
    }

    /** All the gateways as JSON object members (no braces): "<gatewayid>":{...},... */
    public static String selectAllGateways() {
        return selectAll("select gatewayid, name, address, rackid, eqsensorid, enabled from gateways order by gatewayid");
    }

    /** All the sensors as JSON object members (no braces): "<sensorid>":{...},... */
    public static String selectAllSensors() {
        return selectAll("select sensorid, gatewayid, name, address, interfaceaddress, subaddress, scale, unit, modelid, loadid, group1id, group2id, group3id, group4id, group5id, enabled, nototals, noalerts, priority from sensors order by sensorid");
    }

    // one member per row, keyed by the first column, the other columns as object fields
    private static String selectAll(String query) {
        if (databaseConnection == null) {
            errorLog("WSMEASURE: SELECT - NO DATABASE");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (PreparedStatement pstmt = databaseConnection.prepareStatement(query); ResultSet rs = pstmt.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 2; i <= n; i++) {
                    Object v = rs.getObject(i);
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), v == null ? "" : v);
                }
                if (sb.length() > 0) sb.append(',');
                sb.append(JSONObject.quote(rs.getString(1))).append(':').append(row.toString());
            }
        } catch (Exception e) {
            errorLog("WSMEASURE: SELECT ERROR - " + e.getLocalizedMessage());
            return null;
        }
        return sb.toString();
    }

    /** Send a Modbus PDU to a sensor, through its gateway (address "host[:port]", unit id = sensor address); reply PDU or null. */
    public static byte[] modbusSendPdu(int deviceid, byte[] pdu) {
        if (databaseConnection == null) {
            errorLog("WSMEASURE: MODBUS - NO DATABASE");
            return null;
        }
        String gateway;
        int unitid;
        // sensorid selects the sensor; its gateway's address is the destination and the sensor's
        // own address is the unit id.
        try (PreparedStatement pstmt = databaseConnection.prepareStatement(
                "select g.address, s.address from sensors s, gateways g where s.sensorid = ? and g.gatewayid = s.gatewayid")) {
            pstmt.setInt(1, deviceid);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    errorLog("WSMEASURE: MODBUS - UNKNOWN DEVICE [" + deviceid + "]");
                    return null;
                }
                gateway = rs.getString(1).trim();
                unitid = rs.getInt(2);
            }
        } catch (Exception e) {
            errorLog("WSMEASURE: MODBUS - DEVICE LOOKUP ERROR [" + deviceid + "] - " + e.getLocalizedMessage());
            return null;
        }
        // the Modbus master resolves "host[:port]", a comm port or a Modbus I/O server
        byte[] answer = (pdu == null || pdu.length == 0) ? MODBUS_OTHER : modbusRequest(gateway, unitid, pdu);
        // Identity comparison with the sentinel: a null from the I/O layer is a finished failed
        // request and is returned as is, not retried over TCP.
        if (answer != MODBUS_OTHER) {
            return answer;
        }
        int port = MODBUS_TCP_PORT;
        int colon = gateway.lastIndexOf(':');
        if (colon > 0 && gateway.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(gateway.substring(colon + 1).trim());
                gateway = gateway.substring(0, colon).trim();
            } catch (NumberFormatException e) {
                errorLog("WSMEASURE: MODBUS - BAD GATEWAY ADDRESS [" + gateway + "]");
                return null;
            }
        }
        return modbusSendPdu(gateway, port, unitid, pdu);
    }

    /** Send a Modbus PDU to host:port, unit id (the Modbus master of the I/O layer for its functions, else Modbus TCP here); reply PDU or null. */
    public static byte[] modbusSendPdu(String hostname, int port, int unitid, byte[] pdu) {
        // 253 bytes is the largest Modbus PDU; this bound also keeps the MBAP length, PDU + 1,
        // within 254.
        if (pdu == null || pdu.length < 1 || pdu.length > 253) {
            errorLog("WSMEASURE: MODBUS - BAD PDU [" + hostname + ":" + port + "/" + unitid + "]");
            return null;
        }
        byte[] answer = modbusRequest(hostname + ":" + port, unitid, pdu);
        if (answer != MODBUS_OTHER) {
            return answer;
        }
        // The MBAP transaction field has two bytes, hence the mask.
        int tid = modbusTransactionId.incrementAndGet() & 0xffff;
        // MBAP header: transaction id, protocol 0, length of unit id plus PDU, unit id. A 5-byte
        // PDU gives length 6 (bytes 0x00, 0x06) and a 12-byte request.
        byte[] request = new byte[7 + pdu.length];
        request[0] = (byte) (tid >> 8);
        request[1] = (byte) tid;
        request[2] = 0; // protocol id
        request[3] = 0;
        request[4] = (byte) ((pdu.length + 1) >> 8);
        request[5] = (byte) (pdu.length + 1);
        request[6] = (byte) unitid;
        System.arraycopy(pdu, 0, request, 7, pdu.length);

        // Each request opens its own connection, which try-with-resources closes after the reply
        // or the error.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostname, port), MODBUS_TIMEOUT_MILLIS);
            socket.setSoTimeout(MODBUS_TIMEOUT_MILLIS);
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[7];
            in.readFully(header);
            int rtid = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
            int protocol = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
            int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
            // The reply length counts the unit id, so the range 2..254 means a reply PDU of 1 to
            // 253 bytes; the reply's unit id byte is not compared.
            if (rtid != tid || protocol != 0 || length < 2 || length > 254) {
                throw new Exception("bad reply header (transaction " + rtid + ", protocol " + protocol + ", length " + length + ")");
            }
            byte[] reply = new byte[length - 1];
            in.readFully(reply);
            return reply;
        } catch (Exception e) {
            errorLog("WSMEASURE: MODBUS ERROR [" + hostname + ":" + port + "/" + unitid + "] - " + e.getLocalizedMessage());
            return null;
        }
    }

    // the request of a PDU by the Modbus master of the I/O layer, for the functions it has: reply PDU or null
    // (exception reply, error); MODBUS_OTHER for the other functions
    private static byte[] modbusRequest(String dest, int unitid, byte[] pdu) {
        // pdu[0] is a signed byte, so a function code above 127 becomes negative and matches no
        // case; a holds bytes 1-2 (address), v holds bytes 3-4 (count or value).
        int f = pdu[0];
        int a = (pdu.length >= 3) ? ((pdu[1] & 0xff) << 8) | (pdu[2] & 0xff) : 0;
        int v = (pdu.length >= 5) ? ((pdu[3] & 0xff) << 8) | (pdu[4] & 0xff) : 0;
        // A 5-byte PDU is the fixed request form of functions 1 to 6.
        if (pdu.length == 5) {
            switch (f) {
                case 1: return Modbus.readCoils(dest, unitid, a, v);
                case 2: return Modbus.readDiscreteInputs(dest, unitid, a, v);
                case 3: return Modbus.readHoldingRegisters(dest, unitid, a, v);
                case 4: return Modbus.readInputRegisters(dest, unitid, a, v);
                // Only the two coil values 0x0000 and 0xFF00 are passed on; any other value breaks
                // out to MODBUS_OTHER and is sent raw over TCP.
                case 5: if (v == 0 || v == 0xff00) return Modbus.writeSingleCoil(dest, unitid, a, v != 0); break;
                case 6: return Modbus.writeSingleRegister(dest, unitid, a, Arrays.copyOfRange(pdu, 3, 5));
            }
        } else if (pdu.length == 1 && f == 7) {
            return Modbus.readExceptionStatus(dest, unitid, 0);
        } else if (pdu.length == 1 && f == 17) {
            return Modbus.reportSlaveID(dest, unitid, 0);
        } else if (f == 16 && pdu.length > 6 && (pdu[5] & 0xff) == pdu.length - 6 && pdu.length - 6 == 2 * v) {
            return Modbus.writeMultipleRegisters(dest, unitid, a, Arrays.copyOfRange(pdu, 6, pdu.length));
        } else if (f == 22 && pdu.length == 7) {
            // Bytes 3-4 are the AND mask, bytes 5-6 the OR mask.
            return Modbus.writeMaskRegister(dest, unitid, a, Arrays.copyOfRange(pdu, 3, 5), Arrays.copyOfRange(pdu, 5, 7));
        }
        // Any other function or length falls to the TCP path of the caller.
        return MODBUS_OTHER;
    }

    private static Vector<String[]> models(String... rows) {
        Vector<String[]> models = new Vector<String[]>();
        for (String row : rows) {
            // The four extra semicolons make sure r[4] exists, so a row without an alias gets "".
            String[] r = (row + ";;;;").split(";", -1);
            int id = Integer.parseInt(r[0]);
            // Pads with empty rows up to the id, so the vector index is the model id and rows may
            // come in any order.
            while (models.size() <= id) {
                String[] m = new String[16];
                Arrays.fill(m, "");
                models.add(m);
            }
            String[] m = models.elementAt(id);
            m[0] = r[1];
            m[1] = r[2];
            for (char c : r[3].toCharArray()) {
                // A flag letter's position in this string is its column: "VTEN" (model 21) sets
                // columns 2, 4, 6 and 7. A letter that is not in the string gives index -1 and an
                // exception while the class initializes.
                m["..V.TSENBXAH.C".indexOf(c)] = "x";
            }
            // Column 15 is the alias, for example "20" for model 191, which has no flags.
            m[15] = r[4];
        }
        return models;
    }

    private static int setting(String name, int def) {
        // A missing key gives the default; text that is not an integer is logged and also gives
        // the default. " 20 " is read as 20 after trim.
        try {
            String v = Configuration.getProperty("wsmeasure." + name);
            return (v == null) ? def : Integer.parseInt(v.trim());
        } catch (Exception e) {
            errorLog("WSMEASURE: SETTING FORMAT ERROR [wsmeasure." + name + "] - default " + def);
            return def;
        }
    }

    private static void settingsLoad() {
        // At least 1 s; 0 or a negative value becomes 1.
        statusPollTime = Math.max(1, setting("statusPollTime", 30));
        int minutes = setting("dataConsolidationIntervalMinutes", 15);
        // Only intervals that divide 60 (1, 2, 3, 4, 5, 6, 10, 12, 15, 20, 30, 60) are kept; 7, 0
        // or a negative value becomes 15, so the short cast never loses digits.
        dataConsolidationIntervalMinutes = (short) ((minutes > 0 && 60 % minutes == 0) ? minutes : 15);
        // Only "true" in any case enables control; a missing key disables it.
        greenUpControl = "true".equalsIgnoreCase(Configuration.getProperty("wsmeasure.greenUpControl"));
        greenUpCurrentMaxAvailable = setting("greenUpCurrentMaxAvailable", 32);
        // The default follows greenUpCurrentMaxAvailable, which is read just before this.
        greenUpCurrentMaxAvailableCharging = setting("greenUpCurrentMaxAvailableCharging", greenUpCurrentMaxAvailable);
        greenUpCurrentHysteresis = setting("greenUpCurrentHysteresis", 10);
        greenUpChargeQuantityMinimum = setting("greenUpChargeQuantityMinimum", 10);
        greenUpHoldTimeMinimum = setting("greenUpHoldTimeMinimum", 300);
        greenUpCurrentFirstReduction = setting("greenUpCurrentFirstReduction", 75);
        greenUpCurrentSecondReduction = setting("greenUpCurrentSecondReduction", 50);
        int meter = setting("greenUpTotalMeterId", -1);
        // Any negative value, the default -1 included, means no total meter.
        greenUpTotalMeterId = (meter >= 0) ? meter : null;
    }

    // the plug-in's tables in the program's database, created when missing
    private static final String[] SCHEMA = {
        "create table if not exists gateways (gatewayid integer primary key, name varchar(64) default '' not null, address varchar(128) not null,"
            + " rackid integer default -1 not null, eqsensorid integer default -1 not null, enabled boolean default true not null)",
        "create table if not exists sensors (sensorid integer primary key, gatewayid integer not null, name varchar(64) default '' not null,"
            + " address integer not null, interfaceaddress integer default 0 not null, subaddress varchar(64) default '' not null,"
            + " scale double default 1 not null, unit varchar(16) default '' not null, modelid integer not null, loadid integer default -1 not null,"
            + " group1id integer default -1 not null, group2id integer default -1 not null, group3id integer default -1 not null,"
            + " group4id integer default -1 not null, group5id integer default -1 not null, enabled boolean default true not null,"
            + " nototals boolean default false not null, noalerts boolean default false not null, priority boolean default false not null)",
        "create cached table if not exists stdata (sensorid integer not null, ltime timestamp not null, meter integer, raw varbinary(16384))",
        "create cached table if not exists thdata (sensorid integer not null, ltime timestamp not null, raw varbinary(16384))",
        "create cached table if not exists eqdata (sensorid integer not null, ltime timestamp not null, raw varbinary(16384), thderror boolean, herror boolean)",
        "create cached table if not exists endata (groupid integer not null, loadid integer not null, lyear smallint not null, lmonth smallint not null,"
            + " lday smallint not null, lhour smallint not null, lmin smallint not null, ltime timestamp, meterhr bigint not null,"
            + " primary key (groupid, loadid, lyear, lmonth, lday, lhour, lmin))",
        "create cached table if not exists ensdata (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,"
            + " lhour smallint not null, lmin smallint not null, ltime timestamp, meterhr bigint not null, primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
        "create cached table if not exists ensdatawater (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,"
            + " lhour smallint not null, lmin smallint not null, ltime timestamp, meterhr bigint not null, primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
        "create cached table if not exists ensdatagas (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,"
            + " lhour smallint not null, lmin smallint not null, ltime timestamp, meterhr bigint not null, primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
        "create cached table if not exists pfsdata (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,"
            + " lhour smallint not null, lmin smallint not null, ltime timestamp, meterhr bigint not null, samples integer not null,"
            + " primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
        "create table if not exists rates (rateid integer primary key, name varchar(64) default '' not null, color integer default 0 not null,"
            + " cost1 integer default -1 not null, validity1 integer default -1 not null, cost2 integer default -1 not null, validity2 integer default -1 not null,"
            + " cost3 integer default -1 not null, validity3 integer default -1 not null, cost4 integer default -1 not null, validity4 integer default -1 not null,"
            + " cost5 integer default -1 not null, validity5 integer default -1 not null)",
        "create cached table if not exists cscharges (time timestamp not null, sensorid integer not null, side integer, plug integer, chargeid bigint,"
            + " userid varchar(32), intime timestamp, outtime timestamp, avgcurrent integer, peakcurrent integer, chgtime integer, waittime integer,"
            + " p3p boolean, pmpf boolean, phwer boolean, phwenr boolean, pevle boolean, pevde boolean, pevce boolean, pevcpe boolean, pevo boolean,"
            + " pdle boolean, pdce boolean, pdo boolean, poe boolean)",
        "create cached table if not exists csstat (time timestamp not null, sensorid integer not null, totnumcharges bigint, totavgcurrent integer,"
            + " totpeakcurrent integer, totchgtime bigint, totwaittime bigint)",
        "create cached table if not exists csstate (time timestamp not null, sensorid integer not null, plug integer, state integer, userid varchar(32),"
            + " \"CURRENT\" integer, avgcurrent integer, peakcurrent integer, chgtime integer, waittime integer, p3p boolean, pmpf boolean, phwer boolean,"
            + " phwenr boolean, pevle boolean, pevde boolean, pevce boolean, pevcpe boolean, pevo boolean, pdle boolean, pdce boolean, pdo boolean, poe boolean)",
    };

    // creates the missing tables; the rates table starts with its rows (20-24 electricity, 30-34 water, 40-44 gas) without costs
    private static boolean createTables() {
        try (Statement st = databaseConnection.createStatement()) {
            for (String sql : SCHEMA) {
                st.execute(sql);
            }
            // Rows are seeded only when rates is empty, so a restart adds no duplicates; all other
            // columns take their defaults (-1 costs and validities). The 15 ids are type * 10 + i
            // for types 2..4 and i 0..4.
            try (ResultSet rs = st.executeQuery("select count(*) from rates")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    for (int type = 2; type <= 4; type++) {
                        for (int i = 0; i < 5; i++) {
                            st.execute("insert into rates (rateid) values (" + (type * 10 + i) + ")");
                        }
                    }
                }
            }
            // Any failing statement makes this false, and StartupEvent then stops before starting
            // anything.
            return true;
        } catch (Exception e) {
            errorLog("WSMEASURE: DATABASE SCHEMA ERROR - " + e.getLocalizedMessage());
            return false;
        }
    }

    // every minute: energy csv imports, hourly checkpoint (defragmentation at 3), the settings logged after changes,
    // the data logger error flag cleared after DATA_ERROR_HOLD_MILLIS without errors
    private static void maintenance() {
        Polling.csvFileEnergyImport();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Runs once per local hour, and on the first call thanks to the -1 start; only the hour-3
        // checkpoint passes true.
        if (hour != checkpointHour) {
            checkpointHour = hour;
            Polling.checkPoint(hour == 3);
        }
        if (printSettings) {
            // The flag is cleared before the queries, so a failing query is not retried every
            // minute.
            printSettings = false;
            messageLog("WSMEASURE: SETTINGS - GATEWAYS {" + selectAllGateways() + "} SENSORS {" + selectAllSensors() + "}");
        }
        // Clears the alert only after an error has been recorded, more than 15 minutes have passed
        // since the latest one, and the UI flag still reads "true". With an error at minute 0, the
        // first maintenance run after minute 15 clears it.
        if (dataErrorTimestamp > 0 && System.currentTimeMillis() - dataErrorTimestamp > DATA_ERROR_HOLD_MILLIS
                && "true".equals(uiGet("xerr.datalogger", "flag"))) {
            Polling.dataErrorAlert(false);
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
