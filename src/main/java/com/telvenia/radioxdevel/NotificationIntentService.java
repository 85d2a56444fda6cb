/*
 * Turns player notification actions into calls on the play page. IntentService delivers each
 * intent on a worker thread, and the action string is handed to the main thread. There
 * handleAction finds the running MainActivity and its "play" fragment and calls the method that
 * matches the action.
 */
package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.fragments.PlayFragment;

/**
 * Runs the actions of the player notification (favourite, play/pause, volume, previous, next) on
 * the play page.
 */
public class NotificationIntentService extends IntentService {

	public NotificationIntentService() {
		super(NotificationIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent == null ? null : intent.getAction();
		// Fragments and views may only be touched on the main thread, so the work is posted there;
		// only the action string is carried over.
		new Handler(Looper.getMainLooper()).post(() -> handleAction(action));
	}

	static void handleAction(String action) {
		MainActivity activity = MainActivity.getInstance();
		PlayFragment play = activity == null ? null : (PlayFragment) activity.findFragment(MainActivity.PLAY_FRAGMENT);
		// Nothing happens when the activity is gone, the play page was never built or the intent
		// had no action; unknown actions fall through the switch.
		if (play == null || action == null) return;
		switch (action) {
			case "com.telvenia.donboscomadagascar.favorite":
				play.toggleFavorite(Boolean.FALSE);
				break;
			case "com.telvenia.donboscomadagascar.play":
				play.togglePlayPause();
				break;
			case "com.telvenia.donboscomadagascar.volume":
				play.onClickMuteButton();
				break;
			case "com.telvenia.donboscomadagascar.prev":
				step(play, -1);
				break;
			case "com.telvenia.donboscomadagascar.next":
				step(play, 1);
				break;
		}
	}

	private static void step(PlayFragment play, int step) {
		// In podcast mode previous and next move between episodes, otherwise between channels, by
		// -1 or +1.
		if (PlayFragment.isPodcastMode()) play.skipPodcast(step);
		else play.onChannelSwitch(step);
	}
}
