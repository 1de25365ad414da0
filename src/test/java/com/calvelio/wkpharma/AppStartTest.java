package com.calvelio.wkpharma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRegistersModulesAndShowsSplash() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(SoLoader.isInitialized());
        ReactInstanceManager manager = application.getReactNativeHost().getReactInstanceManager();
        List<String> names = new ArrayList<>();
        for (NativeModule module : manager.getNativeModules()) {
            names.add(module.getName());
        }
        assertEquals(Arrays.asList("EvdarixReader", "IdfrTracking"), names);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.calvelio.wkpharma", activity.getMainComponentName());
        View splash = activity.findViewById(android.R.id.background);
        assertEquals(R.drawable.bootsplash, shadowOf(splash.getBackground()).getCreatedFromResId());
        assertEquals(activity, manager.getCurrentReactContext().getCurrentActivity());
    }

    @Test
    public void onlyFocusLossIsLogged() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onWindowFocusChanged(true);
        assertTrue(ShadowLog.getLogsForTag("Moniteur").isEmpty());
        activity.onWindowFocusChanged(false);
        assertEquals("Change screen", ShadowLog.getLogsForTag("Moniteur").get(0).msg);
    }

    @Test
    public void showPageCallFromJavaScriptShowsToast() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        JavaScriptSide.call(manager, "EvdarixReader.showPage hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
