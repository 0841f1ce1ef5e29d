/*
 * Loads and holds one variant media playlist of an M3U8 stream, mapping sequence numbers to
 * MediaSlice objects with computed head and tail timecodes. refresh fetches the playlist URI over
 * HTTP, sends If-Modified-Since once a Last-Modified value is known, and skips the fetch when the
 * last load is younger than the target duration. parse then builds a new slice map and new
 * attributes in local variables and swaps them in under the write lock. Readers go through
 * accessors that take the read lock, and the class exposes that lock as a ReadWriteLock so callers
 * can hold it across several calls. A single-permit semaphore keeps refreshes from overlapping,
 * and every successful parse ends by calling release on the adaptive engine's release object.
 */
package com.meltavex.nexdef.livestreamer.playlist;

import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveEngine;
import com.meltavex.nexdef.livestreamer.adaptive.timecode.ISOTimecode;
import com.meltavex.nexdef.livestreamer.adaptive.timecode.MillisTimecode;
import com.meltavex.nexdef.livestreamer.adaptive.timecode.Timecode;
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
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class StreamM3U8Playlist
    implements Playlist, ReadWriteLock
{
    /**
     * The Logger
     */
    private static final Log LOG = LogFactory.getLog(StreamM3U8Playlist.class);

    private        MasterM3U8Playlist master              = null;
    private        Integer            programId           = null;
    private        Integer            bandwidth           = null;
    /**
     * The first #EXT-X-PROGRAM-DATE-TIME value seen in the last parse, or null if that playlist
     * had none.
     */
    private        Timecode           programStartTimecode = null;
    /**
     * Seconds, taken from #EXT-X-TARGETDURATION; refresh multiplies it by 1000 to throttle
     * reloads. It is null until a parse has run, and getTargetDuration unboxes it, so that getter
     * needs a parsed playlist that carried the tag.
     */
    private        Integer            targetDuration      = null;
    private        URI                uri                 = null;

    /**
     * Only one refresh runs at a time. Using a semaphore instead of the read/write lock lets
     * readers keep using the read lock during the network fetch; parse takes the write lock only
     * for the final swap.
     */
    private        Semaphore          refreshLock         = new Semaphore(1);

    /**
     * Guards the slice map and the parsed attributes. Accessors call each other while already
     * holding it, for example isSequenceIndexWithinBounds calls getFirstSequenceIndex, so the
     * lock's reentrancy is required.
     */
    private        ReadWriteLock      lock                = new ReentrantReadWriteLock();

    /**
     * Stays -1 until the first successful parse or 304 reply; afterwards it is the time of that
     * event and drives the reload throttle.
     */
    private        long               lastRefreshTime     = -1;
    /**
     * Set just before each HTTP request is sent, so it includes the network latency of that
     * request; written without the read/write lock.
     */
    private        long               lastRequestStartMillis = -1;
    /**
     * Last-Modified header of the most recent 200 response; its value is sent back as
     * If-Modified-Since on the next fetch.
     */
    private        Header             lastModifiedHeader  = null;
    private        boolean            isEndOfStream       = false;
    /**
     * Raw TreeMap from Integer sequence number to MediaSlice. Key order makes firstKey the oldest
     * slice and lastKey the newest. parse replaces the whole map and never changes it in place.
     */
    private        TreeMap            mediaSlices         = new TreeMap();

    /**
     * Package-private. The master stays fixed for the object's life, while update can later change
     * programId and uri.
     */
    StreamM3U8Playlist(MasterM3U8Playlist master, Integer programId, Integer bandwidth, URI uri)
    {
        this.master    = master;
        this.programId = programId;
        this.bandwidth = bandwidth;
        this.uri       = uri;
    }

    /**
     * Delegating the ReadWriteLock methods lets a caller lock the playlist itself around several
     * calls and see the results of a single parse.
     */
    public Lock readLock()
    {
        return lock.readLock();
    }

    public Lock writeLock()
    {
        return lock.writeLock();
    }

    /**
     * Swaps programId and uri under the write lock and returns this. The slice map is kept, so the
     * next refresh fetches the new URI and parse reuses slices whose sequence numbers match.
     */
    StreamM3U8Playlist update(Integer programId, URI uri)
    {
        lock.writeLock().lock();
        try {
            this.programId = programId;
            this.uri       = uri;
            return this;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The Replay Master playlist this Stream Playlist is associated
     * @return Playlist
     */
    public MasterM3U8Playlist getMasterPlaylist()
    {
        return this.master;
    }

    /**
     * The originally requested BandWidth of this Playlist
     * @return int
     */
    public int getBandwidth()
    {
        return bandwidth;
    }

    public URI getURI()
    {
        return uri;
    }

    /**
     * Returns null when the sequence number is not in the current map, for example when the number
     * is older than the window the last load delivered.
     */
    MediaSlice requestSlice(Integer sequenceIndex)
    {
        lock.readLock().lock();
        try {
            return (MediaSlice) mediaSlices.get(sequenceIndex);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    long getLastRequestStartMillis()
    {
        return lastRequestStartMillis;
    }

    public boolean isSequenceIndexValid(Integer index)
    {
        lock.readLock().lock();
        try {
            return mediaSlices.get(index) != null;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Check whether the requested Sequence Index is within the scope of
     * this Playlist. It will return -1 if it is out of scope (it has
     * probably been expired due to the rolling buffer), 1 if the requested
     * index is valid but the program has advanced past this index, and 0 if
     * the index is very near the end of the playlist slices.
     * @param index The sequence index to check
     * @return int  -1=OUT_OF_BOUNDS, 0=WITHIN_BOUNDS, 1=END_OF_BOUNDS
     */
    public int isSequenceIndexWithinBounds(Integer index)
    {
        // Requires at least one slice: on an empty map getFirstSequenceIndex returns null and
        // unboxing it throws NullPointerException. With slices 10 to 15, index 9 gives -1, index
        // 12 gives 1 (any index before the last slice), and index 15 or 16 gives 0.
        lock.readLock().lock();
        try {
            int pIndex = index.intValue();
            if (pIndex < getFirstSequenceIndex().intValue()) {
                return -1;
            }
            if (getLastSequenceIndex() > pIndex) {
                return 1;
            }
            return 0;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getProgramStartTimecode()
    {
        lock.readLock().lock();
        try {
            return programStartTimecode;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public int getTargetDuration()
    {
        lock.readLock().lock();
        try {
            return targetDuration.intValue();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public boolean isEndOfStream()
    {
        lock.readLock().lock();
        try {
            return isEndOfStream;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public Integer getFirstSequenceIndex()
    {
        lock.readLock().lock();
        try {
            if (mediaSlices.isEmpty()) {
                return null;
            }
            return (Integer) mediaSlices.firstKey();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public Integer getLastSequenceIndex()
    {
        lock.readLock().lock();
        try {
            if (mediaSlices.isEmpty()) {
                return null;
            }
            return (Integer) mediaSlices.lastKey();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Ended streams start at the first slice. Live streams start a fixed backset behind the newest
     * slice, clamped so the result never falls before the oldest slice.
     */
    public Integer getDefaultSequenceIndex()
    {
        lock.readLock().lock();
        try {
            if (mediaSlices.isEmpty()) {
                return null;
            }

            // The nested isEndOfStream call re-enters the read lock this method already holds.
            if (isEndOfStream()) {
                // VOD or Playback Content will always play from start
                Integer rval = (Integer)mediaSlices.firstKey();
                LOG.debug("getDefaultSequenceIndex() - end of stream detected: returning '" + rval + "'");
                return rval;
            }

            Integer lastIndex = (Integer)mediaSlices.lastKey();
            // With slices 100 to 110 and a backset of 3 this gives 107. With slices 100 to 102 it
            // gives 99, and the next line clamps that to 100.
            int index = lastIndex.intValue() - MasterM3U8Playlist.getRequiredBackset();
            Integer rval = new Integer(Math.max(index, getFirstSequenceIndex().intValue()));
            LOG.debug("getDefaultSequenceIndex() - live stream detected: returning '" + rval + "'");
            return rval;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The Timecode of the first Media Slice in the elastic buffer. This Timecode
     * will only be known after the first replay request is made and the first
     * Replay M3U8 is loaded. Returns null if unknown.
     * @return Timecode
     */
    public Timecode getHeadTimecode()
    {
        // The first slice's head is the earliest time still covered by the loaded playlist.
        lock.readLock().lock();
        try {
            Integer key = getFirstSequenceIndex();
            if (key == null) {
                return null;
            }
            return ((MediaSlice)mediaSlices.get(key)).getHeadTimecode();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The Timecode of the last Media Slice in the elastic buffer. This Timecode
     * will only be known after the first replay request is made and the first
     * Replay M3U8 is loaded. Returns null if unknown.
     * @return Timecode
     */
    public Timecode getTailTimecode()
    {
        lock.readLock().lock();
        try {
            Integer key = getLastSequenceIndex();
            if (key == null) {
                return null;
            }
            return ((MediaSlice)mediaSlices.get(key)).getTailTimecode();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getSequenceIndexHeadTimecode(Integer index)
    {
        lock.readLock().lock();
        try {
            MediaSlice slice = ((MediaSlice)mediaSlices.get(index));
            if (slice == null) {
                return null;
            }
            return slice.getHeadTimecode();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public Timecode getSequenceIndexTailTimecode(Integer index)
    {
        lock.readLock().lock();
        try {
            MediaSlice slice = ((MediaSlice)mediaSlices.get(index));
            if (slice == null) {
                return null;
            }
            return slice.getTailTimecode();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A refresh that respects the target-duration throttle.
     */
    public boolean refresh()
        throws PlaylistException
    {
        return refresh(false);
    }

    /**
     * Returns true when new content was parsed, or when another thread finished a load while this
     * one waited. Returns false when the throttle skipped the fetch or the server answered 304.
     * Any other status, or any I/O failure, surfaces as PlaylistException.
     */
    public boolean refresh(boolean force)
        throws PlaylistException
    {
        // The time is captured before waiting on the semaphore so the check below can tell whether
        // another thread refreshed during the wait.
        long time = System.currentTimeMillis();
        refreshLock.acquireUninterruptibly();
        InputStream content = null;
        try {
            // A later lastRefreshTime means a refresh completed after this call began, so its
            // result is reused and no second request is sent.
            if (lastRefreshTime > time) {
                return true;
            }
            // With a target duration of 10, an unforced call made 4000 ms after the last refresh
            // returns false, and one made after 10000 ms fetches. While lastRefreshTime is still
            // -1 the first call always fetches.
            if (!force && lastRefreshTime > 0 && (System.currentTimeMillis() - lastRefreshTime < getTargetDuration() * 1000)) {
                return false;
            }

            boolean rval    = true;
            HttpGet get     = new HttpGet(uri);

            LOG.info("Loading StreamM3U8Playlist: stream='" + uri + "'");

            if (lastModifiedHeader != null) {
                get.setHeader("If-Modified-Since", lastModifiedHeader.getValue());
            }

            lastRequestStartMillis = System.currentTimeMillis();
            HttpResponse response = Utilities.getHttpClient().execute(get);
            // A 304 reply keeps the existing slices but restarts the throttle window, as a fresh
            // load would.
            if (response.getStatusLine().getStatusCode() == 304) {
                LOG.info("StreamM3U8Playlist has not changed since '" + lastModifiedHeader.getValue() + "' : stream='" + uri + "'");
                rval = false;
                lastRefreshTime = System.currentTimeMillis();
            }
            else {
                if (response.getStatusLine().getStatusCode() != 200) {
                    LOG.warn("Failed to download StreamM3U8Playlist: stream='" + uri + "' HttpStatus " + response.getStatusLine().getStatusCode());
                    // The content stream is captured so the finally block closes it before the
                    // exception propagates.
                    if (response.getEntity() != null) {
                        content = response.getEntity().getContent();
                    }
                    throw new PlaylistException(this, "Failed to load StreamM3U8Playlist: stream='" + uri + "'");
                }
                content = response.getEntity().getContent();
                // getFirstHeader yields null when the reply has no Last-Modified header. parse
                // stores whatever it gets, and that decides whether the next request is
                // conditional.
                parse(response.getFirstHeader("Last-Modified"), content);
            }
            LOG.info("Finished Loading StreamM3U8Playlist: stream='" + uri + "'");
            return rval;
        }
        catch (IOException ioEx) {
            // I/O failures from the request or from reading the body reach callers only as
            // PlaylistException.
            throw new PlaylistException(this, ioEx);
        }
        finally {
            // The stream is closed and the permit is released on every exit path, including the
            // early throttled returns.
            if (content != null) {
                try { content.close(); }
                catch (IOException ioEx) { LOG.warn("Problem closing Stream M3U8", ioEx); }
            }
            refreshLock.release();
        }
    }

    /**
     * Reads the playlist line by line into local variables. A PlaylistException thrown partway
     * leaves the fields of the previous load untouched; only a full pass reaches the swap at the
     * end.
     */
    private void parse(Header lastModifiedHeader, InputStream data)
        throws PlaylistException
    {
        LOG.debug("Parsing StreamM3U8Playlist: stream='" + uri + "'");

        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader dataReader = new BufferedReader(new InputStreamReader(data));
        // These locals shadow the fields on purpose: readers keep seeing the previous load until
        // the swap.
        TreeMap mediaSlices = new TreeMap();
        Integer targetDuration = null;
        Timecode programStartTimecode    = null;
        boolean isEndOfStream = false;

        try {
            String line = dataReader.readLine();
            int num = 0;

            // The first line must be exactly #EXTM3U. An empty body makes readLine return null,
            // which also fails this check.
            if (!"#EXTM3U".equals(line)) {
                throw new PlaylistException(this, "StreamM3U8Playlist Parser: Expected='#EXTM3U' Actual='" + line + "' stream='" + uri + "' line=" + num);
            }

            EncryptionKey encryptionKey = EncryptionKey.NONE;
            // Numbering starts at 1 unless #EXT-X-MEDIA-SEQUENCE appears first. It advances by one
            // for each #EXTINF.
            int mediaSliceSeq           = 1;
            // Running clock: each slice's tail becomes the next slice's head.
            Timecode mediaSliceTimecode = null;
            String currentLine          = dataReader.readLine();
            List discontinuities        = new ArrayList();

            num++;
            while (currentLine != null) {
                // values[0] must parse as a whole number of seconds; values[1], if present, is the
                // title.
                if (currentLine.startsWith("#EXTINF")) {
                    int mediaSliceDuration;
                    URI mediaSliceURI;
                    String title       = null;
                    String[] values    = M3U8Constants.extractValues(currentLine);

                    if (values.length == 0) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXTINF is malformed. Missing values: stream='" + uri + "' line=" + num);
                    }

                    try {
                        mediaSliceDuration = Integer.parseInt(values[0]);
                    }
                    catch (NumberFormatException nfEx) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXTINF is malformed. Slice duration is '" + values[0] + "': stream='" + uri + "' line=" + num);
                    }

                    if (values.length > 1) {
                        title = values[1];
                    }

                    // The line after #EXTINF is taken as the slice URI. A URI without a host, such
                    // as a bare file name, is resolved against the playlist URI.
                    currentLine = dataReader.readLine();
                    num++;

                    try {
                        mediaSliceURI = new URI(currentLine);
                        if (mediaSliceURI.getHost() == null) {
                            mediaSliceURI = uri.resolve(mediaSliceURI);
                        }
                    }
                    catch (URISyntaxException uriEx) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: Slice[" + mediaSliceSeq + "] uri '" + currentLine + "' is malformed: stream='" + uri + "' line=" + num);
                    }

                    Integer key    = new Integer(mediaSliceSeq);
                    Timecode headTimecode;
                    Timecode tailTimecode;

                    // If the timecode has never been set (first slice) set it to zero seconds (start of program)
                    // otherwise it has either previously been set or the program start has advanced, either way
                    // we start with the previous timecode
                    if (mediaSliceTimecode == null) {
                        // With no date-time tag before the first slice, timing starts at zero
                        // milliseconds.
                        mediaSliceTimecode = new MillisTimecode(0L);
                    }
                    headTimecode       = mediaSliceTimecode;
                    // The tail is the head plus the duration in milliseconds, kept in the head's
                    // time zone. A head at 0 ms with duration 10 gives a tail at 10000 ms, which
                    // becomes the next slice's head.
                    tailTimecode       = new ISOTimecode(mediaSliceTimecode.getMillis() + (mediaSliceDuration * 1000), mediaSliceTimecode.getTimeZone());

                    // Reuse the slice already known from the previous load, if any
                    MediaSlice slice = (MediaSlice)this.mediaSlices.get(key);
                    if (slice == null) {
                        slice = new MediaSlice(this, mediaSliceSeq, title, headTimecode, tailTimecode, mediaSliceDuration, encryptionKey, mediaSliceURI);
                    }
                    else {
                        slice = slice.update(title, headTimecode, tailTimecode, mediaSliceDuration, encryptionKey, mediaSliceURI);
                    }
                    mediaSlices.put(key, slice);

                    mediaSliceSeq       = mediaSliceSeq + 1;
                    mediaSliceTimecode  = tailTimecode;

                }
                else if (currentLine.startsWith("#EXT-X-TARGETDURATION")) {
                    // The value starts one character after the tag, skipping the separator:
                    // "#EXT-X-TARGETDURATION:10" yields "10". A line with nothing after the
                    // separator is rejected.
                    int index = "#EXT-X-TARGETDURATION".length() + 1;
                    if (currentLine.length() <= index) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-TARGETDURATION is malformed: stream='" + uri + "' line=" + num);
                    }
                    try {
                        targetDuration = Integer.valueOf(currentLine.substring(index));
                    }
                    catch (NumberFormatException nfEx) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-TARGETDURATION is malformed: stream='" + uri + "' line=" + num, nfEx);
                    }
                }
                else if (currentLine.startsWith("#EXT-X-PROGRAM-DATE-TIME")) {
                    int index = "#EXT-X-PROGRAM-DATE-TIME".length() + 1;
                    if (currentLine.length() <= index) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-PROGRAM-DATE-TIME is malformed: stream='" + uri + "' line=" + num);
                    }
                    // The date-time resets the running clock, so later slices are timed from it.
                    // Only the first such tag in a load becomes programStartTimecode.
                    mediaSliceTimecode = ISOTimecode.parseTimecode(currentLine.substring(index));
                    if (programStartTimecode == null) {
                        LOG.debug("Setting Program Start Datetime to '" + mediaSliceTimecode + "': stream='" + uri + "'");
                        programStartTimecode = mediaSliceTimecode;
                    }
                }
                else if (currentLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    int index = "#EXT-X-MEDIA-SEQUENCE".length() + 1;
                    if (currentLine.length() <= index) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-MEDIA-SEQUENCE is malformed: stream='" + uri + "' line=" + num);
                    }
                    try {
                        // Sets the number of the next slice: a value of 250 followed by three
                        // #EXTINF entries produces keys 250, 251 and 252.
                        mediaSliceSeq = Integer.parseInt(currentLine.substring(index));
                    }
                    catch (NumberFormatException nfEx) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-MEDIA-SEQUENCE is malformed: stream='" + uri + "' line=" + num, nfEx);
                    }
                }
                else if (currentLine.startsWith("#EXT-X-DISCONTINUITY")) {
                    // Records the sequence number of the slice that follows the tag.
                    discontinuities.add(new Integer(mediaSliceSeq));
                }
                else if (currentLine.startsWith("#EXT-X-ENDLIST")) {
                    // Marks a finished stream, which makes getDefaultSequenceIndex start from the
                    // first slice. Reading stops here, so lines after this tag are ignored.
                    isEndOfStream = true;
                    break;
                }
                else if (currentLine.startsWith("#EXT-X-ALLOW-CACHE")) {
                    // The value must be YES or NO, but it is only validated and has no other
                    // effect.
                    String[] values = M3U8Constants.extractValues(currentLine);

                    if (values.length == 0) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-ALLOW-CACHE is malformed. Missing value: stream='" + uri + "' line=" + num);
                    }
                    if (!"YES".equals(values[0]) && !"NO".equals(values[0])) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-ALLOW-CACHE is malformed. Value '" + values[0] + "' != YES|NO: stream='" + uri + "' line=" + num);
                    }
                }
                else if (currentLine.startsWith("#EXT-X-KEY")) {
                    // The key applies to every following slice until the next #EXT-X-KEY. NONE
                    // switches encryption off, AES-128 needs a URI attribute, and any other method
                    // rejects the playlist.
                    int index = "#EXT-X-KEY".length() + 1;
                    if (currentLine.length() <= index) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-KEY is malformed: stream='" + uri + "' line=" + num);
                    }

                    String method = M3U8Constants.extractAttribute(currentLine, "METHOD");
                    if (method == null) {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-KEY is missing the METHOD attribute: stream='" + uri + "' line=" + num);
                    }

                    if ("NONE".equals(method)) {
                        encryptionKey = EncryptionKey.NONE;
                    }
                    else if ("AES-128".equals(method)) {
                        // This local shadows the field, which is why the playlist URI is written
                        // this.uri inside this branch.
                        String uri = M3U8Constants.extractAttribute(currentLine, "URI");
                        if (uri == null) {
                            throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-KEY is malformed. The URI attribute is invalid: stream='" + this.uri + "' line=" + num);
                        }
                        uri = uri.trim();
                        if (uri.length() <= 0) {
                            throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-KEY attribute URI value '" + uri + "' is malformed: stream='" + this.uri + "' line=" + num);
                        }

                        // Removes one pair of enclosing double quotes if present, so both quoted
                        // and bare attribute values work.
                        Matcher m = Pattern.compile("^[\"](.*)[\"]$").matcher(uri);
                        if (m.matches()) {
                            uri = m.group(1);
                        }
                        try {
                            URI encryptionKeyURI = new URI(uri);
                            // A relative key URI is resolved against the playlist URI, like slice
                            // URIs.
                            if (encryptionKeyURI.getHost() == null) {
                                encryptionKeyURI = this.uri.resolve(encryptionKeyURI);
                            }
                            encryptionKey = new EncryptionKey("AES-128", encryptionKeyURI);
                        }
                        catch (URISyntaxException uriEx) {
                            throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-KEY attribute URI value '" + uri + "' is malformed: stream='" + this.uri + "' line=" + num, uriEx);
                        }
                    }
                    else {
                        throw new PlaylistException(this, "StreamM3U8Playlist Parser: #EXT-X-KEY has unsupported METHOD method '" + method + "' attribute: stream='" + this.uri + "' line=" + num);
                    }
                }
                currentLine = dataReader.readLine();
                num++;
            }
        }
        catch (IOException ioEx) {
            throw new PlaylistException(this, "Failed to load StreamM3U8Playlist: stream='" + uri + "'", ioEx);
        }

        // Update the Attributes of this M3U8 Playlist and set OK to send first Replay
        // Request to starting Segment
        lock.writeLock().lock();
        try {
            this.targetDuration       = targetDuration;
            this.programStartTimecode = programStartTimecode;
            this.isEndOfStream        = isEndOfStream;
            this.mediaSlices          = mediaSlices;

            // The throttle counts from the end of the parse, not from when the request started.
            this.lastRefreshTime      = System.currentTimeMillis();
            this.lastModifiedHeader   = lastModifiedHeader;

            AdaptiveEngine.getEngine().getRelease().release();

            StringBuffer buffer = new StringBuffer();
            buffer.append("[\n");
            buffer.append(" stream='"                + uri                     + "'\n");
            buffer.append(" target-duration='"       + targetDuration          + "'\n");
            buffer.append(" program-start-timecode='"+ programStartTimecode    + "'\n");
            buffer.append(" is-end-of-stream='"      + isEndOfStream           + "'\n");
            buffer.append(" media-slice-count='"     + mediaSlices.size()      + "'\n");
            // These calls take the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock allows for the writing thread; they already see the new map.
            buffer.append(" head-timecode='"         + getHeadTimecode()       + "'\n");
            buffer.append(" tail-timecode='"         + getTailTimecode()       + "'\n");
            if (this.lastModifiedHeader != null) {
                buffer.append(" last-modified-time='" + this.lastModifiedHeader.getValue() + "'\n");
            }
            buffer.append("]\n");
            LOG.debug(buffer.toString());
        }
        finally {
            lock.writeLock().unlock();
        }
        LOG.debug("Finished Parsing StreamM3U8Playlist: stream='" + uri + "'");
    }

    /**
     * Pairs an encryption method with its key URI. The constructor is private, so keys come only
     * from parse or the shared NONE instance, whose URI is null.
     */
    public static class EncryptionKey
    {
        private static final EncryptionKey NONE = new EncryptionKey("NONE", null);

        private String method = null;
        private URI    uri    = null;

        private EncryptionKey(String method, URI uri)
        {
            this.method = method;
            this.uri    = uri;
        }

        public boolean isEncrypted()
        {
            // Any method other than NONE counts as encrypted; parse only produces NONE or AES-128.
            return !"NONE".equals(method);
        }

        public boolean isAES128()
        {
            return "AES-128".equals(method);
        }

        public URI getURI()
        {
            return uri;
        }
    }
}
