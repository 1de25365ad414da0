/*
 * Dialog button listener that tells its SSL error handler to proceed, continuing the load despite
 * the certificate error; SslWebViewClient attaches it to the positive button.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public class ProceedListener implements DialogInterface.OnClickListener {

    public final SslErrorHandler handler;

    public ProceedListener(SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.handler.proceed();
    }
}
