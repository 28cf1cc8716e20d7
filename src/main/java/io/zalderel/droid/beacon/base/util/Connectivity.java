package io.zalderel.droid.beacon.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Describes the active network for the networking logs, e.g. "WIFI", "MOBILE (LTE)" or "NONE".
 */
public class Connectivity {

	@SuppressWarnings("deprecation")
	public static String getNetworkConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		String subtype = info.getSubtypeName();
		return info.getTypeName() + (subtype == null || subtype.isEmpty() ? "" : " (" + subtype + ")");
	}
}
