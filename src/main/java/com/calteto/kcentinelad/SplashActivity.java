/*
 * Launch screen that forwards straight to LogoActivity: a zero-delay post on the main thread
 * starts it, and finish() removes this activity so Back never returns to it.
 */
package com.calteto.kcentinelad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        Abre LogoActivity sin retraso
         */
        new Handler().postDelayed(() ->
        {
            Intent i = new Intent(getApplicationContext(), LogoActivity.class);
            startActivity(i);
            // close this activity
            finish();
        }, 0);

    }
}
