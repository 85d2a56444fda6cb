/*
 * Keeps the podcast screens in its child fragment manager, so pushes and back presses stay inside
 * this tab. On the first view creation it places the category list in the anchor and records it on
 * the back stack. Later creations find the anchor already filled and leave it as it is.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;

/**
 * Tab container whose child fragment manager hosts podcast screens under podcast_wrapper_anchor.
 * It starts with the podcast categories; other fragments push onto it.
 */
public class PodcastWrapperFragment extends Fragment {

	public static final String TAG = PodcastWrapperFragment.class.getSimpleName();

	View rootView;

	public static PodcastWrapperFragment newInstance() {
		return new PodcastWrapperFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_podcast_wrapper, container, false);
		// A recreated view shows the screens the child manager still holds; none is added again.
		if(getChildFragmentManager().findFragmentById(R.id.podcast_wrapper_anchor) != null) return rootView;
		// The class's simple name is used as both the tag and the back-stack entry name, so this
		// screen can be found, or popped to, by that name.
		Fragment fragment = PodcastCategoryFragment3.newInstance();
		getChildFragmentManager().beginTransaction().replace(R.id.podcast_wrapper_anchor, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
		return rootView;
	}
}
