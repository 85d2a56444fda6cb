package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.interfaces.RadioTelveniaInterface;

/**
 * Tab container whose child fragment manager hosts menu screens under menu_wrapper_anchor. Other
 * fragments push onto it through callback.getTabFragment(menuTabPosition).
 */
public class MenuWrapperFragment extends Fragment {

	public static final String TAG = MenuWrapperFragment.class.getSimpleName();

	private String firstArgument;
	private String secondArgument;

	private RadioTelveniaInterface callback;

	View rootView;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return a new instance of fragment MenuWrapperFragment.
	 */
	public static MenuWrapperFragment newInstance() {
		return new MenuWrapperFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Failing at attach time keeps callback non-null until onDetach clears it.
		if (context instanceof RadioTelveniaInterface) {
			callback = (RadioTelveniaInterface) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement RadioTelveniaInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			firstArgument = getArguments().getString("param1");
			secondArgument = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);
		// A recreated view shows the screens the child manager still holds; none is added again.
		if(getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) != null) return rootView;

		Fragment fragment;

		// Menu types 1, 2, 3 and 5 start with PlanningSchedule on normal screens and DefaultMenuFragment
		// on large ones. Type 4 starts with PodcastCategoryFragment. Any other value uses
		// DefaultMenuFragment.
		int menuType = RadioTelveniaApplication.getInstance().getMenuConfig().menuType;
		if(menuType == 1 || menuType == 2 || menuType == 3 || menuType == 5) {
			if(!MainActivity.isLargeLayout()) fragment = PlanningSchedule.newInstance();
			else fragment = DefaultMenuFragment.newInstance();
			getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
		} else if(menuType == 4) {
			fragment = PodcastCategoryFragment.newInstance(null);
			getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
		}
		else {
			fragment = DefaultMenuFragment.newInstance();
			getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
		}

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

}
