package com.raldabex;

// Helper class to keep track of operations while parsing the configuration file
class State {
int state = -1;
boolean matched = false;
boolean date_match = false;
boolean trigger_mode;
int line;

/**
 * Only trigger_mode is set here. The other fields start at -1, false and 0.
 */
State(boolean trigger_mode) {
   this.trigger_mode = trigger_mode;
}
}
