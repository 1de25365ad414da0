/*
 * An ImageView that hands its fitting and zooming to an ImageAttacher and, after drawing its
 * image, runs every Renderer in its list on the same canvas. The attacher is made in the
 * constructor and also serves as the zoom controller. Drawable and scale-type changes are passed
 * to it so that it refits the image. Renderers read the attacher's scale and display matrix to
 * place what they draw over the zoomed image.
 */
package app.pageview.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import app.photo.zoom.view.ImageAttacher;
import pdf.reader.view.render.core.ZoomController;

/**
 * An image view that fits its drawable, zooms it by pinch and double tap, and draws its renderers
 * over the image, in list order.
 */
public class RenderContainer extends ImageView {

    /**
     * Public and mutable: callers add renderers directly, and a later renderer draws over an
     * earlier one.
     */
    public final List<Renderer> renderers = new ArrayList<>();
    public final ImageAttacher attacher;
    public final ZoomController zoomController;

    public RenderContainer(Context context) {
        super(context);
        attacher = new ImageAttacher(this);
        // The same object as attacher, seen through its ZoomController interface.
        zoomController = attacher;
    }

    public List<Renderer> getRenderers() {
        return renderers;
    }

    public ImageAttacher getAttacher() {
        return attacher;
    }

    public float getScale() {
        return attacher.getScale();
    }

    /**
     * Where the image is drawn, in view coordinates.
     */
    public RectF getDisplayRect() {
        return attacher.getDisplayRect();
    }

    public void setMinimumScale(float scale) {
        // Only stored: the current zoom is left as it is until the next pinch or double tap.
        attacher.minimumScale = scale;
    }

    public void setMediumScale(float scale) {
        attacher.mediumScale = scale;
    }

    public void setMaximumScale(float scale) {
        attacher.maximumScale = scale;
    }

    /**
     * The attacher always fits the drawable, centred, and lays its zoom over it.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // The attacher's constructor sets the MATRIX scale type while this field is still null, so
        // that first call reaches ImageView; later calls only refit the current drawable.
        if (attacher == null) {
            super.setScaleType(scaleType);
        } else {
            attacher.update(getDrawable());
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The check covers any call made before the constructor has assigned the attacher.
        if (attacher != null) {
            // Refitting drops any zoom, so a new drawable always starts at scale 1.
            attacher.update(drawable);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A copy is iterated, so a renderer may add or remove renderers while drawing without
        // breaking the loop.
        for (Renderer renderer : new ArrayList<>(renderers)) {
            renderer.draw(this, canvas);
        }
    }

    /**
     * Draws over the image of a container.
     */
    public interface Renderer {
        void draw(RenderContainer container, Canvas canvas);
    }
}
