/*
 * A white, JavaScript-enabled web view whose text zoom follows a font size factor kept in shared
 * preferences and shared by every instance. Each instance registers in a static weak set. A size
 * change stores the clamped factor, applies it to the changed view at once and to the other views
 * 100 ms later.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import pdf.reader.util.WeakSet;

public class ArticleWebView
  extends WebView
{
  public static final String FONT_SIZE_FACTOR = "fontSizeFactor";
  private static WeakSet<ArticleWebView> sArticleWebViews = new WeakSet<>();
  
  public ArticleWebView(Context context)
  {
    super(context);
    setBackgroundColor(Color.WHITE);
    getSettings().setJavaScriptEnabled(true);
    getArticleWebViews().add(this);
    // The default factor 1.0 needs no zoom change.
    if (getFontSizeFactor() != 1.0F) {
      applyFontSizeFactor();
    }
  }
  
  private void applyFontSizeFactor()
  {
    // A factor of 1.25 gives a text zoom of 125; the int cast truncates, so 1.5625 gives 156.
    getSettings().setTextZoom((int)(getFontSizeFactor() * 100.0F));
  }
  
  public static WeakSet<ArticleWebView> getArticleWebViews()
  {
    return sArticleWebViews;
  }
  
  public void applyFontSizeFactorOnSelfAndOthersDelayed()
  {
    applyFontSizeFactor();
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
    {
      public void run()
      {
        for (ArticleWebView articleWebView : ArticleWebView.getArticleWebViews())
        {
          if (articleWebView != ArticleWebView.this) {
            articleWebView.applyFontSizeFactor();
          }
        }
      }
    }, 100L);
  }
  
  public void decreaseFontSize()
  {
    setFontSizeFactor(getFontSizeFactor() / 1.25F);
    applyFontSizeFactorOnSelfAndOthersDelayed();
  }
  
  public void destroy()
  {
    // Unregisters before destruction, so later font changes skip this view.
    getArticleWebViews().remove(this);
    super.destroy();
  }
  
  public float getFontSizeFactor()
  {
    return getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE).getFloat(FONT_SIZE_FACTOR, 1.0F);
  }
  
  public void increaseFontSize()
  {
    setFontSizeFactor(getFontSizeFactor() * 1.25F);
    applyFontSizeFactorOnSelfAndOthersDelayed();
  }
  
  public void setFontSizeFactor(float factor)
  {
    // Clamped to the range 0.33 to 3.0: five increases from 1.0 give about 3.05, which is stored
    // as 3.0.
    if (factor < 0.33F) {
      factor = 0.33F;
    }
    if (factor > 3.0F) {
      factor = 3.0F;
    }
    SharedPreferences.Editor editor = getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE).edit();
    editor.putFloat(FONT_SIZE_FACTOR, factor);
    editor.apply();
  }
}
