package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Entries are name and text pairs; a name ending in "/" is a directory. */
    private ContentBundle extract(String... entries) throws Exception {
        File archive = folder.newFile();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(entries[i]);
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        ContentKeys keys = new ContentKeys(RuntimeEnvironment.getApplication(), "00", "00");
        return new ContentExtractor(keys, archive).open(new File(folder.getRoot(), "out"));
    }

    @Test(timeout = 20000)
    public void extractsFilesCollapsingDotSegmentsAndEmptyFiles() throws Exception {
        ContentBundle bundle = extract("img/", "", "img/./a.txt", "abc", "empty.txt", "", "manifest.xml", "<manifest/>");
        assertNotNull(bundle);
        assertEquals("abc", FileUtils.readFileToString(new File(folder.getRoot(), "out/img/a.txt"), StandardCharsets.UTF_8));
        assertEquals(0, new File(folder.getRoot(), "out/empty.txt").length());
    }

    @Test
    public void entriesLeadingOutsideTheFolderAreRefused() throws Exception {
        assertNull(extract("a.txt", "a", "../evil.txt", "evil"));
        assertTrue(new File(folder.getRoot(), "out/a.txt").isFile());
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        assertNull(extract("../outside/", ""));
        assertFalse(new File(folder.getRoot(), "outside").exists());
    }
}
