/*
 * Holds one camera's settings as validated strings for a settings editor and writes them as
 * INI-style key lines. Each setter turns an empty string into null, meaning unset. It checks the
 * format where one is defined, throws InputException on bad input, and logs the new value with
 * passwords masked. show pushes every field into the editor widgets of one session. getListLabel
 * decides how the camera appears in camera and grid lists. writeIniDeclaration emits the URL line
 * and one line for each other field that is set.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

// creates a Camera structure

public class Camera extends Listable {

	/**
	 * Required: setURL rejects null or empty text, and writeIniDeclaration writes the URL line
	 * unconditionally.
	 */
	private String url;
	/**
	 * The fields below stay null when unset and are then left out of the INI output.
	 */
	private String urlSmall;
	private String ptz;
	private String type;
	private String io;
	private String user;
	private String password;
	private String droppedFrames;
	private String maxAge;
	private String motionBuffer;
	private String remoteRequestPassword;
	private String trustedRequestPassword;
	private String rotate;
	
	/**
	 * New cameras start enabled. A disabled camera gets no grid list label and a greyed label in
	 * other lists.
	 */
	private boolean enabled = true;

	Camera(String id, boolean check) throws InputException {
		super(id);
		
		// Allows only lowercase letters and digits, so "cam1" passes and "Cam-1" fails. Passing
		// check as false skips this test.
		if (check && !id.matches("[a-z0-9]+")) {
			throw new InputException("Illegal Camera ID: " + id);
		}

		Settings.log(1, "Created Camera '" + this.id + "'");
	}


	/**
	 * For a list name starting with "grid.", a disabled camera returns null instead of a label.
	 * Any other list still gets an entry, wrapped in grey markup.
	 */
	String getListLabel(String list) {
		if (list.startsWith("grid.")) {
			if (enabled) {
				return id;
			} else {
				return null;
			}
		} else {
			if (enabled) {
				return id;
			} else {
				return "<div style=\"color:#A0A0A0\">" + id + "</div>";
			}
		}
	}

	
	/**
	 * Shows the camera panel, hides the grid panel and clears the grid selection. It then fills
	 * every field, with null shown as empty text, so values left from a previously shown camera
	 * are overwritten.
	 */
	void show(String sessionid) {

		Settings.uiSet("cam.selected", "visible", "true", sessionid);
		Settings.uiSet("grid.selected", "visible", "false", sessionid);
		Settings.uiSet("grid.list", "value", "", sessionid);

		Settings.uiSet("cam.enabled", "value", Boolean.toString(enabled), sessionid);
		Settings.uiSet("cam.list", "value", id, sessionid);
		Settings.uiSet("cam.url", "value", url == null ? "" : url, sessionid);
		Settings.uiSet("cam.urlsmall", "value", urlSmall == null ? "" : urlSmall, sessionid);
		Settings.uiSet("cam.ptz", "value", ptz == null ? "" : ptz, sessionid);
		Settings.uiSet("cam.type", "value", type == null ? "" : type, sessionid);
		Settings.uiSet("cam.io", "value", io == null ? "" : io, sessionid);
		Settings.uiSet("cam.user", "value", user == null ? "" : user, sessionid);
		Settings.uiSet("cam.password", "value", password == null ? "" : password, sessionid);
		Settings.uiSet("cam.dropped", "value", droppedFrames == null ? "" : droppedFrames, sessionid);
		Settings.uiSet("cam.maxage", "value", maxAge == null ? "" : maxAge, sessionid);
		Settings.uiSet("cam.buffer", "value", motionBuffer == null ? "" : motionBuffer, sessionid);
		Settings.uiSet("cam.remote", "value", remoteRequestPassword == null ? "" : remoteRequestPassword, sessionid);
		Settings.uiSet("cam.trusted", "value", trustedRequestPassword == null ? "" : trustedRequestPassword, sessionid);
		Settings.uiSet("cam.rotate", "value", rotate == null ? "" : rotate, sessionid);

	}


	/**
	 * Unlike the other setters, empty text here is an error rather than unset.
	 */
	void setURL(String s) throws InputException {
		if ((s == null) || (s.length() == 0)) {
			throw new InputException("Illegal URL for Camera '" + this.id + "': " + s);
		}
		
		this.url = s;
		Settings.log(1, "Camera '" + this.id + "' - URL set to: " + this.url);
	}


	/**
	 * No format check is applied; empty text clears the value.
	 */
	void setURLSmall(String s) throws InputException {
		
		// TOIMPLEMENT - URL Small consistency check
		
		if ((s != null) && (s.length() == 0)) {
			s = null;
		}
		
		this.urlSmall = s;
		Settings.log(1, "Camera '" + this.id + "' - URL Small set to: " + this.urlSmall);
	}


	/**
	 * Accepts only the listed PTZ names, matched case-sensitively, so "Axis" fails. Empty text
	 * means unset.
	 */
	void setPTZ(String s) throws InputException {

		if (s != null) {
		
			if (s.length() == 0) {
				s = null;
			} else if (	!s.equals("axis") && 
						!s.equals("axis") && 
						!s.equals("axis-vptz") && 
						!s.equals("panasonic") &&
						!s.equals("panasonic-wv") &&
						!s.equals("mobotix") &&
						!s.equals("rovio") &&
						!s.equals("SNV-3120") &&
						!s.equals("SNP-3120") &&
						!s.equals("SNP-3120V") &&
						!s.equals("SNP-3120H") &&
						!s.equals("vptz") &&
						!s.equals("user")
			) {
				throw new InputException("Illegal PTZ for Camera '" + this.id + "': " + s);
			}
		}
		
		this.ptz = s;
		Settings.log(1, "Camera '" + this.id + "' - PTZ set to: " + this.ptz);
	}


	/**
	 * Free text with no check; empty means unset.
	 */
	void setType(String s) throws InputException {
		
		if ((s != null) && (s.length() == 0)) {
			s = null;
		}
		
		this.type = s;
		Settings.log(1, "Camera '" + this.id + "' - type set to: " + this.type);
	}


	/**
	 * Only "enabled", "enabled:io" and "enabled:va" are accepted.
	 */
	void setIO(String s) throws InputException {
		
		if (s != null) {
			if (s.length() == 0) {
				s = null;
			} else if (!s.equals("enabled") && !s.equals("enabled:io") && !s.equals("enabled:va")) {
				throw new InputException("Illegal IO for Camera '" + this.id + "': " + s);
			}
		}
		
		this.io = s;
		Settings.log(1, "Camera '" + this.id + "' - IO set to: " + this.io);
	}


	void setUser(String s) throws InputException {
		if ((s != null) && (s.length() == 0)) {
			s = null;
		}
		
		this.user = s;
		Settings.log(1, "Camera '" + this.id + "' - User set to: " + this.user);
	}


	void setPassword(String s) throws InputException {
		if ((s != null) && (s.length() == 0)) {
			s = null;
		}
		
		this.password = s;
		// Logs asterisks, or null when unset, instead of the password text.
		Settings.log(1, "Camera '" + this.id + "' - Password set to: " + (this.password == null ? null : "********"));
	}


	/**
	 * The value must parse as an int of zero or more, so "0" passes and "-1" and "2.5" fail. The
	 * inner throw sends negatives to the same InputException as parse errors.
	 */
	void setDroppedFrames(String s) throws InputException {

		if (s != null) {
			if (s.length() == 0) {
				s = null;
			} else {
				try {
					int i = Integer.parseInt(s);
					if (i < 0) {
						throw new Exception();
					}
				} catch (Exception e) {
					throw new InputException("Illegal dropped frames for Camera '" + this.id + "': " + s);
				}
			}
		}
		
		this.droppedFrames = s;
		Settings.log(1, "Camera '" + this.id + "' - Dropped frames set to: " + this.droppedFrames);
	}


	/**
	 * Expects a positive integer followed by the unit d, h or m in either case. "7D" is stored as
	 * "7d", while "0h", "h" and "5s" fail.
	 */
	void setMaxAge(String s) throws InputException {

		if (s != null) {
			if (s.length() == 0) {
				s = null;
			} else {
				try {
					s = s.toLowerCase();
					char c = s.charAt(s.length() - 1);
					if ((c != 'd') && (c != 'h') && (c != 'm')) {
						// Caught just below and rethrown with the same message.
						throw new InputException("Illegal max age for Camera '" + this.id + "': " + s);
					}
					
					// A bare unit such as "h" leaves empty text here, which fails to parse.
					int i = Integer.parseInt(s.substring(0, s.length() - 1));
					
					if (i <= 0) {
						throw new Exception();
					}
				} catch (Exception e) {
					throw new InputException("Illegal max age for Camera '" + this.id + "': " + s);
				}
			}
		}

		
		this.maxAge = s;
		Settings.log(1, "Camera '" + this.id + "' - Max age set to: " + this.maxAge);
	}

	
	/**
	 * Uses the same non-negative integer rule as setDroppedFrames.
	 */
	void setMotionBuffer(String s) throws InputException {

		if (s != null) {
			if (s.length() == 0) {
				s = null;
			} else {
				try {
					int i = Integer.parseInt(s);
					if (i < 0) {
						throw new Exception();
					}
				} catch (Exception e) {
					throw new InputException("Illegal motion buffer for Camera '" + this.id + "': " + s);
				}
			}
		}
		
		this.motionBuffer = s;
		Settings.log(1, "Camera '" + this.id + "' - Motion buffer set to: " + this.motionBuffer);
	}

	
	void setRemoteRequestPassword(String s) throws InputException {
		if ((s != null) && (s.length() == 0)) {
			s = null;
		}
		
		this.remoteRequestPassword = s;
		Settings.log(1, "Camera '" + this.id + "' - Remote request password set to: " + (this.remoteRequestPassword == null ? null : "********"));
	}


	void setTrustedRequestPassword(String s) throws InputException {
		if ((s != null) && (s.length() == 0)) {
			s = null;
		}
		
		this.trustedRequestPassword = s;
		Settings.log(1, "Camera '" + this.id + "' - Trusted request password set to: " + (this.trustedRequestPassword == null ? null : "********"));
	}

	
	/**
	 * Any int is accepted, negative ones included; no range is enforced.
	 */
	void setRotate(String s) throws InputException {

		if (s != null) {
			if (s.length() == 0) {
				s = null;
			} else {
				try {
					Integer.parseInt(s);
				} catch (Exception e) {
					throw new InputException("Illegal rotate for Camera '" + this.id + "': " + s);
				}
			}
		}
		
		this.rotate = s;
		Settings.log(1, "Camera '" + this.id + "' - Rotate set to: " + this.rotate);
	}
	
	
	/**
	 * Writes lines such as "Camera.cam1.URL = " followed by the URL and a newline. Optional keys
	 * follow in a fixed order, and only the ones that are set.
	 */
	void writeIniDeclaration(BufferedWriter bw) throws IOException {
		
		if (url == null) {
			Error error = new Error("Camera '" + this.id + "' - URL not set", this);
		}
		
		// With a null writer the method stops after the URL check and writes nothing.
		if (bw == null) {
			return;
		}
		
		bw.write("Camera." + this.id + ".URL");
		bw.write(" = ");
		bw.write(url);
		bw.write("\n");

		if (urlSmall != null) {
			bw.write("Camera." + this.id + ".URL.Small");
			bw.write(" = ");
			bw.write(urlSmall);
			bw.write("\n");
		}

		if (ptz != null) {
			bw.write("Camera." + this.id + ".PTZ");
			bw.write(" = ");
			bw.write(ptz);
			bw.write("\n");
		}

		if (type != null) {
			bw.write("Camera." + this.id + ".Type");
			bw.write(" = ");
			bw.write(type);
			bw.write("\n");
		}

		if (io != null) {
			bw.write("Camera." + this.id + ".IO");
			bw.write(" = ");
			bw.write(io);
			bw.write("\n");
		}

		if (user != null) {
			bw.write("Camera." + this.id + ".User");
			bw.write(" = ");
			bw.write(user);
			bw.write("\n");
		}

		// Password values are written as stored, not masked as in the log lines.
		if (password != null) {
			bw.write("Camera." + this.id + ".Password");
			bw.write(" = ");
			bw.write(password);
			bw.write("\n");
		}

		if (droppedFrames != null) {
			bw.write("Camera." + this.id + ".DroppedFrames");
			bw.write(" = ");
			bw.write(droppedFrames);
			bw.write("\n");
		}

		if (maxAge != null) {
			bw.write("Camera." + this.id + ".MaxAge");
			bw.write(" = ");
			bw.write(maxAge);
			bw.write("\n");
		}

		if (motionBuffer != null) {
			bw.write("Camera." + this.id + ".MotionBuffer");
			bw.write(" = ");
			bw.write(motionBuffer);
			bw.write("\n");
		}

		if (remoteRequestPassword != null) {
			bw.write("Camera." + this.id + ".RemoteRequestPassword");
			bw.write(" = ");
			bw.write(remoteRequestPassword);
			bw.write("\n");
		}

		if (trustedRequestPassword != null) {
			bw.write("Camera." + this.id + ".TrustedRequestPassword");
			bw.write(" = ");
			bw.write(trustedRequestPassword);
			bw.write("\n");
		}

		if (rotate != null) {
			bw.write("Camera." + this.id + ".Rotate");
			bw.write(" = ");
			bw.write(rotate);
			bw.write("\n");
		}

	}

	
	/**
	 * Changes only the list labels here; writeIniDeclaration does not write the enabled state.
	 */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	boolean isEnabled() {
		return enabled;
	}
}
