/*
 * Shows one schedule entry, passed in as a serialized PlanningItem together with a day code.
 * newInstance puts both into the arguments, onCreate reads them back, and onCreateView fills the
 * image, title, time line, hosts and description from them. With no item the text views stay
 * empty. onResume shows the back button and the item's title in the activity, and onPause hides
 * the button again.
 */
package app.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;

import java.text.DateFormatSymbols;
import java.util.Arrays;

import app.models.PlanningItem;

/**
 * One programme of the schedule: image, title, day and hours, hosts and description.
 */
public class PlanningDetailFragment extends Fragment {

	public static final String TAG = PlanningDetailFragment.class.getSimpleName();

	/**
	 * Argument keys; newInstance and onCreate must use the same ones.
	 */
	private static final String ARG_ITEM = "param1";
	private static final String ARG_DAY = "param2";

	/**
	 * Day codes in Calendar.DAY_OF_WEEK order, as PlayFragment.getDayKey gives them.
	 */
	private static final String[] DAY_CODES = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

	private PlanningItem item;
	private String day;

	View rootView;

	public static PlanningDetailFragment newInstance(PlanningItem item, String day) {
		PlanningDetailFragment fragment = new PlanningDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ITEM, item);
		args.putString(ARG_DAY, day);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Read from the arguments, which the fragment keeps, so the values are still there
			// when it is recreated.
			item = (PlanningItem) getArguments().getSerializable(ARG_ITEM);
			day = getArguments().getString(ARG_DAY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_planning_detail, container, false);
		AppCompatImageView imageView = (AppCompatImageView) rootView.findViewById(R.id.planning_detail_imageview);
		AppCompatTextView titleView = (AppCompatTextView) rootView.findViewById(R.id.planning_detail_title_textview);
		AppCompatTextView timeView = (AppCompatTextView) rootView.findViewById(R.id.planning_detail_time_textview);
		AppCompatTextView hostsView = (AppCompatTextView) rootView.findViewById(R.id.planning_detail_hosts_textview);
		AppCompatTextView descriptionView = (AppCompatTextView) rootView.findViewById(R.id.planning_detail_description_textview);
		titleView.setTextColor(MainActivity.textColor);
		timeView.setTextColor(MainActivity.textColor);
		hostsView.setTextColor(MainActivity.textColor);
		descriptionView.setTextColor(MainActivity.textColor);
		// With no item, the views keep only their colours and layout defaults.
		if (item == null) return rootView;

		// Falls back to fallbackImageUrl when imageUrl is null or empty; with neither, the
		// launcher icon is set directly.
		String imageUrl = !TextUtils.isEmpty(item.imageUrl) ? item.imageUrl : item.fallbackImageUrl;
		if (!TextUtils.isEmpty(imageUrl))
			Picasso.with(getContext()).load(imageUrl).placeholder(R.drawable.grey_background).error(R.mipmap.ic_launcher).into(imageView);
		else
			imageView.setImageResource(R.mipmap.ic_launcher);
		titleView.setText(item.title);
		// "mon" shows as the weekday's name in the device's language.
		int dayIndex = Arrays.asList(DAY_CODES).indexOf(day);
		// getWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7) and its entry 0 is
		// empty, hence the +1. "mon" is index 1 in DAY_CODES and reads getWeekdays()[2]. An
		// unknown or null day gives -1 and an empty name.
		String dayName = dayIndex >= 0 ? DateFormatSymbols.getInstance().getWeekdays()[dayIndex + 1] : "";
		// The string resource takes the day name, the start and the end, in that order.
		timeView.setText(getString(R.string.planning_detail_time, dayName, item.startTime, item.endTime));
		hostsView.setText(item.hosts);
		descriptionView.setText(item.description);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
		// With no item, the activity title is left as it was.
		if (item != null)
			((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(item.title);
	}

	@Override
	public void onPause() {
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}
}
