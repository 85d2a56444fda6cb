/*
 * Binds songs to rows that reuse the podcast item layout. The thumbnail view holds the cover, the
 * title view the song title and the content view the artist. Rows have no tap action. The list is
 * held by reference, and setSongs replaces it whole and redraws every row.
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

import app.models.SongInfo;
import app.utils.ImageTransformations;

/**
 * Songs (last played or favourites): cover, title and artist, in the podcast item layout.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

	private ArrayList<SongInfo> songs;

	/**
	 * The list must not be null, since getItemCount reads its size; callers start with an empty
	 * list.
	 */
	public SongListAdapter(ArrayList<SongInfo> songs) {
		this.songs = songs;
	}

	public void setSongs(ArrayList<SongInfo> songs) {
		this.songs = songs;
		notifyDataSetChanged();
	}

	@Override
	public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_podcast_item, parent, false);
		return new SongViewHolder(view);
	}

	@Override
	public void onBindViewHolder(SongViewHolder holder, int position) {
		holder.bind(songs.get(position));
	}

	@Override
	public int getItemCount() {
		return songs.size();
	}

	public class SongViewHolder extends RecyclerView.ViewHolder {

		final View root;
		final AppCompatImageView cover;
		final AppCompatTextView titleView;
		final AppCompatTextView artistView;

		SongViewHolder(View view) {
			super(view);
			root = view;
			// The cover lives in the layout's podcast thumbnail view, and the artist in its
			// content view.
			cover = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
			titleView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
			artistView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);
			titleView.setTextColor(MainActivity.textColor);
			artistView.setTextColor(MainActivity.textColor);
		}

		void bind(SongInfo song) {
			titleView.setText(song.title);
			artistView.setText(song.artist);
			// Every bind sets an image, either through Picasso or as the launcher icon. A recycled
			// holder therefore never keeps the previous song's cover. A null or empty cover url
			// takes the icon.
			if (!TextUtils.isEmpty(song.coverUrl))
				Picasso.with(root.getContext())
						.load(song.coverUrl)
						.transform(ImageTransformations.transformation())
						.placeholder(R.drawable.grey_background)
						.error(R.mipmap.ic_launcher)
						.into(cover);
			else
				cover.setImageResource(R.mipmap.ic_launcher);
		}
	}
}
