/*
 * Hosts a full-size ViewPager for slideshow pages on a black background, with a white close icon
 * laid over it; taps on the icon go to CloseClickListener, which acts through the listener stored
 * here.
 */
package app.pdf.reader.page;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.slideshow.Slideshow;

import com.calvelio.wkpharma.R;

/**
 * Implementation of {@link FrameLayout} for the Reader view.
 */
public final class CloseButtonView extends FrameLayout {
    public static final String TAG = CloseButtonView.class.getSimpleName();
    /**
     * Assigned from outside; PageAdapter reads its title for every page it creates.
     */
    public Slideshow slideshow;
    public CloseListener closeListener;
    public final ViewPager pager;

    /**
     * Abstract Callback for closing the Reader view.
     */
    public interface CloseListener {
    }

    public CloseButtonView(Context context) {
        super(context);
        pager = new ViewPager(context);
        pager.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The pager is added first, so the close icon added after it is drawn on top.
        addView(pager);
        final ImageView closeButton = new ImageView(context);
        closeButton.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        closeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_pdf_reader_close));
        // SRC_IN turns every visible pixel of the icon white while keeping its transparency.
        closeButton.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        closeButton.setOnClickListener(new CloseClickListener(this));
        addView(closeButton);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Called to set the callback for closing the Reader view.
     */
    public void setCloseButtonClickListener(CloseListener listener) {
        // CloseClickListener casts this to SlideshowCloseListener, so any listener set here must
        // be of that type; setting null makes the close icon do nothing.
        this.closeListener = listener;
    }
}
