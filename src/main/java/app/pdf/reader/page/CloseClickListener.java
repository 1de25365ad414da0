/*
 * Handles taps on the close icon by removing the overlay of the layout held in the view's
 * SlideshowCloseListener.
 */
package app.pdf.reader.page;

import android.view.View;

import app.pdf.reader.core.ui.SlideshowCloseListener;

/**
 * Implementation of {@link View.OnClickListener} for closing the Reader view.
 */
public final class CloseClickListener implements View.OnClickListener {

    public final CloseButtonView closeView;

    public CloseClickListener(CloseButtonView closeView) {
        this.closeView = closeView;
    }

    @Override
    public final void onClick(View v) {
        // The listener is read at click time, so one set after construction still takes effect;
        // with no listener the tap does nothing.
        if (closeView.closeListener != null) {
            ((SlideshowCloseListener) closeView.closeListener).layout.removeOverlay();
        }
    }
}
