/*
 * Tests the page pager in portrait and landscape: low-resolution page images, two-page spreads and
 * how touches map onto them, high-resolution tiles rendered at zoom, and what happens when a
 * render or image load fails. Each test opens the sample issue and waits for the pager's current
 * DoublePageView to hold the expected drawable type. Tile checks call draw() repeatedly inside
 * waitFor, because drawing is what makes the Dimens renderer fill its tiles map.
 */
package app.pdf.view.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.calvelio.wkpharma.ReaderTesting;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.drawable.DualPageDrawable;
import app.pageview.loader.Dimens;
import app.pdf.reader.core.view.pager.ReaderPager;
import pdf.reader.cache.CacheDirectory;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ReaderTesting.reset();
    }

    @Test
    public void pagesAreShownOneBySwipeFromTheirLowDefImages() throws Exception {
        // In portrait each adapter item shows a single page, so four pages give four items.
        ReaderPager pager = ReaderTesting.openSample(folder.getRoot()).readerLayout.pdfPager;
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        ReaderTesting.waitFor(() -> pager.getCurrentZoomView().getDrawable() instanceof BitmapDrawable);
        DoublePageView view = pager.getCurrentZoomView();
        // The view's tag holds its adapter position, which is how the test knows the fourth item
        // is current.
        assertEquals("item:3", view.getTag());
        assertEquals("p4", view.getFirstPage().id);
        assertNull(view.getSecondPage());
        // The low-def image of page 4 is 400 x 300.
        assertEquals(400, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSpreadsAndMapsTouchesToTheirPages() throws Exception {
        ReaderPager pager = ReaderTesting.openSample(folder.getRoot()).readerLayout.pdfPager;
        assertTrue(pager.dualPage);
        assertEquals(3, pager.getAdapter().getCount());
        // In landscape the four pages fit into three items: the cover alone, pages 2 and 3
        // together, then page 4 alone. Item 2 therefore starts at page index 3.
        assertEquals(3, pager.getPageIndex(2));
        // Item 0 is the cover, shown with no second page.
        assertNull(pager.getCurrentZoomView().getSecondPage());
        pager.setCurrentItem(1);
        ReaderTesting.waitFor(() -> pager.getCurrentZoomView().getDrawable() instanceof DualPageDrawable);
        DoublePageView spread = pager.getCurrentZoomView();
        assertEquals("p2", spread.getFirstPage().id);
        assertEquals("p3", spread.getSecondPage().id);
        // 470 x 320: page 2 (scaled to page 3's height) takes 240 px from x 8.3, page 3 213.3 px.
        DoublePageView.Hit left = spread.hitTest(8.33f + 120, 160);
        assertEquals("p2", left.page.id);
        assertEquals(0.5f, left.point.x, 0.01f);
        // This x is the middle of page 3. A y of 80 out of 320 gives a normalised y of 0.25.
        DoublePageView.Hit right = spread.hitTest(8.33f + 240 + 106.67f, 80);
        assertEquals("p3", right.page.id);
        assertEquals(0.25f, right.point.y, 0.01f);
        // x = 2 lies in the margin to the left of page 2, which starts at 8.33, so no page is hit.
        assertNull(spread.hitTest(2, 160));
        // Page 3 is drawn from where page 2 ends.
        spread.getDrawable().setBounds(0, 0, 1275, 900);
        spread.getDrawable().draw(new Canvas());
        assertEquals(675, ((DualPageDrawable) spread.getDrawable()).rightBounds.left);
    }

    @Test
    public void zoomLoadsTilesRenderedFromTheEncryptedPdfPage() throws Exception {
        ReaderPager pager = ReaderTesting.openSample(folder.getRoot()).readerLayout.pdfPager;
        pager.setCurrentItem(1);
        ReaderTesting.waitFor(() -> pager.getCurrentZoomView().getDrawable() instanceof BitmapDrawable);
        DoublePageView view = pager.getCurrentZoomView();
        view.zoomController.zoomTo(3f, false);
        // The first renderer is the tile renderer; its tiles map stays empty until draw() is
        // called at a zoom that needs tiles.
        Dimens tiles = (Dimens) view.getRenderers().get(0);
        // Keeps drawing until every requested tile has a drawable loaded.
        ReaderTesting.waitFor(() -> {
            view.draw(new Canvas());
            return !tiles.tiles.isEmpty() && tiles.tiles.values().stream().allMatch(tile -> tile.drawable != null);
        });
        // Zoom 3 takes level 3 (4 x the fitted page): 3 x 3 tiles of 64 px cover the view's middle.
        assertEquals(9, tiles.tiles.size());
        Dimens.TileState tile = tiles.tiles.values().iterator().next();
        assertEquals(3, tile.zoom);
        // The pixel color must be the one drawn on the sample's page, which shows the tile really
        // came from the PDF.
        assertEquals(0xff2e7d32, ((BitmapDrawable) tile.drawable).getBitmap().getPixel(10, 10));
        // The cache directory records a copy of the PDF, ending in .pdf, that exists on disk.
        String copy = CacheDirectory.instance.keyToPath.values().iterator().next();
        assertTrue(copy.endsWith(".pdf") && new File(copy).isFile());

        // After zooming back to 1, a single draw is enough to clear every tile.
        view.zoomController.zoomTo(1f, false);
        view.draw(new Canvas());
        assertTrue(tiles.tiles.isEmpty());
    }

    @Test
    public void failedRendersLeaveTilesEmptyAndTheQueueMovesOn() throws Exception {
        ReaderPager pager = ReaderTesting.openSample(folder.getRoot()).readerLayout.pdfPager;
        ReaderTesting.waitFor(() -> pager.getCurrentZoomView().getDrawable() instanceof BitmapDrawable);
        DoublePageView view = pager.getCurrentZoomView();
        // Deleting the high-resolution PDF before zooming makes every tile render fail.
        FileUtils.delete(new File(pager.reader.getContentPath(), "product/hd/pages.pdf"));
        view.zoomController.zoomTo(3f, false);
        Dimens tiles = (Dimens) view.getRenderers().get(0);
        ReaderTesting.waitFor(() -> {
            view.draw(new Canvas());
            // Waits only until no tile is still loading, because a failed tile never gets a
            // drawable.
            return !tiles.tiles.isEmpty() && tiles.tiles.values().stream().noneMatch(tile -> tile.loading);
        });
        assertTrue(tiles.tiles.values().stream().allMatch(tile -> tile.drawable == null));
        // After the failures the loader queue is empty and not running, so later requests are not
        // blocked.
        assertTrue(app.pageview.loader.BitmapLoader.queue.queue.isEmpty());
        assertTrue(!app.pageview.loader.BitmapLoader.queue.running);
    }

    @Test
    public void failedLowDefLoadIsTriedAgain() throws Exception {
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        DoublePageView view = activity.readerLayout.pdfPager.getCurrentZoomView();
        File image = new File(view.getFirstPage().getLowDefUri().getPath());
        File kept = new File(folder.getRoot(), "kept.png");
        // Resets the first reader before moving the low-resolution image away. The second reader
        // then starts without that image.
        ReaderTesting.reset();
        FileUtils.moveFile(image, kept);
        PdfReaderActivity again = ReaderTesting.startReader(activity.getIntent());
        DoublePageView retried = again.readerLayout.pdfPager.getCurrentZoomView();
        // The image is put back only after retries falls below 3, so the load that finally
        // succeeds must be a retry.
        ReaderTesting.waitFor(() -> retried.retries < 3);
        FileUtils.moveFile(kept, image);
        ReaderTesting.waitFor(() -> retried.getDrawable() instanceof BitmapDrawable);
    }
}
