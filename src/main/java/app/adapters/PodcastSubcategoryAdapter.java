/*
 * Lists top-level podcast categories from a two-level sorted map: category, then subcategory, then
 * podcasts. Tapping a row opens a JsonFeedFragment with that category's subcategory map. Each row
 * shows the category name and an image from the first podcast of the category's first subcategory.
 * The row layout is chosen from the category count and the channel's tvEnabled flag, then stored
 * in a field that the holder constructor reads. The error drawable is picked once in the
 * constructor, by the same rule as in PodcastCategoryAdapter.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.TreeMap;

import interfaces.RadioXdevelInterface;

import app.fragments.JsonFeedFragment;
import app.fragments.MenuWrapperFragment;
import app.fragments.PodcastWrapperFragment;

import app.models.Podcast;
import app.models.RadioChannel;

import app.utils.ImageTransformations;

public class PodcastSubcategoryAdapter extends RecyclerView.Adapter<PodcastSubcategoryAdapter.PodcastSubcategoryViewHolder> {

    /**
     * Top-level category names in TreeMap key order; adapter positions index this list.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> allCategoryNames = new ArrayList<>();
    private TreeMap<String, TreeMap<String, ArrayList<Podcast>>> categories;
    private final RadioXdevelInterface host;

    private Drawable placeholder;

    private Integer layoutId;

    public static final Integer columnThreshold = 4;

    public PodcastSubcategoryAdapter(TreeMap<String, TreeMap<String, ArrayList<Podcast>>> categories, RadioXdevelInterface host) {
        this.categories = categories;
        this.categoryNames.addAll(categories.keySet());
        this.host = host;
        this.allCategoryNames.addAll(this.categoryNames);

        // For example, 5 categories give the launcher icon, while 2 give the cached app bitmap, or
        // the default bitmap when none is cached. host must be a MainActivity, or the cast throws
        // ClassCastException.
        if (categoryNames.size() >= columnThreshold)
            placeholder = ((MainActivity)host).getResources().getDrawable(R.mipmap.ic_launcher);
        else{
            Bitmap bitmap = RadioTelveniaApplication.getInstance().getCachedBitmap();
            if(null == bitmap)
                bitmap = RadioTelveniaApplication.getInstance().getDefaultBitmap();
            placeholder = new BitmapDrawable(((MainActivity)host).getResources(), bitmap);
        }
    }

    /**
     * placeholder keeps the constructor's choice even if the new count crosses columnThreshold.
     * Call this on the main thread.
     */
    public void updateCategories(TreeMap<String, TreeMap<String, ArrayList<Podcast>>> categories) {
        this.categories = categories;
        this.categoryNames = new ArrayList<>(categories.keySet());
        this.notifyDataSetChanged();
    }

    @Override
    public PodcastSubcategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RadioChannel channel = RadioTelveniaApplication.getInstance().getRadioChannel();

        // For example, 5 categories on a channel without tvEnabled use the single-column row.
        // Three categories, or any count with tvEnabled, use the grid row. getRadioChannel() must
        // be non-null. layoutId is set before the holder is built because its constructor reads
        // it.
        if (categoryNames.size() >= columnThreshold && !channel.tvEnabled)
            layoutId = R.layout.fragment_podcast_category_item;
        else
            layoutId = R.layout.fragment_podcast_category_item_2;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new PodcastSubcategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PodcastSubcategoryViewHolder holder, int position) {

        // The name is captured at bind time, and the click opens that category's subcategory map.
        String selectedCategory = this.categoryNames.get(position);
        holder.bind(selectedCategory);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != host) {

                    FragmentTransaction transaction = null;
                    int anchorId = 0;

                    if (MainActivity.isPodcastLayout()) {
                        PodcastWrapperFragment fragment = (PodcastWrapperFragment)host.
                                findFragment(MainActivity.PODCAST_FRAGMENT);
                        transaction = fragment.getChildFragmentManager().beginTransaction();
                        anchorId = R.id.podcast_wrapper_anchor;
                    }
                    else {
                        MenuWrapperFragment fragment = (MenuWrapperFragment)host.
                                findFragment(MainActivity.MENU_FRAGMENT);
                        transaction = fragment.getChildFragmentManager().beginTransaction();
                        anchorId = R.id.menu_wrapper_anchor;
                    }

                    // Passes this category's inner map of subcategory name to podcasts.
                    JsonFeedFragment categoryFragment = JsonFeedFragment.withCategories(categories.get(selectedCategory));

                    transaction.replace(anchorId, categoryFragment, JsonFeedFragment.TAG)
                            .addToBackStack(JsonFeedFragment.TAG).commit();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryNames.size();
    }

    public class PodcastSubcategoryViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;

        String category;

        PodcastSubcategoryViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.podcast_category_title_textview);

            // Only the single-column row gets MainActivity.textColor.
            if (layoutId == R.layout.fragment_podcast_category_item)
                titleView.setTextColor(MainActivity.textColor);
        }

        void bind(String category) {
            this.category = category;
            String imageUrl = null;
            if (null != categories.get(category) && !categories.get(category).isEmpty()) {
                // toArray()[0] takes the first key of the inner TreeMap, i.e. the smallest
                // subcategory name. Its podcast list must be non-empty, or get(0) throws
                // IndexOutOfBoundsException.
                String subcategory = (String)categories.get(category).keySet().toArray()[0];
                // Tries coverUrl, then thumbnailUrl, then imageUrl, moving on when a value is null
                // or empty.
                imageUrl = categories.get(category).get(subcategory).get(0).coverUrl;

                if (TextUtils.isEmpty(imageUrl))
                    imageUrl = categories.get(category).get(subcategory).get(0).thumbnailUrl;
                if (TextUtils.isEmpty(imageUrl))
                    imageUrl = categories.get(category).get(subcategory).get(0).imageUrl;
            }

            // A missing image becomes a non-empty placeholder string, so a load still starts; if
            // it fails, the constructor's error drawable is shown.
            if(imageUrl == null || TextUtils.isEmpty(imageUrl))
                imageUrl ="asd";

            Picasso.with(root.getContext())
                    .load(imageUrl)
                    .transform(ImageTransformations.transformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);
            titleView.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.category + "'";
        }
    }
}
