/*
 * Robolectric tests of how PdfReaderActivity reacts to back presses, to being destroyed and to its
 * licence dialog. Each test opens a sample issue in a temporary folder through ReaderTesting, and
 * tearDown resets ReaderTesting so the next test starts from a fresh reader. The back-press test
 * sets the reader view's public fields directly, adds the views to the layout, and then checks
 * after each press which single layer was removed. The dialog tests drive the main looper, either
 * by clicking the dialog's button or by advancing its virtual clock.
 */
package com.evdarix.lib.pdfreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.calvelio.wkpharma.ReaderTesting;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import app.pdf.reader.core.view.media.MediaControls;
import app.pdf.reader.page.CloseButtonView;
import app.video.VideoLayout;
import app.webview.Html5View;
import pdf.reader.view.ReaderView;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {
    /**
     * TemporaryFolder gives each test a fresh root directory for the sample issue and deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Runs after every test, so that reader state set up by ReaderTesting does not carry over
        // into the next test.
        ReaderTesting.reset();
    }

    @Test
    public void backClosesOverlaysThenArticlesThenTheReader() throws Exception {
        // The views below are put into the reader's fields and added to pagerContainer. This lets
        // each back press be observed as one view losing its parent.
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        ReaderView view = activity.readerLayout;
        view.overlay = new CloseButtonView(activity);
        view.html5View = new Html5View(activity);
        view.videoLayout = new VideoLayout(activity);
        view.webView = new WebView(activity);
        // With canGoBack true, the press that reaches the web view calls goBack instead of
        // removing it. The assertion on goBack invocations expects exactly one such call.
        shadowOf(view.webView).setCanGoBack(true);
        view.audioControls = new MediaControls(activity);
        view.pagerContainer.addView(view.webView);
        view.pagerContainer.addView(view.videoLayout);
        view.pagerContainer.addView(view.html5View);
        view.pagerContainer.addView(view.overlay);
        // waitFor blocks until articlesShown is true, so every back press below starts with the
        // articles open.
        view.openArticle(false, null, false);
        ReaderTesting.waitFor(() -> view.articlesShown);

        // The presses remove the layers in this order: overlay, HTML5 view, video layout, one step
        // of web history, then the web view, then the articles. Only after all of these does a
        // press finish the activity.
        activity.onBackPressed();
        assertNull(view.overlay.getParent());
        activity.onBackPressed();
        assertNull(view.html5View.getParent());
        activity.onBackPressed();
        assertNull(view.videoLayout.getParent());
        activity.onBackPressed();
        assertEquals(1, shadowOf(view.webView).getGoBackInvocations());
        assertTrue(view.webView.getParent() != null);
        // With no history left, the next press removes the web view instead of going back again.
        // That removal is expected to set needsOverlay.
        shadowOf(view.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertNull(view.webView.getParent());
        assertTrue(view.needsOverlay);
        // The audio player is released by the same press that hides the articles.
        activity.onBackPressed();
        assertNull(view.audioControls);
        assertFalse(view.articlesShown);
        // The articles are hidden but the activity is still open, so finishing takes one more
        // press.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The finish event must be the last entry logged under the tag, so nothing is logged after
        // it.
        assertEquals("Reader event: finish reading", ShadowLog.getLogsForTag("EvdarixReader").get(ShadowLog.getLogsForTag("EvdarixReader").size() - 1).msg);
    }

    @Test
    public void destroyingTheReaderReleasesItsAudioPlayer() throws Exception {
        // archive writes issue1 into the folder. setup then drives the activity through create,
        // start and resume before the controls are attached.
        ReaderTesting.archive(folder.getRoot(), "issue1");
        ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class,
                ReaderTesting.openReader(ReaderTesting.main(), folder.getRoot(), "issue1")).setup();
        MediaControls controls = new MediaControls(controller.get());
        controller.get().readerLayout.audioControls = controls;
        controller.destroy();
        // After destroy, the player has reached MediaPlayer's END state, which only release()
        // leads to.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(controls.player).getState());
    }

    @Test
    public void licenceDialogShowsOverTheReaderAndItsButtonClosesIt() throws Exception {
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        // Opening the sample is enough to show the licence dialog, and getLatestAlertDialog
        // returns the most recently shown one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("evdaRix PDFReader SDK", shadowOf(dialog).getTitle().toString());
        assertEquals("No licence for the PDF reader SDK was found for com.calvelio.wkpharma.", shadowOf(dialog).getMessage().toString());
        // The dialog is not cancelable, so the test closes it through its positive button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the main looper run the work the click posted before isFinishing is checked.
        ReaderTesting.settle(16);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unansweredLicenceDialogClosesTheReaderAfterThirtySeconds() throws Exception {
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        // idleFor advances the looper's virtual clock without real waiting. Together the two steps
        // place the close after 20 s and no later than 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(activity.isFinishing());
    }
}
