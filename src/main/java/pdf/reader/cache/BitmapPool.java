package pdf.reader.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds bitmaps that share one size and config.
 */
public class BitmapPool {

    /**
     * Nothing in this class checks that pooled bitmaps match width, height and config.
     */
    public final List<Bitmap> pool = new ArrayList<Bitmap>();

    // Target bitmap properties
    public final int width;
    public final int height;
    public final Bitmap.Config config;

    public BitmapPool(int width, int height, Bitmap.Config config) {
        this.width = width;
        this.height = height;
        this.config = config;
    }

}
