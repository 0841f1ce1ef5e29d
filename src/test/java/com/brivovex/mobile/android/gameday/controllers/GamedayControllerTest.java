/*
 * Launches the app under the h900dp qualifier, opens the scoreboard and reaches MainActivity's
 * GamedayController by reflection to drive its three web views. Picking the first game before the
 * pages load checks that each view got bootstrap HTML with the base URL. Once onPageFinished is
 * called by hand, the game page loads, and each tab reloads it with its view name. The test then
 * opens and closes the player card and backs out to the scoreboard and out of the app. Last, it
 * picks a third game whose preview opens in a dialog. The Recording shadow keeps every loaded URL,
 * so that preview load can be found among later ones.
 */
package com.brivovex.mobile.android.gameday.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gameday view of a game picked on the scoreboard: the game page's tabs, the player card and
 * the preview dialogs, and Back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp", shadows = GamedayControllerTest.Recording.class)
public class GamedayControllerTest {

    /** Keeps every URL a web view loads; Robolectric's shadow keeps only the last. */
    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        /**
         * A separate list per shadowed WebView, so each view's URLs stay apart.
         */
        final List<String> urls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calls through, so getLastLoadedUrl on the base shadow keeps working alongside the
            // list.
            super.loadUrl(url);
        }
    }

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    private static String page(String game, String view) {
        // For example, page("g", "game") gives
        // javascript:PageController.reinitialize('gameId=gid_g,loc=mlb,view=game').
        return "javascript:PageController.reinitialize('gameId=gid_" + game + ",loc=mlb,view=" + view + "')";
    }

    @Test
    public void showsTheGamePageTabsAndDialogs() {
        AppHost host = AppHost.launch();
        MainActivity main = ScoreboardControllerTest.openScoreboard(host);
        // Read from a private field by reflection, so a rename of _gamedayController fails only
        // when the test runs.
        GamedayController gameday = ReflectionHelpers.getField(main, "_gamedayController");
        ListView list = (ListView) main.findViewById(R.id.scoreboardlist);
        String game = "2010_11_01_sfnmlb_texmlb_1";

        // Picked before the pages have loaded (as from the widget): shown once they finish.
        list.performItemClick(list.getChildAt(0), 0, 0);
        for (WebView view : new WebView[] { gameday._webview, gameday._previewWebView, gameday._playerWebview }) {
            assertEquals("http://gameday.sports.example/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("PageController"));
            // Robolectric does not run pages, so each view is reported as finished by hand.
            // Without this, the picked game's page would not be loaded.
            shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        }
        assertEquals(page(game, "game"), shadowOf(gameday._webview).getLastLoadedUrl());
        String[] views = { "game", "boxscore", "field", "plays" };
        // Tab 0 is checked above. Tabs 1 to 3 must each reload the game page with their view name,
        // in the order of views.
        for (int tab = 1; tab < views.length; tab++) {
            main.getTabHost().setCurrentTab(tab);
            assertEquals(page(game, views[tab]), shadowOf(gameday._webview).getLastLoadedUrl());
        }

        gameday.showPlayerCard("500101");
        host.run(100);
        assertTrue(gameday._playerCardDialog.isShowing());
        assertEquals("javascript:PageController.reinitialize('gameId=gid_" + game
                + ",loc=mlb,view=playerCard,player=500101')", shadowOf(gameday._playerWebview).getLastLoadedUrl());
        // onBack closes the player card before any Back reaches the activity.
        gameday.onBack();
        host.run(100);
        assertFalse(gameday._playerCardDialog.isShowing());

        // The first Back leaves the game page for the scoreboard, and the second moves the task to
        // the back.
        host.back();
        assertTrue(main.findViewById(R.id.scoreboardlayout).isShown());
        assertFalse(main.findViewById(R.id.weblayout).isShown());
        host.back();
        assertTrue("Back from the scoreboard leaves the app", shadowOf(main).isTaskMovedToBack());

        // Row 2 opens the preview dialog rather than the game page, so weblayout stays hidden.
        list.performItemClick(list.getChildAt(2), 2, 2);
        host.run(100);
        assertTrue(gameday._previewDialog.isShowing());
        assertTrue(host.text().contains("Preview"));
        assertTrue(((Recording) Shadow.extract(gameday._previewWebView)).urls.contains(
                page("2010_11_01_phimlb_atlmlb_1", "preview")));
        assertFalse(main.findViewById(R.id.weblayout).isShown());
    }
}
