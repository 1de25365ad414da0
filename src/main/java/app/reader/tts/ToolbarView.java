/*
 * Builds the article toolbar and lays it out by hand. The buttons are close, menu (phones only),
 * speech (when enabled in the configuration), smaller and larger font, share (when enabled) and
 * expand/collapse (tablets only), plus thin separator lines. Font clicks reach the visible article
 * through the reader's ReaderView and its ArticleViewPager. Share and navigation clicks go through
 * the reader's activity. The speaking flag and refreshState are shared with TtsProgressListener,
 * which updates them from the speech engine's callbacks. onMeasure gives each button a square the
 * toolbar's height and places it with setX, counting the right-hand group back from the right
 * edge.
 */
package app.reader.tts;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;

import app.reader.pdf.core.DeviceUtils;
import app.toc.Article;
import pdf.reader.view.ReaderView;

/**
 * Optional buttons and separators are null when not built, and onMeasure null-checks each of them
 * before placing it.
 */
public class ToolbarView extends FrameLayout {
    public final ImageView closeButton;
    public ImageView ttsButton;
    public final ImageView decreaseFontButton;
    public final ImageView expandCollapseButton;
    public final ImageView increaseFontButton;
    public final View leftSeparator;
    public final ImageView menuButton;
    public final PdfReader reader;
    public ImageView shareButton;
    /**
     * Written by TtsProgressListener as utterances start, finish or fail; read by the icon update
     * that refreshState posts.
     */
    public boolean speaking = false;
    public final View rightSeparator;
    public TextToSpeech tts;
    public final View bottomSeparator;

    public void stopSpeaking() {
        // Acts only while the engine is actually speaking; otherwise the engine is left running
        // and untouched.
        if (this.tts != null && this.tts.isSpeaking()) {
            // The icon refresh is posted, not run inline, so it takes effect on the main thread
            // after stop and shutdown have returned.
            refreshState();
            this.tts.stop();
            // A shut-down TextToSpeech instance cannot be used again, so the next speech needs a
            // newly created engine.
            this.tts.shutdown();
        }
    }

    // Runs the state update on the main thread.
    public final void refreshState() {
        // A fresh Handler on the main looper lets callers on other threads, such as the speech
        // engine's callbacks, request the icon update.
        new Handler(Looper.getMainLooper()).post(new PlayIconUpdater(this));
    }

    public ToolbarView(Context context, final PdfReader reader) {
        super(context);
        this.reader = reader;
        setBackgroundColor(Color.WHITE);
        this.closeButton = new ImageView(getContext());
        this.closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.closeButton.setImageDrawable(getResources().getDrawable(reader.getConfiguration().getCloseIcon(), null));
        // The highlight shows while pressed and clears on release or cancel. Returning false leaves
        // the event unconsumed, so the click listener still fires.
        this.closeButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ToolbarView.this.closeButton.setBackgroundColor(419430400);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ToolbarView.this.closeButton.setBackgroundColor(0);
                }
                return false;
            }
        });
        // Does nothing when the reader has no activity.
        this.closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                PdfReaderActivity pdfReaderActivity = reader.getActivity();
                if (pdfReaderActivity != null) {
                    pdfReaderActivity.startArticleTransition();
                }
            }
        });
        addView(this.closeButton);
        // Phones get the menu button at the left; on tablets its final field must still be
        // assigned, hence the explicit null.
        if (!DeviceUtils.isTablet(context)) {
            this.menuButton = new ImageView(getContext());
            this.menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.menuButton.setImageDrawable(getResources().getDrawable(reader.getConfiguration().getMenuIcon(), null));
            // Same press highlight as the close button; returning false lets the click listener
            // still fire.
            this.menuButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        ToolbarView.this.menuButton.setBackgroundColor(419430400);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        ToolbarView.this.menuButton.setBackgroundColor(0);
                    }
                    return false;
                }
            });
            this.menuButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    PdfReaderActivity pdfReaderActivity = reader.getActivity();
                    if (pdfReaderActivity != null) {
                        ReaderView readerView = pdfReaderActivity.readerLayout;
                        if (readerView != null) {
                            // Also reached from the expand/collapse button on tablets when a
                            // transition is in progress.
                            readerView.openArticle(false, null, true);
                        }
                    }
                }
            });
            addView(this.menuButton);
        } else {
            this.menuButton = null;
        }
        // No press-highlight listener is attached here; the click handling is delegated to
        // SpeakClickListener with this toolbar and context.
        if (reader.getConfiguration().articleTTSEnabled()) {
            this.ttsButton = new ImageView(getContext());
            this.ttsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.ttsButton.setImageDrawable(getResources().getDrawable(reader.getConfiguration().getPlayArticleTextButton(), null));
            this.ttsButton.setOnClickListener(new SpeakClickListener(this, context));
            addView(this.ttsButton);
        }
        this.decreaseFontButton = new ImageView(getContext());
        this.decreaseFontButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Both font buttons use the same icon; onMeasure gives this one extra top and bottom
        // padding, so it draws smaller.
        this.decreaseFontButton.setImageDrawable(getResources().getDrawable(reader.getConfiguration().getCapitalIcon(), null));
        this.decreaseFontButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ToolbarView.this.decreaseFontButton.setBackgroundColor(419430400);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ToolbarView.this.decreaseFontButton.setBackgroundColor(0);
                }
                return false;
            }
        });
        this.decreaseFontButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Each link of the chain may be missing (no reader view, no pager, or a visible
                // page that is not an ArticleWebView), and any gap makes the click a no-op.
                ReaderView readerView = reader.getReaderView();
                if (readerView != null) {
                    ArticleViewPager articlesViewPager = readerView.getArticlesViewPager();
                    if (articlesViewPager != null) {
                        ArticleWebView currentArticleWebView = articlesViewPager.getCurrentArticleWebView();
                        if (currentArticleWebView != null) {
                            currentArticleWebView.decreaseFontSize();
                        }
                    }
                }
            }
        });
        addView(this.decreaseFontButton);
        this.increaseFontButton = new ImageView(getContext());
        this.increaseFontButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.increaseFontButton.setImageDrawable(getResources().getDrawable(reader.getConfiguration().getCapitalIcon(), null));
        this.increaseFontButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ToolbarView.this.increaseFontButton.setBackgroundColor(419430400);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ToolbarView.this.increaseFontButton.setBackgroundColor(0);
                }
                return false;
            }
        });
        this.increaseFontButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Same lookup chain as the decrease button, ending in increaseFontSize on the
                // visible article.
                ReaderView readerView = reader.getReaderView();
                if (readerView != null) {
                    ArticleViewPager articlesViewPager = readerView.getArticlesViewPager();
                    if (articlesViewPager != null) {
                        ArticleWebView currentArticleWebView = articlesViewPager.getCurrentArticleWebView();
                        if (currentArticleWebView != null) {
                            currentArticleWebView.increaseFontSize();
                        }
                    }
                }
            }
        });
        addView(this.increaseFontButton);
        if (reader.getConfiguration().isArticlesSharingEnabled()) {
            this.shareButton = new ImageView(getContext());
            this.shareButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.shareButton.setImageDrawable(getResources().getDrawable(reader.getConfiguration().getShareArticleIcon(), null));
            this.shareButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        ToolbarView.this.shareButton.setBackgroundColor(419430400);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        ToolbarView.this.shareButton.setBackgroundColor(0);
                    }
                    return false;
                }
            });
            this.shareButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Sharing needs both an activity and a current article; if either is missing,
                    // the click does nothing.
                    if (!(reader.getActivity() == null || reader.getActivity().getCurrentArticle() == null)) {
                        Article currentArticle = reader.getActivity().getCurrentArticle();
                        // Copies key, URI and title into the reader's own article type; the
                        // edition title and subtitle are filled only when material is loaded.
                        PdfReader.Article article = new PdfReader.Article();
                        article.mid = currentArticle.key;
                        article.uri = currentArticle.uri;
                        article.title = currentArticle.getTitle();
                        if (reader.getMaterial() != null) {
                            article.editionTitle = reader.getMaterial().title;
                            article.editionSubtitle = reader.getMaterial().subtitle;
                        }
                        reader.getConfiguration().shareArticleContent(article, reader.getActivity());
                    }
                }
            });
            addView(this.shareButton);
        }
        // Tablets get the expand/collapse button at the far right; on phones the final field is
        // set to null.
        if (DeviceUtils.isTablet(context)) {
            this.expandCollapseButton = new ImageView(getContext());
            this.expandCollapseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon reflects the state at build time: collapse while the activity is
            // transitioning, expand otherwise. With no activity, no icon is set.
            if (reader.getActivity() != null) {
                this.expandCollapseButton.setImageDrawable(getResources().getDrawable(reader.getActivity().isTransitioning() ? reader.getConfiguration().getCollapseIcon() : reader.getConfiguration().getExpandIcon(), null));
            }
            this.expandCollapseButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        ToolbarView.this.expandCollapseButton.setBackgroundColor(419430400);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        ToolbarView.this.expandCollapseButton.setBackgroundColor(0);
                    }
                    return false;
                }
            });
            this.expandCollapseButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // While transitioning this opens the article the same way as the phone menu
                    // button; otherwise it reloads the content.
                    if (reader.getActivity().isTransitioning()) {
                        ReaderView readerView = reader.getActivity().readerLayout;
                        if (readerView != null) {
                            readerView.openArticle(false, null, true);
                        }
                    } else {
                        reader.getActivity().reloadContent();
                    }
                    // The icon is re-read after the action, so it shows the state that the action
                    // produced.
                    ToolbarView.this.expandCollapseButton.setImageDrawable(ToolbarView.this.getResources().getDrawable(reader.getActivity().isTransitioning() ? reader.getConfiguration().getCollapseIcon() : reader.getConfiguration().getExpandIcon(), null));
                }
            });
            addView(this.expandCollapseButton);
        } else {
            this.expandCollapseButton = null;
        }
        // Exactly one vertical separator exists: on tablets it marks the left edge of the expand
        // button, on phones the right edge of the menu button.
        if (DeviceUtils.isTablet(context)) {
            this.rightSeparator = new View(getContext());
            this.rightSeparator.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            this.rightSeparator.setBackgroundColor(-2236963);
            addView(this.rightSeparator);
            this.leftSeparator = null;
        } else {
            this.leftSeparator = new View(getContext());
            this.leftSeparator.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            this.leftSeparator.setBackgroundColor(-2236963);
            addView(this.leftSeparator);
            this.rightSeparator = null;
        }
        // One pixel tall across the full width; onMeasure moves it to the last pixel row.
        this.bottomSeparator = new View(getContext());
        this.bottomSeparator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        this.bottomSeparator.setBackgroundColor(-2236963);
        addView(this.bottomSeparator);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A closed reader gets only the default measurement, with no button sizing or placement.
        if (this.reader.isClosed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Buttons are square with the toolbar's height; the right-hand ones are placed from the right edge.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Height 48 gives padding 12, so each icon gets a 24 by 24 area inside its 48-pixel
        // square.
        int padding = height / 4;
        // Width reserved at the right for the share and expand buttons, which sit outside the font
        // group.
        int rightOffset = 0;
        this.closeButton.setPadding(padding, padding, padding, padding);
        // Layout params exist because addView supplied defaults; they are set before
        // super.onMeasure so the children are measured at these sizes.
        this.closeButton.getLayoutParams().width = height;
        this.closeButton.getLayoutParams().height = height;
        if (this.menuButton != null) {
            this.menuButton.setPadding(padding, padding, padding, padding);
            this.menuButton.getLayoutParams().width = height;
            this.menuButton.getLayoutParams().height = height;
            // The close button keeps x 0, and the menu button sits right after it at x equal to
            // one height.
            this.menuButton.setX(height);
        }
        if (this.expandCollapseButton != null) {
            // Worked case: a tablet with sharing, width 800 and height 48, has rightOffset 96.
            // That puts increase at 656, decrease at 608, speech at 560, share at 704 and expand
            // at 752.
            rightOffset = height;
        }
        if (this.shareButton != null) {
            rightOffset += height;
        }
        this.increaseFontButton.setPadding(padding, padding, padding, padding);
        this.increaseFontButton.getLayoutParams().width = height;
        this.increaseFontButton.getLayoutParams().height = height;
        // A phone without sharing has rightOffset 0, so with width 800 and height 48 this button
        // lands at 752, decrease at 704 and speech at 656.
        this.increaseFontButton.setX((width - height) - rightOffset);
        // Height 48 gives top 21 and bottom 14, which leaves a 13-pixel-tall icon area, against 24
        // for the other buttons.
        this.decreaseFontButton.setPadding(padding, Math.round(padding * 1.77f), padding, Math.round(padding * 1.13f));
        this.decreaseFontButton.getLayoutParams().width = height;
        this.decreaseFontButton.getLayoutParams().height = height;
        this.decreaseFontButton.setX((width - (height * 2)) - rightOffset);
        if (this.ttsButton != null) {
            this.ttsButton.setPadding(padding, padding, padding, padding);
            this.ttsButton.getLayoutParams().width = height;
            this.ttsButton.getLayoutParams().height = height;
            this.ttsButton.setX((width - (height * 3)) - rightOffset);
        }
        if (this.shareButton != null) {
            this.shareButton.setPadding(padding, padding, padding, padding);
            this.shareButton.getLayoutParams().width = height;
            this.shareButton.getLayoutParams().height = height;
            // Share sits just left of the expand button when that exists, otherwise at the right
            // edge.
            this.shareButton.setX((width - height) - (this.expandCollapseButton != null ? height : 0));
        }
        if (this.expandCollapseButton != null) {
            this.expandCollapseButton.setPadding(padding, padding, padding, padding);
            this.expandCollapseButton.getLayoutParams().width = height;
            this.expandCollapseButton.getLayoutParams().height = height;
            this.expandCollapseButton.setX(width - height);
        }
        if (this.leftSeparator != null) {
            this.leftSeparator.setX(height);
        }
        if (this.rightSeparator != null) {
            this.rightSeparator.setX(width - height);
        }
        // Moves the bottom line to the last row, e.g. y 47 for a 48-pixel toolbar.
        this.bottomSeparator.setY(height - 1);
        // Runs last, so the default FrameLayout measurement uses the sizes set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
