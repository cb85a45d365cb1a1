package drivers.sonos.actions;

/**
 * A UPnP action of a Sonos player: the SOAP action name, its service type, the control URL path of the service
 * and the argument elements of the request body.
 */
public class Action {
	static final String AVTRANSPORT_SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";
	static final String AVTRANSPORT_ENDPOINT = "/MediaRenderer/AVTransport/Control";
	static final String RENDERINGCONTROL_SERVICE = "urn:schemas-upnp-org:service:RenderingControl:1";
	static final String RENDERINGCONTROL_ENDPOINT = "/MediaRenderer/RenderingControl/Control";
	/**
	 * UPnP arguments go in the order the service defines, so InstanceID always comes first, then
	 * Channel for RenderingControl.
	 */
	static final String INSTANCE = "<InstanceID>0</InstanceID>";
	static final String MASTER = "<Channel>Master</Channel>";

	private final String action;
	private final String service;
	private final String endpoint;
	private final String parameters;

	Action(String action, String service, String endpoint, String parameters) {
		this.action = action;
		this.service = service;
		this.endpoint = endpoint;
		this.parameters = parameters;
	}

	public String getAction() {
		return action;
	}

	public String getService() {
		return service;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getParameters() {
		return parameters;
	}

	/** Escapes a text for an XML element's content. */
	static String xml(String s) {
		// & is replaced first so the entities added afterwards aren't escaped twice. A null gives
		// an empty element.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An action of the AVTransport service. */
	static Action avTransport(String action, String parameters) {
		// Every AVTransport action addresses instance 0.
		return new Action(action, AVTRANSPORT_SERVICE, AVTRANSPORT_ENDPOINT, INSTANCE + parameters);
	}

	/** An action of the RenderingControl service on the master channel. */
	static Action renderingControl(String action, String parameters) {
		// Every RenderingControl action addresses instance 0 on the Master channel.
		return new Action(action, RENDERINGCONTROL_SERVICE, RENDERINGCONTROL_ENDPOINT, INSTANCE + MASTER + parameters);
	}
}
