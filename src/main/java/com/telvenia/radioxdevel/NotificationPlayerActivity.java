/*
 * Brings the existing MainActivity forward instead of starting a new copy, switches it to the
 * audio page when an instance exists, then finishes without showing anything.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opened by a tap on the player notification: brings the player (MainActivity) back to the front. */
public class NotificationPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		if (MainActivity.getInstance() != null) MainActivity.getInstance().selectPage(MainActivity.audioPageIndex);
		finish();
	}
}
