package com.evdarix.lib.pdfreader.ui;

/**
 * Told of the page that the user swipes to, as a zero-based index.
 */
public interface PageListener {
    void onPdfReaderSwipePage(int pageIndex);
}
