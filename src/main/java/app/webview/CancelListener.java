/*
 * Dialog button listener that cancels the SSL error handler it was built with, which stops the
 * page load; SslWebViewClient uses it for the negative button.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public class CancelListener implements DialogInterface.OnClickListener {

    public final SslErrorHandler handler;

    public CancelListener(SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.handler.cancel();
    }
}
