/*
 * Handles a push broadcast whose com.parse.Data extra holds a msg JSON string whose data object
 * carries what, uid and dates. Only a message whose uid matches the stored setting is acted on.
 * For that message it posts a notification that opens FistActiivty with the text as the "msg"
 * extra, then plays the default notification sound. Nothing is saved, and any exception is caught
 * and ignored.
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
import org.json.JSONObject;

public class Msg_Requests extends BroadcastReceiver {
	JSONArray contacts = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extra = intent.getExtras();

		if (extra != null) {
			String json = extra.getString("com.parse.Data");
			try {
				JSONObject jObject = new JSONObject(json);
				String data = jObject.getString("msg");
				JSONObject jObj = new JSONObject(data);
				JSONObject subObj = jObj.getJSONObject("data");
				JSONObject data3 = new JSONObject(json);
				String msg = subObj.getString("what");
				String uid = subObj.getString("uid");
				String dates = subObj.getString("dates");
				SharedPreferences settings = context.getSharedPreferences("settings", 0);
				// A non-numeric uid makes parseInt throw, and the outer catch drops the message
				// silently.
				if (Integer.parseInt(settings.getString("uid", "0")) == Integer.parseInt(uid)) {

					SharedPreferences pref = context.getSharedPreferences("settings", 0);
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					int icon = R.drawable.ic_launcher;
					long when = System.currentTimeMillis();
					Notification notification = new Notification(icon, msg, when);

					notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
					CharSequence contentTitle = "اطلاع رسان خودکار";

					CharSequence contentText = msg;

					// This is the notification that gets posted: the fixed title is its ticker
					// text, and msg is used as both its title and its body.
					final Notification cNotification = new Notification(R.drawable.ic_launcher, contentTitle.toString(), System.currentTimeMillis());
					final Intent notifyIntent = new Intent(android.content.Intent.ACTION_MAIN);
					notifyIntent.setClass(context, FistActiivty.class);
					notifyIntent.putExtra("msg", msg);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this
					// target, so every notification already showing opens with the newest "msg"
					// extra.
					final PendingIntent intents = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | Notification.FLAG_AUTO_CANCEL);
					cNotification.setLatestEventInfo(context, msg, contentText, intents);
					Random rd = new Random();
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The id is random in 0 to 74, so messages usually appear as separate entries,
					// but two that draw the same id replace one another.
					notificationManager.notify(rd.nextInt(75), cNotification);
					Uri not = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context, not);
					r.play();
				}
			} catch (Exception e) {
			}
		}
	}
}
