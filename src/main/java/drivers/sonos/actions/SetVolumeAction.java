/*
 * Builds SetVolume with the trimmed value parsed as an integer; non-numeric text throws
 * NumberFormatException.
 */
package drivers.sonos.actions;

/**
 * RenderingControl SetVolume: the master volume (0..100).
 */
public class SetVolumeAction extends Action {
	public SetVolumeAction(String value) {
		super("SetVolume", RENDERINGCONTROL_SERVICE, RENDERINGCONTROL_ENDPOINT, INSTANCE + MASTER + "<DesiredVolume>" + Integer.parseInt(value.trim()) + "</DesiredVolume>");
	}
}
