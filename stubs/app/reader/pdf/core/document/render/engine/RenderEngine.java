// Stand-in for the PDF render engine (a renderer, not available here); see DefaultRenderEngine.
package app.reader.pdf.core.document.render.engine;

import android.graphics.Bitmap;

import java.io.File;

public interface RenderEngine {
    /**
     * Renders page pageIndex (1-based) of a PDF file, scaled to pageWidth x pageHeight pixels,
     * into bitmap, whose top-left pixel is the page's pixel (tileX, tileY).
     */
    void render(File file, int pageIndex, int pageWidth, int pageHeight, int tileX, int tileY, Bitmap bitmap) throws Exception;
}
