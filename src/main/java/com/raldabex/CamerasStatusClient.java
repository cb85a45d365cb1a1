package com.raldabex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background thread to communicate with HTTP status for MJPEG cameras
 */
class CamerasStatusClient extends Thread {
	/**
	 * While a motion stream is connected, this is refreshed only after each motion line.
	 */
	public long heartbeat = 0;
	public boolean quit = false;
	private int camIndex = -1;
	CAMObject camo = null;

	public CamerasStatusClient(int camIndex) {
		this.camIndex = camIndex;
		this.heartbeat = System.currentTimeMillis();
	}

	/*
	 * Thread main loop
	 */
	public void run() {
		boolean connected = false;

		String cameraName = null;
		URL camUrl = null;
		URL statusUrl = null;
		URLConnection uc = null;
		String user = null;
		String password = null;
		String auth = null;
		DigestParams authparams = null;
		InputStream instream = null;
		BufferedReader inreader = null;
		// 1000 ms until the first status update, 2000 ms after it, 30 s when the motion URL is not
		// a multipart stream. No sleep while connected, so notifications are read back to back.
		long sleepmillis = 1000;

		int contentLength = 0;
		String line = null;

		// No built report is empty, so the first report is always published.
		String lastCameraReport = "";

		// Initialize thread parameters
		try {
			user = (String)Configuration.CamerasUser.elementAt(this.camIndex);
			password = (String)Configuration.CamerasPassword.elementAt(this.camIndex);
			auth = (String)Configuration.CamerasAuth.elementAt(this.camIndex);
			cameraName = Configuration.getCameraName(this.camIndex);
			camo = SystemState.camoGet(this.camIndex);
			// Navigation status polling
			if (camo.model == 4) {
				camUrl = (URL)Configuration.CamerasURL.elementAt(this.camIndex);
				// Keeps the camera URL's protocol, host and port and replaces only the path.
				statusUrl = new URL(camUrl.getProtocol(), camUrl.getHost(), camUrl.getPort(), "/rev.cgi?Cmd=nav&action=1");
			}
			// Motion notification stream
			else if (camo.model == 7) {
				camUrl = (URL)Configuration.CamerasURL.elementAt(this.camIndex);
				statusUrl = new URL(camUrl.getProtocol(), camUrl.getHost(), camUrl.getPort(), "/cgi-bin/motion?submenu=motion&action=monitor");
			}
			// Motion notification stream
			else if (camo.model == 8) {
				camUrl = (URL)Configuration.CamerasURL.elementAt(this.camIndex);
				statusUrl = new URL(camUrl.getProtocol(), camUrl.getHost(), camUrl.getPort(), "/cgi-bin/control.cgi?msubmenu=motion&action=monitor");
			}
			else {
				// Unsupported configuration, quit now
				return;
			}
		}
		catch (Exception e) {
			raldabex.errorLog("Exception in CamerasStatusClient thread initialization [" + this.camIndex + "] - " + e.getLocalizedMessage());
			return;
		}

		raldabex.messageLog("CamerasStatusClient thread started [" + this.camIndex + "]");

		// Main thread data loop
		while (!this.quit) {
			try {
				// Register thread activity
				long t = System.currentTimeMillis();
				this.heartbeat = t;

				// Navigation status polling
				if (camo.model == 4) {
					// A new connection for every poll.
					uc = statusUrl.openConnection();
					uc.setConnectTimeout(6000); // Make sure to handle not able to connect to server scenario
					uc.setReadTimeout(6000); // Make sure to handle not able to read from server scenario
					// Digest authentication
					if (authparams == null) {
						// Basic authentication
					    if (auth != null)
					    	uc.setRequestProperty("Authorization", auth);
					}
					else {
						// Calculate response hash for digest authorization
						authparams = util.httpDigestAuth(authparams);
						if (authparams != null)
					    	uc.setRequestProperty("Authorization", authparams.authorization);
					}
					int code = util.httpResponseCode(uc);
					if (code == 200) {
						contentLength = uc.getContentLength();
						instream = uc.getInputStream();

						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] chunk = new byte[4096];

						// Without Content-Length (-1) nothing is read and the length check below
						// fails, ending the thread.
						while (buffer.size() < contentLength) {
							if (this.quit)
								break;
							int r = instream.read(chunk, 0, Math.min(chunk.length, contentLength - buffer.size()));
							if (r == -1) {
								instream.close();
								this.quit = true;
								continue;
							}
							buffer.write(chunk, 0, r);
						}
						byte[] data = buffer.toByteArray();
						int off = data.length;

						// Close the stream
						instream.close();

						if (off == contentLength) {
							// We have a complete status update
							int room = 0;
							int nav = 0;
							int wifi = 0;
							boolean charging = false;
							boolean lowbattery = false;

							String status = new String(data);

							// Splits on runs of '|', CR and LF. E.g. "room=2|ss=12000|wifi_ss=130"
							// gives room 2, nav 2, wifi 2 by integer division. A non-numeric value
							// throws and ends the thread.
							String[] sa = status.split("[\\|\\n\\r]+");
							int i;
							for (i = 0; i < sa.length; i++) {
								if (sa[i].startsWith("room="))
									room = Integer.parseInt(sa[i].substring(5));
								else if (sa[i].startsWith("ss="))
									nav = Integer.parseInt(sa[i].substring(3)) / 5000;
								else if (sa[i].startsWith("wifi_ss="))
									wifi = Integer.parseInt(sa[i].substring(8)) / 50;
								else if (sa[i].startsWith("battery="))
									lowbattery = Integer.parseInt(sa[i].substring(8)) < 110;
								else if (sa[i].startsWith("charging="))
									charging = Integer.parseInt(sa[i].substring(9)) == 80;
							}
							// E.g. "NAV:2/2 WIFI:2 BAT:OK"; nav 0, i.e. ss below 5000, gives
							// "NAV:NO".
							StringBuffer sb = new StringBuffer();
							sb.append("NAV:");
							if (nav > 0) {
								sb.append(room);
								sb.append("/");
								sb.append(nav);
							}
							else
								sb.append("NO");
							sb.append(" WIFI:");
							sb.append(wifi);
							sb.append(" BAT:");
							if (charging)
								sb.append("CH");
							else if (lowbattery)
								sb.append("LO");
							else
								sb.append("OK");
							// Report only when changed
							String newCameraReport = sb.toString();
							if (lastCameraReport.equals(newCameraReport) == false) {
								lastCameraReport = new String(newCameraReport);
								SystemState.cameraReportSet(newCameraReport, this.camIndex);
							}
							// Slow down polling after a successful update
							sleepmillis = 2000;
						}
						else {
							// Bail if the data stream ended/was cut unexpectedly
							SystemState.cameraReportSet("", this.camIndex);
							this.quit = true;
							raldabex.errorLog("Error reading camera status from server in CamerasStatusClient thread loop: " + Configuration.CamerasURL.elementAt(this.camIndex));
						}
					}
					else if (code == 401) {
						// Digest authorization
						if (authparams != null)
					    	Thread.sleep(1000); // Slow it down a bit in case unable to authenticate with server for other reasons
						authparams = util.httpDigestAuth(util.httpGetHeaderField(uc, "www-authenticate"), "GET", statusUrl.getFile(), user, password);
						// Retry with digest authorization
						if (authparams != null)
							continue;
						// Unable to authorize
						this.quit = true;
					}
					else {
						// HTTP error response codes
						this.quit = true;
					}
				}
				// Motion notification stream
				else if (camo.model == 7 || camo.model == 8) {
					if (!connected) {
						uc = statusUrl.openConnection();
						uc.setConnectTimeout(6000); // Make sure to handle not able to connect to server scenario
						// The 6 s read timeout also applies to the open notification stream. A
						// silence longer than that throws and ends the thread.
						uc.setReadTimeout(6000); // Make sure to handle not able to read from server scenario
						// Digest authentication
						if (authparams == null) {
							// Basic authentication
						    if (auth != null)
						    	uc.setRequestProperty("Authorization", auth);
						}
						else {
							// Calculate response hash for digest authorization
							authparams = util.httpDigestAuth(authparams);
							if (authparams != null)
						    	uc.setRequestProperty("Authorization", authparams.authorization);
						}
						int code = util.httpResponseCode(uc);
						if (code == 200) {
							instream = uc.getInputStream();
							inreader = new BufferedReader(new InputStreamReader(instream));
							String type = uc.getContentType();
							// Any other type: the stream is drained and closed, connected stays
							// false, and it retries after 30 s.
							if (type.startsWith("multipart/x-mixed-replace")) {
								// Motion notification reporting inside, read the notifications
								connected = true;
							}
							else {
								// Camera not sending motion notifications
								// Exhaust stream
								for (int i = 0; i < 100000 && instream.read() != -1; i++);
								instream.close();
								sleepmillis = 30 * 1000;
							}
						}
						else if (code == 401) {
							// Digest authorization
							if (authparams != null)
						    	Thread.sleep(1000); // Slow it down a bit in case unable to authenticate with server for other reasons
							authparams = util.httpDigestAuth(util.httpGetHeaderField(uc, "www-authenticate"), "GET", statusUrl.getFile(), user, password);
							// Retry with digest authorization
							if (authparams != null)
								continue;
							// Unable to authorize
							this.quit = true;
						}
						else {
							// HTTP error response codes
							this.quit = true;
						}
					}
					if (connected) {
						// Read the mime updates and wait for motion notification being send
						while(true) {
							// Blocks until a "motion:" line and ignores other lines. End of stream
							// gives null, which throws and ends the thread.
							line = inreader.readLine();
							if (line.startsWith("motion:"))
								break;
						}
						// Every motion line is reported; only a line ending in "H" also triggers
						// recording.
						userCode.CameraMotionEvent(this.camIndex, line.endsWith("H"));
						// Check if motion detection trigger
						if (line.endsWith("H")) {
							SystemState.cameraRecTrigger(cameraName, null, this.camIndex, "HTTP Motion Notification", Configuration.CamerasRecordingMotionTriggerSeconds, false);
						}
					}
				}
			}
			catch (Exception e) {
				// Any connection or read error ends the thread
				raldabex.errorLog("Exception in CamerasStatusClient thread loop [" + this.camIndex + "] - " + e.getLocalizedMessage());
				this.quit = true;
			}

			// Sleep a bit before next status check
			try { if (!connected) Thread.sleep(sleepmillis); } catch (Exception e) {}
		}

		// Release streaming connection and resources
		try {
			// Exhaust stream
			for (int i = 0; i < 100000 && instream.read() != -1; i++);
			instream.close();
		} catch (Exception e) {}
		raldabex.errorLog("Quit CamerasStatusClient thread [" + this.camIndex + "]");
	}
}
