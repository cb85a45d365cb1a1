/*
 * Creating this exception also shows the message in the UI warning box, points its close control
 * at the given page, and logs the message.
 */
package plugins.lorawanutil;

class WarningException extends Exception {

    WarningException(String message, String backPage, String state) {
        super(message);
        
        LoRaWanUtil.uiSet("warning.message", "value", message);
        LoRaWanUtil.uiSet("warning.close", "param",backPage);
        LoRaWanUtil.log(1, "WarningException: " + message);
    }
}
