package drivers.sonos.actions;

/**
 * AVTransport SetAVTransportURI: replaces the current URI with uri (and its DIDL-Lite metadata, may be empty).
 */
public class SetAVTransportURIAction extends Action {
	public SetAVTransportURIAction(String uri, String metadata) {
		// The CurrentURIMetaData element is always sent, even when the metadata is empty.
		super("SetAVTransportURI", AVTRANSPORT_SERVICE, AVTRANSPORT_ENDPOINT, INSTANCE + "<CurrentURI>" + xml(uri) + "</CurrentURI><CurrentURIMetaData>" + xml(metadata) + "</CurrentURIMetaData>");
	}
}
