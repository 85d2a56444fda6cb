/*
 * Starts the system camera through an ACTION_IMAGE_CAPTURE intent and shows the returned
 * thumbnail. The button calls takePhoto, and the result comes back in onActivityResult. That
 * method stores the bitmap in photo and draws it if the view exists. onCreateView draws the stored
 * bitmap again after the view is rebuilt. The activity's back button is shown while the fragment
 * is resumed and hidden on pause.
 */
package app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;

/**
 * Takes a photo with the device's camera app and shows it.
 */
public class SelfieFragment extends Fragment {

	public static final String TAG = SelfieFragment.class.getSimpleName();

	/**
	 * Request code checked in onActivityResult, so only the result of this fragment's own capture
	 * request is used.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	View rootView;
	private AppCompatImageView photoView;
	/**
	 * The last photo taken, kept so the view shows it again when rebuilt.
	 */
	private Bitmap photo;

	public static SelfieFragment newInstance() {
		return new SelfieFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_selfie, container, false);
		photoView = (AppCompatImageView) rootView.findViewById(R.id.selfie_photo_imageview);
		if (photo != null) photoView.setImageBitmap(photo);
		((AppCompatButton) rootView.findViewById(R.id.selfie_take_photo_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}

	private void takePhoto() {
		try {
			// When no app handles the capture intent, the ActivityNotFoundException is only logged
			// and nothing changes on screen.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without EXTRA_OUTPUT the camera app returns a small bitmap under "data".
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			photo = (Bitmap) data.getExtras().get("data");
			// photoView is null until onCreateView has run. photo is kept either way, so the next
			// view shows it.
			if (photoView != null) photoView.setImageBitmap(photo);
		}
	}
}
