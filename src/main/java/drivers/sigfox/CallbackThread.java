/*
 * Serves one incoming HTTP connection as a callback endpoint: it reads only the request line,
 * answers 404 for any path other than driver.callbackPath, then splits the query into known
 * fields. A request whose key equals driver.callbackkey and that carries an id goes to
 * driver.updateMsg; otherwise 400 or 401 is returned, each reply being a bare status line. The
 * socket is closed in finally, and any exception, such as a missing query string, is only logged.
 */
package drivers.sigfox;

import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;

public class CallbackThread extends Thread {
	
	private Socket connectionSocket;
	private Driver driver;
	
	public CallbackThread(Socket s, Driver d) {
		connectionSocket = s;
		driver = d;
	}
	
	@Override
	public void run() {
		
		BufferedReader inFromClient = null;
		DataOutputStream outToClient = null;
		
		try{
			inFromClient = new BufferedReader(new InputStreamReader (connectionSocket.getInputStream()));
			outToClient = new DataOutputStream(connectionSocket.getOutputStream());
		
			String URL = inFromClient.readLine();
		
			// The request line is method, target, version; e.g. GET /cb?id=1A&key=k HTTP/1.1 gives
			// the target /cb?id=1A&key=k.
			String[] urls = URL.split(" ");
			URL = urls[1];
			
			String path = URL.split("\\?")[0];
			
			if (!path.equals(driver.callbackPath)) {
				String response = "HTTP/1.1 404 path not found\r\n";
				outToClient.write(response.getBytes("UTF-8"));
				outToClient.close();
			} else {
				String params = URL.split("\\?")[1];
				String[] fields = params.split("&");
				
				String newId = null;
				String data = null;
				String time = null;
				String seqNumber = null;
				String batt = null;
				String temp = null;
				String key = null;
				String deviceTypeId = null;
				String lqi = null;
							
				for (String field:fields){
					// Values are not URL-decoded, only the text between the first and second '='
					// is kept, and a repeated field keeps its last value.
					String[] parts = field.split("=");
					if (parts.length < 2) {
						continue;
					}
					String fieldId = parts[0];
					String fieldValue = parts[1];
					if (fieldId.equals("id")) {
						newId = fieldValue;
					} else if (fieldId.equals("data")) {
						data = fieldValue;
					} else if (fieldId.equals("time")) {
						time = fieldValue;
					} else if (fieldId.equals("seqNumber")) {
						seqNumber = fieldValue;
					} else if (fieldId.equals("batt")) {
						batt = fieldValue;
					} else if (fieldId.equals("temp")) {
						temp = fieldValue;
					} else if (fieldId.equals("key")) {
						key = fieldValue;
					} else if (fieldId.equals("deviceTypeId")) {
						deviceTypeId = fieldValue;
					} else if (fieldId.equals("lqi")) {
						lqi = convertLqi(fieldValue);
					}
				}
				
				String response = null;
				if ((key != null) && (key.equals(driver.callbackkey))) {
					
					if (newId != null) {
						long t = 0; 
						if (time != null) {
							// Time arrives in seconds, so 1500 becomes 1500000 ms; a non-numeric
							// value throws and is logged without any reply.
							t = (Long.parseLong(time) * 1000);
						} else {
							t = System.currentTimeMillis();
						}
					
						driver.updateMsg(newId, seqNumber, data, t, temp, batt, lqi, deviceTypeId);
						response = "HTTP/1.1 200 OK\r\n";
					} else {
						response = "HTTP/1.1 400 Format error: device id must not be empty\r\n";
					}
					
				} else {
					response =  "HTTP/1.1 401 Unauthorized\r\n";
				}
				outToClient.write(response.getBytes("UTF-8"));
				outToClient.flush();
				outToClient.close();
				
			}
		} catch (SocketException e){
			userBase.errorLog("connection problems with Sigfox cloud - " + e.getMessage());
		} catch (Exception f){
			userBase.errorLog("error processing incoming callback request - " + f.getMessage());
		} finally {
			try {
				connectionSocket.close();
			} catch (Exception f){
			}
		}
	}
	
	/**
	 * Maps link quality words case-insensitively to 0 for limit through 3 for excellent; any other
	 * word gives 4.
	 */
	public String convertLqi(String val) {
		String v = val.toLowerCase();
		if (v.equals("limit")) {
			return "0";
		} else if (v.equals("average")) {
			return "1";
		} else if (v.equals("good")) {
			return "2";
		} else if (v.equals("excellent")) {
			return "3";
		}
		return "4";
	}

}
