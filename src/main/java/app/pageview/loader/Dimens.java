/*
 * Each draw call is also the update step. It reads the container's size, fitted margins and zoom,
 * and works out which tiles the current view needs. It then reuses tiles already held under the
 * same key, queues new ones, releases the rest and paints every loaded tile. Subclasses supply
 * release. The draw pass requires the container to be a DoublePageView and this object to be a
 * BitmapLoader, as it casts both. The tile map is owned by the draw pass, which replaces its
 * contents on every frame.
 */
package app.pageview.loader;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import app.material.data.Page;
import app.pageview.container.RenderContainer;
import app.pdf.view.page.DoublePageView;
import pdf.reader.util.CallbackQueue;
import pdf.reader.util.DisplayUtils;

/**
 * The hi-res tile grid of a zoomed page. While the page is zoomed, the visible part of the page
 * is cut into tiles of tileSize pixels at the zoom level that the scale needs; each tile is queued
 * for loading on BitmapLoader.queue, drawn once loaded and released once out of view. Tile bounds
 * are in the view's coordinates at scale 1; the margins place the fitted page image in the view.
 */
public abstract class Dimens implements RenderContainer.Renderer {
    /**
     * Tile edge in bitmap pixels; the tile's size in scale-1 coordinates shrinks as the zoom level
     * grows.
     */
    public static final int tileSize = 256;

    /**
     * Bounds for the zoom level that draw picks from the scale.
     */
    public final int minZoom;
    public final int maxZoom;
    /**
     * A loader made for the page in view queues its tiles before the others.
     */
    public final boolean onCurrentPage;

    /**
     * Set on every draw; it is null before the first draw, so update does nothing until then.
     */
    public RenderContainer view;
    public int viewWidth;
    public int viewHeight;
    /**
     * Copied from the attacher on each draw: left and top are the fitted image's offset, while
     * right and bottom are its size less the view's, which may be negative.
     */
    public float leftMargin;
    public float topMargin;
    public float rightMargin;
    public float bottomMargin;

    /**
     * Tiles of the last draw, keyed by zoom, page part, column and row.
     */
    public final Map<Long, TileState> tiles = new HashMap<>();

    public Dimens(int minZoom, int maxZoom, boolean onCurrentPage) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.onCurrentPage = onCurrentPage;
    }

    /**
     * The rendering scale of a zoom level, relative to the fitted page: level 1 is 1, and each
     * level doubles it.
     */
    public static float scaleFor(int zoom) {
        // For example, zoom 3 gives 4.
        return (float) Math.pow(2, zoom - 1);
    }

    /**
     * Density-independent pixels to pixels.
     */
    public static float dp(float value) {
        return value * DisplayUtils.getDisplayMetrics().density;
    }

    /**
     * Called for each tile that leaves the view, after its ready flag is cleared.
     */
    public abstract void release(TileState state);

    /**
     * Redraws the view, to show tiles that have loaded.
     */
    public void update() {
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void draw(RenderContainer container, Canvas canvas) {
        // Everything is refreshed from the container each frame, so a resize or refit is picked up
        // with no other call.
        view = container;
        ((BitmapLoader) this).pagerView = (DoublePageView) container;
        viewWidth = container.getWidth();
        viewHeight = container.getHeight();
        leftMargin = container.getAttacher().translateX;
        topMargin = container.getAttacher().translateY;
        rightMargin = container.getAttacher().extraWidth;
        bottomMargin = container.getAttacher().extraHeight;

        float scale = container.getScale();
        // Picks the smallest level whose scale covers the current one, clamped to
        // minZoom..maxZoom: scale 1.5 gives ceil(0.58) = 1 and zoom 2 (scale 2), scale 3 gives
        // zoom 3 (scale 4), and scale 1 gives zoom 1.
        int zoom = Math.max(minZoom, Math.min(maxZoom, 1 + (int) Math.ceil(Math.log(scale) / Math.log(2))));
        // The fitted page in scale-1 coordinates, where viewWidth + leftMargin + rightMargin is
        // the image's right edge: a view 1000 wide with the image fitted to 800 has left 100 and
        // right -200, giving 100..900.
        RectF page = new RectF(leftMargin, topMargin, viewWidth + leftMargin + rightMargin, viewHeight + topMargin + bottomMargin);
        // The view's rectangle, back in scale-1 coordinates, is the part of the page to cover.
        Matrix inverse = new Matrix();
        container.getAttacher().displayMatrix.invert(inverse);
        RectF visible = new RectF(0, 0, viewWidth, viewHeight);
        inverse.mapRect(visible);
        // intersect also shrinks visible to the on-screen part of the page. At scale 1.01 or
        // below, or when a page lacks a hi-def source, no tiles are wanted, and every held tile is
        // released.
        boolean wanted = scale > 1.01f && hasSource() && visible.intersect(page);

        // At zoom 3 a tile covers 64 scale-1 pixels, which a scale near 4 draws at about 256.
        float size = tileSize / scaleFor(zoom);
        Map<Long, TileState> shown = new HashMap<>();
        // A spread has a grid per page, both from the seam, so no tile crosses it: the page of a
        // tile is the one under its centre.
        RectF[] parts = {new RectF(page), null};
        Page second = ((DoublePageView) container).getSecondPage();
        if (second != null) {
            Page first = ((DoublePageView) container).getFirstPage();
            float height = Math.max(first.info.height, second.info.height);
            float firstWidth = first.info.width * height / first.info.height;
            // The seam splits the page in proportion to the two pages' widths once both are scaled
            // to a common height; two 600 by 800 pages split it in half.
            parts[0].right = page.left + page.width() * firstWidth / (firstWidth + second.info.width * height / second.info.height);
            parts[1] = new RectF(parts[0].right, page.top, page.right, page.bottom);
        }
        for (int part = 0; wanted && part < parts.length && parts[part] != null; part++) {
            RectF area = new RectF(parts[part]);
            // intersect narrows area to the visible part of this page, and a page out of view gets
            // no tiles.
            if (!area.intersect(visible)) {
                continue;
            }
            // In a spread, the columns of both pages count from the seam, so the first page's
            // columns are negative; rows always count from the page top.
            float originX = parts[1] != null ? parts[0].right : page.left;
            int firstColumn = (int) Math.floor((area.left - originX) / size);
            // The small offset keeps an edge lying exactly on a tile boundary from adding a
            // column: an area from 0 to 128 with size 64 gives columns 0 and 1, not 2.
            int lastColumn = (int) Math.floor((area.right - originX - 0.001f) / size);
            int firstRow = (int) Math.floor((area.top - page.top) / size);
            int lastRow = (int) Math.floor((area.bottom - page.top - 0.001f) / size);
            for (int column = firstColumn; column <= lastColumn; column++) {
                for (int row = firstRow; row <= lastRow; row++) {
                    // zoom sits above bit 50, part in bits 48-49, the column in bits 24-47 and the
                    // row below them; the column is offset so that the negative columns of a
                    // spread's first page stay inside their field.
                    long key = ((long) zoom << 50) | ((long) part << 48) | ((long) (column + 0x800000) << 24) | row;
                    // Taking the tile out of the old map marks it as still wanted, so whatever is
                    // left there after the loop is out of view.
                    TileState state = tiles.remove(key);
                    if (state == null) {
                        float left = originX + column * size;
                        float top = page.top + row * size;
                        // A new tile is queued at once; its part is recorded so that drawing can
                        // clip it to its page.
                        state = queue(zoom, new RectF(left, top, left + size, top + size));
                        state.part = part;
                    }
                    shown.put(key, state);
                }
            }
        }
        // Only tiles this pass did not reach are left here, which means all of them when wanted is
        // false.
        for (TileState state : tiles.values()) {
            state.ready = false;
            release(state);
        }
        tiles.clear();
        tiles.putAll(shown);

        // Tiles are drawn where the zoom puts them, clipped to their page.
        Matrix matrix = container.getAttacher().displayMatrix;
        RectF clip = new RectF();
        RectF bounds = new RectF();
        for (TileState state : tiles.values()) {
            Drawable drawable = state.drawable;
            if (drawable != null) {
                // The page part and the tile bounds both go through the zoom matrix, and the clip
                // keeps a tile at a page edge from drawing past that page or across the seam.
                matrix.mapRect(clip, parts[state.part]);
                matrix.mapRect(bounds, state.bounds);
                canvas.save();
                canvas.clipRect(clip);
                // Drawable bounds are integers, so the mapped rectangle is rounded.
                drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Only pages with a hi-def source have tiles.
     */
    private boolean hasSource() {
        DoublePageView pageView = (DoublePageView) view;
        Page second = pageView.getSecondPage();
        // A spread needs a source on both pages; a single page needs one only on the first.
        return pageView.getFirstPage() != null && pageView.getFirstPage().info.hdSrc != null
                && (second == null || second.info.hdSrc != null);
    }

    private TileState queue(int zoom, RectF bounds) {
        BitmapLoader.TileTarget target = new BitmapLoader.TileTarget();
        target.zoom = zoom;
        target.bounds = bounds;
        target.ready = true;
        target.loading = true;
        target.loaded = true;
        // The queue is static and created on first use, so all loaders share one queue.
        if (BitmapLoader.queue == null) {
            BitmapLoader.queue = new CallbackQueue();
        }
        PendingLoad load = new PendingLoad((BitmapLoader) this, target);
        load.owner = BitmapLoader.queue;
        target.pendingLoad = load;
        // Current-page loads go to the head, so the newest of them is taken first, while the
        // others wait at the tail in order.
        BitmapLoader.queue.queue.add(onCurrentPage ? 0 : BitmapLoader.queue.queue.size(), load);
        BitmapLoader.queue.dispatchNext();
        return target;
    }

    /**
     * One tile: where it lies at scale 1, its zoom level and, once loaded, its image.
     */
    public static class TileState {
        public RectF bounds;
        /** 0 for the first page of the view, 1 for the second page of a spread. */
        public int part;
        public int zoom;
        public Drawable drawable;
        /** Still in view: a tile that loads after leaving the view does not redraw it. */
        public boolean ready;
        /** A load is under way. */
        public boolean loading;
        /** A load was asked for. */
        public boolean loaded;
    }
}
