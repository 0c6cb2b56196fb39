/*
 * Keeps a sticky service that, for a logged-in user other than "demo_user", polls the backend for
 * unread chat messages every twenty minutes. Each poll is a GetChat task that stores the fetched
 * messages in the local database, then posts one notification for the last message of the batch
 * and plays the default notification sound. The runCode flag, shared by the service and GetChat,
 * is false while a poll is running, and onStartCommand schedules a new polling loop only while it
 * is true.
 */
package ir.nornelor.goblin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Services_chat extends Service {
	 /**
	  * True from onCreate onward except while a GetChat poll is in progress.
	  */
	 Boolean runCode =false;
	 SharedPreferences settings;
	 Boolean finished =false;
	 @Override
	 public void onCreate() {
		 
       runCode =true;
       settings = getSharedPreferences("settings", 0);
	}
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 try{
			 // Polling also needs a non-empty stored username that is not "demo_user"; otherwise
			 // this start schedules nothing, though the service stays sticky.
			 if(runCode && NetworkAvailable.isNetworkAvailable(this) && settings.getString("username", "").length()>0
					 && !settings.getString("username", "").equals("demo_user"))
			 {
				 final Handler handler = new Handler();
				 // polls for unread chats every 20 minutes
				 Runnable r = new Runnable() {
					 @Override
					 public void run() {
						 new GetChat().execute();
						 // The Runnable reposts itself, so it repeats every 1200000 ms (20
						 // minutes) on this thread's looper; the first poll also waits 20 minutes
						 // after the start.
						 handler.postDelayed(this, 1200000L);
					 }
				 };
				 handler.postDelayed(r, 1200000L);
			 }
		 }catch(Exception e)
		 {}
		 // START_STICKY has the system recreate the service after killing it; onStartCommand then
		 // runs again and schedules a new loop if the conditions hold.
		 return Service.START_STICKY;
	 }
	 
	 @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }


	


	/**
	 * One poll: fetch unread chats for the stored username and uid, save them, then notify.
	 */
	public class GetChat extends AsyncTask<Void, Void, Void> {
	    SharedPreferences settings;
		private static final String TAG_CONTACTS = "contacts";

		DatabaseHandler db;
		JSONArray contacts = null;
		Random rd;
		long when;
		int chatId =0;
		int icon =0;
		String alarmText="";
		String titles="";
		String usernameFrom="";
		String msg="";
		/**
		 * Username whose messages never raise a notification; "0" when unset.
		 */
		String noNotificationFrom="";
	
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			settings = getSharedPreferences("settings", 0);
			db = new DatabaseHandler(Services_chat.this);
		    if(!db.isOpen())
		    	db.open();
		    
		    // Cleared for the length of the poll, so a start that arrives meanwhile does not add a
		    // second loop; onPostExecute sets it back.
		    runCode =false;
		    
		    noNotificationFrom = settings.getString("noNotificationFrom", "0");
			
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			Spots_tab1_json sh = new Spots_tab1_json();
 
			// Making a request to url and getting response
			
			String jsonStr = sh.makeServiceCall("https://backend.example/getUnreadChat2.php?userTo=" + settings.getString("username", "").trim().replace(" ", "")+ "&uid=" + settings.getString("uid", "0").trim(), Spots_tab1_json.GET);
 
				if(jsonStr!=null)
				{
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						contacts = jsonObj.getJSONArray(TAG_CONTACTS);
						// msg, usernameFrom and chatId are overwritten for each element, so after
						// the loop they describe the last message, which is the one notified.
						for (int i = 0; i < contacts.length(); i++) {
							JSONObject c = contacts.getJSONObject(i);
							
							msg = new String(c.getString("msg").getBytes("ISO-8859-1"), "UTF-8");
							usernameFrom = new String(c.getString("from").getBytes("ISO-8859-1"), "UTF-8");
							chatId = Integer.parseInt(new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8"));
							// A non-numeric id throws, and because the catch is outside the loop,
							// the remaining messages are not processed.
							db.insertUnreadChat(chatId);							
							db.insertChat(msg, "", usernameFrom,settings.getString("username", ""));
							
							}
						
						} catch (Exception e) {}
					 
				}
				
			
			return null;
		}
 
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			
runCode=true;
			if(contacts!=null&&contacts.length()>0)
			{
				try{
					if(contacts.length()>0){
						NotificationManager notifies2 = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
						// All of this app's notifications are cancelled first, so a poll leaves at
						// most one chat notification showing.
						notifies2.cancelAll();
						// A notification is shown only if the last message contains at least one
						// of these characters and its sender differs from noNotificationFrom; for
						// example a message of "a" qualifies.
						if((msg.contains("ا") ||
								msg.contains("ت") ||
								msg.contains("ی") ||
								msg.contains("1") ||
								msg.contains("4") ||
								msg.contains("7") ||
								msg.contains("0") ||
								msg.contains("س") ||
								msg.contains("t") ||
								msg.contains("a") ||
								msg.contains("ز") ||
								msg.contains("c") ||
								msg.contains("e") ||
								msg.contains("ه") 
								)
								
								&& !noNotificationFrom.trim().equals(usernameFrom.trim()))
							{
							rd = new Random();
						
							 icon = R.drawable.ic_launcher;
							NotificationManager notifies = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
							
							
						 
							Intent notifyIntent = new Intent(Services_chat.this, Chat.class);
							notifyIntent.putExtra("username", usernameFrom);
							// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
							// replaces its username extra, so a tap opens Chat for the latest
							// sender.
							PendingIntent pendingintent = PendingIntent.getActivity(Services_chat.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							when = System.currentTimeMillis();
							Notification notification = new Notification(icon,msg,when);
							notification.setLatestEventInfo(Services_chat.this,Z_Farsi.Convert("گفنگوی جدید")
									,msg, pendingintent);
						 // The chat id doubles as the notification id.
						 notifies.notify(chatId,notification);

									Uri not = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						
									Ringtone r = RingtoneManager.getRingtone(
											getApplicationContext(), not);
									r.play();
							
						}
					
					}
				}catch(Exception e){}
			}
			
		}

		
	}

    /**
     * Called once the service is no longer needed
     */
    @Override
    public void onDestroy() {
    	runCode =false;
        super.onDestroy();
    }
}
