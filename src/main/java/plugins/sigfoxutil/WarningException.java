/*
 * Checked exception for user mistakes; its constructor fills in the warning page message and close
 * target, then logs the message.
 */
package plugins.sigfoxutil;

class WarningException extends Exception {
    WarningException(String message, String closePage) {
        super(message);
        SigfoxUtility.uiSet(SigfoxUtility.PREFIX+"warning.msg", "value",message);
        SigfoxUtility.uiSet(SigfoxUtility.PREFIX+"warning.close", "param",closePage);
        SigfoxUtility.errorLog("WarningException: "+message);
    }
}
