/*
 * Provides static helpers that forward to the wsmeasure plugin's user and Reports classes, turning
 * their results into JSON object strings or turning exceptions into null returns.
 */
package com.raldabex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// user functions, derived from the userBase class
public class user extends userBase {
    public static String getEnergyData(int sensor) {
        // Takes the sensor's energy table for the current time and serializes it with hash2json.
        return hash2json(plugins.wsmeasure.user.energyView(System.currentTimeMillis(), sensor)); 
    }

    public static String getGateways() {
        String result = plugins.wsmeasure.user.selectAllGateways();
        // The plugin's string is wrapped in braces as an object body; null or empty yields "{}".
        if (result == null || result.length() == 0){
            return "{}";
        } else {
            return "{" + result + "}";
        }
    }

    public static String getSensors() {
        String result = plugins.wsmeasure.user.selectAllSensors();
        if (result == null || result.length() == 0){
            return "{}";
        } else {
            return "{" + result + "}";
        }
    }

    public static byte[] modbusSendPdu(int deviceid, byte[] pdu) {
        // Any exception from the plugin becomes null, so a caller sees failure and a null reply
        // the same way.
        try {
            return plugins.wsmeasure.user.modbusSendPdu(deviceid, pdu);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] modbusSendPdu(String hostname, int port, int unitid, byte[] pdu) {
        try {
            return plugins.wsmeasure.user.modbusSendPdu(hostname, port, unitid, pdu);
        } catch (Exception ex) {
            return null;
        }
    }
    public static int sendMail(String to, String subject, String text) {
        return plugins.wsmeasure.Reports.sendMail(to, subject, text);
    }

    public static int sendMail(String to, String subject, Vector<String> names, Vector<byte[]> data) {
        return plugins.wsmeasure.Reports.sendMail(to, subject, names, data);
    }
    
    // converts a table of values to a JSON object string
    private static String hash2json(Hashtable<String, String> values) {
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        String value;

        buffer.append('{');
        // An empty table yields "{}".
        if (!values.isEmpty()) {
            if (buffer.length() > 0 && buffer.charAt(buffer.length()-1) != '{') {
                buffer.append(',');
            }
            Enumeration e = values.keys();
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                value = values.get(k);

                    // The first flag puts a comma before every pair except the first.
                    if (first) {
                        first = false;
                    } else {
                        buffer.append(',');
                    }
                    buffer.append('\"');
                    buffer.append(k);
                
                // handle JSON array
                if (value.startsWith("[")) {
                    buffer.append("\":");
                    buffer.append(value);
                } else {
                    buffer.append("\":\"");
                    buffer.append(value);
                    buffer.append('\"');
                }
            }
        }
        buffer.append('}');
        return buffer.toString();
    }    }
