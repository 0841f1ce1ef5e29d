/*
 * Tracks the shared playback state of a stream: paused, streaming or ended, plus the screen
 * dimensions and the audio PID, all guarded by a fair read/write lock that the class also exposes
 * as its own ReadWriteLock. Threads can block in waitForUnpause until setState moves the state
 * away from paused. The inner BufferState paces sending: on each sent timestamp it estimates how
 * much media the client holds and sleeps the sender to drain it from the high watermark down to
 * the low one. setDesiredTimecode stores a seek target and interrupts such a sleep, and
 * getAndClearDesiredTimecode hands that target out once.
 */
package com.meltavex.nexdef.livestreamer.adaptive;

import com.meltavex.nexdef.livestreamer.adaptive.timecode.MillisTimecode;
import com.meltavex.nexdef.livestreamer.adaptive.timecode.Timecode;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Represents the play/pause state of the playback.
 *
 */

public class PlaybackState implements ReadWriteLock
{
   /**
    * Values for the state field; any other int passed to setState is stored unchanged.
    */
   public static final int PLAY_PAUSED = 0;
   public static final int PLAY_STREAMING = 1;
   public static final int PLAY_END = 2;

   private static final Log BUFFER_LOG = LogFactory.getLog("rtmpt.PlaybackState.buffer");

   /**
    * Pacing starts only once at least this much media is buffered, and each pause then drains the
    * buffer to about LOW_WATERMARK_MILLIS.
    */
   private static final long HIGH_WATERMARK_MILLIS = 900L;
   private static final long LOW_WATERMARK_MILLIS = 800L;

   /**
    * Fair ordering, so waiting writers such as setState are not starved by a steady stream of
    * readers.
    */
   private ReadWriteLock lock = new ReentrantReadWriteLock(true);
   private int state = PLAY_PAUSED;
   private int [] screenDimensions = new int [] { -1, -1 };
   private int audioPID = -1;

   // Client buffer
   private BufferState bufferState = new BufferState();
   /**
    * The amount to send before pacing starts. With the default 0, pacing is held back only by the
    * high watermark.
    */
   private long clientBufferMillis = 0L;
   /**
    * Null means no seek is pending; it is guarded by this object's monitor, not by the read/write
    * lock.
    */
   private Long desiredTimecode = null;

   /**
    * This flag is separate from state; sent() reads it to decide whether the client's playback
    * clock is advancing.
    */
   private boolean isPlaybackPaused = false;
   /**
    * Created from the write lock because only that side of a ReentrantReadWriteLock supports
    * conditions, so waiters and setState must both hold the write lock.
    */
   private Condition unpauseCond = lock.writeLock().newCondition();

   /**
    * Actual and virtual timestamps of the first and last tags; they are set without the lock and
    * stay null until the setters run.
    */
   private Timecode firstTimestampActual = null;
   private Timecode firstTimestampVirtual = null;
   private Timecode lastTimestampActual = null;
   private Timecode lastTimestampVirtual = null;

   public Lock readLock()
   {
      return lock.readLock();
   }

   public Lock writeLock()
   {
      return lock.writeLock();
   }

   /**
    * The value is read and cleared under this object's monitor, so each seek target is handed out once.
    */
   public synchronized Long getAndClearDesiredTimecode()
   {
      final Long rval = desiredTimecode;
      desiredTimecode = null;
      return rval;
   }

   public boolean isPlaybackPaused()
   {
      return isPlaybackPaused;
   }

   /**
    * Unpausing clears the last send time, so the next sent() call does not credit the paused
    * interval as media the client has already played. The offset argument is not used.
    */
   public void setPlaybackPaused(final boolean isPaused, final Double offset)
   {
      if (! isPaused)
      {
         // unpause
    	  bufferState.lastSendRealTimeMillis = -1L;
      }

      isPlaybackPaused = isPaused;
   }

   public synchronized void setDesiredTimecode(final long desiredTimecode)
   {
      // Interrupting a thread that is sleeping in sent() ends its pacing delay early, so the seek
      // can be acted on at once.
      this.desiredTimecode = new Long(desiredTimecode);

      final Thread sleepingThread = this.bufferState.sleepingThread;
      if (sleepingThread != null)
      {
         sleepingThread.interrupt();
      }
   }

   /**
    * Zero is allowed; negative values are rejected before any state changes.
    */
   public void setClientBufferMillis(final long clientBufferMillis)
   {
      if (clientBufferMillis < 0L)
      {
         throw new IllegalArgumentException("clientBufferMillis must be >= 0");
      }

      this.clientBufferMillis = clientBufferMillis;
   }

   public int getState()
   {
      lock.readLock().lock();
      try
      {
         return state;
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   public boolean isPaused()
   {
      lock.readLock().lock();
      try
      {
         return state == PLAY_PAUSED;
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   /**
    * While waiting, awaitUninterruptibly releases the write lock and takes it back on wake-up.
    * isPaused can take the read lock here because a thread holding the write lock may also acquire
    * the read lock.
    */
   public void waitForUnpause()
   {
      lock.writeLock().lock();
      try
      {
         if (isPaused())
         {
            unpauseCond.awaitUninterruptibly();
         }
      }
      finally
      {
         lock.writeLock().unlock();
      }
   }

   public boolean isStreaming()
   {
      lock.readLock().lock();
      try
      {
         return state == PLAY_STREAMING;
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   /**
    * Compares against a copy of the stored pair; for example, stored {-1,-1} compared with
    * {640,360} returns true.
    */
   public boolean hasScreenDimensionsChanged(final int [] dimensions)
   {
      if (dimensions == null)
      {
         throw new IllegalArgumentException("dimensions cannot be null");
      }

      if (dimensions.length != 2)
      {
         throw new IllegalArgumentException("dimensions must have 2 elements");
      }

      return ! Arrays.equals(getScreenDimensions(), dimensions);
   }

   public boolean hasAudioPIDChanged(final int audioPID)
   {
      return getAudioPID() != audioPID;
   }

   public int [] getScreenDimensions()
   {
      lock.readLock().lock();
      try
      {
         return new int [] { screenDimensions[0], screenDimensions[1] };
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   public int getScreenWidth()
   {
      lock.readLock().lock();
      try
      {
         return screenDimensions[0];
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   public int getScreenHeight()
   {
      lock.readLock().lock();
      try
      {
         return screenDimensions[1];
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   public int getAudioPID()
   {
      lock.readLock().lock();
      try
      {
         return audioPID;
      }
      finally
      {
        lock.readLock().unlock();
      }
   }

   public void setScreenDimensions(final int width, final int height)
   {
      lock.writeLock().lock();
      try
      {
         // A new array is assigned instead of writing into the old one, so copies already handed
         // out by getScreenDimensions are not changed.
         screenDimensions = new int [] { width, height };
      }
      finally
      {
         lock.writeLock().unlock();
      }
   }

   public void setAudioPID(final int audioPID)
   {
      lock.writeLock().lock();
      try
      {
         this.audioPID = audioPID;
      }
      finally
      {
        lock.writeLock().unlock();
      }
   }

   public void setState(final int state)
   {
      lock.writeLock().lock();
      try
      {
         // Any change away from PAUSED wakes threads waiting in waitForUnpause.
         if (this.state == PLAY_PAUSED && state != PLAY_PAUSED)
         {
            unpauseCond.signalAll();
         }

         this.state = state;
      }
      finally
      {
         lock.writeLock().unlock();
      }
   }

   @Override
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("[\n");
      buffer.append(" state="+state+"\n");

      if (screenDimensions != null)
      {
         buffer.append(" width="+screenDimensions[0]+"\n");
         buffer.append(" height="+screenDimensions[1]+"\n");
      }

      buffer.append(" audio-pid="+audioPID+"\n");
      buffer.append("]\n");
      return buffer.toString();
   }

   public Timecode getLastTagTimestampActual()
   {
      return lastTimestampActual;
   }

   public Timecode getLastTagTimestampVirtual()
   {
      return lastTimestampVirtual;
   }

   public Timecode getFirstTagTimestampActual()
   {
      return firstTimestampActual;
   }

   public Timecode getFirstTagTimestampVirtual()
   {
      return firstTimestampVirtual;
   }

   public void setFirstTagTimestamp(final Timecode first, final Timecode firstVirtual)
   {
      firstTimestampActual = first;
      firstTimestampVirtual = firstVirtual;
   }

   public void setFirstTagInfo(final long firstTimecode, final long firstVirtualTimecode)
   {
      firstTimestampActual = new MillisTimecode(firstTimecode);
      firstTimestampVirtual = new MillisTimecode(firstVirtualTimecode);
   }

   public void setLastTagInfo(final int bandwidth, final long lastTimecode, final long lastVirtualTimecode)
   {
      lastTimestampActual = new MillisTimecode(lastTimecode);
      lastTimestampVirtual = new MillisTimecode(lastVirtualTimecode);
   }

   public void resetBufferState()
   {
      bufferState.reset();
   }

   public void updateBufferState(final long ptsMillis)
   {
      bufferState.sent(ptsMillis);
   }

   public void setOnFirstSliceAction(final OnFirstSliceAction onFirstSliceAction) {
      bufferState.setOnFirstSliceAction(onFirstSliceAction);
   }

   public void doOnFirstSliceAction(final long firstSliceTimestampMillis) {
      bufferState.doOnFirstSliceAction(firstSliceTimestampMillis);
   }

   /**
    * Estimates the client's buffer as the gap between the newest sent timestamp and a start
    * timestamp that advances with real time while playback runs, then sleeps the sending thread
    * when that gap grows too large.
    */
   private class BufferState
   {
      private boolean initialBufferSent = false;
      private long currentBufferStartTimestampMillis = -1L;
      private long lastSendRealTimeMillis = -1L;
      private Thread sleepingThread = null;
      private OnFirstSliceAction onFirstSliceAction = null;

      public void reset()
      {
         initialBufferSent = false;
         currentBufferStartTimestampMillis = -1L;
         lastSendRealTimeMillis = -1L;

         // The field is read into a local once, so a concurrent clear in sent()'s finally block
         // cannot make the null check and the interrupt see different values.
         final Thread sleepingThread = this.sleepingThread;
         if (sleepingThread != null)
         {
            sleepingThread.interrupt();
         }
      }

      public void setOnFirstSliceAction(final OnFirstSliceAction onFirstSliceAction) {
         this.onFirstSliceAction = onFirstSliceAction;
      }

      /**
       * Runs the callback at most once; it is cleared in finally, so even a throwing action is not
       * repeated.
       */
      public void doOnFirstSliceAction(final long timestamp) {
         if (onFirstSliceAction != null)
         {
            try
            {
               onFirstSliceAction.doAction(timestamp);
            }
            finally
            {
               onFirstSliceAction = null;
            }
         }
      }

      /**
       * Example with clientBufferMillis 3000 and immediate calls: pts 10000 sets the start to
       * 10000, with size 0, so it returns. Pts 13000 gives size 3000, which passes both checks, so
       * the start moves to 13000 and the thread sleeps 3000-800=2200 ms. Later, a start of 20000
       * with pts 21000 gives size 1000 and a 200 ms sleep.
       */
      public void sent(final long ptsMillis)
      {
         // If the play is not paused, and the time between last sent
         // is less than 60s, then add time difference to current buffer.
         if (lastSendRealTimeMillis != -1L && ! isPlaybackPaused)
         {
            final long timeSinceLastSend = System.currentTimeMillis() - lastSendRealTimeMillis;
            // Gaps of 60 seconds or more are not credited as played media.
            if (timeSinceLastSend < 60000L)
            {
               currentBufferStartTimestampMillis += timeSinceLastSend;
            }
         }

         // Record the timestamp of this last send.
         lastSendRealTimeMillis = System.currentTimeMillis();

         // Record the timestamp of the beginning of the buffer.
         if (currentBufferStartTimestampMillis == -1L ||
             currentBufferStartTimestampMillis > ptsMillis)
         {
            // First time through, or first timestamp is lower than what we expect.  Reset.

            currentBufferStartTimestampMillis = ptsMillis;

            BUFFER_LOG.debug(
               "Playback Buffer - Initializing: buffer-start-timestamp="+currentBufferStartTimestampMillis);
         }

         final long currentBufferSizeMillis = ptsMillis - currentBufferStartTimestampMillis;

         // If the initial buffer has not been sent yet, and the timestamps in the buffer are too low to fill 
         // the client/playback buffer, then continue.
         if (! initialBufferSent && currentBufferSizeMillis < clientBufferMillis * 1L)
         {
            return;
         }

         // If we don't have enough video timestamps to fill up the HIGH_WATERMARK_MILLIS then just continue.
         if (currentBufferSizeMillis < HIGH_WATERMARK_MILLIS)
         {
            return;
         }

         // If the first time, set the buffer timestamps.
         if (! initialBufferSent)
         {
            // After the initial fill, the start moves to the newest timestamp. The sleep below
            // still uses the size measured before this reset.
            currentBufferStartTimestampMillis = ptsMillis;
            initialBufferSent = true;
         }

         // reset() sets the start to -1, so a mismatch with this captured value shows that the
         // buffer was reset while this thread slept.
         final long capturedBufferStartTimestampMillis = currentBufferStartTimestampMillis;
         long targetSleepDurationMillis = currentBufferSizeMillis - LOW_WATERMARK_MILLIS;

         while (targetSleepDurationMillis > 0L)
         {
            if (currentBufferStartTimestampMillis != capturedBufferStartTimestampMillis)
            {
               // The buffer was reset by another thread.
               break;
            }

            final long startMillis = System.currentTimeMillis();

            try
            {
               // Published only for the length of the sleep, so setDesiredTimecode and reset
               // interrupt a thread only while it is pacing here.
               sleepingThread = Thread.currentThread();

               Thread.sleep(targetSleepDurationMillis);
            }
            catch (InterruptedException e)
            {
               BUFFER_LOG.error("Playback Buffer - Interrupted During Delay");
               break;
            }
            finally
            {
               sleepingThread = null;
            }

            // Subtracts the measured elapsed time, so the loop ends once the full target duration
            // has actually passed.
            targetSleepDurationMillis -= (System.currentTimeMillis() - startMillis);
         }

         // Log if the buffer was reset while sleeping.
         if (currentBufferStartTimestampMillis != capturedBufferStartTimestampMillis)
         {
            BUFFER_LOG.debug("Playback Buffer - Reset During Delay");
         }

         return;
      }
   }

   public interface OnFirstSliceAction {
      void doAction(long firstSliceTimestampMillis);
   }
}
