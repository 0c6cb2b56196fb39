/*
 * Shows a paged news list with thumbnails, drawing the first page from an offline database copy
 * when one exists and otherwise from the server. A GetContacts task fetches and parses one page of
 * JSON into row maps, and its result either builds a new ListAdapter or is appended to the
 * existing one. The scroll listener, the swipe-refresh listener and the task all share the fields
 * page, loadmore, preLast, scrollPosition, firstTime and ladap, so each load depends on what the
 * previous one left behind. Swipe-refresh deletes the cached copy and reloads page 0, and tapping
 * a row opens News with that row's id and img.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_News extends Fragment {
	View v;
	private static String url;
	private static final String TAG_CONTACTS = "contacts";
	JSONArray contacts = null;
	ListView ListView1, lv;
	ProgressDialog pDialog;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private ImageLoadingListener imageListener;
	HashMap<String, String> item;
	ListAdapter ladap;
	TextView tvLoading;
	/**
	 * Set to false once a page returns fewer than 20 rows; the scroll listener then stops asking
	 * for more pages.
	 */
	Boolean loadmore = true;
	int page = 0, listViewPosition;
	Typeface typeface;
	SharedPreferences position;
	/**
	 * Row index and pixel offset captured just before a next-page load, so the list can be put
	 * back where it was once rows are appended.
	 */
	int scrollPosition, scrollOffset;
	SwipeRefreshLayout mSwipeRefreshLayout;
	DatabaseHandler db;
	String type = "";
	/**
	 * Item count that already triggered a load, so the same bottom position does not start a
	 * second request.
	 */
	private int preLast;
	/**
	 * While true, GetContacts skips the progress dialog, because the tvLoading text is already on
	 * screen.
	 */
	Boolean firstTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.news, container, false);
		url = "http://app-server.example/getNews.php?page=0";
		listViewPosition = 0;
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		declare();
		firstTime = true;
		lv = (ListView) v.findViewById(R.id.listView1);

		type = "nothing";
		ladap = null; // a load begun for an earlier view may have set it
		// Mode 1 keeps any existing adapter, so results are appended rather than replacing the
		// list.
		new GetContacts(1).execute();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (NetworkAvailable.isNetworkAvailable(getActivity())) {
					item = ladap.geting(position);
					Intent in = new Intent(getActivity(), News.class);
					in.putExtra("id", item.get("id"));
					in.putExtra("img", item.get("img"));
					startActivity(in);
				} else {
					MyToast.makeText(
							getActivity(),
							Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));

				}
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				switch (view.getId()) {
				case R.id.listView1:
					// For example, if firstVisibleItem is 15, visibleItemCount is 5 and
					// totalItemCount is 20, lastItem is 20 and the end of the list is reached.
					int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem == totalItemCount) {
						if (loadmore == true) {
							// onScroll fires repeatedly while the list rests at the bottom;
							// storing 20 here means the next load waits until new rows raise the
							// total.
							if (preLast != lastItem) { // to avoid multiple
														// calls
														// for last item
								preLast = lastItem;
								page++;
								scrollPosition = lv.getFirstVisiblePosition();

								View v = lv.getChildAt(0);
								scrollOffset = (v == null) ? 0 : v.getTop();
								new GetContacts(1).execute();
							}
						}

					}
					// Swipe-refresh is enabled only when row 0 is flush with the top, so a
					// downward drag lower in the list scrolls instead of refreshing.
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
				// The case above falls through to here, so both branches end by returning.
				default:
					return;
				}

			}
		});
	}

	private void declare() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipenews);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Deleting the "akhabar" entry forces doInBackground to use the network,
						// and resetting the paging fields starts again from page 0 with loading
						// enabled; mode 0 makes onPostExecute discard the old adapter.
						DatabaseHandler db = new DatabaseHandler(getActivity());
						if (!db.isOpen())
							db.open();
						db.deleteOffline("akhabar");
						page = 0;
						loadmore = true;
						preLast = 0;
						scrollPosition = 0;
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
		// Must run before getView calls displayImage.
		imageLoader
				.init(ImageLoaderConfiguration.createDefault(getActivity()));

		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.empty)
				.showStubImage(R.drawable.empty)
				.showImageForEmptyUri(R.drawable.empty).cacheInMemory()
				.cacheOnDisc().build();
		imageListener = new ImageDisplayListener();
		position = getActivity().getSharedPreferences("position",
				Context.MODE_PRIVATE);
		// If the database cannot be opened, the host activity is replaced by FistActiivty.
		try {
			db = new DatabaseHandler(getActivity());
			if (!db.isOpen())
				db.open();
		} catch (Exception e) {
			startActivity(new Intent(getActivity(), FistActiivty.class));
			getActivity().finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Cleared so that the next onActivityCreated builds a fresh adapter for the new view.
			ladap = null;
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first visible row under the key "news".
		SharedPreferences.Editor pref = position.edit();
		pref.putInt("news", lv.getFirstVisiblePosition());
		pref.commit();
	}

	private class GetContacts extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		String jsonStr;
		Boolean offline, showProgressBar, goterr = false;

		/**
		 * Mode 0 is used only by swipe-refresh; any other value shows a progress dialog after the
		 * first load.
		 */
		public GetContacts(int mode) {
			if (mode == 0) {
				this.showProgressBar = false;
			} else {
				this.showProgressBar = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!firstTime && showProgressBar) {
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
				pDialog.show();
			}

		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			Spots_tab1_json sh = new Spots_tab1_json();
			// The stored copy is used only for page 0 and only when checkOfflineType reports an
			// entry for "akhabar" with the current type; every later page comes from the server.
			if (db.checkOfflineType("akhabar", type) && page == 0) {
				jsonStr = db.getOffline("akhabar", type);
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
					// A page shorter than 20 rows is treated as the last one.
					if (contacts.length() < 20) {
						loadmore = false;
					}
					// looping through All Contacts
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						// tmp hash map for single contact
						HashMap<String, String> contact = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						contact.put(
								"id",
								new String(c.getString("id").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put(
								"img",
								new String(c.getString("img").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put(
								"onvan",
								new String(c.getString("onvan").getBytes(
										"ISO-8859-1"), "UTF-8"));
						contact.put(
								"dates",
								new String(c.getString("dates").getBytes(
										"ISO-8859-1"), "UTF-8"));
						// adding contact to contact list
						dataC.add(contact);
					}
				} catch (final JSONException e) {
					goterr = true;

				} catch (UnsupportedEncodingException e) {
					goterr = true;
				}
			} else {
				// A null response, meaning the call gave nothing back, is also treated as an
				// error.
				goterr = true;
			}
			return dataC;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the task finishes, and the UI calls below
			// need an attached activity.
			if (!isAdded())
				return;
			if (pDialog != null) {
				if (!firstTime) {
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}

			}
			// Only a fresh network reply for page 0 that is longer than 5 chars is saved, so data
			// read from the cache is not written back.
			if (page == 0) {
				if (jsonStr != null && jsonStr.length() > 5) {
					if (!offline) {
						db.insertOffline("akhabar", jsonStr, type);
					}
				}
			}
			// On the refresh path the old adapter is dropped, so the new page replaces the list
			// instead of being appended to it.
			if (!showProgressBar) {
				ladap = null;
				lv.setAdapter(null);
				mSwipeRefreshLayout.setRefreshing(false);
			}
			firstTime = false;

			if (!isCancelled() && !goterr) {
				lv.setVisibility(View.VISIBLE);
				tvLoading.setVisibility(View.GONE);

				// The first result becomes the adapter's own list; later pages are added into that
				// same list, and addAll notifies the view.
				if (ladap == null) {
					ladap = new ListAdapter(getActivity(), result);
					lv.setAdapter(ladap);
				} else {
					ladap.addAll(result);
				}

				// Reads the stored "special" position, which defaults to row 0.
				lv.setSelection(position.getInt("special", 0));

				// When scrollPosition is above 0, this overrides the selection set just above and restores
				// the row and pixel offset saved before loading more.
				if (scrollPosition > 0) {
					lv.setSelectionFromTop(scrollPosition, scrollOffset);
				}

			} else {
				MyToast.makeText(getActivity(),
						Z_Farsi.Convert("اشکالی پیش آمده است"));
			}
			// Runs on success and on error alike, so the refresh spinner always stops.
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * displayedImages is static, so the 500 ms fade runs only the first time a given URI finishes
	 * loading in the process, even across fragment instances.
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
	 * Holds the row maps with keys id, img, onvan and dates, and binds them to new_row views.
	 */
	public class ListAdapter extends BaseAdapter {
		public ArrayList<HashMap<String, String>> list;
		Activity activity;
		DatabaseHandler db;
		String[] ostan;

		public ListAdapter(Activity activity,
				ArrayList<HashMap<String, String>> list) {
			super();
			this.activity = activity;
			this.list = list;
			db = new DatabaseHandler(getActivity());
			if (!db.isOpen())
				db.open();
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

		public void addAll(ArrayList<HashMap<String, String>> result) {
			// Covers an adapter created with a null list.
			if (list == null) {
				list = result;
			} else {
				this.list.addAll(result);
			}
			this.notifyDataSetChanged();
		}

		public HashMap<String, String> geting(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; the click handler looks rows up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			LayoutInflater inflater = activity.getLayoutInflater();
			// Inflates and caches the child views only when no recycled row is given; reused rows
			// carry their ViewHolder in the tag.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.new_row, null);
				holder = new ViewHolder();

				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.onvan = (TextView) convertView.findViewById(R.id.onvan);
				holder.onvan.setTypeface(typeface);
				holder.dates = (TextView) convertView.findViewById(R.id.dates);
				holder.dates.setTypeface(typeface);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Writes the fragment-wide field item, which the click handler also overwrites.
			item = list.get(position);
			// The URL is built from the row's img value; a failed or empty load shows the empty
			// drawable configured in options.
			imageLoader.displayImage(
					"http://app-server.example/NewsPictures/" + item.get("img"),
					holder.img, options, imageListener);
			holder.onvan.setText(Z_Farsi.Convert(item.get("onvan")));
			holder.dates.setText(Z_Farsi.Convert(item.get("dates")));
			return convertView;
		}

		private class ViewHolder {
			ImageView img;
			TextView onvan, dates;
		}

		public void clear() {
			// Empties the list in place without calling notifyDataSetChanged.
			if (list.size() > 0) {
				list.clear();
			}
		}

	}

}
