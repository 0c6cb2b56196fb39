/*
 * Turns a push broadcast into a system notification. onReceive reads the com.parse.Data extra,
 * parses its msg field as a second JSON document, and takes what, img, link and onvan from its
 * data object. Any missing key raises JSONException, and then no notification is posted.
 * sendNotification downloads the img picture in the background and then, on the UI thread, posts a
 * notification whose tap opens link with ACTION_VIEW.
 */
package ir.nornelor.goblin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkNotification extends BroadcastReceiver {

	JSONArray contacts = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String js = extras.getString("com.parse.Data");
			try {
				JSONObject obj = new JSONObject(js);
				String msg = obj.getString("msg");

				// msg holds JSON text, so it is parsed a second time before data can be read.
				JSONObject subObj = new JSONObject(msg);
				JSONObject user_feed = subObj.getJSONObject("data");

				new JSONObject(js);
				String what = user_feed.getString("what");
				String img = user_feed.getString("img");
				String link = user_feed.getString("link");
				String onvan = user_feed.getString("onvan");

				new sendNotification(what, img, link, onvan, context).execute();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		
	}

	private class sendNotification extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Filled by doInBackground. That method returns null, so onPostExecute reads this field
		 * rather than its argument.
		 */
		Bitmap remote_picture = null;
		String msg;
		String img;
		String link;
		String onvan;
		Context ctx;
		String data;

		public sendNotification(String what, String img, String link, String onvan, Context context) {
			this.msg = what;
			this.img = img;
			this.link = link;
			this.onvan = onvan;
			this.ctx = context;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				URL url = new URL(img);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// On an IOException, remote_picture stays null and is still passed to
				// setLargeIcon.
				remote_picture = BitmapFactory.decodeStream(input);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			final NotificationManager notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(link));
			// With request code 0 and FLAG_CANCEL_CURRENT, any earlier pending intent is replaced,
			// so a tap opens the latest link.
			PendingIntent pending = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			Notification myNotification = new NotificationCompat.Builder(ctx)
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(false)
					.setLargeIcon(remote_picture)
					.setContentTitle(onvan)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg)
					.setContentIntent(pending).build();

			// A fixed id means each new notification replaces the previous one instead of
			// stacking.
			int notificationId = 1;
			notificationManager.notify(notificationId, myNotification);
		}
	}

}
