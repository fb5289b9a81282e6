package org.obvodex.android.util.net.ftp;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;
import org.obvodex.android.util.concurrent.AbortableOp;

/**
 * Connects to the FTP server of the given URL's host.
 */
public final class FtpTask$1 extends AbortableOp<IOException>.OpThread {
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
		_task.client.connect(_url.getHost(), (_url.getPort() == -1) ? _url.getDefaultPort() : _url.getPort());

		FTPClient ftp_ = _task.client;
		// Passive mode is set after the connect call returns, since connecting resets it.
		ftp_.enterLocalPassiveMode();
	}

	final FtpTask _task;
	final URL _url;
}
