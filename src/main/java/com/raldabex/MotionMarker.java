/*
 * Plain holder pairing a frame number with a time.
 */
package com.raldabex;

class MotionMarker {
	long frame;
	long time;
	MotionMarker(long frame, long time){
		this.frame = frame;
		this.time = time;
	}
}
