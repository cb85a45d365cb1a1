package drivers.sonos.actions;

/**
 * AVTransport RemoveTrackFromQueue: removes the track at trackNumber from the queue (object Q:0/n).
 */
public class RemoveFromQueueAction extends Action {
	public RemoveFromQueueAction(String trackNumber) {
		// The track number is parsed, so non-numeric or null input throws before any request is
		// built.
		super("RemoveTrackFromQueue", AVTRANSPORT_SERVICE, AVTRANSPORT_ENDPOINT, INSTANCE + "<ObjectID>Q:0/" + Integer.parseInt(trackNumber.trim()) + "</ObjectID><UpdateID>0</UpdateID>");
	}
}
