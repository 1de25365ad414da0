/*
 * Covers the reader's articles mode. The tests open articles from the navigation bar for the
 * current page and close them back to the pages. They also cover the article navigator grouped by
 * page or by rubric, a font size shared by every ArticleWebView, read-aloud through the platform
 * TextToSpeech, sharing, the tablet layout, and starting the reader on a given article. Most tests
 * reach articles through openArticlesFromTheNavigationBar, which needs the sample already opened
 * by ReaderTesting.
 */
package app.reader.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.calvelio.wkpharma.ReaderTesting;
import com.calvelio.wkpharma.R;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.material.data.Page;
import pdf.reader.view.ReaderView;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ReaderTesting.reset();
    }

    /**
     * Opens the thumbnail sheet first, because the articles button sits on its navigation bar,
     * then waits until articlesShown is set.
     */
    private static ReaderView openArticlesFromTheNavigationBar(PdfReaderActivity activity) throws InterruptedException {
        ReaderView view = activity.readerLayout;
        view.arrowIndicator.performClick();
        ReaderTesting.settle(400);
        view.thumbnails.navigationBar.articlesButton.performClick();
        ReaderTesting.waitFor(() -> view.articlesShown);
        return view;
    }

    @Test
    public void articlesOpenForTheCurrentPageFromTheNavigationBarAndHideBackToThePages() throws Exception {
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        // Page index 2 holds article a3, so that article becomes current when articles open.
        activity.readerLayout.pdfPager.setCurrentItem(2);
        ReaderView view = openArticlesFromTheNavigationBar(activity);
        assertTrue(view.articlesCollapsed);
        assertEquals("a3", activity.getCurrentArticle().key);
        assertFalse(view.pdfBrowsingEnabled);
        // While articles are shown, page browsing is off and the page container shrinks to 95 % of
        // its width.
        assertEquals(0.95f, view.pagerContainer.getScaleX(), 0.001f);
        // Swiping to another article shows its page.
        view.articlesPager.setCurrentItem(3);
        assertEquals(3, view.getCurrentPageIndex());

        view.articlePanel.closeButton.performClick();
        ReaderTesting.waitFor(() -> view.pdfBrowsingEnabled);
        assertFalse(view.articlesShown);
        assertEquals(1f, view.pagerContainer.getScaleX(), 0f);
        // On closing, the articles pager is parked at x = viewWidth, at the right edge of the
        // view.
        assertEquals(view.viewWidth, view.articlesPager.getX(), 0f);
    }

    @Test
    public void navigatorGroupsArticlesByPageOrByRubric() throws Exception {
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        // With true, rows are grouped by page: eight rows in all, where row 4 is page p3 and row 5
        // is article a3 listed under it.
        List<SummaryListView.Row> byPage = new SummaryListView(activity, activity.reader, true).rows;
        assertEquals(8, byPage.size());
        assertEquals("p3", ((Page) byPage.get(4).payload).id);
        assertEquals("a3", ((app.toc.Article) byPage.get(5).payload).key);
        List<SummaryListView.Row> byRubric = new SummaryListView(activity, activity.reader, false).rows;
        List<Object> headers = new ArrayList<>();
        for (SummaryListView.Row row : byRubric) {
            // Type 0 marks a header row; grouped by rubric, the headers come out in the order
            // News, Health.
            if (row.type == 0) {
                headers.add(row.payload);
            }
        }
        assertEquals(6, byRubric.size());
        assertEquals(List.of("News", "Health"), headers);
    }

    @Test
    public void fontSizeIsClampedKeptAndAppliedToEveryArticleView() throws Exception {
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        ArticleWebView first = new ArticleWebView(activity);
        ArticleWebView second = new ArticleWebView(activity);
        // Six increases go past the limit, and the factor stops at 3.
        for (int i = 0; i < 6; i++) {
            first.increaseFontSize();
        }
        ReaderTesting.settle(200);
        assertEquals(3f, first.getFontSizeFactor(), 0f);
        // The second view was created before the change, yet it shows 300 % text zoom. The new
        // factor therefore reaches views that already exist.
        assertEquals(300, second.getSettings().getTextZoom());
        for (int i = 0; i < 12; i++) {
            second.decreaseFontSize();
        }
        // Twelve decreases stop at the lower limit of 0.33, which is saved under FONT_SIZE_FACTOR
        // in the reader's preferences.
        assertEquals(0.33f, activity.getSharedPreferences("prefs_pdf_reader", 0).getFloat(ArticleWebView.FONT_SIZE_FACTOR, 0), 0f);
        // A view created later reads the saved factor back as a text zoom of 33.
        assertEquals(33, new ArticleWebView(activity).getSettings().getTextZoom());
    }

    @Test
    public void readAloudSpeaksTheArticleBodyInWholeChunksWithAPauseIcon() throws Exception {
        PdfReaderActivity activity = ReaderTesting.openSample(folder.getRoot());
        StringBuilder body = new StringBuilder();
        // 900 tokens of 6 characters make a 5400-character body, more than one speech input can
        // hold, so it must be split.
        for (int i = 0; i < 900; i++) {
            body.append("word").append(i % 10).append(' ');
        }
        File article = new File(activity.reader.getContentPath(), "product/summary/a1.html");
        FileUtils.writeStringToFile(article, "<html><head><title>Head</title></head><body>" + body + "</body></html>", StandardCharsets.UTF_8);
        ToolbarView toolbar = openArticlesFromTheNavigationBar(activity).articlePanel;
        toolbar.ttsButton.performClick();
        ShadowTextToSpeech speech = shadowOf(toolbar.tts);
        // Speaking starts only once the engine reports successful initialisation.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> chunks = speech.getSpokenTextList();
        assertEquals(2, chunks.size());
        // The first chunk is one character shorter than the platform's maximum speech input.
        // Joined together, the chunks give back exactly the body, without the head title.
        assertEquals(TextToSpeech.getMaxSpeechInputLength() - 1, chunks.get(0).length());
        assertEquals(body.toString().trim(), String.join("", chunks).trim());

        // The host plays the utterances out first.
        ReaderTesting.settle(16);
        speech.getUtteranceProgressListener().onStart("");
        ReaderTesting.settle(16);
        // The play button switches to the pause icon only after an utterance has started.
        assertEquals(R.drawable.icon_pdf_reader_pause, shadowOf(toolbar.ttsButton.getDrawable()).getCreatedFromResId());
        toolbar.ttsButton.performClick();
        // A second click shuts the engine down and clears the field, so the next click creates a
        // new engine.
        assertTrue(speech.isShutdown());
        assertNull(toolbar.tts);

        // An article without a head is read whole.
        FileUtils.writeStringToFile(article, "<p>No head</p>", StandardCharsets.UTF_8);
        toolbar.ttsButton.performClick();
        shadowOf(toolbar.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("No head", String.join("", shadowOf(toolbar.tts).getSpokenTextList()).trim());
    }

    @Test
    public void shareHandsTheCurrentArticleToTheAppsConfiguration() throws Exception {
        ToolbarView toolbar = openArticlesFromTheNavigationBar(ReaderTesting.openSample(folder.getRoot())).articlePanel;
        toolbar.shareButton.performClick();
        // Sharing writes the article's title to the reader's log tag; only the latest entry is
        // checked.
        assertEquals("Share article: Cover story", ShadowLog.getLogsForTag("EvdarixReader").get(ShadowLog.getLogsForTag("EvdarixReader").size() - 1).msg);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletOpensTheNavigatorBesideTheArticleAndTogglesIt() throws Exception {
        ReaderView view = openArticlesFromTheNavigationBar(ReaderTesting.openSample(folder.getRoot()));
        ToolbarView toolbar = view.articlePanel;
        // On a tablet the toolbar has no menu button. The navigator sits beside the article at x 0
        // and starts expanded.
        assertNull(toolbar.menuButton);
        assertFalse(view.articlesCollapsed);
        assertEquals(0f, view.articleNavigator.getX(), 0f);
        toolbar.expandCollapseButton.performClick();
        ReaderTesting.settle(500);
        assertTrue(view.articlesCollapsed);
        // While collapsed, the button shows the collapse icon; once expanded again, it shows the
        // expand icon.
        assertEquals(R.drawable.icon_pdf_reader_collapse, shadowOf(toolbar.expandCollapseButton.getDrawable()).getCreatedFromResId());
        toolbar.expandCollapseButton.performClick();
        ReaderTesting.settle(500);
        assertFalse(view.articlesCollapsed);
        assertEquals(R.drawable.icon_pdf_reader_expand, shadowOf(toolbar.expandCollapseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void targetArticleOpensOverItsFirstPage() throws Exception {
        PdfReaderActivity opened = ReaderTesting.openSample(folder.getRoot());
        String content = opened.reader.getContentPath();
        // Only the content path is kept from the first reader before the reset.
        ReaderTesting.reset();
        com.calvelio.wkpharma.MainActivity main = ReaderTesting.main();
        // Starting the reader with article key a3 opens articles straight away over that article's
        // first page, index 2.
        new PdfReader(main, content, "a3", 0, new PdfReader.Configuration()).startReaderActivity(main);
        PdfReaderActivity activity = ReaderTesting.startReader(shadowOf(main).getNextStartedActivity());
        ReaderTesting.waitFor(() -> activity.readerLayout.articlesShown);
        assertEquals(2, activity.readerLayout.getCurrentPageIndex());
        assertEquals("a3", activity.getCurrentArticle().key);
    }
}
