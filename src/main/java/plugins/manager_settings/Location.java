/*
 * Holds one location base, identified in one of three modes: by IP address, by beacon UUID with
 * major and minor numbers, or by latitude, longitude and distance. Which mode is active is encoded
 * by which fields are non-null. setMode seeds the chosen group with empty strings and nulls the
 * others. show reads that encoding to fill a session's UI, checking beacon, then geo, then IP.
 * writeIniDeclaration instead emits one line for the first non-null group in the order IP, beacon,
 * geo. Each setter checks its value before storing it and logs the change.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

public class Location extends Listable
{
	/**
	 * Whether these fields are null or not marks the active mode; setMode leaves only one group
	 * non-null.
	 */
	private String ip; 
	private String beaconUUID;
	private String beaconMajor;
	private String beaconMinor;
	private String geoLatitude;
	private String geoLongitude;
	private String geoDistance;

	private boolean enabled = true;

	//--------------------------------------------------------------------------------------------------

	Location(String id, boolean check) throws InputException
	{
		super(id);
		// The id check runs only when check is true. It allows only lower-case letters and digits,
		// so "Hall1" is rejected.
		if (check && ! id.matches("[a-z0-9]+")) throw new InputException("Illegal LocationBase ID: " + id);
		
		Settings.log(Settings.LOG_VERBOSE, "Created LocationBase '" + this.id + "'");
	}
	
	//--------------------------------------------------------------------------------------------------
	
	@Override
	String getListLabel(String list)
	{
		if (this.enabled) return this.id;
		else return "<div style=\"color:#A0A0A0\">" + this.id + "</div>";
	}
	
	//---------------------------------------------------------------------------
	
	void setMode(String value, String session)
	{
		// An unknown mode string leaves every field as it was, but the UI is still refreshed
		// below.
		if (value.equals("ip"))
		{
			this.ip = "";
			this.beaconUUID = null;
			this.beaconMajor = null;
			this.beaconMinor = null;
			this.geoLatitude = null;
			this.geoLongitude = null;
			this.geoDistance = null;
		}
		else if (value.equals("beacon"))
		{
			this.ip = null;
			this.beaconUUID = "";
			this.beaconMajor = "";
			this.beaconMinor = "";
			this.geoLatitude = null;
			this.geoLongitude = null;
			this.geoDistance = null;
		}
		else if (value.equals("geo"))
		{
			this.ip = null;
			this.beaconUUID = null;
			this.beaconMajor = null;
			this.beaconMinor = null;
			this.geoLatitude = "";
			this.geoLongitude = "";
			this.geoDistance = "";
		}
		// Refreshing right away lets the UI switch its enabled inputs to the new mode.
		show(session);
	}
	
	//---------------------------------------------------------------------------
	
	void setIP(String ip) throws InputException
	{
		// Null is accepted and clears the IP. Anything else must be four dot-separated numbers
		// from 0 to 255, and a part may have a leading zero such as "010".
		if (ip != null &&
		    ! ip.matches("([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])"))
		{
			throw new InputException("Illegal IP address for LocationBase '" + this.id + "': " + ip);
		}
		
		this.ip = ip;
		Settings.log(Settings.LOG_VERBOSE, "LocationBase '" + this.id + "' - IP set to: " + this.ip);
	}
	
	//---------------------------------------------------------------------------
	
	void setBeacon(String beacon) throws InputException
	{
		if (beacon == null)
		{
			this.beaconUUID = null;
			this.beaconMajor = null;
			this.beaconMinor = null;
		}
		else
		{
			// Expects "uuid,major,minor"; fewer than three parts throws, and parts past the third
			// are ignored.
			String[] umm = beacon.split(",");
			if (umm.length < 3) throw new InputException("Illegal beacon params for LocationBase '" + this.id + "': " + beacon);
			
			// Parts are applied one by one, so if the major fails, the UUID stored here stays in
			// place.
			setBeaconUUID(umm[0]);
			setBeaconMajor(umm[1]);
			setBeaconMinor(umm[2]);
		}
	}
	
	//---------------------------------------------------------------------------
	
	void setBeaconUUID(String uuid) throws InputException
	{
		// Requires the 8-4-4-4-12 hex layout in either letter case; null clears the UUID.
		if (uuid != null && ! uuid.matches("[\\da-fA-F]{8}\\-[\\da-fA-F]{4}\\-[\\da-fA-F]{4}\\-[\\da-fA-F]{4}\\-[\\da-fA-F]{12}"))
		{
			throw new InputException("Illegal beacon UUID for LocationBase '" + this.id + "': " + uuid);
		}
		
		this.beaconUUID = uuid;
		Settings.log(Settings.LOG_VERBOSE, "LocationBase '" + this.id + "' - Beacon UUID set to: " + this.beaconUUID);
	}
	
	//---------------------------------------------------------------------------
	
	void setBeaconMajor(String major) throws InputException
	{
		if (major == null)
		{
			this.beaconMajor = null;
			return;
		}
		int m;
		try
		{
			// The range check throws inside the try, so a parse failure and a number outside 0 to
			// 65535 both end in the same InputException.
			m = Integer.parseInt(major);
			if (m < 0 || m > 65535) throw new Exception();
		}
		catch (Exception e) { throw new InputException("Illegal beacon major for LocationBase '" + this.id + "': " + major); }
		
		// The parsed number is stored rather than the raw text, so "007" becomes "7".
		this.beaconMajor = "" + m;
		Settings.log(Settings.LOG_VERBOSE, "LocationBase '" + this.id + "' - Beacon major set to: " + this.beaconMajor);
	}
	
	//---------------------------------------------------------------------------
	
	void setBeaconMinor(String minor) throws InputException
	{
		if (minor == null)
		{
			this.beaconMinor = null;
			return;
		}
		int m;
		try
		{
			// Same rules as the major: 0 to 65535, stored as the parsed number.
			m = Integer.parseInt(minor);
			if (m < 0 || m > 65535) throw new Exception();
		}
		catch (Exception e) { throw new InputException("Illegal beacon minor for LocationBase '" + this.id + "': " + minor); }
		
		this.beaconMinor = "" + m;
		Settings.log(Settings.LOG_VERBOSE, "LocationBase '" + this.id + "' - Beacon minor set to: " + this.beaconMinor);
	}
	
	//---------------------------------------------------------------------------
	
	void setGeo(String geo) throws InputException
	{
		if (geo == null)
		{
			this.geoLatitude = null;
			this.geoLongitude = null;
			this.geoDistance = null;
		}
		else
		{
			// Expects "latitude,longitude,distance"; fewer than three parts throws and extra parts
			// are ignored. As in setBeacon, a failing part leaves the earlier ones set.
			String[] lld = geo.split(",");
			if (lld.length < 3) throw new InputException("Illegal Geo params for LocationBase '" + this.id + "': " + geo);
			
			setGeoLatitude(lld[0]);
			setGeoLongitude(lld[1]);
			setGeoDistance(lld[2]);
		}
	}
	
	//---------------------------------------------------------------------------
	
	void setGeoLatitude(String lat) throws InputException
	{
		if (lat != null)
		{
			// Only checks that the text parses as a double. No range is enforced, and the original
			// text, not the parsed number, is stored.
			try { Double.parseDouble(lat); }
			catch (Exception e) { throw new InputException("Illegal Latitude for LocationBase '" + this.id + "': " + lat); }
		}
		
		this.geoLatitude = lat;
		Settings.log(Settings.LOG_VERBOSE, "LocationBase '" + this.id + "' - Latitude set to: " + this.geoLatitude);
	}
	
	//---------------------------------------------------------------------------
	
	void setGeoLongitude(String lon) throws InputException
	{
		if (lon != null)
		{
			// Same parse-only check as the latitude; null clears the value.
			try { Double.parseDouble(lon); }
			catch (Exception e) { throw new InputException("Illegal Longitude for LocationBase '" + this.id + "': " + lon); }
		}
		
		this.geoLongitude = lon;
		Settings.log(Settings.LOG_VERBOSE, "LocationBase '" + this.id + "' - Longitude set to: " + this.geoLongitude);
	}
	
	//---------------------------------------------------------------------------
	
	void setGeoDistance(String dis) throws InputException
	{
		if (dis != null)
		{
			// Same parse-only check as the latitude; null clears the value.
			try { Double.parseDouble(dis); }
			catch (Exception e) { throw new InputException("Illegal Distance for LocationBase '" + this.id + "': " + dis); }
		}

		this.geoDistance = dis;
		Settings.log(Settings.LOG_VERBOSE, "LocationBase '" + this.id + "' - Distance set to: " + this.geoDistance);
	}
	
	//---------------------------------------------------------------------------

	void show(String session)
	{
		Settings.uiSet("lctn.selected", "visible", "true", session);
		
		Settings.uiSet("lctn.list", "value", this.id, session);
		Settings.uiSet("lctn.enabled", "value", Boolean.toString(this.enabled), session);
		
		// A beacon UUID takes precedence over geo and IP, even if other groups are also non-null.
		if (this.beaconUUID != null)
		{
			Settings.uiSet("lctn.mode", "value", "beacon", session);
			Settings.uiSet("lctn.ip", "enabled", "false", session);
			Settings.uiSet("lctn.beacon.uuid", "enabled", "true", session);
			Settings.uiSet("lctn.beacon.major", "enabled", "true", session);
			Settings.uiSet("lctn.beacon.minor", "enabled", "true", session);
			Settings.uiSet("lctn.geo.latitude", "enabled", "false", session);
			Settings.uiSet("lctn.geo.longitude", "enabled", "false", session);
			Settings.uiSet("lctn.geo.distance", "enabled", "false", session);
			
			Settings.uiSet("lctn.ip", "value", "", session);
			Settings.uiSet("lctn.beacon.uuid", "value", (this.beaconUUID != null) ? this.beaconUUID : "", session);
			Settings.uiSet("lctn.beacon.major", "value", (this.beaconMajor != null) ? this.beaconMajor : "", session);
			Settings.uiSet("lctn.beacon.minor", "value", (this.beaconMinor != null) ? this.beaconMinor : "", session);
			Settings.uiSet("lctn.geo.latitude", "value", "", session);
			Settings.uiSet("lctn.geo.longitude", "value", "", session);
			Settings.uiSet("lctn.geo.distance", "value", "", session);
		}
		else if (this.geoLatitude != null)
		{
			// Reached when no UUID is set but a latitude is; only the latitude is tested to pick
			// geo mode.
			Settings.uiSet("lctn.mode", "value", "geo", session);
			Settings.uiSet("lctn.ip", "enabled", "false", session);
			Settings.uiSet("lctn.beacon.uuid", "enabled", "false", session);
			Settings.uiSet("lctn.beacon.major", "enabled", "false", session);
			Settings.uiSet("lctn.beacon.minor", "enabled", "false", session);
			Settings.uiSet("lctn.geo.latitude", "enabled", "true", session);
			Settings.uiSet("lctn.geo.longitude", "enabled", "true", session);
			Settings.uiSet("lctn.geo.distance", "enabled", "true", session);
			
			Settings.uiSet("lctn.ip", "value", "", session);
			Settings.uiSet("lctn.beacon.uuid", "value", "", session);
			Settings.uiSet("lctn.beacon.major", "value", "", session);
			Settings.uiSet("lctn.beacon.minor", "value", "", session);
			Settings.uiSet("lctn.geo.latitude", "value", (this.geoLatitude != null) ? this.geoLatitude : "", session);
			Settings.uiSet("lctn.geo.longitude", "value", (this.geoLongitude != null) ? this.geoLongitude : "", session);
			Settings.uiSet("lctn.geo.distance", "value", (this.geoDistance != null) ? this.geoDistance : "", session);
		}
		else
		{
			// The default branch, also taken when every field is null, as right after
			// construction; the IP box then shows empty.
			Settings.uiSet("lctn.mode", "value", "ip", session);
			Settings.uiSet("lctn.ip", "enabled", "true", session);
			Settings.uiSet("lctn.beacon.uuid", "enabled", "false", session);
			Settings.uiSet("lctn.beacon.major", "enabled", "false", session);
			Settings.uiSet("lctn.beacon.minor", "enabled", "false", session);
			Settings.uiSet("lctn.geo.latitude", "enabled", "false", session);
			Settings.uiSet("lctn.geo.longitude", "enabled", "false", session);
			Settings.uiSet("lctn.geo.distance", "enabled", "false", session);
			
			Settings.uiSet("lctn.ip", "value", (this.ip != null) ? this.ip : "", session);
			Settings.uiSet("lctn.beacon.uuid", "value", "", session);
			Settings.uiSet("lctn.beacon.major", "value", "", session);
			Settings.uiSet("lctn.beacon.minor", "value", "", session);
			Settings.uiSet("lctn.geo.latitude", "value", "", session);
			Settings.uiSet("lctn.geo.longitude", "value", "", session);
			Settings.uiSet("lctn.geo.distance", "value", "", session);
		}
	}

	//--------------------------------------------------------------------------------------------------
	
	void writeIniDeclaration(BufferedWriter bw) throws IOException
	{
		// An Error is constructed when none of the three groups is complete, meaning all of its
		// fields are non-null and non-empty. The write below does not depend on this check.
		if ((this.ip == null || this.ip.isEmpty()) && 
				(this.beaconUUID == null || this.beaconUUID.isEmpty() || this.beaconMajor == null || this.beaconMajor.isEmpty() || this.beaconMinor == null || this.beaconMinor.isEmpty()) && 
				(this.geoLatitude == null || this.geoLatitude.isEmpty() || this.geoLongitude == null || this.geoLongitude.isEmpty() || this.geoDistance == null || this.geoDistance.isEmpty()))
		{
			new Error("Location Base '" + this.id + "' - parameters not set", this);
		}
		
		if (bw != null)
		{
			// Picks the first non-null group in the order IP, beacon, geo. After setMode("geo")
			// and setGeo("48.1,11.5,100") for id "x", the line is "LocationGeo.x = 48.1,11.5,100".
			if (this.ip != null)
			{
				bw.write("LocationBaseIP." + this.id);
				bw.write(" = ");
				bw.write(this.ip);
				bw.write("\n");
			}
			else if (this.beaconUUID != null)
			{
				bw.write("LocationBaseBeacon." + this.id);
				bw.write(" = ");
				bw.write(this.beaconUUID);
				bw.write(",");
				bw.write(this.beaconMajor);
				bw.write(",");
				bw.write(this.beaconMinor);
				bw.write("\n");
			}
			else if (this.geoLatitude != null)
			{
				bw.write("LocationGeo." + this.id);
				bw.write(" = ");
				bw.write(this.geoLatitude);
				bw.write(",");
				bw.write(this.geoLongitude);
				bw.write(",");
				bw.write(this.geoDistance);
				bw.write("\n");
			}
		}
	}

	//---------------------------------------------------------------------------
	
	void setEnabled(boolean enabled) 
	{
		this.enabled = enabled; 
	}
	
	boolean isEnabled() 
	{
		return this.enabled; 
	}
}
