package ima;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Stand-in for the IMA ads loader (an ad service, not served): an ExoPlayer AdsLoader that
 * inserts no ad. It answers every ads request with an ad playback state without ad groups, so the
 * content plays at once.
 */
public class VideoAdsLoader implements AdsLoader {

	public static class Builder {

		public Builder(Context context) {
		}

		public VideoAdsLoader build() {
			return new VideoAdsLoader();
		}
	}

	@Override
	public void setPlayer(Player player) {
	}

	@Override
	public void release() {
	}

	@Override
	public void setSupportedContentTypes(int... contentTypes) {
	}

	@Override
	public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
		// adTagDataSpec is never read, while ExoPlayer's IMA loader requests that ad tag and
		// reports its ad groups and load errors to eventListener.
		eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
	}

	@Override
	public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
	}

	@Override
	public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
	}

	@Override
	public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
	}
}
