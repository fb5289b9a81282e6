package org.obvodex.android.util.net.ftp;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;
import org.obvodex.android.util.concurrent.AbortableOp;
import org.obvodex.android.util.concurrent.Holder;
import org.obvodex.android.util.net.AbortedException;

/**
 * FTP session run as abortable steps. Failures surface as IOException, and aborts as
 * AbortedException.
 */
public final class FtpTask extends AbortableOp<IOException> {

	public FTPClient client = new FTPClient();

	public FtpTask() {
		super(IOException.class, AbortedException.class);

		client.enterLocalPassiveMode();

		// Wait no more than 30 seconds in the worst case
		client.setDataTimeout(30000);
	}

	@Override
	protected final void onAborted() throws IOException {
		client.disconnect();
	}

	// Each step runs in its own FtpTask$N thread; FtpTask itself must hold no anonymous class,
	// whose binary names would clash with theirs.

	public final void connect(final URL url) throws IOException {
		new FtpTask$1(this, url).runAndWait();
	}

	public final boolean login(final String user, final String password) throws IOException {
		final Holder<Object> result = new Holder<Object>();
		new FtpTask$2(this, result, user, password).runAndWait();
		return (Boolean) result.v;
	}

	public final int countEntries(final String dir) throws IOException {
		final Holder<Object> result = new Holder<Object>();
		new FtpTask$3(this, dir, result).runAndWait();
		return (Integer) result.v;
	}

	public final boolean logout() throws IOException {
		final Holder<Object> result = new Holder<Object>();
		new FtpTask$4(this, result).runAndWait();
		return (Boolean) result.v;
	}
}
