/*
 * Shows a swipeable set of ad-list pages whose tabs depend on the "for" intent extra: "favorits",
 * "myads", "others" or "requests". onCreate reads the extras, then callMain sets tabTitles and
 * PAGE_COUNT and attaches SampleFragmentPagerAdapter and the sliding tabs. The inner adapter reads
 * the activity's forWhat, PAGE_COUNT, tabTitles and uid fields directly, so those must be set
 * before the pager is given the adapter. onCreate also registers with Parse analytics and push,
 * clears this app's notifications and builds a custom action bar. In "myads" and "favorits" modes,
 * Back reopens FistActiivty instead of returning to the previous screen.
 */
package ir.nornelor.goblin;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.PushService;

public class Ads extends DrawerActivity {
	TextView textVieww1;
	EditText etSearch;
	ImageView imgnew;
	ImageView imgsearch;
	SharedPreferences settings;
	ViewPager viewpager = null;
	Boolean exit = false;
	/**
	 * Mode taken from the "for" extra and compared with string literals throughout, so the
	 * launching intent must carry it.
	 */
	String forWhat;
	/**
	 * In each of the four known modes callMain sets PAGE_COUNT equal to tabTitles.length, which
	 * keeps getPageTitle inside the array for every page the adapter reports.
	 */
	int PAGE_COUNT;
	String tabTitles[];
	Bundle intentExtras;
	ProgressDialog pDialog;
	/**
	 * Passed to the game, job and general pages; it falls back to "0" when the extra is absent.
	 */
	String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstactivity);
		// The same "settings" file that AdsAdapter writes "firstTime" into; mode 0 is
		// MODE_PRIVATE.
		settings = getSharedPreferences("settings", 0);
		intentExtras = getIntent().getExtras();
		forWhat = intentExtras.getString("for");
		if (intentExtras.getString("uid") != null)
			uid = intentExtras.getString("uid");
		else
			uid = "0";

		// Builds the pager before the Parse calls and the action bar.
		callMain();

		ParseAnalytics.trackAppOpened(getIntent());
		PushService.setDefaultPushCallback(Ads.this, MainActivity.class);
		ParseInstallation.getCurrentInstallation().saveInBackground();
		// Cancels every notification this app has posted, so opening the screen clears them from
		// the status bar.
		NotificationManager notifies = (NotificationManager) getSystemService(Ads.this.NOTIFICATION_SERVICE);
		notifies.cancelAll();

		actionbar();

	}

	// fragment handler
	private void callMain() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		// An unrecognised mode matches no branch, leaving PAGE_COUNT at 0 and tabTitles null, so
		// the pager gets an adapter with no pages.
		if (forWhat.equals("favorits")) {
			tabTitles = new String[] { "اکانت بازی های انلاین",
					"کاریابی و استخدام", "عمومی", "ویژه+مسابقه", "اختصاصی" };
			PAGE_COUNT = 5;
			// "firstFav" defaults to true, so the scrolling hint is shown on the first favorites
			// visit only; commit() writes the false flag before returning.
			if (settings.getBoolean("firstFav", true)) {
				dialogs("کاربر گرامی جهت مشاهده اگهی های نشان شد در هر بخش به سمت چپ یا راست اسکرول نمایید");
				SharedPreferences.Editor pref = settings.edit();
				pref.putBoolean("firstFav", false);
				pref.commit();
			}
		} else if (forWhat.equals("myads")) {
			tabTitles = new String[] { "اکانت بازی های انلاین",
					"کاریابی و استخدام", "عمومی" };
			PAGE_COUNT = 3;
		} else if (forWhat.equals("others")) {
			tabTitles = new String[] { "اکانت بازی های انلاین",
					"کاریابی و استخدام", "عمومی" };
			PAGE_COUNT = 3;
		} else if (forWhat.equals("requests")) {
			tabTitles = new String[] { "کاریابی و استخدام", "عمومی" };
			PAGE_COUNT = 2;
		}
		// Favorites open even offline; any other mode without a network only shows a toast, and
		// the pager is left with no adapter and no tabs.
		if (!NetworkAvailable.isNetworkAvailable(Ads.this) && !forWhat.equals("favorits")) {
			MyToast.makeText(Ads.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
		} else {
			viewPager.setAdapter(new SampleFragmentPagerAdapter(
					getSupportFragmentManager(), Ads.this));

			// Positions 0 to 2 are game, job and general. Index 2 in the 3- and 5-tab modes and
			// index 1 in "requests" both select the Fragment_C (general) page.
			if (forWhat.equals("favorits")) {
				viewPager.setCurrentItem(2);
			} else if (forWhat.equals("myads")) {
				viewPager.setCurrentItem(2);
			} else if (forWhat.equals("others")) {
				viewPager.setCurrentItem(2);
			} else if (forWhat.equals("requests")) {
				viewPager.setCurrentItem(1);
			}
			// Bound only after setAdapter, so the tab strip is built from an adapter that is
			// already in place and supplies the titles.
			SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			slidingTabLayout.setDistributeEvenly(false);

			slidingTabLayout
					.setViewPager(viewPager);
			// Every tab uses the same indicator colour, whatever its position.
			slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

				@Override
				public int getIndicatorColor(int position) {
					return Color.RED;
				}
			});
		}
	}

	// Shows a message dialog with a single dismiss button
	private void dialogs(String string) {
		// The single button only cancels the dialog; nothing is saved or changed when it is
		// pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Z_Farsi.Convert(string));
		builder.setPositiveButton(Z_Farsi.Convert("باشه"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();

	}

	// Handle action bar
	private void actionbar() {
		final ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView
				.findViewById(R.id.imageView4);
		// The drawer icon and the logo both call open(), so either one opens the navigation
		// drawer.
		nDrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});
		textVieww1 = (TextView) mCustomView.findViewById(R.id.textVieww1);
		// typeface is not declared in Ads, so this uses the field inherited from DrawerActivity.
		textVieww1.setTypeface(typeface);
		ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});
		// Only favorites and my-ads set a title here; "others" and "requests" keep whatever text
		// the actionbar layout gives.
		if (forWhat.equals("favorits")) {
			textVieww1.setText(Z_Farsi.Convert("علاقه مندی ها"));
		}
		if (forWhat.equals("myads")) {
			textVieww1.setText(Z_Farsi.Convert("آگهی های من"));
		}
		ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				F.ding(Ads.this);
			}
		});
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
		// Restarts FistActiivty and finishes this activity, so Back from these two modes does not
		// fall through to the previous activity on the stack.
		if (forWhat.equals("myads")) {
			startActivity(new Intent(Ads.this, FistActiivty.class));
			finish();
		} else if (forWhat.equals("favorits")) {
			startActivity(new Intent(Ads.this, FistActiivty.class));
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Each page gets the mode under "baraye"; the game, job and general lists also get their
	 * section key under "for".
	 */
	class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
		private Context context;

		public SampleFragmentPagerAdapter(FragmentManager fragmentManager,
				Context context) {
			super(fragmentManager);
			this.context = context;
		}

		@Override
		public int getCount() {
			// Reads the outer activity's PAGE_COUNT on each call, so it reflects whatever callMain
			// set for the current mode.
			return PAGE_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			// A new Bundle per call, so pages never share an arguments object.
			Bundle bundle = new Bundle();
			Fragment fragment = null;
			// "requests" has only two pages, job at 0 and general at 1, and they get no "uid".
			if (forWhat.equals("requests")) {
				if (position == 0) {
					fragment = new Fragment_B();
					bundle.putString("baraye", forWhat);
					bundle.putString("for", "est");
					fragment.setArguments(bundle);
				}
				if (position == 1) {
					fragment = new Fragment_C();
					bundle.putString("for", "omu");
					bundle.putString("baraye", forWhat);
					bundle.putString("for", "omu");
					fragment.setArguments(bundle);
				}
			} else {
				if (position == 0) {
					fragment = new Fragment_Game();
					bundle.putString("baraye", forWhat);
					bundle.putString("for", "game");
					bundle.putString("uid", uid);
					fragment.setArguments(bundle);
				}
				if (position == 1) {
					fragment = new Fragment_B();
					bundle.putString("baraye", forWhat);
					bundle.putString("for", "est");
					bundle.putString("uid", uid);
					fragment.setArguments(bundle);
				}
				if (position == 2) {
					fragment = new Fragment_C();
					bundle.putString("for", "omu");
					bundle.putString("baraye", forWhat);
					bundle.putString("for", "omu");
					bundle.putString("uid", uid);
					fragment.setArguments(bundle);
				}
				// Positions 3 and 4 are reached only in "favorits", the only mode with PAGE_COUNT
				// 5; these pages get only "baraye".
				if (position == 3) {
					fragment = new Fragment_D();
					bundle.putString("baraye", forWhat);
					fragment.setArguments(bundle);
				}
				if (position == 4) {
					fragment = new Fragment_E();
					bundle.putString("baraye", forWhat);
					fragment.setArguments(bundle);
				}
			}
			// Stays null for any position outside the cases above.
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexes tabTitles directly; this relies on PAGE_COUNT matching the array length as
			// set in callMain.
			return tabTitles[position];
		}
	}
}
