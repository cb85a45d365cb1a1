/*
 * Detects a steady leak from a rising counter per name. Each update compares the latest rise with
 * the previous one in size and elapsed time. Matching rises mark the pattern stable, and staying
 * stable past the period makes it active. Fluctuation, no change or a falling value clears it.
 * Records live in a static map, and each one is locked while it changes.
 */
package com.raldabex;

import java.util.Hashtable;

public class LeakDetector {

	/**
	 * One Leak per name, created on first lookup and never removed; get locks the map.
	 */
	private static Hashtable<String,Leak> data = new Hashtable<String,Leak>();
	
	public static void clear(String name) {
		try{
			clear(get(name));
		} catch (Exception e) {}
	}

	
	/**
	 * Resets the learned pattern but keeps period, deviation, sample interval and the active flag,
	 * so callers clear active themselves.
	 */
	private static void clear(Leak leak) {
		try{
			synchronized(leak){
				leak.valueTimestamp = 0;
				leak.value = 0;
				leak.stableTimestamp = 0;
				leak.quantity = 0;
				leak.time = 0;
				leak.stable = false;
			}
		} catch (Exception e) {}
	}

	
	/**
	 * Period is given in seconds and stored in ms, e.g. "60" gives 60000. Deviation is a
	 * percentage scaled by 4/100, e.g. "5" gives 0.2. Zero or negative disables the detector and
	 * returns false, as does an unknown param or an unparsable value.
	 */
	public static boolean options(String name, String param, String value) {
		try{
			if(param.equals("period")){
				int speriod = Integer.parseInt(value);
				if(speriod > 0){
					Leak leak = get(name);
					leak.period = speriod * 1000;
					if (Configuration.verboseLog)
						raldabex.messageLog("Leak Detector ["+name+"] - Period set to : "+speriod+" seconds");
					return true;
				}else{
					Leak leak = get(name);
					leak.period = 0;
					clear(leak);
					if (Configuration.verboseLog)
						raldabex.messageLog("Leak Detector ["+name+"] - Disabled");
					return false;
				}
			}else if(param.equals("deviation")){
				float deviation = Float.parseFloat(value);
				if(deviation > 0){
					get(name).deviation = 4*(deviation/100);
					if (Configuration.verboseLog)
						raldabex.messageLog("Leak Detector ["+name+"] - Deviation set to : "+deviation);
					return true;
				}else{
					Leak leak = get(name);
					leak.deviation = 0;
					clear(leak);
					if (Configuration.verboseLog)
						raldabex.messageLog("Leak Detector ["+name+"] - Disabled");
					return false;
				}
			}else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	
	/**
	 * Returns TRUE or FALSE only when the active flag changes, otherwise null.
	 */
	public static Boolean update(String name, double value){
		long now = System.currentTimeMillis();
		boolean lastActive;
		Leak leak = null;
		try{
			leak = get(name);
			// Runs outside the lock; a disabled detector reports FALSE once if it was active, then
			// null.
			if(leak.deviation == 0 || leak.period == 0){	// Disabled leaks
				if(leak.active){
					leak.active = false;
					return false;
				}else
					return null;
			}
			synchronized(leak) {
				lastActive = leak.active;
				if(leak.sampleTimestamp != 0){				// Check sampling interval
					// Interval is rounded to whole seconds; a new interval is adopted only on the
					// fourth differing sample in a row, which also clears the pattern.
					int newSampleInterval = 1000*(int)Math.round((double)(now-leak.sampleTimestamp)/1000);
					if(newSampleInterval != leak.sampleInterval){
						if(leak.sampleDeviationCounter > 2){
							leak.sampleDeviationCounter = 0;
							leak.sampleInterval = newSampleInterval;
							clear(leak);
							leak.active = false;
							if (Configuration.verboseLog)
								raldabex.messageLog("Leak Detector ["+leak.name+"] - Sample interval reset to : "+
										leak.sampleInterval+" milliseconds");
						}else
							leak.sampleDeviationCounter++;
					}else
						leak.sampleDeviationCounter = 0;
				}
				leak.sampleTimestamp = now;

				if(value > 0){								// Process only positive values
					if(leak.valueTimestamp > 0){
						// The cast truncates, so a rise from 10.0 to 10.7 counts as 0 and
						// leak.value stays 10.0, letting fractions add up until the difference
						// reaches 1.
						int quantity = (int)(value - leak.value);
						if(quantity > 0){					// Increasing input value
							long time = now - leak.valueTimestamp;
							if(leak.quantity == 0){			// Brand new leak detected / clear
								leak.quantity = quantity;
								leak.time = time;
							} else if(Math.abs(leak.quantity - quantity) > (leak.deviation/2)){	// Flush if flow fluctuation
								if(leak.stable)
									if (Configuration.verboseLog)
										raldabex.messageLog("Leak Detector ["+leak.name+"] - Reset on quantity fluctuation");
								clear(leak);
								leak.active = false;
							} else if(Math.abs(leak.time - time) > (leak.deviation * leak.sampleInterval)){	// Flush if time fluctuation
								if(leak.stable)
									if (Configuration.verboseLog)
										raldabex.messageLog("Leak Detector ["+leak.name+"] - Reset on period fluctuation");
								clear(leak);
								leak.active = false;
							}else{
								if(leak.stable){
									// Active on the first matching rise after staying stable
									// longer than period, e.g. 1200000 ms after stableTimestamp.
									if((now - leak.stableTimestamp) > leak.period){
										if(! leak.active){
											leak.active = true;
										}
									}
								}else{
									if (Configuration.verboseLog)
										raldabex.messageLog("Leak Detector ["+leak.name+"] - Stable: "+
												leak.quantity+"/"+leak.time);
									leak.stable = true;
									leak.stableTimestamp = now;
								}
							}
							leak.valueTimestamp = now;
							leak.value = value;
						}else if(leak.active && quantity == 0 && (now - leak.valueTimestamp) > (2 * leak.time)){	// Flush if no change
							if(leak.stable)
								if (Configuration.verboseLog)
									raldabex.messageLog("Leak Detector ["+leak.name+"] - Reset on no change");
							clear(leak);
							leak.active = false;
						}else if(quantity < 0){							// Input value reset, flush flag
							clear(leak);
							leak.active = false;
							if (Configuration.verboseLog)
								raldabex.messageLog("Leak Detector ["+leak.name+"] - Reset on negative input value change");
						}
					}else {								// First time use, record timestamp and value
						leak.valueTimestamp = now;
						leak.value = value;
					}
				}
			}
			// Only transitions are logged and returned.
			if(leak.active ^ lastActive){
				raldabex.messageLog("Leak Detector ["+leak.name+"] - "+(leak.active ? "Active" : "Standby"));
				return leak.active;
			}else
				return null;
		} catch (Exception e) {
			if(leak != null)
				raldabex.messageLog("Leak Detector ["+leak.name+"] - Exception : "+e);
			return null;
		}
	}


	/**
	 * An unknown name creates a new inactive record; a null name throws inside Hashtable and
	 * yields false.
	 */
	public static boolean isactive(String name) {
		try{
			return get(name).active;
		} catch (Exception e) {
			return false;			
		}
	}
	

	private static Leak get(String name) {
		synchronized(data){
			if(!data.containsKey(name)){
				Leak l = new Leak(name);
				data.put(name,l);
				return l;
			}
			return data.get(name);
		}
	}

	
}
