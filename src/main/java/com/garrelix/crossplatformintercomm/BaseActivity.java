/*
 * Every screen that extends this registers itself with the application each time it comes to the
 * front.
 */
package com.garrelix.crossplatformintercomm;

import android.app.Activity;

/**
 * Base of the app's screens: tells the application which activity is in front.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        ((CrossPlatformApplication) getApplication()).setCurrentActivity(this);
    }
}
