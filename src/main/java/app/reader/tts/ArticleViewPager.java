/*
 * Shows each table-of-contents article as its own web page in a swipeable pager. The inner adapter
 * reads the reader's summary to size the pager and to build each page: a web view wrapped in a
 * frame, loading the article's URI. Each web view is tagged with its page index, which lets
 * getCurrentArticleWebView find the visible page. indexOf maps an article back to its page
 * position by key.
 */
package app.reader.tts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;

import app.toc.Article;
import app.toc.TableOfContents;

public class ArticleViewPager extends ViewPager {
    public final PdfReader reader;

    /**
     * The page object handed to ViewPager is the wrapping FrameLayout itself, so isViewFromObject
     * is a plain identity check and destroyItem casts the object back to FrameLayout.
     */
    class ArticlesAdapter extends PagerAdapter {
        final Context context;

        ArticlesAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            TableOfContents tableOfContents = ArticleViewPager.this.reader.getSummary();
            // A missing summary yields zero pages, so no page is built until a summary exists.
            return tableOfContents != null ? tableOfContents.getArticles().length : 0;
        }

        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        public Object instantiateItem(ViewGroup viewGroup, int i) {
            TableOfContents tableOfContents = ArticleViewPager.this.reader.getSummary();
            String url = tableOfContents != null ? tableOfContents.getArticles()[i].uri.toString() : null;
            WebView webView = ArticleViewPager.this.reader.getConfiguration().createArticleWebView(this.context, ArticleViewPager.this.reader.getContentPath());
            FrameLayout frameLayout = new FrameLayout(ArticleViewPager.this.getContext());
            frameLayout.addView(webView);
            // The tag goes on the web view, not on the frame, and must match the text
            // getCurrentArticleWebView builds, e.g. "item:3" for the fourth page.
            webView.setTag("item:" + i);
            viewGroup.addView(frameLayout);
            if (tableOfContents != null) {
                webView.loadUrl(url);
            }
            return frameLayout;
        }

        public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            FrameLayout frameLayout = (FrameLayout) obj;
            // Only ArticleWebView children are detached and destroyed here; the frame itself is
            // removed from the pager afterwards.
            for (int child = 0; child < frameLayout.getChildCount(); child++) {
                if (frameLayout.getChildAt(child) instanceof ArticleWebView) {
                    ArticleWebView articleWebView = (ArticleWebView) frameLayout.getChildAt(child);
                    frameLayout.removeView(articleWebView);
                    articleWebView.destroy();
                }
            }
            viewGroup.removeView(frameLayout);
        }
    }

    public ArticleViewPager(Context context, PdfReader reader) {
        super(context);
        this.reader = reader;
        setBackgroundColor(-328966);
        setAdapter(new ArticlesAdapter(context));
    }

    public ArticleWebView getCurrentArticleWebView() {
        View view = findViewWithTag("item:" + getCurrentItem());
        // Null when no view carries the tag, or when the tagged view is a WebView that is not an
        // ArticleWebView.
        return view instanceof ArticleWebView ? (ArticleWebView) view : null;
    }

    public int indexOf(Article article) {
        TableOfContents tableOfContents = this.reader.getSummary();
        if (tableOfContents == null) {
            return -1;
        }
        int i = 0;
        for (Article entry : tableOfContents.getArticles()) {
            // Articles match by key and the first match wins; -1 covers both a missing summary and
            // an article not in the list.
            if (entry.key.equals(article.key)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public void refresh() {
    }
}
