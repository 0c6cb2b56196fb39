/*
 * Shows a paged grid of users fetched as JSON from a remote endpoint for the uid stored in
 * settings, each cell showing a name and a profile picture. onCreate calls declare to build the
 * shared state, starts a first GetContacts task, and installs a scroll listener that starts
 * another task with an incremented page whenever the last cell becomes visible. Each task parses
 * the response in the background into maps with id, user and img keys. onPostExecute then creates
 * the ListAdapter on the first successful result and appends to it after that. The loadmore and
 * goterr flags are shared between the listener and the tasks, and they gate further loading and
 * the error toast.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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

public class Moarefha extends DrawerActivity {
	GridView gridView;
	ProgressDialog pDialog;
	HashMap<String, String> item;
	Typeface typeface;
	/**
	 * goterr becomes true when a fetch or parse fails, which makes onPostExecute show the error
	 * toast instead of touching the grid. loadmore becomes false once a page returns fewer than 20
	 * rows, which stops the scroll listener from requesting more.
	 */
	Boolean goterr = false, loadmore = true;
	/**
	 * Incremented by the scroll listener and appended to url in doInBackground to choose which
	 * page to request.
	 */
	int page = 0;
	private static String url;
	private static final String TAG_CONTACTS = "contacts";
	JSONArray contacts = null;
	ArrayList<HashMap<String, String>> contactList;
	ListAdapter listAdapter;
	SharedPreferences settings;
	/**
	 * Holds the item count at which a load was last started, so repeated onScroll callbacks at the
	 * same bottom position start only one task.
	 */
	private int preLast;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener imageListener;
	int scrollPosition, scrollOffset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid);
		declare();
		// The uid falls back to "0" when the setting has never been stored.
		url = "http://server.example/getMoarefs.php?id=" + settings.getString("uid", "0") + "&page=0";
		new GetContacts().execute();

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				switch (view.getId()) {
				case R.id.gridView:
					// load the next page once the last item becomes visible
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem == totalItemCount)
						if (loadmore)
							if (preLast != lastItem) {
								preLast = lastItem;
								page++;
								scrollPosition = gridView.getFirstVisiblePosition();
								View v = gridView.getChildAt(0);
								// Pixel offset of the first visible child, or 0 while the grid has
								// no children.
								scrollOffset = (v == null) ? 0 : v.getTop();
								new GetContacts().execute();
							}
				}

			}
		});

		actionbar();
	}

	private void declare() {
		// Mode 0 is MODE_PRIVATE, the same "settings" file the push receivers read the uid from.
		settings = getSharedPreferences("settings", 0);
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		gridView = (GridView) findViewById(R.id.gridView);
		contactList = new ArrayList<HashMap<String, String>>();
		// The loader has to be initialised before getView calls displayImage on it.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The user drawable is shown while loading, on failure and for an empty URI, and loaded
		// images are cached both in memory and on disc.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.user).showStubImage(R.drawable.user).showImageForEmptyUri(R.drawable.user)
				.cacheInMemory().cacheOnDisc().build();
		imageListener = new ImageDisplayListener();
	}

	private void actionbar() {
		ActionBar actionBar = getSupportActionBar();

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);

		ImageView nDrawer = (ImageView) mCustomView.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open();
			}
		});
		ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open();
			}
		});

		TextView tvtitle = (TextView) mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setTypeface(typeface);
		tvtitle.setText(Z_Farsi.Convert("آمار خودتان تا به این لحظه"));

		ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				F.ding(Moarefha.this);
			}
		});

		ImageView view1 = (ImageView) mCustomView.findViewById(R.id.imgsearch);
		ImageView view2 = (ImageView) mCustomView.findViewById(R.id.imgsearch);
		ImageView view3 = (ImageView) mCustomView.findViewById(R.id.imgnew);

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
	protected void onStop() {
		super.onStop();
		try {
			if ((pDialog != null) && pDialog.isShowing())
				pDialog.dismiss();
		} catch (final Exception e) {
		}
		// The activity finishes whenever it stops, so coming back creates a new instance that
		// reloads from the first page.
		finish();
	}

	private class GetContacts extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is created for each task and replaces the field, so onStop and
			// onPostExecute only see the most recent one.
			pDialog = new ProgressDialog(Moarefha.this);
			pDialog.setMessage("در حال دریافت اطلاعات");
			pDialog.setCancelable(true);
			pDialog.show();

		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			// The page counter is appended to the end of url to form the request address.
			String jsonStr = sh.makeServiceCall(url + page, Spots_tab1_json.GET);
			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
			if (jsonStr != null) {
				try {
					// Removes a comma that comes right before the closing bracket, so a body
					// ending in "b, ] }" ends in "b] }" before it is parsed.
					if (jsonStr.contains(", ] }"))
						jsonStr = jsonStr.replace(", ] }", "] }");
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// A page shorter than 20 rows is treated as the last one.
					if (contacts.length() < 20)
						loadmore = false;
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						HashMap<String, String> contact = new HashMap<String, String>();

						// Takes the ISO-8859-1 bytes of the string and decodes them as UTF-8,
						// which turns UTF-8 text that was read as Latin-1 characters back into the
						// right characters.
						contact.put("id", new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("user", new String(c.getString("user").getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("img", new String(c.getString("img").getBytes("ISO-8859-1"), "UTF-8"));

						dataC.add(contact);
					}
					return dataC;
				} catch (final JSONException e) {
					goterr = true;
				} catch (UnsupportedEncodingException e1) {
					goterr = true;
				}
			} else {
				goterr = true;
			}
			// On failure the returned list is empty or partial, and onPostExecute ignores it
			// because goterr is set.
			return dataC;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			if (pDialog.isShowing() && pDialog != null)
				pDialog.dismiss();
			// The first good result becomes the adapter's backing list, and each later one is
			// appended to that same list.
			if (!isCancelled() && !goterr) {
				if (listAdapter == null) {
					listAdapter = new ListAdapter(Moarefha.this, result);
					gridView.setAdapter(listAdapter);
				} else {
					listAdapter.addAll(result);
				}
			} else {
				MyToast.makeText(Moarefha.this, Z_Farsi.Convert(getResources().getString(R.string.problemload)));

			}
		}
	}

	public class ListAdapter extends BaseAdapter {
		public ArrayList<HashMap<String, String>> list;
		Activity activity = Moarefha.this;

		public ListAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
			this.list = list;
		}

		public HashMap<String, String> geting(int position) {
			return list.get(position);
		}

		/**
		 * Appending and then calling notifyDataSetChanged makes the grid redraw with the new rows
		 * after the existing ones.
		 */
		public void addAll(ArrayList<HashMap<String, String>> result) {
			if (list == null)
				list = result;
			else
				list.addAll(result);
			notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewHolder holder;
			// Inflates a cell only when there is no recycled view, and caches its child views in a
			// ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_grid_moaref, null);
				holder = new ViewHolder();

				holder.tvuser = (TextView) convertView.findViewById(R.id.tvuser);
				holder.tvuser.setTypeface(typeface);

				holder.imguser = (ImageView) convertView.findViewById(R.id.imguser);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			item = list.get(position);
			holder.tvuser.setText(Z_Farsi.Convert(item.get("user")));
			// An img value longer than two characters is used as a file name under the users'
			// picture path. A shorter value, such as "" or "0", shows the default user drawable.
			if (item.get("img").length() > 2)
				imageLoader.displayImage("http://server.example/usersPic/" + item.get("img"), holder.imguser, options, imageListener);
			else
				holder.imguser.setImageDrawable(getResources().getDrawable(R.drawable.user));

			return convertView;
		}

		public void clear() {
			if (list.size() > 0)
				list.clear();

		}

		private class ViewHolder {
			TextView tvuser;
			ImageView imguser;
		}
	}

	/**
	 * Fades each image URI in only the first time it is displayed. The static synchronized list is
	 * shared by every listener instance and lasts as long as the class stays loaded.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains scans the whole linked list, so the cost grows with the number of
				// distinct images shown.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
