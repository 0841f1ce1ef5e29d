/*
 * Runs the scoreboard screen: it is the list adapter that turns each game's JSON into a row, and
 * it also loads and reloads the games for the selected date. Loads run on the ThreadHelper
 * scheduler through DataFetcher. Their results come back through dataOnResponse and are posted as
 * runnables to the activity handler, so list and view changes happen there. Sorted games pass from
 * _tmpGames into _games, and the date lives in the shared _sbCalendar. onCreate must run first,
 * because it sets the activity, views, calendar and inflater that the other methods use; onDestroy
 * cancels the periodic refresh and unregisters the preference listener.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.AudioMediaActivity;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.activities.TvMediaActivity;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.gameday.GamedayUtility;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;
import com.brivovex.mobile.android.quickaction.ActionItem;
import com.brivovex.mobile.android.quickaction.QuickAction;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Controller for the Scoreboard.
 * 
 * Be careful! Will be used from several threads. Use the handler member to
 * ensure that you are working on the UI thread.
 * 
 */
public class ScoreboardController extends BaseAdapter implements Controller {

    /**
     * Tag passed to the LogHelper calls; several log lines pass their own literal tag instead.
     */
    private static final String TAG = "ScoreBoardController";
    /**
     * Pattern gives the full weekday name, the abbreviated month and an unpadded day number.
     * onCreate, prev, next and setScoreboardToToday all use it to write the date label.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, MMM d");
    static {
        // Formatting in ScoreboardCalendar's New York zone keeps the label on the same day as the
        // calendar's own date, whatever zone the device is in.
        DATE_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
    }

    /**
     * Set in onCreate. Every view lookup and resource call goes through it, so every other method
     * needs onCreate to have run first.
     */
    MainActivity _activity;
    /**
     * Handler passed to onCreate. Only the navigation runnables post to it; data results are
     * posted to _activity.getHandler() instead.
     */
    Handler _handler;

    /**
     * Periodic refresh task. It is kept so that the preference listener can replace it and
     * onDestroy can cancel it.
     */
    Future _scoreboardRefreshFuture = null;

    /**
     * Assigned at the end of onCreate and used by getView to inflate new rows. It is not needed
     * earlier, because getCount stays 0 while _games is null.
     */
    private LayoutInflater _scoreboardItemInflator;

    /**
     * Assigned in createScoreboardView.
     */
    private ViewGroup _scoreboardLayout;

    /**
     * Label that prev, next and setScoreboardToToday rewrite after the date changes.
     */
    private TextView _scoreboardDateTextView;

    private ImageView _reloadButton;

    private TextView _reloadTextView;

    /**
     * Backs the adapter. Only the UI-thread runnables replace it; null means there is nothing to
     * list.
     */
    private List<JSONObject> _games = null;
    /**
     * Written by the success callback with the sorted games, then copied into _games by
     * successRunnable on the handler thread.
     */
    private List<JSONObject> _tmpGames = null;

    private long lastDataRequest = System.currentTimeMillis();

    /**
     * lastRequest is the fetch in flight and lastGetData is the scheduled _getData task. Both are
     * cancelled before a new load starts, so a pending load for an older date does not go on after
     * a newer one is requested.
     */
    private Future lastRequest = null;
    private Future lastGetData = null;

    /**
     * Set by the failure callback and read by failureRunnable to choose between the no-games text
     * and the reload controls.
     */
    private Exception _lastException = null;

    /**
     * Holds the selected date and its allowed range; created in onCreate from the fetched date
     * ranges.
     */
    private ScoreboardCalendar _sbCalendar;

    private PowerManager.WakeLock _wakeLock;

    /**
     * When true, _refreshData skips its periodic fetch. pauseUpdate sets it and unpauseUpdates
     * clears it.
     */
    private boolean _paused = false;
    /**
     * Stays false until the first success or failure has been handled on the UI thread. Until then
     * the navigation touch listener ignores presses.
     */
    boolean _isReady = false;
    boolean _isMlbtvSupported = false;

    /**
     * Image getter for Html.fromHtml in the team titles. It resolves a fully qualified name such
     * as "android:drawable/btn_star_big_on" through getIdentifier, then loads that resource.
     */
    private Html.ImageGetter _favoriteTeamImageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable d = _activity.getResources().getDrawable(
                    _activity.getResources().getIdentifier(source, null, null));
            // Bounds are half the intrinsic size, so a 48x48 drawable is drawn inline at 24x24.
            d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
            return d;
        }
    };

    /**
     * Same lookup as above but at full intrinsic size. setTeamImage uses it for logos and for the
     * spacer fallback.
     */
    private Html.ImageGetter _teamLogoGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            // Logs each requested resource name.
            LogHelper.d("_teamLogoGetter", "source=" + source);
            Drawable d = _activity.getResources().getDrawable(
                    _activity.getResources().getIdentifier(source, null, null));
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };

    /**
     * Drawable cache keyed by strings such as "awayimage23XYZ" for logos or "bases_3" for field
     * images. Both setImage and setTeamImage read and fill it.
     */
    HashMap drawableMap = new HashMap();

    /**
     * The six quick-action items are built once and reused for every menu. setupQuickAction stores
     * the tapped row's GameFlags in each item with setExtra, and each click handler reads it back
     * with getExtra.
     */
    private final ActionItem gameday = new ActionItem();
    private final ActionItem tv = new ActionItem();
    private final ActionItem radio = new ActionItem();
    private final ActionItem highlights = new ActionItem();
    private final ActionItem box = new ActionItem();
    private final ActionItem plays = new ActionItem();

    /**
     * Date-range JSON field.
     */
    JSONObject _dateRanges;

    public ScoreboardController() {
        super();
    }

    /**
     * Order matters. The views are wired and set to loading first. The calendar is then built from
     * a blocking date-ranges fetch, and the label is written from it. The first load runs after 1
     * second, and the periodic refresh first runs after 40 seconds. The preference listener is
     * registered, and the inflater is created last.
     */
    public void onCreate(Activity a, Handler h) {
        _activity = (MainActivity) a;
        _handler = h;
        createScoreboardView();
        showLoadingInCurrentThread();
        // getDateRanges returns null when its fetch throws; that null is passed into
        // ScoreboardCalendar as it stands.
        _sbCalendar = new ScoreboardCalendar(getDateRanges());

        Date d = getDate();
        TextView tv = (TextView) _activity.findViewById(R.id.text_scoreboarddate);
        tv.setText(DATE_FORMAT.format(d));

        // The first load runs 1 second later on the scheduler thread rather than here. Its future
        // is kept so that retry, prev and next can cancel it.
        lastGetData = ThreadHelper.getScheduler().schedule(_getData, 1, TimeUnit.SECONDS);

        // The refresh period is stored as a string of seconds and defaults to "15". A value that
        // is not numeric makes parseInt throw NumberFormatException.
        int delay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(_activity).
                getString(_activity.getString(R.string.scoreboardRefreshSelectedPref), "15"));
        LogHelper.d("ScoreBoardController", "The scoreboard refresh rate delay in onCreate() is " + 
                delay);
        // Fixed delay counts from the end of one run to the start of the next. With the default of
        // 15, the first refresh runs at 40 seconds and each later one starts 15 seconds after the
        // previous finishes.
        _scoreboardRefreshFuture = ThreadHelper.getScheduler().scheduleWithFixedDelay(
                _refreshData, 40, delay, TimeUnit.SECONDS);

        // Lets a change to the refresh-period preference reschedule _refreshData; onDestroy
        // unregisters it.
        PreferenceManager.getDefaultSharedPreferences(_activity)
                .registerOnSharedPreferenceChangeListener(_prefListener);
        _scoreboardItemInflator = LayoutInflater.from(_activity);
    }

    public boolean isReady() { 
        LogHelper.d(TAG, "isReady: " + _isReady); 
        return _isReady; 
    }

    /**
     * Synchronous fetch of the date ranges, passing the activity as "context". Any exception is
     * logged and turned into a null result.
     */
    private JSONObject getDateRanges() {
        HashMap params = new HashMap();
        params.put("context", _activity);
        JSONObject object = null;
        try {
            object = (JSONObject) DataFetcher.fetchDataNow(DataSourceManager.Ranges, params,
                    true, false);
        } catch (Exception e) {
            LogHelper.e(TAG, "can't fetch ranges", e);
        }
        return object;
    }

    /**
     * Binds this adapter to the list, gives the six action items their icons and click handlers,
     * and wires tap and long-press on rows. It ends by wiring the date navigation bar and the
     * reload controls.
     */
    private void createScoreboardView() {
        ListView scoreBoardList = (ListView) _activity.findViewById(R.id.scoreboardlist);
        _scoreboardLayout = (ViewGroup) _activity.findViewById(R.id.scoreboardlayout);
        scoreBoardList.setAdapter(this);
        scoreBoardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                // The tag is the GameFlags that getView stores on every row it finishes.
                GameFlags gameFlags = (GameFlags) v.getTag();
                _activity.showGame(gameFlags, false);
            }
        });

        // Each action item first dismisses its quick-action window and then acts on the GameFlags
        // stored in it by setupQuickAction.
        gameday.setIcon(_activity.getResources().getDrawable(R.drawable.tabs_game_selected));
        gameday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gameday.dismissWindow();
                GameFlags gameFlags = (GameFlags) gameday.getExtra();
                _activity.showGame(gameFlags, false);
            }
        });

        // Video action. It marks the game as selected on the application, then asks GameFlags for
        // a feed. The choice uses the favourite-team id, which defaults to "0", and the
        // application's MLB.TV playback scenario. The feed goes to TvMediaActivity as the "feed"
        // extra.
        tv.setIcon(_activity.getResources().getDrawable(R.drawable.tv_selected));
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv.dismissWindow();
                GameFlags gameFlags = (GameFlags) tv.getExtra();
                ((GamedayApplication) _activity.getApplication()).setSelectedGame(gameFlags
                        .getGame());
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(_activity);
                String favTeamId = prefs.getString(_activity.getString(R.string.favTeamId), "0");
                String playbackScenario = ((GamedayApplication) _activity.getApplication())
                        .getMLBTVPlaybackScenario();
                String defaultVideoPrespective = gameFlags.getDefaultVideoPrespective(favTeamId,
                        playbackScenario);
                LogHelper.d(TAG, "defaultVideoPrespective:" + defaultVideoPrespective);
                Intent i = new Intent(_activity, TvMediaActivity.class);
                i.putExtra("feed", defaultVideoPrespective);

                _activity.startActivity(i);
            }
        });

        // Audio action. It marks the game as selected and starts AudioMediaActivity with no
        // extras, so the player reads the selection from the application.
        radio.setIcon(_activity.getResources().getDrawable(R.drawable.audio32));
        radio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radio.dismissWindow();
                GameFlags gameFlags = (GameFlags) radio.getExtra();
                ((GamedayApplication) _activity.getApplication()).setSelectedGame(gameFlags
                        .getGame());
                Intent startAudio = new Intent(_activity, AudioMediaActivity.class);
                _activity.startActivity(startAudio);
            }
        });

        // Highlights, box and plays all call showGame with a third argument: 4, 1 and 3 in that
        // order. Plain row taps and the gameday item use the two-argument form.
        highlights.setIcon(_activity.getResources().getDrawable(R.drawable.tabs_video_selected));
        highlights.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                highlights.dismissWindow();
                GameFlags gameFlags = (GameFlags) highlights.getExtra();
                _activity.showGame(gameFlags, false, 4);
            }
        });

        box.setIcon(_activity.getResources().getDrawable(R.drawable.tabs_box_selected));
        box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                box.dismissWindow();
                GameFlags gameFlags = (GameFlags) box.getExtra();
                _activity.showGame(gameFlags, false, 1);
            }
        });

        plays.setIcon(_activity.getResources().getDrawable(R.drawable.tabs_plays_selected));
        plays.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                plays.dismissWindow();
                GameFlags gameFlags = (GameFlags) plays.getExtra();
                _activity.showGame(gameFlags, false, 3);
            }
        });

        // A long press opens the same menu as the row's context button, using the row itself as
        // both the data source and the anchor. Returning true stops a plain click from also
        // firing.
        scoreBoardList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                setupQuickAction(v, v);
                return true;
            }
        });
        // Wires the navigation bar and the reload controls.
        setScoreboardButtons();
    }

    /**
     * Looks up the date label and attaches the navigation and reload listeners.
     */
    private void setScoreboardButtons() {
        _scoreboardDateTextView = (TextView) _activity.findViewById(R.id.text_scoreboarddate);
        ViewGroup vg = (ViewGroup) _activity.findViewById(R.id.scoreboardnavigation);
        // A press is split by horizontal position. For a bar whose right edge is at 480, a press
        // at x below 120 steps back a day, a press above 360 steps forward, and a press in the
        // middle does nothing.
        vg.setOnTouchListener(new View.OnTouchListener() {
            long lastPress = 0;

            public boolean onTouch(View v, MotionEvent event) {
                int right = v.getRight();
                float x = event.getX();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Navigation is ignored until the first load result has been handled.
                    if (_isReady) {
                        if (x < (right / 4)) {
                            prev();
                            // One step happens at once on the press; startNavigationPrev then
                            // repeats the step every 150 ms after a 300 ms wait until the finger
                            // lifts.
                            startNavigationPrev();
                        } else if (x > ((right * 3) / 4)) {
                            next();
                            startNavigationNext();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Up or cancel ends any repeating step. It runs even when no repeat was
                    // started, and stopNavigation absorbs that case.
                    stopNavigation();
                }

                // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming
                // to this listener.
                return true;
            }
        });
        // The reload image and its text both call retry.
        _reloadButton = (ImageView) _activity.findViewById(R.id.reloadbutton);
        _reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                retry();
            }
        });
        _reloadTextView = (TextView) _activity.findViewById(R.id.reloadtext);
        _reloadTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    /**
     * Hides the list and the reload controls and reuses the loading text view to show "No games
     * scheduled".
     */
    private void showNoGamesScheduled() {
        ListView lv = (ListView) _activity.findViewById(R.id.scoreboardlist);
        lv.setVisibility(View.GONE);
        ImageView iv = (ImageView) _activity.findViewById(R.id.reloadbutton);
        iv.setVisibility(View.GONE);
        TextView tvReloadText = (TextView) _activity.findViewById(R.id.reloadtext);
        tvReloadText.setVisibility(View.GONE);
        TextView tv = (TextView) _activity.findViewById(R.id.loadingtext);
        tv.setText("No games scheduled");
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Changes views directly, so callers must already be on the UI thread. Background code posts
     * _showLoading instead.
     */
    private void showLoadingInCurrentThread() {
        ListView lv = (ListView) _activity.findViewById(R.id.scoreboardlist);
        lv.setVisibility(View.GONE);
        ImageView iv = (ImageView) _activity.findViewById(R.id.reloadbutton);
        iv.setVisibility(View.GONE);
        TextView tvReloadText = (TextView) _activity.findViewById(R.id.reloadtext);
        tvReloadText.setVisibility(View.GONE);
        TextView tv = (TextView) _activity.findViewById(R.id.loadingtext);
        tv.setText("Loading...");
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * The list is made visible only when _games is non-null. The reload button itself is left as
     * it was.
     */
    private void hideLoadingInCurrentThread() {
        TextView tv = (TextView) _activity.findViewById(R.id.loadingtext);
        tv.setVisibility(View.GONE);
        TextView tvReloadText = (TextView) _activity.findViewById(R.id.reloadtext);
        tvReloadText.setVisibility(View.GONE);
        if (_games != null) {
            ListView lv = (ListView) _activity.findViewById(R.id.scoreboardlist);
            lv.setVisibility(View.VISIBLE);
        }
    }

    // adapter for the list

    public int getCount() {
        // A null game list counts as zero rows.
        return _games == null ? 0 : _games.size();
    }

    /**
     * Returns the position, not the game JSON. Click handlers read the row's GameFlags tag
     * instead.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds one row. Its phase is chosen by the GameFlags checks in order: before play, in
     * progress, final, and otherwise a status line with a reason. Any exception while filling the
     * row is logged, and the row is returned as filled so far.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        long startTime = System.currentTimeMillis();
        try {
            // Rows expect EZJSONObject entries from sortData; a plain JSONObject would throw
            // ClassCastException here, which the outer catch logs.
            EZJSONObject currGame = (EZJSONObject) _games.get(position);
            GameFlags gameFlags = new GameFlags(currGame);

            // Recycled views are reused, so every field that differs between phases is reset or
            // overwritten below.
            if (convertView == null) {

                v = _scoreboardItemInflator.inflate(R.layout.scoreboarditem, null);
            }

            ImageView awayImage = (ImageView) v.findViewById(R.id.away_image);
            ImageView homeImage = (ImageView) v.findViewById(R.id.home_image);
            // Builds a fully qualified resource name. Example: abbreviation "XYZ" gives
            // "com.brivovex.mobile.android.gameday:drawable/logo_xyz".
            String awayImagePath = new StringBuilder().append("com.brivovex.mobile.android.gameday:drawable/logo_")
                    .append(currGame.optString("away_name_abbrev").toLowerCase()).toString();
            String homeImagePath = new StringBuilder().append("com.brivovex.mobile.android.gameday:drawable/logo_")
                    .append(currGame.optString("home_name_abbrev").toLowerCase()).toString();
            // Logo cache keys combine a side prefix with the raw abbreviation, for example
            // "awayimage23XYZ".
            setTeamImage(awayImage, awayImagePath, new StringBuilder().append("awayimage23").append(
                    currGame.optString("away_name_abbrev")).toString());
            setTeamImage(homeImage, homeImagePath, new StringBuilder().append("homeimage23").append(
                    currGame.optString("home_name_abbrev")).toString());
         

            // A missing "status" object makes optJSONObject return null, and the
            // NullPointerException that follows is caught by the outer handler.
            String status = currGame.optJSONObject("status").optString("status");
            String inning = currGame.optJSONObject("status").optString("inning");
            // A non-empty "sectionheader" shows a header above this row; otherwise the header is
            // hidden.
            String hdr = currGame.optString("sectionheader", null);
            TextView sectionhdr = (TextView) v.findViewById(R.id.sectionheader_title);

            if (hdr != null && hdr.length() > 0) {
                sectionhdr.setText(hdr);
                sectionhdr.setVisibility(View.VISIBLE);
            } else {
                sectionhdr.setVisibility(View.GONE);
            }

            // Field image and count text are cleared first, so a recycled row from a live game
            // shows neither for games in other phases.
            ImageView fieldImage = (ImageView) v.findViewById(R.id.field_image);
            fieldImage.setImageDrawable(null);
            TextView ballsAndOuts = (TextView) v.findViewById(R.id.ballsandouts);
            ballsAndOuts.setText("");

            final String seriesBlurb = getSeriesBlurb(currGame);

            LinearLayout playoffLayout = (LinearLayout) v.findViewById(R.id.playoff_layout);
            final LinearLayout itemoverlay = (LinearLayout) v.findViewById(R.id.itemoverlay);

            // The series blurb takes precedence. The free-game banner shows only when there is no
            // blurb, the game has free video and MLB.TV is supported. Otherwise the normal
            // background is used and the banner area is hidden.
            if (seriesBlurb != null) {
                itemoverlay.setBackgroundResource(R.drawable.grid2_lg);
                playoffLayout.setVisibility(View.VISIBLE);
                final TextView playoffSeriesBlurb = (TextView) v
                        .findViewById(R.id.playoff_series_blurb);
                playoffSeriesBlurb.setText(seriesBlurb);
            } else if (gameFlags.hasFreeGameVideo() && GamedayApplication.supportsMLBtv()) {
                itemoverlay.setBackgroundResource(R.drawable.grid2_lg);
                playoffLayout.setVisibility(View.VISIBLE);
                final TextView freegameheader = (TextView) v.findViewById(R.id.playoff_series_blurb);
                freegameheader.setText("AtBat.TV Free Game of the Day");
            } else {
                itemoverlay.setBackgroundResource(R.drawable.grid2);
                playoffLayout.setVisibility(View.GONE);
            }

            // Probable pitchers are hidden for spring-training games.
            boolean showprobables = true;

            if (gameFlags.isSpringTraining()) {
                showprobables = false;
            }

            ((TextView) v.findViewById(R.id.textholder_1)).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.textholder_2)).setVisibility(View.VISIBLE);

            // "Diamondbacks" is shortened to "D-backs" for both sides before the names go into the
            // titles.
            String homeTeamName = currGame.optString("home_team_name");
            String awayTeamName = currGame.optString("away_team_name");

            if (homeTeamName.equals("Diamondbacks")) {
                homeTeamName = "D-backs";
            }
            
            if (awayTeamName.equals("Diamondbacks")) {
                awayTeamName = "D-backs";
            }

            // Titles are bold HTML. A favourite team also gets a star img tag, which
            // _favoriteTeamImageGetter resolves when the title is rendered.
            String homeTeamTitle = new StringBuilder().append("<b>").append(homeTeamName).append(
                    "</b>").toString();
            String awayTeamTitle = new StringBuilder().append("<b>").append(awayTeamName).append(
                    "</b>").toString();

            String homeTeamExtra = currGame.optBoolean("isHomeFavTeam") ? "<img src='android:drawable/btn_star_big_on'/>"
                    : "";
            String awayTeamExtra = currGame.optBoolean("isAwayFavTeam") ? "<img src='android:drawable/btn_star_big_on'/>"
                    : "";

            homeTeamTitle = new StringBuilder().append(homeTeamTitle).append(homeTeamExtra)
                    .toString();
            awayTeamTitle = new StringBuilder().append(awayTeamTitle).append(awayTeamExtra)
                    .toString();

            // Not yet started. The score is blank, and the titles add "(wins-losses)" only when a
            // record exists and there is no series blurb. The status line picks the first matching
            // special state, or else shows the start time.
            if (gameFlags.beforeGameProgress()) {

                // home and away teams are not yet playing

                // no score
                ((TextView) v.findViewById(R.id.away_score)).setText("");
                ((TextView) v.findViewById(R.id.home_score)).setText("");

                // team names
                if (currGame.optString("away_win").length() != 0 && seriesBlurb == null) {
                    ((TextView) v.findViewById(R.id.home_title)).setText(Html.fromHtml(new StringBuilder().append(
                            homeTeamTitle).append(" <small>(").append(currGame.optString("home_win"))
                            .append("-").append(currGame.optString("home_loss")).append(")</small>").toString(),
                            _favoriteTeamImageGetter, null));
                    ((TextView) v.findViewById(R.id.away_title)).setText(Html.fromHtml(new StringBuilder().append(
                            awayTeamTitle).append(" <small>(").append(currGame.optString("away_win"))
                            .append("-").append(currGame.optString("away_loss")).append(")</small>").toString(),
                            _favoriteTeamImageGetter, null));
                } else {
                    ((TextView) v.findViewById(R.id.home_title)).setText(Html.fromHtml(homeTeamTitle,
                            _favoriteTeamImageGetter, null));
                    ((TextView) v.findViewById(R.id.away_title)).setText(Html.fromHtml(awayTeamTitle,
                            _favoriteTeamImageGetter, null));
                }

                // status
                if (gameFlags.isGameCeremony()) {
                    ((TextView) v.findViewById(R.id.status)).setText(new StringBuilder()
                            .append(currGame.optString("time")).append("  ")
                            .append(currGame.optString("ampm")).append(" ")
                            .append(currGame.optString("time_zone")).append("\nCeremony")
                            .toString());
                } else if (gameFlags.isGamePostPoned()) {
                    ((TextView) v.findViewById(R.id.status)).setText("Postponed "
                            + gameFlags.getReason());
                } else if (gameFlags.isGameWarmup()) {
                    ((TextView) v.findViewById(R.id.status)).setText("Warmup");
                } else if (gameFlags.isGame2()) {
                    ((TextView) v.findViewById(R.id.status)).setText("Game 2");
                } else if (gameFlags.isTbd()) {
                    ((TextView) v.findViewById(R.id.status)).setText("TBD");
                } else if (gameFlags.isGameCancelled()) {
                    ((TextView) v.findViewById(R.id.status)).setText("Cancelled "
                            + gameFlags.getReason());
                } else if (gameFlags.isGameForfeit()) {
                    ((TextView) v.findViewById(R.id.status)).setText("Forfeit "
                            + gameFlags.getReason());
                } else if (gameFlags.isGameDelayedStart()) {
                    ((TextView) v.findViewById(R.id.status)).setText(new StringBuilder()
                            .append(currGame.optString("time")).append("  ")
                            .append(currGame.optString("ampm")).append(" ")
                            .append(currGame.optString("time_zone")).append("\nDel")
                            .toString());
                } else {
                    ((TextView) v.findViewById(R.id.status)).setText(new StringBuilder()
                            .append(currGame.optString("time")).append("  ")
                            .append(currGame.optString("ampm")).append(" ")
                            .append(currGame.optString("time_zone")).toString());
                }

                // fill in pitching data
                if (showprobables) {

                    // pathString reads a dotted path through nested objects, here the probable
                    // pitcher's last name.
                    String homePitcher = currGame.pathString("home_probable_pitcher.last_name");
                    String awayPitcher = currGame.pathString("away_probable_pitcher.last_name");
                    String homePitcherRecord = "";
                    String awayPitcherRecord = "";
                    // A missing pitcher shows "TBD". Otherwise the record reads " (W-L, ERA)" with
                    // any empty part shown as "0", so wins "5", losses "" and ERA "3.20" give "
                    // (5-0, 3.20)".
                    if (homePitcher == null || homePitcher.length() == 0) {
                        homePitcher = "TBD";
                    } else {
                        String homewins = "".equals(currGame
                                .pathString("home_probable_pitcher.wins")) ? "0" : currGame
                                .pathString("home_probable_pitcher.wins");
                        String homeloss = "".equals(currGame
                                .pathString("home_probable_pitcher.losses")) ? "0" : currGame
                                .pathString("home_probable_pitcher.losses");
                        String s = "".equals(currGame.pathString("home_probable_pitcher.era")) ? "0"
                                : currGame.pathString("home_probable_pitcher.era");
                        homePitcherRecord = new StringBuilder().append(" (").append(homewins)
                                .append("-").append(homeloss).append(", ").append(s).append(")")
                                .toString();
                    }
                    if (awayPitcher == null || awayPitcher.length() == 0) {
                        awayPitcher = "TBD";
                    } else {
                        String awaywins = "".equals(currGame
                                .pathString("away_probable_pitcher.wins")) ? "0" : currGame
                                .pathString("away_probable_pitcher.wins");
                        String awayloss = "".equals(currGame
                                .pathString("away_probable_pitcher.losses")) ? "0" : currGame
                                .pathString("away_probable_pitcher.losses");
                        String s = "".equals(currGame.pathString("away_probable_pitcher.era")) ? "0"
                                : currGame.pathString("away_probable_pitcher.era");
                        awayPitcherRecord = new StringBuilder().append(" (").append(awaywins)
                                .append("-").append(awayloss).append(", ").append(s).append(")")
                                .toString();
                    }
                    ((TextView) v.findViewById(R.id.textholder_1)).setText(Html.fromHtml(new StringBuilder()
                            .append("<b>").append(currGame.optString("away_name_abbrev")).append(
                                    ": </b>").append(awayPitcher).append(awayPitcherRecord)
                            .toString()));
                    ((TextView) v.findViewById(R.id.textholder_2)).setText(Html.fromHtml(new StringBuilder()
                            .append("<b>").append(currGame.optString("home_name_abbrev")).append(
                                    ": </b>").append(homePitcher).append(homePitcherRecord)
                            .toString()));
                } else {
                    ((TextView) v.findViewById(R.id.textholder_1)).setVisibility(View.GONE);
                    ((TextView) v.findViewById(R.id.textholder_2)).setVisibility(View.GONE);
                }

            } else if (gameFlags.beforeGameEnd()) {
                // game is in progress

                ((TextView) v.findViewById(R.id.home_title)).setText(Html.fromHtml(homeTeamTitle,
                        _favoriteTeamImageGetter, null));
                ((TextView) v.findViewById(R.id.away_title)).setText(Html.fromHtml(awayTeamTitle,
                        _favoriteTeamImageGetter, null));
                // Live scores come from linescore.r. If any level is missing, the exception is
                // caught here and both scores are left blank instead of failing the row.
                try {
                    String awayScore = currGame.optJSONObject("linescore").optJSONObject("r")
                            .optString("away");
                    String homeScore = currGame.optJSONObject("linescore").optJSONObject("r")
                            .optString("home");
                    ((TextView) v.findViewById(R.id.away_score)).setText(Html.fromHtml(new StringBuilder()
                            .append("<b>").append(awayScore).append("</b>").toString()));
                    ((TextView) v.findViewById(R.id.home_score)).setText(Html.fromHtml(new StringBuilder()
                            .append("<b>").append(homeScore).append("</b>").toString()));
                } catch (Exception e) {
                    // do nothing. we'll just show a blank score.
                    ((TextView) v.findViewById(R.id.away_score)).setText("");
                    ((TextView) v.findViewById(R.id.home_score)).setText("");
                }

                // Half-inning prefix ("Top", "Bot", "Mid" or "End") that goes before the inning
                // number in the status line.
                String inningPart = "";

                if (gameFlags.isInningTop())
                    inningPart += "Top";
                else if (gameFlags.isInningBottom())
                    inningPart += "Bot";
                else if (gameFlags.isInningMid())
                    inningPart += "Mid";
                else if (gameFlags.isInningEnd())
                    inningPart += "End";

                // Review and delay notes are appended to the inning after a <br/>, so
                // Html.fromHtml puts them on a second line, for example "Top 5" then "Review".
                if (gameFlags.isGameReplay()) {
                    inning += "<br/>Review";
                } else if (gameFlags.isGameDelayed()) {
                    inning += "<br/>Del";
                } else if (gameFlags.isGameSuspended()) {
                    // A suspended game that resumes today replaces the prefix with its start time
                    // and shows "Susp" on the next line. Otherwise only "Susp" is shown, with a
                    // leading space from the joining step.
                    if (currGame.optBoolean("isResumedToday", false)) {
                        inningPart = new StringBuilder().append(currGame.optString("time"))
                                .append("  ").append(currGame.optString("ampm"))
                                .append(" ").append(currGame.optString("time_zone"))
                                .toString();
                        inning = "<br/>Susp";
                    } else {
                        inningPart = "";
                        inning = "Susp";
                    }
                }
                // Current pitcher and batter. Missing names show "N/A", and empty stats are
                // replaced with "0" as in the probable-pitcher records.
                String pitcher = currGame.pathString("pitcher.name_display_roster");
                String batter = currGame.pathString("batter.name_display_roster");
                String pitcherRecord = "";
                String batterRecord = "";
                if (pitcher == null || pitcher.length() == 0) {
                    pitcher = "N/A";
                } else {
                    String pitcherwins = "".equals(currGame.pathString("pitcher.wins")) ? "0"
                            : currGame.pathString("pitcher.wins");
                    String pitcherloss = "".equals(currGame.pathString("pitcher.losses")) ? "0"
                            : currGame.pathString("pitcher.losses");
                    String s = "".equals(currGame.pathString("pitcher.era")) ? "0" : currGame
                            .pathString("pitcher.era");
                    pitcherRecord = new StringBuilder().append(" (").append(pitcherwins).append(
                            "-").append(pitcherloss).append(", ").append(s).append(")").toString();
                }
                if (batter == null || batter.length() == 0) {
                    batter = "N/A";
                } else {
                    // The batter record is hits first, then at-bats, then average, so 2 hits in 4
                    // at-bats with ".300" reads " (2-4, .300)".
                    String batterab = "".equals(currGame.pathString("batter.ab")) ? "0" : currGame
                            .pathString("batter.ab");
                    String batterhits = "".equals(currGame.pathString("batter.h")) ? "0" : currGame
                            .pathString("batter.h");
                    String s = "".equals(currGame.pathString("batter.avg")) ? "0" : currGame.pathString("batter.avg");
                    batterRecord = new StringBuilder().append(" (").append(batterhits)
                            .append("-").append(batterab).append(", ").append(s).append(")")
                            .toString();
                }

                ((TextView) v.findViewById(R.id.status)).setText(Html.fromHtml(new StringBuilder()
                        .append(inningPart).append(" ").append(inning).toString()));
                ((TextView) v.findViewById(R.id.textholder_1)).setText(Html.fromHtml(
                        new StringBuilder().append("<b>P:</b> ").append(pitcher).append(
                                pitcherRecord).toString()));
                ((TextView) v.findViewById(R.id.textholder_2)).setText(Html.fromHtml(new StringBuilder()
                        .append("<b>AB:</b> ").append(batter).append(batterRecord).toString()));

                // show field
                v.findViewById(R.id.field_layout).setVisibility(View.VISIBLE);
                // but not if we are suspended
                if (gameFlags.isGameSuspended()) {

                } else {
                    // An empty runner status becomes "0". Status 3, for example, loads the asset
                    // "images/basesx/bases_3.png" and caches it under "bases_3".
                    String runnersOnBase = currGame.pathString("runners_on_base.status");
                    if (runnersOnBase == null || "".equals(runnersOnBase)) {
                        runnersOnBase = "0";
                    }
                    setImage(fieldImage, new StringBuilder().append("images/basesx/bases_").append(
                            runnersOnBase).append(".png").toString(), new StringBuilder().append(
                            "bases_").append(runnersOnBase).toString());
                    // Shows balls-strikes, then outs, for example "2-1 1 out". This runs only for
                    // games that are not suspended.
                    ballsAndOuts.setText(new StringBuilder().append(currGame.pathString("status.b"))
                            .append("-").append(currGame.pathString("status.s")).append(" ").append(
                                    currGame.pathString("status.o")).append(" out").toString());
                }
            } else if (gameFlags.gameEnd()) {

                // Final titles carry the season record only when there is no series blurb,
                // matching the rule for games not yet started.
                if (seriesBlurb == null) {
                    ((TextView) v.findViewById(R.id.home_title)).setText(Html.fromHtml(
                            new StringBuilder().append(homeTeamTitle).append(" <small>(").append(
                                    currGame.optString("home_win")).append("-").append(
                                    currGame.optString("home_loss")).append(")</small>").toString(),
                            _favoriteTeamImageGetter, null));
                    ((TextView) v.findViewById(R.id.away_title)).setText(Html.fromHtml(
                            new StringBuilder().append(awayTeamTitle).append(" <small>(").append(
                                    currGame.optString("away_win")).append("-").append(
                                    currGame.optString("away_loss")).append(")</small>").toString(),
                            _favoriteTeamImageGetter, null));
                } else {
                    ((TextView) v.findViewById(R.id.home_title)).setText(Html.fromHtml(
                            homeTeamTitle, _favoriteTeamImageGetter, null));
                    ((TextView) v.findViewById(R.id.away_title)).setText(Html.fromHtml(
                            awayTeamTitle, _favoriteTeamImageGetter, null));
                }

                // Final scores are plain text without bold. A missing path gives whatever
                // pathString returns for it.
                String awayScore = currGame.pathString("linescore.r.away");
                String homeScore = currGame.pathString("linescore.r.home");
                ((TextView) v.findViewById(R.id.away_score)).setText(awayScore);
                ((TextView) v.findViewById(R.id.home_score)).setText(homeScore);
                // Extra-length games show the inning count, for example "Final/10"; otherwise just
                // "Final".
                if (gameFlags.showNumberOfInnings()) {
                    ((TextView) v.findViewById(R.id.status)).setText("Final/"
                            + currGame.pathString("status.inning"));
                } else {
                    ((TextView) v.findViewById(R.id.status)).setText("Final");
                }

                String winpitcher = currGame.pathString("winning_pitcher.name_display_roster");
                String loserpitcher = currGame.pathString("losing_pitcher.name_display_roster");
                String winpitcherRecord = "";
                String loserpitcherRecord = "";

                // Winning and losing pitchers follow the same pattern as the other records, but
                // these checks also treat a null stat as "0".
                if (winpitcher == null || winpitcher.length() == 0) {
                    winpitcher = "TBD";
                } else {
                    String winpitcherwins = (currGame.pathString("winning_pitcher.wins") == null || "".equals(currGame.pathString("winning_pitcher.wins"))) ? "0"
                            : currGame.pathString("winning_pitcher.wins");
                    String winpitcherloss = (currGame.pathString("winning_pitcher.losses") == null || "".equals(currGame.pathString("winning_pitcher.losses"))) ? "0"
                            : currGame.pathString("winning_pitcher.losses");
                    String s = (currGame.pathString("winning_pitcher.era") == null || "".equals(currGame.pathString("winning_pitcher.era"))) ? "0"
                            : currGame.pathString("winning_pitcher.era");
                    winpitcherRecord = new StringBuilder().append(" (").append(winpitcherwins)
                            .append("-").append(winpitcherloss).append(", ").append(s).append(")")
                            .toString();
                }
                if (loserpitcher == null || loserpitcher.length() == 0) {
                    loserpitcher = "TBD";
                } else {
                    String loserpitcherwins = (currGame.pathString("losing_pitcher.wins") == null || "".equals(currGame.pathString("losing_pitcher.wins"))) ? "0"
                            : currGame.pathString("losing_pitcher.wins");
                    String loserpitcherloss = (currGame.pathString("losing_pitcher.losses") == null || "".equals(currGame.pathString("losing_pitcher.losses"))) ? "0"
                            : currGame.pathString("losing_pitcher.losses");
                    String s = (currGame.pathString("losing_pitcher.era") == null || "".equals(currGame.pathString("losing_pitcher.era"))) ? "0"
                            : currGame.pathString("losing_pitcher.era");
                    loserpitcherRecord = new StringBuilder().append(" (").append(loserpitcherwins)
                            .append("-").append(loserpitcherloss).append(", ").append(s).append(
                                    ")").toString();
                }
                ((TextView) v.findViewById(R.id.textholder_1)).setText(Html
                        .fromHtml(new StringBuilder().append("<b>W:</b> ").append(winpitcher)
                                .append(winpitcherRecord).toString()));
                ((TextView) v.findViewById(R.id.textholder_2)).setText(Html
                        .fromHtml(new StringBuilder().append("<b>L:</b> ").append(loserpitcher)
                                .append(loserpitcherRecord).toString()));
            } else {
                // no score
                ((TextView) v.findViewById(R.id.away_score)).setText("");
                ((TextView) v.findViewById(R.id.home_score)).setText("");
                // Show status
                // On one line, Status, with reason on the next
                ((TextView) v.findViewById(R.id.home_title)).setText(Html.fromHtml(homeTeamTitle,
                        _favoriteTeamImageGetter, null));
                ((TextView) v.findViewById(R.id.away_title)).setText(Html.fromHtml(awayTeamTitle,
                        _favoriteTeamImageGetter, null));
                // Any other state shows its raw status text with the reason, which defaults to
                // empty, on a second line.
                String reason = currGame.optJSONObject("status").optString("reason", "");
                ((TextView) v.findViewById(R.id.status)).setText(Html.fromHtml(new StringBuilder()
                        .append(status).append("<br/>").append(reason).toString()));
                ((TextView) v.findViewById(R.id.textholder_1)).setText("");
                ((TextView) v.findViewById(R.id.textholder_2)).setText("");

            }
            // Row taps and setupQuickAction read this tag. It is only set when the row was built
            // without an exception.
            v.setTag(gameFlags);
        } catch (Exception e) {
            LogHelper.e(TAG, "error building item", e);
        }

        long endTime = System.currentTimeMillis();
        // make sure that the view we return has a click/touch listener
        // that opens the quick action game menu
        ImageView btn = (ImageView) v.findViewById(R.id.btnGameContext);
        // The final row is captured so the button's listener can read the row's tag while
        // anchoring the menu to the button. The listener is set again on every call, recycled rows
        // included.
        final View fv = v;
        btn.setOnClickListener(new View.OnClickListener() {

            /**
             * The user has touched the context menu button. Create a quick
             * action window with buttons depending on the state of the game.
             */
            @Override
            public void onClick(View v) {
                setupQuickAction(fv, v);
            }

        });

        return v;
    }

    // create a quick action menu that lets user touch items
    private void setupQuickAction(View data, View target) {
        // setup stuff for the menu, such as preloading/setting values for the
        // ActionItems

        GameFlags gameFlags = (GameFlags) data.getTag();
        // setup our quick action
        QuickAction qa = new QuickAction(target);

        // initialize all of our action items (since some might not be needed)
        gameday.setExtra(gameFlags);
        // The same GameFlags goes into every item, even those not added below, so any item shown
        // acts on this row's game.
        tv.setExtra(gameFlags);
        radio.setExtra(gameFlags);
        box.setExtra(gameFlags);
        highlights.setExtra(gameFlags);
        plays.setExtra(gameFlags);

        // The playback scenarios and postseason flag come from the application and decide below
        // whether video and audio items appear.
        String audioPlaybackScenario = ((GamedayApplication) _activity.getApplication())
                .getAudioPlaybackScenario();
        String videoPlaybackScenario = ((GamedayApplication) _activity.getApplication())
                .getMLBTVPlaybackScenario();
        boolean postseasonEnabled = ((GamedayApplication) _activity.getApplicationContext())
                .isPostseasonEnabled();
        boolean isMlbtvsupported = GamedayApplication.supportsMLBtv();

        // add the appropriate actions based upon the gameFlags which represent
        // what game we are looking at.
        if (gameFlags.beforeGameProgress() && !gameFlags.isGameWarmup()) {
            qa.addActionItem(gameday);

            if (gameFlags.isGameCeremony()) {
                if (isMlbtvsupported &&
                        gameFlags.hasPlayableVideo(videoPlaybackScenario, postseasonEnabled)) {
                    qa.addActionItem(tv);
                }
                if (gameFlags.hasPlayableAudio(audioPlaybackScenario)) {
                    qa.addActionItem(radio);
                }
            }
        } else if (gameFlags.gameEnd()) {

            qa.addActionItem(gameday);
            qa.addActionItem(box);
            qa.addActionItem(plays);
            qa.addActionItem(highlights);
        } else {
            qa.addActionItem(gameday);
            if (isMlbtvsupported &&
                gameFlags.hasPlayableVideo(videoPlaybackScenario, postseasonEnabled)) {
                qa.addActionItem(tv);
            }

            if (gameFlags.hasPlayableAudio(audioPlaybackScenario)) {
                qa.addActionItem(radio);
            }
        }

        // Shows the menu growing from its centre, then records that it was opened.
        qa.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);
        qa.show();

        Tracker.trackGameMenuOpen();
    }

    /**
     * Builds the playoff series text for a game, or null when the game is not
     * part of a series.
     */
    private String getSeriesBlurb(final EZJSONObject currGame) {
        // Missing fields read as "". Checks run in order and the first match wins. With series
        // "ALDS" and game "5", wins 2-2 give "ALDS Game 5: Series tied 2-2". Home 3, away 1 gives
        // the home team "win series 3-1", and home 2, away 1 gives "lead series 2-1". A series or
        // game number that is empty gives null, and empty wins give just "ALDS Game 5".
        final String series = currGame.optString("series");
        final String gameNum = currGame.optString("series_num");
        final String awayWin = currGame.optString("away_win");
        final String homeWin = currGame.optString("home_win");
        final String awayTeamName = currGame.optString("away_team_name");
        final String homeTeamName = currGame.optString("home_team_name");
        String seriesBlurb = null;

        if (series.equals("") || gameNum.equals("")) {

        } else if (awayWin.equals("") || homeWin.equals("")) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).toString();
        } else if (awayWin.equals(homeWin)) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).append(
                    ": Series tied ").append(awayWin).append("-").append(homeWin).toString();
        } else if (series.endsWith("DS") && homeWin.equals("3")) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).append(
                    ": ").append(homeTeamName).append(" win series ").append(homeWin)
                    .append("-").append(awayWin).toString();
        } else if (series.endsWith("DS") && awayWin.equals("3")) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).append(
                    ": ").append(awayTeamName).append(" win series ").append(awayWin)
                    .append("-").append(homeWin).toString();
        } else if (homeWin.equals("4")) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).append(
                    ": ").append(homeTeamName).append(" win series ").append(homeWin)
                    .append("-").append(awayWin).toString();
        } else if (awayWin.equals("4")) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).append(
                    ": ").append(awayTeamName).append(" win series ").append(awayWin)
                    .append("-").append(homeWin).toString();
        } else if (Integer.valueOf(homeWin) > Integer.valueOf(awayWin)) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).append(
                    ": ").append(homeTeamName).append(" lead series ").append(homeWin)
                    .append("-").append(awayWin).toString();
        } else if (Integer.valueOf(awayWin) > Integer.valueOf(homeWin)) {
            seriesBlurb = new StringBuilder().append(series).append(" Game ").append(gameNum).append(
                    ": ").append(awayTeamName).append(" lead series ").append(awayWin)
                    .append("-").append(homeWin).toString();
        }
        return seriesBlurb;
    }

    // asset image lookup
    private void setImage(ImageView iv, String imagePath, String key) {
        long startTime = System.currentTimeMillis();
        try {
            Drawable d = (Drawable) drawableMap.get(key);

            if (d == null) {
                InputStream is = _activity.getAssets().open(imagePath);
                try {
                    d = Drawable.createFromStream(is, key);
                } finally {
                    is.close();
                }

                drawableMap.put(key, d);
            }

            iv.setImageDrawable(d);

        } catch (IOException e) {
            iv.setImageDrawable(null);

        }
        long endTime = System.currentTimeMillis();
    }

    /**
     * Loads a logo resource by qualified name through _teamLogoGetter, checking drawableMap first.
     * A missing resource gives identifier 0, and getDrawable then throws
     * Resources.NotFoundException, so the catch shows the spacer instead.
     */
    private void setTeamImage(ImageView iv, String imagePath, String key) {
        try {
            Drawable d = (Drawable) drawableMap.get(key);

            if (d == null) {
                d = _teamLogoGetter.getDrawable(imagePath);
            }

            iv.setImageDrawable(d);

            if (iv.getDrawable() == null) {
                iv.setImageDrawable(_teamLogoGetter
                        .getDrawable("com.brivovex.mobile.android.gameday:drawable/spacer"));
            } else {
                // Only drawables that actually displayed are cached, so a missing logo is looked
                // up again on the next bind.
                drawableMap.put(key, d);
            }
        } catch (Exception e) {
            iv.setImageDrawable(_teamLogoGetter
                    .getDrawable("com.brivovex.mobile.android.gameday:drawable/spacer"));

        }
    }

    /**
     * Clears the pause flag and starts an uncached fetch for the current date at once. It sets
     * neither "refresh" nor "getdata", so a success here records no tracking event.
     */
    public void unpauseUpdates() {
        _paused = false;
        Map params = new HashMap();
        params.put("date", _sbCalendar.getTime());
        lastRequest = DataFetcher.fetchDataDontCache(DataSourceManager.MasterScoreboard, params, dataOnResponse);

    }

    /**
     * Only stops _refreshData from fetching; the scheduled task itself keeps running.
     */
    public void pauseUpdate() {
        _paused = true;
    }

    public Date getDate() {
        return _sbCalendar.getTime();
    }

    public List<JSONObject> getGames() {
        return _games;
    }

    /**
     * Callback for every scoreboard fetch. Both paths post a runnable to the activity handler, so
     * all list and view changes happen on that thread.
     */
    private OnResponse dataOnResponse = new OnResponse() {
        @Override
        public void failure(Exception e, Map params) {
            LogHelper.e("ScoreBoardController", "could not fetch data", e);

            // The exception is saved before posting so that failureRunnable can check its type.
            _lastException = e;
            Handler h = _activity.getHandler();
            h.post(failureRunnable);
        }

        @Override
        public void success(Object d, Map params) {
            LogHelper.d(TAG, "ONRESPONSE SUCCESS!!");
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(_activity);
            String favTeamId = prefs.getString(_activity.getString(R.string.favTeamId), "0");
            // An unset favourite ("0") is replaced with "999" before sorting.
            if ("0".equals(favTeamId)) {
                favTeamId = "999";
            }

            LogHelper.d(TAG, "favorites: " + favTeamId);
            String[] favteams = { favTeamId };
            // Sorting uses the favourite team and the calendar. The result waits in _tmpGames
            // until successRunnable publishes it.
            _tmpGames = GamedayUtility.sortData((JSONObject) d, favteams,
                    _sbCalendar.getCalendar());

            Handler h = _activity.getHandler();
            h.post(successRunnable);
            // The comparison is by identity, which works because an autoboxed true in the request
            // params is the cached Boolean.TRUE. Refresh and first-load responses record different
            // tracking events.
            if (params.get("refresh") == Boolean.TRUE) {
                Tracker.trackScoreboardRefresh();
            } else if (params.get("getdata") == Boolean.TRUE) {
                Tracker.trackScoreboard(_sbCalendar.getTime());
            }

        }
    };

    /**
     * Publishes _tmpGames. Loading is hidden before _games changes, so the list visibility decided
     * there uses the old list; each branch below then sets visibility for the new one.
     */
    private Runnable successRunnable = new Runnable() {
        public void run() {
                LogHelper.d(TAG, "showing scoreboard");

                hideLoadingInCurrentThread();
                _games = _tmpGames;
                _isReady = true;
                // A null sorted result is shown as "No games scheduled"; the adapter is notified
                // first so that the list empties.
                if (_games == null) {
                    notifyDataSetChanged();
                    showNoGamesScheduled();
                } else {
                    ImageView iv = (ImageView) _activity.findViewById(R.id.reloadbutton);
                    iv.setVisibility(View.GONE);
                    TextView tvReloadText = (TextView) _activity.findViewById(R.id.reloadtext);
                    tvReloadText.setVisibility(View.GONE);
                    ListView lv = (ListView) _activity.findViewById(R.id.scoreboardlist);
                    lv.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
            }

            if (_wakeLock != null && !_wakeLock.isHeld()) {
                _wakeLock.release();
            }
        }
    };

    /**
     * Clears the list after a failed fetch. A FileNotFoundException is treated as no games for the
     * date; any other error shows the reload button and text so that the user can call retry.
     */
    private Runnable failureRunnable = new Runnable() {
        public void run() {
            _games = null;
            _isReady = true;

            hideLoadingInCurrentThread();
            notifyDataSetChanged();

            if (_lastException instanceof FileNotFoundException) {
                showNoGamesScheduled();
            } else {
                ListView lv = (ListView) _activity.findViewById(R.id.scoreboardlist);
                lv.setVisibility(View.GONE);
                ImageView iv = (ImageView) _activity.findViewById(R.id.reloadbutton);
                iv.setVisibility(View.VISIBLE);
                TextView tv = (TextView) _activity.findViewById(R.id.reloadtext);
                tv.setVisibility(View.VISIBLE);
            }
            if (_wakeLock != null && !_wakeLock.isHeld()) {
                _wakeLock.release();
            }
        }
    };

    private Runnable _showLoading = new Runnable() {
        public void run() {
            showLoadingInCurrentThread();
        }
    };

    private Runnable _hideLoading = new Runnable() {
        public void run() {
            hideLoadingInCurrentThread();
        }
    };

    /**
     * Periodic task. It fetches only while today's date is selected and updates are not paused. It
     * cancels any fetch in flight or pending first load, then marks its request with "refresh".
     */
    private Runnable _refreshData = new Runnable() {
        public void run() {
            if (_sbCalendar.isToday() && !_paused) {
                if (lastRequest != null) {
                    lastRequest.cancel(true);
                }
                if (lastGetData != null) {
                    lastGetData.cancel(true);
                }
                Map params = new HashMap();
                params.put("date", _sbCalendar.getTime());
                params.put("refresh", true);
                if (_wakeLock != null && !_wakeLock.isHeld()) {
                    _wakeLock.acquire();
                }
                lastRequest = DataFetcher.fetchDataDontCache(DataSourceManager.MasterScoreboard,
                        params, dataOnResponse);
            }
        }
    };

    /**
     * Reacts only to the refresh-period key. It cancels the current periodic task and schedules a
     * new one with the new delay, and uses that same delay as the initial wait.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener _prefListener = 
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            LogHelper.d(TAG, "inside pref changed key:"+key);
            if (key.equals(_activity.getString(R.string.scoreboardRefreshSelectedPref))) {
                // new refresh period selected, reset the rate of refresh
                LogHelper.d(TAG, "The scorebaord refresh preference have changed:");
                if (_scoreboardRefreshFuture != null) {
                    _scoreboardRefreshFuture.cancel(true);
                    // Same string-to-seconds parse and "15" default as in onCreate.
                    int delay = Integer.parseInt(
                            sharedPreferences.getString(key, "15"));
                    LogHelper.d(TAG, "the new refresh rate set is " + delay);
                    _scoreboardRefreshFuture = ThreadHelper.getScheduler()
                        .scheduleWithFixedDelay(_refreshData, delay, delay, TimeUnit.SECONDS);
                }
            }
        }
    };

    /**
     * Runs on the scheduler thread, so it posts _showLoading rather than touching views. It then
     * starts an uncached fetch for the current date, marked "getdata".
     */
    private Runnable _getData = new Runnable() {
        public void run() {
            _activity.getHandler().post(_showLoading);
            if (_wakeLock != null && !_wakeLock.isHeld()) {
                _wakeLock.acquire();
            }
            Map params = new HashMap();
            params.put("date", _sbCalendar.getTime());
            params.put("getdata", true);
            lastRequest = DataFetcher.fetchDataDontCache(DataSourceManager.MasterScoreboard,
                    params, dataOnResponse);
        }
    };

    /**
     * Shows loading at once, cancels any fetch in flight and any pending load, then schedules a
     * fresh _getData 500 ms later.
     */
    public void retry() {
        lastDataRequest = System.currentTimeMillis();
        showLoadingInCurrentThread();
        if (lastRequest != null) {
            lastRequest.cancel(true);
        }
        if (lastGetData != null) {
            lastGetData.cancel(true);
        }
        lastGetData = ThreadHelper.getScheduler().schedule(_getData, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * The single repeating navigation task. Each start overwrites it, and stopNavigation cancels
     * whichever was stored last.
     */
    Future _navigationFuture;
    /**
     * Scheduler-thread runnables post their UI twins to _handler, because next and prev change
     * views.
     */
    Runnable navigationNextRunnable = new Runnable()
    {
        public void run()
        {
            _handler.post(navigationNextUIRunnable);
        }
    };
    Runnable navigationPrevRunnable = new Runnable()
    {
        public void run()
        {
            _handler.post(navigationPrevUIRunnable);
        }
    };
    Runnable navigationNextUIRunnable = new Runnable()
    {
        public void run()
        {
            next();
        }
    };
    Runnable navigationPrevUIRunnable = new Runnable()
    {
        public void run()
        {
            prev();
        }
    };
    
    /**
     * Repeats next() every 150 ms after an initial 300 ms while the bar is held.
     */
    private void startNavigationNext()
    {
        _navigationFuture = ThreadHelper.getScheduler().scheduleWithFixedDelay(navigationNextRunnable,
                300, 150, TimeUnit.MILLISECONDS);
    }

    private void startNavigationPrev()
    {
        _navigationFuture = ThreadHelper.getScheduler().scheduleWithFixedDelay(navigationPrevRunnable,
                300, 150, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Exceptions are swallowed, which covers a null future when no repeat was ever started.
     */
    private void stopNavigation()
    {
        try {
            _navigationFuture.cancel(true);
        } catch (Exception e) {}
    }
    
    /**
     * decrementDate returns false at the start of the range, and nothing then happens. Otherwise
     * the label is updated and a load is queued as in retry. Holding the bar steps every 150 ms,
     * and each step pushes the pending load back to 500 ms later, so the fetch starts only after
     * the stepping stops.
     */
    public void prev() {
        if (_sbCalendar.decrementDate()) {
            Date d = getDate();
            _scoreboardDateTextView.setText(DATE_FORMAT.format(d));
            if (_sbCalendar.isFirstDay()) {
                _activity.findViewById(R.id.button_prev).setVisibility(View.INVISIBLE);
            } else {
                _activity.findViewById(R.id.button_next).setVisibility(View.VISIBLE);
            }

            lastDataRequest = System.currentTimeMillis();
            showLoadingInCurrentThread();
            if (lastRequest != null) {
                lastRequest.cancel(true);
            }
            if (lastGetData != null) {
                lastGetData.cancel(true);
            }
            lastGetData = ThreadHelper.getScheduler().schedule(_getData, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Mirror of prev: incrementDate returns false at the end of the range; otherwise the label is
     * updated and the load is rescheduled 500 ms out.
     */
    public void next() {
        if (_sbCalendar.incrementDate()) {
            Date d = getDate();
            _scoreboardDateTextView.setText(DATE_FORMAT.format(d));
            if (_sbCalendar.isLastDay()) {
                _activity.findViewById(R.id.button_next).setVisibility(View.INVISIBLE);
            } else {
                _activity.findViewById(R.id.button_prev).setVisibility(View.VISIBLE);
            }

            lastDataRequest = System.currentTimeMillis();
            showLoadingInCurrentThread();
            if (lastRequest != null) {
                lastRequest.cancel(true);
            }
            if (lastGetData != null) {
                lastGetData.cancel(true);
            }
            lastGetData = ThreadHelper.getScheduler().schedule(_getData, 500, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Moves the calendar back to today and sets both arrow visibilities from the range edges. It
     * starts no fetch itself.
     */
    public void setScoreboardToToday() {
        if (!_sbCalendar.isToday()) {
            _sbCalendar.resetCalendar();
            Date d = _sbCalendar.getTime();
            _scoreboardDateTextView.setText(DATE_FORMAT.format(d));
            _activity.findViewById(R.id.button_prev).setVisibility(
                    _sbCalendar.isFirstDay() ? View.INVISIBLE : View.VISIBLE);
            _activity.findViewById(R.id.button_next).setVisibility(
                    _sbCalendar.isLastDay() ? View.INVISIBLE : View.VISIBLE);
        }
    }
    
    /**
     * Stops periodic fetching while the screen is paused.
     */
    public void onPause() {
        if (_wakeLock != null && !_wakeLock.isHeld()) {
            _wakeLock.release();
        }
        pauseUpdate();
    }
    
    /**
     * Cancels the scheduled periodic refresh.
     */
    public void onDestroy() {
        // Pauses first, so a refresh already running checks the flag and skips its fetch.
        pauseUpdate();
        if (_scoreboardRefreshFuture != null) {
            _scoreboardRefreshFuture.cancel(true);
        }
        // Dropping the lists and futures leaves nothing for later runnables to publish.
        _games = null;
        _tmpGames = null;
        lastRequest = null;
        lastGetData = null;
        if (_wakeLock != null && !_wakeLock.isHeld()) {
            _wakeLock.release();
        }
        // Unregisters the listener added in onCreate, so preference changes stop rescheduling
        // refreshes.
        PreferenceManager.getDefaultSharedPreferences(_activity).
        unregisterOnSharedPreferenceChangeListener(_prefListener);
    }
}
