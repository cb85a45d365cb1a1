/*
 * Runs one background thread per configured camera that turns queued pan, tilt, zoom and focus
 * requests into HTTP calls to that camera, or into coordinate changes for a virtual camera. The
 * constructor reads the camera's URL, name and credentials from Configuration by index. run then
 * polls the camera's shared CAMObject from SystemState about every half second and passes work to
 * cameraControl, which branches on the object's numeric type. A request arrives as a non-null
 * command plus value on that object. cameraControl consumes it by setting command back to null and
 * records any ongoing motion in s_move and its start in time, which the loop uses to repeat,
 * expire or stop it. The two HTTP helpers build each request from the stored protocol, host and
 * port and send it with the stored credentials.
 */
package com.raldabex;

import java.net.URL;

/**
 * The loop in run and every camera request run on this thread. Only heartbeat and quit are public,
 * and they are the fields outside code uses to watch or stop it.
 */
class CamerasCommandDispatcher extends Thread {
	/**
	 * Set to the current time at the start of each loop pass, so its age shows how long ago the
	 * loop last ran. It stays 0 until run starts.
	 */
	public long heartbeat = 0;
	/**
	 * Setting this to true ends the loop after the current sleep. run resets it to false on entry,
	 * so it has to be set after the thread has started.
	 */
	public boolean quit;
	
    /**
     * Index shared by the Configuration vectors and the SystemState lookups for this camera.
     */
    private int camIndex;    
    private String camName;
    String user = null;
    String password = null;
    
    /**
     * Taken from the configured camera URL. port is -1 when that URL has no explicit port, and
     * both HTTP helpers check for that.
     */
    private String protocol;
    private String host;  
    private int port;
    
    /**
     * These are absolute targets sent with each move request. Each step changes them by 100, they
     * stay within -1000..1000, and focus commands reset them to 0. They track where this thread
     * last sent the camera, not a position read back from it.
     */
    private int x = 0; // AXIS PT only: move coordinates, const move speed
    private int y = 0;	
    
    /**
     * When true, every directional request below swaps its direction or sign, so controls match an
     * image rotated by 180 degrees.
     */
    private boolean ptzinvertedcontrol = false;
    /**
     * Holds the last motion state reported to the recording trigger in the type 4 branch, so a
     * trigger fires only when motion starts or stops. The type 99 timeout also clears it.
     */
    private boolean moving = false;
    
	/**
	 * Reads the entries at the same index from four parallel Configuration vectors. id must be
	 * valid for all of them, or elementAt throws ArrayIndexOutOfBoundsException.
	 */
	public CamerasCommandDispatcher (int id) {
		URL cam = Configuration.CamerasURL.elementAt(id);
		camIndex = id;
		camName = Configuration.Cameras.elementAt(id);
		user = Configuration.CamerasUser.elementAt(id);
		password = Configuration.CamerasPassword.elementAt(id);
    	
		// URL.getPort returns -1 for a URL without an explicit port.
		protocol = cam.getProtocol();
		host = cam.getHost();
    	port = cam.getPort();
	}
		
	/**
	 * Polls the shared camera object until quit is set or an exception ends the thread. Each pass
	 * either forwards a pending or repeating motion to cameraControl, or stops motion that should
	 * no longer run.
	 */
	public void run() {    
		CAMObject camo = SystemState.camoGet(camIndex);
	   	long loopsleeptime;	   
	   	
	   	quit = false;
   	   	raldabex.messageLog("CamerasCommandDispatcher thread started [" + camName +"]");
	   	
	   	// This is an exact comparison with the radian value of 180. Any other configured rotation
	   	// leaves the controls uninverted.
	   	if (Configuration.CamerasRotateRadians.elementAt(camIndex) == Math.toRadians(180)) ptzinvertedcontrol=true; // image rotation support also for movements
	   	// Queuing a "focus near" command makes the first active pass send the camera to its
	   	// starting zoom and position.
	   	if (camo.type == 5) { // AXIS PT
	   		// initial pos for AXIS PT commands
	   		camo.command = "focus";
	   		camo.value = "near";
			// This flips the flag instead of setting it, so a 180 rotation in Configuration and
			// "rotate=180" in the URL path cancel each other out. The text only counts when it is
			// found past the first character of the path.
			if ((Configuration.CamerasURL.elementAt(camIndex).getFile().indexOf("rotate=180")) > 0) ptzinvertedcontrol=!ptzinvertedcontrol;
	   	}	   		   	
	   	else if (camo.type == 6) { // AXIS legacy PT
	   		// initial pos for AXIS legacy PT commands
	   		camo.command = "focus";
	   		camo.value = "near";	   		
	   	}
	   		   	
	   	while (quit == false)	{
	   		try {
	   			// The loop reuses this timestamp as "now" for both two-minute timeouts below.
	   			heartbeat = System.currentTimeMillis();
   				
	   			// Only the command branch uses cameraControl's return value. The reset, clear and
	   			// inactive calls ignore it, so those passes sleep 500 ms.
	   			loopsleeptime = 500;
	   			// The camera counts as active when its status is on and its two skip flags are not
	   			// both set. The non-short-circuit & evaluates both skip calls on every pass.
	   			if (SystemState.cameraStatus(camIndex) && !(SystemState.cameraSkip(camIndex) & SystemState.thumbSkip(camIndex)) ) { 	// only if camera is on	   		 	
	   				// This branch runs for a pending command, or for repeat mode while a "move."
	   				// or "zoom." motion is in progress. In repeat mode with no command, types 2,
	   				// 3, 5, 6 and 99 first advance s_move inside cameraControl. The later
	   				// command.equals call then throws on null, and cameraControl's catch returns
	   				// the wait already chosen. Types 1 and 8 have no such step and return 500.
	   				if ((camo.command != null) || (camo.command_repeat ? (camo.s_move.startsWith("move.") || camo.s_move.startsWith("zoom.")) : false)) { 	
	        	    	// This cuts off any motion older than 120000 ms, which is two minutes. For
	        	    	// example, a motion stamped at time t is replaced by "clear" on the first
	        	    	// pass after t+120000, so repeat mode cannot run forever.
	        	    	if ((heartbeat - camo.time > 120000) && (camo.s_move.length() > 0)) camo.command = "clear";	// make sure command repeat will stop       	
	        	    	loopsleeptime = cameraControl(camIndex, camo);	        	    		        				
	        		}
	   				else if ((camo.s_zoom > 1) && (heartbeat - camo.time > 120000) ) { // reset camera to starting focus 
	   		   	   		camo.command = "focus"; camo.value = "near";
	   		   	   		cameraControl(camIndex, camo);
	   				}
	   				// In single-step mode without repeat, any motion state cameraControl just
	   				// recorded is stopped in the same pass, so only one step is taken.
	   				if (!camo.command_repeat & camo.single_step & (camo.s_move.length() > 0)) {
	   					camo.command = "clear";
	   			   	    cameraControl(camIndex, camo); 	
	   				}
	   			}
	   			else {
	   				// When the camera is off or skipped, any motion still recorded is cleared, so
	   				// it does not resume when the camera becomes active again.
	   				if (camo.s_move.length() > 0) { camo.command = "clear"; cameraControl(camIndex, camo); } // if cam not active make sure no command & s_move are left running 
	   			}	   		
	   			
	   			Thread.sleep(loopsleeptime);
	   		} 
	   		catch(InterruptedException e) {
	   			return;
			} catch (Exception e) {	
				raldabex.errorLog("Exception in CamerasCommandDispatcher thread loop [" + camName +"] - " + e.getLocalizedMessage()); 
				return;
			}
	   	}
	   	// Reached only when quit ends the loop normally.
	   	raldabex.errorLog("Quit CamerasCommandDispatcher thread [" + camName +"]");
	}
	
	/**
	 * Returns the milliseconds the loop should sleep: 500 unless a branch sets a different value.
	 * Most branches first advance or expire the ongoing s_move, then handle the pending command. A
	 * command is consumed by setting it to null. Continuous motions also store s_move and stamp
	 * time, which the loop's timeouts and clear handling rely on.
	 */
	private int cameraControl (int id, CAMObject camo) {	// return loop sleep time 		
		// Stays empty unless the configured URL selects a view with "camera=". When it is set, the
		// fragment is placed in front of every request's parameters.
		String cameraview = "";
	    int waitTimeMillis = 500;
	    	
	    try {
	    	if (camo.type == 1) { // AXIS 
	    		// This copies the camera= parameter and adds '&'. For example, the path
	    		// "/video?camera=2&fps=5" gives "camera=2&", and "/video?camera=3" at the end
	    		// gives "camera=3&".
	    		String u = Configuration.CamerasURL.elementAt(id).getFile();
	    		int cid = u.indexOf("camera=");
	    		if (cid > 0) {
	    			int cidr = u.indexOf('&',cid);
    	    		if (cidr == -1) cameraview = u.substring(cid) + "&"; else cameraview = u.substring(cid,cidr) + "&";
    	    	}
	    		// A single request stops both zoom and pan/tilt motion, so "clear" ends whatever
	    		// motion type was running.
	    		if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop")))  { // vapix zoom stop is "continuouszoommove=0"
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=0,0");
	    			camo.command = null; camo.s_move = "";
	    			camo.time = System.currentTimeMillis();
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("left")) {
	    			// Single-step mode sends a relative pan of 15, with its sign swapped when
	    			// inverted. No s_move is recorded, so nothing repeats.
	    			if (camo.single_step) {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rpan=" + (ptzinvertedcontrol?"15.0":"-15.0"));
	    				camo.command = null;
	    			}
	    			else {
	    				// Continuous mode zeroes the zoom motion and sets a pan/tilt speed pair.
	    				// s_move and time are stored so that a later clear, or the loop's timeout,
	    				// sends the stop request.
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"10,0":"-10,0"));
	    				camo.command = null; camo.s_move = "move.left";
	    				camo.time = System.currentTimeMillis();
	    			}
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("right")) {
	    			if (camo.single_step) {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rpan=" + (ptzinvertedcontrol?"-15.0":"15.0"));
	    				camo.command = null;
	    			}
	    			else {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"-10,0":"10,0"));
	    				camo.command = null; camo.s_move = "move.right";
	    				camo.time = System.currentTimeMillis();
	    			}
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("up")) {
	    			if (camo.single_step) {
	    				// Relative tilt steps are 5, and the continuous tilt speed is 5, while pan
	    				// uses 15 and 10.
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rtilt=" + (ptzinvertedcontrol?"-5.0":"5.0"));
	    				camo.command = null; 
	    			}
	    			else {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"0,-5":"0,5"));
	    				camo.command = null; camo.s_move = "move.up";
	    				camo.time = System.currentTimeMillis();
	    			}
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("down")) {
	    			if (camo.single_step) {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rtilt=" + (ptzinvertedcontrol?"5.0":"-5.0"));
	    				camo.command = null; 
	    			}
	    			else {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"0,5":"0,-5"));
	    				camo.command = null; camo.s_move = "move.down";
	    				camo.time = System.currentTimeMillis();
	    			}
		    	}
	    		else if (camo.command.equals("zoom") && camo.value.equals("tele")) {
	    			if (camo.single_step) {
	    				// Single-step zoom is a relative change of 500, and continuous zoom runs
	    				// at speed 10 until a clear arrives.
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rzoom=" + "500");
	    				camo.command = null; 
	    			}
	    			else {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "continuouszoommove=10");
	    				camo.command = null; camo.s_move = "zoom.tele";
	    				camo.time = System.currentTimeMillis();
	    			}
		    	}
	    		else if (camo.command.equals("zoom") && camo.value.equals("wide")) {
	    			if (camo.single_step) {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rzoom=" + "-500");
	    				camo.command = null; 
	    			}
	    			else {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "continuouszoommove=-10");
	    				camo.command = null; camo.s_move = "zoom.wide";
	    				camo.time = System.currentTimeMillis();
	    			}
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("far")) {
		    		// Focus is a relative step of 500 in either direction, with no ongoing motion
		    		// recorded.
		    		cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rfocus=" + "500");
		    		camo.command = null;
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("near")) {
		    		cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rfocus=" + "-500");
		    		camo.command = null;
		    	}			    		
	    	}
	    	else if (camo.type == 6) { // AXIS legacy PT
	    		String u = Configuration.CamerasURL.elementAt(id).getFile();
	    		int cid = u.indexOf("camera=");
	    		if (cid > 0) {
	    			int cidr = u.indexOf('&',cid);
    	    		if (cidr == -1) cameraview = u.substring(cid) + "&"; else cameraview = u.substring(cid,cidr) + "&";
    	    	}
	    		// In single-step mode, motion older than 3000 ms expires. Pan/tilt is stopped with
	    		// a request, while zoom motions here are only repeated relative steps, so they are
	    		// just forgotten.
	    		if (camo.single_step && (camo.s_move.length() > 0) && System.currentTimeMillis() - camo.time > 3000) {
	    			if (!camo.s_move.startsWith("zoom.")) {
	    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=0,0");
	    			}
	    			camo.s_move = "";
	    		}
	    		else if (camo.s_move.equals("zoom.tele")) {
    				waitTimeMillis = 1000;
    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "rzoom=1000");
    			}
	    		else if (camo.s_move.equals("zoom.wide")) {
    				waitTimeMillis = 1000;
    				cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "rzoom=-1000");
    			}
	    		
	    		// On a repeat pass with no command, this comparison throws, and the catch returns
	    		// the wait chosen above.
	    		if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop"))) {
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "continuouszoommove=0&continuouspantiltmove=0,0");
	    			camo.command = null; camo.s_move = "";
	    			camo.time = System.currentTimeMillis();
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("left")) {
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"10,0":"-10,0"));
	    			camo.command = null; camo.s_move = "move.left";
	    			camo.time = System.currentTimeMillis();
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("right")) {
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"-10,0":"10,0"));
	    			camo.command = null; camo.s_move = "move.right";
	    			camo.time = System.currentTimeMillis();
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("up")) {
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"0,-5":"0,5"));
	    			camo.command = null; camo.s_move = "move.up";
	    			camo.time = System.currentTimeMillis();
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("down")) {
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?"+ cameraview + "continuouszoommove=0&continuouspantiltmove=" + (ptzinvertedcontrol?"0,5":"0,-5"));
	    			camo.command = null; camo.s_move = "move.down";
	    			camo.time = System.currentTimeMillis();
		    	}
	    		else if (camo.command.equals("zoom") && camo.value.equals("tele")) {
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rzoom=1000");
	    			camo.command = null; camo.s_move = "zoom.tele";
	    			camo.time = System.currentTimeMillis();
		    	}
	    		else if (camo.command.equals("zoom") && camo.value.equals("wide")) {
	    			cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "rzoom=-1000");
	    			camo.command = null; camo.s_move = "zoom.wide";
	    			camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("far")) {
		    		// For this type, focus far and near set an absolute zoom of 4000 and 0 rather
		    		// than moving the focus.
		    		cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "zoom=4000");
		    		camo.command = null;
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("near")) {
		    		cameraCommandGenericHttpGet("/axis-cgi/com/ptz.cgi?" + cameraview + "zoom=0");
		    		camo.command = null;
		    	}	    		
	    	}
	    	else if (camo.type == 99) { // Virtual PTZ
	    		// In single-step mode, a motion older than 3000 ms is cleared, which also resets
	    		// the moving flag.
	    		if (camo.single_step && (camo.s_move.length() > 0) && (System.currentTimeMillis() - camo.time > 3000) ) {
	    			camo.s_move = "";
	    			moving = false;
	    		}
	    		else if (camo.s_move.equals("move.up")) {
	    			if (camo.s_tilt > -10) {waitTimeMillis = 500; camo.s_tilt--; camo.updateVirtualPTZCoordinates();} 
	    			else camo.s_move = ""; 
	    		}
	    		else if (camo.s_move.equals("move.down")) {
	    			if (camo.s_tilt < 10) {waitTimeMillis = 500; camo.s_tilt++; camo.updateVirtualPTZCoordinates();} 
	    			else camo.s_move = ""; 
	    		}
	    		else if (camo.s_move.equals("move.left")) {
	    			if (camo.s_pan > -10) {waitTimeMillis = 500; camo.s_pan--; camo.updateVirtualPTZCoordinates();} 
	    			else camo.s_move = ""; 
	    		}
	    		else if (camo.s_move.equals("move.right")) {
	    			if (camo.s_pan < 10) {waitTimeMillis = 500; camo.s_pan++; camo.updateVirtualPTZCoordinates();} 
	    			else camo.s_move = ""; 
	    		}
	    		else if (camo.s_move.equals("zoom.tele")) {
	    			// Zoom stays within 1..20. From 1, "zoom.tele" reaches 20 after 19 passes of
	    			// 500 ms, about 9.5 seconds, and then stops.
	    			if (camo.s_zoom < 20) {waitTimeMillis = 500; camo.s_zoom++; camo.updateVirtualPTZCoordinates();} 
	    			else camo.s_move = ""; 
	    		}
	    		else if (camo.s_move.equals("zoom.wide")) {
	    			if (camo.s_zoom > 1) {waitTimeMillis = 500; camo.s_zoom--; camo.updateVirtualPTZCoordinates();} 
	    			else camo.s_move = ""; 
	    		}
	    		
	    		// Clear only resets state, because a virtual camera needs no request.
	    		if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop"))) {
	    			camo.command = null; camo.s_move = "";
	    			camo.time = System.currentTimeMillis();
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("left")) {
	    			// The first step is applied right away. At the bound, the command is dropped
	    			// and any motion is cleared, so nothing starts. For example, with pan at -10,
	    			// "move left" changes nothing.
	    			if (camo.s_pan > -10) {
	    				camo.s_pan--; camo.updateVirtualPTZCoordinates();
	    				camo.command = null; camo.s_move = "move.left";
	    				camo.time = System.currentTimeMillis();
	    			}
	    			else {
	    				camo.command = null; camo.s_move = "";
	    			}
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("right")) {
	    			if (camo.s_pan < 10) {
	    				camo.s_pan++; camo.updateVirtualPTZCoordinates();
	    				camo.command = null; camo.s_move = "move.right";
	    				camo.time = System.currentTimeMillis();
	    			}
	    			else {
	    				camo.command = null; camo.s_move = "";
	    			}
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("up")) {
	    			if (camo.s_tilt > -10) {
	    				camo.s_tilt--; camo.updateVirtualPTZCoordinates();
	    				camo.command = null; camo.s_move = "move.up";
	    				camo.time = System.currentTimeMillis();
	    			}
	    			else {
	    				camo.command = null; camo.s_move = "";
	    			}
	    		}
	    		else if (camo.command.equals("move") && camo.value.equals("down")) {
	    			if (camo.s_tilt < 10) {
	    				camo.s_tilt++; camo.updateVirtualPTZCoordinates();
	    				camo.command = null; camo.s_move = "move.down";
	    				camo.time = System.currentTimeMillis();
	    			}
	    			else {
	    				camo.command = null; camo.s_move = "";
	    			}
		    	}
	    		else if (camo.command.equals("zoom") && camo.value.equals("tele")) {
	    			if (camo.s_zoom < 20) {
	    				camo.s_zoom++; camo.updateVirtualPTZCoordinates();
	    				camo.command = null; camo.s_move = "zoom.tele";
	    				camo.time = System.currentTimeMillis();
	    			}
	    			else {
	    				camo.command = null; camo.s_move = "";
	    			}
		    	}
	    		else if (camo.command.equals("zoom") && camo.value.equals("wide")) {
	    			if (camo.s_zoom > 1) {
	    				camo.s_zoom--; camo.updateVirtualPTZCoordinates();
	    				camo.command = null; camo.s_move = "zoom.wide";
	    				camo.time = System.currentTimeMillis();
	    			}
	    			else {
	    				camo.command = null; camo.s_move = "";
	    			}
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("far")) {
		    		// Focus commands act as presets here: far gives zoom 10 and near gives zoom 1,
		    		// both with pan and tilt centred at 0. The loop's idle reset uses "near".
		    		camo.s_zoom = 10; camo.s_tilt = 0; camo.s_pan = 0; camo.updateVirtualPTZCoordinates();
		    		camo.command = null; camo.s_move = "";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("near")) {
		    		camo.s_zoom = 1; camo.s_tilt = 0; camo.s_pan = 0; camo.updateVirtualPTZCoordinates();
		    		camo.command = null; camo.s_move = "";
		    		camo.time = System.currentTimeMillis();
		    	}
	    	}
	    	else if (camo.type == 2) { // Panasonic 
	    		// In single-step mode, motion older than 3000 ms is forgotten. Otherwise the
	    		// stored motion is re-sent on each pass, every 1500 ms for directions and every
	    		// 2000 ms for zoom.
	    		if (camo.single_step & (camo.s_move.length() > 0) && System.currentTimeMillis() - camo.time > 3000) {
	    			camo.s_move = "";
	    		}
	    		else if (camo.s_move.equals("move.up")) { 
	    			waitTimeMillis = 1500;
	    			cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"TiltDown":"TiltUp"));
	    		}
	    		else if (camo.s_move.equals("move.down")) { 
	    			waitTimeMillis = 1500;
	    			cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"TiltUp":"TiltDown"));
	    		}
	    		else if (camo.s_move.equals("move.left")) { 
	    			waitTimeMillis = 1500;
	    			cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"PanRight":"PanLeft"));
	    		}
	    		else if (camo.s_move.equals("move.right")) { 
	    			waitTimeMillis = 1500;
	    			cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"PanLeft":"PanRight"));
	    		}
    			else if (camo.s_move.equals("zoom.tele")) { 
    				waitTimeMillis = 2000;
    				cameraCommandGenericHttpGet("/nphControlCamera?Direction=ZoomTele");
    			}
	    		else if (camo.s_move.equals("zoom.wide")) { 
    				waitTimeMillis = 2000;
    				cameraCommandGenericHttpGet("/nphControlCamera?Direction=ZoomWide");
    			}
	    		
		    	// Clear sends no request. The repeated direction requests simply stop being sent.
		    	if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop")))	{
		    		camo.command = null; camo.s_move = "";
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("left")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"PanRight":"PanLeft"));
		    		camo.command = null; camo.s_move = "move.left";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("right")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"PanLeft":"PanRight"));
		    		camo.command = null; camo.s_move = "move.right";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("up")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"TiltDown":"TiltUp"));
		    		camo.command = null; camo.s_move = "move.up";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("down")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction="+ (ptzinvertedcontrol?"TiltUp":"TiltDown"));
		    		camo.command = null; camo.s_move = "move.down";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("tele")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction=ZoomTele");
		    		camo.command = null; camo.s_move = "zoom.tele";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("wide")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction=ZoomWide");
		    		camo.command = null; camo.s_move = "zoom.wide";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("far")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction=FocusFar");
		    		camo.command = null;
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("near")) { 
		    		cameraCommandGenericHttpGet("/nphControlCamera?Direction=FocusNear");
		    		camo.command = null;
		    	}			    	
	    	}
	    	else if (camo.type == 3) { // LinkSys
	    		// Motion is re-sent as relative steps: pan or tilt of 2 every 2000 ms, or zoom of
	    		// 3. In single-step mode, a motion older than 3000 ms is forgotten.
	    		if (camo.single_step & (camo.s_move.length() > 0) && System.currentTimeMillis() - camo.time > 3000) {
	    			camo.s_move = "";
	    		}
	    		else if (camo.s_move.equals("move.up")) { 	
	    			waitTimeMillis = 2000;
	    			cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan=0&tilt="+ (ptzinvertedcontrol?"2":"-2"));
	    		}
	    		else if (camo.s_move.equals("move.down")) {
	    			waitTimeMillis = 2000;
	    			cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan=0&tilt="+ (ptzinvertedcontrol?"-2":"2"));
	    		}
	    		else if (camo.s_move.equals("move.left")) {  
	    			waitTimeMillis = 2000;
	    			// The inverted choice also carries the "&tilt=0" suffix, so both results form
	    			// a complete query.
	    			cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan="+ (ptzinvertedcontrol?"2&tilt=0":"-2&tilt=0"));
	    		}
	    		else if (camo.s_move.equals("move.right")) {	    			    
	    			waitTimeMillis = 2000;
	    			cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan="+ (ptzinvertedcontrol?"-2&tilt=0":"2&tilt=0"));
	    		}
	    		else if (camo.s_move.equals("zoom.tele")) { 
	    			waitTimeMillis = 2000;
	    			cameraCommandGenericHttpGet("/cgi-bin/camctrl?zoom=3");
	    		}
	    		else if (camo.s_move.equals("zoom.wide")) { 
	    			waitTimeMillis = 2000;
	    			cameraCommandGenericHttpGet("/cgi-bin/camctrl?zoom=-3");
	    		}
	    		
    			if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop"))) { 				    			
		    		camo.command = null; camo.s_move = "";		    		
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("left")) {
		    		// Clear sends no request. Each direction sends one step immediately, and
		    		// s_move makes repeat passes continue it.
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan="+ (ptzinvertedcontrol?"2&tilt=0":"-2&tilt=0"));
		    		camo.command = null; camo.s_move = "move.left";		    		
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("right")) {
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan="+ (ptzinvertedcontrol?"-2&tilt=0":"2&tilt=0"));
		    		camo.command = null; camo.s_move = "move.right";		    		
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("up")) {
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan=0&tilt="+ (ptzinvertedcontrol?"2":"-2"));
		    		camo.command = null; camo.s_move = "move.up";		    		
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("down"))	{ 
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?pan=0&tilt="+ (ptzinvertedcontrol?"-2":"2"));
		    		camo.command = null; camo.s_move = "move.down";	    		
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("tele")) { 
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?zoom=3");
		    		camo.command = null; camo.s_move = "zoom.tele";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("wide")) { 
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?zoom=-3");
		    		camo.command = null; camo.s_move = "zoom.wide";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("far")) { 
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?focus=3");		    		
		    		camo.command = null;
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("near")) {
		    		cameraCommandGenericHttpGet("/cgi-bin/camctrl?focus=-3");		    		
		    		camo.command = null;
		    	}		    	
	    	}
	    	else if (camo.type == 5) { // AXIS PT	    		
	    		// Motion here is a series of absolute move targets built from x and y, sent every
	    		// 1500 ms. When a coordinate reaches its ±1000 bound, s_move is cleared. For
	    		// example, from y=0, repeated non-inverted "move.up" sends 100, 200 and so on up
	    		// to 1000 over ten passes, and the eleventh pass stops.
	    		if (camo.single_step & (camo.s_move.length() > 0) && System.currentTimeMillis() - camo.time > 3000) {
	    			camo.s_move = "";
	    		}
	    		else if (camo.s_move.equals("move.up")) { 	
	    			waitTimeMillis = 1500;	    			
	    			if (ptzinvertedcontrol) {
	    				if (y > -1000) { y = y - 100; cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y); }
	    				else camo.s_move = "";    				
	    			}
	    			else {
	    				if (y < 1000) { y = y + 100; cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y); }
	    				else camo.s_move = "";
	    			}
	    		}
	    		else if (camo.s_move.equals("move.down")) { 	
	    			waitTimeMillis = 1500;
	    			if (ptzinvertedcontrol) {
	    				if (y < 1000) { y = y + 100; cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y); }
	    				else camo.s_move = "";    				
	    			}
	    			else {
	    				if (y > -1000) { y = y - 100; cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y); }
	    				else camo.s_move = "";
	    			}
	    		}
	    		else if (camo.s_move.equals("move.left")) { 	
	    			waitTimeMillis = 1500;
	    			if (ptzinvertedcontrol) {
	    				if (x < 1000) { x = x + 100; cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x); }
	    				else camo.s_move = "";    				
	    			}
	    			else {
	    				if (x > -1000) { x = x - 100; cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x); }
	    				else camo.s_move = "";
	    			}
	    		}
	    		else if (camo.s_move.equals("move.right")) { 	
	    			waitTimeMillis = 1500;	    			    			
	    			if (ptzinvertedcontrol) {
	    				if (x > -1000) { x = x - 100; cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x); }
	    				else camo.s_move = "";    				
	    			}
	    			else {
	    				if (x < 1000) { x = x + 100; cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x); }
	    				else camo.s_move = "";
	    			}	    			
	    		}
	    		else if (camo.s_move.equals("zoom.tele")) { 	
	    			// Zoom repeats a relative step of 200 every 2000 ms, with no bound kept here.
	    			waitTimeMillis = 2000;	 
	    			cameraCommandGenericHttpGet("/control/click.cgi?zoomrel=200");
	    		}
	    		else if (camo.s_move.equals("zoom.wide")) { 	
	    			waitTimeMillis = 2000;	 
	    			cameraCommandGenericHttpGet("/control/click.cgi?zoomrel=-200");
	    		}
	    		
    			if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop"))) {
		    		camo.command = null; camo.s_move = "";		    		
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("left")) {
		    		if (ptzinvertedcontrol) {
		    			if (x < 1000) { 
		    				x = x + 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x);
		    				camo.command = null; camo.s_move = "move.left";		    		
		    				camo.time = System.currentTimeMillis();
		    			}
		    		}
		    		else {
		    			if (x > -1000) { 
		    				x = x - 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x);
		    				camo.command = null; camo.s_move = "move.left";		    		
		    				camo.time = System.currentTimeMillis();
		    			}
		    		}
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("right")) {
		    		if (ptzinvertedcontrol) {
		    			if (x > -1000) { 
		    				x = x - 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x);
		    				camo.command = null; camo.s_move = "move.right";		    		
		    				camo.time = System.currentTimeMillis();	
		    			}
		    		}
		    		else {
		    			if (x < 1000) { 
		    				x = x + 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&x=" + x);
		    				camo.command = null; camo.s_move = "move.right";		    		
		    				camo.time = System.currentTimeMillis();
		    			}
		    		}
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("up")) {
		    		if (ptzinvertedcontrol) {
		    			if (y > -1000) { 
		    				y = y - 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y);
		    				camo.command = null; camo.s_move = "move.up";		    		
		    				camo.time = System.currentTimeMillis();
		    			}
		    		}
		    		else {
		    			if (y < 1000) { 
		    				y = y + 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y);
		    				camo.command = null; camo.s_move = "move.up";		    		
		    				camo.time = System.currentTimeMillis();	
		    			}
		    		}
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("down"))	{ 
		    		if (ptzinvertedcontrol) {
		    			if (y < 1000) { 
		    				y = y + 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y);
		    				camo.command = null; camo.s_move = "move.down";	    		
		    				camo.time = System.currentTimeMillis();
		    			}
		    		}
		    		else {
		    			if (y > -1000) { 
		    				y = y - 100;
		    				cameraCommandGenericHttpGet("/control/click.cgi?move&y=" + y);
		    				camo.command = null; camo.s_move = "move.down";	    		
		    				camo.time = System.currentTimeMillis();	
		    			}
		    		}		    		
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("tele")) { 
		    		cameraCommandGenericHttpGet("/control/click.cgi?zoomrel=200"); 
		    		camo.command = null; camo.s_move = "zoom.tele";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("wide")) { 
		    		cameraCommandGenericHttpGet("/control/click.cgi?zoomrel=-200"); 
		    		camo.command = null; camo.s_move = "zoom.wide";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("far")) { 
		    		// The camera is first centred, then given an absolute zoom of 3000 (far) or
		    		// 1000 (near). x and y are reset to 0 to match the centred position.
		    		cameraCommandGenericHttpGet("/control/click.cgi?center");
		    		cameraCommandGenericHttpGet("/control/click.cgi?zoom=3000");		    		
		    		x = 0; y=0;
		    		camo.command = null;
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("near")) {
		    		cameraCommandGenericHttpGet("/control/click.cgi?center");
		    		cameraCommandGenericHttpGet("/control/click.cgi?zoom=1000");		    		
		    		x = 0; y=0;
		    		camo.command = null;
		    	}		    	
	    	}
	    	else if (camo.type == 4) { // RevolutionFX Nav
	    		// A 1 ms wait lets repeat passes run almost back to back. Single-step motions
	    		// expire after 5000 ms here, instead of 3000.
	    		waitTimeMillis = 1;
	    		if (camo.single_step & (camo.s_move.length() > 0) && System.currentTimeMillis() - camo.time > 5000) {
	    			camo.s_move = "";
	    		}
	    		else if (camo.s_move.equals("move.up")) { 	
	    			// While moving, each repeat pass re-sends the drive request at speed 10, while
	    			// the command that started the motion used speed 1.
	    			cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=1&speed=10"); 
	    		}
	    		else if (camo.s_move.equals("move.down")) { 	
	    			cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=2&speed=10");
	    		}
	    				    		
	    			    	
		    	// Unlike the other branches, a null command is checked explicitly. Repeat passes
		    	// therefore reach the recording-trigger step below without throwing.
		    	if (camo.command != null) { 
		    		if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop"))) {
		    			// Stopping sends action 17 when the recorded state is "nav.home", and
		    			// otherwise a drive=0 request.
		    			if (camo.s_move.equals("nav.home")) cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=17"); else { cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=0"); }
		    			camo.command = null; camo.s_move = "";
		    		}
		    		else if (camo.command.equals("zoom") && camo.value.equals("wide")) {
		    			// "zoom wide" runs a sequence. If any motion is in progress, action 17 is
		    			// sent. Then the light is turned off if it is on. Each of those steps
		    			// raises the wait to 1500 ms.
		    			if (!camo.s_move.equals("")) { cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=17"); waitTimeMillis = 1500; }	// HOME	    			
		    			if (camo.s_light.equals("on")) { 
		    				cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=19&LIGHT=0");	
		    				camo.s_light = "off";
		    				waitTimeMillis = 1500;
		    			} 
		    			
		    			// The action chosen depends on whether this camera's SystemState report
		    			// text contains "BAT:CH": action 13 when it is absent, action 14 when it
		    			// is present.
		    			if (SystemState.cameraReportGet(camIndex).indexOf("BAT:CH") == -1)	{ // battery not charging		    
		    				cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=13"); // not charging		    			
		    			} else {
		    				cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=14"); // charging		    			
		    			}
		    			
		    			// After this sequence the head position is recorded as "down", so the next
		    			// "focus near" moves it to "middle".
		    			camo.command = null; camo.s_move = ""; camo.s_headpos = "down";
		    			camo.time = System.currentTimeMillis();		    			
		    		} 
		    		else if (camo.command.equals("move") && camo.value.equals("left")) {
		    			// "move left" is used as a light toggle. It flips s_light and sends the
		    			// matching LIGHT value, without any motion.
		    			if (camo.s_light.equals("on")) { 
		    				cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=19&LIGHT=0");
		    				camo.s_light = "off";
		    			} else {
		    				cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=19&LIGHT=1");
		    				camo.s_light = "on";
		    			}
		    			camo.command = null;
		    			camo.time = System.currentTimeMillis();
		    		}
		    		else if (camo.command.equals("move") && camo.value.equals("right")) {
		    			// "move right" sends its drive request only when no motion is in progress,
		    			// and records no motion itself.
		    			if (camo.s_move.equals("")) cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=18&speed=2&angle=15");
		    			camo.command = null;
		    			camo.time = System.currentTimeMillis();
		    		}
		    		else if (camo.command.equals("move") && camo.value.equals("up")) {
		    			cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=1&speed=1");
		    			camo.command = null; camo.s_move = "move.up";		    		
		    			camo.time = System.currentTimeMillis();
		    		}
		    		else if (camo.command.equals("move") && camo.value.equals("down"))	{ 
		    			cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=2&speed=1");
		    			camo.command = null; camo.s_move = "move.down";	    		
		    			camo.time = System.currentTimeMillis();
		    		}
		    		else if (camo.command.equals("zoom") && camo.value.equals("tele")) { 
		    			cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=18&speed=1");
		    			camo.command = null; 		    			
		    			camo.time = System.currentTimeMillis();
		    		}
		    	    else if (camo.command.equals("focus") && camo.value.equals("far")) { 
		    	    	cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=17&speed=1");		    		
		    			camo.command = null; 
		    			camo.time = System.currentTimeMillis();
		    		}
		    	    else if (camo.command.equals("focus") && camo.value.equals("near")) {
		    	    	// "focus near" cycles the head position: middle goes to up (drive 11), up
		    	    	// goes to down (drive 12), and any other value goes to middle (drive 13).
		    	    	// Starting from "down", three presses give middle, up, down.
		    	    	if (camo.s_headpos.equals("middle")) { 
		    	    			cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=11");
		    	    			camo.s_headpos = "up";
		    	    	} else if (camo.s_headpos.equals("up")) { 
		    	    			cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=12");
		    	    			camo.s_headpos = "down";
		    	    	} else {
		    	    		cameraCommandGenericHttpPost ("/rev.cgi", "Cmd=nav&action=18&drive=13");
		    	    		camo.s_headpos = "middle";
		    	    	}
		    			camo.command = null;
		    			camo.time = System.currentTimeMillis();
		    		}
		    	}
	    	
		    	// The recording trigger fires only when motion starts or stops, with moving
		    	// remembering the last state. Starting passes 120 where stopping passes
		    	// Configuration.CamerasRecordingMotionTriggerSeconds.
		    	if (camo.s_move.length() > 0) {
		    		if (!moving) {
		    			moving = true;
		    			SystemState.cameraRecTrigger(camName, null, camIndex, "Motion Command", 120, false);
		    		}
		    	}
		    	else {
		    		if (moving) {
		    			moving = false;
		    			SystemState.cameraRecTrigger(camName, null, camIndex, "Motion Command", Configuration.CamerasRecordingMotionTriggerSeconds, false);
		    		}
		    	}	    	    		 	
	    	}   
	    	else if (camo.type == 8) { // IndexTeam Nuevis
	    		// A single request stops move, zoom and focus together. This is why the focus
	    		// commands below also record s_move.
	    		if ((camo.command.equals("clear")) || (camo.command.equals("move") && camo.value.equals("stop"))) { 
		    		cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?mode=ptz&move=stop&zoom=stop&focus=stop");
		    		camo.command = null; camo.s_move = "";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("left")) {
		    		if (camo.single_step) {
		    			// Single-step mode sends a relative pan or tilt of 4. Otherwise a
		    			// continuous move at speed 3 runs until clear, with direction words
		    			// swapped when inverted.
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?pan=" + (ptzinvertedcontrol?"4":"-4"));
		    			camo.command = null;
		    		}
		    		else {
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?mode=ptz&speed=3&move=" + (ptzinvertedcontrol?"right":"left"));
		    			camo.command = null; camo.s_move = "move.left";
		    			camo.time = System.currentTimeMillis();
		    		}
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("right")) {
		    		if (camo.single_step) {
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?pan=" + (ptzinvertedcontrol?"-4":"4"));
		    			camo.command = null;
		    		}
		    		else {
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?mode=ptz&speed=3&move=" + (ptzinvertedcontrol?"left":"right"));
		    			camo.command = null; camo.s_move = "move.right";
		    			camo.time = System.currentTimeMillis();
		    		}
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("up")) {
		    		if (camo.single_step) {
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?tilt=" + (ptzinvertedcontrol?"-4":"4"));
		    			camo.command = null; 
		    		}
		    		else {
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?mode=ptz&speed=3&move=" + (ptzinvertedcontrol?"down":"up"));
		    			camo.command = null; camo.s_move = "move.up";
		    			camo.time = System.currentTimeMillis();
		    		}
		    	}
		    	else if (camo.command.equals("move") && camo.value.equals("down"))	{ 
		    		if (camo.single_step) {
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?tilt=" + (ptzinvertedcontrol?"4":"-4"));
		    			camo.command = null; 
		    		}
		    		else {
		    			cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?mode=ptz&speed=3&move=" + (ptzinvertedcontrol?"up":"down"));
		    			camo.command = null; camo.s_move = "move.down";
		    			camo.time = System.currentTimeMillis();
		    		}
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("tele")) { 
		    		// Zoom runs continuously at speed 1 until a clear sends the combined stop.
		    		cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?speed=1&zoom=in");
		    		camo.command = null; camo.s_move = "zoom.tele";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("zoom") && camo.value.equals("wide")) { 
		    		cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?speed=1&zoom=out");
		    		camo.command = null; camo.s_move = "zoom.wide";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("far")) { 
		    		cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?focus=far");
		    		// A focus motion is recorded in s_move so that clear stops it. Since it starts
		    		// with neither "move." nor "zoom.", repeat passes do not pick it up.
		    		camo.command = null; camo.s_move = "focus.far";
		    		camo.time = System.currentTimeMillis();
		    	}
		    	else if (camo.command.equals("focus") && camo.value.equals("near")) {
		    		cameraCommandGenericHttpGet("/cgi-bin/ptz.cgi?focus=near");
		    		camo.command = null; camo.s_move = "focus.near";
		    		camo.time = System.currentTimeMillis();
		    	}		    		    	    		 	
	    	}    	
	    	else if (camo.type == 0) { // None
	    		// A camera without control just discards any command.
	    		camo.command = null;
	    	}
	   	} catch (Exception e) { /* catch move commands - never stop dispatcher loop */ }
		
	   	// Whatever wait was chosen before any failure is returned, because the catch above absorbs
	   	// errors so the loop keeps running.
	   	return waitTimeMillis;
	}
	
	/**
	 * Sends a GET for the given path and query on this camera's host, with the stored user and
	 * password.
	 */
	private void cameraCommandGenericHttpGet (String data) throws Exception {
		URL commandUrl;
		// Any failure, whether building the URL or sending the request, is dropped here. The
		// caller's state changes therefore stand even when the camera does not answer.
		try {
			// The explicit port is used only when the configured URL had one. For example, a URL
			// without a port gives -1 and uses the three-argument constructor.
			if (port > 0) commandUrl = new URL(protocol, host, port, data); else commandUrl = new URL(protocol, host, data);			
			util.httpGet(commandUrl,user,password);
	    	} catch (Exception e) { }		
	}
	
	/**
	 * Same as the GET helper, except that data is sent as the POST body to the given path, and
	 * failures are likewise dropped.
	 */
	private void cameraCommandGenericHttpPost (String url, String data) throws Exception {
		URL commandUrl;
	   	try {
	   		if (port > 0) commandUrl = new URL(protocol, host, port, url); else commandUrl = new URL(protocol, host, url);
	   		util.httpPost(commandUrl,data,user,password);
	   	} catch (Exception e) { }
	}	
}
