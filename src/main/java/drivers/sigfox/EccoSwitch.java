/*
 * Decodes one device model's hex payload into I/O points: a battery value from the tail, plus
 * either a test pulse or a pulse on one of four inputs, chosen by the first byte. Any parse error
 * is swallowed, so a malformed payload writes nothing further.
 */
package drivers.sigfox;

public class EccoSwitch {
	
	public static void decodeMsg(String devId, String data, Driver driver) {
		try {
			
			// batt.idle
			String tempBatt = data.substring(10);
			// The hex tail is read as hundredths. Example: "0190" is 400, so 4.0 is written.
			double batt = Integer.parseInt(tempBatt, 16) / 100.0;
			driver.ioWrite("device." + devId.toLowerCase() + ".batt.idle", batt + "");
			
			// msg.test
			if (data.startsWith("ff")) {
				driver.ioWriteForced("device." + devId.toLowerCase() + ".msg.test", 1 + "");
				// The 1 then 0 write makes a pulse; the 200 ms pause blocks the caller, which is
				// the driver's updateMsg.
				Thread.sleep(200);
				driver.ioWriteForced("device." + devId.toLowerCase() + ".msg.test", 0 + "");
			}
			
			// msg.in
			else if (data.startsWith("0e")) {
				String inputs = data.substring(2, 10);
				
				int input;
				if (inputs.equals("01000000")) {
					input = 1;
				}
				else if (inputs.equals("00010000")){
					input = 2;
				}
				else if (inputs.equals("00000100")){
					input = 3;
				}
				else {
					// Any input pattern other than the three listed maps to input 4.
					input = 4;
				}
				
				driver.ioWriteForced("device." + devId.toLowerCase() + ".msg.in." + input, 1 + "");
				Thread.sleep(200);
				driver.ioWriteForced("device." + devId.toLowerCase() + ".msg.in." + input, 0 + "");
				}
		} catch (Exception e) {}
	}
}
