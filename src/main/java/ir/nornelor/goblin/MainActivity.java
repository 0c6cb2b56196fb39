/*
 * Acts as a splash screen. It starts Services when a network is available, waits, then opens
 * either FistActiivty or Welcome, and finishes itself so Back does not return here.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start the background service when the network is available
		if (NetworkAvailable.isNetworkAvailable(this)) {
			Intent mServiceIntent = new Intent(this, Services.class);
			startService(mServiceIntent);
		}
		final SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		final int delay;
		// The three listed usernames get a 1 ms delay; every other user waits 1500 ms.
		if (settings.getString("username", "").equals("user_alpha") || settings.getString("username", "")
				.equals("user_beta") || settings.getString("username", "").equals("user_gamma")) {
			delay = 1;
		} else {
			delay = 1500;
		}

		final SharedPreferences version = getSharedPreferences("version", Context.MODE_PRIVATE);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent mInHome;
				// FistActiivty opens only when firstTimes is false and the version key "1" is no
				// longer 1. Otherwise Welcome opens and "1" is set to 2. For example, a fresh
				// install reads the default 1 and lands on Welcome.
				if (!settings.getBoolean("firstTimes", true) && version.getInt("1", 1) != 1) {
					mInHome = new Intent(MainActivity.this, FistActiivty.class);
				} else {
					mInHome = new Intent(MainActivity.this, Welcome.class);
					Editor pref = version.edit();
					pref.putInt("1", 2);
					pref.commit();
				}
				startActivity(mInHome);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
		}, delay);
	}

}
