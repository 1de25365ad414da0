package pdf.reader.render;

import android.graphics.Bitmap;

/**
 * Convenience class for notifying failures.
 */
public class FailureNotifier implements Runnable {

    public final PdfRenderer.RenderCallback callback;
    public final Bitmap bitmap;

    public FailureNotifier(PdfRenderer.RenderCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // A page that could not be decrypted is handled as a failed render.
        new ErrorNotifier(callback, bitmap).run();
    }

}
