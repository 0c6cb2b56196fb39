/*
 * Builds the offline screen in code, with no layout file: a message and a retry button stacked in
 * a vertical LinearLayout. A retry while still offline only shows a toast and stays. Once online,
 * it starts the screen named by the "from" extra and finishes itself, so Back does not land here
 * again.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shown when there is no network. Retry returns to the screen named by "from" once the network is back. */
public class NoInternet extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(this);
		tv.setText(Z_Farsi.Convert(getString(R.string.nointernet)));
		Button retry = new Button(this);
		retry.setText(Z_Farsi.Convert("تلاش مجدد"));
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!NetworkAvailable.isNetworkAvailable(NoInternet.this)) {
					MyToast.makeText(NoInternet.this, Z_Farsi.Convert(getString(R.string.nointernet)));
					return;
				}
				String from = getIntent().getStringExtra("from");
				// Only the exact value "NewAdd2" goes back to the new-ad form. Any other or
				// missing "from" opens home; a null extra still works because equals is called on
				// the literal.
				startActivity(new Intent(NoInternet.this, "NewAdd2".equals(from) ? NewAdd2.class : FistActiivty.class));
				finish();
			}
		});
		v.addView(tv);
		v.addView(retry);
		setContentView(v);
	}
}
