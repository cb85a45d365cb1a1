/*
 * Polls Google Calendar and publishes, for each configured calendar, the summaries of current
 * events and, optionally, of upcoming events. init loads client_secret.json from the classpath,
 * reads the options, and obtains an OAuth credential, either stored on disk or exchanged from a
 * "code" option. It then builds the Calendar client and runs one poll, so setup errors show up
 * before the driver reports online. loop repeats poll every pollInterval milliseconds. command
 * inserts an event described by a JSON value.
 */
package drivers.googlecal;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.raldabex.Configuration;
import com.raldabex.driverBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RALDABEX - Google Calendar driver.
 * 
 */
public class Driver extends driverBase {
	public final static int   DEFAULTSOCKETPORT    = 0;
	public final static int   COMMANDSQUEUESIZE    = 256; // size of commands queue
	public final static boolean SHUTDOWNWHENSLAVE  = false;

	/** Application name. */
	private static final String APPLICATION_NAME = "RALDABEX - Google Calendar driver";

	/** Global instance of the JSON factory. */
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

	/** Global instance of the scopes required by this driver. */
	private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/calendar");

	/**
	 * Used both as a classpath resource folder for client_secret.json and as a relative directory
	 * for stored credentials, one subfolder per driver name.
	 */
	private static final String DATA_DIR = "google-calendar/";	
		
	private String name;
	
	private Calendar cal; 
	
	private List<String> calendars;
	/**
	 * In milliseconds; kept at 10 s when the pollinterval option is missing or not a number.
	 */
	private long pollInterval = 10000;
	
	private boolean preEvents = false, jsonEvents = false;
	/**
	 * Look-ahead window in milliseconds. It also widens the query window by 1 s when preEvents is
	 * off.
	 */
	private long pre = 1000;
	
	/**
	 * init method
	 * @param name driver name
	 * @param config configuration
	 * @return true if initialization is successful
	 */
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		
		this.name = name;

        // load client secrets
        GoogleClientSecrets clientSecrets;
        try {                	
        	// getResourceAsStream returns null when the resource is absent, which is reported
        	// separately from a parse failure.
        	InputStream in = getClass().getResourceAsStream("/" + DATA_DIR + "client_secret.json");
        	if(in == null){
        		errorLog("File '" + DATA_DIR + "client_secret.json' missing");
        		return false;
        	}        		
            clientSecrets = GoogleClientSecrets.load(JSON_FACTORY,
                    new InputStreamReader(in));
        }catch(Exception e){
        	errorLog("Error loading file '" + DATA_DIR + "client_secret.json': " + e);
        	return false;
        }
        
        String cals = config.get("calendars");
        if(cals == null || cals.isEmpty())
        	cals = "primary";
        // Calendar ids are separated by ';'. When the option is absent or empty, only the
        // account's primary calendar is polled.
        calendars = Arrays.asList(cals.split(";"));
        
        try{
        	pollInterval = Integer.parseInt(config.get("pollinterval")) * 1000;
        }catch(Exception e){}
        
        String pr = config.get("pre");
        if(pr != null)
        	try{
        		// The option is given in minutes; "15" becomes 900000 ms. preEvents turns on only
        		// if the number parses.
        		pre = Integer.parseInt(pr) * 60000L;
        		preEvents = true;
        	}catch(Exception e){}
        
        try{
        	jsonEvents = Boolean.parseBoolean(config.get("jsonevents"));
        }catch(Exception e){}
        
        // load credential
        try{
	        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
	        // Tokens are stored under DATA_DIR plus the driver name, so each driver instance keeps
	        // its own authorization.
	        FileDataStoreFactory dataStoreFactory =
	                new FileDataStoreFactory(new File(DATA_DIR + name + "/"));
	        
	        // set up authorization code flow
	        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, JSON_FACTORY, clientSecrets, SCOPES)
	                .setDataStoreFactory(dataStoreFactory)
	                .setAccessType("offline")
	                .build();
	        Credential credential = flow.loadCredential("user");
	        // A new authorization is needed when nothing is stored, or when there is no refresh
	        // token and the access token expires within 60 s.
	        if(credential == null || (credential.getRefreshToken() == null && credential.getExpiresInSeconds() <= 60)){
	        	String code = config.get("code");
	        	if(code == null || code.isEmpty()){	   
	        		AuthorizationCodeRequestUrl authorizationUrl = flow.newAuthorizationUrl().setRedirectUri("urn:ietf:wg:oauth:2.0:oob");
	        		messageLog("Go to '" + authorizationUrl.toString() + "', grant access and copy the obtained code " + 
	        				   "in the 'code' parameter of the driver options");
	        		// The consent URL is logged and published on "auth", and init fails until the
	        		// user puts the granted code in the options.
	        		ioWrite("auth", authorizationUrl.toString());
	        		return false;
	        	}
	        	TokenResponse response = flow.newTokenRequest(code).setRedirectUri("urn:ietf:wg:oauth:2.0:oob").execute();
	        	// The exchanged token is saved under "user", so later starts load it and skip the
	        	// code step.
	        	credential = flow.createAndStoreCredential(response, "user");
	        }	       
        	cal = new Calendar.Builder(
                    httpTransport, JSON_FACTORY, credential)
                    .setApplicationName(APPLICATION_NAME)
                    .build();        
        }catch(Exception e){
        	errorLog("Authorization error: " + e);        	
        	return false;
        }        
		
        try{
        	// The first poll runs here, so a bad calendar id or lost access makes init fail
        	// instead of reporting online.
        	poll();
        }catch (Exception e) {
        	errorLog("Polling error: " + e);
        	return false;
		}
        
        ioWrite("connection", "online");       
        
		return true;
	}
	
	/**
	 * loop method
	 * @return successful completion of the loop (false to stop the driver)
	 */
	public boolean loop() {
		try{
			poll();
        }catch (Exception e) {
        	errorLog("Error in loop: " + e);
        	return false;
		}finally{
			// The sleep runs in finally, so it waits a full interval even after a failed poll.
			sleep(pollInterval);
        }
		
		return true;
	}
	
	private void poll() throws IOException{
		long ts = System.currentTimeMillis();		
		
		// The Calendar API filters timeMin against an event's end and timeMax against its start.
		// The query therefore returns events still running now or starting within the look-ahead
		// window.
		DateTime startMax = new DateTime(ts + pre);
		DateTime endMin = new DateTime(ts);
		for(String calendarId : calendars){
			Events events = cal.events().list(calendarId)
					.setTimeMax(startMax)
					.setTimeMin(endMin)
					.setSingleEvents(true)
					.execute();
			// The published key is the calendar title in lower case with spaces replaced by
			// dashes; "Meeting Room" becomes "meeting-room".
			String calendarName = events.getSummary().toLowerCase().replace(' ', '-');
			List<Event> items = events.getItems();
			StringBuilder summaries = new StringBuilder(), summariesPre = new StringBuilder();
			JSONArray summariesJson = null, summariesPreJson = null;
			if(jsonEvents){
				summariesJson = new JSONArray();
				if(preEvents) 
					summariesPreJson = new JSONArray();
			}
			for(Event event : items){
				// Semicolons are removed from titles because ';' separates titles in the published
				// list.
				String sum = event.getSummary() == null ? "" : event.getSummary().replace(";", "");
				long startTs = -1;
				EventDateTime start = event.getStart();
				if(start == null) continue;
				// Timed events carry a dateTime and all-day events only a date. An event with
				// neither is skipped.
				DateTime startDateTime = start.getDateTime();
				if(startDateTime != null)
					startTs = startDateTime.getValue();
				else{
					DateTime startDate = start.getDate();
					if(startDate != null)
						startTs = startDate.getValue();					
				}
				if(startTs < 0) continue;
				// With preEvents on, an event that has not started yet goes to the ".pre" list.
				// Otherwise every returned event goes to the main list.
				if(preEvents && startTs > ts){ 
			   		if(summariesPre.length() != 0) summariesPre.append(';');
			   		summariesPre.append(sum);
			   		if(jsonEvents)
						summariesPreJson.put(event);
			   	}else{
			   		if(summaries.length() != 0) summaries.append(';');
			   		summaries.append(sum);
			   		if(jsonEvents)
						summariesJson.put(event);
			   	}
			}
			// The main value is written on each poll, and is "" when no event matches, so it is
			// cleared when events end.
			ioWrite(calendarName, summaries.toString());
			if(preEvents)
				ioWrite(calendarName + ".pre", summariesPre.toString());
			if(jsonEvents){
				ioWrite(calendarName + ".json", summariesJson.toString());
				if(preEvents)
					ioWrite(calendarName + ".pre.json", summariesPreJson.toString());
			}
		}
	}
	
	/**
	 * command method
	 * @param name the command name
	 * @param value the command value
	 */
	public void command(String name, String value) {
		try {
			if (Configuration.verboseLog) messageLog("Command: " + name + " = " + value);
			
			// The command name is the target calendar id. The value must be JSON with "title",
			// "start" and "end" strings.
			JSONObject o = new JSONObject(value);
			addEvent(name, o.getString("title"), o.getString("start"), o.getString("end"));
		} catch (Exception e){
            errorLog("Error executing command '" + name + " = " + value + "': " + e.getLocalizedMessage());
		}
	}

	public static String getCurrentTimezoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		java.util.Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		// An offset of -12600000 ms gives hours abs(-3)=3 and minutes abs(-210 % 60)=30, which the
		// next line turns into "-03:30".
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

		return offset;
	}

	private void addEvent(String calendarId, String summary, String startString, String endString) throws IOException{
		  Event event = new Event();
		  event.setSummary(summary);

		  // append the GMT offset of the local timezone
		  if(!startString.contains("+"))
			  startString += getCurrentTimezoneOffset();
		  if(!endString.contains("+"))
			  endString += getCurrentTimezoneOffset();

		  // When no '+' was present, the local offset was added, so an RFC 3339 time without a
		  // zone is read as local time.
		  DateTime startDateTime = new DateTime(startString);
		  EventDateTime start = new EventDateTime()
				  .setDateTime(startDateTime);
		  event.setStart(start);

		  DateTime endDateTime = new DateTime(endString);
		  EventDateTime end = new EventDateTime()
				  .setDateTime(endDateTime);
		  event.setEnd(end);

		  // Runs the insert synchronously. Failures propagate to command, which logs them.
		  cal.events().insert(calendarId, event).execute();
	}
	
	/**
	 * end method
	 * @return true if closing is successful
	 */
	public boolean end() {
		// Only publishes "offline"; the Calendar client holds no socket that needs closing.
		ioWrite("connection", "offline");
		return true;
	}
	
	protected void messageLog(String message) {
		// Appends the driver name to every log line so that several calendar instances can be told
		// apart.
		super.messageLog(message + " [" + name + "]");
	}
	
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}	
}
