/*
 * Stand-in for the Facebook SDK's Settings, which is not served here: install reporting has no
 * server to reach, so the report is only logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
        // Only logs; the SDK reports the install.
        Log.i("Settings", "Install of " + context.getPackageName() + " not reported for app " + applicationId);
    }
}
