/*
 * Holds one entry of a stream playlist: its sequence index, title, head and tail timecodes,
 * duration, encryption key and URI. Classes in this package construct slices and can refresh every
 * field except the owning stream and the sequence index in place through update. Because update
 * changes the object itself, a MediaFuture that already holds the slice sees the new values.
 */
package com.meltavex.nexdef.livestreamer.playlist;

import com.meltavex.nexdef.livestreamer.adaptive.timecode.Timecode;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.net.URI;

public class MediaSlice {
   private static final Log LOG                   = LogFactory.getLog(MediaSlice.class);

   private StreamM3U8Playlist    playlist = null;
   private Integer            sequenceIndex      = null;
   private String             title = null;
   private int                duration = -1;
   private StreamM3U8Playlist.EncryptionKey encryptionKey = null;
   private URI                uri         = null;
   private Timecode           headTimecode  = null;
   private Timecode           tailTimecode  = null;

   MediaSlice(StreamM3U8Playlist stream, int sequenceIndex, String title, Timecode head, Timecode tail, int duration, StreamM3U8Playlist.EncryptionKey key, URI uri) {
      this.playlist = stream;
      this.sequenceIndex = new Integer(sequenceIndex);
      this.title = title;
      this.headTimecode = head;
      this.tailTimecode = tail;
      this.duration = duration;
      this.encryptionKey = key;
      this.uri = uri;
   }

   /**
    * Leaves playlist and sequenceIndex unchanged and returns the same object. Identity checks,
    * such as the decryption check against the targeted slice, therefore still match after a
    * refresh.
    */
   MediaSlice update(String title, Timecode head, Timecode tail, int duration, StreamM3U8Playlist.EncryptionKey key, URI uri) {
       this.title = title;
       this.headTimecode = head;
       this.tailTimecode = tail;
       this.duration = duration;
       this.encryptionKey = key;
       this.uri = uri;
       return this;
   }


   public StreamM3U8Playlist getPlaylist() {
      return playlist;
   }

   public URI getURI() {
      return uri;
   }

   public int getDuration() {
      return duration;
   }
   
   public StreamM3U8Playlist.EncryptionKey getEncryptionKey() {
      return encryptionKey;
   }
   
   public Integer getSequenceIndex() {
     return sequenceIndex;
   }
   
   public Timecode getHeadTimecode() {
      return headTimecode;
   }
   
   public Timecode getTailTimecode() {
      return tailTimecode;
   }
}
