/*
 * Holds one configured request (datapoint, value, interval, error tolerance, skip period on error)
 * plus runtime fields for timing and error counting. The constructor copies the strings, turns an
 * empty variable name or description into null, and marks the timing fields as unmeasured with -1.
 */
package plugins.modbusutil;

class ModbusUtilRequest {
	String datapointName;
	String datapointValue;
	long intervalMillis;
	int lineNumber;
	String variableName;
	int errorsTolerance;
	long skipIntervalMillisOnError;
	String description;

	boolean skip;
	long lastMeasuredIntervalMillis;
	long lastRunTimeMillis;
	long minResponseTimeMillis;
	long maxResponseTimeMillis;
	boolean error;
	long consecutiveErrorsCounter;

	ModbusUtilRequest(String dpnme, String dpval, long intms, String varna, int errtol, long skiems, String desc, int linenum){
		datapointName = new String(dpnme);
		datapointValue = new String(dpval);
		intervalMillis = intms;
		variableName = (varna == null || varna.length() == 0) ? null : new String(varna);
		errorsTolerance = errtol;
		skipIntervalMillisOnError = skiems;
		lineNumber = linenum;
		description = (desc == null || desc.length() == 0) ? null : new String(desc);
		lastMeasuredIntervalMillis = -1;
		minResponseTimeMillis = -1;
		maxResponseTimeMillis = -1;
		consecutiveErrorsCounter = 0;
	}

}
