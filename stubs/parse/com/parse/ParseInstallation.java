// Stand-in for the Parse SDK's installation record (no Parse server here): saving completes at once.
package com.parse;

public class ParseInstallation {
	private static final ParseInstallation CURRENT = new ParseInstallation();

	public static ParseInstallation getCurrentInstallation() {
		return CURRENT;
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(SaveCallback callback) {
		if (callback != null)
			callback.done(null);
	}
}
