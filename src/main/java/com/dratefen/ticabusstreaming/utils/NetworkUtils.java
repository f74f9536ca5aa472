/*
 * Reports whether the device's active network is connected, using the ConnectivityManager system
 * service; having no active network counts as not connected.
 */
package com.dratefen.ticabusstreaming.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/** true when the active network is connected. */
	public static boolean isConnected(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
