/*
 * Shows a dialog with a site's URL and login, runs its SiteChecker through OperationScheduler, and
 * when the check ends fills in the report, the status icon and the final title. The OK button
 * dismisses the dialog. If the check is still in a network step, the button first aborts it
 * through the checker's client, so closing the dialog cuts short a pending fetch or FTP session.
 */
package org.obvodex.android.netmonitor.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.util.net.ftp.FtpTask;
import org.obvodex.android.http.connector.HttpFetcher;
import org.obvodex.android.util.concurrent.OperationScheduler;

public final class SiteDetailDialog
{
    private Activity activity = null;
    SiteChecker task = null;
    

    public SiteDetailDialog(final Activity callingActivity, final SiteChecker siteCheckerTask)
    {
        this.activity = callingActivity;
        this.task = siteCheckerTask;
    }


    public final void showDetails()
    {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        // The content view is given as parent only for layout parameters; attachToRoot false keeps
        // the view out of it, since the dialog hosts it.
        final View layout = inflater.inflate(R.layout.site_detail, (ViewGroup) this.activity.findViewById(android.R.id.content), false);
        final TextView url = (TextView) layout.findViewById(R.id.detail_url);
        final TextView login = (TextView) layout.findViewById(R.id.detail_login);
        final TextView report = (TextView) layout.findViewById(R.id.detail_report);

        MonitoredSite siteDetail = this.task.site;
        url.setText(siteDetail.url);
        login.setText(siteDetail.login);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Not cancelable, so the back key does nothing and OK is the only way to close, which
        // always goes through the abort step.
        builder.setIcon(R.drawable.spinner)
               .setTitle(R.string.detail_title_pleasewait)
               .setView(layout)
               .setCancelable(false)
               .setPositiveButton(R.string.detail_OK, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id)
                   {
                       // Abort task
                       // ----------
                       
                       SiteChecker t = SiteDetailDialog.this.task;

                       // Before and after the network step, client is null, so OK then only closes
                       // the dialog.
                       if (t.client != null)
                       {
                           if (t.client instanceof HttpFetcher)
                           {
                               ((HttpFetcher) t.client).abort();
                           }
                           else if (t.client instanceof FtpTask)
                           {
                               ((FtpTask) t.client).abort();
                           }
                           else
                           {
                               // Any other client type cannot be aborted; the dialog still closes.
                               Log.w("Monitor", "Undetermined origin class for client. Cannot abort.");
                           }
                       }

                       // Close dialog
                       // ------------
                       
                       dialog.dismiss();
                   }
               });

        final AlertDialog dialog = builder.create();
        
        // The dialog is shown at once with a wait title and spinner; finish() replaces the icon and
        // title after the check ends.
        OperationScheduler.schedule(this.activity, 0, new OperationScheduler.Job()
        {
            // work runs the blocking check, and finish then reads the status and statusMessage it
            // left.
            @Override
            public final void work()
            {
                // Run the check
                SiteDetailDialog.this.task.check();
            }

            
            @Override
            public final void finish()
            {
                // Update the dialog once the check is done
                
                int icon = 0;

                // Status 0 still shows the in-progress icon; any value outside 0 to 3 leaves icon
                // at 0.
                switch (SiteDetailDialog.this.task.status)
                {
                    case 0: // test in progress
                        icon = R.drawable.status_testinprogress;
                        break;

                    case 1: // unknown
                        icon = R.drawable.status_unknown;
                        break;

                    case 2: // down
                        icon = R.drawable.status_down;
                        break;

                    case 3: // up
                        icon = R.drawable.status_up;
                        break;
                }

                report.setText(SiteDetailDialog.this.task.statusMessage);
                dialog.setIcon(icon);
                // The wait title is replaced once results are in.
                dialog.setTitle(R.string.detail_title);
            }
        });
        
        dialog.show();
    }
}
