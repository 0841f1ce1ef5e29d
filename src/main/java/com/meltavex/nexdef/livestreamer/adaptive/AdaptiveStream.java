/*
 * Binds one master playlist and a stream key to two lock-guarded state objects: a PlaybackState,
 * and an AdaptiveState that keeps a reference back to this stream so it can read the playlist. The
 * constructor refreshes the master playlist and then its active stream, so a built instance has
 * had both loaded. control() writes a request's values into both states and wakes the shared
 * AdaptiveEngine. getNextMedia() pulls slices from the playlist within a time budget, and run()
 * plays them back by sleeping for each slice's duration.
 */
package com.meltavex.nexdef.livestreamer.adaptive;

import com.meltavex.nexdef.livestreamer.playlist.MasterM3U8Playlist;
import com.meltavex.nexdef.livestreamer.playlist.MediaFuture;
import com.meltavex.nexdef.livestreamer.playlist.PlaylistException;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

public class AdaptiveStream implements Runnable
{
    public static final long THREAD_SHUTDOWN_TIMEOUT = 1000;

    private static final Log LOG = LogFactory.getLog(AdaptiveStream.class);

    private MasterM3U8Playlist playlist;
    private final String streamKey;
    private PlaybackState playbackState;
    private AdaptiveState adaptiveState;
    protected MediaProcessor mediaProcessor;
    
    /**
     * Compares a timecode to the playlist's duration. With no known duration the answer is false,
     * and the test is strict, so a timecode of 60000 against a duration of 60000 is not past it.
     */
    public boolean isPastVirtualDuration(long timecode) throws AdaptiveStreamException {
    	Long virtualDuration = getPlaylist().getDuration();
    	
		return (virtualDuration == null ? false : timecode > virtualDuration.longValue());
	}
    
    public AdaptiveStream(MasterM3U8Playlist playlist,
            String streamKey) throws AdaptiveStreamException
    {
        this.playlist = playlist;
        this.streamKey = streamKey;

        // Instantiate State
        playbackState = new PlaybackState();
        // Passing this lets AdaptiveState reach the playlist through getPlaylist() when it picks
        // bitrates.
        adaptiveState = new AdaptiveState(this);

        // Fetch Playlist
        try {
            this.playlist.refresh();
        } catch (PlaylistException pEx) {
            throw new AdaptiveStreamException(
                    "Failed to refresh master m3u8: uri='" + this.playlist.getURI()
                            + "'", pEx);
        }

        // Fetch Stream
        try {
            // Runs after the master refresh, since the active stream is obtained from the master
            // playlist.
            this.playlist.getActiveStream().refresh();
        } catch (PlaylistException pEx) {
            throw new AdaptiveStreamException("Failed to refresh stream m3u8: uri='"
                    + this.playlist.getActiveStream().getURI()
                    + "'", pEx);
        }
    }

    public void close() throws AdaptiveStreamException
    {
        LOG.debug("Closing adaptive stream: " + this);

        // Closing only resets the playlist; both state objects are left as they are.
        playlist.reset();
    }

    public void processStreamPause(Boolean isPaused) throws AdaptiveStreamException
    {
    }

    public void processPlaybackPause(Boolean isPaused, Double rate) throws AdaptiveStreamException
    {

    }

    /**
     * Keeps asking the playlist for a slice until one arrives or the budget is spent, then returns
     * null in the latter case. Each call's elapsed time comes off the budget: with 5000 ms, an
     * empty call of 3000 ms leaves 2000, and a second empty call of 2000 ms brings it to 0 and
     * ends the loop.
     */
    public MediaFuture getNextMedia(long timeoutMillis) throws AdaptiveStreamException
    {
        long t2 = 0;
        MediaFuture future = null;
        while (true) {
            long t1 = System.currentTimeMillis();
            try {
                future = getPlaylist().deliverMediaFuture(timeoutMillis);
                t2 = System.currentTimeMillis();
            } catch (InterruptedException iEx) {
                // Interrupted: retry with the remaining time
                timeoutMillis -= (System.currentTimeMillis() - t1);
                continue;
            }
            timeoutMillis -= (t2 - t1);
            if ((future != null) || (timeoutMillis <= 0)) {
                break;
            }
        }

        if (future == null) {
            LOG.debug("No slice available within timeout");
        }
        return future;
    }

    public MasterM3U8Playlist getPlaylist()
    {
        return playlist;
    }

    public AdaptiveState getAdaptiveState()
    {
        return adaptiveState;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public ControlMessageResponse control(ControlMessageRequest request) throws AdaptiveStreamException
    {
        return control(request, null);
    }

    /**
     * Applies the request in two steps, each under its own state's write lock, never holding both
     * at once. Screen size, audio PID and the first-slice action go to the playback state;
     * encoding group, bitrate bounds and start time go to the adaptive state as desired values,
     * which stay pending until AdaptiveState.commit() copies them to the current ones.
     */
    public ControlMessageResponse control(ControlMessageRequest request, PlaybackState.OnFirstSliceAction action)
        throws AdaptiveStreamException
    {
        LOG.info("Applying Control Request: " + request);

        // Apply Playback State
        PlaybackState playbackState = getPlaybackState();
        playbackState.writeLock().lock();
        try
        {
            playbackState.setScreenDimensions(request.getScreenWidth(), request.getScreenHeight());
            playbackState.setAudioPID(request.getAudioPID());
            playbackState.setOnFirstSliceAction(action);
        } finally
        {
            playbackState.writeLock().unlock();
        }

        // Apply Adaptive State
        AdaptiveState adaptiveState = getAdaptiveState();
        adaptiveState.writeLock().lock();
        try
        {
            adaptiveState.setDesiredAvailableBandwidths(request.getEncodingGroup());
            adaptiveState.setDesiredMaxBandwidth(request.getMaxBitrate());
            adaptiveState.setDesiredMinBandwidth(request.getMinBitrate());
            adaptiveState.setDesiredTimecodeMillis(request.getStartTimeMillis());
        } finally
        {
            adaptiveState.writeLock().unlock();
        }

        // Create Control Response
        ControlMessageResponse response = new ControlMessageResponse(request);
        LOG.debug("Control processed:" + response);

        // Try to Wake Adaptive Thread
        AdaptiveEngine.getEngine().getRelease().release();
        return response;
    }

    public String getStreamKey()
    {
        return streamKey;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("streamId: " + streamKey);
        sb.append(", url: " + playlist.getURI());
        sb.append("]");
        return sb.toString();
    }

    public void run() {
        try {
            // With an unbounded budget, getNextMedia keeps waiting for a slice, so the loop ends
            // only on a null slice or an exception, which is printed.
            long timeout = Long.MAX_VALUE;
            MediaFuture media = getNextMedia(timeout);
            while (media != null) {
                LOG.error("Starting Slice Playback: " + media);
                // Paces the loop by treating each slice's duration as milliseconds of playback.
                Thread.sleep(media.getDuration());
                media = getNextMedia(timeout);
           }
        } catch (Throwable ex) {
        	ex.printStackTrace();
        }
    }

	public MediaProcessor getMediaProcessor() {
		return mediaProcessor;
	}

	protected void setMediaProcessor(MediaProcessor mediaProcessor) {
		this.mediaProcessor = mediaProcessor;
	}
}
