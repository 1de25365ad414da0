/*
 * Web view client that asks the user what to do on each SSL error and intercepts dmevent: URLs as
 * messages from the embedded player instead of loading them.
 */
package app.webview;

import android.app.AlertDialog;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvelio.wkpharma.R;

public class SslWebViewClient extends WebViewClient {

    public final Html5View webView;

    public SslWebViewClient(Html5View webView) {
        super();
        this.webView = webView;
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslHandler, SslError error) {
        AlertDialog.Builder sslDialogBuilder = new AlertDialog.Builder(this.webView.getContext());
        sslDialogBuilder.setTitle(R.string.ssl_error_title);
        sslDialogBuilder.setMessage(R.string.ssl_error_message);
        sslDialogBuilder.setPositiveButton(android.R.string.yes, new ProceedListener(sslHandler));
        sslDialogBuilder.setNegativeButton(android.R.string.no, new CancelListener(sslHandler));
        sslDialogBuilder.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Every dmevent URL is consumed by returning true. Only an apiready event with autoPlay
        // set starts playback, by calling player.api with play in the page.
        if (uri.getScheme().equals("dmevent")) {
            if (uri.getQueryParameter("event").equals("apiready") && this.webView.autoPlay) {
                this.webView.loadUrl("javascript:player.api(\"play\")");
            }

            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
