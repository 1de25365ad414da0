package pdf.reader.view;

import android.content.Context;
import android.view.GestureDetector;

/**
 * The reader view's gesture detector: taps, long presses, scrolls and flings go to its listener.
 */
public class ReaderGestureDetector extends GestureDetector {

    public ReaderGestureDetector(ReaderView view, Context context, ReaderGestureListener listener) {
        super(context, listener);
    }
}
