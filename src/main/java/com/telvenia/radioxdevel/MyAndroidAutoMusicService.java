/*
 * Publishes the app's live channels and podcast episodes to car media browsers and drives the
 * shared BASS-based player from a media session's transport callbacks. When onBind detects car
 * mode, it creates the session, registers a local broadcast receiver and a new MyBass player with
 * this service as its callbacks. It then polls until application init finishes and selects the
 * first channel. onLoadChildren walks a tree of "~"-joined media IDs over the channel list and the
 * static podcastCatalog, which is fetched when the root is browsed while the catalog is empty.
 * Play, pause and skip requests are posted to the main looper; the player's callbacks push
 * metadata and playback state back into the session through notifyAndroidAutoChange. State is
 * shared through static fields of PlayFragment, PodcastDetailsFragment and
 * RadioTelveniaApplication, and busy flags with delayed resets throttle repeated skips and
 * metadata reads.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.un4seen.bass.BASS;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.utils.MyBass;

import app.fragments.PlayFragment;
import app.fragments.PodcastDetailsFragment;

import app.utils.BitmapLoader;
import app.utils.LocalizedStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.models.Podcast;
import app.models.RadioChannel;
import app.models.SongInfo;

import org.json.JSONException;
import org.json.JSONObject;

import text.TextCleaner;


public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat implements MyBass.PlayerCallbacks {

    public static final String logTag = MyAndroidAutoMusicService.class.getSimpleName();

    public static String cachedArtist = "";
    public static String cachedTitle = "";
    public static String cachedAlbum = "";

    /**
     * Two-level podcast tree: the outer key is a series listed under the podcasts node, the inner
     * key a category of that series, and the value its episodes. Being TreeMaps, both levels list
     * their keys in sorted order, so "first key" below means the alphabetically first. Each
     * successful category fetch replaces the whole tree. Browsing, play by media ID and search all
     * read it, and being static it outlives a single service instance.
     */
    private static TreeMap<String, TreeMap<String, ArrayList<Podcast>>> podcastCatalog = new TreeMap<>();
    /**
     * Media ID of the podcast episode in play, in the form "podcast_id~key~subKey~index".
     * playChannel and onPlayFromMediaId set it to null for live channels. It marks the playing
     * item in browse lists and is copied into session metadata and playback-state extras whenever
     * it is not null.
     */
    public static String currentMediaId = "";

    private MediaSessionCompat mediaSession;
    private BroadcastReceiver aaReceiver;

    /**
     * Uptime in milliseconds of the last podcast category fetch; null until the first fetch, which
     * counts as a timeout.
     */
    private static Long lastPodcastFetchTime;

    public static int lastPlaybackState = -1;
    /**
     * Set by skipChannelGuarded and cleared 1500 ms later; while set, channel skip requests are
     * dropped.
     */
    public Boolean skipBusy = false;

    /**
     * Set by onEnd and cleared delayMs + 1500 ms later; while set, episode skips and further onEnd
     * calls are ignored.
     */
    public Boolean seekBusy = false;
    /**
     * Here it is only probed with tryLock and released at once: if some other holder has it, an
     * episode start waits 1100 ms instead of starting immediately.
     */
    public Lock seekLock = new ReentrantLock();

    /**
     * playPodcastEpisodeDelayed sets this to true; playAdjacentEpisode sets it to whether the
     * stream was playing just before it stopped it.
     */
    public Boolean pendingPlayback = false;
    /**
     * Guard that keeps onMetadataUpdate from running again within 200 ms of a previous run.
     */
    private Boolean metadataBusy = false;
    /**
     * Set to true by onBind; on API 30 and above isCarModeActive returns this flag instead of
     * querying the UI mode.
     */
    public static boolean carUiMode = false;

    /**
     * Both the first delay before initWaitRunnable runs and the interval between its retries.
     */
    long retryDelayMs = 200;
    /**
     * A Handler built without a looper binds to the constructing thread's looper, which for a
     * service is the main thread.
     */
    Handler handler = new Handler();

    /**
     * Cached result of isAndroidAutoAvailable; null until it is first computed.
     */
    private static Boolean androidAutoAvailable;

    /**
     * Computes the answer once: true only when the android_auto_meta string resource equals the
     * car application value, ignoring case, and MainActivity reports that this is not a TV. The
     * static cache means later calls skip the resource lookup.
     */
    private static boolean isAndroidAutoAvailable(Context context) {
        if (androidAutoAvailable == null) {
            String autoMetaValue = context.getString(R.string.android_auto_meta);
            androidAutoAvailable = autoMetaValue.equalsIgnoreCase("com.google.android.gms.car.application") && !MainActivity.isTv();
        }
        return androidAutoAvailable;
    }

    /**
     * On API 30 (R) and above, returns the carUiMode flag that onBind sets, without any system
     * query. Below that, it needs both isAndroidAutoAvailable and a UiModeManager mode type of
     * UI_MODE_TYPE_CAR. A NullPointerException during the check yields false.
     */
    public static boolean isCarModeActive(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(logTag, "IsCarUiMode " + carUiMode);
            return carUiMode;
        }

        try {
            boolean inCarMode =  isAndroidAutoAvailable(context) && (((UiModeManager) context.getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR);
            if(inCarMode) {
                Log.d(logTag, "Running in Car mode");
                return true;
            } else {
                Log.d(logTag, "NOT Running on a Car mode");
                return false;
            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
            return false;
        }
    }

    public MyAndroidAutoMusicService() {

    }

    /** {@link Runnable} that waits till initialization is done and then selects the first channel. */
    Runnable initWaitRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // Polls application init: on DONE it starts the player, selects the first
                    // channel and pushes cover and state to the session. On ERROR it ends the
                    // process, and on any other status it reposts itself every retryDelayMs with
                    // no retry limit.
                    if (RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.DONE) {
                        Log.d(logTag, "Waiting for initialization 3 " + RadioTelveniaApplication.initStatus);

                        RadioTelveniaApplication.trackEvent("ANDROID_AUTO_connect");
                        // The player's init reads the configuration, so it waits for it too.
                        MyBass.instance.init();

                        // get(0) needs at least one configured channel; setCurrentChannel already
                        // pushes a cover update, and the two calls after it refresh cover and
                        // state once the player is initialised.
                        setCurrentChannel(RadioTelveniaApplication.getInstance().getChannels().get(0));
                        notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
                        notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                    } else if (RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.ERROR) {
                        // An init error ends the whole process instead of retrying.
                        System.exit(0);
                    } else {
                        Log.d(logTag, "Waiting for initialization 2 " + RadioTelveniaApplication.initStatus);
                        handler.postDelayed(this, retryDelayMs);
                    }
                }
            };

    // ======== media catalog stuff =========

    public List<MediaBrowserCompat.MediaItem> getRootItems() {

        // The channels node is always listed, but the podcasts node only when a main podcast
        // channel exists. The category fetch started here is answered through a listener, so a
        // podcasts browse that runs before the response arrives finds an empty catalog and gets an
        // empty list.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // These IDs must match the branches of onLoadChildren; the titles are uppercased localized
        // strings.
        MediaBrowserCompat.MediaItem mediaItem = createChannelItem(
                "radioxdevel_channels_id",
                getString(R.string.play_channels).toUpperCase(), null);
        mediaItems.add(mediaItem);

        if (RadioTelveniaApplication.getInstance().getMainPodcastChannel() != null) {
            mediaItem = createChannelItem(
                    "radioxdevel_podcasts_id",
                    getString(R.string.podcast).toUpperCase(), null);
            mediaItems.add(mediaItem);

            if (podcastCatalog.size() == 0) {
                // Passing true skips the freshness check in fetchPodcastCategories, so a request
                // is always sent while the catalog is empty.
                fetchPodcastCategories(true);
            }
        }

        return mediaItems;
    }

    public static List<MediaBrowserCompat.MediaItem> getChannelMediaItems() {


        // Each channel's media ID is its position in the channel list as a string, e.g. the second
        // channel gets "1". onPlayFromMediaId parses that back into an index, so the list order
        // must stay the same between browsing and playing. A NullPointerException stops the loop,
        // and the items built so far are returned.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        try {
            ArrayList<RadioChannel> channels = RadioTelveniaApplication.getInstance().getChannels();
            for (int i =0; i < channels.size(); i++) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(i))
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, "")
                        .putString(MediaMetadata.METADATA_KEY_TITLE, channels.get(i).name)
                        .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, channels.get(i).getLogo())
                        .build();

                mediaItems.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }

        return mediaItems;
    }

    public List<MediaBrowserCompat.MediaItem> getPodcastSeriesItems() {

        // With exactly one series, the series level is skipped and its categories are listed
        // directly, so the client goes straight to "podcast_category_id" items. Otherwise each
        // series becomes a browsable "podcast_series_id~key" node. For example, series "A" and "B"
        // give "podcast_series_id~A" and "podcast_series_id~B". An empty catalog yields an empty
        // list.
        if (podcastCatalog.size() == 1) {
            return getPodcastCategoryItems((String) podcastCatalog.keySet().toArray()[0]);
        } else {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            try {
                for (String key : podcastCatalog.keySet()) {
                    Log.d(logTag, "key: " + key + "; Value: " + podcastCatalog.get(key));
                    TreeMap<String, ArrayList<Podcast>> podcastMap = podcastCatalog.get(key);
                    // The icon comes from the first category's first episode; an empty episode
                    // list throws IndexOutOfBoundsException, which only onLoadChildren's general
                    // catch turns into an empty page.
                    ArrayList<Podcast> podcasts = podcastMap.get((String) podcastMap.keySet().toArray()[0]);
                    Uri iconUri = Uri.parse(podcasts.get(0).categoryImageUrl);
                    MediaBrowserCompat.MediaItem mediaItem =
                            createChannelItem("podcast_series_id" + "~" + key, key, iconUri);
                    mediaItems.add(mediaItem);
                }
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }

            return mediaItems;
        }
    }

    public List<MediaBrowserCompat.MediaItem> getPodcastCategoryItems(String key) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // An unknown key gives a null map, and the resulting NullPointerException is caught, so
        // the result is an empty list.
        TreeMap<String, ArrayList<Podcast>> podcastMap = podcastCatalog.get(key);
        try {
            for (String subKey : podcastMap.keySet()) {
                ArrayList<Podcast> podcasts = podcastMap.get(subKey);
                Uri iconUri = Uri.parse(podcasts.get(0).categoryImageUrl);
                MediaBrowserCompat.MediaItem mediaItem =
                        createChannelItem("podcast_category_id" + "~" + key + "~" + subKey, subKey, iconUri);
                mediaItems.add(mediaItem);
            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }

        return mediaItems;
    }

    public List<MediaBrowserCompat.MediaItem> getPodcastEpisodeItems(String key, String subKey) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // An unknown key or subKey leads to a null list, which throws inside the try and returns
        // whatever was built, here nothing.
        TreeMap<String, ArrayList<Podcast>> podcastMap = podcastCatalog.get(key);
        try {
            // Episodes reuse their own mediaId, which onPlayFromMediaId reads as
            // "podcast_id~key~subKey~index". Because that handler indexes the list after
            // withoutVideos, the index must count only non-video episodes.
            ArrayList<Podcast> podcasts = withoutVideos(podcastMap.get(subKey));
            for (int i = 0; i < podcasts.size(); i++) {
                Podcast podcast = podcasts.get(i);
                String mediaId = podcast.mediaId;
                String title = podcast.title;
                // An empty subtitle falls back to the description, and an empty image URL to the
                // thumbnail URL; a null field throws NullPointerException, and the list stops
                // there.
                String subTitle = !podcast.subtitle.equals("") ? podcast.subtitle : podcast.description;
                Uri iconUri = Uri.parse(!podcast.imageUrl.equals("") ? podcast.imageUrl : podcast.thumbnailUrl);

                MediaBrowserCompat.MediaItem mediaItem =
                        createEpisodeItem(mediaId, title, subTitle, iconUri);
                mediaItems.add(mediaItem);

            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }

        return mediaItems;
    }

    /**
     * Returns a new list holding episodes whose type does not contain "video", a case-sensitive
     * substring test; the input list is left as it is. A null list throws NullPointerException.
     */
    private ArrayList<Podcast> withoutVideos(ArrayList<Podcast> podcasts) {
        ArrayList<Podcast> nonVideo = new ArrayList<>();
        for (Podcast podcast : podcasts) {
            if (!podcast.type.contains("video")) nonVideo.add(podcast);
        }
        return nonVideo;
    }


    /**
     * Initialize AndroidAuto media session
     */
    private void initMediaSession() {
        Log.d(logTag, "initAndroidAutoMediaSession 1");
        // Builds the session only once, so later calls do nothing. The token must be set so
        // browser clients can connect to this session; the callback routes their transport
        // controls to MediaSessionCallback. The session is activated straight away.
        if (mediaSession == null) {
            Log.d(logTag, "initAndroidAutoMediaSession 2");
            mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");
            setSessionToken(mediaSession.getSessionToken());
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * The caller passes the channel state it saw; the posted task reads the state again on the
     * main thread and toggles only if it is still the same. A change in between, such as playback
     * starting on its own, cancels the toggle. togglePlayPause itself posts once more before
     * acting.
     */
    private void togglePlayPauseIfActive(final int expectedState) {
        try {
            Log.d(logTag, "aaOnClickPlayPause 2 ");
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable;

            myRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "aaOnClickPlayPause 3 ");
                    int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
                    if (channelState == expectedState) {
                        Log.d(logTag, "aaOnClickPlayPause 4 " + expectedState);
                        togglePlayPause();
                    }
                }
            };

            mainHandler.post(myRunnable);
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * && binds tighter than ||, so the test reads (not stopped and not paused) or playbackFlag. A
     * stream that is playing or stalled, or one flagged as buffering by setBuffering, is paused.
     * The session is deactivated before the toggle, and handlePlayRequest reactivates it.
     */
    private void handlePauseRequest() {
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        Log.d(logTag, "aaOnPause 1 " + channelState);
        if (channelState != BASS.BASS_ACTIVE_STOPPED && channelState != BASS.BASS_ACTIVE_PAUSED || MyBass.playbackFlag) {
            Log.d(logTag, "aaOnPause 2 " + channelState);
            mediaSession.setActive(false);
            togglePlayPauseIfActive(channelState);
        }
    }

    /**
     * Acts only when the stream is stopped or paused and not flagged as buffering, so a repeated
     * play request while starting does nothing. The session is reactivated here if a pause had
     * deactivated it.
     */
    private void handlePlayRequest() {
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());

        Log.d(logTag, "aaOnPlay 1 " + channelState);
        if ((channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) && !MyBass.playbackFlag) {
            Log.d(logTag, "aaOnPlay 2 ");
            if (!mediaSession.isActive()) {
                Log.d(logTag, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }
            togglePlayPauseIfActive(channelState);
        }
    }

    /**
     * Receives transport and play requests from the connected car client; skip requests are posted
     * to the main looper, and play/pause go through handlePlayRequest and handlePauseRequest.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onStop() {
            Log.d(logTag, "onStop");
        }

        /**
         * In podcast mode this moves to the next episode through onEnd unless seekBusy is set; in
         * live mode it moves to the next channel unless skipBusy is set. Otherwise the request is
         * dropped. The busy flags are checked again inside skipEpisode and skipChannelGuarded when
         * the posted task runs.
         */
        @Override
        public void onSkipToNext() {

            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable;
                if (PlayFragment.isPodcastMode() && !seekBusy) {
                    myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            skipEpisode(1);
                        }
                    };
                } else if (!PlayFragment.isPodcastMode() && !skipBusy) {
                    myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            skipChannelGuarded(1);
                        }
                    };
                } else {
                    return;
                }
                mainHandler.post(myRunnable);
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }
        }

        /**
         * In podcast mode, rewindOrPrevious either restarts the episode or goes to the previous
         * one, depending on position; in live mode the previous channel is chosen. Blocked
         * requests return without posting anything.
         */
        @Override
        public void onSkipToPrevious() {

            Handler mainHandler;
            Runnable myRunnable;

            if (PlayFragment.isPodcastMode() && !seekBusy) {
                mainHandler = new Handler(Looper.getMainLooper());
                myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rewindOrPrevious();
                    }
                };
            } else if (!PlayFragment.isPodcastMode() && !skipBusy) {
                mainHandler = new Handler(Looper.getMainLooper());
                myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        skipChannelGuarded(-1);
                    }
                };
            } else {
                return;
            }

            mainHandler.post(myRunnable);
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
        }

        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onPlay() {
            handlePlayRequest();
        }

        /**
         * Resumes the channel already selected in PlayFragment, or else the first configured
         * channel. With no channels, get(0) throws IndexOutOfBoundsException, which is caught, and
         * nothing plays.
         */
        public void playDefaultChannel() {
            try {
                RadioChannel audioLive = PlayFragment.currentChannel;
                if (audioLive == null) {
                    audioLive = RadioTelveniaApplication.getInstance().getChannels().get(0);
                }

                playChannel(audioLive);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.e(logTag, e.toString());
            }
        }

        /**
         * currentMediaId is cleared so metadata and playback state stop naming an episode.
         * setCurrentChannel runs before the stream starts, so the shared channel fields and
         * podcast reset are in place before the new stream plays. The old stream is stopped first
         * so that two streams do not overlap.
         */
        public void playChannel(RadioChannel radioChannel) {
            try {
                currentMediaId = null;
                setCurrentChannel(radioChannel);
                BASS.BASS_ChannelStop(MyBass.getStreamHandle());
                MyBass.instance.playStream(radioChannel.streamUrl, false);
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }
        }

        /**
         * Accepts two ID forms. "podcast_id~News~Daily~2" selects the third non-video episode of
         * category "Daily" in series "News". A plain number such as "1" selects the second
         * channel. Picking the episode that is already current does nothing. Parse and lookup
         * failures are only logged.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(logTag, "onPlayFromMediaId 1 " + mediaId);
            // An ID without "~" splits into itself alone, so channel IDs never match "podcast_id"
            // and go to the channel branch.
            if ("podcast_id".equals(mediaId.split("~")[0])) {
                Log.d(logTag, "onPlayFromMediaId 2 ");

                try {
                    currentMediaId = mediaId;
                    String key = mediaId.split("~")[1];
                    String subKey = mediaId.split("~")[2];
                    int podcastIndex = Integer.parseInt(mediaId.split("~")[3]);

                    TreeMap<String, ArrayList<Podcast>> podcastMap = podcastCatalog.get(key);
                    ArrayList<Podcast> podcasts = withoutVideos(podcastMap.get(subKey));
                    if (!podcasts.isEmpty()) {
                        Log.d(logTag, "onPlayFromMediaId 3 ");
                        final Podcast podcast = podcasts.get(podcastIndex);

                        if (podcast != null && (RadioTelveniaApplication.currentPodcast == null || !RadioTelveniaApplication.currentPodcast.equals(podcast))) {
                            Log.d(logTag, "onPlayFromMediaId 4 ");
                            // The skip handlers walk this same filtered list, so next and previous
                            // stay within the chosen category.
                            PodcastDetailsFragment.podcastList = podcasts;
                            PodcastDetailsFragment.podcastIndex = podcastIndex;
                            playPodcastEpisodeDelayed(podcast);

                        }
                    }
                } catch (NullPointerException | IndexOutOfBoundsException e) {
                    Log.d(logTag, "onPlayFromMediaId 5 ");
                    Log.e(logTag, e.toString());

                } catch (NumberFormatException e) {
                    Log.d(logTag, "onPlayFromMediaId 5 ");
                    Log.e(logTag, e.toString());
                }

            } else {
                Log.d(logTag, "onPlayFromMediaId 6 ");
                try {
                    currentMediaId = null;
                    // The ID is parsed as a channel index; a non-number throws
                    // NumberFormatException and an index out of range throws
                    // IndexOutOfBoundsException, and both are logged.
                    RadioChannel radioChannel = RadioTelveniaApplication.getInstance().getChannels().get(Integer.parseInt(mediaId));
                    playChannel(radioChannel);
                } catch (NullPointerException | IndexOutOfBoundsException e) {
                    Log.d(logTag, "onPlayFromMediaId 7 ");
                    Log.e(logTag, e.toString());
                } catch (NumberFormatException e) {
                    Log.d(logTag, "onPlayFromMediaId 7 ");
                    Log.e(logTag, e.toString());
                }
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            Log.d(logTag, "onPlayFromSearch 1 " + query);
            // An empty query plays the default channel. Otherwise the search tries, in order: an
            // exact channel name ignoring case, then Podcast.matches against channel names, then
            // Podcast.findBySearch over the catalog. Only when all of these fail does it fall back
            // to the default channel. For example, "jazz" plays a channel named "Jazz" before any
            // podcast is checked.
            if (TextUtils.isEmpty(query)) {
                Log.d(logTag, "onPlayFromSearch 2 " + query);
                playDefaultChannel();
            } else {
                // The artist and album focus values are only logged; they do not narrow the
                // search.
                String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
                Log.d(logTag, "onPlayFromSearch 3 mediaFocus: " + mediaFocus);
                if (TextUtils.equals(mediaFocus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                    String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                    Log.d(logTag, "onPlayFromSearch 4 artist " + artist);
                } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                    String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                    Log.d(logTag, "onPlayFromSearch 5 album " + album);
                }

                ArrayList<RadioChannel> audioLives = RadioTelveniaApplication.getInstance().getChannels();
                for (RadioChannel audioLive : audioLives) {
                    if (query.equalsIgnoreCase(audioLive.name)) {
                        Log.d(logTag, "onPlayFromSearch 6a audioLive " + audioLive.name);
                        playChannel(audioLive);
                        return;
                    }
                }

                for (RadioChannel audioLive : audioLives) {
                    if (Podcast.matches(query, audioLive.name)) {
                        Log.d(logTag, "onPlayFromSearch 6b audioLive " + audioLive.name);
                        playChannel(audioLive);
                        return;
                    }
                }

                Podcast podcast = Podcast.findBySearch(podcastCatalog, query);

                if (podcast != null) {
                    Log.d(logTag, "onPlayFromSearch 7 podcast " + podcast.title);
                    // Sets the list that skip next and skip previous walk through, as picking the
                    // episode by its media ID does.
                    String[] ids = podcast.mediaId.split("~");
                    // The media ID is split as "podcast_id~key~subKey~index", so ids[1] and ids[2]
                    // select the category list and ids[3] the position in its non-video list.
                    PodcastDetailsFragment.podcastList = withoutVideos(podcastCatalog.get(ids[1]).get(ids[2]));
                    PodcastDetailsFragment.podcastIndex = Integer.parseInt(ids[3]);
                    playPodcastEpisodeDelayed(podcast);
                } else {
                    Log.d(logTag, "onPlayFromSearch 7 podcast is null");
                    playDefaultChannel();
                }
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            // Only logs; nothing is prepared ahead of a search.
            super.onPrepareFromSearch(query, extras);
            Log.d(logTag, "onPrepareFromSearch");
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }


    }


    /**
     * Central push to the session: it builds and activates the session if needed, then either
     * rebuilds metadata for the cover action or playback state for the state action. Any other
     * action name, such as the receiver's "AndroidAutoNotifyIntentFilter", only ensures the
     * session is active.
     */
    private void notifyAndroidAutoChange(String action) {

        String title;
        String subtitle = "";
        String album = "";

        Log.d(logTag, "androidAutoNotifyChange 1");
        if (mediaSession == null) {
            Log.d(logTag, "androidAutoNotifyChange 2");

            initMediaSession();
        }

        if (mediaSession != null) {

            if (!mediaSession.isActive()) {
                Log.d(logTag, "androidAutoNotifyChange 3");
                mediaSession.setActive(true);

            }
            if (action.equals("AndroidAutoIntentActionUpdateCover")) {

                // With a known song, the title is the song title and the subtitle its artist.
                // Without one, the title is the channel subtitle (defaultArtist) and the subtitle
                // the channel name (currentTitle). For channel "Radio One" with subtitle "Live",
                // that shows title "Live" and subtitle "Radio One".
                subtitle = PlayFragment.currentSong != null ? PlayFragment.currentSong.artist : PlayFragment.currentTitle;
                title = PlayFragment.currentSong != null ? PlayFragment.currentSong.title : PlayFragment.defaultArtist;

                try {
                    // The album is the channel name, or the application's current artist when the
                    // name is empty; a NullPointerException leaves it as "".
                    album = PlayFragment.currentTitle.equals("") ? RadioTelveniaApplication.getInstance().getCurrentArtist() : PlayFragment.currentTitle;
                } catch (NullPointerException e) {
                    Log.e(logTag, e.toString());
                }
                // A duration of 0 makes updateMediaSessionMetadata read the length from the stream
                // in podcast mode.
                updateMediaSessionMetadata(title, subtitle, album, 0, -1, 0);
            } else if (action.equals("AndroidAutoIntentActionUpdateState")) {

                updateMediaSessionPlaybackState(getPositionMs());
            }
        }
    }

    public long getPositionMs() {
        if (PlayFragment.isPodcastMode()) {
            int streamHandle = PlayFragment.getChannelHandle();
            // The cast binds before the multiplication, so the seconds are truncated first: 83.7 s
            // becomes 83, then 83000 ms.
            long position = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
            double positionSeconds = BASS.BASS_ChannelBytes2Seconds(streamHandle, position);
            // whole seconds only
            return (long) positionSeconds * 1000;
        } else {
            // The unknown playback position is the one used for live streams.
            return PlaybackState.PLAYBACK_POSITION_UNKNOWN;
        }
    }

    /**
     * Podcast length converted like getPositionMs, e.g. 1799.9 s gives 1799000 ms; live streams
     * report 0.
     */
    public long getDurationMs() {
        if (PlayFragment.isPodcastMode()) {
            int streamHandle = PlayFragment.getChannelHandle();
            long lengthBytes = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);
            double lengthSeconds = BASS.BASS_ChannelBytes2Seconds(streamHandle, lengthBytes);
            // whole seconds only
            return (long) lengthSeconds * 1000;
        } else {
            return 0;
        }
    }

    /**
     * Built as a framework MediaMetadata and then converted to the compat type for the session. As
     * a side effect, it refreshes the shared cover bitmaps: the channel logo becomes the default
     * cover, and the current song's cover URL is loaded as the custom cover. Art and display icon
     * always use the default cover, while album art prefers the custom one.
     */
    private void updateMediaSessionMetadata(String title, String subtitle, String album, long duration, long streamMin, long streamMax) {

        Log.d(logTag, "updateAAmediaSessionMetadata");
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
        if (PlayFragment.currentChannel != null) {
            PlayFragment.defaultCoverBitmap = PlayFragment.currentChannel.getLogo();
        }

        if (PlayFragment.currentSong != null) {
            // When no song is known, the custom cover keeps its previous bitmap; setCurrentChannel
            // is what clears it.
            PlayFragment.customCoverBitmap = BitmapLoader.load(PlayFragment.currentSong.coverUrl);
        }



        if (PlayFragment.defaultCoverBitmap != null) {
            metadataBuilder.putBitmap(
                    MediaMetadata.METADATA_KEY_ART,
                    PlayFragment.defaultCoverBitmap);
            metadataBuilder.putBitmap(
                    MediaMetadata.METADATA_KEY_DISPLAY_ICON,
                    PlayFragment.defaultCoverBitmap);
        }

        if (PlayFragment.customCoverBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                    PlayFragment.customCoverBitmap);
        } else if (PlayFragment.defaultCoverBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                    PlayFragment.defaultCoverBitmap);
        }

        if (PlayFragment.isPodcastMode()) {

            // A duration entry is written only when the argument is 0, and its value is then read
            // from the stream.
            if (duration == 0) {
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getDurationMs());
            }
            Log.d(logTag, "mCurrentPodcastMediaId 1 " + currentMediaId);
            if (currentMediaId != null) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, currentMediaId);
            }
        }
        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadataBuilder.build()));
        // The player's notification is refreshed after every metadata change, so it shows the same
        // text and art.
        MyBass.instance.updateNotification();

    }

    private void updateMediaSessionPlaybackState(long progress) {
        try {
            Log.d(logTag, "updateAAmediaSessionPlaybackState 1");

            // Stopped or paused maps to STATE_PAUSED at speed 0; any other channel state, stalled
            // included, maps to STATE_PLAYING at speed 1 with the given progress.
            int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
            int playbackState = PlaybackState.STATE_PLAYING;
            long playbackActions = PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_PLAY;
            if (channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) {
                playbackState = PlaybackStateCompat.STATE_PAUSED;
            }


            // Skip actions are offered in podcast mode or when more than one channel exists, which
            // matches skipChannelLocal doing nothing with a single channel.
            if (PlayFragment.isPodcastMode() || RadioTelveniaApplication.getInstance().getChannels().size() > 1) {
                playbackActions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_SKIP_TO_NEXT;
            }

            PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
            playbackStateBuilder.setActions(playbackActions);



            if (PlaybackStateCompat.STATE_PAUSED == playbackState) {
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, progress, 0);
                Log.d(logTag, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
            } else {
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, progress, 1);
                Log.d(logTag, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
            }

            if (currentMediaId != null) {
                Bundle extras = new Bundle();
                Log.d(logTag, "mCurrentPodcastMediaId 2 " + currentMediaId);
                // Passing the media ID in the extras lets the client tie the state to the browsed
                // episode.
                extras.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", currentMediaId);
                playbackStateBuilder.setExtras(extras);
            }

            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.build()));
        } catch (NullPointerException e) {
            // A NullPointerException, such as one from a session not yet built, is logged at debug
            // level and no state is sent.
            Log.d(logTag, e.toString());
        }
    }

    private MediaBrowserCompat.MediaItem createChannelItem(String id, String title, Uri icon) {


        // Every node built here is browsable; the hints tell the client how to lay out its
        // children.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setIconUri(icon);

        // content style: 1 = list item, 2 = grid item
        Bundle extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                1);
        // The channels node shows its playable children as a grid only when there are three or
        // fewer channels, so 3 channels give 2 and 4 give 1; every other node uses 1.
        int contentStylePlayable = id.equals("radioxdevel_channels_id") && RadioTelveniaApplication.getInstance().getChannels().size() <= 3
                ? 2
                : 1;
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", contentStylePlayable);
        builder.setExtras(extras);

        return new MediaBrowserCompat.MediaItem(builder.build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createEpisodeItem(String mediaId, String title, String subTitle, Uri iconUri) {

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subTitle)
                .setDescription(subTitle)
                .setIconUri(iconUri);

        // extras are only attached to the episode currently playing
        Bundle extras = new Bundle();
        // Because the bundle is attached only in the branch below, the grid hint reaches the
        // client only on the playing episode; other episodes carry no extras.
        int contentStylePlayable = 2;
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", contentStylePlayable);
        if (mediaId.equals(currentMediaId)) {
            extras.putInt(
                    "android.media.extra.PLAYBACK_STATUS",
                    1);
            builder.setExtras(extras);
        }

        return new MediaBrowserCompat.MediaItem(builder.build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }


    /**
     * The podcast and media ID are recorded before the stream starts, so callbacks fired during
     * start-up read the new episode. It needs MyBass.instance to exist.
     */
    private static void playEpisode(final Podcast podcast) {
        RadioTelveniaApplication.currentPodcast = podcast;
        currentMediaId = RadioTelveniaApplication.currentPodcast.mediaId;
        MyBass.instance.setUrlStream(RadioTelveniaApplication.currentPodcast.streamUrl);
        MyBass.instance.playDefault();
    }

    private void refreshCoverInfo() {
        // Builds a SongInfo from the current episode: the show name, or the localized "podcast"
        // word when it is empty, becomes the display title, and the episode title the subtitle.
        // For example, show "Morning Talk" with episode "Ep 5" shows "Morning Talk" over "Ep 5".
        // It needs a current podcast.
        String title = RadioTelveniaApplication.currentPodcast.showName.equals("") ? getString(R.string.podcast) : RadioTelveniaApplication.currentPodcast.showName;
        String artist = RadioTelveniaApplication.currentPodcast.title;
        String coverUrl = RadioTelveniaApplication.currentPodcast.imageUrl;

        PlayFragment.currentSong = SongInfo.Builder
                .create(title, artist)
                .setCoverUrl(coverUrl)
                .build();

        notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
    }

    private void playAdjacentEpisode(final int step, boolean force, long delayMs) {

        // Nothing happens without an episode list, which setCurrentChannel clears on every channel
        // change. pendingPlayback records whether the stream was playing before it is stopped
        // here.
        if (PodcastDetailsFragment.podcastList != null) {
            this.pendingPlayback = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
            MyBass.instance.stopPlayback();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The index moves by step and wraps once: in a 5-item list, index 4 with step
                    // 1 becomes 5, above 4, so it becomes 0; index 0 with step -1 becomes -1, so
                    // it becomes 4.
                    PodcastDetailsFragment.podcastIndex = PodcastDetailsFragment.podcastIndex + step;
                    if (PodcastDetailsFragment.podcastIndex > PodcastDetailsFragment.podcastList.size() - 1) {
                        PodcastDetailsFragment.podcastIndex = 0;
                    } else if (PodcastDetailsFragment.podcastIndex < 0) {
                        PodcastDetailsFragment.podcastIndex = PodcastDetailsFragment.podcastList.size() - 1;
                    }
                    Podcast podcast = PodcastDetailsFragment.podcastList.get(PodcastDetailsFragment.podcastIndex);

                    currentMediaId = podcast.mediaId;

                    RadioTelveniaApplication.currentPodcast = podcast;
                    MyBass.instance.setUrlStream(RadioTelveniaApplication.currentPodcast.streamUrl);
                    MyBass.instance.playDefault();

                }
            }, delayMs);
        }
    }

    private void parseSongInfo(JSONObject response) {

        try {
            // The second argument is true when the channel has a metadata provider URL.
            PlayFragment.currentSong = SongInfo.fromJson(response, !PlayFragment.currentChannel.metadataProviderUrl.equals(""));
        } catch (NullPointerException | JSONException e) {
            Log.e(logTag, e.toString());
            // A parse failure clears the song, and the finally block still pushes a cover update,
            // so the display falls back to channel text.
            PlayFragment.currentSong = null;
        } finally {
            notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
        }
    }

    private void playPodcastEpisodeDelayed(final Podcast podcast) {

        // Playback is stopped at once. The start is posted even with zero delay, so the episode
        // begins after the current callback returns, or 1100 ms later when seekLock is held
        // elsewhere.
        MyBass.instance.stopPlayback();
        pendingPlayback = true;
        long delayMs = 1100;
        if (seekLock.tryLock()) {
            delayMs = 0;
            seekLock.unlock();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playEpisode(podcast);
            }
        }, delayMs);
    }

    /**
     * Only local broadcasts inside this process reach the receiver; each action name is passed
     * straight to notifyAndroidAutoChange. onDestroy unregisters it.
     */
    private void registerAaReceiver() {
        Log.d(logTag, "registerAAReceiver");
        aaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionName = intent.getAction();
                if (actionName != null) {
                    notifyAndroidAutoChange(actionName);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("AndroidAutoNotifyIntentFilter");
        intentFilter.addAction("AndroidAutoIntentActionUpdateCover");
        intentFilter.addAction("AndroidAutoIntentActionUpdateState");
        LocalBroadcastManager.getInstance(this).registerReceiver(aaReceiver, intentFilter);
    }


    public void rewindOrPrevious() {

        // A stopped stream goes to the previous episode. Otherwise, a position under 2 s also goes
        // back, while a later position restarts the episode from byte 0. For example, 1.5 s goes
        // to the previous episode and 30 s rewinds.
        if (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_STOPPED) {
            skipEpisode(-1);
        } else {
            double position = BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE));
            if (position < 2) {
                skipEpisode(-1);
            } else {
                BASS.BASS_ChannelSetPosition(MyBass.getStreamHandle(), 0, BASS.BASS_POS_BYTE);
            }
        }

    }

    /**
     * Works only in live mode, on a channel of type "AudioLive", with more than one channel; any
     * other case returns without a change.
     */
    private void skipChannelLocal(int step) {
        ArrayList<RadioChannel> channels;

        if (!PlayFragment.isPodcastMode() && PlayFragment.currentChannel.type.equals("AudioLive")) {
            channels = RadioTelveniaApplication.getInstance().getChannels();
            if (channels.size() > 1) {

            } else {
                return;
            }
        } else {
            return;
        }

        for (int j = 0; j < channels.size(); j++) {
            if (PlayFragment.currentChannel.equals(channels.get(j))) {
                // Wraps at both ends: with 3 channels, index 2 and step 1 goes to 0, and index 0
                // and step -1 goes to 2. A current channel not found by equals leaves everything
                // unchanged.
                int newIndex = j + step;
                if (step > 0) {
                    if (newIndex > channels.size() - 1) {
                        newIndex = 0;
                    }
                } else {
                    if (newIndex < 0) {
                        newIndex = channels.size() - 1;
                    }
                }

                setCurrentChannel(channels.get(newIndex));
                // The stream is stopped only when not paused, and then the new channel's stream is
                // started either way.
                if (!MyBass.isPaused()) {
                    BASS.BASS_ChannelStop(MyBass.getStreamHandle());
                }
                MyBass.instance.playStream(channels.get(newIndex).streamUrl, false);
                return;
            }

        }
    }

    /**
     * Goes through onEnd so manual skips share the same seekBusy throttle and delay as an episode
     * that ends by itself.
     */
    public void skipEpisode(int step) {
        onEnd(step, false);
    }

    /**
     * The busy flag is released 1500 ms later from the finally block, even if the skip throws, so
     * a second request within that window is ignored.
     */
    public void skipChannelGuarded(int step) {
        if (!skipBusy) {
            try {
                skipBusy = true;
                skipChannelLocal(step);
            } finally {
                Handler myHandler = new Handler();
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skipBusy = false;
                    }
                }, 1500);
            }
        }
    }

    // ======= PlayerCallbacks =============
    @Override
    public void onTitleChanged() {
        // Posting to the main looper lets the player call this from any thread.
        if (PlayFragment.isPodcastMode()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Only podcasts rebuild the cover from episode data. Live titles come through
            // onMetadataUpdate.
            Runnable myRunnable = () -> refreshCoverInfo();
            mainHandler.post(myRunnable);
        }
    }

    @Override
    public void setBuffering(Boolean buffering) {
        // The argument is not read; any call pushes the state and sets both flags, so
        // handlePauseRequest and togglePlayPause treat a buffering stream as playing and a pause
        // request then stops it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "setBufferingGraphic");
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                MyBass.endSyncEnabled = MyBass.playbackFlag = true;
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void showError(String error) {
        
    }

    @Override
    public void autoPlayCheck(int reason) {

    }

    @Override
    public void togglePlayPause() {

        // Runs on the main thread: an active or flagged stream is paused in podcast mode, keeping
        // its position, or stopped in live mode. Otherwise playbackFlag is raised before
        // playDefault, so a second toggle during start-up counts as a stop.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                int channelState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                Log.d(logTag, "play step 0 isActive " + channelState);
                if (channelState != BASS.BASS_ACTIVE_STOPPED && channelState != BASS.BASS_ACTIVE_PAUSED
                        || MyBass.playbackFlag) {
                    Log.d(logTag, "play step 2 stopMusic");

                    if (PlayFragment.isPodcastMode()) {
                        Log.d(logTag, "playMusic pauseMusic");
                        MyBass.instance.pausePlayback();
                    } else {
                        Log.d(logTag, "playMusic stopMusic");
                        MyBass.instance.stopPlayback();
                    }

                } else {
                    Log.d(logTag, "play step 1 playMusicService");
                    MyBass.playbackFlag = true;
                    MyBass.instance.playDefault();
                }
            }
        };

        mainHandler.post(myRunnable);

    }

    @Override
    public void onMetadataUpdate() {

        // Channels with a metadata provider URL, or with metadata disabled, return before reading
        // any tags.
        if (PlayFragment.currentChannel != null && !PlayFragment.currentChannel.metadataProviderUrl.equals("")) {
            return;
        }
        Log.d(logTag, "dometa 2");
        if (PlayFragment.currentChannel != null && !PlayFragment.currentChannel.metadataEnabled) {
            Log.d(logTag, "dometa 2a return");
            return;
        }

        if (metadataBusy) {
            Log.d(logTag, "dometa 2b return");
            return;
        }
        // The flag is cleared by a posted task 200 ms after the tags are handled, whatever path
        // was taken.
        metadataBusy = true;

        // Defaults sent when no tag text is usable: the channel name as artist and the channel
        // subtitle as title.
        String songArtist = PlayFragment.currentTitle;
        String songTitle = PlayFragment.defaultArtist;

        String meta = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_META);
        if (meta != null) {
            Log.d(logTag, "dometa 2a meta " + meta);

            int startPosition = meta.indexOf("StreamTitle=\'");

            // Without the StreamTitle marker, the defaults are still sent to fetchSongInfo.
            if (startPosition >= 0) {
                try {
                    //get and clean the song title
                    String input = meta.substring(startPosition + 13);
                    // When the text after the marker splits into more than two "~" parts, the
                    // first two are taken as artist and title. Otherwise the " - " and "';" form
                    // is parsed, and a missing delimiter throws and falls back to the channel
                    // defaults.
                    String[] streamSplit = input.split("~");

                    if (streamSplit.length > 2) {
                        // For StreamTitle='Band~Song~123'; the split gives three parts, so artist
                        // "Band" and title "Song".
                        songArtist = streamSplit[0];
                        songTitle = streamSplit[1];
                        Log.d(logTag, "dometa 2b meta " + songArtist + " " + songTitle);
                    } else {
                        // The 13 skips the marker StreamTitle=' itself. For example,
                        // StreamTitle='Band - Song'; gives the artist "Band" and the title "Song".
                        songArtist = meta.substring(startPosition + 13, meta.indexOf(" - ", startPosition + 13));
                        //get and clean the song title
                        songTitle = meta.substring(meta.indexOf(" - ") + 3, meta.indexOf("';", startPosition + 13));
                        Log.d(logTag, "dometa 2c meta " + songArtist + " " + songTitle);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    songArtist = PlayFragment.currentTitle;
                    songTitle = PlayFragment.defaultArtist;
                    Log.e(logTag, e.toString());
                }

                songArtist = TextCleaner.clean(songArtist);
                songTitle = TextCleaner.clean(songTitle);

                // Only when cleaning empties both does it revert; a single empty field is kept.
                if (songArtist.isEmpty() && songTitle.isEmpty()) {
                    songArtist = PlayFragment.currentTitle;
                    songTitle = PlayFragment.defaultArtist;
                }
            }
            //get song info

            fetchSongInfo(songArtist, songTitle);

        } else {
            String[] oggTags = (String[]) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_OGG);

            if (oggTags != null) {
                String tagArtist = null;
                String tagTitle = null;
                for (String tag : oggTags) {
                    // Prefixes are matched ignoring case, so "ARTIST=Band" gives "Band". A later
                    // tag of the same name overwrites an earlier one, and a missing tag falls back
                    // to the channel defaults.
                    if (tag.regionMatches(true, 0, "artist=", 0, 7))
                        tagArtist = tag.substring(7);
                    else if (tag.regionMatches(true, 0, "title=", 0, 6))
                        tagTitle = tag.substring(6);
                }

                String cleanTitle = tagTitle != null ? TextCleaner.clean(tagTitle) : PlayFragment.defaultArtist;
                String cleanArtist = tagArtist != null ? TextCleaner.clean(tagArtist) : PlayFragment.currentTitle;

                fetchSongInfo(cleanArtist, cleanTitle);

            } else {
                // HLS EXTINF tag: "duration,title"
                meta = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), 81920);
                if (meta != null) {
                    int startPosition = meta.indexOf(',');
                    // The comma must follow at least one character, and the artist stays the
                    // channel name; "180,Song Name" sends the title "Song Name".
                    if (startPosition > 0) {
                        songArtist = PlayFragment.currentTitle;

                        songTitle = meta.substring(startPosition + 1);
                        songTitle = TextCleaner.clean(songTitle);

                        fetchSongInfo(songArtist, songTitle);
                    }
                }
            }

        }

        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                metadataBusy = false;
            }
        }, 200);

    }

    @Override
    public void onEnd(int i, final boolean force) {

        // Called by the player when an episode ends and by skipEpisode. A call while seekBusy is
        // set is dropped.
        if (seekBusy) {
            return;
        }

        long delayMs = 1100;
        if (seekLock.tryLock()) {
            delayMs = 0;
            seekLock.unlock();
        }
        try {
            seekBusy = true;
            playAdjacentEpisode(i, force, delayMs);
        } finally {
            Handler myHandler = new Handler();
            // The flag stays set for delayMs + 1500 ms: 1500 ms when seekLock was free, 2600 ms
            // when it was held.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    seekBusy = false;
                }
            }, delayMs + 1500);
        }
    }

    @Override
    public void onPlaying() {
        // Pushes the new state and clears both flags, so from now on playback is judged by the
        // channel state alone.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "setPlayGraphic");
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                MyBass.endSyncEnabled = MyBass.playbackFlag = false;
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onReset() {
        // Like onPlaying, it clears the buffering flags after pushing the state, so a later play
        // request is not mistaken for a stop.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                Log.d(logTag, "setStopGraphic");
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                MyBass.endSyncEnabled = MyBass.playbackFlag = false;
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaybackStarted() {
        // Rebuilds the podcast cover when playback starts; in live mode this does nothing.
        onTitleChanged();
    }

    // ================ Songinfo stuff ==========

    private void fetchPodcastCategories(Boolean async) {
        // A successful response replaces the whole catalog; a parse error leaves the previous
        // catalog in place. Network errors are only logged.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    podcastCatalog = Podcast.parseCategoryTree(response);
                } catch (JSONException | IllegalStateException e) {
                    Log.e(MyAndroidAutoMusicService.logTag, e.toString());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(logTag, getString(R.string.connection_error_msg) + error.toString());
                } catch (NullPointerException | IllegalStateException e) {
                    Log.e(logTag, e.toString());
                }
            }
        };

        // Uptime is compared with a one-hour window of 3,600,000 ms. The request is skipped only
        // when the catalog is non-empty, the call is not async and the last fetch is under an hour
        // old. For example, last fetch at 10,000 ms and a call at 2,000,000 ms is skipped.
        long now = SystemClock.uptimeMillis();
        Boolean timeoutReached = lastPodcastFetchTime == null || now > lastPodcastFetchTime + 1000 * 60 * 60;
        if (!podcastCatalog.isEmpty() && !async && !timeoutReached) {
            return;
        }
        // The time is stored before the URL check, so a call without a podcast URL still restarts
        // the hour.
        lastPodcastFetchTime = now;

        RadioChannel mainPodcastChannel = RadioTelveniaApplication.getInstance().getMainPodcastChannel();
        if (mainPodcastChannel == null || mainPodcastChannel.podcastUrl == null) {
            return;
        }

        Log.d(logTag, "volleyGetMainPodcastCategories GetUrl " + mainPodcastChannel.podcastUrl);
        RadioTelveniaApplication.requestJson(mainPodcastChannel.podcastUrl, listener, errorListener);
    }

    private void fetchSongInfo(String artist, String title) {
        fetchSongInfoRequest(artist, title, false);
    }

    /**
     * The request is skipped when artist and title equal the current song's, unless isStart is
     * set. An error clears currentSong without a cover push, so the next cover push shows channel
     * text. The URL uses the current channel's songInfoId, so a channel must be selected.
     */
    private void fetchSongInfoRequest(String artist, String title, boolean isStart) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(MyAndroidAutoMusicService.logTag, "Get Response " + response.toString());
                parseSongInfo(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(logTag, getString(R.string.connection_error_msg) + " " + error.toString());
                    PlayFragment.currentSong = null;
                } catch (NullPointerException e) {
                    Log.e(logTag, e.toString());
                }
            }
        };
        if (PlayFragment.currentSong != null && artist.equals(PlayFragment.currentSong.artist) && title.equals(PlayFragment.currentSong.title) && !isStart) {
            Log.d(logTag, "volleyGetSongInfo song doesn't change");
            return;
        }
        String url = LocalizedStrings.getSongInfoUrl(artist, title, PlayFragment.currentChannel.songInfoId);
        Log.d(logTag, "volleyGetSongInfo GetUrl " + url);
        RadioTelveniaApplication.requestJson(url, listener, errorListener);
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(logTag, "onBind");
        // The flag is set before the check, so on API 30 and above isCarModeActive returns true
        // from here on.
        carUiMode = true;
        try {
            Log.d(logTag, "car step 1 " + isCarModeActive(getApplicationContext()));
            // In car mode, any open main activity is finished. Then the session, receiver and a
            // new player bound to this service are built in that order, because the player takes
            // the session. Init polling starts last. The base binder is returned in every case.
            if (isAndroidAutoAvailable(getApplicationContext()) && isCarModeActive(getApplicationContext())) {


                if (MainActivity.getCurrentActivity() != null) {
                    Log.d(logTag, "onCreate 2 finish MainActivity");
                    MainActivity.getCurrentActivity().finish();
                    MyBass.instance = null;
                }
                initMediaSession();
                registerAaReceiver();
                Log.d(logTag, "car step 2");
                MyBass.instance = new MyBass(this, this, mediaSession);
                handler.postDelayed(initWaitRunnable, retryDelayMs);
            }
        } catch (NullPointerException e) {
            Log.d(logTag, "car step 1b");
            Log.e(logTag, e.toString());
        }

        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(logTag, "car step 0 ");

    }

    @Override
    public void onDestroy() {
        // Releases the session, unregisters the local receiver and cancels the player's
        // notification.
        Log.d(logTag, "onDestroy");
        if (mediaSession != null) {
            mediaSession.release();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aaReceiver);

        MyBass.cancelNotification();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(logTag, "onGetRoot: clientPackageName " + clientPackageName + "; clientUid " + clientUid);

        // Every client gets the same root, whose ID must match the first branch of onLoadChildren.
        return new BrowserRoot("radioxdevel_root_667", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        try {

            Log.d(logTag, "onLoadChildren parentMediaId " + parentId);
            List<MediaBrowserCompat.MediaItem> mediaItemList;

            // Dispatches on the parent ID: root, channels, podcasts, then "~"-split series and
            // category IDs. For example, "podcast_category_id~News~Daily" lists the episodes of
            // category "Daily" in series "News". Any exception while building sends an empty list.
            if ("radioxdevel_root_667".equals(parentId)) {

                mediaItemList = getRootItems();
            } else if ("radioxdevel_channels_id".equals(parentId)) {
                mediaItemList = getChannelMediaItems();
            } else if ("radioxdevel_podcasts_id".equals(parentId)) {
                mediaItemList = getPodcastSeriesItems();
            } else if ("podcast_series_id".equals(parentId.split("~")[0])) {
                String key = parentId.split("~")[1];

                mediaItemList = getPodcastCategoryItems(key);

            } else if ("podcast_category_id".equals(parentId.split("~")[0])) {
                String key = parentId.split("~")[1];
                String subKey = parentId.split("~")[2];


                mediaItemList = getPodcastEpisodeItems(key, subKey);

            } else {
                return;
            }

            result.sendResult(mediaItemList);
        } catch (Exception ex) {
            Log.e(logTag, ex.toString());
            result.sendResult(new ArrayList<>());
        }
    }

    public void setCurrentChannel(RadioChannel audioLive) {

        // A null channel is ignored. Otherwise the shared state switches to the live channel: its
        // name becomes the title and its subtitle the default artist. Song, custom cover, current
        // podcast and episode list are cleared, so skips act on channels. A cover update is pushed
        // last. currentMediaId is left unchanged.
        if (audioLive == null) {
            return;
        }

        PlayFragment.currentChannel = audioLive;
        PlayFragment.currentTitle = audioLive.name;
        PlayFragment.defaultArtist = audioLive.subtitle;
        PlayFragment.currentSong = null;
        PlayFragment.customCoverBitmap = null;
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.podcastList = null;
        PodcastDetailsFragment.podcastIndex = 0;

        notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
    }
}
