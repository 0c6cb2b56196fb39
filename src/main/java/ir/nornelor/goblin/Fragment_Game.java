/*
 * Lists game-category ads for this screen from a JSON web service, one page at a time, in a
 * ListView on phones or a GridView on tablets. onCreateView builds the request url from the
 * fragment arguments: a plain or ani listing, a search, favourites, the user's own ads or another
 * user's ads. onActivityCreated wires the views and starts the first GetContacts load. GetContacts
 * reads a cached first page or fetches one, parses it into row maps, and either creates
 * ListAdapter or appends to it. The scroll listeners raise page and start another GetContacts at
 * the end of the list, and pull-to-refresh resets page and reloads, so page, loadmore, preLast,
 * firstTime and ladap are shared by the listeners, the adapter and the tasks. In own-ads mode the
 * adapter adds delete, edit and upgrade actions that run AsyncDelete, EditAd and AsyncErtegha.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Fragment_Game extends Fragment {
	/**
	 * Read once from a boolean resource; chooses the grid layout and the grid-or-list branches
	 * throughout.
	 */
	Boolean isTablet;
	/**
	 * Row map last touched by getView or click; each overwrites it, so it holds no stable
	 * selection.
	 */
	HashMap<String, String> item;
	/**
	 * Adapter for the current list; null means the next GetContacts result creates a fresh adapter
	 * instead of appending.
	 */
	ListAdapter ladap;
	ListView lv;
	GridView grid;
	private static final String TAG_CONTACTS = "contacts";
	/**
	 * Last JSON array parsed by GetContacts, written on its background thread.
	 */
	JSONArray contacts = null;
	int catId;
	/**
	 * One dialog shared by every task here; each task's onPreExecute replaces it, and
	 * onPostExecute dismisses whichever one is current.
	 */
	ProgressDialog pDialog;
	DatabaseHandler db_c;
	TextView tvLoading;
	Typeface typeface;
	private String url;
	/**
	 * goterr is cleared by GetContacts.onPreExecute and set when the fetch or parse fails;
	 * firstTime suppresses the progress dialog for the first load of a view.
	 */
	Boolean goterr = false, firstTime;
	/**
	 * loadmore stays true until a page returns fewer than 20 rows; fav marks favourites mode and
	 * ads marks own-ads mode, which change the url, the caching and the row actions.
	 */
	Boolean loadmore = true, fav = false, ads = false;
	/**
	 * Zero-based results page; the scroll listeners increment it before each extra load and
	 * refresh resets it to 0.
	 */
	int page = 0;
	/**
	 * scrollUp is set by the phone scroll listener and read in getView to show the back-to-top
	 * bar; allowScroll controls saving and restoring the scroll position.
	 */
	Boolean ani, scrollUp, search, allowScroll;
	/**
	 * position holds the first visible row under the key "game" across pauses.
	 */
	SharedPreferences settings, position;
	/**
	 * scrollPosition and scrollOffset record the first visible row and its top pixel offset just
	 * before a load-more, so the phone list can be put back after the new rows arrive.
	 */
	int scrollPosition, scrollOffset, subcat;
	/**
	 * Total item count at which the last load-more fired, so that reaching the same end again does
	 * not start a second request.
	 */
	private int preLast;
	View v;
	/**
	 * Back-to-top bar.
	 */
	LinearLayout lnup;
	int sdk;// api version
	/**
	 * Display options for the three placeholder sets: the user, empty and empty2 drawables.
	 */
	DisplayImageOptions options, options2, options3;
	private ImageLoadingListener imageListener;
	ImageLoader imageLoader = ImageLoader.getInstance();
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * adType is appended to the url in the others mode; type selects which cached offline copy is
	 * read and written.
	 */
	String adType = "", type = "";
	ImageView im;
	ListView listView1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet)
			v = inflater.inflate(R.layout.first_two_row, container, false);
		else
			v = inflater.inflate(R.layout.third, container, false);
		// Base endpoint; the branches below only append query parameters to it.
		url = "http://ads.example/getAdsGame.php";
		Bundle bundle = this.getArguments();
		search = false;
		allowScroll = true;
		search = false;
		allowScroll = true;
		// A bundle without baraye gives a normal, ani or search listing; with baraye it selects
		// one of three special modes, all of which disable scroll saving.
		if (bundle != null)
			if (bundle.getString("baraye") == null) {
				if (bundle.getBoolean("ani")) {
					url += "?ani=true";
					ani = true;
				} else
					ani = false;
				// The separator is '&' when ani has already started a query string. Example: ani
				// true and no search gives "?ani=true&page=0", while ani false gives "?page=0".
				if (bundle.getString("searchvalue") == null)
					if (url.contains("ani"))
						url += "&page=0";
					else
						url += "?page=0";
				else {
					// Spaces become hyphens, so a two-word search such as "red car" is sent as
					// "search=red-car".
					String searchText = bundle.getString("searchvalue").replace(" ",
							"-");
					if (url.contains("ani"))
						url += "&search=" + searchText;
					else
						url += "?search=" + searchText;
					// In search mode GetContacts neither reads nor writes the offline cache.
					url += "&page=0";
					search = true;
				}
			} else {
				// Favourites and user ad lists always open at the top, so the saved position is
				// neither stored nor restored.
				allowScroll = false;
				if (bundle.getString("baraye").equals("favorits")) {
					fav = true;
					// The favourites request passes the saved ad ids as one comma-separated list
					// and is later fetched without a page number.
					url += "?fav=";
					DatabaseHandler mdb = new DatabaseHandler(getActivity());
					if (!mdb.isOpen())
						mdb.open();
					// Column 3 of each favourite row holds the ad id; rows where it is null or the
					// text "null" are skipped.
					Cursor c = mdb.getFavorits("game");
					if (c.getCount() > 0) {
						// Starts as null, so the first concatenation yields a leading "null" text,
						// which the replace below removes.
						String favIdes = null;
						c.moveToFirst();
						while (!c.isAfterLast()) {
							if (c.getString(3) != null
									&& !c.getString(3).equals("null"))
								favIdes += c.getString(3) + ",";
							c.moveToNext();
						}
						if (favIdes == null) // no row with an ad id: as with no favourites
							favIdes = "99999999999999999,";
						favIdes = favIdes.replace("null", "");
						// Drops the trailing comma. Example: ids 12 and 34 give "null12,34,", then
						// "12,34,", then "12,34".
						favIdes = favIdes.substring(0, favIdes.length() - 1);
						url += favIdes;
					} else
						url += "99999999999999999";

				} else if (bundle.getString("baraye").equals("myads")) {
					// The stored "uid" defaults to "0" when none is saved.
					SharedPreferences settings = getActivity()
							.getSharedPreferences("settings", 0);
					url += "?mine=true";
					url += "&uid="
							+ settings.getString("uid", "0") + "&page=0";
					// ads true turns on the edit, delete and upgrade controls in each row.
					ads = true;
				} else if (bundle.getString("baraye").equals("others")) {
					getActivity().getSharedPreferences("settings", 0);
					// This mode sends adType and the uid passed in the arguments.
					url += "?adType=" + adType;
					url += "&uid=" + bundle.getString("uid")
							+ "&page=0";
					ads = false;
				}
			}

		return v;
	}

	@Override
	public void onPause() {
		// Saves the first visible row so that the next first-page load can jump back to it;
		// position must already have been set by declare.
		super.onPause();
		if (allowScroll) {
			SharedPreferences.Editor pref = position.edit();
			if (isTablet)
				pref.putInt("game", grid.getFirstVisiblePosition());
			else
				pref.putInt("game", lv.getFirstVisiblePosition());
			pref.commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// declare must run before the load, since it sets up the swipe layout, database handle,
		// typeface and preferences that GetContacts and the listeners use.
		declare();
		firstTime = true;
		if (isTablet)
			grid = (GridView) v.findViewById(R.id.gridView);
		else
			lv = (ListView) v.findViewById(R.id.listView1);
		firstTime = true;
		lv = (ListView) v.findViewById(R.id.listView1);
		ladap = null; // a load begun for an earlier view may have set it
		page = 0; // and a new view lists from the first page again
		// loadmore, preLast and scrollPosition are reset together with page, so the scroll
		// listener and the result handler start on a new list.
		loadmore = true;
		preLast = 0;
		scrollPosition = 0;
		// Argument 1 means a normal load; it still shows no dialog because firstTime is true.
		new GetContacts(1).execute();
		if (isTablet)
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					click(position);
				}
			});
		else
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					click(position);
				}
			});

		// The phone list listener tracks scroll direction for the back-to-top bar, triggers paged
		// loading and gates pull-to-refresh.
		if (!isTablet)
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				private int mLastFirstVisibleItem, previousFirstVisibleItem = 0;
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
						final int currentFirstVisibleItem = lv
								.getFirstVisiblePosition();
						if (mLastFirstVisibleItem > firstVisibleItem) {
							long currTime = System.currentTimeMillis();
							// Events per second since the last upward event; for example, 250 ms
							// apart gives 1/250*1000 = 4.0. Any positive elapsed time marks the
							// scroll as upward.
							speed = 1 / (double) (currTime - previousEventTime)
									* 1000;
							previousFirstVisibleItem = firstVisibleItem;
							previousEventTime = currTime;
							if (speed > 0)
								scrollUp = true;
						} else if (currentFirstVisibleItem > mLastFirstVisibleItem) {
							scrollUp = false;
						}
						// Near the top the bar is hidden again by clearing scrollUp.
						if (mLastFirstVisibleItem == 5)
							scrollUp = false;
						mLastFirstVisibleItem = firstVisibleItem;
						final int lastItem = firstVisibleItem + visibleItemCount;
						// When the last visible row is the last item, the next page is loaded.
						// Example: with 20 items and rows 15 to 19 visible, lastItem is 20, equal
						// to totalItemCount, so page becomes 1 and one request starts. Further
						// calls at 20 are ignored through preLast until more rows arrive.
						if (lastItem == totalItemCount) {
							if (loadmore)
								if (preLast != lastItem) {
									preLast = lastItem;
									page++;
									// Saved so that onPostExecute can restore the same row and
									// pixel offset after the adapter grows.
									scrollPosition = lv.getFirstVisiblePosition();
									View v = lv.getChildAt(0);
									scrollOffset = (v == null) ? 0 : v.getTop();
									new GetContacts(1).execute();
								}
						}
						// Enable pull-to-refresh only when the first item is fully visible
						boolean enable = false;
						if (lv != null && lv.getChildCount() > 0) {
							boolean firstItemVisible = lv
									.getFirstVisiblePosition() == 0;
							boolean topOfFirstItemVisible = lv.getChildAt(0)
									.getTop() == 0;
							enable = firstItemVisible && topOfFirstItemVisible;
						}
						// Set the Enabled state of the SwipeRefreshLayout
						mSwipeRefreshLayout.setEnabled(enable);
						break;
					default:
						break;
					}
				}
			});
		else
			grid.setOnScrollListener(new AbsListView.OnScrollListener() {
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
						final int currentFirstVisibleItem = grid
								.getFirstVisiblePosition();
						if (mLastFirstVisibleItem > firstVisibleItem) {
							lnup.setVisibility(View.VISIBLE);
						} else if (currentFirstVisibleItem > mLastFirstVisibleItem)
							lnup.setVisibility(View.GONE);
						// Within the first six positions (0 to 5) the bar is always hidden.
						if (mLastFirstVisibleItem <= 5)
							lnup.setVisibility(View.GONE);
						mLastFirstVisibleItem = firstVisibleItem;
						final int lastItem = firstVisibleItem + visibleItemCount;
						if (lastItem == totalItemCount) {
							if (loadmore)
								if (preLast != lastItem) {
									preLast = lastItem;
									page++;
									scrollPosition = grid.getFirstVisiblePosition();
									View v = grid.getChildAt(0);
									scrollOffset = (v == null) ? 0 : v.getTop();
									new GetContacts(1).execute();
								}
						}
						boolean enable = false;
						if (grid != null && grid.getChildCount() > 0) {
							boolean firstItemVisible = grid
									.getFirstVisiblePosition() == 0;
							boolean topOfFirstItemVisible = grid.getChildAt(0)
									.getTop() == 0;
							enable = firstItemVisible && topOfFirstItemVisible;
						}
						// Set the Enabled state of the SwipeRefreshLayout
						mSwipeRefreshLayout.setEnabled(enable);
						break;
					default:
						break;
					}
				}
			});
	}

	private void click(int position) {
		// Opens AdDetails for a normal ad, or SpecialAds for a vipAd row; without a network
		// connection it only shows a toast. fav and ads are passed on so the detail screen knows
		// the list mode.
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
				in.putExtra("adtype", "game");
				in.putExtra("price", item.get("price"));
				in.putExtra("fav", fav);
				in.putExtra("editable", ads);
				if (fav != null)
					in.putExtra("fav", fav);
			} else
				try {
					// A vipAd row with a missing or empty id opens nothing.
					if (item.get("id") != null && item.get("id").length() > 0) {
						in = new Intent(getActivity(), SpecialAds.class);
						in.putExtra("id", item.get("id"));
						in.putExtra("adtype", "vije");
					}
				} catch (Exception e) {
				}
			if (in != null)
				startActivity(in);
		} else
			MyToast.makeText(getActivity(), Z_Farsi
					.Convert("اتصال به اینترنت برقرار نیست"));
	}

	public String getCurrency(int number) {
		// Groups digits in threes with U+060C as the separator, so 1500000 becomes 1,500,000 with
		// each comma replaced by U+060C.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('\u060c');
		symbols.setDecimalSeparator('.');

		DecimalFormat decimalFormat = new DecimalFormat("###,###,###", symbols);
		return decimalFormat.format(number);
	}

	private void BoxMsg(final String adId, final String Uid, final String onvan,
			final String name) {
		// The message text must be longer than 10 characters before AsyncMsg starts and the dialog
		// closes.
		final Dialog dialog = new Dialog(getActivity(), R.style.DialogStyler);
		dialog.setContentView(R.layout.msg);
		dialog.setTitle(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));
		final EditText etMsg = (EditText) dialog.findViewById(R.id.editText1);
		etMsg.setTypeface(typeface);
		TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);
		textView1.setTypeface(typeface);
		textView1.setText(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));
		Button btOK = (Button) dialog.findViewById(R.id.submit);
		btOK.setTypeface(typeface);
		btOK.setText(Z_Farsi.Convert("ارسال پیام"));
		btOK.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				if (etMsg.getText().length() > 10) {
					new AsyncMsg(adId, Uid, etMsg.getText().toString(), onvan,
							name).execute();

					dialog.dismiss();
				} else
					MyToast.makeText(getActivity(), Z_Farsi
							.Convert("متن پیام کوتاه است"));
			}
		});
		Button btNO = (Button) dialog.findViewById(R.id.close);
		btNO.setTypeface(typeface);
		btNO.setText(Z_Farsi.Convert("بیخیال"));
		btNO.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();

		// On small and normal screens the dialog spans the window width; on large and xlarge
		// screens it is fixed at 800 pixels wide.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		} else
			dialog.getWindow().setLayout(800,
					WindowManager.LayoutParams.WRAP_CONTENT);
	}

	private void declare() {
		// Finds the shared views, installs the refresh and back-to-top handlers, opens db_c for
		// GetContacts and builds the image options.
		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe3);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Refresh discards the cached first page, resets paging and loads with
						// argument 0, which makes GetContacts clear the old adapter before showing
						// the new rows.
						DatabaseHandler db = new DatabaseHandler(
								getActivity());
						if (!db.isOpen())
							db.open();
						db.deleteOffline("game");
						page = 0;
						loadmore = true;
						preLast = 0;
						new GetContacts(0).execute();
						mSwipeRefreshLayout.setColorScheme(R.color.orange,
								R.color.green, R.color.blue, R.color.purple);
					}
				});

		lnup = (LinearLayout) v.findViewById(R.id.lnup);
		if (getResources().getBoolean(R.bool.isTablet)) {
			// On tablets the bar height is fixed at 110 pixels.
			lnup.getLayoutParams().height = 110;
			lnup.requestLayout();
		}
		// Tapping the bar hides it and scrolls smoothly back to the first item.
		lnup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lnup.setVisibility(View.GONE);
				if (isTablet)
					grid.smoothScrollToPosition(0);
				else
					lv.smoothScrollToPosition(0);
			}
		});

		TextView text2 = (TextView) v.findViewById(R.id.text2);
		text2.setTypeface(typeface);
		text2.setText(Z_Farsi.Convert("بازگشت به بالا"));
		// If the database cannot be opened, the app goes back to FistActiivty and this activity
		// finishes.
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
		// These preferences hold the scroll position written in onPause and read in onPostExecute.
		position = getActivity().getSharedPreferences("position", 0);
		// ImageLoader is a process-wide singleton; init runs on every declare.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		// Each option set caches in memory and on disk, and shows its drawable while loading, on
		// failure and for an empty uri.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.user).showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user).cacheInMemory()
				.cacheOnDisc().build();
		options2 = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.empty).showStubImage(R.drawable.empty)
				.showImageForEmptyUri(R.drawable.empty).cacheInMemory()
				.cacheOnDisc().build();
		options3 = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.empty2).showStubImage(R.drawable.empty2)
				.showImageForEmptyUri(R.drawable.empty2).cacheInMemory()
				.cacheOnDisc().build();

		imageListener = new ImageDisplayListener();
		settings = getActivity().getSharedPreferences("settings", 0);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Dropping the adapter makes the next load for a new view build a fresh one.
			ladap = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Renders the row maps built by GetContacts; own-ads mode adds action buttons, and vipAd rows
	 * use a separate banner layout.
	 */
	public class ListAdapter extends BaseAdapter {
		/**
		 * This is the same ArrayList passed in by GetContacts; addAll appends to it in place.
		 */
		public ArrayList<HashMap<String, String>> list;
		Activity activity;
		String[] ostan;
		DatabaseHandler db_c;
		int sizeFori, sizeNormal;
		float diplayType;

		public ListAdapter(Activity activity,
				ArrayList<HashMap<String, String>> list) {
			super();
			this.activity = activity;
			this.list = list;
			try {
				db_c = new DatabaseHandler(getActivity());
				if (!db_c.isOpen())
					db_c.open();
			} catch (Exception e) {
				// The open is retried once; if that also fails, the app restarts from
				// FistActiivty.
				try {
					db_c = new DatabaseHandler(getActivity());
					if (!db_c.isOpen())
						db_c.open();
				} catch (Exception e1) {
					startActivity(new Intent(getActivity(), FistActiivty.class));
					getActivity().finish();
				}
			}
			ostan = getResources().getStringArray(R.array.ostan);
			// Row heights in pixels depend on screen density: 1.5 gives 160 and 150, 2 gives 240
			// and 220, and 1 or less gives 100 and 90. Any other density leaves both at 0, which
			// skips the height override in getView.
			diplayType = getActivity().getResources().getDisplayMetrics().density;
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

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int location) {
			return list.get(location);
		}

		public void addAll(ArrayList<HashMap<String, String>> result) {
			// A null list is replaced by result; otherwise the rows are appended. Either way the
			// view is told to redraw.
			if (list == null)
				list = result;
			else
				list.addAll(result);
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView dates, tvban, hazf, ertegha, virayesh, onvan, price, tv_ads;
			ImageView img, img_ads, imgfori, imguser;
			FrameLayout frm;
			View view;
			LinearLayout ads_in_omu, ad_omumi, more, moreban;
		}

		public HashMap<String, String> geting(int position) {
			// Returns the row map for click; it is the same as getItem but typed.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every row returns 0.
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Every row draw shows or hides the back-to-top bar according to the phone scroll
			// listener's scrollUp.
			if (scrollUp != null && scrollUp)
				lnup.setVisibility(View.VISIBLE);
			else
				lnup.setVisibility(View.GONE);
			LayoutInflater inflater = activity.getLayoutInflater();
			final ViewHolder holder;
			// Recycled rows reuse their ViewHolder; new rows inflate the tablet or phone layout
			// and look up their sub-views once.
			if (convertView == null) {
				if (isTablet)
					convertView = inflater.inflate(R.layout.ads_tablet, null);
				else
					convertView = inflater.inflate(R.layout.ads, null);
				holder = new ViewHolder();
				holder.dates = (TextView) convertView.findViewById(R.id.dates);
				holder.dates.setTypeface(typeface);
				holder.onvan = (TextView) convertView.findViewById(R.id.onvan);
				holder.onvan.setTypeface(typeface);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.price.setTypeface(typeface);
				holder.hazf = (TextView) convertView
						.findViewById(R.id.tvdelete);
				holder.hazf.setTypeface(typeface);
				holder.hazf.setText(Z_Farsi.Convert("حذف"));
				holder.tvban = (TextView) convertView.findViewById(R.id.tvban);
				holder.tvban.setTypeface(typeface);
				holder.tvban
						.setText(Z_Farsi.Convert("نیاز به ویرایش"));
				holder.ertegha = (TextView) convertView
						.findViewById(R.id.tvertegha);
				holder.ertegha.setTypeface(typeface);
				holder.ertegha.setText(Z_Farsi.Convert("ارتقا"));
				holder.virayesh = (TextView) convertView
						.findViewById(R.id.tvedit);
				holder.virayesh.setTypeface(typeface);
				holder.virayesh.setText(Z_Farsi.Convert("ویرایش"));

				holder.ads_in_omu = (LinearLayout) convertView
						.findViewById(R.id.ads_in_omu);
				holder.more = (LinearLayout) convertView
						.findViewById(R.id.more);
				holder.ad_omumi = (LinearLayout) convertView
						.findViewById(R.id.colorbg);
				holder.moreban = (LinearLayout) convertView
						.findViewById(R.id.moreban);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.imgfori = (ImageView) convertView
						.findViewById(R.id.imgfori);
				holder.img_ads = (ImageView) convertView
						.findViewById(R.id.img_ads);
				holder.frm = (FrameLayout) convertView.findViewById(R.id.frm);
				// tv_ads is looked up only for the tablet layout, so it stays null on phones and
				// its later uses are guarded.
				if (isTablet) {
					holder.tv_ads = (TextView) convertView
							.findViewById(R.id.tv_ads);
					holder.tv_ads.setTypeface(typeface);

				}
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// item is the fragment field, so after drawing it points at the last row drawn.
			item = list.get(position);
			if (ads) {
				holder.more.setVisibility(View.VISIBLE);
				// In own-ads mode each button carries the ad id as its tag, so the click handlers
				// read the id of the row currently bound, even after recycling.
				holder.virayesh.setTag(item.get("id"));
				holder.hazf.setTag(item.get("id"));
				holder.ertegha.setTag(item.get("id"));
				holder.tvban.setTag(item.get("id"));
				// The ban value is kept under a second tag key so the ban click handler can decide
				// whether to open the editor.
				holder.tvban.setTag(-1, item.get("ban"));
				ViewHolder holder1 = holder;
				holder.ertegha.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The list position chosen here (0, 1 or 2) is passed to AsyncErtegha,
						// which maps it to the sku ani, balabeman or anibala.
						final String names[] = {
								"برچسب آنی",
								"بالابمان (15 دقیقه )",
								"انی + بالابمان (30 دقیقه)" };
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								getActivity());
						View convertView = getLayoutInflater(null)
								.inflate(R.layout.newcardialog, null);
						alertDialog.setView(convertView);
						alertDialog.setTitle(Z_Farsi
								.Convert("ارتقا آگهی به "));
						ListView lv = (ListView) convertView
								.findViewById(R.id.listView1);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								getActivity(), R.layout.newcardialogitme,
								names);
						lv.setAdapter(adapter);
						final AlertDialog alert = alertDialog.create();
						alert.show();
						// The dialog title view is looked up by the platform id alertTitle to
						// right-align it and set the typeface; it may be absent, hence the null
						// check.
						TextView titleView = (TextView) alert
								.findViewById(getResources().getIdentifier(
										"alertTitle", "id", "android"));
						if (titleView != null) {
							titleView.setGravity(Gravity.RIGHT);
							titleView.setTypeface(typeface);
						}
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								new AsyncErtegha(holder1.ertegha.getTag()
										.toString(), position).execute();
								alert.dismiss();
							}
						});
					}
				});
				holder.hazf.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deleting needs confirmation; the positive button runs AsyncDelete with
						// the row's id.
						AlertDialog.Builder a = new AlertDialog.Builder(
								getActivity());
						a.setMessage(Z_Farsi
								.Convert("آیا از حذف این آگهی مطمئن هستید؟"));
						a.setPositiveButton(Z_Farsi.Convert("بله"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
										new AsyncDelete(holder1.hazf.getTag()
												.toString()).execute();
									}
								});
						a.setNegativeButton(Z_Farsi.Convert("نه"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						a.show();
					}
				});
				holder.virayesh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(getActivity(), EditAd.class);
						in.putExtra("id", holder1.virayesh.getTag().toString());
						in.putExtra("type", "game");
						startActivity(in);
					}
				});

				// An inactive ad that is not banned shows a pending label in tvban instead of the
				// edit-needed text.
				if (item.get("active").equals("0")
						&& (item.get("ban").equals("false")
								|| item.get("ban").equals("0") || item.get(
								"ban").length() == 0))
					holder.tvban.setText(Z_Farsi.Convert("در حال بررسی"));
				final ViewHolder holder2 = holder;
				holder.tvban.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a ban value of "true" or "1" makes the label open the editor; for a
						// merely inactive ad the tap does nothing.
						if (holder2.tvban.getTag(-1).equals("true")
								|| holder2.tvban.getTag(-1).equals("1")) {
							Intent in = new Intent(getActivity(), EditAd.class);
							in.putExtra("id", holder2.tvban.getTag()
									.toString());
							in.putExtra("type", "game");
							startActivity(in);
						}
					}
				});

				// Banned or inactive ads show only the ban row; all other ads show the edit,
				// delete and upgrade row.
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
			// A price longer than three characters is grouped by getCurrency and given a fixed
			// suffix, so "250000" becomes 250,000 grouped with U+060C. A non-numeric price, or one
			// above the int range, throws and is shown as is. Three characters or fewer show a
			// fixed text instead.
			if (item.get("price").length() > 3)
				try {
					holder.price.setText(Z_Farsi.Convert(getCurrency(Integer
							.parseInt(item.get("price"))) + " تومان"));
				} catch (Exception e) {
					holder.price
							.setText(Z_Farsi.Convert(item.get("price")));
				}
			else
				holder.price.setText(Z_Farsi.Convert("توافقی"));

			// vipAd rows hide the normal ad layout and show only the banner image, with the empty2
			// placeholder.
			if (item.get("name").equals("vipAd")) {
				if (holder.tv_ads != null)
					holder.tv_ads.setTextColor(Color.RED);
				holder.ads_in_omu.setVisibility(View.VISIBLE);
				holder.img_ads.setVisibility(View.VISIBLE);
				imageLoader.displayImage(
						"http://ads.example/pictures/" + item.get("img"),
						holder.img_ads, options3, imageListener);
				holder.ad_omumi.setVisibility(View.GONE);
			} else {
				holder.ads_in_omu.setVisibility(View.GONE);
				holder.img_ads.setVisibility(View.GONE);
				holder.ad_omumi.setVisibility(View.VISIBLE);
				// Rows with fori "1" get the highlighted background, denser-screen padding and the
				// aniforush badge; all other rows get the rounded background and a grey date.
				if (item.get("fori").equals("1")) {
					holder.dates.setTextColor(Color.WHITE);
					if (isTablet) {
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
							holder.ad_omumi
									.setBackgroundDrawable(getResources()
											.getDrawable(R.drawable.bgfori_tablet));
						else
							holder.ad_omumi
									.setBackground(getResources().getDrawable(
											R.drawable.bgfori_tablet));
					} else {
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
							holder.ad_omumi
									.setBackgroundDrawable(getResources()
											.getDrawable(R.drawable.bgfori));
						else
							holder.ad_omumi.setBackground(getResources()
									.getDrawable(R.drawable.bgfori));
					}
					// At density 1 or less the padding is 15 (with bottom 0 on tablets); above
					// that it is 30 on all sides.
					if (diplayType <= 1)
						if (isTablet) {
							holder.ad_omumi.setPadding(15, 15, 15, 0);
						} else {
							holder.ad_omumi.setPadding(15, 15, 15, 15);
						}
					else
						holder.ad_omumi.setPadding(30, 30, 30, 30);
					if (isTablet) {
						// Tablet rows are fixed at 548 pixels tall.
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 548);
						holder.ad_omumi.setLayoutParams(param);
					}
					if (!isTablet && sizeFori > 0) {
						// On phones the image frame gets a weight of 40 and the density-based
						// height; a height of 0 means an unlisted density and skips this.
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
								0, sizeFori, 40);
						holder.frm.setLayoutParams(param);
					}
					if (adType != "omu")
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
							holder.imgfori.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.aniforush));
						else
							holder.imgfori.setBackground(getResources()
									.getDrawable(R.drawable.aniforush));
					holder.imgfori.setVisibility(View.VISIBLE);
				} else {
					if (!isTablet && sizeNormal > 0) {
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
								0, sizeNormal, 40);
						holder.frm.setLayoutParams(param);
					}
					holder.dates.setTextColor(Color.parseColor("#A9A9A9"));
					if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
						holder.ad_omumi.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.roundads));
					else
						holder.ad_omumi.setBackground(getResources()
								.getDrawable(R.drawable.roundads));
					if (diplayType <= 1)
						holder.ad_omumi.setPadding(10, 10, 10, 10);
					else
						holder.ad_omumi.setPadding(5, 5, 5, 5);
					holder.imgfori.setVisibility(View.GONE);
				}
				// The empty placeholder is set first so a recycled row never shows the previous
				// row's image, and the tag stores this row's image name.
				holder.img.setImageDrawable(getResources().getDrawable(
						R.drawable.empty));
				holder.img.setTag(item.get("img"));
				// Image names of three characters or fewer are treated as no image.
				if (item.get("img").length() > 3)
					imageLoader.displayImage(
							"http://ads.example/pictures/" + item.get("img"),
							holder.img, options2, imageListener);
				// The first row's image is requested again 600 ms later, using the name saved in
				// its tag.
				if (position == 0) {
					Handler handler = new Handler();
					final ViewHolder holder1 = holder;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							holder1.img.invalidate();
							imageLoader.displayImage("http://ads.example/pictures/"
									+ holder1.img.getTag().toString(),
									holder1.img, options2, imageListener);
						}
					}, 600);
				}
			}
			return convertView;
		}

		public void clear() {
			// Empties the shared list without notifying the view; GetContacts detaches the adapter
			// right after calling this.
			if (list.size() > 0)
				list.clear();
		}
	}

	/**
	 * Loads one page: the cached first page for a plain listing when one exists, otherwise a
	 * network call. It then parses the contacts array into row maps and merges them into the
	 * adapter on the UI thread.
	 */
	private class GetContacts extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		String jsonStr;
		Boolean offline, isNull = false, showProgressBar;

		public GetContacts(int i) {
			// 0 marks a pull-to-refresh load, which shows no progress dialog and clears the old
			// rows before showing the result; any other value is a normal load.
			if (i == 0)
				showProgressBar = false;
			else
				showProgressBar = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			goterr = false;
			// The first load of a view shows only tvLoading, not a dialog.
			if (!firstTime && showProgressBar) {
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
				pDialog.show();
			}
			// Refresh is disabled for favourites while loading.
			if (fav)
				mSwipeRefreshLayout.setEnabled(false);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			// The offline copy is used only for the first page of a plain listing, never for
			// search, own ads, another user's ads, favourites or ani.
			if (db_c.checkOfflineType("game", type) && page == 0 && !search
					&& !ads && !url.contains("uid") && !fav && !ani) {
				jsonStr = db_c.getOffline("game", type);
				offline = true;
			} else {
				// The favourites url already carries its id list and is sent without a page
				// number; other modes append page to the url.
				if (fav)
					jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);
				else
					jsonStr = sh.makeServiceCall(url + page, Spots_tab1_json.GET);
				offline = false;
			}
			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
			if (jsonStr != null)
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// An empty reply while nothing is shown sets isNull, so onPostExecute shows
					// the no-ads message; an empty later page only ends paging.
					if (contacts.length() == 0) {
						if (ladap == null || ladap.getCount() == 0)
							isNull = true;
					}
					// A page with fewer than 20 rows is taken as the last one and stops the scroll
					// listeners from loading more. For example, 20 rows keep paging while 7 stop
					// it.
					if (contacts.length() < 20)
						loadmore = false;
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						HashMap<String, String> contact = new HashMap<String, String>();
						// Each string is encoded to ISO-8859-1 bytes and decoded again as UTF-8;
						// the JSON keys pimage and act are stored as profileImg and active.
						contact.put("id",
								new String(c.getString("id").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("onvan",
								new String(c.getString("onvan").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("dates",
								new String(c.getString("dates").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("name",
								new String(c.getString("name")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("img",
								new String(c.getString("img").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("profileImg", new String(c.getString(
								"pimage").getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("fori",
								new String(c.getString("fori").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("ban",
								new String(c.getString("ban").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("active",
								new String(c.getString("act").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("price", new String(c.getString("price")
								.getBytes("ISO-8859-1"), "UTF-8"));
						dataC.add(contact);
					}
				} catch (final JSONException | UnsupportedEncodingException e) {
					// Any parse or encoding failure, including a missing key, sets goterr; rows
					// parsed before the failure are still returned.
					goterr = true;
				}
			else
				goterr = true;
			return dataC;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			if (pDialog != null && !firstTime)
				if (pDialog.isShowing() && showProgressBar)
					pDialog.dismiss();
			// A fresh online first page of a plain listing is saved as the offline copy if its
			// text is longer than five characters.
			if (page == 0)
				if (jsonStr != null && jsonStr.length() > 5)
					if (!offline && !search && !ads && !url.contains("uid") && !fav
							&& !ani)
						db_c.insertOffline("game", jsonStr, type);
			if (!showProgressBar) {// بروز رسانی یا آپدیت استفاده می شود
				// For a refresh result the old rows are cleared and the adapter is detached, so
				// the new page replaces the list instead of being appended.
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
			// On success the list replaces tvLoading; without an adapter a new one is created,
			// otherwise the rows are appended.
			if (!isCancelled() && !goterr) {
				if (isTablet)
					grid.setVisibility(View.VISIBLE);
				else
					lv.setVisibility(View.VISIBLE);
				tvLoading.setVisibility(View.GONE);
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
				// On page 0 the saved position is restored if allowed. After a load-more on
				// phones, the row and pixel offset saved by the scroll listener are restored.
				if (allowScroll && page == 0)
					if (isTablet)
						grid.setSelection(position.getInt("game", 0));
					else
						lv.setSelection(position.getInt("game", 0));
				if (scrollPosition > 0 && !isTablet)
					lv.setSelectionFromTop(scrollPosition, scrollOffset);
			} else
				MyToast.makeText(getActivity(), Z_Farsi
						.Convert("اشکالی پیش آمده است"));
			// The refresh spinner stops in every case.
			mSwipeRefreshLayout.setRefreshing(false);
			// isNull overrides a successful but empty result: the list is hidden and the loading
			// text becomes the no-ads message.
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
	 * Fades an image in over 500 ms only the first time its uri finishes loading. displayedImages
	 * is static, so it is shared by every instance, and entries are never removed.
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

	/**
	 * Posts the message as the UTF-8 form field msg, with the ad id and user id in the query
	 * string, and reads the whole reply into one string.
	 */
	public class AsyncMsg extends AsyncTask<Void, String, String> {
		String ad_id, Uid, Msg, Onvan, Name;
		Boolean goterror = false;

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
			pDialog.setMessage(Z_Farsi
					.Convert("در حال ارسال پیام"));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... arg) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"http://ads.example/getMsgPrivate.php?f=YOUR_APP_ID&id="
							+ ad_id + "&uid=" + Uid);
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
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
					String bufferedStrChunk = null;
					while ((bufferedStrChunk = bufferedReader.readLine()) != null)
						stringBuilder.append(bufferedStrChunk);
					return stringBuilder.toString();
				} catch (ClientProtocolException cpe) {
					goterr = true;
				} catch (IOException ioe) {
					goterr = true;
				}
			} catch (UnsupportedEncodingException uee) {
				goterr = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null)
				if (pDialog.isShowing())
					pDialog.dismiss();
			// A reply containing "ok" counts as sent: a toast is shown and the message is stored
			// locally, with the reply minus "ok" as an extra field. A null reply shows the problem
			// string, and a non-null reply without "ok" shows nothing.
			if (result != null && !goterror) {
				if (result.contains("ok")) {// sent successfully
					MyToast.makeText(getActivity(),
							"پیام با موفقیت ارسال شد");
					DatabaseHandler db_c = new DatabaseHandler(getActivity());
					if (!db_c.isOpen())
						db_c.open();
					db_c.insertMsg(Uid, ad_id, Msg, Onvan, Name,
							result.replace("ok", ""), 1, "user");
				}
			} else
				MyToast.makeText(getActivity(), getString(R.string.problem));
		}
	}

	/**
	 * Asks the server whether an ad can be upgraded with the chosen sku. The known replies report
	 * the ad's current state, and any other reply opens Payit with the id and sku.
	 */
	public class AsyncErtegha extends AsyncTask<Void, String, String> {
		String adId, uid, p, sku;
		Boolean goterror = false;
		int whatToDo;

		public AsyncErtegha(String id, int what) {
			adId = id;
			whatToDo = what;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
			// uid and p come from the settings preferences and are "0" if unset.
			uid = settings.getString("uid", "0");
			p = settings.getString("p", "0");
			// Dialog positions 0, 1 and 2 map to ani, balabeman and anibala; any other value
			// leaves sku null.
			if (whatToDo == 0)
				sku = "ani";
			else if (whatToDo == 1)
				sku = "balabeman";
			else if (whatToDo == 2)
				sku = "anibala";
		}

		@Override
		protected String doInBackground(Void... arg) {
			// n is a random ten-digit number that makes each request url distinct. Math.floor of
			// random times 9000000000 ranges from 0 to 8999999999, and adding 1000000000 gives
			// 1000000000 to 9999999999.
			long number = (long) Math.floor(Math.random() * 9000000000L)
					+ 1000000000L;
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(
					"https://ads.example/getErtegha.php?id=" + adId + "&uid="
							+ uid + "&p=" + p + "&type=" + sku + "&n="
							+ number);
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
				while ((line = reader.readLine()) != null)
					str.append(line);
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
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			// The replies "fori", "bala" and "both" each show a fixed message about the ad's
			// current state; only other replies open Payit.
			if (result == null || goterror)
				MyToast.makeText(getActivity(), Z_Farsi
						.Convert(getString(R.string.problem)));
			else if (result.equals("fori"))
				MyToast
						.makeText(
								getActivity(),
								Z_Farsi
										.Convert("آگهی شما در حال حاضر آنی میباشد"));
			else if (result.equals("bala"))
				MyToast
						.makeText(
								getActivity(),
								Z_Farsi
										.Convert("در حال حاضر آگهی شما در حالت بالابمان قراردارد"));
			else if (result.equals("both"))
				MyToast
						.makeText(
								getActivity(),
								Z_Farsi
										.Convert("در حال حاضر آگهی شما در حالت آنی و بالابمان قراردارد"));
			else {
				Intent in = new Intent(getActivity(), Payit.class);
				in.putExtra("id", adId);
				in.putExtra("Addtypes", sku);
				in.putExtra("notRemoveIt", "true");
				startActivity(in);
			}
		}
	}

	/**
	 * Sends a delete request for the ad with the stored uid and p; only the exact reply "ok"
	 * counts as success.
	 */
	public class AsyncDelete extends AsyncTask<Void, String, String> {
		String adid, uid, p;
		Boolean goterror = false;

		public AsyncDelete(String id) {
			adid = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
			uid = settings.getString("uid", "0");
			p = settings.getString("p", "0");
		}

		@Override
		protected String doInBackground(Void... arg) {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("https://ads.example/getDelAd.php?id="
					+ adid + "&uid=" + uid + "&p=" + p);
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
				while ((line = reader.readLine()) != null)
					str.append(line);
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
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			if (result == null || goterror)
				MyToast.makeText(getActivity(), Z_Farsi
						.Convert(getString(R.string.problem)));
			else if (result.equals("ok")) {
				MyToast.makeText(getActivity(), Z_Farsi
						.Convert("آگهی با موفقیت حذف شد"));
				// After a deletion the own-ads list is opened again through Ads, a local message
				// record is stored, a notification that opens Msgrow is posted and the default
				// notification sound plays.
				Intent in = new Intent(getActivity(), Ads.class);
				in.putExtra("for", "myads");
				startActivity(in);
				// Notif
				CharSequence contentTitle = "پیام جدید";
				DatabaseHandler db_c = new DatabaseHandler(getActivity());
				if (!db_c.isOpen())
					db_c.open();
				String msg = "آگهی شما با موفقیت حذف شد";
				db_c.insertMsg("0", "0", msg, "", "", "", 0, "");
				CharSequence contentText = msg;
				Notification notifyDetails = new Notification(
						R.drawable.ic_launcher, contentTitle
								.toString(), System.currentTimeMillis());
				Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
				notifyIntent.setClass(getActivity(), Msgrow.class);
				notifyIntent.putExtra("msg", msg);
				PendingIntent intents = PendingIntent.getActivity(
						getActivity(), 0, notifyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | Notification.FLAG_AUTO_CANCEL);
				notifyDetails
						.setLatestEventInfo(getActivity(),
								"پیام جدید از طرف مدیریت",
								contentText, intents);
				// The notification id is random from 0 to 74, so a later notification that draws
				// the same id replaces this one.
				Random rd = new Random();
				((NotificationManager) getActivity().getSystemService(
						Context.NOTIFICATION_SERVICE)).notify(
						rd.nextInt(75), notifyDetails);
				Uri not = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getActivity(), not);
				r.play();
			}
		}

	}

}
