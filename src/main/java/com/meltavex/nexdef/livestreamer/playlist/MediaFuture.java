/*
 * Tracks one sequence position of a master playlist as it is targeted, verified, downloaded and
 * decrypted, and lets consumers block until its bytes are ready. target picks the slice for the
 * sequence index from the active stream, or searches other bitrates on a background thread.
 * download queues a DownloadRequest whose callbacks fill a buffer and then either mark the future
 * ready or queue a DecryptionRequest that decrypts the buffer and marks it ready. The volatile
 * state is shared with both inner request classes, and readiness is signalled through a condition
 * of the write lock that aquireMediaReady and attemptMediaReady wait on. download must follow a
 * successful target, because it throws when no slice is targeted.
 */
package com.meltavex.nexdef.livestreamer.playlist;

import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveEngine;
import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveState;
import com.meltavex.nexdef.livestreamer.adaptive.timecode.Timecode;
import com.meltavex.nexdef.livestreamer.util.AbstractHttpDownloadRequest;
import com.meltavex.nexdef.livestreamer.util.DecryptionEngine;
import com.meltavex.nexdef.livestreamer.util.DownloadEngine;
import com.meltavex.nexdef.livestreamer.util.Utilities;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.client.methods.HttpGet;

/**
 * Reference to the future state of {@link MediaSlice}(s) based off a {@link MasterM3U8Playlist}.<br>
 * 
 */
public class MediaFuture {
    private static final Log LOG                   = LogFactory.getLog(MediaFuture.class);
    /**
     * Lifecycle values held in state. The numbers do not follow the order of the stages, so
     * compare them only by equality. READY, FAILED and CANCELLED are the values the waiting
     * methods treat as finished.
     */
    public final static int  STATE_READY           = 0;
    public final static int  STATE_PAUSED_DECRYPTION = 3;
    public static final int  STATE_QUEUED_DECRYPTION = 4;
    public final static int  STATE_DECRYPTING = 1;
    public final static int  STATE_DOWNLOADING = 5;
    public final static int  STATE_PAUSED_DOWNLOAD = 6;
    public final static int  STATE_QUEUED_DOWNLOAD = 7;
    public final static int  STATE_VERIFING = 8;
    public final static int  STATE_VERIFIED = 9;
    public final static int  STATE_UNVERIFIED = 10;
    public final static int  STATE_VERIFICATION_FAILED = 11;
    public final static int  STATE_TARGETING = 12;
    public final static int  STATE_UNTARGETED = 13;
    public final static int  STATE_UNTARGETABLE = 14;
    public final static int  STATE_CANCELLED = 15;
    public final static int  STATE_FAILED = 16;

    private MasterM3U8Playlist playlist    = null;
    /**
     * Volatile because the download and decryption threads write it, often without taking the
     * lock, and getState and isCancelled must see those writes. A new future starts untargeted.
     */
    private volatile int       state       = STATE_UNTARGETED;
    /**
     * Bandwidth of the stream that supplied the slice, or null until targeted or set. The async
     * targeting compares it by reference to spot a concurrent setBitrate, so every writer stores a
     * fresh Integer.
     */
    private Integer            bitrate     = null;
    private Integer            sequenceIndex = null;
    /**
     * Request of a download that reached its partial threshold or timeout. cancel aborts it only
     * while the state is downloading, and downloadFinished clears it.
     */
    public HttpGet              activeRequest = null;
    private MediaSlice         targetedSlice      = null;
    /**
     * Downloaded bytes, flipped for reading. Decryption replaces the reference with its output,
     * and a failed decryption sets it to null.
     */
    private java.nio.ByteBuffer          dataBuffer  = null;
    private ReadWriteLock       lock = new ReentrantReadWriteLock();
    /**
     * Created from the write lock because a read lock of ReentrantReadWriteLock cannot supply
     * conditions. It is signalled when the state becomes ready or cancelled.
     */
    private Condition          mediaReadyCond = lock.writeLock().newCondition();

    /**
     * Rejects only negative indexes, so zero is accepted.
     */
    public MediaFuture(MasterM3U8Playlist playlist, int sequenceIndex) {
        super();
        if (sequenceIndex < 0) {
            throw new IllegalArgumentException("sequenceIndex must be positive");
        }
        this.playlist = playlist;
        this.sequenceIndex = new Integer(sequenceIndex);

    }

    public MasterM3U8Playlist getPlaylist() {
        return playlist;
    }

    public int getState() {
        lock.readLock().lock();
        try {
            return this.state;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isCancelled() {
        return this.state == STATE_CANCELLED;
    }

    /**
     * Sets the state to cancelled and, only when a download was running, aborts the recorded HTTP
     * request and interrupts the download engine. It then signals under the write lock so threads
     * blocked in aquireMediaReady wake, see CANCELLED and return. Decryption and download retries
     * check isCancelled and stop on their own.
     */
    public void cancel() {
        // Read before the overwrite below, because once the state is CANCELLED the downloading
        // state can no longer be checked.
        boolean isDownloading = this.state == STATE_DOWNLOADING;
        this.state = STATE_CANCELLED;
        if (isDownloading) {
            if (this.activeRequest != null) {
                this.activeRequest.abort();
                this.activeRequest = null;
            }
            DownloadEngine.getEngine().interrupt();
        }
        this.state = STATE_CANCELLED;
        lock.writeLock().lock();
        try {
            mediaReadyCond.signalAll();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns -1 until a slice is targeted. The download code scales this value by 1000 to get
     * milliseconds, so it is treated as seconds.
     */
    public int getDuration() {
        lock.readLock().lock();
        try {
            if (targetedSlice == null) {
                return -1;
            }
            return targetedSlice.getDuration();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getHeadTimecode() {
        lock.readLock().lock();
        try {
            if (targetedSlice == null) {
                return null;
            }
            return targetedSlice.getHeadTimecode();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getTailTimecode() {
        lock.readLock().lock();
        try {
            if (targetedSlice == null) {
                return null;
            }
            return targetedSlice.getTailTimecode();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Integer getBitrate() {
        lock.readLock().lock();
        try {
            return this.bitrate;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setBitrate(int bitrate) {
        if (bitrate < 0) {
            throw new IllegalArgumentException("bitrate must be positive");
        }
        lock.writeLock().lock();
        try {
            this.bitrate = new Integer(bitrate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public Integer getSequenceIndex() {
        lock.readLock().lock();
        try {
            return this.sequenceIndex;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setSequenceIndex(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index must be positive");
        }
        lock.writeLock().lock();
        try {
            this.sequenceIndex = new Integer(index);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the shared reference with no lock. Download and decryption replace it, so read it
     * only after the future is ready.
     */
    public ByteBuffer getByteBuffer() {
        return this.dataBuffer;
    }

    public boolean isFirst() {
        return this.getSequenceIndex().equals(playlist.getFirstSequenceIndex());
    }

    /**
     * True only once the playlist reports end of stream, so the current last index of a live
     * playlist does not count.
     */
    public boolean isLast() {
        return this.playlist.isEndOfStream() && this.getSequenceIndex().equals(playlist.getLastSequenceIndex());
    }

    /**
     * Waits until the state is ready, failed or cancelled, rechecking after each wake-up to cover
     * spurious wake-ups. It does not say which of the three ended the wait, so callers check
     * getState.
     */
    public void aquireMediaReady() throws InterruptedException {
        lock.writeLock().lock();
        try {
            while (state != MediaFuture.STATE_READY && state != MediaFuture.STATE_FAILED
                    && state != MediaFuture.STATE_CANCELLED) {
                mediaReadyCond.await();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * If the state is already finished, returns immediately with whether it is ready. Otherwise it
     * waits at most msecs for one signal. After a wait, true only means a signal came before the
     * timeout, and cancel also signals, so check getState.
     */
    public boolean attemptMediaReady(long msecs) throws InterruptedException {
        lock.writeLock().lock();
        try {

            if (state == MediaFuture.STATE_READY || state == MediaFuture.STATE_FAILED
                    || state == MediaFuture.STATE_CANCELLED) {
                return state == MediaFuture.STATE_READY;
            }
            return mediaReadyCond.await(msecs, TimeUnit.MILLISECONDS);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Adds the timecodes only in the ready state, reading the fields without the lock.
     */
    public String toString() {
        String rval = "{MediaFuture bitrate=" + bitrate + " sequence=" + sequenceIndex;
        if (state == STATE_READY) {
            rval += " state=" + state + " head-timecode=" + targetedSlice.getHeadTimecode() + " tail-timecode=" + targetedSlice.getTailTimecode() + "}";
        } else {
            rval += " state=" + state + "}";
        }
        return rval;
    }

    /**
     * A slice already present in the active stream is targeted at once: the future becomes
     * unverified and the adaptive engine's release is called. Otherwise a background task searches
     * the bitrates and either targets what it finds or returns the future to untargeted.
     * Untargetable futures are left unchanged.
     */
    public void target(final AdaptiveState state) {
        LOG.info("Entering - target(AdaptiveState)");
        if (this.state == STATE_UNTARGETABLE) {
            LOG.info("Exiting - target(AdaptiveState) - Untargetable - " + toString());
            return;
        }
        this.state = STATE_TARGETING;
        StreamM3U8Playlist stream = playlist.getActiveStream();
        if (stream != null) {
            // Stays null when there is no active stream, and that sends control to the async
            // search below.
            this.targetedSlice = stream.requestSlice(this.sequenceIndex);
        }
        if (this.targetedSlice != null) {
            this.bitrate = new Integer(stream.getBandwidth());
            this.state = STATE_UNVERIFIED;
            LOG.info("Exiting - target(AdaptiveState) - seq='" + sequenceIndex + "' bitrate='" + bitrate + "'");
            // Each successful targeting, here or in the async task, and each finished decryption
            // calls this release once.
            AdaptiveEngine.getEngine().getRelease().release();
        } else {
            // Runs on the cached executor so the caller does not wait on playlist refreshes.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        LOG.info("Exiting - target(AdaptiveState) - async - media future cancelled - " + MediaFuture.this.toString());
                    }
                    // Another call may have targeted or changed the future before this task ran,
                    // so only a future that is still targeting carries on.
                    if (MediaFuture.this.state != STATE_TARGETING) {
                        LOG.info("Exiting - target(AdaptiveState) - async - already targeted - " + MediaFuture.this.toString());
                        return;
                    } else {
                        LOG.info("Entering - target(AdaptiveState) - async");
                    }
                    // Snapshot of what this search is for. It is compared again under the lock at
                    // the end so a stale result is discarded.
                    Integer origBitrate = bitrate;
                    Integer origSequenceIndex = sequenceIndex;
                    StreamM3U8Playlist stream = playlist.getActiveStream();
                    if (stream == null) {
                        throw new IllegalStateException(
                                "MasterM3U8Playlist does not have an active stream: master='"
                                        + playlist.getURI() + "'");
                    }
                    // The active stream is asked again first, because it may have gained the slice
                    // since target looked.
                    MediaSlice slice = stream.requestSlice(origSequenceIndex);
                    if (slice == null) {
                        // Sorts the bitrates in ascending order, finds the first one not below the
                        // active bandwidth, then walks downward from it. With bitrates 400, 800
                        // and 1600 and an active 800, index stops at 1, and the loop checks 800
                        // and then 400.
                        Integer[] allBitrates = playlist.getAllStreamBitrates();
                        Arrays.sort(allBitrates);
                        int index = 0;
                        int initBitrate = stream.getBandwidth();
                        while (allBitrates[index] < initBitrate
                                && index < allBitrates.length) {
                            index++;
                        }
                        for (int i = index; i >= 0; i--) {
                            LOG.info("Checking bitrate=" + allBitrates[i]);
                            stream = playlist.getStream(allBitrates[i]);
                            if (stream == null) {
                                LOG.info("Stream not available: bitrate=" + allBitrates[i]);
                            } else {
                                try {
                                    // Refreshed so that a slice published since the last load can
                                    // be found. A failed refresh skips that bitrate.
                                    stream.refresh();
                                } catch (PlaylistException e) {
                                    LOG.warn("Failed to update stream playlist: stream="
                                            + stream.getURI(), e);
                                    continue;
                                }
                                slice = stream.requestSlice(origSequenceIndex);
                                if (slice != null) {
                                    LOG.info("Slice available at bitrate=" + allBitrates[i]);
                                    break;
                                }
                            }
                        }
                    }
                    if (slice != null) {
                        lock.writeLock().lock();
                        try {
                            // This re-check holds the write lock that the setters use.
                            // bitrate is compared by reference, so any setBitrate call since the
                            // snapshot counts as a change.
                            if (MediaFuture.this.state != STATE_TARGETING
                                    || (MediaFuture.this.bitrate != origBitrate)
                                    || !MediaFuture.this.sequenceIndex.equals(origSequenceIndex)) {
                                LOG.info("Exiting - target(AdaptiveState) - async - MediaFuture Changed!");
                                return;
                            }
                            // Takes the bandwidth of the stream that actually supplied the slice,
                            // which may be lower than that of the active stream.
                            MediaFuture.this.bitrate = new Integer(stream.getBandwidth());
                            MediaFuture.this.targetedSlice = slice;
                            MediaFuture.this.state = STATE_UNVERIFIED;
                            LOG.info("Exiting - target(AdaptiveState) - async - seq='" + sequenceIndex
                                    + "' bitrate='" + bitrate + "'");
                            AdaptiveEngine.getEngine().getRelease().release();
                        } finally {
                            lock.writeLock().unlock();
                        }
                    } else {
                        lock.writeLock().lock();
                        try {
                            // Same staleness check as the success branch. A current future that
                            // found no slice returns to untargeted so it can be targeted again.
                            if (MediaFuture.this.state != STATE_TARGETING
                                    || (MediaFuture.this.bitrate != origBitrate)
                                    || !MediaFuture.this.sequenceIndex.equals(origSequenceIndex)) {
                                LOG.info("Exiting - target(AdaptiveState) - async - failed - MediaFuture Changed!");
                                return;
                            }
                            MediaFuture.this.state = STATE_UNTARGETED;
                            LOG.info("Exiting - target(AdaptiveState) - async - failed - "
                                    + MediaFuture.this.toString());
                        } finally {
                            lock.writeLock().unlock();
                        }
                    }
                }
            };
            LOG.info("Exiting - target(AdaptiveState)");
            Utilities.getCachedThreadExecutor().execute(runnable);
        }
    }

    /**
     * Passes straight through verifying to verified. The argument is only logged.
     */
    public void verify(final AdaptiveState state) {
        LOG.info("Entering - verify(" + state + ")");
        this.state = STATE_VERIFING;
        this.state = STATE_VERIFIED;
        LOG.info("Exiting - verify(" + state + ")");
    }

    /**
     * Marks the future queued and hands the download engine a new request for the targeted slice.
     * That request's callbacks then move the state through downloading, paused and ready, or on to
     * decryption.
     */
    public void download(final AdaptiveState state) {
       LOG.info("ASYNC - download(" + state + ")");
       if (targetedSlice == null) {
           throw new IllegalStateException("MediaFuture must be targeted before downloading");
       }
       this.state = STATE_QUEUED_DOWNLOAD;
       DownloadEngine.getEngine().put(new DownloadRequest(targetedSlice, state));
   }

   /**
    * Queues decryption of the targeted slice, repeating the put after each interrupt until it
    * succeeds, so the request is not dropped.
    */
   public void decrypt(final AdaptiveState state) {
       LOG.info("ASYNC - decrypt(" + state + ")");
       this.state = STATE_QUEUED_DECRYPTION;
       while (true) {
           try {
               DecryptionEngine.getEngine().put(new DecryptionRequest(targetedSlice, state));
               return;
           } catch (InterruptedException e) {
           }
       }
   }

   /**
    * Decryption-engine work item that decrypts the future's downloaded buffer for one slice and
    * publishes the result.
    */
   class DecryptionRequest implements com.meltavex.nexdef.livestreamer.util.DecryptionRequest {
        
        private AdaptiveState adaptiveState = null;
        private MediaSlice       slice = null;
        
        private DecryptionRequest(MediaSlice slice, AdaptiveState state) {
            if (slice == null) {
                throw new IllegalArgumentException("slice cannot be null");
            }
            if (state == null) {
                throw new IllegalArgumentException("adaptiveState cannot be null");
            }
            this.adaptiveState = state;
            this.slice = slice;
        }
        
        
        /**
         * Decrypts dataBuffer with AES-CBC, using the key from the adaptive state and the slice's
         * IV. It writes into a duplicate that shares the backing array, so the plaintext
         * overwrites the ciphertext from the start. Padding removal makes the output shorter: a
         * 1040-byte input whose last block is all padding ends with a limit of 1024 after the
         * flip. Before storing each chunk it stops if the future was cancelled or now targets a
         * different slice.
         */
        @Override
        public void doAction() {
          if (isCancelled()) {
              return;
          }
          MediaFuture.this.state = STATE_DECRYPTING;
          LOG.info("Decrypting MediaSlice[" + slice.getPlaylist().getBandwidth() + "]["
                  + slice.getSequenceIndex() + "]");
          Cipher cipher = null;
          try {
              // A missing key becomes an exception that the catch below wraps and rethrows.
              Key key = adaptiveState.getDecryptionKey(slice);
              if (key == null) {
                   throw new RuntimeException("Failed to decrypt slice");
              }
              cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
              cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(DecryptionEngine.getIvParameterSpec(slice)));
          } catch (Exception e) {
              LOG.error("Failed to initialize cipher", e);
              throw new RuntimeException(e);
          }
          ByteBuffer output = dataBuffer.duplicate();
          byte[] bytes = new byte[256];
          try {
              CipherInputStream input = new CipherInputStream(new ByteArrayInputStream(
                      dataBuffer.array()), cipher);
              int read = input.read(bytes);
              while (read != -1) {
                  if (isCancelled()) {
                      LOG.info("Decryption of MediaSlice[" + slice.getPlaylist().getBandwidth()
                              + "][" + slice.getSequenceIndex()
                              + "] - has been cancelled");
                      return;
                  }
                  if (slice != targetedSlice) {
                      LOG.info("Decryption of MediaSlice[" + slice.getPlaylist().getBandwidth()
                              + "][" + slice.getSequenceIndex()
                              + "] - has been aborted - targeted slice has changed");
                      return;
                  }
                  output.put(bytes, 0, read);
                  read = input.read(bytes);
              }
          } catch (Exception e) {
              String msg = "Failed to decrypt MediaSlice["
                      + slice.getPlaylist().getBandwidth() + "][" + slice.getSequenceIndex() + "]";
              LOG.error(msg, e);
              throw new RuntimeException(msg, e);
          }
          output.flip();
          LOG.info("Finished Decrypting MediaSlice[" + slice.getPlaylist().getBandwidth()
                  + "][" + slice.getSequenceIndex() + "]");
          // Buffer and ready state are published together under the write lock, so threads woken
          // by signalAll see both.
          lock.writeLock().lock();
          try {
              MediaFuture.this.dataBuffer = output;
              MediaFuture.this.state = STATE_READY;
              mediaReadyCond.signalAll();
          } finally {
              lock.writeLock().unlock();
          }
          AdaptiveEngine.getEngine().getRelease().release();
        }

        /**
         * Distance of this slice from the playlist's primary sequence index, repeating the lookup
         * after each interrupt. Slices nearer the primary position give smaller values.
         */
        @Override
        public int getPriority() {
            Integer index = null;
            while (index == null) {
                try {
                    index = getPlaylist().getPrimarySequenceIndex();
                } catch (InterruptedException e) {
                }
            }
            return slice.getSequenceIndex() - index;
        }

        @Override
        public boolean isResumable() {
            return false;
        }

        /**
         * Unless cancelled, clears the buffer and queues a new download of the targeted slice. The
         * buffer may already be partly overwritten by plaintext, so the data is fetched again
         * rather than decrypted again.
         */
        @Override
        public boolean handleThrowable(Throwable t) {
            if (MediaFuture.this.isCancelled()) {
                return false;
            }
            MediaFuture.this.state = STATE_PAUSED_DECRYPTION;
            MediaFuture.this.dataBuffer = null;
            download(adaptiveState);
            return false;
        }
       
   }


    /**
     * HTTP download of one slice. Its callbacks copy the bytes into a buffer sized to the
     * response, update the future's state and record efficiency metrics on the adaptive state.
     */
    class DownloadRequest extends AbstractHttpDownloadRequest {

        private AdaptiveState    state  = null;
        private MediaSlice       slice  = null;
        private ByteBuffer        buffer = null;

        /**
         * Starts the key lookup on another thread so it overlaps the download. Failures there are
         * only logged, and doAction asks for the key again.
         */
        private DownloadRequest(MediaSlice slice, AdaptiveState state) {
            super(slice.getURI(), new byte[8192]);
            this.state = state;
            this.slice = slice;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadRequest.this.state.getDecryptionKey(DownloadRequest.this.slice);
                    } catch (Throwable t) {
                        LOG.warn("Failed to get decryption key", t);
                    }
                }
            };
            Utilities.getCachedThreadExecutor().execute(runnable);
        }

        @Override
        public boolean isCancelled() {
            return MediaFuture.this.isCancelled();
        }

        @Override
        public int getPriority() {
            Integer index = null;
            while (index == null) {
                try {
                    index = MediaFuture.this.getPlaylist().getPrimarySequenceIndex();
                } catch (InterruptedException e) {
                }
            }
            return index == null ? Integer.MAX_VALUE : slice.getSequenceIndex() - index.intValue();
        }

        /**
         * Appends each chunk. The buffer is allocated on first use from getTotalBytes, so the
         * total must be known before the first bytes arrive.
         */
        @Override
        protected void processBytes(byte[] buffer, int bytes) {
            getBuffer().put(buffer, 0, bytes);
        }

        @Override
        protected void downloadStarted() {
            super.downloadStarted();
            MediaFuture.this.state = MediaFuture.STATE_DOWNLOADING;
        }

        @Override
        protected void downloadPaused() {
            super.downloadPaused();
            MediaFuture.this.state = STATE_PAUSED_DOWNLOAD;
        }

        @Override
        protected void downloadResumed() {
            super.downloadResumed();
            MediaFuture.this.state = MediaFuture.STATE_DOWNLOADING;
        }

        protected double getPartialDownloadThreshold() {
           return .25;
        }
        
        /**
         * Half the slice duration in milliseconds: a 10-second slice gives 5000. Without a
         * targeted slice the duration is -1, and -1 / 2 is 0 in integer division.
         */
        protected long getPartialDownloadTimeoutMillis() {
           return (MediaFuture.this.getDuration() / 2) * 1000;
        }
        
        /**
         * Records the request so cancel can abort it, then computes efficiency as 100 minus the
         * download time as a percentage of the media time received. For a 10-second slice that is
         * 25% done after 1250 ms: 1250 / (10 × 0.25) / 1000 × 100 = 50, so efficiency is 50.
         */
        protected void downloadPartialFinished(final double percentCompleted, HttpGet request) {
           MediaFuture.this.activeRequest = request;
           super.downloadPartialFinished(percentCompleted);
           long millis = this.getCurrentDownloadTimeMillis();
           final double efficency = 100.0 - ((millis / (slice.getDuration() * percentCompleted)) / 1000.0 * 100.0);
           LOG.info("Partial Downloaded MediaSlice[" + slice.getPlaylist().getBandwidth()
                   + "][" + slice.getSequenceIndex() + "]: percent='"
                   + (int) (percentCompleted * 100.0) + "%' efficency="
                   + efficency
                   + "% time=" + millis + "ms bytes="
                   + (int) (getTotalBytes() * percentCompleted));
           // The metric is recorded on the executor so this callback does not wait on the adaptive
           // state.
           Runnable runnable = new Runnable() {
               @Override
               public void run() {
                   state.addDownloadMetric(slice.getPlaylist().getBandwidth(), efficency);
               }
           };
           Utilities.getCachedThreadExecutor().execute(runnable);
        }
        
        /**
         * A partial timeout is recorded as zero efficiency for this bitrate.
         */
        protected void downloadPartialTimeout(HttpGet request) {
           MediaFuture.this.activeRequest = request;
           Runnable runnable = new Runnable() {
               @Override
               public void run() {
                   state.addDownloadMetric(slice.getPlaylist().getBandwidth(), .0);
               }
           };
           Utilities.getCachedThreadExecutor().execute(runnable);
        }
        
        /**
         * Computes efficiency over the whole slice: 4000 ms for a 10-second slice gives 100 - 40 =
         * 60. It then gives the flipped buffer to the future and either queues decryption for an
         * encrypted slice or marks the future ready and wakes waiters.
         */
        @Override
        protected void downloadFinished() {
           MediaFuture.this.activeRequest = null;
           super.downloadFinished();
           long millis = getActualDownloadTimeMillis();
           long size = getActualDownloadSize();
           final double efficency = 100.0 - ((double) millis / (double) slice.getDuration()) / 1000.0 * 100.0;
           LOG.info("Downloaded MediaSlice[" + slice.getPlaylist().getBandwidth()
                   + "][" + slice.getSequenceIndex() + "]: size='"
                   + size + " bytes, time='" + millis + "ms', rate='"
                   + (long) (size / (millis / 1000.0) / 1024) + "KB/s'");
           LOG.info("Downloaded MediaSlice[" + slice.getPlaylist().getBandwidth()
                   + "][" + slice.getSequenceIndex() + "]: efficency="
                   + efficency
                   + "%");
           buffer.flip();
           MediaFuture.this.dataBuffer = buffer;
           // The future now owns the buffer. Clearing this field stops this request from writing
           // into it again.
           this.buffer = null;
           if (slice.getEncryptionKey() != null && slice.getEncryptionKey().isEncrypted()) {
               decrypt(state);
           } else {
               MediaFuture.this.lock.writeLock().lock();
               try {
                   MediaFuture.this.state = STATE_READY;
                   MediaFuture.this.mediaReadyCond.signalAll();
               } finally {
                   MediaFuture.this.lock.writeLock().unlock();
               }
           }
           Runnable runnable = new Runnable() {
               @Override
               public void run() {
                   state.addDownloadMetric(slice.getPlaylist().getBandwidth(), efficency);
               }
           };
           Utilities.getCachedThreadExecutor().execute(runnable);
        }

        /**
         * Sizes the buffer from getTotalBytes cast to int, so the total must fit in an int.
         */
        private ByteBuffer getBuffer() {
            if (buffer != null) {
                return buffer;
            }
            LOG.info("Allocating Data Buffer MediaSlice[" + slice.getPlaylist().getBandwidth() + "]["
                    + slice.getSequenceIndex() + "]: capacity='"
                    + getTotalBytes() + "'");
            this.buffer = ByteBuffer.allocate((int)getTotalBytes());
            return this.buffer;
        }
        
        @Override
        public boolean handleThrowable(Throwable t) {
           // A cancelled future stops here. Otherwise the base class handles the failure first.
           if (MediaFuture.this.isCancelled()) {
               return false;
           }
           super.handleThrowable(t);
           // Every failure reschedules the whole download after 50 ms unless the future has been
           // cancelled by then; no retry limit is applied.
           Utilities.getTimer().schedule(new TimerTask() {
              @Override
              public void run() {
                  if (!MediaFuture.this.isCancelled()) {
                      MediaFuture.this.download(state);
                  }
              }
           }, 50);
           return false;
        }
    }
}
