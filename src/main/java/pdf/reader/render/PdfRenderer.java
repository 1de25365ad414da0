package pdf.reader.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.reader.pdf.core.document.render.engine.DefaultRenderEngine;
import app.reader.pdf.core.document.render.engine.RenderEngine;
import pdf.reader.util.BackgroundThread;

import java.io.File;

/**
 * PDF document functions for rendering.
 */
public class PdfRenderer {

    // Singleton
    public static PdfRenderer instance;

    public final BackgroundThread backgroundThread;
    public final Context context;
    public final RenderEngine renderer;
    public final Handler mainHandler;

    public PdfRenderer(Context context) {

        // The worker thread is shared by name, so all renderers queue their work on the same
        // thread.
        backgroundThread = BackgroundThread.getInstance("pdf_reader_background", false);

        this.context = context;
        this.renderer = new DefaultRenderEngine(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Renders a page of a PDF document into a bitmap on the background thread.
     *
     * @param src     Source PDF file.
     * @param index   Index of the page in the source file.
     * @param pageWidth  Width of the whole page image.
     * @param pageHeight Height of the whole page image.
     * @param tileX      X of the tile in the page image, where the bitmap starts.
     * @param tileY      Y of the tile in the page image.
     * @param dest    Destination {@link Bitmap} to render to
     * @param callback {@link RenderCallback} notified on the main thread when rendering has finished.
     */
    public void renderToBitmap(final File src,
                               final int index,
                               final int pageWidth,
                               final int pageHeight,
                               final int tileX,
                               final int tileY,
                               final Bitmap dest,
                               final RenderCallback callback) {

        // Off the worker thread, the call re-posts itself with the same arguments and returns at
        // once; the render then runs on the worker.
        if (!backgroundThread.isCurrentThread()) {
            backgroundThread.handler.post(new Runnable() {

                @Override
                public void run() {
                    renderToBitmap(src, index, pageWidth, pageHeight, tileX, tileY, dest, callback);
                }

            });

            return;
        }

        // The constructor always assigns a DefaultRenderEngine, so this cast holds.
        try {
            ((DefaultRenderEngine) renderer).render(src, index, pageWidth, pageHeight, tileX, tileY, dest);
        } catch (Throwable e) {
            mainHandler.post(new ErrorNotifier(callback, dest));
            return;
        }

        // The result is always reported on the main thread, never on the worker.
        mainHandler.post(new SuccessNotifier(callback, dest));

    }

    /**
     * Receives the outcome of a render.
     */
    public interface RenderCallback {
    }

}
