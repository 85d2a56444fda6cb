/*
 * Lives in androidx.media so it can override the package-private onResultSent, which stores the
 * list the service sends in items.
 */
package androidx.media;

import java.util.List;

import android.support.v4.media.MediaBrowserCompat;

/** For AndroidAutoTest: a browse Result that keeps the items the service sends (Result's constructor is package-private). */
public class BrowseResult extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {
	public List<MediaBrowserCompat.MediaItem> items;

	public BrowseResult() {
		super("AndroidAutoTest");
	}

	@Override
	void onResultSent(List<MediaBrowserCompat.MediaItem> result) {
		items = result;
	}
}
