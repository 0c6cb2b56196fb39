/*
 * Pager adapter for a set of intro slides, each built from the img, onvan and title arrays at the
 * same index. Only the first slide shows three buttons: vorud opens Login, register opens a dialog
 * to pick Register or Register2, and vorud2 opens FistActiivty. Each of these three buttons also
 * sets "firstTime" to true in the "settings" preferences through saveShared.
 */
package ir.nornelor.goblin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdsAdapter extends PagerAdapter {
	Context context;
	/**
	 * Parallel arrays; the page count comes from img, so onvan and title must be at least as long
	 * as img.
	 */
	Integer[] img;
	String[] onvan;
	Integer[] title;
	LayoutInflater inflater;
	Typeface typefacetraffic;
	Typeface typeface;
	Button vorud;
	Button vorud2;
	Button register;

	public AdsAdapter(Context context, Integer[] img, String[] onvan,
			Integer[] title) {
		this.context = context;
		this.img = img;
		this.onvan = onvan;
		this.title = title;
		typeface = Typeface.createFromAsset(context.getAssets(), "yekan.ttf");
	}

	@Override
	public int getCount() {
		return img.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Assumes the page object is the LinearLayout root that instantiateItem returns; a
		// different root type in the adsviewpager layout would throw ClassCastException here and
		// in destroyItem.
		return view == ((LinearLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching to the container, then added to the pager explicitly.
		View itemView = inflater.inflate(R.layout.adsviewpager, container,
				false);
		itemView.findViewById(R.id.v);
		TextView tv = (TextView) itemView.findViewById(R.id.tv);
		tv.setTypeface(typeface);
		tv.setText(Z_Farsi.Convert(onvan[position]));
		ImageView imgflag = (ImageView) itemView.findViewById(R.id.imageView1);
		imgflag.setImageDrawable(context.getResources()
				.getDrawable(img[position]));
		ImageView imageView0 = (ImageView) itemView
				.findViewById(R.id.imageView0);
		imageView0.setImageDrawable(context.getResources().getDrawable(
				title[position]));
		((ViewPager) container).addView(itemView);
		// These button fields are overwritten by each newly built page; the listeners use only
		// context, not these fields.
		vorud = (Button) itemView.findViewById(R.id.vorud);
		vorud.setTypeface(typeface);
		vorud.setText(Z_Farsi.Convert("ورود با حساب  کاربری"));

		register = (Button) itemView.findViewById(R.id.reg);
		register.setTypeface(typeface);
		register.setText(Z_Farsi.Convert("ثبت نام "));

		vorud2 = (Button) itemView.findViewById(R.id.vorud2);
		vorud2.setTypeface(typeface);
		vorud2.setText(Z_Farsi.Convert("ورود به برنامه"));

		// The buttons appear only on slide 0 and are hidden with GONE on every other slide.
		if (position == 0) {
			vorud.setVisibility(View.VISIBLE);
			vorud2.setVisibility(View.VISIBLE);
			register.setVisibility(View.VISIBLE);
		} else {
			vorud.setVisibility(View.GONE);
			vorud2.setVisibility(View.GONE);
			register.setVisibility(View.GONE);
		}
		vorud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, Login.class));
				saveShared();
			}
		});

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap; btPhone leads to Register and btEmail to
				// Register2.
				final Dialog dialog = new Dialog(context, R.style.DialogStyler);

				dialog.setContentView(R.layout.reg_choose);

				Button btPhone = (Button) dialog.findViewById(R.id.button1);
				btPhone.setTypeface(typeface);

				btPhone.setText(Z_Farsi.Convert("ثبت نام از طریق شماره همراه"));

				btPhone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context,
								Register.class));
					}
				});

				Button btEmail = (Button) dialog.findViewById(R.id.button2);
				btEmail.setTypeface(typeface);

				btEmail.setText(Z_Farsi.Convert("ثبت نام از طریق ایمیل"));
				btEmail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context,
								Register2.class));
					}
				});
				// Copies the window's current attributes and widens them to full screen width;
				// they are applied after show().
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

				dialog.show();
				dialog.getWindow().setAttributes(lp);
				// The flag is saved as soon as the dialog opens, whether or not either
				// registration option is picked.
				saveShared();
			}
		});

		vorud2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, FistActiivty.class));
				saveShared();
			}
		});

		return itemView;
	}

	/**
	 * Written by all three first-slide buttons; commit() stores the value before the button's
	 * handler returns.
	 */
	private void saveShared() {
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor pref = settings.edit();
		pref.putBoolean("firstTime", true);
		pref.commit();
	}

	/**
	 * Removes the page added in instantiateItem; the cast requires that object to be a
	 * LinearLayout.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);

	}
}
