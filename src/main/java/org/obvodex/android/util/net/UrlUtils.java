package org.obvodex.android.util.net;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Some url related utilities
 */
public abstract class UrlUtils {

	/**
	 * Rewrites a www.facebook.com URL so that it is opened inside the Facebook app, when that app is installed.
	 * @param context The current context to use
	 * @param url The URL to "resolve"
	 * @return The "resolved" URL. In case of a malformed URL, null is returned.
	 */
	public static String resolveFacebookUrl(final Context context, final String url) {
		String href = url;
		try {
			final URL u = new URL(url);
			if (u.getHost().equalsIgnoreCase("www.facebook.com")) {
				try {
					// Only checks whether the package is installed. When the lookup throws, the
					// URL is returned unchanged.
					context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					// The full original URL is appended without encoding.
					href = "fb://facewebmodal/f?href=" + url;
				}
				catch (PackageManager.NameNotFoundException ignore) {
					// really, no-op
				}
			}
		}
		catch (MalformedURLException e) {
			// an invalid URL resolves to null
			href = null;
		}

		return href;
	}

	/**
	 * Creates an URI from the given String, ensuring an invalid URL will not become a valid URI.
	 * @param _url The URL string
	 * @return The resulting URI
	 */
	public static URI toUri(final String _url) throws MalformedURLException, URISyntaxException {
		// Parsing as a URL first rejects strings that the URI constructor alone would accept, such
		// as strings without a scheme.
		final URL url = new URL(_url);
		// The multi-argument constructor quotes illegal characters in each component instead of
		// rejecting them.
		return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	}

	/**
	 * @param url The URL string to check
	 * @return True if we can create both a valid URL and URI from the given URL string.
	 */
	public static boolean isValidUrl(final String url) {
		boolean valid = true;
		try {
			UrlUtils.toUri(url);
		}
		catch (Exception e) {
			valid = false;
		}

		return valid;
	}
}
