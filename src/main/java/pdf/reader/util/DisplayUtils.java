package pdf.reader.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.evdarix.lib.pdfreader.PdfReader;

import app.reader.pdf.core.DeviceUtils;

/**
 * Display helpers.
 */
public final class DisplayUtils {

	/**
	 * Starts as an empty DisplayMetrics, so callers get zeroed fields until an activity has been
	 * seen once.
	 */
	public static DisplayMetrics cachedMetrics = new DisplayMetrics();

    /**
     * Returns display metrics for the current activity, or the last known
     * metrics if no activity is available.
     */
    public static DisplayMetrics getDisplayMetrics() {
        
    	PdfReader reader = PdfReader.getCurrentReader();
        if (reader == null) {
            return cachedMetrics;
        }
        
        Activity activity = reader.getActivity();
        if (activity == null) {
            return cachedMetrics;
        }
        
        // A fresh object each call, so earlier returned metrics are not changed when the cache is
        // replaced.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        cachedMetrics = metrics;
        return metrics;
        
    }
    
    /**
     * Returns whether the device should be considered disconnected.
     */
    public static boolean isDisconnected(Context context) {
    	// The result is simply the inverse of DeviceUtils.isConnected.
    	return !DeviceUtils.isConnected(context);
    }

}
