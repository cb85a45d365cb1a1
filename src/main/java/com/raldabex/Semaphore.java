/*
 * Single-permit lock whose waiters are woken in priority order and whose waiting queue is capped.
 * acquire takes the permit at once when it is free and nobody is queued; otherwise it queues a
 * per-call QueueItem and waits on that item's own monitor. release frees the permit and polls one
 * item, setting its notified flag before notifying it. The woken thread rechecks available under
 * the queue lock and requeues itself if another thread took the permit first. Each successful
 * acquire must be paired with one release.
 */
package com.raldabex;

import java.util.PriorityQueue;

public class Semaphore {
   /**
    * One waiter. notified is set under the item's own monitor, so a wakeup that arrives before
    * wait is entered is not lost.
    */
   private class QueueItem implements Comparable<QueueItem> {
      int priority;
      boolean notified;
      
      public QueueItem(int priority) {
         this.priority = priority;
      }

      @Override
      public int compareTo(QueueItem o) {
         // PriorityQueue is a min-heap, so the item with the smallest priority value is polled
         // first; with priorities 5 and 2 queued, the 2 is woken.
         return priority-o.priority;
      }     
      
      @Override
      public boolean equals(Object o) {
          // Identity equality makes queue.remove take out exactly this waiter, even when others
          // share its priority.
          if (this == o)
              return true;
          else
             return false;
      }      
   }

   private int limit;
   private boolean available = true;
   /**
    * Also the monitor guarding available, so every read and write of the permit happens under it.
    */
   private PriorityQueue<QueueItem> queue = new PriorityQueue<QueueItem>();

  /**
   * constructor
   * @param limit maximum number of threads allowed to wait in the queue
   */
  public Semaphore(int limit) {
     this.limit = limit;
  }


  /**
   * If the current thread is interrupted, then an exception will be thrown and
   * the lock will be removed from the queue.
   * Returns false if the waiting queue is full.
   *
   * @throws InterruptedException
   *         On interruption
   */
  public boolean acquire(int priority) throws InterruptedException {
     QueueItem lock;
     synchronized (queue) {
        if (available && queue.isEmpty()) {
              available = false;
              return true;
          }
          lock = new QueueItem(priority);          
          // Refused when limit waiters are already queued; with limit 0, any call that cannot take
          // the permit at once returns false.
          if (queue.size() >= limit)
             return false;
          queue.add(lock);
      }
      while (true) {
          synchronized (lock) {
              try {
                  while (!lock.notified)
                      lock.wait();
              }
              catch (InterruptedException ie) {
                  synchronized (queue) {
                      // If the item is no longer queued, release already polled it and handed it
                      // the wakeup. Calling release again passes that wakeup on, so the next
                      // waiter is not stranded.
                      if (!queue.remove(lock) && available)
                          release();
                      throw ie;
                  }
              }
          }
          synchronized (queue) {
              if (! available) {
                 lock.notified = false;
                 queue.add(lock);
                 continue;
              }
              available = false;
              return true;
          }
      }
  }
  
  public boolean acquire(int priority, long timeout) throws InterruptedException {
     QueueItem lock;     
     long ts;
     synchronized (queue) {
         if (available && queue.isEmpty()) {
             available = false;
             return true;
         }         
         lock = new QueueItem(priority);          
         if (queue.size() >= limit)
            return false;
         ts = System.currentTimeMillis();
         queue.add(lock);
     }
     

     while (true) {
        synchronized (lock) {
           // Remaining wait is the timeout minus the time since queueing; for example, timeout
           // 1000 with 400 ms gone waits at most 600 ms.
           long wtime = timeout -(System.currentTimeMillis()-ts);
           if(wtime > 0) {
              try {
                 if (!lock.notified)
                    lock.wait(wtime);  		 
              }
              catch (InterruptedException ie) {
                 synchronized (queue) {                      
                    if (!queue.remove(lock) && available)
                       release();
                    throw ie;
                 }
              }
           } else {
              synchronized (queue) {
                 if (!queue.remove(lock) && available)
                    release();
              }
              return false;
           }
        }
        synchronized (queue) {
           if (! available) {
              // A waiter that timed out of wait without notification is still queued, so it is
              // re-added only when release had polled it.
              if (lock.notified) {
                 lock.notified = false;
                 queue.add(lock);
              }
              continue;
           }
           available = false;
           return true;
        }
     }
   }    

  /**
   * Marks the semaphore as available and wakes up the highest priority waiting thread, if any.
   */
   public void release()
   {
      synchronized (queue) {
        available = true;
        QueueItem lock = queue.poll();  
          
        if (lock != null) {
           synchronized (lock) {
              lock.notified = true;
              try { lock.notify(); } catch(Exception ex) {}
           }
        } 
      }
   }
}
