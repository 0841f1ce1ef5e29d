/*
 * Holds the game and audio JSON chosen for playback, together with the stream URL and its media
 * request. The feed and station texts are built from the JSON objects on each call, and reset
 * returns every field to null.
 */
package com.brivovex.mobile.android.gameday.data;

public class AudioState {
	EZJSONObject currentGame;
	EZJSONObject currentAudio;
	String audioUrl;
	String audioFeedText;
	String audioStationText;
	MediaFrameworkAudioUrlReqRes mediaUrlRequest;

	public AudioState() {
	}

	public AudioState(EZJSONObject currentGame, EZJSONObject currentAudio,String audioUrl, MediaFrameworkAudioUrlReqRes mediaUrlRequest) {
		this.currentGame = currentGame;
		this.currentAudio = currentAudio;
		this.audioUrl = audioUrl;
		this.mediaUrlRequest = mediaUrlRequest;
	}

	public EZJSONObject getCurrentGame() {
		return currentGame;
	}

	public void setCurrentGame(EZJSONObject currentGame) {
		this.currentGame = currentGame;
	}

	public EZJSONObject getCurrentAudio() {
		return currentAudio;
	}

	public void setCurrentAudio(EZJSONObject currentaudio) {
		this.currentAudio = currentaudio;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getAudioFeedText(){
		// currentGame must be set. For example, an away abbreviation "ABC" and a home abbreviation
		// "XYZ" give "ABC @ XYZ".
		return currentGame.optString("away_name_abbrev") + " @ " + currentGame.optString("home_name_abbrev");
		
	}
	
	public String getAudioStationText(){
		// Reads "station" from currentAudio, so currentAudio must be set. The audioStationText
		// field is not consulted.
		return currentAudio.optString("station");		
	}

	public void setAudioStationText(String audioStationText) {
		this.audioStationText = audioStationText;
	}

	public MediaFrameworkAudioUrlReqRes getMediaUrlRequest() {
		return mediaUrlRequest;
	}

	public void setMediaUrlRequest(MediaFrameworkAudioUrlReqRes mediaUrlRequest) {
		this.mediaUrlRequest = mediaUrlRequest;
	}

	/**
	 * Clears all six fields, after which both text getters need new JSON before they can be
	 * called.
	 */
	public void reset() {
		currentGame = null;
		currentAudio = null;
		audioUrl = null;
		audioFeedText = null;
		audioStationText = null;
		mediaUrlRequest = null;
	}
}
