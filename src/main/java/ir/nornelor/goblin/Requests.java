/*
 * Builds its view in code, with no layout file: a vertical LinearLayout holding two buttons. Each
 * tap only starts an activity. The fragment keeps no state of its own, so nothing carries from one
 * tap to the next.
 */
package ir.nornelor.goblin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/** The profile's radar-notifier tab: save a new search (Request_new) or list the ads that match the saved ones. */
public class Requests extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout v = new LinearLayout(getActivity());
		v.setOrientation(LinearLayout.VERTICAL);
		Button newRequest = new Button(getActivity());
		newRequest.setText(Z_Farsi.Convert("ثبت درخواست جدید"));
		newRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request_new is started with no extras, so it always opens blank.
				startActivity(new Intent(getActivity(), Request_new.class));
			}
		});
		Button matches = new Button(getActivity());
		matches.setText(Z_Farsi.Convert("آگهی های مطابق درخواست های من"));
		matches.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same Ads start, with "for" set to "requests", is what BackgroundTest's radar
				// push leads to.
				Intent in = new Intent(getActivity(), Ads.class);
				in.putExtra("for", "requests");
				startActivity(in);
			}
		});
		v.addView(newRequest);
		v.addView(matches);
		return v;
	}
}
