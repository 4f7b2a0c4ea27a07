/*
 * Shows the logo layout for 1.5 seconds, then opens MainActivity and finishes itself.
 */
package com.calteto.kcentinelad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class LogoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        /*
        Muestra el logo y abre MainActivity
         */
        new Handler().postDelayed(() ->
        {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            // Finishing removes the logo screen from the back stack, so back from the main screen
            // cannot land here again.
            finish();
        }, 1500);
    }
}
