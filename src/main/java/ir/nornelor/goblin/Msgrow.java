/*
 * Shows the signed-in user's message inbox as a server-fetched list that grows page by page, with
 * a delete action and a long-press copy on each row. onCreate reads the user id and, if it is
 * positive, starts getMsges; the scroll listener raises page and starts another getMsges when the
 * last row comes into view. Each getMsges result is appended to the list through ListAdapter. The
 * activity fields page, loadmore, preLast, firstVisible/firstTop, goterr, pDialog and ladap carry
 * state between the listener, the tasks and the adapter. Confirming a delete drops the row locally
 * and starts delmsg.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Msgrow extends DrawerActivity {
	ProgressDialog pDialog;
	Cursor cursor;
	/**
	 * Set by getMsges on a missing or unparsable response; onPostExecute then shows an error toast
	 * instead of adding rows.
	 */
	Boolean goterr = false;
	EditText msg;
	int uid=0,id=0;
	int adId,page=0;
	Button bt;
	/**
	 * Turned false once a page returns fewer than 20 entries, which stops the scroll listener from
	 * asking for more.
	 */
	Boolean loadmore = true; 
	DatabaseHandler db;
	Typeface typeface;
	SharedPreferences settings;
	// first visible position and its top offset, restored after more items are loaded
	int firstVisible,firstTop;
	/**
	 * Total row count at which the last page request was made, so repeated scroll callbacks at the
	 * same end of the list start only one request.
	 */
	private int preLast;
	HashMap<String, String> item;
	ListView lv;
	ListAdapter ladap;
	private static final String TAG_CONTACTS = "contacts";
	JSONArray contacts = null;
	ArrayList<HashMap<String, String>> contactList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharjrequest);
		declare();
		// A uid of 0 means nobody is signed in, and nothing is fetched.
		checkLogin();
		if (uid > 0) {
			try {
				// getExtras() is null when the activity is started without extras, so the
				// resulting exception falls through to 0.
				adId = getIntent().getExtras().getInt("id");
			} catch (Exception e) {
				adId = 0;
			}
			new getMsges().execute();
		}
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int s) {
			}

			@Override
			public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				switch (lw.getId()) {
				case R.id.listView1:
					final int lastItem = firstVisibleItem + visibleItemCount;
					// Example: with 20 rows loaded, first visible item 12 and 8 visible items give
					// lastItem 20, which equals the total and triggers page 1.
					if (lastItem == totalItemCount) {
						if (loadmore && preLast != lastItem) {
							preLast = lastItem;
							page++;
							// The current scroll position is saved here so getMsges.onPostExecute
							// can put the list back there after the new rows arrive.
							firstVisible = lv.getFirstVisiblePosition();
							View v = lv.getChildAt(0);
							firstTop = (v == null) ? 0 : v.getTop();
							new getMsges().execute();
						}
					}
				}
			}
		});
		// Marks every stored message as read in the local database, then clears all notifications
		// this app has posted.
		db.makeAllMsgReaded();
		actionbar();
		NotificationManager notifies = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifies.cancelAll();
	}

	/**
	 * Backs the message ListView with a list of maps keyed "id", "msg" and "date"; the list passed
	 * in is kept as is and grows through addAll.
	 */
	public class ListAdapter extends BaseAdapter {
		Activity activity = Msgrow.this;
		public ArrayList<HashMap<String, String>> list;
		public ListAdapter(Activity activity2,
				ArrayList<HashMap<String, String>> result) {
			list = result;
		}
		public HashMap<String,String> geting(int position){
			return list.get(position);
		}
		public void addAll(ArrayList<HashMap<String, String>> result) {
			// A null list is replaced by the incoming one; otherwise the rows are appended, and
			// the view is refreshed either way.
			if (list == null) {
				list = result;
			} else {
				list.addAll(result);
			}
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
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder1;
			final LayoutInflater inflater = getLayoutInflater();
			// Rows are inflated once and their child views cached in a ViewHolder on the row's
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sharjrow, null);
				holder1 = new ViewHolder();
				holder1.tvMsg = (TextView) convertView.findViewById(R.id.msg);
				holder1.tvDates = (TextView) convertView.findViewById(R.id.dates);
				holder1.tvdel = (TextView) convertView.findViewById(R.id.types);
				holder1.ln=(LinearLayout) convertView.findViewById(R.id.msgfrom);
				convertView.setTag(holder1);
			} else {
				holder1 = (ViewHolder) convertView.getTag();
			}
				// item is the activity field, overwritten by each row bound.
				item = list.get(position);
				holder1.tvMsg.setText(item.get("msg"));
				holder1.tvMsg.setTypeface(typeface);
				holder1.tvDates.setText(item.get("date"));
				holder1.tvDates.setTypeface(typeface);
				holder1.tvdel.setText(Z_Farsi.Convert("حذف"));
				holder1.tvdel.setTypeface(typeface);
				holder1.tvdel.setTextColor(Color.RED);
				// The message id is kept on the delete label so the click handler reads the id of
				// the row currently bound to this view.
				holder1.tvdel.setTag(item.get("id"));
				holder1.tvdel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder a = new AlertDialog.Builder(Msgrow.this);
						a.setMessage(Z_Farsi.Convert("آیا از حذف این پیام مطمئن هستید؟"));
						a.setPositiveButton(Z_Farsi.Convert("بله"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The row is removed from the list at once, without waiting for
								// the server; if delmsg fails, only a toast is shown.
								new delmsg(holder1.tvdel.getTag().toString()).execute();
								list.remove(position);

								ListAdapter.this.notifyDataSetChanged();
							}
						});
						a.setNegativeButton(Z_Farsi.Convert("نه"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alart = a.show();
						TextView messageText = (TextView)alart.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.RIGHT);
						messageText.setTypeface(typeface);
						
					}
				});
				holder1.tvMsg.setTag(item.get("msg"));
				holder1.tvMsg.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						// The copy runs only on Honeycomb or later; on older versions a long press
						// does nothing.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						    ClipboardManager _clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						    _clipboard.setText(holder1.tvMsg.getTag().toString());
						    MyToast.makeText(Msgrow.this,Z_Farsi.Convert("متن در کلیپ بورد کپی شد"));
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
			return convertView;
		}
		public void clear() {
			if(list.size()>0)
				list.clear();
		}
		private class ViewHolder {
			TextView tvMsg,tvDates,tvdel;
			LinearLayout ln;
		}
	}
	private void checkLogin() {
		// Parses the stored "uid" string, defaulting to "0" when absent.
		uid=Integer.parseInt(getSharedPreferences("settings", 0).getString("uid", "0"));
	}

	/**
	 * Must run before the scroll listener and the database calls in onCreate, since it sets lv, db
	 * and the typeface they use.
	 */
	private void declare() {
		settings = getSharedPreferences("settings", 0);
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		lv = (ListView) findViewById(R.id.listView1);
		db = new DatabaseHandler(this);
		if(!db.isOpen())
			db.open();
	}

	private void actionbar() {
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerActivity.open();
			}
		});
		ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerActivity.open();
			}
		});
		TextView titlebar = (TextView) mCustomView.findViewById(R.id.textVieww1);
		titlebar.setTypeface(typeface,Typeface.BOLD);
		titlebar.setText(Z_Farsi.Convert("صندوق پیام"));
		ImageView imgsearch = (ImageView) mCustomView.findViewById(R.id.imgsearch);
		// One button cycles the search box: hidden shows it with the keyboard; visible and empty
		// hides it; more than two characters opens FistActiivty with "searchvalue"; one or two
		// characters only show a toast.
		imgsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etSearch = (EditText) mCustomView.findViewById(R.id.editText1);
				if (etSearch.getVisibility() == View.GONE) {
					etSearch.setVisibility(View.VISIBLE);
					etSearch.requestFocus();
					etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener(){
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					});
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
				} else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length()<1) {
					etSearch.setVisibility(View.GONE);
					etSearch.setText("");
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				}else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length()>2){
					Intent in=new Intent(Msgrow.this,FistActiivty.class);
					in.putExtra("searchvalue", etSearch.getText().toString());
					startActivity(in);
					etSearch.setVisibility(View.GONE);
					etSearch.setText("");
				}else if(etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length()<=2){
					MyToast.makeText(Msgrow.this,Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));
				}
			}
		});
		ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				F.ding(Msgrow.this);				
			}
		});
		ImageView imgnew = (ImageView) mCustomView.findViewById(R.id.imgnew);
		imgnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored uid of "0" means not signed in, so instead of opening NewAdd2 a toast
				// is shown and the drawer opened.
				if(!getSharedPreferences("settings", 0).getString("uid", "0").equals("0")){
					startActivity(new Intent(Msgrow.this,NewAdd2.class));
				}else{
					MyToast.makeText(Msgrow.this,Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));
					DrawerActivity.open();
				}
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
	protected void onStop() {
		super.onStop();
		// Leaving the screen dismisses the progress dialog, closes the database and finishes the
		// activity; any exception here is ignored.
		try {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (db.isOpen()) {
				db.close();
			}
			finish();
		} catch (Exception ex) {}
	}
	
	/**
	 * Fetches one page of messages on a background thread and, on the UI thread, either creates
	 * the adapter or appends to it.
	 */
	private class getMsges extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		private static final String TAG_CONTACTS = "contacts";
		JSONArray contacts = null;
		DatabaseHandler db;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog goes into the shared pDialog field so onPostExecute and onStop can
			// dismiss it.
			pDialog = new ProgressDialog(Msgrow.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
			 db = new DatabaseHandler(Msgrow.this);
				if(!db.isOpen())
					db.open();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall("https://server.example/getMsges.php?id="+settings.getString("uid", "0")+"&after=0"+page, Spots_tab1_json.GET);
			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>() ;
			// A null response or a JSON or encoding error sets goterr; any rows parsed before a
			// failure are then discarded by onPostExecute.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// Fewer than 20 entries is taken as the last page.
					if(contacts.length()<20){
						loadmore=false;
					}
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						HashMap<String, String> contact = new HashMap<String, String>();
						String id = c.getString("id");
						String msg = c.getString("msg");
						String date = c.getString("date");
						// the server's UTF-8 text arrives read as ISO-8859-1; decode it again as UTF-8
						byte[] idBytes = id.getBytes("ISO-8859-1");
						String decodedId = new String(idBytes, "UTF-8");
						contact.put("id", decodedId);
						byte[] msgBytes = msg.getBytes("ISO-8859-1");
						String decodedMsg = new String(msgBytes, "UTF-8");
						contact.put("msg", decodedMsg);
						byte[] dateBytes = date.getBytes("ISO-8859-1");
						String decodedDate = new String(dateBytes, "UTF-8");
						contact.put("date", decodedDate);
						dataC.add(contact);
					}
					return dataC;
				} catch (JSONException  | UnsupportedEncodingException e) {
					goterr=true;
				}
			} else {
				goterr=true;
			}
			return dataC;
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			if (pDialog != null && pDialog.isShowing()) {	
				pDialog.dismiss();
			}
			// The first successful page creates and sets the adapter; later pages are appended to
			// it.
			if (!isCancelled() && !goterr) {
				if (ladap == null) {
					ladap = new ListAdapter(Msgrow.this, result);
					lv.setAdapter(ladap);
				} else {
					ladap.addAll(result);
				}
				// Restores the row and pixel offset saved in onScroll so the list does not jump
				// after the new rows arrive; at position 0 nothing is restored.
				if (firstVisible>0) {
					lv.setSelectionFromTop(firstVisible, firstTop);
				}
			}else{
				MyToast.makeText(Msgrow.this,Z_Farsi.Convert(getResources().getString(R.string.problemload)));
			}
		}

	}
	
	
	/**
	 * Sends a delete request for one message id together with the stored uid and "p" values and
	 * reports only failure to the user.
	 */
	public class delmsg extends AsyncTask<Void, String, String> {
		String id;
		Boolean goterror=false;
		public delmsg(String string) {
			this.id = string;
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			String URL= "https://server.example/getDelMsg.php?id="+id+"&uid="+settings.getString("uid", "0")+"&p="+settings.getString("p", "0");		
			HttpGet request = new HttpGet(URL);
			try {
				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("Cache-Control", "no-store");
				HttpResponse response = client.execute(request);
				response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
				response.setHeader("Pragma", "no-cache");
				InputStream in = response.getEntity().getContent();
				// The response body is read line by line and joined without separators.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
				return str.toString();
			} catch (Exception e) {
				// Any failure, network or reading, makes the task return null, which onPostExecute
				// treats as an error.
				goterror=true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A successful response is not inspected further; only null or an error shows the
			// problem toast.
			if (result == null || goterror==true) {
				MyToast.makeText(Msgrow.this,getString(R.string.problem));
			}
		}
	}
}
