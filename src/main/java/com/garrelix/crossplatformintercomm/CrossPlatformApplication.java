/*
 * Application subclass that starts ACRA crash reporting at launch, with reports sent as JSON by
 * HTTP PUT. It keeps a static reference to itself, reachable through GetImpl, and a current
 * activity that other code can set and read.
 */
package com.garrelix.crossplatformintercomm;

import android.app.Activity;
import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "",
        formUri = "https://reports.example/acra-mbm/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "ACRA_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword = "ACRA_PASSWORD_PLACEHOLDER",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON)


public class CrossPlatformApplication extends Application {
    private Activity mCurrentActivity = null;
    static CrossPlatformApplication m_pCrossPlatformApplication;
    @Override
    public void onCreate(){
        super.onCreate();
        // Set before ACRA.init, so GetImpl works from the first moment the process runs.
        m_pCrossPlatformApplication=this;
        ACRA.init(this);
    }

    public Activity getCurrentActivity(){
        // Null until some caller invokes setCurrentActivity.
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
        m_pCrossPlatformApplication=this;
    }
    public static CrossPlatformApplication GetImpl()
    {
        return m_pCrossPlatformApplication;
    }
}
