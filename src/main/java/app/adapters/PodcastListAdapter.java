/*
 * Binds a list of podcasts to rows that show the title, the description as plain text and an
 * image. A tap pushes PodcastDetailsFragment into the menu wrapper's child container with the
 * whole list and the tapped position. It is added to the back stack, so back returns here. The
 * list is held by reference, and setPodcasts replaces it whole.
 */
package app.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;

import app.fragments.MenuWrapperFragment;
import app.fragments.PodcastDetailsFragment;
import app.interfaces.RadioTelveniaInterface;
import app.models.Podcast;
import app.utils.BitmapLoader;
import app.utils.ImageTransformations;

/**
 * List of the podcasts of one category in the menu tab. A row opens the podcast's details.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.PodcastViewHolder> {

	private ArrayList<Podcast> podcasts;
	private final RadioTelveniaInterface host;

	public PodcastListAdapter(ArrayList<Podcast> podcasts, RadioTelveniaInterface host) {
		this.podcasts = podcasts;
		this.host = host;
	}

	public void setPodcasts(ArrayList<Podcast> podcasts) {
		this.podcasts = podcasts;
		notifyDataSetChanged();
	}

	@Override
	public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_podcast_item, parent, false);
		return new PodcastViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final PodcastViewHolder holder, int position) {
		holder.bind(podcasts.get(position));
		// Set again on each bind because holders are recycled. The position is read at tap time
		// through getAdapterPosition.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a host the tap is ignored.
				if (null == host) return;
				MenuWrapperFragment fragment = (MenuWrapperFragment) host.findFragment(MainActivity.MENU_FRAGMENT);
				fragment.getChildFragmentManager().beginTransaction()
						.replace(R.id.menu_wrapper_anchor, PodcastDetailsFragment.newInstance(podcasts, holder.getAdapterPosition()), PodcastDetailsFragment.TAG)
						.addToBackStack(PodcastDetailsFragment.TAG).commit();
			}
		});
	}

	@Override
	public int getItemCount() {
		return podcasts.size();
	}

	public class PodcastViewHolder extends RecyclerView.ViewHolder {

		final View root;
		final AppCompatImageView thumbnail;
		final AppCompatTextView titleView;
		final AppCompatTextView contentView;

		PodcastViewHolder(View view) {
			super(view);
			root = view;
			thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
			titleView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
			contentView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);
			titleView.setTextColor(MainActivity.textColor);
			contentView.setTextColor(MainActivity.textColor);
		}

		void bind(Podcast podcast) {
			titleView.setText(podcast.title);
			// The description goes through BitmapLoader.htmlToText and is trimmed of surrounding
			// whitespace before it is shown.
			contentView.setText(BitmapLoader.htmlToText(podcast.description).trim());
			// Prefers the full image, unlike CategoryAdapter, which prefers the thumbnail; the
			// thumbnail is used when imageUrl is null or empty.
			String imageUrl = !TextUtils.isEmpty(podcast.imageUrl) ? podcast.imageUrl : podcast.thumbnailUrl;
			// Both branches set an image, so a recycled holder never keeps another podcast's
			// picture. With a url, Picasso shows grey while loading and the launcher icon on
			// failure.
			if (!TextUtils.isEmpty(imageUrl))
				Picasso.with(root.getContext())
						.load(imageUrl)
						.transform(ImageTransformations.transformation())
						.placeholder(R.drawable.grey_background)
						.error(R.mipmap.ic_launcher)
						.into(thumbnail);
			else
				thumbnail.setImageResource(R.mipmap.ic_launcher);
		}
	}
}
