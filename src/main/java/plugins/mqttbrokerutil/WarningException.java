/*
 * Signals a warning: the constructor fills the warning page's message and close parameter, and
 * logs it at verbose level.
 */
package plugins.mqttbrokerutil;

class WarningException extends Exception {
	
	WarningException(String msg, String close, String session) {
		super(msg);
		
		MQTTBrokerUtil.uiSet("warning.message", "value", msg);
		MQTTBrokerUtil.uiSet("warning.close", "param", close);
		
		MQTTBrokerUtil.log(MQTTBrokerUtil.LOG_VERBOSE, "WarningException: " + msg);
	}

}
