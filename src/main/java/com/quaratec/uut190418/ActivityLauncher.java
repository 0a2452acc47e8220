/*
 * Starts a screen by handing the given intent straight to the calling activity's startActivity.
 */
package com.quaratec.uut190418;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public final class ActivityLauncher {

	public static void start(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
