/*
 * Checked exception holding a message and, optionally, the Throwable that caused it.
 */
package plugins.manager_settings;

class WarningException extends Exception
{
	private static final long serialVersionUID = 3096686359883670809L;

	WarningException(String message) { super(message); }
	
	WarningException(String message, Throwable e) { super(message,e); }
}
