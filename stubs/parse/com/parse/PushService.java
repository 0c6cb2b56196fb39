// Stand-in for the Parse SDK's push service (no push server here): pushes reach the app's
// receivers as broadcasts carrying "com.parse.Data", so there is no callback to keep.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}
}
