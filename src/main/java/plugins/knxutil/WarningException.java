/*
 * Checked exception for warning-level failures, with an optional cause.
 */
package plugins.knxutil;

class WarningException extends Exception {

    private static final long serialVersionUID = -1460076320705857633L;

    WarningException(String message) {
        super(message);
    }

    WarningException(String message, Throwable cause) {
        super(message, cause);
    }

}
