/*
 * Opens the in-app browser two ways: as Help, from row 1 of the extras, and from the banner on the
 * screen that menu item 01 opens. Links are fed straight to the browser's WebViewClient, as a
 * WebView would pass them. An ordinary link stays in the page, mailto opens a send intent, and the
 * close scheme leaves the browser. Back first walks the page's history.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 11: the in-app browser, as the Extras' "Help" page and the banner's page open it. The page's
 * own links are played through the browser's WebViewClient, as the WebView hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebViewActivityTest {

    /**
     * Becomes the first history entry, so back has a page to return to.
     */
    private static final String HELP = "http://www.sports.example/mobile/help.html";

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void helpPageGoesBackThroughItsPagesMailsFeedbackAndCloses() throws Exception {
        AppHost host = NewsVideoSteps.start();
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item06, 200);
        NewsVideoSteps.tap(host, host.<MoreActivity>screen().getListView(), 1, 200);
        EmbeddedWebViewActivity page = host.screen();
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(web);
        assertEquals("Help\nClose\n", host.text());
        // Help opens without zoom controls; the banner page has them.
        assertFalse(web.getSettings().getBuiltInZoomControls());

        WebViewClient client = engine.getWebViewClient();
        String faq = "http://www.sports.example/mobile/faq.html";
        // Returning false lets the WebView load the link itself.
        assertFalse("a link loads in the page", client.shouldOverrideUrlLoading(web, faq));
        // With two history entries, back calls goBack once and the same activity stays on screen.
        engine.pushEntryToHistory(HELP);
        engine.pushEntryToHistory(faq);
        host.back();
        assertEquals(1, engine.getGoBackInvocations());
        assertSame(page, host.screen());

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:feedback"));
        host.run(100);
        // The launched intent wraps the send intent in EXTRA_INTENT; host.outside holds intents
        // sent outside the app.
        Intent mail = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "support@sports.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Android Issue Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the app version line, followed by the Android version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App Version:1.0\nAndroid Version:"));

        // The close link ends the browser and returns to the extras.
        assertTrue(client.shouldOverrideUrlLoading(web, "atbat://close"));
        host.run(100);
        assertEquals(MoreActivity.class, host.screen().getClass());
    }

    @Test
    public void theBannersPageZoomsAndClosesWithItsButton() throws Exception {
        AppHost host = NewsVideoSteps.start();
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item01, 1000);
        host.screen().findViewById(R.id.banner).performClick();
        host.run(200);
        WebView web = host.screen().findViewById(R.id.webview);
        assertEquals("Offseason\nClose\n", host.text());
        // The banner page allows zoom and a wide viewport.
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertTrue(web.getSettings().getUseWideViewPort());
        // The cancel button closes the browser back to the screen with the banner.
        host.screen().findViewById(R.id.btnWebCancel).performClick();
        host.run(100);
        assertEquals(MainActivity.class, host.screen().getClass());
    }
}
