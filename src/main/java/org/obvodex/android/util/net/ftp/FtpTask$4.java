package org.obvodex.android.util.net.ftp;

import java.io.IOException;

import org.apache.a.a.a.e;
import org.apache.a.a.a.m;
import org.obvodex.android.util.task.AbortableTask;
import org.obvodex.android.util.task.ResultHolder;

/**
 * Simply asks the server to hang up on us.
 * @param result TRUE if the QUIT command got a positive reply.
 */
public final class FtpTask$4 extends AbortableTask<IOException>.Step {
	/**
	 * Sends QUIT. The result holds whether the reply code was accepted.
	 */
	public FtpTask$4(final FtpTask task, ResultHolder result) {
		task.super();
		_task = task;
		_result = result;
	}

	@Override
	protected final void execute() throws IOException {
		// The QUIT command is sent with a null argument, so no parameter follows it.
		_result.value = m.b(_task.client.a(e.QUIT, null));
	}

	final FtpTask _task;
	final ResultHolder _result;
}
