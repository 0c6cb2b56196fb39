/*
 * Runs the ad-creation screen. It first checks that the local database holds categories, cities
 * and per-subcategory form fields, downloading each missing set in a chain of AsyncTasks, and only
 * then builds the form. The user picks an ad type, a category and subcategory, and a province and
 * city, fills the text fields and an extra form generated from the database, attaches up to four
 * photos and ticks paid options. The activity fields are the shared state: UI callbacks write the
 * selected ids, photo strings and form arrays, and postdata reads them all to send one URL-encoded
 * POST. The server reply decides whether the screen returns to FistActiivty or opens Payit with
 * the new ad's id and sku.
 */
package ir.nornelor.goblin;

import net.iharder.Base64;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAdd2 extends DrawerActivity implements OnClickListener {
	/**
	 * img1 to img4 show the four photo slots; imgdel1 to imgdel4 are their delete buttons, made
	 * visible once a photo is loaded into the slot and hidden again when it is deleted.
	 */
	ImageView img1, img2, img3, img4, imgdel1, imgdel2, imgdel3, imgdel4;
	/**
	 * ani, bala, balabeman and bon are kept consistent by the listeners set in declare(): bala can
	 * only stay ticked together with ani, and ticking balabeman unticks both of them.
	 */
	CheckBox ani, bala, balabeman, payam, bon;
	/**
	 * Shared by GetCats, getCities, getFields and postdata; each creates a fresh dialog in
	 * onPreExecute and dismisses it in onPostExecute, and the startup tasks run one after another,
	 * so each replaces the previous one.
	 */
	ProgressDialog pDialog;
	TextView txt5, tvtakmili;
	private Uri picUri;
	LinearLayout ostanln, shahrestanln, extra, lnostan2;
	RelativeLayout catln;
	Typeface typeface;
	EditText onvan, name, tel, email, gheymat, moreinfo, etSearch;
	Spinner ostan, noe_agahi, catagory, subcatagory, shahrestan;
	TextView submit;
	DatabaseHandler db;
	/**
	 * cats holds category ids in the same order as the catagory spinner rows, so cats[position]
	 * turns a selected row into its id; subcats does the same for the subcategory spinner and is
	 * rebuilt on every category change.
	 */
	String[] cats, subcats;
	LinearLayout subcatln;
	final int PIC_CROP = 2;
	/**
	 * The request code that both options in chooseImage start with, camera and gallery alike, so
	 * onActivityResult handles them in one branch.
	 */
	final int CAMERA_CAPTURE = 1;
	final int PICK_FROM_FILE = 3;
	int GALLERY_KITKAT_INTENT_CALLED = 4;
	/**
	 * allowFree turns true only when getNumAds receives "1" from the server; until then the bon
	 * option undoes its own tick and shows a toast.
	 */
	Boolean goterr = false, firstTime = true, allowFree = false;
	int TAKE_PHOTO_CODE = 0;
	/**
	 * whichimg is the photo slot, 1 to 4, that the next activity result is stored in; catid and
	 * subcatid are the ids sent with the ad, and subcatid is reset to 0 whenever the category
	 * changes.
	 */
	int whichimg = 1, catid = 0, subcatid = 0, formcatid = 0;
	/**
	 * EidtSubcatId and SpinnerSubcatId run parallel to formEdittexts and formSpiiners: index i of
	 * each pair holds the input view and the form field id it answers. shahrestanid runs parallel
	 * to the rows of the city list loaded for the current province.
	 */
	Integer[] EidtSubcatId, SpinnerSubcatId, shahrestanid;
	EditText[] formEdittexts;
	Spinner[] formSpiiners;
	/**
	 * simg1 to simg4 hold each slot's scaled JPEG as Base64 text, or "" when the slot is empty;
	 * postdata treats a length over 3 as a filled slot.
	 */
	String simg1 = "", simg2 = "", simg3 = "", simg4 = "", allimg = "";
	Button btsubcat;
	/**
	 * The 350-pixel-wide thumbnail of the first filled slot, produced by makesmall just before
	 * posting.
	 */
	String simgsmall = "";
	/**
	 * Path of the image file created in chooseImage; every later scaled JPEG, the thumbnail
	 * included, is written over this same file.
	 */
	String file;
	Boolean isTablet;
	LinearLayout main;
	/**
	 * sku is derived in postdata.onPreExecute from the ad type and the ticked options, and it
	 * keeps its value between submissions; addType is compared in declare() to decide whether the
	 * price row is hidden.
	 */
	String addType = "", sku = "";
	/**
	 * Makes getExtra skip its first call, so the subcategory selection that fires when the spinner
	 * is first filled builds no extra form.
	 */
	Boolean first;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newadd2);
		first = true;
		// On tablets the main column is fixed at 700 pixels wide; requestLayout makes the changed
		// width take effect.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			LinearLayout main = (LinearLayout) findViewById(R.id.main);
			main.getLayoutParams().width = 700;
			main.requestLayout();
		}
		// Without a network, NoInternet is started with "from" set to "NewAdd2"; this activity is
		// not finished, and no database or form setup happens on this path.
		if (!NetworkAvailable.isNetworkAvailable(this)) {
			Intent in = new Intent(NewAdd2.this, NoInternet.class);
			in.putExtra("from", "NewAdd2");
			startActivity(in);
		} else {
			db = new DatabaseHandler(this);
			if (!db.isOpen()) {
				db.open();
			}
			// Startup chain: each missing data set is fetched in turn, and the task that finishes
			// continues the chain from its onPostExecute. The thresholds are 5 categories, 100
			// cities and at least one form field. Example: with 3 categories stored, GetCats runs
			// first and then checks the city count; once every threshold is met, makeMain builds
			// the form at once.
			if (db.getcountCats() < 5) {
				new GetCats().execute();
			} else if (db.getcountcities() < 100) {
				new getCities().execute();
			} else if (db.getcountFields() == 0) {
				new getFields().execute();
			} else {
				makeMain();
			}

			actionbar();
		}
		// The rules dialog is fetched while the "firstadd" preference is true, which is its
		// default, whatever the network check or the chain above did; AsyncRules sets it to false
		// once the user accepts.
		SharedPreferences settings = getSharedPreferences("settings", 0);
		if (settings.getBoolean("firstadd", true)) {
			new AsyncRules().execute();
		}
	}

	/**
	 * Builds the form once the database is ready. getNumAds starts in the background, declare
	 * binds views and fills the category, province and ad-type spinners, and Fields binds the text
	 * inputs. Spinner then attaches listeners to the spinners that declare has just bound, so this
	 * order has to stay.
	 */
	private void makeMain() {
		new getNumAds().execute();
		declare();
		Fields();
		Spinner();
		// submit only exists once declare() has run
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckFields();
			}
		});
	}

	/**
	 * Validates in a fixed order and stops at the first failure with a toast; only when all checks
	 * pass does postdata start. Example: a 4-character phone number fails here before the title is
	 * even checked.
	 */
	private void CheckFields() {
		// A subcategory counts as chosen once btsubcat no longer shows the placeholder text that
		// declare gives it and that the noe_agahi listener restores.
		if (btsubcat.getText().toString().equals("انتخاب")) {
			MyToast.makeText(this,
					Z_Farsi.Convert("دسته بندی انتخاب کنید"));
			return;
		}
		if (tel.getText().length() < 5) {
			MyToast.makeText(this,
					Z_Farsi.Convert("شماره تلفن صحیح وارد کنید"));
			return;
		}
		if (onvan.getText().toString().length() < 5) {
			MyToast.makeText(this,
					Z_Farsi.Convert("عنوان مناسب برای آگهی وارد کنید"));
			return;
		}

		// A province is required except for ad type position 2, where the province row is hidden
		// and postdata sends no location fields.
		if (ostan.getSelectedItemPosition() == 0
				&& noe_agahi.getSelectedItemPosition() != 2) {
			MyToast.makeText(this,
					Z_Farsi.Convert("استان را انتخاب کنید"));
			return;
		}
		new postdata().execute();
	}

	/**
	 * Attaches the four selection listeners. A change of province, category, ad type or
	 * subcategory resets the state that the next level of choices depends on.
	 */
	private void Spinner() {
		ostan.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Loads the city names for the chosen province row into the city spinner and
				// copies their ids into shahrestanid in the same order; the row position itself is
				// what is passed to db.
				if (position > -1) {
					List<String> lables = db.getShahrestan(position);
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
							NewAdd2.this, R.layout.spinner_item, lables);
					shahrestan.setAdapter(dataAdapter);
					Cursor citi = db.getShahrestanIdes(position);
					shahrestanid = null;
					shahrestanid = new Integer[citi.getCount()];
					for (int i = 0; i < citi.getCount(); i++) {
						shahrestanid[i] = citi.getInt(0);
						citi.moveToNext();
					}
					citi.close();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		catagory.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The category row maps to its id through cats. subcatid goes back to 0 until a
				// subcategory is picked, and subcats is rebuilt so it matches the rows of the new
				// subcategory spinner.
				catid = Integer.parseInt(cats[position]);
				formcatid = catid;
				subcatid = 0;
				List<String> lables = db.getAllSubCats(catid);
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						NewAdd2.this, R.layout.spinner_item, lables);
				subcatagory.setAdapter(dataAdapter);
				Cursor c_sub = db.getSubRows(catid);
				subcats = null;
				subcats = new String[c_sub.getCount()];
				if (c_sub.getCount() > 0) {
					for (int m = 0; m < c_sub.getCount(); m++) {
						subcats[m] = c_sub.getString(0).toString();
						c_sub.moveToNext();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		noe_agahi.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Changing the ad type discards the generated form and its arrays, puts the
				// category back to row 0 and the button back to its placeholder, so a subcategory
				// must be picked again.
				extra.removeAllViews();
				formEdittexts = null;
				formSpiiners = null;
				EidtSubcatId = null;
				SpinnerSubcatId = null;
				// Type position 2 swaps the province and city rows for lnostan2; every other type
				// shows province and city.
				if (position == 2) {
					ostanln.setVisibility(View.GONE);
					lnostan2.setVisibility(View.VISIBLE);
					shahrestanln.setVisibility(View.GONE);
					btsubcat.setText(Z_Farsi.Convert("انتخاب"));
					catagory.setSelection(0);
				} else {
					ostanln.setVisibility(View.VISIBLE);
					lnostan2.setVisibility(View.GONE);
					shahrestanln.setVisibility(View.VISIBLE);
					btsubcat.setText(Z_Farsi.Convert("انتخاب"));
					catagory.setSelection(0);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		subcatagory.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// If subcats has no entry for this row, the exception is only printed and subcatid
				// keeps its previous value.
				try {
					subcatid = Integer.parseInt(subcats[position]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The extra form is rebuilt only for a positive id, after clearing any rows left
				// from the previous subcategory.
				if (subcatid > 0) {
					LinearLayout dynamicLl = (LinearLayout) findViewById(R.id.extra);
					if (dynamicLl.getChildCount() > 0) {
						dynamicLl.removeAllViews();
					}
					getExtra(subcatid);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Builds the extra form for one subcategory. The text and spinner arrays are sized from the
	 * counts db reports, then the rows of db.getForm are walked and one view is added per "text"
	 * or "spinner" row, with the field id from column 0 recorded at the same index. Example: 2
	 * text fields and 1 spinner give arrays of sizes 2 and 1, filled at i = 0, 1 and m = 0. The
	 * very first call only clears first.
	 */
	private void getExtra(int formcatid) {
		if (!first) {
			formEdittexts = null;
			EidtSubcatId = null;
			SpinnerSubcatId = null;

			Boolean hide = false;

			int i = 0;
			int count = db.getNumFormEditText(formcatid);
			if (count == 0)
				hide = true;
			formEdittexts = new EditText[count];
			EidtSubcatId = new Integer[count];

			int m = 0;
			count = db.getNumFormSpinner(formcatid);
			// extra is hidden only when both counts are 0; one field of either kind keeps it
			// visible.
			if (count == 0 && hide) {
				extra.setVisibility(View.GONE);
			} else {
				extra.setVisibility(View.VISIBLE);
			}
			formSpiiners = new Spinner[count];
			SpinnerSubcatId = new Integer[count];

			Cursor extras = db.getForm(formcatid);
			extras.moveToFirst();
			while (!extras.isAfterLast()) {
				// Column 3 selects the row kind, column 2 gives the label and column 4 the spinner
				// choices; rows of any other kind are skipped without advancing i or m.
				if (extras.getString(3).equals("text")) {
					addEditText(extras.getString(2), i);
					EidtSubcatId[i] = extras.getInt(0);
					i++;
				} else if (extras.getString(3).equals("spinner")) {
					addSpinner(extras.getString(2), m, extras.getString(4));
					SpinnerSubcatId[m] = extras.getInt(0);
					m++;
				}
				extras.moveToNext();
			}
		} else {
			first = false;

		}
	}

	/**
	 * Inflates one labelled spinner row into extra and stores the spinner at index i of
	 * formSpiiners, which getExtra has already sized. The choices come from values split on "#": a
	 * value with three pieces gives three items, and StringTokenizer drops empty pieces, so "a##b"
	 * gives two.
	 */
	private void addSpinner(String val, int i, String values) {
		LinearLayout dynamicLl = (LinearLayout) findViewById(R.id.extra);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View l = inflater.inflate(R.layout.new_row_spinner, null);
		TextView tvonvannew = (TextView) l.findViewById(R.id.tvonvan);
		tvonvannew.setTypeface(typeface);
		tvonvannew.setText(Z_Farsi.Convert(val));
		Spinner spinner1 = (Spinner) l.findViewById(R.id.spinner);
		List<String> labless = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(values, "#");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			labless.add(token);
		}
		ArrayAdapter<String> dataAdapters = new ArrayAdapter<String>(this,
				R.layout.spinner_item, labless);
		spinner1.setAdapter(dataAdapters);
		formSpiiners[i] = spinner1;
		dynamicLl.addView(l);
		dynamicLl.refreshDrawableState();
	}

	/**
	 * Inflates one labelled text row into extra and stores its input at index i of formEdittexts;
	 * the input is looked up on the inflated row, so the activity's own title field is left alone.
	 */
	private void addEditText(String val, int i) {
		LinearLayout dynamicLl = (LinearLayout) findViewById(R.id.extra);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View l = inflater.inflate(R.layout.new_row_text, null);
		TextView tvonvannew = (TextView) l.findViewById(R.id.tvonvan);
		tvonvannew.setTypeface(typeface);
		tvonvannew.setText(Z_Farsi.Convert(val));
		EditText edittexts = (EditText) l.findViewById(R.id.onvan);
		edittexts.setTypeface(typeface);
		formEdittexts[i] = edittexts;
		dynamicLl.addView(l);
		dynamicLl.refreshDrawableState();
	}

	/**
	 * Binds the title, name, phone and email inputs that CheckFields and postdata read; it runs
	 * inside makeMain, before the submit listener is attached.
	 */
	private void Fields() {
		onvan = (EditText) findViewById(R.id.onvan);
		name = (EditText) findViewById(R.id.name);
		tel = (EditText) findViewById(R.id.tel);
		email = (EditText) findViewById(R.id.email);
	}

	/**
	 * Binds every remaining form view, fills the category, province and ad-type spinners, sets the
	 * Farsi labels and the typeface, and wires the option checkboxes, the category picker dialog
	 * and the photo slots. It reads db, so it runs only from makeMain, after the data chain has
	 * finished.
	 */
	private void declare() {
		ostanln = (LinearLayout) findViewById(R.id.lnostan);
		lnostan2 = (LinearLayout) findViewById(R.id.lnostan2);
		shahrestanln = (LinearLayout) findViewById(R.id.lnshahrestan);
		catln = (RelativeLayout) findViewById(R.id.lncat);

		extra = (LinearLayout) findViewById(R.id.extra);

		// cats is copied from db.getCats in cursor order; the catagory listener indexes it by
		// spinner position, so its order has to match the db.getAllCats list set as the spinner
		// adapter below.
		Cursor c_cats = db.getCats();
		cats = null;
		cats = new String[c_cats.getCount()];
		for (int i = 0; i < c_cats.getCount(); i++) {
			cats[i] = c_cats.getString(0);
			c_cats.moveToNext();
		}

		balabeman = (CheckBox) findViewById(R.id.balabeman);
		bala = (CheckBox) findViewById(R.id.bala);
		ani = (CheckBox) findViewById(R.id.ani);
		// Ticking ani unticks balabeman and unlocks bala; unticking ani also unticks bala and
		// locks it again.
		ani.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					balabeman.setChecked(false);
					bala.setEnabled(true);
				} else {
					bala.setChecked(false);
					bala.setEnabled(false);

				}
			}
		});
		balabeman.setChecked(false);
		// Ticking balabeman unticks ani and bala and locks bala; unticking it changes nothing
		// else.
		balabeman.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ani.setChecked(false);
					bala.setChecked(false);
					bala.setEnabled(false);
				}
			}
		});

		payam = (CheckBox) findViewById(R.id.payam);
		bon = (CheckBox) findViewById(R.id.bon);
		// Without allowFree the tick is undone and a toast explains why. With it, ticking bon
		// ticks ani and bala together and unticking clears both, and the ani listener runs as part
		// of each change.
		bon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!allowFree) {
					MyToast.makeText(
							NewAdd2.this,
							Z_Farsi.Convert("تا زمانی که تعداد آگهی های تایید شده شما به 15 عدد نرسیده باشد ، نمیتوانید از بن استفاده کنید"));
					bon.setChecked(false);
				} else {
					if (bon.isChecked()) {
						ani.setChecked(true);
						bala.setChecked(true);
						bala.setEnabled(true);
					} else {
						ani.setChecked(false);
						bala.setChecked(false);
						bala.setEnabled(false);

					}
				}
			}
		});

		// Loaded here and used by every later setTypeface call, including the rows added by
		// getExtra and the AsyncRules dialog.
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		catagory = (Spinner) findViewById(R.id.catagory);
		subcatagory = (Spinner) findViewById(R.id.subcataogry);
		ostan = (Spinner) findViewById(R.id.ostan);
		noe_agahi = (Spinner) findViewById(R.id.noe_agahi);
		shahrestan = (Spinner) findViewById(R.id.shahrestan);

		// Set Cat
		List<String> lables = db.getAllCats();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, lables);
		catagory.setAdapter(dataAdapter);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item,
				getResources().getStringArray(R.array.ostan_newadd));
		ostan.setAdapter(spinnerArrayAdapter);
		ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(
				this, R.layout.spinner_item,
				getResources().getStringArray(R.array.noe_agahii));
		noe_agahi.setAdapter(spinnerArrayAdapter1);
		TextView tvmoreinfo = (TextView) findViewById(R.id.tvmoreinfo);
		tvmoreinfo.setText(Z_Farsi
				.Convert("توضیحات تکمیلی تر:"));
		tvmoreinfo.setTypeface(typeface);

		TextView tvbon = (TextView) findViewById(R.id.tvbon);
		tvbon.setText(Z_Farsi
				.Convert(" بن آگهی آنی و بالابمان رایگان به ارزش 8000 تومان"));
		tvbon.setTypeface(typeface);
		// Tapping the bon label only repeats the refusal toast while allowFree is false; it never
		// ticks anything.
		tvbon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!allowFree) {
					MyToast
							.makeText(NewAdd2.this,
									Z_Farsi.Convert("تا زمانی که تعداد آگهی های شما به 15 عدد نرسیده باشد ، نمیتوانید از بن استفاده کنید"));
				}
			}
		});

		TextView tvbontozih = (TextView) findViewById(R.id.tvbontozih);
		tvbontozih
				.setText(Z_Farsi
						.Convert("به ازای هر 15 آگهی رایگان تایید شده میتوانید از این بن استفاده کنید"));
		tvbontozih.setTypeface(typeface, Typeface.BOLD);
		tvbontozih.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!allowFree) {
					MyToast
							.makeText(NewAdd2.this,
									Z_Farsi.Convert("تا زمانی که تعداد آگهی های شما به 15 عدد نرسیده باشد ، نمیتوانید از بن استفاده کنید"));
				}

			}
		});
		TextView tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText(Z_Farsi.Convert("نام و نام خانوادگی"));
		tvname.setTypeface(typeface);
		TextView tvtel = (TextView) findViewById(R.id.tvtel);
		tvtel.setText(Z_Farsi.Convert("شماره تماس") + "*");
		tvtel.setTypeface(typeface);
		TextView tvemail = (TextView) findViewById(R.id.tvemail);
		tvemail.setText(Z_Farsi.Convert("آدرس ایمیل"));
		tvemail.setTypeface(typeface);
		TextView tvimages = (TextView) findViewById(R.id.tvimages);
		tvimages.setText(Z_Farsi.Convert("تصاویر"));
		tvimages.setTypeface(typeface);
		TextView tvostan = (TextView) findViewById(R.id.tvostan);
		tvostan.setText(Z_Farsi.Convert("استان"));
		tvostan.setTypeface(typeface);
		TextView tvshahrestan = (TextView) findViewById(R.id.tvshahrestan);
		tvshahrestan.setText(Z_Farsi.Convert("شهرستان"));
		tvshahrestan.setTypeface(typeface);
		TextView tvnoe_agahi = (TextView) findViewById(R.id.tvnoe_agahi);
		tvnoe_agahi.setText(Z_Farsi.Convert("نوع آگهی :"));
		tvnoe_agahi.setTypeface(typeface);
		TextView tvpayam = (TextView) findViewById(R.id.tvpayam);
		tvpayam.setText(Z_Farsi.Convert("غیر فعال سازی پیام"));
		tvpayam.setTypeface(typeface);
		TextView tvonvan = (TextView) findViewById(R.id.tvonvan);
		tvonvan.setText(Z_Farsi
				.Convert("عنوان آگهی ( خلاصه و مختصر ) :") + "*");
		tvonvan.setTypeface(typeface);
		TextView tvcat = (TextView) findViewById(R.id.tvcatagory);
		tvcat.setText(Z_Farsi.Convert("دسته بندی") + "*");
		tvcat.setTypeface(typeface);

		TextView tvcat2 = (TextView) findViewById(R.id.tvcatagory2);
		tvcat2.setText(Z_Farsi.Convert("دسته بندی") + "*");
		tvcat2.setTypeface(typeface);

		btsubcat = (Button) findViewById(R.id.btsubcat);
		btsubcat.setTypeface(typeface);
		btsubcat.setText(Z_Farsi.Convert("انتخاب"));
		// Opens the category picker. Ad types 1 and 2 jump straight to a fixed category, 56 or 70,
		// and list its subcategories; type 0 lists the categories first and then the subcategories
		// of the one tapped.
		btsubcat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(NewAdd2.this,
						R.style.DialogStyler);
				dialog.setContentView(R.layout.subcatdialog);

				final ListView lvcat = (ListView) dialog
						.findViewById(R.id.listView1);
				final ListView listView2 = (ListView) dialog
						.findViewById(R.id.listView2);

				final List<String> lables = db.getAllCats();

				// For type 1 the category spinner moves to the row whose text equals
				// db.getCatName("56"), and the subcategory list comes from that same id. Picking a
				// row selects it in subcatagory, closes the dialog and shows the choice on
				// btsubcat and tvtakmili.
				if (noe_agahi.getSelectedItemPosition() == 1) {
					lvcat.setVisibility(View.GONE);

					List<String> lables2 = db.getAllSubCats(56);
					ArrayAdapter myAdap = (ArrayAdapter) catagory.getAdapter();
					int spinnerPosition = myAdap.getPosition(db
							.getCatName("56"));
					catagory.setSelection(spinnerPosition);
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
							NewAdd2.this, R.layout.cat_row, R.id.textView1,
							lables2);
					subcatagory.setAdapter(dataAdapter);
					listView2.setVisibility(View.VISIBLE);
					listView2.setAdapter(dataAdapter);
					listView2.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							subcatagory.setSelection(arg2);
							dialog.dismiss();
							btsubcat.setText(Z_Farsi.Convert(subcatagory
									.getSelectedItem().toString()));
							tvtakmili.setText(Z_Farsi.Convert(catagory
									.getSelectedItem().toString()
									+ " - "
									+ subcatagory.getSelectedItem().toString()));
						}
					});
				} else if (noe_agahi.getSelectedItemPosition() == 2) {
					// Same flow as type 1, fixed to category 70.
					lvcat.setVisibility(View.GONE);

					List<String> lables2 = db.getAllSubCats(70);
					ArrayAdapter myAdap = (ArrayAdapter) catagory.getAdapter();
					int spinnerPosition = myAdap.getPosition(db
							.getCatName("70"));
					catagory.setSelection(spinnerPosition);
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
							NewAdd2.this, R.layout.cat_row, R.id.textView1,
							lables2);
					subcatagory.setAdapter(dataAdapter);
					listView2.setVisibility(View.VISIBLE);
					listView2.setAdapter(dataAdapter);
					listView2.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {

							subcatagory.setSelection(arg2);
							dialog.dismiss();
							btsubcat.setText(Z_Farsi.Convert(subcatagory
									.getSelectedItem().toString()));
							tvtakmili.setText(Z_Farsi.Convert(catagory
									.getSelectedItem().toString()
									+ " - "
									+ subcatagory.getSelectedItem().toString()));

						}
					});

				} else {
					// Type 0: every category from db.getAllCats is listed, in the same order as
					// the catagory spinner, so arg2 can be used for both.
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
							NewAdd2.this, R.layout.cat_row, R.id.textView1,

							lables);
					lvcat.setAdapter(dataAdapter);

					lvcat.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								final int arg2, long arg3) {

							// job ads are never allowed here, game accounts only outside general ads
							if (!lables.get(arg2).toString()
									.equals("استخدام و کاریابی")
									&& (!lables.get(arg2).toString()
											.equals("اکانت بازی های انلاین")
											|| noe_agahi.getSelectedItemPosition() != 0)) {
								// After an allowed category is tapped, the spinner is set at once
								// and its listener updates catid; the subcategory list is only
								// read when the fade-out ends, and it is read from that catid.
								final Animation animFadeOut = AnimationUtils
										.loadAnimation(getApplicationContext(),
												R.anim.hide);
								final Animation animFadein = AnimationUtils
										.loadAnimation(getApplicationContext(),
												R.anim.show);

								lvcat.startAnimation(animFadeOut);

								catagory.setSelection(arg2);
								animFadeOut
										.setAnimationListener(new AnimationListener() {
											@Override
											public void onAnimationStart(
													Animation animation) {

											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {

											}

											@Override
											public void onAnimationEnd(
													Animation animation) {

												lvcat.setVisibility(View.GONE);

												// This lables shadows the outer category list; it
												// holds the subcategories of the current catid.
												List<String> lables = db
														.getAllSubCats(catid);
												ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
														NewAdd2.this,
														R.layout.cat_row,
														R.id.textView1, lables);
												subcatagory
														.setAdapter(dataAdapter);
												listView2.setAdapter(dataAdapter);
												listView2
														.startAnimation(animFadein);
												listView2
														.setVisibility(View.VISIBLE);
												listView2
														.setOnItemClickListener(new OnItemClickListener() {

															@Override
															public void onItemClick(
																	AdapterView<?> arg0,
																	View arg1,
																	int arg2,
																	long arg3) {
																// The subcategory row index matches subcatagory's
																// rows because both views share dataAdapter;
																// selecting it fires the subcatagory listener that
																// builds the extra form.
																subcatagory
																		.setSelection(arg2);
																dialog.dismiss();
																btsubcat.setText(Z_Farsi.Convert(subcatagory
																		.getSelectedItem()
																		.toString()));

																tvtakmili
																		.setText(Z_Farsi.Convert(catagory
																				.getSelectedItem()
																				.toString()
																				+ " - "
																				+ subcatagory
																						.getSelectedItem()
																						.toString()));
															}
														});
											}
										});
							} else {
								MyToast
										.makeText(NewAdd2.this,
												Z_Farsi.Convert("دسته بندی انتخابی مربوط به اگهی های عمومی نیست"));
							}
						}
					});
				}
				dialog.show();
				// Closing the dialog while btsubcat still shows the placeholder removes any
				// generated form and its arrays, so postdata has no form fields to send.
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (btsubcat.getText().equals("انتخاب")) {
							extra.removeAllViews();
							formEdittexts = null;
							formSpiiners = null;
							EidtSubcatId = null;
							SpinnerSubcatId = null;
						}

					}
				});

			}
		});

		TextView tvsubcat = (TextView) findViewById(R.id.tvsubcatagory);
		tvsubcat.setText(Z_Farsi.Convert("زیر دسته بندی") + "*");
		tvsubcat.setTypeface(typeface);
		TextView tvtoman = (TextView) findViewById(R.id.tvtoman);
		tvtoman.setText(Z_Farsi.Convert("تومان"));
		tvtoman.setTypeface(typeface);
		TextView tvgheymat = (TextView) findViewById(R.id.tvgheymat);
		tvgheymat.setText(Z_Farsi.Convert("قیمت:"));
		tvgheymat.setTypeface(typeface);
		TextView tvani = (TextView) findViewById(R.id.tvani);
		tvani.setText(Z_Farsi.Convert("برچسب آنی - 5000 تومان"));
		tvani.setTypeface(typeface);
		TextView tvanitozih = (TextView) findViewById(R.id.tvanitozih);
		tvanitozih
				.setText(Z_Farsi
						.Convert("برچسب آنی باعث تمایز آگهی شما با دیگر آگهی ها میشود و فروش سریعتر کالای شما را در پی دارد"));
		tvanitozih.setTypeface(typeface);
		TextView tvbalabeman = (TextView) findViewById(R.id.tvbalabeman);
		tvbalabeman.setText(Z_Farsi
				.Convert("بالابمان (30 دقیقه) - 1500 تومان"));
		tvbalabeman.setTypeface(typeface);
		TextView tvbala = (TextView) findViewById(R.id.tvbala);
		tvbala.setText(Z_Farsi
				.Convert("بالابمان (60 دقیقه ) - 3000 تومان"));
		tvbala.setTypeface(typeface);

		TextView txt1 = (TextView) findViewById(R.id.txt1);
		txt1.setTypeface(typeface);

		txt5 = (TextView) findViewById(R.id.txt5);
		txt5.setTypeface(typeface);
		TextView txt4 = (TextView) findViewById(R.id.txt4);
		txt4.setTypeface(typeface);
		TextView txt10 = (TextView) findViewById(R.id.txt10);
		txt10.setTypeface(typeface);
		TextView txt13 = (TextView) findViewById(R.id.txt13);
		txt13.setTypeface(typeface);
		TextView txt11 = (TextView) findViewById(R.id.txt11);
		txt11.setTypeface(typeface);
		TextView txt3 = (TextView) findViewById(R.id.txt3);
		txt3.setTypeface(typeface);
		TextView txt2 = (TextView) findViewById(R.id.txt2);
		txt2.setTypeface(typeface);
		TextView txt6 = (TextView) findViewById(R.id.txt6);
		txt6.setTypeface(typeface);
		TextView txt8 = (TextView) findViewById(R.id.txt8);
		txt8.setTypeface(typeface);
		TextView txt9 = (TextView) findViewById(R.id.txt9);
		txt9.setTypeface(typeface);
		txt9.setText(Html
				.fromHtml("اگه دسته بندی مورد نظر شما در لیست موجود نیست انرا به ما  <font color='#2864BF'><u>پیشنهاد</u></font> دهید"));
		// The underlined part of txt9 opens Contactus with a "Contactus" extra; txt7 below opens
		// the same screen with no extra.
		txt9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(NewAdd2.this, Contactus.class);
				in.putExtra("Contactus", "Contactus");
				startActivity(in);
			}
		});
		TextView txt7 = (TextView) findViewById(R.id.txt7);
		txt7.setTypeface(typeface);
		txt7.setText(Html
				.fromHtml("اگر شهر شما در لیست موجود نیست انرا از <font color='#2864BF'><u>طریق ارتباط با ما</u></font>   منعکس نمایید."));
		txt7.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(NewAdd2.this, Contactus.class);
				startActivity(in);

			}
		});

		txt8.setText(txt8.getText().toString()
				+ "\n  تصویر اگهی شما معرف محصول شماست.تصویراز کالا باعث فروش سریع ان می شود.");

		TextView tvbalabemanntozih = (TextView) findViewById(R.id.tvbalabemanntozih);
		tvbalabemanntozih
				.setText(Z_Farsi
						.Convert("مخصوص آگهی های عادی-به مدت 15 دقیقه آگهی شما را در صدر نشان میدهد"));
		tvbalabemanntozih.setTypeface(typeface);
		TextView tvbalatozih = (TextView) findViewById(R.id.tvbalatozih);
		tvbalatozih.setTypeface(typeface);
		tvbalatozih.setText(Z_Farsi
				.Convert("بالابمان آگهی شما را در صدر نشان میدهد"));

		tvtakmili = (TextView) findViewById(R.id.tvtakmili);
		tvtakmili.setTypeface(typeface);
		// Hide gheymatlayout
		if (addType.equals("moz")) {
			LinearLayout gheymatlayout = (LinearLayout) findViewById(R.id.gheymatlayout);
			gheymatlayout.setVisibility(View.GONE);
		} else if (addType.equals("est")) {
			LinearLayout gheymatlayout = (LinearLayout) findViewById(R.id.gheymatlayout);
			gheymatlayout.setVisibility(View.GONE);
		}

		gheymat = (EditText) findViewById(R.id.gheymat);
		gheymat.setTypeface(typeface);
		moreinfo = (EditText) findViewById(R.id.moreinfo);
		moreinfo.setTypeface(typeface);

		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
		img4 = (ImageView) findViewById(R.id.img4);

		imgdel1 = (ImageView) findViewById(R.id.imgdel1);
		imgdel2 = (ImageView) findViewById(R.id.imgdel2);
		imgdel3 = (ImageView) findViewById(R.id.imgdel3);
		imgdel4 = (ImageView) findViewById(R.id.imgdel4);

		// All eight photo views share this activity's onClick, which tells them apart by view id.
		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);

		imgdel1.setOnClickListener(this);
		imgdel2.setOnClickListener(this);
		imgdel3.setOnClickListener(this);
		imgdel4.setOnClickListener(this);

		// Bound last; makeMain attaches its click listener only after declare returns.
		submit = (TextView) findViewById(R.id.submit);
		submit.setTypeface(typeface);
		submit.setText(Z_Farsi.Convert("ایجاد آگهی"));
	}

	/**
	 * Stores a picked photo into slot whichimg: the bitmap is shown, the slot's delete button is
	 * revealed, then a scaled copy is saved as JPEG to file and as Base64 into the matching simg
	 * string.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both chooseImage options use CAMERA_CAPTURE, so this branch handles camera shots and
		// gallery picks alike.
		if (requestCode == CAMERA_CAPTURE && resultCode == Activity.RESULT_OK) {
			picUri = data.getData();
			Bitmap thePic = null;
			try {
				thePic = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), picUri);
			} catch (Exception e) {
				// the camera, given no output location, returns its photo as a bitmap and no uri
				thePic = data.getParcelableExtra("data");
			}
			// The unscaled bitmap is what the slot displays; only the stored copy is resized.
			switch (whichimg) {
			case 1:
				img1.setImageBitmap(thePic);
				imgdel1.setVisibility(View.VISIBLE);
				break;
			case 2:
				img2.setImageBitmap(thePic);
				imgdel2.setVisibility(View.VISIBLE);
				break;
			case 3:
				img3.setImageBitmap(thePic);
				imgdel3.setVisibility(View.VISIBLE);
				break;
			case 4:
				img4.setImageBitmap(thePic);
				imgdel4.setVisibility(View.VISIBLE);
				break;
			}

			// Width is forced to 850 and height keeps the aspect ratio: a 1700 x 1200 photo gives
			// ratio 0.5 and height 600, and a 425 x 300 one is enlarged to 850 x 600. width is a
			// double, so 850 / width is not integer division.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			double width = thePic.getWidth();
			double height = thePic.getHeight();
			double ratio = 850 / width;
			int newheight = (int) (ratio * height);
			thePic = Bitmap.createScaledBitmap(thePic, 850, newheight, true);

			try {
				// The scaled bitmap is compressed twice at quality 99, once into the file and once
				// into memory for the Base64 string; any exception here is swallowed, and the slot
				// string then keeps its earlier value.
				FileOutputStream out = new FileOutputStream(file);
				thePic.compress(Bitmap.CompressFormat.JPEG, 99, out);
				thePic.compress(Bitmap.CompressFormat.JPEG, 99, bao);
				byte[] ba = bao.toByteArray();
				switch (whichimg) {
				case 1:
					simg1 = Base64.encodeBytes(ba);
					break;
				case 2:
					simg2 = Base64.encodeBytes(ba);
					break;
				case 3:
					simg3 = Base64.encodeBytes(ba);
					break;
				case 4:
					simg4 = Base64.encodeBytes(ba);
					break;
				}
			} catch (Exception e) {
			}
		} else if (requestCode == GALLERY_KITKAT_INTENT_CALLED
				&& resultCode == RESULT_OK) {
			picUri = data.getData();
			Bitmap thePic = null;
			try {
				thePic = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), picUri);
			} catch (Exception e) {

			}
			switch (whichimg) {
			case 1:
				img1.setImageBitmap(thePic);
				imgdel1.setVisibility(View.VISIBLE);
				break;
			case 2:
				img2.setImageBitmap(thePic);
				imgdel2.setVisibility(View.VISIBLE);
				break;
			case 3:
				img3.setImageBitmap(thePic);
				imgdel3.setVisibility(View.VISIBLE);
				break;
			case 4:
				img4.setImageBitmap(thePic);
				imgdel4.setVisibility(View.VISIBLE);
				break;
			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			double width = thePic.getWidth();
			double height = thePic.getHeight();
			double ratio = 850 / width;
			int newheight = (int) (ratio * height);
			thePic = Bitmap.createScaledBitmap(thePic, 850, newheight, true);

			try {
				FileOutputStream out = new FileOutputStream(file);
				thePic.compress(Bitmap.CompressFormat.JPEG, 99, out);
				thePic.compress(Bitmap.CompressFormat.JPEG, 99, bao);
				byte[] ba = bao.toByteArray();
				switch (whichimg) {
				case 1:
					simg1 = Base64.encodeBytes(ba);
					break;
				case 2:
					simg2 = Base64.encodeBytes(ba);
					break;
				case 3:
					simg3 = Base64.encodeBytes(ba);
					break;
				case 4:
					simg4 = Base64.encodeBytes(ba);
					break;
				}
			} catch (Exception e) {
			}
		} else if (requestCode == PIC_CROP && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			Bitmap thePic = extras.getParcelable("data");
			switch (whichimg) {
			case 1:
				img1.setImageBitmap(thePic);
				imgdel1.setVisibility(View.VISIBLE);
				break;
			case 2:
				img2.setImageBitmap(thePic);
				imgdel2.setVisibility(View.VISIBLE);
				break;
			case 3:
				img3.setImageBitmap(thePic);
				imgdel3.setVisibility(View.VISIBLE);
				break;
			case 4:
				img4.setImageBitmap(thePic);
				imgdel4.setVisibility(View.VISIBLE);
				break;
			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			double width = thePic.getWidth();
			double height = thePic.getHeight();
			double ratio = 950 / width;
			int newheight = (int) (ratio * height);
			thePic = Bitmap.createScaledBitmap(thePic, 950, newheight, true);

			try {
				FileOutputStream out = new FileOutputStream(file);
				thePic.compress(Bitmap.CompressFormat.JPEG, 100, out);
				thePic.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				byte[] ba = bao.toByteArray();
				switch (whichimg) {
				case 1:
					simg1 = Base64.encodeBytes(ba);
					break;
				case 2:
					simg2 = Base64.encodeBytes(ba);
					break;
				case 3:
					simg3 = Base64.encodeBytes(ba);
					break;
				case 4:
					simg4 = Base64.encodeBytes(ba);
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	private Uri getUri() {
		String state = Environment.getExternalStorageState();
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			return MediaStore.Images.Media.INTERNAL_CONTENT_URI;

		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Image slots open the source dialog and remember the slot; delete buttons restore the
	 * placeholder image, hide themselves and empty the slot string, so postdata sends "" for that
	 * slot.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img1:
			// chooseImage only shows a dialog and returns, so whichimg is set before any picture
			// comes back.
			chooseImage();
			whichimg = 1;
			break;
		case R.id.imgdel1:
			img1.setImageDrawable(getResources().getDrawable(
					R.drawable.noimage));
			imgdel1.setVisibility(View.INVISIBLE);
			simg1 = "";
			break;

		case R.id.img2:
			chooseImage();
			whichimg = 2;
			break;
		case R.id.imgdel2:
			img2.setImageDrawable(getResources().getDrawable(
					R.drawable.noimage));
			imgdel2.setVisibility(View.INVISIBLE);
			simg2 = "";
			break;

		case R.id.img3:
			chooseImage();
			whichimg = 3;
			break;
		case R.id.imgdel3:
			img3.setImageDrawable(getResources().getDrawable(
					R.drawable.noimage));
			imgdel3.setVisibility(View.INVISIBLE);
			simg3 = "";
			break;

		case R.id.img4:
			chooseImage();
			whichimg = 4;
			break;
		case R.id.imgdel4:
			img4.setImageDrawable(getResources().getDrawable(
					R.drawable.noimage));
			imgdel4.setVisibility(View.INVISIBLE);
			simg4 = "";
			break;
		}

	}

	/**
	 * Shows a two-item dialog offering camera or gallery. Picking either creates an empty jpg with
	 * a random numeric name in picFolder under the public Pictures directory, stores its path in
	 * file, starts the matching activity and closes the dialog.
	 */
	private void chooseImage() {
		final String[] names = { Z_Farsi.Convert(getString(R.string.capture)),
				Z_Farsi.Convert(getString(R.string.fromgallery)) };
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewAdd2.this);
		LayoutInflater inflater = getLayoutInflater();
		final View convertView = inflater
				.inflate(R.layout.newadddialog, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle(Z_Farsi.Convert(getString(R.string.chooseimage)));
		ListView lv = (ListView) convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.newcardialogitme, names);
		lv.setAdapter(adapter);

		final AlertDialog alert = alertDialog.create();

		alert.show();
		// right-align the dialog title
		int textViewId = getResources().getIdentifier("alertTitle", "id",
				"android");
		TextView textView = (TextView) alert.findViewById(textViewId);
		if (textView != null) {
			textView.setGravity(Gravity.RIGHT);
		}

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int item, long id) {
				String dir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/picFolder/";
				File newdir = new File(dir);
				// mkdirs and createNewFile are called on each pick; a failure to create the file
				// is ignored here and surfaces later as the swallowed write error in
				// onActivityResult.
				newdir.mkdirs();
				Random r = new Random(System.currentTimeMillis());
				file = dir + (1000000000 + r.nextInt(2000000000)) + ".jpg";

				File newfile = new File(file);
				try {
					newfile.createNewFile();
				} catch (IOException e) {
				}

				if (item == 0) {
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(captureIntent, CAMERA_CAPTURE);
					alert.dismiss();

				} else if (item == 1) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent,Z_Farsi.Convert(getString(R.string.choosephototo))), CAMERA_CAPTURE);
					alert.dismiss();
				}
			}
		});
	}

	private void performCrop() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(picUri, "image/*");
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("return-data", true);
				startActivityForResult(cropIntent, PIC_CROP);
			} else {
				Uri filePath = Uri.fromFile(new File(picUri.toString()));

				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(filePath, "image/*");
				cropIntent.putExtra("output", getFilesDir());
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("outputX", 256);
				cropIntent.putExtra("outputY", 256);
				cropIntent.putExtra("return-data", true);
				startActivityForResult(cropIntent, PIC_CROP);
			}
		} catch (Exception anfe) {
			MyToast.makeText(NewAdd2.this,
					anfe.getMessage());
			String errorMessage = Z_Farsi.Convert(getString(R.string.devicecouldcop));

			MyToast.makeText(NewAdd2.this,
					errorMessage);
		}
	}

	/**
	 * Scales bm to 350 pixels wide with the same ratio rule: an 850 x 600 bitmap gives a ratio of
	 * about 0.4118 and a height of 247 after truncation. The result overwrites file and is
	 * Base64-encoded into simgsmall. If file cannot be opened, both compress calls are skipped
	 * together and bao stays empty.
	 */
	private void makesmall(Bitmap bm) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		double width = bm.getWidth();
		double height = bm.getHeight();
		double ratio = 350 / width;
		int newheight = (int) (ratio * height);
		bm = Bitmap.createScaledBitmap(bm, 350, newheight, true);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 99, out);
			bm.compress(Bitmap.CompressFormat.JPEG, 99, bao);
		} catch (FileNotFoundException e) {

		}
		byte[] ba = bao.toByteArray();
		simgsmall = Base64.encodeBytes(ba);

	}

	// Rules
	public class AsyncRules extends AsyncTask<Void, String, String> {
		/**
		 * goterror marks a failed download; time counts the OK presses made without ticking the
		 * rules box.
		 */
		Boolean goterror = false;
		int time = 0;
		/**
		 * This task's own dialog, shadowing the activity's pDialog field.
		 */
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(NewAdd2.this);
			pDialog.setMessage("در حال دریافت اطلاعات");
		}

		@Override
		protected String doInBackground(Void... params) {
			String result;
			HttpClient client = new DefaultHttpClient();
			String url = "http://api.example/getPage.php?page=rules";

			HttpGet request = new HttpGet(url);
			try {
				HttpResponse response = client.execute(request);
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
				result = str.toString();
				return result;
			} catch (Exception e) {
				goterror = true;
				result = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog.isShowing() && pDialog != null) {
				pDialog.dismiss();
			}
			if (result == null || goterror || result.length() < 2) {
				MyToast.makeText(NewAdd2.this,
						getString(R.string.problem));
			} else {
				final Dialog dialog = new Dialog(NewAdd2.this,
						R.style.DialogStyler);
				dialog.setContentView(R.layout.dialogmsg);
				dialog.setCancelable(false);
				WebView wb = (WebView) dialog.findViewById(R.id.webView1);
				WebSettings sett = wb.getSettings();
				sett.setDefaultTextEncodingName("utf-8");
				sett.setCacheMode(WebSettings.LOAD_NO_CACHE);
				sett.setSaveFormData(false);
				sett.setSupportZoom(false);
				int fontsize = 14;
				if (fontsize > 20)
					fontsize = 13;
				sett.setDefaultFontSize(fontsize);
				sett.setBuiltInZoomControls(false);
				wb.loadData("<html><body>"
						+ "<style>"
						+ "@font-face { font-family: 'myface';"
						+ "src: url('file:///android_asset/yekan.ttf');"
						+ "BODY, HTML {background: transparent;  } "
						+ "body {  font-family: 'myface', serif;} "
						+ "</style>"
						+ "<div style='text-align: justify; line-height: 23px;float:right' dir='rtl'>"
						+ Z_Farsi.Convert(result) + "</div>"
						+ "</body></html>", "text/html; charset=utf-8",
						"UTF-8");

				final CheckBox rules = (CheckBox) dialog
						.findViewById(R.id.rules);
				final TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setTypeface(typeface);
				text.setText(Z_Farsi
						.Convert("با قوانین نمونه موافق هستم"));
				Button btOK = (Button) dialog.findViewById(R.id.button1);
				btOK.setTypeface(typeface);
				btOK.setText(Z_Farsi.Convert("تایید"));
				btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ticking the box and pressing OK closes the dialog and stores firstadd as
						// false, so onCreate skips this task on later visits.
						if (rules.isChecked()) {
							dialog.dismiss();
							SharedPreferences settings = getSharedPreferences(
									"settings", 0);
							SharedPreferences.Editor pref = settings.edit();
							pref.putBoolean("firstadd", false);
							pref.commit();
						} else {
							// Example: with the box unticked, the first three presses each show a
							// toast while time goes 0, 1, 2, 3; the fourth opens FistActiivty and
							// finishes this activity.
							if (time <= 2) {
								time++;
								MyToast
										.makeText(NewAdd2.this,
												Z_Farsi.Convert("جهت ایجاد آگهی باید با قوانین نمونه موافق باشید"));
							} else {
								startActivity(new Intent(NewAdd2.this,
										FistActiivty.class));
								finish();
							}
						}
					}
				});
				// The window attributes are copied and widened to full width, then applied after
				// show, so they replace the size the dialog had when it was first shown.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.show();
				dialog.getWindow().setAttributes(lp);
			}
		}
	}

	/**
	 * Async task class to get json
	 */
	private class GetCats extends AsyncTask<Void, Void, Void> {
		// JSON Node names
		private static final String TAG_CONTACTS = "contacts";
		// contacts JSONArray
		JSONArray contacts = null;
		/**
		 * Ends as the "lastCats" value of the last array element and is saved to preferences only
		 * when the whole download succeeds.
		 */
		int lastCat = 0;
		/**
		 * This task's own error flag, shadowing the activity's goterr.
		 */
		Boolean goterr = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored categories are removed before the download starts, so the table is refilled
			// from this reply alone.
			db.removeCats_va_subcats();
			// Showing progress dialog
			pDialog = new ProgressDialog(NewAdd2.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			Spots_tab1_json sh = new Spots_tab1_json();
			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall("http://api.example/getCats.php",
					1);
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						String name = c.getString("name");
						// Example: a UTF-8 character that arrived as two ISO-8859-1 characters
						// becomes two bytes again and is read back as the single character.
						name = new String(name.getBytes("ISO-8859-1"), "UTF-8");

						String img = c.getString("img");
						img = new String(img.getBytes("ISO-8859-1"), "UTF-8");

						String id = c.getString("id");
						id = new String(id.getBytes("ISO-8859-1"), "UTF-8");

						String parrent_id = c.getString("parrent_id");
						parrent_id = new String(parrent_id.getBytes("ISO-8859-1"),
								"UTF-8");

						String order = "0";
						if ((order == null) || (order.length() == 0)) {
							order = "200";
						}
						try {
							db.insertCats(name, img, id,
									Integer.parseInt(parrent_id),
									Integer.parseInt(order));
						} catch (Exception e) {
							db.removeCats_va_subcats();
						}
						lastCat = Integer.parseInt(new String(c.getString(
								"lastCats").getBytes("ISO-8859-1"), "UTF-8"));
					}
				} catch (JSONException | UnsupportedEncodingException | NumberFormatException e) {
					goterr = true;
				}
			} else {
				goterr = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (!isCancelled() && !goterr) {
				SharedPreferences settings = getSharedPreferences("settings",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor pref = settings.edit();
				pref.putBoolean("firstTime", false);
				pref.putString("lastCat", Integer.toString(lastCat));
				pref.commit();
				if (db.getcountcities() < 100) {
					new getCities().execute();
				} else {
					makeMain();
				}
			}

		}

	}

	public class getBalaBeman extends AsyncTask<Void, Void, Void> {
		String result;

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("http://api.example/getBalaBeman.php");
			try {
				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("Cache-Control", "no-store");

				HttpResponse response = client.execute(request);
				response.setHeader("Cache-Control",
						"no-cache, no-store, must-revalidate");
				response.setHeader("Pragma", "no-cache");

				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
				result = str.toString();
				return null;
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			if (result != null) {
				TextView tvbalatozih = (TextView) findViewById(R.id.tvbalatozih);
				tvbalatozih.setTypeface(typeface);
				tvbalatozih.setText(Z_Farsi.Convert(result));
			}
		}

	}

	// GetCities
	private class getCities extends AsyncTask<Void, Void, Void> {
		// JSON Node names
		private static final String TAG_CONTACTS = "contacts";
		// contacts JSONArray
		JSONArray contacts = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			db.removeCities();
			pDialog = new ProgressDialog(NewAdd2.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			Spots_tab1_json sh = new Spots_tab1_json();
			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(
					"http://api.example/getCities.php", 1);
			try {
				if (jsonStr != null) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);

					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						String id = c.getString("id");
						id = new String(id.getBytes("ISO-8859-1"), "UTF-8");

						String name = c.getString("name");
						name = new String(name.getBytes("ISO-8859-1"), "UTF-8");

						String province = c.getString("province");
						province = new String(province.getBytes("ISO-8859-1"),
								"UTF-8");

						try {
							db.insertOstan(id, name,
									Integer.parseInt(province));
						} catch (Exception e) {
						}

					}
				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (db.getcountFields() == 0) {
				new getFields().execute();
			} else {
				makeMain();
			}
		}
	}

	// getFields
	private class getFields extends AsyncTask<Void, Void, Void> {
		// JSON Node names
		private static final String TAG_CONTACTS = "contacts";
		// contacts JSONArray
		JSONArray contacts = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			db.removeExtras();

			pDialog = new ProgressDialog(NewAdd2.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			Spots_tab1_json sh = new Spots_tab1_json();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(
					"http://api.example/getFormCats.php", 1);

			try {
				if (jsonStr != null) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);

					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						String onvan = c.getString("onvan");
						onvan = new String(onvan.getBytes("ISO-8859-1"),
								"UTF-8");
						String catid = c.getString("catid");
						catid = new String(catid.getBytes("ISO-8859-1"),
								"UTF-8");

						String id = c.getString("id");
						id = new String(id.getBytes("ISO-8859-1"), "UTF-8");

						String types = c.getString("types");
						types = new String(types.getBytes("ISO-8859-1"),
								"UTF-8");

						String list = c.getString("list");
						list = new String(list.getBytes("ISO-8859-1"), "UTF-8");
						try {
							db.insertSubCats(id, catid, onvan, types, list);
						} catch (Exception e) {
							db.removeExtras();
						}
					}
				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissing the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			makeMain();
		}
	}

	/**
	 * Asks the server whether this user may use bon, sending the "uid" preference, which defaults
	 * to "0".
	 */
	class getNumAds extends AsyncTask<Void, String, String> {
		SharedPreferences settings;
		Boolean goterror = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSharedPreferences("settings", 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			// A random number from 1,000,000,000 up to 9,999,999,999 is sent as n, so no two
			// requests share a URL; Math.random() stays below 1, so the floor never exceeds
			// 8,999,999,999.
			long y2 = (long) Math.floor(Math.random() * 9000000000L) + 1000000000L;
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("https://api.example/getCheckBon.php?uid="
					+ settings.getString("uid", "0") + "&n=" + y2);
			try {
				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("Cache-Control", "no-store");

				HttpResponse response = client.execute(request);
				response.setHeader("Cache-Control",
						"no-cache, no-store, must-revalidate");
				response.setHeader("Pragma", "no-cache");

				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
				return str.toString();

			} catch (Exception e) {
				goterror = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || goterror) {
				// fail
			} else {
				try {
					if (result.equals("1")) {
						allowFree = true;
						bon.setEnabled(true);
						MyToast
								.makeText(NewAdd2.this,
										Z_Farsi.Convert("تعداد اگهی های شما به 15 عدد رسیده و می توانید از بن اگهی انی و بالا بمان به ارزش 8000 تومان استفاده نمایید"));
					}
				} catch (NumberFormatException e) {

				}
			}
		}
	}

	// POST TO SERVER
	private class postdata extends AsyncTask<String, String, String> {
		/**
		 * uid is read from preferences in onPreExecute; Addtypes keeps its default.
		 */
		String uid = "0", Addtypes = "0";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The activity-wide flag is reset here, so a failure from an earlier submission does
			// not block this one.
			goterr = false;
			pDialog = new ProgressDialog(NewAdd2.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال ایجاد آگهی.."));
			pDialog.setCancelable(true);
			pDialog.show();

			SharedPreferences settings = getSharedPreferences("settings", 0);
			uid = settings.getString("uid", "0");

			// The thumbnail comes from the first filled slot, in order 1 to 4. Example: with slot
			// 1 empty and slots 2 and 4 filled, img2 is used; with all slots empty, simgsmall
			// keeps its previous value.
			if (simg1.length() > 3) {
				Bitmap bm = ((BitmapDrawable) img1.getDrawable()).getBitmap();
				makesmall(bm);
			} else if (simg2.length() > 3) {
				Bitmap bm = ((BitmapDrawable) img2.getDrawable()).getBitmap();
				makesmall(bm);
			} else if (simg3.length() > 3) {
				Bitmap bm = ((BitmapDrawable) img3.getDrawable()).getBitmap();
				makesmall(bm);
			} else if (simg4.length() > 3) {
				Bitmap bm = ((BitmapDrawable) img4.getDrawable()).getBitmap();
				makesmall(bm);
			}

			// SKU
			if (noe_agahi.getSelectedItemPosition() == 0) {
				if (ani.isChecked() && !bala.isChecked()
						&& !balabeman.isChecked()) {
					sku = "ani";
				} else if (ani.isChecked() && bala.isChecked()) {
					sku = "anibala";
				} else if (balabeman.isChecked()) {
					sku = "balabeman";
				}
			} else if (noe_agahi.getSelectedItemPosition() == 1) {
				if (ani.isChecked() && !bala.isChecked()) {
					sku = "estani";
				} else if (ani.isChecked() && bala.isChecked()) {
					sku = "estanibala";
				} else if (balabeman.isChecked()) {
					sku = "estbalabeman";
				} else if (!ani.isChecked() && !balabeman.isChecked()) {
					sku = "est";
				}
			} else if (noe_agahi.getSelectedItemPosition() == 2) {
				if (ani.isChecked() && !bala.isChecked()) {
					sku = "baziani";
				} else if (ani.isChecked() && bala.isChecked()) {
					sku = "bazanibala";
				} else if (balabeman.isChecked()) {
					sku = "bazibalabeman";
				} else if (!ani.isChecked() && !balabeman.isChecked()) {
					sku = "game";
				}
			}
			Log.v("this", sku);
		}

		@Override
		protected String doInBackground(String... params) {
			String responseBody = "";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://api.example/getAdd.php?f=androidphone");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs
					.add(new BasicNameValuePair("name", name.getText()
							.toString()));
			nameValuePairs
					.add(new BasicNameValuePair("email", email.getText()
							.toString()));
			nameValuePairs.add(new BasicNameValuePair("tel", tel.getText()
					.toString()));
			nameValuePairs.add(new BasicNameValuePair("onvan", onvan.getText()
					.toString()));
			nameValuePairs.add(new BasicNameValuePair("subcat", Integer
					.toString(subcatid)));
			// Location fields are sent only for ad types other than 2; the province is sent as its
			// position plus one, so row 4 sends "5".
			if (noe_agahi.getSelectedItemPosition() != 2) {
				nameValuePairs.add(new BasicNameValuePair("catid", Integer
						.toString(catid)));
				nameValuePairs.add(new BasicNameValuePair("ostan", Integer
						.toString(ostan.getSelectedItemPosition() + 1)));
				// City row 0 sends "-1"; row k sends shahrestanid[k - 1], so row 3 sends
				// shahrestanid[2].
				if (shahrestan.getSelectedItemPosition() == 0) {
					nameValuePairs.add(new BasicNameValuePair("shahrestan",
							"-1"));
				} else {
					nameValuePairs.add(new BasicNameValuePair("shahrestan",
							Integer.toString(shahrestanid[shahrestan
									.getSelectedItemPosition() - 1])));
				}
			}

			// Commas are stripped from the price: "1,500,000" is sent as "1500000".
			nameValuePairs
					.add(new BasicNameValuePair("gheymat", gheymat.getText()
							.toString().replace(",", "")));
			nameValuePairs.add(new BasicNameValuePair("tozihat_kamel",
					moreinfo.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("img1", simg1.toString()));
			nameValuePairs.add(new BasicNameValuePair("img2", simg2.toString()));
			nameValuePairs.add(new BasicNameValuePair("img3", simg3.toString()));
			nameValuePairs.add(new BasicNameValuePair("img4", simg4.toString()));
			// The ad-type spinner position, 0, 1 or 2, sent as text.
			nameValuePairs
					.add(new BasicNameValuePair("addType", Integer
							.toString(noe_agahi.getSelectedItemPosition())));
			nameValuePairs.add(new BasicNameValuePair("ani", Boolean
					.toString(ani.isChecked())));
			nameValuePairs.add(new BasicNameValuePair("bala", Boolean
					.toString(bala.isChecked())));
			nameValuePairs.add(new BasicNameValuePair("balabeman", Boolean
					.toString(balabeman.isChecked())));
			nameValuePairs.add(new BasicNameValuePair("simgsmall", simgsmall
					.toString()));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			nameValuePairs.add(new BasicNameValuePair("payam", Boolean
					.toString(payam.isChecked())));
			nameValuePairs.add(new BasicNameValuePair("sku", sku));
			nameValuePairs.add(new BasicNameValuePair("bon", Boolean
					.toString(bon.isChecked())));
			// FORM PART
			try {
				// Extra form keys are t0 to tn-1 with subCatId0 onward and EditTextLen, then s0
				// onward, ssubCatId0 onward and SpinnerLen. If no form was built the arrays are
				// null, the exception is swallowed, and only the pairs added before it are sent.
				for (int i = 0; i < formEdittexts.length; i++) {
					nameValuePairs.add(new BasicNameValuePair("t"
							+ Integer.toString(i), formEdittexts[i].getText()
							.toString()));
				}
				for (int i = 0; i < EidtSubcatId.length; i++) {
					nameValuePairs.add(new BasicNameValuePair("subCatId"
							+ Integer.toString(i), EidtSubcatId[i].toString()));
				}
				nameValuePairs.add(new BasicNameValuePair("EditTextLen", Integer
						.toString(EidtSubcatId.length)));

				// Spinner
				for (int i = 0; i < formSpiiners.length; i++) {
					String val = formSpiiners[i].getSelectedItem().toString();
					nameValuePairs.add(new BasicNameValuePair("s"
							+ Integer.toString(i), val));
				}
				for (int i = 0; i < SpinnerSubcatId.length; i++) {
					nameValuePairs.add(new BasicNameValuePair("ssubCatId"
							+ i, SpinnerSubcatId[i].toString()));
				}
				nameValuePairs.add(new BasicNameValuePair("SpinnerLen", Integer
						.toString(SpinnerSubcatId.length)));

			} catch (Exception e) {
			}

			try {
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
						nameValuePairs, "UTF-8");
				httppost.setEntity(urlEncodedFormEntity);
				HttpResponse response = httpclient.execute(httppost);
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						responseBody = EntityUtils.toString(entity);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				goterr = true;
			}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog.isShowing() && pDialog != null) {
				pDialog.dismiss();
			}
			if (!goterr && !isCancelled()) {
				if (result.contains("ok")) {
					if (noe_agahi.getSelectedItemPosition() == 0
							&& !ani.isChecked() && !balabeman.isChecked()
							&& !bala.isChecked()) {
						MyToast
								.makeText(NewAdd2.this,
										"آگهی با موفقیت ایجاد شد،پس از تایید نمایش داده میشود");
						startActivity(new Intent(NewAdd2.this,
								FistActiivty.class));
						finish();
					} else if (bon.isChecked()
							&& noe_agahi.getSelectedItemPosition() != 0) {
						MyToast
								.makeText(NewAdd2.this,
										"آگهی با موفقیت ایجاد شد،پس از تایید نمایش داده میشود");
						startActivity(new Intent(NewAdd2.this,
								FistActiivty.class));
						finish();
					} else {
						Intent in = new Intent(NewAdd2.this, Payit.class);
						in.putExtra("id", result.replace("ok", ""));
						in.putExtra("sku", sku);
						startActivity(in);
						finish();
					}
				}
			} else {
				if (goterr) {
					MyToast
							.makeText(NewAdd2.this,
									Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));
				}
			}
		}
	}

	/**
	 * Replaces the action bar title with a custom view: the drawer icon and the logo both call
	 * DrawerActivity.open(), imgding passes this activity to F.ding, and the search icon is
	 * hidden.
	 */
	private void actionbar() {
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView
				.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerActivity.open();
			}
		});
		ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerActivity.open();
			}
		});
		ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				F.ding(NewAdd2.this);
			}
		});
		TextView tvtitle = (TextView) mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setTypeface(typeface);
		tvtitle.setText(Z_Farsi.Convert("ایجاد آگهی"));
		ImageView imgsearch = (ImageView) mCustomView
				.findViewById(R.id.imgsearch);
		imgsearch.setVisibility(View.GONE);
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

	@Override
	public void onBackPressed() {
		// While etSearch exists and is visible, back only hides it; otherwise the default back
		// handling runs.
		if (etSearch != null && etSearch.getVisibility() == View.VISIBLE) {
			etSearch.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

}
