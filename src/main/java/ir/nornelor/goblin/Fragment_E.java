/*
 * Shows a paged list of ads, in a ListView on phones and a GridView on tablets, fetched as JSON
 * and drawn through the inner ListAdapter. onCreateView inflates the layout and builds the request
 * url; in favourites mode the url carries comma-joined ad ids read from the local database.
 * onActivityCreated runs declare first, which sets up the swipe-to-refresh layout, the database
 * handle db_e, the loading text, the image options and the position preferences, and then starts
 * the first GetContacts. Scrolling to the last row starts the next page, and a pull-to-refresh
 * deletes the cached first page and reloads from page 0. GetContacts takes the first page from the
 * offline cache when one exists for plain listing, otherwise from the network, then parses the
 * contacts array and either builds the adapter or appends to it.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class Fragment_E extends Fragment {


	/**
	 * Static, so every instance of this fragment shares one url; onCreateView rebuilds it each
	 * time a view is made.
	 */
	private static String url ;
	private static final String TAG_CONTACTS = "contacts";
	JSONArray contacts = null;
	ImageLoader imageLoader =ImageLoader.getInstance();
	ListView lv ;
	GridView grid;
	Typeface typeface ;
	ListAdapter ladap;
	/**
	 * Item count at which the last page load was started; onScroll compares against it so the
	 * repeated scroll callbacks at one bottom start only one load.
	 */
	private int preLast;
	/**
	 * loadmore turns false once a page returns fewer than 20 entries; ads is set by any baraye
	 * argument and fav only by favorits, and both switch off the offline cache; goterr tells
	 * onPostExecute that the load failed.
	 */
	Boolean goterr = false, loadmore = true, fav = false, ads = false;
	int scrollPosition,scrollOffset ;
	HashMap<String, String> item;
	View v;
	TextView tvLoading;
	/**
	 * True until the first GetContacts finishes; while it is true no progress dialog is shown or
	 * dismissed.
	 */
	Boolean firstTime;
	DisplayImageOptions options;
	DisplayImageOptions options2;
	private ImageLoadingListener imageListener ;
	ProgressDialog pDialog;
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Page counter appended to url for each non-favourites request; onScroll raises it, and both
	 * refresh and onActivityCreated reset it to 0.
	 */
	int page = 0;
	Boolean isTablet;
	/**
	 * Second key, together with ekhtesasi, under which the first page is cached offline.
	 */
	String type="";
	SharedPreferences position;
	int listViewPosition;
	ListView listView1;
	/**
	 * False when the fragment is opened with a baraye argument; then the scroll position is
	 * neither saved in onPause nor restored after the first page.
	 */
	Boolean allowScroll;
	DatabaseHandler db_e;  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if(!isTablet)
			v = inflater.inflate(R.layout.ekhtesasi, container, false);
		else
			v = inflater.inflate(R.layout.ekhtesasi_grid, container, false);

		url = "http://ads-host.example/getEkhtesasiAds.php";
		url+="?page="+0;
		Bundle bundle = getArguments();
		listViewPosition = 0;

		allowScroll = true;
		if(bundle!=null){
			if(bundle.getString("baraye")==null){
				int i = 0 ;
				if(i != 0){
					int cat = bundle.getInt("cat");
					if(i != 0){
						url+="?cat="+cat;
						if(bundle.getInt("ostan_id")>0){
							url+="&ostan="+bundle.getInt("ostan_id")+"&page=0";
							type="ostan"+Integer.toString(bundle.getInt("ostan_id"));
						}else{
							SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
							if(settings.getInt("ostan", 0)!=0){							
								url+="&ostan="+settings.getInt("ostan", 0)+"&page=0";
								type="ostan"+Integer.toString(settings.getInt("ostan", 0));
							}else{
								url+="&page="+0;
								type="nothing";
							}
						}
					}
					
				}
			}else{
				// Any baraye value turns on ads mode, which keeps the offline cache from being
				// read or written; only favorits also replaces the url.
				allowScroll = false;
				ads = true;
				if(bundle.getString("baraye").equals("favorits")){
					url = "http://ads-host.example/getEkhtesasiAds.php";
					fav = true;
					url+="?fav="; 
					DatabaseHandler mdb = new DatabaseHandler(getActivity());
					if(!mdb.isOpen()){
						mdb.open();
					}
					// Column 3 of each favourites row is collected into the id list; rows where it
					// is null or the text null are skipped.
					Cursor c = mdb.getFavorits("ekhtesasi");
					if(c.getCount()>0){
						String favIdes = null;
						c.moveToFirst();
						while(!c.isAfterLast()){
							if(c.getString(3)!=null && !c.getString(3).equals("null"))
								favIdes += c.getString(3)+",";
							c.moveToNext();
						}
						if (favIdes==null) // no row with an ad id: as with no favourites
							favIdes = "99999999999999999,";
						// favIdes starts as null, so the first append writes the text null before
						// the id, and this replace removes it. Example: ids 5 and 8 give null5,8,
						// then 5,8, and the substring drops the trailing comma, so url ends in
						// ?fav=5,8.
						favIdes = favIdes.replace("null", "");
						favIdes = favIdes.substring(0, favIdes.length()-1);
						url+=favIdes;
					}else{
						url+="99999999999999999";
					}
					ads = true;
				}			
			}			
		}
		return v;
	
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stores the first visible row under est in the position preferences; position is only set
		// in declare, so this relies on onActivityCreated having run.
		if(allowScroll){ 
			SharedPreferences.Editor pref = position.edit();
			if(isTablet)
				pref.putInt("est", grid.getFirstVisiblePosition());
			else
				pref.putInt("est", lv.getFirstVisiblePosition());
			pref.commit();
		}
	}


	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		
		
		super.onActivityCreated(savedInstanceState);
		getArguments();		
		// declare must come before GetContacts because it creates db_e, tvLoading,
		// mSwipeRefreshLayout and position, all of which the task reads.
		declare();
		firstTime = true;
		// a new view (the tab swiped out of reach and back) lists from the first page again
		page = 0;
		loadmore = true;
		preLast = 0;
		scrollPosition = 0;
		if(isTablet)
			grid = (GridView) v.findViewById(R.id.gridView);
		else
			lv=(ListView)v.findViewById(R.id.listView1);
		// First load; because firstTime is true, it shows no progress dialog.
		new GetContacts(1).execute();
		if(!isTablet){
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Opens SpecialAds for the tapped ad only when a network is available, passing
					// its id, ekhtesasi as adtype and the favourites flag; otherwise shows a
					// toast.
					if(NetworkAvailable.isNetworkAvailable(getActivity())){
						item =  ladap.geting(position);
						Intent in = new Intent(getActivity(), SpecialAds.class);
						in.putExtra("id", item.get("id"));
						in.putExtra("adtype", "ekhtesasi");
						if(fav!=null)
							in.putExtra("fav", fav);
						startActivity(in);			
					}else
						MyToast.makeText(getActivity(), Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
					
				}
			});
		}
		else{
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tablet version of the same click handling, without the fav extra.
					if(NetworkAvailable.isNetworkAvailable(getActivity())){
						item =  ladap.geting(position);
						Intent in = new Intent(getActivity(), SpecialAds.class);
						in.putExtra("id", item.get("id"));
						in.putExtra("adtype", "ekhtesasi");
						startActivity(in);
					}else
						MyToast.makeText(getActivity(), Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
					
				}
			});
		}
		if(isTablet)
			grid.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					switch(view.getId()){
					case R.id.gridView:
						// Starts the next page once the last visible position reaches the item
						// count. Example: with 20 items, first visible 15 and 5 visible, lastItem
						// is 20, so page 1 loads and preLast becomes 20, which blocks further
						// loads until the list grows. An empty list gives lastItem 0, equal to the
						// initial preLast, so nothing loads.
						final int lastItem = firstVisibleItem + visibleItemCount;
						if ((lastItem == totalItemCount) && loadmore ){       

							if(preLast!=lastItem){
								preLast = lastItem;
								page++;
								// Saves the top row and its pixel offset so onPostExecute can
								// return the list there after the new rows are added.
								scrollPosition = grid.getFirstVisiblePosition();
								View v = grid.getChildAt(0);
								scrollOffset = (v == null) ? 0 : v.getTop();
								new GetContacts(1).execute();							
							}


						}
						// Pull-to-refresh is enabled only while the very top of the first row is
						// on screen, so an upward swipe mid-list scrolls the list instead of
						// refreshing it.
						boolean enable = false;
						if(grid != null && grid.getChildCount() > 0){
							// check if the first item of the list is visible
							boolean firstItemVisible = grid.getFirstVisiblePosition() == 0;
							// check if the top of the first item is visible
							boolean topOfFirstItemVisible = grid.getChildAt(0).getTop() == 0;
							// enabling or disabling the refresh layout
							enable = firstItemVisible && topOfFirstItemVisible;
						}
						mSwipeRefreshLayout.setEnabled(enable);
						break;
					}

				}
			});
		else
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					switch(view.getId()){
					case R.id.listView1:
						// Phone version of the same paging and refresh-enabling logic used by the
						// grid listener.
						final int lastItem = firstVisibleItem + visibleItemCount;
						if ((lastItem == totalItemCount) && loadmore ){       

							if(preLast!=lastItem){
								preLast = lastItem;
								page++;
								scrollPosition = lv.getFirstVisiblePosition();
								View v = lv.getChildAt(0);
								scrollOffset = (v == null) ? 0 : v.getTop();
								new GetContacts(1).execute();							
							}


						}
						boolean enable = false;
						if(lv != null && lv.getChildCount() > 0){
							// check if the first item of the list is visible
							boolean firstItemVisible = lv.getFirstVisiblePosition() == 0;
							// check if the top of the first item is visible
							boolean topOfFirstItemVisible = lv.getChildAt(0).getTop() == 0;
							// enabling or disabling the refresh layout
							enable = firstItemVisible && topOfFirstItemVisible;
						}
						mSwipeRefreshLayout.setEnabled(enable);
						break;
					}

				}
			});
	}

	private void declare() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.ekht);
		// Refresh deletes the cached first page, resets paging and runs GetContacts(0), which
		// shows no dialog and replaces the adapter instead of appending to it.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DatabaseHandler db = new DatabaseHandler(getActivity());
				if(!db.isOpen()){
					db.open();
				}
				db.deleteOffline("ekhtesasi");
				page = 0;
				loadmore = true;
				preLast = 0;
				new GetContacts(0).execute();
				mSwipeRefreshLayout.setColorScheme(R.color.orange, R.color.green, R.color.blue, R.color.purple);
			}
		});
		// If the database cannot be opened, FistActiivty is started and this activity finishes.
		try{
			db_e = new DatabaseHandler(getActivity());  
			if(!db_e.isOpen()){
				db_e.open();
			}
		}catch(Exception e){
			startActivity(new Intent(getActivity(), FistActiivty.class));
			getActivity().finish();

		}
		
		typeface =  Typeface.createFromAsset(getActivity().getAssets(), "yekan.ttf");
		tvLoading = (TextView)v.findViewById(R.id.textView1);
		tvLoading.setTypeface(typeface);
		tvLoading.setText(Z_Farsi.Convert("در حال دریافت اطلاعات...."));

		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity())); 
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.user)
		.showStubImage(R.drawable.user)
		.showImageForEmptyUri(R.drawable.user) 
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		// options2 draws images with corners rounded by 10 pixels and shows empty2 while loading,
		// on failure or for an empty uri; getView uses it for every row image.
		options2 = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.empty2)	
		.displayer(new RoundedBitmapDisplayer(10))
		.showStubImage(R.drawable.empty2)
		.showImageForEmptyUri(R.drawable.empty2) 
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		imageListener = new ImageDisplayListener();
		position = getActivity().getSharedPreferences("position", Context.MODE_PRIVATE); 

	}

	/**
	 * Loads one page of ads off the UI thread and hands the parsed rows to the adapter.
	 * Constructor argument 0 marks a pull-to-refresh, which shows no dialog and replaces the list;
	 * any other value shows a dialog, except on the first load, and appends the rows.
	 */
	private class GetContacts extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		String jsonStr;
		Boolean offline;
		Boolean isNull=false;
		Boolean showProgressBar;
		public GetContacts(int i) {

			if(i==0)
				showProgressBar = false;
			else
				showProgressBar = true;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			goterr = false;
			if(! firstTime)
				if(showProgressBar){
					pDialog = new ProgressDialog(getActivity());
					pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
					pDialog.show();
				}
			// In favourites mode each run empties and detaches the adapter, so the list is rebuilt
			// from the reply rather than appended to.
			if(fav){
				mSwipeRefreshLayout.setEnabled(false);
				if(isTablet)
					grid.setAdapter(null);
				else
					lv.setAdapter(null);
				if(ladap!=null){
					ladap.clear();
					ladap= null;
				}
			}
		}
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			// The cached first page is used only for plain listing, that is page 0, not ads mode
			// and not favourites, and only when a cache entry exists for type.
			if(db_e.checkOfflineType("ekhtesasi",type) && page==0 && !ads && !fav){
				jsonStr = db_e.getOffline("ekhtesasi",type);
				offline = true;
			}else if(fav){
				// the favorites url already carries the ids, no page number
				jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);
				offline = false;
			}else{
				// The current page number is appended to url.
				jsonStr = sh.makeServiceCall(url+page, Spots_tab1_json.GET);
				offline = false;
			}
			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS); 

					// isNull marks an empty reply only when nothing is shown yet, so an empty
					// later page keeps the existing rows.
					if(contacts.length() == 0 && (ladap == null || ladap.getCount()==0))
						isNull = true;
					// A page with fewer than 20 entries is taken as the last one, which stops
					// onScroll from requesting more.
					if(contacts.length()<20) 
						loadmore = false;
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						HashMap<String, String> contact = new HashMap<String, String>();
						// Each field is turned back into bytes as ISO-8859-1 and decoded as UTF-8,
						// so UTF-8 text that was read as one char per byte comes out as the
						// intended characters.
						contact.put("id", new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("img", new String(c.getString("img").getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("ostan", new String(c.getString("ostan").getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("shahr", new String(c.getString("shahr").getBytes("ISO-8859-1"), "UTF-8"));
						contact.put("txt", new String(c.getString("txt").getBytes("ISO-8859-1"), "UTF-8"));
						dataC.add(contact);

					}

				} catch (JSONException e) {
					// Any parse failure, like a null reply, sets goterr, so onPostExecute shows an
					// error toast instead of adding rows.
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
			if(pDialog!=null){
				if(!firstTime)
					if(pDialog.isShowing())
						pDialog.dismiss();
			}
			// Only a network reply for page 0 in plain mode that is longer than 5 characters is
			// stored as the offline copy of the first page.
			if(page==0)
				if(jsonStr != null && jsonStr.length()>5)
					if(!offline)
						if(!ads)
							db_e.insertOffline("ekhtesasi", jsonStr,type);
			// A refresh drops the old adapter here, so the new rows replace the list instead of
			// being appended.
			if(!showProgressBar){
				ladap = null;
				if(isTablet)
					grid.setAdapter(null);
				else
					lv.setAdapter(null);
				mSwipeRefreshLayout.setRefreshing(false);
			}
			// From here on, loads started by scrolling show a progress dialog.
			firstTime = false;
			if (!isCancelled() && !goterr) { 
				if(isTablet)
					grid.setVisibility(View.VISIBLE);
				else
					lv.setVisibility(View.VISIBLE);
				tvLoading.setVisibility(View.GONE);
				if(ladap==null){
					ladap = new ListAdapter(getActivity(), result);
					if(isTablet)
						grid.setAdapter(ladap);
					else
						lv.setAdapter(ladap);
				}else{
					ladap.addAll(result);
				}
				// On the first page, the list jumps to the row saved under special in the position
				// preferences.
				if(allowScroll && page==0){
					if(isTablet)
						grid.setSelection(position.getInt("special", 0));
					else
						lv.setSelection(position.getInt("special", 0));
				}
				// On phones, once rows are added, the list returns to the row and pixel offset
				// saved in onScroll when the load began.
				if(scrollPosition > 0){
					if(!isTablet)
						lv.setSelectionFromTop(scrollPosition , scrollOffset);
				}
			}else{
				MyToast.makeText(getActivity(), Z_Farsi.Convert("اشکالی پیش آمده است"));
			}
			mSwipeRefreshLayout.setRefreshing(false);

			// An empty reply with nothing shown yet hides the list and reuses tvLoading for the
			// empty-state text.
			if(isNull){
				if(isTablet) 
					grid.setVisibility(View.GONE);
				else
					lv.setVisibility(View.GONE);
				tvLoading.setText(Z_Farsi.Convert("آگهی جهت نمایش وجود ندارد"));
				tvLoading.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Adapter over the parsed ad maps. It keeps the list passed in rather than a copy, so addAll
	 * and clear change that same list. Each row shows the image, the place and the ad text.
	 */
	public class ListAdapter extends BaseAdapter {
		Activity activity;
		public ArrayList<HashMap<String, String>> list;
		String[] ostan;
		DatabaseHandler db_e;
		public ListAdapter(Activity act, ArrayList<HashMap<String, String>> list){
			this.activity = act;
			this.list = list;
			// Opening the database is tried twice; if both attempts fail, FistActiivty is started.
			try {
				db_e = new DatabaseHandler(getActivity());
				if(!db_e.isOpen())
					db_e.open();
			} catch (Exception e1) {
				try {
					db_e = new DatabaseHandler(getActivity());
					if(!db_e.isOpen())
						db_e.open();
				} catch (Exception e) {
					startActivity(new Intent(getActivity(), FistActiivty.class));
				}

			}
			// Province names, indexed by the numeric ostan field of each ad in getView.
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
		 * Appends a page and redraws; if the list is null, the adapter adopts result itself.
		 */
		public void addAll(ArrayList<HashMap<String, String>> result) {
			if(list==null)
				list = result;
			else
				list.addAll(result);
			notifyDataSetChanged();
		}
		public HashMap<String, String> geting(int position){
			return list.get(position);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();

			ViewHolder holder;

			// Rows are recycled: a new row is inflated and its views looked up once, then kept in
			// a ViewHolder stored as the row's tag.
			if( convertView == null){
				if(isTablet)
					convertView = inflater.inflate(R.layout.ads_ekhtesasi_grid, null);
				else
					convertView = inflater.inflate(R.layout.ads_ekhtesasi, null);
				holder = new ViewHolder();
				
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				

				holder.tvonvan = (TextView) convertView.findViewById(R.id.tvonvan);
				holder.tvonvan.setTypeface(typeface,Typeface.BOLD);
				holder.tvmakan = (TextView) convertView.findViewById(R.id.tvmakan);
				holder.tvmakan.setTypeface(typeface);
				holder.txtln = (LinearLayout) convertView.findViewById(R.id.txtln);


				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			
			
			item =  list.get(position);
			// The image name is kept as the ImageView tag so the delayed reload below uses
			// whichever ad the recycled row shows by then.
			holder.img.setTag(item.get("img"));
			 imageLoader.displayImage("http://ads-host.example/Opitures/"+item.get("img"), 
					 holder.img,options2,imageListener);   
			
			// Place text is the province name, a dash and what db_e returns for the shahr id; a
			// non-numeric field, an index outside the array or a failing lookup leaves it empty.
			try {
				holder.tvmakan.setText(Z_Farsi.Convert(ostan[Integer.parseInt(item.get("ostan"))] +
						" - "+db_e.getShahrestanId(Integer.parseInt(item.get("shahr")))));
			} catch (Exception e) {
				holder.tvmakan.setText("");
			}
			// Ad text of 2 characters or fewer hides the text row.
			if(item.get("txt").length()>2){
				holder.txtln.setVisibility(View.VISIBLE);
				holder.tvonvan.setText(Z_Farsi.Convert(item.get("txt")));
			}
			else
				holder.txtln.setVisibility(View.GONE);

			// 600 ms later the image is requested again using the tag, so a row recycled in the
			// meantime loads the image of its current ad.
			Handler h2 = new Handler();
			final ViewHolder holder1 = holder;
			h2.postDelayed(new Runnable() {
				@Override
				public void run() {
					holder1.img.invalidate();
					imageLoader.displayImage("http://ads-host.example/Opitures/"+holder1.img.getTag().toString(), 
							holder1.img,options2,imageListener);   
				}
			},600);

			return convertView;
		}
		private class ViewHolder{
			TextView tvonvan,tvmakan;
			ImageView img;
			LinearLayout txtln;
		}
		/**
		 * Empties the backing list in place, which is the same list the adapter was given.
		 */
		public void clear() {
			if(list.size()>0)
				list.clear();
		}
	}
	/**
	 * Fades an image in over 500 ms the first time its uri loads. The static synchronized list
	 * remembers uris across all instances for the life of the process and is never trimmed.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try{
			// Dropping the adapter makes GetContacts build a new one for the next view rather than
			// append to rows from the old view.
			ladap = null; }catch(Exception e){}
	}

}
