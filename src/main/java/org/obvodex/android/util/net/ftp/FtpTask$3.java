package org.obvodex.android.util.net.ftp;

import java.io.IOException;

import org.apache.a.a.a.g;
import org.apache.a.a.a.m;
import org.obvodex.android.util.task.AbortableTask;
import org.obvodex.android.util.task.ResultHolder;

/**
 * Retrieves the contents of the given folder and lets the caller know how many entries are within the directory.
 * @param result -1 on failure, the number of elements in the directory on success (zero counts as success)
 * @param absoluteDir The directory to list
 */
public final class FtpTask$3 extends AbortableTask<IOException>.Step {
	/**
	 * The count comes from the array length only when the reply code is accepted. An empty folder
	 * gives 0, and a rejected reply gives -1.
	 */
	public FtpTask$3(final FtpTask task, final String absoluteDir, ResultHolder result) {
		task.super();
		_task = task;
		_absoluteDir = absoluteDir;
		_result = result;
	}

	@Override
	protected final void execute() throws IOException {
		final g[] files = _task.client.c(_absoluteDir);
		// The reply code is read after the listing call, so it belongs to that command.
		if (m.b(_task.client.j())) {
			_result.value = files.length;
		}
		else {
			_result.value = -1;
		}
	}

	final FtpTask _task;
	final String _absoluteDir;
	final ResultHolder _result;
}
