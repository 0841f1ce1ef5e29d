/*
 * Single thread group whose uncaughtException restarts any ReliableThread that dies, using the
 * subclass's recreate to build the replacement. A thread that ran for over a minute is replaced at
 * once with its retry count reset to zero. One that died sooner is replaced after a short delay
 * with the count raised by one. recreate may return null to stop the restarts.
 */
package com.meltavex.nexdef.livestreamer.util;

import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.util.TimerTask;

/**
* This ThreadGroup specifies rules for restarting threads on exceptions
*/
public class ReliableThreadGroup
  extends ThreadGroup
{
  private static final Log LOG = LogFactory.getLog(ReliableThreadGroup.class);

  private static final ReliableThreadGroup INSTANCE = new ReliableThreadGroup();

  private ReliableThreadGroup()
  {
    super("ReliableThreadGroup");
  }

  public static ReliableThreadGroup getInstance()
  {
    return INSTANCE;
  }

  // Invoked by the Java runtime when a thread in this group dies from an
  // uncaught exception. Reliable threads are recreated and restarted; the
  // restart is delayed when the thread failed soon after it started.
  public void uncaughtException(Thread t, Throwable ex)
  {
    LOG.warn("Reliable Thread threw an unexpected exception thread='" + t.getName() + "'", ex);
    if(t instanceof ReliableThread)
    {
      ReliableThread rt = (ReliableThread)t;
      // Age is measured from startTimeMillis, which the constructor sets and run may reset.
      if((System.currentTimeMillis()-rt.getStartTimeMillis()) > (60*1000L))
      {
        LOG.warn("Restarting Reliable Thread '" + t.getName() + "'");
        final Thread newThread = rt.recreate(rt, ex, 0);
        if(newThread == null)
          LOG.warn("Reliable Thread '" + t.getName() + "' elected to not be restarted");
        else
        {
          newThread.start();
          LOG.warn("Reliable Thread '" + t.getName() + "' has been restarted");
        }
      }
      else
      {
        // Threads that died with a count of 0, 1 or 2 wait 50 ms; from 3 on they wait 500 ms.
        int delay       = 50;
        int retryCount  = rt.getRetryCount();

        // Back off longer once the thread keeps failing right after a restart
        if(retryCount > 2)
          delay = 500;

        final Thread newThread = rt.recreate(rt, ex, retryCount+1);
        if(newThread == null)
          LOG.warn("Reliable Thread '" + t.getName() + "' elected to not be restarted");
        else
        {
          LOG.warn("Reliable Thread '" + t.getName() + "' will be restarted in " + delay + "ms");
          Utilities.getTimer().schedule(new TimerTask(){
            private Runnable runnable = new Runnable(){
              public void run(){
                newThread.start();
                LOG.warn("Reliable Thread '" + t.getName() + "' has been restarted");
              }
            };
            // The timer task only hands the start off to the cached executor.
            public void run(){Utilities.getCachedThreadExecutor().execute(runnable);}
          }, delay);
        }
      }
    }
    else
    {
      LOG.warn("Thread '" + t.getName() + "' is not a reliable thread so letting it die");
    }
  }

  /**
   * Base class that places every instance in the shared group, so its uncaught exceptions reach
   * uncaughtException.
   */
  public static abstract class ReliableThread
    extends Thread
  {
    private int  retryCount     = 0;
    private long startTimeMillis= -1;

    protected ReliableThread(String name, int retryCount)
    {
      super(getInstance(), name);
      startTimeMillis   = System.currentTimeMillis();
      this.retryCount   = retryCount;
    }

    protected ReliableThread(String name)
    {
      this(name, 0);
    }

    /**
     * Builds the replacement for t after cause; returning null means no restart.
     */
    protected abstract ReliableThread recreate(ReliableThread t, Throwable cause, int retryCount);

    protected int getRetryCount()
    {
      return retryCount;
    }

    protected long getStartTimeMillis()
    {
      return startTimeMillis;
    }

    /**
     * Lets run restart the age clock when it actually begins.
     */
    protected void setStartTimeMillis(long startTimeMillis) 
    {
      this.startTimeMillis = startTimeMillis;
    }
  }
}
