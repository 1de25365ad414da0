/*
 * Runs a full-screen activity that ties a PdfReader, obtained from intent extras, to a ReaderView
 * layout. onCreate gets the reader before calling the superclass, builds the layout, then checks
 * the license; if that fails, both an error dialog and a timer posted for 30 seconds later close
 * the reader. The public getters and setters forward to the layout and return null or do nothing
 * until it exists. Back presses remove overlay layers before hiding articles or closing the
 * reader. onDestroy clears the static listeners and releases the audio player and the reader.
 */
package com.evdarix.lib.pdfreader.ui;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdarix.lib.pdfreader.PdfReader;

import com.bumptech.glide.Glide;

import app.reader.pdf.core.DeviceUtils;
import app.toc.Article;
import app.material.data.Page;
import ext.reader.pdf.sdk.ui.ArticleAnimationListener;
import ext.reader.pdf.sdk.ui.ArticleAnimationUpdateListener;
import pdf.reader.view.ReaderView;
import pdf.reader.util.ReaderException;
import pdf.reader.render.EncryptedPdfRenderer;

public class PdfReaderActivity
  extends AppCompatActivity implements ReaderView.ReaderHost
{
  /**
   * Reassigned by loadReader in both onCreate and onResume; every use here checks it for null
   * first.
   */
  public PdfReader reader;
  /**
   * Built in onCreate and set as the content view; the methods called from outside check it for
   * null.
   */
  public ReaderView readerLayout;
  
  public PdfReaderActivity() {}
  
  /**
   * Returns null until onCreate has built the layout. The same holds for getCurrentPage.
   */
  public Article getCurrentArticle()
  {
    ReaderView readerView = readerLayout;
    if (readerView != null) {
      return readerView.getCurrentArticle();
    }
    return null;
  }
  
  public Page getCurrentPage()
  {
    ReaderView readerView = readerLayout;
    if (readerView != null) {
      return readerView.getCurrentPage();
    }
    return null;
  }
  
  /**
   * Hides the article layer when it is shown: clears articlesShown, cancels a running animation
   * and animates the navigator, pager and panel for 400 ms. It does nothing if there are no
   * articles, if they are already hidden, or if any of those three views is missing (the flag is
   * still cleared in that last case).
   */
  public void startArticleTransition()
  {
    ReaderView readerView = readerLayout;
    if (readerView != null)
    {
      if (!readerView.hasArticles()) {
        return;
      }
      if (readerView.articlesShown)
      {
        readerView.articlesShown = false;
        if ((readerView.articleAnimator != null) && (readerView.articleAnimator.isRunning())) {
          readerView.cancelArticleAnimation();
        }
        int articlesWidth = readerView.articlesWidth;
        // Sets the slide distance for the animation; a value of -1 stands for unset and is
        // replaced by the full view width.
        if (articlesWidth == -1) {
          articlesWidth = readerView.viewWidth;
        }
        if ((readerView.articleNavigator != null) && (readerView.articlesPager != null) && (readerView.articlePanel != null))
        {
          // These are read after any running animation has been cancelled, so the new animation
          // starts from wherever the views currently sit.
          float navigatorStartX = readerView.articleNavigator.getX();
          float pagerStartX = readerView.articlesPager.getX();
          float panelStartX = readerView.articlePanel.getX();
          float startScale = readerView.pagerContainer.getScaleX();
          readerView.articleAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
          readerView.articleAnimator.setDuration(400L);
          readerView.articleAnimator.addUpdateListener(new ArticleAnimationUpdateListener(readerView, navigatorStartX, articlesWidth, pagerStartX, panelStartX, startScale));
          readerView.articleAnimator.addListener(new ArticleAnimationListener(readerView));
          readerView.articleAnimator.start();
          // As the articles hide, the visible article's web view is paused and speech is stopped.
          WebView webView = readerView.articlesPager.getCurrentArticleWebView();
          if (webView != null) {
            webView.onPause();
          }
          if (readerView.articlePanel != null) {
            readerView.articlePanel.stopSpeaking();
          }
        }
      }
    }
  }
  
  public boolean isTransitioning()
  {
    // False before onCreate has built the layout.
    return (readerLayout != null) && (readerLayout.articlesCollapsed);
  }
  
  public final void loadReader()
  {
    // The page defaults to -1 when the launching intent has no target_page extra.
    reader = PdfReader.getOrCreateCurrentReader(this, getIntent().getStringExtra("content_path"), getIntent().getStringExtra("target_article_mid"), getIntent().getIntExtra("target_page", -1));
  }
  
  public void reloadContent()
  {
    ReaderView readerView = readerLayout;
    if (readerView != null) {
      // Does nothing before the layout exists.
      readerView.openArticle(true, null, true);
    }
  }
  
  /**
   * Back goes to the first layer that takes it, in this order: overlay, HTML5 view, video layout,
   * then web view (its history first). If none takes it, shown articles are hidden; otherwise a
   * ready reader is closed.
   */
  @Override
  public void onBackPressed()
  {
    // Before the layout exists back does nothing, and super.onBackPressed is never called, so back
    // never finishes the activity directly.
    if (readerLayout != null)
    {
      boolean handled = readerLayout.removeOverlay();
      if (!handled) {
        if ((readerLayout.html5View != null) && (readerLayout.html5View.getParent() != null))
        {
          // A finished HTML5 view closes itself; an unfinished one is blanked with an empty URL
          // and detached from the pager container.
          if (readerLayout.html5View.finished) {
            readerLayout.html5View.close();
          } else {
            readerLayout.html5View.loadUrl("");
            readerLayout.pagerContainer.removeView(readerLayout.html5View);
          }
          readerLayout.needsOverlay = true;
          handled = true;
        }
        else if ((readerLayout.videoLayout != null) && (readerLayout.videoLayout.getParent() != null))
        {
          readerLayout.pagerContainer.removeView(readerLayout.videoLayout);
          readerLayout.needsOverlay = true;
          handled = true;
        }
        else if ((readerLayout.webView != null) && (readerLayout.webView.getParent() != null))
        {
          if (readerLayout.webView.canGoBack()) {
            readerLayout.webView.goBack();
          } else {
            readerLayout.pagerContainer.removeView(readerLayout.webView);
            readerLayout.needsOverlay = true;
          }
          handled = true;
        }
        else if (readerLayout.audioControls != null)
        {
          // The audio player is released and dropped, but handled stays false, so the same press
          // goes on to hide articles or close the reader.
          readerLayout.audioControls.player.release();
          readerLayout.audioControls = null;
          handled = false;
        }
        else
        {
          handled = false;
        }
      }
      if (!handled)
      {
        if ((readerLayout != null) && (readerLayout.articlesShown))
        {
          startArticleTransition();
        }
        else if (reader != null)
        {
          // A reader that is not yet ready is left open, so the press then has no effect.
          if (reader.isReady()) {
            reader.close();
          }
        }
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Runs before super.onCreate and before ReaderView is built, so the reader and its create
    // notification come first.
    loadReader();
    if (reader != null) {
      reader.onReaderActivityCreate();
    }
    EncryptedPdfRenderer.getInstance(this);
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (getIntent().getBooleanExtra("is_land_scape_only", false)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    readerLayout = new ReaderView(this);
    setContentView(readerLayout);
    if (savedInstanceState == null) {
      // The host link is set only on a fresh start, not when the activity is recreated from saved
      // state.
      readerLayout.host = this;
    }
    try
    {
      DeviceUtils.checkLicense(this);
    }
    catch (ReaderException localReaderException)
    {
      // Close the reader after 30 s even if the dialog is not answered
      new Handler(Looper.getMainLooper()).postDelayed(new DelayedReaderCloser(), 30000L);
      // The dialog cannot be cancelled, so the reader closes either through its button or through
      // the delayed closer, whichever runs first.
      new AlertDialog.Builder(this).setTitle("evdaRix PDFReader SDK").setMessage(localReaderException.getMessage()).setPositiveButton(android.R.string.yes, new ErrorDialogCloseListener()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).show();
    }
  }
  
  @Override
  public void onDestroy()
  {
    // Clears the static page and error listeners first, then detaches the host, releases audio and
    // closes the reader before the superclass tears down.
    PdfReader.cleanPageListener();
    PdfReader.cleanErrorListener();
    if (readerLayout.host != null) {
      readerLayout.host = null;
    }
    // An audio player still held is released with the reader.
    if (readerLayout.audioControls != null) {
      readerLayout.audioControls.player.release();
    }
    if (reader != null) {
      reader.close();
    }
    super.onDestroy();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    if (readerLayout.articlePanel != null) {
      // Speech stops whenever the activity leaves the foreground.
      readerLayout.articlePanel.stopSpeaking();
    }
  }
  
  @Override
  public void onResume()
  {
    // Fetches the reader again from the intent extras on every resume, before super.onResume.
    loadReader();
    super.onResume();
  }
  
  @Override
  public void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    // Passes the trim level on so that Glide shrinks its image caches under memory pressure.
    Glide.get(this).trimMemory(level);
  }
  
  public void setCurrentPage(Page page, boolean smoothScroll)
  {
    ReaderView readerView = readerLayout;
    if (readerView != null)
    {
      if (readerView.pdfPager == null) {
        return;
      }
      // A null page, or a missing pager, leaves the position unchanged.
      if (page != null) {
        int item = page.index;
        // In spread mode two pages share one pager item
        if (readerView.pdfPager.dualPage) {
          // Page index i maps to item (i + 1) / 2: page 0 goes alone to item 0, pages 1 and 2 to
          // item 1, and pages 3 and 4 to item 2.
          item = (item + 1) / 2;
        }
        readerView.pdfPager.setCurrentItem(item, smoothScroll);
      }
    }
  }
  
  public void setCurrentArticle(Article article, boolean smoothScroll)
  {
    ReaderView readerView = readerLayout;
    if (readerView != null)
    {
      if (readerView.articlesPager == null) {
        return;
      }
      int position = readerView.articlesPager.indexOf(article);
      // Moves only when the article is found (indexOf above -1) and is not already current,
      // jumping without animation and then resuming the newly current article's web view.
      if ((position != readerView.articlesPager.getCurrentItem()) && (position > -1))
      {
        readerView.articlesPager.setCurrentItem(position, false);
        WebView webView = readerView.articlesPager.getCurrentArticleWebView();
        if (webView != null) {
          webView.onResume();
        }
      }
    }
  }
}
