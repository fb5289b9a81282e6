package org.obvodex.android.util.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

/**
 * Various network-related utilities.
 */
public abstract class NetworkUtils {
	/**
	 * Checks if any network (mobile or wi-fi) is accessible.
	 *
	 * @param context The context to use
	 * @return True if any network is currently available
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean networkAvail = false;
		// Below API 21 only the Wi-Fi and mobile networks are queried by type. From API 21 on,
		// every network is scanned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final NetworkInfo wiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			networkAvail = ((wiFi != null) && (wiFi.getState() == NetworkInfo.State.CONNECTED));

			if (! networkAvail) {
				final NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				networkAvail = ((mobile != null) && (mobile.getState() == NetworkInfo.State.CONNECTED));
			}
		}
		else {
			final Network[] networks = cm.getAllNetworks();
			for (int x = 0; (! networkAvail) && x < networks.length; x++) {
				final NetworkInfo info = cm.getNetworkInfo(networks[x]);
				// A network that went away since the list was made has no info, and does not count.
				if (info == null) {
					continue;
				}
				final int type = info.getType();
				// Any other connected type, such as VPN or Bluetooth, does not count.
				networkAvail = ((info.getState() == NetworkInfo.State.CONNECTED) && ((type == ConnectivityManager.TYPE_MOBILE) || (type == ConnectivityManager.TYPE_WIFI) || (type == ConnectivityManager.TYPE_WIMAX) || (type == ConnectivityManager.TYPE_ETHERNET)));
			}
		}

		return networkAvail;
	}

	/**
	 * Opens an URL. Performs some checks so a Facebook URL is forced to be opened through the FB app, if installed.
	 * Also checks that a network is available before opening the URL.
	 *
	 * @param context The context to use
	 * @param url The URL to open
	 *
	 * @return True if network was available.
	 */
	public static boolean openUrl(final Context context, final String url) {
		final boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
		// resolveFacebookUrl returns null for a malformed URL, which opens nothing.
		final String href = UrlUtils.resolveFacebookUrl(context, url);
		if (hasNetwork && href != null) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
			context.startActivity(intent);
		}

		return hasNetwork;
	}
}
