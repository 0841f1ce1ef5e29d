/*
 * Tests live game TV from the scoreboard's quick action. Most scenarios open the scoreboard, give
 * every location provider the same fix, fire the quick action, then poll host.text() or the
 * current screen until the expected step appears. The Places shadow replaces Geocoder so a test
 * chooses the address the app finds, or none. Sign-in state is written straight into
 * GamedayApplication before launch. The paid case goes further: it speaks RTSP to the loopback URI
 * given to the video view and reads RTP packets until the first fragment of a key frame arrives.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.controllers.ScoreboardControllerTest;
import com.brivovex.mobile.android.gameday.data.UserCredentials;
import com.brivovex.mobile.android.gameday.data.UserIdentity;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;
import com.brivovex.mobile.android.gameday.util.UrlHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import standin.StandIn;

/**
 * Live game video from a game's quick action "TV" on the scoreboard: sign-in, forgot password,
 * blackout, the purchase card, the postseason feed picker and playback through the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvMediaActivityTest.Places.class)
public class TvMediaActivityTest {

    /** The geocoder: every look-up finds the place set here, if any. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so it is shared across tests. standIn() resets it to null, so the geocoder finds
         * nothing unless a test sets an address.
         */
        static Address place;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max, so the list holds zero or one address, whatever max
            // asks for.
            List<Address> found = new ArrayList<Address>();
            if (place != null) {
                found.add(place);
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // A name look-up takes the same path, so both kinds of query return the same single
            // place or an empty list.
            return getFromLocation(0, 0, max);
        }
    }

    /**
     * Kept so a test can change what the media service answers, as the paid test does with
     * setPaid(true).
     */
    private StandIn standIn;
    private GamedayApplication app;

    @Before
    public void standIn() throws Exception {
        standIn = AppHost.useStandIn();
        // Cast so tests can set and read credentials and the session key directly, without going
        // through the screens.
        app = (GamedayApplication) RuntimeEnvironment.getApplication();
        // Clears the address an earlier test may have left. Without this, the blackout case could
        // leak into tests that expect no place.
        Places.place = null;
    }

    @Test
    public void signInStoresTheAccountAndRunsTheRequestAgain() {
        AppHost host = tv(AppHost.launch());
        Activity login = host.screen();
        // The get-access button opens a page carrying the purchase URL. Back returns to the login
        // activity captured above, whose views are then used again.
        login.findViewById(R.id.getmlbtvbutton).performClick();
        assertEquals(UrlHelper.MLB_TV_PURCHASE_URL, host.screen().getIntent().getStringExtra("url"));
        host.back();
        login.findViewById(R.id.loginbutton).performClick();
        waitFor(host, "Enter Email and Password");
        // The first password is rejected and the login screen stays. The second is accepted, but
        // the account has no access, so the flow ends on TvMediaActivity with the auth error.
        signIn(host, "homerun");
        waitFor(host, "Invalid Email/Password.");
        signIn(host, "homerun10");
        waitFor(host, TvMediaActivity.TvMediaErrorCode.MF_AUTH_ERROR.getErrorText());
        assertEquals(TvMediaActivity.class, host.screen().getClass());
        // The email is stored even though the media request that follows the sign-in fails.
        assertEquals("fan@sports.example", app.getUserCredentials().getEmailAddress());
    }

    @Test
    public void signInCutOffByAPauseFinishesAfterResume() {
        AppHost host = AppHost.open(new Intent(app, BamnetLoginActivity.class));
        Activity login = host.screen();
        // the app's one background thread is busy, so the sign-in waits in its queue
        CountDownLatch busy = new CountDownLatch(1);
        // The blocking task goes in first, so the sign-in task queues behind it and cannot run
        // until busy counts down.
        ThreadHelper.getScheduler().submit(() -> { busy.await(); return null; });
        signIn(host, "homerun10");
        // The activity pauses while the sign-in is still queued, and the queue is released before
        // resume. The sign-in's result therefore arrives around the pause, and the loop below
        // checks that it is not lost.
        new Instrumentation().callActivityOnPause(login);
        busy.countDown();
        new Instrumentation().callActivityOnResume(login);
        // Polls for up to 50 rounds of host.run(100), stopping as soon as the login activity is
        // finishing.
        for (int i = 0; i < 50 && !login.isFinishing(); i++) {
            host.run(100);
        }
        assertTrue("the sign-in did not finish", login.isFinishing());
        assertEquals("fan@sports.example", app.getUserCredentials().getEmailAddress());
    }

    @Test
    public void lookUpCutOffByAPauseRunsAgainOnResume() {
        signedIn();
        CountDownLatch busy = new CountDownLatch(1);
        // busy blocks the scheduler, so the look-up started by the quick action is still queued
        // when the TV screen pauses.
        AppHost host = tv(AppHost.launch(), busy);
        Activity tv = host.screen();
        new Instrumentation().callActivityOnPause(tv);
        busy.countDown();
        new Instrumentation().callActivityOnResume(tv);
        // Reaching the auth error shows that the look-up ran once the screen had resumed.
        waitFor(host, TvMediaActivity.TvMediaErrorCode.MF_AUTH_ERROR.getErrorText());
    }

    @Test
    public void forgotPasswordAsksThePasswordService() {
        AppHost host = tv(AppHost.launch());
        host.screen().findViewById(R.id.forgotpasswordtext).performClick();
        // run(100) lets the forgot-password activity start before host.screen() is read.
        Activity forgot = host.run(100).screen();
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        ((TextView) forgot.findViewById(R.id.emailtext)).setText("fan@sports.example");
        forgot.findViewById(R.id.sendbutton).performClick();
        waitFor(host, ForgotPasswordActivity.PASSWORD_SENT_CONFIRMATION);
    }

    @Test
    public void blackoutShowsTheNoticeAndTheMapAtTheViewersPlace() {
        // Set before the app asks the geocoder. It uses the same coordinates that tv() gives every
        // location provider.
        Places.place = new Address(Locale.US);
        Places.place.setPostalCode("02134");
        Places.place.setCountryCode("US");
        Places.place.setLatitude(42.35);
        Places.place.setLongitude(-71.13);
        signedIn();
        AppHost host = tv(AppHost.launch());
        waitFor(host, app.getString(R.string.blackoutLocal));
        Activity blackout = host.screen();
        assertEquals("02134", blackout.getIntent().getStringExtra("zip"));
        MapView map = (MapView) blackout.findViewById(R.id.blackoutmap);
        // 42.35 and -71.13 degrees become the microdegree GeoPoint 42350000 and -71130000. That
        // point must project to the centre pixel, so the map is centred on the viewer.
        assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2),
                map.getProjection().toPixels(new GeoPoint(42350000, -71130000), null));
        assertEquals(1, map.getOverlays().size());
    }

    @Test
    public void unpaidAccountGetsThePurchaseCard() {
        signedIn();
        AppHost host = tv(AppHost.launch());
        waitFor(host, TvMediaActivity.TvMediaErrorCode.MF_AUTH_ERROR.getErrorText());
        host.screen().findViewById(R.id.buymlbtvbutton).performClick();
        Activity page = host.run(100).screen();
        assertEquals(EmbeddedWebViewActivity.class, page.getClass());
        UserIdentity identity = app.getUserIdentity(false);
        // The purchase URL is the format filled with the email, the identity's fingerprint, the
        // identity point and the device id, in that order. Any change in argument order makes the
        // strings differ.
        assertEquals(String.format(UrlHelper.MLB_TV_PURCHASE_URL_WITH_EMAIL, "fan@sports.example", identity.getFingerprint(),
                identity.getIdentityPoint(), Tracker.getParamsHolder().getAndroidDeviceId()), page.getIntent().getStringExtra("url"));
    }

    @Test
    public void postseasonPickerReturnsTheChosenFeed() throws Exception {
        // Switches data after standIn() but before launch, so the TV action opens the feed picker
        // rather than going straight to playback.
        AppHost.useStandIn("stubs/postseason", "stubs/data");
        AppHost host = tv(AppHost.launch());
        ListView feeds = (ListView) host.screen().findViewById(R.id.multifeedlistview);
        // Child 1 is the feed under test. Its label is checked before the click, so the click is
        // known to hit that row.
        assertEquals("NYTV", ((TextView) feeds.getChildAt(1).findViewById(R.id.text)).getText().toString());
        feeds.getChildAt(1).performClick();
        // the device's identity has no purchase to fulfil
        waitFor(host, TvMediaActivity.TvMediaErrorCode.FULFILMENT_ERROR.getErrorText());
        // The screen showing the fulfilment error carries the picked content id and feed in its
        // intent, which shows the picker passed them on.
        assertEquals("1001012", host.screen().getIntent().getStringExtra("contentId"));
        assertEquals("AWAY", host.screen().getIntent().getStringExtra("feed"));
    }

    @Test
    public void rejectedIdentityLeadsToSignInAndKeepsTheSessionKey() {
        // a saved identity point that the media service doesn't know (status -3000), and the
        // session key of an earlier play
        app.setUserCredentialsDataByEmail(new UserCredentials("fan@sports.example", "homerun10"), "ip1", "f1");
        // Stored before launch, so the test can check it is still there after the rejected
        // identity sends the flow back to sign-in.
        app.storeMLBTVMediaSessionKey("s1");
        AppHost host = tv(AppHost.launch());
        waitFor(host, "Sign in to watch");
        assertEquals(BamnetLoginActivity.class, host.screen().getClass());
        assertEquals("s1", app.getMLBTVMediaSessionKey());
    }

    @Test
    public void paidAccountPlaysTheStreamAsRtpOnLoopback() throws Exception {
        // The media service reports the account as paid, so the flow gets past the checks to
        // LiveVideoActivity.
        standIn.setPaid(true);
        signedIn();
        AppHost host = tv(AppHost.launch());
        String uri = videoUri(host);
        // The video view is given a local RTSP address, not a remote stream URL.
        assertTrue(uri, uri.startsWith("rtsp://127.0.0.1:"));
        rtpOfKeyFrame(uri);

        // the controller's other feed goes through all the checks again
        host.screen().findViewById(R.id.surface_view).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The touch on the surface brings up the controller popup, found as the application's
        // latest popup window, and its away button switches feed.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.away).performClick();
        host.run(100);
        assertTrue(videoUri(host).startsWith("rtsp://"));
        assertEquals("AWAY", host.screen().getIntent().getStringExtra("feed"));
        // Leaves the player, so its loopback session is not left on the screen at the end of the
        // test.
        host.back();
    }

    /**
     * Sets credentials only, with no identity point or fingerprint, unlike the rejected-identity
     * test, which stores both.
     */
    private void signedIn() {
        app.setUserCredentials(new UserCredentials("fan@sports.example", "homerun10"));
    }

    private AppHost tv(AppHost host) {
        return tv(host, null);
    }

    /**
     * From the app's start, the quick action "TV" of the game in progress, with the phone at a
     * known place; the look-up waits in the background thread's queue while busy is up.
     */
    private AppHost tv(AppHost host, CountDownLatch busy) {
        // The scoreboard must be open before a game's quick action can be triggered.
        ScoreboardControllerTest.openScoreboard(host);
        LocationManager locations = (LocationManager) app.getSystemService(Activity.LOCATION_SERVICE);
        // Every provider gets the same fix stamped with the current time, so whichever provider
        // the app reads, it finds this place.
        for (String provider : locations.getAllProviders()) {
            Location here = new Location(provider);
            here.setLatitude(42.35);
            here.setLongitude(-71.13);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).setLastKnownLocation(provider, here);
        }
        // Queued after the scoreboard has loaded but before the quick action, so only work started
        // by the action waits behind busy.
        if (busy != null) {
            ThreadHelper.getScheduler().submit(() -> { busy.await(); return null; });
        }
        // Quick action index 1 on the game in progress is the TV action named in the comment
        // above.
        ScoreboardControllerTest.quickAction(host, "2010_11_01_nyymlb_bosmlb_1", 1);
        return host.run(500);
    }

    /**
     * The email is always the same and only the password varies. The login screen must already be
     * the current screen.
     */
    private static void signIn(AppHost host, String password) {
        Activity login = host.screen();
        ((TextView) login.findViewById(R.id.emailtext)).setText("fan@sports.example");
        ((TextView) login.findViewById(R.id.passwordtext)).setText(password);
        login.findViewById(R.id.loginbutton).performClick();
    }

    /**
     * Polls for up to 150 rounds of host.run(100). The final assertion puts the whole screen text
     * in its message when the text never appears.
     */
    private static void waitFor(AppHost host, String text) {
        for (int i = 0; i < 150 && !host.text().contains(text); i++) {
            host.run(100);
        }
        assertTrue(host.text(), host.text().contains(text));
    }

    /**
     * Runs until the screen is a LiveVideoActivity whose surface view has a URI, for at most 150
     * rounds, then reads the URI once more for the caller.
     */
    private static String videoUri(AppHost host) {
        for (int i = 0; i < 150 && !(host.screen() instanceof LiveVideoActivity
                && shadowOf((VideoView) host.screen().findViewById(R.id.surface_view)).getVideoURIString() != null); i++) {
            host.run(100);
        }
        return shadowOf((VideoView) host.screen().findViewById(R.id.surface_view)).getVideoURIString();
    }

    /**
     * Plays the RTSP URI as a player does and waits for the start of the first key frame, which
     * in the encrypted 600000 variant is cut into FU-A fragments.
     */
    private static void rtpOfKeyFrame(String uri) throws Exception {
        // Host and port come from the URI itself, so the test connects to whatever loopback port
        // the player was given.
        Socket rtsp = new Socket(URI.create(uri).getHost(), URI.create(uri).getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(rtsp.getInputStream(), "UTF-8"));
        Writer out = new OutputStreamWriter(rtsp.getOutputStream(), "UTF-8");
        // OPTIONS must list DESCRIBE and SETUP before the rest of the exchange is attempted.
        assertTrue(request(in, out, "OPTIONS " + uri, "").contains("DESCRIBE, SETUP"));
        String sdp = request(in, out, "DESCRIBE " + uri, "");
        // Only the SDP from the video media line onward is searched, so the trackID found belongs
        // to the video track.
        String video = sdp.substring(sdp.indexOf("m=video"));
        // Port 0 lets the system pick a free loopback port. The Transport header offers it and the
        // next port up as the client pair.
        DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // With a 10000 ms timeout, receive throws instead of hanging when no packet arrives.
        rtp.setSoTimeout(10000);
        request(in, out, "SETUP " + uri + "/" + video.substring(video.indexOf("trackID="), video.indexOf("\r\n", video.indexOf("trackID="))),
                "Transport: RTP/AVP;unicast;client_port=" + rtp.getLocalPort() + "-" + (rtp.getLocalPort() + 1) + "\r\n");
        assertTrue(request(in, out, "PLAY " + uri, "").startsWith("RTSP/1.0 200 OK"));
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        boolean keyFrame = false;
        // Reads at most 20 packets before giving up on finding a key frame.
        for (int i = 0; i < 20 && !keyFrame; i++) {
            rtp.receive(packet);
            // Byte 12 follows the fixed 12-byte RTP header, and its low five bits are the H.264
            // NAL type, where 28 is FU-A. Byte 13 is the FU header, and 0x85 is the start bit 0x80
            // plus type 5, an IDR slice, so this packet starts a key frame.
            keyFrame = (packet.getData()[12] & 0x1F) == 28 && (packet.getData()[13] & 0xFF) == 0x85;
        }
        rtp.close();
        rtsp.close();
        // The SDP is the failure message, so a missing key frame shows which description was
        // served.
        assertTrue(sdp, keyFrame);
    }

    /**
     * Sends one request, always with CSeq 1, then reads header lines up to the blank line. It then
     * reads exactly Content-Length characters of body, or none when the header is absent, and
     * returns headers plus body.
     */
    private static String request(BufferedReader in, Writer out, String line, String headers) throws Exception {
        out.write(line + " RTSP/1.0\r\nCSeq: 1\r\n" + headers + "\r\n");
        out.flush();
        StringBuilder response = new StringBuilder();
        int length = 0;
        // A null from readLine, when the stream has ended, also stops the header loop.
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            response.append(header).append("\r\n");
            if (header.startsWith("Content-Length:")) {
                // substring(15) skips the 15 characters of "Content-Length:".
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        char[] body = new char[length];
        // read may return fewer characters than asked for, so each count is added until the body
        // is full.
        for (int n = 0; n < length; n += in.read(body, n, length - n)) {
        }
        return response.append(body).toString();
    }
}
