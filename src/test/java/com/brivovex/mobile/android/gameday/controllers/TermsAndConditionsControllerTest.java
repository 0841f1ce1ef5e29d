/*
 * Runs the terms dialog three ways: accepting it at launch, leaving it with back, and recreating
 * MainActivity before it is answered. Acceptance is read from the "accepted" flag in the
 * termsandconditions preferences. Quitting is read from Robolectric's record of a killed process
 * and of the package sent to the background. The NewsVideoSteps helpers do the accepting, menu
 * picking and list tapping.
 */
package com.brivovex.mobile.android.gameday.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.activities.MoreActivity;
import com.brivovex.mobile.android.gameday.activities.NewsVideoSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Job 12: the terms. Past the season's end the news shows them at the start until they are
 * accepted (the scoreboard's start path is the in-season one); Extras shows them again.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsControllerTest {

    /**
     * Reads the same preferences file the app writes, so each test can check the flag without
     * going through the UI.
     */
    private final SharedPreferences terms =
            RuntimeEnvironment.getApplication().getSharedPreferences("termsandconditions", 0);

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptedTermsAreStoredAndExtrasShowsThemToClose() throws Exception {
        // Four seconds of scheduled time let the launch reach the screen that shows the terms.
        AppHost host = AppHost.launch().run(4000);
        assertTrue(host.text(), host.text().contains("Terms And Conditions\nTerms of Use\n"));
        assertEquals("Accept", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        NewsVideoSteps.accept(host);
        assertTrue(terms.getBoolean("accepted", false));

        // Menu item 06 opens MoreActivity, whose third row shows the terms again. There the accept
        // button is hidden, and the negative button only closes the dialog.
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item06, 200);
        NewsVideoSteps.tap(host, host.<MoreActivity>screen().getListView(), 2, 200);
        assertTrue(host.text(), host.text().contains("By tapping Accept you agree to these terms."));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertFalse(dialog().isShowing());
        assertEquals(MoreActivity.class, host.screen().getClass());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void leavingTheTermsUnacceptedQuits() throws Exception {
        AppHost host = AppHost.launch().run(4000);
        // Back on the dialog leaves it unanswered: the flag stays false, the process is killed,
        // and the app's package is moved to the background.
        dialog().onBackPressed();
        host.run(100);
        assertFalse(terms.getBoolean("accepted", false));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("com.brivovex.mobile.android.gameday", shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ActivityManager.class)).getBackgroundPackage());
    }

    @Test
    public void rotatingBeforeTheTermsAreAcceptedDoesNotQuit() {
        // Calling recreate() after setup() runs a configuration change while the terms are still
        // open; draining the main looper then lets any starts be queued.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Every queued start is checked, and none may carry the KILL_APP_ACTION extra.
        for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); started != null;
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            assertFalse(started.toUri(0), started.hasExtra(MainActivity.KILL_APP_ACTION));
        }
        assertFalse(terms.getBoolean("accepted", false));
    }
}
