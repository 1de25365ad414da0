/*
 * Keeps two matrices and draws their product. baseMatrix fits the drawable once per update, and
 * zoomMatrix holds pinch, pan and double-tap changes in view coordinates. Every change to
 * zoomMatrix goes through apply, which clamps the image to the view and gives the product to the
 * ImageView as its image matrix. The touch listener feeds both gesture detectors, and the layout
 * listener refits on a resize. update also records the fitted image's offset and overhang for
 * callers such as tile drawing.
 */
package app.photo.zoom.view;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import pdf.reader.view.render.core.ZoomController;

/**
 * Makes an image view zoomable: the drawable is fitted to the view, centred (the base matrix), and a zoom
 * matrix in view coordinates is laid over it, changed by pinch, double tap (minimum, medium,
 * maximum scale in turn) and drags while zoomed. A single tap clicks the image view.
 */
public class ImageAttacher implements ZoomController, View.OnTouchListener, View.OnLayoutChangeListener {

    public final ImageView imageView;
    /**
     * When false, touches pass through and no gesture runs.
     */
    public boolean enabled = true;
    public AttacherCallback callback;

    /**
     * Double tap steps through these three, and a pinch keeps the scale between minimum and
     * maximum.
     */
    public float minimumScale = 1.0f;
    public float mediumScale = 1.75f;
    public float maximumScale = 3.0f;

    /**
     * Set by update to fit the drawable, centred; it stays identity when no fit can be made.
     */
    public final Matrix baseMatrix = new Matrix();
    /**
     * The zoom in view coordinates: identity when the image is shown fitted.
     */
    public final Matrix zoomMatrix = new Matrix();
    /**
     * The zoom that is drawn; it is the zoom matrix itself, kept within bounds.
     */
    public final Matrix displayMatrix = zoomMatrix;

    /**
     * The fitted image's offset in the view, and its size less the view's size.
     */
    public float translateX, translateY;
    public float extraWidth, extraHeight;

    /**
     * baseMatrix followed by zoomMatrix, rebuilt by apply and handed to the view; getDisplayRect
     * reads it.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch rectangle reused by update.
     */
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * The running zoom animation, cancelled before any new zoom or reset.
     */
    private ValueAnimator zoomAnimator;

    public ImageAttacher(final ImageView imageView) {
        this.imageView = imageView;
        // The image matrix set in apply is used only under MATRIX. In RenderContainer this call
        // reaches ImageView itself, because attacher is still unassigned there.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // The factor is clamped so that the new scale stays in range: at scale 2.8 with
                // maximum 3, a factor of 1.2 becomes 3/2.8, about 1.07.
                float factor = Math.max(minimumScale / scale, Math.min(maximumScale / scale, detector.getScaleFactor()));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No panning while a pinch is under way or when the image is not zoomed in.
                if (scaleDetector.isInProgress() || getScale() <= minimumScale) {
                    return false;
                }
                // The distance is the previous position minus the current one, so the matrix moves
                // by its negative to follow the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                // At a horizontal edge the pager behind may take the drag.
                RectF shown = getDisplayRect();
                // A negative distanceX is a rightward drag; once the left edge is at or inside the
                // view there is nothing more to show that way, and the same holds for the right
                // edge.
                boolean atEdge = (distanceX < 0 && shown.left >= 0) || (distanceX > 0 && shown.right <= imageView.getWidth());
                ViewParent parent = imageView.getParent();
                if (atEdge && parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                float scale = getScale();
                // Cycles the zoom around the tapped point: with the defaults 1, 1.75 and 3, scale
                // 1 goes to 1.75, 1.75 goes to 3, and 3 goes back to 1.
                float target = scale < mediumScale ? mediumScale : scale < maximumScale ? maximumScale : minimumScale;
                zoomTo(target, event.getX(), event.getY(), true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                imageView.performClick();
                return true;
            }
        });
    }

    /**
     * The zoom scale: 1 when the image is shown fitted.
     */
    public float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // Only the x scale is read; zoomMatrix is only ever scaled uniformly and translated, so
        // the x scale equals the y scale.
        return values[Matrix.MSCALE_X];
    }

    /**
     * The drawable's bounds as drawn, in view coordinates.
     */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        RectF shown = new RectF();
        if (drawable != null) {
            // Reflects drawMatrix as last set by apply; the rectangle is empty when there is no
            // drawable.
            shown.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(shown);
        }
        return shown;
    }

    /**
     * Fits the drawable to the view again and drops any zoom.
     */
    public void update(Drawable drawable) {
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        baseMatrix.reset();
        // A missing drawable or a view not yet laid out leaves the base matrix as identity and the
        // offsets as they were.
        if (drawable != null && viewWidth > 0 && viewHeight > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            // For example, a 500 by 500 drawable in a 1000 by 800 view is scaled by 1.6 to 800 by
            // 800, giving translateX 100, translateY 0, extraWidth -200 and extraHeight 0.
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
            baseMatrix.mapRect(rect, source);
            translateX = rect.left;
            translateY = rect.top;
            extraWidth = rect.width() - viewWidth;
            extraHeight = rect.height() - viewHeight;
        }
        // Any zoom is dropped, because it was relative to the old fit.
        reset();
    }

    /**
     * Shows the image fitted, at scale 1.
     */
    public void reset() {
        if (zoomAnimator != null) {
            // Otherwise a running animation would go on scaling the reset matrix.
            zoomAnimator.cancel();
        }
        zoomMatrix.reset();
        apply();
    }

    @Override
    public void zoomTo(float scale, boolean animate) {
        // Focused on the view's centre.
        zoomTo(scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f, animate);
    }

    public void zoomTo(final float scale, final float focusX, final float focusY, boolean animate) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        if (!animate) {
            // A relative factor, since postScale multiplies the current scale.
            float factor = scale / getScale();
            zoomMatrix.postScale(factor, factor, focusX, focusY);
            apply();
            return;
        }
        final float startScale = getScale();
        zoomAnimator = ValueAnimator.ofFloat(0, 1);
        zoomAnimator.setDuration(200);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Each frame scales by the ratio of the interpolated target to the current scale,
                // so the frames multiply up to the target: from 1 to 1.75, the halfway frame
                // brings the scale to 1.375.
                float factor = (startScale + (scale - startScale) * value) / getScale();
                zoomMatrix.postScale(factor, factor, focusX, focusY);
                apply();
            }
        });
        zoomAnimator.start();
    }

    /**
     * Keeps the zoomed image over the view (centred where it is smaller) and shows it.
     */
    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF shown = getDisplayRect();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // An image narrower than the view is centred; a wider one has any gap at either edge
        // closed. For example, a view 1000 wide with the image shown 800 wide at left 150 gives dx
        // -50.
        float dx = shown.width() <= viewWidth ? (viewWidth - shown.width()) / 2 - shown.left
                : shown.left > 0 ? -shown.left : shown.right < viewWidth ? viewWidth - shown.right : 0;
        float dy = shown.height() <= viewHeight ? (viewHeight - shown.height()) / 2 - shown.top
                : shown.top > 0 ? -shown.top : shown.bottom < viewHeight ? viewHeight - shown.bottom : 0;
        // The correction goes into zoomMatrix too, so it carries into the next gesture.
        zoomMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!enabled || imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && imageView.getParent() != null) {
            // While zoomed, drags pan the image instead of turning the page.
            imageView.getParent().requestDisallowInterceptTouchEvent(getScale() > minimumScale);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Every event is consumed, so both detectors see the whole gesture.
        return true;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change refits; a move at the same size keeps the zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update(imageView.getDrawable());
        }
    }
}
