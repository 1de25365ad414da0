/*
 * A WebView that plays media without a user gesture, records when its page has finished loading,
 * and shows a full-screen custom view over itself in its own parent. attachCustomView adds that
 * view and hideCustomView removes it. close undoes everything and takes the web view off the
 * screen. customViewShowing guards hideCustomView, so it acts only once per showing.
 */
package app.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

/**
 * Web view for a video page (Dailymotion player): its videos go full screen over it, SSL errors
 * ask the user, and an autoplay page starts playing once the player is ready.
 */
public class Html5View extends WebView {

    public boolean customViewShowing = false;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public View customView;
    public VideoView videoView;
    public boolean autoPlay = true;
    /**
     * Set once the page has loaded.
     */
    public boolean finished = false;

    public Html5View(Context context) {
        super(context);
        // Scripts and gesture-free media playback are both turned on, so a page may start playing
        // by itself.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new FullscreenChromeClient(this));
        setWebViewClient(new SslWebViewClient(this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Set at the end of each page load and cleared by close.
                finished = true;
            }
        });
    }

    /**
     * Lays the full-screen view over the web view, in the web view's parent.
     */
    public static void attachCustomView(Html5View webView, View customView) {
        // The custom view is recorded even when there is no parent to add it to.
        webView.customView = customView;
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            // It is added last, so it draws above the web view and its siblings.
            parent.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Leaves full screen, back to the page.
     */
    public void hideCustomView() {
        if (!customViewShowing) {
            return;
        }
        // Cleared first, so a second call returns at once.
        customViewShowing = false;
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        if (customView != null && customView.getParent() != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        customView = null;
        if (customViewCallback != null) {
            // Tells the chrome client once that the full-screen view is gone; the callback is
            // dropped afterwards.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    /**
     * Stops the loaded page and takes the view, and its full-screen view, off the screen.
     */
    public void close() {
        // Full screen is left first, so the custom view and its callback are cleaned up before the
        // page goes.
        hideCustomView();
        stopLoading();
        // Replacing the page stops its scripts and media.
        loadUrl("about:blank");
        finished = false;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
