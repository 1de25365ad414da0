// Stand-in for React Native (not run here): holds the React context and the native modules that
// the packages create, and tells the context which activity is in front.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;
    private final List<NativeModule> nativeModules = new ArrayList<>();

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
        }
    }

    /**
     * This is never null here, as the constructor builds it; React Native returns null until its
     * context has been created.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    /** The modules that JavaScript reaches by their getName(). */
    public List<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(nativeModules);
    }

    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        reactContext.onHostDestroy(activity);
    }
}
