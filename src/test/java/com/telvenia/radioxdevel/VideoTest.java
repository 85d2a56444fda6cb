package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.telvenia.donboscomadagascar.R;

import org.junit.Test;

import java.lang.reflect.Field;

import app.fragments.PlayFragment;

public class VideoTest extends AppTest {

	static Object get(Object o, String name) {
		try {
			Field f = PlayFragment.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String silentMp3(int frames) {
		byte[] data = new byte[frames * 417];
		for (int i = 0; i < frames; i++) {
			data[i * 417] = (byte) 0xFF; data[i * 417 + 1] = (byte) 0xFB; data[i * 417 + 2] = (byte) 0x90;
		}
		return "data:audio/mpeg;base64," + android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	@org.junit.After
	public void t() { System.out.println("closed " + System.currentTimeMillis()); }

	@Test
	public void explore() {
		MainActivity activity = startApp();
		activity.selectPage(MainActivity.videoPageIndex);
		idle();
		PlayFragment video = (PlayFragment) activity.getPageFragment(MainActivity.videoPageIndex);
		System.out.println("videoChannel " + PlayFragment.videoChannel + " player " + get(video, "exoPlayer"));
		long t0 = System.currentTimeMillis();
		PlayFragment.videoChannel.streamUrl = silentMp3(200);
		video.getView().findViewById(R.id.play_video_play_pause_button).performClick();
		idle();
		ExoPlayer p = (ExoPlayer) get(video, "exoPlayer");
		System.out.println("player " + p + (p == null ? "" : " state " + p.getPlaybackState() + " item " + p.getCurrentMediaItem()));
		p.addListener(new Player.Listener() {
			public void onPlayerError(com.google.android.exoplayer2.PlaybackException e) { System.out.println("ERR " + e.errorCode + " at " + (System.currentTimeMillis() - t0)); }
			public void onPlaybackStateChanged(int s) { System.out.println("STATE " + s + " at " + (System.currentTimeMillis() - t0)); }
		});
		waitFor(() -> false);
		System.out.println("end " + (System.currentTimeMillis() - t0));
		System.out.println("player state " + p.getPlaybackState() + " err " + p.getPlayerError() + " playing " + p.isPlaying());
	}
}
