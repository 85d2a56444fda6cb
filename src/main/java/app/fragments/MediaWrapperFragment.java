/*
 * Hosts the media tab's content in its media_wrapper_anchor container, choosing the full media
 * screen or the contact dashboard from the app's mediaLayout setting. The child fragment manager
 * keeps whichever screen was placed there, and anything later pushed into the same container, so
 * on view recreation nothing is added again. The host activity must implement
 * RadioXdevelInterface, checked in onAttach.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

public class MediaWrapperFragment extends Fragment {

    public static final String TAG = MediaWrapperFragment.class.getSimpleName();

    /**
     * Keys read in onCreate; newInstance sets no arguments, so title and subtitle stay null
     * through it.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String title;
    private String subtitle;

    View rootView;

    private RadioXdevelInterface hostInterface;

    public MediaWrapperFragment() {
        // Required empty public constructor
    }

    public static MediaWrapperFragment newInstance() {

        MediaWrapperFragment fragment = new MediaWrapperFragment();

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
    public void onDetach() {

        super.onDetach();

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);

        // A recreated view shows the screens the child manager still holds; none is added again.
        if (getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor) != null) {
            return rootView;
        }

        final Fragment mediaFragment;

        final String fragmentTag;

        final int mediaLayout = RadioTelveniaApplication.getInstance().getSettings().mediaLayout;

        // The value 4 selects the contact dashboard; any other value selects MediaFragment.
        if (mediaLayout != 4) {
            mediaFragment = MediaFragment.newInstance();
        } else {
            mediaFragment = DashboardKissFragment.newInstance();
        }

        // For the dashboard this equals DashboardKissFragment.TAG, since both use the simple class
        // name.
        fragmentTag = mediaFragment.getClass().getSimpleName();

        // This runs on the first view creation, placing the content at media_wrapper_anchor, the
        // container DashboardKissFragment's selfie listener also targets.
        getChildFragmentManager().beginTransaction().replace(R.id.media_wrapper_anchor,
                mediaFragment, fragmentTag).addToBackStack(fragmentTag).commit();

        return rootView;

    }

}
