package com.quaratec.uut190418;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one cache of thumbnails: decodes an asset bitmap off the main thread, keeps it and
 * hands it back at once next time.
 */
public final class ThumbnailCache {

	private static ThumbnailCache instance;

	private final Resources resources;
	private final Map<String, BitmapDrawable> thumbnails = new ConcurrentHashMap<String, BitmapDrawable>();
	private final ExecutorService loader = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ThumbnailCache(Context context) {
		resources = context.getApplicationContext().getResources();
	}

	public static synchronized ThumbnailCache getInstance(Context context) {
		if(instance == null) {
			instance = new ThumbnailCache(context);
		}
		return instance;
	}

	/**
	 * Returns the kept thumbnail, or null after starting to load it for the target.
	 */
	public BitmapDrawable getThumbnail(final String assetPath, final ThumbnailTarget target) {
		BitmapDrawable thumbnail = thumbnails.get(assetPath);
		if(thumbnail != null) {
			return thumbnail;
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = resources.getAssets().open(assetPath);
					final BitmapDrawable loaded = new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
					in.close();
					thumbnails.put(assetPath, loaded);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							target.onThumbnailLoaded(loaded);
						}
					});
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		});
		return null;
	}
}
