/*
 * Plays network audio through the BASS library. It opens or resumes a stream on a worker thread,
 * watches the channel with BASS sync callbacks and a polling task, and mirrors the state into a
 * notification, a media session and the car-mode service. Playback enters at playStream, which
 * hands off to a video player, calls playMusic directly when PlayService runs, or starts
 * PlayService, whose onStartCommand calls playMusic through the static instance and goes
 * foreground. playMusic runs StreamOpener, where a generation counter under lock lets only the
 * newest open keep its handle. Stalls, download end and stream end feed stallCheckTask and
 * endSyncCheck, which reconnect through playMusicService(false) or stop playback. init must run
 * first, since it creates the notification channel, initializes BASS and builds stallCheckTask.
 */
package com.telvenia.radioxdevel.utils;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.fragments.PlayFragment;

import com.un4seen.bass.BASS;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.NotificationIntentService;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.nio.ByteBuffer;
import java.util.Objects;

import app.utils.BitmapLoader;
import app.utils.LocalizedStrings;

import org.json.JSONObject;

/**
 * Holds one player's state, but many fields are static: every instance shares the context, media
 * session, audio manager, stream handle and service flags, and each constructor call replaces the
 * static context, media session and audio manager.
 */
public class MyBass {

    /**
     * Callbacks are not always on the main thread: some are posted to the main looper, but
     * openStream and resumeStream call onPlaybackStarted, onPlaying, setBuffering and showError from the
     * worker thread started by playMusic.
     */
    public interface PlayerCallbacks {
        /**
         * Called right after BASS_ChannelPlay on a newly opened or resumed stream, before the
         * startforeground broadcast.
         */
        void onPlaybackStarted();
        /**
         * Called by stallCheckTask on each poll that finds the channel playing, and also right
         * after play starts when car mode is active.
         */
        void onPlaying();
        /**
         * Called by stopPlaybackAndExit and pausePlayback, each time followed by onReset.
         */
        void onPlaybackStopped();
        /**
         * Used in podcast mode instead of onMetadataUpdate when a metadata sync fires, and also
         * when a stream opens or resumes.
         */
        void onTitleChanged();
        /**
         * Called for live streams on metadata syncs, and on every stallCheckTask poll that finds
         * the channel playing.
         */
        void onMetadataUpdate();
        /**
         * Also called by stallCheckTask whenever it finds the channel stopped or paused, by init
         * when BASS fails to start, and when the service cannot be started.
         */
        void onReset();
        /**
         * Called here only when a podcast stream reaches its end, with type 1 and continuePlay
         * true.
         */
        void onEnd(int type, boolean continuePlay);
        void showError(String error);
        /**
         * Receives true while stallCheckTask sees a channel that is neither playing, stopped nor
         * paused, and false when a stream opens or resumes, or ends after a lost connection.
         */
        void setBuffering(Boolean pending);
        void autoPlayCheck(int reason);
        /**
         * The focus listener calls this once to pause on a loss and again to restart on the
         * matching gain, so each call has to flip between playing and paused.
         */
        void togglePlayPause();
    }

    private static final String logTag = MyBass.class.getSimpleName();
    /**
     * Static, so buildNotification, cancelNotification and getContext work without an instance;
     * null until a MyBass is constructed.
     */
    private static Context appContext = null;
    /**
     * Shared media session: updateMediaSession writes metadata and playback state to it, and
     * buildNotification attaches its token below API R.
     */
    static MediaSessionCompat mediaSession;
    /**
     * Set by createNotificationChannel; updateNotification posts through it, so init must run
     * before the first update.
     */
    public NotificationManagerCompat notificationManager;

    /**
     * Set by downloadSyncProc when a live stream's download ends and read by endSyncProc, which
     * then waits for the network instead of stopping; endSyncCheck recomputes it from
     * connectivity.
     */
    private Boolean connectionLost = false;
    /**
     * URL opened by playMusic; set by playStream or setUrlStream, or by playMusicService from the
     * current channel when null.
     */
    private String currentUrl;
    /**
     * Music volume saved when a duckable focus loss lowered it; restored and cleared on the next
     * gain.
     */
    private Integer savedVolume;
    /**
     * Read by playFromInstance, which PlayService and BackupWorker call; if it is unset, that call
     * throws NullPointerException.
     */
    public static MyBass instance;
    public static AudioManager audioManager;
    /**
     * Read from the music stream by init; currentVolume is the level at that moment.
     */
    public static Integer maxVolume;
    public static Integer currentVolume;
    public static Integer defaultValue = 5;
    /**
     * Handle of the current BASS stream. It is 0 before any open and after a failed open, and it
     * is written only inside openStream under lock.
     */
    private static int streamHandle;
    /**
     * True from PlayService's start command until a stop or a failed start; while it holds,
     * playStream calls playMusic instead of starting the service.
     */
    public static Boolean serviceActive = false;
    /**
     * True while PlayService is in the foreground; the stopforeground handler reads it to decide
     * whether to call stopSelf.
     */
    public static Boolean foregroundActive = false;
    public static Boolean playbackFlag = false;
    /**
     * Gates endSyncCheck: while false, a pending check only clears its retry count and the
     * connection flag.
     */
    public static Boolean endSyncEnabled = false;
    public PlayerCallbacks callbacks;
    /**
     * Bound to the looper of the thread that constructs MyBass, so construction needs a thread
     * with a Looper; stallCheckTask runs on that looper.
     */
    public Handler handler = new Handler();
    /**
     * Guards mStreamGeneration and the write of streamHandle, so overlapping openStream calls
     * agree on which open is newest.
     */
    Object lock = new Object();
    /**
     * Channel state captured at the last full or transient focus loss; the next gain reads it to
     * decide whether to restart.
     */
    private int channelState;
    /** Set while a transient focus loss stands, so a stop keeps the focus request for its gain. */
    boolean transientFocusLoss;
    /**
     * Consecutive stallCheckTask polls that found the channel neither playing, paused nor stopped;
     * reset as soon as it plays, pauses or stops.
     */
    double mStallCount = 0;
    /**
     * Raised by each openStream; an open whose number is no longer the latest frees its own
     * handle.
     */
    int mStreamGeneration;

    public MyBass(PlayerCallbacks cb, Context appcontext, MediaSessionCompat mediasession) {
        callbacks = cb;
        appContext = appcontext;
        mediaSession = mediasession;
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for lasting music-stream focus with audioFocusListener. The result is only logged, so
     * the open and resume paths start playing even when focus is refused.
     */
    private int requestAudioFocus() {
        int audiofocusresult = audioManager.requestAudioFocus(audioFocusListener,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if ( audiofocusresult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
                Log.d(logTag,"requestAudioFocus AUDIOFOCUS REQUEST GRANTED");
            } else {
                Log.d(logTag,"requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED "+audiofocusresult);
            }
            return audiofocusresult;
    }

    /**
     * Pauses through togglePlayPause on a full or transient loss while playing, ducks the system
     * music volume on a duckable loss, and undoes both on a gain.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {
                Log.d(logTag,"AUDIOFOCUS focusChange "+focusChange);
            // Recomputed on every change, so any later change, the gain included, clears it.
            transientFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            if ( focusChange == AudioManager.AUDIOFOCUS_LOSS ) {
                Log.d(logTag,"AUDIOFOCUS_LOSS");
                // Kept in channelState so the gain branch can tell whether this loss interrupted
                // playback.
                channelState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                if (channelState == BASS.BASS_ACTIVE_PLAYING) {
                    callbacks.togglePlayPause();
                }
            } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ) {
                Log.d(logTag,"AUDIOFOCUS_LOSS_TRANSIENT");
                channelState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                if (channelState == BASS.BASS_ACTIVE_PLAYING) {
                    callbacks.togglePlayPause();
                }
            } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ) {
                Log.d(logTag,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                channelState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                if (channelState == BASS.BASS_ACTIVE_PLAYING) {
                    AudioManager manager = Objects.requireNonNull(audioManager);
                    // Only volumes above 1 are lowered and saved. At volume 7, savedVolume becomes
                    // 7 and the stream drops to 1; at volume 1 or 0 nothing changes and nothing is
                    // restored later.
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (volume > 1) {
                        savedVolume = volume;
                        // Flag 0 changes the volume without showing the system volume UI.
                        manager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                    }
                }
            } else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN ) {
                Log.d(logTag,"AUDIOFOCUS_GAIN");
                int currentState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                // Calls togglePlayPause again only if the channel was playing when focus was lost
                // and is now stopped or paused. A gain after a duck-only loss leaves playback
                // alone.
                if (channelState == BASS.BASS_ACTIVE_PLAYING && (currentState == BASS.BASS_ACTIVE_STOPPED || currentState == BASS.BASS_ACTIVE_PAUSED)) {
                    callbacks.togglePlayPause();
                }
                // Restores a ducked volume on any gain, whether or not playback restarts.
                if (savedVolume!=null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    savedVolume = null;
                }
            } else {
                Log.d(logTag, "AUDIOFOCUS focusChange2 " + focusChange);
            }
        }

    };

    /**
     * Registered for three metadata-style sync types; it posts to the main looper so the callbacks
     * run there.
     */
    BASS.SYNCPROC metaSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag,"MetaSync dometa 3");
                    if (PlayFragment.isPodcastMode()) {
                        callbacks.onTitleChanged();
                   } else {
                        callbacks.onMetadataUpdate();
                    }
                }
            });
        }
    };

    /**
     * Registered with BASS_SYNC_STALL; any data value other than 0 is ignored here.
     */
    BASS.SYNCPROC stallSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(logTag,"StallSync mtimer step5a");
            if (data == 0) { // stalled
                Log.d(logTag,"StallSync mtimer step5b");
                // Restarts the same polling task used after opening a stream; it keeps running
                // until the channel plays, pauses or stops.
                handler.postDelayed(stallCheckTask, 100);
            }
        }
    };

    /**
     * Registered with BASS_SYNC_DOWNLOAD. For a live stream, a finished download starts a fresh
     * play and flags the loss for endSyncProc; podcasts ignore it.
     */
    BASS.SYNCPROC downloadSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(logTag,"DownloadSync mtimer step7a");
            if (data == 0) {
                Log.d(logTag,"DownloadSync mtimer step7b");
                if (!PlayFragment.isPodcastMode()) {
                    RadioTelveniaApplication.logEvent("PLAYER_sync_download");
                    // Replays the current URL with video disabled; the flag set just after this
                    // call is what endSyncProc reads.
                    playMusicService(false);
                    connectionLost = true;
                    Log.d(logTag, "DownloadSync mtimer step7c connectionLost " + connectionLost);
                }
            }
        }
    };

    /**
     * Counts failed connectivity checks in endSyncCheck; reset on reconnect, when the limit is
     * passed, and when endSyncEnabled is false.
     */
    int endSyncRetries = 0;

    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * Polls connectivity after a lost live stream ends. When connected it replays; otherwise it
     * retries every 1500 ms, and past 60 retries it stops playback. The first check runs 500 ms
     * after the end, so the 61st failure comes about 90 seconds later.
     */
    private Runnable endSyncCheck = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag,"EndSync mtimer step6d");
            if (endSyncEnabled) {
                connectionLost = !BitmapLoader.isConnected(getContext());
                Log.d(logTag, "EndSync mtimer step6d connectionLost " + connectionLost);
                if (connectionLost) {
                    ++endSyncRetries;
                    Log.d(logTag, "EndSync mtimer step6d1 connectionLost " + connectionLost + " " + endSyncRetries);
                    if (endSyncRetries == 1) {
                        // Logged only on the first failed check of a run, not on each retry.
                        RadioTelveniaApplication.logEvent("PLAYER_after_sync_download_failed");
                    }
                    if (endSyncRetries <= 60) {
                        // new Handler() binds to the running thread's looper, which is the main
                        // looper here because endSyncProc posts there.
                        new Handler().postDelayed(endSyncCheck, 1500);
                    } else {
                        endSyncRetries = 0;
                        stopPlayback();
                    }
                } else {
                    endSyncRetries = 0;
                    Log.d(logTag, "EndSync mtimer step6d2 connectionLost " + connectionLost);
                    // Connectivity is back: the current URL is replayed with video disabled.
                    playMusicService(false);
                }
            }  else {
                endSyncRetries = 0;
                connectionLost = false;
            }
        }
    };

    /**
     * At stream end, podcasts report through onEnd. Live streams start the connectivity wait when
     * a download loss was flagged, and otherwise stop.
     */
    BASS.SYNCPROC endSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(logTag,"EndSync mtimer step6");
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (PlayFragment.isPodcastMode()) {
                        Log.d(logTag,"EndSync mtimer step6a");
                        Bundle params = new Bundle();
                        params.putString("title", RadioTelveniaApplication.currentPodcast.title);
                        RadioTelveniaApplication.logEventWithParams("PODCAST_end",params);
                        callbacks.onEnd(1,true);
                    } else {
                        Log.d(logTag,"EndSync mtimer step6b");
                        if (connectionLost) {
                            Log.d(logTag,"EndSync mtimer step6c");
                            // Cleared here so a later end does not start a second wait;
                            // endSyncCheck sets it again from connectivity.
                            connectionLost = false;
                            callbacks.setBuffering(false);
                            // The first connectivity check runs half a second after the end, on
                            // the main looper.
                            new Handler().postDelayed(endSyncCheck, 500);
                        } else {
                            Log.d(logTag,"EndSync mtimer step6e");
                            stopPlayback();
                        }
                    }
                }
            });
        }
    };

    //Calculate buffer and info display, created in init()
    Runnable stallCheckTask;

    private static MediaType mediaType = null;

    public enum MediaType {

        STREAM,
        PODCAST;

    }

    //Meta data sections

    private static String lastTitle = "";
    /**
     * Last metadata pushed to the media session. Because these are static, all instances share
     * them; updateMediaSession compares against them to avoid rebuilding identical metadata.
     */
    private static String lastArtist = "";
    private static String lastAlbum = "";

    /**
     * Last state written to the media session; -1 matches no real state, so the first update
     * always writes one.
     */
    private static int lastPlaybackState = -1;

    /**
     * Updates the car-mode service's static cache. A cover update is broadcast only when artist,
     * title or album differs from the cache, and a state update only when the mapped state
     * changes. All three strings must be non-null.
     */
    private void updateAndroidAutoInfo(String songArtist, String songTitle, String albumTitle) {
        if (!songArtist.equals(MyAndroidAutoMusicService.cachedArtist) || !songTitle.equals(MyAndroidAutoMusicService.cachedTitle) || !albumTitle.equals(MyAndroidAutoMusicService.cachedAlbum)) {
            MyAndroidAutoMusicService.cachedArtist = songArtist;
            MyAndroidAutoMusicService.cachedTitle = songTitle;
            MyAndroidAutoMusicService.cachedAlbum = albumTitle;

            Intent notifyIntent = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(notifyIntent);
        }
        // Reads the channel handle that PlayFragment reports, not streamHandle.
        int status = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        int playbackState;
        // Stopped or paused maps to paused, any other channel state to playing. The state
        // broadcast fires only when this value changes.
        if (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED) {
            playbackState = PlaybackState.STATE_PAUSED;
         } else {
            playbackState = PlaybackState.STATE_PLAYING;
        }
        if (playbackState!=MyAndroidAutoMusicService.lastPlaybackState) {
            MyAndroidAutoMusicService.lastPlaybackState = playbackState;

            Intent notifyIntent = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Rebuilds metadata only when title, artist or album differs from the last values, then always
     * calls updatePlaybackState, which writes only on change.
     */
    private void updateMediaSession(String songTitle, String songArtist, String albumTitle, long artId, long trackPosition, long trackDuration) {
        // Update the current metadata
        if (!songTitle.equals(lastTitle) || !songArtist.equals(lastArtist) || !albumTitle.equals(lastAlbum) ) {
            lastTitle = songTitle;
            lastArtist = songArtist;
            lastAlbum = albumTitle;
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, songTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, songArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, albumTitle);
             // The default cover fills the art and display icon, while album art prefers the
             // custom cover: with both set, ART shows the default and ALBUM_ART the custom one.
             if (PlayFragment.defaultCoverBitmap!=null) {
                 metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultCoverBitmap);
                 metadata.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultCoverBitmap);
             }
            if (PlayFragment.customCoverBitmap != null || PlayFragment.defaultCoverBitmap!=null) {
                Bitmap cover;
                if (PlayFragment.customCoverBitmap != null) {
                    cover = PlayFragment.customCoverBitmap;
                } else {
                    cover = PlayFragment.defaultCoverBitmap;
                }
             metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover);
            }
            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadata.build()));
        }
        // update the playback state
        updatePlaybackState(trackPosition);
    }

    /**
     * PlayService and BackupWorker reach playMusic only through this method and the static
     * instance.
     */
    public static void playFromInstance() {instance.playMusic();}

    /**
     * Maps isPaused, which checks streamHandle, to paused or playing and writes the session only
     * when that differs from lastPlaybackState.
     */
    private void updatePlaybackState( long trackPosition) {
        int state = isPaused() ?
        PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;

        if (state != lastPlaybackState) {
            // update state for MediaSession
            lastPlaybackState = state;
            PlaybackState.Builder playbackState = new PlaybackState.Builder();
            // More than one configured channel selects the larger action set.
            playbackState.setActions(RadioTelveniaApplication.getAppConfig().getChannels().size() > 1 ? 54L : 6L);
            if (PlaybackState.STATE_PAUSED == state) {
                // Speed 0 while paused and 1 while playing, both with the caller's position.
                playbackState.setState(PlaybackState.STATE_PAUSED, trackPosition, 0);
                Log.d(logTag, "mediasession STATE_PAUSED");
            } else {
                playbackState.setState(PlaybackState.STATE_PLAYING, trackPosition, 1);
                Log.d(logTag, "mediasession STATE_PLAYING");
            }

            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackState.build()));

        }
    }

    /**
     * Writes to the media session only when Bluetooth audio is routed or MainActivity reports a
     * Bluetooth connection; otherwise it only logs.
     */
    private void notifyBluetoothChange(String songTitle, String songArtist, String albumTitle) {

        Log.d(logTag, "bluetoothNotifyChange 1");

        // Falls back to fetching the manager when the static field is null.
        if (audioManager == null) {audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);}

        if (mediaSession==null) {Log.d(logTag, "bluetoothNotifyChange 2a mMediaSession is NULL");} else {Log.d(logTag, "bluetoothNotifyChange 2b mMediaSession NOT NULL");}
        if ((audioManager != null) && (audioManager.isBluetoothA2dpOn() || MainActivity.isBluetoothConnected())) {
            Log.d(logTag, "bluetoothNotifyChange 3");
            // An unknown position fits a live stream.
            updateMediaSession(songTitle, songArtist,albumTitle, 0, PlaybackState.PLAYBACK_POSITION_UNKNOWN,0);
        }
    }

    /**
     * Needs appContext and audioManager to be set; the volume icon follows the stream volume. On
     * API below R it also needs a non-null mediaSession.
     */
    public static Notification buildNotification() {
        // Builds the player notification from PlayFragment's static song, title and covers and
        // from the current channel and volume state. Nothing is posted here; callers hand the
        // result to notify or startForeground.
        Notification builtNotification;
        Intent notificationIntent = new Intent(getContext(), NotificationPlayerActivity.class);
        // A tap opens NotificationPlayerActivity; FLAG_UPDATE_CURRENT refreshes an existing
        // pending intent with this request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0,
        notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Favorites intent
        Intent remoteActionFavorite = new Intent(getContext(), NotificationIntentService.class);
        remoteActionFavorite.setAction("com.telvenia.donboscomadagascar.favorite");
        remoteActionFavorite.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        // All five service intents use request code 0 and the same service, but their different
        // actions keep them distinct pending intents, since intent matching compares the action.
        PendingIntent pendingRemoteActionFavoriteIntent = PendingIntent.getService(getContext(), 0, remoteActionFavorite,
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Play/Pause intent
        Intent remoteActionPausePlay = new Intent(getContext(), NotificationIntentService.class);
        remoteActionPausePlay.setAction("com.telvenia.donboscomadagascar.play");
        remoteActionPausePlay.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent pendingRemoteActionPausePlayIntent = PendingIntent.getService(getContext(), 0, remoteActionPausePlay,
        PendingIntent.FLAG_MUTABLE);
        // Volume intent
        Intent remoteActionVolume = new Intent(getContext(), NotificationIntentService.class);
        remoteActionVolume.setAction("com.telvenia.donboscomadagascar.volume");
        remoteActionVolume.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent pendingRemoteActionVolumeIntent = PendingIntent.getService(getContext(), 0, remoteActionVolume,
        PendingIntent.FLAG_MUTABLE);
        //Prev intent
        Intent remoteActionPrev = new Intent(getContext(), NotificationIntentService.class);
        remoteActionPrev.setAction("com.telvenia.donboscomadagascar.prev");
        remoteActionPrev.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent pendingRemoteActionPrevIntent = PendingIntent.getService(getContext(), 0, remoteActionPrev,
        PendingIntent.FLAG_MUTABLE);
        //Next intent
        Intent remoteActionNext = new Intent(getContext(), NotificationIntentService.class);
        remoteActionNext.setAction("com.telvenia.donboscomadagascar.next");
        remoteActionNext.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent pendingRemoteActionNextIntent = PendingIntent.getService(getContext(), 0, remoteActionNext,
        PendingIntent.FLAG_MUTABLE);
        // Filled heart and REMOVE when the current song is a favorite; otherwise the outline heart
        // and ADD.
        int iconFavorite;
        String iconTitleFavorite;
        if (PlayFragment.currentSong != null && PlayFragment.currentSong.isFavorite()) {
            iconFavorite = R.drawable.ic_ms_heart_filled;
            iconTitleFavorite = "REMOVE";
        } else {
            iconFavorite = R.drawable.ic_ms_heart;
            iconTitleFavorite = "ADD";
        }
        // Stopped or paused shows play; any other state, stalled included, shows pause.
        int status = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        int iconPausePlay;
        String iconTitlePausePlay;
        if (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED) {
            iconPausePlay = R.drawable.ic_if_notification_play;
            iconTitlePausePlay = "PLAY";
        } else {
            iconPausePlay = R.drawable.ic_if_notification_pause;
            iconTitlePausePlay = "STOP";
        }
        int iconVolume;
        String iconTitleVolume;
        // A music volume of 0 shows the muted icon and offers volume up; any higher volume offers
        // silence.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)<=0) {
            iconVolume = R.drawable.ic_volume_0_24dp;
            iconTitleVolume = "VOLUME UP";
        } else {
            iconVolume = R.drawable.ic_volume_3_24dp;
            iconTitleVolume = "SILENCE";
        }

        // Falls back to PlayFragment's current title and default artist when no song is known.
        String titleToDisplay;
        if (PlayFragment.currentSong != null) {
            titleToDisplay = PlayFragment.currentSong.title;
        } else {
            titleToDisplay = PlayFragment.currentTitle;
        }
        String artistToDisplay;
        if (PlayFragment.currentSong != null) {
            artistToDisplay = PlayFragment.currentSong.artist;
        } else {
            artistToDisplay = PlayFragment.defaultArtist;
        }
        Bitmap cover;
        // Custom cover first, then the default; if both are null, no large icon is shown.
        if (PlayFragment.customCoverBitmap != null) {
            cover = PlayFragment.customCoverBitmap;
        } else {
            cover = PlayFragment.defaultCoverBitmap;
        }
        // Uses NOTIFICATION_ID as the channel id, the same string createNotificationChannel
        // registers, so on API 26 and up that channel must exist before this notification is
        // posted.
        NotificationCompat.Builder playerNotificationBuilder = new NotificationCompat.Builder(getContext(), NOTIFICATION_ID)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setSmallIcon(R.drawable.ic_music_note_white_24dp)
        .setColor(MainActivity.accentColor)
        .setContentTitle(titleToDisplay)
        .setContentText(artistToDisplay)
        .setLargeIcon(cover);
        androidx.media.app.NotificationCompat.MediaStyle notificationMediaStyle;
        // Outside car mode the notification gets a tap action and buttons; in car mode it has
        // neither.
        if (!MyAndroidAutoMusicService.isCarModeActive(getContext())) {
        playerNotificationBuilder.setContentIntent(pendingIntent);
        // Ends as the index of the play/pause button in the compact view. Favorite with one
        // channel gives favorite 0, play 1, so 1. Favorite with several channels gives prev 1,
        // play 2, next 3, so 2. Without favorite, the count is 0 for one channel and 1 for several
        // channels or a podcast.
        int actionCounter = 0;
        // What action buttons are available
        if ((RadioTelveniaApplication.currentPodcast==null) && RadioTelveniaApplication.getAppConfig().isFavoritesEnabled()) {
            playerNotificationBuilder.addAction(iconFavorite, iconTitleFavorite, pendingRemoteActionFavoriteIntent);
            actionCounter++;
        }
        // A live stream with at most one channel gets a single play/pause button; a podcast or
        // several channels get previous, play/pause and next.
        if ((RadioTelveniaApplication.currentPodcast==null) && RadioTelveniaApplication.getAppConfig().getChannels().size() <= 1) {
            playerNotificationBuilder.addAction(iconPausePlay, iconTitlePausePlay, pendingRemoteActionPausePlayIntent);
        } else {
            playerNotificationBuilder
            .addAction(R.drawable.ic_skip_previous_32dp, "PREV", pendingRemoteActionPrevIntent)
            .addAction(iconPausePlay, iconTitlePausePlay, pendingRemoteActionPausePlayIntent)
            .addAction(R.drawable.ic_skip_next_32dp, "NEXT", pendingRemoteActionNextIntent);
            actionCounter++;
        }
        // Podcasts get no volume button.
        if (RadioTelveniaApplication.currentPodcast==null) {
            playerNotificationBuilder.addAction(iconVolume, iconTitleVolume, pendingRemoteActionVolumeIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            notificationMediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(actionCounter);

        } else {
            notificationMediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(actionCounter)
            .setMediaSession(mediaSession.getSessionToken());
         }
        } else {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              notificationMediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
           } else {
             notificationMediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                 .setMediaSession(mediaSession.getSessionToken());
           }
        }
        playerNotificationBuilder.setStyle(notificationMediaStyle);
        builtNotification = playerNotificationBuilder.build();
        // Clears the default sound, vibration and light flags on the built notification.
        builtNotification.defaults = 0;

        return builtNotification;
    }

    //Notification ID
    static final String NOTIFICATION_ID = "667";

    private static Context getContext() {
        return appContext;
    }
    public static int getStreamHandle() {
        return streamHandle;
    }

    /**
     * Stopped and paused both count as paused, so a stalled channel counts as playing.
     */
    public static boolean isPaused() {
        int status = BASS.BASS_ChannelIsActive(getStreamHandle());
      return (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED);
    }

    /**
     * Always opens the first configured channel's stream in the video activity, whatever
     * currentUrl holds, together with the tag URL.
     */
    private static void launchVideo(String tagUrl) {
        PlayVideoActivity.launch(MainActivity.getInstance(), RadioTelveniaApplication.getAppConfig().getChannels().get(0).streamUrl, tagUrl, "audio");
     }

    /**
     * Takes the URL on the caller's thread, then checks and opens on a new thread, so the stream
     * open and its callbacks run off the caller. Each call makes its own thread; the generation
     * check in openStream decides between overlapping opens.
     */
    public void playMusic() {
        final String url = String.valueOf(currentUrl);
        final Thread playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int status = BASS.BASS_ChannelIsActive(streamHandle);
                StreamOpener streamOpener = new StreamOpener(url);
                // Only two states act: stopped opens a new stream and paused resumes. Any other
                // state leaves the channel alone.
                if (status == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(logTag, "playMusic play");
                    streamOpener.openStream();
                } else if (status == BASS.BASS_ACTIVE_PAUSED) {
                    Log.d(logTag, "playMusic resume");
                    streamOpener.resumeStream();
                }
            }
        });
        playThread.start();
    }

    /**
     * Same as playMusicService(true), so video may be launched instead of audio.
     */
    public void playDefault() {
        playMusicService(true);
    }

    /**
     * Null or empty URLs are ignored. Otherwise it stores the URL, may launch video instead, logs
     * an analytics event, and plays either directly when the service runs or by starting
     * PlayService.
     */
    public void playStream(String streamUrl, boolean allowVideo) {
        if (streamUrl!=null && !streamUrl.equals("")) {
            currentUrl = streamUrl;
            // Video wins only outside car mode, when the caller allows it, when localized config
            // enables it, and when a tag URL exists for podcast or live mode.
            if (!MyAndroidAutoMusicService.isCarModeActive(appContext) && allowVideo && LocalizedStrings.isVideoEnabled()) {
                String tagUrl = LocalizedStrings.get(PlayFragment.isPodcastMode() ? "audio_on_demand" : "audio_live");
                if (tagUrl!=null && !tagUrl.equals("")) {
                    // Posted 250 ms later on the main looper; the method returns before any audio
                    // work, so no audio plays.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> launchVideo(tagUrl), 250L);
                    return;
                }
            }
        // Podcast plays log the podcast title, and live plays log the current view title; podcast
        // mode expects a non-null currentPodcast.
        if (PlayFragment.isPodcastMode()) {
            Bundle params = new Bundle();
            params.putString("title", RadioTelveniaApplication.currentPodcast.title);
            RadioTelveniaApplication.logEventWithParams("PODCAST_play", params);
        } else {
            Bundle params = new Bundle();
            params.putString("ViewTitle", PlayFragment.currentTitle);
            RadioTelveniaApplication.logEventWithParams("ONAIR_play_audio_stream",params);
        }
        // When the service already runs, plays at once; otherwise the service's onStartCommand
        // will call playMusic.
        if (serviceActive) {
            playMusic();
        } else {
            // On API 26 and up, startForegroundService obliges the service to call startForeground
            // soon after, which onStartCommand does.
            Thread serviceStarter = new Thread(new Runnable() {
                @Override
                public void run() {
                 if (appContext != null) {
                    try {
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        appContext.startForegroundService(new Intent(appContext, PlayService.class));
                       } else {
                        appContext.startService(new Intent(appContext, PlayService.class));
                       }
                    } catch(IllegalStateException e) {
                        // Starting a service can throw IllegalStateException when the app may not
                        // start it at this moment; nothing plays, so the error is shown and the
                        // player reset.
                        Log.e(logTag, e.toString());
                        showError(appContext.getString(R.string.cant_play_error_msg));
                        callbacks.onReset();
                    }
                   }
                  }
              });
            serviceStarter.start();
            }
        }
    }

    /**
     * The flag is passed as playStream's allowVideo, so false requests audio only: reconnects pass
     * false and playDefault passes true.
     */
    public void playMusicService(boolean isLive) {
        Log.d(logTag,"playMusicService 1 "+currentUrl);
        // Falls back to the current channel's URL only when none was set; with neither, nothing
        // plays.
        if (currentUrl==null) {
            if (PlayFragment.currentChannel!=null) {
                currentUrl = PlayFragment.currentChannel.streamUrl;
            }
        }
        Log.d(logTag,"playMusicService 2 "+currentUrl);
        if (currentUrl != null) {
            playStream(currentUrl,isLive);
        }
    }

    /**
     * When notifications are enabled in config, posts the notification and pushes the same title,
     * artist and album to car-mode or Bluetooth targets.
     */
    public void updateNotification(){
        try {
            if (RadioTelveniaApplication.getAppConfig().isNotificationEnabled()) {
                Notification notification = buildNotification();
                // The channel id string is parsed as the integer notification id, the same id
                // startForeground uses, so this replaces the foreground notification.
                notificationManager.notify(Integer.valueOf(NOTIFICATION_ID), notification);
                String songTitle;
                String songArtist;
                if (PlayFragment.currentSong!=null) {
                    songTitle=PlayFragment.currentSong.title;
                } else {
                    songTitle=PlayFragment.currentTitle;
                }
                if (PlayFragment.currentSong!=null) {
                    songArtist=PlayFragment.currentSong.artist;
                } else {
                    songArtist=PlayFragment.defaultArtist;
                }
                String albumTitle;
                // The album is the current title, or the app name when that title is empty;
                // currentTitle must not be null.
                if (!PlayFragment.currentTitle.equals("")) {
                    albumTitle = PlayFragment.currentTitle;
                } else {
                    albumTitle = RadioTelveniaApplication.getAppConfig().getAppName();
                }
                if (MyAndroidAutoMusicService.isCarModeActive(getContext())) {
                    Log.d(logTag, "IsCarUiMode 6a true");
                    updateAndroidAutoInfo(songArtist, songTitle, albumTitle);
                } else {
                    Log.d(logTag, "IsCarUiMode 6b false");
                    notifyBluetoothChange(songTitle, songArtist, albumTitle);
                }
            }
        }
        catch (IllegalArgumentException err) {
            // Any IllegalArgumentException above is logged and not rethrown.
            Log.e(logTag, err.toString());
        }
    }

    /**
     * Opens or resumes one URL on playMusic's worker thread. Both paths start stall polling,
     * request focus, fire the start callbacks and broadcast startforeground to PlayService.
     */
    public class StreamOpener {
        String url;

        StreamOpener(String streamUrl){
           url = streamUrl;
        }

        public void openStream() {
            final int generation;
            synchronized (lock) {
                // Taking the number first lets a later open mark this one stale. For example,
                // opens A and B get 1 and 2; if A's create returns after B started, 1 != 2, so A
                // frees its own handle.
                generation = ++mStreamGeneration;
            }
            // Frees whatever stream streamHandle names before the new open begins.
            BASS.BASS_StreamFree(streamHandle);
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.setBuffering(false);
                   if (PlayFragment.isPodcastMode()) {
                       callbacks.onTitleChanged();
                   }
                }
            });
            Log.d(logTag,"OpenUrl step12 play "+url);
            // Both modes report download status and let the stream free itself; only live streams
            // add block mode.
            int flags = PlayFragment.isPodcastMode() ? BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE : BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE;
            // Runs on the worker because the call can take as long as the connection attempt; the
            // generation is passed as user data.
            final int localHandle = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, generation);
           // Logged on every open, whether it succeeded or not.
           Log.e(logTag, "BASS Error: " + BASS.BASS_ErrorGetCode());
           synchronized (lock) {
            // a newer request replaced this one while the stream was opening
            if (generation != mStreamGeneration) {
                // Only a non-zero handle needs freeing, since 0 means the open failed.
                if (localHandle != 0) {
                    BASS.BASS_StreamFree(localHandle);
                }
                return;
            }
            // Only the newest open publishes its handle, and only inside the lock.
            streamHandle = localHandle;
           }
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            // On a failed open, the message depends on connectivity and mode: no network, podcast
            // unavailable, or radio offline. Playback is then stopped.
            if (streamHandle == 0) {
               String message = appContext.getString(R.string.cant_play_error_msg) + "\n\n" +
               (!BitmapLoader.isConnected(appContext) ? (appContext.getString(R.string.splash_dialog_check_connection_msg)) : (PlayFragment.isPodcastMode() ? appContext.getString(R.string.podcast_not_available_msg) : appContext.getString(R.string.radio_offline_msg)));
                showError(message);
                stopPlayback();
            } else {
                // Starts the stall poller 100 ms later on the handler's looper; it keeps posting
                // itself while the channel buffers.
                handler.postDelayed(stallCheckTask, 100);
                // Three metadata-style syncs all go to metaSyncProc; the stall, end and download
                // syncs each go to their own proc.
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, 66304, 0, metaSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSyncProc, 0);
                // false plays from the current position instead of restarting.
                BASS.BASS_ChannelPlay(streamHandle, false);
                PlayFragment.isTransitioning = false;
                requestAudioFocus();
                // In car mode onPlaying fires here too, before the stall poller's first check.
                if (MyAndroidAutoMusicService.isCarModeActive(appContext)) {
                    callbacks.onPlaying();
                } 
                callbacks.onPlaybackStarted();
                // PlayService's receiver answers by calling startForeground with a freshly built
                // notification.
                Intent intent = new Intent("com.telvenia.donboscomadagascar.playservice").setAction("com.telvenia.donboscomadagascar.startforeground");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }

        /**
         * Reuses the current streamHandle without bumping the generation; the syncs set when it was
         * opened still hold, so none is set again.
         */
        public void resumeStream() {
            callbacks.setBuffering(false);
            if (PlayFragment.isPodcastMode()) {
                callbacks.onTitleChanged();
            }
            Log.d(logTag,"OpenUrl step12 resume "+url);
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            // Same failure handling as in openStream.
            if (streamHandle == 0) {
                 String message = appContext.getString(R.string.cant_play_error_msg) + "\n\n" +
                (!BitmapLoader.isConnected(appContext) ? (appContext.getString(R.string.splash_dialog_check_connection_msg)) : (PlayFragment.isPodcastMode() ? appContext.getString(R.string.podcast_not_available_msg) : appContext.getString(R.string.radio_offline_msg)));
                showError(message);
                stopPlayback();
            } else {
                // Restarts stall polling, which ended when it last saw the channel paused.
                handler.postDelayed(stallCheckTask, 100);
                BASS.BASS_ChannelPlay(streamHandle, false);
                PlayFragment.isTransitioning = false;
                requestAudioFocus();
                if (MyAndroidAutoMusicService.isCarModeActive(appContext)) {
                    callbacks.onPlaying();
                }
                callbacks.onPlaybackStarted();
                Intent intent = new Intent("com.telvenia.donboscomadagascar.playservice").setAction("com.telvenia.donboscomadagascar.startforeground");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * Only stores the URL; the next playMusic or playMusicService call uses it.
     */
    public void setUrlStream(String streamUrl) {
        Log.d(logTag, "setUrlStream 1 " + streamUrl);
        currentUrl = streamUrl;
    }

    /**
     * Service that starts playback when started and enters or leaves the foreground on local
     * broadcasts from MyBass; binding returns null.
     */
    public static class PlayService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();

        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                Log.d(logTag,"play step 8");
                // Set before playing, so playStream calls from here on go straight to playMusic.
                serviceActive = true;
                // Starts playMusic's worker before going foreground, so the open runs alongside
                // startForeground.
                playFromInstance();
                Log.d(logTag,"play step 10 "+NOTIFICATION_ID);
                foregroundActive = true;
                // The notification shows the playback state at this moment; the startforeground
                // broadcast rebuilds it once play begins.
                startForeground(Integer.valueOf(NOTIFICATION_ID), buildNotification());
                IntentFilter foregroundFilter = new IntentFilter();
                foregroundFilter.addAction("com.telvenia.donboscomadagascar.startforeground");
                foregroundFilter.addAction("com.telvenia.donboscomadagascar.stopforeground");
                // Unregistered first, so repeated start commands leave one registration.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundReceiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(foregroundReceiver, foregroundFilter);
            } catch (NullPointerException | ForegroundServiceStartNotAllowedException err) {
                // A null static instance or a refused foreground start ends here; serviceActive is
                // cleared so the next playStream starts the service again.
                Log.e(logTag, "PlayService onStartCommand " + err.toString());
                serviceActive = false;
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundReceiver);
            super.onDestroy();
        }

        /**
         * Handles stopforeground from stopPlaybackAndExit and startforeground from StreamOpener.
         */
        final BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.telvenia.donboscomadagascar.stopforeground")) {
                    Log.d(logTag,"stopMusicService 1");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // DETACH leaves the notification visible after leaving the foreground; the
                        // older call removes it.
                        stopForeground(Service.STOP_FOREGROUND_DETACH);
                    } else {
                        stopForeground(true);
                    }
                    // The service stops itself unless, on API 26 and up, it was already out of the
                    // foreground; either way foregroundActive ends false.
                    if (!foregroundActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d(logTag,"stopMusicService 2b");
                    } else {
                        Log.d(logTag,"stopMusicService 2a");
                        stopSelf();
                    }
                    foregroundActive = false;
                } else if (intent.getAction().equals("com.telvenia.donboscomadagascar.startforeground")) {
                    try {
                        Log.d(logTag,"PlayService 1");
                        // Rebuilt on each broadcast so the notification matches the new playback
                        // state.
                        startForeground(Integer.valueOf(NOTIFICATION_ID), buildNotification());
                        foregroundActive = true;
                    } catch(NumberFormatException|ForegroundServiceStartNotAllowedException err) {
                        Log.e(logTag, err.toString());
                    }
                }
            }
        };

    }

    /**
     * WorkManager entry that starts playback through the static instance; it reports success as
     * soon as playMusic has started its thread.
     */
    public class BackupWorker extends Worker {

        public BackupWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            Log.d(logTag,"play step 8a");
            playFromInstance();
            return Result.success();
        }
    }

    /**
     * Logs the message with the last BASS error code, but passes the callback only the message.
     */
    void showError(String error) {
        String message = String.format(appContext.getString(R.string.error_code_log_msg), error, BASS.BASS_ErrorGetCode());

        Log.e(logTag, message);
        callbacks.showError(error);
    }

    /**
     * Stops without cancelling the notification.
     */
    public void stopPlayback() {
       stopPlaybackAndExit(false);
    }

    /**
     * Stops the channel, releases focus as described below, resets the UI through callbacks,
     * clears serviceActive and asks PlayService to leave the foreground.
     */
    public void stopPlaybackAndExit(boolean exit) {
        BASS.BASS_ChannelStop(streamHandle);
        // Focus is given back, unless a transient loss stopped playback: its gain restarts it.
        if (!transientFocusLoss) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        callbacks.onPlaybackStopped();
        callbacks.onReset();
        serviceActive = false;
        String playIntent = "com.telvenia.donboscomadagascar.playservice";
        String stopForegroundAction = "com.telvenia.donboscomadagascar.stopforeground";
        Intent intent = new Intent(playIntent).setAction(stopForegroundAction);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        // With exit set, the notification is cancelled 200 ms later, which leaves time for the
        // stop broadcast to be handled.
        if (exit) {
           new Handler().postDelayed(new Runnable() {
                  public void run() {
                     cancelNotification();
                  }
              }, 200);
        }
    }

    /**
     * Static, so it needs no instance; a NullPointerException is logged instead of thrown.
     */
    public static void cancelNotification() {
       try {
           NotificationManagerCompat.from(appContext).cancel(Integer.parseInt(NOTIFICATION_ID));
       } catch (NullPointerException err) {
           Log.e(logTag, err.toString());
       }
    }

    /**
     * Pauses without freeing the stream and keeps focus and foreground; the next playMusic sees
     * the channel paused and resumes the same handle.
     */
    public void pausePlayback() {
        BASS.BASS_ChannelPause(streamHandle);
        callbacks.onPlaybackStopped();
        callbacks.onReset();
    }

    /**
     * Must run before notifications are posted. On API 26 and up it registers a low-importance
     * channel named after the app, with NOTIFICATION_ID as its id.
     */
    public void createNotificationChannel() {
        notificationManager = NotificationManagerCompat.from(appContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String channelName = RadioTelveniaApplication.getAppConfig().getAppName();
                String channelDescription = RadioTelveniaApplication.getAppConfig().getAppDescription();
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (NullPointerException err) {
                // The channel stays unregistered when this exception occurs.
                Log.e(logTag, err.toString());
            }
        }
    }

    public String getUrl() {
        return currentUrl;
    }

    /**
     * Sets up notifications, volumes, BASS and its network settings, then builds stallCheckTask;
     * it must run before the first play.
     */
    public void init() {

        createNotificationChannel();

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        //init BASS on the default device at 44100 Hz
        if (!BASS.BASS_Init(-1 , 44100, 131072)) {
            // If BASS is already initialized, returns at once and skips the network settings,
            // plugins, autoplay check and stallCheckTask below.
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                return;
            }
            //error init BASS
            String message = appContext.getString(R.string.cant_initialize_error_msg) + "\n\n" +
            (appContext.getString(R.string.splash_dialog_check_connection_msg));
            showError(message);
            callbacks.onReset();
            return;
        }

        // Remote config may carry a BASSConfig object. For example, one holding only NetBuffer
        // 30000 keeps prebuffer 20 and sets the buffer to 30000; a missing object keeps 20 and
        // 25000.
        JSONObject config = RadioTelveniaApplication.getAppConfig().remoteConfig.getJson();
        JSONObject bassConfig = config.optJSONObject("BASSConfig");
        int netPrebuffer = 20;
        int netBuffer = 25000;
        if (bassConfig!=null) {
            netPrebuffer = bassConfig.optInt("NetPrebuffer", 20);
            netBuffer = bassConfig.optInt("NetBuffer", 25000);
        }
        Log.d(logTag,"step1 Init2 - netPrebuffer: "+netPrebuffer+" - netBuffer: "+netBuffer);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
        BASS.BASS_SetConfig(60, 1);
        // Prebuffer is a percentage of the buffer, and the buffer length is in milliseconds, so 20
        // and 25000 wait for 5 seconds of data before playing.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, netPrebuffer); //20
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, netBuffer); //25000
        // Sent as the HTTP User-Agent on stream requests.
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, "TelveniaApp/Android");
        //Add BASS plugins
        BASS.BASS_PluginLoad("libbasshls.so", 0);
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);
        // Runs the cold-start autoplay check once BASS is configured and plugins are loaded.
        callbacks.autoPlayCheck(1);

        //Calculate buffer and info display
        stallCheckTask = new Runnable() {
            // A channel that stays stalled is polled every 50 ms. When the count passes 200, about
            // 10 seconds after the open, the task stops and replays the URL.
            public void run() {

                // Stopped or paused resets the UI and counter; playing reports state and metadata;
                // any other state counts toward the stall limit.
                int status = BASS.BASS_ChannelIsActive(streamHandle);

                if (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED) {
                    Log.d(logTag, "mtimer step2 " +  status);
                    callbacks.onReset();
                    mStallCount = 0;
                } else if (status == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(logTag, "mtimer step3 " + status);
                    callbacks.onPlaying();
                    mStallCount = 0;
                    callbacks.onMetadataUpdate();
                } else {
                    Log.d(logTag, "mtimer step4a buffering active " + status);
                    // Reads the state again; if the channel has begun playing since the first
                    // read, buffering is not shown.
                    if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(logTag, "mtimer step4b buffering active " + status);
                        callbacks.setBuffering(true);
                    }
                    //Check if play is starving for a too long wait time consider broken connection.
                    mStallCount++;
                    Log.d(logTag,"mtimer step4c mStallCount " + mStallCount);
                    if (mStallCount <= 200) {
                        // Find status in 50ms
                        handler.postDelayed(stallCheckTask, 50);
                    } else {
                        // Restart playback
                        mStallCount = 0;
                        // Stops, then replays the current URL with video disabled, as the end
                        // sync's reconnect does.
                        stopPlayback();
                        playMusicService(false);
                    }
                }
            }
        };
    }
}
