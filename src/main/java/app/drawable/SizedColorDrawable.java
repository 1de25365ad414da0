/*
 * A solid color drawable that reports a fixed intrinsic width and height given at construction, so
 * views that measure content by intrinsic size reserve that space even though only a color is
 * painted.
 */
package app.drawable;

import android.graphics.drawable.ColorDrawable;

public final class SizedColorDrawable extends ColorDrawable {

    public final int intrinsicWidth;
    public final int intrinsicHeight;

    public SizedColorDrawable(int color, int width, int height) {
        super(color);
        this.intrinsicWidth = width;
        this.intrinsicHeight = height;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

}
