/*
 * Contact form that sends a message to a chosen department. When the network is available,
 * onCreate starts getContactus to fetch the department list into the spinner and wires the send
 * button; otherwise the button gets no listener. onvan and ides are parallel arrays filled by that
 * fetch, and postData indexes ides by spinner position, so sending depends on the fetch having
 * succeeded. When the reply is "ok", the screen opens FistActiivty, stores a fixed message in the
 * local database, posts a notification that opens Msgrow and plays the default notification sound.
 * pDialog is shared by both tasks and dismissed in onStop, which also finishes the activity.
 */
package ir.nornelor.goblin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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

public class Contactus extends DrawerActivity {
	/**
	 * Each task's onPreExecute replaces this reference with a new dialog, and onStop dismisses
	 * whichever one it holds.
	 */
	ProgressDialog pDialog;
	SharedPreferences settings;
 	Button bt;
	Typeface typeface;
	/**
	 * onvan holds department names for the spinner, and ides holds their numeric ids at the same
	 * index.
	 */
	String[] onvan;
	EditText msg;
	Spinner part;
	int[] ides;
	 Boolean goterr=false;
	 
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		      super.onCreate(savedInstanceState);
		      setContentView(R.layout.contactus);
		      declare();
		      // Without a network no fetch happens and the button keeps no listener, so nothing
		      // can be sent.
		      if(NetworkAvailable.isNetworkAvailable(this)){
		    	  new getContactus().execute();
		    	  bt.setText(Z_Farsi.Convert("ارسال پیام"));
		    	  bt.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Needs at least 6 characters. getSelectedItemPosition returns -1 when
							// the spinner has no selection, for example after a failed fetch left
							// it without an adapter, and then the problem toast is shown instead
							// of sending.
							if(msg.length()<6)MyToast.makeText(Contactus.this,Z_Farsi.Convert("متن پیام کوتاه است"));
							else if(part.getSelectedItemPosition()<0)MyToast.makeText(Contactus.this,Z_Farsi.Convert(getString(R.string.problem)));
							else postData("", "");
						}});
		      }
		      actionbar();
		 }
	
	
	private void postData(final String givenUsername, final String givenPassword) {
		 	    // goterror belongs to each task instance, so a failed send does not affect a later
		 	    // one.
		 	    class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
		 	    	Boolean goterror=false;
		 	        @Override
		 	        protected void onPreExecute() {
		 	            super.onPreExecute();
		 	            pDialog = new ProgressDialog(Contactus.this);
		 	            pDialog.setMessage(Z_Farsi.Convert("در حال ارسال پیام"));
		 	            // Cancelling the dialog only closes it; the task keeps running and
		 	            // isCancelled stays false.
		 	            pDialog.setCancelable(true);
		 	            pDialog.show();
		 	                   }
		 	 
		 	        @Override
		 	        protected String doInBackground(String... params) {
		 	            String paramUsername = params[0];
		 	            String paramPassword = params[1];
		 	 
		 	            HttpClient httpClient = new DefaultHttpClient();
		 	            // In a POST request, we don't pass the values in the URL.
		 	            //Therefore we use only the web page URL as the parameter of the HttpPost argument
		 	            HttpPost httpPost = new HttpPost("http://app-backend.example/getConcatsMSg.php");
		 	            //Things we need to pass with the POST request
		 	            BasicNameValuePair msgPair = new BasicNameValuePair("msg", msg.getText().toString());
		 	            // A user with no stored uid is sent as "0".
		 	            BasicNameValuePair uid = new BasicNameValuePair("uid", settings.getString("uid","0"));
		 	            // Reads the spinner from the background thread; selected position 2, for
		 	            // example, sends ides[2] as the part value.
		 	            BasicNameValuePair partPair = new BasicNameValuePair("part", Integer.toString(ides[part.getSelectedItemPosition()]));
		 	            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		 	            nameValuePairList.add(partPair);
		 	            nameValuePairList.add(msgPair);
		 	            nameValuePairList.add(uid);
		 	          nameValuePairList.add(new BasicNameValuePair("come", "app"));
		 	            try {
		 	            // UrlEncodedFormEntity is an entity composed of a list of url-encoded pairs. 
		 	                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList, "UTF-8");
		 	 
		 	                // setEntity() hands the entity (here it is urlEncodedFormEntity) to the request.
		 	                httpPost.setEntity(urlEncodedFormEntity);
		 	            // The inner catches cover sending and reading, and the outer catch covers
		 	            // building the form entity; every failure sets goterror and falls through
		 	            // to return null.
		 	            try {
		 	                HttpResponse httpResponse = httpClient.execute(httpPost);
		 	                InputStream inputStream = httpResponse.getEntity().getContent();
		 	                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		 	                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		 	               StringBuilder stringBuilder = new StringBuilder();
		 	                String bufferedStrChunk = null;
		 	              while((bufferedStrChunk = bufferedReader.readLine()) != null){
		 	                    stringBuilder.append(bufferedStrChunk);
		 	                }
		 	 
		 	                // readLine strips line endings, so a reply of "ok" followed by a
		 	                // newline still compares equal to "ok".
		 	                return stringBuilder.toString();
		 	            } catch (ClientProtocolException cpe) {
		 	            	goterror=true;
		 	            } catch (IOException ioe) {
		 	            	goterror=true;
		 	            }
		 	            } catch (UnsupportedEncodingException uee) {
		 	            // We will get this exception only if UTF-8 encoding is not supported
		 	            	goterror=true;
		 	            }
		 	 
		 	            return null;
		 	        }
		 	 
		 	        @Override
		 	        protected void onPostExecute(String result) {
		 	            super.onPostExecute(result);
		 	            if (pDialog != null && pDialog.isShowing()) {
		 	                pDialog.dismiss();
		 	            }
		 	            // goterror is set on every path that returns null, so result is non-null
		 	            // by the time equals is called.
		 	            if (!isCancelled() && !goterror) {
		    	        	
		 	            	
		 	            	if(result.equals("ok")){
		 	            		startActivity(new Intent(Contactus.this,FistActiivty.class));
		 	            		CharSequence contentTitle = "پیام جدید";
		 	            		// A short-lived handler is opened for this single insert and
		 	            		// closed right after.
		 	            		DatabaseHandler db=new DatabaseHandler(Contactus.this);
		 	            		if(!db.isOpen())db.open();
		 	            		
		 	            		String msg="کاربر گرامی پیام شما دریافت گردیدو پس از بازبیینی تغییرات انجام داده خواهد شد، همواره از همراهی شما سپاسگزاریم، تیم پشتیبانی نوا";
		 	            		db.insertMsg("0", "0", msg, "", "", "", 0, "");
		    	        		
		    	        		db.close();
		 	            		CharSequence contentText =msg;
		 	            		
								Notification notifyDetails = new Notification(R.drawable.ic_launcher, contentTitle.toString(),System.currentTimeMillis());

								Intent notifyIntent = new Intent("android.intent.action.MAIN");
								notifyIntent.setClass(Contactus.this, Msgrow.class);
								notifyIntent.putExtra("msg", msg);
								// With request code 0 and FLAG_UPDATE_CURRENT, a later
								// notification reuses the same pending intent to Msgrow and
								// updates its extras.
								PendingIntent intents = PendingIntent.getActivity(Contactus.this, 0, notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT|Notification.FLAG_AUTO_CANCEL);
								notifyDetails.setLatestEventInfo(Contactus.this, "پیام جدید از طرف مدیریت", contentText, intents);
								Random rd=new Random();
								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								// The id is random in 0 to 74, so most sends create a separate
								// notification, but a repeated id replaces the earlier one.
								notificationManager.notify(rd.nextInt(75), notifyDetails);
		    	  			 Uri not=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    	  			 Ringtone rr=RingtoneManager.getRingtone(Contactus.this, not);
		    	  			 rr.play();
			            		
		 	            	}
		 	            	else
		 	            	MyToast.makeText(Contactus.this,Z_Farsi.Convert(getString(R.string.problem)));
		 	            }
		 	            	 
		 	        }
		 	    }
		 	    SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
		 	    sendPostReqAsyncTask.execute(givenUsername, givenPassword);
		 	}
	
	/**
	 * Must run before the tasks and listeners use msg, part, bt, settings or typeface; tapping the
	 * help text opens Page with "w" set to "help".
	 */
	private void declare() {
		typeface=Typeface.createFromAsset(getAssets(), "yekan.ttf");
		TextView textView2=(TextView) findViewById(R.id.textView2);
		textView2.setTypeface(typeface);
		textView2.setText(Html.fromHtml("قبل از ارسال پیام ابتدا <font color='#2864BF'>راهنما و سوال های متداول </font>را مطالعه نمایید"));
		textView2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			Intent in=new Intent(Contactus.this,Page.class);
			in.putExtra("w", "help");
			startActivity(in);
				
			}});
		
		msg=(EditText) findViewById(R.id.editText2);
		msg.setTypeface(typeface);
		msg.setHint(Html.fromHtml("<small>"+Z_Farsi.Convert("متن پیام")+"</small>"));
		part= (Spinner) findViewById(R.id.part);
		bt=(Button) findViewById(R.id.button1);
		settings = getSharedPreferences("settings", 0);
		
	}
	
	/**
	 * Same custom bar as the other screens: the drawer icon and logo call DrawerActivity.open,
	 * imgding passes this activity to F.ding, and the title text is forced visible.
	 */
	private void actionbar(){
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        View mCustomView = inflater.inflate(R.layout.actionbar, null);
	        ImageView nDrawer= (ImageView) mCustomView.findViewById(R.id.imageView4);
	        nDrawer.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					DrawerActivity.open();
				}});

	        ImageView imglogo= (ImageView)mCustomView.findViewById(R.id.imglogo);
	        imglogo.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					DrawerActivity.open();
				}});
	        TextView tvtitle=(TextView) mCustomView.findViewById(R.id.textVieww1);
	        tvtitle.setVisibility(View.VISIBLE);
	    	tvtitle.setTypeface(typeface);
			tvtitle.setText(Z_Farsi.Convert("ارتباط با ما"));
	       
			ImageView imgding=(ImageView) mCustomView.findViewById(R.id.imgding);
			imgding.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					F.ding(Contactus.this);
					
				}});
			
			ImageView view=(ImageView) mCustomView.findViewById(R.id.imgsearch);
			
			
			ImageView view1=(ImageView)mCustomView.findViewById(R.id.imgsearch);
			
			ImageView view2=(ImageView)mCustomView.findViewById(R.id.imgnew);
			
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
	 * Leaving the screen, including the jump to FistActiivty after a send or to the help page,
	 * dismisses any dialog and finishes the activity, so coming back builds a new one; exceptions
	 * from dismiss are ignored.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		try {
		if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
		}catch(Exception e){}
		finish();
	}
	
	
	/**
	 * Fetches the department list with a GET through Spots_tab1_json and expects a "contacts"
	 * array whose objects carry name and id strings.
	 */
	private class getContactus extends AsyncTask<Void, Void, Void> {

		JSONArray contacts = null;
		private static final String TAG_CONTACTS = "contacts";
		Boolean goterr=false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Contactus.this);
			pDialog.setMessage(Z_Farsi.Convert(Z_Farsi.Convert("در حال دریافت اطلاعات")));
			pDialog.setCancelable(true);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			 
            // Making a request to url and getting response
			String url="http://app-backend.example/getContactus.php";
            String jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);
 
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
 
                    // Getting JSON Array node
                    contacts = jsonObj.getJSONArray(TAG_CONTACTS);
 
                    // looping through all contact sections
                    onvan=new String[contacts.length()];
                    // Both arrays are sized to the reply before the loop, so an error partway
                    // through leaves them partly filled.
                    ides=new int[contacts.length()];
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject c = contacts.getJSONObject(i);
 
                        // Takes the string's ISO-8859-1 bytes and decodes them again as UTF-8,
                        // which restores text that was first read with the wrong charset.
                        String name = new String(c.getString("name").getBytes("ISO-8859-1"), "UTF-8");
                        String id  = new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8");
                     
 
                        onvan[i]=name;
                       // id must be numeric text; "3", for example, becomes 3.
                       ides[i]=Integer.parseInt(id);
                    }
                    
                } catch (JSONException | UnsupportedEncodingException e) {
                	// On any error the spinner gets no adapter, its selection stays at -1, and the
                	// send button then only shows the problem toast.
                	goterr=true;
                }
            } else {
            	goterr=true;
            }
 
            return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// isCancelled is true only if cancel was called on the task, not when the dialog is
			// dismissed.
			if (!isCancelled() && !goterr) {
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
		                Contactus.this, R.layout.spinner_item,onvan);
				part.setAdapter(spinnerArrayAdapter);
				
				Bundle bundle = getIntent().getExtras();
			    if (bundle != null) {
			    	if(bundle.getString("Contactus")!=null){
			    		// A "Contactus" extra preselects position 5, the sixth department, which
			    		// requires at least six entries in the list.
			    		part.setSelection(5);
			    	}
			    }
			}
		}
	}
}
