/*
 * Shows a loading screen while a background thread builds the MainController and pauses for about
 * one second; it then either finishes or opens the mode selector. The class also loads the native
 * library and declares its entry points as static native methods, so other code calls them through
 * this class. onCreate additionally reports the app install through the Facebook SDK's Settings.
 */
package com.garrelix.crossplatformintercomm;

import Controller.MainController;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;

public class LoadingActivity extends BaseActivity {

    final String TAG = "LoadingActivity";
    final String Fb_ID = "YOUR_FACEBOOK_APP_ID";
    static {
        System.loadLibrary("myappcode");
    }
    public static native void shutdown();
    public static native int getVolume();
    public static native boolean startStreamWav(String socket_ip);
    public static native void stopReciveWav();
    public static native void startReciveWav();
    public static native void stopstreaming();

    protected MainController mainController;

    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }

    protected void onResume() {
        super.onResume();
    	Log.d(TAG, "MBM - Resume");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
		
	    Settings.publishInstallAsync(getApplicationContext(), Fb_ID);
	    
	   
        // Thread for displaying the SplashScreen
        Thread splashThread = new Thread() {
            Boolean bConnStatus; //Boolean to store the current internet connection status

          
            
            @Override
            public void run() {
                try {
                    // Built off the UI thread and given the application context rather than this
                    // activity.
                    mainController= new MainController(LoadingActivity.this.getApplicationContext());

                    // Splash screen pause time
                    int waited = 0;
                    // Ten sleeps of 100 ms give a pause of about 1000 ms after the controller is
                    // created.
                    while (waited < 1000) {
                        sleep(100);
                        waited += 100;
                    }

                } catch (InterruptedException e) {
                	// An interruption during the pause lands here, but the finally block below
                	// still moves on to the next step.
                	Log.e("Loading activity", "Crashed on MainController creation");
                } finally {
                    // After loading either exit or move on to the mode selector
                    if(getIntent().getBooleanExtra("EXIT", false)){
                        // Taken when the launching intent carries EXIT set to true; the loading
                        // screen then closes itself instead of opening the mode selector.
                        finish();
                    }else{
                        Intent intent = new Intent(LoadingActivity.this,
                                ModeSelectorActivity.class);
                        startActivity(intent);

                    }
                }

            }
        };
        splashThread.start();
	}
    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public Boolean CheckNetwork(){
        Boolean internetConnected=false; //check for internet connected or not
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            internetConnected=true;
        }else{
            internetConnected=false;

        }

        return internetConnected;
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loading, menu);
		return true;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    	
    }
}
