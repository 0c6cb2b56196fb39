/*
 * Turns a link that opened the app into the matching ad screen. onCreate takes the first two
 * well-formed key=value pairs from the link's query as the ad id and ad type, whatever their keys.
 * A valid id with type "0" starts GetAd, which fetches the ad's fields from the web service on a
 * background thread and then opens AdDetails with them. Type "1" goes straight to SpecialAds, and
 * a link with no usable pair goes to FistActiivty. onStop dismisses any open progress dialog and
 * finishes the activity, so it does not stay on the back stack.
 */
package ir.nornelor.goblin;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Urlchema extends DrawerActivity {

	/**
	 * Created by GetAd.onPreExecute and kept here so that both GetAd.onPostExecute and onStop can
	 * dismiss it.
	 */
	ProgressDialog pDialog;
	/**
	 * adId stays null until a query pair supplies it, and that null is what sends the user to
	 * FistActiivty below.
	 */
	String adId,adType="0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbar();
		
		Intent intent = getIntent();
		// getScheme returns null when the intent carries no data URI, so parsing is skipped, adId
		// stays null and the home screen opens.
		String scheme = intent.getScheme();
		if(scheme!=null){
			Uri myURI = intent.getData();
			String queryString = new String();
			if (myURI!=null) {
				queryString = myURI.getQuery();
			}


			if (queryString != null) {
				String[] arrParameters = queryString.split("&");
					int i=0;
				// parameters are taken by position: first is the ad id, second the ad type
				for (String parameter : arrParameters)
				{    
					String[] arrTempParameter = parameter.split("=");

					// Pieces that do not split into exactly two parts are skipped and do not
					// advance i. For example "?x&id=42&t=1" gives adId "42" and adType "1", and
					// "a=b=c" is ignored.
					if (arrTempParameter.length == 2)
					{
						if (i==0) {
							adId=arrTempParameter[1];
						}
						else if(i==1){
							adType=arrTempParameter[1];
						}
						i++;
					}
				}
			}
			
		}

		// adId must be one to nine decimal digits; any other id, or 0, opens nothing. Any adType other
		// than "0" or "1" also opens nothing. adType stays "0" when the link carries only one
		// pair.
		if (adId!=null && adId.matches("[0-9]{1,9}") && Integer.parseInt(adId) > 0) {
			if (adType.equals("0")) {
				new GetAd().execute();					
			} else if (adType.equals("1")) {
				Intent in = new Intent(this,SpecialAds.class);
				in.putExtra("id", adId);
				startActivity(in);
			}

		} else if(adId==null){
			startActivity(new Intent(this,FistActiivty.class));
		}
	}
	
	/**
	 * Builds the custom action bar view: a drawer icon, a title drawn in the inherited typeface
	 * and a search icon that opens NewAdd2.
	 */
	private void actionbar() {
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View mCustomView = inflater.inflate(
				R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView
				.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open() and the typeface field are inherited from DrawerActivity.
				open();
			}

		});  

		TextView tvtitle = (TextView) mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(android.view.View.VISIBLE);
		tvtitle.setTypeface(typeface);
		tvtitle.setText(Z_Farsi.Convert("اطلاعات آگهی"));
		ImageView newimg = (ImageView) mCustomView.findViewById(R.id.imgsearch);
		newimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(Urlchema.this,NewAdd2.class));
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

		// The try block swallows any exception from dismissing the dialog, so finish() still runs
		// in the normal case.
		super.onStop();
		try{
			if (pDialog!=null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			finish();
		}catch(Exception e){}
	}
	
	/**
	 * Loads one ad's fields and hands them to AdDetails. onPreExecute runs on the UI thread,
	 * doInBackground runs off it and fills the fields and goterr, and onPostExecute reads them
	 * back on the UI thread.
	 */
	private class GetAd extends AsyncTask<Void, Void, Void> {

		// JSON Node names
		private static final String TAG_CONTACTS = "contacts";

		/**
		 * Written in doInBackground and read in onPostExecute; each one keeps the value from the
		 * last element of the contacts array.
		 */
		String dates, name, onvan, ostan, shahrestan, profileImg, img;
		JSONArray contacts = null;
		DatabaseHandler db;
		Boolean goterr = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			db = new DatabaseHandler(Urlchema.this);
			if (!db.isOpen()) {
				db.open();
			}

			// The dialog cannot be cancelled, so it stays up until onPostExecute or onStop
			// dismisses it.
			pDialog = new ProgressDialog(Urlchema.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			Spots_tab1_json sh = new Spots_tab1_json();

			// By this point adId has been checked to be one to nine digits, so it is appended to
			// the query as it stands.
			String jsonStr = sh.makeServiceCall("http://service.example/getAdSchema.php?id="+adId, Spots_tab1_json.GET);

			if (jsonStr != null) {
				try {

					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);

					// looping through All Contacts
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						// Encoding each char as ISO-8859-1 turns it back into one byte, and
						// decoding those bytes as UTF-8 rebuilds multi-byte text that arrived read
						// as Latin-1. A char above 0xFF cannot be encoded and becomes '?'.
						onvan = new String(c.getString("onvan").getBytes(
								"ISO-8859-1"), "UTF-8");
						dates = new String(c.getString("dates").getBytes(
								"ISO-8859-1"), "UTF-8");
						name = new String(c.getString("name").getBytes(
								"ISO-8859-1"), "UTF-8");
						img = new String(c.getString("img").getBytes(
								"ISO-8859-1"), "UTF-8");
						ostan = new String(c.getString("ostan").getBytes(
								"ISO-8859-1"), "UTF-8");
						profileImg = new String(c.getString("pimage").getBytes(
								"ISO-8859-1"), "UTF-8");
						shahrestan = new String(c.getString("shahr").getBytes(
								"ISO-8859-1"), "UTF-8");

					}

				} catch (JSONException | UnsupportedEncodingException ev) {
					// A missing "contacts" array or a missing key in any element also raises
					// JSONException and lands here.
					goterr = true;
				}

			} else {
				goterr = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}

			// When the task is cancelled or the fetch failed, control goes to the else branch.
			if (!isCancelled() && !goterr) {
			
				Intent in = new Intent(Urlchema.this, AdDetails.class);
				in.putExtra("onvan", onvan);
				in.putExtra("id", adId);

				in.putExtra("dates", dates);
				in.putExtra("name", name);
				in.putExtra("ostan", ostan);
				in.putExtra("shahrestan", shahrestan);
				in.putExtra("profileImg", profileImg);
				in.putExtra("img", img);
				// Constant markers; AdDetails receives them along with the fetched fields.
				in.putExtra("adtype", "omu");
				in.putExtra("fromSchema","ok");
				startActivity(in);

			} else {
				// On any failure, a toast is shown and the user is sent to FistActiivty.
				MyToast.makeText(Urlchema.this,
						Z_Farsi.Convert("اشکالی پیش آمده است"));
		startActivity(new Intent(Urlchema.this,FistActiivty.class));
			}
		}
	}
}
