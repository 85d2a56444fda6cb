/*
 * Shows one podcast, picked by index from a list given in the arguments: its cover, title and
 * description. Tapping the cover acts on the podcast's content: audio goes to the play tab, a
 * YouTube video opens as a URL, another video starts PlayVideoActivity, and a podcast with only a
 * link opens that link. Delayed actions check that the fragment is still attached before they run.
 * podcastList and podcastIndex are static, so the last created instance sets them for all.
 */
package app.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;

import app.models.Podcast;

import app.utils.BitmapLoader;
import app.utils.LocalizedStrings;

public class PodcastDetailsFragment extends Fragment {

    public static final String TAG = PodcastDetailsFragment.class.getSimpleName();

    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private LinearLayout detailsLayout;
    private FrameLayout overlayLayout;

    private AppCompatImageView coverImageView;
    private AppCompatImageView playImageView;
    private AppCompatTextView titleView;
    private AppCompatTextView descriptionView;

    private LinearLayout focusLayer;

    private View rootView;
    private Podcast podcast;
    /**
     * Static and overwritten by each instance's onCreate, so it always holds the list of the last
     * created details screen.
     */
    public static ArrayList<Podcast> podcastList;

    public static Integer podcastIndex = 0;

    private RadioXdevelInterface hostInterface;

    /**
     * Starts the video player with the media URL and the localized "video_on_demand" string.
     */
    private void playVideo() {

        PlayVideoActivity.start(getContext(), podcast.media,
                LocalizedStrings.get("video_on_demand"));

    }

    /**
     * Stops current audio, marks the play screen as playing, then starts the podcast after a
     * delay. If the progress lock is held, the start waits 1100 ms; if it was free, the probe
     * releases it at once and the delay is 0. The play tab fragment must exist, as it is cast and
     * used without a null check.
     */
    private void playAudioPodcast(final Podcast podcast) {

        final PlayFragment playFragment =
                (PlayFragment) MainActivity.getInstance().
                        findFragment(MainActivity.playTabTag);

        MyBass.instance.stopPlayback();
        playFragment.wasPlaying = true;

        long startDelay = 0;

        if (!playFragment.progressLock.tryLock()) {
            // The lock is already held, wait longer before starting playback.
            startDelay = 1100;
        } else {
            // Release the lock that was previously acquired.
            playFragment.progressLock.unlock();
        }

        // The Handler posts to the current thread's looper, so the playback calls run later on
        // that thread.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                // The screen was left before this ran: nothing is started.
                if (hostInterface == null) {
                    return;
                }

                RadioTelveniaApplication.currentPodcast = podcast;
                playFragment.setVideoMode(false);
                hostInterface.showTab(MainActivity.playTabTag);
                hostInterface.startPlayback();

            }

        }, startDelay);

    }

    /**
     * Stops any audio and video first when the play screen exists. YouTube URLs go to the host's
     * openUrl; any other video starts after 250 ms, and only while the fragment still has a
     * context. The fragment's own podcast field is read here; the click handler passes that same
     * object.
     */
    private void playVideoPodcast(Podcast podcast) {

        final PlayFragment playFragment =
                (PlayFragment) MainActivity.getInstance().
                        findFragment(MainActivity.playTabTag);

        if (playFragment != null) {
            MyBass.instance.stopPlayback();
            playFragment.stopVideo();
        }

        if (this.podcast.media.contains("youtube.com")) {
            hostInterface.openUrl(this.podcast.media);
        } else {

            final PodcastDetailsFragment podcastDetailsFragment = this;

            new Handler().postDelayed(new Runnable() {

                public void run() {

                    if (podcastDetailsFragment.getContext() != null) {
                        podcastDetailsFragment.playVideo();
                    }

                }

            }, 250);

        }

    }

    public PodcastDetailsFragment() { }

    /**
     * The index must lie within the list, since onCreate fetches that element directly.
     */
    public static PodcastDetailsFragment newInstance(ArrayList<Podcast> podcastList,
                                                     Integer index) {

        PodcastDetailsFragment fragment = new PodcastDetailsFragment();

        final Bundle args = new Bundle();

        args.putSerializable(ARG_PARAM2, podcastList);
        args.putInt(ARG_PARAM3, index);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof RadioXdevelInterface) {
            hostInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.podcastList = (ArrayList<Podcast>) getArguments().getSerializable(ARG_PARAM2);
            this.podcastIndex = getArguments().getInt(ARG_PARAM3, 0);
            if (this.podcastList != null) {
                // An index outside the list throws IndexOutOfBoundsException here.
                this.podcast = this.podcastList.get(this.podcastIndex);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_details, container, false);
        detailsLayout = rootView.findViewById(R.id.podcast_details_main_layout);
        overlayLayout = rootView.findViewById(R.id.podcast_details_overlay);
        coverImageView = rootView.findViewById(R.id.podcast_details_cover_imageview);
        playImageView = rootView.findViewById(R.id.podcast_details_play_imageview);
        titleView = rootView.findViewById(R.id.podcast_details_title_textview);
        descriptionView = rootView.findViewById(R.id.podcast_details_description_textview);
        focusLayer = rootView.findViewById(R.id.podcast_details_focus_layer);

        titleView.setTextColor(MainActivity.textColor);
        descriptionView.setTextColor(MainActivity.textColor);

        // On TV only, the focus layer shows the focus drawable while the cover has focus; 0
        // removes it.
        coverImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (MainActivity.isTv()) {
                    focusLayer.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
                }

            }

        });

        if (podcast != null) {

            titleView.setText(podcast.title);

            // Strips U+FFFC, the object replacement character that stands for embedded objects
            // such as images, along with the blank lines before it.
            if (!podcast.description.equals("")) {
                descriptionView.setText(BitmapLoader.htmlToText(podcast.description)
                        .replaceAll("\\n\\n\\uFFFC", "")
                        .replaceAll("\\uFFFC", ""));
            } else {
                // Without a description the title and cover are centered in the layout.
                detailsLayout.setGravity(Gravity.CENTER);
                descriptionView.setVisibility(View.GONE);
            }

            try {

                // Picasso rejects an empty path with IllegalArgumentException; the default cover
                // is then set directly instead.
                Picasso.with(getContext())
                        .load(podcast.image)
                        .transform(BitmapLoader.getCoverTransformation())
                        .placeholder(new BitmapDrawable(getResources(),
                                RadioTelveniaApplication.getInstance().getDefaultCover()))
                        .into(coverImageView);

            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
                coverImageView.setImageBitmap(RadioTelveniaApplication.getInstance().getDefaultCover());
            }

            Log.d(TAG, "mPodcast.media " + podcast.media +
                    " mPodcast.link " + podcast.link + " mPodcast.image " + podcast.image);

            // Media takes priority over the link; the literal "null" counts as empty, as does "".
            if (!podcast.media.equals("") && !podcast.media.equals("null")) {

                coverImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (podcast.type.contains("video")) {
                            playVideoPodcast(podcast);
                        } else {
                            playAudioPodcast(podcast);
                        }

                    }

                });

            } else if (!podcast.link.equals("") && !podcast.link.equals("null")) {

                // A link-only podcast gets a touch icon in place of the play icon.
                playImageView.setImageResource(R.drawable.ic_touch_app_24dp);

                coverImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Opens the link after 250 ms, and only if the fragment is still attached
                        // by then.
                        new Handler().postDelayed(new Runnable() {

                            public void run() {

                                if (hostInterface != null) {
                                    hostInterface.openUrl(podcast.link);
                                }

                            }

                        }, 250);

                    }

                });

            }

        }

        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        hostInterface = null;

    }

    @Override
    public void onPause() {

        super.onPause();

        // Hides the activity's back button while paused; onResume shows it again.
        final AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {

        super.onResume();

        final AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);

    }

}
