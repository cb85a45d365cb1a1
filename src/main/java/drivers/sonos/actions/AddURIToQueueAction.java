package drivers.sonos.actions;

/**
 * AVTransport AddURIToQueue: puts uri (with its DIDL-Lite metadata, may be empty) into the queue at trackNumber.
 */
public class AddURIToQueueAction extends Action {
	public AddURIToQueueAction(String uri, String metadata, String trackNumber, boolean enqueueAsNext) {
		// The metadata is DIDL-Lite XML sent as escaped text. A non-numeric trackNumber throws
		// NumberFormatException, and a null one a NullPointerException from trim.
		super("AddURIToQueue", AVTRANSPORT_SERVICE, AVTRANSPORT_ENDPOINT, INSTANCE + "<EnqueuedURI>" + xml(uri) + "</EnqueuedURI><EnqueuedURIMetaData>" + xml(metadata)
			+ "</EnqueuedURIMetaData><DesiredFirstTrackNumberEnqueued>" + Integer.parseInt(trackNumber.trim()) + "</DesiredFirstTrackNumberEnqueued><EnqueueAsNext>" + (enqueueAsNext ? 1 : 0) + "</EnqueueAsNext>");
	}
}
