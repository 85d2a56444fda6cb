/*
 * Lists podcast episodes and turns a tap into one of several actions: audio playback, video
 * playback, a details page, a nested episode list, or a video URL. Rows are read from
 * visibleEpisodes, which updateEpisodes replaces in place. For audio, the adapter stops the
 * current stream, stores the list and index for PodcastDetailsFragment, and switches to the play
 * fragment after a delay that depends on whether the play fragment's progress lock is free. For
 * video, it stops audio and video first, then hands the URL either to the host or to
 * PlayVideoActivity.
 */
package app.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

import interfaces.RadioXdevelInterface;

import app.fragments.MenuWrapperFragment;
import app.fragments.PlayFragment;
import app.fragments.PodcastDetailsFragment;
import app.fragments.PodcastListFragment;
import app.fragments.PodcastWrapperFragment;

import app.models.Podcast;

import app.utils.ImageTransformations;
import app.utils.LocalizedStrings;

/**
 * {@link RecyclerView.Adapter RecyclerView.Adapter} that can display a {@link Podcast}.
 */
public class PodcastEpisodeAdapter extends RecyclerView.Adapter<PodcastEpisodeAdapter.PodcastEpisodeViewHolder> {

    private final ArrayList<Podcast> episodes;
    /**
     * Rows actually shown. The constructor fills it from items, and click handlers read it at
     * click time.
     */
    private ArrayList<Podcast> visibleEpisodes = new ArrayList<>();
    private final RadioXdevelInterface host;

    public PodcastEpisodeAdapter(ArrayList<Podcast> items, RadioXdevelInterface host) {
        this.episodes = items;
        this.host = host;
        PlaybackState2.active = false;
        this.visibleEpisodes.addAll(items);
    }

    @Override
    public PodcastEpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_item, parent, false);

        return new PodcastEpisodeViewHolder(view);
    }

    /**
     * Stops the current playback and marks the play fragment as playing before the switch. The
     * play fragment must exist, since it is used here without a null check.
     */
    private void playAudio(Podcast item) {
        final PlayFragment fragment = (PlayFragment) MainActivity.getInstance().
                findFragment(MainActivity.PLAY_FRAGMENT);
        final Podcast podcast = item;
        MyBass.instance.stopPlayback();
        fragment.wasPlaying = true;
        // Wait in ms when the lock is busy. If tryLock fails the switch runs after 1100 ms; if it
        // succeeds the lock is released at once and the switch is posted with delay 0.
        long delay = 1100;

        // Start at once when no progress update holds the lock
        if (fragment.progressLock.tryLock()) {
            delay = 0;
            fragment.progressLock.unlock();
        }

        // The no-argument Handler uses the calling thread's looper, here the main thread that
        // delivered the click.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // currentPodcast is set before the play fragment is shown and the menu refreshed,
                // so both see the new episode.
                RadioTelveniaApplication.currentPodcast = podcast;
                fragment.setVideoMode(false);
                host.showFragment(MainActivity.PLAY_FRAGMENT);
                host.refreshMenu();
            }
        }, delay);
    }

    private void playVideo(Podcast item) {
        final PlayFragment fragment = (PlayFragment) MainActivity.getInstance().
                findFragment(MainActivity.PLAY_FRAGMENT);
        // Audio and any running video are stopped only when the play fragment exists; the new
        // video starts either way.
        if (null != fragment) {
            MyBass.instance.stopPlayback();
            fragment.stopVideo();
        }

        final Podcast podcast = item;
        // A url containing "youtube.com" goes straight to the host. Any other url starts
        // PlayVideoActivity 250 ms later, titled with the localized "video_on_demand" string.
        if (podcast.url.contains("youtube.com"))
            host.openVideoUrl(podcast.url);
        else {
            Handler handler = new Handler();
            handler.postDelayed(() -> launchVideo(podcast), 250);
        }
    }

    private static void launchVideo(Podcast podcast) {
        PlayVideoActivity.start(MainActivity.getInstance(), podcast.url, LocalizedStrings.get("video_on_demand"));
    }

    @Override
    public void onBindViewHolder(final PodcastEpisodeViewHolder holder, int position) {
        holder.bind(this.visibleEpisodes.get(position));

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null == host) return;

                // The item is reread from visibleEpisodes by the bound position at click time.
                Podcast item = visibleEpisodes.get(position);
                FragmentTransaction transaction = null;
                Fragment fragment;
                String fragmentTag = "";

                // A url with an empty subcategory plays at once: video when type contains
                // "video", else audio. A url with a subcategory opens details. No url but episodes
                // opens the video list. Only a videoUrl opens after 250 ms. Anything else does
                // nothing.
                if (!TextUtils.isEmpty(item.url)) {
                    // Logged for every tap on an episode with a url, including taps that start
                    // playback directly.
                    RadioTelveniaApplication.logEvent("PODCAST_display_details");
                    // subcategory and type must be non-null here, or the click throws
                    // NullPointerException.
                    if (item.subcategory.equals("")) {
                        if (item.type.contains("video")) {
                            playVideo(item);
                            return;
                        }

                        // For audio, the whole list and the episode's place in it are stored in the
                        // statics previous/next skip through, before playback switches.
                        PodcastDetailsFragment.podcastList = visibleEpisodes;
                        PodcastDetailsFragment.podcastIndex = position;
                        playAudio(item);
                        return;
                    }

                    // Details open in the podcast wrapper when the podcast layout is on, and in
                    // the menu wrapper otherwise. host must return the matching wrapper type, or
                    // the cast throws ClassCastException.
                    if (MainActivity.isPodcastLayout()) {
                        fragment = host
                                .findFragment(MainActivity.PODCAST_FRAGMENT);

                        transaction = ((PodcastWrapperFragment)fragment)
                                .getChildFragmentManager().beginTransaction();

                        // The details page receives the shown list and the tapped index.
                        fragment = PodcastDetailsFragment.newInstance(visibleEpisodes, position);
                        fragmentTag = PodcastDetailsFragment.TAG;
                        transaction.replace(R.id.podcast_wrapper_anchor, fragment, fragmentTag);
                    }
                    else {
                        fragment = host
                                .findFragment(MainActivity.MENU_FRAGMENT);

                        transaction = ((MenuWrapperFragment)fragment)
                                .getChildFragmentManager().beginTransaction();
                        fragment = PodcastDetailsFragment.newInstance(visibleEpisodes, position);
                        fragmentTag = PodcastDetailsFragment.TAG;
                        transaction.replace(R.id.menu_wrapper_anchor, fragment, fragmentTag);
                    }
                }

                // VideoOnDemand section
                else if (!item.getEpisodes().isEmpty()) {
                    // getEpisodes() must be non-null here. The nested episodes always open as a
                    // new list in the menu wrapper, whatever the podcast layout mode.
                    RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                    fragment = host
                            .findFragment(MainActivity.MENU_FRAGMENT);

                    transaction = ((MenuWrapperFragment)fragment)
                            .getChildFragmentManager().beginTransaction();
                    fragment = PodcastListFragment.newInstanceWithItems(visibleEpisodes.get(position).getEpisodes());
                    fragmentTag = PodcastListFragment.TAG;
                    transaction.replace(R.id.menu_wrapper_anchor, fragment, fragmentTag);
                }
                else if (!(TextUtils.isEmpty(item.url))) return;

                else if (!TextUtils.isEmpty(item.videoUrl)){
                    RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                    // return if no videoUrl
                    if (item.videoUrl.equals("") || item.videoUrl.equals("null"))
                        return;

                    // Opens the URL 250 ms later through a Handler on the click's thread; the
                    // runnable keeps a reference to item.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            host.openVideoUrl(item.videoUrl);
                        }
                    }, 250);
                    return;
                }
                else
                    return;

                // Reached only from the details branch and the nested-list branch, the two that
                // build a transaction. The back stack entry lets Back return to this list.
                transaction.addToBackStack(fragmentTag).commit();
            }
        });


        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unhandled.
                return false;
            }
        });
    }

    /**
     * Changes the shown list directly and notifies. Call it on the main thread, as RecyclerView
     * requires.
     */
    public void updateEpisodes(ArrayList<Podcast> newItems) {
        this.visibleEpisodes.clear();
        this.visibleEpisodes.addAll(newItems);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleEpisodes.size();
    }

    public class PodcastEpisodeViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;
        Podcast episode;

        PodcastEpisodeViewHolder(View view) {
            super(view);
            root = view;

            // On TV the thumbnail area spans the row width, and the row's children are stacked
            // vertically.
            if (MainActivity.isTv()) {
                View thumbnailLayout = view.findViewById(R.id.item_thumbnail_layout);
                thumbnailLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
            }

            this.thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
            this.titleView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
            this.contentView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);
            titleView.setTextColor(MainActivity.textColor);
            contentView.setTextColor(MainActivity.textColor);
        }

        void bind(Podcast item) {
            this.episode = item;

            // imageUrl must be non-null. An empty value or the text "null" switches to
            // fallbackImageUrl, and an empty fallback shows the launcher icon without a load.
            String imageUrl = this.episode.imageUrl;
            if (imageUrl.equals("") || imageUrl.equals("null"))
                imageUrl = this.episode.fallbackImageUrl;

            if (!Objects.equals(imageUrl, ""))
                Picasso.with(root.getContext())
                        .load(imageUrl)
                        .transform(ImageTransformations.transformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnail);
            else
                thumbnail.setImageResource(R.mipmap.ic_launcher);

            this.titleView.setText(this.episode.title);

            // Uses the short description first, then the long one. Otherwise the text is cleared,
            // so a recycled holder does not show old text.
            if (!TextUtils.isEmpty(this.episode.shortDescription)) {
                this.contentView.setText(this.episode.shortDescription);
            } else if (!TextUtils.isEmpty(this.episode.longDescription)) {
                this.contentView.setText(this.episode.longDescription);
            } else {
                this.contentView.setText("");
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.episode.title + "'";
        }
    }
}
