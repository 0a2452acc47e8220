package com.quaratec.uut190418;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the app's screens: sets the content view, titles the action bar and shows the
 * Up arrow only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Tells whether any of an activity's parent screens is part of the app.
	 */
	public static class NavigationHelper {

		public boolean isParentReachable(AndromoActivity activity, String style) {
			for(String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				} catch(ClassNotFoundException e) {
				}
			}
			return false;
		}
	}
}
