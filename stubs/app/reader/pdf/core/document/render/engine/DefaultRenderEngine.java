// Stand-in for the PDF render engine (a renderer, not available here): it hands on to PDFBox,
// which rasterises the page on the JVM, and copies the pixels into the Android bitmap.
package app.reader.pdf.core.document.render.engine;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class DefaultRenderEngine implements RenderEngine {

    public DefaultRenderEngine(Context context) {
    }

    @Override
    public void render(File file, int pageIndex, int pageWidth, int pageHeight, int tileX, int tileY, Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        try (PDDocument document = Loader.loadPDF(file)) {
            PDRectangle box = document.getPage(pageIndex - 1).getCropBox();
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.translate(-tileX, -tileY);
            graphics.scale(pageWidth / box.getWidth(), pageHeight / box.getHeight());
            new PDFRenderer(document).renderPageToGraphics(pageIndex - 1, graphics);
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
