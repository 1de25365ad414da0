/*
 * Builds and drives a full-screen PDF reading surface: a black FrameLayout that shows a spinner
 * until the reader is ready. On the first measure it creates a pager inside a ZoomFrame, plus a
 * thumbnails sheet and dimmer above the pager. When the summary has articles, it also creates an
 * article pager, toolbar and navigator that slide in from the sides. onMeasure runs initViews once
 * and layoutViews on size changes, and layoutViews rebuilds the pager and arrow while resetting
 * the sheet to closed. Touches pass through dispatchTouchEvent into the gesture detector and are
 * filtered by PagerFrame and ZoomFrame through the shared pdfBrowsingEnabled and pagerTouchEnabled
 * flags. The sheet moves by dragSheet, expand and collapse, which stage page position and dimmer
 * alpha in pendingSlideY and savedAlpha for the thumbnails layout listener to apply, while
 * pageIndex holds the current page that setCurrentPageIndex propagates.
 */
package pdf.reader.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PageListener;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;

import app.reader.pdf.core.DeviceUtils;
import app.video.VideoLayout;
import app.page.box.PageBox;
import app.material.data.Material;
import app.material.data.Page;
import app.toc.Article;
import app.toc.TableOfContents;
import pdf.reader.util.DisplayUtils;
import app.reader.tts.ArticleViewPager;
import app.reader.tts.SummaryListView;
import app.reader.tts.ToolbarView;
import app.reader.scroll.FastScrollHandle;
import app.pdf.reader.core.view.nav.NavArrowView;
import app.pdf.reader.core.view.media.MediaControls;
import app.pdf.navigation.ReaderLayout;
import app.pdf.reader.page.CloseButtonView;
import app.pdf.view.page.DoublePageView;
import app.pdf.reader.core.view.pager.ReaderPager;
import app.pageview.container.RenderContainer;
import app.pageview.overlay.PageLayer;
import pdf.reader.view.render.core.ZoomController;
import pdf.reader.view.render.renderers.SparkRenderer;
import pdf.reader.view.render.renderers.media.MediaRenderer;
import app.webview.Html5View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Most fields are public and are read or written directly by the static helpers below and by the
 * gesture classes that receive this view in initViews.
 */
public class ReaderView extends FrameLayout {

	public static final String LOG_TAG = ReaderView.class.getSimpleName();
    /**
     * nativeMediaTypes leaves out link and html5; allMediaTypes and renderableTypes hold the same
     * eight entries in a different order. Only renderableTypes is read in this class, as the box
     * filter in scheduleRenderers.
     */
    public static final List<String> nativeMediaTypes = new ArrayList<String>() {{
        add("audio");
        add("video");
        add("video-youtube");
        add("slideshow");
        add("video-dailymotion");
        add("video-brightcove");
    }};
    public static final List<String> allMediaTypes = new ArrayList<String>() {{
        add("audio");
        add("video");
        add("video-youtube");
        add("slideshow");
        add("video-dailymotion");
        add("link");
        add("html5");
        add("video-brightcove");
    }};
    public static final List<String> renderableTypes = new ArrayList<String>() {{
        add("link");
        add("video");
        add("video-youtube");
        add("video-dailymotion");
        add("slideshow");
        add("audio");
        add("html5");
        add("video-brightcove");
    }};
	/**
	 * Both values are converted from density-independent units when the class loads: at density
	 * 2.0, pageMarginPx is 40 px and articleBarHeight is 108 px. articleBarHeight is both the
	 * toolbar height and the top offset of the article pager.
	 */
	public static final int pageMarginPx = Math.round(DisplayUtils.getDisplayMetrics().density * 20);
	public static final int articleBarHeight = Math.round(DisplayUtils.getDisplayMetrics().density * 54);

	public PdfReader reader;
	public ProgressBar loadingBar;

	/**
	 * Stays -1 until the first onMeasure, which treats viewWidth == -1 as the first layout and
	 * runs initViews then.
	 */
	public int viewWidth = -1;
	public int viewHeight = -1;
	/**
	 * initViews casts a non-null host to PdfReaderActivity, so any host that is set must be of
	 * that class.
	 */
	public ReaderHost host;

	// layout variables

	public ZoomFrame zoomFrame;
    /**
     * pagerContainer holds zoomFrame, thumbnails and dimmer, in that order, and zoomFrame holds
     * pdfPager and arrowIndicator. When pagerTouchEnabled is false, ZoomFrame drops touches; when
     * pdfBrowsingEnabled is false, PagerFrame swallows them and the gesture detector is skipped.
     */
    public PagerFrame pagerContainer;
    public boolean pagerTouchEnabled = true;
    public boolean pdfBrowsingEnabled = true;
    public ReaderPager pdfPager;
	public ReaderLayout thumbnails;
    public View dimmer;

	// arrow indicating status
	public NavArrowView arrowIndicator;

	// ------------------------

	public final int articlesWidth;
	/**
	 * Set in the constructor to 300 dp on tablets and 220 dp otherwise, plus 48 dp when section
	 * titles exist. articlesWidth is 210 dp on tablets and -1 otherwise, and -1 makes the article
	 * views span viewWidth.
	 */
	public int sheetMaxY; // max height of the thumbnails sheet

	// decides what page is displayed (current)
	public int pageIndex = 0;

	// page listener
	public ViewPager.OnPageChangeListener pageChangeListener;

	// last scroll state of the pager
	public int lastPagerState = ViewPager.SCROLL_STATE_IDLE;

	// overlay

	public CloseButtonView overlay;
	/**
	 * When the ACTION_UP or ACTION_CANCEL branch finds boxPressed set, it clears the flag and
	 * unshades the page tiles. removeOverlay sets needsOverlay back to true after detaching the
	 * overlay.
	 */
	public boolean boxPressed = false;
	public boolean needsOverlay = true;

	// media controls

    public VideoLayout videoLayout;
    public Html5View html5View;
    public WebView webView;

    public MediaControls audioControls;

	// sliding variables and detector
	public GestureDetector gestureDetector;
	/**
	 * Both pending flags are cleared at the end of each gesture. dragSheet sets pendingShow when a
	 * drag starts during a slide, and a set pendingClose makes the sheet settle open or closed on
	 * release.
	 */
	public boolean pendingShow = false;
    public boolean pendingClose = false;
    public boolean touchStarted = false;
    /**
     * Float.MAX_VALUE means nothing is staged. The animators write a target page Y and dimmer
     * alpha here. The thumbnails layout listener applies them after the sheet's new height is laid
     * out and resets them, so the page moves only once the sheet height it follows is in place.
     */
    public float pendingSlideY = Float.MAX_VALUE;
    public float savedAlpha = Float.MAX_VALUE;
    /**
     * zoomFrame's Y at the moment a drag began; dragSheet adds the finger offset to it.
     */
    public float dragStartY;
    /**
     * The current sheet animation. isAnimating and cancelSlideAnimation read it, and expand and
     * collapse replace it.
     */
    public ValueAnimator slideAnimator;

    /**
     * Built in initViews; when run, it redraws the pager's current zoom view if there is one.
     */
    public Runnable invalidateTask;

	// Articles

	public SummaryListView 	    articleNavigator;
	/**
	 * articleAnimator is null when no article animation is tracked; cancelArticleAnimation nulls
	 * it, and the end handler of openArticle calls that method.
	 */
	public ArticleViewPager 		articlesPager;
	public ToolbarView 			articlePanel;
	public ValueAnimator 			articleAnimator = null;

	/**
	 * articlesShown becomes true at the end of the open animation. articlesCollapsed selects the
	 * layout in which the navigator is hidden and the pager takes the full width.
	 */
	public boolean articlesShown = false;
	public boolean articlesCollapsed = false;

	// scroll helper

	public FastScrollHandle scrollHelper = null;

	/**
	 * Only sizes and the spinner are set up here; the reader's views wait for the first onMeasure,
	 * because their sizes come from viewWidth and viewHeight.
	 */
	public ReaderView(Context context) {
		super(context, null, 0);

        // Example on a tablet at density 2.0: articlesWidth is 420 px and sheetMaxY is 600 px
        // before the section row is added.
        articlesWidth = Math.round(DeviceUtils.isTablet(context) ? 210 * DisplayUtils.getDisplayMetrics().density : -1);

        sheetMaxY = Math.round((DeviceUtils.isTablet(context) ? 300 : 220) * DisplayUtils.getDisplayMetrics().density);

		setBackgroundColor(Color.BLACK);

        // The reader comes from a static current instance and may be null here.
        reader = PdfReader.getCurrentReader();
        // Sections add a 48 dp row to the sheet: at density 2.0 that is 96 px, so a phone sheet
        // grows from 440 to 536 px.
        if (reader != null && !reader.isClosed() && reader.getConfiguration().areSectionsEnabled() && reader.getSummary() != null && reader.getSummary().sectionTitles.size() > 0) {
            sheetMaxY += Math.round(48 * DisplayUtils.getDisplayMetrics().density);
        }

		// progress bar
		loadingBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
		// A centered wrap-content spinner, which initViews removes once content exists.
		loadingBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		addView(loadingBar);

	}

	// starts the animation of the spark renderers of the current zoom view
	public static boolean scheduleRenderers(ReaderView view) {
        // Collects the renderable boxes of the current zoom view's first page and, on a spread,
        // its second page. It then starts one repeating timer per SparkRenderer and returns true
        // if at least one timer was started.
        ReaderPager pager = view.pdfPager;
        boolean scheduled = false;
        if (pager != null) {
            DoublePageView currentZoomView = pager.getCurrentZoomView();
            if (currentZoomView != null) {
                List<PageBox> boxes;
                if (currentZoomView.getFirstPage() != null) {
                    // With no first page the list starts empty, so only second-page boxes can
                    // count.
                    boxes = currentZoomView.getFirstPage().loader.filterByType(renderableTypes);
                } else {
                    boxes = new ArrayList<>();
                }
                if (currentZoomView.hasSecondPage() && currentZoomView.getSecondPage() != null) {
                    boxes.addAll(currentZoomView.getSecondPage().loader.filterByType(renderableTypes));
                }
                // The renderers receive the boxes' hash codes, not the boxes themselves.
                int[] boxHashes = new int[boxes.size()];
                for (int i = 0; i < boxes.size(); i++) {
                    boxHashes[i] = boxes.get(i).hashCode();
                }
                // When there are no renderable boxes, no timer starts and the method returns
                // false, even if SparkRenderers exist.
                if (boxes.size() > 0) {
                    // One handler serves all timers started by this call. It is bound to the zoom
                    // view that is current now, and redraws it on messages with arg1 42.
                    InvalidateHandler handler = new InvalidateHandler(currentZoomView);
                    for (RenderContainer.Renderer renderer : currentZoomView.getRenderers()) {
                        if (renderer instanceof SparkRenderer) {
                            // Each new Timer owns its own thread; the task runs once at once and
                            // then every 83 ms.
                            new Timer().schedule(new SparkAnimationTask(renderer, boxHashes, handler), 0L, 83L);
                            scheduled = true;
                        }
                    }
                }
            }
        }
        return scheduled;
    }

	// moves the page down by the dragged distance and reveals the thumbnails sheet above it
	public static void dragSheet(ReaderView view, boolean start, float fromY, float toY) {
        // If a slide animation is running, the start call only marks pendingShow and clears
        // pendingClose; dragStartY keeps its earlier value.
        if (start) {
            if (view.isAnimating()) {
                view.pendingShow = true;
                view.pendingClose = false;
                return;
            }
            view.dragStartY = view.zoomFrame.getY();
        }
        // topMargin is the empty band above the current page once it is fitted to the view (see
        // getPageOffset).
        int topMargin = view.getTopMargin();
        // Page Y is clamped to the range 0 to sheetMaxY - topMargin. Example: sheetMaxY 440,
        // topMargin 40, dragStartY 0 and a finger moving from 100 to 300 give slideY = min(400,
        // 200) = 200.
        float slideY = Math.min(view.sheetMaxY - topMargin, Math.max(0.0f, view.dragStartY + toY - fromY));
        view.zoomFrame.setY(slideY);
        if (slideY > 0.0f) {
            view.thumbnails.setVisibility(View.VISIBLE);
            // Sheet height is the drag offset plus topMargin, capped at sheetMaxY, so the sheet's
            // bottom meets the page's top edge. In the example that is 200 + 40 = 240 px.
            view.thumbnails.getLayoutParams().height = Math.round(Math.max(0.0f,
                    Math.min(view.sheetMaxY, Math.max(0.0f, view.dragStartY + toY - fromY) + topMargin)));
            view.thumbnails.requestLayout();
            view.dimmer.setVisibility(View.VISIBLE);
            view.dimmer.getLayoutParams().height = view.thumbnails.getLayoutParams().height;
            // The dimmer fades as the sheet opens: alpha = 1 - (240 - 40) / (440 - 40) = 0.5 in
            // the example, and it reaches 0 when the sheet is fully open.
            view.dimmer.setAlpha(1.0f - Math.max(0.0f,
                    Math.min(1.0f, (view.thumbnails.getLayoutParams().height - topMargin) * 1.0f / (view.sheetMaxY - topMargin))));
            view.dimmer.requestLayout();
        } else {
            // At zero offset the sheet and the dimmer are hidden, and both heights fall back to
            // topMargin.
            view.thumbnails.setVisibility(View.GONE);
            view.thumbnails.getLayoutParams().height = topMargin;
            view.dimmer.setVisibility(View.GONE);
            view.dimmer.getLayoutParams().height = topMargin;
        }

        // NavArrowView
        if (slideY >= (view.sheetMaxY - topMargin) / 2.0f) {
            // The arrow flips at half the travel, which is 200 px in the example. rotateArrow runs
            // only when the expanded flag actually changes.
            if (!view.arrowIndicator.expanded) {
                view.arrowIndicator.expanded = true;
                view.arrowIndicator.rotateArrow(180);
            }
        } else {
            if (view.arrowIndicator.expanded) {
                view.arrowIndicator.expanded = false;
                view.arrowIndicator.rotateArrow(0);
            }
        }
    }

	/**
	 * Gap above the current page, which is also the minimum sheet height while the sheet is shown.
	 */
	private int getTopMargin() {
        return getPageOffset(getCurrentPageIndex());
	}

	/**
	 * Static entry points that wrap the private setters, for callers that hold a ReaderView.
	 */
	public static void enablePagerTouch(ReaderView view, boolean enabled) {
        view.setTouchEnabledOnPager(enabled);
    }

	/**
	 * Visibility serves as the open-sheet test: dragSheet and expand set the sheet VISIBLE, while
	 * collapse and layoutViews set it GONE.
	 */
	public static boolean isThumbnailsVisible(ReaderView view) {
        return view.thumbnails.getVisibility() == View.VISIBLE;
    }

	public static void enablePdfBrowsing(ReaderView view, boolean enabled) {
        view.setPdfBrowsingEnabled(enabled);
    }

	private void setPdfBrowsingEnabled(boolean enabled) {
        pdfBrowsingEnabled = enabled;
    }

	private void setTouchEnabledOnPager(boolean enabled) {
        pagerTouchEnabled = enabled;
    }

	/**
	 * Returns the top gap left when the page is fitted inside viewWidth by viewHeight with its
	 * aspect ratio kept, or 0 when there is no reader, material or page. Example: a 1000 by 1600
	 * view and a 500 by 400 page give ratios 2 and 4, so scale 2, page height 800 and offset
	 * ceil(0.5 × 800) = 400.
	 */
	public final int getPageOffset(int pageIndex) {

        Page page = null;
        if(reader != null && reader.getMaterial() != null) {
            page = reader.getMaterial().getPage(pageIndex);
        } else {
            return 0;
        }
        if(page == null) { return 0; }

        float widthRatio = viewWidth / page.info.width;
        float heightRatio = viewHeight / page.info.height;
        float scale = Math.min(widthRatio, heightRatio);

        float pageHeight = page.info.height * scale;
        return (int)Math.ceil(0.5f * (viewHeight - pageHeight));

    }

	/**
	 * The page argument is used only for the direct lookup; the fallback works from the current
	 * page index, converted to a 1-based number. When articles list the page, the first one wins.
	 * Otherwise the result is the last article, in summary order, whose first page is at or before
	 * that number. Example: first pages 3, 8 and 12 with current page number 10 give the article
	 * starting at 8.
	 */
	public final Article findArticleForPage(Page page) {
		if (reader == null || reader.getSummary() == null) {
			return null;
		}
		int currentPageIndex = getCurrentPageIndex() + 1;
		Article[] pageArticles = reader.getSummary().getArticlesForPage(page);
		if (pageArticles != null && pageArticles.length > 0) {
			return pageArticles[0];
		}
		Article best = null;
		for (Article article : reader.getSummary().getArticles()) {
			if (article.getFirstPage() <= currentPageIndex) {
				best = article;
			}
		}
		if (best != null) {
			return best;
		}
		// Reached only when no article starts at or before the current page number. The page
		// number is then compared with the last array index: with 3 articles, page number 2
		// returns the last article and page number 1 returns the first.
		return  (currentPageIndex >= reader.getSummary().getArticles().length - 1) ? reader.getSummary().getArticles()[reader.getSummary().getArticles().length - 1] : reader.getSummary().getArticles()[0];
	}

	/**
	 * While the reader is closed, every touch is consumed here, so no child receives it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

        if(reader != null && reader.isClosed()) { return true; }

        // The gesture detector sees events only while browsing is enabled, and openArticle turns
        // browsing off.
        if(pdfBrowsingEnabled) {
            if (gestureDetector != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    // touchStarted is reset at the start of each new gesture.
                    case MotionEvent.ACTION_DOWN:
                        touchStarted = false;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // scrollHelper and gestureDetector are both created in initViews, so
                        // whenever this branch runs, scrollHelper is already set.
                        if (scrollHelper.locked) {
                            scrollHelper.hide();
                        }
                        // A drag left pending settles by position: at or past half the travel the
                        // sheet opens, otherwise it closes. Example: with sheetMaxY 440 and
                        // topMargin 40, a page Y of 250 is at least 200, so the sheet opens.
                        if (pendingClose) {
                            int topMargin = getTopMargin();
                            if (zoomFrame.getY() >= ((sheetMaxY - topMargin) / 2.0f)) {
                                expand(false);
                            } else {
                                collapse(false);
                            }
                        }
                        // Both flags are cleared after settling so the next gesture starts clean.
                        pendingShow = false;
                        pendingClose = false;
                        // A box pressed at the start of the gesture is drawn unpressed again.
                        if (boxPressed && pdfPager != null && pdfPager.getCurrentZoomView() != null) {
                            boxPressed = false;
                            for (RenderContainer.Renderer renderer : pdfPager.getCurrentZoomView().getRenderers()) {
                                if (renderer instanceof PageLayer) {
                                    for (PageLayer.PageTile tile : ((PageLayer) renderer).pages) {
                                        tile.shaded = false;
                                    }
                                }
                            }
                            pdfPager.getCurrentZoomView().invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                }
                // The detector receives the event after the bookkeeping above, including the final
                // UP.
                gestureDetector.onTouchEvent(event);
            }
        }

        // An IllegalArgumentException thrown during child dispatch is swallowed and reported as
        // not handled.
        try { return super.dispatchTouchEvent(event); }
        catch (IllegalArgumentException ignored) {
            return false;
        }
	}

	/**
	 * Animates the sheet closed over 140 ms when fast is true, or 200 ms otherwise. If the sheet
	 * is not visible, it only re-enables pager touches. Pager touches stay off until
	 * onAnimationEnd.
	 */
	public void collapse(boolean fast) {
        if (thumbnails.getVisibility() != VISIBLE) {
            setTouchEnabledOnPager(true);
            return;
        }

        if (isAnimating()) {
            cancelSlideAnimation();
        }

        setTouchEnabledOnPager(false);

        // topMargin and the start values are captured once, and each frame interpolates from them.
        final int topMargin = getTopMargin();

        final float startY = zoomFrame.getY();
        final float startAlpha = dimmer.getAlpha();
        final float startHeight = thumbnails.getLayoutParams().height;

        slideAnimator = ValueAnimator.ofFloat(0, 1);
        slideAnimator.setDuration(fast ? 140 : 200);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                float value = (float) valueAnimator.getAnimatedValue();

                // The final frame (value 1) is skipped here. onAnimationEnd sets the end heights
                // and page position and hides the sheet instead.
                if (value < 1.0f) {

                    // Page Y moves linearly from startY to 0 and dimmer alpha from startAlpha to
                    // 1. Both are staged for the layout listener instead of being set directly.
                    // Example: startY 400 at value 0.25 gives 300.
                    pendingSlideY = startY - startY * value;
                    savedAlpha = startAlpha + (1 - startAlpha) * value;

                    // Heights shrink from startHeight to topMargin: from 440 toward 40, value 0.5
                    // gives 240.
                    thumbnails.getLayoutParams().height = Math.round(startHeight + (topMargin - startHeight) * value);
                    dimmer.getLayoutParams().height = Math.round(startHeight + (topMargin - startHeight) * value);

                    thumbnails.requestLayout();
                    dimmer.requestLayout();

                }

            }
        });
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The field is cleared only while it still refers to this animator, so a newer
                // animation started in the meantime is not cancelled.
                if (animator == slideAnimator) {
                    cancelSlideAnimation();
                }

                // The final state is set directly, and the staged values are dropped so that a
                // later layout pass does not move the page again.
                setTouchEnabledOnPager(true);
                pendingSlideY = Float.MAX_VALUE;
                savedAlpha = Float.MAX_VALUE;
                zoomFrame.setY(0);

                thumbnails.getLayoutParams().height = topMargin;
                dimmer.getLayoutParams().height = topMargin;

                thumbnails.setVisibility(View.GONE);
                dimmer.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        slideAnimator.start();

        // In power-save mode the page snaps to the top at once, while the sheet height still
        // follows the animator.
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isPowerSaveMode()) {
            zoomFrame.setY(0);
        }

        // NavArrowView
        if (arrowIndicator.expanded) {
            // The arrow points down again at once, without waiting for the animation to end.
            arrowIndicator.expanded = false;
            arrowIndicator.rotateArrow(0);
        }

    }

	/**
	 * Shows the article views, or switches between the collapsed and full layouts, then reports
	 * onOpenArticle. The move is animated over 400 ms when notify is true and uses a zero duration
	 * otherwise. collapse true hides the navigator and widens the pager to the full view.
	 */
	public void openArticle(final boolean collapse, final Article articleRef, final boolean notify) {

        if (!hasArticles() || articlesPager == null) { return; }
        // When the views are already shown in the requested mode, only the pager page changes,
        // with smooth scrolling, and no stats are sent.
        if (articlesShown && articlesCollapsed == collapse) {
            if (articleRef != null) {
                int position = articlesPager.indexOf(articleRef);
                if (position > -1) {
                    articlesPager.setCurrentItem(position, true);
                }
            }
            return;
        }

        Article article = articleRef;
        // On a first opening without a target, the article for the current page is chosen and the
        // navigator jumps to it without animation.
        if (!articlesShown && article == null) {
            article = getBestArticleForCurrentFirstPage();
            articleNavigator.scrollToArticle(article, false);
        }

        articlesCollapsed = collapse;
        // A running article animation is stopped without its end handler, so only the new
        // animation's end sets articlesShown.
        boolean animOngoing = articleAnimator != null && articleAnimator.isRunning();
        if (animOngoing) {
            cancelArticleAnimation();
        }

        if (article != null) {
            int position = articlesPager.indexOf(article);
            if (position > -1) {
                // The pager jumps without smooth scrolling, so it already shows the article when
                // it slides in.
                articlesPager.setCurrentItem(position, false);
            }
        }

        // Turns off PDF touches and gestures while articles are open; in this class only
        // enablePdfBrowsing turns them back on.
        setPdfBrowsingEnabled(false);

        // Example: 420 px on a tablet at density 2.0; on phones it equals viewWidth.
        final int slideWidth = articlesWidth != -1 ? articlesWidth : viewWidth;
        if (!articlesShown || articlesCollapsed) {
            // The pager and toolbar leave room for the navigator unless the layout is collapsed or
            // DisplayUtils.isDisconnected is true. Example: viewWidth 1600 with slideWidth 420
            // gives 1180 px.
            int marginRightForPager = (DisplayUtils.isDisconnected(getContext()) || collapse ? 0 : slideWidth);
            if(articlesPager != null) articlesPager.getLayoutParams().width = viewWidth - marginRightForPager;
            if(articlePanel != null) articlePanel.getLayoutParams().width = viewWidth - marginRightForPager;
            requestLayout();
        }

        // Start positions are captured so each frame interpolates from where the views stand now,
        // which lets a new call take over mid-animation.
        final float startX = articleNavigator.getX();
        final float pagerStartX = articlesPager.getX();
        final float panelStartX = articlePanel.getX();
        final float startScale = pagerContainer.getScaleX();

        articleAnimator = ValueAnimator.ofFloat(0, 1);
        articleAnimator.setDuration(notify ? 400 : 0);
        articleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                float value = (float) valueAnimator.getAnimatedValue();
                if (articlesCollapsed) {
                    // Collapsing moves the navigator from startX to -slideWidth; opening moves it
                    // to 0.
                    articleNavigator.setX(startX - (slideWidth + startX) * value);
                } else {
                    articleNavigator.setX(startX - startX * value);
                }

                if (!DisplayUtils.isDisconnected(getContext()) || articlesCollapsed) {

                    if (articlesCollapsed) {
                        // Collapsed, the pager moves to x 0; open, it moves to slideWidth, next to
                        // the navigator. The toolbar moves by the same delta computed from the
                        // pager's start, so it keeps its offset to the pager.
                        articlesPager.setX(pagerStartX - pagerStartX * value);
                        articlePanel.setX(panelStartX - pagerStartX * value);
                    } else {
                        articlesPager.setX(pagerStartX + (slideWidth - pagerStartX) * value);
                        articlePanel.setX(panelStartX + (slideWidth - pagerStartX) * value);
                    }

                } else {

                    // In the disconnected, non-collapsed case the pager and toolbar do not slide.
                    // On the final frame only, they jump so that the pager lands at x 0.
                    if (value >= 1.0f) {
                        articlesPager.setX(pagerStartX - pagerStartX * value);
                        articlePanel.setX(panelStartX - pagerStartX * value);
                    }

                }
                // The PDF pages shrink toward 95% as articles open, and scale Y copies scale X so
                // the aspect ratio is kept.
                pagerContainer.setScaleX(startScale + (0.95f - startScale) * value);
                pagerContainer.setScaleY(pagerContainer.getScaleX());
            }
        });
        articleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The final widths use the same margin rule as above, applied to the current mode.
                int slideMargin = DisplayUtils.isDisconnected(getContext()) || articlesCollapsed ? 0 : slideWidth;

                articlesPager.getLayoutParams().width = viewWidth - slideMargin;
                articlePanel.getLayoutParams().width = viewWidth - slideMargin;
                requestLayout();

                if (animator == articleAnimator) {
                    cancelArticleAnimation();
                }

                // Once the views are in place, the visible article's WebView is resumed.
                WebView webView = articlesPager.getCurrentArticleWebView();
                if (webView != null) {
                    webView.onResume();
                }

                articlesShown = true;

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        articleAnimator.start();

        // stats

        StatsListener listener = null;
        // Article details are sent only when an article was resolved; otherwise onOpenArticle
        // receives an empty map.
        if (reader != null) {
            listener = reader.getStatsListener();
        }

        if (listener != null) {

            HashMap<String, Object> params = new HashMap<>();

            if (article != null) {
                params.put("mid", article.key);
                params.put("title", article.getTitle());
                params.put("rubric", article.getRubric());
                params.put("pageNumbers", article.getPages());
            }

            listener.onOpenArticle(reader, params);

        }

    }

	/**
	 * Opens the sheet to sheetMaxY over 140 or 200 ms, whatever its current visibility. Pager
	 * touches stay disabled after the animation ends, and collapse or layoutViews turns them back
	 * on.
	 */
	public void expand(boolean fast) {

        if (isAnimating()) {
            cancelSlideAnimation();
        }

        setTouchEnabledOnPager(false);

        thumbnails.setVisibility(View.VISIBLE);
        dimmer.setVisibility(View.VISIBLE);

        final int topMargin = getTopMargin();

        final float startY = zoomFrame.getY();
        final float startAlpha = dimmer.getAlpha();
        final float startHeight = thumbnails.getLayoutParams().height;

        slideAnimator = ValueAnimator.ofFloat(0, 1);
        slideAnimator.setDuration(fast ? 140 : 200);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();

                // Page Y moves to sheetMaxY - topMargin and dimmer alpha moves to 0, both staged
                // for the layout listener. Unlike collapse, the last frame is staged too. Example:
                // startY 100 with target 400 at value 0.5 gives 250.
                pendingSlideY = startY + ((sheetMaxY - topMargin) - startY) * value;
                savedAlpha = startAlpha - startAlpha * value;

                // Both heights grow from startHeight to sheetMaxY.
                thumbnails.getLayoutParams().height = Math.round(startHeight + (sheetMaxY - startHeight) * value);
                dimmer.getLayoutParams().height = Math.round(startHeight + (sheetMaxY - startHeight) * value);

                thumbnails.requestLayout();
                dimmer.requestLayout();
            }
        });
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The end handler only releases the animator; staged values from the last frame
                // are still applied by the next sheet layout.
                if (animator == slideAnimator) {
                    cancelSlideAnimation();
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        slideAnimator.start();

        // NavArrowView
        if (!arrowIndicator.expanded) {
            arrowIndicator.expanded = true;
            arrowIndicator.rotateArrow(180);
        }

    }

	public ArticleViewPager getArticlesViewPager() {
        return articlesPager;
    }

	/**
	 * Resolves an article for the page at the current index.
	 */
	public Article getBestArticleForCurrentFirstPage() {
        return findArticleForPage(getCurrentPage());
    }

	/**
	 * Assumes the article pager's position equals the index into the summary's articles array. Any
	 * error, such as an out-of-range index, is printed and gives null.
	 */
	public Article getCurrentArticle() {

        if (!hasArticles() || articlesPager == null) {
            return null;
        }
        try {
            if(reader != null && reader.getSummary() != null) {
                return reader.getSummary().getArticles()[articlesPager.getCurrentItem()];
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        return null;

    }

    /**
     * Any failure, such as pageIndex beyond the page array, is printed and yields null.
     */
    public Page getCurrentPage() {
        try {
            if(reader != null && reader.getMaterial() != null) {
                return reader.getMaterial().getPages()[getCurrentPageIndex()];
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return null;
    }

	public int getCurrentPageIndex() {
        return pageIndex;
	}

	/**
	 * Returns 1 when there is no pager or no current zoom view.
	 */
	public float getCurrentZoomViewScale() {

        RenderContainer render = pdfPager != null ? pdfPager.getCurrentZoomView() : null;
        if (render != null) {
            return render.getScale();
        }

        return 1;

    }

	/**
	 * Removes the overlay only when it is attached, taking its parent to be pagerContainer, and
	 * sets needsOverlay.
	 */
	public final boolean removeOverlay() {

        if (overlay != null && overlay.getParent() != null) {
            pagerContainer.removeView(overlay);
            needsOverlay = true;
            return true;
        }
        return false;
	}

	/**
	 * Requires articles mode to be enabled and the summary to hold at least one article.
	 */
	public boolean hasArticles() {
		return reader != null && reader.getConfiguration().isArticlesModeEnabled() && reader.getSummary() != null && reader.getSummary().articles.size() > 0;
	}

	/**
	 * Builds the view tree once the reader is ready; onMeasure calls this only on the first
	 * layout. Order matters: inside pagerContainer, zoomFrame comes first, then thumbnails, then
	 * dimmer, so the sheet and dimmer draw above the page. The article views are added to this
	 * view after pagerContainer.
	 */
	public final void initViews() {
		if (reader == null || reader.isClosed()) { return; }

		// The spinner is replaced by the real content.
		removeView(loadingBar);

		setBackgroundColor(Color.BLACK);

        invalidateTask = new Runnable() {
            @Override
            public void run() {
                if (pdfPager != null && pdfPager.getCurrentZoomView() != null) {
                    pdfPager.getCurrentZoomView().invalidate();
                }
            }
        };

		scrollHelper = new FastScrollHandle();

        pagerContainer = new PagerFrame(getContext());
        pagerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(pagerContainer);

        zoomFrame = new ZoomFrame(getContext());
        zoomFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pagerContainer.addView(zoomFrame);

		// The sheet starts at zero height and stays so until it is dragged or expanded.
		thumbnails = new ReaderLayout(getContext(), reader, sheetMaxY);
		thumbnails.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // After each sheet layout, applies the staged page Y and dimmer alpha and consumes them,
        // so each value is applied once and the page edge tracks the sheet's height changes made
        // through requestLayout.
        thumbnails.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (pendingSlideY != Float.MAX_VALUE) {
                    float slideY = pendingSlideY;
                    pendingSlideY = Float.MAX_VALUE;
                    zoomFrame.setY(slideY);
                }
                if (savedAlpha != Float.MAX_VALUE) {
                    float alpha = savedAlpha;
                    savedAlpha = Float.MAX_VALUE;
                    dimmer.setAlpha(alpha);
                }
            }
        });
        pagerContainer.addView(thumbnails);

        // dimmer

        dimmer = new View(getContext());
        // A black layer sized like the sheet; its alpha sets how much of the sheet is darkened.
        dimmer.setBackgroundColor(Color.BLACK);
        dimmer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        pagerContainer.addView(dimmer);

		pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

                if(pdfPager != null) {

                    // The pager maps its positions to page indexes, which lets positions and pages
                    // differ on two-page spreads.
                    int pageIndex = pdfPager.getPageIndex(position);

                    // The page listener is told about the new page before the index here changes.
                    PageListener listener = PdfReader.getCurrentPageListener();
                    if (listener != null) {
                        listener.onPdfReaderSwipePage(pageIndex);
                    }

                    // setCurrentPageIndex ignores an unchanged index, so a repeated selection does
                    // nothing further.
                    setCurrentPageIndex(pageIndex);

                }
                // Spark timers are started for the newly current view on each selection; with no
                // pager the call returns false.
                scheduleRenderers(ReaderView.this);

			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// ZoomFrame reads this state to let the end of a pager drag through.
				lastPagerState = state;

				// zoomToFit

				if (pdfPager != null && state == ViewPager.SCROLL_STATE_IDLE) {

					// When scrolling stops, zoom views more than one pager width away from the
					// scroll position are reset to 1× without animation. Example: width 1000 and
					// scrollX 2000 give a view at left 500 an x of -1500, so it is reset, while a
					// view at left 2800 gets 800 and keeps its zoom.
					for (DoublePageView view : pdfPager.zoomViews) {
						if (view.getScale() > 1) {

							final float pagerX = view.getLeft() - pdfPager.getScrollX();

							if (pagerX < -pdfPager.getWidth() || pagerX > pdfPager.getWidth()) {

								// reset zoom of the off-screen page
								ZoomController zoomController = view.zoomController;
								if (zoomController != null) {
									zoomController.zoomTo(1.0f, false);
								}

							}

						}
					}

				}

			}
		};

        // Both the detector and its listener are bound to this view.
        gestureDetector = new ReaderGestureDetector(this, getContext(), new ReaderGestureListener(this));

		// Article views are created only if hasArticles is true at init time; layoutViews later
		// uses the toolbar and navigator whenever hasArticles is true.
		if (hasArticles()) {

			articlesPager = new ArticleViewPager(getContext(), reader);

			articlesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
				@Override public void onPageScrollStateChanged(int state) { }
				@Override public void onPageSelected(int position) {

                    // The position indexes the summary's articles array directly, and positions
                    // beyond it are ignored.
                    if (reader.getSummary() != null) {

                        Article[] articles = reader.getSummary().getArticles();
                        if (position < articles.length) {

                            Article article = articles[position];

                            // The pager refreshes, and the navigator scrolls smoothly to the
                            // selected article.
                            articlesPager.refresh();
                            articleNavigator.scrollToArticle(article, true);

                            Material material = reader.getMaterial();
                            // The PDF pager follows the article, and stats are reported, only
                            // while articles are shown.
                            if (articlesShown && material != null) {

                                // First pages are 1-based, and 0 or below clamps to the first
                                // page. Example: first page 7 gives index 6; if that page's index
                                // is 6, a spread moves to item (6 + 1) / 2 = 3.
                                int pageIndex = article.getFirstPage() - 1;
                                if (pageIndex < material.getPages().length) {

                                    Page page = material.getPages()[pageIndex < 0 ? 0 : pageIndex];
                                    if (pdfPager != null && page != null) {
                                        int item = page.index;
                                        if (pdfPager.dualPage) {
                                            item = (item + 1) / 2;
                                        }
                                        pdfPager.setCurrentItem(item, false);
                                    }

                                    StatsListener listener = null;
                                    if (reader != null) {
                                        listener = reader.getStatsListener();
                                    }

                                    if (listener != null) {
                                        HashMap<String, Object> params = new HashMap<>();
                                        params.put("mid", article.key);
                                        params.put("title", article.getTitle());
                                        params.put("rubric", article.getRubric());
                                        params.put("pageNumbers", article.getPages());

                                        listener.onSwipeArticle(reader, params);
                                    }

                                }

                            }

                        }

                    }

                    // The newly visible article's WebView is resumed.
                    if (articlesShown) {
                        WebView webView = articlesPager.getCurrentArticleWebView();
                        if (webView != null) {
                            webView.onResume();
                        }
                    }

				}
			});

            // Added in this order, the navigator draws above the toolbar, and the toolbar above
            // the article pager.
            addView(articlesPager);

			articlePanel = new ToolbarView(getContext(), reader);

			addView(articlePanel);

            articleNavigator = new SummaryListView(getContext(), reader, reader.getConfiguration().usePageNumbersAsArticleSections());
			addView(articleNavigator);

		}

		// A target article key takes priority over a target page index. Articles are matched by
		// key, and the first match is used.
		if (host != null) {
            PdfReaderActivity activity = (PdfReaderActivity) host;

            if(activity.reader != null) {
			    if (!TextUtils.isEmpty(activity.reader.getTargetArticleMid()) && activity.reader.getSummary() != null) {

                    TableOfContents summary = activity.reader.getSummary();
                    String target = activity.reader.getTargetArticleMid();

                    Article article = null;
                    for (Article candidate : summary.articles) {
                        if (candidate.key.equals(target)) {
                            article = candidate;
                            break;
                        }
                    }

                    if (article != null) {
                        // First pages are 1-based.
                        activity.readerLayout.setCurrentPageIndex(article.getFirstPage() - 1);
                        // Opens the article in collapsed mode with notify false, so the animation
                        // has zero duration; stats are still reported.
                        activity.readerLayout.openArticle(true, article, false);
                    }

                } else if (activity.reader.getTargetPageIndex() > 0) {
                    // set target page
                    activity.readerLayout.setCurrentPageIndex(activity.reader.getTargetPageIndex());
                }
            }

        }

	}

	/**
	 * True only while a sheet slide animation is running.
	 */
	public final boolean isAnimating() {
        return slideAnimator != null && slideAnimator.isRunning();
	}

	/**
	 * Nulls the field and strips the listeners before cancel, so cancel does not run the end
	 * handler and the views stay where the last frame left them.
	 */
	public final void cancelArticleAnimation() {

        if(articleAnimator != null) {

            ValueAnimator animator = articleAnimator;

            articleAnimator = null;
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();

        }

	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (reader != null && reader.isClosed()) {
                setMeasuredDimension(width, height);
                return;
            }

            // Example: rotating from 1080 by 1920 to 1920 by 1080 rebuilds the pager, and two-page
            // mode may switch on.
            if (width != viewWidth || height != viewHeight) {
                // firstLayout must be computed before viewWidth is overwritten.
                final boolean firstLayout = viewWidth == -1;
                viewWidth = width;
                viewHeight = height;

                if (reader != null && reader.isReady()) {
                    if (firstLayout) {
                        initViews();
                    }
                    layoutViews();
                }
                else {
                    // Repeated size changes before the reader is ready queue several runnables,
                    // and each one runs layoutViews. Only a runnable captured with firstLayout
                    // true runs initViews.
                    reader.addOnReadyRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (reader != null && !reader.isClosed()) {
                                try {
                                    if (firstLayout) {
                                        initViews();
                                    }
                                    layoutViews();
                                    requestLayout();
                                } catch (Throwable error) {
                                    Log.e(LOG_TAG, "Error when initializing reader view", error);
                                }
                            }
                        }
                    });
                }
            }

            // The superclass measure then sizes the children.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
        catch(Throwable error) {
            Log.e(LOG_TAG, "Error when measuring reader view", error);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

    }

	/**
	 * Listeners are removed before cancel, so the end handler of a cancelled animation neither
	 * hides the sheet nor restores touch.
	 */
	public final void cancelSlideAnimation() {
        if (slideAnimator != null) {
            slideAnimator.removeAllListeners();
            slideAnimator.removeAllUpdateListeners();
            slideAnimator.cancel();
            slideAnimator = null;
        }
	}

	/**
	 * Rebuilds the pager at the current page and resets the sheet to closed; because this runs on
	 * size changes, an open sheet or a zoom does not survive a resize.
	 */
	public final void layoutViews() {

        int pageIndex = getCurrentPageIndex();

        // pager

		if (pdfPager != null) {

            // The old pager is detached and unhooked, its zoom views are completed, and their list
            // is cleared before the reference is dropped.
            zoomFrame.removeView(pdfPager);
            pdfPager.removeOnPageChangeListener(pageChangeListener);

            for(DoublePageView view : pdfPager.zoomViews) {
                view.onComplete();
            }
            pdfPager.zoomViews.clear();

            pdfPager = null;

		}

		if(reader != null) {

            // Two-page spreads are used only in landscape, when width exceeds height, and only
            // when the configuration asks for them.
            boolean dualPage = viewWidth > viewHeight && reader.getConfiguration().isDoublePage();

            pdfPager = new ReaderPager(getContext(), reader, dualPage, pageIndex);
            pdfPager.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));
            pdfPager.addOnPageChangeListener(pageChangeListener);

            zoomFrame.addView(pdfPager);

        }

		// The arrow is rebuilt too, in place of the previous one.
		zoomFrame.removeView(arrowIndicator);
		arrowIndicator = new NavArrowView(getContext(), reader);
		zoomFrame.addView(arrowIndicator);

		// Moves the sheet and dimmer back above zoomFrame within pagerContainer.
		thumbnails.bringToFront();
        dimmer.bringToFront();

		// Stops any slide and drops the staged values, so a pending layout pass cannot move the
		// new page.
		cancelSlideAnimation();

        pendingSlideY = Float.MAX_VALUE;
        savedAlpha = Float.MAX_VALUE;

        zoomFrame.setY(0);
		thumbnails.setVisibility(GONE);
		// The height is set to 0 here, whereas collapse leaves topMargin; dragSheet and expand set
		// it again when the sheet opens.
		thumbnails.getLayoutParams().height = 0;

        dimmer.setVisibility(GONE);
        dimmer.getLayoutParams().height = 0;

        setTouchEnabledOnPager(true);

        // The arrow is placed pageMarginPx from the left edge and below the top gap of page index
        // 1.
        arrowIndicator.setX(pageMarginPx);
        arrowIndicator.setY(getPageOffset(1) + pageMarginPx);

		// articles

		if (hasArticles()) {

			// Uses the same width rules as openArticle: 420 px on a tablet at density 2.0, with
			// slideWidth 0 when collapsed or disconnected.
			int articleWidth = articlesWidth != -1 ? articlesWidth : viewWidth;
			int slideWidth = !DisplayUtils.isDisconnected(getContext()) && !articlesCollapsed ? articleWidth : 0;

            if(articlesPager != null) {
                articlesPager.getLayoutParams().width = viewWidth - slideWidth;
                articlesPager.getLayoutParams().height = viewHeight - articleBarHeight;

                // Hidden article views are parked off-screen, at x = viewWidth for the pager and
                // toolbar and at -articleWidth for the navigator.
                if (articlesShown) {
                    articlesPager.setX(slideWidth);
                } else {
                    articlesPager.setX(viewWidth);
                }
                articlesPager.setY(articleBarHeight);
                articlesPager.requestLayout();
            }

			articlePanel.getLayoutParams().width = viewWidth - slideWidth;
			articlePanel.getLayoutParams().height = articleBarHeight;

			if (articlesShown) {
				articlePanel.setX(slideWidth);
			} else {
				articlePanel.setX(viewWidth);
			}

			articlePanel.setY(0);

			articleNavigator.getLayoutParams().width = articleWidth;
			articleNavigator.getLayoutParams().height = viewHeight;

			if (articlesShown && !articlesCollapsed) {
				articleNavigator.setX(0);
			} else {
				articleNavigator.setX(-articleWidth);
			}

			articleNavigator.setY(0);

		}

	}

	public void setCurrentPageIndex(int newPageIndex) {

		// Ignores the call with no reader or material, with an unchanged index, or with an index
		// at or past the page count. Otherwise it scrolls the thumbnail strip, reports page
		// numbers and tells media renderers whether their view is current.
		if (reader == null || pageIndex == newPageIndex || reader.getMaterial() == null || newPageIndex >= reader.getMaterial().getPages().length) {
			return;
		}

		this.pageIndex = newPageIndex;

		Page newPage = reader.getMaterial().getPages()[newPageIndex];

		// thumbnails exists only after initViews.
		ReaderLayout.ContentFrame content = thumbnails.content;

		if (content.pageStrip != null) {
			content.pageStrip.scrollToPage(newPage);
            if (content.sectionList != null) {
                content.sectionList.refreshAndScroll();
            }
		}

		if (pdfPager != null) {

			StatsListener listener = pdfPager.reader.getStatsListener();
			if (listener != null) {
				// Stats receive 1-based page numbers, and in two-page mode the following number as
				// well: index 4 reports 5 and 6.
				listener.onMoveToPageNumber(pdfPager.reader, newPage.index + 1);
				if (pdfPager.dualPage) {
					listener.onMoveToPageNumber(pdfPager.reader, newPage.index + 2);
				}
			}

			for (DoublePageView view : pdfPager.zoomViews) {
				boolean onCurrentPage = view.isCurrentPage();
				// Iterates over a copy, so changes to the renderer list made during
				// setOnCurrentPage do not disturb the loop.
				for (RenderContainer.Renderer renderer : new ArrayList<>(view.getRenderers())) {
					if (renderer instanceof MediaRenderer) {
						((MediaRenderer) renderer).setOnCurrentPage(onCurrentPage);
					}
				}
			}

		}

	}

	/**
	 * An empty marker type; initViews casts any host set on this view to PdfReaderActivity.
	 */
	public interface ReaderHost {
	}

    /**
     * Built with the calling thread's looper, so handleMessage, and with it the zoom view redraw,
     * runs on that thread.
     */
    public static final class InvalidateHandler extends Handler {

        public final DoublePageView zoomView;

        public InvalidateHandler(DoublePageView zoomView) {
            this.zoomView = zoomView;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 42 requests a redraw of the zoom view
            if (msg.arg1 == 42) {
                zoomView.invalidate();
            }
        }
    }

    /**
     * Drops touches while pager touch is off, except an UP or CANCEL that arrives while the pager
     * is dragging, so the pager still receives the end of that drag.
     */
    public class ZoomFrame extends FrameLayout { public ZoomFrame(Context context) { super(context); }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            if(reader != null && reader.isClosed()) { return true; }
            if (!pagerTouchEnabled && !(lastPagerState == ViewPager.SCROLL_STATE_DRAGGING && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP))) {
                return true;
            }
            try { return super.dispatchTouchEvent(ev); }
            catch (IllegalArgumentException ignored) {
                return false;
            }

        }

    }

    /**
     * Consumes every touch while PDF browsing is disabled, as it is once openArticle has run.
     */
    public class PagerFrame extends FrameLayout { public PagerFrame(Context context) { super(context); }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            if(!pdfBrowsingEnabled) {
                return true;
            }

            try { return super.dispatchTouchEvent(ev); }
            catch (IllegalArgumentException ignored) {
                return false;
            }

        }

    }

}
