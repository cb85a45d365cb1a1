/*
 * Holds shared AVTransport actions whose bodies need no caller value. Each one gets the InstanceID
 * element through Action.avTransport.
 */
package drivers.sonos.actions;

/**
 * The argument-less actions of the AVTransport service.
 */
public class AVTransportAction {
	public static final Action GET_TRANSPORT_INFO = Action.avTransport("GetTransportInfo", "");
	public static final Action GET_POSITION_INFO = Action.avTransport("GetPositionInfo", "");
	/**
	 * Play is the only one that carries an argument, a fixed Speed of 1.
	 */
	public static final Action PLAY = Action.avTransport("Play", "<Speed>1</Speed>");
	public static final Action PAUSE = Action.avTransport("Pause", "");
	public static final Action STOP = Action.avTransport("Stop", "");
	public static final Action NEXT = Action.avTransport("Next", "");
	public static final Action PREVIOUS = Action.avTransport("Previous", "");

	private AVTransportAction() {
	}
}
