// Stand-in for the JavaScript side of React Native (not run here): plays a call such as
// "EvdarixReader.openReader /sdcard/dl issue1" on the module whose getName() is "EvdarixReader",
// invoking its @ReactMethod "openReader" with the string arguments (the last one takes the rest of
// the line), on the calling thread; and creates a view with its props, as the UIManager would.
package com.facebook.react;

import android.view.View;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class JavaScriptSide {
    private JavaScriptSide() {}

    /**
     * "app.shape.RectView x=10 width=50%" makes the view and sets each prop through its
     * {@literal @}ReactProp setter, a number as a number and anything else as a string.
     */
    public static View createView(ReactContext context, String call) throws Exception {
        String[] words = call.trim().split("\\s+");
        View view = (View) Class.forName(words[0]).getConstructor(ReactContext.class).newInstance(context);
        for (int i = 1; i < words.length; i++) {
            String[] prop = words[i].split("=", 2);
            Object value;
            try {
                value = Double.valueOf(prop[1]);
            } catch (NumberFormatException e) {
                value = prop[1];
            }
            for (Method method : view.getClass().getMethods()) {
                ReactProp annotation = method.getAnnotation(ReactProp.class);
                if (annotation != null && annotation.name().equals(prop[0])) {
                    // The setter is invoked on the view with one Dynamic; React Native calls
                    // @ReactProp setters on a ViewManager, passing the view and a value of the
                    // declared type.
                    method.invoke(view, new DynamicFromObject(value));
                }
            }
        }
        return view;
    }

    public static void call(ReactInstanceManager manager, String call) throws Exception {
        String line = call.trim();
        String[] words = line.split("\\s+");
        int dot = words[0].indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Expected Module.method, got " + words[0]);
        }
        String moduleName = words[0].substring(0, dot);
        String methodName = words[0].substring(dot + 1);
        int given = words.length - 1;
        for (NativeModule module : manager.getNativeModules()) {
            if (!module.getName().equals(moduleName)) {
                continue;
            }
            for (Method method : module.getClass().getMethods()) {
                int count = method.getParameterCount();
                // This chooses by argument count and joins extra words into the last string; React
                // Native rejects a call with the wrong number of arguments.
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                        && (count == given || (count > 0 && count < given))) {
                    // The last parameter takes the rest of the line, as one JavaScript string.
                    String[] arguments = line.split("\\s+", count + 1);
                    method.invoke(module, (Object[]) Arrays.copyOfRange(arguments, 1, arguments.length));
                    return;
                }
            }
            throw new NoSuchMethodException(moduleName + " has no @ReactMethod " + methodName
                    + " taking " + given + " arguments");
        }
        throw new IllegalArgumentException("No native module named " + moduleName);
    }
}
