package com.evsavo.fmh2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Legal splash: shows the splash screen for SPLASH_DISPLAY_LENGTH, then hands over to main.
 */
public class splashLegal extends Activity {

	// Splash screen display timer, the same as splashSi's
	private final int SPLASH_DISPLAY_LENGTH = 3500;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent nextIntent = new Intent(splashLegal.this, main.class);
				startActivity(nextIntent);
				finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}
}
