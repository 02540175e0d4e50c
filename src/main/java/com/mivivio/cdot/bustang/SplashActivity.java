/*
 * Shows the splash layout for two seconds, then opens HomeActivity and finishes itself. Before
 * that, it starts Crashlytics through Fabric and tags reports with the device id from Utilities.
 */
package com.mivivio.cdot.bustang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends Activity {

    private Runnable finishSplashScreen;
    private final Handler handler = new Handler();
    private static final int TIMEOUT_DURATION = 2000; // 2000 = 2 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric must be initialized before Crashlytics calls such as setUserIdentifier.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setUserIdentifier(Utilities.getDeviceId(getBaseContext()));
        setContentView(R.layout.activity_splash);

        finishSplashScreen = new Runnable() {
            public void run() {
                goToHome();
            }
        };

        handler.postDelayed(finishSplashScreen, TIMEOUT_DURATION); // go to the app
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash screen early, with Back, does not open the home screen later.
        handler.removeCallbacks(finishSplashScreen);
    }

    private void goToHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the splash from the back stack, so Back from the home screen does not
        // return here.
        finish();
    }


}
