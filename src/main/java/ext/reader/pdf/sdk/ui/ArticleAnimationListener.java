package ext.reader.pdf.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import pdf.reader.view.ReaderView;

/**
 * Ends the hiding of articles: the pages, back at full scale, take touches again.
 */
public class ArticleAnimationListener extends AnimatorListenerAdapter {

    public final ReaderView view;

    public ArticleAnimationListener(ReaderView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Only the animator that is still current clears itself.
        if (animator == view.articleAnimator) {
            view.cancelArticleAnimation();
        }
        ReaderView.enablePdfBrowsing(view, true);
    }
}
