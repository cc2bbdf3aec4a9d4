package com.l.dan.customsound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Prepares the playlist database and then opens the main activity
 *
 */
public class ActivitySplash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		// The database is opened and its table is created if needed before the main activity
		// starts.
		PlaylistDatabase.open(getApplicationContext());
		PlaylistDatabase.createTableIfMissing();
		openMain();
	}

	/**
	 * Start main activity
	 */
	private void openMain() {
		startActivity(new Intent(this, ActivityMain.class));
		// Finishing here keeps the splash screen off the back stack.
		finish();
	}
}
