package org.obvodex.android.util.net.ftp;

import java.io.IOException;

import org.obvodex.android.util.task.AbortableTask;
import org.obvodex.android.util.task.ResultHolder;

/**
 *
 * @param result receives whether the credentials were accepted
 * @param username
 * @param password
 */
public final class FtpTask$2 extends AbortableTask<IOException>.Step {
	/**
	 * One step of the task. The result holder receives the boolean returned by the client call.
	 */
	public FtpTask$2(final FtpTask task, final ResultHolder result, final String username, final String password) {
		task.super();
		_task = task;
		_result = result;
		_username = username;
		_password = password;
	}

	@Override
	protected final void execute() throws IOException {
		// The credentials are passed through as given, with no check for null.
		_result.value = _task.client.c(_username, _password);
	}

	final FtpTask _task;
	final ResultHolder _result;
	final String _username;
	final String _password;
}
