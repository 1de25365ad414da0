package app.pdf.view.page;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import e.e.a.g_2;

/**
 * Receives the second page's bitmap for a spread.
 */
public class PreviewImageTarget extends e.e.a.p.h.c_2<Bitmap> {

    public final DoublePageView pageView;

    public PreviewImageTarget(final DoublePageView pageView) {
        super();
        this.pageView = pageView;
    }

    @Override
    public void b(final Bitmap bitmap, final e.e.a.p.i.b_2 transition) {
        if (!pageView.released) {
            // Stored, and the spread redraws only once the first bitmap is present too.
            pageView.secondBitmap = bitmap;

            if (pageView.firstBitmap != null) {
                DoublePageView.refresh(pageView);
            }
        }
    }

    @Override
    public void d(final Drawable fallback) {
        if (pageView.released) {
            return;
        }

        final String tag = DoublePageView.TAG;

        Log.e(tag, "Failed to load bitmap at page " + pageView.secondPage.getSource().getPath());

        // Draws on the same spacing budget as PageImageTarget. Here it is decremented only when a
        // retry happens, so it stops at 0.
        if (pageView.spacing > 0) {
            Log.i(tag, "Try again...");
            --pageView.spacing;
            // Retry the load after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the view may be released during the delay.
                    if (!pageView.released && pageView.secondTarget != null) {
                        try {
                            final g_2<Bitmap> request = e.e.a.b_2.e(pageView.getContext()).i();
                            request.q(pageView.secondPage.getSource());
                            request.p(pageView.secondTarget);
                        } catch (final Exception ignored) {
                        }
                    }
                }
            }, 1000);
        }
    }
}
