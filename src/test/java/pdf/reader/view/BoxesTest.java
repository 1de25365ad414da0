/*
 * Robolectric tests of how the reader reacts to the page boxes of the sample issue. They cover
 * links, mail and web intents, audio, video, slideshows, HTML5 archives, video pages and players,
 * pressed drawing, the flash of boxes on a tap, and the long press that opens an article. setUp
 * opens the sample and keeps the reader view and the content root. showPage moves the pager and
 * waits for renderers before returning the boxes loaded for the first page of the current view.
 * Taps go through ReaderTesting.tapBox, and started intents are read one at a time from the
 * activity's shadow.
 */
package pdf.reader.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calvelio.wkpharma.ReaderTesting;
import com.calvelio.wkpharma.SampleIssue;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.brightcove.BrightCoveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

import app.page.box.PageBox;
import app.pdf.reader.page.PageView;
import pdf.reader.view.render.renderers.SparkRenderer;

@RunWith(RobolectricTestRunner.class)
public class BoxesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PdfReaderActivity activity;
    private ReaderView reader;
    private String root;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so Robolectric's
        // MediaPlayer shadow can prepare the audio and video boxes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = ReaderTesting.openSample(folder.getRoot());
        reader = activity.readerLayout;
        // The content path is the prefix of the resource paths asserted for audio and video.
        root = reader.reader.getContentPath();
    }

    @After
    public void tearDown() {
        ReaderTesting.reset();
    }

    private List<PageBox> showPage(int index) throws InterruptedException {
        reader.pdfPager.setCurrentItem(index, false);
        // The box list is read only once the current zoom view has renderers. Until then the page
        // is not set up.
        ReaderTesting.waitFor(() -> reader.pdfPager.getCurrentZoomView().getRenderers().size() > 0);
        return reader.pdfPager.getCurrentZoomView().getFirstPage().loader.boxes;
    }

    private Intent nextIntent() {
        // getNextStartedActivity removes the intent it returns. Each call therefore gives the next
        // started intent, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksGoToTheirPageOrStartAMailOrAWebIntent() throws Exception {
        List<PageBox> boxes = showPage(0);
        // The first box on page 0 links to page index 2. After the jump, page 0 is shown again so
        // that the remaining boxes are tapped there.
        ReaderTesting.tapBox(reader, boxes.get(0));
        assertEquals(2, reader.getCurrentPageIndex());
        showPage(0);
        ReaderTesting.tapBox(reader, boxes.get(1));
        // The mail link becomes ACTION_SENDTO, with its recipient, subject and body carried in
        // extras.
        Intent mail = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"desk@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Issue 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello desk", mail.getStringExtra(Intent.EXTRA_TEXT));
        ReaderTesting.tapBox(reader, boxes.get(2));
        Intent web = nextIntent();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.org/pharma"), web.getData());
    }

    @Test
    @Config(qualifiers = "land")
    public void leafmodeLinkInSpreadModeGoesToTheSpreadOfItsPage() throws Exception {
        // In landscape the same link that reaches page index 2 in portrait lands on pager item 1,
        // whose first page has the id p2.
        ReaderTesting.tapBox(reader, showPage(0).get(0));
        assertEquals(1, reader.pdfPager.getCurrentItem());
        assertEquals("p2", reader.pdfPager.getCurrentZoomView().getFirstPage().id);
    }

    @Test
    public void mediaBoxesPlayAudioShowVideoAndOpenTheSlideshow() throws Exception {
        List<PageBox> boxes = showPage(1);
        // On page 1, box 1 is the video, box 2 the slideshow and box 0 the audio. The video URI is
        // the content root plus product/resources/clip.mp4.
        ReaderTesting.tapBox(reader, boxes.get(1));
        assertEquals(root + "/product/resources/clip.mp4", shadowOf(reader.videoLayout.videoView).getVideoURIString());
        assertTrue(reader.videoLayout.getParent() != null);
        // The back press removes the video layout before the slideshow box is tapped.
        activity.onBackPressed();

        ReaderTesting.tapBox(reader, boxes.get(2));
        assertTrue(reader.overlay.getParent() != null);
        assertEquals(2, reader.overlay.pager.getAdapter().getCount());
        // Settling lets the pager lay out its children, so that getChildAt(0) finds the first
        // photo.
        ReaderTesting.settle(100);
        PageView photo = (PageView) reader.overlay.pager.getChildAt(0);
        assertEquals("Our lab", photo.title.getText().toString());
        assertEquals("The bench", photo.subtitle.getText().toString());
        ReaderTesting.press(photo.image, 10, 10, 40);
        ReaderTesting.settle(400);
        // After the press on the image and 400 ms of settling, the subtitle is gone.
        assertEquals(View.GONE, photo.subtitle.getVisibility());
        ((ImageView) reader.overlay.getChildAt(1)).performClick();
        assertNull(reader.overlay.getParent());

        ReaderTesting.tapBox(reader, boxes.get(0));
        assertEquals(root + "/product/resources/sound.mp3", reader.audioControls.source);
        // The provider gives no preparation delay, so 100 ms of settling is enough for playback to
        // start.
        ReaderTesting.settle(100);
        assertTrue(reader.audioControls.isPlaying());
    }

    @Test
    public void webBoxesUnzipHtml5AndOpenVideoPagesAndPlayers() throws Exception {
        List<PageBox> boxes = showPage(2);
        ReaderTesting.tapBox(reader, boxes.get(0));
        // The HTML5 archive is unzipped into a cache directory named after the box's hashCode, and
        // the web view loads its index.html by file URL.
        File unzipped = new File(activity.getCacheDir(), String.valueOf(boxes.get(0).hashCode()));
        assertTrue(new File(unzipped, "img/dot.txt").isFile());
        assertEquals("file://" + unzipped + "/index.html", shadowOf(reader.webView).getLastLoadedUrl());
        assertTrue(new File(boxes.get(0).html5Uri.getPath()).isFile());
        activity.onBackPressed();

        ReaderTesting.tapBox(reader, boxes.get(1));
        // A YouTube box starts an activity whose data is the watch URL.
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc"), nextIntent().getData());

        ReaderTesting.tapBox(reader, boxes.get(2));
        Intent brightcove = nextIntent();
        assertEquals(BrightCoveActivity.class.getName(), brightcove.getComponent().getClassName());
        assertEquals("key-1", brightcove.getStringExtra("EXTRA_API_KEY"));
        assertEquals("6001", brightcove.getStringExtra("EXTRA_VIDEO_ID"));
        File video = folder.newFile("6001.mp4");
        // The player is expected to load the file named after the video id from this folder. The
        // property is cleared in finally so that later tests in the same JVM do not pick it up.
        System.setProperty("brightcove.catalog.dir", folder.getRoot().getPath());
        try {
            BrightCoveActivity player = Robolectric.buildActivity(BrightCoveActivity.class, brightcove).setup().get();
            assertEquals(Uri.fromFile(video).toString(), shadowOf((android.widget.VideoView) player.findViewById(com.calvelio.wkpharma.R.id.brightcove_video_view)).getVideoURIString());
        } finally {
            System.clearProperty("brightcove.catalog.dir");
        }

        ReaderTesting.tapBox(reader, boxes.get(3));
        // A Dailymotion box loads its embed URL into the HTML5 view and adds that view to the
        // layout.
        assertEquals("https://www.dailymotion.com/embed/video/x1", shadowOf(reader.html5View).getLastLoadedUrl());
        assertTrue(reader.html5View.getParent() != null);
    }

    @Test
    public void boxWithoutAUrlLeavesTheNextBoxesLoadedAndATapOnItDoesNothing() throws Exception {
        // Rewrites p4's box file on an 800 by 600 page with three boxes, the first two without a
        // URL. The reader is then restarted with the same intent so that it reads the new file.
        SampleIssue.boxes(new File(root, "product/boxes/p4.plist"), 800, 600,
                SampleIssue.box("link", null, 100, 100, 200, 100), SampleIssue.box("video-youtube", null, 100, 300, 200, 100),
                SampleIssue.box("link", "https://example.org/next", 500, 100, 200, 100));
        ReaderTesting.reset();
        activity = ReaderTesting.startReader(activity.getIntent());
        reader = activity.readerLayout;
        List<PageBox> boxes = showPage(3);
        // All three boxes load, so a box without a URL does not stop the boxes after it. Taps on
        // the first two start nothing, which leaves nextIntent null.
        assertEquals(3, boxes.size());
        ReaderTesting.tapBox(reader, boxes.get(0));
        ReaderTesting.tapBox(reader, boxes.get(1));
        assertNull(nextIntent());
        ReaderTesting.tapBox(reader, boxes.get(2));
        assertEquals(Uri.parse("https://example.org/next"), nextIntent().getData());
    }

    @Test
    public void pressedBoxIsDrawnPressedUntilTheGestureEnds() throws Exception {
        PageBox audio = showPage(1).get(0);
        app.pageview.overlay.PageLayer layer = null;
        // Keeps the last PageLayer among the renderers. If there were none, layer would stay null
        // and the assertion would throw.
        for (Object renderer : reader.pdfPager.getCurrentZoomView().getRenderers()) {
            if (renderer instanceof app.pageview.overlay.PageLayer) {
                layer = (app.pageview.overlay.PageLayer) renderer;
            }
        }
        RectF shown = reader.pdfPager.getCurrentZoomView().getDisplayRect();
        // Box bounds are fractions of the page, so x is left + centerX × width. For example, a
        // shown rect from 0 to 800 with centerX 0.25 gives x = 200.
        float x = shown.left + audio.getBounds().centerX() * shown.width();
        float y = shown.top + audio.getBounds().centerY() * shown.height();
        long down = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // ACTION_DOWN alone shades the page entry. The cancel 600 ms later clears the shading, so
        // it lasts only while the gesture is live.
        assertTrue(layer.pages.get(0).shaded);
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_CANCEL, x, y, 0));
        assertFalse(layer.pages.get(0).shaded);
    }

    @Test
    public void tapOutsideBoxesFlashesThePageBoxes() throws Exception {
        showPage(1);
        // The press lands outside every box on page 1. The flash renderer then holds three box
        // hashes, and its progress starts below 1.
        ReaderTesting.press(reader, 160, 460, 40);
        SparkRenderer spark = null;
        for (Object renderer : reader.pdfPager.getCurrentZoomView().getRenderers()) {
            if (renderer instanceof SparkRenderer) {
                spark = (SparkRenderer) renderer;
            }
        }
        assertEquals(3, spark.boxHashes.size());
        assertTrue(spark.progress < 1);
        // Real time is slept rather than looper time, because progress is expected to follow the
        // clock. Once DURATION has passed, progress ends at exactly 1.
        Thread.sleep(SparkRenderer.DURATION + 300);
        assertEquals(1f, spark.progress, 0f);
    }

    @Test
    public void holdingTheArticleBoxUntilThePressCircleCompletesOpensItsArticle() throws Exception {
        List<PageBox> boxes = showPage(0);
        RectF shown = reader.pdfPager.getCurrentZoomView().getDisplayRect();
        RectF bounds = boxes.get(3).getBounds();
        float x = shown.left + bounds.centerX() * shown.width();
        float y = shown.top + bounds.centerY() * shown.height();
        long down = SystemClock.uptimeMillis();
        // Box 3 on page 0 is the article box. The touch goes down at its centre and is never
        // lifted.
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The screen redraws while the finger stays down: the circle grows, then opens the article.
        for (int frame = 0; frame < 100 && !reader.articlesShown; frame++) {
            reader.pdfPager.getCurrentZoomView().draw(new Canvas());
            ReaderTesting.settle(16);
            Thread.sleep(16);
        }
        // The scroll helper's centerY is set to the press's y.
        assertEquals(y, reader.scrollHelper.centerY, 0f);
        assertTrue(reader.articlesShown);
        assertEquals("a1", reader.getCurrentArticle().key);
        // While the article is open, browsing through the PDF pages is switched off.
        assertFalse(reader.pdfBrowsingEnabled);
    }
}
