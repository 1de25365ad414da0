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
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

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
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start under Robolectric (./start): runs MainApplication and MainActivity, then plays
 * each call as the JavaScript side would, or as a user action on the front window; follows the
 * activities that are started, and prints the activities, toasts, dialogs and log lines, with
 * what the screen can't show: speech, web pages loaded and media started. The front window is
 * drawn to out/ at the start and after each call, in the native graphics mode (the start script
 * chooses it where Robolectric has it). START_QUALIFIERS (Robolectric qualifiers, such as "land")
 * sets the device.
 */
@RunWith(RobolectricTestRunner.class)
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
    /** The media players that the app makes, and what each web view, player and video view last showed. */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final Map<Object, Object> shown = new IdentityHashMap<>();
    /** The speech engine, the count of its texts printed, and its utterances' ends to tell. */
    private TextToSpeech speech;
    private int spoken = 0;
    private final List<Runnable> utterancesDone = new ArrayList<>();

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
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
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
            finishUtterances();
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
                touch(window, MotionEvent.ACTION_DOWN, x, y, words[0].equals("longpress") ? 0 : 40);
                // A finger held for 1.2 s: looper and real time pass together, and the window is
                // redrawn, as the press animation needs.
                for (int frame = 0; words[0].equals("longpress") && frame < 30; frame++) {
                    frame();
                }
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
            frame();
            report();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("activity started: " + describe(intent));
                startActivity(intent);
            }
        }
    }

    /** 40 ms of looper and real time, then a redraw of the front window. */
    private void frame() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        Thread.sleep(40);
        View window = front().getWindow().getDecorView();
        if (window.getWidth() > 0) {
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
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
        speak();
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            Object source = shadow.getState() == ShadowMediaPlayer.State.STARTED ? ReflectionHelpers.getField(shadow.getDataSource(), "dataSource") : null;
            showChange(player, source, "media: " + source);
        }
        showViews(front().getWindow().getDecorView());
    }

    /** Prints what the web views on screen load and the video views play, as a screen would show it. */
    private void showViews(View view) {
        // Robolectric lays web views out at 0 x 0, so their parent tells whether they are on screen.
        if (view.getVisibility() != View.VISIBLE || (view instanceof WebView || view instanceof VideoView)
                && !((View) view.getParent()).getGlobalVisibleRect(new Rect())) {
            return;
        } else if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            showChange(view, web.getLastLoadedUrl(), "web: " + web.getLastLoadedUrl());
            ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
            showChange(web, data, "web: " + (data != null ? data.baseUrl : null));
        } else if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            String source = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
            showChange(view, video.getCurrentVideoState() == ShadowVideoView.START ? source : null, "media: " + source);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Prints line when what source shows (null for nothing) has changed to value. */
    private void showChange(Object source, Object value, String line) {
        Object before = value != null ? shown.put(source, value) : shown.remove(source);
        if (value != null && !value.equals(before)) {
            System.out.println(line);
        }
    }

    /**
     * Plays the device's speech engine: each new engine is initialised and each text that it is
     * asked to speak is printed. Robolectric tells each utterance's start and end at once; the end
     * is held back until after the next call.
     */
    private void speak() {
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != null && last != speech) {
            speech = last;
            spoken = 0;
            utterancesDone.clear();
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            UtteranceProgressListener listener = shadowOf(speech).getUtteranceProgressListener();
            if (listener != null) {
                speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { listener.onStart(id); }
                    @Override public void onDone(String id) { utterancesDone.add(() -> listener.onDone(id)); }
                    @Override public void onError(String id) { listener.onError(id); }
                });
            }
        }
        List<String> texts = speech != null ? shadowOf(speech).getSpokenTextList() : List.of();
        for (; spoken < texts.size(); spoken++) {
            System.out.println("speech: " + texts.get(spoken).replaceAll("\\s+", " ").trim());
        }
    }

    /** Tells the utterances' ends, unless the engine was stopped. */
    private void finishUtterances() {
        if (speech != null && !shadowOf(speech).isStopped()) {
            utterancesDone.forEach(Runnable::run);
        }
        utterancesDone.clear();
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
        if (root.getWidth() == 0 || root.getHeight() == 0 || ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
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
