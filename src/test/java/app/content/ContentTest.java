package app.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import com.calvelio.wkpharma.ReaderTesting;
import com.calvelio.wkpharma.SampleIssue;
import com.evdarix.lib.pdfreader.PdfReader;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import app.material.data.Material;
import app.material.data.Page;
import app.page.box.PageBox;
import app.path.PathEncoder;
import app.path.ResourceException;
import app.slideshow.Slideshow;
import app.toc.Article;
import app.toc.TableOfContents;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ReaderTesting.reset();
    }

    private PdfReader load(File content) throws Exception {
        PdfReader reader = new PdfReader(context, content.getAbsolutePath(), null, 0, new PdfReader.Configuration());
        reader.onReaderActivityCreate();
        ReaderTesting.waitFor(reader::isReady);
        return reader;
    }

    @Test
    public void readerLoadsPagesBoxesArticlesAndSections() throws Exception {
        SampleIssue.write(folder.getRoot());
        PdfReader reader = load(folder.getRoot());
        Material material = reader.getMaterial();
        assertEquals("Pharma Weekly", material.title);
        assertEquals("2026-12-01", material.issueDate);
        Page third = material.getPage(2);
        assertEquals(new File(folder.getRoot(), "product/ld/p3.png").getAbsolutePath(), third.getLowDefUri().getPath());
        assertEquals(new File(folder.getRoot(), "product/th/p3.png").getAbsolutePath(), third.getThumbnailUri().getPath());
        assertEquals("hd/pages.pdf", third.info.hdSrc);
        assertEquals(3, third.info.hdIndex);
        assertTrue(material.getPage(1).info.hdEncrypted);
        assertFalse(third.info.hdEncrypted);

        PageBox link = material.getPage(0).loader.boxes.get(0);
        assertEquals("link", link.type);
        assertEquals(new RectF(0.1f, 0.225f, 260f / 600, 0.35f), link.getBounds());
        // The 60 x 60 icon is centred on the box.
        assertEquals(new RectF(0.2167f, 0.25f, 0.3167f, 0.325f).toShortString(), round(link.getIconBounds()).toShortString());
        assertEquals(2, material.getPage(1).loader.filterByType(java.util.Arrays.asList("audio", "slideshow", "x")).size());

        TableOfContents summary = reader.getSummary();
        assertEquals(4, summary.articles.size());
        assertEquals(java.util.Arrays.asList("News", "Health"), summary.sectionTitles);
        assertEquals(java.util.Arrays.asList(1, 3), summary.sectionPages);
        assertEquals(0, summary.sectionByPage.get(2));
        assertEquals(1, summary.sectionByPage.get(3));
        assertEquals(1, summary.sectionByPage.get(4));
        Article markets = summary.articles.get(1);
        assertArrayEquals(new Integer[]{2, 3}, markets.getPages());
        assertEquals(0, summary.indexOfSection(markets));
        assertArrayEquals(new Article[]{summary.articles.get(0)}, summary.getArticlesForPage(material.getPage(0)));
        PdfReader.Article shared = new PdfReader.Article();
        shared.uri = markets.uri;
        assertTrue(shared.getContent().contains("<h1>Markets</h1>"));

        Slideshow slideshow = new Slideshow(PathEncoder.parsePlist(new File(folder.getRoot(), "product/resources/show.plist").getPath()));
        assertEquals("Our lab", slideshow.title);
        assertEquals("The team", slideshow.photos.get(1).pictureCaption);
    }

    private static RectF round(RectF rect) {
        return new RectF(Math.round(rect.left * 1e4f) / 1e4f, Math.round(rect.top * 1e4f) / 1e4f,
                Math.round(rect.right * 1e4f) / 1e4f, Math.round(rect.bottom * 1e4f) / 1e4f);
    }

    @Test
    public void reverseNavigationReversesAndRenumbersPagesAndTilesetsAreRead() throws Exception {
        File product = new File(folder.getRoot(), "p");
        FileUtils.writeStringToFile(new File(product, "material.xml"), "<document><data>"
                + "<page id=\"a\" width=\"1\" height=\"2\"><hdpage src=\"a.pdf\"/></page><page id=\"b\" width=\"1\" height=\"2\">"
                + "<tileset xcount=\"2\" ycount=\"1\"><tile width=\"1\" height=\"1\"/><tile width=\"1\" height=\"1\"/></tileset></page>"
                + "</data><navigation direction=\"reverse\"/></document>", "UTF-8");
        FileUtils.writeStringToFile(new File(folder.getRoot(), "manifest.xml"), "<manifest><product href=\"p\"/></manifest>", "UTF-8");
        ContentManifest manifest = new ContentManifest(new ContentKeys(context, "00ff", null), Uri.fromFile(folder.getRoot()));
        Material material = new Material(manifest.productsByHref.get("p"));
        assertEquals("b", material.getPage(0).id);
        assertEquals(2, material.getPage(0).tileSet.tiles.size());
        assertEquals(1, material.getPage(1).index);
        assertEquals(1, material.getPage(1).info.hdIndex);
        assertNull(material.getPage(2));
    }

    @Test
    public void plistTypesAndMalformedPlists() throws Exception {
        File file = folder.newFile("t.plist");
        FileUtils.writeStringToFile(file, "<plist><dict><key>i</key><integer>7</integer><key>r</key><real>1.5</real>"
                + "<key>t</key><true/><key>d</key><data>AQI=</data><key>a</key><array><string>x</string><false/></array></dict></plist>", "UTF-8");
        Map<String, Object> dict = PathEncoder.parsePlist(file.getPath());
        assertEquals(7, dict.get("i"));
        assertEquals(1.5, dict.get("r"));
        assertEquals(Boolean.TRUE, dict.get("t"));
        assertArrayEquals(new byte[]{1, 2}, (byte[]) dict.get("d"));
        assertEquals(java.util.Arrays.asList("x", false), dict.get("a"));

        FileUtils.writeStringToFile(file, "<plist><dict><key>i</key><integer>seven</integer></dict></plist>", "UTF-8");
        try {
            PathEncoder.parsePlist(file.getPath());
            throw new AssertionError("malformed plist was read");
        } catch (ResourceException expected) {
        }
    }
}
