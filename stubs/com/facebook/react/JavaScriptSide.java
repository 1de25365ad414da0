// Stand-in for the JavaScript side of React Native (not run here): plays a call such as
// "EvdarixReader.openReader /sdcard/dl issue1" on the module whose getName() is "EvdarixReader",
// invoking its @ReactMethod "openReader" with the string arguments, on the calling thread.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class JavaScriptSide {
    private JavaScriptSide() {}

    public static void call(ReactInstanceManager manager, String call) throws Exception {
        String[] words = call.trim().split("\\s+");
        int dot = words[0].indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Expected Module.method, got " + words[0]);
        }
        String moduleName = words[0].substring(0, dot);
        String methodName = words[0].substring(dot + 1);
        Object[] arguments = Arrays.copyOfRange(words, 1, words.length);
        for (NativeModule module : manager.getNativeModules()) {
            if (!module.getName().equals(moduleName)) {
                continue;
            }
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                        && method.getParameterCount() == arguments.length) {
                    method.invoke(module, arguments);
                    return;
                }
            }
            throw new NoSuchMethodException(moduleName + " has no @ReactMethod " + methodName
                    + " taking " + arguments.length + " arguments");
        }
        throw new IllegalArgumentException("No native module named " + moduleName);
    }
}
