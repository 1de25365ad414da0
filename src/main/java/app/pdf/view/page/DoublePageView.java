/*
 * Shows one PDF page, or two pages side by side, in a zoomable image container. On the first
 * measure while its reader is the current one, it records the view size and builds link tiles from
 * each page's boxes. It also sets the zoom limits, shows a white placeholder sized to the combined
 * pages, and starts low-definition Glide bitmap loads. refresh stacks the overlay renderers, and
 * onComplete releases them once. hitTest maps a touch to a page and a fractional point, using the
 * same layout math as the placeholder. onDraw paints the fast-scroll handle animation over the
 * view that holds the current page.
 */
package app.pdf.view.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;

import app.drawable.DualPageDrawable;
import app.drawable.SizedColorDrawable;
import app.material.data.Page;
import app.page.box.PageBox;
import app.pageview.container.RenderContainer;
import app.pageview.loader.BitmapLoader;
import app.pageview.loader.Dimens;
import app.pageview.overlay.EdgeShade;
import app.pageview.overlay.PageLayer;
import app.reader.scroll.FastScrollHandle;
import pdf.reader.util.DisplayUtils;
import pdf.reader.util.TaskCallback;
import pdf.reader.view.render.renderers.SparkRenderer;
import pdf.reader.view.render.renderers.media.MediaRenderer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;

import java.util.ArrayList;
import java.util.List;

public class DoublePageView extends RenderContainer implements TaskCallback {

    public static final String TAG = DoublePageView.class.getSimpleName();
    public final PdfReader reader;

    public final Page firstPage;
    public final Page secondPage;

    public Bitmap firstBitmap;
    public Bitmap secondBitmap;

    /**
     * Both are -1 until onMeasure records the measured size; hitTest fits the pages into these
     * values.
     */
    public int viewWidth = -1, viewHeight = -1;

    /**
     * Created in onMeasure for each page that is present and passed to Glide as the destinations
     * of the low-definition loads.
     */
    public CustomTarget<Bitmap> firstTarget, secondTarget;

    /**
     * Built in onMeasure from each page's boxes; refresh adds a PageLayer only when firstPageLinks
     * is non-null, so a view holding only a second page gets no link layer.
     */
    public List<PageLayer.PageTile> firstPageLinks;
    public List<PageLayer.PageTile> secondPageLinks;

    /**
     * Set by the first onComplete so that later calls return without touching the renderers again.
     */
    public boolean released = false;

    public int retries = 3;

    public DoublePageView(Context context, PdfReader reader, final Page firstPage, final Page secondPage) {
        super(context);
        this.reader = reader;
        this.firstPage = firstPage;
        this.secondPage = secondPage;
    }

    /**
     * The combined drawable is set only once both bitmaps exist. Renderers are appended in draw
     * order: loader, edge shade, the link layer, then the box sparks and media frames.
     */
    public static void refresh(DoublePageView view) {
        if (view.firstBitmap != null && view.secondBitmap != null) {
            view.setImageDrawable(new DualPageDrawable(view.firstBitmap, view.secondBitmap));
        }
        // The second argument follows the same disconnected check that picks the Dimens.dp(5) or
        // Dimens.dp(4) maximum zoom in onMeasure.
        final RenderContainer.Renderer loader = new BitmapLoader(1, DisplayUtils.isDisconnected(view.getContext()) ? 5 : 4, view.isCurrentPage());
        view.renderers.add(loader);
        final RenderContainer.Renderer mask = new EdgeShade(Color.BLACK);
        view.renderers.add(mask);
        if (view.firstPageLinks != null) {
            final RenderContainer.Renderer layer = new PageLayer(view.firstPageLinks, view.secondPageLinks);
            view.renderers.add(layer);
        }
        view.renderers.add(new SparkRenderer());
        view.renderers.add(new MediaRenderer(view.isCurrentPage()));
        view.invalidate();
    }

    @Override
    public void onComplete() {
        if (released) {
            return;
        }
        released = true;
        // Iterates over a copy because each renderer is removed from this.renderers inside the
        // loop, and removing from the list being iterated would break the iteration.
        for (final RenderContainer.Renderer renderer : new ArrayList<>(getRenderers())) {
            if (renderer instanceof TaskCallback) {
                ((TaskCallback) renderer).onComplete();
            }
            this.renderers.remove(renderer);
        }
    }

    /**
     * Undoes the zoom by subtracting the translation and dividing by the X scale, which is also
     * applied to Y; with scale 2 and translation -100, x=300 gives px=200. Returns null when the
     * point falls outside the fitted pages.
     */
    public Hit hitTest(float x, float y) {
        final Matrix imgMatrix = getAttacher().zoomMatrix;
        final float[] matrixValues = new float[9];
        imgMatrix.getValues(matrixValues);
        final float scale = matrixValues[Matrix.MSCALE_X];
        final float translationX = matrixValues[Matrix.MTRANS_X];
        final float translationY = matrixValues[Matrix.MTRANS_Y];
        final float px = (x - translationX) / scale;
        final float py = (y - translationY) / scale;
        final Hit result = new Hit();

        // If it has Second page
        if (hasSecondPage() && firstPage != null && secondPage != null) {
            float firstWidth = firstPage.info.width;
            float firstHeight = firstPage.info.height;
            float secondWidth = secondPage.info.width;
            float secondHeight = secondPage.info.height;
            // Scales the shorter page up to the taller page's height, keeping its aspect. For
            // example, first 600x800 and second 500x1000 give hRatio 1.25, and first becomes
            // 750x1000.
            if (firstHeight < secondHeight) {
                float hRatio = secondHeight / firstHeight;
                firstHeight = firstHeight * hRatio;
                firstWidth = firstWidth * hRatio;
            } else if (firstHeight > secondHeight) {
                float hRatio = firstHeight / secondHeight;
                secondHeight = secondHeight * hRatio;
                secondWidth = secondWidth * hRatio;
            }
            // Fits the combined spread into the view. For example, pages 600x800 and 400x800 in a
            // 1000x1000 view give wRatio 1.0 and hRatio 1.25, so ratio is 1.0, cx is 0 and cy is
            // 100.
            float wRatio = viewWidth / (firstWidth + secondWidth);
            float hRatio = viewHeight / firstHeight;
            float ratio = Math.min(wRatio, hRatio);
            float firstPageWidth = firstWidth * ratio;
            float firstPageHeight = firstHeight * ratio;
            float secondPageWidth = secondWidth * ratio;
            float secondPageHeight = secondHeight * ratio;
            float contentWidth = firstPageWidth + secondPageWidth;
            float cx = (viewWidth - contentWidth) / 2;
            float cy = (viewHeight - firstPageHeight) / 2;
            if (px < cx || px > (cx + contentWidth) || py < cy || py > (cy + firstPageHeight)) {
                return null;
            }
            // Points at or past the first page's right edge belong to the second page. Each
            // coordinate becomes a 0 to 1 fraction of that page. In the example above, px=800 and
            // py=500 give second-page x=(800-600)/400=0.5 and y=(500-100)/800=0.5.
            if (px >= cx + firstPageWidth) {
                result.page = secondPage;
                result.point.x = (px - cx - firstPageWidth) / secondPageWidth;
                result.point.y = (py - cy) / secondPageHeight;
            } else {
                result.page = firstPage;
                result.point.x = (px - cx) / firstPageWidth;
                result.point.y = (py - cy) / firstPageHeight;
            }
        }else {
            float pageWidth;
            float pageHeight;
            if (firstPage != null) {
                pageWidth = firstPage.info.width;
                pageHeight = firstPage.info.height;
            } else if (secondPage != null) {
                pageWidth = secondPage.info.width;
                pageHeight = secondPage.info.height;
            } else {
                pageWidth = 1;
                pageHeight = 1;
            }
            float wRatio = viewWidth / pageWidth;
            float hRatio = viewHeight / pageHeight;
            float ratio = Math.min(wRatio, hRatio);
            float scaledWidth = pageWidth*ratio;
            float scaledHeight = pageHeight*ratio;
            float cx = (viewWidth - scaledWidth) / 2;
            float cy = (viewHeight - scaledHeight) / 2;
            if (px < cx || px > (cx + scaledWidth) || py < cy || py > (cy + scaledHeight)) {
                return null;
            }
            result.page = firstPage!=null?firstPage:secondPage;
            result.point.x = (px - cx) / scaledWidth;
            result.point.y = (py - cy) / scaledHeight;
        }
        return result;
    }

    /**
     * True when either page's index equals the reader view's current index; any throwable is
     * printed and treated as false.
     */
    public boolean isCurrentPage() {
        try {
            if (reader.getReaderView() == null) return false;
            int index = reader.getReaderView().getCurrentPageIndex();
            if ((firstPage == null || firstPage.index != index) && (secondPage == null || secondPage.index != index))
                return false;
            else
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasSecondPage() {
        return secondPage != null;
    }

    public Page getFirstPage() {
        return firstPage;
    }

    public Page getSecondPage() {
        return secondPage;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Views belonging to a reader that is not the current one draw only their base content.
        if (PdfReader.getCurrentReader() != reader)
            return;

        if (isCurrentPage() && reader.getReaderView()!=null) {
            FastScrollHandle scroll = reader.getReaderView().scrollHelper;

            // The handle animates in three phases: startTime to hideDelay grows it, hideDelay to
            // lastUpdateTime draws the arc, and lastUpdateTime to fadeTime fades it; each progress
            // value is clamped to 0 to 1.
            if (scroll != null && scroll.locked) {
                double now = System.currentTimeMillis();
                // Growth of the handle when appearing.
                // Range: 0 to +1
                float fadeinProgress = (float) Math.min(1, Math.max(0, (now - scroll.startTime) / (double) (scroll.hideDelay - scroll.startTime)));
                // Progress of the arc drawn around the handle.
                // Range: 0 to +1
                float fadeoutProgress = (float) Math.min(1, Math.max(0, (now - scroll.hideDelay) / (double) (scroll.lastUpdateTime - scroll.hideDelay)));
                // Progress of the final fade of the handle.
                // Range: 0 to +1
                float shrinkProgress = (float) Math.min(1, Math.max(0, (now - scroll.lastUpdateTime) / (double) (scroll.fadeTime - scroll.lastUpdateTime)));
                // Eases the growth so it slows near the end: t=0.5 becomes (2-0.5)*0.5=0.75.
                fadeinProgress = (2 - fadeinProgress) * fadeinProgress;

                // The shrink progress is subtracted when keepVisible is set and added otherwise.
                // With fadein 1 and shrink 0.5, the size is 0.5 with keepVisible and 1.5 without,
                // times handleSize.
                float sizeProgress = fadeinProgress + (scroll.keepVisible ? -1 * shrinkProgress : 1 * shrinkProgress);

                int radius = Math.round(sizeProgress * scroll.handleSize);

                scroll.updateBounds(radius);

                if (fadeinProgress < 1) {
                    scroll.strokePaint.setAlpha(255);
                    scroll.fillPaint.setAlpha(130);
                } else if (fadeoutProgress < 1 && !scroll.keepVisible) {
                    scroll.strokePaint.setAlpha(255);
                    scroll.fillPaint.setAlpha(130);
                } else if (shrinkProgress < 1) {
                    // The cancel action is cleared before posting, so it runs once, 50 ms later,
                    // rather than on every frame of the fade.
                    Runnable cancelAction = scroll.cancelAction;
                    if (cancelAction != null) {
                        scroll.cancelAction = null;
                        scroll.handler.postDelayed(cancelAction, 50);
                    }
                    // Both alphas drop linearly with shrink progress; at 0.5, the stroke becomes
                    // 128 and the fill 65.
                    scroll.strokePaint.setAlpha(Math.round(255 - (255 * shrinkProgress)));
                    scroll.fillPaint.setAlpha(Math.round(130 - (130 * shrinkProgress)));
                } else {
                    // Once every phase has finished, unlocking stops the handle from being drawn
                    // on later frames.
                    scroll.locked = false;
                }

                canvas.drawCircle(scroll.centerX, scroll.centerY, radius, scroll.fillPaint);
                if (fadeoutProgress > 0 && !scroll.keepVisible) {
                    // The arc starts at 270 degrees, the top, and sweeps clockwise in proportion
                    // to fadeoutProgress, so 0.25 draws a quarter circle.
                    canvas.drawArc(scroll.bounds, 270, fadeoutProgress * 360, false, scroll.strokePaint);
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Views of a reader that is not the current one are measured normally without any setup.
        if (PdfReader.getCurrentReader() != reader){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Setup runs only while the size is unrecorded; once viewWidth and viewHeight are set,
        // later measures skip the placeholder, link tiles and bitmap loads.
        if (viewWidth == -1 || (viewHeight == -1 && width > 0 && height > 0)) {
            viewWidth = width;
            viewHeight = height;
            setMinimumScale(1);
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            setBackgroundColor(Color.BLACK);

            if (secondPage != null) {
                secondPageLinks = new ArrayList<>();
                // The boxes are copied into an array before the loop, so the tiles are built from
                // a snapshot of the list.
                final PageBox[] boxes = secondPage.loader.boxes.toArray(new PageBox[secondPage.loader.boxes.size()]);
                for (PageBox box : boxes) {
                    secondPageLinks.add(new PageLayer.PageTile(getContext().getResources(), box.hashCode(), box.getBounds(), box.thumbnailPath, box.externalImagePath, box.iconResId, box.getIconBounds()));
                }
            }
            if (firstPage != null) {
                firstPageLinks = new ArrayList<>();
                final PageBox[] boxes = firstPage.loader.boxes.toArray(new PageBox[firstPage.loader.boxes.size()]);
                for (PageBox box : boxes) {
                    firstPageLinks.add(new PageLayer.PageTile(getContext().getResources(), box.hashCode(), box.getBounds(), box.thumbnailPath, box.externalImagePath, box.iconResId, box.getIconBounds()));
                }
            }

            // The medium zoom is (max - 1) * 0.5 of the chosen maximum, and the same disconnected
            // check picks the maximum used by the BitmapLoader in refresh.
            if (DisplayUtils.isDisconnected(this.getContext())) {
                this.setMaximumScale(Dimens.dp(5));
                this.setMediumScale((Dimens.dp(5) - 1) * 0.5F);
            } else {
                this.setMaximumScale(Dimens.dp(4));
                this.setMediumScale((Dimens.dp(4) - 1) * 0.5F);
            }
            if (firstPage != null || secondPage != null) {
                if (firstPage != null && secondPage != null) {
                    float firstWidth = firstPage.info.width;
                    float firstHeight = firstPage.info.height;
                    float secondWidth = secondPage.info.width;
                    float secondHeight = secondPage.info.height;
                    // Uses the same height equalizing as hitTest, so the placeholder's aspect
                    // matches the layout that hitTest assumes under FIT_CENTER.
                    if (firstHeight < secondHeight) {
                        float hRatio = secondHeight / firstHeight;
                        firstHeight = firstHeight * hRatio;
                        firstWidth = firstWidth * hRatio;
                    } else if (firstHeight > secondHeight) {
                        float hRatio = firstHeight / secondHeight;
                        secondHeight = secondHeight * hRatio;
                        secondWidth = secondWidth * hRatio;
                    }
                    // The white placeholder is sized to the combined spread, so the view lays out
                    // at its final proportions before any bitmap arrives.
                    SizedColorDrawable drawable = new SizedColorDrawable(Color.WHITE, Math.round(firstWidth + secondWidth), Math.round(firstHeight));
                    setImageDrawable(drawable);
                }else if (firstPage == null) {
                    SizedColorDrawable drawable = new SizedColorDrawable(Color.WHITE, Math.round(secondPage.info.width), Math.round(secondPage.info.height));
                    setImageDrawable(drawable);
                }else {
                    SizedColorDrawable drawable = new SizedColorDrawable(Color.WHITE, Math.round(firstPage.info.width), Math.round(firstPage.info.height));
                    setImageDrawable(drawable);
                }
                // The first page loads into a PageImageTarget and the second into a
                // PreviewImageTarget, each from the page's low-definition URI.
                if (firstPage != null) {
                    firstTarget = new PageImageTarget(this);
                    RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap();
                    request.load(firstPage.getLowDefUri());
                    request.into(firstTarget);
                }
                if (secondPage != null) {
                    secondTarget = new PreviewImageTarget(this);
                    RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap();
                    request.load(secondPage.getLowDefUri());
                    request.into(secondTarget);
                }
            }
        }
        // Called on every path so the container always completes its own measurement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Result of hitTest: the touched page, or null when no page exists, plus the touch position as
     * fractions of that page's width and height.
     */
    public static class Hit {
        public Page page = null;
        public PointF point = new PointF(0, 0);

        @Override
        public String toString() {
            return "x=" + point.x + " y=" + point.y + " page=" + (page != null ? page.label : "null");
        }
    }
}
