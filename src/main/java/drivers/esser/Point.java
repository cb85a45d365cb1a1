/*
 * Holds the seven text attributes of one point. All of them are supplied once through the
 * constructor and read back through getters. Only the zone position can be replaced later, so
 * every other attribute stays as constructed.
 */
package drivers.esser;

public class Point {

	private String		panel;
	private String		zoneCtrlLoop;
	private	String		detector;
	private String		edpType;
	private String		signal;
	private String		address;

	private String		zonepos;

	/**
	 * Arguments are stored as given, with no checks, so null or empty strings come back unchanged
	 * from the getters.
	 */
	public Point(String panel, String zoneCtrlLoop, String detector, String edpType, String signal, String address, String zonepos) {	
		this.panel = panel;
		this.zoneCtrlLoop = zoneCtrlLoop;
		this.detector = detector;
		this.edpType = edpType;
		this.signal = signal;
		this.address = address;
		this.zonepos = zonepos;
	}

	public String getPanel() { return this.panel; }	
	public String getZoneCtrlLoop() { return this.zoneCtrlLoop; }
	public String getDetector() { return this.detector; }
	public String getEdpType() { return this.edpType; }
	public String getSignal() { return this.signal; }
	public String getAddress() { return this.address; }
	public String getZonePos() { return this.zonepos; }
	public void setZonePos(String pos) { this.zonepos = pos; }

}
