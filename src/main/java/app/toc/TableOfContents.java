/*
 * Parses the product's summary plist once in the constructor and turns the toc item list into
 * Article objects and three lookups: articles by first page, first article index per page, and
 * zero-based page per article index. buildSections then groups consecutive articles into sections
 * by rubric. When a PDF reader with material is current, it also maps each one-based PDF page to a
 * section index. A ResourceException or IOException during parsing is logged and leaves the
 * collections as far as they were filled.
 */
package app.toc;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.evdarix.lib.pdfreader.PdfReader;

import app.content.ContentProduct;
import app.material.data.Page;
import app.path.PathEncoder;
import app.path.ResourceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds articles, page lookups and sections from summary/summary.plist in the product folder.
 */
public class TableOfContents {

    public final List<Article> articles;
    public final ContentProduct product;

    /**
     * Keyed by one-based first page; articles with the same first page share one list, in toc
     * order.
     */
    public final SparseArray<List<Article>> articlesByPage;
    public final SparseIntArray firstIndexByPage;
    /**
     * Maps an article's index in articles to its first page minus one, so page 1 becomes 0 and an
     * article without pages gets -2.
     */
    public final SparseIntArray pageByIndex;
    public final List<List<Article>> sections;
    public final List<Integer> sectionPages;
    public final SparseIntArray sectionByPage;
    public Map<String, Object> summary;
    public List<String> sectionTitles;

    public TableOfContents(ContentProduct product) {
        this.articles = new ArrayList<>();
        this.articlesByPage = new SparseArray<>();
        this.firstIndexByPage = new SparseIntArray();
        this.pageByIndex = new SparseIntArray();
        this.sections = new ArrayList<>();
        this.sectionPages = new ArrayList<>();
        this.sectionByPage = new SparseIntArray();
        this.sectionTitles = new ArrayList<>();
        this.product = product;

        try {
            this.summary = PathEncoder.parsePlist(this.product.uri.getPath() + "/summary/summary.plist");
            ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) ((Map) ((Map) this.summary.get("sections")).get("toc")).get("items");

            for (Map<String, Object> item : items) {
                // Only items whose collection is articles become Article objects; an item with no
                // name uses the empty key.
                if (item.get("collection").equals("articles")) {
                    String articleId = item.containsKey("name") ? (String) item.get("name") : "";
                    Article article = new Article(this, articleId);
                    this.articles.add(article);
                    int articleIndex = this.articles.size() - 1;
                    if (this.articlesByPage.indexOfKey(article.getFirstPage()) < 0) {
                        this.articlesByPage.put(article.getFirstPage(), new ArrayList<Article>());
                    }
                    // Keeps the index of the earliest article on each page; later articles on the
                    // same page do not overwrite it.
                    if (this.firstIndexByPage.indexOfKey(article.getFirstPage()) < 0) {
                        this.firstIndexByPage.put(article.getFirstPage(), articleIndex);
                    }

                    this.pageByIndex.put(articleIndex, article.getFirstPage() - 1);
                    this.articlesByPage.get(article.getFirstPage()).add(article);
                }
            }

            this.buildSections();
        } catch (ResourceException | IOException e) {
            Log.e("TableOfContents", e.getMessage());
        }
    }

    /**
     * Linear scan over sections. Article does not override equals, so the match is by identity; an
     * article in no section gives -1.
     */
    public int indexOfSection(Article article) {
        int index = 0;
        for (List<Article> section : this.sections) {
            if (section.contains(article)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public final void buildSections() {
        List<String> titles = new ArrayList<>();
        int currentSectionForPage = -1;
        int lastPage = -1;

        for (Article article : this.articles) {
            String rubric = article.getRubric();
            if (rubric == null || rubric.length() <= 0) {
                rubric = "-";
            } else {
                rubric = rubric.trim();
            }

            // The constructor has already listed each article under its first page.
            int firstPage = article.getFirstPage();

            // A new section starts when the rubric differs from the last title and the article
            // starts on a different page from the current section's start; a rubric change on that
            // start page joins the section. For A@1, B@1, B@4 the sections are [A, B] starting at
            // 1 and [B] starting at 4. Articles with first page -1 never open a section and join
            // the latest one.
            if (titles.size() == 0 || (!titles.get(titles.size() - 1).equals(rubric) && lastPage != firstPage) || firstPage == -1) {
                if (firstPage != -1) {
                    titles.add(rubric);
                    this.sections.add(new ArrayList<>());
                    this.sectionPages.add(firstPage);
                    lastPage = firstPage;
                }
            }

            this.sections.get(this.sections.size() - 1).add(article);
        }

        PdfReader pdfReader = PdfReader.getCurrentReader();
        if (pdfReader != null && pdfReader.getMaterial() != null) {
            int totalPages = pdfReader.getMaterial().getPages().length;
            int sectionsCount = this.sectionPages.size();

            // sectionPages must ascend, since only the next start is compared. With starts [1, 5]
            // and 8 pages, pages 1–4 map to 0 and 5–8 to 1; earlier pages clamp to 0.
            for (int i = 1; i <= totalPages; i++) {
                if (currentSectionForPage < sectionsCount - 1 && this.sectionPages.get(currentSectionForPage + 1) == i) {
                    ++currentSectionForPage;
                }
                this.sectionByPage.put(i, Math.max(0, currentSectionForPage));
            }

            // Titles are stored only together with the page map. Without a current reader,
            // sectionTitles stays the empty list from the constructor, while sections and
            // sectionPages are still filled.
            this.sectionTitles = titles;
        }
    }

    public Article[] getArticlesForPage(Page page) {
        // page.index is converted to the one-based key of articlesByPage; a page with no articles
        // gives an empty array rather than null.
        int pageNumber = page.index + 1;
        List<Article> pageArticles = this.articlesByPage.get(pageNumber);
        return pageArticles == null ? new Article[0] : pageArticles.toArray(new Article[pageArticles.size()]);
    }

    public Article[] getArticles() {
        return this.articles.toArray(new Article[this.articles.size()]);
    }

}
