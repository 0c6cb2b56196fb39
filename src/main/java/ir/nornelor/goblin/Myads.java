package ir.nornelor.goblin;

import android.os.Bundle;

/** The profile's "my ads" tab: Fragment_C listing the user's general ads. */
public class Myads extends Fragment_C {
	public Myads() {
		Bundle bundle = new Bundle();
		bundle.putString("baraye", "myads");
		bundle.putString("for", "omu");
		setArguments(bundle);
	}
}
