/*
 * Wraps a subclass's layout in a shared shell that has a right-side navigation drawer, fills the
 * drawer header according to the stored login state, and connects each drawer row to a navigation
 * target. setContentView inflates the shell, places the subclass layout in its content frame and
 * then calls makelist. onRestart calls makelist again, so the header and row titles follow
 * preference changes made elsewhere. The rows are drawn by myAdapter, which reads the "settings"
 * preferences and DatabaseHandler counts each time it draws a row. Province, city and category
 * choices go through chained list dialogs that write to "settings" and then start FistActiivty
 * again.
 */
package ir.nornelor.goblin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses pass their own layout to setContentView(int) and get the drawer shell around it.
 * Everything the drawer needs is built from that call, so a subclass that never calls it has no
 * drawer.
 */
public abstract class DrawerActivity extends ActionBarActivity {

	protected FrameLayout actContent;
	/**
	 * These two are static so that the static open() can toggle the drawer without an instance.
	 * Each makelist call overwrites them, so they always point at the views of the instance that
	 * built its drawer most recently.
	 */
	static DrawerLayout mDrawerLayout;
	static LinearLayout mDrawer;
	Typeface typeface;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private SimpleAdapter mAdapter;
	private List<HashMap<String, String>> mList;
	int page = 0;
	int in = 0;
	int to = 0;
	myAdapter adapter;
	String[] memoTitles;
	/**
	 * myAdapter.getView indexes this array by list position, so its order must match
	 * R.array.itemsNologin. It holds 15 icons, and a title array longer than that would throw
	 * ArrayIndexOutOfBoundsException when the extra rows are drawn.
	 */
	int[] mFlags = {
			R.drawable.home,
			R.drawable.favorits,
			R.drawable.rocket,
			R.drawable.myads,
			R.drawable.ic_action_make_available_offline,
			R.drawable.ic_action_gamepad, R.drawable.mail,
			R.drawable.refer, R.drawable.phone,
			R.drawable.statis,

			R.drawable.ic_action_person, R.drawable.rules,
			R.drawable.ic_action_help,R.drawable.ic_action_remove, R.drawable.ic_launcher};
	String[] mCount = { "", "", "", "", "", "", "", "", "", "", "", "" };
	private final String COUNTRY = "country";
	private final String FLAG = "flag";
	private final String COUNT = "count";
	int mPosition = -1;
	String mTitle = "";
	String[] mItems;
	private int preLast;
	protected LinearLayout fullLayout;
	String[] subcats;
	DatabaseHandler dbmsg;
	/**
	 * ImageLoader.getInstance() returns one process-wide loader, so the init and options set in
	 * makelist apply to that shared instance.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private ImageLoadingListener imageListener;

	@Override
	public void setContentView(int layoutResID) {
		// The shell is inflated without a parent. The subclass layout is then attached inside
		// act_content, so the subclass views become children of the shell's content frame.
		fullLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.act_layout, null);
		actContent = (FrameLayout) fullLayout.findViewById(R.id.act_content);
		getLayoutInflater().inflate(layoutResID, actContent, true);
		// makelist has to run after super.setContentView because it finds the header and drawer
		// views through the activity's findViewById.
		super.setContentView(fullLayout);
		// dbmsg is created before makelist so that myAdapter's message and chat badges and the
		// logout entry have a handler ready.
		dbmsg = new DatabaseHandler(this);
		makelist();

	}

	/**
	 * Builds the header and the drawer list from the current preferences. Each call creates new
	 * listeners, a new myAdapter and a new toggle, and these replace the ones from any earlier
	 * call.
	 */
	private void makelist() {
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");

		SharedPreferences sett = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		// "login" defaults to false, so a missing preference shows the login and register block
		// instead of the profile block.
		if (sett.getBoolean("login", false)) {
			LinearLayout ls = (LinearLayout) findViewById(R.id.lnlogin);
			ls.setVisibility(View.GONE);

			RelativeLayout lvloged = (RelativeLayout) findViewById(R.id.lnloged);
			lvloged.setVisibility(View.VISIBLE);
			ImageView imgusers = (ImageView) findViewById(R.id.profileImage);
			imgusers.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this,
							Profiles.class));
				}
			});
			// Only values of two or more characters pass this check. An empty or one-character
			// "pimage" leaves the image view with whatever the layout sets.
			if (sett.getString("pimage", "").length() > 1) {
				if (!(sett.getString("pimage", "").equals("0"))) {
					// The shared loader is configured with defaults. The options show the user
					// drawable as the stub, on failure and for an empty URI, and cache results in
					// memory and on disk.
					imageLoader.init(ImageLoaderConfiguration
							.createDefault(this));
					options = new DisplayImageOptions.Builder()
							.showImageOnFail(R.drawable.user)
							.showStubImage(R.drawable.user)
							.showImageForEmptyUri(R.drawable.user)
							.cacheInMemory().cacheOnDisc().build();
					imageListener = new ImageDisplayListener();
					// The stored picture name is appended to a fixed base path.
					// ImageDisplayListener fades the picture in only the first time its URI is
					// shown.
					imageLoader.displayImage("http://images.example/usersPic/"
							+ sett.getString("pimage", ""), imgusers, options,
							imageListener);

				}

			}
			TextView usernametv = (TextView) findViewById(R.id.tvuser2);
			usernametv.setText(sett.getString("username", ""));
			usernametv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this,
							Profiles.class));
				}
			});
			LinearLayout ssss = (LinearLayout) findViewById(R.id.ssss);
			ssss.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this,
							Profiles.class));
				}
			});
			TextView usernametv2 = (TextView) findViewById(R.id.tvuser);
			usernametv2.setText(Z_Farsi.Convert("کد معرف : ")
					+ sett.getString("moaref", ""));
			usernametv2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this,
							Profiles.class));
				}
			});

			TextView tvprofile = (TextView) findViewById(R.id.tvprofile);
			tvprofile.setTypeface(typeface);
			tvprofile.setText(Z_Farsi.Convert("حساب کاربری"));
			tvprofile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this,
							Profiles.class));
				}
			});
			TextView tvnummoaref = (TextView) findViewById(R.id.tvnummoaref);
			// The view is hidden, but its text is still filled in, so if it is made visible it
			// shows the stored "nummoaref" value, or "0" when none is stored.
			tvnummoaref.setVisibility(View.GONE);
			tvnummoaref.setVisibility(View.GONE);
			tvnummoaref.setText(Z_Farsi.Convert("تعداد معرف: ")
					+ sett.getString("nummoaref", "0"));
			tvnummoaref.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			TextView tvkif = (TextView) findViewById(R.id.tvkif);
			tvkif.setVisibility(View.GONE);
			tvkif.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this,
							Profiles.class));
				}
			});
			// The balance text is wrapped in an HTML font tag and parsed with Html.fromHtml. It
			// falls back to "0" when "mojudi" is missing and stays hidden like the referral count.
			tvkif.setText(Html.fromHtml("<font size=10px>"
					+ Z_Farsi.Convert("موجودی کیف پول  : ")
					+ sett.getString("mojudi", "0") + " تومان" + "</font>"));

			usernametv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this,
							Profiles.class));
				}
			});
		} else {
			// Logged-out path: the login block is shown, the profile block is hidden, and the two
			// entries open Login or a registration-choice dialog.
			LinearLayout ls = (LinearLayout) findViewById(R.id.lnlogin);
			ls.setVisibility(View.VISIBLE);

			RelativeLayout lvloged = (RelativeLayout) findViewById(R.id.lnloged);
			lvloged.setVisibility(View.GONE);
			TextView tvlog = (TextView) findViewById(R.id.tvlogin);
			tvlog.setTypeface(typeface);
			tvlog.setText(F.farsi(this, R.string.log));
			tvlog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(DrawerActivity.this, Login.class));
				}
			});
			TextView tvreg = (TextView) findViewById(R.id.tvregister);
			tvreg.setTypeface(typeface);
			tvreg.setText(F.farsi(this, R.string.reg));
			tvreg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Builds the registration-choice dialog each time it is clicked. Its two
					// buttons start Register or Register2, and neither button dismisses the
					// dialog.
					final Dialog dialog = new Dialog(DrawerActivity.this,
							R.style.DialogStyler);
					dialog.setContentView(R.layout.reg_choose);

					Button btOK = (Button) dialog.findViewById(R.id.button1);
					btOK.setTypeface(typeface);
					btOK.setText(Z_Farsi
							.Convert("ثبت نام از طریق شماره همراه"));
					btOK.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(DrawerActivity.this,
									Register.class));
						}
					});
					Button btNO = (Button) dialog.findViewById(R.id.button2);
					btNO.setTypeface(typeface);
					btNO.setText(Z_Farsi.Convert("ثبت نام از طریق ایمیل"));
					btNO.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							startActivity(new Intent(DrawerActivity.this,
									Register2.class));

						}
					});
					// The window attributes are copied first so that only the width and height
					// change. They are applied after show() so that they replace the size the
					// window gets when it first appears.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(dialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialog.show();
					dialog.getWindow().setAttributes(lp);

				}
			});
		}

		// Both mItems and memoTitles come from itemsNologin. myAdapter draws memoTitles, so this
		// array's order decides which position each row has in the click switch below.
		mItems = getResources().getStringArray(R.array.itemsNologin);
		mTitle = (String) getTitle();
		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		mDrawer = (LinearLayout) findViewById(R.id.drawer);
		Resources res = getResources();
		memoTitles = res.getStringArray(R.array.itemsNologin);
		adapter = new myAdapter(this, memoTitles, mFlags);

		String[] from = { FLAG, COUNTRY };
		// mAdapter is built over mList but is not attached to the drawer list. Only
		// incrementHitCount uses it, and the list itself gets `adapter`.
		mAdapter = new SimpleAdapter(this, mList, R.layout.drawer_layout, from,
				new int[] { R.id.flag, R.id.country });

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The override opens or closes the right-edge drawer when the home item arrives. It then
		// returns false, so the activity's onOptionsItemSelected still passes the item on to
		// super.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_navigation_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				if (item != null && item.getItemId() == android.R.id.home) {
					if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
						mDrawerLayout.closeDrawer(Gravity.RIGHT);

					} else {
						mDrawerLayout.openDrawer(Gravity.RIGHT);
					}
				}
				return false;
			}
		};
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// This second assignment replaces the toggle built just above. The one with the
		// ic_launcher drawable is the toggle that gets registered and used by
		// onOptionsItemSelected.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_launcher, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				if (item != null && item.getItemId() == android.R.id.home) {
					if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
						mDrawerLayout.closeDrawer(Gravity.RIGHT);

					} else {
						mDrawerLayout.openDrawer(Gravity.RIGHT);
					}
				}
				return false;
			}
		};
		// The toggle is registered as the drawer listener so that it is told when the drawer opens
		// and closes.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		final SharedPreferences settings = getSharedPreferences("settings",
				Context.MODE_PRIVATE);

		// The drawer is closed before the switch, so every row tap closes it, whatever the branch
		// does next. The case numbers are positions in itemsNologin.
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDrawerLayout.closeDrawer(mDrawer);
				// Most entries first check the network and show a toast when there is none.
				// Entries 6 and 7 check only for a logged-in uid, entry 8 checks both, and entries
				// 0 and 13 check neither.
				switch (position) {
				case 0:
					startActivity(new Intent(DrawerActivity.this,
							FistActiivty.class));
					break;
				case 1:
					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						// Favourites starts Ads with "for" set to "favorits" and then finishes
						// this activity, so Back does not return here. The other network entries
						// leave this activity on the stack.
						Intent in = new Intent(DrawerActivity.this, Ads.class);
						in.putExtra("for", "favorits");
						startActivity(in);
						finish();
						break;

					}
					break;
				case 2:

					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						Intent in = new Intent(DrawerActivity.this,
								FistActiivty.class);
						// Entry 2 starts FistActiivty again with the extra "ani" set to "true",
						// which is the only difference from entry 0.
						in.putExtra("ani", "true");
						startActivity(in);
						break;
					}
					break;
				case 3:

					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						chooseCityDialog();
					}
					break;
				case 4:

					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						// The stored province is passed on, defaulting to 0. For 0, getCity shows
						// a toast asking for a province instead of opening the city dialog.
						getCity(settings.getInt("ostan", 0));
					}
					break;
				case 5:
					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						chooseCatagory();
					}
					break;

				case 6:
					// uid is stored as a string. The default "0" parses to 0 and counts as logged
					// out, while a non-numeric stored value would throw NumberFormatException
					// here.
					if (Integer.parseInt(settings.getString("uid", "0")) > 0) {
						Intent in = new Intent(DrawerActivity.this, Msgrow.class);
						in.putExtra("id", 0);
						startActivity(in);
					} else {
						MyToast.makeText(
								DrawerActivity.this,
								Z_Farsi.Convert("جهت مشاهده صندوق پیام ابتدا وارد شوید"));
					}
					break;
				case 7:
					if (Integer.parseInt(settings.getString("uid", "0")) > 0) {
						Intent in = new Intent(DrawerActivity.this,
								Chat_list.class);

						startActivity(in);
					} else {
						MyToast.makeText(
								DrawerActivity.this,
								Z_Farsi.Convert("جهت مشاهده  گفتگوها ابتدا وارد شوید"));
					}
					break;

				case 8:
					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
					if (Integer.parseInt(settings.getString("uid", "0")) > 0) {
						Intent in = new Intent(DrawerActivity.this,
								Contactus.class);

						startActivity(in);
					} else {
						MyToast.makeText(
								
								DrawerActivity.this,
								Z_Farsi.Convert("تنها کاربران عضو  به این بخش دسترسی دارند"));
					}
					}
					break;
				case 9:

					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						Intent in = new Intent(DrawerActivity.this, Page.class);
						in.putExtra("w", "amar");
						startActivity(in);

						break;
					}
					break;
				case 10:

					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						Intent in = new Intent(DrawerActivity.this, Page.class);
						in.putExtra("w", "aboutus");
						startActivity(in);

						break;
					}
					break;

				case 11:

					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						Intent in = new Intent(DrawerActivity.this, Page.class);
						in.putExtra("w", "rules");
						startActivity(in);

						break;
					}
					break;
				case 12:

					if (!NetworkAvailable.isNetworkAvailable(DrawerActivity.this)) {
						MyToast.makeText(DrawerActivity.this,
								Z_Farsi.Convert(getString(R.string.nointernet)));

					} else {
						Intent in = new Intent(DrawerActivity.this, Page.class);
						in.putExtra("w", "help");
						startActivity(in);

						break;
					}
					break;
				case 13:
					// Logout removes the listed keys, then clears the whole "settings" file and
					// the chat messages. Any exception during clearing is swallowed, so the user
					// is still sent to FistActiivty and this activity finishes. This local
					// settings hides the final one declared outside the listener.
					SharedPreferences settings = getSharedPreferences(
							"settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref = settings.edit();
					pref.remove("uid");
					pref.remove("email");
					pref.remove("name");
					pref.remove("mobile");
					pref.remove("famil");
					pref.remove("username");
					pref.remove("pimage");
					pref.remove("login");
					pref.remove("editedProfile");
					pref.commit();
					try {
						SharedPreferences s = getSharedPreferences("settings",
								Context.MODE_PRIVATE);
						s.edit().clear().commit();
						dbmsg.clearChatMsg();
					} catch (Exception ex) {

					}
					Intent in = new Intent(DrawerActivity.this,
							FistActiivty.class);
					startActivity(in);
					finish();
					break;
				}
			}
		});

		// The list gets myAdapter only after the click listener is in place, so its rows use the
		// memoTitles order and the mFlags icons.
		mDrawerList.setAdapter(adapter);

	}

	/**
	 * Shows R.array.cats in a list dialog. Position 0 stands for no category and goes straight
	 * back to FistActiivty with blank names. Any other position stores the category and opens the
	 * subcategory dialog for it.
	 */
	private void chooseCatagory() {
		final String[] names = getResources().getStringArray(
				R.array.cats);
		AlertDialog.Builder alertDialog;

		alertDialog = new AlertDialog.Builder(this);
		View convertView = getLayoutInflater().inflate(
				R.layout.newcardialog, null);
		alertDialog.setView(convertView);
		alertDialog
				.setTitle(Z_Farsi.Convert("انتخاب دسته بندی"));

		ListView lv = (ListView) convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.newcardialogitme, names);
		lv.setAdapter(adapter);

		final AlertDialog alert = alertDialog.create();
		alert.show();

		// The platform's alertTitle id is looked up at runtime and can only be found after show().
		// The null check covers platforms where the title view has no such id, and when it is
		// found the title is right-aligned.
		int titleId = getResources().getIdentifier("alertTitle", "id",
				"android");
		TextView titleView = (TextView) alert.findViewById(titleId);
		if (titleView != null) {
			titleView.setGravity(Gravity.RIGHT);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final SharedPreferences settings = getSharedPreferences(
						"settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor pref = settings.edit();
				pref.putInt("cat", position);
				pref.putString("subcat", "0");
				// The subcategory dialog writes the final "cat".
				alert.dismiss();
				// For position 0 the blank names are committed before FistActiivty starts. For
				// other positions, the commit after this if-else saves "cat", the reset "subcat"
				// and "catname". For example, picking index 3 stores cat=3, subcat="0" and
				// catname=names[3], and then the subcategory dialog opens.
				if (position == 0) {
					pref.putString("catname", "");
					pref.putString("subcatname", "");
					pref.commit();
					startActivity(new Intent(DrawerActivity.this,
							FistActiivty.class));
					finish();
					F.clearOffline(DrawerActivity.this);
				} else {
					chooseSubCatagory(position);
					pref.putString("catname", names[position]);
				}
				pref.commit();
			}

		});

	}

	/**
	 * Lists the subcategories of positionCat, with list row 0 standing for the whole category.
	 * subcats is kept in step with the list rows, so a tapped row maps directly to its id.
	 */
	private void chooseSubCatagory(final int positionCat) {
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(this);
		View convertView = getLayoutInflater().inflate(
				R.layout.newcardialog, null);
		alertDialog.setView(convertView);
		alertDialog
				.setTitle(Z_Farsi.Convert("انتخاب دسته بندی"));
		ListView lv = (ListView) convertView.findViewById(R.id.listView1);

		lv.setAdapter(null);
		// dbmsg is recreated and reopened if needed, because this dialog reads from it and it may
		// be null or closed at this point.
		if (dbmsg == null)
			dbmsg = new DatabaseHandler(this);
		if (!dbmsg.isOpen())
			dbmsg.open();
		// deleteOffline is called for these two keys before the subcategory labels are read.
		dbmsg.deleteOffline("estekhdam");
		dbmsg.deleteOffline("omumi");
		final List<String> lables = dbmsg.getAllSubCatsAll(positionCat);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, lables);
		lv.setAdapter(dataAdapter);

		Cursor c_sub = dbmsg.getSubRows(positionCat);
		subcats = null;
		// The array has one more slot than there are cursor rows, and slot 0 is kept for the
		// whole-category row. When the cursor is empty, the single slot stays null and the loop
		// does not run.
		subcats = new String[c_sub.getCount() + 1];
		if (c_sub.getCount() > 0) {
			subcats[0] = "0";
			// Each pass reads column 0 of the current row before calling moveToNext. The first
			// read therefore uses wherever getSubRows left the cursor. For two rows with ids 7 and
			// 9, subcats becomes {"0", "7", "9"}.
			for (int m = 1; m <= c_sub.getCount(); m++) {
				subcats[m] = c_sub.getString(0).toString();
				c_sub.moveToNext();
			}
		}

		final AlertDialog alert = alertDialog.create();
		alert.show();
		int titleId = getResources().getIdentifier("alertTitle", "id",
				"android");

		TextView titleView = (TextView) alert.findViewById(titleId);
		if (titleView != null) {
			titleView.setGravity(Gravity.RIGHT);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 keeps the chosen category in "cat" and resets the subcategory. Any other
				// row sets "cat" to 0 and stores the subcategory id and its label with a " - "
				// prefix. For example, with subcats {"0","7","9"}, tapping row 2 stores subcat
				// "9".
				if (position == 0) {
					final SharedPreferences settings = getSharedPreferences(
							"settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref = settings.edit();
					pref.putInt("cat", positionCat);
					pref.putString("subcat", "0");
					pref.putString("subcatname", "");
					pref.commit();
				} else {
					final SharedPreferences settings = getSharedPreferences(
							"settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref = settings.edit();
					pref.putInt("cat", 0);
					pref.putString("subcat", subcats[position]);

					pref.putString("subcatname", " - "
							+ lables.get(position).toString());
					pref.commit();
				}
				// Both branches then start FistActiivty again and finish this activity, so the new
				// selection takes effect in a fresh screen.
				F.clearOffline(DrawerActivity.this);
				Intent in = new Intent(DrawerActivity.this, FistActiivty.class);
				startActivity(in);
				finish();
			}
		});

	}

	/**
	 * Shows R.array.ostan and stores the tapped index as "ostan". Index 0 resets "shahrestan" to 0
	 * and starts FistActiivty again. Any other index opens the city dialog for that province. The
	 * commit at the end saves "ostan" on both paths.
	 */
	private void chooseCityDialog() {
		final String[] names = getResources().getStringArray(
				R.array.ostan);
		AlertDialog.Builder alertDialog;

		alertDialog = new AlertDialog.Builder(this);
		View convertView = getLayoutInflater().inflate(
				R.layout.newcardialog, null);
		alertDialog.setView(convertView);
		alertDialog
				.setTitle(Z_Farsi.Convert("انتخاب استان"));

		ListView lv = (ListView) convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.newcardialogitme, names);
		lv.setAdapter(adapter);
		final AlertDialog alert = alertDialog.create();
		alert.show();

		int titleId = getResources().getIdentifier("alertTitle", "id",
				"android");

		TextView titleView = (TextView) alert.findViewById(titleId);
		if (titleView != null) {
			titleView.setGravity(Gravity.RIGHT);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final SharedPreferences settings = getSharedPreferences(
						"settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor pref = settings.edit();
				pref.putInt("ostan", position);

				if (position == 0) {
					pref.putInt("shahrestan", 0);
					Intent in = new Intent(DrawerActivity.this,
							FistActiivty.class);
					startActivity(in);

					finish();
					F.clearOffline(DrawerActivity.this);
					// The FistActiivty instance held in its static fa field is also finished,
					// after the new one has been started.
					FistActiivty.fa.finish();

				} else {
					getCity(position);
					alert.dismiss();
				}
				pref.commit();

			}
		});
	}

	/**
	 * Opens a separate DatabaseHandler for the city lists and shows the cities of the given
	 * province. List row 0 stands for the whole province. A province of 0 only shows a toast.
	 */
	private void getCity(int positionOStan) {
		if (positionOStan == 0) {
			MyToast.makeText(
					DrawerActivity.this,
					Z_Farsi.Convert("ابتدا استان را انتخاب کنید"));
		} else {
			// The anonymous listener below captures this final copy of the province index.
			final int positionOStanf = positionOStan;
			final DatabaseHandler mdb = new DatabaseHandler(DrawerActivity.this);
			if (!mdb.isOpen()) {
				mdb.open();
			}

			List<String> lables = mdb.getShahrestanAll(positionOStan);

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					DrawerActivity.this, R.layout.newcardialogitme, lables);
			AlertDialog.Builder alertDialog;
			alertDialog = new AlertDialog.Builder(DrawerActivity.this);

			View convertView = getLayoutInflater().inflate(
					R.layout.newcardialog, null);
			alertDialog.setView(convertView);
			alertDialog.setTitle(Z_Farsi
					.Convert("انتخاب شهرستان"));
			ListView lv = (ListView) convertView.findViewById(R.id.listView1);
			lv.setAdapter(dataAdapter);
			final AlertDialog alert = alertDialog.create();
			alert.show();
			int titleId = getResources().getIdentifier("alertTitle", "id",
					"android");

			TextView titleView = (TextView) alert.findViewById(titleId);
			if (titleView != null) {
				titleView.setGravity(Gravity.RIGHT);
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position == 0) // کل شهرستان های یک استان
					{

						Intent in = new Intent(DrawerActivity.this,
								FistActiivty.class);
						in.putExtra("for", "ostan");
						in.putExtra("ostan_id", positionOStanf);
						startActivity(in);
						FistActiivty.fa.finish();
						final SharedPreferences settings = getSharedPreferences(
								"settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor pref = settings.edit();
						pref.putInt("shahrestan", 0);
						pref.commit();
						F.clearOffline(DrawerActivity.this);
						finish();

					} else // یک شهرستان در یک استان
					{
						// City ids are read in list order and then the cursor and the handler are
						// closed. The ids are offset by one from the list rows because row 0 is
						// the whole-province row. For example, tapping row 1 uses shahrestanid[0],
						// the first id returned by getShahrestanIdes.
						Cursor citi = mdb.getShahrestanIdes(positionOStanf);
						Integer[] shahrestanid = new Integer[citi.getCount()];
						for (int i = 0; i < citi.getCount(); i++) {
							shahrestanid[i] = citi.getInt(0);
							citi.moveToNext();
						}
						citi.close();
						if (mdb != null) {
							if (mdb.isOpen())
								mdb.close();
						}

						Intent in = new Intent(DrawerActivity.this,
								FistActiivty.class);
						in.putExtra("for", "city");
						// The same id is sent as "city_id" and saved as "shahrestan". myAdapter
						// later turns the saved id into a city name for the drawer row title.
						in.putExtra("city_id", shahrestanid[position - 1]);

						startActivity(in);
						finish();
						FistActiivty.fa.finish();
						final SharedPreferences settings = getSharedPreferences(
								"settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor pref = settings.edit();
						pref.putInt("shahrestan", shahrestanid[position - 1]);
						pref.commit();

						F.clearOffline(DrawerActivity.this);

					}

				}
			});
		}
	}

	/**
	 * The drawer is rebuilt so that the login header and row titles show preferences changed while
	 * this activity was stopped, for example after a login or logout in another activity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		makelist();
	}

	/**
	 * Static toggle over the fields set by the most recent makelist call. It tests the open state
	 * with mDrawer but opens and closes by Gravity.RIGHT, and it always returns true. If no
	 * DrawerActivity has run setContentView yet, mDrawerLayout is still null.
	 */
	public static boolean open() {

		if (mDrawerLayout.isDrawerOpen(mDrawer)) {
			mDrawerLayout.closeDrawer(Gravity.RIGHT);

		} else {
			mDrawerLayout.openDrawer(Gravity.RIGHT);
		}
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * The toggle is asked first. Because its override always returns false, every item is also
	 * passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Counts are stored as text padded with spaces. An empty count becomes " 1 ", and " 4 " is
	 * trimmed, parsed and written back as " 5 ". The entry is then replaced and mAdapter is
	 * notified.
	 */
	public void incrementHitCount(int position) {
		HashMap<String, String> item = mList.get(position);
		String count = item.get(COUNT);
		item.remove(COUNT);

		if (count.equals("")) {
			count = " 1 ";
		} else {

			int cnt = Integer.parseInt(count.trim());
			cnt++;
			count = " " + cnt + " ";
		}
		item.put(COUNT, count);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Only positions 0 to 4 are remembered as the selection. For a checked position above 4, the
	 * list re-checks the last remembered mPosition instead, for example going back to 2 after a
	 * tap on 6. mPosition starts at -1.
	 */
	public void highlightSelectedItem() {
		int selectedItem = mDrawerList.getCheckedItemPosition();
		if (selectedItem > 4) {
			mDrawerList.setItemChecked(mPosition, true);
		} else {
			mPosition = selectedItem;
		}
	}

	/**
	 * Draws each drawer title with the icon at the same index in images. The row text and styling
	 * are chosen by comparing the title string with known labels.
	 */
	class myAdapter extends ArrayAdapter<String> {
		Context context;
		int[] images;

		String[] titlearray;

		myAdapter(Context c, String[] titles, int[] imgs) {
			super(c, R.layout.drawer_layout, R.id.title, titles);
			this.context = c;
			this.images = imgs;
			this.titlearray = titles;
		}

		/**
		 * Holds the row's looked-up child views so a recycled row does not need findViewById
		 * again.
		 */
		class myViewHolder {
			ImageView myimage;
			TextView myTitle, tvnumround;
			RelativeLayout rlS, numround;

			myViewHolder(View v) {
				myimage = (ImageView) v.findViewById(R.id.flag);
				myTitle = (TextView) v.findViewById(R.id.country);
				tvnumround = (TextView) v.findViewById(R.id.tvnumround);
				rlS = (RelativeLayout) v.findViewById(R.id.layoutLV);
				numround = (RelativeLayout) v.findViewById(R.id.numround);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			myViewHolder holder = null;
			if (row == null) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater
						.inflate(R.layout.drawer_layout, parent, false);
				holder = new myViewHolder(row);
				row.setTag(holder);
			} else {
				// Recycled rows reuse their holder. The background, visibility and badge are reset
				// below because a reused row may still carry another row's colour, hidden views or count.
				holder = (myViewHolder) row.getTag();
			}
			holder.myTitle.setTypeface(typeface);
			holder.myimage.setImageResource(images[position]);
			holder.rlS.setBackgroundColor(Color.parseColor("#343434"));
			holder.rlS.setVisibility(View.VISIBLE);
			holder.myTitle.setVisibility(View.VISIBLE);
			holder.myimage.setVisibility(View.VISIBLE);
			holder.numround.setVisibility(View.GONE);
			// The province row adds the name at the stored "ostan" index of R.array.ostan. The
			// default -1 means no province has been chosen and shows the all-provinces suffix
			// instead.
			if (titlearray[position].equals("استان")) {

				final SharedPreferences settings = getSharedPreferences(
						"settings", Context.MODE_PRIVATE);
				int ostanPosition = settings.getInt("ostan", -1);
				if (ostanPosition == -1) {
					holder.myTitle.setText(Z_Farsi
							.Convert(titlearray[position]) + " (همه استان ها)");

				} else {

					String[] ostans = getResources().getStringArray(
							R.array.ostan);
					holder.myTitle.setText(Z_Farsi
							.Convert(titlearray[position]) + " ("
							+ ostans[ostanPosition] + ")");
				}
			} else if (titlearray[position].equals(getString((R.string.catagory)))) {

				holder.myTitle.setText(Z_Farsi.Convert("دسته بندی ها"));

			} else if (titlearray[position].equals("شهرستان")) {
				final SharedPreferences settings = getSharedPreferences(
						"settings", Context.MODE_PRIVATE);
				int shahrestanId = settings.getInt("shahrestan", -1);
				// Both 0 (the whole-province choice written by the dialogs) and -1 (never set)
				// show the all-cities suffix. Any other id is turned into a name by a new handler,
				// which is closed right after.
				if (shahrestanId == -1 || shahrestanId == 0) {
					holder.myTitle.setText(Z_Farsi
							.Convert(titlearray[position]) + " (همه شهرها)");

				} else {
					DatabaseHandler cdb = new DatabaseHandler(
							DrawerActivity.this);
					if (!cdb.isOpen())
						cdb.open();

					holder.myTitle.setText(Z_Farsi
							.Convert(titlearray[position])
							+ " ("
							+ cdb.getShahrestanId(settings.getInt("shahrestan",
									0)) + ")");
					cdb.close();
				}

			} else if (titlearray[position].equals("خروج از حساب کاربری")) {

				holder.myTitle.setText(Z_Farsi.Convert(titlearray[position]));
				final SharedPreferences settings = getSharedPreferences(
						"settings", Context.MODE_PRIVATE);
				// When not logged in, the logout row's layout, title and icon are hidden. The list
				// still has an item at this position.
				if (!settings.getBoolean("login", false)) {
					holder.rlS.setVisibility(View.GONE);
					holder.myTitle.setVisibility(View.GONE);
					holder.myimage.setVisibility(View.GONE);
				}

			} else if (titlearray[position].equals("صندوق پیام")) {
				holder.myTitle.setText(Z_Farsi.Convert(titlearray[position]));

				if (!dbmsg.isOpen())
					dbmsg.open();
				// getCoundMsg returns text that is parsed as an int. The badge is shown only when
				// the count is above 0, and the badge text comes from a second call to
				// getCoundMsg.
				if (Integer.parseInt(dbmsg.getCoundMsg()) > 0) {
					holder.numround.setVisibility(View.VISIBLE);
					holder.tvnumround.setText(Z_Farsi.Convert(dbmsg
							.getCoundMsg()));
					holder.tvnumround.setTypeface(typeface);
				}
			} else if (titlearray[position].equals("گفتگوها")) {
				holder.myTitle.setText(Z_Farsi.Convert(titlearray[position]));

				if (!dbmsg.isOpen())
					dbmsg.open();
				final SharedPreferences settings = getSharedPreferences(
						"settings", Context.MODE_PRIVATE);
				// The chat badge works the same way, using the count for the stored username,
				// which is an empty string when none is stored.
				if (Integer.parseInt(dbmsg.getCoundChat(settings.getString(
						"username", ""))) > 0) {
					holder.numround.setVisibility(View.VISIBLE);
					holder.tvnumround.setText(Z_Farsi.Convert(dbmsg
							.getCoundChat(settings.getString("username", ""))));
					holder.tvnumround.setTypeface(typeface);
				}
			}
			else if (titlearray[position].equals("ارتباط با ما")) {
				// These two titles get their own background colours. Every other row keeps the
				// dark colour set before the title checks.
				holder.rlS.setBackgroundColor(Color.parseColor("#EF2902"));
				holder.myTitle.setText(Z_Farsi.Convert(titlearray[position]));
			}
			else if (titlearray[position].equals("آگهی های آنی")) {
				holder.rlS.setBackgroundColor(Color.parseColor("#268005"));
				holder.myTitle.setText(Z_Farsi.Convert(titlearray[position]));
			} else {

				holder.myTitle.setText(Z_Farsi.Convert(titlearray[position]));
			}
			return row;
		}

	}

	/**
	 * The displayed-URI list is static, so it is shared by every listener and lasts as long as the
	 * process. It is synchronized so that loader callbacks on different threads can add to it and
	 * check it without corrupting it.
	 */
	private static class ImageDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI gets the 500 ms fade only the first time it is seen. After that it is
				// shown directly, and entries are never removed from the list.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
