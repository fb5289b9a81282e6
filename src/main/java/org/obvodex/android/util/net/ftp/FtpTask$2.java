package org.obvodex.android.util.net.ftp;

import java.io.IOException;

import org.obvodex.android.util.concurrent.AbortableOp;
import org.obvodex.android.util.concurrent.Holder;

/**
 *
 * @param result receives whether the credentials were accepted
 * @param username
 * @param password
 */
public final class FtpTask$2 extends AbortableOp<IOException>.OpThread {
	/**
	 * One step of the task. The result holder receives the boolean returned by the client call.
	 */
	public FtpTask$2(final FtpTask task, final Holder<Object> result, final String username, final String password) {
		task.super();
		_task = task;
		_result = result;
		_username = username;
		_password = password;
	}

	@Override
	protected final void execute() throws IOException {
		// The credentials are passed through as given, with no check for null.
		_result.v = _task.client.login(_username, _password);
	}

	final FtpTask _task;
	final Holder<Object> _result;
	final String _username;
	final String _password;
}
