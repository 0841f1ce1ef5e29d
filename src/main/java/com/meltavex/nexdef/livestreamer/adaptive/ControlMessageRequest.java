/*
 * Carries one control change for an AdaptiveStream. The constructor snapshots the stream's desired
 * adaptive values and its playback values, each under that state's read lock. A caller can then
 * edit only the fields it wants and pass the request to AdaptiveStream.control(), which writes all
 * fields back.
 */
package com.meltavex.nexdef.livestreamer.adaptive;

import java.util.Arrays;

public class ControlMessageRequest {
	private AdaptiveStream stream = null;
	
	/**
	 * Null means no restriction to a group: toString prints it as ALL, and AdaptiveState then
	 * considers every stream bitrate.
	 */
	private String[] encodingGroup = null;

	private int width = -1;
	private int height = -1;
	private int audioPID = -1;
	private int minBitrate = -1; 
	private int maxBitrate = -1;
	/**
	 * These -1 defaults are replaced in the constructor by the values read from the two states.
	 */
	private long startTime = -1;
	
	public ControlMessageRequest(AdaptiveStream stream) {
		this.stream = stream;
		
		AdaptiveState state = this.stream.getAdaptiveState();
		state.readLock().lock();
		try {
			// Copies the desired timecode, which is Long.MIN_VALUE when nothing is pending, so a
			// request sent back unchanged leaves AdaptiveState.isTimecodeChanged() false.
			startTime = state.getDesiredTimecodeMillis();
			// The array is taken as it stands; copies are made only in setEncodingGroup and
			// getEncodingGroup.
			encodingGroup = state.getDesiredAvailableBandwidths();
			maxBitrate = state.getDesiredMaxBandwidth();
			minBitrate = state.getDesiredMinBandwidth();
		} finally {
			state.readLock().unlock();
		}
		
		PlaybackState playbackState= this.stream.getPlaybackState();
		playbackState.readLock().lock();
		try {
			audioPID = playbackState.getAudioPID();
			width = playbackState.getScreenWidth();
			height = playbackState.getScreenHeight();
		} finally {
			playbackState.readLock().unlock();
		}
	}
	
	public AdaptiveStream getAdaptiveStream() {
		return stream;
	}
	
	public void setEncodingGroup(String[] encGroup) {
		if(encGroup == null)
			encodingGroup = null;
		else
			encodingGroup = encGroup.clone();
	}
	
	public String[] getEncodingGroup() {
		// Returns a copy, so callers such as AdaptiveStream.control() hold an array separate from
		// the request's own.
		return (encodingGroup == null ? null : encodingGroup.clone());
	}
	
	public void setScreenWidth(int w) {
		width = w;
	}
	
	public int getScreenWidth() {
		return width;
	}
	
	public void setScreenHeight(int w) {
		height = w;
	}
	
	public int getScreenHeight() {
		return height;
	}
	
	public void setAudioPID(int a) {
		audioPID = a;
	}
	
	public int getAudioPID() {
		return audioPID;
	}
	
	public void setMinBitrate(int m) {
		minBitrate = m;
	}
	
	public int getMinBitrate() {
		return minBitrate;
	}
	
	public void setMaxBitrate(int m) {
		maxBitrate = m;
	}
	
	public int getMaxBitrate() {
		return maxBitrate;
	}
	
	public void setStartTimeMillis(long s) {
		startTime = s;
	}
	
	public long getStartTimeMillis() {
		return startTime;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[\n");
		sb.append(" stream=" + stream.getStreamKey() + "\n");
		sb.append(" start-time=" + getStartTimeMillis() + "ms\n");
		sb.append(" width=" + getScreenWidth() + "\n");
		sb.append(" height=" + getScreenHeight() + "\n");
		String[] encodings = getEncodingGroup();
		if(encodings == null)
			encodings = new String[] { "ALL" };
		sb.append(" encodings=" + Arrays.asList(encodings) + "\n");
		
		sb.append(" minBps=" + getMinBitrate() + "\n");
		sb.append(" maxBps=" + getMaxBitrate() + "\n");
		sb.append(" audio-pid=" + getAudioPID() + "\n");
		sb.append("]");
		return sb.toString();
	}
}
