/*
 * Coordinates track registration and playback between the streaming side and the RTSP handlers
 * through two one-shot latches. Callers announce each expected track with incrementTrackCount
 * before constructing it. Each Track constructor calls addTrack, and tracksReady opens when the
 * count returns to zero. play opens playRequest, which Track.send waits on.
 */
package com.meltavex.nexdef.rtsp;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SDP {

	private int trackCount = 0;
	private CountDownLatch tracksReady = null;
	private CountDownLatch playRequest = null;
	private HashSet<Track> tracks = new HashSet<Track>();
	private int dynamicTypeId = 96;

	public SDP() {
		this.tracksReady = new CountDownLatch(1);
		this.playRequest = new CountDownLatch(1);
	}
	
	public void incrementTrackCount(){
		this.trackCount++;
	}
	
	public Iterator<Track> tracks() {
		// abort opens this latch too, so after a failure this call no longer throws even if fewer
		// tracks were added than announced.
		if (tracksReady.getCount() != 0) {
			throw new IllegalStateException("You must wait for the tracks to be ready before making this call");
		}
		
		return tracks.iterator();
	}
	
	public void addTrack(Track track) {
		// Only a newly added track takes a payload type and lowers the count. For example, two
		// increments followed by a video track and an audio track give types 96 and 97 and open
		// the latch on the second add.
		if (this.tracks.add(track)) {
			track.setType(dynamicTypeId++);
			trackCount--;
		}
		
		if (trackCount == 0) { 
			tracksReady.countDown();
		}
	}
	
	/**
	 * Wakes those waiting for the tracks when the server has failed.
	 */
	public void abort() {
		tracksReady.countDown();
	}

	public void waitForTracks() throws InterruptedException {
		tracksReady.await();
	}
	
	public boolean waitForTracks(long timeout, TimeUnit unit) throws InterruptedException {
		return tracksReady.await(timeout, unit);
	}
	
	public void waitForPlayRequest() throws InterruptedException {
		playRequest.await();
	}
	
	public void play() {
		playRequest.countDown();
	}
	
	public boolean areTracksReady() {
		return trackCount == 0;
	}
	
	public void close() {
		for (Track track : tracks) {
			track.close();
		}
	}
}
