package com.evsavo.fmh2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started once the native library has been repaired: brings the launcher back.
 */
public class return_server extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent nextIntent = new Intent(return_server.this, fmh2014.class);
		startActivity(nextIntent);
		finish();
	}
}
