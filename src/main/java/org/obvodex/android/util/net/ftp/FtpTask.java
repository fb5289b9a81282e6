package org.obvodex.android.util.net.ftp;

import java.io.IOException;

import org.apache.a.a.a.c;
import org.obvodex.android.util.net.AbortedException;
import org.obvodex.android.util.task.AbortableTask;

/**
 * FTP session run as abortable steps. Failures surface as IOException, and aborts as
 * AbortedException.
 */
public final class FtpTask extends AbortableTask<IOException> {

	public c client = new c();

	public FtpTask() {
		super(IOException.class, AbortedException.class);

		client.g();

		// Wait no more than 30 seconds in the worst case
		client.t = 30000;
	}

	@Override
	protected final void abort() throws IOException {
		client.b();
	}
}
