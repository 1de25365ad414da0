package com.calvelio.wkpharma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ReaderTesting.reset();
    }

    @Test
    public void openReaderUnpacksTheIssueAndShowsItsFirstPage() throws Exception {
        MainActivity main = ReaderTesting.main();
        ReaderTesting.archive(folder.getRoot(), "issue1");
        Intent intent = ReaderTesting.openReader(main, folder.getRoot(), "issue1");
        assertEquals(PdfReaderActivity.class.getName(), intent.getComponent().getClassName());
        File content = new File(main.getExternalFilesDir(null), "issue1");
        assertEquals(content.getAbsolutePath(), intent.getStringExtra("content_path"));
        assertEquals(0, intent.getIntExtra("target_page", -1));
        assertTrue(new File(content, "product/boxes/p2.plist").isFile());

        PdfReaderActivity reader = ReaderTesting.startReader(intent);
        assertEquals(4, reader.reader.getMaterial().pages.size());
        assertEquals("p1", reader.readerLayout.pdfPager.getCurrentZoomView().getFirstPage().id);
    }

    @Test
    public void swipedPageIsWhereTheNextOpeningStarts() throws Exception {
        MainActivity main = ReaderTesting.main();
        ReaderTesting.archive(folder.getRoot(), "issue1");
        PdfReaderActivity reader = ReaderTesting.startReader(ReaderTesting.openReader(main, folder.getRoot(), "issue1"));
        reader.readerLayout.pdfPager.setCurrentItem(2);
        assertEquals(2, reader.readerLayout.getCurrentPageIndex());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        Intent again = ReaderTesting.openReader(main, folder.getRoot(), "issue1");
        assertEquals(2, again.getIntExtra("target_page", -1));
        PdfReaderActivity reopened = ReaderTesting.startReader(again);
        assertEquals("p3", reopened.readerLayout.pdfPager.getCurrentZoomView().getFirstPage().id);
    }

    @Test
    public void brokenArchiveGivesTheToastAndClosesTheReader() throws Exception {
        MainActivity main = ReaderTesting.main();
        FileUtils.writeStringToFile(new File(folder.getRoot(), "broken.complete"), "not an archive", "UTF-8");
        PdfReaderActivity reader = org.robolectric.Robolectric.buildActivity(PdfReaderActivity.class,
                ReaderTesting.openReader(main, folder.getRoot(), "broken")).setup().get();
        ReaderTesting.waitFor(reader::isFinishing);
        assertEquals("PDF file is corrupted, please try again to download and open.", ShadowToast.getTextOfLatestToast());
    }
}
