/*
 * Base activity that logs an analytics event named after the concrete subclass on every creation,
 * and wraps the base context with Calligraphy so custom fonts apply unless a subclass disables it.
 */
package com.allevan.graava.views.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseGraavaActivity extends AppCompatActivity {

	/**
	 * Subclass hook, read in attachBaseContext before onCreate runs, so an override must not
	 * depend on state set in onCreate.
	 */
	protected boolean applyFonts() {
		return true;
	}

    @Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent(getClass().getSimpleName());
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		if (applyFonts()) {
			super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
		} else {
			super.attachBaseContext(newBase);
		}
	}

}
