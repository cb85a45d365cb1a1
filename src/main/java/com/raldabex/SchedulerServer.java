/*
 * Runs one scheduler group on its own thread. It copies the group's name-to-interval table from
 * Configuration.schedulerGroups, then ticks at a step that is the gcd of all intervals, capped at
 * 60000 ms. On each tick it calls userCode.SchedulerEvent for every entry that is due. When
 * Configuration.schedulerGroupsRefresh changes, the table is read again. The thread ends when the
 * group is missing or empty, when quit is set or on any exception.
 */
package com.raldabex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class SchedulerServer extends Thread 
{
	public long heartbeat = 0;
	public boolean quit;
	public String group = null;
	
	
	public SchedulerServer(String group) 
	{
		this.group = new String(group);
	}
	
	
	/**
	 * Euclid's method: gcd(45000, 30000) is 15000.
	 */
	private static long gcd(long a, long b) 
	{
	    if (b == 0) return a;
	    return gcd(b, a % b);
	}
	
	
	public void run() 
	{
		class pollingdetails
		{
			String name;
			int interval;
			long timestamp;
			
			pollingdetails(String name, int interval) 
			{
				this.name = new String(name);	
				this.interval = interval;	
				this.timestamp = 0;	
			}
		}
		Vector<pollingdetails> pollingvector = new Vector<pollingdetails>();
		
		long sleepmillis = -1;
		long shedrefreshts = 0;
		
		raldabex.messageLog("Scheduler - started [" + group + "]");
		
		while(!quit) 
		{
			try 
			{
				pollingvector.clear();
				
				synchronized(Configuration.schedulerGroups)
				{
					Hashtable<String, Integer> scheds = Configuration.schedulerGroups.get(group);

					if ((scheds == null) || (scheds.size() <= 0)) { quit = true; break; }

					Enumeration<String> esched = scheds.keys();

					while (esched.hasMoreElements())
					{
						String sched = esched.nextElement();
						int interval = scheds.get(sched);

						pollingvector.add(new pollingdetails(sched, interval));

						// With intervals 30000 and 45000, the step starts at 30000 and then drops
						// to 15000.
						if (sleepmillis == -1)
						{
							if (interval >= 60000)
								sleepmillis = 60000;
							else if (interval >= 1)
								sleepmillis = interval;
							else
								sleepmillis = 1;
						}
						else
						{
							long divisor = gcd(interval, sleepmillis);
							if (divisor < sleepmillis) sleepmillis = divisor >= 1 ? divisor : 1;
						}
					}

					shedrefreshts = Configuration.schedulerGroupsRefresh;
				}
				
				long t = 0;
				
				while (!quit && (shedrefreshts == Configuration.schedulerGroupsRefresh))
				{
					heartbeat = System.currentTimeMillis();
					
					// t is the planned tick time. On the first pass t is 0, so t1 is negative and
					// t is set to the current time; a late tick also resets t rather than catching
					// up. Since the step is at most 60000 ms, t1 above 60000 happens only when the
					// clock reads earlier than the last tick.
					long t1 = sleepmillis + t - heartbeat;
					
					if (t1 > 60000)
					{
						raldabex.errorLog("Scheduler - Exception in thread loop [" + group + "] - off-scale time adjustment");
						quit = true;
					}
					else if (t1 > 0)
					{
						Thread.sleep(t1);
						t = t + sleepmillis;
					}
					else
					{
						t = heartbeat;
					}
	
					for (int i=0;i < pollingvector.size();i++)
					{
						pollingdetails item = pollingvector.elementAt(i);
						
						// Every timestamp starts at 0, so each entry fires on the first tick.
						if (item.timestamp <= t) 
						{
							item.timestamp = t + item.interval;
							userCode.SchedulerEvent(group, item.name);
						}
					}
				}
			}
			catch (Exception e) 
			{ 
				raldabex.errorLog("Scheduler - Exception in thread loop [" + group + "] - " + e.getLocalizedMessage()); 
				quit = true; 
			}
		}
		
		if (Configuration.verboseLog) raldabex.messageLog("Scheduler - quit [" + this.group + "]");
	}
}
