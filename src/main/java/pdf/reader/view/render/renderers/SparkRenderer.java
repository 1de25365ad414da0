package pdf.reader.view.render.renderers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.pageview.container.RenderContainer;
import app.pageview.overlay.PageLayer;

/**
 * Makes the boxes of a page flash for a moment, so the reader sees where they are. A
 * SparkAnimationTask starts it and moves it on; the flash fades in and out over DURATION.
 */
public class SparkRenderer implements RenderContainer.Renderer {
    public static final long DURATION = 1000L;

    public final Paint paint = new Paint();
    public volatile Set<Integer> boxHashes = new HashSet<>();
    public volatile float progress = 1.0f;
    private volatile long startTime;

    public SparkRenderer() {
        paint.setColor(0xffffd54f);
        paint.setStyle(Paint.Style.FILL);
    }

    public void start(int[] hashes) {
        Set<Integer> boxes = new HashSet<>();
        for (int hash : hashes) {
            boxes.add(hash);
        }
        boxHashes = boxes;
        startTime = System.currentTimeMillis();
        progress = 0.0f;
    }

    /**
     * Moves the flash on to now; false once it is over.
     */
    public boolean tick() {
        progress = Math.min(1.0f, (System.currentTimeMillis() - startTime) / (float) DURATION);
        return progress < 1.0f;
    }

    @Override
    public void draw(RenderContainer container, Canvas canvas) {
        if (progress >= 1.0f) {
            return;
        }
        paint.setAlpha(Math.round(140 * (float) Math.sin(Math.PI * progress)));
        for (RectF rect : boxRects(container, boxHashes)) {
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Where the boxes of the given hashes are drawn, from the container's box layer.
     */
    public static List<RectF> boxRects(RenderContainer container, Set<Integer> hashes) {
        List<RectF> rects = new ArrayList<>();
        RectF display = container.getDisplayRect();
        for (RenderContainer.Renderer renderer : container.getRenderers()) {
            if (renderer instanceof PageLayer) {
                for (PageLayer.PageTile tile : ((PageLayer) renderer).pages) {
                    if (hashes.contains(tile.boxHash)) {
                        RectF box = tile.boxBounds;
                        rects.add(new RectF(display.left + box.left * display.width(), display.top + box.top * display.height(),
                                display.left + box.right * display.width(), display.top + box.bottom * display.height()));
                    }
                }
            }
        }
        return rects;
    }
}
