/*
 * Feeds one list row per monitored site to a ListView. getView inflates a row or reuses a recycled
 * one, then fills it with the site's id, url and login and with default status and countdown. If
 * the activity still exists and its service is bound, it looks for the monitor whose site id
 * matches and asks the service to send that monitor's countdown and status message. The activity
 * is held weakly.
 */
package org.obvodex.android.netmonitor.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.obvodex.android.netmonitor.MonitorService;
import org.obvodex.android.netmonitor.NetMonitorMain;
import org.obvodex.android.netmonitor.free.R;

public final class SiteAdapter extends BaseAdapter {
  /**
   * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
   */
  private final class SiteViewHolder {
    TextView  rowIdView      = null;
    TextView  urlView        = null;
    TextView  loginView      = null;
    TextView  monitoredView  = null;
    ImageView statusView     = null;
    TextView  countdownView  = null;
  }
  
  /**
   * Weak so that the adapter does not keep the activity alive; get() returns null once the
   * activity has been collected.
   */
  private WeakReference<NetMonitorMain> activity = null;
  public  List<MonitoredSite>           sites    = null;
    
  public SiteAdapter(final NetMonitorMain main, final List<MonitoredSite> s) {
    sites    = s;
    activity = new WeakReference<NetMonitorMain>(main);
  } 

  @Override
  public final int getCount() {
    return sites.size();
  }

  @Override
  public final Object getItem(final int position) {
    return sites.get(position);
  }

  @Override
  public final long getItemId(final int position) {
    // The position doubles as the id, so ids shift whenever the sites list changes order or size.
    return position;
  }
  
  @SuppressLint("SetTextI18n")
  @Override
  public final View getView(final int row, View v, final ViewGroup parent) {
    final SiteViewHolder holder;
    if (v == null) {      
      holder = new SiteViewHolder();
      
      v = ((LayoutInflater) activity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.site_line, parent, false);
 
      holder.rowIdView      = (TextView ) v.findViewById(R.id.line_rowId     );
      holder.urlView        = (TextView ) v.findViewById(R.id.line_url       );
      holder.loginView      = (TextView ) v.findViewById(R.id.line_login     );
      holder.monitoredView  = (TextView ) v.findViewById(R.id.line_monitored );
      holder.statusView     = (ImageView) v.findViewById(R.id.line_status    );
      holder.countdownView  = (TextView ) v.findViewById(R.id.line_countdown );
 
      v.setTag(holder);
    } else {
      holder = (SiteViewHolder) v.getTag();
    }
    
    final MonitoredSite site = sites.get(row);
 
    // Every field is reset because a recycled view still shows the previous row's values. The
    // unknown icon and the disabled text stay until the service reports otherwise.
    holder.rowIdView.     setText(Long.toString(site.siteId)               );
    holder.urlView.       setText(site.url                                 );
    holder.loginView.     setText(site.login                               );
    holder.monitoredView. setText(R.string.line_next_test                  );
    holder.statusView.    setImageResource(R.drawable.status_unknown       );
    holder.countdownView. setText(R.string.line_monitor_disabled           );

    final NetMonitorMain main    = activity.get();
    // When the activity is gone or the service is not bound, the row keeps its defaults.
    final MonitorService service = (main != null) ? main.service : null;     
    if (service != null) {
      final long siteId = site.siteId;
      final int  count  = service.monitors.size();
      boolean    found  = false;
      // The search stops at the first monitor whose site id matches, so any later monitor with the
      // same id is ignored.
      for (int i=0; !found && i<count; ++i) {
        final MonitorThread t = service.monitors.get(i); 
        if (t.site.siteId == siteId) {
          service.sendCountdown(t);
          service.sendStatusMessage(t);
          found = true;
        }
      }
    }

    return v;
  }    
}
