/*
 * Base class for tasks that work on one AdaptiveStream. It keeps the stream given at construction
 * and gives subclasses shortcuts to the stream's playback state and master playlist. The work
 * loop, the shutdown check and the last write time are left to subclasses.
 */
package com.meltavex.nexdef.livestreamer.adaptive;

import com.meltavex.nexdef.livestreamer.playlist.MasterM3U8Playlist;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.io.IOException;

/**
 * A media processor is a task that processes the media of an adaptive stream.
 */

public abstract class MediaProcessor
{
 private static final Log log = LogFactory.getLog(MediaProcessor.class);
 
 private final AdaptiveStream stream;

 public MediaProcessor(final AdaptiveStream stream)
 {
  this.stream = stream;
 }

 protected AdaptiveStream getAdaptiveStream()
 {
  return stream;
 }

 protected PlaybackState getPlaybackState()
 {
  // Each call asks the stream again instead of caching the result, so a subclass always sees
  // whatever the stream currently returns.
  return getAdaptiveStream().getPlaybackState();
 }

 protected MasterM3U8Playlist getPlaylist()
 {
  return getAdaptiveStream().getPlaylist();
 }

 /**
  * Subclasses do their processing here, and any IOException or AdaptiveStreamException is passed
  * on to the caller.
  */
 public abstract void run() throws IOException, AdaptiveStreamException;

 public abstract boolean isShutdown();
 
 public abstract long getLastWriteTime();
}
