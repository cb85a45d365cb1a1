/*
 * Receives JSON messages from an alarm panel over a WebSocket and passes their results to the
 * driver. onMessage reads each envelope's PAYLOAD_TYPE, PAYLOAD.RESULT and CMD, stores the login
 * id, command outcome or log list on the driver, and then wakes threads waiting on
 * driver.commandLock or driver.readLock. These driver fields are set before the notify, so woken
 * threads see the new values. readAllStatuses turns a READ_RES payload into datapoint writes for
 * partitions, zones, outputs, system faults and scenes, and fills the zone selection list in the
 * UI.
 */
package drivers.lares4;

import com.raldabex.userBase;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaresClientEndpoint extends WebSocketClient {
	
	/**
	 * Set only by the three-argument constructor.
	 */
	private Driver driver;

	public LaresClientEndpoint(Driver driver, URI serverUri, Map<String, String> httpHeaders) {
		super(serverUri, httpHeaders);
		this.uri = serverUri;
		this.driver = driver;
	}
	
	public LaresClientEndpoint(URI serverUri) {
		super(serverUri);
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
	}

	@Override
	public void onMessage(String message) {
		try {
			// A message counts as an error when its type is ERROR or its payload result is FAIL.
			boolean payloadError = false;
			JSONObject json = new JSONObject(message);
			String payType = json.getString("PAYLOAD_TYPE");
			if (payType.equals("ERROR")) payloadError = true;
			
			JSONObject payload = json.getJSONObject("PAYLOAD");
			String payRes = payload.getString("RESULT");
			if (payRes.equals("FAIL")) payloadError = true;
			// ID_LOGIN is stored whenever it is present, whatever the command.
			if (payload.has("ID_LOGIN")) driver.setIdLogin(payload.getString("ID_LOGIN"));
			
			String cmd = json.getString("CMD");
			if (cmd.equals("READ_RES")) {
				readAllStatuses(payload);
			} else if (cmd.equals("CMD_USR_RES")) {
				// Records whether a user command succeeded, for the thread waiting on commandLock.
				driver.commandOk = !payloadError;
			} else if (cmd.equals("LOGS_RES")) {
				driver.responseLogs = payload.getJSONArray("LOGS");
			}
			
			// CMD_USR_RES wakes commandLock waiters. READ_RES, LOGIN_RES and LOGS_RES set
			// isStatusOk and wake readLock waiters. Other commands wake nobody.
			if (cmd.equals("CMD_USR_RES")) {
				synchronized (driver.commandLock) {
					driver.commandLock.notifyAll();
				}
			} else if (cmd.equals("READ_RES") || cmd.equals("LOGIN_RES") || cmd.equals("LOGS_RES")) {
				driver.isStatusOk = !payloadError;
				synchronized (driver.readLock) {
					driver.readLock.notifyAll();
				}
			}
		} catch (Exception e) {
			// Malformed JSON or missing keys are caught here and logged only in verbose mode.
			// Waiting threads are then not woken by this message.
			if (driver.isDriverInVerboseLog()) userBase.errorLog("exception in message receiving - " + e.getMessage());
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}
	
	// data readers
	private void readAllStatuses(JSONObject payload) throws Exception {
		// A missing key throws JSONException, which ends all remaining sections. Writes already
		// made are kept.
		try {
			String id, desc, status, dp1, dp2, dp3, error;
			JSONArray arr, partitions, zones, outputs;
			// read partitions description
			partitions = payload.getJSONArray("PARTITIONS");
			for (int i = 0; i < partitions.length(); i++) {
				JSONObject partition = partitions.getJSONObject(i);
				id = partition.getString("ID");
				desc = partition.getString("DES");
				driver.ioWrite("p" + id + ".desc", desc);
			}
			// read partitions status
			partitions = payload.getJSONArray("STATUS_PARTITIONS");
			// The partition count comes from the status array, not the description array.
			driver.partitionNum = partitions.length();
			for (int i = 0; i < partitions.length(); i++) {
				JSONObject partition = partitions.getJSONObject(i);
				id = partition.getString("ID");
				status = partition.getString("ARM");
				// Either "DA" or "IA" counts as armed.
				if (status.equals("DA") || (status.equals("IA")))
					status = "1";
				else
					status = "0";
				driver.ioWrite("p" + id + ".armed", status);
				// For AST, "OK" maps to 0 and "AL" to 1; any other code is reported as "mem". TST
				// follows the same pattern with "TAM".
				status = partition.getString("AST");
				if (status.equals("OK"))
					status = "0";
				else if (status.equals("AL"))
					status = "1";
				else
					status = "mem";
				driver.ioWrite("p" + id + ".alarm", status);
				status = partition.getString("TST");
				if (status.equals("OK"))
					status = "0";
				else if (status.equals("TAM"))
					status = "1";
				else
					status = "mem";
				driver.ioWrite("p" + id + ".tamper", status);
			}
			
			// read zones description
			zones = payload.getJSONArray("ZONES");
			for (int i = 0; i < zones.length(); i++) {
				JSONObject zone = zones.getJSONObject(i);
				id = zone.getString("ID");
				desc = zone.getString("DES");
				driver.ioWrite("z" + id + ".desc", desc);
			}
			// read zones status
			zones = payload.getJSONArray("STATUS_ZONES");
			StringBuilder values = new StringBuilder();
			StringBuilder labels = new StringBuilder();
			for (int i = 0; i < zones.length(); i++) {
				JSONObject zone = zones.getJSONObject(i);
				id = zone.getString("ID");
				// Exactly one flag is set per zone: "R" sets none, "A" sets alarm, "FM" sets mask,
				// "T" sets tamper, and any other code sets error.
				status = zone.getString("STA");
				// dp1 = alarm, dp2 = mask, dp3 = tamper
				if (status.equals("R")) {
					dp1 = "0";
					dp2 = "0";
					error = "0";
					dp3 = "0";
				} else if (status.equals("A")) {
					dp1 = "1";
					dp2 = "0";
					error = "0";
					dp3 = "0";
				} else if (status.equals("FM")) {
					dp1 = "0";
					dp2 = "1";
					error = "0";
					dp3 = "0";
				} else if (status.equals("T")) {
					dp1 = "0";
					dp2 = "0";
					error = "0";
					dp3 = "1";
				} else {
					dp1 = "0";
					dp2 = "0";
					error = "1";
					dp3 = "0";
				}
						
				driver.ioWrite("z" + id + ".alarm", dp1);
				driver.ioWrite("z" + id + ".mask", dp2);
				driver.ioWrite("z" + id + ".tamper", dp3);
				driver.ioWrite("z" + id + ".error", error);
					
				// Any BYP value other than "NO" counts as bypassed. status now holds the bypass
				// flag reused by the UI block below.
				status = zone.getString("BYP");
				if (status.equals("NO"))
					status = "0";
				else
					status = "1";
				driver.ioWrite("z" + id + ".bypass", status);
				// The list uses positions i+1, not zone IDs. Three zones give "1,2,3" and "Zone
				// 1,Zone 2,Zone 3" once substring(1) drops the leading comma.
				values.append("," + (i + 1));
				labels.append(",Zone " + (i + 1));
				
				// In GUI mode each flag's UI element is visible only while that flag is "1".
				if (driver.gui) {
					userBase.uiSet("z" + id + ".alarm", "visible", dp1.equals("1") ? "true" : "false");
					userBase.uiSet("z" + id + ".mask", "visible", dp2.equals("1") ? "true" : "false");
					userBase.uiSet("z" + id + ".tamper", "visible", dp3.equals("1") ? "true" : "false");
					userBase.uiSet("z" + id + ".error", "visible", error.equals("1") ? "true" : "false");
					userBase.uiSet("z" + id + ".bypass", "visible", status.equals("1") ? "true" : "false");
				}
			}
			
			// set zone list (for ui selection)
			if (values.length() > 0) {
				// The list is updated only when at least one zone was reported.
				userBase.uiSet(Driver.UIPREFIX + "zones.list","values", values.substring(1));
				userBase.uiSet(Driver.UIPREFIX + "zones.list","labels", labels.substring(1));
			}

			// read outputs description
			outputs = payload.getJSONArray("OUTPUTS");
			for (int i = 0; i < outputs.length(); i++) {
				JSONObject output = outputs.getJSONObject(i);
				id = output.getString("ID");
				desc = output.getString("DES");
				driver.ioWrite("o" + id + ".desc", desc);
			}
			
			// read outputs status
			outputs = payload.getJSONArray("STATUS_OUTPUTS");
			for (int i = 0; i < outputs.length(); i++) {
				JSONObject output = outputs.getJSONObject(i);
				id = output.getString("ID");
				status = output.getString("STA");
				if (status.equals("ON"))
					status = "1";
				else
					status = "0";
				// Output state goes to the bare "o" + id datapoint, next to its ".desc".
				driver.ioWrite("o" + id, status);
			}

			// read system status
			driver.ioWrite("voltage.low", "0");
			driver.ioWrite("batt.low", "0");
			driver.ioWrite("batt.fault", "0");
			driver.ioWrite("pstn.fault", "0");
			driver.ioWrite("credit.low", "0");
			driver.ioWrite("system.fault", "0");
			driver.ioWrite("mobile.fault", "0");
			// Only the first STATUS_SYSTEM entry is read.
			JSONObject system = payload.getJSONArray("STATUS_SYSTEM").getJSONObject(0);
			arr = system.getJSONArray("FAULT");
			for (int i = 0; i < arr.length(); i++) {
				String fault = arr.getString(i);
				if (fault.equals("PS_LOW"))
					driver.ioWrite("voltage.low", "1");
				else if (fault.equals("LOW_BATT"))
					driver.ioWrite("batt.low", "1");
				else if (fault.equals("BAD_BATT"))
					driver.ioWrite("batt.fault", "1");
				else if (fault.equals("PSTN"))
					driver.ioWrite("pstn.fault", "1");
				else if (fault.equals("SIM_CRE"))
					driver.ioWrite("credit.low", "1");
				else if (fault.equals("SYSTEM"))
					driver.ioWrite("system.fault", "1");
				else if (fault.equals("MOBILE"))
					driver.ioWrite("mobile.fault", "1");
			}
			
			// read scenes description
			arr = payload.getJSONArray("SCENARIOS");
			// Only scene descriptions are written; no scene state is read here.
			for (int i = 0; i < arr.length(); i++) {
				JSONObject scene = arr.getJSONObject(i);
				id = scene.getString("ID");
				desc = scene.getString("DES");
				driver.ioWrite("s" + id + ".desc", desc);
			}
		} catch (JSONException e) {
			if (driver.isDriverInVerboseLog()) userBase.errorLog("error reading json device status - " + e.getMessage());
		}
	}

}
