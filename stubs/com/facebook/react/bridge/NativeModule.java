// Stand-in for React Native (not run here): JavaScript finds a native module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
