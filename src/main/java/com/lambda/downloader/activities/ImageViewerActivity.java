package com.lambda.downloader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lambda_apps.insta_fb_vid_dlder.R;
import com.squareup.picasso.Picasso;

public class ImageViewerActivity extends AppCompatActivity {

	ImageView imageView;



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.imageview);

		// Shows the action bar's home control, which onOptionsItemSelected treats as close.
		if(getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		final LinearLayout adsLayout =
				(LinearLayout) findViewById(R.id.unitads);

		imageView = (ImageView) findViewById(R.id.imagetoshow);

		try {

			// The image is loaded from the "src" extra. Without that extra, or with an empty one,
			// only a toast is shown and the view stays empty.
			if (!TextUtils.isEmpty(getIntent().getStringExtra("src"))) {
				Picasso.with(this).
						load(getIntent().getStringExtra("src")).
						into(imageView);
			}
			else {
				Toast.makeText(this, "ops. nothing to show here!",
						Toast.LENGTH_SHORT).show();
			}

		}
		catch(Exception e){
			e.getStackTrace();
		}


	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// In case the home button is pressed
			case android.R.id.home:
				// Home finishes this activity and returns to the previous screen.
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
