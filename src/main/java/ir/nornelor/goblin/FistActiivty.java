/*
 * Main listings screen. It records a launch flag, sends the user to a no-internet screen when
 * offline, and otherwise fills the local database with categories and cities before building a
 * tabbed pager of listing fragments. GetCats may chain into getCities, and getCities ends by
 * calling callMain, so in those paths the pager is built only after the downloads end. Searches,
 * province picks and city picks all relaunch this same activity with extras ("searchvalue", "for",
 * "ostan_id", "city_id"), which onCreate and the pager adapter read back. The "settings"
 * preferences file carries the selected category, province, city and login state across these
 * relaunches, and the static fa field lets dialogs finish the running instance.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.parse.SaveCallback;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FistActiivty extends DrawerActivity {

	/**
	 * Handle to the "settings" preferences file. It is assigned before the offline check in
	 * onCreate, so DoesNeedUpdate in onStart can read it even after the offline redirect.
	 */
	SharedPreferences settings;
	EditText etSearch;
	/**
	 * Boxed Booleans. searched stays null on the offline path because only the online branch
	 * assigns it, which is why onBackPressed null-checks it. searched picks the three-tab search
	 * layout, and animate is true when the launch intent carries an "ani" extra.
	 */
	Boolean searched, animate, showit;
	String searchValue;
	/**
	 * Set together in callMain. getCount returns PAGE_COUNT and getPageTitle indexes tabTitles, so
	 * the two must agree in size (6 or 3).
	 */
	int PAGE_COUNT;
	String[] tabTitles;
	String titleName;
	/**
	 * Extras of the launching intent, or null when there are none. The adapter reads "for",
	 * "ostan_id" and "city_id" from it.
	 */
	Bundle bundle;
	/**
	 * Shared by GetCats and getCities, so a dialog opened by GetCats stays up while getCities runs
	 * and is dismissed when getCities finishes.
	 */
	ProgressDialog pDialog;
	ImageView imgnew, imgsearch;
	/**
	 * Double-back exit flag, held true for three seconds after the first back press.
	 */
	Boolean exit = false;
	ViewPager viewpager = null;
	/**
	 * Static reference to the most recently created instance, set in onCreate. Dialog handlers use
	 * it to finish the running screen before a relaunch.
	 */
	public static Activity fa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstactivity);
		// Runs before the network check, so a "msg" extra from a push still gets its dialog built
		// on both paths.
		pushNotification();

		fa = this;
		getSharedPreferences("set", 0);
		settings = getSharedPreferences("settings", 0);
		final SharedPreferences.Editor pref = settings.edit();
		pref.putBoolean("firstTimes", false);
		pref.commit();
		// Offline: hand off to NoInternet with a "from" extra and finish. None of the loading,
		// action bar or Parse setup below runs on this path.
		if (!NetworkAvailable.isNetworkAvailable(this)) {
			Intent in = new Intent(this, NoInternet.class);
			in.putExtra("from", "fistActivity");
			startActivity(in);
			finish();

		} else {
			searched = false;
			showit = false;
			bundle = getIntent().getExtras();
			settings = getSharedPreferences("settings", 0);
			DatabaseHandler database = new DatabaseHandler(this);
			if (!database.isOpen())
				database.open();
			// First run, while "firstTime" is still true (its default) and getCountCityCats()
			// returns true: download categories. GetCats may then chain into getCities, which
			// calls callMain when it ends.
			if (settings.getBoolean("firstTime", true) && database.getCountCityCats()) {
				new GetCats().execute();
			} else {
				// With fewer than five stored cities (for example 0), only the city download runs,
				// and callMain is reached from getCities.onPostExecute.
				if (database.getcountcities() < 5) {
					new getCities().execute();
				} else {
					// A relaunch from the search box puts the query here, so callMain builds the
					// three search tabs and the header shows the query.
					if (bundle != null && bundle.getString("searchvalue") != null) {
						searched = true;
						searchValue = bundle.getString("searchvalue");
					} else
						searchValue = null;
					callMain();

				}

			}
			// Assigned before actionbar() below, which reads animate to choose the header text.
			if (bundle != null && bundle.getString("ani") != null)
				animate = true;
			else
				animate = false;

			// ====parse code
			ParseAnalytics.trackAppOpened(getIntent());
			// imageNotification, called at the end of this block, sets the default push callback
			// again to this activity, and that is the later call.
			PushService.setDefaultPushCallback(this, MainActivity.class);
			ParseInstallation.getCurrentInstallation().saveInBackground();

			actionbar();
			// May open Update and finish right after setup when "needUpdate" is set. onStart
			// repeats the check each time the screen becomes visible.
			DoesNeedUpdate();
			imageNotification();
		}

	}

	/**
	 * Repeats the analytics and installation registration with a callback that prints any save
	 * error.
	 */
	private void imageNotification() {
		ParseAnalytics.trackAppOpened(getIntent());
		PushService.setDefaultPushCallback(this, FistActiivty.class);
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					// there was an error
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Registers for push and, when the launching intent has a "msg" extra, shows a non-cancelable
	 * dialog whose only button opens Ads with "for" set to "requests".
	 */
	private void pushNotification() {
		ParseAnalytics.trackAppOpened(getIntent());

		PushService.setDefaultPushCallback(this, FistActiivty.class);
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					// there was an error
					e.printStackTrace();
				}
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("msg") != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(Z_Farsi.Convert(bundle.getString("msg"))).setCancelable(false)
					.setPositiveButton(Z_Farsi.Convert("نمایش"), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							Intent in = new Intent(FistActiivty.this, Ads.class);
							in.putExtra("for", "requests");
							startActivity(in);
							dialog.dismiss();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();

			// The message view is looked up after show(), once the dialog's views exist, then
			// right-aligned and given the shared typeface for right-to-left text.
			TextView messageView = (TextView) alert.findViewById(android.R.id.message);
			messageView.setGravity(Gravity.RIGHT);
			messageView.setTypeface(typeface);

		}
	}

	/**
	 * Any exception from the update check is printed, so a failure in it does not stop the
	 * activity from starting.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			DoesNeedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "needUpdate" defaults to false. When it is true, the user is sent to Update and this screen
	 * closes.
	 */
	private void DoesNeedUpdate() {
		if (settings.getBoolean("needUpdate", false)) {
			startActivity(new Intent(this, Update.class));
			finish();

		}

	}

	/**
	 * Builds the pager and tab strip from searched, then starts the chat service for logged-in
	 * users.
	 */
	private void callMain() {

		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

		// Normal mode has six tabs. Search mode has three, matching the three search-mode branches
		// of getItem (Game, B, C).
		if (searched == false) {
			tabTitles = new String[]{"مجله خبری نمونه", "اکانت بازی های انلاین", "کاریابی و استخدام", "عمومی", "ویژه + مسابقه", "اختصاصی"};
			PAGE_COUNT = 6;

		} else {
			tabTitles = new String[]{"اکانت بازی های انلاین", "کاریابی و استخدام", "عمومی"};
			PAGE_COUNT = 3;
		}
		viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), FistActiivty.this));
		// Opens on the fifth tab (Fragment_D) in normal mode, or on the last of the three tabs
		// (Fragment_C) in search mode.
		if (searched == false)
			viewPager.setCurrentItem(4);
		else
			viewPager.setCurrentItem(2);
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		slidingTabLayout.setDistributeEvenly(false);
		slidingTabLayout.setViewPager(viewPager);
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(final int position) {
				return Color.RED;
			}
		});

		// The chat service starts only when the device is online and "login" is true in settings.
		if (NetworkAvailable.isNetworkAvailable(FistActiivty.this) && settings.getBoolean("login", false)) {
			Intent ChatServiceIntent = new Intent(this, Services_chat.class);
			startService(ChatServiceIntent);
		}

	}

	/**
	 * Inflates a custom action bar with drawer, new-ad, search and title views, then installs it
	 * in place of the default title and home icon.
	 */
	private void actionbar() {
		final ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mCustomView = mInflater.inflate(R.layout.actionbar, null);

		final ImageView nDrawer = (ImageView) mCustomView.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});

		final ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});

		// The new-ad button needs a network connection and a stored "uid" other than "0", the
		// default used when none is saved. Otherwise it shows a toast, and without a uid it also
		// opens the drawer.
		imgnew = (ImageView) mCustomView.findViewById(R.id.imgnew);
		imgnew.setVisibility(View.VISIBLE);
		imgnew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkAvailable.isNetworkAvailable(FistActiivty.this))
					if (!settings.getString("uid", "0").equals("0"))
						startActivity(new Intent(FistActiivty.this, NewAdd2.class));
					else {
						MyToast.makeText(FistActiivty.this, Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));
						open();
					}
				else
					MyToast.makeText(FistActiivty.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
			}
		});

		// Title priority: the search query, then the stored "catname", then the instant-ads label
		// when animate is set, then the all-ads label.
		final TextView textVieww1 = (TextView) mCustomView.findViewById(R.id.textVieww1);
		textVieww1.setTypeface(typeface, Typeface.BOLD);
		if (searchValue != null)
			textVieww1.setText(Z_Farsi.Convert(searchValue));
		else {
			if (settings.getString("catname", "").length() > 0)
				textVieww1.setText(Z_Farsi.Convert(settings.getString("catname", "")));
			else if (animate)
				textVieww1.setText(Z_Farsi.Convert("آگهی های آنی"));
			else
				textVieww1.setText(Z_Farsi.Convert("همه آگهی ها"));
			// With a province selected, its name from R.array.ostan is appended, and it replaces
			// the all-ads label. Example: empty catname, animate false, "ostan" 3: the title
			// becomes ostans[3], and with "shahrestan" 12 it becomes ostans[3] plus " - " plus the
			// name the database returns for 12.
			if (settings.getInt("ostan", 0) > 0) {
				if (textVieww1.getText().toString().equals("همه آگهی ها"))
					textVieww1.setText("");
				String[] ostans = getResources().getStringArray(R.array.ostan);
				if (textVieww1.getText().toString().length() > 0)
					textVieww1.setText(Z_Farsi.Convert(textVieww1.getText().toString() + " - " + ostans[settings.getInt("ostan", 0)]));
				else
					textVieww1.setText(Z_Farsi.Convert(textVieww1.getText().toString() + ostans[settings.getInt("ostan", 0)]));
				if (settings.getInt("shahrestan", 0) > 0) {
					DatabaseHandler dbcity = new DatabaseHandler(this);
					if (!dbcity.isOpen())
						dbcity.open();
					textVieww1.setText(Z_Farsi.Convert(textVieww1.getText().toString() + " - " + dbcity.getShahrestanId(settings.getInt("shahrestan", 0))));
				}

				// Tapping the title to change province is wired only when a province is already
				// selected.
				textVieww1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						chooseCityDialog();

					}
				});

			}
		}
		// The bell icon is hidden, but its click still calls F.ding if it is made visible.
		final ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setVisibility(View.GONE);
		imgding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				F.ding(FistActiivty.this);

			}
		});
		imgsearch = (ImageView) mCustomView.findViewById(R.id.imgsearch);
		imgsearch.setVisibility(View.VISIBLE);
		// The search icon drives a small state machine on the field. While online, every tap also
		// hides the title view.
		imgsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkAvailable.isNetworkAvailable(FistActiivty.this)) {
					textVieww1.setVisibility(View.GONE);
					etSearch = (EditText) mCustomView.findViewById(R.id.editText1);
					etSearch.setHint(Z_Farsi.Convert("جستجوی آگهی یا نام کاربری"));
					// First tap: reveal the field, focus it, ask for the soft keyboard and hide
					// the new-ad icon.
					if (etSearch.getVisibility() == View.GONE) {
						etSearch.setVisibility(View.VISIBLE);
						etSearch.requestFocus();
						etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						});
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
						hideIcons(imgnew, imgsearch);
					} else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() < 1) {
						etSearch.setVisibility(View.GONE);
						etSearch.setText("");
						showicons(imgnew, imgsearch);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
					} else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() > 2) {
						Intent in = new Intent(FistActiivty.this, FistActiivty.class);
						in.putExtra("searchvalue", etSearch.getText().toString());
						startActivity(in);
						etSearch.setVisibility(View.GONE);
						etSearch.setText("");
						finish();
					} else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() <= 2)
						MyToast.makeText(FistActiivty.this, Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));
					etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
							}
						}
					});
					// The keyboard's search action applies the same length rules as the icon. An
					// empty field collapses here without restoring the icons.
					etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() < 1) {
									etSearch.setVisibility(View.GONE);
									etSearch.setText("");

								} else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() > 2) {
									Intent in = new Intent(FistActiivty.this, FistActiivty.class);
									in.putExtra("searchvalue", etSearch.getText().toString());
									startActivity(in);
									etSearch.setVisibility(View.GONE);
									etSearch.setText("");
									finish();
								} else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() <= 2)
									MyToast.makeText(FistActiivty.this, Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));

								// Consumes only the search action; any other editor action returns
								// false and is left to the default handling.
								return true;
							}
							return false;
						}

					});

				} else
					MyToast.makeText(FistActiivty.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
			}
		});

		// The custom view replaces the title and home icon. Home-as-up stays enabled, so the home
		// button remains active while the custom view shows the drawer icon.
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

	/**
	 * Province picker. List position equals the index into R.array.ostan, and position 0 means no
	 * province filter.
	 */
	private void chooseCityDialog() {
		String[] names = getResources().getStringArray(R.array.ostan);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.newcardialog, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle(Z_Farsi.Convert("انتخاب استان"));
		ListView lv = (ListView) convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.newcardialogitme, names);
		lv.setAdapter(adapter);
		final AlertDialog alert = alertDialog.create();
		alert.show();
		// The title view is found through the framework's "alertTitle" id and is null-checked,
		// since that id may not resolve to a view.
		int titlefield = getResources().getIdentifier("alertTitle", "id", "android");
		TextView titleView = (TextView) alert.findViewById(titlefield);
		if (titleView != null)
			titleView.setGravity(Gravity.RIGHT);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The chosen position is stored as "ostan" before branching, so it is saved even
				// if the user later leaves the city dialog without choosing.
				SharedPreferences settings = getSharedPreferences("settings", 0);
				final SharedPreferences.Editor pref = settings.edit();
				pref.putInt("ostan", position);
				// Position 0 clears the city as well, relaunches unfiltered, finishes and clears
				// the offline cache.
				if (position == 0) {
					pref.putInt("shahrestan", 0);

					Intent in = new Intent(FistActiivty.this, FistActiivty.class);
					startActivity(in);
					finish();
					F.clearOffline(FistActiivty.this);
					fa.finish();
				} else {
					getCity(position);
					alert.dismiss();
				}
				// finish() returns normally, so this commit still runs for both branches inside
				// the click handler.
				pref.commit();
			}
		});
	}

	/**
	 * chooseCityDialog calls this only with a province above 0. The 0 case shows a toast asking
	 * the user to pick a province first.
	 */
	private void getCity(final int positionOStan) {
		if (positionOStan == 0)
			MyToast.makeText(FistActiivty.this, Z_Farsi.Convert("ابتدا استان را انتخاب کنید"));
		else {
			final DatabaseHandler mdb = new DatabaseHandler(FistActiivty.this);
			if (!mdb.isOpen())
				mdb.open();
			// Row 0 of this label list is handled as the whole province. Row p above 0 maps to
			// cursor row p-1 of getShahrestanIdes, so the labels are expected to hold one leading
			// entry ahead of the cities in cursor order.
			List<String> lables = mdb.getShahrestanAll(positionOStan);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(FistActiivty.this, R.layout.newcardialogitme, lables);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.newcardialog, null);
			alertDialog.setView(convertView);
			alertDialog.setTitle(Z_Farsi.Convert("انتخاب شهرستان"));
			ListView lv = (ListView) convertView.findViewById(R.id.listView1);
			lv.setAdapter(dataAdapter);
			final AlertDialog alert = alertDialog.create();
			alert.show();
			int titlefield = getResources().getIdentifier("alertTitle", "id", "android");
			TextView titleView = (TextView) alert.findViewById(titlefield);
			if (titleView != null)
				titleView.setGravity(Gravity.RIGHT);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Whole province: relaunch with "for"="ostan" and the province index, reset
					// "shahrestan" and clear the offline cache.
					if (position == 0) {
						Intent in = new Intent(FistActiivty.this, FistActiivty.class);
						in.putExtra("for", "ostan");
						in.putExtra("ostan_id", positionOStan);
						startActivity(in);
						fa.finish();
						SharedPreferences settings = getSharedPreferences("settings", 0);
						final SharedPreferences.Editor pref = settings.edit();
						pref.putInt("shahrestan", 0);
						pref.commit();
						F.clearOffline(FistActiivty.this);

						finish();

					} else {
						// Reads ids starting from the cursor's current row, so getShahrestanIdes
						// must return it already on the first row; the loop then copies getCount()
						// ids in order.
						Cursor citi = mdb.getShahrestanIdes(positionOStan);
						Integer[] shahrestanid = new Integer[citi.getCount()];

						for (int i = 0; i < citi.getCount(); i++) {
							shahrestanid[i] = citi.getInt(0);
							citi.moveToNext();
						}
						citi.close();
						if (mdb != null && mdb.isOpen())
							mdb.close();
						Intent in = new Intent(FistActiivty.this, FistActiivty.class);
						in.putExtra("for", "city");
						// Example: tapping list row 3 picks shahrestanid[2], which is sent as
						// "city_id" and saved as "shahrestan".
						in.putExtra("city_id", shahrestanid[position - 1]);
						startActivity(in);
						finish();
						fa.finish();
						SharedPreferences settings = getSharedPreferences("settings", 0);
						final SharedPreferences.Editor pref = settings.edit();
						pref.putInt("shahrestan", shahrestanid[position - 1]);
						pref.commit();
						F.clearOffline(FistActiivty.this);
					}
				}
			});
		}

	}

	/**
	 * Only the new-ad icon is hidden; the search icon stays visible because its taps submit or
	 * collapse the open field.
	 */
	private void hideIcons(ImageView imgnew, ImageView imgsearch) {

		imgnew.setVisibility(View.GONE);

	}

	/**
	 * Restores both action-bar icons after the search field closes.
	 */
	private void showicons(ImageView imgnew, ImageView imgsearch) {
		imgnew.setVisibility(View.VISIBLE);
		imgsearch.setVisibility(View.VISIBLE);

	}

	/**
	 * Builds a fresh fragment for each pager position, choosing its class and arguments from
	 * searched, the launch extras and the saved category.
	 */
	class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

		private Context context;

		public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle bundle = new Bundle();
			// Category and subcategory are re-read from settings every time a fragment is created,
			// so they reflect the values stored at that moment.
			int catId = settings.getInt("cat", 0);
			String subcat = settings.getString("subcat", "0");
			if (searched == false) {
				if (position == 0) {
					fragment = new Fragment_News();
					fragment.setArguments(bundle);
				}
				if (position == 1) {
					fragment = new Fragment_Game();
					bundle.putString("searchvalue", searchValue);
					bundle.putBoolean("ani", animate);
					fragment.setArguments(bundle);
				}
				if (position == 2) {
					// Both fragment variables here share the one Bundle. In the "ostan" case the
					// "ostan_id" key put here is also in the arguments of the fragment built by
					// the else branch below, which is the one returned.
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("ostan")) {
						Fragment_B fragmentB = new Fragment_B();
						bundle.putInt("ostan_id", FistActiivty.this.bundle.getInt("ostan_id"));
						bundle.putString("for", "est");
						bundle.putInt("cat", catId);
						bundle.putString("subcat", subcat);
						bundle.putString("searchvalue", searchValue);
						bundle.putBoolean("ani", animate);
						fragmentB.setArguments(bundle);
					}
					// This if/else pairs only with the "city" check. Every launch that is not
					// "city", including "ostan", reaches the else branch.
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("city")) {

						fragment = new Fragment_B();
						bundle.putInt("city_id", FistActiivty.this.bundle.getInt("city_id"));
						bundle.putInt("cat", catId);
						bundle.putString("for", "est");
						bundle.putString("subcat", subcat);
						bundle.putString("searchvalue", searchValue);
						bundle.putBoolean("ani", animate);
						fragment.setArguments(bundle);
					} else {
						fragment = new Fragment_B();
						bundle.putString("for", "est");
						bundle.putInt("cat", catId);
						bundle.putString("subcat", subcat);
						bundle.putString("searchvalue", searchValue);
						bundle.putBoolean("ani", animate);
						fragment.setArguments(bundle);
					}
				}
				if (position == 3) {
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("ostan")) {
						Fragment_C fragmentC = new Fragment_C();
						bundle.putInt("ostan_id", FistActiivty.this.bundle.getInt("ostan_id"));
						bundle.putString("for", "omu");
						bundle.putInt("cat", catId);
						bundle.putString("subcat", subcat);
						bundle.putString("searchvalue", searchValue);
						bundle.putBoolean("ani", animate);
						fragmentC.setArguments(bundle);
					}
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("city")) {
						fragment = new Fragment_C();
						bundle.putInt("city_id", FistActiivty.this.bundle.getInt("city_id"));
						bundle.putString("for", "omu");
						bundle.putInt("cat", catId);
						bundle.putString("subcat", subcat);
						bundle.putString("searchvalue", searchValue);
						bundle.putBoolean("ani", animate);
						fragment.setArguments(bundle);
					} else {
						fragment = new Fragment_C();
						bundle.putString("for", "omu");
						bundle.putInt("cat", catId);
						bundle.putString("subcat", subcat);
						bundle.putString("searchvalue", searchValue);
						bundle.putBoolean("ani", animate);
						fragment.setArguments(bundle);
					}
				}
				// Position 4, the starting tab in normal mode: Fragment_D with the category and,
				// when the launch carries one, the province or city id.
				if (position == 4) {
					fragment = new Fragment_D();
					bundle.putInt("cat", catId);
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("ostan")) {
						bundle.putInt("ostan_id", FistActiivty.this.bundle.getInt("ostan_id"));
					}
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("city")) {
						bundle.putInt("city_id", FistActiivty.this.bundle.getInt("city_id"));
					}
					fragment.setArguments(bundle);
				}
				if (position == 5) {
					fragment = new Fragment_E();
					bundle.putInt("cat", catId);
					fragment.setArguments(bundle);
				}
			} else {
				// Search mode: tab 0 is Fragment_Game with "for"="game", and tabs 1 and 2 are the
				// B ("est") and C ("omu") lists. None of them gets "subcat" or "ani".
				titleName = searchValue;
				if (position == 0) {
					fragment = new Fragment_Game();
					bundle.putString("for", "game");
					bundle.putString("searchvalue", searchValue);
					fragment.setArguments(bundle);
				}
				if (position == 1) {
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("ostan")) {
						Fragment_B fragmentB = new Fragment_B();
						bundle.putInt("ostan_id", FistActiivty.this.bundle.getInt("ostan_id"));
						bundle.putString("for", "est");
						bundle.putInt("cat", catId);
						bundle.putString("searchvalue", searchValue);
						fragmentB.setArguments(bundle);
					}
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("city")) {

						fragment = new Fragment_B();
						bundle.putInt("city_id", FistActiivty.this.bundle.getInt("city_id"));
						bundle.putInt("cat", catId);
						bundle.putString("for", "est");
						bundle.putString("searchvalue", searchValue);
						fragment.setArguments(bundle);
					} else {
						fragment = new Fragment_B();
						bundle.putString("for", "est");
						bundle.putInt("cat", catId);
						bundle.putString("searchvalue", searchValue);
						fragment.setArguments(bundle);
					}
				}
				if (position == 2) {
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("ostan")) {
						Fragment_C fragmentC = new Fragment_C();
						bundle.putInt("ostan_id", FistActiivty.this.bundle.getInt("ostan_id"));
						bundle.putString("for", "omu");
						bundle.putInt("cat", catId);
						bundle.putString("searchvalue", searchValue);
						fragmentC.setArguments(bundle);
					}
					if (FistActiivty.this.bundle != null && FistActiivty.this.bundle.getString("for") != null && FistActiivty.this.bundle.getString("for").equals("city")) {
						fragment = new Fragment_C();
						bundle.putInt("city_id", FistActiivty.this.bundle.getInt("city_id"));
						bundle.putString("for", "omu");
						bundle.putInt("cat", catId);
						bundle.putString("searchvalue", searchValue);
						fragment.setArguments(bundle);
					} else {
						fragment = new Fragment_C();
						bundle.putString("for", "omu");
						bundle.putInt("cat", catId);
						bundle.putString("searchvalue", searchValue);
						fragment.setArguments(bundle);
					}
				}
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Position runs from 0 to PAGE_COUNT-1, which stays inside tabTitles while callMain
			// sets both together.
			return tabTitles[position];
		}
	}

	/**
	 * First-run category download. onPreExecute wipes the stored categories and shows pDialog; the
	 * work runs off the UI thread, and the result is applied in onPostExecute.
	 */
	private class GetCats extends AsyncTask<Void, Void, Void> {
		private static final String TAG_CONTACTS = "contacts";
		JSONArray contacts = null;
		int lastCat = 0;
		DatabaseHandler db;
		Boolean goterr = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			db = new DatabaseHandler(FistActiivty.this);
			if (!db.isOpen())
				db.open();
			// Existing categories are removed before the download starts, so a failed download
			// leaves none stored.
			db.removeCats_va_subcats();

			pDialog = new ProgressDialog(FistActiivty.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			String jsonStr = sh.makeServiceCall("http://classifieds.example/getCats.php", Spots_tab1_json.GET);
			if (jsonStr != null)
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						// Each value is taken back to its ISO-8859-1 bytes and decoded as UTF-8,
						// which gives the stored Persian text when the parser read UTF-8 bytes as
						// Latin-1.
						String name = new String(c.getString("name").getBytes("ISO-8859-1"), "UTF-8");
						String img = new String(c.getString("img").getBytes("ISO-8859-1"), "UTF-8");
						String id = new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8");
						String parrent_id = new String(c.getString("parrent_id").getBytes("ISO-8859-1"), "UTF-8");
						String order = "0";

						if (order == null || order.length() == 0)
							order = "200";
						// A failed insert clears all categories stored so far, and the loop then
						// carries on with the next record.
						try {
							db.insertCats(name, img, id, Integer.parseInt(parrent_id), Integer.parseInt(order));
						} catch (Exception e) {
							db.removeCats_va_subcats();
						}
						// Overwritten on every record, so the saved value comes from the last
						// record. Example: lastCats 10, 10, 12 gives 12.
						lastCat = Integer.parseInt(new String(c.getString("lastCats").getBytes("ISO-8859-1"), "UTF-8"));
					}
				} catch (final JSONException e) {
					goterr = true;
				} catch (final UnsupportedEncodingException e) {
					goterr = true;
				} catch (final NumberFormatException e) {
					goterr = true;
				}
			else
				goterr = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// goterr covers a null response and JSON, encoding or number errors. Only a clean,
			// uncancelled run clears "firstTime" and saves "lastCat".
			if (!isCancelled() && !goterr) {
				SharedPreferences settings = getSharedPreferences("settings", 0);
				final SharedPreferences.Editor pref = settings.edit();
				pref.putBoolean("firstTime", false);
				pref.putString("lastCat", Integer.toString(lastCat));
				pref.commit();
				// With fewer than five cities, getCities takes over while pDialog is still
				// showing. Otherwise the dialog is dismissed here.
				if (db.getcountcities() < 5)
					new getCities().execute();
				else if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				if (db.isOpen())
					db.close();
			} else {
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				if (db.isOpen())
					db.close();
				installFailed();
			}
		}
	}

	/**
	 * City download. It wipes the cities table first, inserts each record and ends by building the
	 * pager.
	 */
	private class getCities extends AsyncTask<Void, Void, Void> {
		private static final String TAG_CONTACTS = "contacts";
		JSONArray contacts = null;
		DatabaseHandler db;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			db = new DatabaseHandler(FistActiivty.this);
			if (!db.isOpen())
				db.open();
			// Cities are removed before the request, so a failed request leaves an empty table.
			db.removeCities();
			try {
				// Reuses the dialog GetCats left showing, and creates one only when none exists.
				if (pDialog == null || !pDialog.isShowing()) {
					if (pDialog == null)
						pDialog = new ProgressDialog(FistActiivty.this);
					pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
					pDialog.setCancelable(false);
					pDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			String jsonStr = sh.makeServiceCall("http://classifieds.example/getCities.php", Spots_tab1_json.GET);
			// Parse errors and per-record insert errors are both swallowed, so onPostExecute still
			// proceeds to callMain with whatever was inserted.
			try {
				if (jsonStr != null) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						String id = new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8");
						String name = new String(c.getString("name").getBytes("ISO-8859-1"), "UTF-8");
						String province = new String(c.getString("province").getBytes("ISO-8859-1"), "UTF-8");
						try {
							db.insertOstan(id, name, Integer.parseInt(province));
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
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			if (!isCancelled()) {
				// This clears "firstTime" in the "game" preferences file, not in "settings", which
				// GetCats uses.
				SharedPreferences settings = getSharedPreferences("game", 0);
				final SharedPreferences.Editor pref = settings.edit();
				pref.putBoolean("firstTime", false);
				pref.commit();
				callMain();
			} else {
				installFailed();
			}

		}
	}

	/** A download that the first run needs failed: says so and leaves for the home screen. */
	private void installFailed() {
		MyToast.makeText(this, Z_Farsi.Convert("دریافت اطلاعات جهت تکمیل نصب ناموفق بود.لطفا برنامه رو مجدد باز کنید"));
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Each time the screen stops, the saved positions "est", "special", "omu" and "game" in the
	 * "position" file are reset to 0.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		final SharedPreferences position = getSharedPreferences("position", 0);
		final SharedPreferences.Editor pref = position.edit();
		pref.putInt("est", 0);
		pref.putInt("special", 0);
		pref.putInt("omu", 0);
		pref.putInt("game", 0);
		pref.commit();
	}

	/**
	 * Back handling in priority order: close an open search field, leave search mode, exit when
	 * armed, otherwise arm the exit.
	 */
	public void onBackPressed() {
		if (etSearch != null && etSearch.getVisibility() == View.VISIBLE) {
			showicons(imgnew, imgsearch);
			etSearch.setVisibility(View.GONE);
		} else if (searched != null && searched) {

			// Leaving search mode clears the offline caches of all seven sections and relaunches
			// the normal, unsearched screen.
			DatabaseHandler db;
			db = new DatabaseHandler(this);
			if (!db.isOpen())
				db.open();
			db.deleteOffline("vije");
			db.deleteOffline("estekhdam");
			db.deleteOffline("mozayde");
			db.deleteOffline("omumi");
			db.deleteOffline("ekhtesasi");
			db.deleteOffline("akhabar");
			db.deleteOffline("game");
			db.close();

			startActivity(new Intent(this, FistActiivty.class));
			finish();
		} else if (this.exit) {
			// Confirmed exit: the category selection is reset, the seven offline caches are
			// cleared, and the user is sent to the home screen.
			final SharedPreferences settings = getSharedPreferences("settings", 0);
			settings.edit();
			final SharedPreferences.Editor pref = settings.edit();
			pref.putInt("cat", 0);
			pref.putString("subcat", "");
			pref.putString("catname", "");
			pref.commit();

			DatabaseHandler db;
			db = new DatabaseHandler(this);
			if (!db.isOpen())
				db.open();
			db.deleteOffline("vije");
			db.deleteOffline("estekhdam");
			db.deleteOffline("mozayde");
			db.deleteOffline("omumi");
			db.deleteOffline("ekhtesasi");
			db.deleteOffline("akhabar");
			db.deleteOffline("game");
			db.close();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			super.onBackPressed();
		} else {
			// The first press shows a toast and arms exit for 3000 ms. A second press inside that
			// window exits; after it, the toast shows again.
			Toast.makeText(this,  Z_Farsi.Convert(getString(R.string.exit)), Toast.LENGTH_SHORT).show();
			exit = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					exit = false;
				}
			}, 3 * 1000);
		}
	}

}
