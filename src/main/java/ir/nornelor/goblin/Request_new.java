/*
 * Builds a form screen for creating a new request, then sends the chosen values to a server in a
 * background POST. The province, category and subcategory spinners are filled from the local
 * DatabaseHandler, and each selection listener refills the dependent spinner and the matching id
 * array. The submit button starts postdata, which reads those arrays and selections. On an "ok"
 * reply the screen moves on to Profiles. The layout must be set before declare() looks up views,
 * and declare() must run before actionbar() so the typeface is loaded.
 */
package ir.nornelor.goblin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Request_new extends DrawerActivity {
    /**
     * Widgets found in declare(); postdata reads their selected positions at submit time.
     */
    Spinner catagory,subcatagory,ostan,shahrestan,time;
	/**
	 * Category ids as strings, indexed by spinner position, so a selected position maps straight
	 * to an id.
	 */
	String[] cats;
	String[] subcats;
	Button submit;
	ProgressDialog pDialog;
	Typeface typeface;
	/**
	 * Ids of the current selection, kept up to date by the spinner listeners and sent by postdata.
	 */
	int catid=0,subcatid=0,formcatid = 0;
	DatabaseHandler db;
	Boolean goterr=false;
	/**
	 * City ids for the selected province, indexed one lower than the city spinner position.
	 */
	Integer[] shahrestanid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newrequest);
        declare();
        actionbar();
    }

    private void declare() {
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		catagory=(Spinner)findViewById(R.id.catagory);
		subcatagory=(Spinner)findViewById(R.id.subcataogry);
		ostan=(Spinner)findViewById(R.id.ostan);
		shahrestan=(Spinner)findViewById(R.id.shahrestan);
		time=(Spinner)findViewById(R.id.time);
    	db= new DatabaseHandler(this);
		// The same handle serves every later query, including those made inside the listeners.
		if(!db.isOpen())
			db.open();
    	// The label list and the cats id array from getCats() are separate queries; position i in
    	// one must mean row i in the other.
    	List<String> lables = db.getAllCats();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,lables);
		catagory.setAdapter(dataAdapter);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,getResources().getStringArray(R.array.ostan_newadd));
		ostan.setAdapter(spinnerArrayAdapter);

		ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(this,R.layout.spinner_item,getResources().getStringArray(R.array.times));
		time.setAdapter(spinnerArrayAdapter2);

		ostan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// On each province change, the city labels and the city id array are both rebuilt
				// from the same province position, so they stay in step.
				if(position>-1){
					List<String> lables = db.getShahrestan(position);
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Request_new.this,R.layout.spinner_item,lables);
					shahrestan.setAdapter(dataAdapter);
					Cursor citi=db.getShahrestanIdes(position);
					// The array is replaced, not reused, since each province can have a different
					// number of cities.
					shahrestanid=null;
					shahrestanid=new Integer[citi.getCount()];
					// Reads the id column row by row, advancing the cursor after each read.
					for(int i=0;i<citi.getCount();i++)
					{
						shahrestanid[i]=citi.getInt(0);
						citi.moveToNext();
					}
					citi.close();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Fills cats once; the category listener indexes it by position later.
		final Cursor c_cats = db.getCats();
		cats = new String[c_cats.getCount()];
		for (int i = 0; i <c_cats.getCount(); i++) {
			cats[i]=c_cats.getString(0);
			c_cats.moveToNext();
		}

		catagory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Converts the spinner position to an id; for example, position 2 reads cats[2]
				// and parses it as an int.
				catid=Integer.parseInt(cats[position]);
				formcatid=catid;
				// Resets the subcategory so an id from the old category is not sent before the new
				// list reports its selection.
				subcatid=0;
				List<String> lables = db.getAllSubCats(catid);
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Request_new.this,R.layout.spinner_item,lables);
				subcatagory.setAdapter(dataAdapter);
				final Cursor c_sub = db.getSubRows(catid);
				subcats = null;
				// Sized from the cursor's row count; with zero rows the array is empty and the
				// loop below is skipped.
				subcats = new String[c_sub.getCount()]; 
				if(c_sub.getCount()>0){
						for (int m = 0; m < c_sub.getCount(); m++) {
							subcats[m] = c_sub.getString(0).toString();
							c_sub.moveToNext();
						}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		subcatagory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// If the position has no matching entry or the text does not parse, the exception
				// is printed and subcatid keeps its earlier value.
				try {
					subcatid=Integer.parseInt(subcats[position]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});

		TextView tvostan = (TextView)findViewById(R.id.tvostan); 
		String ost =Z_Farsi.Convert("استان");
		tvostan.setText(ost); 
		tvostan.setTypeface(typeface);

		TextView tvshahrestan = (TextView)findViewById(R.id.tvshahrestan); 
		ost =Z_Farsi.Convert("شهرستان");
		tvshahrestan.setText(ost); 
		tvshahrestan.setTypeface(typeface);

		TextView tvcat = (TextView)findViewById(R.id.tvcatagory);
		String catst=Z_Farsi.Convert("دسته بندی");
		tvcat.setText(catst+"*");
		tvcat.setTypeface(typeface);

		TextView tvsubcat = (TextView)findViewById(R.id.tvsubcatagory); 
		String subcatst=Z_Farsi.Convert("زیر دسته بندی");
		tvsubcat.setText(subcatst+"*");
		tvsubcat.setTypeface(typeface);

		TextView tvtime = (TextView)findViewById(R.id.tvtime); 
		String timestst =Z_Farsi.Convert("بازه زمانی اطلاع رسانی");
		tvtime.setText(timestst); 
		tvtime.setTypeface(typeface);

		submit=(Button)findViewById(R.id.submit);
		submit.setTypeface(typeface);
		submit.setText(Z_Farsi.Convert("ایجاد"));
		// Each click starts a new task; AsyncTask instances cannot be run twice.
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new postdata().execute();
			}
		});
    }
    /**
     * Sends the form in the background and handles the reply on the UI thread.
     */
    private class postdata extends AsyncTask<String, String, String>{      
        SharedPreferences settings;
        /**
         * Set only by doInBackground and read in onPostExecute to choose the error message.
         */
        Boolean goterr=false;
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pDialog= new ProgressDialog(Request_new.this);
    		pDialog.setMessage(Z_Farsi.Convert("در حال ارسال اطلاعات"));
    		pDialog.setCancelable(true);
    		pDialog.show();
    		// Loaded before the background step, which reads uid from it.
    		settings = getSharedPreferences("settings", MODE_PRIVATE);
    	}
    	@Override
    	protected String doInBackground(String... params) {
    		String responseBody="";
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpPost httppost = new HttpPost("https://requests.example/getRequest.php");
    		try {
    	        // Add your data
    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
    	        nameValuePairs.add(new BasicNameValuePair("uid",settings.getString("uid", "")));
    	        nameValuePairs.add(new BasicNameValuePair("catid",Integer.toString(catid)));
    	        nameValuePairs.add(new BasicNameValuePair("subcat",Integer.toString(subcatid)));
    	        // Provinces are sent 1-based, so the first entry (position 0) goes out as "1".
    	        nameValuePairs.add(new BasicNameValuePair("ostan",Integer.toString(ostan.getSelectedItemPosition()+1)));
				// City position 0 sends "-1" and takes no id; any other position p sends
				// shahrestanid[p-1], so the city list is expected to hold one more entry than the
				// id array.
				if(shahrestan.getSelectedItemPosition()==0)
					nameValuePairs.add(new BasicNameValuePair("shahrestan","-1"));
				else
					nameValuePairs.add(new BasicNameValuePair("shahrestan",Integer.toString(shahrestanid[shahrestan.getSelectedItemPosition()-1])));
				// The time range goes out as its raw 0-based spinner position.
				nameValuePairs.add(new BasicNameValuePair("time",Integer.toString(time.getSelectedItemPosition())));
				
    	        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
    	        httppost.setEntity(urlEncodedFormEntity);

    			HttpResponse response = httpclient.execute(httppost);
     			int responseCode = response.getStatusLine().getStatusCode();
          	   // Only a 200 reply reads the body; any other status leaves responseBody empty, so
          	   // no error is shown and the screen stays open.
          	   switch(responseCode) {
          	   case 200:
          	       HttpEntity entity = response.getEntity();
          	       if(entity != null) {
          	           responseBody = EntityUtils.toString(entity);
          	       }
          	       break;
          	      }

    		    }catch (Exception e) {
    		    	// Any failure in building, sending or reading the request ends up here and is
    		    	// reported in onPostExecute.
    		    	goterr=true;
    		} 
    		return responseBody;
    	}
    	
    	@Override
    	protected void onPostExecute(String result){
    		super.onPostExecute(result);
    		if(pDialog.isShowing()&&pDialog!=null)
    			pDialog.dismiss();
    		// A cancelled task with no error shows nothing; an error shows a toast either way.
    		if(goterr||isCancelled()){
    			if (goterr) {
    				MyToast.makeText(Request_new.this, Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));
    			}
    		}else{
				// Only an exact "ok" body counts as success; it opens Profiles and closes this
				// form so Back does not come back to it.
				if(result.equals("ok")){
                    startActivity(new Intent(Request_new.this,Profiles.class));
                    finish();
                }
    		}
    	}
    }
    /**
     * Swaps the default action bar for a custom view that holds a title, drawer controls and a
     * ding icon.
     */
    private void actionbar() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView.findViewById(R.id.imageView4);
		 // The drawer icon and the logo both open the drawer.
		 nDrawer.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v)
			 {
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
		 ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		 imgding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.ding(Request_new.this);
				}
			});
		TextView tvtitle = (TextView) mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setTypeface(typeface);
        tvtitle.setText(Z_Farsi.Convert("ایجاد اطلاع رسان جدید"));
		// The custom view is shown and the default title and home icon are hidden, so only the
		// custom title is visible.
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
}
