/*
 * Holds a command number with the int array that accompanies it.
 */
package drivers.satel;

public class LogEventRequest {
	
	final int command;
	final int[] data;
	
	public LogEventRequest(int command, int[] data) {
		this.command = command;
		this.data = data;
	}

}
