package plugins.wsmeasure;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class user extends com.raldabex.userBase {

    // the plug-in's database (gateways, sensors, ensdata... tables)
    public static Connection databaseConnection;

    private static final int MODBUS_TCP_PORT = 502;
    private static final int MODBUS_TIMEOUT_MILLIS = 3000;
    private static final AtomicInteger modbusTransactionId = new AtomicInteger();

    /**
     * Energy of one sensor around a time: the hour, day, month and year totals of its
     * data logger (ensdata, ensdatawater for load -3, ensdatagas for load -4) and the
     * 24 hourly totals of that day ("hours", JSON array).
     */
    public static Hashtable<String, String> energyView(long time, int sensor) {
        Hashtable<String, String> view = new Hashtable<>();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        view.put("sensorid", Integer.toString(sensor));
        view.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
        if (databaseConnection == null) {
            errorLog("WSMEASURE: ENERGY VIEW - NO DATABASE");
            return view;
        }
        try {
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
            pstmt = databaseConnection.prepareStatement("select lmonth, lday, lhour, sum(meterhr) from " + table
                    + " where sensorid = ? and lyear = ? group by lmonth, lday, lhour");
            pstmt.setInt(1, sensor);
            pstmt.setShort(2, (short) year);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                long v = rs.getLong(4);
                yearTotal += v;
                if (rs.getInt(1) == month) {
                    monthTotal += v;
                    if (rs.getInt(2) == day) {
                        dayTotal += v;
                        int h = rs.getInt(3);
                        if (h >= 0 && h < 24) hours[h] += v;
                    }
                }
            }
            rs.close();
            pstmt.close();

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

    /** Send a Modbus PDU over Modbus TCP (MBAP header) to host:port, unit id; reply PDU or null. */
    public static byte[] modbusSendPdu(String hostname, int port, int unitid, byte[] pdu) {
        if (pdu == null || pdu.length < 1 || pdu.length > 253) {
            errorLog("WSMEASURE: MODBUS - BAD PDU [" + hostname + ":" + port + "/" + unitid + "]");
            return null;
        }
        int tid = modbusTransactionId.incrementAndGet() & 0xffff;
        byte[] request = new byte[7 + pdu.length];
        request[0] = (byte) (tid >> 8);
        request[1] = (byte) tid;
        request[2] = 0; // protocol id
        request[3] = 0;
        request[4] = (byte) ((pdu.length + 1) >> 8);
        request[5] = (byte) (pdu.length + 1);
        request[6] = (byte) unitid;
        System.arraycopy(pdu, 0, request, 7, pdu.length);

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

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
