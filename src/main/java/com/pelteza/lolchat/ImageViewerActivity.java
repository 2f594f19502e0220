package com.pelteza.lolchat;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelteza.lolchat.util.BaseModelActivity;
import com.pelteza.lolchat.util.image.PicassoWrapper;

/**
 * Shows one picture. The model is its URL or the path of a local file.
 */
public class ImageViewerActivity extends BaseModelActivity<String> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		ImageView image = (ImageView) findViewById(R.id.image);
		// A remembered URL loads its local file; a path is loaded as a file.
		PicassoWrapper.with(this).setImage(getModel(), new ColorDrawable(getResources().getColor(R.color.image_placeholder_color)), image);
	}

	@Override
	protected String makeDefaultModel() {
		return null;
	}
}
