package drivers.sonos.actions;

/**
 * RenderingControl SetRelativeVolume: changes the master volume by a signed step ("+5", "-3").
 */
public class SetRelativeVolumeAction extends Action {
	public SetRelativeVolumeAction(String value) {
		// Integer.parseInt accepts a leading '+', so "+5" and "-3" both parse. Anything else
		// throws NumberFormatException.
		super("SetRelativeVolume", RENDERINGCONTROL_SERVICE, RENDERINGCONTROL_ENDPOINT, INSTANCE + MASTER + "<Adjustment>" + Integer.parseInt(value.trim()) + "</Adjustment>");
	}
}
