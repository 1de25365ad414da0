/*
 * Links a slideshow overlay's close button to the reader layout it was opened on; the layout is
 * fixed at construction and read through the public field.
 */
package app.pdf.reader.core.ui;

import app.pdf.reader.page.CloseButtonView;
import pdf.reader.view.ReaderView;

/**
 * Close listener of the slideshow overlay: the close button takes the overlay off this reader
 * layout.
 */
public final class SlideshowCloseListener implements CloseButtonView.CloseListener {

    public final ReaderView layout;

    public SlideshowCloseListener(ReaderView layout) {
        this.layout = layout;
    }
}
