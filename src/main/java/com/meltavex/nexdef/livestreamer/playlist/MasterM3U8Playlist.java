/*
 * Loads a master playlist over HTTP, turns each usable #EXT-X-STREAM-INF entry into a
 * StreamM3U8Playlist keyed by bandwidth and by URI, picks an active stream, and keeps that stream
 * reloading on a timer. A successful refresh() (which calls parse) must come before the getters
 * that delegate to the active stream, because several of them throw IllegalStateException while
 * none is set. Media reaches consumers through a RingBuffer of MediaFuture objects sized BACKSET:
 * deliverMediaFuture peeks at the head, waits for it to be ready, then polls it. A fair read/write
 * lock guards the stream maps, the active stream and the last delivered future, and a one-permit
 * semaphore lets only one master download run at a time. Factory hands out one shared instance per
 * URI, and RefreshTask and Refresher form the timer-driven reload loop for the active stream.
 */
package com.meltavex.nexdef.livestreamer.playlist;

import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveEngine;
import com.meltavex.nexdef.livestreamer.adaptive.timecode.Timecode;
import com.meltavex.nexdef.livestreamer.util.RingBuffer;
import com.meltavex.nexdef.livestreamer.util.Utilities;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Implements ReadWriteLock by handing out its own internal lock, so callers can hold the same lock
 * that guards the stream maps and the active stream.
 */
public class MasterM3U8Playlist implements Playlist, ReadWriteLock {
    /**
     * Serves as the ring buffer capacity and as the number of sequences held back from the live
     * edge: when the last listed index is 120, the last playable index is 115.
     */
    private static final int BACKSET = 5;
    /**
     * Minimum gap in milliseconds between master downloads that are not forced.
     */
    private static final int REFRESH_INTERVAL = 10 * 1000;
    private static final Log LOG = LogFactory.getLog(MasterM3U8Playlist.class);

    private URI uri = null;
    private Header lastModifiedHeader = null;
    /**
     * Starts at -1 so the first interval check in refresh always passes; only a successfully
     * parsed 200 response updates it.
     */
    private long lastRefreshTime = -1L;
    /**
     * One permit, so a second refresh caller blocks until the first download and parse have
     * finished.
     */
    private final Semaphore refreshLock = new Semaphore(1);
    /**
     * Fair and reentrant, so getDuration and the getLastPlayable methods can call isEndOfStream
     * while already holding the read lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);
    /**
     * Maps Integer bandwidth to StreamM3U8Playlist; parse swaps in a whole new map rather than
     * editing this one.
     */
    private TreeMap availableStreamsByBitrate = new TreeMap();
    private TreeMap availableStreamsByURI = new TreeMap();
    /**
     * Bandwidths in the order they appear in the file. A bandwidth listed twice appears twice here
     * but maps to a single stream.
     */
    private Integer[] listedBitrates = new Integer[0];
    private StreamM3U8Playlist activeStreamPlaylist = null;
    private MediaFuture lastDeliveredMediaFuture = null;
    private RingBuffer ringBuffer = new RingBuffer(BACKSET);
    private String keyServerParams = "";

    /**
     * One Runnable shared by every RefreshTask, and also the monitor that scheduleRefresh
     * synchronizes on.
     */
    private final Refresher refresher = new Refresher();
    /**
     * The pending timer task; scheduleRefresh cancels it before replacing it, so only one reload
     * is ever queued.
     */
    private RefreshTask activeRefreshTask = null;

    /**
     * Private, so instances come only from Factory.getInstance and are shared per URI.
     */
    private MasterM3U8Playlist(URI uri) {
        this.uri = uri;
    }

    public static int getRequiredBackset() {
        return BACKSET;
    }

    public void setKeyServerParams(String keyServerParams) {
        this.keyServerParams = keyServerParams;
    }

    public String getKeyServerParams() {
        return keyServerParams;
    }

    public Lock readLock() {
        return lock.readLock();
    }

    public Lock writeLock() {
        return lock.writeLock();
    }

    public URI getURI() {
        return uri;
    }

    /**
     * Waits at most msecs for the ring buffer read lock, then takes the time spent so far off the
     * budget. For example, with msecs 1000 and 200 spent on the lock, 800 remains, and the same
     * 800 is passed to both attemptMediaReady and poll. Returns null on a lock timeout, an empty
     * buffer, media not ready in time, an empty poll, or when the polled item is not the one that
     * was peeked.
     */
    public MediaFuture deliverMediaFuture(long msecs) throws InterruptedException {
        long time = System.currentTimeMillis();
        MediaFuture rval = null;
        if (!ringBuffer.readLock().tryLock(msecs, TimeUnit.MILLISECONDS)) {
            return null;
        }
        long remaining = msecs - (System.currentTimeMillis() - time);
        MediaFuture nextFuture = null;
        try {
            // Peeks at the head without removing it, so nothing is lost if the media is not ready
            // yet.
            nextFuture = (MediaFuture) ringBuffer.get(0);
        } finally {
            ringBuffer.readLock().unlock();
        }
        if (nextFuture == null) {
            return null;
        }
        if (!nextFuture.attemptMediaReady(remaining)) {
            return null;
        }
        rval = (MediaFuture) ringBuffer.poll(remaining);
        if (rval == null) {
            return null;
        }
        // A different head means the buffer changed between the peek and the poll; the peeked
        // future is not delivered.
        if (nextFuture != rval) {
            return null;
        }
        // The delivered future is recorded and the engine's release is signalled while holding the
        // write lock, so readers of getLastDeliveredMediaFuture see the same state.
        lock.writeLock().lock();
        try {
            lastDeliveredMediaFuture = rval;
            AdaptiveEngine.getEngine().getRelease().release();
        } finally {
            lock.writeLock().unlock();
        }
        return rval;
    }

    public MediaFuture getLastDeliveredMediaFuture() {
        lock.readLock().lock();
        try {
            return lastDeliveredMediaFuture;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getProgramStartTimecode() {
        lock.readLock().lock();
        try {
            if (activeStreamPlaylist == null) {
                throw new IllegalStateException("No active stream is set: master='" + this.uri + "'");
            }
            return this.activeStreamPlaylist.getProgramStartTimecode();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Sequence index of the future at the head of the ring buffer, or null when the buffer is
     * empty. Unlike deliverMediaFuture, this blocks on the lock with no timeout.
     */
    public Integer getPrimarySequenceIndex() throws InterruptedException {
        this.ringBuffer.readLock().lock();
        try {
            MediaFuture media = (MediaFuture) this.ringBuffer.get(0);
            if (media == null) {
                return null;
            }
            return media.getSequenceIndex();
        } finally {
            this.ringBuffer.readLock().unlock();
        }
    }

    public Integer getDefaultSequenceIndex() {
        lock.readLock().lock();
        try {
            if (activeStreamPlaylist == null) {
                throw new IllegalStateException("No active stream is set: master='" + this.uri + "'");
            }
            return activeStreamPlaylist.getDefaultSequenceIndex();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Integer getFirstSequenceIndex() {
        return activeStreamPlaylist.getFirstSequenceIndex();
    }

    /**
     * Null while the stream is live; an end index exists only once the active stream reports end
     * of stream.
     */
    public Integer getLastSequenceIndex() {
        if (!isEndOfStream()) {
            return null;
        }
        return activeStreamPlaylist.getLastSequenceIndex();
    }

    public boolean isEndOfStream() {
        lock.readLock().lock();
        try {
            if (activeStreamPlaylist == null) {
                throw new IllegalStateException("No active stream is set: master='" + this.uri + "'");
            }
            return activeStreamPlaylist.isEndOfStream();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Defined only for a finished stream, as tail millis minus head millis; for example, a head of
     * 0 and a tail of 3600000 give 3600000. Returns null while live.
     */
    public Long getDuration() {
        lock.readLock().lock();
        try {
            if (isEndOfStream()) {
                return new Long(getTailTimecode().getMillis() - getHeadTimecode().getMillis());
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getHeadTimecode() {
        lock.readLock().lock();
        try {
            if (activeStreamPlaylist == null) {
                return null;
            }
            return activeStreamPlaylist.getHeadTimecode();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getTailTimecode() {
        lock.readLock().lock();
        try {
            if (activeStreamPlaylist == null) {
                return null;
            }
            return activeStreamPlaylist.getTailTimecode();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getFirstPlayableTimecode() {
        lock.readLock().lock();
        try {
            return activeStreamPlaylist.getHeadTimecode();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * For a finished stream this is the tail timecode. For a live one it is the tail of the
     * sequence BACKSET before the last one, so with a last index of 120 it returns the tail of
     * sequence 115.
     */
    public Timecode getLastPlayableTimecode() {
        lock.readLock().lock();
        try {
            if (isEndOfStream()) {
                return getTailTimecode();
            }
            Integer index = activeStreamPlaylist.getLastSequenceIndex();
            Integer i = new Integer(index.intValue() - BACKSET);
            return activeStreamPlaylist.getSequenceIndexTailTimecode(i);
        } finally {
            lock.readLock().unlock();
        }
    }

    public Integer getFirstPlayableSequenceIndex() {
        return getFirstSequenceIndex();
    }

    /**
     * Same backset rule as getLastPlayableTimecode, applied to the index itself.
     */
    public Integer getLastPlayableSequenceIndex() {
        lock.readLock().lock();
        try {
            if (isEndOfStream()) {
                return getLastSequenceIndex();
            }
            Integer index = this.activeStreamPlaylist.getLastSequenceIndex();
            return new Integer(index.intValue() - BACKSET);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Holds the write lock while it empties the ring buffer, cancels each non-null future that was
     * still in it, forgets the last delivered future and stops the pending stream reload. The
     * stream maps and the active stream stay as they are.
     */
    public void reset() {
        lock.writeLock().lock();
        try {
            Object[] existingFutures = getRingBuffer().reset();
            for (int index = 0; index < existingFutures.length; index++) {
                if (existingFutures[index] != null) {
                    ((MediaFuture) existingFutures[index]).cancel();
                }
            }
            this.lastDeliveredMediaFuture = null;
            if (this.activeRefreshTask != null) {
                this.activeRefreshTask.cancel();
                this.activeRefreshTask = null;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void refresh() throws PlaylistException {
        refresh(false);
    }

    /**
     * Unless forced, does nothing when the last successful parse was less than REFRESH_INTERVAL
     * ago. Sends If-Modified-Since once a Last-Modified value has been stored. A 304 leaves all
     * state as it is, any other status except 200 throws PlaylistException, and a 200 response is
     * parsed.
     */
    public void refresh(boolean force) throws PlaylistException {
        if (force || System.currentTimeMillis() - lastRefreshTime >= REFRESH_INTERVAL) {
            // Records the time before waiting on the semaphore, so a lastRefreshTime later than
            // this proves another thread parsed the playlist while this one waited.
            long time = System.currentTimeMillis();
            refreshLock.acquireUninterruptibly();
            InputStream content = null;
            try {
                // Another thread refreshed while this one was waiting for the lock
                if (this.lastRefreshTime > time) {
                    return;
                }
                HttpGet httpget = new HttpGet(this.uri);
                if (lastModifiedHeader != null) {
                    httpget.setHeader("If-Modified-Since", lastModifiedHeader.getValue());
                }
                LOG.info("Loading MasterM3U8Playlist: master='" + this.uri + "'");
                HttpResponse httpResponse = Utilities.getHttpClient().execute(httpget);
                if (httpResponse.getStatusLine().getStatusCode() == 304) {
                    LOG.info("MasterM3U8Playlist has not changed since '" + this.lastModifiedHeader.getValue() + "' : stream='" + uri + "'");
                } else if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    // Opens the error body only so the finally block closes it before the
                    // exception propagates.
                    if (httpResponse.getEntity() != null) {
                        content = httpResponse.getEntity().getContent();
                    }
                    LOG.warn("Failed to download MasterM3U8Playlist: master='" + this.uri + "': HttpStatus " + httpResponse.getStatusLine().getStatusCode());
                    throw new PlaylistException(this, "Failed to load MasterM3U8Playlist: master='" + this.uri + "'");
                } else {
                    content = httpResponse.getEntity().getContent();
                    parse(httpResponse.getFirstHeader("Last-Modified"), content);
                }
                LOG.info("Finished Loading MasterM3U8Playlist: master='" + this.uri + "'");
            } catch (IOException ioEx) {
                throw new PlaylistException(this, ioEx);
            } finally {
                if (content != null) {
                    try {
                        content.close();
                    } catch (IOException closeException) {
                        LOG.warn("Problem closing Master M3U8 content stream", closeException);
                    }
                }
                // Released in finally, so a failed download or parse never leaves the next caller
                // blocked.
                refreshLock.release();
            }
        }
    }

    public RingBuffer getRingBuffer() {
        return this.ringBuffer;
    }

    /**
     * Looks up the exact bandwidth only; there is no nearest match.
     */
    public StreamM3U8Playlist getStream(int bitrate) {
        lock.readLock().lock();
        try {
            return (StreamM3U8Playlist) this.availableStreamsByBitrate.get(new Integer(bitrate));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a copy, so callers cannot change the array that parse stores.
     */
    public Integer[] getAllStreamBitrates() {
        lock.readLock().lock();
        try {
            Integer[] rval = new Integer[this.listedBitrates.length];
            System.arraycopy(this.listedBitrates, 0, rval, 0, rval.length);
            return rval;
        } finally {
            lock.readLock().unlock();
        }
    }

    public StreamM3U8Playlist getStream(URI uri) {
        lock.readLock().lock();
        try {
            return (StreamM3U8Playlist) this.availableStreamsByURI.get(uri);
        } finally {
            lock.readLock().unlock();
        }
    }

    public StreamM3U8Playlist getActiveStream() {
        lock.readLock().lock();
        try {
            return this.activeStreamPlaylist;
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getActiveBitrate() {
        return getActiveStream().getBandwidth();
    }

    /**
     * Switches only to a bandwidth that is in the current map. Otherwise it returns null and keeps
     * the current active stream.
     */
    public StreamM3U8Playlist setActiveStream(int bitrate) {
        lock.writeLock().lock();
        StreamM3U8Playlist streamM3U8Playlist;
        try {
            StreamM3U8Playlist M3U8Playlist = (StreamM3U8Playlist) this.availableStreamsByBitrate.get(new Integer(bitrate));
            if (M3U8Playlist == null) {
                streamM3U8Playlist = null;
                return streamM3U8Playlist;
            }
            this.activeStreamPlaylist = M3U8Playlist;
            streamM3U8Playlist = this.activeStreamPlaylist;
            return streamM3U8Playlist;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Synchronized on refresher so that timer callbacks and parse cannot leave two tasks pending.
     * No new task is scheduled once the active stream has ended, which stops the reload chain.
     */
    private void scheduleRefresh(long delay) {
        synchronized (refresher) {
            if (activeRefreshTask != null) {
                activeRefreshTask.cancel();
            }
            if (!isEndOfStream()) {
                activeRefreshTask = new RefreshTask(refresher);
                Utilities.getTimer().schedule(activeRefreshTask, delay);
            } else {
                LOG.info("Reached end of stream, not scheduling update for MasterM3U8Playlist active stream: master='" + this.uri + "'");
            }
        }
    }

    /**
     * Builds new maps locally while reading the playlist, then swaps them in under the write lock,
     * so readers see either the old set of streams or the new one. If no stream is active yet, it
     * waits, still holding the write lock, for the first entry's background load. If that load
     * fails it tries the other entries in file order. It then schedules the first stream reload.
     */
    private void parse(Header lastModifiedHeader, InputStream data) throws PlaylistException {
        LOG.debug("Parsing MasterM3U8Playlist: master='" + this.uri + "'");
        Future defaultStreamFuture = null;
        final TreeMap availableStreamsByBitrate = new TreeMap();
        TreeMap availableStreamsByURI = new TreeMap();
        List listedBitrates = new ArrayList();
        BufferedReader dataReader = new BufferedReader(new InputStreamReader(data));
        try {
            int num = 0;
            String line = dataReader.readLine();
            // The first line must be exactly #EXTM3U; an empty body yields null here and fails the
            // same way.
            if (!"#EXTM3U".equals(line)) {
                throw new PlaylistException(this, new StringBuilder().append("MasterM3U8Playlist Parser: Expected='#EXTM3U' Actual='").append(line).append("' master='").append(this.uri).append("' line=").append(num).toString());
            }
            String line2 = dataReader.readLine();
            num++;
            while (line2 != null) {
                // Lines that are not stream entries, such as other tags, comments and stray URI
                // lines, are logged and skipped.
                if (!line2.startsWith("#EXT-X-STREAM-INF")) {
                    LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: Expected='#EXT-X-STREAM-INF' Actual='").append(line2).append("' master='").append(this.uri).append("' line=").append(num).toString());
                } else if (line2.length() > 18) {
                    // Attributes follow the tag and its ':' separator
                    Integer programId = null;
                    Integer bandwidth = null;
                    String codecs = null;
                    // The tag is 17 characters long, so the length check above needs at least a
                    // separator and one more character. Skipping the tag plus one character turns
                    // PROGRAM-ID=1,BANDWIDTH=800000 into the two attributes shown.
                    String[] attributes = line2.substring("#EXT-X-STREAM-INF".length() + 1).split(",");
                    int index = 0;
                    // Each pass either handles one attribute and advances, or, once all attributes
                    // are read, decides what happens to the entry and breaks.
                    while (true) {
                        if (index < attributes.length) {
                            // An attribute needs exactly one '='. A value that itself contains
                            // '=', or a piece left over from a comma inside a quoted value, is
                            // logged and ignored.
                            String[] attribute = attributes[index].trim().split("=");
                            if (attribute.length != 2) {
                                LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF attribute '").append(attributes[index]).append("' is malformed: master='").append(this.uri).append("' line=").append(num).toString());
                            } else if ("PROGRAM-ID".equals(attribute[0].trim())) {
                                try {
                                    programId = Integer.valueOf(attribute[1]);
                                } catch (NumberFormatException e) {
                                    LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF attribute '").append(attributes[index]).append("' is malformed: master='").append(this.uri).append("' line=").append(num).toString());
                                }
                            } else if ("BANDWIDTH".equals(attribute[0].trim())) {
                                try {
                                    bandwidth = Integer.valueOf(attribute[1]);
                                } catch (NumberFormatException e2) {
                                    LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF attribute '").append(attributes[index]).append("' is malformed: master='").append(this.uri).append("' line=").append(num).toString());
                                }
                            } else if ("CODECS".equals(attribute[0].trim())) {
                                codecs = attribute[1];
                            } else {
                                LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF unknown attribute '").append(attributes[index]).append("' found: master='").append(this.uri).append("' line=").append(num).toString());
                            }
                            index++;
                        } else if (programId == null) {
                            LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF is missing 'PROGRAM-ID' attribute: master='").append(this.uri).append("' line=").append(num).toString());
                            break;
                        } else if (bandwidth == null) {
                            LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF is missing 'BANDWIDTH' attribute: master='").append(this.uri).append("' line=").append(num).toString());
                            break;
                        } else if (codecs != null) {
                            LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: Skipping #EXT-X-STREAM-INF with CODECS=").append(codecs).append(": master='").append(this.uri).append("' line=").append(num).toString());
                            // Skip the stream URI line of the ignored entry
                            dataReader.readLine();
                            break;
                        } else {
                            // The line after a complete entry is its URI. If that line starts with
                            // '#', the entry is dropped and the line is consumed rather than read
                            // again as a tag.
                            line2 = dataReader.readLine();
                            num++;
                            if (line2 == null) {
                                LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF is missing a stream URI: master=").append(this.uri).append("' line=").append(num).toString());
                                break;
                            } else if (!line2.startsWith("#")) {
                                URI playlistURI;
                                try {
                                    URI streamURI = new URI(line2);
                                    // A URI without a host, such as low/index.m3u8, is resolved
                                    // against the master URI; an absolute URI is used as it is.
                                    if (streamURI.getHost() == null) {
                                        playlistURI = this.uri.resolve(streamURI);
                                    } else {
                                        playlistURI = streamURI;
                                    }
                                    // Looks in the previous map (note the this. prefix), so a
                                    // bandwidth that is still listed keeps its existing
                                    // StreamM3U8Playlist object, updated through update, across
                                    // refreshes.
                                    StreamM3U8Playlist stream = (StreamM3U8Playlist) this.availableStreamsByBitrate.get(bandwidth);
                                    if (stream == null) {
                                        stream = new StreamM3U8Playlist(this, programId, bandwidth, playlistURI);
                                    } else {
                                        stream = stream.update(programId, playlistURI);
                                    }
                                    // A later entry with the same bandwidth replaces the earlier
                                    // one in both maps.
                                    availableStreamsByBitrate.put(bandwidth, stream);
                                    availableStreamsByURI.put(stream.getURI(), stream);
                                    listedBitrates.add(bandwidth);
                                    // Load the first listed stream in the background as the default
                                    if (this.activeStreamPlaylist == null && defaultStreamFuture == null) {
                                        final StreamM3U8Playlist defaultPlaylist = stream;
                                        defaultStreamFuture = Utilities.getCachedThreadExecutor().submit(new Callable() {
                                            public Object call() throws Exception {
                                                defaultPlaylist.refresh();
                                                return defaultPlaylist;
                                            }
                                        });
                                    }
                                } catch (URISyntaxException e3) {
                                    LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: #EXT-X-STREAM-INF has a malformed stream: master='").append(this.uri).append("' line=").append(num).toString(), e3);
                                }
                            }
                            break;
                        }
                    }
                } else {
                    LOG.debug(new StringBuilder().append("MasterM3U8Playlist Parser: Expected #EXT-X-STREAM-INF attributes but found none: master='").append(this.uri).append("' line=").append(num).toString());
                }
                line2 = dataReader.readLine();
                num++;
            }
            lock.writeLock().lock();
            try {
                this.availableStreamsByBitrate = availableStreamsByBitrate;
                this.availableStreamsByURI = availableStreamsByURI;
                this.listedBitrates = (Integer[]) listedBitrates.toArray(new Integer[0]);
                // Set only here, so a 304 response or a failed parse does not hold off the next
                // non-forced refresh.
                this.lastRefreshTime = System.currentTimeMillis();
                // With a stream already active, the Refresher loop keeps running, so no new reload
                // is scheduled here.
                if (this.activeStreamPlaylist != null) {
                    LOG.debug("Finished Parsing MasterM3U8Playlist: master='" + this.uri + "'");
                    return;
                }
                boolean finished = false;
                // An interrupted wait retries get; either a result or an ExecutionException ends
                // the loop.
                while (!finished && defaultStreamFuture != null) {
                    try {
                        this.activeStreamPlaylist = (StreamM3U8Playlist) defaultStreamFuture.get();
                    } catch (InterruptedException ie) {
                        continue;
                    } catch (ExecutionException itEx) {
                        // The failed future always belongs to listedBitrates[0], because it was
                        // started for the first entry added, so the fallback starts at index 1 and
                        // keeps the first stream whose refresh does not throw.
                        LOG.warn("Failed to load StreamM3U8Playlist: stream='" + ((StreamM3U8Playlist) this.availableStreamsByBitrate.get(this.listedBitrates[0])).getURI() + "'", itEx.getCause());
                        // Fall back to the next stream that loads successfully
                        for (int i = 1; i < this.listedBitrates.length; i++) {
                            StreamM3U8Playlist playlist = (StreamM3U8Playlist) this.availableStreamsByBitrate.get(this.listedBitrates[i]);
                            try {
                                playlist.refresh();
                                this.activeStreamPlaylist = playlist;
                                break;
                            } catch (PlaylistException pEx) {
                                LOG.warn("Failed to load StreamM3U8Playlist: stream='" + playlist.getURI() + "'", pEx);
                            }
                        }
                    }
                    finished = true;
                }
                // Throws while the new maps are already in place; the finally block still releases
                // the write lock.
                if (this.activeStreamPlaylist == null) {
                    throw new PlaylistException(this, "Failed to find any valid StreamM3U8Playlists for this MasterM3U8Playlist: master='" + this.uri + "'");
                }
                // A negative start time waits one full target duration. Otherwise it waits for the
                // rest of that duration since the last request began: a 10-second target and a
                // request that began 3000 ms ago give a 7000 ms delay, never less than 0.
                if (this.activeStreamPlaylist.getLastRequestStartMillis() < 0) {
                    scheduleRefresh(this.activeStreamPlaylist.getTargetDuration() * 1000);
                } else {
                    scheduleRefresh(Math.max(this.activeStreamPlaylist.getTargetDuration() * 1000 - (System.currentTimeMillis() - this.activeStreamPlaylist.getLastRequestStartMillis()), 0));
                }
                // Stored only after an active stream is secured, so the next conditional request
                // uses the header from this response.
                this.lastModifiedHeader = lastModifiedHeader;
            } finally {
                lock.writeLock().unlock();
            }
            LOG.debug("Finished Parsing MasterM3U8Playlist: master='" + this.uri + "'");
        } catch (IOException ioEx) {
            throw new PlaylistException(this, "Failed to load MasterM3U8Playlist: master='" + this.uri + "'", ioEx);
        }
    }

    /**
     * Double-checked lookup on a synchronized map: one instance per URI, created on first use and
     * never removed.
     */
    public static class Factory {
        private static final Map PLAYLISTS = Collections.synchronizedMap(new HashMap());

        private Factory() {}

        public static MasterM3U8Playlist getInstance(URI uri) {
            MasterM3U8Playlist rval = (MasterM3U8Playlist) PLAYLISTS.get(uri);
            if (rval == null) {
                synchronized (PLAYLISTS) {
                    rval = (MasterM3U8Playlist) PLAYLISTS.get(uri);
                    if (rval == null) {
                        rval = new MasterM3U8Playlist(uri);
                        PLAYLISTS.put(uri, rval);
                    }
                }
            }
            return rval;
        }
    }

    /**
     * The timer thread only hands the Refresher to the cached executor, so the stream download
     * does not hold up other timer tasks.
     */
    public class RefreshTask extends TimerTask {
        private Runnable runnable = null;

        private RefreshTask(Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            Utilities.getCachedThreadExecutor().execute(this.runnable);
        }
    }

    /**
     * Reloads the active stream and schedules the next run, spacing the runs by target duration
     * with a growing retry multiplier when a reload reports no success.
     */
    public class Refresher implements Runnable {
        private StreamM3U8Playlist lastPlaylist = null;
        private int retryCount = 0;
        /**
         * Multipliers of the target duration for unsuccessful attempts; after the third, the last
         * value stays in use.
         */
        private double[] retryMultipliers = {0.5d, 1.5d, 3.0d};

        private Refresher() {
        }

        // Returns the current retry multiplier and advances to the next, stopping at the last one
        private double getAndIncrementRetryMultiplier() {
            // Successive calls return 0.5, 1.5, 3.0, 3.0 and so on, until resetRetryMultiplier
            // sets the index back to 0.
            double rval = this.retryMultipliers[this.retryCount];
            if (this.retryCount < this.retryMultipliers.length - 1) {
                this.retryCount++;
            }
            return rval;
        }

        private void resetRetryMultiplier() {
            this.retryCount = 0;
        }

        public void run() {
            // Read without the lock. Comparing it with the previous run's stream tells whether
            // setActiveStream switched streams in between.
            StreamM3U8Playlist playlist = MasterM3U8Playlist.this.activeStreamPlaylist;
            // A switch to a different stream starts its retry schedule from the first multiplier
            // again.
            if (this.lastPlaylist != playlist) {
                resetRetryMultiplier();
            }
            try {
                long delay;
                if (playlist == null) {
                    // With no active stream yet, it checks again in 500 ms.
                    MasterM3U8Playlist.this.scheduleRefresh(500);
                    return;
                }
                // When refresh reports success, the multiplier is reset and the next run follows a
                // full target duration after the request start. Otherwise the duration is scaled:
                // with a 10-second target, a first miss and a request that began 2000 ms ago, the
                // delay is 5000 - 2000 = 3000 ms.
                if (playlist.refresh(true)) {
                    resetRetryMultiplier();
                    delay = playlist.getTargetDuration() * 1000 - (System.currentTimeMillis() - playlist.getLastRequestStartMillis());
                } else {
                    delay = (long) (playlist.getTargetDuration() * 1000 * getAndIncrementRetryMultiplier()) - (System.currentTimeMillis() - playlist.getLastRequestStartMillis());
                }
                MasterM3U8Playlist.this.scheduleRefresh(Math.max(delay, 0));
            } catch (PlaylistException ex) {
                MasterM3U8Playlist.LOG.error("Failed to update playlist: stream='" + playlist.getURI() + "'", ex);
                // After an exception the scaled delay is counted from now, without subtracting the
                // time already spent.
                MasterM3U8Playlist.this.scheduleRefresh((long) (playlist.getTargetDuration() * 1000 * getAndIncrementRetryMultiplier()));
            } finally {
                // Remembered in finally, so the next run can tell whether the active stream
                // changed, even after a failure.
                this.lastPlaylist = playlist;
            }
        }
    }
}
