/*
 * A Glide target for the second page of a paired DoublePageView. It stores the bitmap and triggers
 * DoublePageView.refresh once PageImageTarget has delivered the first one. Load failures are
 * retried after one second on the main thread, spending the retries budget shared with the
 * first-page target. Nothing happens once the view is released.
 */
package app.pdf.view.page;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class PreviewImageTarget extends CustomTarget<Bitmap> {

    public final DoublePageView pageView;

    public PreviewImageTarget(final DoublePageView pageView) {
        super();
        this.pageView = pageView;
    }

    @Override
    public void onResourceReady(final Bitmap bitmap, final Transition<? super Bitmap> transition) {
        if (!pageView.released) {
            // Stored even while the first bitmap is pending; PageImageTarget then calls refresh
            // when its bitmap arrives.
            pageView.secondBitmap = bitmap;

            if (pageView.firstBitmap != null) {
                DoublePageView.refresh(pageView);
            }
        }
    }

    @Override
    public void onLoadFailed(final Drawable fallback) {
        if (pageView.released) {
            return;
        }

        final String tag = DoublePageView.TAG;

        Log.e(tag, "Failed to load bitmap at page " + pageView.secondPage.getLowDefUri().getPath());

        // Draws on the same retry budget as PageImageTarget. Here it is decremented only when a
        // retry happens, so it stops at 0.
        if (pageView.retries > 0) {
            Log.i(tag, "Try again...");
            --pageView.retries;
            // Retry the load after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the delayed task runs, since the view may have been
                    // released during the delay.
                    if (!pageView.released && pageView.secondTarget != null) {
                        try {
                            // Exceptions are swallowed, so a failed retry leaves secondBitmap
                            // unset and refresh never runs.
                            final RequestBuilder<Bitmap> request = Glide.with(pageView.getContext()).asBitmap();
                            request.load(pageView.secondPage.getLowDefUri());
                            request.into(pageView.secondTarget);
                        } catch (final Exception ignored) {
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onLoadCleared(@Nullable final Drawable placeholder) {
        // The bitmap stays with the view, which is dropped with its pager.
    }
}
