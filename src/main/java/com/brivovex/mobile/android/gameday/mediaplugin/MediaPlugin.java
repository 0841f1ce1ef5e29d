package com.brivovex.mobile.android.gameday.mediaplugin;

import java.util.HashMap;

/**
 * A live video player behind LiveVideoActivity: it turns the media service's video string into a
 * local URI, reported through the MediaPluginCallback.
 */
public interface MediaPlugin {

	public void initialize();

	public void cleanup();

	/**
	 * videoParams: "base64videostring" (String) and "supportedbitrates" (List of String).
	 */
	public void playVideo(HashMap videoParams);

	public void stopVideo();

	public void switchUp();

	public void receivedNetworkStateChange();

	public void setOnSwitchCallback(MediaPluginCallback callback);
}
