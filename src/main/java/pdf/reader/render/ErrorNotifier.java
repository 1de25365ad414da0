package pdf.reader.render;

import android.graphics.Bitmap;

import app.pageview.loader.BitmapLoader;
import app.pageview.loader.BitmapLoader.DecodeTask;

import java.util.Objects;

/**
 * Convenience class for notifying errors.
 */
public class ErrorNotifier implements Runnable {

    public final PdfRenderer.RenderCallback callback;
    public final Bitmap bitmap;

    public ErrorNotifier(PdfRenderer.RenderCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // The callback must be a DecodeTask.LoadListener; the cast throws otherwise, and a null
        // callback throws a NullPointerException.
        DecodeTask task = Objects.requireNonNull((DecodeTask.LoadListener) callback).decodeTask;
        // The tile stays without an image: its bitmap goes back to the pool, on the thread that
        // renders, and the queue moves on to the next tile.
        task.target.loading = false;
        EncryptedPdfRenderer.getInstance(task.loader.view.getContext()).backgroundThread.handler.post(new BitmapLoader.RecycleTask(bitmap));
        task.runnable.run();
    }

}
