/*
 * Handles a push broadcast whose com.parse.Data extra holds an alert JSON string whose data object
 * carries what, uid, adid, dates, name and onvan. When uid matches the stored setting, the message
 * is saved through DatabaseHandler with all those fields. It then posts a notification that opens
 * FistActiivty with the text as the "msg" extra, and plays the default notification sound. Parse
 * failures are printed and the message is otherwise ignored.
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

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Msg_notification extends BroadcastReceiver {
	JSONArray contacts = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extra = intent.getExtras();

		if (extra != null) {
			String json = extra.getString("com.parse.Data");
			try {
				JSONObject jObject = new JSONObject(json);
				String data = jObject.getString("alert");
				// The alert field is itself a JSON string, so it is parsed a second time to reach
				// the data object.
				JSONObject jObj = new JSONObject(data);
				JSONObject subObj = jObj.getJSONObject("data");
				JSONObject data3 = new JSONObject(json);
				String msg = subObj.getString("what");
				String uid = subObj.getString("uid");
				String adid = subObj.getString("adid");
				String dates = subObj.getString("dates");
				String name = subObj.getString("name");
				String onvan = subObj.getString("onvan");
				CharSequence contentTitle = "پیام جدید";
				SharedPreferences settings = context.getSharedPreferences("settings", 0);
				// A non-numeric uid throws NumberFormatException, which the JSONException handler
				// below does not catch.
				if (Integer.parseInt(settings.getString("uid", "0")) == Integer.parseInt(uid)) {
					DatabaseHandler db = new DatabaseHandler(context);
					if (!db.isOpen())
						db.open();
					// Unlike the admin receiver, this stores the sender uid, adid, subject and
					// name along with the text and date.
					db.insertMsg(uid, adid, msg, onvan, name, dates, 0, "");
					db.close();

					CharSequence contentText = msg;

					final Notification cNotification = new Notification(R.drawable.ic_launcher, contentTitle.toString(), System.currentTimeMillis());
					final Intent notifyIntent = new Intent(android.content.Intent.ACTION_MAIN);
					notifyIntent.setClass(context, FistActiivty.class);
					notifyIntent.putExtra("msg", msg);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so older
					// notifications open with the newest message text.
					final PendingIntent intents = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | Notification.FLAG_AUTO_CANCEL);
					cNotification.setLatestEventInfo(context, "اطلاع رسان رادار", contentText, intents);
					Random rd = new Random();
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// A random id from 0 to 74 usually keeps messages as separate notifications,
					// but a repeated id replaces the earlier one.
					notificationManager.notify(rd.nextInt(75), cNotification);
					Uri not = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context, not);
					r.play();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
