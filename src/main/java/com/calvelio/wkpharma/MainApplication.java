package com.calvelio.wkpharma;

import android.app.Application;

import com.facebook.react.a0;
import com.facebook.react.q;
import com.facebook.soloader.p;

public class MainApplication extends Application implements q {

    /**
     * A single host instance, built with the application and returned by a().
     */
    public final a0 reactNativeHost =
            new a0(this) {
            };

    @Override
    public a0 a() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        // The host field already exists here, because it was built at construction.
        super.onCreate();
        p.i(this, false);
        reactNativeHost.a();
    }
}
