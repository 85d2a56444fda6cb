/*
 * Shows each key of a sorted map from category name to podcasts as one row, using the first
 * podcast's image and description. The constructor and setCategories copy the map's keys into
 * categoryNames, so row i is the i-th key in ascending order. A tap passes the whole map and the
 * row's position to PodcastListFragment, which replaces the menu wrapper's child content and is
 * added to the back stack, so back returns to this list.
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
import java.util.TreeMap;

import app.fragments.MenuWrapperFragment;
import app.fragments.PodcastListFragment;
import app.interfaces.RadioTelveniaInterface;
import app.models.Podcast;
import app.utils.BitmapLoader;
import app.utils.ImageTransformations;

/**
 * List of podcast categories in the menu tab. A row opens the podcast list of its category; row
 * positions follow the TreeMap's sorted key order, as PodcastListFragment counts them.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

	/**
	 * Below this many categories the list drops its item spacing.
	 */
	public static final int minItemsForSpacing = 4;

	/**
	 * Kept next to categoryNames because bind looks up podcasts by name and a tap hands the whole
	 * map on.
	 */
	private TreeMap<String, ArrayList<Podcast>> categories;
	private ArrayList<String> categoryNames = new ArrayList<>();
	private final RadioTelveniaInterface host;

	public CategoryAdapter(TreeMap<String, ArrayList<Podcast>> categories, RadioTelveniaInterface host) {
		this.categories = categories;
		// A TreeMap's keys come in ascending order, so with keys "Music" and "News", row 0 is
		// "Music" and row 1 is "News".
		this.categoryNames.addAll(categories.keySet());
		this.host = host;
	}

	public void setCategories(TreeMap<String, ArrayList<Podcast>> categories) {
		this.categories = categories;
		// A new list built from the new map, so the names never lag behind the categories they
		// index.
		this.categoryNames = new ArrayList<>(categories.keySet());
		notifyDataSetChanged();
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_podcast_category_item, parent, false);
		return new CategoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CategoryViewHolder holder, int position) {
		holder.bind(categoryNames.get(position));
		// The listener is set again on every bind because holders are recycled across rows. It
		// reads getAdapterPosition at tap time, not the bound position, so it uses the row's
		// current place in the list.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a host there is no fragment to navigate in, so the tap does nothing.
				if (null == host) return;
				MenuWrapperFragment fragment = (MenuWrapperFragment) host.findFragment(MainActivity.MENU_FRAGMENT);
				fragment.getChildFragmentManager().beginTransaction()
						.replace(R.id.menu_wrapper_anchor, PodcastListFragment.newInstance(categories, holder.getAdapterPosition()), PodcastListFragment.TAG)
						.addToBackStack(PodcastListFragment.TAG).commit();
			}
		});
	}

	@Override
	public int getItemCount() {
		return categoryNames.size();
	}

	public class CategoryViewHolder extends RecyclerView.ViewHolder {

		final View root;
		final AppCompatImageView thumbnail;
		final AppCompatTextView titleView;
		final AppCompatTextView descriptionView;

		CategoryViewHolder(View view) {
			super(view);
			root = view;
			thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_category_thumbnail_imageview);
			titleView = (AppCompatTextView) view.findViewById(R.id.podcast_category_title_textview);
			descriptionView = (AppCompatTextView) view.findViewById(R.id.podcast_category_description_textview);
			titleView.setTextColor(MainActivity.textColor);
			descriptionView.setTextColor(MainActivity.textColor);
		}

		void bind(String category) {
			titleView.setText(category);
			// These resets come first because the holder may be recycled from a row that showed a
			// description or a loaded image. Without them, an empty category would keep the
			// previous row's content.
			descriptionView.setVisibility(View.GONE);
			thumbnail.setImageResource(R.mipmap.ic_launcher);
			// Image and description come from the category's first podcast.
			ArrayList<Podcast> podcasts = categories.get(category);
			// An unknown or empty category keeps the launcher icon and the hidden description.
			if (podcasts == null || podcasts.isEmpty()) return;
			Podcast first = podcasts.get(0);
			// Prefers the thumbnail and falls back to the full image; null and empty strings both
			// count as missing.
			String imageUrl = !TextUtils.isEmpty(first.thumbnailUrl) ? first.thumbnailUrl : first.imageUrl;
			// Picasso shows grey while loading and the launcher icon if the load fails.
			if (!TextUtils.isEmpty(imageUrl))
				Picasso.with(root.getContext())
						.load(imageUrl)
						.transform(ImageTransformations.transformation())
						.placeholder(R.drawable.grey_background)
						.error(R.mipmap.ic_launcher)
						.into(thumbnail);
			if (!TextUtils.isEmpty(first.description)) {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(BitmapLoader.htmlToText(first.description).trim());
			}
		}
	}
}
