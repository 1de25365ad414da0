/*
 * An article web view that loads an ad each time it resumes, with at most one view holding the ad
 * slot through a static reference. On resume it cancels and unloads the previous holder's ad and
 * claims the slot. After 300 ms it injects an asset script, once per instance, and then calls the
 * subclass's loadAd.
 */
package com.evdarix.lib.pdfreader.ui.ad;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;

import com.evdarix.lib.pdfreader.ui.articles.AdLoad;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public abstract class BaseAdArticleWebView
  extends ArticleWebView
  implements AdLoad
{
  /**
   * Shared across all instances; each resume replaces it, so only the most recently resumed view
   * keeps its ad.
   */
  private static BaseAdArticleWebView sCurrentAdLoaded;
  private final String TAG = BaseAdArticleWebView.class.getSimpleName();
  private boolean mIsAdJSInjected;
  private final Handler mLoadAdHandler = new Handler();
  
  public BaseAdArticleWebView(Context context)
  {
    super(context);
    mIsAdJSInjected = false;
  }
  
  public void cancelLoadAd()
  {
    // Drops the pending delayed preload, so a view that loses the slot within 300 ms never loads
    // its ad.
    mLoadAdHandler.removeCallbacksAndMessages(null);
  }
  
  public void onResume()
  {
    super.onResume();
    if (sCurrentAdLoaded != null)
    {
      sCurrentAdLoaded.cancelLoadAd();
      sCurrentAdLoaded.unloadAd();
    }
    sCurrentAdLoaded = this;
    mLoadAdHandler.postDelayed(new Runnable()
    {
      public void run()
      {
        BaseAdArticleWebView.this.preLoadAd(new PreLoadCallback()
        {
          public void onPreLoaded()
          {
            BaseAdArticleWebView.this.loadAd();
          }
        });
      }
    }, 300L);
  }
  
  public void preLoadAd(final AdLoad.PreLoadCallback callback)
  {
    if (!mIsAdJSInjected)
    {
      try
      {
        InputStream script = getContext().getAssets().open("ad_tag_inject.js");
        evaluateJavascript(IOUtils.toString(script, Charset.defaultCharset()), new ValueCallback<String>()
        {
          public void onReceiveValue(String value)
          {
            Log.d(TAG, value);
            mIsAdJSInjected = true;
            callback.onPreLoaded();
          }
        });
      }
      catch (IOException e)
      {
        Log.e(TAG, e.getMessage());
        // If the script is missing or unreadable the callback is still called, so the ad loads
        // without injection.
        callback.onPreLoaded();
      }
    }
    else
    {
      callback.onPreLoaded();
    }
  }
}
