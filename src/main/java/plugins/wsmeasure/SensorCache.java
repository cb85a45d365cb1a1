/*
 * Holds one sensor's settings along with its latest runtime values. The constructor copies the
 * settings, then reads column 15 of the model's entry in Models: a non-empty alias there replaces
 * modelid, while originalmodelid keeps the id passed in. meter, metertime and error start at -1
 * and breakerstate at null until other code sets them.
 */
package plugins.wsmeasure;

import static plugins.wsmeasure.user.Models;

// This class is used internally only.
//
class SensorCache {
    int sensorid;
    int gatewayid;
    String gatewayname;
    String gatewayaddress;
    String name;
    int address;
    int interfaceaddress;
    String subaddress;
    double scale;
    String unit;
    int originalmodelid;
    int modelid;
    int loadid;
    int[] groupid = new int[5];
    boolean enabled;
    long meter;
    long metertime;
    int error;
    boolean nototals;
    boolean noalerts;
    boolean priority;
    Integer breakerstate;

    public SensorCache(int sensorid, int gatewayid, String gatewayname, String gatewayaddress, String name, int address, int interfaceaddress, String subaddress, double scale, String unit, int modelid, int loadid, int groupid1, int groupid2, int groupid3, int groupid4, int groupid5, boolean enabled, boolean nototals, boolean noalerts, boolean priority) {
	String alias = Models.elementAt(modelid)[15];
	this.sensorid = sensorid;
	this.gatewayid = gatewayid;
	this.gatewayname = gatewayname;
	this.gatewayaddress = gatewayaddress;
	this.name = name;
	this.address = address;
	this.interfaceaddress = interfaceaddress;
	this.subaddress = subaddress;
	this.scale = scale;
	this.unit = new String(unit);
	this.originalmodelid = modelid;
	// An alias of "12" makes modelid 12, an empty alias keeps the passed id, and a non-numeric
	// alias makes parseInt throw out of the constructor.
	this.modelid = (alias.length()>0) ? Integer.parseInt(alias) : modelid;
	this.loadid = loadid;
	this.groupid[0] = groupid1;
	this.groupid[1] = groupid2;
	this.groupid[2] = groupid3;
	this.groupid[3] = groupid4;
	this.groupid[4] = groupid5;
	this.enabled = enabled;
	this.meter = -1;
	this.metertime = -1;
	this.error = -1;
	this.nototals = nototals;
	this.noalerts = noalerts;
	this.priority = priority;
	this.breakerstate = null;
    }

}
