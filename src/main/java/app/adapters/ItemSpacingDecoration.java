/*
 * Sets each item's bottom offset to SPACING_DP converted from dp to pixels and leaves the other
 * sides at zero.
 */
package app.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a fixed gap of SPACING_DP below every item of a list.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

	private static final int SPACING_DP = 8;

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// At density 2.0 the gap is 16 px; the cast truncates, so 1.33 gives 10.
		outRect.bottom = (int) (SPACING_DP * view.getResources().getDisplayMetrics().density);
	}
}
