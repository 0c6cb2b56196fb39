/*
 * Handles a push broadcast whose com.parse.Data extra is JSON with a msg field, which is itself a
 * JSON string whose data object holds what, uid and dates. A message addressed to "all", or to the
 * numeric uid stored in settings, is saved through DatabaseHandler. After saving, it raises an
 * ongoing notification that opens Msgrow and plays the default notification sound, unless
 * firstTimes is still true. Any exception from parsing, lookup or delivery is caught and ignored.
 */
package ir.nornelor.goblin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class Msg_Admin extends BroadcastReceiver {
	JSONArray contacts = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extra = intent.getExtras();

		if (extra != null) {
			String json = extra.getString("com.parse.Data");
			try {
				// The payload is parsed twice: once for the outer object, and again for the msg
				// string it carries.
				JSONObject jObject = new JSONObject(json);
				String data = jObject.getString("msg");
				JSONObject jObj = new JSONObject(data);
				JSONObject subObj = jObj.getJSONObject("data");
				JSONObject data3 = new JSONObject(json);
				String msg = subObj.getString("what");
				String uid = subObj.getString("uid");
				String dates = subObj.getString("dates");

				SharedPreferences settings = context.getSharedPreferences("settings", 0);
				// "all" is matched as literal text first, and any other value is compared with the
				// stored uid as a number.
				if (uid.equals("all")) {
					DatabaseHandler db = new DatabaseHandler(context);
					if (!db.isOpen())
						db.open();
					db.insertMsg("0", "0", msg, "", "", dates, 0, "");
					db.close();
					SharedPreferences settings2 = context.getSharedPreferences("settings", 0);
					final Boolean firstTimes = settings2.getBoolean("firstTimes", true);
					// firstTimes defaults to true when it is absent, so no notification is shown
					// until that flag has been stored as false.
					if (!firstTimes) {
						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						int icon = R.drawable.ic_launcher;
						long when = System.currentTimeMillis();
						Notification notification = new Notification(icon, msg, when);

						// Ongoing and no-clear flags keep the notification in the shade until code
						// cancels it, because the user cannot swipe it away.
						notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

						CharSequence contentTitle = "پیام جدید از طرف مدیریت";

						CharSequence contentText = msg;
						Intent notificationIntent = new Intent(context, Msgrow.class);

						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

						// The fixed id 1 means each new admin message replaces the previous
						// notification instead of adding another.
						mNotificationManager.notify(1, notification);
						Uri not = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(context, not);
						r.play();
					}
				} else if (Integer.parseInt(settings.getString("uid", "0")) == Integer.parseInt(uid)) {
					DatabaseHandler db = new DatabaseHandler(context);
					if (!db.isOpen())
						db.open();
					db.insertMsg("0", "0", msg, "", "", dates, 0, "");
					db.close();
					SharedPreferences settings2 = context.getSharedPreferences("settings", 0);
					final Boolean firstTimes = settings2.getBoolean("firstTimes", true);
					if (!firstTimes) {
						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						int icon = R.drawable.ic_launcher;
						long when = System.currentTimeMillis();
						Notification notification = new Notification(icon, msg, when);

						notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

						CharSequence contentTitle = "پیام جدید از طرف مدیریت";

						CharSequence contentText = msg;
						Intent notificationIntent = new Intent(context, Msgrow.class);

						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

						mNotificationManager.notify(1, notification);
						Uri not = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(context, not);
						r.play();
					}
				}

			} catch (Exception e) {
			}
		}
	}

}
