package com.evdarix.lib.pdfreader.ui.articles;

/**
 * preLoadAd calls onPreLoaded when preparation ends, and loadAd follows. BaseAdArticleWebView
 * calls it on failure too.
 */
public abstract interface AdLoad
{
  public abstract void loadAd();
  
  public abstract void preLoadAd(PreLoadCallback callback);
  
  public abstract void unloadAd();
  
  public static abstract interface PreLoadCallback
  {
    public abstract void onPreLoaded();
  }
}
