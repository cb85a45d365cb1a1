package drivers.sonos.actions;

/**
 * AVTransport Seek to a track number of the queue.
 */
public class SeekTrackNumAction extends Action {
	public SeekTrackNumAction(String value) {
		// A value that is not an integer after trimming throws NumberFormatException, so no Seek
		// body is built from free text.
		super("Seek", AVTRANSPORT_SERVICE, AVTRANSPORT_ENDPOINT, INSTANCE + "<Unit>TRACK_NR</Unit><Target>" + Integer.parseInt(value.trim()) + "</Target>");
	}
}
