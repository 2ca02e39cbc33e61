/*
 * Static helpers that read Android connectivity state, strip a leading +1 or 1 country code from
 * phone numbers and build a client identification string. The is*Connected and is*Available checks
 * query ConnectivityManager on every call. refreshNetworkState caches HIPRI and Wi-Fi state in
 * static flags, and enableHipri reads those flags right after refreshing them. enableHipri and
 * disableHipri request and release the mobile HIPRI feature.
 */
package com.talmelix.cityid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talmelix.ecid.R;

/**
 * Utility methods to keep track of network states, create the client info string, etc
 * 
 */
public class NetworkUtils implements CityIdComponent {

	/**
	 * These flags track networks of type TYPE_MOBILE_HIPRI and are set by refreshNetworkState.
	 */
	protected static boolean wimaxAvailable = false;
	protected static boolean wimaxConnected = false;

	private static boolean wifiAvailable;
	private static boolean wifiConnected;

	private static char[] HEX_DIGITS =
	{
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public static String normalizePhoneNumber(String phoneNumber) {
		String n = null;

		// For example, "+15551234567" and "15551234567" both become "5551234567"; other forms such
		// as a 10-digit number come back unchanged, and null stays null.
		if (phoneNumber == null) {
			n = null;
		}
		else if (phoneNumber.startsWith("+1") && phoneNumber.length() == 12) {
			n = phoneNumber.substring(2);
		}
		else if (phoneNumber.startsWith("1") && phoneNumber.length() == 11) {
			n = phoneNumber.substring(1);
		}
		else {
			n = phoneNumber;
		}

		return n;
	}

	public static String getClientInfo(Context context) {
		// Fields are joined by semicolons: a fixed prefix, the CAR, MAN and MOD build constants,
		// the Version string resource, then two fixed trailing fields.
		return "CTY" + ";AND;" + TalmelixBuild.CAR + ";" + TalmelixBuild.MAN + ";" + TalmelixBuild.MOD + ";" + context.getString(R.string.Version) + ";2d3c512;84034";
	}

	public static boolean disableHipri(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// stopUsingNetworkFeature returns -1 on failure, so any other result counts as released.
		return -1 != cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
	}

	/**
	 * Returns true if a HIPRI connection is already up, otherwise requests the
	 * enableHIPRI feature when that network type is available.
	 * 
	 * @param context
	 * 
	 * @return
	 */
	public static boolean enableHipri(Context context) {
		boolean enabled = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// An already connected HIPRI network returns true without a new request.
		if (isWimaxConnected(context)) {
			enabled = true;
		}
		else {
			// the network type is available but not connected - enable hipri (if we can)
			refreshNetworkState(context);
			// Any result other than -1 counts as success, so a request that has only been started
			// also returns true.
			if (wimaxAvailable)
				enabled = cm != null && cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI") != -1;
		}

		return enabled;
	}

	public static boolean isMobileAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoAll[] = connectivityManager.getAllNetworkInfo();

		if (infoAll != null && infoAll.length > 0) {
			for (int i = 0; i < infoAll.length; i++) {
				NetworkInfo info = infoAll[i];
				// The first available mobile entry ends the search; a null or empty list gives
				// false.
				if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isAvailable())
					return true;
			}
		}
		return false;
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoAll[] = connectivityManager.getAllNetworkInfo();

		if (infoAll != null && infoAll.length > 0) {
			for (int i = 0; i < infoAll.length; i++) {
				NetworkInfo info = infoAll[i];
				if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isAvailable() && info.isConnected())
					return true;
			}
		}
		return false;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoAll[] = connectivityManager.getAllNetworkInfo();

		if (infoAll != null && infoAll.length > 0) {
			for (int i = 0; i < infoAll.length; i++) {
				NetworkInfo info = infoAll[i];
				if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isAvailable() && info.isConnected())
					return true;
			}
		}
		return false;
	}

	public static boolean isWimaxConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infoAll = cm.getAllNetworkInfo();

		if (infoAll != null && infoAll.length > 0) {
			for (int i = 0; i < infoAll.length; i++) {
				NetworkInfo info = infoAll[i];
				// Checks TYPE_MOBILE_HIPRI, the same type refreshNetworkState records in the wimax
				// flags.
				if (info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI && info.isAvailable() && info.isConnected())
					return true;
			}
		}
		return false;
	}

	/**
	 * Updates all the cached network states at once
	 * 
	 * @param context
	 */
	public synchronized static void refreshNetworkState(Context context) {
		// All flags are cleared first and then ORed across every entry, so a type counts as
		// available or connected if any of its entries is; synchronized keeps two concurrent
		// refreshes from interleaving these writes.
		wimaxAvailable = false;
		wimaxConnected = false;
		wifiAvailable = false;
		wifiConnected = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo infoAll[] = cm.getAllNetworkInfo();

		if (infoAll != null)
			for (NetworkInfo info : infoAll) {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
					wimaxAvailable |= info.isAvailable();
					wimaxConnected |= info.isConnected();
				}
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					wifiAvailable |= info.isAvailable();
					wifiConnected |= info.isConnected();
				}
			}

	}

}
