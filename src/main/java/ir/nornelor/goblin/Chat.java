/*
 * Runs one chat screen between the signed-in user and a partner, backed by a local DatabaseHandler
 * store. onCreate reads the partner from the intent, opens the store and builds the action bar. It
 * then starts a one-second Timer that launches a GetData poll on the UI thread whenever the
 * previous poll has finished. GetData saves fetched messages into the store and updates the
 * blocked state. postdata first writes an outgoing message to the store and refreshes the list,
 * then posts it to the server. block asks the server to toggle blocking of the partner, and the
 * getListMessages adapter re-queries the store after any change.
 */
package ir.nornelor.goblin;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends DrawerActivity{
	EditText msg;ProgressDialog pDialog;
	ImageView bt;DatabaseHandler db;String userNamechatTo,usernameFrom;Cursor cursor;
	/**
	 * block is written by GetData on a background thread and read on the UI thread by
	 * GetData.onPostExecute and by actionbar() to pick the toggle label.
	 */
	ListView lv;getListMessages adapter;Boolean block;TextView tvblocking;
	/**
	 * poll keeps the latest GetData so the timer can tell whether a poll is still running.
	 */
	Typeface typeface;Timer timer;SharedPreferences settings;GetData poll;

	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatbox);
		
		// block must be set before actionbar() reads it to choose the initial label of the
		// blocking toggle.
		block=false;
		declare();
		actionbar();
		// The partner name comes from the "username" extra; if that is empty, the same key is read
		// again through getStringExtra.
		userNamechatTo=getIntent().getExtras().getString("username");
		
		if(userNamechatTo.length()<=0){
			userNamechatTo=getIntent().getStringExtra("username");
		}
		// usernameFrom is the signed-in user from the settings preferences, or "" when none is
		// stored.
		usernameFrom=settings.getString("username", "");
		settings=getSharedPreferences("settings", 0);
		SharedPreferences.Editor pref=settings.edit();
		// The partner is stored under noNotificationFrom while this screen is open; onStop writes
		// "0" back to the same key.
		pref.putString("noNotificationFrom",userNamechatTo);
		pref.commit();
		
		bt.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
			// An empty input field sends nothing.
			if (msg.getText().length()>0){
				 // From Honeycomb on, plain execute() runs tasks one at a time, so the send goes
				 // to the thread pool and does not queue behind the polling task; older releases
				 // already ran execute() tasks in parallel.
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    new postdata(msg.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new postdata(msg.getText().toString()).execute();
					}
			      }
				 
			}
		});
		
		timer=new Timer();
		// TimerTask runs on the Timer's own thread, but an AsyncTask must be created and started
		// on the UI thread, hence runOnUiThread.
		timer.scheduleAtFixedRate(new TimerTask(){ public void run() {
			runOnUiThread(new Runnable(){ public void run() {
				if(poll==null || poll.getStatus()==AsyncTask.Status.FINISHED)
					poll=(GetData) new GetData().execute();
			}});
			}
		}, 0, 1000);// poll every second, a poll still running skips the tick
		
		
		// The list shows every stored message between the two users, fetched in one cursor that
		// the adapter wraps.
		cursor=db.getAllMessages(userNamechatTo,usernameFrom);
		adapter=new getListMessages(this,cursor);
		lv.setAdapter(adapter);
		db.makeAllChatReaded();
	  }
	  
	  private void declare(){
		  
		  // Opening a chat clears every notification this app has posted.
		  NotificationManager notifies=(NotificationManager) getSystemService(
				  Context.NOTIFICATION_SERVICE);
		  notifies.cancelAll();
		  settings=getSharedPreferences("settings", 0);
		  SharedPreferences.Editor pref=settings.edit();
          pref.putBoolean("chatNotification",true);
          pref.commit();
         
		bt=(ImageView) findViewById(R.id.send_button);
		typeface=Typeface.createFromAsset(getAssets(),"yekan.ttf");
		msg=(EditText) findViewById(R.id.enter_message);
		msg.setTypeface(typeface);
		lv=(ListView) findViewById(R.id.list);
		db=new DatabaseHandler(this);
		// The handler is opened only if it is not open yet; GetData and postdata repeat this check
		// before writing.
		if(!db.isOpen())
			 db.open();
	 }
	  
	  @Override
		protected void onDestroy() {
			super.onDestroy();
			// Closing the store on destroy; any exception from close is ignored.
			try{
			if(db.isOpen())
				db.close();
			}catch(Exception e){
				
			}
		}
	  private void actionbar(){
	
		  ActionBar actionBar=getSupportActionBar();
			// The custom action bar is inflated without a parent and attached later by
			// setCustomView.
			View mCustomView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar, null);
			ImageView nDrawer = (ImageView)mCustomView.findViewById(R.id.imageView4);
			nDrawer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both the drawer icon and the logo open the navigation drawer.
					DrawerActivity.open();
				}
			});
			ImageView imglogo = (ImageView)mCustomView.findViewById(R.id.imglogo);
			imglogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerActivity.open();
				}
			});

			ImageView imgding = (ImageView)mCustomView.findViewById(R.id.imgding);
			imgding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.ding(Chat.this);
				}
			});

			EditText text = (EditText)mCustomView.findViewById(R.id.editText1);
			ImageView search = (ImageView)mCustomView.findViewById(R.id.imgsearch);
			TextView titlebar = (TextView)mCustomView.findViewById(R.id.textVieww1);
			titlebar.setTypeface(typeface, Typeface.BOLD);
			titlebar.setText(Z_Farsi.Convert("\u06af\u0641\u062a\u06af\u0648"));
			TextView imgdelchat = (TextView)mCustomView.findViewById(R.id.imgdelchat);

			imgdelchat.setText(Z_Farsi.Convert("\u062d\u0630\u0641"));
			imgdelchat.setTypeface(typeface);
			imgdelchat.setVisibility(View.VISIBLE);
			
			imgdelchat.setOnClickListener(new View.OnClickListener(){		
				@Override
				public void onClick(View v) {
					// Confirmation dialog: the positive button deletes the stored conversation
					// with this partner, opens Chat_list and finishes this screen; the negative
					// button only closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(Chat.this);
					builder.setMessage(Z_Farsi.Convert("\u0622\u06cc\u0627 \u0627\u0632 \u062d\u0630\u0641 \u0627\u06cc\u0646 \u06af\u0641\u062a\u06af\u0648 \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f")).setPositiveButton(Z_Farsi.Convert("\u0628\u0644\u0647"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							  db.removeChat(userNamechatTo, usernameFrom);
							  startActivity(new Intent(Chat.this,Chat_list.class));
							finish();
						}
					});
					builder.setNegativeButton(Z_Farsi.Convert("\u0646\u0647"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.show();
					// The dialog's message view exists only once the dialog is shown, so its
					// gravity and typeface are set after show().
					TextView messageText = (TextView)alert.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.RIGHT);
					messageText.setTypeface(typeface);
				}
			});
			tvblocking = (TextView)mCustomView.findViewById(R.id.blocking);
			tvblocking.setTypeface(typeface);
			tvblocking.setVisibility(View.VISIBLE);
			// The initial label depends on block, which is false at this point;
			// GetData.onPostExecute relabels the toggle after every poll.
			if(block)
			tvblocking.setText(Z_Farsi.Convert("\u0628\u0644\u0627\u06a9 \u06a9\u0631\u062f\u0646"));
			else
			tvblocking.setText(Z_Farsi.Convert("\u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u06cc \u0628\u0644\u0627\u06a9"));
			tvblocking.setTypeface(typeface);
			tvblocking.setOnClickListener(new View.OnClickListener(){		
				@Override
				public void onClick(View v) {
					// Each tap starts a new block task for the current partner; the server's reply
					// tells whether the partner was blocked or removed from the blocked list.
					new block(userNamechatTo).execute();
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
	   protected void onStop()
	   {
	      super.onStop();
	     
	       // Leaving the screen starts Services_chat.
	       Intent ChatServiceIntent = new Intent(this, Services_chat.class);
		   startService(ChatServiceIntent);
		   
		   if(timer!=null){
			   
		   }
	       // Cancelling the timer stops further polls; a poll already started still runs to its
	       // end.
	       timer.cancel();
	      
	      // The screen finishes on stop, so returning to the chat runs onCreate again and restarts
	      // polling.
	      finish();
	      settings=getSharedPreferences("settings",0);
	      SharedPreferences.Editor pref=settings.edit();
	      pref.putString("noNotificationFrom", "0");
	      pref.commit();
	   }
	
	  /**
	   * One poll of the server for unread messages from the partner; a new instance is made each
	   * tick because an AsyncTask can run only once.
	   */
	  public class GetData extends AsyncTask<Void, Void, Void> {
		 
			    private static final String TAG_CONTACTS = "contacts";
			    JSONArray contacts = null;
				 
			    @Override
			    protected Void doInBackground(Void... arg0) {
			        // Creating service handler class instance
			    	try{
			        Spots_tab1_json sh = new Spots_tab1_json();
			        // Making a request to url and getting response
			        String jsonStr = sh.makeServiceCall("https://chat-server.example/getUnreadChat2.php?userFrom="+usernameFrom+"&userTo="+userNamechatTo+"&uid="+settings.getString("uid", "0"), Spots_tab1_json.GET);
			        
			       // Any response containing "userIsBlocked" marks the chat blocked and skips
			       // parsing; otherwise the body must be a JSON object with a "contacts" array.
			       if(jsonStr.contains("userIsBlocked"))
			    	   block=true;
			       else{
			    	   block=false;
			        if (jsonStr != null) {
			            try {
			                    
			            	 JSONObject jsonObj = new JSONObject(jsonStr);
			                // Getting JSON Array node
			                    contacts = jsonObj.getJSONArray(TAG_CONTACTS);
			                    
			                    // looping through All Contacts
			                    for (int i = 0; i < contacts.length(); i++) {
			                        JSONObject c = contacts.getJSONObject(i);
			                        
			                        // Re-encoding as ISO-8859-1 recovers the raw bytes, which are
			                        // then decoded as UTF-8, so two Latin-1 characters that form
			                        // one UTF-8 sequence become one character; apostrophes are
			                        // dropped before storing.
			                        String msg = new String(c.getString("msg").getBytes("ISO-8859-1"), "UTF-8").replace("'", "");
			                        String date= new String(c.getString("date").getBytes("ISO-8859-1"), "UTF-8");
			                	
			                	if(!db.isOpen())
			    				db.open();
			                	// The partner is passed before the signed-in user, the reverse of
			                	// postdata's order, so received and sent rows differ in the column
			                	// bindView checks.
			                	db.insertChat(msg, date, userNamechatTo,usernameFrom);
			                        
			                    }
			                
			            } catch (JSONException e) {
			            	
			            } catch (UnsupportedEncodingException e) {
						
			            }
			        	}
			       }
			            
			       
			    	}catch(Exception e){
			    		
			    	}
			        return null;
			    }
			 
			    @Override
			    protected void onPostExecute(Void result) {
			        super.onPostExecute(result);
			        
			       // A blocked chat disables the input field, and the toggle label is swapped to
			       // match the new state.
			       if(block){
			    	   msg.setEnabled(false);
			    	   tvblocking.setText(Z_Farsi.Convert("\u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u06cc \u0628\u0644\u0627\u06a9"));
			       }
			       else{
			    	   msg.setEnabled(true);
			    	   tvblocking.setText(Z_Farsi.Convert("\u0628\u0644\u0627\u06a9 \u06a9\u0631\u062f\u0646"));
			       }
			    	
			    	// The list is refreshed only when this poll stored at least one message.
			    	if(contacts!=null)
			    	if(contacts.length()>0){
			    		adapter.updateUI();
			    	// Posting the scroll to the list lets it lay out the new rows first, so the
			    	// selection lands on the real last row.
			    	lv.post(new Runnable() {
				        @Override
				        public void run() {
				            // Select the last row so it will scroll into view...
				            lv.setSelection(lv.getCount() - 1);
				        }
				    });
			    	}
			    	
			    
			    	
			    }
			}
	  
	  public class block extends AsyncTask<Void, String, String> {
			String username;
			   Boolean goterror=false;
				public block(String userNamechat) {
					this.username=userNamechat;
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// The dialog is kept in the activity field pDialog and cannot be cancelled, so
					// input is held until the request ends.
					pDialog = new ProgressDialog(Chat.this);
					pDialog.setMessage(Z_Farsi.Convert(getString(R.string.wait)));
					pDialog.setCancelable(false);
					pDialog.show();
				}

				@Override
				protected String doInBackground(Void... arg0) {
					HttpClient client = new DefaultHttpClient();
					// GET request naming the partner, with uid and p from settings, each
					// defaulting to "0".
					HttpGet request = new HttpGet("https://chat-server.example/getBlockUser.php?us="+username+"&uid="
				    + settings.getString("uid", "0")+"&p="+settings.getString("p", "0"));
					String responsed = null;
					try {
						request.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
						request.setHeader("Cache-Control", "no-store");
						HttpResponse response = client.execute(request);
						response.setHeader("Cache-Control",
								"no-cache, no-store, must-revalidate");
						response.setHeader("Pragma", "no-cache"); // HTTP 1.0.

						// The body is read line by line and joined without line breaks.
						InputStream in = response.getEntity().getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in));
						StringBuilder str = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							str.append(line);
						}
						in.close();
						return str.toString();
					} catch (Exception e) {
						// On any failure goterror is set and null is returned.
						goterror=true;
					}
					return responsed;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);;
					if(pDialog!=null)
					if(pDialog.isShowing()) pDialog.dismiss();
					// "ok" and "removed" each show their own toast; any other successful body
					// shows nothing; a failure shows the generic problem message.
					if(result!=null && !goterror){
						if(result.equals("ok")){
							MyToast.makeText(Chat.this, Z_Farsi.Convert("\u06a9\u0627\u0631\u0628\u0631 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0645\u0633\u062f\u0648\u062f \u0634\u062f"));
						}else if(result.equals("removed")){
							MyToast.makeText(Chat.this, Z_Farsi.Convert("\u06a9\u0627\u0631\u0628\u0631 \u0627\u0632 \u06a9\u0627\u0631\u0628\u0631\u0627\u0646 \u0645\u0633\u062f\u0648\u062f \u0634\u062f\u0647 \u062d\u0630\u0641 \u0634\u062f"));
						}
						
					}else{
						MyToast.makeText(Chat.this, Z_Farsi.Convert(getString(R.string.problem)));
					}
				}
		  }
	 
	
	/**
	 * Cursor adapter over the stored conversation; column 1 is the text, 2 the date, and 3 is
	 * compared with usernameFrom to choose the side.
	 */
	public class getListMessages extends CursorAdapter {
			
		public getListMessages(Context context, Cursor c) {
				super(context, c);
		}
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				
				LayoutInflater inflater = 
			               (LayoutInflater) context.getSystemService(
			                  Context.LAYOUT_INFLATER_SERVICE);
				
				View row=inflater.inflate( R.layout.chat_row,parent,false);
				
				// The holder is cached in the row's tag so bindView does no view lookups on
				// recycled rows.
				ViewHolder holder=new ViewHolder(row);
				
				row.setTag(holder);
				
				return(row);
			}

			public class ViewHolder {
				TextView tvMsg;
				TextView tvDates;
				LinearLayout ln;
				public ViewHolder(View row) {
					
					tvMsg = (TextView)row.findViewById(R.id.tvmsg);
					tvDates = (TextView)row.findViewById(R.id.tvdates);
					ln=(LinearLayout) row.findViewById(R.id.msgfrom);
					
				}
			}
			
			private void updateUI(){
				// Re-queries the whole conversation and swaps the new cursor in; called after each
				// poll that stored messages and after each send.
				swapCursor(db.getAllMessages(userNamechatTo, usernameFrom));
				notifyDataSetChanged();
			}
			@Override
			public void bindView(View v, Context context, Cursor c) {
				ViewHolder holder=(ViewHolder)v.getTag();
				
				holder.tvMsg.setText(c.getString(1));
				holder.tvDates.setText(c.getString(2));

				// Rows whose column 3 equals the signed-in user get the student colour and left
				// gravity; all others get sabz and right gravity. Both branches set fresh layout
				// params because recycled rows may come from either side.
				if(c.getString(3).equals(usernameFrom)){//from
					holder.ln.setBackgroundColor(getResources().getColor(R.color.student));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity=Gravity.LEFT;
					holder.ln.setLayoutParams(params);
				}
				else{
					holder.ln.setBackgroundColor(getResources().getColor(R.color.sabz));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity=Gravity.RIGHT;
					holder.ln.setLayoutParams(params);
				}
			}
			
			
	}
	
	/**
	 * Sends one message: msg2 holds the text captured at click time and goes to the server, while
	 * onPreExecute stores the field's current text locally.
	 */
	private class postdata extends AsyncTask<String, String, String>
	 {Boolean goterr=false;
		 
		 String msg2;
		 public postdata(String string) {
		  msg2=string;
		 }
	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         // Only the time of day is formatted, so moving the calendar back one day does not
	         // change it; at 14:05 sdfDate is "14:05", appended to PersianDate's todayShamsi()
	         // value.
	         SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
         	Calendar cal=Calendar.getInstance();
   	      cal.add(Calendar.DATE, -1);
         		String sdfDate=sdf.format(cal.getTime());
         		PersianDate date=new PersianDate();
         try{
        	 if(!db.isOpen())
  				db.open();
        		// The message is stored and shown before the server is contacted, with the
        		// signed-in user passed first; apostrophes are removed only from this local copy.
        		db.insertChat(msg.getText().toString().replace("'", ""),date.todayShamsi()+" "+sdfDate, usernameFrom,userNamechatTo );
        		msg.setText("");
        		adapter.updateUI();
        		lv.post(new Runnable() {
			        @Override
			        public void run() {
			            // Select the last row so it will scroll into view...
			            lv.setSelection(lv.getCount() - 1);
			        }
			    });
         }catch(Exception e){
        	 
         }
	     }
	
		@Override
	    protected String doInBackground(String... params) {
	         
			String responseBody="";
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("http://chat-server.example/getChat.php?f=FLASH_KEY_PLACEHOLDER");


	        try {
	        	
	        	
	            // Add data - getting value from text field
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("message",msg2));
	            nameValuePairs.add(new BasicNameValuePair("userFrom", usernameFrom));
	            nameValuePairs.add(new BasicNameValuePair("userTo", userNamechatTo));
	            
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	            // This UTF-8 entity replaces the one set just above, so the form goes out UTF-8
	            // encoded.
	            UrlEncodedFormEntity sendentity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	            httppost.setEntity(sendentity);

	            // Make HTTP POST Request
	            HttpResponse response = httpclient.execute(httppost);
	            

	            // Assign response code to single variable
	            int responseCode = response.getStatusLine().getStatusCode();

	            // Any status other than 200 sets goterr; on 200 the body is read but only
	            // returned.
	            switch (responseCode) {
	                case HttpStatus.SC_OK:
	                    // If the Response code is 200 then extract data returned and assign to string
	                    HttpEntity entity = response.getEntity();
	                    if (entity != null){
	                        responseBody = EntityUtils.toString(entity);
	                    }
	                    break;
	                default:
	                	goterr=true;
						break;
	            }

	        } catch (Exception e) {
	        goterr=true;
	        	
	        }

	        return responseBody;
	     
	}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A toast appears only on failure; the locally stored copy of the message stays in the
			// list either way.
			if(goterr)
				MyToast.makeText(Chat.this, Z_Farsi.Convert(getString(R.string.problem)));
		}
	}
	
	
}
