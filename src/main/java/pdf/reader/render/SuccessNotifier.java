/*
 * Runs on the main thread after a successful render: it wraps the rendered bitmap as the tile's
 * drawable, clears the loading flag, asks the loader to update only when the tile is ready, and
 * then moves the queue on.
 */
package pdf.reader.render;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.pageview.loader.BitmapLoader.DecodeTask;

/**
 * Convenience class for notifying success.
 */
public class SuccessNotifier implements Runnable {

    public final PdfRenderer.RenderCallback callback;
    public final Bitmap bitmap;

    public SuccessNotifier(PdfRenderer.RenderCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // The cast requires the callback to be a DecodeTask.LoadListener; any other callback
        // throws ClassCastException here.
        DecodeTask task = ((DecodeTask.LoadListener) callback).decodeTask;
        task.target.drawable = new BitmapDrawable(task.loader.view.getResources(), bitmap);
        task.target.loading = false;

        if (task.target.ready) {
            task.loader.update();
        }

        // runnable always runs, whether or not the tile was ready.
        task.runnable.run();
    }
}
