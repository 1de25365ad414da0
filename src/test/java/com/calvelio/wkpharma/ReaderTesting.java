package com.calvelio.wkpharma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.facebook.react.JavaScriptSide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.page.box.PageBox;
import app.pageview.loader.BitmapLoader;
import pdf.reader.cache.CacheDirectory;
import pdf.reader.render.PdfRenderer;
import pdf.reader.util.DisplayUtils;
import pdf.reader.view.ReaderView;

/**
 * Opens the sample issue as the app does, and waits for the reader's background work.
 */
public final class ReaderTesting {
    private ReaderTesting() {}

    /** The reader keeps static state, which outlives a test's application. */
    public static void reset() {
        PdfReader current = PdfReader.getCurrentReader();
        if (current != null) {
            current.close();
        }
        PdfReader.cleanErrorListener();
        PdfReader.cleanPageListener();
        PdfRenderer.instance = null;
        CacheDirectory.instance = null;
        BitmapLoader.queue = null;
        BitmapLoader.clearPool();
        DisplayUtils.cachedMetrics = new DisplayMetrics();
        Glide.tearDown();
    }

    /** Runs the main looper for the given time, in frames, letting background threads work. */
    public static void settle(long millis) throws InterruptedException {
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(2);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            settle(16);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A finger put down at (x, y) on view and lifted after the given time. */
    public static void press(View view, float x, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(view, down, MotionEvent.ACTION_UP, x, y);
    }

    /** A quick vertical drag, a fling, on view. */
    public static void fling(View view, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, fromY);
        for (int step = 1; step <= 5; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(view, down, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 5);
        }
        touch(view, down, MotionEvent.ACTION_UP, x, toY);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the centre of a box of the page shown. */
    public static void tapBox(ReaderView reader, PageBox box) {
        RectF shown = reader.pdfPager.getCurrentZoomView().getDisplayRect();
        RectF bounds = box.getBounds();
        press(reader, shown.left + bounds.centerX() * shown.width(), shown.top + bounds.centerY() * shown.height(), 40);
    }

    public static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Writes the sample issue's archive as dir/name.complete. */
    public static void archive(File dir, String name) throws Exception {
        File content = new File(dir, name + "-content");
        SampleIssue.write(content);
        SampleIssue.archive(content, new File(dir, name + ".complete"));
    }

    /** Calls openReader from JavaScript and returns the intent of the activity it starts. */
    public static Intent openReader(MainActivity main, File dir, String name) throws Exception {
        JavaScriptSide.call(((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager(),
                "EvdarixReader.openReader " + dir + " " + name);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the reader activity and waits until its pages are laid out. */
    public static PdfReaderActivity startReader(Intent intent) throws InterruptedException {
        PdfReaderActivity activity = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        waitFor(() -> activity.readerLayout.pdfPager != null && activity.readerLayout.pdfPager.getCurrentZoomView() != null);
        return activity;
    }

    /** The sample issue, opened in the reader. */
    public static PdfReaderActivity openSample(File dir) throws Exception {
        archive(dir, "issue1");
        return startReader(openReader(main(), dir, "issue1"));
    }
}
