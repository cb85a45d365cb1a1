/*
 * Mutable per-name LeakDetector state: settings (period in ms, scaled deviation), the last value,
 * learned step and time, and stable/active flags.
 */
package com.raldabex;

class Leak {
	String name = null;
	int period = 1200000;
	float deviation = 2.0F;
	long sampleTimestamp = 0;
	int sampleInterval = 0;
	int sampleDeviationCounter = 0;
	long valueTimestamp = 0;
	double value = 0;
	long stableTimestamp = 0;
	int quantity = 0;
	long time = 0;
	boolean stable = false;
	boolean active = false;
	
	Leak(String name) {
		this.name = new String(name);
	}
}
