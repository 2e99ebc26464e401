/*
 * Polls on the main thread every 100 ms until Graava reports it is initialized. It then opens the
 * camera screen and finishes itself, so going back does not land here. Polling runs only while the
 * activity is resumed.
 */
package com.allevan.graava.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.allevan.graava.Graava;
import com.allevan.graava.R;

/**
 * Shown while the application's start-up work runs; goes on to the camera once Graava is initialized.
 */
public class LoadingActivity extends BaseGraavaActivity {
    private static final long CHECK_INTERVAL_MS = 100;

    private final Handler mHandler = new Handler();
    private final Runnable mCheckInitialized = new Runnable() {
        @Override
        public void run() {
            if (Graava.isInitialized()) {
                startActivity(new Intent(LoadingActivity.this, CameraActivity.class));
                finish();
            } else {
                mHandler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs the first check right away instead of waiting one interval.
        mHandler.post(mCheckInitialized);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while hidden; onResume starts it again, so no check is lost.
        mHandler.removeCallbacks(mCheckInitialized);
    }
}
