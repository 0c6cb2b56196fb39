/*
 * Shows the signed-in user's referral standing in a list with a header, a footer and a grid inside
 * that footer. onCreate builds the ranking request from the user id in the "settings" preferences
 * and starts GetContacts. GetContacts fills the ListView with ranked rows and builds the header
 * and footer from the first row and the user's position. It then starts GetContacts2, which pages
 * recent referrals into the footer grid as the grid is scrolled. Both tasks share outer state:
 * loadmore, page, contacts, the progress dialog and the two adapters, which are created from the
 * first result and appended to after that.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoarefWeekly extends DrawerActivity {
	// URL to get contacts JSON
	private static String url;
	/**
	 * Set by both adapters' getView to the row being bound, so it is only meaningful during a
	 * single getView call.
	 */
	HashMap<String, String> item;
	ListAdapter ladap;
	ListAdapter2 ladap2;
	DisplayImageOptions options;
	private ImageLoadingListener imageListener;

	// JSON Node names
	private static final String TAG_CONTACTS = "contacts";
	// contacts JSONArray
	JSONArray contacts = null;
	// Hashmap for ListView
	ArrayList<HashMap<String, String>> contactList;
	SharedPreferences settings;
	Typeface typeface;
	ListView lv;
	ExpandableHeightGridView gridView;
	ProgressDialog pDialog;
	/**
	 * Cleared by either task when a response has fewer than 20 entries and never set back, so a
	 * short ranking list also stops grid paging.
	 */
	Boolean loadmore = true;

	/**
	 * Holds the last non-"0" position seen across the ranking rows, or "0" if every row reported
	 * 0; it stays null when the response has no rows.
	 */
	String userHimSelfPosition;

	/**
	 * Incremented before each extra grid request and appended to that request's query string.
	 */
	int page = 0;
	/**
	 * The lastItem value that triggered the most recent grid request, so repeated onScroll
	 * callbacks at the same bottom position start only one task.
	 */
	private int preLast;
	PagerAdapter adapter;
	ViewPager viewPager;
	CirclePageIndicator mIndicator;
	/**
	 * Lets GetContacts attach the grid scroll listener once.
	 */
	Boolean firsttime;
	int scrollPosition, scrollOffset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharjrequest);

		// The uid default here is an empty string, while GetContacts2 falls back to "0".
		settings = getSharedPreferences("settings", 0);
		ImageLoaderConfiguration conf = ImageLoaderConfiguration
				.createDefault(this);
		// The inherited imageLoader must be initialised before either adapter calls displayImage.
		imageLoader.init(conf);
		// The same user drawable is used while loading, on failure and for an empty URI; bitmaps
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.user)
				.showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user).cacheInMemory()
				.cacheOnDisc().build();
		imageListener = new ImageDisplayListener();

		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		// Static and built once per onCreate, so the background task reads whatever value the
		// latest instance set.
		url = "http://service.example/getBestMoarefs.php?id="
				+ settings.getString("uid", "");
		lv = (ListView) findViewById(R.id.listView1);

		firsttime = true;
		contactList = new ArrayList<HashMap<String, String>>();
		// The task's onPostExecute runs on the main thread, so it cannot run before onCreate (and
		// so actionbar) returns.
		new GetContacts().execute();
		actionbar();
	}

	/**
	 * Inflates the custom action bar layout: the drawer icon and the logo both open the drawer,
	 * and the third icon passes this activity to F.ding.
	 */
	private void actionbar() {
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater li = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = li.inflate(R.layout.actionbar, null);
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
				F.ding(MoarefWeekly.this);
			}
		});

		TextView tvtitle = (TextView) mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setTypeface(typeface);
		tvtitle.setText(Z_Farsi
				.Convert("امار خودتان تا به این لحظه"));
		ImageView view1 = (ImageView) mCustomView.findViewById(R.id.imgsearch);

		ImageView view3 = (ImageView) mCustomView.findViewById(R.id.imgsearch);
		ImageView view4 = (ImageView) mCustomView.findViewById(R.id.imgnew);
		// The custom view replaces the default title, logo and home icon, which the calls below
		// switch off.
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
	 * Loads the ranking list once, shows it as ListView rows and builds the header and footer that
	 * GetContacts2 fills.
	 */
	private class GetContacts
			extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		Boolean goterr = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Not cancelable; dismissed by whichever task's onPostExecute runs first.
			pDialog = new ProgressDialog(MoarefWeekly.this);
			pDialog.setMessage(Z_Farsi
					.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);
			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// A page shorter than 20 entries is treated as the last one.
					if (contacts.length() < 20)
						loadmore = false;
					// looping through All Contacts
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						HashMap<String, String> contact = new HashMap<String, String>();
						// adding each child node to HashMap key => value

						contact.put("uid",
								new String(c.getString("uid")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("img",
								new String(c.getString("img")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("num",
								new String(c.getString("num")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("dates",
								new String(c.getString("dates")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("unum",
								new String(c.getString("unum")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("ordernum",
								new String(c.getString("ordernum")
										.getBytes("ISO-8859-1"), "UTF-8"));
						// A row whose position is not "0" overwrites the stored position; a "0"
						// row only sets it when nothing was stored yet.
						if (!new String(c.getString("userHimSelfPosition")
								.getBytes("ISO-8859-1"), "UTF-8").equals("0"))
							userHimSelfPosition = new String(c.getString(
									"userHimSelfPosition").getBytes(
									"ISO-8859-1"), "UTF-8");
						else if (userHimSelfPosition == null)
							userHimSelfPosition = "0";
						// adding contact to contact list
						dataC.add(contact);
					}
				} catch (JSONException e) {
					// A missing key stops the loop, but rows parsed before it are still returned
					// along with the error flag.
					goterr = true;
				} catch (UnsupportedEncodingException e) {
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
			if (pDialog.isShowing())
				if (pDialog != null) {
					pDialog.dismiss();
				}
			// On error neither header nor footer is added, so GetContacts2 is never started and
			// the grid stays unset.
			if (isCancelled() || goterr) {
				MyToast.makeText(MoarefWeekly.this, Z_Farsi
						.Convert(getResources().getString(
								R.string.problemload)));
			} else {
				View view = ((LayoutInflater) MoarefWeekly.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.text, null, false);
				TextView tv = (TextView) view.findViewById(R.id.textView1);
				tv.setTypeface(typeface);
				String num;
				try {

					// An empty result makes get(0) throw; num then falls back to "0" and the
					// header text below stays empty because the same get(0) throws again.
					if (result.get(0).get("unum").length() == 0)
						num = "0";
					else
						num = result.get(0).get("unum");
				} catch (Exception e) {
					num = "0";
					tv.setText(Z_Farsi.Convert(""));
				}
				try {
					tv.setText(Z_Farsi
							.Convert("از تاریخ " + result.get(0).get("dates")
									+ " تا کنون " + num
									+ " نفر را به رادار معرفی کرده اید. رتبه شما در لیست زیر مشخص شده است "));
				} catch (Exception e) {
				}
				TextView tv2 = (TextView) view.findViewById(R.id.tv2);
				tv2.setTypeface(typeface);
				tv2.setText(Z_Farsi.Convert("نفرات 1 تا  5"));

				// Headers and footers are added before setAdapter on this first run, the order
				// older ListView versions require.
				lv.addHeaderView(view);
				View view2 = ((LayoutInflater) MoarefWeekly.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.text2, null, false);

				TextView tvf = (TextView) view2.findViewById(R.id.textView1);
				tvf.setTypeface(typeface);
				try {
					// A null position (no rows) throws here and lands on the same no-referrals
					// text as a "0" position.
					if (!userHimSelfPosition.equals("0"))
						tvf.setText(Z_Farsi
								.Convert("رتبه شما در بین دیگر کاربران: "
										+ userHimSelfPosition));
					else
						tvf.setText(Z_Farsi
								.Convert("شما هنوز کسی را معرفی نکرده اید"));
				} catch (Exception e) {
					tvf.setText(Z_Farsi
							.Convert("شما هنوز کسی را معرفی نکرده اید"));
				}
				gridView = (ExpandableHeightGridView) view2
						.findViewById(R.id.gridView);
				gridView.setExpanded(true);
				contactList = new ArrayList<HashMap<String, String>>();
				TextView tvf2 = (TextView) view2.findViewById(R.id.tv2);
				tvf2.setTypeface(typeface);
				tvf2.setText(Z_Farsi.Convert("رتبه شما :"));
				TextView tvonvantitle2 = (TextView) view2
						.findViewById(R.id.tvonvantitle2);
				tvonvantitle2.setTypeface(typeface);
				lv.addFooterView(view2);
				// Loads the first grid page; page is still 0 here.
				new GetContacts2(view2).execute();
				// ladap is null on this single run, so the result list itself becomes the
				// adapter's backing list.
				if (ladap == null) {
					ladap = new ListAdapter(MoarefWeekly.this, result);
					lv.setAdapter(ladap);
				} else
					ladap.addAll(result);
				if (firsttime) {
					// Requests the next grid page when the last cell is visible: first 10 plus
					// visible 10 equals total 20, so lastItem is 20 and preLast becomes 20; later
					// callbacks at 20 are ignored until new items raise the total.
					gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
						public void onScrollStateChanged(AbsListView viewF,
								int scrollState) {

						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// Only reacts when the scrolled view is the grid.
							switch (view.getId()) {
							case R.id.gridView:
								final int lastItem = firstVisibleItem
										+ visibleItemCount;

								if (lastItem == totalItemCount) {
									if (loadmore) {
										if (preLast != lastItem) {
											// to avoid multiple calls
											preLast = lastItem;
											// scrollPosition and scrollOffset record the grid's first
											// visible row and its pixel offset. The next grid page is
											// appended to the grid's adapter by GetContacts2.
											page++;
											scrollPosition = gridView
													.getFirstVisiblePosition();
											View v = gridView
													.getChildAt(0);
											scrollOffset = (v == null) ? 0 : v.getTop();
											new GetContacts2(view2).execute();
										}
									}
								}
							}

						}
					});
					firsttime = false;
				}
				// GetContacts runs once, on create, so scrollPosition is still 0 here.
				if (scrollPosition > 0)
					lv.setSelectionFromTop(scrollPosition, scrollOffset);

			}
		}
	}

	/**
	 * Fetches one page of recent referrals and adds it to the footer grid; v is the footer view,
	 * used for the empty-page message.
	 */
	private class GetContacts2
			extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		View v;
		Boolean goterr = false;

		public GetContacts2(View view) {
			v = view;
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(
					"http://service.example/getMoarefs.php?id="
							+ settings.getString("uid", "0")
							+ "&for=last48&page=0" + page,
					1);
			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
			if (jsonStr != null) {
				try {

					// Drops the comma before the closing bracket, so "{...}, ] }" is parsed as
					// "{...}] }".
					if (jsonStr.contains(", ] }"))
						jsonStr = jsonStr.replace(", ] }", "] }");
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// Stops further grid paging once a page returns fewer than 20 entries.
					if (contacts.length() < 20)
						loadmore = false;
					// looping through All Contacts
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						HashMap<String, String> contact = new HashMap<String, String>();
						// adding each child node to HashMap key => value

						contact.put("id",
								new String(c.getString("id")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("user",
								new String(c.getString("user")
										.getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("img",
								new String(c.getString("img")
										.getBytes("ISO-8859-1"), "UTF-8"));

						// adding contact to contact list
						dataC.add(contact);
					}
				} catch (JSONException e) {
					goterr = true;
				} catch (UnsupportedEncodingException e) {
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
			// Dismisses the GetContacts dialog again if it is still showing.
			if (pDialog.isShowing())
				if (pDialog != null) {
					pDialog.dismiss();
				}
			// Checked before the error flag, so a failed request that returned nothing also shows
			// the no-referrals message.
			if (result.size() == 0) {
				TextView tvs = ((TextView) v.findViewById(R.id.tvonvantitle));
				tvs.setText(Z_Farsi
						.Convert("طی دو روز گذشته هیچ یک از کاربران کد معرف شما را جهت دریافت شارژ وارد نکرده است."));

			}
			if (isCancelled() || goterr) {
				MyToast.makeText(MoarefWeekly.this, Z_Farsi
						.Convert(getResources().getString(
								R.string.problemload)));
			} else {

				// The first successful page creates the grid adapter; later pages are appended,
				// which calls notifyDataSetChanged.
				if (ladap2 == null) {
					ladap2 = new ListAdapter2(MoarefWeekly.this, result);
					gridView.setAdapter(ladap2);
				} else
					ladap2.addAll(result);

			}
		}
	}

	/**
	 * Fades each image in the first time its URI is shown in this process; the static list is
	 * shared by all instances and entries are never removed, so later loads of the same URI appear
	 * without animation.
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
	 * Binds ranking rows (points, user, rank, picture) to the list, reusing row views through
	 * ViewHolder tags.
	 */
	public class ListAdapter extends BaseAdapter {

		Activity activity;

		public ArrayList<HashMap<String, String>> list;

		public ListAdapter(Activity activity,
				ArrayList<HashMap<String, String>> list) {
			this.activity = MoarefWeekly.this;
			this.list = list;
		}

		public HashMap<String, String> geting(int position) {
			return list.get(position);
		}

		/**
		 * Appends into the list the adapter was built with, which is the task's own result list,
		 * then refreshes the view.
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
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = activity.getLayoutInflater();
			final ViewHolder holder;
			// A new row view is inflated and its child views looked up only when no recycled view
			// is passed in; recycled views reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bartarin_row2, null);
				holder = new ViewHolder();

				holder.tvnum = (TextView) convertView.findViewById(R.id.tvnum);
				holder.tvnum.setTypeface(typeface);
				holder.tvuser = (TextView) convertView
						.findViewById(R.id.tvuser);
				holder.tvuser.setTypeface(typeface);
				holder.tvnum2 = (TextView) convertView
						.findViewById(R.id.tvnum2);
				holder.tvnum2.setTypeface(typeface, Typeface.BOLD);
				holder.imguser = (ImageView) convertView
						.findViewById(R.id.imguser);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			item = list.get(position);

			holder.tvnum.setText(Z_Farsi.Convert("امتیاز : " + item.get("num")));
			holder.tvuser.setText(Z_Farsi.Convert(item.get("uid")));
			holder.tvnum2.setText(Z_Farsi.Convert(item.get("ordernum")));
			// A non-empty image name is loaded from the server's user picture folder; an empty one
			// shows the default user drawable at once, which also clears any picture left on a
			// recycled view.
			if (item.get("img").length() > 0)
				imageLoader.displayImage("http://service.example/usersPic/"
						+ item.get("img"), holder.imguser, options,
						imageListener);
			else
				holder.imguser.setImageDrawable(getResources().getDrawable(
						R.drawable.user));
			return convertView;
		}

		private class ViewHolder {
			TextView tvnum, tvuser, tvnum2;
			ImageView imguser;
		}

	}

	/**
	 * Binds the recent-referral grid cells (user name and picture) in the same way as ListAdapter.
	 */
	public class ListAdapter2 extends BaseAdapter {

		Activity activity;

		public ArrayList<HashMap<String, String>> list;

		public ListAdapter2(Activity activity,
				ArrayList<HashMap<String, String>> list) {
			this.activity = MoarefWeekly.this;
			this.list = list;
		}

		public HashMap<String, String> geting(int position) {
			return list.get(position);
		}

		/**
		 * Appends a new page to the current list and refreshes the grid; a null list is replaced
		 * by the page.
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
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = activity.getLayoutInflater();
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_grid_moaref, null);
				holder = new ViewHolder();
				holder.tvuser = (TextView) convertView
						.findViewById(R.id.tvuser);
				holder.tvuser.setTypeface(typeface);
				holder.imguser = (ImageView) convertView
						.findViewById(R.id.imguser);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			item = list.get(position);
			holder.tvuser.setText(Z_Farsi.Convert(item.get("user")));
			// Names of two characters or fewer fall back to the default drawable, unlike
			// ListAdapter, which only checks for an empty name.
			if (item.get("img").length() > 2)
				imageLoader.displayImage("http://service.example/usersPic/"
						+ item.get("img"), holder.imguser, options,
						imageListener);
			else
				holder.imguser.setImageDrawable(getResources().getDrawable(
						R.drawable.user));
			return convertView;
		}

		/**
		 * Does not call notifyDataSetChanged, so the caller has to refresh the grid itself.
		 */
		public void clear() {
			if (list.size() > 0)
				list.clear();
		}

		/**
		 * Holds the cell's looked-up views in the view's tag so recycled cells skip findViewById.
		 */
		private class ViewHolder {
			TextView tvuser;
			ImageView imguser;
		}

	}

}
