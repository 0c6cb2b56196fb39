/*
 * Shows a paged list of ads, as a grid on tablets and a list on phones, fetched as JSON from a web
 * service, and lets the owner of listed ads promote, edit or delete them. onCreateView builds the
 * request url and a cache key from the fragment arguments and saved settings. onActivityCreated
 * wires the views through declare() and starts the first GetContacts task, whose onPostExecute
 * fills or extends the shared ListAdapter. The scroll listeners raise page and start another
 * GetContacts at the end of the data, while swipe-to-refresh clears the cache and reloads page 0.
 * The remaining AsyncTasks post a message, check a promotion or delete an ad, and all of them
 * share the pDialog field for their progress dialogs.
 */
package ir.nornelor.goblin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_C extends Fragment {
	/**
	 * Root view inflated in onCreateView; onActivityCreated and declare() look up their widgets
	 * through it, so they must run after onCreateView.
	 */
	View v;
	/**
	 * Holds the "contacts" array of the most recent response and is overwritten by each
	 * GetContacts run.
	 */
	JSONArray contacts = null;
	private String url;
	private static final String TAG_CONTACTS = "contacts";
	ListView lv;
	GridView grid;
	/**
	 * Row map shared by click() and ListAdapter.getView(); getView overwrites it for every row it
	 * binds, so it only holds whichever row was used last.
	 */
	HashMap<String, String> item;
	/**
	 * One dialog field shared by GetContacts, AsyncMsg, AsyncErtegha and AsyncDelete; each task
	 * dismisses whatever dialog the field holds when it finishes, which may have been opened by
	 * another task.
	 */
	ProgressDialog pDialog;
	/**
	 * Stays null until the first result arrives; a refresh and onDestroyView set it back to null
	 * so the next result builds a new adapter instead of appending.
	 */
	ListAdapter ladap;
	DatabaseHandler db_c;
	Typeface typeface;
	int sdk, catId, subcat;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options, options2, options3;
	ImageView im;
	TextView tvLoading;
	/**
	 * goterr marks a parse failure in the last GetContacts run; refresh is set by swipe-to-refresh
	 * and stays null until the first swipe.
	 */
	Boolean goterr = false, refresh, isTablet;
	/**
	 * loadmore turns false once a page has fewer than 20 ads and stops further paging; fav, ads,
	 * search and animate come from the arguments and gate caching and the edit controls.
	 */
	Boolean loadmore = true, fav = false, ads = false, firstTime, search,
			animate, allowScroll;
	Boolean firstItem = true;
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Zero-based page number, raised by the scroll listeners and reset to 0 by a refresh.
	 */
	int page = 0;
	/**
	 * type is the cache key for the offline first page, built in onCreateView from category and
	 * place, for example "cat3city12".
	 */
	String adType = "", type = "";
	// General ads ("omu") by default; Fragment_B shows job ads ("est") through the "for" argument.
	String forAds = "omu", offlineTab = "omumi";
	private ImageLoadingListener imageListener;
	LinearLayout lnup;
	/**
	 * position keeps the first visible row per adType so it can be restored; both preference
	 * fields are assigned in declare(), so onPause and the promotion and delete tasks rely on
	 * declare() having run.
	 */
	SharedPreferences position, settings;
	// for scrolling
	int scrollPosition, scrollOffset;
	/**
	 * Item count at the last load-more trigger, so the same end-of-list state does not start a
	 * second request.
	 */
	private int preLast;
	/**
	 * Null until the first upward scroll on a phone; getView reads it to show or hide the
	 * back-to-top bar.
	 */
	Boolean scrollUp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Chooses the layout here and decides, everywhere else in the class, whether grid or lv is
		// in use; the other one stays null.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet)
			v = inflater.inflate(R.layout.first_two_row, container, false);
		else
			v = inflater.inflate(R.layout.third, container, false);

		sdk = android.os.Build.VERSION.SDK_INT;
		url = "https://ads-service.example/getAds.php";

		Bundle bundle = getArguments();
		// Defaults for listings without arguments; the special listings below turn allowScroll off
		// so onPause and onPostExecute skip saving and restoring the position.
		search = false;
		allowScroll = true;
		if (bundle != null) {
			// Comparing from the literal side keeps a missing "for" argument from throwing; only
			// "est" switches both the ad kind and the offline cache table.
			if ("est".equals(bundle.getString("for"))) {
				forAds = "est";
				offlineTab = "estekhdam";
			}
			if (bundle.getString("baraye") != null) {
				allowScroll = false;
				if (bundle.getString("baraye").equals("favorits")) {
					fav = true;
					DatabaseHandler mdb = new DatabaseHandler(getActivity());
					if (!mdb.isOpen())
						mdb.open();
					// Favourites are read from the local database; column 3 holds the ad id, and
					// rows where it is null or the text "null" are skipped.
					Cursor c = mdb.getFavorits(forAds);
					if (c.getCount() > 0) {
						url += "?fav=";
						// Starting from null means the first += yields text beginning with "null",
						// which the replace below removes. Example: ids 5 and 9 give "null5,9,",
						// then "5,9,", then "5,9" after the trailing comma is cut, so the url ends
						// in "?fav=5,9".
						String ids = null;
						c.moveToFirst();

						while (!c.isAfterLast()) {
							if (c.getString(3) != null
									&& !c.getString(3).equals("null")) {
								ids += c.getString(3) + ",";
							}
							c.moveToNext();
						}
						if (ids == null) // no row with an ad id: as with no favourites
							ids = "99999999999999999,";
						ids = ids.replace("null", "");
						ids = ids.substring(0, ids.length() - 1);
						url += ids;

					} else {
						// The same fixed id string as the fallback above, used when there are no
						// favourite rows at all.
						url += "?fav=99999999999999999";
					}
				} else if (bundle.getString("baraye").equals("myads")) {
					// The user's own ads, identified by the uid saved in settings; ads = true
					// later shows the promote, edit and delete panel on each row and passes
					// editable to the details screen.
					adType = bundle.getString("for");
					SharedPreferences settings = getActivity()
							.getSharedPreferences("settings", 0);
					url += "?adType=" + adType;
					url += "&mine=true";
					url += "&uid=" + settings.getString("uid", "0")
							+ "&page=0";
					ads = true;

				} else if (bundle.getString("baraye").equals("others")) {
					adType = bundle.getString("for");
					SharedPreferences settings = getActivity()
							.getSharedPreferences("settings", 0);
					url += "?adType=" + adType;
					// Another user's ads; unlike myads the uid comes from the fragment arguments,
					// and ads stays false so no edit controls appear.
					url += "&uid=" + bundle.getString("uid") + "&page=0";
					ads = false;

				} else if (bundle.getString("baraye").equals("requests")) {
					// Requests use a different endpoint, so the base url is replaced here before
					// the query is appended.
					url = "https://ads-service.example/getAdsRequests.php";
					adType = bundle.getString("for");
					SharedPreferences settings = getActivity()
							.getSharedPreferences("settings", 0);
					url += "?adType=" + adType;
					url += "&uid=" + settings.getString("uid", "") + "&page=0";
					ads = false;
				}
			} else {

				// Plain listing, either by category or by search text; type starts empty and
				// collects the parts of the cache key.
				adType = bundle.getString("for");
				url += "?adType=" + adType;
				type = "";
				if (bundle.getString("searchvalue") == null) {
					catId = (bundle.getInt("cat"));
					// A missing or non-numeric subcat argument makes parseInt throw
					// NumberFormatException, so subcat falls back to 0.
					try {
						subcat = Integer.parseInt(bundle.getString("subcat"));
					} catch (NumberFormatException ex) {
						subcat = 0;
					}
					url += "&cat=" + catId + "&subcat=" + subcat;
					type += "cat" + bundle.getInt("cat");
				} else {
					String searchText = bundle.getString("searchvalue");
					// Spaces become hyphens before the text is appended to the url, so "red car"
					// is sent as "red-car".
					searchText = searchText.replace(" ", "-");
					url += "&search=" + searchText;
					search = true;
				}

				// The "ani" argument adds ani=true and sets animate, which excludes this listing
				// from the offline cache.
				if (bundle.getBoolean("ani")) {
					url += "&ani=true";
					animate = true;
				} else
					animate = false;
				// Place is chosen in order: city_id argument, ostan_id argument, saved shahrestan,
				// saved ostan, then none. For example cat 3 with city_id 12 gives
				// "&cat=3&subcat=0&city=12&page=0" and type "cat3city12".
				if (bundle.getInt("city_id") > 0) {
					url += "&city=" + bundle.getInt("city_id")
							+ "&page=0";
					type += "city" + Integer.toString(bundle.getInt("city_id"));
				} else if (bundle.getInt("ostan_id") > 0) {
					url += "&ostan=" + bundle.getInt("ostan_id")
							+ "&page=0";
					type += "ostan"
							+ Integer.toString(bundle.getInt("ostan_id"));
				} else {
					// fall back to the city or province saved in the settings
					SharedPreferences settings = getActivity()
							.getSharedPreferences("settings", 0);
					if (settings.getInt("shahrestan", 0) != 0) {
						url += "&city="
								+ settings.getInt("shahrestan", 0) + "&page=0";
						type += "city"
								+ Integer.toString(settings.getInt(
										"shahrestan", 0));
					} else if (settings.getInt("ostan", 0) != 0) {
						url += "&ostan="
								+ settings.getInt("ostan", 0) + "&page=0";
						type += "ostan"
								+ Integer.toString(settings.getInt("ostan", 0));
					} else {
						// With no place at all, a listing without a category gets the key
						// "nothing", while a category-only key stays "cat" plus the id.
						url += "&page=0";
						if (!url.contains("cat"))
							type += "nothing";
					}
				}
			}
		}

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (allowScroll) {
			SharedPreferences.Editor pref = position.edit();
			if (isTablet)
				pref.putInt(adType, grid.getFirstVisiblePosition());
			else
				pref.putInt(adType, lv.getFirstVisiblePosition());
			pref.commit();
		}

	}

	/**
	 * Opens the tapped row: normal ads go to AdDetails with the row's fields, while "vipAd" rows
	 * open SpecialAds only when they carry a non-empty id; without a network only a toast is
	 * shown.
	 */
	private void click(int position) {

		if (NetworkAvailable.isNetworkAvailable(getActivity())) {
			item = ladap.geting(position);
			Intent in = null;

			if (!item.get("name").equals("vipAd")) {
				in = new Intent(getActivity(), AdDetails.class);
				in.putExtra("onvan", item.get("onvan"));
				in.putExtra("id", item.get("id"));
				in.putExtra("dates", item.get("dates"));
				in.putExtra("name", item.get("name"));

				in.putExtra("ostan", item.get("ostan"));
				in.putExtra("shahrestan", item.get("shahrestan"));

				in.putExtra("profileImg", item.get("profileImg"));
				in.putExtra("img", item.get("img"));
				in.putExtra("adtype", forAds);
				in.putExtra("price", item.get("price"));
				// editable carries the ads flag, which is true only for the myads listing.
				in.putExtra("editable", ads);
				if (fav != null)
					in.putExtra("fav", fav);
			} else {
				// Any exception while reading the vip row is swallowed and leaves in as null, so
				// nothing is started.
				try {
					if (item.get("id") != null && item.get("id").length() > 0) {
						in = new Intent(getActivity(), SpecialAds.class);
						in.putExtra("id", item.get("id"));
						in.putExtra("adtype", "vije");
					}
				} catch (Exception ex) {
				}
			}

			if (in != null)
				startActivity(in);

		} else {
			MyToast.makeText(
					getActivity(),
					Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// declare() must come first, because it sets mSwipeRefreshLayout, db_c, tvLoading,
		// position and settings, which GetContacts and the listeners below use.
		declare();

		// While firstTime is true, GetContacts shows no progress dialog; onPostExecute clears the
		// flag after the first load.
		firstTime = true;

		if (isTablet)
			grid = (GridView) v.findViewById(R.id.gridView);
		else
			lv = (ListView) v.findViewById(R.id.listView1);

		// Argument 1 selects append mode: results are added to the existing adapter instead of
		// replacing it.
		new GetContacts(1).execute();

		if (isTablet) {
			grid.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					click(arg2);
				}
			});
		} else {
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					click(position);
				}
			});
		}
		if (!isTablet) {

			// On phones the listener tracks scroll direction for the back-to-top bar, loads the
			// next page at the end of the list and enables swipe-to-refresh only at the very top.
			lv.setOnScrollListener(new OnScrollListener() {
				private int mLastFirstVisibleItem;
				private int previousFirstVisibleItem = 0;
				private long previousEventTime = 0;
				private double speed = 0;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					switch (view.getId()) {
					case R.id.listView1:
						int currentFirstVisibleItem = lv
								.getFirstVisiblePosition();
						// Moving up: speed is events per second from the gap since the last upward
						// event; a 250 ms gap gives 1.0 / 250 * 1000 = 4.0. Any positive value
						// sets scrollUp.
						if (mLastFirstVisibleItem > firstVisibleItem) { // up
							long currTime = System.currentTimeMillis();
							speed = 1.0 / (currTime - previousEventTime)
									* 1000.0;
							previousFirstVisibleItem = firstVisibleItem;
							previousEventTime = currTime;
							if (speed > 0)
								scrollUp = true;

						} else if (currentFirstVisibleItem > mLastFirstVisibleItem) // down
							scrollUp = false;

						// ignore near the top of the list
						if (mLastFirstVisibleItem <= 5)
						{
							scrollPosition = 0;
							scrollUp = false;
						}
						mLastFirstVisibleItem = firstVisibleItem;

						// load the next page when the end of the list is reached
						int lastItem = firstVisibleItem + visibleItemCount;

						if (lastItem == totalItemCount && loadmore) {

							if (preLast != lastItem) {
								preLast = lastItem;
								page++;
								// Row index and pixel offset of the top child are kept so
								// onPostExecute can put the list back in the same place after
								// appending.
								scrollPosition = lv.getFirstVisiblePosition();
								View v = lv.getChildAt(0);
								scrollOffset = (v == null) ? 0 : v.getTop();
								new GetContacts(1).execute();
							}
						}

						boolean enable = false;
						if (lv != null && lv.getChildCount() > 0) {
							// check if the first item of the list is visible
							boolean firstItemVisible = lv
									.getFirstVisiblePosition() == 0;
							// check if the top of the first item is visible
							boolean topOfFirstItemVisible = lv.getChildAt(0)
									.getTop() == 0;
							// enabling or disabling the refresh layout
							enable = firstItemVisible && topOfFirstItemVisible;
						}
						mSwipeRefreshLayout.setEnabled(enable);
						break;
					}
				}
			});

		} else {
			// The tablet listener shows and hides the back-to-top bar directly instead of through
			// scrollUp, and onPostExecute does not restore scrollPosition for the grid.
			grid.setOnScrollListener(new OnScrollListener() {
				private int mLastFirstVisibleItem;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					switch (view.getId()) {
					case R.id.gridView:
						int currentFirstVisibleItem = grid
								.getFirstVisiblePosition();
						if (mLastFirstVisibleItem > firstVisibleItem) // up
							lnup.setVisibility(View.VISIBLE);
						else if (currentFirstVisibleItem > mLastFirstVisibleItem) // down
							lnup.setVisibility(View.GONE);

						// ignore near the top of the grid
						if (mLastFirstVisibleItem <= 5)
							lnup.setVisibility(View.GONE);
						mLastFirstVisibleItem = firstVisibleItem;

						// load the next page when the end of the grid is reached
						int lastItem = firstVisibleItem + visibleItemCount;

						if (lastItem == totalItemCount && loadmore) {

							if (preLast != lastItem) {
								preLast = lastItem;
								page++;
								scrollPosition = grid
										.getFirstVisiblePosition();
								View v = grid.getChildAt(0);
								scrollOffset = (v == null) ? 0 : v.getTop();
								new GetContacts(1).execute();
							}
						}

						boolean enable = false;
						if (grid != null && grid.getChildCount() > 0) {
							// check if the first item of the list is visible
							boolean firstItemVisible = grid
									.getFirstVisiblePosition() == 0;
							// check if the top of the first item is visible
							boolean topOfFirstItemVisible = grid.getChildAt(0)
									.getTop() == 0;
							// enabling or disabling the refresh layout
							enable = firstItemVisible && topOfFirstItemVisible;
						}
						mSwipeRefreshLayout.setEnabled(enable);
						break;
					}
				}
			});

		}

		SharedPreferences settings = getActivity().getSharedPreferences(
				"settings", 0);

		// The category bar appears only when a category name is saved and the listing is neither a
		// search, the user's own ads, nor any url that carries a uid; tapping it hands over to
		// F.cats.
		if (settings.getString("catname", "").length() > 0)
		{
			if (!search && !ads && !url.contains("uid")) {
				LinearLayout lncat = (LinearLayout) v.findViewById(R.id.lncat);
				lncat.setVisibility(View.VISIBLE);
				TextView tvcat = (TextView) v.findViewById(R.id.text1);
				tvcat.setTypeface(typeface);
				tvcat.setText(Z_Farsi.Convert(settings.getString("catname",
						"") + settings.getString("subcatname", "")));
				tvcat.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {
						F.cats(getActivity());
					}
				});

			}
		}
	}

	/**
	 * Groups digits in threes with the given separator and shows no decimals; for example 2500000
	 * becomes "2،500،000".
	 */
	public String getCurrency(int number) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('،');
		symbols.setDecimalSeparator('.');
		DecimalFormat decimalFormat = new DecimalFormat("###,###,###", symbols);
		return decimalFormat.format(number);
	}

	/**
	 * Loads one page of ads off the main thread and binds it in onPostExecute; the constructor
	 * argument chooses the mode, 0 for replace after a refresh and any other value for append with
	 * a progress dialog.
	 */
	private class GetContacts extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		String jsonStr;
		Boolean offline, isNull = false, showProgressBar;

		public GetContacts(int i) {
			if (i == 0)
				showProgressBar = false;
			else
				showProgressBar = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// No dialog is shown for the first load or for a refresh, whose own spinner is the
			// swipe layout.
			if (!firstTime && showProgressBar) {
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
				pDialog.show();

			}
			// Favourites are a single fixed list, so pulling to refresh is turned off while they
			// load.
			if (fav)
				mSwipeRefreshLayout.setEnabled(false);
			goterr = false;
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();

			// the cached first page is used only for plain listings
			if (db_c.checkOfflineType(offlineTab, type) && page == 0
					&& search == false && ads == false && !url.contains("uid")
					&& fav == false && animate == false) {

				jsonStr = db_c.getOffline(offlineTab, type);
				offline = true;
				// A cached text without "id" holds no ads, so the page is fetched from the server
				// and treated as not offline.
				if (jsonStr.contains("id") == false) {
					jsonStr = sh.makeServiceCall(url + page, Spots_tab1_json.GET);
					offline = false;
				}

			} else if (fav) {
				// The favourites url already lists every id, so it is requested without a page
				// number.
				jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);
				offline = false;
			} else {
				// The page number is appended straight after the url; listings built in
				// onCreateView already end in "page=0", so page 3 sends "page=03".
				jsonStr = sh.makeServiceCall(url + page, Spots_tab1_json.GET);
				offline = false;
			}

			ArrayList<HashMap<String, String>> dataC = new ArrayList<>();
			// A null response or one containing "noadss" skips parsing and marks the result as
			// empty, which hides the list in onPostExecute.
			if (jsonStr != null && jsonStr.contains("noadss") == false)

				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);

					// Only an empty page with nothing already shown counts as empty; an empty
					// later page leaves the shown rows in place.
					if (contacts.length() == 0
							&& (ladap == null || ladap.getCount() == 0))
						isNull = true;

					// A page of fewer than 20 ads is taken as the last one, so the scroll
					// listeners stop requesting more.
					if (contacts.length() < 20)
						loadmore = false;
					// looping through All Contacts
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						// Each value's characters are turned back into ISO-8859-1 bytes and
						// decoded as UTF-8, which rebuilds text whose UTF-8 bytes arrived one byte
						// per character.
						String id = new String(c.getString("id").getBytes(
								"ISO-8859-1"), "UTF-8");
						String onvan = new String(c.getString("onvan")
								.getBytes("ISO-8859-1"), "UTF-8");
						String dates = new String(c.getString("dates")
								.getBytes("ISO-8859-1"), "UTF-8");
						String name = new String(c.getString("name").getBytes(
								"ISO-8859-1"), "UTF-8");
						String img = new String(c.getString("img").getBytes(
								"ISO-8859-1"), "UTF-8");
						String pimage = new String(c.getString("pimage")
								.getBytes("ISO-8859-1"), "UTF-8");
						String ostan = new String(c.getString("ostan")
								.getBytes("ISO-8859-1"), "UTF-8");
						String shahr = new String(c.getString("shahr")
								.getBytes("ISO-8859-1"), "UTF-8");
						String fori = new String(c.getString("fori").getBytes(
								"ISO-8859-1"), "UTF-8");
						String ban = new String(c.getString("ban").getBytes(
								"ISO-8859-1"), "UTF-8");
						String active = new String(c.getString("act").getBytes(
								"ISO-8859-1"), "UTF-8");
						String price = new String(c.getString("price")
								.getBytes("ISO-8859-1"), "UTF-8");

						// tmp hash map for single contact
						HashMap<String, String> contact = new HashMap<>();

						// adding each child node to HashMap key => value
						contact.put("id", id);
						contact.put("onvan", onvan);
						contact.put("dates", dates);
						contact.put("name", name);
						contact.put("img", img);
						contact.put("profileImg", pimage);
						contact.put("ostan", ostan);
						contact.put("shahrestan", shahr);
						contact.put("fori", fori);
						contact.put("ban", ban);
						contact.put("active", active);
						contact.put("price", price);

						// adding contact to contact list
						dataC.add(contact);
					}

				} catch (JSONException | UnsupportedEncodingException ex) {
					// A missing key or bad JSON ends the loop and sets goterr; ads parsed before
					// the failure stay in dataC, but onPostExecute only shows an error toast.
					goterr = true;
				}

			else
				isNull = true;

			return dataC;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);

			if (pDialog != null && !firstTime && pDialog.isShowing()
					&& showProgressBar) {
				pDialog.dismiss();
			}

			// cache the first page fetched from the server, for the plain listings that read it
			if (page == 0 && jsonStr != null && jsonStr.length() > 5 && offline == false && ads == false
					&& search == false && !url.contains("uid") && fav == false && animate == false)
				db_c.insertOffline(offlineTab, jsonStr, type);

			// Replace mode drops the old adapter and empties the view so the block below builds a
			// fresh adapter from this result.
			if (!showProgressBar) {
				if (ladap != null)
					ladap.clear();
				ladap = null;
				if (isTablet)
					grid.setAdapter(null);
				else
					lv.setAdapter(null);
				mSwipeRefreshLayout.setRefreshing(false);

			}
			firstTime = false;

			if (!isCancelled() && goterr == false) {
				if (isTablet)
					grid.setVisibility(View.VISIBLE);
				else
					lv.setVisibility(View.VISIBLE);

				tvLoading.setVisibility(View.GONE);

				// With no adapter yet a new one is made from the result; otherwise the result is
				// appended and the view notified through ListAdapter.addAll.
				if (ladap == null) {
					ladap = new ListAdapter(getActivity(), result);
					if (isTablet) {
						grid.setAdapter(ladap);
						grid.setVisibility(View.VISIBLE);
					} else {
						lv.setAdapter(ladap);
						lv.setVisibility(View.VISIBLE);
					}
				} else {

					ladap.addAll(result);

					if (isTablet)
						grid.setVisibility(View.VISIBLE);
					else
						lv.setVisibility(View.VISIBLE);

				}

				// Restores the position saved in onPause, only for page 0 of listings that allow
				// it.
				if (allowScroll && page == 0)
					if (isTablet)
						grid.setSelection(position.getInt(adType, 0));
					else
						lv.setSelection(position.getInt(adType, 0));

				// After a next page on a phone, the list is put back at the row and offset
				// captured in the scroll listener.
				if (scrollPosition > 0 && !isTablet)
					lv.setSelectionFromTop(scrollPosition, scrollOffset);

				// A finished refresh scrolls the phone list to the top once and clears the flag.
				if (refresh != null && refresh && !isTablet) {
					lv.setSelection(0);
					refresh = false;
				}

			} else
				MyToast.makeText(getActivity(), Z_Farsi.Convert("اشکالی پیش آمده است"));

			mSwipeRefreshLayout.setRefreshing(false);
			// An empty result hides the list and shows the no-ads text in the loading label
			// instead.
			if (isNull) {
				if (isTablet)
					grid.setVisibility(View.GONE);
				else
					lv.setVisibility(View.GONE);

				tvLoading
						.setText(Z_Farsi.Convert("آگهی جهت نمایش وجود ندارد"));
				tvLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows a dialog for a message to the advertiser; only text longer than 10 characters is sent
	 * through AsyncMsg, and the dialog closes after the task starts.
	 */
	private void BoxMsg(final String adId, final String Uid,
			final String onvan, final String name) {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.DialogStyler);
		dialog.setContentView(R.layout.msg);

		dialog.setTitle(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));

		final EditText etMsg = (EditText) dialog.findViewById(R.id.editText1);
		etMsg.setTypeface(typeface);

		TextView tv = (TextView) dialog.findViewById(R.id.textView1);
		tv.setTypeface(typeface);
		tv.setText(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));

		Button btOK = (Button) dialog.findViewById(R.id.submit);
		btOK.setTypeface(typeface);
		btOK.setText(Z_Farsi.Convert("ارسال پیام"));
		btOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (etMsg.getText().length() > 10) {
					new AsyncMsg(adId, Uid, etMsg.getText().toString(), onvan,
							name).execute();
					dialog.dismiss();
				} else
					MyToast.makeText(getActivity(),
							Z_Farsi.Convert("متن پیام کوتاه است"));
			}
		});

		Button btNO = (Button) dialog.findViewById(R.id.close);
		btNO.setTypeface(typeface);
		btNO.setText(Z_Farsi.Convert("بیخیال"));

		btNO.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		dialog.show();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Large and extra-large screens get a fixed width of 800 pixels; smaller screens stretch
		// the dialog to the full window width.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {

			dialog.getWindow().setLayout(800, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		}

	}

	/**
	 * Posts a message for an ad as a UTF-8 form field and reads the reply line by line; any
	 * failure returns null and sets goterror.
	 */
	public class AsyncMsg extends AsyncTask<Void, String, String> {
		Boolean goterror = false;
		String ad_id, Uid, Msg, Onvan, Name;

		public AsyncMsg(String adId, String uid, String msg, String onvan,
				String name) {
			ad_id = adId;
			Uid = uid;
			Msg = msg;
			Onvan = onvan;
			Name = name;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(Z_Farsi.Convert("در حال ارسال پیام"));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://ads-service.example/getMsgPrivate.php?f=example-studio&id=" + ad_id
					+ "&uid=" + Uid);
			List<NameValuePair> nameValuePairList = new ArrayList<>();
			nameValuePairList.add(new BasicNameValuePair("msg", Msg));

			try {
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
						nameValuePairList, HTTP.UTF_8);

				httpPost.setEntity(urlEncodedFormEntity);
				try {
					HttpResponse httpResponse = httpClient.execute(httpPost);

					InputStream inputStream = httpResponse.getEntity()
							.getContent();
					InputStreamReader inputStreamReader = new InputStreamReader(
							inputStream);
					BufferedReader bufferedReader = new BufferedReader(
							inputStreamReader);

					StringBuilder stringBuilder = new StringBuilder();

					String bufferedStrChunk;
					while ((bufferedStrChunk = bufferedReader.readLine()) != null)
						stringBuilder.append(bufferedStrChunk);

					return stringBuilder.toString();
				} catch (ClientProtocolException ex) {
					goterror = true;
				} catch (IOException ex) {
					goterror = true;
				}

			} catch (UnsupportedEncodingException ex) {
				goterror = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (result == null || goterror) {
				MyToast.makeText(getActivity(), getString(R.string.problem));
			} else if (result.contains("ok")) {
				MyToast.makeText(getActivity(),
						"پیام با موفقیت ارسال شد");

				DatabaseHandler db_c = new DatabaseHandler(getActivity());
				if (!db_c.isOpen()) {
					db_c.open();
				}
				db_c.insertMsg(Uid, ad_id, Msg, Onvan, Name,
						result.replace("ok", ""), 1, "user");

			}

		}

	}

	/**
	 * Asks the server about promoting an ad; whatToDo is the position chosen in the promotion
	 * dialog and maps 0, 1 and 2 to the three sku values.
	 */
	public class AsyncErtegha extends AsyncTask<Void, String, String> {
		Boolean goterror = false;
		String adId, uid, p, sku;
		int whatToDo;

		public AsyncErtegha(String id, int what) {
			adId = id;
			whatToDo = what;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(Z_Farsi
					.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
			// uid and p are read from settings, which declare() assigns, so this task needs
			// declare() to have run.
			uid = settings.getString("uid", "0");
			p = settings.getString("p", "0");

			if (whatToDo == 0)
				sku = "ani";
			else if (whatToDo == 1)
				sku = "balabeman";
			else if (whatToDo == 2)
				sku = "anibala";
		}

		@Override
		protected String doInBackground(Void... arg0) {

			// A random ten-digit number from 1000000000 to 9999999999 is added as n, so two
			// requests for the same ad differ in their url.
			long n = (long) Math.floor(Math.random() * 9000000000L) + 1000000000L;
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("https://ads-service.example/getErtegha.php?id=" + adId
					+ "&uid=" + uid + "&p=" + p + "&type=" + sku + "&n=" + n);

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
				String line;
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

			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (result == null || goterror) {
				MyToast.makeText(getActivity(),
						Z_Farsi.Convert(getString(R.string.problem)));

			} else {
				// The replies "fori", "bala" and "both" only produce a toast; any other reply
				// opens Payit with the ad id and sku.
				if (result.equals("fori"))
					MyToast.makeText(
							getActivity(),
							Z_Farsi.Convert("آگهی شما در حال حاضر آنی میباشد"));
				else if (result.equals("bala"))
					MyToast.makeText(
							getActivity(),
							Z_Farsi.Convert("در حال حاضر آگهی شما در حالت بالابمان قراردارد"));
				else if (result.equals("both"))
					MyToast.makeText(
							getActivity(),
							Z_Farsi.Convert("در حال حاضر آگهی شما در حالت آنی و بالابمان قراردارد"));
				else {
					Intent in = new Intent(getActivity(), Payit.class);
					in.putExtra("id", adId);
					in.putExtra("Addtypes", sku);
					in.putExtra("notRemoveIt", "true");
					startActivity(in);
				}
			}

		}
	}

	/**
	 * Deletes an ad for the user in settings; an "ok" reply reopens the own-ads screen, stores a
	 * message and posts a notification with sound.
	 */
	public class AsyncDelete extends AsyncTask<Void, String, String> {
		Boolean goterror = false;
		String adid, uid, p;

		public AsyncDelete(String id) {
			adid = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(Z_Farsi
					.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
			uid = settings.getString("uid", "0");
			p = settings.getString("p", "0");
		}

		@Override
		protected String doInBackground(Void... arg0) {

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("https://ads-service.example/getDelAd.php?id=" + adid
					+ "&uid=" + uid + "&p=" + p);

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
				String line;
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

			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (result == null || goterror) {
				MyToast.makeText(getActivity(),
						Z_Farsi.Convert(getString(R.string.problem)));
			} else if (result.equals("ok")) {
				MyToast.makeText(getActivity(),
						Z_Farsi.Convert("آگهی با موفقیت حذف شد"));
				Intent in = new Intent(getActivity(), Ads.class);
				in.putExtra("for", "myads");
				startActivity(in);

				// store the message and notify the user about the deletion
				CharSequence contentTitle = "پیام جدید";
				DatabaseHandler db_c = new DatabaseHandler(getActivity());
				if (!db_c.isOpen()) {
					db_c.open();
				}
				String msg = "آگهی شما با موفقیت حذف شد";
				// The deletion notice is stored in the local message table with zero ids, so it
				// can be listed with other messages.
				db_c.insertMsg("0", "0", msg, "", "", "", 0, "");
				CharSequence contentText = msg;
				Notification notifyDetails = new Notification(
						R.drawable.ic_launcher, contentTitle.toString(),
						System.currentTimeMillis());
				Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
				notifyIntent.setClass(getActivity(), Msgrow.class);
				notifyIntent.putExtra("msg", msg);
				PendingIntent intents = PendingIntent.getActivity(
						getActivity(), 0, notifyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
								| Notification.FLAG_AUTO_CANCEL);
				notifyDetails.setLatestEventInfo(getActivity(),
						"پیام جدید از طرف مدیریت", contentText, intents);
				Random rd = new Random();
				NotificationManager mNotificationManager = (NotificationManager) getActivity()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification id is random from 0 to 74, so a later notice with the same id
				// replaces the earlier one.
				mNotificationManager.notify(rd.nextInt(75), notifyDetails);
				Uri not = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getActivity(),
						not);
				r.play();
			}

		}
	}

	/**
	 * Sets up the swipe layout, back-to-top bar, database, typeface, loading label, preferences
	 * and image loader that the rest of the fragment uses.
	 */
	private void declare() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe3);
		mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {

				// A refresh deletes the cached pages for this table, resets paging and loads page
				// 0 in replace mode.
				DatabaseHandler db = new DatabaseHandler(getActivity());
				if (!db.isOpen())
					db.open();
				db.deleteOffline(offlineTab);

				page = 0;
				preLast = 0;
				loadmore = true;
				new GetContacts(0).execute();
				mSwipeRefreshLayout.setColorScheme(R.color.orange,
						R.color.green, R.color.blue, R.color.purple);
				refresh = true;
			}
		});

		TextView text2 = (TextView) v.findViewById(R.id.text2);
		text2.setTypeface(typeface);
		text2.setText(Z_Farsi.Convert("بازگشت به بالا"));

		lnup = (LinearLayout) v.findViewById(R.id.lnup);
		// On tablets the back-to-top bar gets a fixed height of 110 pixels.
		if (getResources().getBoolean(R.bool.isTablet)) {
			lnup.getLayoutParams().height = 110;
			lnup.requestLayout();
		}
		lnup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				lnup.setVisibility(View.GONE);
				if (isTablet)
					grid.smoothScrollToPosition(0);
				else
					lv.smoothScrollToPosition(0);
			}
		});

		// If the database cannot be opened, the fragment starts FistActiivty and finishes the host
		// activity.
		try {
			db_c = new DatabaseHandler(getActivity());
			if (!db_c.isOpen())
				db_c.open();
		} catch (Exception e) {
			startActivity(new Intent(getActivity(), FistActiivty.class));
			getActivity().finish();
		}

		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"yekan.ttf");
		tvLoading = (TextView) v.findViewById(R.id.textView1);
		tvLoading.setTypeface(typeface);
		tvLoading.setText(Z_Farsi.Convert("در حال دریافت اطلاعات...."));

		position = getActivity().getSharedPreferences("position", 0);

		// The shared loader is set up with its default configuration here, before any row calls
		// displayImage.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.user).showStubImage(R.drawable.user).showImageForEmptyUri(R.drawable.user).cacheInMemory().cacheOnDisc().build();
		options2 = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.empty).showStubImage(R.drawable.empty).showImageForEmptyUri(R.drawable.empty).cacheInMemory().cacheOnDisc().build();
		options3 = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.empty2).showStubImage(R.drawable.empty2).showImageForEmptyUri(R.drawable.empty2).cacheInMemory().cacheOnDisc().build();
		// options2 is the set that getView passes with this listener to displayImage.
		imageListener = new ImageDisplayListener();

		settings = getActivity().getSharedPreferences("settings", 0);
	}

	/**
	 * Binds ad maps to rows; its list grows through addAll and is emptied by clear(), and the
	 * owner controls appear only when the fragment's ads flag is set.
	 */
	public class ListAdapter extends BaseAdapter {
		Activity activity;
		String[] ostan;
		int sizeFori, sizeNormal;
		int height;
		DatabaseHandler db_c;
		float diplayType;

		public ListAdapter(Activity activity,
				ArrayList<HashMap<String, String>> list) {
			this.activity = activity;
			this.list = list;

			// Opening the adapter's own database is tried twice; if both fail, the fragment starts
			// FistActiivty and finishes the activity.
			try {
				this.db_c = new DatabaseHandler(getActivity());
				if (!db_c.isOpen())
					db_c.open();
			} catch (Exception e) {
				try {
					this.db_c = new DatabaseHandler(getActivity());
					if (!db_c.isOpen())
						db_c.open();
				} catch (Exception ex) {

					startActivity(new Intent(getActivity(), FistActiivty.class));
					getActivity().finish();
				}
			}

			ostan = getResources().getStringArray(R.array.ostan);

			diplayType = getActivity().getResources().getDisplayMetrics().density;
			// Thumbnail heights depend on exact screen density: 1.5 gives 160 and 150, 2 gives 240
			// and 220, 1 or less gives 100 and 90. Other densities such as 3.0 leave both at 0,
			// and getView then keeps the layout's own size.
			if (diplayType == 1.5) {
				sizeFori = 160;
				sizeNormal = 150;
			} else if (diplayType == 2) {
				sizeFori = 240;
				sizeNormal = 220;
			} else if (diplayType <= 1) {
				sizeFori = 100;
				sizeNormal = 90;
			}
		}

		public ArrayList<HashMap<String, String>> list;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Appends a page to the existing list, or adopts it when there is none, then tells the
		 * view to redraw.
		 */
		public void addAll(ArrayList<HashMap<String, String>> result) {
			if (list == null)
				list = result;
			else
				list.addAll(result);
			notifyDataSetChanged();
		}

		public HashMap<String, String> geting(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each bound row sets the back-to-top bar from scrollUp, so the bar follows the latest
			// scroll direction on phones.
			if (scrollUp != null && scrollUp)
				lnup.setVisibility(View.VISIBLE);
			else
				lnup.setVisibility(View.GONE);

			View vi = convertView;
			ViewHolder holder;

			LayoutInflater inflater = activity.getLayoutInflater();
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse the holder.
			if (convertView == null) {

				if (isTablet)
					vi = inflater.inflate(R.layout.ads_tablet, null);
				else
					vi = inflater.inflate(R.layout.ads, null);

				holder = new ViewHolder();

				holder.dates = (TextView) vi.findViewById(R.id.dates);
				holder.dates.setTypeface(typeface);

				holder.onvan = (TextView) vi.findViewById(R.id.onvan);
				holder.onvan.setTypeface(typeface);

				holder.ostan = (TextView) vi.findViewById(R.id.ostan);
				holder.ostan.setTypeface(typeface);

				holder.price = (TextView) vi.findViewById(R.id.price);
				holder.price.setTypeface(typeface);

				holder.hazf = (TextView) vi.findViewById(R.id.tvdelete);
				holder.hazf.setTypeface(typeface);
				holder.hazf.setText(Z_Farsi.Convert("حذف"));

				holder.tvban = (TextView) vi.findViewById(R.id.tvban);
				holder.tvban.setTypeface(typeface);
				holder.tvban.setText(Z_Farsi.Convert("نیاز به ویرایش"));
				if (isTablet) {
					holder.tv_ads = (TextView) vi.findViewById(R.id.tv_ads);
					holder.tv_ads.setTypeface(typeface);
				}
				holder.ertegha = (TextView) vi.findViewById(R.id.tvertegha);
				holder.ertegha.setTypeface(typeface);
				holder.ertegha.setText(Z_Farsi.Convert("ارتقا"));

				holder.virayesh = (TextView) vi.findViewById(R.id.tvedit);
				holder.virayesh.setTypeface(typeface);
				holder.virayesh.setText(Z_Farsi.Convert("ویرایش"));

				holder.ads_in_omu = (LinearLayout) vi.findViewById(R.id.ads_in_omu);
				holder.more = (LinearLayout) vi.findViewById(R.id.more);
				holder.ad_omumi = (LinearLayout) vi.findViewById(R.id.colorbg);
				holder.moreban = (LinearLayout) vi.findViewById(R.id.moreban);
				holder.img = (ImageView) vi.findViewById(R.id.img);
				holder.imgfori = (ImageView) vi.findViewById(R.id.imgfori);
				holder.img_ads = (ImageView) vi.findViewById(R.id.img_ads);
				holder.frm = (FrameLayout) vi.findViewById(R.id.frm);

				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();

			item = list.get(position);

			// The image file name is kept in the tag; names shorter than 3 characters get the
			// empty placeholder instead of a download.
			holder.img.setTag(item.get("img"));
			if (holder.img.getTag().toString().length() < 3)
				holder.img.setImageDrawable(getResources().getDrawable(
						R.drawable.empty));
			else
				imageLoader.displayImage("http://ads-service.example/pictures/"
						+ holder.img.getTag().toString(), holder.img, options2,
						imageListener);

			// The first row's image is requested again after 600 ms.
			if (position == 0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						holder.img.invalidate();
						imageLoader.displayImage("http://ads-service.example/pictures/"
								+ holder.img.getTag().toString(), holder.img,
								options2, imageListener);
					}
				}, 600);
			}

			// Owner controls get the ad id as their tag, and tvban also stores the ban value under
			// key -1 for its click handler.
			if (ads) {
				holder.more.setVisibility(View.VISIBLE);
				holder.virayesh.setTag(item.get("id"));
				holder.hazf.setTag(item.get("id"));
				holder.ertegha.setTag(item.get("id"));
				holder.tvban.setTag(item.get("id"));
				holder.tvban.setTag(-1, item.get("ban"));

				holder.ertegha.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The order of these three entries is the position passed to AsyncErtegha
						// and mapped there to sku.
						String[] names = { "برچسب آنی",
								"بالابمان (30 دقیقه )",
								"انی + بالابمان (60 دقیقه)" };
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								getActivity());

						LayoutInflater inflater = getLayoutInflater(null);
						View convertView = inflater.inflate(
								R.layout.newcardialog, null);
						alertDialog.setView(convertView);
						alertDialog.setTitle(Z_Farsi.Convert("ارتقا آگهی به "));
						ListView lv = (ListView) convertView
								.findViewById(R.id.listView1);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								getActivity(), R.layout.newcardialogitme, names);
						lv.setAdapter(adapter);

						final AlertDialog alert = alertDialog.create();
						alert.show();

						int titleId = getResources().getIdentifier(
								"alertTitle", "id", "android");
						TextView titleView = (TextView) alert
								.findViewById(titleId);
						if (titleView != null) {
							titleView.setGravity(Gravity.RIGHT);
							titleView.setTypeface(typeface);
						}

						lv.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								new AsyncErtegha(holder.ertegha.getTag()
										.toString(), position).execute();
								alert.dismiss();
							}
						});
					}
				});

				holder.hazf.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder a = new AlertDialog.Builder(
								getActivity());
						a.setMessage(Z_Farsi
								.Convert("آیا از حذف این آگهی مطمئن هستید؟"));
						a.setPositiveButton(
								Z_Farsi.Convert("بله"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										new AsyncDelete(holder.hazf.getTag()
												.toString()).execute();
									}
								});
						a.setNegativeButton(
								Z_Farsi.Convert("نه"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}

								});

						a.show();
					}
				});

				holder.virayesh.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent in = new Intent(getActivity(), EditAd.class);
						in.putExtra("id", holder.virayesh.getTag().toString());
						startActivity(in);
					}
				});

				// An inactive ad without a ban shows a different label on the ban button.
				if (item.get("active").equals("0")
						&& (item.get("ban").equals("false")
								|| item.get("ban").equals("0") || item
								.get("ban").length() == 0))
					holder.tvban.setText(Z_Farsi.Convert("در حال بررسی"));

				holder.tvban.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The ban button only opens the editor when the stored ban value is "true"
						// or "1".
						if (holder.tvban.getTag(-1).equals("true")
								|| holder.tvban.getTag(-1).equals("1")) {
							Intent in = new Intent(getActivity(), EditAd.class);
							in.putExtra("id", holder.tvban.getTag().toString());
							startActivity(in);
						}
					}
				});

				// Banned or inactive ads show the ban panel instead of the normal promote, edit
				// and delete panel.
				if (item.get("ban").equals("true")
						|| item.get("ban").equals("1")
						|| item.get("active").equals("0")) {
					holder.more.setVisibility(View.GONE);
					holder.moreban.setVisibility(View.VISIBLE);

				} else {
					holder.moreban.setVisibility(View.GONE);
					holder.more.setVisibility(View.VISIBLE);
				}

			}

			holder.dates.setText(Z_Farsi.Convert(item.get("dates")));
			holder.onvan.setText(Z_Farsi.Convert(item.get("onvan")));
			if (holder.tv_ads != null)
				holder.tv_ads.setText(Z_Farsi.Convert(item.get("onvan")));
			// A numeric price is grouped by getCurrency and suffixed; text that parseInt rejects,
			// such as "12.5" or a value above 2147483647, is shown as is, and an empty price shows
			// a fixed label.
			if (item.get("price").length() > 0)
				try {
					holder.price
							.setText(Z_Farsi.Convert(getCurrency(Integer
									.parseInt(item.get("price"))) + " تومان"));
				} catch (Exception ex) {
					holder.price.setText(Z_Farsi.Convert(item.get("price")));
				}
			else
				holder.price.setText(Z_Farsi.Convert("توافقی"));

			// "vipAd" rows show the ad banner views and hide the normal ad layout.
			if (item.get("name").equals("vipAd")) {
				if (holder.tv_ads != null)
					holder.tv_ads.setTextColor(Color.RED);
				holder.ads_in_omu.setVisibility(View.VISIBLE);
				holder.img_ads.setVisibility(View.VISIBLE);
				holder.ad_omumi.setVisibility(View.GONE);

			} else {
				holder.ads_in_omu.setVisibility(View.GONE);
				holder.img_ads.setVisibility(View.GONE);
				holder.ad_omumi.setVisibility(View.VISIBLE);

				// Rows with fori "1" get white text, a highlighted background, density-based
				// padding and the fori badge; other rows get grey text and the rounded background.
				if (item.get("fori").equals("1")) {
					holder.dates.setTextColor(Color.WHITE);
					holder.ostan.setTextColor(Color.WHITE);

					if (isTablet) {
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
							holder.ad_omumi
									.setBackgroundDrawable(getResources()
											.getDrawable(R.drawable.bgfori_tablet));
						else
							holder.ad_omumi.setBackground(getResources()
									.getDrawable(R.drawable.bgfori_tablet));

					} else {
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
							holder.ad_omumi.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.bgfori));
						else
							holder.ad_omumi.setBackground(getResources()
									.getDrawable(R.drawable.bgfori));
					}

					// Densities of 1 or less get 15 pixel padding, with no bottom padding on
					// tablets; higher densities get 30.
					if (diplayType <= 1) {
						if (isTablet)
							holder.ad_omumi.setPadding(15, 15, 15, 0);
						else
							holder.ad_omumi.setPadding(15, 15, 15, 15);
					} else
						holder.ad_omumi.setPadding(30, 30, 30, 30);

					if (isTablet) {
						LayoutParams param = new LayoutParams(
								LayoutParams.WRAP_CONTENT, 548);
						holder.ad_omumi.setLayoutParams(param);
					}

					height = holder.ad_omumi.getHeight();

					// The phone thumbnail frame takes weight 40 at the height chosen in the
					// constructor, skipped when that height is 0.
					if (!isTablet && sizeFori > 0) {
						LayoutParams param = new LayoutParams(0, sizeFori, 40);
						holder.frm.setLayoutParams(param);
					}

					if (adType != "omu") {

						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
							holder.imgfori
									.setBackgroundDrawable(getResources()
											.getDrawable(R.drawable.aniforush));
						else
							holder.imgfori.setBackground(getResources()
									.getDrawable(R.drawable.aniforush));
					}
					holder.imgfori.setVisibility(View.VISIBLE);
				} else {
					if (!isTablet && sizeNormal > 0) {
						LayoutParams param = new LayoutParams(0, sizeNormal, 40);
						holder.frm.setLayoutParams(param);
					}

					holder.dates.setTextColor(Color.parseColor("#A9A9A9"));
					holder.ostan.setTextColor(Color.parseColor("#A9A9A9"));
					if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
						holder.ad_omumi.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.roundads));
					else
						holder.ad_omumi.setBackground(getResources()
								.getDrawable(R.drawable.roundads));
					if (diplayType <= 1) {
						holder.ad_omumi.setPadding(10, 10, 10, 10);
					} else
						holder.ad_omumi.setPadding(5, 5, 5, 5);
					holder.imgfori.setVisibility(View.GONE);
				}

				// The province name is taken from the string array by index and joined with the
				// county looked up in the database; a bad number or index leaves the text empty.
				try {
					holder.ostan.setText(Z_Farsi.Convert(ostan[Integer
							.parseInt(item.get("ostan"))]
							+ " - "
							+ db_c.getShahrestanId(Integer.parseInt(item
									.get("shahrestan")))));
				} catch (Exception ex) {
					holder.ostan.setText("");
				}
			}
			return vi;
		}

		/**
		 * Empties the list in place; the ListView keeps the same list object until the adapter is
		 * replaced.
		 */
		public void clear() {
			if (list.size() > 0)
				list.clear();

		}

		private class ViewHolder {
			LinearLayout ads_in_omu, more, ad_omumi, moreban;
			TextView dates, onvan, ostan, price, virayesh, tvban, hazf,
					ertegha, tv_ads;
			View view;
			ImageView img, imgfori, imguser, img_ads;
			FrameLayout frm;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			ladap = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Fades an image in for 500 ms the first time each uri finishes loading; the static list of
	 * seen uris is shared by all instances and never emptied.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;

				// The synchronized list keeps contains and add safe from concurrent callbacks,
				// though the check and the add together are not one step.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
