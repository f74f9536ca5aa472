package com.dratefen.ticabusstreaming.film;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;

/**
 * Shows a film's poster full size: the image at the URL of the "URL" extra.
 */
public class Film_ImageFull_Activity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.film_imagefull);

		ImageView iFullImage = (ImageView) findViewById(R.id.iFullImage);
		Utils.getPicasso(this).load(getIntent().getStringExtra("URL")).into(iFullImage);
	}
}
