package pdf.reader.view.render.renderers.media;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashSet;
import java.util.Set;

import app.material.data.Page;
import app.page.box.PageBox;
import app.pageview.container.RenderContainer;
import app.pdf.view.page.DoublePageView;
import pdf.reader.view.ReaderView;
import pdf.reader.view.render.renderers.SparkRenderer;

/**
 * Frames the media boxes (audio, video, slideshow) of a page while that page is the current one.
 */
public class MediaRenderer implements RenderContainer.Renderer {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean onCurrentPage;

    public MediaRenderer(boolean onCurrentPage) {
        this.onCurrentPage = onCurrentPage;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xcc1e88e5);
    }

    public void setOnCurrentPage(boolean onCurrentPage) {
        this.onCurrentPage = onCurrentPage;
    }

    @Override
    public void draw(RenderContainer container, Canvas canvas) {
        if (!onCurrentPage) {
            return;
        }
        DoublePageView pageView = (DoublePageView) container;
        Set<Integer> hashes = new HashSet<>();
        for (Page page : new Page[]{pageView.getFirstPage(), pageView.getSecondPage()}) {
            if (page != null) {
                for (PageBox box : page.loader.filterByType(ReaderView.nativeMediaTypes)) {
                    hashes.add(box.hashCode());
                }
            }
        }
        for (RectF rect : SparkRenderer.boxRects(container, hashes)) {
            canvas.drawRect(rect, paint);
        }
    }
}
