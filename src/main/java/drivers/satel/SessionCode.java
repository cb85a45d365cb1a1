/*
 * Holds a code string, empty at first, and its creation time in epoch milliseconds.
 */
package drivers.satel;

public class SessionCode {
	
	String code;
	long ts;
	
	public SessionCode() {
		code = "";
		ts = System.currentTimeMillis();
	}
}
