/*
 * Full-screen viewer that loads the image file named by the "imageFilePath" extra and shows it in
 * a gesture image view.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;

import com.evvirio.cowork.R;
import com.polites.android.GestureImageView;

public class CGestureImageView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.c_gesture_image_view);
		GestureImageView imageView = (GestureImageView) findViewById(R.id.gestureImageView);
		String imageFilePath = getIntent().getStringExtra("imageFilePath");
		// createFromPath returns null when the path is missing or the file cannot be decoded as an
		// image.
		imageView.setImageDrawable(BitmapDrawable.createFromPath(imageFilePath));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
