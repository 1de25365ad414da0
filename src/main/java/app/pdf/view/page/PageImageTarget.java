/*
 * A Glide target that receives the bitmap of a DoublePageView's first page. For a pair it stores
 * the bitmap and waits for PreviewImageTarget's second one before refreshing. For a single page it
 * sets the bitmap as the view's image and installs the overlay renderers. Failed loads are retried
 * on the main thread after one second while the view's shared retries budget lasts. Every callback
 * stops once the view is released.
 */
package app.pdf.view.page;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import pdf.reader.util.DisplayUtils;
import app.pageview.overlay.EdgeShade;
import app.pageview.overlay.PageLayer;
import app.pageview.loader.BitmapLoader;
import pdf.reader.view.render.renderers.SparkRenderer;
import pdf.reader.view.render.renderers.media.MediaRenderer;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class PageImageTarget extends CustomTarget<Bitmap> {

    public final DoublePageView pageView;

    public PageImageTarget(final DoublePageView pageView) {
        super();
        this.pageView = pageView;
    }

    @Override
    public void onResourceReady(final Bitmap bitmap, final Transition<? super Bitmap> transition) {
        if (!pageView.released) {
            // Either target may finish first, so whichever one finds both bitmaps set calls
            // refresh.
            if (pageView.secondPage != null) {
                pageView.firstBitmap = bitmap;

                if (pageView.secondBitmap != null) {
                    DoublePageView.refresh(pageView);
                }
            } else {
                pageView.setImageDrawable(new BitmapDrawable(pageView.getResources(), bitmap));
                // The second argument is 5 when DisplayUtils reports the device as disconnected
                // and 4 otherwise.
                pageView.renderers.add(new BitmapLoader(1,
                        DisplayUtils.isDisconnected(pageView.getContext()) ? 5 : 4,
                        pageView.isCurrentPage()));
                pageView.renderers.add(new EdgeShade(Color.BLACK));

                // The link layer is added only when first-page links exist, and it is given both
                // link sets.
                if (pageView.firstPageLinks != null) {
                    pageView.renderers.add(new PageLayer(pageView.firstPageLinks,
                            pageView.secondPageLinks));
                }
                pageView.renderers.add(new SparkRenderer());
                pageView.renderers.add(new MediaRenderer(pageView.isCurrentPage()));

                // Invalidate so the new image and its renderers get drawn.
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onLoadFailed(final Drawable fallback) {
        if (pageView.released) {
            return;
        }

        final String tag = DoublePageView.TAG;

        Log.e(tag, "Failed to load bitmap at page " + pageView.firstPage.getLowDefUri().getPath());

        // retries is the budget shared with PreviewImageTarget. The post-decrement means a
        // value of 2 allows two retries and leaves -1 after the third failure.
        if (pageView.retries-- > 0) {
            Log.i(tag, "Try again...");
            pageView.reader.freeMemoryIfPossible();
            // Retry the load after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the delayed task runs, because the view may have been
                    // released or its target cleared during the delay.
                    if (!pageView.released && pageView.firstTarget != null) {
                        try {
                            // Any exception from building or starting the request is swallowed,
                            // which leaves the page without a bitmap.
                            final RequestBuilder<Bitmap> request = Glide.with(pageView.getContext()).asBitmap();
                            request.load(pageView.firstPage.getLowDefUri());
                            request.into(pageView.firstTarget);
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
