/*
 * Runs a once-per-second loop that asks SystemState for due program timers and fires each one on a
 * pooled thread. Firing notifies user code and then evaluates events named "PROGRAMTIMER" plus the
 * timer name in upper case. A jump of more than ten seconds between ticks resets timer repeats
 * instead of firing.
 */
package com.raldabex;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ProgramTimer extends Thread 
{
    /**
     * A cached pool grows as needed, so a slow handler for one timer does not hold up the others.
     */
    private static final Executor exec=Executors.newCachedThreadPool();

    public void run()
    {
        long now, lastruntime=System.currentTimeMillis();

        raldabex.messageLog("Program Timer started");

        try
        {
            while(true)
            {
                sleep(1000);
                now=System.currentTimeMillis();

                // Math.abs makes clock jumps in both directions count. For example, a one-hour
                // jump gives a gap of about 3,600,000 ms, far above the 10,000 ms limit.
                if(Math.abs(now-lastruntime)>10000) // dst or other major time adjustment detected
                {
                    SystemState.programTimerRepeatResetAll();
                    raldabex.errorLog("Program Timer - Warning: off-scale time adjustment");
                }

                else
                {
                    // Returns null when no timer is due.
                    String[] pga = SystemState.programTimerDue();

                    if(pga!=null)
                    {
                        for(final String timername : pga)
                        {
                            // Timer "lights" becomes the event "PROGRAMTIMERLIGHTS".
                            final String n=timername.toUpperCase();

                            Runnable task=new Runnable()
                            {
                                public void run()
                                {
                                    // User code is notified first. Any exception it throws is
                                    // swallowed so that event evaluation still runs.
                                    String id=new String(n);

                                    // notify user code
                                     try { userCode.programTimerEvent(id); } catch(Exception e){}

                                     // evaluate events
                                     events.eventsExec("PROGRAMTIMER"+id, 0, 0, null);
                                }
                            };

                            // Handlers run off the loop thread, so the one-second tick keeps its
                            // pace.
                            exec.execute(task);
                        }
                    }
                }

                // Updated on every pass, including after a reset, so a single clock jump causes
                // only one reset.
                lastruntime=now;
            }
        }
        catch(Exception e){raldabex.errorLog("Exception in program timer main loop");}
    }
}
