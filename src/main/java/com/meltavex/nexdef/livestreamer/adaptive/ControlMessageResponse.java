/*
 * Holds the values returned for one ControlMessageRequest: a timecode, the current encoding name,
 * an encoding group, the screen width and height, and an audio PID. It also defines string
 * constants for element and attribute names. The package-private constructor binds the request,
 * and setters fill in the values afterwards. The encoding group array is copied both on the way in
 * and on the way out, so no caller shares the stored array. toString combines these values with
 * the stream key and audio PID taken from the request.
 */
package com.meltavex.nexdef.livestreamer.adaptive;

import java.util.Arrays;

/**
 * A ControlMessageResponse is a response to a particular {@link ControlMessageRequest}.
 * <p>
 * It carries the current timecode, the current encoding, the encoding group,
 * the screen dimensions and the audio PID.
 */
public final class ControlMessageResponse
{
   public static final String ENCODING_ELEMENT = "encoding";
   public static final String ENCODING_GROUP_ELEMENT = "encodingGroup";
   public static final String CURRENT_POSITION_ELEMENT = "currentPosition";
   public static final String SCREEN_RESOLUTION_ELEMENT = "screenResolution";
   public static final String PLAYBACK_STATUS_ELEMENT = "playbackStatus";

   public static final String CURRENT_ENCODING_ELEMENT = "currentEncoding";

   public static final String MILLIS_ATTRIBUTE = "millis";
   public static final String ID_ATTRIBUTE = "id";
   public static final String STREAM_ID_ATTRIBUTE = "stream_id";
   public static final String TIMESTAMP_ATTRIBUTE = "timeStamp";
   public static final String WIDTH_ATTRIBUTE = "width";
   public static final String HEIGHT_ATTRIBUTE = "height";

   /**
    * The timecode starts at 0, width, height and audio PID start at -1, and the encoding and group
    * start as null; each keeps that value until its setter is called.
    */
   private long timecode = 0;
   private int width = -1;
   private int height = -1;
   private String currentEncoding = null;
   private int audioPID = -1;

   /**
    * Null means no group is set; toString prints that case as ALL.
    */
   private String encodingGroup[] = null;

   private ControlMessageRequest request = null;

   private ControlMessageResponse()
   {
      super();

      this.timecode = 0;
   }

   /**
    * Package-private, so responses are created inside this package with the request they answer;
    * toString later reads the stream key and audio PID through this request.
    */
   ControlMessageResponse(final ControlMessageRequest request)
   {
      this();

      this.request = request;
   }

   public void setTimecode(final long timecode)
   {
      this.timecode = timecode;
   }

   public long getTimecode()
   {
      return timecode;
   }

   public void setCurrentEncoding(final String currentEncoding)
   {
      this.currentEncoding = currentEncoding;
   }

   public String getCurrentEncoding()
   {
      return this.currentEncoding;
   }

   /**
    * Stores a copy, so later writes to the caller's array do not reach this response; passing null
    * clears the group.
    */
   public void setEncodingGroup(final String encodingGroup[])
   {
      if (encodingGroup == null)
      {
         this.encodingGroup = null;
      }
      else
      {
         this.encodingGroup = encodingGroup.clone();
      }
   }

   /**
    * Each call returns a fresh copy, so callers may modify it freely; null is returned when no
    * group is set.
    */
   public String[] getEncodingGroup()
   {
      if (encodingGroup == null)
      {
         return null;
      }
      else
      {
         return encodingGroup.clone();
      }
   }

   public void setWidth(final int width)
   {
      this.width = width;
   }

   public int getWidth()
   {
      return this.width;
   }

   public void setHeight(final int height)
   {
      this.height = height;
   }

   public int getHeight()
   {
      return this.height;
   }

   public void setAudioPID(final int pid)
   {
      audioPID = pid;
   }

   public int getAudioPID()
   {
      return audioPID;
   }

   /**
    * The stream key and audio PID printed here come from the request, so the request and its
    * adaptive stream must be non-null for this call to succeed.
    */
   @Override
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("[");
      buffer.append("stream="+ request.getAdaptiveStream().getStreamKey().toString());
      buffer.append(" audioPID="+ request.getAudioPID());
      buffer.append(" timecode="+getTimecode());
      buffer.append(" currentEncoding="+getCurrentEncoding());

      String encodingGroup [] = getEncodingGroup();
      // The "ALL" placeholder is a local array only, so a null group is never replaced in the
      // stored field.
      if (encodingGroup == null) encodingGroup = new String [] { "ALL" };

      buffer.append(" encodingGroup="+Arrays.asList(encodingGroup));

      buffer.append("]");
      return buffer.toString();
   }
}
