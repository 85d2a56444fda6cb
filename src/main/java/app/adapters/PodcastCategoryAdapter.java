/*
 * Lists podcast categories from a sorted map of category name to podcasts. Each row shows the name
 * plus an image and description taken from the category's first podcast. Rows follow the map's key
 * order, and that same index is handed to PodcastListFragment when a row is tapped, so positions
 * and map keys must stay in step. The row layout depends on TV mode and columnCount, and the
 * chosen layout id is kept in a field that the holder constructor reads. The error image for
 * thumbnails is picked once in the constructor from the category count.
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

import app.fragments.MenuWrapperFragment;
import app.fragments.PodcastListFragment;
import app.fragments.PodcastWrapperFragment;

import app.models.Podcast;

import app.utils.ImageTransformations;

public class PodcastCategoryAdapter extends RecyclerView.Adapter<PodcastCategoryAdapter.PodcastCategoryViewHolder> {

    /**
     * Category names in TreeMap key order, i.e. sorted; adapter positions index this list.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> allCategoryNames = new ArrayList<>();
    private TreeMap<String, ArrayList<Podcast>> categories;
    private final RadioXdevelInterface host;

    /**
     * Error drawable for thumbnail loads, chosen once in the constructor.
     */
    private Drawable placeholder;

    /**
     * Set by onCreateViewHolder just before each holder is built, and read by the holder
     * constructor, so that order must hold.
     */
    private Integer layoutId;

    private int columnCount;

    /**
     * With this many categories or more, the launcher icon is the error image; with fewer, an
     * app-wide bitmap is used.
     */
    public static final Integer columnThreshold = 4;

    public PodcastCategoryAdapter(TreeMap<String, ArrayList<Podcast>> categories, RadioXdevelInterface host, int columnCount) {
        this.categories = categories;
        this.categoryNames.addAll(categories.keySet());
        this.host = host;
        this.allCategoryNames.addAll(this.categoryNames);
        this.columnCount = columnCount;

        // For example, 4 categories give the launcher icon, while 3 give a BitmapDrawable of the
        // cached bitmap, or of the default bitmap when nothing is cached. host must be a
        // MainActivity here, or the cast throws ClassCastException.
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
     * Replaces the map and the name list. placeholder is not recomputed, so it keeps the choice
     * made from the constructor's count. Call this on the main thread, as RecyclerView requires
     * for notifyDataSetChanged.
     */
    public void updateCategories(TreeMap<String, ArrayList<Podcast>> categories) {
        this.categories = categories;
        this.categoryNames = new ArrayList<>(categories.keySet());
        this.notifyDataSetChanged();
    }

    @Override
    public PodcastCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TV takes the TV layout whatever columnCount is. Otherwise a columnCount of 1 gives the
        // single-column row, and any other count gives the grid row.
        if (MainActivity.isTv())
            layoutId = R.layout.fragment_podcast_category_item_tv;
        else if (this.columnCount == 1)
            layoutId = R.layout.fragment_podcast_category_item;
        else
            layoutId = R.layout.fragment_podcast_category_item_2;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new PodcastCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PodcastCategoryViewHolder holder, int position) {
        holder.bind(this.categoryNames.get(position));

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != host) {
                    FragmentTransaction transaction;
                    int anchorId;

                    // The target container depends on podcast layout mode: the podcast wrapper
                    // when it is on, the menu wrapper otherwise. host must return exactly that
                    // wrapper type, or the cast throws ClassCastException.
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

                    // Passes the whole map and the bound position, which is this category's index
                    // in the map's key order, the same order as categoryNames.
                    PodcastListFragment categoryFragment = PodcastListFragment.
                            newInstanceWithCategories(categories, position);

                    transaction.replace(anchorId, categoryFragment, PodcastListFragment.TAG)
                            .addToBackStack(PodcastListFragment.TAG).commit();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryNames.size();
    }

    public class PodcastCategoryViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final AppCompatImageView thumbnail;
        final AppCompatTextView layerView;
        final AppCompatTextView titleView;
        final AppCompatTextView descriptionView;

        String category;

        PodcastCategoryViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_category_thumbnail_imageview);
            layerView = (AppCompatTextView) view.findViewById(R.id.podcast_category_layer);
            titleView = (AppCompatTextView) view.findViewById(R.id.podcast_category_title_textview);
            descriptionView = (AppCompatTextView) view.findViewById(R.id.podcast_category_description_textview);

            // Only the single-column row gets MainActivity.textColor; the comparison unboxes
            // layoutId.
            if (layoutId == R.layout.fragment_podcast_category_item) {
                titleView.setTextColor(MainActivity.textColor);
                descriptionView.setTextColor(MainActivity.textColor);
            }

            // On TV, a focused row draws focus_background on its layer view. Losing focus sets
            // resource 0, which clears the background.
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (MainActivity.isTv())
                        layerView.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
                }
            });
        }

        void bind(String category) {
            this.category = category;
            String imageUrl = null;
            // The image comes from the first podcast in the category: thumbnailUrl, then imageUrl
            // when that is null or empty.
            if (null != categories.get(category) && !categories.get(category).isEmpty()) {
                imageUrl = categories.get(category).get(0).thumbnailUrl;
                if (TextUtils.isEmpty(imageUrl))
                    imageUrl = categories.get(category).get(0).imageUrl;
            }

            // With no image URL, a non-empty placeholder string is loaded instead. A load
            // therefore still starts, and if it fails the error drawable chosen in the constructor
            // is shown.
            if(TextUtils.isEmpty(imageUrl))
                imageUrl ="asd";

            Picasso.with(root.getContext())
                    .load(imageUrl)
                    .transform(ImageTransformations.transformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);
            titleView.setText(category);

            // Hidden first because holders are recycled; without this, a category with no
            // description would keep the previous one's text. The first podcast's description must
            // be non-null, or equals throws.
            descriptionView.setVisibility(View.GONE);
            if (null != categories.get(category) && !categories.get(category).isEmpty()) {
                String description = categories.get(category).get(0).description;
                if (!description.equals("")) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(description);
                }
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.category + "'";
        }
    }
}
