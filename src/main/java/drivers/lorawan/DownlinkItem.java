/*
 * Builds one queued downlink from a command string: a JSON object with port, attempts, txpk and
 * data, where data is hex or a Cayenne channel and value encoded through the Device. Any
 * JSONException, including a missing channel or value, drops to treating the whole string as hex
 * with the device's default port and attempts.
 */
package drivers.lorawan;

import org.json.JSONException;
import org.json.JSONObject;

public class DownlinkItem {

	byte[] data;
	byte port;
	int attempts;
	JSONObject txpk;

	byte[] lastSendToken = new byte[2];
	long lastSendTs;
	Gateway lastSendGw;

	DownlinkItem(Device device, String v) throws Exception {
		v = v.trim();
		try {
			JSONObject o = new JSONObject(v);

			port = (byte) o.optInt("port", device.downlinkPort);

			Object dataObj = o.opt("data");
			if (dataObj == null)
				throw new Exception("No data specified");

			if (dataObj instanceof String) {
				data = Driver.hexToBytes((String) dataObj);
			} else {
				JSONObject o2 = (JSONObject) dataObj;
				int cayCh = o2.getInt("channel");
				String cayVal = o2.getDouble("value") + "";
				int cayType = o2.optInt("type", -1);
				if (cayType >= 0)
					device.setCayenneType(cayCh, cayType);
				data = Driver.hexToBytes(device.getCayenneData(cayCh, cayVal));
			}

			attempts = o.optInt("attempts", device.downlinkAttempts);
			txpk = o.optJSONObject("txpk");
		} catch (JSONException e1) {
			data = Driver.hexToBytes(v);
			port = device.downlinkPort;
			attempts = device.downlinkAttempts;
		}
	}

}
