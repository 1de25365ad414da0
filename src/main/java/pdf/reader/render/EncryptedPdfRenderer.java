package pdf.reader.render;

import android.content.Context;
import android.graphics.Bitmap;

import pdf.reader.cache.CacheDirectory;
import app.material.data.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Encrypted PDF document functions for rendering.
 * This class is an extension of {@link PdfRenderer}.
 */
public class EncryptedPdfRenderer extends PdfRenderer {

    /**
     * Shares the PdfRenderer.instance field; if a plain PdfRenderer was stored there first, this
     * call throws instead of replacing it.
     */
    static public EncryptedPdfRenderer getInstance(Context context) {
        if (PdfRenderer.instance == null) {
            PdfRenderer.instance = new EncryptedPdfRenderer(context);
        }

        if (!(PdfRenderer.instance instanceof EncryptedPdfRenderer)) {
            throw new IllegalStateException(
                    "Calling EncryptedPdfRenderer.getInstance() after"
                            +" PdfRenderer.getInstance() is forbidden.");
        }

        return (EncryptedPdfRenderer) PdfRenderer.instance;
    }


    public EncryptedPdfRenderer(Context context) {
        super(context);
    }

    /**
     * Returns a decrypted copy of a file in a page, writing it to the cache directory if needed.
     *
     * @param page The page.
     * @param file File in the page to decrypt.
     *
     * @return {@link File} pointing to the decrypted file.
     * @throws IOException if there was any error reading or writing the file.
     */
    public File getEncryptedFile(Page page, String file) throws IOException {

        CacheDirectory fileCache = CacheDirectory.getInstance(context);
        String inputFilePath = page.material.storage.uri.getPath() + '/' + file;
        File decryptedFile;
        String decryptedFilePath;
        // The lookup and insert share one lock, so two threads asking for the same input get the
        // same cache path.
        synchronized (fileCache) {

            // Get/compute the filename we use for the decrypted file.
            decryptedFilePath = fileCache.keyToPath.get(inputFilePath);
            if (decryptedFilePath == null) {

                // The extension is kept so the cached copy has the same suffix, e.g. "x/page.pdf"
                // becomes "<random uuid>.pdf".
                String extension = "";
                if (inputFilePath.lastIndexOf('.') > inputFilePath.lastIndexOf('/')) {
                    extension = inputFilePath.substring(inputFilePath.lastIndexOf('.'));
                }

                decryptedFilePath = new File(fileCache.directory, UUID.randomUUID().toString() + extension).getAbsolutePath();
                // The map is held in memory only; together with the emptied directory, a new
                // instance never reuses files from an earlier run.
                fileCache.keyToPath.put(inputFilePath, decryptedFilePath);
            }
        }

        // The copy happens outside the lock, so another thread may be writing this same file at
        // the same time.
        decryptedFile = new File(decryptedFilePath);
        // An existing file is returned as is, without comparing its size or contents.
        if (decryptedFile.isFile()) {
            return decryptedFile;  // we've already created the decrypted file, done
        }

        // Copy the page file's stream into the cached file.
        InputStream in = null;
        OutputStream out = null;

        try {
            in = page.material.storage.openStream(file);
            out = new FileOutputStream(decryptedFile);

            byte[] buffer = new byte[8024];
            int bytesRead;

            while (-1 != (bytesRead = in.read(buffer))) {
                out.write(buffer, 0, bytesRead);
            }

            // The stream is closed here so a close error is thrown; nulling it stops finally from
            // closing it again.
            if (out != null)
                out.close();
            out = null;

        } catch (IOException e) {
            // A partial copy is not kept, so a later call copies the file again.
            decryptedFile.delete();
            throw e;
        } finally {
            // The nested finally closes the input even when closing the output throws.
            try {
                if (out != null)
                    out.close();
            } finally {
                if (in != null)
                    in.close();
            }
        }

        return decryptedFile;
    }

    /**
     * Renders a PDF page, decrypting its source first if needed.
     * The work is moved to the background thread when called from another thread.
     *
     * @param page    The page to render.
     * @param pageWidth  Width of the whole page image.
     * @param pageHeight Height of the whole page image.
     * @param tileX      X of the tile in the page image, where the bitmap starts.
     * @param tileY      Y of the tile in the page image.
     * @param dest    Destination {@link Bitmap} to render to
     *
     * @param callback to be notified when rendering has finished or failed.
     */
    public void renderPage(final Page page,
                           final int pageWidth,
                           final int pageHeight,
                           final int tileX,
                           final int tileY,
                           final Bitmap dest,
                           final RenderCallback callback) {

        // Off the worker thread, the call re-posts itself and returns, so getEncryptedFile's disk
        // I/O always runs on the worker.
        if (!backgroundThread.isCurrentThread()) {
            backgroundThread.handler.post(new Runnable() {

                @Override
                public void run() {
                    renderPage(page, pageWidth, pageHeight, tileX, tileY, dest, callback);
                }

            });

            return;
        }

        File sourceFile = null;

        // Check whether the hi-res source is an encrypted PDF or not.
        String src = page.info.hdSrc;
        int index = page.info.hdIndex;
        if (null != src) {
            sourceFile = new File(page.material.storage.uri.getPath(), src);
        }
        // For an encrypted page the plain path is replaced by the decrypted cache copy of src.
        if (page.info.hdEncrypted) {

            try {
                sourceFile = getEncryptedFile(page, src);

            } catch(IOException e) {
                e.printStackTrace();
                // A decryption failure is sent to the main thread as a FailureNotifier, and
                // nothing is rendered.
                mainHandler.post(new FailureNotifier(callback, dest));
                return;
            }

        }

        // When src is null and the page is not encrypted, nothing is rendered and the failure is
        // posted.
        if (sourceFile != null) {
            renderToBitmap(sourceFile, index, pageWidth, pageHeight, tileX, tileY, dest, callback);
        } else {
            mainHandler.post(new FailureNotifier(callback, dest));
        }

    }

}
