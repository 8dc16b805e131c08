package com.obtazo.swiftlink.mirror.tv.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

/**
 * Launcher: until the user agreement is stored as agreed it opens UserAgreementActivity, handing on
 * the launch action and URI, which the agreement gives back on Agree; after that the home screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (!MirrorApplication.getInstance().isUserAgreementAgreed()) {
            intent = new Intent(this, UserAgreementActivity.class);
            intent.putExtra("SPLASH_INTENT_ACTION", getIntent().getAction());
            intent.putExtra("SPLASH_INTENT_URI", getIntent().getDataString());
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
