/*
 * Gives every grid tile the same margin, half the spacing, on each side, so two neighbouring tiles
 * end up one full spacing apart.
 */
package com.quaratec.uut190418;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the tiles of a grid by the given number of dp.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int halfSpacing;

	public GridSpacingItemDecoration(Context context, float spacingDp) {
		// Converts dp to pixels and halves the result. For example, 4 dp at density 2.0 gives
		// round(4 * 2 / 2) = 4 px per side.
		halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
