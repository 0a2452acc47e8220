/*
 * Shows one full-size photo. It reads the tapped index from the intent, looks up that file name in
 * the photo-file array, decodes the asset into a new ImageView and makes that view the whole
 * screen.
 */
package com.quaratec.uut190418;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Detail screen: shows the full photo at the "index_position" of the gallery.
 */
public class Gallery127587_Content extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent without the extra opens the first photo, index 0.
		int index = getIntent().getIntExtra("index_position", 0);
		String[] photoFiles = getResources().getStringArray(R.array.Gallery127587_photo_files);
		ImageView photo = new ImageView(this);
		try {
			// The path joins the gallery's asset folder with the file name found at index.
			InputStream in = getAssets().open("Gallery127587/gallery_742347_578290_127587/" + photoFiles[index]);
			photo.setImageDrawable(Drawable.createFromStream(in, null));
			in.close();
		} catch(IOException e) {
			// If the open fails, the screen still appears, holding an empty ImageView.
			e.printStackTrace();
		}
		setContentView(photo);
	}
}
