/*
 * Signals an error reply from the panel, unlike link or format failures.
 */
package drivers.texecom;

public class RespException extends Exception {

	private static final long serialVersionUID = 1497265153145008130L;

	public RespException(String message) {
		super(message);
	}

}
