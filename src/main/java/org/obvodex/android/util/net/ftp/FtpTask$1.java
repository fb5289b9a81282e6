package org.obvodex.android.util.net.ftp;

import java.io.IOException;
import java.net.URL;

import org.apache.a.a.a.c;
import org.obvodex.android.util.task.AbortableTask;

/**
 * Connects to the FTP server of the given URL's host.
 */
public final class FtpTask$1 extends AbortableTask<IOException>.Step {
	/**
	 * One step of the task. It must run before the login and listing steps, which use the same
	 * client.
	 */
	public FtpTask$1(final FtpTask task, final URL url) {
		task.super();
		_task = task;
		_url = url;
	}

	@Override
	protected final void execute() throws IOException {
		_task.client.a(_url.getHost());

		c ftp_ = _task.client;
		// These fields are set after the connect call returns.
		ftp_.s = 2;
		ftp_.v = null;
		ftp_.u = -1;
	}

	final FtpTask _task;
	final URL _url;
}
