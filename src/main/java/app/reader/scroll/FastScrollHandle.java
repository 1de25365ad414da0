/*
 * Holds the paint, geometry and timing state for a round fast-scroll handle, plus an optional
 * animation that repeatedly runs a caller-supplied redraw action. startAnimation replaces any
 * running animation with a two-second one whose frames call endAction. Unless locked, the first
 * frame already cancels that animation. cancelAnimation runs endAction once more before discarding
 * the animator. hide passes no action, so it only stops the current animation and clears the
 * state.
 */
package app.reader.scroll;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import pdf.reader.util.DisplayUtils;

public class FastScrollHandle {

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF bounds = new RectF();

    /**
     * 80 dp in pixels, for example 160 at density 2.
     */
    public final int handleSize = Math.round(DisplayUtils.getDisplayMetrics().density * 80);
    public final Rect outRect = new Rect();

    public boolean keepVisible = false;

    public boolean locked;
    public long startTime, lastUpdateTime;
    public long fadeTime, hideDelay;
    /**
     * The centre that updateBounds builds its box around.
     */
    public float centerX, centerY;

    public ValueAnimator animator = null;
    public Runnable endAction = null, cancelAction = null;

    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Draws a frame of the handle now, through the redraw action of the running animation.
     */
    public final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (endAction != null) {
                endAction.run();
            }
        }
    };

    public FastScrollHandle() {
        final int strokeWidth = Math.round(DisplayUtils.getDisplayMetrics().density * 8);

        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF646363);
        // Set after setColor, so the colour's opaque alpha is replaced by 130 out of 255.
        fillPaint.setAlpha(130);
        fillPaint.setStrokeWidth(strokeWidth);

        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.BEVEL);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void schedule(Runnable task) {
        // Runs the task later on the main thread rather than immediately.
        handler.post(task);
    }

    public void hide() {
        startAnimation(false, false, null, null);
    }

    public final void updateBounds(final int size) {
        // The box spans 1.64 times size on each axis: size 100 gives halfSide 82, so centerX 200
        // gives left 118 and right 282.
        final int halfSide = Math.round(size * 0.82f);

        final float y = centerY - halfSide, x = centerX - halfSide;
        bounds.set(x, y, x + halfSide * 2, y + halfSide * 2);
        // Rounds outward, so outRect fully covers the fractional bounds.
        bounds.roundOut(outRect);
    }

    public final void startAnimation(final boolean locked,
            final boolean keepVisible,
            final Runnable endAction,
            final Runnable cancelAction) {
        // The flags are set before cancelAnimation, so the old animation's final endAction already
        // sees the new values.
        this.locked = locked;
        this.keepVisible = keepVisible;

        // Cancelling before the new actions are stored means it runs the previous endAction, not
        // the new one.
        cancelAnimation();
        this.endAction = endAction;
        this.cancelAction = cancelAction;

        ValueAnimator animator = null;

        // With no endAction no animator is created, which is how hide stops everything.
        if (endAction != null) {
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(2000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    endAction.run();
                    // When unlocked, the first frame draws once and then cancels; cancelAnimation
                    // runs endAction a second time and drops the animator.
                    if (!FastScrollHandle.this.locked) {
                        cancelAnimation();
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(final Animator animation) {
                    // cancelAnimation removes listeners before cancelling, so this runs only when
                    // the animator is cancelled by other means.
                    endAction.run();
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Only the animator still stored triggers cleanup.
                    if (animation == FastScrollHandle.this.animator) {
                        cancelAnimation();
                    }
                }

                @Override
                public void onAnimationRepeat(final Animator animation) {
                }

                @Override
                public void onAnimationStart(final Animator animation) {
                }
            });
        }

        // Locking restores the default opacities of 130 for the fill and 255 for the stroke.
        if (this.locked) {
            fillPaint.setAlpha(130);
            strokePaint.setAlpha(255);
        }
        // Stored before start so that onAnimationEnd's comparison matches this animator.
        this.animator = animator;
        if (animator != null) {
            animator.start();
        }
    }

    public final void cancelAnimation() {
        if (animator != null) {
            // endAction runs one last time before it is cleared.
            if (endAction != null) {
                endAction.run();
            }

            endAction = null;
            // The field is cleared and the listeners removed before cancel, so cancel triggers no
            // listener and no call back into this method.
            final ValueAnimator animator = this.animator;
            this.animator = null;
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }
}
