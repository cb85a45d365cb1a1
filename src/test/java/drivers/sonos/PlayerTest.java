/*
 * Checks that a Sonos Player reads its state into I/O points and turns commands into UPnP SOAP
 * calls, against a local HTTP server that plays the player. The server records each request as
 * path, SOAPAction and body, and answers with an envelope named after the action, filled for the
 * four queries getState makes. The assertions then read the recorded list by index, so they depend
 * on the order of requests.
 */
package drivers.sonos;

import static org.junit.Assert.*;

import com.raldabex.SystemState;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A Sonos player's UPnP actions (drivers.sonos.actions) against a stand-in player on 127.0.0.1. The driver finds
 * players by SSDP multicast only, which does not run here, so the test drives the Player it would make.
 */
public class PlayerTest {

	@Test
	public void stateAndCommands() throws Exception {
		// Handlers run on the server's thread while the test reads, hence a thread-safe list.
		List<String> rx = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, read back when building the player's URL.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		http.createContext("/MediaRenderer", x -> {
			String action = x.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			rx.add(x.getRequestURI().getPath() + " " + action + " " + body);
			// An action such as "urn:schemas-upnp-org:service:AVTransport:1#GetVolume" splits at
			// '#' into service and action name; the service becomes the reply's namespace.
			String name = action.substring(action.indexOf('#') + 1), service = action.substring(0, action.indexOf('#'));
			String out;
			switch (name) {
				case "GetTransportInfo": out = "<CurrentTransportState>PLAYING</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>"; break;
				// The metadata is escaped DIDL-Lite, so the title "Blue" checked below only
				// appears after unescaping it.
				case "GetPositionInfo": out = "<Track>3</Track><TrackMetaData>&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title xmlns:dc=&quot;dc&quot;&gt;Blue&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</TrackMetaData><TrackURI>x-rincon-queue:RINCON_1#0</TrackURI>"; break;
				case "GetMute": out = "<CurrentMute>0</CurrentMute>"; break;
				case "GetVolume": out = "<CurrentVolume>25</CurrentVolume>"; break;
				default: out = "";
			}
			byte[] b = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + name + "Response xmlns:u=\"" + service + "\">"
					+ out + "</u:" + name + "Response></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			// The length is that of the UTF-8 bytes, not of the string.
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			Player p = new Player(new Driver(), "Living Room", "http://127.0.0.1:" + http.getAddress().getPort());
			p.getState();
			String io = "_NOTSET_.living-room.";  // the prefix of a driver that has no name yet
			assertEquals("play", SystemState.ioGet(io + "state"));
			assertEquals("3", SystemState.ioGet(io + "track.number"));
			assertEquals("Blue", SystemState.ioGet(io + "track.title"));
			assertEquals("25", SystemState.ioGet(io + "volume"));
			assertEquals("0", SystemState.ioGet(io + "mute"));
			assertTrue(rx.get(0).startsWith("/MediaRenderer/AVTransport/Control urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo "));
			assertTrue(rx.get(3).contains("<u:GetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><InstanceID>0</InstanceID><Channel>Master</Channel></u:GetVolume>"));

			p.command("volume", "+5");
			assertTrue(rx.get(4).startsWith("/MediaRenderer/RenderingControl/Control urn:schemas-upnp-org:service:RenderingControl:1#SetRelativeVolume "));
			assertTrue(rx.get(4).contains("<Channel>Master</Channel><Adjustment>5</Adjustment></u:SetRelativeVolume>"));
			p.command("play", "http://radio.test/a?x=1&y=2");
			assertTrue(rx.get(5).contains("#AddURIToQueue <s:Envelope"));
			assertTrue(rx.get(5).contains("<EnqueuedURI>http://radio.test/a?x=1&amp;y=2</EnqueuedURI><EnqueuedURIMetaData></EnqueuedURIMetaData><DesiredFirstTrackNumberEnqueued>4</DesiredFirstTrackNumberEnqueued><EnqueueAsNext>0</EnqueueAsNext>"));
			assertTrue(rx.get(6).contains("#Next "));
			assertTrue(rx.get(7).contains("<u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play>"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			http.stop(0);
		}
	}
}
