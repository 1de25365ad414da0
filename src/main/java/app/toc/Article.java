package app.toc;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class Article implements Serializable {

    public final String key;
    public final TableOfContents toc;
    public final Uri uri;

    public Article(TableOfContents toc, String key) {
        this.key = key;
        this.toc = toc;

        // Needs toc.summary already parsed: getInfo is called here, so an unknown key throws
        // NullPointerException. The href is resolved against the "summary" folder of the product's
        // path.
        uri = Uri.parse("file://" + FilenameUtils.normalize(new File(Uri.parse(this.toc.product.uri.getPath() + "/summary").getPath(), (String) this.getInfo().get("href")).getAbsolutePath()));
    }

    public Map<String, Object> getInfo() {
        return ((Map<String, Map<String, Object>>) this.toc.summary.get("articles")).get(this.key);
    }

    /**
     * Returns -1 when the article lists no pages; TableOfContents treats -1 as having no page.
     */
    public int getFirstPage() {
        Integer[] pages = this.getPages();
        if (pages.length == 0) {
            return -1;
        }
        return pages[0];
    }

    /**
     * The pages entry is read as a list of integers, and its order is kept, so the first element
     * is taken as the first page.
     */
    public Integer[] getPages() {
        List<Integer> pages = (List<Integer>) this.getInfo().get("pages");
        return pages.toArray(new Integer[pages.size()]);
    }

    public String getRubric() {
        return (String) this.getInfo().get("rubric");
    }

    public String getTitle() {
        return (String) this.getInfo().get("title");
    }

}
