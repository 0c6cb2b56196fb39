/*
 * Builds the forced-update screen in code: a message, and one button whose ACTION_VIEW intent
 * hands the download address to whatever app handles it. The screen never reads or clears
 * needUpdate itself. BackgroundTest finds the button as the second child of the content's layout.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shown while "needUpdate" is set: the app must be updated, and the new version can be downloaded. */
public class Update extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(this);
		tv.setText(Z_Farsi.Convert("نسخه جدید برنامه منتشر شده است. برای ادامه، برنامه را به روز کنید"));
		Button download = new Button(this);
		download.setText(Z_Farsi.Convert("دریافت نسخه جدید"));
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://backend.example/update.apk")));
			}
		});
		v.addView(tv);
		v.addView(download);
		setContentView(v);
	}
}
