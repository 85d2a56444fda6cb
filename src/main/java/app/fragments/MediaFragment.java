/*
 * Builds a list of up to five named social links from the application's social channel and shows
 * them as plain text rows, or the empty view when there are none. addLink fills names and urls
 * together, so index i of one matches index i of the other. A tap opens urls at the tapped
 * position through the host activity. onAttach requires the activity to implement
 * RadioXdevelInterface and onDetach drops it, so taps after detach do nothing.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

import app.models.RadioChannel;
import interfaces.RadioXdevelInterface;

/**
 * The social channel's links as a plain list; a row opens its link.
 */
public class MediaFragment extends Fragment {

	public static final String TAG = MediaFragment.class.getSimpleName();

	private RadioXdevelInterface hostInterface;

	View rootView;

	public static MediaFragment newInstance() {
		return new MediaFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RadioXdevelInterface) {
			hostInterface = (RadioXdevelInterface) context;
		} else {
			// Failing at attach means every later use can count on the host having that type.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_media, container, false);
		// Parallel lists; addLink is the only writer and adds to both or to neither.
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<String> urls = new ArrayList<>();
		RadioChannel socialLinks = RadioTelveniaApplication.getInstance().getSocialChannel();
		if (socialLinks != null) {
			addLink(names, urls, "Facebook", socialLinks.getFacebookUrl());
			addLink(names, urls, "Instagram", socialLinks.getInstagramUrl());
			addLink(names, urls, "YouTube", socialLinks.getYoutubeUrl());
			addLink(names, urls, "Twitter", socialLinks.getTwitterUrl());
			addLink(names, urls, "TikTok", socialLinks.getTiktokUrl());
		}
		ListView listView = (ListView) rootView.findViewById(R.id.media_links_listview);
		// The empty view shows while the adapter has no rows, for example when the social channel
		// is null.
		listView.setEmptyView(rootView.findViewById(R.id.media_empty_textview));
		listView.setAdapter(new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (hostInterface != null) hostInterface.openUrl(urls.get(position));
			}
		});
		return rootView;
	}

	private static void addLink(ArrayList<String> names, ArrayList<String> urls, String name, String url) {
		// Skips null, empty and the literal text "null", so such links get no row and the two
		// lists stay aligned.
		if (!TextUtils.isEmpty(url) && !url.equals("null")) {
			names.add(name);
			urls.add(url);
		}
	}
}
