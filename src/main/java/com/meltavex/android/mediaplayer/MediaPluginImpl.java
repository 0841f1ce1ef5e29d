/*
 * Starts a local Server for a video and reports its playback URI to a host callback. playVideo
 * reads the encoded video string and bitrate list from the parameter map, starts the server, then
 * hands the wait for the server's URI to an executor obtained from Utilities. When that wait ends,
 * the worker sends either a localuri event or an error event, each built as a string map, to
 * whichever callback the field holds at that moment, since setOnSwitchCallback only stores it.
 * stopVideo shuts down the server from the latest playVideo and clears the field.
 */
package com.meltavex.android.mediaplayer;

import android.net.Uri;
import android.util.Log;

import com.brivovex.mobile.android.gameday.mediaplugin.MediaPlugin;
import com.brivovex.mobile.android.gameday.mediaplugin.MediaPluginCallback;
import com.meltavex.nexdef.livestreamer.util.Utilities;
import com.meltavex.nexdef.rtsp.Server;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Implementation of MediaPlugin interface for media playback.
 */
public class MediaPluginImpl implements MediaPlugin {

    /**
     * Server from the most recent playVideo call; set to null by stopVideo.
     */
    private Server server = null;
    private MediaPluginCallback callback = null;

    @Override
    public void cleanup() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void playVideo(final HashMap videoParams) {

        final String base64videoString = (String) videoParams.get("base64videostring");
        final List supportedbitrates = (List) videoParams.get("supportedbitrates");
        server = new Server(base64videoString, supportedbitrates);
        server.start();
        // Captured in a local so the worker waits on the server it started, even if stopVideo or
        // another playVideo replaces the field meanwhile.
        final Server startedServer = server;

        Utilities.getCachedThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Wait for the local URI, retrying when interrupted
                while (true) {
                    try {
                        // get blocks this worker thread until the server yields its URI or fails;
                        // a failure surfaces as the ExecutionException handled below.
                        Uri videoURI = startedServer.getVideoURI().get();

                        HashMap<String, String> callbackData = new HashMap<String, String>();
                        callbackData.put("eventtype", "localuri");
                        Log.i("NEXDEF", "Playing back: " + videoURI);
                        callbackData.put("localuri", videoURI.toString());

                        callback.onMediaPluginCallback(MediaPluginImpl.this, callbackData);

                        break;
                    } catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                        HashMap<String, String> callbackData = new HashMap<String, String>();
                        callbackData.put("eventtype", "error");
                        // The reason sent to the host is the message of the cause wrapped by the
                        // ExecutionException, not of the wrapper itself.
                        callbackData.put("reason", e.getCause().getMessage());

                        callback.onMediaPluginCallback(MediaPluginImpl.this, callbackData);

                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void receivedNetworkStateChange() {
        Utilities.resetConnectionPool();
    }

    @Override
    public void setOnSwitchCallback(MediaPluginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stopVideo() {
        server.shutdown();
        server = null;
    }

    @Override
    public void switchUp() {
    }

}
