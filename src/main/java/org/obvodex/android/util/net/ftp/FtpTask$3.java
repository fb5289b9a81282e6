package org.obvodex.android.util.net.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.obvodex.android.util.concurrent.AbortableOp;
import org.obvodex.android.util.concurrent.Holder;

/**
 * Retrieves the contents of the given folder and lets the caller know how many entries are within the directory.
 * @param result -1 on failure, the number of elements in the directory on success (zero counts as success)
 * @param absoluteDir The directory to list
 */
public final class FtpTask$3 extends AbortableOp<IOException>.OpThread {
	/**
	 * The count comes from the array length only when the reply code is accepted. An empty folder
	 * gives 0, and a rejected reply gives -1.
	 */
	public FtpTask$3(final FtpTask task, final String absoluteDir, Holder<Object> result) {
		task.super();
		_task = task;
		_absoluteDir = absoluteDir;
		_result = result;
	}

	@Override
	protected final void execute() throws IOException {
		final FTPFile[] files = _task.client.listFiles(_absoluteDir);
		// The reply code is read after the listing call, so it belongs to that command.
		if (FTPReply.isPositiveCompletion(_task.client.getReplyCode())) {
			_result.v = files.length;
		}
		else {
			_result.v = -1;
		}
	}

	final FtpTask _task;
	final String _absoluteDir;
	final Holder<Object> _result;
}
