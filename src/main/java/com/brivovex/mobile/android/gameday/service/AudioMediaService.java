/*
 * Abstract base for an audio playback service. It fixes the action strings for sending audio
 * commands and broadcasting audio status, the command and play-state broadcast actions of two
 * music players, and a caller id. Subclasses must report whether they are playing, retrying or
 * buffering, a status code and the latest event text, and must release the player and remove their
 * notification.
 */
package com.brivovex.mobile.android.gameday.service;

import android.app.Service;

public abstract class AudioMediaService extends Service {


    public static final String MLB_AUDIO_INTENT = "com.brivovex.mobile.android.gameday.audio.audioservicecommand";
    public static final String MLB_AUDIO_STATUS = "com.brivovex.mobile.android.gameday.audio.audioservicestatus";
    public static final String HTC_MUSIC_INTENT = "com.htc.music.musicservicecommand";
    public static final String ANDROID_DEFAULT_MUSIC_INTENT = "com.android.music.musicservicecommand";
    public static final String HTC_MUSIC_PLAYBACK = "com.htc.music.playstatechanged";
    public static final String ANDROID_DEFAULT_MUSIC_PLAYBACK = "com.android.music.playstatechanged";


    /**
     * The caller id
     */
    public static final String CALLER_ID = "mlbatbat";

    public abstract boolean isPlaying();

    public abstract void stopAndReleasePlayer();

    public abstract boolean isRetrying();

    public abstract boolean isBuffering();

    public abstract int getStatusCode();

    public abstract void removeNotification();

    public abstract String getLatestEventInfoText();

}
