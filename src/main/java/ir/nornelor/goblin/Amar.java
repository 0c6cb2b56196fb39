/*
 * Screen with two entries, each shown as both a text label and an icon: amar and imgamar open
 * MoarefWeekly, while amaru and imgamaru open Moarefha. onCreate must call declare() first,
 * because it looks up the views the listeners attach to and loads the typeface. actionbar() then
 * builds the custom action bar with that font, so it also depends on declare() having run.
 */
package ir.nornelor.goblin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Amar extends DrawerActivity {
	TextView amar;
	TextView amaru;
	ImageView imgamar;
	ImageView imgamaru;
	/**
	 * This class loads its own typeface in declare() instead of using a font supplied elsewhere.
	 */
	Typeface typeface;
	Typeface typefacetraffic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amar);

		// Must come before the listeners below, which would otherwise be set on null view fields.
		declare();

		// The text and icon of each pair share one target: both of this pair open Moarefha.
		amaru.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Amar.this, Moarefha.class));
			}
		});

		imgamaru.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Amar.this, Moarefha.class));
			}
		});

		// Both the amar text and imgamar open MoarefWeekly.
		amar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Amar.this, MoarefWeekly.class));

			}
		});

		imgamar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Amar.this, MoarefWeekly.class));
			}
		});
		actionbar();
	}

	/**
	 * Looks up the four views and applies the yekan font and label text to the two TextViews.
	 */
	private void declare() {
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		typefacetraffic = Typeface.createFromAsset(getAssets(),
				"B Traffic Bold_0.ttf");
		imgamar = (ImageView) findViewById(R.id.imgamar);
		imgamaru = (ImageView) findViewById(R.id.imgamaru);
		amar = (TextView) findViewById(R.id.amar);
		amar.setTypeface(typeface);
		amar.setText(Z_Farsi.Convert("امار کد معرف"));
		amaru = (TextView) findViewById(R.id.amaru);
		amaru.setTypeface(typeface);
		amaru.setText(Z_Farsi
				.Convert("امار معرفی دوستان به رادار توسط شما"));
	}

	// Handle action bar
	private void actionbar() {
		final ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView
				.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});
		ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				F.ding(Amar.this);
			}
		});
		TextView tvtitle = (TextView) mCustomView
				.findViewById(R.id.textVieww1);
		// The title view is forced visible and then given the converted form of an empty string.
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setTypeface(typeface);
		tvtitle.setText(Z_Farsi.Convert(""));
		final ImageView view = (ImageView) mCustomView
				.findViewById(R.id.imgsearch);
		final ImageView view1 = (ImageView) mCustomView
				.findViewById(R.id.imgsearch);
		ImageView view2 = (ImageView) mCustomView.findViewById(R.id.imgnew);
		// The inflated custom view replaces the default title; title text, logo and home icon
		// display are switched off while the home button stays enabled.
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(null);
	}
}
