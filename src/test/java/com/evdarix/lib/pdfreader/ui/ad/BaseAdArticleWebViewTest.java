/*
 * Robolectric test of the ad lifecycle in BaseAdArticleWebView. A subclass records every loadAd
 * and unloadAd call in one shared list. The test can therefore check the order of calls across two
 * views after a resume and after a cancelled load, advancing the main looper's clock so that
 * delayed work runs.
 */
package com.evdarix.lib.pdfreader.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseAdArticleWebViewTest {
    /**
     * Shared by every AdView, so the list order is the order of calls across all views.
     */
    private final List<String> events = new ArrayList<>();

    /** The SDK's caller subclasses the view with its ad network's calls. */
    private class AdView extends BaseAdArticleWebView {
        private final String name;

        AdView(Context context, String name) {
            super(context);
            this.name = name;
        }

        @Override
        public void loadAd() {
            events.add(name + " loads");
        }

        @Override
        public void unloadAd() {
            events.add(name + " unloads");
        }
    }

    @Test
    public void adLoadsAfterResumeAndOnlyTheLastResumedViewKeepsOne() {
        Context context = RuntimeEnvironment.getApplication();
        AdView first = new AdView(context, "first");
        AdView second = new AdView(context, "second");
        first.onResume();
        // 300 ms of looper time is enough for the load that onResume delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // This app ships no ad script: its absence is logged and the ad loads without it.
        assertEquals(List.of("first loads"), events);
        second.onResume();
        // The load is cancelled before its delay runs, so "second loads" never appears. The resume
        // of the second view still makes the first one unload.
        second.cancelLoadAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("first loads", "first unloads"), events);
    }
}
