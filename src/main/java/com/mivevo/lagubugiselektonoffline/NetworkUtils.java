/*
 * Both checks read the active NetworkInfo through AndromoApplication's context; a missing
 * ConnectivityManager or no active network counts as not connected, and isWifi also requires
 * TYPE_WIFI.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the application's context.
 */
public class NetworkUtils
{
	public static boolean isConnected()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifi()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
