/*
 * A contract for views that prepare, load and unload ads; preLoadAd reports that it is done
 * through PreLoadCallback.
 */
package com.evdarix.lib.pdfreader.ui.articles;

public interface AdLoad
{
  void loadAd();
  
  void preLoadAd(PreLoadCallback callback);
  
  void unloadAd();
  
  interface PreLoadCallback
  {
    void onPreLoaded();
  }
}
