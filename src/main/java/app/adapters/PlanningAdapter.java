/*
 * Shows one day's planning entries in a RecyclerView and opens a PlanningDetailFragment inside the
 * menu wrapper when a row is tapped. Rows use a TV layout or a phone layout. The adapter keeps its
 * own list in visibleItems, which getItemCount and onBindViewHolder read. updateItems swaps that
 * list and the day key together on the main thread. Each PlanningViewHolder fills in the title,
 * start hour and up to three thumbnails from its PlanningItem, and shows the on-air card only for
 * the current schedule entry on today's day. The day key goes from the adapter into both the
 * on-air check and the detail fragment.
 */
package app.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;

import app.fragments.MenuWrapperFragment;
import app.fragments.PlanningDetailFragment;
import app.fragments.PlanningSchedule;
import app.fragments.PlayFragment;

import app.models.PlanningItem;

import app.utils.ImageTransformations;

public class PlanningAdapter extends RecyclerView.Adapter<PlanningAdapter.PlanningViewHolder> {

    private final ArrayList<PlanningItem> items;
    /**
     * Rows actually shown. It starts as a separate list holding the constructor's items, so later
     * changes to the caller's list do not appear until updateItems is called.
     */
    private ArrayList<PlanningItem> visibleItems = new ArrayList<>();
    private final RadioXdevelInterface host;
    /**
     * Current schedule entry, filled by the first bind and shared by every holder of this adapter.
     */
    private PlanningItem onAirItem;

    /**
     * Day code of the shown list. It is compared with PlayFragment.getDayKey() for the on-air card
     * and passed to the detail fragment on click.
     */
    private String dayKey;

    public PlanningAdapter(ArrayList<PlanningItem> items, RadioXdevelInterface host, String dayKey) {
        this.items = items;
        this.host = host;
        this.visibleItems.addAll(items);
        this.dayKey = dayKey;
    }

    @Override
    public PlanningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Integer layout;
        // TV builds inflate the TV row layout; every other device gets the standard row.
        if (MainActivity.isTv()) {
            layout = R.layout.fragment_planning_item_tv;
        } else {
            layout = R.layout.fragment_planning_item;
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new PlanningViewHolder(view);
    }

    /**
     * Posts the swap to the main looper, so it may be called from any thread. The new rows appear
     * only once the posted run executes, not when this method returns. Clearing, refilling and
     * notifying in a single run means RecyclerView never reads a list whose size no longer matches
     * what it was told.
     */
    public void updateItems(ArrayList<PlanningItem> newItems, String newDayKey) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                visibleItems.clear();
                visibleItems.addAll(newItems);
                dayKey = newDayKey;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(final PlanningViewHolder holder, int position) {
        holder.bind(visibleItems.get(position));

        // The listener is attached again on every bind, so it always acts on the holder as
        // currently bound.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != host) {
                    // host must return a MenuWrapperFragment here. Another type throws
                    // ClassCastException, and null throws NullPointerException on the next step.
                    MenuWrapperFragment fragment = (MenuWrapperFragment) host.
                            findFragment(MainActivity.MENU_FRAGMENT);

                    FragmentTransaction transaction = fragment.
                            getChildFragmentManager().beginTransaction();

                    // holder.item is read at click time and is the entry last bound to this
                    // holder. dayKey is the field's value at that moment, so it reflects any
                    // updateItems that ran in between.
                    PlanningDetailFragment detailsFragment = PlanningDetailFragment.
                            newInstance(holder.item, dayKey);

                    // The detail page replaces the content of the menu wrapper's child container,
                    // and the back stack entry lets Back return to the planning list.
                    transaction.replace(R.id.menu_wrapper_anchor, detailsFragment, PlanningDetailFragment.TAG)
                            .addToBackStack(PlanningDetailFragment.TAG)
                            .commit();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public class PlanningViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final CardView cardView;
        final AppCompatImageView thumbnail;
        final AppCompatImageView thumbnail2;
        final AppCompatImageView thumbnail3;
        final AppCompatTextView titleView;
        final AppCompatTextView hourView;
        PlanningItem item;

        /**
         * Text colors are taken from MainActivity.textColor once, when the holder is created; bind
         * does not set them again.
         */
        PlanningViewHolder(View view) {
            super(view);
            root = view;
            cardView = (CardView) view.findViewById(R.id.planning_onair_cardview);
            thumbnail = (AppCompatImageView) view.findViewById(R.id.planning_thumbnail_imageview);
            thumbnail2 = (AppCompatImageView) view.findViewById(R.id.planning_thumbnail_imageview_2);
            thumbnail3 = (AppCompatImageView) view.findViewById(R.id.planning_thumbnail_imageview_3);
            titleView = (AppCompatTextView) view.findViewById(R.id.planning_title_textview);
            hourView = (AppCompatTextView) view.findViewById(R.id.planning_item_hour_start_textview);
            titleView.setTextColor(MainActivity.textColor);
            hourView.setTextColor(MainActivity.textColor);
        }

        void bind(PlanningItem item) {

            this.item = item;
            Boolean isTv = MainActivity.isTv();
            // onAirItem is resolved on the first bind and then kept for the adapter's life.
            // Later binds never query the schedule again.
            if (onAirItem == null)
                onAirItem = PlanningSchedule.getCurrentItem();
            // This is an identity check, so the on-air entry must be the same object as the one in
            // the list. The card also stays hidden unless dayKey equals today's day code.
            if (onAirItem != null
                    && this.item == onAirItem
                    && PlayFragment.getDayKey().equals(dayKey)) {
                cardView.setVisibility(View.VISIBLE);
            }
            else {
                cardView.setVisibility(View.GONE);
            }

            String thumbnailUrl = null;
            // The main thumbnail uses imageUrl, then fallbackImageUrl, and treats empty strings as
            // missing. If neither is usable, the launcher icon is set and the view stays visible,
            // unlike the two extra thumbnails.
            if (null != this.item.imageUrl && !this.item.imageUrl.equals(""))
                thumbnailUrl = this.item.imageUrl;
            else if (null != this.item.fallbackImageUrl && !this.item.fallbackImageUrl.equals(""))
                thumbnailUrl = this.item.fallbackImageUrl;

            if (null != thumbnailUrl)
                Picasso.with(root.getContext())
                        .load(thumbnailUrl)
                        .transform(ImageTransformations.transformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnail);
            else
                thumbnail.setImageResource(R.mipmap.ic_launcher);

            thumbnailUrl = null;
            // The second image uses the same order, but the literal text "null" also counts as
            // missing. With no usable URL the view is hidden, so a recycled holder does not keep a
            // previous entry's image.
            if (null != this.item.imageUrl2 && !this.item.imageUrl2.equals("") && !this.item.imageUrl2.equals("null"))
                thumbnailUrl = this.item.imageUrl2;
            else if (null != this.item.fallbackImageUrl2 && !this.item.fallbackImageUrl2.equals("") && !this.item.fallbackImageUrl2.equals("null"))
                thumbnailUrl = this.item.fallbackImageUrl2;

            if (null != thumbnailUrl) {
                // Set back to VISIBLE because an earlier bind of this recycled holder may have
                // hidden it.
                thumbnail2.setVisibility(View.VISIBLE);
                Picasso.with(root.getContext())
                        .load(thumbnailUrl)
                        .transform(ImageTransformations.transformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnail2);
            }
            else
                thumbnail2.setVisibility(View.GONE);

            thumbnailUrl = null;
            // The third image follows the same rules as the second.
            if (null != this.item.imageUrl3 && !this.item.imageUrl3.equals("") && !this.item.imageUrl3.equals("null"))
                thumbnailUrl = this.item.imageUrl3;
            else if (null != this.item.fallbackImageUrl3 && !this.item.fallbackImageUrl3.equals("") && !this.item.fallbackImageUrl3.equals("null"))
                thumbnailUrl = this.item.fallbackImageUrl3;

            if (null != thumbnailUrl) {
                thumbnail3.setVisibility(View.VISIBLE);
                Picasso.with(root.getContext())
                        .load(thumbnailUrl)
                        .transform(ImageTransformations.transformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnail3);
            }
            else
                thumbnail3.setVisibility(View.GONE);

            titleView.setText(this.item.title);
            // The start hour comes from startHour if it is non-empty. Otherwise it is the first
            // five characters of time, e.g. "08:30:00" gives "08:30". A time shorter than five
            // characters, such as "8:30", makes substring throw and is shown whole. On this path
            // time must be non-null.
            if (null != this.item.startHour && !this.item.startHour.equals(""))
                hourView.setText(this.item.startHour);
            else
                try {
                    hourView.setText(this.item.time.substring(0, 5));
                } catch (StringIndexOutOfBoundsException ex) {
                    hourView.setText(this.item.time);
                }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.item.title + "'";
        }
    }
}
