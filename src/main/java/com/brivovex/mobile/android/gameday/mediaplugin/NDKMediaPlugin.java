package com.brivovex.mobile.android.gameday.mediaplugin;

import com.meltavex.android.mediaplayer.MediaPluginImpl;

/**
 * The player picked when the media-capability descriptor names no "java" player. No native player
 * ships with this project, so it hands on to MediaPluginImpl's nexdef engine.
 */
public class NDKMediaPlugin extends MediaPluginImpl {
}
