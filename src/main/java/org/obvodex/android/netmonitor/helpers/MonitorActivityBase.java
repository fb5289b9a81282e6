/*
 * Base for activities that stay bound to MonitorService while they are started: onStart binds,
 * onStop unbinds, and the bound flag stops either step from repeating. When the binder arrives,
 * the service field is set and onServiceReady runs. Subclasses override prepareIntent to fill the
 * binding intent and onServiceReady to use the service. A rejected license stops the bound service
 * and disables both the service and the connectivity receiver.
 */
package org.obvodex.android.netmonitor.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.obvodex.android.netmonitor.ConnectivityReceiver;
import org.obvodex.android.netmonitor.MonitorService;
import org.obvodex.android.license.LicenseActivity;

public abstract class MonitorActivityBase extends LicenseActivity
{
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so subclasses must
     * check it before each use.
     */
    public MonitorService service = null;
    private boolean bound = false;

    
    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder is cast to MonitorService.LocalBinder to reach the service instance
            // directly.
            MonitorActivityBase.this.service = ((MonitorService.LocalBinder) binder).getService();
            MonitorActivityBase.this.onServiceReady();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            MonitorActivityBase.this.service = null;
        }
    };

    
    /**
     * Prepare the binding intent
     *
     * @param boundIntent the intent to eventually prepare
     */
    public void prepareIntent(final Intent boundIntent) { }

    
    /**
     * @see LicenseActivity#onLicenseRejected()
     */
    @Override
    public final void onLicenseRejected()
    {
        if (this.service != null)
        {
            this.service.stopSelf();
        }
        
        ConnectivityReceiver.setEnabled(false);
        MonitorService.setEnabled(false);
    }
    
    
    /**
     * Called when this activity is bound to the Monitoring service.
     */
    public void onServiceReady() { }
    
    
    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (!this.bound)
        {
            Intent i = new Intent(this, MonitorService.class);
            this.prepareIntent(i);
            // BIND_ABOVE_CLIENT tells the system this service matters more than the binding
            // activity itself.
            bindService(i, this.connection, Context.BIND_ABOVE_CLIENT);
            // The flag is set when binding is requested, not when the connection arrives, so
            // onStop unbinds even if onServiceConnected has not run yet.
            this.bound = true;
        }
    }
    
    
    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.bound)
        {
            unbindService(this.connection);
            this.bound = false;
        }
    }
}
