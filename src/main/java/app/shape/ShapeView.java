/*
 * Fills, with one shared paint, whatever path its subclass builds on each draw; subclasses resolve
 * their Length props against the view's current size through the relativeOn helpers.
 */
package app.shape;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.facebook.react.bridge.ReactContext;

/**
 * A React Native view that fills the path its subclass gives.
 */
@SuppressLint("ViewConstructor")
public abstract class ShapeView extends View {

    /**
     * An anti-aliased black fill by default; subclasses may change it and receive it in getPath.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapeView(ReactContext reactContext) {
        super(reactContext);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    /**
     * Called on every draw, so the path follows the current size.
     */
    public abstract Path getPath(Canvas canvas, Paint paint);

    /**
     * A missing length is 0.
     */
    public double relativeOnWidth(Length length) {
        // Percentages are of the view's current width, which is 0 before layout.
        return length == null ? 0 : length.resolve(getWidth());
    }

    public double relativeOnHeight(Length length) {
        return length == null ? 0 : length.resolve(getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(getPath(canvas, paint), paint);
    }
}
