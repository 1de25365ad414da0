package ext.reader.pdf.sdk.ui;

import android.animation.ValueAnimator;

import pdf.reader.view.ReaderView;

/**
 * Moves the article views off screen as articles are hidden: the navigator to the left by the
 * article width, the article pager and toolbar to the right edge, and the pages back to full
 * scale.
 */
public class ArticleAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ReaderView view;
    public final float navigatorStartX;
    public final int articlesWidth;
    public final float pagerStartX;
    public final float panelStartX;
    public final float startScale;

    public ArticleAnimationUpdateListener(ReaderView view, float navigatorStartX, int articlesWidth, float pagerStartX, float panelStartX, float startScale) {
        this.view = view;
        this.navigatorStartX = navigatorStartX;
        this.articlesWidth = articlesWidth;
        this.pagerStartX = pagerStartX;
        this.panelStartX = panelStartX;
        this.startScale = startScale;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        view.articleNavigator.setX(navigatorStartX - (articlesWidth + navigatorStartX) * value);
        // The toolbar moves by the pager's distance, so the two stay aligned.
        view.articlesPager.setX(pagerStartX + (view.viewWidth - pagerStartX) * value);
        view.articlePanel.setX(panelStartX + (view.viewWidth - pagerStartX) * value);
        view.pagerContainer.setScaleX(startScale + (1.0f - startScale) * value);
        view.pagerContainer.setScaleY(view.pagerContainer.getScaleX());
    }
}
