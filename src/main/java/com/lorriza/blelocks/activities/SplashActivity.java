/*
 * Shows the splash layout, then after a half-second delay routes to onboarding on first launch or
 * to phone-number entry otherwise; devices below Lollipop always skip onboarding.
 */
package com.lorriza.blelocks.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.components.AppComponents;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // If the user left during the delay, onPause has already called finish, so nothing is
            // launched.
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (AppComponents.getInstance().getBoolean("first_time")) {
                        // The flag is cleared before launching, so onboarding appears only once.
                        AppComponents.getInstance().putBoolean("first_time", false);
                        startActivity(new Intent(this, OnboardingActivity.class));
                    } else {
                        startActivity(new Intent(this, PhoneNoActivity.class));
                    }
                } else {
                    goToPhoneNo();
                }
            }
        }, 500);


    }

    private void goToPhoneNo() {
        Intent intent = new Intent(this, PhoneNoActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // remove this activity from the stack
        finish();
    }

}
