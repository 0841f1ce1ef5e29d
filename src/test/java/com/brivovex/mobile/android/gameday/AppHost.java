package com.brivovex.mobile.android.gameday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.data.DataFetcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

/**
 * Plays the phone's part for the app in Robolectric: starts the manifest's launcher activity,
 * starts each activity the app asks for (as the system would, by its intent and launch mode),
 * hands results back, and lets real time and the main looper run together. The app's network
 * goes through the stand-in servers.
 */
public class AppHost {

    private static StandIn standIn;

    private final List<ActivityController<? extends Activity>> stack =
            new ArrayList<ActivityController<? extends Activity>>();
    private final List<Integer> requestCodes = new ArrayList<Integer>();
    private boolean topResumed;

    /**
     * Runs the stand-in in this JVM on the given data folders (stubs/data when none) and points
     * the JVM's proxy and trust settings at it, unless the JVM already has a proxy set.
     */
    public static StandIn useStandIn(String... dataDirs) throws Exception {
        if (standIn != null) {
            standIn.stop();
        } else if (System.getProperty("http.proxyPort") != null) {
            return null;
        }
        List<File> dirs = new ArrayList<File>();
        for (String dir : dataDirs.length == 0 ? new String[] { "stubs/data" } : dataDirs) {
            dirs.add(new File(dir));
        }
        standIn = new StandIn(0, dirs).start();
        String port = String.valueOf(standIn.getPort());
        for (String scheme : Arrays.asList("http", "https")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("javax.net.ssl.trustStore", standIn.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        DataFetcher.clearCache();
        return standIn;
    }

    /**
     * Starts the launcher activity that the manifest names, as the phone's launcher does.
     */
    public static AppHost launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppHost host = new AppHost();
        host.start(intent, -1);
        return host;
    }

    /**
     * Starts an activity by its intent, as another app or the system would.
     */
    public static AppHost open(Intent intent) {
        AppHost host = new AppHost();
        host.start(intent, -1);
        return host;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            launchMode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(component, 0).launchMode;
        } catch (Exception e) {
            throw new IllegalStateException("no activity for " + intent, e);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean same = stack.get(i).get().getComponentName().equals(component);
            boolean top = i == stack.size() - 1;
            if (same && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || (top && launchMode == ActivityInfo.LAUNCH_SINGLE_TOP))) {
                while (stack.size() > i + 1) {
                    remove(stack.size() - 1);
                }
                // A standard activity cleared to the top is made anew, unless asked to stay.
                if (launchMode == ActivityInfo.LAUNCH_MULTIPLE
                        && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                    remove(i);
                    break;
                }
                stack.get(i).newIntent(intent);
                resumeTop();
                return;
            }
        }
        if (topResumed) {
            topController().pause();
        }
        intent.setComponent(component);
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
            requestCodes.add(requestCode);
            topResumed = true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void resumeTop() {
        if (!topResumed && !stack.isEmpty()) {
            topController().resume();
            topResumed = true;
        }
    }

    private ActivityController<? extends Activity> topController() {
        return stack.get(stack.size() - 1);
    }

    private Activity top() {
        return topController().get();
    }

    private void remove(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        if (index == stack.size() && topResumed) {
            controller.pause();
            topResumed = false;
        }
        controller.stop().destroy();
        if (requestCode >= 0 && index > 0) {
            ShadowActivity finished = shadowOf(controller.get());
            shadowOf(stack.get(index - 1).get()).receiveResult(controller.get().getIntent(),
                    finished.getResultCode(), finished.getResultIntent());
        }
    }

    /**
     * Lets the app run for the given real time: background threads work while the main looper
     * runs what they post, with its clock moving along.
     */
    public AppHost run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        settle();
        return this;
    }

    /**
     * Starts what the app asked to start and closes what it finished, until nothing changes.
     */
    private void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    remove(i);
                    resumeTop();
                    changed = true;
                }
            }
            if (stack.isEmpty()) {
                return;
            }
            // Robolectric logs every start twice, both lists newest last.
            ShadowActivity shadow = shadowOf(top());
            List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
            while (shadow.peekNextStartedActivityForResult() != null) {
                shadow.getNextStartedActivity();
                started.add(0, shadow.getNextStartedActivityForResult());
            }
            for (ShadowActivity.IntentForResult next : started) {
                ComponentName target = next.intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
                if (target != null && target.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    start(next.intent, next.requestCode);
                } else {
                    outside.add(next.intent);
                }
                changed = true;
            }
        }
    }

    /** Intents that the app sent to other apps (browser, settings, chooser...). */
    public final List<Intent> outside = new ArrayList<Intent>();

    /**
     * The activity on screen.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T screen() {
        settle();
        return (T) top();
    }

    /**
     * Presses Back on the screen's activity.
     */
    public AppHost back() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return run(100);
    }

    /**
     * The texts shown on the screen, the showing dialog's included, one per line.
     */
    public String text() {
        StringBuilder text = new StringBuilder();
        collect(top().getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Draws the screen into a PNG file.
     */
    public void screenshot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
