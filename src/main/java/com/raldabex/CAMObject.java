/*
 * Holds per-camera PTZ state. The constructor reads the camera's configured PTZ and type strings
 * to pick numeric type and model codes, and whether moves go through a command dispatcher and are
 * repeated. updateVirtualPTZCoordinates turns zoom, pan and tilt into a crop rectangle inside a
 * vptz_xmax by vptz_ymax frame.
 */
package com.raldabex;

class CAMObject {

  int cameraid;		// Camera ID
  int type;			// Camera PTZ type
  int model;			// Camera PTZ hardware model
  String command;	// Current move command string
  String value;		// Current move command value
  boolean single_step;	// Single step iteration
  String s_move;		// Current programmed move
  String s_light;		// Current led control
  String s_headpos;	// Current headpos control
  int s_zoom;			// Current zoom setting
  int s_pan;			// Current pan setting
  int s_tilt;			// Current tilt setting
  int vptz_sx1;		// Virtual PTZ start/stop parameter
  int vptz_sx2;		// Virtual PTZ start/stop parameter
  int vptz_sy1;		// Virtual PTZ start/stop parameter
  int vptz_sy2;		// Virtual PTZ start/stop parameter
  int vptz_xmax;		// Virtual PTZ width parameter
  int vptz_ymax;		// Virtual PTZ height parameter
  boolean command_dispatcher;
  boolean command_repeat;
  long time;		// Last movement time

  CAMObject(int camera) {

	cameraid = camera;
	// Both lookups use the camera index into parallel Configuration vectors; PTZ names are matched
	// case-insensitively.
	String ptztype = (String)Configuration.CamerasPTZ.elementAt(camera);
        String modeltype = (String)Configuration.CamerasType.elementAt(camera);
	command = null;
	value = null;
	s_move = "";
	s_light = "";
	s_headpos = "";
	single_step = false;
	time = (long)0;

	if(ptztype == null) {
	  type = -1; model = -1; command_dispatcher = false; command_repeat = false;
	}
	else if(ptztype.equalsIgnoreCase("axis")) {							
          type = 1; model = 1; command_dispatcher = true; command_repeat = false;
	}
	else if(ptztype.equalsIgnoreCase("axis-vptz")) {
          type = 6; model = 6; command_dispatcher = true; command_repeat = true;
	}
	else if(ptztype.equalsIgnoreCase("panasonic")) {						
          type = 2; model = 2; command_dispatcher = true; command_repeat = true;
	}
	else if(ptztype.equalsIgnoreCase("panasonic-wv")) {					
          type = 3; model = 3; command_dispatcher = true; command_repeat = true;
	}
	else if(ptztype.equalsIgnoreCase("rovio")) {							
          type = 4; model = 4; command_dispatcher = true; command_repeat = true;
	}
	else if(ptztype.equalsIgnoreCase("mobotix")) {						
          type = 5; model = 5; command_dispatcher = true; command_repeat = true;
	}
	else if(ptztype.equalsIgnoreCase("samsung23")) {
                type = 8; model = -1; command_dispatcher = true; command_repeat = false;
	}
	else if(ptztype.equalsIgnoreCase("user")) {
          type = 0; model = 0; command_dispatcher = false; command_repeat = false;
	}
	else if(ptztype.equalsIgnoreCase("vptz")) {
          // Virtual PTZ starts fully zoomed out and centred, which feeds
          // updateVirtualPTZCoordinates.
          type = 99; model = -1; // Virtual PTZ
          s_zoom = 1; s_tilt = 0; s_pan = 0;
          command_dispatcher = true; command_repeat = true;
	}
	else {
          type = -1; model = -1; command_dispatcher = false; command_repeat = false;
	}

        // Kinds that leave model at -1 take it from the camera type string instead: samsung1 gives
        // 7, samsung2 gives 8, and anything else stays -1.
        if(model == -1) {               
                                        
          if(modeltype.equalsIgnoreCase("samsung1"))
            model = 7;
          else if(modeltype.equalsIgnoreCase("samsung2"))
            model = 8;

        }
  }

  void updateVirtualPTZCoordinates() {
    try {
      // Zoom 1..20 maps linearly to a factor from 2 to 10. The half-size is (max+1)/factor, pan
      // and tilt -10..10 map the centre across 0..max, and the clamp keeps the rectangle inside
      // the frame. Example: xmax 639, ymax 479, zoom 20, pan and tilt 0 give factor 10, w2 64, h2
      // 48, centre 320,240, so x 256..384 and y 192..288.
      float zoomfactor = (float)(10 - 2) * (s_zoom - 1) / 19 + 2;
      int w2 = Math.round(((float)(vptz_xmax + 1) / zoomfactor));
      int h2 = Math.round(((float)(vptz_ymax + 1) / zoomfactor));
      int cx = Math.round(((float)(s_pan + 10) * (float)vptz_xmax) / 20);
      int cy = Math.round(((float)(s_tilt + 10) * (float)vptz_ymax) / 20);
      if(cx < w2) cx = w2; else if(cx > vptz_xmax - w2) cx = vptz_xmax - w2;
      if(cy < h2) cy = h2; else if(cy > vptz_ymax - h2) cy = vptz_ymax - h2;
      vptz_sx1 = cx - w2; vptz_sx2 = cx + w2;
      vptz_sy1 = cy - h2; vptz_sy2 = cy + h2;
    } catch(Exception e) { vptz_sy1 = 0; vptz_sx1 = 0; vptz_sx2 = vptz_xmax; vptz_sy2 = vptz_ymax; }
  }

}
