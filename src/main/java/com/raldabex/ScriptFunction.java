/*
 * Validates a script event function's name and parameter count and records where it was defined,
 * giving each accepted name a fixed integer id for fast dispatch. The constructor compares the
 * name case-insensitively against a fixed chain of event names. Each name requires an exact
 * parameter count, and a match with the right count sets id. An unknown name and a known name with
 * the wrong count both throw the same Exception carrying FUN_NAME_ERROR, so the message cannot
 * tell the two apart. Ids run from 1 to 37, each used by exactly one name.
 */
package com.raldabex;

// Script event function definition, mapped to an integer function id.
class ScriptFunction {
   int id;                  // Function ID use for fast loookup
   String filename;         // File Name where function was defined
   int line;                // Line number of the function definition
   String[] params;         // Array with parameter names
   String body;             // Block of script code with the function body

   /**
    * Single message shared by every rejection in the constructor, whether the name is unknown or
    * the parameter count does not match.
    */
   static final String FUN_NAME_ERROR = "unknown script function name";

   /**
    * The name only selects the id and is not stored. A null function throws NullPointerException
    * at the first comparison, and params must be non-null once a name matches, since its length is
    * read. Example: ("timeevent", f, 10, {"t"}, b) matches TimeEvent case-insensitively and gets
    * id 5, while ("TimeEvent", f, 10, {"a","b"}, b) throws.
    */
   ScriptFunction(String function, String filename, int line, String[] params, String body) throws Exception {
      // Fields are set before validation; when the constructor throws, no instance is returned, so
      // these assignments have no lasting effect.
      this.filename = filename;
      this.line = line;
      this.params = params;
      this.body = body;

      // StartupEvent is the only event that takes no parameters; declaring any parameter makes it
      // fail.
      if(function.equalsIgnoreCase("StartupEvent")) {
         if(params.length != 0) throw new Exception(FUN_NAME_ERROR);
         this.id = 1;
      } else 
      if(function.equalsIgnoreCase("haActiveEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 2;
      } else
      if(function.equalsIgnoreCase("DmxStartupEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 3;
      } else
      if(function.equalsIgnoreCase("IOStartupEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 4;
      } else      
      if(function.equalsIgnoreCase("TimeEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 5;
      } else
      if(function.equalsIgnoreCase("SunPositionEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 6;
      } else
      if(function.equalsIgnoreCase("PowerEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 7;
      } else
      if(function.equalsIgnoreCase("DmxEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 8;
      } else
      if(function.equalsIgnoreCase("IOEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 9;
      } else
      if(function.equalsIgnoreCase("varEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 10;
      } else
      if(function.equalsIgnoreCase("SlimPowerEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 11;
      } else
      if(function.equalsIgnoreCase("CameraMotionEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 12;
      } else
      if(function.equalsIgnoreCase("CameraViewEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 13;
      } else
      if(function.equalsIgnoreCase("CameraCommandEvent")) {
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 14;
      } else
      if(function.equalsIgnoreCase("LocationEvent")) {
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 15;
      } else
      if(function.equalsIgnoreCase("SlimStatusEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 16;
      } else
      if(function.equalsIgnoreCase("SlimVolumeEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 17;
      } else
      if(function.equalsIgnoreCase("IREvent")) {
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 18;
      } else
      if(function.equalsIgnoreCase("UserTimerEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 19;
      } else
      if(function.equalsIgnoreCase("PBXCallEvent")) {
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 20;
      } else
      if(function.equalsIgnoreCase("WebRootRequestEvent")) {
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 21;
      } else
      if(function.equalsIgnoreCase("DaylightEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 22;
      } else
      if(function.equalsIgnoreCase("programTimerEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 23;
      } else
      if(function.equalsIgnoreCase("SchedulerEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 24;
      } else
      if(function.equalsIgnoreCase("DmxFilter")) {
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 25;
      } else
      if(function.equalsIgnoreCase("userCommand")) {
         // userCommand and userSubmit both require four parameters but keep distinct ids, 26 and
         // 29.
         if(params.length != 4) throw new Exception(FUN_NAME_ERROR);
         this.id = 26;
      } else
      if(function.equalsIgnoreCase("ModbusEvent")) {
         if(params.length != 4) throw new Exception(FUN_NAME_ERROR);
         this.id = 27;
      } else
      if(function.equalsIgnoreCase("uiClearEvent")) {
         if(params.length != 1) throw new Exception(FUN_NAME_ERROR);
         this.id = 28;
      } else      
      if(function.equalsIgnoreCase("userSubmit")) {
         if(params.length != 4) throw new Exception(FUN_NAME_ERROR);
         this.id = 29;
      } else           
      if(function.equalsIgnoreCase("pageEvent")) {
         if(params.length != 5) throw new Exception(FUN_NAME_ERROR);
         this.id = 30;
      } else      
      if(function.equalsIgnoreCase("loginEvent")) {
         // Ids are not in source order from here on: loginEvent and logoutEvent get 34 and 35, and
         // the branches below assign 31, 32, 37, 33 and 36. Ids must be looked up by name rather
         // than inferred from a branch's position in this chain.
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 34;
      } else
      if(function.equalsIgnoreCase("logoutEvent")) {
         if(params.length != 4) throw new Exception(FUN_NAME_ERROR);
         this.id = 35;
      } else           

      if(function.equalsIgnoreCase("httpCallEvent")) {
         if(params.length != 3) throw new Exception(FUN_NAME_ERROR);
         this.id = 31;
      } else      
      if(function.equalsIgnoreCase("SysLogEvent")) {
         if(params.length != 2) throw new Exception(FUN_NAME_ERROR);
         this.id = 32;
      } else      
      if(function.equalsIgnoreCase("httpRawEvent")) {
         // httpRawEvent needs exactly ten parameters, the second-largest count in the list.
         if(params.length != 10) throw new Exception(FUN_NAME_ERROR);
         this.id = 37;
      } else          
      if(function.equalsIgnoreCase("LocationBeaconEvent")) {
         if(params.length != 6) throw new Exception(FUN_NAME_ERROR);
         this.id = 33;                  
      } else      
      if(function.equalsIgnoreCase("LocationGeoEvent")) {
         // LocationGeoEvent has the largest required count, thirteen. Falling past this branch
         // means no name matched, and the final throw runs.
         if(params.length != 13) throw new Exception(FUN_NAME_ERROR);
         this.id = 36;                  
      } else            
      throw new Exception(FUN_NAME_ERROR);
   }
}
