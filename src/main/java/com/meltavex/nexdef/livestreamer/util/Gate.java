package com.meltavex.nexdef.livestreamer.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
* Gate that blocks callers until its Release is invoked; each successful
* pass through the gate closes it again.
*/
public class Gate
{
  private CountDownLatch    latch   = new CountDownLatch(1);
  private Release           release = new Release(){
    public void release(){latch.countDown();}
  };

  public void acquire() throws InterruptedException
  {
    // A fresh latch closes the gate again, so the next caller waits for another release. Several
    // releases before a pass still let only one caller through.
    latch.await();
    latch = new CountDownLatch(1);
  }

  public boolean attempt(long msecs) throws InterruptedException
  {
    boolean rval = true;
    // On timeout the latch is kept and false is returned.
    if(latch.await(msecs, TimeUnit.MILLISECONDS))
      latch = new CountDownLatch(1);
    else
      rval = false;

    return rval;
  }

  public Release getRelease()
  {
    return release;
  }
}
