/*
 * Serves as the LicenseBase.Factory: each call to create returns a new LicenseChecker built on the
 * given context and UI-thread handler.
 */
package org.obvodex.android.netmonitor.helpers;

import android.content.Context;
import android.os.Handler;

import org.obvodex.android.util.license.LicenseBase;
import org.obvodex.android.util.license.LicenseChecker;

public class ChannelFactory implements LicenseBase.Factory
{
    /** @see LicenseBase.Factory */
    @Override
    public final LicenseBase create(final Context context, final Handler uiThreadHandler)
    {
        return new LicenseChecker(context, uiThreadHandler);
    }
}
