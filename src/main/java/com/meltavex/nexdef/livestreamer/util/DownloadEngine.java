/*
 * Runs DownloadRequests one at a time, in arrival order, on a single daemon thread created when
 * the class loads. Requests enter through offer or put, and the thread takes them from the queue.
 * It keeps a failing request for another run when handleThrowable returns true. When that thread
 * dies, ReliableThreadGroup calls recreate, which hands over the running request if the request
 * agrees, and the new thread's start records itself for interrupt.
 */
package com.meltavex.nexdef.livestreamer.util;

import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DownloadEngine
{
  private static final Log LOG = LogFactory.getLog(DownloadEngine.class);

  private static final DownloadEngine INSTANCE = new DownloadEngine();

  private LinkedBlockingQueue queue       = new LinkedBlockingQueue();
  private List                sortedQueue = new ArrayList();
  private Thread              thread      = null;

  private DownloadEngine()
  {
    LOG.info("Starting DownloadEngine...");
    new DownloadThread().start();
    LOG.info("Finished Starting DownloadEngine");
  }

  public static DownloadEngine getEngine()
  {
    return INSTANCE;
  }

  public void interrupt()
  {
    // Interrupts the most recently started download thread.
    thread.interrupt();
  }

  public boolean offer(DownloadRequest req, long wait)
  {
    boolean rval        = false;

    for(long x=System.currentTimeMillis();wait>0;)
    {
      try{rval = queue.offer(req, wait, TimeUnit.MILLISECONDS);break;}
      catch(InterruptedException iEx){long y=System.currentTimeMillis();wait-=y-x;x=y;}
    }

    return rval;
  }

  public void put(final DownloadRequest req)
  {
    // Loops until the request is queued, ignoring interrupts.
    for(;;)
    {
      try{queue.put(req);break;}
      catch(InterruptedException iEx){}
    }
  }

  private DownloadRequest getNextRequest()
  {
    DownloadRequest rval = null;

    // Plain FIFO take; priorities are not consulted.
    while(rval == null)
    {
      try{rval=(DownloadRequest)queue.take();}
      catch(InterruptedException iEx){}
    }

    return rval;
  }

  public class DownloadThread
    extends ReliableThreadGroup.ReliableThread
  {
    private DownloadRequest req = null;

    private DownloadThread(int retryCount)
    {
      super("Download-Thread", retryCount);
      setDaemon(true);
    }

    private DownloadThread()
    {
      this(0);
    }

    public void start()
    {
      super.start();
      // Set after each start, restarts included, so interrupt reaches the live thread.
      thread = this;
    }

    public void run()
    {
      setStartTimeMillis(System.currentTimeMillis());
      for(;;)
      {
        if(req == null)
          req = getNextRequest();

        if(req != null)
        {
          try
          {
            req.doAction();
            req = null;
          }
          catch(Exception ex)
          {
            LOG.warn("Error during action", ex);
            // True keeps the request for another run on the next pass of the loop.
            if(!req.handleThrowable(ex))
              req = null;
          }
        }
      }
    }

    protected ReliableThreadGroup.ReliableThread recreate(ReliableThreadGroup.ReliableThread t, Throwable ex, int retryCount)
    {
      DownloadThread rval = new DownloadThread(retryCount);

      DownloadRequest requestInProgress = ((DownloadThread)t).req;
      if(requestInProgress != null)
      {
        // The failed request moves to the new thread only if handleThrowable accepts the failure;
        // AbstractHttpDownloadRequest returns false, so there it is paused and dropped.
        if(requestInProgress.handleThrowable(ex))
          rval.req = requestInProgress;
      }

      return rval;
    }
  } // EO DownloadThread
}
