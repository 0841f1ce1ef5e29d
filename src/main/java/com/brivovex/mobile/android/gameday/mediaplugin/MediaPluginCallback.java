package com.brivovex.mobile.android.gameday.mediaplugin;

import java.util.HashMap;

/**
 * Receives a MediaPlugin's events: "eventtype" is "localuri" (with "localuri") or "error" (with "reason").
 */
public interface MediaPluginCallback {

	public void onMediaPluginCallback(MediaPlugin mediaplugin, HashMap callbackObject);
}
