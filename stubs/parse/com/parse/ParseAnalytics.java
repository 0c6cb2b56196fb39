// Stand-in for the Parse SDK's analytics (no Parse server here): app opens are not reported.
package com.parse;

import android.content.Intent;

public class ParseAnalytics {
	public static void trackAppOpened(Intent intent) {
	}
}
