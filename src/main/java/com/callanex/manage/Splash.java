/*
 * Shows the version name and code, then on a background thread looks up the country and its base
 * API through Utils and passes both to Dashboard as intent extras. After a 100 ms pause the thread
 * starts Dashboard and finishes the splash, so onCreate returns without waiting for the Utils
 * lookups.
 */
package com.callanex.manage;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ((TextView) findViewById(R.id.appVersion)).setText(getString(R.string.sversion) + BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE);

        Thread appThread = new Thread() {
            @Override
            public void run() {
                // Any exception from Utils or from the launch is swallowed, and the splash then
                // stays on screen without moving on.
                try {
                    String country = Utils.getCountry();
                    String baseapi = Utils.getBaseAPI(country);
                    Intent intent = new Intent(Splash.this, Dashboard.class);

                    intent.putExtra("country", country);
                    intent.putExtra("baseapi", baseapi);

                    // CLEAR_TOP together with SINGLE_TOP reuses a running Dashboard instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sleep(100);
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    // Vazio
                }
            }
        };
        appThread.start();
        try {
            Thread.sleep(100);
        } catch (Exception ignored) {
            // Vazio
        }
    }
}
