/*
 * Stateless helpers for the reader: screen class, network state, turning a mailto link into a send
 * intent, and a licence check that always throws. Each reads what it needs from the Context,
 * Activity or URL passed in.
 */
package app.reader.pdf.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import pdf.reader.util.ReaderException;

/**
 * Device and environment checks of the reader.
 */
public final class DeviceUtils {

    private DeviceUtils() {}

    /**
     * A tablet is a device whose smallest width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        // A smallest width of 599 dp counts as a phone, and 600 counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * A mail intent from a mailto URL: "mailto:a@b.c?subject=Hi&body=Text" gives the recipient
     * a@b.c, the subject "Hi" and the text "Text", each decoded from URL encoding.
     */
    public static Intent createMailtoIntent(String url) throws UnsupportedEncodingException {
        // The prefix is cut off by its length alone, so the url must start with mailto:.
        String address = url.substring("mailto:".length());
        String query = "";
        int question = address.indexOf('?');
        if (question != -1) {
            query = address.substring(question + 1);
            // Without '?', the whole rest of the url is the address list and the query stays
            // empty.
            address = address.substring(0, question);
        }
        // ACTION_SENDTO with a mailto URI offers only mail apps; the recipients and fields go in
        // extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, URLDecoder.decode(address, "UTF-8").split(","));
        for (String parameter : query.split("&")) {
            int equals = parameter.indexOf('=');
            // Parameters without '=' are skipped; names other than subject and body are ignored,
            // and a repeated name keeps its last value.
            if (equals == -1) {
                continue;
            }
            String value = URLDecoder.decode(parameter.substring(equals + 1), "UTF-8");
            // Names match in any case, so "Subject" works too.
            String name = parameter.substring(0, equals).toLowerCase();
            if (name.equals("subject")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, value);
            } else if (name.equals("body")) {
                intent.putExtra(Intent.EXTRA_TEXT, value);
            }
        }
        return intent;
    }

    /**
     * The reader's licence check. This build holds no licence key and reaches no licence server,
     * so the check always refuses.
     */
    public static void checkLicense(Activity activity) throws ReaderException {
        throw new ReaderException("No licence for the PDF reader SDK was found for "
                + activity.getPackageName() + ".");
    }
}
