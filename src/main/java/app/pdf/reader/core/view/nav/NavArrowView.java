/*
 * A small square button that toggles the reader's thumbnail strip: a click collapses the strip if
 * it is visible and expands it otherwise. It is a translucent black frame holding an arrow icon.
 * rotateArrow turns the icon to a given angle over 200 ms and replaces any turn still running.
 * rotationAnimator holds the one live animation, so its end handler can tell whether it has been
 * superseded. The view's size is fixed at iconSize whatever the parent offers.
 */
package app.pdf.reader.core.view.nav;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;

import pdf.reader.util.DisplayUtils;
import pdf.reader.view.ReaderView;

public class NavArrowView extends FrameLayout implements View.OnClickListener {

    public final PdfReader reader;
    public final ImageView arrowView;
    /**
     * 45 dp in pixels, used for both the icon and the whole view; at density 2 this is 90 px.
     */
    public final int iconSize = Math.round(DisplayUtils.getDisplayMetrics().density * 45);

    public boolean expanded = false;
    public ValueAnimator rotationAnimator;

    public NavArrowView(final Context context, PdfReader reader) {
        super(context);

        setBackgroundColor(0x77000000);

        this.reader = reader;
        arrowView = new ImageView(getContext());
        arrowView.setImageDrawable(
                getResources().getDrawable(reader.getConfiguration().getArrowDownIcon(), null));
        arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        arrowView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        // Padding is a fifth of the side on every edge, so at 90 px the drawable fits a 54 px
        // square.
        arrowView.setPadding(Math.round(iconSize / 5f), Math.round(iconSize / 5f),
                Math.round(iconSize / 5f), Math.round(iconSize / 5f));
        addView(arrowView);

        setOnClickListener(this);
    }

    public void rotateArrow(final float end) {
        ValueAnimator animation = rotationAnimator;

        // A turn still in flight has its listeners removed before cancel, so its callbacks do not
        // run against the new animator.
        if (animation != null && animation.isRunning()) {
            rotationAnimator = null;
            animation.removeAllListeners();
            animation.removeAllUpdateListeners();
            animation.cancel();
        }

        // Starting from the current angle rather than the previous target lets an interrupted turn
        // continue from where it stopped.
        final float start = arrowView.getRotation();
        animation = rotationAnimator = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(200);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float value = (float) animation.getAnimatedValue();
                // Linear interpolation by fraction; from 0 to 180 degrees, a value of 0.5 gives
                // 90.
                arrowView.setRotation(start + (end - start) * value);
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(final Animator animator) {
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                final ValueAnimator animation = rotationAnimator;

                // Only the animator still stored clears the field, so a replaced one cannot
                // discard its successor.
                if (animation == animator && animation != null) {
                    rotationAnimator = null;
                    animation.removeAllListeners();
                    animation.removeAllUpdateListeners();
                    animation.cancel();
                }
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }

            @Override
            public void onAnimationStart(final Animator animator) {
            }
        });
        animation.start();
    }

    @Override
    public void onClick(final View view) {
        final ReaderView readerView = reader.getReaderView();

        if (readerView != null) {
            // The strip's current visibility decides which way the toggle goes.
            final boolean visible = readerView.thumbnails.getVisibility() == VISIBLE;

            if (visible) {
                readerView.collapse(false);
            } else {
                readerView.expand(false);
            }
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the measured size from super, so the view is always iconSize square.
        setMeasuredDimension(iconSize, iconSize);
    }
}
