/*
 * Shows a web page's request for a full-screen custom view inside Html5View. When the view is a
 * FrameLayout whose focused child is a VideoView, that VideoView is detached and attached alone,
 * kept on the web view, and hides the custom view when playback completes. Other FrameLayouts are
 * attached whole. The web view's customViewShowing flag and callback are set on every request, and
 * onHideCustomView hands teardown back to Html5View.
 */
package app.webview;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class FullscreenChromeClient extends WebChromeClient {

    public final Html5View webView;

    public FullscreenChromeClient(Html5View webView) {
        super();
        this.webView = webView;
    }

    @Override
    public View getVideoLoadingProgressView() {
        ProgressBar progressBar = new ProgressBar(this.webView.getContext());
        progressBar.setIndeterminate(true);
        return progressBar;
    }

    @Override
    public void onHideCustomView() {
        this.webView.hideCustomView();
    }

    /**
     * The requested orientation is ignored, so both overloads behave the same.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        ((Activity) this.webView.getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.webView.customViewShowing = true;
        this.webView.customViewCallback = callback;
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                VideoView videoView = (VideoView) frameLayout.getFocusedChild();
                // The VideoView must leave its FrameLayout first, because a view can have only one
                // parent when it is attached elsewhere.
                frameLayout.removeView(videoView);
                Html5View.attachCustomView(this.webView, videoView);
                this.webView.videoView = videoView;
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        webView.hideCustomView();
                    }
                });
            } else {
                Html5View.attachCustomView(this.webView, view);
            }
        }

    }
}
