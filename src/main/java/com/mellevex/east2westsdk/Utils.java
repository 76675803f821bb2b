/*
 * Supplies three helpers: reading an asset file as text, posting a URL-encoded form over HTTP, and
 * reading the device's ANDROID_ID. Both getAssets and httpPost decode their bytes through readAll.
 * Each of them catches any failure, logs it under "e2w" and returns a fallback value (null or "")
 * instead of throwing.
 */
package com.mellevex.east2westsdk;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Utils {

	/**
	 * The asset's text, or null when it can't be read.
	 */
	public static String getAssets(Context context, String fileName) {
		try (InputStream in = context.getAssets().open(fileName)) {
			return readAll(in);
		} catch (Exception e) {
			Logger.LOGE("getAssets " + fileName + " error[" + e + "]", true);
			return null;
		}
	}

	/**
	 * Posts cv as a UTF-8 form (a null value is sent empty) and returns the reply's body, or ""
	 * when the request fails.
	 */
	public static String httpPost(String url, ContentValues cv) {
		// Declared outside the try so that the finally block can disconnect even when the write or
		// the read throws.
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, Object> entry : cv.valueSet()) {
				Object value = entry.getValue();
				// The "&" goes only before the second and later pairs. For example, a=1 with b="x
				// y" gives "a=1&b=x+y", because URLEncoder turns a space into "+", and a null
				// value gives "b=".
				form.append(form.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// For an error status such as 404, HttpURLConnection's getInputStream throws, so the
			// catch below returns "" and no error body is read.
			try (InputStream in = conn.getInputStream()) {
				return readAll(in);
			}
		} catch (Exception e) {
			Logger.LOGE("httpPost " + url + " error[" + e + "]", true);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Gathers every 4096-byte chunk before decoding, so a UTF-8 character that spans two chunks is
	 * still decoded whole.
	 */
	private static String readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}
}
