package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * This helper class deals with all aspects of the app's network information.
 * 
 */
public class NetworkHelper {
	
	/** Timeout value for Url connections */
	public static final int TIMEOUT_URL_CONNECTION = 100000;
    
    /**
	 * Checks if a network connection is available or not
	 * 
	 * @return true, if Network Connection available
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) PMXApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all counts as offline and is logged.
		if (cm == null || cm.getActiveNetworkInfo() == null) {
			DebugLogger.w("No Internet Connection");
			return false;
		}
		// An active network that is still connecting returns false.
		return cm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Checks if Wi-Fi Connection is available or not.
	 * @return <b>true</b>, if Wi-Fi Connection connection is available.
	 * <b>false</b> otherwise.
	 */
	public static boolean isConnectedToWifi() {
		ConnectivityManager cm = (ConnectivityManager) PMXApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null) {
			// The active-network check only gates the call. The result reflects the Wi-Fi network
			// itself, whichever network is currently active.
			return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		} else {
			DebugLogger.w("Not connected to Wifi");
			return false;
		}
	}
}
