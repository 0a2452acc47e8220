package com.quaratec.uut190418;

/**
 * The set-as-wallpaper action is on in this app.
 */
public final class WallpaperSupport {

	public static boolean isDisabled() {
		return false;
	}
}
