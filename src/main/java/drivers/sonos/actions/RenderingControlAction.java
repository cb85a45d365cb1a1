/*
 * Holds ready-made RenderingControl actions on the master channel. Mute is set through two
 * constants, one for each DesiredMute value.
 */
package drivers.sonos.actions;

/**
 * The fixed actions of the RenderingControl service.
 */
public class RenderingControlAction {
	public static final Action GET_MUTE = Action.renderingControl("GetMute", "");
	public static final Action GET_VOLUME = Action.renderingControl("GetVolume", "");
	public static final Action SET_MUTE_TRUE = Action.renderingControl("SetMute", "<DesiredMute>1</DesiredMute>");
	public static final Action SET_MUTE_FALSE = Action.renderingControl("SetMute", "<DesiredMute>0</DesiredMute>");

	private RenderingControlAction() {
	}
}
