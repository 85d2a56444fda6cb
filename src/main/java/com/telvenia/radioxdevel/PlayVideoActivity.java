/*
 * Builds a PlayerView and an ExoPlayer whose media source factory inserts ads through one
 * VideoAdsLoader, then plays the intent's url and closes when the item ends or fails. The loader
 * is given the player right after the player is built and detached in onDestroy before the player
 * is released. Nothing in this class sets the static flag back to false.
 */
package com.telvenia.radioxdevel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;

import ima.VideoAdsLoader;

/**
 * Plays one video full screen with ExoPlayer: a video podcast (start with a title), or a stream
 * behind a VAST ad tag (start or launch with the tag), after which vastAdvDisplayed stays true so
 * that the play page does not show the ad again.
 */
public class PlayVideoActivity extends AppCompatActivity {

	/**
	 * Set as soon as an ad tag is attached to the item, before any ad has actually played.
	 */
	public static boolean vastAdvDisplayed = false;

	private ExoPlayer player;
	private VideoAdsLoader adsLoader;

	public static void start(Context context, String url, String title) {
		context.startActivity(new Intent(context, PlayVideoActivity.class).putExtra("url", url).putExtra("title", title));
	}

	/**
	 * Sends no title extra, so onCreate passes a null title to setTitle.
	 */
	public static void start(Context context, String url, String tagUrl, String type) {
		context.startActivity(new Intent(context, PlayVideoActivity.class).putExtra("url", url)
				.putExtra("tag", tagUrl).putExtra("type", type));
	}

	public static void launch(Context context, String streamUrl, String tagUrl, String type) {
		start(context, streamUrl, tagUrl, type);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayerView playerView = new PlayerView(this);
		setContentView(playerView);
		setTitle(getIntent().getStringExtra("title"));
		// The factory lambda ignores the AdsConfiguration and returns this one loader for every
		// item; the loader exists before the player, so setPlayer can only follow the build.
		adsLoader = new VideoAdsLoader.Builder(this).build();
		player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(this)
				.setLocalAdInsertionComponents(adsConfiguration -> adsLoader, playerView)).build();
		adsLoader.setPlayer(player);
		playerView.setPlayer(player);
		MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(getIntent().getStringExtra("url")));
		String tag = getIntent().getStringExtra("tag");
		// A null or empty tag plays the url without ads and leaves vastAdvDisplayed unchanged.
		if (tag != null && !tag.equals("")) {
			item.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(tag)).build());
			vastAdvDisplayed = true;
		}
		player.addListener(new Player.Listener() {
			@Override
			public void onPlaybackStateChanged(int state) {
				// Ending the item or any playback error returns to the starting screen; there is
				// no retry.
				if (state == Player.STATE_ENDED) finish();
			}

			@Override
			public void onPlayerError(PlaybackException error) {
				finish();
			}
		});
		player.setMediaItem(item.build());
		player.prepare();
		player.play();
	}

	@Override
	protected void onDestroy() {
		// Detaches the loader before the player is released, the reverse of the order in onCreate.
		adsLoader.setPlayer(null);
		player.release();
		super.onDestroy();
	}
}
