/*
 * Keeps one speaker's view in step with the device over UPnP: it polls transport, track, mute and
 * volume through SOAP actions, renews event subscriptions, and turns driver commands into actions.
 * post wraps each Action in a SOAP envelope, sends it to baseUrl plus the action's endpoint, and
 * getResponseParams reduces the reply to a name-to-text map. getState publishes that map as io
 * values under the player id and toggles UI element visibility. playUri and playUriCleanup share
 * playAfterUri, uriBeforePlay and playUriTrackNumber, so a URI played on demand is later undone by
 * the getState poll that follows the change.
 */
package drivers.sonos;

import com.raldabex.Configuration;

import drivers.sonos.actions.AVTransportAction;
import drivers.sonos.actions.Action;
import drivers.sonos.actions.AddURIToQueueAction;
import drivers.sonos.actions.RemoveFromQueueAction;
import drivers.sonos.actions.RenderingControlAction;
import drivers.sonos.actions.SeekTrackNumAction;
import drivers.sonos.actions.SetAVTransportURIAction;
import drivers.sonos.actions.SetRelativeVolumeAction;
import drivers.sonos.actions.SetVolumeAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class Player {
	/**
	 * post places the action element between this header and the trailer, so the request body is
	 * one complete SOAP envelope.
	 */
	private static final String UPnP_BODY_HEADER = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
	private static final String UPnP_BODY_TRAILER = "</s:Body></s:Envelope>";
	
	private static final int SUBSCRIBE_TIMEOUT_SECONDS = 3600;
	/**
	 * Starts at the requested timeout and is lowered, never raised, when the device grants a
	 * shorter one, so renewal timing follows the shortest grant seen.
	 */
	private int actualSubscribeTimeoutSeconds = SUBSCRIBE_TIMEOUT_SECONDS;
	/**
	 * With the 3600 second request this is 3600000 / 6 = 600000 ms, so renewal begins ten minutes
	 * before a full hour-long grant would lapse.
	 */
	private static final long RESUBSCRIBE_ADVANCE = (1000 * SUBSCRIBE_TIMEOUT_SECONDS) / 6;
	
	private final Driver driver;
	private final String id;
	private final String baseUrl;	// http://root:1400
	/**
	 * Keyed by event path, such as "/MediaRenderer/AVTransport/Event"; each value is the whole
	 * "SID: ..." response header line, which is written back verbatim on renewal.
	 */
	private Map<String, String> subscriptionSids = new HashMap<String, String>();
	/**
	 * Milliseconds of the last successful subscription pair; setReachable(false) resets it to 0,
	 * so the next subscribe() call renews at once.
	 */
	private long lastSubscribe;
	private String state;
	private String trackUri;
	private String trackNumber;
	
	boolean playAfterUri;			// Track whether to start playing after playURI
	String uriBeforePlay;			// Track URI playing before playURI - to restore after playing an URI that is not in the queue
	Thread playThread;
	
	String playUriTrackNumber;		// Track queue position of playURI track - to remove from the queue after stop
	
	/**
	 * The room name becomes the id that prefixes every io and UI key, for example "Living  Room"
	 * becomes "living-room", since runs of whitespace collapse to one hyphen.
	 */
	Player(Driver driver, String room, String baseUrl) {
		this.driver = driver;
		this.id = room.toLowerCase().replaceAll("\\s+", "-");
		this.baseUrl = baseUrl;
	}
	
	String getId() {
		return id;
	}
	
	String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Makes four SOAP calls in order and publishes each result before the next call; if any call
	 * throws, later values are not refreshed and setReachable(true) is not reached. state,
	 * trackNumber and trackUri are cached here for playUri and playUriCleanup.
	 */
	void getState() throws Exception {
		// get transport info
		Map<String, String> response = post(AVTransportAction.GET_TRANSPORT_INFO);

		state = response.get("CurrentTransportState");
		if (state == null) {
			ioWrite("state", "unknown");
		} else {
			// Lowercased once here, so playUri and playUriCleanup compare against lowercase values
			// such as "playing" and "stopped"; a state other than the four below is written to no
			// io value and changes no UI element.
			state = state.toLowerCase();
			if (state.equals("playing")) {
				ioWrite("state", "play");
				uiSet("state.play", "visible", "true");
				uiSet("state.pause", "visible", "false");
				uiSet("state.transitioning", "visible", "false");
				uiSet("state.stop", "visible", "false");
			} else if (state.equals("paused_playback")) {
				ioWrite("state", "pause");
				uiSet("state.play", "visible", "false");
				uiSet("state.pause", "visible", "true");
				uiSet("state.transitioning", "visible", "false");
				uiSet("state.stop", "visible", "false");
			} else if (state.equals("transitioning")) {
				ioWrite("state", "transitioning");
				uiSet("state.play", "visible", "false");
				uiSet("state.pause", "visible", "false");
				uiSet("state.transitioning", "visible", "true");
				uiSet("state.stop", "visible", "false");
			} else if (state.equals("stopped")) {
				ioWrite("state", "stop");
				uiSet("state.play", "visible", "false");
				uiSet("state.pause", "visible", "false");
				uiSet("state.transitioning", "visible", "false");
				uiSet("state.stop", "visible", "true");
			}
		}

		String status = response.get("CurrentTransportStatus");
		ioWrite("status", status == null ? "unknown" : status.toLowerCase());

		// get position info
		response = post(AVTransportAction.GET_POSITION_INFO);

		trackNumber = response.get("Track");
		ioWrite("track.number", trackNumber == null ? "unknown" : trackNumber);
		uiSet("track.number", "value", trackNumber == null ? "" : trackNumber);

		// An absent, empty or "NOT_IMPLEMENTED" metadata value gives an empty map, so title,
		// creator and album are then published as "unknown" and "".
		Map<String, String> metadata = getTrackMetadata(response.get("TrackMetaData"));

		String title = metadata.get("title");
		ioWrite("track.title", title == null ? "unknown" : title);
		uiSet("track.title", "value", title == null ? "" : title);

		String creator = metadata.get("creator");
		ioWrite("track.creator", creator == null ? "unknown" : creator);
		uiSet("track.creator", "value", creator == null ? "" : creator);

		String album = metadata.get("album");
		ioWrite("track.album", album == null ? "unknown" : album);
		uiSet("track.album", "value", album == null ? "" : album);

		String albumarturi = metadata.get("albumarturi");
		ioWrite("track.albumarturi", albumarturi == null ? "unknown" : albumarturi);
		
		trackUri = response.get("TrackURI");
		ioWrite("track.uri", trackUri == null ? "unknown" : trackUri);		

		// get mute
		response = post(RenderingControlAction.GET_MUTE);

		String mute = response.get("CurrentMute");
		if (mute == null) {
			ioWrite("mute", "unknown");
		} else {
			ioWrite("mute", mute);
			if (mute.equals("1")) {
				uiSet("mute.1", "visible", "true");
				uiSet("mute.0", "visible", "false");
			} else {
				uiSet("mute.0", "visible", "true");
				uiSet("mute.1", "visible", "false");
			}
		}

		// get volume
		response = post(RenderingControlAction.GET_VOLUME);

		String volume = response.get("CurrentVolume");
		ioWrite("volume", volume == null ? "unknown" : volume);
		uiSet("volume", "value", volume == null ? "" : volume);
		
		// assume reachable for all fields		
		setReachable(true);
		
		// Runs after every successful poll, so undoing a played URI happens on the first poll that
		// sees the new state.
		playUriCleanup();
	}

	void setReachable(boolean reachable) {
		if (reachable) {
			ioWrite("reachable", "1");
		} else {
			ioWrite("reachable", "0");
			lastSubscribe = 0;
		}		
	}
	
	void subscribe() throws Exception {
		// With lastSubscribe 0 the test always passes; otherwise, with a 3600 s timeout, it passes
		// once more than 3000000 ms (50 minutes) have passed since the last subscription.
		if (lastSubscribe < (System.currentTimeMillis() - (long)(actualSubscribeTimeoutSeconds * 1000) + RESUBSCRIBE_ADVANCE)) {
			subscribe("/MediaRenderer/AVTransport/Event");
			subscribe("/MediaRenderer/RenderingControl/Event");
			// Set only after both subscriptions succeed; if either throws, the pair is tried again
			// on the next call.
			lastSubscribe = System.currentTimeMillis();
		}
	}
	
	/**
	 * Uses a raw socket because HttpURLConnection does not accept the SUBSCRIBE method. It sends
	 * one request, reads the status line and headers, and stores the returned SID for renewal.
	 */
	private void subscribe(String publisher) throws Exception {
		int slash = baseUrl.lastIndexOf('/');
		int colon = baseUrl.lastIndexOf(':');
		String host = baseUrl.substring(slash + 1, colon);
		int port = Integer.parseInt(baseUrl.substring(colon + 1));
		String callbackUri = "http://" +
				driver.localHost + ":" +
				1077 +
				publisher;
		
		if (Configuration.verboseLog) {
			driver.messageLog("Subscribing: " + callbackUri);
		}		
		Socket sock = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			sock = new Socket(host, port);
			sock.setSoTimeout(5000);
			bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), Charset.forName("UTF-8")));
			br = new BufferedReader(new InputStreamReader(sock.getInputStream(), Charset.forName("UTF-8")));
			bw.write("SUBSCRIBE " + publisher + " HTTP/1.1\r\n");
			bw.write("HOST: " + driver.localHost + "\r\n");
			String sid = subscriptionSids.get(publisher);
			// No stored SID means a fresh subscription, which needs CALLBACK and NT; a renewal
			// sends only the SID header.
			if (sid == null) {
				bw.write("CALLBACK: <" + callbackUri + ">\r\n");
				bw.write("NT: upnp:event\r\n");
			} else {
				bw.write(sid + "\r\n");
			}
			bw.write("TIMEOUT: Second-" + SUBSCRIBE_TIMEOUT_SECONDS + "\r\n");
			bw.write("\r\n");
			bw.flush();
			sid = null;
			String timeout = null;
			String line = br.readLine();
			if (!line.equalsIgnoreCase("HTTP/1.1 200 OK")) {
				// Forgetting the SID makes the next attempt a fresh subscription instead of
				// renewing the rejected one; the exception is still thrown so lastSubscribe stays
				// unchanged.
				if (line.equalsIgnoreCase("HTTP/1.1 412 Precondition Failed")) {
					// invalid SID, remove from map and re-subscribe
					subscriptionSids.remove(publisher);
				}
				throw new Exception("Response error: " + line);
			}
			// Headers end at the first empty line; the loop also stops at end of stream.
			while ((line = br.readLine()) != null && !line.isEmpty()) {
				if (line.startsWith("SID:")) {
					sid = line;
				} else if (line.startsWith("TIMEOUT:")) {
					timeout = line;
				}
			}
			// If no SID header came back the stored value is null, so the next call subscribes
			// afresh.
			subscriptionSids.put(publisher, sid);
			if (timeout != null) {
				// "TIMEOUT: Second-1800" keeps the text after '-', giving 1800, which then lowers
				// actualSubscribeTimeoutSeconds.
				timeout = timeout.substring(timeout.indexOf('-') + 1);
				int toInt = Integer.parseInt(timeout);
			    if (toInt < actualSubscribeTimeoutSeconds) {
				    actualSubscribeTimeoutSeconds = toInt;
			    }
			}
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
				}				
			}
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}				
			}
			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
    private void ioWrite(String name, String value) {
        driver.ioWrite(id + "." + name, value);
    }    
    
    private void uiSet(String id, String attr, String value) {
    	driver.uiSet(this.id + "." + id, attr, value);
    }
	
	/**
	 * Any failure, including a non-200 reply, is rethrown with the action name in the message and
	 * the cause attached; the connection is disconnected on every path.
	 */
	private Map<String, String> post(Action action) throws Exception {
        if (Configuration.verboseLog) {
            driver.messageLog("Action: " + action.getAction());
        }
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder(UPnP_BODY_HEADER);
			body.append("<u:").append(action.getAction()).append(" ");
			body.append("xmlns:u=\"").append(action.getService()).append("\">");
			body.append(action.getParameters());
			body.append("</u:").append(action.getAction()).append(">");
			body.append(UPnP_BODY_TRAILER);
			byte[] data = body.toString().getBytes(Charset.forName("UTF-8"));
			URL url = new URL(baseUrl + action.getEndpoint());
			if (Configuration.verboseLog) {
		        driver.messageLog("Post request to: " + url);
				driver.messageLog("Post request body: " + body);
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			// The SOAPAction header repeats the service and action name in quotes, as
			// service#action, matching the element written into the body.
			connection.setRequestProperty("SOAPAction", "\"" + action.getService() + "#" + action.getAction() + "\"");
			connection.setRequestProperty("Connection", "Close");
			connection.setRequestProperty("Content-Length", Integer.toString(data.length));
			connection.setDoOutput(true);
			connection.getOutputStream().write(data);
			if (Configuration.verboseLog) {
		        driver.messageLog("Post request sent");
			}
			int respCode = connection.getResponseCode();
			boolean ok = respCode == HttpURLConnection.HTTP_OK;
			if (!ok) {
				throw new Exception("Action response error");
			}
			return getResponseParams(connection);
		} catch (Exception e) {
	        throw new Exception("Error processing action: " + action.getAction() + " - " + e.getLocalizedMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Collects title, creator, album and albumArtURI from track metadata XML under lowercase keys,
	 * so albumArtURI is stored as "albumarturi". A parse error is logged and the entries found so
	 * far are returned.
	 */
	private Map<String, String> getTrackMetadata(String xml) {
		Map<String, String> metadata = new HashMap<String, String>();
		if (xml == null || xml.isEmpty() || xml.equalsIgnoreCase("NOT_IMPLEMENTED")) {
			return metadata;
		}
		XMLEventReader eventReader = null;
		StringReader sr = null;
		try {
			sr = new StringReader(xml);
			eventReader = Driver.XML_INPUT_FACTORY.createXMLEventReader(sr);
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement elem = event.asStartElement();
					String name = elem.getName().getLocalPart();
					if (name.equals("title") || name.equals("creator") || name.equals("album") || name.equals("albumArtURI")) {
						StringBuilder val = new StringBuilder();
						event = eventReader.nextEvent();
						// The parser may split text into several character events, so they are
						// joined; an element with no text is stored as "".
						while (event.isCharacters()) {
							val.append(event.asCharacters().getData());
							event = eventReader.nextEvent();
						}
						// name/val pair
						metadata.put(name.toLowerCase(), val.toString());
					}
				} else if (event.isEndElement()) {
					EndElement elem = event.asEndElement();
					if (elem.getName().getPrefix().equals("u")) {
						// </u:*> is last parameter
						break;
					}
				}
			}
		} catch (Exception e) {
			driver.errorLog("Error getting track metadata - " + e);
		} finally {
			if (sr != null) {
				try {
					sr.close();
				} catch (Exception e) {
				}
			}
			if (eventReader != null) {
				try {
					eventReader.close();
				} catch (Exception e) {
				}
			}
		}		
		return metadata;
	}
	
	/**
	 * Skips everything until the first start element with prefix "u", the action response, then
	 * stores each child's local name with its text, and stops at the first end element with prefix
	 * "u". A reply with no such element yields an empty map.
	 */
	private Map<String, String> getResponseParams(HttpURLConnection connection) throws Exception {
		Map<String, String> prms = new HashMap<String, String>();
		XMLEventReader eventReader = null;
		InputStream in = null;
		try {
			in = connection.getInputStream();
			eventReader = Driver.XML_INPUT_FACTORY.createXMLEventReader(in, "UTF-8");
			boolean put = false;
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement elem = event.asStartElement();
					if (put) {
						StringBuilder val = new StringBuilder();
						event = eventReader.nextEvent();
						while (event.isCharacters()) {
							val.append(event.asCharacters().getData());
							event = eventReader.nextEvent();
						}
						// name/val pair
						String key = elem.getName().getLocalPart();
						prms.put(key, val.toString());
					} else if (elem.getName().getPrefix().equals("u")) {
						// <u:*Response is start
						put = true;
					}
				} else if (event.isEndElement()) {
					EndElement elem = event.asEndElement();
					if (elem.getName().getPrefix().equals("u")) {
						// </u:*> is last parameter
						break;
					}
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}	
			}
			if (eventReader != null) {
				try {
					eventReader.close();
				} catch (Exception e) {
				}
			}
		}
		return prms;
	}
	
	/**
	 * Dispatches on the command name, ignoring case; "state" values other than pause, stop and
	 * play are ignored, and an unknown name throws.
	 */
	void command(String name, String value) throws Exception {
		if (name.equalsIgnoreCase("state")) {
			// state
			if (value.equalsIgnoreCase("pause")) {
				post(AVTransportAction.PAUSE);
			} else if (value.equalsIgnoreCase("stop")) {
				post(AVTransportAction.STOP);
			} else if (value.equalsIgnoreCase("play")) {
				post(AVTransportAction.PLAY);
			}
		} else if (name.equalsIgnoreCase("play")) {
			// play
			playUri(value);
		} else if (name.equalsIgnoreCase("play.pathname")) {
			// play.pathname
			String uri = "http://" + driver.localHost + ":" + Configuration.HTTPServerPort + value; 
			playUri(uri);
		} else if (name.equalsIgnoreCase("volume")) {
			// volume
			if (value.startsWith("+") || value.startsWith("-")) {
				post(new SetRelativeVolumeAction(value));
			} else {
				post(new SetVolumeAction(value));
			}
		} else if (name.equalsIgnoreCase("mute")) {
			// mute
			Action muteAction = (value.equals("1") ? RenderingControlAction.SET_MUTE_TRUE : RenderingControlAction.SET_MUTE_FALSE);
			post(muteAction);
		} else if (name.equalsIgnoreCase("queue")) {
			// queue
			if (value.equalsIgnoreCase("next")) {
				post(AVTransportAction.NEXT);
			} else if (value.equalsIgnoreCase("prev")) {
				post(AVTransportAction.PREVIOUS);
			} else {
				try {
					// check seek track number - throws NumberFormatException if not numeric
					Integer.parseInt(value);
					// track number
					post(new SeekTrackNumAction(value));
				} catch (NumberFormatException e) {
					// track position and URI
					int sep = value.indexOf(':');
					String trackNumber = value.substring(0, sep);
					String uri = value.substring(sep + 1);
					post(new AddURIToQueueAction(uri, "", trackNumber, false));
				}
			}
		} else {
			throw new Exception("unknown command");
		}
	}
	
	/**
	 * Remembers whether the player was playing or transitioning, then either inserts the URI into
	 * the queue right after the current track or replaces the transport URI, and always ends with
	 * PLAY. The fields set here tell playUriCleanup what to undo.
	 */
	private void playUri(String uri) throws Exception {
		playAfterUri = "playing".equals(state) || "transitioning".equals(state);
		if (trackUri != null && isQueueUri(trackUri)) {
			// Queue exists - try and append to the queue
			try {
				// Current track "3" gives insert position "4"; a missing or non-numeric track
				// number falls back to "1".
				playUriTrackNumber = "" + (Integer.parseInt(trackNumber) + 1);
			} catch (Exception e) {
				playUriTrackNumber = "1";
			}
			post(new AddURIToQueueAction(uri, "", playUriTrackNumber, false));
			try {
				// Try and select the appended track - may fail if just stopped
				post(AVTransportAction.NEXT);
			} catch (Exception e) {
				// Ignore
			}
		} else {
			// Not Queue based - replace current URI
			uriBeforePlay = trackUri;
			post(new SetAVTransportURIAction(uri, ""));
		}
		post(AVTransportAction.PLAY);
	}
	
	/**
	 * Decides between inserting into the queue and replacing the transport URI in playUri.
	 */
	private boolean isQueueUri(String uri) {
		// queue URI is in the form:
		//   x-rincon-queue:RINCON_xxxxxxxxxxxx01400#0
		if (uri.startsWith("x-rincon-queue:")) {
			return true;
		}
		// queue URI check fails so some sort of stream
		// all urls are in the form:
		//   x-rincon-mp3radio://xxx
		//   x-file-cifs://xxx
		//   x-sonosapi-stream:xxx
		//   http://xxx or https://xxx
		String[] pp = uri.split("://");
		if (pp.length < 3) {
			// stream URI in the form:
			//   http://xxx
			return true;
		}
		return false;
	}
	
	/**
	 * Undoes a playUri once playback has moved on. A replaced URI is restored only after the
	 * device reports stopped, and PLAY is resent if it was playing before. An inserted queue track
	 * is removed once the current track number differs from it, or once it was track "1" and
	 * playback stopped; failures in these calls are ignored.
	 */
	private void playUriCleanup() {
		if (uriBeforePlay != null) {
			if (state.equals("stopped")) {
				try {
					post(new SetAVTransportURIAction(uriBeforePlay, ""));
				} catch (Exception e) {}
				if (playAfterUri) {
					try {
						post(AVTransportAction.PLAY);
					} catch (Exception e) {}
				}
				// Cleared only inside the stopped branch, so a replaced URI keeps waiting across
				// polls until playback stops.
				uriBeforePlay = null;
			}
		} else if (playUriTrackNumber != null &&
					(!playUriTrackNumber.equals(trackNumber) ||		// Current track not the one added
					(playUriTrackNumber.equals("1") && state.equals("stopped")))) {   // Track no still one after stop?
			// Pausing first leaves a player that was idle before playUri idle again after the
			// inserted track is removed.
			if (!playAfterUri) {
				try {
					post(AVTransportAction.PAUSE);
				} catch (Exception e) {}
			}
			try {
				post(new RemoveFromQueueAction(playUriTrackNumber));
			} catch (Exception e) {}
			// Cleared even if the removal failed, so removal is attempted once per playUri.
			playUriTrackNumber = null;
		}
	}
}
