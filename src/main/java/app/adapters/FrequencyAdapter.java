/*
 * Binds a list of Frequency objects to rows, with each city in the title view and its frequency in
 * the content view. The list is held by reference, and setFrequencies replaces it whole and
 * redraws every row.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;

import app.interfaces.RadioTelveniaInterface;
import app.models.Frequency;

/**
 * Where the radio is heard: one row per city with its frequency, in the podcast item layout
 * without its thumbnail. The rows have no action, so host is not kept.
 */
public class FrequencyAdapter extends RecyclerView.Adapter<FrequencyAdapter.FrequencyViewHolder> {

	private ArrayList<Frequency> frequencies;

	/**
	 * The list must not be null, since getItemCount reads its size.
	 */
	public FrequencyAdapter(ArrayList<Frequency> frequencies, RadioTelveniaInterface host) {
		this.frequencies = frequencies;
	}

	public void setFrequencies(ArrayList<Frequency> frequencies) {
		this.frequencies = frequencies;
		notifyDataSetChanged();
	}

	@Override
	public FrequencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_podcast_item, parent, false);
		return new FrequencyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(FrequencyViewHolder holder, int position) {
		// position is below getItemCount, which is the size of the list held now.
		Frequency frequency = frequencies.get(position);
		holder.cityView.setText(frequency.city);
		holder.frequencyView.setText(frequency.frequency);
	}

	@Override
	public int getItemCount() {
		return frequencies.size();
	}

	public class FrequencyViewHolder extends RecyclerView.ViewHolder {

		final AppCompatTextView cityView;
		final AppCompatTextView frequencyView;

		FrequencyViewHolder(View view) {
			super(view);
			// Hides the image area of the shared layout once per holder, so no row ever shows an
			// image slot.
			view.findViewById(R.id.item_thumbnail_layout).setVisibility(View.GONE);
			cityView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
			frequencyView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);
			// MainActivity.textColor is read only when a holder is created, so a later change
			// reaches only holders created after it.
			cityView.setTextColor(MainActivity.textColor);
			frequencyView.setTextColor(MainActivity.textColor);
		}
	}
}
