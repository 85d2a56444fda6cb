/*
 * Builds the app's menu screen: a grid of cards, each opening one content section of the radio
 * app, with each card shown or hidden by whether the application singleton holds that section's
 * configuration. onCreateView wires all cards, colours them from MainActivity's static colours and
 * hooks click and TV focus handlers. Navigation goes through showFragment, which swaps fragments
 * inside the parent fragment's menu_wrapper_anchor container. After visibility is settled, a
 * bitmask of the available sections decides whether one section is opened at once. The host
 * activity must implement RadioTelveniaInterface; the callback it provides is used by click
 * handlers and onResume.
 */
package app.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.interfaces.RadioTelveniaInterface;
import app.utils.BitmapLoader;
import app.models.RadioChannel;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DefaultMenuFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DefaultMenuFragment extends Fragment {
    /**
     * Log tag; also used by showFragment when a transaction fails.
     */
    public static final String TAG = DefaultMenuFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreate; newInstance puts no arguments, so with that factory both
     * fields below stay null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments bundle in onCreate and not read anywhere else in this class.
     */
    private String firstArg;
    private String secondArg;

    View rootView;
    /**
     * The nine menu entries each have a card, an inner layout, a label and an icon, all looked up
     * in onCreateView; the frequencies entry is handled with local variables instead.
     */
    CardView channelsCard, lastSongsCard, planningCard, newsCard, podcastCard,
            htmlCard, videoPodcastCard, jsonFeed1Card, jsonFeed2Card;
    LinearLayout channelsLayout, lastSongsLayout, planningLayout, newsLayout,
            podcastLayout, htmlLayout, videoPodcastLayout, jsonFeed1Layout,
            jsonFeed2Layout;
    AppCompatTextView channelsLabel, lastSongsLabel, planningLabel, newsLabel,
            podcastLabel, htmlLabel, videoPodcastLabel, jsonFeed1Label,
            jsonFeed2Label;
    AppCompatImageView channelsIcon, lastSongsIcon, planningIcon, newsIcon,
            podcastIcon, htmlIcon, videoPodcastIcon, jsonFeed1Icon,
            jsonFeed2Icon;

    /**
     * Host activity cast in onAttach and cleared in onDetach, so handlers that use it assume the
     * fragment is attached.
     */
    private RadioTelveniaInterface callback;
    /**
     * Shared by all nine cards; on TV the focused card's first child gets the focus colour and
     * gets the normal menu background back when focus leaves.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Outside TV mode focus changes leave the look unchanged.
            if (MainActivity.isTv()) {
                // Casts the card to ViewGroup and takes child 0, so each card must have at least
                // one child or getChildAt returns null.
                View child = ((ViewGroup) v).getChildAt(0);

                if (hasFocus) {
                    child.setBackgroundColor(MainActivity.focusColor);
                } else {
                    // Restores the same background onCreateView gives each inner layout.
                    child.setBackground(BitmapLoader.getMenuItemBackground());
                }
            }
        }
    };


    /**
     * Every card click goes through here, so the opened screen is put on the back stack and the
     * back key returns to the previous content.
     */
    private void openFragment(Fragment fragment) {
        showFragment(fragment, true);
    }

    /**
     * Swaps the given fragment into the parent fragment's menu_wrapper_anchor container, so this
     * fragment must be nested in a parent fragment; with no parent nothing happens.
     */
    private void showFragment(Fragment fragment, boolean canGoBack) {
        if (getParentFragment() != null) {
            try {
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                // The tag and the back-stack name are both the fragment's class simple name, e.g.
                // "NewsFragment".
                transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                // The automatic openings in onCreateView pass false, so back does not return to an
                // empty container.
                if (canGoBack) {
                    transaction.addToBackStack(fragment.getClass().getSimpleName());
                }
                transaction.commit();
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise.toString());
            }
        }
    }

    /**
     * Run from a delayed Handler post for the podcast-only case; unlike the other automatic
     * openings this goes through openFragment, so it adds a back-stack entry.
     */
    private void openDefaultFragment() {
        openFragment(PodcastCategoryFragment3.newInstance());
    }

    /**
     * Creates a new instance of this fragment.
     * @return A new instance of fragment DefaultMenuFragment.
     */
    public static DefaultMenuFragment newInstance() {
        // Creates the fragment with no arguments bundle.
        return new DefaultMenuFragment();
    }

    /**
     * Fails fast when the host activity cannot serve as the callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            callback = (RadioTelveniaInterface) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    /**
     * Copies the two string arguments only when an arguments bundle exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Inflates the menu, styles every card, attaches click handlers, sets visibility from the
     * application's section configuration and may open a section straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // Card views receive focus and click handlers.
        channelsCard = (CardView) rootView.findViewById(R.id.menu_channels_card_view);
        lastSongsCard = (CardView) rootView.findViewById(R.id.menu_last_songs_card_view);
        planningCard = (CardView) rootView.findViewById(R.id.menu_planning_card_view);
        newsCard = (CardView) rootView.findViewById(R.id.menu_news_card_view);
        podcastCard = (CardView) rootView.findViewById(R.id.menu_podcast_card_view);
        htmlCard = (CardView) rootView.findViewById(R.id.menu_html_card_view);
        videoPodcastCard = (CardView) rootView.findViewById(R.id.menu_video_podcast_card_view);
        jsonFeed1Card = (CardView) rootView.findViewById(R.id.menu_jsonfeed1_card_view);
        jsonFeed2Card = (CardView) rootView.findViewById(R.id.menu_jsonfeed2_card_view);

        // Inner layouts carry the menu item background, and on TV their focus highlight through
        // focusListener.
        channelsLayout = (LinearLayout) rootView.findViewById(R.id.menu_channels_layout_view);
        lastSongsLayout = (LinearLayout) rootView.findViewById(R.id.menu_last_songs_layout_view);
        planningLayout = (LinearLayout) rootView.findViewById(R.id.menu_planning_layout_view);
        newsLayout = (LinearLayout) rootView.findViewById(R.id.menu_news_layout_view);
        podcastLayout = (LinearLayout) rootView.findViewById(R.id.menu_podcast_layout_view);
        htmlLayout = (LinearLayout) rootView.findViewById(R.id.menu_html_layout_view);
        videoPodcastLayout = (LinearLayout) rootView.findViewById(R.id.menu_video_podcast_layout_view);
        jsonFeed1Layout = (LinearLayout) rootView.findViewById(R.id.menu_jsonfeed1_layout_view);
        jsonFeed2Layout = (LinearLayout) rootView.findViewById(R.id.menu_jsonfeed2_layout_view);

        // Icons are tinted with menuItemColor using SRC_IN, which keeps the icon's shape and
        // replaces its colours.
        channelsIcon = (AppCompatImageView) rootView.findViewById(R.id.menu_channels_imageview);
        lastSongsIcon = (AppCompatImageView) rootView.findViewById(R.id.menu_last_songs_imageview);
        planningIcon = (AppCompatImageView) rootView.findViewById(R.id.menu_planning_imageview);
        newsIcon = (AppCompatImageView) rootView.findViewById(R.id.menu_news_imageview);
        podcastIcon = (AppCompatImageView) rootView.findViewById(R.id.menu_podcast_imageview);
        htmlIcon = (AppCompatImageView) rootView.findViewById(R.id.menu_html_imageview);
        videoPodcastIcon = (AppCompatImageView) rootView.findViewById(R.id.menu_video_podcast_imageview);
        jsonFeed1Icon = (AppCompatImageView) rootView.findViewById(R.id.menu_jsonfeed1_imageview);
        jsonFeed2Icon = (AppCompatImageView) rootView.findViewById(R.id.menu_jsonfeed2_imageview);
        channelsLabel = (AppCompatTextView) rootView.findViewById(R.id.menu_channels_textview);
        lastSongsLabel = (AppCompatTextView) rootView.findViewById(R.id.menu_last_songs_textview);
        planningLabel = (AppCompatTextView) rootView.findViewById(R.id.menu_planning_textview);
        newsLabel = (AppCompatTextView) rootView.findViewById(R.id.menu_news_textview);
        podcastLabel = (AppCompatTextView) rootView.findViewById(R.id.menu_podcast_textview);
        htmlLabel = (AppCompatTextView) rootView.findViewById(R.id.menu_html_textview);
        videoPodcastLabel = (AppCompatTextView) rootView.findViewById(R.id.menu_video_podcast_textview);
        jsonFeed1Label = (AppCompatTextView) rootView.findViewById(R.id.menu_jsonfeed1_textview);
        jsonFeed2Label = (AppCompatTextView) rootView.findViewById(R.id.menu_jsonfeed2_textview);

        // Each layout gets its own getMenuItemBackground call.
        channelsLayout.setBackground(BitmapLoader.getMenuItemBackground());
        lastSongsLayout.setBackground(BitmapLoader.getMenuItemBackground());
        planningLayout.setBackground(BitmapLoader.getMenuItemBackground());
        newsLayout.setBackground(BitmapLoader.getMenuItemBackground());
        podcastLayout.setBackground(BitmapLoader.getMenuItemBackground());
        htmlLayout.setBackground(BitmapLoader.getMenuItemBackground());
        videoPodcastLayout.setBackground(BitmapLoader.getMenuItemBackground());
        jsonFeed1Layout.setBackground(BitmapLoader.getMenuItemBackground());
        jsonFeed2Layout.setBackground(BitmapLoader.getMenuItemBackground());

        channelsIcon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        lastSongsIcon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        planningIcon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        newsIcon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        podcastIcon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        htmlIcon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        videoPodcastIcon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        jsonFeed1Icon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);
        jsonFeed2Icon.setColorFilter(MainActivity.menuItemColor, PorterDuff.Mode.SRC_IN);

        // One listener instance serves every card; it looks at the view it is given to find which
        // card changed.
        channelsCard.setOnFocusChangeListener(focusListener);
        lastSongsCard.setOnFocusChangeListener(focusListener);
        planningCard.setOnFocusChangeListener(focusListener);
        newsCard.setOnFocusChangeListener(focusListener);
        podcastCard.setOnFocusChangeListener(focusListener);
        htmlCard.setOnFocusChangeListener(focusListener);
        videoPodcastCard.setOnFocusChangeListener(focusListener);
        jsonFeed1Card.setOnFocusChangeListener(focusListener);
        jsonFeed2Card.setOnFocusChangeListener(focusListener);

        // Labels share the icon colour; some labels are replaced below with titles from the
        // section configuration.
        channelsLabel.setTextColor(MainActivity.menuItemColor);
        lastSongsLabel.setTextColor(MainActivity.menuItemColor);
        planningLabel.setTextColor(MainActivity.menuItemColor);
        newsLabel.setTextColor(MainActivity.menuItemColor);
        podcastLabel.setTextColor(MainActivity.menuItemColor);
        htmlLabel.setTextColor(MainActivity.menuItemColor);
        videoPodcastLabel.setTextColor(MainActivity.menuItemColor);
        jsonFeed1Label.setTextColor(MainActivity.menuItemColor);
        jsonFeed2Label.setTextColor(MainActivity.menuItemColor);

        // Channels card: asks the host for the fragment at TAB_CHANNELS, casts it to PlayFragment
        // and shows its channels dialog; a null result does nothing.
        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayFragment playFragment = (PlayFragment) callback.getTabFragment(MainActivity.TAB_CHANNELS);
                if (playFragment != null) {
                    playFragment.showChannelsDialog(v);
                }
            }
        });

        // The last-songs card opens ChannelsFragment, the same fragment chosen when last songs is
        // the only section available.
        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openFragment(ChannelsFragment.newInstance());
            }
        });

        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(PlanningSchedule.newInstance());
            }
        });

        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(NewsFragment.newInstance());
            }
        });

        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(PodcastCategoryFragment3.newInstance());
            }
        });

        htmlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is visible only when getHtmlSection returned non-null while the view
                // was being built.
                RadioChannel radioChannel = RadioTelveniaApplication.getInstance().getHtmlSection();

                // URLs containing "youtube.com/" go to the host's YouTube handler; any other URL,
                // or a null one, is opened in a WebFragment with the section title.
                if (radioChannel.url != null && radioChannel.url.contains("youtube.com/")) {
                    callback.openYoutubeLink(radioChannel.url);
                } else {
                    openFragment(WebFragment.newInstance(radioChannel.url, radioChannel.title));
                }
            }
        });

        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(PodcastVideoCategoryFragment.newInstance());
            }
        });

        jsonFeed1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each JSON feed card passes its own channel, read at click time, to the same
                // JsonFeedFragment.
                openFragment(JsonFeedFragment.withChannel(RadioTelveniaApplication.getInstance().getJsonFeed1()));
            }
        });

        jsonFeed2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(JsonFeedFragment.withChannel(RadioTelveniaApplication.getInstance().getJsonFeed2()));
            }
        });

        // Each available section sets one bit; a single available section is opened directly
        int availableSections = 0;
        // Last songs needs a non-null config with a non-null, non-empty url; the other sections
        // below only need a non-null config.
        if (RadioTelveniaApplication.getInstance().getLastSongs() != null
                && RadioTelveniaApplication.getInstance().getLastSongs().url != null
                && !RadioTelveniaApplication.getInstance().getLastSongs().url.equals("")) {
            lastSongsCard.setVisibility(View.VISIBLE);
            availableSections |= 0x1;
        } else {
            lastSongsCard.setVisibility(View.GONE);
        }
        // Bits: 0x1 last songs, 0x2 planning, 0x4 news, 0x8 podcast, 0x10 html, 0x20 video
        // podcast, 0x40 feed 1, 0x80 feed 2.
        if (RadioTelveniaApplication.getInstance().getPlanning() != null) {
            planningCard.setVisibility(View.VISIBLE);
            availableSections |= 0x2;
        } else {
            planningCard.setVisibility(View.GONE);
        }
        if (RadioTelveniaApplication.getInstance().getNews() != null) {
            newsCard.setVisibility(View.VISIBLE);
            availableSections |= 0x4;
        } else {
            newsCard.setVisibility(View.GONE);
        }

        // Sections with their own title in the configuration use it as the card label instead of
        // the layout's text.
        if (RadioTelveniaApplication.getInstance().getPodcast() != null) {
            podcastCard.setVisibility(View.VISIBLE);
            podcastLabel.setText(RadioTelveniaApplication.getInstance().getPodcast().title);
            availableSections |= 0x8;
        } else {
            podcastCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getHtmlSection() != null) {
            htmlCard.setVisibility(View.VISIBLE);
            htmlLabel.setText(RadioTelveniaApplication.getInstance().getHtmlSection().title);
            availableSections |= 0x10;
        } else {
            htmlCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getVideoPodcast() != null) {
            videoPodcastCard.setVisibility(View.VISIBLE);
            videoPodcastLabel.setText(RadioTelveniaApplication.getInstance().getVideoPodcast().title);
            availableSections |= 0x20;
        } else {
            videoPodcastCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getJsonFeed1() != null) {
            jsonFeed1Card.setVisibility(View.VISIBLE);
            jsonFeed1Label.setText(RadioTelveniaApplication.getInstance().getJsonFeed1().title);
            availableSections |= 0x40;
        } else {
            jsonFeed1Card.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getJsonFeed2() != null) {
            jsonFeed2Card.setVisibility(View.VISIBLE);
            jsonFeed2Label.setText(RadioTelveniaApplication.getInstance().getJsonFeed2().title);
            availableSections |= 0x80;
        } else {
            jsonFeed2Card.setVisibility(View.GONE);
        }

        // The channels card shows only on TV with more than one channel, and sets no bit, so it
        // never affects the automatic opening.
        if (RadioTelveniaApplication.getInstance().getChannels().size() > 1 && MainActivity.isTv()) {
            channelsCard.setVisibility(View.VISIBLE);
        } else {
            channelsCard.setVisibility(View.GONE);
        }

        // The frequencies section opens FrequencyFragment like the other cards; it never opens on its own.
        CardView frequenciesCard = (CardView) rootView.findViewById(R.id.menu_frequencies_card_view);
        // Frequencies entry gets the same background and label colour as the others but no icon
        // tint and no focus listener, and sets no bit.
        rootView.findViewById(R.id.menu_frequencies_layout_view).setBackground(BitmapLoader.getMenuItemBackground());
        ((AppCompatTextView) rootView.findViewById(R.id.menu_frequencies_textview)).setTextColor(MainActivity.menuItemColor);
        // Visible only when a frequency channel is configured.
        frequenciesCard.setVisibility(RadioTelveniaApplication.getInstance().getFrequencyChannel() != null ? View.VISIBLE : View.GONE);
        frequenciesCard.setOnClickListener(v -> openFragment(FrequencyFragment.newInstance()));

        // Matches the whole mask exactly, so it fires only when one section is present. Example:
        // planning alone gives 0x2 and opens PlanningSchedule; planning plus news gives 0x6, which
        // matches no case, so the menu stays as is. Masks 0x10, 0x40 and 0x80 have no case either.
        switch (availableSections) {
            case 0x1:
                showFragment(ChannelsFragment.newInstance(), false);
                break;
            case 0x2:
                showFragment(PlanningSchedule.newInstance(), false);
                break;
            case 0x4:
                showFragment(NewsFragment.newInstance(), false);
                break;
            case 0x8:
                // The podcast-only case posts openDefaultFragment to this thread's looper and runs
                // it 1000 ms later instead of committing at once.
                new Handler().postDelayed(this::openDefaultFragment, 1000);
                break;
            case 0x20:
                showFragment(PodcastVideoCategoryFragment.newInstance(), false);
                break;
        }

        return rootView;
    }

    /**
     * Drops the host reference; after this, callback-based handlers would hit a null callback.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, set again on the next onAttach.
        callback = null;
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the shared title view from the activity layout, so that layout must contain
        // main_textview_title.
        AppCompatTextView title = (AppCompatTextView)
                getActivity().findViewById(R.id.main_textview_title);
        int activeTabPosition = callback.getCurrentTabPosition();
        // Sets the menu title only while the menu tab is active, leaving the title alone when this
        // fragment resumes under another tab.
        if (activeTabPosition == MainActivity.TAB_MENU) {
            title.setText(R.string.tab_menu_name);
        }
    }
}
