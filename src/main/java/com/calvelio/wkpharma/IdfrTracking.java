/*
 * Exposes a React Native method that sends one page-count request through PageCounter for a given
 * domain and publication identifier. launchTracking requires a current activity. It loads the
 * cookie and prepares the request, and only if neither throws does it build a SendTask for
 * pageCounter.requestUrl and execute it.
 */
package com.calvelio.wkpharma;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import app.tracker.PageCounter;

public class IdfrTracking extends ReactContextBaseJavaModule {

    private static final String TAG = IdfrTracking.class.getSimpleName();
    private final String pdfName = "sample";

    public IdfrTracking(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void launchTracking(String domain, String pubUid) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Log.e(TAG, "Activit\u00e9 non trouv\u00e9e");
            return;
        }

        Log.d(TAG, "Appel Wysistat : " + domain + " " + pubUid);
        PageCounter pageCounter = new PageCounter(currentActivity, domain, pubUid);
        try {
            // These run in this order, and requestUrl is read only after prepareRequest returns
            // without an exception.
            pageCounter.loadCookie();
            pageCounter.prepareRequest();
        } catch(Exception e) {
            Log.d("Wysistat", "Erreur initialisation cookie");
            e.printStackTrace();
            // Returning here means no request is sent when either step throws.
            return;
        }
        // SendTask is an inner class of PageCounter, so it is built through that instance.
        pageCounter.new SendTask(pageCounter.requestUrl,"").execute();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under the simple class name.
        return TAG;
    }

}
