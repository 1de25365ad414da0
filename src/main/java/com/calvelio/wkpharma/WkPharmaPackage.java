package com.calvelio.wkpharma;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Hands this app's native modules to the React Native host.
 */
public class WkPharmaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new EvdarixReader(reactContext), new IdfrTracking(reactContext));
    }
}
