package com.quaratec.uut190418;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Receives a loaded thumbnail and puts it into its view only while the view's tag still names
 * that asset; a recycled view that now waits for another asset keeps its own.
 */
public class ThumbnailTarget {

	private final ImageView view;
	private final String assetPath;

	public ThumbnailTarget(ImageView view, String assetPath) {
		this.view = view;
		this.assetPath = assetPath;
	}

	void onThumbnailLoaded(BitmapDrawable thumbnail) {
		if(assetPath.equals(view.getTag())) {
			view.setImageDrawable(thumbnail);
			view.setTag(null);
		}
	}
}
