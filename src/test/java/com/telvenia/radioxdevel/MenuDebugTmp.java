package com.telvenia.radioxdevel;
import android.widget.TextView;
import com.telvenia.donboscomadagascar.R;
import org.junit.Test;
import app.fragments.PlayFragment;
public class MenuDebugTmp extends AppTest {
	@Test public void t() {
		MainActivity app = startApp();
		
		app.findViewById(R.id.play_play_pause_button).performClick();
		for (int i = 0; i < 14; i++) { long e = System.currentTimeMillis() + 500; waitFor(() -> System.currentTimeMillis() > e);
			System.out.println("T " + i + " song=" + (PlayFragment.currentSong == null ? null : PlayFragment.currentSong.title) + " bass=" + com.un4seen.bass.BASS.BASS_ChannelIsActive(com.telvenia.radioxdevel.utils.MyBass.getStreamHandle()) + " artist=" + ((TextView) app.findViewById(R.id.play_artist_text_view)).getText() + " text=" + ((TextView) app.findViewById(R.id.play_title_text_view)).getText()); }
	}
}
