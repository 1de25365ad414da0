package com.evdarix.lib.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.calvelio.wkpharma.R;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PageListener;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.content.ContentKeys;
import app.content.ContentManifest;
import app.content.ContentProduct;
import app.material.data.Material;
import app.toc.TableOfContents;
import pdf.reader.util.ReaderException;
import pdf.reader.view.ReaderView;

/**
 * One reading session of an unpacked issue. The content folder holds manifest.xml; its first
 * product holds material.xml (the pages) and summary/summary.plist (the articles). The content is
 * loaded in the background once the reader activity exists; the last reader made is the current
 * one, which the reader's views find through getCurrentReader().
 */
public class PdfReader {
    private static final String TAG = PdfReader.class.getSimpleName();

    private static PdfReader currentReader;
    private static PageListener pageListener;
    private static Listener readerListener;

    private final Context context;
    private final String contentPath;
    private final String targetArticleMid;
    private final int targetPageIndex;
    private final Configuration configuration;
    private final List<Runnable> onReadyRunnables = new ArrayList<>();
    private PdfReaderActivity activity;
    private Material material;
    private TableOfContents summary;
    private boolean loading;
    private boolean ready;
    private boolean closed;
    /**
     * Null unless the host app wants statistics.
     */
    public StatsListener statsListener;

    public PdfReader(Context context, String contentPath, String targetArticleMid, int targetPageIndex, Configuration configuration) {
        this.context = context.getApplicationContext();
        this.contentPath = contentPath;
        this.targetArticleMid = targetArticleMid;
        this.targetPageIndex = targetPageIndex;
        this.configuration = configuration;
        currentReader = this;
    }

    public static PdfReader getCurrentReader() {
        return currentReader;
    }

    /**
     * The current reader, or a new one with the default configuration when there is none (the
     * activity was started anew), now shown by the given activity.
     */
    public static PdfReader getOrCreateCurrentReader(PdfReaderActivity activity, String contentPath, String targetArticleMid, int targetPageIndex) {
        PdfReader reader = currentReader;
        if (reader == null) {
            reader = new PdfReader(activity, contentPath, targetArticleMid, targetPageIndex, new Configuration());
        }
        reader.activity = activity;
        return reader;
    }

    public static PageListener getCurrentPageListener() {
        return pageListener;
    }

    public static void cleanPageListener() {
        pageListener = null;
    }

    public static void cleanErrorListener() {
        readerListener = null;
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    public void setReaderListener(Listener listener) {
        readerListener = listener;
    }

    public void startReaderActivity(Activity from) {
        Intent intent = new Intent(from, PdfReaderActivity.class);
        intent.putExtra("content_path", contentPath);
        intent.putExtra("target_article_mid", targetArticleMid);
        intent.putExtra("target_page", targetPageIndex);
        from.startActivity(intent);
    }

    /**
     * Starts loading the content, once, when the reader activity is created.
     */
    public void onReaderActivityCreate() {
        if (loading || ready || closed) {
            return;
        }
        loading = true;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    load();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded();
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadingError(e);
                        }
                    });
                }
            }
        }, "pdf_reader_loader").start();
    }

    private void load() throws ReaderException {
        Log.i(TAG, "Loading content from " + contentPath);
        ContentManifest manifest = new ContentManifest(new ContentKeys(context, null, null), Uri.fromFile(new File(contentPath)));
        if (manifest.products.isEmpty()) {
            throw new ReaderException("No product in " + contentPath + "/manifest.xml");
        }
        ContentProduct product = manifest.products.get(0);
        Material material = new Material(product);
        if (material.pages.isEmpty()) {
            throw new ReaderException("No page in " + product.uri.getPath() + "/material.xml");
        }
        // The table of contents reads the current reader's material to map pages to sections.
        this.material = material;
        this.summary = new TableOfContents(product);
    }

    private void onLoaded() {
        loading = false;
        if (closed) {
            return;
        }
        ready = true;
        for (Runnable runnable : new ArrayList<>(onReadyRunnables)) {
            runnable.run();
        }
        onReadyRunnables.clear();
    }

    private void onLoadingError(Exception e) {
        loading = false;
        material = null;
        summary = null;
        if (readerListener != null) {
            readerListener.onPdfLoadingError(e);
        }
        close();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Runs on the main thread once the content is loaded; at once when it already is.
     */
    public void addOnReadyRunnable(Runnable runnable) {
        if (ready) {
            runnable.run();
        } else {
            onReadyRunnables.add(runnable);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Ends the session: the reader activity finishes and the listener hears of it, once.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        onReadyRunnables.clear();
        if (currentReader == this) {
            currentReader = null;
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        if (readerListener != null) {
            readerListener.onFinishReading(this);
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Material getMaterial() {
        return material;
    }

    public TableOfContents getSummary() {
        return summary;
    }

    public PdfReaderActivity getActivity() {
        return activity;
    }

    public ReaderView getReaderView() {
        return activity != null ? activity.readerLayout : null;
    }

    public StatsListener getStatsListener() {
        return statsListener;
    }

    public String getTargetArticleMid() {
        return targetArticleMid;
    }

    public int getTargetPageIndex() {
        return targetPageIndex;
    }

    public String getContentPath() {
        return contentPath;
    }

    /**
     * Drops the images held in memory, so that a failed image load can be tried again.
     */
    public void freeMemoryIfPossible() {
        Glide.get(context).clearMemory();
    }

    /**
     * Told when the reader closes and when its content cannot be loaded.
     */
    public interface Listener {
        void onFinishReading(PdfReader reader);

        void onPdfLoadingError(Exception e);
    }

    /**
     * An article as handed to the host app, for sharing.
     */
    public static class Article {
        public String mid;
        public Uri uri;
        public String title;
        public String editionTitle;
        public String editionSubtitle;

        /**
         * The article's HTML file.
         */
        public String getContent() {
            try {
                return FileUtils.readFileToString(new File(uri.getPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * What the reader shows and offers. Every feature is on but sharing, which the host app turns
     * on with its own shareArticleContent.
     */
    public static class Configuration {

        public boolean isArticlesModeEnabled() {
            return true;
        }

        public boolean areSectionsEnabled() {
            return true;
        }

        public boolean isDoublePage() {
            return true;
        }

        public boolean articleTTSEnabled() {
            return true;
        }

        /**
         * The article navigator groups articles by page; false groups them by rubric.
         */
        public boolean usePageNumbersAsArticleSections() {
            return true;
        }

        public boolean isArticlesSharingEnabled() {
            return false;
        }

        public void shareArticleContent(Article article, Activity activity) {
        }

        public WebView createArticleWebView(Context context, String contentPath) {
            return new ArticleWebView(context);
        }

        /**
         * Null shows the issue's own title.
         */
        public String getNavigationTitleForDocument() {
            return null;
        }

        public DateFormat getNavigationSubTitleDateFormatter() {
            return DateFormat.getDateInstance(DateFormat.FULL);
        }

        /**
         * The label under a thumbnail: the page's own label, else its one-based number.
         */
        public String getRailwayPageLabelForOriginalLabel(String label, int pageNumber) {
            return label != null && !label.isEmpty() ? label : String.valueOf(pageNumber);
        }

        public int getNavigationTintColor(Context context) {
            return Color.WHITE;
        }

        public int getNavigationTextColor() {
            return Color.BLACK;
        }

        public int getSelectedPageBorderColor(Context context) {
            return 0xff1e88e5;
        }

        public int getSelectedSectionBackgroundColor() {
            return 0xff1e88e5;
        }

        public int getSelectedSectionTextColor() {
            return Color.WHITE;
        }

        public int getDeselectedSectionTextColor(Context context) {
            return Color.DKGRAY;
        }

        public int getArrowDownIcon() {
            return R.drawable.icon_pdf_reader_arrow_down;
        }

        public int getBackIcon() {
            return R.drawable.icon_pdf_reader_back;
        }

        public int getArticlesIcon() {
            return R.drawable.icon_pdf_reader_articles;
        }

        public int getCloseIcon() {
            return R.drawable.icon_pdf_reader_close;
        }

        public int getMenuIcon() {
            return R.drawable.icon_pdf_reader_menu;
        }

        public int getPlayArticleTextButton() {
            return R.drawable.icon_pdf_reader_play;
        }

        public int getPauseTTSArticleButton() {
            return R.drawable.icon_pdf_reader_pause;
        }

        public int getCapitalIcon() {
            return R.drawable.icon_pdf_reader_font;
        }

        public int getShareArticleIcon() {
            return R.drawable.icon_pdf_reader_share;
        }

        public int getExpandIcon() {
            return R.drawable.icon_pdf_reader_expand;
        }

        public int getCollapseIcon() {
            return R.drawable.icon_pdf_reader_collapse;
        }
    }
}
