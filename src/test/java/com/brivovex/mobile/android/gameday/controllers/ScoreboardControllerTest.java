/*
 * Exercises the scoreboard screen of MainActivity and holds shared steps that other controller
 * tests call. openScoreboard reaches the screen from launch, quickAction picks from a row's popup,
 * and started reads the intent of the activity just launched. The tests walk the season's days
 * with the navigation bar and check game order and the star with a favourite team saved. They also
 * recover from a stopped data source through the reload text, pick up rewritten data on a
 * one-second refresh, and check which popup actions each game state offers and where each one
 * leads.
 */
package com.brivovex.mobile.android.gameday.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.AudioMediaActivity;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.activities.TvMediaActivity;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StandIn;

/**
 * The scoreboard (from the news menu "2010 Results") and its quick actions; a tall screen, so
 * that every game row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ScoreboardControllerTest {

    /**
     * Kept from useStandIn so a test can stop it and make later loads fail.
     */
    private StandIn standIn;

    @Before
    public void standIn() throws Exception {
        standIn = AppHost.useStandIn();
    }

    /** From the app's start: accepts the terms on the news and opens the scoreboard from its menu. */
    public static MainActivity openScoreboard(AppHost host) {
        // Waits for the terms dialog and accepts it with its positive button; the news screen's
        // menu item then opens the scoreboard, whose loaded games include the text waited for
        // next.
        until(host, "Accept");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(host.<Activity>screen()).clickMenuItem(R.id.editorialvideo_menu_item01);
        until(host, "Red Sox");
        return host.screen();
    }

    /**
     * Runs the host in 100 ms steps, at most 150 times (15 seconds of scheduled time), until the
     * screen text contains the string. If it never does, the assertion fails with the whole screen
     * text as its message.
     */
    private static void until(AppHost host, String text) {
        for (int i = 0; i < 150 && !host.text().contains(text); i++) {
            host.run(100);
        }
        assertTrue(host.text(), host.text().contains(text));
    }

    /** Taps a game row's action button and then the popup's item at that index. */
    public static void quickAction(AppHost host, String gameday, int item) {
        // Searches only the rows that are laid out as children and skips any row whose tag is not
        // GameFlags. The button is clicked on every matching row, and the latest popup is the one
        // used.
        ListView games = (ListView) host.screen().findViewById(R.id.scoreboardlist);
        for (int i = 0; i < games.getChildCount(); i++) {
            if (games.getChildAt(i).getTag() instanceof GameFlags
                    && ((GameFlags) games.getChildAt(i).getTag()).getGameId().equals(gameday)) {
                games.getChildAt(i).findViewById(R.id.btnGameContext).performClick();
            }
        }
        ViewGroup items = popupItems();
        // A negative index counts from the end: with four items, -1 picks index 3.
        items.getChildAt(item < 0 ? items.getChildCount() + item : item).performClick();
    }

    /** The intent of the activity the app just started, taken before the host starts it. */
    static Intent started(MainActivity main) {
        // Discards one queued start before reading the next, so the returned intent is the second
        // start still queued since the last read.
        shadowOf(main).getNextStartedActivityForResult();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void touch(View bar, float x) {
        // A down and an up at the same time and place make a tap; y is fixed at 5, and x decides
        // which side of the bar is hit.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static ViewGroup popupItems() {
        // Fails unless the latest popup is still showing, then returns the group that holds its
        // action rows.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
    }

    @Test
    public void showsTheSeasonsDaysWithTheFavouriteFirst() throws Exception {
        // Saved before launch, so the app already sees the favourite team when it builds the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("favTeamId", "144").commit();
        AppHost host = AppHost.launch();
        MainActivity main = openScoreboard(host);
        ListView list = (ListView) main.findViewById(R.id.scoreboardlist);
        List<String> games = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            games.add(((GameFlags) list.getChildAt(i).getTag()).getGameId());
        }
        // The expected row order for the first day shown, read from each row's GameFlags tag.
        assertEquals(Arrays.asList("2010_11_01_sfnmlb_texmlb_1", "2010_11_01_phimlb_atlmlb_1",
                "2010_11_01_nyymlb_bosmlb_1", "2010_11_01_chcmlb_stlmlb_1"), games);
        String text = host.text();
        for (String shown : new String[] { "Monday, Nov 1", "Post Season", "World Series Game 5: Giants win series 4-1",
                "W: Lane (2-0, 1.29)", "Exhibition", "Bot 7", "2-1 1 out", "AB: Carver (1-3, .333)",
                "PHI: Baird (14-8, 3.02)", "Postponed Rain" }) {
            assertTrue(shown, text.contains(shown));
        }

        View bar = main.findViewById(R.id.scoreboardnavigation);
        // On the season's last day, a tap on the bar's right edge leaves the day unchanged.
        touch(bar, bar.getRight() - 1);
        host.run(800);
        assertTrue("the season's last day", host.text().contains("Monday, Nov 1"));
        // Each tap at x = 1 steps back one day: one tap reaches Oct 31, then two more reach Oct
        // 29, a day with no games.
        touch(bar, 1);
        host.run(1000);
        assertTrue(host.text().contains("Sunday, Oct 31"));
        assertTrue(host.text().contains("Final/10"));
        touch(bar, 1);
        touch(bar, 1);
        host.run(1000);
        assertTrue(host.text().contains("Friday, Oct 29"));
        assertTrue(host.text().contains("No games scheduled"));

        // With the data source stopped, moving forward to Oct 30 fails to load, so the reload
        // button and text appear. Restarting the source and tapping the text then loads the day.
        standIn.stop();
        touch(bar, bar.getRight() - 1);
        host.run(1000);
        assertTrue(host.text().contains("Saturday, Oct 30"));
        assertTrue(main.findViewById(R.id.reloadbutton).isShown());
        assertTrue(main.findViewById(R.id.reloadtext).isShown());
        AppHost.useStandIn();
        main.findViewById(R.id.reloadtext).performClick();
        host.run(1000);
        assertFalse(main.findViewById(R.id.reloadtext).isShown());
        assertTrue(host.text().contains("W: Ochoa"));
    }

    @Test
    public void aDayWithOneGameStillStarsTheFavourite() {
        // Saved before launch as in the first test, with a different team id.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("favTeamId", "137").commit();
        AppHost host = AppHost.launch();
        MainActivity main = openScoreboard(host);
        View bar = main.findViewById(R.id.scoreboardnavigation);
        // Two taps back land on Oct 30, where the first row's away title must carry exactly one
        // star image span.
        touch(bar, 1);
        touch(bar, 1);
        until(host, "W: Ochoa");
        assertTrue(host.text().contains("Saturday, Oct 30"));
        ListView list = (ListView) main.findViewById(R.id.scoreboardlist);
        Spanned away = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.away_title)).getText();
        ImageSpan[] stars = away.getSpans(0, away.length(), ImageSpan.class);
        assertEquals(1, stars.length);
        assertEquals("android:drawable/btn_star_big_on", stars[0].getSource());
    }

    @Test
    public void refreshesWhileTodayIsShown() throws Exception {
        // The season's end is written as the New York date ten hours ago. That date's scoreboard
        // file is copied from Nov 1's, so the day the scoreboard opens on has games.
        Calendar today = Calendar.getInstance(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
        today.add(Calendar.HOUR_OF_DAY, -10);
        FileOutputStream ranges = RuntimeEnvironment.getApplication().openFileOutput("ranges.json", 0);
        ranges.write(String.format("{\"start\":\"20100404\",\"end\":\"%tY%<tm%<td\"}", today).getBytes("UTF-8"));
        ranges.close();
        // The path mirrors the stubs layout for that year, month and day; useStandIn then gets
        // target/today and stubs/data as its two roots.
        File day = new File(String.format("target/today/gdx/components/game/mlb/year_%tY/month_%<tm/day_%<td",
                today), "scoreboard_android.xml");
        day.getParentFile().mkdirs();
        String games = new String(Files.readAllBytes(Paths.get(
                "stubs/data/gdx/components/game/mlb/year_2010/month_11/day_01/scoreboard_android.xml")), "UTF-8");
        Files.write(day.toPath(), games.getBytes("UTF-8"));
        AppHost.useStandIn("target/today", "stubs/data");

        AppHost host = AppHost.launch();
        MainActivity main = openScoreboard(host);
        assertTrue(host.text().contains("P: Pike"));
        // The refresh period as the settings screen stores it, shortened to one second.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("scoreboardRefreshSelectedPref", "1").commit();
        // The pitcher's name is rewritten after the refresh setting changes; 2.5 seconds of run
        // time leaves room for at least two one-second refreshes to pick it up.
        Files.write(day.toPath(), games.replace("Pike", "Quinn").getBytes("UTF-8"));
        host.run(2500);
        assertTrue(host.text().contains("P: Quinn"));
    }

    @Test
    public void quickActionsOfferWhatTheGameAllows() {
        AppHost host = AppHost.launch();
        MainActivity main = openScoreboard(host);
        ListView list = (ListView) main.findViewById(R.id.scoreboardlist);
        // final: Gameday, Box, Plays, Highlights; in progress: Gameday, TV, Radio; preview and
        // postponed: Gameday
        int[] items = { 4, 3, 1, 1 };
        // Opens the popup for each of the first four rows, counts its items and dismisses it, so
        // the next row's popup becomes the latest.
        for (int row = 0; row < items.length; row++) {
            list.getChildAt(row).findViewById(R.id.btnGameContext).performClick();
            assertEquals(items[row], popupItems().getChildCount());
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        }
        String[] tabs = { "game", "boxscore", "plays", "videos" };
        // Each item of the final game's popup opens the game view on its own tab, in order. Back
        // returns to the scoreboard before the next pick.
        for (int item = 0; item < tabs.length; item++) {
            list.getChildAt(0).findViewById(R.id.btnGameContext).performClick();
            popupItems().getChildAt(item).performClick();
            host.run(100);
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            assertTrue(main.findViewById(R.id.weblayout).isShown());
            assertEquals(tabs[item], main.getTabHost().getCurrentTabTag());
            host.back();
            assertTrue(main.findViewById(R.id.scoreboardlayout).isShown());
        }

        View live = list.getChildAt(1);
        // A long press on the in-progress row opens the same popup. Item 1 starts TvMediaActivity
        // with the HOME feed, item 2 starts AudioMediaActivity, and the game becomes the
        // application's selected game.
        list.getOnItemLongClickListener().onItemLongClick(list, live, 1, 1);
        popupItems().getChildAt(1).performClick();
        Intent tv = started(main);
        assertEquals(TvMediaActivity.class.getName(), tv.getComponent().getClassName());
        assertEquals("HOME", tv.getStringExtra("feed"));
        list.getOnItemLongClickListener().onItemLongClick(list, live, 1, 1);
        popupItems().getChildAt(2).performClick();
        assertEquals(AudioMediaActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals("2010_11_01_nyymlb_bosmlb_1", ((GamedayApplication) main.getApplication()).getSelectedGame()
                .optString("gameday"));
    }
}
