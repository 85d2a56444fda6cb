/*
 * Builds a dashboard of contact buttons for the media tab: a WhatsApp button first, then the
 * social channel's dashboard buttons in order, then a selfie button, each inflated from one button
 * layout into a flexbox. Each button's type string picks its icon in getIconResId and its click
 * listener in getClickListener, two switches that must list the same types. Social listeners read
 * socialLinks and call the host's social helper at click time, so onCreateView must load
 * socialLinks before addKissButtons runs. The host activity must implement RadioXdevelInterface,
 * which onAttach enforces, and the selfie button also needs a parent fragment whose child manager
 * owns media_wrapper_anchor.
 */
package app.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;

import app.models.DashboardButtonItem;
import app.models.RadioChannel;

public class DashboardKissFragment extends Fragment {

    public static final String TAG = DashboardKissFragment.class.getSimpleName();

    /**
     * Keys read back in onCreate; newInstance sets no arguments, so through it title and subtitle
     * stay null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Loaded in onCreateView before the buttons are built; every social listener reads it again
     * when clicked.
     */
    RadioChannel socialLinks;

    View rootView;

    private String title;
    private String subtitle;

    private RadioXdevelInterface hostInterface;

    /**
     * On TV only, highlights the parent of the focused button with the rounded focus drawable;
     * resource 0 removes the background again on focus loss.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (MainActivity.isTv()) {
                final View parent = (View) v.getParent();

                parent.setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }

        }

    };

    public static DashboardKissFragment newInstance() {
        DashboardKissFragment fragment = new DashboardKissFragment();

        return fragment;
    }

    public DashboardKissFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Every listener below goes through hostInterface, so a host without the interface fails
        // here, at attach time, instead of at the first click.
        if (context instanceof RadioXdevelInterface) {
            hostInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }

    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Cleared on detach; the click listeners read it when they run, so they rely on the
        // fragment still being attached.
        hostInterface = null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString(ARG_PARAM1);
            subtitle = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * Returns the drawable for a button type, or -1 for a type not listed; addKissButtons calls it
     * only for types getClickListener knows, so -1 never reaches setImageResource there. The name
     * must be non-null, because a switch on a null String throws NullPointerException.
     */
    private int getIconResId(String iconName) {

        int resId = -1;

        switch (iconName) {

            case "facebook":
                resId = R.drawable.ic_contact_facebook;
                break;

            case "instagram":
            // Both spellings map to the same icon; getClickListener accepts the same pair.
            case "instragram":
                resId = R.drawable.ic_contact_instagram_3;
                break;

            case "youtube":
                resId = R.drawable.ic_contact_youtube_2;
                break;

            case "twitter":
                resId = R.drawable.ic_contact_twitter;
                break;

            case "tiktok":
                resId = R.drawable.ic_contact_tiktok_2;
                break;

            case "whatsapp":
                resId = R.drawable.ic_dashboard_whatsapp;
                break;

            case "selfie":
                resId = R.drawable.ic_ms_camera_fill;
                break;
            default:
                break;
        }

        return resId;

    }

    View.OnClickListener facebookClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Passes both the page id and the URL from the channel to the helper.
            hostInterface.getSocialHelper().openFacebook(socialLinks.getFacebookId(), socialLinks.getFacebookUrl());

        }

    };

    View.OnClickListener tiktokClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            hostInterface.getSocialHelper().openTiktok(socialLinks.getTiktokUrl());

        }

    };

    View.OnClickListener twitterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            hostInterface.getSocialHelper().openTwitter(socialLinks.getTwitterUrl());

        }

    };

    View.OnClickListener youtubeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            hostInterface.getSocialHelper().openYoutube(socialLinks.getYoutubeUrl());

        }

    };

    View.OnClickListener instagramClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            hostInterface.getSocialHelper().openInstagram(socialLinks.getInstagramUrl());

        }

    };

    View.OnClickListener whatsappClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Unlike the other social buttons, it takes no value from socialLinks.
            hostInterface.getSocialHelper().openWhatsapp();

        }

    };

    /**
     * Logs the event, then swaps SelfieFragment into the parent's media_wrapper_anchor and adds it
     * to the back stack, so Back returns to this dashboard. getParentFragment is null for a
     * fragment that isn't nested, and the next line would then throw.
     */
    View.OnClickListener selfieClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            RadioTelveniaApplication.logEvent("MEDIA_selfie");

            final Fragment parent = getParentFragment();

            final FragmentManager parentFragmentManager = parent.getChildFragmentManager();
            final FragmentTransaction transaction = parentFragmentManager.beginTransaction();

            transaction.replace(R.id.media_wrapper_anchor,
                    SelfieFragment.newInstance(),
                    SelfieFragment.TAG).addToBackStack(SelfieFragment.TAG).commit();

        }

    };

    /**
     * Returns null for any type not listed; addKissButtons reads null as "hide this button".
     */
    private View.OnClickListener getClickListener(String iconName) {

        View.OnClickListener listener = null;

        switch (iconName) {

            case "facebook":
                listener = facebookClickListener;
                break;

            case "instagram":
            case "instragram":
                listener = instagramClickListener;
                break;

            case "youtube":
                listener = youtubeClickListener;
                break;

            case "twitter":
                listener = twitterClickListener;
                break;

            case "tiktok":
                listener = tiktokClickListener;
                break;

            case "whatsapp":
                listener = whatsappClickListener;
                break;

            case "selfie":
                listener = selfieClickListener;
                break;
            default:
                break;

        }

        return listener;

    }

    /**
     * Adds one view per list entry with a non-empty value, in list order. Example: channel buttons
     * facebook (value set), twitter (value ""), blog (value set) yield whatsapp, facebook, blog,
     * selfie; twitter is skipped and blog is added with its button hidden, as blog has no
     * listener.
     */
    private void addKissButtons(LayoutInflater inflater) {

        View view;
        FrameLayout button;
        TextView textView;
        AppCompatImageView imageView;
        AppCompatImageView arrowView;

        final FlexboxLayout scrollLayout =
                rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);

        ArrayList<DashboardButtonItem> buttonItems = new ArrayList<>();

        // The list is still empty, so index 0 is the same as appending; WhatsApp always comes
        // first.
        buttonItems.add(0, DashboardButtonItem.DashboardButtonBuilder.withType("whatsapp")
                .value("whatsapp").label(getString(R.string.contact_whatsapp_to_live)).build());

        buttonItems.addAll(socialLinks.getDashboardButtons());

        buttonItems.add(DashboardButtonItem.DashboardButtonBuilder.withType("selfie")
                .value("selfie").label(getString(R.string.photo_dialog_take_a_photo)).
                        build());

        DashboardButtonItem itemData;
        String iconName;
        String buttonLabel;

        for (int i = 0; i < buttonItems.size(); i++) {

            itemData = buttonItems.get(i);

            // An entry with no value gets no view at all, so it uses no slot in the layout.
            if (itemData.value == null || itemData.value.equals("")) continue;

            // Inflated without attaching so its layout params come from the flexbox; addView at
            // the end of the loop attaches it.
            view = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout,
                    scrollLayout, false);

            button = view.findViewById(R.id.dashboard_kisskiss_button_layout);
            imageView = view.findViewById(R.id.button_icon);
            arrowView = view.findViewById(R.id.button_arrow);
            textView = view.findViewById(R.id.button_textview);

            View.OnClickListener listener = getClickListener(itemData.type);

            if (listener != null) {
                // The tag is the list index, which also counts skipped entries, so tags can have
                // gaps.
                button.setTag(i);
                button.setOnClickListener(listener);
                button.setOnFocusChangeListener(focusListener);

                iconName = itemData.type;
                imageView.setImageResource(getIconResId(iconName));
                imageView.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
                // Tints the icon's background drawable with the text color; the button layout must
                // give button_icon a background, or getBackground returns null.
                imageView.getBackground().setColorFilter(MainActivity.textColor, PorterDuff.Mode.SRC_IN);
            } else {
                // Only the button is hidden; the inflated view is still added and its label is
                // still set below.
                button.setVisibility(View.GONE);

            }

            // Falls back to the type when the label is null or empty, then uppercases it: label ""
            // with type "tiktok" shows "TIKTOK".
            buttonLabel = (itemData.label == null || itemData.label.equals("")) ?
                    itemData.type : itemData.label;
            textView.setText(buttonLabel.toUpperCase());
            textView.setTextColor(MainActivity.textColor);

            scrollLayout.addView(view);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);

        // Read fresh on each view creation, before buttons are built, since addKissButtons
        // dereferences it.
        socialLinks = RadioTelveniaApplication.getInstance().getSocialChannel();

        addKissButtons(inflater);

        return rootView;

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

        Log.d(TAG, "onResume");

    }

}
