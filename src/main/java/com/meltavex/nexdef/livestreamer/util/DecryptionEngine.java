/*
 * Runs queued DecryptionRequests one at a time on a single daemon thread started when the class
 * loads, taking the lowest priority value first. Callers enqueue through offer or put.
 * getNextRequest, used only by that thread, moves everything waiting into sortedQueue and sorts
 * it, so requests left there carry over between picks. A request that throws is run again if
 * handleThrowable returns true.
 */
package com.meltavex.nexdef.livestreamer.util;

import com.meltavex.nexdef.livestreamer.playlist.MediaSlice;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DecryptionEngine
{
  private static final Log LOG = LogFactory.getLog(DecryptionEngine.class);

  private static final DecryptionEngine INSTANCE = new DecryptionEngine();

  private LinkedBlockingQueue queue       = new LinkedBlockingQueue();
  /**
   * Touched only by the decryption thread; it holds requests drained from queue but not yet run.
   */
  private List                sortedQueue = new ArrayList();

  private DecryptionEngine()
  {
    LOG.info("Starting DecryptionEngine...");
    new DecryptionThread().start();
    LOG.info("Finished Starting DecryptionEngine");
  }

  public static DecryptionEngine getEngine()
  {
    return INSTANCE;
  }

  public static byte[] getIvParameterSpec(MediaSlice mediaSlice)
  {
    byte[]  rval  = null;
    Integer index = mediaSlice.getSequenceIndex();
    if(index == null)
      throw new IllegalStateException("MediaSlice has no sequence index");
    
    rval = new byte[16];
    // Writes the index big-endian into the last bytes: index 258 gives 0x01, 0x02 in the last two
    // bytes and zeros before them. A negative index fills the upper bytes with 0xFF, since >>=
    // keeps the sign.
    for(int i=rval.length-1,x=index.intValue();i>=0;i--)
    {
      rval[i] = (byte)(x&0xFF);
      x >>= 8;
    }

    return rval;
  }

  public boolean offer(DecryptionRequest req, long wait)
  {
    boolean rval        = false;

    // Retries after an interrupt with the time left; a wait of zero or less returns false without
    // trying.
    for(long x=System.currentTimeMillis();wait>0;)
    {
      try{rval = queue.offer(req, wait, TimeUnit.MILLISECONDS);break;}
      catch(InterruptedException iEx){long y=System.currentTimeMillis();wait-=y-x;x=y;}
    }

    return rval;
  }

  public void put(final DecryptionRequest req)
    throws InterruptedException
  {
    queue.put(req);
  }

  private DecryptionRequest getNextRequest()
  {
    DecryptionRequest rval = null;

    for(rval=(DecryptionRequest)queue.poll();rval!=null;rval=(DecryptionRequest)queue.poll())
      sortedQueue.add(rval);
    // Blocks when nothing is waiting and swallows interrupts, so it always returns with a request;
    // it then drains again to include late arrivals.
    while(sortedQueue.isEmpty())
    {
      try{sortedQueue.add(queue.take());}
      catch(InterruptedException iEx){}
    }
    for(rval=(DecryptionRequest)queue.poll();rval!=null;rval=(DecryptionRequest)queue.poll())
      sortedQueue.add(rval);

    // The lowest getPriority sorts first, and each call removes one request.
    Collections.sort(sortedQueue, DecryptionRequest.PRIORITY_COMPARATOR);
    rval = (DecryptionRequest)sortedQueue.remove(0);
    return rval;
  }

  public class DecryptionThread
    extends ReliableThreadGroup.ReliableThread
  {
    private DecryptionRequest req = null;

    private DecryptionThread(int retryCount)
    {
      super("Decryption-Thread", retryCount);
      setDaemon(true);
    }

    private DecryptionThread()
    {
      this(0);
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
            // True keeps the request, so the loop runs it again.
            if(!req.handleThrowable(ex))
              req = null;
          }
        }
      }
    }

    protected ReliableThreadGroup.ReliableThread recreate(ReliableThreadGroup.ReliableThread t, Throwable ex, int retryCount)
    {
      // The request being run is not carried into the new thread.
      return new DecryptionThread(retryCount);
    }
  } // EO DecryptionThread
}
