/*
 * Routes each launch on every resume: to MainMenuActivity when AppPreferences reports a logged-in
 * user, otherwise to ChooseLanguageActivity, with no transition animation. A shared exitApp flag
 * lets the app close instead of routing again.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;

public class SplashActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Clears a leftover exit request so a new launch routes normally.
        MainMenuActivity.exitApp = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When MainMenuActivity has set exitApp, coming back here finishes the splash instead of
        // reopening a screen. The flag is then cleared for the next launch.
        if (MainMenuActivity.exitApp) {
            this.finish();
            MainMenuActivity.exitApp = false;
            return;
        }

        if (AppPreferences.instance().getLoginStatus()) {
            startMainActivity();
            overridePendingTransition(0, 0);
        } else {
            startChooseLanguageActivity();
            overridePendingTransition(0, 0);
        }

    }

    private void startChooseLanguageActivity() {
        final Intent intent = new Intent(SplashActivity.this, ChooseLanguageActivity.class);
        startActivity(intent);
    }

    private void startMainActivity() {
        final Intent intent = new Intent(SplashActivity.this, MainMenuActivity.class);
        startActivity(intent);
    }
}
