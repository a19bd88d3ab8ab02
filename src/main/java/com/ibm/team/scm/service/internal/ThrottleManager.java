/*
 * Limits concurrent compare operations by counting holders of one shared token. Callers get the
 * lazily created singleton, call acquire with a service that supplies the limit, and pass the
 * result to release when done; null means no slot was granted. A limit of zero or less admits
 * everyone, while other callers poll every 100 ms for about 15 minutes.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;

/**
 * Throttle manager that prevents us from allowing too many concurrent compare operations.
 */
public final class ThrottleManager
{
   private static final long TIMEOUT = 15 * 60 * 1000;   // 15 minutes
   /**
    * Every successful caller gets this same object, and release decrements only when handed it.
    */
   private static final Object TOKEN = new Object();
   private static ThrottleManager INSTANCE;

   private final Object lock = new Object();
   private int count = 0;

   public static synchronized ThrottleManager getInstance()
   {
      if (INSTANCE == null)
      {
         INSTANCE = new ThrottleManager();
      }
      return INSTANCE;
   }

   private ThrottleManager()
   {
      super();
   }

   public Object acquire(AbstractService service)
   {
      return acquire(service.getService(IInternalScmService.class).getMaximumCompareRequests()) ? TOKEN : null;
   }

   private boolean acquire(int maxCompareRequests)
   {
      long waitSofar = 0;
      synchronized (lock)
      {
         if (maxCompareRequests <= 0 || count + 1 <= maxCompareRequests)
         {
            count++;
            return true;
         }
      }
      while (true)
      {
         if (waitSofar > TIMEOUT)
         {
            return false;
         }
         try
         {
            Thread.sleep(100);
            waitSofar += 100;
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return false;
         }
         synchronized (lock)
         {
            // The check and increment share one lock block so two pollers cannot both take the
            // last slot.
            if (count + 1 > maxCompareRequests)
               continue;
            count++;
         }
         return true;
      }
   }

   public void release(Object token)
   {
      // A null from a failed acquire is ignored, so the count never drops for a slot that was
      // never taken.
      if (token != TOKEN)
         return;

      synchronized (lock)
      {
         count--;
      }
   }

}
