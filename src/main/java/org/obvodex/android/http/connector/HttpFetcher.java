package org.obvodex.android.http.connector;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.obvodex.android.util.concurrent.AbortableOp;
import org.obvodex.android.util.net.AbortedException;

/**
 * Fetches an HTTP(S) URL on its own thread. {@link #abort()}, from any thread, makes a pending
 * {@link #fetch(String)} throw {@link AbortedException}.
 */
public final class HttpFetcher extends AbortableOp<IOException> {

	/**
	 * Login and password sent as HTTP Basic authentication, when a login is set.
	 */
	public static final class Credentials {
		/**
		 * A null login sends no Authorization header. A null password is sent as an empty one.
		 */
		String login = null;
		String password = null;

		public final void set(final String login, final String password) {
			this.login = login;
			this.password = password;
		}
	}

	public final Credentials credentials = new Credentials();

	/**
	 * Volatile because it is set on the fetch thread and read by onAborted after an abort from
	 * another thread.
	 */
	private volatile HttpURLConnection connection = null;

	public HttpFetcher(final Context context) {
		super(IOException.class, AbortedException.class);
	}

	/**
	 * Sends a GET and waits for the response code. Redirections are not followed: a 3xx is the
	 * answer.
	 */
	public final HttpResponse fetch(final String url) throws IOException {
		final HttpResponse response = new HttpResponse();

		new OpThread() {
			@Override
			protected final void execute() throws IOException {
				final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				connection = c;
				response.connection = c;
				// A 3xx stays the response instead of the target being fetched.
				c.setInstanceFollowRedirects(false);
				// Allows 30 s to connect and 30 s between reads. A timeout throws
				// SocketTimeoutException, which is an IOException.
				c.setConnectTimeout(30000);
				c.setReadTimeout(30000);
				if (credentials.login != null) {
					final String pair = credentials.login + ":" + (credentials.password == null ? "" : credentials.password);
					// NO_WRAP is needed because line breaks in the Base64 text would split the
					// header value.
					c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
				}
				response.responseCode = c.getResponseCode();
				response.responseMessage = c.getResponseMessage();
				// getInputStream throws for an error code, so 4xx and 5xx read the error stream,
				// which can be null.
				response.body = (response.responseCode < 400) ? c.getInputStream() : c.getErrorStream();
			}
		}.runAndWait();

		return response;
	}

	/**
	 * The fetch ended after an abort: nobody reads its response, so its connection is released.
	 */
	@Override
	protected final void onAborted() {
		final HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}
}
