package org.obvodex.android.http.connector;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * The answer of a server to {@link HttpFetcher#fetch(String)}.
 */
public final class HttpResponse {
	/**
	 * The HTTP status; a 3xx is kept as it is, since redirects are not followed.
	 */
	public int responseCode = -1;
	public String responseMessage = null;
	/** The connection, to be released by the reader. */
	public URLConnection connection = null;
	/** The body, the error body for a code of 400 and more; may be null. */
	public InputStream body = null;
}
