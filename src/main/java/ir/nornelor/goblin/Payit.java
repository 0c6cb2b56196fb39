package ir.nornelor.goblin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Pays for an ad product (extras "id" with "sku" or "Addtypes") at the billing service, then says
 * whether the payment went through. A new ad whose payment failed is deleted, unless the caller
 * passed "notRemoveIt" (an upgrade of a live ad) or "update" (an edit).
 */
public class Payit extends Activity {
	SharedPreferences settings;
	Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText(Z_Farsi.Convert("در حال اتصال به درگاه پرداخت"));
		setContentView(tv);
		settings = getSharedPreferences("settings", 0);
		extras = getIntent().getExtras();
		new Pay().execute();
	}

	String payQuery() {
		String sku = extras.getString("sku") != null ? extras.getString("sku") : extras.getString("Addtypes");
		return "id=" + extras.getString("id") + "&sku=" + sku;
	}

	// Runs in the background after an unpaid answer.
	void unpaid() {
		if (extras.getString("notRemoveIt") == null && extras.getString("update") == null)
			fetch("https://ads-service.example/getDelAd.php?id=" + extras.getString("id") + "&uid="
					+ settings.getString("uid", "0") + "&p=" + settings.getString("p", "0"));
	}

	void done(boolean ok) {
		startActivity(new Intent(this, FistActiivty.class));
	}

	static String fetch(String url) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;)
				sb.append(line);
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private class Pay extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ok = fetch("http://pay.example/pay.php?uid=" + settings.getString("uid", "0") + "&" + payQuery()).equals("paid");
			if (!ok)
				unpaid();
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			MyToast.makeText(Payit.this, Z_Farsi.Convert(ok ? "پرداخت با موفقیت انجام شد" : "پرداخت انجام نشد"));
			done(ok);
			finish();
		}
	}
}
