package org.obvodex.android.util.net.ftp;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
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

	public final void connect(final URL url) throws IOException {
		new ConnectStep(this, url).runAndWait();
	}

	public final boolean login(final String user, final String password) throws IOException {
		final Holder<Boolean> result = new Holder<Boolean>();
		new LoginStep(this, result, user, password).runAndWait();
		return result.value;
	}

	public final int countEntries(final String dir) throws IOException {
		final Holder<Integer> result = new Holder<Integer>();
		new ListStep(this, dir, result).runAndWait();
		return result.value;
	}

	public final boolean logout() throws IOException {
		final Holder<Boolean> result = new Holder<Boolean>();
		new QuitStep(this, result).runAndWait();
		return result.value;
	}

	/**
	 * Connects to the FTP server of the given URL's host.
	 */
	static final class ConnectStep extends AbortableOp<IOException>.OpThread {
		/**
		 * One step of the task. It must run before the login and listing steps, which use the same
		 * client.
		 */
		ConnectStep(final FtpTask task, final URL url) {
			task.super();
			this.task = task;
			this.url = url;
		}

		@Override
		protected final void execute() throws IOException {
			task.client.connect(url.getHost(), (url.getPort() == -1) ? url.getDefaultPort() : url.getPort());

			// Passive mode is set after the connect call returns, since connecting resets it.
			task.client.enterLocalPassiveMode();
		}

		final FtpTask task;
		final URL url;
	}

	/**
	 * Logs in with the given credentials.
	 * @param result receives whether the credentials were accepted
	 * @param username
	 * @param password
	 */
	static final class LoginStep extends AbortableOp<IOException>.OpThread {
		/**
		 * One step of the task. The result holder receives the boolean returned by the client call.
		 */
		LoginStep(final FtpTask task, final Holder<Boolean> result, final String username, final String password) {
			task.super();
			this.task = task;
			this.result = result;
			this.username = username;
			this.password = password;
		}

		@Override
		protected final void execute() throws IOException {
			// The credentials are passed through as given, with no check for null.
			result.value = task.client.login(username, password);
		}

		final FtpTask task;
		final Holder<Boolean> result;
		final String username;
		final String password;
	}

	/**
	 * Retrieves the contents of the given folder and lets the caller know how many entries are within the directory.
	 * @param result -1 on failure, the number of elements in the directory on success (zero counts as success)
	 * @param absoluteDir The directory to list
	 */
	static final class ListStep extends AbortableOp<IOException>.OpThread {
		/**
		 * The count comes from the array length only when the reply code is accepted. An empty folder
		 * gives 0, and a rejected reply gives -1.
		 */
		ListStep(final FtpTask task, final String absoluteDir, Holder<Integer> result) {
			task.super();
			this.task = task;
			this.absoluteDir = absoluteDir;
			this.result = result;
		}

		@Override
		protected final void execute() throws IOException {
			final FTPFile[] files = task.client.listFiles(absoluteDir);
			// The reply code is read after the listing call, so it belongs to that command.
			if (FTPReply.isPositiveCompletion(task.client.getReplyCode())) {
				result.value = files.length;
			}
			else {
				result.value = -1;
			}
		}

		final FtpTask task;
		final String absoluteDir;
		final Holder<Integer> result;
	}

	/**
	 * Simply asks the server to hang up on us.
	 * @param result TRUE if the QUIT command got a positive reply.
	 */
	static final class QuitStep extends AbortableOp<IOException>.OpThread {
		/**
		 * Sends QUIT. The result holds whether the reply code was accepted.
		 */
		QuitStep(final FtpTask task, Holder<Boolean> result) {
			task.super();
			this.task = task;
			this.result = result;
		}

		@Override
		protected final void execute() throws IOException {
			// The QUIT command is sent with a null argument, so no parameter follows it.
			result.value = FTPReply.isPositiveCompletion(task.client.sendCommand(FTPCmd.QUIT, null));
		}

		final FtpTask task;
		final Holder<Boolean> result;
	}
}
