/*
 * Tests Html5View's web clients under Robolectric. The chrome client shows full-screen video
 * beside the page and removes it when the video ends. The web view client asks the user before
 * proceeding past an SSL error. Player ready events are intercepted and start playback when
 * autoPlay is on. Each test takes the clients from the view's shadow and calls them directly.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Html5ViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The view needs a parent, because the full-screen video is added to the web view's own
     * parent.
     */
    private Html5View attached() {
        Html5View view = new Html5View(activity);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        return view;
    }

    @Test
    public void videoGoesFullScreenOverThePageAndBackAtItsEnd() {
        Html5View view = attached();
        List<String> hidden = new ArrayList<>();
        FrameLayout custom = new FrameLayout(activity);
        VideoView video = new VideoView(activity);
        custom.addView(video);
        video.requestFocus();
        // The custom view's video ends up in the same parent as the web view, and
        // customViewShowing is set.
        shadowOf(view).getWebChromeClient().onShowCustomView(custom, (WebChromeClient.CustomViewCallback) () -> hidden.add("hidden"));
        assertTrue(view.customViewShowing);
        assertSame(view.getParent(), video.getParent());
        // When the video completes, it is removed, the flag is cleared and the host's hide
        // callback runs exactly once.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertFalse(view.customViewShowing);
        assertNull(video.getParent());
        assertEquals(1, hidden.size());
    }

    @Test
    public void sslErrorAsksTheUserWhoProceedsOrCancels() {
        Html5View view = attached();
        List<String> calls = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { calls.add("proceed"); }
            @Override public void cancel() { calls.add("cancel"); }
        };
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Security warning", shadowOf(dialog).getTitle().toString());
        // The handler is not called until the user picks a button.
        assertEquals(List.of(), calls);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's work before the calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("proceed"), calls);

        calls.clear();
        // The second error shows a new dialog; its negative button cancels the handler instead.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, null);
        assertEquals(List.of(), calls);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), calls);
    }

    @Test
    public void playerReadyEventStartsPlayingOnlyWithAutoplay() {
        Html5View view = attached();
        // The dmevent URL is intercepted. A new view then loads the player's play call.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "dmevent://x?event=apiready"));
        assertEquals("javascript:player.api(\"play\")", shadowOf(view).getLastLoadedUrl());
        view.autoPlay = false;
        view.loadUrl("about:blank");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "dmevent://x?event=apiready");
        // With autoPlay off the event still arrives, but nothing new is loaded after about:blank.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }
}
