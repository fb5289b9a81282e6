package org.obvodex.android.util.net.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPReply;
import org.obvodex.android.util.concurrent.AbortableOp;
import org.obvodex.android.util.concurrent.Holder;

/**
 * Simply asks the server to hang up on us.
 * @param result TRUE if the QUIT command got a positive reply.
 */
public final class FtpTask$4 extends AbortableOp<IOException>.OpThread {
	/**
	 * Sends QUIT. The result holds whether the reply code was accepted.
	 */
	public FtpTask$4(final FtpTask task, Holder<Object> result) {
		task.super();
		_task = task;
		_result = result;
	}

	@Override
	protected final void execute() throws IOException {
		// The QUIT command is sent with a null argument, so no parameter follows it.
		_result.v = FTPReply.isPositiveCompletion(_task.client.sendCommand(FTPCmd.QUIT, null));
	}

	final FtpTask _task;
	final Holder<Object> _result;
}
