/*
 * Checks the reader's bottom sheet of page thumbnails under Robolectric. Each test opens the
 * sample issue into its own temporary folder and takes the ReaderView that the activity laid out.
 * It then drives that view with clicks, flings and measure passes and checks the resulting view
 * state. Most tests call expand() first, because the navigation bar, page strip and section list
 * are reached through the open sheet's content. ReaderTesting.reset() runs after every test.
 */
package app.pdf.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.calvelio.wkpharma.ReaderTesting;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import app.pdf.reader.navbar.NavigationBar;
import pdf.reader.view.ReaderView;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test opens
     * the sample into a fresh root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PdfReaderActivity activity;
    private ReaderView reader;

    @Before
    public void setUp() throws Exception {
        activity = ReaderTesting.openSample(folder.getRoot());
        reader = activity.readerLayout;
    }

    @After
    public void tearDown() {
        ReaderTesting.reset();
    }

    /**
     * Clicks the arrow and then waits 400 ms so the opening animation can end before any sizes or
     * visibility are read.
     */
    private void expand() throws InterruptedException {
        reader.arrowIndicator.performClick();
        ReaderTesting.settle(400);
    }

    @Test
    public void sheetOpensAndClosesByArrowAndByFling() throws Exception {
        expand();
        assertEquals(View.VISIBLE, reader.thumbnails.getVisibility());
        // When open, the thumbnail sheet is exactly sheetMaxY tall.
        assertEquals(reader.sheetMaxY, reader.thumbnails.getLayoutParams().height);
        assertTrue(reader.arrowIndicator.expanded);
        reader.arrowIndicator.performClick();
        ReaderTesting.settle(400);
        assertEquals(View.GONE, reader.thumbnails.getVisibility());
        assertFalse(reader.arrowIndicator.expanded);
        // Once the sheet is closed, the zoom frame is back at the top of the reader.
        assertEquals(0f, reader.zoomFrame.getY(), 0f);

        // The two flings differ only in their last two arguments: the rising pair opens the sheet
        // and the falling pair closes it.
        ReaderTesting.fling(reader, 160, 300, 420);
        ReaderTesting.settle(400);
        assertEquals(View.VISIBLE, reader.thumbnails.getVisibility());
        ReaderTesting.fling(reader, 160, 440, 320);
        ReaderTesting.settle(400);
        assertEquals(View.GONE, reader.thumbnails.getVisibility());
    }

    @Test
    public void navigationBarShowsTheIssueAndItsBackButtonClosesTheReader() throws Exception {
        expand();
        NavigationBar bar = reader.thumbnails.navigationBar;
        assertEquals("Pharma Weekly", bar.titleView.getText().toString());
        // GregorianCalendar months start at zero, so 11 is the twelfth month; the subtitle must
        // match the platform's FULL date format for that day.
        String date = DateFormat.getDateInstance(DateFormat.FULL).format(new GregorianCalendar(2026, 11, 1).getTime());
        assertEquals(date, bar.subtitleView.getText().toString());
        // Writes the issue date with an unpadded day. A NavigationBar built afterwards must still
        // show the same full date.
        reader.reader.getMaterial().issueDate = "2026-12-1";
        assertEquals(date, new NavigationBar(activity, reader.reader).subtitleView.getText().toString());
        bar.backButton.performClick();
        // The back button finishes the activity rather than only closing the sheet.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sizeChangeLaysOutOneArrowAndAStripWithoutMaterialWaits() {
        // 470 x 320 is the same size used for the landscape spread in the page tests; the frame
        // must hold exactly one NavArrowView after measuring.
        reader.measure(View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        int arrows = 0;
        for (int i = 0; i < reader.zoomFrame.getChildCount(); i++) {
            if (reader.zoomFrame.getChildAt(i) instanceof app.pdf.reader.core.view.nav.NavArrowView) arrows++;
        }
        assertEquals(1, arrows);

        // A strip built with null as its second argument measures without adding any page items.
        PageStripView strip = new PageStripView(activity, null);
        strip.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        assertEquals(0, strip.getChildCount());
    }

    @Test
    public void thumbnailGoesToItsPageAndHighlightsItsSpreadPartner() throws Exception {
        expand();
        PageStripView strip = reader.thumbnails.content.pageStrip;
        PageStripView.PageItemView third = null;
        PageStripView.PageItemView second = null;
        // Items are found by page index, so the test does not depend on the order of the holders.
        for (PageStripView.PageItemHolder holder : strip.holders) {
            if (holder.item.page.index == 2) third = holder.item;
            if (holder.item.page.index == 1) second = holder.item;
        }
        // Clicking the item for page index 2 moves the reader to that page.
        third.performClick();
        ReaderTesting.settle(400);
        assertEquals(2, reader.getCurrentPageIndex());
        int selected = reader.reader.getConfiguration().getSelectedPageBorderColor(activity);
        assertEquals(selected, ((ColorDrawable) third.border.getBackground()).getColor());
        // Page index 1 gets the selected border too, because it forms a spread with page index 2.
        assertEquals(selected, ((ColorDrawable) second.border.getBackground()).getColor());
        // The strip's own current-page view keeps its fixed border color and does not take the
        // selected color.
        assertEquals(0xffcccccc, ((ColorDrawable) strip.currentPageView.border.getBackground()).getColor());
    }

    @Test
    public void sectionGoesToItsFirstPage() throws Exception {
        expand();
        SectionListView sections = reader.thumbnails.content.sectionList;
        for (SectionListView.SectionItemHolder holder : sections.items) {
            // Section 1, labelled HEALTH, starts at page index 2, so clicking it must move the
            // reader there.
            if (holder.view.sectionIndex == 1) {
                assertEquals("HEALTH", holder.view.label.getText().toString());
                holder.view.performClick();
            }
        }
        ReaderTesting.settle(400);
        assertEquals(2, reader.getCurrentPageIndex());
    }
}
