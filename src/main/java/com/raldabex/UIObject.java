/*
 * Holds a string value together with a long time stamp.
 */
package com.raldabex;

class UIObject {
	String value;
	long time;

	UIObject (String value, long time) {
		this.value = value;
		this.time = time;
	}
}
