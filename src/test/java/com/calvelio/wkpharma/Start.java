package com.calvelio.wkpharma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start under Robolectric (./start): runs MainApplication and MainActivity, then plays
 * each call as the JavaScript side would, or as a user action on the front window; follows the
 * activities that are started, and prints the activities, toasts, dialogs and log lines. The
 * front window is drawn to out/ at the start and after each call.
 * START_QUALIFIERS (Robolectric qualifiers, such as "land") sets the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    /** Log tags of Robolectric's Android, not of the app. */
    private static final List<String> HOST_LOG_TAGS = Arrays.asList("LifecycleMonitor", "SystemFonts", "OverlayConfig");
    private final List<Activity> activities = new ArrayList<>();
    private ReactInstanceManager manager;
    private int logsShown = 0;
    private int toastsShown = 0;
    private int dialogsShown = 0;
    private int drawings = 0;
    private String lastLog;
    private int repeats = 0;

    public static void main(String[] args) {
        System.setProperty("start.calls", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String qualifiers = System.getenv("START_QUALIFIERS");
        if (qualifiers != null && !qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // The host plays any media file, for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        new File("out").mkdirs();
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("application " + application.getClass().getName());
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        settle();
        draw(front());
        manager = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager();
        for (String call : System.getProperty("start.calls", "").split("\n")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            System.out.println("call " + call);
            try {
                if (!act(front(), call.trim().split("\\s+"))) {
                    JavaScriptSide.call(manager, call);
                }
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("call failed: " + cause);
            }
            settle();
            draw(front());
        }
        printRepeats();
    }

    /** The activity in front: the last one started that is not finishing. */
    private Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return activities.get(0);
    }

    /**
     * Plays a user action on the activity's window: tap X Y, doubletap X Y, longpress X Y,
     * swipe left|right, back; or "view CLASS PROP=VALUE...", a React Native view laid over the
     * window. False when the call is not one of these.
     */
    private boolean act(Activity activity, String[] words) throws Exception {
        View window = activity.getWindow().getDecorView();
        switch (words[0]) {
            case "back":
                activity.onBackPressed();
                return true;
            case "view":
                activity.addContentView(JavaScriptSide.createView(manager.getCurrentReactContext(), String.join(" ", words).substring(5)),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return true;
            case "tap":
            case "doubletap":
            case "longpress": {
                float x = Float.parseFloat(words[1]);
                float y = Float.parseFloat(words[2]);
                touch(window, MotionEvent.ACTION_DOWN, x, y, words[0].equals("longpress") ? 700 : 40);
                touch(window, MotionEvent.ACTION_UP, x, y, 60);
                if (words[0].equals("doubletap")) {
                    touch(window, MotionEvent.ACTION_DOWN, x, y, 40);
                    touch(window, MotionEvent.ACTION_UP, x, y, 60);
                }
                return true;
            }
            case "swipe": {
                int width = window.getWidth();
                float y = window.getHeight() / 2f;
                float from = words[1].equals("left") ? width * 0.8f : width * 0.2f;
                float to = words[1].equals("left") ? width * 0.1f : width * 0.9f;
                touch(window, MotionEvent.ACTION_DOWN, from, y, 10);
                for (int step = 1; step <= 10; step++) {
                    touch(window, MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, y, 10);
                }
                touch(window, MotionEvent.ACTION_UP, to, y, 10);
                return true;
            }
            default:
                return false;
        }
    }

    private long downTime;

    private void touch(View window, int action, float x, float y, long thenMillis) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
    }

    /**
     * Lets the app's work run, main looper and background threads, redrawing the front window as
     * a screen would, and prints what happens.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 25; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
            View window = front().getWindow().getDecorView();
            if (window.getWidth() > 0) {
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            report();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("activity started: " + describe(intent));
                startActivity(intent);
            }
        }
    }

    private void startActivity(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            return;
        }
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Activity.class.isAssignableFrom(type)) {
            show(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get());
        }
    }

    private void show(Activity activity) {
        activities.add(activity);
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (HOST_LOG_TAGS.contains(item.tag)) {
                continue;
            }
            String line = "log " + "VVDIWEA".charAt(Math.min(item.type, 7) - 1) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? " (" + item.throwable + ")" : "");
            if (line.equals(lastLog)) {
                repeats++;
                continue;
            }
            printRepeats();
            System.out.println(lastLog = line);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            Dialog dialog = dialogs.get(dialogsShown);
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                System.out.println("dialog: " + alert.getTitle() + ": " + alert.getMessage());
            } else {
                System.out.println("dialog: " + dialog);
            }
        }
    }

    private void printRepeats() {
        if (repeats > 0) {
            System.out.println("log (the line above " + repeats + " more times)");
            repeats = 0;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=').append(value instanceof String[] ? String.join(",", (String[]) value) : value);
            }
        }
        return text.toString();
    }

    private void draw(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs have windows of their own: they are drawn over the activity, centred.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity && window.getWidth() > 0) {
                canvas.save();
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("out", drawings++ + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("drawn: " + file);
    }
}
