/*
 * Draws two bitmaps side by side as one drawable, such as a two-page spread. The constructor
 * measures both at the default density, scales the shorter one up to the taller height, and stores
 * the combined size as the intrinsic size. draw then splits the current bounds at the left page's
 * scaled width and stretches each bitmap into its part. One shared Paint carries the alpha and
 * color filter for both bitmaps.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class DualPageDrawable extends Drawable {

    public final Bitmap leftBitmap;
    public final Bitmap rightBitmap;
    public final Rect leftBounds;
    public final Rect rightBounds;
    public final Paint paint;
    /**
     * leftWidth and height hold the left page size, and rightWidth and rightHeight the right page
     * size, all after height equalisation, so height equals rightHeight once the constructor
     * returns.
     */
    public float leftWidth;
    public float height;
    public float rightWidth;
    public float rightHeight;
    public int intrinsicWidth;
    public int intrinsicHeight;

    public DualPageDrawable(Bitmap leftBitmap, Bitmap rightBitmap) {
        this.leftBounds = new Rect();
        this.rightBounds = new Rect();
        this.paint = new Paint();
        this.leftBitmap = leftBitmap;
        this.rightBitmap = rightBitmap;
        // Both pages are measured at the default density (160), so bitmaps with different densities
        // compare directly; width 800 at density 320 becomes 400.
        this.leftWidth = leftBitmap.getScaledWidth(DisplayMetrics.DENSITY_DEFAULT);
        this.height = leftBitmap.getScaledHeight(DisplayMetrics.DENSITY_DEFAULT);
        this.rightWidth = rightBitmap.getScaledWidth(DisplayMetrics.DENSITY_DEFAULT);
        this.rightHeight = rightBitmap.getScaledHeight(DisplayMetrics.DENSITY_DEFAULT);
        // scale the shorter page up so both pages share the same height
        if (this.height < this.rightHeight) {
            float scale = this.rightHeight / this.height;
            this.leftWidth *= scale;
            this.height *= scale;
        } else if (this.height > this.rightHeight) {
            // For a 100×200 left page and a 150×100 right page, the right page is scaled by 2 to
            // 300×200, giving an intrinsic size of 400×200.
            float scale = this.height / this.rightHeight;
            this.rightWidth *= scale;
            this.rightHeight *= scale;
        }

        this.intrinsicWidth = Math.round(this.leftWidth + this.rightWidth);
        this.intrinsicHeight = Math.round(this.height);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        // The left page keeps its aspect ratio relative to the bounds height: the 400×200 case
        // above drawn into 200×100 bounds puts the edge 100*100/200 = 50 past bounds.left. The
        // right page only takes what is left, so it keeps its own ratio only when the bounds keep
        // the intrinsic aspect.
        int leftEdge = Math.round(this.leftWidth * bounds.height() / this.height + bounds.left);
        // The right bitmap spans from leftEdge, where the left page ends, to bounds.right. For
        // 240×150 bounds at the origin, the edge is 120.
        this.leftBounds.set(bounds.left, bounds.top, leftEdge, bounds.bottom);
        canvas.drawBitmap(this.leftBitmap, null, this.leftBounds, this.paint);
        this.rightBounds.set(leftEdge, bounds.top, bounds.right, bounds.bottom);
        canvas.drawBitmap(this.rightBitmap, null, this.rightBounds, this.paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return this.intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.intrinsicWidth;
    }

    @Override
    public int getOpacity() {
        // Opacity follows only the paint alpha: 255 is opaque, 0 is transparent and any other
        // value is translucent.
        return this.paint.getAlpha() == 255 ? PixelFormat.OPAQUE : (this.paint.getAlpha() == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT);
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
