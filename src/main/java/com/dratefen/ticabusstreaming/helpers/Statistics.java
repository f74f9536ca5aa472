/*
 * Sends one statistics record to the server as a GET to /app/statistics.php on the server address
 * stored in preferences, on its own thread; callers should use start, because calling run directly
 * blocks them. The type becomes the type parameter, and each value becomes a repeated v parameter
 * in the given order; failures and non-200 answers are only logged.
 */
package com.dratefen.ticabusstreaming.helpers;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Sends one statistics record (its type and values, in order) to the server in the background.
 * Failures are only logged.
 */
public class Statistics extends Thread {

	private static final String TAG = "Statistics";

	private final Context mContext;
	private final String mType;
	private final String[] mValues;

	public Statistics(Context c, String type, String... values) {
		mContext = c;
		mType = type;
		mValues = values;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			StringBuilder url = new StringBuilder(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, mContext))
					.append("/app/statistics.php?type=").append(URLEncoder.encode(mType, "UTF-8"));
			for (String v : mValues)
				url.append("&v=").append(URLEncoder.encode(v == null ? "" : v, "UTF-8"));
			conn = Utils.openHttpConnection(url.toString(), mContext);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				Log.e(TAG, "server answered " + conn.getResponseCode());
		} catch (Exception e) {
			Log.e(TAG, "run " + e);
		} finally {
			// The connection is closed whether the request succeeded, got a non-200 answer or
			// threw.
			if (conn != null)
				conn.disconnect();
		}
	}
}
