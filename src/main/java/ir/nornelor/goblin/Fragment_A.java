/*
 * Shows a paged list of ads in a fragment, building the request URL once from the fragment
 * arguments or the stored "settings" preferences. GetContacts fetches each page in the background
 * and appends it through ListAdapter. Page 0 can come from a database cache keyed by "mozayde" and
 * type. Scrolling to the bottom loads the next page, a swipe at the top clears the cache and
 * reloads, and tapping a row opens AdDetails. page, preLast, loadmore, firstTime, ladap and the
 * saved scroll values are shared by the scroll listener, the refresh listener and the task, and
 * declare() must run before the first task. BoxMsg and AsyncMsg post a short message and store it
 * locally when the reply contains "ok".
 */
package ir.nornelor.goblin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_A extends Fragment {

	View v;
	ListView lv, listView1;
	HashMap<String, String> item;
	/**
	 * Captured just before a load-more request so onPostExecute can put the list back at the same
	 * row and pixel offset after new rows are appended.
	 */
	int scrollOffset, scrollPosition;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options, options2;
	private ImageLoadingListener imageListener;
	ProgressDialog pDialog;
	JSONArray contacts = null;
	/**
	 * Built once in onCreateView; GetContacts appends the current page number directly to it, so
	 * with a trailing "&page=0" page 2 is requested as "...&page=02".
	 */
	private String url;
	// JSON Node names
	private static final String TAG_CONTACTS = "contacts";
	/**
	 * goterr is reset and set by each GetContacts run; firstTime suppresses the progress dialog on
	 * the first load; loadmore turns false once a page returns fewer than 20 entries.
	 */
	Boolean goterr = false, firstTime, loadmore = true;
	/**
	 * Holds the lastItem value that last triggered a load, so repeated onScroll calls at the same
	 * bottom position start only one request.
	 */
	private int preLast;
	/**
	 * Zero-based page index; page 0 is also the only page that may be read from or written to the
	 * offline cache.
	 */
	int page = 0;
	int catId;
	/**
	 * When null, the next successful load creates a new adapter; otherwise results are appended to
	 * the existing one.
	 */
	ListAdapter ladap;
	TextView tvLoading;
	Typeface typeface;
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * The "position" preferences hold the first visible row per adType, written in onPause and
	 * read back after each load.
	 */
	SharedPreferences settings, position;
	int sdk;
	/**
	 * Cache key suffix for the offline page: "city<N>", "ostan<N>" or "nothing"; it stays "" when
	 * the fragment has no arguments.
	 */
	String adType = "", type = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.third, container, false);
		sdk = android.os.Build.VERSION.SDK_INT;
		url = "http://ads.example/getAds.php";
		Bundle bundle = this.getArguments();
		// Without arguments the URL carries no query at all and type stays empty.
		if (bundle != null) {
			adType = bundle.getString("for");
			url += "?adType=" + adType;
			// A search value takes the place of the category filter; only one of the two is added.
			if (bundle.getString("searchvalue") == null) {
				catId = bundle.getInt("cat");
				url += "&cat=" + catId;
			} else {
				// Spaces become hyphens, e.g. "red car" is sent as "red-car".
				String text = bundle.getString("searchvalue").replace(" ", "-");
				url += "&search=" + text;
			}
			// Location priority: argument city_id, then argument ostan_id, then stored shahrestan,
			// then stored ostan, else none. getInt yields 0 for a missing key, so absent ids fall
			// through to the next choice.
			if (bundle.getInt("city_id") > 0) {
				url += "&city=" + bundle.getInt("city_id") + "&page=0";
				type = "city" + Integer.toString(bundle.getInt("city_id"));
			} else if (bundle.getInt("ostan_id") > 0) {
				url += "&ostan=" + bundle.getInt("ostan_id") + "&page=0";
				type = "ostan" + Integer.toString(bundle.getInt("ostan_id"));
			} else {
				SharedPreferences settings = getActivity()
						.getSharedPreferences("settings", 0);
				if (settings.getInt("shahrestan", 0) != 0) {
					url += "&city=" + settings.getInt("shahrestan", 0)
							+ "&page=0";
					type = "city" + Integer.toString(settings.getInt("shahrestan", 0));
				}else if (settings.getInt("ostan", 0) != 0) {
					url += "&ostan=" + settings.getInt("ostan", 0) + "&page=0";
					type = "ostan" + Integer.toString(settings.getInt("ostan", 0));
				}else{
					url += "&page=0";
					type = "nothing";
				}

			}

		}

		return v;
	}

	public void onPause() {
		super.onPause();
		// Saves the first visible row under the adType key; onPostExecute restores it with
		// setSelection. This depends on position and lv having been set in onActivityCreated.
		Editor pref = position.edit();
		pref.putInt(adType, lv.getFirstVisiblePosition());// avalin ofset ra dar list save mikonim
		pref.commit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must come before the task below, because its callbacks use mSwipeRefreshLayout,
		// tvLoading and position, which declare() assigns.
		declare();
		// On the first load the tvLoading text stands in for the progress dialog.
		firstTime = true;
		lv = (ListView) v.findViewById(R.id.listView1);
		// An argument of 1 makes the task append to any existing adapter rather than resetting it.
		new GetContacts(1).execute();
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (NetworkAvailable.isNetworkAvailable(getActivity())) {
					// Reads the tapped row's map and copies its fields into extras. item is the
					// same field getView overwrites, so it holds whichever row was touched last.
					item = ladap.geting(position);
					Intent in = new Intent(getActivity(), AdDetails.class);
					in.putExtra("onvan", item.get("onvan"));
					in.putExtra("id", item.get("id"));
					in.putExtra("dates", item.get("dates"));
					in.putExtra("name", item.get("name"));
					in.putExtra("ostan", item.get("ostan"));
					in.putExtra("shahrestan", item.get("shahrestan"));
					in.putExtra("profileImg", item.get("profileImg"));
					in.putExtra("img", item.get("img"));

					startActivity(in);
				} else {
					MyToast.makeText(getActivity(),
							Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
				}
			}
		});

		lv.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only the list with id listView1 is handled; events from any other view are
				// ignored.
				switch (view.getId()) {
				case R.id.listView1:
					// Example: first visible 15 plus 5 visible gives 20; with 20 rows in total,
					// the end is reached and the next page is requested.
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem == totalItemCount && loadmore) {
						// onScroll fires repeatedly while the list rests at the bottom. Without
						// this check each call would start another task; lastItem 20 triggers
						// once, until new rows raise the total.
						if (preLast != lastItem) { 
							preLast = lastItem;
							page++;
							// Row index and pixel offset of the top child are stored before the
							// request so the view can be restored after the adapter grows.
							scrollPosition = lv.getFirstVisiblePosition();
							View value = lv.getChildAt(0);
							scrollOffset = (value == null) ? 0 : value.getTop();
							new GetContacts(1).execute();
						}

					}
					// Swipe-to-refresh is enabled only when row 0 is visible with its top at 0. An
					// empty list has no children and leaves it disabled, so a downward drag
					// mid-list scrolls instead of refreshing.
					boolean enable = false;
					if (lv != null && lv.getChildCount() > 0) {
						// check if the first item of the list is visible
						boolean firstItemVisible = lv.getFirstVisiblePosition() == 0;
						// check if the top of the first item is visible
						boolean topOfFirstItemVisible = lv.getChildAt(0)
								.getTop() == 0;
						// enabling or disabling the refresh layout
						enable = firstItemVisible && topOfFirstItemVisible;
					}
					mSwipeRefreshLayout.setEnabled(enable);
				}
			}

		});
	}

	// ==========send pm=============
	private void BoxMsg(final String adId, final String Uid,
			final String onvan, final String name) {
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

			@Override
			public void onClick(View arg0) {
				// Only messages longer than 10 characters are sent; at exactly 10 the dialog stays
				// open and a toast is shown.
				if (etMsg.getText().length() > 10) {
					new AsyncMsg(adId, Uid, etMsg.getText().toString(), onvan,
							name).execute();
					dialog.dismiss();
				} else {
					MyToast.makeText(getActivity(),
							Z_Farsi.Convert("متن پیام کوتاه است"));
				}

			}
		});
		Button btNO = (Button) dialog.findViewById(R.id.close);
		btNO.setTypeface(typeface);
		btNO.setText(Z_Farsi.Convert("بیخیال"));
		btNO.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();

		// On large and xlarge screens the dialog gets a fixed width of 800 pixels. Elsewhere the
		// window's current attributes are copied and it spans the full width with wrapped height.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			dialog.getWindow().setLayout(800, LayoutParams.WRAP_CONTENT);
		} else {
			LayoutParams lp = new LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
		}

	}

	/**
	 * Posts one message for an ad in the background and shows the outcome as a toast.
	 */
	public class AsyncMsg extends AsyncTask<Void, String, String> {
		String ad_id, Uid, Msg, Onvan, Name;
		/**
		 * Set when any request or encoding exception is caught, so onPostExecute shows the problem
		 * toast.
		 */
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
			// Uses the fragment's shared pDialog field, the same one GetContacts assigns.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(Z_Farsi
					.Convert("در حال ارسال پیام"));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			HttpClient Client = new DefaultHttpClient();
			// Ad id and user id travel in the query string, while the message text is sent as a
			// UTF-8 form-encoded "msg" field.
			HttpPost httppost = new HttpPost(
					"http://ads.example/getMsgPrivate.php?f=YOUR_APP_ID&id="
							+ ad_id + "&uid=" + Uid);
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("msg", Msg));
			try {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						postParameters, "UTF-8");
				httppost.setEntity(formEntity);
				try {
					// Making the Request and store the Response of the Server
					HttpResponse http_response = Client.execute(httppost);
					InputStream inputStream = http_response.getEntity()
							.getContent();
					InputStreamReader inputStreamReader = new InputStreamReader(
							inputStream);
					BufferedReader bufferedReader = new BufferedReader(
							inputStreamReader);
					StringBuilder stringBuilder = new StringBuilder();
					String bufferedStrChunk;
					// readLine drops line breaks, so a multi-line response is joined into one
					// string.
					while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
						stringBuilder.append(bufferedStrChunk);
					}
					return stringBuilder.toString();
				} catch (ClientProtocolException cpe) {
					goterror = true;
				} catch (IOException ioe) {
					goterror = true;
				}
			} catch (UnsupportedEncodingException uee) {
				goterror = true;
			}
			// Reached only after a caught exception, so a null result means the request did not
			// complete.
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
			} else {
				// Success is detected by "ok" anywhere in the reply. The reply with every "ok"
				// removed is stored alongside the message, and other replies are ignored silently.
				if (result.contains("ok")) {
					MyToast.makeText(getActivity(),
							("پیام با موفقیت ارسال شد"));
					DatabaseHandler db = new DatabaseHandler(getActivity());
					if(!db.isOpen())db.open();
					db.insertMsg(Uid, ad_id, Msg, Onvan, Name, result.replace(
							"ok", ""), 1, "user");

				}
			}
		}
	}

	// ListApdapter
	public class ListAdapter extends BaseAdapter {
		/**
		 * Backing rows; addAll adopts the given list directly when this is null.
		 */
		public ArrayList<HashMap<String, String>> list;
		Activity activity;
		DatabaseHandler db;
		String[] ostan;

		public ListAdapter(Activity activity,
				ArrayList<HashMap<String, String>> list) {
			this.activity = activity;
			this.list = list;
			// Opened here for the shahrestan lookups made in getView.
			db = new DatabaseHandler(getActivity());
			if(!db.isOpen())db.open();
			// Indexed by the numeric "ostan" value of each row to get its label.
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
		 * Appends a new page and notifies the list so it redraws with the extra rows.
		 */
		public void addAll(ArrayList<HashMap<String, String>> result) {
			if (list == null)
				list = result;
			else
				list.addAll(result);
			notifyDataSetChanged();

		}

		/**
		 * Same as getItem but already typed as the row map, so callers need no cast.
		 */
		public HashMap<String, String> geting(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parents) {
			// Inflates and caches the child views on first use; recycled rows reuse them through
			// the tag.
			ViewHolder holder;
			LayoutInflater inflater = activity.getLayoutInflater();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ads, null);
				holder = new ViewHolder();
				holder.namefmail = (TextView) convertView
						.findViewById(R.id.namefamil);
				holder.namefmail.setTypeface(typeface);
				holder.dates = (TextView) convertView.findViewById(R.id.dates);
				holder.dates.setTypeface(typeface);
				holder.onvan = (TextView) convertView.findViewById(R.id.onvan);
				holder.onvan.setTypeface(typeface);
				holder.ostan = (TextView) convertView.findViewById(R.id.ostan);
				holder.ostan.setTypeface(typeface);
				
				holder.ad_omumi = (LinearLayout) convertView.findViewById(R.id.colorbg);
				holder.imguser = (ImageView) convertView
						.findViewById(R.id.imguser);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				
				holder.imgfori = (ImageView) convertView
						.findViewById(R.id.imgfori);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Writes the fragment-level item field, which the click handler also reads.
			item = list.get(position);
			holder.namefmail.setText(Z_Farsi.Convert(item.get("name")));
			holder.dates.setText(Z_Farsi.Convert(item.get("dates")));
			holder.onvan.setText(Z_Farsi.Convert(item.get("onvan")));
			// Rows whose "fori" is "1" get the highlighted style. Both branches set the text
			// colors, background, padding and badge visibility, so a recycled view never keeps the
			// other style.
			if (item.get("fori").equals("1")) { 
				holder.dates.setTextColor(Color.WHITE);
				holder.ostan.setTextColor(Color.WHITE);
				// setBackground exists from API 16 (JELLY_BEAN); older devices use
				// setBackgroundDrawable.
				if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
					holder.ad_omumi.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bgfori));
				else
					holder.ad_omumi.setBackground(getResources().getDrawable(
							R.drawable.bgfori));
				holder.ad_omumi.setPadding(35, 35, 35, 35);

				// For adType "omu" the badge is shown without the aniforush background.
				if (!"omu".equals(adType)) {
					if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
						holder.imgfori.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.aniforush));
					else
						holder.imgfori.setBackground(getResources().getDrawable(
								R.drawable.aniforush));

				}
				holder.imgfori.setVisibility(View.VISIBLE);

			} else {
				holder.dates.setTextColor(Color.parseColor("#A9A9A9"));
				holder.ostan.setTextColor(Color.parseColor("#A9A9A9"));
				if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
					holder.ad_omumi.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.roundads));
				else
					holder.ad_omumi.setBackground(getResources().getDrawable(
							R.drawable.roundads));
				holder.ad_omumi.setPadding(10, 10, 10, 10);
				holder.imgfori.setVisibility(View.GONE);
			}
			// Any parse or index failure, such as a non-numeric or out-of-range ostan value, is
			// swallowed and leaves the label's text unchanged.
			try {

				holder.ostan
						.setText(Z_Farsi.Convert(ostan[Integer.parseInt(item
								.get("ostan"))]
								+ " - "
								+ db.getShahrestanId(Integer.parseInt(item
										.get("shahrestan")))));
			} catch (Exception e) {
				
			}
			// Profile pictures use options, with the user placeholder; ad pictures use options2,
			// with the empty placeholder. Both share the fade-in listener.
			imageLoader.displayImage("http://ads.example/usersPic/" + item.get("profileImg"),
					holder.imguser, options, imageListener);

			imageLoader.displayImage("http://ads.example/pictures/" + item.get("img"),
					holder.img, options2, imageListener);
			
			return convertView;
		}

		public void clear() {
			if (list.size() > 0)
				list.clear();
		}

		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			TextView namefmail, dates, onvan, ostan;
			ImageView imguser, img, imgfori;
			LinearLayout ad_omumi;
			View view;

		}
	}

	private class GetContacts extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		/**
		 * isNull starts false and becomes true only for an empty first page; offline records where
		 * jsonStr came from.
		 */
		Boolean showProgressBar, offline, isNull = false;
		String jsonStr;
		DatabaseHandler db;

		/**
		 * Any nonzero argument means an append load that may show a dialog. Zero means a refresh,
		 * which drops the adapter in onPostExecute.
		 */
		public GetContacts(int i) {
			if (i != 0)
				showProgressBar = true;
			else
				showProgressBar = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Refreshes (showProgressBar false) and the first load show no dialog.
			if (!firstTime && showProgressBar) {
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
				pDialog.show();
			}
			db = new DatabaseHandler(getActivity());
			if(!db.isOpen())db.open();
			// Reset here so an error from an earlier run does not affect this one.
			goterr = false;
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {

			Spots_tab1_json sh = new Spots_tab1_json();
			// The cached JSON is used only for page 0 and only when a cache entry exists for this
			// type; later pages are requested from the network.
			if (db.checkOfflineType("mozayde", type)&&page == 0) {

				jsonStr = db.getOffline("mozayde", type);
				offline = true;
			} else {
				jsonStr = sh.makeServiceCall(url + page, Spots_tab1_json.GET);
				offline = false;
			}

			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// The "no ads" message is chosen only when the page is empty and nothing is
					// currently listed.
					if (contacts.length() == 0)
						if (ladap == null || ladap.getCount() == 0)
							isNull = true;
					// A short page means the end of the data; e.g. 12 entries stops further
					// scroll-triggered loads until a refresh sets loadmore back to true.
					if (contacts.length() < 20) {
						loadmore = false;
					}
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						HashMap<String, String> contact = new HashMap<String, String>();
						// Each string is encoded to ISO-8859-1 bytes and those bytes are decoded
						// as UTF-8, turning UTF-8 text read one byte per character back into its
						// intended characters.
						contact.put("id", new String(c.getString("id").getBytes(
								"ISO-8859-1"), "UTF-8"));
						contact.put("onvan",
								new String(c.getString("onvan").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("dates",
								new String(c.getString("dates").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("name",
								new String(c.getString("name").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("img",
								new String(c.getString("img").getBytes(
										"ISO-8859-1"), "UTF-8"));
						// JSON keys "pimage" and "shahr" are stored as "profileImg" and
						// "shahrestan", the names getView and the click handler read.
						contact.put("profileImg",
								new String(c.getString("pimage").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("ostan",
								new String(c.getString("ostan").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("shahrestan",
								new String(c.getString("shahr").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put("fori",
								new String(c.getString("fori").getBytes(
										"ISO-8859-1"), "UTF-8"));

						dataC.add(contact);
					}
				} catch (JSONException e) {
					goterr = true;
				} catch (UnsupportedEncodingException uee) {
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
			// Mirrors onPreExecute: the dialog was only created when firstTime was false.
			if (pDialog != null && !firstTime && pDialog.isShowing())
				pDialog.dismiss();

			// Only a network-fetched page 0 longer than 5 characters is cached under "mozayde" and
			// type; the next page-0 load then reads it from the database.
			if((page == 0 && jsonStr != null && jsonStr.length() > 5 && offline == false))
				db.insertOffline("mozayde", jsonStr, type);
			
			// In refresh mode the old adapter is removed so the new result replaces the list
			// instead of being appended.
			if (!showProgressBar) {
				ladap = null;
				lv.setAdapter(null);
				mSwipeRefreshLayout.setRefreshing(false);
			}
			firstTime = false;
			// On error or cancellation the list keeps its current contents and only a toast is
			// shown.
			if (isCancelled() || goterr) {
				MyToast.makeText(getActivity(),
						Z_Farsi.Convert("اشکالی پیش آمده است"));

			} else {
				lv.setVisibility(View.VISIBLE);
				tvLoading.setVisibility(View.GONE);
				if (ladap == null) {
					ladap = new ListAdapter(getActivity(), result);
					lv.setAdapter(ladap);
					lv.setVisibility(View.VISIBLE);
				} else {
					ladap.addAll(result);
					lv.setVisibility(View.VISIBLE);
				}
				// First restores the row saved in onPause. After a load-more, the captured row and
				// pixel offset then take precedence.
				lv.setSelection(position.getInt(adType, 0));
				if (scrollPosition > 0)
					lv.setSelectionFromTop(scrollPosition, scrollOffset);
			}
			mSwipeRefreshLayout.setRefreshing(false);
			// Hides the list and reuses tvLoading to show the empty-result message.
			if (isNull) {
				lv.setVisibility(View.GONE);
				tvLoading
						.setText(Z_Farsi.Convert("آگهی جهت نمایش وجود ندارد"));
				tvLoading.setVisibility(View.VISIBLE);

			}

		}

	}

	/**
	 * Looks up the views, attaches the refresh listener, loads the typeface, opens the preference
	 * files and prepares the image loader options.
	 */
	private void declare() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe3);
		mSwipeRefreshLayout
				.setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A refresh deletes the whole "mozayde" cache and resets paging state,
						// then runs the task with 0 so the fresh page 0 replaces the list.
						DatabaseHandler db = new DatabaseHandler(getActivity());
						if(!db.isOpen())db.open();
						db.deleteOffline("mozayde");
						page = 0;
						preLast = 0;
						loadmore = true;
						new GetContacts(0).execute();
						mSwipeRefreshLayout.setColorScheme(R.color.orange,
								R.color.green, R.color.blue, R.color.purple);
					}
				});

		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"yekan.ttf");
		tvLoading = (TextView) v.findViewById(R.id.textView1);
		tvLoading.setTypeface(typeface);
		tvLoading.setText(Z_Farsi.Convert("در حال دریافت اطلاعات...."));
		position = getActivity().getSharedPreferences("position", 0);
		// Configures the shared ImageLoader singleton with defaults before any displayImage call
		// in getView.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.user)
				.showStubImage(R.drawable.user).showImageForEmptyUri(R.drawable.user)
				.cacheInMemory().cacheOnDisc().build();

		options2 = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.empty)
				.showStubImage(R.drawable.empty).showImageForEmptyUri(R.drawable.empty)
				.cacheInMemory().cacheOnDisc().build();

		imageListener = new ImageDisplayListener();
		settings = getActivity().getSharedPreferences("settings", 0);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the adapter makes the next successful load after the view is recreated build a
		// new one.
		try {
			// do clean up working
			ladap = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Fades an image in only the first time its URI is shown. The static synchronized list is
	 * shared by every instance and grows by one entry per distinct URI.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// 500 ms fade; later displays of the same URI appear without animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
