package pdf.reader.view.render.core;

/**
 * The zoom side of a zoomable image: sets its scale, about the view's centre.
 */
public interface ZoomController {
    void zoomTo(float scale, boolean animate);
}
