/*
 * Loads a page in an in-app WebView and sets the activity's title bar from the fragment arguments.
 * newInstance stores url and title in the arguments, and onCreate reads them back into fields.
 * onCreateView then loads url. onResume writes title and shows the back button, which onPause
 * hides again.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;

/**
 * Shows the page at url in a WebView, with title in the title bar.
 */
public class WebFragment extends Fragment {

	public static final String TAG = WebFragment.class.getSimpleName();

	/**
	 * Bundle keys shared by newInstance and onCreate; both must use these same constants.
	 */
	private static final String ARG_URL = "param1";
	private static final String ARG_TITLE = "param2";

	private String url;
	private String title;

	View rootView;

	public static WebFragment newInstance(String url, String title) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, url and title stay null: no page loads and the title text is set to
		// null.
		if (getArguments() != null) {
			url = getArguments().getString(ARG_URL);
			title = getArguments().getString(ARG_TITLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_web, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.web_webview);
		// Links open inside the same view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The arguments are read in onCreate, which runs before this method, so url is already set
		// here; a null url leaves the WebView blank.
		if (url != null) webView.loadUrl(url);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
		((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(title);
	}

	@Override
	public void onPause() {
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}
}
