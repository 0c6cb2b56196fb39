package ir.nornelor.goblin;

import android.content.Intent;

/**
 * Tops up the wallet by "mablagh" at the billing service. Opened from a contest ("mosabeghe" = its
 * id), a payment that went through reopens that contest.
 */
public class Payit2 extends Payit {
	@Override
	String payQuery() {
		return "id=0&sku=sharj&mablagh=" + extras.getString("mablagh");
	}

	@Override
	void unpaid() {
	}

	@Override
	void done(boolean ok) {
		if (ok && extras.getInt("mosabeghe") > 0) {
			Intent in = new Intent(this, Mosabeghe.class);
			in.putExtra("id", String.valueOf(extras.getInt("mosabeghe")));
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	}
}
