/*
 * Hosts the React Native component named by getMainComponentName, initializes the boot splash with
 * this activity after creation, and logs each time the window loses focus.
 */
package com.calvelio.wkpharma;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.zoontek.rnbootsplash.RNBootSplashModule;

public class MainActivity extends ReactActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash is initialized only after super.onCreate has run.
        RNBootSplashModule.init(R.drawable.bootsplash, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only loss of focus is logged.
        if(!hasFocus) {
            Log.e("Moniteur", "Change screen");
        }
    }

    @Override
    public String getMainComponentName() {
        // Must match the name the JavaScript side registers its root component under.
        return "com.calvelio.wkpharma";
    }
}
