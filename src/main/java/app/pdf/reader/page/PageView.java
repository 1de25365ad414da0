/*
 * Shows one slideshow photo filling the page, with a bold title band pinned to the top and an
 * italic caption band pinned to the bottom, both white on translucent black. Tapping the image
 * shows or hides both bands together. The public bitmap field is filled and recycled by the
 * adapter. onMeasure places all three children by hand rather than relying on FrameLayout gravity.
 */
package app.pdf.reader.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.photo.zoom.view.AttacherCallback;
import app.photo.zoom.view.ImageAttacher;

/**
 * Implementation of {@link FrameLayout} for a Page in Reader view.
 */
public final class PageView extends FrameLayout {

    public Bitmap bitmap;

    public final ImageView image;

    public final TextView title, subtitle;

    /**
     * Wraps the image view for zooming; the adapter consults it and refreshes it after setting
     * each bitmap.
     */
    public final ImageAttacher attacher;

    /**
     * Callback for clicking the image
     */
    class AttacherClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Both bands are hidden only when both are showing; if either is already gone, both
            // are shown, which brings them back into step.
            if (title.getVisibility() != View.GONE && subtitle.getVisibility() != View.GONE) {
                title.setVisibility(View.GONE);
                subtitle.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
            }
        }
    }

    public PageView(Context context) {
        super(context);
        final float scale = context.getResources().getDisplayMetrics().density;
        // Ten density-independent pixels, for example 30 px at density 3.0, used as padding on
        // every side of both bands.
        final int padding = Math.round(10.0f * scale);
        image = new ImageView(context);
        image.setOnClickListener(new AttacherClickListener());
        addView(image);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(0x99000000);
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addView(title);
        subtitle = new TextView(context);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setPadding(padding, padding, padding, padding);
        subtitle.setBackgroundColor(0x99000000);
        subtitle.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        subtitle.setTextSize(16);
        subtitle.setGravity(Gravity.CENTER);
        addView(subtitle);
        attacher = new ImageAttacher(image);
        // An empty anonymous callback is assigned, so the attacher's callback is never null.
        attacher.callback = new AttacherCallback() {
        };
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height is kept, and it is used to pin the caption to the bottom edge.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        image.measure(widthMeasureSpec, heightMeasureSpec);
        // Copying the measured sizes into the layout params makes the FrameLayout pass below
        // measure each child at the size found here.
        image.getLayoutParams().width = image.getMeasuredWidth();
        image.getLayoutParams().height = image.getMeasuredHeight();
        image.setX(0);
        image.setY(0);

        // An UNSPECIFIED height spec gives the title its natural text height.
        title.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        title.getLayoutParams().width = title.getMeasuredWidth();
        title.getLayoutParams().height = title.getMeasuredHeight();
        title.setX(0);
        title.setY(0);

        subtitle.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        subtitle.getLayoutParams().width = subtitle.getMeasuredWidth();
        subtitle.getLayoutParams().height = subtitle.getMeasuredHeight();
        subtitle.setX(0);
        // For a 1920 px page and a 150 px caption band, the caption starts at y 1770, so its
        // bottom edge meets the page's bottom edge.
        subtitle.setY(height - subtitle.getMeasuredHeight());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
