package app.content;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Unpacks a gzipped archive read from a file into a directory, then loads a ContentBundle from
 * that directory.
 */
public class ContentExtractor {
    public FileInputStream archiveStream;
    public ContentKeys keys;

    /**
     * The archive file is opened right away, so a missing file fails here and not in open().
     */
    public ContentExtractor(ContentKeys keys, File archivePath) throws FileNotFoundException {
        this.archiveStream = new FileInputStream(archivePath);
        this.keys = keys;
    }

    // Unpacks the gzipped archive below destinationPath and loads the bundle found there.
    // Returns null when the archive could not be read.
    public ContentBundle open(File destinationPath) {
        Uri uri = Uri.parse("file://" + destinationPath.getAbsolutePath());
        // Calls to open() on one extractor run one at a time because they all read the same
        // archiveStream.
        synchronized (this) {
            ContentBundle bundle = null;
            if (this.archiveStream != null) {
                TarArchiveInputStream tarStream = null;
                BufferedOutputStream outputStream = null;
                try {
                    tarStream = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(this.archiveStream)));
                    File destSubDirectory = new File(uri.getPath());
                    File dest = destSubDirectory;
                    // The root is created before any entry is read, so that entry names can be
                    // resolved against it.
                    dest.mkdirs();
                    TarArchiveEntry entry = null;
                    while ((entry = tarStream.getNextEntry()) != null) {
                        if(entry.isDirectory()) {
                            // Directory entries are resolved through resolveInside too; a name
                            // that leads outside the root throws, and open() then returns null.
                            dest = resolveInside(destSubDirectory, entry.getName());
                            dest.mkdirs();
                        } else {
                            // Every "/./" segment is collapsed first, e.g. "img/./a.png" becomes
                            // "img/a.png". The parent folder must already exist from an earlier
                            // directory entry, or FileNotFoundException ends extraction.
                            File file = resolveInside(destSubDirectory, entry.getName().replace("/./", "/"));
                            outputStream = new BufferedOutputStream(new FileOutputStream(file));
                            int bufferSize = 2048;
                            // The buffer is at most 2048 bytes and shrinks to the entry's size
                            // when that is smaller, e.g. size 500 gives a 500-byte buffer. An
                            // empty entry keeps the full buffer: a 0-byte read never ends.
                            if (entry.getSize() > 0 && entry.getSize() < bufferSize) {
                                bufferSize = (int)entry.getSize();
                            }
                            byte[] buffer = new byte[bufferSize];
                            int i = 0;
                            while ((i = tarStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, i);
                            }
                            // A failed close (the last bytes not written) ends extraction too.
                            outputStream.close();
                            // Cleared so that the cleanup below only closes a stream left open by
                            // a failed write or close.
                            outputStream = null;
                        }
                    }
                    // Reached only when every entry was written; any IOException before this
                    // leaves bundle null.
                    bundle = new ContentBundle(this.keys, uri);
                } catch (FileNotFoundException e) {
                    Log.d("MLFoundation", e.getMessage());
                } catch (IOException e) {
                    Log.d("MLFoundation", e.getMessage());
                }
                try {
                    if (tarStream != null) {
                        tarStream.close();
                    } else {
                        this.archiveStream.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                }
            }
            return bundle;
        }
    }

    /**
     * Compares canonical paths, so ".." segments or links cannot place a file outside base. The
     * separator suffix stops base "/data/out" from matching "/data/outside".
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Archive entry outside of destination: " + name);
        }
        return file;
    }

}
