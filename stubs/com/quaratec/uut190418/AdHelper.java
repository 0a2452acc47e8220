package com.quaratec.uut190418;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it serves no ad and leaves the ad
 * slot empty and out of the way.
 */
public final class AdHelper {

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		adLayout.setVisibility(View.GONE);
	}
}
