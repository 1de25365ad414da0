// Stand-in for react-native-bootsplash (not run here): init lays the splash drawable over the
// activity's content, where the JavaScript app would hide it once it has loaded.
package com.zoontek.rnbootsplash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class RNBootSplashModule {

    public static void init(int drawableResId, Activity activity) {
        View splash = new View(activity);
        splash.setId(android.R.id.background);
        splash.setBackgroundResource(drawableResId);
        activity.addContentView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
