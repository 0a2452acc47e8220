package com.quaratec.uut190418;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/**
 * Settings of the "set as" wallpaper action: the chooser is not forced, and no fallback dialog is
 * configured, so the wallpaper is set straight from the asset when no activity takes the chooser.
 */
public final class SetAsHelper {

	public static boolean isChooserForced() {
		return false;
	}

	public static boolean hasFallbackDialog() {
		return false;
	}

	public static void showFallbackDialog(Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.failed_to_set_wallpaper)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
