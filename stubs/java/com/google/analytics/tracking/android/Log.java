// Stand-in for Google Analytics for Android v2 (its Log helper): writes to the Android log.
package com.google.analytics.tracking.android;

public final class Log {

	private static final String TAG = "GAV2";

	private Log() {
	}

	public static void d(String message) {
		android.util.Log.d(TAG, message);
	}
}
