package com.mellevex.east2westsdk;

import android.util.Log;

/**
 * Logs under the tag "e2w" when show is true.
 */
public class Logger {

	private static final String TAG = "e2w";

	public static void LOGE(String msg, boolean show) {
		if (show) {
			Log.e(TAG, msg);
		}
	}

	public static void LOGI(String msg, boolean show) {
		if (show) {
			Log.i(TAG, msg);
		}
	}
}
