/*
 * Checked exception for rejected setting input, with an optional cause.
 */
package plugins.manager_settings;

class InputException extends Exception
{
	private static final long serialVersionUID = -5692951594547166690L;

	InputException(String message) { super(message); }
	
	InputException(String message, Throwable e) { super(message,e); }
}
