/*
 * An IOException whose message is always "aborted"; FtpTask passes this class to its AbortableOp
 * superclass.
 */
package org.obvodex.android.util.net;

import java.io.IOException;

public class AbortedException extends IOException {

	public AbortedException() {
		super("aborted");
	}
}
