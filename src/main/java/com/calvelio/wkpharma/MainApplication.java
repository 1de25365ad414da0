/*
 * Supplies the app's single ReactNativeHost, whose only package is WkPharmaPackage. On creation it
 * initializes SoLoader and then requests the React instance manager.
 */
package com.calvelio.wkpharma;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * A single host instance, built with the application and returned by getReactNativeHost().
     */
    public final ReactNativeHost reactNativeHost =
            new ReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    // singletonList is unmodifiable, so adding a package means building a
                    // different list.
                    return Collections.<ReactPackage>singletonList(new WkPharmaPackage());
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the instance manager is requested, since React Native loads its native
        // libraries through SoLoader.
        SoLoader.init(this, false);
        // The result is discarded; the call builds the manager at application start instead of on
        // first use.
        reactNativeHost.getReactInstanceManager();
    }
}
