package com.quaratec.uut190418;

import android.content.Context;

/**
 * The app has a single style.
 */
public final class StyleHelper {

	public static int getStyleIndex(Context context) {
		return 0;
	}
}
