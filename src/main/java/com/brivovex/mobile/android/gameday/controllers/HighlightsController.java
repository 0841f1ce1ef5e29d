/*
 * Shows the highlight videos of one selected game in a list and keeps them current.
 * showHighlightsForGame starts a fetch for a newly chosen game. _refreshData, run by a shared
 * scheduler every 30 seconds after a 10-second delay, fetches again while a game is set and
 * updates are not paused. Every response arrives through dataOnResponse, which posts to _handler
 * so that successRunnable or failureRunnable change the views on that thread. A tap on a row
 * either opens live TV for the game (the header row) or plays that highlight, and onDestroy stops
 * the timer and the pending fetch.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.activities.TvMediaActivity;
import com.brivovex.mobile.android.gameday.activities.VideoPlayerActivity;
import com.brivovex.mobile.android.gameday.adapters.VideoListAdapter;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class HighlightsController implements Controller {
    static String TAG = "HighlightsController";

    Handler _handler;
    ListView _videoList;
    VideoListAdapter _videoListAdapter;
    boolean _postseasonEnabled;
    String _favTeamId;
    ViewGroup _videoLayout;
    String _videoPlaybackScenario;
    GameFlags _gameFlags;
    LayoutInflater _mInflater;

    MainActivity _activity;
    EZJSONObject _currGame;
    /**
     * Set by the failure callback on the fetch thread just before failureRunnable is posted;
     * failureRunnable reads it to choose which message to show.
     */
    Exception _lastException;
    /**
     * _data is the latest response and _oldData the one before it; both go back to null when a
     * different game is chosen, so the next response always reaches the adapter.
     */
    EZJSONObject _data = null;
    EZJSONObject _oldData = null;
    /**
     * Holds the most recent fetch, started either by showHighlightsForGame or by the timer; it is
     * cancelled when the game changes and in onDestroy.
     */
    Future _lastRequest;
    Future _refreshTask;
    /**
     * The layout's own text for the no-highlights view, read in onCreate before failureRunnable
     * can overwrite it with "Unable to load data", so it can be shown again later.
     */
    CharSequence _noHighlightsText;
    /**
     * Starts true, so timed refreshes fetch nothing until showHighlightsForGame or a focus gain on
     * the video layout clears it; opening a video sets it again.
     */
    boolean _paused = true;

    private Runnable _refreshData = new Runnable() {
        public void run() {
            // Needs both a game and unpaused updates; otherwise this tick does nothing and the
            // next one comes 30 seconds later.
            if (_currGame != null && !_paused) {
                Map params = new HashMap();
                params.put("gameid", _currGame.optString("gameday"));
                // Passes true, false where showHighlightsForGame passes false, true, with the same
                // five-minute cache constant.
                _lastRequest = DataFetcher.fetchData(DataSourceManager.VideoHighlights, params, dataOnResponse, true,
                        false, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
            }
        }
    };

    private OnResponse dataOnResponse = new OnResponse() {
        // Runs on the fetch's thread, so the exception is only stored here and all view work
        // happens in failureRunnable on _handler's thread.
        public void failure(Exception e, Map params) {
            _lastException = e;
            _handler.post(failureRunnable);
        }

        public void success(Object d, Map params) {
            // This runs on the fetch's thread. The previous result is kept on _handler's thread, so
            // successRunnable can compare the items, and all view work is posted to _handler.
            final EZJSONObject data = (EZJSONObject) d;
            _handler.post(new Runnable() {
                public void run() {
                    _oldData = _data;
                    _data = data;
                    successRunnable.run();
                }
            });
        }
    };

    private Runnable successRunnable = new Runnable() {
        public void run() {
            LogHelper.d(TAG, "successRunnable");
            // The adapter is null after onDestroy. removeCallbacks there does not remove the
            // wrapper runnable posted by success, so this check is what keeps a late response off
            // the views.
            if (_videoListAdapter == null) {
                return;
            }
            _activity.findViewById(R.id.text_nohighlights).setVisibility(View.INVISIBLE);
            _activity.findViewById(R.id.videolist).setVisibility(View.VISIBLE);
            GamedayApplication app = (GamedayApplication) _activity.getApplicationContext();
            // The "Watch Live Game" header row needs both live TV support in the app and a
            // playable video for the app's playback scenario. It is decided again on every
            // response, so it can appear or disappear while the same game is shown.
            if (app.supportsMLBtv() && _gameFlags.hasPlayableVideo(_videoPlaybackScenario, _postseasonEnabled)){
                _videoListAdapter.setHeaderEnabled(true);
            }else{
                _videoListAdapter.setHeaderEnabled(false);
            }
            // The adapter only gets new data on the first response for a game, or when the
            // highlights.media entries change.
            if (_oldData != null && !_oldData.pathArray("highlights.media").toString()
                    .equals(_data.pathArray("highlights.media").toString())) {
                _videoListAdapter.setData(_data);
            } else if (_oldData == null) {
                _videoListAdapter.setData(_data);
            }
            hideLoadingInCurrentThread();
        }
    };

    private Runnable failureRunnable = new Runnable() {
        public void run() {
            if (_videoListAdapter == null) {
                return;
            }
            hideLoadingInCurrentThread();
            // A FileNotFoundException counts as "no highlights yet" and shows the text saved in
            // onCreate; any other failure shows "Unable to load data" and hides the list.
            if (_lastException instanceof FileNotFoundException) {
                ((TextView) _activity.findViewById(R.id.text_nohighlights)).setText(_noHighlightsText);
                _activity.findViewById(R.id.text_nohighlights).setVisibility(View.VISIBLE);
                GamedayApplication app = (GamedayApplication) _activity.getApplicationContext();
                // With a playable game the list stays visible with empty data, so the Watch Live
                // header row can still be tapped.
                if (app.supportsMLBtv() && _gameFlags.hasPlayableVideo(_videoPlaybackScenario, _postseasonEnabled)){
                    _videoListAdapter.setHeaderEnabled(true);
                    _videoListAdapter.setData(new EZJSONObject());
                    _activity.findViewById(R.id.videolist).setVisibility(View.VISIBLE);
                }else{       
                    _activity.findViewById(R.id.videolist).setVisibility(View.INVISIBLE);
                }
            } else {
                ((TextView) _activity.findViewById(R.id.text_nohighlights)).setText("Unable to load data");
                _activity.findViewById(R.id.text_nohighlights).setVisibility(View.VISIBLE);
                _activity.findViewById(R.id.videolist).setVisibility(View.INVISIBLE);
            }
        }

    };


    private void showLoadingInCurrentThread() {
        _activity.showProgressBar();
    }

    private void hideLoadingInCurrentThread() {
        _activity.hideProgressBar();
    }

    public void onCreate(Activity a, Handler h) {

        // The cast requires a MainActivity. onCreate must run before showHighlightsForGame,
        // because that method relies on the activity and on _handler.
        this._activity = (MainActivity) a;
        this._handler = h;
        this._mInflater = LayoutInflater.from(_activity);
        _noHighlightsText = ((TextView) _activity.findViewById(R.id.text_nohighlights)).getText();
        _videoPlaybackScenario = ((GamedayApplication) _activity.getApplication()).getMLBTVPlaybackScenario();
        _postseasonEnabled = ((GamedayApplication) _activity.getApplicationContext()).isPostseasonEnabled();
        // get favorite team
        SharedPreferences favoriteTeamPreferences = PreferenceManager
                .getDefaultSharedPreferences(_activity);
        // Falls back to "0" when no favourite team is stored; the id is used below to choose the
        // default live feed.
        _favTeamId = favoriteTeamPreferences.getString(
                _activity.getString(R.string.favTeamId), "0");

        _videoLayout = (ViewGroup) _activity
                .findViewById(R.id.videolayout);
        // Gaining focus resumes timed refreshes that were paused when a video was opened.
        _videoLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                LogHelper.d(TAG, "onFocusChange");
                if (hasFocus) {
                    unPauseHighlighUpdates();
                }

            }
        });

        _videoList = (ListView) _activity.findViewById(R.id.videolist);
        _videoListAdapter = new VideoListAdapter(_activity, _handler);
        _videoListAdapter.setReverseOrder(true);
        // Starts disabled; successRunnable and failureRunnable turn it on once the game's flags
        // are known.
        _videoListAdapter.setHeaderEnabled(false);
        _videoListAdapter.setHeaderLayoutResourceId(R.layout.watchliveheaderlayout);
        _videoListAdapter.setHeaderTitleResourceId(R.id.livetv);
        _videoListAdapter.setHeaderTitleText("Watch Live Game");
        _videoList.setAdapter(_videoListAdapter);
        _videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                // if the user picks the Watch Live Game
                if (arg2 == 0 && _videoListAdapter.isHeaderEnabled()) {
                    GamedayApplication app =
                            (GamedayApplication) _activity.getApplicationContext();
                    app.setSelectedGame(_currGame);

                    String feed = _gameFlags.getDefaultVideoPrespective(_favTeamId,
                            _videoPlaybackScenario);
                    LogHelper.d(TAG, "defaultVideoPrespective:" + feed);

                    Intent intent = new Intent(_activity, TvMediaActivity.class);
                    intent.putExtra("feed", feed);
                    _activity.startActivity(intent);
                    return;
                }

                // Each highlight row's view carries its media JSON as its tag. The "url" array
                // entries are matched on "playback-scenario" against the high and low scenario
                // strings, and "__text__" holds the address; if several entries match one
                // scenario, the last match wins.
                EZJSONObject media = (EZJSONObject) v.getTag();

                // get the video url
                String hi_url = null;
                String low_url = null;

                // loop thru the urls of the media item
                JSONArray urls = media.optJSONArray("url");
                for (int i = 0; i < urls.length(); i++) {
                    // if this is the high url
                    if (urls.optJSONObject(i).optString("playback-scenario")
                            .equals(_activity.getString(R.string.videoPlaybackHigh))) {
                        // set the high url
                        hi_url = urls.optJSONObject(i).optString("__text__");
                    } else if (urls.optJSONObject(i).optString("playback-scenario")
                            .equals(_activity.getString(R.string.videoPlaybackLow))) {
                        low_url = urls.optJSONObject(i).optString("__text__");
                    }
                }
                // track the game video
                Tracker.trackGameVideo(media.optString("id"), _currGame.optString("gameday"));

                // Only one of the two needs to be found; the other is passed to the player as
                // null.
                if (hi_url == null && low_url == null) {
                    _activity.showDialog("Video not supported");
                    return;
                }

                Intent intent = new Intent(_activity, VideoPlayerActivity.class);
                intent.putExtra("hi_url", hi_url);
                intent.putExtra("low_url", low_url);

                // Stops timed refreshes while the video plays; they resume when the video layout
                // gets focus or a game is shown again.
                pauseHighlightUpdates();
                
                // shutoff the streaming audio player if active
                Intent i = new Intent("com.brivovex.mobile.android.gameday.audio.audioservicecommand");
                i.putExtra("command", "stop");
                _activity.sendBroadcast(i);
                
                _activity.startActivity(intent);

            }
        });

        // The first refresh runs after 10 seconds; scheduleWithFixedDelay then waits 30 seconds
        // after each run ends before starting the next.
        _refreshTask = ThreadHelper.getScheduler().scheduleWithFixedDelay(_refreshData, 10, 30, TimeUnit.SECONDS);
    }

    public void showHighlightsForGame(EZJSONObject game) {
        _paused = false;
        // Compares references, so the same game passed in as a different object counts as new and
        // is fetched again, while repeated calls with the same object only unpause.
        if (_currGame != game) {
            _currGame = game;
            _gameFlags = new GameFlags(game);
            // we're now fetching for a different game so clear the data
            _data = null;
            _oldData = null;

            // Cancels the old game's pending fetch before the new game's fetch takes its place.
            if (_lastRequest != null) {
                _lastRequest.cancel(true);
            }

            LogHelper.d(TAG, "showHighlightsForGame, fetching data");
            // successRunnable or failureRunnable hides the loading indicator again.
            showLoadingInCurrentThread();
            Map params = new HashMap();
            params.put("gameid", _currGame.optString("gameday"));
            _lastRequest = DataFetcher.fetchData(DataSourceManager.VideoHighlights, params, dataOnResponse,
                    false, true, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
        } else {
            LogHelper.d(TAG, "showHighlightsForGame, do nothing");
        }

    }

    public void unPauseHighlighUpdates() {
        _paused = false;
    }

    public void pauseHighlightUpdates() {
        _paused = true;
    }

    public void onDestroy() {
        if (_refreshTask != null) {
            _refreshTask.cancel(false);
        }
        if (_lastRequest != null) {
            _lastRequest.cancel(true);
        }
        // Clearing the adapter field below also makes both runnables return early if a response is
        // still delivered after this point.
        _handler.removeCallbacks(successRunnable);
        _handler.removeCallbacks(failureRunnable);
        _videoListAdapter = null;
        _videoList = null;
    }

}
