/*
 * Exercises the radio screen, AudioMediaActivity, together with AudioMediaServiceImpl under
 * Robolectric in three scenarios: nothing plays, a paid stream plays, and the stream retries after
 * failures. Each test gets a fresh service, which is created once. Its binder is registered so the
 * screen's bindService reaches that same instance. Every ShadowMediaPlayer the app creates is
 * recorded in players. Robolectric does not start services on its own, so the run helper acts as
 * the clock: it advances the app and replays each pending startService as a direct onStartCommand
 * call. The fields players, binds, started and starts hold per-test state that the helpers share.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.music.IMediaPlaybackService;
import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.controllers.ScoreboardControllerTest;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.service.AudioMediaServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import standin.StandIn;

/**
 * Game radio, from the scoreboard's quick action "Radio": the screen's messages, the purchase
 * check, and the stream played by AudioMediaServiceImpl with Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMediaActivityTest {

    /**
     * Gameday id of the one game row in these tests that has a radio feed and opens through the
     * quick action.
     */
    private static final String NYY_BOS = "2010_11_01_nyymlb_bosmlb_1";
    /**
     * Prefix of the stream URIs; setup registers media info only for this prefix plus "home.aac"
     * and "pregame.aac".
     */
    private static final String STREAM = "http://stream.sports.example/audio/";

    /**
     * Serves as the context for intents, preferences, system services and the shadows the tests
     * query.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so player() always returns the newest
     * MediaPlayer.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Identity-based set, so a connection object is counted once even when it appears first among
     * the bound connections and later among the unbound ones.
     */
    private final Set<ServiceConnection> binds =
            Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
    /**
     * Kept so a test can switch the purchase on or off with setPaid.
     */
    private StandIn standIn;
    /**
     * One service instance per test: created in setup, destroyed in stopService, and started only
     * through run.
     */
    private ServiceController<AudioMediaServiceImpl> service;
    /**
     * Last startService intent aimed at the service; every delivery in a pass of run replays this
     * one intent.
     */
    private Intent started;
    /**
     * startService calls not yet delivered; the field persists across run calls, so a deficit or
     * surplus carries over to the next pass.
     */
    private int starts;

    @Before
    public void standIn() throws Exception {
        standIn = AppHost.useStandIn();
        // create() runs only onCreate; onStartCommand comes later, from run.
        service = Robolectric.buildService(AudioMediaServiceImpl.class).create();
        Intent intent = new Intent(app, AudioMediaServiceImpl.class);
        // Makes bindService for this component hand back the service's own binder, so the screen
        // talks to the instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
        for (String name : new String[] { "home", "pregame" }) {
            // Each stream gets a duration of 3600000 ms (one hour) and a 100 ms preparation delay,
            // so a prepare completes a short while after the source is set.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(STREAM + name + ".aac")),
                    new ShadowMediaPlayer.MediaInfo(3600000, 100));
        }
        // Records the shadow of every MediaPlayer the app constructs, including ones created after
        // a retry.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopService() {
        // Runs the service's onDestroy, because no test stops the service itself.
        service.destroy();
    }

    /**
     * Lets the app run, and starts the service for each startService of the app as the system
     * would. Robolectric lists each bindService among the started services too: the screen's new
     * connections tell those apart.
     */
    private AppHost run(AppHost host, long millis) {
        // Wall-clock deadline: the number of 50 ms passes depends on real elapsed time, and the
        // do-while runs at least one pass even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            host.run(50);
            // Drains every queued started-service intent; only intents for AudioMediaServiceImpl
            // are counted.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
                if (new ComponentName(app, AudioMediaServiceImpl.class).equals(intent.getComponent())) {
                    started = intent;
                    starts++;
                }
            }
            // Bound and unbound lists are merged because a connection may already be unbound
            // before a pass sees it.
            List<ServiceConnection> connections = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
            connections.addAll(shadowOf(app).getUnboundServiceConnections());
            for (ServiceConnection c : connections) {
                // A connection counts only if its class name starts with the activity's name,
                // which covers the activity and its nested classes, and only if it is new to
                // binds. Each such connection removes one start, because Robolectric also listed
                // its bindService as started. Example: one bind plus one startService gives starts
                // 2, minus 1 for the new connection, so one onStartCommand call.
                starts -= c.getClass().getName().startsWith(AudioMediaActivity.class.getName()) && binds.add(c) ? 1 : 0;
            }
            // Nothing is delivered while starts is zero or negative.
            for (; starts > 0; starts--) {
                // Replays with flags 0 and startId 1 on every call.
                service.get().onStartCommand(started, 0, 1);
            }
        } while (System.currentTimeMillis() < end);
        return host;
    }

    /** From the app's start to the scoreboard: the news' menu item "2010 Results". */
    private AppHost scoreboard() {
        AppHost host = AppHost.launch();
        ScoreboardControllerTest.openScoreboard(host);
        return host;
    }

    private GameFlags game(AppHost host, String gameday) {
        // Searches by building each row with a null convertView, so rows outside the visible part
        // of the list are checked too.
        ListView list = (ListView) host.screen().findViewById(R.id.scoreboardlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object tag = list.getAdapter().getView(i, null, list).getTag();
            if (tag instanceof GameFlags && ((GameFlags) tag).getGame().optString("gameday").equals(gameday)) {
                return (GameFlags) tag;
            }
        }
        // Fails the test with the gameday id when no row's GameFlags matches it.
        throw new AssertionError(gameday);
    }

    /** The game row's quick action "Radio", the popup's last item for a game in progress. */
    private AppHost radio(AppHost host, String gameday) {
        // The index -1 selects the popup's last item; the 1500 ms run afterwards gives the screen
        // time to bind and start the service.
        ScoreboardControllerTest.quickAction(host, gameday, -1);
        return run(host, 1500);
    }

    /** Back to the scoreboard, and opens the radio as the menus do: they set the selected game (or none) first. */
    private AppHost open(AppHost host, String gameday) {
        // Leaves the radio screen first so the new start comes from the scoreboard, whose row
        // lookup in game() needs the scoreboard list.
        if (host.screen() instanceof AudioMediaActivity) {
            host.back();
        }
        ((GamedayApplication) app).setSelectedGame(gameday == null ? null : game(host, gameday).getGame());
        // Uses an explicit intent; the selected game was set just before, as the menus do.
        host.screen().startActivity(new Intent(host.screen(), AudioMediaActivity.class));
        return run(host, 1000);
    }

    /** Waits (up to 10 s) for the screen's title, then checks it. */
    private void assertTitle(AppHost host, String expected) {
        // Polls at most 100 times in 100 ms steps and stops early on a match; the assert that
        // follows reports the last title seen.
        for (int i = 0; i < 100 && !expected.equals(text(host, R.id.title)); i++) {
            run(host, 100);
        }
        assertEquals(expected, text(host, R.id.title));
    }

    private String text(AppHost host, int id) {
        TextView view = (TextView) host.screen().findViewById(id);
        // Returns null for a view that is not shown, so assertNull checks that the view is hidden.
        return view.isShown() ? view.getText().toString() : null;
    }

    private void click(AppHost host, int id) {
        host.screen().findViewById(id).performClick();
    }

    private String notification(int id) {
        // The service's notifications are looked up by their string resource ids; the result is
        // null once a notification is cancelled or was never posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : n.tickerText.toString();
    }

    private ShadowMediaPlayer player() {
        // Throws IndexOutOfBoundsException when no player was created, so call it only after
        // playback has started.
        return players.get(players.size() - 1);
    }

    @Test
    public void nothingPlaysWithoutAudioAGameOrThePurchase() {
        AppHost host = scoreboard();
        // This game row has no audio, so the screen shows only the no-audio message.
        open(host, "2010_11_01_sfnmlb_texmlb_1");
        assertEquals("Sorry, this game does not have any audio.", text(host, R.id.message));
        // With no selected game, the screen explains how to choose one instead.
        open(host, null);
        assertEquals("To listen to a game, press and hold a live game or press the action button.",
                text(host, R.id.message));
        host.back();
        // Unpaid: authentication fails before any MediaPlayer is made, no notification is posted,
        // and no "authenticated" flag is stored.
        radio(host, NYY_BOS);
        assertTitle(host, "NYY @ BOS : Authentication Failure");
        assertTrue(players.isEmpty());
        assertNull(notification(R.string.mlb_audio_service));
        assertFalse(app.getSharedPreferences("audiomediaauthsettings", 0).contains("authenticated"));
    }

    @Test
    public void paidPlaysStopsSwitchesAndYieldsToAnotherMusicApp() {
        standIn.setPaid(true);
        AppHost host = radio(scoreboard(), NYY_BOS);
        assertTitle(host, "NYY @ BOS : Playing");
        assertEquals(State.STARTED, player().getState());
        // A game in progress streams the "home" file.
        assertEquals(Uri.parse(STREAM + "home.aac"), player().getSourceUri());
        assertEquals("NYY @ BOS (WBSA 850) : Playing", notification(R.string.mlb_audio_service));
        // The action button stops playback; END means the player was released and the ongoing
        // notification is gone.
        click(host, R.id.action_button);
        run(host, 500);
        assertTitle(host, "NYY @ BOS : Stopped");
        assertEquals(State.END, player().getState());
        assertNull(notification(R.string.mlb_audio_service));

        // Starts the stream again, so the other game's screen offers to switch.
        click(host, R.id.action_button);
        open(run(host, 1000), "2010_11_01_phimlb_atlmlb_1");
        assertEquals("Switch to PHI @ ATL", text(host, R.id.switch_audio_title));
        // The home button is labeled with the home team and its station.
        assertEquals("ATL (WATA 750)", text(host, R.id.home_button));
        click(host, R.id.home_button);
        run(host, 1000);
        assertTitle(host, "PHI @ ATL : Playing");
        // This game's stream is the "pregame" file, on a newly created player.
        assertEquals(Uri.parse(STREAM + "pregame.aac"), player().getSourceUri());
        assertEquals(State.STARTED, player().getState());
        assertEquals("PHI @ ATL (WATA 750) : Playing", notification(R.string.mlb_audio_service));

        // Registers the stock music player's playback service with a binder that reports it is
        // playing; the broadcast below makes the radio check it, then release its player and drop
        // its notification.
        Intent music = new Intent().setClassName("com.android.music", "com.android.music.MediaPlaybackService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(music, music.getComponent(),
                new IMediaPlaybackService.Stub() {
                    public boolean isPlaying() {
                        return true;
                    }
                });
        app.sendBroadcast(new Intent("com.android.music.playstatechanged"));
        run(host, 500);
        assertEquals(State.END, player().getState());
        assertNull(notification(R.string.mlb_audio_service));
    }

    @Test
    public void retriesWhenTheNetworkDropsOrTheUrlFails() {
        standIn.setPaid(true);
        AppHost host = radio(scoreboard(), NYY_BOS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network states are kept so they can be restored after every network is
        // marked disconnected.
        NetworkInfo[] networks = cm.getAllNetworkInfo();
        for (NetworkInfo n : networks) {
            shadowOf(cm).setNetworkInfo(n.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    n.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // An I/O error with no network leads the screen to check the connection rather than give
        // up.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        run(host, 600);
        assertTitle(host, "NYY @ BOS : Checking network connection");
        for (NetworkInfo n : networks) {
            shadowOf(cm).setNetworkInfo(n.getType(), n);
        }
        // Once the networks are restored, playback resumes on the newest player.
        run(host, 1500);
        assertTitle(host, "NYY @ BOS : Playing");
        assertEquals(State.STARTED, player().getState());

        // The media service hands out no URL any more: the service's retries, then the screen's.
        standIn.setPaid(false);
        // Without a URL, the retries end in the alert notification, which has its own id, while
        // the ongoing notification is removed.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        run(host, 1000);
        assertTitle(host, "NYY @ BOS : Unable to connect");
        assertEquals("NYY @ BOS (WBSA 850) : Unable to connect", notification(R.string.mlb_audio_service_alert));
        assertNull(notification(R.string.mlb_audio_service));
        // Retrying from the action button hides that button and shows close until the screen's
        // retry fails again.
        click(host, R.id.action_button);
        assertEquals(View.VISIBLE, host.screen().findViewById(R.id.close_button).getVisibility());
        // Waits up to 100 passes of 100 ms for the action button to come back.
        for (int i = 0; i < 100 && host.screen().findViewById(R.id.action_button).getVisibility() != View.VISIBLE; i++) {
            run(host, 100);
        }
        assertTitle(host, "NYY @ BOS : Unable to connect");
        assertEquals(View.VISIBLE, host.screen().findViewById(R.id.action_button).getVisibility());
    }
}
