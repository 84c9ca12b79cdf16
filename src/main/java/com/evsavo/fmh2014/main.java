package com.evsavo.fmh2014;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game screen. The native engine draws the game, so this activity only shows the splash screen
 * layout.
 */
public class main extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
	}
}
