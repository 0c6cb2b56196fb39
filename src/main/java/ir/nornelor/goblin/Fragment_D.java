/*
 * Lists special and contest ads in a phone list or a tablet grid, fetched page by page as JSON
 * from a web service, and opens the matching screen when a row is tapped. onCreateView builds the
 * request URL and an offline cache key from the fragment arguments or saved settings.
 * onActivityCreated finds the views, starts the first GetContacts task and installs the click and
 * scroll listeners. Each GetContacts run either reads page 0 from the offline database or calls
 * the service, parses the rows into maps, and then creates ListAdapter or appends to it. Scrolling
 * to the bottom raises page and starts another task, and swipe-to-refresh clears the cache and
 * reloads from page 0, so page, loadmore and preLast are state shared by the listeners and the
 * task.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_D extends Fragment {
	View v;
	int savedPosition;
	int savedTop;
	/**
	 * True until the first task finishes; while it is true no progress dialog is shown, because
	 * tvLoading already covers the first load.
	 */
	Boolean firstTime;
	SwipeRefreshLayout mSwipeRefreshLayout;
	GridView grid;
	Boolean isTablet;
	/**
	 * Static, so one URL string is shared by every instance of this fragment; onCreateView
	 * rebuilds it each time a view is created.
	 */
	private static String url;
	/**
	 * Cache key for the offline copy of page 0, such as "city5" or "ostan2", or "nothing" when no
	 * place is set.
	 */
	String type = "";

	private static final String TAG_CONTACTS = "contacts";

	JSONArray contacts = null;

	/**
	 * Page index of the next request; only page 0 is ever read from or written to the offline
	 * cache.
	 */
	int page = 0;
	ListAdapter ladap;
	ListView lv;
	ProgressDialog pDialog;
	HashMap<String, String> item;

	Typeface typeface;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	DisplayImageOptions options2;
	private ImageLoadingListener imageListener;

	TextView tvLoading;
	/**
	 * Set by a task that got no response or could not parse it; onPostExecute then shows an error
	 * toast instead of the rows.
	 */
	Boolean goterr = false;
	/**
	 * Cleared once a page brings fewer than 20 rows, which stops the scroll listeners from asking
	 * for more.
	 */
	Boolean loadmore = true;
	Boolean fav = false;
	/**
	 * True for every request made with a "baraye" argument; such results are neither read from nor
	 * written to the offline cache.
	 */
	Boolean ads = false;
	int listViewPosition;
	SharedPreferences position;
	/**
	 * False for "baraye" requests; only while it is true is the first visible row saved on pause
	 * and restored on page 0.
	 */
	Boolean allowScroll;
	DatabaseHandler db_d;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This resource picks the layout here, and every later method switches between grid and lv
		// on it, so only one of the two views is used.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (!isTablet)
			v = inflater.inflate(R.layout.ekhtesasi, container, false);
		else
			v = inflater.inflate(R.layout.ekhtesasi_grid, container, false);
		url = "http://ads-service.example/getSpecialAds.php";
		Bundle bundle = this.getArguments();
		listViewPosition = 0;
		allowScroll = true;

		// Bundle.getInt returns 0 for a missing key, so a bundle without "city_id" still enters
		// the first branch. Example: cat 3, city_id 5, ostan_id 0 gives "?cat=3&city=5&page=0" and
		// type "city5"; with ostan_id 2 it gives "?cat=3&city=5&ostan=2&page=0" and type "ostan2".
		if (bundle != null) {
			if (bundle.getString("baraye") == null) {

				int catId = bundle.getInt("cat");
				url += "?cat=" + catId;

				// Only a negative city_id falls through to the province branch and the
				// saved-settings branch below.
				if (bundle.getInt("city_id") >= 0) {
					url += "&city=" + bundle.getInt("city_id");
					if (bundle.getInt("ostan_id") > 0) {
						url += "&ostan=" + bundle.getInt("ostan_id");
						type = "ostan"
								+ Integer.toString(bundle.getInt("ostan_id"));
					} else
						type = "city"
								+ Integer.toString(bundle.getInt("city_id"));
					url += "&page=0";
				} else if (bundle.getInt("ostan_id") > 0) {
					url += "&ostan=" + bundle.getInt("ostan_id");
					url += "&page=0";
					type = "ostan"
							+ Integer.toString(bundle.getInt("ostan_id"));
				} else {
					// With neither city nor province in the arguments, the place saved in the
					// "settings" preferences is used, city before province.
					SharedPreferences settings = getActivity()
							.getSharedPreferences("settings",
									getActivity().MODE_PRIVATE);
					if (settings.getInt("shahrestan", 0) != 0) {
						url += "&city="
								+ settings.getInt("shahrestan", 0);
						url += "&page=0";
						type = "city"
								+ Integer.toString(settings.getInt(
										"shahrestan", 0));
					} else if (settings.getInt("ostan", 0) != 0) {
						url += "&ostan=" + settings.getInt("ostan", 0);
						url += "&page=0";
						type = "ostan"
								+ Integer.toString(settings.getInt("ostan", 0));
					} else {
						type = "nothing";
						url += "&page=0";
					}
				}
			} else {
				// A "baraye" argument marks a list outside the category flow; any value other than
				// "favorits" keeps the base URL with no query at all.
				allowScroll = false;
				ads = true;
				fav = false;
				if (bundle.getString("baraye").equals("favorits")) {
					url = "http://ads-service.example/getSpecialAdsLike.php";
					fav = true;
					url += "?fav=";
					DatabaseHandler mdb = new DatabaseHandler(getActivity());
					if (!mdb.isOpen())
						mdb.open();
					Cursor c = mdb.getFavorits("vije");
					// Starts as null, so the first += gives a "null" prefix, which the replace
					// below strips.
					String favIdes = null;
					if (c.getCount() > 0) {
						c.moveToFirst();
						while (c.isAfterLast() == false) {
							if (c.getString(3) != null
									&& !c.getString(3).equals("null"))
								favIdes += c.getString(3) + ",";
							c.moveToNext();
						}
						if (favIdes == null) // no row with an ad id: as with no favourites
							favIdes = "99999999999999999,";
						favIdes = favIdes.replace("null", "");
						// Trace for stored ids 4 and 9: "null4," then "null4,9,", then "4,9,"
						// after the replace, then "4,9" here, so the URL ends "?fav=4,9".
						favIdes = favIdes.substring(0, favIdes.length() - 1);
						url += favIdes;
					} else
						url += "99999999999999999";
					ads = true;
				}
			}
		}
		return v;
	}

	/**
	 * Saves the first visible row under "special" so the next first-page load can scroll back to
	 * it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (allowScroll) {
			SharedPreferences.Editor pref = position.edit();
			if (isTablet)
				pref.putInt("special", grid.getFirstVisiblePosition());
			else
				pref.putInt("special", lv.getFirstVisiblePosition());
			pref.commit();
		}
	}

	/**
	 * Works only while the network is up. A row with t "0" opens SpecialAds with its id; t "1"
	 * opens Mosabeghe, but only for a user whose uid is not "0" and whose profile is marked
	 * edited, otherwise a toast or a dialog leading to Profiles appears.
	 */
	private void click(int position) {
		if (NetworkAvailable.isNetworkAvailable(getActivity())) {
			// item is the same field getView writes while binding rows, so it is read right here
			// before anything else can rebind.
			item = ladap.geting(position);
			if (item.get("t").equals("0")) {
				Intent in = new Intent(getActivity(), SpecialAds.class);
				in.putExtra("id", item.get("id"));
				in.putExtra("vije", true);
				in.putExtra("adtype", "vije");
				if (fav != null)
					in.putExtra("fav", fav);
				startActivity(in);
			} else if (item.get("t").equals("1")) {

				SharedPreferences settings = getActivity()
						.getSharedPreferences("settings",
								getActivity().MODE_PRIVATE);
				if (settings.getString("uid", "0").equals("0"))

					MyToast.makeText(getActivity(), Z_Farsi
							.Convert("جهت شرکت در مسابقه ابتدا عضو شوید"));
				else if (!settings.getBoolean("editedProfile", false)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage(Z_Farsi.Convert(getString(R.string.mob)));
					builder.setPositiveButton(Z_Farsi.Convert("تکمیل اطلاعات"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									Intent in = new Intent(getActivity(),
											Profiles.class);
									startActivity(in);
								}
							});
					builder.setNegativeButton(Z_Farsi.Convert("بعدا"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.show();
				} else {
					Intent in = new Intent(getActivity(), Mosabeghe.class);
					in.putExtra("id", item.get("id"));
					startActivity(in);
				}
			}
		} else
			MyToast.makeText(getActivity(),
					Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getArguments();
		declare();
		firstTime = true;
		// a new view (the tab swiped out of reach and back) lists from the first page again
		page = 0;
		loadmore = true;
		preLast = 0;
		savedPosition = 0;
		if (isTablet)
			grid = (GridView) v.findViewById(R.id.gridView);
		else
			lv = (ListView) v.findViewById(R.id.listView1);
		// Argument 1 means a normal load with a progress dialog; 0 is used only by swipe refresh.
		new GetContacts(1).execute();
		if (!isTablet)
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					click(position);
				}
			});
		else
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					click(position);

				}
			});
		// Favourites are loaded once, so neither paging nor the pull-to-refresh toggle is
		// installed for them.
		if (!fav) {
			if (isTablet)
				grid.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						switch (view.getId()) {
						case R.id.gridView:
							// With 20 rows, first visible 15 and 5 visible, lastItem is 20 and
							// equals the total, so page becomes 1 and one task starts. preLast
							// then holds 20, so further scroll events at that same bottom start
							// nothing until new rows raise the total.
							final int lastItem = firstVisibleItem
									+ visibleItemCount;
							if (lastItem == totalItemCount) {
								if (loadmore) {
									if (preLast != lastItem) {
										preLast = lastItem;
										// Scrolled to bottom
										page += 1;
										// Remembers the scroll offset so onPostExecute can put the
										// rows back where they were after appending, though it
										// applies this only on phones.
										savedPosition = grid
												.getFirstVisiblePosition();
										View v = grid.getChildAt(0);

										savedTop = (v == null) ? 0 : v.getTop();
										new GetContacts(1).execute();
									}
								}
							}
							// Pull-to-refresh is enabled only when the first row sits flush at the
							// top, so a downward swipe inside the list scrolls it instead of
							// refreshing.
							boolean enable = false;
							if (grid != null && grid.getChildCount() > 0) {
								// check if the first item of the list is
								// visible
								boolean firstItemVisible = grid
										.getFirstVisiblePosition() == 0;
								// check if the top of the first item is
								// visible
								boolean topOfFirstItemVisible = grid
										.getChildAt(0).getTop() == 0;
								// enabling or disabling the refresh layout
								enable = firstItemVisible
										&& topOfFirstItemVisible;
							}
							mSwipeRefreshLayout.setEnabled(enable);
							break;
						}
					}
				});

			else
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						switch (view.getId()) {
						case R.id.listView1:
							// Same paging and refresh rule as the grid listener, for the phone
							// list.
							final int lastItem = firstVisibleItem
									+ visibleItemCount;
							if (lastItem == totalItemCount) {
								if (loadmore) {
									if (preLast != lastItem) {
										preLast = lastItem;
										// Scrolled to bottom
										page += 1;
										savedPosition = lv
												.getFirstVisiblePosition();
										View v = lv.getChildAt(0);

										savedTop = (v == null) ? 0 : v.getTop();
										new GetContacts(1).execute();
									}
								}
							}
							boolean enable = false;
							if (lv != null && lv.getChildCount() > 0) {
								// check if the first item of the list is
								// visible
								boolean firstItemVisible = lv
										.getFirstVisiblePosition() == 0;
								// check if the top of the first item is
								// visible
								boolean topOfFirstItemVisible = lv.getChildAt(
										0).getTop() == 0;
								// enabling or disabling the refresh layout
								enable = firstItemVisible
										&& topOfFirstItemVisible;
							}
							mSwipeRefreshLayout.setEnabled(enable);
							break;
						}

					}
				});
		}
	}

	/**
	 * Total row count at which the last page request fired; it is reset to 0 whenever page goes
	 * back to 0.
	 */
	private int preLast;

	/**
	 * Sets up the refresh handler, loading text, image options, preferences and database; it must
	 * run before any GetContacts task, which uses db_d, tvLoading and mSwipeRefreshLayout.
	 */
	private void declare() {

		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.ekht);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DatabaseHandler db = new DatabaseHandler(getActivity());
				if (!db.isOpen())
					db.open();
				// Deleting the cached copy makes the page 0 request go to the network instead of
				// returning the same stored JSON.
				db.deleteOffline("vije");
				page = 0;
				loadmore = true;
				preLast = 0;
				// 0 selects refresh mode: no dialog, and onPostExecute replaces the adapter
				// instead of appending to it.
				new GetContacts(0).execute();
				mSwipeRefreshLayout.setColorScheme(R.color.orange, R.color.green,
						R.color.blue, R.color.purple);
			}
		});
		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"yekan.ttf");
		tvLoading = (TextView) v.findViewById(R.id.textView1);
		tvLoading.setTypeface(typeface);
		tvLoading.setText(Z_Farsi
				.Convert("در حال دریافت اطلاعات...."));

		// options2, with rounded corners, is the set getView uses for the ad pictures.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.user).showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user).cacheInMemory()
				.cacheOnDisc().build();
		options2 = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.empty2)
				.displayer(new RoundedBitmapDisplayer(10))
				.showStubImage(R.drawable.empty2)
				.showImageForEmptyUri(R.drawable.empty2).cacheInMemory()
				.cacheOnDisc().build();
		imageListener = new ImageDisplayListener();
		position = getActivity().getSharedPreferences("position",
				getActivity().MODE_PRIVATE);
		try {
			db_d = new DatabaseHandler(getActivity());
			if (!db_d.isOpen())
				db_d.open();
		} catch (Exception e) {
			// If the database cannot be opened, the user is sent to FistActiivty and this activity
			// finishes.
			startActivity(new Intent(getActivity(), FistActiivty.class));
			getActivity().finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Dropping the adapter makes the next task after onActivityCreated build a fresh one.
			this.ladap = null;
		} catch (Exception e) {
		}
	}

	/**
	 * One request cycle: onPreExecute prepares the screen, doInBackground fetches and parses, and
	 * onPostExecute fills or replaces the adapter. Constructor argument 0 means refresh; any other
	 * value means a normal load that may show a progress dialog.
	 */
	private class GetContacts extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		String jsonStr;
		Boolean offline;
		Boolean showProgressBar;
		Boolean isNull = false;

		public GetContacts(int i) {
			if (i == 0)
				showProgressBar = false;
			else
				showProgressBar = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			goterr = false;
			if (!firstTime && showProgressBar) {
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(Z_Farsi
						.Convert("در حال دریافت اطلاعات"));
				pDialog.show();
			}
			// Favourites are reloaded from scratch each time, so the old rows and adapter are
			// dropped before the request.
			if (fav) {
				mSwipeRefreshLayout.setEnabled(false);
				if (isTablet)
					grid.setAdapter(null);
				else
					lv.setAdapter(null);
				if (ladap != null) {
					ladap.clear();
					ladap = null;
				}
			}
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			// Creating service handler class instance
			Spots_tab1_json sh = new Spots_tab1_json();

			// Making a request to url and getting response
			if (db_d.checkOfflineType("vije", type) && page == 0
					&& !url.contains("uid") && !ads && !fav) {
				// Page 0 of a plain category list is served from the offline copy when one exists
				// for this type, skipping the network.
				jsonStr = db_d.getOffline("vije", type);
				offline = true;
			} else {
				if (fav) {
					jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);
					offline = false;
				} else {
					jsonStr = sh.makeServiceCall(url + page, Spots_tab1_json.GET);
					offline = false;
				}
			}
			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// A response with no rows while the adapter is empty sets isNull, so
					// onPostExecute shows the no-ads message instead of the list.
					if (contacts.length() == 0)
						if (ladap == null || ladap.getCount() == 0)
							isNull = true;
					// Pages hold up to 20 rows; a shorter page is taken as the last one.
					if (contacts.length() < 20) {
						loadmore = false;
					}
					// looping through All Contacts
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						HashMap<String, String> contact = new HashMap<String, String>();
						String id = c.getString("id");
						String img = c.getString("img");
						String txt = c.getString("txt");
						String t = c.getString("t");
						String ostan = c.getString("ostan");
						String shahr = c.getString("shahr");
						// Each value is turned back into bytes as ISO-8859-1, one byte per char,
						// and decoded as UTF-8, which recovers text whose UTF-8 bytes were read as
						// single-byte characters. A missing key throws JSONException and marks the
						// whole page as failed.
						contact.put("id", new String(id.getBytes("ISO-8859-1"),
								"UTF-8"));
						contact.put("img", new String(img.getBytes(
								"ISO-8859-1"), "UTF-8"));
						contact.put("txt", new String(
								txt.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("t", new String(t.getBytes("ISO-8859-1"),
								"UTF-8"));
						contact.put("ostan", new String(ostan.getBytes(
								"ISO-8859-1"), "UTF-8"));
						contact.put("shahr", new String(shahr.getBytes(
								"ISO-8859-1"), "UTF-8"));
						dataC.add(contact);
					}
					return dataC;
				} catch (JSONException | UnsupportedEncodingException ee) {
					// Rows parsed before the failure are still returned, but goterr makes
					// onPostExecute show the error toast instead of listing them.
					goterr = true;
				}
			} else {
				goterr = true;
			}
			return dataC;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			if (pDialog != null && !firstTime)
				if (pDialog.isShowing() && showProgressBar)
					pDialog.dismiss();
			// Only a page 0 response from the network that is longer than 5 characters is cached,
			// keyed by type, so the next page 0 load can start offline.
			if (page == 0 && jsonStr != null && jsonStr.length() > 5 && !offline && !ads)
				db_d.insertOffline("vije", jsonStr, type);
			// In refresh mode the old adapter is dropped here, so the rows below build a new one
			// instead of being appended.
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
			/**
			 * Updating parsed JSON data into ListView
			 * */
			if (isCancelled() || goterr) {
				MyToast.makeText(getActivity(),
						Z_Farsi.Convert("اشکالی پیش آمده است"));
			} else {

				if (isTablet)
					grid.setVisibility(View.VISIBLE);
				else
					lv.setVisibility(View.VISIBLE);
				tvLoading.setVisibility(View.GONE);
				// A null adapter (first load, refresh, favourites, or after onDestroyView) gets a
				// new one holding result; otherwise the page is appended and the view notified.
				if (ladap == null) {
					ladap = new ListAdapter(getActivity(), result);
					if (isTablet)
						grid.setAdapter(ladap);
					else
						lv.setAdapter(ladap);
				} else
					ladap.addAll(result);
				// Restores the first visible row stored by onPause under "special" when the first page
				// is shown; a later page is appended where the user is.
				if (allowScroll && page == 0) {
					if (isTablet)
						grid.setSelection(position.getInt("special", 0));
					else
						lv.setSelection(position.getInt("special", 0));
				}
				// Puts the phone list back at the row and offset saved when the last page request
				// fired.
				if (savedPosition > 0 && !isTablet)
					lv.setSelectionFromTop(savedPosition, savedTop);
			}
			mSwipeRefreshLayout.setRefreshing(false);
			// Checked after the list is filled, so it hides the list again and shows the no-ads
			// text in its place.
			if (isNull) {
				if (isTablet)
					grid.setVisibility(View.GONE);
				else
					lv.setVisibility(View.GONE);
				tvLoading.setText(
				Z_Farsi
						.Convert("آگهی جهت نمایش وجود ندارد"));
				tvLoading.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Holds the row maps shown by lv or grid; list is the ArrayList the creating task returned,
	 * and later pages are added into it in place.
	 */
	public class ListAdapter extends BaseAdapter {
		Activity activity;
		String ostan[];
		DatabaseHandler db_d;
		public ArrayList<HashMap<String, String>> list;

		public ListAdapter(Activity activity,
				ArrayList<HashMap<String, String>> list) {
			super();
			this.activity = activity;
			this.list = list;
			try {
				// Opens its own database handle, used for city names; after a second failure it
				// opens FistActiivty.
				db_d = new DatabaseHandler(getActivity());
				if (!db_d.isOpen())
					db_d.open();
			} catch (Exception e) {
				try {
					db_d = new DatabaseHandler(getActivity());
					if (!db_d.isOpen())
						db_d.open();
				} catch (Exception ee) {
					startActivity(new Intent(getActivity(), FistActiivty.class));
				}
			}
			// Province names, indexed by the numeric "ostan" value of each row.
			ostan = getResources().getStringArray(R.array.ostan);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Takes result as the list when there is none, otherwise appends it, and then redraws the
		 * view.
		 */
		public void addAll(ArrayList<HashMap<String, String>> result) {
			if (list == null)
				list = result;
			else
				list.addAll(result);

			this.notifyDataSetChanged();
		}

		/**
		 * Same row as getItem but typed as a map; click reads the tapped row's fields through it.
		 */
		public HashMap<String, String> geting(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart only by position.
			return 0;
		}

		/**
		 * Reuses row views through ViewHolder and binds the picture, location, type label and text
		 * of the row at position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = activity.getLayoutInflater();
			if (convertView == null) {
				if (isTablet)
					convertView = inflater.inflate(R.layout.ads_special_grid,
							null);
				else
					convertView = inflater.inflate(R.layout.ads_special, null);

				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.tvonvan = (TextView) convertView
						.findViewById(R.id.tvonvan);
				holder.tvonvan.setTypeface(typeface, Typeface.BOLD);
				holder.tvv = (TextView) convertView.findViewById(R.id.tvv);
				holder.tvv.setTypeface(typeface, Typeface.BOLD);
				holder.tvmakan = (TextView) convertView
						.findViewById(R.id.tvmakan);
				holder.tvmakan.setTypeface(typeface);
				holder.txtln = (RelativeLayout) convertView
						.findViewById(R.id.txtln);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			item = list.get(position);
			// The tag records which picture this view should show now; the delayed reload below
			// reads it, because by then the view may have been reused for another row.
			holder.img.setTag(item.get("img"));
			imageLoader.displayImage("http://ads-service.example/pictures/"
					+ item.get("img"), holder.img, options2, imageListener);

			try {
				// Location reads as the province name, " - ", then the city name; a non-numeric or
				// out-of-range value throws and leaves the text empty.
				holder.tvmakan.setText(Z_Farsi.Convert(ostan[Integer.parseInt(item
							.get("ostan"))]
							+ " - " + db_d.getShahrestanId(Integer.parseInt(item
							.get("shahr")))));
					
			} catch (Exception ee) {
				holder.tvmakan.setText("");
			}
			// t "1" marks a contest row, matching the branch click uses to open Mosabeghe.
			if (item.get("t").equals("1"))
				holder.tvv.setText("مسابقه");
			else
				holder.tvv.setText("ویژه");

			// A text of two characters or fewer hides the whole text block.
			if (item.get("txt").length() > 2) {
				holder.txtln.setVisibility(View.VISIBLE);
				holder.tvonvan.setText(Z_Farsi.Convert(item.get("txt")));
			} else {
				holder.txtln.setVisibility(View.GONE);
			}
			Handler handler = new Handler();
			final ViewHolder holder1 = holder;
			// 600 ms later the picture is requested again from the view's current tag, so a reused
			// view ends up with its latest row's picture.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					holder1.img.invalidate();
					imageLoader.displayImage("http://ads-service.example/pictures/"
							+ holder1.img.getTag().toString(), holder1.img,
							options2, imageListener);

				}
			}, 600);

			return convertView;
		}

		/**
		 * Empties the shared row list in place; onPostExecute calls it before dropping the adapter
		 * on refresh.
		 */
		public void clear() {
			if (list.size() > 0)
				list.clear();
		}

		private class ViewHolder {
			ImageView img;
			TextView tvmakan, tvonvan, tvv;
			RelativeLayout txtln;

		}
	}

	/**
	 * Fades in each image URI the first time it finishes loading. displayedImages is static and
	 * synchronized, so one record is shared by every instance and by the loader threads, and
	 * nothing here ever removes an entry.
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
				boolean firstDisplay = !displayedImages.contains(imageUri);

				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
