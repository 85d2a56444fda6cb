/*
 * Runs one player page that plays live audio and podcast episodes through MyBass and the BASS
 * library, and live video through an ExoPlayer with an ads loader, while keeping texts, logo,
 * covers, buttons, play bar and volume bar in step with them. The static fields, such as
 * currentChannel, videoChannel, currentSong, currentTitle and the cover bitmaps, are shared by
 * every instance, so the audio page and the video page work on the same state. onCreateView wires
 * the views and calls setupPlayback, which picks podcast, audio or video from that state; playback
 * events return through the MyBass.PlayerCallbacks methods, and Volley responses feed metadata,
 * covers, news, schedules and share links. Background threads poll metadata, podcast progress, the
 * schedule, logo rotation, marquee scrolling and the volume bar, each guarded by a tryLock or a
 * flag so that a second start does not add a second loop, and they post view changes back to the
 * main thread.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.un4seen.bass.BASS;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import com.google.android.exoplayer2.source.ads.AdsLoader;

import jp.wasabeef.blurry.Blurry;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import ima.VideoAdsLoader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import interfaces.RadioXdevelInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.models.AppState;
import app.models.ArtistInfo;
import app.models.PlanningItem;
import app.models.Podcast;
import app.models.RadioChannel;
import app.models.SongInfo;

import com.android.volley.VolleyError;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import com.google.android.exoplayer2.util.Util;

import podcast.PodcastConfig;

import share.ImageObject;
import share.ShareContent;
import share.TextObject;

import sharedialog.ShareDialog;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import text.TextCleaner;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import app.utils.BitmapLoader;
import app.utils.EventBus;
import app.utils.LocalizedStrings;
import app.utils.RotateAnimation;

public class PlayFragment extends Fragment implements EventBus.Listener, MyBass.PlayerCallbacks {
    /**
     * Video channel shown or playing. It is static, so the audio page and the video page see the
     * same value. updateRadioChannel sets it for a VideoLive channel and clears it when an audio
     * channel is picked.
     */
    public static RadioChannel videoChannel;
    /**
     * Song or podcast item whose data is on screen. Null means the channel name and subtitle stand
     * in (see refreshArtistTitleTextView). handleMetadataWithCover and loadPodcastCover set it;
     * errors and channel changes clear it.
     */
    public static SongInfo currentSong;
    /**
     * Live audio channel in use. It is null in podcast mode and, on the audio page, after a video
     * channel has been chosen.
     */
    public static RadioChannel currentChannel;
    /**
     * Uptime in ms of the last schedule fetch, which requestSchedule uses for its 15-minute reuse
     * window. It stays null until the first fetch.
     */
    private static Long lastScheduleFetch;
    public static final String TAG = PlayFragment.class.getSimpleName();
    public static Boolean videoAutoStart = Boolean.FALSE;
    /**
     * True from startVideo until the player reports ready or an error. While it is true, a tap on
     * the video cancels the start instead of starting another one.
     */
    public static Boolean videoStartPending = Boolean.FALSE;
    /**
     * Sampling and radius passed to Blurry whenever the page background is drawn from a logo or a
     * cover bitmap.
     */
    public static final Integer blurSampling = 2;
    public static final Integer blurRadius = 25;
    /**
     * Song or podcast cover now on screen; null means the channel's own logo is used. updateCover
     * stores every non-forced bitmap here except defaultCoverBitmap, and onResume uses it to
     * choose between cover and logo.
     */
    public static Bitmap customCoverBitmap = null;
    /**
     * Logo of the channel or podcast, set by setupPlayback. It is shown when no cover is known,
     * and the rotation loop alternates it with the cover.
     */
    public static Bitmap defaultCoverBitmap = null;
    /**
     * Holds the channel subtitle or the app's default artist. It fills the title slot whenever the
     * metadata gives no title.
     */
    public static String defaultArtist = "";
    /**
     * Channel, show or video name. It goes into the main title and serves as the artist line when
     * no song is known.
     */
    public static String currentTitle = "";
    /**
     * Lets one rotateLogo call run at a time inside updateCover; a cover change that arrives
     * meanwhile only refreshes the texts. onPause clears it.
     */
    public static Boolean logoRotating = Boolean.FALSE;
    public static Boolean carModeFlag = Boolean.FALSE;
    public static Boolean autoPlayFlag = Boolean.FALSE;
    public static Boolean isTransitioning = Boolean.FALSE;
    /**
     * The view fields below are filled in onCreateView. The play bar and main title views belong
     * to the activity's layout, so both pages write to the same widgets.
     */
    private ProgressBar videoCardProgress;
    LinearLayout audioBottomLayout;
    private LinearLayout videoTitleLayout;
    private AppCompatImageButton podcastPrevButton;
    /**
     * When set and no cover is shown, refreshArtistTitleTextView uses this item's title and hosts
     * in place of the song texts.
     */
    PlanningItem planningItem;
    private AppCompatTextView videoTitleText;
    private AppCompatImageButton podcastNextButton;
    /**
     * BASS activity state captured at the last audio focus loss. AUDIOFOCUS_GAIN resumes playback
     * only when that state was playing.
     */
    private int focusLossState;
    private AppCompatTextView videoDateRangeText;
    private AppCompatImageButton podcastPlayPauseButton;
    /**
     * Music volume from before ducking. It is non-null only between a duck and the next focus
     * gain, which restores it and sets it back to null.
     */
    private Integer savedVolume;
    private AppCompatImageButton videoPlayPauseButton;
    private ProgressBar podcastCircleProgress;
    private AppCompatImageButton videoPrevButton;
    private AppCompatTextView podcastTimerPos;
    private AppCompatImageButton videoNextButton;
    private AppCompatTextView podcastTimerLength;
    private ProgressBar videoCircleProgress;
    private AppCompatImageButton podcastShareButton;
    private AppCompatImageButton videoFullscreenButton;
    private AppCompatImageButton playBarPlayPauseButton;
    private AppCompatImageButton videoVolumeButton;
    private ProgressBar playBarProgress;
    public AppCompatImageView logoImage;
    private AppCompatImageButton playBarVolumeButton;
    AppCompatImageView backgroundImage;
    private TextView playBarArtistText;
    private FrameLayout logoFrame;
    private TextView playBarTitleText;
    private AppCompatImageView maskImage;
    AppCompatImageView playBarLogo;
    private CardView logoCard;
    /**
     * Uptime of the last volume change. The hide thread in showVolumeBar keeps the bar until 3 s
     * after this time.
     */
    private long lastVolumeTouch;
    private AppCompatImageButton shareButton;
    private LinearLayout tvRadioChannelsLayout;
    private CardView tvChannelsCard;
    private TextView tvChannelsText;
    private CardView channelsCard;
    private TextView channelsText;
    private Drawable logoDrawable;
    private AppCompatTextView artistTextView;
    Drawable backgroundDrawable;
    private AppCompatTextView titleTextView;
    private AppCompatTextView albumTextView;
    private LinearLayout newsLayout;
    private AppCompatTextView newsTextView;
    /**
     * Host activity callbacks, set in onAttach and set to null in onDetach.
     */
    public RadioXdevelInterface callbacks;
    private View rootView;
    LinearLayout audioLayout;
    LinearLayout videoLayout;
    private FrameLayout audioSupLayout;
    private LinearLayout videoSupLayout;
    private FrameLayout podcastSupLayout;
    private AppCompatTextView mainTitle;
    private AppCompatTextView overlayText;
    /**
     * Page PlayerView saved by enterFullScreen so that exitFullScreen can move playback back to
     * it.
     */
    public PlayerView savedPlayerView;
    public AppCompatImageButton heartButton;
    private FrameLayout videoFrame;
    public AppCompatImageButton audioPrevButton;
    private CardView videoProgressCard;
    public AppCompatImageButton audioNextButton;
    private CardView videoCard;
    private AppCompatImageButton audioPlayPauseButton;
    private AppCompatImageButton videoShareButton;
    private AppCompatImageButton audioVolumeButton;
    private LinearLayout tvVideoChannelsLayout;
    private LinearLayout volumeSeekLayout;
    private CardView tvVideoChannelsCard;
    private AppCompatSeekBar volumeSeekBar;
    private TextView tvVideoChannelsText;
    private ProgressBar audioCircleProgress;
    private CardView playVideoChannelsCard;
    private AppCompatImageButton podcastListButton;
    private TextView playVideoChannelsText;
    private CardView podcastBackToLiveCard;
    /**
     * Built by updateRadioChannel on the first video channel started with autoPlay, and released
     * in onDestroy. Null means no video has been started yet.
     */
    private ExoPlayer exoPlayer;
    private AppCompatTextView podcastBackToLiveText;
    /**
     * Ads loader built together with exoPlayer. getAdsLoader returns it for the ads configuration
     * of every media item.
     */
    private VideoAdsLoader adsLoader;
    private AppCompatSeekBar podcastSeekBar;
    private PlayerView playerView;
    LinearLayout podcastBottomLayout;
    /**
     * When non-null, each showLogo call sets its first slot to FALSE.
     */
    Boolean[] coverLoadedFlags;
    /**
     * TV-only focus highlight shared by most buttons and cards. On phones it does nothing.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (MainActivity.isTv()) {
                int backgroundRes;
                if (hasFocus) {
                    backgroundRes = R.drawable.focus_background_rounded;
                    // Image buttons take the focus tint, and a card passes the highlight to its
                    // parent view. Any other view type returns at once and gets no background
                    // change.
                    if (view instanceof ImageView) {
                        ((ImageView) view).setColorFilter(MainActivity.focusColor, PorterDuff.Mode.SRC_IN);
                    } else if (view instanceof CardView) {
                        view = (View) view.getParent();
                    } else {
                        return;
                    }
                } else {
                    backgroundRes = 0;
                    // When focus leaves, the tint goes back to the theme's text colour: dark for
                    // the white theme, white for any other theme.
                    if (view instanceof ImageView) {
                        if (RadioTelveniaApplication.getAppState().getStyle().themeName.equals("white")) {
                            ((ImageView) view).setColorFilter(MainActivity.darkTextColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            ((ImageView) view).setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                        }
                    } else if (view instanceof CardView) {
                        view = (View) view.getParent();
                    } else {
                        return;
                    }
                }
                // A resource id of 0 removes the highlight background.
                view.setBackgroundResource(backgroundRes);
            }
        }
    };
    /**
     * Holds the same text that onResume sets as logoImage's tag and that rotateLogo compares with
     * it to tell the default logo from a cover.
     */
    private final String logoTag = "radioLogoTag";
    /**
     * Page index this instance serves, read from the "param1" argument in onCreate. It decides
     * audio or video behaviour all through the class.
     */
    private int playerMode = MainActivity.audioPageIndex;
    /**
     * Set when a new audio channel must be loaded. setupPlayback consumes it, so stream URL, texts
     * and logo are set once per change.
     */
    private Boolean channelChanged = Boolean.FALSE;
    /**
     * Whether audio or video was playing before a reload or a channel switch. onResume and
     * autoPlayCheck(2) use it to restart playback, and onResume clears it afterwards.
     */
    public Boolean wasPlaying = Boolean.FALSE;
    Bitmap currentLogoBitmap = null;
    /**
     * Program schedule grouped by day key and looked up with getDayKey(). Each schedule response
     * replaces it as a whole.
     */
    private Map<String, ArrayList<PlanningItem>> programSchedule = new HashMap<>();
    private ArrayList<ArtistInfo> newsHeadlines = new ArrayList<>();
    /**
     * Number of restarts allowed after a bad-HTTP-status video error. videoRetries counts them and
     * goes back to 0 once the player reports ready.
     */
    private final int maxRetries = 2;
    private int videoRetries = 0;
    /**
     * Keeps a single volume-bar hide thread: showVolumeBar starts one only while this is false.
     */
    private Boolean isVolumeTimerRunning = Boolean.FALSE;
    /**
     * Keeps a single marquee thread; clearing it makes that thread end at its next check.
     */
    private Boolean marqueeActive = Boolean.FALSE;
    /**
     * Drops metadata events that arrive within 500 ms of one being handled.
     */
    private Boolean isDebouncingMeta = Boolean.FALSE;
    /**
     * True until the volume seek bar's first change callback. That first callback is ignored, so
     * inflating the view does not write the stream volume.
     */
    private Boolean creatingView = Boolean.TRUE;
    /**
     * Passed to playMusicService on the next start. A new channel or podcast sets it, and each
     * start clears it.
     */
    private Boolean shouldDisplayTitle = Boolean.TRUE;
    /**
     * On TV the first video started with autoPlay goes fullscreen once, after which this stays
     * false.
     */
    private Boolean autoFullscreen = Boolean.TRUE;
    /**
     * Lets only one delayed buffering check wait at a time.
     */
    private Boolean bufferingCheckPending = Boolean.FALSE;
    /**
     * Lets repeated taps on a pending video start share one delayed cancel.
     */
    private Boolean videoStartCancelPending = Boolean.FALSE;
    /**
     * Tells the podcast progress thread to end at its next check, even while the stream is still
     * playing.
     */
    private Boolean progressMonitorStop = Boolean.FALSE;
    /**
     * True while the user drags the podcast seek bar, so the progress thread does not move the bar
     * under the finger.
     */
    private Boolean seekingTrack = Boolean.FALSE;
    /**
     * Blocks onEnd from starting a second episode skip until 1.5 s after the first skip's delay
     * has passed.
     */
    public Boolean skipInProgress = Boolean.FALSE;
    /**
     * 1.5 s debounce for the channel switch buttons.
     */
    public Boolean channelSwitchLocked = Boolean.FALSE;
    /**
     * Checked in onResume: when true, a stopped stream gets the buffering graphic instead of the
     * stopped graphic.
     */
    private Boolean wasMuted = Boolean.FALSE;
    /**
     * Set on each playback start so the next song-info request goes out even when artist and title
     * match currentSong.
     */
    private Boolean forceMetaFetch = Boolean.FALSE;
    /**
     * Whether this page shows video. isVideoModeEnabled consults it only in single-channel setups.
     */
    public Boolean videoMode = Boolean.FALSE;
    Handler mainHandler = new Handler();
    Object monitorLockObject = new Object();
    /**
     * Each lock marks one running background loop. The loops use tryLock, so a second start while
     * a loop runs skips that loop instead of running it twice.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock playLock = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock progressLock = new ReentrantLock();
    public Lock scheduleLock = new ReentrantLock();
    double seekPosition = 0.0;
    /**
     * Picasso target for covers; every outcome ends in setCoverBitmap, with null on failure so the
     * default logo returns. The field keeps a strong reference because Picasso holds targets only
     * weakly.
     */
    private Target coverLoadCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            Log.d(TAG, "coverUrl 3a");
            // A null bitmap is handled like a failure and brings back the default logo.
            if (bitmap != null) {
                Log.d(TAG, "coverUrl 3b");
                setCoverBitmap(bitmap);
            } else {
                setCoverBitmap(null);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            setCoverBitmap(null);
            Log.d(TAG, "coverUrl 3c failded " + errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d(TAG, "coverUrl 3d");
        }
    };
    /**
     * Builds one scrolling line from all headlines: six leading spaces, then each headline
     * followed by "  ||  ". For headlines A and B this gives "      A  ||  B  ||  ".
     * setSelected(true) starts the marquee.
     */
    private Response.Listener<String> newsCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            JSONObject json_data = BitmapLoader.parseJson(response);
            try {
                // The list is cleared before it is filled, so each response replaces the headlines
                // instead of adding to them.
                newsHeadlines.clear();
                newsHeadlines.addAll(ArtistInfo.parseList(json_data));
                StringBuilder sbuf = new StringBuilder();
                sbuf.append("      ");
                for (ArtistInfo artistInfo : newsHeadlines) {
                    sbuf.append(artistInfo.headline);
                    sbuf.append("  ||  ");
                }
                newsTextView.setText(sbuf.toString());
                newsTextView.setSelected(true);
            } catch (JSONException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    String currentStreamUrl = "";
    public boolean isCoverShown = false;
    /**
     * Stops playback on a focus loss and resumes it on a gain, using focusLossState to remember
     * whether the stream was playing. A duck lowers the music stream instead of stopping it.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    int playerState = BASS.BASS_ChannelIsActive(getChannelHandle());
                    // Resumes only if the last loss found the channel playing (focusLossState ==
                    // 1) and it is now stopped or paused. focusLossState is not reset here.
                    if (focusLossState == BASS.BASS_ACTIVE_PLAYING && (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED)) {
                        togglePlayPause();
                    }
                    // Restores a ducked volume and then drops it, so a later gain does not restore
                    // a stale level.
                    if (savedVolume != null) {
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        savedVolume = null;
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    // A transient loss stops the stream only if it is playing. The state is kept
                    // so that the gain case can decide whether to resume.
                    focusLossState = BASS.BASS_ChannelIsActive(getChannelHandle());
                    if (focusLossState != BASS.BASS_ACTIVE_PLAYING) break;
                    togglePlayPause();
                }
                break;
                case AudioManager.AUDIOFOCUS_LOSS: {
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    // A permanent loss is handled exactly like a transient one, so a later gain
                    // can still resume the stream.
                    focusLossState = BASS.BASS_ChannelIsActive(getChannelHandle());
                    if (focusLossState != BASS.BASS_ACTIVE_PLAYING) break;
                    togglePlayPause();
                }
                break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    focusLossState = BASS.BASS_ChannelIsActive(getChannelHandle());
                    // Ducking applies only while playing and only when the volume is above 1. For
                    // example, volume 8 is saved and set to 1, while volume 1 is left alone and
                    // nothing is saved.
                    if (focusLossState == BASS.BASS_ACTIVE_PLAYING) {
                        AudioManager am = MainActivity.audioManager;
                        Objects.requireNonNull(am);
                        int musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (musicVolume > 1) {
                            savedVolume = musicVolume;
                            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                        }
                    }
                    break;
                }
                default: {
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
                }
            }
        }
    };
    private Response.Listener<JSONObject> songInfoCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            handleMetadata(result);
        }
    };
    /**
     * A failed song-info request drops the song, so the texts fall back to channel name and
     * subtitle and the default logo returns. A NullPointerException raised on the way is only
     * logged.
     */
    private Response.ErrorListener songInfoErrorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                currentSong = null;
                refreshArtistTitleTextView();
                setCoverBitmap(null);
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    /**
     * Handles each poll of the channel's metadata provider. When the provider's song has no cover,
     * a second request asks the song-info service for one and handleMetadataWithCover then gets
     * it; otherwise the JSON goes straight to handleMetadata.
     */
    private Response.Listener<JSONObject> metadataProviderCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            try {
                // A buffering check is queued first, so any "looking for" text left on screen is
                // replaced within 3 s.
                if (currentChannel != null && currentChannel.metadataEnabled) {
                    scheduleBufferingCheck();
                }
                if (currentChannel != null && !currentChannel.metadataProviderUrl.equals("")) {
                    try {
                        SongInfo songInfo = SongInfo.fromJson(result, Boolean.TRUE);
                        // Only an empty cover URL triggers the extra lookup. A null song goes to
                        // handleMetadata, which ends with the default logo.
                        if (songInfo != null && songInfo.coverUrl.equals("")) {
                            fetchSongCover(songInfo.artist, songInfo.title, result);
                        } else {
                            handleMetadata(result);
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, ex.toString());
                    }
                } else {
                    handleMetadata(result);
                }
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    /**
     * Pulls the shortened link out of the raw response text by string search instead of JSON
     * parsing, then removes every backslash so that escaped slashes become plain ones, for example
     * ab\/cd becomes ab/cd. It then offers the link through the system share chooser.
     */
    private Response.Listener<String> shareLinkCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            try {
                int start = result.indexOf("shortUrl\":\"") + "shortUrl\":\"".length();
                int end = result.indexOf("\"}", start);
                String url = result.substring(start, end).replaceAll("\\\\", "");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    /**
     * Completes a song share once the short link arrives. The text is the song message when the
     * song qualifies, else the channel message, else none. The image is the current cover or,
     * failing that, the logo. ShareDialog opens only when at least one of text and image exists.
     */
    private Response.Listener<String> shareCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            try {
                int start = result.indexOf("shortUrl\":\"") + "shortUrl\":\"".length();
                int end = result.indexOf("\"}", start);
                String url = result.substring(start, end).replaceAll("\\\\", "");
                String message = null;
                // The song qualifies only if it is shareable, has a non-empty title and artist,
                // and neither equals its fallback (defaultArtist for the title, currentTitle for
                // the artist).
                if (currentSong != null && currentSong.shareable && !currentSong.title.equals("") && !currentSong.title.equals(defaultArtist) && !currentSong.artist.equals("") && !currentSong.artist.equals(currentTitle)) {
                    message = getString(R.string.share_body, currentSong.title, currentSong.artist, currentTitle);
                } else if (!currentTitle.equals("") && !currentTitle.equals("null")) {
                    message = getString(R.string.share_msg_1) + " " + currentTitle;
                }
                Bitmap logo = customCoverBitmap;
                if (logo == null) {
                    logo = defaultCoverBitmap;
                }
                ShareContent.Builder builder = new ShareContent.Builder();
                if (message != null) {
                    final TextObject staticTextContent = new TextObject.Builder().setText(message + "\n" + url).build();
                    builder.setText(staticTextContent);
                }
                if (logo != null) {
                    final ImageObject imageObject = new ImageObject.Builder().setBitmap(logo).build();
                    builder.setImage(imageObject);
                }
                if (message != null || logo != null) {
                    final ShareDialog dialog = new ShareDialog(getActivity());
                    dialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    /**
     * Shared error listener for requests whose failure needs no screen change; it only logs.
     */
    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    boolean videoPaused = false;
    /**
     * Replaces the whole schedule and restarts the schedule refresher. Because clear() runs before
     * parsing, a parse error leaves the map empty, and requestSchedule then refetches on its next
     * call.
     */
    private Response.Listener<JSONObject> scheduleCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            try {
                programSchedule.clear();
                programSchedule.putAll(PlanningItem.parseSchedule(result));
                refreshSchedule();
            } catch (JSONException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    boolean wasFullscreen = false;

    /**
     * Shows the video channel's logo on the stopped video card, or the app's video logo when no
     * channel is set.
     */
    private void refreshVideoCardLogo() {
        Bitmap logo
                = videoChannel != null ? videoChannel.getLogo() : RadioTelveniaApplication.getAppState().getVideoLogo();
        ((AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview)).setImageBitmap(logo);
    }

    /**
     * Detaches the ads loader and the view from the player before releasing it. Afterwards
     * exoPlayer is null, so the next video started with autoPlay builds a new player.
     */
    private void releaseExoPlayer() {
        Log.d(TAG, "releaseExoPlayer");
        try {
            if (adsLoader != null) {
                adsLoader.setPlayer(null);
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * After 3 s, redraws the song texts if the artist still shows the buffering check, the title
     * still shows "looking for", or the title is empty. Calls during those 3 s merge into the
     * pending check. The flag is cleared in finally, so an exception cannot block later checks.
     */
    private void scheduleBufferingCheck() {
        if (!bufferingCheckPending) {
            bufferingCheckPending = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (artistTextView.getText().toString().contains(getString(R.string.buffering_check)) || titleTextView.getText().toString().contains(getString(R.string.buffering_msg_looking_for)) || titleTextView.getText().toString().equals("")) {
                            refreshArtistTitleTextView();
                        }
                    } finally {
                        bufferingCheckPending = false;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Leaves podcast mode: isPodcastMode turns false once currentPodcast is null, the episode list
     * is dropped, its index goes back to 0, and the song is cleared.
     */
    private void clearPodcastState() {
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.podcastList = null;
        PodcastDetailsFragment.podcastIndex = 0;
        currentSong = null;
    }

    /**
     * Sizes the logo and both video cards for tablets from the smallest screen width, unless the
     * host has set the checkTabletVideoPlayerGraphic flag. Example: at 600 dp in landscape the
     * cards are dpToPx(600) × 0.75 wide; in portrait they are dpToPx(568) wide.
     */
    private void adjustTabletLayout() {
        if (callbacks.isTablet() && !callbacks.isFlagSet("checkTabletVideoPlayerGraphic")) {
            ViewGroup.LayoutParams layoutParams;
            int width;
            // Landscape uses 75% of the smallest screen width, and portrait uses
            // the smallest width minus 32 dp.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int dimensionPixelSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoImage.getLayoutParams().height = dimensionPixelSize;
                logoImage.getLayoutParams().width = dimensionPixelSize;
                videoCard.getLayoutParams().width = (int) (BitmapLoader.dpToPx(getContext(),
                        getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                layoutParams = videoProgressCard.getLayoutParams();
                width = (int) (BitmapLoader.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int dimensionPixelSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoImage.getLayoutParams().height = dimensionPixelSize;
                logoImage.getLayoutParams().width = dimensionPixelSize;
                videoCard.getLayoutParams().width = BitmapLoader.dpToPx(getContext(),
                        getResources().getConfiguration().smallestScreenWidthDp - 32);
                layoutParams = videoProgressCard.getLayoutParams();
                width = BitmapLoader.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
            }
            layoutParams.width = width;
            // 0.5625 is 9/16, a 16:9 box for the width set just above.
            videoProgressCard.getLayoutParams().height = (int) (width * 0.5625);
        }
    }

    /**
     * Shares a podcast, the current song or the channel. A podcast share is text with the episode
     * title and stream URL, sent through the system chooser. A song share goes through the link
     * shortener and ends in shareCallback. Otherwise the channel name is sent with the app's share
     * URL.
     */
    private void shareAudio() {
        boolean podcastMode = isPodcastMode();
        String empty = "";
        Intent intent;
        // Podcast shares need RadioTelveniaApplication.currentPodcast, which isPodcastMode has just
        // confirmed is set. The episode title is added only when it is non-empty.
        if (podcastMode) {
            StringBuilder builder = new StringBuilder()
                    .append(getString(R.string.share_msg_1))
                    .append(!RadioTelveniaApplication.currentPodcast.title.equals("")
                    ? " " + RadioTelveniaApplication.currentPodcast.title + " " + getString(R.string.share_msg_3) : empty)
                    .append(" ").append(getString(R.string.app_name)).append("\n")
                    .append(RadioTelveniaApplication.currentPodcast.streamUrl);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            intent = Intent.createChooser(sendIntent, getString(R.string.share_msg));
        } else {
            SongInfo song = currentSong;
            if (song != null && !song.title.equals("") && !currentSong.title.equals(defaultArtist) && !currentSong.artist.equals("")
                    && !currentSong.artist.equals(currentTitle) && currentSong.shareable) {
                SongInfo shared = currentSong;
                // Song shares go through the shortener. The share dialog is opened later by
                // shareCallback, so this returns without starting an activity.
                fetchShortenerLink(Base64.encodeToString(LocalizedStrings.buildShareUrl("667", shared.artist, shared.title, shared.coverUrl).getBytes(), Base64.DEFAULT), shareCallback);
                return;
            }
            // With no song worth sharing and no usable channel name there is nothing to say, so no
            // chooser opens.
            if (currentTitle.equals("") || currentTitle.equals("null")) {
                return;
            }
            String message = getString(R.string.share_msg_1);
            String title = currentTitle;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    new StringBuilder().append(message + " " + title).append("\n")
                    .append(RadioTelveniaApplication.getAppState().settings.shareUrl).toString());
            intent = Intent.createChooser(sendIntent, getString(R.string.share_msg));
        }
        startActivity(intent);
    }

    /**
     * Shares the video name with the video share URL, or with the general share URL when that one
     * is empty, or with no link at all. Nothing happens while currentTitle is empty or "null".
     */
    private void shareVideo() {
        if (!currentTitle.equals("") && !currentTitle.equals("null")) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.share_msg_4));
            builder.append(" ");
            builder.append(currentTitle);
            String link;
            if (!RadioTelveniaApplication.getAppState().settings.videoShareUrl.equals("")) {
                builder.append("\n");
                link = RadioTelveniaApplication.getAppState().settings.videoShareUrl;
                builder.append(link);
            } else if (!RadioTelveniaApplication.getAppState().settings.shareUrl.equals("")) {
                builder.append("\n");
                link = RadioTelveniaApplication.getAppState().settings.shareUrl;
                builder.append(link);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            startActivity(Intent.createChooser(intent, getString(R.string.share_msg)));
        }
    }

    /**
     * Only the white theme recolours the controls; other themes keep the layout's colours.
     */
    private void applyLightTheme() {
        if (RadioTelveniaApplication.getAppState().getStyle().themeName.equals("white")) {
            applyColors(R.color.transparent_white, MainActivity.darkTextColor);
        }
    }

    /**
     * Sets one background on the overlay text and tints every audio, podcast and video control and
     * text with color. It is used for the white theme and for the on-air background mode.
     */
    private void applyColors(int backgroundRes, int color) {
        overlayText.setBackgroundResource(backgroundRes);
        shareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        artistTextView.setTextColor(color);
        titleTextView.setTextColor(color);
        albumTextView.setTextColor(color);
        volumeSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        heartButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        audioPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        audioNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        audioPlayPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        audioVolumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastListButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPlayPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastTimerPos.setTextColor(color);
        podcastTimerLength.setTextColor(color);
        podcastShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoPlayPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoFullscreenButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoVolumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoTitleText.setTextColor(color);
        videoDateRangeText.setTextColor(color);
    }

    /**
     * Handle of the BASS stream that MyBass holds; the BASS calls in this class query or change
     * that stream through it.
     */
    public static int getChannelHandle() {
        return MyBass.getStreamHandle();
    }

    /**
     * Returns today's item whose start and end times enclose the current HH:mm, with both bounds
     * inclusive, so at a shared boundary the earlier item in the list wins. The test compares
     * strings, so it orders correctly for items that use the same zero-padded 24-hour form: at
     * 14:05, "14:05" lies between "14:00" and "15:00". Returns null when the schedule is empty,
     * today has no list, or nothing matches.
     */
    private PlanningItem getCurrentPlanningItem() {
        if (!programSchedule.isEmpty()) {
            List list = programSchedule.get(getDayKey());
            if (list == null) {
                return null;
            }
            String now = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                PlanningItem item = (PlanningItem) iterator.next();
                if (now.compareTo(item.startTime) >= 0 && now.compareTo(item.endTime) <= 0) {
                    return item;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Maps today's weekday to a three-letter key for programSchedule and the planning detail page;
     * on a Wednesday it returns "wed".
     */
    public static String getDayKey() {
        // Monday and any other value fall to the default key "mon".
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String key = "mon";
        switch (day) {
            case Calendar.SUNDAY:
                key = "sun";
                break;
            case Calendar.TUESDAY:
                key = "tue";
                break;
            case Calendar.WEDNESDAY:
                key = "wed";
                break;
            case Calendar.THURSDAY:
                key = "thu";
                break;
            case Calendar.FRIDAY:
                key = "fri";
                break;
            case Calendar.SATURDAY:
                key = "sat";
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Chooses what the page plays from the shared state. In podcast mode it clears both channels,
     * takes titles and logo from the podcast and points MyBass at its stream. For live audio it
     * loads the current or default channel once per change, with texts, logo, colours, news and
     * heart button, and on the video page it also shows the video channel without starting it. Any
     * other case goes through startMediaLive with the default channel.
     */
    private void setupPlayback() {
        AppState appState = RadioTelveniaApplication.getAppState();
        if (isPodcastMode()) {
            currentChannel = null;
            videoChannel = null;
            defaultArtist = appState.getDefaultArtist();
            String showName = RadioTelveniaApplication.currentPodcast.showName;
            currentTitle = showName != null && !showName.equals("") ? RadioTelveniaApplication.currentPodcast.showName
                    : getString(R.string.podcast);
            Podcast podcast = RadioTelveniaApplication.currentPodcast;
            String streamUrl = podcast.streamUrl;
            String authToken = podcast.authToken;
            // Authorized podcast streams carry extra request headers appended to the URL
            String url = authToken != null && !authToken.equals("")
                    ? streamUrl + "\r\naccept: application/json; charset=utf-8\r\nAuthorization: OAuth "
                    + RadioTelveniaApplication.currentPodcast.authToken + "\r\n" : streamUrl;
            MyBass.instance.setUrlStream(url);
            defaultCoverBitmap = appState.getPodcastLogo();
            currentLogoBitmap = appState.getPodcastLogo();
            logoDrawable = new BitmapDrawable(getResources(), defaultCoverBitmap);
            // While the host reports the app as paused, onResume is called directly so that
            // podcast graphics and playback state are still brought up.
            if (callbacks.isAppInPause()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }
        } else if (channelChanged && isAudioPlayMode() || appState.getDefaultChannel().type.equals("AudioLive")) {
            if (currentChannel == null) {
                currentChannel = appState.getDefaultChannel();
                channelChanged = Boolean.TRUE;
            }
            if (channelChanged) {
                channelChanged = Boolean.FALSE;
                defaultArtist = currentChannel.subtitle;
                // A channel named "null" keeps the previous title.
                if (!currentChannel.name.equals("null")) {
                    currentTitle = currentChannel.name;
                }
                MyBass.instance.setUrlStream(LocalizedStrings.getStreamUrl(currentChannel));
                defaultCoverBitmap = currentChannel.getLogo();
                // In bgOnair mode the channel background becomes the page background and the
                // controls are recoloured for contrast. In any other mode the logo is kept and
                // later blurred into the background by onResume.
                if (currentChannel.backgroundMode.equals("bgOnair")) {
                    currentLogoBitmap = currentChannel.getBackground();
                    int backgroundRes;
                    int color;
                    if (appState.getStyle().themeName.equals("white")) {
                        backgroundRes = R.drawable.bg_onair_background_light;
                        color = MainActivity.darkTextColor;
                    } else {
                        backgroundRes = R.drawable.bg_onair_background_dark;
                        color = Color.parseColor("#FFFFFF");
                    }
                    applyColors(backgroundRes, color);
                } else {
                    currentLogoBitmap = currentChannel.getLogo();
                }
                logoDrawable = new BitmapDrawable(getResources(), defaultCoverBitmap);
                // With null, showLogo shows the channel's logo, or its GIF when the logo URL is a
                // GIF.
                showLogo(null);
                if (currentChannel.hideInfo) {
                    logoImage.setVisibility(View.INVISIBLE);
                    artistTextView.setVisibility(View.INVISIBLE);
                    titleTextView.setVisibility(View.INVISIBLE);
                    albumTextView.setVisibility(View.INVISIBLE);
                }
                refreshArtistTitleTextView();
            }
            if (!currentChannel.metadataEnabled || MainActivity.isTv()) {
                heartButton.setVisibility(View.INVISIBLE);
            }
            // A news feed shrinks the phone logo by 28 dp to make room for the ticker, then loads
            // the headlines.
            if (!currentChannel.newsUrl.equals("")) {
                newsLayout.setVisibility(View.VISIBLE);
                if (!callbacks.isTablet()) {
                    resizeLogoForNews(BitmapLoader.dpToPx(getContext(), 28));
                }
                loadNews(currentChannel);
            } else {
                newsLayout.setVisibility(View.GONE);
            }
            // On the video page the first video channel is the fallback. It is loaded with
            // autoPlay false, so only the stopped video card appears.
            if (playerMode == MainActivity.videoPageIndex) {
                if (videoChannel == null) {
                    videoChannel = RadioTelveniaApplication.getAppState().getVideoChannels().get(0);
                }
                Log.d(TAG, "updateRadioChannelAAA 1 0");
                updateRadioChannel(videoChannel, Boolean.FALSE);
            }
        } else {
            Log.d(TAG, "updateRadioChannelAAA B 6 " + playerMode);
            startMediaLive(appState.getDefaultChannel());
        }
        // On TV the default cover is requested through Picasso so the logo drawable goes through
        // coverLoadCallback.
        if (MainActivity.isTv()) {
            loadDefaultCover();
        }
    }

    /**
     * Loads streamUrl into the existing ExoPlayer and returns early if that same URL is already
     * playing. When an ad tag is given, advertising and VAST are on, and no VAST ad has been shown
     * yet, it stops the video and opens PlayVideoActivity 250 ms later instead. Callers make sure
     * exoPlayer exists before calling.
     */
    private void initializeVideoPlayer(String streamUrl, String tagUrl, boolean autoPlay) {
        Log.d(TAG, "initializePlayer initVideo  sPlayer " + (exoPlayer != null) + " streamUrl " + streamUrl + " tagUrl " + tagUrl);
        if (exoPlayer.isPlaying() && currentStreamUrl.equals(streamUrl)) {
            Log.d(TAG, "initializePlayer initVideo 2 exit");
            return;
        }
        // The URL is stored before the ad branch, so launchVideoAd hands the new stream to the ad
        // activity.
        currentStreamUrl = streamUrl;
        Log.d(TAG, "initializePlayer initVideo 2b sVastAdvDisplayed " + PlayVideoActivity.vastAdvDisplayed);
        if (tagUrl != null && !tagUrl.equals("") && LocalizedStrings.isAdvertisingEnabled() && LocalizedStrings.isVastEnabled() && !PlayVideoActivity.vastAdvDisplayed) {
            stopVideo();
            new Handler().postDelayed(() -> launchVideoAd(tagUrl), 250L);
            return;
        }
        Log.d(TAG, "initializePlayer initVideo 3 tagUrl " + tagUrl);
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(streamUrl));
        exoPlayer.setMediaItem(builder.build());
        exoPlayer.prepare();
        // prepare() always runs; playback begins only when autoPlay is set.
        if (autoPlay) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Reports whether the song was added or removed, with the launcher icon next to the text and
     * an action that opens the favourites page on its second tab (index 1).
     */
    private void showFavoritesSnackbar(Boolean added) {
        Snackbar snackbar = Snackbar.make(rootView,
                added.booleanValue() ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg, Snackbar.LENGTH_SHORT);
        TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        // CENTER_VERTICAL aligns the icon with the text.
        textView.setGravity(Gravity.CENTER_VERTICAL);
        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.selectPage(MainActivity.favoritesPageIndex);
                try {
                    ((FavoritesFragment) callbacks.getPageFragment(MainActivity.favoritesPageIndex)).selectTab(1);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
        snackbar.show();
    }

    /**
     * True only on the audio page and only when audio channels exist; podcast mode does not affect
     * it.
     */
    private boolean isAudioPlayMode() {
        Log.d(TAG, "checkSampleGraphics isPlayAudioIndex "
                + (RadioTelveniaApplication.getAppState().hasAudioChannels().booleanValue() && playerMode == MainActivity.audioPageIndex));
        return RadioTelveniaApplication.getAppState().hasAudioChannels() && playerMode == MainActivity.audioPageIndex;
    }

    /**
     * Deselecting the texts at once stops any scroll, so new texts begin from their start. The
     * thread starts only while marqueeActive is false, so repeated onResume calls share one loop.
     */
    private void startMarqueeLoop() {
        artistTextView.setSelected(false);
        titleTextView.setSelected(false);
        albumTextView.setSelected(false);
        playBarArtistText.setSelected(false);
        playBarTitleText.setSelected(false);
        if (!marqueeActive) {
            marqueeActive = Boolean.TRUE;
            // Restarts the marquee scrolling of the texts periodically
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Exception error;
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException ex) {
                        Log.e(TAG, ex.toString());
                        marqueeActive = Boolean.FALSE;
                        return;
                    }
                    while (true) {
                        // The loop ends only when marqueeActive is cleared, for example in
                        // onDetach, or when an interrupt or a detached fragment breaks it.
                        if (!marqueeActive) {
                            return;
                        }
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                artistTextView.setSelected(true);
                                titleTextView.setSelected(true);
                                albumTextView.setSelected(true);
                                playBarArtistText.setSelected(true);
                                playBarTitleText.setSelected(true);
                            }
                        });
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException ex) {
                            error = ex;
                            break;
                        }
                        // Deselecting here and reselecting at the top of the next pass resets the
                        // marquee, so each text starts scrolling again about every 30 s.
                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistTextView.setSelected(false);
                                    titleTextView.setSelected(false);
                                    albumTextView.setSelected(false);
                                    playBarArtistText.setSelected(false);
                                    playBarTitleText.setSelected(false);
                                }
                            });
                        } catch (NullPointerException | IllegalStateException ex) {
                            error = ex;
                            break;
                        }
                    }
                    // The only ways to reach this line are the two breaks, and both set error
                    // first.
                    Log.e(TAG, error.toString());
                    marqueeActive = Boolean.FALSE;
                }
            }).start();
        }
    }

    /**
     * Podcast mode depends only on a current podcast being set, and that state is shared by all
     * pages.
     */
    public static Boolean isPodcastMode() {
        return RadioTelveniaApplication.currentPodcast != null;
    }

    /**
     * Opens PlayVideoActivity with the stream stored in currentStreamUrl and the given ad tag.
     */
    private void launchVideoAd(String tagUrl) {
        PlayVideoActivity.start(MainActivity.getInstance(), currentStreamUrl, tagUrl, "video");
    }

    /**
     * Moves step places through the audio channel list from currentChannel, wrapping at both ends:
     * with 3 channels, index 2 and step 1 gives 0, and index 0 and step -1 gives 2. Nothing
     * happens in podcast mode, for a non-AudioLive channel, with fewer than two channels, or when
     * currentChannel is not in the list.
     */
    private void switchAudioChannel(int step) {
        if (!isPodcastMode() && currentChannel.type.equals("AudioLive")) {
            ArrayList<RadioChannel> list = RadioTelveniaApplication.getAppState().getAudioChannels();
            if (list.size() > 1) {
                int target = 0;
                for (int index = 0; index < list.size(); index++) {
                    if (currentChannel.equals(list.get(index))) {
                        // Wraps around at both ends of the list
                        int next = index + step;
                        // Past the end, target keeps its initial 0, so any forward step beyond the
                        // last channel lands on the first: index 1 with step 5 in a 3-item list
                        // gives 0.
                        if (step > 0) {
                            if (next <= list.size() - 1) {
                                target = next;
                            }
                        } else if (next < 0) {
                            target = list.size() - 1;
                        } else {
                            target = next;
                        }
                        startMediaLive(list.get(target));
                        return;
                    }
                }
            }
        }
    }

    private void runEnterFullScreen() {
        enterFullScreen();
    }

    /**
     * Works like switchAudioChannel but over this page's list: audio or video channels in
     * multi-channel setups, all channels otherwise. startMediaLive then decides from the target's
     * type whether it plays as audio or video.
     */
    private void switchChannel(int step) {
        if (!isPodcastMode()) {
            ArrayList<RadioChannel> list;
            if (MainActivity.isMultiChannel()) {
                if (playerMode == MainActivity.audioPageIndex) {
                    list = RadioTelveniaApplication.getAppState().getAudioChannels();
                } else {
                    list = RadioTelveniaApplication.getAppState().getVideoChannels();
                }
            } else {
                list = RadioTelveniaApplication.getAppState().getAllChannels();
            }
            if (list.size() > 1) {
                int target = 0;
                int index = 0;
                while (index < list.size()) {
                    RadioChannel audio = currentChannel;
                    // An entry matches when it equals currentChannel or videoChannel, and the
                    // first match in list order is the starting point.
                    if (audio == null || !audio.equals(list.get(index))) {
                        RadioChannel video = videoChannel;
                        if (video == null || !video.equals(list.get(index))) {
                            index++;
                            continue;
                        }
                    }
                    // Wraps around at both ends of the list
                    int next = index + step;
                    if (step > 0) {
                        if (next <= list.size() - 1) {
                            target = next;
                        }
                    } else if (next < 0) {
                        target = list.size() - 1;
                    } else {
                        target = next;
                    }
                    startMediaLive(list.get(target));
                    return;
                }
            }
        }
    }

    private void onFullScreenButtonClick(View view) {
        launchFullScreen();
    }

    /**
     * Starts a thread that shows the program on air at once and then every 10 s while video mode
     * lasts. scheduleLock lets one such thread run, so calls made while it runs do nothing.
     */
    private void refreshSchedule() {
        if (!isVideoModeEnabled()) {
            return;
        }
        Runnable scheduleUpdater = new Runnable() {
            @Override
            public void run() {
                if (scheduleLock.tryLock()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePlanningInfo();
                            }
                        });
                        // The first update happens immediately. The loop then ends once
                        // isVideoModeEnabled turns false, checked after each 10 s sleep, or once
                        // the fragment is detached and getActivity returns null.
                        do {
                            try {
                                Thread.sleep(10000L);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePlanningInfo();
                                }
                            });
                        } while (isVideoModeEnabled());
                    } catch (NullPointerException ex) {
                        Log.e(TAG, ex.toString());
                    } finally {
                        scheduleLock.unlock();
                    }
                }
            }
        };
        new Thread(scheduleUpdater).start();
    }

    /**
     * Builds a song entry from the current podcast, with the show name (or the generic podcast
     * label) as artist, the episode title as title and the episode image as cover. It then loads
     * that cover through coverLoadCallback.
     */
    private void loadPodcastCover() {
        SongInfo song = SongInfo.Builder.create(!RadioTelveniaApplication.currentPodcast.showName.equals("") ? RadioTelveniaApplication.currentPodcast.showName
                : getString(R.string.podcast), RadioTelveniaApplication.currentPodcast.title)
                .setCoverUrl(RadioTelveniaApplication.currentPodcast.imageUrl).build();
        currentSong = song;
        // An empty cover URL, or the text "null", means no image, so the default logo is shown.
        if (song != null && !song.coverUrl.equals("") && !currentSong.coverUrl.equals("null")) {
            Picasso.with(getContext()).load(currentSong.coverUrl).transform(BitmapLoader.getCoverTransformation()).into(coverLoadCallback);
        } else {
            setCoverBitmap(null);
        }
    }

    private void updateMainTitle() {
        mainTitle.setText(currentTitle);
    }

    /**
     * The same loader serves every media item, whatever its ads configuration.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfig) {
        return adsLoader;
    }

    private void focusVideoPlayButton() {
        Log.d(TAG, "onResume focus 4");
        videoPlayPauseButton.requestFocus();
    }

    private void focusAudioPlayButton() {
        Log.d(TAG, "onResume focus 3");
        audioPlayPauseButton.requestFocus();
    }

    /**
     * Moves to another episode in the list. It records whether to resume, stops the stream, and
     * after delay ms moves podcastIndex by step with wrap-around, makes that episode current and
     * reloads the page. Example: with 5 episodes, index 4 and step 1 gives 0, and index 0 and step
     * -1 gives 4.
     */
    private void skipPodcastTrack(int step, boolean forcePlay, long delay) {
        if (PodcastDetailsFragment.podcastList != null) {
            // forcePlay makes the reloaded page resume even when the stream was stopped; onResume
            // and autoPlayCheck(2) read wasPlaying after the reload.
            wasPlaying = forcePlay || BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
            MyBass.instance.stopPlayback();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PodcastDetailsFragment.podcastIndex = PodcastDetailsFragment.podcastIndex + step;
                    if (PodcastDetailsFragment.podcastIndex > PodcastDetailsFragment.podcastList.size() - 1) {
                        PodcastDetailsFragment.podcastIndex = 0;
                    } else if (PodcastDetailsFragment.podcastIndex < 0) {
                        PodcastDetailsFragment.podcastIndex = PodcastDetailsFragment.podcastList.size() - 1;
                    }
                    // One assignment sets both the current podcast and the car media service's
                    // current media id.
                    MyAndroidAutoMusicService.currentMediaId = (RadioTelveniaApplication.currentPodcast = PodcastDetailsFragment.podcastList.get(PodcastDetailsFragment.podcastIndex)).mediaId;
                    callbacks.reloadPlayFragment();
                }
            }, delay);
        }
    }

    /**
     * Builds an instance without arguments, so onCreate falls back to the audio page.
     */
    public static PlayFragment create() {
        return new PlayFragment();
    }

    /**
     * Shows the title and time range of the program on air. When nothing matches, the last values
     * stay on screen.
     */
    private void updatePlanningInfo() {
        PlanningItem item = getCurrentPlanningItem();
        if (item != null) {
            videoTitleLayout.setVisibility(View.VISIBLE);
            videoTitleText.setText(item.title);
            videoDateRangeText.setText(getString(R.string.video_planning_date_range, item.startTime, item.endTime));
        }
    }

    /**
     * Stores the page index under "param1", which onCreate reads back into playerMode.
     */
    public static PlayFragment createForPage(int page) {
        PlayFragment fragment = new PlayFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("param1", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Converts the stream length from bytes to whole seconds for the length label and the seek bar
     * maximum. A length of 0 or less shows "--:--"; 3725 s shows "1:02:05".
     */
    private void updatePodcastDuration() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long length = BASS.BASS_ChannelGetLength(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE);
                long seconds = (long) BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), length);
                String text = seconds > 0L ? DateUtils.formatElapsedTime(seconds) : "--:--";
                podcastTimerLength.setText(text);
                podcastSeekBar.setMax((int) seconds);
            }
        });
    }

    /**
     * Moves the seek bar to the seconds played unless the user is dragging it. The position label
     * follows through the seek bar's change listener.
     */
    private void updatePodcastPosition() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long position = BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE);
                long seconds = (long) BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), position);
                if (!seekingTrack) {
                    podcastSeekBar.setProgress((int) seconds);
                }
            }
        });
    }

    /**
     * Switches this page to channel. For VideoLive it stops audio and any video, shows the video
     * layout, stores the channel, loads schedule and background, binds the player view, and only
     * with autoPlay builds the player if needed and starts the stream. For audio it returns if the
     * channel is already current; otherwise it resets song, cover and video state, records whether
     * anything was playing, and asks the host to reload the page so setupPlayback loads the new
     * stream.
     */
    private void updateRadioChannel(RadioChannel channel, Boolean autoPlay) {
        Log.d(TAG, "updateRadioChannel 0 " + isAudioPlayMode() + " " + channel.name);
        boolean isVideo = channel.type.equals("VideoLive");
        Handler handler;
        Runnable runnable;
        if (isVideo) {
            Log.d(TAG, "updateRadioChannel 1 " + channel.name);
            MyBass.instance.stopPlaybackAndExit(true);
            stopVideo();
            setVideoMode(Boolean.TRUE);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoCardProgress.setVisibility(View.VISIBLE);
            Log.d(TAG, "updateRadioChannel 2");
            videoCard.setVisibility(View.INVISIBLE);
            refreshVideoVolumeGraphic();
            // On the audio page, choosing a video clears currentChannel, so later audio code finds
            // no live audio channel.
            if (isAudioPlayMode()) {
                currentChannel = null;
            }
            videoChannel = channel;
            AppState.setCurrentChannel(channel);
            loadSchedule();
            // The video channel's background is used only when no background bitmap is known yet.
            if (currentLogoBitmap == null) {
                RadioChannel video = videoChannel;
                if (video != null) {
                    currentLogoBitmap = video.getBackground();
                }
            }
            try {
                if (videoChannel.backgroundMode.equals("bgOnair")) {
                    backgroundImage.setImageBitmap(currentLogoBitmap);
                } else {
                    // Blurring runs asynchronously. Exceptions and OutOfMemoryError are both
                    // caught and logged, and the background then stays as it was.
                    Blurry.with(getActivity()).radius(blurRadius).sampling(blurSampling).async().from(currentLogoBitmap).into(backgroundImage);
                }
            } catch (Exception | OutOfMemoryError ex) {
                Log.e(TAG, ex.toString());
            }
            // In single-channel setups the main title shows the video name, set 50 ms later on the
            // main looper.
            if (!MainActivity.isMultiChannel()) {
                currentTitle = videoChannel.name;
                new Handler(Looper.getMainLooper()).postDelayed(() -> updateMainTitle(), 50L);
            }
            String streamUrl = LocalizedStrings.getStreamUrl(videoChannel);
            if (playerView == null) {
                playerView = (PlayerView) rootView.findViewById(R.id.player_view);
            }
            switchView(playerView);
            // Without autoPlay the page only shows the stopped video card, and no player is built.
            if (!autoPlay) {
                setVideoStopGraphic();
                return;
            }
            // The player is built once per fragment. The data source carries the app's user agent,
            // and the media source factory takes the ads loader and uses playerView for the ad
            // overlay.
            if (exoPlayer == null) {
                adsLoader = new VideoAdsLoader.Builder(getContext()).build();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                        Util.getUserAgent(getContext(), getString(R.string.app_name)));
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                        .setAdsLoaderProvider(adsConfig -> getAdsLoader(adsConfig)).setAdViewProvider(playerView);
                exoPlayer = new ExoPlayer.Builder(getContext()).setMediaSourceFactory(mediaSourceFactory).build();
                adsLoader.setPlayer(exoPlayer);
                exoPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        String message;
                        // Buffering and ready keep the screen on, while idle and ended release it.
                        if (state != Player.STATE_IDLE) {
                            if (state == Player.STATE_BUFFERING) {
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_BUFFERING");
                                playerView.setKeepScreenOn(true);
                                setVideoBufferingGraphic();
                                return;
                            }
                            if (state == Player.STATE_READY) {
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_READY");
                                playerView.setKeepScreenOn(true);
                                // Ready clears the pending start, so a later tap on the video
                                // pauses or stops it instead of cancelling a start, and the count
                                // of 2004 restarts.
                                videoStartPending = Boolean.FALSE;
                                videoRetries = 0;
                                setVideoPlayGraphic();
                                return;
                            }
                            if (state != Player.STATE_ENDED) {
                                message = "initializePlayer onPlaybackStateChanged default";
                            } else {
                                playerView.setKeepScreenOn(false);
                                message = "initializePlayer onPlaybackStateChanged STATE_ENDED";
                            }
                        } else {
                            playerView.setKeepScreenOn(false);
                            message = "initializePlayer onPlaybackStateChanged STATE_IDLE";
                        }
                        Log.d(TAG, message);
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        Log.d(TAG, "initializePlayer onPlayerError errorCode: " + error.errorCode + " - " + error.getErrorCodeName());
                        int errorCode = error.errorCode;
                        // Error 2004 restarts the stream of the video channel now playing,
                        // including the ad tag, at most maxRetries times until it is ready again.
                        // Every other code, or a further 2004, stops the video and clears the
                        // pending start. 2001 also shows a connection message.
                        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS && videoRetries++ < maxRetries) {
                            startVideoPlayer(LocalizedStrings.getStreamUrl(videoChannel), LocalizedStrings.getVastTagUrl());
                        } else {
                            if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                                String message = getString(R.string.cant_play_error_msg)
                                        + " "
                                        + getString(R.string.splash_dialog_check_connection_msg);
                                BitmapLoader.showSnackbar(getContext(), rootView, message);
                            }
                            stopVideo();
                            videoStartPending = Boolean.FALSE;
                        }
                    }
                });
                // Controls never pop up on their own; setVideoPlayGraphic decides whether they can
                // be used at all.
                playerView.setControllerAutoShow(false);
            }
            playerView.setPlayer(exoPlayer);
            playerView.setKeepScreenOn(true);
            startVideoPlayer(streamUrl, LocalizedStrings.getVastTagUrl());
            // On TV, a video started with autoPlay goes fullscreen the first time only.
            if (autoPlay && MainActivity.isTv() && autoFullscreen) {
                autoFullscreen = Boolean.FALSE;
                launchFullScreen();
            }
            if (!MainActivity.isTv()) {
                return;
            }
            handler = new Handler();
            runnable = () -> focusVideoPlayButton();
        } else {
            // Picking the audio channel that is already current changes nothing.
            if (channel.equals(currentChannel)) {
                return;
            }
            Log.d(TAG, "updateRadioChannel 3");
            setVideoMode(Boolean.FALSE);
            videoLayout.setVisibility(View.INVISIBLE);
            audioLayout.setVisibility(View.VISIBLE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoCardProgress.setVisibility(View.VISIBLE);
            videoCard.setVisibility(View.INVISIBLE);
            currentChannel = channel;
            AppState.setCurrentChannel(channel);
            currentSong = null;
            customCoverBitmap = null;
            videoChannel = null;
            // channelChanged tells setupPlayback on the reloaded page to load the new channel, and
            // shouldDisplayTitle makes its next start show the title. Clearing vastAdvDisplayed
            // allows a VAST ad again.
            shouldDisplayTitle = channelChanged = Boolean.TRUE;
            PlayVideoActivity.vastAdvDisplayed = false;
            // wasPlaying is read before both players stop, so onResume after the reload can
            // restart audio.
            wasPlaying = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING || isVideoPlaying().booleanValue();
            stopVideo();
            MyBass.instance.stopPlayback();
            callbacks.reloadPlayFragment();
            if (!MainActivity.isTv()) {
                return;
            }
            handler = new Handler();
            runnable = () -> focusAudioPlayButton();
        }
        handler.postDelayed(runnable, 100L);
    }

    /**
     * Requests the channel's news feed; newsCallback fills the ticker.
     */
    private void loadNews(RadioChannel channel) {
        if (channel != null && channel.newsUrl != null) {
            Log.d(TAG, "GetUrl " + channel.newsUrl);
            RadioTelveniaApplication.requestString(channel.newsUrl, newsCallback, errorCallback);
        }
    }

    /**
     * One poll of the metadata provider. A missing channel throws a NullPointerException, which is
     * logged, and no request goes out.
     */
    private void fetchMetadataProvider() {
        try {
            String url = currentChannel.metadataProviderUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, metadataProviderCallback, errorCallback);
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Asks the shortener for encodedLink; listener receives the raw response body.
     */
    private void fetchShortenerLink(String encodedLink, Response.Listener<String> listener) {
        String url = LocalizedStrings.getShortenerUrl(encodedLink);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + url);
        RadioTelveniaApplication.requestString(url, listener, errorCallback);
    }

    /**
     * Asks the song-info service only for a cover. The provider's metadata is then handled with
     * that cover URL, so the texts come from the provider and the image from the service.
     */
    private void fetchSongCover(String artist, String title, JSONObject metadata) {
        Response.Listener<JSONObject> coverListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    SongInfo song = SongInfo.fromJson(object, Boolean.FALSE);
                    Log.d(TAG, "volleyGetSongCover 5 song_.coverurl " + song.coverUrl);
                    handleMetadataWithCover(metadata, song.coverUrl);
                } catch (JSONException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        };
        try {
            Log.d(TAG, "volleyGetSongCover 4 ");
            RadioChannel channel = currentChannel;
            if (channel != null) {
                RadioTelveniaApplication.requestJson(LocalizedStrings.getSongInfoUrl(artist, title, channel.songInfoId), coverListener, errorCallback);
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private void fetchSongInfo(String artist, String title) {
        Log.d(TAG, "volleyGetSongInfo 1");
        requestSongInfo(artist, title, false);
    }

    /**
     * Skips the request when artist and title match currentSong, unless force is set or
     * forceMetaFetch is pending. This method consumes forceMetaFetch, so after each start one
     * repeat request goes out. Without a current channel, for example in podcast mode, nothing is
     * requested.
     */
    private void requestSongInfo(String artist, String title, boolean force) {
        try {
            Log.d(TAG, "volleyGetSongInfo 2");
            SongInfo song = currentSong;
            if (song != null && artist.equals(song.artist) && title.equals(currentSong.title) && !force) {
                if (!forceMetaFetch) {
                    Log.d(TAG, "volleyGetSongInfo song doesn't change");
                    return;
                }
                forceMetaFetch = Boolean.FALSE;
            }
            Log.d(TAG, "volleyGetSongInfo 3 " + currentChannel);
            RadioChannel channel = currentChannel;
            if (channel != null) {
                String url = LocalizedStrings.getSongInfoUrl(artist, title, channel.songInfoId);
                Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, songInfoCallback, songInfoErrorCallback);
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private void loadSchedule() {
        requestSchedule(Boolean.FALSE);
    }

    /**
     * Passing TRUE lets a second tap on the volume button hide a bar that is already shown.
     */
    private void toggleVolumeBar() {
        showVolumeBar(Boolean.TRUE);
    }

    /**
     * Reuses a loaded schedule unless force is set, the map is empty, or 15 minutes have passed.
     * For example, 10 minutes after a fetch it only restarts refreshSchedule; at 16 minutes it
     * fetches again. The fetch time is stored even when no URL is set and no request goes out.
     */
    private void requestSchedule(Boolean force) {
        long now = SystemClock.uptimeMillis();
        // A loaded schedule is reused for 15 minutes
        if (!programSchedule.isEmpty() && !force) {
            Long lastFetch = lastScheduleFetch;
            if (lastFetch != null && now <= lastFetch + 900000L) {
                refreshSchedule();
                return;
            }
        }
        lastScheduleFetch = now;
        RadioChannel channel = videoChannel;
        if (channel != null) {
            String url = channel.scheduleUrl;
            if (url != null && !url.equals("") && !url.equals("null")) {
                Log.d(TAG, "GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, scheduleCallback, errorCallback);
            }
        }
    }

    private void handleMetadata(JSONObject object) {
        handleMetadataWithCover(object, null);
    }

    /**
     * Turns song-info JSON into currentSong and its cover. With a song-info id, an unchanged
     * artist and title only schedules a forced refetch in 10 s. Otherwise the texts show "looking
     * for" (only without a provider), the song is stored, and its cover loads when the channel
     * shows covers and the artist is not the channel name. Any missing cover, null or parse
     * failure ends in the default logo.
     */
    private void handleMetadataWithCover(JSONObject object, String coverUrl) {
        try {
            SongInfo song = SongInfo.fromJson(object, !currentChannel.metadataProviderUrl.equals(""));
            if (coverUrl != null) {
                song = song.withCoverUrl(coverUrl);
            }
            if (!currentChannel.songInfoId.equals("")) {
                SongInfo previous = currentSong;
                // Each identical answer schedules another forced request, so the same song is
                // checked again every 10 s for as long as the service keeps returning it.
                if (previous != null && song != null && song.artist.equals(previous.artist) && song.title.equals(currentSong.title)) {
                    Log.d(TAG, "dometa 5");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentSong != null) {
                                Log.d(TAG, "dometa 6");
                                SongInfo current = currentSong;
                                requestSongInfo(current.artist, current.title, true);
                                scheduleBufferingCheck();
                            }
                        }
                    }, 10000L);
                    return;
                }
            }
            RadioChannel channel = currentChannel;
            if (channel != null && channel.metadataProviderUrl.equals("")) {
                titleTextView.setText(R.string.buffering_msg_looking_for);
                albumTextView.setText("");
                playBarTitleText.setText(R.string.buffering_msg_looking_for);
            }
            scheduleBufferingCheck();
            currentSong = song;
            // An artist equal to currentTitle is the fallback taken from the channel name, so no
            // cover is looked up for it.
            if (song != null && !song.artist.equals(currentTitle)) {
                String url = song.coverUrl;
                Log.d(TAG, "coverUrl 1 " + url);
                if (!url.equals("") && currentChannel.showCovers) {
                    Log.d(TAG, "coverUrl 2");
                    Picasso.with(getContext()).load(url).transform(BitmapLoader.getCoverTransformation()).into(coverLoadCallback);
                    return;
                }
                Log.d(TAG, "no coverUrl 1");
            } else {
                Log.d(TAG, "no coverUrl 2");
            }
            setCoverBitmap(null);
        } catch (NullPointerException | JSONException ex) {
            Log.e(TAG, ex.toString());
            Log.d(TAG, "no coverUrl 4");
            currentSong = null;
            setCoverBitmap(null);
        }
    }

    /**
     * videoPaused lets onClickVideoPlayPause resume the player instead of restarting the stream.
     */
    public void pauseVideo() {
        Player player = exoPlayer;
        if (player != null) {
            videoPaused = true;
            player.pause();
            setVideoStopGraphic();
        }
    }

    /**
     * Posts to the main thread, so any thread may call it. The lines come from currentSong,
     * falling back to currentTitle as artist and defaultArtist as title. While no cover is shown,
     * a program item replaces them with its title and the channel name, and its hosts fill the
     * album line unless they equal the title. A song from 1999 on album X shows "(1999) X".
     */
    public void refreshArtistTitleTextView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SongInfo song = currentSong;
                String artist = null;
                String title = null;
                String album = null;
                String albumText = "";
                if (song != null) {
                    try {
                        artist = song.artist;
                        title = song.title;
                        album = song.album;
                        String year = song.year;
                        if (year != null && !year.equals("")) {
                            album = "(" + currentSong.year + ") " + album;
                        }
                    } catch (NullPointerException ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
                if (artist == null) {
                    artist = currentTitle;
                }
                if (title == null) {
                    title = defaultArtist;
                }
                if (!isCoverShown) {
                    PlanningItem item = planningItem;
                    if (item != null) {
                        if (!item.title.equals("")) {
                            title = planningItem.title;
                            artist = currentChannel.name;
                        }
                        if (!planningItem.hosts.equals("") && !planningItem.hosts.equalsIgnoreCase(title)) {
                            albumTextView.setVisibility(View.VISIBLE);
                            // With the dash separator, hosts "A,B" are shown as "A - B".
                            if (MainActivity.useDashSeparator()) {
                                album = planningItem.hosts.replaceAll(",", " - ");
                            } else {
                                album = planningItem.hosts;
                            }
                        }
                    }
                }
                // An album of "null" text is shown as an empty line.
                if (album != null && !album.equals("null")) {
                    albumText = album;
                }
                Log.d(TAG, "refreshArtistTitleTextView " + artist + " - " + title + " - " + albumText);
                artistTextView.setText(artist);
                playBarArtistText.setText(artist);
                titleTextView.setText(title);
                albumTextView.setText(albumText);
                playBarTitleText.setText(title);
                artistTextView.setSelected(false);
                titleTextView.setSelected(false);
                albumTextView.setSelected(false);
                playBarArtistText.setSelected(false);
                playBarTitleText.setSelected(false);
                SongInfo shown = currentSong;
                if (shown != null && shown.isFavorite()) {
                    heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    heartButton.setImageResource(R.drawable.ic_ms_heart);
                }
                MyBass.instance.updateNotification();
            }
        });
    }

    /**
     * Updates the heart icon and the media notification without touching the texts.
     */
    public void refreshHeartButton() {
        SongInfo song = currentSong;
        if (song != null && song.isFavorite()) {
            heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
        } else {
            heartButton.setImageResource(R.drawable.ic_ms_heart);
        }
        MyBass.instance.updateNotification();
    }

    /**
     * Uses two icons only: muted at volume 0 or below, full volume otherwise.
     */
    public void refreshVideoVolumeGraphic() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        ((AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button))
                .setImageResource(MainActivity.currentVolume.intValue() <= 0
                ? R.drawable.ic_volume_0_24dp
                : R.drawable.ic_volume_3_24dp);
    }

    /**
     * Lists every channel by name. In multi-channel setups the pick goes to the player controller,
     * with the audio or video page chosen by channel type; otherwise the host switches to the
     * audio page and the channel starts here.
     */
    public void showChannelsDialog(View view) {
        ArrayList channels = RadioTelveniaApplication.getAppState().getAllChannels();
        List<String> names = new ArrayList<>();
        for (RadioChannel channel : (ArrayList<RadioChannel>) channels) {
            names.add(channel.name);
        }
        String[] items = names.toArray(new String[names.size()]);
        String title = RadioTelveniaApplication.getAppState().getChannelsDialogTitle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title).setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                RadioTelveniaApplication.trackEvent("ONAIR_switch_channels");
                if (MainActivity.isMultiChannel()) {
                    int page = ((RadioChannel) channels.get(which)).type.equals("AudioLive") ? MainActivity.audioPageIndex : MainActivity.videoPageIndex;
                    callbacks.getPlayerController().playChannel((RadioChannel) channels.get(which), page);
                } else {
                    callbacks.selectPage(MainActivity.audioPageIndex);
                    startMediaLive((RadioChannel) channels.get(which));
                }
            }
        });
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.dividerColor));
        listView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * Used by playPause when it is passed TRUE; only a volume of exactly 0 counts as muted.
     */
    public void restoreVolumeIfMuted() {
        if (MainActivity.currentVolume.intValue() == 0) {
            // A muted stream is raised to 2 before playback starts.
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).refreshVolumeGraphic();
        }
    }

    /**
     * Runs when audio starts. In multi-channel setups it shows the audio channel's name, stops the
     * video page's player and takes this page out of video mode, so audio and video do not play at
     * once.
     */
    public void checkChannelGraphics() {
        Log.d(TAG, "checkSampleGraphics 1a " + currentChannel);
        if (MainActivity.isMultiChannel()) {
            RadioChannel channel = currentChannel;
            if (channel != null) {
                currentTitle = channel.name;
            }
            mainTitle.setText(currentTitle);
            Log.d(TAG, "checkSampleGraphics 1b " + playerMode);
            if (!RadioTelveniaApplication.getAppState().getVideoChannels().isEmpty()) {
                Log.d(TAG, "checkSampleGraphics 1c ");
                PlayFragment videoFragment = (PlayFragment) callbacks.getPageFragment(MainActivity.videoPageIndex);
                if (videoFragment != null) {
                    Log.d(TAG, "checkSampleGraphics 2");
                    videoFragment.stopVideo();
                    setVideoMode(Boolean.FALSE);
                    Log.d(TAG, "checkSampleGraphics 3");
                }
            }
        }
    }

    /**
     * Counterpart of checkChannelGraphics for the video page: before a video starts it falls back
     * to the first video channel, shows its name, resets the audio page's play buttons and stops
     * that page's video player.
     */
    public void checkVideoGraphics() {
        if (MainActivity.isMultiChannel() && playerMode == MainActivity.videoPageIndex && !RadioTelveniaApplication.getAppState().getVideoChannels().isEmpty()
                && (PlayFragment) callbacks.getPageFragment(MainActivity.videoPageIndex) != null) {
            if (videoChannel == null) {
                videoChannel = RadioTelveniaApplication.getAppState().getVideoChannels().get(0);
            }
            String name = currentTitle = videoChannel.name;
            mainTitle.setText(name);
            PlayFragment audioFragment = (PlayFragment) callbacks.getPageFragment(MainActivity.audioPageIndex);
            if (audioFragment != null) {
                audioFragment.onReset();
                audioFragment.stopVideo();
            }
        }
    }

    public void resizeLogo() {
        resizeLogoForBanner(null);
    }

    /**
     * Shrinks the square logo by offset pixels from the standard size when a banner is present or
     * the host flag is set; null means MainActivity.bannerOffset. A 300 px standard size with
     * offset 50 gives 250 × 250.
     */
    public void resizeLogoForBanner(Integer offset) {
        if (offset == null) {
            offset = MainActivity.bannerOffset;
        }
        if (callbacks.isFlagSet("resizeLogoForBanner") || callbacks.hasBanner()) {
            Log.d(TAG, "resizeLogoForBanner offset " + offset);
            logoImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            logoImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    /**
     * Replaces the logo with bitmap (null means the default logo) through a rotation animation,
     * unless nothing would change: null while the default tag is set, or, without force, the same
     * bitmap already shown. Those cases only refresh the texts. While the app is paused the image
     * changes without animation. LogoAnimationListener receives bitmap and force to finish the
     * change.
     */
    void rotateLogo(Bitmap bitmap, Boolean force) {
        RadioTelveniaApplication.getAppState().getStyle().logoRotationMode.intValue();
        if (bitmap == null) {
            if (logoImage.getTag() != null && logoImage.getTag().equals("radioLogoTag")) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                refreshArtistTitleTextView();
                return;
            }
        } else if (!force) {
            try {
                Log.d(TAG, "rotateLogo 4 don't turn");
                // GIF drawables are never compared. A drawable that is not a BitmapDrawable throws
                // a ClassCastException, which is logged, and the animation goes ahead.
                if (!(logoImage.getDrawable() instanceof GifDrawable)
                        && ((BitmapDrawable) logoImage.getDrawable()).getBitmap().equals(bitmap)) {
                    refreshArtistTitleTextView();
                    return;
                }
            } catch (NullPointerException | ClassCastException ex) {
                Log.e(TAG, ex.toString());
            }
        }
        Log.d(TAG, "rotateLogo 5");
        // The play bar logo is updated only while the play bar is shown.
        if (((LinearLayout) getActivity().findViewById(R.id.play_bar_view)).getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            refreshArtistTitleTextView();
            AppCompatImageView logo = playBarLogo;
            if (logo != null) {
                if (bitmap != null) {
                    logo.setImageBitmap(bitmap);
                } else {
                    logo.setImageBitmap(defaultCoverBitmap);
                }
            }
        }
        if (callbacks.isAppInPause()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            showLogo(bitmap);
            refreshArtistTitleTextView();
            return;
        }
        Animation animation = new RotateAnimation();
        animation.setAnimationListener(new LogoAnimationListener(this, bitmap, force, animation));
        logoFrame.startAnimation(animation);
    }

    /**
     * Shrinks the logo by offset pixels when the current channel has a news feed, the same way
     * resizeLogoForBanner does for a banner.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!currentChannel.newsUrl.equals("")) {
            Log.d(TAG, "resizeLogoForNews offset " + offset);
            logoImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            logoImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    public void resumeVideo() {
        Player player = exoPlayer;
        if (player != null) {
            videoPaused = false;
            player.play();
            setVideoPlayGraphic();
        }
    }

    /**
     * A non-forced cover change, so updateCover keeps the bitmap as the custom cover.
     */
    void setCoverBitmap(Bitmap bitmap) {
        updateCover(bitmap, Boolean.FALSE);
    }

    /**
     * Acts only when the player is not yet fullscreen and the video is visible. Phones switch to
     * sensor landscape, the fullscreen layout replaces the page container, the window goes
     * fullscreen, and playback moves to the fullscreen PlayerView, with the page view kept in
     * savedPlayerView.
     */
    public void enterFullScreen() {
        Log.d(TAG, "enterFullScreen 1 " + playerMode);
        if (!callbacks.getPlayerController().isFullScreen() && callbacks.getPlayerController().isVideoVisible()) {
            Log.d(TAG, "enterFullScreen 2 " + playerMode);
            if (!MainActivity.isTv()) {
                // The fullscreen flag is cleared again in exitFullScreen.
                callbacks.getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            callbacks.getHostActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.VISIBLE);
            callbacks.getHostActivity().findViewById(R.id.container).setVisibility(View.GONE);
            callbacks.getHostActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            savedPlayerView = playerView;
            switchView((PlayerView) callbacks.getHostActivity().findViewById(R.id.player_view_fullscreen));
        }
    }

    /**
     * Runs on the main thread. A non-forced bitmap other than the default is stored as
     * customCoverBitmap, so the rotation loop's forced swaps leave it alone, and
     * setCoverBitmap(null) clears it. A change that arrives while rotateLogo runs only refreshes
     * the texts, and the flag is reset in finally even if rotateLogo throws.
     */
    void updateCover(Bitmap bitmap, Boolean force) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleBufferingCheck();
                Log.d(TAG, "rotateLogo 1a");
                if (!force) {
                    if (bitmap != defaultCoverBitmap) {
                        customCoverBitmap = bitmap;
                    }
                }
                if (!logoRotating) {
                    Log.d(TAG, "rotateLogo b");
                    logoRotating = Boolean.TRUE;
                    try {
                        rotateLogo(bitmap, force);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        logoRotating = Boolean.FALSE;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    refreshArtistTitleTextView();
                }
            }
        });
    }

    /**
     * Undoes enterFullScreen, but only on the page that owns the fullscreen player: the video page
     * in multi-channel setups, the audio page otherwise.
     */
    public void exitFullScreen() {
        Log.d(TAG, "enterFullScreen exitFullScreen 3 " + playerMode);
        if (callbacks.getPlayerController().isFullScreen() && (MainActivity.isMultiChannel() && playerMode == MainActivity.videoPageIndex
                || !MainActivity.isMultiChannel() && playerMode == MainActivity.audioPageIndex)) {
            Log.d(TAG, "enterFullScreen exitFullScreen 4 " + playerMode);
            if (!MainActivity.isTv()) {
                // TV keeps its orientation.
                callbacks.getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            callbacks.getHostActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.GONE);
            callbacks.getHostActivity().findViewById(R.id.container).setVisibility(View.VISIBLE);
            callbacks.getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            switchView(savedPlayerView);
        }
    }

    /**
     * Runs only when no custom cover is set. The request goes to coverLoadCallback, whose failure
     * path calls setCoverBitmap(null) and brings back the default logo; an
     * IllegalArgumentException from Picasso is logged.
     */
    public void loadDefaultCover() {
        if (customCoverBitmap == null) {
            try {
                Picasso.with(getContext()).load("http://").placeholder(logoDrawable).error(logoDrawable)
                        .transform(BitmapLoader.getCoverTransformation()).into(coverLoadCallback);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * Moves the player to view after detaching it from the previous view.
     */
    public void setPlayerView(PlayerView view) {
        PlayerView current = playerView;
        if (current != null) {
            current.setPlayer(null);
        }
        playerView = view;
        view.setPlayer(exoPlayer);
    }

    /**
     * Shows bitmap as a cover, or the channel's logo (else the app's logo) when bitmap is null.
     * GIF URLs are loaded from the URL through Glide so they animate; other images use the bitmaps
     * directly. Covers fit inside the view in podcast mode and are cropped otherwise. isCoverShown
     * records which kind is on screen for refreshArtistTitleTextView.
     */
    public void showLogo(Bitmap bitmap) {
        try {
            Boolean[] flags = coverLoadedFlags;
            if (flags != null) {
                flags[0] = Boolean.FALSE;
            }
            RequestBuilder<GifDrawable> gifRequest;
            AppCompatImageView target;
            if (bitmap == null) {
                isCoverShown = false;
                RadioChannel channel = currentChannel;
                String logoUrl;
                if (channel != null && !channel.logoUrl.equals("")) {
                    logoUrl = currentChannel.logoUrl;
                } else {
                    logoUrl = RadioTelveniaApplication.getAppState().getLogoUrl();
                }
                if (!BitmapLoader.isGifUrl(logoUrl)) {
                    logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    logoImage.setImageBitmap(defaultCoverBitmap);
                    return;
                }
                gifRequest = Glide.with(getContext()).asGif().load(logoUrl).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                target = logoImage;
            } else {
                if (flags != null) {
                    flags[0] = Boolean.FALSE;
                }
                isCoverShown = true;
                logoImage.setScaleType(isPodcastMode().booleanValue() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
                if (!BitmapLoader.isGifUrl(currentSong.coverUrl)) {
                    logoImage.setImageBitmap(bitmap);
                    return;
                }
                gifRequest = Glide.with(getContext()).asGif().load(currentSong.coverUrl).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                target = logoImage;
            }
            gifRequest.into(target);
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public RadioChannel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Shows the progress card and spinners and hides the player card. The button already shows
     * pause, so a tap during buffering goes to the cancel path.
     */
    public void setVideoBufferingGraphic() {
        Log.d(TAG, "initializePlayer setVideoBufferingGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoCardProgress.setVisibility(View.VISIBLE);
    }

    public void setVideoMode(Boolean enabled) {
        videoMode = enabled;
    }

    /**
     * Moves playback to the fullscreen or the page PlayerView according to the controller's state.
     * ExoPlayer reports an unknown duration as a negative constant, so live streams fail the
     * 180000 ms test and get no controller.
     */
    public void setVideoPlayGraphic() {
        Log.d(TAG, "initializePlayer setVideoPlayGraphic");
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);
        int viewId;
        if (callbacks.getPlayerController().isFullScreen()) {
            viewId = R.id.player_view_fullscreen;
        } else {
            viewId = R.id.player_view;
        }
        switchView((PlayerView) rootView.findViewById(viewId));
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoCardProgress.setVisibility(View.VISIBLE);
        // Controls are shown only for streams of at least three minutes
        playerView.setUseController(exoPlayer.getDuration() >= 180000L);
    }

    /**
     * Always starts playing once the stream is prepared.
     */
    public void startVideoPlayer(String streamUrl, String tagUrl) {
        initializeVideoPlayer(streamUrl, tagUrl, true);
    }

    /**
     * Shows the stopped card with a play icon and the channel logo, and hides both spinners.
     */
    public void setVideoStopGraphic() {
        Log.d(TAG, "initializePlayer setVideoStopGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoCardProgress.setVisibility(View.INVISIBLE);
        refreshVideoCardLogo();
    }

    /**
     * Entry point for starting any channel; it leaves podcast mode first. A new AudioLive channel
     * goes to updateRadioChannel with the host's autoplay setting. A VideoLive channel that is
     * already playing is ignored; otherwise it starts at once with autoplay or is only shown
     * stopped. Other types, and the audio channel already current, return unchanged.
     */
    public void startMediaLive(RadioChannel channel) {
        if (channel != null) {
            if (isPodcastMode()) {
                clearPodcastState();
                setCoverBitmap(null);
            }
            Log.d(TAG, "startMediaLive 1 " + channel.type.equals("AudioLive") + " " + !channel.equals(currentChannel));
            Boolean autoPlay;
            if (channel.type.equals("AudioLive") && !channel.equals(currentChannel)) {
                Log.d(TAG, "startMediaLive 2 ");
                autoPlay = callbacks.isAutoPlayEnabled();
            } else {
                if (!channel.type.equals("VideoLive") || channel.equals(videoChannel) && isVideoPlaying()) {
                    return;
                }
                if (callbacks.isAutoPlayEnabled()) {
                    startVideoChannel(channel);
                    return;
                }
                autoPlay = Boolean.FALSE;
            }
            updateRadioChannel(channel, autoPlay);
        }
    }

    /**
     * In multi-channel setups every page except the audio page counts as video. With a single
     * channel, the videoMode flag set by updateRadioChannel decides.
     */
    public Boolean isVideoModeEnabled() {
        if (MainActivity.isMultiChannel()) {
            Log.d(TAG, "isVideoModeEnabled 1 " + playerMode + " " + MainActivity.audioPageIndex);
            if (playerMode == MainActivity.audioPageIndex) {
                Log.d(TAG, "isVideoModeEnabled 2");
                return Boolean.FALSE;
            }
            Log.d(TAG, "isVideoModeEnabled 3");
            return Boolean.TRUE;
        }
        Log.d(TAG, "isVideoModeEnabled 4 " + videoMode);
        return videoMode;
    }

    /**
     * Polls the provider every 15 s on a background thread while the BASS stream plays, with the
     * first poll at once. metadataLock allows one poller at a time. Nothing starts without a
     * provider URL.
     */
    public void startMetadataProviderMonitoring() {
        RadioChannel channel = currentChannel;
        String providerUrl;
        if (channel != null) {
            providerUrl = channel.metadataProviderUrl;
        } else {
            providerUrl = "";
        }
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + providerUrl);
        if (providerUrl.equals("")) {
            return;
        }
        Log.d(TAG, "startMetadataProviderMonitoring 2");
        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                if (metadataLock.tryLock()) {
                    try {
                        // The loop checks the stream only after each sleep, so it ends at the
                        // first check that finds the stream not playing.
                        do {
                            fetchMetadataProvider();
                            try {
                                Thread.sleep(15000L);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING);
                    } finally {
                        metadataLock.unlock();
                    }
                }
            }
        };
        new Thread(monitor).start();
    }

    /**
     * Called by MyBass when stream tags change, for channels without a metadata provider. It reads
     * Shoutcast, then OGG, then a third tag type, and passes artist and title to fetchSongInfo.
     * For example, StreamTitle='A - B'; gives artist A and title B, and StreamTitle='A~B~x'; also
     * gives A and B.
     */
    @Override
    public void onMetadataUpdate() {
        RadioChannel channel = currentChannel;
        if (channel != null && !channel.metadataProviderUrl.equals("")) {
            return;
        }
        Log.d(TAG, "dometa 2");
        if (currentChannel != null) {
            scheduleBufferingCheck();
        }
        RadioChannel checkedChannel = currentChannel;
        if (checkedChannel != null && !checkedChannel.metadataEnabled) {
            return;
        }
        // Events arriving within 500 ms of the one being handled are dropped.
        if (isDebouncingMeta) {
            return;
        }
        isDebouncingMeta = Boolean.TRUE;
        String meta = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_META);
        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);
            // Shoutcast metadata: StreamTitle='artist - title'; or artist~title~...
            int valueStart = meta.indexOf("StreamTitle='");
            String artist;
            String title;
            if (valueStart >= 0) {
                String rawArtist;
                String rawTitle;
                try {
                    valueStart += 13;
                    String[] parts = meta.substring(valueStart).split("~");
                    if (parts.length > 2) {
                        rawArtist = parts[0];
                        rawTitle = parts[1];
                        Log.d(TAG, "dometa 2b meta " + rawArtist + " " + rawTitle);
                    } else if (meta.contains("-")) {
                        rawArtist = meta.substring(valueStart, meta.indexOf("-", valueStart)).trim();
                        rawTitle = meta.substring(meta.indexOf("-") + 1, meta.indexOf("';", valueStart)).trim();
                        Log.d(TAG, "dometa 2c meta " + rawArtist + " " + rawTitle);
                    } else {
                        // With no hyphen, the whole value becomes the artist and defaultArtist the
                        // title; an empty value falls back to the channel name.
                        rawArtist = meta.substring(valueStart, meta.indexOf("';", valueStart)).trim();
                        if (rawArtist.equals("")) {
                            rawArtist = currentTitle;
                        }
                        rawTitle = defaultArtist;
                        Log.d(TAG, "dometa 2d meta " + rawArtist + " " + rawTitle);
                    }
                } catch (StringIndexOutOfBoundsException ex) {
                    rawArtist = currentTitle;
                    rawTitle = defaultArtist;
                    Log.e(TAG, ex.toString());
                }
                artist = TextCleaner.clean(rawArtist);
                title = TextCleaner.clean(rawTitle);
                // When both parts clean to empty strings, the channel name and subtitle are used
                // instead.
                if (artist.isEmpty() && title.isEmpty()) {
                    artist = currentTitle;
                    title = defaultArtist;
                }
            } else {
                artist = currentTitle;
                title = defaultArtist;
            }
            fetchSongInfo(artist, title);
        } else {
            // OGG comments are "KEY=value" strings whose keys match without regard to case, so
            // "ARTIST=A" gives A. When a key repeats, the last value wins, and a missing artist or
            // title falls back to the channel texts.
            String[] tags = (String[]) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_OGG);
            if (tags != null) {
                String title = null;
                String artist = null;
                for (String tag : tags) {
                    if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = tag.substring(7);
                    } else if (tag.regionMatches(true, 0, "title=", 0, 6)) {
                        title = tag.substring(6);
                    }
                }
                String cleanTitle = title != null ? TextCleaner.clean(title) : defaultArtist;
                fetchSongInfo(artist != null ? TextCleaner.clean(artist) : currentTitle, cleanTitle);
            } else {
                // The title is the text after position comma and the artist is the channel name;
                // nothing is requested when comma is 0 or absent.
                String extinfTag = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), 81920);
                if (extinfTag != null) {
                    int comma = extinfTag.indexOf(44);
                    if (comma > 0) {
                        fetchSongInfo(currentTitle, TextCleaner.clean(extinfTag.substring(comma + 1)));
                    }
                }
            }
        }
        // The debounce ends 500 ms after the event, not when the request completes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isDebouncingMeta = Boolean.FALSE;
            }
        }, 500L);
    }

    /**
     * Sets forceMetaFetch first so the first song-info request after a start is not skipped, then
     * notifies the host and starts podcast progress, the podcast cover, provider polling and logo
     * rotation. The lock in each loop keeps repeated starts from doubling threads.
     */
    @Override
    public void onPlaybackStarted() {
        forceMetaFetch = Boolean.TRUE;
        callbacks.onPlayerStarted();
        startProgressMonitoring();
        onTitleChanged();
        startMetadataProviderMonitoring();
        startRotationLoop();
    }

    /**
     * Podcast only. It reads the length once and then the position every second while the stream
     * plays and no stop is asked for. When another thread holds progressLock, this one only
     * refreshes the length, so a new episode's length still appears.
     */
    public void startProgressMonitoring() {
        if (!isPodcastMode()) {
            return;
        }
        progressMonitorStop = Boolean.FALSE;
        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                if (progressLock.tryLock()) {
                    try {
                        updatePodcastDuration();
                        do {
                            updatePodcastPosition();
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING && !progressMonitorStop);
                    } finally {
                        progressLock.unlock();
                    }
                } else {
                    updatePodcastDuration();
                }
            }
        };
        new Thread(monitor).start();
    }

    @Override
    public void onTitleChanged() {
        if (isPodcastMode()) {
            new Handler(Looper.getMainLooper()).post(() -> loadPodcastCover());
        }
    }

    /**
     * Runs only in rotation mode 1. After 20 s it shows the default logo for 3 s and then the
     * cover again, repeating every 23 s while the stream plays. Forced updates leave
     * customCoverBitmap alone, so the cover survives; with no cover the second update passes null
     * and the default logo stays.
     */
    public void startRotationLoop() {
        if (RadioTelveniaApplication.getAppState().getStyle().logoRotationMode.intValue() == 1) {
            Log.d(TAG, "startRotationLoop");
            // Alternates the default logo and the song cover while playing
            Runnable rotation = new Runnable() {
                @Override
                public void run() {
                    if (rotationLock.tryLock()) {
                        try {
                            try {
                                Thread.sleep(20000L);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                            }
                            // The condition is checked only at the end of each pass, so the first
                            // swap happens once the 20 s have passed even if playback has stopped
                            // meanwhile.
                            do {
                                updateCover(defaultCoverBitmap, Boolean.TRUE);
                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException ex) {
                                    Log.e(TAG, ex.toString());
                                }
                                updateCover(customCoverBitmap, Boolean.TRUE);
                                try {
                                    Thread.sleep(20000L);
                                } catch (InterruptedException ex) {
                                    Log.e(TAG, ex.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            rotationLock.unlock();
                        }
                    }
                }
            };
            new Thread(rotation).start();
        }
    }

    /**
     * Reason 1 is a first start with autoplay on, no car mode, and an AudioLive default channel;
     * reason 2 is a page rebuilt while playing with the app paused, which onCreateView passes. &&
     * binds tighter than ||. After 250 ms it toggles only a stopped or paused stream, so a stream
     * already playing keeps playing.
     */
    @Override
    public void autoPlayCheck(int reason) {
        if (reason == 1 && callbacks.isAutoPlayEnabled() && !MyAndroidAutoMusicService.isCarModeActive(getContext())
                && RadioTelveniaApplication.getAppState().getDefaultChannel().type.equals("AudioLive") || reason == 2 && wasPlaying && callbacks.isAppInPause()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int state = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                    if (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        togglePlayPause();
                    }
                }
            }, 250L);
        }
    }

    /**
     * Marks a pending start, then calls updateRadioChannel with TRUE (the value of the
     * assignment), which builds or reuses the player and starts the stream. The buffering graphic
     * replaces the stopped graphic that updateRadioChannel's stopVideo call left.
     */
    public void startVideo() {
        RadioChannel channel = videoChannel;
        if (channel != null) {
            videoPaused = false;
            updateRadioChannel(channel, videoStartPending = Boolean.TRUE);
            setVideoBufferingGraphic();
        }
    }

    /**
     * Puts every play button into its pause form with spinners. Setting playbackFlag marks a start
     * in progress, which playPause treats as playing. With showPercent the artist lines show a
     * percentage derived from BASS, and a title still showing "looking for" turns the artist line
     * into "buffering completed".
     */
    @Override
    public void setBuffering(Boolean showPercent) {
        Log.d(TAG, "setBufferingGraphic");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyBass.endSyncEnabled = MyBass.playbackFlag = Boolean.TRUE;
                audioCircleProgress.setVisibility(View.VISIBLE);
                audioPlayPauseButton.setVisibility(View.VISIBLE);
                audioPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                podcastCircleProgress.setVisibility(View.VISIBLE);
                podcastPlayPauseButton.setVisibility(View.VISIBLE);
                podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                playBarProgress.setVisibility(View.VISIBLE);
                playBarPlayPauseButton.setVisibility(View.VISIBLE);
                playBarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                if (showPercent) {
                    int percent = 100 - (int) BASS.BASS_StreamGetFilePosition(MyBass.getStreamHandle(), 9);
                    artistTextView.setText(String.format(getString(R.string.buffering_msg), Integer.valueOf(percent)));
                    playBarArtistText.setText(String.format(getString(R.string.buffering_msg), Integer.valueOf(percent)));
                    if (titleTextView.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                        artistTextView.setText(R.string.buffering_completed);
                        albumTextView.setText("");
                        playBarArtistText.setText(R.string.buffering_completed);
                    }
                }
            }
        });
    }

    /**
     * Ignores any channel that is not VideoLive.
     */
    public void startVideoChannel(RadioChannel channel) {
        if (channel.type.equals("VideoLive")) {
            videoChannel = channel;
            Log.d(TAG, "initializePlayer startVideo 4");
            startVideo();
        }
    }

    public void stopProgressMonitoring() {
        progressMonitorStop = Boolean.TRUE;
    }

    /**
     * Playing video goes fullscreen at once. Otherwise the stream is started, reusing the player
     * when there is one, and fullscreen is tried 500 ms later; enterFullScreen then checks that
     * the video is visible.
     */
    public void launchFullScreen() {
        if (isVideoPlaying()) {
            Log.d(TAG, "enterFullScreen launchFullScreen 1 " + playerMode);
            enterFullScreen();
        } else {
            if (exoPlayer != null && videoChannel != null) {
                Log.d(TAG, "enterFullScreen launchFullScreen 2 " + playerMode);
                startVideoPlayer(LocalizedStrings.getStreamUrl(videoChannel), LocalizedStrings.getVastTagUrl());
            } else {
                Log.d(TAG, "enterFullScreen launchFullScreen 3 " + playerMode);
                startVideo();
            }
            new Handler().postDelayed(() -> runEnterFullScreen(), 500L);
        }
    }

    /**
     * stop() keeps the player so it can be used again. videoPaused false means the next play
     * restarts the stream instead of resuming it.
     */
    public void stopVideo() {
        ExoPlayer player = exoPlayer;
        if (player != null) {
            videoPaused = false;
            player.stop();
            setVideoStopGraphic();
        }
    }

    /**
     * Passes FALSE, so a muted stream stays muted when playback starts.
     */
    @Override
    public void togglePlayPause() {
        playPause(Boolean.FALSE);
    }

    /**
     * Moves the video surface from the current PlayerView to target with
     * PlayerView.switchTargetView, which keeps playback running, and swaps their visibility. With
     * no current view it just binds target; a null target is ignored.
     */
    public void switchView(PlayerView target) {
        Log.d(TAG, "switchView ");
        PlayerView current = playerView;
        if (current == null) {
            Log.d(TAG, "switchView setPlayerView");
            setPlayerView(target);
            return;
        }
        if (target != null) {
            current.setVisibility(View.INVISIBLE);
            target.setVisibility(View.VISIBLE);
            Log.d(TAG, "switchView " + playerView.getTag() + " -> " + target.getTag());
            PlayerView.switchTargetView(exoPlayer, playerView, target);
            playerView = target;
            target.setKeepScreenOn(true);
        }
    }

    /**
     * Waits 50 ms on the main looper before showing the dialog, so callers on any thread can use
     * it.
     */
    @Override
    public void showError(String message) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }, 50L);
    }

    /**
     * 90 and 270 degrees count as landscape. Turning the device sideways while this page's video
     * plays and is visible goes fullscreen; portrait only logs and does not leave fullscreen.
     */
    @Override
    public void onOrientationChange(int orientation) {
        if (orientation != 90 && orientation != 270) {
            Log.d(TAG, "onOrientationChange portrait " + orientation);
        } else {
            Log.d(TAG, "enterFullScreen 0 A " + playerMode);
            if (isVideoPlaying() && callbacks.getPlayView().getVisibility() == View.VISIBLE && !callbacks.getPlayerController().isFullScreen()) {
                Log.d(TAG, "enterFullScreen 0 B " + playerMode);
                launchFullScreen();
            }
        }
    }

    /**
     * Called at the end of an episode and by the skip buttons. If the progress thread holds
     * progressLock, the skip waits 1100 ms, just over that thread's 1 s sleep. Further skips stay
     * blocked until delay plus 1500 ms: with the progress thread running that is 2600 ms,
     * otherwise 1500 ms.
     */
    @Override
    public void onEnd(int step, boolean forcePlay) {
        if (!skipInProgress) {
            long delay;
            // Waits for the progress monitor to finish if it is running
            if (progressLock.tryLock()) {
                delay = 0L;
                progressLock.unlock();
            } else {
                delay = 1100L;
            }
            try {
                skipInProgress = Boolean.TRUE;
                skipPodcastTrack(step, forcePlay, delay);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skipInProgress = Boolean.FALSE;
                    }
                }, delay + 1500L);
            }
        }
    }

    public void onClickHeartButton() {
        toggleFavorite(Boolean.TRUE);
    }

    @Override
    public void onPlaybackStopped() {
        callbacks.onPlayerStopped();
        stopProgressMonitoring();
    }

    /**
     * Tries to add first; when adding reports false, removal is tried. The heart icon changes only
     * when one of them succeeds, and the notification and favourites list are refreshed either
     * way.
     */
    public void toggleFavorite(Boolean showSnackbar) {
        SongInfo song = currentSong;
        if (song != null) {
            if (song.addToFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (showSnackbar) {
                    showFavoritesSnackbar(Boolean.TRUE);
                }
            } else if (currentSong.removeFromFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (showSnackbar) {
                    showFavoritesSnackbar(Boolean.FALSE);
                }
            }
            MyBass.instance.updateNotification();
            callbacks.refreshFavorites();
        }
    }

    /**
     * Clears playbackFlag so playPause no longer treats the stream as starting. All play buttons
     * show pause, the spinners go, the notification updates, and on TV the screen stays on.
     */
    @Override
    public void onPlaying() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyBass.playbackFlag = Boolean.FALSE;
                    audioPlayPauseButton.setVisibility(View.VISIBLE);
                    audioPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                    audioCircleProgress.setVisibility(View.GONE);
                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                    podcastCircleProgress.setVisibility(View.GONE);
                    playBarPlayPauseButton.setVisibility(View.VISIBLE);
                    playBarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                    playBarProgress.setVisibility(View.GONE);
                    MyBass.instance.updateNotification();
                    if (MainActivity.isTv()) {
                        Log.d(TAG, "setKeepScreenOn true");
                        rootView.setKeepScreenOn(true);
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    /**
     * Muting keeps the old level in previousVolume and unmuting restores it: volume 7 mutes to 0
     * with previousVolume 7, and the next tap sets 7. It also hides the play bar's volume layout
     * and shows its info layout.
     */
    public void onClickMuteButton() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);
        Integer volume;
        if (MainActivity.currentVolume.intValue() > 0) {
            MainActivity.previousVolume = MainActivity.currentVolume;
            volume = 0;
        } else {
            volume = MainActivity.previousVolume;
        }
        MainActivity.currentVolume = volume;
        ((LinearLayout) getActivity().findViewById(R.id.playbar_volume_layout)).setVisibility(View.GONE);
        ((LinearLayout) getActivity().findViewById(R.id.playbar_info_layout)).setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        ((MainActivity) getActivity()).refreshVolumeGraphic();
    }

    public Boolean isVideoPaused() {
        return videoPaused;
    }

    /**
     * Shows the stopped state: play icons, no spinners, refreshed texts, and on TV the screen may
     * turn off. playbackFlag is cleared before the post, so playPause sees the stop at once.
     */
    @Override
    public void onReset() {
        MyBass.playbackFlag = Boolean.FALSE;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    audioPlayPauseButton.setVisibility(View.VISIBLE);
                    audioPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    audioCircleProgress.setVisibility(View.GONE);
                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    podcastCircleProgress.setVisibility(View.GONE);
                    playBarPlayPauseButton.setVisibility(View.VISIBLE);
                    playBarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    playBarProgress.setVisibility(View.GONE);
                    refreshArtistTitleTextView();
                    if (MainActivity.isTv()) {
                        Log.d(TAG, "setKeepScreenOn false");
                        rootView.setKeepScreenOn(false);
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
                MyBass.instance.updateNotification();
            }
        });
    }

    /**
     * 1.5 s debounce around switchAudioChannel. The unlock is scheduled in finally, so it happens
     * even if the switch throws.
     */
    public void onAudioChannelSwitch(int step) {
        if (!channelSwitchLocked) {
            try {
                channelSwitchLocked = Boolean.TRUE;
                RadioTelveniaApplication.trackEvent("ONAIR_switch_channels");
                switchAudioChannel(step);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelSwitchLocked = Boolean.FALSE;
                    }
                }, 1500L);
            }
        }
    }

    public Boolean isVideoPlaying() {
        Player player = exoPlayer;
        return player != null && player.isPlaying();
    }

    /**
     * The host must implement the callbacks interface; any other context fails at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof RadioXdevelInterface)) {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
        callbacks = (RadioXdevelInterface) context;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        adjustTabletLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerMode = getArguments() != null ? getArguments().getInt("param1") : MainActivity.audioPageIndex;
    }

    /**
     * Inflates the phone or TV layout and finds the views, several of them in the activity (main
     * title, play bar, back button). It wires all listeners, chooses audio, podcast or video
     * layouts, creates MyBass on first use and runs setupPlayback. It ends by checking whether a
     * rebuilt page must resume playback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MainActivity.isTv().booleanValue() ? R.layout.fragment_play_tv
                : R.layout.fragment_play, container, false);
        Log.d(TAG, "onCreateView isMultiChannel 1 " + playerMode);
        backgroundImage = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);
        logoFrame = (FrameLayout) rootView.findViewById(R.id.logo_radio_frame_layout);
        maskImage = (AppCompatImageView) rootView.findViewById(R.id.mask_imageview);
        (logoCard = (CardView) rootView.findViewById(R.id.logo_radio_card_view)).setCardElevation(0.0F);
        boolean multiChannel = MainActivity.isMultiChannel();
        // Channel navigation controls are shown only when there is more than one channel
        boolean showChannelControls = true;
        // Reads as: multi-channel video page uses video channels, multi-channel audio page uses
        // audio channels, otherwise all channels. One channel or none hides the switch controls.
        if (multiChannel
                ? playerMode == MainActivity.videoPageIndex ? RadioTelveniaApplication.getAppState().getVideoChannels().size() <= 1
                : RadioTelveniaApplication.getAppState().getAudioChannels().size() <= 1 : RadioTelveniaApplication.getAppState().getAllChannels().size() <= 1) {
            showChannelControls = false;
        }
        overlayText = (AppCompatTextView) rootView.findViewById(R.id.play_overlay);
        audioLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = (FrameLayout) rootView.findViewById(R.id.play_audio_sup_layout);
        videoSupLayout = (LinearLayout) rootView.findViewById(R.id.play_video_sup_layout);
        audioBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_bottom_layout);
        podcastSupLayout = (FrameLayout) rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_podcast_bottom_layout);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.play_video_layout);
        // Only one of the audio and video layouts is shown; the other stays INVISIBLE and keeps
        // its space.
        if (isAudioPlayMode()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        // The back button belongs to the activity and is hidden whenever the player page is built.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
        // Arms the skip of the volume seek bar's first change callback.
        creatingView = Boolean.TRUE;
        mainTitle = (AppCompatTextView) requireActivity().findViewById(R.id.main_textview_title);
        videoFrame = (FrameLayout) rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = (CardView) rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = (CardView) rootView.findViewById(R.id.play_video_card_view);
        videoCardProgress = (ProgressBar) rootView.findViewById(R.id.play_video_card_progress_bar);
        (videoTitleLayout = (LinearLayout) rootView.findViewById(R.id.play_video_title_layout))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the program title opens its detail page for today's key; nothing
                // happens when no program is on air.
                PlanningItem item = getCurrentPlanningItem();
                RadioXdevelInterface listener = callbacks;
                if (listener != null && item != null) {
                    listener.showFragment(PlanningDetailFragment.newInstance(item, getDayKey()));
                }
            }
        });
        videoTitleText = (AppCompatTextView) rootView.findViewById(R.id.play_video_title);
        videoDateRangeText = (AppCompatTextView) rootView.findViewById(R.id.play_video_date_range);
        if (callbacks.hasVideoLogo()) {
            AppCompatImageView videoLogo = (AppCompatImageView) rootView.findViewById(R.id.play_video_logo_image_view);
        }
        // A touch anywhere on the video frame toggles playback, or goes fullscreen on TV.
        // Returning false leaves the event unconsumed.
        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MainActivity.isTv()) {
                    launchFullScreen();
                } else {
                    onClickVideoPlayPause();
                }
                return false;
            }
        });
        (videoShareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_share_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioTelveniaApplication.trackEvent("ONAIR_share_video");
                shareVideo();
            }
        });
        (tvVideoChannelsLayout = (LinearLayout) rootView.findViewById(R.id.tv_video_channels_layout))
                .setVisibility(showChannelControls && MainActivity.isTv().booleanValue() ? View.VISIBLE : View.GONE);
        (tvVideoChannelsCard = (CardView) rootView.findViewById(R.id.tv_video_channels_cardview))
                .setCardBackgroundColor(MainActivity.buttonBackgroundColor);
        tvVideoChannelsCard.setOnFocusChangeListener(focusListener);
        tvVideoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelsDialog(view);
            }
        });
        (tvVideoChannelsText = (TextView) rootView.findViewById(R.id.tv_video_channels_textview))
                .setTextColor(MainActivity.buttonTextColor);
        (playVideoChannelsCard = (CardView) rootView.findViewById(R.id.play_video_channels_cardview))
                .setCardBackgroundColor(MainActivity.buttonBackgroundColor);
        // On phones the card becomes INVISIBLE rather than GONE, so the layout keeps its space.
        playVideoChannelsCard.setVisibility(showChannelControls && !MainActivity.isTv().booleanValue() ? View.VISIBLE : View.INVISIBLE);
        playVideoChannelsCard.setOnFocusChangeListener(focusListener);
        playVideoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelsDialog(view);
            }
        });
        (playVideoChannelsText = (TextView) rootView.findViewById(R.id.play_video_channels_textview))
                .setTextColor(MainActivity.buttonTextColor);
        (videoPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_play_pause_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickVideoPlayPause();
            }
        });
        videoPlayPauseButton.setOnFocusChangeListener(focusListener);
        (videoPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_prev_button))
                .setVisibility(showChannelControls ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChannelSwitch(-1);
            }
        });
        videoPrevButton.setOnFocusChangeListener(focusListener);
        (videoNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_next_button))
                .setVisibility(showChannelControls ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChannelSwitch(1);
            }
        });
        videoNextButton.setOnFocusChangeListener(focusListener);
        videoCircleProgress = (ProgressBar) rootView.findViewById(R.id.play_video_circle_progress_bar);
        (videoFullscreenButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_fullscreen_button))
                .setOnClickListener(view -> onFullScreenButtonClick(view));
        videoFullscreenButton.setOnFocusChangeListener(focusListener);
        (videoVolumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoMute();
            }
        });
        videoVolumeButton.setOnFocusChangeListener(focusListener);
        videoVolumeButton.setVisibility(MainActivity.isTv().booleanValue() ? View.GONE : View.VISIBLE);
        (shareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_share_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioTelveniaApplication.trackEvent("ONAIR_share_audio");
                shareAudio();
            }
        });
        (podcastShareButton = (AppCompatImageButton) rootView.findViewById(R.id.podcast_share_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioTelveniaApplication.trackEvent("PODCAST_share");
                shareAudio();
            }
        });
        (tvRadioChannelsLayout = (LinearLayout) rootView.findViewById(R.id.tv_channels_layout))
                .setVisibility(showChannelControls && MainActivity.isTv().booleanValue() ? View.VISIBLE : View.GONE);
        tvChannelsCard = (CardView) rootView.findViewById(R.id.tv_channels_cardview);
        tvChannelsText = (TextView) rootView.findViewById(R.id.tv_channels_textview);
        tvChannelsCard.setCardBackgroundColor(MainActivity.buttonBackgroundColor);
        tvChannelsCard.setOnFocusChangeListener(focusListener);
        tvChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelsDialog(view);
            }
        });
        tvChannelsText.setTextColor(MainActivity.buttonTextColor);
        (channelsCard = (CardView) rootView.findViewById(R.id.play_channels_cardview))
                .setCardBackgroundColor(MainActivity.buttonBackgroundColor);
        channelsCard.setVisibility(showChannelControls && !MainActivity.isTv().booleanValue() ? View.VISIBLE : View.INVISIBLE);
        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelsDialog(view);
            }
        });
        channelsCard.setOnFocusChangeListener(focusListener);
        (channelsText = (TextView) rootView.findViewById(R.id.play_channels_textview))
                .setTextColor(MainActivity.buttonTextColor);
        (logoImage = (AppCompatImageView) rootView.findViewById(R.id.logo_radio))
                .setNextFocusUpId(isPodcastMode().booleanValue()
                ? R.id.play_podcast_back_to_live_cardview
                : R.id.play_channels_cardview);
        // The logo opens song info only when song info mode is not "0" or the channel has a
        // metadata provider; the check uses currentChannel as it is when the view is built.
        if (!RadioTelveniaApplication.getAppState().settings.songInfoMode.equals("0")
                || currentChannel != null && !currentChannel.metadataProviderUrl.equals("")) {
            logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.trackEvent("ONAIR_display_song_info");
                    SongInfo song;
                    Boolean isPodcast;
                    // Live audio shows currentSong. Podcasts show their own song info, and a tap
                    // does nothing when there is none.
                    if (!isPodcastMode() && (song = currentSong) != null) {
                        isPodcast = Boolean.FALSE;
                    } else {
                        if (!isPodcastMode()) {
                            return;
                        }
                        song = RadioTelveniaApplication.currentPodcast.songInfo;
                        if (song == null) {
                            return;
                        }
                        isPodcast = Boolean.TRUE;
                    }
                    callbacks.showSongInfo(song, isPodcast);
                }
            });
        }
        // Focus on the logo highlights the view two levels above it.
        logoImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ((View) view.getParent().getParent())
                        .setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }
        });
        // Phones resize the logo for the banner at once; tablets size it in adjustTabletLayout.
        if (!callbacks.isTablet() && !MainActivity.isTv()) {
            resizeLogo();
        }
        artistTextView = (AppCompatTextView) rootView.findViewById(R.id.play_artist_text_view);
        titleTextView = (AppCompatTextView) rootView.findViewById(R.id.play_title_text_view);
        albumTextView = (AppCompatTextView) rootView.findViewById(R.id.play_album_text_view);
        (newsLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_news_scroll_layout))
                .setOnClickListener(new View.OnClickListener() {
            // Opens the news list inside the menu page's child fragment manager and puts it on the
            // back stack, so Back returns to the menu.
            @Override
            public void onClick(View view) {
                callbacks.selectPage(MainActivity.menuPageIndex);
                Fragment fragment = (MenuWrapperFragment) callbacks.getPageFragment(MainActivity.menuPageIndex);
                if (fragment != null) {
                    FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                    NewsFragment newsFragment = NewsFragment.newInstance();
                    String tag = NewsFragment.TAG;
                    transaction.replace(R.id.menu_wrapper_anchor, newsFragment, tag).addToBackStack(tag).commit();
                }
            }
        });
        newsTextView = (AppCompatTextView) rootView.findViewById(R.id.play_audio_news_scroll_textview);
        (heartButton = (AppCompatImageButton) rootView.findViewById(R.id.play_heart_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickHeartButton();
            }
        });
        heartButton.setOnFocusChangeListener(focusListener);
        (audioPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_prev_button))
                .setVisibility(showChannelControls ? View.VISIBLE : View.GONE);
        audioPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChannelSwitch(-1);
            }
        });
        audioPrevButton.setOnFocusChangeListener(focusListener);
        (audioNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_next_button))
                .setVisibility(showChannelControls ? View.VISIBLE : View.GONE);
        audioNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChannelSwitch(1);
            }
        });
        audioNextButton.setOnFocusChangeListener(focusListener);
        (audioPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_play_pause_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });
        audioPlayPauseButton.setOnFocusChangeListener(focusListener);
        // The spinner is tinted with the progress colour and starts hidden until a start calls
        // setBuffering.
        MainActivity.tintProgressBar(audioCircleProgress = (ProgressBar) rootView.findViewById(R.id.play_circle_progress_bar),
                MainActivity.progressColor);
        audioCircleProgress.setVisibility(View.GONE);
        audioVolumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).refreshVolumeGraphic();
        audioVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVolumeBar();
            }
        });
        audioVolumeButton.setOnFocusChangeListener(focusListener);
        audioVolumeButton.setVisibility(MainActivity.isTv().booleanValue() ? View.GONE : View.VISIBLE);
        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);
        (volumeSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_volume_seek_bar))
                .setMax(MainActivity.maxVolume);
        // The bar starts at the current system volume.
        volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The first callback while the view is being created only clears the flag
                if (creatingView && !MainActivity.volumeInitialized()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = Boolean.FALSE;
                    return;
                }
                // Each change writes the system music volume and moves lastVolumeTouch, which
                // keeps the hide thread waiting another 3 s.
                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                lastVolumeTouch = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;
                ((MainActivity) getActivity()).refreshVolumeGraphic();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        (playBarPlayPauseButton = (AppCompatImageButton) requireActivity()
                .findViewById(R.id.playbar_play_pause_button))
                .setColorFilter(MainActivity.playBarColor, PorterDuff.Mode.SRC_IN);
        // The play bar widgets are the activity's, so both pages tint and update the same ones.
        MainActivity.tintProgressBar(playBarProgress = (ProgressBar) getActivity()
                .findViewById(R.id.playbar_circle_progress_bar), MainActivity.progressColor);
        (playBarVolumeButton = (AppCompatImageButton) getActivity()
                .findViewById(R.id.playbar_volume_button))
                .setColorFilter(MainActivity.playBarColor, PorterDuff.Mode.SRC_IN);
        (playBarArtistText = (TextView) getActivity().findViewById(R.id.playbar_artist_text_view))
                .setTextColor(MainActivity.playBarColor);
        (playBarTitleText = (TextView) getActivity().findViewById(R.id.playbar_title_text_view))
                .setTextColor(MainActivity.playBarColor);
        playBarLogo = (AppCompatImageView) getActivity().findViewById(R.id.playbar_logo);
        playBarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });
        Log.d(TAG, "onCreateView 1");
        podcastListButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_list_button);
        podcastBackToLiveCard = (CardView) rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        podcastBackToLiveText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastCircleProgress = (ProgressBar) rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_next_button);
        podcastSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastTimerPos = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastTimerLength = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_length);
        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPodcastList();
            }
        });
        podcastListButton.setOnFocusChangeListener(focusListener);
        podcastBackToLiveText.setText(R.string.podcast_back_to_live);
        podcastBackToLiveText.setTextColor(MainActivity.buttonTextColor);
        podcastBackToLiveCard.setCardBackgroundColor(MainActivity.buttonBackgroundColor);
        podcastBackToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMediaLive(RadioTelveniaApplication.getAppState().getDefaultChannel());
            }
        });
        podcastBackToLiveCard.setOnFocusChangeListener(focusListener);
        podcastCircleProgress.setVisibility(View.GONE);
        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });
        podcastPlayPauseButton.setOnFocusChangeListener(focusListener);
        Podcast podcast = RadioTelveniaApplication.currentPodcast;
        // Episodes that carry their own song info hide previous and next; list navigation applies
        // only to episodes from a list.
        podcastPrevButton.setVisibility(podcast != null && podcast.songInfo != null ? View.GONE : View.VISIBLE);
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            private void requestButtonFocus() {
                podcastPrevButton.requestFocus();
            }

            @Override
            public void onClick(View view) {
                podcastPrevious();
                if (MainActivity.isTv()) {
                    new Handler().postDelayed(() -> requestButtonFocus(), 100L);
                }
            }
        });
        podcastPrevButton.setOnFocusChangeListener(focusListener);
        Podcast nextPodcast = RadioTelveniaApplication.currentPodcast;
        podcastNextButton.setVisibility(nextPodcast != null && nextPodcast.songInfo != null ? View.GONE : View.VISIBLE);
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            private void requestButtonFocus() {
                podcastNextButton.requestFocus();
            }

            @Override
            public void onClick(View view) {
                skipPodcast(1);
                if (MainActivity.isTv()) {
                    new Handler().postDelayed(() -> requestButtonFocus(), 100L);
                }
            }
        });
        podcastNextButton.setOnFocusChangeListener(focusListener);
        // Podcast mode on the audio page swaps the live controls and news for the podcast controls
        // and hides the artist line.
        if (isPodcastMode() && isAudioPlayMode()) {
            Log.d(TAG, "onCreateView 2");
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            newsLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistTextView.setVisibility(View.GONE);
            shouldDisplayTitle = Boolean.TRUE;
            PlayVideoActivity.vastAdvDisplayed = false;
        } else {
            Log.d(TAG, "onCreateView 3");
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistTextView.setVisibility(View.VISIBLE);
        }
        // TV cards take 75% of the screen width at 16:9; a 1920 px screen gives 1440 × 810.
        if (MainActivity.isTv()) {
            videoCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
            videoCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);
            videoProgressCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
            videoProgressCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);
            (volumeSeekLayout = (LinearLayout) rootView.findViewById(R.id.play_volume_seek_bar_layout))
                    .setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            videoShareButton.setVisibility(View.GONE);
            podcastShareButton.setVisibility(View.GONE);
            audioSupLayout.setVisibility(View.GONE);
            videoSupLayout.setVisibility(View.GONE);
        }
        // The label follows every change, including the progress thread's updates. The seek itself
        // happens only when the drag ends.
        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                podcastTimerPos.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seekingTrack = Boolean.TRUE;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Seconds are converted back to bytes for BASS. A failed seek that reports that
                // error code shows a snackbar; seekingTrack is cleared either way.
                long bytes = BASS.BASS_ChannelSeconds2Bytes(MyBass.getStreamHandle(), bar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(MyBass.getStreamHandle(), bytes, BASS.BASS_POS_BYTE) && BASS.BASS_ErrorGetCode() == 7) {
                    Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg,
                            Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
                seekingTrack = Boolean.FALSE;
            }
        });
        applyLightTheme();
        // MyBass is created once and bound to this fragment as its callbacks, and onDestroy tears
        // it down only while this fragment still owns it.
        if (MyBass.instance == null) {
            Log.d(TAG, "onCreate 2b");
            (MyBass.instance = new MyBass(this, getContext(), MainActivity.mediaSession)).init();
        }
        // Off the audio page, setupPlayback waits for the first layout pass through rootView.post.
        if (isAudioPlayMode()) {
            setupPlayback();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    setupPlayback();
                }
            });
        }
        // Reason 2 restarts playback when the page was rebuilt while playing and the app is
        // paused.
        autoPlayCheck(2);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // BASS_Free releases the BASS output and all its streams.
        // Only the page whose player it is frees them, and its player goes with them; a player
        // that the car's service took over keeps running.
        if (MyBass.instance != null && MyBass.instance.callbacks == this) {
            BASS.BASS_Free();
            MyBass.instance.handler.removeCallbacksAndMessages(null);
            MyBass.instance = null;
        }
        // Audio focus is abandoned and the video player released on every page, whether or not it
        // owns MyBass.
        MainActivity.audioManager.abandonAudioFocus(audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        releaseExoPlayer();
        super.onDestroy();
    }

    /**
     * Clearing marqueeActive ends the marquee thread at its next check.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        marqueeActive = Boolean.FALSE;
        callbacks = null;
    }

    /**
     * With audio channels or on TV, video is paused when advertising is on and stopped otherwise.
     * The progress thread is asked to stop, the background drawable is kept for onResume, and the
     * page stops listening to the EventBus.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if (RadioTelveniaApplication.getAppState().hasAudioChannels() || MainActivity.isTv()) {
            if (LocalizedStrings.isAdvertisingEnabled()) {
                pauseVideo();
            } else {
                stopVideo();
            }
        }
        stopProgressMonitoring();
        backgroundDrawable = backgroundImage.getDrawable();
        logoRotating = Boolean.FALSE;
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Brings the page back after a pause or reload: title, EventBus and scroll first. In video
     * mode it only restarts video that is visible in fullscreen. Audio and podcast pages restart
     * playback that was playing before (always on TV), pick the graphic from the BASS state,
     * refresh volume and texts, restart the marquee, and redraw background and logo.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.trackEvent("ONAIR_display");
        if (playerMode == callbacks.getCurrentPage()) {
            mainTitle.setText(currentTitle);
        }
        EventBus.getInstance().register(this);
        Log.d(TAG, "onResume");
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.play_scroll_view);
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // The view scrolls to the bottom.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        if (isVideoModeEnabled()) {
            Log.d(TAG, "onResume 2");
            if (callbacks.getPlayerController().isVideoVisible() && callbacks.getPlayerController().isFullScreen()) {
                Log.d(TAG, "onResume 3");
                startVideo();
            }
            adjustTabletLayout();
            return;
        }
        adjustTabletLayout();
        if (!isAudioPlayMode() && !isPodcastMode()) {
            return;
        }
        int state = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
        // The state is read before the toggle. A start that the toggle begins counts as 2
        // (stalled), which gets the buffering graphic.
        if ((wasPlaying || MainActivity.isTv()) && (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED)) {
            togglePlayPause();
            state = MyBass.playbackFlag ? 2 : state;
        }
        // Playing shows the playing graphic. Stopped or paused without wasMuted shows the stopped
        // graphic. A starting stream (2) or wasMuted shows the buffering graphic.
        if (state == BASS.BASS_ACTIVE_PLAYING) {
            onPlaying();
        } else if (state != 2 && !wasMuted) {
            onReset();
        } else {
            setBuffering(Boolean.FALSE);
        }
        AudioManager manager = MainActivity.audioManager;
        Objects.requireNonNull(manager);
        MainActivity.currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ((MainActivity) getActivity()).refreshVolumeGraphic();
        refreshArtistTitleTextView();
        startMarqueeLoop();
        Drawable drawable = backgroundDrawable;
        if (drawable != null) {
            backgroundImage.setImageDrawable(drawable);
        }
        AppCompatImageView logo;
        Bitmap bitmap;
        // With a cover, the background is the blurred cover (or the on-air background), the cover
        // fills logo and play bar, and the logo's tag becomes the bitmap so rotateLogo knows a
        // cover is shown. Otherwise the default logo is used with the "radioLogoTag" tag.
        if (customCoverBitmap != null) {
            try {
                if (currentChannel != null && currentChannel.backgroundMode.equals("bgOnair")) {
                    backgroundImage.setImageBitmap(currentLogoBitmap);
                } else {
                    Blurry.with(getActivity()).radius(blurRadius).sampling(blurSampling).async().from(customCoverBitmap).into(backgroundImage);
                }
            } catch (Exception | OutOfMemoryError ex) {
                Log.e(TAG, ex.toString());
            }
            showLogo(customCoverBitmap);
            logoImage.setTag(customCoverBitmap);
            logo = playBarLogo;
            bitmap = customCoverBitmap;
        } else {
            try {
                if (currentChannel != null && currentChannel.backgroundMode.equals("bgOnair")) {
                    backgroundImage.setImageBitmap(currentLogoBitmap);
                } else {
                    Blurry.with(getActivity()).radius(blurRadius).sampling(blurSampling).async().from(currentLogoBitmap).into(backgroundImage);
                }
            } catch (Exception | OutOfMemoryError ex) {
                Log.e(TAG, ex.toString());
            }
            showLogo(null);
            logoImage.setTag("radioLogoTag");
            logo = playBarLogo;
            bitmap = defaultCoverBitmap;
        }
        logo.setImageBitmap(bitmap);
        // Without a restart, the progress thread and podcast cover start here. After a restart,
        // wasPlaying is cleared so a later onResume does not restart playback again.
        if (!wasPlaying) {
            startProgressMonitoring();
            onTitleChanged();
        } else {
            wasPlaying = Boolean.FALSE;
        }
    }

    /**
     * 1.5 s debounce around switchChannel. The unlock is scheduled in finally, so it happens even
     * if the switch throws.
     */
    public void onChannelSwitch(int step) {
        if (!channelSwitchLocked) {
            try {
                channelSwitchLocked = Boolean.TRUE;
                RadioTelveniaApplication.trackEvent("ONAIR_switch_channels");
                switchChannel(step);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelSwitchLocked = Boolean.FALSE;
                    }
                }, 1500L);
            }
        }
    }

    /**
     * forcePlay false: the next episode plays only if the current one was playing.
     */
    public void skipPodcast(int step) {
        onEnd(step, false);
    }

    /**
     * An active stream, or a start still in progress (playbackFlag), is paused in podcast mode and
     * stopped for live audio, and the media session goes inactive. Otherwise the media session
     * goes active, playbackFlag is raised at once so a quick second tap stops the start, and
     * MyBass starts playback; in multi-channel setups the video page is stopped.
     */
    public void playPause(Boolean restoreVolume) {
        int state = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
        Log.d(TAG, "onClickPlayPauseButton 1 isActive " + state + " isPlayerStarting " + MyBass.playbackFlag);
        // || binds looser than &&, so a raised playbackFlag alone is enough to take the stop path.
        if (state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED || MyBass.playbackFlag) {
            Log.d(TAG, "onClickPlayPauseButton 3");
            if (MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(false);
            }
            if (isPodcastMode()) {
                Log.d(TAG, "playMusic pauseMusic");
                MyBass.instance.pausePlayback();
            } else {
                Log.d(TAG, "playMusic stopMusic");
                MyBass.instance.stopPlayback();
            }
        } else {
            if (!MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(true);
            }
            MyBass.playbackFlag = Boolean.TRUE;
            // shouldDisplayTitle lasts for one start only and is consumed right after this call.
            MyBass.instance.playMusicService(shouldDisplayTitle.booleanValue() || !PlayVideoActivity.vastAdvDisplayed);
            shouldDisplayTitle = Boolean.FALSE;
            checkChannelGraphics();
            if (restoreVolume) {
                restoreVolumeIfMuted();
            }
            Log.d(TAG, "onClickPlayPauseButton 2");
        }
    }

    /**
     * Episodes from a list open the episode list, in the podcast tab when it exists and podcasts
     * are not shown in the menu, else in the menu page, and on the back stack. Episodes with their
     * own song info open the podcast page instead.
     */
    public void openPodcastList() {
        if (RadioTelveniaApplication.currentPodcast.songInfo == null) {
            FragmentTransaction transaction;
            int anchorId;
            if (MainActivity.hasPodcastTab() && !PodcastConfig.showInMenu) {
                callbacks.selectPage(MainActivity.podcastListPageIndex);
                transaction = ((PodcastWrapperFragment) callbacks.getPageFragment(MainActivity.podcastListPageIndex)).getChildFragmentManager().beginTransaction();
                anchorId = R.id.podcast_wrapper_anchor;
            } else {
                callbacks.selectPage(MainActivity.menuPageIndex);
                transaction = ((MenuWrapperFragment) callbacks.getPageFragment(MainActivity.menuPageIndex)).getChildFragmentManager().beginTransaction();
                anchorId = R.id.menu_wrapper_anchor;
            }
            PodcastListFragment episodesFragment = PodcastListFragment.newInstanceWithItems(PodcastDetailsFragment.podcastList);
            String tag = PodcastListFragment.TAG;
            transaction.replace(anchorId, episodesFragment, tag).addToBackStack(tag).commit();
        } else {
            callbacks.selectPage(MainActivity.podcastPageIndex);
        }
    }

    /**
     * The 2 s threshold decides: at 1.5 s into an episode, or while stopped, it moves to the
     * previous episode; at 40 s it seeks back to the start and moves the bar to 0.
     */
    public void podcastPrevious() {
        // Restarts the episode unless it has just started, in which case it skips back
        if (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_STOPPED
                || BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE)) < 2.0) {
            skipPodcast(-1);
        } else {
            podcastSeekBar.setProgress(0);
            BASS.BASS_ChannelSetPosition(MyBass.getStreamHandle(), 0L, BASS.BASS_POS_BYTE);
        }
    }

    /**
     * Same mute logic as onClickMuteButton, but it refreshes only the video volume icon and leaves
     * the play bar alone.
     */
    public void toggleVideoMute() {
        Integer volume;
        if (MainActivity.currentVolume.intValue() != 0) {
            MainActivity.previousVolume = MainActivity.currentVolume;
            volume = 0;
        } else {
            volume = MainActivity.previousVolume;
        }
        MainActivity.currentVolume = volume;
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        refreshVideoVolumeGraphic();
    }

    /**
     * Three cases. Playing video is paused when advertising is on and stopped otherwise. A pending
     * start shows the stopped card at once and is cancelled 1.5 s later. In any other case the
     * video starts, or a paused player resumes.
     */
    public void onClickVideoPlayPause() {
        Player player = exoPlayer;
        if (player != null && player.isPlaying()) {
            if (LocalizedStrings.isAdvertisingEnabled()) {
                pauseVideo();
            } else {
                stopVideo();
            }
        } else if (videoStartPending) {
            setVideoStopGraphic();
            // Repeated taps during a pending start share one delayed cancel.
            if (!videoStartCancelPending) {
                videoStartCancelPending = Boolean.TRUE;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoStartPending = Boolean.FALSE;
                            stopVideo();
                        } finally {
                            videoStartCancelPending = Boolean.FALSE;
                        }
                    }
                }, 1500L);
            }
        } else {
            RadioTelveniaApplication.trackEvent("ONAIR_play_video_stream");
            checkVideoGraphics();
            if (isVideoPaused()) {
                resumeVideo();
            } else {
                startVideo();
            }
        }
    }

    /**
     * Syncs the bar with the system volume and shows it. One background thread then polls every
     * 250 ms and hides the bar 3 s after lastVolumeTouch, which seek bar changes push forward:
     * shown at t = 0 and dragged at t = 2 s, it hides at about t = 5 s.
     */
    public void showVolumeBar(Boolean hideIfVisible) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());
        // A second tap hides the bar only when hideIfVisible is true.
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            if (MainActivity.isTv()) {
                volumeSeekBar.requestFocus();
            }
            lastVolumeTouch = SystemClock.uptimeMillis();
            if (isVolumeTimerRunning) {
                return;
            }
            isVolumeTimerRunning = Boolean.TRUE;
            // Hides the volume bar three seconds after the last change
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Re-reads lastVolumeTouch on each pass, so each later change extends the
                        // wait.
                        while (SystemClock.uptimeMillis() < lastVolumeTouch + 3000L) {
                            Thread.sleep(250L);
                        }
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                                if (MainActivity.isTv()) {
                                    audioVolumeButton.requestFocus();
                                }
                            }
                        });
                    } catch (InterruptedException | IllegalStateException ex) {
                        Log.e(TAG, ex.toString());
                    } finally {
                        isVolumeTimerRunning = Boolean.FALSE;
                    }
                }
            }.start();
        } else if (hideIfVisible) {
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }
}
