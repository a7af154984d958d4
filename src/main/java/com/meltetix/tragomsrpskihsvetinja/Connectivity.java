/*
 * Answers whether the device's active network is connected and of a given type, with the Wi-Fi and
 * mobile checks both going through one private helper that asks ConnectivityManager afresh on each
 * call.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the active network is connected, and whether it is Wi-Fi or mobile data.
 */
public class Connectivity {

	public static boolean isConnectedWifi(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isConnectedMobile(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False with no active network, with one not yet connected, or with one of another type,
		// so Wi-Fi and mobile can never both be true for the same moment.
		return (info != null) && info.isConnected() && (info.getType() == type);
	}
}
