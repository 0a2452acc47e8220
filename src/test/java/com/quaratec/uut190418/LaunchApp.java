package com.quaratec.uut190418;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as Android does, from the launch intent of its package, and
 * prints what the screen shows. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	/** Starts the activity that the package's launch intent names. */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Runs the main thread until every tile of the grid shows its image. */
	static RecyclerView waitForThumbnails(Activity activity) throws InterruptedException {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		for(int tries = 0; tries < 500; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean loaded = true;
			for(int i = 0; i < recycler.getChildCount(); i++) {
				loaded &= thumbnail(recycler, i).getDrawable() != null;
			}
			if(loaded) {
				break;
			}
			Thread.sleep(10);
		}
		return recycler;
	}

	static ImageView thumbnail(RecyclerView recycler, int tile) {
		return (ImageView) recycler.getChildAt(tile).findViewById(R.id.thumbnail);
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		RecyclerView recycler = waitForThumbnails(activity);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
		for(int i = 0; i < recycler.getChildCount(); i++) {
			BitmapDrawable drawable = (BitmapDrawable) thumbnail(recycler, i).getDrawable();
			Bitmap bitmap = drawable == null ? null : drawable.getBitmap();
			System.out.println("  tile " + i + ": " + (bitmap == null ? "(not loaded)" : bitmap.getWidth() + "x" + bitmap.getHeight()
					+ " thumbnail, centre colour #" + Integer.toHexString(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2))));
		}
	}
}
